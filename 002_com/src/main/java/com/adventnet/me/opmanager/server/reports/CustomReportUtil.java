/*
 * Builds, loads and exports the data behind saved custom and advanced reports. Definitions come
 * from ReportDefinition, ReportDefaultTimePeriod and AddnlReportParams; getcustomReportParams
 * turns those rows into a CustomReportParams, getReportParams turns that into a time range, and
 * getdata or getParamsFromDB route to SQL over the stats tables, interface data tables,
 * ReportBuilder or AdvancedReportsUtil. The SQL builders set the shared unionQueryCount, which
 * callers use to bind one set of device and monitor parameters per unioned table, so a query must
 * be built before it is bound. The generate* methods hand a JavaScript call to a PhantomJS-based
 * CustomExport that loads a page on this server and writes a PDF.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One shared instance is created in the last static block and returned by getInstance, so every
 * caller shares the unionQueryCount field.
 */
public class CustomReportUtil {
    /**
     * Number of stats tables in the last query built by getQuery or getTopQuery; the binding loops
     * repeat the device and monitor parameters this many times, so each build must be followed by
     * its own bind.
     */
    int unionQueryCount = 0;
    /**
     * ID of the ReportDataSource row for the CustomReports class, resolved at class load; stays
     * null if that lookup throws.
     */
    public static Long customreportID;

    /**
     * Host name put into export URLs; when the report_alias_name parameter is null or blank, the
     * generate* methods fall back to the canonical name of the local host.
     */
    public static String hostName = NmsUtil.getParameter("report_alias_name");

    public static Long advReportType;

    /**
     * Values for the module property in jsVariables, passed to the page's generatePDF call:
     * EXPORT_RCA for root-cause exports, REPBUILDER_GRAPH for the graph branches and
     * REPBUILDER_TABLE for the table branches of generateZChart.
     */
    public static final String EXPORT_RCA = "1";
    public static final String REPBUILDER_GRAPH = "2";
    public static final String REPBUILDER_TABLE = "3";

