/*
 * An example for the device launcher, not part of the app: it plays the host of the ad SDK
 * (com.bellemex) and of its MoPub custom event against the ad server's stand-in. It lies in
 * MoPub's package because MoPub, the custom event's host, calls its protected methods.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdServer;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Starts the ad server's stand-in, which knows the space id {@link #KNOWN} and not
 * {@link #UNKNOWN}; for each of the two shows an AdSpace and runs its ad, and loads a
 * BellemexInterstitial as MoPub would (a listener, the server extras with the space id), calling
 * showInterstitial() once it reports loaded. Prints each event that the SDK reports.
 */
public class BellemexExampleActivity extends Activity {

    static final String KNOWN = "quiz-start";
    static final String UNKNOWN = "quiz-retired";

    private AdServer mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mServer = new AdServer(KNOWN);
        } catch (IOException e) {
            throw new IllegalStateException("the ad server's stand-in could not start", e);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        for (String sid : new String[]{KNOWN, UNKNOWN}) {
            AdSpace adSpace = new AdSpace(this, sid, false, false);
            SpaceEvents events = new SpaceEvents(sid);
            adSpace.setAdEventListener(events);
            adSpace.setAdErrorEventListener(events);
            layout.addView(adSpace, LinearLayout.LayoutParams.MATCH_PARENT, 200);
            adSpace.runAd();

            BellemexInterstitial interstitial = new BellemexInterstitial();
            interstitial.loadInterstitial(this, new MoPubEvents(sid, interstitial),
                    new HashMap<String, Object>(), Collections.singletonMap(BellemexInterstitial.SID, sid));
        }
    }

    @Override
    protected void onDestroy() {
        mServer.stop();
        super.onDestroy();
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Prints the ad space's events. */
    private static class SpaceEvents implements AdEventListener, AdErrorEventListener {
        private final String mName;

        SpaceEvents(String sid) {
            mName = "adspace " + sid + ": ";
        }

        public void onAdClosing(AdSpace a, AdInfo.AdType t) { print(mName + "closing"); }
        public void onAdClosed(AdSpace a, AdInfo.AdType t) { print(mName + "closed"); }
        public void onAdLoading(AdSpace a) { print(mName + "loading"); }
        public void onAdLoaded(AdSpace a, AdInfo.AdType t) {
            AdInfo ad = a.getCurrentAdInfo();
            print(mName + "loaded " + t + ", " + ad.getShowTime() + " s: " + ad.getCode());
        }
        public void onNoAdRecieved(AdSpace a) { print(mName + "no ad"); }
        public void onPrefetchAd(AdSpace a, PrefetchStatus s) { print(mName + "prefetch " + s); }
        public void onAdPresenting(AdSpace a, boolean m, AdInfo.AdType t) { print(mName + "presenting"); }
        public void onAdPresented(AdSpace a, boolean m, AdInfo.AdType t) { print(mName + "presented"); }
        public void onAdDismissing(AdSpace a, boolean m, AdInfo.AdType t) { print(mName + "dismissing"); }
        public void onAdDismissed(AdSpace a, boolean m, AdInfo.AdType t) { print(mName + "dismissed"); }
        public void onFailedWithError(Object s, ExceptionTypes t, String text, Exception e) { print(mName + "failed " + t + " " + text); }
    }

    /** Prints MoPub's reports of the custom event, and shows the interstitial once it is loaded. */
    private static class MoPubEvents implements CustomEventInterstitial.CustomEventInterstitialListener {
        private final String mName;
        private final BellemexInterstitial mInterstitial;

        MoPubEvents(String sid, BellemexInterstitial interstitial) {
            mName = "mopub " + sid + ": ";
            mInterstitial = interstitial;
        }

        public void onInterstitialLoaded() {
            print(mName + "loaded; showInterstitial()");
            mInterstitial.showInterstitial();
        }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { print(mName + "failed " + errorCode); }
        public void onInterstitialShown() { print(mName + "shown"); }
        public void onInterstitialDismissed() { print(mName + "dismissed"); }
    }
}
