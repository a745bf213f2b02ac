package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Stand-in for Facebook's sign-in screen: a name field (android:id/edit) and a button
 * (android:id/button1). The same name always gives the same account id, so signing in again finds
 * the same account; the token names the account, as the stand-in server expects.
 */
public class StandInLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setId(android.R.id.edit);
        name.setHint("Facebook name (stand-in sign-in)");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = name.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    return;
                }
                String userId = LoginManager.accountId(account);
                Intent result = new Intent();
                result.putExtra(LoginManager.EXTRA_USER_ID, userId);
                result.putExtra(LoginManager.EXTRA_NAME, account);
                result.putExtra(LoginManager.EXTRA_EMAIL, account.toLowerCase(Locale.ENGLISH).replace(' ', '.') + "@example.org");
                result.putExtra(LoginManager.EXTRA_TOKEN, "stand-in-token-" + userId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);
    }
}
