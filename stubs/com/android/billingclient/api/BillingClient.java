// Stand-in for the Google Play Billing library (3.x API): only the members this app calls.
// It is not Google's library and talks to no store. Its store starts with no products and no
// purchases, and a purchase flow ends unpaid (the user cancels); only a test's own call
// (addProduct, addPurchase, grantPurchase, clear) changes that.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // The store: one per process, shared by every client, guarded by STORE.
    private static final Object STORE = new Object();
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> granted = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing and build never checks anything; the real 3.x build throws unless
         * pending purchases were enabled, a listener was set and a context was given.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test hook: offers a product at the given price. */
    public static void addProduct(String sku, String price) {
        synchronized (STORE) {
            products.put(sku, price);
        }
    }

    /** Test hook: makes the sku an owned purchase. */
    public static void addPurchase(String sku, long purchaseTime) {
        synchronized (STORE) {
            owned.put(sku, new Purchase(sku, purchaseTime, "token-" + sku + "-" + purchaseTime));
        }
    }

    /** Test hook: the next purchase flow for the sku is paid. */
    public static void grantPurchase(String sku) {
        synchronized (STORE) {
            granted.add(sku);
        }
    }

    /** Test hook: empties the store. */
    public static void clear() {
        synchronized (STORE) {
            products.clear();
            owned.clear();
            granted.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the real client, which binds to the Play service and reports setup later on the main
     * thread, this one is ready at once and calls the listener before returning.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            // When not connected, the real library reports SERVICE_DISCONNECTED; this stub reports
            // SERVICE_UNAVAILABLE here and in queryPurchases and launchBillingFlow.
            listener.onSkuDetailsResponse(unavailable(), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        List<String> skus = params.getSkusList() == null ? Collections.emptyList() : params.getSkusList();
        synchronized (STORE) {
            for (String sku : skus) {
                String price = products.get(sku);
                if (price != null) {
                    details.add(new SkuDetails(sku, price));
                }
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(unavailable(), null);
        }
        List<Purchase> purchases;
        synchronized (STORE) {
            purchases = new ArrayList<>(owned.values());
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * The real call only says whether the Play screen opened and delivers the purchase to the
     * listener later; here the activity is ignored and the listener gets the final result before
     * this returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        List<Purchase> purchases = null;
        if (!ready) {
            result = unavailable();
        } else {
            String sku = params.getSkuDetails().getSku();
            synchronized (STORE) {
                if (!products.containsKey(sku)) {
                    result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable");
                } else if (owned.containsKey(sku)) {
                    result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned");
                } else if (granted.remove(sku)) {
                    long now = System.currentTimeMillis();
                    Purchase purchase = new Purchase(sku, now, "token-" + sku + "-" + now);
                    owned.put(sku, purchase);
                    purchases = new ArrayList<>();
                    purchases.add(purchase);
                    result = new BillingResult(BillingResponseCode.OK, "");
                } else {
                    result = new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled");
                }
            }
        }
        if (listener != null) {
            listener.onPurchasesUpdated(result, purchases);
        }
        return result;
    }

    /**
     * There is no ready check here, unlike the real client, which fails when it is not connected.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean removed = false;
        synchronized (STORE) {
            for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
                if (entry.getValue().getPurchaseToken().equals(token)) {
                    owned.remove(entry.getKey());
                    removed = true;
                    break;
                }
            }
        }
        BillingResult result = removed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        listener.onConsumeResponse(result, token);
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "service unavailable");
    }
}
