package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoObject;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Discovers the VLANs of switches: Cisco's own VLAN MIBs for a Cisco switch, the standard bridge MIBs
 * for the others; each switch's VLANs replace those found before.
 */
public class VlanDiscoveryServer {

	private static VlanDiscoveryServer vlanDiscoveryServer = null;

	public static synchronized VlanDiscoveryServer getInstance() {
		if (vlanDiscoveryServer == null) {
			vlanDiscoveryServer = new VlanDiscoveryServer();
		}
		return vlanDiscoveryServer;
	}

	/** Discovers the VLANs of the switches on a thread of its own. */
	public void startVlanDiscovery(final List moList, final boolean isManual) {
		new Thread("VlanDiscovery") {
			public void run() {
				OpManagerLogger.printLog(1, "VlanDiscovery: " + (isManual ? "manual" : "scheduled") + " discovery of " + moList.size() + " switches");
				for (Object mo : moList) {
					discoverVlans((TopoObject) mo);
				}
			}
		}.start();
	}

	/** The switch's VLANs, stored: their count, or -1 when the switch gives none. */
	public int discoverVlans(TopoObject switchObj) {
		try {
			VlanDiscoveryParams params = new VlanDiscoveryParams(switchObj);
			DefaultVlanRetriever retriever = "Cisco".equalsIgnoreCase(OpManagerUtil.getVendorName(switchObj.getName())) ? new CiscoVlanRetriever(params) : new DefaultVlanRetriever(params);
			Map<Integer, Properties> vlanPropsMap = retriever.retrieveVlans();
			if (vlanPropsMap.isEmpty()) {
				OpManagerLogger.printLog(1, "VlanDiscovery: no VLANs from " + switchObj.getName() + ": " + params.getSnmpTarget().getErrorString());
				return -1;
			}
			VlanObjectPersistence.PERSISTENCE.updateVlans(switchObj.getName(), vlanPropsMap);
			return vlanPropsMap.size();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "VlanDiscovery: Error while discovering the VLANs of " + switchObj.getName(), ex);
			return -1;
		}
	}
}
