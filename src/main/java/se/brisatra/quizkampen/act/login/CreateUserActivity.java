/*
 * Reads the three fields when the button is tapped and asks the server to create the account. The
 * shared LoginActivity.LoginCallback then saves the user and opens the game table.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * Creates an account from a name, an e-mail address and a password, then opens the game table.
 */
public class CreateUserActivity extends QkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        final TextView name = (TextView) findViewById(R.id.create_name);
        final TextView email = (TextView) findViewById(R.id.create_email);
        final TextView password = (TextView) findViewById(R.id.create_password);
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and the e-mail address are trimmed, but the password is sent exactly as
                // typed. The Facebook id and the fifth argument stay empty for an e-mail account.
                QkApiWrapper.getInstance(CreateUserActivity.this)
                        .createUser(name.getText().toString().trim(), email.getText().toString().trim(), "",
                                password.getText().toString(), "")
                        .enqueue(new LoginActivity.LoginCallback(CreateUserActivity.this));
            }
        });
    }
}
