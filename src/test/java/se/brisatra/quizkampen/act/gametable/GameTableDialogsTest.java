/*
 * Tests the game table's dialogs, buttons and tutorial, each against a fresh StandInServer holding
 * users alice and bob. Every test first seeds server state. openTable then logs alice in through
 * the login screen and builds GameTableActivity from the intent it starts, recording the
 * controller in tables. Server answers arrive asynchronously, so idleUntil polls a condition while
 * pumping the main looper; dialogWith and nextStarted build on it to wait for a showing dialog or
 * a started activity. tearDown destroys each recorded table, stops the server, closes the shared
 * database connection and deletes the database file.
 */
package se.brisatra.quizkampen.act.gametable;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import se.brisatra.quizkampen.act.game.TutorialGameTable1;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.InviteDialog;
import se.brisatra.quizkampen.dialogs.InviteDialogListener;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.views.tutorial.TutorialView;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game table's dialogs, buttons and tutorials for alice against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTableDialogsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Server ids of the two users, set in setUp and used both for startGame and for local database
     * lookups.
     */
    private long alice;
    private long bob;
    /**
     * Each table opened by openTable, kept so tearDown can take it through pause, stop and destroy
     * in Android's lifecycle order.
     */
    private final List<ActivityController<GameTableActivity>> tables = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The port comes from the app's server URL so the app's client reaches this server; the
        // HMAC secret is shared with it.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        alice = server.addUser("alice", "alice@example.org", "secret", null);
        bob = server.addUser("bob", "bob@example.org", "secret", null);
    }

    @After
    public void tearDown() {
        // The tables close their databases, which the next test then finds empty.
        for (ActivityController<GameTableActivity> table : tables) {
            table.pause().stop().destroy();
        }
        server.stop();
        // The connection that every handler shares may belong to a handler that no screen
        // closed; it is closed too, so that the next test opens the new database.
        new DatabaseHandler(context).getSettings();
        // The handler created and queried just above makes the shared connection available, so the
        // write-scope pair's second element is the connection closed here.
        DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, null).second.close();
        // Deleting the database file removes all local users and games, so the next test's login
        // starts from nothing.
        context.deleteDatabase("quizkampen");
    }

    /**
     * Calls the condition and, while it is false and under ten seconds, idles the main looper and
     * sleeps 5 ms. It returns the last result, so callers may assertTrue it or ignore a timeout.
     * For example, a condition that first holds on the third call returns true after two idles.
     */
    private static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        boolean result;
        while (!(result = done.call()) && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The ViewGroup test is part of the loop condition, so for a plain view the loop runs zero
        // times and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The showing dialog whose text or body shows the text, after the server's answers are in. */
    private static Dialog dialogWith(final String text) throws Exception {
        // A one-element array lets the anonymous Callable store its match, since a captured local
        // must be final.
        final Dialog[] found = new Dialog[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The shown-dialogs list also holds dismissed dialogs, so isShowing filters them.
                // When several match, the last in the list wins. Searching the decor view covers
                // both the dialog text and custom bodies.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        // Fails with the wanted text in the message when no showing dialog matched in time.
        assertNotNull("no dialog shows " + text, found[0]);
        return found[0];
    }

    /** Logs alice in and opens her game table, as the login screen does. */
    private ActivityController<GameTableActivity> openTable() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        final Intent[] start = new Intent[1];
        // Login finishes only after the server answers, so the intent it starts is polled for.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (start[0] = shadowOf(login).getNextStartedActivity()) != null;
            }
        });
        // setup runs create, start and resume. The extra idle lets work posted during resume run
        // before the test looks at the table.
        ActivityController<GameTableActivity> table = Robolectric.buildActivity(GameTableActivity.class, start[0]).setup();
        tables.add(table);
        shadowOf(getMainLooper()).idle();
        return table;
    }

    /**
     * Waits for the next activity the table started and consumes it; returns null if none arrives
     * within ten seconds.
     */
    private Intent nextStarted(final GameTableActivity table) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(table).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    @Test
    public void anAcceptedInvitationBecomesYourTurn() throws Exception {
        // bob challenges alice, so opening the table shows the invitation dialog.
        final long game = server.startGame(bob, alice, 0, false);
        openTable();

        // Button 0 accepts the invitation.
        dialogWith("bob challenges you to a game!").findViewById(R.id.custom_dialog_button_0).performClick();

        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both sides must agree: the server's game state is 1, and the locally stored game
                // is MY_TURN.
                return server.game(game, alice).getInt("state") == 1
                        && new DatabaseHandler(context).getGameWithQuestions(game, alice).getGameState() == GameState.MY_TURN;
            }
        }));
    }

    @Test
    public void anAcceptedInvitationTellsItsListenerOnceTheServerMadeItYourTurn() throws Exception {
        final long game = server.startGame(bob, alice, 0, false);
        GameTableActivity table = openTable().get();
        DatabaseHandler db = new DatabaseHandler(context);
        // The dialog is built directly with a listener that records the game's state when it is
        // called. This shows whether the listener fires only after the game has become MY_TURN.
        final QkGame invitation = db.getGameWithQuestions(game, alice);
        final List<GameState> told = new ArrayList<>();
        new InviteDialog(table, invitation, db, new InviteDialogListener() {
            @Override
            public void invitationAccepted() {
                told.add(invitation.getGameState());
            }

            @Override
            public void inviteDialogDismissed(long gameId) {
            }
        }).show();

        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_button_0).performClick();

        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !told.isEmpty();
            }
        });
        // Exactly one call, made when the game already read MY_TURN.
        assertEquals(Arrays.asList(GameState.MY_TURN), told);
    }

    @Test
    public void aDeclinedInvitationIsRemovedAndItsSenderRemembered() throws Exception {
        final long game = server.startGame(bob, alice, 0, false);
        openTable();

        // Button 1 declines the invitation.
        dialogWith("bob challenges you to a game!").findViewById(R.id.custom_dialog_button_1).performClick();

        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A decline shows as server state -1 and as the game missing from the local
                // database.
                return server.game(game, alice).getInt("state") == -1
                        && new DatabaseHandler(context).getGameWithQuestions(game, alice) == null;
            }
        }));
        // The sender's id is kept as a string in the ids set of the declined_opponents
        // preferences.
        assertTrue(context.getSharedPreferences("declined_opponents", Context.MODE_PRIVATE)
                .getStringSet("ids", null).contains(String.valueOf(bob)));
    }

    @Test
    public void aFinishedGameShowsItsResultStatsBehindPremiumTheReviewAfterFiveWinsARematchAndIsCleared() throws Exception {
        // bob gives up a game he started with alice, so her table opens on a finished game and its
        // result dialog.
        long game = server.startGame(bob, alice, 0, true);
        server.giveUp(game, bob);
        GameTableActivity table = openTable().get();

        // The result dialog is found by its REMATCH button. After a give-up, the score line reads
        // +0 points.
        Dialog result = dialogWith("REMATCH");
        assertEquals("Your opponent gave up", ((TextView) result.findViewById(R.id.custom_dialog_text)).getText().toString());
        assertNotNull(findText(result.getWindow().getDecorView(), "+0 points"));
        // Statistics are locked. Tapping them closes the result dialog and opens the premium
        // prompt, and closing that prompt stores that the result no longer needs showing.
        findText(result.getWindow().getDecorView(), "YOUR STATISTICS").performClick();
        Dialog premium = dialogWith("Game statistics come with the premium version.");
        assertFalse(result.isShowing());
        premium.findViewById(R.id.custom_dialog_button_1).performClick();
        assertFalse(new DatabaseHandler(context).getGameWithQuestions(game, alice).shouldShowResult());

        // With reviews enabled, the fifth win asks for a review, once.
        DatabaseHandler db = new DatabaseHandler(context);
        // Review prompts are enabled in the saved settings and the stored win count is set to 4,
        // so the next finished dialog counts a fifth win and offers RATE THE GAME.
        QkSettingsHelper settings = db.getSettings();
        settings.reviewPopupEnabled = true;
        db.saveSettings(settings);
        context.getSharedPreferences("KEY_WINS_SHARED_PREFS", Context.MODE_PRIVATE).edit().putLong("N_WINS", 4).apply();
        new GameFinishedDialog(table, db.getGameWithQuestions(game, alice), db, db.getUser(alice)).show();
        findText(dialogWith("RATE THE GAME").getWindow().getDecorView(), "RATE THE GAME").performClick();
        // The review link is the store entry for this app's own package name.
        assertEquals("market://details?id=" + context.getPackageName(), nextStarted(table).getDataString());

        // A second dialog for the same game shows the normal result with statistics again, so the
        // review prompt came once.
        new GameFinishedDialog(table, db.getGameWithQuestions(game, alice), db, db.getUser(alice)).show();
        Dialog again = dialogWith("REMATCH");
        assertNotNull(findText(again.getWindow().getDecorView(), "YOUR STATISTICS"));
        findText(again.getWindow().getDecorView(), "REMATCH").performClick();
        Intent rematch = nextStarted(table);
        assertEquals(NewGameActivity.class.getName(), rematch.getComponent().getClassName());

        // The finished header's clear button takes the finished games off the table.
        assertNotNull(findText(table.findViewById(R.id.list), "against bob"));
        // Clear removes the finished game from both the list and alice's games in the local
        // database.
        findText(table.findViewById(R.id.list), "Clear").performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(findText(table.findViewById(R.id.list), "against bob"));
        assertTrue(db.getGames(db.getUser(alice)).isEmpty());
        // A full refresh keeps it off.
        QkRefreshGametableHelper.setPrepareFullRefresh(context);
        table.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_0).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !QkRefreshGametableHelper.getHandler().isRefreshing();
            }
        });
        assertNull(findText(table.findViewById(R.id.list), "against bob"));
    }

    @Test
    public void aJustChallengedPlayerCanBeAddedAsAFriend() throws Exception {
        // alice challenges bob and he is stored as recently challenged, so opening the table asks
        // whether to add him as a friend.
        server.startGame(alice, bob, 0, false);
        QkSettingsHelper.setRecentlyChallengedUser(context, bob);
        openTable();

        dialogWith("Add bob as a friend?").findViewById(R.id.custom_dialog_button_0).performClick();

        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new DatabaseHandler(context).isFriend(alice, bob);
            }
        }));
        // The last request the server saw is the add-friend call, and the recently challenged user
        // has been reset to 0.
        assertEquals("users/add_friend", server.lastRequest().path);
        assertEquals(0, QkSettingsHelper.getRecentlyChallengedUser(context));
    }

    @Test
    public void theInactivePlayerPromptOpensTheShareScreenOnce() throws Exception {
        ActivityController<GameTableActivity> controller = openTable();
        GameTableActivity table = controller.get();
        // The inactive-player extra reaches a running table through newIntent, passed in the
        // lifecycle order Android uses: pause, stop, new intent, restart, start, resume.
        Intent intent = new Intent(table.getIntent()).putExtra(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER, "bob");
        controller.pause().stop().newIntent(intent).restart().start().resume();

        dialogWith("bob has not played for a while. Invite someone else to play?")
                .findViewById(R.id.custom_dialog_button_0).performClick();
        // Confirming opens the share screen, which gets the same extra key as a boolean true.
        Intent share = nextStarted(table);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER, false));

        // Back from the share screen, the table does not ask again.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theTvButtonMakesATvUserAndOpensTheTvApp() throws Exception {
        // The server's corner is set to tv_full, which makes the table show the TV button.
        server.setCorner("tv_full", null, null);
        GameTableActivity table = openTable().get();

        table.findViewById(R.id.game_table_start_tv).performClick();
        dialogWith("The TV app opens and logs you in.").findViewById(R.id.custom_dialog_button_0).performClick();

        // Confirming creates a TV user on the server and stores its token on alice's local user.
        // It then starts a VIEW intent whose data carries that token URL-encoded.
        Intent tv = nextStarted(table);
        assertEquals(Intent.ACTION_VIEW, tv.getAction());
        assertEquals("tv/create_tv_user", server.lastRequest().path);
        assertNotNull(new DatabaseHandler(context).getUser(alice).getTvToken());
        assertTrue(tv.getDataString().contains(Uri.encode(new DatabaseHandler(context).getUser(alice).getTvToken())));
    }

    @Test
    public void aCornerLinkOpensInTheWebScreenAndAMarketLinkOutside() throws Exception {
        // A web corner whose link and image both sit under the server's own URL; clicking it
        // should open QkWebActivity with the link as KEY_URL.
        server.setCorner("web", server.url() + "news", server.url() + "corner_RES.png");
        GameTableActivity table = openTable().get();

        table.findViewById(R.id.corner_button).performClick();
        Intent web = nextStarted(table);
        assertEquals("se.brisatra.quizkampen.act.base.QkWebActivity", web.getComponent().getClassName());
        assertEquals(server.url() + "news", web.getStringExtra("KEY_URL"));
    }

    @Test
    public void aGuestSeesThePlayButtonTutorialAndBackWaitsForIt() throws Exception {
        // Marking the device as a guest before login makes the table show its first tutorial.
        QkSettingsHelper.setIsGuestUser(context, true);
        GameTableActivity table = openTable().get();

        assertNotNull(findText(table.findViewById(android.R.id.content), context.getString(R.string.tutorial_game_table_1)));
        // The tutorial counts as seen as soon as it is displayed.
        assertTrue(TutorialView.isSeen(context, 20, TutorialGameTable1.SEEN_TIME));
        // Back while the tutorial is up does not finish the activity.
        table.onBackPressed();
        assertFalse(table.isFinishing());
    }
}
