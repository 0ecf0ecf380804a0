/*
 * Builds firewall cloud-usage widget data for a dashboard request and edits the device and time
 * range saved for the widget. generateWidget returns a cached response for the report ID if one
 * exists. Otherwise it resolves a user ID from the apiKey, or from the authKey when type is
 * "cctv". getData then fills a report context map with the time frame, the device or user-resource
 * scope and the API version, has the cloud utility compute start and end times, and picks a table
 * or bar-chart source by widget name. showEdit and saveEdit read and write the "device" row in
 * AddnlReportParams together with the time range.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.fa.server.api.FwCloudDataUtil;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.FwaApiUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class FirewallCloudAPIWidget extends DefaultWidgetDataSource {
    /**
     * Forward name put on every non-cached response, including ones whose data building failed.
     */
    protected String widgetForward="Firewall";
    FwCloudDataUtil cloudUtil=FwCloudDataUtil.getInstance();
    private FwaApiDBUtil fwaDBUtil=FwaApiDBUtil.getInstance();
    
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        String authKey=params.request.getParameter("authKey")  ;
        String type=params.request.getParameter("type")  ;
        String apiKey=params.request.getParameter("apiKey");
        OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
        // A cached response for this report ID is returned before any user lookup, so this
        // request's keys and parameters do not change cached output.
        WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
        if (cachedRep != null) {
        		OpManagerLogger.printLog(1,"[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);
            return cachedRep;
        }
        WidgetResponse toRet = new WidgetResponse();
        String userId=null;
        try{
            // An apiKey of "EmbedView" in any case is not treated as a user key; if type is also
            // not "cctv", userId stays null and getData still runs with it.
            if(apiKey != null && !"EmbedView".equalsIgnoreCase(apiKey)) {
                userId = UserUtil.getInstance().getUserDetailsForKey(apiKey).getProperty("USERID");
            }else if("cctv".equalsIgnoreCase(type)){
            	// The string concatenation turns the lookup result into a string, so a null result
            	// becomes the text "null".
            	userId =fwaDBUtil.getFirewallWidgetData(authKey)  + "";;
            }
         	// Any exception from the user lookup or from getData is printed and swallowed, so the
         	// caller still gets a response with the forward set and reportData left unset.
         	toRet.reportData = getData(params, toRet,userId);
        }catch(Exception e){
            e.printStackTrace();
        }
        toRet.forward = widgetForward;
        return toRet;
    }
    private Object getData(WidgetParams params, WidgetResponse resp,String userId) throws Exception {
	   		Object data=null;
	   		// A null device string ends the call with an empty JSONArray, before coloring or
	   		// sub-header details are put on the response.
	   		String userDev=FwUtil.getUserDevice(userId);	
	   		if(userDev==null){
	   			return new JSONArray();	
	   		}
	   		String cloudPercent=System.getProperty("CloudPercent","true");
         String widgetName = params.widgetName.trim();
         FWAWidgetUtil.getInstance().setColoringValuesInMap(params, resp);
         FWAWidgetUtil.getInstance().setSubHeaderDetailsInMap(params, resp,userId);
       	Map reportCtxt=new HashMap();
         String topN="10";
         String deviceID=null;				
     	  	//Default timeFrame
		  	reportCtxt.put("timeFrame", getTimeFrame("today"));
		  	if("Operator".equals(fwaDBUtil.getUserRole(userId))){
				reportCtxt.put("userRid",userDev);
		  	}else{
		  		 if(params.addnlParams!=null){
		         	deviceID = (String) params.addnlParams.get("device");
		         	// A specific device ID is parsed as a long and mapped to its report ID through
		         	// the resource table; a missing or "all" device scopes by the user's devices
		         	// instead.
		         	if(deviceID!=null && !"all".equals(deviceID)){					
						reportCtxt.put("reportId",FwaApiUtil.getValFromResTable("RESOURCEID", Long.parseLong(deviceID),"REPORTID"));
		            }else{
						reportCtxt.put("userRid",userDev);
		            }       		
		       		if(params.time !=null){
		       			reportCtxt.put("timeFrame", getTimeFrame(params.time.timePeriod));	
		       		}
			  		if(params.range != null){
			  			// showOnly is used as given, with no range check here.
			  			topN=params.range.showOnly+"";
			  		}
		       	}	
		  	}			         
		  	// The bar-chart path needs a device value, so a missing or "all" device falls back to
		  	// the user's device string.
		  	if(deviceID==null || "all".equals(deviceID)){
		  		deviceID=userDev;
		  	}
		  	 		
			reportCtxt.put("applyTimeCriteria","true");
			reportCtxt.put("apiVersion",params.apiVersion);	
		  	// Runs after every scope and time key is in the map, since it is handed that same map.
		  	cloudUtil.calculateStartAndEndTime(reportCtxt);
		  	String rbb_Name=getRBBName(widgetName);
		  	if("widget.name.firewallcategorylist".equalsIgnoreCase(widgetName)){//Table Widget
        	 	 data = FwCloudDataUtil.getTableJsonArrayObject(rbb_Name,reportCtxt);	  	
		  	}else{//Bar Chart Widget					
		  			   if(widgetName!=null){
			  				// Strips the prefix, so "widget.name.firewallcloudusers" becomes
			  				// "firewallcloudusers"; replaceAll treats the prefix as a regular
			  				// expression.
			  				widgetName= widgetName.replaceAll("widget.name.","");
			  			}
	           data = FWAWidgetUtil.getInstance().getFwaWidgetData(widgetName, reportCtxt.get("timeFrame")+"", deviceID, topN+"", null);
		  	}
		  	return data;
	}

    
	/**
	 * Builds the same device or user scope as getData but always uses the table source and the
	 * request's time period, and sets no coloring or sub-header data.
	 */
	private JSONArray getCategorylist(WidgetParams params, ReportResponse resp,Object userId) throws Exception {                      
	   		String userDev=FwUtil.getUserDevice(userId);	
	   		if(userDev==null){
	   			return new JSONArray();	
	   		}
	       	Map reportCtxt=new HashMap();
	       	String deviceID=null;
	         	if(params.addnlParams!=null){
	             	deviceID = (String) params.addnlParams.get("device");
	             	if(deviceID!=null && !"all".equals(deviceID)){					
						reportCtxt.put("reportId",FwaApiUtil.getValFromResTable("RESOURCEID", Long.parseLong(deviceID),"REPORTID"));
		            }else{
						reportCtxt.put("userRid",userDev);
		            }       		
	         	}
			reportCtxt.put("applyTimeCriteria","true");
			reportCtxt.put("timeFrame", getTimeFrame(params.time.timePeriod));
			reportCtxt.put("apiVersion",params.apiVersion)	;	
		  	cloudUtil.calculateStartAndEndTime(reportCtxt);
		  	String rbb_Name=getRBBName(params.widgetName.trim());
        	 JSONArray jsonArr = FwCloudDataUtil.getTableJsonArrayObject(rbb_Name,reportCtxt);//Table Widget	 
		return jsonArr;	    
	}
	
	private String getRBBName(String widgetName){
        // Matching ignores case; any unlisted name falls back to the file-sharing report.
        return ("widget.name.firewallcategorylist".equalsIgnoreCase(widgetName))? "Cloud Category Usage Table" 				
        		: "widget.name.firewallcloudfilesharing".equalsIgnoreCase(widgetName)? "Top Cloud Category - File Sharing" 				
        		: "widget.name.firewallcloudsocialmedia".equalsIgnoreCase(widgetName)? "Top Cloud Category - Social Media" 				
        		: "widget.name.firewallcloudbusiness".equalsIgnoreCase(widgetName)? "Top Cloud Category - Business"	
        		: "widget.name.firewallcloudusers".equalsIgnoreCase(widgetName)? "Top Cloud Users" 				
        		: "widget.name.firewallcloudapplication".equalsIgnoreCase(widgetName)? "Top Cloud Applications" 				
        		: "widget.name.firewallcloudservices".equalsIgnoreCase(widgetName)? "Top Cloud Services" 				
        				: "Top Cloud Category - File Sharing";
	}
	
	private String getTimeFrame(String tFrame) {
		// Normalizes the period to one of four spellings, so "7days" becomes "7Days"; null or any
		// other value gives "today".
		return ("today".equalsIgnoreCase(tFrame)) ? "today"
				: ("24Hour".equalsIgnoreCase(tFrame)) ? "24Hour"
						: ("7Days".equalsIgnoreCase(tFrame)) ? "7Days"
								: ("30Days".equalsIgnoreCase(tFrame)) ? "30Days"
										: "today";
	}
	
    @Override
    public String showEdit(Long widgetAssocID,
                           HttpServletRequest request, HttpServletResponse response)
            throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // Loads the widget's rows, copies the saved device and time range into request
            // attributes, and returns the edit view name.
            setDeviceListInRequest(widgetDO,request);
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            return "editFirewall";
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    @Override
    public void saveEdit(Long widgetAssocID,
                         HttpServletRequest request, HttpServletResponse response)
            throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // The time range and device are both set on the loaded object, and then one update
            // persists them together.
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            setDeviceID(toUpdate, request);
            DataAccess.update(toUpdate);

        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    
    private void setDeviceListInRequest(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {

        // "all" is set first so the edit form has a value when no device row is saved.
        request.setAttribute("device", "all");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));

        if (typeItr.hasNext()) {
            Row typeValRow = (Row) typeItr.next();
            request.setAttribute("device", typeValRow.get("VALUECOLUMN").toString());
        }
    }

    private void setDeviceID(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
        String device=request.getParameter("device");
        Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));
        // An existing device row is overwritten; otherwise a new row is keyed by the request's
        // widgetID, whose parse failure is not a DataAccessException and so is not wrapped.
        if(typeItr.hasNext()){
        	Row typeRow = (Row)typeItr.next();
        	typeRow.set("VALUECOLUMN",device);
        	widgetDo.updateRow(typeRow);
        }else {
        	Row typeRow = new Row("AddnlReportParams");
        	typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
        	typeRow.set("KEYCOLUMN","device");
        	typeRow.set("VALUECOLUMN",device);
        	widgetDo.addRow(typeRow);
        }
    }
    
}
