// Stand-in for the Google Play Licensing library's Policy interface (the library is served by no
// Maven registry): the answer codes that reach a LicenseCheckerCallback.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
