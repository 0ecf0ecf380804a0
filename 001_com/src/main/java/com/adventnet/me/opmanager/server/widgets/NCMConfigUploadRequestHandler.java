/*
 * Supplies an NCM widget that lists pending configuration upload requests, fetched with
 * getUploadPendingRequestListforOPM for the caller's login. generateWidget answers from the report
 * cache on collector servers and otherwise calls getData. showEdit and saveEdit handle the
 * widget's time range and a type row kept in AddnlReportParams.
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

public class NCMConfigUploadRequestHandler extends DefaultWidgetDataSource {

	protected String widgetForward = "NCMWidget";
	
	/**
	 * On a collector server, a request not marked reqFrm=cServ is served from OpmanagerReportCache
	 * by reportID when an entry exists. A newly built response is not stored in the cache here.
	 */
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		//Faster Access..
		if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
			OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
			WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
			if (cachedRep != null) {
				OpManagerLogger.printLog(1,"[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);
				return cachedRep;
			}
		}
		WidgetResponse toRet = new WidgetResponse();
		toRet.reportData = getData(params,toRet);
		
		toRet.forward = widgetForward;
		return toRet;
	}

	private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
		List data = new ArrayList();
		try {
			String apiKey = params.request.getParameter("apiKey");
			// loginID stays null for a missing apiKey or for EmbedView. Otherwise it is parsed
			// from the LOGIN_ID string of the key's user details.
			Long loginID = null;
			if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
				loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}
			// Only loginID is passed here; getData reads neither the saved time range nor the
			// saved type.
			data = RESTApiQueryUtil.getInstance().getUploadPendingRequestListforOPM(loginID);
		} catch(Exception e) {
			// Every failure, a bad API key included, is logged by its toString only and rethrown
			// as DataNotFoundException without the cause.
			OpManagerLogger.printLog(1,"NCM Configuration Upload Request Exception:::"+e);
			throw new DataNotFoundException();
		}
		return data;
	}

	/**
	 * Puts the stored time range and, when present, the saved type into the request, then names
	 * the editRange view.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
			setTypeInRequest(widgetDO, request);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
		return "editRange";
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			// The type is set in the same DataObject before the single DataAccess.update, so the
			// range and the type are persisted together.
			setTypeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	/**
	 * Reads the first AddnlReportParams row whose KEYCOLUMN matches type into the selectedType
	 * attribute; nothing is set when no row exists.
	 */
	private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
		}
	}
	
	/**
	 * Upserts the type row from the status parameter. An empty or missing status changes nothing,
	 * and an existing row gets the new value. Otherwise a new row is added with its ID parsed from
	 * widgetID, which throws NumberFormatException when that parameter is missing or not numeric.
	 */
	private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		String type = request.getParameter("status");
		if (type != null && !"".equals(type)) {
			Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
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
