/*
 * Stores one row per game and rebuilds QkGame objects from those rows, with their questions
 * fetched from the question table passed to the constructor. Rows are written from two sides:
 * saveRow takes a game as the app holds it, and saveGame takes the server's QkGameAttributes and
 * then reads the game back through getGame. Every read ends in gameFromRow. It cuts the flat
 * question list into rounds and sets, marks each round's chosen set from the category-choice
 * digits, and has applyAnswers spread the answer, type and lifeline strings over the chosen
 * questions in order. The add…Column methods bring older tables up to the schema that createTable
 * builds.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

/**
 * The games table. A game is kept in the server's format (status code, one digit per answer,
 * question type and category choice); its questions are in the question table. Reading a game
 * builds its rounds: per round nCategoryAlt question sets of nQuestionsPerRound questions.
 */
public class QkGameTableHelper {

    private static final String TABLE = "games";

    private static final String KEY_ID = "id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_OPPONENT_ID = "opponent_id";
    private static final String KEY_OPPONENT_NAME = "opponent_name";
    private static final String KEY_OPPONENT_AVATAR = "opponent_avatar";
    private static final String KEY_OPPONENT_TAG_LINE = "opponent_tag_line";
    private static final String KEY_STATE = "state";
    private static final String KEY_IS_MY_TURN = "is_my_turn";
    private static final String KEY_N_ROUNDS = "n_rounds";
    private static final String KEY_N_QUESTIONS = "n_questions";
    private static final String KEY_N_CATEGORIES = "n_categories";
    private static final String KEY_POINTS = "points";
    private static final String KEY_IS_RANDOM = "is_random";
    private static final String KEY_ELAPSED_TIME = "elapsed_time";
    private static final String KEY_YOU_GAVE_UP = "you_gave_up";
    private static final String KEY_MY_ANSWERS = "my_answers";
    private static final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private static final String KEY_CAT_CHOICES = "cat_choices";
    private static final String KEY_UNREAD_MESSAGES = "unread_messages";
    private static final String KEY_NEEDS_SYNCING = "needs_syncing";
    private static final String KEY_SEEN_FINAL_RESULT = "seen_final_result";
    private static final String KEY_IS_CLEARED = "is_cleared";
    private static final String KEY_QUESTION_TYPES = "question_types";
    private static final String KEY_SHOW_GIFT = "show_gift";
    private static final String KEY_MODE = "mode";
    private static final String KEY_MY_LIFELINES = "my_lifelines";
    private static final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    private static final String KEY_MY_FREE_LIFELINES = "my_free_lifelines";
    private static final String KEY_OPPONENT_FREE_LIFELINES = "opponent_free_lifelines";
    private static final String KEY_COINS_UNSYNCED = "coins_unsynced";
    private static final String KEY_OPPONENT_QUESTION_TYPES = "opponent_question_types";
    private static final String KEY_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";

    /**
     * saveGame, removeRow and gameFromRow all go through this helper, so it must key questions by
     * the same game ids as this table.
     */
    private final QkQuestionTableHelper mQuestionTable;

    public QkGameTableHelper(QkQuestionTableHelper questionTable) {
        mQuestionTable = questionTable;
    }

