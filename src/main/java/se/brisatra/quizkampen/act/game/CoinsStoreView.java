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
 * The store of coin bundles for lifelines: the player's own bank on top and a close button. The
 * bundles come from the Play Store's inventory, which the billing stand-in leaves empty, so no
 * bundle is listed yet.
 */
@SuppressLint("ViewConstructor")
public class CoinsStoreView extends LinearLayout {

    public LifelineBankView lifelineBankView;

    public CoinsStoreView(Context context, int width, int height, final CoinsStoreListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(R.drawable.coins_store_bg);

        lifelineBankView = new LifelineBankView(context, (int) (width * 0.1f), false, null);
        addView(lifelineBankView, new LayoutParams(lifelineBankView.width, lifelineBankView.height));

        Button close = new Button(context);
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
     * Shows the bundles of the store's inventory with their prices: none while the billing
     * stand-in offers no products.
     */
    public void updateCoinsBundleGUI(QkIapHelper qkIapHelper, QkSettingsHelper qkSettings) {
    }

    public interface CoinsStoreListener {
        void coinsStoreCloseClicked();

        void coinsStorePackageClicked(QkCoinsData qkCoinsData);
    }
}
