/*
 * Takes the name from a URL or path. With no slash, lastIndexOf gives -1 and the whole string is
 * kept; null gives an empty string.
 */
package com.jalnoren.utils;

public class StringUtil {

    /**
     * The part after the last "/": "img/a.png" gives "a.png".
     */
    public static String getFileName(String url) {
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }
}
