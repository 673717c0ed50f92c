/*
 * Line-based files in the app's cache directory, which the system may clear when storage runs low.
 * A write adds one line, and a read returns the lines back.
 */
package com.jalnoren.aiolos.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Cache files of one line per write.
 */
public class CacheFileUtils {

    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static void writeToFile(File file, String content, boolean append) throws IOException {
        try (FileWriter writer = new FileWriter(file, append)) {
            // Each write adds a newline, so content that holds a newline comes back as several
            // lines.
            writer.write(content + "\n");
        }
    }

    /**
     * The file's non-empty lines; none when it does not exist.
     */
    @SneakyThrows
    public static ArrayList<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        // A null or missing file reads as an empty list, so callers need no existence check.
        if (file == null || !file.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as one left by a trailing newline, are skipped.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public static void clear(File file) {
        if (file != null) {
            // Removes the whole file; the next append creates it again.
            file.delete();
        }
    }
}
