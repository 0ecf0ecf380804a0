/*
 * Turns a dashboard API answer map into MerakiDevice objects holding the fields the discovery
 * stores. Every map value is parsed, whether it is a single object or an array. Any other value,
 * such as a MerakiAPIErrorResponse, contributes no devices.
 */
package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Meraki device as the dashboard API gives it: serial, model, name, LAN IP, MAC, network and
 * the coordinates it is placed at.
 */
public class MerakiDevice {

	private String serialNumber;
	private String model;
	private String name;
	private String lanIp;
	private String mac;
	private String networkId;
	private Double lattitude;
	private Double longitude;

	/** The devices of an API answer (one device or a list). */
	public static List parseResonse(Map<String, Object> response) {
		List devices = new ArrayList();
		for (Object value : response.values()) {
			// A lone JSONObject is wrapped in a one-element array so that both shapes go through
			// the same loop.
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : value instanceof JSONObject ? new JSONArray().put(value) : new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MerakiDevice device = new MerakiDevice();
				device.serialNumber = json.optString("serial", null);
				// model defaults to an empty string while the other strings default to null, so a
				// missing model is stored as "".
				device.model = json.optString("model", "");
				device.name = json.optString("name", null);
				device.lanIp = json.optString("lanIp", null);
				device.mac = json.optString("mac", null);
				device.networkId = json.optString("networkId", null);
				// A missing coordinate stays null. A lat that is present but not numeric makes
				// getDouble throw, which ends the parse.
				device.lattitude = json.has("lat") ? json.getDouble("lat") : null;
				device.longitude = json.has("lng") ? json.getDouble("lng") : null;
				devices.add(device);
			}
		}
		return devices;
	}

	public String getSerialNumber() { return serialNumber; }
	public String getModel() { return model; }
	public String getName() { return name; }
	public String getLanIp() { return lanIp; }
	public String getMac() { return mac; }
	public String getNetworkId() { return networkId; }
	public Double getLattitude() { return lattitude; }
	public Double getLongitude() { return longitude; }
}
