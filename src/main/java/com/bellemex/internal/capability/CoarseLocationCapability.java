/*
 * Coarse location permission capability; its id 6 doubles as its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * The device's approximate location.
 */
public class CoarseLocationCapability extends Capability {

    public CoarseLocationCapability() {
        super(Manifest.permission.ACCESS_COARSE_LOCATION, 6);
    }
}
