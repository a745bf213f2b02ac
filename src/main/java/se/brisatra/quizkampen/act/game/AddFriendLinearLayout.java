package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * A user's details in the top list's dialog: the avatar, the name and an "Add friend" button,
 * which adds the user to the current user's friends (where the current user may have friends) and
 * then tells its listener that the action has finished.
 */
@SuppressLint("ViewConstructor")
public class AddFriendLinearLayout extends LinearLayout {

    private ActionFinishListener mActionFinishListener;

    public AddFriendLinearLayout(final Context context, final User user) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ImageView avatar = new ImageView(context);
        AvatarFactory.setAvatarForUser(context, avatar, user, false);
        int size = DpHelper.asIntPixels(64, context);
        addView(avatar, new LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setText(user.getName());
        addView(name);
        Button addFriend = new Button(context);
        addFriend.setId(R.id.add_friend_button);
        addFriend.setText(R.string.add_friend_desc);
        addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHandler db = new DatabaseHandler(context);
                QkSettingsHelper settings = db.getSettings();
                User me = settings == null ? null : db.getUser(settings.getCurrentUserID());
                if (me != null && context instanceof Activity) {
                    QkPermissionsHelper.checkAddFriendPermissions(db, me, user, (Activity) context);
                }
                if (mActionFinishListener != null) {
                    mActionFinishListener.addFriendButtonActionFinish();
                }
            }
        });
        addView(addFriend);
    }

    public void setOnActionFinishListener(ActionFinishListener actionFinishListener) {
        mActionFinishListener = actionFinishListener;
    }

    public interface ActionFinishListener {
        void addFriendButtonActionFinish();
    }
}
