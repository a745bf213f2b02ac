package com.bellemex.wisper.messagetype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the RPC library's message base: a message as a JSON object, and the conversion of
 * values between JSON and Java (objects as HashMap, arrays as Object[]).
 */
public abstract class AbstractMessage {

    public abstract JSONObject toJson() throws JSONException;

    /**
     * A Java value as a JSON value; map entries with a null key are left out.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof AbstractMessage) {
            return ((AbstractMessage) value).toJson();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (e.getKey() != null) {
                    object.put(e.getKey().toString(), toJsonValue(e.getValue()));
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            value = ((Collection) value).toArray();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    /**
     * A JSON value as a Java value: objects as HashMap, arrays as Object[], null as null.
     */
    public static Object fromJsonValue(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJsonValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] result = new Object[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = fromJsonValue(array.get(i));
            }
            return result;
        }
        return value;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
