package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * The company configuration of the enterprise edition (product 2), from the server's
 * users/enterprise_settings ({"settings": {"logo_url", "url_token"}}): the company logo and the
 * token that the company's links carry. The last settings are kept, so that the logo and links
 * are the company's before the server answers; without settings the logo is the app's own and
 * links go out as they are.
 */
public class QkEnterpriseConfigurationHelper {

    private static final String PREFS_NAME = "enterprise_settings";
    private static final String KEY_LOGO_URL = "logo_url";
    private static final String KEY_URL_TOKEN = "url_token";

    private static QkEnterpriseConfigurationHelper sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private QkEnterpriseConfigurationHelper(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One helper for the application (a new application gets a new one).
     */
    public static synchronized QkEnterpriseConfigurationHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new QkEnterpriseConfigurationHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Shows the kept company logo in target, then (unless fromCacheOnly) asks the server for its
     * settings, keeps them and shows the logo that they name.
     */
    public void loadCompanyLogo(final Context context, final ImageView target, boolean fromCacheOnly) {
        showLogo(context, target);
        if (fromCacheOnly) {
            return;
        }
        QkApiWrapper.getInstance(context).getEnterpriseSettings().enqueue(new QkErrorAgnosticCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONObject settings = responseBody.optJSONObject("settings");
                if (settings != null) {
                    mPrefs.edit().putString(KEY_LOGO_URL, settings.optString(KEY_LOGO_URL))
                            .putString(KEY_URL_TOKEN, settings.optString(KEY_URL_TOKEN)).apply();
                    showLogo(context, target);
                }
            }
        });
    }

    private void showLogo(Context context, ImageView target) {
        String logoUrl = mPrefs.getString(KEY_LOGO_URL, "");
        if (TextUtils.isEmpty(logoUrl)) {
            target.setImageResource(R.drawable.gametable_feo_logo_bottom);
        } else {
            ImageCacheHelper.getImageLoader(context).displayImage(logoUrl, target);
        }
    }

    /**
     * @return url with the company's token as its "token" parameter; without one, url itself
     */
    public String tokenizeUrl(String url) {
        String token = mPrefs.getString(KEY_URL_TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "token=" + Uri.encode(token);
    }
}
