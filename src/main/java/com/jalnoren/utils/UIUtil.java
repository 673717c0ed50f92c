/*
 * Dispatches work to the main thread, looks up strings through App, and gives the default locale's
 * language code.
 */
package com.jalnoren.utils;

import android.os.Handler;
import android.os.Looper;

import com.jalnoren.app.App;

import java.util.Locale;

public class UIUtil {

    /**
     * Runs the task on the main thread: at once when called there, else posted.
     */
    public static void postTaskSafely(Runnable task) {
        // Comparing loopers identifies the main thread. There the task runs synchronously, so the
        // caller sees its effects before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // From any other thread the task runs later, in the order it was posted, and its
            // effects may not be visible when this returns.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static String getString(int resId) {
        return App.get().getString(resId);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
