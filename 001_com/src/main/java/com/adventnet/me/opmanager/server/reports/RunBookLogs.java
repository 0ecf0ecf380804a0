/*
 * Serves paged runbook execution logs to a web report page through the report framework entry
 * point and three servlet-style entry points. Each entry point builds ReportParams from the
 * request and hands it to one DefaultLogs strategy object. That strategy resolves a LogParams
 * object from a per-session cache, runs a master query keyed by execution ID, and then enriches
 * those rows with runbook-level and task-level log entries. Results go back as request attributes.
 * The cached LogParams keeps the filters and the last execution ID of each page, so requests for
 * later pages reuse the same criteria and continue below the previous page. Subclasses of
 * DefaultLogs change how cached parameters are created or retrieved and which WHERE criteria are
 * appended.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.rba.RBDynamicTables;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RunBookLogs implements ReportDataSource,RunBookConstants{
	
	/**
	 * Lookup names of the four dynamic tables the logs are read from. generateReport compares the
	 * size of the map it gets back with this array's length, so a missing lookup table aborts the
	 * report.
	 */
	private static final 
	String[] lookupTables = new String[] {
		       RBDynamicTables.rbook_exec.lookupTable,
		       RBDynamicTables.rbexec_log.lookupTable,
		       RBDynamicTables.task_log.lookupTable,
		       RBDynamicTables.log_details.lookupTable,
		       };
	
	/**
	 * Produces the random long that becomes each new listing's rbLogRequestID key in the session
	 * cache.
	 */
	private static final Random idGen = new Random();
	/**
	 * Single static lock around creation of the session cache, shared by all sessions.
	 */
	private static Object syncObj = new Object();
	/**
	 * Upper bound on cached listings per session. The cache's removeEldestEntry drops the oldest
	 * inserted listing when an 11th is added.
	 */
	private static final int MAX_IN_CACHE = 10;
	
	/**
	 * Values of the logType request parameter. getLogParams defaults to COMMON, and
	 * createLogParams switches the data source only for DEVICE and SCHEDULED.
	 */
	public static final int COMMON = 1;
	public static final int DEVICE = 2;
	public static final int ALARM = 3;
	public static final int SCHEDULED = 4;
	
	private Map headers = null;

	/**
	 * Maps the three status constants to localized labels for logSeverityStr on task rows. A
	 * severity outside these three yields a null label.
	 */
	private static final Map<Integer, String> statusLabels=new HashMap(){{
		put(Integer.valueOf(ERROR_STATUS),NmsUtil.GetString("webclient.general.error"));
		put(Integer.valueOf(WARNING_STATUS),NmsUtil.GetString("webclient.general.warning"));
		put(Integer.valueOf(CLEAR_STATUS),NmsUtil.GetString("webclient.general.info"));
	}};
	
	/**
	 * Column titles mapped to width percentages. The LinkedHashMap keeps column order, and the
	 * widths 15+20+30+15+20 add up to 100%. The field is rebuilt on every call.
	 */
	private Map getHeaders(){
		headers = new LinkedHashMap();		
		headers.put(NmsUtil.GetString("webclient.workflow.name"), "15%");//No I18N
		headers.put(NmsUtil.GetString("webclient.workflow.taskname"), "20%");//No I18N
		headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "30%");//No I18N
		headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "15%");//No I18N
		headers.put(NmsUtil.GetString("webclient.devices.details.time"), "20%");//No I18N		
		return headers;
	}

	/**
	 * Database name read once per instance, used by escapeLiteral and getCountQuery.
	 * getMasterQuery reads its own copy.
	 */
	String dbType = PureServerUtils.getDatabaseName();
	ReportUtil rep=ReportUtil.getInstance();
	static OpManagerUtil opmUtil = OpManagerUtil.getInstance();
	/**
	 * Strategy instances bound to this RunBookLogs. A LogParams stores one of them as dataSource,
	 * so later page requests dispatch to the same subclass's queries.
	 */
	DefaultLogs dl = new DefaultLogs();//COMMON
	InitAlarmLogs iAL = new InitAlarmLogs();//ALARM
	AlarmLogs almL = new AlarmLogs();//ALARM
	DeviceLogs devL = new DeviceLogs();//DEVICE
	ScheduleLogs schedL = new ScheduleLogs();//SCHEDULE
	
	/**
	 * Report entry point. It rewrites the link and action attributes, loads the dynamic tables
	 * covering the time range, fetches one page of logs through dl, and counts all matching
	 * executions for the pager.
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		toRet.headers = this.getHeaders();
		toRet.pageDef = "workflowLogs";
		String wfID = (String)params.request.getParameter("wfID");
		// Carries the workflow filter into the page's links so following them keeps showing the
		// same workflow.
		if(wfID!=null && params.request.getAttribute("linkURL")!=null){
			String linkURL = params.request.getAttribute("linkURL").toString()+"&wfID="+wfID;
			params.request.setAttribute("linkURL", linkURL);
		}
		// getParams calls toString on the existing action attribute, so that attribute must
		// already be set on the request.
		params.request.setAttribute("action", getParams(params.request));
		Map dynaTables = DynamicTableHandler.getInstance().getTables(lookupTables, params.time.startTime, params.time.endTime);
		
		// Each of the four lookup tables must have an entry for the time range. Otherwise no log
		// can be joined, and the report fails.
		if(dynaTables.size() < lookupTables.length){
			throw new DataNotFoundException(NmsUtil.GetString("MetaTable doesn't have sufficient entries"));
		}
		LogParams rbLogParams = dl.getLogData(params, dynaTables);
		// The count goes through the data source that getLogData settled on, so a DeviceLogs or
		// ScheduleLogs listing counts with its own criteria. Only the first rbook_exec table in
		// the list is counted.
		rbLogParams.totalRecords = rbLogParams.dataSource.getTotalRecords(rbLogParams, params, (List)dynaTables.get(RBDynamicTables.rbook_exec.lookupTable));
		Map addnlMap = new HashMap();
		addnlMap.put("RECORDS", rbLogParams.totalRecords);
		addnlMap.put("workflowLogs", "");
		toRet.additionalRespData = addnlMap;
		toRet.pageHeader = NmsUtil.GetString("webclient.workflow.wflogs");
		params.request.setAttribute("viewId", "Report_"+params.reportID);
		return toRet;
	}
	
	/**
	 * Appends the log filter parameters present on the request to the action URL. For example,
	 * action "logs.do?x=1" with deviceID=5 and logType=2 becomes
	 * "logs.do?x=1&deviceID=5&logType=2". Values are appended as received.
	 */
	private String getParams(HttpServletRequest request){
		StringBuilder urlBuf = new StringBuilder(request.getAttribute("action").toString());		
		String temp;
		if((temp = request.getParameter("rbLogRequestID")) != null){
			urlBuf.append("&rbLogRequestID=").append(temp);
		}
		if((temp = request.getParameter("deviceID")) != null){
			urlBuf.append("&deviceID=").append(temp);
		}
		if((temp = request.getParameter("wfID")) != null){
			urlBuf.append("&wfID=").append(temp);
		}
		if((temp = request.getParameter("triggerID")) != null){
			urlBuf.append("&triggerID=").append(temp);
		}
		if((temp = request.getParameter("logType")) != null){
			urlBuf.append("&logType=").append(temp);
		}
		return urlBuf.toString();
	}
	
	/**
	 * Setting recentLogs makes getMasterQuery add LIMIT/OFFSET or nested Top paging. Only the live
	 * current tables are queried, not time-partitioned ones.
	 */
	public void getRecentLogs(HttpServletRequest request,HttpServletResponse response) throws DataNotFoundException{
		ReportParams params = getBaseReportParams(request, response);
		params.parameterMap.put("recentLogs", "true");
		dl.getLogData(params, getCurrentTables());
	}
	
	/**
	 * Uses InitAlarmLogs with a fixed page size of 3, so a first-time request filters on the
	 * alarm's entity parameter.
	 */
	public void initAlarmLogs(HttpServletRequest request,HttpServletResponse response) throws DataNotFoundException{
		ReportParams params = getBaseReportParams(request, response);
		params.parameterMap.put("viewLength", "3");
		iAL.getLogData(params, getCurrentTables());
	}
	
	/**
	 * When alarmSpecific is absent or "true", AlarmLogs is used. Any other value uses DeviceLogs,
	 * whose later pages filter by the device resolved from the entity.
	 */
	public void getAlarmLogs(HttpServletRequest request,HttpServletResponse response) throws DataNotFoundException{
		ReportParams params = getBaseReportParams(request, response);
		params.parameterMap.put("viewLength", "3");
		String temp;
		if((temp=request.getParameter("alarmSpecific")) != null && !temp.equals("true")){
			devL.getLogData(params, getCurrentTables());
			return;
		}
		almL.getLogData(params, getCurrentTables());
	}
	
	/**
	 * Maps each lookup name to a one-element list holding its current table. This matches the
	 * shape the query builders read, where element 0 of the list is the table queried.
	 */
	private Map getCurrentTables(){
		return new HashMap() {{
			put(RBDynamicTables.rbook_exec.lookupTable,
				new ArrayList() {{
					add(RBDynamicTables.rbook_exec.currentTable);
	                }});
		   put(RBDynamicTables.rbexec_log.lookupTable, 
			    new ArrayList() {{
			    	add(RBDynamicTables.rbexec_log.currentTable);                                
	            }});                                                     
		   put(RBDynamicTables.task_log.lookupTable,                                   
			    new ArrayList() {{                                                             
			    	add(RBDynamicTables.task_log.currentTable);                                    
	            }});                                                                    
		   put(RBDynamicTables.log_details.lookupTable, 
			    new ArrayList() {{
			    	add(RBDynamicTables.log_details.currentTable);
				 }});
		}};
	}
	
	/**
	 * Nothing is copied here. The method returns true for any arguments.
	 */
	public boolean copyAs(Object originalID, Object toCopyID,DataObject toWrite){
		return true;
	}
	
	/**
	 * reportID is fixed at 1, so the session page-size key is always "Report_1". The request's
	 * parameter map is copied so later puts stay out of it, and the copied values are String
	 * arrays as the servlet API supplies them.
	 */
	private ReportParams getBaseReportParams(HttpServletRequest request,HttpServletResponse response){
		ReportParams params = new ReportParams();
		params.reportID = 1L;
		params.request = request;
		params.response = response;
		params.parameterMap = new HashMap();
		params.parameterMap.putAll(request.getParameterMap());
		return params;
	}
	
	/**
	 * One query fetches the runbook-level log rows for every execution in the IN list and
	 * overwrites each master row's logTime and message with them. If an execution has several
	 * rows, the last one read wins. Exceptions are printed and swallowed, leaving the master data
	 * as it was.
	 */
	private void updateRunBookLog(TreeMap<Long,Map> logData, String asIn) {		      
		ResultSet rs = null;                        
		try {                                       
			rs = NmsUtil.relapi.query("select EXECUTIONID,LOGTIME,LOGSEVERITY,LOGMESSAGE from "+RBDynamicTables.rbexec_log.currentTable+" as rbl, "+RBDynamicTables.log_details.currentTable+" as ld where rbl.LOGID=ld.LOGID and EXECUTIONID in "+asIn);
			Map rbLog = null;
			String logMsg;
			while(rs.next()){
				rbLog = logData.get(rs.getLong(1));
				rbLog.put("logTime",   rep.formatDefaultTime(rs.getTimestamp(2)));
				rbLog.put("logSeverity",  rs.getInt(3));
				logMsg = rs.getString(4);
				String agentMsg ="";
				// Agent messages are comma-separated. "AgentBasedMonitoring,$Agent,srv1" is
				// formatted with "srv1" into the device-specific text. "AgentBasedMonitoring" with
				// no "$Agent" second part gets the generic unsupported text.
				String[] logMsgArr = logMsg.split(",");
				if(logMsgArr.length > 0 && logMsgArr[0].equalsIgnoreCase("AgentBasedMonitoring")){
					if(logMsgArr.length > 2 && logMsgArr[1].equalsIgnoreCase("$Agent")){
						agentMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.workflow.notsupported.device"), logMsgArr[2]); //No I18N
					}else{
						agentMsg = NmsUtil.GetString("webclient.agent.workflow.notsupported");
					}
					rbLog.put("logMessage",   agentMsg);
				}else{
					rbLog.put("logMessage",   logMsg);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(rs != null)rs.close();
			} catch (SQLException e) {	
			}
		}
	}                   
	                                            
	/**
	 * Builds one map per task log row and appends it to the owning execution's taskList, which
	 * getMasterLogData created empty. Ordering by LOGID keeps each list in log order. The inner
	 * join with ManagedObject leaves out task rows whose MOID has no ManagedObject row.
	 */
	private void updateTaskLog(TreeMap<Long,Map> logData, String asIn) {                            
		ResultSet rs = null;                    
		try {                                   
			rs = NmsUtil.relapi.query("select EXECUTIONID,LOGTIME,LOGSEVERITY,LOGMESSAGE,TASKNAME,mo.MOID,mo.DISPLAYNAME from "+RBDynamicTables.task_log.currentTable+" as rtl, "+RBDynamicTables.log_details.currentTable+" as ld, ManagedObject as mo where rtl.LOGID=ld.LOGID and rtl.MOID=mo.MOID and EXECUTIONID in "+asIn+" order by ld.LOGID");
			Map taskLog = null;                 
			Map rbLog   = null;                 
			while(rs.next()) {                  
				taskLog   = new HashMap();      
				taskLog.put("logTime",        rep.formatDefaultTime(rs.getTimestamp(2)));
				// The raw Timestamp is kept next to the formatted string.
				taskLog.put("logTimeLong",        rs.getTimestamp(2));
				taskLog.put("logSeverity",    rs.getInt(3));
				taskLog.put("logSeverityStr", statusLabels.get(Integer.valueOf(rs.getInt(3))));
				taskLog.put("logMessage",     formatLogMessage(rs.getString(4)));
				taskLog.put("taskName",       rs.getString(5));  
				rbLog  = (Map)logData.get(rs.getLong(1));
				// task ran on a different device than the runbook: show that device's name
				if(((Long)rbLog.get("moID")).longValue() != rs.getLong(6)) {
					taskLog.put("moDispName", rs.getString(7));	

				}	
				((List)rbLog.get("taskList")).add(taskLog);                          
			}                                                                           
		} catch (Exception e) {                                                         
			e.printStackTrace();                                                        
		} finally {	                                                                    
			try {                                                                           
				if(rs != null)rs.close();                                                   
			} catch (SQLException e) {                                                      
			}                                                                               
		}                                                                                   
	}                                                                                       
	
	/**
	 * Runs the message through opmUtil.findAndReplaceAll with the pattern "\\r" and an empty
	 * replacement, so matches are removed. The method is static, so other code can call it without
	 * an instance.
	 */
	public static String formatLogMessage(String message) {
		 message=opmUtil.findAndReplaceAll(message, "\\r", "");
		return message;
	}

	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal. On MySQL,
	 * backslashes are doubled first, because MySQL treats backslash as an escape in literals. For
	 * example, a'b\ becomes a''b\\ on MySQL and a''b\ elsewhere.
	 */
	private String escapeLiteral(String value) {
		String escaped = value;
		if("MYSQL".equals(dbType)) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}
                                                                                            
	/**
	 * Builds a SQL IN list from the map's keys. Each key is prefixed with a comma, giving
	 * "(,30,29)", and the leading "(," is then replaced with "(" to give "(30,29)". With logData's
	 * reversed order, the keys come out newest first. getLogData calls this only for a non-empty
	 * map.
	 */
	private String getInList(Map logData){                         
		StringBuffer toRet = new StringBuffer("(");                                             
		Set<Long> keys     = logData.keySet();                                                    
		for(Long execID : keys) {                                                              
			toRet.append(",").append(execID);                                                   
		}                                                                                       
		toRet.append(")");                                                                      
		return opmUtil.findAndReplaceAll(toRet.toString(), "\\(,", "(");
	} 
	/**
	 * Per-listing state cached in the session under rbLogRequestID. Page requests mutate the same
	 * object, so it outlives a single request.
	 */
	class LogParams {                       
		/**
		 * logType value from the first request, COMMON when absent.
		 */
		int type;                               
		long triggerID;                         
		String triggerInstance;                 
		/**
		 * deviceID and rbID stay null when no filter was given, and appendCriteria then adds no
		 * clause for them.
		 */
		Long deviceID;                          
		Long rbID;                              
		String rbLogRequestID;                  
		int currentPage;                        
		/**
		 * Filled in by generateReport from getTotalRecords.
		 */
		long totalRecords;                      
		/**
		 * Maps a page number to the execution ID that page must stay below. Page 1 has no entry,
		 * so its query has no bound. A ConcurrentHashMap lets concurrent requests that share the
		 * cached listing update it.
		 */
		Map<Integer,Long> execIDMap = new ConcurrentHashMap();
		DefaultLogs dataSource = null;		                     
	                                            
		LogParams(String rbLogRequestID,int type,DefaultLogs dataSource) {                                 
			this.rbLogRequestID = rbLogRequestID;                                      
			this.type           = type;                                                
			this.dataSource     = dataSource;
		}                                
	}                                                                                                                                                 
                                    
	/**
	 * Base strategy. It applies only the filters taken from the request and serves as the
	 * superclass the other strategies override piecewise.
	 */
	class DefaultLogs {                                              
		                                                                    
		/**
		 * Resolves the cached LogParams, publishes its request ID for the next page link, and
		 * fetches one page through the listing's own data source. It then enriches the page with
		 * runbook and task logs and records where the next page starts.
		 */
		protected LogParams getLogData(ReportParams params, Map dynaTables) throws DataNotFoundException{
			LogParams rbLogParams = getLogParams(params);
			if(rbLogParams == null){
				OpManagerLogger.RBA_OUT.log("rbLogParams is null, may be very old request", 4);
				throw new DataNotFoundException();
			}
			Map extraParam = new HashMap();
			extraParam.put("rbLogRequestID", rbLogParams.rbLogRequestID);
			params.parameterMap.put("extraParam", extraParam);
			params.request.setAttribute("rbLogRequestID", rbLogParams.rbLogRequestID);
			String[] temp;
			// PAGE_NUMBER arrives as a String array from the request, defaulting to page 1.
			int currentPage = (temp = (String[])params.parameterMap.get("PAGE_NUMBER")) !=null ? Integer.parseInt(temp[0]) : 1;
			// viewLength is present by now because createLogParams or retrieveLogParams supplies
			// "10" when it is missing.
			int showOnly    = Integer.parseInt((String)params.parameterMap.get("viewLength"));
			params.request.setAttribute("viewLength",showOnly);
			TreeMap<Long,Map> logData = rbLogParams.dataSource.getMasterLogData(params,dynaTables, showOnly, rbLogParams.execIDMap.get(currentPage), rbLogParams);
			// An empty result sets logData to an empty string for the page and leaves execIDMap
			// unchanged.
			if(logData.isEmpty()) {
				params.request.setAttribute("logData", "");
			} else {
				String asIn = getInList(logData);
				updateRunBookLog(logData, asIn);
				updateTaskLog(logData, asIn);
				// The TreeMap order is reversed, so lastKey is the smallest ID on this page. For
				// example, page 1 holding 100..91 stores 91 for page 2, whose query then adds
				// EXECUTIONID<91. A page number never reached this way has no entry and starts
				// from the newest execution.
				rbLogParams.execIDMap.put(currentPage+1, logData.lastKey());
				params.request.setAttribute("logData",logData);
				params.request.setAttribute("logDataSize",logData.size());
				rbLogParams.currentPage = currentPage;
			}
			return rbLogParams;
		}
	
		/**
		 * A request without rbLogRequestID starts a new listing: it ensures the session cache
		 * exists, stores a LogParams under a fresh random ID, copies the optional filters, and
		 * finishes in createLogParams. A request with an ID looks the listing up in the cache. An
		 * evicted ID yields null, which the base retrieveLogParams passes back for getLogData to
		 * reject.
		 */
		protected LogParams getLogParams(ReportParams params) throws DataNotFoundException {
			Map<String, LogParams> rbLogPropCache = 
				(Map)params.request.getSession().getAttribute("rbLogPropCache");//No I18N
			LogParams rbLogParams                 = null;
			String[] temp                                   = (String[])params.parameterMap.get("firstTime");
			if(params.parameterMap.get("rbLogRequestID")==null) {   //First Time
				synchronized (syncObj) {
					if(rbLogPropCache==null) {
						params.request.getSession().setAttribute("rbLogPropCache", 
								rbLogPropCache=Collections.synchronizedMap(new LinkedHashMap() {
								protected boolean removeEldestEntry(Map.Entry eldest) {
									return size() > MAX_IN_CACHE?true:false;
							}}));                                                                        
					}                                                                                                                                                                                                                  
				}                                                                                              
				// This ID travels back to the page through extraParam and the request attribute,
				// and later requests return it as rbLogRequestID.
				String rbLogRequestID = Long.toString(idGen.nextLong());
				rbLogPropCache.put(rbLogRequestID, rbLogParams = new LogParams(
							rbLogRequestID, ((temp=(String[])params.parameterMap.get("logType"))!=null )?Integer.parseInt(temp[0]):COMMON, this));
				if((temp=(String[])params.parameterMap.get("triggerID"))!=null) {
					rbLogParams.triggerID = Long.parseLong(temp[0]);
				}
				if((temp=(String[])params.parameterMap.get("triggerInstance"))!=null) {
					rbLogParams.triggerInstance = temp[0];
				}
				if((temp=(String[])params.parameterMap.get("deviceID"))!=null) {
					rbLogParams.deviceID = Long.parseLong(temp[0]);
				}
				if((temp = (String[])params.parameterMap.get("wfID")) != null){
					rbLogParams.rbID = Long.parseLong(temp[0]);
				}
				return createLogParams(params, rbLogParams);
			} else {                                                                               
				rbLogParams =                                                                            
					rbLogPropCache.get(((String[])params.parameterMap.get("rbLogRequestID"))[0]);
				return retrieveLogParams(params, rbLogParams);                                                                                               
			}                                                                                    
		}                                                                                        
	
		/**
		 * Defaults the page size to "10" and remembers it in the session's viewLengthProps under
		 * "Report_"+reportID. When the data source is the base DefaultLogs (matched by simple
		 * class name, so subclasses never match), DEVICE moves it to devL and SCHEDULED to schedL.
		 * COMMON and ALARM keep the base.
		 */
		protected LogParams createLogParams(ReportParams params,LogParams rbLogParams) throws DataNotFoundException {
			String showOnly=null;
			if((showOnly=(String)params.parameterMap.get("viewLength"))==null){
				params.parameterMap.put("viewLength", showOnly="10");
			}
			Properties viewLengthProps = (Properties)params.request.getSession().getAttribute("viewLengthProps");
			if(viewLengthProps!=null) {
				viewLengthProps.put("Report_"+params.reportID, Integer.parseInt(showOnly));	
			}
			if(rbLogParams.dataSource.getClass().getSimpleName().equals(dl.getClass().getSimpleName())){
				switch(rbLogParams.type) {
				case DEVICE:
					rbLogParams.dataSource = devL;
					break;
				case SCHEDULED:
					rbLogParams.dataSource = schedL;
					break;
				}
			}
			return rbLogParams;
		}
	
		/**
		 * On later pages, fills in viewLength when the request lacks it, first from the session
		 * value for this report and otherwise from 10, which is also saved when viewLengthProps
		 * exists. The cached object is returned unchanged, even when it is null.
		 */
		protected LogParams retrieveLogParams(ReportParams params,
				LogParams rbLogParams) throws DataNotFoundException {
			if(params.parameterMap.get("viewLength")==null) {
				Properties viewLengthProps = (Properties)params.request.getSession().getAttribute("viewLengthProps");
				if(viewLengthProps!=null) {
					Integer showOnly = (Integer)viewLengthProps.get("Report_"+params.reportID);
					if(showOnly!=null) {
						params.parameterMap.put("viewLength", showOnly.toString());
					} else {
						params.parameterMap.put("viewLength", "10");
						viewLengthProps.put("Report_"+params.reportID, 10);
					}
				} else {
					params.parameterMap.put("viewLength", "10");	
				}
			}	
			return rbLogParams;
		}
	
		/**
		 * Runs the master query and keys one map per execution by EXECUTIONID. Each map gets
		 * runbook and device details, the start time as logTime, and an empty taskList for
		 * updateTaskLog. On a query error the stack trace is printed and whatever rows were read
		 * are returned.
		 */
		protected TreeMap getMasterLogData(ReportParams params,
				Map dynaTables, int showOnly, Long recentExecID, LogParams rbLogParams) {
			TreeMap logData = new TreeMap(new Comparator<Long>() {
				public int compare(Long o1, Long o2) {
					return 0 - o1.compareTo(o2);
				}}); // This will help to have latest log at top
			Map rbLog = null;                                                                 
			ResultSet rs = null;                                                                     
			try {
				rs = NmsUtil.relapi.query(getMasterQuery(params, dynaTables, showOnly, recentExecID, rbLogParams));
				while(rs.next()){
						logData.put(rs.getLong(1), rbLog=new HashMap());         
						rbLog.put("rbID",         rs.getLong(2));   
						rbLog.put("rbName",       rs.getString(3));             
						rbLog.put("moID",         rs.getLong(4));             
						rbLog.put("moDispName",   rs.getString(5));                   
						rbLog.put("logTime",      rep.formatDefaultTime(rs.getTimestamp(6)));     
						rbLog.put("taskList",     new ArrayList());         
				}  
			} catch (Exception e) {                                                                  
				e.printStackTrace();                                                                
			} finally {        
				try {                                                                                 
					if(rs != null)rs.close();                                                            
				} catch (SQLException e) {                                                            
				}                                                                                     
			}
			return logData;                                                                          
		}  
	
		/**
		 * Builds the master query from the listing's table, filters, optional keyset bound and
		 * time window, newest execution first. FROM_INDEX and TO_INDEX default to 1 and showOnly.
		 * Databases other than MySQL and PostgreSQL are capped with Top endIndex. Without
		 * recentLogs, MySQL and PostgreSQL queries carry no row limit.
		 */
		protected String getMasterQuery(ReportParams params, Map<String, List> dynaTables, 
				int showOnly, Long recentExecID, LogParams rbLogParams) {
			String dbType = PureServerUtils.getDatabaseName();
			String temp = (String)params.parameterMap.get("FROM_INDEX");
			int startIndex = temp==null ? 1 : Integer.parseInt(temp);
			int endIndex = (temp = (String)params.parameterMap.get("TO_INDEX")) == null ? showOnly : Integer.parseInt(temp);
			StringBuffer sb = new StringBuffer();
			if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
				sb.append("select");
			}
			else {
				sb.append("select Top ").append(Integer.toString(endIndex));
			}
			sb.append(" EXECUTIONID,rb.RBID,rb.NAME,mo.MOID,mo.DISPLAYNAME,STARTTIME from ");                             
			sb.append(dynaTables.get(RBDynamicTables.rbook_exec.lookupTable).get(0)).append(" as rbe, RunBook as rb, ManagedObject");                                     
			sb.append(" as mo where rbe.RBID=rb.RBID and rbe.MOID=mo.MOID").append(
					recentExecID!=null?" and EXECUTIONID<"+recentExecID:"");
			appendCriteria(rbLogParams, sb);
		    // The time window block is appended after the BETWEEN range, with " AND" added in
		    // front only when the block is non-empty.
		    if (params.time!=null){
		    	StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "STARTTIME", dbType);
		    	if(timeWindowBlock.length()>0){
		    		timeWindowBlock.insert(0, " AND");                                                                                                                   
		    	}
		    	sb.append(" and STARTTIME between '");                    
		    	sb.append(new Timestamp(params.time.startTime));      
		    	sb.append("' and '");                                                                          
		    	sb.append(new Timestamp(params.time.endTime)).append("'").append(timeWindowBlock);
		    }           
			sb.append(" order by EXECUTIONID desc");
			String isRecentLogs = (String)params.parameterMap.get("recentLogs");
		    if("true".equals(isRecentLogs)){
		       if(dbType.equals("MYSQL")){
			     // The offset is zero-based. For example, FROM_INDEX 11 with showOnly 10 gives "
			     // limit 10,10" on MySQL and " limit 10 offset 10" on PostgreSQL.
			     sb.append(" limit ").append(Integer.toString(startIndex-1)).append(",").append(showOnly);
		       }
		       else if(dbType.equals("POSTGRESQL")){
			     sb.append(" limit "+showOnly+" offset ").append(Integer.toString(startIndex-1));
		             }
		       else{
			       // Top cannot skip rows, so the query is nested. For example, FROM 11 TO 20
			       // gives diff 9 and limit 10: the inner query takes the newest 20, Top 10
			       // ascending keeps the oldest of those (rows 11 to 20), and the outer query
			       // re-sorts them descending. A diff equal to showOnly is capped at showOnly.
			       int diff = endIndex - startIndex;
			       String limit = diff!=showOnly? Integer.toString(diff+1):Integer.toString(showOnly);
			       sb.insert(0, "select * from (select Top "+limit+" * from (")
				        .append(")as table1 order by EXECUTIONID) as table2 order by EXECUTIONID desc");
		          }
		    }
		    OpManagerLogger.RBA_OUT.log("Master query is "+sb.toString(), 4);
		    return sb.toString();	
		}
		
		/**
		 * Uses the same tables, criteria and time window as the master query but no keyset bound,
		 * Top or ordering, so the count covers every page of the listing.
		 */
		protected String getCountQuery(LogParams rbLogParams, ReportParams params, List rbExecList) {
			StringBuffer innerBuf = new StringBuffer("select count(EXECUTIONID) from ");
		    innerBuf.append(rbExecList.get(0)).append(" as rbe, RunBook rb, ManagedObject as mo where rbe.RBID=rb.RBID and rbe.MOID=mo.MOID");                 
			appendCriteria(rbLogParams, innerBuf);
		    if (params.time!=null) {
		    	StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "STARTTIME", dbType);
		    	if(timeWindowBlock.length()>0){
		    		timeWindowBlock.insert(0, " AND");                                                                                                                   
		    	}
		    	innerBuf.append(" and STARTTIME between '");                    
		    	innerBuf.append(new Timestamp(params.time.startTime));      
		    	innerBuf.append("' and '");                                                                          
		    	innerBuf.append(new Timestamp(params.time.endTime)).append("'").append(timeWindowBlock);
		    }                
		    return innerBuf.toString();
		}
		
		/**
		 * Adds a clause only for each filter that is set. triggerID is not used here; only
		 * ScheduleLogs applies it.
		 */
		protected void appendCriteria(LogParams rbLogParams,StringBuffer sb) {
			if(rbLogParams.triggerInstance!=null) {
				// escape quotes (and backslashes on MySQL): the value comes from the request
				sb.append(" and TRIGGERINSTANCE='"+escapeLiteral(rbLogParams.triggerInstance)+"'");
			}
			if(rbLogParams.rbID!=null){
				sb.append(" and rbe.RBID=").append(rbLogParams.rbID);
			}
			if(rbLogParams.deviceID!=null) {
				sb.append(" and mo.MOID="+rbLogParams.deviceID);
			}			
		}
		
		/**
		 * Returns the count row's value. A query failure is wrapped in DataNotFoundException, and
		 * so is a result with no row.
		 */
		protected long getTotalRecords(LogParams rbLogParams, ReportParams params, List rbExecList)  throws DataNotFoundException {
		    ResultSet rs = null;                                                                     
		    try {
			    rs = NmsUtil.relapi.query(getCountQuery(rbLogParams,params,rbExecList));
			    if(rs.next()){
			    	return rs.getLong(1);
			    }
		    } catch (Exception e) {
				throw new DataNotFoundException(e);
			} finally {                                                                                
				try {                                                                                  
					if(rs != null)rs.close();                                                             
				} catch (SQLException e) {                                                             
				}                                                                                      
			}
		    throw new DataNotFoundException();
		}
	}   
	
	/**
	 * First-time requests take the entity parameter as triggerInstance and skip the base class's
	 * page-size default and data-source switch. The caller, initAlarmLogs, sets viewLength to 3
	 * for this reason.
	 */
	class InitAlarmLogs extends DefaultLogs {
		protected LogParams createLogParams(ReportParams params, LogParams rbLogParams) {
			rbLogParams.triggerInstance = params.request.getParameter("entity");
			return rbLogParams;
		}
	}
	
	/**
	 * On later pages, rebinds the cached listing to this instance, so its queries run through this
	 * RunBookLogs' AlarmLogs with the base criteria.
	 */
	class AlarmLogs extends DefaultLogs {
		protected LogParams retrieveLogParams(ReportParams params,LogParams rbLogParams) throws DataNotFoundException{
			super.retrieveLogParams(params, rbLogParams);
			rbLogParams.dataSource = this;
			return rbLogParams;
		}
	}
	
	/**
	 * On later pages, rebinds the listing and, when no deviceID was given, resolves it from
	 * triggerInstance. A failed lookup ends the request with DataNotFoundException.
	 */
	class DeviceLogs extends DefaultLogs {
		protected LogParams retrieveLogParams(ReportParams params,LogParams rbLogParams) throws DataNotFoundException{
			super.retrieveLogParams(params, rbLogParams);
			rbLogParams.dataSource = this;
			if(rbLogParams.deviceID==null) {
				OpManagerDBUtil opdb = OpManagerDBUtil.getInstance(); 
				Long deviceID = opdb.getMoIDForEntity(rbLogParams.triggerInstance);
				if(deviceID==null) {
					throw new DataNotFoundException(MessageFormat.format(NmsUtil.GetString("Device ID not found for the entity {0}"),rbLogParams.triggerInstance));
				}
				rbLogParams.deviceID=deviceID;
			}
			return rbLogParams;
		}
		/**
		 * Filters only by device, leaving out the triggerInstance and runbook clauses that the
		 * base class would add.
		 */
		protected void appendCriteria(LogParams rbLogParams,StringBuffer sb) {
			sb.append(" and mo.MOID="+rbLogParams.deviceID);
		}
	}
	
	class ScheduleLogs extends DefaultLogs {
		/**
		 * Restricts to a fixed TRIGGERTYPE of 2 and the listing's triggerID, which stays 0 when
		 * the first request had none.
		 */
		protected void appendCriteria(LogParams rbLogParams,StringBuffer sb) {
			sb.append(" and TRIGGERTYPE=").append(2).append(" and TRIGGERID=").append(rbLogParams.triggerID);
		}
	}
}
