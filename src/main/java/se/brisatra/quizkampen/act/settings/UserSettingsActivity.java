package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * The user's account settings (extra KEY_USER_ID). Step 8 builds the screen.
 */
public class UserSettingsActivity extends Activity {
}
