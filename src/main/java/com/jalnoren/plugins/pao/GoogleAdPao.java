/*
 * A static entry point that routes each call to the ad cache for its slot, creating that cache on
 * first use and keeping one per slot id in a concurrent map. It also builds the ids and folder
 * paths shared with AdImageManager.
 */
package com.jalnoren.plugins.pao;

import com.jalnoren.plugin.googlead.cache.BaseAdCache;
import com.jalnoren.plugin.googlead.cache.NineLogoAdCache;
import com.jalnoren.utils.PathUtil;
import com.jalnoren.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Google ad caches, one per slot; slot "19" is the nine logos.
 */
public class GoogleAdPao {

    private static final Map<String, BaseAdCache> caches = new ConcurrentHashMap<>();

    private static BaseAdCache cache(String slotId) {
        // Slot 19 maps to NineLogoAdCache, whose constructor also parses the bundled defaults, so
        // the first call for that slot does this work.
        return caches.computeIfAbsent(slotId, id -> "19".equals(id) ? new NineLogoAdCache() : null);
    }

    /**
     * Loads the slot's saved ad JSON: filters it, fetches the images and saves the ads to show.
     */
    public static void loadLocalCache(String adId) {
        cache(adId).loadLocalCache();
    }

    /**
     * The JSON list of the slot's ads to show.
     */
    public static String getADData(String adId) {
        return cache(adId).buildMediaJson();
    }

    public static void preLoad(String adId, String appKey) {
        cache(adId).preloadApp(appKey);
    }

    /**
     * Counts a show. The key is adType + "_" + slot + "_" + ident.
     */
    public static void writeShowTime(String key, String updateTime, String showNum) {
        // The slot is always the second underscore-separated part of the key. For example, key
        // media_19_x splits into media, 19 and x, so slot 19's cache records the show.
        cache(key.split("_")[1]).recordShow(key, updateTime, showNum);
    }

    /**
     * One id for an entry from its app, image and ad type, shared by its show and click events.
     */
    public static String getSeqId(String appKey, String localImagePath, String adId) {
        // Joins adId, appKey and the file name of the image path with underscores.
        return adId + "_" + appKey + "_" + StringUtil.getFileName(localImagePath);
    }

    public static String getSeqPath(String appKey) {
        // The same root bb_zmt folder that AdImageManager reads the saved ad JSON from.
        return PathUtil.getSelfPath() + "/bb_zmt/seq/" + appKey;
    }
}
