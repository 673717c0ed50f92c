/*
 * Debug button handler that shows a toast with whether BillingManager reports the
 * "remove_ads_7days" SKU as owned. The toast is labelled as a pre-registration query.
 */
package com.jalnoren.plugin.googleplaypurchases

import android.view.View
import com.jalnoren.plugin.googleplaypurchases.billing.BillingManager
import com.jalnoren.utils.ToastUtil

object QueryPreorderClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        ToastUtil.showToastShort("查询预注册:" + BillingManager.isSkuOwned("remove_ads_7days"))
    }
}
