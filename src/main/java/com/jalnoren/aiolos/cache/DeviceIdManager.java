/*
 * Loads the device ID and its token from SpUtil2 storage, or creates them, and publishes both
 * through AiolosGlobals.deviceId and deviceToken for other code to read. init must run first,
 * because every read and write uses the context it stores. For deviceType "3" the ID may be filled
 * in later on a background thread, so hasDeviceId can be false just after init. For other types
 * the globals are set before init returns. Errors during creation are only printed.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;

import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.utils.DeviceInfoUtil;
import com.jalnoren.aiolos.utils.SpUtil2;

import java.util.UUID;

public class DeviceIdManager {

    private Context context;
    private String channel;
    private String appKey;

    /**
     * deviceKey and tokenKey name the SpUtil2 entries that hold the ID and the token written and
     * read below.
     */
    private String deviceKey = "dl_d";
    private String bbIdKey = "dl_b";
    private String tokenKey = "dl_t";
    private String guidKey = "dl_g";

    private static final DeviceIdManager instance = new DeviceIdManager();

    public static synchronized DeviceIdManager getInstance() {
        return instance;
    }

    private DeviceIdManager() {
    }

    public void init(Context context, String channel, String appKey) {
        this.context = context;
        this.channel = channel;
        this.appKey = appKey;

        try {
            if ("3".equals(AiolosGlobals.deviceType)) {
                createDeviceId();
            } else {
                createDeviceIdSync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDeviceId() {
        AiolosGlobals.deviceId = readDeviceId();
        AiolosGlobals.deviceToken = readToken();
        // A new ID is made only when nothing is saved; a saved ID keeps its saved token.
        if ("".equals(AiolosGlobals.deviceId)) {
            if (AiolosGlobals.useBusinessId) {
                // 在子线程中获取设备ID
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AiolosGlobals.deviceId = DeviceInfoUtil.getDeviceId(context);
                            AiolosGlobals.deviceToken = "4";
                            if ("".equals(AiolosGlobals.deviceId)) {
                                AiolosGlobals.deviceId = "bb-" + UUID.randomUUID().toString();
                                AiolosGlobals.deviceToken = "1";
                                saveDeviceId(context, AiolosGlobals.deviceId);
                                saveToken(context, AiolosGlobals.deviceToken);
                            }
                        } catch (Exception e) {
                            AiolosGlobals.deviceId = "bb-" + UUID.randomUUID().toString();
                            AiolosGlobals.deviceToken = "1";
                            saveDeviceId(context, AiolosGlobals.deviceId);
                            saveToken(context, AiolosGlobals.deviceToken);
                        }
                    }
                }).start();

            } else {
                AiolosGlobals.deviceId = "bb-" + UUID.randomUUID().toString();
                AiolosGlobals.deviceToken = "1";
                saveDeviceId(context, AiolosGlobals.deviceId);
                saveToken(context, AiolosGlobals.deviceToken);
            }
        }
    }

    private void createDeviceIdSync() {
        String deviceId = readDeviceId();
        String token = readToken();
        // Saved values win. For example, a first run without useBusinessId yields "bb-" plus a
        // random UUID and token "1", and the next launch reads these back here.
        if ("".equals(deviceId)) {
            if (AiolosGlobals.useBusinessId) {
                deviceId = DeviceInfoUtil.getDeviceId(context);
                token = "4";
            } else {
                deviceId = "bb-" + UUID.randomUUID().toString();
                token = "1";
            }
            // A null or empty ID is not saved but is still published to the globals below, so the
            // next init tries again.
            if (deviceId != null && !"".equals(deviceId)) {
                saveDeviceId(context, deviceId);
                saveToken(context, token);
            }

        }
        AiolosGlobals.deviceId = deviceId;
        AiolosGlobals.deviceToken = token;
    }

    public void setGid(String gid) {
        // The gid is taken only for deviceType "3" and a non-empty value; otherwise the earlier
        // gid stays.
        if ("3".equals(AiolosGlobals.deviceType)) {
            if (gid != null && !"".equals(gid)) {
                AiolosGlobals.gid = gid;
            }
        }
    }

    public boolean hasDeviceId() {
        // True for any value except the empty string.
        return !"".equals(AiolosGlobals.deviceId);
    }

    /**
     * device_id
     */
    public String readDeviceId() {
        return SpUtil2.getString(context, deviceKey, "");
    }

    /**
     * device_token
     */
    public String readToken() {
        return SpUtil2.getString(context, tokenKey, "");
    }

    /**
     * device_id
     */
    private void saveDeviceId(Context context, String deviceId) {
        SpUtil2.putString(context, deviceKey, deviceId);
    }

    /**
     * token
     */
    private void saveToken(Context context, String token) {
        SpUtil2.putString(context, tokenKey, token);
    }


}
