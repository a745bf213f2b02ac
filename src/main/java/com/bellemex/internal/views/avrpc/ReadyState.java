package com.bellemex.internal.views.avrpc;

/**
 * How far a media player has read its media: METADATA once duration and size are known.
 */
public enum ReadyState {
    METADATA
}
