package se.brisatra.quizkampen.helpers.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the object through which the app logs its events to Flurry.
 */
public class FlurryDelegateProvider {

    private static final FlurryDelegate sDelegate = new FlurryDelegate();

    public static FlurryDelegate getDelegate() {
        return sDelegate;
    }

    /**
     * Logs an event, with its parameters given as {name, value} pairs.
     */
    public static class FlurryDelegate {

        public void logEvent(String event, String[]... parameters) {
            if (parameters.length == 0) {
                FlurryAgent.logEvent(event);
                return;
            }
            Map<String, String> map = new HashMap<>();
            for (String[] pair : parameters) {
                map.put(pair[0], pair[1]);
            }
            FlurryAgent.logEvent(event, map);
        }
    }
}