    static {
        // Looks up the ReportDataSource row whose CLASSNAME names the CustomReports class; on
        // failure the stack trace is printed and customreportID stays null.
        try {
            customreportID = (Long) DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource", "CLASSNAME"), "com.adventnet.me.opmanager.server.reports.CustomReports", 0)).getRow("ReportDataSource").get("ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static Long reportType;

    static {
        try {
            // ID of the ReportType named Custom Reports; getReportList filters ReportDefinition by
            // it, and it stays null if the lookup throws.
            reportType = (Long) DataAccess.get("ReportType", new Criteria(new Column("ReportType", "NAME"), "Custom Reports", 0)).getRow("ReportType").get("ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        try {
            // ID of the ReportType named Advanced Reports; getcustomReportParams compares each
            // definition's TYPE with it to decide whether a report is advanced, and
            // getAllAdvancedReports filters on it.
            advReportType = (Long) DataAccess.get("ReportType", new Criteria(new Column("ReportType", "NAME"), "Advanced Reports", 0)).getRow("ReportType").get("ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps an interface monitor name to the SQL select expression that getinterfacedata puts in
     * its inner query; aggregate entries carry an alias, while plain entries are bare columns that
     * also appear in that query's GROUP BY.
     */
    public static final HashMap<String, String> MONITOR_MAP = new HashMap<String, String>();
    /**
     * Maps a stored TIMEPERIOD key to its localized label; getParamsFromDB and getdata read it to
     * show a report's time period.
     */
    public static final HashMap<String, String> TIMEPERIOD_NAMES = new HashMap<String, String>();
    /**
     * Maps the same monitor names to the column label produced by MONITOR_MAP, used in
     * getinterfacedata's outer select and to read values with rs.getDouble; every key here must
     * match a MONITOR_MAP key and its alias.
     */
    public static final HashMap<String, String> SUBQUERY_MAP = new HashMap<String, String>();

    public static final String FS = File.separator;
    public static final String OPM_HOME = PureUtils.rootDir;
    /**
     * Directory that receives temporary chart and report PDFs; initializeWEBKit creates it when it
     * is missing.
     */
    public static File exportLocation = new File(OPM_HOME + FS + "Export" + FS + "output");
    /**
     * Property file of the export tool; updatePropertyFile rewrites its COMMANDLOCATION and
     * SCRIPTLOCATION entries.
     */
    public static final String CE_PROPERTY = OPM_HOME + FS + "Export" + FS + "customExport.properties";
    public static final String SCRIPT_LOCATION = OPM_HOME + FS + "Export" + FS + "script" + FS;
    /**
     * JSON file written by updateSLLConfiguration when the web server runs on https.
     * SCRIPT_LOCATION already ends with a separator, so this path holds two separators in a row.
     */
    public static final String SSLCONFIG_LOCATION = SCRIPT_LOCATION + FS + "config.json";
    /**
     * Path of the phantomjs executable; the static block checks for it on servers that are not
     * Windows.
     */
    public static final String WEBKIT_LOCATION = OPM_HOME + FS + "Export" + FS + "phantomJs" + FS + "phantomjs";

    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";

    /**
     * Appended to every POLLEDDATA query built by getQuery and getTopQuery, so poll entries with
     * these NAME values never enter a report.
     */
    public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";

    /**
     * Database name from the server configuration; getTopQuery compares it with MYSQL to choose
     * between session-variable ranking and RANK() OVER.
     */
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();
    
    static {
        // Traffic rate: octets times 8 times 1000 divided by DELTATIME, summed per group. Example:
        // 125000 octets over a DELTATIME of 1000 gives 125000*8*1000/1000 = 1000000.
        MONITOR_MAP.put("Interface Rx Traffic", "SUM(((INOCTETS*8*1000)/DELTATIME)) as intraffic");
        MONITOR_MAP.put("Interface Tx Traffic", "SUM(((OUTOCTETS*8*1000)/DELTATIME)) as outtraffic");
        // Packet rate: the listed inbound counters added together, divided by DELTATIME,
        // multiplied by 1000, summed and rounded to two places.
        MONITOR_MAP.put("PacketsIN", "round(SUM(((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)/DELTATIME)*1000),2) as inPackets");
        MONITOR_MAP.put("Pactesout", "rount(SUM(((OUTUCAST+HCOUTMCAST+HCOUTBCAST)/DELTATIME)*1000),2) as outPackets");
        MONITOR_MAP.put("Interface Rx Errors", "INERRORS");
        MONITOR_MAP.put("Interface Tx Errors", "OUTERRORS");
        MONITOR_MAP.put("Interface Rx Discards", "INDISCARDS");
        MONITOR_MAP.put("Interface Tx Discards", "OUTDISCARDS");
        // Utilization percentage: bits times 1000 times 100 over DELTATIME times the interface
        // speed. The 0.01 added to the speed keeps the divisor nonzero when the speed is 0.
        // Example: 125000 octets, DELTATIME 1000 and speed 10000000 give about 10.0.
        MONITOR_MAP.put("Interface Rx Utilization", "round(SUM((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(IFSPEEDIN+0.01))),2) as inutilization");
        MONITOR_MAP.put("Interface Tx Utilization", "round(SUM((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(IFSPEEDOUT+0.01))),2) as oututilization");
    }

    static {
        // Keys are the values stored in ReportDefaultTimePeriod.TIMEPERIOD; the labels are fetched
        // from the resource bundle once, at class load.
        TIMEPERIOD_NAMES.put("twelvehours", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
        TIMEPERIOD_NAMES.put("Today", NmsUtil.GetString("webclient.reports.timeframe.today"));
        TIMEPERIOD_NAMES.put("Yesterday", NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
        TIMEPERIOD_NAMES.put("thisweek", NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
        TIMEPERIOD_NAMES.put("lastweek", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
        TIMEPERIOD_NAMES.put("thismonth", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
        TIMEPERIOD_NAMES.put("Last_7_Days", NmsUtil.GetString("webclient.reports.timeframe.last7days"));
        TIMEPERIOD_NAMES.put("Last_30_Days", NmsUtil.GetString("webclient.reports.timeframe.last30days"));
        TIMEPERIOD_NAMES.put("Last_Month", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
        TIMEPERIOD_NAMES.put("twfourhours", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
        TIMEPERIOD_NAMES.put("custom", NmsUtil.GetString("webclient.reports.topN.custperiod"));
    }
    static {
        // Each value is the alias given in MONITOR_MAP or, for the error and discard counters, the
        // bare column name, so the outer query and rs.getDouble can refer to it.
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
    }

    /**
     * True when the export binary can be used: on Windows servers it stays true without a file
     * check, elsewhere it becomes false when WEBKIT_LOCATION is not a regular file, and any
     * exception also makes it false.
     */
    public static boolean webkitExistence;

    private static CustomReportUtil util;

    static {
        webkitExistence = true;
        try {
            if (!OpManagerUtil.getInstance().isWinServer()) {
                if (!new File(WEBKIT_LOCATION).isFile()) {
                    webkitExistence = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            webkitExistence = false;
        }
        // Created after all the static fields above have been initialized, since static
        // initializers run in textual order.
        util = new CustomReportUtil();
    }

    /**
     * Private constructor; the only instance comes from the static block.
     */
    private CustomReportUtil() {

    }

    /**
     * Returns the one shared instance built at class load.
     */
    public static CustomReportUtil getInstance() {
        return util;
    }

    /**
     * Lists every custom report as a map holding ReportId and Name. An empty table or any
     * exception yields an empty list rather than null.
     */
    public ArrayList getReportList() {
        ArrayList list = new ArrayList();
        try {
            DataObject obj = DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "TYPE"), reportType, 0));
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
        } catch (Exception ex) {
            ex.printStackTrace();
            return list;
        }
    }

    /**
     * Reads one report definition by ID together with its default time period row and its
     * additional parameter rows. The joins feed ReportDefaultTimePeriod.REPORTID and
     * AddnlReportParams.ID from the definition's ID, and the resulting DataObject is what
     * getcustomReportParams parses.
     */
    public DataObject getCustomReportDetails(Long originalID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
        sq.addSelectColumn(new Column("ReportDefinition", "*"));
        sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
        sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
        Criteria repNameCri = new Criteria(new Column("ReportDefinition", "ID"), originalID, 0);
        sq.setCriteria(repNameCri);
        return DataAccess.get(sq);
    }

    /**
     * Same joins as the ID overload but selects by report NAME, so every definition sharing that
     * name is returned in the DataObject.
     */
    public DataObject getCustomReportDetails(String repName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
        sq.addSelectColumn(new Column("ReportDefinition", "*"));
        sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
        sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
        Criteria repNameCri = new Criteria(new Column("ReportDefinition", "NAME"), repName, 0);
        sq.setCriteria(repNameCri);
        return DataAccess.get(sq);
    }

    /**
     * Builds the ReportParams used by the query builders: view, tableView and combinedTable go
     * into parameterMap, the range comes from the custom dates and hours or from
     * ReportUtil.getDates for a named period, and a time window narrows each day to an hour range.
     */
    public ReportParams getReportParams(CustomReportParams cusParams) {
        ReportParams params = new ReportParams();
        params.parameterMap = new HashMap();
        params.parameterMap.put("view", cusParams.view);
        params.parameterMap.put("tableView", cusParams.tableview);
        params.parameterMap.put("combinedTable", cusParams.combinedTable);
        // The time object must exist before its fields are set below.
        params.initializeTimeObject();
        // For the custom period the stored startTime and endTime strings are combined with
        // startHour and endHour by ReportUtil, and the bounds are kept in epoch milliseconds.
        if ("custom".equals(cusParams.timePeriod)) {
            Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), cusParams.startTime, cusParams.startHour);
            Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), cusParams.endTime, cusParams.endHour);
            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();
        } else {
            // Named periods such as Today or Last_7_Days are resolved by ReportUtil into StartTime
            // and EndTime strings, parsed here as longs.
            Map<String, String> timeMap = ReportUtil.getInstance().getDates(cusParams.timePeriod);
            params.time.startTime = new Long(timeMap.get("StartTime"));
            params.time.endTime = new Long(timeMap.get("EndTime"));
        }
        String timeWindow = cusParams.timeWindow;
        // A window is written start-end in hours; null, empty or 0-24 means the whole day and
        // leaves timeWindow false. Example: 8-18 sets startHour 8 and endHour 18.
        if (timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            try {
                Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
        }
        return params;
    }

    /**
     * Prepares the export tool: rewrites its property file, makes sure the output directory
     * exists, starts the export service with that file, and for an https server writes the SSL
     * config. Failures are printed and do not stop the later steps.
     */
    public void initializeWEBKit() {
        try {
            // Runs first so that the service started below reads this installation's binary and
            // script paths.
            updatePropertyFile();
            if (!exportLocation.exists()) {
                try {
                    exportLocation.mkdir();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            CustomExportUtil.startCustomExport(null, CE_PROPERTY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only https servers get the config.json with ignoreSslErrors set; the export URLs are
        // built with the same protocol name.
        if ("https".equals(NmsUtil.getProtocolName())) {
            updateSLLConfiguration();
        }
    }

    /**
     * Loads customExport.properties, sets the two locations to this installation's paths and
     * stores the whole set back to the same file. Opening the output stream truncates the file, so
     * the properties are fully loaded before it is opened.
     */
    private void updatePropertyFile() {
        FileInputStream fileName = null;
        FileOutputStream outFileName = null;
        try {
            fileName = new FileInputStream(CE_PROPERTY);
            Properties props = new Properties();
            props.load(fileName);
            props.setProperty("COMMANDLOCATION", WEBKIT_LOCATION);
            props.setProperty("SCRIPTLOCATION", SCRIPT_LOCATION);
            outFileName = new FileOutputStream(CE_PROPERTY);
            props.store(outFileName, "");
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            try {
                if (fileName != null) {
                    fileName.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (outFileName != null) {
                    outFileName.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True for any non-null, non-empty string; a string of spaces counts as valid.
     */
    private boolean isValidInput(String value) {
        return (value != null && !value.equals(""));
    }

    /**
     * Converts a pixel length to a page dimension: length divided by dpi plus the margin on both
     * sides. Example: 1400 at 99.8 dpi with margin 0 gives 14.03.
     */
    private double getPDFDimension(double length, double margin, double dpi) {
        return (length / dpi) + (2 * margin);
    }

    /**
     * Turns any value into a quoted, escaped JavaScript string literal; a null becomes the quoted
     * text null, not a JavaScript null.
     */
    private String toJSString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Turns JSON text into a literal to embed in a script: null or blank text becomes the
     * JavaScript null, otherwise the first JSON value is parsed and written back out, and text
     * that is not JSON throws JSONException.
     */
    private String toJSValue(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            return "null";
        }
        return JSONObject.valueToString(new JSONTokener(json).nextValue());
    }

    /**
     * Renders report data to a PDF through the export page and returns the file's path, or null on
     * any exception. The branch chosen by policyName, tabletypetoView and reportCategory either
     * builds a complete script calling one drawing function or fills jsVariables, which is later
     * wrapped in a generatePDF call. A null destination means a temporary file in exportLocation,
     * deleted on exit.
     */
    public String generateZChart(JSONObject data, File destination, CustomReportParams cs) {
        try {
            // Viewport width in pixels; it and the height are also passed to the drawing
            // functions.
            double canvasWidth = 1000.0;
            double canvasHeight = 250.0;
            double pdfMargin = 0.5;
            boolean plotOnly = false;
            // type is fixed to pdf here, so the PDF page settings below are the ones applied.
            String type = "pdf";
            String function = "";
            File outFile;

            if (destination == null) {
                outFile = File.createTempFile("chart", "tmp." + type, exportLocation);
                outFile.deleteOnExit();
            } else {
                outFile = destination;
            }
            CustomExport ce = new CustomExport();
            ce.addViewPortWidth((int) canvasWidth);
            if (type.equals("pdf")) {
                // With width 1000, margin 0.5 and dpi 71.8 the page width is 1000/71.8 + 2*0.5 =
                // 14.93, and the page length is 20.
                double dpi = 71.8;
                double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
                double length = 20.0;
                PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
                pdfConfig.addMargin(pdfMargin);
                ce.addPdfParams(pdfConfig);
            } else if (type.equals("png")) {
                ce.addQuality(50);
            } else if (type.equals("jpg")) {
                ce.addQuality(95);
            }

            String port = NmsUtil.getWebServerPort();
            String protocol = NmsUtil.getProtocolName() + "://";
            String aliasHostName = "";
            // A null or blank alias falls back to the canonical name of the local host.
            if (hostName == null || hostName.trim().isEmpty()) {
                aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } else {
                aliasHostName = hostName;
            }

            // A fully qualified name ending in a dot loses that dot before it goes into the URL.
            aliasHostName = aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;
            String url = protocol + aliasHostName + ":" + port + "/apiclient/fluidicv2/export.html";
            String time = ReportUtil.getInstance().formatDefaultTime(new Date());
            // The DisclaimerText system setting turns the disclaimer on only when it is the string
            // true, in any letter case.
            String isDsclimrtxtNeeded = (String) OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
            boolean isDisclaimertextNeeded = isDsclimrtxtNeeded != null && isDsclimrtxtNeeded.equalsIgnoreCase("true");
            // Short disclaimer used by the jsVariables branches; the banner form below goes into
            // cs.disclaimer for the script branches.
            StringBuffer disclaimerText = new StringBuffer("*** NOTE ::: ");
            disclaimerText.append(NmsUtil.GetString("webclient.pdfxls.disclaimer"));
             Properties jsVariables= new Properties();
            // The banner is written into the caller's CustomReportParams, so that object still
            // holds it after this call.
            if (isDisclaimertextNeeded) {
                cs.disclaimer = "*******************************************************NOTE*******************************************************<br>"
                                + NmsUtil.GetString("webclient.pdfxls.disclaimer")
                                + "<br>********************************************************************************************************************";
            }
            // Branch order matters: this exact-case test on InterfacesTraffic comes before the
            // generic policyName branches, so the equalsIgnoreCase branch further down only sees
            // other spellings of the name.
            if ("InterfacesTraffic".equals(cs.policyName)) {
                
                jsVariables.setProperty("module",REPBUILDER_GRAPH);
                jsVariables.setProperty("data", data.toString());
                jsVariables.setProperty("width", String.valueOf(canvasWidth));
                jsVariables.setProperty("height", String.valueOf(canvasHeight));
                jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));
                jsVariables.setProperty("repname",cs.reportName);
                jsVariables.setProperty("timeperiod",cs.timeToDisplay);
                jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time);
                // Properties is a Hashtable and rejects null values, so nullable fields are
                // replaced by empty strings here.
                if (cs.timePeriod!= null) {
                	jsVariables.setProperty("timekey", cs.timePeriod);
                } else{
                	jsVariables.setProperty("timekey", "");
                }
                if(isDisclaimertextNeeded){
                jsVariables.setProperty("dis", disclaimerText.toString());
                }
                if (cs.graphType!= null) {
                	jsVariables.setProperty("graphType", cs.graphType);
                } else{
                	jsVariables.setProperty("graphType", "");
                }
            } else if ("graph".equals(cs.tabletypetoView)) {
            	jsVariables.setProperty("module",REPBUILDER_GRAPH);
                jsVariables.setProperty("data", data.toString());
                jsVariables.setProperty("width", String.valueOf(canvasWidth));
                jsVariables.setProperty("height", String.valueOf(canvasHeight));
                jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));
                jsVariables.setProperty("repname",cs.reportName);
                jsVariables.setProperty("timeperiod",cs.timeToDisplay);
                jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat")+"  "+time);
                jsVariables.setProperty("timekey", cs.timePeriod);
                if(isDisclaimertextNeeded){
                jsVariables.setProperty("dis", disclaimerText.toString());
                }
                jsVariables.setProperty("graphType", cs.graphType);
            } else if ("InterfaceAt-A-Glance".equals(cs.policyName)) {
                // Interface at-a-glance: the data JSON is embedded as a literal, each text goes
                // through toJSString, and the script declares the variables before calling
                // drawAtaGlancePDF with them by name.
                function = " var data =" + data + ";var policyName =" + toJSString(cs.policyName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + ";var reptimeperiod =" + toJSString(cs.timeKey) + ";var inventorysnapType =" + toJSString(cs.inventorysnapType) + ";var repName =" + toJSString(cs.reportName) + ";var repTime =" + toJSString(cs.timeToDisplay) + ";var dis =" + toJSString(cs.disclaimer) + "; drawAtaGlancePDF(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "repTime" + "," + "policyName" + "," + "reptimeperiod" + "," + "inventorysnapType" + "," + "genAT" + "," + "dis" + ")";
            } else if ("monitorSnapshotDetails".equals(cs.tabletypetoView)) {
                // tableview holds JSON for the snapshot table; toJSValue embeds it as a literal,
                // or as null when it is blank.
                function = " var data =" + data + "; var tableDataJson =" + toJSValue(cs.tableview) + "; var repName =" + toJSString(cs.reportName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + "; monitorSnapshotDetails(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "genAT" + "," + "tableDataJson" + ")";
            } else if ("DeviceAt-A-Glance".equals(cs.policyName)) {
                // Labels the device page needs in the user's language, turned into a JSON object
                // and declared as objI18N for drawAtaGlanceDevPDF.
                HashMap objI18N = new HashMap();
                objI18N.put("InterfaceDetails", NmsUtil.GetString("webclient.devices.details.intf.details"));
                objI18N.put("Time", NmsUtil.GetString("webclient.devices.intftypes.time"));
                String objI18NKeys = APIUtil.getInstance().mapToJSON(objI18N).toString();

                function = " var data =" + data + ";var policyName =" + toJSString(cs.policyName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + ";var reptimeperiod =" + toJSString(cs.timeKey) + ";var inventorysnapType =" + toJSString(cs.inventorysnapType) + ";var repName =" + toJSString(cs.reportName) + ";var repTime =" + toJSString(cs.timeToDisplay) + ";var objI18N =" + new JSONObject(objI18NKeys) + "; drawAtaGlanceDevPDF(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "repTime" + "," + "policyName" + "," + "reptimeperiod" + "," + "inventorysnapType" + "," + "genAT" + "," + "objI18N" + ")";
            } else if ((cs.policyName != null) && cs.policyName.equalsIgnoreCase("InterfacesTraffic")) {
                // Reached only for InterfacesTraffic in another letter case, because the exact
                // spelling is taken by the first branch; this and the next branch both call
                // drawSnapshotGraph.
                function = " var data =" + data + ";var policyName =" + toJSString(cs.policyName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + ";var reptimeperiod =" + toJSString(cs.timeKey) + ";var inventorysnapType =" + toJSString(cs.inventorysnapType) + ";var repName =" + toJSString(cs.reportName) + ";var repTime =" + toJSString(cs.timeToDisplay) + ";var dis =" + toJSString(cs.disclaimer) + "; drawSnapshotGraph(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "repTime" + "," + "policyName" + "," + "reptimeperiod" + "," + "inventorysnapType" + "," + "genAT" + "," + "dis" + ")";
            } else if (cs.policyName != null) {
                // Any other named policy draws a snapshot graph; because this test only needs a
                // non-null policyName, the branches below it only see reports without one.
                function = " var data =" + data + ";var policyName =" + toJSString(cs.policyName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + ";var reptimeperiod =" + toJSString(cs.timeKey) + ";var inventorysnapType =" + toJSString(cs.inventorysnapType) + ";var repName =" + toJSString(cs.reportName) + ";var repTime =" + toJSString(cs.timeToDisplay) + ";var dis =" + toJSString(cs.disclaimer) + "; drawSnapshotGraph(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "repTime" + "," + "policyName" + "," + "reptimeperiod" + "," + "inventorysnapType" + "," + "genAT" + "," + "dis" + ")";
            	
            } else if ("availabilityGraph".equals(cs.tabletypetoView)) {
                // Availability graph with the table JSON from tableview and the disclaimer banner
                // passed as dis.
                function = " var data =" + data + "; var tableDataJson =" + toJSValue(cs.tableview) + "; var repName =" + toJSString(cs.reportName) + ";var genAT =" + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + ";var repTime =" + toJSString(cs.timeToDisplay) + ";var dis =" + toJSString(cs.disclaimer) + ";" + " availabilityGraph(" + "data" + ", " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + "," + "repName" + "," + "genAT" + "," + "tableDataJson" + "," + "dis" + ")";
            } 
            else if ("customInterface".equals(cs.reportCategory) || "Device".equals(cs.reportCategory)) {
                 jsVariables.setProperty("module",REPBUILDER_TABLE);
                 jsVariables.setProperty("response", data.toString());
                 jsVariables.setProperty("width", String.valueOf(canvasWidth));
                 jsVariables.setProperty("height", String.valueOf(canvasHeight));
                 jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));
                 jsVariables.setProperty("repname",cs.reportName);
                 jsVariables.setProperty("timeperiod",cs.timeToDisplay);
                 jsVariables.setProperty("tableView",cs.tabletypetoView);
                 jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat") +" " +time);
                 if(isDisclaimertextNeeded){
                 jsVariables.setProperty("dis", disclaimerText.toString());
                 }
                 jsVariables.setProperty("list", "Interface");
            } else if ("exportRCA".equals(cs.reportCategory)) {
                jsVariables.setProperty("module",EXPORT_RCA);
                
            	jsVariables.setProperty("rcaName", cs.rcaName);
            	jsVariables.setProperty("rcaDescription", cs.rcaDescription);
            	jsVariables.setProperty("rcaGraphData", data.toString());
            	jsVariables.setProperty("rcaEventsData", cs.rcaEventsData.toString());
            	jsVariables.setProperty("generatedTime", String.valueOf((System.currentTimeMillis())));
            	jsVariables.setProperty("timePeriod", cs.timeToDisplay);
            	
            	if(isDisclaimertextNeeded){
                    jsVariables.setProperty("disclaimerText", disclaimerText.toString());
                }

            } else {
                jsVariables.setProperty("module",REPBUILDER_TABLE);
                jsVariables.setProperty("response", data.toString());
                jsVariables.setProperty("width", String.valueOf(canvasWidth));
                jsVariables.setProperty("height", String.valueOf(canvasHeight));
                jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));
                jsVariables.setProperty("repname",cs.reportName);
                jsVariables.setProperty("timeperiod",cs.timeToDisplay);
                jsVariables.setProperty("tableView",cs.tabletypetoView);
                jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat")+ " " +time);
                if(isDisclaimertextNeeded){
                jsVariables.setProperty("dis", disclaimerText.toString());
                }
                jsVariables.setProperty("list", "");
            }
            // Selector for the chart element handed to the export together with the output file,
            // page URL and type.
            ce.addSelector("#zchartgraph");
            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(url);
            ce.addOutType(type);
            // Branches that only filled jsVariables leave function empty; they become one script
            // that declares jsVariables as a JSON object and calls generatePDF with it.
            if (function.equals("")) {
                StringBuffer functionBody = new StringBuffer(" var jsVariables = ");
                functionBody.append(APIUtil.getInstance().mapToJSONObject(jsVariables));
                functionBody.append(";generatePDF(jsVariables)");
                function = functionBody.toString();
            }
            ce.addJSExecution(null, function);
            // The export waits for window.canvasLoded, up to the limit given next; the name must
            // match the flag the page assigns exactly.
            ce.addWaitFor("window.canvasLoded");
            ce.addMaxWaitingTimeForCondition(50000);

            // Runs the export and returns the file it wrote; any failure ends in the catch and a
            // null result.
            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes an object with ignoreSslErrors true to config.json in the script directory, replacing
     * its contents; flush and close happen in finally.
     */
    private void updateSLLConfiguration() {
        FileWriter file = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("ignoreSslErrors", true);

            file = new FileWriter(SSLCONFIG_LOCATION);
            file.write(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (file != null) {
                    file.flush();
                    file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the file as an attachment named Report.pdf.
     */
    public void downloadFile(String fileName, HttpServletResponse response) {
        downloadFile(fileName, response, "Report");
    }

    /**
     * Reads the whole file into one byte array and writes it to the response as application/pdf
     * with a download name of name plus .pdf. A file longer than Integer.MAX_VALUE bytes, or one
     * that reads short, is only logged and no response body is written.
     */
    public void downloadFile(String fileName, HttpServletResponse response, String name) {
        try {
            File file = new File(fileName);
            InputStream is = new FileInputStream(file);
            // Get the size of the file
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                OpManagerLogger.printLog(1, "File is too large to process ");
                return;
            }
            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) length];
            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop advances offset until the array
            // is full or the stream ends with -1.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                OpManagerLogger.printLog(1, "File is too large to process ");
                return;
            }
            response.setContentType("application/pdf");
            response.setContentLength(bytes.length);
            response.setHeader("Content-disposition", "attachment; filename=" + name + ".pdf");

            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Graph or table data with no availability metrics.
     */
    public Map getDataFromDB(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        return getDataFromDB(devicesList, monitorsList, null, params);
    }

    /**
     * Routes by view: a table view without interface availability goes to the combined or
     * per-metric top table; every other case builds graph series, adds process-monitor series,
     * then availability and packet-loss or response-time series. Any exception returns the
     * immutable Collections.EMPTY_MAP, which callers cannot add to.
     */
    public Map getDataFromDB(List<String> devicesList, List<String> monitorsList, List<String> availList, ReportParams params) {
        try {
            // InterfacesAvailability forces the graph path even in table view.
            if ("table".equals(params.parameterMap.get("view")) && (availList == null || !availList.contains("InterfacesAvailability"))) {
                if ("true".equals(params.parameterMap.get("combinedTable"))) {
                    return getCombinedTableReport(devicesList, monitorsList, availList, params);
                }
                return getTopTableReport(devicesList, monitorsList, availList, params);
            } else {
                Map resultMap = getReportDataInArray(devicesList, monitorsList, params);
                // Adds process monitor data for the same devices, monitors and time range into
                // resultMap.
                ProcessMonitorUtil.getInstance().getDataForMonitors(monitorsList, devicesList, resultMap, params.time.startTime, params.time.endTime, params.time.timeWindow);
                //Availablity
                if (availList != null && !availList.isEmpty()) {
                    // ReportBuilder takes the device names as a String array.
                    Object objNames[] = devicesList.toArray();
                    String[] list = (String[]) Arrays.copyOf(objNames, objNames.length, String[].class);
                    // Device and interface availability call the same ReportBuilder method and
                    // pass availList along unchanged.
                    if (availList.contains("DevicesAvailability")) {
                        new ReportBuilder().getAvailabilityReportData(list, resultMap, params, availList);
                    } else if (availList.contains("InterfacesAvailability")) {
                        new ReportBuilder().getAvailabilityReportData(list, resultMap, params, availList);
                    }
                    // ResponseTime alone gives the level 'Device', Packet_Loss alone gives
                    // 'Packet_Loss', and both give the two quoted names separated by a comma.
                    if (availList.contains("Packet_Loss") || availList.contains("ResponseTime")) {
                        String appln = "";
                        if (availList.contains("Packet_Loss") && availList.contains("ResponseTime")) {
                            appln = "'Device','Packet_Loss'";
                        } else if (availList.contains("Packet_Loss")) {
                            appln = "'Packet_Loss'";
                        } else {
                            appln = "'Device'";
                        }
                        new ReportBuilder().getPacketLossAndResponseTimeData(list, resultMap, params, appln);
                    }
                }
                return resultMap;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Turns the time-series query into graph data: a map from metric label to a list of series
     * maps, each with seriesname, id, yaxiscolumnorder and a list of points. Rows arrive ordered
     * by device, graph name and time, so points join their series in time order. With no monitors
     * it returns an empty map before touching the database.
     */
    public Map getReportDataInArray(List<String> devicesList, List<String> monitorsList, ReportParams paramsNew) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toReturn = new HashMap();
        ArrayList policylist = new ArrayList();
        ArrayList datalist = new ArrayList();
        // A single list holding 0, shared by every series map built below.
        ArrayList yaxis = new ArrayList();
        yaxis.add(0);
        if (monitorsList == null || monitorsList.isEmpty()) {
            return toReturn;
        }
        try {
            // getQuery must run before the binding loop, because it sets unionQueryCount to the
            // number of unioned tables.
            ps = ConnectionPool.getInstance().getPreparedStatement(getQuery(devicesList, monitorsList, paramsNew));
            int index = 0;
            // Each unioned SELECT has one placeholder per device followed by one per monitor, so
            // the set repeats per table. Example: 2 tables, 3 devices and 2 monitors bind 10
            // parameters, devices at 1-3 and 6-8, monitors at 4-5 and 9-10.
            for (int i = 0; i < this.unionQueryCount; i++) {
                for (String device : devicesList) {
                    ps.setString(++index, device);
                }
                for (String monitor : monitorsList) {
                    ps.setString(++index, monitor);
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                // Label from getQuery's columns: 1 graph display name, PROTOCOL and YAXISTEXT,
                // both names localized. Example: graph A, protocol P and axis text Y give "A (P) -
                // Y".
                String policyName = NmsUtil.GetString(rs.getString(1)) + " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                if (toReturn.get(policyName) == null) {
                    toReturn.put(policyName, policylist = new ArrayList());
                    Map graphMap;
                    policylist.add(graphMap = new HashMap());
                    graphMap.put("yaxiscolumnorder", yaxis);
                    // Column 10 is the graph type name; multiplenode series are named pd.NAME -
                    // device, multiple series INSTANCE - device, and all others by the device name
                    // alone.
                    String monitortype = rs.getString(10);

                    if (monitortype != null && "multiplenode".equals(monitortype)) {
                        graphMap.put("seriesname", rs.getString(8) + " - " + rs.getString(2));
                    } else if (monitortype != null && "multiple".equals(monitortype)) {
                        graphMap.put("seriesname", rs.getString(3) + " - " + rs.getString(2));
                    } else {
                        graphMap.put("seriesname", rs.getString(2));
                    }
                    // pd.ID identifies the poll entry, so two series with the same name but
                    // different poll IDs stay apart.
                    graphMap.put("id", rs.getString(9));
                    datalist = new ArrayList();
                    ArrayList templist = new ArrayList();
                    // Column 4 is the sample time in milliseconds; it is rounded to the nearest
                    // minute before it becomes the x value.
                    Long xVal = rs.getLong(4);
                    Date dateval = new Date(xVal.longValue());
                    templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                    // When NUMERICTYPE (column 11) is 3 the value keeps decimals through
                    // getGraphDecimalFormat; any other type is read as a long.
                    if (rs.getInt(11) == 3) {
                        templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                    } else {
                        templist.add(rs.getLong(5));
                    }
                    // Multi-instance series carry pd.POLICYNAME as an extra point field, and every
                    // point ends with pd.NAME.
                    if (monitortype != null && ("multiple".equals(monitortype) || "multiplenode".equals(monitortype))) {
                        templist.add(rs.getString(12));
                    }
                    templist.add(rs.getString(8));
                    datalist.add(templist);
                    graphMap.put("data", datalist);
                } else {
                    // Existing label: find the series whose name matches any of the three naming
                    // forms for this row and whose id equals pd.ID.
                    ArrayList temppollist = (ArrayList) toReturn.get(policyName);
                    boolean flag = false;
                    for (Iterator ite = temppollist.iterator(); ite.hasNext();) {
                        HashMap tempo = (HashMap) ite.next();

                        if ((tempo.get("seriesname").equals(rs.getString(2))
                                || (tempo.get("seriesname").equals(rs.getString(8) + " - " + rs.getString(2)))
                                || (tempo.get("seriesname").equals(rs.getString(3) + " - " + rs.getString(2))))
                                && tempo.get("id").equals(rs.getString(9))) {
                            ArrayList temppolllist = (ArrayList) tempo.get("data");
                            ArrayList templist = new ArrayList();
                            Long xVal = rs.getLong(4);
                            Date dateval = new Date(xVal.longValue());
                            templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                            if (rs.getInt(11) == 3) {
                                templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                            } else {
                                templist.add(rs.getLong(5));
                            }
                            // Points of an instance-named series get the extra POLICYNAME field,
                            // matching the shape used when the series was created.
                            if (tempo.get("seriesname").equals(rs.getString(3) + " - " + rs.getString(2)) || tempo.get("seriesname").equals(rs.getString(8) + " - " + rs.getString(2))) {
                                templist.add(rs.getString(12));
                            }
                            templist.add(rs.getString(8));
                            temppolllist.add(templist);
                            flag = true;
                            break;
                        }
                    }
                    // No matching series under this label, so a new one is started exactly as for
                    // a new label.
                    if (!flag) {
                        HashMap tempgraphMap;
                        temppollist.add(tempgraphMap = new HashMap());
                        tempgraphMap.put("yaxiscolumnorder", yaxis);
                        String monitortype = rs.getString(10);
                        if (monitortype != null && "multiplenode".equals(monitortype)) {
                            tempgraphMap.put("seriesname", rs.getString(8) + " - " + rs.getString(2));
                        } else if (monitortype != null && "multiple".equals(monitortype)) {
                            tempgraphMap.put("seriesname", rs.getString(3) + " - " + rs.getString(2));
                        } else {
                            tempgraphMap.put("seriesname", rs.getString(2));
                        }
                        tempgraphMap.put("id", rs.getString(9));
                        datalist = new ArrayList();
                        ArrayList templist = new ArrayList();
                        Long xVal = rs.getLong(4);
                        Date dateval = new Date(xVal.longValue());
                        templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                        if (rs.getInt(11) == 3) {
                            templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                        } else {
                            templist.add(rs.getLong(5));
                        }
                        if (monitortype != null && ("multiple".equals(monitortype) || "multiplenode".equals(monitortype))) {
                            templist.add(rs.getString(12));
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
            try {
                if (ps != null) {
                    ps.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return toReturn;
    }

    private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        return getTopTableReport(devicesList, monitorsList, null, params);
    }

    /**
     * Builds one row per device, poll entry or instance for each metric label, holding min, max
     * and avg from getTopQuery. Rows arrive ordered by average ascending, and the LinkedHashMap
     * keeps labels in first-seen order. Process-monitor rows are then added by ProcessMonitorUtil,
     * and packet-loss or response-time rows by ReportBuilder when requested.
     */
    private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList, List<String> availabilityList, ReportParams params) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, List<Map<String, String>>> toReturn = new LinkedHashMap<>();
        if (!(monitorsList == null || monitorsList.isEmpty())) {
            try {
                ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList, params));

                int index = 0;
                for (int i = 0; i < unionQueryCount; i++) {
                    for (String device : devicesList) {
                        ps.setString(++index, device);
                    }
                    for (String monitor : monitorsList) {
                        ps.setString(++index, monitor);
                    }
                }

                rs = ps.executeQuery();
                while (rs.next()) {
                    // Same label form as the graph data, built from column 2, PROTOCOL and
                    // YAXISTEXT of the top query.
                    String policyName = NmsUtil.GetString(rs.getString(2)) + " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                    List<Map<String, String>> policyNameList;
                    if ((policyNameList = toReturn.get(policyName)) == null) {
                        toReturn.put(policyName, policyNameList = new ArrayList<>());

                    }
                    Map<String, String> deviceMap = new HashMap<>();
                    // A non-null tableView adds PDNAME, INSTANCE and GRAPHTYPEID as columns 8 to
                    // 10, which moves NUMERICTYPE from column 10 to 13.
                    boolean withInstance = params.parameterMap.get("tableView") != null;

                    deviceMap.put("deviceName", rs.getString(3));
                    deviceMap.put("deviceDisplayName", rs.getString(4));

                    // Metrics whose NUMERICTYPE is 3 keep decimals; others are cut to whole
                    // numbers by the long cast, so 4.7 shows as 4.
                    if ((withInstance && rs.getInt(13) == 3) || (!withInstance && rs.getInt(10) == 3)) {
                        deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                        deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
                        deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
                    } else {
                        deviceMap.put("min", (long) rs.getDouble(5) + "");
                        deviceMap.put("max", (long) rs.getDouble(6) + "");
                        deviceMap.put("avg", (long) rs.getDouble(7) + "");
                    }
                    //Instance
                    if (withInstance) {
                        // Instance label: graph type 3 uses PDNAME and graph type 2 uses INSTANCE;
                        // other types get no instance entry.
                        int graphTypeId = rs.getInt(10);
                        if (graphTypeId == 3) {
                            deviceMap.put("instance", rs.getString(8));
                        } else if (graphTypeId == 2) {
                            deviceMap.put("instance", rs.getString(9));
                        }
                    }
                    policyNameList.add(deviceMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            // Process monitor data is added after the try, so it is fetched even when the query
            // above fails.
            boolean withInstance = params.parameterMap.get("tableView") != null;
            ProcessMonitorUtil.getInstance().getTopTableReport(devicesList, monitorsList, withInstance, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
        }
        if (availabilityList != null) {
            Object objNames[] = devicesList.toArray();
            String[] list = (String[]) Arrays.copyOf(objNames, objNames.length, String[].class);
            if (availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")) {
                String level = "";
                if (availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime")) {
                    level = "'Device','Packet_Loss'";
                } else if (availabilityList.contains("Packet_Loss")) {
                    level = "'Packet_Loss'";
                } else {
                    level = "'Device'";
                }
                new ReportBuilder().getTableReportForPacketLossAndResponseTime(list, toReturn, params, level);
            }
        }
        return toReturn;
    }

    /**
     * Builds one row per device with a column per metric label holding the average, plus a sorted
     * set of all labels used as table headers. Device and process-monitor values come first, then
     * device availability and packet-loss or response-time columns from ReportBuilder. The result
     * map holds headers and result, the device rows in first-seen order.
     */
    private Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList, List<String> availList, ReportParams params) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Map<String, String>> toReturn = new LinkedHashMap<>();
        Set headers = new TreeSet();
        if (!(monitorsList == null || monitorsList.isEmpty())) {
            try {
                ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList, params));
                int index = 0;
                for (int i = 0; i < unionQueryCount; i++) {
                    for (String device : devicesList) {
                        ps.setString(++index, device);
                    }
                    for (String monitor : monitorsList) {
                        ps.setString(++index, monitor);
                    }
                }
                rs = ps.executeQuery();
                boolean withInstance = params.parameterMap.get("tableView") != null;
                while (rs.next()) {
                    String deviceName;
                    Map<String, String> deviceMap;
                    // The first row for a device creates its map with the name and display name;
                    // later rows for that device add columns to the same map.
                    if ((deviceMap = toReturn.get((deviceName = rs.getString(3)))) == null) {
                        toReturn.put(deviceName, deviceMap = new LinkedHashMap<>());
                        deviceMap.put("deviceName", deviceName);
                        deviceMap.put("deviceDiplayName", rs.getString(4));
                    }
                    // TreeSet keeps the headers unique and in natural string order no matter which
                    // device reports them first.
                    headers.add(NmsUtil.GetString(rs.getString(2)) + " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")));
                    // Only column 7, the rounded average, is shown; decimals are kept when
                    // NUMERICTYPE is 3 and cut otherwise.
                    if ((withInstance && rs.getInt(13) == 3) || (!withInstance && rs.getInt(10) == 3)) {
                        deviceMap.put(NmsUtil.GetString(rs.getString(2)) + " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")), ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
                    } else {
                        deviceMap.put(NmsUtil.GetString(rs.getString(2)) + " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")), (long) rs.getDouble(7) + "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            ProcessMonitorUtil.getInstance().getCombinedTableReport(monitorsList, devicesList, headers, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
        }
        if (!(availList == null || availList.isEmpty())) {
            Object objNames[] = devicesList.toArray();
            String[] list = (String[]) Arrays.copyOf(objNames, objNames.length, String[].class);
            if (availList.contains("DevicesAvailability")) {
                new ReportBuilder().getCombinedTableReportForAvailability(list, toReturn, params, headers, availList);
            }
            if (availList.contains("Packet_Loss") || availList.contains("ResponseTime")) {
                String level = "";
                if (availList.contains("Packet_Loss") && availList.contains("ResponseTime")) {
                    level = "'Device','Packet_Loss'";
                } else if (availList.contains("Packet_Loss")) {
                    level = "'Packet_Loss'";
                } else {
                    level = "'Device'";
                }
                new ReportBuilder().getCombinedTableReportForPacketLossAndResponseTime(list, toReturn, params, level, headers);
            }
        }
        Map resultMap = new HashMap();
        resultMap.put("headers", headers);
        resultMap.put("result", toReturn.values());
        return resultMap;
    }

    /**
     * Builds the time-series SQL: one SELECT per stats table, each with its own device and monitor
     * placeholders, EXCLUDE_PD_NAMES and ReportUtil's time block, joined with UNION ALL and
     * ordered by device, graph and time. With no tables the string stays empty and no ORDER BY is
     * added.
     */
    private String getQuery(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        // Reset before the table lookup, so an exception there leaves the count at 0.
        unionQueryCount = 0;
        // DynamicTableHandler supplies the stats tables covering the range and window; their count
        // sets how often the parameters are bound.
        List<String> tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        unionQueryCount = tables.size();
        StringBuffer sb = new StringBuffer();
        boolean firstTable = true;
        for (String statsDataTableName : tables) {
            if (!firstTable) {
                sb.append(" UNION ALL ");
            } else {
                firstTable = false;
            }
            sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.DISPLAYNAME AS DEVICENAME,INSTANCE,TTIME,VAL,YAXISTEXT,PROTOCOL,pd.NAME,pd.ID,gt.GRAPHTYPENAME as GraphtypeName,NUMERICTYPE,pd.POLICYNAME FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID INNER JOIN MANAGEDOBJECT mo ON pd.AGENT=mo.NAME INNER JOIN ");
            sb.append(statsDataTableName);
            sb.append(" st ON pd.ID=st.POLLID WHERE AGENT IN (");
            sb.append(getCriteria(devicesList));
            sb.append(") AND POLICYNAME IN (");
            sb.append(getCriteria(monitorsList));
            sb.append(")");
            sb.append(EXCLUDE_PD_NAMES);
            sb.append(" AND ");
            sb.append(ReportUtil.getTimeBlock(params));
        }
        // ORDER BY after the last branch sorts the whole union, which the series grouping in
        // getReportDataInArray relies on.
        if (sb.length() > 0) {
            sb.append(" order by DEVICENAME,GRAPHDISPLAYNAME,TTIME");
        }
        OpManagerLogger.printLog(1, "ReportBuilder Query : " + sb.toString());
        return sb.toString();
    }

    /**
     * Builds min/max/average SQL in three layers: each stats table is grouped per metric and
     * device (and per poll entry and instance when tableView is set), t1 merges the tables taking
     * MIN of minimums, MAX of maximums and AVG of per-table averages with a rank, and the outer
     * query rounds the average and orders by it. Example: averages 10 and 20 from two tables give
     * 15.
     */
    private String getTopQuery(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        unionQueryCount = 0;
        List<String> tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        unionQueryCount = tables.size();
        StringBuffer sb = new StringBuffer();
        boolean firstTable = true;
        boolean withInstance = params.parameterMap.get("tableView") != null;
        // Rounding digits come from ReportUtil; with instance columns, PDNAME, INSTANCE and
        // GRAPHTYPEID sit before YAXISTEXT, PROTOCOL and NUMERICTYPE, the positions the readers
        // use when fetching by column number.
        sb.append("SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,min,max,ROUND(val," + ReportUtil.getInstance().getRoundOffVal() + ") AS val");
        if (withInstance) {
            sb.append(",PDNAME,INSTANCE,GRAPHTYPEID");
        }
        sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ");
        sb.append(" FROM (SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
        if (withInstance) {
            sb.append("PDNAME,INSTANCE,GRAPHTYPEID,");
        }
        sb.append("YAXISTEXT,PROTOCOL,NUMERICTYPE,");
        // MySQL numbers rows with the session variable @curRank, reset to 0 by a derived table
        // joined into each branch; other databases rank within each POLICYNAME by average value.
        if (DB_TYPE.equals("MYSQL")) {
            sb.append("@curRank := @curRank + 1 AS Rank FROM (");
        } else {
            sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
            sb.append(") AS Rank FROM (");
        }

        for (String statsDataTableName : tables) {
            if (firstTable) {
                firstTable = false;
            } else {
                sb.append(" UNION ALL ");
            }

            sb.append("SELECT POLICYNAME,gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.NAME AS DEVICENAME,mo.DISPLAYNAME AS DEVICEDISPLAYNAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");

            //Instance
            if (withInstance) {
                sb.append(",pd.NAME AS PDNAME,INSTANCE,GRAPHTYPEID");
            }
            sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ");
            sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
            if (DB_TYPE.equals("MYSQL")) {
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
            // GROUP BY lists every non-aggregated column of the branch, so the instance columns
            // join it when tableView is set.
            if (withInstance) {
                sb.append(" GROUP BY POLICYNAME,PROTOCOL,pd.NAME,INSTANCE,gd.DISPLAYNAME,GRAPHTYPEID,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
            } else {
                sb.append(" GROUP BY POLICYNAME,PROTOCOL,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
            }
        }
        // The union is closed as t1 and grouped again across tables on the same keys, then wrapped
        // as t2 for ordering.
        sb.append(") AS t1 GROUP BY ");
        if (withInstance) {
            sb.append("POLICYNAME,PDNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,GRAPHTYPEID,DEVICENAME,DEVICEDISPLAYNAME,INSTANCE,NUMERICTYPE ");
        } else {
            sb.append("POLICYNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,NUMERICTYPE ");
        }
        sb.append(") AS t2 ORDER BY val");

        OpManagerLogger.printLog(1, "ReportBuilder Query : " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns one ? per element separated by commas: three elements give ?,?,? once the trailing
     * comma is stripped. An empty collection gives an empty string.
     */
    private String getCriteria(Collection<? extends Object> criteriasList) {
        StringBuilder sb = new StringBuilder();
        for (Object monitorName : criteriasList) {
            sb.append("?").append(",");
        }
        return sb.toString().replaceAll(",$", "");
    }

    /**
     * Loads a report's data from its stored definition with no user filter: parses the rows into
     * cusParams, returns AdvancedReportsUtil output directly for advanced reports, and otherwise
     * splits the monitor list into plain monitors and availability entries before fetching
     * GraphDetails. Any exception gives an empty map.
     */
    private Map getParamsFromDB(CustomReportParams cusParams, DataObject obj) {
        Map returnObj = new HashMap();
        try {
            getcustomReportParams(cusParams, obj);

            if (cusParams.advancedReports) {
                return getAdvancedReportData(cusParams, null, null);
            }
            ReportParams repParams = getReportParams(cusParams);
            // Stored lists are comma-separated; Arrays.asList gives fixed-size lists, so entries
            // are removed only from the ArrayList copies below.
            List devicesList = Arrays.asList(cusParams.devicelist.split(","));
            List monitorList = Arrays.asList(cusParams.monitorList.split(","));
            // Interface reports skip the availability split and take their series from
            // getinterfacedata.
            if ("Interface".equals(cusParams.reportCategory)) {
                returnObj.put("GraphDetails", getinterfacedata(cusParams));
            } else if ("customInterface".equals(cusParams.reportCategory)) {
                List monitorsList = new ArrayList(monitorList);
                List availList = new ArrayList();
                if (monitorList.contains("InterfacesAvailability")) {
                    availList.add("InterfacesAvailability");
                    monitorsList.remove("InterfacesAvailability");
                }
                Map intfAvailMap = new HashMap();
                Map intfPerfMap = null;
                Map intfGraphMap = new HashMap();
                // tableType is overwritten with the view-derived value for custom interface
                // reports.
                cusParams.tableType = cusParams.tabletypetoView;
                // Interface availability goes through getDataFromDB only for graph view; in table
                // view the two-argument getintfTableData covers it.
                if (availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")) {
                    intfAvailMap = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);
                }

                if (cusParams.view.equals("table")) {
                    if (availList.contains("InterfacesAvailability")) {
                        intfAvailMap = new ReportBuilder().getintfTableData(cusParams, repParams);
                    } else {
                        intfPerfMap = new ReportBuilder().getintfTableData(cusParams);
                    }
                    returnObj.put("list", "Interface");
                } else {
                    intfPerfMap = new ReportBuilder().getintfData(cusParams);
                }
                // Availability entries go in first, so a key present in both maps ends with the
                // performance value.
                if (intfAvailMap != null) {
                    intfGraphMap.putAll(intfAvailMap);
                }
                if (intfPerfMap != null) {
                    intfGraphMap.putAll(intfPerfMap);
                }
                returnObj.put("GraphDetails", intfGraphMap);
            } else {
                // Device availability, packet loss and response time are split off the monitors
                // here; interface availability stays in monitorsList in this branch.
                List availabilityList = new ArrayList();
                List monitorsList = new ArrayList(monitorList);
                if (monitorList.contains("DevicesAvailability")) {
                    availabilityList.add("DevicesAvailability");
                    monitorsList.remove("DevicesAvailability");
                }
                if (monitorList.contains("Packet_Loss")) {
                    availabilityList.add("Packet_Loss");
                    monitorsList.remove("Packet_Loss");
                }
                if (monitorList.contains("ResponseTime")) {
                    availabilityList.add("ResponseTime");
                    monitorsList.remove("ResponseTime");
                }
                returnObj.put("GraphDetails", getDataFromDB(devicesList, monitorsList, availabilityList, repParams));
            }
            // monitorsList in the result is the full stored list, availability entries included.
            returnObj.put("devicesList", devicesList);
            returnObj.put("monitorsList", monitorList);
            returnObj.put("tableType", cusParams.tableType);
            returnObj.put("view", cusParams.view);
            returnObj.put("ReportName", obj.getRow("ReportDefinition").get("NAME"));
            // Label for the stored period key; a key missing from TIMEPERIOD_NAMES gives null.
            returnObj.put("TimePeriod", TIMEPERIOD_NAMES.get(obj.getRow("ReportDefaultTimePeriod").get("TIMEPERIOD").toString()));
            return returnObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap();
    }

    /**
     * Builds a scheduled report's data from its definition DataObject and converts the
     * GraphDetails map to JSON; errors give an empty JSONObject.
     */
    public JSONObject getScheduledData(DataObject obj, String repName, long schID) {
        try {
            CustomReportParams cusParams = new CustomReportParams();
            return APIUtil.getInstance().mapToJSONObject((Map) getParamsFromDB(cusParams, obj).get("GraphDetails"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Fills cusParams from a definition DataObject. advancedReports starts true and is cleared
     * only when TYPE differs from advReportType; advanced reports copy five named keys into
     * advancedReportsData and return, other reports copy the time period, time window and their
     * own keys into fields. Unknown keys are ignored, and an exception leaves whatever was set so
     * far.
     */
    public CustomReportParams getcustomReportParams(CustomReportParams cusParams, DataObject obj) {
        cusParams.advancedReports = true;

        try {
            Row row = obj.getRow("ReportDefinition");
            Long reptype = Long.parseLong(row.get("TYPE").toString());
            cusParams.reportID = row.get("ID").toString();
            cusParams.reportName = row.get("NAME").toString();
            // Non-advanced reports need a ReportDefaultTimePeriod row; its TIMEPERIOD and
            // TIMEWINDOW are read as strings.
            if (!reptype.equals(advReportType)) {
                Row timeRow = obj.getRow("ReportDefaultTimePeriod");
                cusParams.timePeriod = timeRow.get("TIMEPERIOD").toString();
                cusParams.timeWindow = timeRow.get("TIMEWINDOW").toString();
                cusParams.advancedReports = false;
            }

            Iterator<Row> it = obj.getRows("AddnlReportParams");
            if (cusParams.advancedReports) {
                while (it.hasNext()) {
                    Row temp = it.next();
                    Object key = temp.get("KEYCOLUMN");
                    // Values are stored as the raw column objects, not converted to strings.
                    if (key.equals("moduleId")) {
                        cusParams.advancedReportsData.put("moduleId", temp.get("VALUECOLUMN"));
                    } else if (key.equals("selectedColumns")) {
                        cusParams.advancedReportsData.put("selectedColumns", temp.get("VALUECOLUMN"));
                    } else if (key.equals("criteria")) {
                        cusParams.advancedReportsData.put("criteria", temp.get("VALUECOLUMN"));
                    } else if (key.equals("groupBy")) {
                        cusParams.advancedReportsData.put("groupBy", temp.get("VALUECOLUMN"));
                    } else if (key.equals("headerSequence")) {
                        cusParams.advancedReportsData.put("headerSequence", temp.get("VALUECOLUMN"));
                    }
                }
                return cusParams;
            }
            // Each known key fills its field as a string; a later row with the same key overwrites
            // an earlier one.
            while (it.hasNext()) {
                Row temp = it.next();
                Object key = temp.get("KEYCOLUMN");
                if (key.equals("deviceList")) {
                    cusParams.devicelist = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("monitorList")) {
                    cusParams.monitorList = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("tableview")) {
                    cusParams.tableview = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("view")) {
                    cusParams.view = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("combinedTable")) {
                    cusParams.combinedTable = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("startHour")) {
                    cusParams.startHour = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("endHour")) {
                    cusParams.endHour = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("startTime")) {
                    cusParams.startTime = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("endTime")) {
                    cusParams.endTime = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("tableType")) {
                    cusParams.tableType = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("ReportCategory")) {
                    cusParams.reportCategory = temp.get("VALUECOLUMN").toString();
                } else if (key.equals("graphType")) {
                    cusParams.graphType = temp.get("VALUECOLUMN").toString();
                }
            }
            // tabletypetoView is graph for graph view and otherwise the stored tableview value,
            // which generateZChart uses to pick a layout.
            if ("graph".equals(cusParams.view)) {
                cusParams.tabletypetoView = cusParams.view;
            } else {
                cusParams.tabletypetoView = cusParams.tableview;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cusParams;
    }

    /**
     * Same as the three-argument form with no request, so advanced reports get no pagination
     * settings.
     */
    public Map getdata(String repID, String userName) {
        return getdata(repID, userName, null);
    }

    /**
     * Loads a stored report by ID for viewing. All Traffic reports go straight to ReportBuilder;
     * advanced reports require admin or operator access without bvRestricted and return
     * AdvancedReportsUtil data with reportID and reportName added; other reports narrow the device
     * list for the user, split availability entries off the monitors and return GraphDetails plus
     * display fields. Any exception gives an empty map.
     */
    public Map getdata(String repID, String userName, HttpServletRequest request) {
        Map returnObj = new HashMap();
        try {
            CustomReportParams cusParams = new CustomReportParams();
            DataObject obj = getCustomReportDetails(Long.parseLong(repID));
            getcustomReportParams(cusParams, obj);
            // This check runs before the advanced-report permission test.
            if (cusParams.monitorList != null && cusParams.monitorList.contains("All Traffic")) {
                return new ReportBuilder().getAllTrafficData(null, cusParams, null);
            }

            if (cusParams.advancedReports) {
                // Without admin or operator access, or with bvRestricted, the caller gets a map
                // holding only the noAdminAccess marker.
                if (!(ITOMAAAUtil.checkUserPermission("adminAccess") || ITOMAAAUtil.checkUserPermission("operatorAccess")) || (ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                    HashMap errData = new HashMap();
                    errData.put("noAdminAccess", "noAdminAccess");
                    return errData;
                }
                // userName and request are passed on so that pagination settings from the request
                // can apply.
                Map advReportData = getAdvancedReportData(cusParams, userName, request);
                advReportData.put("reportID", repID);
                advReportData.put("reportName", obj.getRow("ReportDefinition").get("NAME"));
                return advReportData;
            } else {
                // Interface categories are checked with getValidInterfaceNames, which does not
                // take the user name; other categories keep only the devices valid for userName.
                if (userName != null) {
                    if ("Interface".equals(cusParams.reportCategory) || "customInterface".equals(cusParams.reportCategory)) {
                        cusParams.devicelist = UserUtil.getInstance().getValidInterfaceNames(cusParams.devicelist);
                    } else {
                        cusParams.devicelist = UserUtil.getInstance().getValidDeviceNames(userName, cusParams.devicelist);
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
                // Availability entries move from monitorsList into availList, while monitorList
                // keeps the full list for the response.
                if (monitorList.contains("DevicesAvailability")) {
                    availList.add("DevicesAvailability");
                    monitorsList.remove("DevicesAvailability");
                }
                if (monitorList.contains("InterfacesAvailability")) {
                    availList.add("InterfacesAvailability");
                    monitorsList.remove("InterfacesAvailability");
                }
                if (monitorList.contains("Packet_Loss")) {
                    availList.add("Packet_Loss");
                    monitorsList.remove("Packet_Loss");
                }
                if (monitorList.contains("ResponseTime")) {
                    availList.add("ResponseTime");
                    monitorsList.remove("ResponseTime");
                }

                if ("Interface".equals(cusParams.reportCategory)) {
                    returnObj.put("GraphDetails", getinterfacedata(cusParams));
                } else if ("customInterface".equals(cusParams.reportCategory)) {
                    if (availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")) {
                        intfAvailMap = getDataFromDB(devicesList, monitorsList, availList, repParams);
                    }
                    // In table view both interface cases end up in intfPerfMap, and list marks the
                    // result as an interface table.
                    if (cusParams.view.equals("table")) {
                        if (availList.contains("InterfacesAvailability")) {
                            intfPerfMap = new ReportBuilder().getintfTableData(cusParams, repParams);
                        } else {
                            intfPerfMap = new ReportBuilder().getintfTableData(cusParams);
                        }
                        returnObj.put("list", "Interface");
                    } else {
                        intfPerfMap = new ReportBuilder().getintfData(cusParams);
                        // Graph view also returns the time window and marks the type as
                        // customInterface.
                        returnObj.put("timeWindow", cusParams.timeWindow);
                        returnObj.put("typeName", "customInterface");
                    }
                    // Performance entries go in first here, so availability wins on a shared key,
                    // the reverse of getParamsFromDB.
                    if (intfPerfMap != null) {
                        intfGraphsMap.putAll(intfPerfMap);
                    }
                    if (intfAvailMap != null) {
                        intfGraphsMap.putAll(intfAvailMap);
                    }
                    returnObj.put("GraphDetails", intfGraphsMap);
                } else {
                    returnObj.put("GraphDetails", getDataFromDB(devicesList, monitorsList, availList, repParams));
                }
                returnObj.put("devicesList", devicesList);
                returnObj.put("monitorsList", monitorList);
                returnObj.put("tableType", cusParams.tableType);
                returnObj.put("view", cusParams.view);
                returnObj.put("ReportName", cusParams.reportName);
                returnObj.put("timekey", NmsUtil.GetString(cusParams.timePeriod));
                returnObj.put("graphType", cusParams.graphType);
                // Custom range label from year-month-day strings: the parts are reversed into
                // day/month/year and followed by the hour and :00, giving [start - end].
                if ("custom".equals(cusParams.timePeriod) && cusParams.startTime != null && cusParams.endTime != null) {
                    String startTime = "";
                    String[] startTimeArray = cusParams.startTime.split("-");
                    startTime = startTimeArray[2] + "/" + startTimeArray[1] + "/" + startTimeArray[0] + " " + cusParams.startHour + ":00";
                    String endTime = "";
                    String[] endTimeArray = cusParams.endTime.split("-");
                    endTime = endTimeArray[2] + "/" + endTimeArray[1] + "/" + endTimeArray[0] + " " + cusParams.endHour + ":00";
                    returnObj.put("TimePeriod", "[" + startTime + " - " + endTime + "]");
                } else {
                    // The localized label is compared with fixed English texts and the matching
                    // resource string is stored; when none matches, no TimePeriod entry is added.
                    if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 12 hours")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last month")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 24 hours")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Today")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.devices.graph.Today"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Yesterday")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This Week")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.topN.thisweek"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last week")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This month")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 7 days")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last7days"));
                    } else if (TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 30 days")) {
                        returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last30days"));
                    }

                }
                return returnObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap();

    }

    /**
     * True when the text parses as a JSON object or, failing that, as a JSON array; each failed
     * parse prints its stack trace.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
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
     * Builds interface graph series: one entry per monitor name holding a list of series, one
     * series per interface display name. Rows from the unioned interface data tables arrive
     * ordered by name and time, a change of name starts new series for every monitor, and each
     * monitor's values are then rescaled into the unit picked from its largest value, kept as
     * suffix. With no covering data table an empty map is returned.
     */
    public Map getinterfacedata(CustomReportParams params) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        HashMap<String, ArrayList> toreturnobj = new HashMap<String, ArrayList>();
        try {
            String DBTYPE = PureServerUtils.getDatabaseName();
            Map toRet = new HashMap();
            Properties timeProps;
            String period = params.timePeriod;
            if ("custom".equals(period)) {
                Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), params.startTime, params.startHour);
                Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), params.endTime, params.endHour);
                // Graph time bounds come from APIUtil, built from the custom dates and hours or
                // from the period name.
                timeProps = APIUtil.getInstance().getTimeForGraph(period, dt1, dt2);
            } else {
                timeProps = APIUtil.getInstance().getTimeForGraph(period);
            }
            long startTime = Long.valueOf(timeProps.getProperty("startTime"));
            long endTime = Long.valueOf(timeProps.getProperty("endTime"));
            boolean isReportView = true;
            // Null, empty, Today and twelvehours are not treated as report views when
            // IntfDataTableHandler picks its tables.
            if (period == null || period.equals("") || period.equals("Today") || period.equals("twelvehours")) {
                isReportView = false;
            }
            // When no table covers the range, the separate empty map toRet is returned rather than
            // the per-monitor map.
            Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, isReportView);
            if (tables.isEmpty()) {
                return toRet;
            }
            List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
            String selectedInterfaces = params.devicelist;
            StringBuffer temp = new StringBuffer("");
            // One ? per selected interface with the trailing comma cut; three interfaces give
            // ?,?,?.
            if (!(selectedInterfaces == null || "".equals(selectedInterfaces))) {
                String list[] = selectedInterfaces.split(",");
                for (int i = 0; i < list.length; i++) {
                    temp.append("?,");
                }
                temp.replace(temp.length() - 1, temp.length(), "");
            }
            String prefix = "";
            StringBuilder finalcol = new StringBuilder();
            StringBuilder subqueryCol = new StringBuilder();
            // Each monitor adds its MONITOR_MAP expression to the inner select and its
            // SUBQUERY_MAP label to the outer select, and starts with an empty series list in the
            // result.
            for (Iterator<String> ite = Arrays.asList(params.monitorList.split(",")).iterator(); ite.hasNext();) {
                String tempval = ite.next();
                toreturnobj.put(tempval, new ArrayList());
                subqueryCol.append(prefix).append(MONITOR_MAP.get(tempval));
                finalcol.append(prefix).append(SUBQUERY_MAP.get(tempval));
                prefix = ",";
            }
            StringBuffer queryBuf = new StringBuffer();
            // Outer query lists the time bucket, interface display name, parent node and the
            // monitor labels in the order of monitorList.
            StringBuilder query = new StringBuilder("SELECT dataCollectionTime,DISPLAYNAME,PARENTNODE," + finalcol + " FROM (");
            queryBuf.append("SELECT ");
            // Collection time is bucketed per database: MySQL formats it to the hour, PostgreSQL
            // truncates to minutes and others use it as stored; the same expression is repeated in
            // the GROUP BY so each bucket groups together.
            if (DBTYPE.equals("MSSQL")) {
                queryBuf.append("intfData.COLLECTIONTIME");
            } else if (DBTYPE.equals("MYSQL")) {
                queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
            } else if (DBTYPE.equals("POSTGRESQL")) {
                queryBuf.append("date_trunc('minutes',collectiontime)");
            } else {
                queryBuf.append("COLLECTIONTIME");
            }

            // $tableName is replaced per data table below; the range bounds are written as
            // OpManagerTimeStamp text, while the interface names stay placeholders.
            queryBuf.append(" as dataCollectionTime,ManagedObject.DISPLAYNAME,PARENTNODE," + subqueryCol
                    + " FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (").append(temp).append(")"
                    + "inner join OpManagerObject on OpManagerObject.NAME=IPAddress.ParentNode "
                    + "INNER JOIN $tableName intfData on intfData.ID=ManagedObject.MOID and COLLECTIONTIME BETWEEN '");
            queryBuf.append(new OpManagerTimeStamp(startTime).toString()).append("' AND '").append(new OpManagerTimeStamp(endTime).toString())
                    .append("' group by ParentNode,INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS,ManagedObject.DISPLAYNAME,");

            if (DBTYPE.equals("MSSQL")) {
                queryBuf.append("intfData.COLLECTIONTIME");
            } else if (DBTYPE.equals("MYSQL")) {
                queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
            } else if (DBTYPE.equals("POSTGRESQL")) {
                queryBuf.append("date_trunc('minutes',collectiontime)");
            } else {
                queryBuf.append("COLLECTIONTIME");
            }

            String unionSelQuery = queryBuf.toString();
            Iterator it = tableNamesList.iterator();
            StringBuffer unionQueryBuf = new StringBuffer();
            String tableName;
            // Each table's copy of the inner query is bracketed and joined to the next with UNION
            // ALL.
            unionQueryBuf.append("(").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName = it.next().toString()));

            while (it.hasNext()) {

                unionQueryBuf.append(") UNION ALL (").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName = it.next().toString()));
            }
            unionQueryBuf.append(")");
            String unionQuery = unionQueryBuf.toString();
            query.append(unionQuery);
            // Sorted by interface name and then time, which the series splitting below relies on.
            query.append(" )as intfDetails order by DISPLAYNAME,dataCollectionTime");

            ps = NmsUtil.relapi.getPreparedStatement(query.toString());
            // Example: 2 tables and 3 interfaces fill indexes 1-3 and 4-6 with the same names.
            if (!(selectedInterfaces == null || "".equals(selectedInterfaces))) {
                int index = 1;
                // the interface names are bound once per unioned table
                for (Iterator tempIter = tableNamesList.iterator(); tempIter.hasNext();) {
                    tempIter.next();
                    String[] list = selectedInterfaces.split(",");
                    for (String intfname : list) {
                        ps.setString(index++, intfname);
                    }
                }
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            boolean isFreshSeries = false;
            String seriesname = null;
            HashMap<String, HashMap> tempSeriesHolder = new HashMap<String, HashMap>();
            Map<String, List<Long>> valuesToSort = new HashMap<String, List<Long>>();
            while (rs.next()) {
                // Rows are ordered by DISPLAYNAME, so a name different from the previous row marks
                // a fresh series.
                if (seriesname == null) {
                    seriesname = rs.getString("DISPLAYNAME");
                    isFreshSeries = true;
                } else if (!seriesname.equals(rs.getString("DISPLAYNAME"))) {
                    seriesname = rs.getString("DISPLAYNAME");
                    isFreshSeries = true;
                } else {
                    isFreshSeries = false;
                }

                for (String key : toreturnobj.keySet()) {
                    // A fresh series gets a new map per monitor and becomes that monitor's current
                    // series in tempSeriesHolder; later rows with the same name append to it.
                    if (isFreshSeries) {
                        ArrayList templist = toreturnobj.get(key);
                        HashMap seriesMap = new HashMap();
                        ArrayList seriesdatalist = new ArrayList();
                        seriesMap.put("seriesname", seriesname);
                        seriesMap.put("yaxiscolumnorder", new int[1]);
                        ArrayList tempdataList = new ArrayList();
                        // Each point is the time in milliseconds, the value read by its
                        // SUBQUERY_MAP label, and the parent node.
                        tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));
                        tempdataList.add(rs.getDouble(SUBQUERY_MAP.get(key)));
                        tempdataList.add(rs.getString("PARENTNODE"));
                        seriesdatalist.add(tempdataList);
                        seriesMap.put("data", seriesdatalist);
                        templist.add(seriesMap);
                        tempSeriesHolder.put(key, seriesMap);
                    } else {
                        ArrayList templist = toreturnobj.get(key);
                        ArrayList tempdataList = new ArrayList();
                        HashMap seriescontent = tempSeriesHolder.get(key);
                        tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));
                        tempdataList.add(rs.getDouble(SUBQUERY_MAP.get(key)));
                        tempdataList.add(rs.getString("PARENTNODE"));
                        ArrayList serieslist = (ArrayList) seriescontent.get("data");
                        serieslist.add(tempdataList);
                    }
                    List<Long> values = valuesToSort.get(key);
                    if (values == null) {
                        values = new ArrayList<Long>();
                        valuesToSort.put(key, values);
                    }
                    // Values are also collected as longs per monitor, to find the largest one for
                    // the unit.
                    values.add(rs.getLong(SUBQUERY_MAP.get(key)));
                }

            }
            Map<String, String> unitMap = new HashMap<String, String>();
            for (String key : valuesToSort.keySet()) {
                List<Long> values = valuesToSort.get(key);
                // After sorting, the last entry is the maximum, which getIfSpeedUnit turns into
                // the unit for the whole monitor.
                Collections.sort(values);
                Long max = values.get(values.size() - 1);
                String unit = APIUtil.getInstance().getIfSpeedUnit(max);
                unitMap.put(key, unit);
            }
            for (String key : toreturnobj.keySet()) {
                String unit = unitMap.get(key);
                ArrayList templist = toreturnobj.get(key);
                for (int i = 0; i < templist.size(); i++) {
                    HashMap seriesMap = (HashMap) templist.get(i);
                    ArrayList seriesdatalist = (ArrayList) seriesMap.get("data");
                    seriesMap.put("suffix", unit);
                    // Every point's value is replaced with its formatted form in that unit, so all
                    // series of a monitor share one scale.
                    for (int j = 0; j < seriesdatalist.size(); j++) {
                        ArrayList tempdataList = (ArrayList) seriesdatalist.get(j);
                        Number valueToScale = (Number) tempdataList.get(1);
                        tempdataList.set(1, APIUtil.getInstance().getFormattedIfSpeed(unit, valueToScale.longValue()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toreturnobj;
    }

    /**
     * Returns the given ReportParams unchanged.
     */
    public ReportParams getReportParams(ReportParams params) {

        return params;
    }

    /**
     * Saves an edited advanced report: updates the stored moduleId, selectedColumns and
     * headerSequence rows, updates, deletes or adds the criteria and groupBy rows depending on
     * whether the new values are null, then sets the name and description and writes everything
     * with DataAccess.update. A DataAccessException is only printed.
     */
    public void saveEditedAdvancedReport(String reportId, String reportName, String reportDescription, String moduleId, String selectedColumns, String criteria, String groupBy, String headerSequence) {
        DataObject obj = null;
        try {
            obj = getCustomReportDetails(Long.parseLong(reportId));
            // Rows are read from a clone while the original DataObject is changed, so updates and
            // deletes do not disturb this iteration.
            DataObject clonedObj = (DataObject) obj.clone();
            Iterator<Row> it = clonedObj.getRows("AddnlReportParams");
            Boolean criteriaExists = false;
            Boolean groupByExists = false;
            while (it.hasNext()) {
                Row temp = it.next();
                Object key = temp.get("KEYCOLUMN");
                if (key.equals("moduleId")) {
                    temp.set("VALUECOLUMN", moduleId);
                    obj.updateRow(temp);
                } else if (key.equals("selectedColumns")) {
                    temp.set("VALUECOLUMN", selectedColumns);
                    obj.updateRow(temp);
                } else if (key.equals("criteria")) {
                    criteriaExists = true;
                    // A null criteria removes the stored row; groupBy follows the same rule.
                    if (criteria != null) {
                        temp.set("VALUECOLUMN", criteria);
                        obj.updateRow(temp);
                    } else {
                        obj.deleteRow(temp);
                    }
                } else if (key.equals("groupBy")) {
                    groupByExists = true;
                    if (groupBy != null) {
                        temp.set("VALUECOLUMN", groupBy);
                        obj.updateRow(temp);
                    } else {
                        obj.deleteRow(temp);
                    }
                } else if (key.equals("headerSequence")) {
                    temp.set("VALUECOLUMN", headerSequence);
                    obj.updateRow(temp);
                }
            }
            // A groupBy or criteria that had no row yet is added as a new AddnlReportParams row
            // under this report's ID.
            if (!groupByExists && groupBy != null) {
                Row temp = new Row("AddnlReportParams");
                temp.set("ID", reportId);
                temp.set("KEYCOLUMN", "groupBy");
                temp.set("VALUECOLUMN", groupBy);
                obj.addRow(temp);
            }
            if (!criteriaExists && criteria != null) {
                Row temp = new Row("AddnlReportParams");
                temp.set("ID", reportId);
                temp.set("KEYCOLUMN", "criteria");
                temp.set("VALUECOLUMN", criteria);
                obj.addRow(temp);
            }
            Row reportDefinition = obj.getRow("ReportDefinition");
            reportDefinition.set("NAME", reportName);
            reportDefinition.set("DESCRIPTION", reportDescription);
            obj.updateRow(reportDefinition);
            DataAccess.update(obj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns what the edit screen needs for an advanced report: name, description, saved filters
     * and grouping, module data from AdvancedReportsUtil and the saved header order with display
     * names. Non-advanced reports and failures inside the inner try give null.
     */
    public Map editAdvancedReport(String reportId) {
        CustomReportParams cusParams = new CustomReportParams();
        DataObject obj = null;
        try {
            obj = getCustomReportDetails(Long.parseLong(reportId));
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        getcustomReportParams(cusParams, obj);
        if (cusParams.advancedReports) {
            Map toRet = new HashMap();
            // groupBy and criteria are optional and are returned only when stored.
            if (cusParams.advancedReportsData.get("groupBy") != null) {
                String groupBy = cusParams.advancedReportsData.get("groupBy").toString();
                toRet.put("selectedGroupBy", groupBy);
            }
            if (cusParams.advancedReportsData.get("criteria") != null) {
                String criteria = cusParams.advancedReportsData.get("criteria").toString();
                toRet.put("selectedFilters", criteria);
            }

            // moduleId, selectedColumns and headerSequence are read without a null check, so every
            // advanced report must have them.
            String moduleId = cusParams.advancedReportsData.get("moduleId").toString();
            String selectedColumns = cusParams.advancedReportsData.get("selectedColumns").toString();
            String headerSequence = cusParams.advancedReportsData.get("headerSequence").toString();
            try {
                Row reportDefinitionRow = obj.getRow("ReportDefinition");
                toRet.put("reportName", reportDefinitionRow.get("NAME"));
                toRet.put("reportDescription", reportDefinitionRow.get("DESCRIPTION"));

                Map selectedColumnsData = new HashMap();
                // selectedColumns is a JSON object from component ID strings to arrays of column
                // names, converted to a map keyed by Integer.
                JSONObject selectedCols = new JSONObject(selectedColumns);
                Iterator keys = selectedCols.keys();
                while (keys.hasNext()) {
                    Integer componentId = Integer.parseInt(keys.next().toString());
                    List columnNames = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedCols.get(componentId.toString()));
                    selectedColumnsData.put(componentId, columnNames);
                }
                AdvancedReportsUtil advUtil = new AdvancedReportsUtil();
                Module moduleData = new Module();
                // moduleData is handed to getModuleData here and its componentData is read below,
                // so this call must come first.
                toRet.putAll(advUtil.getModuleData(moduleId, selectedColumnsData, moduleData));

                List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
                List headersToRet = new ArrayList(); //only adding headers to be selected & also getting their public key name
                // Only headers whose table ID and column name are both found in moduleData are
                // kept, each enriched with its localized displayName, isSelected true and its
                // columnId.
                for (Object headerDataMap : headerSeq) {
                    Map headersMap = (Map) headerDataMap;
                    String tableId = headersMap.get("tableId").toString();
                    String columnName = headersMap.get("value").toString();
                    //TODO handle this code if tableID not present in moduleData componentData
                    if (moduleData.componentData.containsKey(Integer.parseInt(tableId))) {
                        if (moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)) {
                            headersMap.put("displayName", NmsUtil.GetString(moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName));
                            headersMap.put("isSelected", "true");
                            headersMap.put("columnId", moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).columnID);
                            headersToRet.add(headersMap);
                        } else {
                            //TODO handle this code if columnName not present in moduleData componentData
                            OpManagerLogger.printLog(3, "Column Name not found in the inventory Properties Object , hence not adding in headers : ");
                        }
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
     * Runs an advanced report through AdvancedReportsUtil. With a request carrying totalrows,
     * pagination settings are passed, page defaulting to 1 and rows to 50; getColumnDetails=true
     * asks for column details only. A non-advanced report or an exception returns an empty map.
     */
    public Map getAdvancedReportData(CustomReportParams cusParams, String userName, HttpServletRequest request) {
        Map advReportData = new HashMap();
        try {
            if(cusParams.advancedReports){
                AdvancedReportsUtil advancedReportsUtil = null;
                Properties paginationProps = null;
                boolean getOnlyColumnDetails = false;
                if(request!=null){
                    String totalrows = request.getParameter("totalrows");
                    if (totalrows != null) {
                        paginationProps = new Properties();
                        paginationProps.put("page", request.getParameter("page") != null ? request.getParameter("page") : "1");
                        // records and total are appended to an empty string, so a missing
                        // parameter is stored as the text null.
                        paginationProps.put("records", request.getParameter("records") + "");
                        paginationProps.put("totalrows", totalrows);
                        paginationProps.put("rows", request.getParameter("rows") != null ? request.getParameter("rows") : "50");
                        paginationProps.put("total", request.getParameter("total") + "");
                    }
                    getOnlyColumnDetails = "true".equalsIgnoreCase(request.getParameter("getColumnDetails"));
                    advancedReportsUtil = new AdvancedReportsUtil(paginationProps, getOnlyColumnDetails);
                } else {
                    advancedReportsUtil = new AdvancedReportsUtil();
                }
                advReportData = advancedReportsUtil.generateReport(cusParams,userName, null);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, " [CustomReportUtil][getAdvancedReportData] Exception occured in getting Advnaced Report", e);
        }
        
        return advReportData;
    }

    /**
     * Lists every advanced report with ReportId, Name and Description; an empty table or a failing
     * lookup gives an empty list.
     */
    public List getAllAdvancedReports() {
        ArrayList list = new ArrayList();
        try {
            DataObject obj = DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "TYPE"), advReportType, 0));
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
        } catch (Exception ex) {
            ex.printStackTrace();
            return list;
        }
    }

    /**
     * Exports the VPN summary table to PDF through the export page with a 1400-pixel viewport, no
     * margin and 99.8 dpi. data and header are embedded as JSON literals next to localized
     * sub-grid headers, and the result is the output file's path, or null on any exception.
     */
    public String generateVPNReport(JSONArray data, JSONArray header, File file) {
        try {
            double canvasWidth = 1400.0;
            double canvasHeight = 250.0;
            double pdfMargin = 0;
            boolean plotOnly = false;
            String type = "pdf";
            File outFile;
            // Sub-grid column titles, in the order exportVPNSummaryReport receives them as
            // subGridHeader.
            List subGrid = new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.report.nutanix.header.host.name"), NmsUtil.GetString("webclient.opm.report.tunnelStatus"), NmsUtil.GetString("webclient.opm.report.encryption"), NmsUtil.GetString("webclient.opm.report.hashing"), NmsUtil.GetString("Rx Traffic"), NmsUtil.GetString("Tx Traffic"), NmsUtil.GetString("webclient.opm.report.since")));
            JSONArray subGridHeader = APIUtil.getInstance().listToJSONArray(subGrid);

            // A null file means a temporary vpnReport file in exportLocation, deleted on exit.
            if (file == null) {
                outFile = File.createTempFile("vpnReport", "temp." + type, exportLocation);
                outFile.deleteOnExit();
            } else {
                outFile = file;
            }

            CustomExport ce = new CustomExport();
            ce.addViewPortWidth((int) canvasWidth);
            double dpi = 99.8;
            double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
            double length = 20.0;
            PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
            pdfConfig.addMargin(pdfMargin);
            ce.addPdfParams(pdfConfig);
            String port = NmsUtil.getWebServerPort();
            String protocol = NmsUtil.getProtocolName() + "://";
            String aliasHostName = "";
            if (hostName == null || hostName.trim().isEmpty()) {
                aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } else {
                aliasHostName = hostName;
            }
            aliasHostName = aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;
            String url = protocol + aliasHostName + ":" + port + "/apiclient/fluidicv2/export.html";
            String time = ReportUtil.getInstance().formatDefaultTime(new Date());

            // The script declares jsonData, genString, repHeader, header and subGridHeader, then
            // calls exportVPNSummaryReport with them by name.
            String function = "var jsonData =" + data + "; var genString = " + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + "; var repHeader = " + toJSString(NmsUtil.GetString("webclient.opm.reports.vpnSummary")) + "; var header =" + header + "; var subGridHeader =" + subGridHeader + "; exportVPNSummaryReport( jsonData, genString, repHeader, header, subGridHeader)";

            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(url);
            ce.addOutType(type);
            ce.addJSExecution(null, function);
            ce.addWaitFor("window.canvasLoded");
            ce.addMaxWaitingTimeForCondition(50000);

            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exports a device dependency tree to PDF with the export tool's default page settings. The
     * header is the localized dependency-details text, prefixed by scheduleName and a dash when
     * one is given. Returns the temporary file's path, or null on any exception.
     */
    public String generateTreeViewPDFFile(JSONArray data, String scheduleName) {
        try {
            String type = "pdf";
            File outFile;

            outFile = File.createTempFile("treeview", "temp." + type, exportLocation);
            outFile.deleteOnExit();

            CustomExport ce = new CustomExport();
            String port = NmsUtil.getWebServerPort();
            String protocol = NmsUtil.getProtocolName() + "://";
            String aliasHostName = "";
            if (hostName == null || hostName.trim().isEmpty()) {
                aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } else {
                aliasHostName = hostName;
            }
            aliasHostName = aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;
            String url = protocol + aliasHostName + ":" + port + "/apiclient/fluidicv2/export.html";
            String time = ReportUtil.getInstance().formatDefaultTime(new Date());

            String function = "var jsonData =" + data + "; var genString = " + toJSString(NmsUtil.GetString("webclient.reports.ataglance.genat") + "  " + time) + "; var repHeader = " + toJSString((scheduleName != null ? scheduleName + " - " : "") + NmsUtil.GetString("webclient.reports.downtime.treeview.dependencydetails")) + "; exportDevDependencyTreePDF( jsonData, genString, repHeader)";

            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(url);
            ce.addOutType(type);
            ce.addJSExecution(null, function);
            ce.addWaitFor("window.canvasLoded");
            ce.addMaxWaitingTimeForCondition(50000);

            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an invoice PDF from the MSP-bill-pdf page with the same page settings as the VPN
     * report, embedding both JSON objects and calling generateMSPBill. Unlike the other exports,
     * failures propagate to the caller.
     */
    public String generateInvoiceBillPDF(JSONObject billDetailsText, JSONObject billDetailsValue) throws Exception {
        double canvasWidth = 1400.0;
        double canvasHeight = 250.0;
        double pdfMargin = 0;
        boolean plotOnly = false;
        String type = "pdf";
        File outFile;
        outFile = File.createTempFile("msp_invoice_bill_", "." + type, exportLocation);
        outFile.deleteOnExit();

        CustomExport ce = new CustomExport();
        ce.addViewPortWidth((int) canvasWidth);
        double dpi = 99.8;
        double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
        double length = 20.0;
        PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
        pdfConfig.addMargin(pdfMargin);
        ce.addPdfParams(pdfConfig);
        String port = NmsUtil.getWebServerPort();
        String protocol = NmsUtil.getProtocolName() + "://";
        String aliasHostName = "";
        if (hostName == null || hostName.trim().isEmpty()) {
            aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } else {
            aliasHostName = hostName;
        }
        aliasHostName = aliasHostName.endsWith(".") ? aliasHostName.substring(0, aliasHostName.length() - 1) : aliasHostName;
        String url = protocol + aliasHostName + ":" + port + "/apiclient/fluidicv2/MSP-bill-pdf.html";

        String function = "var billDetailsText = " + billDetailsText + "; var billDetailsValue = " + billDetailsValue + "; generateMSPBill(billDetailsText, billDetailsValue)";

        ce.addFileName(outFile.getAbsolutePath());
        ce.addURL(url);
        ce.addOutType(type);
        ce.addJSExecution(null, function);
        // Waits on window.canvasLoaded, a different name from the canvasLoded flag used with
        // export.html; it must match the flag this page assigns.
        ce.addWaitFor("window.canvasLoaded");
        ce.addMaxWaitingTimeForCondition(50000);
        
        File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
        return exportedFile.getAbsolutePath();
    }
}
