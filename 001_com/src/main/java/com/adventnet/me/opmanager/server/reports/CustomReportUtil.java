/*
 * Builds, loads and exports custom and advanced reports. Report definitions and their key/value
 * parameter rows are read from the persistence layer, turned into time-bounded SQL over per-period
 * statistics tables, and shaped into maps of chart series or table rows. getdata and
 * getParamsFromDB drive the flow: getcustomReportParams fills a CustomReportParams, and
 * getReportParams derives the time range. getDataFromDB then routes to the graph, per-monitor
 * table or combined table builders, and ReportBuilder and ProcessMonitorUtil merge extra data into
 * the same maps. The generate* methods make PDFs by pointing a headless PhantomJS export at a page
 * on this server and injecting a script that draws the data. Report type IDs, SQL fragment maps
 * and export paths are loaded once in the static initializer and shared by all callers through one
 * instance.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.advancedreports.Module;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;
import com.phantomjs.export.api.PDFConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class works with raw maps and lists throughout, so unchecked-cast warnings are suppressed
 * for the whole class.
 */
@SuppressWarnings("unchecked")
public class CustomReportUtil{

	/**
	 * ID of the ReportDataSource row whose CLASSNAME is the CustomReports class; it stays null if
	 * the lookup in the static block throws.
	 */
	public static Long customreportID;
	/**
	 * Alias host name read once at class load. When it is null or blank, each export method falls
	 * back to the local canonical host name when it builds the page URL.
	 */
	public static String hostName = NmsUtil.getParameter("report_alias_name");
	/**
	 * ID of the "Advanced Reports" report type. getcustomReportParams compares a definition's TYPE
	 * with it to pick the advanced or the plain path; if the lookup failed and this is null, every
	 * definition takes the plain path.
	 */
	public static Long advReportType;
	/**
	 * ID of the "Custom Reports" report type; getReportList filters definitions by it.
	 */
	public static Long reportType;
	/**
	 * Maps a monitor label to the SQL select expression that getinterfacedata puts in its inner
	 * per-table query; traffic, packet and utilization entries are aggregated and aliased, while
	 * error and discard entries are bare columns.
	 */
	public static final HashMap<String,String> MONITOR_MAP; 
	/**
	 * Maps the period key stored in the TIMEPERIOD column to a localized label; a key not listed
	 * here yields null from get.
	 */
	public static final HashMap<String,String> TIMEPERIOD_NAMES;
	/**
	 * Maps the same labels as MONITOR_MAP to the alias or column their expression exposes, so the
	 * outer query and the ResultSet reads use the name the inner query produced; the two maps must
	 * keep matching keys.
	 */
	public static final HashMap<String,String> SUBQUERY_MAP;
	public static final String FS = File.separator;
	public static final String OPM_HOME = PureUtils.rootDir;
	/**
	 * Directory for temporary export files; initializeWEBKit creates it if missing, and the
	 * generate* methods create their temp files in it.
	 */
	public static File exportLocation=new File(OPM_HOME+FS+"Export"+FS+"output");
	/**
	 * Properties file that updatePropertyFile rewrites and that is then handed to
	 * CustomExportUtil.startCustomExport.
	 */
	public static final String CE_PROPERTY = OPM_HOME+FS+"Export"+FS+"customExport.properties";
	public static final String SCRIPT_LOCATION = OPM_HOME+FS+"Export"+FS+"script"+FS;
	/**
	 * JSON file written by updateSLLConfiguration beside the export scripts when the web server
	 * runs over https.
	 */
	public static final String SSLCONFIG_LOCATION=SCRIPT_LOCATION+FS+"config.json";
	/**
	 * Path of the headless browser executable; the static block checks for it only on non-Windows
	 * servers.
	 */
	public static final String WEBKIT_LOCATION=OPM_HOME+FS+"Export"+FS+"phantomJs"+FS+"phantomjs";
	/**
	 * Used with COMMA by getCriteria to build quoted, comma-separated SQL IN lists.
	 */
	public static final String SINGLE_QUOTE = "'";
	public static final String COMMA = ",";
	/* skip ram usage query*/
	public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
	/**
	 * Read once; decides the MySQL-specific ranking in getTopQuery and the extra backslash
	 * escaping in getCriteria.
	 */
	private static final String DB_TYPE = PureServerUtils.getDatabaseName(); 
	/**
	 * Starts true and becomes false only when the non-Windows check finds no file at
	 * WEBKIT_LOCATION or the check itself throws.
	 */
	public static boolean webkitExistence = true;
	static {
		// Each ID lookup has its own try, so a failed lookup leaves only that field null and the
		// maps below are still built.
		try {
			customreportID = (Long) DataAccess.get("ReportDataSource",
					new Criteria(new Column("ReportDataSource", "CLASSNAME"),
							"com.adventnet.me.opmanager.server.reports.CustomReports",
							QueryConstants.EQUAL)).getRow("ReportDataSource").get("ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			reportType = (Long) DataAccess.get("ReportType",
					new Criteria(new Column("ReportType", "NAME"),
							"Custom Reports",
							QueryConstants.EQUAL)).getRow("ReportType").get("ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			advReportType = (Long) DataAccess.get("ReportType",
					new Criteria(new Column("ReportType", "NAME"),
							"Advanced Reports",
							QueryConstants.EQUAL)).getRow("ReportType").get("ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built in the static block so the final maps are filled before any instance method runs.
		MONITOR_MAP = new HashMap<String,String>();
		// Traffic is octets times 8 times 1000 over DELTATIME, summed per group; for example 1500
		// octets with DELTATIME 60000 gives 1500*8*1000/60000 = 200 for that row.
		MONITOR_MAP.put("Interface Rx Traffic", "SUM(((INOCTETS*8*1000)/DELTATIME)) as intraffic");
		MONITOR_MAP.put("Interface Tx Traffic", "SUM(((OUTOCTETS*8*1000)/DELTATIME)) as outtraffic");
		MONITOR_MAP.put("PacketsIN", "round(SUM(((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)/DELTATIME)*1000),2) as inPackets");
		MONITOR_MAP.put("Pactesout", "rount(SUM(((OUTUCAST+HCOUTMCAST+HCOUTBCAST)/DELTATIME)*1000),2) as outPackets");
		// Error and discard entries are plain columns rather than aggregates, which is why
		// getinterfacedata's inner GROUP BY lists INERRORS, OUTERRORS, INDISCARDS and OUTDISCARDS.
		MONITOR_MAP.put("Interface Rx Errors", "INERRORS");
		MONITOR_MAP.put("Interface Tx Errors", "OUTERRORS");
		MONITOR_MAP.put("Interface Rx Discards", "INDISCARDS");
		MONITOR_MAP.put("Interface Tx Discards", "OUTDISCARDS");
		// Adding 0.01 to the interface speed keeps a zero speed from dividing by zero. For
		// example, INOCTETS 1250, DELTATIME 1000 and IFSPEEDIN 100000 give
		// 1250*8*1000*100/(1000*100000.01), about 10.0, rounded to two places.
		MONITOR_MAP.put("Interface Rx Utilization", "round(SUM((INOCTETS*8*1000*100)/(DELTATIME*(IFSPEEDIN+0.01))),2) as inutilization");
	    MONITOR_MAP.put("Interface Tx Utilization", "round(SUM((OUTOCTETS*8*1000*100)/(DELTATIME*(IFSPEEDOUT+0.01))),2) as oututilization");

		// Labels are resolved through the resource bundle at class load, so getdata's later
		// comparisons see the text in effect at that time.
		TIMEPERIOD_NAMES = new HashMap<String,String>();
		TIMEPERIOD_NAMES.put("twelvehours",NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
	    TIMEPERIOD_NAMES.put("Today",NmsUtil.GetString("webclient.reports.timeframe.today"));
	    TIMEPERIOD_NAMES.put("Yesterday",NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
	    TIMEPERIOD_NAMES.put("thisweek",NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
	    TIMEPERIOD_NAMES.put("lastweek",NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
	    TIMEPERIOD_NAMES.put("thismonth",NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
	    TIMEPERIOD_NAMES.put("Last_7_Days",NmsUtil.GetString("webclient.reports.timeframe.last7days"));
	    TIMEPERIOD_NAMES.put("Last_30_Days",NmsUtil.GetString("webclient.reports.timeframe.last30days"));
	    TIMEPERIOD_NAMES.put("Last_Month",NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
	    TIMEPERIOD_NAMES.put("twfourhours",NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
	    TIMEPERIOD_NAMES.put("custom",NmsUtil.GetString("webclient.reports.topN.custperiod"));
	    

		// Each value here must equal the alias at the end of the matching MONITOR_MAP expression,
		// or the bare column name for the unaggregated entries.
		SUBQUERY_MAP = new HashMap<String,String>();
		SUBQUERY_MAP.put("Interface Rx Traffic", "intraffic");
		SUBQUERY_MAP.put("Interface Tx Traffic", "outtraffic");
		SUBQUERY_MAP.put("PacketsIN", "inPackets");
		SUBQUERY_MAP.put("Pactesout", "outPackets");
		SUBQUERY_MAP.put("Interface Rx Errors", "INERRORS");
		SUBQUERY_MAP.put("Interface Tx Errors", "OUTERRORS");
		SUBQUERY_MAP.put("Interface Rx Discards", "INDISCARDS");
		SUBQUERY_MAP.put("Interface Tx Discards", "OUTDISCARDS");
		SUBQUERY_MAP.put("Interface Rx Utilization", "inutilization");
		SUBQUERY_MAP.put("Interface Tx Utilization", "oututilization");

		// On Windows servers no file check is made and webkitExistence stays true.
		try{
			if(!OpManagerUtil.getInstance().isWinServer()){
				File temp = new File(WEBKIT_LOCATION);
				if(!temp.isFile()){
					webkitExistence = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			webkitExistence = false;
		}
	}




	/**
	 * The single shared instance; the private constructor keeps callers on getInstance.
	 */
	private static CustomReportUtil util = new CustomReportUtil();

	private CustomReportUtil(){

	}

	public static CustomReportUtil getInstance() {
		return util;
	}

	/**
	 * Returns one map per definition of the "Custom Reports" type, with keys ReportId and Name; no
	 * rows or any exception give an empty list.
	 */
	public ArrayList getReportList() {
		ArrayList list = new ArrayList();
		try {
			DataObject obj = DataAccess
			.get("ReportDefinition",
					new Criteria(new Column("ReportDefinition","TYPE"), reportType,
							QueryConstants.EQUAL));

			if (obj.isEmpty()) {
				return list;
			}
			Iterator<Row> it = obj.getRows("ReportDefinition");
			while (it.hasNext()) {
				Map map = new HashMap();
				Row report = it.next();
				map.put("ReportId", report.get("ID"));
				map.put("Name", report.get("NAME"));
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
	}


	/**
	 * Left joins keep a definition that has no default time period row or no extra parameter rows.
	 * The returned DataObject holds rows per table, and getcustomReportParams reads them from it.
	 */
	public DataObject getCustomReportDetails(Long originalID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[] {"ID"}, new String[] {"REPORTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "ID"),originalID,QueryConstants.EQUAL));

		return DataAccess.get(sq);
	}

	/**
	 * Same query keyed by report NAME; scheduleAdvancedReport uses it with the report name stored
	 * on the schedule.
	 */
	public DataObject getCustomReportDetails(String repName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[] {"ID"}, new String[] {"REPORTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "NAME"),repName,QueryConstants.EQUAL));

		return DataAccess.get(sq);
	}

	/**
	 * Converts stored report settings into a ReportParams. view, tableView and combinedTable go
	 * into parameterMap, where getDataFromDB and getTopQuery read them. The start and end of the
	 * time range are set in epoch milliseconds. initializeTimeObject must run first because the
	 * lines below write into params.time.
	 */
	public ReportParams getReportParams(CustomReportParams cusParams){
		ReportParams params = new ReportParams();
		params.parameterMap = new HashMap();
		params.parameterMap.put("view", cusParams.view);
		params.parameterMap.put("tableView", cusParams.tableview);
		params.parameterMap.put("combinedTable", cusParams.combinedTable);
		params.initializeTimeObject();
		// A custom period takes both ends from the stored date plus hour fields; any named period
		// asks ReportUtil.getDates, whose string values are parsed into longs.
		if("custom".equals(cusParams.timePeriod)){
			Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),cusParams.startTime,cusParams.startHour);
			Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),cusParams.endTime,cusParams.endHour);
			params.time.startTime = dt1.getTime();
			params.time.endTime   = dt2.getTime();
		}else{
			Map<String, String> timeMap = ReportUtil.getInstance().getDates(cusParams.timePeriod);
			params.time.startTime = new Long(timeMap.get("StartTime"));
			params.time.endTime = new Long(timeMap.get("EndTime"));
		}
		String timeWindow = cusParams.timeWindow;
        // The window is "startHour-endHour"; empty or "0-24" means the whole day and leaves
        // timeWindow off. A value with no dash or a non-numeric part throws from the second parse,
        // and that exception propagates to the caller.
        if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")){
            try{
                Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            }catch(Exception ex){
                ex.printStackTrace();
            }

            // For example "9-17" sets timeWindow true, startHour 9 and endHour 17; getTimeBlock
            // and DynamicTableHandler.getTables later receive this flag.
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
        }

		return params;
	}

	/**
	 * Must run before any export. It points the properties file at this install's executable and
	 * scripts, makes sure the output directory exists, and starts the export service from that
	 * file. Over https it then writes the SSL config file.
	 */
	public void initializeWEBKit() {
		try {
			// The properties are rewritten before startCustomExport reads CE_PROPERTY, so the
			// service starts with this install's paths.
			updatePropertyFile();
			// mkdir creates only the last directory level, so the parent Export directory must
			// already exist.
			if (!exportLocation.exists()) {
				try {
					exportLocation.mkdir(); 
				}
				catch(Exception e){
					e.printStackTrace();
				} 
			}
			CustomExportUtil.startCustomExport(null,CE_PROPERTY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("https".equals(NmsUtil.getProtocolName())) {
			updateSLLConfiguration();
		}
	}

	/**
	 * Loads the export properties, sets COMMANDLOCATION and SCRIPTLOCATION to absolute paths under
	 * the install root, and stores them back with an empty header comment; IO failures are printed
	 * and the file may stay unchanged.
	 */
	private void updatePropertyFile() {
		FileInputStream fileName = null;
		FileOutputStream outFileName = null;
		try {
			fileName=new FileInputStream(CE_PROPERTY);
			Properties props = new Properties();
			props.load(fileName);
			props.setProperty("COMMANDLOCATION", WEBKIT_LOCATION);
			props.setProperty("SCRIPTLOCATION", SCRIPT_LOCATION);
			// Opening the output stream truncates the file, so it has to come after the load has
			// read the old contents.
			outFileName = new FileOutputStream(CE_PROPERTY);
			props.store(outFileName,"");
		} catch(IOException io) {
			io.printStackTrace();
		} finally {
			try {
				if(fileName != null) {
					fileName.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if(outFileName != null) {
					outFileName.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only for a non-null, non-empty string.
	 */
	private boolean isValidInput(String value){
		if(value !=null && !value.equals("")){
			return true;
		}
		return false;
	}

	/**
	 * Divides the pixel length by dpi and adds the margin once per side. For example, 1400 at 71.8
	 * dpi with margin 0.5 gives about 19.50 + 1.0 = 20.50, and 1400 at 99.8 with margin 0 gives
	 * about 14.03.
	 */
	private double getPDFDimension(double length,double margin,double dpi){

		return ((double)length/(double)dpi)+(2*margin);
	}

	/**
	 * JSON-quotes String.valueOf(value), so quotes and backslashes in report names cannot end the
	 * string literal in the injected script; a null value becomes the quoted text "null", not
	 * JavaScript null.
	 */
	private static String jsString(Object value){
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * Null becomes JavaScript null. A value the JSON tokener can read, such as "[1,2]", is
	 * re-serialized as a literal, and anything that fails to parse falls back to a quoted string.
	 */
	private static String jsonLiteral(String value){
		if(value == null){
			return "null";
		}
		try {
			return JSONObject.valueToString(new JSONTokener(value).nextValue());
		} catch (Exception e) {
			return jsString(value);
		}
	}

	/**
	 * Renders one report as a PDF. A PhantomJS export loads export.html from this server, runs a
	 * script that declares the data variables and calls one drawing function, and waits for the
	 * page's ready flag. It returns the exported file's path, or null on any exception. A null
	 * destination uses a temp file in exportLocation that is deleted on JVM exit. cs.disclaimer
	 * may be overwritten as a side effect.
	 */
	public String generateZChart(JSONObject data,File destination,CustomReportParams cs){
		try {
			// The canvas is fixed at 1400 by 250, and type is fixed to pdf here, so only the PDF
			// branch below configures the export.
			double canvasWidth = 1400;
			double canvasHeight = 250;
			double pdfMargin = 0.5;
			boolean plotOnly = false;
			String type = "pdf";
			String function = "";
			File outFile;
			if (destination == null) {
				outFile=File.createTempFile("chart","tmp."+type,exportLocation);
				outFile.deleteOnExit();
			} else {
				outFile=destination;
			}
			CustomExport ce=new CustomExport();
			ce.addViewPortWidth((int)canvasWidth);
			if(type.equals("pdf")){
				// The page width is 1400/71.8 + 2*0.5, about 20.50, with a page length of 20 and a
				// 0.5 margin.
				double dpi = 71.8;
				double length = 20;
				double pdfWidth = getPDFDimension(canvasWidth,pdfMargin,dpi);
				PDFConfig pdfConfig = new PDFConfig(pdfWidth,length);
				pdfConfig.addMargin(pdfMargin);
				ce.addPdfParams(pdfConfig);
			} else if(type.equals("png")) {
				ce.addQuality(50);
			} else if(type.equals("jpg")) {
				ce.addQuality(95);
			}
			String port         = NmsUtil.getWebServerPort();
			String protocol     = NmsUtil.getProtocolName() + "://";
			String aliasHostName = "";
			// A trailing dot, as in a fully qualified "host.domain.", is stripped so the URL
			// authority is "host.domain".
			if(hostName != null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			aliasHostName =  aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;  
			// The URL uses this server's own protocol and web port, so the headless browser
			// fetches the drawing page from the running web server.
			String url = protocol+aliasHostName+":"+port+"/apiclient/fluidicv2/export.html";
			String time = ReportUtil.getInstance().formatDefaultTime(new Date());
			// The disclaimer is set only when the system setting DisclaimerText is "true",
			// ignoring case; otherwise cs.disclaimer keeps whatever it already held.
			String isDsclimrtxtNeeded = (String) OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
			boolean isDisclaimertextNeeded = isDsclimrtxtNeeded != null && isDsclimrtxtNeeded.equalsIgnoreCase("true");
			if(isDisclaimertextNeeded){
				cs.disclaimer =  "*******************************************************NOTE*******************************************************<br>"+
				NmsUtil.GetString("webclient.pdfxls.disclaimer")+"<br>"+
				"********************************************************************************************************************";
			}
			// The branches mix policyName and tabletypetoView checks, and the first match wins.
			// policyName "InterfacesTraffic" uses drawChart1 even when the view is graph, while
			// "interfacestraffic" reaches the case-insensitive branch and drawSnapshotGraph. The
			// availability, category and default branches run only when policyName is null.
			if("InterfacesTraffic".equals(cs.policyName)){
				// data's toString is JSON text, so the script reads it as an object literal; every
				// string from cs goes through jsString.
				function = " var data ="+data+
				                                         ";var repName ="+jsString(cs.reportName)+";"+ 
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var timekey ="+jsString(cs.timePeriod)+";"+
														 "var graphType ="+jsString(cs.graphType)+";"+
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawChart1(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,genAT,timekey,dis,graphType)";
			}
			else if("graph".equals(cs.tabletypetoView)){
				function = " var data ="+data+
														 ";var repName ="+jsString(cs.reportName)+";"+
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var timekey ="+jsString(cs.timePeriod)+";"+
														 "var graphType ="+jsString(cs.graphType)+";"+
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawChart1(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,genAT,timekey,dis,graphType)"; 
			}
			else if ("InterfaceAt-A-Glance".equals(cs.policyName)) {
				function = " var data ="+data+
														 ";var policyName ="+jsString(cs.policyName)+";"+ 
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var reptimeperiod ="+jsString(cs.timeKey)+";"+
														 "var inventorysnapType ="+jsString(cs.inventorysnapType)+";"+
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawAtaGlancePDF(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,policyName,reptimeperiod,inventorysnapType,genAT,dis)";
			}
			else if("monitorSnapshotDetails".equals(cs.tabletypetoView)){
				// tableview is stored JSON table configuration, so jsonLiteral hands it to the
				// script as an object rather than as a string.
				function = " var data ="+data+";"+
				" var tableDataJson ="+jsonLiteral(cs.tableview)+";"+
				 " var repName ="+jsString(cs.reportName)+";"+
				 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
				 " monitorSnapshotDetails(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,genAT,tableDataJson)"; 
			}
			else if("DeviceAt-A-Glance".equals(cs.policyName)){
				// This branch gives the script an objI18N object of localized labels and passes no
				// disclaimer argument. The map is converted by mapToJSON and re-parsed, so its
				// toString yields an object literal.
				HashMap objI18N = new HashMap();
				objI18N.put("InterfaceDetails", NmsUtil.GetString("webclient.devices.details.intf.details"));
				objI18N.put("Time", NmsUtil.GetString("webclient.devices.intftypes.time"));
				String objI18NKeys = APIUtil.getInstance().mapToJSON(objI18N).toString();
				function = " var data ="+data+
														 ";var policyName ="+jsString(cs.policyName)+";"+ 
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var reptimeperiod ="+jsString(cs.timeKey)+";"+
														 "var inventorysnapType ="+jsString(cs.inventorysnapType)+";"+
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";"+
														 "var objI18N ="+new JSONObject(objI18NKeys)+";" +
														 " drawAtaGlanceDevPDF(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,policyName,reptimeperiod,inventorysnapType,genAT,objI18N)"; 
			}
			else if(cs.policyName!=null && cs.policyName.equalsIgnoreCase("InterfacesTraffic")){
				function = " var data ="+data+
														 ";var policyName ="+jsString(cs.policyName)+";"+ 
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var reptimeperiod ="+jsString(cs.timeKey)+";"+
														 "var inventorysnapType ="+jsString(cs.inventorysnapType)+";"+
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawSnapshotGraph(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,policyName,reptimeperiod,inventorysnapType,genAT,dis)";
			}
			else if(cs.policyName!=null){
				function = " var data ="+data+
														 ";var policyName ="+jsString(cs.policyName)+";"+ 
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
														 "var reptimeperiod ="+jsString(cs.timeKey)+";"+
														 "var inventorysnapType ="+jsString(cs.inventorysnapType)+";"+
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawSnapshotGraph(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,policyName,reptimeperiod,inventorysnapType,genAT,dis)";
			}
			else if("availabilityGraph".equals(cs.tabletypetoView)){
				function = " var data ="+data+";"+
				" var tableDataJson ="+jsonLiteral(cs.tableview)+";"+
				" var repName ="+jsString(cs.reportName)+";"+
				"var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";"+
				"var repTime ="+jsString(cs.timeToDisplay)+";"+
				"var dis ="+jsString(cs.disclaimer)+";"+
				" availabilityGraph(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,genAT,tableDataJson,dis)";
			}else if("customInterface".equals(cs.reportCategory)||"Device".equals(cs.reportCategory)){

				// Interface and device category tables get an extra list argument set to
				// "Interface"; otherwise the call matches the default drawTable branch.
				function = " var data ="+data+
														 ";var tableView ="+jsString(cs.tabletypetoView)+";" +
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";" +
														 "var list=\"Interface\";" +
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawTable(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,tableView,genAT,dis,list)";
			}else{
				function = " var data ="+data+
														 ";var tableView ="+jsString(cs.tabletypetoView)+";" +
														 "var genAT =\""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\";" +
														 "var repName ="+jsString(cs.reportName)+";" +
														 "var repTime ="+jsString(cs.timeToDisplay)+";" +
														 "var dis ="+jsString(cs.disclaimer)+";"+
														 " drawTable(data, "+canvasWidth+", "+canvasHeight+", "+plotOnly+",repName,repTime,tableView,genAT,dis)";

			}
			// Only the #zchartgraph element is captured. The export waits until the page sets
			// window.canvasLoded, with 50000 as the maximum wait passed to the service.
			ce.addSelector("#zchartgraph");
			ce.addFileName(outFile.getAbsolutePath());
			ce.addURL(url);
			ce.addOutType(type);
			ce.addJSExecution(null, function);
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);
			// exportFromPhantomjs returns an Object, which is cast to the written File.
			File exportedFile=(File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites config.json in the script directory with a single key, ignoreSslErrors set to
	 * true, for page loads made over https.
	 */
	private void updateSLLConfiguration() {
		FileWriter file=null;
		try {
			JSONObject obj=new JSONObject();
			obj.put("ignoreSslErrors", true);
			file=new FileWriter(SSLCONFIG_LOCATION);
			file.write(obj.toString());
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(file != null) {
					file.flush();
					file.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the file with the default download name, which appears as Report.pdf in the header.
	 */
	public void downloadFile(String fileName,HttpServletResponse response){
		downloadFile(fileName,response,"Report");
	}
	/**
	 * Reads the whole file into memory and sends it as an application/pdf attachment named name
	 * plus ".pdf". A file longer than Integer.MAX_VALUE bytes, or one that ends before its
	 * reported length, is only logged, and nothing is written to the response.
	 */
	public void downloadFile(String fileName,HttpServletResponse response,String name){
		try {
			File file = new File(fileName);
			InputStream is = new FileInputStream(file);

			long length = file.length();
			// Create the byte array to hold the data
			if (length > Integer.MAX_VALUE) {
				OpManagerLogger.printLog(1,"File is too large to process ");
			}
			else{
				byte[] bytes = new byte[(int)length];
				// Read in the bytes
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than asked, so the loop continues until the array is
				// full or read returns -1; for example, a 10000-byte file may arrive as 8192 and
				// then 1808.
				while (offset < bytes.length
						&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}
				// Ensure all the bytes have been read in
				if (offset < bytes.length) {
					OpManagerLogger.printLog(1,"File is too large to process ");
				}
				else {
					response.setContentType("application/pdf");
					response.setContentLength(bytes.length);
					response.setHeader("Content-disposition",
							"attachment; filename="+name+".pdf");
					OutputStream outi = response.getOutputStream();
					outi.write(bytes);
					outi.flush();
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Graph or table data with no availability list.
	 */
	public Map getDataFromDB(List<String> devicesList,List<String> monitorsList,ReportParams params) {
		return getDataFromDB(devicesList,monitorsList,null,params);
	}
	
	/**
	 * Routes a request by view. A table view without InterfacesAvailability goes to the combined
	 * table when combinedTable is "true", and to the per-monitor table otherwise. Every other case
	 * builds graph series, then adds process-monitor series and availability data into the same
	 * map. On an exception the immutable Collections.EMPTY_MAP is returned, so callers must not
	 * add to it.
	 */
	public Map getDataFromDB(List<String> devicesList,List<String> monitorsList,List<String> availList,ReportParams params) {
		try{
			// A table view whose list includes InterfacesAvailability falls through to the graph
			// path below.
			if("table".equals(params.parameterMap.get("view")) && (availList == null || !availList.contains("InterfacesAvailability"))) {
				if("true".equals(params.parameterMap.get("combinedTable"))) {
					return getCombinedTableReport(devicesList,monitorsList,availList,params);
				}
				return getTopTableReport(devicesList,monitorsList,availList,params);
			}
			Map resultMap = getReportDataInArray(devicesList,monitorsList,params);
			ProcessMonitorUtil.getInstance().getDataForMonitors(monitorsList,devicesList, resultMap, params.time.startTime,params.time.endTime, params.time.timeWindow);
			if (availList != null && !availList.isEmpty()) {
				// The device names are copied into a String[] because the ReportBuilder calls take
				// an array.
				Object[] objNames = devicesList.toArray();
				String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
				// DevicesAvailability takes precedence; with either entry present, exactly one
				// availability call is made.
				if (availList.contains("DevicesAvailability")){
					new ReportBuilder().getAvailabilityReportData(list, resultMap, params, availList);
				}
				else if (availList.contains("InterfacesAvailability")){
					new ReportBuilder().getAvailabilityReportData(list, resultMap, params, availList);
				}
				if(availList.contains("Packet_Loss") || availList.contains("ResponseTime")){
					// Builds a quoted SQL list of instances: both entries give
					// "'Device','Packet_Loss'", only Packet_Loss gives "'Packet_Loss'", and only
					// ResponseTime gives "'Device'".
					String instance = (availList.contains("Packet_Loss") && availList.contains("ResponseTime"))?("'Device'"+","+"'Packet_Loss'"):(availList.contains("Packet_Loss"))?("'Packet_Loss'"):("'Device'");
					new ReportBuilder().getPacketLossAndResponseTimeData(list, resultMap, params, instance);
				}
			}
			return resultMap;
		}catch(Exception x){
			x.printStackTrace();
		}
		return Collections.EMPTY_MAP;
	}


	/**
	 * Builds chart series keyed by "graph display name (protocol) - y-axis text", with localized
	 * parts. Each value is a list of series maps holding seriesname, the polled-data id, a shared
	 * yaxiscolumnorder list and a data list of [minute-rounded time, value, polled-data name].
	 * getQuery orders rows by device, graph and time, so each series' points arrive in time order.
	 * A null or empty monitor list returns an empty map, and an exception returns whatever was
	 * built before it.
	 */
	public Map getReportDataInArray(List<String> devicesList,List<String> monitorsList,ReportParams paramsNew){
		Statement stmt = null;
		ResultSet rs = null;
		Map toReturn = new HashMap();
		ArrayList policylist = new ArrayList();
		ArrayList datalist = new ArrayList();
		ArrayList yaxis = new ArrayList();
		// This one list, holding 0, is shared by every series map in the result.
		yaxis.add(0);
		if(monitorsList!=null && !monitorsList.isEmpty()){
			try{
				// With leeEnabled the statement runs on the pool's report connection; otherwise it
				// runs on the general connection.
				if (NmsUtil.leeEnabled) {
				    stmt =  ConnectionPool.getInstance().getReportConnection().createStatement();
				} else {
		            stmt =  ConnectionPool.getInstance().getConnection().createStatement();
				}
				String query=getQuery(devicesList,monitorsList,paramsNew);
	            rs = stmt.executeQuery(query);
				// Column positions follow getQuery: 1 graph display name, 2 device display name, 3
				// instance, 4 TTIME, 5 VAL, 6 YAXISTEXT, 7 PROTOCOL, 8 polled-data name, 9
				// polled-data ID, 10 graph type name, 11 NUMERICTYPE.
				while(rs.next()){
					String policyName=NmsUtil.GetString(rs.getString(1))+" "+'('+rs.getString("PROTOCOL")+')'+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"));
					if(toReturn.get(policyName)==null){
						toReturn.put(policyName, policylist=new ArrayList());
						Map graphMap=new HashMap();
						policylist.add(graphMap=new HashMap());
						graphMap.put("yaxiscolumnorder", yaxis);
						String monitortype = rs.getString(10);
						// For a "multiplenode" graph type the series name is prefixed with the
						// polled-data name, so several instances on one device stay apart; for
						// example "cpu1" and device "srv" give "cpu1 - srv".
						if(monitortype != null && "multiplenode".equals(monitortype)) {
							graphMap.put("seriesname", rs.getString(8)+" - "+rs.getString(2));
						}else {
							graphMap.put("seriesname", rs.getString(2));
						}
						graphMap.put("id", rs.getString(9));
						datalist=new ArrayList();
						ArrayList templist=new ArrayList();
						// TTIME is read as epoch milliseconds and DateUtils.round rounds it to the
						// nearest minute, so :31 seconds rounds up and :29 rounds down.
						Long xVal =  rs.getLong(4);
						Date dateval = new Date(xVal);
						templist.add(java.lang.Long.valueOf(DateUtils.round(dateval, Calendar.MINUTE).getTime()));
						templist.add(rs.getLong(5));
						templist.add(rs.getString(8));
						datalist.add(templist);
						graphMap.put("data", datalist);
					}
					else{
						ArrayList<HashMap> temppollist=(ArrayList<HashMap>)toReturn.get(policyName);
						Iterator<HashMap>  ite=temppollist.iterator();
						boolean flag=false;
						while(ite.hasNext()){
							HashMap tempo=ite.next();
							// A row joins an existing series when its name matches in either the
							// plain or the prefixed form and its polled-data ID matches; the loop
							// stops at the first match.
							if((tempo.get("seriesname").equals(rs.getString(2)) || tempo.get("seriesname").equals(rs.getString(8)+" - "+rs.getString(2))) && (tempo.get("id").equals(rs.getString(9)))){
								ArrayList temppolllist=(ArrayList)tempo.get("data");
								ArrayList templist=new ArrayList();
								Long xVal =  rs.getLong(4);
								Date dateval = new Date(xVal);
								templist.add(java.lang.Long.valueOf(DateUtils.round(dateval, Calendar.MINUTE).getTime()));
								// NUMERICTYPE 3 keeps the value as a double; any other type stores
								// getLong, which drops the fraction.
								if(rs.getInt(11)==3){				
									templist.add(rs.getDouble(5));
								}else{
									templist.add(rs.getLong(5));
								}
								templist.add(rs.getString(8));
								temppolllist.add(templist);
								flag=true;
							}
							if(flag){
								break;
							}
						}
						// No series under this key matched, so a new series map with its own data
						// list is added to the key's list.
						if(!flag){
							HashMap tempgraphMap=new HashMap();
							temppollist.add(tempgraphMap=new HashMap());
							tempgraphMap.put("yaxiscolumnorder", yaxis);
							String monitortype = rs.getString(10);
							if(monitortype != null && "multiplenode".equals(monitortype)) {
								tempgraphMap.put("seriesname", rs.getString(8)+" - "+rs.getString(2));
							}else {
								tempgraphMap.put("seriesname", rs.getString(2));
							}
							tempgraphMap.put("id", rs.getString(9));
							datalist=new ArrayList();
							ArrayList templist=new ArrayList();
							Long xVal =  rs.getLong(4);
							Date dateval = new Date(xVal);
							templist.add(java.lang.Long.valueOf(DateUtils.round(dateval, Calendar.MINUTE).getTime()));			
							if(rs.getInt(11)==3){				
								templist.add(rs.getDouble(5));
							}else{
								templist.add(rs.getLong(5));
							}
							templist.add(rs.getString(8));
							datalist.add(templist);
							tempgraphMap.put("data", datalist);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
		    	// Closing the statement also closes its current ResultSet under JDBC, and closing
		    	// an already closed ResultSet has no effect.
		    	try {
		        	if ( stmt != null ) {
		        		stmt.close();
		        	}
		        	if ( rs != null ){
		        		rs.close();
		        	}
		    	} catch (SQLException e1) {
		    		e1.printStackTrace();
		    	}
		    }
		}
		return toReturn;
	}

	/**
	 * Per-monitor table with no availability list.
	 */
	private Map<String, List<Map<String,String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList,
			ReportParams params) {
		return getTopTableReport(devicesList,monitorsList,null,params);
	}

	/**
	 * Builds table rows keyed like the graph result. Each row holds deviceName, deviceDisplayName,
	 * min, max and avg, plus instance when tableView is set. The LinkedHashMap keeps keys in
	 * first-seen order, and getTopQuery sorts rows by ascending average. Process-monitor rows are
	 * merged afterwards, then packet loss and response time rows when the availability list asks
	 * for them.
	 */
	private Map<String, List<Map<String,String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList,List<String> availabilityList,
			ReportParams params) {
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, List<Map<String,String>>> toReturn = new LinkedHashMap<String, List<Map<String,String>>>();
		if(monitorsList!=null && !monitorsList.isEmpty()){
			try{
				if (NmsUtil.leeEnabled) {
				    stmt =  ConnectionPool.getInstance().getReportConnection().createStatement();
				} else {
		            stmt =  ConnectionPool.getInstance().getConnection().createStatement();
				}
	            rs = stmt.executeQuery(getTopQuery(devicesList,monitorsList,params));
				while(rs.next()){
					// Column positions follow getTopQuery: 1 POLICYNAME, 2 graph name, 3 device, 4
					// display name, 5 min, 6 max, 7 val. With instances, 8 PDNAME, 9 INSTANCE, 10
					// GRAPHTYPEID, 11 YAXISTEXT, 12 PROTOCOL, 13 NUMERICTYPE follow; without them,
					// 8 YAXISTEXT, 9 PROTOCOL, 10 NUMERICTYPE.
					String policyName=NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"));
					List<Map<String, String>> policyNameList;
					if ((policyNameList = toReturn.get(policyName)) == null) {
						toReturn.put(policyName, policyNameList = new ArrayList<Map<String, String>>());	
					}
					Map<String, String> deviceMap = new HashMap<String, String>();
					// The same tableView test decides the column layout in getTopQuery, so the two
					// must stay in step or the indexes below read the wrong columns.
					boolean withInstance = params.parameterMap.get("tableView") != null;
					deviceMap.put("deviceName", rs.getString(3));
					deviceMap.put("deviceDisplayName", rs.getString(4));
					// NUMERICTYPE is column 13 when instance columns are present and column 10
					// otherwise; type 3 is formatted as a decimal.
					if((withInstance && rs.getInt(13)==3) || (!withInstance && rs.getInt(10)==3)){
						deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
						deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
						deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
					}else{
						// Other types are cast to long, which truncates toward zero; 42.9 becomes
						// "42" and -1.5 becomes "-1".
						deviceMap.put("min", ""+(long)(rs.getDouble(5)));
						deviceMap.put("max", ""+(long)(rs.getDouble(6)));
						deviceMap.put("avg", ""+(long)(rs.getDouble(7)));
					}
					if (withInstance) {
						// GRAPHTYPEID 3 shows the polled-data name as the instance and 2 shows the
						// stats INSTANCE column; any other type adds no instance key.
						int graphTypeId = rs.getInt(10);
						if(graphTypeId == 3) {
							deviceMap.put("instance", rs.getString(8));
						}else if(graphTypeId == 2){
							deviceMap.put("instance", rs.getString(9));
						}
					}					
					policyNameList.add(deviceMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
		    	try {
		        	if ( stmt != null ) {
		        		stmt.close();
		        	}
		        	if ( rs != null ){
		        		rs.close();
		        	}
		    	} catch (SQLException e1) {
		    		e1.printStackTrace();
		    	}
		    }
			// Process-monitor rows are merged even if the SQL step above threw, since the call
			// sits after the try.
			boolean withInstance = params.parameterMap.get("tableView") != null;
			ProcessMonitorUtil.getInstance().getTopTableReport(devicesList, monitorsList, withInstance, toReturn,params.time.startTime,params.time.endTime, params.time.timeWindow);
		}
		if (availabilityList != null) {
			Object[] objNames = devicesList.toArray();
			String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){
				String instance = (availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime"))?("'Device'"+","+"'Packet_Loss'"):(availabilityList.contains("Packet_Loss"))?("'Packet_Loss'"):("'Device'");
				new ReportBuilder().getTableReportForPacketLossAndResponseTime(list, toReturn, params, instance);
			}
		}
		return toReturn;
	}

	/**
	 * Builds one row per device, each with a column per monitor key holding that monitor's
	 * average. headers is a sorted set of every column key seen. The result map has "headers" and
	 * "result", where result is the values view of the device map in first-seen order.
	 * Process-monitor, availability and packet loss or response time columns are added through the
	 * same device map and headers set.
	 */
	private Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList,List<String> availList,
			ReportParams params) {
		Statement stmt = null;
		ResultSet rs = null;
		Map<String,Map<String,String>> toReturn = new LinkedHashMap<String, Map<String,String>>();
		Set headers = new TreeSet();
		if(monitorsList!=null && !monitorsList.isEmpty()){
			try{
				if (NmsUtil.leeEnabled) {
				    stmt =  ConnectionPool.getInstance().getReportConnection().createStatement();
				} else {
		            stmt =  ConnectionPool.getInstance().getConnection().createStatement();
				}
	            rs = stmt.executeQuery(getTopQuery(devicesList, monitorsList, params));
				boolean withInstance = params.parameterMap.get("tableView") != null;
				while(rs.next()){
					// Rows for the same device merge into one map. When several instances of one
					// monitor exist, each later row overwrites the same column, and rows arrive by
					// ascending average.
					String deviceName = rs.getString(3);
					Map<String,String> deviceMap = toReturn.get(deviceName);
					if(deviceMap == null){
						toReturn.put(deviceName, deviceMap = new LinkedHashMap<String, String>());
						deviceMap.put("deviceName", deviceName);
						deviceMap.put("deviceDiplayName", rs.getString(4));
					}
					// The header key uses the same format as the table report keys, so headers and
					// the device map columns line up.
					headers.add(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT")));
					// Only the average, column 7, is shown; NUMERICTYPE sits at 13 or 10 depending
					// on the instance columns, as in getTopTableReport.
					if((withInstance && rs.getInt(13)==3) || (!withInstance && rs.getInt(10)==3)){
						deviceMap.put(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT")), ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
					}else{
						deviceMap.put(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT")), ""+(long)(rs.getDouble(7)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
		    	try {
		        	if ( stmt != null ) {
		        		stmt.close();
		        	}
		        	if ( rs != null ){
		        		rs.close();
		        	}
		    	} catch (SQLException e1) {
		    		e1.printStackTrace();
		    	}
		    }
			// ProcessMonitorUtil adds its own columns and headers into the same map and set.
			ProcessMonitorUtil.getInstance().getCombinedTableReport(monitorsList, devicesList, headers, toReturn, params.time.startTime, params.time.endTime,params.time.timeWindow);
		}
		if (availList != null && !availList.isEmpty()) {
			Object[] objNames = devicesList.toArray();
			String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
			if (availList.contains("DevicesAvailability")){
				new ReportBuilder().getCombinedTableReportForAvailability(list,toReturn,params,headers,availList);
			}
			if(availList.contains("Packet_Loss") || availList.contains("ResponseTime")){
				String instance = (availList.contains("Packet_Loss") && availList.contains("ResponseTime"))?("'Device'"+","+"'Packet_Loss'"):(availList.contains("Packet_Loss"))?("'Packet_Loss'"):("'Device'");
				new ReportBuilder().getCombinedTableReportForPacketLossAndResponseTime(list, toReturn, params, instance, headers);
			}
		}
		// The values view keeps the device order of the LinkedHashMap.
		Map resultMap = new HashMap();
	    resultMap.put("headers",headers);
		resultMap.put("result", toReturn.values());
		return resultMap;
	}

	/**
	 * Emits one SELECT per stats table that DynamicTableHandler picks for the time range, joined
	 * with UNION ALL. The final ORDER BY applies to the whole union. With no tables the result is
	 * an empty string without the ORDER BY.
	 */
	private String getQuery(List<String> devicesList, List<String> monitorsList,ReportParams params) {
		List<String> tables = DynamicTableHandler.getInstance().getTables(params.time.startTime,params.time.endTime, params.time.timeWindow);
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;
		for (String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}
			sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.DISPLAYNAME AS DEVICENAME,st.INSTANCE,TTIME,VAL,YAXISTEXT,PROTOCOL,pd.NAME,pd.ID,gt.GRAPHTYPENAME as GraphtypeName,NUMERICTYPE FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID INNER JOIN MANAGEDOBJECT mo ON pd.AGENT=mo.NAME INNER JOIN ");
			sb.append(statsDataTableName);
			sb.append(" st ON pd.ID=st.POLLID WHERE AGENT IN (");
			sb.append(getCriteria(devicesList));
			sb.append(") AND POLICYNAME IN (");
			sb.append(getCriteria(monitorsList));
			sb.append(")");
			sb.append(EXCLUDE_PD_NAMES);
			sb.append(" AND ");
			// getTimeBlock adds the time predicate for this range and window, so each unioned
			// SELECT is filtered alike.
			sb.append(ReportUtil.getTimeBlock(params));
		}
		if(sb.length()>0) {
			sb.append(" order by DEVICENAME,GRAPHDISPLAYNAME,TTIME");
		}
		OpManagerLogger.printLog(1,"ReportBuilder Query : "+ sb.toString());
		return sb.toString();
	}

	/**
	 * Builds a three-level query. Per table, rows are grouped by monitor and device, and by
	 * instance when tableView is set, and the tables are unioned. The middle level regroups across
	 * tables with the smallest min, the largest max, the average of the per-table averages and a
	 * rank. The outer level rounds val and orders ascending. Averages of averages weight each
	 * table equally; tables averaging 10 over 100 samples and 20 over 1 give 15.
	 */
	private String getTopQuery(List<String> devicesList,List<String> monitorsList, ReportParams params) {
		List<String> tables = DynamicTableHandler.getInstance().getTables(params.time.startTime,
				params.time.endTime,params.time.timeWindow);
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;
		boolean withInstance = params.parameterMap.get("tableView") != null;
		// The number of decimal places comes from ReportUtil.getRoundOffVal.
		sb.append("SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,min,max,ROUND(val,"+ReportUtil.getInstance().getRoundOffVal()+") AS val");
		if (withInstance) {
			sb.append(",PDNAME,INSTANCE,GRAPHTYPEID");
		}
		sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ");
		sb.append(" FROM (SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
		if(withInstance){
			sb.append("PDNAME,INSTANCE,GRAPHTYPEID,");
		}
		sb.append("YAXISTEXT,PROTOCOL,NUMERICTYPE,");
		// MySQL numbers rows with a user variable incremented per row; other databases use RANK()
		// partitioned by POLICYNAME and ordered by the average.
		if(DB_TYPE.equals("MYSQL")){
			sb.append("@curRank := @curRank + 1 AS Rank FROM (");
		}else{
			sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
			sb.append(") AS Rank FROM (");
		}
		for (String statsDataTableName : tables) {
			if (firstTable) {
				firstTable = false;
			} else {
				sb.append(" UNION ALL ");
			}
			// Today's raw table has no MINVALUE/MAXVALUE columns, only VAL
			String minMax = statsDataTableName.startsWith("STATSDATA_DAILY") || statsDataTableName.startsWith("STATSDATA_HOURLY") ? "MIN(MINVALUE) as min,MAX(MAXVALUE) as max" : "MIN(VAL) as min,MAX(VAL) as max";
			sb.append("SELECT POLICYNAME,gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.NAME AS DEVICENAME,mo.DISPLAYNAME AS DEVICEDISPLAYNAME," + minMax + ",AVG(VAL) AS val");
			if(withInstance){
				sb.append(",pd.NAME AS PDNAME,st.INSTANCE,GRAPHTYPEID");
			}	
			sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ");
			sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
			if(DB_TYPE.equals("MYSQL")){
				// The derived table resets @curRank to 0 each time the query runs, so numbering
				// does not carry over from an earlier run.
				sb.append("(SELECT @curRank := 0) r INNER JOIN ");
			}
			sb.append(statsDataTableName);
			sb.append(" st ON pd.ID=st.POLLID WHERE AGENT IN (");
			sb.append(getCriteria(devicesList));
			sb.append(") AND POLICYNAME IN (");
			sb.append(getCriteria(monitorsList));
			sb.append(")");
			sb.append(EXCLUDE_PD_NAMES);
			sb.append(" AND ");
			sb.append(ReportUtil.getTimeBlock(params));
			if (withInstance) {
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,pd.NAME,st.INSTANCE,gd.DISPLAYNAME,GRAPHTYPEID,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
			}else {
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
			}
		}
		// MySQL requires an alias on each derived table, hence t1 and t2.
		sb.append(") AS t1 GROUP BY ");
		if (withInstance) {
			sb.append("POLICYNAME,PDNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,GRAPHTYPEID,DEVICENAME,DEVICEDISPLAYNAME,INSTANCE,NUMERICTYPE ");
		}else {
			sb.append("POLICYNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,NUMERICTYPE ");
		}
		sb.append(") AS t2 ORDER BY val");
		OpManagerLogger.printLog(1,"ReportBuilder Query : "+ sb.toString());
		return sb.toString();
	}

	/**
	 * Builds the body of an SQL IN list. Strings are trimmed, single quotes doubled and wrapped in
	 * quotes, and on MySQL backslashes are also doubled. Other objects are appended unquoted, and
	 * the trailing comma is removed. For example, ["a'b", " c "] gives 'a''b','c', and an empty
	 * collection gives an empty string.
	 */
	private String getCriteria(Collection<? extends Object> criteriasList) {
		StringBuilder sb = new StringBuilder();
		for (Object monitorName : criteriasList) {
			if(monitorName instanceof String){
				// escape the value for use inside a quoted SQL literal
				String value = ((String)monitorName).trim().replace("'", "''");
				if("MYSQL".equals(DB_TYPE)){
					// MySQL treats a backslash in a string literal as an escape by default, so
					// doubling keeps a value like dom\host intact.
					value = value.replace("\\", "\\\\");
				}
				sb.append(SINGLE_QUOTE).append(value).append(SINGLE_QUOTE).append(COMMA);	
			}else{
				sb.append(monitorName).append(COMMA);
			}
		}
		return sb.toString().replaceAll(",$", "");
	}

	/**
	 * Loads report data from a fetched definition without per-user filtering; getScheduledData
	 * calls it. Advanced definitions return the advanced report data directly. Other categories
	 * fill GraphDetails plus the echo fields, and the TimePeriod label comes from the stored
	 * period row. Any exception returns an empty map.
	 */
	private Map getParamsFromDB(CustomReportParams cusParams,DataObject obj){
		Map returnObj = new HashMap();
		try {

			getcustomReportParams(cusParams,obj);	
			if(cusParams.advancedReports){
				return getAdvancedReportData(cusParams,null);
			}
			ReportParams repParams = getReportParams(cusParams);
			// Arrays.asList returns a fixed-size list, so the code below copies it into an
			// ArrayList before removing pseudo-monitors.
			List devicesList = Arrays.asList(cusParams.devicelist.split(","));
			List monitorList = Arrays.asList(cusParams.monitorList.split(","));
			if("Interface".equals(cusParams.reportCategory)){
				returnObj.put("GraphDetails", getinterfacedata(cusParams));
			}
			else if("customInterface".equals(cusParams.reportCategory)){
				List monitorsList = new ArrayList(monitorList);
				List availList = new ArrayList();
				if(monitorList.contains("InterfacesAvailability")){
					availList.add("InterfacesAvailability");
					monitorsList.remove("InterfacesAvailability");
				}
				Map intfAvailMap = new HashMap();
				Map intfPerfMap = null;
				Map intfGraphMap = new HashMap(); 
				cusParams.tableType = cusParams.tabletypetoView;
				// Availability graphs come from getDataFromDB, while table data comes from
				// ReportBuilder, into the availability map or the performance map.
				if(availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")){
					intfAvailMap = getInstance().getDataFromDB(devicesList,monitorsList,availList,repParams);
				}
				if(cusParams.view.equals("table")){
					if(availList.contains("InterfacesAvailability")){
						intfAvailMap = new ReportBuilder().getintfTableData(cusParams,repParams);
					}else{
						intfPerfMap = new ReportBuilder().getintfTableData(cusParams);
					}
					returnObj.put("list", "Interface");
				}else{
					intfPerfMap = new ReportBuilder().getintfData(cusParams);
				}
				// The availability map is merged first, so a performance entry with the same key
				// replaces it.
				if(intfAvailMap!=null){
					intfGraphMap.putAll(intfAvailMap);
				}
				if(intfPerfMap!=null){
					intfGraphMap.putAll(intfPerfMap);
				}
				returnObj.put("GraphDetails",intfGraphMap);
			}
			else{
				// DevicesAvailability, Packet_Loss and ResponseTime are moved into the
				// availability list so they never reach getQuery as POLICYNAME values.
				List availabilityList = new ArrayList();
				List monitorsList = new ArrayList(monitorList);
				if(monitorList.contains("DevicesAvailability")){
					availabilityList.add("DevicesAvailability");
					monitorsList.remove("DevicesAvailability");
				}
				if(monitorList.contains("Packet_Loss")){
					availabilityList.add("Packet_Loss");
					monitorsList.remove("Packet_Loss");
				}
				if(monitorList.contains("ResponseTime")){
					availabilityList.add("ResponseTime");
					monitorsList.remove("ResponseTime");
				}
				returnObj.put("GraphDetails", getDataFromDB(devicesList,monitorsList,availabilityList,repParams));
			}
			returnObj.put("devicesList", devicesList);
			returnObj.put("monitorsList", monitorList);
			returnObj.put("tableType", cusParams.tableType);
			returnObj.put("view", cusParams.view);
			returnObj.put("ReportName", obj.getRow("ReportDefinition").get("NAME"));
			returnObj.put("TimePeriod", TIMEPERIOD_NAMES.get(obj.getRow("ReportDefaultTimePeriod").get("TIMEPERIOD").toString()));

		} catch(Exception e) {
			e.printStackTrace();
			return new HashMap();
		}
		return returnObj;
	}
	/**
	 * Builds a fresh CustomReportParams, loads the definition's data and returns only its
	 * GraphDetails as a JSONObject; any exception gives an empty JSONObject.
	 */
	public JSONObject getScheduledData(DataObject obj,String repName,long schID) {
		try{
			CustomReportParams cusParams = new CustomReportParams();
			return APIUtil.getInstance().mapToJSONObject((Map) getParamsFromDB(cusParams, obj).get("GraphDetails"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}


	/**
	 * Starts by assuming an advanced report. A TYPE other than advReportType reads the period,
	 * window and name, then clears the flag. Advanced reports copy five known keys into
	 * advancedReportsData. Plain reports copy each known key into its field and ignore others,
	 * then tabletypetoView is "graph" for graph views and tableview otherwise. Exceptions are
	 * caught and the partly filled object is returned, so a null TIMEWINDOW throws before the flag
	 * is cleared and leaves it advanced.
	 */
	public CustomReportParams getcustomReportParams(CustomReportParams cusParams,DataObject obj){
		cusParams.advancedReports = true;
		try{
			// TYPE goes through toString and parseLong so the comparison is always Long against
			// Long.
			Long reptype = Long.parseLong(obj.getRow("ReportDefinition").get("TYPE").toString());
			if(!reptype.equals(advReportType)){
				Row timeRow = obj.getRow("ReportDefaultTimePeriod");
				cusParams.timePeriod = timeRow.get("TIMEPERIOD").toString();
				cusParams.timeWindow = timeRow.get("TIMEWINDOW").toString();
				cusParams.reportName = obj.getRow("ReportDefinition").get("NAME").toString();
				cusParams.advancedReports = false;
			}
			Iterator<Row> it = obj.getRows("AddnlReportParams");
			if(cusParams.advancedReports){
				while(it.hasNext()) {
					Row temp = it.next();
					Object key = temp.get("KEYCOLUMN");
					if(key.equals("moduleId")){
						cusParams.advancedReportsData.put("moduleId", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("selectedColumns")){
						cusParams.advancedReportsData.put("selectedColumns", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("criteria")){
						cusParams.advancedReportsData.put("criteria", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("groupBy")){
						cusParams.advancedReportsData.put("groupBy", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("headerSequence")){
						cusParams.advancedReportsData.put("headerSequence", temp.get("VALUECOLUMN"));
					}
				}
				// Advanced reports skip the plain-key loop and the tabletypetoView step entirely.
				return cusParams;
			}
			while(it.hasNext()) {
				Row temp = it.next();
				Object key = temp.get("KEYCOLUMN");
				if (key.equals("deviceList")) {				
					cusParams.devicelist = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("monitorList")) {				
					cusParams.monitorList = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("tableview")){
					cusParams.tableview = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("view")){
					cusParams.view = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("combinedTable")){
					cusParams.combinedTable = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("startHour")){
					cusParams.startHour = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("endHour")){
					cusParams.endHour = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("startTime")){
					cusParams.startTime = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("endTime")){
					cusParams.endTime = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("tableType")){
					cusParams.tableType = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("ReportCategory")){
					cusParams.reportCategory = temp.get("VALUECOLUMN").toString();
				}
				else if(key.equals("graphType")){
					cusParams.graphType = temp.get("VALUECOLUMN").toString();
				}
			}
			// The drawing code in generateZChart reads tabletypetoView, which is "graph" for graph
			// views and the stored table view name otherwise.
			if("graph".equals(cusParams.view)) {
				cusParams.tabletypetoView = cusParams.view;
			}
			else{
				cusParams.tabletypetoView = cusParams.tableview;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return cusParams;
	}

	/**
	 * Loads data for showing a report by ID. Monitor lists containing "All Traffic" go to
	 * ReportBuilder before anything else, including the permission check. Advanced reports need
	 * adminAccess without bvRestricted, or a map holding noAdminAccess is returned. Plain reports
	 * narrow devices for the user, split pseudo-monitors from real ones, fetch per category, and
	 * add echo fields and a TimePeriod label. Any exception gives an empty map.
	 */
	public Map getdata(String repID,String userName){
		Map returnObj = new HashMap();
		try{
			CustomReportParams cusParams = new CustomReportParams();
			DataObject obj = getCustomReportDetails(Long.parseLong(repID));
			getcustomReportParams(cusParams,obj);
			if(cusParams.monitorList!=null && cusParams.monitorList.contains("All Traffic")){
				return new ReportBuilder().getAllTrafficData(null,cusParams,null);
			}
			if(cusParams.advancedReports){
				if(!ITOMAAAUtil.checkUserPermission("adminAccess") || ITOMAAAUtil.checkUserPermission("bvRestricted") ){
					Map errData = new HashMap();
					errData.put("noAdminAccess", "noAdminAccess");
					return errData;
				}
				else{
					Map advReportData = getAdvancedReportData(cusParams,userName);
					advReportData.put("reportID", repID);
					advReportData.put("reportName", obj.getRow("ReportDefinition").get("NAME"));
					return advReportData;
				}
			}
			// Interface categories are narrowed by getValidInterfaceNames without the user name;
			// device categories pass the user to getValidDeviceNames.
			if(userName != null){
				if (("Interface".equals(cusParams.reportCategory))||(("customInterface".equals(cusParams.reportCategory)))) {
					cusParams.devicelist = UserUtil.getInstance().getValidInterfaceNames(cusParams.devicelist);
				}
				else{
					cusParams.devicelist = UserUtil.getInstance().getValidDeviceNames(userName,cusParams.devicelist);
				}
			}
			ReportParams repParams = getReportParams(cusParams);
			List devicesList = Arrays.asList(cusParams.devicelist.split(","));
			List monitorList = Arrays.asList(cusParams.monitorList.split(","));
			List availList = new ArrayList();
			List monitorsList = new ArrayList(monitorList);
			Map intfAvailMap = new HashMap();
			Map intfPerfMap = null;
			Map intfGraphsMap = new HashMap(); 
			// For example, "CPU,Packet_Loss,DevicesAvailability" leaves monitorsList as [CPU] and
			// availList as [DevicesAvailability, Packet_Loss].
			if(monitorList.contains("DevicesAvailability")){
				availList.add("DevicesAvailability");
				monitorsList.remove("DevicesAvailability");
			}
			if(monitorList.contains("InterfacesAvailability")){
				availList.add("InterfacesAvailability");
				monitorsList.remove("InterfacesAvailability");
			}
			if(monitorList.contains("Packet_Loss")){
				availList.add("Packet_Loss");
				monitorsList.remove("Packet_Loss");
			}
			if(monitorList.contains("ResponseTime")){
				availList.add("ResponseTime");
				monitorsList.remove("ResponseTime");
			}
			if("Interface".equals(cusParams.reportCategory)){
				returnObj.put("GraphDetails", getinterfacedata(cusParams));
			}
			else if("customInterface".equals(cusParams.reportCategory)){
				if(availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")){
					intfAvailMap = getDataFromDB(devicesList,monitorsList,availList,repParams);
				}
				if(cusParams.view.equals("table")){
					if(availList.contains("InterfacesAvailability")){
						intfPerfMap = new ReportBuilder().getintfTableData(cusParams,repParams);
					}else{
						intfPerfMap = new ReportBuilder().getintfTableData(cusParams);
					}
					returnObj.put("list", "Interface");
				}else{
					intfPerfMap = new ReportBuilder().getintfData(cusParams);
					returnObj.put("timeWindow", cusParams.timeWindow);
					returnObj.put("typeName", "customInterface");
				}
				// Here the performance map goes in first, so availability entries with the same
				// key replace it.
				if(intfPerfMap!=null){
					intfGraphsMap.putAll(intfPerfMap);
				}
				if(intfAvailMap!=null){
					intfGraphsMap.putAll(intfAvailMap);
				}
				returnObj.put("GraphDetails",intfGraphsMap);
			}
			else {
				returnObj.put("GraphDetails", getDataFromDB(devicesList,monitorsList,availList,repParams));
			}
			returnObj.put("devicesList", devicesList);
			returnObj.put("monitorsList", monitorList);
			returnObj.put("tableType", cusParams.tableType);
			returnObj.put("view", cusParams.view);
			returnObj.put("ReportName", cusParams.reportName);
			returnObj.put("timekey",NmsUtil.GetString(cusParams.timePeriod));
			returnObj.put("graphType",cusParams.graphType);
			// Stored custom dates are split on dashes and reversed with the hour added; a stored
			// y-m-d with startHour 9 becomes d/m/y 9:00, shown as "[start - end]".
			if("custom".equals(cusParams.timePeriod) && cusParams.startTime != null && cusParams.endTime != null){
				String[] startTimeArray = cusParams.startTime.split("-");
				String startTime = startTimeArray[2]+"/"+startTimeArray[1]+"/"+startTimeArray[0]+" "+cusParams.startHour+":00";
				String[] endTimeArray = cusParams.endTime.split("-");
				String endTime = endTimeArray[2]+"/"+endTimeArray[1]+"/"+endTimeArray[0]+" "+cusParams.endHour+":00";
				returnObj.put("TimePeriod", "[" +startTime+" - "+endTime+"]");
			}
			else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 12 hours")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
			} else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last month")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
			} else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 24 hours")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Today")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.devices.graph.Today"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Yesterday")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This Week")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.topN.thisweek"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last week")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This month")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 7 days")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last7days"));
			}else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 30 days")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last30days"));
			}
		} catch(Exception e) {
			e.printStackTrace();
			return new HashMap();
		}
		return returnObj;
	}


	/**
	 * True when the text parses as a JSON object or, failing that, as a JSON array; each failed
	 * parse prints its stack trace.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			// e.g. in case JSONArray is valid as well...
			ex.printStackTrace();
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				ex1.printStackTrace();
				return false;
			}
		}
		return true;
	}


	/**
	 * Builds interface graph data keyed by monitor label. The time range comes from
	 * APIUtil.getTimeForGraph, and IntfDataTableHandler chooses the interface tables. Each table's
	 * SELECT uses the MONITOR_MAP expressions, and the SELECTs are unioned and bound to the
	 * selected interfaces. Every row adds one point to every monitor's series for that interface,
	 * as [time, value, parent node]. Finally each monitor gets a unit suffix from its largest
	 * value, and all its points are rescaled to that unit.
	 */
	public Map getinterfacedata(CustomReportParams params) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		HashMap<String,java.util.ArrayList> toreturnobj = new HashMap<String,java.util.ArrayList>();
		try {
			String DBTYPE=PureServerUtils.getDatabaseName();
			Map toRet=new HashMap();
			String period = params.timePeriod;
			Properties timeProps = null;
			if("custom".equals(period)){
				Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),params.startTime,params.startHour);
				Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),params.endTime,params.endHour);
				timeProps = APIUtil.getInstance().getTimeForGraph(period,dt1,dt2);
			}else{
				timeProps = APIUtil.getInstance().getTimeForGraph(period);
			}
			long startTime	=	Long.valueOf(timeProps.getProperty("startTime"));
			long endTime	=	Long.valueOf(timeProps.getProperty("endTime"));
			boolean isReportView = true;
			// Null, empty, Today and twelvehours periods are passed to table selection as a
			// non-report view.
			if (period == null || (period.equals("")) || period.equals("Today") || period.equals("twelvehours")) {
				isReportView = false;
			}
			Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports (startTime, endTime, false, isReportView);
			// With no tables a new empty map is returned, not toreturnobj with its monitor keys.
			if(tables.isEmpty()) return toRet;
			List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
			String selectedInterfaces = params.devicelist;
			StringBuffer temp = new StringBuffer("");
			// One placeholder per selected interface, so "a,b,c" gives "?,?,?"; the same
			// placeholders repeat in every unioned SELECT.
			if(selectedInterfaces!=null && !"".equals(selectedInterfaces)){
				String list[]=selectedInterfaces.split(",");
				for (int i = 0; i < list.length; i++) {
			    	temp.append("?,");
			    }
			    temp.replace(temp.length()-1, temp.length(), "");
			}
			String tempval=null;
			String prefix="";
			StringBuilder finalcol = new StringBuilder();
			StringBuilder subqueryCol = new StringBuilder(); 
			// Inner expressions and outer aliases are appended in the same order. For example,
			// "Interface Rx Traffic,Interface Rx Errors" gives inner "SUM(...) as
			// intraffic,INERRORS" and outer "intraffic,INERRORS". A label missing from the maps
			// appends the text "null".
			Iterator ite = Arrays.asList(params.monitorList.split(",")).iterator();
			while(ite.hasNext()){
				tempval=(String)ite.next();
				toreturnobj.put(tempval, new ArrayList());
				subqueryCol.append(prefix);
				subqueryCol.append(MONITOR_MAP.get(tempval));
				finalcol.append(prefix);
				finalcol.append(SUBQUERY_MAP.get(tempval));
				prefix = ",";
			}
			Iterator it=null;
			String tableName=null;
			StringBuffer unionQueryBuf = new StringBuffer();
			StringBuffer queryBuf =null;
			StringBuilder query = new StringBuilder("SELECT dataCollectionTime,DISPLAYNAME,PARENTNODE,"+finalcol+" FROM (");
			queryBuf = new StringBuffer();
			queryBuf.append("SELECT ");
			// The collection time is bucketed per database: MySQL formats it to the hour,
			// PostgreSQL truncates it to the minute, and the others keep it raw. The same
			// expression is repeated in the GROUP BY so the SELECT and the grouping agree.
			if(DBTYPE.equals("MSSQL")){
				queryBuf.append("intfData.COLLECTIONTIME");
			}else if(DBTYPE.equals("MYSQL")){
				queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
			}else if(DBTYPE.equals("POSTGRESQL")){
				queryBuf.append("date_trunc('minutes',collectiontime)");
			}else{
				queryBuf.append("COLLECTIONTIME");
			}
			queryBuf.append(" as dataCollectionTime,ManagedObject.DISPLAYNAME,PARENTNODE,"+subqueryCol+
					" FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (");
			queryBuf.append(temp);
			// $tableName is a placeholder replaced per table below, so the SELECT text is built
			// once and reused.
			queryBuf.append(")inner join OpManagerObject on OpManagerObject.NAME=IPAddress.ParentNode INNER JOIN $tableName intfData on intfData.ID=ManagedObject.MOID and COLLECTIONTIME BETWEEN '");
			// Both ends of the range become timestamp literals for BETWEEN, which includes both
			// ends.
			queryBuf.append(new OpManagerTimeStamp(startTime).toString());queryBuf.append("' AND '");queryBuf.append(new OpManagerTimeStamp(endTime).toString());queryBuf.append("' group by ParentNode,INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS,ManagedObject.DISPLAYNAME,");
			if(DBTYPE.equals("MSSQL")){
				queryBuf.append("intfData.COLLECTIONTIME");
			}else if(DBTYPE.equals("MYSQL")){
				queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
			}else if(DBTYPE.equals("POSTGRESQL")){
				queryBuf.append("date_trunc('minutes',collectiontime)");
			}else{
				queryBuf.append("COLLECTIONTIME");
			}

			String unionSelQuery=queryBuf.toString();
			it=tableNamesList.iterator();
			unionQueryBuf.append("(") ;
			// The dollar sign is escaped because findAndReplaceAll takes a regex. N tables give
			// "(q1) UNION ALL (q2) ...", and the first table is taken without a leading UNION.
			unionQueryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery,"\\$tableName",tableName=it.next().toString()));
			while(it.hasNext()) {
				unionQueryBuf.append(") UNION ALL (").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery,"\\$tableName",tableName=it.next().toString()));
			}
			unionQueryBuf.append(")");
			String unionQuery= unionQueryBuf.toString();
			query.append(unionQuery);
			query.append(" )as intfDetails order by DISPLAYNAME,dataCollectionTime");
			ps=NmsUtil.relapi.getPreparedStatement(query.toString());
			// Bind indexes continue across tables; two tables and three interfaces fill
			// placeholders 1 to 6 with the interfaces in order, twice.
			if(selectedInterfaces!=null && !"".equals(selectedInterfaces)){
				int index=1;
				Iterator tempIter=tableNamesList.iterator();
				while(tempIter.hasNext()){
					tempIter.next();
					String intfList[]=selectedInterfaces.split(",");
					for(String item:intfList){
						ps.setString(index++, item);
					}
				}
			}
			rs=APIDBUtil.getInstance().getResultSet(ps);
			// Series boundaries rely on the ORDER BY DISPLAYNAME: a change of display name starts
			// a new series for every monitor. tempSeriesHolder keeps the series each monitor is
			// currently filling.
			boolean isFreshSeries=false;
			String seriesname=null;
			HashMap<String, HashMap> tempSeriesHolder=new HashMap<String, HashMap>();
			Map<String, List<Long>> valuesToSort = new HashMap<String, List<Long>>();
			while(rs.next()) {
				if(seriesname==null){
					seriesname=rs.getString("DISPLAYNAME");
					isFreshSeries=true;
				}
				else if(!seriesname.equals(rs.getString("DISPLAYNAME"))){
					seriesname=rs.getString("DISPLAYNAME");
					isFreshSeries=true;
				}
				else{
					isFreshSeries=false;
				}

				for(String key : toreturnobj.keySet()){

					if(isFreshSeries){
						ArrayList templist=(ArrayList) toreturnobj.get(key);
						HashMap seriesMap=new HashMap();
						ArrayList seriesdatalist=new ArrayList();
						seriesMap.put("seriesname", seriesname);
						seriesMap.put("yaxiscolumnorder", new int[1]);
						ArrayList tempdataList=new ArrayList();
						// The point value is read by the alias from SUBQUERY_MAP, so labels and
						// aliases must match the ones built into the query.
						tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));						tempdataList.add((rs.getDouble(SUBQUERY_MAP.get(key))));
						tempdataList.add(rs.getString("PARENTNODE"));
						seriesdatalist.add(tempdataList);
						seriesMap.put("data", seriesdatalist);
						templist.add(seriesMap);
						tempSeriesHolder.put(key, seriesMap);
					}
					else{
						ArrayList tempdataList=new ArrayList();
						HashMap seriescontent=tempSeriesHolder.get(key);
						tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));						tempdataList.add((rs.getDouble(SUBQUERY_MAP.get(key))));
						tempdataList.add(rs.getString("PARENTNODE"));
						ArrayList serieslist=(ArrayList) seriescontent.get("data");
						serieslist.add(tempdataList);
					}

					List<Long> values = valuesToSort.get(key);
					if(values==null){
						values = new ArrayList<Long>();
						valuesToSort.put(key, values);
					}
					// Values are also collected as longs per monitor, only to find that monitor's
					// largest value.
					values.add(rs.getLong(SUBQUERY_MAP.get(key)));
				} 
			}
			Map<String, String> unitMap = new HashMap<String, String>();
			// After an ascending sort the last element is the maximum, and getIfSpeedUnit picks
			// the unit from it.
			for(String key : valuesToSort.keySet()){
				List<Long> values = valuesToSort.get(key);
				Collections.sort(values);
				Long max = values.get(values.size()-1);
				String unit = APIUtil.getInstance().getIfSpeedUnit(max);
				unitMap.put(key, unit);
			}
			// A monitor with no rows has no unit, so null is stored as its suffix; its series list
			// is empty, so nothing is rescaled.
			for(String key : toreturnobj.keySet()){
				String unit = unitMap.get(key);
				ArrayList templist=(ArrayList) toreturnobj.get(key);
				for(int i=0; i<templist.size(); i++){
					HashMap seriesMap = (HashMap) templist.get(i);
					ArrayList seriesdatalist = (ArrayList) seriesMap.get("data");
					seriesMap.put("suffix", unit);
					for(int j=0; j< seriesdatalist.size(); j++){
						ArrayList tempdataList = (ArrayList) seriesdatalist.get(j);
						// The value is truncated to a long before scaling, so 1234.9 is scaled as
						// 1234.
						Long valueToScale = ((Number) tempdataList.get(1)).longValue();
						tempdataList.set(1, APIUtil.getInstance().getFormattedIfSpeed(unit, valueToScale));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
			try {
				if(ps!=null){
					ps.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
			try {
				if(rs!=null){
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return toreturnobj;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public ReportParams getReportParams(ReportParams params){
		return params;
	}

	/**
	 * Updates an advanced report's parameter rows and its name and description in one
	 * DataAccess.update. Rows are read from a clone, so rows can be updated or deleted on the
	 * original without disturbing the iteration. A null criteria or groupBy deletes that row. A
	 * non-null value with no existing row adds one. DataAccessException is printed and nothing is
	 * saved.
	 */
	public void saveEditedAdvancedReport(String reportId,String reportName,String reportDescription,String moduleId ,String selectedColumns,String criteria,String groupBy,String headerSequence){
		DataObject obj = null;
		try {
			obj = getCustomReportDetails(Long.parseLong(reportId));
			DataObject clonedObj = (DataObject)obj.clone();
			Iterator<Row> it = clonedObj.getRows("AddnlReportParams");
			Row temp,reportDefinition;
			Boolean criteriaExists,groupByExists;
			criteriaExists = false;
			groupByExists = false; 
			while(it.hasNext()) {
				temp = it.next();
				Object key = temp.get("KEYCOLUMN");
				if(key.equals("moduleId")){
					temp.set("VALUECOLUMN", moduleId);
					obj.updateRow(temp);
				}
				else if(key.equals("selectedColumns")){
					temp.set("VALUECOLUMN", selectedColumns);
					obj.updateRow(temp);
				}
				else if(key.equals("criteria")){
					criteriaExists = true;
					if(criteria!=null){
						temp.set("VALUECOLUMN", criteria);
						obj.updateRow(temp);
					}
					else{
						obj.deleteRow(temp);
					}
				}
				else if(key.equals("groupBy")){
					groupByExists = true;
					if(groupBy!=null){
						temp.set("VALUECOLUMN", groupBy);
						obj.updateRow(temp);
					}
					else{
						obj.deleteRow(temp);
					}
				}
				else if(key.equals("headerSequence")){
					temp.set("VALUECOLUMN", headerSequence);
					obj.updateRow(temp);
				}
			}
			// New rows carry the report ID string in ID, linking them to the definition as
			// getCustomReportDetails' join expects.
			if(!groupByExists && groupBy!= null){
				temp = new Row("AddnlReportParams");
				temp.set("ID", reportId);
				temp.set("KEYCOLUMN", "groupBy");
				temp.set("VALUECOLUMN", groupBy);
				obj.addRow(temp);
			}

			if(!criteriaExists && criteria!= null){
				temp = new Row("AddnlReportParams");
				temp.set("ID", reportId);
				temp.set("KEYCOLUMN", "criteria");
				temp.set("VALUECOLUMN", criteria);
				obj.addRow(temp);
			}
			reportDefinition = obj.getRow("ReportDefinition");
			reportDefinition.set("NAME", reportName);
			reportDefinition.set("DESCRIPTION", reportDescription);
			obj.updateRow(reportDefinition);
			DataAccess.update(obj); 
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds data for the edit form of an advanced report. It gathers the saved group-by and
	 * filters, name and description, and the module data for the chosen columns. The header
	 * sequence is kept only for columns the module's inventory still knows. It returns null for a
	 * plain report or when the try block throws.
	 */
	public Map editAdvancedReport(String reportId) {
		CustomReportParams cusParams = new CustomReportParams();
		DataObject obj = null;
		try {
			obj = getCustomReportDetails(Long.parseLong(reportId));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		getcustomReportParams(cusParams,obj);
		if(cusParams.advancedReports){
			Map toRet = new HashMap();
			if(cusParams.advancedReportsData.get("groupBy")!= null){
				String groupBy = cusParams.advancedReportsData.get("groupBy").toString();
				toRet.put("selectedGroupBy", groupBy);
			}
			if(cusParams.advancedReportsData.get("criteria")!= null){
				String criteria = cusParams.advancedReportsData.get("criteria").toString();
				toRet.put("selectedFilters", criteria);
			}

			String moduleId = cusParams.advancedReportsData.get("moduleId").toString();
			String selectedColumns = cusParams.advancedReportsData.get("selectedColumns").toString();
			String headerSequence = cusParams.advancedReportsData.get("headerSequence").toString();
			try {
				Row reportDefinitionRow = obj.getRow("ReportDefinition");
				toRet.put("reportName", reportDefinitionRow.get("NAME"));
				toRet.put("reportDescription", reportDefinitionRow.get("DESCRIPTION"));
				Map selectedColumnsData = new HashMap();
				// selectedColumns maps component ID strings to column-name arrays; {"3":["a","b"]}
				// becomes {3: [a, b]} with an Integer key.
				JSONObject selectedCols = new JSONObject(selectedColumns);
				for(Iterator iterator = selectedCols.keys(); iterator.hasNext();){
					Integer componentId = Integer.parseInt(iterator.next().toString());
					List columnNames = APIUtil.getInstance().JSONArrayToList((JSONArray)selectedCols.get(componentId.toString()));
					selectedColumnsData.put(componentId, columnNames);
				}
				AdvancedReportsUtil advUtil = new AdvancedReportsUtil();

				Module moduleData = new Module();
				toRet.putAll(advUtil.getModuleData(moduleId,selectedColumnsData,moduleData));
				List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
				List headersToRet = new ArrayList();
				// Each header needs tableId and value. Headers whose column still exists get a
				// localized displayName and isSelected "true"; others are logged and dropped.
				for (Object headerDataMap : headerSeq) {
					Map headersMap = (Map)headerDataMap;
					String tableId = headersMap.get("tableId").toString();
					String columnName = headersMap.get("value").toString();
					if(moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)){
						headersMap.put("displayName", NmsUtil.GetString(moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName));
						headersMap.put("isSelected", "true");
						headersToRet.add(headersMap);
					}
					else{
						OpManagerLogger.printLog(3,"Column Name not found in the inventory Properties Object , hence not adding in headers : ");
					}
				}
				toRet.put("headerSequence", headersToRet);
				toRet.put("moduleID", moduleId);
				return toRet;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return null;
	}

	/**
	 * Builds the advanced report for the current user and writes it under the temp directory as
	 * XLS or PDF, then sends it through APIUtil.saveFile with the matching content type; any other
	 * viewAs produces nothing.
	 */
	public void exportAdvancedReport(String reportID, String viewAs,HttpServletRequest request,HttpServletResponse response){
		CustomReportParams cusParams = new CustomReportParams();
		DataObject obj = null;
		String reportName = "", reportDescription = "";
		try {
			obj = getCustomReportDetails(Long.parseLong(reportID));
			Row reportDefinition = obj.getRow("ReportDefinition");
			reportName = reportDefinition.get("NAME").toString();
			reportDescription = reportDefinition.get("DESCRIPTION").toString();
			getcustomReportParams(cusParams,obj);

			String userName = null;
			userName = APIUtil.getInstance().getUserName(); 

			Map advancedReportData = getAdvancedReportData(cusParams,userName);
			// Spaces become underscores and slashes are removed, so "CPU / Mem" becomes "CPU__Mem"
			// before the date string and extension are added.
			String repName = reportName.replaceAll(" ", "_");
			repName = repName.replaceAll("/","");
			if(viewAs.equals("XLS")){
				String fName = repName +"_"+APIUtil.getInstance().getDateString()+".xlsx";
				String fileName = NmsUtil.AIM_ROOT +"temp"+File.separator+ fName;
				XLUtil xlUtil = new XLUtil();
				xlUtil.createXlsForAdvReport(advancedReportData, NmsUtil.GetString("webclient.common.advancedReport"), fileName,reportName,reportDescription);
				APIUtil.getInstance().saveFile(fileName,fName, request, response,"application/vnd.ms-excel");
			}
			else if(viewAs.equals("PDF")){
				String fName = repName +"_"+APIUtil.getInstance().getDateString()+".pdf";
				String fileName = NmsUtil.AIM_ROOT +"temp"+File.separator+ fName;
				PDFUtil pdfUtil = new PDFUtil();
				pdfUtil.createPdfForAdvReports(advancedReportData, reportName, reportDescription, fileName);
				APIUtil.getInstance().saveFile(fileName,fName, request, response,"application/pdf");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interactive use, so isSchedule is false.
	 */
	private Map getAdvancedReportData(CustomReportParams cusParams,String userName){
		return getAdvancedReportData(cusParams,userName,false);
	}
	/**
	 * Runs only for advanced params, otherwise returning an empty map. groupBy and criteria are
	 * optional, while moduleId, selectedColumns and headerSequence must be present; a missing one
	 * throws, which is logged and leaves the empty map.
	 */
	private Map getAdvancedReportData(CustomReportParams cusParams,String userName,boolean isSchedule){
		Map advReportData = new HashMap();
		try {
			String groupBy = null;
			String criteria = null;
			if(cusParams.advancedReports){
				if(cusParams.advancedReportsData.get("groupBy")!= null){
					groupBy = cusParams.advancedReportsData.get("groupBy").toString();
				}
				if(cusParams.advancedReportsData.get("criteria")!= null){
					criteria = cusParams.advancedReportsData.get("criteria").toString();
				}
				AdvancedReportsUtil advancedReportsUtil = new AdvancedReportsUtil();
				advReportData = advancedReportsUtil.generateReport(cusParams.advancedReportsData.get("moduleId").toString(), cusParams.advancedReportsData.get("selectedColumns").toString(), criteria, groupBy , userName, cusParams.advancedReportsData.get("headerSequence").toString(),isSchedule);

			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1," [CustomReportUtil][getAdvancedReportData] Exception occured in getting Advnaced Report",e);
		}
		return advReportData;
	}

	/**
	 * Same as getReportList but for the advanced report type, adding Description to each entry.
	 */
	public List getAllAdvancedReports(){
		ArrayList list = new ArrayList();
		try {
			DataObject obj = DataAccess
			.get("ReportDefinition",
					new Criteria(new Column("ReportDefinition","TYPE"), advReportType,
							QueryConstants.EQUAL));

			if (obj.isEmpty()) {
				return list;
			}
			Iterator<Row> it = obj.getRows("ReportDefinition");
			while (it.hasNext()) {
				Map map = new HashMap();
				Row report = it.next();
				map.put("ReportId", report.get("ID"));
				map.put("Name", report.get("NAME"));
				map.put("Description", report.get("DESCRIPTION"));
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
	}

	/**
	 * Generates a scheduled advanced report. Null schProps are loaded from the schedule tables by
	 * schId. The file goes into a directory named after the schedule and its date string, with the
	 * ScheduleReports accumulators updated. Unless schProps carries a ScheduleObject, the files
	 * are sent right away. A non-null workbook adds the XLS sheet to it instead of making a new
	 * file.
	 */
	public void scheduleAdvancedReport(long schId,Map schProps,XSSFWorkbook wb){
		try {
			boolean xlsMerge = false;
			if(wb != null){
				xlsMerge = true;
			}
			if(schProps == null){
				schProps = new HashMap();

				SelectQuery advQuery = new SelectQueryImpl(new Table("ScheduleReportTypes"));
				advQuery.addSelectColumn(new Column("ScheduleReportTypes","REPORTNAMES"));
				advQuery.addJoin(new Join(new Table("ScheduleReportTypes"),new Table("ScheduleSettings"), new String[] {"SCHEDULEID"},new String[] {"SCHEDULEID"}, Join.INNER_JOIN));
				advQuery.addJoin(new Join(new Table("ScheduleReportTypes"),new Table("ScheduleReports"), new String[] {"SCHEDULEID"},new String[] {"SCHEDULEID"}, Join.INNER_JOIN));
				advQuery.addSelectColumn(new Column("ScheduleSettings","ReportFormat"));
				advQuery.addSelectColumn(new Column("ScheduleReports","SCHEDULENAME"));
				advQuery.setCriteria(new Criteria(new Column("ScheduleReportTypes", "SCHEDULEID"),schId, QueryConstants.EQUAL));
				DataSet ds = null;
				Connection con = null;
				RelationalAPI relApi = RelationalAPI.getInstance();
				try {
					con = relApi.getConnection();
					ds = relApi.executeQuery(advQuery, con);
					// Each row overwrites the same three keys, so the last row read wins.
					while(ds.next()){
						schProps.put("REPORTFORMAT", ds.getAsString("ReportFormat"));
						schProps.put("REPORTNAMES", ds.getAsString("REPORTNAMES"));
						schProps.put("SCHEDULENAME", ds.getAsString("SCHEDULENAME"));
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				finally {
					if(ds != null) {
						try {
							ds.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(con != null) {
						try {
							con.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			String reportformat = schProps.get("REPORTFORMAT").toString();
			String reportName = schProps.get("REPORTNAMES").toString();
			DataObject customReportDetails = getCustomReportDetails(reportName);
			String reportDescription = customReportDetails.getRow("ReportDefinition").get("DESCRIPTION").toString();
			CustomReportParams cusParams = new CustomReportParams();
			getcustomReportParams(cusParams,customReportDetails);
			Map advancedReportData = getAdvancedReportData(cusParams,null,true);
			boolean isScheduleAll = false;

			ScheduleReports schReports = new ScheduleReports();
			if(schProps.containsKey("ScheduleObject")){
				isScheduleAll = true;
				schReports = (ScheduleReports)schProps.get("ScheduleObject");
			}
			// The date string from ScheduleReports names both the directory and the files, keeping
			// one run's output together.
			String proper = schReports.getProperDateFormat(schId);
			String dirName = NmsUtil.AIM_ROOT+"OPMReports" +  File.separator + schProps.get("SCHEDULENAME") + "-"+proper;
			schReports.setDirName(dirName);
			File dfile = new File(dirName);
			if (!dfile.exists()){
				dfile.mkdirs();
			}
			if(reportformat.equals("PDF")){
				String fileName = dirName + File.separator + schProps.get("SCHEDULENAME") + " - " + reportName + " - " + proper + ".pdf";
				createFileAndSetAttributes(schReports, fileName);
				PDFUtil pdfUtil = new PDFUtil();
				pdfUtil.createPdfForAdvReports(advancedReportData, reportName, reportDescription, fileName);
			}
			else if(reportformat.equals("XLS")){
				String fileName = dirName + File.separator + schProps.get("SCHEDULENAME") + " - " + reportName + " - " + proper + ".xlsx";
				// In merge mode no file is created or counted; the sheet goes into the caller's
				// workbook.
				if(!xlsMerge){
					createFileAndSetAttributes(schReports, fileName);
					XLUtil xlUtil = new XLUtil();
					xlUtil.createXlsForAdvReport(advancedReportData, NmsUtil.GetString("webclient.common.advancedReport"), fileName, reportName, reportDescription);
				}
				else{
					XLUtil xlUtil = new XLUtil();
					xlUtil.createXlsForAdvReport(advancedReportData, NmsUtil.GetString("webclient.common.advancedReport"), fileName, reportName, reportDescription,wb);
				}
			}
			// A schedule-all run leaves sending to its caller, which holds the shared
			// ScheduleReports object.
			if(!isScheduleAll){
				schReports.sendType(schId, schReports.getDirName(), schReports.getFullfileNameforRep(), schReports.getlengthofReportFiles());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the file if absent and prepends its path to the comma-separated list, so "b.pdf"
	 * before "a.pdf" gives "b.pdf,a.pdf". The file's current length is added to the total; a file
	 * that did not exist yet adds 0.
	 */
	private void createFileAndSetAttributes(ScheduleReports schReports, String fileName) throws IOException {
		File file = new File(fileName);
		file.createNewFile();
		String fullfile = fileName+","+schReports.getFullfileNameforRep();
		schReports.setfullFileNameforRep(fullfile);

		long filelength = file.length();
		filelength +=schReports.getlengthofReportFiles();
		schReports.setlengthofReportFiles(filelength);
	}

	/**
	 * Renders the VPN summary as a PDF through the same headless export as generateZChart, at 99.8
	 * dpi with no margin and no selector. The page width is about 1400/99.8 = 14.03. It returns
	 * the file path, or null on any exception. A null file uses a temp file deleted on JVM exit.
	 */
	public String generateVPNReport(JSONArray data, JSONArray header, File file) {
		try {
			double canvasWidth = 1400;
			double canvasHeight = 250;
			double pdfMargin = 0;
			boolean plotOnly = false;
			String type = "pdf";
			// Sub-grid column labels in display order; two entries are literal texts passed to
			// GetString.
			List subGrid = new ArrayList(Arrays.asList(new String[] {
				NmsUtil.GetString("webclient.report.nutanix.header.host.name"),
				NmsUtil.GetString("webclient.opm.report.tunnelStatus"),
				NmsUtil.GetString("webclient.opm.report.encryption"),
				NmsUtil.GetString("webclient.opm.report.hashing"),
				NmsUtil.GetString("Rx Traffic"),
				NmsUtil.GetString("Tx Traffic"),
				NmsUtil.GetString("webclient.opm.report.since")
			}));
			JSONArray subGridHeader = APIUtil.getInstance().listToJSONArray(subGrid);
			File outFile;
			if (file == null) {
				outFile = File.createTempFile("vpnReport", "temp." + type, exportLocation);
				outFile.deleteOnExit();
			} else {
				outFile = file;
			}
			CustomExport ce = new CustomExport();
			ce.addViewPortWidth((int) canvasWidth);
			double dpi = 99.8;
			double pdfWidth = getPDFDimension(canvasWidth,pdfMargin,dpi);
			double length = 20;
			PDFConfig pdfConfig = new PDFConfig(pdfWidth,length);
			pdfConfig.addMargin(pdfMargin);
			ce.addPdfParams(pdfConfig);
			String port         = NmsUtil.getWebServerPort();
			String protocol     = NmsUtil.getProtocolName() + "://";
			String aliasHostName = "";
			if(hostName != null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			aliasHostName =  aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;  
			String url = protocol+aliasHostName+":"+port+"/apiclient/fluidicv2/export.html";
			String time = ReportUtil.getInstance().formatDefaultTime(new Date());
			String function = "var jsonData ="+data+"; var genString = \""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\"; var repHeader = \""+NmsUtil.GetString("webclient.opm.reports.vpnSummary")+"\"; var header ="+header+"; var subGridHeader ="+subGridHeader+"; exportVPNSummaryReport( jsonData, genString, repHeader, header, subGridHeader)"; 
			ce.addFileName(outFile.getAbsolutePath());
			ce.addURL(url);
			ce.addOutType(type);
			ce.addJSExecution(null, function);
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);
			File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Renders the device dependency tree to a temp PDF and returns its path, or null on error. No
	 * viewport or PDF settings are given, so the export service's defaults apply. A schedule name,
	 * when given, prefixes the header as "name - ".
	 */
	public String generateTreeViewPDFFile(JSONArray data,String scheduleName) {
		try{
			String type = "pdf";
			File outFile=File.createTempFile("treeview","temp."+type,exportLocation);
			outFile.deleteOnExit();
			CustomExport ce=new CustomExport();
			String port         = NmsUtil.getWebServerPort();
			String protocol     = NmsUtil.getProtocolName() + "://";
			String aliasHostName = "";
			if(hostName != null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			aliasHostName =  aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;  
			String url = protocol+aliasHostName+":"+port+"/apiclient/fluidicv2/export.html";
			String time = ReportUtil.getInstance().formatDefaultTime(new Date());
			// The header is built before quoting, so jsString escapes the schedule name along with
			// the label.
			String function = "var jsonData ="+data+"; var genString = \""+NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time+"\"; var repHeader = "+jsString((scheduleName!=null ? scheduleName + " - " : "")+NmsUtil.GetString("webclient.reports.downtime.treeview.dependencydetails"))+"; exportDevDependencyTreePDF( jsonData, genString, repHeader)"; 
			ce.addFileName(outFile.getAbsolutePath());
			ce.addURL(url);
			ce.addOutType(type);
			ce.addJSExecution(null, function);
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);
			File exportedFile=(File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * Renders an invoice bill as a PDF from the MSP bill page and returns the temp file's path;
	 * unlike the other generators it throws its exceptions instead of returning null.
	 */
	public String generateInvoiceBillPDF(JSONObject billDetailsText, JSONObject billDetailsValue) throws Exception {
		double canvasWidth = 1400;
		double canvasHeight = 250;
		double pdfMargin = 0;
		boolean plotOnly = false;
		String type = "pdf";
		File outFile = File.createTempFile("msp_invoice_bill_", "." + type, exportLocation);
		outFile.deleteOnExit();
		CustomExport ce = new CustomExport();
		
		ce.addViewPortWidth((int) canvasWidth);
		double dpi = 99.8  ;
		double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
		double length = 20;	
		PDFConfig pdfConfig = new PDFConfig(pdfWidth,length);
		pdfConfig.addMargin(pdfMargin);
		ce.addPdfParams(pdfConfig);
		
		String port = NmsUtil.getWebServerPort();
		String protocol = NmsUtil.getProtocolName() + "://";
		String aliasHostName = "";
		if (hostName != null && !hostName.trim().isEmpty()) {
			aliasHostName = hostName;
		} else {
			aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		aliasHostName = aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;  
		String url = protocol+aliasHostName+":"+port+"/apiclient/fluidicv2/MSP-bill-pdf.html" ;
		String function = "var billDetailsText = " + billDetailsText + "; var billDetailsValue = " + billDetailsValue + "; generateMSPBill(billDetailsText, billDetailsValue)";
		
		ce.addFileName(outFile.getAbsolutePath());
		ce.addURL(url);
		ce.addOutType(type);
		ce.addJSExecution(null, function);
		// This page signals readiness through window.canvasLoaded, a different flag from the one
		// the other exports wait for.
		ce.addWaitFor("window.canvasLoaded");
		ce.addMaxWaitingTimeForCondition(50000);
		
		File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
		return exportedFile.getAbsolutePath();
	}
}
