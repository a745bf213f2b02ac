package se.brisatra.quizkampen.helpers;

import android.util.Base64;

/**
 * Base64 for the whole app, with the flags of android.util.Base64.
 */
public class Base64Helper {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
