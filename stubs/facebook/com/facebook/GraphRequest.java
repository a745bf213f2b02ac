package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request of the signed-in account's friends (Facebook
 * is not to be had here). Every account has the same friends: the names in the system property
 * facebook.friends (comma-separated; "bob" unless set), each with its stand-in account id
 * (LoginManager.accountId). The answer, a JSON array of {"id", "name"}, comes on the main looper.
 */
public class GraphRequest {

    /**
     * Hears the friends that a request found.
     */
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects);
    }

    private final GraphJSONArrayCallback mCallback;

    private GraphRequest(GraphJSONArrayCallback callback) {
        mCallback = callback;
    }

    /**
     * @param accessToken the token of the sign-in; the stand-in does not read it
     */
    public static GraphRequest newMyFriendsRequest(String accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        final JSONArray friends = new JSONArray();
        for (String name : System.getProperty("facebook.friends", "bob").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                friends.put(new JSONObject().put("id", LoginManager.accountId(name.trim())).put("name", name.trim()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(friends);
            }
        });
    }
}
