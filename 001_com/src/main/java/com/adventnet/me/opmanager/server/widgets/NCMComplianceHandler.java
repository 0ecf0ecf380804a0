/*
 * Supplies a compliance widget that lists devices by compliance state and handles its edit form.
 * generateWidget first copies the widget name and the status from addnlParams into fields, and
 * getData then reads those fields. For that reason getData depends on generateWidget having run
 * first on the same instance. Cached responses are returned on a collector server unless
 * reqFrm=cServ. The edit methods read or write the AddnlReportParams row keyed status.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class NCMComplianceHandler extends DefaultWidgetDataSource {
	protected String widgetForward = "NCMWidget";

	/**
	 * These fields carry per-request values from generateWidget to getData, and as fields they
	 * carry over across calls on the same instance.
	 */
	protected String widgetName = "";

	protected String statusKey = "";

	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {

		widgetName = params.widgetName;
		// statusKey is only replaced when addnlParams has a status. Otherwise it keeps its earlier
		// value, which starts as the empty string.
		if (params.addnlParams != null
				&& params.addnlParams.get("status") != null) {
			statusKey = params.addnlParams.get("status").toString();
		}

		if (NFAEEUtil.getInstance().isCollectorServer()
				&& !"cServ".equalsIgnoreCase(params.request
						.getParameter("reqFrm"))) {
			OpmanagerReportCache reportCache = OpmanagerReportCache
					.getInstance();
			WidgetResponse cachedRep = (WidgetResponse) reportCache
					.getObject(params.reportID);
			if (cachedRep != null) {
				OpManagerLogger.printLog(1,
						"[MonitorsNodeReport]::" + params.reportID
								+ "::cache response is " + cachedRep.reportData);
				return cachedRep;
			}
		}

		WidgetResponse toRet = new WidgetResponse();

		toRet.reportData = getData(params, toRet);
		toRet.forward = widgetForward;
		return toRet;

	}

	/**
	 * Maps widgetName and statusKey to a filter. The conflict-device widget always uses Compliant.
	 * Otherwise a null statusKey or the violation key gives Violation, the compliant key gives
	 * Compliant and the no-compliance key gives None. Any other key, including the initial empty
	 * string, leaves status empty. Any exception is logged and becomes DataNotFoundException.
	 */
	private List getData(ReportParams params, ReportResponse resp)
			throws DataNotFoundException {
		List data = new ArrayList();
		try {
			String status = "";
			if ("widget.name.ncmconflictdevice".equals(widgetName)) {
				status = "Compliant";
			} else {
				if (statusKey != null
						&& !statusKey.equals("widget.status.violationdevice")) {
					if (statusKey.equals("widget.status.compliantdevice")) {
						status = "Compliant";
					} else if (statusKey.equals("widget.status.nocompliancedevice")) {
						status = "None";
					}
				} else {
					status = "Violation";
				}
			}
			String apiKey = params.request.getParameter("apiKey");
			// loginID stays null when there is no apiKey or the key is EmbedView (any case).
			Long loginID = null;

			if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
				loginID = Long.valueOf((String) APIUtil.getInstance()
						.getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}

			data = RESTApiQueryUtil.getInstance().compliancePopupTableForOPM(
					loginID, null, status);
		} catch (Exception e) {
			OpManagerLogger.printLog(1,
					"NCM Compliance widget Exception:::" + e);
			throw new DataNotFoundException();
		}
		return data;
	}

	/**
	 * Puts the stored time range and status into request attributes and returns the view name
	 * editTime. Failures are logged before being wrapped.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		DataObject widgetDO;
		try {
			widgetDO = DataAccess.get(WidgetUtil
					.getWidgetSQ(widgetAssocID));

			WidgetUtil.setTimeRangeInRequest(widgetDO, request);

			setStatusInRequest(widgetDO, request);

		} catch (DataAccessException de) {
			OpManagerLogger.printLog(1,
					"NCM Compliance widget Exception:::" + de);
			throw new WidgetException(de);
		}
		return "editTime";
	}

	/**
	 * Applies the submitted time range and status, then writes the rows back in one update.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil
					.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			setStatusInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException de) {
			OpManagerLogger.printLog(1,
					"NCM Compliance widget Exception:::" + de);
			throw new WidgetException(de);
		}
	}

	private void setStatusInRequest(DataObject widgetDo,
			HttpServletRequest request) throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", (new Criteria(
				new Column("AddnlReportParams", "KEYCOLUMN"), "status",
				0)));

		// Only the first row keyed status is used, and with no such row selectedType is left
		// unset.
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN")
					.toString());
		}
	}

	/**
	 * Empty or missing status changes nothing. Otherwise the first status row is overwritten, or a
	 * new one is added with its ID from widgetID; a non-numeric widgetID throws
	 * NumberFormatException unwrapped.
	 */
	private void setStatusInDO(DataObject widgetDo, HttpServletRequest request)
			throws DataAccessException {
		String status = request.getParameter("status");

		if (status != null && !"".equals(status)) {
			Iterator typeItr = widgetDo
					.getRows("AddnlReportParams", (new Criteria(new Column(
							"AddnlReportParams", "KEYCOLUMN"), "status",
							0)));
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
