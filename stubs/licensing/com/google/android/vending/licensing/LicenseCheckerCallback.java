// Stand-in for the Google Play Licensing library's LicenseCheckerCallback (the library is served
// by no Maven registry): where the result of a licence check arrives.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
