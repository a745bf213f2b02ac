package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's entry point (the real SDK talks to Facebook, which is not to be
 * had here). It only notes that the app initialised it.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "initialised for " + context.getPackageName());
    }
}
