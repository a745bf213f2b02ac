/*
 * Builds a horizontal bank holding a hidden warning icon and a coin-count text, centred on a
 * background. The count stays blank until updateCoinsGUI is called. The icon appears only through
 * addWarningTriangle, which also installs its tap action, and removeWarningTriangle hides it and
 * drops that action. A tap on the whole bank opens the store only when the bank is built with
 * opensStore true and a non-null listener.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * The player's coins for lifelines, with a warning triangle while a purchase could not be sent to
 * the server (tapping it retries). When built to open the store, a tap on the bank asks its
 * listener to open it. Its size is height by three times the height.
 */
@SuppressLint("ViewConstructor")
public class LifelineBankView extends LinearLayout {

    /**
     * Public sizes that callers use as layout params; width is always three times height.
     */
    public int width;
    public int height;

    private final TextView mCoinsText;
    private final ImageView mWarningTriangle;

    public LifelineBankView(Context context, int height, boolean opensStore, final LifelineBankInterface listener) {
        super(context);
        this.height = height;
        this.width = height * 3;
        setId(R.id.lifeline_bank);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.lifeline_bank_bg);

        mWarningTriangle = new ImageView(context);
        mWarningTriangle.setImageResource(R.drawable.lifeline_bank_warning);
        mWarningTriangle.setContentDescription(context.getString(R.string.lifeline_bank_sync_failed));
        mWarningTriangle.setVisibility(GONE);
        // The icon is a square half the bank's height. While it is GONE it takes no space, so the
        // count stays centred.
        addView(mWarningTriangle, new LayoutParams(height / 2, height / 2));

        mCoinsText = new TextView(context);
        mCoinsText.setTextColor(Color.WHITE);
        // The coin text is 45% of the height, e.g. 27 px for a 60 px bank.
        mCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.45f);
        mCoinsText.setGravity(Gravity.CENTER);
        addView(mCoinsText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (opensStore && listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openCoinsStore();
                }
            });
        }
    }

    public void updateCoinsGUI(User user, QkSettingsHelper qkSettings) {
        // The count is asked of the user on each call rather than stored here, so every call
        // redraws from current data.
        long coins = user.getCurrentCoins(getContext(), qkSettings);
        mCoinsText.setText(getContext().getString(R.string.lifeline_bank_coins, coins));
    }

    public void addWarningTriangle(View.OnClickListener onClickListener) {
        mWarningTriangle.setOnClickListener(onClickListener);
        mWarningTriangle.setVisibility(VISIBLE);
    }

    public void removeWarningTriangle() {
        // The listener is dropped as well, so a hidden triangle keeps no retry action.
        mWarningTriangle.setOnClickListener(null);
        mWarningTriangle.setVisibility(GONE);
    }

    public interface LifelineBankInterface {
        void openCoinsStore();
    }
}
