package se.brisatra.quizkampen.act.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;

/**
 * The base of the screens with the app's background colour (chosen in the colour settings) and
 * its action bar of image buttons, which each screen builds in initActionBar once its onCreate has
 * run. A screen may also put an ad banner under its content.
 */
public abstract class QkBackgroundActivity extends QkActivity {

    protected static final String TAG = "QkBackgroundActivity";

    private static final String PREFS_NAME = "qk_background";
    private static final String KEY_BACKGROUND_COLOR = "background_color";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(getBgInt(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setBackgroundColor(getBgInt(this));
    }

    /**
     * The background colour that the user chose, or the app's own.
     */
    public static int getBackgroundColorInt(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_BACKGROUND_COLOR, context.getResources().getColor(R.color.default_background));
    }

    public int getBgInt(Context context) {
        return getBackgroundColorInt(context);
    }

    /**
     * The app's public key in the Play Store, for in-app purchases.
     */
    public String getPubKey() {
        return getString(R.string.licence_public_key);
    }

    /**
     * Builds the screen's action bar; a screen with buttons of its own overrides it.
     */
    public void initActionBar() {
    }

    /**
     * Puts the buttons in a row at the right of the action bar. Each gets an id by its place
     * (action_bar_button_0, ...).
     */
    public void generateActionBar(List<ImageView> buttons) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        int size = DpHelper.asIntPixels(40, this);
        int[] ids = {R.id.action_bar_button_0, R.id.action_bar_button_1, R.id.action_bar_button_2, R.id.action_bar_button_3};
        for (int i = 0; i < buttons.size(); i++) {
            ImageView button = buttons.get(i);
            if (i < ids.length) {
                button.setId(ids[i]);
            }
            View view = button;
            // The settings button with a badge lies in the wrapper's frame, which is what shows.
            if (button instanceof GameTableActivity.ImageViewNotificationWrapperHack) {
                view = ((GameTableActivity.ImageViewNotificationWrapperHack) button).frameLayout;
                ((GameTableActivity.ImageViewNotificationWrapperHack) button).imageView.setId(button.getId());
            }
            row.addView(view, new LinearLayout.LayoutParams(size, size));
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(row, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    /**
     * Puts an ad banner under the screen's content.
     */
    public void insertBanner(View banner) {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(column);
    }

    /**
     * Starts the screen, bringing it to the front when it is already open.
     */
    public void forceStart(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void doHideActionbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void doShowActionbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    public boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.startsWith("KF");
    }

    public void setFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setRegularScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Keeps the background colour that the user chose; each screen paints it when it resumes.
     */
    public static void setBackgroundColorInt(Context context, int color) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_BACKGROUND_COLOR, color).apply();
    }
}
