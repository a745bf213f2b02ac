/*
 * Checks the banner and interstitial wrappers' callbacks against Robolectric's main looper. A load
 * reports nothing until the looper runs; it then reports success with a report text naming the ad
 * unit, or a no-fill failure for an empty ad unit. Both listeners append to one event list, so
 * each assertion reads the whole history of its test. JUnit's fresh instance per test starts every
 * test with an empty list. The interstitial case also shows the ad as a dialog and closes it
 * through its close button.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoPubWrappersTest {

    private final List<String> mEvents = new ArrayList<>();

    private final BannerWrapperAdListener mBannerListener = new BannerWrapperAdListener() {
        @Override
        public void onBannerLoaded(AbstractMoPubViewWrapper bannerWrapper) {
            mEvents.add("loaded");
        }

        @Override
        public void onBannerFailed(AbstractMoPubViewWrapper bannerWrapper, MoPubErrorCodeWrapper errorCode) {
            // Records the error code's enum name, so a no-fill reads "failed NETWORK_NO_FILL".
            mEvents.add("failed " + errorCode.getCode().name());
        }
    };

    @Test
    public void bannerLoadsWithAReportAndFailsWithoutAnAdUnit() {
        MoPubViewWrapper banner = new MoPubViewWrapper(RuntimeEnvironment.getApplication());
        banner.setBannerAdListener(mBannerListener);
        banner.setAdUnitId("banner-unit");
        banner.loadAd();
        // loadAd does not call the listener at once; the result comes only when the main looper is
        // idled.
        assertTrue(mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded]", mEvents.toString());
        assertTrue(banner.getLastReport(), banner.getLastReport().contains("banner-unit"));

        MoPubViewWrapper empty = new MoPubViewWrapper(RuntimeEnvironment.getApplication());
        empty.setBannerAdListener(mBannerListener);
        // An empty ad unit id still reaches the listener, as a no-fill failure, and leaves the
        // report empty.
        empty.setAdUnitId("");
        empty.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The list still holds the first banner's "loaded", so the failure is appended after it.
        assertEquals("[loaded, failed NETWORK_NO_FILL]", mEvents.toString());
        assertEquals("", empty.getLastReport());
        banner.destroy();
        empty.destroy();
    }

    @Test
    public void interstitialLoadsShowsAndIsDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MoPubInterstitialWrapper interstitial = new MoPubInterstitialWrapper(activity, "fullscreen-unit");
        interstitial.setInterstitialAdListener(new InterstitialWrapperAdListener() {
            @Override
            protected void onInterstitialLoaded(AbstractMoPubInterstitialWrapper interstitialWrapper) {
                mEvents.add("loaded");
            }

            @Override
            protected void onInterstitialShown(AbstractMoPubInterstitialWrapper interstitialWrapper) {
                mEvents.add("shown");
            }

            @Override
            protected void onInterstitialDismissed(AbstractMoPubInterstitialWrapper interstitialWrapper) {
                mEvents.add("dismissed");
            }
        });
        interstitial.load();
        // Not ready until the looper has run the load's result.
        assertFalse(interstitial.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial.isReady());
        assertTrue(interstitial.getLastReport(), interstitial.getLastReport().contains("fullscreen-unit"));

        // show() must return true and put up a dialog. The test closes it through its
        // android.R.id.closeButton view, and once the looper runs, the ad counts as dismissed and
        // is no longer ready.
        assertTrue(interstitial.show());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, shown, dismissed]", mEvents.toString());
        assertFalse(interstitial.isReady());
        interstitial.destroy();
    }

}
