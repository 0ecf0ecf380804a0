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

	/**
	 * Applies the probe details the central server sent (probeName and the RegionalServerInfo
	 * columns NATNAME, NATPORT, NATPROTOCOL) and records the change as the probe's state.
	 */
	public void doAndNotifyMOChange(java.util.Properties probeDetails) {
		String probeName = probeDetails.getProperty("probeName");
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("UPDATE RegionalServerInfo SET NATNAME = COALESCE(?, NATNAME), NATPORT = COALESCE(?, NATPORT), NATPROTOCOL = COALESCE(?, NATPROTOCOL) WHERE NAME = ?")) {
			ps.setString(1, probeDetails.getProperty("NATNAME"));
			if (probeDetails.getProperty("NATPORT") != null) {
				ps.setInt(2, Integer.parseInt(probeDetails.getProperty("NATPORT")));
			} else {
				ps.setNull(2, java.sql.Types.INTEGER);
			}
			ps.setString(3, probeDetails.getProperty("NATPROTOCOL"));
			ps.setString(4, probeName);
			ps.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RegionalServerHandler: cannot apply the details of probe " + probeName, e);
		}
		updateProbeState(probeName, "Updated");
	}
}
