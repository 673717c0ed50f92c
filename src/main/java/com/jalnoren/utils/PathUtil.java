/*
 * Gives the absolute path of the application's files folder, with no trailing separator.
 */
package com.jalnoren.utils;

import com.jalnoren.app.App;

public class PathUtil {

    /**
     * The app's files folder.
     */
    public static String getSelfPath() {
        return App.get().getFilesDir().getAbsolutePath();
    }
}
