// Stand-in for the SNMP library's MIB tree node (com.adventnet.snmp.mibs.MibNode): a node of a loaded MIB and
// the syntax of its values. No MIB files are loaded here (see MibOperations.getMibNode), so no node is found.
package com.adventnet.snmp.mibs;

public class MibNode {

    private LeafSyntax syntax;

    public LeafSyntax getSyntax() {
        return syntax;
    }
}
