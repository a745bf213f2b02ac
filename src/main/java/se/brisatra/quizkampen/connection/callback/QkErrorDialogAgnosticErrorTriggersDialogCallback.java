package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.QkHelper;

/**
 * A callback whose subclasses need not handle the server's error popup: it shows the popup's
 * title and message in a dialog.
 */
public abstract class QkErrorDialogAgnosticErrorTriggersDialogCallback extends QkCallback {

    public QkErrorDialogAgnosticErrorTriggersDialogCallback(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onApiError(JSONObject jsonObject) {
        QkHelper.showCustomOkDialog(mContext, QkJson.getString(jsonObject, JSON_KEY_POPUP_TITLE),
                QkJson.getString(jsonObject, JSON_KEY_POPUP_MESS));
    }
}
