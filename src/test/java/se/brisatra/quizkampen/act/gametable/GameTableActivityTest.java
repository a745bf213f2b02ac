/*
 * Runs a logged-in user's game table end to end under Robolectric. A StandInServer is started on
 * the port of the app's server URL and seeded with two users and two games. The login screen is
 * then driven until it starts the next activity, and GameTableActivity is built from that intent.
 * The test pumps the main looper until the list shows the bot game, then checks the user name and
 * the invitation dialog. It clicks the bot row and both action bar buttons, checking which
 * activity each click starts.
 */
package se.brisatra.quizkampen.act.gametable;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game table of a logged-in user, filled from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTableActivityTest {

    /**
     * Robolectric's application context, through which the server URL, the HMAC secret and the app
     * database are read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started inside the test itself, not in a setup method; tearDown stops it.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test, and a new handler closes the app
        // database.
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the string
     * exactly, or null if none does. It is used both to wait for rows to appear and as the start
     * point for finding a row.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Only containers are descended, and children are visited in index order, so the first
        // match in layout order wins.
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
     * Pumps the main looper until the text appears or ten seconds pass. It returns silently on
     * timeout, so the assertions after it are what fail. The 5 ms sleep gives background work time
     * to post its results between idles.
     */
    private static void idleUntil(View root, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (findText(root, text) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void showsTheGamesByStateAndOpensAGameTheStatsAndTheSettings() throws Exception {
        // The port comes from the app's configured server URL, so the app's own client reaches
        // this server. The app's HMAC secret is passed so both sides share it.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        long bob = server.addUser("bob", "bob@example.org", "secret", null);
        // alice starts a game against the server's bot; this is the row clicked later.
        server.startGame(alice, server.botId(), 0, true);
        // bob starts a game with alice, which reaches her as the invitation dialog checked below.
        server.startGame(bob, alice, 0, false);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        // The login screen starts the next activity only after the server answers, so the started
        // intent is polled for rather than read at once.
        Intent start;
        long deadline = System.currentTimeMillis() + 10000;
        while ((start = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        // The table is built from the intent the login screen produced, so it gets the same extras
        // a real login would pass.
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class, start).setup().get();
        ListView list = (ListView) table.findViewById(R.id.list);
        // Waits until the bot game's row is drawn, meaning the game list has been loaded.
        idleUntil(list, "Quizbot");
        assertEquals("alice", ((TextView) table.findViewById(R.id.usernameText)).getText().toString());
        assertNotNull(findText(list, "Your turn against"));

        // The invitation asks to be answered; not now.
        Dialog invitation = ShadowDialog.getLatestDialog();
        // The latest dialog shown is taken to be the invitation, and button 1 closes it.
        assertEquals("bob challenges you to a game!",
                ((TextView) invitation.findViewById(R.id.custom_dialog_text)).getText().toString());
        invitation.findViewById(R.id.custom_dialog_button_1).performClick();

        // The match is a TextView inside a row. Walking up until the parent is the ListView yields
        // the row view itself, whose click the list handles.
        View row = findText(list, "Quizbot");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The game id extra is looked up in the local database, so the assertion proves the game
        // and its questions were stored for alice.
        Intent game = shadowOf(table).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertNotNull(new DatabaseHandler(context).getGameWithQuestions(game.getLongExtra(DatabaseHandler.KEY_GAME_ID, 0), alice));

        // Each getNextStartedActivity call consumes one intent, so the two asserts see the
        // statistics screen and then the settings screen in click order.
        table.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_1).performClick();
        assertEquals(StatisticsMenuActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
        table.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_2).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
    }
}
