package se.brisatra.quizkampen.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade steps of the table helpers. A table made by createTable already has its newest
 * columns, so a column is added only where it is missing.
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
}
