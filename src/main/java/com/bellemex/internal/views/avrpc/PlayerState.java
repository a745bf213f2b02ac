package com.bellemex.internal.views.avrpc;

/**
 * A media player's state as the script sees it.
 */
public enum PlayerState {
    PREPARED, PLAYING, PAUSED, STOPPED, FINISHED, CLOSED, ERROR
}
