/*
 * Runs the give-up flow end to end: StandInServer holds a user and a game, LoginActivity logs in
 * through the app's real client, and the test polls the database until the game arrives. It then
 * shows GiveUpGameDialog for that game, confirms, and waits for the listener to receive the
 * popup's title and message. Finally it checks the server's last request and the game state on
 * both sides. Both waits share one 10 second deadline.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Giving up a game loaded from the stand-in server, as the game screen offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class GiveUpGameDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
        // A throwaway handler closes the database connection used by the handlers in this test.
        new DatabaseHandler(context).close();
    }

    @Test
    public void theGivenUpGameComesBackFinishedByYourGiveUp() throws Exception {
        // The server listens on the port from the app's server_url and shares its hmac secret, so
        // the app's requests reach it and are accepted.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        long gameId = server.startGame(alice, server.botId(), 0, true);

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.login_name)).setText("alice");
        ((TextView) screen.findViewById(R.id.login_password)).setText("secret");
        screen.findViewById(R.id.login_button).performClick();
        DatabaseHandler db = new DatabaseHandler(context);
        long deadline = System.currentTimeMillis() + 10000;
        // Idling the main looper runs callbacks that the login and refresh code post to the main
        // thread. The 5 ms sleep gives the background request time to finish.
        while (db.getGameWithQuestions(gameId, alice) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        // A one-element array per value lets the anonymous listener hand the title and message
        // back to the test.
        final String[] popup = new String[2];
        new GiveUpGameDialog(screen, db.getGameWithQuestions(gameId, alice), db, new GiveUpDialogListener() {
            @Override
            public void userGaveUp(String title, String message) {
                popup[0] = title;
                popup[1] = message;
            }
        }, db.getUser(alice)).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Give up this game? You lose 10 points.",
                ((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString());
        // Button 0 is the one that goes on with the give-up.
        dialog.findViewById(R.id.custom_dialog_button_0).performClick();
        // This loop reuses the earlier deadline, so both waits together have 10 seconds.
        while (popup[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals("You gave up", popup[0]);
        assertEquals("The game is over.", popup[1]);
        assertEquals("games/give_up", server.lastRequest().path);
        // The server side records state -2 for the game.
        assertEquals(-2, server.game(gameId, alice).getInt("state"));
        QkGame game = db.getGameWithQuestions(gameId, alice);
        assertEquals(GameState.FINISHED, game.getGameState());
        assertEquals(GameResult.GIVE_UP, game.getGameResult());
        assertTrue(game.youGaveUp());
        // Locally the game reads back as finished by my give-up, with no result to show and no
        // unsynced coins.
        assertFalse(game.shouldShowResult());
        assertEquals(0, game.getUnsyncedCoins());
    }
}
