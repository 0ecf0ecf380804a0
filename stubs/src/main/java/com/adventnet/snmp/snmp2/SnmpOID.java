// Stand-in for the SNMP library's object identifier (com.adventnet.snmp.snmp2.SnmpOID): a dotted OID.
package com.adventnet.snmp.snmp2;

public class SnmpOID extends SnmpVar {

    private final String oid;

    public SnmpOID(String oid) {
        String s = oid == null ? "" : oid.trim();
        // This stub only adds a leading dot, whereas the library puts .1.3.6.1.2.1 before an OID
        // without one.
        this.oid = s.startsWith(".") ? s : "." + s;
    }

    public String toString() {
        return oid;
    }

    public int getType() {
        return 6;
    }

    public String toTagString() {
        return "Object ID: " + oid;
    }

    public boolean equals(Object o) {
        return o instanceof SnmpOID && ((SnmpOID) o).oid.equals(oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }
}
