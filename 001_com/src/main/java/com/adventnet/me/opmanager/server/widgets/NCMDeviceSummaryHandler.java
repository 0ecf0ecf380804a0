/*
 * Builds a device-count grid widget and stores its selected type setting. generateWidget serves a
 * cached response on collector servers. Otherwise it asks getData for counts from
 * RESTApiQueryUtil, using a login id resolved from the apiKey parameter and a customer id that
 * applies only on one server role, and flags the response with loadAsGrid. showEdit and saveEdit
 * move the time range and the type setting between the widget's data object and the request.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDeviceSummaryHandler extends DefaultWidgetDataSource {

    protected String widgetForward = "NCMWidget";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
            OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
            WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);

            if (cachedRep != null) {
                OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is " + cachedRep.reportData);
                return cachedRep;
            }
        }
        // loadAsGrid is always true on responses built here; cached responses carry whatever they
        // were stored with.
        Map additionalRespData = new HashMap();
        additionalRespData.put("loadAsGrid", true);
        WidgetResponse toRet = new WidgetResponse();
        toRet.reportData = getData(params, toRet);
        toRet.forward = widgetForward;
        toRet.additionalRespData = additionalRespData;
        return toRet;
    }

    private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        List data = new ArrayList();
        // Zero is the customer id sent whenever the customer-id condition below does not hold.
        long customerId = 0;
        try {
            String apiKey = params.request.getParameter("apiKey");
            Long loginID = null;
            // On server role 2, the fixed apiKey literal is replaced by the admin user's API key
            // before the login lookup, so the counts are resolved for that admin user.
            if (NmsUtil.getServerRole() == 2 && "0192837465".equals(apiKey)) {
                apiKey = OpManagerDBUtil.getAPIKeyForAdminUser();
            }
            if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
                loginID = Long.valueOf((String) APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
            }
            // The request's customerId is used only on a valid NCMEE installation running as
            // server role 1. For example, role 2 with customerId 5 still sends 0.
            if (NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1) {
                String custId = params.customerId != null ? params.customerId.toString() : null;
                if (custId != null) {
                    customerId = Long.valueOf(custId);
                }
            }
            data = RESTApiQueryUtil.getInstance().getDevCountforGrid(loginID, customerId);
            return data;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "NCM Device Summary Exception:::", e);
            throw new DataNotFoundException();
        }
    }

    /**
     * Fills the request with the stored time range and the saved type and returns "editRange";
     * database errors become WidgetException without being logged.
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            setTypeInRequest(widgetDO, request);
            return "editRange";
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Saves the time range and the status-derived type from the request in one update.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            setTypeInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Exposes the first saved value under key type as selectedType; nothing is set when no such
     * row exists.
     */
    private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", QueryConstants.EQUAL));
        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
        }
    }

    /**
     * The value is read from the status request parameter but stored under key type, the key
     * setTypeInRequest reads. A new row takes its ID from the numeric widgetID parameter, and an
     * empty or absent status changes nothing.
     */
    private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String type = request.getParameter("status");

        if (type != null && !"".equals(type)) {
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", QueryConstants.EQUAL));
            if (typeItr.hasNext()) {
                Row typeRow = (Row) typeItr.next();
                typeRow.set("VALUECOLUMN", type);
                widgetDo.updateRow(typeRow);
            } else {
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "type");
                typeRow.set("VALUECOLUMN", type);
                widgetDo.addRow(typeRow);
            }
        }
    }
}
