/*
 * Maps User objects to rows of the users table and back. createTable builds the full schema, while
 * each add...Column method extends an older table through QkTableColumns.addColumn. saveRow and
 * userFromCursor are paired: every column saveRow writes, userFromCursor reads back. The coin
 * columns are written only when the user has coins, and the unsynced-coins and latest-message
 * columns are changed only by their own setters. Every read opens the database through
 * DatabaseHandler with SCOPE_READ, and a finally block closes it with the key that call returned.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.User;

/**
 * The users table: the current user, opponents, friends and blocked users. The unsynced coins and
 * the latest message date are the app's own and are written only by their setters.
 */
public class QkUserTableHelper {

    static final String TABLE = "users";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_AVATAR = "avatar_code";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_APN_TOKEN = "apn_token";
    private static final String KEY_APN_UPLOADED = "apn_uploaded";
    private static final String KEY_OEF = "oef";
    private static final String KEY_CONTRIBUTOR = "question_contributor";
    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_REAL_NAME = "real_name";
    /**
     * Stored as TEXT; only setLatestDate writes it and only getLatestDate reads it.
     */
    private static final String KEY_LATEST_MESSAGE = "latest_message_date";
    private static final String KEY_FULMIUM = "fulmium";
    private static final String KEY_TV_TOKEN = "tv_token";
    private static final String KEY_BGP = "bgp_token";
    private static final String KEY_SHOW_GIFT = "show_gift";
    private static final String KEY_NEW_TV_TOKEN = "new_tv_token";
    private static final String KEY_COINS = "coins";
    private static final String KEY_COINS_TO_GENERATE = "coins_to_generate";
    private static final String KEY_NEXT_COIN = "next_coin_generation";
    /**
     * DEFAULT 0 gives a row inserted by saveRow, which never sets this column, an unsynced count
     * of zero.
     */
    private static final String KEY_COINS_UNSYNCED = "coins_unsynced";
    private static final String KEY_TAG_LINE = "tag_line";

