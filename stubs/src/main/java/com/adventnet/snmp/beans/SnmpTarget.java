// Stand-in for the SNMP library's synchronous request bean (com.adventnet.snmp.beans.SnmpTarget): holds the agent
// address, credentials and OIDs of a request. No SNMP engine runs here (devices are outside servers), so a request
// gets no answer: it returns null and leaves the "timed out" error the library gives for an agent that is silent.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class SnmpTarget {

    public static final int TIMED_OUT = 14;

    private String targetHost = "localhost";
    private int targetPort = 161;
    private String community = "public";
    private int snmpVersion = 0;
    private String principal;
    private String contextName;
    private String[] objectIDList = new String[0];
    private int maxRepetitions = 50;
    private boolean attemptPartial;
    private int maxNumRows = 512;
    private int errorCode;
    private String errorString = "";
    private int timeoutMillis = 5000;
    private String characterEncoding;
    private final MibOperations mibOperations = new MibOperations();
    private int retries = 0;

    /** True when oid lies under root (root itself counts). */
    public static boolean isInSubTree(SnmpOID root, SnmpOID oid) {
        if (root == null || oid == null) {
            return false;
        }
        String r = root.toString();
        String o = oid.toString();
        return o.equals(r) || o.startsWith(r + ".");
    }

    public void setTargetHost(String host) { this.targetHost = host; }
    public String getTargetHost() { return targetHost; }
    public void setTargetPort(int port) { this.targetPort = port; }
    public int getTargetPort() { return targetPort; }
    public void setCommunity(String community) { this.community = community; }
    public String getCommunity() { return community; }
    public void setSnmpVersion(int version) { this.snmpVersion = version; }
    public int getSnmpVersion() { return snmpVersion; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public void setObjectIDList(String[] oids) { this.objectIDList = oids == null ? new String[0] : oids.clone(); }
    public void setObjectID(String oid) { this.objectIDList = new String[] {oid}; }
    public String[] getObjectIDList() { return objectIDList.clone(); }
    public void setMaxRepetitions(int maxRepetitions) { this.maxRepetitions = maxRepetitions; }
    public void setAttemptPartial(boolean attemptPartial) { this.attemptPartial = attemptPartial; }
    public void setTimeoutInMilliSec(int timeoutMillis) { this.timeoutMillis = timeoutMillis; }
    public void setCharacterEncoding(String encoding) { this.characterEncoding = encoding; }
    public MibOperations getMibOperations() { return mibOperations; }
    /** The request timeout in seconds. */
    public void setTimeout(int seconds) { this.timeoutMillis = seconds * 1000; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setSnmpOID(SnmpOID oid) { this.objectIDList = new String[] {oid.toString()}; }
    public void setSnmpOIDList(SnmpOID[] oids) {
        String[] list = new String[oids == null ? 0 : oids.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = oids[i].toString();
        }
        this.objectIDList = list;
    }
    public int getMaxNumRows() { return maxNumRows; }
    public int getErrorCode() { return errorCode; }
    public String getErrorString() { return errorString; }
    /** The index of the variable the agent's error response names: no response arrives here, so 0. */
    public int getErrorIndex() { return 0; }

    public void releaseResources() {
    }

    private void noAnswer() {
        errorCode = TIMED_OUT;
        errorString = "Request timed out to: " + targetHost + ":" + targetPort;
    }

    public String[][] snmpGetAllList() {
        noAnswer();
        return null;
    }

    /** The rows of the OID list's table columns: no agent answers here. */
    public SnmpVarBind[][] snmpGetAllVariableBindings() {
        noAnswer();
        return null;
    }

    public SnmpVarBind[][] snmpGetBulkVariableBindings() {
        noAnswer();
        return null;
    }

    /** The value of the first OID of the request, as text. */
    public String snmpGet() {
        noAnswer();
        return null;
    }

    public SnmpVar snmpGet(SnmpOID oid) {
        noAnswer();
        return null;
    }

    /** The values of the OID list (one GET request): no agent answers here. */
    public SnmpVarBind[] snmpGetVariableBindings() {
        noAnswer();
        return null;
    }

    public SnmpVarBind snmpGetNextVariableBinding() {
        noAnswer();
        return null;
    }

    public SnmpVarBind[] snmpGetNextVariableBindings() {
        noAnswer();
        return null;
    }
}
