/*
 * Creates, reads and edits dashboards stored in the Dashboard, DashboardColumns and mapping
 * tables, attaches widgets to them, and builds an XML tree of the widgets that can be added.
 * createDashboard writes the dashboard, its column rows and its user and role mappings in one add,
 * then calls associateWidgets. associateWidgets copies each widget's default report parameters
 * under a fresh association ID and passes the new IDs to addWidgetLevel, which places them at the
 * top of the layout. A one-column dashboard keeps no DashboardColumns rows, so each reader of the
 * column count treats zero rows as one column. The static widgetImageMap, filled once when the
 * class loads, is the only shared state and serves getPreviewImage.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Operations for creating and editing dashboards and their widgets.
 * </p>
 */
public class DashboardOperations {

    /**
     * Maps each widget ID, as a string, to the IMAGELOCATION value of its Widget row; keys are
     * strings so getPreviewImage can look up the string it receives directly.
     */
    public static HashMap widgetImageMap = new HashMap();
    
    static{
        // Runs once at class load and reads every Widget row, so widgets added afterwards are not
        // in the map. If the read fails, the stack trace is printed, the map stays empty or partly
        // filled, and class loading still completes.
        try {
            // initialize the widgetImageMap with widgetID and widget image location
            DataObject widgetImageDO = DataAccess.get("Widget", (Criteria)null);
            Iterator it = widgetImageDO.getRows("Widget");
            Row tempRow = null;
            while(it.hasNext())
            {
                tempRow = (Row) it.next();
                // toString on WIDGETID turns the stored number into the map key, so a widget with
                // ID 12 is found under "12".
                widgetImageMap.put(tempRow.get("WIDGETID").toString(),tempRow.get("IMAGELOCATION"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static final long ALLUSER_DASHBOARD = -1;
    public static final long ADMINISTRATOR_DASHBOARD = -2;
    public static final long OPERATOR_DASHBOARD = -3;
    public static final long GUEST_DASHBOARD = -4;
    /**
     * Holds -2, the same value as ADMINISTRATOR_DASHBOARD, so the two cannot be told apart by
     * value alone.
     */
    public static final long PPM_OLD_DASHBOARD_OWNER = -2;
    
    /**
     * <p>
     * Create a new layout for dashboards and associate the mentioned widgets
     * with this layout.
     * </p>
     * 
     * @param dName
     *            dashboard name
     * @param dDesc
     *            dashboard description
     * @param noOfColumns
     *            number of columns in the dashboard
     * @param colWidths
     *            width of each column
     * @param widgetIDArray
     *            WidgetIDs to be associated with the new dashboard
     * @return The ID of the newly created layout
     * @throws Exception
     */
    
    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray) throws Exception {
    	// Delegates with an empty tab name and user ID -1, so the dashboard's CREATEDBY is -1 and
    	// -1 is also the one user mapped to it.
    	return createDashboard(dName, dDesc, noOfColumns, colWidths, widgetIDArray, "", -1);
    }
    
    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray, String tabFrom, long userID) throws Exception {
    	// Passes null user and role sets, which the full overload replaces with empty sets before
    	// adding the creator.
    	return createDashboard(dName, dDesc, noOfColumns, colWidths, widgetIDArray, tabFrom, userID, null, null);
    }
    
    /**
     * Builds every row in one writable DataObject so the dashboard, its columns and its user and
     * role mappings are saved by a single add; widgets are attached only after that add because
     * their association rows need the saved DASHBOARDID.
     */
    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray, String tabFrom, long loggedInUserID, Set<Long> associateUserIDList, Set<Long> associatedRoleIDList) throws Exception {
        DataObject dashboardDO = new WritableDataObject();
        Row dashboardRow = new Row("Dashboard");
        dashboardRow.set("DASHBOARDNAME", dName);
        // A null description is stored as an empty string; editDashboardLayout stores its
        // description argument as received.
        dashboardRow.set("DESCRIPTION", dDesc == null?"":dDesc);
        // Picks the product name by checking in order: the NetFlow flag or tab "NFA" gives NFA,
        // then the FWA flag or tab "FWA" gives FWA, then the NCM flag gives NCM, then the OpUtils
        // flag gives OPUTILS, else OPM. For example, with no product flags set and tabFrom "NFA",
        // the value is NFA.
        String prdName = (!NmsUtil.isNetFlow && !"NFA".equalsIgnoreCase(tabFrom)) ? (!NmsUtil.isFWA && !"FWA".equalsIgnoreCase(tabFrom)) ? (!NmsUtil.isNCM && !"FWA".equalsIgnoreCase(tabFrom)) ? (!NmsUtil.isOpUtils && !"FWA".equalsIgnoreCase(tabFrom)) ? "OPM" : "OPUTILS" : "NCM" : "FWA" : "NFA";
        dashboardRow.set("PRODUCT_NAME", prdName);
        dashboardRow.set("CREATEDBY", Long.valueOf(loggedInUserID));
        dashboardDO.addRow(dashboardRow);
        // One column writes no DashboardColumns rows, and readers such as getDashboardParams and
        // addWidgetLevel count zero rows as one column. For more columns, colWidths must hold at
        // least noOfColumns entries; column IDs are numbered from 1.
        if (noOfColumns > 1) {
            for (int i = 0; i < noOfColumns; i++) {
                Row dashboardColumnsRow = new Row("DashboardColumns");
                // Copies the DASHBOARDID the unsaved dashboard row already carries, so the column
                // rows link to it within the same add.
                dashboardColumnsRow.set("DASHBOARDID", dashboardRow.get("DASHBOARDID"));
                dashboardColumnsRow.set("COLUMNID", new Integer(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Integer(colWidths[i]));
                dashboardDO.addRow(dashboardColumnsRow);
            }
        }
        
        if (associateUserIDList == null) {
            associateUserIDList = new HashSet<Long>();
        }
        if (associatedRoleIDList == null) {
            associatedRoleIDList = new HashSet<Long>();
        }
        // The creator is always mapped as a user; when the caller passes its own set, this adds
        // the ID to that caller's set as well.
        associateUserIDList.add(loggedInUserID);
        associateUser(dashboardDO, associateUserIDList, associatedRoleIDList);
        // The result of the add carries the stored Dashboard row, from which the DASHBOARDID used
        // by every later step is read.
        long dashboardID = (Long) DataAccess.add(dashboardDO).getRow("Dashboard").get("DASHBOARDID");
        associateWidgets(dashboardID, widgetIDArray);
        // The cache receives the same user and role sets that were written, creator included.
        UserApiUtil.getInstance().updateCacheForDashboardCreation(dashboardID, dName, loggedInUserID, widgetIDArray, associateUserIDList, associatedRoleIDList);
        return dashboardID;
    }

    /**
     * <p>
     * Get the parameters configured for the previously created dashboard layout
     * </p>
     * 
     * @param dashboardID
     *            ID of the layout dashboard to be edited.
     * @return The properties configured for the mentioned layout. A Bean can
     *         parse for these properties to get the
     *         dashboardName,dashboardDescription,numberOfColumns and
     *         columnWidth{n} properties where 'n' is the nth column in the
     *         dashboard
     * @throws Exception
     */
    public Properties getDashboardParams(long dashboardID) throws Exception {
        // Fetches the dashboard with its column rows and any DefaultDashboards row in one query,
        // then flattens them into string properties.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("DefaultDashboards", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, 1));
        sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, 1));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), new Long(dashboardID), 0));
        DataObject dashboardDetailsDO = DataAccess.get(sq);
        Properties dashboardProps = new Properties();
        Row tempRow = dashboardDetailsDO.getRow("Dashboard");
        dashboardProps.setProperty("dashboardName", (String) tempRow.get("DASHBOARDNAME"));
        dashboardProps.setProperty("dashboardDescription", (String) tempRow.get("DESCRIPTION"));
        // Holds widths for columns 1 to 4; a column without a stored row reports width 0.
        int colWidths[] = { 0, 0, 0, 0 };
        Iterator it = dashboardDetailsDO.getRows("DashboardColumns");
        while (it.hasNext()) {
            tempRow = (Row) it.next();
            // COLUMNID starts at 1, so column 1's width goes to index 0; stored column IDs must
            // lie between 1 and 4 to fit this array.
            colWidths[((Integer) tempRow.get("COLUMNID")).intValue() - 1] = ((Integer) tempRow.get("COLUMNWIDTH")).intValue();
        }
        // A single-column dashboard has no column rows, so size 0 becomes 1; with three column
        // rows the value is "3".
        dashboardProps.setProperty("numberOfColumns", Integer.toString(Math.max(1, dashboardDetailsDO.size("DashboardColumns"))));
        
        dashboardProps.setProperty("columnWidth1", Integer.toString(colWidths[0]));
        dashboardProps.setProperty("columnWidth2", Integer.toString(colWidths[1]));
        dashboardProps.setProperty("columnWidth3", Integer.toString(colWidths[2]));
        dashboardProps.setProperty("columnWidth4", Integer.toString(colWidths[3]));
        // isDefault is set only when a DefaultDashboards row came back for this dashboard;
        // otherwise the property is absent rather than "false".
        if (dashboardDetailsDO.containsTable("DefaultDashboards")) {
            dashboardProps.setProperty("isDefault", "true");
        }
        return dashboardProps;
    }

    /**
     * <p>
     * Modify the properties of an existing dashboard layout
     * </p>
     * 
     * @param dashboardID
     *            ID of the layout dashboard to be edited.
     * @param dName
     *            Name of the dashboard
     * @param dDesc
     *            Description of the dashboard
     * @param noOfColumns
     *            Number of Columns for the dashboard
     * @param colWidths
     *            Width mentioned for each column
     * 
     * @throws Exception
     */
    public void editDashboardLayout(Long dashboardID, String dName, String dDesc, int noOfColumns, int colWidths[]) throws Exception {
        // Loads the dashboard with its column rows so that the row update, deletes and adds can
        // all be sent in one DataAccess.update.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, 1));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, 0));
        DataObject dashboardDO = DataAccess.get(sq);
        Row dashboardRow = dashboardDO.getFirstRow("Dashboard");
        dashboardRow.set("DASHBOARDNAME", dName);
        dashboardRow.set("DESCRIPTION", dDesc);
        // PRODUCT_NAME is set again to the value already stored, so editing keeps the product
        // chosen at creation.
        dashboardRow.set("PRODUCT_NAME", dashboardDO.getFirstValue("Dashboard", "PRODUCT_NAME"));
        dashboardDO.updateRow(dashboardRow);
        // Column rows are replaced only when noOfColumns is above 1; the new rows are numbered
        // from 1 with widths taken from colWidths in order.
        if (noOfColumns > 1) {
            // Removes the column rows related to this dashboard row within the DataObject before
            // new rows with the same column IDs are added.
            dashboardDO.deleteRows("DashboardColumns", dashboardRow);
            for (int i = 0; i < noOfColumns; i++) {
                Row dashboardColumnsRow = new Row("DashboardColumns");
                dashboardColumnsRow.set("DASHBOARDID", dashboardID);
                dashboardColumnsRow.set("COLUMNID", new Integer(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Integer(colWidths[i]));
                dashboardDO.addRow(dashboardColumnsRow);
            }
        }
        // Sends the name and description change, the deleted column rows and the new ones
        // together.
        DataAccess.update(dashboardDO);
    }

    /**
     * <p>
     * Associate a set of WidgetIDs to a layout Dashboard
     * </p>
     * 
     * @param dashboardID
     *            ID of the dashboard to be associated.
     * @param widgetIDArray
     *            Array of widgetIDs to be associated to the dashboardID
     * 
     * @throws Exception
     */
    public Long[] associateWidgets(long dashboardID, Long[] widgetIDArray) throws Exception {
        // Every widget's row and its default parameter rows are fetched up front by one query,
        // then looked up per widget in memory.
        DataObject widgetParamsDO = getWidgetDO(widgetIDArray);
        DataObject associationDO = new WritableDataObject();
        Row reportWidgetIDRow, widgetAssociationRow, widgetRow, reportRow;
        Long widgetID = null;
        // Each ID in widgetIDArray must have a Widget row, because the first matching row is taken
        // with next().
        for (int i = 0; i < widgetIDArray.length; i++) {
            widgetRow = (Row) widgetParamsDO.getRows("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetIDArray[i], 0)).next();
            /*
             * Add this row to a DataObject and use it for bulk
             * creation
             */
            reportWidgetIDRow = new Row("ReportWidgetID");
            // The new ReportWidgetID row supplies the ID that serves as the ASSOCIATIONID of the
            // widget on this dashboard and as the REPORTID of each copied default parameter row.
            associationDO.addRow(reportWidgetIDRow);
            widgetAssociationRow = new Row("WidgetAssociation");
            widgetAssociationRow.set("ASSOCIATIONID", reportWidgetIDRow.get("ID"));
            widgetAssociationRow.set("DASHBOARDID", new Long(dashboardID));
            widgetID = (Long) widgetRow.get("WIDGETID");
            widgetAssociationRow.set("WIDGETID", widgetID);
            // Name and description are copied from the widget template, so the placed widget
            // starts with the template's text.
            widgetAssociationRow.set("NAME", (String) widgetRow.get("WIDGETNAME"));
            widgetAssociationRow.set("DESCRIPTION", (Object) widgetRow.get("WIDGETDESCRIPTION"));
            associationDO.addRow(widgetAssociationRow);
            /*
             * Use the ID of reportWidgetIDRow in the corresponding rows of the widget's default parameters
             */
            WidgetUtil.getDataSource(widgetID).associateWidget(reportWidgetIDRow.get("ID"), widgetID, associationDO);

            // Template defaults are joined on REPORTID equal to WIDGETID; getRow returns the row
            // linked to this widget, or null when it has none of that kind. Each found row is
            // copied with REPORTID replaced by the new association ID, so the placed widget gets
            // its own settings apart from the template.
            reportRow = widgetParamsDO.getRow("ReportDefaultCategory", widgetRow);
            if (reportRow != null) {
                Row categoryRow = new Row("ReportDefaultCategory");
                categoryRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                categoryRow.set("CATEGORYID", reportRow.get("CATEGORYID"));
                associationDO.addRow(categoryRow);
            }
            reportRow = widgetParamsDO.getRow("ReportDefaultBV", widgetRow);
            if (reportRow != null) {
                Row bvRow = new Row("ReportDefaultBV");
                bvRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                bvRow.set("MOID", reportRow.get("MOID"));
                bvRow.set("BVNAME", reportRow.get("BVNAME"));
                associationDO.addRow(bvRow);
            }
            reportRow = widgetParamsDO.getRow("ReportDefaultRange", widgetRow);
            if (reportRow != null) {
                Row rangeRow = new Row("ReportDefaultRange");
                rangeRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                rangeRow.set("RANGETYPE", reportRow.get("RANGETYPE"));
                rangeRow.set("RANGEVALUE", reportRow.get("RANGEVALUE"));
                associationDO.addRow(rangeRow);
            }
            // Time period and time window are copied as a pair, like range type and range value
            // above.
            reportRow = widgetParamsDO.getRow("ReportDefaultTimePeriod", widgetRow);
            if (reportRow != null) {
                Row rangeRow = new Row("ReportDefaultTimePeriod");
                rangeRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                rangeRow.set("TIMEPERIOD", reportRow.get("TIMEPERIOD"));
                rangeRow.set("TIMEWINDOW", reportRow.get("TIMEWINDOW"));
                associationDO.addRow(rangeRow);
            }
            reportRow = widgetParamsDO.getRow("ReportAdditionalCriteria", widgetRow);
            if (reportRow != null) {
                Row criteriaRow = new Row("ReportAdditionalCriteria");
                criteriaRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                criteriaRow.set("CRITERIABLOCK", reportRow.get("CRITERIABLOCK"));
                associationDO.addRow(criteriaRow);
            }
        }
        // Do the bulk add of all rows defined in associationDO
        DataObject rsltDO = DataAccess.add(associationDO);
        // Elements in this ArrayList will hold the ASSOCIATIONIDs of all widgets added in this operation.
        List widgetAssocList = new ArrayList();
        Iterator itr = rsltDO.getRows("WidgetAssociation");
        while (itr.hasNext()) {
            widgetAssocList.add((Long) ((Row) itr.next()).get("ASSOCIATIONID"));
        }
        // The IDs are taken from the result rows, and their order in this array sets which widget
        // gets which level in addWidgetLevel.
        Long[] widgetAssocIDArray = (Long[]) (Long[]) widgetAssocList.toArray(new Long[0]);
        // Levels are written after the add because WidgetLevel rows refer to the stored
        // ASSOCIATIONIDs.
        addWidgetLevel(dashboardID, widgetAssocIDArray);
        UserApiUtil.getInstance().updateCacheForWidgetAssociation(dashboardID, widgetAssocIDArray, null);
        return widgetAssocIDArray;
    }

    // Moves the existing widgets of the dashboard down and places the new widgets at the top levels.
    private void addWidgetLevel(long dashboardID, Long[] widgetAssocIDArray) throws Exception {
        // Loads the dashboard's column rows, widget associations and their current levels in one
        // query.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addSelectColumn(new Column("WidgetLevel", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, 1));
        sq.addJoin(new Join("Dashboard", "WidgetAssociation", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, 1));
        sq.addJoin(new Join("Dashboard", "WidgetLevel", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("WidgetLevel", "ASSOCIATIONID"), 0), 1));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), new Long(dashboardID), 0));
        DataObject widgetLevelDO = DataAccess.get(sq);
        Row toUpdate = null;
        // As elsewhere, a dashboard with no column rows counts as one column.
        int noOfColumns = Math.max(1, widgetLevelDO.size("DashboardColumns"));
        // Rounds up to whole rows of the grid: with 3 columns and 4 new widgets, 4 / 3 = 1 plus 1
        // for the remainder gives 2 rows.
        int noOfRowsToDown = (widgetAssocIDArray.length / noOfColumns) + (widgetAssocIDArray.length % noOfColumns != 0 ? 1 : 0);
        Iterator itr = widgetLevelDO.getRows("WidgetLevel");
        while (itr.hasNext()) {
            toUpdate = (Row) itr.next();
            // Shifts every existing level by whole rows, 2 rows times 3 columns = 6 in the
            // example, so level 5 becomes 11 and each widget keeps its column, since level modulo
            // the column count is unchanged.
            toUpdate.set("LEVEL", new Integer((((Integer) toUpdate.get("LEVEL")) + (noOfRowsToDown * noOfColumns))));
            widgetLevelDO.updateRow(toUpdate);
        }
        for (int i = 0; i < widgetAssocIDArray.length; i++) {
            Row widgetLevelRow = new Row("WidgetLevel");
            widgetLevelRow.set("ASSOCIATIONID", widgetAssocIDArray[i]);
            // New widgets take levels 0 up to their count minus 1, which the shift above has
            // cleared; in the example they take 0 to 3.
            widgetLevelRow.set("LEVEL", new Integer(i));
            widgetLevelDO.addRow(widgetLevelRow);
        }
        // Saves the shifted and the new levels together.
        DataAccess.update(widgetLevelDO);
    }

    /**
     * <p>
     * Returns the widget rows together with their default parameters
     * (category, business view, range, time period and additional criteria).
     * Used while adding widgets to a dashboard
     * </p>
     * 
     * @param widgetIDArray
     *            Array of WidgetIDs whose properties are required.
     * @return dataObject with the widgets and their default parameters.
     * @throws Exception
     */
    private DataObject getWidgetDO(Long[] widgetIDArray) throws Exception {
        // Each default parameter table is joined on REPORTID equal to WIDGETID, so a widget's
        // template defaults are keyed by its own ID.
        SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
        sq.addSelectColumn(new Column("Widget", "*"));
        sq.addSelectColumn(new Column("ReportDefaultCategory", "*"));
        sq.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sq.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sq.addJoin(new Join("Widget", "ReportDefaultCategory", new String[] { "WIDGETID" }, new String[] { "REPORTID" }, 1));
        sq.addJoin(new Join("Widget", "ReportDefaultBV", new String[] { "WIDGETID" }, new String[] { "REPORTID" }, 1));
        sq.addJoin(new Join("Widget", "ReportDefaultRange", new String[] { "WIDGETID" }, new String[] { "REPORTID" }, 1));
        sq.addJoin(new Join("Widget", "ReportDefaultTimePeriod", new String[] { "WIDGETID" }, new String[] { "REPORTID" }, 1));
        sq.addJoin(new Join("Widget", "ReportAdditionalCriteria", new String[] { "WIDGETID" }, new String[] { "REPORTID" }, 1));
        // Limits the rows to the widget IDs passed in.
        sq.setCriteria(new Criteria(new Column("Widget", "WIDGETID"), widgetIDArray, 8));
        return DataAccess.get(sq);
    }

    /**
     * 
     * @param widgetID
     *            WidgetID
     * @return The path of the preview image of the widget
     */
    public String getPreviewImage(String widgetID) {
        // The ID must be one present in widgetImageMap, that is, a Widget row read at class load;
        // the stored image location is returned as text.
        return widgetImageMap.get(widgetID).toString();
    }

    /**
     * @param dashboardName
     * 
     * @return true if the dashboardName is available
     * @throws DataAccessException 
     */
    public boolean checkNameAvailability(String dashboardName) throws DataAccessException {
        // Reads every dashboard and compares names in memory; the first match ends the scan with
        // false.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        DataObject dashboardDO = DataAccess.get(sq);
        Iterator it = dashboardDO.getRows("Dashboard");
        Row dashRow = null;
        String dashName = null;
        while (it.hasNext()) {
            dashRow = (Row) it.next();
            dashName = dashRow.get("DASHBOARDNAME").toString();
            // A name is taken when it equals, ignoring case, either the stored name or that name
            // passed through NmsUtil.GetString, so both forms of each stored name block reuse. A
            // null dashboardName matches nothing and yields true.
            if (dashName.equalsIgnoreCase(dashboardName) || NmsUtil.GetString(dashName).equalsIgnoreCase(dashboardName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return path of the generated widget tree XML file
     */
    public String widgetXML() {
                // Widget names listed here are left out of the tree under whichever type they
                // appear.
                String[] notSupportedWidgets = { "webclient.ipsla.voipDashboard.toplocation", "webclient.ipsla.voipDashboard.topjitter", "webclient.ipsla.voipDashboard.toppl", "webclient.ipsla.voipDashboard.topmos", "webclient.ipsla.voipDashboard.toplatency", "ipsla.LeastPerformingPaths",
            "ipsla.LeastAvailablePaths", "widget.name.heatmap", "widget.name.rackdetails", "widget.name.floordetails", "widget.name.rackcapacity", "widget.name.rackassetdetails", "widget.name.layer2map", "widget.name.auditreport", "widget.name.auditsuccess", "widget.name.auditfail" };
        // The timestamp in the name gives each call its own file under the temp folder.
        String fileName = "Widgets_" + System.currentTimeMillis() + ".xml";
        try {
            // The temp folder under PureUtils.rootDir is created when missing, before the output
            // file is opened inside it.
            if (!new File(PureUtils.rootDir + File.separator + "temp").exists()) {
                OpManagerServletUtilities.createTempDir();
            }
            OutputStream outStream = new FileOutputStream(PureUtils.rootDir + File.separator + "temp" + File.separator + fileName);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            // The root element is "tree" with id "0"; type items nest under it and widget items
            // under their type, two levels deep.
            Element root = document.createElement("tree");
            root.setAttribute("id", "0");
            document.appendChild(root);

            SelectQuery sq = new SelectQueryImpl(new Table("WidgetType"));
            sq.addSelectColumn(new Column("WidgetType", "*"));
            sq.addSelectColumn(new Column("Widget", "*"));
            sq.addSortColumn(new SortColumn(new Column("WidgetType", "TYPENAME"), true));
            sq.addSortColumn(new SortColumn(new Column("Widget", "WIDGETNAME"), true));
            // Widgets are read together with their type rows and sorted by type name, then widget
            // name.
            sq.addJoin(new Join("WidgetType", "Widget", new String[] { "TYPEID" }, new String[] { "TYPEID" }, 2));
            // With server role 1 a second TYPENAME condition on the realtime type is ANDed with
            // the condition on the power-widgets type; other roles use only the latter.
            if (NmsUtil.getServerRole() == 1) {
                sq.setCriteria(new Criteria(new Column("WidgetType", "TYPENAME"), "widget.typename.realtime", 1).and(new Criteria(new Column("WidgetType", "TYPENAME"), "widget.typename.powerwidgets", 1)));
            } else {
                sq.setCriteria(new Criteria(new Column("WidgetType", "TYPENAME"), "widget.typename.powerwidgets", 1));
            }
            DataObject widgetDataObject = DataAccess.get(sq);
            
            // Data sources of virtual device widgets; their widgets are left out of the tree
            SelectQuery wsq = new SelectQueryImpl(new Table("WidgetDataSource"));
            wsq.addSelectColumn(new Column("WidgetDataSource", "*"));
            Criteria vmmgrWidCrit = new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), "VirtualDeviceWidget", 0);
            Criteria vmmgrCPlanCrit = new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), "VMCapacityPlanning", 0);
            wsq.setCriteria(vmmgrWidCrit.or(vmmgrCPlanCrit));
            DataObject widgetDSrcDO = DataAccess.get(wsq);
            // Holds the DATASOURCEID of each VirtualDeviceWidget or VMCapacityPlanning data
            // source; the initial capacity of 2 matches those two names.
            List<Long> vmmgrWidDSIdList = new ArrayList<Long>(2);
            Row r;
            for(Iterator iter = widgetDSrcDO.getRows("WidgetDataSource"); iter.hasNext();){
                r = (Row) iter.next();
                vmmgrWidDSIdList.add((Long) r.get("DATASOURCEID"));
            }
            
            Element typeElement = null;
            Element widgetElement = null;
            Row typeRow = null;
            for (Iterator typeIter = widgetDataObject.getRows("WidgetType"); typeIter.hasNext();) {
                typeElement = document.createElement("item");
                // Each type is appended to the root before its widgets are checked, so a type
                // whose widgets are all skipped still appears, with no children.
                addTypeElement(root, typeElement, (typeRow = (Row) typeIter.next()));
                // getRows with typeRow yields only the widgets joined to that type.
                for (Iterator widgetIter = widgetDataObject.getRows("Widget", typeRow); widgetIter.hasNext();) {
                    Row widgetRow = (Row) widgetIter.next();
                    
                    Long dsId = (Long) widgetRow.get("DATASOURCEID");
                    // This check runs before the name check, so a virtual device widget is dropped
                    // even if its name is supported.
                    if(vmmgrWidDSIdList.contains(dsId)){
                        continue;
                    }
                    
                    String widgetName = (String) widgetRow.get("WIDGETNAME");
                    // indexOf returns -1 when the name is not in the unsupported list, and only
                    // then is a widget item added.
                    if (Arrays.asList(notSupportedWidgets).indexOf(widgetName) == -1) {
                        widgetElement = document.createElement("item");
                        addWidgetElement(typeElement, widgetElement, widgetRow);
                    }
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(outStream);
            // Serializes the DOM into the file opened above; flush and close follow only when this
            // succeeds.
            transformer.transform(source, result);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            // On any exception the stack trace is printed and the method still returns the path
            // below, whether or not the file was written.
            e.printStackTrace();
        }
        // The returned path starts with /temp/ and uses forward slashes, while the file itself was
        // written under PureUtils.rootDir with File.separator.
        return "/temp/" + fileName;
    }

    /**
     * Fills an item element for a widget type and appends it to root; its id is "typeid_" plus
     * TYPEID, so type items can be told apart from widget items, whose id is the bare WIDGETID.
     * Every type item is opened and given three blank.gif icons.
     */
    public void addTypeElement(Element root, Element typeElement, Row typeRow) {
        // Going through toString turns whatever numeric type TYPEID holds into a Long.
        Long typeID = new Long(typeRow.get("TYPEID").toString());
        typeElement.setAttribute("text", NmsUtil.GetString((String) typeRow.get("TYPENAME")));
        typeElement.setAttribute("id", "typeid_" + typeID.toString());
        typeElement.setAttribute("open", "1");
        typeElement.setAttribute("im0", "blank.gif");
        typeElement.setAttribute("im1", "blank.gif");
        typeElement.setAttribute("im2", "blank.gif");
        root.appendChild(typeElement);
    }

    /**
     * Sets the widget item's text from WIDGETNAME through NmsUtil.GetString and its id to the
     * WIDGETID string, the same form used for widgetImageMap keys, then appends it under its type
     * item.
     */
    public void addWidgetElement(Element typeElement, Element widgetElement, Row widgetRow) {
        widgetElement.setAttribute("text", NmsUtil.GetString((String) widgetRow.get("WIDGETNAME")));
        widgetElement.setAttribute("id", widgetRow.get("WIDGETID").toString());
        widgetElement.setAttribute("im0", "blank.gif");
        widgetElement.setAttribute("im1", "blank.gif");
        widgetElement.setAttribute("im2", "blank.gif");
        typeElement.appendChild(widgetElement);
    }
    
    /**
     * Adds one DashboardUserMapping row per user ID and one DashboardRoleMapping row per role ID
     * to dashboardDO; nothing is saved here, as the caller's add writes them with the dashboard.
     * Sets hold each ID once, so each user or role is mapped once, and an empty set adds no rows.
     */
    private void associateUser(DataObject dashboardDO, Set<Long> associateUserIDList, Set<Long> associatedRoleIDList) throws DataAccessException {
        // The mapping rows reuse the DASHBOARDID the unsaved dashboard row already carries, which
        // ties them to that row within the one add.
        Object dashboardId = dashboardDO.getRow("Dashboard").get("DASHBOARDID");
        for(Long userID : associateUserIDList){
            Row usrDashMap = new Row("DashboardUserMapping");
            usrDashMap.set("DASHBOARD_ID", dashboardId);
            usrDashMap.set("USER_ID", userID);
            dashboardDO.addRow(usrDashMap);
        }
        for(Long roleId : associatedRoleIDList){
            Row usrDashMap = new Row("DashboardRoleMapping");
            usrDashMap.set("DASHBOARD_ID", dashboardId);
            usrDashMap.set("ROLE_ID", roleId);
            dashboardDO.addRow(usrDashMap);
        }
    }
    
}
