/*
 * Hands out one shared java.util.logging Logger for the websocket package, created on first call
 * under the class lock so every caller gets the same instance.
 */
package com.calvodex.server.websocket;

import java.util.logging.Logger;

/**
 * The logger of the notification websocket link.
 */
public class NSLogger {

    private static NSLogger instance = null;
    private final Logger logger = Logger.getLogger("com.calvodex.server.websocket");

    private NSLogger() {
    }

    public static synchronized NSLogger getInstance() {
        if (instance == null) {
            instance = new NSLogger();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
