package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.EncryptPDF;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareInformationReport;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * This will handle all the Reports related API calls.
 **/
public class ReportsApiHandler extends DefaultAPIHandler {
   
  /**
   * This method returns the reports Data to client.
   */
  public void getReportsData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	  boolean isEmail = false;
	  boolean isInterfaceReport=false;
	  JSONObject mailResp = new JSONObject();
	  ArrayList headersVal=null;
	  String availabilityRange = null;
	  String userName=null;
	try {
	  String reportID = request.getParameter("reportID");
	if (reportID != null && reportID.equals("Audit")) {
		if(FrameworkUtil.isOPM && (FrameworkUtil.getProductContext() == 1)){
		              params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		              return;
	     	 }
		else if(NmsUtil.isNCM && request.getParameter("deviceSnapshotType")==null){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		Vector graphVec = new Vector();
		graphVec.add(ReportUtil.getInstance().getAuditReportData(request.getParameter("moduleId"), request));
		params.resp.prop.put("reportsDataList", graphVec);
	}
	else{
    Map clientParams = new HashMap();
	ReportParams rparams = new ReportParams();
	availabilityRange = request.getParameter("availabilityDashboardRange");
	if (availabilityRange != null && !availabilityRange.trim().equals("")) {
		rparams.availabilityRange = availabilityRange.replaceAll("\\s","");
    }
	String isAvailabilityDashboard = request.getParameter("isAvailabilityDashboard");
	if (isAvailabilityDashboard != null && !isAvailabilityDashboard.equals("")) {
		if(Boolean.valueOf(isAvailabilityDashboard)) {
			rparams.isAvailabilityDashboard=true;
		}
	}
	rparams.reportID = new Long(reportID);
	rparams.parameterMap = new HashMap();
	rparams.parameterMap.putAll(request.getParameterMap());
	userName= APIUtil.getInstance().getUserName();
	if (userName!=null) {
		rparams.userName = userName;
	}
	
	String userId = (util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID"));
	String show = null;
	String time = null;
	String timeWindow = null;
	String range = null;
	String businessRuleID = null;
	int rangeType = 0;
	int showOnly = 0;
	DataObject repDO = null;
	Row defRow = null;
	SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
	sqi.addSelectColumn(new Column("ReportDefinition", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
	sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultBusinessRule", "*"));
	sqi.addSelectColumn(new Column("MyFavouriteReports", "*"));
	sqi.addSelectColumn(new Column("ReportDataSource", "*"));
	sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
	sqi.addSelectColumn(new Column("ReportSettings", "*"));
	sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup","*"));
	sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[] { "ID" }, new String[] { "REPORTID" }, 1));
	sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"), new Column("CategoryDefinition", "CATEGORYID"), 0), 1));
	sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[] { "ID" }, new String[] { "REPORTID" }, 1));
	sqi.addJoin(new Join("ReportDefinition","ReportDefaultLogicalGroup", new String[]{"ID"}, new String[]{"REPORTID"},1));
	sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[] { "DATASOURCE" }, new String[] { "ID" }, 1));
	sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[] { "ID" }, new String[] { "REPORTID" }, 1));
	sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[] { "ID" }, new String[] { "REPORTID" }, 1));
	sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBusinessRule", new String[] { "ID" }, new String[] { "REPORTID" }, 1));
        sqi.addJoin(new Join("ReportDefinition", "MyFavouriteReports", new Criteria(new Column("ReportDefinition", "ID"), new Column("MyFavouriteReports", "ID"), 0).and(new Column("MyFavouriteReports", "USERID"), userId, 0), 1));
	sqi.addJoin(new Join("ReportDefinition","AddnlReportParams", new String[]{"ID"}, new String[]{"ID"},1));
	sqi.addJoin(new Join("ReportDefinition","ReportSettings",new Criteria(new Column("ReportDefinition","ID"),new Column("ReportSettings","ID"),0),1));
	sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), rparams.reportID, 0));
	repDO = DataAccess.get(sqi);
	defRow = repDO.getRow("ReportDefinition");
	if(defRow == null) {
		throw new Exception();
	}
	String graphDispName = NmsUtil.GetString(defRow.get("NAME").toString());
	String reportName = defRow.get("NAME").toString();
	// Check for permission
	Long repDatasrcId = (Long) defRow.get("DATASOURCE");
		
	Properties userProps = (Properties) APIThreadLocal.get();
	List<String> userRoles = (List<String>) userProps.get("USERROLE");
	if((ReportUtil.workflowReportId != null && repDatasrcId.equals(ReportUtil.workflowReportId)) && (!ITOMAAAUtil.checkUserPermission("workflowRead") || (NmsUtil.isOPMStandardEdition))){
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		return;
    }
	 if((ReportUtil.eventsReportId != null && repDatasrcId.equals(ReportUtil.eventsReportId)) || (ReportUtil.alertReportId != null && repDatasrcId.equals(ReportUtil.alertReportId)) || (ReportUtil.bgpSourceReportID != null && repDatasrcId.equals(ReportUtil.bgpSourceReportID)) || (ReportUtil.topSourceReportID != null && repDatasrcId.equals(ReportUtil.topSourceReportID)) || (ReportUtil.alertNotesReportId != null && repDatasrcId.equals(ReportUtil.alertNotesReportId)) ) {
		if(!ITOMAAAUtil.checkUserPermission("alarmsRead")) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
	     }
	}
	if(ReportUtil.notificationLogsReportId != null && repDatasrcId.equals(ReportUtil.notificationLogsReportId)){
		if(!ITOMAAAUtil.checkUserPermission("notificationProfileRead")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
	}
	if(ReportUtil.suppressedDevicesReportID != null && repDatasrcId.equals(ReportUtil.suppressedDevicesReportID)){
		if(!ITOMAAAUtil.checkUserPermission("monitoringWrite")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
	}
	if ((ReportUtil.customReportId != null && repDatasrcId.equals(ReportUtil.customReportId) && !ITOMAAAUtil.checkUserPermission("adminAccess") && !ITOMAAAUtil.checkUserPermission("operatorAccess"))) {
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		return;
	}	 
	
	// reportType
	 isInterfaceReport = ReportUtil.getInstance().getReportTypeForGroup(Long.parseLong(reportID));
	 if ((isAvailabilityDashboard == null) && graphDispName.trim().equals("Devices Availability Dashboard") && (request.getParameter("dataType") == null || request.getParameter("dataType").equals("1"))) {
		 rparams.isAvailabilityDashboard=true;
	 }
	
	Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);
	if (tempRow != null) {
	rparams.category = repDO.getRow("CategoryDefinition", tempRow).get("CATEGORYNAME").toString();
	}
	if ((tempRow = repDO.getRow("ReportDefaultBV", defRow)) != null) {
		rparams.bview = tempRow.get("BVNAME").toString();
                // validate whether the user has access to this business view
                if (userName != null && !UserUtil.getInstance().isValidBVForReport(userName, rparams.bview)) {
                    params.resp.prop.put("OPMANAGER_UNAUTHORIZED",NmsUtil.GetString("webclient.general.noprivilege"));
                    params.resp.getReportsDataResponse(params, request, response);
                    return;
                }
	}
	
    if((tempRow = repDO.getRow("ReportDefaultLogicalGroup",defRow)) != null){
		rparams.logicalGroupId = (Long) tempRow.get("LOGICALGROUPID");
		rparams.selectedGroupIds = String.valueOf(rparams.logicalGroupId);
		rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(rparams.logicalGroupId);
		if(isInterfaceReport && rparams.groupSubCategory.equals("group")){
			rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
    		rparams.groupSubCategory = "interface";
		}
		else if(isInterfaceReport){
			rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
    	}
		String name = reportName;
    	for(int i=0 ; i<AvailabilityReportConstants.INTERFACE_REPORTS.length ; i++){
    		if(name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])){
    			rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
    			rparams.groupSubCategory = "interface";
    		}
    	}
    	if(rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")){
			rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
		}
    	if(userName!=null) {
    		// Clear the logical group selection for named users
	        rparams.logicalGroup = null;
	        rparams.logicalGroupId = 0;
	        rparams.selectedGroupIds = null;
        }
     }
    if ((tempRow = repDO.getRow("ReportSettings", defRow)) != null ) {
    	rparams.customerId = (Long) tempRow.get("CUSTOMERID");
    }
	if ((tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null) {
	rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
	showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
	}
	if ((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null) {
	time = tempRow.get("TIMEPERIOD").toString();
	timeWindow = tempRow.get("TIMEWINDOW").toString();
	}
	if (((tempRow = repDO.getRow("ReportDefaultBusinessRule", defRow)) != null) && (request.getParameter("isBusinessHour") == null)) {
		rparams.businessRuleID = tempRow.get("RULEID").toString();
		businessRuleID = tempRow.get("RULEID").toString();
        rparams.parameterMap.put("isBusinessHour", "true");
	}
        if((request.getParameter("isBusinessHour") != null) && (request.getParameter("isBusinessHour").equals("true"))) {
		businessRuleID = request.getParameter("businessRuleID");
        rparams.businessRuleID = businessRuleID;
        }
        boolean isFavourite=false;
        if ((tempRow = repDO.getRow("MyFavouriteReports", defRow)) != null) {
           isFavourite = true;
        }
	
	String temp = request.getParameter("category");
	if (temp != null && !temp.equals("0")) {
	rparams.category = temp;
	}
        else if((temp != null ) && temp.equals("0")) {
        rparams.category = null;
        }
	
	temp = request.getParameter("pollingObject");
	rparams.pollingObject = temp;
	temp = request.getParameter("deviceName");
	if (temp != null) {
		rparams.deviceName = temp;
	}
	temp = request.getParameter("profileId");
	if (temp != null) {
		rparams.parameterMap.put("profileId",temp);
	}
	else {
		rparams.parameterMap.put("profileId",null);
	}
	temp = request.getParameter("bview");
	if (temp != null && !temp.equals("") && !temp.equals("All")) {
		rparams.bview = temp;
                // logical group and business view are mutually exclusive , set null for others
				rparams.logicalGroup = null;
                rparams.logicalGroupId = 0;
                rparams.selectedGroupIds = null;
                // validate whether the user has access to this business view
                if (userName != null && !UserUtil.getInstance().isValidBVForReport(userName, rparams.bview)) {
                    params.resp.prop.put("OPMANAGER_UNAUTHORIZED",NmsUtil.GetString("webclient.general.noprivilege"));
                    params.resp.getReportsDataResponse(params, request, response);
                    return;
                }
	}else if(temp != null && temp.equals("All")) {
				rparams.bview = null;
				rparams.logicalGroup = null;
            	rparams.logicalGroupId = 0;
            	rparams.selectedGroupIds = null;

			}
	
	// logical group
	temp = request.getParameter("logicalGroup");
	if(temp != null && !temp.equals("") && !temp.equals("All")){
		rparams.logicalGroupId = LogicalGroupUtil.getInstance().getGroupId(temp);
		rparams.selectedGroupIds = temp;
        rparams.bview = null;
		rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(temp);
		if(isInterfaceReport && rparams.groupSubCategory.equals("group")){
			rparams.selectedGroupIds =  LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
			rparams.groupSubCategory = "interface";
    	}		
		else if(isInterfaceReport){
				rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
        }
        String name = (String) defRow.get("NAME");
		for(int i=0 ; i < AvailabilityReportConstants.INTERFACE_REPORTS.length ; i++){
			if(name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])){
				rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
				rparams.groupSubCategory = "interface";
			}
		}
		if(rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")){
			rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
		}
        if(userName !=null){
            // Clear the logical group selection for named users
        	rparams.logicalGroup = null;
        	rparams.logicalGroupId = 0;
        	rparams.selectedGroupIds = null;
        }
        
	}else if((temp != null) && temp.equals("All")) {
		rparams.logicalGroupId = 0;
		rparams.logicalGroup = null;
		rparams.selectedGroupIds = null;
	}

	
	if (request.getParameter("timeWindow") != null) {
	timeWindow = request.getParameter("timeWindow");
	}
	if (request.getParameter("time") != null) {
	time = request.getParameter("time");
	}
	String defaultTime = "twfourhours";
	if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
	defaultTime = "Last_7_Days";
	}
	time = (time != null) ? time : defaultTime;
	show = request.getParameter("show");
	if (show != null) {
	rparams.parameterMap.put("show", show);
	} else {
	rparams.parameterMap.put("show", "");
	}
	temp = request.getParameter("showType");
	if (temp != null && !temp.equals("")) {
	rangeType = Integer.parseInt(temp);
	rparams.parameterMap.put("showRecordsType", temp);
	}
	temp = request.getParameter("top");
	if (temp != null && !temp.equals("")) {
	showOnly = Integer.parseInt(temp);
	}
	String viewAs = request.getParameter("viewAs");
	if (viewAs != null) {
	rparams.parameterMap.put("viewAs", viewAs);
	}
	String detailsBy = request.getParameter("detailsBy");
	if (detailsBy != null) {
	rparams.parameterMap.put("detailsBy", new String[] { detailsBy });
		String actionDetails = request.getParameter("viewActionDetails");
		if (actionDetails != null) {
			rparams.parameterMap.put("viewActionDetails", true);
		} else {
			rparams.parameterMap.put("viewDetails", true);
		}
	}
	
	if( NmsUtil.getServerRole() == 1 ) {
		String customerId = request.getParameter("customerId");
		if(customerId != null && !customerId.equals("0")) {
			rparams.customerId = Long.parseLong(customerId);
		}
	}
	
	request.setAttribute("action", "GenerateReports.do?reportID=" + rparams.reportID);
	rparams.parameterMap.put("time", time);
	rparams.parameterMap.put("Apiclient", "true");
	rparams.addnlParams = ReportUtil.getReportAddnlParams(repDO);
	rparams.name = NmsUtil.GetString((String) defRow.get("NAME"));
	rparams.parameterMap.put("defName",(String) defRow.get("NAME"));
		if(rparams.name.equals("WorkflowLogs")){
		rparams.parameterMap.put("viewLength", 1000);
    }
	rparams.dataSource = DataSourceHandler.getInstance().getDataSource(defRow.get("DATASOURCE"));
	
	// Range Change
	boolean rangeUpdate = true;
        temp = request.getParameter("fromWidget");
        if(temp != null && temp.equals("true")) {
            rparams.initializeRange();
            rparams.range.type = 0;
            rangeUpdate = false;
        }
	if ((Boolean) defRow.get("TIMEBASED")) {
		updateTime(rparams, request, show, time, timeWindow);
	}
	if (rangeUpdate && ((Boolean) defRow.get("RANGEBASED"))) {
		updateRange(rparams, request, rangeType, showOnly);
	}
	rparams.request = request;
	rparams.response = response;

	String orgMoid = request.getParameter("orgCtrlrMOID");
	if(orgMoid != null) {
		rparams.orgMoid = orgMoid;
	}
	
	// For AP details report
	if (NmsUtil.GetString(reportName).equals(NmsUtil.GetString("webclient.opm.reports.meraki.mrdetails"))) {
		String downAPs = request.getParameter("downAPs");
		if (downAPs != null) {
			rparams.downAPs = downAPs;
		}
		
		String unmanagedAPs = request.getParameter("unmanagedAPs");
		if (unmanagedAPs != null) {
			rparams.unmanagedAPs = unmanagedAPs;
		}
	}
	
	String vmReportType = request.getParameter("vmReportType");
	String vmDeviceId = request.getParameter("deviceId");
	String perVM = request.getParameter("perVM");
	if(vmReportType != null) {
		rparams.parameterMap.put("vmReportType", vmReportType);
	}
	if(vmDeviceId != null) {
		rparams.parameterMap.put("vmDeviceId", vmDeviceId);
	}
	if(perVM != null) {
		rparams.parameterMap.put("perVM", perVM);
	}
	ReportResponse reResp = null;
	try {
	reResp = rparams.dataSource.generateReport(rparams);
	}
	catch(Exception ex) {
		reResp = new ReportResponse();
		reResp.reportData = null;
		ex.printStackTrace();
	}
	Vector repVec = new Vector();
	Properties graphProps = new Properties();
	graphProps.put("graphDispName", graphDispName);
	graphProps.put("ReportGraphName", defRow.get("NAME").toString());
	clientParams.put("category", NmsUtil.GetString(rparams.category));
	clientParams.put("orgCtrlrMOID", NmsUtil.GetString(rparams.orgMoid));
	clientParams.put("unmanagedAPs", NmsUtil.GetString(rparams.unmanagedAPs));
	clientParams.put("downAPs", NmsUtil.GetString(rparams.downAPs));
	if( businessRuleID != null ) {
		clientParams.put("businessRuleID", businessRuleID);
	}
	else {
		clientParams.put("timeWindow", timeWindow);
	}
	clientParams.put("time", time);
	clientParams.put("showType", rangeType);
	clientParams.put("top", showOnly);
	clientParams.put("genAt",ReportUtil.getInstance().formatDefaultTime(new Date()));
	if(rparams.bview!=null && !("").equals(rparams.bview)){
		SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
		query.addSelectColumn(new Column("ManagedObject","*"));
		query.setCriteria(new Criteria(new Column("ManagedObject","NAME"), rparams.bview, 0));
		DataObject bvDisp = DataAccess.get(query);
		Row moRow = bvDisp.getRow("ManagedObject");
		if(moRow != null){
			clientParams.put("bvDisplayName", (String)moRow.get("DISPLAYNAME"));
			clientParams.put("bview", rparams.bview);
                    }
	}
	if(rparams.logicalGroupId != 0){
		SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
		query.addSelectColumn(new Column("ManagedObject","*"));
		query.setCriteria(new Criteria(new Column("ManagedObject","MOID"), rparams.logicalGroupId, 0));
		DataObject groupDisplay = DataAccess.get(query);
		Row moRow = groupDisplay.getRow("ManagedObject");
		if(moRow != null){
			clientParams.put("groupDisplayName", (String)moRow.get("DISPLAYNAME"));
			clientParams.put("logicalGroup",(String)moRow.get("NAME"));
			if(rparams.groupSubCategory.equals("interface")){
				clientParams.put("logicalGroupReportType",rparams.groupSubCategory);
			}
    	}
    }
	for(int i=0 ; i < AvailabilityReportConstants.INTERFACE_REPORTS.length ; i++){
    	if(reportName.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])){
    		clientParams.put("logicalGroupReportType","interface");
    	}
    }
    if(isInterfaceReport){
		clientParams.put("logicalGroupReportType","interface");
    }
        if (NmsUtil.getServerRole() == 1) {
            clientParams.put("sites", OpmeeHandler.getInstance().getCustomerMap());
            clientParams.put("customerId",rparams.customerId);
        }
        if(reResp.pageDef != null && (reResp.pageDef.equals("intfSummary") || reResp.pageDef.equals("intfList") || reResp.pageDef.equals("intfGroupBy"))){
		clientParams.put("logicalGroupReportType","interface");
    }
    clientParams.put("isFavourite",isFavourite);
	graphProps.put("clientParams", clientParams);
	
	if("dataCollectionLog".equals(reResp.pageDef)) {
	
	String pollingObj = rparams.pollingObject;
	if(pollingObj != null) {
	clientParams.put("pollingObject", pollingObj.replace("#", "-"));
	}
	else {
	clientParams.put("pollingObject", "All");
	}
	
	if(rparams.deviceName != null) {
	clientParams.put("deviceName", rparams.deviceName);
	}
	else {
	clientParams.put("deviceName", "None");
	}
	}
	if("notificationProfile".equals(reResp.pageDef)) {
	
	if(rparams.parameterMap.get("profileId") != null) {
	clientParams.put("profileId", rparams.parameterMap.get("profileId"));
	}
	else if(rparams.addnlParams != null && rparams.addnlParams.get("profileId") != null) {
	clientParams.put("profileId", rparams.addnlParams.get("profileId"));
	}
	else {
	clientParams.put("profileId", "0");
	}
	
	if(rparams.deviceName != null) {
	clientParams.put("deviceName", rparams.deviceName);
	}
	else if(rparams.addnlParams != null && rparams.addnlParams.get("deviceName") != null) {
	clientParams.put("deviceName", rparams.addnlParams.get("deviceName"));
	}
	else {
	clientParams.put("deviceName", "None");
	}
	}
	if( reResp.reportData != null ) {
		String errorMessage = NmsUtil.GetString("webclient.reports.tags.noDataAvailable");
		if(rparams.dataSource instanceof HardwareInformationReport)
		{
			errorMessage = NmsUtil.GetString("webclient.reports.hardware.tags.datanotavailable");
		}
		if (reResp.reportData instanceof java.util.List  && (((java.util.List) reResp.reportData).isEmpty())){
			graphProps.put("message", errorMessage);
     	}
		else if(reResp.reportData instanceof java.util.Map 
					&& ((java.util.Map)reResp.reportData).isEmpty()) {
                        	graphProps.put("message", errorMessage);
		}	
		graphProps.put("graphDetails", reResp.reportData);
	}
	else if ( rparams.request.getAttribute("logData") != null ) {
		if ( rparams.request.getAttribute("logData").equals("") ) {
			graphProps.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}	
		else {
			Map logData = (Map)rparams.request.getAttribute("logData");
			List logDetails = new ArrayList();
			Iterator ite = logData.keySet().iterator();
			while(ite.hasNext()) {
				Object key = ite.next();
				Map tskMap = (Map)logData.get(key);
				List<Map> taskList = (List)tskMap.get("taskList");
                                for (Map mObj : taskList) {
                                    mObj.put("moDispName", tskMap.get("moDispName"));
                                    mObj.put("moID", tskMap.get("moID"));
                                    mObj.put("rbName", tskMap.get("rbName"));
                                    logDetails.add(mObj);
                                }
			}
			reResp.reportData = logDetails;
			graphProps.put("graphDetails", logDetails);
		}
	} else if(rparams.parameterMap.get("Charts") != null) {
		graphProps.put("graphDetails", rparams.parameterMap.get("Charts"));
	}
	
	
	if(reResp.headers != null) {
	if( (reResp.headers instanceof java.util.Map) && !(reResp.pageDef.equals("StorageSummary"))) {
	List headerList = new ArrayList();
	for( Object key : ((java.util.Map)reResp.headers).keySet()) {
	headerList.add(key);
	}
	graphProps.put("graphHeaders", headerList);
	}
	else {
	graphProps.put("graphHeaders", reResp.headers);
	if(reResp.headers instanceof List)
		headersVal = (ArrayList) reResp.headers;
	}
	}
	if(reResp.pageDef != null) {
	graphProps.put("forward", reResp.pageDef);
	}
	

	if( reResp.additionalRespData != null ) {
	graphProps.put("additionalRespData", reResp.additionalRespData);
	Map vmClientParams = new HashMap();

	if(reResp.additionalRespData != null) {
		String vmRepType = (String)reResp.additionalRespData.get("vmRepType");
		String deviceId = (String)reResp.additionalRespData.get("deviceId");
		perVM = (String)reResp.additionalRespData.get("perVM");
		
		if( vmRepType != null ) {
			vmClientParams.put("vmReportType", vmRepType);
		}
		if( deviceId != null ) {
			vmClientParams.put("deviceId", deviceId);
		}
		if( perVM != null ) {
			vmClientParams.put("perVM", perVM);
		}	
	}
	
	//hardwareMonitoring
	String chassisCategory = null;
	String hardwareDeviceMOID = null;
	String categoryDevice = null;
	if(request.getParameter("listCategory") != null) {
		vmClientParams.put("listCategory", request.getParameter("listCategory"));
	}
	if(request.getParameter("listComponent") != null) {
		vmClientParams.put("listComponent", request.getParameter("listComponent"));
	}
	for( Iterator it = reResp.additionalRespData.keySet().iterator(); it.hasNext(); ) {
		Object key = it.next();
		if ( key.equals("RECORDS") ) {
			vmClientParams.put(key.toString(), new Long(reResp.additionalRespData.get(key).toString()));
			continue;
		}
		vmClientParams.put(key.toString(), reResp.additionalRespData.get(key));
	}

	graphProps.put("vmClientParams",vmClientParams);
	}
	
	// Export or mail the report
	
	if(viewAs != null) {
	
	Map hdrMap = new LinkedHashMap();
	if(!(rparams.dataSource instanceof IpslaReportObject)) {
	String categoryDispName = rparams.category;
	if (categoryDispName == null) {
	categoryDispName = NmsUtil.GetString("webclient.reports.alldevices.id");
	} else {
	LinkedHashMap categoryMap = CategoryHandler.getInstance().getLocalizedCatMap();
	categoryDispName = categoryMap.get(rparams.category).toString();
	}
	hdrMap.put("Category", categoryDispName);
	String bview = (rparams.bview != null) ? getBVDisplay(rparams.bview) : NmsUtil.GetString("webclient.reports.alldevices.id");
	hdrMap.put("Business View", bview);
	String logicalGroup = (rparams.logicalGroupId != 0) ? LogicalGroupUtil.getInstance().getDisplayName(rparams.logicalGroupId) : NmsUtil.GetString("webclient.reports.alldevices.id");
	hdrMap.put("widget.name.logicalgroup", logicalGroup);
	}
	String customerName = request.getParameter("customerName");
	if( customerName != null ) {
		hdrMap.put("Site", customerName);
	}
	if(rparams.orgMoid != null){
		hdrMap.put(NmsUtil.GetString("webclient.meraki.orgName"), MODBUtil.getInstance().getDisplayNameForID(Long.parseLong(rparams.orgMoid)));
	}
	if(rparams.downAPs != null && ("true").equals(rparams.downAPs)){
		hdrMap.put(NmsUtil.GetString("webclient.opm.downap.show"),NmsUtil.GetString("Enabled"));
	}
	if(rparams.unmanagedAPs != null && ("true").equals(rparams.unmanagedAPs)){
		hdrMap.put(NmsUtil.GetString("webclient.opm.unmangedap.show"), NmsUtil.GetString("Enabled"));
	}
	if (rparams.dataSource instanceof HardwareReport && reResp.additionalRespData != null && reResp.additionalRespData.get("selectedComponentName") != null) {
		hdrMap.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), reResp.additionalRespData.get("selectedComponentName"));
	}
	if( time != null && !time.equals("")) {
	String periodStr = util.getTimeListDisplayValue(time);
	if(periodStr != null) {
	hdrMap.put("Period", periodStr);
	}
	}
	if(businessRuleID != null ) {
		hdrMap.put("Business Rule", (String) ReportUtil.businessRule.get(businessRuleID));
	}
	else {
		if(timeWindow != null && !timeWindow.equals("")) {
			String timewindowStr = null;
			int index = -1;
			if((index = ReportUtil.timeWindows.indexOf(timeWindow)) != -1) {
        	 	timewindowStr = (String) ReportUtil.timeWindowsDisplay.get(index);
			}
        	else {
        	 	timewindowStr = timeWindow;
			}
        	hdrMap.put("Time Window", timewindowStr);
    	}
	}
	
	if( request.getParameter("startTime") != null && request.getParameter("endTime") != null ) {
		Date dt1 = new Date();
		Date dt2 = new Date();
		String startAtHour = ( request.getParameter("startHour") != null ) ? request.getParameter("startHour") : "0";
		String endAtHour = ( request.getParameter("endHour") != null ) ? request.getParameter("endHour") : "0";
		dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1,request.getParameter("startTime"),startAtHour);
		dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2,request.getParameter("endTime"),endAtHour);
		hdrMap.put("Start Time", ReportUtil.getInstance().formatDefaultTime(dt1));
		hdrMap.put("End Time", ReportUtil.getInstance().formatDefaultTime(dt2));
	}
	
	if (request.getParameter("excludedDays") != null) {
		HashMap hash=new HashMap(7);
		hash.put("Sunday",NmsUtil.GetString("webclient.admin.scheduledt.sunday"));
		hash.put("Monday",NmsUtil.GetString("webclient.admin.scheduledt.monday"));
		hash.put("Tuesday",NmsUtil.GetString("webclient.admin.scheduledt.tuesday"));
		hash.put("Wednesday",NmsUtil.GetString("webclient.admin.scheduledt.wednesday"));
		hash.put("Thursday",NmsUtil.GetString("webclient.admin.scheduledt.thursday"));
		hash.put("Friday",NmsUtil.GetString("webclient.admin.scheduledt.friday"));
		hash.put("Saturday",NmsUtil.GetString("webclient.admin.scheduledt.saturday"));
		String daysExcluded[] = request.getParameter("excludedDays").split(",");
		String excluded = "";
		for ( String days : daysExcluded ) {
			if ("".equals(excluded)) {
				excluded = hash.get(days.trim()).toString();
			} else {
				excluded = excluded + "," +  hash.get(days.trim());
			}
		}
		hdrMap.put("webclient.report.Excluded.Days.pdf.header", excluded);
	}
	
	if( rparams.range != null ) {
		range = ( rparams.range.type == 0 ) ? NmsUtil.GetString("All") : ((rparams.range.type == 1) ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom")) + rparams.range.showOnly;
		hdrMap.put("Showing", range);
	}
	
	if("dataCollectionLog".equals(reResp.pageDef)) {
	
	hdrMap.remove("Business View");
	String pollingObj = request.getParameter("pollingObject");
	if(pollingObj != null) {
	hdrMap.put("Monitor", pollingObj.replace("#", "-") );
	if(pollingObj.equals("IntfStats")) {
	hdrMap.put("Monitor", "Interfaces");
	}
	}
	else {
	hdrMap.put("Monitor", "All");
	}
	String deviceName = request.getParameter("deviceName");
	if(deviceName != null) {
	hdrMap.put("webclient.filter.devices", (String)deviceName);
	}
	else {
	hdrMap.put("webclient.filter.devices", NmsUtil.GetString("webclient.reports.alldevices.id"));
	}
	}
	
	if("diskForecastByUsage".equals(reResp.pageDef) || "forecastReportByUsage".equals(reResp.pageDef)) {
	hdrMap.remove("Time Window");
	hdrMap.remove("Business View");
	hdrMap.remove("widget.name.logicalgroup");
	hdrMap.remove("Showing");
	hdrMap.remove("Period");
	}
	if("notificationProfile".equals(reResp.pageDef)) {
	hdrMap.remove("Time Window");
	hdrMap.remove("Business View");
	hdrMap.remove("widget.name.logicalgroup");
	String deviceName = request.getParameter("deviceName");
	String profileId = request.getParameter("profileId");
	if(profileId != null && !profileId.equals("")) {
	hdrMap.put("webclient.module.pii.notificationProfile", (String) new NotificationUtil().getProfileNameByID(Long.parseLong(profileId)));
	}
	else {
	hdrMap.put("webclient.module.pii.notificationProfile", NmsUtil.GetString("webclient.reports.allprofiles.id"));
	}
	if(deviceName != null && !deviceName.equals("")) {
	hdrMap.put("webclient.filter.devices", (String)deviceName);
	}
	else {
	hdrMap.put("webclient.filter.devices", NmsUtil.GetString("webclient.reports.alldevices.id"));
	}
	}
	Map auditOperations =OpManagerServerUtil.auditOperations;
	if(viewAs.equals("PDF")) {
	if(graphProps.get("message") != null &&  graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"))) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	params.resp.getReportsDataResponse(params, request, response);
	return;
	}
	
	if( (reResp.additionalRespData != null) && (reResp.additionalRespData.get("vpnReportType") != null) && (reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) ) {
	if(!CustomReportUtil.webkitExistence) {
	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
	return;
	}
	CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List)reResp.reportData), util.listToJSONArray((List)reResp.headers), null), response, rparams.name);
	AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
    return;
	}
	generatePDF(hdrMap, reResp, request, response, rparams, false);
	AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
	return;
	}
	else if(viewAs.equals("XLS")) {
	if(graphProps.get("message") != null &&  graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"))) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	params.resp.getReportsDataResponse(params, request, response);
	return;
	}
	generateXLS(hdrMap, reResp, request, response, rparams);
	AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), 3, null);
	return;
	}
	else if(viewAs.equals("DOCX")) {
	if(graphProps.get("message") != null &&  graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"))) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	params.resp.getReportsDataResponse(params, request, response);
	return;
	}
	generateDOCX(hdrMap, reResp, request, response, rparams);
	return;
	}
        else if(viewAs.equals("EMAIL")) {
		isEmail = true;
		boolean isCustomer = (boolean) userProps.get("isCustomer");
		List<String> operatorRoles = new ArrayList<>(Arrays.asList(UserUtil.OPERATOR_ROLES));
		if (isCustomer || !(Collections.disjoint(userRoles, operatorRoles))) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
                String emailIDs = request.getParameter("emailID");
				String pdfFileName = null ;

                if( (reResp.additionalRespData != null) && (reResp.additionalRespData.get("vpnReportType") != null) && (reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) ) {
                    if(!CustomReportUtil.webkitExistence) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                    return;
                    }
                    pdfFileName = CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List)reResp.reportData), util.listToJSONArray((List)reResp.headers), null);
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                }
                else{
		pdfFileName = generatePDF(hdrMap, reResp, request, response, rparams, true);
                }

				MailServerHandler.getInstance();
				//Getting mail server property
				Properties mailServerProps = MailServerHandler.getPrimaryMailServer();
				if(mailServerProps!= null){
					boolean suc = true;
					try{
					
					if(AttachmentSecurityUtil.isEnabled){
					EncryptPDF enc = new EncryptPDF();
					enc.doEncryptPDF(pdfFileName);
					}
					sendReportInMail(mailServerProps, request,pdfFileName);
					}catch(Exception e){
					suc = false;
					e.printStackTrace();
					}

					if(suc){
						mailResp.put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.support.upload.mail.success")));
					}
					else{
						mailResp.put("error", NmsUtil.GetString("webclient.support.upload.mail.failure"));
					}
				}
				else{
					mailResp.put("error", NmsUtil.GetString("webclient.admin.mailserver.message"));
				}
	}
	}//if( viewAs != null )
	if(!isEmail) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	}
	}
} catch (Exception ex) {
	ex.printStackTrace();
}
if(  headersVal != null && !headersVal.isEmpty() ) {
		if( headersVal.contains("Min") ) {
			headersVal.set( headersVal.indexOf("Min") ,NmsUtil.GetString("webclient.reports.tags.min") );
		}
	if( headersVal.contains("Max") ) {
			headersVal.set( headersVal.indexOf("Max") ,NmsUtil.GetString("webclient.reports.tags.max") );
		}

	if( headersVal.contains("Avg %") ) {
			headersVal.set( headersVal.indexOf("Avg %") ,NmsUtil.GetString("webclient.reports.tags.avg") + " %" );
		}

}
	if(isEmail) {
		 params.resp.sendResponse(response,mailResp.toString());
	}else {
	params.resp.getReportsDataResponse(params, request, response);
	}
	}
}
