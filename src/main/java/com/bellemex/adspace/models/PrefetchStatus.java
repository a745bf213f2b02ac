package com.bellemex.adspace.models;

/**
 * How a prefetch ended: an ad was queued, the server had none, or it failed.
 */
public enum PrefetchStatus {
    SUCCESS, NO_AD, FAILED
}
