package se.brisatra.quizkampen.act.settings;

import android.app.Activity;

/**
 * The question workshop, where the user writes and rates questions (extra KEY_USER_ID). Step 9 builds the screen.
 */
public class QuestionWorkshopActivity extends Activity {
}
