/*
 * An open observer that writes each owned SKU list, or the error message, to the error log under
 * its runtime class name, so subclasses log under their own names.
 */
package com.jalnoren.plugin.googleplaypurchases

import com.jalnoren.utils.LogUtil
import rx.Observer

/**
 * Logs the owned SKUs that are queried when the main activity is created, or the error.
 */
open class OwnedSkusObserver : Observer<ArrayList<String>> {
    override fun onCompleted() {
    }

    override fun onError(e: Throwable) {
        LogUtil.e(javaClass.simpleName, "owned SKUs failed: " + e.message)
    }

    override fun onNext(skus: ArrayList<String>) {
        LogUtil.e(javaClass.simpleName, "owned SKUs: $skus")
    }
}
