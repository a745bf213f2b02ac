package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Opens the premium app's page in the Play Store. The premium app shares this app's package
 * basename and ends in ".premium".
 */
public class PremiumPlayIntent extends Intent {

    private static final String STORE_PAGE = "market://details?id=";
    private static final String PREMIUM_SUFFIX = ".premium";

    public PremiumPlayIntent(Context context) {
        super(ACTION_VIEW, Uri.parse(STORE_PAGE + QkSettingsHelper.getPackageBasename(context) + PREMIUM_SUFFIX));
    }
}
