/*
 * Sets up the SDK at startup. init reads the package name, version name and debuggable flag into
 * AiolosConfig, AiolosGlobals and SdkConfig, then passes the app, key and channel to each manager
 * singleton. Next it links PageTracker's page listener to EventLogManager and marks the first
 * startup when no start time is stored. Last it registers lifecycle callbacks: starts and stops
 * feed AppStateUtil's counter, resumes and stops drive the session managers, and pauses flush
 * tracks. All of this is process-wide static state.
 */
package com.jalnoren.aiolos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.jalnoren.aiolos.cache.AccountCache;
import com.jalnoren.aiolos.cache.AppInfoCache;
import com.jalnoren.aiolos.cache.DeviceIdManager;
import com.jalnoren.aiolos.cache.DeviceInfo;
import com.jalnoren.aiolos.cache.EventLogManager;
import com.jalnoren.aiolos.cache.EventLogic;
import com.jalnoren.aiolos.cache.ModuleCache;
import com.jalnoren.aiolos.cache.PageTracker;
import com.jalnoren.aiolos.cache.SdkConfig;
import com.jalnoren.aiolos.cache.SwitchManager;
import com.jalnoren.aiolos.cache.TrackLogic;
import com.jalnoren.aiolos.cache.UserTypeManager;
import com.jalnoren.aiolos.utils.AppStateUtil;
import com.jalnoren.aiolos.utils.SpUtil2;

import lombok.SneakyThrows;

/**
 * The SDK's start: init joins the managers and drives them from the activity lifecycle.
 */
public class Aiolos {

    /**
     * Eager static instance, created when the class loads, so getInstance always returns the same
     * object.
     */
    private static final Aiolos instance = new Aiolos();

    public static synchronized Aiolos getInstance() {
        return instance;
    }

    /**
     * Call once from Application.onCreate, on the main thread.
     */
    @SneakyThrows
    public void init(Context context, String appKey, String channel, String deviceType) {
        // The cast needs a context whose application context is an Application; that object is
        // handed to every manager and used to register the callbacks.
        Application app = (Application) context.getApplicationContext();
        String packageName = app.getPackageName();
        // @SneakyThrows rethrows checked exceptions such as PackageManager.NameNotFoundException
        // without declaring them.
        String version = app.getPackageManager().getPackageInfo(packageName, 0).versionName;
        AiolosConfig.getInstance().debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AiolosGlobals.deviceType = deviceType;
        // Set before anything calls SdkConfig.buildConfig, which reads appVersion at call time.
        AiolosGlobals.appVersion = version;
        SdkConfig.getInstance().init(appKey, packageName, channel);

        DeviceIdManager.getInstance().init(app, channel, appKey);
        DeviceInfo.getInstance().init(app, channel, appKey);
        EventLogic.getInstance().init(app, channel, appKey);
        EventLogManager.getInstance().init(app, channel, appKey);
        SwitchManager.getInstance().init(app, appKey, channel);
        TrackLogic.getInstance().init(app, appKey, channel);
        UserTypeManager.getInstance().init(app, appKey, channel);
        ModuleCache.getInstance().init(app, appKey, version);
        PageTracker.getInstance().init(app, appKey, version);
        AccountCache.getInstance().init(app);
        AppInfoCache.getInstance().init(app);
        CrashManager.get().init(app);

        EventLogManager.getInstance().attachContext(app);
        EventLogManager.getInstance().addListener(PageTracker.getInstance().getPageListener());
        // -1 is the default for a missing key, so markFirstStartup runs only while no first start
        // time is stored.
        if (SpUtil2.getLong(app, SpUtil2.startTimeKey, -1) == -1) {
            TrackLogic.getInstance().markFirstStartup(app);
        }
        TrackLogic.getInstance().trackStartupIfNeeded();
        // Registering here, inside Application.onCreate, means the first activity's start is
        // counted, which keeps AppStateUtil's started count in step.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppStateUtil.onActivityStarted();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                EventLogManager.getInstance().onResume();
                EventLogic.getInstance().onResume();
                ModuleCache.getInstance().onFrontView();
                UserTypeManager.getInstance().refresh();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Runs on every activity pause, including moves from one activity to another, so
                // tracks are flushed often.
                ModuleCache.getInstance().onBackground();
                TrackLogic.getInstance().flushTracks();
            }

            /** After the count drops, so that the last stop is seen as the app going to the background */
            @Override
            public void onActivityStopped(Activity activity) {
                AppStateUtil.onActivityStopped();
                EventLogManager.getInstance().onPause();
                EventLogic.getInstance().onPause();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Passes false as the second argument, the same flag AiolosAnalytics.recordEvent passes.
     */
    public void recordEvent(String eventId) {
        EventLogic.getInstance().recordEvent(eventId, false);
    }
}
