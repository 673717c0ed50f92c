/*
 * An immutable flag saying whether debug is on, fixed when the object is constructed.
 */
package com.jalnoren.confs;

public class DebugConfig {

    private final boolean openDebug;

    public DebugConfig(boolean openDebug) {
        this.openDebug = openDebug;
    }

    public boolean isOpenDebug() {
        return openDebug;
    }
}
