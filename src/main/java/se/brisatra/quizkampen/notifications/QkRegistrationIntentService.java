package se.brisatra.quizkampen.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Registers the device for push notifications with the app's push sender and hands the token to
 * the game server, which then tells of moves in the user's games.
 */
public class QkRegistrationIntentService extends IntentService {

    private static final String TAG = "QkRegistration";

    public QkRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(QkAbstractApiClient.SENDER_ID, "GCM");
            if (QkApiWrapper.getInstance(this).updateRegistrationId(token).execute().isSuccess()) {
                QkSettingsHelper.setRegistrationId(this, token);
            }
        } catch (IOException e) {
            Log.w(TAG, "The push token could not be sent", e);
        }
    }
}
