package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * Guest play's entry, and the game table's play button.
 */
public class NewGameTableUserActivity extends QkActivity {

    /**
     * The big play button that starts a new game, width pixels wide.
     */
    public static FrameLayout createPlayButton(Activity activity, int width) {
        FrameLayout button = new FrameLayout(activity);
        button.setId(R.id.play_button);
        button.setBackgroundResource(R.drawable.play_button_selector);
        TextView label = new TextView(activity);
        label.setText(R.string.general_play);
        label.setTextColor(activity.getResources().getColor(android.R.color.white));
        label.setTypeface(FeoGraphicsHelper.getBoldFont(activity));
        label.setGravity(Gravity.CENTER);
        label.setTextSize(24);
        button.addView(label, new FrameLayout.LayoutParams(width, width / 4, Gravity.CENTER));
        return button;
    }
}
