/*
 * Builds a new byte array on each call from a 16-byte UTF-8 constant, the length AES-128 needs.
 */
package com.jalnoren.aiolos.utils;

import java.nio.charset.StandardCharsets;

/**
 * The AES key that the stats servers share with the SDK.
 */
public class KeyUtil {

    public static byte[] getKey() {
        return "aiolos-stats-key".getBytes(StandardCharsets.UTF_8);
    }
}
