/*
 * Reads a controller's discovered networks from MerakiCtrlrNetworkDetails through a lazily created
 * singleton, querying the database on every call.
 */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The Meraki networks discovered under the controllers.
 */
public class MerakiAPIUtil {

	private static MerakiAPIUtil merakiAPIUtil = null;

	/**
	 * Synchronized so that callers racing on the first call still share one instance.
	 */
	public static synchronized MerakiAPIUtil getInstance() {
		if (merakiAPIUtil == null) {
			merakiAPIUtil = new MerakiAPIUtil();
		}
		return merakiAPIUtil;
	}

	/** The controller's networks, each network's name (MO name) to its id and name; networkId / networkName narrow it when given. */
	public Map getMerakiNetworkList(String controllerName, String networkId, String networkName) {
		Map nwMap = new LinkedHashMap();
		// Each optional filter is bound twice, and a null value makes its CAST(? AS VARCHAR) IS
		// NULL test true, which drops that condition. For example, networkId null and networkName
		// "HQ" returns only this controller's networks named HQ.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NETWORKMONAME, NETWORKID, NETWORKNAME FROM MerakiCtrlrNetworkDetails WHERE CONTROLLERMONAME=? AND (CAST(? AS VARCHAR) IS NULL OR NETWORKID=?) AND (CAST(? AS VARCHAR) IS NULL OR NETWORKNAME=?)")) {
			ps.setString(1, controllerName);
			ps.setString(2, networkId);
			ps.setString(3, networkId);
			ps.setString(4, networkName);
			ps.setString(5, networkName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties props = new Properties();
					props.setProperty("networkId", rs.getString(2));
					if (rs.getString(3) != null) {
						props.setProperty("networkName", rs.getString(3));
					}
					nwMap.put(rs.getString(1), props);
				}
			}
		} catch (Exception ex) {
			// On failure the error is logged and the entries read so far are returned, so the
			// result may be empty but is never null.
			OpManagerLogger.printErr(1, "MerakiAPIUtil:: getMerakiNetworkList " + controllerName, ex);
		}
		return nwMap;
	}
}
