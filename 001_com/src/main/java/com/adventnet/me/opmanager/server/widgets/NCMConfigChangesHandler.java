/*
 * Supplies the data for an NCM configuration-changes widget. generateWidget either returns a
 * cached response or builds a new one whose list comes from getData. showEdit and saveEdit read
 * the widget's stored time range through WidgetUtil and write it back.
 */
package com.adventnet.me.opmanager.server.widgets;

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

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMConfigChangesHandler extends DefaultWidgetDataSource {

	protected String widgetForward = "NCMWidget";
	
	/**
	 * On a collector server, any request not marked reqFrm=cServ is answered from
	 * OpmanagerReportCache by reportID when an entry exists. A response built here is not put into
	 * that cache.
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
			// The saved range's showOnly value is the last argument to getNChanges, with 0L before
			// it, so the widget's time-range setting decides what the query receives.
			int range = params.range.showOnly;
			String apiKey = params.request.getParameter("apiKey");
			// loginID stays null when no apiKey is given or when it is EmbedView. Otherwise it is
			// parsed from the key's LOGIN_ID string, and a failed lookup or parse ends in the
			// catch below.
			Long loginID = null;
			if (apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
				loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}
			data = RESTApiQueryUtil.getInstance().getNChanges(loginID, 0L, range);
		} catch(Exception e) {
			// Any failure, a bad API key included, is logged only by its toString and becomes
			// DataNotFoundException without the cause.
			OpManagerLogger.printLog(1,"NCM config Widget Exception:::"+e);
			throw new DataNotFoundException();
		}
		return data;
	}

	/**
	 * Copies the stored time range into the request and returns the editRange view name. saveEdit
	 * is the matching write path: it loads the same row set, copies the range from the request
	 * into it and persists it with one update.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
		return "editRange";
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
	}

}
