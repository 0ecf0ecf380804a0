package com.adventnet.me.opmanager.watchdog.dc;

/**
 * The data collection protocols the failed data collection watchdog acts on, by the names the
 * credential tests and polls give them (upper case).
 */
public enum Protocols {
    SNMP, WMI, CLI, TELNET, SSH, VIWEBSERVICE, VIWMI, XEN, NUTANIX, IPMI, UCS, RESTAPI, JDBC;

    /** True when the poll's protocol (as the poll names it, e.g. "VIWebService") is this one. */
    public boolean isProtocolOf(String pollProtocol) {
        return pollProtocol != null && (pollProtocol.equalsIgnoreCase(name()) || (this == SNMP && pollProtocol.toUpperCase().contains("SNMP")));
    }
}
