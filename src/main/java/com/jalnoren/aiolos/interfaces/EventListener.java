package com.jalnoren.aiolos.interfaces;

/**
 * Session events that EventLogManager hands to its listeners.
 */
public interface EventListener {

    /** The app went to the background after stayTime seconds of the session */
    void onEvent(boolean isMachine, long timestamp);

    /** A resume after the app came to the foreground; isMachine is true for a new session */
    void onPageChange(boolean isMachine, long stayTime, String pageName);

    /** The session was saved or ended */
    void onPageChangeTimed(long timestamp);
}
