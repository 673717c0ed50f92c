/*
 * A plain Lombok bean whose string fields start as "" rather than null, so callers can test them
 * with isEmpty without null checks. Numeric fields start at 0.
 */
package com.jalnoren.aiolos.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One screen (no view name) or one view on a screen. Strings start as "", which is how
 * PageTracker tells screens from views.
 */
@Getter
@Setter
public class PageEntry {
    private String sessionId = "";
    private String screenName = "";
    private String lastScreenName = "";
    private String screenEnd = "";
    private long screenStartTime;
    private long screenDuration;
    private int screenIndex;
    private String viewName = "";
    private String lastViewName = "";
    private String viewEnd = "";
    private long viewTime;
    private int viewCount;
    private int viewIndex;
    private int viewSequence;
    private String scm = "";
    private String sch = "";
    private String vcm = "";
    private String vch = "";
}
