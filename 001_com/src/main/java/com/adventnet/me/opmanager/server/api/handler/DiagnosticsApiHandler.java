/*
 * Serves the diagnostics and self-monitoring endpoints. Each public method that takes (params,
 * request, response) reads request parameters, gathers data through the DiagnosticsApiUtil and
 * SystemInfoUtil singletons or through SQL text it builds and runs with NmsUtil.relapi.query, and
 * writes JSON back through params.resp. Polling-rate charts are built from the DataCollectionRate
 * table as lists of series maps holding yaxiscolumnorder, seriesname and data. The data-collection
 * failure report is a fixed chain: expected counts create the rows of a shared pollingStats map
 * and result list, success and failure queries then overwrite counts in those rows, and a last
 * pass clamps the counts and derives the not-polled count. Self-monitoring settings are read from
 * and written to SM_POLL PolledData objects, their thresholds and the self-monitoring
 * configuration, while database statistics are cached per handler instance for ten minutes.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.fa.server.lc.FAFlowRate;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.diagnostics.DataCollectionRate;
import com.calvodex.opmanager.server.diagnostics.GenerateThreadDump;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The util field used for mapToJSON, listToJSON and JSONObjectToMap is not declared here, so it
 * comes from DefaultAPIHandler. The annotation covers the raw Map, List and Vector casts used
 * throughout.
 */
@SuppressWarnings("unchecked")
public class DiagnosticsApiHandler extends DefaultAPIHandler {

	public DiagnosticsApiUtil diagUtil;
	/**
	 * Read once when the handler is built. It decides whether Pgsql self-monitors are listed, and
	 * whether database statistics, the MSSQL details and the query-store actions are offered.
	 */
	private boolean isPgsqlDB = OpmCommonUtil.getInstance().isPgsqlDB();
	private SystemInfoUtil infoUtil;
	/**
	 * Cache for getDatabaseStatistics with two keys: "stats" holds the last query result and
	 * "lastUpdated" the millisecond time it was fetched. It lives as long as this handler
	 * instance, so every request served by the same instance shares it.
	 */
	private Map databaseStatistics;
	private DataCollectionAudit dataCollectionAudit;
	private int monitorsByInstanceCount_top = 10;

	/**
	 * Only looks up singletons; nothing is queried until an endpoint method runs.
	 */
	public DiagnosticsApiHandler() {
		this.diagUtil = DiagnosticsApiUtil.getInstance();
		this.infoUtil = SystemInfoUtil.getInstance();
		this.databaseStatistics = new HashMap();
		this.dataCollectionAudit = DataCollectionAudit.getInstance();
	}

	/**
	 * The fromTime and toTime parameters go through unparsed and may be null. The result is stored
	 * in params.resp.prop under "DataCollectionRowMap", the key handed to the following response
	 * call, so the key and that call must change together.
	 */
	public void getDataCollectionRow(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String fromTime = request.getParameter("fromTime");
		final String toTime = request.getParameter("toTime");

		params.resp.prop.put("DataCollectionRowMap",
				DiagnosticsApiUtil.getInstance().getDataCollectionRowMap(fromTime, toTime));
		params.resp.getDataCollectionRowResponse(params, request, response);
	}
	

	/**
	 * Same pattern as getDataCollectionRow, but the rows come back as a list and are stored under
	 * "CollectionRowList" for getDataCollectionRowListResponse.
	 */
	public void getDataCollectionRowAsList(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String fromTime = request.getParameter("fromTime");
		final String toTime = request.getParameter("toTime");

		params.resp.prop.put("CollectionRowList",
				DiagnosticsApiUtil.getInstance().getDataCollectionRowList(fromTime, toTime));
		params.resp.getDataCollectionRowListResponse(params, request, response);
	}
	

	/**
	 * The raw time and value parameters identify the row for deleteDataCollectionRowDetails. Only
	 * its boolean result is reported, as a localized success or failure text placed in
	 * "operationStatus".
	 */
	public void deleteDataCollectionRow(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String time = request.getParameter("time");
		final String value = request.getParameter("value");

		final boolean isSuccess = this.diagUtil.deleteDataCollectionRowDetails(time, value);

		String message = isSuccess ? NmsUtil.GetString("webclient.diarep.rowdel.success")
				: NmsUtil.GetString("webclient.diarep.rowdel.failure");
		params.resp.prop.setProperty("operationStatus", message);

		params.resp.deleteDataCollectionRowResponse(params, request, response);
	}

