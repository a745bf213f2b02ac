package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import retrofit.Call;

import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

/**
 * The server calls that the screens make, built from the app's own objects and sent through the
 * client of this product.
 */
public class QkApiWrapper {

    public static final String QUESTION_TYPE_TEXT = "0";
    public static final String QUESTION_TYPE_IMAGE = "1";

    /**
     * The kinds of question that a player can write.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({QUESTION_TYPE_TEXT, QUESTION_TYPE_IMAGE})
    public @interface QuestionType {
    }

    private static QkApiWrapper sInstance;

    private final Context mContext;

    private QkApiWrapper(@NonNull Context c) {
        mContext = c.getApplicationContext();
    }

    /**
     * @return the application's wrapper; with a null context, the last one made, or null until a
     * screen has asked for it.
     */
    public static synchronized QkApiWrapper getInstance(Context c) {
        if (c != null && (sInstance == null || sInstance.mContext != c.getApplicationContext())) {
            sInstance = new QkApiWrapper(c);
        }
        return sInstance;
    }

    private IQkApiService getService() {
        if (ProductHelper.getProduct(mContext) != 2) {
            return QkGaeApiClient.getInstance(mContext).getService(mContext);
        }
        return QkEnterpriseApiClient.getInstance(mContext).getService(mContext);
    }

    /**
     * Ends the wait for an answer, which every callback's onFinish reports: the game table's
     * refresh lock is released.
     */
    public void cancelProgressDialog() {
        QkRefreshGametableHelper.getHandler().setDoneRefreshing();
    }

    /**
     * Logs the user in again by the session cookie, with the device's push id.
     */
    public Call<JSONObject> autoLogin(Context c, long userId) {
        return getService().autoLogin(QkSettingsHelper.getRegistrationId(c), String.valueOf(userId));
    }

    /**
     * A new account; facebookId and token are empty unless it is made for a Facebook account.
     */
    public Call<JSONObject> createUser(String name, String email, String facebookId, String password, String token) {
        return getService().createUser(name, email, facebookId, password, token);
    }

    public Call<JSONObject> login(String name, String password) {
        return getService().login(name, password);
    }

    public Call<JSONObject> loginUsingEmail(String email, String password) {
        return getService().loginUsingEmail(email, password);
    }

    /**
     * The device's push token, for an Android device ("a").
     */
    public Call<JSONObject> updateRegistrationId(String token) {
        return getService().updateRegistrationId(token, "a");
    }

    public Call<JSONObject> requestLoginPin(String email) {
        return getService().requestLoginPin(email);
    }

    public Call<JSONObject> loginUsingFacebook(String facebookId, String token) {
        return getService().loginUsingFacebook(facebookId, token);
    }

    public Call<JSONObject> createTvUser() {
        return getService().createTvUser();
    }

    /**
     * @param reloadSuffix what caused the refresh: "_f", "_t", "_p", "_pt", "_m" or "".
     */
    public Call<JSONObject> getActiveGames(String reloadSuffix) {
        return getService().getActiveGames(reloadSuffix);
    }

    /**
     * @param gameIds the games to fetch; they go to the server as one comma-separated field.
     */
    public Call<JSONObject> getGames(JSONArray gameIds) {
        StringBuilder gids = new StringBuilder();
        for (int i = 0; i < gameIds.length(); i++) {
            if (i > 0) {
                gids.append(",");
            }
            gids.append(gameIds.optString(i));
        }
        return getService().getGames(gids.toString());
    }

    public Call<JSONObject> loadGame(long gameId, String reloadSuffix) {
        return getService().loadGame(String.valueOf(gameId), reloadSuffix);
    }

    public Call<JSONObject> giveUpGame(QkGame game) {
        return getService().giveUpGame(String.valueOf(game.getId()));
    }

    /**
     * Marks the invitation accepted, so that the game reports the ongoing state to the server.
     */
    public Call<JSONObject> acceptInvitation(QkGame game) {
        game.acceptInvitation();
        return processGameRequest(game);
    }

    public Call<JSONObject> declineInvitation(QkGame game) {
        game.declineInvitation();
        return processGameRequest(game);
    }

