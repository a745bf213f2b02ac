/*
 * Adapts a MoPubInterstitial to the abstract wrapper: each call casts the delegate and forwards to
 * it, and skips the call when the delegate is null. setInterstitialAdListener installs an SDK
 * listener that re-sends each event with this wrapper as the source and wraps error codes. On each
 * load it first stores an ad report in mLastReport. That report is read through reflection from
 * private SDK fields: first the interstitial's view, then that view's ad view controller.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.util.Map;

public class MoPubInterstitialWrapper extends AbstractMoPubInterstitialWrapper {

    public MoPubInterstitialWrapper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void load() {
        // As in every forwarding method here, a null delegate turns the call into a no-op.
        if (mDelegate != null) {
            ((MoPubInterstitial) mDelegate).load();
        }
    }

    @Override
    public void destroy() {
        if (mDelegate != null) {
            ((MoPubInterstitial) mDelegate).destroy();
        }
    }

    @Override
    public boolean isReady() {
        return mDelegate != null && ((MoPubInterstitial) mDelegate).isReady();
    }

    @Override
    public void setInterstitialAdListener(final InterstitialWrapperAdListener listener) {
        if (mDelegate != null) {
            ((MoPubInterstitial) mDelegate).setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    // The report is stored before the listener runs, so a listener that calls
                    // getLastReport sees this ad's report.
                    mLastReport = getAdReportString(interstitial);
                    if (listener != null) {
                        listener.onInterstitialLoaded(MoPubInterstitialWrapper.this);
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    if (listener != null) {
                        // The SDK error code is wrapped, so listeners receive the wrapper's type
                        // rather than the SDK enum.
                        listener.onInterstitialFailed(MoPubInterstitialWrapper.this, new MoPubErrorCodeWrapper(errorCode));
                    }
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    if (listener != null) {
                        listener.onInterstitialShown(MoPubInterstitialWrapper.this);
                    }
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    if (listener != null) {
                        listener.onInterstitialClicked(MoPubInterstitialWrapper.this);
                    }
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    if (listener != null) {
                        listener.onInterstitialDismissed(MoPubInterstitialWrapper.this);
                    }
                }
            });
        }
    }

    // Reads the private interstitial view held by the MoPub SDK through reflection.
    private static MoPubInterstitial.MoPubInterstitialView extractInterstitialView(MoPubInterstitial interstitial) {
        try {
            Field field = MoPubInterstitial.class.getDeclaredField("mInterstitialView");

            // The field's accessibility flag is put back to its earlier value after the read.
            boolean wasAccessable = field.isAccessible();

            field.setAccessible(true);
            Object value = field.get(interstitial);
            field.setAccessible(wasAccessable);

            return (MoPubInterstitial.MoPubInterstitialView) value;
        } catch (NoSuchFieldException e) {
            e.printStackTrace(System.err);
        } catch (IllegalAccessException e) {
            e.printStackTrace(System.err);
        }

        // Null is returned when the field is missing or cannot be read, after the stack trace is
        // printed to standard error.
        return null;
    }

    // Reads the ad report from the SDK's private ad view controller through reflection.
    private static String getAdReportString(MoPubInterstitial interstitial) {
        // Returned in place of a report when the controller field is missing or unreadable, so the
        // problem shows up in getLastReport.
        final String failureMsg = "This information is obtained through reflection but implementation in the MoPub SDK has apparently changed. The developer should be notified in order to have this updated accordingly.";

        AdReport report = null;

        try {
            // The controller field is declared on MoPubView, so the interstitial view is read
            // through that class.
            Field field = MoPubView.class.getDeclaredField("mAdViewController");

            boolean wasAccessable = field.isAccessible();

            field.setAccessible(true);
            Object value = field.get(extractInterstitialView(interstitial));
            field.setAccessible(wasAccessable);

            if (value != null) {
                AdViewController controller = (AdViewController) value;
                report = controller.getAdReport();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace(System.err);

            return failureMsg;
        } catch (IllegalAccessException e) {
            e.printStackTrace(System.err);

            return failureMsg;
        }

        // An empty string means the controller or its report was absent, whereas failureMsg means
        // the reflection failed.
        return report == null ? "" : report.toString();
    }

    @Override
    public void forceRefresh() {
        if (mDelegate != null) {
            ((MoPubInterstitial) mDelegate).forceRefresh();
        }
    }

    @Override
    public void setLocalExtras(Map<String, Object> extras) {
        if (mDelegate != null) {
            ((MoPubInterstitial) mDelegate).setLocalExtras(extras);
        }
    }

    @Override
    protected Object createDelegate(@NonNull Activity activity, String adUnitId) {
        // Called from the base constructor, so this must not use fields of this class.
        return new MoPubInterstitial(activity, adUnitId);
    }

    @Override
    public boolean show() {
        // Returns false when there is no delegate; otherwise returns whatever the SDK's show
        // reports.
        return mDelegate != null && ((MoPubInterstitial) mDelegate).show();
    }

}
