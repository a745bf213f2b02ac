/*
 * Sends a typed promotion code to the server and handles only a successful answer; every other
 * outcome is left to the base callback class. On success, the user record in the response, if
 * there is one, is saved to the local database, the field is cleared and a toast confirms the
 * code.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * Where the user enters a promotion code, which goes to the server (users/promo_code). The
 * server's popup tells why a code is refused; what an accepted code gives (the user and the
 * coins) is saved.
 */
public class CodeInputActivity extends QkBackgroundActivity {

    private TextView mCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_input);
        setTitle(R.string.menu_promo_code);
        mCodeText = (TextView) findViewById(R.id.code_input_text);
        findViewById(R.id.code_input_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, and an empty code returns
                // without any request.
                String code = mCodeText.getText().toString().trim();
                if (code.length() == 0) {
                    return;
                }
                // enqueue runs the request in the background, so the screen stays usable and a
                // second tap sends a second request.
                QkApiWrapper.getInstance(CodeInputActivity.this).postPromotionalCode(code)
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(CodeInputActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // A response without "user" saves nothing, but the field is still
                                // cleared and the toast still shown.
                                if (responseBody.has("user")) {
                                    DatabaseHandler db = new DatabaseHandler(CodeInputActivity.this);
                                    QkGaeJsonHelper.saveUserRequest(CodeInputActivity.this, responseBody, db);
                                }
                                // Emptied only on success, so after a refused code the user can
                                // correct the text instead of retyping it.
                                mCodeText.setText("");
                                Toast.makeText(CodeInputActivity.this, R.string.code_input_accepted, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
    }
}
