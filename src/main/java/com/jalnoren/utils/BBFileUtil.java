/*
 * File checks and recursive deletion on plain java.io paths. checkFileInFilesDir appends the given
 * path directly to the files folder from PathUtil, so the path must begin with a separator:
 * "a.txt" would test ".../filesa.txt".
 */
package com.jalnoren.utils;

import android.text.TextUtils;

import java.io.File;

public class BBFileUtil {

    public static boolean checkFileInFilesDir(String relativePath) {
        return new File(PathUtil.getSelfPath() + relativePath).exists();
    }

    public static boolean checkFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * Deletes the file or the folder with all it holds.
     */
    public static void removeFile(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so the recursion ends there and
        // only the delete runs. Children go first because a folder must be empty before it can be
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child.getPath());
            }
        }
        file.delete();
    }
}
