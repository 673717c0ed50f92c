/*
 * Records screen visits and sprite (sub-view) visits as PageEntry rows in a list, then appends
 * them to a cache file as one JSON array per flush. onViewActivating passes to recordPageEntry. An
 * empty sprite name opens a new screen row and sets the previous screen's duration. A sprite name
 * either adds a view row or, when the same scene and sprite repeat, raises the last view row's
 * count. A screen row is told apart from a view row only by an empty viewName. The listener from
 * getPageListener ends the newest rows and flushes on a new session or on exit, and then resets
 * the counters. readCachedPages joins all saved arrays into one.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.CrashManager;
import com.jalnoren.aiolos.entity.PageEntry;
import com.jalnoren.aiolos.interfaces.EventListener;
import com.jalnoren.aiolos.utils.CacheFileUtils;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 页面跟踪数据打点
 */
public class PageTracker {

    private static final PageTracker instance = new PageTracker();

    private File cacheFile;
    /**
     * Null until init; before that, recordPageEntry and the listener skip their work. flushToCache
     * also locks on this list.
     */
    private ArrayList<PageEntry> pageEntries;
    /**
     * 页面跟踪打点缓存文件名
     */
    private String cacheFileName = "page_tracking.cache";
    /**
     * 1-based position of a view row within the current screen; set back to 0 whenever a new
     * screen starts.
     */
    private int entryIndex;
    private String currentSessionId;
    /**
     * 1-based number of the screen since the last reset; only new screen rows raise it.
     */
    private int pageIndex;
    /**
     * Counts view rows across all screens until resetCounters, whereas entryIndex restarts for
     * each screen.
     */
    private int sequence;
    /**
     * The stayTime given to onAppResume. It is taken off the next screen duration worked out, then
     * set to zero so it is taken off only once.
     */
    private long lastTimestamp;
    /**
     * Scene name plus sprite name of the last view row. It is emptied on a new screen, so the
     * first sprite on a screen always gets a new row.
     */
    private String lastViewKey = "";
    private String appKey;
    private String version;
    private Context context;

    private PageTracker() {
    }

    public static synchronized PageTracker getInstance() {
        return instance;
    }

    /**
     * 初始化数据
     */
    public void init(Context context, String appKey, String version) {
        this.context = context;
        this.appKey = appKey;
        this.version = version;

        pageEntries = new ArrayList<PageEntry>();

        initCacheFile();

    }

    private void initCacheFile() {
        // 获取缓存文件路径
        cacheFile = CacheFileUtils.getCacheFile(context, cacheFileName);
    }

