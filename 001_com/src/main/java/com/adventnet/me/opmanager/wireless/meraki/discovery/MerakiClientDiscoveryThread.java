/*
 * Fetches each listed access point's wireless clients from the dashboard API by serial number and
 * rewrites that device's rows in MerakiClientDetails. The API key is read once per run, and every
 * device is then handled on the same connection. A device whose answer is not a JSON array is
 * skipped and its rows are left untouched. Any exception ends the whole run, so later devices are
 * not refreshed.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovers the wireless clients of a controller's access points (the devices' details: their
 * DEVICEMONAME and SERIALNUMBER): each access point's clients replace its earlier ones in
 * MerakiClientDetails.
 */
public class MerakiClientDiscoveryThread implements Runnable {

	private String controllerMOName;
	private List<Properties> deviceList;

	public MerakiClientDiscoveryThread(String controllerMOName, List<Properties> deviceList) {
		this.controllerMOName = controllerMOName;
		this.deviceList = deviceList;
	}

	public void run() {
		try {
			String apiKey = MerakiDiscoveryDBUtil.getInstance().getControllerAPIKey(controllerMOName);
			Connection con = NmsUtil.relapi.getConnection();
			for (Properties device : deviceList) {
				Map<String, String> urlBlockParams = new HashMap<String, String>();
				urlBlockParams.put("serialNumber", device.getProperty("SERIALNUMBER"));
				// The executor keys its result by the API name, so this yields either the JSON
				// answer or a MerakiAPIErrorResponse.
				Object clients = MerakiAPIExecutor.executeAPI(new MerakiAPIObject(MerakiAPINames.FETCH_DEVICE_CLIENTS, apiKey, urlBlockParams)).get(MerakiAPINames.FETCH_DEVICE_CLIENTS.name());
				if (!(clients instanceof JSONArray)) {
					OpManagerLogger.WIRELESS_ERR.log("MerakiClientDiscoveryThread :: clients of " + device.getProperty("DEVICEMONAME") + " not read : " + clients, 1);
					continue;
				}
				// The delete runs only after a successful fetch and before the inserts, so clients
				// no longer reported disappear and a failed fetch keeps the old rows.
				try (PreparedStatement ps = con.prepareStatement("DELETE FROM MerakiClientDetails WHERE DEVICEMONAME=?")) {
					ps.setString(1, device.getProperty("DEVICEMONAME"));
					ps.executeUpdate();
				}
				// ON CONFLICT DO NOTHING drops duplicate client rows instead of failing. A missing
				// mac becomes an empty string through optString, while a missing ip or description
				// is stored as null.
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO MerakiClientDetails (DEVICEMONAME, MACADDRESS, IPADDRESS, DESCRIPTION) VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING")) {
					JSONArray clientList = (JSONArray) clients;
					for (int i = 0; i < clientList.length(); i++) {
						JSONObject client = clientList.getJSONObject(i);
						ps.setString(1, device.getProperty("DEVICEMONAME"));
						ps.setString(2, client.optString("mac"));
						ps.setString(3, client.optString("ip", null));
						ps.setString(4, client.optString("description", null));
						ps.executeUpdate();
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.log("MerakiClientDiscoveryThread :: client discovery of " + controllerMOName + " failed : " + ex, 1);
		}
	}
}
