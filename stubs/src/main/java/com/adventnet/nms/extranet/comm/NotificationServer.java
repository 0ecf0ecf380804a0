// Stand-in for the host's notification server on the Central's web server (websocket /NSHandler): the Central's own
// session (isServer=true, with the server's key from NSAuthKeyGenerator) and the probes' sessions (clientID = the
// probe's name). A JSON message of the server's session goes to the probe its "clientID" names; a message of a probe
// goes to the server's session, with the probe's "clientID" added.
package com.adventnet.nms.extranet.comm;

import com.calvodex.server.websocket.NSAuthKeyGenerator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

@ServerEndpoint("/NSHandler")
public class NotificationServer
{
    private static final Logger LOG = Logger.getLogger("NotificationServer");
    private static final Map<String, Session> PROBES = new ConcurrentHashMap<>();
    private static volatile Session server = null;

    private static String param(Session session, String name)
    {
        List<String> values = session.getRequestParameterMap().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @OnOpen
    public void onOpen(Session session) throws IOException
    {
        String clientID = param(session, "clientID");
        if ("true".equals(param(session, "isServer"))) {
            if (clientID == null || !clientID.equals(NSAuthKeyGenerator.getInstance().getServerAuthKey())) {
                session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not this server's key"));
                return;
            }
            server = session;
        } else if (clientID != null) {
            PROBES.put(clientID, session);
        }
        LOG.log(Level.INFO, "Notification session of {0} opened", clientID);
    }

    @OnMessage
    public void onMessage(String message, Session session) throws IOException
    {
        if (session == server) {
            Session probe = PROBES.get(new JSONObject(message).optString("clientID"));
            if (probe != null && probe.isOpen()) {
                send(probe, message);
            }
        } else if (server != null && server.isOpen()) {
            String clientID = param(session, "clientID");
            send(server, message.trim().startsWith("{") ? new JSONObject(message).put("clientID", clientID).toString() : message);
        }
    }

    private static void send(Session to, String message) throws IOException
    {
        synchronized (to) {
            to.getBasicRemote().sendText(message);
        }
    }

    @OnError
    public void onError(Session session, Throwable t)
    {
        LOG.log(Level.FINE, "Notification session error", t);
        onClose(session);
    }

    @OnClose
    public void onClose(Session session)
    {
        if (session == server) {
            server = null;
        }
        PROBES.values().remove(session);
    }
}
