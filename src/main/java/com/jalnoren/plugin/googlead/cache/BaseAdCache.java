/*
 * Caches ads for one slot: ad JSON comes either from a local file (loadLocalCache) or from
 * received data (onGoogleDataReceived, which also writes that JSON to the file on a background
 * thread). It is then filtered against a black list, and selectAds keeps up to mediaLimit in-time
 * ads plus recommendLimit not-yet-started ads. The selection is saved under cacheDir and walked
 * one ad at a time, with a subclass downloading any image not yet on disk. buildMediaJson later
 * reads the saved selection, can top it up with extra ads and returns it as JSON, while recordShow
 * counts shows in SpUtil and moves an ad to the black list or the default list once its limit is
 * reached. The loading flag keeps processing from starting twice, and initSlot must run first so
 * zipName, the SpUtil keys and the limits are set.
 */
package com.jalnoren.plugin.googlead.cache;

import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.bean.BaseDownloadInfo;
import com.jalnoren.bean.DefaultDataBean;
import com.jalnoren.bean.GoogleAdDetailBean;
import com.jalnoren.bean.GoogleAdImageBean;
import com.jalnoren.bean.GoogleDataBean;
import com.jalnoren.bean.JsonInfoBean;
import com.jalnoren.listeners.DownloadListener;
import com.jalnoren.managers.ThreadManager;
import com.jalnoren.plugin.googlead.bean.AdJsonBean;
import com.jalnoren.plugin.googlead.bean.BlackAppBean;
import com.jalnoren.plugin.googlead.core.AdImageManager;
import com.jalnoren.plugin.googlead.core.GoogleAdParser;
import com.jalnoren.plugin.googlead.util.AdCacheFileUtil;
import com.jalnoren.plugins.pao.DownloadManagerPao;
import com.jalnoren.plugins.pao.GoogleAdPao;
import com.jalnoren.plugins.pao.LogPao;
import com.jalnoren.utils.ApkUtil;
import com.jalnoren.utils.AssetsUtil;
import com.jalnoren.utils.BBFileUtil;
import com.jalnoren.utils.BusinessAdUtil;
import com.jalnoren.utils.IOUtil;
import com.jalnoren.utils.IntegerUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.PathUtil;
import com.jalnoren.utils.SpUtil;
import com.jalnoren.utils.StringUtil;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.downloadutils.InstallUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class BaseAdCache {

    String TAG;
    /**
     * Read by initPaths as the folder name under /bb_data/; it is not assigned in this class.
     */
    String dataType;
    /**
     * Set by initSlot; it is part of every SpUtil key built here and decides the limits.
     */
    String slotId;

    /**
     * Index of the next ad in adDetailList; showOrDownload increments it before handling an ad, so
     * it also equals the number of ads taken so far.
     */
    int processedCount;
    /**
     * Set by loadJsonData and processGoogleData so a second call returns at once while data is
     * still being processed.
     */
    private boolean loading;

    private Gson gson;

    /**
     * relativePath and folderPath are set by initPaths; folderPath + zipName + ".json" is the
     * stored ad JSON file.
     */
    private String relativePath;
    String cacheDir;
    private String folderPath;
    private String zipName;
    /**
     * spKey stores the black list as JSON, and defaultSpKey stores the idents of default ads that
     * reached their show count.
     */
    private String spKey;
    private String defaultSpKey;

    /**
     * Working list: replaced by the selectAds result, walked by processNextAd, then emptied in
     * place by finishProcessing.
     */
    private List<GoogleAdDetailBean> adDetailList;

    /**
     * Not assigned in this class; getDefaultAds returns null while it is null or empty.
     */
    List<DefaultDataBean> defaultDataList;
    private JsonInfoBean jsonInfo;

    /**
     * Caps and counters for selectAds; the counters are reset in processAdData and compared with
     * the caps in isAllProcessed.
     */
    private int mediaLimit;
    private int recommendLimit;
    private int recommendCount;
    private int mediaShownCount;

    /**
     * App keys already added during one buildMediaJson call; it is created anew there, so
     * checkAndMarkHandled only works after buildMediaJson has run at least once.
     */
    private List<String> handledIdents;
    private long dataStartTime;

    /**
     * buildMediaJson asks getExtraAds for more entries only while the result holds fewer than this
     * many.
     */
    protected int requiredCount = 1;
    /**
     * Subfolder under /bb_zmt/ that prepareAdPaths puts ad image folders in.
     */
    String seqDir = "seq/";

    public BaseAdCache() {
        gson = new Gson();
        // cacheDir is where AdCacheFileUtil keeps the saved ad selection that buildMediaJson
        // reads.
        cacheDir = PathUtil.getSelfPath() + "/bb_zmt/";
    }

    /**
     * initPaths runs first because folderPath and relativePath depend on dataType. Debug builds
     * check the folder on disk directly, and other builds ask BBFileUtil with the relative path.
     * The JSON is read only when the folder exists.
     */
    public void loadLocalCache() {
        initPaths();
        boolean exists;
        if (App.get().debug) {
            exists = new File(folderPath).exists();
        } else {
            exists = BBFileUtil.checkFileInFilesDir(relativePath);
        }
        LogUtil.e(TAG, "exits =" + exists);
        if (exists) {
            loadJsonData();
        }
    }

    /**
     * Turns the saved detail list into the beans buildMediaJson serializes; getMediaListFromCache
     * calls it only with a non-null list.
     */
    protected abstract List<ADMediaBean> convertToMediaList(List<GoogleAdDetailBean> source);

    /**
     * Example: slotId "4" gives spKey "g_bl_4", defaultSpKey "g_bl_def_4" and a mediaLimit of 5.
     */
    void initSlot(String slotId) {
        this.slotId = slotId;
        zipName = GoogleAdParser.getInstance().getCacheZipName(this.slotId);
        spKey = "g_bl_" + slotId;
        defaultSpKey = "g_bl_def_" + slotId;
        LogUtil.e(TAG, "mJsonZipName =" + zipName);

        initLimits(slotId);
        LogUtil.e(TAG, "初始化数据");
    }

    /**
     * Slot "4" allows 5 in-time ads, slot "19" allows 9 and any other slot allows 2;
     * recommendLimit is 1 in every case, so slot "4" reaches isAllProcessed at 6 selected ads.
     */
    private void initLimits(String slotId) {
        recommendLimit = 1;
        if (TextUtils.equals("4", slotId)) {
            mediaLimit = 5;
        } else if (TextUtils.equals("19", slotId)) {
            mediaLimit = 9;
        } else {
            mediaLimit = 2;
        }
    }

    protected void clearLocalCache() {
        AdCacheFileUtil.clear(cacheDir);
    }

    /**
     * Every early exit clears loading; once processAdData runs, clearing it falls to
     * filterAndShow, finishProcessing or the show/shown steps.
     */
    private void loadJsonData() {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        String data = readJsonFile();
        LogUtil.e(TAG, "json数据: " + data);
        if (!TextUtils.isEmpty(data)) {
            dataStartTime = System.currentTimeMillis();
            AdJsonBean adJsonBean = new Gson().fromJson(data, AdJsonBean.class);
            if (adJsonBean != null) {
                processAdData(adJsonBean);
            } else {
                loading = false;
            }
        } else {
            loading = false;
        }
    }

    /**
     * checkBlackList runs before removeBlacklisted because it may delete the whole black list or
     * drop entries whose ad has a new update time; removeBlacklisted then rereads the stored list,
     * so those ads are kept.
     */
    private void processAdData(AdJsonBean adJsonBean) {
        LogUtil.e(TAG, "开始处理数据");
        mediaShownCount = recommendCount = 0;
        adDetailList = adJsonBean.getCommon();
        filterInvalidAds(adDetailList);
        checkBlackList();
        removeBlacklisted(adDetailList);
        filterAndShow();
    }

    /**
     * 移除没有图片或指向本应用的广告
     */
    private void filterInvalidAds(List<GoogleAdDetailBean> adList) {
        // The iterator removes entries from the list it was given, which is the same list held in
        // adDetailList.
        if (adList != null && adList.size() > 0) {
            Iterator<GoogleAdDetailBean> iterator = adList.iterator();
            while (iterator.hasNext()) {
                GoogleAdDetailBean adBean = iterator.next();
                if (TextUtils.isEmpty(adBean.getImage())
                        || TextUtils.equals(adBean.getAppKey(), App.get().getPackageName())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * When nothing is left after filtering and selection, the saved cache is cleared so
     * buildMediaJson stops serving ads from earlier data.
     */
    private void filterAndShow() {
        adDetailList = selectAds(adDetailList);
        if (adDetailList == null || adDetailList.size() == 0) {
            loading = false;
            clearLocalCache();
            return;
        }
        showAds();
    }

    /**
     * Collects the stored default idents without blanks or duplicates, then checks every default
     * ad not in that list. If any such ad's app is neither installed nor this app, nothing
     * changes. Otherwise the stored list is removed so default ads can show again. Example: stored
     * ["a"], defaults a and b, with b installed, clears the list. Nothing is checked when no
     * idents are stored.
     */
    private void checkDefaultAds() {
        List<String> defaultIdents = getDefaultIdents();
        List<String> defIdents = new ArrayList<String>();
        boolean allInstall = true;
        if (defaultIdents != null && defaultIdents.size() != 0) {
            for (String defIdent : defaultIdents) {
                if (!TextUtils.isEmpty(defIdent)) {
                    defIdents.add(defIdent);
                }
            }
            List<String> tempList = new ArrayList<String>();
            for (String ident : defIdents) {
                int frequency = Collections.frequency(tempList, ident);
                if (frequency < 1) {
                    tempList.add(ident);
                }
            }
            for (DefaultDataBean defaultDataBean : defaultDataList) {
                if (!containsIdent(tempList, defaultDataBean.getIdent())) {
                    if (isAppInstalled(defaultDataBean.getAppKey()) || App.get().packName.equals(defaultDataBean.getAppKey())) {
                        allInstall = true;
                    } else {
                        allInstall = false;
                        break;
                    }
                }
            }
            if (allInstall) {//安装完以后清空缓存
                clearDefaultCache();
            }
        }
    }

    /**
     * Called by showOrDownload when the image file is missing; the walk continues only when
     * onAdShown is called with an ad of type "selfad".
     */
    protected abstract void downloadMedia(GoogleAdDetailBean adBean);

    /**
     * Rereads and parses the stored black list on each call, then matches by ident only.
     */
    boolean isBlackListed(GoogleAdDetailBean adBean) {
        String ident = adBean.getIdent();
        List<BlackAppBean> blackList = getBlackList();
        if (blackList != null && blackList.size() > 0) {
            for (BlackAppBean blackAppBean : blackList) {
                if (TextUtils.equals(ident, blackAppBean.getIdent())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The black list is checked first, so a listed push ad is still refused; a push ad that is not
     * listed is allowed even if its app is installed.
     */
    boolean canShowAd(GoogleAdDetailBean adBean) {
        if (isBlackListed(adBean)) {
            return false;
        }
        if (isPushAd(adBean)) {
            return true;
        }
        return !ApkUtil.isInstalled(adBean.getAppKey());
    }

    /**
     * Returns true for a key seen before in this buildMediaJson call; the first time it records
     * the key and returns false.
     */
    boolean checkAndMarkHandled(String packName) {

        if (handledIdents.contains(packName)) {
            return true;
        } else {
            handledIdents.add(packName);
            return false;
        }
    }

    /**
     * Removing the "default_<slot>_<ident>" counter restarts show counting if the ident is later
     * removed from the list. A stored value that parses to nothing leaves defaultIdents null, and
     * saving null deletes the key.
     */
    private void addToDefaultList(String ident) {
        String key = "default_" + slotId + "_" + ident;
        LogUtil.e(TAG, "addDefBList ident =" + ident);
        List<String> defaultIdents;
        if (TextUtils.isEmpty(getSpValue(defaultSpKey))) {
            defaultIdents = new ArrayList<String>();
            defaultIdents.add(ident);
            LogUtil.e(TAG, "DefBList create");
        } else {
            defaultIdents = getDefaultIdents();
            if (null != defaultIdents && defaultIdents.size() > 0) {
                if (!defaultIdents.contains(ident)) {
                    defaultIdents.add(ident);
                }
            }
        }
        removeSpValue(key);
        saveDefaultIdents(defaultIdents);
    }

    /**
     * The first entry also records the creation time. As in addToDefaultList, the per-ad show
     * counter ("selfad_<slot>_<ident>") is removed once the ad is listed.
     */
    private void addToBlackList(String ident, String updateTime) {
        String key = "selfad_" + slotId + "_" + ident;
        LogUtil.e(TAG, "addBlackList appkey =" + ident);
        List<BlackAppBean> blackAppList;
        if (TextUtils.isEmpty(getBlackListJson())) {
            blackAppList = new ArrayList<BlackAppBean>();
            blackAppList.add(new BlackAppBean(ident, updateTime));
            initCreateTime();
            LogUtil.e(TAG, "blackList create");
        } else {
            blackAppList = getBlackList();

            if (null != blackAppList && blackAppList.size() > 0) {
                BlackAppBean blackAppBean = new BlackAppBean(ident, updateTime);
                if (!blackAppList.contains(blackAppBean)) {
                    blackAppList.add(blackAppBean);
                }
            }
        }
        removeSpValue(key);

        persistBlackList(blackAppList);
    }

    /**
     * The value stored under zipName is read as "folderTime|updateTime", and its second part is
     * compared with jsonInfo's update time. For example, "5|v2" against "v2" is current. A missing
     * value or a mismatch deletes folderPath and returns true. A stored "5|" splits to one part,
     * so it counts as "" and never matches a non-empty time.
     */
    private boolean isDataOutdated() {
        boolean needUpdate = false;
        String storeDate = SpUtil.getString(zipName, "");
        if (TextUtils.isEmpty(storeDate)) {
            BBFileUtil.removeFile(folderPath);
            return true;
        }
        String[] dateArray = storeDate.split("\\|");
        if (dateArray.length > 1) {
            storeDate = dateArray[1];
        } else {
            storeDate = "";
        }
        String latestTime = jsonInfo.getUpdatetime();
        LogUtil.e(TAG, "文件更新时间 = " + latestTime);
        LogUtil.e(TAG, "本地文件更新时间 = " + storeDate);
        if (!TextUtils.equals(latestTime, storeDate)) {
            BBFileUtil.removeFile(folderPath);
            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * Same stored value as isDataOutdated, but its first part is compared with the folder's
     * last-modified time in whole seconds; for example, 5000 ms gives "5". A mismatch deletes the
     * folder.
     */
    private boolean isFolderOutdated() {
        boolean needUpdate = false;
        String storeDate = SpUtil.getString(zipName, "");
        if (TextUtils.isEmpty(storeDate)) {
            BBFileUtil.removeFile(folderPath);
            return true;
        }
        String[] dateArray = storeDate.split("\\|");
        if (dateArray.length > 1) {
            storeDate = dateArray[0];
        } else {
            storeDate = "";
        }
        long time = new File(folderPath).lastModified() / 1000;
        String latestTime = time + "";
        LogUtil.e(TAG, "当前文件夹时间 = " + latestTime);
        LogUtil.e(TAG, "本地文件夹时间 = " + storeDate);
        if (!TextUtils.equals(latestTime, storeDate)) {
            BBFileUtil.removeFile(folderPath);
            needUpdate = true;
        }
        return needUpdate;
    }

    private boolean hasItems(List<GoogleAdDetailBean> detailList) {
        return detailList != null && !detailList.isEmpty();
    }

    /**
     * Compares the exact strings, so any difference in the serialized JSON counts as a change.
     */
    protected boolean isDataChanged(String fileData) {
        return !TextUtils.equals(getSavedData(), fileData);
    }

    /**
     * Removes the whole black list for the slot; the spKey + "_create" time is left in place.
     */
    private void handleRotation() {
        LogUtil.e(TAG, "轮转时长");
        removeSpValue(spKey);
    }

    private void removeSpValue(String key) {
        SpUtil.remove(key);
    }

    /**
     * Hook called for each ad whose image is already on disk, before the walk moves on.
     */
    protected void onAdReady(GoogleAdDetailBean adBean) {
    }

    /**
     * When images are already present, showOrDownload and this method call each other for every
     * remaining ad, so the call depth grows with the list size.
     */
    private void processNextAd() {
        if (adDetailList.size() != processedCount) {
            showOrDownload(adDetailList.get(processedCount));
        } else {
            finishProcessing();
        }
    }

    /**
     * Empties adDetailList in place; the selection was already saved by notifyAdType, so
     * buildMediaJson still finds it.
     */
    private void finishProcessing() {
        loading = false;

        long endTime = System.currentTimeMillis();
        LogUtil.e(TAG, "数据处理结束，开始时间：" + dataStartTime + ",结束时间：" + endTime + ",总费时：" + (endTime - dataStartTime));
        clearByType("selfad");
    }

    /**
     * Requires a non-empty path that ends in ".png" and a file that BBFileUtil finds.
     */
    boolean isLocalPngReady(GoogleAdDetailBean adBean) {
        return !TextUtils.isEmpty(adBean.getLocalImagePath()) && adBean.getLocalImagePath().endsWith(".png") && BBFileUtil.checkFile(adBean.getLocalImagePath());
    }

    /**
     * The counter is raised first so that isAllShown is already true while the last ad is handled.
     * localImagePath was set by serializeAds during notifyAdType, before the walk started.
     */
    private void showOrDownload(GoogleAdDetailBean adBean) {
        processedCount++;
        if (BBFileUtil.checkFile(adBean.getLocalImagePath())) {
            if (isAllShown()) {
                loading = false;
            }
            onAdReady(adBean);
            processNextAd();
        } else {
            downloadMedia(adBean);
        }
    }

    /**
     * Returns null when nothing has been saved, since Gson parses an empty string to null.
     */
    public List<ADMediaBean> getMediaListFromCache() {
        List<GoogleAdDetailBean> adDetailBeans = parseAdList(getSavedData());
        if (adDetailBeans != null) {
            return convertToMediaList(adDetailBeans);
        }
        return null;
    }

    public void preloadApp(String appKey) {
        preloadImage(appKey);
    }

    /**
     * Starts from the saved selection. When it holds fewer than requiredCount entries, extra ads
     * are added, skipping app keys already in the saved list, until the count is reached. Example:
     * requiredCount 3, saved key a, extras a, b, c, d gives a, b, c. Extras are checked only
     * against the saved list, not against each other. International builds then point every
     * non-bundled image path at the AdImageManager folder.
     */
    public String buildMediaJson() {
        handledIdents = new ArrayList<String>();
        List<ADMediaBean> adMediaBeanArray = new ArrayList<ADMediaBean>();
        List<ADMediaBean> mediaFromCache = getMediaListFromCache();
        if (null != mediaFromCache) {
            adMediaBeanArray.addAll(mediaFromCache);
        }

        if (adMediaBeanArray.size() < requiredCount) {
            List<ADMediaBean> extraAds = getExtraAds();
            if (null != mediaFromCache) {
                if (null != extraAds) {
                    for (ADMediaBean extra : extraAds) {
                        boolean contains = false;
                        for (ADMediaBean cacheBean : mediaFromCache) {
                            if (TextUtils.equals(extra.getAppKey(), cacheBean.getAppKey())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            adMediaBeanArray.add(extra);
                        }
                        if (adMediaBeanArray.size() >= requiredCount) {
                            break;
                        }
                    }
                }
            } else {
                if (null != extraAds) {
                    for (ADMediaBean extra : extraAds) {
                        adMediaBeanArray.add(extra);
                        if (adMediaBeanArray.size() >= requiredCount) {
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < adMediaBeanArray.size(); i++) {
            if (ApkUtil.isInternationalApp()) {
                ADMediaBean adMediaBean = adMediaBeanArray.get(i);

                // Paths starting with "res/img/" are bundled assets and keep their path.
                if (!adMediaBean.getLocalImagePath().startsWith("res/img/")) {
                    String appKey = adMediaBean.getAppKey();
                    adMediaBean.setLocalImagePath(AdImageManager.getInstance().getImageFolder(appKey) + File.separator + StringUtil.getFileName(AdImageManager.getInstance().getImageUrl(appKey, 0)));
                    adMediaBeanArray.set(i, adMediaBean);
                }
            }
        }
        String json = gson.toJson(adMediaBeanArray);
        LogUtil.e(TAG, "获取的数据是" + json);
        return json;
    }

    /**
     * A missing count reads as "0".
     */
    public String getShowCount(String key) {
        String count = SpUtil.getString(key, "");
        return TextUtils.isEmpty(count) ? "0" : count;
    }

    /**
     * The key is split on "_" and its third part is the ident; for example, "selfad_4_abc" gives
     * "abc". With showNumStr "3" and a stored "2", curNum is 3, so the ad is listed and its
     * counter removed; below the limit, only the new count is stored. An updateTime of "-1" sends
     * the ident to the default list instead of the black list. A key with fewer than two
     * underscores makes the index lookup throw.
     */
    public void recordShow(String key, String updateTime, String showNumStr) {
        String countStr = getShowCount(key);
        String ident = key.split("_")[2];
        int showNum = IntegerUtil.str2Int(showNumStr);
        int curNum = IntegerUtil.str2Int(countStr) + 1;
        LogUtil.e(TAG, "key = " + key);
        LogUtil.e(TAG, "updateTime = " + updateTime);
        LogUtil.e(TAG, "showNumStr = " + showNumStr);
        LogUtil.e(TAG, "curNum = " + curNum);
        if (curNum >= showNum) {
            if ("-1".equals(updateTime)) {
                addToDefaultList(ident);
            } else {
                addToBlackList(ident, updateTime);
            }
        } else {
            putSpValue(key, "" + curNum);
        }
    }

    /**
     * True once processedCount has reached the current size of adDetailList.
     */
    protected boolean isAllShown() {
        return processedCount == adDetailList.size();
    }

    /**
     * checkDefaultAds runs first, so a stored list that no longer blocks any ad is cleared before
     * filtering. Each image path gets the "res/img/xx/g/recommend/" prefix once, and
     * setDefaultImage writes it back into the bean. An ad is kept only if the asset exists, its
     * app is not installed, it is not on the default list and its app key was not already used in
     * this call. The result is null, never empty.
     */
    protected List<ADMediaBean> getDefaultAds() {
        if (defaultDataList != null && defaultDataList.size() > 0) {
            checkDefaultAds();
            List<ADMediaBean> mediaList = new ArrayList<ADMediaBean>();
            for (int i = 0; i < defaultDataList.size(); i++) {
                DefaultDataBean defaultBean = defaultDataList.get(i);
                String imagePath = getDefaultImageUrl(defaultBean);
                if (!imagePath.startsWith("res/img/xx/g/recommend/")) {
                    imagePath = "res/img/xx/g/recommend/" + imagePath;
                }
                if (AssetsUtil.checkFileExist(App.get(), imagePath) && !isAppInstalled(defaultBean.getAppKey())
                        && !isDefaultHandled(defaultBean) && !checkAndMarkHandled(defaultBean.getAppKey())) {
                    setDefaultImage(defaultBean, imagePath);
                    mediaList.add(toDefaultMediaBean(defaultBean));
                }
            }
            if (mediaList.size() > 0) {
                return mediaList;
            }
        }
        LogPao.addAdLog(TAG + "getDefault = null");
        return null;
    }

    /**
     * Returns null here, so buildMediaJson adds nothing unless this is overridden.
     */
    protected List<ADMediaBean> getExtraAds() {
        return null;
    }

    /**
     * Only the type "selfad" continues the chain. Any other type stops after the loading check.
     */
    protected void onAdShown(GoogleAdDetailBean adBean) {
        if (isAllShown()) {
            loading = false;
        }
        String adType = adBean.getAdType();
        switch (adType) {
            case "selfad":
                processNextAd();
                break;
        }
    }

    protected boolean isInTime(GoogleAdDetailBean adBean) {
        return BusinessAdUtil.inTime(adBean.getStartTime(), adBean.getEndTime());
    }

    protected boolean isNotStarted(GoogleAdDetailBean adBean) {
        return BusinessAdUtil.notStarted(adBean.getStartTime());
    }

    /**
     * In-time ads are inserted at index mediaShownCount so they stay ahead of not-yet-started ones
     * appended at the end. Example with mediaLimit 2: R1 (not started), M1, M2 gives [R1], then
     * [M1, R1], then [M1, M2, R1]. An app key already taken skips later ads with that key.
     */
    private List<GoogleAdDetailBean> selectAds(List<GoogleAdDetailBean> list) {
        List<GoogleAdDetailBean> result = new ArrayList<GoogleAdDetailBean>();
        List<String> appKeys = new ArrayList<String>();
        if (list != null && list.size() != 0) {
            for (GoogleAdDetailBean adDetail : list) {
                // mediaShownCount and recommendCount are reset before each data set, in
                // processAdData.
                if (mediaShownCount < mediaLimit && isInTime(adDetail) && (isPushAd(adDetail) || !isAppInstalled(adDetail.getAppKey())) && !appKeys.contains(adDetail.getAppKey())) {
                    result.add(mediaShownCount, adDetail);
                    mediaShownCount++;
                    appKeys.add(adDetail.getAppKey());
                } else if (recommendCount < recommendLimit && isNotStarted(adDetail) && (isPushAd(adDetail) || !isAppInstalled(adDetail.getAppKey())) && !appKeys.contains(adDetail.getAppKey())) {
                    recommendCount++;
                    result.add(adDetail);
                    appKeys.add(adDetail.getAppKey());
                }
            }
        }
        return result;
    }

    /**
     * Only the exact string "1" marks a push ad.
     */
    private boolean isPushAd(GoogleAdDetailBean adBean) {
        return TextUtils.equals("1", adBean.getIsPush());
    }

    /**
     * This app's own package always counts as installed; an empty installed-app list or an empty
     * key gives false.
     */
    private boolean isAppInstalled(String appKey) {

        if (App.get().packName.equals(appKey)) {
            return true;
        }
        else if (InstallUtil.get().getInstalledApps().size() > 0 && !TextUtils.isEmpty(appKey)) {
            return InstallUtil.get().getInstalledApps().contains(appKey);
        }
        else {
            return false;
        }
    }

    /**
     * notifyAdType saves the selection, and sets each ad's local paths, before the walk starts at
     * index 0.
     */
    protected void showAds() {
        if (adDetailList.size() != 0) {
            notifyAdType("selfad");
            processedCount = 0;
            processNextAd();
        } else {
            finishProcessing();
        }
    }

    protected void notifyAdType(String adType) {
        switch (adType) {
            case "selfad":
                saveIfChanged(adDetailList);
                break;
        }
    }

    private void clearDefaultCache() {
        removeSpValue(defaultSpKey);
    }

    /**
     * Only "selfad" is handled; for other types nothing is cleared.
     */
    private void clearByType(String adType) {
        switch (adType) {
            case "selfad":
                clearLists(adDetailList, null);
                break;
        }
    }

    private void clearLists(List<GoogleAdDetailBean> adBeans, List<GoogleAdDetailBean> recommendBeans) {
        if (adBeans != null) {
            adBeans.clear();
        }
        if (recommendBeans != null) {
            recommendBeans.clear();
        }
    }

    /**
     * With a non-empty black list, every ad not on it is checked. If each is installed or out of
     * its time window, there is nothing left to rotate to, so the whole black list is deleted.
     * Otherwise, entries for re-published ads are pruned. Example: black list [x], ads x and y,
     * with y installed, deletes the list.
     */
    protected void checkBlackList() {
        boolean hasClear = true;
        List<BlackAppBean> blackList = getBlackList();
        List<String> blackListIdent = new ArrayList<String>();
        if (blackList != null && blackList.size() != 0) {
            for (BlackAppBean blackAppBean : blackList) {
                if (!TextUtils.isEmpty(blackAppBean.getIdent())) {
                    blackListIdent.add(blackAppBean.getIdent());
                }
            }
            List<String> tempList = new ArrayList<String>();
            for (String ident : blackListIdent) {
                int frequency = Collections.frequency(tempList, ident);
                if (frequency < 1) {
                    tempList.add(ident);
                }
            }
            for (GoogleAdDetailBean googleAdDetailBean : adDetailList) {
                if (!tempList.contains(googleAdDetailBean.getIdent())) {
                    if (isAppInstalled(googleAdDetailBean.getAppKey()) || !isInTime(googleAdDetailBean)) {

                    } else {
                        hasClear = false;
                        break;
                    }
                }
            }
            if (hasClear) {//清空记录
                handleRotation();
            } else {
                updateBlackList(blackList);
            }
        }
    }

    /**
     * Outdated entries are pruned only when there are ads to compare with; either way the result
     * is stored again.
     */
    private void updateBlackList(List<BlackAppBean> blackList) {
        if (blackList.size() == 0) {
            return;
        }
        List<BlackAppBean> appBeans = blackList;
        if (hasItems(adDetailList)) {
            appBeans = removeOutdatedBlack(blackList, adDetailList);
        }
        persistBlackList(appBeans);
    }

    /**
     * An empty or null list deletes the stored key rather than storing "[]".
     */
    private void persistBlackList(List<BlackAppBean> blackList) {
        if (null == blackList || blackList.size() == 0) {
            removeSpValue(spKey);
        } else {
            String jsonStr = new Gson().toJson(blackList);
            putSpValue(spKey, jsonStr);
        }
    }

    /**
     * Changes the given list in place. An entry is dropped when an ad with the same ident has a
     * different update time; for example, black (a, "t1") against ad (a, "t2") removes it, so ad a
     * can show again.
     */
    private List<BlackAppBean> removeOutdatedBlack(List<BlackAppBean> blackList, List<GoogleAdDetailBean> detailList) {
        for (GoogleAdDetailBean googleAdDetailBean : detailList) {
            Iterator<BlackAppBean> iterator = blackList.iterator();
            while (iterator.hasNext()) {
                BlackAppBean blackAppBean = iterator.next();
                if (TextUtils.equals(blackAppBean.getIdent(), googleAdDetailBean.getIdent())) {
                    if (!TextUtils.equals(blackAppBean.getUpdateTime(), googleAdDetailBean.getUpdateTime())) {
                        iterator.remove();
                    }
                }
            }
        }
        return blackList;
    }

    /**
     * Returns null for a missing, empty or empty-array value, so callers check for null, not for
     * an empty list.
     */
    private List<BlackAppBean> getBlackList() {
        String blackJson = getBlackListJson();
        List<BlackAppBean> blackAppBeanList = null;
        if (!TextUtils.isEmpty(blackJson)) {
            blackAppBeanList = new Gson().fromJson(blackJson, new TypeToken<List<BlackAppBean>>() {
            }.getType());
            if (blackAppBeanList == null || blackAppBeanList.size() <= 0) {
                blackAppBeanList = null;
            }
        }
        return blackAppBeanList;
    }

    /**
     * Same rules as getBlackList: null for a missing value or an empty array.
     */
    private List<String> getDefaultIdents() {
        String defaultIdents = getSpValue(defaultSpKey);
        List<String> identList = null;
        if (!TextUtils.isEmpty(defaultIdents)) {
            identList = new Gson().fromJson(defaultIdents, new TypeToken<List<String>>() {
            }.getType());
            if (identList == null || identList.size() <= 0) {
                identList = null;
            }
        }
        return identList;
    }

    private void saveDefaultIdents(List<String> identList) {
        if (null == identList || identList.size() == 0) {
            removeSpValue(defaultSpKey);
        } else {
            String jsonStr = new Gson().toJson(identList);
            putSpValue(defaultSpKey, jsonStr);
        }
    }

    private String getBlackListJson() {
        return SpUtil.getString(spKey, "");
    }

    private String getSpValue(String key) {
        return SpUtil.getString(key, "");
    }

    private void putSpValue(String key, String value) {
        SpUtil.putString(key, value);
    }

    /**
     * 处理获取的谷歌数据
     */
    private void processGoogleData(GoogleDataBean googleData) {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        if (null == googleData) {
            loading = false;
            return;
        }
        AdJsonBean adJsonBean = new AdJsonBean();
        List<GoogleAdDetailBean> allAds = new ArrayList<GoogleAdDetailBean>();
        if (googleData.getMedia() != null && googleData.getMedia().size() > 0) {
            allAds.addAll(googleData.getMedia());
        }
        if (googleData.getRecommend() != null && googleData.getRecommend().size() > 0) {
            allAds.addAll(googleData.getRecommend());
        }
        if (allAds.size() > 0) {
            adJsonBean.setCommon(allAds);
            saveAdJson(adJsonBean);
            processAdData(adJsonBean);
        } else {
            loading = false;
        }
    }

    /**
     * True only when both caps are reached exactly, for example 2 + 1 for a slot with mediaLimit
     * 2.
     */
    public boolean isAllProcessed() {
        int limit = mediaLimit + recommendLimit;
        return mediaShownCount + recommendCount == limit;
    }

    /**
     * Lines are joined without line breaks. A missing file or read error is printed and the text
     * read so far is returned, which is "" when opening fails.
     */
    protected String readJsonFile() {
        String json = "";
        FileInputStream inputStream = null;
        BufferedReader fileReader = null;
        InputStreamReader inputStreamReader = null;
        try{
            String path = folderPath + zipName + ".json";
            inputStream = new FileInputStream(path);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            fileReader = new BufferedReader(inputStreamReader);
            String data = null;
            while ((data = fileReader.readLine()) != null) {
                json += data;
            }
            LogUtil.e(TAG, "fileData = " + json);
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            IOUtil.close(fileReader);
            IOUtil.close(inputStreamReader);
            IOUtil.close(inputStream);
        }
        return json;

    }

    private void initPaths() {
        // folderSuffix separates the folder for each parser setting; the path ends with "/", so
        // zipName can be appended directly.
        relativePath = "/bb_data/" + dataType + GoogleAdParser.getInstance().folderSuffix + "/";
        folderPath = PathUtil.getSelfPath() + relativePath;
        LogUtil.e(TAG, "relativePath = " + relativePath);
        LogUtil.e(TAG, "folderPath = " + folderPath);
    }

    /**
     * 保存json至本地
     *
     * @param adJsonBean
     */
    private void saveAdJson(final AdJsonBean adJsonBean) {
        // The JSON is built and the folder created on the calling thread; only the file write runs
        // on ThreadManager, so processAdData may run before the file exists.
        final StringBuilder dataBuilder = new StringBuilder();
        final String zipPath = folderPath;
        File file = new File(zipPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        dataBuilder.append(gson.toJson(adJsonBean));
        ThreadManager.getInstance().run(new Runnable() {
            @Override
            public void run() {
                writeJsonFile(zipPath, dataBuilder);
            }
        });


    }

    /**
     * Overwrites the whole file at folderPath + zipName + ".json"; errors are printed and not
     * passed on.
     */
    private void writeJsonFile(String zipPath, StringBuilder dataBuilder) {
        try (FileOutputStream outputStream = new FileOutputStream(zipPath
                + zipName + ".json")) {
            outputStream.write(dataBuilder.toString().getBytes("UTF-8"));
            LogUtil.e(TAG, "本地写入数据");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理Google数据
     *
     * @param googleData
     */
    public void onGoogleDataReceived(GoogleDataBean googleData) {
        initPaths();
        processGoogleData(googleData);
    }

    private String getCreateTime() {
        return SpUtil.getString(spKey + "_create", "");
    }

    /**
     * Stores the time in seconds only when no create time exists yet, so later calls keep the
     * first value.
     */
    private void initCreateTime() {
        long createTime = System.currentTimeMillis() / 1000;
        String time = createTime + "";
        String createKey = spKey + "_create";
        if (TextUtils.isEmpty(getCreateTime())) {
            putSpValue(createKey, time);
        }
    }

    protected String getSavedData() {
        return AdCacheFileUtil.read(cacheDir);
    }

    /**
     * Gson returns null for an empty string, so callers must handle a null list.
     */
    protected List<GoogleAdDetailBean> parseAdList(String dataJson) {
        return gson.fromJson(dataJson, new TypeToken<List<GoogleAdDetailBean>>() {
        }.getType());
    }

    protected List<GoogleAdDetailBean> getAdListFromSp(String key) {
        return parseAdList(SpUtil.getString(key, ""));
    }

    /**
     * Rereads the stored black list and removes each matching ident from the given list in place.
     */
    private void removeBlacklisted(List<GoogleAdDetailBean> adList) {
        List<BlackAppBean> blackAppBeanList = getBlackList();
        if (null != blackAppBeanList && blackAppBeanList.size() > 0) {
            for (BlackAppBean blackAppBean : blackAppBeanList) {
                if (adList != null && adList.size() > 0) {
                    Iterator<GoogleAdDetailBean> iterator = adList.iterator();
                    while (iterator.hasNext()) {
                        if (TextUtils.equals(iterator.next().getIdent(), blackAppBean.getIdent())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    private boolean containsIdent(List<String> identList, String compareStr) {
        if (null != identList && identList.size() > 0) {
            for (String ident : identList) {
                if (TextUtils.equals(ident, compareStr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the ad's image folder and its two SpUtil keys: "<slot>_<adType>_<ident>" and
     * "<slot>_<appKey>".
     */
    protected void removeAdCache(GoogleAdDetailBean adBean) {
        if (!TextUtils.isEmpty(adBean.getFolderPath())) {
            BBFileUtil.removeFile(adBean.getFolderPath());
        }
        SpUtil.remove(slotId + "_" + adBean.getAdType() + "_" + adBean.getIdent());
        if (!TextUtils.isEmpty(adBean.getAppKey())) {
            SpUtil.remove(slotId + "_" + adBean.getAppKey());
        }
    }

    protected void removeAdsCache(List<GoogleAdDetailBean> adBeanList) {
        if (adBeanList != null) {
            for (GoogleAdDetailBean adDetailBean : adBeanList) {
                removeAdCache(adDetailBean);
            }
        }
    }

    /**
     * serializeAds fills in path fields on every bean even when nothing is saved; an empty list
     * keeps the previous saved data.
     */
    public void saveIfChanged(List<GoogleAdDetailBean> adList) {
        if (adList.size() != 0) {
            String adJson = serializeAds(adList);
            boolean changed = isDataChanged(adJson);
            if (!changed) {
                return;
            }
            LogUtil.e(TAG, "本地保存数据：" + adJson);
            saveToLocal(adList);
        }
    }

    protected void saveToLocal(List<GoogleAdDetailBean> adList) {
        AdCacheFileUtil.save(cacheDir, gson.toJson(adList));
    }

    protected String serializeAds(List<GoogleAdDetailBean> adList) {
        for (GoogleAdDetailBean adBean : adList) {
            prepareAdPaths(adBean);
        }
        return gson.toJson(adList);
    }

    /**
     * Example: appKey "k" with seqDir "seq/" gives the relative path "/bb_zmt/seq/k", and the
     * image path is that folder plus "/" plus the file name taken from the image URL.
     */
    private void prepareAdPaths(GoogleAdDetailBean adBean) {
        adBean.setRelativePath("/bb_zmt/" + seqDir + adBean.getAppKey());
        adBean.setFolderPath(PathUtil.getSelfPath() + adBean.getRelativePath());
        adBean.setFileName(StringUtil.getFileName(getImageUrl(adBean)));
        adBean.setLocalImagePath(adBean.getFolderPath() + "/" + adBean.getFileName());
    }

    protected String getSeqDir() {
        return seqDir;
    }

    /**
     * Priority: the AdImageManager URL for image 0, then the first entry of the ad's image list,
     * then the ad's own image field.
     */
    String getImageUrl(GoogleAdDetailBean adDetailBean) {
        String imageUrl = AdImageManager.getInstance().getImageUrl(adDetailBean.getAppKey(), 0);
        if (TextUtils.isEmpty(imageUrl)) {
            List<GoogleAdImageBean> imageList = adDetailBean.getImageList();
            if (null != imageList && imageList.size() > 0) {
                return imageList.get(0).getImage();
            } else {
                return adDetailBean.getImage();
            }
        } else {
            return imageUrl;
        }
    }

    /**
     * mediaType is always "2" for ads built from detail beans.
     */
    protected ADMediaBean toAdMediaBean(GoogleAdDetailBean adDetailBean) {
        ADMediaBean mediaBean = new ADMediaBean();
        mediaBean.setAdType(adDetailBean.getAdType());
        mediaBean.setAppKey(adDetailBean.getAppKey());
        mediaBean.setAdID(adDetailBean.getId());
        mediaBean.setMediaType("2");
        mediaBean.setUpdateTime(adDetailBean.getUpdateTime());
        mediaBean.setIdent(adDetailBean.getIdent());
        mediaBean.setShowNum(adDetailBean.getShowNum());
        mediaBean.setLocalImagePath(adDetailBean.getLocalImagePath());
        return mediaBean;
    }

    /**
     * Default ads use the app key as their ad ID and the type "default"; their image path comes
     * from getDefaultImagePath, which subclasses can override.
     */
    protected ADMediaBean toDefaultMediaBean(DefaultDataBean bean) {
        ADMediaBean mediaBean = new ADMediaBean();
        mediaBean.setAdID(bean.getAppKey());
        mediaBean.setAdType("default");
        mediaBean.setAppKey(bean.getAppKey());
        mediaBean.setAppName(bean.getAppName());
        mediaBean.setAppLink(bean.getOpenUrl());
        mediaBean.setUpdateTime(bean.getUpdateTime());
        mediaBean.setIdent(bean.getIdent());
        mediaBean.setShowNum(bean.getShowNum());
        mediaBean.setLocalImagePath(getDefaultImagePath(bean));
        return mediaBean;
    }

    String getDefaultImagePath(DefaultDataBean defaultDataBean) {
        return defaultDataBean.getImage();
    }

    /**
     * Callbacks for one image download; startDownload calls them only when both the callback and
     * the ad bean are non-null.
     */
    protected abstract class DownloadCallback {
        public abstract void onDownloadSuccess(GoogleAdDetailBean mediaBean, BaseDownloadInfo baseDownloadInfo);

        public abstract void onDownloadFailed(GoogleAdDetailBean mediaBean, BaseDownloadInfo baseDownloadInfo);

        public abstract void onDownloadStart(GoogleAdDetailBean mediaBean);
    }

    protected String getDefaultImageUrl(DefaultDataBean defaultDataBean) {
        return defaultDataBean.getImage();
    }

    protected void setDefaultImage(DefaultDataBean targetBean, String url) {
        targetBean.setImage(url);
    }

    /**
     * The image URL is the resource base plus the relative image path, saved into the
     * AdImageManager folder for the app key. Exceptions while starting are only printed, so in
     * that case no callback runs.
     */
    protected void downloadAdImage(GoogleAdDetailBean adBean, DownloadCallback callBack) {
        String adImageUrl = UrlUtil.getUrl4ResourceUrl() + getImageUrl(adBean);
        LogUtil.e(TAG, "url ->" + adImageUrl);
        LogUtil.e(TAG, "appkey ->" + adBean.getAppKey());
        try {
            startDownload(adBean, adImageUrl, null, AdImageManager.getInstance().getImageFolder(adBean.getAppKey()), callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onDownloadStart runs at once on the calling thread, and success or failure is reported later
     * through the listener. Exceptions thrown by onDownloadSuccess are caught and printed, while
     * onDownloadFailed is not guarded.
     */
    protected void startDownload(GoogleAdDetailBean googleAdDetailBean, String adImageUrl, String fileName, String folderPath, final DownloadCallback callBack) {
        BusinessAdUtil.sendUmeng4DownloadImageCount(slotId);
        if (callBack != null && googleAdDetailBean != null) {
            callBack.onDownloadStart(googleAdDetailBean);
        }
        String savePath = DownloadManagerPao.getFilePath(adImageUrl, null, fileName, folderPath);
        DownloadManagerPao.startSimpleDownload(adImageUrl, savePath, false, new DownloadListener() {
            @Override
            public void onStart(BaseDownloadInfo baseDownloadInfo) {

            }

            @Override
            public void onCompleted(BaseDownloadInfo baseDownloadInfo) {
                BusinessAdUtil.sendUmeng4DownloadImageSuccess(slotId);
                try {
                    if (callBack != null && googleAdDetailBean != null) {
                        callBack.onDownloadSuccess(googleAdDetailBean, baseDownloadInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloading(BaseDownloadInfo baseDownloadInfo) {

            }

            @Override
            public void onFailed(BaseDownloadInfo baseDownloadInfo, int i, String s) {
                if (callBack != null && googleAdDetailBean != null) {
                    callBack.onDownloadFailed(googleAdDetailBean, baseDownloadInfo);
                }
                BusinessAdUtil.sendUmeng4DownloadImageFauilt(slotId, i + "_" + s);
            }

            @Override
            public void onPause(BaseDownloadInfo baseDownloadInfo) {

            }
        });
    }

    /**
     * Rereads the stored default idents on each call and matches by ident.
     */
    private boolean isDefaultHandled(DefaultDataBean defaultDataBean) {
        String ident = defaultDataBean.getIdent();

        List<String> defaultIdents = getDefaultIdents();
        if (defaultIdents != null && defaultIdents.size() > 0) {
            for (String defIdent : defaultIdents) {
                if (TextUtils.equals(ident, defIdent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nothing is downloaded when AdImageManager has no URL for the key or the file already exists
     * in the seq path; otherwise, it downloads into that path with no callback.
     */
    protected void preloadImage(String appKey) {
        String seqPath = GoogleAdPao.getSeqPath(appKey);
        AdImageManager.getInstance().prepareImage(appKey, 0);
        String adImageUrl = AdImageManager.getInstance().getImageUrl(appKey, 0);

        if (TextUtils.isEmpty(adImageUrl)) {
            return;
        }

        String fileName = StringUtil.getFileName(adImageUrl);

        String filePath = seqPath + File.separator + fileName;
        if (BBFileUtil.checkFile(filePath)) {
            LogUtil.e("Nemo", "preload:文件已经存在>>>>" + filePath);
            return;
        }
        adImageUrl = UrlUtil.getUrl4ResourceUrl() + adImageUrl;
        startDownload(null, adImageUrl, "", seqPath, null);

    }

}
