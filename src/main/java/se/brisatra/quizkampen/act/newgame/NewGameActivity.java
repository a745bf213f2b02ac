package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;

/**
 * Where the user starts a game (extra KEY_USER_ID; for a rematch also the opponent under
 * KEY_OPPONENT, a User). Step 6 builds the screen.
 */
public class NewGameActivity extends Activity {

    public static final String KEY_OPPONENT = "KEY_OPPONENT";
}
