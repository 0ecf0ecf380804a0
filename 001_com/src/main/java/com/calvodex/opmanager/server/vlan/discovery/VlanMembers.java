package com.calvodex.opmanager.server.vlan.discovery;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables a VLAN retriever reads from a switch: VLAN index to name, interface to status, port (or
 * interface) to VLAN index, VLAN index to its interfaces, bridge port to interface; and the same
 * tables turned round (VLAN index to its ports, interface to port) for building each VLAN.
 */
public class VlanMembers {

	private String switchName;
	private Map<String, String> vlanIndexNameMap;
	private Map<String, String> vlanIndexStatusMap;
	private Map<String, String> portVlanIndexMap;
	private Map<String, String> vlanIndexIfIndexMap;
	private Map<String, String> portIndexMap;

	public VlanMembers(String switchName) {
		this.switchName = switchName;
	}

	public String getSwitchName() { return switchName; }
	public Map<String, String> getVlanIndexNameMap() { return vlanIndexNameMap; }
	public void setVlanIndexNameMap(Map<String, String> vlanIndexNameMap) { this.vlanIndexNameMap = vlanIndexNameMap; }
	public Map<String, String> getVlanIndexStatusMap() { return vlanIndexStatusMap; }
	public void setVlanIndexStatusMap(Map<String, String> vlanIndexStatusMap) { this.vlanIndexStatusMap = vlanIndexStatusMap; }
	public void setPortVlanIndexMap(Map<String, String> portVlanIndexMap) { this.portVlanIndexMap = portVlanIndexMap; }
	public Map<String, String> getVlanIndexIfIndexMap() { return vlanIndexIfIndexMap != null ? vlanIndexIfIndexMap : new HashMap<String, String>(); }
	public void setVlanIndexVsIfIndex(Map<String, String> vlanIndexIfIndexMap) { this.vlanIndexIfIndexMap = vlanIndexIfIndexMap; }
	public void setPortIndexMap(Map<String, String> portIndexMap) { this.portIndexMap = portIndexMap; }

	/** VLAN index to its ports, comma separated (from port to VLAN index). */
	public Map<String, String> getVlanIndexVsPortMap() {
		Map<String, String> vlanIndexPortMap = new HashMap<String, String>();
		if (portVlanIndexMap != null) {
			for (Map.Entry<String, String> entry : portVlanIndexMap.entrySet()) {
				String ports = vlanIndexPortMap.get(entry.getValue());
				vlanIndexPortMap.put(entry.getValue(), ports == null ? entry.getKey() : ports + "," + entry.getKey());
			}
		}
		return vlanIndexPortMap;
	}

	/** Interface (ifIndex) to its bridge port (from port to ifIndex). */
	public Map<String, String> getIndexPortMap() {
		Map<String, String> indexPortMap = new HashMap<String, String>();
		if (portIndexMap != null) {
			for (Map.Entry<String, String> entry : portIndexMap.entrySet()) {
				indexPortMap.put(entry.getValue(), entry.getKey());
			}
		}
		return indexPortMap;
	}
}
