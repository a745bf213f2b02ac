package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.MediaType;

/**
 * Hears the audio or video of an ad start, complete and stop.
 */
public interface AdMediaEventListener {

    void onMediaStarting(AdSpace adSpace, MediaType mediaType);

    void onMediaCompleted(AdSpace adSpace, MediaType mediaType);

    void onMediaStopped(AdSpace adSpace, MediaType mediaType);
}
