/*
 * Serves data for firewall end-user widgets, such as top users or top services, and lets each
 * widget be edited to a chosen cloud service or category. generateWidget first checks a report
 * cache, then resolves the caller's user from the apiKey and passes to getData, which fetches
 * top-N rows for the chosen time frame. For widgets that carry an "application" or "category"
 * parameter, getData fills static lists shared by every instance with the top cloud services or
 * categories. It hands each widget the next entry, stores that choice in AddnlReportParams and
 * retitles the widget. saveEdit writes the user's own choice plus an "isChanged" row, and after
 * that getData no longer hands out list entries for that widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.FwaApiUtil;
import com.adventnet.fa.server.api.TableTagAPIWrapper;
import com.adventnet.fa.server.api.util.FWAInventoryUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.la.TableDatasetModel;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget data source for the firewall end-user widgets, filtered by a cloud service or category.
 */
public class FirewallEndUserApiWidget extends DefaultWidgetDataSource {

	Connection con = null;
	String lowerDbProduct=PureServerUtils.getDatabaseName().toLowerCase();
	/**
	 * Lock for filling cloudServices and cloudCat and for taking their head entries, since those
	 * lists are static and shared by all instances.
	 */
	private static Object syncObject = new Object();
	boolean isMssql="mssql".equals(lowerDbProduct)?true:false;
	boolean isMySql="mysql".equals(lowerDbProduct)?true:false;
	/**
	 * Table-name form of USER for the current database: a regex-escaped bracket form for mssql,
	 * bare for mysql, double-quoted for any other database.
	 */
	String user= isMssql ? "\\[USER\\]" : isMySql ? "USER" : "\"USER\"";
	protected String widgetForward="End User";
	FwaApiDBUtil fwaDBUtil = FwaApiDBUtil.getInstance();
	FWAInventoryUtil inventoryUtil = FWAInventoryUtil.getInstance();
	APIUtil apiUtil = APIUtil.getInstance();
	/**
	 * Pool of top cloud service names, filled by getTopServices when empty and emptied from the
	 * front as widgets take entries.
	 */
	private static List cloudServices = new ArrayList();
	private static List cloudCat = new ArrayList();
	private ProductBundle bundle = ProductBundle.getInstance();
	/**
	 * Maps a widget's report ID to the service it was given, so two widgets do not receive the
	 * same entry.
	 */
	private Map serviceVsId = new HashMap();
	private Map categoryVsId = new HashMap();
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		// A hit returns the stored response as is, skipping the user lookup and the data fetch.
		WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
 		if(cachedRep!=null)
 		{
 			OpManagerLogger.printLog(1, "[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);	
 			return cachedRep;
 		} 			    		
		
 		WidgetResponse toRet =  new WidgetResponse();
		try {
			String widgetName = params.widgetName.trim();

			String userId=null;
			String apiKey = params.request.getParameter("apiKey");
			// When the server role is 2 and the apiKey equals this fixed constant, the admin
			// user's key is used in its place.
			if(NmsUtil.getServerRole() == 2 && "INTERNAL_API_KEY_PLACEHOLDER".equals(apiKey)) {				
				apiKey = OpManagerDBUtil.getAPIKeyForAdminUser();
			}
			
			if (apiKey != null) {
				userId=apiUtil.getUserDetailsForKey(apiKey).getProperty("USERID");			
			}
			
			// Any exception is printed and swallowed, so the caller still gets a response with
			// forward set, but reportData is left unset.
			toRet.reportData=getData(params, toRet, userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		toRet.forward = this.widgetForward;
		return toRet;
	}

	private List getData(WidgetParams widgetParams, WidgetResponse toRet, String userId) throws Exception {
		List dataJsonArr= new ArrayList();
		WidgetUtil.setColoringValuesInMap(widgetParams,toRet);
		String widgetName = widgetParams.widgetName.trim();
		Long id=widgetParams.reportID;
		String sql=null;
		// Strips the resource-key prefix, leaving the name that getModifiedWgtName and
		// getFwaWidgetData switch on.
		String name = widgetName.replaceAll("widget.name.", "");
		if(IPAMAPIUtil.isNotNull(widgetName)){
			// Defaults: top 10 rows for "today", each overridden below by the widget's range and
			// time settings.
			int topN = 10;
			String value = null;
			String tFrame = "today";
			if(widgetParams.time!=null){
				tFrame = widgetParams.time.timePeriod;
			}
			Object servicetemp = null;
			Object cattemp = null;
			if(widgetParams.addnlParams != null){
				if(widgetParams.addnlParams.get("application") != null){
					value = (String) widgetParams.addnlParams.get("application");
					synchronized (syncObject) {
                        // The pool is filled only when empty, so one report query serves several
                        // widgets in turn.
                        if(cloudServices.isEmpty()) {
                            getTopServices(userId, tFrame);
                        }
                    }
					if(!cloudServices.isEmpty()){
						// Without an "isChanged" marker the widget is still on an automatic choice
						// and takes the next pooled service.
						if(widgetParams.addnlParams.get("isChanged") == null){
							value = (String) widgetParams.addnlParams.get("application");
							Object temp = null;
                            synchronized (syncObject) {
                                temp = cloudServices.remove(0);
                            }
                            // The popped entry is assigned if this widget has no mapping yet or no
                            // widget holds that entry. With a pool of A, B, C and D, widget 5 gets
                            // A and widget 6 gets B. If the condition fails, value keeps the
                            // stored parameter, yet the entry is still used up.
                            if((serviceVsId.isEmpty() || serviceVsId.get(id)==null) || (serviceVsId.containsValue(temp) == false)){
								value = (String) temp;
								serviceVsId.put(id, value);
								updateAddlParam(id,value,"application");
							}
							widgetParams.name = getModifiedWgtName(name,value);
						}
						else{
							// A widget the user has edited drops the last pooled entry and gives
							// up its automatic mapping; value stays as the stored parameter.
							cloudServices.remove(cloudServices.size()-1);
							serviceVsId.remove(id);
						}
					}
				}
				// Same flow as for services, using the category pool and map.
				if(widgetParams.addnlParams.get("category") != null){
					value = (String) widgetParams.addnlParams.get("category");
                    synchronized (syncObject) {
                        if(cloudCat.isEmpty())
                            getTopCategories(userId, name);
                    }
					if(!cloudCat.isEmpty()){
						if(widgetParams.addnlParams.get("isChanged") == null){
							Object temp = null;
                            synchronized (syncObject) {
                                temp = cloudCat.remove(0);
                            }
                            if((categoryVsId.isEmpty() || categoryVsId.get(id)==null) || (categoryVsId.containsValue(temp) == false)){
								value = (String) temp;
								categoryVsId.put(id, value);
								updateAddlParam(id,value,"category");
							}
							widgetParams.name = getModifiedWgtName(name,value);
						}
						else{
							cloudCat.remove(cloudCat.size()-1);
							categoryVsId.remove(id);
						}
					}
				}
			}
			if(widgetParams.range != null){
				topN = widgetParams.range.showOnly;
			}
			// topN is passed as a string, and the user's device scopes the data to that user.
			return FWAWidgetUtil.getInstance().getFwaWidgetData(name,tFrame,FwUtil.getUserDevice(userId),topN+"",value);
		}
		return dataJsonArr;
	}

	/**
	 * Builds the display title. For example, ("EndUserCategory", "Social") gives "Top Users by
	 * Social Category"; unknown names give "Top Users".
	 */
	private String getModifiedWgtName(String name, String value) {
		switch (name) {
			case "EndUserApplication" : return "Top Users by "+value;
			case "EndUserCategory" : return "Top Users by " + value + " Category";
			case "EndUserService" : return "Top " + value + " Services";
		}
		return "Top Users";
	}

	/**
	 * Overwrites VALUECOLUMN on rows whose ID and KEYCOLUMN match. When no such row exists,
	 * nothing is written, and failures are only printed.
	 */
	private void updateAddlParam(Long id,String value,String type){
		try{
			Criteria crt = new Criteria(new Column("AddnlReportParams", "ID"),id,0);
			UpdateQueryImpl up=new UpdateQueryImpl("AddnlReportParams");
			up.setCriteria(crt.and(new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"),type,0)));
			up.setUpdateColumn("VALUECOLUMN",value);
			DataAccess.update(up);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs a "Top Cloud Services" report limited to 4 rows and appends the first column of each
	 * row to cloudServices. Operators are restricted to their own device. On failure the list may
	 * stay empty or be partly filled.
	 */
	private void getTopServices(String userId,String tFrame){
		try{
			Map reportCtxt = new HashMap();
			reportCtxt.put("RBBNAME", "Top Cloud Services");
			reportCtxt.put("applyTimeCriteria", "true");
			reportCtxt.put("isApiCall","true");
			com.adventnet.fa.server.api.FwaApiUtil.getInstance().calculateStartAndEndTime(reportCtxt);
			reportCtxt.put("rowCount","4");
			if("Operator".equals(fwaDBUtil.getUserRole(userId)))
				reportCtxt.put("userRid", FwUtil.getUserDevice(userId));
			TableDatasetModel datasetModel = TableTagAPIWrapper.getInstance().getFinalDatasetModel(reportCtxt);
			for (Object tableRow : datasetModel.tableData) {
                List rowValues = (List) (tableRow);
                cloudServices.add(rowValues.get(0));
            }
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same as getTopServices, but uses the category usage report with 7 rows and fills cloudCat.
	 */
	private void getTopCategories(String userId,String name){
		try{
			Map reportCtxt = new HashMap();
			reportCtxt.put("RBBNAME", "Cloud Category Usage Graph");
			reportCtxt.put("applyTimeCriteria", "true");
			reportCtxt.put("isApiCall","true");
			com.adventnet.fa.server.api.FwaApiUtil.getInstance().calculateStartAndEndTime(reportCtxt);
			reportCtxt.put("rowCount","7");
			if("Operator".equals(fwaDBUtil.getUserRole(userId)))
				reportCtxt.put("userRid", FwUtil.getUserDevice(userId));
			TableDatasetModel datasetModel = TableTagAPIWrapper.getInstance().getFinalDatasetModel(reportCtxt);
			for (Object tableRow : datasetModel.tableData) {
                List rowValues = (List) (tableRow);
                cloudCat.add(rowValues.get(0));
            }
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * "all" yields an empty string; any other ID, such as "101", yields " where
	 * Resources.RESOURCEID=101 ".
	 */
	private String getResourceIDCondition(String resourceID)
	{
		String toRet ="";
		if(!"all".equals(resourceID))
		{
			toRet=" where Resources.RESOURCEID="+resourceID+" ";
		}
		return toRet;


	}

	/**
	 * Starts a where clause when condition is empty, otherwise joins with AND. For example, "" and
	 * "a=1" give " where a=1 ", and that result plus "b=2" gives " where a=1  AND b=2 ".
	 */
	private String getAppendedCondition(String condition,String newCond)
	{
		if("".equals(condition))
		{
			return " where "+newCond+" ";
		}
		else
		{
			return condition+" AND "+newCond+" ";
		}

	}

	/**
	 * Loads the widget's rows, copies its parameters and time range into request attributes, and
	 * returns the "editFirewall" view name. Data access failures are wrapped in WidgetException.
	 */
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));										
			setServiceOrCatInRequest(widgetDO, request);
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
			return "editFirewall";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	/**
	 * Both setters change only the loaded DataObject in memory; the single DataAccess.update at
	 * the end persists the parameter rows and the time range together.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setServiceOrCategory(toUpdate, request);
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	/**
	 * Sets the "device" attribute to "all" by default and replaces it with the first stored device
	 * row's value if one exists.
	 */
	private void setDeviceListInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		request.setAttribute("device", "all");
		Criteria typeCriteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0);
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", typeCriteria);
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("device", typeValRow.get("VALUECOLUMN").toString());
		}
	}
	
	/**
	 * Same pattern as setDeviceListInRequest, with "-1" as the default "devgrp".
	 */
	private void setDevGrpInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		request.setAttribute("devgrp", "-1");
		Criteria typeCriteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "devgrp", 0);
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", typeCriteria);
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("devgrp", typeValRow.get("VALUECOLUMN").toString());
		}	
	}
	
	/**
	 * Exposes every stored parameter as a request attribute named by its key. An application or
	 * category row also sets a "widgetName" attribute to the retitled widget name.
	 */
	private void setServiceOrCatInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		Iterator it = widgetDo.getRows("AddnlReportParams");
		while(it.hasNext()){
			Row r = (Row) it.next();
			request.setAttribute(r.get("KEYCOLUMN")+"", r.get("VALUECOLUMN"));
			if("application".equals(r.get("KEYCOLUMN")) || "category".equals(r.get("KEYCOLUMN"))){
				String widgetName = getWidgetName(widgetDo).replaceAll("widget.name.", "");
				request.setAttribute("widgetName", getModifiedWgtName(widgetName, r.get("VALUECOLUMN")+""));
			}
		}
	}

	private void setServiceOrCategory(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		// Prefers "application" when present, otherwise checks "category"; if neither parameter
		// was sent, nothing is changed.
		String param = request.getParameter("application") != null ? "application": "category";
		if(request.getParameter(param) == null){
			return;
		}
		
		Criteria typeCriteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), param, 0);
		Row r = widgetDo.getRow("AddnlReportParams", typeCriteria);
		if (r != null) {
			r.set("VALUECOLUMN", request.getParameter(param));
			widgetDo.updateRow(r);
		}
		else {
			Row typeRow = new Row("AddnlReportParams");
			// The widgetID request parameter must parse as a Long, or a NumberFormatException is
			// thrown.
			typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
			typeRow.set("KEYCOLUMN", param);
			typeRow.set("VALUECOLUMN", request.getParameter(param));
			widgetDo.addRow(typeRow);
		}
		// Adds the isChanged=true marker only once; its presence makes getData keep the user's
		// choice instead of assigning a pooled entry.
		Criteria isCrt = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "isChanged", 0);
		Row r1 = widgetDo.getRow("AddnlReportParams", isCrt);
		if (r1 == null) {
			Row typeRow = new Row("AddnlReportParams");
			typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
			typeRow.set("KEYCOLUMN", "isChanged");
			typeRow.set("VALUECOLUMN", "true");
			widgetDo.addRow(typeRow);
		}
	}
	
	/**
	 * Updates an existing devgrp row; a new one is added only for the protocol traffic and
	 * security overview widgets.
	 */
	private void setDevGrpName(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		String devGrp = request.getParameter("devgrp");
		Criteria typeCriteria = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "devgrp", 0);
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", typeCriteria);
		if (typeItr.hasNext()) {
			Row typeRow = (Row) typeItr.next();
			typeRow.set("VALUECOLUMN", devGrp);
			widgetDo.updateRow(typeRow);
		}
		else {
			String widName = getWidgetName(widgetDo);
			if("widget.name.firewallprotocoltrafficreport".equalsIgnoreCase(widName) || "widget.name.firewallsecurityoverview".equalsIgnoreCase(widName)) {
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "devgrp");
				typeRow.set("VALUECOLUMN", devGrp);
				widgetDo.addRow(typeRow);
			}
		}	
	}	
	
	/**
	 * Returns the WIDGETNAME of the Widget row, or null if reading that row fails.
	 */
	private String getWidgetName(DataObject widgetDo) {
		String widgetName = null;
		try {
			Row row = widgetDo.getRow("Widget");
			widgetName = row.get("WIDGETNAME").toString();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}							
		return widgetName;
	}
}
