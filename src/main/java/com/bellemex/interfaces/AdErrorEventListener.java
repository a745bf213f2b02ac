package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

/**
 * Hears an ad space fail: what kind of failure, its text and the exception behind it, if any.
 */
public interface AdErrorEventListener {

    void onFailedWithError(Object source, ExceptionTypes errorType, String errorText, Exception exception);
}
