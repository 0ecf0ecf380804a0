/*
 * Static helpers that read and write a dashboard widget's stored settings and move them between
 * the persistence layer and servlet requests. Read paths build a SelectQuery rooted at
 * WidgetAssociation, join Widget and the per-widget default tables (category, business view,
 * range, time period, logical group, probes, key/value params), fetch a DataObject, and set the
 * request attributes an edit form reads. Write paths take that same DataObject plus request
 * parameters and add, update or delete rows in it; the caller persists it, except in the few
 * methods that call DataAccess.update or add themselves. Other helpers check whether a widget's
 * stored device or monitor is visible to a user, manage per-widget auth keys, build monitor lists
 * for report-builder widgets, and store legend and dial options.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WidgetUtil {

    /**
     * Parallel to threshTypeVal: index 0 pairs the localized "over" label with value "1" and index
     * 1 pairs "below" with "2". The labels are resolved once, when the class loads.
     */
    public static final String[] threshTypeDisp = {NmsUtil.GetString("webclient.common.widgets.over"), NmsUtil.GetString("webclient.common.widgets.below")};
    public static final String[] threshTypeVal = {"1", "2"};
    /**
     * English labels whose position matches timeList: timeListValue[i] describes the stored code
     * timeList[i]. setTimeRangeInRequest maps each label to a resource key through
     * getTimeListValues and then localizes it, so a label added here also needs an entry there and
     * a code at the same index in timeList. For example, index 5 pairs "Last 24 hours" with
     * "twfourhours", the default period used when a widget has no stored time row.
     */
    public static String[] timeListValue = {"Last 1 hour", "Last 2 hours", "Last 4 hours", "Last 6 hours", "Last 12 hours", "Last 24 hours", "Today", "Yesterday", "This week", "Last week", "This month", "Last 7 days", "Last 30 days", "Last month"};
    /**
     * Localized labels used instead of timeListValue when NmsUtil.isVMManagerPlus and
     * NmsUtil.isFreeEdition are both set. They are the first eight periods, in the same order as
     * timeListForVMManagerPlus.
     */
    public static String[] timeListValueForVMManagerPlus = {NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"), NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday")};
    /**
     * Codes stored in ReportDefaultTimePeriod.TIMEPERIOD and sent to the form as "timeLists".
     * Position i must describe the same period as timeListValue[i].
     */
    public static String[] timeList = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month"};
    /**
     * Widget names, held as resource keys, for which setLogicalGroupInRequest offers interface
     * logical groups. Any widget name not listed here gets device groups instead.
     */
    public static String[] interfaceWidgetsArray = {"widget.name.overntraf", "widget.name.topnbw", "widget.name.errdis", "widget.name.overnbw", "widget.name.topntraf", "widget.name.logicalGroupInterfaces", "widget.name.topnwanavail", "widget.name.topnwandown", "widget.name.wanavaildist", "widget.name.wanavgavail", "widget.name.wanleastavail", "widget.name.interfacesdown", "widget.name.currentinterfacesdown"};
    /**
     * The eight codes that pair, by position, with timeListForVMManagerPlus's labels. They match
     * the first eight entries of timeList.
     */
    public static String[] timeListForVMManagerPlus = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday"};
    public static boolean doSelfCureDashboardChaos = false;
    public static HashMap<String, String> probeList = new HashMap<String, String>();
    public static HashMap<String, String> probeListInterfaces = new HashMap<String, String>();
    
    /**
     * Resolves an association ID to its widget's data source. The association row is joined to
     * Widget on WIDGETID, and the Widget row's DATASOURCEID is passed to the DataSourceHandler
     * singleton. If no association has this ID, getRow returns null and reading DATASOURCEID
     * throws a NullPointerException instead of a DataAccessException.
     */
    public static WidgetDataSource getWidgetDataSource(Long widgetAssocID) throws DataAccessException {

        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        DataObject widgetParamsDO = DataAccess.get(sqi);
        Row widgetRow = widgetParamsDO.getRow("Widget");
        WidgetDataSource widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(widgetRow.get("DATASOURCEID"));

        return widgetDataSource;
    }
    /**
     * Maps each English label in timeListValue to its resource key. A new Properties object is
     * built on every call. A label missing from this map makes getProperty return null, which
     * setTimeRangeInRequest then hands to NmsUtil.GetString.
     */
    private static Properties getTimeListValues() {
        Properties prop = new Properties();
        prop.put("Last 1 hour", "webclient.reports.timeframe.last1hr");
        prop.put("Last 2 hours", "webclient.reports.timeframe.last2hrs");
        prop.put("Last 4 hours", "webclient.reports.timeframe.last4hrs");
        prop.put("Last 6 hours", "webclient.reports.timeframe.last6hrs");
        prop.put("Last 12 hours", "webclient.reports.timeframe.last12hrs");
        prop.put("Last 24 hours", "webclient.reports.timeframe.last24hrs");
        prop.put("Today", "webclient.reports.topN.today");
        prop.put("Yesterday", "webclient.reports.topN.yesterday");
        prop.put("This week", "webclient.reports.timeframe.thisweek");
        prop.put("Last week", "webclient.reports.timeframe.lastweek");
        prop.put("This month", "webclient.reports.timeframe.thismonth");
        prop.put("Last 7 days", "webclient.reports.topN.last7days");
        prop.put("Last 30 days", "webclient.reports.topN.last30days");
        prop.put("Last month", "webclient.reports.timeframe.lastmonth");
        return prop;
    }

    /**
     * Follows two joins, association to Widget on WIDGETID and Widget to WidgetDataSource on
     * DATASOURCEID, and returns the source's DATASOURCENAME. Unlike getDataSourceID, the argument
     * here is an association ID, not a widget ID.
     */
    public static String getDataSourceName(Long widgetAssocID) throws DataAccessException {

        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("WidgetDataSource", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.addJoin(new Join("Widget", "WidgetDataSource", new String[]{"DATASOURCEID"}, new String[]{"DATASOURCEID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        DataObject widgetParamsDO = DataAccess.get(sqi);
        Row widgetDatrSrcRow = widgetParamsDO.getRow("WidgetDataSource");

        return widgetDatrSrcRow.get("DATASOURCENAME").toString();
    }

    /**
     * Same two-step join as getDataSourceName, but through Widget.TYPEID to WidgetType, returning
     * TYPENAME. An unknown association ID leaves the WidgetType row null, and toString then
     * throws.
     */
    public static String getWidgetTypeName(Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("WidgetType", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.addJoin(new Join("Widget", "WidgetType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));
        
        DataObject widgetParamsDO = DataAccess.get(sqi);
        Row widgetDatrSrcRow = widgetParamsDO.getRow("WidgetType");
        return widgetDatrSrcRow.get("TYPENAME").toString();
    }
    /**
     * Takes a widget ID, not an association ID. It reads the Widget row directly and resolves its
     * DATASOURCEID through DataSourceHandler, with no join.
     */
    public static WidgetDataSource getDataSource(Long widgetID) throws DataAccessException {

        return DataSourceHandler.getInstance().getWidgetDataSource(DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetID, 0))
                .getRow("Widget").get("DATASOURCEID"));
    }

    /**
     * Returns the raw DATASOURCEID of the Widget row with this widget ID. The cast assumes the
     * column holds a Long.
     */
    public static Long getDataSourceID(Long widgetID) throws DataAccessException {

        return (Long) DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetID, 0))
                .getRow("Widget").get("DATASOURCEID");
    }

    /**
     * Puts the widget's identity on the request for the widget frame. The association's NAME and
     * DESCRIPTION go through NmsUtil.GetString, so they may hold resource keys that are localized
     * here; WIDGETNAME is copied unchanged. ReportSettings is joined on ASSOCIATIONID = ID so that
     * setReportSettings, called last, finds the settings row in the same DataObject.
     */
    public static void setBasicWidgetProps(HttpServletRequest request, Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "ReportSettings", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("ReportSettings", "ID"), 0), 1));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        DataObject widgetParamsDO = DataAccess.get(sqi);
        Row widgetAssocRow = widgetParamsDO.getRow("WidgetAssociation");
        // The two-argument getRow picks the Widget row that belongs to this association row within
        // the fetched DataObject.
        Row widgetRow = widgetParamsDO.getRow("Widget", widgetAssocRow);

        request.setAttribute("name", widgetRow.get("WIDGETNAME").toString());
        request.setAttribute("widgetName", NmsUtil.GetString(widgetAssocRow.get("NAME").toString()));
        request.setAttribute("widgetDescription", NmsUtil.GetString(widgetAssocRow.get("DESCRIPTION").toString()));
        request.setAttribute("widgetID", widgetAssocID.toString());
        request.setAttribute("dataSrcID", widgetRow.get("WIDGETID").toString());
        // This must come after the query, because setReportSettings reads the ReportSettings row
        // out of widgetParamsDO rather than querying again. It changes the request only when the
        // server role is 1.
        setReportSettings(widgetParamsDO,request,widgetAssocID);
    }
    
    /**
     * Returns the display names, the IDs (with "0" appended) and an empty list
     * for the logical groups of the given type.
     */
    
    public static Vector getLogicalGroups(String groupType) {
        Vector toRet = new Vector();
        List groupMoid = LogicalGroupUtil.getInstance().getGroupIDList(groupType);
        List groupArr = new ArrayList();
        ArrayList groupName = LogicalGroupUtil.getInstance().getDisplayNamebasedTypeList(groupType);
        // Callers read the vector by position: setLogicalGroupInRequest uses index 0 as the
        // display-name list and index 1 as this ID list, which ends with the extra "0".
        groupMoid.add("0");
        toRet.add(groupName);
        toRet.add(groupMoid);
        toRet.add(groupArr);
        
        return toRet;
    }

    /**
     * Returns four items by position: MOID strings, display names, NAME values, and a map from
     * MOID string to display name. The first three lists start with a "None" entry (value "0",
     * localized label) that the map does not contain. When isCustomer is "true" the query is
     * narrowed by the business-view filter OpManagerDBUtil builds for userName; otherwise it lists
     * managed objects whose NAME also appears in ManagedGroupObject. If the query fails, the error
     * is printed and the lists come back holding only the None entry.
     */
    public static Vector getBusinessViews(String userName, String isCustomer) {
        Vector toRet = new Vector();
        List bviewValArr = new ArrayList();
        List bviewArr = new ArrayList();
        List bviewName = new ArrayList();
        HashMap bvDetails = new HashMap();
        ResultSet rs = null;
        String query = "";
        bviewValArr.add("0");
        bviewArr.add(NmsUtil.GetString("webclient.admin.devices.None"));
        bviewName.add(NmsUtil.GetString("webclient.admin.devices.None"));
        try {
            if (isCustomer != null && isCustomer.equals("true")) {
                query = "SELECT DISTINCT(ManagedObject.MOID), ManagedObject.DISPLAYNAME, ManagedObject.NAME FROM  ManagedObject " + OpManagerDBUtil.getInstance().getQueryFilterForBV("ManagedObject.NAME", userName) + " ORDER BY ManagedObject.DISPLAYNAME";
            } else {
                query = "select MOID,DISPLAYNAME,ManagedObject.NAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME order by DISPLAYNAME";
            }
            rs = NmsUtil.relapi.query(query);
            // Each row feeds all four collections in step, so index i of the three lists describes
            // the same business view. That view is also stored in the map under the same MOID
            // string.
            while (rs.next()) {
                bviewValArr.add(rs.getObject(1).toString());
                bviewArr.add(rs.getString(2));
                bviewName.add(rs.getString(3));
                bvDetails.put(rs.getObject(1).toString(), rs.getString(2));

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set is closed in finally, so it is released even when reading fails part
            // way. A failure while closing is ignored so it cannot hide the method's return.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }

        toRet.add(bviewValArr);
        toRet.add(bviewArr);
        toRet.add(bviewName);
        toRet.add(bvDetails);
        
        return toRet;
    }

    /**
     * Returns two parallel lists: category IDs and their localized MAPDISPLAY labels. Categories
     * whose CATEGORYNAME appears in the comma-separated UI property "_exclude_categories" are left
     * out. The names are split without trimming, so they must match exactly: the value "A,B" drops
     * categories named "A" and "B", but "A, B" drops "A" and only a category named " B".
     */
    public static Vector getCategories() throws DataAccessException {
        Vector toRet = new Vector();
        List categoryList = new ArrayList();
        List categoryDispList = new ArrayList();
        SelectQuery sqi = new SelectQueryImpl(new Table("CategoryDefinition"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYNAME"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "MAPDISPLAY"));

        Row cateRow = null;

        List catList = new ArrayList();
        String categoriesToExclude = OpManagerUtil.getInstance().getUIProps().getProperty("_exclude_categories");

        if (categoriesToExclude != null && !categoriesToExclude.equals("")) {
            String excludeArr[] = categoriesToExclude.split(",");
            catList = Arrays.asList(excludeArr);

        }

        Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");
        while (it.hasNext()) {
            cateRow = (Row) it.next();
            String categoryName = cateRow.get("CATEGORYNAME").toString();
            // A row is kept when there are no exclusions or when its name is not in the exclusion
            // list. Both lists grow together, so positions stay aligned.
            if (catList.isEmpty() || (!catList.isEmpty() && !catList.contains(categoryName))) {
                categoryList.add(cateRow.get("CATEGORYID").toString());
                categoryDispList.add(NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));
            }
        }
        // The "all devices" entry is inserted at index 0 after the loop, so it always leads both
        // lists. Its ID "0" is also the value setCategoriesInRequest reports when a widget has no
        // stored category.
        categoryList.add(0, "0");
        categoryDispList.add(0, NmsUtil.GetString("webclient.reports.alldevices.id"));
        toRet.add(categoryList);
        toRet.add(categoryDispList);
        
        return toRet;
    }

    /**
     * Range choices offered to range-based widgets: code "0" is "all", "1" is "only top" and "2"
     * is "only bottom". The chosen code is stored as RANGETYPE by setTimeRangeInDO and read back
     * as "show" by setTimeRangeInRequest.
     */
    public static Vector getShowTypes() {
        Vector toRet = new Vector();
        String[] showTypeList = {"0", "1", "2"};
        String[] showTypeValues = {NmsUtil.GetString("widget.status.all"), NmsUtil.GetString("webclient.common.only.top"), NmsUtil.GetString("webclient.common.only.bottom")};
        toRet.add(showTypeList);
        toRet.add(showTypeValues);
        
        return toRet;

    }

    /**
     * Builds the full edit query for one association. Each per-widget default table is joined
     * against ASSOCIATIONID on that table's own key column (REPORTID or ID), so the DataObject
     * holds the association together with whatever default rows it has. The set*InRequest and
     * set*InDO methods look those rows up with getRow(table, associationRow) and rely on every
     * table listed here being present in the result.
     */
    public static SelectQuery getWidgetSQ(Long widgetAssocID) {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultSSID", "*"));
        sqi.addSelectColumn(new Column("PROBEWIDGETS", "*"));

        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultCategory", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        // This join matches on ReportDefaultCategory.CATEGORYID through a column-to-column
        // criteria, so it depends on the ReportDefaultCategory join above. setCategoriesInRequest
        // reads the CategoryDefinition row related to the category row it finds.
        sqi.addJoin(new Join("WidgetAssociation", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"), new Column("CategoryDefinition", "CATEGORYID"), 0), 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultBV", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportSettings", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultLogicalGroup", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultSSID", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "PROBEWIDGETS", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        return sqi;
    }
    
    /**
     * A smaller query carrying only Widget and ReportDefaultBV rows. This is enough for
     * setSelectedBVInRequest, which lists every business view tied to the association.
     */
    public static SelectQuery getWidgetSQForBVSummary(Long widgetAssocID) {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultBV", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        return sqi;
    }

    /**
     * Stores the "sortID" parameter as the AddnlReportParams row whose KEYCOLUMN is "sortValue".
     * It updates the first such row already in widgetDO, or adds a new one whose ID is the
     * "widgetID" parameter. A missing sortID leaves the DataObject unchanged. The caller persists
     * the change.
     */
    public static void setSortValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        String sortValue = request.getParameter("sortID");

        if (sortValue != null) {
            Iterator it = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "sortValue", 0));
            if (it.hasNext()) {
                Row sortValRow = (Row) it.next();
                sortValRow.set("VALUECOLUMN", sortValue);
                widgetDO.updateRow(sortValRow);
            } else {
                Row sortValRow = new Row("AddnlReportParams");
                sortValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                sortValRow.set("KEYCOLUMN", "sortValue");
                sortValRow.set("VALUECOLUMN", sortValue);
                widgetDO.addRow(sortValRow);
            }

        }
    }

    /**
     * Reads the "sortValue" row back into the "sortOrder" attribute. When no such row is in
     * widgetDO, the attribute defaults to "val".
     */
    public static void setSortValuesInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Iterator sortValItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "sortValue", 0));
        String s = "val";
        if (sortValItr.hasNext()) {
            Row sortValRow = (Row) sortValItr.next();
            s = sortValRow.get("VALUECOLUMN").toString();
        }
        request.setAttribute("sortOrder",s);
    }
    
    /**
     * Puts the full category lists and the widget's chosen category on the request. getCategories
     * runs a fresh query on every call. Without a ReportDefaultCategory row, "category" is "0",
     * which selects the "all devices" entry getCategories puts first.
     */
    public static void setCategoriesInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Vector categories = WidgetUtil.getCategories();
        request.setAttribute("categoryList", categories.get(0));
        request.setAttribute("categoryDispList", categories.get(1));
        Row tempRow = null;
        if ((tempRow = widgetDO.getRow("ReportDefaultCategory", widgetDO.getRow("WidgetAssociation"))) != null) {
            request.setAttribute("category", widgetDO.getRow("CategoryDefinition", tempRow).get("CATEGORYID").toString());
        } else {
            request.setAttribute("category", "0");
        }
    }
    
    /**
     * Fills the business-view picker, the legend setting and any stored business view. When
     * NmsUtil.isMSPCentral is set and the current user's type is "Customer", it returns before
     * setting anything, and setLogicalGroupInRequest returns early under the same test.
     */
    public static void setBVInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        
        if ((NmsUtil.isMSPCentral) && ("Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()))) ) {
            return;
        }
        
         // Without a "userName" session attribute, an empty name is passed to getBusinessViews.
         // isCustomer stays null unless the session holds it, which selects the unfiltered query.
         String userName = (request.getSession().getAttribute("userName") != null) ? request.getSession().getAttribute("userName").toString() : "";
         String isCustomer = (String) request.getSession().getAttribute("isCustomer");
         // getBusinessViews starts its lists with a "0"/None entry. The two statements after this
         // one remove it (remove(Object) drops the first match, the entry at index 0), so the edit
         // list shows only real views.
         Vector businessViews = getBusinessViews(userName, isCustomer);
         ((List) businessViews.get(0)).remove("0"); 
         ((List) businessViews.get(1)).remove(NmsUtil.GetString("webclient.admin.devices.None")); 
         request.setAttribute("bviewValList", businessViews.get(0));
         request.setAttribute("bviewList", businessViews.get(1));
         // The legend setting is read from MapViewConfig for this widget. The request must carry a
         // numeric "widgetID" parameter, or Long.valueOf throws NumberFormatException.
         request.setAttribute("bvLegend", getLegendViewForBVWidget(Long.valueOf(request.getParameter("widgetID"))));
        
        Row tempRow = null;
        // "bview" is set only when a stored row exists. setLogicalGroupInRequest later fills "0"
        // if the attribute is still absent.
        if ((tempRow = widgetDO.getRow("ReportDefaultBV", widgetDO.getRow("WidgetAssociation"))) != null) {
            request.setAttribute("bview", tempRow.get("MOID").toString());
        }
    }
    
    /**
     * Prepares the multi-select business-view form. "bviewSummaryList" is a new HashMap built from
     * getBusinessViews' MOID-to-name map. "selectedBviews" is the comma-joined MOIDs of every
     * ReportDefaultBV row tied to the association; for example, rows with MOID 12 and 40 give
     * "12,40", and no rows give "". setSelectedBVInDO parses this same format back.
     */
    public static void setSelectedBVInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
         String userName = (request.getSession().getAttribute("userName") != null) ? request.getSession().getAttribute("userName").toString() : "";
         String isCustomer = (String) request.getSession().getAttribute("isCustomer");
         Vector businessViews = getBusinessViews(userName, isCustomer);
         HashMap bvDetails = new HashMap((HashMap)businessViews.get(3));
         request.setAttribute("bviewSummaryList", bvDetails);
        StringBuffer selectbvIds = new StringBuffer("");
        Iterator<Row> it = widgetDO.getRows("ReportDefaultBV", widgetDO.getRow("WidgetAssociation"));
        while (it.hasNext()) {
            Row row = it.next();
            selectbvIds.append(row.get("MOID").toString()+",");
        }
        // The loop appends a comma after every MOID, so the last character is trimmed. The length
        // check keeps an empty buffer from going to length -1.
        if (selectbvIds.length() > 0) {
            selectbvIds.setLength(selectbvIds.length()-1);
        }
        request.setAttribute("selectedBviews", selectbvIds.toString());
    }
    
    /**
     * Chooses interface or device logical groups by whether the Widget's WIDGETNAME is in
     * interfaceWidgetsArray. For that group type it sets the group map LogicalGroupUtil returns
     * for the widget, the group names and the group IDs. Customer-type users under the MSP-central
     * flag get nothing, matching setBVInRequest.
     */
    public static void setLogicalGroupInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        if ((NmsUtil.isMSPCentral) && ("Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()))) ) {
            return;
        }   
        
        String name=(String) widgetDO.getFirstValue("Widget","WIDGETNAME");
        Vector LogicalGroups=new Vector();
        HashMap LogicalGroupMap = new HashMap();
        List interfacewidgetsList = Arrays.asList(interfaceWidgetsArray);
        if(interfacewidgetsList.contains(name)){
            LogicalGroups=getLogicalGroups("interface");
            LogicalGroupMap = LogicalGroupUtil.getInstance().getMoidGroupNamesForWidget("interface", name);
            request.setAttribute("LogicalGroupMap", LogicalGroupMap);
            request.setAttribute("LogicalGroupNameList", LogicalGroups.get(0));
            request.setAttribute("LogicalGroupList", LogicalGroups.get(1));
        }else{
            LogicalGroups=getLogicalGroups("device");
            LogicalGroupMap = LogicalGroupUtil.getInstance().getMoidGroupNamesForWidget("device", name);
            request.setAttribute("LogicalGroupMap", LogicalGroupMap);
            request.setAttribute("LogicalGroupNameList", LogicalGroups.get(0));
            request.setAttribute("LogicalGroupList", LogicalGroups.get(1));
            }
        Row tempRow = null;

        // With a stored group row, "logicalGroup" gets its LOGICALGROUPID. Otherwise only "bview"
        // is defaulted to "0", and only if no earlier step set it. This keeps a business view
        // chosen by setBVInRequest, which runs before this method in both setValuesInRequest
        // variants.
        if ((tempRow = widgetDO.getRow("ReportDefaultLogicalGroup", widgetDO.getRow("WidgetAssociation"))) != null) {
            request.setAttribute("logicalGroup", tempRow.get("LOGICALGROUPID").toString());
        } else if (request.getAttribute("bview")==null) {
            request.setAttribute("bview", "0");
        }
    }
    
    /**
     * Replaces the widget's business-view set in widgetDO. It first deletes every ReportDefaultBV
     * row for the "widgetID" parameter. A null, blank or "All" selection then leaves the widget
     * with no rows. Otherwise one row is added per entry MODBUtil returns for the comma-separated
     * MOIDs. IDs it does not return produce no row: for "12,40" with only 12 known, one row is
     * added, with BVNAME taken from the map value.
     */
    public static void setSelectedBVInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("ReportDefaultBV", new Criteria(new Column("ReportDefaultBV", "REPORTID"),reportID,0));
        String selectedBview = request.getParameter("selectedBviews");
        if(selectedBview == null || selectedBview.trim().equals("") || selectedBview.equals("All")){
           return; 
        }
        String[] moidsObj = selectedBview.split(",");
        HashMap<Long, String> moDetailsMap = MODBUtil.getInstance().getMoDetailsforID(Arrays.asList(moidsObj));
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        for (Map.Entry selectedBVObj : moDetailsMap.entrySet()) {
            // A failure while building one row is printed and skipped, so the other selected views
            // are still added.
            try{
                long moid = (Long)selectedBVObj.getKey();
                Row row = new Row("ReportDefaultBV");
                row.set("REPORTID", widgetID);
                row.set("MOID", moid);
                row.set("BVNAME", (String)selectedBVObj.getValue());
                widgetDO.addRow(row);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
    }
    
    /** As setTimeRangeInRequest, with the values put in the edit response. */
    public static void setTimeRangeInRequest(DataObject widgetDO, final EditWidgetResponse widgetResponse) throws DataAccessException {
        // A dynamic proxy stands in for the request. setAttribute writes into widgetResponse,
        // getAttribute reads back from it, and every other method returns null. The delegated
        // overload only calls setAttribute on the request, so this is enough; any call that
        // returns a primitive would fail, because null cannot be unboxed.
        HttpServletRequest values = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(WidgetUtil.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
            if (method.getName().equals("setAttribute")) {
                widgetResponse.setResponse((String) args[0], args[1]);
            } else if (method.getName().equals("getAttribute")) {
                return widgetResponse.getResponseValue((String) args[0]);
            }
            return null;
        });
        setTimeRangeInRequest(widgetDO, values);
    }

    /**
     * Sets the range attributes when the Widget row's RANGEBASED is true, and the time attributes
     * when TIMEBASED is true; both flags are unboxed, so neither may be null. Stored
     * ReportDefaultRange and ReportDefaultTimePeriod rows supply the selected values. Without them
     * "show" is "0" and "showOnly" is left unset, and "time"/"timeWindow" default to "twfourhours"
     * and "0-24". This is the same window setTimeRangeInDO stores when none is posted.
     */
    public static void setTimeRangeInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row tempRow = null;
        if ((Boolean) widgetRow.get("RANGEBASED")) {
            Vector showTypes = getShowTypes();
            request.setAttribute("showTypeList", showTypes.get(0));
            request.setAttribute("showTypeValues", showTypes.get(1));
            // The getInstance() call comes before each read of ReportUtil's static lists, and its
            // return value is not used.
            ReportUtil.getInstance();
            request.setAttribute("topLists", ReportUtil.topList);

            if ((tempRow = widgetDO.getRow("ReportDefaultRange", widgetAssocRow)) != null) {
                request.setAttribute("show", tempRow.get("RANGETYPE").toString());
                request.setAttribute("showOnly", tempRow.get("RANGEVALUE").toString());
            } else {
                request.setAttribute("show", "0");
            }
        }
        if ((Boolean) widgetRow.get("TIMEBASED")) {
            // When both edition flags are set, the eight-entry code and label arrays are sent
            // unchanged. Otherwise the labels are localized below on each call.
            if (NmsUtil.isVMManagerPlus && NmsUtil.isFreeEdition) {
                request.setAttribute("timeLists", timeListForVMManagerPlus);
                request.setAttribute("timeListValues", timeListValueForVMManagerPlus);
            } else {
                request.setAttribute("timeLists",  timeList);
                // Each English label is mapped to its resource key and localized, keeping
                // timeListValue's order. Index i of "timeListValues" therefore labels code
                // timeList[i]; for example, "Last 24 hours" becomes the text for
                // webclient.reports.timeframe.last24hrs.
                List<String> localizedTimeList = new ArrayList<String>();
                Properties timeVal = getTimeListValues();
                for (int i = 0 ; i < timeListValue.length ; i++) {
                    localizedTimeList.add(NmsUtil.GetString(timeVal.getProperty(timeListValue[i])));
                }
                String[] timeListVal = new String[timeListValue.length];
                localizedTimeList.toArray(timeListVal);
                request.setAttribute("timeListValues",timeListVal);
            }
            ReportUtil.getInstance();
            request.setAttribute("timeWindowListValues", ReportUtil.timeWindows);
            ReportUtil.getInstance();
            List timeWindowDispList = ReportUtil.timeWindowsDisplay ;
            List timeWindowsDisplayList = new ArrayList();
            // The display list holds resource keys. They are localized into a new list, so
            // ReportUtil's shared list is not modified, and the order stays aligned with
            // timeWindows.
            for(Iterator itr = timeWindowDispList.iterator();itr.hasNext();) {
               timeWindowsDisplayList.add(NmsUtil.GetString((String)itr.next() ) ) ;
            }
            request.setAttribute("timeWindowList", timeWindowsDisplayList);

            if ((tempRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow)) != null) {
                request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());
                request.setAttribute("timeWindow", tempRow.get("TIMEWINDOW").toString());
            } else {
                request.setAttribute("time", "twfourhours");
                request.setAttribute("timeWindow", "0-24");
            }
        }
    }

    /** As setValuesInRequest, with the values put in the edit response. */
    public static void setValuesInRequest(Long widgetAssocID, HttpServletRequest request, EditWidgetResponse widgetResponse) throws DataAccessException {
        // Fills the real request first, then copies every attribute the request holds into
        // widgetResponse. That includes attributes set before this call by other code, not only
        // the ones set here.
        setValuesInRequest(widgetAssocID, request);
        for (java.util.Enumeration names = request.getAttributeNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            widgetResponse.setResponse(name, request.getAttribute(name));
        }
    }

    /**
     * Loads the full edit DataObject through getWidgetSQ and fills the form attributes in order:
     * categories, business views, tree-view grouping, probe filters, time/range, coloring
     * thresholds, and finally logical groups for admin or operator users. "name" is the
     * association's NAME, which may be a resource key or plain text, while widgetName is the
     * Widget's WIDGETNAME.
     */
    public static void setValuesInRequest(Long widgetAssocID, HttpServletRequest request) throws DataAccessException {

        DataObject widgetDO = DataAccess.get(getWidgetSQ(widgetAssocID));
        String name=(String) widgetDO.getFirstValue("WidgetAssociation","NAME");
 		String widgetName=null;
 		if(widgetDO != null){
 		widgetName=(String)widgetDO.getFirstValue("Widget","WIDGETNAME");
 		}
        setCategoriesInRequest(widgetDO, request);
        // Group-type widgets are listed by both their English name and their resource key, because
        // the association NAME can hold either. These widgets get an empty "bviewValList" and skip
        // setBVInRequest.
        if(name.equalsIgnoreCase("Devices in Group") || name.equalsIgnoreCase("widget.name.logicalGroupDevices")|| name.equalsIgnoreCase("All Groups") || name.equalsIgnoreCase("widget.name.alllogicalgroup") || name.equalsIgnoreCase("Interfaces in Group") || name.equalsIgnoreCase("widget.name.logicalGroupInterfaces")){
            request.setAttribute("bviewValList", new ArrayList());
        } else {
              setBVInRequest(widgetDO, request);
            }

 		if(widgetName.isEmpty()==false){
 			// For the tree-view widget, "groupBy" comes from getCurrentTreeview, which defaults to
 			// "vendor".
 			if(widgetName.equalsIgnoreCase("widget.name.treeView")){ 				
 				request.setAttribute("groupBy",getCurrentTreeview(widgetAssocID));  				
 			}
 		}

        // The probe filters apply only when the server role is 1, and only to the two "currently
        // down" widgets. "selectedProbes" is the comma-joined PROBEIDs stored for the association;
        // for example, probes 3 and 7 give "3,7". It is "" when no rows exist, which is what
        // setProbes leaves for an "ALL" choice.
        if (NmsUtil.getServerRole() == 1) {
            if (widgetName != null && widgetName.equalsIgnoreCase("widget.name.currentdevicesdown")) {
                String probeNames = "";
                Iterator<Row> itr = widgetDO.getRows("PROBEWIDGETS", widgetDO.getRow("WidgetAssociation"));
                List<String> list = new ArrayList<String>();
                while (itr.hasNext()) {
                    Row r = itr.next();
                    list.add(r.get("PROBEID").toString());
                }
                if(!list.isEmpty()){
                 probeNames = String.join(",", list);
                }
                request.setAttribute("probeFilter", OpmeeHandler.getInstance().getProbeIDVsDisplayName());
                request.setAttribute("selectedProbes", probeNames);
            } else if (widgetName != null && widgetName.equalsIgnoreCase("widget.name.currentinterfacesdown")) {
                String probeNames = "";
                Iterator<Row> itr = widgetDO.getRows("PROBEWIDGETS", widgetDO.getRow("WidgetAssociation"));
                List<String> list = new ArrayList<String>();
                while (itr.hasNext()) {
                    Row r = itr.next();
                    list.add(r.get("PROBEID").toString());
                }
                if (!list.isEmpty()) {
                    probeNames = String.join(",", list);
                }
                request.setAttribute("probeFilter", OpmeeHandler.getInstance().getProbeIDVsDisplayName());
                request.setAttribute("selectedProbes", probeNames);
            }
        }
 		
  		// The logical-group step runs last because it may default "bview". Running it after
  		// setBVInRequest keeps a stored business view from being overwritten.
  		setTimeRangeInRequest(widgetDO, request);
  		setColoringValuesInRequest(widgetDO, request);
 		// Errors from the role checks or the group lookups are printed and swallowed, so the
 		// attributes already set still reach the form.
 		try{
 			if(UserUtil.getInstance().isAdminUser()|| UserUtil.getInstance().isOPMOperatorUser())
 			{
 				// Business-view widgets, named in English or as resource keys, get no
 				// logical-group attributes.
 				if(!name.equalsIgnoreCase("Business View") && !name.equalsIgnoreCase("widget.name.bv") &&
 						!name.equalsIgnoreCase("Devices in Business View") && !name.equalsIgnoreCase("widget.name.bvdevices")){
 					setLogicalGroupInRequest(widgetDO, request);
 				}
 			}
 		}catch(Exception e){ 
     	e.printStackTrace();
 		}
     }

     /**
      * Returns the tree-view grouping from the VALUECOLUMN of the first AddnlReportParams row with
      * this association ID, whatever its KEYCOLUMN. It returns "vendor" when the widget has no
      * such row. If the query fails, the error is printed and the initial empty string is
      * returned.
      */
     public static String getCurrentTreeview(Long widgetAssocID){

         DataObject widgetDO=null;
    	 String groupBy=new String();
    	 try {
			SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
			sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
			Criteria criteria = new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, 0);
			sqi.setCriteria(criteria);
			widgetDO = DataAccess.get(sqi);
			Row widgetAssocRow = widgetDO.getRow("AddnlReportParams");
			if(widgetAssocRow!=null){
				groupBy=(String)widgetAssocRow.get("VALUECOLUMN");
			}else{
				groupBy="vendor";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return groupBy; 
     }

     /**
      * Variant for a DataObject the caller has already loaded. Here the group-widget test uses the
      * Widget's WIDGETNAME instead of the association NAME. Tree-view grouping and probe filters
      * are not set.
      */
     public static void setValuesInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {

        setCategoriesInRequest(widgetDO, request);
        String name=(String) widgetDO.getFirstValue("Widget","WIDGETNAME");
        if(name.equalsIgnoreCase("Devices in Group") || name.equalsIgnoreCase("widget.name.logicalGroupDevices") || name.equalsIgnoreCase("All Groups") || name.equalsIgnoreCase("widget.name.alllogicalgroup")|| name.equalsIgnoreCase("Interfaces in Group") || name.equalsIgnoreCase("widget.name.logicalGroupInterfaces")){
           request.setAttribute("bviewValList", new ArrayList());
        } else {
              setBVInRequest(widgetDO, request);
            }

        setTimeRangeInRequest(widgetDO, request);
        setColoringValuesInRequest(widgetDO, request);
        
         try{
			if(UserUtil.getInstance().isAdminUser() || UserUtil.getInstance().isOPMOperatorUser() )
			{
				if(!name.equalsIgnoreCase("Business View") && !name.equalsIgnoreCase("widget.name.bv") &&
						!name.equalsIgnoreCase("Devices in Business View") && !name.equalsIgnoreCase("widget.name.bvdevices")){
					setLogicalGroupInRequest(widgetDO, request);
				}
			}
		}catch(Exception e){
		e.printStackTrace();
		}
    }

    /**
     * Renames the association from the "widgetName" parameter and saves the change at once with
     * DataAccess.update. When the server role is 1 and a "customerId" parameter is present, it
     * also writes the widget's ReportSettings CUSTOMERID, creating the row if needed. Under the
     * MSP-central flag this is skipped for widgets on the MSP dashboard, which keeps their
     * customer fixed.
     */
    public static void setNameDescInDO(Long widgetAssocID, HttpServletRequest request) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "ReportSettings", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("ReportSettings", "ID"), 0), 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        DataObject widgetDO = DataAccess.get(sqi);
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        widgetAssocRow.set("NAME", request.getParameter("widgetName"));
        widgetDO.updateRow(widgetAssocRow);

        String customerID = null;
        boolean allowCustomerUpdate = true;
        if((NmsUtil.getServerRole() == 1) && ((customerID = request.getParameter("customerId")) != null))
        {
            if(NmsUtil.isMSPCentral)    {
                Long associatedDashboardID = UserApiUtil.getInstance().getAssociatedDashboardId(widgetAssocID);
                long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
                // Comparing a Long with a primitive long unboxes the Long, so this compares
                // numbers, not references.
                if(associatedDashboardID == mspDashboardID) {
                    allowCustomerUpdate = false;
                }
            }
            if(allowCustomerUpdate) {
                Long customerId = Long.valueOf(customerID);
                Row ReportSettingsRow = widgetDO.getRow("ReportSettings");
                if (ReportSettingsRow == null){
                    ReportSettingsRow = new Row("ReportSettings");
                    ReportSettingsRow.set("ID", widgetAssocID);
                    // A customer ID of 0 is stored as null, so "0" clears the customer: "0" gives
                    // CUSTOMERID null, and "15" gives 15. setReportSettings reads a null
                    // CUSTOMERID back as 0.
                    ReportSettingsRow.set("CUSTOMERID", (customerId == 0L)? null : customerId);
                    widgetDO.addRow(ReportSettingsRow);
                } else {
                    ReportSettingsRow.set("CUSTOMERID", (customerId == 0L)? null : customerId);
                    widgetDO.updateRow(ReportSettingsRow);
                }
            }
        }
        DataAccess.update(widgetDO);

        String hideOption = request.getParameter("categoryHideOption");
        if(hideOption == null || !hideOption.equals("true")) {
            hideOption = "false";
        }
    }
     
    
    /**
     * Syncs the single default category with the "category" parameter. A non-zero ID updates or
     * creates the ReportDefaultCategory row. An ID of 0, the "all devices" choice, deletes an
     * existing row and creates none, so "all" is stored as the absence of a row.
     */
    public static void setCategoryInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Long categoryID = null;
        String category = request.getParameter("category");
        if (category != null && !category.equals("")) {
            categoryID = Long.valueOf(category);
        }
        Row repDefCategoryRow = widgetDO.getRow("ReportDefaultCategory", widgetDO.getRow("WidgetAssociation"));
        if (repDefCategoryRow != null) {
            if (categoryID != 0) {
                repDefCategoryRow.set("CATEGORYID", categoryID);
                widgetDO.updateRow(repDefCategoryRow);
            } else {
                widgetDO.deleteRow(repDefCategoryRow);
            }

        } else if (categoryID != null && categoryID != 0) {
            repDefCategoryRow = new Row("ReportDefaultCategory");
            repDefCategoryRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefCategoryRow.set("CATEGORYID", categoryID);
            widgetDO.addRow(repDefCategoryRow);
        }
    }
    /**
     * Replaces the widget's logical-group set. All ReportDefaultLogicalGroup rows for the widget
     * are deleted first, then one row is added per comma-separated ID. A missing or empty
     * selection leaves no rows. An ID that fails to parse is printed and skipped: "5,x,9" adds
     * rows for 5 and 9.
     */
    public static void setAllLogicalGroupInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("ReportDefaultLogicalGroup", new Criteria(new Column("ReportDefaultLogicalGroup", "REPORTID"), reportID, 0));
        String selectedLogicalGroups = request.getParameter("selectedLogicalGroups");
        if(selectedLogicalGroups == null || "".equals(selectedLogicalGroups)){
           return; 
        }
        String[] groupIDs = selectedLogicalGroups.split(",");
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        for (String ID : groupIDs) {
            try {
                long groupID = Long.parseLong(ID);
                Row row = new Row("ReportDefaultLogicalGroup");
                row.set("REPORTID", widgetID);
                row.set("LOGICALGROUPID", groupID);
                widgetDO.addRow(row);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces the widget's probe set in PROBEWIDGETS. A null list or "ALL" in any case leaves no
     * rows, which setValuesInRequest shows as an empty "selectedProbes". The local probeList hides
     * the static field of the same name, and that map is not changed here.
     */
    public static void setProbes(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("PROBEWIDGETS", new Criteria(new Column("PROBEWIDGETS", "REPORTID"), reportID, 0));
        String probeList = request.getParameter("probeIds");
        if (probeList == null || "ALL".equalsIgnoreCase(probeList)) {
            return;
        }
        String[] probeIDs = probeList.split(",");
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        for (String ID : probeIDs) {
            try {
                long probeID = Long.parseLong(ID);
                Row row = new Row("PROBEWIDGETS");
                row.set("REPORTID", widgetID);
                row.set("PROBEID", probeID);
                widgetDO.addRow(row);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Single-group counterpart of setAllLogicalGroupInDO. A missing "logicalGroup" parameter
     * counts as 0, which deletes an existing row. A non-zero ID updates the row or creates one
     * keyed by the "widgetID" parameter.
     */
    public static void setLogicalGroupInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Long groupID = 0l;
        if(request.getParameter("logicalGroup")!= null){
        groupID = Long.valueOf(request.getParameter("logicalGroup"));
        }
        Row repDefLogicalGroupRow = widgetDO.getRow("ReportDefaultLogicalGroup", widgetDO.getRow("WidgetAssociation"));
        if (repDefLogicalGroupRow != null) {
            if (groupID != 0) {
                repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
                widgetDO.updateRow(repDefLogicalGroupRow);
            } else {
                widgetDO.deleteRow(repDefLogicalGroupRow);
            }

        } else if (groupID != 0) {
            repDefLogicalGroupRow = new Row("ReportDefaultLogicalGroup");
            repDefLogicalGroupRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
            widgetDO.addRow(repDefLogicalGroupRow);
        }
    }
    
    /**
     * A missing or blank "chartType" leaves widgetDO unchanged. A new row is stored under the key
     * "chartType", which getAddnlReportParams(Long) reads back, defaulting to "area".
     */
    public static void setChartTypeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        String chartType = request.getParameter("chartType");
        Row addnlReportParams = widgetDO.getRow("AddnlReportParams", widgetDO.getRow("WidgetAssociation"));
        if(chartType != null && !chartType.trim().equals("")){
            if(addnlReportParams != null){ 
                addnlReportParams.set("VALUECOLUMN",chartType);
                widgetDO.updateRow(addnlReportParams);
            }
            else{
                addnlReportParams =  new Row("AddnlReportParams");
                addnlReportParams.set("ID",Long.valueOf(request.getParameter("widgetID")));
                addnlReportParams.set("KEYCOLUMN","chartType");
                addnlReportParams.set("VALUECOLUMN",chartType);
                widgetDO.addRow(addnlReportParams);
            }
        }
      
    }

    /**
     * Syncs the single default business view with the "bview" parameter. 0 or a missing value
     * deletes the row. BVNAME is fetched again from MODBUtil on every save, so the stored name
     * follows the managed object's current name.
     */
    public static void setBVInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
         Long bview = 0l;
         if(request.getParameter("bview")!= null){
            bview = Long.valueOf(request.getParameter("bview"));
         }
      Row repDefBVRow = widgetDO.getRow("ReportDefaultBV", widgetDO.getRow("WidgetAssociation"));
        if (repDefBVRow != null) {
            if (bview != 0) {
                repDefBVRow.set("MOID", bview);
                repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
                widgetDO.updateRow(repDefBVRow);
            } else {
                widgetDO.deleteRow(repDefBVRow);
            }

        } else if (bview != 0) {
            repDefBVRow = new Row("ReportDefaultBV");
            repDefBVRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefBVRow.set("MOID", bview);
            repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
            widgetDO.addRow(repDefBVRow);
        }
    }

    /**
     * Writes range and time defaults only for the kinds the Widget row declares. A missing "show"
     * or "showOnly" parameter stores 1 or 10: with show absent and showOnly "5", RANGETYPE becomes
     * 1 and RANGEVALUE 5. TIMEPERIOD is copied straight from "time". A missing "timeWindow"
     * becomes "0-24", the default setTimeRangeInRequest also shows.
     */
    public static void setTimeRangeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        if ((Boolean) widgetRow.get("RANGEBASED")) {
            Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange", widgetAssocRow);
            if (repDefRangeRow != null) {
                repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("show") != null ? Integer.valueOf(request.getParameter("show")) : 1));
                repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("showOnly") != null ? Integer.valueOf(request.getParameter("showOnly")) : 10));
                widgetDO.updateRow(repDefRangeRow);
            } else {
                repDefRangeRow = new Row("ReportDefaultRange");
                repDefRangeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("show") != null ? Integer.valueOf(request.getParameter("show")) : 1));
                repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("showOnly") != null ? Integer.valueOf(request.getParameter("showOnly")) : 10));
                widgetDO.addRow(repDefRangeRow);
            }
        }
        if ((Boolean) widgetRow.get("TIMEBASED")) {
            Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
            String timeWindow = request.getParameter("timeWindow");
            if(timeWindow == null) {
                timeWindow = "0-24";
            }
            if (repDefTimeRow != null) {
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW", timeWindow);
                widgetDO.updateRow(repDefTimeRow);
            } else {
                repDefTimeRow = new Row("ReportDefaultTimePeriod");
                repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                repDefTimeRow.set("TIMEWINDOW", timeWindow);
                widgetDO.addRow(repDefTimeRow);
            }
        }
    }

    /**
     * Applies the single-value edit fields to one DataObject, which the caller must persist.
     * Multi-select business views, multiple logical groups, probes and chart type have separate
     * setters that are not called here.
     */
    public static void setValuesinDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        setCategoryInDO(widgetDO, request);
        setBVInDO(widgetDO, request);
        setTimeRangeInDO(widgetDO, request);
        setColoringValuesInDO(widgetDO, request);
        setLogicalGroupInDO(widgetDO, request);
    }

    /**
     * Returns the CRITERIABLOCK text stored for this association, or null when it has none.
     */
    public static String getAdditionalCriteria(Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("ReportAdditionalCriteria"));
        sqi.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sqi.setCriteria(new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), widgetAssocID, 0));

        DataObject addiCriDO = DataAccess.get(sqi);
        Row addiCriRow = addiCriDO.getRow("ReportAdditionalCriteria");
        if (addiCriRow != null) {
            return addiCriRow.get("CRITERIABLOCK").toString();
        }
        return null;
    }

    /**
     * Reads the "chartType" parameter for the association and falls back to "area" when none is
     * stored.
     */
    public static String getAddnlReportParams(Long widgetAssocID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("AddnlReportParams"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, 0).and(new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "chartType", 0)));
        Row row = DataAccess.get(sq).getRow("AddnlReportParams");
        if (row != null) {
            return row.get("VALUECOLUMN").toString();
        }
        return "area";
    }

    /**
     * Generic lookup by ID and key. It returns null when no row exists, and it casts VALUECOLUMN,
     * so the stored value must be a String.
     */
    public static String getAddnlReportParams(Long widgetAssocID, String key) throws DataAccessException {
        String value = null;
        SelectQuery sq = new SelectQueryImpl(new Table("AddnlReportParams"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, 0).and(new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), key, 0)));
        Row row = DataAccess.get(sq).getRow("AddnlReportParams");
        if (row != null) {
            value = (String) row.get("VALUECOLUMN");
        }
        return value;
    }

    /**
     * Upserts one key/value parameter in widgetDO. A null or blank value changes nothing. The
     * existing row is the first AddnlReportParams row related to the association; only its
     * VALUECOLUMN is replaced and its KEYCOLUMN is kept. A new row is added only when the
     * association has none.
     */
    public static void setAddnlReportParams(DataObject widgetDO, Long widgetAssocID, String key, String value) throws DataAccessException {
        Row addnlRow = widgetDO.getRow("AddnlReportParams", widgetDO.getRow("WidgetAssociation"));
        if(value != null && !value.trim().equals("")){
            if (addnlRow == null) {
                addnlRow = new Row("AddnlReportParams");
                addnlRow.set("ID", widgetAssocID);
                addnlRow.set("KEYCOLUMN", key);
                addnlRow.set("VALUECOLUMN", value);
                widgetDO.addRow(addnlRow);
            } else {
                addnlRow.set("VALUECOLUMN", value);
                widgetDO.updateRow(addnlRow);
            }

        }
    }

    /**
     * A widget with no WidgetMOIDDetails row has no device to check and is reported as accessible.
     * Otherwise the stored MOID is looked up in ManagedObject behind the user filter
     * OpManagerDBUtil builds, and the result is true when executeQuery returns a non-null result.
     * Any exception gives false.
     */
    public static boolean isMOIDAccessible(Long widgetAssocID, String userName) {
        try {
            Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssocID, 0)).getRow("WidgetMOIDDetails");
            if (idRow != null) {
                Object result = OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject mo " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName) + "AND mo.MOID=" + idRow.get("MOID").toString());
                if (result != null) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Interface form of isMOIDAccessible. It joins IpAddress on NAME and applies the user filter
     * to ipa.PARENTNODE, the owning device, rather than to the interface's own name.
     */
    public static boolean isIntfMOIDAccessible(Long widgetAssocID, String userName) {
        try {
            Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssocID, 0)).getRow("WidgetMOIDDetails");
            if (idRow != null) {
                Object result = OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject mo inner join IpAddress ipa on mo.NAME=ipa.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE", userName) + " AND mo.MOID=" + idRow.get("MOID").toString());
                if (result != null) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Monitor form of the access check. It reads WidgetMonitorDetails by ASSOCIATIONID and applies
     * the user filter to the ManagedObject whose NAME equals the poll's PARENTOBJ. No stored
     * monitor means accessible, and an exception means not accessible.
     */
    public static boolean isPollIDAccessible(Long widgetAssocID, String userName) {
        try {
            Row idRow = DataAccess.get("WidgetMonitorDetails", new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, 0)).getRow("WidgetMonitorDetails");
            if (idRow != null) {
                Object result = OpManagerDBUtil.getInstance().executeQuery("select * from PolledData pd inner join ManagedObject mo on pd.PARENTOBJ=mo.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName) + "AND pd.ID=" + idRow.get("MONITORID").toString());
                if (result != null) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static Map getDeviceComboMap(String query) throws SQLException {
        Map toRet = new LinkedHashMap();
        String dispName = null;
        Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(query);
        while (rs.next()) {
            if (NmsUtil.getServerRole() == 1) {
                dispName = rs.getString(2) + "(" + rs.getString(3) + ")" + "[" + rs.getString(4) + "]";
                toRet.put(rs.getObject(1), dispName);
            } else {
                toRet.put(rs.getObject(1), rs.getString(2) + "(" + rs.getString(3) + ")");
            }

        }
        return toRet;
    }

    /**
     * Sets "selectedDevice" to the stored MOID and leaves it unset when the widget has none.
     * Database errors are wrapped in WidgetException.
     */
    public static void setMoIDInRequest(Long widgetAssocID, HttpServletRequest request) throws WidgetException {
        try {
            DataObject widgetDO = getDeviceSpecificDO(widgetAssocID);
            Row idRow = widgetDO.getRow("WidgetMOIDDetails");
            if (idRow != null) {
                request.setAttribute("selectedDevice", idRow.get("MOID"));
            }
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }

    }

    /**
     * Loads an association with the rows device-specific widgets use: Widget, range, time period,
     * the chosen MOID and extra parameters.
     */
    public static DataObject getDeviceSpecificDO(Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));

        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        return DataAccess.get(sqi);
    }
    
    /**
     * Upserts the WidgetMOIDDetails row related to the association: an existing row gets its ID
     * and MOID overwritten, otherwise a new row is added. The caller persists it.
     */
    public static void setMoIDInDO(DataObject widgetDO, Long widgetAssocID, Long id) throws DataAccessException {
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row sourceRow = widgetDO.getRow("WidgetMOIDDetails", widgetAssocRow);
        if (sourceRow != null) {
            sourceRow.set("ID", widgetAssocID);
            sourceRow.set("MOID", id);
            widgetDO.updateRow(sourceRow);
        } else {
            sourceRow = new Row("WidgetMOIDDetails");
            sourceRow.set("ID", widgetAssocID);
            sourceRow.set("MOID", id);
            widgetDO.addRow(sourceRow);
        }
    }

    /**
     * Uses the first ReportDefaultSSID row in widgetDO, not one looked up through the association
     * row. It overwrites that row's MOID and SSID, or adds a row keyed by widgetAssocID.
     */
    public static void setSSIDInDO(DataObject widgetDO, Long widgetAssocID, Long deviceID, String ssidName) throws DataAccessException {
        Row idRow = widgetDO.getRow("ReportDefaultSSID");
        if (idRow == null) {
            idRow = new Row("ReportDefaultSSID");
            idRow.set("ID", widgetAssocID);
            idRow.set("MOID", deviceID);
            idRow.set("SSID", ssidName);
            widgetDO.addRow(idRow);
        } else {
            idRow.set("MOID", deviceID);
            idRow.set("SSID", ssidName);
            widgetDO.updateRow(idRow);
        }

    }
    /**
     * For interface widgets, the query takes the stored interface MOID (childid), follows
     * IpAddress.PARENTNODE to the device whose NAME matches, and sets "selectedDevice" to the
     * device MOID and "selectedInterface" to the interface MOID. Only the first row is used. devID
     * stays -1 when nothing is found or the query fails, and then "intfList" is not set.
     */
    public static void setMOIDsInRequest(Long widgetAssocID, HttpServletRequest request) {
        long devID = -1l;
        ResultSet rs = null;
        String query = "select MOID,childid " + "from ManagedObject mo, " + "(select mo.MOID as childid,PARENTNODE from ManagedObject mo INNER JOIN WidgetMOIDDetails wmd on mo.MOID=wmd.MOID and ID=" + widgetAssocID + " INNER JOIN IpAddress ipa on mo.NAME=ipa.NAME) as ChildTable " + "where  (mo.NAME=PARENTNODE)";
        try {
            rs = NmsUtil.relapi.query(query);
            if (rs.next()) {
                // The assignment inside the constructor call records the device MOID for the
                // interface lookup after the finally block.
                request.setAttribute("selectedDevice", new Long(devID = rs.getLong(1)));
                request.setAttribute("selectedInterface", rs.getObject(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        if (devID != -1) {
            request.setAttribute("intfList", OpManagerDBUtil.getInstance().getInterfaces(devID));
        }
    }

    /**
     * Returns the widget's chosen device as Properties. "moID" is stored with put as a Long, so
     * callers must read it with get; getProperty returns null for a value that is not a String.
     * The "no element selected" exception thrown inside the try is caught below and wrapped again,
     * so callers receive a DataNotFoundException whose cause carries that message.
     */
    public static Properties getMO(WidgetParams params) throws DataNotFoundException {
        Properties prop = new Properties();
        Long moID = null;
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query("select mo.MOID,mo.NAME,mo.DISPLAYNAME from ManagedObject mo,WidgetMOIDDetails wmd where mo.MOID=wmd.MOID and wmd.ID=" + params.reportID);
            if (rs.next()) {
                moID = new Long(rs.getLong(1));
                prop.put("moID", moID);
                prop.setProperty("source", rs.getString(2));
                prop.setProperty("displayName", rs.getString(3));
            } else {
                throw new DataNotFoundException("Element not selected to show alarms.");
            }
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            if(rs!=null){
                try {
                    rs.close();
                } catch (Exception e) {}
            }
        }
        return prop;
    }
    
    /**
     * Classifies a poll ID by the first graph table that maps it through GRAPHTOPOLLMAP: "1" for
     * XCHGMONITORS, "2" for MSSQLGRAPHS, "3" for ADGRAPHS. After those, "5" if a GRAPHDETAILS
     * graph with protocol "SCRIPT" maps it, else "4". The checks run in this order and the first
     * match wins. A database error in the last step also returns "4".
     */
    public static String getDisplayCategoryID(String monitorID) throws SQLException {
         if(getResult("XCHGMONITORS","GRAPHTOPOLLMAP",monitorID)) {
            return "1";
        }
       else if(getResult("MSSQLGRAPHS","GRAPHTOPOLLMAP",monitorID)) {
            return "2";
        }
         else if(getResult("ADGRAPHS","GRAPHTOPOLLMAP",monitorID)) {
            return "3";
        }
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addJoin(new Join("GRAPHDETAILS", "GRAPHTOPOLLMAP", new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), new Column("GRAPHTOPOLLMAP", "GRAPHID"), 0), 2));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new Criteria(new Column("GRAPHDETAILS", "PROTOCOLID"), new Column("PROTOCOLDETAILS", "PROTOCOLID"), 0), 2));
        Criteria crit = new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), monitorID, 0);
        Criteria protocolCrit = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), "SCRIPT", 0);
        crit = crit.and(protocolCrit);
        // Only existence matters, so the range limits the fetch to a single row, taken in GRAPHID
        // order.
        Range colRange = new Range(1, 1);
        sq.setCriteria(crit);
        sq.setRange(colRange);
        SortColumn sortCol = new SortColumn(new Column("GRAPHDETAILS", "GRAPHID"), true);
        sq.addSortColumn(sortCol);
        sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        DataObject sqlDo;
        try {
            sqlDo = DataAccess.get(sq);
            if (sqlDo.isEmpty()) {
                return "4";
            } else {
                return "5";
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            return "4";
        }
    }
    /**
     * Existence test shared by the first three checks: it joins tableName1 to tableName2 on
     * GRAPHID, filters tableName2.POLLID, and fetches at most one row. A database error returns
     * false, so getDisplayCategoryID moves on to the next table.
     */
    private static boolean getResult(String tableName1, String tableName2, String monitorID) {
        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        sq.addJoin(new Join(tableName1, tableName2, new Criteria(new Column(tableName1, "GRAPHID"), new Column(tableName2, "GRAPHID"), 0), 2));
        Criteria crit = new Criteria(new Column(tableName2, "POLLID"), monitorID, 0);
        Range colRange = new Range(1, 1);
        sq.setCriteria(crit);
        sq.setRange(colRange);
        SortColumn sortCol = new SortColumn(new Column(tableName1, "GRAPHID"), true);
        sq.addSortColumn(sortCol);
        sq.addSelectColumn(new Column(tableName1, "*"));
        DataObject sqlDo;
        try {
            sqlDo = DataAccess.get(sq);
            if (sqlDo.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }

    }
    
    /**
     * Loads everything a real-time graph widget needs with one five-table query on the association
     * ID and reads the first row by column position. chartDispName fills the localized title
     * pattern with {0} as the localized graph display name and {1} as the device display name. The
     * same values are also copied into additionalRespData with type "Device". No row, or any
     * error, ends in a DataNotFoundException wrapping the cause.
     */
    public static void setRealTimeAttributes(Long widgetAssocID,HttpServletRequest request,Map additionalRespData) throws DataNotFoundException {
        Statement stmt = null;
        ResultSet rs = null;
        String query;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            query = "select pd.NAME,POLICYNAME,PARENTOBJ,rtw.POLLINTERVAL,TIMEWINDOW,mo.DISPLAYNAME,gd.DISPLAYNAME,OID,gd.YAXISTEXT from PolledData pd,WidgetMonitorDetails wmd,RealTimeWidgetDetails rtw,GRAPHDETAILS gd,ManagedObject mo where ID=MONITORID and wmd.ASSOCIATIONID=rtw.ASSOCIATIONID and pd.POLICYNAME=gd.GRAPHNAME  and mo.NAME=pd.AGENT and wmd.ASSOCIATIONID=" + widgetAssocID;
            rs = stmt.executeQuery(query);
            OpManagerLogger.printLog(4, "WidgetID : " + widgetAssocID + " : Setting up the RealTime Attributes Widget Query : \n" + query + "\n");
            if (rs.next()) {
                request.setAttribute("pdName", rs.getString(1));
                request.setAttribute("policyName", rs.getString(2));
                request.setAttribute("deviceName", rs.getString(3));
                request.setAttribute("pollInterval", rs.getString(4));
                request.setAttribute("timeWindow", rs.getString(5));
                Object args[] = {NmsUtil.GetString(rs.getString(7)), rs.getString(6)};
                request.setAttribute("chartDispName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                request.setAttribute("oid", rs.getString(8));
                request.setAttribute("yAxisText", rs.getString(9));
                additionalRespData.put("source", rs.getString(3));
                additionalRespData.put("displayName", request.getAttribute("chartDispName"));
                additionalRespData.put("pollInterval", rs.getString(4));
                additionalRespData.put("timeWindow", rs.getString(5));
                additionalRespData.put("type", "Device");
            } else {
                throw new DataNotFoundException();
            }
        } catch (Exception e) {
	        throw new DataNotFoundException(e);
	    }finally{
		        try{
		        	if(stmt != null)
		        	{
		        		stmt.close();
	        		}
		        	if(rs!=null)
		        	{
		        		rs.close();
		        	}
		        }catch (Exception e){
		        }
		    	}
	    }
	    
    /**
     * Sets "pollInterval" and "timeWindow" from the RealTimeWidgetDetails row, defaulting to "30"
     * and "5" when the DataObject has none.
     */
    public static void setPollIntervalTimeWindow(DataObject addiCritDO, HttpServletRequest request) throws DataAccessException{
    	Row addiCriRow;
		String pollIntval = "30";
		String timeWind = "5";
		if ( (addiCriRow = addiCritDO.getRow("RealTimeWidgetDetails"))!=null){
    		pollIntval = addiCriRow.get("POLLINTERVAL").toString();
    		timeWind = (addiCriRow.get("TIMEWINDOW")).toString();
    	}
		request.setAttribute("pollInterval", pollIntval);
		request.setAttribute("timeWindow", timeWind);
    }
    
    /**
     * Upserts the real-time poll interval and time window. Both parameters must be integer
     * strings; a missing or non-numeric value throws NumberFormatException, which is not wrapped,
     * because only DataAccessException is turned into WidgetException.
     */
    public static void saveRealTimeEditDetails(DataObject monitorDO, Long widgetAssocID, HttpServletRequest request) throws WidgetException {
    	Row realTimeRow;
    	try {
    		if ( (realTimeRow = monitorDO.getRow("RealTimeWidgetDetails")) != null){
    			realTimeRow.set("POLLINTERVAL", new Integer(request.getParameter("pollInterval")));
    			realTimeRow.set("TIMEWINDOW", new Integer(request.getParameter("timeWindow")));
    			monitorDO.updateRow(realTimeRow);
    		}else{
    			realTimeRow = new Row("RealTimeWidgetDetails");
    			realTimeRow.set("ASSOCIATIONID", widgetAssocID);
    			realTimeRow.set("POLLINTERVAL", new Integer(request.getParameter("pollInterval")));
    			realTimeRow.set("TIMEWINDOW", new Integer(request.getParameter("timeWindow")));
    			monitorDO.addRow(realTimeRow);
    		}
    	}catch(DataAccessException dae){
    		throw new WidgetException(dae);
    	}
    }
    
    /**
     * Returns an ordered map of services or processes for the availability type. Only the codes 31
     * to 35 select a source. Codes 32 to 34 copy each ServicesDefinition row's SERVICENAME and
     * DISPLAYNAME in row order. Any other code returns the initial empty LinkedHashMap.
     */
    public static Map getServicesMap(int availType) throws Exception {
        Map toRet = new LinkedHashMap();

        switch (availType) {
        case 31: // NT Services

            toRet = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
            break;
        case 32: // MSSQL

            DataObject servicesDO = MSSQLMonitoringUtil.getAllMSSQLServiceDefinitions();
            Iterator itr = servicesDO.getRows("ServicesDefinition");
            Row serviceRow;
            while (itr.hasNext()) {
                serviceRow = (Row) itr.next();
                toRet.put(serviceRow.get("SERVICENAME"), serviceRow.get("DISPLAYNAME"));
            }
            break;
        case 33: // Exchange Server

            servicesDO = ConfigureExchangeMonitors.getAllExchangeServiceDefinitions();
            itr = servicesDO.getRows("ServicesDefinition");
            while (itr.hasNext()) {
                serviceRow = (Row) itr.next();
                toRet.put(serviceRow.get("SERVICENAME"), serviceRow.get("DISPLAYNAME"));
            }
            break;
        case 34: // AD

            servicesDO = ConfigureExchangeMonitors.getAllADServiceDefinitions();
            itr = servicesDO.getRows("ServicesDefinition");
            while (itr.hasNext()) {
                serviceRow = (Row) itr.next();
                toRet.put(serviceRow.get("SERVICENAME"), serviceRow.get("DISPLAYNAME"));
            }
            break;
        case 35: // Process 

            toRet = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
            break;
        }

        return toRet;
    }
    
    /**
     * Runs only when the server role is 1. It sets "customerId", 0 when no customer is stored, and
     * "customerMap" from OpmeeHandler. Under the MSP-central flag, for a widget on the MSP
     * dashboard with a stored customer, the map is cut down to that one customer; for example,
     * CUSTOMERID 15 leaves only {15: its name}. A failed row read is printed and treated as no
     * settings.
     */
    private static void setReportSettings(DataObject widgetDO, HttpServletRequest request, Long widgetAssocID) {
        if (NmsUtil.getServerRole() == 1) {
            long customerId = 0;        
            Row settings = null;
            try {
                settings = widgetDO.getRow("ReportSettings");
            } catch (DataAccessException e1) {
                e1.printStackTrace();
            }

            if (settings != null && (settings.get("CUSTOMERID") != null)) {
                customerId = (Long) settings.get("CUSTOMERID");
            }

            Map customerMap = OpmeeHandler.getInstance().getCustomerMapForWidget();


            if (NmsUtil.isMSPCentral && (settings != null && (settings.get("CUSTOMERID") != null))) {
                try
                {
                    Long widgetAssocDashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(widgetAssocID.longValue());
                    long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");

                    if (widgetAssocDashboardId == mspDashboardID) {
                        Map selectedCustomerMap = new HashMap();
                        selectedCustomerMap.put(settings.get("CUSTOMERID"), customerMap.get(settings.get("CUSTOMERID")));
                        customerMap = selectedCustomerMap;
                    }
                }
                catch(DataAccessException e) {
                    e.printStackTrace();
                }
            }

            request.setAttribute("customerMap", customerMap);
            request.setAttribute("customerId", customerId);
        }
    }
    
    /**
     * Returns the widget's access key and creates it on first use: a random UUID is stored and
     * persisted at once. With doRegenerate, an existing key is replaced and persisted, so any
     * earlier key stops passing isValidAuth. Otherwise the stored key is returned unchanged. The
     * lookup filters with the widgetID string, while a new row stores it parsed as a Long.
     */
    public static String getWidgetAuthKey(String widgetID, boolean doRegenerate) throws Exception {
        
        DataObject widgetAuthKeyDO = DataAccess.get("WidgetAuthKey", new Criteria(new Column("WidgetAuthKey","WIDGETID"), widgetID, 0));
        Row widgetAuthKeyRow = widgetAuthKeyDO.getRow("WidgetAuthKey");
        if(widgetAuthKeyRow == null){
            UUID authKey = UUID.randomUUID();
            widgetAuthKeyRow = new Row("WidgetAuthKey");
            widgetAuthKeyRow.set("WIDGETID", Long.valueOf(widgetID));
            widgetAuthKeyRow.set("AUTHKEY", authKey.toString());
            widgetAuthKeyDO.addRow(widgetAuthKeyRow);
            DataAccess.update(widgetAuthKeyDO);
            return authKey.toString();
        } else if(doRegenerate){
            UUID authKey = UUID.randomUUID();
            widgetAuthKeyRow.set("AUTHKEY", authKey.toString());
            widgetAuthKeyDO.updateRow(widgetAuthKeyRow);
            DataAccess.update(widgetAuthKeyDO);
            return authKey.toString();
        }
        
        return widgetAuthKeyRow.get("AUTHKEY").toString();
    }
    
    /**
     * True only when one stored row matches both the widget ID and the exact key string.
     */
    public static boolean isValidAuth(String widgetID, String authKey) throws Exception {
        
        DataObject widgetAuthKeyDO = DataAccess.get("WidgetAuthKey", new Criteria(new Column("WidgetAuthKey","WIDGETID"), widgetID, 0).and(new Criteria(new Column("WidgetAuthKey","AUTHKEY"), authKey, 0)));
        Row widgetAuthKeyRow = widgetAuthKeyDO.getRow("WidgetAuthKey");
        if(widgetAuthKeyRow == null){
           return false;
        } else {
           return true;
        }
        
    }
    
    /**
     * Returns the association's NAME as stored, which may be a resource key; it is not localized
     * here.
     */
    public static String getWidgetName(String widgetID) throws Exception {
        
        DataObject widgetDO = DataAccess.get("WidgetAssociation", new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"), widgetID, 0));
        Row row=widgetDO.getRow("WidgetAssociation");
        return(row.get("NAME").toString());
        
    }
    
    /**
     * Sets the coloring thresholds from the "criticalValue" and "attentionValue" parameter rows.
     * Each defaults separately, to "80" and "60", the same numbers setColoringValuesInMap uses.
     */
    public static void setColoringValuesInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        Iterator criticalValItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "criticalValue", 0));
        if(criticalValItr.hasNext()){
            Row criticalValRow = (Row) criticalValItr.next();
            request.setAttribute("criticalValue", criticalValRow.get("VALUECOLUMN").toString());
        } else {
            request.setAttribute("criticalValue", "80");
        }
        
        Iterator attentionValItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "attentionValue", 0));
        if(attentionValItr.hasNext()){
            Row attentionValRow = (Row) attentionValItr.next();
            request.setAttribute("attentionValue", attentionValRow.get("VALUECOLUMN").toString());
        } else {
            request.setAttribute("attentionValue", "60");
        }
    }
    
    /**
     * Both threshold parameters must be present; if either is missing, nothing is written. Each is
     * then upserted as its own AddnlReportParams row, with new rows keyed by the "widgetID"
     * parameter.
     */
    public static void setColoringValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
        String criticalValue = request.getParameter("criticalValue");
        String attentionValue = request.getParameter("attentionValue");
        if(criticalValue == null || attentionValue == null){
            return;
        }
            
        Iterator criticalValItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "criticalValue", 0));
        if(criticalValItr.hasNext()){
            Row criticalValRow = (Row) criticalValItr.next();
            criticalValRow.set("VALUECOLUMN",criticalValue);
            widgetDO.updateRow(criticalValRow);
        } else {
            Row criticalValRow = new Row("AddnlReportParams");
            criticalValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            criticalValRow.set("KEYCOLUMN","criticalValue") ;
            criticalValRow.set("VALUECOLUMN",criticalValue);
            widgetDO.addRow(criticalValRow);
        }
        
        Iterator attentionValItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "attentionValue", 0));
        if(attentionValItr.hasNext()){
            Row attentionValRow = (Row) attentionValItr.next();
            attentionValRow.set("VALUECOLUMN",attentionValue);
            widgetDO.updateRow(attentionValRow);
        } else {
            Row attentionValRow = new Row("AddnlReportParams");
            attentionValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            attentionValRow.set("KEYCOLUMN","attentionValue") ;
            attentionValRow.set("VALUECOLUMN",attentionValue);
            widgetDO.addRow(attentionValRow);
        }
    }
    
    /**
     * Creates the response's extra-data map if needed and sets both thresholds as Integers. The
     * stored pair is used only when both keys are present; otherwise both fall back to 80 and 60.
     * For example, a stored critical value of 90 with no attention value still gives 80/60. A
     * non-numeric stored value throws NumberFormatException.
     */
    public static void setColoringValuesInMap(ReportParams params,ReportResponse resp) {
        
        if (resp.additionalRespData == null) {
            resp.additionalRespData = new HashMap();
        }
        Map additionalRespData = resp.additionalRespData;
        Map addnlParams = params.addnlParams;
        if (addnlParams != null && (addnlParams.get("criticalValue")) != null  && (addnlParams.get("attentionValue") != null)) {
            additionalRespData.put("criticalValue", new Integer(addnlParams.get("criticalValue").toString()));
            additionalRespData.put("attentionValue", new Integer(addnlParams.get("attentionValue").toString()));
            }
        else{
            additionalRespData.put("criticalValue", new Integer(80));
            additionalRespData.put("attentionValue", new Integer(60));
        }
    }

    /**
     * Returns the session's "userName" for customer logins (isCustomer "true") and null otherwise.
     * getSession() creates a session if the request has none.
     */
    public static String getUserNameIfCustomer(HttpServletRequest request){
        HttpSession session = request.getSession();
        String customerLoginStr = (String) session.getAttribute("isCustomer");
        if(customerLoginStr != null && customerLoginStr.equals("true")){
           return session.getAttribute("userName").toString();
        } else {
            return null;
        }
    }
    
    /**
     * A poll counts as numeric unless its NUMERICTYPE reads "2". A missing row or a query error
     * also gives true, and the error is only logged.
     */
    public static boolean isNumericPoll(Long pollID) {
        boolean isNumeric = true;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query = "select NUMERICTYPE from PolledData where ID=" + pollID;
            rs = stmt.executeQuery(query);
            if (rs.next() && rs.getObject(1).toString().equals("2")) {
                isNumeric = false;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return isNumeric;
    }

    /**
     * Looks a widget up by its stored WIDGETNAME. No match leaves getRow null and throws a
     * NullPointerException.
     */
    public static Long getWidgetID(String widgetName) throws Exception {
        return (Long) DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETNAME"), widgetName, 0)).getRow("Widget").get("WIDGETID");
    }

    /**
     * Name-to-ID lookup for widget types; throws if no type has that name.
     */
    public static Long getWidgetTypeID(String typeName) throws DataAccessException {
        return (Long) DataAccess.get("WidgetType", new Criteria(new Column("WidgetType", "TYPENAME"), typeName, 0)).getRow("WidgetType").get("TYPEID");
    }
    
    /**
     * Name-to-ID lookup for data sources, used by createWidget; throws if no source has that name.
     */
    public static Long getWidgetDataSourceID(String dataSourceName) throws DataAccessException {
        return (Long) DataAccess.get("WidgetDataSource", new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), dataSourceName, 0)).getRow("WidgetDataSource").get("DATASOURCEID");
    }
    
    
     /**
      * Creates a custom-graph widget definition from request parameters. The ID read from the new
      * ReportWidgetID row becomes the Widget's WIDGETID and the time-period row's REPORTID, so one
      * DataAccess.add stores all the rows together. Blank or missing flags mean false, and
      * Boolean.valueOf treats anything but "true" in any case as false. The returned ID is the
      * stored Widget row's WIDGETID.
      */
     public static Long createWidget(HttpServletRequest request) throws DataAccessException {
        String widgetName = request.getParameter("widgetName");
        String widgetDesc = request.getParameter("widgetDesc");
        String dataSourceName = request.getParameter("dataSourceName");
        String typeName = request.getParameter("typeName");
        String timeBasedStr = request.getParameter("timeBased");
        String rangeBasedStr = request.getParameter("rangeBased");
        String timePeriod = request.getParameter("timePeriod");
        String timeWindow = request.getParameter("timeWindow");
        
        boolean timeBased = (timeBasedStr==null || timeBasedStr.equals(""))? Boolean.FALSE : Boolean.valueOf(timeBasedStr);
        boolean rangeBased = (rangeBasedStr==null || rangeBasedStr.equals(""))? Boolean.FALSE : Boolean.valueOf(rangeBasedStr);
        
        DataObject widgetDO = DataAccess.constructDataObject();
        
        Row reportWidgetRow = new Row("ReportWidgetID");
        widgetDO.addRow(reportWidgetRow);
        
        Row widgetRow = new Row("Widget");
        widgetRow.set("WIDGETID", reportWidgetRow.get("ID"));
        widgetRow.set("WIDGETNAME", widgetName);
        widgetRow.set("WIDGETDESCRIPTION", widgetDesc);
        widgetRow.set("DATASOURCEID", getWidgetDataSourceID(dataSourceName));
        widgetRow.set("TYPEID", getWidgetTypeID(typeName));
        widgetRow.set("TIMEBASED", Boolean.valueOf(timeBased));
        widgetRow.set("RANGEBASED", Boolean.valueOf(rangeBased));
        widgetRow.set("IMAGELOCATION", "/webclient/common/images/widgets/AlarmsGraph.jpg");
        widgetRow.set("LOADTYPE", "CustomGraph");
        widgetDO.addRow(widgetRow);

        // A default time-period row is added only when both period and window are non-empty.
        // Otherwise the widget starts without one, and setTimeRangeInRequest shows "twfourhours"
        // and "0-24".
        if(timePeriod != null && timeWindow != null & !timePeriod.equals("") && !timeWindow.equals("")) {
            Row timePeriodRow = new Row("ReportDefaultTimePeriod");
            timePeriodRow.set("REPORTID", reportWidgetRow.get("ID"));
            timePeriodRow.set("TIMEPERIOD", timePeriod);
            timePeriodRow.set("TIMEWINDOW", timeWindow);
            widgetDO.addRow(timePeriodRow);
        }
        widgetDO = DataAccess.add(widgetDO);
        Long widgetId =  (Long) widgetDO.getRow("Widget").get("WIDGETID");
        try {
        	// The preview image is also registered in DashboardOperations' in-memory map under the
        	// new ID. A failure there is printed, and the widget stays created.
        	DashboardOperations.widgetImageMap.put(String.valueOf(widgetId), "/webclient/common/images/widgets/AlarmsGraph.jpg");
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
        return widgetId;
        
        
     }
     
     /**
      * Records which polls a report-builder widget shows. For the custom-interface type, one
      * InterfaceWidgetDetails row keeps both comma lists as given. Otherwise one
      * WidgetMonitorDetails row is added per PolledData ID matching the devices and policies, with
      * INSTANCE null. Availability policy names also add rows for each device's "stat" poll, with
      * INSTANCE set to that name. Everything is written with a single DataAccess.update.
      */
     public static void saveReportBuilderPollIDDetails(Long widgetAssocID, HttpServletRequest request) throws WidgetException {
        try {
            String deviceListStr=request.getParameter("deviceList");
            String monitorsPolicyStr=request.getParameter("policyName");
            Row monitorRow;
            String instance=null;
            String[] devicesList = deviceListStr.split(",");
            List monitorsList=Arrays.asList(monitorsPolicyStr.split(","));
            List availList=new ArrayList();
            if(monitorsList.contains("DevicesAvailability")){
                availList.add("DevicesAvailability");
            }
            if(monitorsList.contains("Packet_Loss")){
                 availList.add("Packet_Loss");
            }
            if(monitorsList.contains("ResponseTime")){
                 availList.add("ResponseTime");
            }
            ArrayList pollID = new ArrayList();
            if(availList!=null){
                pollID=getDevicesPollIdList(devicesList);
            }
            DataObject monitorDO = DataAccess.constructDataObject();
             String typeName = request.getParameter("typeName");
                if(typeName!=null && typeName.equals("widget.typename.customInterface")){
                    monitorRow = new Row("InterfaceWidgetDetails");
                    monitorRow.set("ASSOCIATIONID", widgetAssocID);
                    monitorRow.set("INTERFACESNAME", deviceListStr);
                    monitorRow.set("MONITORSNAME", monitorsPolicyStr);
                    monitorDO.addRow(monitorRow);
                }else{
                    ArrayList monitorList=getReportBuilderMonitorList(deviceListStr,monitorsPolicyStr);
                    for (int i = 0; i < monitorList.size(); i++) {
                        monitorRow = new Row("WidgetMonitorDetails");
                        monitorRow.set("ASSOCIATIONID", widgetAssocID);
                        monitorRow.set("MONITORID", Long.valueOf((String)monitorList.get(i)));
                        monitorRow.set("INSTANCE", instance);
                        monitorDO.addRow(monitorRow);                        
                    }
                    
                }
                
                // Availability rows are the product of the two lists. For example, two devices
                // with one "stat" poll each and a policy list holding DevicesAvailability and
                // ResponseTime add four rows, two per name.
                for(int i=0; i<availList.size(); i++){
                    for(int j=0;j<pollID.size();j++){
                        Row availRow = new Row("WidgetMonitorDetails");
                        availRow.set("ASSOCIATIONID", widgetAssocID);
                        availRow.set("MONITORID", (Long)pollID.get(j));
                        availRow.set("INSTANCE", availList.get(i));
                        monitorDO.addRow(availRow);
                    }
                }
                
                DataAccess.update(monitorDO);

        }catch(DataAccessException dae){
            throw new WidgetException(dae);
        }
    }
      /**
       * Finds the PolledData ID named "stat" for each device. It builds one placeholder per
       * device, so three devices give "IN ( ?,?,?) and NAME = 'stat'", and binds the names in the
       * same order. Errors are printed, and the IDs read so far, possibly none, are returned.
       */
      private static ArrayList getDevicesPollIdList(String[] devicesList) {
        ResultSet rs=null;
        PreparedStatement ps = null;
        List result = new ArrayList();
        try {
            StringBuffer query = new StringBuffer("Select ID from PolledData where AGENT IN ( ");
            for (int i = 0; i < devicesList.length; i++) {
                if (i < devicesList.length - 1) {
                    query.append("?,");
                } else {
                    query.append("?");
                }
            }
            query.append(") and NAME = 'stat'");
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            int index = 1;
            for(String devname:devicesList){
                ps.setString(index++, devname);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return (ArrayList) result;
    }
    /**
     * Returns the IDs, as strings, of polls whose AGENT is in the device list and whose POLICYNAME
     * is in the policy list, leaving out the listed storage and memory poll names. Device
     * placeholders come first, matching the order of queryParams: "d1,d2" and "P1" give "AGENT IN
     * (?,?) AND POLICYNAME IN (?)" bound to d1, d2, P1. Each list must hold at least one token, or
     * the substring call throws.
     */
    private static ArrayList getReportBuilderMonitorList(String deviceListStr, String monitorsPolicyStr) {
        // Device and monitor names are bound as parameters, so each token becomes one placeholder.
        List<String> queryParams = new ArrayList<String>();
        StringTokenizer devStr=new StringTokenizer(deviceListStr,",");
        String deviceFormatedStr="";
            while (devStr.hasMoreTokens()) {
                queryParams.add(devStr.nextToken());
                deviceFormatedStr = deviceFormatedStr + "?,";
            }
            deviceFormatedStr = deviceFormatedStr.substring(0, deviceFormatedStr.length() - 1);
            
          StringTokenizer monitorStr=new StringTokenizer(monitorsPolicyStr,",");
          String monitorFormatedStr="";
           while (monitorStr.hasMoreTokens()) {
                queryParams.add(monitorStr.nextToken());
                monitorFormatedStr = monitorFormatedStr + "?,";
            }
            monitorFormatedStr = monitorFormatedStr.substring(0, monitorFormatedStr.length() - 1);
            
        String query="SELECT ID FROM POLLEDDATA pd WHERE AGENT IN ("+deviceFormatedStr+") AND POLICYNAME IN ("+monitorFormatedStr+") AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
        String columnName="ID";
        
        List result = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 1;
            for (String param : queryParams) {
                ps.setString(index++, param);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            result = new ArrayList();
            while (rs.next()) {
                result.add(rs.getString(columnName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return (ArrayList) result;
    }
     /**
      * Runs a query string as given and collects the named column from every row as a String. It
      * returns null when the query fails.
      */
     public static List executeQueryString(String query, String columnName) {
        List result = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            result = new ArrayList();
            while (rs.next()) {
                result.add(rs.getString(columnName));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return result;
    }
     /**
      * Sets "dialHide" as a Boolean from the stored "dialHide" parameter. Boolean.parseBoolean
      * accepts "true" in any case, and no row or a null value gives false. Errors are printed and
      * leave the attribute unset.
      */
     public static void getHideDialValue(Long widgetAssocID,HttpServletRequest request) throws WidgetException{
           try{
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
             sqi2.addSelectColumn(new Column("AddnlReportParams","*"));
             sqi2.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, 0).and(new Column("AddnlReportParams", "KEYCOLUMN"), "dialHide", 0));
             DataObject addProps = DataAccess.get(sqi2);
             Row addPropsRow = addProps.getRow("AddnlReportParams");
             if(addPropsRow!=null && addPropsRow.get("VALUECOLUMN")!=null)
             {
                 request.setAttribute("dialHide", Boolean.parseBoolean(addPropsRow.get("VALUECOLUMN").toString()));
             }
             else
             {
                 request.setAttribute("dialHide", false);
             }
         }catch(Exception e){
         e.printStackTrace();
      }
  }
    
    /**
     * Replaces response.additionalRespData with a new map, so anything put there earlier is
     * dropped. The request attribute gets the stored text, or "false", while the map gets a
     * Boolean: a stored "TRUE" puts "TRUE" on the request and true in the map.
     */
    public static void updateHideDial(WidgetParams params,WidgetResponse response)
    {
        try {
          SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
             sqi2.addSelectColumn(new Column("AddnlReportParams","*"));
             sqi2.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), params.reportID, 0).and(new Column("AddnlReportParams", "KEYCOLUMN"), "dialHide", 0));
             DataObject addProps = DataAccess.get(sqi2);
             Row addPropsRow = addProps.getRow("AddnlReportParams");
             response.additionalRespData = new HashMap();
             if(addPropsRow!=null && addPropsRow.get("VALUECOLUMN")!=null)
             {
                 response.additionalRespData.put("dialHide", Boolean.parseBoolean(addPropsRow.get("VALUECOLUMN").toString()));
                 params.request.setAttribute("dialHide", addPropsRow.get("VALUECOLUMN").toString());
             }
             else
             {
                 params.request.setAttribute("dialHide", "false");
                 response.additionalRespData.put("dialHide", false);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Upserts the "dialHide" parameter row with the request's value, stored as given, and persists
     * it at once. Errors are printed, not rethrown.
     */
    public static void saveHideDialValue(Long widgetAssocID,HttpServletRequest request) throws WidgetException{
        try {
           String hideOption = request.getParameter("dialHide");
           Row r2 =null;
           DataObject hideDo = DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,0).and(new Column("AddnlReportParams","KEYCOLUMN"),"dialHide",0));
           r2 = hideDo.getRow("AddnlReportParams");
            if(r2!=null){
                r2.set("VALUECOLUMN", hideOption);
                hideDo.updateRow(r2);
             }else {
                r2= new Row("AddnlReportParams");
                r2.set("ID", widgetAssocID);
                r2.set("KEYCOLUMN", "dialHide");
                r2.set("VALUECOLUMN", hideOption);
                hideDo.addRow(r2);
             }
            DataAccess.update(hideDo);  
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Does nothing unless "bvLegend" is non-blank. The user ID comes from the request's user
     * details, and the widget ID from the "widgetID" parameter; a parse failure is printed and
     * nothing is saved.
     */
    public static void updateBVLegendView(HttpServletRequest request){
        try{
           String bvLegendEnabled = request.getParameter("bvLegend");
           if(bvLegendEnabled != null && !bvLegendEnabled.trim().equals("")){
               Properties userProps = APIUtil.getInstance().getUserDetailsFromRequest(request);
               Long userID = Long.valueOf(userProps.getProperty("USERID"));
               Long widgetID = Long.valueOf(request.getParameter("widgetID"));
               if(userID != null && widgetID != null){
                    updateBVLegendView(userID,widgetID,bvLegendEnabled);
               }
           }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Upserts the legend view in MapViewConfig under the name "BVWidgetLengend-" plus the widget
     * ID. Both the lookup and the update key only on MAPNAME, so one view is kept per widget; the
     * user ID is written only when the row is first inserted. The insert supplies three values by
     * position, so they must match the table's column order.
     */
    public static void updateBVLegendView(Long userID,Long widgetID,String selectedView){
        PreparedStatement ps = null;
        try {
            String bvName = "BVWidgetLengend-" + widgetID;
            String view = getLegendViewForBVWidget(widgetID);           
            if (view != null) {
                // The connection pool returned here is not used. The statement is prepared from
                // ConnectionPool's REST API connection.
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("UPDATE MapViewConfig SET SELECTEDVIEW=? WHERE MAPNAME=?");
                ps.setString(1, selectedView);
                ps.setString(2, bvName);
            }
            else{
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("INSERT INTO MapViewConfig VALUES(?,?,?)");
                ps.setLong(1, userID);
                ps.setString(2, bvName);
                ps.setString(3, selectedView);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try
            {
                if(ps != null){
                    ps.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads the stored legend view for the widget's map name. It returns null when none is stored
     * or the query fails, and updateBVLegendView treats null as "insert a new row".
     */
    public static String getLegendViewForBVWidget(Long widgetAssocID){
        String legendEnabled = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String mapName = "BVWidgetLengend-" + widgetAssocID;
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT SELECTEDVIEW FROM MapViewConfig WHERE MAPNAME=?");
            ps.setString(1,mapName);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if(rs.next()){
                legendEnabled = rs.getString("SELECTEDVIEW");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(rs != null){
                    rs.close();
                }
                if(ps != null){
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        return legendEnabled;
    }
    
    /**
     * Adds the recent-alarms and infrastructure-snapshot widgets to the MSP dashboard for a
     * customer. Each widget is found by its localized name or its resource key. The new
     * associations are renamed with the customer prefix, so NAME "widget.name.recentalarms" for
     * customer "Cust1" becomes "Cust1 - " plus the localized text. When customerID is given, each
     * also gets a ReportSettings row and a "customerID" parameter. All row changes are saved in
     * one DataAccess.update.
     */
    public static void associateMspDashboardWidget(String customerName, String customerID) throws Exception {
        long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
        long recentAlarmsID = DBQueryUtil.getDataAsLong("SELECT WIDGETID FROM Widget WHERE WIDGETNAME='" + NmsUtil.GetString("widget.name.recentalarms") + "' OR WIDGETNAME='widget.name.recentalarms'");
        long infraSnapID = DBQueryUtil.getDataAsLong("SELECT WIDGETID FROM Widget WHERE WIDGETNAME='" + NmsUtil.GetString("widget.name.infrasnap") + "' OR WIDGETNAME='widget.name.infrasnap'");
        Long widgetIDArray[] = new Long[2];
        widgetIDArray[0] = recentAlarmsID;
        widgetIDArray[1] = infraSnapID;
        Long associationID[] = new DashboardOperations().associateWidgets(mspDashboardID, widgetIDArray);

        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "ReportSettings", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("ReportSettings", "ID"), 0), 1));
        // The criteria takes the whole array of association IDs just created, so both new
        // associations and their settings rows load in one query.
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), associationID, 8));

        DataObject widgetDO = DataAccess.get(sqi);
        if(!widgetDO.isEmpty()) {
            Row widgetAssocRow;
            Iterator itr = widgetDO.getRows("WidgetAssociation");
            while(itr.hasNext()) {
                widgetAssocRow = (Row)itr.next();
                widgetAssocRow.set("NAME", (customerName != null ? (customerName + " - ") : "") + NmsUtil.GetString((String)widgetAssocRow.get("NAME")));
                widgetDO.updateRow(widgetAssocRow);

                if (customerID != null) {
                    Long customerId = Long.valueOf(customerID);
                    Row ReportSettingsRow = new Row("ReportSettings");
                    ReportSettingsRow.set("ID", widgetAssocRow.get("ASSOCIATIONID"));
                    // As in setNameDescInDO, customer ID 0 is stored as a null CUSTOMERID.
                    ReportSettingsRow.set("CUSTOMERID", (customerId == 0L)? null : customerId);
                    widgetDO.addRow(ReportSettingsRow);
                    Map<String, String> additionalDetails = new HashMap<String, String>();
                    additionalDetails.put("customerID", String.valueOf(customerId));
                    try
                    {
                        // Adding the extra parameter is a separate call; if it fails, the error is
                        // printed and the loop still handles the other association.
                        ReportUtil.addAddnlParams((Long) widgetAssocRow.get("ASSOCIATIONID"), additionalDetails);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        DataAccess.update(widgetDO);
    }
}
