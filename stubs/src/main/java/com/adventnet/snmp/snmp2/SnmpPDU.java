// Stand-in for the SNMP library's protocol data unit (com.adventnet.snmp.snmp2.SnmpPDU): a response's error
// status and variable bindings.
package com.adventnet.snmp.snmp2;

import java.util.Vector;

public class SnmpPDU {

    private int errstat;
    private int errindex;
    private Vector variableBindings = new Vector();
    private String remoteHost;
    private String agentAddr;
    private int version;
    private String enterprise;
    private int trapType;
    private int specificType;

    public int getErrstat() {
        return errstat;
    }

    public void setErrstat(int errstat) {
        this.errstat = errstat;
    }

    public int getErrindex() {
        return errindex;
    }

    public void setErrindex(int errindex) {
        this.errindex = errindex;
    }

    public String getError() {
        return errstat == 0 ? "" : "SNMP error status " + errstat + " at index " + errindex;
    }

    public Vector getVariableBindings() {
        return variableBindings;
    }

    public void addVariableBinding(SnmpVarBind vb) {
        variableBindings.add(vb);
    }

    /** The host the PDU came from. */
    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
    /** The agent address a trap names (SNMPv1). */
    public String getAgentAddr() { return agentAddr; }
    public void setAgentAddr(String agentAddr) { this.agentAddr = agentAddr; }
    /** 0 for SNMPv1, 1 for v2c, 3 for v3. */
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getEnterprise() { return enterprise; }
    public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
    public int getTrapType() { return trapType; }
    public void setTrapType(int trapType) { this.trapType = trapType; }
    public int getSpecificType() { return specificType; }
    public void setSpecificType(int specificType) { this.specificType = specificType; }

    public SnmpVar getVariable(int index) {
        return ((SnmpVarBind) variableBindings.get(index)).getVariable();
    }

    public SnmpOID getObjectID(int index) {
        return ((SnmpVarBind) variableBindings.get(index)).getObjectID();
    }

    /** Replaces the value of the binding at the index, keeping its OID. */
    public void setVariable(int index, SnmpVar var) {
        variableBindings.set(index, new SnmpVarBind(getObjectID(index), var));
    }
}
