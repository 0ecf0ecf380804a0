package com.calvodex.opmanager.server.layer2;

import com.adventnet.snmp.snmp2.SnmpOID;

/**
 * The table columns each layer-2 poller walks, in the order the pollers read a row.
 */
public class Layer2Constants {

	/** ipNetToMediaTable: ifIndex, physical address, net address, type. */
	public static final SnmpOID[] IPNETOIDLIST = {new SnmpOID(".1.3.6.1.2.1.4.22.1.1"), new SnmpOID(".1.3.6.1.2.1.4.22.1.2"), new SnmpOID(".1.3.6.1.2.1.4.22.1.3"), new SnmpOID(".1.3.6.1.2.1.4.22.1.4")};

	/** cdpCacheTable: address, device port, capabilities. */
	public static final SnmpOID[] CDPOIDLIST = {new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.4"), new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.7"), new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.9")};

	/** lldpRemTable: chassis id subtype, chassis id, port description, system name, capabilities enabled; lldpRemManAddrTable: interface subtype, interface id. */
	public static final SnmpOID[] LLDPOIDLIST = {new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.4"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.5"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.8"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.9"), new SnmpOID(".1.0.8802.1.1.2.1.4.1.1.12"), new SnmpOID(".1.0.8802.1.1.2.1.4.2.1.3"), new SnmpOID(".1.0.8802.1.1.2.1.4.2.1.4")};

	/** ipRouteTable: destination, ifIndex, next hop, type, mask. */
	public static final SnmpOID[] IPROUTEOIDLIST = {new SnmpOID(".1.3.6.1.2.1.4.21.1.1"), new SnmpOID(".1.3.6.1.2.1.4.21.1.2"), new SnmpOID(".1.3.6.1.2.1.4.21.1.7"), new SnmpOID(".1.3.6.1.2.1.4.21.1.8"), new SnmpOID(".1.3.6.1.2.1.4.21.1.11")};

	/** dot1dTpFdbTable: address, bridge port, status. */
	public static final SnmpOID[] FDBOIDLIST = {new SnmpOID(".1.3.6.1.2.1.17.4.3.1.1"), new SnmpOID(".1.3.6.1.2.1.17.4.3.1.2"), new SnmpOID(".1.3.6.1.2.1.17.4.3.1.3")};

	/** ifTable: ifIndex, ifDescr. */
	public static final String[] IFMAPOIDLIST = {".1.3.6.1.2.1.2.2.1.1", ".1.3.6.1.2.1.2.2.1.2"};

	/** dot1dBasePortTable: bridge port, its ifIndex. */
	public static final String[] PORTVSIFINDEXOIDLIST = {".1.3.6.1.2.1.17.1.4.1.1", ".1.3.6.1.2.1.17.1.4.1.2"};
}
