/*
 * A tap reads the name-or-e-mail field and the password and picks one of two login calls. The
 * nested LoginCallback is also used by the account-creation screens. It turns a successful reply
 * into a saved user and then opens the game table. Failures go to the dialog-raising base
 * callback, and the screen stays open.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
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
 * Logs in an existing account by name or e-mail and password, then opens the game table. The
 * server's popup tells of a wrong password.
 */
public class LoginActivity extends QkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final TextView name = (TextView) findViewById(R.id.login_name);
        final TextView password = (TextView) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameOrEmail = name.getText().toString().trim();
                String pwd = password.getText().toString();
                // Any text containing an @ sign goes to the e-mail login, and any other text to
                // the name login. The password is not trimmed, so spaces in it count.
                QkApiWrapper api = QkApiWrapper.getInstance(LoginActivity.this);
                (nameOrEmail.contains("@") ? api.loginUsingEmail(nameOrEmail, pwd) : api.login(nameOrEmail, pwd))
                        .enqueue(new LoginCallback(LoginActivity.this));
            }
        });
    }

    /**
     * Saves the logged-in user and opens the game table in place of the login screens.
     */
    static class LoginCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {

        private final QkActivity mActivity;

        /**
         * Kept as a QkActivity because both saving the user and launching the game table need it.
         */
        LoginCallback(QkActivity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        protected void onApiSuccess(JSONObject responseBody) {
            DatabaseHandler db = new DatabaseHandler(mActivity);
            // The id returned by saveUserRequest is the one the game table opens for.
            long userId = QkGaeJsonHelper.saveUserRequest(mActivity, responseBody, db);
            // show_fb_popup is read with optBoolean, so a reply without that key passes false.
            MainActivity.GameTableLauncher.launchGameTableActivity(mActivity, userId, true,
                    responseBody.optBoolean("show_fb_popup"), false);
        }
    }
}
