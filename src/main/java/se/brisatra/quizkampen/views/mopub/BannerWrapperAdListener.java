package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Receives a banner wrapper's events. Each method does nothing here; callers override the ones
 * they need.
 */
public abstract class BannerWrapperAdListener {

    public void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
    }

    public void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
    }

    public void onBannerClicked(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
    }

    public void onBannerExpanded(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
    }

    public void onBannerCollapsed(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
    }

}
