package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;

/**
 * In-app purchases of coin bundles through the Play Store's billing (here its stand-in, which
 * answers unpaid). The store's bundles are queried from its inventory; a paid purchase is stored in
 * the database until the server has taken it, an unpaid one is said so in a dialog. The listener
 * hears of the inventory query and of the sync of stored purchases.
 */
public class QkIapHelper {

    private static final String TAG = "QkIapHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String[] COINS_SKUS = {"coins_100", "coins_300", "coins_1000"};
    private static final long[] COINS_AMOUNTS = {100, 300, 1000};

    private final Activity mActivity;
    private final DatabaseHandler mDbHandler;
    private IabListener mListener;
    private final List<QkCoinsData> mCoinsData = new ArrayList<>();

    /**
     * The inventory query answers on the main looper, as the store's does. pubKey would check the
     * store's signatures, which the stand-in's purchases do not carry.
     */
    public QkIapHelper(Activity activity, DatabaseHandler dbHandler, String pubKey, IabListener listener) {
        mActivity = activity;
        mDbHandler = dbHandler;
        mListener = listener;
        for (int i = 0; i < COINS_SKUS.length; i++) {
            QkCoinsData data = new QkCoinsData(COINS_SKUS[i], COINS_AMOUNTS[i]);
            try {
                data.price = new JSONObject(InAppBillingService.getSkuDetails(activity.getPackageName(), data.sku)).getString("price");
                mCoinsData.add(data);
            } catch (JSONException e) {
                Log.e(TAG, "No details of " + data.sku, e);
            }
        }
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
     * The coin bundles of the store's inventory, with their prices.
     */
    public List<QkCoinsData> getCoinsData() {
        return mCoinsData;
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
     * purchase is said so and ends in failure(); a paid one is sent to the server, whose taking it
     * ends in success().
     */
    public void performCoinsPurchase(String sku, PurchaseListener purchaseListener, String source) {
        purchaseListener.begin();
        String json = InAppBillingService.buy(mActivity.getPackageName(), sku);
        if (json == null) {
            Log.d(TAG, "Coins purchase of " + sku + " from " + source + " was not paid");
            QkHelper.showCustomOkDialog(mActivity, mActivity.getString(R.string.iap_not_paid_title),
                    mActivity.getString(R.string.iap_not_paid_mess));
            purchaseListener.failure();
            return;
        }
        mDbHandler.insertPurchase(new Purchase(ITEM_TYPE_INAPP, json, ""));
        syncPurchasesToServer(mActivity, mDbHandler, mListener, purchaseListener);
    }

    public void syncPurchasesToServer() {
        syncPurchasesToServer(mActivity, mDbHandler, mListener, null);
    }

    /**
     * Sends each stored coin purchase to the server (users/add_coins_android). One that the server
     * takes (its coins saved) or refuses (in a dialog) is forgotten, and the listeners hear
     * syncedPurchase and success, or syncError and error; one that does not reach the server stays
     * stored for the next sync, and they hear syncFailure and failure. Then the premium gifts
     * bought for the current user's opponents are synced, as syncGiftPremium says.
     */
    public static void syncPurchasesToServer(final Context context, final DatabaseHandler dbHandler,
                                             @Nullable final IabListener listener, @Nullable final PurchaseListener purchaseListener) {
        for (final Purchase purchase : dbHandler.getAllCoinsPurchases()) {
            QkApiWrapper.getInstance(context).addCoins(purchase.getOriginalJson(), purchase.getSignature())
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
                        @Override
                        protected void onApiSuccess(JSONObject body) {
                            dbHandler.clearPurchase(purchase);
                            QkGaeJsonHelper.saveCoins(body.optJSONObject("coins"),
                                    dbHandler.getUser(dbHandler.getSettings().getCurrentUserID()), dbHandler);
                            if (listener != null) {
                                listener.syncedPurchase();
                            }
                            if (purchaseListener != null) {
                                purchaseListener.success();
                            }
                        }

                        @Override
                        protected void onApiError(JSONObject body) {
                            super.onApiError(body);
                            dbHandler.clearPurchase(purchase);
                            if (listener != null) {
                                listener.syncError();
                            }
                            if (purchaseListener != null) {
                                purchaseListener.error();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            if (listener != null) {
                                listener.syncFailure();
                            }
                            if (purchaseListener != null) {
                                purchaseListener.failure();
                            }
                        }
                    });
        }
        Set<Long> giftUserIds = new HashSet<>();
        ArrayList<QkGame> games = dbHandler.getGames(dbHandler.getUser(dbHandler.getSettings().getCurrentUserID()));
        if (games != null) {
            for (QkGame game : games) {
                long opponentId = game.getOpponent().getId();
                if (giftUserIds.add(opponentId) && dbHandler.hasGiftPremiumToUser(opponentId)) {
                    syncGiftPremium(context, dbHandler, opponentId, listener);
                }
            }
        }
    }

    /**
     * Premium bought as a gift for an opponent: the server is asked whether that user can be given
     * premium (users/can_give_premium), then given the purchase (users/give_premium). A gift that
     * the server gives marks the user and the games against them; one that it refuses is
     * forgotten; one that does not reach it stays stored.
     */
    private static void syncGiftPremium(final Context context, final DatabaseHandler dbHandler, final long giftUserId,
                                        @Nullable final IabListener listener) {
        QkApiWrapper.getInstance(context).canGivePremium(giftUserId).enqueue(new GiftCallback(context, dbHandler, giftUserId, listener) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                QkApiWrapper.getInstance(context).givePremium(giftUserId, dbHandler.getGiftPremium(giftUserId))
                        .enqueue(new GiftCallback(context, dbHandler, giftUserId, listener) {
                            @Override
                            protected void onApiSuccess(JSONObject body) {
                                dbHandler.clearGiftPremiumUser(giftUserId);
                                dbHandler.setUserShowGift(giftUserId);
                                if (listener != null) {
                                    listener.syncedPurchase();
                                }
                            }
                        });
            }
        });
    }

    /**
     * The error and failure ends of a gift's sync.
     */
    private abstract static class GiftCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {

        private final DatabaseHandler mDbHandler;
        private final long mGiftUserId;
        private final IabListener mListener;

        GiftCallback(Context context, DatabaseHandler dbHandler, long giftUserId, @Nullable IabListener listener) {
            super(context);
            mDbHandler = dbHandler;
            mGiftUserId = giftUserId;
            mListener = listener;
        }

        @Override
        protected void onApiError(JSONObject body) {
            super.onApiError(body);
            mDbHandler.clearGiftPremiumUser(mGiftUserId);
            if (mListener != null) {
                mListener.syncError();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            super.onFailure(t);
            if (mListener != null) {
                mListener.syncFailure();
            }
        }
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
