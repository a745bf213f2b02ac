package com.bellemex.internal.capability;

/**
 * Gets the answers to runtime permission requests, as the host activity receives them.
 */
public interface PermissionResultListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
