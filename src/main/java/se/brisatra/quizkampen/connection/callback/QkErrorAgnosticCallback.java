package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A callback for calls whose server popups need no answer: an error popup is ignored, and only
 * the success is handled.
 */
public abstract class QkErrorAgnosticCallback extends QkCallback {

    public QkErrorAgnosticCallback(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onApiError(JSONObject jsonObject) {
    }
}
