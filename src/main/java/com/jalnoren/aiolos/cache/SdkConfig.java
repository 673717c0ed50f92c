/*
 * Stores appKey, packageName and channel once from Aiolos.init; buildConfig joins them with the
 * global app version into a new AppConfig on each call.
 */
package com.jalnoren.aiolos.cache;

import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.bean.AppConfig;

/**
 * The values that Aiolos.init was given.
 */
public class SdkConfig {

    private static final SdkConfig instance = new SdkConfig();

    private String appKey;
    private String packageName;
    private String channel;

    public static synchronized SdkConfig getInstance() {
        return instance;
    }

    public void init(String appKey, String packageName, String channel) {
        this.appKey = appKey;
        this.packageName = packageName;
        this.channel = channel;
    }

    public AppConfig buildConfig() {
        // The version is read at call time, so a config built before Aiolos.init sets it carries
        // null.
        return new AppConfig(appKey, packageName, AiolosGlobals.appVersion, channel);
    }
}
