/*
 * Reads and writes the Meraki discovery tables: controller details joined with their API key
 * credential, per-device details and switch ports. getControllerAPIKey builds on
 * getControllerDetailsWithAPIKey and decrypts the stored key, which the discovery threads use for
 * their API calls. updateDeviceDetails only issues UPDATEs, so the device row must already exist;
 * the network discovery inserts it first. A switch's ports are replaced as a whole. The reads log
 * failures and return null, while the writes throw to the caller.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMSPorts;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Properties;

/**
 * The Meraki organizations monitored as controllers (MerakiControllerDetails with the API key of
 * their credential in RESTAPIKEYAUTH), their networks (MerakiCtrlrNetworkDetails), devices
 * (MerakiDeviceDetails), switch ports (MerakiMSPortDetails) and wireless clients (MerakiClientDetails).
 */
public class MerakiDiscoveryDBUtil {

	private static MerakiDiscoveryDBUtil merakiDBUtil = null;

	/**
	 * Created lazily; synchronized so that concurrent first callers get the same instance.
	 */
	public static synchronized MerakiDiscoveryDBUtil getInstance() {
		if (merakiDBUtil == null) {
			merakiDBUtil = new MerakiDiscoveryDBUtil();
		}
		return merakiDBUtil;
	}

	/** The controller's details with its credential's API key (still encrypted); null when it cannot be read. */
	public DataObject getControllerDetailsWithAPIKey(String controllerName) {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("MerakiControllerDetails"));
			query.addSelectColumn(new Column("MerakiControllerDetails", "*"));
			query.addSelectColumn(new Column("RESTAPIKEYAUTH", "*"));
			String[] credID = new String[] {"CREDENTIALID"};
			// The LEFT JOIN on CREDENTIALID keeps the controller readable even when it has no
			// credential row.
			query.addJoin(new Join("MerakiControllerDetails", "RESTAPIKEYAUTH", credID, credID, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(new Column("MerakiControllerDetails", "CONTROLLERMONAME"), controllerName, QueryConstants.EQUAL));
			return DataAccess.get(query);
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.log("MerakiDiscoveryDBUtil.getControllerDetailsWithAPIKey :: " + controllerName + " : " + ex.getMessage(), 1);
			return null;
		}
	}

	/** The controller's API key, decrypted; null when it has none. */
	public String getControllerAPIKey(String controllerName) throws Exception {
		DataObject ctrlrDO = getControllerDetailsWithAPIKey(controllerName);
		// Both a failed read (a null DataObject) and a missing credential row lead to a null key
		// rather than an exception.
		Row apiKeyRow = ctrlrDO == null ? null : ctrlrDO.getRow("RESTAPIKEYAUTH");
		if (apiKeyRow == null || apiKeyRow.get("APIKEY") == null) {
			return null;
		}
		// The stored key is decrypted with the module key for the REST API key credential type,
		// and any exception from decryption reaches the caller.
		String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
		return ITOMSecurityUtil.getInstance().decryptWithKey(key, (String) apiKeyRow.get("APIKEY"));
	}

	/** The device's stored details (its MerakiDeviceDetails columns) with ipAddress and displayName; null when it is not known. */
	public Properties getDeviceDetails(String deviceName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT * FROM MerakiDeviceDetails WHERE DEVICEMONAME=?")) {
			ps.setString(1, deviceName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Properties props = new Properties();
				ResultSetMetaData md = rs.getMetaData();
				// Every non-null column is copied under its upper-cased name, so callers can read,
				// for example, SERIALNUMBER whatever case the database reports. Null columns are
				// left out.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					if (rs.getObject(i) != null) {
						props.setProperty(md.getColumnName(i).toUpperCase(), rs.getObject(i).toString());
					}
				}
				// These fall back to the device name. For example, a row with no NAME gets a
				// displayName equal to its DEVICEMONAME.
				props.setProperty("ipAddress", props.getProperty("IPADDRESS", deviceName));
				props.setProperty("displayName", props.getProperty("NAME", deviceName));
				return props;
			}
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.log("MerakiDiscoveryDBUtil.getDeviceDetails :: " + deviceName + " : " + ex.getMessage(), 1);
			return null;
		}
	}

	/** Stores (or refreshes) a device of the controller as the API gives it; addnlProps (columns) when given. */
	public void updateDeviceDetails(String deviceName, MerakiDevice device, Properties addnlProps) throws Exception {
		Connection con = NmsUtil.relapi.getConnection();
		// This only updates, so a device without a MerakiDeviceDetails row is not stored.
		try (PreparedStatement ps = con.prepareStatement("UPDATE MerakiDeviceDetails SET SERIALNUMBER=?, MODEL=?, NAME=?, IPADDRESS=?, MACADDRESS=?, NETWORKID=?, LATITUDE=?, LONGITUDE=? WHERE DEVICEMONAME=?")) {
			ps.setString(1, device.getSerialNumber());
			ps.setString(2, device.getModel());
			ps.setString(3, device.getName());
			ps.setString(4, device.getLanIp());
			ps.setString(5, device.getMac());
			ps.setString(6, device.getNetworkId());
			ps.setObject(7, device.getLattitude());
			ps.setObject(8, device.getLongitude());
			ps.setString(9, deviceName);
			ps.executeUpdate();
		}
		if (addnlProps != null) {
			for (String column : addnlProps.stringPropertyNames()) {
				// Property names go into the SQL text as column names, so only names made of
				// letters and underscores are used. Any other name, such as "IP-ADDR", is skipped
				// without notice.
				if (column.matches("[A-Za-z_]+")) {
					try (PreparedStatement ps = con.prepareStatement("UPDATE MerakiDeviceDetails SET " + column + "=? WHERE DEVICEMONAME=?")) {
						ps.setString(1, addnlProps.getProperty(column));
						ps.setString(2, deviceName);
						ps.executeUpdate();
					}
				}
			}
		}
	}

	/** The switch's ports become those the API gave. */
	public void addPortDetails(String deviceName, List<MerakiMSPorts> portsList) throws Exception {
		Connection con = NmsUtil.relapi.getConnection();
		// Deleting first makes the stored ports exactly the given list, and an empty list leaves
		// the switch with no ports.
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM MerakiMSPortDetails WHERE DEVICEMONAME=?")) {
			ps.setString(1, deviceName);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO MerakiMSPortDetails (DEVICEMONAME, PORTID, NAME, ENABLED, TYPE, VLAN) VALUES (?, ?, ?, ?, ?, ?)")) {
			for (MerakiMSPorts port : portsList) {
				ps.setString(1, deviceName);
				ps.setString(2, port.getPortId());
				ps.setString(3, port.getName());
				ps.setBoolean(4, port.isEnabled());
				ps.setString(5, port.getType());
				ps.setObject(6, port.getVlan());
				ps.executeUpdate();
			}
		}
	}
}
