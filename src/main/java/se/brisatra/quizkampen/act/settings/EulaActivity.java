/*
 * Shows the terms-of-use text in the shared text-page layout, titled with eula_link.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * The terms of use that the settings menu's footer links to.
 */
public class EulaActivity extends QkBackgroundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the credits and help pages; only the title and text differ.
        setContentView(R.layout.settings_text_page);
        setTitle(R.string.eula_link);
        ((TextView) findViewById(R.id.settings_text_page_text)).setText(R.string.eula_text);
    }
}
