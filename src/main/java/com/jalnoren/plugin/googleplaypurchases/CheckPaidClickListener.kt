/*
 * Debug button handler that shows a short toast with whether BillingManager reports the
 * "remove_ads" SKU as owned.
 */
package com.jalnoren.plugin.googleplaypurchases

import android.view.View
import com.jalnoren.plugin.googleplaypurchases.billing.BillingManager
import com.jalnoren.utils.ToastUtil

object CheckPaidClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        ToastUtil.showToastShort("检查是否付费:" + BillingManager.isSkuOwned("remove_ads"))
    }
}
