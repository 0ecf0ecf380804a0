package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The stored cloud alert service integration (AlarmsOneDetails, one row a key): AO_APIKEY,
 * AO_APPKEY, AO_STATUS, AO_USER_EMAIL, OAUTH_SUPPORTED (the key is an org key) and SYNC_STATUS.
 */
public class AlarmsOneUtil {

	/** The stored integration; empty when there is none. */
	public Properties getAODetails() {
		Properties details = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select * from AlarmsOneDetails");
			rs = ps.executeQuery();
			if (rs.next()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					if (rs.getObject(i) != null) {
						details.setProperty(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
					}
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "AlarmsOneUtil: cannot read the integration", e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return details;
	}

	/** Whether the key was stored as an org key (its integration supports OAuth). */
	public static boolean isOrgKey(String aoKey) {
		Properties details = new AlarmsOneUtil().getAODetails();
		return aoKey != null && aoKey.equals(details.getProperty("AO_APIKEY")) && "true".equalsIgnoreCase(details.getProperty("OAUTH_SUPPORTED"));
	}

	public String getUserEmailId() {
		return getAODetails().getProperty("AO_USER_EMAIL");
	}

	public void updateSync(String aoKey, boolean synced) {
		execute("update AlarmsOneDetails set SYNC_STATUS=? where AO_APIKEY=?", String.valueOf(synced), aoKey);
	}

	/** Stores the integration the service answered (its appkey, email and oauth flag) under the key. */
	public void updateAODetails(String aoKey, JSONObject result) {
		deleteAOEntries(aoKey);
		PreparedStatement ps = null;
		try {
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into AlarmsOneDetails (AO_APIKEY, AO_APPKEY, AO_STATUS, AO_USER_EMAIL, OAUTH_SUPPORTED, SYNC_STATUS) values (?, ?, 1, ?, ?, 'false')");
			ps.setString(1, aoKey);
			ps.setString(2, result.optString("appkey", null));
			ps.setString(3, result.optString("email", null));
			ps.setString(4, String.valueOf(result.optBoolean("oauth", AlarmsOneConstants.isOAuthSupported)));
			ps.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "AlarmsOneUtil: cannot store the integration", e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}

	public void deleteAOEntries(String aoKey) {
		execute("delete from AlarmsOneDetails where AO_APIKEY=?", aoKey);
	}

	public void updateAOStatus(String aoKey, int status) {
		execute("update AlarmsOneDetails set AO_STATUS=? where AO_APIKEY=?", Integer.valueOf(status), aoKey);
	}

	public void updateAOKey(String newKey) {
		execute("update AlarmsOneDetails set AO_APIKEY=?", newKey);
	}

	private void execute(String sql, Object... values) {
		PreparedStatement ps = null;
		try {
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "AlarmsOneUtil: " + sql, e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}
}
