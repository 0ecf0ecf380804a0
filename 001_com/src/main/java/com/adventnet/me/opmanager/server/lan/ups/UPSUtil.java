package com.adventnet.me.opmanager.server.lan.ups;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads UPS monitors from the device and maps their raw values to display text and severity
 * through the monitor's states (ParamObject.getMonitorProps).
 */
public class UPSUtil
{
	/** The raw value of the monitor read from the device; null when the type has no such monitor or the device does not answer. */
	public String getValuesFromDevice(SnmpTarget target, String monitorName, HashMap oidMap)
	{
		ParamObject param = (ParamObject) oidMap.get(monitorName);
		if (param == null)
		{
			return null;
		}
		target.setSnmpOID(new SnmpOID(param.getOID()));
		return target.snmpGet();
	}

	/** The display text of the raw value; the value itself when the monitor has no state for it. */
	public String getStringValue(String value, HashMap monProp)
	{
		HashMap state = (HashMap) monProp.get(value);
		return state == null ? value : (String) state.get("displayName");
	}

	/** The severity of the raw value; -1 when the monitor has no state for it. */
	public int getSeverityValue(String value, HashMap monProp)
	{
		HashMap state = value == null ? null : (HashMap) monProp.get(value);
		return state == null ? -1 : Integer.parseInt((String) state.get("severity"));
	}

	/** The severity of the state whose display text is given (as stored on the UPS); -1 when none is. */
	public int getSeverityFromValue(String displayName, HashMap monProp)
	{
		for (Iterator it = monProp.values().iterator(); it.hasNext();)
		{
			Map state = (Map) it.next();
			if (state.get("displayName").equals(displayName))
			{
				return Integer.parseInt((String) state.get("severity"));
			}
		}
		return -1;
	}
}
