package se.brisatra.quizkampen.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The push notifications that tell of moves in the user's games.
 */
public class QkGcmListenerService {

    /**
     * Removes the app's notifications once the games they tell of have been loaded.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
