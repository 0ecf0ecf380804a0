/*
 * Builds root cause analyses: it lists the polls (monitors) of chosen devices, reads their
 * collected values over a period into graph series, and gathers the devices' events and
 * dependencies. It saves, copies, reloads and exports analyses through RCADBUtil. An analysis
 * travels as rcaData JSON text, which saveRCA stores whole and which getRCAData,
 * getEditDetailsForRCA, getRCAEvents and exportRCA parse again to read pollIds, startTime and
 * endTime. For request-driven graphs, getTimeRange turns a named period or custom dates into a
 * millisecond range, and statsTable picks raw, hourly or daily values by the range's length.
 * Database helpers throw to their callers, while public methods log and return null, an empty list
 * or a failure map.
 */
package com.calvodex.opmanager.server.rca;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root cause analysis: the monitors of a set of devices are laid side by side over one period (the
 * collected data of their polls, STATSDATA and its hourly/daily rollups) together with the events
 * of those devices, and the analysis is kept (RCADBUtil).
 * rcaData is a JSON object: rcaName, rcaDescription, rcaId (when editing), groupId, entity (the alarm
 * it was made for), customerId, timePeriod, startTime, endTime (milliseconds) and pollIds (array).
 */
public class RCAUtil {

    /**
     * One day in milliseconds (86,400,000), the step statsTable uses to choose between raw and
     * rolled-up data.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * These statuses are offered by getRCAProperties in this order; the first, Open, is the status
     * RCADBUtil gives new analyses.
     */
    private static final String[] RCA_STATUS = {"Open", "InProgress", "Resolved", "Closed"};

    private PreparedStatement prepare(String sql) throws Exception {
        return ConnectionPool.getInstance().getConnection().prepareStatement(sql);
    }

    private Map result(boolean success, String message) {
        Map response = new HashMap();
        response.put("success", String.valueOf(success));
        response.put("message", message);
        return response;
    }

    /**
     * Trims each entry, drops blanks and repeats, and keeps first-seen order; for example, "a,
     * b,,a" becomes [a, b].
     */
    private Set<String> toSet(String[] values) {
        Set<String> set = new LinkedHashSet<String>();
        for (String value : values) {
            if (value != null && !value.trim().equals("")) {
                set.add(value.trim());
            }
        }
        return set;
    }

    /** The names (NAME) of a table, for telling interface and URL monitors from device ones. */
    private Set<String> getNames(String table, Set<String> agents) throws Exception {
        Set<String> names = new LinkedHashSet<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A NAME counts when some poll on one of the devices has the same NAME. The table name
            // is spliced into the SQL and only fixed names are passed here, while the devices are
            // bound as one varchar array to ANY so a single query covers them all.
            ps = prepare("SELECT t.NAME FROM " + table + " t JOIN PolledData p ON p.NAME = t.NAME WHERE p.AGENT = ANY (?)");
            ps.setArray(1, ps.getConnection().createArrayOf("varchar", agents.toArray()));
            rs = ps.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return names;
    }

    /**
     * Maps the PolledData columns selected here to strings; a null INSTANCE becomes "", so it is
     * never null in the map.
     */
    private Map toMonitor(ResultSet rs) throws Exception {
        Map monitor = new LinkedHashMap();
        monitor.put("pollId", String.valueOf(rs.getLong("ID")));
        monitor.put("name", rs.getString("NAME"));
        monitor.put("deviceName", rs.getString("AGENT"));
        monitor.put("policyName", rs.getString("POLICYNAME"));
        monitor.put("instance", rs.getString("INSTANCE") == null ? "" : rs.getString("INSTANCE"));
        return monitor;
    }

