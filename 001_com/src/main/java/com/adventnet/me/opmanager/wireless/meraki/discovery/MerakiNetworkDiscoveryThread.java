/*
 * Runs one controller's discovery on the discovery scheduler. It reads the controller's
 * organization id and API key, fetches the organization's networks and devices, then upserts
 * networks into MerakiCtrlrNetworkDetails and devices into MerakiDeviceDetails. Both API calls
 * must succeed before anything is written. Errors are logged, not thrown, so rows written before a
 * failure stay as written.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIErrorResponse;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovers a controller's (organization's) networks and devices from the dashboard API into
 * MerakiCtrlrNetworkDetails and MerakiDeviceDetails (a device is named by its LAN IP, else its
 * serial; its advance-monitoring flag stays as it was).
 */
public class MerakiNetworkDiscoveryThread implements Runnable {

	private String controllerMOName;

	public MerakiNetworkDiscoveryThread(String controllerMOName) {
		this.controllerMOName = controllerMOName;
	}

	/**
	 * Queues the discovery to run right away; throws when the scheduler cannot be created.
	 */
	public static void initDiscovery(String controllerMOName) throws BadInitializeException {
		MerakiDiscoveryScheduler.getInstance().scheduleNow(new MerakiNetworkDiscoveryThread(controllerMOName));
	}

	public void run() {
		try {
			MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
			// If the controller cannot be read, the DataObject here is null, and the resulting
			// exception is caught below and ends the run.
			Row ctrlrRow = dbUtil.getControllerDetailsWithAPIKey(controllerMOName).getRow("MerakiControllerDetails");
			String apiKey = dbUtil.getControllerAPIKey(controllerMOName);
			Map<String, String> urlBlockParams = new HashMap<String, String>();
			urlBlockParams.put("orgId", (String) ctrlrRow.get("CONTROLLERORGID"));
			Object networks = MerakiAPIExecutor.executeAPI(new MerakiAPIObject(MerakiAPINames.FETCH_ORG_NETWORKS, apiKey, urlBlockParams)).get(MerakiAPINames.FETCH_ORG_NETWORKS.name());
			Map<String, Object> devices = MerakiAPIExecutor.executeAPI(new MerakiAPIObject(MerakiAPINames.FETCH_ORG_DEVICES, apiKey, urlBlockParams));
			// Only error responses are checked, and either failure stops the run before any row is
			// written.
			if (networks instanceof MerakiAPIErrorResponse || devices.get(MerakiAPINames.FETCH_ORG_DEVICES.name()) instanceof MerakiAPIErrorResponse) {
				OpManagerLogger.WIRELESS_ERR.log("MerakiNetworkDiscoveryThread :: discovery of " + controllerMOName + " failed : " + networks + " " + devices.values(), 1);
				return;
			}
			Connection con = NmsUtil.relapi.getConnection();
			// Network rows are keyed by controller name plus network id, so controller "org1" and
			// network "N_5" give "org1_N_5". A rerun refreshes only the network name.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO MerakiCtrlrNetworkDetails (NETWORKMONAME, CONTROLLERMONAME, NETWORKID, NETWORKNAME) VALUES (?, ?, ?, ?) ON CONFLICT (NETWORKMONAME) DO UPDATE SET NETWORKNAME=EXCLUDED.NETWORKNAME")) {
				JSONArray networkList = (JSONArray) networks;
				for (int i = 0; i < networkList.length(); i++) {
					JSONObject network = networkList.getJSONObject(i);
					ps.setString(1, controllerMOName + "_" + network.getString("id"));
					ps.setString(2, controllerMOName);
					ps.setString(3, network.getString("id"));
					ps.setString(4, network.optString("name", null));
					ps.executeUpdate();
				}
			}
			for (Object o : MerakiDevice.parseResonse(devices)) {
				MerakiDevice device = (MerakiDevice) o;
				// A device without a LAN IP is named by its serial number.
				String deviceName = device.getLanIp() != null ? device.getLanIp() : device.getSerialNumber();
				// Inserting only when absent creates the row that updateDeviceDetails then fills.
				// Columns that updateDeviceDetails does not set keep their earlier values.
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO MerakiDeviceDetails (DEVICEMONAME, CONTROLLERMONAME) VALUES (?, ?) ON CONFLICT (DEVICEMONAME) DO NOTHING")) {
					ps.setString(1, deviceName);
					ps.setString(2, controllerMOName);
					ps.executeUpdate();
				}
				dbUtil.updateDeviceDetails(deviceName, device, null);
			}
			OpManagerLogger.WIRELESS_OUT.log("MerakiNetworkDiscoveryThread :: discovery of " + controllerMOName + " done", 1);
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.log("MerakiNetworkDiscoveryThread :: discovery of " + controllerMOName + " failed : " + ex, 1);
		}
	}
}
