/*
 * Keeps the settings in a single row with id 1. saveRow writes every field of a QkSettingsHelper
 * into that row, getRow reads the row with a given id back into a new QkSettingsHelper, and
 * removeAllRows empties the table. createTable makes the table with all of its columns, while the
 * add... methods are upgrade steps that add a column only where an existing table lacks it. Reads
 * and writes take a connection from DatabaseHandler and hand it back in a finally block.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * The settings table: the one row of settings that the server sent with the current user.
 */
public class QkSettingsTableHelper {

    private static final String TABLE = "settings";
    /**
     * saveRow always writes this id, so the table never holds more than the one row it writes.
     */
    private static final long ROW_ID = 1L;

    private static final String KEY_ID = "id";
    private static final String KEY_CURRENT_USER = "current_user_id";
    private static final String KEY_REFRESH_FREQ = "refresh_frequency";
    private static final String KEY_SPLASH_FREQ = "splash_frequency";
    private static final String KEY_FEO_SECONDS = "feo_seconds";
    private static final String KEY_GIVE_UP_LOSS = "give_up_point_loss";
    private static final String KEY_AUTO_FULL_REFRESH_FREQ = "auto_full_refresh_freq";
    private static final String KEY_CORNER_URL = "corner_url";
    private static final String KEY_CORNER_IMAGE_URL = "corner_image_url";
    private static final String KEY_ACTION = "action";
    private static final String KEY_LIFELINE_MODE = "using_lifeline_mode";
    private static final String KEY_LIFELINE_AD_FREQ = "lifeline_ad_frequency";
    private static final String KEY_PRICE = "price";
    private static final String KEY_STARTING_COINS = "starting_coins";
    private static final String KEY_IMAGE_RETRIES = "image_question_retries";
    private static final String KEY_FB_ANALYTICS = "fb_analytics_enabled";
    private static final String KEY_CQM = "cqm_enabled";
    private static final String KEY_REVIEW_POPUP = "review_popup_enabled";
    private static final String KEY_WIQ = "wiq_enabled";
    private static final String KEY_PROMO_CODE = "promo_code_enabled";

