/*
 * Stores each game's questions as rows keyed by game id and position (idx), with an image
 * question's backup text question in an extra row flagged is_backup that shares the same idx.
 * saveQuestions deletes a game's rows and re-inserts them through toValues; getQuestions and
 * getQuestion read rows through QkTableColumns.query, ordered by idx and then row_id, and
 * fromValues rebuilds each main row, pairing an image row with its backup row from the same result
 * list. The column-adding methods and copyQuestionsFromOldTable are upgrade steps run on a raw
 * SQLiteDatabase. The other methods take a connection from DatabaseHandler.getDatabase and hand it
 * back to closeDatabase in a finally block.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;

/**
 * The questions of each game, in the order the server sent them (idx). An image question's backup
 * text question is kept in a row of its own with the same idx. The answers are kept with the game.
 */
public class QkQuestionTableHelper {

    private static final String TABLE = "questions";

    /**
     * An autoincrement key of its own, so a main row and its backup can share game_id and idx and
     * still be told apart; within one idx the main row, inserted first, gets the lower value.
     */
    private static final String KEY_ROW_ID = "row_id";
    private static final String KEY_ID = "id";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_INDEX = "idx";
    private static final String KEY_IS_BACKUP = "is_backup";
    private static final String KEY_TYPE = "type";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_ALTERNATIVE = "alt";
    private static final String KEY_CAT_ID = "cat_id";
    private static final String KEY_CAT_NAME = "cat_name";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_URL = "url";
    private static final String KEY_COPYRIGHT = "copyright";
    private static final String KEY_IS_PROFILE = "is_profile";
    private static final String KEY_IS_LOGO = "is_logo";
    private static final String KEY_IS_CENTER = "is_center";
    private static final String KEY_STATS = "stats";
    private static final String KEY_ANSWER_TIME = "answer_time";
    private static final String KEY_EXPLANATION = "explanation";

    /**
     * Only the columns alt0 to alt3 exist, so alternatives after the fourth are neither saved nor
     * read.
     */
    private static final int N_ALTERNATIVES = 4;
    /**
     * Sorting by idx and then row_id puts each main row before its backup. For example, a game
     * whose question at idx 2 has rows 7 (main) and 8 (backup) reads back as 7 then 8.
     */
    private static final String ORDER = KEY_INDEX + ", " + KEY_ROW_ID;

    /**
     * Holds every column that the add...Column steps add, so a table made here needs none of those
     * steps. The alternative columns are spelled "alt0" to "alt3" to match KEY_ALTERNATIVE + i in
     * toValues and fromValues.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ROW_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ID + " INTEGER, " + KEY_GAME_ID + " INTEGER, "
            + KEY_INDEX + " INTEGER, " + KEY_IS_BACKUP + " INTEGER DEFAULT 0, " + KEY_TYPE + " INTEGER DEFAULT 0, "
            + KEY_QUESTION + " TEXT, " + KEY_ALTERNATIVE + "0 TEXT, " + KEY_ALTERNATIVE + "1 TEXT, "
            + KEY_ALTERNATIVE + "2 TEXT, " + KEY_ALTERNATIVE + "3 TEXT, " + KEY_CAT_ID + " INTEGER, "
            + KEY_CAT_NAME + " TEXT, " + KEY_TIMESTAMP + " TEXT, " + KEY_URL + " TEXT, " + KEY_COPYRIGHT + " TEXT, "
            + KEY_IS_PROFILE + " INTEGER, " + KEY_IS_LOGO + " INTEGER, " + KEY_IS_CENTER + " INTEGER, "
            + KEY_STATS + " TEXT, " + KEY_ANSWER_TIME + " REAL, " + KEY_EXPLANATION + " BLOB)";

    private final DatabaseHandler mDatabaseHandler;
    private final Context mContext;

    public QkQuestionTableHelper(DatabaseHandler databaseHandler, Context context) {
        mDatabaseHandler = databaseHandler;
        mContext = context;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * The question table of old installs had no row id of its own; its questions move to the new
     * one.
     */
    public void copyQuestionsFromOldTable(SQLiteDatabase db) {
        // row_id is the marker. A table that lacks it is renamed, remade by CREATE and refilled
        // with the columns both forms share. Otherwise CREATE only runs, and its IF NOT EXISTS
        // leaves an existing table alone.
        QkTableColumns.copyFromOldTable(db, TABLE, KEY_ROW_ID, CREATE);
    }

