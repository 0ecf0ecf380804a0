/*
 * Answers business-view API calls from the relational tables. Every call about one view first goes
 * through checkBVName, which sends the error itself and returns null for a missing, forbidden or
 * unknown name, so the caller only has to return. getDevices runs one query joining group
 * membership to the device tables and takes each device's status from its alerts, defaulting to
 * clear. getBVDetails and listBVAlarmDetails build on that device list, while getLegendColors
 * walks the severity order. Database errors in the private helpers are logged and turned into
 * empty, false or fallback values instead of failing the request.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.severity.SeverityNode;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Business views (a named group of devices, GroupTable NAME to MEMBERNAME, with its map): their
 * devices and status, the alarms of their devices and the status legend.
 */
public class BusinessViewApiHandler extends DefaultAPIHandler {

	/**
	 * SEVERITY is the lowest alert value of the device, or NULL when the device has no alert. The
	 * inner join drops members that are not managed objects. The left joins keep devices without
	 * OpManagerObject or TopoObject rows, giving a null category or address. Rows are sorted by
	 * display name.
	 */
	private static final String DEVICE_QUERY = "SELECT mo.NAME, mo.DISPLAYNAME, mo.TYPE, topo.IPADDRESS, oo.CATEGORY,"
			+ " (SELECT MIN(a.SEVERITY) FROM Alert a WHERE a.SOURCE = mo.NAME) AS SEVERITY"
			+ " FROM GroupTable gt INNER JOIN ManagedObject mo ON mo.NAME = gt.MEMBERNAME LEFT JOIN OpManagerObject oo ON oo.NAME = mo.NAME LEFT JOIN TopoObject topo ON topo.NAME = mo.NAME"
			+ " WHERE gt.NAME = ? ORDER BY mo.DISPLAYNAME";

