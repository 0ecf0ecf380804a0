package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * Fills the per-switch VLAN maps from the standard bridge MIBs (Q-BRIDGE VLAN names and port VLAN
 * ids, the bridge port table, interface status); vendors with their own VLAN MIBs extend it.
 */
public class DefaultVlanRetriever {

	/** The status of a VLAN none of whose interfaces has a status. */
	public static final int UNKNOWN_VLANSTATUS = 0;

	protected VlanUtil util = VlanUtil.getInstance();
	protected SnmpTarget snmpTarget;
	protected VlanMembers vlanMembers;

	public DefaultVlanRetriever(VlanDiscoveryParams vlanDiscoveryParams) {
		this.snmpTarget = vlanDiscoveryParams.getSnmpTarget();
		this.vlanMembers = new VlanMembers(vlanDiscoveryParams.getSwitchName());
	}

	/** Reads the switch's tables and gives its VLANs by index. */
	public Map<Integer, Properties> retrieveVlans() {
		updateVlanIndexName();
		updateVlanIndexStatus();
		updateIfIndexAndVlanIndex();
		updatePortAndVlanIndex();
		updatePortAndIndex();
		return getVlanProps();
	}

	/** dot1qVlanStaticName: VLAN id to name. */
	public void updateVlanIndexName() {
		vlanMembers.setVlanIndexNameMap(util.getOidResultMap(snmpTarget, ".1.3.6.1.2.1.17.7.1.4.3.1.1"));
	}

	/** ifOperStatus of each interface. */
	public void updateVlanIndexStatus() {
		vlanMembers.setVlanIndexStatusMap(util.getOidResultMap(snmpTarget, ".1.3.6.1.2.1.2.2.1.8"));
	}

	/** The standard MIBs have no VLAN interface table. */
	public void updateIfIndexAndVlanIndex() {
	}

	/** dot1qPvid: each bridge port's VLAN id. */
	public void updatePortAndVlanIndex() {
		vlanMembers.setPortVlanIndexMap(util.getOidResultMap(snmpTarget, ".1.3.6.1.2.1.17.7.1.4.5.1.1"));
	}

	/** dot1dBasePortIfIndex: each bridge port's interface. */
	public void updatePortAndIndex() {
		vlanMembers.setPortIndexMap(util.getOidResultMap(snmpTarget, ".1.3.6.1.2.1.17.1.4.1.2"));
	}

	/** Each VLAN with its name, ports, their interfaces and the highest status among those interfaces. */
	public Map<Integer, Properties> getVlanProps() {
		Map<Integer, Properties> vlanPropsMap = new HashMap<Integer, Properties>();
		Map<String, String> vlanIndexNameMap = vlanMembers.getVlanIndexNameMap();
		if (vlanIndexNameMap == null) {
			return vlanPropsMap;
		}
		Map<String, String> vlanIndexPortMap = vlanMembers.getVlanIndexVsPortMap();
		Map<String, String> ifIndexPortMap = vlanMembers.getIndexPortMap();
		Map<String, String> portIfIndexMap = new HashMap<String, String>();
		for (Entry<String, String> entry : ifIndexPortMap.entrySet()) {
			portIfIndexMap.put(entry.getValue(), entry.getKey());
		}
		Map<String, String> ifIndexStatusMap = vlanMembers.getVlanIndexStatusMap();
		for (Entry<String, String> vlanIndexName : vlanIndexNameMap.entrySet()) {
			try {
				Set<Integer> vlanPorts = new HashSet<Integer>();
				Set<Integer> ifIndexes = new HashSet<Integer>();
				int vlanStatus = UNKNOWN_VLANSTATUS;
				String portString = vlanIndexPortMap.get(vlanIndexName.getKey());
				for (String port : portString == null ? new String[0] : portString.split(",")) {
					vlanPorts.add(Integer.parseInt(port));
					String ifIndex = portIfIndexMap.get(port);
					if (ifIndex != null) {
						ifIndexes.add(Integer.parseInt(ifIndex));
						String status = ifIndexStatusMap != null ? ifIndexStatusMap.get(ifIndex) : null;
						vlanStatus = status != null ? Math.max(vlanStatus, Integer.parseInt(status)) : vlanStatus;
					}
				}
				Properties props = new Properties();
				props.put("vlanName", vlanIndexName.getValue());
				props.put("vlanIndex", vlanIndexName.getKey());
				props.put("switchName", vlanMembers.getSwitchName());
				props.put("vlanStatus", String.valueOf(vlanStatus));
				props.put("ports", vlanPorts);
				props.put("ifIndexes", ifIndexes);
				vlanPropsMap.put(Integer.parseInt(vlanIndexName.getKey()), props);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "VlanDiscovery DefaultVlanRetriever Error while getVlanProps : ", ex);
			}
		}
		return vlanPropsMap;
	}
}
