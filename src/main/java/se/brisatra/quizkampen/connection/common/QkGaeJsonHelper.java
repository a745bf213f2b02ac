package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.stats.TopListItem;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.models.User;

/**
 * Reads the server's JSON answers into the app's models and saves them in the local database.
 * <p>
 * A user request (login, auto-login, the game table's refresh) is
 * {"user": {...}, "settings": {...}, "games": [game, ...], "coins": {...}, "show_fb_popup": false}.
 * A user is {"id", "name", "email", "avatar_code", "tag_line", "gender", "facebook_id",
 * "real_name", "question_contributor", "tv_token"}; coins are {"coins", "coins_to_generate",
 * "next_coin_generation"}. A game is in the server's format, seen from the requesting user:
 * {"id", "opponent": user, "your_turn", "state", "n_rounds", "n_questions", "n_categories",
 * "points", "is_random", "elapsed_min", "you_gave_up", "mode", "my_answers", "opponent_answers",
 * "my_question_types", "opponent_question_types", "cat_choices", "my_lifelines",
 * "opponent_lifelines" (arrays of per-question arrays), "my_free_lifelines",
 * "opponent_free_lifelines" (CSV), "is_image_question_disabled", "questions": [question, ...]};
 * the questions are left out where the server sends short games. A question is {"id",
 * "question", "correct", "wrong1", "wrong2", "wrong3", "cat_id", "cat_name", "timestamp",
 * "stats", "answer_time", "explanation"}, and an image question adds "image_url", "copyright",
 * "backup" (a text question), "profile_image", "logo_image" and "center_image".
 * A user request may also carry "messages": [message, ...], as games/messages does; a message is
 * {"id", "from_id", "to_id", "text", "sent_date"}, and games/send_message answers {"message": message}.
 */
public class QkGaeJsonHelper {

    private static final String TAG = QkGaeJsonHelper.class.getName();

    // The keys of a server popup (see QkCallback) and the Facebook popup flag; an answer with
    // nothing else carries no data.
    private static final List<String> POPUP_KEYS = Arrays.asList("popup_title", "popup_mess", "link", "link_title",
            "popup_action", "skip", "google_play_verification", "show_fb_popup");

    /**
     * Saves the user, the settings (with this user as the current one), the coins and the games of
     * a user request. A request that carries games carries all of them: every other game is removed
     * and the time of this full refresh is kept.
     *
     * @return the user's id and the saved games that the game table shows (those not cleared); id 0
     * and no games when the answer has no user.
     */
    public static QkGameIdTuple saveUserRequestActiveGames(Context c, JSONObject body, DatabaseHandler db) {
        ArrayList<QkGame> games = new ArrayList<>();
        try {
            User user = userFromJson(body.getJSONObject("user"));
            db.saveUser(user);

            JSONObject settingsJson = body.optJSONObject("settings");
            QkSettingsHelper settings = settingsJson != null ? settingsFromJson(settingsJson) : db.getSettings();
            if (settings == null) {
                settings = new QkSettingsHelper();
            }
            settings.currentUserID = user.getId();
            db.saveSettings(settings);

            saveCoins(body.optJSONObject("coins"), user, db);
            saveMessages(body, db);

            JSONArray gamesJson = body.optJSONArray("games");
            if (gamesJson != null) {
                games = saveGames(c, gamesJson, user, db);
                ArrayList<Long> ids = new ArrayList<>();
                for (QkGame g : games) {
                    ids.add(g.getId());
                }
                db.deleteGamesNotIn(ids);
                games = db.getGames(user);
                QkRefreshGametableHelper.setFullRefreshDone(c);
            }
            return new QkGameIdTuple(user.getId(), games);
        } catch (JSONException e) {
            Log.e(TAG, "Bad user request", e);
            return new QkGameIdTuple(0, games);
        }
    }

