package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;

/**
 * The app's languages (the languages array) and the one the user chose to play in
 * (QkSettingsHelper.getSelectedLanguage), put in force for an activity's resources.
 */
public class QkLanguageHelper {

    public static boolean isUsingMultiLanguage(Context context) {
        return context.getResources().getStringArray(R.array.languages).length > 1;
    }

    /**
     * Sets the chosen language, e.g. "sv_SE", as the locale of the activity's resources.
     */
    public static void loadLocale(Activity activity) {
        String tag = QkLanguage.serialize(QkSettingsHelper.getSelectedLanguage(activity));
        if (tag == null) {
            return;
        }
        String[] parts = tag.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
