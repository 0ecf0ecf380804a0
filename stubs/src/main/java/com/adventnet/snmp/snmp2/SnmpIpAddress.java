// Stand-in for the SNMP library's IP address value (com.adventnet.snmp.snmp2.SnmpIpAddress).
package com.adventnet.snmp.snmp2;

public class SnmpIpAddress extends SnmpVar {

    private final String address;

    public SnmpIpAddress(String address) {
        this.address = address;
    }

    public SnmpIpAddress(byte[] octets) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < octets.length; i++) {
            sb.append(i > 0 ? "." : "").append(octets[i] & 0xff);
        }
        this.address = sb.toString();
    }

    public byte[] toBytes() {
        String[] parts = address.split("\\.");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    public String toString() {
        return address;
    }

    public String toTagString() {
        return "IpAddress: " + address;
    }
}