    public EventListener getPageListener() {
        EventListener listener = new EventListener() {
            @Override
            public void onAppPause(boolean newSession, long duration) {
            }

            // Stores the session id first, so rows created after this carry it.
            @Override
            public void onAppResume(boolean newSession, long stayTime, String sessionId) {
                //记录当前会话的标记
                currentSessionId = sessionId;
                //记录从上一个界面跳到当前界面的停留时间
                lastTimestamp = stayTime;

                try {
                    long nowTime = TimeUtil.currentTime();

                    // On a new session, the old session's rows are closed and written before the
                    // counters restart, so indices in the new session start again from 1.
                    if (newSession && pageEntries != null && pageEntries.size() > 0) {
                        PageEntry pageEntry = getLastScreenEntry();
                        if (pageEntry != null) {
                            pageEntry.setScreenEnd("1");
                            // For example, a start of 10000, a now of 70000 and a lastTimestamp of
                            // 20000 give 40000.
                            pageEntry.setScreenDuration(nowTime - pageEntry.getScreenStartTime() - lastTimestamp);
                        }
                        PageEntry spriteEntry = getLastSpriteEntry();
                        if (spriteEntry != null) {
                            spriteEntry.setViewEnd("1");
                        }
                        // The singleton is this same instance. Flushing empties the list, and
                        // resetCounters then zeroes the indices, in that order.
                        PageTracker.getInstance().flushToCache();
                        resetCounters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closes and flushes just as a new session does, but on every call; the duration
            // argument is not read.
            @Override
            public void onAppExit(long duration) {
                try {
                    long nowTime = TimeUtil.currentTime();

                    if (pageEntries != null && pageEntries.size() > 0) {
                        PageEntry pageEntry = getLastScreenEntry();
                        if (pageEntry != null) {
                            pageEntry.setScreenEnd("1");
                            pageEntry.setScreenDuration(nowTime - pageEntry.getScreenStartTime() - lastTimestamp);
                        }
                        PageEntry spriteEntry = getLastSpriteEntry();
                        if (spriteEntry != null) {
                            spriteEntry.setViewEnd("1");
                        }
                        PageTracker.getInstance().flushToCache();
                        resetCounters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        return listener;
    }

    /**
     * 重置时间戳记录
     */
    private void resetTimestamp() {
        lastTimestamp = 0;
    }

    /**
     * Leaves currentSessionId and the row list as they are.
     */
    public void resetCounters() {
        resetTimestamp();
        resetViewKey();
        resetPageIndex();
        resetEntryIndex();
        resetSequence();
    }

    public void onStart() {

    }

    public void onStop() {

    }

    private void resetViewKey() {
        lastViewKey = "";
    }

    private void resetEntryIndex() {
        entryIndex = 0;
    }

    private void resetPageIndex() {
        pageIndex = 0;
    }

    private void resetSequence() {
        sequence = 0;
    }

    /**
     * 默认处理页面跟踪事件
     */
    public void onViewActivating(String sceneName, String spriteName) {
        recordPageEntry(sceneName, spriteName);
        CrashManager.get().viewActivating(sceneName, spriteName);
        if (AiolosConfig.getInstance().isDebug()){
            Log.e("com.example.stats","【stats-aiolos】viewActivating:"
                    +"[screenName:"+sceneName+",spriteName:"+spriteName+"]");
        }
    }

    private void recordPageEntry(String sceneName, String spriteName) {
        // A row needs a scene name. Before init, nothing is recorded.
        if (pageEntries == null || sceneName == null || "".equals(sceneName)) {
            return;
        }
        //界面跳跃时插入一条数据，停留时长等于时间戳进行计算,如果是界面跳界面，则界面停留时长为上一个界面的停留时长
        if (spriteName == null || "".equals(spriteName)) {
            // Starts a screen row, restarting view numbering and clearing the view key for this
            // screen.
            entryIndex = 0;
            long startTime = TimeUtil.currentTime();
            PageEntry entry = new PageEntry();
            entry.setSessionId(currentSessionId);
            entry.setScreenStartTime(startTime);
            entry.setScreenName(sceneName);
            resetEntryIndex();
            resetViewKey();
            // The first screen after a reset gets index 1.
            pageIndex++;
            entry.setScreenIndex(pageIndex);
            if (pageEntries.size() > 0) {
                PageEntry preEntry = getLastScreenEntry();
                if (preEntry != null) {
                    // For example, a previous start of 5000, a new start of 65000 and a
                    // lastTimestamp of 15000 give the earlier screen a duration of 45000.
                    long totalTime = startTime - preEntry.getScreenStartTime();
                    preEntry.setScreenDuration(totalTime - lastTimestamp);
                    entry.setLastScreenName(preEntry.getScreenName());
                    resetTimestamp();
                }
            }
            pageEntries.add(entry);
        } else {
            // Joins two strings that are not null, so the result is never null.
            String viewKey = sceneName + spriteName;
            if (viewKey == null || "".equals(viewKey)) {
                return;
            } else if (lastViewKey.equals(viewKey)) {
                if (pageEntries.size() > 0) {
                    PageEntry spriteEntry = getLastSpriteEntry();
                    if (spriteEntry != null) {
                        spriteEntry.setViewCount(spriteEntry.getViewCount() + 1);
                    }
                }
            } else {
                long startTime = TimeUtil.currentTime();
                PageEntry entry = new PageEntry();
                entry.setSessionId(currentSessionId);
                entry.setViewName(spriteName);
                entry.setScreenName(sceneName);
                entry.setViewTime(startTime);
                entry.setViewCount(1);
                // sequence runs across screens while entryIndex restarts, so two views on screen 1
                // and one on screen 2 get sequences 1, 2, 3 and indices 1, 2, 1.
                sequence++;
                entry.setViewSequence(sequence);
                entryIndex++;
                entry.setViewIndex(entryIndex);
                if (pageEntries.size() > 0) {
                    // Comes from the newest view row, which may belong to an earlier screen.
                    PageEntry preEntry = getLastSpriteEntry();
                    if (preEntry != null) {
                        entry.setLastViewName(preEntry.getViewName());
                    }
                }
                pageEntries.add(entry);
            }
            // Set on both the repeat path and the new-row path.
            lastViewKey = viewKey;
        }
    }

    /**
     * 取得最近一条界面数据
     */
    public PageEntry getLastScreenEntry() {
        // Scans from the end for the newest row whose viewName equals the empty string, and
        // returns null if there is none.
        try {
            if (pageEntries != null && pageEntries.size() > 0) {
                for (int i = pageEntries.size() - 1; i >= 0; i--) {
                    PageEntry entry = pageEntries.get(i);
                    if ("".equals(entry.getViewName())) {
                        return entry;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取得最近一条精灵跟踪数据
     */
    public PageEntry getLastSpriteEntry() {
        // Uses the opposite test, so any row whose viewName is not the empty string, null
        // included, counts as a sprite row.
        try {
            if (pageEntries != null && pageEntries.size() > 0) {
                for (int i = pageEntries.size() - 1; i >= 0; i--) {
                    PageEntry entry = pageEntries.get(i);
                    if (!"".equals(entry.getViewName())) {
                        return entry;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 数据写入缓存
     */
    @SneakyThrows
    public void flushToCache() {
        // Before init nothing is written, and the list is left untouched.
        if (cacheFile == null) {
            return;
        }
        // Locks on the list, so calls to flushToCache build and clear it one at a time.
        synchronized (pageEntries) {
            JSONArray data = new JSONArray();
            for (PageEntry pageEntry : pageEntries) {
                JSONObject json = new JSONObject();
                // Every field goes under a fixed short key whatever the row's kind, so screen rows
                // and view rows share one layout.
                json.put("vna", pageEntry.getViewName());
                json.put("vcc", pageEntry.getViewCount());
                json.put("vct", pageEntry.getViewTime());
                json.put("vin", pageEntry.getViewIndex());
                json.put("vis", pageEntry.getViewSequence());
                json.put("sid", pageEntry.getSessionId());
                json.put("vlv", pageEntry.getLastViewName());
                json.put("ved", pageEntry.getViewEnd());
                json.put("sna", pageEntry.getScreenName());
                json.put("sin", pageEntry.getScreenIndex());
                json.put("set", pageEntry.getScreenStartTime());
                json.put("ssd", pageEntry.getScreenDuration());
                json.put("sls", pageEntry.getLastScreenName());
                json.put("sed", pageEntry.getScreenEnd());
                json.put("scm", pageEntry.getScm());
                json.put("sch", pageEntry.getSch());
                json.put("vcm", pageEntry.getVcm());
                json.put("vch", pageEntry.getVch());
                data.put(json);
            }

            // The whole batch becomes a single array string, and readCachedPages parses each file
            // line as one such array.
            if (data.length() > 0) {
                String pageInfo = data.toString();
                // When the remote page-tracking switch is off, the array is built but never
                // stored.
                if (SwitchManager.getInstance().getConfig().pageTrackingSwitch) {
                    //是否允许写入本地缓存
                    CacheFileUtils.writeToFile(cacheFile, pageInfo, true);
                }
            }
            // Cleared whether or not it was written, so unwritten rows are lost.
            pageEntries.clear();
        }
    }

    @SneakyThrows
    public JSONArray readCachedPages() {
        // Empty, not null, when nothing is cached.
        JSONArray pagesJsonArray = new JSONArray();
        ArrayList<String> pageList = CacheFileUtils.readLines(cacheFile);
        if (pageList != null && pageList.size() > 0) {
            for (int i = 0; i < pageList.size(); i++) {
                // Flattens the lines, for example lines [a,b] and [c] give [a,b,c]; a malformed
                // line throws through @SneakyThrows.
                JSONArray innerJsonArray = new JSONArray(pageList.get(i));
                for (int k = 0; k < innerJsonArray.length(); k++) {
                    pagesJsonArray.put(innerJsonArray.getJSONObject(k));
                }
            }
        }
        return pagesJsonArray;
    }

    /**
     * 清理缓存的数据文件
     */
    public void clearCache() {
        // Counters are reset only when there is a file, and the in-memory rows are kept.
        if (cacheFile != null) {
            CacheFileUtils.clear(cacheFile);
            resetCounters();
        }
    }

    public void onDestroy() {

    }

    public void onAppExit() {

    }
}
