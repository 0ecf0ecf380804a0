package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The performance graphs of the devices: the values their monitors (PolledData) collected.
 */
public class OpManagerChartUtil {

    /**
     * The values of a device's graph (prop: graphName, startTime, endTime in milliseconds) over the
     * period, as graph name to Properties holding "data": each instance to its values in time order
     * (index to Properties of "Date", the formatted time, and "Values"); the graph name maps to
     * "NODATA" when nothing was collected.
     */
    public Properties getSingleGraphDetails(String nameOfTheMO, String userName, int graphCount, String period, String instance, Properties prop, HttpSession session, String chartType) {
        String graphName = prop.getProperty("graphName");
        long startTime = Long.parseLong(prop.getProperty("startTime"));
        long endTime = Long.parseLong(prop.getProperty("endTime"));
        Properties data = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List tables = DynamicTableHandler.getInstance().getTables(startTime, endTime, false);
            for (Iterator it = tables.iterator(); it.hasNext();) {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select s.INSTANCE, s.TTIME, s.VAL from " + it.next()
                        + " s inner join PolledData pd on pd.ID=s.POLLID where pd.POLICYNAME=? and pd.PARENTOBJ=? and s.TTIME>=? and s.TTIME<=?" + (instance == null ? "" : " and pd.INSTANCE=?") + " order by s.TTIME");
                ps.setString(1, graphName);
                ps.setString(2, nameOfTheMO);
                ps.setLong(3, startTime);
                ps.setLong(4, endTime);
                if (instance != null) {
                    ps.setString(5, instance);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    String inst = rs.getString(1) == null || rs.getString(1).equals("") ? graphName : rs.getString(1);
                    Properties values = (Properties) data.get(inst);
                    if (values == null) {
                        values = new Properties();
                        data.put(inst, values);
                    }
                    Properties value = new Properties();
                    value.setProperty("Date", ReportUtil.getInstance().getDefaultDateTimeformat().format(new Date(rs.getLong(2))));
                    value.setProperty("Values", String.valueOf(rs.getDouble(3)));
                    values.put(Integer.valueOf(values.size()), value);
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
                rs = null;
                ps = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerChartUtil: cannot read the graph " + graphName + " of " + nameOfTheMO, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        Properties toRet = new Properties();
        if (data.isEmpty()) {
            toRet.put(graphName, "NODATA");
        } else {
            Properties graph = new Properties();
            graph.put("data", data);
            toRet.put(graphName, graph);
        }
        return toRet;
    }

    private static OpManagerChartUtil chartUtil = null;

    public static synchronized OpManagerChartUtil getInstance() {
        if (chartUtil == null) {
            chartUtil = new OpManagerChartUtil();
        }
        return chartUtil;
    }

    /** The period's bounds: startTime and endTime (milliseconds), startDate and endDate (formatted) and title (the period and its dates). */
    public Properties getTimeForGraph(String period) {
        java.util.Map dates = ReportUtil.getInstance().getDates(period);
        Properties props = new Properties();
        long start = Long.parseLong(String.valueOf(dates.get("StartTime")));
        long end = Long.parseLong(String.valueOf(dates.get("EndTime")));
        props.setProperty("startTime", String.valueOf(start));
        props.setProperty("endTime", String.valueOf(end));
        props.setProperty("startDate", ReportUtil.getInstance().formatDefaultTime(start));
        props.setProperty("endDate", ReportUtil.getInstance().formatDefaultTime(end));
        props.setProperty("title", com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(period)) + " (" + props.getProperty("startDate") + " - " + props.getProperty("endDate") + ")");
        return props;
    }

