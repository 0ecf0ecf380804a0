package com.calvodex.server.websocket;

/**
 * The server's own session with the notification server: the same link as a client's, marked as
 * the server (setIsServer(true)) and identified by the server's key.
 */
public class NSProvider extends NCProvider {

    private static NSProvider instance = null;

    private NSProvider() {
    }

    public static synchronized NSProvider getInstance() {
        if (instance == null) {
            instance = new NSProvider();
        }
        return instance;
    }
}
