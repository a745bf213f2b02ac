package com.mopub.mobileads;

import com.bellemex.AdSpace;

/**
 * Hands the answers to runtime permission requests on to the ad SDK's ad spaces, which ask for
 * permissions that their ads need.
 */
public class BellemexPermissionCallback {

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
