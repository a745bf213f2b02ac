/*
 * Drives the settings menu and the screens its rows open, using Robolectric with real native
 * drawing, while a StandInServer listens on the app's server_url port for each test. Each test
 * first logs a player in through QkApiWrapper so the DatabaseHandler holds that user. It then
 * builds SettingsActivity with the user's id in the intent, clicks a row, and checks which
 * activity was started. Robolectric only records started activities, so the test builds the target
 * screen itself and acts on its views. It then idles the main looper until the asynchronous server
 * answer shows in a view, the database or a dialog, and finally checks what the server recorded.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Call;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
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
 * The settings menu's rows and the screens they open, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * The one application context shared by the server setup, the API wrapper, the database
     * handler and every intent built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private DatabaseHandler db;

    /** A condition that the main looper is idled until. */
    private interface Condition {
        boolean holds();
    }

    @Before
    public void setUp() throws Exception {
        // The port is parsed from the app's own server_url resource, so the app's calls reach this
        // server unchanged. The server gets the same hmac_secret the client signs with, so its
        // signature checks pass.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        db = new DatabaseHandler(context);
    }

    @After
    public void tearDown() {
        server.stop();
        db.close();
    }

    /**
     * Runs due main-looper tasks and sleeps 5 ms between checks, for at most 10 seconds. Server
     * answers arrive on other threads and post their callbacks to the main looper, so a single
     * idle would not wait for them.
     */
    private static void idleUntil(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a condition that never holds fails
        // the test with "not in time" rather than hanging.
        assertTrue("not in time", condition.holds());
    }

    /** Logs the player in through the server and keeps the answer, as the login screen does. */
    private User logIn(Call<JSONObject> login) throws InterruptedException {
        // A one-element array, because the anonymous callback may only capture final locals. It
        // stays null until onApiSuccess runs, which is what the wait below checks.
        final JSONObject[] answer = new JSONObject[1];
        login.enqueue(new QkErrorAgnosticCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                answer[0] = body;
            }
        });
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return answer[0] != null;
            }
        });
        // saveUserRequest stores the login answer in the database and returns the user's id.
        // getUser reads the user back, so tests get the User as the screens will read it.
        return db.getUser(QkGaeJsonHelper.saveUserRequest(context, answer[0], db));
    }

    private User logInAlice() throws InterruptedException {
        // The fourth argument is null here, whereas the unblock test passes the id it then logs in
        // with through loginUsingFacebook.
        server.addUser("alice", "alice@example.org", "secret", null);
        return logIn(QkApiWrapper.getInstance(context).login("alice", "secret"));
    }

    private static Intent forUser(Class<?> screen, User user) {
        // Every screen built in these tests looks its user up by the KEY_USER_ID extra. The
        // application context suffices because the intent is only handed to buildActivity, never
        // actually started.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string exactly, or
     * null. Children are visited in index order, so where two views show the same text the earlier
     * one wins.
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

    /** Clicks the menu's row that shows the text. */
    private static void clickRow(SettingsActivity settings, String text) {
        // The label found may sit inside nested layouts of a row. Climbing parents until the
        // parent is the ListView yields the row view itself, which is then clicked. If the text is
        // missing, row is null and the loop throws.
        View row = findText(settings.findViewById(R.id.basicList), text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static String nextScreen(SettingsActivity settings) {
        // getNextStartedActivity takes the earliest recorded start off the queue, so each call
        // checks one start. If nothing was started it returns null and this throws.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void thePromoCodeRowOpensTheCodeScreenWhoseCodeTheServerRefuses() throws Exception {
        User alice = logInAlice();
        // setup() runs the activity through create, start and resume, so the menu list is filled
        // before rows are searched.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forUser(SettingsActivity.class, alice)).setup().get();
        clickRow(settings, "Promotion code");
        assertEquals(CodeInputActivity.class.getName(), nextScreen(settings));

        // Built without the user extra, as the menu's intent is not reused here.
        CodeInputActivity codeInput = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
        ((TextView) codeInput.findViewById(R.id.code_input_text)).setText(" SPRING ");
        codeInput.findViewById(R.id.code_input_send).performClick();
        // The refusal arrives asynchronously as a dialog, so the test waits for any dialog and
        // then reads its text.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("This code is not valid.", ((TextView) refusal.findViewById(R.id.custom_dialog_text)).getText().toString());
        assertEquals("users/promo_code", server.lastRequest().path);
        assertEquals("SPRING", server.lastRequest().params.get("code"));
    }

    @Test
    public void thePromoCodeRowIsLeftOutWhereTheSettingsDisableIt() throws Exception {
        User alice = logInAlice();
        // The flag is saved before the menu is built, so the menu built next reads it when it
        // creates its rows.
        QkSettingsHelper settingsRow = db.getSettings();
        settingsRow.promoCodeEnabled = false;
        db.saveSettings(settingsRow);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forUser(SettingsActivity.class, alice)).setup().get();
        // Proves the list was filled at all, so the null below means the promo row was left out
        // rather than the list being empty.
        assertNotNull(findText(settings.findViewById(R.id.basicList), "Settings"));
        assertNull(findText(settings.findViewById(R.id.basicList), "Promotion code"));
    }

    @Test
    public void userSettingsSaveTheAccountAndATakenNameIsRefused() throws Exception {
        final User alice = logInAlice();
        // Registering bob makes that name taken on the server, for the second save below.
        server.addUser("bob", "bob@example.org", "secret", null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forUser(SettingsActivity.class, alice)).setup().get();
        clickRow(settings, "Settings");
        assertEquals(UserSettingsActivity.class.getName(), nextScreen(settings));

        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class, forUser(UserSettingsActivity.class, alice)).setup().get();
        assertEquals("alice@example.org", ((TextView) screen.findViewById(R.id.user_settings_email)).getText().toString());
        final TextView password = (TextView) screen.findViewById(R.id.user_settings_password);
        ((TextView) screen.findViewById(R.id.user_settings_tagline)).setText("Quiz fan");
        password.setText("newpass");
        screen.findViewById(R.id.user_settings_save).performClick();
        // The screen empties the password field after a successful save, which is the signal
        // waited for here.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return password.getText().length() == 0;
            }
        });
        assertEquals("Quiz fan", db.getUser(alice.getId()).getTagLine());
        // The new password is sent under the pwd parameter.
        assertEquals("newpass", server.lastRequest().params.get("pwd"));

        ((TextView) screen.findViewById(R.id.user_settings_name)).setText("bob");
        screen.findViewById(R.id.user_settings_save).performClick();
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        assertEquals("Choose another name", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        assertFalse(server.lastRequest().params.containsKey("pwd"));
        assertEquals("alice", db.getUser(alice.getId()).getName());
    }

    @Test
    public void userSettingsUnblockAPlayerAndRemoveTheFacebookConnection() throws Exception {
        server.addUser("alice", "alice@example.org", "secret", "fb-alice");
        // Logging in with the same id given to addUser connects the account, which is why the
        // remove-connection wrapper is visible below.
        final User alice = logIn(QkApiWrapper.getInstance(context).loginUsingFacebook("fb-alice", "token"));
        // The server hands back troll's id; the local blocked entry is given that same id so the
        // unblock request names the right player.
        long troll = server.addUser("troll", null, "secret", null);
        db.addBlockedUser(alice, new User(troll, "troll", null, null));

        final UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class, forUser(UserSettingsActivity.class, alice)).setup().get();
        ViewGroup blockedList = (ViewGroup) screen.findViewById(R.id.user_settings_blocked_list);
        assertEquals("troll", ((TextView) blockedList.findViewById(R.id.user_settings_blocked_name)).getText().toString());
        blockedList.findViewById(R.id.user_settings_unblock).performClick();
        // With only one blocked player, the unblock button disappearing from the whole screen
        // means the row was removed once the server answered.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return screen.findViewById(R.id.user_settings_unblock) == null;
            }
        });
        assertEquals(String.valueOf(troll), server.lastRequest().params.get("blocked_id"));
        assertTrue(db.getBlockedUsers(alice.getId()).isEmpty());

        final View facebook = screen.findViewById(R.id.user_settings_facebook_wrapper);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        screen.findViewById(R.id.user_settings_remove_facebook).performClick();
        // The wrapper is hidden only after the removal has gone through, and the database then
        // shows the account as no longer connected.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return facebook.getVisibility() == View.GONE;
            }
        });
        assertFalse(db.getUser(alice.getId()).isConnectedToFacebook());
    }

    @Test
    public void theAvatarMadeIsSavedAndDrawnOnTheGameTable() throws Exception {
        User alice = logInAlice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forUser(SettingsActivity.class, alice)).setup().get();
        clickRow(settings, "Avatar");
        assertEquals(CreateAvatarActivity.class.getName(), nextScreen(settings));

        final CreateAvatarActivity screen = Robolectric.buildActivity(CreateAvatarActivity.class, forUser(CreateAvatarActivity.class, alice)).setup().get();
        // One tap on face and two on hair move those parts away from their first choices; the
        // resulting code string is checked after the save.
        screen.findViewById(R.id.create_avatar_face).performClick();
        screen.findViewById(R.id.create_avatar_hair).performClick();
        screen.findViewById(R.id.create_avatar_hair).performClick();
        screen.findViewById(R.id.create_avatar_save).performClick();
        // The screen finishes itself once the save is done, so isFinishing is the signal to read
        // the database.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        assertEquals("0120", db.getUser(alice.getId()).getAvatarCode());

        // A fresh game table for the same user draws the avatar from the code just saved.
        GameTableActivity table = Robolectric.buildActivity(GameTableActivity.class, forUser(GameTableActivity.class, alice)).setup().get();
        Bitmap avatar = ((BitmapDrawable) ((ImageView) table.findViewById(R.id.avatarImage)).getDrawable()).getBitmap();
        // Coordinates are fractions of the width, so the checks do not depend on the bitmap's
        // pixel size; the bitmap is taken as square. side / 2 is the centre and side / 12 lies
        // near the left edge.
        int side = avatar.getWidth();
        // The second face colour in the middle, the first background at the side.
        assertEquals(0xFFF1C27D, avatar.getPixel(side / 2, side / 2));
        assertEquals(0xFF2E7DB5, avatar.getPixel(side / 12, side / 2));
    }

    @Test
    public void aColourChosenPaintsTheScreensAndTheMenuNoticesItOnResume() throws Exception {
        User alice = logInAlice();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                forUser(SettingsActivity.class, alice)).setup();
        SettingsActivity settings = controller.get();
        // Counts onChanged calls on the menu adapter, so the test can tell how often the menu
        // refreshed itself.
        final int[] changes = new int[1];
        ((ListView) settings.findViewById(R.id.basicList)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        clickRow(settings, "Colours");
        assertEquals(ColorPaletteActivity.class.getName(), nextScreen(settings));
        // Pausing the menu, as the palette screen covering it would, makes the resume below go
        // through the menu's check for a new colour.
        controller.pause();

        ColorPaletteActivity palette = Robolectric.buildActivity(ColorPaletteActivity.class, forUser(ColorPaletteActivity.class, alice)).setup().get();
        ViewGroup colours = (ViewGroup) palette.findViewById(R.id.color_palette_list);
        // Choosing a colour needs no server call: the colour is applied and stored at once, where
        // getBackgroundColorInt reads it.
        colours.getChildAt(2).performClick();
        assertEquals(0xFF3E8E4F, QkBackgroundActivity.getBackgroundColorInt(context));
        // Only the chosen entry gets the " (chosen)" suffix; the others keep their plain names.
        assertEquals("Green (chosen)", ((TextView) colours.getChildAt(2)).getText().toString());
        assertEquals("Blue", ((TextView) colours.getChildAt(0)).getText().toString());

        // On resume the menu notices the new colour exactly once: it notifies its adapter and
        // repaints its window background.
        controller.resume();
        assertEquals(1, changes[0]);
        assertEquals(0xFF3E8E4F, ((ColorDrawable) settings.getWindow().getDecorView().getBackground()).getColor());
        // A further pause and resume with no new colour leaves the count at 1. So the menu reacts
        // only when the colour differs from the one it last applied.
        controller.pause().resume();
        assertEquals(1, changes[0]);
    }

    @Test
    public void helpTermsAndCreditsOpenFromTheMenu() throws Exception {
        User alice = logInAlice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forUser(SettingsActivity.class, alice)).setup().get();
        clickRow(settings, "Help");
        // The intent is kept so the help screen can later be built exactly as the menu would start
        // it.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // This clicks the text view itself rather than its row, unlike clickRow, and it still
        // starts EulaActivity.
        findText(settings.findViewById(R.id.basicList), "Terms of use").performClick();
        assertEquals(EulaActivity.class.getName(), nextScreen(settings));
        // Credits are reached from the first custom action-bar button, not from a list row.
        settings.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_button_0).performClick();
        Intent credits = shadowOf(settings).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());
        // The default of 0 is returned only if the extra is missing, so equality proves the user
        // id was passed on.
        assertEquals(alice.getId(), credits.getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(context.getString(R.string.help_text),
                ((TextView) helpScreen.findViewById(R.id.settings_text_page_text)).getText().toString());
    }
}
