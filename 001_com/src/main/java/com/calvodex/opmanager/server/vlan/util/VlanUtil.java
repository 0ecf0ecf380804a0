package com.calvodex.opmanager.server.vlan.util;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Look-ups of the managed devices that VLAN ports and addresses belong to.
 */
public class VlanUtil {

	private static VlanUtil vlanUtil = null;

	public static synchronized VlanUtil getInstance() {
		if (vlanUtil == null) {
			vlanUtil = new VlanUtil();
		}
		return vlanUtil;
	}

	/** The name of the managed device with this IP address (or name), or null. */
	public String getMOName(String ipAddress) {
		return DiscoveryUtil.getMOName(ipAddress);
	}

	/** The managed devices of these names (or IP addresses); unknown ones are left out. */
	public List getManagedObjects(List<String> deviceNames) {
		List moList = new ArrayList();
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (String deviceName : deviceNames) {
			String moName = getMOName(deviceName.trim());
			ManagedObject mo = moName != null ? topoAPI.getByName(moName) : null;
			if (mo != null) {
				moList.add(mo);
			}
		}
		return moList;
	}

	/** A walk of one table column: each row's index (the OID past the column's) to its value; null when the agent gives nothing. */
	public Map<String, String> getOidResultMap(SnmpTarget snmpTarget, String oid) {
		snmpTarget.setObjectIDList(new String[] {oid});
		SnmpVarBind[][] varBinds = snmpTarget.snmpGetAllVariableBindings();
		if (varBinds == null) {
			return null;
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		for (SnmpVarBind[] row : varBinds) {
			String rowOid = row[0].getObjectID().toString();
			resultMap.put(rowOid.substring(rowOid.indexOf(oid) + oid.length() + 1), row[0].getVariable().toString());
		}
		return resultMap;
	}
}
