package com.calvodex.server.websocket;

/**
 * Receives the events of the server's own session with the notification server (the same events
 * as a client's).
 */
public interface NSDataListener extends NCDataListener {
}
