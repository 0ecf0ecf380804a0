package com.adventnet.me.opmanager.server.ScheduleReports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A report schedule: its rows (ScheduleReports, ScheduleSettings, ScheduleReportTypeDetails, ScheduledMOIDs,
 * ScheduleTime), the folder its run writes under OPMReports, and the sending of what a run produced (mailed to
 * the schedule's addresses, or left published in the folder). Run on the host scheduler (conf/registrations.conf), it
 * runs each schedule whose time has come and sets its next time.
 */
public class ScheduleReports implements Runnable {

    private String dirName = null;
    private String fullFileNameforRep = "";
    private long lengthofReportFiles = 0;

    /** True when a schedule of this name exists. */
    public boolean checkForName(String scheduleName) {
        try {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?");
            ps.setString(1, scheduleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception while checking the schedule name " + scheduleName, e);
        }
        return false;
    }

    /**
     * Saves the schedule the properties describe (scheduleName, reportType, the frequency and time, send type,
     * format, addresses, mail text, period, time window, range, moID), replacing a schedule of the same name,
     * and its next run time. repList: names of the reports it runs (kept comma separated).
     */
    public void update(Properties schProps, List repList, boolean isFromDeviceSnapshot) throws Exception {
        String name = schProps.getProperty("scheduleName");
        Connection con = ConnectionPool.getInstance().getConnection();
        long scheduleID = getScheduleID(con, name);
        if (scheduleID > 0) {
            for (String table : new String[]{"ScheduleTime", "ScheduledMOIDs", "ScheduledPDIds", "ScheduledPDInstances", "ScheduleChartIDs", "ScheduleReportTypes", "ScheduleReportTypeDetails", "ScheduleSettings", "ScheduleReports"}) {
                execute(con, "delete from " + table + " where SCHEDULEID=?", scheduleID);
            }
        } else {
            try (PreparedStatement ps = con.prepareStatement("select coalesce(max(SCHEDULEID),0)+1 from ScheduleReports"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                scheduleID = rs.getLong(1);
            }
        }
        execute(con, "insert into ScheduleReports (SCHEDULEID, SCHEDULENAME, TYPEID, PROPS) values (?,?,?,?)", scheduleID, name,
                Integer.parseInt(schProps.getProperty("reportType", "2")), toText(schProps));
        if (repList != null && !repList.isEmpty()) {
            execute(con, "insert into ScheduleReportTypes (SCHEDULEID, REPORTNAMES) values (?,?)", scheduleID, String.join(",", (List<String>) repList));
        }
        execute(con, "insert into ScheduleSettings (SCHEDULEID, SENDTYPE, REPORTFORMAT, EMAILIDS, PUBLISHIDS, MAILSUBJECT, MAILMSG) values (?,?,?,?,?,?,?)", scheduleID,
                schProps.getProperty("sendtype", "EMAIL"), schProps.getProperty("reportFormat", "PDF"), schProps.getProperty("emailIDs"), schProps.getProperty("publishIds"),
                schProps.getProperty("mailSubject"), schProps.getProperty("mailMsg"));
        execute(con, "insert into ScheduleReportTypeDetails (SCHEDULEID, TIMEPERIOD, TIMEWINDOW, RANGE) values (?,?,?,?)", scheduleID,
                schProps.getProperty("TimePeriod", "Today"), schProps.getProperty("TimeWindow"), schProps.getProperty("Range"));
        String moID = schProps.getProperty("moID");
        if (moID != null && Long.parseLong(moID) > 0) {
            execute(con, "insert into ScheduledMOIDs (SCHEDULEID, MOID) values (?,?)", scheduleID, Long.parseLong(moID));
        }
        storeGraph(con, scheduleID, schProps);
        String frequency = schProps.getProperty("scheduleFrequency", "Daily");
        execute(con, "insert into ScheduleTime (SCHEDULEID, TIME, SCHEDULEFREQUENCY) values (?,?,?)", scheduleID, getNextTime(schProps, System.currentTimeMillis()), frequency);
    }

    /**
     * The graph a graph schedule runs on, as the request names it (name, graphName, oid, Instance, snapshot, chartType):
     * the device's polled data of the graph (ScheduledPDIds), else the graph with its instance (response time and packet
     * loss, 8) or snapshot (ScheduledPDInstances, "graphName-instance"), and the chart type (ScheduleChartIDs).
     */
    private static void storeGraph(Connection con, long scheduleID, Properties schProps) throws Exception {
        String graphName = schProps.getProperty("graphName");
        String moName = schProps.getProperty("name");
        if (graphName == null || moName == null) {
            return;
        }
        boolean responseTime = "8".equals(schProps.getProperty("reportType"));
        long pollID = -1;
        if (!responseTime) {
            String oid = schProps.getProperty("oid");
            try (PreparedStatement ps = con.prepareStatement("select ID from PolledData where AGENT=? and POLICYNAME=?" + (oid != null ? " and OID=?" : "") + " order by ID")) {
                ps.setString(1, moName);
                ps.setString(2, graphName);
                if (oid != null) {
                    ps.setString(3, oid);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    pollID = rs.next() ? rs.getLong(1) : -1;
                }
            }
        }
        String instance = schProps.getProperty(responseTime ? "Instance" : "snapshot");
        if (pollID > 0) {
            execute(con, "insert into ScheduledPDIds (SCHEDULEID, POLLID) values (?,?)", scheduleID, pollID);
        } else if (instance != null) {
            execute(con, "insert into ScheduledPDInstances (SCHEDULEID, INSTANCE) values (?,?)", scheduleID, graphName + "-" + instance);
        }
        Object chartID = com.adventnet.me.opmanager.server.util.ScheduleReportUtil.getInstance().getChartMap().get(schProps.getProperty("chartType"));
        if (chartID != null) {
            execute(con, "insert into ScheduleChartIDs (SCHEDULEID, CHARTID) values (?,?)", scheduleID, chartID);
        }
    }

    /**
     * The first run time after now for the schedule's frequency: Daily at hours:minutes, Weekly on the chosen
     * days (dayOfTheWeek: Monday, ... comma separated), Monthly on dayOfTheMonth of the chosen months
     * (monthOfTheYear: January, ...);
     * any other frequency (once) runs at the next minute.
     */
    public static long getNextTime(Properties schProps, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        String frequency = schProps.getProperty("scheduleFrequency");
        if (!"Daily".equals(frequency) && !"Weekly".equals(frequency) && !"Monthly".equals(frequency)) {
            cal.add(Calendar.MINUTE, 1);
            return cal.getTimeInMillis();
        }
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(schProps.getProperty("hours", "0")));
        cal.set(Calendar.MINUTE, Integer.parseInt(schProps.getProperty("minutes", "0")));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 400; i++) {
            if (cal.getTimeInMillis() > now && matches(schProps, frequency, cal)) {
                break;
            }
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    private static boolean matches(Properties schProps, String frequency, Calendar cal) {
        if ("Weekly".equals(frequency)) {
            return contains(schProps.getProperty("dayOfTheWeek"), cal.get(Calendar.DAY_OF_WEEK), DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]);
        }
        if ("Monthly".equals(frequency)) {
            return cal.get(Calendar.DATE) == Integer.parseInt(schProps.getProperty("dayOfTheMonth", "1")) && contains(schProps.getProperty("monthOfTheYear"), cal.get(Calendar.MONTH), MONTHS[cal.get(Calendar.MONTH)]);
        }
        return true;
    }

    /** Whether the chosen days or months (names as the schedule page lists them, or numbers; none: all) hold this one. */
    private static boolean contains(String list, int value, String name) {
        if (list == null || list.trim().length() == 0) {
            return true;
        }
        for (String s : list.split(",")) {
            if (s.trim().equals(String.valueOf(value)) || s.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The time each schedule's current run started, so that all files of a run go to one folder. */
    private static final java.util.Map<Long, Long> RUN_TIMES = new java.util.concurrent.ConcurrentHashMap<Long, Long>();

    /** The date of the schedule's run (now when it is not running) as it is put in the names of its folder and files. */
    public String getProperDateFormat(long scheduleID) {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date(RUN_TIMES.getOrDefault(scheduleID, System.currentTimeMillis())));
    }

    /**
     * Sends what the run produced (fileName: one file or several, comma separated, under dirName): mailed as
     * attachments to the schedule's EMAILIDS with its subject and message (PDFs protected with the attachment
     * password when it is enabled, as the reports' mails are), or, for PUBLISH, left in the folder.
     */
    public void sendType(Long scheduleID, String dirName, String fileName, long fileLength) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("select SENDTYPE, EMAILIDS, MAILSUBJECT, MAILMSG from ScheduleSettings where SCHEDULEID=?")) {
                ps.setLong(1, scheduleID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return;
                    }
                    if (!"EMAIL".equals(rs.getString(1)) || rs.getString(2) == null) {
                        OpManagerLogger.printLog(1, "Schedule " + scheduleID + ": report published in " + dirName);
                        return;
                    }
                    for (String file : fileName.split(",")) {
                        if (file.trim().length() == 0) {
                            continue;
                        }
                        String path = new File(file).isAbsolute() ? file : dirName + File.separator + file;
                        if (com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil.isEnabled && path.endsWith(".pdf")) {
                            new com.adventnet.me.opmanager.server.util.EncryptPDF().doEncryptPDF(path);
                        }
                        OpManagerUtil.getInstance().sendMail(rs.getString(4), null, null, null, rs.getString(3), rs.getString(2).split("[,;]"), null, path);
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception while sending the report of schedule " + scheduleID, e);
        }
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getFullfileNameforRep() {
        return fullFileNameforRep;
    }

    public void setfullFileNameforRep(String fullFileNameforRep) {
        this.fullFileNameforRep = fullFileNameforRep;
    }

    public long getlengthofReportFiles() {
        return lengthofReportFiles;
    }

    public void setlengthofReportFiles(long lengthofReportFiles) {
        this.lengthofReportFiles = lengthofReportFiles;
    }

    private static long getScheduleID(Connection con, String name) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    private static void execute(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private static String toText(Properties props) throws Exception {
        java.io.StringWriter w = new java.io.StringWriter();
        props.store(w, null);
        return w.toString();
    }

    /** Runs the schedules due by now (ScheduleTime), each by its report type, once its next run time is set. */
    public void run() {
        com.adventnet.me.opmanager.server.util.ScheduleReportUtil util = com.adventnet.me.opmanager.server.util.ScheduleReportUtil.getInstance();
        long now = System.currentTimeMillis();
        for (Long scheduleID : util.getScheduleObjects(0, now).keySet()) {
            try {
                Connection con = ConnectionPool.getInstance().getConnection();
                int type;
                Properties schProps = new Properties();
                try (PreparedStatement ps = con.prepareStatement("select TYPEID, PROPS from ScheduleReports where SCHEDULEID=?")) {
                    ps.setLong(1, scheduleID);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            continue;
                        }
                        type = rs.getInt(1);
                        if (rs.getString(2) != null) {
                            schProps.load(new java.io.StringReader(rs.getString(2)));
                        }
                    }
                }
                String frequency = schProps.getProperty("scheduleFrequency");
                if ("Daily".equals(frequency) || "Weekly".equals(frequency) || "Monthly".equals(frequency)) {
                    execute(con, "update ScheduleTime set TIME=? where SCHEDULEID=?", getNextTime(schProps, now), scheduleID);
                } else {
                    execute(con, "delete from ScheduleTime where SCHEDULEID=?", scheduleID);
                }
                RUN_TIMES.put(scheduleID, now);
                try {
                    runSchedule(util, scheduleID, type);
                } finally {
                    RUN_TIMES.remove(scheduleID);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "Exception while running the schedule " + scheduleID, e);
            }
        }
    }

    /**
     * Runs the schedule by its type (ScheduleReportUtil.getScheduleNameVsID): process monitor (4), monitor graph (5)
     * and response time/packet loss (8), interface graph (6), at a glance (7) and bandwidth (9), custom graphs (10),
     * custom and advanced reports (12, 13), the reports it names (1-3). The virtual machine reports (11) are
     * drawn by their report pages and are not run here.
     */
    private void runSchedule(com.adventnet.me.opmanager.server.util.ScheduleReportUtil util, long scheduleID, int type) throws Exception {
        switch (type) {
            case 4:
                util.generateProcessMonReports(String.valueOf(scheduleID));
                break;
            case 5:
            case 8:
                util.generateMonitorsGraph(String.valueOf(scheduleID), type);
                break;
            case 6:
            case 7:
            case 9:
                util.generateIntfReport(String.valueOf(scheduleID), type);
                break;
            case 10:
                util.generateCustomReportPDF(String.valueOf(scheduleID));
                break;
            case 12:
                runCustomReports(scheduleID);
                break;
            case 13:
                com.adventnet.me.opmanager.server.reports.CustomReportUtil.getInstance().scheduleAdvancedReport(scheduleID, null, null);
                break;
            case 1:
            case 2:
            case 3:
                runReportDefinitions(scheduleID);
                break;
            default:
                OpManagerLogger.printLog(1, "Schedule " + scheduleID + ": reports of type " + type + " are not run by the scheduler");
        }
    }

    /**
     * Runs the report definitions the schedule names (ScheduleReportTypes) over its period, each through its data
     * source, and writes each to a file of the schedule's format (PDF, or XLS) in the run's folder; then sends them.
     */
    private void runReportDefinitions(long scheduleID) throws Exception {
        Connection con = ConnectionPool.getInstance().getConnection();
        String[] details = getReportsToRun(con, scheduleID);
        if (details == null) {
            return;
        }
        String names = details[0], period = details[1], format = details[2];
        String dir = details[3];
        StringBuilder files = new StringBuilder();
        long length = 0;
        for (String name : names.split(",")) {
            Object dataSourceID = null, reportID = null;
            try (PreparedStatement ps = con.prepareStatement("select ID, DATASOURCE from ReportDefinition where NAME=?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        continue;
                    }
                    reportID = rs.getLong(1);
                    dataSourceID = rs.getLong(2);
                }
            }
            com.adventnet.me.opmanager.server.reports.ReportParams params = new com.adventnet.me.opmanager.server.reports.ReportParams();
            params.reportID = (Long) reportID;
            params.name = name;
            params.parameterMap = new java.util.HashMap();
            params.parameterMap.put("time", period);
            params.initializeTimeObject();
            params.initializeRange();
            java.util.Map dates = com.adventnet.me.opmanager.server.report.ReportUtil.getInstance().getDates(period);
            params.time.startTime = Long.parseLong(String.valueOf(dates.get("StartTime")));
            params.time.endTime = Long.parseLong(String.valueOf(dates.get("EndTime")));
            com.adventnet.me.opmanager.server.reports.ReportResponse resp = com.adventnet.me.opmanager.server.reports.DataSourceHandler.getInstance().getDataSource(dataSourceID).generateReport(params);
            java.util.Map hdrMap = new java.util.LinkedHashMap();
            hdrMap.put("Period", NmsUtil.GetString(String.valueOf(period)));
            String title = NmsUtil.GetString(resp.pageHeader != null ? resp.pageHeader : name);
            String file = dir + File.separator + name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + getProperDateFormat(scheduleID) + (format != null && format.startsWith("XLS") ? ".xlsx" : ".pdf");
            if (format != null && format.startsWith("XLS")) {
                new com.adventnet.me.opmanager.server.util.XLUtil().createXLSFile(name, title, file, resp, hdrMap);
            } else {
                com.adventnet.me.opmanager.server.util.PDFUtil pdfUtil = new com.adventnet.me.opmanager.server.util.PDFUtil();
                pdfUtil.convertXML2PDF(title, pdfUtil.getPDFRootElementForReport(name, resp), file, resp, hdrMap, false);
            }
            files.append(files.length() > 0 ? "," : "").append(file);
            length += new File(file).length();
        }
        sendType(scheduleID, dir, files.toString(), length);
    }

    /**
     * The reports the schedule names (ScheduleReportTypes), its period, its format and the folder of this run (made
     * here); null when it names none.
     */
    private String[] getReportsToRun(Connection con, long scheduleID) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("select t.REPORTNAMES, d.TIMEPERIOD, ss.REPORTFORMAT, sr.SCHEDULENAME from ScheduleReports sr join ScheduleSettings ss on ss.SCHEDULEID=sr.SCHEDULEID"
                + " left join ScheduleReportTypes t on t.SCHEDULEID=sr.SCHEDULEID left join ScheduleReportTypeDetails d on d.SCHEDULEID=sr.SCHEDULEID where sr.SCHEDULEID=?")) {
            ps.setLong(1, scheduleID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null) {
                    return null;
                }
                String dir = NmsUtil.AIM_ROOT + "OPMReports" + File.separator + rs.getString(4) + "-" + getProperDateFormat(scheduleID);
                new File(dir).mkdirs();
                return new String[]{rs.getString(1), rs.getString(2), rs.getString(3), dir};
            }
        }
    }

    /**
     * Runs the custom reports the schedule names through each report's data (CustomReportUtil.getScheduledData) and
     * writes each to a file of the schedule's format in the run's folder (XLS: its data as the custom report's export
     * writes it; PDF: through the export browser); then sends them.
     */
    private void runCustomReports(long scheduleID) throws Exception {
        String[] details = getReportsToRun(ConnectionPool.getInstance().getConnection(), scheduleID);
        if (details == null) {
            return;
        }
        com.adventnet.me.opmanager.server.reports.CustomReportUtil util = com.adventnet.me.opmanager.server.reports.CustomReportUtil.getInstance();
        StringBuilder files = new StringBuilder();
        long length = 0;
        for (String name : details[0].split(",")) {
            com.adventnet.persistence.DataObject obj = util.getCustomReportDetails(name);
            org.json.JSONObject data = util.getScheduledData(obj, name, scheduleID);
            com.adventnet.me.opmanager.server.reports.CustomReportParams cs = util.getcustomReportParams(new com.adventnet.me.opmanager.server.reports.CustomReportParams(), obj);
            String file = details[3] + File.separator + name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + getProperDateFormat(scheduleID);
            if (details[2] != null && details[2].startsWith("XLS")) {
                file += ".xlsx";
                java.util.Map timeProps = new java.util.LinkedHashMap();
                timeProps.put("timePeriod", cs.timePeriod);
                new com.calvodex.opmanager.server.reportbuilder.ReportBuilder().writeXLS(name, data.toMap(), timeProps, file);
            } else {
                file += ".pdf";
                util.generateZChart(data, new File(file), cs);
            }
            files.append(files.length() > 0 ? "," : "").append(file);
            length += new File(file).length();
        }
        sendType(scheduleID, details[3], files.toString(), length);
    }
}
