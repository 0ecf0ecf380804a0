/*
 * Supplies a pie-chart widget of backup counts and handles its edit form. generateWidget returns a
 * cached response on a collector server unless the request says reqFrm=cServ. Otherwise it sets
 * chart options and fetches the counts through getData. showEdit and saveEdit load the widget's
 * stored rows by association ID and read or write its AddnlReportParams row keyed type.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class NCMBackupStatusHandler extends DefaultWidgetDataSource
{
	protected String widgetForward = "NCMWidget";

	public WidgetResponse generateWidget(WidgetParams params)  throws DataNotFoundException{

    	// A cache miss builds a fresh response, and this method does not store that response in
    	// the cache.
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
		
		JSONArray colorJson = new JSONArray();
		colorJson.put("#109618");
		colorJson.put("#DC3912");
		colorJson.put("#d3d3d3");
		addnlParams.put("Color",colorJson);
		
		toRet.additionalRespData = addnlParams;
		toRet.reportData = getData(params,toRet);
		toRet.forward = widgetForward;
		return toRet;

	}
    
	/**
	 * loginID stays null with no apiKey or with the EmbedView key (any case), so the count is
	 * fetched with no user. Any exception, such as a non-numeric LOGIN_ID, is logged and becomes
	 * DataNotFoundException.
	 */
	private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {

		List data = new ArrayList();
		try
		{
			String apiKey = params.request.getParameter("apiKey");
			Long loginID = null;

			if(apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey))
			{
				loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
			}

			data = RESTApiQueryUtil.getInstance().backupCount(loginID);
		}
		catch( Exception e )
		{
			OpManagerLogger.printLog(1,"NCM Device Summary Exception:::"+e);
			throw new DataNotFoundException();
		}
		return data;
	}

	/**
	 * Puts the stored time range and type into request attributes and returns the view name
	 * editRange.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		DataObject widgetDO;
		try{
			widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

			WidgetUtil.setTimeRangeInRequest(widgetDO, request);

			setTypeInRequest(widgetDO, request);

		}
		catch(DataAccessException de){
			throw new WidgetException(de);
		}
		return "editRange";
	}

	/**
	 * Applies the submitted time range and type to the loaded rows before one update writes them
	 * back.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try{
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			setTypeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException de){
			throw new WidgetException(de);
		}
	}

	/**
	 * Only the first row keyed type is used, and its value goes to the selectedType attribute.
	 * With no such row, that attribute is left unset.
	 */
	private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", (new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0)));

		if(typeItr.hasNext()){
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
		}
	}

	/**
	 * The value comes from the request parameter named status but is stored under key type, which
	 * is the key setTypeInRequest reads back. Empty or missing input changes nothing. Otherwise
	 * the existing row is overwritten, or a new one is added with its ID from widgetID; a
	 * non-numeric widgetID throws NumberFormatException unwrapped.
	 */
	private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
		String type = request.getParameter("status");

		if(type != null && !"".equals(type)){
			Iterator typeItr = widgetDo.getRows("AddnlReportParams", (new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0)));
			if(typeItr.hasNext()){
				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", type);
				widgetDo.updateRow(typeRow);
			}
			else{
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "type");
				typeRow.set("VALUECOLUMN", type);
				widgetDo.addRow(typeRow);
			}
		}
	}
}
