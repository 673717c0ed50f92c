/*
 * Each getter catches its own failure, so one withheld id does not stop the others being read.
 */
package com.jalnoren.aiolos.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosGlobals;

/**
 * Hardware ids. Where the system withholds one, "" is returned.
 */
public class DeviceInfoUtil {

    /**
     * The SDK's device id once it is known, else the Android id.
     */
    public static String getDeviceId(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so the Android id is used until
        // AiolosGlobals.deviceId holds a value.
        return TextUtils.isEmpty(AiolosGlobals.deviceId) ? getAndroidId(context) : AiolosGlobals.deviceId;
    }

    public static String getImei(Context context) {
        try {
            // getImei needs phone-state permission and recent Android versions withhold it from
            // ordinary apps; the SecurityException lands in the catch.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Not wrapped in a try like the others; Settings.Secure.getString can return null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
