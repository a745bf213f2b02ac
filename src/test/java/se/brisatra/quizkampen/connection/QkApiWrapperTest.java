/*
 * Exercises the app's network layer end to end. QkApiWrapper builds and signs each call, and the
 * call runs against a StandInServer on the server_url port. An Answer callback records whether it
 * reached success, error or failure, while QkGaeJsonHelper stores the answers in a DatabaseHandler
 * as the screens would. setUp registers alice with a login id before every test. Most tests log
 * her in first, because the games and the session that later calls use come from that login.
 * call() enqueues a request and idles the main looper until the callback's onFinish has run.
 */
package se.brisatra.quizkampen.connection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import retrofit.Call;
import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's calls against the stand-in server, through QkApiWrapper, the interceptor, the
 * callbacks and QkGaeJsonHelper, as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class QkApiWrapperTest {

    /** Records what the callback hands on. */
    static class Answer extends QkErrorDialogAgnosticErrorTriggersDialogCallback {
        /**
         * Each field stays null or false until the matching method runs, so a test can tell which
         * path an answer took.
         */
        JSONObject success;
        JSONObject error;
        Throwable failure;
        boolean finished;

        Answer(Context c) {
            super(c);
        }

        @Override
        protected void onApiSuccess(JSONObject body) {
            success = body;
        }

        @Override
        protected void onApiError(JSONObject body) {
            error = body;
            // The superclass is still called, so its own handling of an error body, such as
            // showing a dialog, runs as in the app.
            super.onApiError(body);
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
            super.onFailure(t);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            // Set only after super.onFinish, so call() returns only once the superclass has
            // finished its work.
            finished = true;
        }
    }

    /**
     * A bare QkActivity, so a callback can be given an activity as its context and any dialog it
     * raises has a screen to show on.
     */
    public static class ScreenActivity extends QkActivity {
    }

    private Context context;
    private DatabaseHandler db;
    private StandInServer server;
    private QkApiWrapper api;
    private long alice;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The secret is a parameter, so a test can restart the server with a different one and
        // check that signatures are rejected.
        server = startServer(context.getString(R.string.hmac_secret));
        api = QkApiWrapper.getInstance(context);
        db = new DatabaseHandler(context);
        alice = server.addUser("alice", "alice@example.org", "secret", "fb-alice");
    }

    @After
    public void tearDown() {
        db.close();
        // The server may be null where a test stopped it on purpose.
        if (server != null) {
            server.stop();
        }
    }

    private StandInServer startServer(String secret) throws Exception {
        return StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(), secret);
    }

    /**
     * Waits for onFinish rather than for success, so answers that fail or carry an error also end
     * the wait. After 10 seconds the test fails with "no answer in time".
     */
    private Answer call(Call<JSONObject> call, Context c) throws InterruptedException {
        Answer answer = new Answer(c);
        call.enqueue(answer);
        long deadline = System.currentTimeMillis() + 10000;
        while (!answer.finished && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer in time", answer.finished);
        return answer;
    }

    private Answer call(Call<JSONObject> call) throws InterruptedException {
        return call(call, context);
    }

    private User logIn() throws InterruptedException {
        Answer answer = call(api.loginUsingFacebook("fb-alice", "token"));
        // The login answer must carry more than a popup before it is saved as a user.
        assertTrue(QkGaeJsonHelper.hasMoreThanPopUp(answer.success));
        return db.getUser(QkGaeJsonHelper.saveUserRequest(context, answer.success, db));
    }

    /** Chooses the first category of the current round and answers its questions correctly. */
    private static void playRound(QkGame game) {
        QkRound round = game.getCurrentRound();
        if (!round.isCategoryChosen()) {
            // A category is chosen only where the round has none yet, so a round whose category
            // was already chosen keeps that choice.
            round.setChosenQuestionSet(round.getQuestionSets().get(0));
        }
        for (QkQuestion q : round.getChosenQuestionSet().getQuestions()) {
            q.setMyUsedType(QkQuestion.TYPE_TEXT);
            // Every question is answered with index 0, which the upload test expects back as "000"
            // for a round of three.
            q.setMyAnswerByIndex(0);
        }
    }

    private QkGame upload(QkGame game, User user) throws InterruptedException {
        // The game is marked as needing sync and saved before the upload; after a successful
        // upload the saved copy has the flag cleared.
        game.setNeedsSyncing(true);
        db.saveGame(game);
        Answer answer = call(api.uploadRound(game, user));
        // The coins in the answer are stored before the game is rebuilt from the same answer.
        QkGaeJsonHelper.saveCoins(answer.success.optJSONObject("coins"), user, db);
        return QkGaeJsonHelper.gameFromUpdateGameRequest(context, answer.success, db, user);
    }

    @Test
    public void loggingInLandsTheUserTheSettingsAndTheGames() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);

        User user = logIn();

        assertEquals("alice", user.getName());
        assertEquals(alice, db.getSettings().getCurrentUserID());
        assertEquals(100, db.getSettings().getStartingCoins());
        assertEquals(100, db.getUserCoins(alice).nCoins);
        List<QkGame> games = db.getGames(user);
        assertEquals(1, games.size());
        QkGame game = games.get(0);
        assertEquals(gameId, game.getId());
        assertEquals(GameState.MY_TURN, game.getGameState());
        assertEquals("Quizbot", game.getOpponent().getName());
        assertEquals(6, game.getRounds().size());
        assertEquals(3, game.getRounds().get(0).getQuestionSets().get(2).getQuestions().size());
        // Logging in counts as a full refresh, so less than 60 seconds have passed since the last
        // one.
        assertFalse(QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(context, 60000));

        // The session cookie lets the auto-login in.
        Answer again = call(api.autoLogin(context, alice));
        assertEquals(alice, again.success.getJSONObject("user").getLong("id"));
    }

    @Test
    public void everyRequestIsSignedAndTheServerChecksTheSignature() throws Exception {
        call(api.requestLoginPin("alice@example.org"));

        StandInServer.Recorded request = server.lastRequest();
        String clientDate = request.headers.get("clientdate");
        // clientdate is sent as year-month-day hours:minutes:seconds, and it is part of the signed
        // text.
        assertTrue(clientDate, clientDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("apl", request.headers.get("dt"));
        // The signed text is the full request URL followed by the clientdate header value.
        assertEquals(server.url() + "users/request_pin_email" + clientDate, request.signedText);
        assertEquals(StandInServer.sign(request.signedText, context.getString(R.string.hmac_secret)),
                request.headers.get("hmac"));
        assertTrue(request.hmacValid);
        // No ld header is sent while the server has not asked for a licence check.
        assertNull(request.headers.get("ld"));

        // A server with another secret refuses the request: no body reaches the callback.
        server.stop();
        server = startServer("another secret");
        Answer refused = call(api.requestLoginPin("alice@example.org"));
        assertFalse(server.lastRequest().hmacValid);
        assertNull(refused.success);
        assertNull(refused.error);
    }

    @Test
    public void aPopupReachesOnApiErrorAndSkipSkipsOnApiSuccess() throws Exception {
        logIn();
        Activity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();

        // Game id 999 is unknown to the server, which answers with a popup body.
        Answer answer = call(api.loadGame(999, "_f"), screen);

        assertEquals("No such game", answer.error.getString("popup_title"));
        assertNull(answer.success);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The game is gone.", ((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString());
    }

    @Test
    public void aFailureReachesOnFailureAndReleasesTheRefreshLock() throws Exception {
        server.stop();
        server = null;
        // The refresh lock is taken beforehand, so the assertion shows the failed call releasing
        // it.
        QkRefreshGametableHelper.getHandler().setRefreshing();

        // The server is stopped, so the connection fails and onFailure runs instead of either API
        // method.
        Answer answer = call(api.getActiveGames("_m"));

        assertNotNull(answer.failure);
        assertNull(answer.success);
        assertFalse(QkRefreshGametableHelper.getHandler().isRefreshing());
    }

    @Test
    public void uploadingARoundHandsTheTurnToTheOpponent() throws Exception {
        long bob = server.addUser("bob", null, "pw", null);
        long gameId = server.startGame(alice, bob, 0, true);
        User user = logIn();
        QkGame game = db.getGameWithQuestions(gameId, alice);
        playRound(game);

        QkGame uploaded = upload(game, user);

        assertEquals(GameState.OPPONENT_TURN, uploaded.getGameState());
        assertEquals("000", uploaded.getMyanswersOnServerFormat());
        QkGame saved = db.getGameWithQuestions(gameId, alice);
        assertEquals(GameState.OPPONENT_TURN, saved.getGameState());
        assertFalse(saved.isNeedsSyncing());
        assertEquals("000", server.game(gameId, alice).getString("my_answers"));
    }

    @Test
    public void theBotPlaysItsHalfAndTheNextRound() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);
        User user = logIn();
        QkGame game = db.getGameWithQuestions(gameId, alice);
        playRound(game);

        QkGame uploaded = upload(game, user);

        assertEquals(GameState.MY_TURN, uploaded.getGameState());
        // Six opponent answers and two category choices mean the bot answered this round and then
        // chose and played its half of round 2, so the turn and round 2 come back to alice.
        assertEquals(6, uploaded.getOpponentanswersOnServerFormat().length());
        assertEquals(2, uploaded.getCategoryChoicesOnServerFormat().length());
        QkQuestionSet botsChoice = uploaded.getRounds().get(1).getChosenQuestionSet();
        assertNotNull(botsChoice);
        assertEquals(2, uploaded.getRound());
    }

    @Test
    public void acceptingAnInvitationStartsTheGameOnTheServer() throws Exception {
        long bob = server.addUser("bob", null, "pw", null);
        long gameId = server.startGame(bob, alice, 0, false);
        logIn();
        QkGame game = db.getGameWithQuestions(gameId, alice);
        assertEquals(GameState.INVITE, game.getGameState());

        call(api.acceptInvitation(game));

        // Accepting sends accept=1, and the server then holds the game in state 1.
        assertEquals("1", server.lastRequest().params.get("accept"));
        assertEquals(1, server.game(gameId, alice).getInt("state"));
    }

    @Test
    public void aLicenceCheckThatTheServerAsksForIsRefused() throws Exception {
        // The stored input is what the client sends as the ld header once the server asks for a
        // licence check.
        context.getSharedPreferences("lvl_piggyback", Context.MODE_PRIVATE).edit()
                .putString("input", "licence data").putString("result", "signature").commit();
        QkActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        server.askForLicenceCheck();

        call(api.requestLoginPin("alice@example.org"), screen);
        assertEquals("licence data", server.lastRequest().headers.get("ld"));
        // One idle processes the first answer on the main looper before the second request is
        // made.
        shadowOf(getMainLooper()).idle();
        call(api.requestLoginPin("alice@example.org"), screen);

        // The second request carries neither the ld nor the ls header.
        assertNull(server.lastRequest().headers.get("ld"));
        assertNull(server.lastRequest().headers.get("ls"));
    }

    @Test
    public void shortGamesFetchesTheListedGames() throws Exception {
        long first = server.startGame(alice, server.botId(), 0, true);
        long second = server.startGame(alice, server.botId(), 1, true);
        User user = logIn();

        Answer answer = call(api.getGames(new org.json.JSONArray().put(first).put(second)));
        List<QkGame> games = QkGaeJsonHelper.saveGames(context, answer.success.optJSONArray("games"), user, db);

        assertEquals(2, games.size());
        // The game ids are sent comma-joined, in the order given, under gids.
        assertEquals(first + "," + second, server.lastRequest().params.get("gids"));
        assertNotEquals(0, games.get(1).getRounds().get(0).getQuestionSets().get(0).getQuestions().size());
        // Where the answer includes games' questions and lifelines, saveGames stores them too: the
        // second game's free lifelines come back in the server's format.
        assertEquals("1,3", games.get(1).getMyFreeLifelinesOnServerFormat());
    }
}
