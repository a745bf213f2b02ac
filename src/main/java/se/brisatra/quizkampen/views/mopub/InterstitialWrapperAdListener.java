package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Receives an interstitial wrapper's events. Each method does nothing here; callers override the
 * ones they need.
 */
public abstract class InterstitialWrapperAdListener {

    protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper,
            @NonNull MoPubErrorCodeWrapper errorCode) {
    }

    protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialClicked(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

}
