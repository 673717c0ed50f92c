/*
 * Times "parent" module sessions in memory and saves each finished session to a cache file.
 * Entries sit in a map keyed by module name, and only the "parent" key is ever created. When
 * stopModule or onBackground ends a running entry, it receives the shared parentParams map, its
 * end time and its duration, is saved through entry.save and is then removed from the map. init
 * must run first: it creates the map and resolves the file, and before that, startModule and
 * setModuleParam do nothing. onBackground remembers the key it ended so that onFrontView can start
 * a fresh entry under it. readCachedModules turns each saved line into one JSON object.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.entity.ModuleEntry;
import com.jalnoren.aiolos.entity.ParentModuleEntry;
import com.jalnoren.aiolos.utils.AppStateUtil;
import com.jalnoren.aiolos.utils.CacheFileUtils;
import com.jalnoren.aiolos.utils.TimeUtil;

import lombok.SneakyThrows;

/**
 * Module模块缓存器
 */
public class ModuleCache {

    /**
     * Created eagerly, so getInstance only hands back this one object.
     */
    private static final ModuleCache instance = new ModuleCache();

    private File cacheFile;
    /**
     * Null until init, so methods that check it do nothing before then.
     */
    private HashMap<String, ModuleEntry> modules;
    /** 缓存文件名 */
    private String cacheFileName = "module_parent.cache";
    private String appKey;
    private String version;
    private Context context;
    /**
     * 写入父Module的参数
     */
    private HashMap<String, String> parentParams = new HashMap<>();

    /**
     * Key of the entry last ended by onBackground; onFrontView uses it and then sets it back to
     * null.
     */
    private String currentModule;

    private ModuleCache() {

    }

    public static synchronized ModuleCache getInstance() {
        return instance;
    }

    /**
     * 初始化缓存数据类
     */
    public void init(Context context, String appKey, String version) {
        this.context = context;
        this.appKey = appKey;
        this.version = version;

        // A second init replaces the map, so entries still running are dropped without being
        // saved.
        modules = new HashMap<>();

        // A failure is only printed, which leaves cacheFile null on the first init; later saves
        // are then passed that null.
        try {
            initCacheFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initCacheFile() {
        cacheFile = CacheFileUtils.getCacheFile(context, cacheFileName);
    }

    /**
     * 录入父Module数据
     */
    public void startModule(String module) {

        if (modules == null) {
            return;
        }
        // Other names are ignored. A second "parent" call replaces the running entry and loses its
        // start time.
        if ("parent".equals(module)) {
            ParentModuleEntry entry = new ParentModuleEntry();
            long startTime = TimeUtil.currentTime();
            entry.setStartTime(startTime);
            entry.setRunning(true);
            modules.put(module, entry);
        }

    }

    /**
     * 录入父Module数据的终结信息
     */
    public void stopModule(String module) {


        // Read once, so every entry closed in this call gets the same end time.
        long endTime = TimeUtil.currentTime();

        if (modules != null && modules.size() > 0) {
            // An explicit iterator lets entries be removed during the loop; removing through the
            // map inside a for-each would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, ModuleEntry>> it = modules.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ModuleEntry> item = it.next();
                ModuleEntry entry = item.getValue();
                // The test is on the argument, not on the entry's key, so "parent" closes every
                // entry in the map and any other name closes none.
                if ("parent".equals(module)) {
                    entry.setParams(parentParams);
                    entry.setEndTime(endTime);
                    entry.setRunning(false);

                    // In TimeUtil.currentTime units, for example a start of 1000 and an end of
                    // 4500 give 3500.
                    entry.setDuration(entry.getEndTime() - entry.getStartTime());
                    entry.save(context, cacheFile);
                    it.remove();
                }
            }
        }
    }

    /**
     * 往父Module数据中写入参数
     */
    public void setModuleParam(String key, String value) {
        if (modules == null || modules.size() <= 0) {
            return;
        }

        for (Map.Entry<String, ModuleEntry> item : modules.entrySet()) {
            ModuleEntry entry = item.getValue();
            if (entry == null) {
                continue;
            }
            // A key the entry does not declare is skipped, for every entry.
            if (!entry.hasParam(key)) {
                continue;
            }
            entry.putParam(key, value);
            // Parent-level keys are also kept in parentParams, so they are handed to the entry
            // again when it is closed.
            if (entry.isParentParam(key)) {
                if (parentParams == null) {
                    parentParams = new HashMap<>();
                }
                parentParams.put(key, value);
            }

        }

    }

    /**
     * 结束运行中的Module并写入缓存
     */
    public void onBackground() {
        // Goes on only while AppStateUtil reports the app in the foreground.
        if (!AppStateUtil.isAppInForeground(context)) {
            return;
        }
        long endTime = TimeUtil.currentTime();
        // 如果状态缓存Map数据不为空，则执行数据插入操作，并清空map
        if (modules != null && modules.size() > 0) {
            Iterator<Map.Entry<String, ModuleEntry>> it = modules.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ModuleEntry> item = it.next();
                String tag = item.getKey();
                ModuleEntry entry = item.getValue();
                // Only running entries are closed. If several close, currentModule keeps whichever
                // the HashMap iterated last.
                if (entry.isRunning()) {
                    entry.setParams(parentParams);
                    entry.setEndTime(endTime);
                    entry.setRunning(false);
                    entry.setDuration(entry.getEndTime() - entry.getStartTime());
                    if (AiolosConfig.getInstance().isDebug()){
                        Log.e("com.example.stats","【stats-aiolos】ModuleLogic "+tag+" onBackground");
                    }
                    entry.save(context, cacheFile);
                    it.remove();
                    currentModule=tag;
                }

            }
        }
    }

    /**
     * 重新开始之前退到后台的父Module
     */
    public void onFrontView() {
        if (currentModule == null || modules == null) {
            return;
        }
        // Any other remembered key is left set and starts nothing.
        if ("parent".equals(currentModule)) {
            if (AiolosConfig.getInstance().isDebug()){
                Log.e("com.example.stats","【stats-aiolos】ModuleLogic "+currentModule+" onFrontView");
            }
            ParentModuleEntry entry = new ParentModuleEntry();
            long startTime = TimeUtil.currentTime();
            entry.setStartTime(startTime);
            entry.setRunning(true);
            modules.put(currentModule, entry);
            // Cleared, so a second call without an onBackground in between does nothing.
            currentModule = null;
        }
    }

    /**
     * 清理缓存数据文件
     */
    public void clearCache() {
        // Only the file is cleared; entries still in the map stay there.
        CacheFileUtils.clear(cacheFile);
    }

    /**
     * 读取本地缓存文件中的Module数据
     *
     * @return JSONArray
     */
    @SneakyThrows
    public JSONArray readCachedModules() {
        // Each line must hold one JSON object; a malformed line throws a JSONException, which
        // @SneakyThrows rethrows unchecked.
        ArrayList<String> moduleList = CacheFileUtils.readLines(cacheFile);
        JSONArray modulesJsonArray = null;

        if (moduleList != null && moduleList.size() > 0) {
            modulesJsonArray = new JSONArray();
            for (int i = 0; i < moduleList.size(); i++) {
                JSONObject moduleJson = new JSONObject(moduleList.get(i));
                modulesJsonArray.put(moduleJson);
            }
            return modulesJsonArray;
        }

        // Null, not an empty array, when the file has no lines.
        return null;
    }

    public void reset() {

    }
}
