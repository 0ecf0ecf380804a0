/*
 * Drives the query-based reports: it fills its query maps through initQueries, runs each non-empty
 * one with IPSLADBUtil.executeQuery, and wraps the rows in table and chart objects that the init
 * hooks label before their attribute maps are returned. generateReport is the ReportDataSource
 * entry point and joins the table map with the chart list. Each getter calls initQueries again, so
 * generateReport runs it twice, once for the table and once for the charts.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.persistence.DataObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * Base of the query-driven reports: a report fills the query maps in initQueries (each a
 * "query" and its "param" list for IPSLADBUtil.executeQuery) and labels the dial, table and
 * charts in the init hooks; this class runs the queries and builds those objects.
 */
public class IpslaReportObject implements ReportDataSource {

    public TimeObject timeObject = null;
    public String reportId = null;
    public String monitorId = null;

    /**
     * A null or empty query map means that dial, meter, table or chart is not built at all.
     */
    public Map dial1QueryMap = null;
    public Map digitalMeterQueryMap = null;
    public Map tableDataQueryMap = null;
    public Map chart1QueryMap = null;
    public Map chart2QueryMap = null;

    public List tableData = null;
    public IpslaReportTableObject summaryTable = null;

    /**
     * Both lists are cleared and refilled by getDials and getChartData, so a list returned earlier
     * changes on the next call.
     */
    public List dialList = new ArrayList();
    public List chartList = new ArrayList();

    public IpslaReportObject(TimeObject timeRange) {
        this.timeObject = timeRange;
    }

    public IpslaReportObject() {
    }

    /**
     * These hooks have empty bodies here; a report fills in the ones it uses.
     */
    public void initQueries() {
    }

    public void initTableProps() {
    }

    public void initTableProps(IpslaReportTableObject tableObj) {
    }

    public void initDial1Props(IpslaReportChartObject dial) {
    }

    protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter) {
    }

    public void initChart1Props(IpslaReportChartObject chart) {
    }

    public void initChart2Props(IpslaReportChartObject chart) {
    }

    /**
     * The params are not read; the table's rows become reportData, and the charts are built with
     * no session and no writer.
     */
    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        Map tableAttributes = getTableData();
        toRet.reportData = tableAttributes.get("dataset");
        toRet.additionalRespData = new HashMap();
        toRet.additionalRespData.put("tableProps", tableAttributes);
        toRet.additionalRespData.put("chartProps", getChartData(null, null));
        return toRet;
    }

    /**
     * Copies nothing and reports success.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    /**
     * Sets the dial's value from the first row of its data, read under its dialValueKey.
     */
    public void setDialValue(IpslaReportChartObject dial) {
        // Nothing is set when the dial has no rows or no key, leaving dialValue null; only the
        // first row is read.
        if (dial.data != null && !dial.data.isEmpty() && dial.dialValueKey != null) {
            dial.dialValue = ((Properties) dial.data.get(0)).get(dial.dialValueKey);
        }
    }

    public List getDials(PrintWriter out) {
        initQueries();
        dialList.clear();
        if (dial1QueryMap != null && !dial1QueryMap.isEmpty()) {
            // Dials are built without a time range or session; the value is read after
            // initDial1Props so that the hook can set dialValueKey first.
            IpslaReportChartObject dial = new IpslaReportChartObject(IPSLADBUtil.executeQuery(dial1QueryMap), null, null, out);
            dial.monitorId = monitorId;
            dial.reportTag = reportId;
            initDial1Props(dial);
            setDialValue(dial);
            dialList.add(dial.getAttributes());
        }
        if (digitalMeterQueryMap != null && !digitalMeterQueryMap.isEmpty()) {
            IpslaReportChartObject meter = new IpslaReportChartObject(IPSLADBUtil.executeQuery(digitalMeterQueryMap), null, null, out);
            meter.monitorId = monitorId;
            meter.reportTag = reportId;
            initDigitalMeterProps(meter);
            // The meter reads its value under key rather than under dialValueKey.
            if (!meter.data.isEmpty() && meter.key != null) {
                meter.dialValue = ((Properties) meter.data.get(0)).get(meter.key);
            }
            dialList.add(meter.getAttributes());
        }
        return dialList;
    }

    public Map getTableData() {
        // initTableProps() runs before initQueries, and initTableProps(table) runs after the rows
        // are set, so the second hook can look at the data.
        initTableProps();
        initQueries();
        // A new table is made on each call; without a table query it keeps an empty row list,
        // while tableData still holds the rows of the last query run.
        summaryTable = new IpslaReportTableObject();
        summaryTable.reportId = reportId;
        if (tableDataQueryMap != null && !tableDataQueryMap.isEmpty()) {
            tableData = IPSLADBUtil.executeQuery(tableDataQueryMap);
            summaryTable.setData(tableData);
        }
        initTableProps(summaryTable);
        return summaryTable.getAttributes();
    }

    public List getChartData(HttpSession session, PrintWriter out) {
        initQueries();
        chartList.clear();
        if (chart1QueryMap != null && !chart1QueryMap.isEmpty()) {
            chartList.add(createChart1(session, out).getAttributes());
        }
        if (chart2QueryMap != null && !chart2QueryMap.isEmpty()) {
            chartList.add(createChart2(session, out).getAttributes());
        }
        return chartList;
    }

    protected IpslaReportChartObject createChart1(HttpSession session, PrintWriter out) {
        IpslaReportChartObject chart = createChart(chart1QueryMap, session, out);
        initChart1Props(chart);
        return chart;
    }

    protected IpslaReportChartObject createChart2(HttpSession session, PrintWriter out) {
        IpslaReportChartObject chart = createChart(chart2QueryMap, session, out);
        initChart2Props(chart);
        return chart;
    }

    private IpslaReportChartObject createChart(Map queryMap, HttpSession session, PrintWriter out) {
        // Charts, unlike dials, carry the report's time range, session and writer.
        IpslaReportChartObject chart = new IpslaReportChartObject(IPSLADBUtil.executeQuery(queryMap), timeObject, session, out);
        chart.monitorId = monitorId;
        chart.reportTag = reportId;
        return chart;
    }
}
