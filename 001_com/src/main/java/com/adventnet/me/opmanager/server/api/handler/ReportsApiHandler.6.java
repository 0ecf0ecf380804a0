package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DeviceInventory;
import com.adventnet.me.opmanager.server.reports.DiskSpaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.DOCXUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ReportsApiHandler extends DefaultAPIHandler{
	
	private void updateTime(ReportParams params,HttpServletRequest request,String show,String time,String timeWindow)
	{
		params.initializeTimeObject();
		Date dt1 = new Date();
		Date dt2 = new Date();
		if (show != null && show.equals("Show Report")) {
			try {
				dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1,request.getParameter("startTime"),request.getParameter("startHour"));
				dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2,request.getParameter("endTime"),request.getParameter("endHour"));
				params.parameterMap.put("time", time);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			params.parameterMap.put("time", time);
		}
		else if(time != null && !time.equals("")){
			dt1.setDate(dt1.getDate()-1);
			HashMap dates = ReportUtil.getInstance().getDates(time);
			dt1 = new Date(Long.parseLong((String) dates.get("StartTime")));
			dt2 = new Date(Long.parseLong((String) dates.get("EndTime")));
			params.parameterMap.put("time", time);
		}
		else{
			dt1.setDate(dt1.getDate()-1);
		}
		if(timeWindow == null || timeWindow.equals("") || timeWindow.equals("0-24") || timeWindow.indexOf("-")==-1){
			//do nothing
		} else {
			try{
				Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			params.time.timeWindow = true;
			params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
			params.parameterMap.put("timeWindow",timeWindow);
		}
		if((request != null && request.getParameter("isBusinessHour") != null && request.getParameter("isBusinessHour").equals("true")) || (params.businessRuleID != null) ){
			params.time.timeWindow = true;
		}
        params.time.startTime = dt1.getTime();
        params.time.endTime = dt2.getTime();
	}
	
	/**
	 * Sets the range type and showOnly value on the report params.
	 * */
	public void updateRange(ReportParams params,HttpServletRequest request,int type,int showOnly)
	{
		params.initializeRange();
		params.range.type = type;
		params.range.showOnly = showOnly;			
	}
	private String generatePDF(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params,boolean sendMail){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName =  repName+ "_" + util.getDateString() + ".pdf";
	    String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName;
	    String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
	    PDFUtil pdfUtil = new PDFUtil();
	    try{
		    if(resp.pageDef.equals("overview")){
		    	pdfUtil.generateOverviewPDF((LinkedHashMap)params.request.getAttribute("Charts"),hdrMap,repName, fileName,NmsUtil.GetString(pageHdr));
		    }
		    else if(resp.pageDef.equals("vmreportspage")){
		    	pdfUtil.generateViMonitorPDF(resp, fileName);
		    }else if(resp.pageDef.equals("StorageSummary")) {
		    	pdfUtil.generatePDFForStorage(pageHdr,fileName,resp,hdrMap,false);
		    }
		    else 
		    {
		    	Element elmt = null;
		    	elmt = pdfUtil.getPDFRootElementForReport(reportName,resp);
		    	boolean imgReqd = false;
		    	if(resp.pageDef != null && (resp.pageDef.equals("cpuMem") || resp.pageDef.equals("diskUsageDetails")  || resp.pageDef.equals("diskUtilDetails")            ||(resp.headers.toString() != null && params.dataSource instanceof  DiskSpaceReports && resp.pageDef.equals("deviceList")))){
					imgReqd = true;
		    	}
		    	if (resp.additionalRespData != null) {
					Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS");
					if (skipColumns != null && skipColumns instanceof List) {
						pdfUtil.setSkipColumns((List)skipColumns);
					}
					Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS");
					if (skipHeaders != null && skipHeaders instanceof List) {
						pdfUtil.setSkipTableHeader((List)skipHeaders);
					}
					Object parentHeaders = resp.additionalRespData.get("parentHeaders");
					if (parentHeaders != null) {
						pdfUtil.parentHeaders = (List)parentHeaders;
					}
					if (resp.additionalRespData.get("ShowImage") != null) {
						imgReqd = true;
					}
		    	}
		    	if (params.dataSource instanceof DeviceInventory) {
		    		hdrMap.remove("time");
		    	}
		    pdfUtil.convertXML2PDF(NmsUtil.GetString(pageHdr),elmt,fileName,resp,hdrMap,imgReqd);
		    }
		    if(!sendMail){
		        util.saveFile(fileName, fName, request, response, "application/pdf");
		    }
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    return fileName;
	}
	private String generateXLS(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName =  repName+ "_" + util.getDateString() + ".xlsx";
	    String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName;
	    XLUtil xlUtil = new XLUtil();
	    try{
	    	String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
	    	if (resp.additionalRespData != null) {
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS");
				if (skipColumns != null && skipColumns instanceof List) {
					xlUtil.setSkipColumns((List)skipColumns);
				}
				Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS");
				if (skipHeaders != null && skipHeaders instanceof List) {
					xlUtil.setSkipTableHeader((List)skipHeaders);
				}
	    	}
	    xlUtil.createXLSFile(reportName,NmsUtil.GetString(pageHdr), fileName, resp, hdrMap);
	    util.saveFile(fileName, fName, request, response, "application/vnd.ms-excel");
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    return fileName;
	}
	private String generateDOCX(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName =  repName+ "_" + util.getDateString() + ".docx";
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName;
		DOCXUtil docxUtil = new DOCXUtil();
		try{
			String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
			if (resp.additionalRespData != null) {
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS");
				if (skipColumns != null && skipColumns instanceof List) {
					docxUtil.setSkipColumns((List)skipColumns);
				}
			}
			docxUtil.createDOCXFile(reportName,NmsUtil.GetString(pageHdr), fileName, resp, hdrMap);
			util.saveFile(fileName, fName, request, response, "application/msword");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
	
	public void getAuditReports(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception{
	    try{
	        APIResponse resp = params.resp;
	        String reportType = request.getParameter("ReportType");
	        if("APIAccess".equalsIgnoreCase(reportType)){
	            UserUtil userUtil = UserUtil.getInstance();
	            if(!userUtil.isUserAuthorized()){
	                resp.sendResponse(response, getResponseData(resp,5050));
	                return;
	            }
	            String userName = null;
	            List logList = APIAccessAuditUtil.getInstance().getAPIAccessLog(userName);
	            resp.sendResponse(response,util.listToJSON(logList));
	        }
	        else if("DataCollection".equalsIgnoreCase(reportType)){
	        	
	        }
	    }
	    catch(Exception ex){
	        ex.printStackTrace();
	    }
	}
	
	private String getBVDisplay(String bvName){
		String query = "select DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME AND ManagedGroupObject.NAME like ?";
		String displayName = "";
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			statement = NmsUtil.relapi.getConnection().prepareStatement(query);
			statement.setString(1, bvName);
			rs = statement.executeQuery();
			if(rs.next()){
				displayName = rs.getString("DISPLAYNAME");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null)
					rs.close();
				if(statement != null)
					statement.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return displayName;
	}
	
	public void getServerHealthReport(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception{
		String protocol = request.getParameter("protocol");
		String searchText = request.getParameter("searchText");
		if(protocol == null){
			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}else if("".equals(protocol)){
			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}else{
			APIUtil raUtil = APIUtil.getInstance();
			Properties prop = new Properties();
			prop.put("consecutiveTime", OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_CONSECUTIVE_TIME"));
			prop.put("reportData", raUtil.getServerHealthReport(protocol, searchText));
			params.resp.sendResponse(response, util.mapToJSON(prop));
		}
	}
	
	public void updateConsecutiveTime(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception{
		String consecutiveTime =  request.getParameter("consecutiveTime");
		if(consecutiveTime == null){
			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}else if(("".equals(consecutiveTime)) || (!this.util.isNumber(consecutiveTime))){
			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}else{
			APIUtil util = APIUtil.getInstance();
			boolean status = util.updateConsecutiveTime(consecutiveTime);
			if(status){
				params.resp.sendResponse(response,new JSONObject().put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.success"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());
			}else{
				params.resp.sendResponse(response,new JSONObject().put("error", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.failure"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());
			}
			return;
		}
	}
	
	private String getResponseData(APIResponse resp,int respCode){
		String msg = null;
		switch (respCode) {

		case 5003:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
			break;
		case 7001:
            msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATESUCCESS"), resp.prop.get("param"));
            break;
        case 7002:
            msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATEFAILED"), resp.prop.get("param"));
			
            break;
		case 5009:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
			break;
		case 5050:
		{
			msg = NmsUtil.GetString("webclient.general.noprivilege");
			return resp.getErrorResponse(respCode, msg);
		}
		}
		return msg;
	}
	
	public void sendReportInMail(Properties mailServerProps,HttpServletRequest request,String attachment)throws Exception{
		String temp = "";
		String fromEmailId= request.getParameter("fromEmailid");
		String toEmailIds[];
		String emailSubject = "";
		String message = (temp = request.getParameter("message")) != null ?  temp : NmsUtil.GetString("webclient.reports.default.mailmessage");
		StringTokenizer toEmailIds1 = new StringTokenizer(request.getParameter("toEmailid"), ",");
	
		int numberOfToIds = toEmailIds1.countTokens();
		toEmailIds = new String[numberOfToIds];
		
		for (int i = 0; i < numberOfToIds; i++) {
		    toEmailIds[i] = toEmailIds1.nextToken(); 
		}
		try{
		    if(request.getParameter("encodeURIString") != null && request.getParameter("encodeURIString").equals("true")){
                if(request.getParameter("emailSubject")==null){
                    emailSubject=NmsUtil.GetString("webclient.reports.default.mailsubject");
                }
                else {emailSubject = URLDecoder.decode(request.getParameter("emailSubject"), "UTF-8");}
                if(request.getParameter("message")==null){
                    message=NmsUtil.GetString("webclient.reports.default.mailmessage");
                }
                else {message=URLDecoder.decode(request.getParameter("message"),"UTF-8");} 
            }
            else {
                if(request.getParameter("emailSubject")==null){
					emailSubject=NmsUtil.GetString("webclient.reports.default.mailsubject");
				}
				else {emailSubject = new String(request.getParameter("emailSubject").getBytes("iso-8859-1"),"utf-8");}
				if(request.getParameter("message")==null){
					message=NmsUtil.GetString("webclient.reports.default.mailmessage");
				}
				 else {message=new String(request.getParameter("message").getBytes("iso-8859-1"),"utf-8");}
            }
        }
        catch(Exception e){
		}
		
		OpManagerUtil.getInstance().sendMail(message, null, null, null, emailSubject, toEmailIds, fromEmailId,attachment);
		try{
            if(AttachmentSecurityUtil.isEnabled) {
    		    String passwordmailSubject = NmsUtil.GetString("webclient.pii.attachemnet.send.email.subject");
    		    String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
    		    String passwordmailmessage = MessageFormat.format(NmsUtil.GetString("webclient.pii.attachemnet.send.email.message"),new File(attachment).getName(),password);
    		    OpManagerUtil.getInstance().sendMail(passwordmailmessage, null, null, null, passwordmailSubject, toEmailIds, null,null);
    		}
        }
        catch(Exception e){
            e.printStackTrace();
        }
	}
	
	
	private   Properties getGraphProperties(Properties dataProps){
		
		Properties newProp = new Properties();
		
		ArrayList graphProps = new ArrayList();
		Properties pidVsPDProps = new Properties();
		
		Enumeration en = dataProps.keys();
		while(en.hasMoreElements())
		{
			String name = (String) en.nextElement();
			Properties eachProp = (Properties) dataProps.get(name);
			
			Properties prop = new Properties();
			
			prop.setProperty("name", eachProp.getProperty("name"));
			prop.setProperty("oid", eachProp.getProperty("oid"));
			prop.setProperty("dispName", eachProp.getProperty("DISPLAYNAME"));
			prop.setProperty("policyName", eachProp.getProperty("policyName"));
			prop.setProperty("protocol", eachProp.getProperty("Protocol"));
			prop.setProperty("id", eachProp.getProperty("id"));
			
			graphProps.add(prop);
			
			pidVsPDProps.put(eachProp.getProperty("id"), prop);
		
		}
		
		Properties statProp = new Properties();
		statProp.setProperty("name", "stat");
		statProp.setProperty("oid", "2.2.1.16");
		statProp.setProperty("dispName", NmsUtil.GetString("Response Time"));
		statProp.setProperty("policyName", "stat");
		statProp.setProperty("protocol", "SNMP");
		statProp.setProperty("id", "stat");
	
		graphProps.add(statProp);
		
		pidVsPDProps.put("stat", statProp);
			
		newProp.put("graphProps", graphProps);
		newProp.put("pidVsPDProps", pidVsPDProps);
		
		return newProp;
	}
	
}
