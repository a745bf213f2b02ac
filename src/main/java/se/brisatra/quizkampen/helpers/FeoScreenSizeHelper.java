package se.brisatra.quizkampen.helpers;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import se.brisatra.quizkampen.models.FeoSize;

/**
 * The size of the device's screen in pixels, which the server uses to pick image sizes.
 */
public class FeoScreenSizeHelper {

    public static FeoSize getSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new FeoSize(metrics.widthPixels, metrics.heightPixels);
    }
}
