/*
 * Reads, writes and deletes a single ad_cache.json file inside a given folder, as UTF-8 text.
 * Failures are logged rather than thrown, so a caller sees an empty string on a failed read and no
 * change on a failed save.
 */
package com.jalnoren.plugin.googlead.util;

import com.jalnoren.utils.LogUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The one saved ad JSON file in a folder.
 */
public class AdCacheFileUtil {

    private static File file(String dir) {
        return new File(dir, "ad_cache.json");
    }

    public static void clear(String dir) {
        // The deletion result is ignored, so a missing file is not an error.
        file(dir).delete();
    }

    /**
     * "" when nothing is saved.
     */
    public static String read(String dir) {
        try {
            return file(dir).exists() ? new String(Files.readAllBytes(file(dir).toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            LogUtil.e("AdCacheFileUtil", "read failed: " + e);
            return "";
        }
    }

    /**
     * Written beside the file, then moved over it, so a reader sees the old file or the new one.
     */
    public static void save(String dir, String json) {
        try {
            new File(dir).mkdirs();
            // The temporary file is created in the same folder, so the move stays on one file
            // system and can be atomic.
            File temp = File.createTempFile("ad_cache", ".tmp", new File(dir));
            Files.write(temp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file(dir).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LogUtil.e("AdCacheFileUtil", "save failed: " + e);
        }
    }
}
