package com.bellemex.interfaces;

/**
 * Hears an ad's animations; the ad space keeps it for them (no event is sent yet).
 */
public interface AdAnimationEventListener {
}
