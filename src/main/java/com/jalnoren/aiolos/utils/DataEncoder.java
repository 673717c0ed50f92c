/*
 * Standard Base64 with padding and no line breaks. The String overload encodes the UTF-8 bytes
 * first, so "ab" gives "YWI=".
 */
package com.jalnoren.aiolos.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the "data" form field.
 */
public class DataEncoder {

    public static String encode(String data) {
        return encode(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
