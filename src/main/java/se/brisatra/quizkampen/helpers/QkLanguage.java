package se.brisatra.quizkampen.helpers;

import java.util.Locale;

/**
 * A language that the user can play in, kept as a language and an optional country.
 */
public class QkLanguage {

    private final Locale mLocale;

    public QkLanguage(Locale locale) {
        mLocale = locale;
    }

    /**
     * "sv_SE" for Swedish in Sweden, "en" for a language alone, null for no language.
     */
    public static String serialize(QkLanguage language) {
        return language == null ? null : language.mLocale.toString();
    }
}
