package se.brisatra.quizkampen.helpers;

/**
 * Text clean-up for labels.
 */
public class QkStringHelper {

    /**
     * @return text on one line: line breaks become spaces, the ends are trimmed; null gives ""
     */
    public static String filterString(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }
}
