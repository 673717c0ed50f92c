/*
 * The contract between the nine-logo view and its presenter: load and preload ads, open a tapped
 * ad with its grid position, and record each show.
 */
package com.jalnoren.plugin.ninelogo.presenter

import android.content.Context
import com.jalnoren.plugin.ninelogo.model.NineLogoBean

interface NineLogoPresenter {
    /** Reads the slot's ads and hands those with an image to the view */
    fun loadAds()

    fun preloadAd(bean: NineLogoBean)

    /** Loads the slot's local cache off the main thread */
    fun startLoadingAds()

    fun openAd(context: Context, bean: NineLogoBean, position: Int)

    fun saveShowTime(bean: NineLogoBean)
}
