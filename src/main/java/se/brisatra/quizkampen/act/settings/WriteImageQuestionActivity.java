package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * Where the user suggests an image question (extra KEY_USER_ID). Step 9 builds the screen.
 */
public class WriteImageQuestionActivity extends Activity {
}
