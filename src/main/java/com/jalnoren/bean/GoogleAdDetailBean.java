/*
 * Every scalar is a string, so startTime and endTime must be parsed as seconds, with an empty
 * value meaning no bound. imageList stays null until set, and Lombok supplies the accessors.
 */
package com.jalnoren.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One ad of the Google ad data. startTime and endTime are in seconds, "" when open.
 */
@Getter
@Setter
public class GoogleAdDetailBean {
    private String id;
    private String ident;
    private String appKey;
    private String adType;
    private String image;
    private List<GoogleAdImageBean> imageList;
    private String startTime;
    private String endTime;
    private String isPush;
    private String updateTime;
    private String showNum;
    private String relativePath;
    private String folderPath;
    private String fileName;
    private String localImagePath;
}
