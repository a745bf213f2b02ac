package com.bellemex.internal.views.avrpc;

import com.bellemex.adspace.models.MediaType;

/**
 * Hears an ad's media start, complete and stop.
 */
public interface AvPlayerStateHandler {

    void onMediaStarting(MediaType mediaType);

    void onMediaCompleted(MediaType mediaType);

    void onMediaStopped(MediaType mediaType);
}
