/*
 * Follows a finished game into the brag screen and through to the share intent, against
 * StandInServer. setUp starts the server on the port of the app's server_url resource, so the
 * app's own requests reach it. It also registers a share target with Robolectric's package manager
 * for ACTION_SEND of images. The test logs in so the database holds the game, then opens
 * GameActivity with the "brag" extra. GameActivity writes a screenshot and starts BragActivity
 * with its path. BragActivity lists the registered target, and clicking it must start a send
 * intent to that package with the screenshot attached. tearDown stops the server and closes the
 * database.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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

import java.io.File;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bragging about a won game: the screenshot, the apps that can share it and the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class BragActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The secret is the app's own hmac_secret resource, the same one the app reads.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.share";
        share.activityInfo.name = "com.example.share.ShareActivity";
        share.nonLocalizedLabel = "Share";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), share);
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the string.
     * contentEquals compares the characters of any CharSequence, styled or not. Only ViewGroups
     * are descended into, because the loop condition checks the type on every pass. Returns null
     * when nothing matches, which the waiting loop below relies on.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aWonGamesScreenshotIsSharedWithTheAppChosen() throws Exception {
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        long gameId = server.startGame(alice, server.botId(), 0, true);
        server.finishGame(gameId);
        // Logging in syncs the user's games into the database; the loop waits until the login
        // screen starts its next activity or ten real seconds pass. Each pass idles the main
        // looper and then sleeps 5 ms so work on other threads can move on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(login).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        // As the game table opens a won game to brag about it.
        Intent intent = new Intent(context, GameActivity.class).putExtra(DatabaseHandler.KEY_GAME_ID, gameId)
                .putExtra(DatabaseHandler.KEY_USER_ID, alice).putExtra("brag", true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Half a second on the looper's clock lets the game screen take its screenshot and start
        // the brag screen.
        shadowOf(getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        Intent bragIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(BragActivity.class.getName(), bragIntent.getComponent().getClassName());
        // The extra names a screenshot file that has already been written and is not empty.
        assertTrue(new File(bragIntent.getStringExtra(BragActivity.KEY_SCREENSHOT)).length() > 0);

        BragActivity brag = Robolectric.buildActivity(BragActivity.class, bragIntent).setup().get();
        deadline = System.currentTimeMillis() + 10000;
        // The list of share targets fills in later, so the loop waits for the "Share" label to
        // appear.
        while (findText(brag.getWindow().getDecorView(), "Share") == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        ((View) findText(brag.getWindow().getDecorView(), "Share").getParent().getParent()).performClick();
        Intent shared = shadowOf(brag).getNextStartedActivity();
        assertEquals("com.example.share", shared.getComponent().getPackageName());
        // The text names the game's opponent, the bot that the game was started against.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Quizbot"));
        // The stream is a file URI built from the same screenshot path that the game screen handed
        // over.
        assertEquals(Uri.fromFile(new File(bragIntent.getStringExtra(BragActivity.KEY_SCREENSHOT))),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
