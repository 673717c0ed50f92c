/*
 * Immutable: both public fields are final and set only by the constructor, which checks for null
 * in neither.
 */
package com.jalnoren.bean;

/**
 * A download: its URL and the file it is saved to.
 */
public class BaseDownloadInfo {
    public final String url;
    public final String savePath;

    public BaseDownloadInfo(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }
}
