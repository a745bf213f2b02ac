package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * After a first Facebook login: the user chooses a name for the new account, which is made for the
 * Facebook account (extras "email" and "facebook_id"), then the game table opens.
 */
public class ChooseUserNameActivity extends QkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user_name);
        final String email = getIntent().getStringExtra("email");
        final String facebookId = getIntent().getStringExtra("facebook_id");
        final TextView name = (TextView) findViewById(R.id.choose_name);
        findViewById(R.id.choose_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QkApiWrapper.getInstance(ChooseUserNameActivity.this)
                        .createUser(name.getText().toString().trim(), email, facebookId, "", "")
                        .enqueue(new LoginActivity.LoginCallback(ChooseUserNameActivity.this));
            }
        });
    }
}
