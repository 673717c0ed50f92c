/*
 * Debug button handler that asks BillingManager for the in-app SKU details of "remove_ads". It
 * shows nothing itself.
 */
package com.jalnoren.plugin.googleplaypurchases

import android.view.View
import com.jalnoren.plugin.googleplaypurchases.billing.BillingManager

object ProductInfoClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        BillingManager.queryInAppSkuDetails(arrayListOf("remove_ads"))
    }
}
