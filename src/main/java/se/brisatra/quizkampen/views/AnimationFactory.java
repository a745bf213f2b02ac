package se.brisatra.quizkampen.views;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import se.brisatra.quizkampen.act.game.AnimationDirection;

/**
 * The view animations the game screens share: fades, slides of the answer buttons, the question
 * card dropping in from the top and the card flip.
 */
public class AnimationFactory {

    private static final int FLIP_DURATION = 500;

    /**
     * The ways a card can turn over.
     */
    public enum FlipDirection {
        LEFT_RIGHT
    }

    public static Animation fadeInAnimation(int duration, int delay) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        return animation;
    }

    /**
     * A fade to transparent that leaves view INVISIBLE when it ends, whatever listener the caller
     * sets on it.
     */
    public static Animation fadeOutAnimation(int duration, final View view) {
        Animation animation = new AlphaAnimation(1f, 0f) {
            @Override
            public boolean getTransformation(long currentTime, Transformation outTransformation) {
                boolean more = super.getTransformation(currentTime, outTransformation);
                if (!more && hasEnded()) {
                    view.setVisibility(View.INVISIBLE);
                }
                return more;
            }
        };
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Shows view and slides it in from beyond its parent's edge on the side of direction.
     */
    public static void slideIn(View view, AnimationDirection direction, int duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, direction == AnimationDirection.LEFT ? -1f : 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(duration);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Slides view out past its parent's edge on the side of direction, then hides it (GONE).
     */
    public static void slideOut(final View view, AnimationDirection direction, int duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, direction == AnimationDirection.LEFT ? -1f : 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Moves a view down from one parent height above to its place.
     *
     * @param interpolator null for the default
     */
    public static Animation inFromTopAnimation(int duration, Interpolator interpolator) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(duration);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        return animation;
    }

    /**
     * Turns animator over to its next child: the shown face narrows to an edge, then the next one
     * widens from it. listener hears the second half, so its end is the end of the flip.
     */
    public static void flipTransition(ViewAnimator animator, FlipDirection direction,
                                      Animation.AnimationListener listener) {
        Animation out = new ScaleAnimation(1f, 0f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(FLIP_DURATION / 2);
        Animation in = new ScaleAnimation(0f, 1f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(FLIP_DURATION / 2);
        in.setStartOffset(FLIP_DURATION / 2);
        in.setAnimationListener(listener);
        animator.setOutAnimation(out);
        animator.setInAnimation(in);
        animator.showNext();
    }
}
