package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Small helpers that the whole app shares.
 */
public class QkHelper {

    /**
     * The SIM's country decides; without a SIM the device's locale does.
     */
    public static boolean isSwedenOrNorway(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        country = country.toLowerCase(Locale.ENGLISH);
        return country.equals("se") || country.equals("no");
    }
}
