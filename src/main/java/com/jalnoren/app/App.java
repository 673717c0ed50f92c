/*
 * The Application subclass stores itself in a static field during onCreate, so get returns null
 * before that. onCreate then reads the debuggable flag and package name, starts Aiolos with its
 * key, channel and device type from string resources, registers the purchases plug-in, and signals
 * PluginManager that the application was created.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.jalnoren.analytics.AiolosAnalytics;
import com.jalnoren.confs.DebugConfig;
import com.jalnoren.managers.PluginManager;
import com.jalnoren.plugin.googleplaypurchases.PluginGooglePlayPurchases;

/**
 * The app's start: Aiolos, then the plug-ins.
 */
public class App extends Application {

    private static App instance;

    /** From the debuggable flag; shows the debug page */
    public boolean debug;
    public String packName;
    /** The running MainActivity, for the billing flow and its dialogs */
    public Activity mainActivity;

    public static App get() {
        return instance;
    }

    public static DebugConfig getDebugConfig() {
        // Builds a new DebugConfig on each call from the debug field, so it reflects the current
        // value.
        return new DebugConfig(get().debug);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code run by the calls below can already reach App.get.
        instance = this;
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        packName = getPackageName();
        // Aiolos.init registers lifecycle callbacks, so calling it here, before any activity
        // exists, lets MainActivity's first start be counted.
        AiolosAnalytics.get().init(this, getString(R.string.aiolos_app_key), getString(R.string.aiolos_channel),
                getString(R.string.aiolos_device_type));
        PluginManager.get().addPlugin(new PluginGooglePlayPurchases());
        PluginManager.get().onApplicationCreate();
    }
}
