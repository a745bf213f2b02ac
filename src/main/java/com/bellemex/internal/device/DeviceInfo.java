package com.bellemex.internal.device;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Facts about the device that the SDK's requests carry.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The user agent of the device's web views.
     */
    public String getDeviceUserAgent() {
        return WebSettings.getDefaultUserAgent(context);
    }
}
