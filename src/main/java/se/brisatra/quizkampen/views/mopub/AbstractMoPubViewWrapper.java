/*
 * Base for banner view wrappers: the constructor builds the ad View once through createDelegate,
 * getView hands that View out for layout, subclasses cast it to carry out loading and listener
 * calls, and mLastReport stays empty until a subclass sets it.
 */
package se.brisatra.quizkampen.views.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public abstract class AbstractMoPubViewWrapper {

    String mLastReport = "";

    final View mDelegate;

    /**
     * createDelegate runs here, before any subclass field is initialized.
     */
    AbstractMoPubViewWrapper(Context context) {
        mDelegate = createDelegate(context);
    }

    protected abstract View createDelegate(@NonNull Context context);

    public final View getView() {
        return mDelegate;
    }

    public final String getLastReport() {
        return mLastReport;
    }

    public abstract void loadAd();

    public abstract void destroy();

    public abstract void setAdUnitId(@NonNull String adUnitId);

    public abstract void setBannerAdListener(BannerWrapperAdListener listener);

    public void forceRefresh() {}

}
