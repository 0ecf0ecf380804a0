/*
 * Reads a controller over REST by building a REST API instance from the credential, asking
 * IPMIRESTAPIContainer for the vendor's HardwareInformation and ManagedServer calls, and parsing
 * their JSON through callAPI. The map it returns has the shape that updateHardwareDetails reads
 * and upserts into the HardwareInformation table. getManagedServersusingSNMP is the SNMP path: it
 * takes the controller type's OIDs from IPMIDBUtil and the address, community and version from the
 * topology object. The handler holds no fields besides its shared instance.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads what an IPMI controller knows: its hardware details and the servers it manages (host name,
 * unique value, power state), over its Redfish REST API (Dell, HP) or over SNMP (Dell, IBM).
 */
public class IPMIDiscoveryHandler {

	private static IPMIDiscoveryHandler ipmiDiscHandler = null;

	public static synchronized IPMIDiscoveryHandler getInstance() {
		if (ipmiDiscHandler == null) {
			ipmiDiscHandler = new IPMIDiscoveryHandler();
		}
		return ipmiDiscHandler;
	}

	/**
	 * The controller's details over its Redfish API with the REST API credential:
	 * "HardwareInformation" (Manufacturer, Model, ServiceTag, SerialNumber, UUID) and "ManagedServer"
	 * (index to HostName, UniqueValue, PowerState); "error" holds the HTTP status (or 500) when the
	 * API does not answer.
	 */
	public Map<String, Object> getIPMIDetailsusingRESTAPI(String deviceName, String credentialName, String vendorName) {
		Map<String, Object> ipmiProps = new HashMap<String, Object>();
		try {
			Map<String, Object> credProps = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
			Map<String, String> connectionProps = new HashMap<String, String>();
			connectionProps.put("host", deviceName);
			// Without a protocol in the credential the call goes over https; a missing port stays
			// null for the builder.
			connectionProps.put("protocol", credProps.get("protocol") != null ? String.valueOf(credProps.get("protocol")) : "https");
			connectionProps.put("port", credProps.get("port") != null ? String.valueOf(credProps.get("port")) : null);
			Map<String, String> authParams = new HashMap<String, String>();
			authParams.put("userName", (String) credProps.get("userName"));
			authParams.put("password", (String) credProps.get("password"));
			// The credential's timeout is in seconds, and callAPI falls back to 30 s when the
			// builder holds none above zero.
			authParams.put("timeout", credProps.get("timeout") != null ? String.valueOf(credProps.get("timeout")) : null);
			Map<String, Object> addnlProps = new HashMap<String, Object>();
			addnlProps.put("ipmiVendor", vendorName);
			addnlProps.put("credentialName", credentialName);
			RESTAPIInstanceBuilder builder = RESTAPIUtil.getInstance().createInstanceBuilder(connectionProps, authParams, addnlProps);
			IPMIRESTAPIContainer container = new IPMIRESTAPIContainer(builder);
			container.init();
			RESTAPIObject hwAPIObj = container.getAPIObject("HardwareInformation");
			RESTAPIObject msAPIObj = container.getAPIObject("ManagedServer");
			// A vendor without both calls gets error 500 before any request is made.
			if (hwAPIObj == null || msAPIObj == null) {
				ipmiProps.put("error", "500");
				return ipmiProps;
			}
			JSONObject system = callAPI(builder, hwAPIObj.getUrl(), hwAPIObj.getMethod());
			Map<String, String> hwInfo = new HashMap<String, String>();
			// optString gives an empty string for a missing key, so absent details are kept as
			// empty strings rather than null; the service tag comes from SKU.
			hwInfo.put("Manufacturer", system.optString("Manufacturer"));
			hwInfo.put("Model", system.optString("Model"));
			hwInfo.put("ServiceTag", system.optString("SKU"));
			hwInfo.put("SerialNumber", system.optString("SerialNumber"));
			hwInfo.put("UUID", system.optString("UUID"));
			ipmiProps.put("HardwareInformation", hwInfo);

			HashMap<Integer, HashMap> managedServers = new HashMap<Integer, HashMap>();
			// Members lists the servers by their @odata.id, which is appended to the base URL and
			// fetched with a GET for each server; with no Members array the map stays empty.
			JSONArray members = callAPI(builder, msAPIObj.getUrl(), msAPIObj.getMethod()).optJSONArray("Members");
			for (int i = 0; members != null && i < members.length(); i++) {
				JSONObject server = callAPI(builder, members.getJSONObject(i).getString("@odata.id"), "GET");
				HashMap serverProps = new HashMap();
				serverProps.put("HostName", server.optString("HostName"));
				// Only a vendor name of exactly Dell takes SKU as the unique value; any other
				// vendor uses the serial number.
				serverProps.put("UniqueValue", "Dell".equals(vendorName) ? server.optString("SKU") : server.optString("SerialNumber"));
				serverProps.put("PowerState", server.optString("PowerState"));
				// Keys are member positions, 0 to n-1.
				managedServers.put(i, serverProps);
			}
			ipmiProps.put("ManagedServer", managedServers);
		} catch (IPMIAPIException ex) {
			// A non-200 answer from any call drops everything read so far and leaves only the
			// status; for example, 401 gives error 401.
			ipmiProps.clear();
			ipmiProps.put("error", String.valueOf(ex.status));
		} catch (Exception ex) {
			HardwareLogger.error("IPMIDiscoveryHandler :: getIPMIDetailsusingRESTAPI : " + deviceName + " : " + ex.getMessage(), ex);
			// Any other failure, such as a member without @odata.id or a body that is not a JSON
			// object, is logged and reported as 500.
			ipmiProps.clear();
			ipmiProps.put("error", "500");
		}
		return ipmiProps;
	}

