/*
 * Implements java.net.CookieStore with an in-memory map mirrored into a private preferences file,
 * each cookie saved in hex form under its name. The constructor rebuilds the map from the file;
 * add, remove and removeAll change both, and reads use only the map.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's cookies, kept by name in the app's preferences so that a login survives a restart.
 * The app talks to one server, so every cookie goes to every request.
 */
public class SharedPreferencesCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences mPrefs;
    /**
     * A new cookie with the same name replaces the old one, whatever its domain or path; the
     * linked map keeps the order in which names were first added.
     */
    private final Map<String, HttpCookie> mCookies = new LinkedHashMap<>();

    public SharedPreferencesCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SerializableHttpCookie decoder = new SerializableHttpCookie(false);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            HttpCookie cookie = decoder.decode(String.valueOf(entry.getValue()));
            // Text that cannot be decoded and cookies that have already expired are not loaded,
            // but their preference entries stay.
            if (cookie != null && !cookie.hasExpired()) {
                mCookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // An expired cookie, such as one sent with max-age 0, deletes the stored cookie of that
        // name.
        if (cookie.hasExpired()) {
            mCookies.remove(cookie.getName());
            mPrefs.edit().remove(cookie.getName()).apply();
        } else {
            mCookies.put(cookie.getName(), cookie);
            mPrefs.edit().putString(cookie.getName(), new SerializableHttpCookie(false).encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return getCookies();
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (HttpCookie cookie : mCookies.values()) {
            // Expiry is checked again on every read, because a cookie can expire after it was
            // loaded.
            if (!cookie.hasExpired()) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        // No URIs are recorded, so this list is always empty.
        return new ArrayList<>();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        mPrefs.edit().remove(cookie.getName()).apply();
        return mCookies.remove(cookie.getName()) != null;
    }

    @Override
    public synchronized boolean removeAll() {
        mPrefs.edit().clear().apply();
        boolean hadCookies = !mCookies.isEmpty();
        mCookies.clear();
        return hadCookies;
    }
}
