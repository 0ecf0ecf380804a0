package com.calvodex.server.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Receives the events of the notification client's websocket session.
 */
public interface NCDataListener {

    public void onOpen(Session session);

    public void onMessage(String message, Session session);

    public void onClose(Session session, CloseReason closeReason);

    public void onError(Session session, Throwable t);
}
