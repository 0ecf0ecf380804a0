/*
 * Runs the WebSocket endpoint at /PNSHandler and keeps a registry of open sockets keyed by session
 * id. Each connection is added on open to PNS_SESSIONS_MAP and QuerySniffer.CLIENTSMAP, and on
 * open the socket id is also stored on the HTTP session when one is supplied. Sockets are removed
 * on close, on removeSession, or when a send fails with an IOException. Other code reaches sockets
 * through the static helpers to look one up, send to one, or broadcast to all. Incoming messages
 * are only logged.
 */
package com.calvodex.server.pns;

import com.adventnet.management.log.LogMgr;
import com.adventnet.me.opmanager.server.api.QuerySniffer;
import com.adventnet.me.opmanager.server.widgets.MonitorView;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * Server End point implementation
 */
@ServerEndpoint(value = "/PNSHandler",configurator=PNSSessionConfigurator.class)

public class PNSProvider {

    /**
     * Static because the container normally creates one endpoint instance per connection, so all
     * instances and the static helpers share this map; ConcurrentHashMap allows open, close and
     * broadcast to run at the same time.
     */
    private static final ConcurrentHashMap PNS_SESSIONS_MAP = new ConcurrentHashMap();
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");

    private static AtomicLong reqCounter = new AtomicLong(0);

    /**
     * This method is invoked when the client first establishes the connection.
     *
     * @param session
     */
    @OnOpen
    public void open(Session session, EndpointConfig config) {

        try {
            // Null when the handshake put no HTTP session under this key; in that case only the
            // socket maps are updated.
            HttpSession httpSession = (HttpSession) config.getUserProperties().get("httpSession");
            if (httpSession != null) {
                // Lets code holding the HTTP session find this socket later through getSession.
                httpSession.setAttribute("PNS_SESSION_ID", session.getId());
            }
            LOGGER.log(Level.FINEST, "SESSIONID**************************************{0}", session.getId());

            // Open adds the socket to both maps, and close, removeSession and a failed send remove
            // it from both, so the two stay in step.
            PNS_SESSIONS_MAP.put(session.getId(), session);
            QuerySniffer.CLIENTSMAP.put(session.getId(), session);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @OnClose
    public void close(Session session) {
        try {
            if (session != null) {
                PNS_SESSIONS_MAP.remove(session.getId());
                QuerySniffer.CLIENTSMAP.remove(session.getId());
                // Close also drops the socket from MonitorView, which removeSession does not do.
                MonitorView.remPNSSessForMonitorView(session.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnError
    public void onError(Throwable error) {
        error.printStackTrace();
    }

    @OnMessage
    public void handleMessage(String message, Session session) {
        LOGGER.log(Level.INFO, "Received message is ....{0}", message);

    }

    public static ConcurrentHashMap getAllSessions() {
        return PNS_SESSIONS_MAP;
    }

    public static Session getSession(String id) {
        return (Session) PNS_SESSIONS_MAP.get(id);
    }

    /**
     * Requires a non-null session.
     */
    public static void removeSession(Session session) {
        PNS_SESSIONS_MAP.remove(session.getId());
        QuerySniffer.CLIENTSMAP.remove(session.getId());
    }

    //broadcasting to all sessions
    public static void sendToAllConnectedSessions(String message) {
        // The iterator is weakly consistent, so sendToSession can remove a dead entry during the
        // broadcast without a ConcurrentModificationException.
        Iterator it = PNS_SESSIONS_MAP.values().iterator();
        while (it.hasNext()) {
            sendToSession((Session) it.next(), message);
        }
    }

    public static void sendToSession(Session session, String message) {
        try {
            if (session != null) {
                // A null message throws NullPointerException here, which the generic catch only
                // logs, leaving the session registered.
                session.getBasicRemote().sendText(message.toString());
            }
        }catch(IOException ex){//Socket connection brokendown or client machine crashed
            // A send IOException means the socket is unusable, so it is removed from all three
            // registries and later broadcasts skip it; session is non-null here because the send
            // happens only inside the null check.
            PNS_SESSIONS_MAP.remove(session.getId());
            QuerySniffer.CLIENTSMAP.remove(session.getId());
            MonitorView.remPNSSessForMonitorView(session.getId());
            LogMgr.getLogUser("MSERR").logException(ex,4);
        }catch (Exception e) {
            LogMgr.getLogUser("MSERR").logException(e, 4);
        }
    }
}