    /**
     * Each column is added only when the table exists and lacks it, so running this on a fresh or
     * already upgraded table changes nothing.
     */
    public void addImageQuestionColumns(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_TYPE, "INTEGER DEFAULT 0");
        QkTableColumns.addColumn(db, TABLE, KEY_IS_BACKUP, "INTEGER DEFAULT 0");
        QkTableColumns.addColumn(db, TABLE, KEY_URL, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_COPYRIGHT, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_IS_PROFILE, "INTEGER");
        QkTableColumns.addColumn(db, TABLE, KEY_IS_LOGO, "INTEGER");
        QkTableColumns.addColumn(db, TABLE, KEY_IS_CENTER, "INTEGER");
    }

    public void addStatsColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_STATS, "TEXT");
    }

    public void addAnswerTimeColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_ANSWER_TIME, "REAL");
    }

    public void addExplanationColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_EXPLANATION, "BLOB");
    }

    /**
     * Replaces the game's questions with these, in this order.
     */
    public void saveQuestions(SQLiteOpenHelper h, ArrayList<QkQuestion> questions, long gameId) {
        // pair.second is the connection to use; pair.first is what closeDatabase takes back, which
        // the finally block does even when an insert throws.
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            // Deleting first means a shorter list leaves no rows behind at higher idx values from
            // an earlier save.
            pair.second.delete(TABLE, KEY_GAME_ID + " = ?", QkTableColumns.args(gameId));
            for (int i = 0; i < questions.size(); i++) {
                QkQuestion q = questions.get(i);
                // The list position becomes idx, so the third question is stored with idx 2.
                pair.second.insert(TABLE, null, toValues(q, gameId, i, false));
                // The backup goes in right after its main row with the same idx and is_backup
                // true, which gives it the higher row_id that ORDER relies on.
                if (q instanceof QkImageQuestion && ((QkImageQuestion) q).getBackupQuestion() != null) {
                    pair.second.insert(TABLE, null, toValues(((QkImageQuestion) q).getBackupQuestion(), gameId, i, true));
                }
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Deletes every row of the game, backups included.
     */
    void removeQuestions(SQLiteOpenHelper h, long gameId) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            pair.second.delete(TABLE, KEY_GAME_ID + " = ?", QkTableColumns.args(gameId));
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The game's questions in the order they were saved; empty when it has none.
     */
    public ArrayList<QkQuestion> getQuestions(SQLiteOpenHelper h, long gameId) {
        // Backup rows are kept in rows even though they are not returned, because fromValues looks
        // up an image question's backup in this same list.
        ArrayList<ContentValues> rows = QkTableColumns.query(h, TABLE, KEY_GAME_ID + " = ?", QkTableColumns.args(gameId), ORDER);
        ArrayList<QkQuestion> questions = new ArrayList<>();
        for (ContentValues row : rows) {
            // Only main rows become list entries; a backup reaches the caller only inside its
            // image question.
            if (row.getAsInteger(KEY_IS_BACKUP) == 0) {
                questions.add(fromValues(row, rows));
            }
        }
        return questions;
    }

    /**
     * @return the question with this id and type from any game, or null.
     */
    public QkQuestion getQuestion(SQLiteOpenHelper h, long id, int type) {
        // Only main rows can match. When several games hold the question, the first row by idx,
        // then row_id, is used.
        ArrayList<ContentValues> rows = QkTableColumns.query(h, TABLE, KEY_ID + " = ? AND " + KEY_TYPE + " = ? AND " + KEY_IS_BACKUP + " = 0",
                QkTableColumns.args(id, type), ORDER);
        if (rows.isEmpty()) {
            return null;
        }
        ContentValues row = rows.get(0);
        // A second query loads the rows at the same game and idx, so an image question's backup
        // row is in the list fromValues searches.
        return fromValues(row, QkTableColumns.query(h, TABLE, KEY_GAME_ID + " = ? AND " + KEY_INDEX + " = ?",
                QkTableColumns.args(row.getAsLong(KEY_GAME_ID), row.getAsLong(KEY_INDEX)), ORDER));
    }

    /**
     * The category name that questions of old games were saved with, or null.
     */
    public String getLegacyCategoryNameForId(SQLiteOpenHelper h, long categoryId) {
        // Reads one row at most (limit "1"), skipping null and empty names. No order is given, so
        // when rows disagree on the name, which one is returned is not fixed.
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            Cursor c = pair.second.query(TABLE, new String[]{KEY_CAT_NAME}, KEY_CAT_ID + " = ? AND " + KEY_CAT_NAME
                    + " IS NOT NULL AND " + KEY_CAT_NAME + " != ''", QkTableColumns.args(categoryId), null, null, null, "1");
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    private ContentValues toValues(QkQuestion q, long gameId, int index, boolean isBackup) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, q.getId());
        values.put(KEY_GAME_ID, gameId);
        values.put(KEY_INDEX, index);
        // The boolean is stored as 1 or 0, which getQuestions and fromValues compare against.
        values.put(KEY_IS_BACKUP, isBackup);
        values.put(KEY_TYPE, q.getType());
        values.put(KEY_QUESTION, q.getQuestion());
        // Stops at four or at the list's size, whichever is smaller. With three alternatives, alt3
        // stays NULL, and fromValues takes that as the end of the list.
        for (int i = 0; i < N_ALTERNATIVES && i < q.getAlternatives().size(); i++) {
            values.put(KEY_ALTERNATIVE + i, q.getAlternativ(i).getAlternative());
        }
        values.put(KEY_CAT_ID, q.getCategoryId());
        // The category name is stored next to its id, so getLegacyCategoryNameForId can return it
        // later.
        values.put(KEY_CAT_NAME, q.getCategory().getName(null));
        values.put(KEY_TIMESTAMP, q.getTimestamp());
        values.put(KEY_STATS, q.statsJson);
        values.put(KEY_ANSWER_TIME, q.getAnswerTime());
        // An empty explanation is stored as NULL, so createExplanationFromBlob is handed null when
        // the row is read back.
        values.put(KEY_EXPLANATION, q.getExplanation().isEmpty() ? null : q.getExplanation().getJSONBytes());
        // The image columns are filled only for image questions and stay NULL for every other row.
        if (q instanceof QkImageQuestion) {
            QkImageQuestion iq = (QkImageQuestion) q;
            values.put(KEY_URL, iq.getUrl());
            values.put(KEY_COPYRIGHT, iq.getCopyright());
            values.put(KEY_IS_PROFILE, iq.isProfileImage());
            values.put(KEY_IS_LOGO, iq.isLogoImage());
            values.put(KEY_IS_CENTER, iq.isCenterImage());
        }
        return values;
    }

    /**
     * Builds the question of a row; an image question takes its backup from the row among rows
     * that has the same idx.
     */
    private QkQuestion fromValues(ContentValues row, ArrayList<ContentValues> rows) {
        // Reading stops at the first NULL alternative column: a row with alt0 NULL gets an empty
        // list, and a NULL alt1 drops alt2 and alt3. Each alternative keeps its column number as
        // its position.
        ArrayList<QuestionAlternative> alternatives = new ArrayList<>();
        for (int i = 0; i < N_ALTERNATIVES && row.getAsString(KEY_ALTERNATIVE + i) != null; i++) {
            alternatives.add(new QuestionAlternative(row.getAsString(KEY_ALTERNATIVE + i), i));
        }
        int categoryId = row.getAsInteger(KEY_CAT_ID);
        QkQuestion.AnswerExplanation explanation =
                QkQuestion.AnswerExplanation.createExplanationFromBlob(row.getAsByteArray(KEY_EXPLANATION));
        // Kept boxed, because a NULL answer_time must stay null instead of becoming 0.
        Float answerTime = row.getAsFloat(KEY_ANSWER_TIME);
        // Any type other than TYPE_IMAGE is rebuilt as a plain QkQuestion that is given its idx.
        if (row.getAsInteger(KEY_TYPE) != QkQuestion.TYPE_IMAGE) {
            return new QkQuestion(mContext, row.getAsString(KEY_QUESTION), alternatives, row.getAsString(KEY_CAT_NAME),
                    categoryId, row.getAsLong(KEY_ID), row.getAsString(KEY_TIMESTAMP), row.getAsInteger(KEY_INDEX),
                    row.getAsString(KEY_STATS), answerTime, mDatabaseHandler.getCategory(mContext, categoryId), explanation);
        }
        QkQuestion backup = null;
        // Looks for a backup row with the same idx and game. When several match, the last one in
        // rows wins; when none does, backup stays null.
        for (ContentValues other : rows) {
            if (other.getAsInteger(KEY_IS_BACKUP) == 1 && other.getAsLong(KEY_INDEX).equals(row.getAsLong(KEY_INDEX))
                    && other.getAsLong(KEY_GAME_ID).equals(row.getAsLong(KEY_GAME_ID))) {
                backup = fromValues(other, rows);
            }
        }
        // The image flags were stored as 1 or 0 by toValues, so only 1 reads as true.
        return new QkImageQuestion(mContext, row.getAsString(KEY_QUESTION), alternatives, row.getAsString(KEY_CAT_NAME),
                categoryId, row.getAsLong(KEY_ID), row.getAsString(KEY_TIMESTAMP), QkQuestion.TYPE_IMAGE,
                row.getAsString(KEY_URL), row.getAsString(KEY_COPYRIGHT), backup, row.getAsInteger(KEY_IS_PROFILE) == 1,
                row.getAsInteger(KEY_IS_LOGO) == 1, row.getAsInteger(KEY_IS_CENTER) == 1, row.getAsString(KEY_STATS),
                answerTime, mDatabaseHandler.getCategory(mContext, categoryId), explanation);
    }

}
