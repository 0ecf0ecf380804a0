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
			List series = getStatsSeries(params, "pd.AGENT=? and pd.POLICYNAME=?", device, monitor);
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
				List series = getStatsSeries(params, "pd.AGENT=? and pd.INSTANCE=?", device, inst);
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

	/** The values of the polled data that the condition (two parameters) picks, over the period, from the statistics tables that hold it. */
	private List getStatsSeries(ReportParams params, String condition, String value1, String value2)
	{
		// gives the report its period (its "time" parameter) when it has none
		ReportUtil.getTimeBlock(params);
		List series = new ArrayList();
		List tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
		for(Iterator it = tables.iterator(); it.hasNext();)
		{
			String query = "select s.TTIME, s.VAL from " + it.next() + " s INNER JOIN PolledData pd ON s.POLLID=pd.ID where " + condition + " and s.TTIME>=? and s.TTIME<=? order by s.TTIME";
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
				series.add(Arrays.asList(time, rs.getDouble(2)));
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
}
