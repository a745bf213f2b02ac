/*
 * Checks a chat's unread state and its messages between two users created on StandInServer, one of
 * whom sends the first message. Logging in as the other user syncs the game into the local
 * database with its unread flag set. The game table is checked for the badge, and opening
 * ChatActivity shows the message and clears the flag. Sending a reply must add it to the list and
 * reach the server as the request's "text". setUp starts the server on the app's configured port,
 * and tearDown stops it and closes the database.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat of a game between two players, against the stand-in server: the badges, the messages
 * and their reading, and a message sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Polls until the list's adapter holds exactly count items or ten real seconds pass. On
     * timeout it returns without failing, so the caller's next assertion shows the problem.
     */
    private static void waitFor(ListView list, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() != count && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void theOpponentsMessageIsUnreadUntilTheChatShowsItAndTheAnswerReachesTheServer() throws Exception {
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        long bob = server.addUser("bob", "bob@example.org", "secret", null);
        long gameId = server.startGame(alice, bob, 0, true);
        // Written by the other player, so the message counts as unread for the user who logs in
        // below.
        server.addMessage(gameId, alice, "Hi bob");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("bob");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        // The loop after the click waits for the login to finish, which is when the games have
        // been synced to the database.
        login.findViewById(R.id.login_button).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(login).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(new DatabaseHandler(context).getGame(gameId, bob).isHaveUnreadMessages());
        // The game table's row shows the badge, also after the table's own refresh.
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class,
                new Intent().putExtra(DatabaseHandler.KEY_USER_ID, bob)).setup().get();
        // About 300 rounds of idling with 5 ms sleeps give the table's own refresh time to finish
        // on real time, so the badge is checked after that refresh, not before it.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(View.VISIBLE, table.findViewById(R.id.chatNotification).getVisibility());

        Intent intent = new Intent(context, ChatActivity.class).putExtra(GameActivity.KEY_OPPONENT_ID, alice)
                .putExtra(DatabaseHandler.KEY_USER_ID, bob).putExtra(GameActivity.KEY_GAME_ID, gameId);
        // The message is already at index 0 once setup() returns, and the unread flag in the
        // database is cleared by then.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        assertEquals("Hi bob", ((QkMessage) list.getAdapter().getItem(0)).getText());
        assertFalse(new DatabaseHandler(context).getGame(gameId, bob).isHaveUnreadMessages());

        ((TextView) chat.findViewById(R.id.chat_text)).setText("Hi alice");
        // The reply is sent in the background; waitFor blocks until the list holds two entries.
        chat.findViewById(R.id.chat_send).performClick();
        waitFor(list, 2);
        assertEquals("Hi alice", ((QkMessage) list.getAdapter().getItem(1)).getText());
        // lastRequest is the latest request the server received, which after the send is the one
        // carrying the reply.
        assertEquals("Hi alice", server.lastRequest().params.get("text"));
    }
}
