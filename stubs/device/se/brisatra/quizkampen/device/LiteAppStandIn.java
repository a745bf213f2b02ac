package se.brisatra.quizkampen.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.net.HttpCookie;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Stands in for the lite app installed beside the premium app on the phone, logged in as one
 * player: its login-data provider answers that player's id (current_user) and session cookie
 * (cookies), as the lite app's LoginDataProvider does. Started with {@code -Ddevice.liteUser}.
 */
public class LiteAppStandIn extends ContentProvider {

    private static long sUserId;
    private static HttpCookie sCookie;

    /**
     * Registers the provider at the lite app's authority.
     *
     * @param cookie the session cookie, "name=value", of the server at host
     */
    public static void install(Context c, long userId, String cookie, String host) {
        String[] nameValue = cookie.split("=", 2);
        sCookie = new HttpCookie(nameValue[0], nameValue[1]);
        sCookie.setDomain(host);
        sCookie.setPath("/");
        // As the server's Set-Cookie gave it to the lite app: a plain (version 0) cookie.
        sCookie.setVersion(0);
        sUserId = userId;
        Robolectric.setupContentProvider(LiteAppStandIn.class, QkSettingsHelper.getPackageBasename(c) + ".provider");
        System.out.println("lite app: logged in as player " + userId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().endsWith("current_user")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"id", "locale"});
            cursor.addRow(new Object[]{sUserId, null});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "cookie"});
        cursor.addRow(new Object[]{sCookie.getName(), new SerializableHttpCookie(false).encode(sCookie)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
