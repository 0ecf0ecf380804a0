package com.calvodex.server.websocket;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

/**
 * Keeps the notification client's session alive: a ping on the open session (a closed one is
 * reconnected by the data listener's onClose).
 */
public class NCSessionRunnable implements Runnable {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    public void run() {
        Session session = NCProvider.getInstance().getSession();
        try {
            if (session != null && session.isOpen()) {
                synchronized (session) {
                    session.getBasicRemote().sendPing(ByteBuffer.wrap("ping".getBytes("UTF-8")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "NCSessionRunnable:: ping failed", e);
        }
    }
}