    /**
     * Sends the game's answer to the invitation: its state on the server's format, 1 for an
     * accepted invitation and -1 for a declined one.
     */
    private Call<JSONObject> processGameRequest(QkGame game) {
        return getService().processGameRequest(String.valueOf(game.getGameStateOnServerFormat()),
                String.valueOf(game.getId()));
    }

    /**
     * Sends all of the user's answers, question types, lifelines and category choices in the game
     * so far.
     */
    public Call<JSONObject> uploadRound(QkGame game, User user) {
        return getService().uploadRound(game.getMyanswersOnServerFormat(), game.getMyQuestionTypesOnServerFormat(),
                String.valueOf(game.isImageQuestionDisabled()), game.getMyLifelinesOnServerFormat(),
                String.valueOf(game.getId()), game.getCategoryChoicesOnServerFormat(), null);
    }

    public Call<JSONObject> getMessages() {
        return getService().getMessages();
    }

    public Call<JSONObject> postPromotionalCode(String code) {
        return getService().postPromotionalCode(code);
    }

    /**
     * The user's name, e-mail, tagline and, when not null, a new password; the Facebook id and
     * token are left as they are.
     */
    public Call<JSONObject> updateUserSettings(String name, String email, String password, String tagline) {
        return getService().updateUserSettings(name, email, null, password, null, tagline);
    }

    public Call<JSONObject> removeBlockedUser(User blockedUser) {
        return getService().removeBlockedUser(String.valueOf(blockedUser.getId()));
    }

    public Call<JSONObject> removeFacebookConnection() {
        return getService().removeFacebookId();
    }

    public Call<JSONObject> updateAvatarCode(String avatarCode) {
        return getService().updateAvatarCode(avatarCode);
    }

    /**
     * The user's answers: {"stats": {"rating", "rating_lifelines", "n_answers", "correct_percent"}}.
     */
    public Call<JSONObject> getUserStats() {
        return getService().getUserStats();
    }

    /**
     * The user's finished games: {"stats": {"games_played", "games_won", "games_tied", "games_lost"}}.
     */
    public Call<JSONObject> getGameStats() {
        return getService().getGameStats();
    }

    /**
     * The top lists: {"users": [user with "rating", ...]}; the writers' list gives "n_questions".
     */
    public Call<JSONObject> getTopList() {
        return getService().getTopList();
    }

    public Call<JSONObject> getTopListLifelines() {
        return getService().getTopListLifelines();
    }

    public Call<JSONObject> getWritersTopList() {
        return getService().getWritersTopList();
    }

    /**
     * A game against a random opponent, in the game mode chosen (QkGame.GAME_MODE_*).
     */
    public Call<JSONObject> startNewRandomGame(int mode) {
        return getService().startNewRandomGame(String.valueOf(mode));
    }

    /**
     * A game against opponent, in the game mode chosen (QkGame.GAME_MODE_*).
     */
    public Call<JSONObject> startNewGame(User opponent, int mode) {
        return getService().startNewGame(String.valueOf(opponent.getId()), String.valueOf(mode));
    }

    public Call<JSONObject> startNewBotGame() {
        return getService().startNewBotGame();
    }

    public Call<JSONObject> searchForUser(String name) {
        return getService().searchForUser(name);
    }

    public Call<JSONObject> findSuggestedOpponents() {
        return getService().findSuggestedOpponents();
    }

    /**
     * @param facebookIds the friends' Facebook ids; they go to the server as one comma-separated
     *                    field.
     */
    public Call<JSONObject> searchForFacebookUsers(List<String> facebookIds, String token) {
        return getService().searchForFacebookUsers(TextUtils.join(",", facebookIds), token);
    }

    public Call<JSONObject> addFriend(User friend) {
        return getService().addFriend(String.valueOf(friend.getId()));
    }

    public Call<JSONObject> removeFriend(User friend) {
        return getService().removeFriend(String.valueOf(friend.getId()));
    }

    public Call<JSONObject> addBlockedUser(User blocked) {
        return getService().addBlockedUser(String.valueOf(blocked.getId()));
    }

