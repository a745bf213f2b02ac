/*
 * Adapts an AdSpace to the custom interstitial contract. loadInterstitial stores the listener,
 * reads the space id from the server extras, builds an AdSpace with auto start and auto update
 * turned off, attaches two inner listeners and runs it. The listeners turn AdSpace events into
 * listener calls: loaded, presented as shown, closed as dismissed, and any error as a failure. The
 * stored listener is the state that links the load call to the later callbacks.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

import java.util.Map;

/**
 * MoPub custom event interstitial that loads its ad through a Bellemex AdSpace
 * and forwards the AdSpace events to the MoPub interstitial listener.
 */
public class BellemexInterstitial extends CustomEventInterstitial {

    /**
     * Key of the Bellemex space id in the server extras.
     */

    public static final String SID = "id";

    /**
     * Set at the start of each load. Both inner listener classes read it to report events.
     */
    private CustomEventInterstitialListener mInterstitialListener;

    /**
     * Replaced by a new AdSpace on each load that has a space id.
     */
    public AdSpace adSpace;

    /*
     * Calls onInterstitialFailed(...) on the listener when the server extras
     * carry no space id; otherwise the AdSpace listeners report the outcome.
     */
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;

        // Checks only that the key is present, so a null or empty value still passes and is given
        // to AdSpace.
        if (extrasAreValid(serverExtras)) {

            String sid = serverExtras.get(SID);
            adSpace = new AdSpace(context, sid);
            adSpace.setAutoStart(false);
            adSpace.setAutoUpdate(false);
            adSpace.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            adSpace.setAdEventListener(new AdSpaceEventLister());
            adSpace.setAdErrorEventListener(new AdSpaceErrorEventListener());
            // Both listeners are attached before runAd, so events raised by the run reach them.
            adSpace.runAd();
        } else {
            // The failure is reported at once, and no AdSpace is built.
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
    }

    @Override
    protected void onInvalidate() {
    }

    private boolean extrasAreValid(Map<String, String> extras) {
        return extras.containsKey(SID);
    }

    /**
     * Only three AdSpace events reach the listener: loaded, presented (reported as shown) and
     * closed (reported as dismissed). The other callbacks do nothing.
     */
    private class AdSpaceEventLister implements AdEventListener {

        @Override
        public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {

        }

        @Override
        public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed();
            }

        }

        @Override
        public void onAdLoading(AdSpace adSpace) {
        }

        @Override
        public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoaded();
            }

        }

        @Override
        public void onNoAdRecieved(AdSpace adSpace) {
        }// Unused handler

        @Override
        public void onPrefetchAd(AdSpace adSpace, PrefetchStatus status) {
        }

        @Override
        public void onAdPresenting(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType) {
        }// Unused handler

        @Override
        public void onAdPresented(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown();
            }

        }

        @Override
        public void onAdDismissing(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType) {
        }// Unused handler

        @Override
        public void onAdDismissed(AdSpace adSpace, boolean isMediaAd, AdInfo.AdType adType) {
        }// Unused handler

    }

    private class AdSpaceErrorEventListener implements AdErrorEventListener {

        @Override
        public void onFailedWithError(Object source, ExceptionTypes errorType, String errorText, Exception exception) {
            if (mInterstitialListener != null) {
                // Every Bellemex error maps to NETWORK_NO_FILL, whatever errorType is. errorText
                // and the exception are dropped.
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

    }
}
