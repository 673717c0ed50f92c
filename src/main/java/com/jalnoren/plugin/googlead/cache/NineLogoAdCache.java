/*
 * Configures the base ad cache for slot 19, which needs nine ads, and loads bundled default ads
 * from the app assets as a fallback. Fetched ads must pass a filter before they become media
 * entries, and getExtraAds supplies the defaults to top the list up. Each image download calls
 * onAdShown for its ad, whether it succeeds or fails.
 */
package com.jalnoren.plugin.googlead.cache;

import com.jalnoren.app.App;
import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.bean.BaseDownloadInfo;
import com.jalnoren.bean.DefaultDataBean;
import com.jalnoren.bean.GoogleAdDetailBean;
import com.jalnoren.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The slot "19" cache: the nine logos of the main screen, filled up with the bundled defaults.
 */
public class NineLogoAdCache extends BaseAdCache {

    /** The bundled default ads, beside their images */
    static final String DEFAULT_ADS = "res/img/xx/g/recommend/recommend.json";

    public NineLogoAdCache() {
        TAG = "NineLogoAdCache";
        dataType = "google_ad";
        requiredCount = 9;
        initSlot("19");
        // The defaults are parsed once per construction. On a missing or malformed asset, the
        // error is logged and defaultDataList is not assigned here.
        try (Reader reader = new InputStreamReader(App.get().getAssets().open(DEFAULT_ADS), StandardCharsets.UTF_8)) {
            defaultDataList = new Gson().fromJson(reader, new TypeToken<List<DefaultDataBean>>() {
            }.getType());
        } catch (Exception e) {
            LogUtil.e(TAG, "no default ads: " + e);
        }
    }

    @Override
    protected List<ADMediaBean> convertToMediaList(List<GoogleAdDetailBean> source) {
        List<ADMediaBean> mediaList = new ArrayList<>();
        for (GoogleAdDetailBean adBean : source) {
            // The checks run in this order and stop at the first that fails, so
            // checkAndMarkHandled is reached only for an ad that passed the first two.
            if (canShowAd(adBean) && isLocalPngReady(adBean) && !checkAndMarkHandled(adBean.getAppKey())) {
                mediaList.add(toAdMediaBean(adBean));
            }
        }
        return mediaList;
    }

    /**
     * Fetched or not, the chain goes on with the next ad.
     */
    @Override
    protected void downloadMedia(GoogleAdDetailBean adBean) {
        downloadAdImage(adBean, new DownloadCallback() {
            @Override
            public void onDownloadSuccess(GoogleAdDetailBean mediaBean, BaseDownloadInfo baseDownloadInfo) {
                onAdShown(mediaBean);
            }

            @Override
            public void onDownloadFailed(GoogleAdDetailBean mediaBean, BaseDownloadInfo baseDownloadInfo) {
                onAdShown(mediaBean);
            }

            @Override
            public void onDownloadStart(GoogleAdDetailBean mediaBean) {
            }
        });
    }

    @Override
    protected List<ADMediaBean> getExtraAds() {
        // Always returns the bundled defaults, whatever ads were fetched.
        return getDefaultAds();
    }
}
