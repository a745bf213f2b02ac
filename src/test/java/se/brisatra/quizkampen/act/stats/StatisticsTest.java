/*
 * Tests the statistics menu with its two top lists, and a finished game's statistics screen,
 * against a StandInServer that setUp fills before every test. In that setup, alice plays one game
 * against the bot to the end, and bob starts one against her and gives up. alice then logs in
 * synchronously so the database holds her. Screens are built with her id, and a game id where
 * needed, in the intent. Helpers poll the main looper until text or top-list rows loaded from the
 * server appear.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.net.BindException;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics menu with the top lists, and a finished game's statistics, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * The server-side ids of the user logged in and of her finished bot game, set in setUp and
     * used to build intents.
     */
    private long alice;
    private long gameId;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        alice = server.addUser("alice", "alice@example.org", "secret", null);
        long bob = server.addUser("bob", "bob@example.org", "secret", null);
        gameId = server.startGame(alice, server.botId(), 0, true);
        server.finishGame(gameId);
        server.giveUp(server.startGame(bob, alice, 0, true), bob);
        // execute() runs the login synchronously on the test thread, so no looper idling is
        // needed. The assertion checks that the saved user is alice.
        JSONObject login = QkApiWrapper.getInstance(context).login("alice", "secret").execute().body();
        assertEquals(alice, QkGaeJsonHelper.saveUserRequest(context, login, new DatabaseHandler(context)));
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /** The server_url's port may be held for a while by another run of the tests on this machine. */
    private StandInServer startServer() throws Exception {
        // Retries binding every 500 ms for up to two minutes. Any exception other than
        // BindException propagates at once, and after the deadline the last BindException is
        // rethrown.
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                        context.getString(R.string.hmac_secret));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 10 seconds for any view under root showing exactly the text. The assertion
     * message is the text sought, so a timeout names what never appeared.
     */
    private static void idleUntil(View root, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (findText(root, text) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull(text, findText(root, text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rank, name and score of each top-list row, as the list's adapter draws them. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Positions below getHeaderViewsCount are header views and not rows, so they are skipped.
        // getView with a null convertView builds a fresh row for each position, so rows are read
        // even where the list has not laid them out.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.posText)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.usernameText)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.scoreText)).getText()).append('\n');
        }
        return rows.toString();
    }

    /**
     * Unlike idleUntil this does not fail at the deadline; the exact comparison that follows
     * reports any mismatch instead.
     */
    private static void idleUntilRows(ListView list, String start) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!rows(list).startsWith(start) && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void theMenuShowsTheUsersStatisticsAndTheTopLists() throws Exception {
        Intent intent = new Intent(context, StatisticsMenuActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice);
        StatisticsMenuActivity menu = Robolectric.buildActivity(StatisticsMenuActivity.class, intent).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.statsList);
        // The user's own statistics sit inside the list, so this waits on the list until they have
        // loaded from the server.
        idleUntil(list, "Correct answers: 100% of 18");
        idleUntilRows(list, "1 alice");
        // The game that bob gave up counts as won by alice.
        assertEquals("Games played: 2", text(menu, R.id.statsGamesPlayed));
        assertEquals("Won 2 · Tied 0 · Lost 0", text(menu, R.id.statsGamesResults));
        assertEquals("Rating: 20", text(menu, R.id.statsRating));
        // Each row reads rank, name and score, in the order the server ranks them.
        assertEquals("1 alice 20\n2 Quizbot 0\n3 bob 0\n", rows(list));

        // Switching to the writers list replaces the rows in the same ListView and marks its
        // button as selected.
        menu.findViewById(R.id.toplistWritersButton).performClick();
        idleUntilRows(list, "1 Quizbot");
        assertEquals("1 Quizbot 0\n2 alice 0\n3 bob 0\n", rows(list));
        assertTrue(menu.findViewById(R.id.toplistWritersButton).isSelected());
    }

    @Test
    public void aFinishedGamesStatisticsAreOfferedWithPremiumAndShowHowAllAnswered() throws Exception {
        // In this lite app the result dialog's stats button offers the premium app instead.
        Intent start = new Intent(context, GameTableActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice);
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class, start).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        // Building the game table for alice loads her finished game, and the result dialog with
        // its "YOUR STATISTICS" button appears asynchronously.
        while ((ShadowDialog.getLatestDialog() == null
                || findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YOUR STATISTICS") == null)
                && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YOUR STATISTICS").performClick();
        // One idle lets the click's dialog be shown before it is read.
        shadowOf(getMainLooper()).idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.game_your_stats), text(offer, R.id.custom_dialog_title));
        assertEquals(context.getString(R.string.premium_stat_mess), text(offer, R.id.custom_dialog_text));
        // No activity was started, so the offer dialog takes the place of the statistics screen.
        assertNull(shadowOf(table).getNextStartedActivity());

        // What the dialog starts where the user has the premium features.
        Intent intent = new Intent(context, StatisticsActivity.class).putExtra(DatabaseHandler.KEY_GAME_ID, gameId)
                .putExtra(DatabaseHandler.KEY_USER_ID, alice);
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        assertEquals("You 18 – 5 Quizbot", text(stats, R.id.statsGameTitle));
        LinearLayout questions = (LinearLayout) stats.findViewById(R.id.statsQuestions);
        // One leading child plus one row per question of the game's 18, which is why the first
        // question is child 1.
        assertEquals(1 + 18, questions.getChildCount());
        // The first question: alice answered right and Quizbot too (its answers go 0, 1, 2, 3, ...),
        // and so did everyone who has had it.
        JSONObject first = server.game(gameId, alice).getJSONArray("questions").getJSONObject(0);
        View row = questions.getChildAt(1);
        assertEquals(first.getString("question"), ((TextView) row.findViewById(R.id.statsQuestionText)).getText().toString());
        assertEquals("You: " + first.getString("correct"), ((TextView) row.findViewById(R.id.statsMyAnswer)).getText().toString());
        assertEquals("Quizbot: " + first.getString("correct"),
                ((TextView) row.findViewById(R.id.statsOpponentAnswer)).getText().toString());
        JSONObject expected = first.getJSONObject("stats");
        // Each answer line is formatted as the answer, an em dash, then its percentage.
        assertNotNull(findText(row, first.getString("correct") + " — " + expected.getInt("correct") + "%"));
        assertNotNull(findText(row, first.getString("wrong1") + " — " + expected.getInt("wrong1") + "%"));
    }

    /**
     * A Dialog overload of text(Activity, int) for reading the offer dialog's views.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theStatisticsOfAGameThatIsNotOnTheDeviceClose() {
        Intent intent = new Intent(context, StatisticsActivity.class).putExtra(DatabaseHandler.KEY_GAME_ID, gameId + 1000)
                .putExtra(DatabaseHandler.KEY_USER_ID, alice);
        // Given a game id offset by 1000, which is not stored on the device, the screen finishes
        // itself during setup instead of showing anything.
        assertTrue(Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get().isFinishing());
    }
}
