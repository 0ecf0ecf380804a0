/*
 * Handles events on the notification-server socket. Incoming messages are only logged. On close or
 * error it asks the NSInitializer singleton to connect again.
 */
package com.calvodex.server.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class NSDataProcessor implements NSDataListener {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Session opened.");
    }

    public void onMessage(String message, Session session) {

        try {
            LOGGER.log(Level.INFO, "Received message is ....{0}", message);
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "exception is ",e);
        }
    }

    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO, "Session closed.");
        // Blocks this callback thread, because initializeNotificationServer returns only after a
        // connect succeeds.
        NSInitializer.getInstance().initializeNotificationServer();
    }

    public void onError(Session session, Throwable t) {
        LOGGER.log(Level.INFO, "Exception occured", t);
        NSInitializer.getInstance().initializeNotificationServer();
    }
}
