package com.google.android.vending.licensing;

import android.content.Context;
import android.provider.Settings;

/**
 * The app's store of the last licence answer from Google Play: the signed licence data under
 * "input" and its signature under "result", which the API client sends along with each request.
 * The values are kept obfuscated in the app's preferences.
 */
public class LicenseFlaker {

    private static final String PREFS_NAME = "lvl_piggyback";
    private static final byte[] SALT = new byte[]{
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    public static PreferenceObfuscator po(Context c) {
        String deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new PreferenceObfuscator(c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                new AESObfuscator(SALT, c.getPackageName(), deviceId));
    }

    /**
     * Forgets the stored licence answer, so that no licence data goes with the next requests.
     */
    public static void clear(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
