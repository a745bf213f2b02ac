/*
 * Builds a vertical column with the player's name at the top. Unless the viewer is this same
 * player, no current user exists, or the context is not an Activity, three full-width buttons
 * follow. The play button reports the action as finished right after opening the game-mode
 * selector. The friend and block buttons disable themselves and hand the shared "finished"
 * runnable to QkPermissionsHelper instead. The listener is read only when that runnable runs, so
 * it may be set after construction.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * A player's details in a dialog: the name and, for another player, buttons to play them, to add
 * them as a friend or remove the friend, and to block them. Its listener is told when an action
 * has finished (the server has answered), so that the dialog can close.
 */
@SuppressLint("ViewConstructor")
public class AddFriendLinearLayout extends LinearLayout {

    /**
     * Null until setOnActionFinishListener is called; a finish that happens while it is null tells
     * nobody.
     */
    private ActionFinishListener mActionFinishListener;

    public AddFriendLinearLayout(Context context, final User user) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TextView name = new TextView(context);
        name.setText(user.getName());
        name.setGravity(Gravity.CENTER);
        addView(name);

        final DatabaseHandler db = new DatabaseHandler(context);
        final User me = db.getUser(db.getSettings().getCurrentUserID());
        // Only the name is shown when there is no current user, when the player is the viewer
        // themself, or when the context is no Activity, which the helpers need.
        if (me == null || me.getId() == user.getId() || !(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        // One runnable is shared by all three buttons, so each reports through the same listener
        // call.
        final Runnable finished = new Runnable() {
            @Override
            public void run() {
                if (mActionFinishListener != null) {
                    mActionFinishListener.addFriendButtonActionFinish();
                }
            }
        };

        addButton(R.id.user_details_play_button, R.string.user_details_play, new OnClickListener() {
            @Override
            public void onClick(View v) {
                QkPermissionsHelper.openGameModeSelector(activity, me, user, db);
                // Play counts as finished as soon as the selector opens, without waiting for any
                // server answer.
                finished.run();
            }
        });
        // Read once here, so the button's label and its action (add or remove) stay as they were
        // when the dialog was built.
        final boolean isFriend = db.isFriend(me.getId(), user.getId());
        addButton(R.id.user_details_friend_button, isFriend ? R.string.user_details_remove_friend : R.string.add_friend_desc,
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot send a second request; nothing here
                // enables it again.
                v.setEnabled(false);
                if (isFriend) {
                    QkPermissionsHelper.removeFriend(db, me, user, activity, finished);
                } else {
                    QkPermissionsHelper.addFriend(db, me, user, activity, finished);
                }
            }
        });
        addButton(R.id.user_details_block_button, R.string.user_details_block, new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                QkPermissionsHelper.blockUser(db, me, user, activity, finished);
            }
        });
    }

    private void addButton(int id, int text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnActionFinishListener(ActionFinishListener actionFinishListener) {
        mActionFinishListener = actionFinishListener;
    }

    public interface ActionFinishListener {
        void addFriendButtonActionFinish();
    }
}
