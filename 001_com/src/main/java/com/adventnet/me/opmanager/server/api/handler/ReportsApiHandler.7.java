package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler{

    private void populateScheduleProps(HttpServletRequest request, Properties schProps) {
        String schFreq =  request.getParameter("schFreq");
        schProps.setProperty("scheduleFrequency",schFreq);
        if(schFreq != null && schFreq.equals("Daily")) {
            schProps.setProperty("hours",request.getParameter("Hours"));
            schProps.setProperty("minutes",request.getParameter("Minutes"));
        }else if(schFreq != null && schFreq.equals("Weekly")) {
            schProps.setProperty("hours",request.getParameter("Hours"));
            schProps.setProperty("minutes",request.getParameter("Minutes"));
            String days = request.getParameter("daysSelected");
            schProps.setProperty("dayOfTheWeek",days);
        }else if(schFreq != null && schFreq.equals("Monthly")){
            schProps.setProperty("hours",request.getParameter("Hours"));
            schProps.setProperty("minutes",request.getParameter("Minutes"));
            schProps.setProperty("dayOfTheMonth",request.getParameter("Day"));
            String months = request.getParameter("monthsSelected");
            schProps.setProperty("monthOfTheYear",months);
        }
        String sendtype = (request.getParameter("Sendtype")==null)?"EMAIL":request.getParameter("Sendtype");
        schProps.setProperty("sendtype",sendtype);
        String reportFormat = (request.getParameter("ReportFormatType")==null)?"PDF":request.getParameter("ReportFormatType");
        schProps.setProperty("reportFormat",reportFormat);
        if (sendtype.equals("EMAIL"))
            schProps.setProperty("emailIDs",request.getParameter("Emailto"));
        else
            schProps.setProperty("publishIds",request.getParameter("Publishto"));
    }

    private void setTimeAndRange(HttpServletRequest request, Properties schProps, Properties repDetails) {

        String domainRange = request.getParameter("domainRange");
        if(domainRange == null || domainRange.equals("")) {
            domainRange = repDetails.getProperty("TimePeriod");
        }
        domainRange = (domainRange==null)?"Today":domainRange;
        schProps.setProperty("TimePeriod",domainRange);

        String timeWindow = request.getParameter("timeWindow");
        timeWindow =(timeWindow!=null && !timeWindow.equals("") )?timeWindow:"0-24";
        int index;
        String timewindowStr = (String)(((index=ReportUtil.timeWindowsDisplay.indexOf(timeWindow))!= -1)?ReportUtil.timeWindows.get(index):timeWindow);

        //Range type: Shdbe 0(All),1(Top N),2(Bottom)

        String range = "All";
        String rangeType = (request.getParameter("RangeType") != null) ? request.getParameter("RangeType") : repDetails.getProperty("RangeType");
        String rangeValue = (request.getParameter("RangeValue") != null) ? request.getParameter("RangeValue") : repDetails.getProperty("RangeValue");
        if(rangeType != null && rangeValue != null) {
            int typeInt = Integer.parseInt(rangeType);
            if(typeInt ==0) {
                range = "All";
            } else {
                range = ((typeInt==1)?"Top":"Bottom")+" "+ rangeValue;
            }
        }
        schProps.setProperty("Range", range);
        schProps.setProperty("TimeWindow", timewindowStr);

    }

    private void updateCategoryAndBview(HttpServletRequest request, Properties schProps) {

        if(request.getParameter("category") != null && !request.getParameter("category").equals("12")) {
            schProps.setProperty("DeviceOption","CATEGORY");
            schProps.setProperty("selectedCategory",request.getParameter("category"));
        }

        if(request.getParameter("site") != null && !request.getParameter("site").equals("0"))
            schProps.setProperty("selectedSite",request.getParameter("site"));

        String bview = request.getParameter("bview");
        if(bview != null && bview.trim().length()>0) {
            schProps.setProperty("isBusinessView","true");
            schProps.setProperty("BusinessView",bview);
        } else {
            schProps.setProperty("isBusinessView","false");
        }
    }

    private void updateCategoryAndLogicalGroup(HttpServletRequest request, Properties schProps) {

        if(request.getParameter("category") != null ) {
            schProps.setProperty("DeviceOption","CATEGORY");
            schProps.setProperty("selectedCategory",request.getParameter("category"));
        }

        if(request.getParameter("site") != null && !request.getParameter("site").equals("0"))
            schProps.setProperty("selectedSite",request.getParameter("site"));

        String logicalGroup = request.getParameter("logicalGroup");
        if(logicalGroup != null && logicalGroup.trim().length()>0) {
            schProps.setProperty("isLogicalGroup","true");
            schProps.setProperty("LogicalGroup",logicalGroup);
        } else {
            schProps.setProperty("isLogicalGroup","false");
        }
    }

    private Properties getReportDetails(String reportID) throws DataNotFoundException {
        Properties repProps = new Properties();
        repProps.setProperty("reportType", "2");

        Row defRow = null, tempRow;
        DataObject repDO;

        try {
            SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
            sqi.addSelectColumn(new Column("ReportDefinition", "*"));
            sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
            sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
            sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
            sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
            sqi.addSelectColumn(new Column("ReportType", "*"));
            sqi.addSelectColumn(new Column("ReportDataSource", "*"));
            sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
            sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"), new Column("CategoryDefinition", "CATEGORYID"), 0), 1));
            sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
            sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
            sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
            sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, 1));
            sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, 1));
            sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), reportID, 0));

            repDO = DataAccess.get(sqi);
            defRow = repDO.getRow("ReportDefinition");
            if (defRow == null)
                throw new DataNotFoundException();

            tempRow = repDO.getRow("ReportDefaultCategory", defRow);
            repProps.put("ReportName", defRow.get("NAME"));

            if ((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null)
                repProps.setProperty("TimePeriod", util.getTimeListDisplayValue(tempRow.get("TIMEPERIOD").toString()));

            //Set RangeType and RangeValue.
            if (((Boolean) defRow.get("RANGEBASED")).booleanValue()) {
                if ((tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null) {
                    int type = Integer.parseInt(tempRow.get("RANGETYPE").toString());
                    String rangeVal = ((type == 0)?NmsUtil.GetString("All"):((type == 1)?NmsUtil.GetString("Only Top"):NmsUtil.GetString("Only Bottom")));
                    repProps.setProperty("RangeType",tempRow.get("RANGETYPE").toString());
                    repProps.setProperty("RangeValue",rangeVal);
                }
            }
        } catch (Exception dae) {
            throw new DataNotFoundException(dae);
        }
        return repProps;
    }

	public void getAuditReportFilters(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(FrameworkUtil.isOPM && FrameworkUtil.getProductContext() == 1) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		} else if(ITOMAAAUtil.checkUserPermission("operatorAccess")) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		 String deviceName = request.getParameter("deviceName");
		 String deviceSnapshotType = request.getParameter("deviceSnapshotType");

			List<String> productFilters = new ArrayList<String>();
			List<String> moduleFilters = new ArrayList<String>();
			if(deviceName != null){
				 OpManagerObject obj = util.getMO(deviceName);
				 if(obj != null){
					 Properties moProps = obj.getProperties();
					 String parentCategory = dbUtil.getParentCategory(moProps.getProperty("category"));
					 parentCategory = parentCategory != null ? parentCategory : moProps.getProperty("category");
					 String vendor = OIDDataUtil.getInstance().getVendorName(deviceName);
					 moduleFilters.add("notification");
					 moduleFilters.add("alarms");
					 if(OpManagerUtil.getInstance().isWinServer() && "Microsoft".equalsIgnoreCase(vendor)){
						moduleFilters.add("eventlog");
                        moduleFilters.add("filefoldertemplate");
						moduleFilters.add("windowsservice");
					 }
					 if(!AuditUtil.getInstance().getFilterCategories().contains(parentCategory)){
						 moduleFilters.add("processtemplate");
					 }

					 productFilters.add("opmanager");
					if(NmsUtil.isNetFlow || "FlowDevice".equalsIgnoreCase(deviceSnapshotType) || "FlowWLC".equalsIgnoreCase(deviceSnapshotType) || AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)) {
						 moduleFilters.add("nfa");
						 productFilters.add("nfa");
					 }
					 if(NmsUtil.isNCM || "ConfigDevice".equalsIgnoreCase(deviceSnapshotType) ||AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)){
						 moduleFilters.add("ncm");
						 productFilters.add("ncm");
					 }
				 }
			}
			if(NmsUtil.isNetFlow){
				productFilters.add("general");
				productFilters.add("nfa");
				productFilters.add("ncm");
			}
			if(NmsUtil.isFWA){
				productFilters.add("general");
				productFilters.add("fwa");
			}
			if(NmsUtil.getServerRole() == 1){
				productFilters.add("general");
				productFilters.add("opmanager");

				moduleFilters.add("workflow");
				moduleFilters.add("script");
				moduleFilters.add("discovery");
				moduleFilters.add("alarmsuppression");
                moduleFilters.add("filefoldertemplate");
				moduleFilters.add("tools");
				moduleFilters.add("url");
				moduleFilters.add("hardware"); //No I18N
				moduleFilters.add("dowtimescheduler");
				moduleFilters.add("ruleengine");
				moduleFilters.add("windowsservice");
				moduleFilters.add("servicemonitor");
				moduleFilters.add("rdpSettings");
				moduleFilters.add("performancemonitors");
				moduleFilters.add("processtemplate");
			}

			HashMap filterOptions = new HashMap();
			filterOptions.put("modulesList", AuditUtil.getInstance().getModulesGroupsAndValues(productFilters,moduleFilters));
			filterOptions.put("timeList", AuditUtil.getInstance().getTimeListValues());
			params.resp.sendResponse(response, util.mapToJSON(filterOptions));

	}

	public void getAuditReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			Map repProp = new LinkedHashMap();
			String devicesMOID = request.getParameter("devicesMOID");
			String startIndex = request.getParameter("fromIndex"); //No I18N
			String endIndex = request.getParameter("toIndex"); //No I18N
			String viewLength = request.getParameter("viewLength"); //No I18N
			request.getParameter("pageNumber");//No I18N

			repProp.put("fromIndex", startIndex); //No I18N
			repProp.put("toIndex", endIndex); //No I18N

			String[] modulesArr = null;
			String modules = request.getParameter("modules"); //No I18N
			if(modules != null && !"".equals(modules)){ //No I18N
				modulesArr = modules.split(",");//No I18N
			}


			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH"); //No I18N
			String startDate = request.getParameter("startDate"); //No I18N
			String endDate = request.getParameter("endDate"); //No I18N
			long start=0L,end=0L;
			if(startDate != null && endDate != null && !startDate.trim().equals("") && !endDate.trim().equals("")){ //No I18N
				start = df1.parse(startDate).getTime();
				end = df1.parse(endDate).getTime();
			}else{
				end = System.currentTimeMillis();
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				start = dt.getTime();// for default start date
				startDate = df1.format(dt.getTime());
				endDate = startDate;
			}
			repProp.put("fromDate", ReportUtil.getInstance().formatDefaultTime(start));
			repProp.put("toDate", ReportUtil.getInstance().formatDefaultTime(end));

			Long userID = Long.parseLong((String)request.getSession().getAttribute("userId"));
			String userName = (String)request.getSession().getAttribute("userName");
			AuditUtil au = AuditUtil.getInstance();
			boolean isMSSql = PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL");
			String auditQryTemplate = au.getAuditQueryTemplate(start, end,modulesArr,devicesMOID,startIndex,endIndex,viewLength,isMSSql);
			String completeQuery = au.getCompleteQuery(auditQryTemplate,start, end,startIndex,endIndex,viewLength,isMSSql,true);
			boolean isCustomerLogin = Boolean.FALSE;
			if(UserUtil.getInstance().isCustomerLogin(userID)){
				completeQuery = au.getCompleteQuery(auditQryTemplate,start, end,startIndex,endIndex,viewLength,isMSSql,true,userName);
				isCustomerLogin = Boolean.TRUE;
			}

			if(completeQuery == null){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable"))); //No I18N
				return;
			}
			repProp.put("auditDataCount", new Long(au.getAuditDataCount(completeQuery)));

			String auditDataQuery = "";
			if(isCustomerLogin){
				auditDataQuery = au.getCompleteQuery(auditQryTemplate,start, end,startIndex,endIndex,viewLength,isMSSql,false,userName);
			}else{
				auditDataQuery = au.getCompleteQuery(auditQryTemplate,start, end,startIndex,endIndex,viewLength,isMSSql,false);
			}
			List auditData = au.getAuditData(auditDataQuery);
			if(auditData.isEmpty()){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable"))); //No I18N
				return;
			}
			repProp.put("auditData", au.getAuditData(auditDataQuery));
			params.resp.sendResponse(response, util.mapToJSON(repProp));
		}catch(Exception e){
			e.printStackTrace();
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.exceptionmsg"))); //No I18N
		}
	}
	public void getNPCriteria(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if(deviceName == null){
			if(!UserUtil.getInstance().isAdminUser()){
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}else{
			if(UserUtil.getInstance().isCustomerLogin(util.getUserId())){
				if(!APIDBUtil.getInstance().isAuthorised(deviceName)){
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
		}
		String profileName = request.getParameter("profileName");
		Map criteriaMap = getCriteria(deviceName,profileName);
		params.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}

}
