/*
 * The app calls this facade instead of the SDK classes. init forwards to Aiolos.init, and
 * recordEvent passes both labels to EventLogic with the last argument false. startTrack hands the
 * event, value and params map to TrackLogic.
 */
package com.jalnoren.analytics;

import android.content.Context;

import com.jalnoren.aiolos.Aiolos;
import com.jalnoren.aiolos.cache.EventLogic;
import com.jalnoren.aiolos.cache.TrackLogic;

import java.util.Map;

/**
 * The app's entry to the Aiolos SDK.
 */
public class AiolosAnalytics {

    private static final AiolosAnalytics instance = new AiolosAnalytics();

    /**
     * Not synchronized; the eagerly built static field already makes every call return the same
     * instance.
     */
    public static AiolosAnalytics get() {
        return instance;
    }

    public void init(Context context, String appKey, String channel, String deviceType) {
        Aiolos.getInstance().init(context, appKey, channel, deviceType);
    }

    public void recordEvent(String event, String labelA, String labelB) {
        EventLogic.getInstance().recordEventWithLabels(event, labelA, labelB, false);
    }

    public void startTrack(String event, String value, Map<String, String> params) {
        TrackLogic.getInstance().addTrackWithExtras(event, value, params);
    }
}
