/*
 * Builds {"apps": [package names]} from the package manager, using the context stored by init.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * The installed apps, sent when the app_collect switch is on.
 */
public class AppInfoCache {

    private static final AppInfoCache instance = new AppInfoCache();

    private Context context;

    public static synchronized AppInfoCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    @SneakyThrows
    public JSONObject readAppInfo() {
        JSONArray apps = new JSONArray();
        // Flag 0 asks for no extra metadata; which apps appear depends on the platform's package
        // visibility rules for this app.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            apps.put(info.packageName);
        }
        return new JSONObject().put("apps", apps);
    }
}
