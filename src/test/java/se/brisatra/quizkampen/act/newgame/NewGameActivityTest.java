/*
 * Drives the new-game menu, user search, friends, blocking, social-network friends and the share
 * screen under Robolectric, against a local StandInServer. setUp registers two users, logs the
 * first in through the real login screen and clears their games, friends and blocked players from
 * the local database. Each test clicks menu rows and dialog buttons, finding them by their visible
 * text with findText. The server answers asynchronously, so dialogWith polls until a showing
 * dialog holds an expected text, and waitFor polls until the server records a request to a path.
 * Assertions then read the request's parameters, the local database and the screens.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.facebook.login.StandInLoginActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting a game, friends and blocked players, and inviting people, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGameActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * alice and bob hold the ids that addUser returns, which the app later sends and stores.
     */
    private long alice;
    private long bob;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        alice = server.addUser("alice", "alice@example.org", "secret", null);
        // The second user gets an account id from LoginManager.accountId, which is how the
        // social-network friends list matches them in listsTheFacebookFriendsWhoPlay.
        bob = server.addUser("bob", "bob@example.org", "secret", LoginManager.accountId("bob"));

        // Logging in through the screen leaves a session and a stored user that every test relies
        // on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // Unlike the helpers below, this wait does not fail on timeout; a failed login surfaces in
        // later assertions instead.
        while (shadowOf(login).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            idle();
        }
        // The database's connections outlive a test: no games, friends or blocked players of one
        // before.
        DatabaseHandler db = new DatabaseHandler(context);
        // An empty keep-list deletes every stored game.
        db.deleteGamesNotIn(new ArrayList<Long>());
        db.removeAllFriends(alice);
        db.removeAllBlockedUsers(alice);
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Wraps InterruptedException as unchecked so that the polling helpers need no throws clause.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given text, or
     * null; partial matches do not count.
     */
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

    /** Runs the main looper until a showing dialog holds the text; returns that dialog. */
    private static Dialog dialogWith(String text) {
        // Unlike the login tests' helper, this one throws AssertionError on timeout rather than
        // returning a dialog that may be wrong.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so a dialog opened over it hides it from this
            // search.
            if (dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
            idle();
        }
        throw new AssertionError("no dialog with " + text);
    }

    /** Runs the main looper until the server has seen a request to path and the answer is in. */
    private static StandInServer.Recorded waitFor(String path, StandInServer server) {
        StandInServer.Recorded seen = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (seen == null && System.currentTimeMillis() < deadline) {
            // Only the most recent request is compared, so the path must match the last call the
            // server received.
            StandInServer.Recorded last = server.lastRequest();
            if (last != null && path.equals(last.path)) {
                seen = last;
            }
            idle();
        }
        // settle always runs, even after a match, because the answer is handled on the main looper
        // slightly later.
        settle();
        // On timeout seen is null, and the caller's read of params fails.
        return seen;
    }

    /** The answer reaches the main looper a little after the server has seen the request. */
    private static void settle() {
        // A fixed 1.5-second window of idling, with no condition to end it sooner.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    private NewGameActivity newGame(Intent extras) {
        // setClass keeps whatever extras the caller put in the intent and adds the logged-in
        // user's id.
        Intent intent = extras.setClass(context, NewGameActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice);
        return Robolectric.buildActivity(NewGameActivity.class, intent).setup().get();
    }

    /** Clicks the menu row of the screen that shows text. */
    private static void clickRow(Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.basicList);
        View row = findText(list, text);
        // Climbs from the matched text view until its parent is the list, so the whole row is
        // clicked; a text with no match ends in a NullPointerException here.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private void findBob(NewGameActivity screen) {
        clickRow(screen, "Find a player by name");
        Dialog search = dialogWith("Search");
        ((TextView) search.findViewById(R.id.newgame_search_name)).setText("bob");
        search.findViewById(R.id.custom_dialog_button_0).performClick();
        // Returns once the found player's details dialog shows, so callers can take it as the
        // latest dialog.
        dialogWith("User details");
    }

    @Test
    public void startsARandomGameInTheModeChosenAndTheGameTableShowsIt() throws Exception {
        // Enabling lifelines leaves a new-game-mode notice pending, which opening the mode
        // selector clears.
        QkSettingsHelper.setLifelinesEnabled(context, true);
        assertTrue(QkSettingsHelper.shouldShowNewGameModeNotfication(context));
        NewGameActivity screen = newGame(new Intent());

        clickRow(screen, "Random opponent");
        Dialog selector = dialogWith("Choose game mode");
        assertFalse(QkSettingsHelper.shouldShowNewGameModeNotfication(context));
        // Button 1 of the selector is sent as mode 1 and stored as GAME_MODE_LIFELINES.
        selector.findViewById(R.id.custom_dialog_button_1).performClick();
        StandInServer.Recorded start = waitFor("games/start_random_game", server);

        assertEquals("1", start.params.get("mode"));
        assertTrue(screen.isFinishing());
        DatabaseHandler db = new DatabaseHandler(context);
        // Exactly one game, because setUp deleted all earlier ones.
        assertEquals(1, db.getGames(db.getUser(alice)).size());
        assertEquals(QkGame.GAME_MODE_LIFELINES, db.getGames(db.getUser(alice)).get(0).getMode());
        // A freshly built game table reads the stored game and shows it as the user's turn.
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class,
                new Intent().putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        assertNotNull(findText(table.findViewById(R.id.list), "Your turn against"));
    }

    @Test
    public void challengesAPlayerFoundByNameWhomTheGameTableOffersToBefriend() throws Exception {
        NewGameActivity screen = newGame(new Intent());
        findBob(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.user_details_play_button).performClick();
        // Button 0 of the mode selector is sent as mode 0.
        dialogWith("Choose game mode").findViewById(R.id.custom_dialog_button_0).performClick();
        StandInServer.Recorded create = waitFor("games/create_game", server);

        // The opponent is sent by its server id as a decimal string.
        assertEquals(String.valueOf(bob), create.params.get("opponent_id"));
        assertEquals("0", create.params.get("mode"));
        // The challenged player is remembered in the settings, so the game table can offer to
        // befriend them.
        assertEquals(bob, QkSettingsHelper.getRecentlyChallengedUser(context));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNameThatNobodyHasShowsTheServersAnswerAndNoPlayer() throws Exception {
        NewGameActivity screen = newGame(new Intent());
        clickRow(screen, "Find a player by name");
        Dialog search = dialogWith("Search");
        ((TextView) search.findViewById(R.id.newgame_search_name)).setText("nobody");
        search.findViewById(R.id.custom_dialog_button_0).performClick();

        // The dialog shows the server's text, and with no player found it has no play button.
        Dialog answer = dialogWith("No player has that name.");
        assertNull(answer.findViewById(R.id.user_details_play_button));
    }

    @Test
    public void addsAndRemovesAFriend() throws Exception {
        NewGameActivity screen = newGame(new Intent());
        DatabaseHandler db = new DatabaseHandler(context);
        findBob(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.user_details_friend_button).performClick();
        waitFor("users/add_friend", server);
        // The friendship is written to the local database once the server's answer is handled.
        assertTrue(db.isFriend(alice, bob));

        clickRow(screen, "Friends");
        dialogWith("bob").findViewById(R.id.newgame_user_row).performClick();
        // Being a friend now, the details dialog offers Remove friend on the same button.
        Dialog details = dialogWith("Remove friend");
        details.findViewById(R.id.user_details_friend_button).performClick();
        waitFor("users/remove_friend", server);
        assertFalse(db.isFriend(alice, bob));
        // Removing the friend closes the details dialog.
        assertFalse(details.isShowing());
    }

    @Test
    public void aBlockedPlayerIsKeptOutOfTheListsFriendsAndGames() throws Exception {
        NewGameActivity screen = newGame(new Intent());
        DatabaseHandler db = new DatabaseHandler(context);
        findBob(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.user_details_block_button).performClick();
        waitFor("users/add_blocked", server);
        User me = db.getUser(alice);
        User blocked = db.getUser(bob);

        // Called directly with the blocked player; after settling, no friendship has been stored.
        QkPermissionsHelper.checkAddFriendPermissions(db, me, blocked, screen);
        settle();
        assertFalse(db.isFriend(alice, bob));

        clickRow(screen, "Suggested opponents");
        // The suggested list is awaited by a row that is always present, then checked for the
        // absence of the blocked player.
        Dialog suggested = dialogWith("Quizbot");
        assertNull(findText(suggested.getWindow().getDecorView(), "bob"));

        // Opening the mode selector for a blocked player shows a refusal instead, and the screen
        // stays open.
        QkPermissionsHelper.openGameModeSelector(screen, me, blocked, db);
        dialogWith("You have blocked this player.");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listsTheFacebookFriendsWhoPlay() throws Exception {
        NewGameActivity screen = newGame(new Intent());
        clickRow(screen, "Facebook friends");
        // Sign-in is started for a result, so it is read from the for-result queue.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(StandInLoginActivity.class.getName(), signIn.getComponent().getClassName());

        StandInLoginActivity facebook = Robolectric.buildActivity(StandInLoginActivity.class, signIn).setup().get();
        ((TextView) facebook.findViewById(android.R.id.edit)).setText("alice");
        facebook.findViewById(android.R.id.button1).performClick();
        // Feeds the sign-in's result back to the new-game screen, which then asks the server for
        // friends who play.
        shadowOf(screen).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());

        dialogWith("bob (bob on Facebook)");
    }

    @Test
    public void invitesSomeoneElseInsteadOfAnInactivePlayer() throws Exception {
        Intent intent = new Intent(context, ShareActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice)
                .putExtra(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER, true);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertEquals("Invite someone else to play", ((TextView) share.findViewById(R.id.share_title)).getText().toString());

        share.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the inviting user.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));
    }
}
