/*
 * Loads the ad entries that GoogleAdPao stores for adId and keeps those whose image can be found.
 * It hands them to NineLogoView and records a show event for each. startLoadingAds fills
 * GoogleAdPao's local cache on a background thread, and preloadAd asks it to preload one app.
 * openAd records click analytics and then launches the installed app or opens its market link when
 * online. When offline it shows a toast and plays a bundled sound for Chinese, or opens a
 * no-network activity otherwise. saveShowTime writes an entry's show count and update time back
 * under a composite key.
 */
package com.jalnoren.plugin.ninelogo.presenter

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.text.TextUtils
import com.jalnoren.analytics.AiolosAnalytics
import com.jalnoren.app.App
import com.jalnoren.bean.OpenAppBean
import com.jalnoren.plugin.ninelogo.R
import com.jalnoren.plugin.ninelogo.analytics.NineLogoEvents
import com.jalnoren.plugin.ninelogo.model.NineLogoBean
import com.jalnoren.plugin.ninelogo.view.NineLogoView
import com.jalnoren.plugins.pao.GoogleAdPao
import com.jalnoren.utils.ApkUtil
import com.jalnoren.utils.MarketUtil
import com.jalnoren.utils.NetUtil
import com.jalnoren.utils.ToastUtil
import com.jalnoren.utils.UIUtil
import org.json.JSONArray
import java.io.File
import java.io.IOException

class NineLogoPresenterImpl(private val view: NineLogoView) : NineLogoPresenter {
    /**
     * Created on the first offline tap in Chinese and reused afterwards, so the sound asset is
     * opened and prepared once per presenter.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val noWifiSoundPath = "sound/nowifi_we_re.mp3"

    companion object {
        //广告类型
        const val adId = "19"
    }

    /**
     * 获取广告唯一id
     */
    private fun buildSeqId(bean: NineLogoBean): String {
        // Show and click events of an entry both build their ID from the same appKey, image path
        // and adId.
        return GoogleAdPao.getSeqId(bean.appKey, bean.localImagePath, adId)
    }

    override fun loadAds() {
        val appList = ArrayList<NineLogoBean>()
        val data = GoogleAdPao.getADData(adId)
        // Empty data skips parsing, and the view receives an empty list.
        if (!TextUtils.isEmpty(data)) {
            // A JSON error ends the loop, but entries added before it are kept and still shown.
            try {
                val adArray = JSONArray(data)
                val adCount = adArray.length()
                for (i in 0 until adCount) {
                    val adObj = adArray.getJSONObject(i)
                    val nineLogoBean = NineLogoBean()
                    nineLogoBean.appName = adObj.optString("appName")
                    nineLogoBean.appKey = adObj.optString("appKey")
                    nineLogoBean.localImagePath = adObj.optString("localImagePath")
                    nineLogoBean.openUrl = adObj.optString("appLink")
                    nineLogoBean.showNum = adObj.optString("showNum")
                    nineLogoBean.updateTime = adObj.optString("updateTime")
                    nineLogoBean.adId = adObj.optString("adID")
                    nineLogoBean.mediaAge = adObj.optString("mediaAge")
                    nineLogoBean.adType = adObj.optString("adType")
                    nineLogoBean.ident = adObj.optString("ident")
                    // tag defaults to "0" when missing. The other fields default to optString's
                    // empty string.
                    nineLogoBean.tag = adObj.optString("tag", "0")
                    if (TextUtils.isEmpty(nineLogoBean.localImagePath)) {
                        continue
                    }
                    // Paths under res/img/ are checked as app assets and other paths as filesystem
                    // files. An entry whose image is missing is skipped, so it gets no show event.
                    if (nineLogoBean.localImagePath!!.startsWith("res/img/")) {
                        // 缺失的资源文件会抛出异常，此时只跳过该条数据
                        val isFileExist = try {
                            App.get().assets.open(nineLogoBean.localImagePath).use { true }
                        } catch (e: IOException) {
                            false
                        }
                        if (!isFileExist) {
                            continue
                        }
                    } else {
                        val isFileExist = File(nineLogoBean.localImagePath!!).exists()
                        if (!isFileExist) {
                            continue
                        }
                    }
                    appList.add(nineLogoBean)
                    // Recorded once per kept entry on every loadAds call.
                    AiolosAnalytics.get().recordEvent(NineLogoEvents.adShowEvent, nineLogoBean.appKey, buildSeqId(nineLogoBean))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        view.showAds(appList)
    }

    /**
     * A single shared Runnable. Each startLoadingAds call starts a new thread that runs this same
     * task.
     */
    private object PreloadTask : Runnable {
        override fun run() {
            GoogleAdPao.loadLocalCache(adId)
        }
    }

    override fun preloadAd(bean: NineLogoBean) {
        GoogleAdPao.preLoad(adId, bean.appKey)
    }

    override fun startLoadingAds() {
        Thread(PreloadTask).start()
    }

    override fun openAd(context: Context, bean: NineLogoBean, position: Int) {
        AiolosAnalytics.get().recordEvent(NineLogoEvents.adClickEvent, bean.appKey, buildSeqId(bean))
        // Any adType other than "default" counts as online configuration.
        if ("default" == bean.adType) {
            AiolosAnalytics.get().recordEvent(NineLogoEvents.configSourceEvent, bean.appKey, "默认配置")
        } else {
            AiolosAnalytics.get().recordEvent(NineLogoEvents.configSourceEvent, bean.appKey, "在线配置")
        }
        val params = HashMap<String, String>()
        // appKey must be non-null here or the `!!` throws. It keys the single tracking parameter.
        params[bean.appKey!!] = "跳转渠道"
        AiolosAnalytics.get().startTrack(NineLogoEvents.jumpTrackEvent, position.toString(), params)
        if (ApkUtil.isInstalled(bean.appKey)) {
            ApkUtil.launchApp(bean.appKey, false)
        } else {
            // Market links need a network, so the offline branch gives feedback instead.
            if (NetUtil.isNetActive()) {
                //跳转到google play
                bean.let {
                    val openAppBean = OpenAppBean()
                    openAppBean.url = it.openUrl
                    openAppBean.appKey = it.appKey
                    openAppBean.appName = it.appName
                    openAppBean.googleUTM = "首屏9图标"
                    MarketUtil.openRecommendApp(openAppBean)
                }
            } else {
                //没网
                if ("zh" == UIUtil.getLanguage()) {
                    try {
                        ToastUtil.showToastShort(App.get().applicationContext.getString(R.string.no_wifi))
                        if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer()
                            // The asset descriptor is closed once setDataSource has taken its
                            // range. prepare runs synchronously on this thread.
                            val assetFd = context.assets.openFd(noWifiSoundPath)
                            mediaPlayer?.setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
                            assetFd.close()
                            mediaPlayer?.prepare()
                        }
                        // A tap while the sound is playing does not restart it.
                        if (mediaPlayer?.isPlaying == false) {
                            mediaPlayer?.start()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    //非中文环境没网弹UnNetworkActivity
                    val intent = Intent()
                    intent.setClassName(context, "com.jalnoren.plugin.magicview.common.CommonUnNetworkActivity")
                    // The flag lets a non-Activity context start the activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
        }
    }

    override fun saveShowTime(bean: NineLogoBean) {
        // The key is adType + "_" + adId + "_" + ident. For example, adType "default" with ident
        // "3" gives "default_19_3".
        GoogleAdPao.writeShowTime(bean.adType + "_" + adId + "_" + bean.ident, bean.updateTime, bean.showNum)
    }


}
