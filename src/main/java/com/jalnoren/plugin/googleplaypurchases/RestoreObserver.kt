/*
 * Shows a short toast for each result: the SKU list on success, or a message with the error's
 * message on failure. Completion does nothing.
 */
package com.jalnoren.plugin.googleplaypurchases

import com.jalnoren.utils.ToastUtil
import rx.Observer

/**
 * Debug button result: toasts the restored SKUs or the failure.
 */
class RestoreObserver : Observer<ArrayList<String>> {
    override fun onCompleted() {
    }

    override fun onError(e: Throwable) {
        ToastUtil.showToastShort("恢复购买失败:" + e.message)
    }

    override fun onNext(skus: ArrayList<String>) {
        ToastUtil.showToastShort("恢复购买:$skus")
    }
}
