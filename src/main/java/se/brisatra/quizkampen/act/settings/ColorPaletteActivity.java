package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * Where the user picks the background colour (extra KEY_USER_ID). Step 8 builds the screen.
 */
public class ColorPaletteActivity extends Activity {
}
