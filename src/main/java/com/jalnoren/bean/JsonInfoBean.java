/*
 * Carries one update time as a string, read through a Lombok getter.
 */
package com.jalnoren.bean;

import lombok.Getter;

@Getter
public class JsonInfoBean {
    private String updatetime;
}
