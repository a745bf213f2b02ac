/*
 * Network state permission capability; its id 1 is also its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Reading the network's state.
 */
public class NetworkCapability extends Capability {

    public NetworkCapability() {
        super(Manifest.permission.ACCESS_NETWORK_STATE, 1);
    }
}
