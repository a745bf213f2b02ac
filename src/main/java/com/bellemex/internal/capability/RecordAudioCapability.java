/*
 * Audio recording permission capability; id 8 also serves as its request code.
 */
package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Recording audio.
 */
public class RecordAudioCapability extends Capability {

    public RecordAudioCapability() {
        super(Manifest.permission.RECORD_AUDIO, 8);
    }
}
