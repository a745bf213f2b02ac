package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * The people behind the app, from the settings menu's info button (extra KEY_USER_ID).
 */
public class CreditsActivity extends QkBackgroundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_text_page);
        setTitle(R.string.settings_info_credits);
        ((TextView) findViewById(R.id.settings_text_page_text)).setText(R.string.credits_text);
    }
}
