package com.adventnet.me.opmanager.server.sm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Self-monitoring of the server: the settings of each self-monitor (SMConfiguration: enabled, show
 * notification, send mail; SMConfigurationParams: alertInterval in ms), its last severity, the
 * default thresholds of its polls, and the instant alerts (banners) raised when a monitor is
 * violated.
 */
public class SelfMonitoringUtil {

	private static SelfMonitoringUtil selfMonitoringUtil = null;
	private static final List<String> CONFIG_TABLES = Arrays.asList("SMConfiguration", "SMConfigurationParams");

	/** The alarm a violated data collection (poll success below this percentage) raises. */
	public static final float DATA_COLLECTION_THRESHOLD = 90f;

	private SelfMonitoringUtil() {
	}

	public static synchronized SelfMonitoringUtil getInstance() {
		if (selfMonitoringUtil == null) {
			selfMonitoringUtil = new SelfMonitoringUtil();
		}
		return selfMonitoringUtil;
	}

	/** Each self-monitor's settings, by monitor name. */
	public Map<String, SMConfiguration> getConfigurationDetails() throws Exception {
		Map<String, SMConfiguration> configurations = new LinkedHashMap<String, SMConfiguration>();
		DataObject dataObj = DataAccess.get(CONFIG_TABLES, null);
		for (Iterator<Row> ite = dataObj.getRows("SMConfiguration"); ite.hasNext();) {
			Row row = ite.next();
			SMConfiguration configuration = new SMConfiguration((Long) row.get("MONITORID"), (String) row.get("MONITORNAME"));
			configuration.setEnabled(Boolean.TRUE.equals(row.get("ENABLED")));
			configuration.setShowNotification(Boolean.TRUE.equals(row.get("SHOWNOTIFICATION")));
			configuration.setSendEmail(Boolean.TRUE.equals(row.get("SENDEMAIL")));
			for (Iterator<Row> params = dataObj.getRows("SMConfigurationParams", row); params.hasNext();) {
				Row param = params.next();
				if ("alertInterval".equalsIgnoreCase((String) param.get("PARAMNAME"))) {
					configuration.setAlertInterval(Long.parseLong((String) param.get("PARAMVALUE")));
				}
			}
			configurations.put(configuration.getMonitorName(), configuration);
		}
		return configurations;
	}

