/*
 * Reads back account entries stored as one JSON object per line in the cache directory. Before
 * init the file is null; readLines and clear both accept null, so reads give null and clearing
 * does nothing.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;

import com.jalnoren.aiolos.utils.CacheFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Account entries kept as JSON lines in "account.cache".
 */
public class AccountCache {

    private static final AccountCache instance = new AccountCache();

    private File cacheFile;

    public static synchronized AccountCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        cacheFile = CacheFileUtils.getCacheFile(context, "account.cache");
    }

    /**
     * null when nothing is cached.
     */
    @SneakyThrows
    public JSONArray getCachedEntries() {
        ArrayList<String> lines = CacheFileUtils.readLines(cacheFile);
        // Returns null rather than an empty array, so callers test for absence; readLines has
        // already dropped empty lines.
        if (lines.isEmpty()) {
            return null;
        }
        JSONArray entries = new JSONArray();
        for (String line : lines) {
            // A line that is not a JSON object throws JSONException, which is passed on unchecked.
            entries.put(new JSONObject(line));
        }
        return entries;
    }

    public void clearCache() {
        CacheFileUtils.clear(cacheFile);
    }
}
