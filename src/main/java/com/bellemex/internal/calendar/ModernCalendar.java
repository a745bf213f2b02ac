/*
 * Adds an event to the device's calendar through Android's calendar content provider. addEvent
 * first queries the provider for calendar ids and takes the first row, then inserts one event row
 * under that id. A missing calendar or a refused insert ends in a WSCalendarException with
 * CALENDAR_ERROR.
 */
package com.bellemex.internal.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * The device's calendar through its content provider: events go into the first calendar there.
 */
public class ModernCalendar extends BaseCalendar {

    private final Context context;

    public ModernCalendar(Context context) {
        this.context = context;
    }

    @Override
    public void addEvent(String title, String description, String location, long start, long end) throws WSCalendarException {
        ContentResolver resolver = context.getContentResolver();
        // -1 marks that no calendar was found: a null cursor or an empty result leaves it
        // unchanged, and the method then throws before inserting anything.
        long calendarId = -1;
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (calendarId == -1) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_ERROR, "No calendar on this device");
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        // The start and end milliseconds are tied to the device's default time zone, given by its
        // id.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The provider's insert gives null when it did not store the row, and that case becomes
        // CALENDAR_ERROR.
        Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        if (uri == null) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_ERROR, "The calendar refused the event");
        }
    }
}
