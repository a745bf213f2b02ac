package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * The company configuration of the enterprise edition (product 2): its logo and the tokens in
 * its links. This build carries no company configuration, so the logo is the app's own and
 * links go out as they are.
 */
public class QkEnterpriseConfigurationHelper {

    private static QkEnterpriseConfigurationHelper sInstance;

    public static synchronized QkEnterpriseConfigurationHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QkEnterpriseConfigurationHelper();
        }
        return sInstance;
    }

    /**
     * @param fromCacheOnly whether to skip fetching a newer logo; there is none to fetch here
     */
    public void loadCompanyLogo(Context context, ImageView target, boolean fromCacheOnly) {
        target.setImageResource(R.drawable.gametable_feo_logo_bottom);
    }

    /**
     * @return url with the company's tokens filled in; without a configuration, url itself
     */
    public String tokenizeUrl(String url) {
        return url;
    }
}
