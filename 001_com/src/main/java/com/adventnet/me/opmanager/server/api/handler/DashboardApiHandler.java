/*
 * Serves dashboard and widget API calls. Widget calls rely on getWidgetParams, which builds a
 * WidgetParams from the stored association, its Widget row and its optional default rows, lets the
 * request override the time, and sets the user. The caller then attaches the servlet response,
 * adds any extra filter, and asks the widget's data source for a WidgetResponse, whose headers and
 * data are sent as JSON. Dashboard listing calls read WidgetAssociation rows joined to Widget
 * through getDashboardWidgetsDO, in column and row order. A missing or invalid id is answered with
 * 5003 or 5009 before any widget lookup.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dashboard API (v1): dashboards, their widgets and the data of a widget. A widget association
 * (one widget placed on one dashboard) is addressed by its id, "widgetID".
 */
public class DashboardApiHandler extends DefaultAPIHandler {

	/**
	 * Data of one widget: its data source runs for the association's saved settings and the
	 * request's overrides (e.g. time).
	 */
	public void getWidgetData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// widgetID is required here, even though getCSWidgetParams would take a "wID" request
		// attribute first.
		if (request.getParameter("widgetID") == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5003, NmsUtil.GetString("webclient.api.parametermissing") + " widgetID"));
			return;
		}
		WidgetParams widgetParameters = getWidgetParams(request);
		// Null means the id is not numeric or has no association or Widget row.
		if (widgetParameters == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("webclient.api.parameterinvalid") + " widgetID"));
			return;
		}
		// The data source is handed the servlet response, so it must be set before generateWidget.
		widgetParameters.response = response;
		// Access is checked only when a user name is known. A refusal is sent as a plain result
		// message rather than an error code.
		if (widgetParameters.userName != null && !widgetParameters.widgetDataSource.checkUserAccess(widgetParameters.reportID, widgetParameters.userName)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dashboards.errorMsg.notauth")));
			return;
		}
		WidgetResponse widgetResponse = (WidgetResponse) widgetParameters.widgetDataSource.generateWidget(widgetParameters);
		Map toRet = new HashMap();
		toRet.put("Name", widgetParameters.widgetName);
		toRet.put("WidgetName", NmsUtil.GetString(widgetParameters.name));
		// This is the effective time key after the request overrides, "twfourhours" when nothing
		// was given.
		toRet.put("Period", widgetParameters.parameterMap.get("time"));
		toRet.put("WidgetType", widgetParameters.loadType);
		toRet.put("WidgetHeaders", widgetResponse.headers);
		toRet.put("WidgetAdditionalData", widgetResponse.additionalRespData);
		toRet.put("WidgetData", widgetResponse.reportData);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * The dashboards the user may open, of the given product.
	 */
	public void getDashboardList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map toRet = this.dbUtil.getDashboardDetails(request.getParameter("productName"), util.getUserId(), null);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * All dashboards, those of the CCTV view cctvID marked "checked".
	 */
	public void getDashBoardsForCCTV(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing cctvID is passed to CCTVUtil as "-1".
		String cctvID = request.getParameter("cctvID") == null ? "-1" : request.getParameter("cctvID");
		params.resp.sendResponse(response, util.mapToJSON(CCTVUtil.getInstance().getDashboards(cctvID)));
	}

	/**
	 * The CCTV views (dashboards shown in turn).
	 */
	public void getCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		params.resp.sendResponse(response, util.listToJSON(CCTVUtil.getInstance().getCCTVViews()));
	}

	/**
	 * Place of each widget on the dashboard: column, row, width and height.
	 */
	public void getWidgetPosition(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String dashboardID = request.getParameter("dashboardID");
		// isNumber runs before Long.valueOf, so a non-numeric id gets 5009 instead of a
		// NumberFormatException.
		if (dashboardID == null || !util.isNumber(dashboardID)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("webclient.api.parameterinvalid") + " dashboardID"));
			return;
		}
		List positions = new ArrayList();
		// A dashboard with no widgets, or an unknown id, gives an empty list.
		Iterator it = getDashboardWidgetsDO(Long.valueOf(dashboardID)).getRows("WidgetAssociation");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Map position = new HashMap();
			position.put("widgetID", row.get("ASSOCIATIONID"));
			position.put("columnID", row.get("COLUMNID"));
			position.put("rowID", row.get("ROWID"));
			position.put("width", row.get("WIDTH"));
			position.put("height", row.get("HEIGHT"));
			positions.add(position);
		}
		params.resp.sendResponse(response, util.listToJSON(positions));
	}

	/**
	 * The widgets on the dashboard: id, name, description and widget kind.
	 */
	public void getWidgetsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String dashboardID = request.getParameter("dashboardID");
		if (dashboardID == null || !util.isNumber(dashboardID)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("webclient.api.parameterinvalid") + " dashboardID"));
			return;
		}
		DataObject widgetsDO = getDashboardWidgetsDO(Long.valueOf(dashboardID));
		List widgets = new ArrayList();
		Iterator it = widgetsDO.getRows("WidgetAssociation");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// The Widget row is the one joined to this association; the null check covers an
			// association whose Widget row is absent.
			Row widgetRow = widgetsDO.getRow("Widget", row);
			Map widget = new HashMap();
			widget.put("widgetID", row.get("ASSOCIATIONID"));
			// NAME and DESCRIPTION are used as resource keys. A null value becomes the key "null"
			// through String.valueOf.
			widget.put("displayName", NmsUtil.GetString(String.valueOf(row.get("NAME"))));
			widget.put("description", NmsUtil.GetString(String.valueOf(row.get("DESCRIPTION"))));
			if (widgetRow != null) {
				widget.put("widgetName", widgetRow.get("WIDGETNAME"));
				widget.put("loadType", widgetRow.get("LOADTYPE"));
			}
			widgets.add(widget);
		}
		params.resp.sendResponse(response, util.listToJSON(widgets));
	}

	/**
	 * Devices of one vendor in a widget: the widget runs with the vendor as filter.
	 */
	public void getWidgetDeviceListForVendor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String vendor = request.getParameter("vendorName");
		if (request.getParameter("widgetID") == null || vendor == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5003, NmsUtil.GetString("webclient.api.parametermissing") + " widgetID, vendorName"));
			return;
		}
		WidgetParams widgetParameters = getWidgetParams(request);
		if (widgetParameters == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("webclient.api.parameterinvalid") + " widgetID"));
			return;
		}
		widgetParameters.response = response;
		// The vendor goes into parameterMap after the saved settings are loaded, so the data
		// source sees it next to the time key.
		widgetParameters.parameterMap.put("vendorName", vendor);
		WidgetResponse widgetResponse = (WidgetResponse) widgetParameters.widgetDataSource.generateWidget(widgetParameters);
		Map toRet = new HashMap();
		toRet.put("WidgetHeaders", widgetResponse.headers);
		toRet.put("WidgetData", widgetResponse.reportData);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * Stops the real-time polling of the given widgets (comma separated widgetID).
	 */
	public void stopRealTimeGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetIDs = request.getParameter("widgetID");
		if (widgetIDs == null || widgetIDs.trim().equals("")) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5003, NmsUtil.GetString("webclient.api.parametermissing") + " widgetID"));
			return;
		}
		// The ids are trimmed, so "12, 13" stops widgets 12 and 13.
		for (String widgetID : util.trimArray(widgetIDs.split(","))) {
			RealTimeMonitors.getInstance().stopPolling(widgetID, request);
		}
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.success")));
	}

	/**
	 * The parameters of the widget association named by the request ("wID" attribute, else the
	 * widgetID parameter), from its saved settings with the request's time, period and range on top;
	 * null when there is no such association.
	 */
	protected WidgetParams getWidgetParams(HttpServletRequest request) throws Exception {
		WidgetParams widgetParams = getCSWidgetParams(request);
		if (widgetParams != null) {
			// With the user name set, getWidgetData checks whether this user may see the widget
			// before running it.
			widgetParams.userName = util.getUserName();
		}
		return widgetParams;
	}

	/**
	 * Same as getWidgetParams for a request the central server already checked: no user is set, so
	 * the widget is not limited to a user's devices.
	 */
	protected WidgetParams getCSWidgetParams(HttpServletRequest request) throws Exception {
		// A "wID" request attribute takes precedence over the widgetID parameter.
		Object wID = request.getAttribute("wID") != null ? request.getAttribute("wID") : request.getParameter("widgetID");
		if (wID == null || !util.isNumber(wID.toString())) {
			return null;
		}
		Long widgetAssocID = Long.valueOf(wID.toString());
		// One query fetches the association, its Widget row and its default-setting rows, which
		// the getRow calls below pick out.
		DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
		Row assocRow = widgetDO.getRow("WidgetAssociation");
		Row widgetRow = widgetDO.getRow("Widget");
		if (assocRow == null || widgetRow == null) {
			return null;
		}
		WidgetParams widgetParams = new WidgetParams();
		widgetParams.reportID = widgetAssocID;
		widgetParams.name = (String) assocRow.get("NAME");
		widgetParams.widgetName = (String) widgetRow.get("WIDGETNAME");
		widgetParams.loadType = (String) widgetRow.get("LOADTYPE");
		// A missing WIDTH gives 0.
		widgetParams.width = assocRow.get("WIDTH") == null ? 0 : Integer.parseInt(assocRow.get("WIDTH").toString());
		widgetParams.widgetDataSource = WidgetUtil.getWidgetDataSource(widgetAssocID);
		widgetParams.request = request;
		widgetParams.parameterMap = new HashMap();
		widgetParams.parameterMap.put("Apiclient", "true");
		widgetParams.addnlParams = ReportUtil.getReportAddnlParams(widgetDO);

		Row tempRow;
		// Each default row is optional and is read only when one is tied to this association.
		if ((tempRow = widgetDO.getRow("ReportDefaultCategory", assocRow)) != null) {
			widgetParams.category = String.valueOf(tempRow.get("CATEGORYID"));
		}
		if ((tempRow = widgetDO.getRow("ReportDefaultBV", assocRow)) != null) {
			widgetParams.bview = (String) tempRow.get("BVNAME");
		}
		if ((tempRow = widgetDO.getRow("ReportDefaultLogicalGroup", assocRow)) != null) {
			widgetParams.logicalGroupId = Long.parseLong(tempRow.get("LOGICALGROUPID").toString());
		}
		if ((tempRow = widgetDO.getRow("ReportSettings", assocRow)) != null) {
			widgetParams.customerId = (Long) tempRow.get("CUSTOMERID");
		}

		String time = null;
		String timeWindow = null;
		if ((tempRow = widgetDO.getRow("ReportDefaultTimePeriod", assocRow)) != null) {
			time = String.valueOf(tempRow.get("TIMEPERIOD"));
			timeWindow = String.valueOf(tempRow.get("TIMEWINDOW"));
		}
		// Precedence is request "time", then "period", then the saved TIMEPERIOD, then
		// "twfourhours". For example, a saved S with period=P and no time gives P.
		if (request.getParameter("period") != null) {
			time = request.getParameter("period");
		}
		if (request.getParameter("time") != null) {
			time = request.getParameter("time");
		}
		time = (time != null) ? time : "twfourhours";
		widgetParams.parameterMap.put("time", time);
		// Only widgets flagged TIMEBASED get start and end times. They are computed from the time
		// key by ReportUtil.getDates and parsed from strings to longs.
		if (Boolean.TRUE.equals(widgetRow.get("TIMEBASED"))) {
			widgetParams.initializeTimeObject();
			Map dates = ReportUtil.getInstance().getDates(time);
			widgetParams.time.startTime = Long.parseLong((String) dates.get("StartTime"));
			widgetParams.time.endTime = Long.parseLong((String) dates.get("EndTime"));
			// A window "H1-H2" such as "9-17" sets startHour 9 and endHour 17. "0-24" covers the
			// whole day and sets no window. The dash must come after the first character, so an
			// absent window ("null") is skipped.
			if (timeWindow != null && timeWindow.indexOf("-") > 0 && !timeWindow.equals("0-24")) {
				widgetParams.time.timeWindow = true;
				widgetParams.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
				widgetParams.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
				widgetParams.parameterMap.put("timeWindow", timeWindow);
			}
		}
		// The range is always initialized; a saved RANGETYPE and RANGEVALUE replace its defaults
		// when present.
		widgetParams.initializeRange();
		if ((tempRow = widgetDO.getRow("ReportDefaultRange", assocRow)) != null) {
			widgetParams.range.type = Integer.parseInt(tempRow.get("RANGETYPE").toString());
			widgetParams.range.showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
		}
		OpManagerLogger.printLog(4, "DashboardApiHandler:: widget " + widgetAssocID + " : " + widgetParams.widgetName + " for " + time);
		return widgetParams;
	}

	/**
	 * The widget associations of a dashboard, with their Widget rows, in column and row order.
	 */
	private DataObject getDashboardWidgetsDO(Long dashboardID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn(new Column("WidgetAssociation", "*"));
		sq.addSelectColumn(new Column("Widget", "*"));
		// Each association is joined to its Widget row on WIDGETID.
		sq.addJoin(new Join("WidgetAssociation", "Widget", new String[] { "WIDGETID" }, new String[] { "WIDGETID" }, 1));
		sq.setCriteria(new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dashboardID, 0));
		// Sorting ascending by COLUMNID and then ROWID lists the widgets column by column, top to
		// bottom.
		sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "COLUMNID"), true));
		sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "ROWID"), true));
		return DataAccess.get(sq);
	}
}
