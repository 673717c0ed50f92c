/*
 * Every field is a string, counts and times included, so readers parse showNum and updateTime;
 * renaming a field changes the key it maps to.
 */
package com.jalnoren.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * One ad as the nine-logo screen reads it; the field names are its JSON keys.
 */
@Getter
@Setter
public class ADMediaBean {
    private String appName;
    private String appKey;
    private String localImagePath;
    private String appLink;
    private String showNum;
    private String updateTime;
    private String adID;
    private String adType;
    private String ident;
    private String mediaType;
}
