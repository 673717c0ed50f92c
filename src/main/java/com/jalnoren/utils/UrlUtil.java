/*
 * Picks the base URL for ad images. The resource string is read even when the property is set,
 * because it is passed as the default.
 */
package com.jalnoren.utils;

import com.jalnoren.app.App;
import com.jalnoren.app.R;

public class UrlUtil {

    /**
     * The base URL of the ad images: the system property "ad.resource.url" where set, else the
     * string resource.
     */
    public static String getUrl4ResourceUrl() {
        return System.getProperty("ad.resource.url", App.get().getString(R.string.ad_resource_url));
    }
}
