/*
 * A process-wide registry of plug-ins keyed by their concrete class, so adding a second instance
 * of the same class replaces the first while keeping its original position. Lifecycle calls fan
 * out to every plug-in in insertion order, and getPlugin finds a plug-in by an interface it
 * implements.
 */
package com.jalnoren.managers;

import android.app.Activity;
import android.content.Intent;

import com.jalnoren.base.BasePlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the plug-ins, one per class, and passes each lifecycle call to every one.
 */
public class PluginManager {

    private static final PluginManager instance = new PluginManager();

    private final Map<Class<?>, BasePlugin> plugins = new LinkedHashMap<>();

    public static PluginManager get() {
        return instance;
    }

    public void addPlugin(BasePlugin plugin) {
        plugins.put(plugin.getClass(), plugin);
    }

    /**
     * The first plug-in that implements the interface, or null.
     */
    public <T> T getPlugin(Class<T> type) {
        // Scans in insertion order, so when several plug-ins implement the type, the earliest one
        // added wins.
        for (BasePlugin plugin : plugins.values()) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    public void onApplicationCreate() {
        for (BasePlugin plugin : plugins.values()) {
            plugin.onApplicationCreate();
        }
    }

    public void onCreate() {
        for (BasePlugin plugin : plugins.values()) {
            plugin.onCreate();
        }
    }

    public void onResume() {
        for (BasePlugin plugin : plugins.values()) {
            plugin.onResume();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every plug-in receives every result, whatever its request code.
        for (BasePlugin plugin : plugins.values()) {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
