/*
 * Supplies data for the NCM EOL widgets: generateWidget picks a query from the widget name or the
 * "status" additional parameter, fetches rows through RESTApiQueryUtil, and for the summary pie
 * chart attaches chart settings and, under API version v2, reshapes three counts into label, value
 * and colour triples. On a collector server, a request whose reqFrm parameter is not cServ is
 * first answered from OpmanagerReportCache when an entry exists for the report ID. showEdit and
 * saveEdit load the widget's DataObject and move the time range and the "status" row of
 * AddnlReportParams between it and the request; "status" is the same key generateWidget looks up
 * in addnlParams.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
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

public class NCMEOLHandler extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        String widgetName = params.widgetName;
        // An empty default matches none of the status branches in fetchData, so only the widget
        // name can then choose a query.
        String statusKey = "";
        if(params.addnlParams != null && params.addnlParams.get("status")!= null) {
        	statusKey = params.addnlParams.get("status").toString() ;
        }
        // The reqFrm comparison ignores case, and responses built below are not put back into the
        // cache by this method.
        if(NFAEEUtil.getInstance().isCollectorServer() && !("cServ".equalsIgnoreCase(params.request.getParameter("reqFrm")))) {
        	OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
        	 WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
        	 if(cachedRep != null) {
        		 OpManagerLogger.printLog(1, "[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);
        		 return cachedRep;
        	 }
        }
        WidgetResponse toRet = new WidgetResponse();
        // The three colours are listed in the same order as the three slices built in
        // getJsonDataWidgetv2, so the legend and slices agree.
        if("widget.status.eolsummary".equals(statusKey) || "widget.name.ncm.eolsummary".equals(widgetName)){
        	HashMap addnlParams = new HashMap();
   		 		addnlParams.put("graphType", "PieChart");
   		 		addnlParams.put("Percentage", "false");
   		 		addnlParams.put("Label","Number of Devices");
      
   		 		addnlParams.put("pieType", "doubleSideBoundBox");
   		 
   		 		JSONArray colorJson = new JSONArray();
   		 		colorJson.put("#FA5B5A");
   		 		colorJson.put("#E8DE65");
   		 		colorJson.put("#FAAD5A");
   		 		addnlParams.put("Color",colorJson);
   		 	toRet.additionalRespData = addnlParams;
        }
        String fludicVersion = params.apiVersion;
        // fetchData turns every failure into DataNotFoundException, so nothing past this call runs
        // when the query fails.
        List tlist = fetchData(params.request.getParameter("apiKey"), widgetName, statusKey,params);
        // Under v2 only the summary is reshaped; a reshaping exception is only logged, so
        // reportData stays unset rather than falling back to the raw list.
        if (fludicVersion!=null && fludicVersion.equalsIgnoreCase("v2")) {
        	 try {
				   if("widget.status.eolsummary".equals(statusKey) || "widget.name.ncm.eolsummary".equals(widgetName)){
					   toRet.reportData = getJsonDataWidgetv2(tlist);
				   }
		           else{
		                  toRet.reportData=tlist;  
		           }
			} catch (Exception e) {
				OpManagerLogger.printLog(1,"NCM Config Authorized vs UnAuthorized Count Exception:::"+e);
			}
        }
        else {
        	toRet.reportData = tlist;
        }
        toRet.forward = "NCMWidget";
        return toRet;
    }
    
    /**
     * The widget name is tested before statusKey, so a named widget ignores any stored status, and
     * flag records that case so no discardHeading is added. For example "widget.name.ncmeol"
     * yields "eolDevice" with flag true, while status "widget.status.eoldevice" yields
     * "EOLDevices" and hides the EOLOperationStatus column. If nothing matches, status stays empty
     * and reaches the final else branch.
     */
    private List fetchData(String apiKey, String widgetName, String statusKey, ReportParams params) throws DataNotFoundException {
        List data = new ArrayList();
        boolean flag = false; 
        long customerId = 0;
        try {
            String status = "";
            if("widget.name.ncm.eolsummary".equals(widgetName)) {
            	status = "all";
            	flag = true;
            } else if("widget.name.ncmeolandannounced".equals(widgetName)) {
            	status = "eolandAnnounced";
            	flag = true;
            } else if("widget.name.ncmeol".equals(widgetName)) {
            	status = "eolDevice";
            	flag = true;
            } else if(statusKey.equals("widget.status.eoldevice")){
                 status = "EOLDevices";
             }else if(statusKey.equals("widget.status.eolnodata")){
                 status = "notAvailable";
             }else if(statusKey.equals("widget.status.eolannounced")){
                 status = "eolAnnouncedDevice";
             }else if(statusKey.equals("widget.status.eolsummary")){
                 status = "all";
             }else if(statusKey.equals("widget.status.eolandannounced")){
                 status = "eolandAnnounced";
             }
            // customerId stays 0 unless this is a valid NCMEE installation with server role 1 and
            // a customer ID is given; only the "all" and "eolandAnnounced" queries receive it.
            if (NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1) {
     			String custId = params.customerId!=null?params.customerId.toString():null;
     			if(custId != null) {
     				customerId =Long.valueOf(custId);   					
     			}
     		}
            
            Long loginID=null;
            // loginID stays null for no key or for "EmbedView" in any case; otherwise the key's
            // LOGIN_ID string is parsed, and any exception from that lookup is caught below.
            if (apiKey!=null && !"EmbedView".equalsIgnoreCase(apiKey)) {
            	loginID=Long.valueOf((String)APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
            }
            
            if (status.equals("notAvailable")) {
            	data = RESTApiQueryUtil.getInstance().getEolDataNotAvailablelistforOPM(loginID);
            	// The not-available list is returned with both date headings marked for hiding.
            	params.addnlParams.put("discardHeading","EndOfSaleDate,EndOfSupportDate");
            	} else if(status.equals("all")){
            	data = RESTApiQueryUtil.getInstance().eolCount(loginID,customerId);
        	} else if(status.equals("eolandAnnounced")) {
            	data = RESTApiQueryUtil.getInstance().getEOLandAnnouncedDeviceListforOPM(loginID, customerId);
            	if(!flag) {
            		params.addnlParams.put("discardHeading","EOLOperationStatus");
            	}
            } else {
            	// This branch takes every remaining status, including "eolDevice", "EOLDevices",
            	// "eolAnnouncedDevice" and the empty string, and passes it through unchanged.
            	data = RESTApiQueryUtil.getInstance().eolDeviceslistforOPM(loginID, status);
            	if(!flag) {
            		params.addnlParams.put("discardHeading","EOLOperationStatus");
            	}
            }
            return data;
        } catch (Exception e) {
        	OpManagerLogger.printLog(1,"NCM EOL widget Exception:::"+e);
            // Any exception, including a bad login ID, ends as DataNotFoundException after being
            // logged.
            throw new DataNotFoundException();        }
        }
    
    /**
     * Expects at least three HashMap entries whose "value" is a Long, in the order EOL, not marked
     * EOL and to be EOL; fewer entries or another type throw, which generateWidget catches and
     * logs. With values 4, 7 and 2 the result is
     * [[label,4,"#FA5B5A"],[label,7,"#E8DE65"],[label,2,"#FAAD5A"]].
     */
    public JSONArray getJsonDataWidgetv2(List data)throws Exception{
		  JSONArray widgetJson = new JSONArray();
    	  JSONArray resultJSON = new JSONArray();
    	  HashMap dataMap = (HashMap) data.get(0);
    	  long eol = (Long)dataMap.get("value");
    	  // Each map is cleared after its value is read, so the maps inside the caller's list are
    	  // left empty afterwards.
    	  dataMap.clear();
    	  dataMap = (HashMap) data.get(1);
    	  long eolNA = (Long)dataMap.get("value");
    	  dataMap.clear();
    	  dataMap = (HashMap) data.get(2);
    	  long devtobeEol = (Long)dataMap.get("value");
    	  resultJSON.put(I18N.getMsg("ncm.mid.DeviceEolReport"));
          resultJSON.put(eol);
          resultJSON.put("#FA5B5A");
          widgetJson.put(resultJSON);
          dataMap.clear();
          resultJSON = new JSONArray();
          resultJSON.put(I18N.getMsg("ncm.ReportUtil.NotMarkedEOL"));
          resultJSON.put(eolNA);
          resultJSON.put("#E8DE65");
          widgetJson.put(resultJSON);
          resultJSON = new JSONArray();
          resultJSON.put(I18N.getMsg("ncm.ReportUtil.ToBeEOLDevice"));
          resultJSON.put(devtobeEol);
          resultJSON.put("#FAAD5A");
          widgetJson.put(resultJSON); 
          return widgetJson;
		}

    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // The returned "editRange" names the edit view that reads the request attributes set
            // here.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            setStatusInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editRange";
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Both setters change only the in-memory DataObject; the single DataAccess.update
            // afterwards persists the time range and status together.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            setStatusInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }

    }
    
    /*
     * private method to set the type attribute in the request
     */
    private void setStatusInRequest( DataObject widgetDo,HttpServletRequest request) throws DataAccessException
    {
        // Only the first matching row is read; with no status row, selectedType is simply not set.
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria( new Column("AddnlReportParams", "KEYCOLUMN"), "status",QueryConstants.EQUAL));
        if(typeItr.hasNext()) {
            Row typeValRow = (Row)typeItr.next();
            request.setAttribute("selectedType", typeValRow.get("VALUECOLUMN").toString());
        }
       
    }
    
    
    /*
     * private method to set the type params in the widget DO
     */
    private void setStatusInDO( DataObject widgetDo,HttpServletRequest request) throws DataAccessException    
    {
        String status = request.getParameter("status");
        // A null or empty status leaves any stored row untouched, so saving cannot clear an
        // existing status.
        if(status != null && !"".equals(status)) {
            Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria( new Column("AddnlReportParams", "KEYCOLUMN"), "status",QueryConstants.EQUAL));
            if(typeItr.hasNext()) {
                Row typeRow = (Row)typeItr.next();
                typeRow.set("VALUECOLUMN", status);
                widgetDo.updateRow(typeRow);
            } else {
                Row typeRow = new Row("AddnlReportParams");
                // A missing or non-numeric widgetID parameter makes Long.valueOf throw
                // NumberFormatException, which is not a DataAccessException and so leaves saveEdit
                // without being wrapped in WidgetException.
                typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN", "status");
                typeRow.set("VALUECOLUMN", status);
                widgetDo.addRow(typeRow);
            }
          
        }
   
    }
}
