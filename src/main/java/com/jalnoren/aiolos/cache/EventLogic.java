package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.model.EventRecord;
import com.jalnoren.aiolos.utils.CacheFileUtils;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 事件统计
 * <p>
 * 1、计数事件
 * 2、计时事件
 * 3、事件缓存
 */
public class EventLogic {

    private Context context;
    private String channel;
    private String appKey;

    private File cacheFile;
    private String cacheFileName = "event.cache";
    private CopyOnWriteArrayList<EventRecord> eventList;
    private Set<String> reportedKeys = new HashSet<>();

    private static final EventLogic instance = new EventLogic();

    public static synchronized EventLogic getInstance() {
        return instance;
    }

    private EventLogic() {
    }

    public void init(Context context, String channel, String appKey) {
        this.context = context;
        this.channel = channel;
        this.appKey = appKey;
        initCacheFile();

        // 时长管理初始化
        EventTimer.getInstance().init(context);
    }

    public void onStart() {
    }

    public void onPause() {
        EventTimer.getInstance().onPause();
    }

    public void onResume() {
        EventTimer.getInstance().onResume();
    }

    public void onStop() {
    }

    /**
     * 计数事件
     *
     * @param key            事件ID
     * @param isReportedOnce 是否只上报一次
     */
    public void recordEvent(String key, boolean isReportedOnce) {
        // With isReportedOnce the key is marked during this check, so a later call with the same
        // key and labels is dropped, while this one is recorded.
        if (!shouldRecord(key, null, null, isReportedOnce)) return;

        EventRecord record = new EventRecord();
        record.setEid(key);
        record.setEud(AiolosGlobals.userId);
        record.setEtp("0");
        record.setEva("" + TimeUtil.currentTime());
        record.setEex("0");// 时长重置0
        record.setAve(AiolosGlobals.appVersion);
        addEvent(record);

        // Each counted event is written to the cache file at once. A failure is only printed, and
        // the record stays queued for the next flush.
        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 带自定义参数的事件
     *
     * @param key            事件ID
     * @param labelA         自定义参数1
     * @param labelB         自定义参数2
     * @param isReportedOnce 是否只上报一次
     */
    public void recordEventWithLabels(String key, String labelA, String labelB, boolean isReportedOnce) {
        if (!shouldRecord(key, labelA, labelB, isReportedOnce)) return;

        EventRecord record = new EventRecord();
        record.setEid(key);
        record.setEud(AiolosGlobals.userId);
        record.setEtp("0");
        record.setEva("" + TimeUtil.currentTime());
        record.setEex("0");// 时长重置0
        record.setEa1(labelA);
        record.setEa2(labelB);
        record.setAve(AiolosGlobals.appVersion);
        addEvent(record);

        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean shouldRecord(String eventKey, String labelA, String labelB, boolean isReportedOnce) {
        boolean shouldRecord = true;
        if (isReportedOnce) {
            boolean exists = markAndCheckDuplicate(eventKey, labelA, labelB);
            shouldRecord = !exists;
        }
        return shouldRecord;
    }

    /**
     * Returns true when the key was seen before. A separator keeps the parts apart, so event "ab"
     * with label "c" and event "a" with label "bc" differ. Null and empty parts are alike. The set
     * lives only in memory and resets with the process.
     */
    private boolean markAndCheckDuplicate(String eventKey, String labelA, String labelB) {
        StringBuilder keyBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(eventKey)) {
            keyBuilder.append(eventKey);
        }
        keyBuilder.append('\u0000');
        if (!TextUtils.isEmpty(labelA)) {
            keyBuilder.append(labelA);
        }
        keyBuilder.append('\u0000');
        if (!TextUtils.isEmpty(labelB)) {
            keyBuilder.append(labelB);
        }
        String reportKey = keyBuilder.toString();
        boolean exists = reportedKeys.contains(reportKey);
        if (!exists) {
            reportedKeys.add(reportKey);
        }
        return exists;
    }

    /**
     * 开始计时事件
     *
     * @param key
     */
    public void startEvent(String key) {
        EventTimer.getInstance().startTimer(key);
    }

    /**
     * 带自定义参数的计时事件
     *
     * @param key
     * @param labelA 自定义参数1
     * @param labelB 自定义参数2
     */
    public void startEventWithLabels(String key, String labelA, String labelB) {
        EventTimer.getInstance().startTimerWithLabels(key, labelA, labelB);
    }

    /**
     * 结束计时事件
     *
     * @param key
     */
    public void endEvent(String key) {
        EventTimer.getInstance().endTimer(key);
        // endTimer only queues the finished record, so this flush is what writes it to the file.
        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public List<String> getCachedEvents() {
        return readCachedEvents();
    }

    public void addEvent(EventRecord record) {
        // Before init, eventList is null and records are dropped silently.
        if (record != null && eventList != null) {
            eventList.add(record);
        }
    }

    public void clearCachedEvents() {
        deleteCacheFile();
    }

    /** Removes the sent events; those flushed since stay for the next upload */
    public synchronized void clearCachedEvents(List<String> sent) throws IOException {
        List<String> events = readCachedEvents();
        for (String event : sent) {
            events.remove(event);
        }
        CacheFileUtils.writeToFile(cacheFile, String.join("\n", events), false);
    }

    /**
     * 获取事件缓存file
     */
    private void initCacheFile() {
        // Kept across repeated init calls so queued records are not lost.
        if (eventList == null) {
            eventList = new CopyOnWriteArrayList<>();
        }
        cacheFile = CacheFileUtils.getCacheFile(context, cacheFileName);
    }

    /**
     * 事件入文件
     */
    public synchronized void flushEvents() {
        // Each record is appended as its own JSON object, one write per record. The written
        // records leave the list only after every write succeeds. If one throws, they are all
        // written again on the next flush, including records already appended.
        try {
            if (eventList != null && eventList.size() > 0) {
                List<EventRecord> records = new ArrayList<>(eventList);
                for (EventRecord data : records) {
                    JSONObject json = new JSONObject();
                    json.put("eid", data.getEid());
                    json.put("eud", data.getEud());
                    json.put("etp", data.getEtp());
                    json.put("eva", data.getEva());
                    json.put("eex", data.getEex());
                    json.put("ea1", data.getEa1());
                    json.put("ea2", data.getEa2());
                    json.put("ave", data.getAve());
                    String content = json.toString();

                    CacheFileUtils.writeToFile(cacheFile, content, true);
                }
                // a record added meanwhile stays for the next flush
                eventList.removeAll(records);

                if (AiolosConfig.getInstance().isDebug()) {
                    Log.e("com.example.appstats", "【jalnoren-aiolos】EventLogic writeDataEventToCache success!");
                }
            }
        } catch (Throwable th) {
            // sneakyThrow lets checked exceptions leave without a throws clause. Writing "throw"
            // here tells the compiler the method ends.
            throw sneakyThrow(th);
        }
    }

    /**
     * 从缓存中读取事件
     */
    public List<String> readCachedEvents() {
        return CacheFileUtils.readLines(cacheFile);
    }

    /**
     * 删除缓存文件
     */
    public void deleteCacheFile() {
        CacheFileUtils.clear(cacheFile);
    }

    /**
     * 不声明地抛出受检异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so this unchecked cast never fails
        // at run time and the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
