/*
 * Builds the data, chart images and files behind scheduled monitoring reports. A typical run looks
 * up a schedule's rows with parameterised SQL and resolves the managed object (interface or
 * device) and its time period. It then asks chart helpers for images or series and hands the
 * result to a PDF or spreadsheet writer, after which the written file goes to the schedule sender.
 * Interface paths share getInterfaceProps, which flattens one interface into Properties keys that
 * the at-a-glance, bandwidth and XLS code read back. Most single-row lookups go through
 * executePreparedQuery, which yields the first row or null; the remaining methods supply option
 * lists for schedule forms and remove schedule rows when devices are deleted.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfAtAGlanceReports;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.AtAGlanceReportImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ScheduleReportUtil {

    /**
     * PDF writer used by the interface and custom-report paths; generateProcessMonGraph and
     * generateGraphPDF create their own local PDFUtil instead of using this one.
     */
    PDFUtil pdfUtil = new PDFUtil();
    /**
     * Used for the date-formatted suffix in report directory and file names and for sendType,
     * which receives each finished file's directory, path and byte length.
     */
    ScheduleReports schedRep = new ScheduleReports();
    /**
     * Holds the instance handed out by getInstance; it is created lazily on the first call and
     * kept for the life of the class.
     */
    private static ScheduleReportUtil intfUtil = null;

    /**
     * Returns the shared instance. generateIntfReport does not use it and builds a fresh
     * ScheduleReportUtil for its helper calls.
     */
    public static ScheduleReportUtil getInstance() {

        if (intfUtil == null) {
            intfUtil = new ScheduleReportUtil();
        }
        return intfUtil;
    }

    /**
     * Builds area-chart images for one interface over the window in timeProps, where startTime and
     * endTime are numeric strings and title is the period label. The result carries the images
     * plus intfDisplayName, title, InterfaceCategory and a localized details map under "Details".
     * When request is non-null, interface attributes are copied into request attributes, and
     * reportAvailable starts as "false" and becomes "true" only after charts are produced. When
     * storage has no rows for the window, only the three label keys come back, so callers must
     * cope with missing image keys.
     */
    public Properties getAtAGlanceImagesInProperties(String intfName, Properties timeProps, HttpServletRequest request) {
        Properties props = getInterfaceProps(intfName);
        Long type = new Long(props.getProperty("type"));
        // The physical media type stored by getInterfaceProps picks WAN or LAN; that category also
        // selects which XML report definition is read before charting.
        String interfaceCat = IntfTemplatesDBUtil.getInstance().isWANType(type) ? "WAN" : "LAN";
        String intfDisplayName = props.getProperty("intfDisplayName");
        String startTime = null;
        String endTime = null;
        String title = null;
        long l1 = 0l;
        long l2 = 0l;

        // A missing or non-numeric time leaves l1 and l2 at 0 after logging, so the storage fetch
        // below runs over a zero-length window at the epoch instead of aborting.
        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            l1 = Long.parseLong(startTime);
            l2 = Long.parseLong(endTime);
        } catch (Exception e) {
            System.err.println("Exception in parsing custom date for Interface Custom graph : ET");
            e.printStackTrace();
        }

        if (request != null) {

            request.setAttribute("CircuitID", props.getProperty("CircuitID"));
            request.setAttribute("IfName", props.getProperty("IfName"));
            request.setAttribute("IfAlias", props.getProperty("IfAlias"));
            request.setAttribute("IfDesc", props.getProperty("IfDesc"));
            request.setAttribute("InterfaceDisplayName", intfDisplayName);
            request.setAttribute("InSpeed", props.getProperty("InSpeed"));
            request.setAttribute("OutSpeed", props.getProperty("OutSpeed"));
            request.setAttribute("IfIndex", props.getProperty("IfIndex"));
            request.setAttribute("name", props.getProperty("name"));
            request.setAttribute("InterfaceCategory", interfaceCat);
            request.setAttribute("InterfaceName", intfName);
            request.setAttribute("InterfaceDisplayName", props.getProperty("intfDisplayName"));
            request.setAttribute("reportAvailable", "false");

        }
        LinkedHashMap intfMap = null;
        try {
            // Rows for the interface's moID between l1 and l2. An exception here is only logged
            // and leaves intfMap null, which then goes on to the chart call rather than the early
            // return.
            intfMap = IntfAtAGlanceReports.getInstance().fetchInterfaceDataFromStorageTables(new Long(props.getProperty("moID")), l1, l2);
            if (intfMap == null || intfMap.isEmpty()) {
                Properties imgProp = new Properties();
                imgProp.setProperty("intfDisplayName", props.getProperty("intfDisplayName"));
                imgProp.setProperty("title", title);
                imgProp.setProperty("InterfaceCategory", interfaceCat);
                return imgProp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Report definitions for the WAN or LAN category decide which series the chart util draws
        // from intfMap.
        LinkedHashMap intfReportMap = IntfAtAGlanceReports.getInstance().getReportDataFromXml(interfaceCat);

        // The unformatted speed strings ifinspeed and ifoutspeed go to the chart util, while the
        // formatted InSpeed and OutSpeed are kept for the details table further down.
        Properties imgProp = new OpManagerChartUtil().generateIntfAreaCharts(intfMap, intfReportMap, null, null, props.getProperty("ifinspeed"), props.getProperty("ifoutspeed"), false);
        imgProp.setProperty("intfDisplayName", props.getProperty("intfDisplayName"));
        imgProp.setProperty("title", title);
        imgProp.setProperty("InterfaceCategory", interfaceCat);

        if (request != null) {
            request.setAttribute("reportAvailable", "true");
        }

        // Insertion order fixes the row order of the details table, and the keys are already
        // localized labels, so the map renders directly as label and value pairs.
        Map intfHeaders = new LinkedHashMap();
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), props.getProperty("name"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), props.getProperty("IfName"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), props.getProperty("IfDesc"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifalias"), props.getProperty("IfAlias"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), props.getProperty("InSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), props.getProperty("OutSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), props.getProperty("IfIndex"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), props.getProperty("CircuitID"));
        // Stored with put because the value is a Map; getProperty("Details") would return null, so
        // readers must use get.
        imgProp.put("Details", intfHeaders);
        return imgProp;
    }

    /**
     * Returns chart data rather than images for one interface over the timeProps window. There are
     * three outcomes: null when storage has no rows, the fetched map itself when it carries an
     * "error" key, or a map holding labels, repType 7, graphData and the localized "Details" map.
     * A time parse failure is logged and leaves the window at 0 to 0.
     */
    public Map getIntfAtAGlanceReportData(String intfName, Properties timeProps, boolean isGraphView) {

        Properties props = getInterfaceProps(intfName);
        Long type = new Long(props.getProperty("type"));
        String interfaceCat = IntfTemplatesDBUtil.getInstance().isWANType(type) ? "WAN" : "LAN";
        String intfDisplayName = props.getProperty("intfDisplayName");
        String startTime = null;
        String endTime = null;
        String title = null;
        long l1 = 0l;
        long l2 = 0l;

        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            l1 = Long.parseLong(startTime);
            l2 = Long.parseLong(endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedHashMap intfMap = null;
        try {
            // isGraphView is handed straight to the storage fetch. An exception here is only
            // logged, leaving intfMap null for the chart call below.
            intfMap = IntfAtAGlanceReports.getInstance().fetchInterfaceDataFromStorageTables(new Long(props.getProperty("moID")), l1, l2, isGraphView);
            if (intfMap == null || intfMap.isEmpty()) {
                return null;
            } else if (intfMap.get("error") != null) {
                return intfMap;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedHashMap intfReportMap = IntfAtAGlanceReports.getInstance().getReportDataFromXml(interfaceCat);
        Map chartDataMap = new HashMap();
        Map graphData = new OpManagerChartUtil().getIntfAtAGlanceReportChartMap(intfMap, intfReportMap, props.getProperty("ifinspeed"), props.getProperty("ifoutspeed"));
        chartDataMap.put("intfDisplayName", props.getProperty("intfDisplayName"));
        chartDataMap.put("title", title);
        chartDataMap.put("InterfaceCategory", interfaceCat);
        // 7 is the same report type ID that getScheduleNameVsID maps to the at-a-glance report
        // label.
        chartDataMap.put("repType", 7);
        chartDataMap.put("graphData", graphData);

        Map intfHeaders = new LinkedHashMap();
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), props.getProperty("name"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), props.getProperty("IfName"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), props.getProperty("IfDesc"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifalias"), props.getProperty("IfAlias"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), props.getProperty("InSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), props.getProperty("OutSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), props.getProperty("IfIndex"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), props.getProperty("CircuitID"));
        chartDataMap.put("Details", intfHeaders);

        return chartDataMap;
    }

    /**
     * Public form without a request; the request parameter of the private overload is not read in
     * its body.
     */
    public Properties getInterfaceProps(String intfName) {
        return getInterfaceProps(intfName, null);
    }

    /**
     * Looks up the object by name and flattens it into string properties. For an SnmpInterface it
     * fills the media type, formatted and raw in and out speeds, index, description, name, circuit
     * ID, parent device name and alias, and sets deviceType to "interface". For any other object
     * the type is "1" and the interface fields stay null. Properties rejects null values, so the
     * setProperty calls below rely on the SnmpInterface branch having filled them; callers pass
     * interface names.
     */
    private Properties getInterfaceProps(String intfName, HttpServletRequest request) {
        ManagedObject intfObj = null;
        String intfDisplayName = null;
        try {
            // The name must resolve. A failed lookup is only logged, and the next line then
            // dereferences intfObj.
            intfObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Long moid = new Long(intfObj.getMoID());
        String type = null;
        String inSpeed = null;
        String outSpeed = null;
        String ifIndex = null;
        String ifDesc = null;
        String ifName = null;
        String rxBandwidth = null;
        String txBandwidth = null;
        String circuitId = null;
        String deviceName = null;
        String ifAlias = null;
        Properties reportProp = new Properties();

        if (intfObj instanceof SnmpInterface) {
            SnmpInterface snmpIntf = (SnmpInterface) intfObj;
            // Stored as a string and parsed back to a Long by the at-a-glance methods to choose
            // WAN or LAN.
            type = String.valueOf(snmpIntf.getPhysMedia());
            // Formatted speeds are for display (InSpeed and OutSpeed); the raw numbers on the
            // following lines feed the charts (ifinspeed and ifoutspeed).
            rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
            txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
            inSpeed = snmpIntf.getIfSpeedIn() + "";
            outSpeed = snmpIntf.getIfSpeedOut() + "";
            ifIndex = String.valueOf(snmpIntf.getIfIndex());
            ifDesc = snmpIntf.getIfDescr();
            ifName = snmpIntf.getIfName();
            circuitId = ((SnmpInterface) snmpIntf).getIfCircuitID();
            deviceName = snmpIntf.getParentNode();
            reportProp.setProperty("deviceType", "interface");
            ifAlias = snmpIntf.getIfAlias();

        } else {
            type = "1";
        }

        reportProp.setProperty("InSpeed", rxBandwidth);
        reportProp.setProperty("OutSpeed", txBandwidth);
        reportProp.setProperty("ifinspeed", inSpeed);
        reportProp.setProperty("ifoutspeed", outSpeed);
        reportProp.setProperty("moID", intfObj.getMoID() + "");

        // Empty or missing text fields become "-" so report tables show a placeholder instead of a
        // blank cell or a null value.
        if (ifName == null || ifName.equals("")) {
            ifName = "-";
        }

        if (ifDesc == null || ifDesc.equals("")) {
            ifDesc = "-";
        }
        if (circuitId == null || circuitId.equals("")) {
            circuitId = "-";
        }
        if (ifAlias == null || ifAlias.equals("")) {
            ifAlias = "-";

        }
        // The parent device's display name, looked up from its internal name, is what reports show
        // under "name".
        String dispName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
        intfDisplayName = intfObj.getDisplayName();

        reportProp.setProperty("IfName", ifName);
        reportProp.setProperty("IfAlias", ifAlias);
        reportProp.setProperty("name", dispName);
        reportProp.setProperty("CircuitID", circuitId);
        reportProp.setProperty("IfIndex", ifIndex);
        reportProp.setProperty("IfDesc", ifDesc);
        reportProp.setProperty("intfDisplayName", intfDisplayName);
        reportProp.setProperty("type", type);
        return reportProp;
    }

    /**
     * Builds the bandwidth chart and the availability image for one interface. It returns the
     * interface Properties extended with title, ImagePath, stateHistoryProps when history exists,
     * and ImgProp when graph data exists. It returns null only when the object lookup or
     * availability call throws. out and isPWriterNeeded are passed unchanged to the graph util;
     * when request is non-null, its session is passed too and display attributes are copied into
     * the request.
     */
    public Properties getBandWidthReportImages(String intfName, Properties timeProps, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {

        Properties intfProps = getInterfaceProps(intfName);
        String startTime = null;
        String endTime = null;
        String title = null;
        long l1 = 0l;
        long l2 = 0l;
        TimeObject timeQuery = null;

        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            l1 = Long.parseLong(startTime);
            l2 = Long.parseLong(endTime);
            // timeQuery is an object stored with put, so it is read with get; when it is absent,
            // null goes to the availability calls.
            timeQuery = (TimeObject) timeProps.get("timeQuery");
            LinkedList stateHistoryProps = (LinkedList) AvailRepGenerator.getInstance().getStateHistoryProps(intfProps.getProperty("moID"), timeQuery);
            // Stored only when non-null because Hashtable put rejects null values;
            // generateIntfReport reads this key back for the outage table.
            if(stateHistoryProps!=null)
            {
            intfProps.put("stateHistoryProps", stateHistoryProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ManagedObject intfObj = null;

        String availImagePath = null;
        try {
            intfObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
            availImagePath = AvailRepGenerator.getInstance().getAvailabilityForAvailPopUp(Long.parseLong(intfProps.getProperty("moID")), null, null, null, timeQuery);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other failures in this method, this one abandons the whole result.
            return null;
        }

        // Chart settings as strings: pixel width and height, the window bounds and the history
        // flag, plus a localized y-axis label.
        Hashtable graphHash = new Hashtable();
        graphHash.put("inSpeedlong", intfProps.getProperty("ifinspeed"));
        graphHash.put("outSpeedlong", intfProps.getProperty("ifoutspeed"));
        graphHash.put("startTimeString", l1 + "");
        graphHash.put("endTimeString", l2 + "");
        graphHash.put("Width", "600");
        graphHash.put("Height", "250");
        graphHash.put("HistoryReport", "true");
        graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        intfProps.setProperty("title", title);
        intfProps.setProperty("ImagePath", availImagePath);
        Properties imgProp = null;
        Properties prop = null;
        // When the server parameter EXACT_MIN_MAX is "true", the max and min variant is used and
        // titles grows from 3 to 7 names. The titles must line up with the series the util
        // returns, because the same array is passed on to getIntfAreaGraph.
        String exactMinMax = NmsUtil.getParameter("EXACT_MIN_MAX");
        boolean isExactMinMax = exactMinMax != null && exactMinMax.equals("true");
        String[] titles;
        if (isExactMinMax) {
            titles = new String[]{"InTraffic", "OutTraffic", "Total", "InTrafficMax", "InTrafficMin", "OutTrafficMax", "OutTrafficMin"};
            // Each column is octets times 8 times 1000 divided by DELTATIME, rounded to two
            // places. For example, 1250000 in-octets with DELTATIME 10000 gives
            // 1250000*8*1000/10000 = 1000000. The third column applies the same formula to in plus
            // out octets.
            prop = IntfTemplatesDBUtil.getInstance().bandwidthGraphProperties(new Long(intfProps.getProperty("moID")), null, null, "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)", titles, l1, l2, false, false, true, false, timeProps.get("timeWindow") + "");
        } else {
            titles = new String[]{"InTraffic", "OutTraffic", "Total"};
            prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(new Long(intfProps.getProperty("moID")), null, null, "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)", titles, l1, l2, false, false, true, false, timeProps.get("timeWindow") + "");
        }
        // An empty result means no rows for the window, so no image is built and ImgProp stays
        // absent.
        if (!prop.isEmpty()) {
            try {
                HttpSession session = null;
                if (request != null) {
                    session = request.getSession();
                }

                imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(new Long(intfProps.getProperty("moID")), titles, out, session, graphHash, prop, isPWriterNeeded, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            intfProps.put("ImgProp", imgProp);
        }

        // Values for the page rendering the report. FileStr and ImagePath are set only when an
        // image was produced.
        if (request != null) {

            request.setAttribute("InterfaceName", intfName);
            request.setAttribute("deviceName", intfName);
            request.setAttribute("InterfaceDisplayName", intfProps.getProperty("intfDisplayName"));
            request.setAttribute("name", intfProps.getProperty("name"));
            request.setAttribute("CircuitID", intfProps.getProperty("CircuitID"));
            request.setAttribute("InSpeed", intfProps.getProperty("InSpeed"));
            request.setAttribute("OutSpeed", intfProps.getProperty("OutSpeed"));
            request.setAttribute("IfName", intfProps.getProperty("IfName"));
            request.setAttribute("IfIndex", intfProps.getProperty("IfIndex"));
            request.setAttribute("IfDesc", intfProps.getProperty("IfDesc"));
            request.setAttribute("IfAlias", intfProps.getProperty("IfAlias"));
            request.setAttribute("title", timeProps.getProperty("title"));

            if (imgProp != null) {
                request.setAttribute("FileStr", imgProp.getProperty("FileStr"));
                request.setAttribute("ImagePath", availImagePath);
            }
        }
        return intfProps;
    }

    /**
     * Writes a process statistics PDF named after procName and the schedule's formatted date into
     * the schedule's report directory, then passes the path and file length to sendType. Any
     * failure is logged and nothing is sent.
     */
    public void generateProcessMonGraph(Properties imgProp, String scheduleName, String scheduleID, String procName) {
        try {
            PDFUtil pdfUtil = new PDFUtil();

            String dirName = createReportDir(scheduleID, scheduleName);
            String fName = "ProcossMonitor_" + procName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
            String fileName = dirName + File.separator + fName;
            pdfUtil.getProcessStatisticsGraphPDF(fileName, imgProp);
            File file = new File(fileName);
            // File.length is 0 when the PDF was not written, so the sender is told about an empty
            // file rather than skipped.
            schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate PDF." + exp.getMessage());
            exp.printStackTrace();
        }

    }

    /**
     * Loads the schedule row joined with the process and its host device, then builds zoom graph
     * details for the process over the schedule's period. A format starting with "XLS" (which
     * covers both XLS and XLSMERGE) sends a spreadsheet through generateAndSendXLS; anything else,
     * including a missing format, produces a PDF. Only the first joined row is used. With no
     * matching row scheduleProps is null, and its first use throws inside the try, so the failure
     * is only logged.
     */
    public void generateProcessMonReports(String scheduleID) {
        // The sr.SCHEDULEID=? test sits in the last join's ON clause; with inner joins it
        // restricts the rows just as a WHERE clause would.
        String query = "select sm.MOID , srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat, mo.DISPLAYNAME "
                + "from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID "
                + "INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID "
                + "INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID "
                + "INNER JOIN ProcessDetails pd ON pd.ID=sm.MOID "
                + "INNER JOIN ManagedObject mo on mo.MOID=pd.DEVICEID "
                + "AND sr.SCHEDULEID=?";

        // The keys given to the returned Properties, in select-list order; the positions matter,
        // not the database column names.
        String[] columns = {"moid", "timePeriod", "scheduleName", "reportFormat", "displayName"};
        Properties scheduleProps = executePreparedQuery(query, columns, Long.valueOf(scheduleID));
        try {
            Properties imgProp = new OpManagerChartUtil().getProcessZoomGraphDetails(new Long(scheduleProps.getProperty("moid")), scheduleProps.getProperty("timePeriod"), null, null, false);
            if (scheduleProps.getProperty("reportFormat") != null && scheduleProps.getProperty("reportFormat").startsWith("XLS")) {
                Properties xlsProps = new Properties();
                xlsProps.put("imgProp", imgProp);
                xlsProps.put("nameOfTheMO", scheduleProps.getProperty("displayName"));
                xlsProps.put("deviceDisplayName", scheduleProps.getProperty("displayName"));
                xlsProps.put("requestid", "process");
                xlsProps.put("domainRange", scheduleProps.getProperty("timePeriod"));
                xlsProps.put("scheduleName", scheduleProps.getProperty("scheduleName"));
                xlsProps.put("graphName", "ProcessMonitor");
                xlsProps.put("title", NmsUtil.GetString("webclient.devices.snapshot.processmonitor.graph.title") + " " + imgProp.get("title"));
                generateAndSendXLS(xlsProps, scheduleID);
            } else {
                generateProcessMonGraph(imgProp, scheduleProps.getProperty("scheduleName"), scheduleID, scheduleProps.getProperty("displayName"));
            }
        } catch (Exception pro) {
            pro.printStackTrace();
            System.out.println(" Unable to geneate Process Monitor Report.");
        }
    }

    /**
     * Collects the schedule's graph settings and then writes either a spreadsheet or a chart PDF.
     * Any failure along the way, including missing schedule data, is logged and nothing is sent.
     */
    public void generateMonitorsGraph(String scheduleID, int scheduleRepType) {
        try {
            Properties graphProps = getGraphDetails(scheduleID, scheduleRepType);
            if (graphProps.getProperty("reportFormat") != null && graphProps.getProperty("reportFormat").startsWith("XLS")) {
                generateGraphXLS(graphProps, scheduleID);
            } else {
                Properties chartProps = generateChartsFor(graphProps);
                generateGraphPDF(graphProps.getProperty("scheduleName"), scheduleID, graphProps.getProperty("graphName"), chartProps);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            System.out.println("Unable to generate PDF report.");
        }
    }

    /**
     * Writes a spreadsheet for one monitor graph. For the responsetime and packet_loss graphs and
     * the router snapshot it uses the service response graph and tags the data "device". Otherwise
     * it builds a custom graph from the device's instances and tags it "DynamicGraph". The title
     * "<graph> of <device display name>" is set before any chart work. With zero instances, data
     * and requestid are not set, but the spreadsheet is still generated and sent. A null instance
     * list throws, so nothing is sent.
     */
    public void generateGraphXLS(Properties props, String scheduleID) {
        String graphName = props.getProperty("graphName");
        String snapshot = props.getProperty("snapshot");
        Properties chartProps = null;
        int requestid = 102;
        String deviceName = OpManagerDBUtil.getInstance().getDisplayName(props.getProperty("nameOfTheMO"));
        String title = graphName + " of " + deviceName;
        props.put("title", title);
        try {
            String userName = ITOMAAAUtil.getSuperAdminUserName();
            if (!(graphName.equalsIgnoreCase("responsetime") || graphName.equalsIgnoreCase("packet_loss")
                    || (snapshot != null && snapshot.equalsIgnoreCase("RouterSnapshot")))) {

                Vector v = DataCollectionForDevice.getInstance().getInstanceForDevice(props);
                new Properties();
                ArrayList messages = new ArrayList(2);

                if (v == null) {
                    throw new Exception(" Unable to get the required props.");
                }

                if (v.size() == 0) {
                    messages.add(NmsUtil.GetString("webclient.devices.graph.notassign"));
                } else {
                    // More than five instances switches the chart to ZOOM; for example, eight disk
                    // partitions give a zoom chart instead of the stored chart type.
                    if (v.size() > 5) {
                        props.setProperty("chartType", "ZOOM");
                    }

                    if (props.getProperty("chartType") != null && props.getProperty("chartType").equals("ZOOM")) {
                        chartProps = OpManagerChartUtil.getInstance().getZoomCustomGraphForInstance(props.getProperty("nameOfTheMO"), userName, props.getProperty("domainRange"), props, v, null, null);
                    } else {
                        chartProps = OpManagerChartUtil.getInstance().getCustomGraphForInstance(props.getProperty("nameOfTheMO"), userName, props.getProperty("domainRange"), props, v, null, null);
                    }
                    props.put("data", chartProps);
                    props.put("requestid", "DynamicGraph");
                }
            } else {
                chartProps = new OpManagerChartUtil().getServiceResponseGraph(props.getProperty("nameOfTheMO"), userName, requestid, props.getProperty("domainRange"), props.getProperty("Instance"), props, null, null);
                props.setProperty("requestid", "device");
                props.put("data", chartProps);
            }
            props.put("deviceDisplayName", deviceName);
            generateAndSendXLS(props, scheduleID);
        } catch (Exception exp) {
            System.out.println(" Unable to generate XLS.");
            exp.printStackTrace();
        }
    }

    /**
     * Produces the chart properties for generateMonitorsGraph, using the same graph name test as
     * generateGraphXLS, and sets GraphTitle on the result. On the custom path the helper returns
     * null when the device has no instances for the graph, and the put below then throws. That
     * exception reaches generateMonitorsGraph, which only logs it.
     */
    public Properties generateChartsFor(Properties props) throws Exception {
        String graphName = props.getProperty("graphName");
        String snapshot = props.getProperty("snapshot");
        Properties chartProps = null;
        if (!(graphName.equalsIgnoreCase("responsetime") || graphName.equalsIgnoreCase("packet_loss")
                || (snapshot != null && snapshot.equalsIgnoreCase("RouterSnapshot")))) {
            chartProps = getCustomGraphChartsForMonitors(props);
            chartProps.put("GraphTitle", chartProps.getProperty("graphName") + " of " + props.getProperty("deviceDisplayName"));
        } else {
            chartProps = generateChartsForResponseTime(props);
            boolean instanceReq = false;

            // The response-time branch relies on snapshot being set. getGraphDetailsFromDB sets it
            // whenever the graph comes from ScheduledPDInstances.
            if (!snapshot.equalsIgnoreCase("RouterSnapshot")) {
                // The pattern is "<MO name>_<Instance>_%", so for device router1 and instance HTTP
                // it matches names starting "router1_HTTP_". The outer query then reads the
                // display name of the object named by that row's PARENTKEY.
                Properties serviceNames = executePreparedQuery("select DISPLAYNAME from ManagedObject where NAME=( select PARENTKEY from ManagedObject where NAME like ?)", new String[]{"displayName"}, props.getProperty("nameOfTheMO") + "_" + props.getProperty("Instance") + "_%");
                if (serviceNames != null) {
                    props.setProperty("deviceDisplayName", serviceNames.getProperty("displayName"));
                }

                // Any instance other than Device or Packet_Loss is named in the title.
                if (!props.getProperty("Instance").equalsIgnoreCase("Device") && !props.getProperty("Instance").equalsIgnoreCase("Packet_Loss")) {
                    instanceReq = true;
                }
            }

            // For graph responsetime, instance HTTP and display name Web, the title is the
            // ResponseTime snapshot's header for responsetime followed by " - HTTP - Web". For
            // instance Device it would be the header followed by " of Web".
            chartProps.put("GraphTitle", getGraphHeader((snapshot.equals("RouterSnapshot") ? "RouterSnapshot" : "ResponseTime"), graphName) + (instanceReq ? " - " + props.getProperty("Instance") + " - " : " of ") + props.getProperty("deviceDisplayName"));
        }
        return chartProps;
    }

    /**
     * Looks through the chart entries of the named snapshot definition for one whose Name equals
     * graphName and returns its Title. When the snapshot is unknown or no entry matches, graphName
     * itself is returned.
     */
    private String getGraphHeader(String snapshotName, String graphName) {
        Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(snapshotName);
        if (chartsVect == null) {
            return graphName;
        }

        Hashtable chartProps;
        Enumeration enu = chartsVect.elements();
        while (enu.hasMoreElements()) {
            chartProps = (Hashtable) enu.nextElement();
            String chartName = (String) chartProps.get("Name");
            if (chartName.equals(graphName)) {
                return (String) chartProps.get("Title");
            }
        }

        return graphName;
    }

    /**
     * Turns the service response graph result into image properties. Three shapes are handled. A
     * String under the graph name is treated as no data ("NODATA" plus a built title). A
     * Properties under the graph name is used as it is. Otherwise a "graph" Map holds image names
     * under graph0, graph1 and so on, with the title taken from its "data" entry. Any exception is
     * logged and the properties built so far are returned.
     */
    protected Properties generateChartsForResponseTime(Properties prop) {
        Properties imageProps = new Properties();
        try {

            int requestid = 102;
            String userName = ITOMAAAUtil.getSuperAdminUserName();
            Properties graphDetails = new OpManagerChartUtil().getServiceResponseGraph(prop.getProperty("nameOfTheMO"), userName, requestid, prop.getProperty("domainRange"), prop.getProperty("Instance"), prop, null, null);

            if (graphDetails.get(prop.getProperty("graphName")) != null) {
                if (graphDetails.get(prop.getProperty("graphName")) instanceof String) {
                    imageProps.setProperty("imageFileName", "NODATA");
                    imageProps.setProperty("Title", prop.getProperty("graphName") + " of " + prop.getProperty("deviceDisplayName"));
                } else {
                    imageProps = (Properties) graphDetails.get(prop.getProperty("graphName"));

                }
            } else {
                if (graphDetails.get("graph") instanceof Map) {
                    Map map = (Map) graphDetails.get("graph");
                    Vector vec = new Vector();
                    // The bound size()-1 leaves out one entry. For a map holding graph0, graph1
                    // and data, size is 3, so indices 0 and 1 are read.
                    for (int i = 0; i < map.size() - 1; i++) {
                        String imgFileName = (String) map.get("graph" + i);
                        if (imgFileName != null) {
                            vec.add(imgFileName);
                        }
                    }

                    String[] imgFiles = new String[vec.size()];
                    for (int i = 0; i < vec.size(); i++) {
                        imgFiles[i] = new String((String) vec.get(i));
                    }
                    imageProps.put("imageFileName", imgFiles);

                    if (map.get("data") != null) {
                        Map dataProps = (Map) map.get("data");
                        Iterator dataIterator = dataProps.keySet().iterator();
                        if (dataIterator.hasNext()) {
                            // The title is the first key in the data map's iteration order.
                            imageProps.setProperty("Title", (String) dataIterator.next());
                        }
                    }
                }
            }
            try {
                imageProps.setProperty("domainRange", prop.getProperty("domainRange"));
                // Falls back to the internal MO name when no display name was resolved.
                String name = prop.getProperty("deviceDisplayName") == null ? prop.getProperty("nameOfTheMO") : prop.getProperty("deviceDisplayName");
                imageProps.setProperty("name", name);
                imageProps.setProperty("graphName", prop.getProperty("graphName"));
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return imageProps;
    }

    /**
     * Assembles everything generateMonitorsGraph needs for one schedule. It reads the schedule's
     * MO, period, name and format, computes start and end times for the period, and fetches the
     * MO's name and display name and the stored chart type. It then adds the graph-specific fields
     * from getGraphDetailsFromDB. With no schedule row it returns empty Properties. Any exception
     * inside, including a missing MO row, is rethrown as "Data Not Sufficient.".
     */
    private Properties getGraphDetails(String scheduleID, int scheduleRepType) throws Exception {
        String query = "select sm.MOID , srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat "
                + "from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID "
                + "INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID "
                + "INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID "
                + "AND sr.SCHEDULEID=?";

        // The format is read under the key repFormat and stored under reportFormat, which is the
        // key the callers test.
        String[] columns = {"moid", "timePeriod", "scheduleName", "repFormat"};
        Properties scheduleProps = new Properties();
        Properties props = executePreparedQuery(query, columns, Long.valueOf(scheduleID));
        try {
            if (props != null) {

                query = " select NAME, DISPLAYNAME from ManagedObject where MOID=?";
                columns = new String[]{"name", "displayname"};
                // A period key such as those in getTimeListVsDisplayNameMap is turned into
                // concrete start and end times.
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(props.getProperty("timePeriod"));
                Long startTime = new Long(timeProps.getProperty("startTime"));
                Long endTime = new Long(timeProps.getProperty("endTime"));
                Properties moProp = executePreparedQuery(query, columns, Long.valueOf(props.getProperty("moid")));
                scheduleProps.setProperty("domainRange", props.getProperty("timePeriod"));
                scheduleProps.setProperty("NewPeriodRanges", "true");

                String nameOfTheMO = moProp.getProperty("name");
                scheduleProps.setProperty("nameOfTheMO", nameOfTheMO);
                scheduleProps.setProperty("deviceDisplayName", moProp.getProperty("displayname"));
                String chartType = getChartTypeFromDB(scheduleID);
                scheduleProps.setProperty("scheduleName", props.getProperty("scheduleName"));
                scheduleProps.setProperty("chartType", chartType);
                scheduleProps.setProperty("reportFormat", props.getProperty("repFormat"));
                scheduleProps.setProperty("startTime", String.valueOf(startTime));
                scheduleProps.setProperty("endTime", String.valueOf(endTime));
                scheduleProps = getGraphDetailsFromDB(scheduleProps, scheduleID, scheduleRepType);
            }
            return scheduleProps;
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new Exception("Data Not Sufficient.");
        }
    }

    /**
     * Turns the stored CHARTID back into a chart type name by searching getChartMap for a matching
     * value; for example, 103 gives "LINE". It returns "AREA" when the schedule has no chart row
     * or the ID is not in the map. A non-numeric CHARTID throws NumberFormatException to the
     * caller.
     */
    private String getChartTypeFromDB(String scheduleID) throws Exception {
        String chartType = null;
        Properties chartProp = executePreparedQuery("select CHARTID from ScheduleChartIDs where SCHEDULEID=?", new String[]{"chartid"}, Long.valueOf(scheduleID));

        chartType = "AREA";
        if (chartProp != null) {
            Iterator keys = getChartMap().keySet().iterator();
            int i = 0;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                int value = ((Integer) getChartMap().get(key)).intValue();
                if (value == Integer.parseInt(chartProp.getProperty("chartid"))) {
                    chartType = key;
                    break;
                }
                i++;
            }
        }

        return chartType;
    }

    /**
     * Adds graphName and related keys for one schedule. For types other than 8 (8 is the response
     * time and packet loss report in getScheduleNameVsID), a polled-data row is preferred. Without
     * one, the instance string is split at its last hyphen into graph name and snapshot, so
     * "responsetime-RouterSnapshot" gives responsetime and RouterSnapshot, and "a-b-c" gives "a-b"
     * and "c". The instance must contain a hyphen, because lastIndexOf returns -1 otherwise and
     * substring throws.
     */
    private Properties getGraphDetailsFromDB(Properties prop, String scheduleID, int scheduleRepType) throws Exception {
        if (scheduleRepType != 8) {
            String[] columns = {"index", "oid", "graphName"};
            // The columns map to keys as NAME to index, OID to oid and POLICYNAME to graphName.
            // The subquery uses "=", so the schedule must have at most one POLLID row.
            Properties pdProp = executePreparedQuery("select NAME, OID, POLICYNAME from PolledData where ID=(select POLLID from ScheduledPDIds where SCHEDULEID=?)", columns, Long.valueOf(scheduleID));

            if (pdProp == null) {
                columns = new String[]{"instance"};
                pdProp = executePreparedQuery("select INSTANCE from  ScheduledPDInstances where SCHEDULEID=?", columns, Long.valueOf(scheduleID));
                String instance = pdProp.getProperty("instance");
                prop.setProperty("graphName", instance.substring(0, instance.lastIndexOf("-")));
                prop.setProperty("snapshot", instance.substring(instance.lastIndexOf("-") + 1, instance.length()));
            } else {
                prop.setProperty("graphName", pdProp.getProperty("graphName"));
                prop.setProperty("oid", pdProp.getProperty("oid"));

                // Only partition-wise disk graphs carry the polled-data NAME forward, as the
                // partition index.
                if (prop.getProperty("graphName").equals("PartitionWiseDiskDetails")) { //NO I18N
                    prop.setProperty("index", pdProp.getProperty("index"));
                }
            }

            Integer datatype = GraphInfoDBUtil.getInstance().getDataType(prop.getProperty("graphName"));
            String chartType = prop.getProperty("chartType") != null ? prop.getProperty("chartType") : "AREA";
            // A graph whose data type is BAR always gets a BAR chart and the SaveAbsolutes flag,
            // whatever chart type the schedule stored.
            if (datatype != null && datatype == GraphConstants.BAR) {
                chartType = "BAR";
                prop.setProperty("SaveAbsolutes", "true");
            }
            prop.setProperty("chartType", chartType);
        } else {
            // Type 8 stores the second half of the instance as Instance rather than snapshot, and
            // fixes the snapshot to ResponseTime. The display name is then replaced by that of the
            // instance's parent object when one is found.
            String[] columns = {"instance"};
            Properties pdProp = executePreparedQuery("select INSTANCE from  ScheduledPDInstances where SCHEDULEID=?", columns, Long.valueOf(scheduleID));
            String instance = pdProp.getProperty("instance");
            prop.setProperty("graphName", instance.substring(0, instance.lastIndexOf("-")));
            prop.setProperty("Instance", instance.substring(instance.lastIndexOf("-") + 1, instance.length()));
            prop.setProperty("snapshot", "ResponseTime");
            Properties nameProps = executePreparedQuery("select DISPLAYNAME from ManagedObject where NAME=( select PARENTKEY from ManagedObject where NAME like ?)", new String[]{"displayName"}, prop.getProperty("nameOfTheMO") + "_" + prop.getProperty("Instance") + "_%");
            if (nameProps != null) {
                prop.setProperty("deviceDisplayName", nameProps.getProperty("displayName"));
            }
        }

        return prop;
    }

    /**
     * Builds chart images for a monitor graph across the device's instances. It returns null when
     * the instance list is null or empty, in which case the message added to the local list goes
     * nowhere. The chart util gets a clone of prop, so keys it adds or changes on its copy do not
     * appear in prop. Shapes of the result are handled as in generateChartsForResponseTime, except
     * that the map branch sets no Title. A copy of the raw result is kept under "data" unless the
     * graph-name branch replaces imageProps.
     */
    private Properties getCustomGraphChartsForMonitors(Properties prop) {
        Vector v = DataCollectionForDevice.getInstance().getInstanceForDevice(prop);
        Properties moDetails = new Properties();
        ArrayList messages = new ArrayList(2);
        if (v != null) {
            if (v.size() == 0) {
                messages.add(NmsUtil.GetString("webclient.devices.graph.notassign"));
            } else {
                if (v.size() > 5) {
                    prop.setProperty("chartType", "ZOOM");
                }

                String userName = "";
                try {
                    userName = ITOMAAAUtil.getSuperAdminUserName();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String graphName = prop.getProperty("graphName");
                Properties graphs = (Properties) prop.clone();
                moDetails = new OpManagerChartUtil().getCustomGraphForInstance(prop.getProperty("nameOfTheMO"), userName, prop.getProperty("domainRange"), graphs, v, null, null);
                Properties chartprop = (Properties) moDetails.clone();
                Properties imageProps = new Properties();
                imageProps.put("data", chartprop);
                if (moDetails.get(prop.getProperty("graphName")) != null) {
                    if (moDetails.get(prop.getProperty("graphName")) instanceof String) {
                        imageProps.setProperty("imageFileName", "NODATA");
                        imageProps.setProperty("Title", prop.getProperty("graphName") + " of " + prop.getProperty("deviceDisplayName"));
                    } else {
                        imageProps = (Properties) moDetails.get(prop.getProperty("graphName"));

                    }
                } else {
                    if (moDetails.get("graph") instanceof Map) {
                        Map map = (Map) moDetails.get("graph");
                        Vector vec = new Vector();
                        for (int i = 0; i < map.size() - 1; i++) {
                            String imgFileName = (String) map.get("graph" + i);
                            if (imgFileName != null) {
                                vec.add(imgFileName);
                            }
                        }

                        String[] imgFiles = new String[vec.size()];
                        for (int i = 0; i < vec.size(); i++) {
                            imgFiles[i] = new String((String) vec.get(i));
                        }
                        imageProps.put("imageFileName", imgFiles);
                    }

                }
                try {
                    imageProps.setProperty("domainRange", prop.getProperty("domainRange"));
                    imageProps.setProperty("name", prop.getProperty("deviceDisplayName"));
                    // When GRAPHDETAILS has a display name for the graph, it replaces graphName in
                    // the result, and generateChartsFor uses that value in GraphTitle.
                    Properties graphNames = executePreparedQuery("select DISPLAYNAME from GRAPHDETAILS WHERE GRAPHNAME=?", new String[]{"graphName"}, prop.getProperty("graphName"));
                    imageProps.setProperty("graphName", graphNames != null ? graphNames.getProperty("graphName") : prop.getProperty("graphName"));
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return imageProps;
            }
        }
        return null;
    }

    /**
     * Writes one monitor graph PDF named "<name>_<graph>.pdf" in the schedule's directory and
     * sends it. A PDF failure is only logged, and sendType is still called, with length 0 if
     * nothing was written.
     */
    protected void generateGraphPDF(String scheduleName, String scheduleID, String graphName, Properties graphDetails) {
        try {
            PDFUtil pdfUtil = new PDFUtil();

            String dirName = createReportDir(scheduleID, scheduleName);

            String header = graphDetails.getProperty("name");
            String title = graphDetails.getProperty("graphName");
            // The character class matches the apostrophe, backslash, slash, question mark, colon,
            // asterisk, greater-than sign and vertical bar, and each match becomes "_". For
            // example, "Disk I/O:C" becomes "Disk I_O_C". The header part is not passed through
            // this replacement.
            String fullFileName = dirName + File.separator + header + "_" + graphName.replaceAll("['\\\\''/''?'':''*''>''>''|']", "_") + ".pdf";
            try {
                pdfUtil.generateMonitorGraphPDF(graphDetails, header, title, fullFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = new File(fullFileName);
            schedRep.sendType(new Long(scheduleID), dirName, fullFileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate PDF." + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Returns "<AIM_ROOT>OPMReports/<scheduleName>-<formatted date>" and creates it when it does
     * not exist. AIM_ROOT is joined to OPMReports without adding a separator. The suffix is
     * computed from scheduleID alone, so repeated calls for one schedule give the same directory.
     */
    public String createReportDir(String scheduleID, String scheduleName) throws Exception {
        String dirName = NmsUtil.AIM_ROOT + "OPMReports" + File.separator + scheduleName + "-" + schedRep.getProperDateFormat(Long.parseLong(scheduleID));
        File dfile = new File(dirName);
        if (!dfile.exists()) {
            dfile.mkdirs();
        }

        return dirName;
    }

    /**
     * Builds the schedule query for interface reports. Type 6 adds the INSTANCE column through a
     * join on ScheduledPDInstances, and type 9 adds the time window column. The columns array must
     * follow the same order as the select list; for type 9 the keys are moid, period,
     * scheduleName, reportFormat and timeWindow.
     */
    private Properties getIntfReportProps(String scheduleID, int reportType) {

        StringBuffer queryBuf = new StringBuffer("select sm.MOID, srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat ");

        if (reportType == 6) {
            queryBuf.append(", spi.INSTANCE ");
        } else if (reportType == 9) {
            queryBuf.append(",srtd.Timewindow  ");
        }

        queryBuf.append(" from ScheduleReportTypeDetails srtd INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID=sr.SCHEDULEID INNER JOIN ScheduledMOIDs sm ON sm.SCHEDULEID = sr.SCHEDULEID");

        if (reportType == 6) {
            queryBuf.append(" INNER JOIN ScheduledPDInstances spi ON sm.SCHEDULEID=spi.SCHEDULEID ");
        }

        queryBuf.append(" INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID  AND sm.SCHEDULEID=?");

        String[] columns = (reportType == 6) ? new String[]{"moid", "period", "scheduleName", "reportFormat", "instance"}
                : (reportType == 9) ? new String[]{"moid", "period", "scheduleName", "reportFormat", "timeWindow"} : new String[]{"moid", "period", "scheduleName", "reportFormat"};

        return executePreparedQuery(queryBuf.toString(), columns, Long.valueOf(scheduleID));
    }

    /**
     * Produces and sends one interface report. Type 6 (interface graph) writes a zoom graph PDF or
     * spreadsheet. Type 7 (at a glance) writes a PDF for an interface or a device. Type 9
     * (bandwidth) writes the bandwidth and outage PDF or a spreadsheet. Any other reportType
     * leaves fileName null, the File constructor then throws, and the catch logs it, so nothing is
     * sent. Nothing happens when the schedule row is missing.
     */
    public void generateIntfReport(String scheduleID, int reportType) {

        Properties scheduleProps = getIntfReportProps(scheduleID, reportType);
        if (scheduleProps != null) {
            String intfName = MODBUtil.getInstance().getMONameForId(new Long(scheduleProps.getProperty("moid")));
            ScheduleReportUtil intfUtil = new ScheduleReportUtil();
            String scheduleName = scheduleProps.getProperty("scheduleName");
            Properties props = null;
            if (reportType == 7) {
                // At-a-glance schedules can point at a device or an interface, so getDeviceProps
                // decides; the other types assume an interface.
                props = getDeviceProps(intfName);
            } else {
                props = getInterfaceProps(intfName);
            }
            try {
                String graphName = scheduleProps.getProperty("instance");
                String dirName = createReportDir(scheduleID, scheduleName);
                String fileName = null;
                Properties imgProps = null;
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(scheduleProps.getProperty("period"));
                // The period title is also stored under "Title" for readers that use that key.
                timeProps.put("Title", timeProps.get("title"));
                // The interface period is translated to an availability period and then a
                // TimeObject, which getBandWidthReportImages uses to fetch the state history.
                String availPeriod = AvailRepGenerator.getInstance().getAvailPeriodFromIntfPeriod(scheduleProps.getProperty("period"));
                TimeObject timeQuery = AvailRepGenerator.getInstance().getTimeQuery(availPeriod, null, null);
                timeProps.put("timeQuery", timeQuery);
                Hashtable graphHash = new Hashtable();
                graphHash.put("start", timeProps.getProperty("startTime"));
                graphHash.put("end", timeProps.getProperty("endTime"));
                graphHash.put("title", timeProps.getProperty("title"));
                if (scheduleProps.getProperty("timeWindow") != null) {
                    timeProps.put("timeWindow", scheduleProps.getProperty("timeWindow"));
                }
                String timeWindow = (String) scheduleProps.getProperty("timeWindow");
                // A window other than "0-24" is shown in the title; for "9-17" the title becomes
                // "<period title> Time Window  (9-17  )".
                if (timeWindow != null && !timeWindow.equals("0-24")) {
                    String tempTitle = "" + timeProps.getProperty("title");
                    tempTitle += (" Time Window  (" + timeWindow + "  )");
                    timeProps.put("title", tempTitle);
                }

                switch (reportType) {
                    case 6:
                        imgProps = new OpManagerChartUtil().getZoomGraphDetails(intfName, scheduleProps.getProperty("period"), graphHash, null, null, graphName, scheduleProps.getProperty("reportFormat"), false);
                        // The file is named "Interface_<instance>_<interface>_<date>_Report.pdf"
                        // and placed in the schedule directory.
                        fileName = dirName + File.separator + "Interface_" + graphName + "_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + "_Report.pdf";
                        if (scheduleProps.getProperty("reportFormat") != null && scheduleProps.getProperty("reportFormat").startsWith("XLS")) {
                            Properties xlsProps = new Properties();
                            xlsProps.put("data", imgProps);
                            xlsProps.put("graphName", graphName);
                            xlsProps.put("requestid", "interface");
                            if (imgProps.get("dataList") != null) {
                                xlsProps.put("dataList", imgProps.get("dataList"));
                                xlsProps.put("headers", imgProps.get("headers"));
                            }
                            xlsProps.put("scheduleName", scheduleProps.getProperty("scheduleName"));
                            xlsProps.put("deviceDisplayName", props.getProperty("name"));

                            generateAndSendXLS(xlsProps, scheduleID);
                            // Returns here because generateAndSendXLS sends its own file; falling
                            // through would also send the unused PDF path.
                            return;
                        }

                        pdfUtil.generateIntfZoomGraphPDF(imgProps, imgProps.getProperty("GraphTitle"), imgProps.getProperty("title"), fileName);
                        break;
                    case 7:
                        // Built by hand with the same layout as createReportDir, which already ran
                        // for this schedule.
                        fileName = NmsUtil.AIM_ROOT + "OPMReports" + File.separator + scheduleName + "-" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + File.separator + "At_a_Glance_Report_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
                        // deviceType is set only for SnmpInterface objects, so this branch
                        // separates interface at-a-glance from device at-a-glance.
                        if (props.getProperty("deviceType") != null) {
                            props = getInterfaceProps(intfName);
                            imgProps = intfUtil.getAtAGlanceImagesInProperties(intfName, timeProps, null);
                            Object[] obj = {imgProps.getProperty("intfDisplayName")};
                            fileName = pdfUtil.createAtAGlancePdfForInterface(MessageFormat.format(NmsUtil.GetString("webclient.devices.intftypes.ataglancefor"), obj), imgProps, imgProps.getProperty("InterfaceCategory"), imgProps.getProperty("title"), fileName);
                        } else {
                            String reTitle = timeProps.getProperty("title");
                            Long l1 = Long.parseLong(timeProps.getProperty("startTime"));
                            Long l2 = Long.parseLong(timeProps.getProperty("endTime"));
                            HashMap timeHash = new HashMap();
                            timeHash.put("StartTime", l1);
                            timeHash.put("EndTime", l2);
                            timeHash.put("StartDate", ReportUtil.getInstance().formatDefaultTime(new Date(l1)));
                            timeHash.put("EndDate", ReportUtil.getInstance().formatDefaultTime(new Date(l2)));
                            LinkedHashMap nameVsImageProps = null;
                            Hashtable interfaceProps;
                            TreeMap nameSetMap = null;
                            // The device report is assembled in this order: charts first, then
                            // snapshot graphs added to the same map, then interface data.
                            AtAGlanceReportImpl newReportImplInst = new AtAGlanceReportImpl(intfName, l1, l2, null, null, null, scheduleProps.getProperty("period"));
                            nameVsImageProps = newReportImplInst.getChart();
                            nameVsImageProps = newReportImplInst.getSnapshotGraphs(nameVsImageProps, false);
                            interfaceProps = newReportImplInst.getInterfaceData();
                            String displayNameIs = props.getProperty("displayName");
                            // With MOALIAS set to "true", the header shows the internal name after
                            // the display name, for example "Core Switch [ switch1 ]".
                            if (NmsUtil.getParameter("MOALIAS") != null && NmsUtil.getParameter("MOALIAS").equals("true")) {
                                displayNameIs += (" [ " + intfName + " ]");
                            }
                            Object args[] = {displayNameIs};
                            String ReportHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.ataglance.header"), args);
                            String generatedAt = ReportUtil.getInstance().formatDefaultTime(new java.util.Date());
                            String timePeriod = NmsUtil.GetString("webclient.reports.ataglance.reportperiod") + " " + timeProps.getProperty("title") + " " + NmsUtil.GetString("webclient.reports.ataglance.genat") + generatedAt;
                            fileName = pdfUtil.getCustomPDF(fileName, nameVsImageProps, nameSetMap, timePeriod, ReportHeader, interfaceProps);
                        }
                        break;

                    case 9:
                        // The spreadsheet form uses zoom graph data for the Interface_BandWidth
                        // graph instead of the bandwidth images used for the PDF.
                        if (scheduleProps.getProperty("reportFormat") != null && scheduleProps.getProperty("reportFormat").startsWith("XLS")) {
                            graphName = "Interface_BandWidth";
                            imgProps = new OpManagerChartUtil().getZoomGraphDetails(intfName, scheduleProps.getProperty("period"), graphHash, null, null, graphName, scheduleProps.getProperty("reportFormat"), false);
                            Properties xlsProps = new Properties();
                            xlsProps.put("data", imgProps);
                            xlsProps.put("graphName", graphName);
                            xlsProps.put("requestid", "interface");
                            if (imgProps.get("dataList") != null) {
                                xlsProps.put("dataList", imgProps.get("dataList"));
                                xlsProps.put("headers", imgProps.get("headers"));
                            }
                            xlsProps.put("scheduleName", scheduleProps.getProperty("scheduleName"));
                            xlsProps.put("deviceDisplayName", props.getProperty("name"));

                            generateAndSendXLS(xlsProps, scheduleID);
                            return;
                        }
                        // Returns the interface properties with the images, title and state
                        // history that the PDF writer needs. A null result here throws on the next
                        // reads and is caught below.
                        imgProps = intfUtil.getBandWidthReportImages(intfName, timeProps, null, null, false);
                        fileName = NmsUtil.AIM_ROOT + File.separator + "OPMReports" + File.separator + scheduleName + "-" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + File.separator + "Bandwidth-Outage Report" + "_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
                        LinkedList stateHistoryProps = (LinkedList) imgProps.get("stateHistoryProps");
                        // These labels are fixed English text, unlike the localized labels in
                        // getInterfDetailsFromImgProps.
                        Map details = new LinkedHashMap();
                        details.put("Device Name", imgProps.getProperty("name"));
                        details.put("IfName", imgProps.getProperty("IfName"));
                        details.put("Descrption", imgProps.getProperty("IfDesc"));
                        details.put("IfAlias", imgProps.getProperty("IfAlias"));
                        details.put("Rx Bandwidth", imgProps.getProperty("InSpeed"));
                        details.put("Tx Bandwidth", imgProps.getProperty("OutSpeed"));
                        details.put("Index", imgProps.getProperty("IfIndex"));
                        details.put("Circuit ID", imgProps.getProperty("CircuitID"));
                        Object args[] = {imgProps.getProperty("intfDisplayName")};
                        String header = MessageFormat.format(NmsUtil.GetString("webclient.reports.bandwidth.header"), args);

                        fileName = pdfUtil.generateIntfBWUtilPDF(imgProps, stateHistoryProps, details, header, imgProps.getProperty("title"), fileName);
                        break;
                }

                // The PDF writers return the path they wrote; its length is 0 if the file is
                // missing.
                File file = new File(fileName);
                schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * For an SnmpInterface it returns the full interface properties with deviceType "interface";
     * for any other object it returns only displayName. The name must resolve, because a failed
     * lookup is only logged and the object is dereferenced afterwards.
     */
    private Properties getDeviceProps(String deviceName) {

        ManagedObject deviceObject = null;
        Properties deviceProps = new Properties();
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            deviceObject = topoAPI.getByName(deviceName);
        } catch (Exception noMoException) {
            noMoException.printStackTrace();
        }

        if (deviceObject instanceof SnmpInterface) {
            deviceProps = getInterfaceProps(deviceName);
            deviceProps.setProperty("deviceType", "interface");
        } else {
            String displayNameIs = deviceObject.getDisplayName();
            deviceProps.setProperty("displayName", displayNameIs);
        }

        return deviceProps;
    }

    /**
     * Builds the custom report PDF for one schedule. Graph identifiers are gathered from the
     * INSTANCE rows first and then the POLLID rows. generateCustomGraphs parses every entry other
     * than "stat" as a PolledData ID. The graphs cover the period's start and end times and go
     * into "CustomReport_<date>.pdf" in the schedule directory with a header of start, end and
     * device name. Any failure is logged and nothing is sent.
     */
    public void generateCustomReportPDF(String scheduleID) {
        String graphQuery = "select INSTANCE  from ScheduledPDInstances where SCHEDULEID=?";
        try {
            Long scheduleKey = Long.valueOf(scheduleID);
            PreparedStatement stmt = ConnectionPool.getInstance().getConnection().prepareStatement(graphQuery);
            stmt.setLong(1, scheduleKey);
            ResultSet rs = null;
            List graphList = new ArrayList();
            rs = stmt.executeQuery();

            while (rs.next()) {
                graphList.add(rs.getString("INSTANCE"));
            }

            stmt = ConnectionPool.getInstance().getConnection().prepareStatement("select POLLID from ScheduledPDIds where SCHEDULEID=?");
            stmt.setLong(1, scheduleKey);
            rs = stmt.executeQuery();
            while (rs.next()) {
                graphList.add(rs.getString("POLLID"));
            }

            String[] graphNames = new String[graphList.size()];
            graphList.toArray(graphNames);
            String userName = ITOMAAAUtil.getSuperAdminUserName();

            String query = "select sm.MOID, srtd.TimePeriod, sr.SCHEDULENAME, mo.NAME, mo.DISPLAYNAME from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID INNER JOIN ManagedObject mo ON mo.MOID=sm.MOID AND sr.SCHEDULEID=?";
            String[] columns = {"moid", "timePeriod", "scheduleName", "name", "displayName"};
            // The MO's internal name drives the graph lookups, and its display name goes into the
            // graph properties and the PDF header.
            Properties scheduleProps = executePreparedQuery(query, columns, scheduleKey);

            if (scheduleProps != null) {
                String deviceName = scheduleProps.getProperty("name");

                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(scheduleProps.getProperty("timePeriod"));
                Long startTime = new Long(timeProps.getProperty("startTime"));
                Long endTime = new Long(timeProps.getProperty("endTime"));
                Map customMap = generateCustomGraphs(userName, deviceName, graphNames, scheduleProps.getProperty("timePeriod"), null, null, null, scheduleID, scheduleProps.getProperty("displayName"), String.valueOf(startTime), String.valueOf(endTime));

                Map hdrMap = new LinkedHashMap();
                hdrMap.put("start", new Date(startTime));
                hdrMap.put("end", new Date(endTime));
                hdrMap.put("deviceName", scheduleProps.getProperty("displayName"));
                String scheduleName = scheduleProps.getProperty("scheduleName");
                String dirName = createReportDir(scheduleID, scheduleName);
                String fName = "CustomReport_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
                String fileName = dirName + File.separator + fName;
                // The cast relies on generateCustomGraphs returning a TreeMap, so the graphs
                // appear in the sorted order of their titles or names.
                pdfUtil.getCustomPDF(fileName, (TreeMap) customMap, dirName, hdrMap);
                File file = new File(fileName);
                schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Renders one graph per entry in params and collects them into a TreeMap. Keys are titles or
     * graph names; values are an image file name, a Properties of zoom images, or "NODATA". "stat"
     * means response time, and every other entry is a PolledData ID resolved to its policy name.
     * When response is given, its writer goes to the chart util together with session. An
     * exception outside the per-graph try ends the loop, and the graphs collected so far are
     * returned.
     */
    public Map generateCustomGraphs(String userName, String deviceName, String[] params, String domainRange,
            HttpServletResponse response, HttpSession session, String iVal[], String scheduleID, String displayName, String startTime, String endTime) {
        Vector utilVec = new Vector();
        Properties prop = new Properties();
        prop.setProperty("NewPeriodRanges", "true");
        prop.setProperty("domainRange", domainRange);
        prop.setProperty("chartType", "AREA");
        prop.setProperty("deviceDisplayName", displayName);
        prop.setProperty("nameOfTheMO", deviceName);
        prop.setProperty("Height", "300");
        prop.setProperty("Width", "400");
        prop.setProperty("startTime", startTime);
        prop.setProperty("endTime", endTime);
        // Utilization graphs never take the interface-filter path below; they are drawn with at
        // most five instances.
        utilVec.addElement("CPUUtilization");
        utilVec.addElement("DiskUtilization");
        utilVec.addElement("PhysicalMemoryUtilization");
        utilVec.addElement("MemoryUtilization");
        utilVec.addElement("VirtualMemoryUtilization");

        Map nProp = new TreeMap();
        OpManagerChartUtil chartutil = new OpManagerChartUtil();
        PrintWriter out = null;
        try {
            if (response != null) {
                out = response.getWriter();
            }
            // Keyed by graph name and read only when a ZOOM chart has no image, to show that
            // graph's display name with "NODATA".
            Properties dataProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
            Properties graphImgProp;
            for (int i = 0; i < params.length; i++) {
                String paramter = params[i];
                if (!params[i].equalsIgnoreCase("stat")) {
                    String[] columns = {"index", "oid", "graphName"};
                    // A missing PolledData row makes pdProp null; the next line then throws and
                    // ends the loop through the outer catch.
                    Properties pdProp = executePreparedQuery("select NAME, OID, POLICYNAME from PolledData where ID=?", columns, Long.valueOf(params[i]));

                    prop.setProperty("graphName", pdProp.getProperty("graphName"));
                    prop.setProperty("oid", pdProp.getProperty("oid"));

                    if (prop.getProperty("graphName").equals("PartitionWiseDiskDetails")) { //NO I18N
                        prop.setProperty("index", pdProp.getProperty("index"));
                    }
                    paramter = prop.getProperty("graphName");
                }

                // prop is reused for every graph, so oid and index set for an earlier graph stay
                // in it unless a later one overwrites them.
                prop.setProperty("graphName", paramter);
                Vector dataVec = DataCollectionForDevice.getInstance().getInstanceForDevice(prop);
                graphImgProp = null;
                Properties dProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
                Properties repProp = getPolicyNamesVsDisplay(dProps);
                // The instance rows for this graph come back under the "Vector" key; the method
                // returns empty Properties on failure, which leaves resVec null.
                Properties resProp = getInterfaceDataForGraph(deviceName, paramter);

                Vector resVec = (Vector) resProp.get("Vector");
                boolean pktLoss = false;
                // For "stat", only the row whose instance is "Device" is kept; for example, rows
                // Device and HTTP reduce to Device alone. The enumeration keeps walking the
                // original vector after resVec is replaced. The filtered list is then added to
                // dataVec as an extra series labelled Response Time.
                if (paramter.equals("stat")) {
                    Vector newCustVec = new Vector();
                    Enumeration enu = resVec.elements();
                    while (enu.hasMoreElements()) {
                        Properties prop1 = (Properties) enu.nextElement();
                        String propName = prop1.getProperty("name");
                        if (propName.equals("stat")) {
                            pktLoss = true;
                            if (prop1.getProperty("instance").equals("Device")) {
                                newCustVec.addElement(prop1);
                            }
                            resVec = newCustVec;
                        }

                    }
                    Properties statProp = new Properties();
                    statProp.put("Vector", resVec);
                    statProp.setProperty("DISPLAYNAME", "Response Time");
                    statProp.setProperty("YAXISTEXT", "Response Time (in ms)");
                    dataVec.addElement(statProp);
                }

                // The interface filter applies only when iVal holds something other than a single
                // empty string, the graph is not a utilization graph, and there is not exactly one
                // instance. On that path a response-time graph is not drawn.
                if (iVal != null && ((iVal.length == 1 && "".equals(iVal[0])) == false)
                        && (paramter == null || !utilVec.contains(paramter))
                        && resVec != null
                        && resVec.size() != 1) {
                    if (pktLoss == false) {
                        Vector intfDataVec = processInterfacesData(dataVec, iVal);
                        graphImgProp = chartutil.getCustomGraphForInstance(deviceName, userName, domainRange, prop, intfDataVec, session, out);
                    }

                } else {
                    Vector newCustVec = new Vector();
                    // Only the first five instances are drawn; twelve partitions give a chart of
                    // partitions 0 to 4.
                    if (dataVec == null || dataVec.isEmpty() || dataVec.size() <= 5) {
                        newCustVec = dataVec;
                    } else {
                        Properties newProp = new Properties();
                        for (int c = 0; c < 5; c++) { // keep only the first 5 entries
                            newProp = (Properties) dataVec.elementAt(c);
                            newCustVec.addElement(newProp);
                        }
                    }
                    graphImgProp = chartutil.getCustomGraphForInstance(deviceName, userName, domainRange, prop, newCustVec, session, out);
                }

                try {
                    // With no chart type, or the text "null", the graph's own Properties holds one
                    // image and Title, and the image is stored under that title. For ZOOM, the
                    // "graph" Properties is stored under the graph name, or the display name
                    // mapped to "NODATA" when there is none. Other chart types add nothing.
                    String cType = graphImgProp.getProperty("chartType");
                    if (cType == null || cType.equals("null")) {
                        Properties subProp = (Properties) graphImgProp.get(paramter);
                        String fileName = null;
                        String title = null;
                        if (subProp != null) {
                            fileName = subProp.getProperty("imageFileName");
                            title = subProp.getProperty("Title");
                        }
                        if (fileName != null && title != null) {
                            nProp.put(title, fileName);
                        }
                    } else {
                        if (cType.equals("ZOOM")) {
                            String showMult = "Yes";
                            Properties subProp = (Properties) graphImgProp.get("graph");

                            if (subProp == null) {
                                Properties eachProp = (Properties) dataProps.get(paramter);
                                String disp = eachProp.getProperty("DISPLAYNAME");
                                subProp = new Properties();
                                subProp.put(disp, "NODATA");
                            }
                            if (subProp != null) {
                                nProp.put(paramter, subProp);
                            }
                        }
                    }
                } catch (Exception e) {
                    String res = graphImgProp.getProperty(paramter);
                    if (res != null && res.equals("NODATA")) {
                        if (repProp != null) {
                            String disp = (String) repProp.get(paramter);
                            if (disp != null) {
                                nProp.put(disp, res);
                            } else {
                                nProp.put(paramter, res);
                            }
                        } else {
                            nProp.put(paramter, res);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Exception while getting PrintWriter for Custom Reports" + e);
            e.printStackTrace();
        }
        return nProp;
    }

    /**
     * Returns a map from each entry's policyName to its DISPLAYNAME. When two entries share a
     * policy name, the one enumerated last wins.
     */
    public Properties getPolicyNamesVsDisplay(Properties dataProps) {
        Hashtable ht = new Hashtable();
        java.util.List resultList = new java.util.ArrayList();
        java.util.List instanceList = new java.util.ArrayList();
        Properties newProp = new Properties();
        Properties eachProp = new Properties();
        Enumeration en = dataProps.keys();
        while (en.hasMoreElements()) {
            String dataName = (String) en.nextElement();
            eachProp = (Properties) dataProps.get(dataName);
            newProp.setProperty(eachProp.getProperty("policyName"), eachProp.getProperty("DISPLAYNAME"));
        }
        return newProp;
    }

    /**
     * Fetches the instance rows for one graph through the request dispatcher. The request carries
     * the agent name plus a polled data name and OID. "stat", or a policy whose data entry is
     * named "stat", uses the fixed stat name and OID. Node-type entries send their own name, and
     * others send the policy name. The policy name is mapped back to its data key with
     * getPolicyNamesVsNames. On a dispatcher failure the empty Properties is returned.
     */
    public Properties getInterfaceDataForGraph(String deviceName, String grName) {
        Properties p = new Properties();
        Properties dProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);

        Properties nameProp = getPolicyNamesVsNames(dProps);
        Properties eachProp = new Properties();
        Properties tempProp = new Properties();

        tempProp.setProperty("AgentName", deviceName);
        if (grName.equals("stat")) {
            tempProp.setProperty("PolledDataName", "stat");
            tempProp.setProperty("OID", "2.2.1.16");
        } else {
            String dataName = nameProp.getProperty(grName);
            eachProp = (Properties) dProps.get(dataName);
            if (eachProp.getProperty("name").equals("stat")) {
                tempProp.setProperty("PolledDataName", "stat");
                tempProp.setProperty("OID", "2.2.1.16");
            } else {
                if (eachProp.getProperty("type").equals("node")) {
                    tempProp.setProperty("PolledDataName", eachProp.getProperty("name"));
                    tempProp.setProperty("OID", eachProp.getProperty("oid"));
                } else {
                    tempProp.setProperty("PolledDataName", eachProp.getProperty("policyName"));
                    tempProp.setProperty("OID", eachProp.getProperty("oid"));
                }
            }
        }
        try {
            p = RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    /**
     * Returns a map from each entry's policyName to its key in dataProps, the reverse lookup that
     * getInterfaceDataForGraph needs.
     */
    public Properties getPolicyNamesVsNames(Properties dataProps) {
        Hashtable ht = new Hashtable();
        java.util.List resultList = new java.util.ArrayList();
        java.util.List instanceList = new java.util.ArrayList();
        Properties newProp = new Properties();
        Properties eachProp = new Properties();
        Enumeration en = dataProps.keys();
        while (en.hasMoreElements()) {
            String dataName = (String) en.nextElement();
            eachProp = (Properties) dataProps.get(dataName);
            newProp.setProperty(eachProp.getProperty("policyName"), dataName);
        }
        return newProp;
    }

    /**
     * Keeps, in every series, only the instance rows whose instance is listed in intVal. With
     * intVal {eth0, eth1} and rows eth0 and eth2, only eth0 remains. The series Properties are
     * modified in place, and the returned Vector holds those same objects.
     */
    public Vector processInterfacesData(Vector dataVec, String[] intVal) {
        Vector newDataVec = new Vector();
        for (int i = 0; i < dataVec.size(); i++) {
            Properties eachProp = (Properties) dataVec.elementAt(i);
            Vector intVec = (Vector) eachProp.get("Vector");
            Vector newIntVec = new Vector();
            for (int j = 0; j < intVec.size(); j++) {
                Properties dataProp = (Properties) intVec.elementAt(j);
                String keyVal = (String) dataProp.getProperty("instance");

                if (keyVal != null && hasString(intVal, keyVal)) {
                    newIntVec.add(dataProp);
                }
            }
            eachProp.put("Vector", newIntVec);
            newDataVec.addElement(eachProp);
        }
        return newDataVec;
    }

    /**
     * Exact, case-sensitive linear search; returns false for an empty array.
     */
    public boolean hasString(String[] src, String strToCheck) {
        for (int i = 0; i < src.length; i++) {
            if (src[i].equals(strToCheck)) {
                return true;
            }
        }
        return false;
    }

    public Map getChartMap() {
        Map chartMap = new LinkedHashMap();
        chartMap.put("AREA", new Integer(104));
        chartMap.put("BAR", new Integer(102));
        chartMap.put("LINE", new Integer(103));
        chartMap.put("ZOOM", new Integer(101));

        return chartMap;
    }

    /**
     * Splits on commas. StringTokenizer drops empty tokens, so "a,,b" gives two elements.
     */
    private String[] tokenizeString(String str) {
        StringTokenizer token = new StringTokenizer(str, ",");
        int length = token.countTokens();
        String s[] = new String[length];
        for (int i = 0; i < length; i++) {
            String r = token.nextToken();
            s[i] = r;
        }
        return s;
    }

    /**
     * Splits on commas and parses each token; "3,10" gives {3, 10}. Spaces are not trimmed, so "
     * 10" would throw NumberFormatException.
     */
    private int[] tokenizeInt(String str) {
        StringTokenizer token = new StringTokenizer(str, ",");
        int length = token.countTokens();
        int flt[] = new int[length];
        for (int i = 0; i < length; i++) {
            String s = token.nextToken();
            if (s != null) {
                flt[i] = Integer.parseInt(s);
            }
        }
        return flt;
    }

    /**
     * Runs the query with no bind parameters and returns only its first row.
     */
    public Properties executeQuery(String query, String[] columns) {
        return executePreparedQuery(query, columns);
    }

    /**
     * Binds params in order starting at position 1 and reads only the first row. Each value goes
     * under the key at the same position in columns; for example, columns[0] names select column
     * 1. Null values and the text "null" (any case) are skipped, so their keys are absent. It
     * returns null when there is no row or when a SQLException occurs, which is why callers test
     * for null. Extra select columns beyond columns are ignored.
     */
    private Properties executePreparedQuery(String query, String[] columns, Object... params) {
        Properties result = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            for (int p = 0; p < params.length; p++) {
                stmt.setObject(p + 1, params[p]);
            }
            System.out.println(" Query " + query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = new Properties();
                for (int i = 1; i <= columns.length; i++) {
                    if (rs.getString(i) != null && !rs.getString(i).equalsIgnoreCase("null")) {
                        result.setProperty(columns[i - 1], rs.getString(i));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return result;
    }

    /**
     * Maps report type IDs "1" to "13" to localized labels in ID order. The same IDs appear
     * elsewhere, for example 6, 7 and 9 in generateIntfReport and 8 in getGraphDetailsFromDB. The
     * last two entries pass plain text to GetString.
     */
    public Map getScheduleNameVsID() {
        Map scheduleNameVsID = new LinkedHashMap();
        scheduleNameVsID.put(Integer.toString(1), NmsUtil.GetString("webclient.admin.schedulereports.deviceavailrep"));
        scheduleNameVsID.put(Integer.toString(2), NmsUtil.GetString("webclient.admin.schedulereports.allrep"));
        scheduleNameVsID.put(Integer.toString(3), NmsUtil.GetString("webclient.admin.schedulereports.availrep"));
        scheduleNameVsID.put(Integer.toString(4), NmsUtil.GetString("webclient.admin.schedulereports.processmonrep"));
        scheduleNameVsID.put(Integer.toString(5), NmsUtil.GetString("webclient.admin.schedulereports.graphrep"));
        scheduleNameVsID.put(Integer.toString(6), NmsUtil.GetString("webclient.admin.schedulereports.interfacerep"));
        scheduleNameVsID.put(Integer.toString(7), NmsUtil.GetString("webclient.admin.schedulereports.ataglancerep"));
        scheduleNameVsID.put(Integer.toString(8), NmsUtil.GetString("webclient.admin.schedulereports.respacketlossrep"));
        scheduleNameVsID.put(Integer.toString(9), NmsUtil.GetString("webclient.admin.schedulereports.intfbandwidthrep"));
        scheduleNameVsID.put(Integer.toString(10), NmsUtil.GetString("webclient.admin.schedulereports.customreports"));
        scheduleNameVsID.put(Integer.toString(11), NmsUtil.GetString("webclient.admin.schedulereports.vmwarereports"));
        scheduleNameVsID.put(Integer.toString(12), NmsUtil.GetString("Custom Reports"));
        scheduleNameVsID.put(Integer.toString(13), NmsUtil.GetString("Advanced Reports"));
        return scheduleNameVsID;
    }

    /**
     * Insertion order puts "1" and "2" before "0".
     */
    public Map getAvailabilityDataTypeVsID() {
        Map availabilityDataTypeVsID = new LinkedHashMap();
        availabilityDataTypeVsID.put("1", NmsUtil.GetString("webclient.admin.schedulereports.distavairep"));
        availabilityDataTypeVsID.put("2", NmsUtil.GetString("webclient.admin.schedulereports.leastavailrep"));
        availabilityDataTypeVsID.put("0", NmsUtil.GetString("webclient.admin.schedulereports.avgavailrep"));
        return availabilityDataTypeVsID;
    }

    /**
     * Removes schedule data for a comma-separated list of node names. Each of the three "?"
     * markers is widened to one marker per name; for "r1,r2" each becomes "?,?", and the names are
     * bound three times in order, six values in all. Matches cover interfaces whose parent node is
     * listed, objects named in the list, and objects whose PARENTKEY is listed. The method returns
     * true in every case; failures are only logged.
     */
    public boolean deleteReportsForMO(String nodeName) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String[] deviceNames = nodeName.split(",");
            StringBuffer psToReplaceChars = new StringBuffer("");
            for (int i = 0; i < deviceNames.length; i++) {
                psToReplaceChars.append("?,");
            }

            String queryBuf = "SELECT TYPEID, sr.SCHEDULEID , mo.MOID "
                    + "AS count FROM  ScheduleReports AS sr INNER JOIN ScheduledMOIDs AS mo ON mo.SCHEDULEID=sr.SCHEDULEID"
                    + " AND mo.MOID IN ( SELECT MOID from ManagedObject mobj where mobj.NAME IN ( select ip.NAME from "
                    + "IpAddress ip INNER JOIN SnmpInterface si ON ip.NAME=si.NAME where ip.PARENTNODE IN (?)) OR mobj.NAME IN (?) OR PARENTKEY IN (?))";

            queryBuf = queryBuf.replace("?",
                    psToReplaceChars.substring(0, psToReplaceChars.length() - 1));

            stmt = NmsUtil.relapi.getPreparedStatement(queryBuf);
            int counter = 1;
            for (int i = 0; i < 3; i++) {
                for (String deviceName : deviceNames) {
                    stmt.setString(counter, deviceName);
                    counter++;
                }
            }

            rs = stmt.executeQuery();

            StringBuffer scheduleIDs = new StringBuffer();
            StringBuffer deleteMoIDsFor = new StringBuffer();
            while (rs.next()) {
                if (rs.getLong("TYPEID") > 2) { // TYPEID above 2: drop the whole schedule, otherwise drop only the MO from it

                    scheduleIDs.append(rs.getString("SCHEDULEID") + ",");
                } else {
                    deleteMoIDsFor.append(rs.getString("MOID") + ",");
                }
            }
            // The trailing comma is overwritten with a space so the collected IDs form a valid IN
            // list.
            if (scheduleIDs.toString().endsWith(",")) {
                OpManagerLogger.printLog(1, "Deleting schedulereports as device is deleted , moids " + scheduleIDs);

                scheduleIDs.setCharAt(scheduleIDs.length() - 1, ' ');
                stmt.execute(" DELETE from ScheduleReports where SCHEDULEID IN ( " + scheduleIDs.toString() + " )");
            }

            if (deleteMoIDsFor.toString().endsWith(",")) {
                OpManagerLogger.printLog(1, "Deleting moids from ScheduledMoids table, moids : " + deleteMoIDsFor);
                deleteMoIDsFor.setCharAt(deleteMoIDsFor.length() - 1, ' ');
                stmt.execute(" DELETE from ScheduledMOIDs where MOID IN ( " + deleteMoIDsFor.toString() + " )");
            }

        } catch (Exception exp) {
            OpManagerLogger.printErr(1, "Exception while deleting moids from Scheduledmoids or while deleting scheduledreports when device(s) is deleted", exp);
            exp.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Maps the period keys used as domainRange to localized labels, in display order. A new map is
     * built on each call, so updateTimePeriodList can remove "custom" from its copy without
     * affecting other callers.
     */
    public Map getTimeListVsDisplayNameMap() {

        Map timeListVsDisplayNames = new LinkedHashMap();

        timeListVsDisplayNames.put("twelvehours", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
        timeListVsDisplayNames.put("twfourhours", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
        timeListVsDisplayNames.put("Today", NmsUtil.GetString("webclient.reports.topN.today"));
        timeListVsDisplayNames.put("Yesterday", NmsUtil.GetString("webclient.reports.topN.yesterday"));
        timeListVsDisplayNames.put("Last_7_Days", NmsUtil.GetString("webclient.reports.topN.last7days"));
        timeListVsDisplayNames.put("Last_30_Days", NmsUtil.GetString("webclient.reports.topN.last30days"));
        timeListVsDisplayNames.put("thisweek", NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
        timeListVsDisplayNames.put("thismonth", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
        timeListVsDisplayNames.put("lastweek", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
        timeListVsDisplayNames.put("Last_Month", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
        timeListVsDisplayNames.put("custom", NmsUtil.GetString("webclient.reports.topN.custperiod"));

        return timeListVsDisplayNames;
    }

    /**
     * Writes and sends a spreadsheet. It reads deviceDisplayName, domainRange, scheduleName and
     * graphName from graphProps, and adds headerMap and fullFilePath to it before calling XLUtil.
     * The Period header is null when domainRange is not a known key. The file name is
     * "<device>_<graph>.xlsx", and the graph name goes through the same character replacement as
     * generateGraphPDF. An XLUtil failure is logged and the file is still sent, with length 0 if
     * nothing was written.
     */
    public void generateAndSendXLS(Properties graphProps, String scheduleID) {
        try {
            XLUtil xlUtil = new XLUtil();
            LinkedHashMap hdrMap = new LinkedHashMap();
            hdrMap.put("Device Name", graphProps.getProperty("deviceDisplayName"));
            Properties prop = OpManagerChartUtil.getInstance().getTimeForGraph(graphProps.getProperty("domainRange"));
            hdrMap.put("Period", getTimeListVsDisplayNameMap().get(graphProps.getProperty("domainRange")));
            hdrMap.put("Start Time", prop.get("startDate"));
            hdrMap.put("End Time", prop.get("endDate"));
            graphProps.put("headerMap", hdrMap);
            String dirName = createReportDir(scheduleID, graphProps.getProperty("scheduleName"));
            String fullFileName = dirName + File.separator + graphProps.getProperty("deviceDisplayName") + "_" + graphProps.getProperty("graphName").replaceAll("['\\\\''/''?'':''*''>''>''|']", "_") + ".xlsx";
            graphProps.put("fullFilePath", fullFileName);
            File file = new File(fullFileName);
            try {
                xlUtil.generateXLSReport(graphProps);
            } catch (Exception e) {
                e.printStackTrace();
            }

            schedRep.sendType(new Long(scheduleID), dirName, fullFileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate XLS." + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Builds a localized details map from interface properties. Unlike the "Details" maps above,
     * the interface-name row shows intfDisplayName, there is no alias row, and the index comes
     * before the bandwidth rows. Values are read with get, so missing ones are stored as null.
     */
    public Map getInterfDetailsFromImgProps(Properties intfProps) {
        try {
            Map intfHeaders = new LinkedHashMap();
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.get("name"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.get("intfDisplayName"));
            intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.get("IfDesc"));
            intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.get("IfIndex"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), intfProps.get("InSpeed"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), intfProps.get("OutSpeed"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.get("CircuitID"));
            return intfHeaders;
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the schedule's VM entity ID and report instance from the first matching row. An
     * instance containing "PerVM" adds perVM "true". With no matching row, details is null and the
     * method throws NullPointerException to its caller.
     */
    public void fillVMWareReportDetail(ReportParams params, long scheduleId) {
        StringBuffer selectQry = new StringBuffer("select INSTANCE,ENTITY_ID from ScheduledPDInstances "
                + "join ScheduledMOIDs on ScheduledMOIDs.SCHEDULEID=ScheduledPDInstances.SCHEDULEID "
                + "join VIEntityMOMap on VIEntityMOMap.MO_ID=ScheduledMOIDs.MOID where ScheduledMOIDs.SCHEDULEID='");
        selectQry.append(scheduleId).append("'");
        String columns[] = new String[]{"INSTANCE", "ENTITY_ID"};
        Properties details = executeQuery(selectQry.toString(), columns);
        String repType = details.getProperty("INSTANCE");
        if (repType != null) {
            if (repType.indexOf("PerVM") != -1) {
                params.parameterMap.put("perVM", "true");
            }
        }
        params.parameterMap.put("vmDeviceId", details.getProperty("ENTITY_ID"));
        params.parameterMap.put("vmReportType", repType);
    }

    /**
     * Index i here matches index i of getRangeListDisplayNames.
     */
    public String[] getRangeList() {
        String rangeList[] = {"All", "Top 10", "Top 25", "Top 50", "Top 100", "Top 1000", "Bottom 10", "Bottom 25", "Bottom 50", "Bottom 100", "Bottom 1000"};
        return rangeList;
    }

    public String[] getRangeListDisplayNames() {
        String rangeDisplayList[] = {NmsUtil.GetString("widget.status.all"), NmsUtil.GetString("webclient.report.range.top10"), NmsUtil.GetString("webclient.report.range.top25"), NmsUtil.GetString("webclient.report.range.top50"), NmsUtil.GetString("webclient.report.range.top100"), NmsUtil.GetString("webclient.report.range.top1000"), NmsUtil.GetString("webclient.report.range.bottom10"), NmsUtil.GetString("webclient.report.range.bottom25"), NmsUtil.GetString("webclient.report.range.bottom50"), NmsUtil.GetString("webclient.report.range.bottom100"), NmsUtil.GetString("webclient.report.range.bottom1000")};
        return rangeDisplayList;
    }

    /**
     * Returns a map from name to display name for every MOGroup object; it is empty on failure.
     */
    public Properties getAllBusinessViewList() {
        Properties p = new Properties();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            String query = "SELECT NAME,DISPLAYNAME from ManagedObject where TYPE='MOGroup'";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                p.setProperty(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        return p;
    }

    /**
     * Returns a map from business view group name to map label. When customerLogin is "true", only
     * views mapped to the login named userName are included. It uses the report connection and
     * returns what was read before any failure.
     */
    public Properties getBvlist(String customerLogin, String userName) {
        Properties viewProp = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer selectQuery = new StringBuffer();
            String dbName = PureServerUtils.getDatabaseName();
            selectQuery.append("SELECT BusinessViewDetails.GROUPNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME");
            boolean isParamAdded = false;
            if (customerLogin != null && customerLogin.equals("true")) {
                selectQuery.append(" inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
                isParamAdded = true;
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getReportConnection().prepareStatement(selectQuery.toString());
            if (isParamAdded) {
                ps.setString(1, userName);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                viewProp.setProperty(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return viewProp;
    }

    /**
     * Fills Publishto, Emailto, ReportFormatType and Sendtype from the form values. XLSMERGE is
     * tested before XLS because "XLSMERGE" also starts with "XLS". Send type is applied
     * afterwards, so format "XLSMERGE" with send type "Email" gives Publishto from publishmails,
     * Emailto from mails, ReportFormatType XLSMERGE and Sendtype EMAIL. Both ReportFormatType and
     * sendType must be non-null.
     */
    public void setFormatAndSendType(Properties modprop, Map responseMap) {
        String reportFormatType = modprop.getProperty("ReportFormatType");
        if (reportFormatType.startsWith("PDF")) {
            responseMap.put("Publishto", " ");
            responseMap.put("ReportFormatType", "PDF");
        } else if (reportFormatType.startsWith("XLSMERGE")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Emailto", " ");
            responseMap.put("ReportFormatType", "XLSMERGE");
        } else if (reportFormatType.startsWith("XLS")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Emailto", " ");
            responseMap.put("ReportFormatType", "XLS");
        }
        String sendType = modprop.getProperty("sendType");
        if (sendType.equals("Email")) {
            responseMap.put("Emailto", modprop.getProperty("mails"));
            responseMap.put("Sendtype", "EMAIL");
        } else if (sendType.equals("Publish")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Sendtype", "PUBLISH");
        }
    }

    public void setMailSubjectAndMsg(Map responseMap) {
        responseMap.put("mailSubject", NmsUtil.GetString("webclient.admin.schedulerep.mailsub"));
        responseMap.put("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes5"));
        // Each line break in the two message texts becomes the three characters %0A.
        responseMap.put("publishMailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes4").replaceAll("\n", "%0A"));
        responseMap.put("attachMailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes5").replaceAll("\n", "%0A"));
    }

    /**
     * Lists every period except "custom" as two arrays in map order, so index i of the display
     * list labels index i of the key list.
     */
    public void updateTimePeriodList(Map responseMap) {
        Map timePeriodMap = ScheduleReportUtil.getInstance().getTimeListVsDisplayNameMap();
        timePeriodMap.remove("custom");

        String[] periodList = new String[timePeriodMap.size()];
        String[] periodDispList = new String[timePeriodMap.size()];
        int i = 0;
        Iterator ite = timePeriodMap.keySet().iterator();
        while (ite.hasNext()) {
            periodList[i] = (String) ite.next();
            periodDispList[i] = (String) timePeriodMap.get(periodList[i]);
            i++;
        }
        responseMap.put("TimePeriodList", periodList);
        responseMap.put("TimePeriodDispList", periodDispList);
    }

    /**
     * Turns a name to display-name map into two arrays. Their order follows Hashtable enumeration
     * and is not sorted, but index i of each array refers to the same view.
     */
    public Properties getBVNamesWithDisplayNames(Properties bvProps) {
        Properties props = new Properties();
        int len = bvProps.size();
        String bviewArr[] = new String[len];
        String bviewValArr[] = new String[len];
        int i = 0;
        for (Enumeration en = bvProps.keys(); en.hasMoreElements();) {
            String bvName = (String) en.nextElement();
            String bvDispName = bvProps.getProperty(bvName);
            bviewArr[i] = bvDispName;
            bviewValArr[i] = bvName;
            i++;
        }
        props.put("NamesList", bviewValArr);
        props.put("DisplayNamesList", bviewArr);
        return props;
    }

    public String[] getHoursList() {
        String hourlist[];
        String hrlist[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        hourlist = hrlist;
        return hourlist;
    }

    /**
     * Minutes in five-minute steps, written with two digits.
     */
    public String[] getMinutesList() {
        String minuteslist[] = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        return minuteslist;
    }

    public String[] getReportFormatList() {
        String reportformatlist[] = {"PDF (.pdf, Portable Document Format)", "HTML (.html,webpage)", "CSV (.csv, Comma Separated Values)"};
        return reportformatlist;
    }

    public String[] getDaysList() {
        String dayslist[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        return dayslist;
    }

    /**
     * Localized weekday names, Monday at index 0 through Sunday at index 6.
     */
    public Vector getdaysVector() {

        Vector daysvector = new Vector();
        daysvector.add(0, NmsUtil.GetString("webclient.admin.scheduledt.monday"));
        daysvector.add(1, NmsUtil.GetString("webclient.admin.scheduledt.tuesday"));
        daysvector.add(2, NmsUtil.GetString("webclient.admin.scheduledt.wednesday"));
        daysvector.add(3, NmsUtil.GetString("webclient.admin.scheduledt.thursday"));
        daysvector.add(4, NmsUtil.GetString("webclient.admin.scheduledt.friday"));
        daysvector.add(5, NmsUtil.GetString("webclient.admin.scheduledt.saturday"));
        daysvector.add(6, NmsUtil.GetString("webclient.admin.scheduledt.sunday"));

        String[] daysarray = {NmsUtil.GetString("webclient.admin.scheduledt.monday"), NmsUtil.GetString("webclient.admin.scheduledt.tuesday"), NmsUtil.GetString("webclient.admin.scheduledt.wednesday"), NmsUtil.GetString("webclient.admin.scheduledt.thursday"), NmsUtil.GetString("webclient.admin.scheduledt.friday"), NmsUtil.GetString("webclient.admin.scheduledt.saturday"), NmsUtil.GetString("webclient.admin.scheduledt.sunday")};
        for (int i = 0; i < daysarray.length - 1; i++) {
            daysvector.set(i, daysarray[i]);
        }
        return daysvector;
    }

    /**
     * English day keys, each with value "" meaning unchecked; selectDays produces the same keys
     * with "checked" for chosen days.
     */
    public Properties getDaysSelected() {
        Properties p = new Properties();
        p.setProperty("Monday", "");
        p.setProperty("Tuesday", "");
        p.setProperty("Wednesday", "");
        p.setProperty("Thursday", "");
        p.setProperty("Friday", "");
        p.setProperty("Saturday", "");
        p.setProperty("Sunday", "");
        return p;
    }

    public Vector getmonthsvector() {

        Vector monthsvector = new Vector();
        monthsvector.add(0, NmsUtil.GetString("webclient.admin.scheduledt.january"));
        monthsvector.add(1, NmsUtil.GetString("webclient.admin.scheduledt.february"));
        monthsvector.add(2, NmsUtil.GetString("webclient.admin.scheduledt.march"));
        monthsvector.add(3, NmsUtil.GetString("webclient.admin.scheduledt.april"));
        monthsvector.add(4, NmsUtil.GetString("webclient.admin.scheduledt.may"));
        monthsvector.add(5, NmsUtil.GetString("webclient.admin.scheduledt.june"));
        monthsvector.add(6, NmsUtil.GetString("webclient.admin.scheduledt.july"));
        monthsvector.add(7, NmsUtil.GetString("webclient.admin.scheduledt.august"));
        monthsvector.add(8, NmsUtil.GetString("webclient.admin.scheduledt.september"));
        monthsvector.add(9, NmsUtil.GetString("webclient.admin.scheduledt.october"));
        monthsvector.add(10, NmsUtil.GetString("webclient.admin.scheduledt.november"));
        monthsvector.add(11, NmsUtil.GetString("webclient.admin.scheduledt.december"));

        String[] monthsarray = {NmsUtil.GetString("webclient.admin.scheduledt.january"), NmsUtil.GetString("webclient.admin.scheduledt.february"),
            NmsUtil.GetString("webclient.admin.scheduledt.march"), NmsUtil.GetString("webclient.admin.scheduledt.april"), NmsUtil.GetString("webclient.admin.scheduledt.may"),
            NmsUtil.GetString("webclient.admin.scheduledt.june"), NmsUtil.GetString("webclient.admin.scheduledt.july"), NmsUtil.GetString("webclient.admin.scheduledt.august"), NmsUtil.GetString("webclient.admin.scheduledt.september"),
            NmsUtil.GetString("webclient.admin.scheduledt.october"), NmsUtil.GetString("webclient.admin.scheduledt.november"), NmsUtil.GetString("webclient.admin.scheduledt.december")};

        for (int i = 0; i < monthsarray.length - 1; i++) {
            monthsvector.set(i, monthsarray[i]);
        }
        return monthsvector;
    }

    public Properties getMonths() {
        Properties p = new Properties();
        p.put("January", "");
        p.put("February", "");
        p.put("March", "");
        p.put("April", "");
        p.put("May", "");
        p.put("June", "");
        p.put("July", "");
        p.put("August", "");
        p.put("September", "");
        p.put("October", "");
        p.put("November", "");
        p.put("December", "");
        return p;
    }

    /**
     * Returns every month with "checked" when it appears in months and "" otherwise; for
     * ["March"], March is checked and the other eleven are "". Matching is case-sensitive here,
     * while selectDays ignores case.
     */
    public Properties selectmonths(String months[]) {
        Properties props = new Properties();
        String allmonths[] = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
        boolean tocheck;
        for (int i = 0; i < allmonths.length; i++) {
            tocheck = false;
            for (int j = 0; j < months.length; j++) {
                if (allmonths[i].equals(months[j])) {
                    tocheck = true;
                    break;
                }
            }
            if (!tocheck) {
                props.put(allmonths[i], "");
            } else {
                props.put(allmonths[i], "checked");
            }
        }
        return props;
    }

    public Properties selectDays(String weekdays[]) {
        Properties props = new Properties();
        String days[] = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        boolean tocheck;
        for (int i = 0; i < days.length; i++) {
            tocheck = false;

            for (int j = 0; j < weekdays.length; j++) {
                if (days[i].equalsIgnoreCase(weekdays[j])) {
                    tocheck = true;
                    break;
                }
            }
            if (!tocheck) {
                props.put(days[i], "");
            } else {
                props.put(days[i], "checked");
            }
        }
        return props;
    }

    /**
     * Loads ScheduleTime rows whose Time passes the two comparisons against startTime and endTime,
     * joined with AND, and builds one ScheduleObject per SCHEDULEID. When two rows share an ID,
     * the later one replaces the earlier in the map. On failure it returns whatever was collected,
     * possibly an empty map.
     */
    public Map<Long, ScheduleObject> getScheduleObjects(long startTime, long endTime) {
        Map<Long, ScheduleObject> scheduleObjects = new HashMap<>();

        try {
            SelectQuery schtime = new SelectQueryImpl(new Table("ScheduleTime"));//NO I18N
            schtime.addSelectColumn(new Column("ScheduleTime", "*"));

            Criteria first = new Criteria(new Column("ScheduleTime", "Time"), new Long(startTime), 5);
            Criteria finalone = first.and(new Column("ScheduleTime", "Time"), new Long(endTime), 6);

            schtime.setCriteria(finalone);
            DataObject dObj = DataAccess.get(schtime);

            Iterator<Row> itr = dObj.getRows("ScheduleTime");//NO I18N
            while (itr.hasNext()) {
                Row scheduleRow = itr.next();
                Long scheduleID = (Long) scheduleRow.get("SCHEDULEID");
                ScheduleObject schInstance = new ScheduleObject((Long) scheduleRow.get("Time"), (String) scheduleRow.get("ScheduleFrequency"), scheduleID);
                scheduleObjects.put(scheduleID, schInstance);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleObjects;
    }

    /**
     * Immutable value holding a schedule's ID, run time in milliseconds and frequency text.
     * toString gives "ScheduleObject-<id>-<date>".
     */
    public static final class ScheduleObject {

        final long time;
        final long scheduleID;
        final String scheduleFqny;

        ScheduleObject(long time, String scheduleFqny, long scheduleID) {
            this.time = time;
            this.scheduleID = scheduleID;
            this.scheduleFqny = scheduleFqny;
        }

        public long getTime() {
            return time;
        }

        public String getFrequency() {
            return scheduleFqny;
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder("ScheduleObject-");//NO I18N
            str.append(scheduleID).append("-").append(new Date(time));
            return str.toString();
        }

    }

    /**
     * Returns true when ScheduleReports has at least one row, and false when it is empty or the
     * read fails.
     */
    public boolean isScheduleReportConfigured() {
        try {
            SelectQuery schTableRow = new SelectQueryImpl(new Table("ScheduleReports"));
            schTableRow.addSelectColumn(new Column("ScheduleReports", "*"));
            DataObject schDO = DataAccess.get(schTableRow);
            if (!schDO.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
