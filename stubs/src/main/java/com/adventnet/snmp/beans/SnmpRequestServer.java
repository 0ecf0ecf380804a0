// Stand-in for the SNMP library's asynchronous request bean (com.adventnet.snmp.beans.SnmpRequestServer): sends the
// OID list and tells the result listeners of the outcome. No SNMP engine runs here (devices are outside servers),
// so each request ends, on another thread, as an unsuccessful result (no response).
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SnmpRequestServer extends SnmpTarget {

    private static final AtomicInteger REQUEST_IDS = new AtomicInteger(1);
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();
    private SnmpOID[] oidList = new SnmpOID[0];

    public void addResultListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void removeResultListener(ResultListener listener) {
        listeners.remove(listener);
    }

    private String contextID;
    private boolean sendTimeoutEvents;

    public void setContextID(String contextID) { this.contextID = contextID; }
    public void setSendTimeoutEvents(boolean send) { this.sendTimeoutEvents = send; }

    public void setSnmpOIDList(SnmpOID[] oids) {
        this.oidList = oids == null ? new SnmpOID[0] : oids.clone();
    }

    public SnmpOID[] getSnmpOIDList() {
        return oidList.clone();
    }

    public int sendGetRequestList() {
        return send();
    }

    public int sendGetNextRequestList() {
        return send();
    }

    public int sendGetBulkRequestList() {
        return send();
    }

    private int send() {
        final int id = REQUEST_IDS.getAndIncrement();
        Thread t = new Thread(() -> {
            ResultEvent re = new ResultEvent(this, id, null);
            for (ResultListener l : listeners) {
                l.setResult(re);
            }
        }, "SnmpRequestServer-" + id);
        t.setDaemon(true);
        t.start();
        return id;
    }
}