    /**
     * As saveUserRequestActiveGames.
     *
     * @return the user's id, 0 when the answer has no user.
     */
    public static long saveUserRequest(Context c, JSONObject body, DatabaseHandler db) {
        return saveUserRequestActiveGames(c, body, db).getUid();
    }

    /**
     * True when the answer carries anything besides a server popup.
     */
    public static boolean hasMoreThanPopUp(JSONObject body) {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            if (!POPUP_KEYS.contains(keys.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the user's coins as the server counts them; nothing when there are none.
     */
    public static void saveCoins(JSONObject coinsJson, User user, DatabaseHandler db) {
        if (coinsJson == null) {
            return;
        }
        QkCoins coins = new QkCoins();
        coins.nCoins = coinsJson.optLong("coins");
        coins.nCoinsToGenerate = coinsJson.optLong("coins_to_generate");
        coins.nextCoinGenerationTime = coinsJson.optLong("next_coin_generation");
        db.setUserCoins(user.getId(), coins);
        user.setCoins(coins);
    }

    /**
     * Saves the user's games from the server; a null array saves none.
     */
    public static ArrayList<QkGame> saveGames(Context c, JSONArray gamesJson, User user, DatabaseHandler db) {
        ArrayList<QkGameAttributes> games = new ArrayList<>();
        for (int i = 0; gamesJson != null && i < gamesJson.length(); i++) {
            try {
                games.add(gameAttributesFromJson(c, gamesJson.getJSONObject(i), user.getId()));
            } catch (JSONException e) {
                Log.e(TAG, "Bad game", e);
            }
        }
        return db.saveGames(games);
    }

    /**
     * Saves one game from the server.
     *
     * @return the game as saved, or null when there is none or it cannot be read.
     */
    public static QkGame gameFromJson(Context c, JSONObject gameJson, DatabaseHandler db, User user) {
        if (gameJson == null) {
            return null;
        }
        try {
            return db.saveGame(gameAttributesFromJson(c, gameJson, user.getId()));
        } catch (JSONException e) {
            Log.e(TAG, "Bad game", e);
            return null;
        }
    }

    /**
     * The answer to an uploaded round: the game under "game" (the coins come beside it).
     */
    public static QkGame gameFromUpdateGameRequest(Context c, JSONObject body, DatabaseHandler db, User user) {
        return gameFromJson(c, body.optJSONObject("game"), db, user);
    }

    private static User userFromJson(JSONObject json) throws JSONException {
        User user = new User(json.getLong("id"), QkJson.getString(json, "name"), QkJson.getString(json, "email"),
                QkJson.getString(json, "avatar_code"), QkJson.getString(json, "tag_line"));
        user.setGender(QkJson.getString(json, "gender"));
        user.setFacebookId(QkJson.getString(json, "facebook_id"));
        user.setRealName(QkJson.getString(json, "real_name"));
        user.setQuestionContributor(json.optBoolean("question_contributor"));
        user.setTvToken(QkJson.getString(json, "tv_token"));
        return user;
    }

    private static QkSettingsHelper settingsFromJson(JSONObject json) {
        QkSettingsHelper s = new QkSettingsHelper();
        s.refreshFrequency = json.optInt("refresh_frequency");
        s.autoFullRefreshFreq = json.optInt("auto_full_refresh_freq");
        s.splashFrequency = json.optDouble("splash_frequency", 0);
        s.feoSeconds = (float) json.optDouble("feo_seconds", 0);
        s.giveUpPointLoss = json.optInt("give_up_point_loss");
        s.cornerURL = QkJson.getString(json, "corner_url");
        s.cornerImageURL = QkJson.getString(json, "corner_image_url");
        s.action = QkJson.getString(json, "action");
        s.usingLifeLineMode = json.optBoolean("using_lifeline_mode");
        s.lifelineAdFrequency = json.optDouble("lifeline_ad_frequency", 0);
        s.price = QkJson.getString(json, "price");
        s.startingCoins = json.optLong("starting_coins");
        s.imageQuestionRetries = json.optInt("image_question_retries");
        s.fbAnalyticsEnabled = json.optBoolean("fb_analytics_enabled");
        s.cqmEnabled = json.optBoolean("cqm_enabled");
        s.reviewPopupEnabled = json.optBoolean("review_popup_enabled");
        s.wiqEnabled = json.optBoolean("wiq_enabled");
        s.promoCodeEnabled = json.optBoolean("promo_code_enabled");
        return s;
    }

    private static QkGameAttributes gameAttributesFromJson(Context c, JSONObject json, long userId) throws JSONException {
        QkGameAttributes a = new QkGameAttributes();
        a.gameId = json.getLong("id");
        a.userId = userId;
        a.opponent = userFromJson(json.getJSONObject("opponent"));
        a.isMyTurn = json.optBoolean("your_turn");
        a.state = json.getInt("state");
        a.nRounds = json.getInt("n_rounds");
        a.nQuestionsPerRound = json.getInt("n_questions");
        a.nCategoryAlt = json.getInt("n_categories");
        a.points = json.optInt("points");
        a.isRandom = json.optBoolean("is_random");
        a.elapsedTime = json.optInt("elapsed_min");
        a.youGaveUp = json.optBoolean("you_gave_up");
        a.mode = json.optInt("mode");
        a.myAnswers = json.optString("my_answers");
        a.opponentAnswers = json.optString("opponent_answers");
        a.myQuestionTypes = json.optString("my_question_types");
        a.opponentQuestionTypes = json.optString("opponent_question_types");
        a.categoryChoices = json.optString("cat_choices");
        a.myLifelines = json.isNull("my_lifelines") ? null : json.getJSONArray("my_lifelines").toString();
        a.opponentLifelines = json.isNull("opponent_lifelines") ? null : json.getJSONArray("opponent_lifelines").toString();
        a.myFreeLifelines = QkJson.getString(json, "my_free_lifelines");
        a.opponentFreeLifelines = QkJson.getString(json, "opponent_free_lifelines");
        a.isImageQuestionDisabled = json.optBoolean("is_image_question_disabled");
        JSONArray questions = json.optJSONArray("questions");
        if (questions != null) {
            a.questions = new ArrayList<>();
            for (int i = 0; i < questions.length(); i++) {
                a.questions.add(questionFromJson(c, questions.getJSONObject(i), i));
            }
        }
        return a;
    }

    private static QkQuestion questionFromJson(Context c, JSONObject json, int index) throws JSONException {
        ArrayList<QuestionAlternative> alternatives = new ArrayList<>();
        alternatives.add(new QuestionAlternative(json.getString("correct"), 0));
        alternatives.add(new QuestionAlternative(json.getString("wrong1"), 1));
        alternatives.add(new QuestionAlternative(json.getString("wrong2"), 2));
        alternatives.add(new QuestionAlternative(json.getString("wrong3"), 3));
        JSONObject stats = json.optJSONObject("stats");
        String statsJson = stats == null ? null : stats.toString();
        Float answerTime = json.isNull("answer_time") ? null : (float) json.getDouble("answer_time");
        JSONObject explanationJson = json.optJSONObject("explanation");
        QkQuestion.AnswerExplanation explanation = explanationJson == null ? null : explanationFromJson(explanationJson);
        String text = json.getString("question");
        String catName = QkJson.getString(json, "cat_name");
        int catId = json.getInt("cat_id");
        long id = json.getLong("id");
        String timestamp = QkJson.getString(json, "timestamp");
        if (json.isNull("image_url")) {
            return new QkQuestion(c, text, alternatives, catName, catId, id, timestamp, index, statsJson, answerTime, null,
                    explanation);
        }
        return new QkImageQuestion(c, text, alternatives, catName, catId, id, timestamp, QkQuestion.TYPE_IMAGE,
                json.getString("image_url"), QkJson.getString(json, "copyright"),
                questionFromJson(c, json.getJSONObject("backup"), index), json.optBoolean("profile_image"),
                json.optBoolean("logo_image"), json.optBoolean("center_image"), statsJson, answerTime, null, explanation);
    }

    /**
     * {"correct": 40, "wrong1": 30, "wrong2": 20, "wrong3": 10}; null when there are no stats.
     */
    public static QkStats questionStatsFromJSON(String statsJson) {
        if (statsJson == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(statsJson);
            QkStats stats = new QkStats();
            stats.correctAnswerPercent = json.getInt("correct");
            stats.wrong1AnswerPercent = json.getInt("wrong1");
            stats.wrong2AnswerPercent = json.getInt("wrong2");
            stats.wrong3AnswerPercent = json.getInt("wrong3");
            return stats;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The inverse of QkQuestion.AnswerExplanation.getJSONBytes.
     */
    public static QkQuestion.AnswerExplanation explanationFromJson(JSONObject json) throws JSONException {
        JSONArray images = json.optJSONArray("images");
        JSONArray videos = json.optJSONArray("videos");
        String[] imageLinks = new String[images == null ? 0 : images.length()];
        String[] youtubeIds = new String[videos == null ? 0 : videos.length()];
        for (int i = 0; i < imageLinks.length; i++) {
            imageLinks[i] = images.getJSONObject(i).getString("url");
        }
        for (int i = 0; i < youtubeIds.length; i++) {
            youtubeIds[i] = videos.getJSONObject(i).getString("youtube_id");
        }
        return new QkQuestion.AnswerExplanation(json.isNull("text") ? null : json.getString("text"), imageLinks, youtubeIds);
    }

    /**
     * The rows of a top list, {"users": [user with its score under valueKey, ...]}, in the
     * server's order; empty when the answer has no list.
     */
    public static ArrayList<TopListItem> topListFromJson(JSONObject body, String valueKey) {
        ArrayList<TopListItem> items = new ArrayList<>();
        JSONArray users = body.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            try {
                JSONObject json = users.getJSONObject(i);
                items.add(new TopListItem(json.optString(valueKey), userFromJson(json)));
            } catch (JSONException e) {
                Log.e(TAG, "A top-list row cannot be read", e);
            }
        }
        return items;
    }

    /**
     * The players of an answer's array under key (the users found, suggested, or on Facebook).
     *
     * @return the players that can be read; none when there is no such array.
     */
    public static ArrayList<User> usersFromJson(JSONObject body, String key) {
        ArrayList<User> users = new ArrayList<>();
        JSONArray usersJson = body.optJSONArray(key);
        for (int i = 0; usersJson != null && i < usersJson.length(); i++) {
            try {
                users.add(userFromJson(usersJson.getJSONObject(i)));
            } catch (JSONException e) {
                Log.e(TAG, "Bad user", e);
            }
        }
        return users;
    }

    /**
     * The player of an answer that carries one under "user" (a search by name).
     *
     * @return the player, or null when there is none or it cannot be read.
     */
    public static User otherUserFromJson(JSONObject body) {
        JSONObject userJson = body.optJSONObject("user");
        if (userJson == null) {
            return null;
        }
        try {
            return userFromJson(userJson);
        } catch (JSONException e) {
            Log.e(TAG, "Bad user", e);
            return null;
        }
    }

    /**
     * Saves the answer's "messages" (or its one "message") as unread; a message kept already
     * stays as it is.
     */
    public static void saveMessages(JSONObject body, DatabaseHandler db) {
        JSONArray messages = body.optJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray();
            if (body.optJSONObject("message") != null) {
                messages.put(body.optJSONObject("message"));
            }
        }
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject json = messages.getJSONObject(i);
                db.saveMessage(new QkMessage(json.getLong("id"), json.getLong("from_id"), json.getLong("to_id"),
                        QkJson.getString(json, "text"), QkJson.getString(json, "sent_date"), false));
            } catch (JSONException e) {
                Log.e(TAG, "Bad message", e);
            }
        }
    }
}
