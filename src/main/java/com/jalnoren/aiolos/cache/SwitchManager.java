/*
 * Holds the remote on/off switches for page tracking, crash reporting, ANR reporting and app info
 * collection. init first loads the values stored last time through SpUtil2 into a SwitchConfig, so
 * callers have working values at once, and then posts a request. The response callback writes each
 * switch both into the live config and back into storage, so a fetched value takes effect now and
 * on the next start. getConfig returns null until init; other code such as
 * PageTracker.flushToCache reads the fields directly.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.net.HttpClient;
import com.jalnoren.aiolos.utils.DataEncoder;
import com.jalnoren.aiolos.utils.SpUtil2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 远程开关管理类
 */
public class SwitchManager {

    private static final SwitchManager instance = new SwitchManager();
    /**
     * Replaced on each init. The callback writes into whatever object this field holds when the
     * response is handled.
     */
    private SwitchConfig config;

    private SwitchManager() {

    }

    public static synchronized SwitchManager getInstance() {
        return instance;
    }

    /**
     * The config is built before the request so that stored values serve while it is pending. An
     * exception from either step is only printed.
     */
    public void init(Context context, String appKey, String channel) {
        try {
            config = new SwitchConfig(context);
            fetchSwitches(context, appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SwitchConfig getConfig() {
        return config;
    }

    /**
     * 获取crash开关
     *
     * @return true 为打开状态  false 为关闭状态
     */
    public boolean isCrashSwitchOn() {
        // Off before init, when there is no config yet.
        if (getConfig() == null) {
            return false;
        }
        return getConfig().crashSwitch;
    }

    @SneakyThrows
    public void fetchSwitches(final Context context, String appKey) {
        JSONObject json = new JSONObject();
        json.put("app_key", appKey);
        json.put("version", AiolosGlobals.appVersion);
        json.put("dvt", AiolosGlobals.deviceType);

        Map<String, String> params = new HashMap<>();
        params.put("data", DataEncoder.encode(json.toString()));

        if (AiolosConfig.getInstance().isDebug()) {
            Log.e("com.example.stats", "aiolos====请求url：http://switch.stats.example====参数："
                    + json.toString());
        }

        // The result is handled in the callback below, not by this method.
        HttpClient.getInstance().post("http://switch.stats.example",
                params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure, the config and the stored values keep what they had.
                        if (AiolosConfig.getInstance().isDebug()) {
                            Log.e("com.example.stats", "aiolos====请求开关失败");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response that is not successful changes nothing, but it is still
                        // closed below.
                        if (response != null && response.isSuccessful()) {
                            try {
                                String resultStr = response.body().string();
                                if(AiolosConfig.getInstance().isDebug()){
                                    Log.e("com.example.stats", "aiolos====请求开关返回数据" + resultStr);
                                }
                                // A body that is not valid JSON throws here, before any switch is
                                // set, so all switches keep their values.
                                JSONObject resultObj = new JSONObject(resultStr);
                                String status = resultObj.optString("status");
                                // Any value but "1" turns the switch off, including a missing key,
                                // for which optString returns an empty string.
                                if ("1".equals(status)) {
                                    config.pageTrackingSwitch = true;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_pageTrackingSwitch", true);
                                } else {
                                    config.pageTrackingSwitch = false;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_pageTrackingSwitch", false);
                                }
                                // Each switch is read from its own response key and stored under
                                // its own storage key; those keys must match the ones the
                                // SwitchConfig constructor reads.
                                status = resultObj.optString("crash_switch");
                                if ("1".equals(status)) {
                                    config.crashSwitch = true;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_crashSwitch", true);
                                } else {
                                    config.crashSwitch = false;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_crashSwitch", false);
                                }
                                status = resultObj.optString("anrSwitch");
                                if ("1".equals(status)) {
                                    config.anrSwitch = true;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_anrSwitch", true);
                                } else {
                                    config.anrSwitch = false;
                                    SpUtil2.putBoolean(context,
                                            "SwitchBean_anrSwitch", false);
                                }
                                // For device type "3" appInfoCollect is neither changed nor stored
                                // here, and the constructor forces it off.
                                if (!TextUtils.equals(AiolosGlobals.deviceType, "3")) {
                                    status = resultObj.optString("app_collect");
                                    if ("1".equals(status)) {
                                        config.appInfoCollect = true;
                                        SpUtil2.putBoolean(context,
                                                "SwitchBean_appInfoCollect", true);
                                    } else {
                                        config.appInfoCollect = false;
                                        SpUtil2.putBoolean(context,
                                                "SwitchBean_appInfoCollect", false);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closed after handling, on both the success and the failure path.
                        if (response != null) response.close();
                    }
                }, "8.72");

    }

    /**
     * 开关配置类
     */
    public static class SwitchConfig {
        /**
         * Public and written directly by the response callback; there is no locking.
         */
        public boolean pageTrackingSwitch;
        public boolean crashSwitch;
        public boolean appInfoCollect;
        public boolean anrSwitch;

        /**
         * Each switch is false when nothing is stored.
         */
        public SwitchConfig(Context context) {
            pageTrackingSwitch = SpUtil2.getBoolean(context,
                    "SwitchBean_pageTrackingSwitch", false);
            crashSwitch = SpUtil2.getBoolean(context, "SwitchBean_crashSwitch", false);
            appInfoCollect = SpUtil2.getBoolean(context, "SwitchBean_appInfoCollect", false);
            // For device type "3" this switch is forced off, whatever was stored.
            if (TextUtils.equals(AiolosGlobals.deviceType, "3")) {
                appInfoCollect = false;
            }
            anrSwitch = SpUtil2.getBoolean(context, "SwitchBean_anrSwitch", false);
        }
    }
}
