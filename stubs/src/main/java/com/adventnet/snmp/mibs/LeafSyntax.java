// Stand-in for the SNMP library's leaf syntax (com.adventnet.snmp.mibs.LeafSyntax): the syntax of a MIB object's
// values, enumerated when the MIB gives its values labels.
package com.adventnet.snmp.mibs;

public class LeafSyntax {

    private boolean enumerated;

    public boolean isEnumerated() {
        return enumerated;
    }
}
