package com.mopub.mobileads;

/**
 * Hands the answers to runtime permission requests on to the ad SDK's ad spaces, which ask for
 * permissions that their ads need. The ad SDK (com.bellemex) joins the build in a later step;
 * until then there is nothing to hand them to.
 */
public class BellemexPermissionCallback {

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
