package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {

	static final int PERFORMANCE = 1;
	static final int AVAILABILITY = 2;
	static final int RESPONSE = 3;
	static final int INVENTORY = 4;	

	static final int CPUMEM = 1;
	static final int TRAFFIC = 2;
	static final int EXCHANGE = 3;
	static final int MSSQL = 4;
	static final int AD = 5;
	static final int PERFMON = 6;
	
	static final int CPU_UTIL = 1;			//device Utilization subType
	static final int MEM_UTIL = 2;
	static final int DISK_UTIL = 3;
	static final int DISK_DRIVE = 4;
	static final int CPU_PROCESS = 5;
	static final int MEM_PROCESS = 6;
	static final int ABSMEM_PROCESS = 7;
	
	static final int UTIL = 1;   // traffic subType
	static final int IN_UTIL = 2;
	static final int OUT_UTIL = 3;
	static final int IN_TRAFFIC  = 4;
	static final int OUT_TRAFFIC = 5;
	static final int IN_ERR  = 6;
	static final int OUT_ERR = 7;
	static final int IN_DISC = 8;
	static final int OUT_DISC = 9;
	static final int TOT_TRAFFIC = 10;

	static final int RESP_DEVICE = 1; //res subType
	static final int PACKET_LOSS = 2;
	static final int RESP_URL = 3;
	static final int RESP_SERVICE = 4;
	
	static final int SUMMARY = 1;
	static final int TABULAR = 2;
	static final int GROUP_BY = 3;
	static final int DEFAULT = 0;
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
    
    public void getReportSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
    		params.resp.sendResponse(response,getResponseData(params.resp, 5050));
    		return;
    	}
    	String showAllSites = (String) OpManagerServerUtil.systemSettingsProps.get("REPORT_ALLSITES");
    	HashMap toRet = new HashMap();
    	toRet.put("showAllSites", Boolean.valueOf(showAllSites));
    	params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    public void updateReportSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
    		params.resp.sendResponse(response,getResponseData(params.resp, 5050));
    		return;
    	}    	    	
    	String showAllSites = request.getParameter("showAllSites");
    	if(showAllSites == null) {
			params.resp.prop.put("params", "showAllSites");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
		if("".equals(showAllSites)) {
			params.resp.prop.put("params", "showAllSites");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
    	}
		Properties prop = new Properties();
		prop.setProperty("REPORT_ALLSITES",showAllSites);
    	OpManagerServerUtil obj = new OpManagerServerUtil();
    	obj.updateSystemSettings(prop);
		params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.api.edituser.sucess")));
    }

    public void scheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
    		params.resp.sendResponse(response,getResponseData(params.resp, 5050));
    		return;
    	}    	
    	String scheduleName = request.getParameter("scheduleName");
        String reportID = request.getParameter("reportID");
    	if(scheduleName == null) {
			params.resp.prop.put("params", "scheduleName");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
    	if("".equals(scheduleName)) {
			params.resp.prop.put("params", "scheduleName");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
    	}
    	ScheduleReports schReports = new ScheduleReports();
        Matcher matcher = namePattern.matcher(scheduleName);
        if (!"true".equals(request.getParameter("toModify")) && matcher.find()) {
        	params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.schedulename")));
        	return;
        }        
        if (!"true".equals(request.getParameter("toModify")) && schReports.checkForName(scheduleName)) {
        	params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.schedule.name.exists")));
        	return;
        }
        boolean success = false;
            try {
                String bView = request.getParameter("bview");
                String isBusinessHour = request.getParameter("isBusinessHour");
                String businessRuleID = request.getParameter("businessRuleID");
                String logicalGroup = request.getParameter("logicalGroup");
                String site = request.getParameter("site");
                String domainRange = request.getParameter("domainRange");

                Properties schProps = new Properties();
                schProps.setProperty("scheduleName", scheduleName);
                populateScheduleProps(request, schProps);
                String excludedDays = request.getParameter("excludedDays");
                if (excludedDays != null) {
                    schProps.setProperty("excludedDays", excludedDays);
                }
                String detailsBy = request.getParameter("detailsBy");
                if (detailsBy != null) {
                    schProps.setProperty("detailsBy", detailsBy);
                }
                String mailSubject = request.getParameter("mailSubject");
                String mailMsg = request.getParameter("mailMsg");
                if (mailMsg == null) {
                    if ("PUBLISH".equals(schProps.getProperty("sendtype"))) {
                        schProps.setProperty("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes4"));
                    } else {
                        schProps.setProperty("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes5"));
                    }
                } else {
                    schProps.setProperty("mailMsg", mailMsg);
                }
                if (mailSubject == null) {
                    schProps.setProperty("mailSubject", NmsUtil.GetString("webclient.admin.schedulerep.mailsub"));
                } else {
                    schProps.setProperty("mailSubject", mailSubject);
                }
                if (isBusinessHour != null && isBusinessHour.equals("true") && businessRuleID != null) {
                    schProps.setProperty("isBusinessHour", "true");
                    schProps.setProperty("businessRuleID", businessRuleID);
                }
                if(bView!= null && !bView.equals("All Devices")){
                        schProps.setProperty("isBusinessView", "true");
                        schProps.setProperty("BusinessView", bView + "_bv");
                }
                if(logicalGroup!= null && !logicalGroup.equals("All Devices")){
                        schProps.setProperty("isLogicalGroup", "true");
                        schProps.setProperty("LogicalGroup", logicalGroup);
                }
                if(site!= null && !site.equals("0")){
                        schProps.setProperty("site", site);
                }
                ArrayList repList = new ArrayList();
                Properties repDetails = null;
                if (reportID != null) { //No I18N
                    repDetails = getReportDetails(reportID);
                    repList.add(repDetails.getProperty("ReportName")); //No I18N
                    schProps.setProperty("reportType", "2"); //No I18N
                }
                else{
                	repDetails = new Properties(); //No I18N
                }
                setTimeAndRange(request, schProps, repDetails);

                String scheduleType = request.getParameter("scheduleRepType"); //No I18N
                if (scheduleType != null) {
                    Properties tempProp = new Properties();
                    String[] requestParams = {"name", "graphName", "Instance", "oid", "chartType", "id", "domainRange", "snapshot", "requestid", "listCategory", "listComponent"};
                    for (int i = 0; i < requestParams.length; i++) {
                        if (request.getParameter(requestParams[i]) != null && request.getParameter(requestParams[i]).length() > 0) {
                            if (i < 2) //for decoding name and graphName 
                            {
                                schProps.setProperty(requestParams[i], URLDecoder.decode(request.getParameter(requestParams[i]), "UTF-8"));
                            } else {
                                schProps.setProperty(requestParams[i], request.getParameter(requestParams[i]));
                            }
                        }
                    }
                    if (scheduleType.equals(String.valueOf(3))) {
                        schProps.setProperty("reportType", "3");
                        schProps.setProperty("availPeriod", request.getParameter("domainRange"));
                        if (request.getParameter("elementID") != null && (request.getParameter("elementID").length() != 0)) {
                            schProps.setProperty("isBusinessView", "false");
                            schProps.setProperty("isLogicalGroup", "false");
                            schProps.setProperty("moID", request.getParameter("elementID"));
                        } else {
                            String dataType = request.getParameter("id");
                            if (dataType != null && dataType.length() > 0) {
                                schProps.setProperty("dataType", dataType);
                                request.setAttribute("onlyPDF", "true");
                            }
                            updateCategoryAndBview(request, schProps);
                            updateCategoryAndLogicalGroup(request, schProps);
                            schProps.setProperty("moID", "0");
                        }
                    } else if (scheduleType.equals(String.valueOf(2))) {
                        updateCategoryAndBview(request, schProps);
                        updateCategoryAndLogicalGroup(request, schProps);
                    }
                    String moName = request.getParameter("name");
                    if (moName != null && moName.length() > 0) {
                        long moid = MODBUtil.getInstance().getMoID(moName);
                        if (moid > 0) {
                            schProps.setProperty("moID", moid + "");
                        }
                    }
                    schProps.setProperty("reportType", scheduleType);
                    schReports.update(schProps, repList, false);
                    success = true;
                } else {
                    schReports.update(schProps, repList, false);
                    success = true;
                }

            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

        Map auditOperations = OpManagerServerUtil.auditOperations;
        if (success) {
        	params.resp.sendResponse(response,
            params.resp.generateResponse(NmsUtil.GetString("webclient.reports.schedule.success")));
            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.schedule.this"), scheduleName + " - " + NmsUtil.GetString("webclient.api.schedulethis.success"), 3, null);  //No I18N
        } else {
        	params.resp.sendResponse(response,
            params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")));
            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.schedule.this"), scheduleName + " - " + NmsUtil.GetString("webclient.api.schedulethis.failure"), 1, null);  //No I18N
        }
    }

    public void getCompareDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return; 
		}
    	CompareDataUtil cdu = new CompareDataUtil();
    	HashMap toRet = new HashMap();
    	toRet.put("tableNames", cdu.getDataCompareTables());
    	params.resp.sendResponse(response, util.mapToJSON(toRet));
    }
   
    public void getCountComparisionDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return; 
		}
    	params.resp.sendResponse(response, util.mapToJSON(DiagnosticsApiUtil.getInstance().getCountComparisionMap()));
    }
    
    public void getDataComparisionDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return; 
		}
    	String tableName = request.getParameter("tablename");
    	String probeName = request.getParameter("probename");
    	String type = request.getParameter("type");
    	if(tableName == null) {
			params.resp.prop.put("params", "tablename");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
		if("".equals(tableName)) {
			params.resp.prop.put("params", "tablename");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
    	}
		if(probeName == null) {
			params.resp.prop.put("params", "probename");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
		if("".equals(probeName)) {
			params.resp.prop.put("params", "probename");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
    	}
		Map dataMap=DiagnosticsApiUtil.getInstance().getDataComparisionMap(tableName,probeName);
		if(dataMap.get("message")==null && type != null && type.equalsIgnoreCase("Export")){
			XLUtil xlUtil= new XLUtil();
			String returnFile = "temp" + File.separator + tableName + ".xlsx";
			Map dataMap1= new HashMap();
			dataMap1.put(tableName, dataMap);
			boolean isSuccess=isInsideFolder(NmsUtil.AIM_ROOT + "temp", NmsUtil.AIM_ROOT + returnFile) && xlUtil.createXLFile(dataMap1, NmsUtil.AIM_ROOT + returnFile, response);
			dataMap.clear();
			if(isSuccess){
			dataMap.put("fileName", returnFile);
			}
			else{
				dataMap.put("message", "Error occured while creating file");
			}
		}
		params.resp.sendResponse(response,util.mapToJSON(dataMap));
    }
    
    private boolean isInsideFolder(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    public String getCalendarDateString() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String tmp = cal.get(Calendar.MINUTE)+"" + "-" + cal.get(Calendar.HOUR_OF_DAY)+""+"-"+cal.get(Calendar.DATE)+""+"-"+(cal.get(Calendar.MONTH) + 1)+""+"-"+cal.get(Calendar.YEAR)+"";
        return tmp;
    }
    
    private Properties getInterfaceGraphData(String deviceName) {
        Properties tempProp = new Properties();
        Properties p = new Properties();
            tempProp.setProperty("AgentName", deviceName); //No I18N
            tempProp.setProperty("PolledDataName", "stat"); //No I18N            	
                tempProp.setProperty("OID", "2.2.1.16"); //No I18N
                try {
                    p = RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
                } catch(Exception e) {
                	OpManagerLogger.printLog(4,  " Unable to get Asset Details for "+deviceName);
                }
        return p;
    }
    
    public void deleteReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
    		params.resp.sendResponse(response,getResponseData(params.resp, 5050));
    		return;
    	}    	
    	String isFavRep = request.getParameter("isFavRep");
        String reportID = request.getParameter("reportID");
    	if(reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
    	if("".equals(reportID) || !util.isNumber(reportID)) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
    	}
    	if (isFavRep == null) {
			params.resp.prop.put("params", "isFavRep");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
    	}
    	boolean status = false;
        try {
            if("true".equals(isFavRep)) {
                String userId = (String) request.getSession().getAttribute("userId");
                DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "USERID"), new Long(userId), 0).and(new Column("MyFavouriteReports", "ID"), new Long(reportID), 0));//No i18N
            } else {
            	DataAccess.delete(new Criteria(new Column("ReportDefinition", "ID"), new Long(reportID), 0));//No i18N            	
            }
            status = true;
        } catch (DataAccessException dae) {
            status =  false;
            dae.printStackTrace();
        }
		if(status) {
			params.resp.sendResponse(response,new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.delete.success"))).toString());
		}
		else {
			params.resp.sendResponse(response,new JSONObject().put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
		}
    }
}
