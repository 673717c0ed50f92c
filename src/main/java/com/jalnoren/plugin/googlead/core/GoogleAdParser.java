/*
 * A singleton of naming helpers for per-slot Google ad data; for slot 19, the cache zip name is
 * google_ad_19.
 */
package com.jalnoren.plugin.googlead.core;

/**
 * Names of the Google ad data kept per slot.
 */
public class GoogleAdParser {

    private static final GoogleAdParser instance = new GoogleAdParser();

    /** Appended to the data type to name a slot's data folder */
    public String folderSuffix = "_google";

    public static GoogleAdParser getInstance() {
        return instance;
    }

    public String getCacheZipName(String slotId) {
        return "google_ad_" + slotId;
    }
}
