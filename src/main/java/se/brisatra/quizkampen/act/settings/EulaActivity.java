package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * The licence agreement for the app's users. Step 8 builds the screen.
 */
public class EulaActivity extends Activity {
}
