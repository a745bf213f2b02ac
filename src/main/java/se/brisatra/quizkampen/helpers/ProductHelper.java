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

    /**
     * A build against the staging server, which the screens label.
     */
    public static boolean isStaging(Context c) {
        return c.getResources().getBoolean(R.bool.staging);
    }

    /**
     * A build with every premium feature included, which shows no upsell.
     */
    public static boolean isFulmium(Context c) {
        return c.getResources().getBoolean(R.bool.fulmium);
    }

    /**
     * The server's web pages (help, links): its address without the last slash.
     */
    public static String getBackendLink(Context c) {
        String url = c.getString(getProduct(c) == 2 ? R.string.enterprise_server_url : R.string.server_url);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
