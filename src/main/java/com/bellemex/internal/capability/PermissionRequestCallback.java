package com.bellemex.internal.capability;

/**
 * Told when a capability has asked the user for its permission.
 */
public interface PermissionRequestCallback {

    void onRequestPermission(boolean isRequested);
}
