package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Alarms and events for the alarm API: alarms (one per entity) are read from the Alert table, and
 * changed through the host's AlertAPI (acknowledge, unacknowledge, delete) or by a clear event
 * through its EventAPI, so that the alarm listeners hear of every change.
 */
public class AlarmApiUtil {

	private static AlarmApiUtil alarmApiUtil = null;
	private static final String DATE_FORMAT = "MMM d, yyyy hh:mm:ss a";
	private static final String ALARM_QUERY = "SELECT a.ID, a.ENTITY, a.SOURCE, a.CATEGORY, a.MMESSAGE, a.WHO, a.SEVERITY, a.PREVIOUSSEVERITY,"
			+ " a.ALARMCODE, a.EVENTTYPE, a.GROUPNAME, a.OWNERNAME, a.CREATETIME, a.MODTIME, mo.DISPLAYNAME"
			+ " FROM Alert a LEFT JOIN ManagedObject mo ON mo.NAME = a.SOURCE";

	private AlarmApiUtil() {
	}

	public static synchronized AlarmApiUtil getInstance() {
		if (alarmApiUtil == null) {
			alarmApiUtil = new AlarmApiUtil();
		}
		return alarmApiUtil;
	}

	private AlertAPI getAlertAPI() {
		return (AlertAPI) NmsUtil.getAPI("AlertAPI");
	}

	private String formatTime(long time) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	/**
	 * True when every one of the entities has an alarm.
	 */
	public boolean checkAlarmExists(String[] entities) {
		try {
			for (String entity : entities) {
				if (entity == null || getAlertAPI().getAlert(entity.trim()) == null) {
					return false;
				}
			}
			return entities.length > 0;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: checkAlarmExists ", ex);
			return false;
		}
	}

