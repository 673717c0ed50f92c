/*
 * Mutable Lombok bean of string fields for one track entry, all null until set.
 */
package com.jalnoren.aiolos.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrackRecord {
    private String tr1;
    private String tr2;
    private String stc;
    private String spv;
    private String aim;
    private String aic;
    private String tcs;
}
