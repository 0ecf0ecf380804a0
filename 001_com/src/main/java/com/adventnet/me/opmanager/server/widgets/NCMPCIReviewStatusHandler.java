/*
 * Serves a dashboard pie-chart widget that splits devices into PCI compliant, violation and
 * not-assigned counts, taken from RESTApiQueryUtil.pciReviewStatusforOPM. On a collector server, a
 * cached WidgetResponse for the report ID is returned first, unless the request says it came from
 * "cServ". Otherwise generateWidget attaches chart options and fetches the counts through getData,
 * scoped to the login behind the apiKey parameter. For API version "v2", getJsonDataWidgetv2 turns
 * the list into label/count/colour rows. showEdit and saveEdit load the widget's stored DataObject
 * and copy its time range and "type" setting to or from the request.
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

public class NCMPCIReviewStatusHandler extends DefaultWidgetDataSource {

	  protected String widgetForward = "NCMWidget";
		
	  @Override
	  public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

	    // The cache is only consulted on a collector server and only when reqFrm is not "cServ"; a
	    // cache miss (null) falls through to a fresh build.
	    if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {

		      OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		      
		      WidgetResponse cachedRep = (WidgetResponse)reportCache.getObject(params.reportID);
		      if(cachedRep != null){
		    	  OpManagerLogger.printLog(1, "[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);
		    	  return cachedRep;
		      }
	    }
	    WidgetResponse toRet = new WidgetResponse();
		 	HashMap addnlParams = new HashMap();
 			addnlParams.put("graphType", "PieChart");
 			addnlParams.put("Percentage", "false");
	        addnlParams.put("Label", "Number of Devices");
 			addnlParams.put("pieType", "doubleSideBoundBox");
	        // Colours are listed in slice order (compliant, violation, not assigned), the same
	        // order and values that getJsonDataWidgetv2 writes per row.
	        JSONArray colorJson = new JSONArray();
	        colorJson.put("#46BB7D");
	        colorJson.put("#FA5B5A");
	        colorJson.put("#E8DE65");
			addnlParams.put("Color", colorJson);
			toRet.additionalRespData = addnlParams;
			String fludicVersion = params.apiVersion;
		      // A null or non-"v2" version returns the raw list from getData unchanged.
		      if(fludicVersion != null && fludicVersion.equalsIgnoreCase("v2")) {
		        	List tlist = getData(params, toRet);
		        	try {
						toRet.reportData = getJsonDataWidgetv2(tlist);
					} catch (Exception e) {
						OpManagerLogger.printLog(1, "NCM Config Authorized vs UnAuthorized Count Exception:::" +e);
					}
		      } else {
				toRet.reportData = getData(params,toRet);
		      }
			toRet.forward = widgetForward;
	        return toRet;
	  }
	  
	  /**
	   * Reads exactly the first three maps in fixed order (compliant, violation, not assigned),
	   * each needing an Integer "value", and clears each map after reading it. For example, values
	   * 5, 2, 1 give [[Compliant,5,#46BB7D],[Violation,2,#FA5B5A],[not assigned,1,#E8DE65]], with
	   * labels from I18N.
	   */
	  public JSONArray getJsonDataWidgetv2(List data) throws Exception {

        JSONArray widgetJson = new JSONArray();
        JSONArray resultJSON = new JSONArray();
        HashMap dataMap = (HashMap) data.get(0);
        int reviewed = (Integer) dataMap.get("value");
        dataMap.clear();
        dataMap = (HashMap) data.get(1);
        int pending = (Integer) dataMap.get("value");
        dataMap.clear();
		dataMap = (HashMap) data.get(2);
        int na = (Integer) dataMap.get("value");
        dataMap.clear();

        resultJSON.put(I18N.getMsg("jsp.commonstr.Compliant", new Object[]{}));
        resultJSON.put(reviewed);
        resultJSON.put("#46BB7D");
        widgetJson.put(resultJSON);
        resultJSON = new JSONArray();
        dataMap = (HashMap) data.get(1);
        resultJSON.put(I18N.getMsg("jsp.commonstr.Violation", new Object[]{}));
        resultJSON.put(pending);
        resultJSON.put("#FA5B5A");
        widgetJson.put(resultJSON);
        dataMap.clear();
		resultJSON = new JSONArray();
        dataMap = (HashMap) data.get(2);
        resultJSON.put(I18N.getMsg("ncm.Util.GraphUtil.pciNotAssigned", new Object[]{}));
        resultJSON.put(na);
        resultJSON.put("#E8DE65");
        widgetJson.put(resultJSON);
        return widgetJson;
    }
	  
	  /**
	   * A missing apiKey or "EmbedView" leaves loginID null for the query. Otherwise the key's
	   * LOGIN_ID string is parsed to a Long. Any exception on this path is logged and rethrown as
	   * DataNotFoundException.
	   */
	  private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException{

	    	String apiKey = null;
	    	List data = new ArrayList();
	    	try {
				apiKey = params.request.getParameter("apiKey");
				Long loginID = null;
				if(apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
					loginID = Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
				}
				data = RESTApiQueryUtil.getInstance().pciReviewStatusforOPM(loginID);
			    return data;
			} catch(Exception e) {
				OpManagerLogger.printLog(1, "NCM PCI Review Summary Count Exception:::"+e);
				throw new DataNotFoundException();
			}
	  }
	  
	  @Override
	  public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
	    try{
    		// Returns the "editRange" view after the request carries the stored time range and the
    		// selected type.
    		DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
    		
    		WidgetUtil.setTimeRangeInRequest(widgetDO, request);
    		setTypeInRequest(widgetDO, request);
    		return "editRange";
    	} catch (DataAccessException e) {
    		throw new WidgetException(e);
    	}
	  }
	  @Override
	  public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
	    try {
    		DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
    		WidgetUtil.setTimeRangeInDO(toUpdate, request);
    		setTypeInDO(toUpdate, request);
    		// Both setters change the same DataObject, so this single update persists the time
    		// range and type together.
    		DataAccess.update(toUpdate);
    	} catch (DataAccessException e) {
    		throw new WidgetException(e);
    	}
	  }
	  
	  /**
	   * Looks up the AddnlReportParams row whose KEYCOLUMN is "type" and exposes its VALUECOLUMN
	   * as "selectedType". With no such row the attribute is left unset.
	   */
	  private void setTypeInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
		if(typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
    	}
    }
	  
	  
	/**
	 * Takes the new type from the "status" parameter, and a null or empty value changes nothing.
	 * An existing "type" row is updated in place. Otherwise a new row is added with ID from the
	 * widgetID parameter, whose Long.valueOf throws NumberFormatException if that parameter is
	 * absent or not numeric.
	 */
	private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		String type = request.getParameter("status");
		Row typeRow;
		if (type != null && !"".equals(type)) {
    		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "type", 0));
    		if(typeItr.hasNext()) {
    			typeRow = (Row) typeItr.next();
    			typeRow.set("VALUECOLUMN", type);
    			widgetDo.updateRow(typeRow);
        	} else {
        		typeRow = new Row("AddnlReportParams");
	    		typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
	    		typeRow.set("KEYCOLUMN", "type");
	    		typeRow.set("VALUECOLUMN", type);
        		widgetDo.addRow(typeRow);
    		}
    	}
	}
	  
}
