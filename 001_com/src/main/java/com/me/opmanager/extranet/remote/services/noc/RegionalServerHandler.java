package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The probes (regional servers) known to the central server, from RegionalServerInfo: how many
 * there are, where each is reached, and the state last reported for a probe the UI waits on.
 */
public class RegionalServerHandler {

	private static RegionalServerHandler handler = null;
	private final Map<String, String> probeStates = new ConcurrentHashMap<String, String>();

	private RegionalServerHandler() {
	}

	public static synchronized RegionalServerHandler getInstance() {
		if (handler == null) {
			handler = new RegionalServerHandler();
		}
		return handler;
	}

	/**
	 * Keeps the state message reported for the probe (e.g. "Success" once it answered after being added).
	 */
	public void updateProbeState(String probeName, String msg) {
		if (probeName != null && msg != null) {
			probeStates.put(probeName, msg);
		}
		OpManagerLogger.printLog(2, "RegionalServerHandler: state of probe " + probeName + ": " + msg);
	}

	/**
	 * Number of probes; at least 1, so the communication workers sized on it are never none.
	 */
	public int getRegionalServerCount() {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT COUNT(*) FROM RegionalServerInfo");
			ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				return Math.max(1, rs.getInt(1));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RegionalServerHandler: cannot count the probes", e);
		}
		return 1;
	}

	/**
	 * protocol://host:port of the probe with the given id, or null when it is not known.
	 */
	public String getProbeURL(long probeID) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NATPROTOCOL, NATNAME, NATPORT FROM RegionalServerInfo WHERE STARTID = ?")) {
			ps.setLong(1, probeID);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(2) != null) {
					return (rs.getString(1) == null ? "https" : rs.getString(1)) + "://" + rs.getString(2) + ":" + rs.getInt(3);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RegionalServerHandler: cannot read the address of probe " + probeID, e);
		}
		return null;
	}
}
