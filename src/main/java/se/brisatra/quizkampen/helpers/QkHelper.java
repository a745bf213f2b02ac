package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.util.Locale;

import se.brisatra.quizkampen.base.BuildConfig;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

/**
 * Small helpers that the whole app shares.
 */
public class QkHelper {

    /**
     * The SIM's country decides; without a SIM the device's locale does.
     */
    public static boolean isSwedenOrNorway(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        country = country.toLowerCase(Locale.ENGLISH);
        return country.equals("se") || country.equals("no");
    }

    /**
     * True when the Amazon Appstore installed the app.
     */
    public static boolean isInstalledByAmazon(Context c) {
        String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());
        return installer != null && installer.startsWith("com.amazon");
    }

    /**
     * The build for checking ads ("cmo" build type): test ad units and the ad debug controls.
     */
    public static boolean isCmo() {
        return "cmo".equals(BuildConfig.BUILD_TYPE);
    }

    /**
     * This app's page in the Play Store, where it can be rated.
     */
    public static String getReviewURL(Context c) {
        return "market://details?id=" + c.getPackageName();
    }

    /**
     * True while TalkBack reads the screen (touch exploration is on).
     */
    public static boolean isUsingTalkBack(Context c) {
        AccessibilityManager manager = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static void showErrorCustomOkDialog(Context c, String message) {
        showCustomOkDialog(c, c.getString(R.string.error_oops_title), message);
    }

    public static void showConnectionErrorCustomDialog(Context c) {
        showCustomOkDialog(c, c.getString(R.string.error_oops_title), c.getString(R.string.error_connection_mess));
    }

    /**
     * A dialog with an OK button over an Activity that is not finishing; any other context gets
     * the message as a toast.
     */
    public static void showCustomOkDialog(Context c, String title, String message) {
        if (!(c instanceof Activity)) {
            Toast.makeText(c, message, Toast.LENGTH_LONG).show();
        } else if (!((Activity) c).isFinishing()) {
            new CustomDialog.Builder(c)
                    .withTitle(title)
                    .withText(message)
                    .addButton(0, c.getString(android.R.string.ok), null, true, false)
                    .build()
                    .show();
        }
    }

    /**
     * The server's message with a button that opens its link.
     */
    public static void showUrlLinkCustomDialog(Activity a, String title, String message, String linkTitle, String link) {
        showStartDialog(a, title, message, linkTitle, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * The server's message with a button that starts the screen of the intent action it names.
     */
    public static void showActionDialog(Activity a, String title, String message, String action) {
        showStartDialog(a, title, message, a.getString(android.R.string.ok), new Intent(action));
    }

    private static void showStartDialog(final Activity a, String title, String message, String button, final Intent intent) {
        if (a.isFinishing()) {
            return;
        }
        new CustomDialog.Builder(a)
                .withTitle(title)
                .withText(message)
                .addButton(0, button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            a.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showErrorCustomOkDialog(a, a.getString(R.string.error_oops_mess));
                        }
                    }
                }, true, false)
                .addButton(1, a.getString(android.R.string.cancel), null, true, false)
                .build()
                .show();
    }
}
