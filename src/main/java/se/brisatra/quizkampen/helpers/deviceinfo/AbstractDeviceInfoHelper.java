package se.brisatra.quizkampen.helpers.deviceinfo;

import android.os.Build;

/**
 * What the app tells the server about the device it runs on: its name and an id for it.
 */
public abstract class AbstractDeviceInfoHelper {

    /**
     * For example "Google Pixel 7".
     */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @return the id that the server knows the device by, or null when there is none.
     */
    public abstract String getId();
}
