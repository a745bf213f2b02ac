package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * Where the user enters a promotion code. Step 8 builds the screen.
 */
public class CodeInputActivity extends Activity {
}
