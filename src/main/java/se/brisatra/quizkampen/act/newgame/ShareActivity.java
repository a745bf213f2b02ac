package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;

/**
 * Where the user invites friends to the game (extras KEY_USER_ID and, from the inactive-player prompt, "inactive_player"). Step 6 builds the screen.
 */
public class ShareActivity extends Activity {
}
