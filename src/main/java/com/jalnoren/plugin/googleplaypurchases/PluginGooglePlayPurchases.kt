/*
 * Connects BillingManager to the IGooglePlayPurchases plugin interface and to the plugin
 * lifecycle. When the application is created, it logs details for two SKUs. On create and on each
 * resume, it queries owned SKUs with a different observer each time, and resume also runs
 * PurchaseRefresher. Pay, restore and ownership calls go to BillingManager, while isNoAd only
 * reads a stored preference flag. If debugging is on, onCreate also registers a command page whose
 * buttons use these same billing paths.
 */
package com.jalnoren.plugin.googleplaypurchases

import android.text.TextUtils
import android.view.View
import com.jalnoren.app.App
import com.jalnoren.base.BasePlugin
import com.jalnoren.confs.DebugConfig
import com.jalnoren.debug.CommandGroup
import com.jalnoren.debug.CommandPage
import com.jalnoren.debug.command.ButtonCommand
import com.jalnoren.plugin.googleplaypurchases.billing.BillingManager
import com.jalnoren.plugin.googleplaypurchases.billing.PurchaseRefresher
import com.jalnoren.plugins.interfaces.IGooglePlayPurchases
import com.jalnoren.plugins.pao.DebugSystemPao
import com.jalnoren.utils.SpUtil
import rx.Observer

class PluginGooglePlayPurchases : BasePlugin(), IGooglePlayPurchases {
    override fun onApplicationCreate() {
        super.onApplicationCreate()
        BillingManager.logSkuDetails(listOf("remove_ads", "remove_ads_7days"))
    }

    override fun onCreate() {
        super.onCreate()
        BillingManager.queryOwnedSkus(OwnedSkusObserver())
        addDebugPage()
    }

    override fun onResume() {
        super.onResume()
        BillingManager.queryOwnedSkus(ResumeObserver())
        PurchaseRefresher.refresh()
    }

    override fun pay(productId: String, observer: Observer<Boolean>?) {
        // An empty product id is ignored, so the observer gets no callback at all.
        if (!TextUtils.isEmpty(productId)) {
            BillingManager.checkPurchase(productId, observer)
        }
    }

    override fun isNoAd(): Boolean {
        // Defaults to false and does not query billing, so it returns whatever value was last
        // stored under this key.
        return SpUtil.getBoolean("PLUGIN_GOOGLEPLAYNB0_NOAD", false)
    }

    override fun payNoAd() {
        BillingManager.checkRemoveAdsPurchase()
    }

    override fun restorePurchase() {
        // No observer is passed, so the caller gets no result callback from this path.
        BillingManager.queryOwnedSkus(null)
    }

    override fun checkIsPaid(productId: String): Boolean {
        return if (!TextUtils.isEmpty(productId)) {
            BillingManager.isSkuOwned(productId)
        } else false
    }

    override fun getSkuDetails(skuList: List<String>) {
        BillingManager.queryInAppSkuDetails(skuList)
    }

    private fun addDebugPage() {
        val debugConfig: DebugConfig = App.getDebugConfig()
        // With debugging off, no debug page is added.
        if (!debugConfig.isOpenDebug) {
            return
        }
        DebugSystemPao.addCommandPage(
            CommandPage.Builder("谷歌会员")
                .addCommandGroup(createDebugGroup())
                .build()
        )
    }

    private fun createDebugGroup(): CommandGroup {
        return object : CommandGroup() {
            override fun initData() {
                setTitle("谷歌会员")
                addCommand(ButtonCommand("商品信息", ProductInfoClickListener))
                // An inline listener is used here because it calls this plugin's payNoAd instead
                // of a BillingManager method.
                addCommand(ButtonCommand("购买", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        payNoAd()
                    }
                }))
                addCommand(ButtonCommand("恢复购买", RestorePurchaseClickListener))
                addCommand(ButtonCommand("检查是否付费", CheckPaidClickListener))
                addCommand(ButtonCommand("查询预注册", QueryPreorderClickListener))
            }
        }
    }
}