    /**
     * The question categories: {"categories": [{"id", "name"}, ...]}.
     */
    public Call<JSONObject> getCategories() {
        return getService().getCategories();
    }

    /**
     * A question that the user wrote, with the user's name and id. An image question sends its
     * image as the part "image", of the given MIME type; a text question sends no image (null).
     */
    public Call<JSONObject> postQuestion(String question, String correct, String wrong1, String wrong2, String wrong3,
                                         long catId, User user, @QuestionType String questionType,
                                         String mimeType, byte[] image) {
        Map<String, RequestBody> imageMap = new HashMap<>();
        if (image != null) {
            imageMap.put("image\"; filename=\"image", RequestBody.create(MediaType.parse(mimeType), image));
        }
        return getService().postQuestion(question, correct, wrong1, wrong2, wrong3, String.valueOf(catId),
                user.getName(), String.valueOf(user.getId()), questionType, mimeType, imageMap);
    }

    /**
     * Other players' questions to rate: {"questions": [{"id", "question", "correct", "wrong1",
     * "wrong2", "wrong3", "cat_name"}, ...]}.
     */
    public Call<JSONObject> getQuestionsToRate() {
        return getService().getQuestionsToRate();
    }

    /**
     * What one can complain about in a question: {"complaint_types": [{"id", "text"}, ...]}.
     */
    public Call<JSONObject> getComplaintTypes() {
        return getService().getComplaintTypes();
    }

    /**
     * A rating of a crowd question: the stars (1-5), the seconds taken to rate it, the
     * alternative answered (0 the right one) and the ids of the complaints, comma-separated.
     */
    public Call<JSONObject> postCqmVote(long crowdQuestionId, int stars, long seconds, int answer, List<Long> complaints) {
        StringBuilder ids = new StringBuilder();
        for (Long id : complaints) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        return getService().postCqmVote(String.valueOf(crowdQuestionId), String.valueOf(stars), String.valueOf(seconds),
                String.valueOf(answer), String.valueOf(!complaints.isEmpty()), ids.toString());
    }

    /**
     * The user's submitted questions on one page of the workshop, each as in getQuestionsToRate.
     */
    public Call<JSONObject> getUnratedQuestions(String page) {
        return getService().getUnratedQuestions(page);
    }

    public Call<JSONObject> getCrowdApprovedQuestions(String page) {
        return getService().getCrowdApprovedQuestions(page);
    }

    public Call<JSONObject> getEditorApprovedQuestions(String page) {
        return getService().getEditorApprovedQuestions(page);
    }

    public Call<JSONObject> getDeclinedQuestions(String page) {
        return getService().getDeclinedQuestions(page);
    }

    public Call<JSONObject> cancelSubmittedQuestion(long questionId) {
        return getService().cancelSubmittedQuestion(String.valueOf(questionId));
    }

    /**
     * A Play Store purchase of coins: its JSON and signature. The answer gives the user's coins.
     */
    public Call<JSONObject> addCoins(String data, String signature) {
        return getService().addCoins(data, signature);
    }

    /**
     * Whether the user userId can be given premium as a gift.
     */
    public Call<JSONObject> canGivePremium(long userId) {
        return getService().canGivePremium(String.valueOf(userId));
    }

    /**
     * Premium bought as a gift for the user userId: the purchase's token, JSON and signature.
     */
    public Call<JSONObject> givePremium(long userId, Purchase gift) {
        String token;
        try {
            token = new JSONObject(gift.getOriginalJson()).optString("purchaseToken");
        } catch (JSONException e) {
            token = "";
        }
        return getService().givePremium(String.valueOf(userId), token, gift.getOriginalJson(), gift.getSignature());
    }

    /**
     * The enterprise edition's company settings: {"settings": {"logo_url", "url_token"}}.
     */
    public Call<JSONObject> getEnterpriseSettings() {
        return getService().getEnterpriseSettings();
    }

    /**
     * A chat message to the game's opponent; the answer is {"message": message}.
     */
    public Call<JSONObject> postMessage(long gameId, String text) {
        return getService().postMessage(String.valueOf(gameId), text);
    }
}
