/*
 * Sets up a lite app on the device holding alice's server session, then starts MainActivity of the
 * premium build. The test waits up to 10 seconds for MainActivity to start another activity. It
 * expects the game table, opened for alice, without any login input.
 */
package se.brisatra.quizkampen.flavours;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.device.LiteAppStandIn;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium app (mvn -Ppremium): with no user of its own it logs in as the lite app's user.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumAppTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePremiumAppTakesTheLiteAppsUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri url = Uri.parse(context.getString(R.string.server_url));
        server = StandInServer.start(url.getPort(), context.getString(R.string.hmac_secret));
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        // The installed lite app holds alice's id, a session opened on the server, and the
        // server's host.
        LiteAppStandIn.install(context, alice, server.openSession(alice), url.getHost());
        // This check fails early if the build under test is not the premium app.
        assertTrue(QkSettingsHelper.isPremiumApp(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        Intent table;
        while ((table = shadowOf(main).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull(table);
        assertEquals(GameTableActivity.class.getName(), table.getComponent().getClassName());
        // A missing user-id extra would read as 0 and fail the comparison with alice's id.
        assertEquals(alice, table.getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
    }
}
