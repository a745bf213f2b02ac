package com.bellemex.exception;

/**
 * Kinds of failure that an ad space reports: the ad server could not be reached, answered with
 * an error, or answered with something that is not an ad.
 */
public enum ExceptionTypes {
    NETWORK_ERROR, SERVER_ERROR, INVALID_RESPONSE
}
