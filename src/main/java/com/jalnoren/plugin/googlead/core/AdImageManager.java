/*
 * A singleton that maps an app key to its image folder and looks up an image URL for that app.
 * Each lookup reads and parses the whole saved ad JSON file again, keeping no state between calls.
 */
package com.jalnoren.plugin.googlead.core;

import android.text.TextUtils;

import com.jalnoren.bean.GoogleAdDetailBean;
import com.jalnoren.plugin.googlead.util.AdCacheFileUtil;
import com.jalnoren.plugins.pao.GoogleAdPao;
import com.jalnoren.utils.PathUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

/**
 * The ad images: each app's folder is its seq path, and its image URLs come from the saved ad
 * data.
 */
public class AdImageManager {

    private static final AdImageManager instance = new AdImageManager();

    public static AdImageManager getInstance() {
        return instance;
    }

    public String getImageFolder(String appKey) {
        return GoogleAdPao.getSeqPath(appKey);
    }

    /**
     * The app's image at the index in the saved ad data (index 0 falls back to the single image);
     * "" when unknown.
     */
    public String getImageUrl(String appKey, int index) {
        // Reads the JSON from the bb_zmt folder under the app's own path, the same root that
        // GoogleAdPao uses for the seq folders.
        String saved = AdCacheFileUtil.read(PathUtil.getSelfPath() + "/bb_zmt/");
        if (TextUtils.isEmpty(saved)) {
            return "";
        }
        List<GoogleAdDetailBean> ads = new Gson().fromJson(saved, new TypeToken<List<GoogleAdDetailBean>>() {
        }.getType());
        for (GoogleAdDetailBean ad : ads) {
            if (TextUtils.equals(appKey, ad.getAppKey())) {
                // For example, with two images in the list, index 1 gives the second one. Index 2
                // falls through, and only index 0 may use the single image field.
                if (ad.getImageList() != null && ad.getImageList().size() > index) {
                    return ad.getImageList().get(index).getImage();
                }
                return index == 0 && ad.getImage() != null ? ad.getImage() : "";
            }
        }
        return "";
    }

    public void prepareImage(String appKey, int index) {
        // mkdirs also creates missing parent folders and does nothing when the folder exists; its
        // result is ignored.
        new File(getImageFolder(appKey)).mkdirs();
    }
}
