/*
 * A grid view that creates its presenter and starts loading as soon as it is constructed, then
 * rebuilds all its children each time the presenter hands over a list.
 */
package com.jalnoren.plugin.ninelogo.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.GridLayout
import android.widget.ImageView
import com.jalnoren.plugin.ninelogo.model.NineLogoBean
import com.jalnoren.plugin.ninelogo.presenter.NineLogoPresenterImpl

/**
 * The nine logos in a grid of three columns; a tap opens the logo's app.
 */
class NineLogoLayout(context: Context, attrs: AttributeSet?) : GridLayout(context, attrs), NineLogoView {
    private val presenter = NineLogoPresenterImpl(this)

    init {
        columnCount = 3
        // Both calls run during construction, the background cache load first and the ad read
        // second.
        presenter.startLoadingAds()
        presenter.loadAds()
    }

    override fun showAds(list: ArrayList<NineLogoBean>) {
        removeAllViews()
        list.forEachIndexed { index, bean ->
            val path = bean.localImagePath!!
            val image = ImageView(context)
            image.setImageBitmap(
                if (path.startsWith("res/img/")) context.assets.open(path).use { BitmapFactory.decodeStream(it) }
                else BitmapFactory.decodeFile(path)
            )
            image.contentDescription = bean.appName
            // The index passed to openAd is the logo's position in this list.
            image.setOnClickListener { presenter.openAd(context, bean, index) }
            addView(image)
            // The show is recorded and the ad preloaded every time a list is displayed, not only
            // the first time.
            presenter.saveShowTime(bean)
            presenter.preloadAd(bean)
        }
    }
}