    /**
     * Flags are INTEGER columns. flag() reads a flag as true only when it holds 1.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_USER_ID + " INTEGER, " + KEY_OPPONENT_ID + " INTEGER, " + KEY_OPPONENT_NAME + " TEXT, "
                + KEY_OPPONENT_AVATAR + " TEXT, " + KEY_OPPONENT_TAG_LINE + " TEXT, " + KEY_STATE + " INTEGER, "
                + KEY_IS_MY_TURN + " INTEGER, " + KEY_N_ROUNDS + " INTEGER, " + KEY_N_QUESTIONS + " INTEGER, "
                + KEY_N_CATEGORIES + " INTEGER, " + KEY_POINTS + " INTEGER, " + KEY_IS_RANDOM + " INTEGER, "
                + KEY_ELAPSED_TIME + " INTEGER, " + KEY_YOU_GAVE_UP + " INTEGER, " + KEY_MY_ANSWERS + " TEXT, "
                + KEY_OPPONENT_ANSWERS + " TEXT, " + KEY_CAT_CHOICES + " TEXT, " + KEY_UNREAD_MESSAGES + " INTEGER DEFAULT 0, "
                + KEY_NEEDS_SYNCING + " INTEGER DEFAULT 0, " + KEY_SEEN_FINAL_RESULT + " INTEGER DEFAULT 0, "
                + KEY_IS_CLEARED + " INTEGER DEFAULT 0, " + KEY_QUESTION_TYPES + " TEXT, " + KEY_SHOW_GIFT + " INTEGER DEFAULT 0, "
                + KEY_MODE + " INTEGER DEFAULT 0, " + KEY_MY_LIFELINES + " TEXT, " + KEY_OPPONENT_LIFELINES + " TEXT, "
                + KEY_MY_FREE_LIFELINES + " TEXT, " + KEY_OPPONENT_FREE_LIFELINES + " TEXT, "
                + KEY_COINS_UNSYNCED + " INTEGER DEFAULT 0, " + KEY_OPPONENT_QUESTION_TYPES + " TEXT, "
                + KEY_IMAGE_QUESTION_DISABLED + " INTEGER DEFAULT 0)");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Each add…Column method is an upgrade step for a table made before that column existed. Its
     * type string matches the declaration in createTable.
     */
    public void addIsClearedColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_IS_CLEARED, "INTEGER DEFAULT 0");
    }

    public void addQuestionTypesColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_QUESTION_TYPES, "TEXT");
    }

    public void addShowGiftColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_SHOW_GIFT, "INTEGER DEFAULT 0");
    }

    public void addLifelineColumns(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_MODE, "INTEGER DEFAULT 0");
        QkTableColumns.addColumn(db, TABLE, KEY_MY_LIFELINES, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_OPPONENT_LIFELINES, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_MY_FREE_LIFELINES, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_OPPONENT_FREE_LIFELINES, "TEXT");
        QkTableColumns.addColumn(db, TABLE, KEY_COINS_UNSYNCED, "INTEGER DEFAULT 0");
    }

    public void addOpponentQuestionTypesColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_OPPONENT_QUESTION_TYPES, "TEXT");
    }

    public void addIsImageQuestionDisabledColumn(SQLiteDatabase db) {
        QkTableColumns.addColumn(db, TABLE, KEY_IMAGE_QUESTION_DISABLED, "INTEGER DEFAULT 0");
    }

    /**
     * Writes the game as it stands in the app, answers and choices included. Its questions must
     * be saved already.
     */
    public void saveRow(QkGame g, SQLiteOpenHelper h) {
        // The server-format state is computed once. It is used both for the state column and for
        // the give-up check below.
        int state = g.getGameStateOnServerFormat();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, g.getId());
        values.put(KEY_USER_ID, g.getUserId());
        putOpponent(values, g.getOpponent());
        values.put(KEY_STATE, state);
        values.put(KEY_IS_MY_TURN, g.isMyTurn());
        values.put(KEY_N_ROUNDS, g.getnRounds());
        values.put(KEY_N_QUESTIONS, g.getnQuestionsPerRound());
        values.put(KEY_N_CATEGORIES, g.getnCategoryAlt());
        values.put(KEY_POINTS, g.getPoints());
        // isRandom is boxed and may be null; a null counts as not random.
        values.put(KEY_IS_RANDOM, Boolean.TRUE.equals(g.isRandom()));
        values.put(KEY_ELAPSED_TIME, g.getElapsedTime());
        // A state of -2 sets the give-up flag on its own. Otherwise the flag is set only for a
        // finished game whose result is GIVE_UP and where youGaveUp holds, so a game the opponent
        // gave up stays false.
        values.put(KEY_YOU_GAVE_UP, state == -2 || (g.getGameState() == GameState.FINISHED
                && g.getGameResult() == GameResult.GIVE_UP && g.youGaveUp()));
        values.put(KEY_MY_ANSWERS, g.getMyanswersOnServerFormat());
        values.put(KEY_OPPONENT_ANSWERS, g.getOpponentanswersOnServerFormat());
        values.put(KEY_CAT_CHOICES, g.getCategoryChoicesOnServerFormat());
        values.put(KEY_QUESTION_TYPES, g.getMyQuestionTypesOnServerFormat());
        values.put(KEY_OPPONENT_QUESTION_TYPES, g.getOpponentQuestionTypesOnServerFormat());
        values.put(KEY_UNREAD_MESSAGES, g.isHaveUnreadMessages());
        values.put(KEY_NEEDS_SYNCING, g.isNeedsSyncing());
        values.put(KEY_SEEN_FINAL_RESULT, g.isHaveSeenFinalResult());
        values.put(KEY_MODE, g.getMode());
        values.put(KEY_MY_LIFELINES, g.getMyLifelinesOnServerFormat());
        values.put(KEY_OPPONENT_LIFELINES, g.getOpponentLifelines());
        // Free lifelines are stored as text, and freeLifelines() parses them back as
        // comma-separated integers. The two formats must stay in step.
        values.put(KEY_MY_FREE_LIFELINES, g.getFreeLifelinesOnServerFormat(g.getMyFreeLifelines()));
        values.put(KEY_OPPONENT_FREE_LIFELINES, g.getFreeLifelinesOnServerFormat(g.getOpponentFreeLifelines()));
        values.put(KEY_COINS_UNSYNCED, g.getUnsyncedCoins());
        values.put(KEY_IMAGE_QUESTION_DISABLED, g.isImageQuestionDisabled());
        // The write is keyed on the game id, the same key that saveGame uses for the server's
        // copy.
        QkTableColumns.write(h, TABLE, values, KEY_ID, g.getId());
    }

    /**
     * Writes the game as the server sent it, with its questions when it sent them, and reads it
     * back. What the app keeps of its own (cleared, unread, unsynced coins, gift, result seen) stays.
     */
    public QkGame saveGame(QkGameAttributes a, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, a.gameId);
        values.put(KEY_USER_ID, a.userId);
        putOpponent(values, a.opponent);
        values.put(KEY_STATE, a.state);
        values.put(KEY_IS_MY_TURN, a.isMyTurn);
        values.put(KEY_N_ROUNDS, a.nRounds);
        values.put(KEY_N_QUESTIONS, a.nQuestionsPerRound);
        values.put(KEY_N_CATEGORIES, a.nCategoryAlt);
        values.put(KEY_POINTS, a.points);
        values.put(KEY_IS_RANDOM, a.isRandom);
        values.put(KEY_ELAPSED_TIME, a.elapsedTime);
        values.put(KEY_YOU_GAVE_UP, a.youGaveUp);
        values.put(KEY_MY_ANSWERS, a.myAnswers);
        values.put(KEY_OPPONENT_ANSWERS, a.opponentAnswers);
        values.put(KEY_CAT_CHOICES, a.categoryChoices);
        values.put(KEY_QUESTION_TYPES, a.myQuestionTypes);
        values.put(KEY_OPPONENT_QUESTION_TYPES, a.opponentQuestionTypes);
        values.put(KEY_MODE, a.mode);
        values.put(KEY_MY_LIFELINES, a.myLifelines);
        values.put(KEY_OPPONENT_LIFELINES, a.opponentLifelines);
        values.put(KEY_MY_FREE_LIFELINES, a.myFreeLifelines);
        values.put(KEY_OPPONENT_FREE_LIFELINES, a.opponentFreeLifelines);
        values.put(KEY_IMAGE_QUESTION_DISABLED, a.isImageQuestionDisabled);
        // The row now matches the server, so getGame with onlyNeedsSyncing no longer returns it
        // until something saves the game again with needs-syncing set.
        values.put(KEY_NEEDS_SYNCING, false);
        QkTableColumns.write(h, TABLE, values, KEY_ID, a.gameId);
        // Questions are written only when the server sent some. A game update without questions
        // leaves the stored ones in place, and the read below still builds rounds from them.
        if (a.questions != null && !a.questions.isEmpty()) {
            mQuestionTable.saveQuestions(h, a.questions, a.gameId);
        }
        // Reading back makes the returned game come from gameFromRow, like every other read. It
        // therefore includes columns this method did not write.
        return getGameWithQuestions(a.gameId, h);
    }

    /**
     * Each entry gets one write and one read, in list order, so the returned list lines up with
     * the input.
     */
    public ArrayList<QkGame> saveGames(ArrayList<QkGameAttributes> games, SQLiteOpenHelper h) {
        ArrayList<QkGame> saved = new ArrayList<>();
        for (QkGameAttributes a : games) {
            saved.add(saveGame(a, h));
        }
        return saved;
    }

    /**
     * @return the game, or null when there is none with this id (or, with onlyNeedsSyncing, when
     * it has nothing to send to the server).
     */
    public QkGame getGame(long id, boolean onlyNeedsSyncing, SQLiteOpenHelper h) {
        // With onlyNeedsSyncing, the selection gains a second condition, so a game whose
        // needs-syncing flag is 0 gives null. The id is the primary key, so at most one row comes
        // back.
        ArrayList<ContentValues> rows = QkTableColumns.query(h, TABLE, KEY_ID + " = ?" + (onlyNeedsSyncing ? " AND " + KEY_NEEDS_SYNCING + " = 1" : ""),
                QkTableColumns.args(id), KEY_ID);
        return rows.isEmpty() ? null : gameFromRow(rows.get(0), h);
    }

    public QkGame getGameWithQuestions(long id, SQLiteOpenHelper h) {
        return getGame(id, false, h);
    }

    /**
     * The user's games that have not been cleared from the game table.
     */
    public ArrayList<QkGame> getGamesForUser(User user, SQLiteOpenHelper h) {
        ArrayList<QkGame> games = new ArrayList<>();
        // setGameAsCleared only flips a flag, so cleared games stay in the table but are left out
        // here.
        for (ContentValues row : QkTableColumns.query(h, TABLE, KEY_USER_ID + " = ? AND " + KEY_IS_CLEARED + " = 0", QkTableColumns.args(user.getId()), KEY_ID)) {
            games.add(gameFromRow(row, h));
        }
        return games;
    }

    public void removeRow(QkGame g, SQLiteOpenHelper h) {
        // The game row goes first and its questions follow, both matched by the game id.
        QkTableColumns.delete(h, TABLE, KEY_ID + " = ?", QkTableColumns.args(g.getId()));
        mQuestionTable.removeQuestions(h, g.getId());
    }

    /**
     * Removes every game, and its questions, whose id is not among gameIds.
     */
    public void deleteGamesAndQuestionsNotInArray(SQLiteOpenHelper h, ArrayList<Long> gameIds, QkQuestionTableHelper questionTable) {
        // Every row is read and its id compared with gameIds. contains boxes the long and compares
        // with equals, so the check is by value. An empty gameIds list removes every game.
        for (ContentValues row : QkTableColumns.query(h, TABLE, null, null, KEY_ID)) {
            long id = row.getAsLong(KEY_ID);
            if (!gameIds.contains(id)) {
                QkTableColumns.delete(h, TABLE, KEY_ID + " = ?", QkTableColumns.args(id));
                questionTable.removeQuestions(h, id);
            }
        }
    }

    public long getGameCoinsUnsynced(long userId, SQLiteOpenHelper h) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_READ, h);
        try {
            // SQLite's TOTAL gives 0.0 rather than NULL when no row matches, so a user with no
            // games gets 0. Cleared games count toward the sum as well.
            Cursor c = pair.second.rawQuery("SELECT TOTAL(" + KEY_COINS_UNSYNCED + ") FROM " + TABLE + " WHERE "
                    + KEY_USER_ID + " = ?", QkTableColumns.args(userId));
            try {
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The stored amount is replaced, not added to.
     */
    public void setGameCoinsUnsynced(long gameId, long coins, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_COINS_UNSYNCED, coins);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(gameId));
    }

    public void sethaveReadMessages(long userId, long friendId, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_UNREAD_MESSAGES, false);
        // Clears the unread flag on every game that this user plays against this friend.
        QkTableColumns.update(h, TABLE, values, KEY_USER_ID + " = ? AND " + KEY_OPPONENT_ID + " = ?", QkTableColumns.args(userId, friendId));
    }

    public void setGameAsCleared(QkGame g, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_CLEARED, true);
        QkTableColumns.update(h, TABLE, values, KEY_ID + " = ?", QkTableColumns.args(g.getId()));
    }

    /**
     * Marks the games against this user, who has been given premium as a gift.
     */
    public void setShowGift(long userId, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_SHOW_GIFT, true);
        // The selection matches the opponent column alone, so every stored game against that user
        // is marked, whatever its user_id.
        QkTableColumns.update(h, TABLE, values, KEY_OPPONENT_ID + " = ?", QkTableColumns.args(userId));
    }

    public boolean rowExists(long id, SQLiteOpenHelper h) {
        return !QkTableColumns.query(h, TABLE, KEY_ID + " = ?", QkTableColumns.args(id), KEY_ID).isEmpty();
    }

    /**
     * Both save paths share this method, so the four opponent columns are filled the same way. The
     * opponent must not be null.
     */
    private static void putOpponent(ContentValues values, User opponent) {
        values.put(KEY_OPPONENT_ID, opponent.getId());
        values.put(KEY_OPPONENT_NAME, opponent.getName());
        values.put(KEY_OPPONENT_AVATAR, opponent.getAvatarCode());
        values.put(KEY_OPPONENT_TAG_LINE, opponent.getTagLine());
    }

    /**
     * Questions come back in the order the question table returns them. The index arithmetic below
     * assumes that order runs round by round, then set by set, then question by question.
     */
    private QkGame gameFromRow(ContentValues row, SQLiteOpenHelper h) {
        long id = row.getAsLong(KEY_ID);
        int nRounds = row.getAsInteger(KEY_N_ROUNDS);
        int nCategories = row.getAsInteger(KEY_N_CATEGORIES);
        int nQuestions = row.getAsInteger(KEY_N_QUESTIONS);
        ArrayList<QkQuestion> questions = mQuestionTable.getQuestions(h, id);

        ArrayList<QkRound> rounds = new ArrayList<>();
        for (int r = 0; r < nRounds; r++) {
            ArrayList<QkQuestionSet> sets = new ArrayList<>();
            for (int s = 0; s < nCategories; s++) {
                ArrayList<QkQuestion> setQuestions = new ArrayList<>();
                for (int q = 0; q < nQuestions; q++) {
                    // For example, with three sets of three questions, round r=1, set s=2,
                    // question q=0 gives (1*3+2)*3+0 = 15.
                    int index = (r * nCategories + s) * nQuestions + q;
                    // When too few questions are stored, sets come out short instead of failing. A
                    // game with none gets setHaveQuestions(false) below.
                    if (index < questions.size()) {
                        setQuestions.add(questions.get(index));
                    }
                }
                sets.add(new QkQuestionSet(setQuestions, s));
            }
            QkRound round = new QkRound(sets);
            round.setRoundNbr(r + 1);
            // The choices string has one digit per round: the digit at position r is the index of
            // the set chosen in round r+1. With "20" and three sets, round 1 takes set 2, round 2
            // takes set 0, and round 3 stays unchosen because the string ends.
            String choices = text(row, KEY_CAT_CHOICES);
            if (r < choices.length() && digit(choices, r) < sets.size()) {
                round.setChosenQuestionSet(sets.get(digit(choices, r)));
            }
            rounds.add(round);
        }
        // Chosen sets must already be set on the rounds, since applyAnswers walks only those.
        applyAnswers(rounds, row);

        User opponent = new User(row.getAsLong(KEY_OPPONENT_ID), row.getAsString(KEY_OPPONENT_NAME),
                row.getAsString(KEY_OPPONENT_AVATAR), row.getAsString(KEY_OPPONENT_TAG_LINE));
        QkGame g = new QkGame(id, rounds, opponent, flag(row, KEY_IS_MY_TURN), nRounds, row.getAsInteger(KEY_POINTS),
                flag(row, KEY_IS_RANDOM), row.getAsInteger(KEY_ELAPSED_TIME), row.getAsLong(KEY_USER_ID),
                flag(row, KEY_YOU_GAVE_UP), row.getAsInteger(KEY_MODE), row.getAsString(KEY_MY_LIFELINES),
                row.getAsString(KEY_OPPONENT_LIFELINES), row.getAsLong(KEY_COINS_UNSYNCED),
                freeLifelines(row.getAsString(KEY_MY_FREE_LIFELINES)),
                freeLifelines(row.getAsString(KEY_OPPONENT_FREE_LIFELINES)), flag(row, KEY_IMAGE_QUESTION_DISABLED));
        g.setnQuestionsPerRound(nQuestions);
        g.setnCategoryAlt(nCategories);
        g.setNeedsSyncing(flag(row, KEY_NEEDS_SYNCING));
        g.setHaveSeenFinalResult(flag(row, KEY_SEEN_FINAL_RESULT));
        g.setHaveUnreadMessages(flag(row, KEY_UNREAD_MESSAGES));
        g.setHaveQuestions(!questions.isEmpty());
        // The state column holds the server-format code that saveRow produced with
        // getGameStateOnServerFormat; here it goes back the other way.
        g.setGameStateFromServerFormat(row.getAsInteger(KEY_STATE));
        return g;
    }

    /**
     * Each player's answers, question types and lifelines go, one by one, to the questions of the
     * chosen sets in round order.
     */
    private static void applyAnswers(ArrayList<QkRound> rounds, ContentValues row) {
        // text() turns missing columns into "", so the length checks below simply skip them.
        String myAnswers = text(row, KEY_MY_ANSWERS);
        String opponentAnswers = text(row, KEY_OPPONENT_ANSWERS);
        String myTypes = text(row, KEY_QUESTION_TYPES);
        String opponentTypes = text(row, KEY_OPPONENT_QUESTION_TYPES);
        JSONArray myLifelines = null;
        try {
            // my_lifelines is a JSON array with one entry per answered question, at the same
            // position k as the answer digits. Text that does not parse leaves every question
            // without lifelines.
            myLifelines = row.getAsString(KEY_MY_LIFELINES) == null ? null : new JSONArray(row.getAsString(KEY_MY_LIFELINES));
        } catch (JSONException ignored) {
            // kept without lifelines
        }
        // k counts questions across chosen sets only. It is the shared position in every
        // per-question string.
        int k = 0;
        for (QkRound round : rounds) {
            // A round without a chosen set does not advance k. For example, if rounds 1 and 2 each
            // have three chosen questions, "012301" gives digits 0–2 to round 1 and 3,0,1 to round
            // 2.
            if (!round.isCategoryChosen()) {
                continue;
            }
            for (QkQuestion q : round.getChosenQuestionSet().getQuestions()) {
                if (k < myTypes.length()) {
                    q.setMyUsedType(digit(myTypes, k));
                }
                if (k < opponentTypes.length()) {
                    q.setOpponentUsedType(digit(opponentTypes, k));
                }
                if (k < myAnswers.length()) {
                    q.setMyAnswerByIndex(digit(myAnswers, k));
                }
                if (k < opponentAnswers.length()) {
                    q.setOpponentAnswerByIndex(digit(opponentAnswers, k));
                }
                // optJSONArray gives null when k is past the end or the entry is not an array;
                // that question then gets no lifelines.
                JSONArray lifelines = myLifelines == null ? null : myLifelines.optJSONArray(k);
                for (int i = 0; lifelines != null && i < lifelines.length(); i++) {
                    q.addMyLifeline(QkLifeline.fromServerFormat(lifelines.optJSONObject(i)));
                }
                k++;
            }
        }
    }

    /**
     * A null column stays null, which keeps "not stored" apart from an empty list. TextUtils.split
     * gives no parts for "", so "" becomes an empty list, and "1, 3" becomes [1, 3] after trim. A
     * part that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    private static ArrayList<Integer> freeLifelines(String csv) {
        if (csv == null) {
            return null;
        }
        ArrayList<Integer> lifelines = new ArrayList<>();
        for (String s : TextUtils.split(csv, ",")) {
            lifelines.add(Integer.parseInt(s.trim()));
        }
        return lifelines;
    }

    private static String text(ContentValues row, String key) {
        String s = row.getAsString(key);
        return s == null ? "" : s;
    }

    /**
     * Character.digit gives 0–9 for '0'–'9' and -1 for any other character.
     */
    private static int digit(String s, int i) {
        return Character.digit(s.charAt(i), 10);
    }

    /**
     * A null value and any value other than 1 both read as false.
     */
    private static boolean flag(ContentValues row, String key) {
        Integer value = row.getAsInteger(key);
        return value != null && value == 1;
    }

}