	/**
	 * The business view bvName: its display name, its devices and their count, and its status (the
	 * worst status of its devices).
	 */
	public void getBVDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String bvName = checkBVName(params, request, response);
		if (bvName == null) {
			return;
		}
		List<Map> devices = getDevices(bvName);
		// Starting from clear means an empty view, or one whose devices are all clear, reports
		// clear. A device's status replaces the current one whenever SeverityInfo.compare ranks it
		// below.
		int worst = SeverityInfo.getInstance().getClear();
		for (Map device : devices) {
			// getDevices always stores an Integer here, so the cast holds.
			int status = (Integer) device.get("statusNum");
			if (SeverityInfo.getInstance().compare(status, worst) < 0) {
				worst = status;
			}
		}
		Map toRet = new LinkedHashMap();
		toRet.put("name", bvName);
		toRet.put("displayName", getDisplayName(bvName));
		toRet.put("deviceCount", devices.size());
		toRet.put("statusNum", worst);
		toRet.put("status", NmsUtil.GetString(SeverityInfo.getInstance().getName(worst)));
		toRet.put("devices", devices);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * The devices of the business view bvName with their type, address and status.
	 */
	public void getBusinessViewDeviceList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String bvName = checkBVName(params, request, response);
		if (bvName == null) {
			return;
		}
		params.resp.sendResponse(response, util.listToJSON(getDevices(bvName)));
	}

	/**
	 * Whether bvName is a business view of the older kind: a map (MapDB) with no business view
	 * details of its own.
	 */
	public void checkIfOldBv(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String bvName = checkBVName(params, request, response);
		if (bvName == null) {
			return;
		}
		// A failed lookup counts as "not found", so a database error gives isOldBV false.
		boolean hasMap = exists("SELECT NAME FROM MapDB WHERE NAME = ?", bvName);
		boolean hasDetails = exists("SELECT GROUPNAME FROM BusinessViewDetails WHERE GROUPNAME = ?", bvName);
		Map toRet = new HashMap();
		toRet.put("isOldBV", hasMap && !hasDetails);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * The statuses a device on a business view can show, with their names and images.
	 */
	public void getLegendColors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List legend = new ArrayList();
		SeverityIterator it = SeverityInfo.getInstance().getIterator();
		// The walk starts at the highest severity and follows getNext. It stops when getNext
		// returns the value it is already on, so each severity appears once, in iterator order.
		it.moveToHighest();
		int value = it.getCurrent();
		while (true) {
			SeverityNode node = SeverityInfo.getInstance().getSeverityNode(value);
			Map entry = new LinkedHashMap();
			entry.put("statusNum", node.getValue());
			entry.put("status", NmsUtil.GetString(node.getName()));
			entry.put("image", node.getAttribute("IMAGE"));
			legend.add(entry);
			int next = it.getNext();
			if (next == value) {
				break;
			}
			value = next;
		}
		params.resp.sendResponse(response, util.listToJSON(legend));
	}

	/**
	 * The alarms of the devices of the business view bvName.
	 */
	public void listBVAlarmDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String bvName = checkBVName(params, request, response);
		if (bvName == null) {
			return;
		}
		List alarms = new ArrayList();
		// One alarm query runs per device, filtered by the device's name. The results are
		// concatenated in device display-name order.
		for (Map device : getDevices(bvName)) {
			Map filters = new HashMap();
			filters.put("deviceName", device.get("name"));
			alarms.addAll(AlarmApiUtil.getInstance().getAlarms(filters));
		}
		params.resp.sendResponse(response, util.listToJSON(alarms));
	}

	/**
	 * The bvName parameter when it names a business view the user may see; otherwise the error is
	 * sent and null returned.
	 */
	private String checkBVName(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
		String bvName = request.getParameter("bvName");
		if (bvName == null || bvName.trim().equals("")) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5003, java.text.MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "bvName")));
			return null;
		}
		// The authorisation check applies only when the user has the bvRestricted permission;
		// other users may query any view.
		if (ITOMAAAUtil.checkUserPermission("bvRestricted") && !dbUtil.isBVAuthorised(bvName)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return null;
		}
		// A name found in either GroupTable or MapDB is accepted, so a view with a map but no
		// members passes and gets an empty device list.
		if (!exists("SELECT NAME FROM GroupTable WHERE NAME = ?", bvName) && !exists("SELECT NAME FROM MapDB WHERE NAME = ?", bvName)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5009, java.text.MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "bvName")));
			return null;
		}
		return bvName;
	}

	private List<Map> getDevices(String bvName) {
		List<Map> devices = new ArrayList<Map>();
		SeverityInfo sevInfo = SeverityInfo.getInstance();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(DEVICE_QUERY)) {
			ps.setString(1, bvName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A device with no alerts (NULL SEVERITY) is shown as clear.
					int severity = rs.getObject("SEVERITY") == null ? sevInfo.getClear() : rs.getInt("SEVERITY");
					Map device = new LinkedHashMap();
					device.put("name", rs.getString("NAME"));
					device.put("displayName", rs.getString("DISPLAYNAME"));
					device.put("type", rs.getString("TYPE"));
					device.put("category", rs.getString("CATEGORY"));
					device.put("ipAddress", rs.getString("IPADDRESS"));
					device.put("statusNum", severity);
					device.put("status", NmsUtil.GetString(sevInfo.getName(severity)));
					devices.add(device);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "BusinessViewApiHandler:: devices of " + bvName, ex);
		}
		return devices;
	}

	private String getDisplayName(String bvName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT LABEL FROM MapDB WHERE NAME = ?")) {
			ps.setString(1, bvName);
			try (ResultSet rs = ps.executeQuery()) {
				// A missing row or a null label falls back to bvName.
				return (rs.next() && rs.getString(1) != null) ? rs.getString(1) : bvName;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "BusinessViewApiHandler:: label of " + bvName, ex);
			return bvName;
		}
	}

	private boolean exists(String query, String value) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				// True when the query yields at least one row; the value is bound to the query's
				// only placeholder.
				return rs.next();
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "BusinessViewApiHandler:: " + query, ex);
			return false;
		}
	}
}
