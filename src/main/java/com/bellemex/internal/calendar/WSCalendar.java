package com.bellemex.internal.calendar;

/**
 * Reads an event from an ad's description of it and adds it to a calendar.
 */
public abstract class WSCalendar {

    protected BaseCalendar calendar;

    public void setCalendar(BaseCalendar calendar) {
        this.calendar = calendar;
    }

    public abstract void createCalendar(Object source) throws WSCalendarException;
}
