/*
 * Plain public static fields with no locking, read and written directly across threads. deviceId
 * and deviceToken start as "", so emptiness tests such as DeviceInfoUtil.getDeviceId work before
 * they are set. The other fields start as null or false.
 */
package com.jalnoren.aiolos;

/**
 * Values shared by the SDK's parts, set by Aiolos.init and the managers.
 */
public class AiolosGlobals {
    /** "2" Android phone, "3" an id that may resolve on a thread */
    public static String deviceType;
    public static String deviceId = "";
    public static String deviceToken = "";
    public static boolean useBusinessId;
    public static String gid;
    public static String oaid;
    public static String phoneInfo;
    /** The running session's id, sent as "eud" */
    public static String userId;
    public static String appVersion;
    /** Sends ime, mac, aid, bti and oaid in the upload payload */
    public static boolean collectDeviceIds;
    /** Sent as "ea1" of the session records */
    public static String extraInfo;
}
