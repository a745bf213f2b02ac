package com.bellemex.internal.calendar;

/**
 * A calendar that takes events.
 */
public abstract class BaseCalendar {

    /**
     * Adds an event; times in milliseconds since the epoch.
     */
    public abstract void addEvent(String title, String description, String location, long start, long end) throws WSCalendarException;
}
