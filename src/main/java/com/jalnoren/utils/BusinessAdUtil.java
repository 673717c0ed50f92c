/*
 * Compares ad start and end times with TimeUtil's current time, and logs the download outcome for
 * each slot at error level through LogUtil.
 */
package com.jalnoren.utils;

import android.text.TextUtils;

import com.jalnoren.aiolos.utils.TimeUtil;

/**
 * Ad time windows, in seconds; an empty bound is open. And the download counters, logged.
 */
public class BusinessAdUtil {

    public static boolean inTime(String startTime, String endTime) {
        // Both bounds are inclusive: with start 100 and end 200, the window holds for times 100
        // through 200. Text that is not a number parses as 0, so for any positive current time a
        // bad start counts as passed and a bad end as lapsed.
        return (TextUtils.isEmpty(startTime) || IntegerUtil.str2Int(startTime) <= TimeUtil.currentTime())
                && (TextUtils.isEmpty(endTime) || IntegerUtil.str2Int(endTime) >= TimeUtil.currentTime());
    }

    public static boolean notStarted(String startTime) {
        // An empty start never counts as not started.
        return !TextUtils.isEmpty(startTime) && IntegerUtil.str2Int(startTime) > TimeUtil.currentTime();
    }

    public static void sendUmeng4DownloadImageCount(String slotId) {
        LogUtil.e("Umeng", "download image count: " + slotId);
    }

    public static void sendUmeng4DownloadImageSuccess(String slotId) {
        LogUtil.e("Umeng", "download image success: " + slotId);
    }

    public static void sendUmeng4DownloadImageFauilt(String slotId, String reason) {
        LogUtil.e("Umeng", "download image failure: " + slotId + " " + reason);
    }
}
