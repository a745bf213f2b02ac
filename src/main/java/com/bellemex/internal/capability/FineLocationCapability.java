/*
 * Fine location permission capability, whose id 5 is also its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * The device's precise location.
 */
public class FineLocationCapability extends Capability {

    public FineLocationCapability() {
        super(Manifest.permission.ACCESS_FINE_LOCATION, 5);
    }
}
