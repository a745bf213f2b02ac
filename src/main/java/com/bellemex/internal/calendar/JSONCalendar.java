package com.bellemex.internal.calendar;

import java.util.Map;

/**
 * An event from the script's map: title, description, location, start and end (milliseconds
 * since the epoch; no end means one hour after the start). Title and start are required.
 */
public class JSONCalendar extends WSCalendar {

    private static final long HOUR = 3600000L;

    @Override
    public void createCalendar(Object source) throws WSCalendarException {
        Map event = (Map) source;
        Object title = event.get("title");
        Object start = event.get("start");
        if (!(title instanceof String) || !(start instanceof Number)) {
            throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_EVENT, "An event needs a title and a start");
        }
        long startTime = ((Number) start).longValue();
        Object end = event.get("end");
        calendar.addEvent((String) title, (String) event.get("description"), (String) event.get("location"), startTime,
                end instanceof Number ? ((Number) end).longValue() : startTime + HOUR);
    }
}
