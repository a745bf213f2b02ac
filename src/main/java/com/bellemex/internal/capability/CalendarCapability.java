package com.bellemex.internal.capability;

import android.Manifest;

/**
 * Adding events to the calendar.
 */
public class CalendarCapability extends Capability {

    public CalendarCapability() {
        super(Manifest.permission.WRITE_CALENDAR, 3);
    }
}
