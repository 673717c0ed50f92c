/*
 * Keeps two user-type codes, one for the device and one for the app, cached through SpUtil2 and
 * refreshed from a server. fetchUserType reads the stored codes, which default to "0". If the app
 * code is "2", it only makes sure the device code is "2" too; otherwise it sends an encrypted
 * request with device identifiers. A response with status "1" overwrites both codes and stores a
 * uid. A static requesting flag allows one request at a time and is cleared when a request fails,
 * succeeds or fails to parse. init runs the first fetch, and refresh runs it again while the app
 * is in the foreground.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.crypto.Encryptor;
import com.jalnoren.aiolos.net.HttpClient;
import com.jalnoren.aiolos.utils.AiolosLogUtil;
import com.jalnoren.aiolos.utils.AppStateUtil;
import com.jalnoren.aiolos.utils.DataEncoder;
import com.jalnoren.aiolos.utils.DeviceInfoUtil;
import com.jalnoren.aiolos.utils.KeyUtil;
import com.jalnoren.aiolos.utils.SpUtil2;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 用户类型管理类
 */
public class UserTypeManager {
    private static final UserTypeManager instance = new UserTypeManager();
    private Context context;
    private String appKey;
    private String channel;
    /**
     * volatile, so codes written in the response callback are seen by callers of the getters on
     * other threads.
     */
    private volatile String deviceUserId = "0";
    private volatile String appUserId = "0";
    /**
     * Static and shared by every call, so a request already pending blocks new ones.
     */
    private static volatile boolean requesting;

    private UserTypeManager() {

    }

    public void refresh() {
        // Does nothing while AppStateUtil reports the app as not in the foreground.
        if (AppStateUtil.isAppInForeground(context)) {
            fetchUserType();
        }
    }

    public static synchronized UserTypeManager getInstance() {
        return instance;
    }

    public void init(Context context, String appKey, String channel) {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;
        fetchUserType();
    }

    /**
     * 读取用户类型，必要时联网获取
     */
    private void fetchUserType() {
        // For device type "3" nothing is read or requested, so the codes keep their current
        // values.
        if (TextUtils.equals(AiolosGlobals.deviceType, "3")) {
            return;
        }
        deviceUserId = SpUtil2.getString(context, SpUtil2.KEY_DEVICE_USER, "0");
        appUserId = SpUtil2.getString(context, SpUtil2.KEY_APP_USER, "0");

        //应用用户类型为2时不用联网验证
        if (TextUtils.equals("2", appUserId)) {
            // Writes only on a change, so a repeat refresh does not store again.
            if (!TextUtils.equals(deviceUserId, "2")) {
                deviceUserId = "2";
                SpUtil2.putString(context, SpUtil2.KEY_DEVICE_USER, deviceUserId);
            }
        } else {// 其余的直接联网验证
            try {
                sendUserType(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取设备用户类型
     */
    public String getDeviceUserId() {
        return deviceUserId;
    }

    /**
     * 获取App的用户类型
     */
    public String getAppUserId() {
        return appUserId;
    }

    /**
     * 发送验证用户信息的请求
     */
    @SneakyThrows
    private void sendUserType(final Context context) {
        // A call made while a request is pending is dropped, not queued.
        if (requesting) {
            return;
        }
        requesting = true;
        JSONObject json = new JSONObject();
        json.put("did", DeviceInfoUtil.getDeviceId(context));
        json.put("mac", DeviceInfoUtil.getMacAddress(context));
        json.put("aid", DeviceInfoUtil.getAndroidId(context));
        json.put("ime", DeviceInfoUtil.getImei(context));
        json.put("ntp", TimeUtil.currentTime());
        json.put("dvt", AiolosGlobals.deviceType);
        json.put("aky", appKey);

        String jsonDataStr = json.toString();

        // The JSON is encrypted with the key from KeyUtil first, and the result is then encoded by
        // DataEncoder.
        jsonDataStr = DataEncoder.encode(Encryptor.encrypt(jsonDataStr, KeyUtil.getKey()));
        AiolosLogUtil.e("UserTypeLogic:" +jsonDataStr);
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonDataStr);

        HttpClient.getInstance().post("http://api.stats.example/",
                params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        AiolosLogUtil.e("UserTypeLogic:请求失败");
                        // Cleared so that a later refresh can try again.
                        requesting = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        AiolosLogUtil.e("UserTypeLogic:请求成功");
                        try {
                            String resultStr = response.body().string();
                            AiolosLogUtil.e("UserTypeLogic:" +resultStr);
                            JSONObject jsonObject = new JSONObject(resultStr);
                            // getString throws when a key is missing, which goes to the catch and
                            // clears the flag there.
                            String status = jsonObject.getString("status");
                            Log.e("UserTypeLogic:", jsonObject.toString());
                            // Only status "1" updates the codes. If "auser" or "uid" is missing,
                            // the device code has already been set and stored.
                            if ("1".equals(status)) {//返回成功解析数据
                                JSONObject data = jsonObject.getJSONObject("data");
                                deviceUserId = data.getString("duser");
                                SpUtil2.putString(context, SpUtil2.KEY_DEVICE_USER, deviceUserId);


                                appUserId = data.getString("auser");
                                SpUtil2.putString(context, SpUtil2.KEY_APP_USER, appUserId);

                                String uid = data.getString("uid");
                                SpUtil2.putString(context, SpUtil2.KEY_UID, uid);
                            }
                            // Cleared for any status that parsed, including a status other than
                            // "1".
                            requesting = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            requesting = false;
                            AiolosLogUtil.e("UserTypeLogic:解析失败");
                        }
                    }
                }, "8.72");

    }


}
