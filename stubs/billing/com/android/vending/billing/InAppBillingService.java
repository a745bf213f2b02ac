package com.android.vending.billing;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service (a device service, not to be had here).
 * Nothing is ever paid: a purchase comes back unpaid unless test code has marked its product paid
 * with setPaid. It lists any product that the app asks about at a placeholder price and keeps no
 * purchases.
 */
public final class InAppBillingService {

    private static final Set<String> sPaidSkus = new HashSet<String>();

    private InAppBillingService() {
    }

    /**
     * For tests only: whether purchases of sku are paid from now on.
     */
    public static synchronized void setPaid(String sku, boolean paid) {
        if (paid) {
            sPaidSkus.add(sku);
        } else {
            sPaidSkus.remove(sku);
        }
    }

    /**
     * The store's details of one in-app product of the app packageName: its sku, type and price.
     */
    public static String getSkuDetails(String packageName, String sku) {
        return "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":\"$0.99\"}";
    }

    /**
     * Buys one sku for the app packageName.
     *
     * @return the purchase's JSON, or null when the purchase was not paid
     */
    public static synchronized String buy(String packageName, String sku) {
        if (!sPaidSkus.contains(sku)) {
            return null;
        }
        return "{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0"
                + ",\"purchaseToken\":" + JSONObject.quote(UUID.randomUUID().toString()) + "}";
    }
}
