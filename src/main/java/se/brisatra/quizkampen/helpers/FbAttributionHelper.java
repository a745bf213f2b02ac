package se.brisatra.quizkampen.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the attribution id that the Facebook app shares with other apps, so that the server can
 * tie an install to an ad.
 */
public class FbAttributionHelper {

    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * @return the id, or null when the Facebook app is not installed or has none.
     */
    public static String getAttributionId(ContentResolver contentResolver) {
        Cursor c = null;
        try {
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, new String[]{ATTRIBUTION_ID_COLUMN_NAME}, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