	/**
	 * Stores the settings given per monitor name (isMonitorEnabled, sendNotif, sendMail as booleans,
	 * alertInterval in minutes); returns the stored settings of those monitors (SMConfiguration
	 * rows with their SMConfigurationParams).
	 */
	public DataObject updateConfigurationDetails(Map map) throws Exception {
		try (PreparedStatement update = NmsUtil.relapi.getConnection().prepareStatement("UPDATE SMConfiguration SET ENABLED = COALESCE(?, ENABLED), SHOWNOTIFICATION = COALESCE(?, SHOWNOTIFICATION), SENDEMAIL = COALESCE(?, SENDEMAIL) WHERE MONITORNAME = ?");
				PreparedStatement interval = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO SMConfigurationParams (MONITORID, PARAMNAME, PARAMVALUE) SELECT MONITORID, 'alertInterval', ? FROM SMConfiguration WHERE MONITORNAME = ?"
						+ " ON CONFLICT (MONITORID, PARAMNAME) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE")) {
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				Map details = (Map) entry.getValue();
				update.setObject(1, toBoolean(details.get("isMonitorEnabled")), java.sql.Types.BOOLEAN);
				update.setObject(2, toBoolean(details.get("sendNotif")), java.sql.Types.BOOLEAN);
				update.setObject(3, toBoolean(details.get("sendMail")), java.sql.Types.BOOLEAN);
				update.setString(4, (String) entry.getKey());
				update.executeUpdate();
				if (details.get("alertInterval") != null) {
					interval.setString(1, String.valueOf(Long.parseLong(details.get("alertInterval").toString()) * 60000L));
					interval.setString(2, (String) entry.getKey());
					interval.executeUpdate();
				}
			}
		}
		Criteria criteria = new Criteria(new Column("SMConfiguration", "MONITORNAME"), map.keySet().toArray(new String[0]), QueryConstants.IN);
		return DataAccess.get(CONFIG_TABLES, criteria);
	}

	private static Boolean toBoolean(Object value) {
		return value == null ? null : Boolean.valueOf(value.toString());
	}

	/**
	 * The threshold a self-monitor's poll starts with: "max" kind, critical, with the monitor's
	 * violation and clear messages (the value and rearm value are set by the caller).
	 */
	public Properties getDefaultThreshold(String monitorName) {
		Properties threshold = new Properties();
		threshold.setProperty("kind", "DiskSpaceMonitor".equals(monitorName) ? "min" : "max");
		threshold.setProperty("thresholdType", "long");
		threshold.setProperty("severity", String.valueOf(SeverityInfo.getInstance().getCritical()));
		threshold.setProperty("category", "SelfMonitoring");
		threshold.setProperty("message", NmsUtil.GetString("webclient.sm.threshold.violated") + " : " + monitorName);
		threshold.setProperty("clrMessage", NmsUtil.GetString("webclient.sm.threshold.cleared") + " : " + monitorName);
		return threshold;
	}

	/** The severity the monitor had when the server last stopped (clear when none is kept). */
	public int getPreviousSeverity(String monitorName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT SEVERITY FROM SMConfiguration WHERE MONITORNAME = ?")) {
			ps.setString(1, monitorName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getObject(1) != null) {
					return rs.getInt(1);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SelfMonitoringUtil:: getPreviousSeverity " + monitorName, ex);
		}
		return SeverityInfo.getInstance().getClear();
	}

	private void saveSeverity(String monitorName, int severity) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("UPDATE SMConfiguration SET SEVERITY = ? WHERE MONITORNAME = ?")) {
			ps.setInt(1, severity);
			ps.setString(2, monitorName);
			ps.executeUpdate();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SelfMonitoringUtil:: saveSeverity " + monitorName, ex);
		}
	}

	/**
	 * The data collection monitor is critical while the polls' success percentage of the last hour
	 * is below DATA_COLLECTION_THRESHOLD, else clear; on a change the alert is shown or removed.
	 */
	public void checkAndGenerateEvent(SMConfiguration smConfiguration, Float pollPercentage) {
		SeverityInfo sevInfo = SeverityInfo.getInstance();
		int severity = (pollPercentage != null && pollPercentage < DATA_COLLECTION_THRESHOLD) ? sevInfo.getCritical() : sevInfo.getClear();
		if (smConfiguration.getSeverity() != null && smConfiguration.getSeverity() == severity) {
			return;
		}
		smConfiguration.setSeverity(severity);
		saveSeverity(smConfiguration.getMonitorName(), severity);
		if (severity == sevInfo.getClear()) {
			OpManagerInfoFetcher.getInstance().removeInstantAlert(smConfiguration.getMonitorName());
		} else if (smConfiguration.isNotificationEnabled()) {
			pushInstantNotification(smConfiguration);
		}
	}

	/** Shows the monitor's violation as an instant alert. */
	public void pushInstantNotification(SMConfiguration smConfiguration) {
		Map alert = new HashMap();
		alert.put("message", smConfiguration.getInstantNotificationMessage());
		alert.put("severity", smConfiguration.getSeverity());
		alert.put("notifyInterval", smConfiguration.getMonitorName().matches("JavaCpuUtilization|PgsqlCpuUtilization|JavaMemoryUtilization|PgsqlMemoryUtilization") ? 300 : 3600);
		OpManagerInfoFetcher.getInstance().addInstantAlert(smConfiguration.getMonitorName(), alert);
	}

	/** The ID of the data collection failure report (ReportDataSource "DataCollectionFailureReport"), or -1. */
	public long getDataCollectionReportId() {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ID FROM ReportDataSource WHERE NAME = 'DataCollectionFailureReport'")) {
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1L;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SelfMonitoringUtil:: getDataCollectionReportId ", ex);
			return -1L;
		}
	}

	/**
	 * The values the server's self-monitors collected over the period: "graphData" holds one series
	 * (seriesname, data as [time, value] pairs in time order, yaxiscolumnorder) for each polled data
	 * that pdCrit (a condition on PolledData) selects, limited by the instance condition when one is
	 * given.
	 */
	public Map<String, List> getSysPerfGraphData(String pdCrit, String instance, long startTime, long endTime, String apiKey) {
		Map<String, List> toRet = new HashMap<String, List>();
		List graphData = new ArrayList();
		Map<Long, String> polls = new LinkedHashMap<Long, String>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ID, NAME FROM PolledData WHERE " + pdCrit + " ORDER BY NAME"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				polls.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SelfMonitoringUtil:: getSysPerfGraphData " + pdCrit, ex);
		}
		List tables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables(startTime, endTime, false);
		for (Map.Entry<Long, String> poll : polls.entrySet()) {
			List data = new ArrayList();
			for (Object table : tables) {
				String query = "SELECT TTIME, VAL FROM " + table + " WHERE POLLID=? AND TTIME>=? AND TTIME<=?" + (instance == null || instance.trim().equals("") ? "" : " AND " + instance) + " ORDER BY TTIME";
				try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
					ps.setLong(1, poll.getKey());
					ps.setLong(2, startTime);
					ps.setLong(3, endTime);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							data.add(new Object[] {rs.getLong(1), rs.getDouble(2)});
						}
					}
				} catch (Exception ex) {
					OpManagerLogger.printErr(1, "SelfMonitoringUtil:: getSysPerfGraphData " + query, ex);
				}
			}
			Map series = new HashMap();
			series.put("yaxiscolumnorder", 0);
			series.put("seriesname", poll.getValue());
			series.put("data", data);
			graphData.add(series);
		}
		toRet.put("graphData", graphData);
		return toRet;
	}
}
