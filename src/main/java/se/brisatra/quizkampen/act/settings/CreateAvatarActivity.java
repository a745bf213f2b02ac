package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * Where the user builds an avatar (extra KEY_USER_ID). Step 8 builds the screen.
 */
public class CreateAvatarActivity extends Activity {
}
