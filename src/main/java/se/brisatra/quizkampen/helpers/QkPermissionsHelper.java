package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

/**
 * What the user may do with another player: answer an invitation, befriend them, play them
 * again.
 */
public class QkPermissionsHelper {

    /**
     * @return false when the user has blocked the player who sent the invitation
     */
    public static boolean checkInviteGamePermission(DatabaseHandler db, User user, Activity activity, QkGame game) {
        User opponent = game.getOpponent();
        if (opponent == null) {
            return false;
        }
        for (User blocked : db.getBlockedUsers(user.getId())) {
            if (blocked.getId() == opponent.getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds friend to the user's friends on the server and, once it agrees, here; a guest has no
     * friends list.
     */
    public static void checkAddFriendPermissions(final DatabaseHandler db, final User me, final User friend, Activity activity) {
        if (!QkSettingsHelper.isGuestUser(activity)) {
            QkApiWrapper.getInstance(activity).addFriend(friend).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    db.addFriend(me, friend);
                }
            });
        }
    }

    /**
     * Opens the new-game screen for a game against opponent.
     */
    public static void openGameModeSelector(Activity activity, User me, User opponent, DatabaseHandler db) {
        Intent intent = new Intent(activity, NewGameActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, me.getId());
        intent.putExtra(NewGameActivity.KEY_OPPONENT, opponent);
        activity.startActivity(intent);
    }
}
