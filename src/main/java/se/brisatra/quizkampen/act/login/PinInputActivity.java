/*
 * One tap sends the e-mail address and the trimmed PIN through the e-mail login call, with the PIN
 * in the password's place. On success the user is saved, the finish broadcast goes out, and only
 * then does the game table open. Errors raise the base callback's dialog and leave this screen
 * open, so the PIN can be entered again.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * The enterprise login's second step: the PIN sent to the e-mail address in KEY_EMAIL_ADDRESS.
 * The address and the PIN log in; then a local broadcast (action: this class's name) tells the
 * start screen to finish, and the game table opens.
 */
public class PinInputActivity extends QkActivity {

    /**
     * Prefixed with the class name so the key cannot clash with other extras in the same intent.
     */
    public static final String KEY_EMAIL_ADDRESS = PinInputActivity.class.getName() + ".KEY_EMAIL_ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_input);
        // The address is both shown on screen and used for the login, so whatever starts this
        // screen must put it in this extra.
        final String email = getIntent().getStringExtra(KEY_EMAIL_ADDRESS);
        ((TextView) findViewById(R.id.pin_email)).setText(email);
        final TextView pin = (TextView) findViewById(R.id.pin_input);
        findViewById(R.id.pin_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QkApiWrapper.getInstance(PinInputActivity.this)
                        .loginUsingEmail(email, pin.getText().toString().trim())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(PinInputActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // The saved user's id is what the game table is launched for
                                // below.
                                long userId = QkGaeJsonHelper.saveUserRequest(PinInputActivity.this, responseBody,
                                        new DatabaseHandler(PinInputActivity.this));
                                // Sent before the game table starts, so the start screen can close
                                // behind it. Receivers must listen for the class name as the
                                // action.
                                LocalBroadcastManager.getInstance(PinInputActivity.this).sendBroadcast(
                                        new Intent(PinInputActivity.class.getName())
                                                .putExtra(MainActivity.KEY_ACTION_FINISH, true));
                                // Unlike LoginCallback, this passes false as the third argument.
                                MainActivity.GameTableLauncher.launchGameTableActivity(PinInputActivity.this, userId,
                                        false, responseBody.optBoolean("show_fb_popup"), false);
                            }
                        });
            }
        });
    }
}
