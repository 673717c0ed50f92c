/*
 * Lombok generates getters and a constructor whose arguments follow field order: key, package,
 * version, channel.
 */
package com.jalnoren.aiolos.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The app's values sent with each upload.
 */
@Getter
@AllArgsConstructor
public class AppConfig {
    private String appKey;
    private String packageName;
    private String appVersion;
    private String channel;
}
