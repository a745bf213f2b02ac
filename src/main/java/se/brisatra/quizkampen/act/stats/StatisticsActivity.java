package se.brisatra.quizkampen.act.stats;

import android.app.Activity;

/**
 * The statistics of one game (extras KEY_GAME_ID, KEY_USER_ID). Step 10 builds the screen.
 */
public class StatisticsActivity extends Activity {
}
