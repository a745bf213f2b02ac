/*
 * Plays rounds on GameActivity against StandInServer, with ShadowRealViewAnimator shadowing the
 * view animator. openGame logs in so the database holds the user's games, then builds the activity
 * for one game. playGame then presses play, picks a category and turns the first card. run
 * advances only the main looper's clock and does not wait for real time. idleFor and the polling
 * loops do wait in real time, for server replies and other off-looper work. The results are read
 * back from three places: the alternative buttons' drawable states, the questions saved in the
 * database, and the server's view of the game.
 */
package se.brisatra.quizkampen.act.game;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.device.ShadowRealViewAnimator;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rounds played on the game screen against the stand-in server: the round's upload, the marking
 * of answers and the time-out, and a lifeline; a finished game's rematch; a push and a permission
 * result during a round; the linear category chooser's sound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealViewAnimator.class)
public class GameActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private long alice;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        alice = server.addUser("alice", "alice@example.org", "secret", null);
        // The storage permission is granted up front, so rounds are played with it already held.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Runs everything due on the main looper within millis of its clock. It does not sleep, so
     * replies from other threads are not waited for.
     */
    private static void run(long millis) {
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Logs alice in, so that the database holds her games, and opens the game's status.
     */
    private GameActivity openGame(long gameId) throws Exception {
        // The login screen's next started activity marks that the login, and with it the sync of
        // games, has finished.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(login).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        Intent intent = new Intent(context, GameActivity.class).putExtra(DatabaseHandler.KEY_GAME_ID, gameId)
                .putExtra(DatabaseHandler.KEY_USER_ID, alice);
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /**
     * As openGame, then plays; returns once the card of the round's first question is turned.
     */
    private GameActivity playGame(long gameId) throws Exception {
        // The fixed clock advances give each step its animation: 400 ms after play, 1200 ms after
        // the category and 600 ms after turning the card.
        GameActivity activity = openGame(gameId);
        activity.findViewById(R.id.play_game_button).performClick();
        run(400);
        activity.findViewById(R.id.choose_category_item).performClick();
        run(1200);
        activity.findViewById(R.id.question_card_back).performClick();
        run(600);
        return activity;
    }

    /**
     * Checks the ids from BUTTON_1_ID up to BUTTON_4_ID in steps of 10. Returns the first visible
     * alternative whose correctness matches and that the 50/50 has not removed, or null if there
     * is none.
     */
    private static AlternativeButton button(GameActivity activity, boolean correct) {
        for (int id = AlternativeButtons.BUTTON_1_ID; id <= AlternativeButtons.BUTTON_4_ID; id += 10) {
            AlternativeButton button = (AlternativeButton) activity.findViewById(id);
            if (button.isCorrect() == correct && button.getVisibility() == View.VISIBLE
                    && !button.lifeline5050Removed) {
                return button;
            }
        }
        return null;
    }

    /**
     * The front gets a real down and up touch at (10, 10), 50 ms apart, not a click. After 1200 ms
     * the next card's back is turned only if there is one; after the last question it is absent.
     */
    private static void tapCardAndTurnNext(GameActivity activity) {
        View front = activity.findViewById(R.id.question_card_front);
        long now = SystemClock.uptimeMillis();
        front.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        run(1200);
        View back = activity.findViewById(R.id.question_card_back);
        if (back != null) {
            back.performClick();
            run(600);
        }
    }

    /**
     * Looks for the attribute in the background view's current drawable state, which is how right
     * and wrong picks are marked.
     */
    private static boolean hasState(AlternativeButton button, int state) {
        for (int s : button.getAlternativeBackgroundView().getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets real time pass while idling the main looper, for work that is not driven by the
     * looper's clock.
     */
    private static void idleFor(long realMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Reads the question back from the database, so the checks see what the activity saved, not
     * what it shows.
     */
    private QkQuestion savedQuestion(long gameId, int index) {
        return new DatabaseHandler(context).getGameWithQuestions(gameId, alice).getCurrentRound()
                .getChosenQuestionSet().getQuestions().get(index);
    }

    @Test
    public void aPlayedRoundReachesTheServerAndComesBackAsTheOpponentsTurn() throws Exception {
        long bob = server.addUser("bob", "bob@example.org", "secret", null);
        long gameId = server.startGame(alice, bob, 0, true);
        GameActivity activity = playGame(gameId);
        // Three questions make up the round, each answered correctly and followed to the next
        // card.
        for (int i = 0; i < 3; i++) {
            button(activity, true).getAlternativeBackgroundView().performClick();
            tapCardAndTurnNext(activity);
        }
        long deadline = System.currentTimeMillis() + 10000;
        // After the last question the status view comes back with the play button, once the
        // round's upload has finished.
        while (activity.findViewById(R.id.play_game_button) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        JSONObject onServer = server.game(gameId, alice);
        // Three correct picks read back as "000", and the turn has passed to the opponent.
        assertEquals("000", onServer.getString("my_answers"));
        assertFalse(onServer.getBoolean("your_turn"));
        assertFalse(activity.findViewById(R.id.play_game_button).isEnabled());
        // Child 600 is the status view, and the header's second child holds the score.
        GameStatusHeaderView header = (GameStatusHeaderView) ((GameStatusView) activity.findViewById(600)).getChildAt(0);
        assertEquals("3 - 0", ((TextView) header.getChildAt(1)).getText().toString());
    }

    @Test
    public void marksTheWrongPickAndTheRightAnswerAndTimesAQuestionOut() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);
        GameActivity activity = playGame(gameId);

        AlternativeButton wrong = button(activity, false);
        // One wrong pick marks it wrong and the right answer right, disables the wrong button and
        // saves the answer as wrong.
        wrong.getAlternativeBackgroundView().performClick();
        assertTrue(hasState(wrong, R.attr.state_wrong));
        assertTrue(hasState(button(activity, true), R.attr.state_correct));
        assertFalse(wrong.getAlternativeBackgroundView().isEnabled());
        assertTrue(savedQuestion(gameId, 0).getMyAnswer().isWrong());
        // The right answer blinks, and shows as right again once the blinking is over.
        idleFor(4000);
        assertTrue(hasState(button(activity, true), R.attr.state_correct));

        tapCardAndTurnNext(activity);
        // At 19 s on the clock the question is still open; after another 1.1 s it has timed out.
        // So the time limit falls between 19 and 20.1 s.
        run(19000);
        assertTrue(button(activity, true).getAlternativeBackgroundView().isEnabled());
        run(1100);
        assertEquals(QkUserAnswerState.TIMED_OUT, savedQuestion(gameId, 1).getMyAnswer().getState());
        assertTrue(hasState(button(activity, true), R.attr.state_correct));
        assertFalse(button(activity, true).getAlternativeBackgroundView().isEnabled());
    }

    @Test
    @Config(qualifiers = "w320dp-h720dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFreeFiftyFiftyRemovesTwoWrongAnswersButStatisticsNeedCoins() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 1, true);
        GameActivity activity = playGame(gameId);
        // The row holds the coins, then statistics, guard and 50/50, each name over its price.
        View stats = activity.findViewById(R.id.lifeline_button);
        ViewGroup row = (ViewGroup) stats.getParent();
        View fiftyFifty = row.getChildAt(3);
        for (int i = 1; i <= 3; i++) {
            // Each lifeline's text takes exactly two lines at 320dp width, the name over its
            // price.
            assertEquals(2, ((TextView) row.getChildAt(i)).getLineCount());
        }

        stats.performClick();
        // The user has too few coins for statistics, so only a toast appears.
        assertEquals(context.getString(R.string.lifeline_not_enough_coins), ShadowToast.getTextOfLatestToast());

        fiftyFifty.performClick();
        // Once used, the 50/50 is disabled; three seconds let the removal finish before the right
        // answer is picked.
        assertFalse(fiftyFifty.isEnabled());
        run(3000);
        button(activity, true).getAlternativeBackgroundView().performClick();

        QkQuestion saved = savedQuestion(gameId, 0);
        // Only the 50/50 is saved as used, with two removed alternatives, which do not include
        // index 0, and the answer counts as correct.
        assertEquals(1, saved.getMyLifelines().size());
        QkLifeline used = saved.getMyLifelines().get(0);
        assertEquals(AnswerQuestionView.LIFELINE_FIFTY_FIFTY, used.type);
        assertEquals(2, used.removed.size());
        assertFalse(used.removed.contains(0));
        assertNotNull(saved.getMyAnswer());
        assertTrue(saved.getMyAnswer().isCorrect());
    }

    @Test
    @Config(qualifiers = "w320dp-h720dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFinishedGamesHeaderFitsItsScoreAndItsRematchOpensTheGameModeChooser() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);
        server.finishGame(gameId);
        GameActivity activity = openGame(gameId);
        // The header is measured after 400 ms, once layout has given each text its width.
        run(400);
        // The names and "18 - 5" each fit the header on one line.
        ViewGroup header = (ViewGroup) ((GameStatusView) activity.findViewById(600)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            TextView text = (TextView) header.getChildAt(i);
            // The measured width of each text must not exceed its width minus the left and right
            // padding.
            assertTrue(text.getPaint().measureText(text.getText().toString())
                    <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
        }

        activity.findViewById(R.id.play_game_button).performClick();
        // For a finished game the play button starts NewGameActivity, with the bot as the opponent
        // of the rematch.
        Intent rematch = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewGameActivity.class.getName(), rematch.getComponent().getClassName());
        assertEquals(server.botId(), ((User) rematch.getParcelableExtra(NewGameActivity.KEY_OPPONENT)).getId());
    }

    @Test
    public void aShortPushDuringTheRoundAndAFailedRefreshOfItsGameStillShowTheStatus() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);
        GameActivity activity = playGame(gameId);
        for (int i = 0; i < 3; i++) {
            button(activity, true).getAlternativeBackgroundView().performClick();
            if (i == 2) {
                // A push about the game while answering; then the server cannot be reached.
                Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", QkAbstractApiClient.SENDER_ID)
                        .putExtra("game_id", String.valueOf(gameId)).putExtra("message", "Quizbot has played");
                // The push intent is delivered straight to a service built by Robolectric, as if
                // it had come from the push sender.
                Robolectric.buildService(QkGcmListenerService.class, push).create().get().onStartCommand(push, 0, 1);
                // Stopping the server makes the refresh that the push asks for fail.
                server.stop();
            }
            tapCardAndTurnNext(activity);
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.findViewById(R.id.play_game_button) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Even after the failed refresh, the status view with its play button comes back.
        assertNotNull(activity.findViewById(R.id.play_game_button));
    }

    @Test
    public void aPermissionResultDuringAQuestionLeavesTheQuestion() throws Exception {
        GameActivity activity = playGame(server.startGame(alice, server.botId(), 0, true));
        // The request code is the play button's own, delivered while a question is on screen.
        activity.onRequestPermissionsResult(PlayGameButton.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The question card is still there, so the result did not move the activity away from the
        // question.
        assertNotNull(activity.findViewById(R.id.question_card_front));
    }

    @Test
    public void theLinearCategoryChoosersSoundLeavesNoThreadBehind() throws Exception {
        long gameId = server.startGame(alice, server.botId(), 0, true);
        GameActivity activity = openGame(gameId);
        // Counted before the chooser exists, so the comparison shows only threads the chooser left
        // behind.
        int before = waitingSchedulerThreads();
        LinearChooseCategoryView chooser = new LinearChooseCategoryView(activity, 320, 720, "Quizbot",
                new DatabaseHandler(context).getGameWithQuestions(gameId, alice).getCurrentRound());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(chooser);
        chooser.animateViewsIn();
        // Half a second on the looper's clock runs the animation, and half a real second gives any
        // thread it started time to end.
        run(500);
        Thread.sleep(500);
        assertEquals(before, waitingSchedulerThreads());
    }

    /** Threads of scheduled executors that wait for work. */
    private static int waitingSchedulerThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue") && e.getMethodName().equals("take")) {
                    n++;
                }
            }
        }
        return n;
    }
}
