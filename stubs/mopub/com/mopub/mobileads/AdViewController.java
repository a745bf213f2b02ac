package com.mopub.mobileads;

import com.mopub.common.AdReport;

/**
 * Stand-in for the MoPub SDK (an ad service, not rebuilt here): keeps a view's ad unit id and the
 * report of the ad it served last.
 */
public class AdViewController {

    private String mAdUnitId;

    private AdReport mAdReport;

    void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    String getAdUnitId() {
        return mAdUnitId;
    }

    void recordServed(String served) {
        mAdReport = new AdReport(mAdUnitId, served, System.currentTimeMillis());
    }

    public AdReport getAdReport() {
        return mAdReport;
    }

}
