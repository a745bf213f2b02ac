package com.bellemex.adspace.models;

/**
 * What an ad space does when an ad's show time is over: close it, or keep it on screen.
 */
public enum AdEndAction {
    CLOSE, KEEP
}
