/*
 * Provides one entry point for the app's local SQLite storage: games, questions, users, settings,
 * chat messages, friends, blocked users, purchases and custom categories. Most public methods pass
 * the shared QkSqLiteOpenHelper to the matching table helper, and the inner helper creates every
 * table and migrates older schemas. Game reads can also get an unread-message flag from the
 * message table, and saving game attributes recomputes the user's unsynced-coin total. A separate
 * static pair, getDatabase and closeDatabase, keeps a process-wide stack of open database handles
 * with per-scope counters, so nested callers share one connection instead of opening their own.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.util.Log;
import android.util.Pair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

public class DatabaseHandler {

    /**
     * Limits scope arguments to the two constants below, so the switches in getDatabase and
     * closeDatabase have only these two cases to handle.
     */
    @StringDef({SCOPE_READ, SCOPE_WRITE})
    @Retention(RetentionPolicy.CLASS)
    @interface Scope {}
    static final String SCOPE_READ = "READ";
    public static final String SCOPE_WRITE = "WRITE";

    /**
     * Open handles tagged with their scope, index 0 at the bottom; the push rules in getDatabase
     * only ever produce [READ], [WRITE] or [READ, WRITE], so a writable handle is never below a
     * readable one.
     */
    private static final Stack<Pair<String, SQLiteDatabase>> DB_STACK = new Stack<>();
    /**
     * Counts getDatabase calls served by the current readable or writable handle; closeDatabase
     * decrements it and closes the handle only once it is already 0.
     */
    private static final AtomicInteger READ_QUEUE = new AtomicInteger(0);
    private static final AtomicInteger WRITE_QUEUE = new AtomicInteger(0);

    public static String KEY_GAME_ID = "KEY_GAME_ID";
    public static String KEY_USER_ID = "KEY_USER_ID";
    public static String KEY_QUESTION_ID = "KEY_QUESTION_ID";
    public static String KEY_QUESTION_TYPE = "KEY_QUESTION_TYPE";

    private QkQuestionTableHelper questionTable;
    private QkGameTableHelper gameTable;
    private QkUserTableHelper userTable;
    private QkSettingsTableHelper settingsTable;
    private QkMessageTableHelper messageTable;
    private QkFriendsTableHelper friendsTable;
    private QkBlockedTableHelper blockedUserTable;
    private QkIapTableHelper iapTableHelper;
    private final QkCustomCategoryTableHelper mCustomCategoryTableHelper;
    private boolean calculateUnreadMessages;
    private QkSqLiteOpenHelper sqliteHelper;
    private boolean isSwedenOrNorway;

    /**
     * Returns a shared handle for the scope, opening one through openHelper only when no suitable
     * one is stacked; openHelper may be null only when a reuse is certain. A READ request takes
     * whatever is on top, so on [READ, WRITE] it gets the writable handle and WRITE_QUEUE is the
     * counter raised.
     */
    @NonNull
    public static synchronized Pair<String, SQLiteDatabase> getDatabase(@NonNull @Scope String scope,
                                                                        @Nullable SQLiteOpenHelper openHelper) {
        Pair<String, SQLiteDatabase> pair = null;

        switch (scope) {
            case SCOPE_READ:
                if (DB_STACK.isEmpty()) {
                    if (openHelper == null) {
                        throw new IllegalStateException("Asking for a non-existing database with a null helper.");
                    }

                    pair = DB_STACK.push(new Pair<>(SCOPE_READ, openHelper.getReadableDatabase()));
                } else {
                    pair = DB_STACK.peek();
                }
                break;
            // A WRITE request can reuse only a WRITE entry: the top if it is one, otherwise index
            // 1; on a lone READ entry a writable handle is pushed above it.
            case SCOPE_WRITE:
                if (DB_STACK.isEmpty()) {
                    if (openHelper == null) {
                        throw new IllegalStateException("Asking for a non-existing database with a null helper.");
                    }

                    pair = DB_STACK.push(new Pair<>(SCOPE_WRITE, openHelper.getWritableDatabase()));
                } else {
                    pair = DB_STACK.peek();
                    if (!pair.first.contentEquals(SCOPE_WRITE)) {
                        if (DB_STACK.size() > 1) {
                            pair = DB_STACK.get(1);
                        } else {
                            if (openHelper == null) {
                                throw new IllegalStateException("Asking for a non-existing database with a null helper.");
                            }

                            pair = DB_STACK.push(new Pair<>(SCOPE_WRITE, openHelper.getWritableDatabase()));
                        }
                    }
                }
                break;
        }


        if (pair == null) {
            throw new IllegalStateException("Database retrieval went through a successful path," +
                                            " yet the instance is null. This should never happen.");
        }

        // A handle closed elsewhere is dropped and its counter reset to 0, then the lookup
        // recurses, either picking the other stacked entry or opening a fresh one; the recursion
        // ends because each pass removes one closed entry.
        if (!pair.second.isOpen()) {
            if (pair.first.contentEquals(SCOPE_READ)) {
                READ_QUEUE.set(0);
            } else {
                WRITE_QUEUE.set(0);
            }

            DB_STACK.remove(pair);
            pair = getDatabase(scope, openHelper);
        } else {
            // Counting every hand-out, including the first push, means one get followed by one
            // close leaves the counter at 0 with the handle still open, e.g. get READ gives 1,
            // close READ gives 0, and the next get reuses it.
            if (pair.first.contentEquals(SCOPE_READ)) {
                READ_QUEUE.incrementAndGet();
            } else {
                WRITE_QUEUE.incrementAndGet();
            }
        }

        return pair;
    }

    /**
     * Releases one use of a scope; only a call made while the counter is 0 pops the top entry and
     * closes it, so handles must be released in reverse order of opening, and popping an empty
     * stack throws EmptyStackException.
     */
    static synchronized void closeDatabase(@NonNull @Scope String scope) {
        switch (scope) {
            case SCOPE_READ:
                if (READ_QUEUE.get() == 0) {
                    Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
                    // The popped entry must carry the requested scope; if it does not, the entry
                    // has already been taken off the stack when the exception is thrown.
                    if (pair.first.contentEquals(scope)) {
                        pair.second.close();
                    } else {
                        throw new IllegalStateException("Attempted to clean databases " +
                                                        "in the wrong order");
                    }
                } else {
                    READ_QUEUE.decrementAndGet();
                }
                break;
            case SCOPE_WRITE:
                if (WRITE_QUEUE.get() == 0) {
                    Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
                    if (pair.first.contentEquals(scope)) {
                        pair.second.close();
                    } else {
                        throw new IllegalStateException("Attempted to clean databases " +
                                                        "in the wrong order");
                    }
                } else {
                    WRITE_QUEUE.decrementAndGet();
                }
                break;
        }

    }

    /**
     * questionTable must exist before gameTable, which is built on it. The open helper comes last
     * because its onCreate and onUpgrade use the table helper fields; they run lazily when a
     * database is first opened, not here.
     */
    public DatabaseHandler(Context c) {
        questionTable = new QkQuestionTableHelper(this, c);
        gameTable = new QkGameTableHelper(questionTable);
        userTable = new QkUserTableHelper();
        settingsTable = new QkSettingsTableHelper();
        messageTable = new QkMessageTableHelper();
        friendsTable = new QkFriendsTableHelper();
        blockedUserTable = new QkBlockedTableHelper();
        iapTableHelper = new QkIapTableHelper();
        mCustomCategoryTableHelper = new QkCustomCategoryTableHelper();
        // Both flags are read once here, so a later settings or country change takes effect only
        // on a new handler.
        calculateUnreadMessages = QkSettingsHelper.shouldCalculateUnreadMessageCheck(c);
        this.sqliteHelper = new QkSqLiteOpenHelper(c);
        isSwedenOrNorway = QkHelper.isSwedenOrNorway(c);
    }

    @Contract(pure = true)
    public QkCategory getCategory(@NonNull final Context context, final long id) {
        return mCustomCategoryTableHelper.getCategoryWithId(context, sqliteHelper, id);
    }

    public String getLegacyCategoryName(final long id) {
        return questionTable.getLegacyCategoryNameForId(sqliteHelper, id);
    }

    public void saveGame(QkGame g) {
        gameTable.saveRow(g, sqliteHelper);
    }

    private QkGame getGame(long gameId, long currentUserId, boolean onlyNeedsSyncing) {
        QkGame game = gameTable.getGame(gameId, onlyNeedsSyncing, sqliteHelper);
        addUnreadMessageStatusToGame(game, currentUserId);
        return game;
    }

    /**
     * Scans every stored game of the user and keeps the last active or pending one against this
     * opponent, returning null when none matches or the list is null.
     */
    public QkGame getActiveGameBetween(User currentUser, long opponentId) {
        QkGame activeGame = null;
        ArrayList<QkGame> games = getGames(currentUser);
        if (games != null) {
            for (QkGame g : games) {
                if (g.isActiveOrPendingGame() && g.getOpponent().getId() == opponentId) {
                    activeGame = g;
                }
            }
        }
        return activeGame;
    }

    /**
     * Counts only games where isActiveGame holds; pending games that getActiveGameBetween would
     * accept are not counted.
     */
    public int getNofActiveGames(User currentUser) {
        int nofActiveGames = 0;
        ArrayList<QkGame> games = getGames(currentUser);
        if (games != null) {
            for (QkGame g : games) {
                if (g.isActiveGame()) {
                    nofActiveGames++;
                }
            }
        }
        return nofActiveGames;
    }

    public QkGame getGame(long id, long currentUserId) {
        return getGame(id, currentUserId, false);
    }

    /**
     * Runs one message-table query per game when enabled, so getGames makes one query per stored
     * game; games are left unchanged when the setting is off or the game is null.
     */
    private void addUnreadMessageStatusToGame(@Nullable QkGame game, long currentUserId) {
        if (calculateUnreadMessages && game != null) {
            boolean haveUnreadMessages = messageTable.haveUnReadMessages(currentUserId, game
                    .getOpponent().getId
                    (), sqliteHelper);
            game.setHaveUnreadMessages(haveUnreadMessages);
        }
    }

    public QkGame getGameWithQuestions(long id, long currentUserId) {
        QkGame g = gameTable.getGameWithQuestions(id, sqliteHelper);
        addUnreadMessageStatusToGame(g, currentUserId);
        return g;
    }

    public void removeGame(QkGame g) {
        gameTable.removeRow(g, sqliteHelper);
    }

    /**
     * The coin cache is refreshed even when the save returns null, because it is derived from all
     * of the user's games and not only this one.
     */
    public QkGame saveGame(QkGameAttributes g) {
        QkGame ret = gameTable.saveGame(g, sqliteHelper);
        if (ret != null) {
            addUnreadMessageStatusToGame(ret, g.userId);
        }
        updateUnsyncedCoinsCache(g.userId);
        return ret;
    }

    /**
     * Copies the game table's unsynced-coin total into the user row and returns it, so the user
     * row stays a cache of the game table.
     */
    public long updateUnsyncedCoinsCache(long currentUserId) {
        long unsyncedCoins = getUserCoinsUnsynced(currentUserId);
        setUserCoinsUnsynced(currentUserId, unsyncedCoins);
        return unsyncedCoins;
    }

    public long getUserCoinsUnsynced(long currentUserId) {
        return gameTable.getGameCoinsUnsynced(currentUserId, sqliteHelper);
    }

    public void setUserCoinsUnsynced(long currentUserId, long coins) {
        userTable.setUserCoinsUnsynced(currentUserId, coins, sqliteHelper);
    }

    public void setGameCoinsUnsynced(long gameId, long coins) {
        gameTable.setGameCoinsUnsynced(gameId, coins, sqliteHelper);
    }

    /**
     * Relies on the returned list matching the input order index for index; each game gets the
     * userId of the attributes at the same position.
     */
    public ArrayList<QkGame> saveGames(ArrayList<QkGameAttributes> gs) {
        ArrayList<QkGame> games = gameTable.saveGames(gs, sqliteHelper);
        for (int i = 0; i < games.size(); i++) {
            addUnreadMessageStatusToGame(games.get(i), gs.get(i).userId);
        }
        return games;
    }

    public User getUser(long id) {
        return userTable.getRow(id, sqliteHelper);
    }

    public void saveUser(User u) {
        userTable.saveRow(u, sqliteHelper);
    }

    public ArrayList<QkGame> getGames(User currentUser) {
        ArrayList<QkGame> gameList = gameTable.getGamesForUser(currentUser, sqliteHelper);

        if (gameList != null) {
            for (QkGame g : gameList) {
                addUnreadMessageStatusToGame(g, currentUser.getId());
            }
        }

        return gameList;
    }

    /**
     * Stores the current user id and serialized language through the ContentResolver at the
     * settings URI instead of the local helper. Only IllegalArgumentException and SQLException are
     * logged and swallowed; any other exception reaches the caller.
     */
    public void saveCurrentUser(long id, QkLanguage loc, Context c) {
        Uri uri = QkSettingsHelper.getCurrentUserUri(c);
        ContentResolver cr = c.getContentResolver();

        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("locale", QkLanguage.serialize(loc));
            cr.insert(uri, values);
        } catch (IllegalArgumentException e) {
            Log.e(DatabaseHandler.class.getName(), e.toString());
        } catch (SQLException e) {
            Log.e(DatabaseHandler.class.getName(), e.toString());
        }
    }

    public void saveSettings(QkSettingsHelper s) {
        settingsTable.saveRow(s, sqliteHelper);
    }

    /**
     * Settings live in a single row with id 1.
     */
    public QkSettingsHelper getSettings() {
        return settingsTable.getRow(1L, sqliteHelper);
    }

    public void clearSettings() {
        settingsTable.removeAllRows(sqliteHelper);
    }

    public void saveQuestions(ArrayList<QkQuestion> qs, long gameId) {
        questionTable.saveQuestions(sqliteHelper, qs, gameId);
    }

    public void saveCategories(@NonNull final List<QkCategory> categories) {
        saveCategories(sqliteHelper, categories);
    }

    public QkQuestion getQuestion(long id, int type) {
        return questionTable.getQuestion(sqliteHelper, id, type);
    }

    public ArrayList<QkQuestion> getQuestions(long gameId) {
        return questionTable.getQuestions(sqliteHelper, gameId);
    }

    public boolean saveMessage(QkMessage m) {
        return messageTable.saveMessage(m, sqliteHelper);
    }

    public ArrayList<QkMessage> getMessages(long currentUserId, long opponentId) {
        return messageTable.getMessages(currentUserId, opponentId, sqliteHelper);
    }

    /**
     * Leaves the stored date untouched when neither the newest message nor the user row has one.
     */
    public void updateLatestMessage(long currentUserId) {
        String updateLatestDate = getLatestMessage(currentUserId);
        if (updateLatestDate != null) {
            userTable.setLatestDate(currentUserId, updateLatestDate, sqliteHelper);
        }
    }

    public void removeAllMessages(long currentUserId, long opponentId) {
        messageTable.removeMessages(currentUserId, opponentId, sqliteHelper);
    }

    /**
     * Returns the later of the newest message's sent date and the date stored on the user row, or
     * null only when both are missing.
     */
    public String getLatestMessage(long currentUserId) {
        QkMessage m = messageTable.getLatestMessage(currentUserId, sqliteHelper);

        String messageLatestDate = null;
        if (m != null) {
            messageLatestDate = m.getSentDate();
        }

        String userLatestDate = userTable.getLatestDate(currentUserId, sqliteHelper);

        String latestDate = null;
        if (messageLatestDate != null && userLatestDate != null) {
            // Dates are compared as strings, so their stored format decides the order; on a tie
            // the message date wins, e.g. "B" against "A" or "B" against "B" both return the
            // message date.
            latestDate = messageLatestDate.compareTo(userLatestDate) >= 0 ?
                    messageLatestDate : userLatestDate;

        } else if (userLatestDate == null) {
            latestDate = messageLatestDate;
        } else if (messageLatestDate == null) {
            latestDate = userLatestDate;
        }

        return latestDate;
    }

    /**
     * Removes every stored game whose id is not in the list, together with its questions, which is
     * why the question helper is passed in.
     */
    public void deleteGamesNotIn(ArrayList<Long> gameIds) {
        gameTable.deleteGamesAndQuestionsNotInArray(sqliteHelper, gameIds, questionTable);
    }

    /**
     * The blocked user's row is saved before the relation, so getBlockedUsers can resolve it from
     * the user table.
     */
    public void addBlockedUser(User currentUser, User blocked) {
        userTable.saveRow(blocked, sqliteHelper);
        blockedUserTable.saveRow(new BlockedRelation(currentUser.getId(), blocked.getId()), sqliteHelper);
    }

    public ArrayList<User> getBlockedUsers(long currentUserId) {
        return blockedUserTable.getBlockedUsers(currentUserId, sqliteHelper);
    }

    /**
     * currentUserId is not used; every blocked relation of every user is removed.
     */
    public void removeAllBlockedUsers(long currentUserId) {
        blockedUserTable.removeAllRows(sqliteHelper);
    }

    public void removeBlockedUser(long currentUserId, long blockedUserId) {
        blockedUserTable.removeRow(new BlockedRelation(currentUserId, blockedUserId),
                sqliteHelper);
    }

    /**
     * Saves the friend's user row before the relation that refers to it, as addBlockedUser does.
     */
    public void addFriend(User currentUser, User friend) {
        userTable.saveRow(friend, sqliteHelper);
        friendsTable.saveRow(new FriendRelation(currentUser.getId(), friend.getId()), sqliteHelper);
    }

    public ArrayList<User> getFriends(long currentUserId) {
        return friendsTable.getFriends(currentUserId, sqliteHelper);
    }

    /**
     * Linear scan of the stored friends of the current user; false when the list is null or empty.
     */
    public boolean isFriend(long currentUserId, long userId) {
        ArrayList<User> friendsList = getFriends(currentUserId);
        boolean isFriend = false;
        if (friendsList != null) {
            for (User f : friendsList) {
                if (f.getId() == userId) {
                    isFriend = true;
                }
            }
        }
        return isFriend;
    }

    public void removeAllFriends(long currentUserId) {
        //TODO support for currentUserId
        friendsTable.removeAllRows(sqliteHelper);
    }

    public void removeFriend(long currentUserId, long friendId) {
        friendsTable.removeRow(new FriendRelation(currentUserId, friendId), sqliteHelper);
    }

    /**
     * Marks the conversation as read in both the message table and the game rows, so the flags
     * that addUnreadMessageStatusToGame sets match on both sides.
     */
    public void updateUnreadMessages(long userId, long friendId) {
        messageTable.sethaveReadMessages(userId, friendId, sqliteHelper);
        gameTable.sethaveReadMessages(userId, friendId, sqliteHelper);
    }

    public void setGameAsCleared(QkGame g) {
        gameTable.setGameAsCleared(g, sqliteHelper);
    }

    public boolean isGameExisting(long id) {
        return gameTable.rowExists(id, sqliteHelper);
    }

    public boolean hasAnyPurchase() {
        return iapTableHelper.hasAnyPurchase(sqliteHelper);
    }

    public ArrayList<Purchase> getPurchases(String type) {
        return iapTableHelper.getPurchases(sqliteHelper, type);
    }

    public ArrayList<Purchase> getAllCoinsPurchases() {
        return iapTableHelper.getAllCoinPurchases(sqliteHelper);
    }

    public void clearPurchase(Purchase p) {
        iapTableHelper.clearPurchase(p, sqliteHelper);
    }

    public void insertPurchase(Purchase p) {
        iapTableHelper.insertPurchase(p, sqliteHelper);
    }

    public boolean hasGiftPremiumToUser(long currentUserId) {
        return iapTableHelper.hasGift(currentUserId, sqliteHelper);
    }

    public Purchase getGiftPremium(long currentUserId) {
        return iapTableHelper.getGift(currentUserId, sqliteHelper);
    }

    public void clearGiftPremiumUser(long currentUserId) {
        iapTableHelper.clearGift(currentUserId, sqliteHelper);
    }

    public void insertGiftPremium(long currentUserId, Purchase p) {
        iapTableHelper.insertGift(currentUserId, p, sqliteHelper);
    }

    /**
     * Sets the show-gift flag on the user row and on the user's game rows together.
     */
    public void setUserShowGift(long userId) {
        userTable.setShowGift(userId, sqliteHelper);
        gameTable.setShowGift(userId, sqliteHelper);
    }

    public QkCoins getUserCoins(long id) {
        return userTable.getUserCoins(id, sqliteHelper);
    }

    public void setUserCoins(long id, QkCoins coins) {
        userTable.setUserCoins(id, coins, sqliteHelper);
    }

    /**
     * Closes the instance helper; the static DB_STACK and its counters are not touched here.
     */
    public void close() {
        sqliteHelper.close();
    }

    /**
     * Takes any open helper, so callers with their own SQLiteOpenHelper can store categories
     * through the same table helper; the one-argument overload passes the shared one.
     */
    public void saveCategories(@NonNull SQLiteOpenHelper dbHelper, List<QkCategory> categoryList) {
        mCustomCategoryTableHelper.saveCategories(dbHelper,categoryList);
    }

    /**
     * Declared as an inner class, not a static one, so the create and upgrade callbacks can reach
     * the table helper fields of the owning handler.
     */
    private class QkSqLiteOpenHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
         * increase needs a matching "oldVersion <" block at the end of onUpgrade.
         */
        private static final int DATABASE_VERSION = 25;
        private static final String DATABASE_NAME = "quizkampen";

        public QkSqLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the full current schema for a fresh install, so onUpgrade is never run for that
         * database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            gameTable.createTable(db);
            userTable.createTable(db);
            questionTable.createTable(db);
            settingsTable.createTable(db);
            messageTable.createTable(db);
            friendsTable.createTable(db);
            blockedUserTable.createTable(db);
            iapTableHelper.createTable(db);
            mCustomCategoryTableHelper.createTable(db);
        }

        /**
         * The blocks are cumulative and run in ascending order, so a database at version 10 runs
         * every block from "< 11" through "< 25" in one call. Later blocks may depend on tables or
         * columns added by earlier ones.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                gameTable.addIsClearedColumn(db);
            }
            if (oldVersion < 3) {
                userTable.addFacebookColumns(db);
                userTable.addMessageColumn(db);
            }

            // Databases older than version 4 get the game, user, question and friend tables
            // rebuilt, and the blocked table created. Messages are moved through
            // copyMessagesFromOldTable instead of being dropped with the rest.
            if (oldVersion < 4) {
                gameTable.dropTable(db);
                userTable.dropTable(db);
                questionTable.dropTable(db);
                messageTable.copyMessagesFromOldTable(db);
                friendsTable.dropTable(db);

                gameTable.createTable(db);
                userTable.createTable(db);
                questionTable.createTable(db);
                friendsTable.createTable(db);
                blockedUserTable.createTable(db);
            }

            // Runs only for a database at exactly version 4; older ones have just recreated the
            // user table in the block above.
            if (oldVersion == 4) {
                userTable.addFulmiumColumn(db);
            }

            if (oldVersion < 6) {
                settingsTable.addFreqColumn(db);
            }

            if (oldVersion < 7) {
                questionTable.copyQuestionsFromOldTable(db);
            }

            if (oldVersion < 8) {
                settingsTable.addUrlColumns(db);
                userTable.addTvTokenColumn(db);
            }

            if (oldVersion < 9) {
                userTable.addBgpTokenColumn(db);
            }

            if (oldVersion < 10) {
                questionTable.addImageQuestionColumns(db);
                gameTable.addQuestionTypesColumn(db);
            }

            // The purchase table created here for versions below 11 is dropped and recreated again
            // by the "< 13" block in the same upgrade, so it ends up empty.
            if (oldVersion < 11) {
                iapTableHelper.createTable(db);
                userTable.addShowGiftColumn(db);
            }

            if (oldVersion < 12) {
                gameTable.addShowGiftColumn(db);
            }

            // Every stored purchase and gift row is discarded when upgrading from below version
            // 13.
            if (oldVersion < 13) {
                iapTableHelper.dropTable(db);
                iapTableHelper.createTable(db);
            }
            if (oldVersion < 14) {
                userTable.addNewTvTokenColumn(db);
            }

            if (oldVersion < 15) {
                settingsTable.addOverrideColumn(db);
            }

            if (oldVersion < 16) {
                gameTable.addLifelineColumns(db);
                userTable.addCoinsColumn(db);
                iapTableHelper.updateTableFromGiftPremium(db);
                settingsTable.addLifelineCoins(db);
                questionTable.addStatsColumn(db);
            }

            if (oldVersion < 17) {
                settingsTable.addStartingCoins(db);
                questionTable.addAnswerTimeColumn(db);
            }

            // Only on devices for which isSwedenOrNorway was true when the handler was built are
            // stored games, questions and friends wiped and recreated; on other devices these
            // tables are kept.
            if(oldVersion < 18 && isSwedenOrNorway){
                gameTable.dropTable(db);
                questionTable.dropTable(db);
                friendsTable.dropTable(db);
                gameTable.createTable(db);
                questionTable.createTable(db);
                friendsTable.createTable(db);
            }

            if(oldVersion < 19) {
                settingsTable.addImageQuestionRetries(db);
                gameTable.addOpponentQuestionTypesColumn(db);
            }

            if (oldVersion < 20) {
                gameTable.addIsImageQuestionDisabledColumn(db);
            }

            if (oldVersion < 21) {
                settingsTable.addIsFbAnalyticsEnabled(db);
            }

            if (oldVersion < 22) {
                settingsTable.addIsCqmEnabled(db);
            }

            // Introduces the custom category table that getCategory and saveCategories use; fresh
            // installs get it from onCreate.
            if (oldVersion < 23) {
                mCustomCategoryTableHelper.createTable(db);
                settingsTable.addIsReviewPopupEnabled(db);
            }

            if (oldVersion < 24) {
                settingsTable.addIsWiqEnabled(db);
            }

            if (oldVersion < 25) {
                settingsTable.addIsPromoCodeEnabled(db);
                questionTable.addExplanationColumn(db);
                userTable.addTagLineColumn(db);
            }
        }
    }
}
