/*
 * Static counters with no locking, updated from the lifecycle callbacks on the main thread. The
 * context parameters are not read.
 */
package com.jalnoren.aiolos.utils;

import android.content.Context;

/**
 * Foreground state from the activity lifecycle callbacks that Aiolos.init registers: the app is in
 * the foreground while any activity is started.
 */
public class AppStateUtil {
    /** The running session's start type, sent as "sty"; -1 after a session timed out */
    public static int startState;
    private static int startedCount;
    private static boolean cameToForeground;

    public static void onActivityStarted() {
        // The post-increment compares the old count, so only the step from 0 to 1, the first
        // started activity, sets the flag.
        if (startedCount++ == 0) {
            cameToForeground = true;
        }
    }

    public static void onActivityStopped() {
        // The guard keeps the count at 0 or above when a stop arrives without a matching start.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    public static boolean isAppInForeground(Context context) {
        return startedCount > 0;
    }

    /**
     * True for the first resume after the app came to the foreground.
     */
    public static boolean shouldNotifyResume(Context context) {
        // Read and clear: a second call after the same move to the foreground returns false.
        boolean notify = cameToForeground;
        cameToForeground = false;
        return notify;
    }

    public static int getStartType(Context context) {
        return startState;
    }
}
