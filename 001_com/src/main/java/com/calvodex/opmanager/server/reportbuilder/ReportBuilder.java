package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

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
 * The report builder's data: the values of the chosen devices' monitors and interfaces over a report's
 * period, one series a device and monitor ("device - monitor" -> [[time, value], ...], oldest first),
 * read from the statistics tables that hold the period.
 */
public class ReportBuilder
{
	/** The interface monitors: the value of one interface sample (IfHC tables, DELTATIME in milliseconds) and its unit. */
	private static final Map<String, String[]> INTF_MONITORS = new HashMap<String, String[]>();

	static
	{
		INTF_MONITORS.put("Interface Rx Traffic", new String[]{"round((INOCTETS*8*1000.0)/DELTATIME,2)", "bps"});
		INTF_MONITORS.put("Interface Tx Traffic", new String[]{"round((OUTOCTETS*8*1000.0)/DELTATIME,2)", "bps"});
		INTF_MONITORS.put("Interface Rx Utilization", new String[]{"round((INOCTETS*8*1000*100.0)/(DELTATIME*(IFSPEEDIN+0.01)),2)", "%"});
		INTF_MONITORS.put("Interface Tx Utilization", new String[]{"round((OUTOCTETS*8*1000*100.0)/(DELTATIME*(IFSPEEDOUT+0.01)),2)", "%"});
		INTF_MONITORS.put("Interface Rx Errors", new String[]{"INERRORS", ""});
		INTF_MONITORS.put("Interface Tx Errors", new String[]{"OUTERRORS", ""});
		INTF_MONITORS.put("Interface Rx Discards", new String[]{"INDISCARDS", ""});
		INTF_MONITORS.put("Interface Tx Discards", new String[]{"OUTDISCARDS", ""});
	}

	/**
	 * The series of each device's monitor (devicesList.get(i) with monitorsList.get(i), the monitor being the
	 * polled data's policy name), keyed "device display name - monitor". A pair without values is left out.
	 */
	public Map getReportDataInArray(List devicesList, List monitorsList, ReportParams params)
	{
		Map toRet = new LinkedHashMap();
		for(int i = 0; i < devicesList.size() && i < monitorsList.size(); i++)
		{
			String device = (String) devicesList.get(i);
			String monitor = (String) monitorsList.get(i);
			List series = getStatsSeries(params, "pd.AGENT=? and pd.POLICYNAME=?", device, monitor, false);
			if(!series.isEmpty())
			{
				toRet.put(getDisplayName(device) + " - " + monitor, series);
			}
		}
		return toRet;
	}

