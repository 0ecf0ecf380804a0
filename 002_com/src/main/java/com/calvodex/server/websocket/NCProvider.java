/*
 * Maintains the single client websocket connection to the notification server as one shared
 * instance. Callers set host, port, SSL, client id, server flag and listener, then call connect.
 * connect builds the URI, adds a TLS context when SSL is on and registers this object as the
 * endpoint, so the container's open, close and error callbacks arrive here and are forwarded to
 * the listener. The session field is set when connect returns and cleared when that session
 * closes, and sendMessage writes on it.
 */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.certificate.OPMTrustManager;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * The client end of the notification websocket: connects to the notification server at
 * ws://host:port/NSHandler (wss with SSL) as clientID (isServer tells the server's own session
 * from a probe's) and hands the session's open, text messages, close and errors to the data
 * listener.
 */
public class NCProvider extends Endpoint {

    public static final String PATH = "/NSHandler";
    private static NCProvider instance = null;
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private String host = null;
    private int port = -1;
    private boolean isSSL = false;
    private String clientID = null;
    private boolean isServer = false;
    private NCDataListener dataListener = null;
    private Session session = null;

    protected NCProvider() {
    }

    public static synchronized NCProvider getInstance() {
        if (instance == null) {
            instance = new NCProvider();
        }
        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setIsServer(boolean isServer) {
        this.isServer = isServer;
    }

    public NCDataListener getDataListener() {
        return dataListener;
    }

    public void setDataListener(NCDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Opens the session unless one is open; a refused or failed connection throws.
     */
    public synchronized void connect() throws Exception {
        // An open session makes connect a no-op, so repeated calls open no second connection; a
        // closed one is replaced.
        if (session != null && session.isOpen()) {
            return;
        }
        URI uri = new URI((isSSL ? "wss" : "ws") + "://" + host + ":" + port + PATH + "?clientID=" + URLEncoder.encode(clientID, "UTF-8") + "&isServer=" + isServer);
        LOGGER.log(Level.INFO, "NCProvider:: connecting to {0}", uri);
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().build();
        if (isSSL) {
            // The server's certificate is checked against the certificates this server trusts.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {OPMTrustManager.getInstance()}, null);
            // This is the user property key the Tomcat websocket client reads for a custom SSL
            // context.
            config.getUserProperties().put("org.apache.tomcat.websocket.SSL_CONTEXT", context);
        }
        // Passing this endpoint makes the callbacks below run on this instance. The field is
        // assigned only after the handshake, so onOpen can run before it is set.
        session = ContainerProvider.getWebSocketContainer().connectToServer(this, config, uri);
    }

    /**
     * Sends a text to the notification server on the open session.
     */
    public void sendMessage(String message) throws IOException {
        if (session == null || !session.isOpen()) {
            throw new IOException("Not connected to the notification server");
        }
        // Sends are serialised on the session because the basic remote must not be used by two
        // threads at once.
        synchronized (session) {
            session.getBasicRemote().sendText(message);
        }
    }

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        // A whole-message text handler delivers each complete message. The listener is read at
        // delivery time, so one set after connecting is still used.
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            public void onMessage(String message) {
                if (dataListener != null) {
                    dataListener.onMessage(message, session);
                }
            }
        });
        if (dataListener != null) {
            dataListener.onOpen(session);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // Only the current session clears the field, so a late close of an older session does not
        // drop a newer one.
        if (session == this.session) {
            this.session = null;
        }
        if (!isServer) {
            // For a non-server client, the numeric close code, e.g. 1000 for a normal close, is
            // kept in NCInitializer.closeCode.
            NCInitializer.closeCode = closeReason.getCloseCode().getCode();
        }
        if (dataListener != null) {
            dataListener.onClose(session, closeReason);
        }
    }

    @Override
    public void onError(Session session, Throwable t) {
        // Errors are only forwarded; the session field is left in place until onClose.
        if (dataListener != null) {
            dataListener.onError(session, t);
        }
    }
}