    /**
     * A device's graph (prop's graphName) over the period (domainRange) for its instances (the polled data the
     * device collects for it), as getSingleGraphDetails gives it; a graph with values is also drawn (see drawGraph).
     */
    public Properties getCustomGraphForInstance(String nameOfTheMO, String userName, String domainRange, Properties prop, java.util.Vector instances, HttpSession session, java.io.PrintWriter out) {
        Properties time = getTimeForGraph(domainRange);
        Properties graphProp = (Properties) prop.clone();
        graphProp.setProperty("startTime", time.getProperty("startTime"));
        graphProp.setProperty("endTime", time.getProperty("endTime"));
        Properties toRet = getSingleGraphDetails(nameOfTheMO, userName, instances == null ? 0 : instances.size(), domainRange, null, graphProp, session, prop.getProperty("chartType"));
        if (toRet.get(prop.getProperty("graphName")) instanceof Properties) {
            drawGraph((Properties) toRet.get(prop.getProperty("graphName")), prop, session);
        }
        toRet.setProperty("graphName", prop.getProperty("graphName"));
        toRet.setProperty("title", time.getProperty("title"));
        return toRet;
    }

    /**
     * Draws the graph's values ("data": each instance's values in time order) as a time chart of prop's Width and
     * Height, its Y axis the graph's (GRAPHDETAILS), saved as a PNG in the server's temp folder: "imageFileName" is
     * the image's path and "Title" the graph's display name.
     */
    public void drawGraph(Properties graph, Properties prop, HttpSession session) {
        String graphName = prop.getProperty("graphName");
        List details = GraphInfoDBUtil.getInstance().getGraphDetails(new String[]{graphName});
        Properties detail = details.isEmpty() ? new Properties() : (Properties) details.get(0);
        Properties data = (Properties) graph.get("data");
        java.text.SimpleDateFormat format = ReportUtil.getInstance().getDefaultDateTimeformat();
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        try {
            for (Object inst : new java.util.TreeSet(data.keySet())) {
                Properties values = (Properties) data.get(inst);
                TimeSeries series = new TimeSeries(String.valueOf(inst), Millisecond.class);
                for (int i = 0; i < values.size(); i++) {
                    Properties value = (Properties) values.get(Integer.valueOf(i));
                    series.addOrUpdate(new Millisecond(format.parse(value.getProperty("Date"))), Double.valueOf(value.getProperty("Values")));
                }
                dataset.addSeries(series);
            }
            JFreeChart chart = ChartFactory.createTimeSeriesChart(null, null, detail.getProperty("yAxisText"), dataset, true, false, false);
            String fileName = OpManagerServletUtilities.saveChartAsPNG(chart, Integer.parseInt(prop.getProperty("Width", "400")), Integer.parseInt(prop.getProperty("Height", "300")), null, session);
            graph.setProperty("imageFileName", PureUtils.rootDir + File.separator + "temp" + File.separator + fileName);
            graph.setProperty("Title", detail.getProperty("displayName", graphName));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerChartUtil: cannot draw the graph " + graphName, e);
        }
    }

    /** As getCustomGraphForInstance (the zoomable chart of many instances has the same values). */
    public Properties getZoomCustomGraphForInstance(String nameOfTheMO, String userName, String domainRange, Properties prop, java.util.Vector instances, HttpSession session, java.io.PrintWriter out) {
        return getCustomGraphForInstance(nameOfTheMO, userName, domainRange, prop, instances, session, out);
    }

    /**
     * A device's response time or packet loss graph (prop's graphName; the polled data of the instance, e.g.
     * Device or Packet_Loss, or a service's name) over the period; a graph with values is also drawn (see drawGraph).
     */
    public Properties getServiceResponseGraph(String nameOfTheMO, String userName, int requestID, String domainRange, String instance, Properties prop, HttpSession session, java.io.PrintWriter out) {
        Properties time = getTimeForGraph(domainRange);
        Properties graphProp = (Properties) prop.clone();
        graphProp.setProperty("startTime", time.getProperty("startTime"));
        graphProp.setProperty("endTime", time.getProperty("endTime"));
        Properties toRet = getSingleGraphDetails(nameOfTheMO, userName, 1, domainRange, instance, graphProp, session, "AREA");
        if (toRet.get(prop.getProperty("graphName")) instanceof Properties) {
            drawGraph((Properties) toRet.get(prop.getProperty("graphName")), prop, session);
        }
        toRet.setProperty("title", time.getProperty("title"));
        return toRet;
    }

