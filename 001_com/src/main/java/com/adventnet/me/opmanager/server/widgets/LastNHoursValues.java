/*
 * Builds the data of a graph widget for one monitor over a time block. generateWidget takes the
 * first PolledData row joined to the widget's association and collects that monitor's values in
 * the time block from every data table DynamicTableHandler names for the period. It then attaches
 * a chart description read from GRAPHDETAILS, and the Properties built from the PolledData row
 * carry the graph name on to getChartVector. getMonitorInstance can narrow the value queries to
 * one instance; here it never does. The edit methods load the widget with its settings rows, copy
 * the request's values in and write them back.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Graph widget of the widget's monitor over its time period (the last N hours): the chart
 * description (getChartVector) and the values with their times, oldest first.
 */
public class LastNHoursValues extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select PolledData.ID,PolledData.POLICYNAME,PolledData.NAME,PolledData.PARENTOBJ from WidgetMonitorDetails INNER JOIN PolledData ON WidgetMonitorDetails.MONITORID=PolledData.ID where WidgetMonitorDetails.ASSOCIATIONID=?");
            ps.setLong(1, params.reportID.longValue());
            rs = ps.executeQuery();
            // With no row joined to the association this fails with a DataNotFoundException, which
            // the catch below passes on unwrapped.
            if (!rs.next()) {
                throw new DataNotFoundException("Monitor not associated.");
            }
            long pollID = rs.getLong(1);
            Properties prop = new Properties();
            prop.setProperty("graphName", rs.getString(2));
            prop.setProperty("polledDataName", rs.getString(3));
            prop.setProperty("nameOfTheMO", rs.getString(4));
            String instance = getMonitorInstance(params.reportID);
            prop.setProperty("inst", instance);
            // The lookup statement is closed and both variables cleared before they are reused for
            // the per-table queries, so the finally block never closes a statement twice.
            rs.close();
            ps.close();
            rs = null;
            ps = null;
            // The table lookup and the query bounds below read params.time, so a missing time
            // block is derived from the params before them.
            if (params.time == null) {
                ReportUtil.getTimeBlock(params);
            }
            List values = new ArrayList();
            List tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
            for (Iterator it = tables.iterator(); it.hasNext();) {
                String table = (String) it.next();
                // The INSTANCE condition and its fourth parameter are added only for a non-empty
                // instance; with the empty string returned here the query has three parameters:
                // poll ID, start and end time. Rows are sorted by TTIME within a table, and across
                // tables they keep the order of the list getTables returns.
                String query = "select TTIME,VAL from " + table + " where POLLID=? and TTIME>=? and TTIME<=?" + (instance.equals("") ? "" : " and INSTANCE=?") + " order by TTIME";
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                ps.setLong(1, pollID);
                ps.setLong(2, params.time.startTime);
                ps.setLong(3, params.time.endTime);
                if (!instance.equals("")) {
                    ps.setString(4, instance);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    HashMap row = new HashMap();
                    // The time stays a raw long, while the value goes through the graph decimal
                    // format.
                    row.put("time", rs.getLong(1));
                    row.put("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(2)));
                    values.add(row);
                }
                rs.close();
                ps.close();
                rs = null;
                ps = null;
            }
            response.additionalRespData = new HashMap();
            response.additionalRespData.put("chartDetails", getChartVector(prop));
            response.reportData = values;
        } catch (DataNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            // Closes only what an exception left open; every normal path has already closed and
            // cleared both.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot close the statement", e);
            }
        }
        // Reached only when no exception was thrown, so the forward view is set on success alone.
        response.forward = "LastNHoursGraph";
        return response;
    }

    /** The instance of the monitor's values that the widget shows; all instances here. */
    protected String getMonitorInstance(Long widgetAssocID) throws DataAccessException {
        // The empty string makes generateWidget leave out the INSTANCE condition and its
        // parameter.
        return "";
    }

    /** One chart: the graph's display name and unit, for the monitor named in prop. */
    protected Vector getChartVector(Properties prop) {
        // Always returns a vector holding one Properties; if the graph row is missing or the read
        // fails, that Properties is empty and the failure is only logged.
        Vector toRet = new Vector();
        Properties p = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DISPLAYNAME,YAXISTEXT from GRAPHDETAILS where GRAPHNAME=?");
            ps.setString(1, prop.getProperty("graphName"));
            rs = ps.executeQuery();
            if (rs.next()) {
                // String.valueOf turns a NULL column into the text "null" rather than leaving the
                // property unset.
                p.setProperty("DISPLAYNAME", String.valueOf(rs.getObject(1)));
                p.setProperty("YAXISTEXT", String.valueOf(rs.getObject(2)));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "Cannot read the graph " + prop.getProperty("graphName"), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot close the statement", e);
            }
        }
        toRet.addElement(p);
        return toRet;
    }

    /** The widget with its settings rows. */
    protected DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException {
        return DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
    }

    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        // Puts the widget's current values on the request, then names the editTime view that shows
        // the form.
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editTime";
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // The widget is loaded first so that update writes the request's values over its
            // existing rows.
            DataObject widgetDO = getWidgetDO(widgetAssocID);
            WidgetUtil.setValuesinDO(widgetDO, request);
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
