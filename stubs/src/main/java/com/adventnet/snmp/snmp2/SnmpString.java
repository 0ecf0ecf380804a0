// Stand-in for the SNMP library's octet string value (com.adventnet.snmp.snmp2.SnmpString).
package com.adventnet.snmp.snmp2;

public class SnmpString extends SnmpVar {

    private final byte[] bytes;
    /** The character encoding the octets are read with, when set. */
    public String enc = null;

    public SnmpString(String s) {
        this.bytes = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public SnmpString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toString() {
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The octets as hex pairs separated by ':', e.g. a MAC address 00:1a:2b:3c:4d:5e. */
    public String toByteString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    public int getType() {
        return 4;
    }

    public String toTagString() {
        return "STRING: " + toString();
    }
}
