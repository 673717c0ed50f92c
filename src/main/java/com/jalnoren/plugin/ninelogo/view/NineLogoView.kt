/*
 * The callback through which the presenter hands the nine-logo list to the view.
 */
package com.jalnoren.plugin.ninelogo.view

import com.jalnoren.plugin.ninelogo.model.NineLogoBean

interface NineLogoView {
    fun showAds(list: ArrayList<NineLogoBean>)
}