    /**
     * An interface's graph over the period (graphHash's start and end, or the period): traffic (Rx, Tx), utilization
     * (Rx, Tx %), errors/discards, or the bandwidth (Interface_BandWidth: traffic and its total): "dataList" its rows
     * (time and each series' value), "headers" the columns, "GraphTitle" and "title"; and, but for an XLS report,
     * its graph drawn by IntfGraphsAndCharts ("imageFileName").
     */
    public Properties getZoomGraphDetails(String intfName, String period, java.util.Hashtable graphHash, HttpSession session, java.io.PrintWriter out, String graphName, String reportFormat, boolean isWidget) {
        Properties time = getTimeForGraph(period);
        long start = graphHash != null && graphHash.get("start") != null ? Long.parseLong(graphHash.get("start").toString()) : Long.parseLong(time.getProperty("startTime"));
        long end = graphHash != null && graphHash.get("end") != null ? Long.parseLong(graphHash.get("end").toString()) : Long.parseLong(time.getProperty("endTime"));
        String exp;
        String[] titles;
        String name = graphName == null ? "" : graphName.toLowerCase();
        if (name.contains("util")) {
            exp = "round((INOCTETS*8*1000*100.0)/(DELTATIME*(IFSPEEDIN+0.01)),2),round((OUTOCTETS*8*1000*100.0)/(DELTATIME*(IFSPEEDOUT+0.01)),2)";
            titles = new String[]{"Rx Utilization", "Tx Utilization"};
        } else if (name.contains("error") || name.contains("discard")) {
            exp = "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS";
            titles = new String[]{"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
        } else {
            exp = "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)";
            titles = new String[]{"Rx Traffic", "Tx Traffic", "Total"};
        }
        Long moID = null;
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID from ManagedObject where NAME=?")) {
            ps.setString(1, intfName);
            try (ResultSet rs = ps.executeQuery()) {
                moID = rs.next() ? rs.getLong(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerChartUtil: cannot read the interface " + intfName, e);
        }
        Properties values = moID == null ? new Properties() : com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil.getInstance().getGraphProperties(moID, null, exp.replace("IFSPEEDIN", "(select IFSPEEDIN from SnmpInterface si where si.NAME='" + intfName.replace("'", "''") + "')").replace("IFSPEEDOUT", "(select IFSPEEDOUT from SnmpInterface si where si.NAME='" + intfName.replace("'", "''") + "')"), titles, start, end, true);
        Properties toRet = new Properties();
        java.util.List headers = new java.util.ArrayList();
        headers.add("Time");
        headers.addAll(java.util.Arrays.asList(titles));
        java.util.List dataList = new java.util.ArrayList();
        Long[] times = (Long[]) values.get("CollectionTime");
        for (int i = 0; times != null && i < times.length; i++) {
            java.util.List row = new java.util.ArrayList();
            row.add(ReportUtil.getInstance().formatDefaultTime(times[i].longValue()));
            for (String title : titles) {
                row.add(((Double[]) values.get(title))[i]);
            }
            dataList.add(row);
        }
        if (times != null && (reportFormat == null || !reportFormat.startsWith("XLS"))) {
            toRet.setProperty("imageFileName", drawIntfGraph(moID, titles, graphName, values, session, out));
        }
        toRet.put("dataList", dataList);
        toRet.put("headers", headers);
        toRet.setProperty("GraphTitle", com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(graphName)) + " - " + intfName);
        toRet.setProperty("title", graphHash != null && graphHash.get("title") != null ? graphHash.get("title").toString() : time.getProperty("title"));
        return toRet;
    }

    /**
     * The at-a-glance charts of an interface: for each chart of the report layout (chart name to its series
     * names, the keys of intfMap) its values, under the chart's name, with its graph ("imageFileName", the
     * image IntfGraphsAndCharts draws of the series).
     */
    public Properties generateIntfAreaCharts(java.util.LinkedHashMap intfMap, java.util.LinkedHashMap intfReportMap, HttpSession session, java.io.PrintWriter out, String inSpeed, String outSpeed, boolean isWidget) {
        Properties toRet = new Properties();
        toRet.putAll(getIntfAtAGlanceReportChartMap(intfMap, intfReportMap, inSpeed, outSpeed));
        for (Object chart : toRet.entrySet()) {
            java.util.Map series = (java.util.Map) ((java.util.Map.Entry) chart).getValue();
            Properties values = new Properties();
            for (Object name : series.keySet()) {
                List points = (List) series.get(name);
                Long[] times = new Long[points.size()];
                Double[] vals = new Double[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    times[i] = (Long) ((List) points.get(i)).get(0);
                    vals[i] = (Double) ((List) points.get(i)).get(1);
                }
                values.put("CollectionTime", times);
                values.put(name, vals);
            }
            if (!series.isEmpty()) {
                series.put("imageFileName", drawIntfGraph(null, (String[]) series.keySet().toArray(new String[0]), ((java.util.Map.Entry) chart).getKey(), values, session, out));
            }
        }
        return toRet;
    }

    /** Draws an interface's series (values: "CollectionTime" and each title's values) by IntfGraphsAndCharts, 600x250, its Y axis the graph's name; the image's path. */
    private String drawIntfGraph(Long moID, String[] titles, Object graphName, Properties values, HttpSession session, java.io.PrintWriter out) {
        java.util.Hashtable details = new java.util.Hashtable();
        details.put("Width", "600");
        details.put("Height", "250");
        details.put("yAxisText", com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(graphName)));
        return com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts.getInstance().getIntfAreaGraph(moID, titles, out, session, details, values, false, true).getProperty("FileStr");
    }

