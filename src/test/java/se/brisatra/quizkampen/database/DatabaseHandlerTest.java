/*
 * Exercises DatabaseHandler under Robolectric by writing games, messages, coins, settings, users,
 * friends, blocked users and purchases, then reading them back through its getters. Each test gets
 * a new handler in setUp and closes it in tearDown. The static builders game, question and
 * alternatives assemble one fixed two-round game that the game tests save and reload. The last
 * test closes the handler, rewrites the file named quizkampen by hand into an older schema and
 * reopens it, so it depends on the handler keeping its data under that name.
 */
package se.brisatra.quizkampen.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Owner of every fixture game and one side of every message; OPPONENT is the other side.
     */
    private static final long ME = 7;
    private static final long OPPONENT = 8;

    private Context context;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(context);
        // The first handler to ask opens the connection that every handler shares, so closing
        // this one in tearDown leaves no connection to the next test's database.
        db.getSettings();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Two rounds of three categories with two questions each; question n has id 100 + n and
     * category n % 24 + 1. The second question of the first round's second set is an image
     * question with a backup.
     */
    public static QkGameAttributes game(Context context, long gameId) {
        QkGameAttributes a = new QkGameAttributes();
        a.gameId = gameId;
        a.userId = ME;
        a.opponent = new User(OPPONENT, "Opponent", "avatar", "tag line");
        a.isMyTurn = true;
        a.state = 1;
        a.nRounds = 2;
        a.nCategoryAlt = 3;
        a.nQuestionsPerRound = 2;
        a.isRandom = true;
        a.youGaveUp = false;
        a.questions = new ArrayList<>();
        // Twelve questions fill nRounds 2 times nCategoryAlt 3 times nQuestionsPerRound 2, laid
        // out by round, then set, then position: n = round * 6 + set * 2 + position. Because n
        // stays below 12, n % 24 + 1 is simply n + 1.
        for (int n = 0; n < 12; n++) {
            QkQuestion q = question(context, 100 + n, n % 24 + 1);
            // Index 3 is round 0, set 1, position 1, which is in the set chosen for round 1, so
            // the image question is read back. Its backup is question 203 in category 4.
            if (n == 3) {
                q = new QkImageQuestion(context, "Which image?", alternatives("img"), null, 4, 103, "t", 1,
                        "http://127.0.0.1/image.png", "(c)", question(context, 203, 4), false, true, false, null, null,
                        null, null);
            }
            a.questions.add(q);
        }
        // Round 1: set 1 chosen, both answered (me right then wrong, opponent wrong twice, image
        // question shown to me); round 2: set 0 chosen, only the opponent has answered.
        a.categoryChoices = "10";
        a.myAnswers = "02";
        a.myQuestionTypes = "01";
        a.opponentAnswers = "3100";
        a.opponentQuestionTypes = "0000";
        return a;
    }

    public static QkQuestion question(Context context, long id, int categoryId) {
        // The "correct" value of 40 in the stats JSON is what getStats().correctAnswerPercent
        // reads back later.
        return new QkQuestion(context, "Question " + id, alternatives("a" + id), "Category " + categoryId, categoryId,
                id, "2016-01-01", 0, "{\"correct\":40,\"wrong1\":30,\"wrong2\":20,\"wrong3\":10}", 15f, null,
                new QkQuestion.AnswerExplanation("Because", new String[]{"http://127.0.0.1/e.png"}, new String[0]));
    }

    public static ArrayList<QuestionAlternative> alternatives(String prefix) {
        // Four alternatives, numbered 0 to 3, with text made from the prefix and the index.
        ArrayList<QuestionAlternative> alternatives = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            alternatives.add(new QuestionAlternative(prefix + i, i));
        }
        return alternatives;
    }

    @Test
    public void keepsAGameWithItsRoundsQuestionsAnswersMessagesAndCoins() {
        db.saveUser(new User(ME, "Me", "me@example.org", "avatar", null));
        QkGame saved = db.saveGame(game(context, 1));
        QkGame g = db.getGameWithQuestions(1, ME);

        assertTrue(g.isHaveQuestions());
        assertEquals(GameState.MY_TURN, g.getGameState());
        // In "02" the 0 counts as right and the 2 as wrong, which gives a score of 1.
        assertEquals(1, g.getMyScore());
        assertEquals(0, g.getOpponentScore());
        assertEquals(2, g.getRound());
        assertTrue(g.isMyTurn());
        assertEquals("02", g.getMyanswersOnServerFormat());
        assertEquals("3100", g.getOpponentanswersOnServerFormat());
        assertEquals("01", g.getMyQuestionTypesOnServerFormat());
        assertEquals("10", g.getCategoryChoicesOnServerFormat());
        assertEquals(saved.getOpponent().getName(), g.getOpponent().getName());
        // Round 0, set 1, index 1 is fixture question n = 3, the image question.
        QkQuestion image = g.getRounds().get(0).getChosenQuestionSet().getQuestions().get(1);
        assertEquals("Which image?", image.getQuestion());
        assertEquals("Question 203", ((QkImageQuestion) image).getBackupQuestion().getQuestion());
        // Round 1, set 0, index 1 is fixture question n = 7: id 107 in category 8.
        QkQuestion text = g.getRounds().get(1).getChosenQuestionSet().getQuestions().get(1);
        assertEquals("Because", text.getExplanation().getText());
        assertEquals(40, text.getStats().correctAnswerPercent);
        assertEquals("Category 8", text.getCategory().getName(null));

        // Messages: an unread one from the opponent marks the game until it is read.
        assertTrue(db.saveMessage(new QkMessage(1, OPPONENT, ME, "Hi", "2016-01-02 10:00:00", false)));
        // Saving the same message id a second time returns false.
        assertFalse(db.saveMessage(new QkMessage(1, OPPONENT, ME, "Hi", "2016-01-02 10:00:00", false)));
        db.saveMessage(new QkMessage(2, ME, OPPONENT, "Hello", "2016-01-02 10:01:00", false));
        assertTrue(db.getGame(1, ME).isHaveUnreadMessages());
        // g was loaded before the messages were saved, but this call is given a context and
        // answers true because message 2, from ME, is the latest one.
        assertTrue(g.calculateIsLastMessageMine(context, ME, OPPONENT));
        db.updateUnreadMessages(ME, OPPONENT);
        assertFalse(db.getGame(1, ME).isHaveUnreadMessages());
        // Returns the later of the two send times, the one belonging to message 2.
        assertEquals("2016-01-02 10:01:00", db.getLatestMessage(ME));

        // Coins won in games but not yet sent add up on the user.
        db.setGameCoinsUnsynced(1, 5);
        db.saveGame(game(context, 2));
        db.setGameCoinsUnsynced(2, -2);
        assertEquals(3, db.updateUnsyncedCoinsCache(ME));
        assertEquals(3, db.getUser(ME).getUnsyncedCoins());
    }

    @Test
    public void aGameChangedInTheAppReadsBackTheSame() {
        QkGame g = db.saveGame(game(context, 1));
        // Round 2 plays chosen set 0, which holds questions 106 and 107.
        ArrayList<QkQuestion> round2 = g.getRounds().get(1).getChosenQuestionSet().getQuestions();
        round2.get(0).setMyAnswerByIndex(0);
        round2.get(0).setMyUsedType(QkQuestion.TYPE_TEXT);
        // The second question is started but never answered.
        round2.get(1).startQuestion();
        g.setNeedsSyncing(true);
        db.saveGame(g);

        QkGame back = db.getGameWithQuestions(1, ME);
        // Round 1 keeps "02". Round 2 adds "0" for the answer chosen by index 0 and "9" for the
        // started question.
        assertEquals("0209", back.getMyanswersOnServerFormat());
        assertTrue(back.isInSyncstate());
        // The started question went up as "9" and reads back as timed out, which ends the round.
        assertEquals(2, back.getOpponentScore());

        back.giveUp();
        db.saveGame(back);
        QkGame givenUp = db.getGameWithQuestions(1, ME);
        assertEquals(GameState.FINISHED, givenUp.getGameState());
        assertEquals(GameResult.GIVE_UP, givenUp.getGameResult());
        assertTrue(givenUp.youGaveUp());

        // A cleared game drops out of getGames, but its row remains until deleteGamesNotIn removes
        // every game missing from the given list. Here the list is empty, so game 1 and its
        // questions go.
        db.setGameAsCleared(givenUp);
        assertTrue(db.getGames(new User(ME, "Me", null, null)).isEmpty());
        db.deleteGamesNotIn(new ArrayList<Long>());
        assertFalse(db.isGameExisting(1));
        assertTrue(db.getQuestions(1).isEmpty());
    }

    @Test
    public void keepsSettingsUsersFriendsBlockedAndPurchases() {
        // A fresh database holds no settings row.
        assertNull(db.getSettings());
        QkSettingsHelper s = new QkSettingsHelper();
        s.currentUserID = ME;
        s.autoFullRefreshFreq = 3600;
        s.startingCoins = 100;
        s.cqmEnabled = true;
        s.price = "1.99";
        db.saveSettings(s);
        QkSettingsHelper back = db.getSettings();
        assertEquals(ME, back.getCurrentUserID());
        assertEquals(100, back.getStartingCoins());
        assertTrue(back.cqmEnabled);
        assertEquals("1.99", back.price);
        // Clearing settings leaves getSettings returning null again, as it did on the fresh
        // database.
        db.clearSettings();
        assertNull(db.getSettings());

        User me = new User(ME, "Me", "me@example.org", "avatar", "hello");
        me.setCoins(150, 2, 1000);
        me.setFacebookId("12345");
        db.saveUser(me);
        db.setUserShowGift(ME);
        User user = db.getUser(ME);
        assertEquals("me@example.org", user.getEmail());
        assertEquals("hello", user.getTagLine());
        assertTrue(user.isConnectedToFacebook());
        assertTrue(user.showGift());
        assertEquals(150, user.getCoinsAfterTutorialRattle());
        // 150 coins held minus the settings' 100 starting coins gives 50.
        assertEquals(50, user.getCoinsBeforeTutorialRattle(s));
        QkCoins coins = new QkCoins();
        coins.nCoins = 20;
        db.setUserCoins(ME, coins);
        assertEquals(20, db.getUserCoins(ME).nCoins);

        db.addFriend(me, new User(9, "Zed", null, null));
        db.addFriend(me, new User(10, "Anna", null, null));
        // Anna comes back first even though Zed was added first, so getFriends does not return
        // insertion order.
        assertEquals("Anna", db.getFriends(ME).get(0).getName());
        assertTrue(db.isFriend(ME, 9));
        db.removeFriend(ME, 9);
        assertFalse(db.isFriend(ME, 9));
        db.addBlockedUser(me, new User(11, "Troll", null, null));
        assertEquals(11, db.getBlockedUsers(ME).get(0).getId());
        db.removeBlockedUser(ME, 11);
        assertTrue(db.getBlockedUsers(ME).isEmpty());

        db.insertPurchase(new se.brisatra.quizkampen.helpers.billing.Purchase("inapp", "{\"productId\":\"coins_100\"}", "sig"));
        db.insertGiftPremium(9, new se.brisatra.quizkampen.helpers.billing.Purchase("inapp", "{\"productId\":\"premium\"}", "sig2"));
        // Of the two stored purchases, only one counts as a coins purchase.
        assertEquals(1, db.getAllCoinsPurchases().size());
        assertEquals("sig2", db.getGiftPremium(9).getSignature());
        // Clearing the single "inapp" purchase leaves hasAnyPurchase false, while the gift premium
        // stays reachable through hasGiftPremiumToUser.
        db.clearPurchase(db.getPurchases("inapp").get(0));
        assertFalse(db.hasAnyPurchase());
        assertTrue(db.hasGiftPremiumToUser(9));
    }

    @Test
    public void upgradesAnOldDatabaseToTheCurrentVersion() {
        db.saveGame(game(context, 1));
        db.saveUser(new User(ME, "Me", null, null));
        // Closing releases the connection before the file is opened directly below.
        db.close();

        // A version 3 database: its message table is in the old form, without a receiver.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("quizkampen").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE messages");
        old.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, from_id INTEGER, text TEXT, sent_date TEXT)");
        old.execSQL("INSERT INTO messages VALUES (5, 8, 'old', '2015-01-01 00:00:00')");
        // Giving the file version 3 makes the next handler to open it run its upgrade from that
        // version.
        old.setVersion(3);
        old.close();

        db = new DatabaseHandler(context);
        // After the upgrade, settings, users and games are all gone, yet a new game saves and
        // reads back normally.
        assertNull(db.getSettings());
        assertNull(db.getUser(ME));
        assertFalse(db.isGameExisting(1));
        db.saveGame(game(context, 1));
        assertNotNull(db.getGameWithQuestions(1, ME));
        // The old-form message row survives and is found through its sender id, 8.
        assertEquals("2015-01-01 00:00:00", db.getLatestMessage(OPPONENT));
    }
}
