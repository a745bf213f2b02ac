package com.bellemex.interfaces;

/**
 * Hears an ad's media sessions; the ad space keeps it for them (no event is sent yet).
 */
public interface AdMediaSessionEventListener {
}
