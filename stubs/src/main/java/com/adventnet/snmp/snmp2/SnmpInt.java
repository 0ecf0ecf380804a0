// Stand-in for the SNMP library's integer value (com.adventnet.snmp.snmp2.SnmpInt).
package com.adventnet.snmp.snmp2;

public class SnmpInt extends SnmpVar {

    private final int value;

    public SnmpInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    public int getType() {
        return 2;
    }

    public String toTagString() {
        return "INTEGER: " + value;
    }
}
