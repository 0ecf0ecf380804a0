package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Database look-ups of the API handlers.
 */
public class APIDBUtil {

	private static APIDBUtil apiDBUtil = null;

	public APIDBUtil() {
	}

	public static synchronized APIDBUtil getInstance() {
		if (apiDBUtil == null) {
			apiDBUtil = new APIDBUtil();
		}
		return apiDBUtil;
	}

	private SelectQuery getAPIKeyQuery() {
		SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
		sq.addSelectColumn(new Column("ApiKey", "*"));
		sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
		sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
		return sq;
	}

	/**
	 * The ApiKey and ApiKeyToUserMap rows of the user's key (empty when the user has none).
	 */
	public DataObject getAPIKeyDO(Long userId) throws DataAccessException {
		SelectQuery sq = getAPIKeyQuery();
		sq.setCriteria(new Criteria(new Column("ApiKeyToUserMap", "USERID"), userId, 0));
		return DataAccess.get(sq);
	}

	/**
	 * The ApiKey and ApiKeyToUserMap rows of the given (stored) key.
	 */
	public DataObject getAPIKeyDOForKey(String apiKey) throws DataAccessException {
		SelectQuery sq = getAPIKeyQuery();
		sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEY"), apiKey, 0));
		return DataAccess.get(sq);
	}

	/**
	 * The CommunicationKeys row of a probe.
	 */
	public DataObject getProbeAPIKeyDO(String regionId) throws DataAccessException {
		return DataAccess.get("CommunicationKeys", new Criteria(new Column("CommunicationKeys", "PROBEID"), regionId, 0));
	}

	/**
	 * The InstalledPatchDetails rows of the service packs installed with that status (e.g. "SUCCESS"): the build
	 * upgraded from (BUILD_NUMBER) and the one upgraded to (PPM_BUILD_NUMBER).
	 */
	public DataObject getInstalledPatchDetailsDO(String status) throws DataAccessException {
		return DataAccess.get("InstalledPatchDetails", new Criteria(new Column("InstalledPatchDetails", "STATUS"), status, 0));
	}

	/**
	 * Runs a read query; the caller closes the result with closeResultSet.
	 */
	public ResultSet getResultSet(String query) throws Exception {
		return NmsUtil.relapi.getConnection().createStatement().executeQuery(query);
	}

	/**
	 * Runs a prepared read query; the caller closes the result with closeResultSet.
	 */
	public ResultSet getResultSet(PreparedStatement ps) throws Exception {
		return ps.executeQuery();
	}

