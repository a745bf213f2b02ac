package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;

/**
 * The tutorials that explain the game. Each remembers in the preferences how often it has been
 * shown.
 */
public class TutorialView {

    private static final String PREFS_NAME = "tutorials";

    /**
     * @return true once tutorial number tutorialNumber has been shown seenTime times or more.
     */
    public static boolean isSeen(Context context, int tutorialNumber, int seenTime) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("tutorial_" + tutorialNumber, 0) >= seenTime;
    }
}
