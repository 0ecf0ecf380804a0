package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
	public long getDashboardId(String dashboardName) {
		try {
			Row row = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dashboardName, 0)).getRow("Dashboard");
			return row == null ? -1L : ((Number) row.get("DASHBOARDID")).longValue();
		} catch (DataAccessException e) {
			OpManagerLogger.printErr(1, "APIDBUtil:: getDashboardId ", e);
			return -1L;
		}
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
}
