// Stand-in for the Flurry Analytics SDK, which no Maven registry serves. It has only the members
// that the app calls and writes each event to the log instead of sending it to Flurry.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + parameters);
    }
}
