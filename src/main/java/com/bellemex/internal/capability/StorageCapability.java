package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Writing to the shared storage.
 */
public class StorageCapability extends Capability {

    public StorageCapability() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }
}
