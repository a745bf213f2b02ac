/*
 * Stores chat messages in one table keyed by message id, each with sender, receiver, text, a
 * sent-date string and a read flag. Conversations are selected in both directions with BETWEEN,
 * filled with the user pair twice in swapped order. Unread checks and read marking look only at
 * messages sent to the current user. Every method that takes a SQLiteOpenHelper opens the database
 * with DatabaseHandler.getDatabase, directly or through query, and gives it back with
 * closeDatabase in a finally block.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkMessage;

/**
 * The chat messages between the current user and each opponent, with whether they have been read.
 */
public class QkMessageTableHelper {

    private static final String TABLE = "messages";

    private static final String KEY_ID = "id";
    private static final String KEY_FROM = "from_id";
    private static final String KEY_TO = "to_id";
    private static final String KEY_TEXT = "text";
    private static final String KEY_SENT_DATE = "sent_date";
    private static final String KEY_READ = "is_read";

    /**
     * createTable and copyMessagesFromOldTable share this statement, so both produce the same
     * columns.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_FROM + " INTEGER, " + KEY_TO + " INTEGER, " + KEY_TEXT + " TEXT, " + KEY_SENT_DATE + " TEXT, "
            + KEY_READ + " INTEGER DEFAULT 0)";

    /**
     * There are four placeholders. With user 5 and opponent 9, the arguments (5, 9, 9, 5) match
     * messages from 5 to 9 and from 9 to 5.
     */
    private static final String BETWEEN = "((" + KEY_FROM + " = ? AND " + KEY_TO + " = ?) OR ("
            + KEY_FROM + " = ? AND " + KEY_TO + " = ?))";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    /**
     * The message table of old installs had no receiver column; its messages move to the new one.
     */
    public void copyMessagesFromOldTable(SQLiteDatabase db) {
        QkTableColumns.copyFromOldTable(db, TABLE, KEY_TO, CREATE);
    }

    /**
     * @return true when the message was new, false when a message with its id was already kept.
     */
    public boolean saveMessage(QkMessage m, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, m.getId());
        values.put(KEY_FROM, m.getFromId());
        values.put(KEY_TO, m.getToId());
        values.put(KEY_TEXT, m.getText());
        values.put(KEY_SENT_DATE, m.getSentDate());
        values.put(KEY_READ, m.isRead());
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // With CONFLICT_IGNORE, a row that already has this id is left as it is, its read flag
            // included. insertWithOnConflict then returns -1, which becomes false.
            return pair.second.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The messages between the two users, oldest first.
     */
    public ArrayList<QkMessage> getMessages(long currentUserId, long opponentId, SQLiteOpenHelper h) {
        // sent_date is TEXT, so messages sort in string order of that column; the id breaks ties
        // between equal dates.
        return query(BETWEEN, QkTableColumns.args(currentUserId, opponentId, opponentId, currentUserId),
                KEY_SENT_DATE + ", " + KEY_ID, null, h);
    }

    public boolean haveUnReadMessages(long userId, long opponentId, SQLiteOpenHelper h) {
        // Only messages from the opponent to the user count. The limit of "1" stops at the first
        // match, since only whether one exists matters.
        return !query(KEY_FROM + " = ? AND " + KEY_TO + " = ? AND " + KEY_READ + " = 0",
                QkTableColumns.args(opponentId, userId), null, "1", h).isEmpty();
    }

    public void removeMessages(long currentUserId, long opponentId, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // The same four-argument BETWEEN removes the conversation in both directions.
            pair.second.delete(TABLE, BETWEEN, QkTableColumns.args(currentUserId, opponentId, opponentId, currentUserId));
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The newest message that the user sent or received, or null.
     */
    public QkMessage getLatestMessage(long userId, SQLiteOpenHelper h) {
        // Both sort keys run descending, and the limit of "1" keeps only the top row.
        ArrayList<QkMessage> messages = query(KEY_FROM + " = ? OR " + KEY_TO + " = ?", QkTableColumns.args(userId, userId),
                KEY_SENT_DATE + " DESC, " + KEY_ID + " DESC", "1", h);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Marks what the friend sent to the user as read.
     */
    public void sethaveReadMessages(long userId, long friendId, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // Only messages from the friend to the user are marked; the user's own messages keep
            // their flag.
            pair.second.update(TABLE, values, KEY_FROM + " = ? AND " + KEY_TO + " = ?", QkTableColumns.args(friendId, userId));
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * orderBy and limit may be null for no ordering or no limit.
     */
    private ArrayList<QkMessage> query(String selection, String[] args, String orderBy, String limit, SQLiteOpenHelper h) {
        ArrayList<QkMessage> messages = new ArrayList<>();
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            Cursor c = pair.second.query(TABLE, null, selection, args, null, null, orderBy, limit);
            try {
                while (c.moveToNext()) {
                    messages.add(new QkMessage(QkTableColumns.getLong(c, KEY_ID), QkTableColumns.getLong(c, KEY_FROM),
                            QkTableColumns.getLong(c, KEY_TO), QkTableColumns.getString(c, KEY_TEXT),
                            QkTableColumns.getString(c, KEY_SENT_DATE), QkTableColumns.getLong(c, KEY_READ) == 1));
                }
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
        return messages;
    }
}
