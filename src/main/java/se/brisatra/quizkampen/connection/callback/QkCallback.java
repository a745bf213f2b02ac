/*
 * Base Retrofit callback for server calls that return a JSON object, turning each reply into
 * dialogs and subclass hooks. The constructor keeps the context, and the Activity if it is one,
 * and reads the current user's name from the local database. onResponse handles missing replies,
 * may trigger a license recheck, and shows at most one server-driven popup. It then passes the
 * body to onApiSuccess unless the reply asks to skip. onFailure logs a timeout event and shows a
 * connection error, and both paths end in onFinish, which dismisses the shared progress dialog.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

public abstract class QkCallback implements Callback<JSONObject> {
    public static final String JSON_KEY_POPUP_TITLE = "popup_title";
    public static final String JSON_KEY_POPUP_MESS = "popup_mess";

    private static final String JSON_KEY_LINK = "link";
    private static final String JSON_KEY_LINK_TITLE = "link_title";
    private static final String JSON_KEY_POPUP_ACTION = "popup_action";
    private static final String JSON_KEY_SKIP = "skip";
    private static final String JSON_KEY_GOOGLE_PLAY_VERIFICATION = "google_play_verification";

    private final Resources mResources;
    /**
     * Non-null only when built from an Activity; the link and action dialogs are dropped
     * otherwise.
     */
    final Activity mActivity;
    protected final Context mContext;
    /**
     * Used only in the timeout event; it stays null when no settings row exists.
     */
    private String mUsername;

    /**
     * An application context still allows resource lookups and the error dialogs, but because
     * mActivity stays null it suppresses the link and action popups.
     */
    QkCallback(@NonNull Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
            mContext = mActivity;
        } else {
            mContext = context;
            mActivity = null;
        }

        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        QkSettingsHelper settingsHelper = dbHandler.getSettings();
        // With no settings the user lookup is skipped, and the timeout event then reports the user
        // as "null".
        if (settingsHelper != null)
            mUsername = dbHandler.getUser(settingsHelper.getCurrentUserID()).getName();
        mResources = mContext.getResources();
    }

    protected String getString(@StringRes int resId) {
        return mResources.getString(resId);
    }

    @Override
    public void onResponse(Response<JSONObject> response, Retrofit retrofit) {
        // A null response shows the generic error only while the Activity is still alive; with a
        // non-Activity context nothing is shown.
        if (response == null) {
            if (mContext instanceof Activity && !((Activity) mContext).isFinishing())
                QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
        } else {
            JSONObject jsonObject = response.body();
            if (jsonObject == null) {
                // For a null body a non-Activity context still gets the error dialog, while a
                // finishing Activity does not.
                if (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())
                    QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
            } else {
                // optBoolean yields false when the key is absent or not a boolean, so the license
                // recheck runs only when the server sends true.
                boolean googlePlayVerification = jsonObject.optBoolean(JSON_KEY_GOOGLE_PLAY_VERIFICATION);

                if (googlePlayVerification)
                    softVerificationCheck();

                String popUpTitle = QkJson.getString(jsonObject, JSON_KEY_POPUP_TITLE);
                String link = QkJson.getString(jsonObject, JSON_KEY_LINK);
                String popUpAction = QkJson.getString(jsonObject, JSON_KEY_POPUP_ACTION);
                // At most one popup is shown, by priority: a link beats an action, and an action
                // beats a plain titled error. For example, a reply with both link and popup_title
                // gets the link dialog and no onApiError call.
                if (link != null)
                    showLinkDialog(jsonObject);
                else if (popUpAction != null)
                    showActionDialog(jsonObject);
                else if (popUpTitle != null)
                    onApiError(jsonObject);

                // The skip flag is separate from the popups: a reply with only popup_title and no
                // skip calls onApiError and then onApiSuccess, while skip true suppresses
                // onApiSuccess.
                boolean skip = jsonObject.optBoolean(JSON_KEY_SKIP);
                if (!skip)
                    onApiSuccess(jsonObject);
            }
        }
        // Reached on every response path, including a null response or body, so the progress
        // dialog is dismissed whatever the outcome.
        onFinish();
    }

    @Override
    public void onFailure(Throwable t) {
        // The throwable is not inspected; every failure is logged as a timeout and then shown as a
        // connection error.
        registerTimeoutInFlurry();
        onNetworkError();
        onFinish();
    }

    private void registerTimeoutInFlurry() {
        // Formats the time in UTC to the millisecond with an English locale, so the logged value
        // does not depend on the device's zone or language.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        FlurryDelegateProvider.getDelegate().logEvent(
                "TIMEOUT",
                new String[]{"user", TextUtils.isEmpty(mUsername) ? "null" : mUsername},
                new String[]{"UTC", sdf.format(new Date())},
                new String[]{"API", String.valueOf(Build.VERSION.SDK_INT)},
                new String[]{"DEVICE", Build.MODEL});
    }

    private void softVerificationCheck() {
        // Only a QkActivity can recheck the license; its cache is cleared before the check runs.
        if (mContext instanceof QkActivity) {
            QkActivity qkActivity = (QkActivity) mContext;
            qkActivity.clearLicenseCache();
            qkActivity.doLicenseCheck();
        }
    }

    private void showLinkDialog(JSONObject jsonObject) {
        String link = QkJson.getString(jsonObject, JSON_KEY_LINK);
        String linkTitle = QkJson.getString(jsonObject, JSON_KEY_LINK_TITLE);
        String popUpTitle = QkJson.getString(jsonObject, JSON_KEY_POPUP_TITLE);
        String popUpMess = QkJson.getString(jsonObject, JSON_KEY_POPUP_MESS);
        // Needs an Activity; with any other context the popup is not shown.
        if (mActivity != null)
            QkHelper.showUrlLinkCustomDialog(mActivity, popUpTitle, popUpMess, linkTitle, link);
    }

    private void showActionDialog(JSONObject jsonObject) {
        String action = QkJson.getString(jsonObject, JSON_KEY_POPUP_ACTION);
        String popUpTitle = QkJson.getString(jsonObject, JSON_KEY_POPUP_TITLE);
        String popUpMess = QkJson.getString(jsonObject, JSON_KEY_POPUP_MESS);
        // Has the same Activity requirement as the link dialog; the action string is passed to
        // QkHelper unchanged.
        if (mActivity != null)
            QkHelper.showActionDialog(mActivity, popUpTitle, popUpMess, action);
    }

    private void onNetworkError() {
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing())
            QkHelper.showConnectionErrorCustomDialog(mContext);
    }

    /**
     * Receives the body after any popup unless the reply set skip; it is never called for a null
     * response, a null body or a failure.
     */
    protected abstract void onApiSuccess(JSONObject jsonObject);

    /**
     * Called only when popup_title is present and neither link nor popup_action is.
     */
    protected abstract void onApiError(JSONObject jsonObject);

    protected void onFinish() {
        // Passes no context and cancels the dialog only when an instance comes back; subclasses
        // that override onFinish should call through to keep this.
        QkApiWrapper instanceToCancelDialog = QkApiWrapper.getInstance(null);
        if (instanceToCancelDialog != null)
            instanceToCancelDialog.cancelProgressDialog();
    }
}
