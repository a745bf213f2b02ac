/*
 * Tests two login paths without the password form, each against a StandInServer started fresh with
 * the user alice. The guest test names a player on NewGameTableUserActivity, then checks the
 * started game table and the locally stored user. The PIN test asks the server to send a login PIN
 * through QkApiWrapper, enters StandInServer.PIN on PinInputActivity, and checks the opened table
 * and a local broadcast telling the start screen to finish. It then waits until tokenizeUrl starts
 * adding the company token.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guest play (product 1) and the enterprise PIN login and company settings (product 2) against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestAndPinLoginTest {

    /**
     * Assigned in setUp along with server; tearDown stops the server and closes the database.
     */
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        server.addUser("alice", "alice@example.org", "secret", null);
    }

    @After
    public void tearDown() {
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Polls for the activity's next started intent for up to ten seconds, idling the main looper
     * between tries. It returns null on timeout, which the callers' asserts then hit.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return next;
    }

    @Test
    public void aGuestNamesThePlayerAndPlays() throws Exception {
        NewGameTableUserActivity guest = Robolectric.buildActivity(NewGameTableUserActivity.class).setup().get();
        ((TextView) guest.findViewById(R.id.guest_name)).setText("dora");
        guest.findViewById(R.id.play_button).performClick();

        Intent table = nextStarted(guest);
        assertEquals(GameTableActivity.class.getName(), table.getComponent().getClassName());
        // The started table's user id extra points to a local user stored under the name just
        // typed.
        assertEquals("dora", new DatabaseHandler(context).getUser(table.getLongExtra(DatabaseHandler.KEY_USER_ID, 0)).getName());
        // The guest screen sets result code 1 when it hands over to the table.
        assertEquals(1, shadowOf(guest).getResultCode());
    }

    @Test
    public void theEmailedPinLogsInAndClosesTheStartScreen() throws Exception {
        final List<Intent> received = new ArrayList<Intent>();
        // Collects every local broadcast whose action is PinInputActivity's class name, the
        // channel checked below for the finish request.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(PinInputActivity.class.getName()));
        // The request runs synchronously through execute; the server's JSON body must contain
        // pin_sent.
        assertTrue(QkApiWrapper.getInstance(context).requestLoginPin("alice@example.org").execute().body().has("pin_sent"));

        Intent start = new Intent(context, PinInputActivity.class).putExtra(PinInputActivity.KEY_EMAIL_ADDRESS, "alice@example.org");
        PinInputActivity pin = Robolectric.buildActivity(PinInputActivity.class, start).setup().get();
        ((TextView) pin.findViewById(R.id.pin_input)).setText(StandInServer.PIN);
        pin.findViewById(R.id.pin_login_button).performClick();

        Intent table = nextStarted(pin);
        assertEquals("alice", new DatabaseHandler(context).getUser(table.getLongExtra(DatabaseHandler.KEY_USER_ID, 0)).getName());
        // One more idle delivers the queued broadcast. Exactly one must arrive, with
        // KEY_ACTION_FINISH true.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra(MainActivity.KEY_ACTION_FINISH, false));

        // The company's settings: its links carry its token.
        QkEnterpriseConfigurationHelper company = QkEnterpriseConfigurationHelper.getInstance(context);
        // After loadCompanyLogo is called, tokenizeUrl returns its input unchanged until the
        // company's token is known, so the loop waits for any change.
        company.loadCompanyLogo(context, new ImageView(context), false);
        long deadline = System.currentTimeMillis() + 10000;
        while (company.tokenizeUrl("/help?app=1").equals("/help?app=1") && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Since the URL already has a query, the token is appended with an ampersand.
        assertEquals("/help?app=1&token=standin-company", company.tokenizeUrl("/help?app=1"));
    }
}
