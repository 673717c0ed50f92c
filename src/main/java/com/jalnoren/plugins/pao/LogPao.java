/*
 * Sends each ad log line to the error log under the AdLog tag.
 */
package com.jalnoren.plugins.pao;

import com.jalnoren.utils.LogUtil;

public class LogPao {

    public static void addAdLog(String log) {
        LogUtil.e("AdLog", log);
    }
}
