/*
 * Holds two separate lists of ad details, with getters only and no setters.
 */
package com.jalnoren.bean;

import java.util.List;

import lombok.Getter;

/**
 * The Google ad data: media ads and recommend ads.
 */
@Getter
public class GoogleDataBean {
    private List<GoogleAdDetailBean> media;
    private List<GoogleAdDetailBean> recommend;
}
