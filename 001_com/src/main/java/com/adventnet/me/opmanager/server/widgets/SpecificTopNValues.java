/*
 * Backs a top-N widget tied to one graph. showEdit fills the edit page with module, graph,
 * standard, vendor and service lookup lists and marks the graph stored in the widget's
 * MonitorReport row, while saveEdit stores the graph picked for the chosen category.
 * getDisplayCategoryID maps a graph ID to a category code by probing graph tables in a fixed
 * order. getVendorStandardID adds a standard or vendor key for graphs that fall through to
 * category "4". Both edit methods read the widget through getWidgetDO, which brings the
 * MonitorReport row along.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.reports.MonitorsReport;
import com.adventnet.me.opmanager.server.script.ScriptConstants;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpecificTopNValues extends MonitorsReport {
    
    /**
     * Constructor
     */
    public SpecificTopNValues()
    {
        this.widgetForward = "TopNSpecificMon";
    }

    /**
     * Any exception from the lookups or the database is wrapped in WidgetException; on success the
     * edit view name is returned.
     */
    @Override
    public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        try {
            request.setAttribute("ExchangeModuleDisplayNames",XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());
            request.setAttribute("MSSQLModuleDisplayNames",MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
            request.setAttribute("ADModuleDisplayNames",ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
            request.setAttribute("ExchangeGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForExchange());
            request.setAttribute("MSSQLGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
            request.setAttribute("ADGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForAD());
            request.setAttribute("ScriptGraphInfo",ScriptUtil.getInstance().getAllScriptTemplatesForWidget());
            // Without an apiKey parameter the plain standard and vendor lists are used; with one,
            // the detail variants that include IDs are set under the same attribute names.
            if(request.getParameter("apiKey")==null){
                request.setAttribute("Standards",GraphInfoDBUtil.getInstance().getAllStandards());
                request.setAttribute("Vendors",GraphInfoDBUtil.getInstance().getAllVendors());
            }
            else{
                request.setAttribute("Standards",GraphInfoDBUtil.getInstance().getAllStandardDetails());
                request.setAttribute("Vendors",GraphInfoDBUtil.getInstance().getAllVendorDetailsWithID());
            }
            // Only the service names are kept, in the natural sort order of a TreeSet.
            request.setAttribute("Services", (Object)new TreeSet(ServicesUtil.getInstance().getServiceDetails().keySet()));
            final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
            WidgetUtil.setValuesInRequest(widgetDO, request);
            final Row monRepRow = widgetDO.getRow("MonitorReport");
            if (monRepRow != null) {
                final String graphID = monRepRow.get("GRAPHID").toString();
                request.setAttribute("selGraphID", (Object)graphID);
                final String catID = getDisplayCategoryID(graphID);
                // Category "4" is the fallback code of getDisplayCategoryID and the only one for
                // which a vendor or standard key is also preselected.
                if (catID.equals("4")) {
                    request.setAttribute("selVenStdID", (Object)this.getVendorStandardID(graphID));
                }
                request.setAttribute("selTypeID", (Object)catID);
            }
            WidgetUtil.setSortValuesInRequest(widgetDO, request);
            return "editTopNSpecificMon";
        }
        catch (Exception e) {
            throw new WidgetException((Exception)e);
        }
    }
    
    /**
     * Returns "1" when XCHGMONITORS holds the graph ID, "2" for MSSQLGRAPHS, "3" for ADGRAPHS and
     * "5" for a GRAPHDETAILS row with ScriptConstants.PROTOCOLID. Tables are tried in that order,
     * so the first match wins; no match gives "4". Exceptions are caught and printed, so a
     * non-numeric graphID or a failing query also ends in "4".
     */
    public static String getDisplayCategoryID(final String graphID) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String query = "select * from XCHGMONITORS where XCHGMONITORS.GRAPHID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                return "1";
            }
            query = "select * from MSSQLGRAPHS where MSSQLGRAPHS.GRAPHID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                return "2";
            }
            query = "select * from ADGRAPHS where ADGRAPHS.GRAPHID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                return "3";
            }
            query = "select * from GRAPHDETAILS where PROTOCOLID=? and GRAPHID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, ScriptConstants.PROTOCOLID);
            stmt.setLong(2, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                return "5";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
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
        return "4";
    }
    
    /**
     * Returns "s_" plus STANDARDID when the graph has a standard link, else "v_" plus VENDORID,
     * else an empty string; e.g. STANDARDID 12 gives "s_12". Only the first joined row is read,
     * and errors also yield the empty string.
     */
    private String getVendorStandardID(final String graphID) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String query = "select sg.STANDARDID,vg.VENDORID from GRAPHDETAILS gd left join VENDORGRAPHDETAILS vg on gd.GRAPHID=vg.GRAPHID left join STANDARDGRAPHDETAILS sg on gd.GRAPHID=sg.GRAPHID where gd.GRAPHID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                Object temp;
                if ((temp = rs.getObject(1)) != null) {
                    return "s_" + temp.toString();
                }
                if ((temp = rs.getObject(2)) != null) {
                    return "v_" + temp.toString();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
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
        return "";
    }
    
    /**
     * The graph ID comes from a parameter named after the chosen category, e.g. typeID "2" reads
     * "repTypeSel2". It is parsed before the try, so a missing or non-numeric value throws
     * NumberFormatException rather than WidgetException.
     */
    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        final Long graphID = Long.valueOf(request.getParameter("repTypeSel" + request.getParameter("typeID")));
        try {
            final DataObject toUpdate = this.getWidgetDO(widgetAssocID);
            // Sort and shared widget values are copied into the same DataObject first, so the
            // single update below writes them together with the graph row.
            WidgetUtil.setSortValuesInDO(toUpdate, request);
            WidgetUtil.setValuesinDO(toUpdate, request);
            Row monRepRow = toUpdate.getRow("MonitorReport");
            // An existing MonitorReport row only gets the new GRAPHID; otherwise a row keyed by
            // the association ID as REPORTID is added.
            if (monRepRow != null) {
                monRepRow.set("GRAPHID", (Object)graphID);
                toUpdate.updateRow(monRepRow);
            }
            else {
                monRepRow = new Row("MonitorReport");
                monRepRow.set("REPORTID", (Object)widgetAssocID);
                monRepRow.set("GRAPHID", (Object)graphID);
                toUpdate.addRow(monRepRow);
            }
            DataAccess.update(toUpdate);
        }
        catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }
    
    /**
     * Extends the common widget query with all MonitorReport columns, joined on ASSOCIATIONID =
     * REPORTID. This lets showEdit and saveEdit find the report row in the returned DataObject
     * when it exists.
     */
    private DataObject getWidgetDO(final Long widgetAssocID) throws DataAccessException {
        final SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
        sq.addSelectColumn(new Column("MonitorReport", "*"));
        sq.addJoin(new Join("WidgetAssociation", "MonitorReport", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
        return DataAccess.get(sq);
    }
}
