package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What the table helpers share: the upgrade steps (a table made by createTable already has its
 * newest columns, so a column is added only where it is missing) and the plain reads and writes
 * through DatabaseHandler's connections.
 */
final class QkTableColumns {

    private QkTableColumns() {
    }

    static boolean hasTable(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        } finally {
            c.close();
        }
        return columns;
    }

    /**
     * Adds the column when the table exists and lacks it. A missing table gets the column from
     * its createTable.
     */
    static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        if (hasTable(db, table) && !columns(db, table).contains(column)) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        }
    }

    /**
     * A table in an older form, one without the marker column, is remade by createSql, keeping
     * the columns that both forms have. Without such a table createSql only makes the table.
     */
    static void copyFromOldTable(SQLiteDatabase db, String table, String marker, String createSql) {
        if (!hasTable(db, table) || columns(db, table).contains(marker)) {
            db.execSQL(createSql);
            return;
        }
        String oldTable = table + "_old";
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + oldTable);
        db.execSQL(createSql);
        List<String> common = columns(db, oldTable);
        common.retainAll(columns(db, table));
        String columnList = TextUtils.join(", ", common);
        db.execSQL("INSERT INTO " + table + " (" + columnList + ") SELECT " + columnList + " FROM " + oldTable);
        db.execSQL("DROP TABLE " + oldTable);
    }

    static String[] args(long... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Updates the row whose idColumn is id, or inserts the values when there is none.
     */
    static void write(SQLiteOpenHelper h, String table, ContentValues values, String idColumn, long id) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            if (pair.second.update(table, values, idColumn + " = ?", args(id)) == 0) {
                pair.second.insert(table, null, values);
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    static void update(SQLiteOpenHelper h, String table, ContentValues values, String selection, String[] args) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            pair.second.update(table, values, selection, args);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    static void delete(SQLiteOpenHelper h, String table, String selection, String[] args) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            pair.second.delete(table, selection, args);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The rows, each read out before the connection is given back.
     */
    static ArrayList<ContentValues> query(SQLiteOpenHelper h, String table, String selection, String[] args, String orderBy) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            Cursor c = pair.second.query(table, null, selection, args, null, null, orderBy);
            try {
                while (c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, row);
                    rows.add(row);
                }
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
        return rows;
    }
}
