/*
 * Manages a table of (user_id, other_id) pairs whose name each subclass passes in. save adds a
 * pair and ignores one that already exists, remove and removeAllRows delete rows through
 * QkTableColumns, and getUsers joins the pairs with the users table to build the User objects for
 * one user. Each method takes a connection from DatabaseHandler or QkTableColumns and gives it
 * back.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import se.brisatra.quizkampen.models.User;

/**
 * A table of pairs (user, other user), such as friends or blocked users. The other users' rows are
 * in the users table.
 */
abstract class QkUserRelationTableHelper {

    private static final String KEY_USER = "user_id";
    private static final String KEY_OTHER = "other_id";

    private final String mTable;

    QkUserRelationTableHelper(String table) {
        mTable = table;
    }

    public void createTable(SQLiteDatabase db) {
        // The composite key allows one row per pair; (1, 2) and (2, 1) are different pairs.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + mTable + " (" + KEY_USER + " INTEGER, " + KEY_OTHER + " INTEGER, "
                + "PRIMARY KEY (" + KEY_USER + ", " + KEY_OTHER + "))");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + mTable);
    }

    void save(long userId, long otherId, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER, userId);
        values.put(KEY_OTHER, otherId);
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // CONFLICT_IGNORE makes saving a pair that already exists do nothing instead of
            // failing.
            pair.second.insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    void remove(long userId, long otherId, SQLiteOpenHelper h) {
        QkTableColumns.delete(h, mTable, KEY_USER + " = ? AND " + KEY_OTHER + " = ?", QkTableColumns.args(userId, otherId));
    }

    public void removeAllRows(SQLiteOpenHelper h) {
        QkTableColumns.delete(h, mTable, null, null);
    }

    /**
     * The other users of the user, sorted by name.
     */
    ArrayList<User> getUsers(long userId, SQLiteOpenHelper h) {
        ArrayList<User> users = new ArrayList<>();
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // Because this is an inner join, a pair whose other id has no row in the users table
            // is left out of the result.
            Cursor c = pair.second.rawQuery("SELECT u.* FROM " + QkUserTableHelper.TABLE + " u JOIN " + mTable
                    + " r ON u.id = r." + KEY_OTHER + " WHERE r." + KEY_USER + " = ?", QkTableColumns.args(userId));
            try {
                while (c.moveToNext()) {
                    users.add(QkUserTableHelper.userFromCursor(c));
                }
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
        // Sorted with User's own ordering after the cursor is closed and the connection given
        // back.
        Collections.sort(users);
        return users;
    }

}
