/*
 * Holds one ad image URL as a string, with a Lombok getter and no setter.
 */
package com.jalnoren.bean;

import lombok.Getter;

@Getter
public class GoogleAdImageBean {
    private String image;
}
