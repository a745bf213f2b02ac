package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK's app-events logger: the events that the app reports go to the
 * device log instead of Facebook's analytics service.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * The context is ignored in this stub, while the SDK's logger reads the app's Facebook
     * application id through it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        log("activateApp");
    }

    public static void deactivateApp(Context context) {
        log("deactivateApp");
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("An event needs a name");
        }
        log(eventName + (parameters == null ? "" : " " + parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        log("purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }
}