	/**
	 * The alarm of the entity: its properties with the severity names (stringseverity,
	 * stringpreviousseverity), the times as text (strModTime, strCreateTime), the alarm code and event
	 * type (ALARMCODE, EVENTTYPE), owner and the device's display name; null when there is no alarm.
	 */
	public Properties getAlertProperties(String userName, String entity) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(ALARM_QUERY + " WHERE a.ENTITY = ?")) {
			ps.setString(1, entity);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? toProperties(rs) : null;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getAlertProperties " + entity, ex);
			return null;
		}
	}

	private Properties toProperties(ResultSet rs) throws Exception {
		Properties props = new Properties();
		SeverityInfo sevInfo = SeverityInfo.getInstance();
		props.setProperty("id", String.valueOf(rs.getInt("ID")));
		props.setProperty("entity", rs.getString("ENTITY"));
		setIfNotNull(props, "source", rs.getString("SOURCE"));
		setIfNotNull(props, "category", rs.getString("CATEGORY"));
		setIfNotNull(props, "message", rs.getString("MMESSAGE"));
		setIfNotNull(props, "who", rs.getString("WHO"));
		setIfNotNull(props, "ALARMCODE", rs.getString("ALARMCODE"));
		setIfNotNull(props, "EVENTTYPE", rs.getString("EVENTTYPE"));
		setIfNotNull(props, "groupName", rs.getString("GROUPNAME"));
		setIfNotNull(props, "owner", rs.getString("OWNERNAME"));
		props.setProperty("displayName", rs.getString("DISPLAYNAME") != null ? rs.getString("DISPLAYNAME") : String.valueOf(rs.getString("SOURCE")));
		props.setProperty("severity", String.valueOf(rs.getInt("SEVERITY")));
		props.setProperty("stringseverity", sevInfo.getName(rs.getInt("SEVERITY")));
		props.setProperty("previousSeverity", String.valueOf(rs.getInt("PREVIOUSSEVERITY")));
		props.setProperty("stringpreviousseverity", sevInfo.getName(rs.getInt("PREVIOUSSEVERITY")));
		props.setProperty("createTime", String.valueOf(rs.getLong("CREATETIME")));
		props.setProperty("modTime", String.valueOf(rs.getLong("MODTIME")));
		props.setProperty("strCreateTime", formatTime(rs.getLong("CREATETIME")));
		props.setProperty("strModTime", formatTime(rs.getLong("MODTIME")));
		return props;
	}

	private static void setIfNotNull(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	/**
	 * The alarm's properties as shown to the user (changed in place and returned): the
	 * acknowledgement state and the device it is raised on.
	 */
	public Properties customizeTheProperties(String userName, Properties alarmProps) {
		if (alarmProps == null) {
			return null;
		}
		String who = alarmProps.getProperty("who");
		alarmProps.setProperty("isAcknowledged", String.valueOf(who != null && !who.equals("")));
		alarmProps.setProperty("acknowledgedByMe", String.valueOf(who != null && who.equals(userName)));
		alarmProps.setProperty("deviceName", alarmProps.getProperty("source", ""));
		return alarmProps;
	}

	/**
	 * The alarm's message in the user's language (messages may be message keys).
	 */
	public void customizeAlarmMessage(Properties alarmProps) {
		if (alarmProps != null && alarmProps.getProperty("message") != null) {
			alarmProps.setProperty("message", NmsUtil.GetString(alarmProps.getProperty("message")));
		}
	}

	/**
	 * The operations that can be done on the alarm now ("actions").
	 */
	public void setAlarmActions(Properties alarmProps) {
		List<String> actions = new ArrayList<String>();
		boolean acknowledged = Boolean.parseBoolean(alarmProps.getProperty("isAcknowledged"));
		actions.add(acknowledged ? "UnAck" : "Ack");
		if (!String.valueOf(AlertAPI.CLEAR_SEVERITY).equals(alarmProps.getProperty("severity"))) {
			actions.add("Clear");
		}
		actions.add("Delete");
		alarmProps.put("actions", actions);
	}

	/**
	 * Acknowledges ("Ack"), unacknowledges ("UnAck"), clears ("Clear") or deletes ("Delete") the
	 * alarm of the entity for the user. With statusOnly "true" the answer is "true" or "false",
	 * otherwise the message telling the outcome.
	 */
	public String performOperation(String entity, String operation, String userName, Properties alarmProps, String statusOnly) {
		boolean success = false;
		try {
			Alert alert = getAlertAPI().checkOut(entity, 10);
			if (alert != null) {
				if (operation.equalsIgnoreCase("Ack") || operation.equalsIgnoreCase("UnAck")) {
					alert.setWho(operation.equalsIgnoreCase("Ack") ? userName : null);
					alert.setModTime(System.currentTimeMillis());
					getAlertAPI().unlock(alert);
				} else if (operation.equalsIgnoreCase("Clear")) {
					getAlertAPI().unlock(alert);
					Event event = new Event();
					event.setEntity(entity);
					event.setSource(alert.getSource());
					event.setCategory(alert.getCategory());
					event.setSeverity(AlertAPI.CLEAR_SEVERITY);
					event.setText(java.text.MessageFormat.format(NmsUtil.GetString("webclient.fault.alarm.clearedby"), userName));
					event.setTime(System.currentTimeMillis());
					((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
				} else if (operation.equalsIgnoreCase("Delete")) {
					getAlertAPI().deleteAlert(alert, true);
				} else {
					getAlertAPI().unlock(alert);
					return "true".equals(statusOnly) ? "false" : NmsUtil.GetString("webclient.general.unknownerror");
				}
				success = true;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: performOperation " + operation + " on " + entity, ex);
		}
		if ("true".equals(statusOnly)) {
			return String.valueOf(success);
		}
		String op = operation.equalsIgnoreCase("Ack") ? "acknowledge" : operation.equalsIgnoreCase("UnAck") ? "unacknowledge" : operation.toLowerCase();
		return NmsUtil.GetString("webclient.fault.alarm." + op + ".status." + (success ? "success" : "failure"));
	}

	/**
	 * Acknowledges ("Ack") or unacknowledges ("UnAck") each of the comma separated entities.
	 */
	public boolean handleAckUnAck(String entity, String action, String userName) {
		boolean success = true;
		for (String each : entity.split(",")) {
			success &= Boolean.parseBoolean(performOperation(each.trim(), action, userName, null, "true"));
		}
		return success;
	}

	/**
	 * The flow-analyzer collector an alarm belongs to, or null for the alarms of this server (the
	 * flow analyzer is not part of it, so always null here).
	 */
	public String isNfaAlarm(String entity) {
		return null;
	}

	public long getModTime(String entity) {
		try {
			Alert alert = getAlertAPI().getAlert(entity);
			return alert == null ? -1L : alert.getModTime();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getModTime " + entity, ex);
			return -1L;
		}
	}

	/**
	 * The device (source) an alarm is raised on, or null.
	 */
	public String getDeviceNameForEntity(String entity) {
		try {
			Alert alert = getAlertAPI().getAlert(entity);
			return alert == null ? null : alert.getSource();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getDeviceNameForEntity " + entity, ex);
			return null;
		}
	}

	/**
	 * The alarms matching the filters (entity, deviceName, severity, category, isAcknowledge,
	 * eventType, fromTime and toTime in milliseconds), latest first.
	 */
	public List<Map> getAlarms(Map filters) {
		List<Map> alarms = new ArrayList<Map>();
		List<Object> values = new ArrayList<Object>();
		String query = ALARM_QUERY + APIDBUtil.getInstance().getQueryFilterIfBVUser("a.SOURCE") + getWhereClause(filters, values) + " ORDER BY a.MODTIME DESC";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties props = toProperties(rs);
					Map alarm = new LinkedHashMap();
					alarm.put("id", props.getProperty("id"));
					alarm.put("entity", props.getProperty("entity"));
					alarm.put("deviceName", props.getProperty("source", ""));
					alarm.put("displayName", props.getProperty("displayName"));
					alarm.put("category", NmsUtil.GetString(props.getProperty("category", "")));
					alarm.put("message", NmsUtil.GetString(props.getProperty("message", "")));
					alarm.put("statusNum", props.getProperty("severity"));
					alarm.put("status", NmsUtil.GetString(props.getProperty("stringseverity")));
					alarm.put("who", props.getProperty("who", ""));
					alarm.put("modTime", props.getProperty("strModTime"));
					alarm.put("modTimeLong", props.getProperty("modTime"));
					alarms.add(alarm);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getAlarms ", ex);
		}
		return alarms;
	}

	private String getWhereClause(Map filters, List<Object> values) {
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		addFilter(where, values, filters, "entity", "a.ENTITY");
		addFilter(where, values, filters, "deviceName", "a.SOURCE");
		addFilter(where, values, filters, "category", "a.CATEGORY");
		addFilter(where, values, filters, "eventType", "a.EVENTTYPE");
		if (filters.get("severity") != null) {
			where.append(" AND a.SEVERITY = ?");
			values.add(Integer.valueOf(filters.get("severity").toString().trim()));
		}
		if (filters.get("isAcknowledge") != null) {
			where.append(Boolean.parseBoolean(filters.get("isAcknowledge").toString()) ? " AND a.WHO IS NOT NULL AND a.WHO <> ''" : " AND (a.WHO IS NULL OR a.WHO = '')");
		}
		if (filters.get("fromTime") != null) {
			where.append(" AND a.MODTIME >= ?");
			values.add(Long.valueOf(filters.get("fromTime").toString()));
		}
		if (filters.get("toTime") != null) {
			where.append(" AND a.MODTIME <= ?");
			values.add(Long.valueOf(filters.get("toTime").toString()));
		}
		return where.toString();
	}

	private void addFilter(StringBuilder where, List<Object> values, Map filters, String key, String column) {
		if (filters.get(key) != null) {
			where.append(" AND ").append(column).append(" = ?");
			values.add(filters.get(key).toString());
		}
	}

	/**
	 * The alarms matching the filters as rows, with their count ("rows", "total").
	 */
	public Map getAlertDetails(Map filters) {
		List<Map> rows = getAlarms(filters);
		Map details = new HashMap();
		details.put("rows", rows);
		details.put("total", rows.size());
		return details;
	}

	/**
	 * The events of the entity ("Events"), latest first, as properties (id, source, entity, text,
	 * category, severity, time).
	 */
	public Vector getData(String type, String userName, String entity) {
		Properties props = new Properties();
		props.setProperty("entity", entity);
		return new Vector(getAllEvents(props));
	}

	/**
	 * The notes of the alarm of the entity as properties (notes, who, time); the alarm keeps its
	 * latest note, so at most one. Empty when the alarm has no note or does not exist.
	 */
	public Vector<Properties> getAnnotation(String userName, String entity) {
		Vector<Properties> notes = new Vector<Properties>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NOTES, WHO, MODTIME FROM Alert WHERE ENTITY=?")) {
			ps.setString(1, entity);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(1) != null && !rs.getString(1).isEmpty()) {
					Properties note = new Properties();
					note.setProperty("notes", rs.getString(1));
					note.setProperty("who", rs.getString(2) == null ? "" : rs.getString(2));
					note.setProperty("time", String.valueOf(rs.getLong(3)));
					notes.add(note);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getAnnotation " + entity, ex);
		}
		return notes;
	}

	public List getAllEvents(Properties props) {
		return getAllEvents(props, null, null, null);
	}

	/**
	 * The events matching props (entity, deviceName, category, severity, eventType, eventCount: the most to
	 * give), latest first. The count properties, when given, get the number of events per device and
	 * severity (countProp), per severity (sevCountProp) and per category (catCountProp).
	 */
	public List getAllEvents(Properties props, Properties countProp, Properties sevCountProp, Properties catCountProp) {
		List events = new ArrayList();
		StringBuilder query = new StringBuilder("SELECT Event.ID, SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME FROM Event" + APIDBUtil.getInstance().getQueryFilterIfBVUser("Event.SOURCE") + " WHERE 1=1");
		List<Object> values = new ArrayList<Object>();
		if (props.getProperty("entity") != null) {
			query.append(" AND ENTITY = ?");
			values.add(props.getProperty("entity"));
		}
		if (props.getProperty("deviceName") != null) {
			query.append(" AND SOURCE = ?");
			values.add(props.getProperty("deviceName"));
		}
		if (props.getProperty("category") != null) {
			query.append(" AND CATEGORY = ?");
			values.add(props.getProperty("category"));
		}
		if (props.getProperty("severity") != null) {
			query.append(" AND SEVERITY = ?");
			values.add(Integer.valueOf(props.getProperty("severity").trim()));
		}
		if (props.getProperty("eventType") != null) {
			query.append(" AND EVENTTYPE = ?");
			values.add(props.getProperty("eventType"));
		}
		query.append(" ORDER BY TTIME DESC, Event.ID DESC LIMIT ?");
		values.add(Integer.valueOf(props.getProperty("eventCount", "10000")));
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				SeverityInfo sevInfo = SeverityInfo.getInstance();
				while (rs.next()) {
					Properties event = new Properties();
					String severity = sevInfo.getName(rs.getInt("SEVERITY"));
					event.setProperty("id", String.valueOf(rs.getInt("ID")));
					event.setProperty("source", String.valueOf(rs.getString("SOURCE")));
					event.setProperty("entity", String.valueOf(rs.getString("ENTITY")));
					event.setProperty("message", NmsUtil.GetString(String.valueOf(rs.getString("TEXT"))));
					event.setProperty("category", String.valueOf(rs.getString("CATEGORY")));
					event.setProperty("statusNum", String.valueOf(rs.getInt("SEVERITY")));
					event.setProperty("status", NmsUtil.GetString(severity));
					event.setProperty("time", formatTime(rs.getLong("TTIME")));
					events.add(event);
					count(sevCountProp, severity);
					count(catCountProp, String.valueOf(rs.getString("CATEGORY")));
					if (countProp != null) {
						String device = String.valueOf(rs.getString("SOURCE"));
						Properties perDevice = (Properties) countProp.get(device);
						if (perDevice == null) {
							perDevice = new Properties();
							countProp.put(device, perDevice);
						}
						count(perDevice, severity);
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getAllEvents ", ex);
		}
		return events;
	}

	/**
	 * The number of plug-in events (their EVENTTYPE names the plug-in) per hour, per plug-in: each hour a point with
	 * x the hour's start (milliseconds) and y the count. Filters: deviceName, fromTime, toTime (milliseconds),
	 * severity, category, entity, eventType.
	 */
	public Map<String, Collection<Properties>> getPluginEventCount(Map<String, String> filters) {
		Map<String, Collection<Properties>> toRet = new LinkedHashMap<String, Collection<Properties>>();
		StringBuilder query = new StringBuilder("SELECT EVENTTYPE, TTIME / 3600000 * 3600000 AS HOUR, count(*) FROM Event WHERE EVENTTYPE IS NOT NULL");
		List<Object> values = new ArrayList<Object>();
		String[][] conditions = {{"deviceName", " AND SOURCE = ?"}, {"fromTime", " AND TTIME >= ?"}, {"toTime", " AND TTIME <= ?"},
			{"severity", " AND SEVERITY = ?"}, {"category", " AND CATEGORY = ?"}, {"entity", " AND ENTITY = ?"}, {"eventType", " AND EVENTTYPE = ?"}};
		for (String[] condition : conditions) {
			String value = filters.get(condition[0]);
			if (value != null) {
				query.append(condition[1]);
				values.add(condition[0].endsWith("Time") ? (Object) Long.valueOf(value) : "severity".equals(condition[0]) ? (Object) Integer.valueOf(value.trim()) : value);
			}
		}
		query.append(" GROUP BY EVENTTYPE, HOUR ORDER BY EVENTTYPE, HOUR");
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Collection<Properties> points = toRet.get(rs.getString(1));
					if (points == null) {
						points = new ArrayList<Properties>();
						toRet.put(rs.getString(1), points);
					}
					Properties point = new Properties();
					point.put("x", rs.getLong(2));
					point.put("y", rs.getInt(3));
					points.add(point);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getPluginEventCount ", ex);
		}
		return toRet;
	}

	private static void count(Properties counts, String key) {
		if (counts != null) {
			Object old = counts.get(key);
			counts.put(key, old == null ? 1 : ((Integer) old) + 1);
		}
	}

	/**
	 * One page of alarms: "ActiveAlarms" (not cleared) or all, sorted by modTime or another alarm
	 * property, from startPoint (1 = first) for viewSize alarms. "alarmList" holds the alarms'
	 * properties, "totalRecords" their number before paging.
	 */
	public Properties getDataForAlert(String alertType, String viewSize, String startPoint, String sortColumn, String isAscending, String userName, String filter) {
		Properties toRet = new Properties();
		Vector<Properties> alarmList = new Vector<Properties>();
		List<Properties> all = new ArrayList<Properties>();
		String query = ALARM_QUERY + ("ActiveAlarms".equalsIgnoreCase(alertType) ? " WHERE a.SEVERITY <> " + AlertAPI.CLEAR_SEVERITY : "");
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				all.add(toProperties(rs));
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: getDataForAlert ", ex);
		}
		final String sortKey = sortColumn == null ? "modTime" : sortColumn;
		final boolean ascending = Boolean.parseBoolean(isAscending);
		all.sort((a, b) -> {
			String x = a.getProperty(sortKey, ""), y = b.getProperty(sortKey, "");
			int cmp = (x.matches("-?\\d+") && y.matches("-?\\d+")) ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			return ascending ? cmp : -cmp;
		});
		int start = Math.max(1, Integer.parseInt(startPoint)) - 1;
		int size = Integer.parseInt(viewSize);
		for (int i = start; i < all.size() && i < start + size; i++) {
			alarmList.add(all.get(i));
		}
		toRet.put("alarmList", alarmList);
		toRet.put("totalRecords", all.size());
		return toRet;
	}

	/**
	 * The alarms of the filters, as exported (see getAlarms).
	 */
	public List<Map> getAlarmData(Map filters) {
		return getAlarms(filters);
	}

	/**
	 * Exports the alarms as CSV: mailed as an attachment to the "emailId" addresses for retType EMAIL,
	 * else written for retType CSV under reports/export of the server home. 0 when done, -1 otherwise.
	 */
	public int exportAlarms(List<Map> alarms, String retType, HttpServletResponse response, HttpServletRequest request) {
		try {
			boolean isMail = "EMAIL".equalsIgnoreCase(retType);
			if (!isMail && !"CSV".equalsIgnoreCase(retType)) {
				return -1;
			}
			java.io.File dir = new java.io.File("reports" + java.io.File.separator + "export");
			dir.mkdirs();
			java.io.File file = new java.io.File(dir, "Alarms_" + System.currentTimeMillis() + ".csv");
			String[] keys = {"displayName", "deviceName", "category", "message", "status", "who", "modTime"};
			StringBuilder csv = new StringBuilder("Display Name,Device Name,Category,Message,Status,Technician,Last Updated\n");
			for (Map alarm : alarms) {
				for (int i = 0; i < keys.length; i++) {
					Object value = alarm.get(keys[i]);
					csv.append(i == 0 ? "" : ",").append('"').append(value == null ? "" : String.valueOf(value).replace("\"", "\"\"")).append('"');
				}
				csv.append('\n');
			}
			java.nio.file.Files.write(file.toPath(), csv.toString().getBytes("UTF-8"));
			if (isMail) {
				String toAddress = request.getParameter("emailId");
				if (toAddress == null || toAddress.trim().equals("")) {
					return -1;
				}
				String subject = request.getParameter("emailSubject") != null ? request.getParameter("emailSubject") : NmsUtil.GetString("webclient.alarms.export.mailsubject");
				String message = request.getParameter("message") != null ? request.getParameter("message") : NmsUtil.GetString("webclient.alarms.export.mailmessage");
				com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().sendMail(message, null, null, null, subject, toAddress.split(","), null, file.getAbsolutePath());
			}
			OpManagerLogger.printLog(4, "AlarmApiUtil:: exportAlarms " + alarms.size() + " alarms to " + file.getAbsolutePath());
			return 0;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AlarmApiUtil:: exportAlarms " + retType, ex);
			return -1;
		}
	}

	/**
	 * The flow-analyzer collector of an alarm; null for the alarms of this server (see isNfaAlarm).
	 */
	public String getNfaCollectorID(String entity) {
		return isNfaAlarm(entity);
	}

	/**
	 * On a flow-analyzer collector, tells the central server the alarm change it sent is applied.
	 */
	public void cstocollUpdater(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.success")));
	}
}
