package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.snmp.beans.SnmpTarget;

/**
 * The switch a VLAN discovery reads: its name and the SNMP target of its agent (the switch's own
 * address, community, version and port).
 */
public class VlanDiscoveryParams {

	private String switchName;
	private SnmpTarget snmpTarget = new SnmpTarget();

	public VlanDiscoveryParams(TopoObject switchObj) {
		this.switchName = switchObj.getName();
		snmpTarget.setTargetHost(switchObj.getIpAddress());
		snmpTarget.setCommunity(switchObj.getCommunity());
		snmpTarget.setSnmpVersion("v1".equalsIgnoreCase(switchObj.getVersion()) ? 0 : 1);
		if (switchObj.getSnmpport() > 0) {
			snmpTarget.setTargetPort(switchObj.getSnmpport());
		}
	}

	public String getSwitchName() {
		return switchName;
	}

	public SnmpTarget getSnmpTarget() {
		return snmpTarget;
	}
}
