package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.HttpCookie;
import java.net.URI;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.lite.LoginDataProvider;

/**
 * The client of the game's own server (the standard products), whose address is the server_url
 * setting. Plain http on this machine is the development server, which needs no pinned
 * certificates.
 */
public class QkGaeApiClient extends QkAbstractApiClient {

    private static QkGaeApiClient sInstance;

    private final Context mContext;

    private QkGaeApiClient(@NonNull Context c) {
        super(c);
        mContext = c;
    }

    /**
     * One client for the application (a new application gets a new one).
     */
    public static synchronized QkGaeApiClient getInstance(@NonNull Context c) {
        if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
            sInstance = new QkGaeApiClient(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs inside the super-constructor, before the SSL set-up reads isDevelopmentServer.
     */
    @Override
    public String generateBaseUrl(@NonNull Context c) {
        String url = c.getString(R.string.server_url);
        setIsDevelopmentServer(isLoopbackHttp(url));
        return url;
    }

    static boolean isLoopbackHttp(String url) {
        return url.startsWith("http://127.0.0.1") || url.startsWith("http://localhost");
    }

    @Override
    IQkApiService getService(@NonNull Context c) {
        return getService();
    }

    /**
     * Forgets the session, so that the next request is not logged in.
     */
    public void clearCookies() {
        getCookieStore().removeAll();
    }

    /**
     * Takes over the session of the lite app, which shares its login cookie through its provider.
     */
    public void loadCookiesWithContentResolver(@NonNull Context c) {
        Uri uri = Uri.parse("content://" + QkSettingsHelper.getPackageBasename(c) + ".provider/cookies");
        Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            SerializableHttpCookie decoder = new SerializableHttpCookie(false);
            while (cursor.moveToNext()) {
                HttpCookie cookie = decoder.decode(cursor.getString(cursor.getColumnIndexOrThrow(LoginDataProvider.KEY_COOKIE)));
                if (cookie != null) {
                    getCookieStore().add(URI.create(SERVER_URL), cookie);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
