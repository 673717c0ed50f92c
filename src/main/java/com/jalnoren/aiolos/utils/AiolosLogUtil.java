/*
 * Error-level log under the package tag, written only while AiolosConfig.isDebug is true.
 */
package com.jalnoren.aiolos.utils;

import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;

public class AiolosLogUtil {

    public static void e(String msg) {
        if (AiolosConfig.getInstance().isDebug()) {
            Log.e("com.jalnoren.aiolos", msg);
        }
    }
}
