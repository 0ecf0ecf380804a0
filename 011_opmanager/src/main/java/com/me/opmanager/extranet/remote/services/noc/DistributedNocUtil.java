package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.EERequestHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Central server side of the enterprise set-up: an API request for one probe's data (eeProbeID)
 * is handed to that probe and its answer written back.
 */
public class DistributedNocUtil {

	private static DistributedNocUtil nocUtil = null;

	private DistributedNocUtil() {
	}

	public static synchronized DistributedNocUtil getInstance() {
		if (nocUtil == null) {
			nocUtil = new DistributedNocUtil();
		}
		return nocUtil;
	}

	/**
	 * Forwards the request to the probe named by its eeProbeID (EERequestHandler); a probe id that
	 * is not known answers that the probe is not reachable.
	 */
	public void handleCSRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String probeName = null;
		try {
			probeName = getProbeName(Long.parseLong(request.getParameter("eeProbeID")));
		} catch (NumberFormatException e) {
			OpManagerLogger.printErr(1, "DistributedNocUtil: bad probe id " + request.getParameter("eeProbeID"), e);
		}
		if (probeName == null) {
			APIError.probeNotReachable(request, response);
			return;
		}
		EERequestHandler.getInstance().multiProbeRequestHandler(request, response);
	}

	/**
	 * A probe is up when its managed object (the regional server of that name) has the clear
	 * status; an unknown probe is not up.
	 */
	public boolean isProbeUp(String probeName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT mo.STATUS FROM ManagedObject mo INNER JOIN RegionalServerInfo rsi ON rsi.NAME = mo.NAME WHERE rsi.NAME = ?")) {
			ps.setString(1, probeName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) == SeverityInfo.getInstance().getClear();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DistributedNocUtil: cannot read the status of probe " + probeName, e);
			return false;
		}
	}

	/**
	 * Shows the error message to the users of the web client ({"showEEErrorMessage":{"message":...}}).
	 */
	public void sendErrMsgtoClient(String message) {
		org.json.JSONObject messageMap = new org.json.JSONObject();
		messageMap.put("message", message);
		org.json.JSONObject notify = new org.json.JSONObject();
		notify.put("showEEErrorMessage", messageMap);
		com.calvodex.server.pns.PNSProvider.sendToAllConnectedSessions(notify.toString());
	}

	private String getProbeName(long probeID) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NAME FROM RegionalServerInfo WHERE STARTID = ?")) {
			ps.setLong(1, probeID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
