// Stand-in for the SNMP library's variable value (com.adventnet.snmp.snmp2.SnmpVar).
package com.adventnet.snmp.snmp2;

public abstract class SnmpVar {

    public abstract String toString();

    /** The value with its type, e.g. "STRING: abc". */
    public abstract String toTagString();

    /** The ASN.1 tag of the value's type (4 octet string, 2 integer, 6 object identifier). */
    public int getType() { return 0; }

    /** The value's octets: those of its text. */
    public byte[] toBytes() { return toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }

    /** A value of the type (4 octet string, 2 integer, 6 object identifier) from its text. */
    public static SnmpVar createVariable(String value, int type) throws SnmpException {
        try {
            switch (type) {
                case 4: return new SnmpString(value);
                case 2: return new SnmpInt(Integer.parseInt(value.trim()));
                case 6: return new SnmpOID(value);
                default: throw new SnmpException("Unsupported SNMP type " + type);
            }
        } catch (NumberFormatException e) {
            throw new SnmpException("Not a number: " + value);
        }
    }
}
