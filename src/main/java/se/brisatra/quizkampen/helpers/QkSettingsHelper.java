package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.models.User;

/**
 * The settings that the server sends with the user, one row in the database (DatabaseHandler
 * .getSettings), and the static helpers for what the app keeps in its preferences.
 */
public class QkSettingsHelper {

    private static final String PREFS_NAME = "qk_settings";
    private static final String KEY_GUEST_USER = "guest_user";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_CURRENT_USER = "current_user_id";
    private static final String KEY_LIFELINES_ENABLED = "lifelines_enabled";
    private static final String KEY_CQM_ENABLED = "cqm_enabled";
    private static final String KEY_SEEN_GAME_MODE = "seen_game_mode";
    private static final String KEY_SEEN_CQM = "seen_cqm";
    private static final String KEY_SEEN_WIQ = "seen_wiq";
    private static final String KEY_RECENTLY_CHALLENGED = "recently_challenged";
    private static final String KEY_REFRESH_GAMES = "refresh_games";
    private static final String KEY_GAME_REFRESH_LIST = "game_refresh_list";

    public long currentUserID;
    public int refreshFrequency;
    public int autoFullRefreshFreq;
    public double splashFrequency;
    public float feoSeconds;
    public int giveUpPointLoss;
    public String cornerURL;
    public String cornerImageURL;
    public String action;
    public boolean usingLifeLineMode;
    public double lifelineAdFrequency;
    public String price;
    public long startingCoins;
    public int imageQuestionRetries;
    public boolean fbAnalyticsEnabled;
    public boolean cqmEnabled;
    public boolean reviewPopupEnabled;
    public boolean wiqEnabled;
    public boolean promoCodeEnabled;

    public long getCurrentUserID() {
        return currentUserID;
    }

    public long getStartingCoins() {
        return startingCoins;
    }

    public int getRefreshFrequency() {
        return refreshFrequency;
    }

    public int getAutoFullRefreshFreq() {
        return autoFullRefreshFreq;
    }

    public double getSplashFrequency() {
        return splashFrequency;
    }

    public double getLifelineAdFrequency() {
        return lifelineAdFrequency;
    }

    public float getFeoSeconds() {
        return feoSeconds;
    }

    public int getGiveUpPointLoss() {
        return giveUpPointLoss;
    }

    public String getCornerURL() {
        return cornerURL;
    }

    public String getCornerImageURL() {
        return cornerImageURL;
    }

    public String getAction() {
        return action;
    }

    public boolean isUsingLifeLineMode() {
        return usingLifeLineMode;
    }

    /**
     * The premium app's price as the server gives it, "" when it gave none.
     */
    public String getPrice(Context c) {
        return price == null ? "" : price;
    }

    /**
     * Settings saved before coins and lifelines came have no price for them.
     */
    public boolean hasLifelineAndCoinsData() {
        return price != null;
    }

    public boolean isCqmEnabled() {
        return cqmEnabled;
    }

    public boolean isReviewPopupEnabled() {
        return reviewPopupEnabled;
    }

    public boolean isWiqEnabled() {
        return wiqEnabled;
    }

    public boolean isPromoCodeEnabled() {
        return promoCodeEnabled;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isGuestUser(Context c) {
        return prefs(c).getBoolean(KEY_GUEST_USER, false);
    }

    public static void setIsGuestUser(Context c, boolean isGuestUser) {
        prefs(c).edit().putBoolean(KEY_GUEST_USER, isGuestUser).apply();
    }

    /**
     * A guest has no chat, so there are no unread messages to look for.
     */
    public static boolean shouldCalculateUnreadMessageCheck(Context c) {
        return !isGuestUser(c);
    }

    /**
     * The package name without its last part, which names the lite or premium app:
     * "se.brisatra.quizkampen.id.lite" gives "se.brisatra.quizkampen.id". Both apps share it.
     */
    public static String getPackageBasename(Context c) {
        String packageName = c.getPackageName();
        return packageName.substring(0, packageName.lastIndexOf('.'));
    }

    public static Uri getCurrentUserUri(Context c) {
        return Uri.parse("content://" + getPackageBasename(c) + ".provider/current_user");
    }

    /**
     * The server's session cookie, the first that the cookie store keeps, or null when the user
     * has not logged in.
     */
    public static HttpCookie getAuthCookie(Context c) {
        List<HttpCookie> cookies = new SharedPreferencesCookieStore(c).getCookies();
        return cookies.isEmpty() ? null : cookies.get(0);
    }

    /**
     * The premium app is its own build flavour with its own package (getPremiumPackageName); the
     * lite app's package is not it.
     */
    public static boolean isPremiumApp(Context c) {
        return c.getPackageName().equals(getPremiumPackageName(c));
    }

    /**
     * The push service's registration id of this device, "" until the push service has given one.
     */
    public static String getRegistrationId(Context c) {
        return prefs(c).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context c, String registrationId) {
        prefs(c).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    /**
     * The premium app's package: the lite app's, ending in "premium".
     */
    static String getPremiumPackageName(Context c) {
        return getPackageBasename(c) + ".premium";
    }

    /**
     * @return true when this is the lite app and the premium app is installed too: the premium
     * app then takes over (startApp).
     */
    public static boolean checkVersion(Context c) {
        return !isPremiumApp(c) && c.getPackageManager().getLaunchIntentForPackage(getPremiumPackageName(c)) != null;
    }

    public static void startApp(Activity activity) {
        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(getPremiumPackageName(activity)));
    }

    /**
     * @return the font index (0, 1 or 2, by screen width), or -1 until one is set.
     */
    public static int getFontSize(Context c) {
        return prefs(c).getInt(KEY_FONT_SIZE, -1);
    }

    public static void setFontSize(Context c, int fontIndex) {
        prefs(c).edit().putInt(KEY_FONT_SIZE, fontIndex).apply();
    }

    /**
     * The language that the user chose to play in, or null when none was chosen.
     */
    public static QkLanguage getSelectedLanguage(Context c) {
        String language = prefs(c).getString(KEY_LANGUAGE, null);
        if (language == null) {
            return null;
        }
        String[] parts = language.split("_");
        return new QkLanguage(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
    }

    public static void setSelectedLanguage(Context c, QkLanguage language) {
        prefs(c).edit().putString(KEY_LANGUAGE, QkLanguage.serialize(language)).apply();
    }

    /**
     * The lite app's current user, read through its LoginDataProvider, or 0 when it has none.
     */
    public static long getUserIdFromLiteApp(Context c) {
        Cursor cursor = c.getContentResolver().query(getCurrentUserUri(c), null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndexOrThrow("id")) : 0;
        } finally {
            cursor.close();
        }
    }

    public static void setCurrentUserId(Context c, User user) {
        prefs(c).edit().putLong(KEY_CURRENT_USER, user.getId()).apply();
    }

    public static void setLifelinesEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean(KEY_LIFELINES_ENABLED, enabled).apply();
    }

