package com.bellemex.adspace.models;

/**
 * An ad space's state: not yet shown, running, or paused by its screen.
 */
public enum AdState {
    UNDEFINED, RESUMED, PAUSED
}
