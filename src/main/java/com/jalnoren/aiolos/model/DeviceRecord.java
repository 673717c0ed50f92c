/*
 * Mutable Lombok bean of device fields, carried as UploadPayload.deviceData; every string stays
 * null until a caller sets it.
 */
package com.jalnoren.aiolos.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceRecord {
    private String deviceId;
    private String deviceToken;
    private String model;
    private String screenType;
    private String deviceType;
    private String osVersion;
    private String screenSize;
    private String language;
    private String oaid;
    private String imei;
    private String macAddress;
    private String androidId;
    private String phoneInfo;
    private String bid;
    private String bti;
}
