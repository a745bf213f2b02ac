/*
 * Shows the account settings of the user whose id comes in the intent, read from the local
 * DatabaseHandler, and sends changes to the server through QkApiWrapper. A successful answer to a
 * save or to a Facebook removal goes through saveUser. saveUser stores the answer with
 * QkGaeJsonHelper, reads the user back from the database and refreshes the fields and the Facebook
 * section. The blocked list is rebuilt from the database in onCreate and after each unblock the
 * server confirms. One database handler is opened in onCreate, shared by every callback, and
 * closed in onDestroy.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;

/**
 * The user's account settings (extra KEY_USER_ID): name, e-mail, a new password and the tagline
 * go to the server (users/update_user), whose answer is the user to keep; the players the user
 * has blocked, each with a button that unblocks them (users/remove_blocked); and, for an account
 * connected to Facebook, a button that removes the connection (users/remove_facebook_connection).
 */
public class UserSettingsActivity extends QkBackgroundActivity {

    /**
     * Opened in onCreate and closed in onDestroy; the save, Facebook and unblock callbacks all
     * read and write through it between those two points.
     */
    private DatabaseHandler mDbHandler;
    /**
     * The shown user, replaced by a fresh database read after each save; its id also keys the
     * blocked-user queries and updates.
     */
    private User mUser;

    private TextView mName;
    private TextView mEmail;
    /**
     * Never filled from mUser and cleared after each successful save, so a password is only passed
     * on when it is typed again.
     */
    private TextView mPassword;
    private TextView mTagLine;
    /**
     * Container whose children are discarded and rebuilt on every showBlockedUsers call.
     */
    private LinearLayout mBlockedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        setTitle(R.string.menu_settings);
        mDbHandler = new DatabaseHandler(this);
        // A missing extra falls back to id 0; the rest of onCreate reads mUser without a null
        // check, so the id is expected to name a stored user.
        mUser = mDbHandler.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

        mName = (TextView) findViewById(R.id.user_settings_name);
        mEmail = (TextView) findViewById(R.id.user_settings_email);
        mPassword = (TextView) findViewById(R.id.user_settings_password);
        mTagLine = (TextView) findViewById(R.id.user_settings_tagline);
        mBlockedList = (LinearLayout) findViewById(R.id.user_settings_blocked_list);

        mName.setText(mUser.getName());
        mEmail.setText(mUser.getEmail());
        mTagLine.setText(mUser.getTagLine());

        findViewById(R.id.user_settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other three fields the password is not trimmed, and an empty field is
                // passed as null instead of "", so a save without a typed password sends no
                // password value.
                String password = mPassword.getText().toString();
                QkApiWrapper.getInstance(UserSettingsActivity.this).updateUserSettings(
                        mName.getText().toString().trim(), mEmail.getText().toString().trim(),
                        password.length() == 0 ? null : password, mTagLine.getText().toString().trim())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(UserSettingsActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // The server's answer, not the typed text, becomes the stored and
                                // shown user.
                                saveUser(responseBody);
                                // Cleared only on success, so a failed save leaves the typed
                                // password in place for another try.
                                mPassword.setText("");
                                Toast.makeText(UserSettingsActivity.this, R.string.user_settings_saved, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        findViewById(R.id.user_settings_remove_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is handled exactly like a save; the Facebook section is hidden again
                // if the refreshed user no longer reports a connection.
                QkApiWrapper.getInstance(UserSettingsActivity.this).removeFacebookConnection()
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(UserSettingsActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                saveUser(responseBody);
                            }
                        });
            }
        });

        showFacebookConnection();
        showBlockedUsers();
    }

    /**
     * Keeps the user of the server's answer and shows it.
     */
    private void saveUser(JSONObject responseBody) {
        // The answer is written to the database first, and only then is the user read back by its
        // current id, so the fields show what was stored.
        QkGaeJsonHelper.saveUserRequest(this, responseBody, mDbHandler);
        mUser = mDbHandler.getUser(mUser.getId());
        mName.setText(mUser.getName());
        mEmail.setText(mUser.getEmail());
        mTagLine.setText(mUser.getTagLine());
        // Rerun here because a saved answer can change whether the user is connected to Facebook.
        showFacebookConnection();
    }

    private void showFacebookConnection() {
        // GONE rather than INVISIBLE, so the hidden section takes no space in the layout.
        findViewById(R.id.user_settings_facebook_wrapper)
                .setVisibility(mUser.isConnectedToFacebook() ? View.VISIBLE : View.GONE);
    }

    /**
     * A row a blocked player: the name and the button that unblocks them.
     */
    private void showBlockedUsers() {
        // Clears the previous rows first; without this, each redraw after an unblock would append
        // the whole list again.
        mBlockedList.removeAllViews();
        ArrayList<User> blockedUsers = mDbHandler.getBlockedUsers(mUser.getId());
        // An empty list gets a single placeholder text instead of rows, and no buttons are built.
        if (blockedUsers.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.user_settings_no_blocked);
            none.setTextColor(getResources().getColor(R.color.qk_cell_subtext));
            mBlockedList.addView(none);
            return;
        }
        for (final User blocked : blockedUsers) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = new TextView(this);
            // Every row's views get the same two ids, so these ids cannot be used to tell rows
            // apart.
            name.setId(R.id.user_settings_blocked_name);
            name.setText(blocked.getName());
            name.setTextColor(getResources().getColor(R.color.qk_cell_text));
            // Width 0 with weight 1 gives the name all the width the button leaves, which keeps
            // each button at the row's right edge.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button unblock = new Button(this);
            unblock.setId(R.id.user_settings_unblock);
            unblock.setText(R.string.user_settings_unblock);
            unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // blocked is a final loop variable, so each button's listener keeps the user
                    // of its own row.
                    unblock(blocked);
                }
            });
            row.addView(unblock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mBlockedList.addView(row);
        }
    }

    private void unblock(final User blocked) {
        QkApiWrapper.getInstance(this).removeBlockedUser(blocked)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // The local block is removed only after the server confirms, and the list
                        // is then redrawn from the database.
                        mDbHandler.removeBlockedUser(mUser.getId(), blocked.getId());
                        showBlockedUsers();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handler opened in onCreate; a server answer that arrives after this point
        // still uses it.
        mDbHandler.close();
    }
}
