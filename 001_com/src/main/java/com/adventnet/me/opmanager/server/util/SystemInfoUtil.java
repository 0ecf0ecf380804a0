package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * What the self-diagnostics pages show of this server: its load, memory and hardware, the database
 * (size, statistics, running queries), the polls and their collection statistics, the
 * self-monitoring values of a period, heap dumps, the access log, and a zip of these for support.
 * The SQL Server Query Store actions answer "not available" on PostgreSQL.
 */
public class SystemInfoUtil {

	private static SystemInfoUtil systemInfoUtil = null;
	private static final Map<String, String> QUERIES = new HashMap<String, String>();

	static {
		QUERIES.put("PolledData", "select PROTOCOL as \"Protocol\", count(*) as \"Monitors\", sum(case when ACTIVE='true' then 1 else 0 end) as \"Active\" from PolledData group by PROTOCOL order by 2 desc");
		QUERIES.put("RealTimeWidgetStatistics", "select count(*) as \"RealTimeWidgets\", coalesce(min(POLLINTERVAL), 0) as \"MinPollInterval\" from RealTimeWidgetDetails");
		QUERIES.put("Top10DevicesByMonitorCount", "select coalesce(mo.DISPLAYNAME, pd.AGENT) as \"Device\", count(*) as \"Monitors\" from PolledData pd left join ManagedObject mo on mo.NAME = pd.AGENT group by coalesce(mo.DISPLAYNAME, pd.AGENT) order by 2 desc limit 10");
		QUERIES.put("DatabaseStatistics", "select relname as \"Table\", n_live_tup as \"Rows\", pg_size_pretty(pg_total_relation_size(relid)) as \"Size\" from pg_stat_user_tables order by pg_total_relation_size(relid) desc limit 20");
	}

	private SystemInfoUtil() {
	}

	public static synchronized SystemInfoUtil getInstance() {
		if (systemInfoUtil == null) {
			systemInfoUtil = new SystemInfoUtil();
		}
		return systemInfoUtil;
	}

	/** The diagnostics query of that name, or null. */
	public String getQuery(String name) {
		return QUERIES.get(name);
	}

	/**
	 * The period of the request (startTime, endTime in ms): the "startTime" and "endTime" parameters
	 * (ms) for a custom period, else the named "period" (e.g. "today", "twfourhours"); empty without one.
	 */
	public Map getTimePeriod(HttpServletRequest request) {
		Map period = new HashMap();
		String start = request.getParameter("startTime");
		String end = request.getParameter("endTime");
		if (start != null && end != null && start.matches("\\d+") && end.matches("\\d+")) {
			period.put("startTime", Long.parseLong(start));
			period.put("endTime", Long.parseLong(end));
		} else if (request.getParameter("period") != null) {
			Properties times = APIUtil.getInstance().getTimeForGraph(request.getParameter("period"));
			period.put("startTime", Long.parseLong(times.getProperty("startTime")));
			period.put("endTime", Long.parseLong(times.getProperty("endTime")));
		}
		return period;
	}

