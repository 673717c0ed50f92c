/*
 * A value pair of ident and update time. Lombok equality compares both, so a changed updateTime
 * makes a different entry.
 */
package com.jalnoren.plugin.googlead.bean;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A shown-out ad, kept until its updateTime changes.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class BlackAppBean {
    private String ident;
    private String updateTime;
}
