/*
 * Asks NetworkUtil whether the device has a connection, using the application context.
 */
package com.jalnoren.utils;

import com.jalnoren.aiolos.utils.NetworkUtil;
import com.jalnoren.app.App;

public class NetUtil {

    public static boolean isNetActive() {
        return NetworkUtil.isConnected(App.get());
    }
}
