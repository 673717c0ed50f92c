/*
 * Queries the in-app purchases, logs a failed query, and handles each matching purchase on its
 * own. Two expired weekly passes therefore mean two consumes and two owned-SKU queries.
 */
package com.jalnoren.plugin.googleplaypurchases.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.jalnoren.plugin.googleplaypurchases.service.BillingRepository
import com.jalnoren.utils.LogUtil
import rx.Observer

/**
 * The "remove_ads_7days" pass lasts a week: an expired one is consumed, and the owned SKUs are
 * queried again so that the no-ad flag follows.
 */
object PurchaseRefresher {
    fun refresh() {
        BillingRepository.queryPurchases(BillingClient.SkuType.INAPP, object : Observer<List<Purchase>> {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                LogUtil.e("PurchaseRefresher", "query failed: " + e.message)
            }

            override fun onNext(purchases: List<Purchase>) {
                // A remove_ads_7days purchase is consumed only when BillingManager.isCacheExpired
                // reports its purchaseTime as expired; any other SKU, or a pass not yet expired,
                // is left alone.
                purchases.filter { it.sku == "remove_ads_7days" && BillingManager.isCacheExpired(it.purchaseTime) }
                    .forEach {
                        BillingRepository.consumePurchase(it) {
                            // Runs only after that purchase's consume returned OK.
                            BillingManager.queryOwnedSkus(null)
                        }
                    }
            }
        })
    }
}
