/*
 * Handles events on the notification-client socket. It logs lifecycle events and passes each
 * incoming message to MSPRequestProcessor. On close or error it asks the NCInitializer singleton
 * to connect again.
 */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.server.api.MSPRequestProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class NCDataProcessor implements NCDataListener {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Session opened.");
    }

    @Override
    public void onMessage(String message, Session session) {

        LOGGER.log(Level.INFO, "Received message is ....{0}", message);
        try {
            // A processing failure is logged and swallowed, so one bad message does not reach the
            // socket layer or close the session.
            MSPRequestProcessor.getInstance().getRequestDetailsFromCS(message);
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "exception is ",e);
        }
    }

    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO, "Session closed.");
        // The reconnect runs on this callback's thread, and initializeNotificationClient returns
        // only once a connect succeeds, so this call can block for a long time.
        NCInitializer.getInstance().initializeNotificationClient();
    }

    public void onError(Session session, Throwable t) {
        LOGGER.log(Level.INFO, "Exception occured", t);
        NCInitializer.getInstance().initializeNotificationClient();
    }
}
