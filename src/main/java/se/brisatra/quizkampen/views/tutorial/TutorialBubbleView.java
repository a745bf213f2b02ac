package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;
import android.widget.TextView;

/**
 * A tutorial's speech bubble. While one is on screen, {@link #isShowing()} says so, so that other
 * pop-ups wait.
 */
public class TutorialBubbleView extends TextView {

    private static int sShowing;

    public TutorialBubbleView(Context context) {
        super(context);
    }

    /**
     * @return true while a bubble is attached to a window. Main thread only.
     */
    public static boolean isShowing() {
        return sShowing > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sShowing++;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sShowing--;
    }
}
