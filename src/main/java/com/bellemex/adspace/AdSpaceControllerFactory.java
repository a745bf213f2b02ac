package com.bellemex.adspace;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.bellemex.AdSpace;
import com.bellemex.R;

/**
 * Builds an ad space's controller from the code's arguments or from the layout's attributes
 * (sid, autoStart, autoUpdate, gpsEnabled; by default no auto start, auto update and GPS on).
 */
public class AdSpaceControllerFactory {

    public AdSpaceController initFromXml(AdSpace adSpace, AttributeSet attrs) {
        TypedArray values = adSpace.getContext().obtainStyledAttributes(attrs, R.styleable.AdSpace);
        try {
            String sid = values.getString(R.styleable.AdSpace_sid);
            return initFromCode(adSpace, sid != null ? sid : "", values.getBoolean(R.styleable.AdSpace_autoStart, false),
                    values.getBoolean(R.styleable.AdSpace_autoUpdate, true), values.getBoolean(R.styleable.AdSpace_gpsEnabled, true));
        } finally {
            values.recycle();
        }
    }

    public AdSpaceController initFromCode(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
        return new AdSpaceController(adSpace, sid, autoStart, autoUpdate, gpsEnabled);
    }
}
