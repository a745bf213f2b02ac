package com.bellemex.internal.calendar;

/**
 * Why a calendar event could not be added: the event's description is incomplete, its source
 * could not be fetched, or the device's calendar refused it.
 */
public class WSCalendarException extends Exception {

    public enum ErrorCode {
        OK, INVALID_EVENT, NETWORK_ERROR, CALENDAR_ERROR
    }

    private final ErrorCode errorCode;

    public WSCalendarException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
