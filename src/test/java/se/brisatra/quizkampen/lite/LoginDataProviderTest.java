/*
 * Queries the app's content provider the way another app would. Saving a current user twice leaves
 * a single row with the later user's id and locale. A session cookie put into
 * SharedPreferencesCookieStore comes back as its name plus an encoded form that
 * SerializableHttpCookie decodes. Deleting the current user empties it.
 */
package se.brisatra.quizkampen.lite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginDataProviderTest {

    @Test
    public void handsTheCurrentUserAndTheSessionCookieToAnotherApp() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri currentUser = QkSettingsHelper.getCurrentUserUri(context);
        assertEquals("content://se.brisatra.quizkampen.id.provider/current_user", currentUser.toString());

        DatabaseHandler db = new DatabaseHandler(context);
        db.saveCurrentUser(7, new QkLanguage(new Locale("sv", "SE")), context);
        // The second save replaces the first, so the query below sees user 8 with the language
        // "en".
        db.saveCurrentUser(8, new QkLanguage(Locale.ENGLISH), context);
        db.close();
        Cursor user = resolver.query(currentUser, null, null, null, null);
        assertEquals(1, user.getCount());
        user.moveToFirst();
        assertEquals(8, user.getLong(user.getColumnIndexOrThrow(LoginDataProvider.KEY_ID)));
        assertEquals("en", user.getString(user.getColumnIndexOrThrow(LoginDataProvider.KEY_LOCALE)));
        user.close();

        // A max age of an hour keeps the cookie from expiring before it is queried.
        HttpCookie session = new HttpCookie("session", "abc123");
        session.setMaxAge(3600);
        new SharedPreferencesCookieStore(context).add(URI.create("http://127.0.0.1/"), session);
        Cursor cookies = resolver.query(Uri.parse("content://se.brisatra.quizkampen.id.provider/cookies"), null, null, null, null);
        assertTrue(cookies.moveToFirst());
        // Column 0 holds the cookie's name and column 1 its encoded form.
        assertEquals("session", cookies.getString(0));
        HttpCookie back = new SerializableHttpCookie(false).decode(cookies.getString(1));
        assertEquals("abc123", back.getValue());
        cookies.close();

        // Delete reports one row removed, after which the current-user query returns no rows.
        assertEquals(1, resolver.delete(currentUser, null, null));
        Cursor none = resolver.query(currentUser, null, null, null, null);
        assertFalse(none.moveToFirst());
        none.close();
    }
}
