// Stand-in for the host framework's shared SNMP request servers of the status poll
// (com.adventnet.nms.poll.OpmSnmpRequestServer): lends request servers and routes each result, by
// request ID, to the handler registered for it (a result that comes before its handler waits for it).
package com.adventnet.nms.poll;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OpmSnmpRequestServer implements ResultListener {

    private static OpmSnmpRequestServer instance = null;

    private final ConcurrentLinkedQueue<SnmpRequestServer> pool = new ConcurrentLinkedQueue<SnmpRequestServer>();
    private final Map<Integer, AbstractOpmSnmpRespHandler> handlers = new ConcurrentHashMap<Integer, AbstractOpmSnmpRespHandler>();
    private final Map<Integer, ResultEvent> early = new ConcurrentHashMap<Integer, ResultEvent>();

    public static synchronized OpmSnmpRequestServer getInstance() {
        if (instance == null) {
            instance = new OpmSnmpRequestServer();
        }
        return instance;
    }

    public SnmpRequestServer get() {
        SnmpRequestServer server = pool.poll();
        if (server == null) {
            server = new SnmpRequestServer();
            server.addResultListener(this);
        }
        return server;
    }

    public void returnRequestServer(SnmpRequestServer server) {
        if (server != null) {
            pool.offer(server);
        }
    }

    public void put(int requestID, AbstractOpmSnmpRespHandler handler) {
        ResultEvent result = early.remove(requestID);
        if (result != null) {
            handler.processResponse(result);
        } else {
            handlers.put(requestID, handler);
            result = early.remove(requestID);
            if (result != null && handlers.remove(requestID) != null) {
                handler.processResponse(result);
            }
        }
    }

    public void setResult(ResultEvent result) {
        AbstractOpmSnmpRespHandler handler = handlers.remove(result.getRequestID());
        if (handler != null) {
            handler.processResponse(result);
        } else {
            early.put(result.getRequestID(), result);
        }
    }
}
