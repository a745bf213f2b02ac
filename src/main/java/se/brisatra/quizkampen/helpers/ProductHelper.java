package se.brisatra.quizkampen.helpers;

import android.content.Context;

import se.brisatra.quizkampen.base.R;

/**
 * Which product this build is: 0 the standard game, 1 the game with guest play and image
 * questions, 2 the enterprise edition. Each build flavour sets the product resource.
 */
public class ProductHelper {

    public static int getProduct(Context c) {
        return c.getResources().getInteger(R.integer.product);
    }
}
