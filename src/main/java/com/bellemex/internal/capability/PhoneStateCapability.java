/*
 * Phone state permission capability; its id 2 is also its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Reading the phone's state.
 */
public class PhoneStateCapability extends Capability {

    public PhoneStateCapability() {
        super(Manifest.permission.READ_PHONE_STATE, 2);
    }
}
