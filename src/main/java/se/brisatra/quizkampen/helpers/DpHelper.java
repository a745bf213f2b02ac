package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Turns density-independent pixels and scaled pixels into whole screen pixels for the current
 * display.
 */
public class DpHelper {

    public static int asIntPixels(float dips, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }

    public static int dipsToIntPixels(float dips, Context context) {
        return asIntPixels(dips, context);
    }

    /**
     * Scaled pixels follow the user's font size setting as well as the density.
     */
    public static int asIntPixelsFromSp(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }
}
