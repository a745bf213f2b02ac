package se.brisatra.quizkampen.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the game table registers the device with the server, and a push message shows a
 * notification and refreshes the game table, which then clears the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<GameTableActivity> table;

    /**
     * Expects the test to have set both table and server. It ends the table's activity in
     * lifecycle order before the server stops.
     */
    @After
    public void tearDown() {
        table.pause().stop().destroy();
        server.stop();
        new DatabaseHandler(context).close();
    }

    /**
     * Keeps running queued main-looper tasks for a fixed wall-clock time, sleeping 5 ms between
     * passes so that other threads can post their results. It always waits the full time, even
     * when nothing is left to run.
     */
    private static void idleUntil(long deadline) throws InterruptedException {
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void theTableRegistersAndAPushShowsANotificationAndRefreshesItsGame() throws Exception {
        // Started on the port of the app's server_url and given the app's hmac_secret, so the
        // app's own client reaches it as configured.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        long alice = server.addUser("alice", "alice@example.org", "secret", null);
        // A game between the user and the server's bot; its id is what the push and the later
        // fetch carry.
        long gameId = server.startGame(alice, server.botId(), 0, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_name)).setText("alice");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret");
        // The login result arrives later, so the loop below pumps the looper for up to 10 s until
        // the login screen starts its next activity. That activity's intent then opens the game
        // table.
        login.findViewById(R.id.login_button).performClick();
        Intent start = null;
        long deadline = System.currentTimeMillis() + 10000;
        while ((start = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        table = Robolectric.buildActivity(GameTableActivity.class, start).setup();
        // Half a second of looper time for the table's start-up, which includes starting the
        // registration service checked next.
        idleUntil(System.currentTimeMillis() + 500);

        // Registration: the table starts the service, which hands the push token to the server.
        Intent registration = shadowOf(context).getNextStartedService();
        assertEquals(QkRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the registration service
        // and calls onHandleIntent itself.
        Robolectric.buildIntentService(QkRegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        // The token is fetched the same way again, to compare it with what the server received and
        // what the settings stored.
        String token = InstanceID.getInstance(context).getToken(QkAbstractApiClient.SENDER_ID, "GCM");
        assertEquals("users/add_device_token_android", server.lastRequest().path);
        assertEquals(token, server.lastRequest().params.get("device_token"));
        assertEquals(token, QkSettingsHelper.getRegistrationId(context));

        // A push about a game: a notification, the game to refresh and the broadcast.
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", QkAbstractApiClient.SENDER_ID)
                .putExtra("game_id", String.valueOf(gameId)).putExtra("message", "Quizbot has played");
        QkGcmListenerService service = Robolectric.buildService(QkGcmListenerService.class, push).create().get();
        // The push is delivered by calling onStartCommand directly. The notification, the queued
        // game id and the REFRESH_GAMES_INTENT broadcast are all expected before the looper runs
        // again.
        service.onStartCommand(push, 0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Quizbot has played", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(String.valueOf(gameId), QkSettingsHelper.getGameRefreshList(context).getString(0));
        assertEquals(GameTableActivity.REFRESH_GAMES_INTENT, shadowOf(context).getBroadcastIntents().get(0).getAction());

        // The table hears it, fetches that game and clears the notifications.
        deadline = System.currentTimeMillis() + 10000;
        // Pumps the looper for up to 10 s until the server's most recent request is the short
        // games fetch, whose gids must be the pushed game's id.
        while (!"games/short_games".equals(server.lastRequest().path) && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(String.valueOf(gameId), server.lastRequest().params.get("gids"));
        // A further 300 ms lets the table finish handling the fetch, after which no notification
        // is left and the refresh list is empty.
        idleUntil(System.currentTimeMillis() + 300);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(0, QkSettingsHelper.getGameRefreshList(context).length());

        // A push with no game asks for the whole table.
        service.onStartCommand(new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("message", "News"), 0, 2);
        // Broadcasts are recorded in order, so index 1 is the one sent by this second push.
        assertEquals(GameTableActivity.REFRESH_GAMETABLE_INTENT, shadowOf(context).getBroadcastIntents().get(1).getAction());
    }
}
