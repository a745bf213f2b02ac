// Stand-in for the Google Play Licensing library's LicenseChecker and the licence server behind it
// (neither is available here). This licence server ALWAYS refuses: every check ends in
// dontAllow(Policy.NOT_LICENSED), posted to the main thread as the library's answers are.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
