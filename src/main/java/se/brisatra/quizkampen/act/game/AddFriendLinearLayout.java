package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.models.User;

/**
 * A user's details in the top list's dialog: for now the user's name. Adding the user as a friend
 * comes with the stats step; its listener is told when that action has finished.
 */
@SuppressLint("ViewConstructor")
public class AddFriendLinearLayout extends LinearLayout {

    private ActionFinishListener mActionFinishListener;

    public AddFriendLinearLayout(Context context, User user) {
        super(context);
        setGravity(Gravity.CENTER);
        TextView name = new TextView(context);
        name.setText(user.getName());
        addView(name);
    }

    public void setOnActionFinishListener(ActionFinishListener actionFinishListener) {
        mActionFinishListener = actionFinishListener;
    }

    public interface ActionFinishListener {
        void addFriendButtonActionFinish();
    }
}
