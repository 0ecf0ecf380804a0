package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an Aruba wireless controller over SNMP: its access points (WLSX-WLAN-MIB wlsxWlanAPTable) and
 * the users on them (WLSX-USER-MIB wlsxUserTable).
 */
public class WLANDiscovery {

	private static WLANDiscovery wlanDiscovery = null;

	private static final String AP_TABLE = ".1.3.6.1.4.1.14823.2.2.1.5.2.1.4.1.";
	/** The access point columns read, by the names the callers take them under. */
	private static final String[][] AP_COLUMNS = {{"wlanAPIpAddress", "2"}, {"wlanAPName", "3"}, {"wlanAPGroupName", "4"}, {"wlanAPModel", "5"},
			{"wlanAPSerialNumber", "6"}, {"wlanAPNumRadios", "9"}, {"wlanAPLocation", "14"}, {"wlanAPBuilding", "15"}, {"wlanAPFloor", "16"},
			{"wlanAPLoc", "17"}, {"wlanAPLongitude", "28"}, {"wlanAPLattitude", "29"}, {"wlanAPAltitude", "30"}};
	private static final String USER_TABLE = ".1.3.6.1.4.1.14823.2.2.1.4.1.2.1.";

	public static synchronized WLANDiscovery getInstance() {
		if (wlanDiscovery == null) {
			wlanDiscovery = new WLANDiscovery();
		}
		return wlanDiscovery;
	}

	private SnmpVarBind[][] walk(ManagedObject controller, String[] oids) {
		TopoObject topoObj = (TopoObject) controller;
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(topoObj.getIpAddress());
		target.setCommunity(topoObj.getCommunity());
		target.setSnmpVersion("v1".equalsIgnoreCase(topoObj.getVersion()) ? 0 : 1);
		if (topoObj.getSnmpport() > 0) {
			target.setTargetPort(topoObj.getSnmpport());
		}
		target.setObjectIDList(oids);
		SnmpVarBind[][] rows = target.snmpGetAllVariableBindings();
		if (rows == null) {
			OpManagerLogger.printLog(1, "WLANDiscovery: no answer from " + controller.getName() + " : " + target.getErrorString());
		}
		target.releaseResources();
		return rows;
	}

	/** The controller's access points (each column by name, "instance" the AP's MAC from the row index); null when the controller does not answer. */
	public List<Map<String, Object>> getArubaAccessPoints(ManagedObject controller) {
		String[] oids = new String[AP_COLUMNS.length];
		for (int i = 0; i < oids.length; i++) {
			oids[i] = AP_TABLE + AP_COLUMNS[i][1];
		}
		SnmpVarBind[][] rows = walk(controller, oids);
		if (rows == null) {
			return null;
		}
		List<Map<String, Object>> apList = new ArrayList<Map<String, Object>>();
		for (SnmpVarBind[] row : rows) {
			Map<String, Object> apMap = new HashMap<String, Object>();
			for (int i = 0; i < AP_COLUMNS.length; i++) {
				apMap.put(AP_COLUMNS[i][0], row[i].getVariable().toString());
			}
			String[] arcs = row[0].getObjectID().toString().split("\\.");
			StringBuilder mac = new StringBuilder();
			for (int i = Math.max(0, arcs.length - 6); i < arcs.length; i++) {
				mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", Integer.parseInt(arcs[i])));
			}
			apMap.put("instance", mac.toString());
			apList.add(apMap);
		}
		return apList;
	}

	/** The users on the controller's access points: userName and userPhyAddress (the MAC octets); empty when it does not answer. */
	public List<Map<String, Object>> getArubaUserDetails(ManagedObject controller) {
		List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
		SnmpVarBind[][] rows = walk(controller, new String[] {USER_TABLE + "1", USER_TABLE + "3"});
		for (int i = 0; rows != null && i < rows.length; i++) {
			Map<String, Object> userMap = new HashMap<String, Object>();
			userMap.put("userPhyAddress", rows[i][0].getVariable());
			userMap.put("userName", rows[i][1].getVariable().toString());
			userList.add(userMap);
		}
		return userList;
	}
}
