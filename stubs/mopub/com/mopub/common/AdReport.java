package com.mopub.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the MoPub SDK (an ad service, not rebuilt here): the report of one served ad, made
 * readable by {@link #toString()} (ad unit, what was served, time).
 */
public class AdReport {

    private final String mAdUnitId;

    private final String mServed;

    private final long mTime;

    public AdReport(String adUnitId, String served, long time) {
        mAdUnitId = adUnitId;
        mServed = served;
        mTime = time;
    }

    @Override
    public String toString() {
        return "Ad unit ID: " + mAdUnitId
                + "\nServed: " + mServed
                + "\nTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(mTime));
    }

}
