package se.brisatra.quizkampen.views.tutorial;

import android.view.View;

/**
 * The view that a tutorial points at, and the outline drawn around it: a rounded rectangle with
 * the eight corner radii of android.graphics.Path.addRoundRect, in pixels.
 */
public class TutorialTarget {

    public enum TargetViewType {
        ROUNDED_RECT
    }

    private final View mView;
    private final int[] mRadii;

    /**
     * @param type the outline's shape; a rounded rectangle is the only one
     */
    public TutorialTarget(View view, TargetViewType type, int[] radii) {
        mView = view;
        mRadii = radii;
    }

    public View getView() {
        return mView;
    }

    public int[] getRadii() {
        return mRadii;
    }
}
