/*
 * Walks the start, account-creation and login screens under Robolectric, against a local
 * StandInServer bound to the port of the app's configured server URL. Each test builds an
 * activity, fills its fields and clicks. It then spins the main looper through nextStarted or
 * dialogWhenShown until the server's asynchronous answer has started another activity or shown a
 * dialog. setUp registers one user before every test, and tearDown stops the server and closes the
 * database. The stored-user test first logs in within the same method, so a later start finds a
 * saved session.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import com.facebook.login.StandInLoginActivity;

import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the login screens against the stand-in server, as a user goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric's application context; resource strings and the app database are read
        // through it.
        context = RuntimeEnvironment.getApplication();
        // Reusing the port of server_url lets the app's own client reach the local server without
        // changing its configuration.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        // This user has no external account id (null last argument), so it can sign in by name or
        // email and password only.
        server.addUser("alice", "alice@example.org", "secret", null);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees the port for the next setUp.
        server.stop();
        new DatabaseHandler(context).close();
    }

    /** Runs the main looper until the activity has started another one, which it returns. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // The wait is bounded at ten seconds; on timeout the method returns null and the caller's
        // getComponent call fails.
        long deadline = System.currentTimeMillis() + 10000;
        Intent next;
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call yields the
        // next started activity.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            // Idling runs the tasks posted to the main looper, and the short sleep gives
            // background network threads time to post the answer.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return next;
    }

    private static Dialog dialogWhenShown() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // A dialog that exists but is not yet showing does not end the wait; on timeout the latest
        // dialog, possibly null or hidden, is returned.
        while ((ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theStartShowsTheLoginScreenWhoseHelpOpensTheHelpPage() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and animations
        // are live.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(QkSettingsHelper.getFontSize(main) >= 0);
        assertNotNull(main.findViewById(R.id.qk_logo));
        assertNotNull(main.findViewById(R.id.loginImageButton));
        // The wrapper holds exactly one child, the sign-in button that
        // aFirstFacebookLoginAsksForAName clicks.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.newAccountFacebookImageButtonWrapper)).getChildCount());
        assertNotNull(main.findViewById(R.id.loginscreen_spinsun_left).getAnimation());

        ViewGroup wrapper = (ViewGroup) main.findViewById(R.id.main_wrapper_view);
        // The help link is found by position as the wrapper's last child, not by id.
        TextView help = (TextView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        assertEquals(" ?", help.getText().toString());
        help.performClick();
        Intent web = nextStarted(main);
        assertEquals(QkWebActivity.class.getName(), web.getComponent().getClassName());
        // The help page URL is the server's base URL followed by help?app=1.
        assertEquals(server.url() + "help?app=1", web.getStringExtra("KEY_URL"));
    }

    @Test
    public void creatingAnAccountOpensTheGameTable() throws Exception {
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.create_name)).setText("bob");
        ((TextView) create.findViewById(R.id.create_email)).setText("bob@example.org");
        ((TextView) create.findViewById(R.id.create_password)).setText("pwd");
        // The click sends the new account to the server, and the game table starts only after its
        // answer.
        create.findViewById(R.id.create_button).performClick();

        Intent table = nextStarted(create);
        assertEquals(GameTableActivity.class.getName(), table.getComponent().getClassName());
        // A missing extra reads as 0, which would make the name check below fail.
        long userId = table.getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        assertEquals("bob", new DatabaseHandler(context).getUser(userId).getName());
        assertEquals(userId, new DatabaseHandler(context).getSettings().getCurrentUserID());
        // The screen sets result code 1 and finishes itself after opening the game table.
        assertEquals(1, shadowOf(create).getResultCode());
        assertTrue(create.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersPopupAndTheRightOneLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice@example.org");
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();

        // A rejected login shows a dialog whose title is the text the server sent back, and no
        // activity is started.
        Dialog popup = dialogWhenShown();
        assertEquals("Wrong name or password", ((TextView) popup.findViewById(R.id.custom_dialog_title)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(GameTableActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void aStoredUserLogsInAgainUnlessTheServerDeniesAccess() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        // The returned intent is discarded; what matters is that the login stored the user and its
        // session.
        nextStarted(login);
        QkRefreshGametableHelper.setPrepareFullRefresh(context);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a stored user and a live session, the start screen goes straight to the game table.
        assertEquals(GameTableActivity.class.getName(), nextStarted(again).getComponent().getClassName());

        // Without its session the server denies access: the stored user is forgotten and the
        // login screen shows.
        QkGaeApiClient.getInstance(context).clearCookies();
        QkRefreshGametableHelper.setPrepareFullRefresh(context);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        // On denial no activity starts; the start screen shows its login button instead, so the
        // wait polls for that view.
        while (denied.findViewById(R.id.loginImageButton) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull(denied.findViewById(R.id.loginImageButton));
        // Denial also removes the stored settings, so getSettings returns null.
        assertNull(new DatabaseHandler(context).getSettings());
    }

    @Test
    public void aFirstFacebookLoginAsksForAName() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.newAccountFacebookImageButtonWrapper)).getChildAt(0).performClick();

        Intent language = nextStarted(main);
        assertEquals(SelectLanguageActivity.class.getName(), language.getComponent().getClassName());
        // receiveResult delivers RESULT_OK as if a language had been chosen, after which the start
        // screen opens sign-in.
        shadowOf(main).receiveResult(language, Activity.RESULT_OK, null);

        Intent signIn = nextStarted(main);
        assertEquals(StandInLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in activity is built from the very intent the start screen sent, so its result
        // matches that request.
        StandInLoginActivity facebook = Robolectric.buildActivity(StandInLoginActivity.class, signIn).setup().get();
        ((TextView) facebook.findViewById(android.R.id.edit)).setText("Carol");
        facebook.findViewById(android.R.id.button1).performClick();
        // The sign-in's own result code and intent are handed back to the start screen, as the
        // system would do.
        shadowOf(main).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());

        Intent choose = nextStarted(main);
        assertEquals(ChooseUserNameActivity.class.getName(), choose.getComponent().getClassName());
        // A first sign-in has no account on the server yet, so a name is asked for, and the email
        // returned by sign-in is passed along.
        assertEquals("carol@example.org", choose.getStringExtra("email"));
    }
}
