/*
 * A single-method callback that can be given as a lambda receiving the last use duration.
 */
package com.jalnoren.aiolos.interfaces;

public interface IGetAppLastUseDurationListener {
    void receive(long lastDuration);
}
