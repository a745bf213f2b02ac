/*
 * Tests the ad debug controls end to end against StandInServer. After logging in, the test
 * captures the activity that login starts, builds the game table from that intent, and reads the
 * banner report from the log view placed last under the table's parent. It then opens the game
 * screen for the server's game, loads and shows an interstitial through the first two controls,
 * and reads the interstitial report from the third. The 60 second test timeout bounds the whole
 * flow, including the 10 second wait for login.
 */
package se.brisatra.quizkampen.flavours;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "cmo" build type (mvn -Pcmo): the ad debug controls on the game table and the game screen,
 * with the test ad units.
 */
@RunWith(RobolectricTestRunner.class)
public class CmoAdsTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test(timeout = 60000)
    public void theAdLogsShowTheTestUnitsBannerAndTheInterstitialThatTheControlsLoadAndShow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        long gameId = server.startGame(alice, server.botId(), 0, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        Intent start;
        long deadline = System.currentTimeMillis() + 10000;
        // Login's next started activity carries the intent the game table is built from. Polling
        // stops once it appears.
        while ((start = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }

        // The game table's log, last under it, has the banner's report.
        ViewGroup table = (ViewGroup) Robolectric.buildActivity(GameTableActivity.class, start).setup().get()
                .findViewById(R.id.game_table_parent);
        String log = ((TextView) table.getChildAt(table.getChildCount() - 1)).getText().toString();
        assertTrue(log, log.contains("SUCCESSFUL LOAD") && log.contains("stand-in-banner-cmo"));

        // The game screen's controls: load, show, and the log.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class)
                .putExtra(DatabaseHandler.KEY_GAME_ID, gameId).putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        // Child 0 loads an interstitial, child 1 shows it, and child 2 is the log.
        ViewGroup controls = (ViewGroup) game.findViewById(R.id.cmo_controls);
        controls.getChildAt(0).performClick();
        // Idling lets the load callback write its report before the log is read.
        shadowOf(getMainLooper()).idle();
        log = ((TextView) controls.getChildAt(2)).getText().toString();
        assertTrue(log, log.contains("SUCCESSFUL INTERSTITIAL LOAD") && log.contains("game-interstitial-cmo"));
        controls.getChildAt(1).performClick();
        // Showing the interstitial brings up a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