	/**
	 * The time window comes from diagUtil.getStartAndEndTime as a map whose "startTime" and
	 * "endTime" are Long milliseconds. Unboxing them requires both keys to be present.
	 */
	public void getDataCollectionRate(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final Map startAndEndTimeMap = (HashMap) this.diagUtil.getStartAndEndTime(params, request, response);
		final long t1 = ((Long) startAndEndTimeMap.get("startTime"));
		final long t2 = ((Long) startAndEndTimeMap.get("endTime"));

		final Timestamp startTime = new OpManagerTimeStamp(t1);
		final Timestamp endTime = new OpManagerTimeStamp(t2);

		final List toRet = new ArrayList();
		Object data = null;

		Map map = null;

		// Server role 1 hands the whole chart to getDataCollectionRateForCentral and sends its
		// map. Every other role builds one chart entry per protocol label from the local
		// DataCollectionRate table.
		if (NmsUtil.getServerRole() == 1) {
			map = this.diagUtil.getDataCollectionRateForCentral(request, startTime, endTime);
			params.resp.sendResponse(response, this.util.mapToJSON(map));
		} else {
			// Each label becomes one entry whose data is the four-series list from
			// getDataCollectionRateData. SNMP expands to SNMP, SNMP_BULK and INTF, and ALL expands
			// to SNMP_BULK plus every other label, so INTF rows are counted in the ALL, SNMP and
			// INTF entries alike. Any other label queries only itself.
			final String[] protocols = { "ALL", "SNMP", "WMI", "CLI", "SPOLL", "INTF", "VIWMI","VIWebService", "XenService" };
			for (final String protocol : protocols) {
				String[] protocolArr = { protocol };
				if (protocol.equals("SNMP")) {
					protocolArr = new String[] { "SNMP", "SNMP_BULK", "INTF" };
				} else if (protocol.equals("ALL")) {
					protocolArr = new String[] { "SNMP", "SNMP_BULK", "INTF", "WMI", "CLI", "SPOLL", "VIWMI","VIWebService", "XenService" };
				}

				data = this.getDataCollectionRateForProtocol(protocolArr, startTime, endTime);
				map = new HashMap();
				// new int[1] is a one-element array holding 0, so here yaxiscolumnorder serialises
				// as an array, unlike the plain 0 put by fetchPollRateData.
				map.put("yaxiscolumnorder", new int[1]);
				map.put("seriesname", protocol);
				map.put("data", data);
				toRet.add(map);
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRate: respMap : " + toRet, 4);
			params.resp.sendResponse(response, this.util.listToJSON(toRet));
		}
	}

	
	  /**
	   * Turns millisecond bounds into timestamps and returns one series per protocol label. Each
	   * point is [collection time in ms, actual polls per second] from
	   * getActualPollsRateForProtocol. Any exception is printed and the list is returned with the
	   * series already added, so callers may get fewer entries than labels.
	   */
	  public List fetchPollRateData(long t1 , long t2 ) { 
	    final	Timestamp startTime = new OpManagerTimeStamp(t1); final Timestamp
	        endTime = new OpManagerTimeStamp(t2); final String[] protocols = { "ALL",
	        "SNMP", "WMI", "CLI", "SPOLL", "INTF", "VIWMI","XenService", "VIWebService", "PrismAPI"};
	        final List list = new ArrayList(); Map map = null;
	  
	          try{
	          
	        for (final String protocol : protocols) { 
	        	String[] protocolArr = { protocol }; 
	          // The expansion rules differ from getDataCollectionRate. VIWMI here also takes
	          // VIWebService rows, VIWebService and PrismAPI have their own series, and ALL covers
	          // SNMP, SNMP_BULK, INTF, WMI, SPOLL, CLI, VIWMI, XenService and PrismAPI.
	          if (protocol.equals("SNMP")) { protocolArr = new String[] { "SNMP",
	          "SNMP_BULK", "INTF" }; } else if (protocol.equals("ALL")) { protocolArr
	          = new String[] { "SNMP", "SNMP_BULK", "INTF", "WMI", "SPOLL", "CLI", "VIWMI", "XenService", "PrismAPI"}; } else if
	          (protocol.equals("VIWMI")) { protocolArr = new String[] { "VIWMI", "VIWebService" }; }
	  
	        		   List list1 = this.getActualPollsRateForProtocol(protocolArr, startTime,endTime); 
	        		   map = new HashMap();
	        		   // Only the ALL series gets a localized display name; every other series is
	        		   // named by its protocol string.
	        		   String protocolDisplayName = protocol.equals("ALL") ?
					   	NmsUtil.GetString("widget.status.all") : protocol; 
			  		    map.put("yaxiscolumnorder", 0);
					    map.put("seriesname", protocolDisplayName); 
					    map.put("data", list1); 
				      list.add(map); }
					  OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRate: data : " + list, 4);
	                  }
	          catch(Exception e) { 
	        	  e.printStackTrace(); 
	          }
	          
		return list; 
	 }
	 

	/**
	 * Returns the four-series chart data for the given protocols, with each point summed across
	 * those protocols per collection time. It returns null when the query or the reading fails,
	 * after logging the exception.
	 */
	private Object getDataCollectionRateForProtocol(final String[] protocolArr, final Timestamp startTime, final Timestamp endTime) {
		ResultSet rs = null;
		try {
			final StringBuilder sb = new StringBuilder();
			// Builds the quoted IN list and then drops the last comma, so {"WMI","CLI"} becomes
			// 'WMI','CLI'. The array must hold at least one name: with none, lastIndexOf returns
			// -1, deleteCharAt throws, and the method returns null through the catch.
			for (final String protocol : protocolArr) {
				sb.append("'").append(protocol).append("',");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			
			// Both bounds are inclusive and are embedded through Timestamp.toString. Grouping and
			// ordering by COLLECTIONTIME give one ascending row per collection time, which
			// getDataCollectionRateData turns into points in that order.
			String qry = "select COLLECTIONTIME, SUM(EXPECTEDPOLLS) AS EXPECTEDPOLLS, SUM(SUCCESSCOUNT) AS SUCCESSCOUNT, SUM(FAILURECOUNT) AS FAILURECOUNT, SUM(NOTPOLLEDCOUNT) AS NOTPOLLEDCOUNT from DataCollectionRate where PROTOCOL in ("
					+ sb.toString() + ") and COLLECTIONTIME >= '" + startTime
					+ "'  and COLLECTIONTIME <= '" + endTime
					+ "' group by COLLECTIONTIME order by COLLECTIONTIME";
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRateForProtocol: query to execute : " + qry,3);
			
			rs = NmsUtil.relapi.query(qry);
			final Object obj = this.getDataCollectionRateData(rs);

			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRateForProtocol : protocolList : " + obj,4);
			
			return obj;
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		} finally {
			// The result set is closed in finally, so it is released both on success and after a
			// logged failure; a failure to close is ignored.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex2) {
			}
		}
		return null;
	}

	/**
	 * Creates the four series first, each holding a reference to its own list, so all four are
	 * returned with empty data when the result set has no rows. seriesNames and columns are
	 * matched by index, so reordering one array requires reordering the other.
	 */
	private Object getDataCollectionRateData(final ResultSet rs) throws Exception {
		final List<Map> data = new ArrayList<Map>();
		final String[] seriesNames = { "Expected Polling Count", "Success Polling Count", "Failed Polling Count","Not Polled Count"};
		final String[] columns = { "EXPECTEDPOLLS", "SUCCESSCOUNT", "FAILURECOUNT", "NOTPOLLEDCOUNT"};
		final List[] list = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
		
		Map map = null;
		List list1 = null;

		for (int i = 0; i < seriesNames.length; ++i) {
			map = new HashMap();
			map.put("yaxiscolumnorder", new int[1]);
			map.put("seriesname", seriesNames[i]);
			map.put("data", list[i]);
			data.add(map);
		}

		// Each row adds one [time, count] point to every series. A row at time T with
		// EXPECTEDPOLLS 120, SUCCESSCOUNT 100, FAILURECOUNT 15 and NOTPOLLEDCOUNT 5 yields
		// [T,120], [T,100], [T,15] and [T,5]. A null count reads as 0 through getInt.
		while (rs.next()) {
			final Long collectionTime = rs.getTimestamp("COLLECTIONTIME").getTime();
			for (int i = 0; i < columns.length; ++i) {
				list1 = new ArrayList();
				list1.add(collectionTime);
				list1.add(rs.getInt(columns[i]));
				list[i].add(list1);
			}
		}
		return data;
	}

	/**
	 * Returns [collection time in ms, polls per second] points for the protocols, summed across
	 * them per collection time. On any exception the trace is printed and the points gathered so
	 * far are returned, possibly an empty list. The IN-list rules of
	 * getDataCollectionRateForProtocol apply here too.
	 */
	private List getActualPollsRateForProtocol(final String[] protocolArr, final Timestamp startTime, final Timestamp endTime) {
		final List actualPollsList = new ArrayList();
		ResultSet rs = null;
		try {
			final StringBuilder sb = new StringBuilder();
			for (final String protocol : protocolArr) {
				sb.append("'").append(protocol).append("',");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			String qry = "select COLLECTIONTIME, SUM(ACTUALPOLLS) AS ACTUALPOLLS from DataCollectionRate where PROTOCOL in ("+ sb.toString() + ") and COLLECTIONTIME >= '" + startTime
					+ "'  and COLLECTIONTIME <= '" + endTime
					+ "' group by COLLECTIONTIME order by COLLECTIONTIME";
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getActualPollsRateForProtocol: query to execute : " + qry,3);
			
			  rs = NmsUtil.relapi.query(qry);	  
			  // The collection interval is in milliseconds, and dividing by 1000 gives seconds, so
			  // with a 3600000 ms interval 7200 actual polls become 2 per second. The
			  // Integer-by-long division truncates, so 1000 polls in that hour report 0. An
			  // interval under one second gives a zero divisor, and the exception ends the loop
			  // through the catch.
			  long periodInSeconds = DataCollectionRate.getTimeInterval() / 1000L;			  
			  List list = null; while (rs.next())
			  { Long collectionTime = rs.getTimestamp("COLLECTIONTIME").getTime();
			  Integer actualPolls = rs.getInt("ACTUALPOLLS"); list = new
			   ArrayList(); list.add(collectionTime); list.add(actualPolls /
			   periodInSeconds); actualPollsList.add(list); }
	 		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getActualPollsRateForProtocol: actualPollsList : " + actualPollsList, 4); 
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex2) {
			}
		}
		return actualPollsList;
	}

	/**
	 * Reads NCM backup rows from the DataObject returned by getNCMBackupRateDO and returns three
	 * series: expected, success and failure. Each point is an Object[] of {time in ms, count}, in
	 * the order the DataObject yields its rows. A failure is logged, and the points already added
	 * are still returned.
	 */
	public List<Map> getNCMBackupRate(final Timestamp startTime, final Timestamp endTime) {

		final List<Map> ncmList = new ArrayList<Map>();
		final List expRateList = new ArrayList();
		final List successRateList = new ArrayList();
		final List failureRateList = new ArrayList();

		// The keys are resource keys that become the localized series names at the end. Because
		// this is a HashMap, the order of the three series in the result is not fixed.
		final Map<String, List> backupRate = new HashMap<String, List>();
		backupRate.put("webclient.ExpectedBackupRate", expRateList);
		backupRate.put("webclient.SuccessBackupRate", successRateList);
		backupRate.put("webclient.FailureBackupRate", failureRateList);

		try {
			final DataObject dataObj = this.diagUtil.getNCMBackupRateDO(startTime, endTime);
			final Iterator<Row> ite = dataObj.getRows("DataCollectionRate");

			while (ite.hasNext()) {
				final Row row = ite.next();

				// The casts require COLLECTIONTIME to be a Timestamp and the counts to be Integer
				// objects in the row. A null COLLECTIONTIME throws and stops reading through the
				// catch.
				final Long collectionTime = ((Timestamp) row.get("COLLECTIONTIME")).getTime();
				final Integer expectedRate = (Integer) row.get("EXPECTEDPOLLS");
				final Integer successRate = (Integer) row.get("SUCCESSCOUNT");
				final Integer failureRate = (Integer) row.get("FAILURECOUNT");

				final Object[] expecRate = { collectionTime, expectedRate };
				expRateList.add(expecRate);

				final Object[] succesRate = { collectionTime, successRate };
				successRateList.add(succesRate);

				final Object[] failRate = { collectionTime, failureRate };
				failureRateList.add(failRate);

			}
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}

		// Runs even after a failure above, so the caller always receives the three series,
		// possibly with empty data.
		for (final Map.Entry<String, List> backupRateEntry : backupRate.entrySet()) {
			final Map ncmBackupRate = new HashMap();
			ncmBackupRate.put("yaxiscolumnorder", 0);
			ncmBackupRate.put("seriesname", NmsUtil.GetString(backupRateEntry.getKey()));
			ncmBackupRate.put("data", backupRateEntry.getValue());
			ncmList.add(ncmBackupRate);
		}
		return ncmList;
	}

	/**
	 * Returns two series from FAFlowRate rows, incoming and processed logs per second, each point
	 * an Object[] of {time in ms, rate}. Errors are logged and the series built so far are still
	 * returned.
	 */
	public List<Map> getFAFlowRate(final Timestamp startTime, final Timestamp endTime) {
		final List<Map> faFlowList = new ArrayList<Map>();

		final Map<String, List> flowRate = new HashMap<String, List>();
		final List expRateList = new ArrayList();
		final List actualRateList = new ArrayList();
		flowRate.put("webclient.IncomingLogsPerSecond", expRateList);
		flowRate.put("webclient.ProcessedLogsPerSecond", actualRateList);

		try {
			final DataObject dataObj = this.diagUtil.getFAFlowRateDO(startTime, endTime);
			// The stored rates are totals per collection interval, so dividing by the interval in
			// seconds gives per-second values: 30000 incoming logs over a 60000 ms interval become
			// 500. The division truncates to a long.
			final long periodInSeconds = FAFlowRate.getInstance().getTimeInterval() / 1000L;

			final Iterator<Row> ite = dataObj.getRows("FAFlowRate");

			while (ite.hasNext()) {
				final Row row = ite.next();

				final Long collectionTime = ((Timestamp) row.get("COLLECTIONTIME")).getTime();
				final Integer expectedRate = (Integer) row.get("INCOMINGRATE");
				final Integer actualRate = (Integer) row.get("PROCESSEDRATE");

				final Object[] expRate = { collectionTime, expectedRate / periodInSeconds };
				expRateList.add(expRate);

				final Object[] actRate = { collectionTime, actualRate / periodInSeconds };
				actualRateList.add(actRate);

			}

		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}

		for (final Map.Entry<String, List> flowRateEntry : flowRate.entrySet()) {
			final Map faFlowRate = new HashMap();
			faFlowRate.put("yaxiscolumnorder", 0);
			faFlowRate.put("seriesname", NmsUtil.GetString(flowRateEntry.getKey()));
			faFlowRate.put("data", flowRateEntry.getValue());
			faFlowList.add(faFlowRate);
		}
		return faFlowList;
	}

	/**
	 * Looks up every SM_POLL PolledData once and indexes it by name, then handles each known
	 * self-monitor whose JSON settings arrived as a request parameter. The monitor's poll and
	 * threshold are updated when a PolledData exists, and its settings are always collected for
	 * the configuration store. Any exception produces error 5000 with a generic message instead of
	 * the success text.
	 */
	public void updateSMSettings(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final Long userId = APIUtil.getInstance().getUserId();

		try {
			final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

			final Map<String, PolledData> pdMap = new HashMap<String, PolledData>();

			final Properties match = new Properties();
			match.setProperty("protocol", "SM_POLL");
			final Vector<PolledData> pdVector = pollAPI.getObjects("PolledData", match);
			for (final PolledData pd : pdVector) {
				// Names are expected to be unique among SM_POLL polls; with duplicates, the last
				// one returned by getObjects is the one updated.
				pdMap.put(pd.getName(), pd);
			}

			// Only these names are read from the request; a parameter under any other name is
			// ignored.
			final String[] pdNames = { "SystemCpuUtilization", "JavaCpuUtilization", "PgsqlCpuUtilization",
					"DiskSpaceMonitor", "DataCollection", "DataArchiving", "BCPFileCheck", "BCPPasswordCheck",
					"BCPVersionMismatch", "BCPLogFull", "BCPTimeout", "BCPUnClassified", "VWConnectionError","VWPasswordError" };

			final Map map = new HashMap();
			for (final String pdName : pdNames) {
				final String jsonVal = request.getParameter(pdName);
				if (jsonVal != null) {
					// updatePDAndThreshold casts isMonitorEnabled and isThresholdEnabled to
					// Boolean and pollInterval and thrshVal to Integer. The Properties produced
					// from the JSON must therefore keep those values typed rather than as strings.
					final Properties pollDetails = this.util.JSONObjectToMap(new JSONObject(jsonVal));
					OpManagerLogger.DAIO_ERR.log("PollDetails for " + pdName + "=" + pollDetails, 1);
					final PolledData pd = pdMap.get(pdName);

					// Settings are kept for the configuration update even when no matching
					// PolledData exists, so the stored configuration and the live poll can be
					// changed independently.
					map.put(pdName, pollDetails);
					if (pd != null) {
						//further updation both in smscheduledetails and threshold will happen based on enabling/disabling
						this.updatePDAndThreshold(request, pd, pollAPI, pollDetails);
					}
				}
			}

			// The configuration update runs after all polls were modified. The DataObject it
			// returns is then pushed into the SystemPerformanceDetails cache so that the cache
			// matches what was just stored.
			final DataObject dataObj = SelfMonitoringUtil.getInstance().updateConfigurationDetails(map);

			SystemPerformanceDetails.getInstance().updateConfigurationCache(dataObj);

			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.settings.sm.success")));

		} catch (final Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
			return;
		}

	}

	/**
	 * Builds a map from each applicable self-monitor name to string values and sends it as JSON.
	 * The values cover its threshold, poll interval in minutes, consecutive-failure count and
	 * enable flags. Exceptions are only logged, and then no response body is written.
	 */
	public void getSMSettings(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {
			final Map toRet = new HashMap();

			final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

			final Map<String, SMConfiguration> configDetailsMap = SelfMonitoringUtil.getInstance().getConfigurationDetails();

			final String[] pdNames = { "SystemCpuUtilization", "JavaCpuUtilization", "PgsqlCpuUtilization",
					"DiskSpaceMonitor", "DataCollection", "DataArchiving", "BCPFileCheck", "BCPPasswordCheck",
					"BCPVersionMismatch", "BCPLogFull", "BCPTimeout", "BCPUnClassified", "VWConnectionError","VWPasswordError" };

			for (final String pdName : pdNames) {
				// A name is shown only if all three tests pass. Pgsql names need a Pgsql database;
				// BCP names need the dbType system property to equal MSSQL, except BCPLogFull,
				// which passes regardless; VW names need isVWDB. On a Pgsql database without VW,
				// BCPFileCheck is skipped while BCPLogFull and PgsqlCpuUtilization are kept. The
				// dbType property is read for every name past the first test, so it must be set.
				if ((isPgsqlDB || !pdName.contains("Pgsql"))
						&& (System.getProperty("dbType").equalsIgnoreCase("MSSQL")
								|| !pdName.contains("BCP") || pdName.equals("BCPLogFull"))
						&& (VWServiceUtil.isVWDB() || !pdName.contains("VW"))) {
					// Every shown name needs an entry in the configuration map, since smDetails is
					// dereferenced below without a null check.
					final SMConfiguration smDetails = configDetailsMap.get(pdName);

					final Map<String, String> valueMap = new HashMap<String, String>();
					toRet.put(pdName, valueMap);

					final Properties matchProps = new Properties();
					matchProps.setProperty("name", pdName);
					matchProps.setProperty("protocol", "SM_POLL");
					final Vector polledDatas = pollAPI.getObjects("PolledData", matchProps);
					final Iterator ite = polledDatas.iterator();
					while (ite.hasNext()) {
						final PolledData pd = (PolledData) ite.next();

						// If a poll has several thresholds, each one overwrites "thresVal", so the
						// last name in the vector wins. A poll with none leaves "thresVal" absent.
						final Vector thresholdNames = pd.getThresholdNames();
						final Iterator itr = thresholdNames.iterator();
						while (itr.hasNext()) {
							final Properties threshProp = ThresholdSupport.getInstance().getThresholdObjectProps((String) itr.next());
							Integer thresVal = Integer.valueOf(threshProp.get("thresholdValue").toString());
							// updatePDAndThreshold stores DiskSpaceMonitor thresholds multiplied
							// by 1024. Dividing here returns the value in the unit the user
							// entered, so a stored 5120 is shown as 5.
							if (pdName.equals("DiskSpaceMonitor")) {
								thresVal /= 1024;
							}
							valueMap.put("thresVal", thresVal.toString());
						}
						// The poll period is held in seconds and shown in minutes, matching the
						// minutes-to-seconds conversion in updatePDAndThreshold; 300 seconds shows
						// as 5.
						valueMap.put("pollInterval", String.valueOf(pd.getPeriod() / 60));
						valueMap.put("consecTime", String.valueOf(pd.getFailureThreshold()));
					}

					valueMap.put("isMonitorEnabled", String.valueOf(smDetails.isEnabled()));
					valueMap.put("sendMail", String.valueOf(smDetails.isSendEmailEnabled()));
					valueMap.put("sendNotif", String.valueOf(smDetails.isNotificationEnabled()));
					// Only BCP and VW monitors expose an alert interval. It is stored in
					// milliseconds and shown in whole minutes, so 900000 becomes 15.
					if (pdName.contains("BCP") || pdName.contains("VW")) {
						valueMap.put("alertInterval", String.valueOf(smDetails.getAlertInterval() / new Long(60000L)));
					}
				}
			}

			OpManagerLogger.DAIO_ERR.log("SelfMonitoring :: getSMSettings : " + toRet,1);
			
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));

		} catch (final Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}

	}

	/**
	 * Applies one monitor's settings to its live poll and threshold. Disabling only deactivates
	 * the poll and returns; enabling sets the period and activates the poll. Only when thresholds
	 * are enabled is the old threshold removed and a new one attached through
	 * editAssociationsForDevice. Any exception is logged, leaving the steps already done in place.
	 */
	private void updatePDAndThreshold(final HttpServletRequest request, final PolledData pd, final PollAPI pollAPI,
			final Properties pollDetails) {
		try {
			final Boolean isMonitorEnabled = (Boolean) pollDetails.get("isMonitorEnabled");

			// An absent isMonitorEnabled value makes this unboxing throw, which the catch logs
			// without changing the poll.
			if (!isMonitorEnabled) {
				pd.setActive(false);
				pd.setOwnerName(null);
				pollAPI.modifyPoll(pd, true);

				return;
			}

			final Integer pollInterval = (Integer) pollDetails.get("pollInterval");
			final String pdName = pd.getName();
			// pollInterval arrives in minutes and PolledData keeps seconds, so 5 becomes a
			// 300-second period.
			pd.setPeriod(pollInterval * 60);
			pd.setActive(true);
			pd.setOwnerName(null);
			pollAPI.modifyPoll(pd, true);

			// The poll change has already been saved by now, so turning thresholds off leaves the
			// existing threshold object untouched rather than deleting it.
			final Boolean isThresholdEnabled = (Boolean) pollDetails.get("isThresholdEnabled");
			if (!isThresholdEnabled) {
				return;
			}

			final Properties pollProp = new Properties();
			pollProp.setProperty(GraphConstants.GRAPHNAME, pdName);
			pollProp.setProperty(GraphConstants.OID, pd.getOid());
			pollProp.setProperty(GraphConstants.TIMEINTERVAL, pollInterval.toString());
			// When no consecutive-failure count is given, a single failed poll is enough to
			// breach.
			if (pollDetails.get("consecutiveTime") == null) {
				pollProp.setProperty("FAILURETHRESHOLD", "1");
			} else {
				pollProp.setProperty("FAILURETHRESHOLD", pollDetails.get("consecutiveTime").toString());
			}
			pollProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
			pollProp.setProperty(GraphConstants.THRESHOLDENABLED, "true");

			// DiskSpaceMonitor always reuses the fixed name DiskSpaceMonitor_Critical, so the old
			// object is deleted from storage and memory before being recreated. Other monitors get
			// a fresh name from the current millisecond time and drop the poll's first existing
			// threshold.
			if (pdName.equals("DiskSpaceMonitor")) {
				pollProp.setProperty(GraphConstants.THRESHOLDNAME, "DiskSpaceMonitor_Critical");
				ThresholdSupport.getInstance().deleteThresholdObject("DiskSpaceMonitor_Critical");
				ThresholdSupport.getInstance().removeThresholdObjectFromMemory("DiskSpaceMonitor_Critical");
			} else {
				pollProp.setProperty(GraphConstants.THRESHOLDNAME, String.valueOf(System.currentTimeMillis()));
				final String thresholdName = (String) pd.getThresholdNames().firstElement();
				if (thresholdName != null) {
					ThresholdSupport.getInstance().deleteThresholdObject(thresholdName);
					ThresholdSupport.getInstance().removeThresholdObjectFromMemory(thresholdName);
				}
			}

			// Starts from the monitor's default threshold properties and overrides only the
			// threshold and rearm values.
			final Properties thProp = SelfMonitoringUtil.getInstance().getDefaultThreshold(pd.getName());
			Integer thrshVal = (Integer) pollDetails.get("thrshVal");
			Integer rearmVal = null;
			// Rearm is derived from the entered value. DiskSpaceMonitor scales by 1024 and rearms
			// 100 above, so 5 gives threshold 5120 and rearm 5220. Others rearm 10 below when
			// above 10 and 1 below otherwise, so 85 gives 75, 8 gives 7 and 1 gives 0.
			if (pdName.equals("DiskSpaceMonitor")) {
				thrshVal *= 1024;
				rearmVal = thrshVal + 100;
			} else {
				rearmVal = (thrshVal > 10) ? (thrshVal - 10) : (thrshVal - 1);
			}
			thProp.setProperty("thresholdValue", thrshVal.toString());
			thProp.setProperty("rearmValue", rearmVal.toString());

			final Set<Properties> thresholdSet = new HashSet<Properties>();
			thresholdSet.add(thProp);
			pollProp.put("thresholdSet", thresholdSet);

			// The poll properties and their threshold set are applied to localhost as an
			// association edit, which is how the new threshold gets linked to the poll.
			Vector<Properties> v = null;
			//simulating an association add .
			v = new Vector<Properties>();
			v.add(pollProp);

			DataCollectionForDevice.getInstance().editAssociationsForDevice("localhost", v);

		} catch (final Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	/**
	 * Access rule shared by the endpoints below: the request is refused with error 5050 only when
	 * NmsUtil.isNCM or NmsUtil.isNetFlow is true and isROAdmin holds for the current user; in
	 * every other case the data is produced. The report gives one row per device, or per monitor
	 * when the category parameter is "monitor", with expected, success, failure and not-polled
	 * counts for the requested period.
	 */
	public void getDataCollectionFailureStats(final APIRequestParams params, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final List toRet = new ArrayList();
			final Map period = infoUtil.getTimePeriod(request);
			long startTime = 0L;
			long endTime = 0L;
			// An empty period leaves both bounds at 0, the epoch, so getCollectionTime finds no
			// hours and the no-data message is sent.
			if (!period.isEmpty()) {
				startTime = (long) period.get("startTime");
				endTime = (long) period.get("endTime");
			}
			final Timestamp st = new Timestamp(startTime);
			final Timestamp et = new Timestamp(endTime);

			// The category parameter must be present; a null value throws here.
			final boolean categoriseByMonitor = request.getParameter("category").equals("monitor");

			// Only one filter is kept. A monitorName parameter replaces any deviceName filter, and
			// "All" for either clears it. A monitorName like "x#CPU" is cut to its second part,
			// "CPU". The value is matched against the pd alias in every query below.
			String filter = "";
			String deviceName = request.getParameter("deviceName");
			if (deviceName != null) {
				filter = !deviceName.equalsIgnoreCase("All") ? "pd.AGENT = '" + escapeSqlLiteral(deviceName) + "'" : "";
			}
			String monitorName = request.getParameter("monitorName");
			if (monitorName != null) {
				if (monitorName.contains("#")) {
					monitorName = monitorName.split("#")[1];
				}
				filter = !monitorName.equalsIgnoreCase("All") ? "pd.NAME = '" + escapeSqlLiteral(monitorName) + "'" : "";
			}

			// Each DataCollectionRate collection time stands for one collected hour, so the window
			// covers 3600 seconds per distinct time. For example, 24 times give 86400 seconds, and
			// a monitor with a 300-second period is expected 288 times.
			final ArrayList<String> collectionTime = this.getCollectionTime(st, et);
			final long totalCollectionTime = 3600 * collectionTime.size();

			if (totalCollectionTime > 0) {
				final HashMap pollingStats = new HashMap();

				// Order matters. The expected step is the only one that creates rows in
				// pollingStats and toRet, the success and failure steps only update rows whose
				// keys already exist, and the not-polled step needs all three counts in place.
				this.updateExpectedPollStats(pollingStats, totalCollectionTime, categoriseByMonitor, toRet, filter);

				this.updateSuccessPollStats(pollingStats, categoriseByMonitor, st, et, filter);

				this.updateFailurePollStats(pollingStats, categoriseByMonitor, st, et, filter);

				this.updateNotPolledStats(pollingStats, toRet, categoriseByMonitor, getIPVsDeviceName());

				// Rows are ordered by failureCount through sortListOfMaps_reverse before being
				// sent.
				this.infoUtil.sortListOfMaps_reverse(toRet, "failureCount", true);
				params.resp.sendResponse(response, this.util.listToJSON(toRet));

			} else {
				final Map map = new HashMap();
				map.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
				params.resp.sendResponse(response, this.util.mapToJSON(map));
			}
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private String escapeSqlLiteral(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Maps each polled agent, lowercased, to its ManagedObject display name; updateNotPolledStats
	 * looks names up with the lowercased deviceIP. On failure the map is returned empty or partly
	 * filled, and the affected rows get null device names.
	 */
	private Map getIPVsDeviceName() {
		final Map toRet = new HashMap();
		final String qry = "select pd.AGENT,mo.DISPLAYNAME from PolledData pd inner join ManagedObject mo on mo.NAME = pd.AGENT group by pd.AGENT,mo.DISPLAYNAME;";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getIPVsDeviceName: query to execute : " + qry, 4);
		try (final ResultSet rs = NmsUtil.relapi.query(qry)) {
			while (rs.next()) {
				toRet.put(rs.getString(1).toLowerCase(),rs.getString(2));
			}
		}
		catch (Exception e){
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
				
		return toRet;
	}

	/**
	 * Success counts come from two queries, run in this order: one over the stats and string-data
	 * tables and one over the interface raw tables.
	 */
	private void updateSuccessPollStats(final HashMap pollingStats, final boolean categoriseByMonitor, final Timestamp st,
			final Timestamp et, final String filter) {
		final String[] query = new String[] { this.getStatsTableQuery(categoriseByMonitor, st, et, filter),this.getIntfStatsTableQuery(categoriseByMonitor, st, et, filter) };
		this.updatePollingStats(pollingStats, query, categoriseByMonitor, "successCount");
	}

	/**
	 * The failure queries share one time condition built on POLLTIME in timestamp form, while the
	 * stats query builds its own condition on TTIME in milliseconds.
	 */
	private void updateFailurePollStats(final HashMap pollingStats, final boolean categoriseByMonitor, final Timestamp st,
			final Timestamp et, final String filter) {
		final String[] query = new String[2];
		final String condition = this.getCollectionTimeConditions(st, et, "POLLTIME", false);
		query[0] = this.getFailureStatsQuery(categoriseByMonitor, condition, st, et, filter);
		query[1] = this.getIntfFailureStatsQuery(categoriseByMonitor, condition, st, et, filter);
		this.updatePollingStats(pollingStats, query, categoriseByMonitor, "failureCount");
	}

	/**
	 * Each query runs on its own result set, and a failure in one is logged without stopping the
	 * next. Counts are stored with put, not added, so a key returned by both queries keeps the
	 * count of the later query.
	 */
	private void updatePollingStats(final HashMap pollingStats, final String[] query, final boolean categoriseByMonitor,
			final String toUpdate) {
		for (int i = 0; i < query.length; ++i) {
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updatePollingStats: query to execute : " + query[i], 4);
			try (ResultSet rs = NmsUtil.relapi.query(query[i])) {
				if (categoriseByMonitor) {
					this.updatePollingStatsMonitorWise(pollingStats, rs, toUpdate);
				} else {
					this.updatePollingStatsDeviceWise(pollingStats, rs, toUpdate);
				}
			} catch (Exception e) {
				OpManagerLogger.DAIO_ERR.logException(e, 3);
			}
		}
	}

	/**
	 * Expects the columns (count, agent). Only agents that already have an expected row are
	 * updated; counts for any other agent are dropped.
	 */
	private void updatePollingStatsDeviceWise(final HashMap pollingStats, final ResultSet rs, final String toUpdate)
			throws SQLException {
		while (rs.next()) {
			final Integer successCount = rs.getInt(1);
			final String name = rs.getString(2);

			if (pollingStats.containsKey(name)) {
				final HashMap<String, String> row = (HashMap<String, String>) pollingStats.get(name);
				row.put(toUpdate, String.valueOf(successCount));
			}
		}
	}

	/**
	 * Expects the columns (count, name, agent, protocol) and builds the same "name,agent,protocol"
	 * key used when the expected rows were created. Results with no matching key are dropped.
	 */
	private void updatePollingStatsMonitorWise(final HashMap pollingStats, final ResultSet rs, final String toUpdate)
			throws SQLException {
		while (rs.next()) {
			final Integer successCount = rs.getInt(1);
			final String name = rs.getString(2);
			final String agent = rs.getString(3);
			final String protocol = rs.getString(4);
			final String key = name + "," + agent + "," + protocol;
			if (pollingStats.containsKey(key)) {
				final HashMap<String, String> row = (HashMap<String, String>) pollingStats.get(key);
				row.put(toUpdate, String.valueOf(successCount));
			}
		}
	}

	/**
	 * Expected polls per monitor or device are SUM(totalCollectionTime / PERIOD) over the matching
	 * PolledData rows, with SM_POLL excluded and the DataCollectionRate exclude condition applied.
	 * The result rows become the report's rows through the List overloads of the update helpers.
	 */
	private void updateExpectedPollStats(final HashMap pollingStats, final long totalCollectionTime,final boolean categoriseByMonitor, final List toRet, final String filter) {
		String qry = null;
		if (categoriseByMonitor) {
			// Monitor mode unions two groups: non-INTF polls grouped by their own NAME, and INTF
			// polls grouped by PARENTOBJ reported as NAME, so interface polls are counted under
			// their parent object. The filter comes first and is joined with " and " only when
			// present.
			final StringBuilder sb = new StringBuilder();
			sb.append("select * from (")
					.append("select SUM(").append(totalCollectionTime).append("/PERIOD)")
					.append(" as expectedcount,NAME,AGENT,PROTOCOL,POLICYNAME from PolledData pd where ").append(filter)
					.append(!filter.equalsIgnoreCase("") ? " and " : "").append(" PROTOCOL not in ('SM_POLL','INTF') and ")
					.append(DataCollectionRate.getExcludeCondition())
					.append(" group by NAME,PROTOCOL,AGENT,POLICYNAME ")
					.append("union all ")
					.append("select SUM(").append(totalCollectionTime).append("/PERIOD)")
					.append(" as expectedcount,PARENTOBJ as NAME,AGENT,PROTOCOL,POLICYNAME from PolledData pd where ").append(filter)
					.append(!filter.equalsIgnoreCase("") ? " and " : "").append(" PROTOCOL='INTF' and ")
					.append(DataCollectionRate.getExcludeCondition())
					.append(" group by PARENTOBJ,PROTOCOL,AGENT,POLICYNAME");
			sb.append(") as temp;");
			qry = sb.toString();
		} else {
			// Device mode sums per AGENT over every protocol except SM_POLL, INTF included, and
			// places the filter after the exclude condition.
			qry = "select SUM(" + totalCollectionTime + "/PERIOD)" + " as expectedcount,AGENT" + " from PolledData pd where "+ "PROTOCOL not in ('SM_POLL') and " + DataCollectionRate.getExcludeCondition() + (!filter.equalsIgnoreCase("") ? (" and " + filter) : "") + " group by AGENT;";
		}
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateExpectedPollStats: query to execute : " + qry, 4);
		try (ResultSet rs = NmsUtil.relapi.query(qry)) {
			if (categoriseByMonitor) {
				// These are the List overloads, which create rows. The HashMap-only overloads with
				// the same names only update existing rows.
				this.updatePollingStatsMonitorWise(pollingStats, rs, toRet);
			} else {
				this.updatePollingStatsDeviceWise(pollingStats, rs, toRet);
			}
		} catch (Exception e) {
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
	}

	/**
	 * Expects the columns (expectedcount, name, agent, protocol, policyname). Each row starts with
	 * zero success, failure and not-polled counts, goes into toRet for the response, and goes into
	 * pollingStats under "name,agent,protocol". When two result rows share that key but have
	 * different policy names, both stay in toRet while the map keeps only the second.
	 */
	private void updatePollingStatsMonitorWise(final HashMap pollingStats, final ResultSet rs, final List toRet)
			throws SQLException {
		while (rs.next()) {
			final Integer expectedCount = rs.getInt(1);
			final String name = rs.getString(2);
			final String agent = rs.getString(3);
			final String protocol = rs.getString(4);
			final String policyName = rs.getString(5);

			final HashMap<String, String> row = new HashMap<String, String>();
			row.put("monitorName", name);
			row.put("deviceIP", agent);
			row.put("protocol", protocol);
			row.put("policyName", policyName);
			row.put("expectedCount", String.valueOf(expectedCount));
			row.put("successCount", String.valueOf(0));
			row.put("failureCount", String.valueOf(0));
			row.put("notPolledCount", String.valueOf(0));

			toRet.add(row);
			pollingStats.put(name + "," + agent + "," + protocol, row);
		}
	}

	/**
	 * Expects the columns (expectedcount, agent) and keys the row by agent alone, which is the key
	 * updatePollingStatsDeviceWise looks up.
	 */
	private void updatePollingStatsDeviceWise(final HashMap pollingStats, final ResultSet rs, final List toRet)
			throws SQLException {
		while (rs.next()) {
			final Integer expectedCount = rs.getInt(1);
			final String agent = rs.getString(2);

			final HashMap<String, String> row = new HashMap<String, String>();
			row.put("deviceIP", agent);
			row.put("expectedCount", String.valueOf(expectedCount));
			row.put("successCount", String.valueOf(0));
			row.put("failureCount", String.valueOf(0));
			row.put("notPolledCount", String.valueOf(0));

			toRet.add(row);
			pollingStats.put(agent, row);
		}
	}

	/**
	 * Builds the success-count query over every existing STATSDATA and STRINGDATA table for the
	 * window. Each table contributes a distinct selection of TTIME and POLLID, so a poll stored
	 * once per time counts once. The subselects are joined with union all and counted per group.
	 * TTIME is compared as millisecond numbers, hence the true flag.
	 */
	private String getStatsTableQuery(final boolean categoriseByMonitor, final Timestamp st, final Timestamp et, final String filter) {
		final StringBuilder sb = new StringBuilder();
		List<String> tableList = StatsDataDBUtil.getInstance().getStatsDataTables("STATSDATA", st.getTime(),et.getTime());
		List<String> list = StatsDataDBUtil.getInstance().getStatsDataTables("STRINGDATA", st.getTime(),et.getTime());
		tableList = infoUtil.checkAndGetExistingTables(tableList);
		list = infoUtil.checkAndGetExistingTables(list);
		tableList.addAll(list);

		String selectColumns;
		String groupColumns;
		if (categoriseByMonitor) {
			selectColumns = "distinct st.TTIME,st.POLLID,pd.name,pd.AGENT,pd.PROTOCOL ";
			groupColumns = "temp.NAME,temp.AGENT,temp.PROTOCOL";
		} else {
			selectColumns = "distinct st.TTIME,st.POLLID,pd.AGENT ";
			groupColumns = "temp.AGENT";
		}				
		final String condition = this.getCollectionTimeConditions(st, et, "TTIME", true);
		sb.append("select count(*) as successcount,").append(groupColumns).append(" from (");

		// Every table adds a trailing " union all ", and the last one is cut off after the loop.
		// The result reads: select count(*) as successcount,temp.AGENT from (select ... from T1 st
		// ... union all select ... from T2 st ...) as temp group by temp.AGENT;
		for (final String tableName : tableList) {
			sb.append("select " + selectColumns + " from ").append(tableName)
					.append(" st inner join ")
					.append("PolledData pd on pd.ID=st.POLLID where ")
					.append(filter).append(!filter.equalsIgnoreCase("") ? " and " : "")
					.append(" (").append(condition).append(")")
					.append(" and pd.PROTOCOL not in ('SM_POLL') and ")
					.append(DataCollectionRate.getExcludeCondition()).append(" union all ");
		}
		final int index = sb.lastIndexOf("union all");
		sb.delete(index, index + "union all".length()).append(") as temp group by ");
		sb.append(groupColumns).append(";");
		return sb.toString();
	}

	/**
	 * Builds the success-count query over the IFHCRAW_ tables for the window, using table suffixes
	 * returned by DynamicTableHandler. Rows are tied to polls through ManagedObject (by MOID) and
	 * PolledData (by PARENTOBJ), and in monitor mode the name used is the ManagedObject name.
	 * COLLECTIONTIME is compared as timestamps.
	 */
	private String getIntfStatsTableQuery(final boolean categoriseByMonitor, final Timestamp st, final Timestamp et, final String filter) {
		final StringBuilder sb = new StringBuilder();
		final List<String> tableList = DynamicTableHandler.getInstance().getTables("IfHCRaw", st.getTime(), et.getTime());

		String selectColumns;
		String groupColumns;
		if (categoriseByMonitor) {
			selectColumns = "distinct ifhc.ID,ifhc.COLLECTIONTIME,m.NAME,pd.AGENT,pd.PROTOCOL";
			groupColumns = "temp.NAME,temp.AGENT,temp.PROTOCOL";
		} else {
			selectColumns = "distinct ifhc.ID,ifhc.COLLECTIONTIME,pd.AGENT";
			groupColumns = "temp.AGENT";
		}

		final String condition = this.getCollectionTimeConditions(st, et, "COLLECTIONTIME", false);

		sb.append("select count(*) as successcount,").append(groupColumns).append(" from (");

		for (final String suffix : tableList) {
			sb.append("select " + selectColumns + " from ").append("IFHCRAW_")
					.append(suffix).append(" ifhc inner join ManagedObject m on m.MOID=ifhc.ID inner join PolledData pd on pd.PARENTOBJ=m.NAME where ")
					.append(filter).append(!filter.equalsIgnoreCase("") ? " and " : "")
					.append(" (").append(condition).append(")")
					.append(" and pd.PROTOCOL not in ('SM_POLL') and ")
					.append(DataCollectionRate.getExcludeCondition()).append(" union all ");
		}
		final int index = sb.lastIndexOf("union all");
		
		sb.delete(index,index + "union all".length()).append(") as temp group by ");
		sb.append(groupColumns);
		return sb.toString();

	}

	/**
	 * Counts interface failures from the hourly IntfDataCollectionLog tables, ignoring ERRORCODE
	 * 2. Each table is grouped on its own and the outer select does no summing, so a group found
	 * in several tables yields several rows, and updatePollingStats keeps the last one read.
	 */
	private String getIntfFailureStatsQuery(final boolean categoriseByMonitor, final String condition, final Timestamp st, final Timestamp et, final String filter) {
		final StringBuilder sb = new StringBuilder();
		final List<String> tableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog","onehour", st.getTime(), et.getTime());

		String selectColumns;
		String groupColumns;
		if (categoriseByMonitor) {
			selectColumns = "count(idc.MOID) as failurecount,pd.PARENTOBJ,pd.AGENT,pd.PROTOCOL";
			groupColumns = "pd.PARENTOBJ, pd.AGENT, pd.PROTOCOL";
		} else {
			selectColumns = "count(idc.MOID) as failurecount,pd.AGENT";
			groupColumns = "pd.AGENT";
		}

		sb.append("select * from (");

		for (final String tableName : tableList) {
			sb.append("select " + selectColumns + " from ")	.append(tableName)
					.append(" idc inner join ManagedObject m on idc.MOID = m.MOID inner join PolledData pd on m.NAME = pd.PARENTOBJ where ")
					.append(filter)
					.append(!filter.equalsIgnoreCase("") ? " and " : "")
					.append(" (")
					.append(condition)
					.append(") and pd.PROTOCOL not in ('SM_POLL') and ")
					.append(DataCollectionRate.getExcludeCondition())
					.append(" and not idc.ERRORCODE = 2 group by " + groupColumns)
					.append(" union all ");
		}
		final int index = sb.lastIndexOf("union all");
		sb.delete(index, index + "union all".length()).append(") as temp;");
		return sb.toString();
	}

	/**
	 * Counts failures from the hourly DataCollectionLog tables, ignoring ERRORCODE 2 and keeping
	 * only polls whose NAME equals their POLICYNAME. As in the interface query, grouping is per
	 * table and the rows are not summed across tables.
	 */
	private String getFailureStatsQuery(final boolean categoriseByMonitor, final String condition, final Timestamp st, final Timestamp et, final String filter) {
		final StringBuilder sb = new StringBuilder();
		final List<String> tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", "onehour",st.getTime(), et.getTime());

		String selectColumns;
		String groupColumns;
		if (categoriseByMonitor) {
			selectColumns = "count(dc.POLLID) as failurecount,pd.NAME,pd.AGENT,pd.PROTOCOL";
			groupColumns = "pd.NAME,pd.AGENT,pd.PROTOCOL";
		} else {
			selectColumns = "count(dc.POLLID) as failurecount,pd.AGENT";
			groupColumns = "pd.AGENT";
		}

		sb.append("select * from (");

		for (final String tableName : tableList) {
			sb.append("select " + selectColumns + " from ").append(tableName)
					.append(" dc inner join PolledData pd on pd.ID=dc.pollid where ")
					.append(filter)
					.append(!filter.equalsIgnoreCase("") ? " and " : "")
					.append(" (")
					.append(condition)
					.append(") and pd.PROTOCOL not in ('SM_POLL') and ")
					.append(DataCollectionRate.getExcludeCondition())
					.append(" and not dc.ERRORCODE = 2 and pd.NAME=pd.POLICYNAME group by " + groupColumns)
					.append(" union all ");
		}
		final int index = sb.lastIndexOf("union all");
		sb.delete(index, index + "union all".length()).append(") as temp;");
		return sb.toString();
	}

	/**
	 * Finishes each row, whose expected count comes from the first step and whose success and
	 * failure counts come from the queries. The counts are clamped so they never exceed the
	 * expected total, and the remainder becomes the not-polled count. In monitor mode, the
	 * PolledData names are first written back into the matching rows.
	 */
	private void updateNotPolledStats(final Map pollingStats, final List<HashMap> toRet, final boolean categoriseByMonitor, final Map<String, String> deviceNameVsIP) {
		if (categoriseByMonitor) {
			final String qry = "select NAME,AGENT,PROTOCOL from PolledData;";
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateNotPolledStats: query to execute : " + qry, 4);
			try (ResultSet rs = NmsUtil.relapi.query(qry)) {
				while (rs.next()) {
					final String name = rs.getString(1);
					final String agent = rs.getString(2);
					final String protocol = rs.getString(3);
					final String key = name + "," + agent + "," + protocol;
					if (pollingStats.containsKey(key)) {
						final HashMap<String, String> row = (HashMap<String, String>) pollingStats.get(key);
						row.put("monitorName", rs.getString(1));
					}
				}
			} catch (Exception e) {
				OpManagerLogger.DAIO_ERR.logException(e, 3);
			}
		}

		for (final HashMap<String, String> row : toRet) {
			final String agent = row.get("deviceIP");
			final Integer expectedCount = Integer.parseInt(row.get("expectedCount"));
			Integer successCount = Integer.parseInt(row.get("successCount"));
			Integer failureCount = Integer.parseInt(row.get("failureCount"));

			// Example with expected 288: success 300 is clamped to 288, and failure 5 then exceeds
			// the 0 left and is clamped to 0, so not-polled is 0. With success 250 and failure 20,
			// not-polled is 288 - 270 = 18.
			if (successCount > expectedCount) {
				OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateNotPolledStats: success polling " + successCount + " is greater than expected polling " + expectedCount + " for device " + agent, 4);
				successCount = expectedCount;
				row.put("successCount", String.valueOf(successCount));
			}

			final Integer temp = expectedCount - successCount;
			if (failureCount > temp) {
				failureCount = temp;
				row.put("failureCount", String.valueOf(failureCount));
			}

			final Integer notPolledCount = expectedCount - (successCount + failureCount);
			
			row.put("notPolledCount", String.valueOf(notPolledCount));
			// Rows whose agent has no ManagedObject display name get a null deviceName.
			row.put("deviceName", deviceNameVsIP.get(agent.toLowerCase()));
		}
	}

	/**
	 * Returns the distinct DataCollectionRate collection times as strings, after st and up to et
	 * inclusive, in ascending order and ignoring NCM rows. Each time marks the end of one
	 * collected hour. On failure the list is returned empty or partial, which the report treats as
	 * fewer hours.
	 */
	private ArrayList getCollectionTime(final Timestamp st, final Timestamp et) {
		final ArrayList toRet = new ArrayList();
		final String qry = "select distinct COLLECTIONTIME as time from DataCollectionRate where PROTOCOL!='NCM' and COLLECTIONTIME<='"+ et + "' and COLLECTIONTIME>'" + st + "' order by COLLECTIONTIME asc;";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getCollectionTime: query to execute : " + qry, 4);
		try (final ResultSet rs = NmsUtil.relapi.query(qry)) {
			while (rs.next()) {
				toRet.add(rs.getString(1));
			}
		} catch (Exception e) {
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
		
		return toRet;
	}

	/**
	 * Turns the collection times into an OR of time ranges on the given column, each time T
	 * standing for the hour (T - 1h, T]. Runs of consecutive hours merge into one range, and a gap
	 * closes it. With isMillisFormat the bounds are epoch milliseconds inside quotes; otherwise
	 * they are timestamp strings. An empty list of collection times gives an empty string.
	 */
	private String getCollectionTimeConditions(final Timestamp st, final Timestamp et, final String column, final boolean isMillisFormat) {
		final StringBuilder sb = new StringBuilder();
		final ArrayList<String> collectionTime = this.getCollectionTime(st, et);
		long startTime;
		long endTime;
		boolean endTimeDetected = true;
		// Trace for 10:00, 11:00, 12:00 and 15:00. The first step opens "(col>'09:00' and ", and
		// the next step is one hour apart and leaves it open. The 11:00 to 14:00 step of 180
		// minutes closes it with "col<='12:00') OR ", and the tail adds "(col>'14:00' and
		// col<='15:00')".
		for (int i = 0; i < collectionTime.size() - 1; ++i) {
			startTime = infoUtil.convertDateToMillis(collectionTime.get(i)) - 3600000L;
			endTime = infoUtil.convertDateToMillis(collectionTime.get(i + 1)) - 3600000L;
			int timeDiff = (int) ((endTime - startTime) / 60000L);

			if (endTimeDetected) {
				sb.append("(").append(column).append(">'")
						.append(isMillisFormat ? startTime : new Timestamp(startTime)).append("' and ");
				endTimeDetected = false;
			}
			// A range stays open only when the two times are 60 to 69 minutes apart, that is, when
			// the minute difference divided by 60 is 1 and its remainder is a single digit. Any
			// other spacing closes the range at the end of the current hour.
			if (timeDiff / 60 != 1 || !String.valueOf(timeDiff % 60).matches("[0-9]")) {
				sb.append(column).append("<='");
				sb.append(isMillisFormat ? (startTime + 3600000L) : new Timestamp(startTime + 3600000L));
				sb.append("')").append(" OR ");
				endTimeDetected = true;
			}
		}

		// The last time always closes the condition. In timestamp form its bound is the collection
		// time string as read from the table, not a Timestamp rendering.
		if (collectionTime.size() > 1) {
			startTime = infoUtil.convertDateToMillis(collectionTime.get(collectionTime.size() - 1)) - 3600000L;
			if (endTimeDetected) {
				sb.append("(").append(column).append(">'")
						.append(isMillisFormat ? startTime : new Timestamp(startTime))
						.append("' and ");
			}
			endTime = infoUtil.convertDateToMillis(collectionTime.get(collectionTime.size() - 1));
			sb.append(column).append("<='")
					.append(isMillisFormat ? (endTime) : collectionTime.get(collectionTime.size() - 1))
					.append("')");
		} else if (collectionTime.size() == 1) {
			// A single collection time gives exactly one one-hour range ending at that time.
			startTime = infoUtil.convertDateToMillis(collectionTime.get(0)) - 3600000L;
			sb.append("(").append(column).append(">'")
					.append(isMillisFormat ? startTime : new Timestamp(startTime)).append("' and ");
			sb.append(column).append("<='");
			sb.append(isMillisFormat ? (startTime + 3600000L) : new Timestamp(startTime + 3600000L));
			sb.append("')");
		}

		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getCollectionTimeConditions: condition : " + sb.toString(),4);
		return sb.toString();
	}

	/**
	 * Same access rule as getDataCollectionFailureStats; the load details list is produced
	 * entirely by SystemInfoUtil.
	 */
	public void getLoadDetails(final APIRequestParams params, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow || !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getLoadDetails()));
		} else {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getSystemOverview(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getOverview()));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getHardwareInfo(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getHardwareInfo()));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * The SQL is looked up by name from SystemInfoUtil and run through
	 * DBQueryUtil.getDataAsArrays, and the response is that result as a JSON list.
	 */
	public void getPolledDataInfo(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final String qry = this.infoUtil.getQuery("PolledData");
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  getPolledDataInfo: query to execute : " + qry,4);
			params.resp.sendResponse(response, this.util.listToJSON(DBQueryUtil.getDataAsArrays(qry, true, false, false)));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getRealTimeGraphAssociation(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			// The query text is fetched once for the log and again for execution; both calls use
			// the same key.
			final String qry = this.infoUtil.getQuery("RealTimeWidgetStatistics");
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  getRealTimeGraphAssociation: query to execute : " + qry,4);
			params.resp.sendResponse(response, this.util.listToJSON(
					DBQueryUtil.getDataAsArrays(this.infoUtil.getQuery("RealTimeWidgetStatistics"), true, false,
							false)));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getWidgetsPerDashBoard(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getWidgetsPerDashboard()));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getCurrentBuildNumber(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			// The build number is read directly from BuildDetails and returned as a single string
			// under "BuildNumber".
			final String qry = "select CURRENT_BUILD_VERSION AS BuildNumber from BuildDetails;";
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getCurrentBuildNumber: query to execute : " + qry,4);
			final Map toRet = new HashMap();
			toRet.put("BuildNumber", this.infoUtil.getDataAsString(qry));
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getActiveRunningQueries(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getActiveRunningQueries()));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getTop10DevicesWithMonitorCount(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final String qry = this.infoUtil.getQuery("Top10DevicesByMonitorCount");
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  Top10DevicesByMonitorCount: query to execute : " + qry,4);
			params.resp.sendResponse(response, this.util.listToJSON(DBQueryUtil.getDataAsArrays(qry, true, false, false)));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * Returns no-data on any database other than Pgsql. Otherwise the statistics query runs at
	 * most once per ten minutes per handler: a first call at time t fills the cache, a call at t +
	 * 5 minutes reuses it, and a call at t + 10 minutes or later reruns the query. The database
	 * size is read on every call.
	 */
	public void getDatabaseStatistics(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			if (!isPgsqlDB) {
				final Map toRet = new HashMap();
				toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
				params.resp.sendResponse(response, this.util.mapToJSON(toRet));
			} else {
				final Map toRet = new HashMap();
				final String qry = this.infoUtil.getQuery("DatabaseStatistics");
				final String databaseSize = this.infoUtil.getPgsqlDatabaseSize();

				final long currentTime = System.currentTimeMillis();
				// The isEmpty check must come first, since an empty cache has no "lastUpdated" to
				// unbox.
				if (this.databaseStatistics.isEmpty()
						|| currentTime - (long) this.databaseStatistics.get("lastUpdated") >= 600000L) {
					OpManagerLogger.DAIO_ERR
							.log("DiagnosticsApiUtil:: getDatabaseStatistics: query to execute : " + qry,4);
					this.databaseStatistics.put("stats",
							DBQueryUtil.getDataAsArrays(qry, true, false, false));
					this.databaseStatistics.put("lastUpdated", currentTime);
				}

				toRet.put("databaseStats", this.databaseStatistics.get("stats"));
				toRet.put("databaseSize", databaseSize);
				params.resp.sendResponse(response, this.util.mapToJSON(toRet));
			}
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getDataCollectionRateStats(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getDataCollectionStats(request)));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getAccessLogReport(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getAccessLogReport(request)));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void downloadSupportAnalysisData(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final Map toRet = new HashMap();
			toRet.put("downloadLink", this.infoUtil.createZipOfSupportAnalysis(true));
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getSystemInfoStatus(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			params.resp.sendResponse(response, this.util.mapToJSON(this.infoUtil.getSystemInfoStatus()));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * Lists poll times and failure reasons for one polling object on one device between the period
	 * bounds, both inclusive. The isIntf parameter must be present: "true" reads the interface
	 * failure tables and matches the ManagedObject name, while anything else reads
	 * DataCollectionLog and matches the PolledData name. The time parameter is passed to
	 * getTableList to choose which tables to read.
	 */
	public void getDataCollectionFailureReason(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final StringBuilder sb = new StringBuilder();
			final Map period = this.infoUtil.getTimePeriod(request);
			final String time = request.getParameter("time");
			long startTime = 0L;
			long endTime = 0L;
			if (!period.isEmpty()) {
				startTime = (long) period.get("startTime");
				endTime = (long) period.get("endTime");
			}
			final Timestamp st = new Timestamp(startTime);
			final Timestamp et = new Timestamp(endTime);
			final String pollingObject = request.getParameter("pollingObject");
			final String deviceName = request.getParameter("deviceName");
			final String isIntf = request.getParameter("isIntf");
			if (isIntf.equalsIgnoreCase("true")) {
				final List<String> tableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog", time, startTime,endTime);
				sb.append("select * from (");
				for (final String tableName : tableList) {
					sb.append("select POLLTIME,FAILUREREASON from ").append(tableName)
							.append(" idc inner join ")
							.append("ManagedObject mo on mo.MOID=idc.MOID inner join PolledData pd on pd.PARENTOBJ=mo.NAME where ")
							.append("POLLTIME<='").append(et).append("' and POLLTIME>='").append(st)
							.append("' and ").append("mo.Name = '").append(escapeSqlLiteral(pollingObject))
							.append("' and pd.AGENT='").append(escapeSqlLiteral(deviceName)).append("' union all ");
				}

			} else {
				final List<String> tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", time,
						startTime, endTime);
				sb.append("select * from (");
				for (final String tableName : tableList) {
					sb.append("select POLLTIME,FAILUREREASON from ").append(tableName)
							.append(" dc inner join PolledData pd ").append(" on  pd.ID = dc.POLLID where ")
							.append("POLLTIME<='").append(et).append("' and POLLTIME>='").append(st)
							.append("' and ").append(" pd.NAME = '").append(escapeSqlLiteral(pollingObject))
							.append("' and pd.AGENT = '").append(escapeSqlLiteral(deviceName)).append("' union all ");
				}
			}
			// Every table adds a trailing " union all ", which is cut here before the wrapper is
			// closed.
			final int index = sb.lastIndexOf("union all");
			sb.delete(index, index + "union all".length()).append(") as temp;");
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getDataCollectionFailureReason: query to execute : "+ sb.toString(), 4);
			params.resp.sendResponse(response,
					this.util.listToJSON(this.infoUtil.getDataAsArrayOfMaps(sb.toString())));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getSystemCpuUtilization(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			// The three comma-separated names are passed in one call. A null result, taken as no
			// data, becomes a message map rather than an empty chart.
			Map toRet = this.infoUtil.getSystemPerformanceStats("SystemCpuUtilization,JavaCpuUtilization,PgsqlCpuUtilization", request);
			if (toRet == null) {
				toRet = new HashMap();
				toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	public void getSystemMemoryUtilization(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			Map toRet = this.infoUtil.getSystemPerformanceStats("SystemMemoryUtilization,JavaMemoryUtilization,PgsqlMemoryUtilization", request);
			if (toRet == null) {
				toRet = new HashMap();
				toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * The flowRateType parameter picks the source. NFA compares TIME_FRAME as epoch milliseconds
	 * and wraps the points as a single "Flow Rate" series; FWA compares collectiontime as
	 * timestamps and takes the chart data as built by SystemInfoUtil. Both use a start-inclusive,
	 * end-exclusive window. Any other value sends an empty map, and a missing parameter makes the
	 * string switch throw.
	 */
	public void getFlowRateStats(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final Map toRet = new HashMap();
			final Map period = this.infoUtil.getTimePeriod(request);
			final String flowRateType = request.getParameter("flowRateType");
			final StringBuilder sb = new StringBuilder();
			long startTime = 0L;
			long endTime = 0L;
			if (!period.isEmpty()) {
				startTime = (long) period.get("startTime");
				endTime = (long) period.get("endTime");
			}
			switch (flowRateType) {
			case "NFA": {
				sb.append("select TIME_FRAME as time, FLOW_COUNT as val ")
						.append("from FlowRate where ").append("TIME_FRAME <'")
						.append(endTime).append("' and TIME_FRAME >='").append(startTime)
						.append("' order by TIME_FRAME;");
				OpManagerLogger.DAIO_ERR
						.log("DiagnosticsApiUtil:: getFlowRateStats: NFA : query to execute : " + sb.toString(),4);
				final Map temp = new HashMap();
				temp.put("seriesname", "Flow Rate");
				temp.put("data", this.infoUtil.getNFAFlowRateDataAsArray(sb.toString()));
				toRet.put("chartData", temp);
				break;
			}
			case "FWA": {
				sb.append("select collectiontime as time, INCOMINGRATE as incomingRate,PROCESSEDRATE as processedRate ")
						.append("from FaFlowRate where ").append("collectiontime <'")
						.append(new Timestamp(endTime)).append("' and collectiontime >='")
						.append(new Timestamp(startTime)).append("';");
				OpManagerLogger.DAIO_ERR
						.log("DiagnosticsApiUtil::  getFlowRateStats: FWA : query to execute : " + sb.toString(),4);
				toRet.put("chartData", this.infoUtil.getFWAFlowRateDataAsArray(sb.toString()));
				break;
			}
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * The list is ordered by CreatedTime only when non-empty; an empty list is sent as is.
	 */
	public void getHprofFileList(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!NmsUtil.isNCM && !NmsUtil.isNetFlow
				|| !UserUtil.getInstance().isROAdmin(APIUtil.getInstance().getUserId())) {
			final List toRet = this.infoUtil.getHprofFileList();
			if (!toRet.isEmpty()) {
				this.infoUtil.sortListOfMaps_reverse(toRet, "CreatedTime", false);
			}
			params.resp.sendResponse(response, this.util.listToJSON(toRet));
		} else {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		}
	}

	/**
	 * Uses the general isUserAuthorized check instead of the isNCM/isNetFlow rule. The count and
	 * interval parameters must be integers; a missing or non-numeric value throws out of the
	 * method.
	 */
	public void generateAndGetThreadDumps(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			final int count = Integer.parseInt(request.getParameter("count"));
			final int interval = Integer.parseInt(request.getParameter("interval"));
			final List files = GenerateThreadDump.getInstance().generate(count, interval);
			params.resp.sendResponse(response, this.util.listToJSON(files));
		}
	}

	/**
	 * On Pgsql the list holds one map with the no-data message, so the client always receives a
	 * list.
	 */
	public void getMssqlServerAndDatabaseDetails(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			List toRet;
			if (isPgsqlDB) {
				toRet = new ArrayList();
				final Map data = new HashMap();
				data.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
				toRet.add(data);
			} else {
				toRet = this.infoUtil.getMssqlDatabaseDetails();
			}
			params.resp.sendResponse(response, this.util.listToJSON(toRet));
		}
	}

	public void getMostExecutedQueries(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			// The top parameter goes to getMostExecutedQueries unparsed and may be null.
			final String top = request.getParameter("top");
			params.resp.sendResponse(response, this.util.listToJSON(this.infoUtil.getMostExecutedQueries(top)));
		}
	}

	/**
	 * Acts only on a non-Pgsql database offering the query-store option, and the enable parameter
	 * must be present. enable=true tries to turn the store on and reports the enabled time on
	 * success. Any other value turns it off only when it is on both in SQL Server and in the
	 * product; otherwise the response says it cannot be disabled and enabled stays true.
	 */
	public void enableOrDisableQueryStore(final APIRequestParams params, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			final Map toRet = new HashMap();
			if (!isPgsqlDB && this.infoUtil.isQSOptionAvailable()) {
				final String enableQS = request.getParameter("enable");
				if (enableQS.equalsIgnoreCase("true")) {
					if (this.infoUtil.enableQueryStore()) {
						toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.enabled"));
						toRet.put("enabled", true);
						toRet.put("enabledTime", this.infoUtil.queryStoreEnabledTime());
					} 
					else {
						toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notenabled"));
						toRet.put("enabled", false);
					}
				} 
				 else if (this.infoUtil.isQSEnabledInSqlServer()	&& this.infoUtil.isQSEnabledInProduct()) {
					if (this.infoUtil.disableQueryStore()) {
						toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.disabled"));
						toRet.put("enabled", false);
					} else {
						toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notdisabled"));
						toRet.put("enabled", true);
					}
				} 
				else {
					toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.cannotbedisabled"));
					toRet.put("enabled", true);
				}
			} 
			else {
				toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notavailable"));
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		}
	}

	/**
	 * Reports the enabled time only when the product itself turned the query store on. When only
	 * SQL Server has it on, enabled is true with no time.
	 */
	public void getQueryStoreStatus(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			final Map toRet = new HashMap();
			if (!isPgsqlDB && this.infoUtil.isQSOptionAvailable()) {
				if (this.infoUtil.isQSEnabledInProduct()) {
					toRet.put("enabled", true);
					toRet.put("enabledTime", this.infoUtil.queryStoreEnabledTime());
				} else if (this.infoUtil.isQSEnabledInSqlServer()) {
					toRet.put("enabled", true);
				} else {
					toRet.put("enabled", false);
				}
			} else {
				toRet.put("message",NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notavailable"));
				toRet.put("enabled", false);
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		}
	}

	public void getMssqlCpuUtilization(final APIRequestParams params, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			// A null result from getSystemPerformanceStats is answered with the no-data message
			// rather than an empty chart.
			Map toRet = this.infoUtil.getSystemPerformanceStats("MssqlCpuUtilization", request);
			if (toRet == null) {
				toRet = new HashMap();
				toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		}
	}

	public void getMssqlMemoryUtilization(final APIRequestParams params, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			Map toRet = this.infoUtil.getSystemPerformanceStats("MssqlMemoryUtilization", request);
			if (toRet == null) {
				toRet = new HashMap();
				toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			}
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		}
	}

	/**
	 * Pages the monitors ranked by getMonitorVsInstanceCount. page defaults to 1 and rows to 10,
	 * and totalPages rounds up. The page's poll IDs are looked up in one query and returned in
	 * ranked order. rows must be a positive integer.
	 */
	public void getTopMonitorsByInstanceCount(final APIRequestParams params, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		if (!UserUtil.getInstance().isUserAuthorized()) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
		} else {
			final Map toRet = new HashMap();
			final List<Map> data = new ArrayList<Map>();
			
			String page = request.getParameter("page");
			page = ((page == null) || page.isEmpty()) ? "1" : page;
			String rows = request.getParameter("rows");
			rows = ((rows == null) || rows.isEmpty()) ? "10" : rows;
			
			List<Map.Entry> sortedMaps = new ArrayList<Map.Entry>();
			final LinkedHashMap<Long, Integer> topMonitorVsInstanceCount = DataCollectionAudit.getInstance().getMonitorVsInstanceCount();
			// The map of poll ID to instance count is ordered by sortMap_reverse into a list of
			// entries, which fixes the ranking used for paging.
			sortedMaps = (List) this.infoUtil.sortMap_reverse(topMonitorVsInstanceCount, sortedMaps);
			
			String ids = new String();
			int totalRecords = sortedMaps.size();
			
			int range = Integer.parseInt(rows);
			// Ceiling division: 23 records at 10 rows give 2 + 1 = 3 pages. Page 3 then spans
			// indexes 20 to 23, with endIndex capped at the record count.
			int totalPages = (totalRecords / range) + ((totalRecords %range)==0?0:1);
			int pageNum = Integer.parseInt(page);
			
			int frmIndex = (pageNum-1)*range;
			int endIndex = frmIndex + range;
			endIndex = endIndex > totalRecords ? totalRecords : endIndex;
			
			for (int count = frmIndex; count < endIndex; count++){
				Map.Entry<Long, Integer> entry = sortedMaps.get(count);
				ids = ids+ (entry.getKey() + ",");
			}
			
			// A page past the end yields no IDs, and a bare empty list is sent without the page,
			// records and total fields.
			if (ids.isEmpty()){
				params.resp.sendResponse(response, this.util.listToJSON(data));
				return;
			}
					
			// Drops the trailing comma so the IDs form a valid IN list.
			ids = ids.substring(0, ids.length()-1);
			String qry = "SELECT pd.ID,mo.DISPLAYNAME as AGENT,pd.POLICYNAME,gd.DISPLAYNAME,pd.NAME from "
					+ "GRAPHTOPOLLMAP gm INNER JOIN PolledData pd ON gm.POLLID=pd.ID "
					+ "INNER JOIN ManagedObject mo on mo.NAME = pd.AGENT "
					+ "INNER JOIN GRAPHDETAILS gd on gm.GRAPHID=gd.GRAPHID "
					+ "where pd.ID in (" + ids + ");";
			
			HashMap<Long,HashMap> pd = new HashMap<Long,HashMap>();
			try (ResultSet rs = NmsUtil.relapi.query(qry)) {
				while (rs.next()) {
					HashMap map = new HashMap();
					long id = rs.getLong(1);
					map.put("device", rs.getString(2));
					String policyName = rs.getString(3);
					String monitorName = rs.getString(4);
					String displayName = rs.getString(5);
					// The label is pd.NAME, with the graph display name appended after "-"
					// whenever that graph name differs from the poll's policy name. A poll linked
					// to several graphs yields several rows, and the map keeps the last.
					if (!monitorName.equals(policyName)) {
						displayName=displayName+"-"+monitorName;
					}
					map.put("monitor", displayName);
					map.put("instanceCount", topMonitorVsInstanceCount.get(id));
					pd.put(id, map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Rows are added in ranked order; an ID the query did not return adds null at its
			// position.
			for (int count = frmIndex; count < endIndex; count++){
				Map.Entry<Long, Integer> entry = sortedMaps.get(count);
				data.add(pd.get(entry.getKey()));
			}
			
			toRet.put("page", pageNum);
			toRet.put("records", totalRecords);
			toRet.put("total", totalPages);
			toRet.put("rows", data);
			
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
		}
	}
}