    public void createTable(SQLiteDatabase db) {
        // id is the primary key, so a second row with id 1 conflicts, and saveRow settles that
        // with replace. Flags are stored as INTEGER, and the splash and lifeline-ad frequencies
        // and feo_seconds as REAL.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_CURRENT_USER + " INTEGER, " + KEY_REFRESH_FREQ + " INTEGER, " + KEY_SPLASH_FREQ + " REAL, "
                + KEY_FEO_SECONDS + " REAL, " + KEY_GIVE_UP_LOSS + " INTEGER, " + KEY_AUTO_FULL_REFRESH_FREQ + " INTEGER, "
                + KEY_CORNER_URL + " TEXT, " + KEY_CORNER_IMAGE_URL + " TEXT, " + KEY_ACTION + " TEXT, "
                + KEY_LIFELINE_MODE + " INTEGER, " + KEY_LIFELINE_AD_FREQ + " REAL, " + KEY_PRICE + " TEXT, "
                + KEY_STARTING_COINS + " INTEGER, " + KEY_IMAGE_RETRIES + " INTEGER, " + KEY_FB_ANALYTICS + " INTEGER, "
                + KEY_CQM + " INTEGER, " + KEY_REVIEW_POPUP + " INTEGER, " + KEY_WIQ + " INTEGER, "
                + KEY_PROMO_CODE + " INTEGER)");
    }

    /**
     * Like the other add... steps, this adds its column only when the table exists and lacks it,
     * so it can run on a new or already upgraded table.
     */
    public void addFreqColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_AUTO_FULL_REFRESH_FREQ, "INTEGER");
    }

    public void addUrlColumns(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_CORNER_URL, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_CORNER_IMAGE_URL, "TEXT");
    }

    public void addOverrideColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_ACTION, "TEXT");
    }

    /**
     * The three lifeline columns are added together, each only where it is missing.
     */
    public void addLifelineCoins(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_LIFELINE_MODE, "INTEGER");
        QkTableColumns.addColumn(db, TABLE, KEY_LIFELINE_AD_FREQ, "REAL");
        QkTableColumns.addColumn(db, TABLE, KEY_PRICE, "TEXT");
    }

    public void addStartingCoins(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_STARTING_COINS, "INTEGER");
    }

    public void addImageQuestionRetries(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_IMAGE_RETRIES, "INTEGER");
    }

    public void addIsFbAnalyticsEnabled(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_FB_ANALYTICS, "INTEGER");
    }

    public void addIsCqmEnabled(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_CQM, "INTEGER");
    }

    public void addIsReviewPopupEnabled(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_REVIEW_POPUP, "INTEGER");
    }

    public void addIsWiqEnabled(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_WIQ, "INTEGER");
    }

    public void addIsPromoCodeEnabled(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_PROMO_CODE, "INTEGER");
    }

    /**
     * Replaces the one settings row.
     */
    public void saveRow(QkSettingsHelper s, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        // The fixed id makes a new save take the place of the old row instead of adding a second
        // one.
        values.put(KEY_ID, ROW_ID);
        values.put(KEY_CURRENT_USER, s.currentUserID);
        values.put(KEY_REFRESH_FREQ, s.refreshFrequency);
        values.put(KEY_SPLASH_FREQ, s.splashFrequency);
        values.put(KEY_FEO_SECONDS, s.feoSeconds);
        values.put(KEY_GIVE_UP_LOSS, s.giveUpPointLoss);
        values.put(KEY_AUTO_FULL_REFRESH_FREQ, s.autoFullRefreshFreq);
        values.put(KEY_CORNER_URL, s.cornerURL);
        values.put(KEY_CORNER_IMAGE_URL, s.cornerImageURL);
        values.put(KEY_ACTION, s.action);
        // Boolean fields are stored as 1 or 0, which getRow turns back into booleans.
        values.put(KEY_LIFELINE_MODE, s.usingLifeLineMode);
        values.put(KEY_LIFELINE_AD_FREQ, s.lifelineAdFrequency);
        values.put(KEY_PRICE, s.price);
        values.put(KEY_STARTING_COINS, s.startingCoins);
        values.put(KEY_IMAGE_RETRIES, s.imageQuestionRetries);
        values.put(KEY_FB_ANALYTICS, s.fbAnalyticsEnabled);
        values.put(KEY_CQM, s.cqmEnabled);
        values.put(KEY_REVIEW_POPUP, s.reviewPopupEnabled);
        values.put(KEY_WIQ, s.wiqEnabled);
        values.put(KEY_PROMO_CODE, s.promoCodeEnabled);
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // replace drops the row that has the same id and inserts the new values. Every column
            // is in values, so no column is left at a default.
            pair.second.replace(TABLE, null, values);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * @return the settings, or null when none are saved (no user has logged in).
     */
    public QkSettingsHelper getRow(long id, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            Cursor c = pair.second.query(TABLE, null, KEY_ID + " = ?", QkTableColumns.args(id), null, null, null);
            try {
                // No row with this id means nothing is saved, so null is returned instead of
                // default settings.
                if (!c.moveToFirst()) {
                    return null;
                }
                QkSettingsHelper s = new QkSettingsHelper();
                s.currentUserID = QkTableColumns.getLong(c, KEY_CURRENT_USER);
                // Integer columns come back as long and are narrowed to the int fields.
                // startingCoins and currentUserID stay long.
                s.refreshFrequency = (int) QkTableColumns.getLong(c, KEY_REFRESH_FREQ);
                // REAL columns are read with getDouble or getFloat to match the field types.
                s.splashFrequency = c.getDouble(c.getColumnIndexOrThrow(KEY_SPLASH_FREQ));
                s.feoSeconds = c.getFloat(c.getColumnIndexOrThrow(KEY_FEO_SECONDS));
                s.giveUpPointLoss = (int) QkTableColumns.getLong(c, KEY_GIVE_UP_LOSS);
                s.autoFullRefreshFreq = (int) QkTableColumns.getLong(c, KEY_AUTO_FULL_REFRESH_FREQ);
                s.cornerURL = QkTableColumns.getString(c, KEY_CORNER_URL);
                s.cornerImageURL = QkTableColumns.getString(c, KEY_CORNER_IMAGE_URL);
                s.action = QkTableColumns.getString(c, KEY_ACTION);
                // Only a stored 1 reads as true; 0 or any other value reads as false.
                s.usingLifeLineMode = QkTableColumns.getLong(c, KEY_LIFELINE_MODE) == 1;
                s.lifelineAdFrequency = c.getDouble(c.getColumnIndexOrThrow(KEY_LIFELINE_AD_FREQ));
                s.price = QkTableColumns.getString(c, KEY_PRICE);
                s.startingCoins = QkTableColumns.getLong(c, KEY_STARTING_COINS);
                s.imageQuestionRetries = (int) QkTableColumns.getLong(c, KEY_IMAGE_RETRIES);
                s.fbAnalyticsEnabled = QkTableColumns.getLong(c, KEY_FB_ANALYTICS) == 1;
                s.cqmEnabled = QkTableColumns.getLong(c, KEY_CQM) == 1;
                s.reviewPopupEnabled = QkTableColumns.getLong(c, KEY_REVIEW_POPUP) == 1;
                s.wiqEnabled = QkTableColumns.getLong(c, KEY_WIQ) == 1;
                s.promoCodeEnabled = QkTableColumns.getLong(c, KEY_PROMO_CODE) == 1;
                return s;
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Deletes every row, so a later getRow returns null until saveRow runs again.
     */
    public void removeAllRows(SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            pair.second.delete(TABLE, null, null);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }
}