    /** For each chart of the layout (chart name to the list of its series), each series' values from intfMap. */
    public java.util.Map getIntfAtAGlanceReportChartMap(java.util.LinkedHashMap intfMap, java.util.LinkedHashMap intfReportMap, String inSpeed, String outSpeed) {
        java.util.Map charts = new java.util.LinkedHashMap();
        for (Object entry : intfReportMap.entrySet()) {
            java.util.Map.Entry chart = (java.util.Map.Entry) entry;
            java.util.Map series = new java.util.LinkedHashMap();
            for (Object name : (java.util.List) chart.getValue()) {
                if (intfMap.get(name) != null) {
                    series.put(name, intfMap.get(name));
                }
            }
            charts.put(chart.getKey(), series);
        }
        return charts;
    }

    /**
     * A monitored process's CPU and memory over the period (ProcessDetails; the values stand in the statistics
     * tables under the process ID): "data" the series, "title" the process and period.
     */
    public Properties getProcessZoomGraphDetails(Long processID, String period, HttpSession session, java.io.PrintWriter out, boolean isWidget) {
        Properties time = getTimeForGraph(period);
        Properties toRet = new Properties();
        java.util.List data = new java.util.ArrayList();
        String name = "";
        try {
            List tables = DynamicTableHandler.getInstance().getTables(Long.parseLong(time.getProperty("startTime")), Long.parseLong(time.getProperty("endTime")), false);
            for (Iterator it = tables.iterator(); it.hasNext();) {
                try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select p.DISPLAYNAME, s.TTIME, s.VAL from ProcessDetails p join " + it.next() + " s on s.POLLID=p.ID where p.ID=? and s.TTIME>=? and s.TTIME<=? order by s.TTIME")) {
                    ps.setLong(1, processID);
                    ps.setLong(2, Long.parseLong(time.getProperty("startTime")));
                    ps.setLong(3, Long.parseLong(time.getProperty("endTime")));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            name = rs.getString(1);
                            data.add(java.util.Arrays.asList(ReportUtil.getInstance().formatDefaultTime(rs.getLong(2)), rs.getDouble(3)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerChartUtil: cannot read the process " + processID, e);
        }
        toRet.put("data", data);
        toRet.setProperty("title", name + " " + time.getProperty("title"));
        return toRet;
    }
}
