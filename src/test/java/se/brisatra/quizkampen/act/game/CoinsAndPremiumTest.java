/*
 * Tests coin purchases, premium gifts and the ads after a round against StandInServer and the
 * InAppBillingService class, whose paid flag is set per product. setUp starts the server and
 * creates a game between a new user and the server's bot. It then logs in through QkApiWrapper
 * directly and stores the answer through QkGaeJsonHelper, which yields the local user id every
 * activity here is opened with. idleUntil polls a Condition on real time and fails the test when
 * it does not hold in time. Purchases are followed through the database and the server's last
 * request. Ads are followed through the latest dialog and popup window.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coins bought in the coins store against the billing stand-in and the stand-in server, the
 * premium popup or the interstitial after a round, and the game table's banner offline.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinsAndPremiumTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * One handler is shared by setUp, the tests and tearDown, which closes it.
     */
    private DatabaseHandler db;
    private long alice;
    private long gameId;

    /**
     * A check that idleUntil polls; the anonymous classes that implement it read the test's final
     * locals and fields.
     */
    private interface Condition {
        boolean holds();
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        db = new DatabaseHandler(context);
        gameId = server.startGame(server.addUser("alice", "alice@example.org", "secret", null), server.botId(), 0, true);
        // A one-element array lets the anonymous callback hand the login answer back to setUp,
        // since a captured local must be final.
        final JSONObject[] answer = new JSONObject[1];
        QkApiWrapper.getInstance(context).login("alice", "secret").enqueue(new QkErrorAgnosticCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                answer[0] = body;
            }
        });
        // The callback runs on the main looper, which only advances while idleUntil idles it.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return answer[0] != null;
            }
        });
        // saveUserRequest returns the id under which the user was stored locally, and the tests
        // pass it as KEY_USER_ID.
        alice = QkGaeJsonHelper.saveUserRequest(context, answer[0], db);
    }

    @After
    public void tearDown() {
        // The paid flag is set through a static call, so it outlives the test and is reset here
        // for the next one.
        InAppBillingService.setPaid("coins_100", false);
        server.stop();
        db.close();
    }

    /**
     * Unlike the waiting loops in the other tests, this one asserts at the end, so a condition not
     * met within ten seconds fails with "not in time".
     */
    private static void idleUntil(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("not in time", condition.holds());
    }

    /**
     * Reads the text of the most recently shown dialog; it fails if no dialog has been shown or
     * the latest one lacks custom_dialog_text.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text)).getText().toString();
    }

    @Test
    public void theSettingsStoreSaysAnUnpaidPurchaseAndSyncsAPaidOne() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        // The bank is opened first, which brings the coin bundles into view.
        settings.findViewById(R.id.lifeline_bank).performClick();
        settings.findViewById(R.id.coins_bundle).performClick();
        // While unpaid, the store shows the not-paid message and stores no purchase.
        assertEquals(context.getString(R.string.iap_not_paid_mess), dialogText());
        assertFalse(db.hasAnyPurchase());

        // A paid purchase goes to the server, which refuses it: it is said and forgotten.
        InAppBillingService.setPaid("coins_100", true);
        // A paid purchase is stored and sent; the wait below ends once the server's refusal has
        // removed it again.
        settings.findViewById(R.id.coins_bundle).performClick();
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return !db.hasAnyPurchase();
            }
        });
        assertEquals("users/add_coins_android", server.lastRequest().path);
        // The "data" parameter carries the purchase's JSON, so the product id appears in it.
        assertTrue(server.lastRequest().params.get("data").contains("\"productId\":\"coins_100\""));
        assertEquals("The purchase could not be verified.", dialogText());

        // One that does not reach the server stays, and the banks show the warning triangle.
        server.stop();
        settings.findViewById(R.id.coins_bundle).performClick();
        final ViewGroup bank = (ViewGroup) settings.findViewById(R.id.lifeline_bank);
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                // The bank's first child is the warning triangle, shown while a purchase remains
                // unsent.
                return bank.getChildAt(0).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(db.hasAnyPurchase());
    }

    @Test
    public void aPremiumGiftForAnOpponentGoesToTheServerAfterItsCheck() throws Exception {
        // A premium gift for the bot is stored with the purchase token "t1", which later appears
        // as the receipt.
        db.insertGiftPremium(server.botId(), new Purchase("inapp", "{\"productId\":\"premium\",\"purchaseToken\":\"t1\"}", "sig"));
        // Both trailing arguments are null here; the sync runs in the background, and the loop
        // waits for the gift to leave the database.
        QkIapHelper.syncPurchasesToServer(context, db, null, null);
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return !db.hasGiftPremiumToUser(server.botId());
            }
        });
        // users/can_give_premium let it through; users/give_premium refuses the stand-in's receipt.
        assertEquals("users/give_premium", server.lastRequest().path);
        // Both values come from the last request, users/give_premium, which means the check
        // request before it let the gift through.
        assertEquals(String.valueOf(server.botId()), server.lastRequest().params.get("user_id"));
        assertEquals("t1", server.lastRequest().params.get("android_receipt"));
    }

    @Test
    public void afterARoundWithAdsThePremiumPopupOpensTheStoreAndLetsGoAfterItsCountdown() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class)
                .putExtra(DatabaseHandler.KEY_GAME_ID, gameId).putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        // The question screen (id 700) tells that it has left the screen.
        View answered = new View(activity);
        answered.setId(700);
        // Telling the activity that this view left the screen starts the after-round handling, and
        // the idle lets the popup open.
        activity.viewAnimatedOffScreen(answered);
        shadowOf(getMainLooper()).idle();

        // The popup is read from the application context's shadow, which tracks the latest popup
        // window shown.
        final PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        ViewGroup buttons = (ViewGroup) popup.getContentView().findViewById(R.id.popup_button_wrapper);
        // The first button, "no thanks", begins disabled and is only enabled after a countdown, so
        // the test waits for it.
        final View noThanks = buttons.getChildAt(0);
        // The second button opens the store at the premium app's market page.
        buttons.getChildAt(1).performClick();
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals("market://details?id=se.brisatra.quizkampen.id.premium", store.getDataString());
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return noThanks.isEnabled();
            }
        });
        noThanks.performClick();
        // Once enabled, "no thanks" closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test(timeout = 60000)
    public void afterARoundTheSettingsFrequencyShowsTheLoadedInterstitialElseThePremiumPopup() throws Exception {
        QkSettingsHelper settings = db.getSettings();
        // Saved to the database before the activity is built, so GameActivity reads this frequency
        // when it opens.
        settings.splashFrequency = 1;
        db.saveSettings(settings);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class)
                .putExtra(DatabaseHandler.KEY_GAME_ID, gameId).putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        // Leaving the status view (id 600) for the round's next screen loads the interstitial.
        View status = new View(activity);
        status.setId(600);
        activity.viewAnimatedOffScreen(status);
        shadowOf(getMainLooper()).idle();
        View answered = new View(activity);
        answered.setId(700);
        activity.viewAnimatedOffScreen(answered);
        shadowOf(getMainLooper()).idle();
        // After the round the interstitial shows as a dialog, and no premium popup has been
        // opened.
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertNull(shadowOf(context).getLatestPopupWindow());

        // Once dismissed it is gone, so the next round brings the premium popup.
        interstitial.findViewById(android.R.id.closeButton).performClick();
        activity.viewAnimatedOffScreen(answered);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(context).getLatestPopupWindow().isShowing());
    }

    @Test(timeout = 60000)
    public void offlineTheGameTablesBannerFailsAndItsLoadingDialogGoes() {
        // With no active network the connectivity check sees the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class,
                new Intent(context, GameTableActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, alice)).setup().get();
        shadowOf(getMainLooper()).idle();
        // The first dialog is the banner's loading dialog; the failure closed it, and no ad shows.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        // The content's first child is a column whose second child holds the banner; no children
        // means no ad was added.
        ViewGroup column = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, ((ViewGroup) column.getChildAt(1)).getChildCount());
    }
}
