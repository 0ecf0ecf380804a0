// Stand-in for the SNMP library's MIB operations (com.adventnet.snmp.mibs.MibOperations): no MIB files are
// loaded here, so a value is written as its plain text.
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;

public class MibOperations {

    /** The MIB node of the OID: no MIB is loaded here, so none. */
    public MibNode getMibNode(SnmpOID oid) {
        return null;
    }

    public String toString(SnmpVar var, SnmpOID oid) {
        return var == null ? null : var.toString();
    }
}
