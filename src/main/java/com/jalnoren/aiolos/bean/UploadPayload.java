/*
 * Mutable holder for one upload's app config, device record and event lines, with Lombok
 * accessors.
 */
package com.jalnoren.aiolos.bean;

import com.jalnoren.aiolos.model.DeviceRecord;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UploadPayload {
    private AppConfig appConfig;
    private DeviceRecord deviceData;
    private List<String> events;
}
