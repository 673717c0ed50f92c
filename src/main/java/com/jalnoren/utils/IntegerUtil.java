/*
 * Trims before parsing, so " 12 " gives 12; null text and values outside the int range also give
 * 0.
 */
package com.jalnoren.utils;

public class IntegerUtil {

    /**
     * 0 when the text is no number.
     */
    public static int str2Int(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
