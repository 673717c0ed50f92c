/*
 * A singleton wrapper around the Play Billing client that turns its callbacks into Rx observer
 * calls. withClient reuses a ready client, or builds and connects a new one, before running a
 * task. querySkuDetails and queryPurchases use withClient directly, while queryPurchase chains a
 * details query into a purchase flow whose outcome arrives later through onPurchasesUpdated. The
 * object is its own purchases listener, and purchaseObserver holds the pending flow's observer
 * between the launch and that callback.
 */
package com.jalnoren.plugin.googleplaypurchases.service

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.jalnoren.app.App
import rx.Observer

/**
 * The billing client, connected on first use. Answers go to the observer as onNext then
 * onCompleted; a failure is onError with a Throwable whose message is the response code and whose
 * cause carries the debug message.
 */
object BillingRepository : PurchasesUpdatedListener {
    /**
     * Replaced whenever a call finds it missing or not ready, and cleared when the service
     * disconnects.
     */
    private var client: BillingClient? = null

    /** The observer of the purchase flow that is running */
    private var purchaseObserver: Observer<List<Purchase>>? = null

    /**
     * For example, a result with response code N and debug text D becomes a Throwable with message
     * "N" whose cause has message D.
     */
    private fun error(result: BillingResult) = Throwable(result.responseCode.toString(), Throwable(result.debugMessage))

    private fun withClient(observer: Observer<*>, task: (BillingClient) -> Unit) {
        val current = client
        if (current != null && current.isReady) {
            // A ready client runs the task at once, on the calling thread.
            return task(current)
        }
        val created = BillingClient.newBuilder(App.get()).setListener(this).enablePendingPurchases().build()
        // Stored at once, before setup finishes, so the disconnect callback below can clear it.
        client = created
        created.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    task(created)
                } else {
                    // A failed setup reaches only this call's observer, and the task never runs.
                    observer.onError(error(billingResult))
                }
            }

            override fun onBillingServiceDisconnected() {
                // Clearing it makes the next call build and connect a fresh client.
                client = null
            }
        })
    }

    fun querySkuDetails(skuList: List<String>, skuType: String, observer: Observer<List<SkuDetails>>) {
        withClient(observer) {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
            it.querySkuDetailsAsync(params) { result, list ->
                if (result.responseCode == BillingResponseCode.OK) {
                    // A null list from the library is reported as an empty list, so this observer
                    // never gets null.
                    observer.onNext(list ?: emptyList())
                    observer.onCompleted()
                } else {
                    observer.onError(error(result))
                }
            }
        }
    }

    fun queryPurchases(skuType: String, observer: Observer<List<Purchase>>) {
        withClient(observer) {
            // A synchronous call whose result carries both the response code and the purchase
            // list.
            val result = it.queryPurchases(skuType)
            if (result.responseCode == BillingResponseCode.OK) {
                observer.onNext(result.purchasesList ?: emptyList())
                observer.onCompleted()
            } else {
                observer.onError(error(result.billingResult))
            }
        }
    }

    /**
     * The purchase flow on the main activity: the purchases when paid, an empty list when the user
     * cancels, null when the item is already owned.
     */
    fun queryPurchase(productId: String, skuType: String, observer: Observer<List<Purchase>>) {
        querySkuDetails(listOf(productId), skuType, object : Observer<List<SkuDetails>> {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                observer.onError(e)
            }

            override fun onNext(list: List<SkuDetails>) {
                // Only the detail whose sku matches productId is used. An empty or unrelated list
                // is reported as ITEM_UNAVAILABLE, with the product id in the debug message.
                val details = list.firstOrNull { it.sku == productId }
                if (details == null) {
                    observer.onError(error(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product $productId")))
                    return
                }
                // Stored just before launching, so onPurchasesUpdated can deliver the outcome to
                // this observer; a flow launched later replaces it.
                purchaseObserver = observer
                // The non-null assertion relies on the client that withClient set up for the
                // details query.
                client!!.launchBillingFlow(App.get().mainActivity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Without a pending observer, the update is dropped.
        val observer = purchaseObserver ?: return
        // Cleared before delivering, so each flow's observer gets at most one outcome.
        purchaseObserver = null
        // Any other code is an error and returns before onCompleted, so onCompleted follows only
        // the three handled codes.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> observer.onNext(purchases ?: emptyList())
            BillingResponseCode.USER_CANCELED -> observer.onNext(emptyList())
            // The cast lets null pass through a non-null list type, which sets the already-owned
            // case apart from a cancel's empty list.
            @Suppress("UNCHECKED_CAST")
            BillingResponseCode.ITEM_ALREADY_OWNED -> (observer as Observer<List<Purchase>?>).onNext(null)
            else -> return observer.onError(error(billingResult))
        }
        observer.onCompleted()
    }

    /**
     * Consumes the purchase; onConsumed runs once it is gone.
     */
    fun consumePurchase(purchase: Purchase, onConsumed: () -> Unit) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // Does nothing when no client has been created yet. Response codes other than OK call
        // nothing.
        client?.consumeAsync(params) { result, _ ->
            if (result.responseCode == BillingResponseCode.OK) {
                onConsumed()
            }
        }
    }
}
