// Stand-in for the SNMP library's variable binding (com.adventnet.snmp.snmp2.SnmpVarBind): an OID with its value.
package com.adventnet.snmp.snmp2;

public class SnmpVarBind {

    private SnmpOID oid;
    private SnmpVar variable;
    private int errindex;

    public SnmpVarBind(SnmpOID oid, SnmpVar variable) {
        this.oid = oid;
        this.variable = variable;
    }

    public SnmpOID getObjectID() {
        return oid;
    }

    public SnmpVar getVariable() {
        return variable;
    }

    /** The OID and the value, each with its type, on two lines. */
    public String toTagString() {
        return oid.toTagString() + "\n" + (variable == null ? "NULL" : variable.toTagString());
    }

    /** Non-zero for a binding that carries an exception (no such object, end of MIB view). */
    public int getErrindex() {
        return errindex;
    }

    public void setErrindex(int errindex) {
        this.errindex = errindex;
    }
}
