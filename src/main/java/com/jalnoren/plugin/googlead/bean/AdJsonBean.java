/*
 * Wraps one list of ad details in the field common, with a Lombok getter and setter.
 */
package com.jalnoren.plugin.googlead.bean;

import com.jalnoren.bean.GoogleAdDetailBean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The ad JSON kept for a slot.
 */
@Getter
@Setter
public class AdJsonBean {
    private List<GoogleAdDetailBean> common;
}
