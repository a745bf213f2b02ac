/*
 * Builds a plain list of the language codes in R.array.languages, each shown by its own name. The
 * tapped code is stored as the selected language before the screen returns RESULT_OK. The list's
 * positions match the array's indexes, which is how a tap is tied back to its code.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Lets the user choose the language to play in, among the app's languages; the choice ends the
 * screen with RESULT_OK. The title is the action that continues after it (KEY_TITLE).
 */
public class SelectLanguageActivity extends QkActivity {

    public static final String KEY_TITLE = "KEY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(KEY_TITLE));
        final String[] languages = getResources().getStringArray(R.array.languages);
        String[] names = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            // Each name is written in its own language: the code "de" gives Locale("de"), which is
            // shown as "Deutsch".
            names[i] = toLocale(languages[i]).getDisplayName(toLocale(languages[i]));
        }
        ListView list = new ListView(this);
        list.setId(R.id.language_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes languages directly because no header view is added to this
                // list.
                QkSettingsHelper.setSelectedLanguage(SelectLanguageActivity.this, new QkLanguage(toLocale(languages[position])));
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }

    private static Locale toLocale(String language) {
        // Splits on underscores: "pt_BR" gives language pt and country BR, and "de" gives a
        // language only. Any parts after the second are dropped.
        String[] parts = language.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
