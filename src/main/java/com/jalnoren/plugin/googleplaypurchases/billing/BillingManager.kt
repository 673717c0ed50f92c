/*
 * Wraps Google Play in-app billing queries made through BillingRepository and turns each result
 * into a PurchaseReporter report or a call on the caller's Observer. queryOwnedSkus refreshes the
 * shared ownedSkus list, and isSkuOwned and checkRemoveAdsPurchase later read it, so their answers
 * reflect only the most recent successful owned query. Both queryOwnedSkus and
 * checkRemoveAdsPurchase end by calling saveNoAdState, which stores the ad-free flag and forwards
 * it to PluginManager.
 */
package com.jalnoren.plugin.googleplaypurchases.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.jalnoren.app.App
import com.jalnoren.managers.PluginManager
import com.jalnoren.plugin.googleplaypurchases.R
import com.jalnoren.plugin.googleplaypurchases.bean.ProductDetailBean
import com.jalnoren.plugin.googleplaypurchases.service.BillingRepository
import com.jalnoren.plugin.googleplaypurchases.service.PurchaseReporter
import com.jalnoren.utils.LogUtil
import com.jalnoren.utils.SpUtil
import com.jalnoren.utils.ToastUtil
import com.jalnoren.utils.UIUtil
import com.jalnoren.widgets.LoadingDialog
import com.google.gson.Gson
import rx.Observer

object BillingManager {
    /**
     * Seven days in seconds, 604800. isCacheExpired treats cacheTime as epoch milliseconds and
     * divides the age by 1000 with integer division. A cache written 604799999 ms ago gives 604799
     * and has not expired yet, while one written 604800000 ms ago gives 604800 and has.
     */
    private val ONE_WEEK_SECONDS = 24 * 60 * 60 * 7L

    private var initialized = false

    /**
     * Product IDs from the last successful queryOwnedSkus, without duplicates. Observers receive
     * this same list object, which the next result clears and refills.
     */
    private var ownedSkus = ArrayList<String>()

    /**
     * 将商品数据转化为ProductDetailBean列表
     * @param skuDetailsList getSkuDetails返回的商品数据
     */
    private fun toProductDetails(skuDetailsList: List<SkuDetails>): List<ProductDetailBean> {
        // Keeps only the SKU ID and price of each entry, in input order.
        val list = ArrayList<ProductDetailBean>()

        skuDetailsList.forEach {
            list.add(ProductDetailBean(it.sku, it.price))
        }

        return list
    }

    /**
     * 记录已购商品，已记录过的不重复添加
     * @param sku 商品ID
     */
    private fun recordOwnedSku(sku: String) {
        if (ownedSkus.contains(sku)) {
            return
        }

        ownedSkus.add(sku)
    }