	private static class IPMIAPIException extends Exception {
		int status;

		IPMIAPIException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	private JSONObject callAPI(RESTAPIInstanceBuilder builder, String path, String method) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(builder.getBaseURL() + path).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Accept", "application/json");
		// Sends Basic authentication on every request: user admin with password pw is sent as
		// Basic YWRtaW46cHc=.
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((builder.userName + ":" + builder.password).getBytes(StandardCharsets.UTF_8)));
		// Converts the builder timeout from seconds to milliseconds for both connect and read: 10
		// gives 10000, and 0 or less gives 30000.
		int timeout = (builder.timeout > 0 ? builder.timeout : 30) * 1000;
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		try {
			// Any status but 200, other 2xx codes included, leaves through IPMIAPIException with
			// that status.
			if (con.getResponseCode() != 200) {
				throw new IPMIAPIException(con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// Disconnects on success and failure alike.
			con.disconnect();
		}
	}

	/** Keeps the controller's hardware details read over its REST API (HardwareInformation of the MO). */
	public void updateHardwareDetails(long moid, String moName, String type, String ipmiVType, Map<String, Object> ipmiProps) throws Exception {
		Map<String, String> hwInfo = (Map<String, String>) ipmiProps.get("HardwareInformation");
		// An error result from getIPMIDetailsusingRESTAPI holds no HardwareInformation, so nothing
		// is written.
		if (hwInfo == null) {
			return;
		}
		// Upserts keyed on MOID: the first call inserts, and later ones overwrite the five details
		// and the time, keeping one row per device.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO HardwareInformation (MOID, HW_MANUFACTURER, HW_MODEL, HW_SERVICETAG, HW_SERIALNUMBER, HW_UUID, LAST_UPDATED_TIME) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (MOID) DO UPDATE SET HW_MANUFACTURER=EXCLUDED.HW_MANUFACTURER, HW_MODEL=EXCLUDED.HW_MODEL, HW_SERVICETAG=EXCLUDED.HW_SERVICETAG, HW_SERIALNUMBER=EXCLUDED.HW_SERIALNUMBER, HW_UUID=EXCLUDED.HW_UUID, LAST_UPDATED_TIME=EXCLUDED.LAST_UPDATED_TIME")) {
			ps.setLong(1, moid);
			ps.setString(2, hwInfo.get("Manufacturer"));
			ps.setString(3, hwInfo.get("Model"));
			ps.setString(4, hwInfo.get("ServiceTag"));
			ps.setString(5, hwInfo.get("SerialNumber"));
			ps.setString(6, hwInfo.get("UUID"));
			ps.setLong(7, System.currentTimeMillis());
			ps.executeUpdate();
		}
		HardwareLogger.critical("IPMIDiscoveryHandler :: updateHardwareDetails : " + moName + " (" + type + ", " + ipmiVType + ")");
	}

	/** The servers the controller manages, read over SNMP with the OIDs of its type: index to HostName, UniqueValue, PowerState. */
	public Map<Integer, HashMap> getManagedServersusingSNMP(String moName, String type) {
		Map<Integer, HashMap> managedServers = new HashMap<Integer, HashMap>();
		// Looks the map up under IPMI- plus the type, so the type is passed without that prefix;
		// an unknown type gives an empty map.
		HashMap oids = IPMIDBUtil.getInstance().getHardwareInfoOIDs().get("IPMI-" + type);
		ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(moName);
		// A name that finds nothing, or an object that is not a TopoObject, also gives an empty
		// map.
		if (oids == null || !(mo instanceof TopoObject)) {
			return managedServers;
		}
		TopoObject topoObj = (TopoObject) mo;
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(topoObj.getIpAddress());
		target.setCommunity(topoObj.getCommunity());
		// Only v1, in any letter case, is passed as 0; every other version is passed as 1.
		target.setSnmpVersion("v1".equalsIgnoreCase(topoObj.getVersion()) ? 0 : 1);
		// The order of this list fixes the column order read below: host name, unique value, power
		// state.
		target.setObjectIDList(new String[] {(String) oids.get("ManagedHostName"), (String) oids.get("UniqueValue"), (String) oids.get("PowerState")});
		SnmpVarBind[][] rows = target.snmpGetAllVariableBindings();
		// Released right away, since the answers are already held in rows.
		target.releaseResources();
		if (rows == null) {
			HardwareLogger.critical("IPMIDiscoveryHandler :: getManagedServersusingSNMP : no answer from " + moName + " : " + target.getErrorString());
			return managedServers;
		}
		for (int i = 0; i < rows.length; i++) {
			HashMap serverProps = new HashMap();
			// Each row's variables are taken by position 0, 1 and 2 and stored as text under the
			// row index.
			serverProps.put("HostName", rows[i][0].getVariable().toString());
			serverProps.put("UniqueValue", rows[i][1].getVariable().toString());
			serverProps.put("PowerState", rows[i][2].getVariable().toString());
			managedServers.put(i, serverProps);
		}
		return managedServers;
	}
}
