package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Audit of REST API calls: one APIAccessAudit row per call (user, operation, module, source address,
 * access path and timings), read back by the API access report.
 */
public class APIAccessAuditUtil {

	private static APIAccessAuditUtil auditUtil = null;

	/**
	 * Operations that are audited only when AUDIT_APIACCESS_ENABLED is true.
	 */
	public Vector<String> auditPostVec = new Vector<String>();

	private static final String[] COLUMNS = { "StartTime", "EndTime", "ProcessTime", "OperationName", "SourceIP", "ModuleName", "UserName", "UserID", "AccessVia" };

	private APIAccessAuditUtil() {
	}

	public static synchronized APIAccessAuditUtil getInstance() {
		if (auditUtil == null) {
			auditUtil = new APIAccessAuditUtil();
		}
		return auditUtil;
	}

	public void addAuditLogToObj(Properties auditProps) {
		String query = "INSERT INTO APIAccessAudit (STARTTIME, ENDTIME, PROCESSTIME, OPERATIONNAME, SOURCEIP, MODULENAME, USERNAME, USERID, ACCESSVIA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			for (int i = 0; i < COLUMNS.length; i++) {
				ps.setObject(i + 1, auditProps.get(COLUMNS[i]));
			}
			ps.executeUpdate();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIAccessAuditUtil:: cannot add the API access audit ", ex);
		}
	}

	/**
	 * The audited calls of a user, latest first; all users' calls when userName is null.
	 */
	public List getAPIAccessLog(String userName) {
		List logList = new ArrayList();
		String query = "SELECT * FROM APIAccessAudit" + (userName == null ? "" : " WHERE USERNAME = ?") + " ORDER BY STARTTIME DESC";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			if (userName != null) {
				ps.setString(1, userName);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map row = new HashMap();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnName(i).toUpperCase(), rs.getObject(i));
					}
					logList.add(row);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIAccessAuditUtil:: cannot read the API access audit ", ex);
		}
		return logList;
	}
}
