package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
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
     * A chat message to the game's opponent; the answer is {"message": message}.
     */
    public Call<JSONObject> postMessage(long gameId, String text) {
        return getService().postMessage(String.valueOf(gameId), text);
    }
}
