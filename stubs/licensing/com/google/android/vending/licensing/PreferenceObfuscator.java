// Stand-in for the Google Play Licensing library's PreferenceObfuscator (the library is served by
// no Maven registry). Only the members that the app calls: it reads a value that was stored
// through the obfuscator.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    /**
     * defValue when the key is missing or its value does not read back.
     */
    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(value, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }
}
