/*
 * Lombok bean whose fields are all strings, numbers included, so showNum and updateTime must be
 * parsed before comparing.
 */
package com.jalnoren.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A bundled default ad; updateTime "-1" sends it to the default list once shown showNum times.
 */
@Getter
@Setter
public class DefaultDataBean {
    private String ident;
    private String appKey;
    private String appName;
    private String image;
    private String openUrl;
    private String updateTime;
    private String showNum;
}
