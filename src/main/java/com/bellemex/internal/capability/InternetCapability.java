/*
 * Internet permission capability; id 0 also serves as its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Access to the internet.
 */
public class InternetCapability extends Capability {

    public InternetCapability() {
        super(Manifest.permission.INTERNET, 0);
    }
}
