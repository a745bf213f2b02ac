package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.billing.Purchase;

/**
 * In-app purchases of coin bundles through the Play Store's billing (here its stand-in, which
 * answers unpaid). A paid purchase is stored in the database until the server has taken it. The
 * listener hears of the inventory query and of the sync of stored purchases.
 */
public class QkIapHelper {

    private static final String TAG = "QkIapHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Activity mActivity;
    private final DatabaseHandler mDbHandler;
    private IabListener mListener;

    /**
     * The inventory query answers on the main looper, as the store's does; the stand-in has no
     * products, so it is done at once. pubKey would check the store's signatures, which the
     * stand-in's purchases do not carry.
     */
    public QkIapHelper(Activity activity, DatabaseHandler dbHandler, String pubKey, IabListener listener) {
        mActivity = activity;
        mDbHandler = dbHandler;
        mListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.queryDone();
                }
            }
        });
    }

    /**
     * After this the listener hears nothing more.
     */
    public void close() {
        mListener = null;
    }

    /**
     * The stand-in answers a purchase at once, without a Play Store screen, so no activity result
     * is ever this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Buys the bundle sku; source names the screen it was bought from, for the log. An unpaid
     * purchase ends in failure().
     */
    public void performCoinsPurchase(String sku, PurchaseListener purchaseListener, String source) {
        purchaseListener.begin();
        String json = InAppBillingService.buy(mActivity.getPackageName(), sku);
        if (json == null) {
            Log.d(TAG, "Coins purchase of " + sku + " from " + source + " was not paid");
            purchaseListener.failure();
            return;
        }
        mDbHandler.insertPurchase(new Purchase(ITEM_TYPE_INAPP, json, ""));
        purchaseListener.success();
        syncPurchasesToServer();
    }

    public void syncPurchasesToServer() {
        syncPurchasesToServer(mActivity, mDbHandler, mListener, null);
    }

    /**
     * Sends the stored purchases to the server (users/add_coins_android). The billing stand-in
     * lets no purchase through, so there is nothing to send: sending comes with the coins step.
     */
    public static void syncPurchasesToServer(Context context, DatabaseHandler dbHandler,
                                             @Nullable IabListener listener, @Nullable PurchaseListener purchaseListener) {
    }

    public interface IabListener {
        void queryDone();

        void syncedPurchase();

        void syncError();

        void syncFailure();
    }

    public interface PurchaseListener {
        void begin();

        void success();

        void error();

        void failure();
    }
}
