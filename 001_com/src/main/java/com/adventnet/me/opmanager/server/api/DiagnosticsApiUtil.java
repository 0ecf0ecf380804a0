/*
 * Serves diagnostics data for a web API. It reads collection and fault-rate statistics from the
 * local database through hand-built SQL or Criteria queries. It also compares table row counts and
 * row contents between this server and each probe by POSTing to the probe's DataComparisonServlet
 * and reading back a serialized map. The class is a lazily created singleton whose constructor
 * fills modulesMap once by reflection. The graph methods group result rows per probe and then per
 * module or event type into series of [time, count] pairs. Probe calls go through getProbeUrl,
 * which picks connection details, then through exeCountInProbe or exeDataInProbe, which print
 * failures and return their starting map.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.ConstructQueryUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.util.CommonUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosticsApiUtil
{
	/**
	 * Fetched in the constructor; this class uses it only to turn Time strings into a millisecond
	 * value in getDataCollectionRowMap.
	 */
	CommonUtil commonUtil = null;
	/**
	 * Created on first use; getInstance is synchronized, so concurrent first calls build only one
	 * instance.
	 */
	private static DiagnosticsApiUtil util = null;
	/**
	 * Maps each int value read from DataTransferID's fields to the field name. It is filled once
	 * by populateModulesMap, and getModulesMap hands out this same map rather than a copy.
	 */
	private Map<Integer, String> modulesMap = new HashMap();

	private DiagnosticsApiUtil()
	{
		this.commonUtil = CommonUtil.getInstance();
		// Field initializers run before the constructor body, so modulesMap already exists when
		// populateModulesMap puts into it.
		populateModulesMap();
	}

	public static synchronized DiagnosticsApiUtil getInstance()
	{
		if (util == null) {
			util = new DiagnosticsApiUtil();
		}
		return util;
	}

	/**
	 * Returns one Properties per DataCollectionStatistics row whose Time lies between the two
	 * bounds, inclusive as SQL BETWEEN is, ordered by Time. Each has x holding the raw Time string
	 * and y holding ActualRowCount as a Long. If the query fails partway, the rows read so far are
	 * returned.
	 */
	public List<Properties> getDataCollectionRowList(String frTime, String toTime)
	{
		ArrayList<Properties> actDataList = new ArrayList();
		ResultSet rs = null;
		// Each bound goes through escapeSql, which doubles any quote; for example 12'00 becomes
		// 12''00 inside the literal.
		String query = "SELECT Time,ActualRowCount FROM DataCollectionStatistics WHERE Time BETWEEN '" + escapeSql(frTime) + "' AND '" + escapeSql(toTime) + "' ORDER BY Time";
		try
		{
			rs = NmsUtil.relapi.query(query);
			// A null result set is treated as no rows, giving an empty list.
			if (rs == null) {
				return actDataList;
			}
			while (rs.next())
			{
				Properties actData = new Properties();
				actData.put("x", rs.getString(1));
				actData.put("y", Long.valueOf(rs.getLong(2)));
				actDataList.add(actData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return actDataList;
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		return actDataList;
	}

	/**
	 * Builds three series from DataCollectionStatistics, one each for types STATSDATA, STRINGDATA
	 * and IFHCRAW, aligned on the same times. There is no time filter, so the whole table is read.
	 */
	public Map<String, ArrayList> getDataCollectionRowMap(String frTime, String toTime)
	{
		Map<String, ArrayList> dataProcessingRateDataMap = new HashMap();
		ArrayList<Properties> pollList = new ArrayList();
		ArrayList<Properties> pollList1 = new ArrayList();
		ArrayList<Properties> pollList2 = new ArrayList();
		// STATSDATA drives the rows through left joins. A time that appears only for the other
		// types is dropped. A missing STRINGDATA or IFHCRAW value comes back as SQL NULL, which
		// getInt reads as 0.
		String query = "select t.Time,t.ActualRowCount,t1.ActualRowCount,T2.ActualRowCount from (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='STATSDATA' ) as t  left join (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='STRINGDATA') as t1 on t.Time=t1.Time left join (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='IFHCRAW') as t2 on t.Time=t2.Time order by time";
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.query(query);
			if (rs == null) {
				return dataProcessingRateDataMap;
			}
			while (rs.next())
			{
				Properties rowProp = new Properties();
				Properties rowProp1 = new Properties();
				Properties rowProp2 = new Properties();
				// x is the helper's millisecond value divided by 1000 with integer division; for
				// example 1700000000500 becomes 1700000000.
				Long time = Long.valueOf(this.commonUtil.timeInMilliseconds(rs.getString(1)) / 1000L);
				rowProp.put("x", time);
				rowProp.put("y", Integer.valueOf(rs.getInt(2)));
				pollList.add(rowProp);
				rowProp1.put("x", time);
				rowProp1.put("y", Integer.valueOf(rs.getInt(3)));
				pollList1.add(rowProp1);
				rowProp2.put("x", time);
				rowProp2.put("y", Integer.valueOf(rs.getInt(4)));
				pollList2.add(rowProp2);
			}
			// All three lists grow together in the loop, so the three keys are either all present
			// or all absent.
			if (!pollList.isEmpty()) {
				dataProcessingRateDataMap.put("STATSDATA (SNMP,WMI,CLI,SCRIPT,SPOLL)", pollList);
			}
			if (!pollList1.isEmpty()) {
				dataProcessingRateDataMap.put("STRINGDATA (SNMP)", pollList1);
			}
			if (!pollList2.isEmpty()) {
				dataProcessingRateDataMap.put("IFHCRAW (INTF)", pollList2);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return dataProcessingRateDataMap;
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		return dataProcessingRateDataMap;
	}

	/**
	 * Deletes the rows that match both the given Time and ActualRowCount. Returns true whenever
	 * the delete call does not throw, even if no row matched, and false after printing the
	 * exception.
	 */
	public boolean deleteDataCollectionRowDetails(String time, String value)
	{
		try
		{
			Criteria cri = new Criteria(new Column("DataCollectionStatistics", "Time"), time, 0).and(new Column("DataCollectionStatistics", "ActualRowCount"), value, 0);
			DataAccess.delete("DataCollectionStatistics", cri);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns a row-count comparison for each table. The result holds tableVsCount (one map per
	 * table with TableName, Central and one entry per queried probe), columnName (the header
	 * order), downList (probes that were not contacted) and info when some contacted probe
	 * returned nothing.
	 */
	public Map getCountComparisionMap()
	{
		int i = 0;
		int size = 0;
		Map toRetMap = new HashMap();
		Map countMapCentral = new TreeMap();
		Map countMapProbe = new TreeMap();
		Map<String, Map> countMap = new TreeMap();
		ArrayList downList = new ArrayList();
		PureServerUtils.getDatabaseName();
		CompareDataUtil cdu = new CompareDataUtil();
		countMapCentral = cdu.getCountCompareDetails();
		Vector prNames = OpmeeHandler.getInstance().getAllProbeNames();
		StringBuilder errProbes = new StringBuilder();
		size = prNames.size();
		ArrayList columnNames = new ArrayList();
		columnNames.add("TableName");
		columnNames.add("Central");
		for (i = 0; i < size; i++)
		{
			String name = (String)prNames.elementAt(i);
			Properties urlProps = getProbeUrl(name);
			// Only probes whose severity property is the string 5 are contacted; every other probe
			// goes to downList.
			if ("5".equals(urlProps.get("severity")))
			{
				countMapProbe = exeCountInProbe(name, urlProps);
				// An empty map is still stored, so that probe appears as a null entry in each row
				// while being left out of columnNames.
				countMap.put(name, countMapProbe);
				if ((countMapProbe == null) || (countMapProbe.isEmpty()))
				{
					errProbes.append(name).append(",");
				}
				else
				{
					columnNames.add(name);
				}
			}
			else
			{
				downList.add(name);
			}
		}
		int len = errProbes.length();
		if (len != 0)
		{
			// Drops the trailing comma; for probes A and B the builder holds A,B, and the list
			// becomes A,B.
			String list = errProbes.toString().substring(0, len - 1);
			toRetMap.put("info", "Error occurred while executing query in " + list);
		}
		toRetMap.put("downList", downList);

		ArrayList tableVsCount = new ArrayList();
		// Rows follow the keys of the central map. A table reported only by a probe is not listed,
		// and a table a probe lacks gives null for that probe. Probe entries go into each row in
		// name order because countMap is a TreeMap, while columnNames keeps the order returned by
		// getAllProbeNames.
		for (Iterator cItr = countMapCentral.keySet().iterator(); cItr.hasNext();)
		{
			String tableName = (String)cItr.next();
			LinkedHashMap dMap = new LinkedHashMap();
			dMap.put("TableName", tableName);
			dMap.put("Central", countMapCentral.get(tableName));
			for (Iterator pItr = countMap.keySet().iterator(); pItr.hasNext();)
			{
				String probeName = (String)pItr.next();
				Map countMapByProbe = countMap.get(probeName);
				dMap.put(probeName, countMapByProbe.get(tableName));
			}
			tableVsCount.add(dMap);
		}
		toRetMap.put("tableVsCount", tableVsCount);
		toRetMap.put("columnName", columnNames);
		return toRetMap;
	}

	/**
	 * Picks connection details for a probe. It takes the first detail entry whose serverStatus is
	 * ACTIVE, and otherwise the first entry. When there are no probe details at all, it returns
	 * empty Properties, which the callers then treat as a probe not to contact.
	 */
	private Properties getProbeUrl(String probeName)
	{
		Properties urlProps = new Properties();
		Map<String, List<Map<String, String>>> probeDetails = OpManagerDBUtil.getInstance().getProbeDetails();
		if (probeDetails.size() > 0)
		{
			List<Map<String, String>> probes = probeDetails.get(probeName);
			boolean isUrlFound = false;
			for (Map<String, String> details : probes)
			{
				if ("ACTIVE".equals(details.get("serverStatus")))
				{
					isUrlFound = true;
					urlProps.setProperty("natProtocol", details.get("natProtocol"));
					urlProps.setProperty("natName", details.get("natName"));
					urlProps.setProperty("natPort", details.get("natPort"));
					urlProps.setProperty("severity", details.get("severity"));
					break;
				}
			}
			if (!isUrlFound)
			{
				// Fallback when no entry is ACTIVE; the probe's list must hold at least one entry.
				Map<String, String> details = probeDetails.get(probeName).get(0);
				urlProps.setProperty("natProtocol", details.get("natProtocol"));
				urlProps.setProperty("natName", details.get("natName"));
				urlProps.setProperty("natPort", details.get("natPort"));
				urlProps.setProperty("severity", details.get("severity"));
			}
			return urlProps;
		}
		return urlProps;
	}

	/**
	 * POSTs with no body to the probe's servlet and reads one object back, used as a map from
	 * table name to count. Any failure is printed and the empty TreeMap is returned, which
	 * getCountComparisionMap reports in its info message.
	 */
	private Map exeCountInProbe(String probeName, Properties p)
	{
		String protocol = p.getProperty("natProtocol");
		String natName = p.getProperty("natName");
		// natPort must be a decimal string; this parse sits outside the try, so a missing or bad
		// port propagates to the caller.
		int natPort = Integer.parseInt(p.getProperty("natPort"));
		Map countMapProbe = new TreeMap();
		HttpURLConnection conn = null;
		try
		{
			// setDefault is JVM-wide, so this authenticator applies to every later URL connection
			// in the process, not only this one.
			Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
			URL url = null;
			if (protocol.equals("http"))
			{
				url = new URL("http", natName, natPort, "/servlet/DataComparisonServlet");
				conn = (HttpURLConnection)url.openConnection();
			}
			else
			{
				// This sets the default verifier for all HTTPS connections opened afterwards in
				// the JVM, not just this one.
				HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
				url = new URL("https", natName, natPort, "/servlet/DataComparisonServlet");
				conn = (HttpURLConnection)url.openConnection();
			}
			conn.setRequestMethod("POST");
			// The authKey header carries the key that the handler returns for this probe name.
			conn.setRequestProperty("authKey", ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(probeName));
			ITOMObjectInputStream ois = new ITOMObjectInputStream(conn.getInputStream());
			try
			{
				ois.setClassName("java.util.TreeMap");
				countMapProbe = (Map)ois.readObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ois.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return countMapProbe;
	}

	/**
	 * Compares one table between central and a probe. On a central or probe fetch failure, a probe
	 * that is not contacted, or identical data, the result holds only a message. Otherwise it
	 * holds columnName plus whichever of the missed-in-central, mismatched and missed-in-probe row
	 * lists are non-empty.
	 */
	public Map getDataComparisionMap(String tableName, String probeName)
	{
		Map toRetMap = new HashMap();
		Map<String, ArrayList> mapProbe = new HashMap();
		Map<String, ArrayList> mapCentral = new HashMap();
		List missedRowCentral = new ArrayList();
		List missedRowProbe = new ArrayList();
		List missMatch = new ArrayList();
		List columnName = new ArrayList();
		ConstructQueryUtil cqu = new ConstructQueryUtil();
		CompareDataUtil cdu = new CompareDataUtil();

		Properties p = getProbeUrl(probeName);
		// The same primary key count is passed to both the probe request and the central query.
		int numPrimaryKey = cqu.getNumPrimary(tableName);
		// The central statement is prepared before the severity check, so it is built even when
		// the probe is not contacted.
		PreparedStatement queryCentral = cqu.getQuery(probeName, tableName);
		if ("5".equals(p.get("severity")))
		{
			mapProbe = exeDataInProbe(probeName, p, tableName, numPrimaryKey);
			mapCentral = cdu.queryCentral(queryCentral, numPrimaryKey);
			if ((mapCentral == null) || (mapCentral.isEmpty()))
			{
				toRetMap.put("message", NmsUtil.GetString("Error occurred while getting data from Central"));
				return toRetMap;
			}
			if ((mapProbe == null) || (mapProbe.isEmpty()))
			{
				toRetMap.put("message", NmsUtil.GetString("Error occurred while getting data from probe"));
				return toRetMap;
			}
			// Column headers come from the central result's column entry.
			columnName = (List)mapCentral.get("column");
			missMatch = cdu.compareProbeMissmatch(mapProbe, mapCentral);
			// Argument order sets the direction: probe then central feeds Rows_Missed_In_Central,
			// and the reverse order on the next line feeds Rows_Missed_In_Probe.
			missedRowCentral = cdu.getCompareDetails(mapProbe, mapCentral);
			missedRowProbe = cdu.getCompareDetails(mapCentral, mapProbe);
			if ((missMatch.isEmpty()) && (missedRowCentral.isEmpty()) && (missedRowProbe.isEmpty()))
			{
				toRetMap.put("message", NmsUtil.GetString("webclient.support.diagnostics.sametables"));
				return toRetMap;
			}
			toRetMap.put("columnName", columnName);
			if (!missedRowCentral.isEmpty()) {
				toRetMap.put("Rows_Missed_In_Central", missedRowCentral);
			}
			if (!missMatch.isEmpty()) {
				toRetMap.put("Rows_Mismatched", missMatch);
			}
			if (!missedRowProbe.isEmpty()) {
				toRetMap.put("Rows_Missed_In_Probe", missedRowProbe);
			}
		}
		else
		{
			toRetMap.put("message", NmsUtil.GetString("webclient.support.diagnostics.probedown"));
		}
		return toRetMap;
	}

	/**
	 * Works like exeCountInProbe, but it also writes a form body naming the table and key count
	 * and sends the URL-encoded probe name as a header. It reads a map back and returns an empty
	 * HashMap when the request fails.
	 */
	private Map exeDataInProbe(String probeName, Properties p, String tableName, int numPrimaryKey)
	{
		String protocol = p.getProperty("natProtocol");
		String natName = p.getProperty("natName");
		int natPort = Integer.parseInt(p.getProperty("natPort"));
		Map<String, ArrayList> dataMapProbe = new HashMap();
		HttpURLConnection conn = null;
		try
		{
			Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
			URL url = null;
			if (protocol.equals("http"))
			{
				url = new URL("http", natName, natPort, "/servlet/DataComparisonServlet");
				conn = (HttpURLConnection)url.openConnection();
			}
			else
			{
				HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
				url = new URL("https", natName, natPort, "/servlet/DataComparisonServlet");
				conn = (HttpURLConnection)url.openConnection();
			}
			// Form body, for example operation=compare&tableName=Events&numPrimaryKey=2.
			String params = "operation=compare&tableName=" + tableName + "&numPrimaryKey=" + numPrimaryKey;

			conn.setRequestProperty("authKey", ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(probeName));
			conn.setRequestProperty("probeName", URLEncoder.encode(probeName, "UTF-8"));
			// Output must be enabled before getOutputStream; the body is written and closed before
			// getInputStream, so the request is complete before the reply is read.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			out.write(params);
			out.flush();
			out.close();
			ITOMObjectInputStream ois = new ITOMObjectInputStream(conn.getInputStream());
			try
			{
				ois.setClassName("java.util.HashMap");
				dataMapProbe = (Map)ois.readObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ois.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dataMapProbe;
	}

	/**
	 * Dispatches on the graphType request parameter. ModuleLoad and Table select
	 * DataCollectionStatistics TYPE 1 and 2, Event reads FaultRate, and any other value returns
	 * null. A missing graphType makes the string switch throw a NullPointerException.
	 */
	public Map getDataCollectionRateForCentral(HttpServletRequest request, Timestamp startTime, Timestamp endTime)
	{
		int type = 1;

		String graphType = request.getParameter("graphType");

		String probe = request.getParameter("probe");

		String module = request.getParameter("module");
		switch (graphType)
		{
		case "ModuleLoad":
			type = 1;
			break;
		case "Table":
			type = 2;
			break;
		case "Event":
			return getFaultRateGraphData(probe, module, startTime, endTime);
		default:
			return null;
		}
		return getDataCollectionRowDetailsData(probe, module, type, startTime, endTime);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads FaultRate rows in the time range, optionally filtered by probe and event type, where
	 * All means no filter. Returns a map from probe name to a list of series, one per event type.
	 * Each series is a map of seriesname and data, where data lists [epoch millis, COUNT] arrays
	 * in time order because the query orders by TIME.
	 */
	private Map<String, List> getFaultRateGraphData(String probe, String module, Timestamp startTime, Timestamp endTime)
	{
		ResultSet rs = null;
		Map<String, List> toReturn = new HashMap();
		String criteria = "";
		String header = "PROBENAME";
		String series = "EVENTTYPE";
		if (!"All".equals(probe)) {
			// Each filter ends in AND so the fixed clause can follow; with both filters the WHERE
			// reads PROBENAME='p' AND EVENTTYPE='e' AND TIME BETWEEN ...
			criteria = " PROBENAME='" + escapeSql(probe) + "' AND ";
		}
		if (!"All".equals(module))
		{
			criteria = criteria + " EVENTTYPE='" + escapeSql(module) + "' AND ";
			header = "EVENTTYPE";
			series = "PROBENAME";
		}
		// The timestamps are placed in quotes in their toString form.
		String qry = "SELECT * FROM FaultRate WHERE " + criteria + " TIME BETWEEN '" + startTime + "' AND '" + endTime + "' ORDER BY TIME";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getFaultRateGraphData : query to execute : " + qry, 3);
		try
		{
			rs = NmsUtil.relapi.query(qry);
			Map tempMap = new HashMap();
			Map dataMap = null;
			while (rs.next())
			{
				String probeName = rs.getString("PROBENAME");
				String moduleName = rs.getString("EVENTTYPE");
				// Groups by probe name, then by event type; the maps are put back on each row so
				// that newly created ones are stored.
				if (tempMap.containsKey(probeName)) {
					dataMap = (Map)tempMap.get(probeName);
				} else {
					dataMap = new HashMap();
				}
				List dataList = null;
				if (dataMap.containsKey(moduleName)) {
					dataList = (List)dataMap.get(moduleName);
				} else {
					dataList = new ArrayList();
				}
				Object[] dArr = new Object[2];
				dArr[0] = Long.valueOf(rs.getTimestamp("TIME").getTime());
				dArr[1] = Integer.valueOf(rs.getInt("COUNT"));
				dataList.add(dArr);

				dataMap.put(moduleName, dataList);
				tempMap.put(probeName, dataMap);
			}
			// Flattens the grouping into series lists. HashMap iteration gives no fixed order of
			// probes or series.
			Iterator itr = tempMap.keySet().iterator();
			while (itr.hasNext())
			{
				String probeName = (String)itr.next();
				Map seriesMap = (Map)tempMap.get(probeName);
				Iterator dIter = seriesMap.keySet().iterator();
				List seriesData = new ArrayList();
				while (dIter.hasNext())
				{
					String moduleName = (String)dIter.next();
					List tempList = (List)seriesMap.get(moduleName);

					Map map = new HashMap();
					map.put("seriesname", moduleName);
					map.put("data", tempList);
					seriesData.add(map);
				}
				toReturn.put(probeName, seriesData);
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getFaultRateGraphData : toReturn : " + toReturn, 4);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception localException2) {}
		}
		return toReturn;
	}

	/**
	 * Uses the same grouping and output shape as getFaultRateGraphData, but over
	 * DataCollectionStatistics restricted to one TYPE. Rows are keyed by PROBENAME then MODULE,
	 * with COLLECTIONTIME as the x value.
	 */
	private Map<String, List> getDataCollectionRowDetailsData(String probe, String module, int type, Timestamp startTime, Timestamp endTime)
	{
		ResultSet rs = null;
		Map<String, List> toReturn = new HashMap();
		String header = "PROBENAME";
		String series = "MODULE";

		// type is an int and goes in unquoted; for example type 2 with probe p gives TYPE=2 AND
		// PROBENAME='p' AND COLLECTIONTIME BETWEEN ...
		String criteria = " TYPE=" + type + " AND ";
		if (!"All".equals(probe)) {
			criteria = criteria + " PROBENAME='" + escapeSql(probe) + "' AND ";
		}
		if (!"All".equals(module))
		{
			criteria = criteria + " MODULE = '" + escapeSql(module) + "' AND ";
			header = "MODULE";
			series = "PROBENAME";
		}
		String qry = "SELECT PROBENAME,MODULE,COLLECTIONTIME,COUNT FROM DataCollectionStatistics WHERE " + criteria + " COLLECTIONTIME BETWEEN '" + startTime + "' AND '" + endTime + "' ORDER BY COLLECTIONTIME";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getDataCollectionRowDetailsData : query to execute : " + qry, 3);
		try
		{
			rs = NmsUtil.relapi.query(qry);
			Map tempMap = new HashMap();
			Map dataMap = null;
			while (rs.next())
			{
				String probeName = rs.getString("PROBENAME");
				String moduleName = rs.getString("MODULE");
				if (tempMap.containsKey(probeName)) {
					dataMap = (Map)tempMap.get(probeName);
				} else {
					dataMap = new HashMap();
				}
				List dataList = null;
				if (dataMap.containsKey(moduleName)) {
					dataList = (List)dataMap.get(moduleName);
				} else {
					dataList = new ArrayList();
				}
				Object[] dArr = new Object[2];
				dArr[0] = Long.valueOf(rs.getTimestamp("COLLECTIONTIME").getTime());
				dArr[1] = Integer.valueOf(rs.getInt("COUNT"));
				dataList.add(dArr);

				dataMap.put(moduleName, dataList);
				tempMap.put(probeName, dataMap);
			}
			Iterator itr = tempMap.keySet().iterator();
			while (itr.hasNext())
			{
				String probeName = (String)itr.next();
				Map seriesMap = (Map)tempMap.get(probeName);
				Iterator dIter = seriesMap.keySet().iterator();
				List seriesData = new ArrayList();
				while (dIter.hasNext())
				{
					String moduleName = (String)dIter.next();
					List tempList = (List)seriesMap.get(moduleName);

					Map map = new HashMap();
					map.put("seriesname", moduleName);
					map.put("data", tempList);
					seriesData.add(map);
				}
				toReturn.put(probeName, seriesData);
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getDataCollectionRowDetailsData : toReturn : " + toReturn, 4);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception localException2) {}
		}
		return toReturn;
	}

	/**
	 * Fetches all DataCollectionRate columns for PROTOCOL NCM, with COLLECTIONTIME compared
	 * against startTime and endTime, as one DataObject. Errors propagate as DataAccessException.
	 */
	public DataObject getNCMBackupRateDO(Timestamp startTime, Timestamp endTime)
		throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("DataCollectionRate"));
		sq.addSelectColumn(new Column("DataCollectionRate", "*"));
		Criteria crit1 = new Criteria(new Column("DataCollectionRate", "COLLECTIONTIME"), startTime, 4, false);
		Criteria crit2 = new Criteria(new Column("DataCollectionRate", "COLLECTIONTIME"), endTime, 6, false);
		Criteria crit3 = new Criteria(new Column("DataCollectionRate", "PROTOCOL"), "NCM", 0, false);
		sq.setCriteria(crit1.and(crit2).and(crit3));
		return DataAccess.get(sq);
	}

	/**
	 * Same query shape as getNCMBackupRateDO, but over FAFlowRate and without a protocol filter.
	 */
	public DataObject getFAFlowRateDO(Timestamp startTime, Timestamp endTime)
		throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("FAFlowRate"));
		sq.addSelectColumn(new Column("FAFlowRate", "*"));
		Criteria crit1 = new Criteria(new Column("FAFlowRate", "COLLECTIONTIME"), startTime, 4, false);
		Criteria crit2 = new Criteria(new Column("FAFlowRate", "COLLECTIONTIME"), endTime, 6, false);
		sq.setCriteria(crit1.and(crit2));
		return DataAccess.get(sq);
	}

	/**
	 * Reads every declared field of DataTransferID as an int. For a static field, the object
	 * argument to getInt is ignored. The first field that cannot be read as an int stops the loop
	 * and keeps the entries added so far. Fields sharing a value keep the name read last.
	 */
	private void populateModulesMap()
	{
		Field[] fields = DataTransferID.class.getDeclaredFields();
		try
		{
			for (Field field : fields) {
				this.modulesMap.put(Integer.valueOf(field.getInt(DataTransferID.class)), field.getName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Map<Integer, String> getModulesMap()
	{
		return this.modulesMap;
	}

	/**
	 * Returns the choices for the module filter: field names from modulesMap for ModuleLoad,
	 * lookup table names for Table, event types for Event, and an empty list for anything else. A
	 * null module makes the switch throw.
	 */
	public List<String> getDCRModuleList(HttpServletRequest request)
	{
		String module = request.getParameter("module");

		switch (module)
		{
		case "ModuleLoad":
			return new ArrayList(this.modulesMap.values());
		case "Table":
			return getLookupTableNameList();
		case "Event":
			return getEventTypeList();
		}
		return Collections.emptyList();
	}

	/**
	 * Distinct LOOKUPTABLENAME values from MetaTable, sorted by the query; on failure the list
	 * holds whatever was read.
	 */
	public List<String> getLookupTableNameList()
	{
		List<String> tableList = new ArrayList();
		String query = "SELECT DISTINCT LOOKUPTABLENAME FROM MetaTable ORDER BY LOOKUPTABLENAME";
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.query(query);
			while (rs.next()) {
				tableList.add(rs.getString("LOOKUPTABLENAME"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException localSQLException1) {}
		}
		return tableList;
	}

	/**
	 * Distinct EVENTTYPE values from FaultRate, sorted by the query; on failure the list holds
	 * whatever was read.
	 */
	public List<String> getEventTypeList()
	{
		List<String> evtTypeList = new ArrayList();
		String query = "SELECT DISTINCT EVENTTYPE FROM FaultRate ORDER BY EVENTTYPE";
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.query(query);
			while (rs.next()) {
				evtTypeList.add(rs.getString("EVENTTYPE"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException localSQLException1) {}
		}
		return evtTypeList;
	}

	/**
	 * Builds one graph over all probes and modules for the range made from t1 and t2.
	 * ModulesLoaded uses TYPE 1, ArchivedData uses TYPE 2 and EventsReceived reads FaultRate. The
	 * single entry is keyed by graphType, and the result is empty for any other name.
	 */
	public Map<String, Map<String, List>> getDataCollectionGraphsForCentral(long t1, long t2, String graphType)
	{
		Timestamp startTime = new OpManagerTimeStamp(t1);
		Timestamp endTime = new OpManagerTimeStamp(t2);
		int type = 0;

		String probe = "All";

		String module = "All";
		Map<String, Map<String, List>> toRet = new LinkedHashMap();
		try
		{
			switch (graphType)
			{
			case "ModulesLoaded":
				type = 1;
				toRet.put("ModulesLoaded", getDataCollectionRowDetailsData(probe, module, type, startTime, endTime));
				break;
			case "EventsReceived":
				toRet.put("EventsReceived", getFaultRateGraphData(probe, module, startTime, endTime));
				break;
			case "ArchivedData":
				type = 2;
				toRet.put("ArchivedData", getDataCollectionRowDetailsData(probe, module, type, startTime, endTime));
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Resolves the graph range into startTime and endTime longs in the returned map. period
	 * defaults to twfourhours. For custom, startDate and endDate are parsed with the pattern
	 * dd/MM/yyyy HH:mm and passed to getTimeForGraph.
	 */
	public Map getStartAndEndTime(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	{
		Map toRet = new HashMap();
		APIUtil apiutil = APIUtil.getInstance();
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date startDate = null;
			Date endDate = null;
			long t1 = 0L;
			long t2 = 0L;
			String period = request.getParameter("period");
			if (period == null) {
				period = "twfourhours";
			}
			if (period.equals("custom"))
			{
				String[] param = { "startDate", "endDate" };
				List errList = apiutil.getMissingParams(request, param);
				// Missing parameters are reported with code 5003 and empty ones with code 5006
				// through getResponseData.
				if (!errList.isEmpty())
				{
					params.resp.prop.put("params", apiutil.getListAsString(errList));
					params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				}
				List emptyList = apiutil.getEmptyParams(request, param);
				if (!emptyList.isEmpty())
				{
					params.resp.prop.put("params", apiutil.getListAsString(emptyList));
					params.resp.sendResponse(response, getResponseData(params.resp, 5006));
				}
				// A parse failure or null date lands in the catch, and toRet stays empty because
				// the puts come after.
				startDate = formatter.parse(request.getParameter("startDate"));
				endDate = formatter.parse(request.getParameter("endDate"));

				Map timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
				t1 = Long.valueOf(timeProps.get("startTime").toString()).longValue();
				t2 = Long.valueOf(timeProps.get("endTime").toString()).longValue();
			}
			else
			{
				Map timeProps = APIUtil.getInstance().getTimeForGraph(period);
				t1 = Long.valueOf(timeProps.get("startTime").toString()).longValue();
				t2 = Long.valueOf(timeProps.get("endTime").toString()).longValue();
			}
			toRet.put("startTime", Long.valueOf(t1));
			toRet.put("endTime", Long.valueOf(t2));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Formats the localized message for code 5003 (missing) or 5006 (empty) using the params list
	 * stored in resp.prop. Any other code passes a null message to getErrorResponse.
	 */
	private String getResponseData(APIResponse resp, int respCode)
	{
		String msg = null;
		switch (respCode)
		{
		case 5003:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[] { resp.prop.get("params") });

			break;
		case 5006:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), new Object[] { resp.prop.get("params") });
		}
		return resp.getErrorResponse(respCode, msg);
	}
}