    public void createTable(SQLiteDatabase db) {
        // The schema already holds every column the add...Column methods add, so a new install
        // needs none of them. IF NOT EXISTS leaves an existing table untouched. Boolean fields are
        // INTEGER columns holding 1 or 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_NAME + " TEXT, " + KEY_EMAIL + " TEXT, " + KEY_AVATAR + " TEXT, " + KEY_GENDER + " TEXT, "
                + KEY_APN_TOKEN + " TEXT, " + KEY_APN_UPLOADED + " INTEGER, " + KEY_OEF + " INTEGER, "
                + KEY_CONTRIBUTOR + " INTEGER, " + KEY_FACEBOOK_ID + " TEXT, " + KEY_REAL_NAME + " TEXT, "
                + KEY_LATEST_MESSAGE + " TEXT, " + KEY_FULMIUM + " INTEGER, " + KEY_TV_TOKEN + " TEXT, "
                + KEY_BGP + " INTEGER, " + KEY_SHOW_GIFT + " INTEGER, " + KEY_NEW_TV_TOKEN + " TEXT, "
                + KEY_COINS + " INTEGER, " + KEY_COINS_TO_GENERATE + " INTEGER, " + KEY_NEXT_COIN + " INTEGER, "
                + KEY_COINS_UNSYNCED + " INTEGER DEFAULT 0, " + KEY_TAG_LINE + " TEXT)");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    public void addFacebookColumns(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_FACEBOOK_ID, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_REAL_NAME, "TEXT");
    }

    public void addMessageColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_LATEST_MESSAGE, "TEXT");
    }

    public void addFulmiumColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_FULMIUM, "INTEGER");
    }

    public void addTvTokenColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_TV_TOKEN, "TEXT");
    }

    public void addBgpTokenColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_BGP, "INTEGER");
    }

    public void addShowGiftColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_SHOW_GIFT, "INTEGER");
    }

    public void addNewTvTokenColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_NEW_TV_TOKEN, "TEXT");
    }

    public void addCoinsColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_COINS, "INTEGER");
        QkTableColumns.addColumn(db, TABLE, KEY_COINS_TO_GENERATE, "INTEGER");
        QkTableColumns.addColumn(db, TABLE, KEY_NEXT_COIN, "INTEGER");
        // The type string carries DEFAULT 0 to match the column as createTable defines it.
        QkTableColumns.addColumn(db, TABLE, KEY_COINS_UNSYNCED, "INTEGER DEFAULT 0");
    }

    public void addTagLineColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_TAG_LINE, "TEXT");
    }

    /**
     * Inserts the user or updates the row that has its id.
     */
    public void saveRow(User u, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, u.getId());
        values.put(KEY_NAME, u.getName());
        values.put(KEY_EMAIL, u.getEmail());
        values.put(KEY_AVATAR, u.getAvatarCode());
        values.put(KEY_GENDER, u.getGender());
        values.put(KEY_APN_TOKEN, u.getApnTokenDeprecated());
        // ContentValues stores a Boolean so that SQLite keeps 1 or 0, the values userFromCursor
        // compares against.
        values.put(KEY_APN_UPLOADED, u.isApnTokenUploaded());
        values.put(KEY_OEF, u.isFeo());
        values.put(KEY_CONTRIBUTOR, u.isQuestionContributor());
        values.put(KEY_FACEBOOK_ID, u.getFacebookId());
        values.put(KEY_REAL_NAME, u.getRealName());
        values.put(KEY_FULMIUM, u.isFulmium());
        values.put(KEY_BGP, u.isBoardGamePlayer());
        values.put(KEY_SHOW_GIFT, u.showGift());
        // The token goes into new_tv_token, the column that userFromCursor reads it back from.
        values.put(KEY_NEW_TV_TOKEN, u.getTvToken());
        values.put(KEY_TAG_LINE, u.getTagLine());
        QkCoins coins = u.getCoins();
        // With no coins, the three coin columns are left out of values. A newly inserted row then
        // has them NULL, which userFromCursor and getUserCoins both read as having no coins.
        if (coins != null) {
            putCoins(values, coins);
        }
        // The row is matched on the primary key, so one user id maps to one row.
        QkTableColumns.write(h, TABLE, values, KEY_ID, u.getId());
    }

    public User getRow(long id, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // The null projection returns all columns, because userFromCursor looks each one up by
            // name.
            Cursor c = pair.second.query(TABLE, null, KEY_ID + " = ?", QkTableColumns.args(id), null, null, null);
            try {
                // id is the primary key, so the cursor has at most one row; with none, the result
                // is null.
                return c.moveToFirst() ? userFromCursor(c) : null;
            } finally {
                c.close();
            }
        } finally {
            // Runs even if the query throws, so the handle taken by getDatabase is always released
            // with its key.
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Builds a user from the current row of a cursor over this table's columns.
     */
    static User userFromCursor(Cursor c) {
        User u = new User(QkTableColumns.getLong(c, KEY_ID), QkTableColumns.getString(c, KEY_NAME), QkTableColumns.getString(c, KEY_EMAIL),
                QkTableColumns.getString(c, KEY_AVATAR), QkTableColumns.getString(c, KEY_TAG_LINE));
        u.setGender(QkTableColumns.getString(c, KEY_GENDER));
        u.setApnTokenDeprecated(QkTableColumns.getString(c, KEY_APN_TOKEN));
        // Only a stored 1 counts as true; 0 or any other value gives false.
        u.setApnTokenUploaded(QkTableColumns.getLong(c, KEY_APN_UPLOADED) == 1);
        u.setOef(QkTableColumns.getLong(c, KEY_OEF) == 1);
        u.setQuestionContributor(QkTableColumns.getLong(c, KEY_CONTRIBUTOR) == 1);
        u.setFacebookId(QkTableColumns.getString(c, KEY_FACEBOOK_ID));
        u.setRealName(QkTableColumns.getString(c, KEY_REAL_NAME));
        u.setFulmium(QkTableColumns.getLong(c, KEY_FULMIUM) == 1);
        u.setBoardGamePlayer(QkTableColumns.getLong(c, KEY_BGP) == 1);
        u.setShowGift(QkTableColumns.getLong(c, KEY_SHOW_GIFT) == 1);
        u.setTvToken(QkTableColumns.getString(c, KEY_NEW_TV_TOKEN));
        // getColumnIndexOrThrow throws if the cursor lacks the coins column, so callers must pass
        // a cursor over all columns. A NULL value leaves the User without coins.
        if (!c.isNull(c.getColumnIndexOrThrow(KEY_COINS))) {
            u.setCoins(coinsFromCursor(c));
        }
        // Read on every load, even though saveRow never writes this column.
        u.setUnsyncedCoins(QkTableColumns.getLong(c, KEY_COINS_UNSYNCED));
        return u;
    }

    /**
     * Changes only the row whose id matches; when there is none, nothing is stored. Only the
     * unsynced count is touched.
     */
    public void setUserCoinsUnsynced(long userId, long coins, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_COINS_UNSYNCED, coins);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(userId));
    }

    public void setLatestDate(long userId, String date, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_LATEST_MESSAGE, date);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(userId));
    }

    public String getLatestDate(long userId, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // Only the one column is projected, so index 0 in the line below is that column.
            Cursor c = pair.second.query(TABLE, new String[]{KEY_LATEST_MESSAGE}, KEY_ID + " = ?", QkTableColumns.args(userId), null, null, null);
            try {
                // null both when no row has this id and when the stored date is NULL.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Sets the flag to 1 only; saveRow can overwrite it with the user's own showGift value.
     */
    public void setShowGift(long userId, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_SHOW_GIFT, 1);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(userId));
    }

    /**
     * @return null when the user has no row or no coins yet.
     */
    public QkCoins getUserCoins(long userId, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // The IS NOT NULL test means a row without coins yields no match, so such a user
            // returns null just like a missing user.
            Cursor c = pair.second.query(TABLE, null, KEY_ID + " = ? AND " + KEY_COINS + " IS NOT NULL",
                    QkTableColumns.args(userId), null, null, null);
            try {
                return c.moveToFirst() ? coinsFromCursor(c) : null;
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    public void setUserCoins(long userId, QkCoins coins, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        // Writes the three coin columns and leaves the unsynced count alone.
        putCoins(values, coins);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(userId));
    }

    /**
     * Shared by saveRow and setUserCoins, so both store the same three columns. For example,
     * nCoins 5, nCoinsToGenerate 2 and nextCoinGenerationTime t become coins=5,
     * coins_to_generate=2 and next_coin_generation=t.
     */
    private static void putCoins(ContentValues values, QkCoins coins) {
        values.put(KEY_COINS, coins.nCoins);
        values.put(KEY_COINS_TO_GENERATE, coins.nCoinsToGenerate);
        values.put(KEY_NEXT_COIN, coins.nextCoinGenerationTime);
    }

    /**
     * Reads the three coin columns from the cursor's current row. Both callers query every column,
     * so these lookups by name succeed.
     */
    private static QkCoins coinsFromCursor(Cursor c) {
        QkCoins coins = new QkCoins();
        coins.nCoins = QkTableColumns.getLong(c, KEY_COINS);
        coins.nCoinsToGenerate = QkTableColumns.getLong(c, KEY_COINS_TO_GENERATE);
        coins.nextCoinGenerationTime = QkTableColumns.getLong(c, KEY_NEXT_COIN);
        return coins;
    }

}
