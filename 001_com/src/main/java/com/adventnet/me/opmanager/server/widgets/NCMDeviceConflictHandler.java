/*
 * Builds a widget that lists devices by configuration-conflict state, and lets the widget's chosen
 * state be edited. generateWidget first records the widget name and any status from addnlParams in
 * instance fields. getData then reads those fields to pick the status string it passes to
 * RESTApiQueryUtil, along with a login id derived from the request's apiKey. showEdit and saveEdit
 * move the time range and the status setting between the widget's stored data object and the
 * request.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDeviceConflictHandler extends DefaultWidgetDataSource {

    protected String widgetForward = "NCMWidget";
    /**
     * Set by generateWidget before getData runs; getData takes the widget name and status key from
     * these fields, not from its parameters.
     */
    protected String widgetName = "";
    protected String statusKey = "";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        widgetName = params.widgetName;
        if (params.addnlParams != null && params.addnlParams.get("status") != null) {
            statusKey = params.addnlParams.get("status").toString();
        }
        // Same collector-server cache shortcut as the other handlers: a cached entry for reportID
        // is returned as is, and getData is skipped.
        if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
            OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
            WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);

            if (cachedRep != null) {
                OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is " + cachedRep.reportData);
                return cachedRep;
            }
        }
        WidgetResponse toRet = new WidgetResponse();
        toRet.reportData = getData(params, toRet);
        toRet.forward = widgetForward;
        return toRet;
    }

    /**
     * Any exception, including a failed user lookup for the apiKey, is logged and replaced by a
     * DataNotFoundException that does not carry the original cause.
     */
    private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        List data = new ArrayList();
        try {
            String status = "";
            // The ncmconflictdevice widget always asks for "Conflict", whatever statusKey holds.
            // Otherwise withconflict, withoutconflict and notbackedup map to Conflict, NotConflict
            // and NotBackedUp, and any other key leaves status empty.
            if ("widget.name.ncmconflictdevice".equals(widgetName)) {
                status = "Conflict";
            } else if (statusKey.equals("widget.status.withconflict")) {
                status = "Conflict";
            } else if (statusKey.equals("widget.status.withoutconflict")) {
                status = "NotConflict";
            } else if (statusKey.equals("widget.status.notbackedup")) {
                status = "NotBackedUp";
            }
            String apiKey = params.request.getParameter("apiKey");
            Long loginID = null;
            // A missing apiKey or the literal EmbedView (in any case) leaves loginID null; any
            // other key is resolved to the user's LOGIN_ID, which must be a numeric string for
            // Long.valueOf.
            if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
                loginID = Long.valueOf((String) APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
            }
            data = RESTApiQueryUtil.getInstance().configConflictDetailsforOPM(loginID, status);
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "NCM Device Conflict Widget Exception:::" + e);
            throw new DataNotFoundException();
        }
        return data;
    }

    /**
     * Puts the stored time range and the saved status into the request and returns the "editRange"
     * view name.
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            setStatusInRequest(widgetDO, request);
            return "editRange";
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Device Conflict Widget Exception:::" + e);
            throw new WidgetException(e);
        }
    }

    /**
     * Copies the time range and status from the request into the widget's data object and saves
     * both in one update.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            setStatusInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Device Conflict Widget Exception:::" + e);
            throw new WidgetException(e);
        }
    }

    /**
     * Exposes the first saved status value as selectedType; a widget without a status row gets no
     * attribute.
     */
    private void setStatusInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "status", QueryConstants.EQUAL));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
        }
    }

    /**
     * Upserts the status row from the request's status parameter, adding a row keyed by the
     * numeric widgetID parameter when none exists; an empty or absent status changes nothing.
     */
    private void setStatusInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String status = request.getParameter("status");
        if (status != null && !"".equals(status)) {
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "status", QueryConstants.EQUAL));
            if (typeItr.hasNext()) {
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN", status);
                widgetDo.updateRow(typeRow);
            } else {
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "status");
                typeRow.set("VALUECOLUMN", status);
                widgetDo.addRow(typeRow);
            }
        }
    }
}
