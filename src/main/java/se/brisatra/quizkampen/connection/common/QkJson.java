package se.brisatra.quizkampen.connection.common;

import org.json.JSONObject;

/**
 * Null-safe reads of the server's JSON.
 */
public class QkJson {

    /**
     * @return the value as a string, or null when the object is null or has no value for the key.
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }
}
