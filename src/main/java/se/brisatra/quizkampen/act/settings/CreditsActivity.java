package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * The people behind the app (extra KEY_USER_ID). Step 8 builds the screen.
 */
public class CreditsActivity extends Activity {
}
