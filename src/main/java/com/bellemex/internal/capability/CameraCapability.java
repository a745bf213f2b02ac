/*
 * Camera permission capability; its id 9 is also its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Using the camera.
 */
public class CameraCapability extends Capability {

    public CameraCapability() {
        super(Manifest.permission.CAMERA, 9);
    }
}
