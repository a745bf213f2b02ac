package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * The help pages (extra KEY_USER_ID). Step 8 builds the screen.
 */
public class HelpActivity extends Activity {
}
