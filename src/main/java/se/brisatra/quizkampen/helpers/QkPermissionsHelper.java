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
     * Adds friend to the user's friends, on the server and then in the database; a guest has no
     * friends list, and a blocked player is kept out of it.
     */
    public static void checkAddFriendPermissions(DatabaseHandler db, User me, User friend, Activity activity) {
        addFriend(db, me, friend, activity, null);
    }

    /**
     * Opens the game mode selector for a game against opponent: on the new-game screen, which is
     * opened for it unless it is the current screen.
     */
    public static void openGameModeSelector(Activity activity, User me, User opponent, DatabaseHandler db) {
        if (activity instanceof NewGameActivity) {
            ((NewGameActivity) activity).chooseGameMode(opponent);
            return;
        }
        Intent intent = new Intent(activity, NewGameActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, me.getId());
        intent.putExtra(NewGameActivity.KEY_OPPONENT, opponent);
        activity.startActivity(intent);
    }

    /**
     * @return true when the user has blocked other
     */
    public static boolean isBlocked(DatabaseHandler db, User me, User other) {
        for (User blocked : db.getBlockedUsers(me.getId())) {
            if (blocked.getId() == other.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * As checkAddFriendPermissions; done (may be null) runs when the server has answered, or at
     * once when the friend may not be added.
     */
    public static void addFriend(final DatabaseHandler db, final User me, final User friend, Activity activity,
                                 final Runnable done) {
        if (QkSettingsHelper.isGuestUser(activity) || isBlocked(db, me, friend)) {
            runDone(done);
            return;
        }
        QkApiWrapper.getInstance(activity).addFriend(friend).enqueue(new RelationCallback(activity, done) {
            @Override
            protected void onApiSuccess(JSONObject jsonObject) {
                if (jsonObject.has("friends")) {
                    db.addFriend(me, friend);
                }
            }
        });
    }

    /**
     * Removes friend from the user's friends, on the server and then in the database; done (may be
     * null) runs when the server has answered.
     */
    public static void removeFriend(final DatabaseHandler db, final User me, final User friend, Activity activity,
                                    final Runnable done) {
        QkApiWrapper.getInstance(activity).removeFriend(friend).enqueue(new RelationCallback(activity, done) {
            @Override
            protected void onApiSuccess(JSONObject jsonObject) {
                if (jsonObject.has("friends")) {
                    db.removeFriend(me.getId(), friend.getId());
                }
            }
        });
    }

    /**
     * Blocks other, on the server and then in the database; done (may be null) runs when the
     * server has answered.
     */
    public static void blockUser(final DatabaseHandler db, final User me, final User other, Activity activity,
                                 final Runnable done) {
        QkApiWrapper.getInstance(activity).addBlockedUser(other).enqueue(new RelationCallback(activity, done) {
            @Override
            protected void onApiSuccess(JSONObject jsonObject) {
                if (jsonObject.has("blocked")) {
                    db.addBlockedUser(me, other);
                }
            }
        });
    }

    private static void runDone(Runnable done) {
        if (done != null) {
            done.run();
        }
    }

    /**
     * A friend or blocked-user call: a refusal shows the server's popup, and done runs at the end.
     */
    private abstract static class RelationCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {

        private final Runnable mDone;

        RelationCallback(Activity activity, Runnable done) {
            super(activity);
            mDone = done;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            runDone(mDone);
        }
    }
}
