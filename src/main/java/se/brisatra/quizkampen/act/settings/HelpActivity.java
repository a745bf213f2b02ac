package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * The help page of the settings menu: how the game is played (extra KEY_USER_ID).
 */
public class HelpActivity extends QkBackgroundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_text_page);
        setTitle(R.string.menu_help);
        ((TextView) findViewById(R.id.settings_text_page_text)).setText(R.string.help_text);
    }
}
