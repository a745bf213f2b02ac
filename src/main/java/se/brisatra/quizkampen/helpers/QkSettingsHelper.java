package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.HttpCookie;
import java.util.List;

import se.brisatra.quizkampen.base.BuildConfig;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;

/**
 * The settings that the server sends with the user, one row in the database (DatabaseHandler
 * .getSettings), and the static helpers for what the app keeps in its preferences.
 */
public class QkSettingsHelper {

    private static final String PREFS_NAME = "qk_settings";
    private static final String KEY_GUEST_USER = "guest_user";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    public long currentUserID;
    public long refreshFrequency;
    public long autoFullRefreshFreq;
    public int splashFrequency;
    public float feoSeconds;
    public int giveUpPointLoss;
    public String cornerURL;
    public String cornerImageURL;
    public String action;
    public boolean usingLifeLineMode;
    public int lifelineAdFrequency;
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
     * The premium app is its own build flavour; this lite app is not it.
     */
    public static boolean isPremiumApp(Context c) {
        return "premium".equals(BuildConfig.FLAVOR_type);
    }

    /**
     * The push service's registration id of this device, "" until the push service has given one.
     */
    public static String getRegistrationId(Context c) {
        return prefs(c).getString(KEY_REGISTRATION_ID, "");
    }
}
