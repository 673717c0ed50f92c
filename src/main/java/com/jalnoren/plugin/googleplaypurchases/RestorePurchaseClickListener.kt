/*
 * Debug button handler that queries owned SKUs through BillingManager, sending results to a new
 * RestoreObserver on each click.
 */
package com.jalnoren.plugin.googleplaypurchases

import android.view.View
import com.jalnoren.plugin.googleplaypurchases.billing.BillingManager

object RestorePurchaseClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        BillingManager.queryOwnedSkus(RestoreObserver())
    }
}
