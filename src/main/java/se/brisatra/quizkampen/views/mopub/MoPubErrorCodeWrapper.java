package se.brisatra.quizkampen.views.mopub;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * Carries the SDK's error code of a failed ad load to the wrappers' listeners.
 */
public class MoPubErrorCodeWrapper {

    private final MoPubErrorCode mCode;

    public MoPubErrorCodeWrapper(MoPubErrorCode code) {
        mCode = code;
    }

    public MoPubErrorCode getCode() {
        return mCode;
    }

}
