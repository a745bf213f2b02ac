/*
 * Keeps categories in a table keyed by id, with the name and the colour as text. saveCategories
 * writes a list with replace, so a category saved again overwrites its earlier row.
 * getCategoryWithId reads one row back into a QkCategory, or gives null. Both methods open the
 * database through DatabaseHandler.getDatabase and hand the pair's string back to closeDatabase in
 * a finally block.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.List;

import se.brisatra.quizkampen.models.QkCategory;

/**
 * Categories that the server defines beyond the predefined ones, with their names and colours.
 */
public class QkCustomCategoryTableHelper {

    private static final String TABLE = "categories";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_COLOR = "color";

    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_NAME + " TEXT, " + KEY_COLOR + " TEXT)");
    }

    /**
     * @return the category, or null when the server defined none with this id.
     */
    public QkCategory getCategoryWithId(Context context, SQLiteOpenHelper h, long id) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // The id is bound to the single placeholder through QkTableColumns.args rather than
            // joined into the SQL text.
            Cursor c = pair.second.query(TABLE, null, KEY_ID + " = ?", QkTableColumns.args(id), null, null, null);
            try {
                // moveToFirst is false when no row has this id, and that is the null case in the
                // Javadoc. The id is the primary key, so at most one row can match.
                return c.moveToFirst() ? new QkCategory(id, QkTableColumns.getString(c, KEY_NAME),
                        QkTableColumns.getString(c, KEY_COLOR)) : null;
            } finally {
                // The cursor is closed in its own finally block, before the outer finally gives
                // the database back.
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    public void saveCategories(SQLiteOpenHelper h, List<QkCategory> categories) {
        // One database handle serves the whole loop. If a call throws partway, the categories
        // already replaced stay written, and the handle is still closed.
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            for (QkCategory category : categories) {
                ContentValues values = new ContentValues();
                values.put(KEY_ID, category.getId());
                values.put(KEY_NAME, category.getName(null));
                values.put(KEY_COLOR, category.getColorAsString());
                // SQLite REPLACE removes a row that has the same primary key and inserts the new
                // one, so the name and the colour both come from this category.
                pair.second.replace(TABLE, null, values);
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }
}
