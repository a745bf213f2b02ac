package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK (an ad service, not rebuilt here): why an ad did not load.
 */
public enum MoPubErrorCode {
    /** No ad for this request (the stand-in's answer to an empty ad unit id). */
    NETWORK_NO_FILL,
    /** The device has no connected network. */
    NO_CONNECTION,
    /** A custom event was configured wrongly on the ad server. */
    ADAPTER_CONFIGURATION_ERROR
}
