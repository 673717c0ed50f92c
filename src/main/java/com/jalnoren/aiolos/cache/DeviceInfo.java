/*
 * Assembles a fresh DeviceRecord on each buildDeviceInfo call from Build, AiolosGlobals, the
 * display metrics and the default locale. init must run first, because the screen lookups and the
 * extra identifier lookups use its context. The ID and token are copied from AiolosGlobals as they
 * are at call time, so a call before DeviceIdManager has set them copies whatever the globals hold
 * then.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.model.DeviceRecord;
import com.jalnoren.aiolos.utils.DeviceInfoUtil;

import java.util.Locale;

public class DeviceInfo {

    private Context context;
    private String channel;
    private String appKey;

    private static final DeviceInfo instance = new DeviceInfo();

    public static synchronized DeviceInfo getInstance() {
        return instance;
    }

    private DeviceInfo() {
    }

    public void init(Context context, String channel, String appKey) {
        this.context = context;
        this.channel = channel;
        this.appKey = appKey;
    }

    public DeviceRecord buildDeviceInfo() {
        // For example, brand "brand" and model "m1" give "brand_m1".
        String model = Build.BRAND + "_" + Build.MODEL;
        String deviceId = AiolosGlobals.deviceId;
        String deviceToken = AiolosGlobals.deviceToken;
        String screenType = getScreenType();
        String deviceType = AiolosGlobals.deviceType;
        String osVersion = Build.VERSION.RELEASE;
        String screenSize = getScreenSize();
        String language = getLanguageRegion();

        DeviceRecord device = new DeviceRecord();
        device.setDeviceId(deviceId);
        device.setDeviceToken(deviceToken);
        device.setModel(model);
        device.setScreenType(screenType);
        device.setDeviceType(deviceType);
        device.setOsVersion(osVersion);
        device.setScreenSize(screenSize);
        device.setLanguage(language);
        // Only deviceType "2" adds the OAID, IMEI, MAC address, Android ID and phone info.
        // deviceType must be non-null here, or equals throws.
        if (AiolosGlobals.deviceType.equals("2")){
            String oaid = AiolosGlobals.oaid;
            String ime = DeviceInfoUtil.getImei(context);
            String macAddress = DeviceInfoUtil.getMacAddress(context);
            String androidId = DeviceInfoUtil.getAndroidId(context);

            device.setOaid(oaid);
            device.setImei(ime);
            device.setMacAddress(macAddress);
            device.setAndroidId(androidId);
            device.setPhoneInfo(AiolosGlobals.phoneInfo);
        }


        return device;
    }

    private String getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // 竖屏显示时：宽 screenWidth < 高 screenHeight
        // 始终按 长边 x 短边 返回
        if (dm.widthPixels < dm.heightPixels) {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }

        return screenWidth + "x" + screenHeight;
    }

    private String getLanguageRegion() {
        // 获取语言
        String language = Locale.getDefault().getLanguage();
        // 地区
        String region = Locale.getDefault().getCountry();
        // For example, Chinese in China gives "zh-CN", and a locale with no country gives "zh-".
        return language + "-" + region;
    }

    private boolean isLargeScreen() {
        Configuration config = context.getResources().getConfiguration();
        int screenLayout = config.screenLayout;
        // The mask keeps only the size bits of screenLayout. LARGE and XLARGE are at or above
        // SCREENLAYOUT_SIZE_LARGE, while SMALL, NORMAL and UNDEFINED are below it.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else {
            return false;
        }
    }

    private String getScreenType() {
        if (isLargeScreen()) { // 大屏
            return "2";
        } else { // 小屏
            return "1";
        }
    }


}
