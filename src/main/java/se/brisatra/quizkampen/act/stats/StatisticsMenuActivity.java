package se.brisatra.quizkampen.act.stats;

import android.app.Activity;

/**
 * The menu of the user's statistics and top lists (extra KEY_USER_ID). Step 10 builds the screen.
 */
public class StatisticsMenuActivity extends Activity {
}
