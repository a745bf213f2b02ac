package com.bellemex.internal.logging;

/**
 * Gives the log of a class.
 */
public class LoggerFactory {

    public static Logger getLogger(Class type) {
        return new Logger(type.getSimpleName());
    }
}
