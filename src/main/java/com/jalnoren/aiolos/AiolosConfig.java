/*
 * One eager singleton holding the debug flag; the field is package-private, so only this package,
 * such as Aiolos.init, writes it.
 */
package com.jalnoren.aiolos;

/**
 * SDK settings. debug is set by Aiolos.init from the app's debuggable flag and gates the logs.
 */
public class AiolosConfig {

    private static final AiolosConfig instance = new AiolosConfig();

    boolean debug;

    public static synchronized AiolosConfig getInstance() {
        return instance;
    }

    public boolean isDebug() {
        return debug;
    }
}
