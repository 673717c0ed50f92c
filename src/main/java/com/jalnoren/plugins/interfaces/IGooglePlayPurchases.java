/*
 * A contract for Play purchases. Most methods return nothing and deliver their results elsewhere,
 * while isNoAd and checkIsPaid answer directly.
 */
package com.jalnoren.plugins.interfaces;

import java.util.List;

import rx.Observer;

/**
 * Google Play purchases, handed out by PluginManager.getPlugin(IGooglePlayPurchases.class).
 */
public interface IGooglePlayPurchases {

    /** Buys the product; the observer gets true when it is owned, false when not paid */
    void pay(String productId, Observer<Boolean> observer);

    boolean isNoAd();

    void payNoAd();

    void restorePurchase();

    boolean checkIsPaid(String productId);

    void getSkuDetails(List<String> skuList);
}