    /** The monitors (polls) of the devices; those of their interfaces and URLs only when selected. */
    public List fetchMonitors(String deviceNames, boolean isInterfaceSelected, boolean isUrlsSelected) {
        List monitors = new ArrayList();
        // A null device list yields an empty result without touching the database.
        if (deviceNames == null) {
            return monitors;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Set<String> devices = toSet(deviceNames.split(","));
            // Interface and URL names are collected first, so each poll row below can be typed
            // without a query per row.
            Set<String> interfaces = getNames("SnmpInterface", devices);
            Set<String> urls = getNames("UrlObject", devices);
            ps = prepare("SELECT ID, NAME, AGENT, POLICYNAME, INSTANCE FROM PolledData WHERE AGENT = ANY (?) ORDER BY AGENT, NAME, POLICYNAME, INSTANCE");
            ps.setArray(1, ps.getConnection().createArrayOf("varchar", devices.toArray()));
            rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString("NAME");
                // Interface is tested before URL, so a name found in both tables counts as an
                // interface; any other name is a device monitor and is always kept.
                String type = interfaces.contains(name) ? "interface" : (urls.contains(name) ? "url" : "device");
                if (("interface".equals(type) && !isInterfaceSelected) || ("url".equals(type) && !isUrlsSelected)) {
                    continue;
                }
                Map monitor = toMonitor(rs);
                monitor.put("monitorType", type);
                monitors.add(monitor);
            }
        } catch (Exception e) {
            // After an error, the monitors gathered so far are still returned.
            OpManagerLogger.printErr(1, "RCAUtil: cannot fetch the monitors of " + deviceNames, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return monitors;
    }

    /** Start and end of a period of the time lists, or of the custom dates and hours. */
    private long[] getTimeRange(String timePeriod, String startDate, String startHour, String endDate, String endHour) {
        APIUtil apiUtil = APIUtil.getInstance();
        // A custom hour is added to its date as hh:00, so hour "14" gives the date followed by "
        // 14:00"; with no hour, the bare date is passed to APIUtil.getDate.
        Date start = startDate == null ? null : apiUtil.getDate(startHour == null || startHour.equals("") ? startDate : startDate + " " + startHour + ":00");
        Date end = endDate == null ? null : apiUtil.getDate(endHour == null || endHour.equals("") ? endDate : endDate + " " + endHour + ":00");
        // Without a period the entry "twfourhours" is used. A missing startTime or endTime
        // property makes Long.parseLong throw.
        Properties times = apiUtil.getTimeForGraph(timePeriod == null ? "twfourhours" : timePeriod, start, end);
        return new long[] {Long.parseLong(times.getProperty("startTime")), Long.parseLong(times.getProperty("endTime"))};
    }

    /** The table of collected values that fits the length of the period (raw, hourly or daily). */
    private String statsTable(long startTime, long endTime) {
        // A range of up to one day reads raw STATSDATA, up to 30 days the hourly table, and
        // anything longer the daily one. For example, 12 hours and exactly 1 day both give
        // STATSDATA, 7 days gives STATSDATA_HOURLY and 90 days gives STATSDATA_DAILY.
        return endTime - startTime <= DAY ? "STATSDATA" : (endTime - startTime <= 30 * DAY ? "STATSDATA_HOURLY" : "STATSDATA_DAILY");
    }

    /** The collected values ([time, value]) of the poll over the period. */
    private JSONArray getSeriesData(long pollId, long startTime, long endTime) throws Exception {
        JSONArray data = new JSONArray();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Both ends of the range are included and points come in time order. Each point
            // becomes [TTIME, VAL], and a NULL VAL is read as 0.0 by getDouble.
            ps = prepare("SELECT TTIME, VAL FROM " + statsTable(startTime, endTime) + " WHERE POLLID = ? AND TTIME >= ? AND TTIME <= ? ORDER BY TTIME");
            ps.setLong(1, pollId);
            ps.setLong(2, startTime);
            ps.setLong(3, endTime);
            rs = ps.executeQuery();
            while (rs.next()) {
                data.put(new JSONArray().put(rs.getLong(1)).put(rs.getDouble(2)));
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return data;
    }

    private Map getMonitorDetails(long pollId) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT ID, NAME, AGENT, POLICYNAME, INSTANCE FROM PolledData WHERE ID = ?");
            ps.setLong(1, pollId);
            rs = ps.executeQuery();
            // Gives null when the poll no longer exists, so callers can skip it.
            return rs.next() ? toMonitor(rs) : null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** One series a poll over the period: the monitor's details and its data. */
    private Map getGraph(List<Long> pollIds, long startTime, long endTime) throws Exception {
        // Series follow the order of pollIds and unknown polls are skipped, but an exception from
        // any one poll fails the whole graph.
        List series = new ArrayList();
        for (Long pollId : pollIds) {
            Map monitor = getMonitorDetails(pollId);
            if (monitor == null) {
                continue;
            }
            monitor.put("data", getSeriesData(pollId, startTime, endTime));
            series.add(monitor);
        }
        Map graph = new LinkedHashMap();
        graph.put("startTime", String.valueOf(startTime));
        graph.put("endTime", String.valueOf(endTime));
        graph.put("series", series);
        return graph;
    }

    /**
     * Accepts the stored JSON array or the request's comma-separated text. For example, "12, 7,12"
     * gives [12, 7] because toSet drops the repeat, while a JSON array keeps repeats; a value that
     * is not a number throws.
     */
    private List<Long> getPollIds(Object pollIds) {
        List<Long> ids = new ArrayList<Long>();
        if (pollIds instanceof JSONArray) {
            JSONArray array = (JSONArray) pollIds;
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
        } else if (pollIds != null) {
            for (String id : toSet(String.valueOf(pollIds).split(","))) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }

    /** The graph of the polls (pollIds) over the period of the request. */
    public Map generateRCAGraphForMultiSeries(HttpServletRequest request) {
        try {
            long[] range = getTimeRange(request.getParameter("timePeriod"), request.getParameter("startDate"), request.getParameter("startHour"),
                    request.getParameter("endDate"), request.getParameter("endHour"));
            // Any failure, including a bad period or pollId, gives null and not a failure map.
            return getGraph(getPollIds(request.getParameter("pollIds")), range[0], range[1]);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot generate the RCA graph", e);
            return null;
        }
    }

    /** Keeps the analysis (a new one, or the one of rcaId). */
    public Map saveRCA(String rcaData) {
        try {
            JSONObject rca = new JSONObject(rcaData);
            // A missing or blank rcaName stops the save before the database is touched.
            String rcaName = rca.optString("rcaName", "").trim();
            if (rcaName.equals("")) {
                return result(false, "The RCA name is missing");
            }
            // Without an rcaId, the -1 default makes RCADBUtil insert a new row; the same rcaId >
            // 0 test chooses the reply text below.
            long rcaId = rca.optLong("rcaId", -1);
            // A blank or absent groupId is stored as NULL, and optLong turns a non-numeric one
            // into 0.
            Long groupId = rca.has("groupId") && !rca.optString("groupId").equals("") ? Long.valueOf(rca.optLong("groupId")) : null;
            Long userId = APIUtil.getInstance().getUserId();
            // The whole rcaData text is stored as RCADATA, so later reads see exactly the JSON
            // that was sent; a missing user id is stored as -1.
            long savedId = new RCADBUtil().saveRCADetails(rcaId, rcaName, rca.optString("rcaDescription", ""), rcaData, userId == null ? -1L : userId,
                    rca.optString("customerId", null), groupId, rca.optString("entity", null));
            // -1 covers both a failed write and an update of an unknown rcaId.
            if (savedId == -1) {
                return result(false, "Failed to save the RCA");
            }
            Map response = result(true, rcaId > 0 ? "RCA updated successfully" : "RCA saved successfully");
            response.put("rcaId", String.valueOf(savedId));
            return response;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot save the RCA " + rcaData, e);
            return result(false, "Failed to save the RCA");
        }
    }

    /** The kept analysis (rcaId), its graph over its period and its notes. */
    public Map getRCAData(HttpServletRequest request) {
        try {
            RCADBUtil dbUtil = new RCADBUtil();
            // A missing or non-numeric rcaId parameter throws and the method returns null, as it
            // does for an unknown analysis.
            long rcaId = Long.parseLong(request.getParameter("rcaId"));
            Map rca = dbUtil.getRCADetails(rcaId);
            if (rca == null) {
                return null;
            }
            // The stored text is replaced by the parsed object so the client gets nested JSON; a
            // missing startTime or endTime reads as 0 through optLong.
            JSONObject rcaData = new JSONObject((String) rca.remove("rcaData"));
            rca.put("rcaData", rcaData);
            rca.put("graph", getGraph(getPollIds(rcaData.opt("pollIds")), rcaData.optLong("startTime"), rcaData.optLong("endTime")));
            rca.put("notes", dbUtil.getNotes(rcaId));
            return rca;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot read the RCA data", e);
            return null;
        }
    }

    /** The analysis as kept, with the monitors it was made of, for editing. */
    public Map getEditDetailsForRCA(long rcaId) {
        Map rca = new RCADBUtil().getRCADetails(rcaId);
        if (rca == null) {
            return result(false, "No such RCA");
        }
        try {
            // rcaData is removed before parsing, so when the stored text does not parse, the error
            // is logged and the map is returned without rcaData or monitors.
            JSONObject rcaData = new JSONObject((String) rca.remove("rcaData"));
            rca.put("rcaData", rcaData);
            List monitors = new ArrayList();
            // Polls that no longer exist are left out of monitors.
            for (Long pollId : getPollIds(rcaData.opt("pollIds"))) {
                Map monitor = getMonitorDetails(pollId);
                if (monitor != null) {
                    monitors.add(monitor);
                }
            }
            rca.put("monitors", monitors);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot read the edit details of RCA " + rcaId, e);
        }
        return rca;
    }

    /** The instances of the device's monitor (policy) with the number of values collected in the period. */
    public List getMonitorInstances(String policyName, String entityMoName, String timePeriod, String startDate, String startHour, String endDate, String endHour) {
        List instances = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            long[] range = getTimeRange(timePeriod, startDate, startHour, endDate, endHour);
            // VALCOUNT counts values in the same table that statsTable picks for the period, so it
            // equals the number of points a graph of that instance over the same period would
            // draw. Only the table name is spliced in, and it is always one of the three
            // constants.
            ps = prepare("SELECT p.ID, p.NAME, p.AGENT, p.POLICYNAME, p.INSTANCE, (SELECT COUNT(*) FROM " + statsTable(range[0], range[1]) + " s WHERE s.POLLID = p.ID AND s.TTIME >= ? AND s.TTIME <= ?) AS VALCOUNT"
                    + " FROM PolledData p WHERE p.POLICYNAME = ? AND (p.NAME = ? OR p.AGENT = ?) ORDER BY p.INSTANCE");
            ps.setLong(1, range[0]);
            ps.setLong(2, range[1]);
            ps.setString(3, policyName);
            // The entity name is compared with both NAME and AGENT, so a device name finds the
            // device's polls and an object name finds the polls whose NAME is that object.
            ps.setString(4, entityMoName);
            ps.setString(5, entityMoName);
            rs = ps.executeQuery();
            while (rs.next()) {
                Map instance = toMonitor(rs);
                instance.put("collectedValues", String.valueOf(rs.getLong("VALCOUNT")));
                instances.add(instance);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot read the instances of " + policyName + " of " + entityMoName, e);
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return instances;
    }

    /** The device a device depends on (OpManagerObject.DEPENDENT); null for none. */
    private String getDependent(String deviceName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT DEPENDENT FROM OpManagerObject WHERE NAME = ?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            String dependent = rs.next() ? rs.getString(1) : null;
            // An empty DEPENDENT counts as none, which ends the walk in getParentAndChildDevices.
            return dependent == null || dependent.equals("") ? null : dependent;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** For each device, the devices it depends on (nearest first) and the devices that depend on it. */
    public List getParentAndChildDevices(String[] deviceNames) {
        List devices = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            for (String deviceName : toSet(deviceNames)) {
                List ancestors = new ArrayList();
                // seen starts with the device itself, and add returns false on a repeat, so a
                // cycle ends the walk; for example, if A depends on B and B depends on A, A gets
                // the ancestors [B].
                Set<String> seen = new LinkedHashSet<String>(Arrays.asList(deviceName));
                String parent = getDependent(deviceName);
                while (parent != null && seen.add(parent)) {
                    ancestors.add(parent);
                    parent = getDependent(parent);
                }
                List children = new ArrayList();
                // Children are only the devices that depend directly on this one, not their
                // descendants.
                ps = prepare("SELECT NAME FROM OpManagerObject WHERE DEPENDENT = ? ORDER BY NAME");
                ps.setString(1, deviceName);
                rs = ps.executeQuery();
                while (rs.next()) {
                    children.add(rs.getString(1));
                }
                // The handles are closed and nulled each round, so the next device opens fresh
                // ones and the finally block does not close these a second time.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
                rs = null;
                ps = null;
                Map device = new LinkedHashMap();
                device.put("deviceName", deviceName);
                device.put("ancestors", ancestors);
                device.put("children", children);
                devices.add(device);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot read the parents and children of " + Arrays.toString(deviceNames), e);
            // Unlike the other list readers, this method yields null on error, not the devices
            // read so far.
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return devices;
    }

    /** Keeps a copy of the analysis under a new name and description. */
    public Map copyExistingRCA(long rcaId, String rcaName, String rcaDescription) {
        Map rca = new RCADBUtil().getRCADetails(rcaId);
        if (rca == null) {
            return result(false, "No such RCA");
        }
        JSONObject rcaData = new JSONObject((String) rca.get("rcaData"));
        // Dropping rcaId makes saveRCA insert a new analysis instead of overwriting the source.
        // The polls, period, group and entity carry over, and the copy starts as Open, owned by
        // the current API user.
        rcaData.remove("rcaId");
        rcaData.put("rcaName", rcaName);
        rcaData.put("rcaDescription", rcaDescription == null ? "" : rcaDescription);
        return saveRCA(rcaData.toString());
    }

    /** The events of the devices of the analysis' polls within its period. */
    public Map getRCAEvents(String rcaData) {
        Map response = new LinkedHashMap();
        List events = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            JSONObject rca = new JSONObject(rcaData);
            List<Long> pollIds = getPollIds(rca.opt("pollIds"));
            // Events are matched by SOURCE to the AGENT of each poll, so every event of those
            // devices in the range is included, not only events of the chosen monitors.
            ps = prepare("SELECT e.ID, e.SOURCE, e.ENTITY, e.TEXT, e.CATEGORY, e.SEVERITY, e.TTIME FROM Event e"
                    + " WHERE e.SOURCE IN (SELECT AGENT FROM PolledData WHERE ID = ANY (?)) AND e.TTIME >= ? AND e.TTIME <= ? ORDER BY e.TTIME");
            // Poll ids are bound to ANY as a bigint array; an empty pollIds gives an empty array
            // and therefore no events.
            ps.setArray(1, ps.getConnection().createArrayOf("bigint", pollIds.toArray()));
            ps.setLong(2, rca.optLong("startTime"));
            // A missing endTime means up to now, and a missing startTime reads as 0, the start of
            // epoch time.
            ps.setLong(3, rca.optLong("endTime", System.currentTimeMillis()));
            rs = ps.executeQuery();
            while (rs.next()) {
                Map event = new LinkedHashMap();
                event.put("id", String.valueOf(rs.getLong(1)));
                event.put("deviceName", rs.getString(2));
                event.put("entity", rs.getString(3));
                event.put("message", rs.getString(4));
                event.put("category", rs.getString(5));
                event.put("severity", String.valueOf(rs.getInt(6)));
                event.put("time", String.valueOf(rs.getLong(7)));
                events.add(event);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot read the events of the RCA", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        response.put("events", events);
        // count is the size of the list actually gathered, so after an error both show what was
        // read before it.
        response.put("count", String.valueOf(events.size()));
        return response;
    }

    /** An alarm can be analysed when it was raised on a monitor (a poll). */
    public boolean checkIfAlarmIsQualifiedForRCA(String entity) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT POLLID FROM Alert WHERE ENTITY = ?");
            ps.setString(1, entity);
            rs = ps.executeQuery();
            // Only the first Alert row is checked; a NULL POLLID reads as 0 and, like a missing
            // row, disqualifies the alarm.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot check the alarm " + entity, e);
            return false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** Sends the data of the analysis' polls over its period as a CSV file. */
    public void exportRCA(String rcaData, HttpServletResponse response) {
        try {
            JSONObject rca = new JSONObject(rcaData);
            Map graph = getGraph(getPollIds(rca.opt("pollIds")), rca.optLong("startTime"), rca.optLong("endTime", System.currentTimeMillis()));
            response.setContentType("text/csv; charset=UTF-8");
            // Characters other than letters, digits, _ and - become _, so an rcaName of "CPU spike
            // #2" gives RCA_CPU_spike__2.csv.
            response.setHeader("Content-Disposition", "attachment; filename=\"RCA_" + rca.optString("rcaName", "Export").replaceAll("[^A-Za-z0-9_-]", "_") + ".csv\"");
            PrintWriter out = response.getWriter();
            out.println("Device Name,Monitor,Instance,Time,Value");
            // Writes one CSV line per collected point, series after series, with the time written
            // by Date.toString in the server's default time zone.
            for (Object o : (List) graph.get("series")) {
                Map series = (Map) o;
                JSONArray data = (JSONArray) series.get("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONArray point = data.getJSONArray(i);
                    out.println("\"" + series.get("deviceName") + "\",\"" + series.get("policyName") + "\",\"" + series.get("instance") + "\","
                            + new Date(point.getLong(0)) + "," + point.get(1));
                }
            }
            // An error after writing has begun is only logged, and the lines already written stay
            // in the response.
            out.flush();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCAUtil: cannot export the RCA", e);
        }
    }

    /** The periods and statuses an analysis can have. */
    public Map getRCAProperties() {
        Map properties = new LinkedHashMap();
        List periods = new ArrayList();
        // Pairs each timeList entry with the text NmsUtil.GetString gives for the timeListValue
        // entry at the same index, so the two arrays must line up.
        for (int i = 0; i < ReportUtil.timeList.length; i++) {
            Map period = new LinkedHashMap();
            period.put("value", ReportUtil.timeList[i]);
            period.put("displayName", NmsUtil.GetString(ReportUtil.timeListValue[i]));
            periods.add(period);
        }
        properties.put("timePeriods", periods);
        properties.put("statusList", Arrays.asList(RCA_STATUS));
        return properties;
    }
}
