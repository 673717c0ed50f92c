/*
 * viewActivating records the last scene and sprite names, and a crash is stamped with them. A
 * crash becomes one JSON line with the time, those names and the stack trace.
 * readCrashDataFromCache turns the stored lines back into a JSONArray, and clearCrashCache deletes
 * the file. The crash fields are kept, so the earlier handler can still be called after the upload
 * answers.
 */
package com.jalnoren.aiolos;

import android.content.Context;
import android.util.Log;

import com.jalnoren.aiolos.cache.DeviceIdManager;
import com.jalnoren.aiolos.cache.EventLogManager;
import com.jalnoren.aiolos.cache.EventLogic;
import com.jalnoren.aiolos.cache.SwitchManager;
import com.jalnoren.aiolos.utils.CacheFileUtils;
import com.jalnoren.aiolos.utils.NetworkUtil;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Keeps an uncaught crash in "crash.cache" while the crash switch is on, sends it with upload type
 * 4, then hands the crash on to the handler that was installed before.
 */
public class CrashManager implements Thread.UncaughtExceptionHandler {

    private static final CrashManager instance = new CrashManager();

    private Context context;
    private File cacheFile;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread crashThread;
    private Throwable crash;
    private String lastScene = "";
    private String lastSprite = "";

    public static synchronized CrashManager get() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        cacheFile = CacheFileUtils.getCacheFile(context, "crash.cache");
        // The identity check stops a repeated init from saving this handler as its own
        // predecessor, which would make defaultUnCaughtExceptionHandler call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void viewActivating(String sceneName, String spriteName) {
        lastScene = sceneName;
        lastSprite = spriteName;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Kept in fields because defaultUnCaughtExceptionHandler takes no arguments and may be
        // called later, from outside this method.
        crashThread = thread;
        crash = throwable;
        if (!SwitchManager.getInstance().isCrashSwitchOn()) {
            defaultUnCaughtExceptionHandler();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cti", TimeUtil.currentTime());
            json.put("csn", lastScene);
            json.put("cvn", lastSprite);
            json.put("cms", Log.getStackTraceString(throwable));
            // Appends, so crashes from earlier runs that were never sent stay in the file as
            // separate lines.
            CacheFileUtils.writeToFile(cacheFile, json.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // upload answers through defaultUnCaughtExceptionHandler; where it posts nothing, the
        // crash waits in the cache for the next upload.
        if (NetworkUtil.isConnected(context) && DeviceIdManager.getInstance().hasDeviceId()
                && !EventLogic.getInstance().getCachedEvents().isEmpty()) {
            EventLogManager.getInstance().upload(4);
        } else {
            defaultUnCaughtExceptionHandler();
        }
    }

    public void defaultUnCaughtExceptionHandler() {
        // Does nothing before a crash is recorded or when no handler was installed before init.
        if (previousHandler != null && crash != null) {
            previousHandler.uncaughtException(crashThread, crash);
        }
    }

    @SneakyThrows
    public JSONArray readCrashDataFromCache() {
        JSONArray crashes = new JSONArray();
        ArrayList<String> lines = CacheFileUtils.readLines(cacheFile);
        for (String line : lines) {
            // Each stored line must be a JSON object; a malformed line throws JSONException, which
            // @SneakyThrows passes on unchecked.
            crashes.put(new JSONObject(line));
        }
        return crashes;
    }

    public void clearCrashCache() {
        CacheFileUtils.clear(cacheFile);
    }
}
