/*
 * Both methods go through AiolosLogUtil.e, so they log at error level and nothing is written
 * unless the debug flag is on.
 */
package com.jalnoren.aiolos.monitor;

import com.jalnoren.aiolos.utils.AiolosLogUtil;

/**
 * Logs the steps and errors of an upload.
 */
public class UploadMonitor {

    public static void step(String step) {
        AiolosLogUtil.e("upload: " + step);
    }

    public static void error(String code, String message) {
        AiolosLogUtil.e("upload error " + code + ": " + message);
    }
}
