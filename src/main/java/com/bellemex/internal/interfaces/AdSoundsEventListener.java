package com.bellemex.internal.interfaces;

/**
 * Hears the screen that plays an ad's sounds; the ad space keeps it (no event is sent yet).
 */
public interface AdSoundsEventListener {
}
