/*
 * Drives a widget that charts one chosen monitor instance over recent hours. The edit view is
 * filled from the WidgetMonitorDetails and ReportDefaultTimePeriod rows tied to a widget
 * association ID, and saveEdit writes those same rows back. The chart side reads the stored
 * instance and turns graph and polled-data names into a one-entry chart description. The monitor,
 * instance and period saved by saveEdit are what showEdit later marks as selected and what
 * getMonitorInstance returns.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpecificLastNHoursValues extends LastNHoursValues {
    
    /**
     * Looks up the WidgetMonitorDetails row whose ASSOCIATIONID equals the given ID and returns
     * its INSTANCE column as text. A row whose INSTANCE is null yields an empty string rather than
     * null.
     */
    @Override
    protected String getMonitorInstance(final Long widgetAssocID) throws DataAccessException
    {
        final Object temp = DataAccess.get("WidgetMonitorDetails", (Criteria)new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), (Object)widgetAssocID,0)).getRow("WidgetMonitorDetails").get("INSTANCE");
        if (temp != null) {
            return temp.toString();
        }
        return "";
    }
    
    /**
     * Builds a vector holding one Properties entry that describes the chart: the graph's display
     * name and Y-axis label, plus a nested vector with a single instance entry carrying the OID,
     * the instance and the polled-data name. The entry is added last, so an exception anywhere
     * before that is printed and the vector comes back empty.
     */
    @Override
    protected Vector getChartVector(final Properties prop) {
        final Vector toRet = new Vector();
        final Properties p = new Properties();
        final Properties instProp = new Properties();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Joins the graph definition to the polled data on graph name equals policy name,
            // filtered by polled-data name and owning managed object; only the first matching row
            // is read.
            final String query = "select DISPLAYNAME,YAXISTEXT,OID from GRAPHDETAILS,PolledData where GRAPHNAME=? and GRAPHNAME=POLICYNAME and NAME=? and PARENTOBJ=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // Graph and polled-data names go through encodeString before binding, while the
            // managed-object name is bound as given.
            stmt.setString(1, OpManagerUtil.getInstance().encodeString(prop.getProperty("graphName")));
            stmt.setString(2, OpManagerUtil.getInstance().encodeString(prop.getProperty("polledDataName")));
            stmt.setString(3, prop.getProperty("nameOfTheMO"));
            rs = stmt.executeQuery();
            if (rs.next()) {
                // When the graph and polled-data names are equal, the display name is used as is;
                // otherwise the polled-data name is appended, e.g. display name "CPU" with polled
                // data "cpu0" gives "CPU-cpu0".
                if (prop.getProperty("graphName").equals(prop.getProperty("polledDataName"))) {
                    p.setProperty("DISPLAYNAME", rs.getObject(1).toString());
                }
                else {
                    p.setProperty("DISPLAYNAME", rs.getObject(1).toString() + "-" + prop.getProperty("polledDataName"));
                }
                p.setProperty("YAXISTEXT", rs.getObject(2).toString());
                instProp.setProperty("oid", rs.getObject(3).toString());
            }
            // These are set even when no row matched, so the entry then lacks DISPLAYNAME,
            // YAXISTEXT and oid. Properties rejects null values, so a missing inst property throws
            // here and the vector comes back empty.
            instProp.setProperty("instance", prop.getProperty("inst"));
            instProp.setProperty("DISPLAYNAME", prop.getProperty("inst"));
            instProp.setProperty("name", prop.getProperty("polledDataName"));
            final Vector instVec = new Vector();
            instVec.addElement(instProp);
            p.put("Vector", instVec);
            toRet.addElement(p);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Close failures are only printed, so they cannot replace the built result.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return toRet;
    }
    
    /**
     * Prepares request attributes for the edit page and returns its view name. For a customer user
     * the device list is fetched for that user name. The stored selection is loaded only when
     * there is no customer user or checkUserAccess passes for this widget. Any failure is wrapped
     * in WidgetException.
     */
    @Override
    public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String userName = WidgetUtil.getUserNameIfCustomer(request);
            if (userName != null) {
                request.setAttribute("devices", (Object)OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
            }
            else {
                request.setAttribute("devices", (Object)OpManagerDBUtil.getInstance().getAllDevicesAndID());
            }
            if (userName == null || this.checkUserAccess(widgetAssocID, userName)) {
                final SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table("WidgetMonitorDetails"));
                sq.addSelectColumn(new Column("WidgetMonitorDetails", "*"));
                sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), (Object)widgetAssocID, 0));
                final DataObject monitorDO = DataAccess.get(sq);
                final Row monRow = monitorDO.getRow("WidgetMonitorDetails");
                if (monRow != null) {
                    final String monitorID = monRow.get("MONITORID").toString();
                    request.setAttribute("selMon", (Object)monitorID);
                    request.setAttribute("selInst", (Object)monRow.get("INSTANCE"));
                    request.setAttribute("selCat", (Object)WidgetUtil.getDisplayCategoryID(monitorID));
                    // Resolves the moid of the managed object that owns the stored polled-data ID;
                    // this becomes the preselected device.
                    final String query = "select moid from ManagedObject,PolledData where ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.ID=?";
                    stmt = ConnectionPool.getInstance().getPreparedStatement(query);
                    // MONITORID holds a PolledData ID here; non-numeric text makes Long.valueOf
                    // throw, which surfaces as WidgetException.
                    stmt.setLong(1, Long.valueOf(monitorID));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        request.setAttribute("selDev", (Object)rs.getObject(1).toString());
                    }
                }
            }
            // Time choices and the saved period are set outside the access check, so every user
            // gets them.
            request.setAttribute("timeLists", (Object)WidgetUtil.timeList);
            request.setAttribute("timeListValues", (Object)WidgetUtil.timeListValue);
            final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
            Row tempRow = null;
            if ((tempRow = widgetDO.getRow("ReportDefaultTimePeriod")) != null) {
                request.setAttribute("time", (Object)tempRow.get("TIMEPERIOD").toString());
            }
        }
        catch (Exception e) {
            throw new WidgetException((Exception)e);
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return "editSpecificLastNHours";
    }
    
    /**
     * Writes monID, instID and time from the request into the widget's monitor and time-period
     * rows. Rows the DataObject already holds are updated and missing ones added, then everything
     * is persisted in one DataAccess.update call. monID is parsed before the try, so a missing or
     * non-numeric value throws NumberFormatException directly instead of WidgetException.
     */
    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        final Long monitorID = Long.valueOf(request.getParameter("monID"));
        final String instance = request.getParameter("instID");
        final String timePeriod = request.getParameter("time");
        try {
            final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
            Row monitorRow = widgetDO.getRow("WidgetMonitorDetails");
            if (monitorRow != null) {
                monitorRow.set("MONITORID", (Object)monitorID);
                monitorRow.set("INSTANCE", (Object)instance);
                widgetDO.updateRow(monitorRow);
            }
            else {
                monitorRow = new Row("WidgetMonitorDetails");
                monitorRow.set("ASSOCIATIONID", (Object)widgetAssocID);
                monitorRow.set("MONITORID", (Object)monitorID);
                monitorRow.set("INSTANCE", (Object)instance);
                widgetDO.addRow(monitorRow);
            }
            Row timeRow = widgetDO.getRow("ReportDefaultTimePeriod");
            if (timeRow != null) {
                timeRow.set("TIMEPERIOD", (Object)timePeriod);
                widgetDO.updateRow(timeRow);
            }
            else {
                timeRow = new Row("ReportDefaultTimePeriod");
                timeRow.set("REPORTID", (Object)widgetAssocID);
                timeRow.set("TIMEPERIOD", (Object)timePeriod);
                // A newly added period row gets the full-day window "0-24"; an existing row keeps
                // its stored window.
                timeRow.set("TIMEWINDOW", (Object)"0-24");
                widgetDO.addRow(timeRow);
            }
            // Nothing reaches the database until this call, so a failure here leaves both rows
            // unchanged in storage.
            DataAccess.update(widgetDO);
        }
        catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }
}
