package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the MoPub SDK (an ad service, not rebuilt here): a banner view that serves a plain
 * placeholder ad (a solid-colour box with the word "Ad") without asking any server. A load reports
 * loaded, or failed with {@link MoPubErrorCode#NETWORK_NO_FILL} when the ad unit id is empty or
 * with {@link MoPubErrorCode#NO_CONNECTION} when the device has no connected network (as a real ad
 * SDK does offline), through a post on the main looper.
 */
public class MoPubView extends FrameLayout {

    /**
     * Receives the banner's events.
     */
    public interface BannerAdListener {

        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);

    }

    // Read by reflection from outside; keep its name and type.
    private AdViewController mAdViewController;

    private BannerAdListener mBannerAdListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MoPubView(Context context) {
        super(context);
        mAdViewController = new AdViewController();
    }

    public void setAdUnitId(String adUnitId) {
        if (mAdViewController != null) {
            mAdViewController.setAdUnitId(adUnitId);
        }
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        if (mAdViewController == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        mAdViewController = null;
        mBannerAdListener = null;
    }

    /**
     * Names what this view serves, for the ad report.
     */
    String describeAd() {
        return "placeholder banner (stand-in, no network)";
    }

    private void serve() {
        if (mAdViewController == null) {
            return;
        }
        if (TextUtils.isEmpty(mAdViewController.getAdUnitId())) {
            if (mBannerAdListener != null) {
                mBannerAdListener.onBannerFailed(this, MoPubErrorCode.NETWORK_NO_FILL);
            }
            return;
        }
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            if (mBannerAdListener != null) {
                mBannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_CONNECTION);
            }
            return;
        }
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.GRAY);
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAdViewController.recordServed(describeAd());
        if (mBannerAdListener != null) {
            mBannerAdListener.onBannerLoaded(this);
        }
    }

}
