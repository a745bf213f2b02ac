/*
 * Adapts a MoPubView banner to the abstract wrapper: getView hands out the SDK view itself, and
 * each call casts it and forwards, skipping the call when it is null. setBannerAdListener installs
 * an SDK listener that re-sends each event with this wrapper as the source and wraps error codes.
 * On each load it first stores an ad report, read through reflection from the view's private ad
 * view controller.
 */
package se.brisatra.quizkampen.views.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;

public class MoPubViewWrapper extends AbstractMoPubViewWrapper {

    public MoPubViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void loadAd() {
        if (mDelegate != null) {
            ((MoPubView) mDelegate).loadAd();
        }
    }

    @Override
    public void setAdUnitId(@NonNull String adUnitId) {
        if (mDelegate != null) {
            ((MoPubView) mDelegate).setAdUnitId(adUnitId);
        }
    }

    @Override
    public void setBannerAdListener(final BannerWrapperAdListener listener) {
        if (mDelegate != null) {
            ((MoPubView) mDelegate).setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    // Stored before notifying, so the listener can read this ad's report through
                    // getLastReport.
                    mLastReport = getAdReportString(banner);

                    if (listener != null) {
                        listener.onBannerLoaded(MoPubViewWrapper.this);
                    }
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    if (listener != null) {
                        // Error codes reach listeners as the wrapper type, not the SDK enum.
                        listener.onBannerFailed(MoPubViewWrapper.this, new MoPubErrorCodeWrapper(errorCode));
                    }
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    if (listener != null) {
                        listener.onBannerClicked(MoPubViewWrapper.this);
                    }
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    if (listener != null) {
                        listener.onBannerExpanded(MoPubViewWrapper.this);
                    }
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    if (listener != null) {
                        listener.onBannerCollapsed(MoPubViewWrapper.this);
                    }
                }
            });
        }
    }

    // Reads the ad report from the SDK's private ad view controller through reflection.
    private static String getAdReportString(MoPubView banner) {
        final String failureMsg = "This information is obtained through reflection but implementation in the MoPub SDK has apparently changed. The developer should be notified in order to have this updated accordingly.";

        AdReport report = null;

        try {
            Field field = MoPubView.class.getDeclaredField("mAdViewController");

            // The accessibility flag is set back to its earlier value after the read.
            boolean wasAccessable = field.isAccessible();

            field.setAccessible(true);
            Object value = field.get(banner);
            field.setAccessible(wasAccessable);

            if (value != null) {
                AdViewController controller = (AdViewController) value;
                report = controller.getAdReport();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace(System.err);

            // A missing or unreadable field yields failureMsg instead of a report, after the stack
            // trace goes to standard error.
            return failureMsg;
        } catch (IllegalAccessException e) {
            e.printStackTrace(System.err);

            return failureMsg;
        }

        // An empty string means no controller or no report existed; failureMsg is kept for
        // reflection failures.
        return report == null ? "" : report.toString();
    }

    @Override
    public void forceRefresh() {
        // A forced refresh is forwarded only when a delegate exists; the base version does
        // nothing.
        if (mDelegate != null) {
            ((MoPubView) mDelegate).forceRefresh();
        }
    }

    @Override
    public void destroy() {
        if (mDelegate != null) {
            ((MoPubView) mDelegate).destroy();
        }
    }

    @Override
    protected View createDelegate(@NonNull Context context) {
        // Called from the base constructor, so the context is the only input available at that
        // point.
        return new MoPubView(context);
    }

}
