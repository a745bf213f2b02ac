package se.brisatra.quizkampen.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * The push notifications that tell of moves in the user's games. A push carries its text under
 * "message" and, where it tells of one game, that game's id under "game_id"; a push about an
 * opponent who has stopped playing names them under "inactive_player". Each push is shown as a
 * notification and tells the open game table and game screen to refresh: the games named by
 * pushes (REFRESH_GAMES), or the whole table (REFRESH_GAMETABLE).
 */
public class QkGcmListenerService extends GcmListenerService {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_GAME_ID = "game_id";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString(KEY_MESSAGE);
        String gameId = data.getString(KEY_GAME_ID);
        String inactivePlayer = data.getString(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER);

        if (message != null) {
            showNotification(message, gameId, inactivePlayer);
        }

        if (gameId != null) {
            QkSettingsHelper.addGameRefreshID(this, Long.parseLong(gameId));
            sendBroadcast(new Intent(GameTableActivity.REFRESH_GAMES_INTENT));
        } else {
            sendBroadcast(new Intent(GameTableActivity.REFRESH_GAMETABLE_INTENT));
        }
    }

    /**
     * A tap opens the app; a push about an inactive player opens the current user's game table,
     * which then offers to invite others in their place.
     */
    private void showNotification(String message, String gameId, String inactivePlayer) {
        Intent intent = new Intent(this, MainActivity.class);
        if (inactivePlayer != null) {
            DatabaseHandler db = new DatabaseHandler(this);
            QkSettingsHelper settings = db.getSettings();
            db.close();
            if (settings != null && settings.getCurrentUserID() != 0) {
                intent = new Intent(this, GameTableActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, settings.getCurrentUserID());
                intent.putExtra(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER, inactivePlayer);
                // An open game table takes the new intent (onNewIntent) instead of a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        int id = gameId != null ? gameId.hashCode() : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Removes the app's notifications once the games they tell of have been loaded.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
