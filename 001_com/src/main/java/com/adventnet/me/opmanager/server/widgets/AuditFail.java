/*
 * Builds a top-N list of devices ranked by the percentage of failed monitoring checks, for either
 * a report page or a dashboard widget. generateReport and generateWidget both call getData, which
 * has getQuery build database-specific SQL from the "toplimit" and "protocol" entries of the
 * params' additional parameters and collect bind values, then hands the text and binds to
 * ReportUtil.getResult. showEdit and saveEdit handle the widget's settings. They load the widget's
 * DataObject and then either copy stored toplimit and protocol values, plus fixed choice lists,
 * into request attributes for the editor, or write submitted values back into AddnlReportParams
 * rows and persist them.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditFail extends DefaultWidgetDataSource {

    /**
     * Header labels are resolved through NmsUtil.GetString when the instance is created;
     * generateReport copies them into a new list for each response.
     */
    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString(
            "webclient.reports.Checks"), NmsUtil.GetString("webclient.widget.failpercent")};

    /**
     * The report path sets a page definition and headers, while the widget path forwards to a view
     * and hands the data over through a request attribute.
     */
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "AuditReportFailDetails";
        toRet.reportData = getData(params);
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        return toRet;
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        // The result is also stored in the request as "ReportObject", so the view named by forward
        // can read it from the request.
        toRet.reportData = getData(params);
        (params.request).setAttribute("ReportObject", toRet.reportData);
        toRet.forward = "AuditFailDetails";
        return toRet;
    }

    /**
     * Returns success without adding anything to toWrite.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    private Object getData(ReportParams params) throws DataNotFoundException {
        // getQuery fills these two lists while it builds the SQL, with one value and one type per
        // '?' placeholder in placeholder order. When protocol is "All" the query has no
        // placeholder and both lists stay empty.
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList();
        return ReportUtil.getResult(getQuery(params, stmtValues, stmtTypes), stmtValues, stmtTypes);
    }

    private String getQuery(ReportParams params,ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws DataNotFoundException {
        String topStr = "";
        String protocol = "";
        String query = "";

        try {
            // If "toplimit" or "protocol" is missing, get returns null and toString throws the
            // NullPointerException that is rethrown below as DataNotFoundException.
            topStr = "" + params.addnlParams.get("toplimit").toString();
            protocol = params.addnlParams.get("protocol").toString();
        } catch (NullPointerException e) {
            throw new DataNotFoundException("Parameter is missing");
        }
        try {
            // The parsed value is discarded; the call only checks the text, so a value like "ten"
            // stops here and only integer text reaches the LIMIT or TOP clause.
            Integer.parseInt(topStr);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Top Limit should be a proper Integer");
        }

        // MySQL and PostgreSQL share one query text that ends in LIMIT n, while MSSQL puts TOP n
        // right after select.
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            if(!protocol.equals("All")){
                // The subquery counts schedule-log rows per device, protocol and response. The
                // LEFT JOIN gives a null response where a schedule has no response row, and those
                // rows count as failures along with responses starting with 'Failure'. Example: 6
                // 'Success', 3 'Failure...' and 1 null row give 100*(3+1)/(6+4) = 40. Responses
                // that match neither pattern are left out of both sums. Devices are sorted with
                // the highest percentage first.
                query = "select temp.devicename,100*(SUM(CASE WHEN temp.response isnull THEN temp.c ELSE " +
                "CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END))/(SUM(CASE WHEN temp.response= 'Success'" +
                " THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE " +
                "CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END)) AS failurePercent from " +
                "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog " +
                "AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as " +
                "temp where temp.protocol=? group by temp.devicename order by failurepercent desc limit "
                        + topStr;
                    // This binds the protocol into the single '?', which filters the subquery's
                    // grouped rows before the per-device sums are taken.
                    stmtValues.add(protocol);
                    stmtTypes.add(ReportUtil.STRING);
            }
            else{
                // With "All" there is no protocol filter, so each device's counts across every
                // protocol add up to one percentage.
                query = "select temp.devicename,100*(SUM(CASE WHEN temp.response isnull THEN " +
                "temp.c ELSE CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END))/" +
                "(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull " +
                "THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END)) AS failurePercent from " +
                "(SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN " +
                "MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp " +
                "group by temp.devicename order by failurepercent desc limit "
                        + topStr;
            }
        } else if (dbType.equals("MSSQL")) {
        	if(!protocol.equals("All")){
                // This is the same computation in T-SQL: TOP n replaces LIMIT, IS NULL replaces
                // isnull, and like replaces ilike.
                query = "select top "+ topStr +" temp.devicename,100*(SUM(CASE WHEN temp.response IS " +
                "NULL THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END))/(SUM(CASE " +
                "WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null " +
                "THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END)) AS failurePercent from" +
                " (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN " +
                "MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) " +
                "as temp where temp.protocol=? group by temp.devicename order by failurepercent desc";
                    // The single placeholder is bound the same way as in the MySQL/PostgreSQL
                    // filtered branch.
                    stmtValues.add(protocol);
                    stmtTypes.add(ReportUtil.STRING);
            }
            else{
                query = "select top "+ topStr +" temp.devicename,100*(SUM(CASE WHEN temp.response IS " +
                "NULL THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END))/(SUM(CASE " +
                "WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null " +
                "THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END)) AS failurePercent from" +
                " (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN " +
                "MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) " +
                "as temp group by temp.devicename order by failurepercent desc";
            }
        }
        return query;
    }

    /**
     * Loads the widget's DataObject using the query from WidgetUtil.getWidgetSQ, fills the
     * protocol and top-limit attributes for the editor, and returns the view name "editRange"; a
     * DataAccessException is wrapped in WidgetException.
     */
    public String showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setProtocolListInRequest(toUpdate, request);
            setTopListsInRequest(toUpdate, request);
            return "editRange";
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // Both setters change only the in-memory DataObject; nothing is stored until
            // DataAccess.update writes both changes together.
            setTopListsInDO(toUpdate, request);
            setProtocolInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    private void setTopListsInRequest(DataObject widgetDo ,HttpServletRequest request )throws DataAccessException{
        List typeList = new ArrayList();
        typeList.add("10");
        typeList.add("25");
        typeList.add("50");
        typeList.add("100");
        typeList.add("500");
        // The editor offers the fixed choices 10, 25, 50, 100 and 500 and starts at "10" unless a
        // stored toplimit row exists, in which case the first matching row's value replaces the
        // default.
        request.setAttribute("toplimit", "10");
        Iterator typeItr =  widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit",0));
        if(typeItr.hasNext()){
            Row typeValRow= (Row) typeItr.next();
            request.setAttribute("toplimit", typeValRow.get("VALUECOLUMN").toString());
        }
        request.setAttribute("toplimitList", typeList);
    }

    private void setTopListsInDO(DataObject widgetDo ,HttpServletRequest request )throws DataAccessException{
        String toplimit = request.getParameter("toplimit");
        // A missing or empty toplimit leaves any stored value unchanged.
        if ((toplimit != null) && (!"".equals(toplimit))) {
           Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit",0));
           if(typeItr.hasNext()){
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.updateRow(typeRow);
            }else{
                Row typeRow = new Row("AddnlReportParams");
                // A new row takes its ID from the widgetID request parameter; if that parameter is
                // absent or not numeric, Long.valueOf throws NumberFormatException, which the
                // DataAccessException handler in saveEdit does not catch.
                typeRow.set("ID", Long.valueOf((String)request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN","toplimit");
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.addRow(typeRow);
            }
        }
    }

    private void setProtocolListInRequest(DataObject widgetDo ,HttpServletRequest request )throws DataAccessException{
        List typeList = new ArrayList();
        typeList.add("All");
        typeList.add("WMI");
        typeList.add("SNMP");
        typeList.add("INTF");
        typeList.add("SPOLL");
        typeList.add("CLI");
        typeList.add("URL");
        typeList.add("VIWMI");
        typeList.add("VI_SPOLL");
        typeList.add("HWMON");
        typeList.add("SCRIPT");
        typeList.add("SNMP_BULK");
        typeList.add("VIWebService");
        typeList.add("IPMI");
        // The editor starts at "All", the value getQuery treats as no protocol filter, unless a
        // stored protocol row gives another value.
        request.setAttribute("protocol", "All");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "protocol", 0));
        if(typeItr.hasNext()){
            Row typeValRow= (Row) typeItr.next();
            request.setAttribute("protocol", typeValRow.get("VALUECOLUMN").toString());
        }
        request.setAttribute("protocolList", typeList);
    }

    private void setProtocolInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
        // The submitted protocol is written as given, with no null or empty check, so every save
        // updates the protocol row or creates one.
        String protocol = request.getParameter("protocol");
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "protocol",0));
            if(typeItr.hasNext()){
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN",protocol);
                widgetDo.updateRow(typeRow);
            }else{
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf((String)request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN","protocol");
                typeRow.set("VALUECOLUMN",protocol);
                widgetDo.addRow(typeRow);
            }
    }
}
