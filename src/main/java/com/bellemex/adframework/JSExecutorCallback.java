package com.bellemex.adframework;

/**
 * Hears the script engine: a message that the script sends, and the value of an evaluation.
 */
public interface JSExecutorCallback {

    void receivedMessage(String message);

    void receivedReturnValue(String returnValue);
}
