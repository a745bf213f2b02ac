package com.bellemex.internal.util;

/**
 * String helpers of the SDK.
 */
public class StringUtils {

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }
}
