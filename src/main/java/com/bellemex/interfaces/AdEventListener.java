package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

/**
 * Hears an ad space's ad go through its life: loading, loaded (or none), presented, dismissed,
 * closed, and prefetches.
 */
public interface AdEventListener {

    void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);

    void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);

    void onAdLoading(AdSpace adSpace);

    void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);

    void onNoAdRecieved(AdSpace adSpace);

    void onPrefetchAd(AdSpace adSpace, PrefetchStatus status);

    void onAdPresenting(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType);

    void onAdPresented(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType);

    void onAdDismissing(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType);

    void onAdDismissed(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType);
}
