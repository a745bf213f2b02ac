// Stand-in for Crashlytics (Fabric's crash reporter), which no Maven registry serves. It has only
// the member that the app calls and writes the exception to the log instead of a crash server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
