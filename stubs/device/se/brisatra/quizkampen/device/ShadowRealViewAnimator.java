package se.brisatra.quizkampen.device;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the device's stand-in: Robolectric's own shadow of ViewAnimator switches children
 * without their in and out animations. This shadow replaces it and implements nothing, so a
 * ViewAnimator runs as on a phone (the question card's flip). Named in the launcher's and the
 * tests' {@code @Config(shadows = ...)}.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
