/*
 * Builds the data for a pie-chart widget of configuration backup outcomes and handles the widget's
 * edit form. generateWidget does one of two things. On a collector server it can return a cached
 * response. Otherwise it fills in chart settings and fetches counts through getData, and for
 * apiVersion v2 it reshapes them with getJsonDataWidgetv2. showEdit and saveEdit load the widget's
 * stored rows by association ID, and the status helpers read or write the AddnlReportParams row
 * keyed status.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class NCMBackupOperStatusHandler extends DefaultWidgetDataSource
{
	protected String widgetForward = "NCMWidget";

	public WidgetResponse generateWidget(WidgetParams params)  throws DataNotFoundException{

    	// On a collector server, a request not flagged reqFrm=cServ is answered from the report
    	// cache keyed by reportID when an entry exists. A miss builds a fresh response, which this
    	// method does not put into the cache.
    	if(NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))){
			OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
			WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
			if(cachedRep != null){
				OpManagerLogger.printLog(1, "[MonitorsNodeReport]::"+ params.reportID +"::cache response is "+cachedRep.reportData);
				return cachedRep;
			}
		}

		WidgetResponse toRet = new WidgetResponse();
		
		HashMap addnlParams = new HashMap();
		addnlParams.put("graphType","PieChart");
		addnlParams.put("Percentage","false");
		addnlParams.put("Label","Number of Devices");
		addnlParams.put("pieType", "doubleSideBoundBox");
		
		// Colors are in the same order as the slices built in getJsonDataWidgetv2: success,
		// failure, not backed up.
		JSONArray colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		addnlParams.put("Color",colorJson);
		
		toRet.additionalRespData = addnlParams;
		String fludicVersion = params.apiVersion;
		// Only apiVersion v2 (any case) gets the row-per-slice form, and null or any other version
		// returns getData's raw list. If the reshape throws, the error is logged and reportData is
		// left unset.
		if(fludicVersion != null && fludicVersion.equalsIgnoreCase("v2")) {
			List tlist = getData(params,toRet);
			try {
				toRet.reportData = getJsonDataWidgetv2(tlist);
			} catch (Exception e) {
				OpManagerLogger.printLog(1,"NCM Config Authorized vs UnAuthorized Count Exception:::"+e);
			}
		}
		else {
			toRet.reportData = getData(params,toRet);
		}
		toRet.forward = widgetForward;
		return toRet;

	}
    
    /**
     * Turns the count maps into rows of [localized label, count, color, status tag]. data must
     * hold at least three maps in the order success, failure, not backed up, each with an Integer
     * under value, or this throws. Each map is cleared once read. Example: values 5, 2 and 1 give
     * [[label,5,#46BB7D,SUCCESS],[label,2,#FA5B5A,FAILURE],[label,1,#FAAD5A,NOTSTARTED]].
     */
    public JSONArray getJsonDataWidgetv2(List data) throws Exception
	{
		JSONArray widgetJson = new JSONArray();
		JSONArray resultJSON = new JSONArray();
		HashMap dataMap = (HashMap) data.get(0);
        int successCount = (Integer)dataMap.get("value");
        dataMap.clear();
        dataMap = (HashMap) data.get(1);
        int failCount = (Integer)dataMap.get("value");
        dataMap.clear();
        dataMap = (HashMap) data.get(2);
        int noBackupCount = (Integer)dataMap.get("value");
		resultJSON.put(I18N.getMsg("ncm.Util.GraphUtil.Backup_success", new Object[0]));
		resultJSON.put(successCount);
		resultJSON.put("#46BB7D");
		resultJSON.put("SUCCESS");
		widgetJson.put(resultJSON);
		resultJSON = new JSONArray();
		resultJSON.put(I18N.getMsg("ncm.Util.GraphUtil.Backup_failure", new Object[0]));
		resultJSON.put(failCount);
		resultJSON.put("#FA5B5A");
		resultJSON.put("FAILURE");
		widgetJson.put(resultJSON);
		dataMap.clear();
		resultJSON = new JSONArray();
		resultJSON.put(I18N.getMsg("ncm.Util.GraphUtil.Not_Backed_Up", new Object[0]));
		resultJSON.put(noBackupCount);
		resultJSON.put("#FAAD5A");
		resultJSON.put("NOTSTARTED");
		widgetJson.put(resultJSON);
		
		return widgetJson;
	}

	/**
	 * loginID stays null when there is no apiKey or the key is EmbedView. customerId stays 0
	 * unless this is a valid NCM installation with server role 1 and a customer ID is given. Any
	 * exception, such as a non-numeric LOGIN_ID, is logged and becomes DataNotFoundException.
	 */
	private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
		List data = new ArrayList();
		long customerId = 0;
		try
		{
			String apiKey = params.request.getParameter("apiKey");
			Long loginID = null;

			if(apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey))
			{
				loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}
			if(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1)
			{
				String custId = params.customerId != null ? params.customerId.toString() : null;
				if(custId != null)
				{
					customerId = Long.valueOf(custId);
				}
			}
			data = RESTApiQueryUtil.getInstance().getBackupCountList(loginID, customerId);
		}
		catch( Exception e )
		{
			OpManagerLogger.printLog(1,"NCM Backup widget Exception:::"+e);
			throw new DataNotFoundException();
		}
		return data;
	}

	/**
	 * Puts the stored time range and status into request attributes and returns the view name
	 * editRange.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		DataObject widgetDO;
		try{
			widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

			WidgetUtil.setTimeRangeInRequest(widgetDO, request);

			setStatusInRequest(widgetDO, request);

		}
		catch(DataAccessException de){
			throw new WidgetException(de);
		}
		return "editRange";
	}

	/**
	 * Applies the submitted time range and status to the loaded rows, then writes them back in one
	 * update.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try{
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			setStatusInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException de){
			throw new WidgetException(de);
		}
	}

	/**
	 * Only the first row keyed status is used, and with no such row selectedType is left unset.
	 */
	private void setStatusInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", (new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "status", 0)));

		if(typeItr.hasNext()){
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
		}
	}

	/**
	 * A missing or empty status changes nothing. Otherwise the existing row is overwritten, or a
	 * new one is added with its ID from widgetID. A non-numeric widgetID throws
	 * NumberFormatException, which is not wrapped in WidgetException.
	 */
	private void setStatusInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
		String status = request.getParameter("status");

		if(status != null && !"".equals(status)){
			Iterator typeItr = widgetDo.getRows("AddnlReportParams", (new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "status", 0)));
			if(typeItr.hasNext()){
				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", status);
				widgetDo.updateRow(typeRow);
			}
			else{
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "status");
				typeRow.set("VALUECOLUMN", status);
				widgetDo.addRow(typeRow);
			}
		}
	}
}