	/**
	 * The availability of each device over the period: the share (percent) of the time it spent in each
	 * state, keyed "device display name - Availability". A device that is unknown or has nothing recorded
	 * is left out.
	 */
	public void getAvailabilityReportData(String[] devices, Map reportData, ReportParams params, List availList)
	{
		TimeObject tObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
		for(String device : devices)
		{
			try
			{
				Long moId = getMoId(device);
				if(moId == null)
				{
					continue;
				}
				Properties avail = AvailRepGenerator.getInstance().getAvailData(moId, tObj);
				if(!avail.isEmpty())
				{
					reportData.put(getDisplayName(device) + " - " + NmsUtil.GetString("Availability"), avail);
				}
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1, "ReportBuilder: availability of " + device + " not read", e);
			}
		}
	}

	/**
	 * The response time or packet loss series of each device: its polled data of the given instances
	 * ("'Device'" for the response time, "'Packet_Loss'" for the packet loss, quoted and comma separated),
	 * keyed "device display name - polled data name".
	 */
	public void getPacketLossAndResponseTimeData(String[] devices, Map reportData, ReportParams params, String instance)
	{
		for(String device : devices)
		{
			for(String inst : instance.split(","))
			{
				inst = inst.trim().replace("'", "");
				String name = getPolledDataName(device, inst);
				if(name == null)
				{
					continue;
				}
				List series = getStatsSeries(params, "pd.AGENT=? and pd.INSTANCE=?", device, inst, false);
				if(!series.isEmpty())
				{
					reportData.put(getDisplayName(device) + " - " + name, series);
				}
			}
		}
	}

	/**
	 * The series of each interface (comma separated names) for each interface monitor, keyed "interface
	 * display name - monitor"; the monitors' unit is added to suffix (the first monitor's unit comes first).
	 */
	public Map getintfData(ReportParams params, String interfaceList, List monitorsList, List suffix)
	{
		Map toRet = new LinkedHashMap();
		// gives the report its period (its "time" parameter) when it has none
		ReportUtil.getTimeBlock(params);
		List tables = IntfDataTableHandler.getInstance().getTableList(IntfDataTableHandler.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, params.time.timeWindow, true), false);
		for(Iterator it = monitorsList.iterator(); it.hasNext();)
		{
			String[] monitor = INTF_MONITORS.get(it.next());
			if(monitor != null && !suffix.contains(monitor[1]))
			{
				suffix.add(monitor[1]);
			}
		}
		if(interfaceList == null)
		{
			return toRet;
		}
		for(String intf : interfaceList.split(","))
		{
			intf = intf.trim();
			for(Iterator it = monitorsList.iterator(); it.hasNext();)
			{
				String monitorName = (String) it.next();
				String[] monitor = INTF_MONITORS.get(monitorName);
				if(monitor == null)
				{
					continue;
				}
				List series = new ArrayList();
				for(Iterator tIt = tables.iterator(); tIt.hasNext();)
				{
					String query = "select COLLECTIONTIME, " + monitor[0] + " from " + tIt.next() + " s INNER JOIN ManagedObject mo ON s.ID=mo.MOID LEFT JOIN SnmpInterface si ON si.NAME=mo.NAME where mo.NAME=? and DELTATIME>0 and COLLECTIONTIME>=? and COLLECTIONTIME<=? order by COLLECTIONTIME";
					readSeries(query, series, true, intf, new java.sql.Timestamp(params.time.startTime), new java.sql.Timestamp(params.time.endTime));
				}
				if(!series.isEmpty())
				{
					toRet.put(getDisplayName(intf) + " - " + monitorName, series);
				}
			}
		}
		return toRet;
	}

	/**
	 * The values of the polled data that the condition (two parameters) picks, over the period, from the statistics tables that hold it;
	 * with minMax, a summary table's point also carries its minimum and maximum ([time, value, minimum, maximum]).
	 */
	private List getStatsSeries(ReportParams params, String condition, String value1, String value2, boolean minMax)
	{
		// gives the report its period (its "time" parameter) when it has none
		ReportUtil.getTimeBlock(params);
		List series = new ArrayList();
		List tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
		for(Iterator it = tables.iterator(); it.hasNext();)
		{
			String table = (String) it.next();
			boolean summary = minMax && (table.startsWith("STATSDATA_DAILY") || table.startsWith("STATSDATA_HOURLY"));
			String query = "select s.TTIME, s.VAL" + (summary ? ", s.MINVALUE, s.MAXVALUE" : "") + " from " + table + " s INNER JOIN PolledData pd ON s.POLLID=pd.ID where " + condition + " and s.TTIME>=? and s.TTIME<=? order by s.TTIME";
			readSeries(query, series, false, value1, value2, params.time.startTime, params.time.endTime);
		}
		return series;
	}

	private void readSeries(String query, List series, boolean timestamp, Object... values)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			rs = ps.executeQuery();
			while(rs.next())
			{
				long time = timestamp ? rs.getTimestamp(1).getTime() : rs.getLong(1);
				series.add(rs.getMetaData().getColumnCount() > 2 ? Arrays.asList(time, rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)) : Arrays.asList(time, rs.getDouble(2)));
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ReportBuilder: query failed " + query, e);
		}
		finally
		{
			closeAll(rs, ps);
		}
	}

	private String getPolledDataName(String device, String instance)
	{
		return (String) getValue("select NAME from PolledData where AGENT=? and INSTANCE=?", device, instance);
	}

	private Long getMoId(String name)
	{
		Object moId = getValue("select MOID from ManagedObject where NAME=?", name);
		return moId == null ? null : ((Number) moId).longValue();
	}

	/** The managed object's display name; its name when it has none. */
	private String getDisplayName(String name)
	{
		Object displayName = getValue("select DISPLAYNAME from ManagedObject where NAME=?", name);
		return displayName == null ? name : displayName.toString();
	}

	private Object getValue(String query, Object... values)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ReportBuilder: query failed " + query, e);
			return null;
		}
		finally
		{
			closeAll(rs, ps);
		}
	}

	private void closeAll(ResultSet rs, PreparedStatement ps)
	{
		try
		{
			if(rs != null)
			{
				rs.close();
			}
			if(ps != null)
			{
				ps.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The report's period and options, for getCombinedTableReport. */
	public ReportParams params;

	/** The custom report's interfaces' series (its devicelist and monitorList) over its period, with "suffix" the monitors' units. */
	public Map getintfData(com.adventnet.me.opmanager.server.reports.CustomReportParams cs)
	{
		List suffix = new ArrayList();
		Map toRet = getintfData(com.adventnet.me.opmanager.server.reports.CustomReportUtil.getInstance().getReportParams(cs), cs.devicelist, cs.monitorList == null ? new ArrayList() : new ArrayList(Arrays.asList(cs.monitorList.split(","))), suffix);
		toRet.put("suffix", suffix);
		return toRet;
	}

	/** The custom report's interfaces' table: for each "interface - monitor" series its Minimum, Maximum and Average. */
	public Map getintfTableData(com.adventnet.me.opmanager.server.reports.CustomReportParams cs)
	{
		Map toRet = new LinkedHashMap();
		Map series = getintfData(cs);
		series.remove("suffix");
		for(Object entry : series.entrySet())
		{
			Map.Entry e = (Map.Entry) entry;
			toRet.put(e.getKey(), getMinMaxAvg((List) e.getValue()));
		}
		return toRet;
	}

	/** As getintfTableData, with each interface's availability (the share of each state) over the report's period. */
	public Map getintfTableData(com.adventnet.me.opmanager.server.reports.CustomReportParams cs, ReportParams repParams)
	{
		Map toRet = getintfTableData(cs);
		if(cs.devicelist != null)
		{
			getAvailabilityReportData(cs.devicelist.split(","), toRet, repParams, null);
		}
		return toRet;
	}

	/**
	 * The Rx and Tx traffic of the custom report's interfaces over its period; sent as an .xlsx download when a
	 * response is given.
	 */
	public Map getAllTrafficData(javax.servlet.http.HttpServletResponse response, com.adventnet.me.opmanager.server.reports.CustomReportParams cs, String isExport)
	{
		List suffix = new ArrayList();
		Map toRet = getintfData(com.adventnet.me.opmanager.server.reports.CustomReportUtil.getInstance().getReportParams(cs), cs.devicelist, new ArrayList(Arrays.asList("Interface Rx Traffic", "Interface Tx Traffic")), suffix);
		if(response != null)
		{
			generateXLS(cs.reportName == null ? "All Traffic" : cs.reportName, toRet, null, response, false, null, null);
		}
		return toRet;
	}

	private Map getMinMaxAvg(List series)
	{
		double min = 0, max = 0, sum = 0;
		for(int i = 0; i < series.size(); i++)
		{
			List point = (List) series.get(i);
			double value = ((Number) point.get(1)).doubleValue();
			double low = point.size() > 3 ? ((Number) point.get(2)).doubleValue() : value;
			double high = point.size() > 3 ? ((Number) point.get(3)).doubleValue() : value;
			min = i == 0 ? low : Math.min(min, low);
			max = i == 0 ? high : Math.max(max, high);
			sum += value;
		}
		Map values = new LinkedHashMap();
		values.put("Minimum", ReportUtil.getGraphDecimalFormat(min));
		values.put("Maximum", ReportUtil.getGraphDecimalFormat(max));
		values.put("Average", ReportUtil.getGraphDecimalFormat(series.isEmpty() ? 0 : sum / series.size()));
		return values;
	}

	/**
	 * The report as an .xlsx download named after it: the period details (timeProps), then each entry of data
	 * under its name (a series as time and value rows, a table's rows (maps) as their values, a row as name and value).
	 */
	public void generateXLS(String reportName, Map data, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, boolean doAudit, Map timeProps, Map toolTipMap)
	{
		try
		{
			String fName = reportName.replaceAll("[ /\\\\]", "_") + "_" + System.currentTimeMillis() + ".xlsx";
			String fileName = NmsUtil.AIM_ROOT + "temp" + java.io.File.separator + fName;
			writeXLS(reportName, data, timeProps, fileName);
			com.adventnet.me.opmanager.server.util.XLUtil.saveFile(fileName, fName, response, "application/vnd.ms-excel");
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ReportBuilder: cannot export " + reportName, e);
		}
	}

	/** The report as an .xlsx file (fileName), as generateXLS exports it. */
	public void writeXLS(String reportName, Map data, Map timeProps, String fileName) throws Exception
	{
		org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
		org.apache.poi.xssf.usermodel.XSSFSheet sheet = book.createSheet(org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(reportName));
		int rowIndex = 0;
		sheet.createRow(rowIndex++).createCell(0).setCellValue(reportName);
		if(timeProps != null)
		{
			for(Object entry : timeProps.entrySet())
			{
				org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
				row.createCell(0).setCellValue(String.valueOf(((Map.Entry) entry).getKey()));
				row.createCell(1).setCellValue(String.valueOf(((Map.Entry) entry).getValue()));
			}
		}
		java.text.SimpleDateFormat format = ReportUtil.getInstance().getDefaultDateTimeformat();
		for(Object entry : data.entrySet())
		{
			Map.Entry e = (Map.Entry) entry;
			if("suffix".equals(e.getKey()))
			{
				continue;
			}
			rowIndex++;
			sheet.createRow(rowIndex++).createCell(0).setCellValue(String.valueOf(e.getKey()));
			if(e.getValue() instanceof List)
			{
				for(Object point : (List) e.getValue())
				{
					org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
					List pair = point instanceof List ? (List) point : point instanceof Map ? new ArrayList(((Map) point).values()) : Arrays.asList(point);
					for(int c = 0; c < pair.size(); c++)
					{
						Object value = pair.get(c);
						if(c == 0 && value instanceof Long)
						{
							row.createCell(c).setCellValue(format.format(new java.util.Date((Long) value)));
						}
						else if(value instanceof Number)
						{
							row.createCell(c).setCellValue(((Number) value).doubleValue());
						}
						else
						{
							row.createCell(c).setCellValue(String.valueOf(value));
						}
					}
				}
			}
			else if(e.getValue() instanceof Map)
			{
				for(Object value : ((Map) e.getValue()).entrySet())
				{
					org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
					row.createCell(0).setCellValue(String.valueOf(((Map.Entry) value).getKey()));
					row.createCell(1).setCellValue(String.valueOf(((Map.Entry) value).getValue()));
				}
			}
		}
		new java.io.File(fileName).getParentFile().mkdirs();
		new com.adventnet.me.opmanager.server.util.XLUtil().encryptXLSX(book, fileName);
		book.close();
	}

	/**
	 * For each polled data of the instances (quoted, comma separated: 'Device' response time, 'Packet_Loss')
	 * of each device, a row (deviceName, deviceDisplayName, min, max, avg) under the polled data's name.
	 */
	public void getTableReportForPacketLossAndResponseTime(String[] devices, Map<String, List<Map<String, String>>> toReturn, ReportParams params, String instance)
	{
		for(String device : devices)
		{
			for(String inst : instance.split(","))
			{
				inst = inst.trim().replace("'", "");
				String name = getPolledDataName(device, inst);
				if(name == null)
				{
					continue;
				}
				Map values = getMinMaxAvg(getStatsSeries(params, "pd.AGENT=? and pd.INSTANCE=?", device, inst, true));
				Map<String, String> deviceMap = new HashMap<String, String>();
				deviceMap.put("deviceName", device);
				deviceMap.put("deviceDisplayName", getDisplayName(device));
				deviceMap.put("min", (String) values.get("Minimum"));
				deviceMap.put("max", (String) values.get("Maximum"));
				deviceMap.put("avg", (String) values.get("Average"));
				List<Map<String, String>> rows = toReturn.get(name);
				if(rows == null)
				{
					toReturn.put(name, rows = new ArrayList<Map<String, String>>());
				}
				rows.add(deviceMap);
			}
		}
	}

	/** Adds each device's availability (percent of up time) to its row of the combined table, as a column "Availability". */
	public void getCombinedTableReportForAvailability(String[] devices, Map toReturn, ReportParams params, java.util.Set headers, List availList)
	{
		TimeObject tObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
		String column = NmsUtil.GetString("Availability");
		for(String device : devices)
		{
			try
			{
				Long moId = device.matches("\\d+") ? Long.valueOf(device) : getMoId(device);
				if(moId == null)
				{
					continue;
				}
				Properties avail = AvailRepGenerator.getInstance().getAvailData(moId, tObj);
				getRow(toReturn, device).put(column, avail.getProperty("Up time", "0"));
				if(headers != null)
				{
					headers.add(column);
				}
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1, "ReportBuilder: availability of " + device + " not read", e);
			}
		}
	}

	/** Adds each device's average response time / packet loss (polled data of the instances) to its row of the combined table, a column a polled data. */
	public void getCombinedTableReportForPacketLossAndResponseTime(String[] devices, Map toReturn, ReportParams params, String instance, java.util.Set headers)
	{
		Map<String, List<Map<String, String>>> table = new LinkedHashMap<String, List<Map<String, String>>>();
		getTableReportForPacketLossAndResponseTime(devices, table, params, instance);
		for(Map.Entry<String, List<Map<String, String>>> entry : table.entrySet())
		{
			for(Map<String, String> deviceMap : entry.getValue())
			{
				getRow(toReturn, deviceMap.get("deviceName")).put(entry.getKey(), deviceMap.get("avg"));
				if(headers != null)
				{
					headers.add(entry.getKey());
				}
			}
		}
	}

	private Map getRow(Map toReturn, String device)
	{
		Map row = (Map) toReturn.get(device);
		if(row == null)
		{
			toReturn.put(device, row = new LinkedHashMap());
			row.put("deviceName", device);
			row.put("deviceDiplayName", getDisplayName(device));
		}
		return row;
	}

	/**
	 * The combined table of the devices (this builder's params give the period): "result" device name to its
	 * row (deviceName, deviceDiplayName, each monitor's average, the availability and response time/packet loss
	 * when asked: "DevicesAvailability", "ResponseTime", "Packet_Loss"), "headers" the columns.
	 */
	public Map getCombinedTableReport(List moNames, List perfMonitors, List availMonitors)
	{
		Map toReturn = new LinkedHashMap();
		java.util.Set headers = new java.util.TreeSet();
		for(Object name : moNames)
		{
			String device = String.valueOf(name);
			getRow(toReturn, device);
			for(Object monitor : perfMonitors == null ? new ArrayList() : perfMonitors)
			{
				List series = getStatsSeries(params, "pd.AGENT=? and pd.POLICYNAME=?", device, String.valueOf(monitor), false);
				if(!series.isEmpty())
				{
					getRow(toReturn, device).put(String.valueOf(monitor), getMinMaxAvg(series).get("Average"));
					headers.add(String.valueOf(monitor));
				}
			}
		}
		String[] devices = (String[]) moNames.stream().map(String::valueOf).toArray(String[]::new);
		if(availMonitors != null && availMonitors.contains("DevicesAvailability"))
		{
			getCombinedTableReportForAvailability(devices, toReturn, params, headers, availMonitors);
		}
		if(availMonitors != null && (availMonitors.contains("Packet_Loss") || availMonitors.contains("ResponseTime")))
		{
			String instance = (availMonitors.contains("Packet_Loss") && availMonitors.contains("ResponseTime")) ? "'Device','Packet_Loss'" : availMonitors.contains("Packet_Loss") ? "'Packet_Loss'" : "'Device'";
			getCombinedTableReportForPacketLossAndResponseTime(devices, toReturn, params, instance, headers);
		}
		Map resultMap = new HashMap();
		resultMap.put("headers", headers);
		resultMap.put("result", toReturn);
		return resultMap;
	}
}
