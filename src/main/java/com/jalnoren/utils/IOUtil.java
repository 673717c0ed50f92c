/*
 * Closes a Closeable while ignoring null, and prints any error from close instead of throwing it.
 */
package com.jalnoren.utils;

import java.io.Closeable;

public class IOUtil {

    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
