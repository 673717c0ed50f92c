/*
 * A singleton that logs each purchase result and forwards it to a single static listener; with no
 * listener set, results are only logged. Setting the listener again replaces the previous one, and
 * @JvmStatic lets Java callers reach it through static accessors.
 */
package com.jalnoren.plugin.googleplaypurchases.service

import com.jalnoren.utils.LogUtil

/**
 * Hands the purchase results back to the app's caller of IGooglePlayPurchases through the one
 * listener it sets, and logs them.
 */
object PurchaseReporter {
    interface Listener {
        fun onProducts(json: String)

        /** status "1" when the query worked, else the billing response code */
        fun onOwnedSkus(status: String, detail: String?, skus: ArrayList<String>?)

        /** status "1" owned, "0" not paid, else the billing response code */
        fun onPurchase(status: String, detail: String?, productId: String)
    }

    @JvmStatic
    var listener: Listener? = null

    fun reportProducts(json: String) {
        LogUtil.e("PurchaseReporter", "products: $json")
        // The listener is read on each call, so setting or clearing it later affects only later
        // reports.
        listener?.onProducts(json)
    }

    fun reportOwnedSkus(status: String, detail: String?, skus: ArrayList<String>?) {
        LogUtil.e("PurchaseReporter", "owned SKUs: $status $detail $skus")
        listener?.onOwnedSkus(status, detail, skus)
    }

    fun reportPurchase(status: String, detail: String?, productId: String) {
        LogUtil.e("PurchaseReporter", "purchase of $productId: $status $detail")
        listener?.onPurchase(status, detail, productId)
    }
}
