package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Report API actions on the current session user's favourites and on copying a report definition
 * into a new custom report.
 */
public class ReportsApiHandler extends DefaultAPIHandler {
    /**
     * Characters a report name may not contain. A single match anywhere rejects the name, so "a/b"
     * or "x&y" is refused.
     */
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");

    /**
     * Marks a report as a favourite for the session user. A missing reportID answers 5003, an
     * empty or non-numeric one answers 5009.
     */
    public void addMyFavorite(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        final String reportID = request.getParameter(repString);

        if (reportID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(reportID) || !util.isNumber(reportID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        boolean status;
        try {
            DataObject toWrite = new WritableDataObject();
            Row favRow = new Row("MyFavouriteReports");
            favRow.set("ID", new Long(reportID));
            // The favourite is tied to the user ID stored in the session, not to any request
            // parameter.
            favRow.set("USERID", Long.valueOf(request.getSession().getAttribute("userId").toString()));
            toWrite.addRow(favRow);
            DataAccess.add(toWrite);
            status = true;
        } catch (DataAccessException dae) {
            // A failed write is logged and reported as a generic failure instead of being thrown.
            status = false;
            dae.printStackTrace();
        }

        if (status) {
            MessageProvider msgProvider = MessageProvider.getInstance();
            // After a successful change the reports action message is hidden, so it is only hidden
            // when the favourite was stored.
            msgProvider.hideMessageForAction("REPORTS_ACTION3");
            params.resp.sendResponse(response, new JSONObject()
                    .put("result", new JSONObject()
                            .put("message", NmsUtil.GetString("webclient.reports.addtofavorite"))).toString());
        } else {
            params.resp.sendResponse(response, new JSONObject()
                    .put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
        }
    }

    /**
     * Removes a favourite for the session user, with the same parameter checks and answers as
     * addMyFavorite.
     */
    public void removeMyFavorite(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        final String reportID = request.getParameter(repString);

        if (reportID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(reportID) || !util.isNumber(reportID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        boolean status;
        try {
            // Both the report ID and the session user must match, so only this user's favourite
            // row for the report is deleted.
            DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "ID"), new Long(reportID), 0)
                    .and(new Column("MyFavouriteReports", "USERID"), (String) request.getSession().getAttribute("userId"), 0));
            status = true;
        } catch (DataAccessException dae) {
            status = false;
            dae.printStackTrace();
        }

        if (status) {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("REPORTS_ACTION3");
            params.resp.sendResponse(response, new JSONObject()
                    .put("result", new JSONObject()
                            .put("message", NmsUtil.GetString("webclient.reports.removefromfavorite"))).toString());
        } else {
            params.resp.sendResponse(response, new JSONObject()
                    .put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
        }
    }

    /**
     * Creates a new custom report from an existing one, copying its definition and defaults and
     * applying the request's name, description and defaults.
     */
    public void copyReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        final String originalID = request.getParameter(repString);
        final String repName = request.getParameter("repName");
        final String repFwdName = request.getParameter("repFwdName");
        // The duplicate-name check runs before the name format and reportID checks, so a taken
        // name is reported first.
        if(isReportPresent(repName)){
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
        	return; 
        }
        
        Matcher matcher = namePattern.matcher(repName);
        if(matcher.find()){
        	params.resp.sendResponse(response, new JSONObject().put("error", 
                    new JSONObject().put("message",
                    NmsUtil.GetString("webclient.reports.Reportname"))).toString());
        	return;
        }

        if (originalID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(originalID) || !util.isNumber(originalID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        if (repName == null) {
            params.resp.prop.put("params", "repName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        List errList = new ArrayList();
        List invalidList = new ArrayList();
        String description = request.getParameter("description");
        String category = request.getParameter("category");
        Boolean isAdvancedReports = Boolean.parseBoolean(request.getParameter("isAdvancedReports"));

        // The type, data source and time and range flags of the copy always come from the original
        // report.
        DataObject origDO = getBaseDetails(Long.valueOf(originalID));
        Row origRow = origDO.getRow("ReportDefinition");

        DataObject toWrite = new WritableDataObject();
        Long repWidgetId = null;
        try {
            repWidgetId = getReportWidgetID();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        Row defRow = new Row("ReportDefinition");
        defRow.set("ID", repWidgetId);
        defRow.set("NAME", repName);
        defRow.set("DESCRIPTION", description);
        defRow.set("TYPE", origRow.get("TYPE"));
        defRow.set("DATASOURCE", origRow.get("DATASOURCE"));
        defRow.set("TIMEBASED", origRow.get("TIMEBASED"));
        defRow.set("RANGEBASED", origRow.get("RANGEBASED"));
        toWrite.addRow(defRow);

        // The new ID is read back from the definition row so every dependent row below points to
        // the same report.
        Object id = defRow.get("ID");
        Row customRow = new Row("CustomReport");
        customRow.set("ID", id);
        toWrite.addRow(customRow);

        // The data source adds its own rows for the copy into toWrite, so they are written in the
        // same add as the definition.
        DataSourceHandler.getInstance().getDataSource(origRow.get("DATASOURCE")).copyAs(Long.valueOf(originalID), id, toWrite);

        Row origACRow = origDO.getRow("ReportAdditionalCriteria", origRow);
        if (origACRow != null) {
            Row acRow = new Row("ReportAdditionalCriteria");
            acRow.set("REPORTID", id);
            acRow.set("CRITERIABLOCK", origACRow.get("CRITERIABLOCK"));
            toWrite.addRow(acRow);
        }
        // For a notification profile the extra parameters come from the request (profileId,
        // deviceName), and non-empty values only. Otherwise every extra parameter of the original
        // is copied unchanged.
        if (repFwdName != null && repFwdName.equals("notificationProfile")) {
            String profileId = request.getParameter("profileId");
            String deviceName = request.getParameter("deviceName");
            if (profileId != null && !profileId.equals("")) {
                Row addProfNameRow = new Row("AddnlReportParams");
                addProfNameRow.set("ID", id);
                addProfNameRow.set("KEYCOLUMN", "profileId");
                addProfNameRow.set("VALUECOLUMN", profileId);
                toWrite.addRow(addProfNameRow);
            }
            if (deviceName != null && !deviceName.equals("")) {
                Row addDevNameRow = new Row("AddnlReportParams");
                addDevNameRow.set("ID", id);
                addDevNameRow.set("KEYCOLUMN", "deviceName");
                addDevNameRow.set("VALUECOLUMN", deviceName);
                toWrite.addRow(addDevNameRow);
            }
        } else {
            Iterator origIte = origDO.getRows("AddnlReportParams", origRow);
            while (origIte.hasNext()) {
                Row origAddnlRow = (Row) origIte.next();
                if (origAddnlRow != null) {
                    Row addCritRow = new Row("AddnlReportParams");
                    addCritRow.set("ID", id);
                    addCritRow.set("KEYCOLUMN", origAddnlRow.get("KEYCOLUMN"));
                    addCritRow.set("VALUECOLUMN", origAddnlRow.get("VALUECOLUMN"));
                    toWrite.addRow(addCritRow);
                }
            }
        }

        // A category of "0" means no default category row is written. A missing category is
        // collected as an error.
        if (!Integer.toString(0).equals(category)) {
            if (category == null) {
                errList.add("category");
            } else {
                Row cateRow = new Row("ReportDefaultCategory");
                cateRow.set("REPORTID", id);
                cateRow.set("CATEGORYID", CategoryHandler.getInstance().getCategoryID(category));
                toWrite.addRow(cateRow);
            }
        }

        String bvName = request.getParameter("bview");
        // "All" means no business view restriction, so no row is written for it.
        if (bvName != null && !bvName.equals("All")) {//Business view specified
            if (bvName == null) {
                errList.add("bview");
            } else {
                Row bvRow = new Row("ReportDefaultBV");
                bvRow.set("REPORTID", id);
                bvRow.set("MOID", MODBUtil.getInstance().getIdForMOName(bvName));
                bvRow.set("BVNAME", bvName);
                toWrite.addRow(bvRow);
            }
        }

        String businessRuleID = request.getParameter("businessRuleID");
        if (businessRuleID != null) {
            Row brRow = new Row("ReportDefaultBusinessRule");
            brRow.set("REPORTID", id);
            brRow.set("RULEID", businessRuleID);
            toWrite.addRow(brRow);
        }

        String logicalGroup = request.getParameter("logicalGroup");
        // "All" means no logical group restriction, so no row is written for it.
        if (logicalGroup != null && !logicalGroup.equals("All")) {
            if (logicalGroup == null) {
                errList.add("logicalGroup");
            } else {
                Row groupRow = new Row("ReportDefaultLogicalGroup");
                groupRow.set("REPORTID", id);
                groupRow.set("LOGICALGROUPID", MODBUtil.getInstance().getIdForMOName(logicalGroup));
                toWrite.addRow(groupRow);
            }
        }
        // Only for non-advanced reports on server role 1 is a site read. Site 0 writes no
        // ReportSettings row.
        if(!isAdvancedReports && NmsUtil.getServerRole() == 1) {
        	Long site = Long.valueOf(request.getParameter("site"));
        	if(site != 0l){
        		if (site == null) {
        			errList.add("site");
        		} else {
        			Row siteRow = new Row("ReportSettings");
        			siteRow.set("ID", id);
        			siteRow.set("CUSTOMERID", site);
        			toWrite.addRow(siteRow);
        		}
        	}
        }

        // Time-based reports need both time and timeWindow. Only the first one missing is
        // recorded.
        if ((Boolean) defRow.get("TIMEBASED")) {
            String time = request.getParameter("time");
            String timeWindow = request.getParameter("timeWindow");
            if (time == null) {
                errList.add("time");
            } else if (timeWindow == null) {
                errList.add("timeWindow");
            } else {
                Row timeRow = new Row("ReportDefaultTimePeriod");
                timeRow.set("REPORTID", id);
                timeRow.set("TIMEPERIOD", time);
                timeRow.set("TIMEWINDOW", timeWindow);
                toWrite.addRow(timeRow);
            }
        }

        // Range-based reports need numeric show and showOnly values. Missing ones go to errList,
        // empty or non-numeric ones to invalidList.
        if ((Boolean) defRow.get("RANGEBASED")) {
            final String showString = "show";
            String show = request.getParameter(showString);
            if (show == null) {
                errList.add(showString);
            } else if ("".equals(show) || !util.isNumber(show)) {
                invalidList.add(showString);
            }
            final String showOnlyString = "showOnly";
            String showOnly = request.getParameter(showOnlyString);
            if (showOnly == null) {
                errList.add(showOnlyString);
            } else if ("".equals(showOnly) || !util.isNumber(showOnly)) {
                invalidList.add(showOnlyString);
            }

            // The range row is added only when no error or invalid value has been collected so
            // far, including those from earlier sections.
            if (errList.isEmpty() && invalidList.isEmpty()) {
                Integer range = Integer.valueOf(show);
                Row rangeRow = new Row("ReportDefaultRange");
                rangeRow.set("REPORTID", id);
                rangeRow.set("RANGETYPE", range);
                // A range type of 0 stores no RANGEVALUE, so showOnly is then ignored.
                if (range.intValue() != 0) {
                    rangeRow.set("RANGEVALUE", Integer.valueOf(showOnly));
                }
                toWrite.addRow(rangeRow);
            }
        }

        // Missing parameters (5003) take precedence over invalid ones (5009). For advanced reports
        // neither list blocks the write, and only the rows built so far are stored.
        if (!isAdvancedReports && !errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if (!isAdvancedReports && !invalidList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(invalidList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        // All rows collected in toWrite are added in one call, and the stored result is returned
        // in the success response.
        DataObject dObj = DataAccess.add(toWrite);
        params.resp.sendResponse(response, getSuccessResponse(dObj));
    }

}