	/** A time as the database writes it ("yyyy-MM-dd HH:mm:ss", fractions ignored) in ms. */
	public long convertDateToMillis(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.length() > 19 ? date.substring(0, 19) : date).getTime();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SystemInfoUtil:: convertDateToMillis " + date, ex);
			return 0L;
		}
	}

	/** Sorts the maps by the value of key, greatest first (as numbers when numeric, else as text). */
	public void sortListOfMaps_reverse(List<Map> list, final String key, final boolean numeric) {
		Collections.sort(list, (a, b) -> {
			Object x = a.get(key);
			Object y = b.get(key);
			if (numeric) {
				return Double.compare(toDouble(y), toDouble(x));
			}
			return String.valueOf(y).compareTo(String.valueOf(x));
		});
	}

	private static double toDouble(Object value) {
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (Exception ex) {
			return 0;
		}
	}

	/** The entries of the map, greatest value first, added to sorted (which is returned). */
	public List sortMap_reverse(Map<Long, Integer> map, List sorted) {
		sorted.addAll(map.entrySet());
		Collections.sort(sorted, (a, b) -> ((Map.Entry<Long, Integer>) b).getValue().compareTo(((Map.Entry<Long, Integer>) a).getValue()));
		return sorted;
	}

	/** The tables of the list that exist in the database. */
	public List<String> checkAndGetExistingTables(List<String> tables) {
		List<String> existing = new ArrayList<String>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("select 1 from information_schema.tables where lower(table_name) = lower(?) and table_schema = current_schema()")) {
			for (String table : tables) {
				ps.setString(1, table);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						existing.add(table);
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SystemInfoUtil:: checkAndGetExistingTables ", ex);
		}
		return existing;
	}

	/** The first column of the query's first row, or "". */
	public String getDataAsString(String query) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SystemInfoUtil:: getDataAsString " + query, ex);
			return "";
		}
	}

	/** The query's rows, each a map of column label to value. */
	public List<Map> getDataAsArrayOfMaps(String query) {
		List<Map> rows = new ArrayList<Map>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map row = new LinkedHashMap();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.put(md.getColumnLabel(i), value instanceof Timestamp ? String.valueOf(value) : value);
				}
				rows.add(row);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SystemInfoUtil:: getDataAsArrayOfMaps " + query, ex);
		}
		return rows;
	}

	private static Map nameValue(String name, Object value) {
		Map row = new LinkedHashMap();
		row.put("name", name);
		row.put("value", value);
		return row;
	}

	/** The load of the server: system load average, process CPU, threads, and Java memory in MB. */
	public List getLoadDetails() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		List rows = new ArrayList();
		rows.add(nameValue("SystemLoadAverage", os.getSystemLoadAverage()));
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			rows.add(nameValue("ProcessCpuLoad", Math.round(((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() * 100)));
		}
		rows.add(nameValue("ThreadCount", ManagementFactory.getThreadMXBean().getThreadCount()));
		rows.add(nameValue("HeapUsedMB", memory.getHeapMemoryUsage().getUsed() / (1024 * 1024)));
		rows.add(nameValue("HeapMaxMB", memory.getHeapMemoryUsage().getMax() / (1024 * 1024)));
		return rows;
	}

	/** The counts of what the server monitors: devices, interfaces, monitors, alarms, users, dashboards. */
	public List getOverview() {
		List rows = new ArrayList();
		String[][] counts = { { "Devices", "select count(*) from ManagedObject mo inner join OpManagerObject opm on opm.NAME = mo.NAME" },
				{ "Monitors", "select count(*) from PolledData" }, { "Alarms", "select count(*) from Alert" },
				{ "Dashboards", "select count(*) from Dashboard" }, { "Widgets", "select count(*) from WidgetAssociation" } };
		for (String[] count : counts) {
			rows.add(nameValue(count[0], getDataAsString(count[1])));
		}
		return rows;
	}

	/** The machine: operating system, processors, physical memory (MB), Java and the database. */
	public List getHardwareInfo() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		List rows = new ArrayList();
		rows.add(nameValue("OS", os.getName() + " " + os.getVersion() + " (" + os.getArch() + ")"));
		rows.add(nameValue("Processors", os.getAvailableProcessors()));
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			rows.add(nameValue("TotalMemoryMB", ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024 * 1024)));
			rows.add(nameValue("FreeMemoryMB", ((com.sun.management.OperatingSystemMXBean) os).getFreeMemorySize() / (1024 * 1024)));
		}
		rows.add(nameValue("Java", System.getProperty("java.version")));
		rows.add(nameValue("Database", getDataAsString("select version()")));
		File root = new File(PureUtils.rootDir);
		rows.add(nameValue("FreeDiskSpaceMB", root.getUsableSpace() / (1024 * 1024)));
		return rows;
	}

	/** The widgets of each dashboard: dashboard name and widget count, most first. */
	public List getWidgetsPerDashboard() {
		return getDataAsArrayOfMaps("select d.DASHBOARDNAME as \"Dashboard\", count(wa.ASSOCIATIONID) as \"Widgets\" from Dashboard d left join WidgetAssociation wa on wa.DASHBOARDID = d.DASHBOARDID group by d.DASHBOARDNAME order by 2 desc");
	}

	/** The queries running on the database now, longest first. */
	public List getActiveRunningQueries() {
		return getDataAsArrayOfMaps("select pid as \"PID\", state as \"State\", cast(now() - query_start as varchar) as \"Duration\", query as \"Query\" from pg_stat_activity where datname = current_database() and state <> 'idle' and pid <> pg_backend_pid() order by query_start");
	}

	public String getPgsqlDatabaseSize() {
		return getDataAsString("select pg_size_pretty(pg_database_size(current_database()))");
	}

	/**
	 * The data collection of the period (getTimePeriod), per protocol: the expected, successful,
	 * failed and not-polled counts recorded in DataCollectionRate.
	 */
	public List getDataCollectionStats(HttpServletRequest request) {
		Map period = getTimePeriod(request);
		List rows = new ArrayList();
		if (period.isEmpty()) {
			return rows;
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("select PROTOCOL, sum(EXPECTEDPOLLS), sum(SUCCESSCOUNT), sum(FAILURECOUNT), sum(NOTPOLLEDCOUNT) from DataCollectionRate"
				+ " where COLLECTIONTIME >= ? and COLLECTIONTIME <= ? group by PROTOCOL order by PROTOCOL")) {
			ps.setTimestamp(1, new Timestamp((Long) period.get("startTime")));
			ps.setTimestamp(2, new Timestamp((Long) period.get("endTime")));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map row = new LinkedHashMap();
					row.put("protocol", rs.getString(1));
					row.put("expectedCount", rs.getLong(2));
					row.put("successCount", rs.getLong(3));
					row.put("failureCount", rs.getLong(4));
					row.put("notPolledCount", rs.getLong(5));
					rows.add(row);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "SystemInfoUtil:: getDataCollectionStats ", ex);
		}
		return rows;
	}

	private File[] getAccessLogs() {
		File[] logs = new File(PureUtils.rootDir, "logs").listFiles((d, name) -> name.contains("access"));
		return logs == null ? new File[0] : logs;
	}

	/**
	 * The requests of the web server's access logs (logs/*access*), counted per URL, most first;
	 * the "top" parameter limits the list (default 50).
	 */
	public List getAccessLogReport(HttpServletRequest request) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (File log : getAccessLogs()) {
			try {
				for (String line : java.nio.file.Files.readAllLines(log.toPath())) {
					int q = line.indexOf('"');
					String[] parts = q < 0 ? new String[0] : line.substring(q + 1).split(" ");
					if (parts.length > 1) {
						String url = parts[1].split("\\?")[0];
						counts.merge(url, 1, Integer::sum);
					}
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "SystemInfoUtil:: getAccessLogReport " + log, ex);
			}
		}
		List rows = new ArrayList();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			Map row = new LinkedHashMap();
			row.put("url", e.getKey());
			row.put("count", e.getValue());
			rows.add(row);
		}
		sortListOfMaps_reverse(rows, "count", true);
		String top = request.getParameter("top");
		int limit = top != null && top.matches("\\d+") ? Integer.parseInt(top) : 50;
		return rows.size() > limit ? new ArrayList(rows.subList(0, limit)) : rows;
	}

	/**
	 * Writes the support analysis (load, hardware, overview, data collection, database statistics
	 * as text, and the access logs when withLogs) to a zip under temp/; its path from the server root.
	 */
	public String createZipOfSupportAnalysis(boolean withLogs) throws Exception {
		String name = "SupportAnalysis_" + System.currentTimeMillis() + ".zip";
		File zip = new File(FileConstants.OPM_TEMP_DIR, name);
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			StringBuilder sb = new StringBuilder();
			sb.append("Load: ").append(getLoadDetails()).append('\n');
			sb.append("Hardware: ").append(getHardwareInfo()).append('\n');
			sb.append("Overview: ").append(getOverview()).append('\n');
			sb.append("Database: ").append(getDataAsArrayOfMaps(getQuery("DatabaseStatistics"))).append('\n');
			sb.append("Monitors: ").append(getDataAsArrayOfMaps(getQuery("PolledData"))).append('\n');
			out.putNextEntry(new ZipEntry("SystemInfo.txt"));
			out.write(sb.toString().getBytes("UTF-8"));
			out.closeEntry();
			if (withLogs) {
				for (File log : getAccessLogs()) {
					out.putNextEntry(new ZipEntry("logs/" + log.getName()));
					try (FileInputStream in = new FileInputStream(log)) {
						in.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
		return "temp/" + name;
	}

	/** Whether the server runs within its limits: free disk (MB), heap in use (%) and the database reached. */
	public Map getSystemInfoStatus() {
		Map status = new LinkedHashMap();
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		long max = memory.getHeapMemoryUsage().getMax();
		status.put("heapUsedPercentage", max > 0 ? memory.getHeapMemoryUsage().getUsed() * 100 / max : 0);
		status.put("freeDiskSpaceMB", new File(PureUtils.rootDir).getUsableSpace() / (1024 * 1024));
		status.put("databaseReachable", !getDataAsString("select 1").equals(""));
		return status;
	}

	/**
	 * The self-monitoring values (SM_POLL polls named in monitorNames, comma separated) of the
	 * request's period: each monitor's series of [time, value]; null when none has a value.
	 */
	public Map getSystemPerformanceStats(String monitorNames, HttpServletRequest request) {
		Map period = getTimePeriod(request);
		long startTime = period.isEmpty() ? System.currentTimeMillis() - 24 * 3600 * 1000L : (Long) period.get("startTime");
		long endTime = period.isEmpty() ? System.currentTimeMillis() : (Long) period.get("endTime");
		Map stats = new LinkedHashMap();
		List<String> tables = checkAndGetExistingTables(StatsDataDBUtil.getInstance().getStatsDataTables("STATSDATA", startTime, endTime));
		for (String monitor : monitorNames.split(",")) {
			List series = new ArrayList();
			for (String table : tables) {
				try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("select st.TTIME, st.VAL from " + table + " st inner join PolledData pd on pd.ID = st.POLLID"
						+ " where pd.NAME = ? and pd.PROTOCOL = 'SM_POLL' and st.TTIME >= ? and st.TTIME <= ? order by st.TTIME")) {
					ps.setString(1, monitor);
					ps.setLong(2, startTime);
					ps.setLong(3, endTime);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							series.add(new Object[] { rs.getLong(1), rs.getDouble(2) });
						}
					}
				} catch (Exception ex) {
					OpManagerLogger.printErr(1, "SystemInfoUtil:: getSystemPerformanceStats " + monitor, ex);
				}
			}
			if (!series.isEmpty()) {
				Map entry = new LinkedHashMap();
				entry.put("seriesname", NmsUtil.GetString(monitor));
				entry.put("data", series);
				stats.put(monitor, entry);
			}
		}
		return stats.isEmpty() ? null : stats;
	}

	/** The flow rate rows of the query (time, val) as [time, value] pairs. */
	public List getNFAFlowRateDataAsArray(String query) {
		List data = new ArrayList();
		for (Map row : getDataAsArrayOfMaps(query)) {
			data.add(new Object[] { row.get("time"), row.get("val") });
		}
		return data;
	}

	/** The firewall log rates of the query (time, incomingRate, processedRate): two series of [time, value]. */
	public List getFWAFlowRateDataAsArray(String query) {
		List incoming = new ArrayList();
		List processed = new ArrayList();
		for (Map row : getDataAsArrayOfMaps(query)) {
			incoming.add(new Object[] { row.get("time"), row.get("incomingrate") != null ? row.get("incomingrate") : row.get("incomingRate") });
			processed.add(new Object[] { row.get("time"), row.get("processedrate") != null ? row.get("processedrate") : row.get("processedRate") });
		}
		List series = new ArrayList();
		Map in = new LinkedHashMap();
		in.put("seriesname", NmsUtil.GetString("webclient.IncomingLogsPerSecond"));
		in.put("data", incoming);
		series.add(in);
		Map out = new LinkedHashMap();
		out.put("seriesname", NmsUtil.GetString("webclient.ProcessedLogsPerSecond"));
		out.put("data", processed);
		series.add(out);
		return series;
	}

	/** The heap dumps (*.hprof) under the server root and its bin folder: FileName, Size (bytes), CreatedTime. */
	public List getHprofFileList() {
		List files = new ArrayList();
		for (File dir : new File[] { new File(PureUtils.rootDir), new File(PureUtils.rootDir, "bin") }) {
			File[] dumps = dir.listFiles((d, name) -> name.endsWith(".hprof"));
			if (dumps == null) {
				continue;
			}
			for (File dump : dumps) {
				Map row = new LinkedHashMap();
				row.put("FileName", dump.getName());
				row.put("Size", dump.length());
				row.put("CreatedTime", dump.lastModified());
				files.add(row);
			}
		}
		return files;
	}

	/** SQL Server's database details; none on PostgreSQL. */
	public List getMssqlDatabaseDetails() {
		return new ArrayList();
	}

	/** The statements the database ran most (pg_stat_statements when installed), top of them (default 10). */
	public List getMostExecutedQueries(String top) {
		int limit = top != null && top.matches("\\d+") ? Integer.parseInt(top) : 10;
		if (getDataAsString("select 1 from pg_extension where extname = 'pg_stat_statements'").equals("")) {
			return new ArrayList();
		}
		return getDataAsArrayOfMaps("select calls as \"Calls\", query as \"Query\" from pg_stat_statements order by calls desc limit " + limit);
	}

	/** SQL Server's Query Store: not available on PostgreSQL. */
	public boolean isQSOptionAvailable() {
		return false;
	}

	public boolean isQSEnabledInSqlServer() {
		return false;
	}

	public boolean isQSEnabledInProduct() {
		return false;
	}

	public boolean enableQueryStore() {
		return false;
	}

	public boolean disableQueryStore() {
		return false;
	}

	public String queryStoreEnabledTime() {
		return "";
	}
}
