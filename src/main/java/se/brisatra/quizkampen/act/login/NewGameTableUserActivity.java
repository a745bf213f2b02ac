package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * Guest play's entry (product 1): the guest names the player and presses play, which creates an
 * account without e-mail or password and opens the game table in place of the login screens.
 * It also makes the game table's play button.
 */
public class NewGameTableUserActivity extends QkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_game_table_user);
        final TextView name = (TextView) findViewById(R.id.guest_name);
        FrameLayout playButton = createPlayButton(this, screenWidth * 3 / 4);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QkApiWrapper.getInstance(NewGameTableUserActivity.this)
                        .createUser(name.getText().toString().trim(), "", "", "", "")
                        .enqueue(new LoginActivity.LoginCallback(NewGameTableUserActivity.this));
            }
        });
        ((LinearLayout) findViewById(R.id.guest_wrapper)).addView(playButton);
    }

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
