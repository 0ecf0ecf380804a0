package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A port of a Meraki MS switch as the dashboard API gives it: id, name, enabled, type (access,
 * trunk) and VLAN.
 */
public class MerakiMSPorts {

	private String portId;
	private String name;
	private boolean enabled;
	private String type;
	private Integer vlan;

	/** The ports of an API answer; none when the call failed. */
	public static List<MerakiMSPorts> parseResonse(Map<String, Object> response) {
		List<MerakiMSPorts> ports = new ArrayList<MerakiMSPorts>();
		for (Object value : response.values()) {
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MerakiMSPorts port = new MerakiMSPorts();
				port.portId = json.optString("portId", null);
				port.name = json.optString("name", null);
				port.enabled = json.optBoolean("enabled", false);
				port.type = json.optString("type", null);
				port.vlan = json.has("vlan") && !json.isNull("vlan") ? json.getInt("vlan") : null;
				ports.add(port);
			}
		}
		return ports;
	}

	public String getPortId() { return portId; }
	public String getName() { return name; }
	public boolean isEnabled() { return enabled; }
	public String getType() { return type; }
	public Integer getVlan() { return vlan; }
}
