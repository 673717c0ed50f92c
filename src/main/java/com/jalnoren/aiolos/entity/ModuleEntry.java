/*
 * A mutable record of one module run. save appends {mst, met, mdu, mpa} as one JSON line to the
 * given file. The base class accepts a param only when its key is already in the map;
 * ParentModuleEntry overrides both key checks.
 */
package com.jalnoren.aiolos.entity;

import android.content.Context;

import com.jalnoren.aiolos.utils.CacheFileUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A module's run: start and end time, duration and params, saved as one JSON line.
 */
@Getter
@Setter
public class ModuleEntry {
    private long startTime;
    private long endTime;
    private long duration;
    private boolean running;
    private HashMap<String, String> params = new HashMap<>();

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public boolean isParentParam(String key) {
        // The base class never treats a key as a parent's; the subclass returns true.
        return false;
    }

    public void save(Context context, File file) {
        try {
            JSONObject json = new JSONObject();
            json.put("mst", startTime);
            json.put("met", endTime);
            json.put("mdu", duration);
            // mpa is built from the params map at save time; save resets no field, so the same
            // entry can be saved again.
            json.put("mpa", new JSONObject(params));
            CacheFileUtils.writeToFile(file, json.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
