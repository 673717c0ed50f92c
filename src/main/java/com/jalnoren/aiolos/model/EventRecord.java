/*
 * Every value, times and durations included, is held as a string, so callers convert numbers
 * before setting them; Lombok supplies the accessors.
 */
package com.jalnoren.aiolos.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One event: eid id, eud session, etp type ("0" counted, "10" timed), eva start time, eex
 * duration, ea1/ea2 labels, ave app version.
 */
@Getter
@Setter
public class EventRecord {
    private String eid;
    private String eud;
    private String etp;
    private String eva;
    private String eex;
    private String ea1;
    private String ea2;
    private String ave;
}
