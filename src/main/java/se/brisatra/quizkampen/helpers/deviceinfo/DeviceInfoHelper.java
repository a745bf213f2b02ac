/*
 * Hands out one shared device-information object per application context, which reads the device's
 * Android id from the system settings each time it is asked.
 */
package se.brisatra.quizkampen.helpers.deviceinfo;

import android.content.Context;
import android.provider.Settings;

/**
 * The device information of this build: the device is known by its Android id.
 */
public class DeviceInfoHelper extends AbstractDeviceInfoHelper {

    private static DeviceInfoHelper sInstance;

    private final Context mContext;

    private DeviceInfoHelper(Context c) {
        mContext = c.getApplicationContext();
    }

    public static synchronized AbstractDeviceInfoHelper getInstance(Context c) {
        // A new instance replaces the kept one whenever the application context differs from the
        // one it holds.
        if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
            sInstance = new DeviceInfoHelper(c);
        }
        return sInstance;
    }

    @Override
    public String getId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
