package com.bellemex;

import android.app.Activity;

import com.bellemex.adframework.JSExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the ad framework script's side against the SDK: an activity with an ad space, the
 * script's handshake, its calls and property events, and the messages that it gets back.
 */
public class ScriptSide {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final AdSpace adSpace;
    public final JSExecutor script;
    private int lastId;

    public ScriptSide(String sid) throws Exception {
        adSpace = new AdSpace(activity, sid, false, false);
        activity.setContentView(adSpace);
        script = JSExecutor.latest();
    }

    public JSONObject handshake() throws Exception {
        return call(".handshake");
    }

    /**
     * Sends a request and gives the answer that has come back (after the main looper's work and,
     * for a while, other threads' work), or null.
     */
    public JSONObject call(String method, Object... params) throws Exception {
        String id = "s" + (++lastId);
        script.send(new JSONObject().put("id", id).put("method", method).put("params", new JSONArray(params)).toString());
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            JSONObject answer = find("id", id);
            if (answer != null) {
                return answer;
            }
            Thread.sleep(40);
        }
        return null;
    }

    /** Sets an instance's property as the script does. */
    public void set(String className, String id, String name, Object value) throws Exception {
        script.send(new JSONObject().put("method", className + ":!").put("params", new JSONArray().put(id).put(name).put(value)).toString());
        shadowOf(getMainLooper()).idle();
    }

    /** The latest message to the script whose key has that value. */
    public JSONObject find(String key, String value) throws Exception {
        List<String> messages = script.messages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = new JSONObject(messages.get(i));
            if (value.equals(message.optString(key))) {
                return message;
            }
        }
        return null;
    }

    /** The value of the latest instance event with that name. */
    public Object event(String name) throws Exception {
        List<String> messages = script.messages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONArray params = new JSONObject(messages.get(i)).optJSONArray("params");
            if (params != null && params.length() == 3 && name.equals(params.get(1))) {
                return params.get(2);
            }
        }
        return null;
    }

    public static String id(JSONObject created) throws Exception {
        return created.getJSONObject("result").getString("id");
    }
}