    /**
     * 获取商品信息后，转化为json打印日志
     */
    fun logSkuDetails(skuList: List<String>) {
        // The details are only logged. On failure an empty string is still sent to
        // PurchaseReporter.reportProducts, as in queryInAppSkuDetails.
        BillingRepository.querySkuDetails(skuList, BillingClient.SkuType.INAPP, object : Observer<List<SkuDetails>> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                PurchaseReporter.reportProducts("")
            }

            override fun onNext(skuDetailsList: List<SkuDetails>) {
                LogUtil.e("BillingManager", Gson().toJson(skuDetailsList))
            }
        })
    }

    /**
     * 获取商品信息后转化成json返回
     * @param skuList sku商品列表
     */
    fun queryInAppSkuDetails(skuList: List<String>) {
        BillingRepository.querySkuDetails(skuList, BillingClient.SkuType.INAPP, object : Observer<List<SkuDetails>> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                PurchaseReporter.reportProducts("")
            }

            override fun onNext(skuDetailsList: List<SkuDetails>) {
                val detailsList = toProductDetails(skuDetailsList)
                val detailsListStr = Gson().toJson(detailsList)
                LogUtil.e("BillingManager", detailsListStr)
                PurchaseReporter.reportProducts(detailsListStr)
            }
        })
    }

    /**
     * 查询所有已经购买的sku并记录
     * 如果没有查询回调的Observable，查询已购数据后直接上报
     */
    fun queryOwnedSkus(observer: Observer<ArrayList<String>>?) {
        // With a null observer the outcome goes to PurchaseReporter.reportOwnedSkus: "1" plus the
        // list on success, or the error and cause messages on failure. Otherwise it goes to the
        // observer.
        BillingRepository.queryPurchases(BillingClient.SkuType.INAPP, object : Observer<List<Purchase>> {
            override fun onCompleted() {

            }

            // On failure the saved no-ad flag and ownedSkus are left as they were.
            override fun onError(e: Throwable) {
                if (observer == null) {
                    PurchaseReporter.reportOwnedSkus(e.message!!, e.cause?.message, null)
                } else {
                    observer.onError(e)
                }
            }

            override fun onNext(purchasesList: List<Purchase>) {
                ownedSkus.clear()

                // 获取最后一个去广告订单
                var ad: Purchase? = null
                // Only whether any remove_ads or remove_ads_7days purchase exists matters below.
                // For example, purchases [coins, remove_ads_7days] leave ad non-null, so the no-ad
                // flag is saved as true.
                purchasesList.forEach {
                    if (it.sku == "remove_ads") {
                        ad = it
                    }
                    if (it.sku == "remove_ads_7days") {
                        ad = it
                    }
                    recordOwnedSku(it.sku)
                }
                if (observer == null) {
                    PurchaseReporter.reportOwnedSkus("1", "", ownedSkus)
                } else {
                    observer.onNext(ownedSkus)
                }
                // ad为空 运行广告可以
                saveNoAdState(ad != null)
            }
        })
    }

    /**
     * 判断数据是否过期
     * @param cacheTime 缓存时间
     * @return true.过期
     */
    fun isCacheExpired(cacheTime: Long): Boolean {
        // 大于 一周
        return (System.currentTimeMillis() - cacheTime) / 1000 >= ONE_WEEK_SECONDS
    }

    /**
     * Answers from the cached ownedSkus only, with no billing query, so it returns false until
     * queryOwnedSkus has delivered a result that contains the ID.
     */
    fun isSkuOwned(productId: String): Boolean {
        ownedSkus.forEach {
            if (it == productId) {
                return true
            }
        }
        return false
    }

    /**
     * The lock is the BillingManager object, and it covers this method's body, which starts the
     * query.
     */
    @Synchronized
    fun checkPurchase(productId: String, observer: Observer<Boolean>?) {
        BillingRepository.queryPurchase(productId, BillingClient.SkuType.INAPP, object : Observer<List<Purchase>> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {
                if (observer == null) {
                    PurchaseReporter.reportPurchase(e.message!!, e.cause?.message, productId)
                } else {
                    observer.onError(e)
                }
            }

            override fun onNext(list: List<Purchase>?) {
                // 查询该商品是否已购
                if (list == null) {
                    if (observer == null) {
                        PurchaseReporter.reportPurchase("1","",productId)
                    } else {
                        observer.onNext(true)
                    }
                    // Already owned: skips the "not owned" result below.
                    return
                } else {
                    // The first entry whose sku equals productId ends the callback with an owned
                    // result. If none matches, control falls through to the not-owned result, "0"
                    // or false.
                    list.forEach {
                        if (it.sku == productId) {
                            if (observer == null) {
                                PurchaseReporter.reportPurchase("1","",it.sku)
                            } else {
                                observer.onNext(true)
                            }
                            return
                        }
                    }
                }
                if (observer == null) {
                    PurchaseReporter.reportPurchase("0","",productId)
                } else {
                    observer.onNext(false)
                }
            }
        })
    }

    fun checkRemoveAdsPurchase() {
        // 显示loading
        val dialog = if (App.get().mainActivity != null) {
            LoadingDialog.Builder().create(App.get().mainActivity)
        } else {
            null
        }

        // Showing and dismissing are posted through UIUtil.postTaskSafely. Both the error path and
        // the result path dismiss, so the dialog does not stay up after either outcome.
        UIUtil.postTaskSafely {
            dialog?.show()
        }

        // 查询去广告购买状态
        checkPurchase("remove_ads", object : Observer<Boolean> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                // 取消进度
                UIUtil.postTaskSafely {
                    dialog?.dismiss()
                }
                e?.printStackTrace()
                ToastUtil.showToastShort(UIUtil.getString(R.string.google_purchases_purchase_fail))

            }

            override fun onNext(t: Boolean) {
                // 取消进度，展示结果
                UIUtil.postTaskSafely {
                    dialog?.dismiss()
                }
                // The one-time remove_ads SKU is checked here; a remove_ads_7days pass that the last
                // owned query found keeps the flag on.
                saveNoAdState(t || isSkuOwned("remove_ads_7days"))
                // The toast depends on remove_ads alone, so an owned remove_ads_7days pass still
                // shows the failure message while the flag is saved as true.
                if (t) {
                    ToastUtil.showToastShort(UIUtil.getString(R.string.google_purchases_purchase_success))
                } else {
                    ToastUtil.showToastShort(UIUtil.getString(R.string.google_purchases_purchase_fail))
                }
            }
        })
    }

    /**
     * Stores the flag under the SpUtil key, then passes it as 1 or 0, with 9009 and null
     * arguments, to PluginManager.onActivityResult.
     */
    private fun saveNoAdState(isNoAd: Boolean) {
        SpUtil.putBoolean("PLUGIN_GOOGLEPLAYNB0_NOAD", isNoAd)

        PluginManager.get().onActivityResult(null, 9009, if (isNoAd) 1 else 0, null)
    }
}
