/*
 * Builds the coin store as a vertical column: a bank view, a container for the bundle buttons, and
 * a close button. The constructor lays out only the fixed parts, so updateCoinsBundleGUI must be
 * called to fill the container. It can be called again to rebuild the container, since it clears
 * the old buttons first. The close button and every bundle button report to the one
 * CoinsStoreListener given to the constructor.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCoinsData;

/**
 * The store of coin bundles for lifelines: the player's own bank on top, a button a bundle of the
 * Play Store's inventory with its coins and price, and a close button.
 */
@SuppressLint("ViewConstructor")
public class CoinsStoreView extends LinearLayout {

    /**
     * Public so the owner can refresh its coins and warning triangle directly. It is built with
     * opensStore false and no listener, so tapping the bank inside the store does nothing.
     */
    public LifelineBankView lifelineBankView;

    private final LinearLayout mBundles;
    private final CoinsStoreListener mListener;

    public CoinsStoreView(Context context, int width, int height, final CoinsStoreListener listener) {
        super(context);
        mListener = listener;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(R.drawable.coins_store_bg);

        // The bank's height is a tenth of the store's width, and the bank sets its own width to
        // three times that: a width of 600 gives a bank 60 high and 180 wide.
        lifelineBankView = new LifelineBankView(context, (int) (width * 0.1f), false, null);
        addView(lifelineBankView, new LayoutParams(lifelineBankView.width, lifelineBankView.height));

        mBundles = new LinearLayout(context);
        mBundles.setOrientation(VERTICAL);
        // The bundle container spans the full width passed in and grows in height with the number
        // of buttons.
        addView(mBundles, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        Button close = new Button(context);
        close.setId(R.id.coins_store_close);
        close.setText(R.string.coins_store_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.coinsStoreCloseClicked();
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the bundles of the store's inventory with their prices; a tap on one asks the listener
     * to buy it.
     */
    public void updateCoinsBundleGUI(QkIapHelper qkIapHelper, QkSettingsHelper qkSettings) {
        // Clearing first means a repeated call, such as after a new inventory arrives, replaces
        // the buttons instead of adding duplicates.
        mBundles.removeAllViews();
        for (final QkCoinsData data : qkIapHelper.getCoinsData()) {
            Button bundle = new Button(getContext());
            bundle.setId(R.id.coins_bundle);
            bundle.setText(getContext().getString(R.string.coins_store_bundle, data.nCoins, data.price));
            bundle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button captures its own bundle, so the listener learns exactly which
                    // bundle was tapped; GameStatusView buys it by its sku.
                    mListener.coinsStorePackageClicked(data);
                }
            });
            mBundles.addView(bundle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * GameStatusView implements this: close hides the popup, and a bundle tap starts a purchase.
     */
    public interface CoinsStoreListener {
        void coinsStoreCloseClicked();

        void coinsStorePackageClicked(QkCoinsData qkCoinsData);
    }
}
