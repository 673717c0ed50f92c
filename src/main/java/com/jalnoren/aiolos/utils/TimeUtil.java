/*
 * Integer division drops the milliseconds, so 12999 ms gives 12 s.
 */
package com.jalnoren.aiolos.utils;

public class TimeUtil {

    /**
     * Current time in seconds.
     */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000;
    }
}
