/*
 * Downloads an ICS text, collects the properties of its first VEVENT into a name-to-value map, and
 * hands one event to the inherited calendar. parseTime turns times into epoch milliseconds and
 * text unescapes text values; a download or parse failure becomes a WSCalendarException.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.managers.HttpManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event from an iCalendar (ICS) file at a URL: the first VEVENT's SUMMARY, DESCRIPTION,
 * LOCATION, DTSTART and DTEND (UTC "...Z", local date-time, or a date).
 */
public class ICSCalendar extends WSCalendar {

    private final HttpManager httpManager;
    private final String userAgent;

    public ICSCalendar(HttpManager httpManager, String userAgent) {
        this.httpManager = httpManager;
        this.userAgent = userAgent;
    }

    @Override
    public void createCalendar(Object source) throws WSCalendarException {
        String ics;
        try {
            // The source must be a URL string; any other type fails the cast with
            // ClassCastException.
            ics = httpManager.get((String) source, userAgent);
        } catch (IOException e) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.NETWORK_ERROR, "The ICS file could not be fetched: " + e.getMessage());
        }
        HashMap<String, String> event = new HashMap<String, String>();
        boolean inEvent = false;
        // Folded lines (starting with a space or tab) continue the line before.
        for (String line : ics.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n")) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equals("END:VEVENT")) {
                // Only the first event is read; the loop stops at its end.
                break;
            } else if (inEvent && line.indexOf(':') > 0) {
                String name = line.substring(0, line.indexOf(':'));
                if (name.indexOf(';') > 0) {
                    // Parameters are dropped: a line DTSTART;TZID=X:value is stored as DTSTART,
                    // and the zone is not used.
                    name = name.substring(0, name.indexOf(';'));
                }
                event.put(name, line.substring(line.indexOf(':') + 1));
            }
        }
        if (event.get("SUMMARY") == null || event.get("DTSTART") == null) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_EVENT, "The ICS file holds no event with a summary and a start");
        }
        long start = parseTime(event.get("DTSTART"));
        // With no DTEND the event ends when it starts.
        long end = event.get("DTEND") != null ? parseTime(event.get("DTEND")) : start;
        calendar.addEvent(text(event.get("SUMMARY")), text(event.get("DESCRIPTION")), text(event.get("LOCATION")), start, end);
    }

    private static long parseTime(String value) throws WSCalendarException {
        // Eight characters is a date; anything else is read as a date-time, and a trailing Z,
        // which the pattern does not consume, is left unparsed.
        String pattern = value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (value.endsWith("Z")) {
            // Without Z the device's default time zone applies.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_EVENT, "Unreadable time: " + value);
        }
    }

    /**
     * A TEXT value of the format, with its escapes (\\n, \\, \\; \\\\) read.
     */
    private static String text(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }
}
