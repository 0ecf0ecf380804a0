/*
 * Ranks devices by how many monitoring checks were scheduled for them and returns the top N, for a
 * report page or a dashboard widget. generateReport and generateWidget both go through getData,
 * which runs the SQL that getQuery builds from the "toplimit" additional parameter, with no bind
 * values. showEdit and saveEdit show and change the widget's top limit by reading and writing a
 * "toplimit" row in AddnlReportParams of the widget's DataObject.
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

public class AuditReport extends DefaultWidgetDataSource {

    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString(
            "webclient.reports.Checks"), NmsUtil.GetString("webclient.widget.failpercent")};

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "AuditReportDetails";
        toRet.reportData = getData(params);
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        return toRet;
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        // The result is stored in the request as "ReportObject" so the view named "AuditDetails"
        // can read it.
        toRet.reportData = getData(params);
        (params.request).setAttribute("ReportObject", toRet.reportData);
        toRet.forward = "AuditDetails";
        return toRet;
    }

    /**
     * Returns success without adding anything to toWrite.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    private Object getData(ReportParams params) throws DataNotFoundException {
        // The query has no placeholders, so only its text is passed, unlike the bind-list form in
        // AuditFail.
        return ReportUtil.getResult(getQuery(params));
    }

    private String getQuery(ReportParams params) throws DataNotFoundException {
        String topStr = "";
        String query = "";
        try {
            // If toplimit is missing, get returns null and toString throws, which surfaces as
            // DataNotFoundException.
            topStr = "" + params.addnlParams.get("toplimit").toString();
        } catch (NullPointerException e) {
            throw new DataNotFoundException("Parameter device is missing");
        }
        try {
            // The parsed value is discarded; the call only checks that the text is an integer
            // before it is concatenated into LIMIT or TOP.
            Integer.parseInt(topStr);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Top Limit should be a proper Integer");
        }

        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            // Counts schedule-log rows per device, so a device with three rows gets 3. The rows
            // are ordered by the aggregate's output column, named count, and capped with LIMIT.
            query = "select devicename,count(devicename) from monitorschedulelog group by devicename order by count desc limit "
                    + topStr;

        } else if (dbType.equals("MSSQL")) {
            // In MSSQL the aggregate gets the explicit alias count for the ORDER BY, and TOP n
            // replaces LIMIT.
            query = "select Top "+topStr+" devicename,count(devicename) as count from monitorschedulelog group by devicename order by count desc";
        }
        return query;
    }

    public String showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Loads the widget's DataObject, fills the top-limit attributes, and returns the
            // "editRange" view; a DataAccessException becomes WidgetException.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTopListsInRequest(toUpdate, request);
            return "editRange";
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // setTopListsInDO changes only the in-memory DataObject; DataAccess.update then stores
            // it.
            setTopListsInDO(toUpdate, request);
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
        // stored toplimit row exists, in which case the first matching row's value is used.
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
                // absent or not numeric, Long.valueOf throws NumberFormatException, which saveEdit
                // does not catch.
                typeRow.set("ID", Long.valueOf((String)request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN","toplimit");
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.addRow(typeRow);
            }
        }
    }
 }
