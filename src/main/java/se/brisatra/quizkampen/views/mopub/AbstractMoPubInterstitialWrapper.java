/*
 * Base for interstitial ad wrappers: the constructor builds the SDK object once through
 * createDelegate and holds it untyped, subclasses cast it to carry out the abstract calls, and
 * mLastReport holds text they set, empty until then.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;

import java.util.Map;

public abstract class AbstractMoPubInterstitialWrapper {

    String mLastReport = "";

    final Object mDelegate;

    /**
     * createDelegate runs here, before any subclass field is initialized.
     */
    AbstractMoPubInterstitialWrapper(Activity activity, String adUnitId) {
        mDelegate = createDelegate(activity, adUnitId);
    }

    protected abstract Object createDelegate(Activity activity, String adUnitId);

    public final Object getDelegate() {
        return mDelegate;
    }

    public final String getLastReport() {
        return mLastReport;
    }

    public abstract void load();

    public abstract void destroy();

    public abstract boolean isReady();

    public abstract void setInterstitialAdListener(InterstitialWrapperAdListener listener);

    public abstract boolean show();

    public void forceRefresh() {}

    public abstract void setLocalExtras(Map<String, Object> extras);

}
