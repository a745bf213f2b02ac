/*
 * Wi-Fi state permission capability; id 7 also serves as its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Reading the Wi-Fi state.
 */
public class WifiCapability extends Capability {

    public WifiCapability() {
        super(Manifest.permission.ACCESS_WIFI_STATE, 7);
    }
}
