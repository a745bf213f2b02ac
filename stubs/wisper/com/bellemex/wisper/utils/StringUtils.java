package com.bellemex.wisper.utils;

/**
 * Stand-in for the RPC library's string helper.
 */
public class StringUtils {

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }
}
