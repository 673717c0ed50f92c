package com.jalnoren.aiolos.interfaces;

/**
 * Session events that EventLogManager hands to its listeners.
 */
public interface EventListener {

    /** The app went to the background after duration seconds of the session */
    void onAppPause(boolean newSession, long duration);

    /** A resume after the app came to the foreground, stayTime seconds after the pause */
    void onAppResume(boolean newSession, long stayTime, String sessionId);

    /** The session was saved or ended after duration seconds */
    void onAppExit(long duration);
}
