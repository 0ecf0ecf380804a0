package com.adventnet.me.opmanager.server.map;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The chassis view of a device (requests 465-467): the chassis is the device named by "name", and
 * the layout the chassis builder draws is kept with that device's properties.
 */
public class ChassisUtil {

	/** Keeps the drawn layout (every property but the name) with the chassis device; the device's properties, empty when there is no such device. */
	public static Properties saveChassisBuilder(Properties props) throws Exception {
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		ManagedObject mo = topoAPI.getByName(props.getProperty("name"));
		if (mo == null) {
			return new Properties();
		}
		mo.setProperties(props);
		topoAPI.updateObject(mo, true, false);
		return getChassisDetails(props);
	}

	/** The stored properties of the chassis device named by "name", with its layout; empty when there is none. */
	public static Properties getChassisDetails(Properties props) throws Exception {
		ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(props.getProperty("name"));
		return mo == null ? new Properties() : mo.getProperties();
	}

	/** As getChassisDetails, of a UCS device, with how it is reached (its UCS credential's protocol, port and user). */
	public static Properties getUCSDetails(Properties props) throws Exception {
		Properties details = getChassisDetails(props);
		if (details.getProperty("moID") == null) {
			return details;
		}
		try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT c.PROTOCOL, c.PORT, c.USERNAME FROM UCSCredential c INNER JOIN UCSCredentialMap m ON m.CREDENTIALID = c.CRED_ID WHERE m.MOID = ?")) {
			ps.setLong(1, Long.parseLong(details.getProperty("moID")));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					details.setProperty("protocol", String.valueOf(rs.getString(1)));
					details.setProperty("port", String.valueOf(rs.getInt(2)));
					details.setProperty("userName", String.valueOf(rs.getString(3)));
				}
			}
		}
		return details;
	}
}
