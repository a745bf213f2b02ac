package com.bellemex.internal.logging;

import android.util.Log;

/**
 * The SDK's log, under the name of the class that writes.
 */
public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }
}