    public static void setCqmEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean(KEY_CQM_ENABLED, enabled).apply();
    }

    private static boolean hasSeenGameMode(Context c) {
        return prefs(c).getBoolean(KEY_SEEN_GAME_MODE, false);
    }

    public static boolean hasSeenCqm(Context c) {
        return prefs(c).getBoolean(KEY_SEEN_CQM, false);
    }

    public static boolean hasSeenWiq(Context c) {
        return prefs(c).getBoolean(KEY_SEEN_WIQ, false);
    }

    /**
     * The lifeline game mode is new to the user until the game mode selector has been opened.
     */
    public static boolean shouldShowNewGameModeNotfication(Context c) {
        return prefs(c).getBoolean(KEY_LIFELINES_ENABLED, false) && !hasSeenGameMode(c);
    }

    public static boolean shouldShowNewCqmNotification(Context c) {
        return prefs(c).getBoolean(KEY_CQM_ENABLED, false) && !hasSeenCqm(c);
    }

    /**
     * Writing image questions is offered in product 1.
     */
    public static boolean shouldShowNewWiqNotification(Context c) {
        return ProductHelper.getProduct(c) == 1 && !hasSeenWiq(c);
    }

    /**
     * The premium app, and a user with premium (fulmium), have the premium features.
     */
    public static boolean hasPremiumFeatures(Context c, User user) {
        return isPremiumApp(c) || user.isFulmium();
    }

    /**
     * Ads are shown to those without the premium features, except in the enterprise product.
     */
    public static boolean shouldShowAds(Context c, User user) {
        return !hasPremiumFeatures(c, user) && ProductHelper.getProduct(c) != 2;
    }

    /**
     * The user last challenged by name, or 0.
     */
    public static long getRecentlyChallengedUser(Context c) {
        return prefs(c).getLong(KEY_RECENTLY_CHALLENGED, 0);
    }

    public static void setRecentlyChallengedUser(Context c, Long userId) {
        prefs(c).edit().putLong(KEY_RECENTLY_CHALLENGED, userId == null ? 0 : userId).apply();
    }

    /**
     * A reload of the games that failed is made up for by a full refresh.
     */
    public static void handleFailedGamesReload(Context c) {
        prefs(c).edit().putBoolean(KEY_REFRESH_GAMES, true).apply();
    }

    public static void handleSuccessfullGamesReload(Context c) {
        prefs(c).edit().putBoolean(KEY_REFRESH_GAMES, false).apply();
    }

    public static boolean shouldRefreshGames(Context c) {
        return prefs(c).getBoolean(KEY_REFRESH_GAMES, false);
    }

    /**
     * The games that push notifications told of, to be fetched by the next refresh.
     */
    public static JSONArray getGameRefreshList(Context c) {
        try {
            return new JSONArray(prefs(c).getString(KEY_GAME_REFRESH_LIST, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static boolean hasGamesToRefresh(Context c) {
        return getGameRefreshList(c).length() > 0;
    }

    public static void clearGameRefreshID(Context c) {
        prefs(c).edit().remove(KEY_GAME_REFRESH_LIST).apply();
    }

    /**
     * The game mode selector has been opened: the lifeline game mode is no longer new.
     */
    public static void setHasSeenGameMode(Context c) {
        prefs(c).edit().putBoolean(KEY_SEEN_GAME_MODE, true).apply();
    }

    public static void setHasSeenCqm(Context c, boolean seen) {
        prefs(c).edit().putBoolean(KEY_SEEN_CQM, seen).apply();
    }

    public static void setHasSeenWiq(Context c, boolean seen) {
        prefs(c).edit().putBoolean(KEY_SEEN_WIQ, seen).apply();
    }

    /**
     * Adds a game that a push notification told of to those the next refresh fetches; each game
     * once.
     */
    public static void addGameRefreshID(Context c, long gameId) {
        JSONArray ids = getGameRefreshList(c);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optLong(i) == gameId) {
                return;
            }
        }
        ids.put(gameId);
        prefs(c).edit().putString(KEY_GAME_REFRESH_LIST, ids.toString()).apply();
    }
}