	/**
	 * The ID of the dashboard with this name, or -1.
	 */
	public long getDashboardId(String dashboardName) throws DataAccessException {
		Row row = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dashboardName, 0)).getRow("Dashboard");
		return row == null ? -1L : ((Number) row.get("DASHBOARDID")).longValue();
	}

	/**
	 * The dashboards the user may open (own, shared with the user or one of its roles, or with all
	 * users), of the product when one is named: "Dashboards" is the list of DashboardID,
	 * DashboardName, Description and IsOwner of each, by name.
	 */
	public java.util.Map getDashboardDetails(String productName, long userId, String collOpt) {
		java.util.List<java.util.Map<String, Object>> dashboards = new java.util.ArrayList<java.util.Map<String, Object>>();
		String sql = "SELECT d.DASHBOARDID, d.DASHBOARDNAME, d.DESCRIPTION, d.CREATEDBY FROM Dashboard d WHERE (d.CREATEDBY=? OR d.ALL_USER_ACCESS=TRUE"
				+ " OR d.DASHBOARDID IN (SELECT DASHBOARD_ID FROM DashboardUserMapping WHERE USER_ID=?)"
				+ " OR d.DASHBOARDID IN (SELECT rm.DASHBOARD_ID FROM DashboardRoleMapping rm JOIN AaaAuthorizedRole ar ON ar.ROLE_ID=rm.ROLE_ID"
				+ " JOIN AaaAccount a ON a.ACCOUNT_ID=ar.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID=a.LOGIN_ID WHERE l.USER_ID=?))"
				+ (productName != null ? " AND d.PRODUCT_NAME=?" : "") + " ORDER BY d.DASHBOARDNAME";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
			ps.setLong(1, userId);
			ps.setLong(2, userId);
			ps.setLong(3, userId);
			if (productName != null) {
				ps.setString(4, productName);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					java.util.Map<String, Object> dashboard = new java.util.LinkedHashMap<String, Object>();
					dashboard.put("DashboardID", rs.getLong(1));
					dashboard.put("DashboardName", rs.getString(2));
					dashboard.put("Description", rs.getString(3) == null ? "" : rs.getString(3));
					dashboard.put("IsOwner", rs.getLong(4) == userId);
					dashboards.add(dashboard);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIDBUtil:: getDashboardDetails ", e);
		}
		java.util.Map<String, Object> toRet = new java.util.HashMap<String, Object>();
		toRet.put("Dashboards", dashboards);
		return toRet;
	}

	/**
	 * Every dashboard with whether it is shown in the CCTV view: DashboardID, DashboardName,
	 * Description and Selected, by name.
	 */
	public java.util.List getCCTVDashboards(String cctvID) {
		java.util.List<java.util.Map<String, Object>> dashboards = new java.util.ArrayList<java.util.Map<String, Object>>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT d.DASHBOARDID, d.DASHBOARDNAME, d.DESCRIPTION, cv.CCTVID FROM Dashboard d"
				+ " LEFT JOIN CctvViews cv ON cv.DASHBOARDID=d.DASHBOARDID AND cv.CCTVID=? ORDER BY d.DASHBOARDNAME")) {
			ps.setLong(1, Long.parseLong(cctvID));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					java.util.Map<String, Object> dashboard = new java.util.LinkedHashMap<String, Object>();
					dashboard.put("DashboardID", rs.getLong(1));
					dashboard.put("DashboardName", rs.getString(2));
					dashboard.put("Description", rs.getString(3) == null ? "" : rs.getString(3));
					dashboard.put("Selected", rs.getObject(4) != null);
					dashboards.add(dashboard);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIDBUtil:: getCCTVDashboards ", e);
		}
		return dashboards;
	}

	/**
	 * The ten devices with the most alarms of the event type, most first: deviceName, displayName and
	 * count of each. The filters siteID and probeID (MSP central) keep the devices of that customer
	 * and probe.
	 */
	public java.util.List getTopAlarmsCount(String eventType, java.util.Map filters) {
		return getTopCount("Alert", eventType, filters);
	}

	/** As getTopAlarmsCount, over the events. */
	public java.util.List getTopEventsCount(String eventType, java.util.Map filters) {
		return getTopCount("Event", eventType, filters);
	}

	private java.util.List getTopCount(String table, String eventType, java.util.Map filters) {
		java.util.List<java.util.Map<String, Object>> devices = new java.util.ArrayList<java.util.Map<String, Object>>();
		StringBuilder sql = new StringBuilder("SELECT t.SOURCE, MAX(mo.DISPLAYNAME), COUNT(*) FROM " + table + " t LEFT JOIN ManagedObject mo ON mo.NAME=t.SOURCE" + getQueryFilterIfBVUser("t.SOURCE") + " WHERE t.EVENTTYPE=?");
		java.util.List<Object> args = new java.util.ArrayList<Object>();
		args.add(eventType);
		if (filters != null && filters.get("siteID") != null) {
			sql.append(" AND mo.SITEID=?");
			args.add(Long.valueOf(filters.get("siteID").toString()));
		}
		if (filters != null && filters.get("probeID") != null) {
			sql.append(" AND mo.PROBEID=?");
			args.add(Long.valueOf(filters.get("probeID").toString()));
		}
		sql.append(" GROUP BY t.SOURCE ORDER BY COUNT(*) DESC, t.SOURCE LIMIT 10");
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql.toString())) {
			for (int i = 0; i < args.size(); i++) {
				ps.setObject(i + 1, args.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					java.util.Map<String, Object> device = new java.util.LinkedHashMap<String, Object>();
					device.put("deviceName", rs.getString(1));
					device.put("displayName", rs.getString(2) != null ? rs.getString(2) : rs.getString(1));
					device.put("count", rs.getLong(3));
					devices.add(device);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIDBUtil:: top devices of " + table, e);
		}
		return devices;
	}

	public void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				Statement st = rs.getStatement();
				rs.close();
				if (st != null) {
					st.close();
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIDBUtil:: closeResultSet ", ex);
		}
	}

	/**
	 * The type of a credential (e.g. "SNMP v1/v2", "Windows"), or null when there is no such credential.
	 */
	public String getType(String credentialName) throws Exception {
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT TYPE FROM CredentialManager WHERE CREDENTIALNAME = ?")) {
			ps.setString(1, credentialName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * The URL monitors (UrlObject with its ManagedObject), of the given severity when one is given:
	 * "urlMonitors" holds name, displayName, severity and url of each, or only the display names
	 * when onlyMonitorName is set. (availPercentage needs availability figures, which are not kept.)
	 */
	public java.util.Map listURLMonitors(String severity, String availPercentage, boolean onlyMonitorName) throws Exception {
		String query = "SELECT mo.NAME, mo.DISPLAYNAME, mo.STATUS, u.URL FROM UrlObject u INNER JOIN ManagedObject mo ON mo.NAME = u.NAME"
				+ (severity != null ? " WHERE mo.STATUS = ?" : "") + " ORDER BY mo.DISPLAYNAME";
		java.util.List monitors = new java.util.ArrayList();
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			if (severity != null) {
				ps.setInt(1, Integer.parseInt(severity.trim()));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (onlyMonitorName) {
						monitors.add(rs.getString("DISPLAYNAME"));
						continue;
					}
					java.util.Map monitor = new java.util.HashMap();
					monitor.put("name", rs.getString("NAME"));
					monitor.put("displayName", rs.getString("DISPLAYNAME"));
					monitor.put("severity", rs.getInt("STATUS"));
					monitor.put("url", rs.getString("URL"));
					monitors.add(monitor);
				}
			}
		}
		java.util.Map toRet = new java.util.HashMap();
		toRet.put("urlMonitors", monitors);
		return toRet;
	}

	/**
	 * Whether the managed object of that name is in the business views of the request's user (the
	 * checks of users restricted to business views).
	 */
	public boolean isAuthorised(String name) {
		if (name == null) {
			return false;
		}
		String userName = APIUtil.getInstance().getUserName();
		String query = "SELECT mo.NAME FROM ManagedObject mo" + OpManagerDBUtil.getInstance().getQueryFilterForBV("mo.NAME", userName) + " AND mo.NAME = ?";
		return exists(query, name);
	}

	/**
	 * As isAuthorised for each of the comma separated names.
	 */
	public boolean isAuthorisedDevices(String names) {
		if (names == null) {
			return false;
		}
		for (String name : names.split(",")) {
			if (!isAuthorised(name.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the device an interface belongs to is the user's.
	 */
	public boolean isAuthorisedInterfaces(String[] interfaces) {
		for (String intf : interfaces) {
			if (!isAuthorised(getInterfaceParentDevice(intf.trim()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The device an interface (its name) belongs to, or null.
	 */
	public String getInterfaceParentDevice(String interfaceName) {
		return getString("SELECT PARENTNODE FROM IpAddress WHERE NAME = ?", interfaceName);
	}

	/**
	 * Whether the device with that IP address is the user's.
	 */
	public boolean isAuthorisedIPAddress(String ipAddress) {
		return isAuthorised(getString("SELECT t.NAME FROM TopoObject t INNER JOIN OpManagerObject o ON o.NAME = t.NAME WHERE t.IPADDRESS = ?", ipAddress));
	}

	/**
	 * Whether a URL monitor (its name) is the user's.
	 */
	public boolean isAuthorisedURL(String urlName) {
		return isAuthorised(urlName);
	}

	/**
	 * Whether the device a service monitor (its name) is polled on is the user's.
	 */
	public boolean isAuthorisedService(String serviceName) {
		String device = getString("SELECT PARENTKEY FROM ManagedObject WHERE NAME = ?", serviceName);
		return isAuthorised(device != null ? device : serviceName);
	}

	/**
	 * Whether the device a hardware sensor (its polled data id) reads is the user's.
	 */
	public boolean isAuthorisedSensorID(String sensorID) {
		return isAuthorisedUsingID(sensorID, "pollid");
	}

	/**
	 * Whether the object of the comma separated ids of a kind is the user's: "moid" (managed object),
	 * "intfID" (interface, through its device), "pollid" (polled data, through its device); other
	 * kinds, through the managed object of that id.
	 */
	public boolean isAuthorisedUsingID(String ids, String type) {
		if (ids == null) {
			return false;
		}
		for (String id : ids.split(",")) {
			id = id.trim();
			if (!APIUtil.getInstance().isNumber(id)) {
				return false;
			}
			String name;
			if ("pollid".equalsIgnoreCase(type)) {
				name = getString("SELECT NAME FROM PolledData WHERE ID = CAST(? AS BIGINT)", id);
			} else {
				name = getString("SELECT NAME FROM ManagedObject WHERE MOID = CAST(? AS BIGINT)", id);
				if ("intfID".equalsIgnoreCase(type) && name != null) {
					name = getInterfaceParentDevice(name);
				} else if (name != null && !"moid".equalsIgnoreCase(type)) {
					String parent = getString("SELECT PARENTKEY FROM ManagedObject WHERE NAME = ?", name);
					name = parent != null ? parent : name;
				}
			}
			if (!isAuthorised(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the business view is one of the request's user's.
	 */
	public boolean isBVAuthorised(String bvName) {
		return isBVAuthorised(bvName, APIUtil.getInstance().getUserName());
	}

	public boolean isBVAuthorised(String bvName, String userName) {
		return getString("SELECT BVD.GROUPNAME FROM BusinessViewDetails BVD INNER JOIN USERTOBUSINESSVIEWMAPPINGS UBV ON BVD.ID = UBV.BV_ID"
				+ " INNER JOIN AaaLogin AL ON AL.LOGIN_ID = UBV.LOGIN_ID WHERE BVD.GROUPNAME = ? AND AL.NAME = '" + String.valueOf(userName).replace("'", "''") + "'", bvName) != null;
	}

	private boolean exists(String query, String value) {
		return getString(query, value) != null;
	}

	/**
	 * The first column of the first row of the query with its one parameter, or null.
	 */
	private String getString(String query, String value) {
		if (value == null) {
			return null;
		}
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIDBUtil:: " + query, ex);
			return null;
		}
	}

	/**
	 * The devices placed on the Google map (MapSymbol of Google_Map.netmap): "GMapDetails" holds each
	 * one's name, display name, latitude, longitude, type and status; "LocationData" the centre of
	 * them (latitude, longitude).
	 */
	public java.util.Map getGMapObjects() {
		return getGMapObjects(null, null, null, null);
	}

	public java.util.Map getGMapObjects(String deviceName) {
		return getGMapObjects(deviceName, null, null, null);
	}

	/**
	 * As getGMapObjects(), of one device, of a status (severity number) or of a device type when
	 * given. (The Google map widget shows the same map, so widgetID selects nothing more.)
	 */
	public java.util.Map getGMapObjects(String deviceName, Long widgetID, String status, String deviceType) {
		StringBuilder query = new StringBuilder("SELECT ms.NAME, ms.LABEL, ms.LATITUDE, ms.LONGITUDE, ms.STATUS, mo.TYPE FROM MapSymbol ms"
				+ " LEFT JOIN ManagedObject mo ON mo.NAME = ms.NAME WHERE ms.MAPNAME = 'Google_Map.netmap'");
		java.util.List<Object> values = new java.util.ArrayList<Object>();
		if (deviceName != null) {
			query.append(" AND ms.NAME = ?");
			values.add(deviceName);
		}
		if (status != null && APIUtil.getInstance().isNumber(status)) {
			query.append(" AND ms.STATUS = ?");
			values.add(Integer.valueOf(status.trim()));
		}
		if (deviceType != null) {
			query.append(" AND mo.TYPE = ?");
			values.add(deviceType);
		}
		java.util.List devices = new java.util.ArrayList();
		double latSum = 0, longSum = 0;
		int located = 0;
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					java.util.Map device = new java.util.LinkedHashMap();
					device.put("name", rs.getString("NAME"));
					device.put("displayName", rs.getString("LABEL"));
					device.put("latitude", rs.getString("LATITUDE"));
					device.put("longitude", rs.getString("LONGITUDE"));
					device.put("type", rs.getString("TYPE"));
					device.put("statusNum", rs.getInt("STATUS"));
					devices.add(device);
					try {
						latSum += Double.parseDouble(rs.getString("LATITUDE"));
						longSum += Double.parseDouble(rs.getString("LONGITUDE"));
						located++;
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIDBUtil:: getGMapObjects ", ex);
		}
		java.util.Properties location = new java.util.Properties();
		if (located > 0) {
			location.setProperty("latitude", String.valueOf(latSum / located));
			location.setProperty("longitude", String.valueOf(longSum / located));
		}
		java.util.Map toRet = new java.util.HashMap();
		toRet.put("GMapDetails", devices);
		toRet.put("LocationData", location);
		return toRet;
	}

	/**
	 * Counts one more use of a feature (kept for the product's usage figures).
	 */
	public void updateMETrackFeatureDetails(String feature) {
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO METrackFeatureDetails (FEATURE, USAGECOUNT, LASTUSEDTIME) VALUES (?, 1, ?)"
				+ " ON CONFLICT (FEATURE) DO UPDATE SET USAGECOUNT = METrackFeatureDetails.USAGECOUNT + 1, LASTUSEDTIME = EXCLUDED.LASTUSEDTIME")) {
			ps.setString(1, feature);
			ps.setLong(2, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIDBUtil:: updateMETrackFeatureDetails " + feature, ex);
		}
	}

	/**
	 * As OpManagerDBUtil.getQueryFilterIfBVUser for the request's user.
	 */
	public String getQueryFilterIfBVUser(String column) {
		return OpManagerDBUtil.getInstance().getQueryFilterIfBVUser(column, APIUtil.getInstance().getUserName());
	}

	/**
	 * The name of the credential a device (MOID) is mapped to in the given credential map table
	 * (e.g. SNMPCredentialMap), or null.
	 */
	public String getSnmpCredentialName(long moID, String credentialMapTable) throws Exception {
		if (!credentialMapTable.matches("\\w+")) {
			return null;
		}
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT cm.CREDENTIALNAME FROM " + credentialMapTable
				+ " m INNER JOIN CredentialManager cm ON cm.CREDENTIALID = m.CREDENTIALID WHERE m.MOID = ?")) {
			ps.setLong(1, moID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Removes the device's (MOID) mapping from the given credential map table (e.g. WMICredentialMap).
	 */
	public void deleteCredMapTable(String credentialMapTable, Long moID) throws Exception {
		if (!credentialMapTable.matches("\\w+")) {
			return;
		}
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM " + credentialMapTable + " WHERE MOID = ?")) {
			ps.setLong(1, moID);
			ps.executeUpdate();
		}
	}

	/**
	 * The names of the given devices that are managed objects here.
	 */
	public java.util.List getDevicesList(java.util.List deviceNames) {
		java.util.List devices = new java.util.ArrayList();
		if (deviceNames == null || deviceNames.isEmpty()) {
			return devices;
		}
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NAME FROM ManagedObject WHERE NAME = ANY (?)")) {
			ps.setArray(1, ps.getConnection().createArrayOf("varchar", deviceNames.toArray()));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					devices.add(rs.getString(1));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4, "APIDBUtil: cannot read the devices " + deviceNames, e);
		}
		return devices;
	}

	/**
	 * The ManagedObject rows of the named objects, with their rows of the given table (joined on
	 * NAME) when one is given.
	 */
	public DataObject getMoValuesDO(String[] names, String tableName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		if (tableName != null) {
			sq.addSelectColumn(new Column(tableName, "*"));
			sq.addJoin(new Join("ManagedObject", tableName, new String[] { "NAME" }, new String[] { "NAME" }, 1));
		}
		sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), names, com.adventnet.ds.query.QueryConstants.IN));
		return DataAccess.get(sq);
	}

	/** The ManagedObject row of the named device. */
	public DataObject getDeviceDO(String deviceName) throws DataAccessException {
		return getMoValuesDO(new String[] { deviceName }, null);
	}

	/** The NT service names already offered as notification criteria (CriteriaOptions of task NTSERVICES). */
	public java.util.List getAlarmCodeForNTServices() throws Exception {
		java.util.List codes = new java.util.ArrayList();
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("SELECT ALARMCODE FROM CriteriaOptions WHERE TASK = ?")) {
			ps.setString(1, "NTSERVICES");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				codes.add(rs.getString(1));
			}
		}
		return codes;
	}

	/** Device name to MOID of each device associated with the notification profile. */
	public java.util.Map<String, Long> getMoIDDeviceMapForProfile(long profileId) throws Exception {
		java.util.Map<String, Long> map = new java.util.HashMap<String, Long>();
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("SELECT ManagedObject.NAME, ManagedObject.MOID FROM ProfileAssociation INNER JOIN ManagedObject ON ProfileAssociation.AGENT = ManagedObject.NAME WHERE ProfileAssociation.PROFILEID = ?")) {
			ps.setLong(1, profileId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getLong(2));
			}
		}
		return map;
	}

	/** Removes the criteria's rows of the rule table whose column has the value; true when a row went. */
	public boolean deleteFromProfileCritRules(Long criteriaID, String tableName, String columnName, String value) throws Exception {
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE CRITERIAID = ? AND " + columnName + " = ?")) {
			ps.setLong(1, criteriaID);
			ps.setString(2, value);
			return ps.executeUpdate() > 0;
		}
	}

	/** Whether the rule table holds rows of the criteria (with the column's value, when a column is given). */
	public boolean hasProfileCriteriaRules(Long criteriaID, String tableName, String columnName, String value) throws Exception {
		String sql = "SELECT 1 FROM " + tableName + " WHERE CRITERIAID = ?" + (columnName != null ? " AND " + columnName + " = ?" : "");
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(sql)) {
			ps.setLong(1, criteriaID);
			if (columnName != null) {
				ps.setString(2, value);
			}
			return ps.executeQuery().next();
		}
	}

	/** Sets one column of the profile criteria. */
	public void updateCriteria(Long criteriaID, String columnName, String value) throws Exception {
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE ProfileCriteria SET " + columnName + " = ? WHERE CRITERIAID = ?")) {
			ps.setString(1, value);
			ps.setLong(2, criteriaID);
			ps.executeUpdate();
		}
	}

	/** Removes every rule of the criteria from the rule table. */
	public void deleteRule(long criteriaID, String tableName) {
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE CRITERIAID = ?")) {
			ps.setLong(1, criteriaID);
			ps.executeUpdate();
		} catch (Exception e) {
			com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "APIDBUtil: cannot delete the rules of the criteria " + criteriaID + " from " + tableName, e);
		}
	}

	/**
	 * The name of the map with this ID (MapDB.MAPID), or null.
	 */
	public String getMapName(Long mapID) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NAME FROM MapDB WHERE MAPID = ?")) {
			ps.setObject(1, mapID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Stores the map a Google map widget shows and where it opens (widgetid, mapID, latitude,
	 * longitude, zoom), replacing what the widget had; with no mapID the widget keeps its map. With no
	 * widgetid, where the maps page opens (MapProps latitude, longitude, zoom).
	 */
	public boolean saveGMapLocation(java.util.Properties prop) throws Exception {
		if (prop.getProperty("widgetid") == null) {
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO MapProps (PROPNAME, PROPVAL) VALUES (?, ?) ON CONFLICT (PROPNAME) DO UPDATE SET PROPVAL = EXCLUDED.PROPVAL")) {
				for (String name : new String[]{"latitude", "longitude", "zoom"}) {
					ps.setString(1, name);
					ps.setString(2, prop.getProperty(name).trim());
					ps.executeUpdate();
				}
			}
			return true;
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO GMapWidget (WIDGETID, MAPID, LATITUDE, LONGITUDE, ZOOM) VALUES (?, ?, ?, ?, ?)"
				+ " ON CONFLICT (WIDGETID) DO UPDATE SET MAPID = COALESCE(EXCLUDED.MAPID, GMapWidget.MAPID), LATITUDE = EXCLUDED.LATITUDE, LONGITUDE = EXCLUDED.LONGITUDE, ZOOM = EXCLUDED.ZOOM")) {
			ps.setLong(1, Long.parseLong(prop.getProperty("widgetid").trim()));
			ps.setObject(2, prop.getProperty("mapID") == null ? null : Long.valueOf(prop.getProperty("mapID").trim()), java.sql.Types.BIGINT);
			ps.setString(3, prop.getProperty("latitude"));
			ps.setString(4, prop.getProperty("longitude"));
			ps.setInt(5, (int) Float.parseFloat(prop.getProperty("zoom").trim()));
			ps.executeUpdate();
		}
		return true;
	}

	/**
	 * The devices as a tree of one level of groups: groupBy "category", "type" or (any other value)
	 * "vendor". Each group is a map of its "name" and "children" (the devices: name, displayName,
	 * type, status), in name order. The filters keep, at level 0, only the listed groups and, at
	 * level 1, only the listed devices; a level with no entry keeps all.
	 */
	public java.util.List getDeviceTree(String groupBy, java.util.HashMap<Integer, java.util.List<String>> filters) throws Exception {
		String groupColumn = "category".equals(groupBy) ? "opm.CATEGORY" : "type".equals(groupBy) ? "mo.TYPE" : "vd.NAME";
		String query = "SELECT " + groupColumn + ", mo.NAME, mo.DISPLAYNAME, mo.TYPE, mo.STATUS FROM ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME = opm.NAME"
				+ " LEFT JOIN VENDORDETAILS vd ON opm.VENDORID = vd.VENDORID ORDER BY 1, mo.DISPLAYNAME";
		java.util.List<String> groups = filters == null ? null : filters.get(0);
		java.util.List<String> devices = filters == null ? null : filters.get(1);
		java.util.Map<String, java.util.Map> tree = new java.util.LinkedHashMap<String, java.util.Map>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String group = rs.getString(1) != null ? rs.getString(1) : "Unknown";
				if ((groups != null && !groups.contains(group)) || (devices != null && !devices.contains(rs.getString(2)))) {
					continue;
				}
				java.util.Map node = tree.get(group);
				if (node == null) {
					node = new java.util.LinkedHashMap();
					node.put("name", group);
					node.put("children", new java.util.ArrayList());
					tree.put(group, node);
				}
				java.util.Map device = new java.util.LinkedHashMap();
				device.put("name", rs.getString(2));
				device.put("displayName", rs.getString(3));
				device.put("type", rs.getString(4));
				device.put("status", rs.getInt(5));
				((java.util.List) node.get("children")).add(device);
			}
		}
		return new java.util.ArrayList(tree.values());
	}

	/**
	 * Whether another rack or floor (type "Rack" / "Floor") than the one of that name already has
	 * that display name.
	 */
	public boolean isDisplayNameExists(String name, String displayName, String type) throws Exception {
		String table = "Rack".equals(type) ? "RackObject" : "FloorObject";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT 1 FROM " + table + " t INNER JOIN ManagedObject mo ON mo.MOID = t.MOID WHERE mo.DISPLAYNAME = ? AND t.NAME <> ? AND t.NAME NOT LIKE ?")) {
			ps.setString(1, displayName);
			ps.setString(2, name);
			ps.setString(3, name + "\\_" + type + "%");
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** Whether a dashboard holds a widget of that ID (WidgetAssociation). */
	public boolean isWidgetAvailable(Long widgetID) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT 1 FROM WidgetAssociation WHERE ASSOCIATIONID = ?")) {
			ps.setLong(1, widgetID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** The device types of the devices on the Google map, in name order. */
	public java.util.List getDeviceTypesForMaps() throws Exception {
		java.util.List types = new java.util.ArrayList();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT DISTINCT mo.TYPE FROM MapSymbol ms INNER JOIN ManagedObject mo ON mo.NAME = ms.NAME WHERE ms.MAPNAME = 'Google_Map.netmap' AND mo.TYPE IS NOT NULL ORDER BY 1");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				types.add(rs.getString(1));
			}
		}
		return types;
	}

	/**
	 * Places the devices of the imported rows (IPADDRESS, LATITUDE, LONGITUDE) on the Google map;
	 * true when at least one row names a device here.
	 */
	public boolean importDevicesToMap(java.util.Map dataMap, Long userId) throws Exception {
		boolean imported = false;
		try (PreparedStatement find = NmsUtil.relapi.getConnection().prepareStatement("SELECT mo.NAME, COALESCE(mo.DISPLAYNAME, mo.NAME), mo.STATUS FROM ManagedObject mo INNER JOIN OpManagerObject opm ON opm.NAME = mo.NAME INNER JOIN TopoObject topo ON topo.NAME = mo.NAME WHERE topo.IPADDRESS = ?");
				PreparedStatement put = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO MapSymbol (NAME, MAPNAME, OBJNAME, LABEL, STATUS, LATITUDE, LONGITUDE) VALUES (?, 'Google_Map.netmap', ?, ?, ?, ?, ?)"
						+ " ON CONFLICT (NAME, MAPNAME) DO UPDATE SET LATITUDE = EXCLUDED.LATITUDE, LONGITUDE = EXCLUDED.LONGITUDE")) {
			for (Object o : dataMap.values()) {
				java.util.Map row = (java.util.Map) o;
				find.setString(1, String.valueOf(row.get("IPADDRESS")).trim());
				try (ResultSet rs = find.executeQuery()) {
					if (!rs.next()) {
						continue;
					}
					put.setString(1, rs.getString(1));
					put.setString(2, rs.getString(1));
					put.setString(3, rs.getString(2));
					put.setInt(4, rs.getInt(3));
					put.setString(5, String.valueOf(row.get("LATITUDE")).trim());
					put.setString(6, String.valueOf(row.get("LONGITUDE")).trim());
					put.executeUpdate();
					imported = true;
				}
			}
		}
		return imported;
	}

	/**
	 * The devices on the Google map (of a status and device type when given), each a list of its
	 * display name, IP address, type, latitude and longitude.
	 */
	public java.util.List exportDevicesFromMap(String status, String deviceType) throws Exception {
		java.util.Map gmap = getGMapObjects(null, null, status, deviceType);
		java.util.List rows = new java.util.ArrayList();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT IPADDRESS FROM TopoObject WHERE NAME = ?")) {
			for (Object o : (java.util.List) gmap.get("GMapDetails")) {
				java.util.Map device = (java.util.Map) o;
				ps.setString(1, (String) device.get("name"));
				String ip = "";
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getString(1) != null) {
						ip = rs.getString(1);
					}
				}
				rows.add(java.util.Arrays.asList(device.get("displayName"), ip, device.get("type"), device.get("latitude"), device.get("longitude")));
			}
		}
		return rows;
	}

	/**
	 * An interface's graph over the period: IntfTemplatesDBUtil's samples of each expression (one a title),
	 * with "graphData" (each title's {seriesname, data: [[time, value], ...]}), "consolidatedValues" (each
	 * title's min, max and average) and "unit" (bps for the traffic expressions, % for the utilization ones).
	 * The dated archive tables are picked by the period (archiveTables is the caller's pick of the same).
	 */
	public java.util.Properties getGraphProperties(Long intfID, java.util.Map archiveTables, String oldExp, String exp, String[] titles, long startTime, long endTime, boolean isReportView, boolean fluidic) {
		java.util.Properties props = com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil.getInstance().getGraphProperties(intfID, oldExp, exp, titles, startTime, endTime, isReportView);
		Long[] times = (Long[]) props.get("CollectionTime");
		java.util.List graphData = new java.util.ArrayList();
		java.util.List consolidated = new java.util.ArrayList();
		for (String title : titles) {
			Double[] values = (Double[]) props.get(title);
			java.util.List data = new java.util.ArrayList();
			double min = 0, max = 0, sum = 0;
			for (int j = 0; values != null && j < values.length; j++) {
				data.add(java.util.Arrays.asList(times[j], values[j]));
				min = j == 0 ? values[j] : Math.min(min, values[j]);
				max = j == 0 ? values[j] : Math.max(max, values[j]);
				sum += values[j];
			}
			java.util.Map series = new java.util.LinkedHashMap();
			series.put("seriesname", title);
			series.put("data", data);
			graphData.add(series);
			java.util.Map values2 = new java.util.LinkedHashMap();
			values2.put("seriesname", title);
			values2.put("min", min);
			values2.put("max", max);
			values2.put("avg", data.isEmpty() ? 0 : Math.round(sum * 100 / data.size()) / 100.0);
			consolidated.add(values2);
		}
		props.put("graphData", graphData);
		props.put("consolidatedValues", consolidated);
		props.put("unit", exp.contains("*100") ? "%" : exp.contains("*8*1000") ? "bps" : "");
		return props;
	}

	/** As getGraphProperties, with the interface's in and out speeds (bps) in "bandwidthIn" and "bandwidthOut". */
	public java.util.Properties getIntfGraphProperties(Long intfID, java.util.Map archiveTables, String oldExp, String exp, String[] titles, long startTime, long endTime, boolean isReportView, String bandwidthIn, String bandwidthOut) {
		java.util.Properties props = getGraphProperties(intfID, archiveTables, oldExp, exp, titles, startTime, endTime, isReportView, true);
		props.put("bandwidthIn", bandwidthIn);
		props.put("bandwidthOut", bandwidthOut);
		return props;
	}

	/** The polled data of the device and policy named index (and instance, when given): "id" and "oid"; empty when there is none. */
	public java.util.Properties getPollDataProps(String index, String deviceName, String ipAddress, String policyName, String instance) {
		java.util.Properties props = new java.util.Properties();
		String query = "select ID, OID from PolledData where NAME=? and AGENT=? and POLICYNAME=?" + (instance != null ? " and INSTANCE=?" : "");
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
			ps.setString(1, index);
			ps.setString(2, deviceName);
			ps.setString(3, policyName);
			if (instance != null) {
				ps.setString(4, instance);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					props.put("id", rs.getString(1));
					if (rs.getString(2) != null) {
						props.put("oid", rs.getString(2));
					}
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIDBUtil: cannot read the polled data " + index + " of " + deviceName, e);
		}
		return props;
	}

	/** As getGraphData over the regular statistics tables. */
	public java.util.Map getGraphData(String deviceName, String policyName, String index, String period, String pollID, String instance, java.util.Date startDate, java.util.Date endDate, String oid) {
		return getGraphData(deviceName, policyName, index, period, pollID, instance, startDate, endDate, oid, false);
	}

	/**
	 * The values of the polled data (pollID) over the period (its name, or a custom start and end): "graphData"
	 * holds its {seriesname (the polled data name, index), data: [[time, value], ...]}, "consolidatedValues" its
	 * min, max and average. Empty without a polled data.
	 */
	public java.util.Map getGraphData(String deviceName, String policyName, String index, String period, String pollID, String instance, java.util.Date startDate, java.util.Date endDate, String oid, boolean isMMA) {
		java.util.Map data = new java.util.HashMap();
		if (pollID == null) {
			return data;
		}
		java.util.Properties time = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
		long start = Long.parseLong(time.getProperty("startTime"));
		long end = Long.parseLong(time.getProperty("endTime"));
		java.util.List values = new java.util.ArrayList();
		double min = 0, max = 0, sum = 0;
		for (Object table : com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables(start, end, false)) {
			try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select TTIME, VAL from " + table + " where POLLID=? and TTIME>=? and TTIME<=? order by TTIME")) {
				ps.setLong(1, Long.parseLong(pollID));
				ps.setLong(2, start);
				ps.setLong(3, end);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						double value = rs.getDouble(2);
						min = values.isEmpty() ? value : Math.min(min, value);
						max = values.isEmpty() ? value : Math.max(max, value);
						sum += value;
						values.add(java.util.Arrays.asList(rs.getLong(1), value));
					}
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "APIDBUtil: cannot read the values of " + pollID + " from " + table, e);
			}
		}
		java.util.Map series = new java.util.LinkedHashMap();
		series.put("seriesname", index);
		series.put("data", values);
		data.put("graphData", new java.util.ArrayList(java.util.Arrays.asList(series)));
		java.util.Map consolidated = new java.util.LinkedHashMap();
		consolidated.put("seriesname", index);
		consolidated.put("min", min);
		consolidated.put("max", max);
		consolidated.put("avg", values.isEmpty() ? 0 : Math.round(sum * 100 / values.size()) / 100.0);
		data.put("consolidatedValues", new java.util.ArrayList(java.util.Arrays.asList(consolidated)));
		data.put("timeZone", System.getProperty("user.timezone"));
		return data;
	}

	/**
	 * A virtual host's (or, with isVM, a virtual machine's) chart of the policy over the period: the values of
	 * the device's polled data of that policy, as getGraphData gives them.
	 */
	public java.util.Map getLast12HourHostChartData(String deviceName, String policyName, String period, java.util.Date startDate, java.util.Date endDate, boolean isVM, boolean isDataStore) {
		java.util.Map data = new java.util.HashMap();
		try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select ID, NAME, INSTANCE from PolledData where AGENT=? and POLICYNAME=? order by ID")) {
			ps.setString(1, deviceName);
			ps.setString(2, policyName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					data.putAll(getGraphData(deviceName, policyName, rs.getString(2), period, rs.getString(1), rs.getString(3), startDate, endDate, null, false));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIDBUtil: cannot read the chart of " + policyName + " of " + deviceName, e);
		}
		return data;
	}

	/** The category's parent category (the category itself when it has none). */
	public String getParentCategory(String category) {
		return com.adventnet.me.opmanager.server.category.CategoryHandler.getInstance().getParentCategory(category);
	}

	/**
	 * Whether a query the program built (lower-cased) is one statement and nothing else: no comment, no second
	 * statement after a semicolon (a trailing one is allowed).
	 */
	public boolean isValidQuery(String query) {
		String qry = query.trim();
		if (qry.endsWith(";")) {
			qry = qry.substring(0, qry.length() - 1);
		}
		return !qry.contains(";") && !qry.contains("--") && !qry.contains("/*") && !qry.contains("*/");
	}

	/** The criteria of the profile's global association (ProfileAssociation with no device), or -1. */
	public long getCriteriaID(Long profileID) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT CRITERIAID FROM ProfileAssociation WHERE PROFILEID = ? ORDER BY ID")) {
			ps.setLong(1, profileID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1L;
			}
		}
	}

	/** Takes the device out of the profile's associations that are not the device's own criteria. */
	public void removeGlobalAssociation(Long profileID, String deviceName) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM ProfileAssociation WHERE PROFILEID = ? AND AGENT = ? AND CRITERIAID NOT IN (SELECT CRITERIAID FROM ProfileCriteria WHERE CRITERIANAME = ?)")) {
			ps.setLong(1, profileID);
			ps.setString(2, deviceName);
			ps.setString(3, deviceName + "_" + profileID);
			ps.executeUpdate();
		}
	}

	/** The ManagedObject rows of the named devices. */
	public DataObject getDevicesDO(String[] deviceNames) throws DataAccessException {
		return getMoValuesDO(deviceNames, null);
	}

	/** The DevicePackage row of the device type (empty when there is no such type, or none is given). */
	public DataObject getDeviceTypeDO(String deviceType) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
		sq.addSelectColumn(new Column("DevicePackage", "*"));
		sq.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, com.adventnet.ds.query.QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}

	/**
	 * The ManagedObject rows whose name or display name is one of the given names; with a probe name, only the
	 * objects of that probe.
	 */
	public DataObject opmObjectDO(String[] names, String probeName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), names, com.adventnet.ds.query.QueryConstants.IN).or(new Criteria(new Column("ManagedObject", "DISPLAYNAME"), names, com.adventnet.ds.query.QueryConstants.IN));
		if (probeName != null) {
			long probeID = com.me.opmanager.itomee.OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
			crit = crit.and(new Criteria(new Column("ManagedObject", "PROBEID"), probeID, com.adventnet.ds.query.QueryConstants.EQUAL));
		}
		sq.setCriteria(crit);
		return DataAccess.get(sq);
	}

	/** The NotificationProfile row of the named profile with its ProfileAssociation and ProfileCriteria rows. */
	public DataObject getProfileDO(String profileName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
		sq.addSelectColumn(new Column("NotificationProfile", "*"));
		sq.addSelectColumn(new Column("ProfileAssociation", "*"));
		sq.addSelectColumn(new Column("ProfileCriteria", "*"));
		sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[] { "PROFILEID" }, new String[] { "PROFILEID" }, 1));
		sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[] { "CRITERIAID" }, new String[] { "CRITERIAID" }, 1));
		sq.setCriteria(new Criteria(new Column("NotificationProfile", "PROFILENAME"), profileName, com.adventnet.ds.query.QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}

	/**
	 * What the search string finds, for each search type named in type (DEVICE, INTERFACE, ALERT, URL): a
	 * Properties each with its type, name, displayName and, for alarms, message and severity. The customer, when
	 * given, limits devices and interfaces to its sites.
	 */
	public java.util.List getDevicesForSearchString(String searchString, String type, String customerID) throws Exception {
		java.util.List result = new java.util.ArrayList();
		String like = "%" + searchString.toLowerCase() + "%";
		String site = customerID != null ? " AND mo.SITEID = ?" : "";
		java.util.Map<String, String> queries = new java.util.LinkedHashMap<String, String>();
		queries.put("DEVICE", "SELECT mo.NAME, mo.DISPLAYNAME, t.IPADDRESS FROM ManagedObject mo JOIN TopoObject t ON t.NAME = mo.NAME" + getQueryFilterIfBVUser("mo.NAME") + " WHERE t.ISNODE = 'true' AND (LOWER(mo.NAME) LIKE ? OR LOWER(mo.DISPLAYNAME) LIKE ? OR LOWER(t.IPADDRESS) LIKE ?)" + site);
		queries.put("INTERFACE", "SELECT mo.NAME, mo.DISPLAYNAME, t.IPADDRESS FROM ManagedObject mo JOIN TopoObject t ON t.NAME = mo.NAME WHERE t.ISINTERFACE = 'true' AND (LOWER(mo.NAME) LIKE ? OR LOWER(mo.DISPLAYNAME) LIKE ? OR LOWER(t.IPADDRESS) LIKE ?)" + site);
		queries.put("ALERT", "SELECT ENTITY, SOURCE, MMESSAGE, SEVERITY FROM Alert" + getQueryFilterIfBVUser("Alert.SOURCE") + " WHERE LOWER(SOURCE) LIKE ? OR LOWER(MMESSAGE) LIKE ? OR LOWER(ENTITY) LIKE ?");
		queries.put("URL", "SELECT NAME, URL FROM UrlObject WHERE LOWER(NAME) LIKE ? OR LOWER(URL) LIKE ?");
		for (java.util.Map.Entry<String, String> entry : queries.entrySet()) {
			if (!type.contains(entry.getKey())) {
				continue;
			}
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(entry.getValue())) {
				int count = entry.getKey().equals("URL") ? 2 : 3;
				for (int i = 1; i <= count; i++) {
					ps.setString(i, like);
				}
				if (customerID != null && site.length() > 0 && !entry.getKey().equals("ALERT") && !entry.getKey().equals("URL")) {
					ps.setLong(count + 1, Long.parseLong(customerID));
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						java.util.Properties prop = new java.util.Properties();
						prop.setProperty("type", entry.getKey());
						prop.setProperty("name", String.valueOf(rs.getString(1)));
						prop.setProperty("displayName", String.valueOf(rs.getString(2)));
						if (entry.getKey().equals("ALERT")) {
							prop.setProperty("message", String.valueOf(rs.getString(3)));
							prop.setProperty("severity", String.valueOf(rs.getInt(4)));
						} else if (!entry.getKey().equals("URL")) {
							prop.setProperty("ipAddress", String.valueOf(rs.getString(3)));
						}
						result.add(prop);
					}
				}
			}
		}
		return result;
	}

	/** The definitions (GraphInfoDBUtil.getGraphDetails) of the graphs with these ids, in the order given. */
	public java.util.List getGraphDetails(Long[] graphIDs) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (Long graphID : graphIDs) {
			try (PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select GRAPHNAME from GRAPHDETAILS where GRAPHID=?")) {
				ps.setLong(1, graphID);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						names.add(rs.getString(1));
					}
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(2, "APIDBUtil: cannot read the graph " + graphID, e);
			}
		}
		return com.adventnet.me.opmanager.server.util.GraphInfoDBUtil.getInstance().getGraphDetails(names.toArray(new String[0]));
	}

	/** The serial modem settings (first SMSSettings row), column name to value, with "0" for a null value; empty without settings. */
	public java.util.Properties getSMSSettings() throws Exception {
		java.util.Properties smsSettings = new java.util.Properties();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT * FROM SMSSettings"); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					String value = rs.getString(i);
					smsSettings.put(rs.getMetaData().getColumnName(i).toUpperCase(), value == null ? "0" : value);
				}
			}
		}
		return smsSettings;
	}

	/** Keeps the user's web client settings (USERWEBCLIENTSTATEPROPS): its "language". */
	public void setDefaultWebClientStateProps(Long userId, java.util.Properties props) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO USERWEBCLIENTSTATEPROPS (USERID, LANGUAGE) VALUES (?, ?) ON CONFLICT (USERID) DO UPDATE SET LANGUAGE = EXCLUDED.LANGUAGE")) {
			ps.setLong(1, userId);
			ps.setString(2, props.getProperty("language"));
			ps.executeUpdate();
		}
	}
}
