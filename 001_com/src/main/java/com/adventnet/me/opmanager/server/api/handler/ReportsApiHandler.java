/*
 * Serves the reports part of the web API. Each public handler receives APIRequestParams plus the
 * servlet request and response. It checks the caller's permissions through ITOMAAAUtil, validates
 * parameters, and reads or writes report tables through DataAccess. It then answers either with
 * JSON sent through params.resp.sendResponse, or by placing a payload under "reportsDataList" in
 * params.resp.prop and calling getReportsDataResponse. getReportsData is the central path: it
 * loads a ReportDefinition with its default rows, lets request parameters override them inside a
 * ReportParams, has the report's data source generate the data, and then returns it or exports it
 * as PDF, XLS, DOCX or mail. The create and copy handlers build every row of a new report in one
 * WritableDataObject keyed by an ID from getReportWidgetID, and store it with a single
 * DataAccess.add.
 */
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
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.Iterator;
import java.util.List;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.EncryptPDF;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareInformationReport;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import java.util.StringTokenizer;
import java.util.TreeSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import java.sql.ResultSet;
import java.util.TreeMap;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.reports.DeviceInventory;
import com.adventnet.me.opmanager.server.reports.DiskSpaceReports;
import com.adventnet.me.opmanager.server.util.DOCXUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Enumeration;
import org.w3c.dom.Element;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.PureServerUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import com.adventnet.db.api.RelationalAPI;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import java.util.logging.Level;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.vservers.reports.VMReportProps;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.nms.topodb.SnmpInterface;
import org.json.JSONArray;

/**
 * Extends DefaultAPIHandler, which supplies the util and dbUtil helpers used throughout; neither
 * is declared in this class. Apart from namePattern, every field is a static final constant, so
 * handlers keep no per-request state in fields and work only on their arguments and locals.
 */
public class ReportsApiHandler extends DefaultAPIHandler {

	/**
	 * Codes 1 to 4 for the report kind. The groups below reuse the same small integers with other
	 * meanings: 3 is RESPONSE here, but EXCHANGE, DISK_UTIL, OUT_UTIL or RESP_SERVICE in the other
	 * groups. A code must always be read together with the group it belongs to.
	 */
	static final int PERFORMANCE = 1;
	static final int AVAILABILITY = 2;
	static final int RESPONSE = 3;
	static final int INVENTORY = 4;	

	/**
	 * Performance report sub-kinds. getGraphID switches on the literal values 3, 4 and 5, which
	 * match EXCHANGE, MSSQL and AD here and select the exchangeMon, mssqlMon and adMon request
	 * parameters. Every other value, CPUMEM and PERFMON included, reads perfMon.
	 */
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
	
	/**
	 * Layout codes for how a report is shown. DEFAULT holds 0, which lies outside the 1 to 3 range
	 * used by SUMMARY, TABULAR and GROUP_BY.
	 */
	static final int SUMMARY = 1;
	static final int TABULAR = 2;
	static final int GROUP_BY = 3;
	static final int DEFAULT = 0;
    /**
     * Matches any one of backslash, slash, colon, asterisk, question mark, double quote, backtick,
     * angle brackets, pipe, ampersand, semicolon, percent, hash or comma. Callers use find(), so a
     * single such character anywhere rejects the name: "CPU/Memory" is refused and "CPU Memory"
     * passes. The compiled Pattern is shared by all calls, and each caller builds its own Matcher
     * from it.
     */
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
    
    /**
     * Answers {"showAllSites": true|false}, taken from the REPORT_ALLSITES system setting.
     * Boolean.valueOf is true only for "true" in any letter case, so a missing setting or any
     * other text reports false. A caller for whom checkUserPermission("bvRestricted") returns true
     * gets the 5050 no-privilege error instead, as in most handlers below.
     */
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

    /**
     * Stores showAllSites as REPORT_ALLSITES through updateSystemSettings. A missing parameter
     * answers 5003 and an empty one answers 5009. The text is written as given, so any value other
     * than "true" in any case later reads back as false through getReportSettings.
     */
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

    /**
     * Creates a report schedule, or rewrites one when toModify is "true". Every schedule option
     * from the request is collected into schProps, the report name from reportID is added when
     * present, and schProps is handed to ScheduleReports.update together with the list of report
     * names. The outcome is both answered and audited. Any exception while building or saving
     * gives the generic failure answer instead of being thrown.
     */
    public void scheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
    		params.resp.sendResponse(response,getResponseData(params.resp, 5050));
    		return;
    	}    	
    	// reportID is read before validation but used only inside the try. There, an ID that
    	// matches no report makes getReportDetails throw, which turns into the failure answer.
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
        // The character check and the duplicate-name check are both skipped when toModify is
        // "true", so an existing schedule can be saved again under its own name.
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

                // Every later step writes into this one Properties object, and a key set later
                // overwrites an earlier one. This matters for moID, reportType, isBusinessView and
                // isLogicalGroup, which can each be set more than once below.
                Properties schProps = new Properties();
                schProps.setProperty("scheduleName", scheduleName);
                // Must run before the mail message default below, because it sets sendtype and
                // that default reads it.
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
                // Without a mailMsg parameter, the default text depends on the send type:
                // "PUBLISH" gets mailmes4 and any other type gets mailmes5. A supplied message is
                // kept as is, even when empty.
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
                // Business hours are recorded only for an exact "true" together with a
                // businessRuleID. Otherwise neither key is written and the schedule carries no
                // business-hour setting.
                if (isBusinessHour != null && isBusinessHour.equals("true") && businessRuleID != null) {
                    schProps.setProperty("isBusinessHour", "true");
                    schProps.setProperty("businessRuleID", businessRuleID);
                }
                // "All Devices" means no business view restriction and writes nothing. Any other
                // name is stored with a "_bv" suffix, so "Servers" is saved as "Servers_bv".
                if(bView!= null && !bView.equals("All Devices")){
                        schProps.setProperty("isBusinessView", "true");
                        schProps.setProperty("BusinessView", bView + "_bv");
                }
                // Unlike the business view, the logical group name is stored unchanged.
                if(logicalGroup!= null && !logicalGroup.equals("All Devices")){
                        schProps.setProperty("isLogicalGroup", "true");
                        schProps.setProperty("LogicalGroup", logicalGroup);
                }
                // Site "0" stands for no site filter and writes no key.
                if(site!= null && !site.equals("0")){
                        schProps.setProperty("site", site);
                }
                ArrayList repList = new ArrayList();
                Properties repDetails = null;
                // With a reportID, that report's name is the only entry of repList and reportType
                // becomes "2". Without one, repList stays empty and an empty repDetails is used
                // only to supply defaults.
                if (reportID != null) { //No I18N
                    repDetails = getReportDetails(reportID);
                    repList.add(repDetails.getProperty("ReportName")); //No I18N
                    schProps.setProperty("reportType", "2"); //No I18N
                }
                else{
                	repDetails = new Properties(); //No I18N
                }
                // Fills TimePeriod, TimeWindow and Range. Each falls back first to the report's
                // stored defaults in repDetails, then to "Today", "0-24" and "All".
                setTimeAndRange(request, schProps, repDetails);

                // Without scheduleRepType the schedule is saved with only the general options
                // gathered above.
                String scheduleType = request.getParameter("scheduleRepType"); //No I18N
                if (scheduleType != null) {
                    Properties tempProp = new Properties();
                    // The position in this array matters. Only indexes 0 and 1 (name and
                    // graphName) are URL-decoded, so "CPU%20Load" is stored as "CPU Load"; the
                    // other names are copied raw. Missing or empty parameters are skipped and
                    // leave no key.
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
                    // Type "3" is the availability branch. With an elementID the schedule targets
                    // that single object and clears the business view and logical group flags.
                    // Without one, dataType comes from id, category, site, view and group options
                    // are taken from the request, and moID is "0".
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
                            // Order matters here: both helpers set DeviceOption and
                            // selectedCategory, and the logical-group helper runs second, so its
                            // values win when both apply.
                            updateCategoryAndBview(request, schProps);
                            updateCategoryAndLogicalGroup(request, schProps);
                            schProps.setProperty("moID", "0");
                        }
                    } else if (scheduleType.equals(String.valueOf(2))) {
                        updateCategoryAndBview(request, schProps);
                        updateCategoryAndLogicalGroup(request, schProps);
                    }
                    // A device name that resolves to a positive MO ID overrides any moID set
                    // above, including the "0" from the availability branch. An unknown name,
                    // giving an ID of 0 or less, keeps the earlier value.
                    String moName = request.getParameter("name");
                    if (moName != null && moName.length() > 0) {
                        long moid = MODBUtil.getInstance().getMoID(moName);
                        if (moid > 0) {
                            schProps.setProperty("moID", moid + "");
                        }
                    }
                    // The request's scheduleRepType becomes the final reportType, replacing the
                    // "2" or "3" set earlier.
                    schProps.setProperty("reportType", scheduleType);
                    // Both branches call update with the same arguments and differ only in which
                    // keys schProps holds by then.
                    schReports.update(schProps, repList, false);
                    success = true;
                } else {
                    schReports.update(schProps, repList, false);
                    success = true;
                }

            } catch (Exception e) {
                // Reached on a failure from getReportDetails, URL decoding, update, or a null
                // parameter value. Properties.setProperty throws NullPointerException on a null
                // value. Every such failure produces the failure answer and audit below.
                success = false;
                e.printStackTrace();
            }

        // The two audits share the operation ID for "webclient.audit.schedule.this". They differ
        // only in the message key and in the third argument, 3 on success and 1 on failure.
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

    /**
     * Returns {"tableNames": ...} from CompareDataUtil. The request is refused with 5050 when the
     * caller has either the bvRestricted or the ncmRestricted permission; the count and data
     * comparison handlers below use the same gate.
     */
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
   
    /**
     * Returns the count comparison map from DiagnosticsApiUtil as JSON. It takes no parameters.
     */
    public void getCountComparisionDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return; 
		}
    	params.resp.sendResponse(response, util.mapToJSON(DiagnosticsApiUtil.getInstance().getCountComparisionMap()));
    }
    
    /**
     * Returns the data comparison for one table and probe. tablename and probename are both
     * required, with 5003 when missing and 5009 when empty. With type "Export" in any case and no
     * "message" in the result, the data is written to an .xlsx file under temp, and the answer
     * then holds only its relative fileName or an error message.
     */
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
		// A "message" entry in the result signals that no comparison data was produced, so export
		// is tried only when it is absent.
		Map dataMap=DiagnosticsApiUtil.getInstance().getDataComparisionMap(tableName,probeName);
		if(dataMap.get("message")==null && type != null && type.equalsIgnoreCase("Export")){
			XLUtil xlUtil= new XLUtil();
			// The client receives this relative path, "temp" plus separator plus the table name
			// and ".xlsx". AIM_ROOT is prefixed only where the file system is touched.
			String returnFile = "temp" + File.separator + tableName + ".xlsx";
			Map dataMap1= new HashMap();
			dataMap1.put(tableName, dataMap);
			// The && short-circuits, so createXLFile runs only after isInsideFolder accepts the
			// path. A tablename such as "../conf" resolves outside temp: nothing is written and
			// the error message is returned.
			boolean isSuccess=isInsideFolder(NmsUtil.AIM_ROOT + "temp", NmsUtil.AIM_ROOT + returnFile) && xlUtil.createXLFile(dataMap1, NmsUtil.AIM_ROOT + returnFile, response);
			// Clearing reuses the same map object, so an export answer carries only fileName or
			// message and not the table data itself.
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
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The target
     * must lie strictly below base: the separator appended to base stops a sibling such as
     * "temp2/x" from matching "temp", and base itself is rejected. getCanonicalPath may throw
     * IOException, which reaches the caller.
     */
    private boolean isInsideFolder(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Builds "minute-hour-day-month-year" from the current local time without zero padding. The
     * month gets 1 added because Calendar months start at 0. For minute 5, hour 9 and day 3 of the
     * third month, the string starts "5-9-3-3-".
     */
    public String getCalendarDateString() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String tmp = cal.get(Calendar.MINUTE)+"" + "-" + cal.get(Calendar.HOUR_OF_DAY)+""+"-"+cal.get(Calendar.DATE)+""+"-"+(cal.get(Calendar.MONTH) + 1)+""+"-"+cal.get(Calendar.YEAR)+"";
        return tmp;
    }
    
    /**
     * Asks RequestDispatcher, with request code 116, for the "stat" polled data of deviceName
     * under the fixed OID string. Any failure is logged and an empty Properties is returned, so
     * callers never receive null.
     */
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
    
    /**
     * Deletes either the caller's favourite entry or the report definition itself. reportID must
     * be present (5003) and numeric (5009), and isFavRep must be present. Only the exact value
     * "true" takes the favourite path; any other value, "false" and "no" alike, deletes the
     * ReportDefinition row with that ID. A DataAccessException gives the generic failure JSON.
     */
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
                // The user ID comes from the HTTP session, so a favourite can only be removed for
                // the logged-in user.
                String userId = (String) request.getSession().getAttribute("userId");
                // Both conditions must hold, the report ID and this session's user ID, so other
                // users' favourites of the same report stay.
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
			// Success and failure use different shapes: {"result":{"message":...}} versus
			// {"error":...}. The favourite handlers below answer in the same two shapes.
			params.resp.sendResponse(response,new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.delete.success"))).toString());
		}
		else {
			params.resp.sendResponse(response,new JSONObject().put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
		}
    }


/**
 * Report API actions on the current session user's favourites and on copying a report definition
 * into a new custom report.
 */
    /**
     * Marks a report as a favourite for the session user. A missing reportID answers 5003, an
     * empty or non-numeric one answers 5009.
     */
    public void addMyFavorite(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        final String reportID = request.getParameter(repString);

        if (reportID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(reportID) || !util.isNumber(reportID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        boolean status;
        try {
            // The fresh WritableDataObject holds only this row, so the add inserts exactly one
            // MyFavouriteReports row.
            DataObject toWrite = new WritableDataObject();
            Row favRow = new Row("MyFavouriteReports");
            favRow.set("ID", new Long(reportID));
            // The favourite is tied to the user ID stored in the session, not to any request
            // parameter.
            favRow.set("USERID", Long.valueOf(request.getSession().getAttribute("userId").toString()));
            toWrite.addRow(favRow);
            DataAccess.add(toWrite);
            status = true;
        } catch (DataAccessException dae) {
            // A failed write is logged and reported as a generic failure instead of being thrown.
            status = false;
            dae.printStackTrace();
        }

        if (status) {
            MessageProvider msgProvider = MessageProvider.getInstance();
            // After a successful change the reports action message is hidden, so it is only hidden
            // when the favourite was stored.
            msgProvider.hideMessageForAction("REPORTS_ACTION3");
            params.resp.sendResponse(response, new JSONObject()
                    .put("result", new JSONObject()
                            .put("message", NmsUtil.GetString("webclient.reports.addtofavorite"))).toString());
        } else {
            params.resp.sendResponse(response, new JSONObject()
                    .put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
        }
    }

    /**
     * Removes a favourite for the session user, with the same parameter checks and answers as
     * addMyFavorite.
     */
    public void removeMyFavorite(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        final String reportID = request.getParameter(repString);

        if (reportID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(reportID) || !util.isNumber(reportID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        boolean status;
        try {
            // Both the report ID and the session user must match, so only this user's favourite
            // row for the report is deleted.
            DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "ID"), new Long(reportID), 0)
                    .and(new Column("MyFavouriteReports", "USERID"), (String) request.getSession().getAttribute("userId"), 0));
            status = true;
        } catch (DataAccessException dae) {
            status = false;
            dae.printStackTrace();
        }

        if (status) {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("REPORTS_ACTION3");
            params.resp.sendResponse(response, new JSONObject()
                    .put("result", new JSONObject()
                            .put("message", NmsUtil.GetString("webclient.reports.removefromfavorite"))).toString());
        } else {
            params.resp.sendResponse(response, new JSONObject()
                    .put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
        }
    }

    /**
     * Creates a new custom report from an existing one, copying its definition and defaults and
     * applying the request's name, description and defaults.
     */
    public void copyReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String repString = "reportID";
        // originalID names the report whose definition flags, data source rows, additional
        // criteria and extra parameters are copied into the new report.
        final String originalID = request.getParameter(repString);
        final String repName = request.getParameter("repName");
        // A repFwdName of "notificationProfile" changes how the AddnlReportParams rows are built
        // further down.
        final String repFwdName = request.getParameter("repFwdName");
        // The duplicate-name check runs before the name format and reportID checks, so a taken
        // name is reported first.
        if(isReportPresent(repName)){
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
        	return; 
        }
        
        Matcher matcher = namePattern.matcher(repName);
        if(matcher.find()){
        	params.resp.sendResponse(response, new JSONObject().put("error", 
                    new JSONObject().put("message",
                    NmsUtil.GetString("webclient.reports.Reportname"))).toString());
        	return;
        }

        if (originalID == null) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(originalID) || !util.isNumber(originalID)) {
            params.resp.prop.put("params", repString);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        if (repName == null) {
            params.resp.prop.put("params", "repName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        List errList = new ArrayList();
        List invalidList = new ArrayList();
        String description = request.getParameter("description");
        String category = request.getParameter("category");
        // parseBoolean is true only for "true" in any case. A missing parameter counts as a
        // standard report, which is validated strictly below.
        Boolean isAdvancedReports = Boolean.parseBoolean(request.getParameter("isAdvancedReports"));

        // The type, data source and time and range flags of the copy always come from the original
        // report.
        DataObject origDO = getBaseDetails(Long.valueOf(originalID));
        Row origRow = origDO.getRow("ReportDefinition");

        DataObject toWrite = new WritableDataObject();
        Long repWidgetId = null;
        try {
            // The ID row is inserted by its own add call before any of the later checks. A request
            // rejected further down has therefore still consumed one ReportWidgetID row.
            repWidgetId = getReportWidgetID();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        Row defRow = new Row("ReportDefinition");
        defRow.set("ID", repWidgetId);
        defRow.set("NAME", repName);
        defRow.set("DESCRIPTION", description);
        defRow.set("TYPE", origRow.get("TYPE"));
        defRow.set("DATASOURCE", origRow.get("DATASOURCE"));
        defRow.set("TIMEBASED", origRow.get("TIMEBASED"));
        defRow.set("RANGEBASED", origRow.get("RANGEBASED"));
        toWrite.addRow(defRow);

        // The new ID is read back from the definition row so every dependent row below points to
        // the same report.
        Object id = defRow.get("ID");
        Row customRow = new Row("CustomReport");
        customRow.set("ID", id);
        toWrite.addRow(customRow);

        // The data source adds its own rows for the copy into toWrite, so they are written in the
        // same add as the definition.
        DataSourceHandler.getInstance().getDataSource(origRow.get("DATASOURCE")).copyAs(Long.valueOf(originalID), id, toWrite);

        // getRow with origRow as the reference returns the additional-criteria row joined to the
        // original definition, or null when it has none.
        Row origACRow = origDO.getRow("ReportAdditionalCriteria", origRow);
        if (origACRow != null) {
            Row acRow = new Row("ReportAdditionalCriteria");
            acRow.set("REPORTID", id);
            acRow.set("CRITERIABLOCK", origACRow.get("CRITERIABLOCK"));
            toWrite.addRow(acRow);
        }
        // For a notification profile the extra parameters come from the request (profileId,
        // deviceName), and non-empty values only. Otherwise every extra parameter of the original
        // is copied unchanged.
        if (repFwdName != null && repFwdName.equals("notificationProfile")) {
            String profileId = request.getParameter("profileId");
            String deviceName = request.getParameter("deviceName");
            if (profileId != null && !profileId.equals("")) {
                Row addProfNameRow = new Row("AddnlReportParams");
                addProfNameRow.set("ID", id);
                addProfNameRow.set("KEYCOLUMN", "profileId");
                addProfNameRow.set("VALUECOLUMN", profileId);
                toWrite.addRow(addProfNameRow);
            }
            if (deviceName != null && !deviceName.equals("")) {
                Row addDevNameRow = new Row("AddnlReportParams");
                addDevNameRow.set("ID", id);
                addDevNameRow.set("KEYCOLUMN", "deviceName");
                addDevNameRow.set("VALUECOLUMN", deviceName);
                toWrite.addRow(addDevNameRow);
            }
        } else {
            // The iterator yields only the AddnlReportParams rows joined to the original
            // definition row, so parameters of other reports are never copied.
            Iterator origIte = origDO.getRows("AddnlReportParams", origRow);
            while (origIte.hasNext()) {
                Row origAddnlRow = (Row) origIte.next();
                if (origAddnlRow != null) {
                    Row addCritRow = new Row("AddnlReportParams");
                    addCritRow.set("ID", id);
                    addCritRow.set("KEYCOLUMN", origAddnlRow.get("KEYCOLUMN"));
                    addCritRow.set("VALUECOLUMN", origAddnlRow.get("VALUECOLUMN"));
                    toWrite.addRow(addCritRow);
                }
            }
        }

        // A category of "0" means no default category row is written. A missing category is
        // collected as an error.
        if (!Integer.toString(0).equals(category)) {
            if (category == null) {
                errList.add("category");
            } else {
                Row cateRow = new Row("ReportDefaultCategory");
                cateRow.set("REPORTID", id);
                // The category is sent by name and stored by the ID that CategoryHandler maps it
                // to.
                cateRow.set("CATEGORYID", CategoryHandler.getInstance().getCategoryID(category));
                toWrite.addRow(cateRow);
            }
        }

        String bvName = request.getParameter("bview");
        // "All" means no business view restriction, so no row is written for it.
        if (bvName != null && !bvName.equals("All")) {//Business view specified
            if (bvName == null) {
                errList.add("bview");
            } else {
                Row bvRow = new Row("ReportDefaultBV");
                bvRow.set("REPORTID", id);
                // Both the business view's MO ID, resolved from its name, and the name itself are
                // stored.
                bvRow.set("MOID", MODBUtil.getInstance().getIdForMOName(bvName));
                bvRow.set("BVNAME", bvName);
                toWrite.addRow(bvRow);
            }
        }

        // Any non-null businessRuleID is stored as given, including an empty one.
        String businessRuleID = request.getParameter("businessRuleID");
        if (businessRuleID != null) {
            Row brRow = new Row("ReportDefaultBusinessRule");
            brRow.set("REPORTID", id);
            brRow.set("RULEID", businessRuleID);
            toWrite.addRow(brRow);
        }

        String logicalGroup = request.getParameter("logicalGroup");
        // "All" means no logical group restriction, so no row is written for it.
        if (logicalGroup != null && !logicalGroup.equals("All")) {
            if (logicalGroup == null) {
                errList.add("logicalGroup");
            } else {
                Row groupRow = new Row("ReportDefaultLogicalGroup");
                groupRow.set("REPORTID", id);
                // The logical group is stored only by the MO ID resolved from its name; the name
                // itself is not kept.
                groupRow.set("LOGICALGROUPID", MODBUtil.getInstance().getIdForMOName(logicalGroup));
                toWrite.addRow(groupRow);
            }
        }
        // Only for non-advanced reports on server role 1 is a site read. Site 0 writes no
        // ReportSettings row.
        if(!isAdvancedReports && NmsUtil.getServerRole() == 1) {
        	Long site = Long.valueOf(request.getParameter("site"));
        	if(site != 0l){
        		if (site == null) {
        			errList.add("site");
        		} else {
        			Row siteRow = new Row("ReportSettings");
        			siteRow.set("ID", id);
        			siteRow.set("CUSTOMERID", site);
        			toWrite.addRow(siteRow);
        		}
        	}
        }

        // Time-based reports need both time and timeWindow. Only the first one missing is
        // recorded.
        if ((Boolean) defRow.get("TIMEBASED")) {
            String time = request.getParameter("time");
            String timeWindow = request.getParameter("timeWindow");
            if (time == null) {
                errList.add("time");
            } else if (timeWindow == null) {
                errList.add("timeWindow");
            } else {
                Row timeRow = new Row("ReportDefaultTimePeriod");
                timeRow.set("REPORTID", id);
                timeRow.set("TIMEPERIOD", time);
                timeRow.set("TIMEWINDOW", timeWindow);
                toWrite.addRow(timeRow);
            }
        }

        // Range-based reports need numeric show and showOnly values. Missing ones go to errList,
        // empty or non-numeric ones to invalidList.
        if ((Boolean) defRow.get("RANGEBASED")) {
            final String showString = "show";
            String show = request.getParameter(showString);
            if (show == null) {
                errList.add(showString);
            } else if ("".equals(show) || !util.isNumber(show)) {
                invalidList.add(showString);
            }
            final String showOnlyString = "showOnly";
            String showOnly = request.getParameter(showOnlyString);
            if (showOnly == null) {
                errList.add(showOnlyString);
            } else if ("".equals(showOnly) || !util.isNumber(showOnly)) {
                invalidList.add(showOnlyString);
            }

            // The range row is added only when no error or invalid value has been collected so
            // far, including those from earlier sections.
            if (errList.isEmpty() && invalidList.isEmpty()) {
                // Example: show "1" and showOnly "10" store RANGETYPE 1 and RANGEVALUE 10, while
                // show "0" stores RANGETYPE 0 only.
                Integer range = Integer.valueOf(show);
                Row rangeRow = new Row("ReportDefaultRange");
                rangeRow.set("REPORTID", id);
                rangeRow.set("RANGETYPE", range);
                // A range type of 0 stores no RANGEVALUE, so showOnly is then ignored.
                if (range.intValue() != 0) {
                    rangeRow.set("RANGEVALUE", Integer.valueOf(showOnly));
                }
                toWrite.addRow(rangeRow);
            }
        }

        // Missing parameters (5003) take precedence over invalid ones (5009). For advanced reports
        // neither list blocks the write, and only the rows built so far are stored.
        if (!isAdvancedReports && !errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if (!isAdvancedReports && !invalidList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(invalidList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        // All rows collected in toWrite are added in one call, and the stored result is returned
        // in the success response.
        DataObject dObj = DataAccess.add(toWrite);
        // getSuccessResponse reads the new report's ID back from the ReportDefinition row in the
        // returned object.
        params.resp.sendResponse(response, getSuccessResponse(dObj));
    }



/**
 * This will handle all the Reports related API calls.
 **/
   
  /**
   * This method returns the reports Data to client.
   */
  public void getReportsData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	  // The method fills params.resp.prop and writes its answer at the very end, after the try.
	  // isEmail switches that last step from getReportsDataResponse to the mail result JSON.
	  // Permission refusals, the PDF, XLS and DOCX exports, and exports with no data return early
	  // and write their own answer. Any exception is printed, and the final step still runs with
	  // whatever prop holds.
	  boolean isEmail = false;
	  boolean isInterfaceReport=false;
	  JSONObject mailResp = new JSONObject();
	  // Set only when the report's headers are a List. After the try, the Min, Max and "Avg %"
	  // labels in this list are localized in place.
	  ArrayList headersVal=null;
	  String availabilityRange = null;
	  String userName=null;
	try {
	  String reportID = request.getParameter("reportID");
	// "Audit" is a pseudo report ID, not a number. It is served by ReportUtil.getAuditReportData
	// for the given moduleId, and the definition lookup below is skipped.
	if (reportID != null && reportID.equals("Audit")) {
		// Refused when FrameworkUtil.isOPM is set and the product context is 1. On an NCM
		// installation it is also refused when no deviceSnapshotType is given.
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
	// Whitespace is stripped from the dashboard range, so "Last 7 Days" arrives as "Last7Days". A
	// blank value leaves rparams.availabilityRange unset.
	availabilityRange = request.getParameter("availabilityDashboardRange");
	if (availabilityRange != null && !availabilityRange.trim().equals("")) {
		rparams.availabilityRange = availabilityRange.replaceAll("\\s","");
    }
	String isAvailabilityDashboard = request.getParameter("isAvailabilityDashboard");
	// Only a value that parses to true sets the flag; "false" or any other text leaves the field
	// at its default.
	if (isAvailabilityDashboard != null && !isAvailabilityDashboard.equals("")) {
		if(Boolean.valueOf(isAvailabilityDashboard)) {
			rparams.isAvailabilityDashboard=true;
		}
	}
	// reportID must be numeric from here on. A null or text value such as "abc" makes new Long
	// throw; the outer catch prints it and the answer is written without report data.
	rparams.reportID = new Long(reportID);
	rparams.parameterMap = new HashMap();
	// parameterMap starts as a copy of every request parameter, whose values are String arrays.
	// Later steps add keys holding Strings, Booleans and an Integer, so readers of this map must
	// not assume a single value type.
	rparams.parameterMap.putAll(request.getParameterMap());
	// A non-null user name triggers the business view access checks and the clearing of logical
	// group selections below.
	userName= APIUtil.getInstance().getUserName();
	if (userName!=null) {
		rparams.userName = userName;
	}
	
	// The USERID of the API key's owner. The favourites join uses it, so isFavourite reflects only
	// this user.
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
	// One query loads the definition with every optional default: category, business view, logical
	// group, range, time period, business rule, favourite, data source, extra parameters and site.
	// The rest of the method reads them from repDO without further lookups.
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
	// An unknown report ID yields no definition row. The bare Exception goes to the outer catch,
	// and the answer carries no report data.
	if(defRow == null) {
		throw new Exception();
	}
	// graphDispName is the localized title used for display. reportName keeps the stored key, and
	// the name comparisons below rely on that.
	String graphDispName = NmsUtil.GetString(defRow.get("NAME").toString());
	String reportName = defRow.get("NAME").toString();
	// Check for permission
	Long repDatasrcId = (Long) defRow.get("DATASOURCE");
		
	// The thread-local holds the API caller's properties. USERROLE is kept for the EMAIL check
	// near the end.
	Properties userProps = (Properties) APIThreadLocal.get();
	List<String> userRoles = (List<String>) userProps.get("USERROLE");
	// These datasource permission gates mirror the ones in getReportsList, so a report hidden from
	// the list is also refused when asked for by ID. Each refusal answers 5050 and returns before
	// any data is generated.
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
	 // Dashboard mode also turns on by title. This happens when no isAvailabilityDashboard
	 // parameter was sent, the localized title is "Devices Availability Dashboard", and dataType
	 // is absent or "1".
	 if ((isAvailabilityDashboard == null) && graphDispName.trim().equals("Devices Availability Dashboard") && (request.getParameter("dataType") == null || request.getParameter("dataType").equals("1"))) {
		 rparams.isAvailabilityDashboard=true;
	 }
	
	// The category name is read through the CategoryDefinition row linked to the default category
	// row.
	Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);
	if (tempRow != null) {
	rparams.category = repDO.getRow("CategoryDefinition", tempRow).get("CATEGORYNAME").toString();
	}
	// A stored default business view is checked against the named user's access. A refusal is
	// answered through getReportsDataResponse with OPMANAGER_UNAUTHORIZED set, not with a 5050
	// error.
	if ((tempRow = repDO.getRow("ReportDefaultBV", defRow)) != null) {
		rparams.bview = tempRow.get("BVNAME").toString();
                // validate whether the user has access to this business view
                if (userName != null && !UserUtil.getInstance().isValidBVForReport(userName, rparams.bview)) {
                    params.resp.prop.put("OPMANAGER_UNAUTHORIZED",NmsUtil.GetString("webclient.general.noprivilege"));
                    params.resp.getReportsDataResponse(params, request, response);
                    return;
                }
	}
	
    // The stored logical group starts as its own ID and may then be widened. Interface reports
    // take the interface child groups, names listed in INTERFACE_REPORTS force the interface form,
    // and a group typed "group" or "device" finally takes getLogicalGroupChildGroups. Order
    // matters: for an interface report with a "device" group, the interface children are replaced
    // by the plain children at the last check. A "group" type already renamed to "interface" skips
    // that check.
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
    // A stored site supplies the customer ID. On server role 1 the request's customerId may
    // replace it further down.
    if ((tempRow = repDO.getRow("ReportSettings", defRow)) != null ) {
    	rparams.customerId = (Long) tempRow.get("CUSTOMERID");
    }
	// Stored range defaults. showType and top in the request override them later.
	if ((tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null) {
	rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
	showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
	}
	if ((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null) {
	time = tempRow.get("TIMEPERIOD").toString();
	timeWindow = tempRow.get("TIMEWINDOW").toString();
	}
	// A stored business rule applies only when the request says nothing about business hours. It
	// then also puts isBusinessHour "true" into parameterMap for the data source.
	if (((tempRow = repDO.getRow("ReportDefaultBusinessRule", defRow)) != null) && (request.getParameter("isBusinessHour") == null)) {
		rparams.businessRuleID = tempRow.get("RULEID").toString();
		businessRuleID = tempRow.get("RULEID").toString();
        rparams.parameterMap.put("isBusinessHour", "true");
	}
        // An explicit isBusinessHour=true replaces the stored rule with the request's
        // businessRuleID, which may be null.
        if((request.getParameter("isBusinessHour") != null) && (request.getParameter("isBusinessHour").equals("true"))) {
		businessRuleID = request.getParameter("businessRuleID");
        rparams.businessRuleID = businessRuleID;
        }
        boolean isFavourite=false;
        if ((tempRow = repDO.getRow("MyFavouriteReports", defRow)) != null) {
           isFavourite = true;
        }
	
	// Category in the request: "0" clears it, meaning all categories; any other value replaces the
	// stored one; a missing parameter keeps the stored one.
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
	// profileId is always put into parameterMap, holding null when it was not sent.
	temp = request.getParameter("profileId");
	if (temp != null) {
		rparams.parameterMap.put("profileId",temp);
	}
	else {
		rparams.parameterMap.put("profileId",null);
	}
	// A business view in the request replaces the stored view and clears any stored logical group,
	// because the two filters are exclusive. "All" clears all of them, and an empty value changes
	// nothing.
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

	
	// Request values take priority over the stored time period and time window.
	if (request.getParameter("timeWindow") != null) {
	timeWindow = request.getParameter("timeWindow");
	}
	if (request.getParameter("time") != null) {
	time = request.getParameter("time");
	}
	// Fallback period used when neither the report nor the request provides one.
	String defaultTime = "twfourhours";
	if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
	defaultTime = "Last_7_Days";
	}
	time = (time != null) ? time : defaultTime;
	// show is always present in parameterMap, as "" when not sent. updateTime checks it for "Show
	// Report" to decide whether to use explicit start and end times.
	show = request.getParameter("show");
	if (show != null) {
	rparams.parameterMap.put("show", show);
	} else {
	rparams.parameterMap.put("show", "");
	}
	// showType and top must be integers when given; a parse failure ends in the outer catch.
	// showType is also passed on to the data source as showRecordsType.
	temp = request.getParameter("showType");
	if (temp != null && !temp.equals("")) {
	rangeType = Integer.parseInt(temp);
	rparams.parameterMap.put("showRecordsType", temp);
	}
	temp = request.getParameter("top");
	if (temp != null && !temp.equals("")) {
	showOnly = Integer.parseInt(temp);
	}
	// viewAs selects the export branch near the end (PDF, XLS, DOCX or EMAIL). Without it the data
	// is returned as JSON.
	String viewAs = request.getParameter("viewAs");
	if (viewAs != null) {
	rparams.parameterMap.put("viewAs", viewAs);
	}
	// detailsBy is wrapped in a one-element String array, matching the value type of the copied
	// request map. viewActionDetails in the request selects viewActionDetails=true; otherwise
	// viewDetails=true is set.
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
	
	// On server role 1, a request customerId other than "0" overrides the stored site.
	if( NmsUtil.getServerRole() == 1 ) {
		String customerId = request.getParameter("customerId");
		if(customerId != null && !customerId.equals("0")) {
			rparams.customerId = Long.parseLong(customerId);
		}
	}
	
	request.setAttribute("action", "GenerateReports.do?reportID=" + rparams.reportID);
	rparams.parameterMap.put("time", time);
	rparams.parameterMap.put("Apiclient", "true");
	// The stored extra parameters are read from repDO. The data source uses them, and so do the
	// notification-profile fallbacks below.
	rparams.addnlParams = ReportUtil.getReportAddnlParams(repDO);
	rparams.name = NmsUtil.GetString((String) defRow.get("NAME"));
	rparams.parameterMap.put("defName",(String) defRow.get("NAME"));
		// This comparison uses the localized name, while other name checks use the stored key.
		if(rparams.name.equals("WorkflowLogs")){
		rparams.parameterMap.put("viewLength", 1000);
    }
	// The data source object is looked up by the definition's DATASOURCE ID, and it performs the
	// actual report generation below.
	rparams.dataSource = DataSourceHandler.getInstance().getDataSource(defRow.get("DATASOURCE"));
	
	// Range Change
	boolean rangeUpdate = true;
        // A widget request forces range type 0 and skips updateRange, so stored and requested
        // range values are both ignored.
        temp = request.getParameter("fromWidget");
        if(temp != null && temp.equals("true")) {
            rparams.initializeRange();
            rparams.range.type = 0;
            rangeUpdate = false;
        }
	// Only time-based definitions get a time object, and only range-based ones get a range, unless
	// a widget call already set it.
	if ((Boolean) defRow.get("TIMEBASED")) {
		updateTime(rparams, request, show, time, timeWindow);
	}
	if (rangeUpdate && ((Boolean) defRow.get("RANGEBASED"))) {
		updateRange(rparams, request, rangeType, showOnly);
	}
	// Data sources receive the live request and response. Some hand results back through request
	// attributes such as logData, which is read further down.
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
	// A failing data source does not stop the request. An empty ReportResponse with null
	// reportData is used instead, so the client still receives titles and parameters.
	try {
	reResp = rparams.dataSource.generateReport(rparams);
	}
	catch(Exception ex) {
		reResp = new ReportResponse();
		reResp.reportData = null;
		ex.printStackTrace();
	}
	Vector repVec = new Vector();
	// graphProps becomes the single element of reportsDataList. clientParams inside it echoes the
	// effective filters back to the client.
	Properties graphProps = new Properties();
	graphProps.put("graphDispName", graphDispName);
	graphProps.put("ReportGraphName", defRow.get("NAME").toString());
	clientParams.put("category", NmsUtil.GetString(rparams.category));
	clientParams.put("orgCtrlrMOID", NmsUtil.GetString(rparams.orgMoid));
	clientParams.put("unmanagedAPs", NmsUtil.GetString(rparams.unmanagedAPs));
	clientParams.put("downAPs", NmsUtil.GetString(rparams.downAPs));
	// With a business rule the client gets businessRuleID and no timeWindow; without one it gets
	// timeWindow instead.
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
	// The business view's display name is looked up by its NAME. bview and bvDisplayName are sent
	// only when that managed object exists.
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
	// logicalGroupReportType "interface" is set from any of three sources: a name in
	// INTERFACE_REPORTS, the interface flag, or an interface page definition returned by the data
	// source.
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
	
	// For the data collection log, the polling object is echoed with every "#" replaced by "-", so
	// "a#b" is shown as "a-b". Missing values are sent as "All" and "None".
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
	// For notification profiles the request value wins, then the report's stored extra parameter,
	// then "0" for the profile and "None" for the device.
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
	// Empty list or map results still set graphDetails, together with a no-data message. Hardware
	// information reports get their own no-data text, which the export checks below do not treat
	// as the no-data case.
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
	
	
	// Map headers become a list of their keys, except on StorageSummary pages, which receive the
	// map itself. List headers are passed through unchanged and also kept in headersVal.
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
	

	// vmClientParams gathers the data source's extra results for the client. The VM keys go in
	// under their request names, listCategory and listComponent come from the request, and every
	// additionalRespData entry is then added under its own key.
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
			// RECORDS is converted to a Long through its string form, so both 25 and "25" become
			// 25L.
			vmClientParams.put(key.toString(), new Long(reResp.additionalRespData.get(key).toString()));
			continue;
		}
		vmClientParams.put(key.toString(), reResp.additionalRespData.get(key));
	}

	graphProps.put("vmClientParams",vmClientParams);
	}
	
	// Export or mail the report
	
	if(viewAs != null) {
	
	// Insertion order is kept because hdrMap becomes the header block of the exported file. Keys
	// added later appear later, and the removals below drop lines for particular page types.
	Map hdrMap = new LinkedHashMap();
	// IPSLA reports get no Category, Business View or logical group lines.
	if(!(rparams.dataSource instanceof IpslaReportObject)) {
	String categoryDispName = rparams.category;
	if (categoryDispName == null) {
	categoryDispName = NmsUtil.GetString("webclient.reports.alldevices.id");
	} else {
	LinkedHashMap categoryMap = CategoryHandler.getInstance().getLocalizedCatMap();
	// The stored category name is shown by its localized label from CategoryHandler.
	categoryDispName = categoryMap.get(rparams.category).toString();
	}
	hdrMap.put("Category", categoryDispName);
	// getBVDisplay returns "" when the view has no display name, so the line may be empty.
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
	// The period key is shown by its display text. A key with no display text adds no line.
	if( time != null && !time.equals("")) {
	String periodStr = util.getTimeListDisplayValue(time);
	if(periodStr != null) {
	hdrMap.put("Period", periodStr);
	}
	}
	// The rule's name is looked up by ID in ReportUtil.businessRule. A business rule replaces the
	// time window line.
	if(businessRuleID != null ) {
		hdrMap.put("Business Rule", (String) ReportUtil.businessRule.get(businessRuleID));
	}
	else {
		if(timeWindow != null && !timeWindow.equals("")) {
			String timewindowStr = null;
			int index = -1;
			// timeWindows and timeWindowsDisplay are parallel lists, and the index of the value
			// picks its label. A value not in the list, such as "8-18", is shown raw.
			if((index = ReportUtil.timeWindows.indexOf(timeWindow)) != -1) {
        	 	timewindowStr = (String) ReportUtil.timeWindowsDisplay.get(index);
			}
        	else {
        	 	timewindowStr = timeWindow;
			}
        	hdrMap.put("Time Window", timewindowStr);
    	}
	}
	
	// Start and end lines appear only when both dates are sent. A missing hour defaults to "0".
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
	
	// Day names are matched after trim against the English keys of this map, translated, and
	// joined with commas. So "Sunday, Monday" becomes the localized Sunday and Monday labels
	// separated by ",".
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
	
	// The "Showing" line: type 0 gives "All", type 1 gives "Only Top", and any other type gives
	// "Only Bottom"; the last two are followed directly by showOnly. For example, type 1 with
	// showOnly 10 gives the localized "Only Top" plus "10" with no space between them.
	if( rparams.range != null ) {
		range = ( rparams.range.type == 0 ) ? NmsUtil.GetString("All") : ((rparams.range.type == 1) ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom")) + rparams.range.showOnly;
		hdrMap.put("Showing", range);
	}
	
	// Data collection logs drop the business view line and describe the monitor and device filters
	// instead. The polling object "IntfStats" is shown as "Interfaces".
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
	
	// Forecast pages do not use time window, view, group, range or period, so those lines are
	// removed.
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
	// An export whose message is the standard no-data text is not turned into a file; the plain
	// JSON answer with that message is sent instead. The XLS and DOCX branches behave the same
	// way.
	if(viewAs.equals("PDF")) {
	if(graphProps.get("message") != null &&  graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"))) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	params.resp.getReportsDataResponse(params, request, response);
	return;
	}
	
	// VPN summary reports are rendered by the webkit-based generator from JSON forms of reportData
	// and headers. Without webkit the export is refused with error 5000.
	if( (reResp.additionalRespData != null) && (reResp.additionalRespData.get("vpnReportType") != null) && (reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) ) {
	if(!CustomReportUtil.webkitExistence) {
	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
	return;
	}
	CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List)reResp.reportData), util.listToJSONArray((List)reResp.headers), null), response, rparams.name);
	AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
    return;
	}
	// With sendMail false, generatePDF streams the file itself, and the audit records the export
	// afterwards. The DOCX branch below writes no audit entry.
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
		// With sendMail true the PDF is only written to disk, and its path is returned to be
		// attached below.
		pdfFileName = generatePDF(hdrMap, reResp, request, response, rparams, true);
                }

				MailServerHandler.getInstance();
				//Getting mail server property
				Properties mailServerProps = MailServerHandler.getPrimaryMailServer();
				// Without a primary mail server nothing is sent, and the client gets the mail
				// server message in mailResp.
				if(mailServerProps!= null){
					boolean suc = true;
					try{
					
					// When attachment security is on, the PDF is encrypted in place before
					// mailing, and sendReportInMail then mails the password separately.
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
	// The mail path already holds its answer in mailResp, so the data list is stored only on the
	// other paths.
	if(!isEmail) {
	repVec.add(graphProps);
	params.resp.prop.put("reportsDataList", repVec);
	}
	}
} catch (Exception ex) {
	ex.printStackTrace();
}
// headersVal is the same list object placed in graphProps, so localizing it here changes the
// labels the client receives. It runs after the try, so it also applies when a later step failed.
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



/**
 * Request handlers for the reports API. Each public method builds a Vector or Map payload, stores
 * it under "reportsDataList" in params.resp.prop, and hands off to getReportsDataResponse.
 */
	/**
	 * Builds the report tree: one entry per ReportType, each holding a single untitled group that
	 * lists its visible reports. It then adds an optional "My Favorites" entry and a final promo
	 * map. Any exception is only printed, so on failure no response is written.
	 */
	public void getReportsList(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Only "true" in any case adds the My Favorites entry to the result.
		boolean isFavourite = "true".equalsIgnoreCase(request.getParameter("isFavouriteNeeded"));
		// The API key's owner decides which reports are marked as favourites and whether the audit
		// entry appears.
		String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
		boolean isUserAuthorized = UserUtil.getInstance().isUserAuthorized(Long.parseLong(userId));
		Long repDatasrcId=-1L;
		Vector toRet = new Vector();
		Map promoMap = new HashMap();
		SelectQuery sqi = new SelectQueryImpl( new Table("ReportDefinition"));
		sqi.addSelectColumn( new Column("ReportDefinition","*"));
		sqi.addSelectColumn( new Column("ReportType","*"));
		sqi.addSelectColumn( new Column("CustomReport","*"));
		sqi.addSelectColumn( new Column("MyFavouriteReports","*"));
		// Inner join on the type, so a definition whose TYPE has no ReportType row is left out.
		// The CustomReport join is a left join, so its row is only present for custom reports.
		sqi.addJoin( new Join("ReportDefinition","ReportType", new String[]{"TYPE"},new String[]{"ID"},2));
		sqi.addJoin( new Join("ReportDefinition","CustomReport", new String[]{"ID"},new String[]{"ID"},1));

		// hideintegratedReports=true adds a criteria on the ReportType NAME "Custom Reports" to
		// the query, and it also enables the per-row skip of custom-sourced definitions further
		// down.
		if(request.getParameter("hideintegratedReports") != null && request.getParameter("hideintegratedReports").equals("true")) {
			sqi.setCriteria(new Criteria(new Column("ReportType","NAME"),"Custom Reports",1));
		}

		// Left join that matches only this user's favourites. A report favourited by other users
		// still yields a single row with no MyFavouriteReports data.
		sqi.addJoin(new Join("ReportDefinition","MyFavouriteReports",
				new Criteria(new Column("ReportDefinition","ID"), new Column("MyFavouriteReports","ID"), 0)
				.and(new Column("MyFavouriteReports","USERID"), userId, 0),
				1));

		// Types come out in ascending ID order, and reports within a type in descending ID order,
		// so the newest come first.
		sqi.addSortColumn( new SortColumn( new Column("ReportType","ID"), true ) );
		sqi.addSortColumn( new SortColumn( new Column("ReportDefinition","ID"), false ) );
		try {
			DataObject repDO = DataAccess.get(sqi);
			Properties p = null;
			Properties grpProps = null;
			Vector groupList = null;
			Vector reportList = null;
			Vector favReports = new Vector();
			Properties favP = null;
			Properties favGrpProps = null;
			Properties repProps = null;
			Vector favGroup = null;
			Row typeRow,repDefRow;
			String displayNameStr;
			// Each entry's url is this prefix plus its ID, for example ending in "reportID=42".
			String url = "/reports/GenerateReports.do?firstTime=true&reportID=";
			Iterator it = repDO.getRows("ReportType");
			while (it.hasNext()) {
				typeRow = (Row)it.next();
				// The type entry is added to toRet before it is filled. A type whose reports are
				// all filtered out therefore still appears, with an empty report list.
				p = new Properties();
				toRet.add(p);
				displayNameStr = (String)typeRow.get("NAME");
				p.put("displayName", NmsUtil.GetString(displayNameStr));
				p.put("Name", displayNameStr);

				groupList = new Vector();
				p.put("list", groupList);

				grpProps = new Properties();
				groupList.add(grpProps);
				grpProps.setProperty("title", "");

				reportList = new Vector();
				grpProps.put("list", reportList);
				// Rows come from the same DataObject, limited to the definitions joined to this
				// type row, in the query's order.
				Iterator it1 = repDO.getRows("ReportDefinition",typeRow);
				while (it1.hasNext()) {
					repProps = new Properties();
					repDefRow = (Row)it1.next();
					// With hideintegratedReports set, custom-report-sourced definitions are
					// skipped unless their TYPE is the advanced report type.
					boolean hideintegratedReports = "true".equalsIgnoreCase(request.getParameter("hideintegratedReports"));
					if(hideintegratedReports)
					{
						repDatasrcId =(Long) repDefRow.get("DATASOURCE");
						if(repDatasrcId.equals(CustomReportUtil.customreportID) && !repDefRow.get("TYPE").equals(CustomReportUtil.advReportType))
							continue;
					}
					repDatasrcId =(Long) repDefRow.get("DATASOURCE");
					repProps.put("displayName", NmsUtil.GetString((String) repDefRow.get("NAME")));
					// These lists hold stored NAME values, either resource keys or plain names. A
					// match skips the report for the matching edition or server role.
					List standardEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.reports.hardwareinfo.title",
							"URLs Availability",
							"URLs by Response Time" ,
							"DCs by CPU Utilization",
							"DCs by Memory Utilization",
							"DCs by Disk Utilization",
							"DCs Availability Report"
							));
					List hideRepInCentral = new ArrayList(Arrays.asList(
							"Workflow Logs",
							"webclient.suppress.devices.reports",
							"webclient.credential.devices.report",
							"widget.name.devicesdown",
							
							"webclient.opm.reports.meraki.down"
							)); 
					List mspEditionRestrictedReports = new ArrayList(Arrays.asList(
							"URLs Availability",							
							"URLs by Response Time",
							"webclient.url.monitors.report",
							
							"webclient.opm.reports.meraki.down"
							));
                    List liteEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.opm.reports.vpnSummary"
					));
                    List freeEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.opm.reports.vpnSummary"
					));
					// Skips reports by name. Some are hidden when the server role is 1, "Disk
					// Forecast By Time" is always hidden, and the rest depend on the edition
					// flags. Names are compared exactly, including the resource keys.
					if((NmsUtil.getServerRole() == 1 && hideRepInCentral.contains((String) repDefRow.get("NAME"))) || ((String) repDefRow.get("NAME")).equals("Disk Forecast By Time") || ( NmsUtil.isOPMStandardEdition && standardEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isMSPEdition && mspEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isOPMLiteEdition && liteEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isFreeEdition && freeEditionRestrictedReports.contains((String) repDefRow.get("NAME")))){
						continue;
				    }
                    // userProps and userRoles are read but not used in the check below.
                    Properties userProps = (Properties)APIThreadLocal.get();
                    List<String> userRoles=(List)userProps.get("USERROLE");
                    // Permission gate by datasource. The && binds tighter than ||, so each
                    // datasource group is paired with its own permission check. Workflow reports
                    // are also hidden on the standard edition. Custom reports need either admin or
                    // operator access.
                    if((ReportUtil.workflowReportId!=null && repDatasrcId.equals(ReportUtil.workflowReportId) && (!ITOMAAAUtil.checkUserPermission("workflowRead") || NmsUtil.isOPMStandardEdition)) ||
                            ((ReportUtil.eventsReportId!=null && repDatasrcId.equals(ReportUtil.eventsReportId)) || (ReportUtil.alertReportId!=null && repDatasrcId.equals(ReportUtil.alertReportId)) || (ReportUtil.bgpSourceReportID!=null && repDatasrcId.equals(ReportUtil.bgpSourceReportID)) || (ReportUtil.topSourceReportID!=null && repDatasrcId.equals(ReportUtil.topSourceReportID)) || (ReportUtil.alertNotesReportId!=null && repDatasrcId.equals(ReportUtil.alertNotesReportId))) && !ITOMAAAUtil.checkUserPermission("alarmsRead") ||
                            (ReportUtil.notificationLogsReportId!=null && repDatasrcId.equals(ReportUtil.notificationLogsReportId)) && !ITOMAAAUtil.checkUserPermission("notificationProfileRead") ||
							(ReportUtil.suppressedDevicesReportID!=null && repDatasrcId.equals(ReportUtil.suppressedDevicesReportID)) && !ITOMAAAUtil.checkUserPermission("monitoringWrite") ||
                            (ReportUtil.customReportId!=null && repDatasrcId.equals(ReportUtil.customReportId)) && !ITOMAAAUtil.checkUserPermission("adminAccess")&& !ITOMAAAUtil.checkUserPermission("operatorAccess") ){
                    	continue;
                    }
					// hideHardwareReport=true hides every report whose data source is the hardware
					// report data source.
					boolean hideHardware =  "true".equalsIgnoreCase(request.getParameter("hideHardwareReport"));
				if(hideHardware && repDatasrcId.equals(HardwareSensorUtil.getHardwareReptDatasourceID())){
					continue;
				}
                    // Name holds the stored key and displayName the localized text, so clients can
                    // match entries on the key.
                    repProps.put("Name", repDefRow.get("NAME"));
					repProps.put("id", repDefRow.get("ID"));
					repProps.setProperty("desc", NmsUtil.GetString((String) repDefRow.get("DESCRIPTION")));
					repProps.setProperty("url", url + repDefRow.get("ID"));
					reportList.add(repProps);
					// isCustom is "true" exactly when the left join produced a CustomReport row
					// for this definition.
					Iterator <Row> it2 = repDO.getRows("CustomReport",repDefRow);
					repProps.setProperty("isCustom",Boolean.toString(it2.hasNext()));
					if ("True".equalsIgnoreCase(repProps.getProperty("isCustom"))) {
						repProps.setProperty("customStatus", NmsUtil.GetString("webclient.reports.isfavourite.true"));
					}
					else{
						repProps.setProperty("customStatus", NmsUtil.GetString("webclient.reports.isfavourite.false"));
					}
					// Favourites share the same Properties object as the entry in the type list,
					// so any later change shows in both places.
					if (repDO.getRows("MyFavouriteReports",repDefRow).hasNext()) {
						repProps.setProperty("isFavourite", NmsUtil.GetString("webclient.reports.isfavourite.true"));
						favReports.add(repProps);
					}
				}
				// The server health entry has no url property. Both synthetic entries are added
				// only to the "System" group and never when the server role is 1.
				if (displayNameStr.equalsIgnoreCase("System") && NmsUtil.getServerRole()!= 1 ){
					Properties serverhealthRepProps = new Properties();
					serverhealthRepProps.put("displayName", NmsUtil.GetString("webclient.reports.name.dcerrfornctlogs"));
					serverhealthRepProps.put("id","ServerHealthReport");
					serverhealthRepProps.setProperty("desc", NmsUtil.GetString("webclient.reports.desc.dcerrfornctlogs"));
					reportList.add(serverhealthRepProps);
				}
				// The audit entry additionally requires isUserAuthorized for the calling user.
				if (displayNameStr.equalsIgnoreCase("System") && isUserAuthorized && NmsUtil.getServerRole()!= 1 ){
					Properties auditRepProps = new Properties();
					auditRepProps.put("displayName", NmsUtil.GetString("webclient.auditreport.header"));
					auditRepProps.put("id","Audit");
					auditRepProps.setProperty("desc",NmsUtil.GetString("webclient.auditreport.header"));
					auditRepProps.setProperty("url", "/reports/AuditReport.do");
					reportList.add(auditRepProps);
				}
			}
			// favReports is collected even when favourites are not requested, because its size
			// still feeds the promo map below.
			if (isFavourite) {
				favP = new Properties();
				toRet.add(favP);
				favP.setProperty("displayName", NmsUtil.GetString("My Favorites"));
				favP.setProperty("Name", "My Favorites");

				favGroup = new Vector();
				favP.put("list", favGroup);

				favGrpProps = new Properties();
				favGroup.add(favGrpProps);
				favGrpProps.setProperty("title", "");

				favGrpProps.put("list", favReports);
			}
			// The flag is true for any favourite count other than 8, including zero.
			promoMap.put("FavoriteReports",favReports.size()!=8);
			promoMap.put("ScheduleReports", ScheduleReportUtil.getInstance().isScheduleReportConfigured());
			promoMap.put("CustomReports", ReportUtil.getInstance().iscustomReportCreated());
			// The promo map is always the last element of toRet, after all type entries.
			toRet.add(promoMap);

		    params.resp.prop.put("reportsDataList",toRet);

		    params.resp.getReportsDataResponse(params, request, response);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a single map of defaults for the new-report form. The helpers are called in order
	 * and each one fills defMap.
	 */
	public void createNewReport(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		Vector defVec = new Vector();
		Map defMap = new HashMap();
		// The suggested name comes from getDefaultRepName. It is only a default shown in the form;
		// the create handlers still check for duplicates on submit.
		String defaultRepName = getDefaultRepName();
		defMap.put("defaultRepName", defaultRepName);

		// The helpers add the add-on flags and graph info, the device and interface inventory
		// fields, then the categories, views, groups, sites and time lists, all into the one
		// defMap.
		addAddOnMonitors(defMap);
		setInventoryFields(defMap);
		setInventoryFieldsForInterfaces(defMap);

		loadDefaultOptions(defMap);
		defVec.add(defMap);
		params.resp.prop.put("reportsDataList",defVec);
		params.resp.getReportsDataResponse(params, request, response);

	}

	/**
	 * venID must be prefixed with "v_" (vendor) or "s_" (standard), followed by a numeric id. Any
	 * other prefix leaves graphs null, and the loop below then throws a NullPointerException. A
	 * null venID fails at startsWith.
	 */
	public void getMonitors(APIRequestParams params , HttpServletRequest request, HttpServletResponse response)  throws Exception {
		String venID = request.getParameter("venID");
		DataObject graphs = null;
		if (venID.startsWith("v_")) {
			graphs = getVendorMonitors(new Long(venID.substring(2)));
		}
		else if (venID.startsWith("s_")) {
			graphs = getStdMonitors(new Long(venID.substring(2)));
		}
		Row gRow = null, pRow = null;
		Iterator it =graphs.getRows("GRAPHDETAILS");
		Vector monVec = new Vector();
		while(it.hasNext()) {
			gRow = (Row)it.next();
			pRow = graphs.getRow("PROTOCOLDETAILS",gRow);
			Map monMap = new HashMap();
			monMap.put("id", gRow.get("GRAPHID"));
			// When the graph has a protocol, its name is appended in parentheses, for example "CPU
			// Utilization(SNMP)".
			monMap.put("name", NmsUtil.GetString(gRow.get("DISPLAYNAME").toString()) + (pRow != null ? "(" + pRow.get("PROTOCOLNAME").toString() + ")" : ""));
			monVec.add(monMap);
		}
		params.resp.prop.put("reportsDataList",monVec);
		params.resp.getReportsDataResponse(params, request, response);
	}

	public void getDefaultServices(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The type parameter must parse as an int, or a NumberFormatException escapes before the
		// try block. Unknown types return an empty map.
		int repType = Integer.parseInt(request.getParameter("type"));
		Vector defSerVec = new Vector();
		// A LinkedHashMap keeps entries in the order the helpers insert them.
		Map servMap = new LinkedHashMap();
		try{
			switch(repType){
			case 4:
			case 24:
				// Types 4 and 24 both list every service monitor name, sorted through the TreeSet.
				setAllServiceMonitors(new TreeSet(ServicesUtil.getInstance().getServiceDetails().keySet()), servMap);
				break;
			case 31://ntservices reports
				setAllNTservices(servMap);
				break;
			case 32://mssql reports
				setAllServices(MSSQLMonitoringUtil.getAllMSSQLServiceDefinitions(), servMap);
				break;
			case 33://exchange monitors reports
				setAllServices(ConfigureExchangeMonitors.getAllExchangeServiceDefinitions(), servMap);
				break;
			case 34://ad monitors reports
				setAllServices(ConfigureExchangeMonitors.getAllADServiceDefinitions(), servMap);
				break;
			case 35://process reports
				setAllProcesses(servMap);
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// On an exception the map keeps whatever entries were added before it and is still sent.
		defSerVec.add(servMap);
		params.resp.prop.put("reportsDataList",defSerVec);
		params.resp.getReportsDataResponse(params, request, response);
	}

	/**
	 * Loads one report definition with its optional additional criteria and parameter rows. Both
	 * joins are left joins, so a report without them still loads.
	 */
	private DataObject getBaseDetails(Long originalID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition", "ReportAdditionalCriteria", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
		sq.addJoin(new Join("ReportDefinition","AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), originalID, 0));
		return DataAccess.get(sq);
	}

	private Object getReportType(String typeName) throws DataAccessException {
		// Throws a NullPointerException if no ReportType has this name. With duplicate names, the
		// first row returned is used.
		return DataAccess.get("ReportType", new Criteria(new Column("ReportType", "NAME"), typeName, 0)).getRow("ReportType").get("ID");
	}

	/**
	 * Adds one field per comma-separated token. LEVEL records the token's 0-based position, so
	 * "a,b" gives levels 0 and 1. A null parameter makes the StringTokenizer constructor throw.
	 */
	private void updateFieldParams(DataObject toWrite, Object id, HttpServletRequest request) throws DataAccessException{
		String selectedColumnsStr = request.getParameter("selectedColumnsStr");
		StringTokenizer st2 = new StringTokenizer(selectedColumnsStr, ",");
		int i = 0;
		while (st2.hasMoreElements()) {
			Row fieldRow = new Row("InventoryFieldProps");			
			fieldRow.set("ID", addInventoryField(toWrite, id, (String)st2.nextElement()));
			fieldRow.set("LEVEL", new Integer(i));
			toWrite.addRow(fieldRow);
			i++;
		}
	}

	/**
	 * Adds one InventorySummaryField row pointing at a new field built from the parameter named
	 * propKey. That value follows the same "c_" or numeric rules as addInventoryField.
	 */
	private void updateSummaryField(DataObject toWrite, Object id, HttpServletRequest request, String propKey) throws DataAccessException{
		Row fieldRow = new Row("InventorySummaryField");			
		fieldRow.set("ID", addInventoryField(toWrite, id, request.getParameter(propKey)));
		toWrite.addRow(fieldRow);
	}

	/**
	 * Adds a UID row, then a field row keyed by that UID. The ID is read right after addRow,
	 * presumably a generated value assigned by the DataObject. A "c_" prefix marks a custom field,
	 * where "c_7" becomes FIELDID 7. Any other value must parse as a Long property id.
	 */
	private Object addInventoryField(DataObject toWrite, Object id, String summaryProp) throws DataAccessException{
		Row uRow = new Row("InventoryFieldUID");
		toWrite.addRow(uRow);
		Object uid = uRow.get("ID");
		if (summaryProp.startsWith("c_")) {
			Row custRow = new Row("InventoryCustomFields");
			custRow.set("ID", uid);
			custRow.set("REPORTID", id);
			custRow.set("FIELDID", Integer.valueOf(summaryProp.substring(2))); 
			toWrite.addRow(custRow);
		}
		else {
			Row moRow = new Row("InventoryMOFields");
			moRow.set("ID", uid);
			moRow.set("REPORTID", id);
			moRow.set("PROPID", Long.valueOf(summaryProp));
			toWrite.addRow(moRow);
		}
		return uid;
	}
	
	/**
	 * Picks the request parameter that holds the graph id for the performance report subtype.
	 * Every type other than 3, 4 and 5 falls back to "perfMon". Long.valueOf throws if the
	 * parameter is missing or not numeric.
	 */
	private Long getGraphID (HttpServletRequest request, int perfRepType) {		
		String fieldStr = null;
		switch (perfRepType) {
			case 4:
				fieldStr = "mssqlMon";
				break;
			case 5:
				fieldStr = "adMon";
				break;	
			case 3:
				fieldStr = "exchangeMon";
				break;	
			default:
				fieldStr = "perfMon";
		}
		return Long.valueOf(request.getParameter(fieldStr));
	}


	/**
	 * The inner join restricts GRAPHDETAILS to the one GRAPHID, so the result holds at most that
	 * graph's type. An unknown ID yields no GRAPHTYPE row.
	 */
	private String getGraphType(Object graphID) throws DataAccessException
	{
		SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTYPE"));
		sqi.addSelectColumn(new Column("GRAPHTYPE","*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));
		sqi.addJoin(new Join("GRAPHTYPE","GRAPHDETAILS",new Criteria(new Column("GRAPHTYPE","GRAPHTYPEID"),new Column("GRAPHDETAILS","GRAPHTYPEID"),QueryConstants.EQUAL).and(new Column("GRAPHDETAILS","GRAPHID"),graphID,QueryConstants.EQUAL),Join.INNER_JOIN));
		// The first GRAPHTYPE row of the join supplies the type name for the given graph ID.
		return DataAccess.get(sqi).getRow("GRAPHTYPE").get("GRAPHTYPENAME").toString();
	}

	private Object getDataSource(String dataSrcName) throws DataAccessException
	{
		// Returns the ID of the first data source row whose NAME matches exactly.
		return DataAccess.get("ReportDataSource",new Criteria(new Column("ReportDataSource","NAME"),dataSrcName,QueryConstants.EQUAL)).getRow("ReportDataSource").get("ID");
	}
	private Long getReportWidgetID() throws DataAccessException
	{
		DataObject repWidgetDo = new WritableDataObject();
		Row reportWidgetRow = new Row("ReportWidgetID");
		repWidgetDo.addRow(reportWidgetRow); 
		// The row is inserted empty so the database assigns ID. The generated value is read back
		// from the returned object, not from the row built here.
		repWidgetDo = DataAccess.add(repWidgetDo);
		reportWidgetRow = repWidgetDo.getFirstRow("ReportWidgetID");
		return (Long)reportWidgetRow.get("ID");
	}
	
	
	private void setAllServiceMonitors(TreeSet services,Map servMap)
	{
		// Key "0" stands for the "all services" choice. A service literally named "0" would
		// replace this entry.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		Iterator itr = services.iterator();
		while(itr.hasNext())
		{
			String service=(String)itr.next();
			servMap.put(service,service);
		}
	}
	/**
	 * Keys are service names and values are display names, placed after the "0" entry for all
	 * services.
	 */
	private void setAllServices(DataObject serviceDO,Map servMap) throws Exception
	{
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		Iterator itr = serviceDO.getRows("ServicesDefinition");
		while(itr.hasNext())
		{
			Row serviceRow = (Row)itr.next();
			servMap.put(serviceRow.get("SERVICENAME").toString(),serviceRow.get("DISPLAYNAME").toString());
		}
	}
	private void setAllProcesses(Map servMap) throws Exception
	{
		Map procMap = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
		Iterator itr = procMap.keySet().iterator();
		// Same "0" convention as the service lists; process display names serve as both key and
		// label.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allprocesses"));
		while(itr.hasNext())
		{
			String dispName = (String) itr.next();
			servMap.put(dispName,dispName);
		}
	}
	
	private void setAllNTservices(Map servMap) throws Exception{
		Map allServIDVSDistinctDispName = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
		Iterator iterator = allServIDVSDistinctDispName.keySet().iterator();
		// Keys here are service IDs, not names, so the reserved "0" entry must not clash with a
		// real ID.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		while(iterator.hasNext()){
			String serviceID = (String)iterator.next();
			String displayName = (String)allServIDVSDistinctDispName.get(serviceID);
			servMap.put(serviceID, displayName);
		}
	}
	/**
	 * All three joins are inner, so a graph without a vendor entry, poll template or protocol row
	 * is not listed. This is why getMonitors always finds a PROTOCOLDETAILS row for vendor
	 * monitors.
	 */
	private DataObject getVendorMonitors(Long vendorID) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE","GRAPHID"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE","ISNUMERIC"));
		sq.addSelectColumn(new Column("VENDORGRAPHDETAILS","*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
		sq.addJoin(new Join("GRAPHDETAILS","VENDORGRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","POLLDATATEMPLATE",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
		Criteria crit = new Criteria(new Column("VENDORGRAPHDETAILS","VENDORID"),vendorID,QueryConstants.EQUAL);
		// Only templates flagged numeric are listed, so every returned monitor can be graphed as a
		// value.
		crit = crit.and(new Criteria(new Column("POLLDATATEMPLATE","ISNUMERIC"),Boolean.TRUE,QueryConstants.EQUAL));
		sq.setCriteria(crit);
		// Rows come back sorted by display name ascending, so callers can list them directly.
		sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
		return DataAccess.get(sq);
	}

	/**
	 * Unlike the vendor query there is no numeric-template filter, so every standard graph that
	 * has a protocol row is listed.
	 */
	private DataObject getStdMonitors(Long stdID) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
		sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS","*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
		sq.addJoin(new Join("GRAPHDETAILS","STANDARDGRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("STANDARDGRAPHDETAILS","STANDARDID"),stdID,QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
		return DataAccess.get(sq);
	}

	private void addAddOnMonitors(Map defMap)
	{		
		// The four flags are stored as strings before any lookup, so they are present even if a
		// later step throws.
		boolean isWinServer = OpManagerUtil.getInstance().isWinServer();
		boolean isExchangeAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
		boolean isMSSQLAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");
		boolean isADAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
		
		defMap.put("isWinServer", String.valueOf(isWinServer));
		defMap.put("isExchangeAddOnEnabled", String.valueOf(isExchangeAddOnEnabled));
		defMap.put("isMSSQLAddOnEnabled", String.valueOf(isMSSQLAddOnEnabled));
		defMap.put("isADAddOnEnabled", String.valueOf(isADAddOnEnabled));

		try
		{
			// Add-on module and graph details are added only on a Windows server and only for
			// licensed add-ons; callers must treat those keys as possibly absent.
			if (isWinServer)
			{
				if (isExchangeAddOnEnabled)
				{
					defMap.put("ExchangeModuleDisplayNames",XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());
					defMap.put("ExchangeGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForExchange());
				}
				if (isMSSQLAddOnEnabled)
				{
					defMap.put("MSSQLModuleDisplayNames",MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
					defMap.put("MSSQLGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
				}
				if (isADAddOnEnabled)
				{
					defMap.put("ADModuleDisplayNames",ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
					defMap.put("ADGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForAD());
				}
			}
			defMap.put("Standards",GraphInfoDBUtil.getInstance().getAllStandardDetails());
			// Each Vendors entry is a map holding vendorid as a String and name, in the order
			// getAllVendors returns them.
			DataObject td = GraphInfoDBUtil.getInstance().getAllVendors();
			ArrayList venList = new ArrayList();
			Iterator itr = td.getRows("VENDORDETAILS");
			while(itr.hasNext())
			{
				Row venRow = (Row)itr.next();
				String vendorid = venRow.get("VENDORID").toString();
				String name = (String)venRow.get("NAME");
				HashMap typeProps = new HashMap();
				typeProps.put("vendorid",vendorid);
				typeProps.put("name",name);
				venList.add(typeProps);
			}
			defMap.put("Vendors",venList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Fills inventoryFields, a TreeMap from display name to field value. Custom fields use
	 * "c_<id>" and MO properties use their numeric ID, which are the two forms addInventoryField
	 * accepts when a report is saved.
	 */
	private void setInventoryFields(Map defMap)
	{
		Map toSet = new TreeMap();
		SelectQuery sqi = null;

		sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
		sqi.addSelectColumn(new Column("CustomFieldType","*"));
		sqi.addSelectColumn(new Column("RelationshipTable","*"));
		// Only custom fields of FIELDTYPE "Device" that also have a RelationshipTable row are
		// listed.
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType",new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),new Column("CustomFieldType","TYPEID"),QueryConstants.EQUAL).and(new Column("CustomFieldType","FIELDTYPE"),"Device",QueryConstants.EQUAL),Join.INNER_JOIN));
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable",new String[]{"CUSTOMFIELDID"},new String[]{"CUSTOMFIELDID"},Join.INNER_JOIN));

		try
		{
			Row fieldRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext())
			{
				fieldRow = (Row) it.next();
				// Custom field IDs get a "c_" prefix so they can be told apart from the plain
				// MOPropsForReport IDs stored in the same map.
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport"));
			sqi.addSelectColumn(new Column("MOPropsForReport","*"));
			// FIELDTYPE 1 selects the device properties; the interface variant below uses 2.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"),1,QueryConstants.EQUAL));
		
			Iterator it1 = DataAccess.get(sqi).getRows("MOPropsForReport");
			while(it1.hasNext())
			{
				fieldRow = (Row) it1.next();
				// A display name equal to a custom field name replaces that field's entry, because
				// both share the same TreeMap key space.
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID"));
			}
		}
		catch(DataAccessException dae)
			{
				dae.printStackTrace();
			}
		// The TreeMap keeps entries sorted by name, so the values and keySet views published next
		// stay in matching order, and column i lines up with display name i. They are live views
		// of this map.
		defMap.put("inventoryFields",toSet);
		defMap.put("availableColumns",toSet.values());
		defMap.put("availableDisplay",toSet.keySet());
	}
	/**
	 * Interface counterpart of setInventoryFields. Both must keep the same "c_" and numeric value
	 * format, and the results go under the keys ending in ForInterfaces.
	 */
	private void setInventoryFieldsForInterfaces(Map defMap)
	{
		Map toSet = new TreeMap();
		SelectQuery sqi = null;

		sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
		sqi.addSelectColumn(new Column("CustomFieldType","*"));
		sqi.addSelectColumn(new Column("RelationshipTable","*"));
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType",new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),new Column("CustomFieldType","TYPEID"),QueryConstants.EQUAL).and(new Column("CustomFieldType","FIELDTYPE"),"Interface",QueryConstants.EQUAL),Join.INNER_JOIN));
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable",new String[]{"CUSTOMFIELDID"},new String[]{"CUSTOMFIELDID"},Join.INNER_JOIN));

		try
		{
			Row fieldRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext())
			{
				fieldRow = (Row) it.next();
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport"));
			sqi.addSelectColumn(new Column("MOPropsForReport","*"));
			// Same as the device variant, but with FIELDTYPE 2 and the "Interface" custom field
			// type; the results go under the ...ForInterfaces keys.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"),2,QueryConstants.EQUAL));
		
			Iterator it1 = DataAccess.get(sqi).getRows("MOPropsForReport");
			while(it1.hasNext())
			{
				fieldRow = (Row) it1.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID"));
			}
		}
		catch(DataAccessException dae)
		{
			dae.printStackTrace();
		}
		defMap.put("inventoryFieldsForInterfaces",toSet);
		defMap.put("availableColumnsForInterfaces",toSet.values());
		defMap.put("availableDisplayForInterfaces",toSet.keySet());
	}
	
	private void loadDefaultOptions(Map defMap)
	{

		// A LinkedHashMap keeps categories in query order.
		Map cateMap = new LinkedHashMap();
		try{
			SelectQuery sqi = new SelectQueryImpl(new Table("CategoryDefinition"));
			sqi.addSelectColumn(new Column("CategoryDefinition","CATEGORYID"));
			sqi.addSelectColumn(new Column("CategoryDefinition","MAPDISPLAY"));
		
			Row cateRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");
			while(it.hasNext())
			{
				cateRow = (Row) it.next();
				cateMap.put(cateRow.get("CATEGORYID"),NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// On a database error the categories entry is still set, just empty.
		defMap.put("categories",cateMap);

		loadBVs(defMap);
		loadLogicalGroups(defMap);
		// Sites are added only when the server role is 1; otherwise the key is absent.
		if(NmsUtil.getServerRole()==1)
		{
			defMap.put("sites",OpmeeHandler.getInstance().getCustomerMap());
		}
		defMap.put("topList",ReportUtil.topList);
		defMap.put("timeList",ReportUtil.timeList);
		defMap.put("timeListValue",ReportUtil.timeListValue);
		defMap.put("timeWindows",ReportUtil.timeWindows);
		defMap.put("BusinessRuleNames",ReportUtil.businessRule);
		defMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
	}
	
	/**
	 * Stores whatever getMoidGroupNames returns; no filtering by user happens here.
	 */
	private void loadLogicalGroups(Map defMap) {
		defMap.put("logicalGroup", LogicalGroupUtil.getInstance().getMoidGroupNames());
	}
	
	private void loadBVs(Map defMap){
		// Insertion order follows the query, which sorts by display name only in the no-user
		// branch.
		Map bvMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String userName = APIUtil.getInstance().getUserName();
			// With no user name every grouped object is listed; with one, only business views
			// mapped to that login.
			if(userName == null){
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME order by DISPLAYNAME");
			}
			else{
				// quotes in the user name are doubled so they stay inside the SQL literal
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from managedobject mo inner join businessviewdetails bvd on mo.name = bvd.groupname inner join usertobusinessviewmappings ub on bvd.id = ub.bv_id inner join AaaLogin on AaaLogin.LOGIN_ID=ub.LOGIN_ID and AaaLogin.NAME='"+userName.replace("'","''")+"'");				
			}
			while(rs.next()){
				bvMap.put(rs.getObject(1),rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}finally{
			// Errors on close are ignored so they cannot hide the result already collected.
			if(rs != null){
				try{rs.close();}catch(Exception e){}
			}
		}
		// bvMap is published even when the query fails, holding whatever rows were read before the
		// error.
		defMap.put("bvMap", bvMap);
	}

	/**
	 * Suggests a name for a new report based on the localized untitled label, probing
	 * ReportDefinition through isReportPresent. An error in the count query is printed and leaves
	 * count at 0, so the bare label is returned.
	 */
	public static String getDefaultRepName()
	{
		int count = 0;
		ResultSet rs = null;
		String untitledRep = NmsUtil.GetString("webclient.reports.untitled");
		try {
			// The count covers every name starting with the untitled label, numbered or not, so it
			// only seeds the first numbered guess.
			rs = NmsUtil.relapi.query("select count(ID) from ReportDefinition where NAME like '"+untitledRep+"%'");
			if(rs.next()){
				count = rs.getInt(1);
			}
		}catch(Exception e) {
			e.printStackTrace();			
		}finally{
			if(rs != null){try{rs.close();}catch(Exception e){}}
		}

		// An unused base name is returned as is; otherwise count becomes the existing count plus
		// one and numbered names are tried. With 3 untitled reports, "Untitled4" is tried first.
		if(count++ == 0)	
			return untitledRep;
		// probe a limited number of numbered names for one not in use yet
		int i = 0;
		// The presence check runs before i++ < 7, so at most eight names are probed. Each miss
		// moves count to count * 2 + 1, e.g. 4, 9, 19, 39, which spreads probes over a widening
		// range instead of stepping by one.
		while(isReportPresent(untitledRep+count) && i++ < 7)   	
	    {
	    	count = count * 2 + 1;
	    }	
		
		return untitledRep+count;
		
	}	
	
	public static boolean isReportPresent(String reportName)
	{
		
		try{
				// The fourth Criteria argument is false, so this match is made with that flag off
				// rather than the default. Any non-empty result counts as present.
				return !((DataAccess.get("ReportDefinition",new Criteria(new Column("ReportDefinition","NAME"),reportName,QueryConstants.EQUAL,false)).isEmpty()));
			}
			catch(DataAccessException dae)
			{
				dae.printStackTrace();
			}
		// A lookup failure reports the name as absent, so callers go ahead with it.
		return false;
	}
	


	
	/**
	 * Fills params.time with start and end in epoch milliseconds, plus an optional hour window.
	 * Three cases: show "Show Report" parses startTime/startHour and endTime/endHour from the
	 * request; a named period asks ReportUtil.getDates for StartTime and EndTime as millisecond
	 * strings; with no period, the range is the last 24 hours ending now.
	 */
	private void updateTime(ReportParams params,HttpServletRequest request,String show,String time,String timeWindow)
	{
		params.initializeTimeObject();
		Date dt1 = new Date();
		Date dt2 = new Date();
		// In this branch a parse failure is printed and the affected date keeps its default value,
		// the current time.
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
			// The returned values are parsed as long milliseconds, so the period key must be one
			// that getDates knows.
			HashMap dates = ReportUtil.getInstance().getDates(time);
			dt1 = new Date(Long.parseLong((String) dates.get("StartTime")));
			dt2 = new Date(Long.parseLong((String) dates.get("EndTime")));
			params.parameterMap.put("time", time);
		}
		else{
			dt1.setDate(dt1.getDate()-1);
		}
		// A window such as "8-18" sets startHour 8 and endHour 18 and turns the window on. "0-24",
		// an empty value, or a value without "-" leaves the whole day.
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
		// Business hours turn the window flag on here without setting any hours.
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
	/**
	 * Writes the PDF under AIM_ROOT/temp and returns its full path. With sendMail false it also
	 * streams the file to the client through util.saveFile. The file name is the report name with
	 * spaces turned into underscores and slashes removed, plus a date suffix, so "Top CPU/Memory"
	 * becomes "Top_CPUMemory_" followed by the date and ".pdf". Failures are printed and the path
	 * is still returned.
	 */
	private String generatePDF(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params,boolean sendMail){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName =  repName+ "_" + util.getDateString() + ".pdf";
	    String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName;
	    String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
	    PDFUtil pdfUtil = new PDFUtil();
	    try{
		    // The renderer is chosen by page definition: overview charts from the Charts request
		    // attribute, VM pages, storage summaries, and a generic XML-to-PDF path for everything
		    // else.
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
		    	// Images are embedded for CPU/memory and disk detail pages and for device lists of
		    	// disk space reports. The data source can also ask for them with a ShowImage
		    	// entry.
		    	if(resp.pageDef != null && (resp.pageDef.equals("cpuMem") || resp.pageDef.equals("diskUsageDetails")  || resp.pageDef.equals("diskUtilDetails")            ||(resp.headers.toString() != null && params.dataSource instanceof  DiskSpaceReports && resp.pageDef.equals("deviceList")))){
					imgReqd = true;
		    	}
		    	// Column skipping, header skipping and parent headers chosen by the data source
		    	// arrive in additionalRespData.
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
	/**
	 * Same naming and temp location as generatePDF, but with .xlsx. The file is always streamed
	 * back, and failures are printed with the path still returned.
	 */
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
	/**
	 * Same naming as the other exports, with .docx. Only SKIPCOLUMNS is honoured here; header
	 * skipping is not applied.
	 */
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
	
	/**
	 * Only "APIAccess" in any case returns data, and only for authorized users; the log is
	 * requested with a null user name. "DataCollection" and any other type write no answer at all.
	 * Exceptions are printed.
	 */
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
	
	/**
	 * The name is bound as the LIKE pattern, so "%" or "_" inside it act as wildcards. Returns the
	 * first match's display name, or "" when nothing matches or an error occurs.
	 */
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
	
	/**
	 * protocol is required (5003 when missing, 5009 when empty). The answer holds the stored
	 * consecutiveTime setting and the report rows. searchText is optional and passed on as is,
	 * null included.
	 */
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
	
	/**
	 * consecutiveTime is required and must be numeric. The update result picks a success message
	 * or an error JSON, both naming the consecutive time setting.
	 */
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
			// This local util is an APIUtil and hides the inherited util field inside this block,
			// which is why the numeric check above goes through this.util.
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
	
	/**
	 * Turns a code into text for sendResponse. 5003 formats the missing-parameter message with
	 * resp.prop "params". 5009 formats the invalid-value message with resp.prop "param", and 7001
	 * and 7002 format the password messages with "param". 5050 returns a complete error response
	 * built by getErrorResponse. Any other code returns null.
	 */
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
	
	/**
	 * Mails the attachment from fromEmailid to the comma-separated toEmailid list. With
	 * encodeURIString=true, subject and message are URL-decoded. Otherwise they are rebuilt as
	 * UTF-8 from their ISO-8859-1 bytes, the usual way to recover UTF-8 text that was decoded as
	 * ISO-8859-1. Missing values use the default texts.
	 */
	public void sendReportInMail(Properties mailServerProps,HttpServletRequest request,String attachment)throws Exception{
		String temp = "";
		String fromEmailId= request.getParameter("fromEmailid");
		String toEmailIds[];
		String emailSubject = "";
		String message = (temp = request.getParameter("message")) != null ?  temp : NmsUtil.GetString("webclient.reports.default.mailmessage");
		// A missing toEmailid makes the StringTokenizer constructor throw before any mail is sent.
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
		
		// Decoding errors above are swallowed, so the subject stays "" or at whatever value was
		// set before the failure.
		OpManagerUtil.getInstance().sendMail(message, null, null, null, emailSubject, toEmailIds, fromEmailId,attachment);
		// The password goes in a second mail to the same recipients, naming the attachment file. A
		// failure here is printed and does not affect the report mail already sent.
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
	
	
	/**
	 * Converts polled-data descriptions into a list of uniform Properties (name, oid, dispName,
	 * policyName, protocol, id) and a map from id to entry, then appends a fixed "stat"
	 * response-time entry to both. Properties.setProperty rejects null values, so every source
	 * entry needs all six keys.
	 */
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
	


    /**
     * Copies frequency, time, days, months, send type, format and recipients into schProps.
     * Properties.setProperty throws NullPointerException on a null value. A missing schFreq,
     * Hours, Minutes, daysSelected, Day, monthsSelected, Emailto or Publishto needed by the chosen
     * options therefore fails the whole schedule through scheduleReport's catch.
     */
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
        // The send type defaults to EMAIL and the format to PDF. EMAIL reads Emailto; every other
        // send type reads Publishto.
        String sendtype = (request.getParameter("Sendtype")==null)?"EMAIL":request.getParameter("Sendtype");
        schProps.setProperty("sendtype",sendtype);
        String reportFormat = (request.getParameter("ReportFormatType")==null)?"PDF":request.getParameter("ReportFormatType");
        schProps.setProperty("reportFormat",reportFormat);
        if (sendtype.equals("EMAIL"))
            schProps.setProperty("emailIDs",request.getParameter("Emailto"));
        else
            schProps.setProperty("publishIds",request.getParameter("Publishto"));
    }

    /**
     * Derives the schedule's TimePeriod, TimeWindow and Range from the request, falling back to
     * the report defaults in repDetails and then to fixed values.
     */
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
        // The reverse of the lookup in getReportsData: a display label found in timeWindowsDisplay
        // is stored as the value at the same index of timeWindows. Anything else, "0-24" included,
        // is stored as given.
        String timewindowStr = (String)(((index=ReportUtil.timeWindowsDisplay.indexOf(timeWindow))!= -1)?ReportUtil.timeWindows.get(index):timeWindow);

        //Range type: Shdbe 0(All),1(Top N),2(Bottom)

        String range = "All";
        String rangeType = (request.getParameter("RangeType") != null) ? request.getParameter("RangeType") : repDetails.getProperty("RangeType");
        String rangeValue = (request.getParameter("RangeValue") != null) ? request.getParameter("RangeValue") : repDetails.getProperty("RangeValue");
        // Range text needs both a type and a value. RangeType "2" with RangeValue "5" gives
        // "Bottom 5", "1" gives "Top 5", and "0" gives "All". A non-integer RangeType throws
        // NumberFormatException into scheduleReport's catch.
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

    /**
     * Category "12" is not recorded here; any other category sets DeviceOption to CATEGORY. A
     * blank bview sets isBusinessView "false", overwriting the flag scheduleReport may have set
     * before.
     */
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

    /**
     * Runs after updateCategoryAndBview in scheduleReport and records any category, "12" included,
     * so a sent category always ends up stored. A blank logicalGroup sets isLogicalGroup "false".
     */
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

    /**
     * Reads the schedule defaults of one report: ReportName, TimePeriod as display text, and, for
     * range-based reports, RangeType plus a RangeValue holding the localized label of that type
     * rather than a count. reportType is preset to "2". A missing report and any other error are
     * rethrown as DataNotFoundException.
     */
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
            // The ID is passed in its request string form.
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

	/**
	 * Refused under the same product-context rule as the audit pseudo report, and for callers with
	 * operatorAccess. With a known deviceName, module and product filters are chosen from the
	 * device's parent category, vendor and snapshot type. Installation flags and server role 1
	 * then add fixed entries. The lists may hold repeats, for example "general" added by several
	 * flags.
	 */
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
					 // Falls back to the device's own category when it has no parent category.
					 parentCategory = parentCategory != null ? parentCategory : moProps.getProperty("category");
					 String vendor = OIDDataUtil.getInstance().getVendorName(deviceName);
					 moduleFilters.add("notification");
					 moduleFilters.add("alarms");
					 // These modules are offered only when isWinServer() is true and the device's
					 // vendor name equals the string compared here, in any case.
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

	/**
	 * Pages through audit entries between startDate and endDate, both in "yyyy-MM-dd HH" form;
	 * without both, from today's midnight to now. A count query and then a data query are built
	 * from the same template, scoped by user name for customer logins. Empty results and errors
	 * are answered with a plain message, not an error code.
	 */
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
			// The last boolean picks the count query (true) or the data query (false) from the one
			// template.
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
			// The data query runs a second time to fill auditData; the first run served only the
			// empty check.
			repProp.put("auditData", au.getAuditData(auditDataQuery));
			params.resp.sendResponse(response, util.mapToJSON(repProp));
		}catch(Exception e){
			e.printStackTrace();
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.exceptionmsg"))); //No I18N
		}
	}
	/**
	 * Without deviceName, only admin users may list a profile's criteria across every device. With
	 * a device name, customer logins must be authorised for that device.
	 */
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


	
	/**
	 * Builds a map from "device:profile" to a set of one-element String arrays holding criteria
	 * messages, plus "criteriaId" and "profileId" keys. Any failure is printed and the partly
	 * filled map is returned; no match gives an empty map.
	 */
	public Map getCriteria(String dName,String pName) {
		Set criteriaList = null;
		HashMap deviceMap = new HashMap();
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
	        sqi.addSelectColumn(new Column("ProfileAssociation", "*"));
	        sqi.addSelectColumn(new Column("NotificationProfile", "*"));
	        sqi.addSelectColumn(new Column("ProfileCriteria", "*"));
	        Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Column("NotificationProfile", "PROFILEID"), 0);
	        sqi.addJoin(new Join("ProfileAssociation", "NotificationProfile",selCrit,2));
	        Criteria selCrit2 = new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), 0);
	        sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria",selCrit2,2));
	        // The profile name is matched with the fourth Criteria argument set to false, as in
	        // isReportPresent.
	        Criteria devCrit = new Criteria(new Column("NotificationProfile", "PROFILENAME"), pName, 0, false);
	        // Without a device name the query matches every association of the profile, so the map
	        // can hold entries for many devices.
	        if(dName != null){
	        	devCrit = devCrit.and(new Column("ProfileAssociation", "AGENT"),dName,0, false);
	        }

	        sqi.setCriteria(devCrit);
			DataObject dObj = DataAccess.get(sqi);
			OpManagerLogger.printLog(4, "Getting Criteria in ViewAssociation :: "+RelationalAPI.getInstance().getSelectSQL(sqi));
			// Column names map to message keys here; a column with no key produces no message.
			Map<String, String> critMsgMap = NotificationUtil.getCriteriaMap();
			Iterator iterator = dObj.getRows("ProfileAssociation");
			while (iterator.hasNext())
			{
				Row profileRow = dObj.getRow("ProfileAssociation", (Row) iterator.next());
				Row notifyRow = dObj.getRow("NotificationProfile", profileRow);
				Row critRow = dObj.getRow("ProfileCriteria", profileRow);
				// A fresh set is made per association row, so each device:profile key gets only
				// its own criteria messages.
				criteriaList = new HashSet();
				String deviceName = (String) profileRow.get("AGENT");
				String profileName = (String) notifyRow.get("PROFILENAME");
				List columnList = critRow.getColumns();
				Iterator itr = columnList.iterator();
				String critMsg = null;
				while (itr.hasNext())
				{
					String columnName = (String) itr.next();
					// Columns restricted for the standard edition and the free-text description
					// never become criteria messages.
					if (APIUtil.getInstance().isNPCriteriaRestrictedForStdEdition(columnName) || (columnName.equals("CRITERIADESCRIPTION"))) 
					{
						continue;
					}
					// Every non-skipped criteria column must be non-null here, or toString throws
					// and the outer catch returns whatever the map held so far.
					String columnValue = critRow.get(columnName).toString();
					// "no" in any case marks a criterion that is not in use, and it adds no
					// message.
					if (!"no".equalsIgnoreCase(columnValue))
					{
						critMsg = NmsUtil.GetString(critMsgMap.get(columnName));
						// Columns with no message text in the criteria map are left out of the
						// result rather than shown as blank entries.
						if(critMsg == null)
						{
							continue;
						}
						if(columnName.equals("STATUSPOLL"))	{
							// Order matters: 3 becomes 5 before 2 becomes 3, so an original 2 ends
							// as 3 and is not carried on to 5. Swapping these two lines would turn
							// every 2 and 3 into 5.
							columnValue = columnValue.replace("3","5");
							columnValue = columnValue.replace("2","3");
							critMsg = critMsg+columnValue;
							critMsg = critMsg+NmsUtil.GetString("webclient.admin.notification.criteria.poll");
						}
						criteriaList.add(new String[] {critMsg});
					}
				}
				// A device name and profile name that contain ':' could collide with another
				// pair's key, and a null AGENT gives the key "null:<profile>".
				deviceMap.put(deviceName+":"+profileName,criteriaList);
				// These two keys are overwritten on every row, so after the loop they hold the ids
				// of the last row returned; with several matching rows the earlier ids are lost.
				deviceMap.put("criteriaId", critRow.get("CRITERIAID"));
				deviceMap.put("profileId", notifyRow.get("PROFILEID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return deviceMap;
	}

	 /**
	  * Creates a new advanced report or, when isEdit is true, saves changes to the report named by
	  * reportID. Checks run in order: permission, repName present, name characters, duplicate name
	  * (new reports only), then required fields.
	  */
	 public void createAdvancedReport(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
	 	if(ITOMAAAUtil.checkUserPermission("bvRestricted"))
			{
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		 	 String repName=null;
			 repName = request.getParameter("repName");
			if(repName == null){
				  params.resp.prop.put("params", "repName");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}
			Matcher matcher = namePattern.matcher(repName);
			if (matcher.find()) {
				params.resp.sendResponse(response, new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
				return;
			}
			// A missing or non-"true" isEdit parses to false, so the request is treated as a new
			// report.
			Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
		 	// Editing skips the duplicate-name check, so an edit may keep its own name.
		 	if(!isEdit && isReportPresent(repName)) 
		 	{
					 params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.name.exists")));
					 return;
		 	}
		 	String description = request.getParameter("description");
		 	
			// moduleId, selectedColumns and headerSequence are required and answer 5003 when
			// blank. filtersData and groupBy are optional.
			String moduleId =request.getParameter("moduleId");
			String selectedColumns =request.getParameter("selectedColumns");
			String criteria =request.getParameter("filtersData");
			String groupBy =request.getParameter("groupBy");
			String headerSequence =request.getParameter("headerSequence");
			String reportIdtoEdit =request.getParameter("reportID");
			if(moduleId == null || moduleId.trim().isEmpty()){
				  params.resp.prop.put("params", "moduleId");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}else if(selectedColumns == null || selectedColumns.trim().isEmpty()){
				  params.resp.prop.put("params", "selectedColumns");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}else if(headerSequence == null || headerSequence.trim().equals("")){
				  params.resp.prop.put("params", "headerSequence");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}
			if(isEdit)
			{
			  	if(reportIdtoEdit == null || reportIdtoEdit.trim().equals("")){
					  params.resp.prop.put("params", "reportID");
					  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
					  return;
				} 
				 // The edit path returns here and never reaches the row building below.
				 CustomReportUtil.getInstance().saveEditedAdvancedReport(reportIdtoEdit, repName, description, moduleId, selectedColumns, criteria, groupBy,headerSequence);
				 
				 JSONObject dobj = new JSONObject();
				 dobj.put("ID",reportIdtoEdit);
				 dobj.put("message", NmsUtil.GetString("opm.advreports.editsuccess"));
				 JSONObject obj = new JSONObject();
				 obj.put("result", dobj);
				 
				 params.resp.sendResponse(response, obj.toString());
				 return;
			}
			
			// New advanced reports always get type advReportType and the custom report data
			// source, and are marked both time-based and range-based.
			Long repType=CustomReportUtil.advReportType;
			Long originalID=CustomReportUtil.customreportID;
			DataObject toWrite=new WritableDataObject();
			Long repWidgetId = null;
			try{
				// If the id lookup fails the error is only printed and the id stays null, so the
				// rows below are written with a null ID.
				repWidgetId = getReportWidgetID();
			}catch(DataAccessException dae){
				dae.printStackTrace();
			}
			Row defRow=new Row("ReportDefinition");
			defRow.set("ID", repWidgetId);
			defRow.set("NAME", repName);
			defRow.set("DESCRIPTION", description);
			defRow.set("TYPE", repType);
			defRow.set("DATASOURCE", originalID);
			defRow.set("TIMEBASED",true);
			defRow.set("RANGEBASED",true);
			toWrite.addRow(defRow);
			// The id is read back from the definition row so the CustomReport row and every
			// AddnlReportParams row share the same ID.
			Object id=defRow.get("ID");
			Row customRow=new Row("CustomReport");
			customRow.set("ID",id);
			toWrite.addRow(customRow);
			
			// selectedColumns and moduleId were already checked as non-empty above, so these two
			// checks always pass; criteria and groupBy are optional and get no row when absent.
			if (selectedColumns != null) 
			{
				Row selectedColumnsRow = new Row("AddnlReportParams");
				selectedColumnsRow.set("ID", id);
				selectedColumnsRow.set("KEYCOLUMN", "selectedColumns");
				selectedColumnsRow.set("VALUECOLUMN", selectedColumns);
				toWrite.addRow(selectedColumnsRow);
			}
			if (criteria != null) 
			{
				Row criteriaRow = new Row("AddnlReportParams");
				criteriaRow.set("ID", id);
				criteriaRow.set("KEYCOLUMN", "criteria");
				criteriaRow.set("VALUECOLUMN", criteria);
				toWrite.addRow(criteriaRow);
			}
			if (groupBy != null) 
			{
				Row groupByRow = new Row("AddnlReportParams");
				groupByRow.set("ID", id);
				groupByRow.set("KEYCOLUMN", "groupBy");
				groupByRow.set("VALUECOLUMN", groupBy);
				toWrite.addRow(groupByRow);
			}
			if (moduleId != null) 
			{
				Row moduleIdRow = new Row("AddnlReportParams");
				moduleIdRow.set("ID", id);
				moduleIdRow.set("KEYCOLUMN", "moduleId");
				moduleIdRow.set("VALUECOLUMN", moduleId);
				toWrite.addRow(moduleIdRow);
			}
			if (headerSequence != null)
			{
				Row moduleIdRow = new Row("AddnlReportParams");
				moduleIdRow.set("ID", id);
				moduleIdRow.set("KEYCOLUMN", "headerSequence");
				moduleIdRow.set("VALUECOLUMN", headerSequence);
				toWrite.addRow(moduleIdRow);
			}
			// All rows go in one add call on a single DataObject, so they are written together.
			DataObject dObj= DataAccess.add(toWrite);
			params.resp.sendResponse(response, getSuccessResponse(dObj));
			return;
	 }
	 
	 
	/**
	 * Creates a custom report. It needs webkit to be present, a repName free of the banned
	 * characters and not already used, a type, and non-blank deviceList, monitorList, timePeriod
	 * and timeWindow.
	 */
	public void createCustomReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!CustomReportUtil.webkitExistence){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.webkit.download")));
			return;
		}
		
		String deviceList = request.getParameter("deviceList");
		String monitorList = request.getParameter("monitorList");
		String timePeriod = request.getParameter("timePeriod");
		String repName = request.getParameter("repName");
		String description = request.getParameter("description");
		String timeWindow = request.getParameter("timeWindow");
		String tableview = request.getParameter("tableview");
		String tabletype = request.getParameter("tabletype");

		String view = request.getParameter("view");

		String combinedTable = request.getParameter("combinedTable");
		String startHour = request.getParameter("startHour");
		String endHour = request.getParameter("endHour");
		String startTime = request.getParameter("startDate");
		String endTime = request.getParameter("endDate");
		String type = request.getParameter("type");
		String graphType = request.getParameter("graphType");
		
		// Only null is rejected here; an empty name passes the pattern check and goes on to the
		// duplicate lookup.
		if (repName == null) 
		{
			params.resp.prop.put("params", "repName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		Matcher matcher = namePattern.matcher(repName);
		if (matcher.find()) 
		{
			params.resp.sendResponse(response, new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
			return;
		}
	
		if (isReportPresent(repName)) 
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
			return;
		}

		if (type == null) 
		{
			params.resp.prop.put("params", "type");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}


		
		// The four list and time values answer 5009 when missing or blank. They are checked in
		// this order, so only the first failure is named.
		if (deviceList == null || deviceList.trim().equals("")) 
		{
			params.resp.prop.put("params", "deviceList");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		} 
		else if (monitorList == null || monitorList.trim().equals("")) 
		{
			params.resp.prop.put("params", "monitorList");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		else if (timePeriod == null || timePeriod.trim().equals("")) 
		{
			params.resp.prop.put("params", "timePeriod");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		else if (timeWindow == null || timeWindow.trim().equals("")) 
		{
			params.resp.prop.put("params", "timeWindow");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		// Same fixed data source as advanced reports, but with the plain custom report type.
		Long repType=CustomReportUtil.reportType;
		Long originalID=CustomReportUtil.customreportID;
		DataObject toWrite=new WritableDataObject();
		Long repWidgetId = null;

		try{
			repWidgetId = getReportWidgetID();
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		Row defRow=new Row("ReportDefinition");
		defRow.set("ID", repWidgetId);
		defRow.set("NAME", repName);
		defRow.set("DESCRIPTION", description);
		defRow.set("TYPE", repType);
		defRow.set("DATASOURCE", originalID);
		defRow.set("TIMEBASED",true);
		defRow.set("RANGEBASED",true);
		toWrite.addRow(defRow);
		Object id=defRow.get("ID");
		Row customRow=new Row("CustomReport");
		customRow.set("ID",id);
		toWrite.addRow(customRow);
		Row devRow = new Row("AddnlReportParams");
		devRow.set("ID", id);
		devRow.set("KEYCOLUMN", "deviceList");
		devRow.set("VALUECOLUMN", deviceList);
		toWrite.addRow(devRow);

		if (graphType != null) 
		{
			Row graphtyperow = new Row("AddnlReportParams");
			graphtyperow.set("ID", id);
			graphtyperow.set("KEYCOLUMN", "graphType");
			graphtyperow.set("VALUECOLUMN", graphType);
			toWrite.addRow(graphtyperow);
		}
			
		// The type parameter is stored under the key "ReportCategory", not "type".
		Row typeofreport = new Row("AddnlReportParams");
		typeofreport.set("ID", id);
		typeofreport.set("KEYCOLUMN", "ReportCategory");
		typeofreport.set("VALUECOLUMN", type);
		toWrite.addRow(typeofreport);
		Row monRow = new Row("AddnlReportParams");
		monRow.set("ID", id);
		monRow.set("KEYCOLUMN", "monitorList");
		monRow.set("VALUECOLUMN", monitorList);
		toWrite.addRow(monRow);

				if (tableview != null) 
				{
					Row tableviewRow = new Row("AddnlReportParams");
					tableviewRow.set("ID", id);
					tableviewRow.set("KEYCOLUMN", "tableview");
					tableviewRow.set("VALUECOLUMN", tableview);
					toWrite.addRow(tableviewRow);
				}
				
				if (tabletype != null) 
				{
					Row tabletyperow = new Row("AddnlReportParams");
					tabletyperow.set("ID", id);
					// The request parameter is tabletype, but it is stored under the key
					// "tableType".
					tabletyperow.set("KEYCOLUMN", "tableType");
					tabletyperow.set("VALUECOLUMN", tabletype);
					toWrite.addRow(tabletyperow);
				}
				// The view row is always written, even when the view parameter is null.
				Row viewRow = new Row("AddnlReportParams");
				viewRow.set("ID", id);
				viewRow.set("KEYCOLUMN", "view");
				viewRow.set("VALUECOLUMN", view);
				toWrite.addRow(viewRow);

				if (combinedTable != null) 
				{
					Row comRow = new Row("AddnlReportParams");
					comRow.set("ID", id);
					comRow.set("KEYCOLUMN", "combinedTable");
					comRow.set("VALUECOLUMN", combinedTable);
					toWrite.addRow(comRow);
				}
				// The four custom range rows are added only for the literal period "custom"; their
				// values may be null because they are never checked.
				if ("custom".equals(timePeriod)) 
				{
					Row startRow = new Row("AddnlReportParams");
					startRow.set("ID", id);
					startRow.set("KEYCOLUMN", "startHour");
					startRow.set("VALUECOLUMN", startHour);
					toWrite.addRow(startRow);
					Row endRow = new Row("AddnlReportParams");
					endRow.set("ID", id);
					endRow.set("KEYCOLUMN", "endHour");
					endRow.set("VALUECOLUMN", endHour);
					toWrite.addRow(endRow);
					Row starttimeRow = new Row("AddnlReportParams");
					starttimeRow.set("ID", id);
					starttimeRow.set("KEYCOLUMN", "startTime");
					starttimeRow.set("VALUECOLUMN", startTime);
					toWrite.addRow(starttimeRow);
					Row endTimeRow = new Row("AddnlReportParams");
					endTimeRow.set("ID", id);
					endTimeRow.set("KEYCOLUMN", "endTime");
					endTimeRow.set("VALUECOLUMN", endTime);
					toWrite.addRow(endTimeRow);
				}
				
			// The default time period goes in its own table, keyed by REPORTID rather than ID.
			Row timeRow = new Row("ReportDefaultTimePeriod");
			timeRow.set("REPORTID", id);
			timeRow.set("TIMEPERIOD", timePeriod);
			timeRow.set("TIMEWINDOW", timeWindow);
			toWrite.addRow(timeRow);
		DataObject dObj= DataAccess.add(toWrite);
		params.resp.sendResponse(response, getSuccessResponse(dObj));
		return;

	}
	
	
	/**
	 * Builds the success JSON with the ID of the first ReportDefinition row in the written object.
	 * On any error it prints the trace and returns an empty string, which is then sent as the
	 * response body.
	 */
	private String getSuccessResponse(DataObject dObj) {
		JSONObject json = new JSONObject();
		try {
			json.put("message", NmsUtil.GetString("webclient.reports.create.success"));
			json.put("ID", dObj.getFirstValue("ReportDefinition", "ID"));
			return new JSONObject().put("result", json).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	 


    /**
     * reportID is required (5003) and must be numeric (5009, also for ""). The map from
     * CustomReportUtil.getdata is returned as JSON unless it carries noAdminAccess, which answers
     * 5050.
     */
    public void getCustomReportData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String repID = request.getParameter("reportID");
        if (repID == null) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if (!("").equals(repID) && util.isNumber(repID)) {
            String userName = null;
            userName = APIUtil.getInstance().getUserName();
            Object reportData =CustomReportUtil.getInstance().getdata(repID,userName);
            Object errData=((Map)reportData).get("noAdminAccess");

            if(errData !=null && errData.equals("noAdminAccess")){
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            else{
                params.resp.sendResponse(response, util.mapToJSON((Map)reportData));
            }
        } else {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;

        }
    }

    /**
     * Exports a custom report as XLS or as a webkit-rendered PDF. With a reportID, the stored
     * definition is loaded into cs and most request values are ignored; only timeToDisplay and
     * graphType come from the request. Without one, the request must carry deviceList and
     * monitorList, and only PDF is produced. Availability-type monitors are moved out of the
     * monitor list into availList and passed separately.
     */
    public void getExportData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
         boolean doAudit =true;
        if (!CustomReportUtil.webkitExistence) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                return;
            }

            Map auditOperations = OpManagerServerUtil.auditOperations;

            CustomReportParams cusparams = new CustomReportParams();
            String repID = request.getParameter("reportID");
            cusparams.reportName = request.getParameter("repName");
            cusparams.timePeriod = request.getParameter("timePeriod");
            cusparams.timeToDisplay = request.getParameter("timeToDisplay");
            cusparams.timeWindow = request.getParameter("timeWindow");
            cusparams.endHour = request.getParameter("endHour");
            cusparams.endTime = request.getParameter("endDate");
            cusparams.reportCategory = request.getParameter("reportCategory");
            cusparams.tableview = request.getParameter("tableView");
            cusparams.startHour = request.getParameter("startHour");
            cusparams.startTime = request.getParameter("startDate");
            cusparams.tableType = request.getParameter("tableType");
            cusparams.view = request.getParameter("view");
            cusparams.monitorList = request.getParameter("monitorList");
            cusparams.devicelist = request.getParameter("deviceList");
            cusparams.tabletypetoView = request.getParameter("tabletypetoView");
            cusparams.combinedTable = request.getParameter("combinedTable");
            cusparams.graphType = request.getParameter("graphType");
            String exportType = request.getParameter("exportType");

            // intfNames is a comma list with a trailing comma, such as "eth0,eth1,", of display
            // names. It is used only in the audit text of interface exports.
            String intfNames="";
            if("Interface".equals(cusparams.reportCategory)){
                if(cusparams.devicelist !=null){
                    for(String nameOfTheMO : cusparams.devicelist.split(",")){
                        nameOfTheMO = OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO);
                        intfNames += nameOfTheMO +",";
                    }
                }
            }
            // From here on only cs, the stored definition, is used; cusparams serves only the
            // branch without a reportID.
            if (repID != null && !repID.trim().equals("")) {
                CustomReportParams cs = new CustomReportParams();
                DataObject obj = CustomReportUtil.getInstance().getCustomReportDetails(Long.parseLong(repID));
                CustomReportUtil.getInstance().getcustomReportParams(cs,obj);
                Map toolTipmap =new HashMap();
                toolTipmap.put("combinedTable",cs.combinedTable);
                toolTipmap.put("tabletype",cs.tableType);
                Map timpPeriodFilterProps=new HashMap();

                if(cs.timePeriod !=null){
                       timpPeriodFilterProps.put("timePeriod", cs.timePeriod);
                       if(cs.timePeriod.equalsIgnoreCase("custom")){
                            timpPeriodFilterProps.put("startTime", cs.startTime);
                            timpPeriodFilterProps.put("endTime", cs.endTime);
                            timpPeriodFilterProps.put("startHour", cs.startHour);
                            timpPeriodFilterProps.put("endHour", cs.endHour);

                        }
                }
                if (cs.timeWindow != null) {
                    timpPeriodFilterProps.put("timeWindow", cs.timeWindow);
                }
                // For named users, devicelist is narrowed to the devices or interfaces they may
                // see before any data is read.
                if(util.getUserName()!=null){
                    if ("Interface".equals(cs.reportCategory) || "customInterface".equals(cs.reportCategory)) {
                        cs.devicelist = UserUtil.getInstance().getValidInterfaceNames(cs.devicelist);
                    }
                    else{
                        cs.devicelist = UserUtil.getInstance().getValidDeviceNames(util.getUserName(),cs.devicelist);
                    }
                }
                cs.timeToDisplay = cusparams.timeToDisplay;
                cs.graphType = request.getParameter("graphType");
                 if ("Interface".equals(cs.reportCategory)) {
                    ReportBuilder rb=new ReportBuilder();
                    Map map = rb.getintfData(cs);
                    if ("xls".equals(exportType)) {
                        if ("graph".equals(cs.view)) {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                            return;
                        }
                        rb.generateXLS(cs.reportName, map, request, response,doAudit,timpPeriodFilterProps,toolTipmap);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), cs.monitorList, intfNames), 3, null);
                    } else {
                        CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cs), response);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cs.monitorList, intfNames), 3, null);
                    }
                } else if("customInterface".equals(cs.reportCategory)){
                    List monitorList = Arrays.asList(cs.monitorList.split(","));
                    List monitorsList = new ArrayList(monitorList);
                    List devicesList = Arrays.asList(cs.devicelist.split(","));
                    List availList = new ArrayList();
                    ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cs);
                    Map intfAvailMap = null, intfPerfMap = null;
                    Map map = new HashMap();
                    // "All Traffic" hands the whole export to getAllTrafficData, which writes the
                    // response itself.
                    if(monitorList != null && monitorList.contains("All Traffic")){
                            new ReportBuilder().getAllTrafficData(response, cs ,"true");
                            return;

                    } else{
                        //Availability List
                        if (monitorList.contains("InterfacesAvailability")) {
                                availList.add("InterfacesAvailability");
                                monitorsList.remove("InterfacesAvailability");
                        }
                            //Availability Map
                        if ((monitorList.contains("InterfacesAvailability")) && (cs.view.equals("graph"))) {
                                intfAvailMap = new HashMap();
                                intfAvailMap = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);
                        }
                        if(cs.view.equals("table")){
                                if(monitorList.contains("InterfacesAvailability")){
                                        intfPerfMap = new ReportBuilder().getintfTableData(cs, repParams);
                                } else{
                                        intfPerfMap = new ReportBuilder().getintfTableData(cs);
                                }
                                        
                        }else{
                                intfPerfMap = new ReportBuilder().getintfData(cs);
                        }
                        if (intfPerfMap != null) {
                                map.putAll(intfPerfMap);
                        }
                        if (intfAvailMap != null) {
                                map.putAll(intfAvailMap);
                        }
                    }
                    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportsApiHandler.java :: "+cs.view+" : map : "+map);
                    if ("xls".equals(exportType)) {
                            if ("graph".equals(cs.view)) {
                                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                                return;
                            }
                            ReportBuilder rb = new ReportBuilder();
                            rb.generateXLS(cs.reportName, map, request, response,doAudit,timpPeriodFilterProps,toolTipmap);
                            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), cs.monitorList, intfNames), 3, null);
                    } else {
                            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cs), response, "Interface_Report");
                            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cs.monitorList, intfNames), 3, null);
                    }
                }else {
                    ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cs);
                    // Outside graph view the stored table type is also the type to view.
                    if(!"graph".equals(cs.view))cs.tabletypetoView = cs.tableType;
                    List devicesList = Arrays.asList(cs.devicelist.split(","));
                    List monitorList = Arrays.asList(cs.monitorList.split(","));
                    List monitorsList = new ArrayList(monitorList);
                    List availList = new ArrayList();
                    // DevicesAvailability, Packet_Loss and ResponseTime leave monitorsList and go
                    // into availList.
                    if (monitorList.contains("DevicesAvailability")) {
                        availList.add("DevicesAvailability");
                        monitorsList.remove("DevicesAvailability");
                    }
                    if (monitorList.contains("Packet_Loss")) {
                        availList.add("Packet_Loss");
                        monitorsList.remove("Packet_Loss");
                    }
                    if (monitorList.contains("ResponseTime")) {
                        availList.add("ResponseTime");
                        monitorsList.remove("ResponseTime");
                    }
                    Map map = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);

                    // XLS is refused for graph views with error 5000.
                    if ("xls".equals(exportType)) {
                        if ("graph".equals(cs.view)) {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                            return;
                        }
                        ReportBuilder rb = new ReportBuilder();
                        // Unlike the interface branches, false is passed as generateXLS's audit
                        // flag; the audit entry is still written by the call below.
                        rb.generateXLS(cs.reportName, map, request, response,false,timpPeriodFilterProps,toolTipmap);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), cs.monitorList, intfNames), 3, null);
                    } else {
                        CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cs), response);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cs.monitorList, cusparams.devicelist), 3, null);
                    }
                }
            } else {
                // Without a stored report, deviceList and monitorList from the request must both
                // be non-blank.
                if (cusparams.devicelist==null || cusparams.devicelist.trim().equals("") || cusparams.monitorList==null || cusparams.monitorList.trim().equals("")) {
                    params.resp.prop.put("params", "reportID");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
                ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cusparams);
                if ("Interface".equals(cusparams.reportCategory)) {
                    Map map = new ReportBuilder().getintfData(cusparams);
                    CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cusparams), response);
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(cusparams.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cusparams.monitorList, intfNames), 3, null);
                } else if ("customInterface".equals(cusparams.reportCategory) || (Arrays.asList(cusparams.monitorList.split(",")).contains("InterfacesAvailability"))) {
                    List monitorList = Arrays.asList(cusparams.monitorList.split(","));
                    List monitorsList = new ArrayList(monitorList);
                    List devicesList = Arrays.asList(cusparams.devicelist.split(","));
                    List availList = new ArrayList();
                    Map intfAvailMap = null, intfPerfMap = null;
                    Map map = new HashMap();
                    if(monitorList != null && monitorList.contains("All Traffic")){
                            new ReportBuilder().getAllTrafficData(response, cusparams ,"true");
                            return;

                    } else{
                       if (monitorList.contains("InterfacesAvailability")) {
                                availList.add("InterfacesAvailability");
                                monitorsList.remove("InterfacesAvailability");
                        }
                            //Availability Map
                        if ((monitorList.contains("InterfacesAvailability")) && (cusparams.view.equals("graph"))) {
                                intfAvailMap = new HashMap();
                                intfAvailMap = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);
                        }
                        if(cusparams.view.equals("table")){
                                if(monitorList.contains("InterfacesAvailability")){
                                        intfPerfMap = new ReportBuilder().getintfTableData(cusparams, repParams);
                                } else{
                                        intfPerfMap = new ReportBuilder().getintfTableData(cusparams);
                                }
                                        
                        } else{
                                intfPerfMap = new ReportBuilder().getintfData(cusparams);
                        }
                        if (intfPerfMap != null) {
                                map.putAll(intfPerfMap);
                        }
                        if (intfAvailMap != null) {
                                map.putAll(intfAvailMap);
                        }
                    }
                    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportsApiHandler.java :: "+cusparams.view+" : map : "+map);
                    CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cusparams), response, "Interface_Report");
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(cusparams.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cusparams.monitorList, intfNames), 3, null);
                } else {
                    List devicesList = Arrays.asList(cusparams.devicelist.split(","));
                    List monitorList = Arrays.asList(cusparams.monitorList.split(","));
                    List availList = new ArrayList();
                    List monitorsList = new ArrayList(monitorList);
                    if (monitorList.contains("DevicesAvailability")) {
                        availList.add("DevicesAvailability");
                        monitorsList.remove("DevicesAvailability");
                    }
                    if (monitorList.contains("Packet_Loss")) {
                        availList.add("Packet_Loss");
                        monitorsList.remove("Packet_Loss");
                    }
                    if (monitorList.contains("ResponseTime")) {
                        availList.add("ResponseTime");
                        monitorsList.remove("ResponseTime");
                    }
                    CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams)), null, cusparams), response);
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cusparams.monitorList, cusparams.devicelist), 3, null);
                }

            }
    }

    public void getCustomReportList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response, util.listToJSON(CustomReportUtil.getInstance().getReportList()));
    }


    /**
     * venID and entityType are required (5003 when missing, 5006 when empty), and venID must parse
     * as a Long. Returns the vendor's graphs for that subcategory, sorted by display name.
     */
    public void getVirtualMonitorsForReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String venID = request.getParameter("venID");
        String entityType = request.getParameter("entityType");
        String param[] = {"venID", "entityType"};
        List errList = util.getMissingParams(request, param);
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List emptyList = util.getEmptyParams(request, param);
        if (!emptyList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(emptyList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        
        DataObject graphs = null;
        graphs = getVirtualVendorMonitors(new Long(venID), entityType);

        Row gRow = null;
        Map monMap;
        Vector monVec = new Vector();
        Iterator it = graphs.getRows("GRAPHDETAILS");
        while (it.hasNext()) {
            gRow = (Row) it.next();
            monMap = new HashMap();
            monMap.put("id", gRow.get("GRAPHID"));
            monMap.put("name", NmsUtil.GetString(gRow.get("DISPLAYNAME").toString()));
            monVec.add(monMap);
        }
        params.resp.prop.put("reportsDataList", monVec);
        params.resp.getReportsDataResponse(params, request, response);
    }


    /**
     * Both joins use type 2, and the criteria needs both the vendor ID and the subcategory name to
     * match.
     */
    private DataObject getVirtualVendorMonitors(Long vendorID, String subCategory) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        sq.addJoin(new Join("GRAPHDETAILS", "VENDORSUBCATEGORYDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        sq.setCriteria(new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"), vendorID, 0).and(new Criteria(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), subCategory, 0)));
        sq.addSortColumn(new SortColumn("GRAPHDETAILS", "DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * status is required. Any status other than "false" also requires non-empty password and
     * module (5003 when missing, 5006 when empty). Boolean.valueOf turns only "true" into true, so
     * status "yes" still demands a password but passes false. A result of 7001 means success.
     */
    public void setEncryptionPassword(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        Properties prop = util.getUserDetailsForKey(request.getParameter("apiKey"));
        String userID = prop.getProperty("USERID");
        String password = request.getParameter("password");
        String status = request.getParameter("status");
        if (status == null) {
            params.resp.prop.put("params", "status");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        final String module = request.getParameter("module");
        final String[] param = { "password", "module" };
        if (!"false".equals(status)) {
            final List errList = util.getMissingParams(request, param);
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            final List emptyList = util.getEmptyParams(request, param);
            if (!emptyList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(emptyList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        int result = AttachmentSecurityUtil.getInstance().updatePasswordInfo(password, Boolean.valueOf(status), module);
        if (result == 7001) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATESUCCESS")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATEFAILED")));
        }
    }


    /**
     * Returns the password settings for the given module. A blank module answers 5006, and
     * bvRestricted callers get 5050.
     */
    public void getEncryptionSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            final String module = request.getParameter("module");
            if (module !=null && !module.equals("")) {
                params.resp.sendResponse(response, util.mapToJSON(AttachmentSecurityUtil.isPasswordInfoEnabled(module)));
            }else {
                params.resp.prop.put("params","module");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            }
        } else {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        }
        return;
    }
    /**
     * Exports one device, interface or hardware graph as a webkit-rendered PDF. getJsonDataForPdf
     * fetches the data, formatJSONDataForPDF counts it, and a non-empty, valid JSON is passed to
     * generateZChart and downloaded. No data answers 5011, invalid data 5000, and a null or empty
     * map 5009 naming jsonData.
     */
    public void getExportDataForJson(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        if (!CustomReportUtil.webkitExistence) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
            return;
        }
        Map auditOperations = OpManagerServerUtil.auditOperations;
        String data = null;
        String starttime = null;
        String endtime = null;
        String ishardware = null;
        String parametername = null;
        String instance = null;
        String instancename = null;
        String repName = request.getParameter("repName");
        String repTime = request.getParameter("timePeriod");
        String tableView = request.getParameter("tableView");
        String policyName = request.getParameter("policyName");
        String timeKey = request.getParameter("timeKey");
        String inventorysnapType = request.getParameter("inventorysnapType");
        String devicename = request.getParameter("devicename");
        String index = request.getParameter("index");
        starttime = request.getParameter("starttime");
        endtime = request.getParameter("endtime");
        instance = request.getParameter("instance");
        parametername = request.getParameter("parametername");
        ishardware = request.getParameter("ishardware");
        String fluidic = request.getParameter("isfluidic");
        instancename = request.getParameter("instancename");
        Map dataMap = null;
        // data is still null at this point, so this block always runs.
        if (data == null) {
            if ((repTime == null) || (repTime.equals(""))) {
                // timeKey replaces a blank timePeriod, both for the lookup and for the time shown
                // in the PDF.
                repTime = timeKey;
            }
            dataMap = getJsonDataForPdf(params, response, devicename, index, repName, repTime, policyName, inventorysnapType, timeKey, parametername, starttime, endtime, instance, ishardware, fluidic, instancename);
        }
        if (dataMap != null && !(dataMap.isEmpty())) {
            CustomReportParams cs = new CustomReportParams();
            // Hardware exports title the PDF with the parameter name and use the fixed policy
            // "Hardware".
            if ("true".equalsIgnoreCase(ishardware)) {
                cs.reportName = parametername;
                cs.policyName = "Hardware";
                if (instancename != null && !("".equals(instancename))) {
                    dataMap.put("sensorName", instancename);
                }
            } else {
                cs.policyName = policyName;
                cs.reportName = repName;
            }
            cs.timeToDisplay = repTime;
            cs.tabletypetoView = tableView;
            cs.timeKey = timeKey;
            cs.inventorysnapType = inventorysnapType;
            try {
                PDFUtil pdfUtil = new PDFUtil();
                // The returned count decides below between producing the PDF and answering 5011.
                cs.dataCount = pdfUtil.formatJSONDataForPDF(dataMap);
                data = util.mapToJSON(dataMap);
                if (data == null || data.isEmpty() || !CustomReportUtil.getInstance().isJSONValid(data)) {
                    throw new Exception("Data is not valid data -" + data);
                }
            } catch (Exception e) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5000));
                return;
            }
            try {
                    if (cs.dataCount > 0) {
                        // Interface snapshots name the file after the report and the interface
                        // display name.
                        if ("MonitoringInterface".equals(inventorysnapType)) {
                            String interfaceDisplayName = OpManagerDBUtil.getInstance().getDisplayName(devicename);
                            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data), null, cs), response, repName + "_" + interfaceDisplayName);
                        } else {
                            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data), null, cs), response);
                        }
                        AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                    } else {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5011));
                    }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            params.resp.prop.put("params", "jsonData");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Chooses device or interface data and hands it to getDataFromDB. Non-custom periods use the
     * period key. "custom" needs starttime and endtime, and returns null without them. A null or
     * empty period, and any exception, also give null.
     */
    public Map getJsonDataForPdf(APIRequestParams params, HttpServletResponse response, String devicename, String index, String repName, String reptime, String policyname, String inventorysnaptype, String period, String parametername, String starttime, String endtime, String instance, String ishardware, String fluidic,String instancename) {
        Map data = null;
        String interfacename = null;
        String graphname = null;    // interface graph name
        String instanceName = instance;
        String getdatafor = "device";   // or  interface
        boolean ismma = true;
        try {
            // A MonitoringInterface snapshot switches to interface data: devicename is treated as
            // the interface name, policyname as the graph name, and MMA is turned off.
            if (period != null && !period.equals("") && !period.equalsIgnoreCase("custom")) {
                if("MonitoringInterface".equals(inventorysnaptype)){
                    getdatafor = "interface";
                    interfacename = devicename;
                    graphname = policyname;
                    ismma = false;
                }
                data = getDataFromDB(params, response, devicename, policyname, index, inventorysnaptype, getdatafor, instanceName, interfacename, graphname, String.valueOf(ismma), ishardware, parametername, period, reptime,fluidic,instancename);
            } else if ("custom".equalsIgnoreCase(period)) 
            {
                // For custom packet loss the instance is forced to "packetLoss".
                if("packetLoss".equals(policyname)){
                    instanceName = "packetLoss";
                }else if("MonitoringInterface".equals(inventorysnaptype)){
                    interfacename = devicename;
                    graphname = policyname;
                    getdatafor = "interface";
                    ismma = false;
                }
                if (starttime != null && endtime != null) {
                    data = getDataFromDB(params, response, devicename, policyname, index, inventorysnaptype, getdatafor, instanceName, interfacename, graphname, String.valueOf(ismma), ishardware, parametername, period, reptime, starttime, endtime, fluidic, instancename);
                } else {
                    return null;
                }
            }
            if (data == null) {
                return null;
            } else {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Overload for non-custom periods; it passes null start and end times.
     */
    private Map getDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, 
            String index, String inventorysnaptype, String getdatafor, String instance,
            String interfacename, String graphname, String ismma, String ishardware, String parametername, 
            String period, String reptime, String fluidic, String instancename){    
        return getDataFromDB(params, response, devicename, policyname, index, inventorysnaptype, getdatafor, instance, interfacename, 
                graphname, ismma, ishardware, parametername, period, reptime, null, null, fluidic, instancename);
    }    
    /**
     * Parses custom dates, then dispatches on getdatafor. Any exception is printed and the map
     * built so far, possibly empty, is returned.
     */
    private Map getDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, 
            String index, String inventorysnaptype, String getdatafor, String instance,
            String interfacename, String graphname, String ismma, String ishardware, String parametername, 
            String period, String reptime, String starttime, String endtime, String fluidic, String instancename) {
        Map data = new HashMap();
        try {
            boolean isMMA = "true".equalsIgnoreCase(ismma);
            boolean ishardwaregraph = "true".equalsIgnoreCase(ishardware);
            boolean isfluidic = "true".equalsIgnoreCase(fluidic);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date startdate = null;
            Date enddate = null;
            if("custom".equalsIgnoreCase(period)) {
                // The default layout is "dd/MM/yyyy HH:mm". A start value with a four-digit year
                // first switches both dates to "yyyy/MM/dd HH:mm", so start and end must share the
                // same layout.
                if(starttime.matches("\\d{4}/\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}")) {
                    formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                }
                startdate = formatter.parse(starttime);
                enddate = formatter.parse(endtime);
            }
            // A getdatafor other than "device" or "interface" returns the empty map.
            if (getdatafor.equalsIgnoreCase("device")) {
                data = getDeviceDataFromDB(params, response,devicename, policyname, index, instance, isMMA, ishardwaregraph, parametername, period, startdate, enddate,instancename);
            } else if (getdatafor.equalsIgnoreCase("interface")) {
                data = getInterfaceDataFromDB(params, response,interfacename, graphname, period, startdate, enddate, isfluidic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * Every result carries the server time zone and date format. The first matching case wins:
     * hardware sensors, packet loss and response time, datastore policies, old VM host charts, and
     * finally regular polled data. Authorization failures and missing values send an answer and
     * return null.
     */
    private Map getDeviceDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, String index, String instance, 
            boolean ismma, boolean ishardware, String parametername, String period, Date starttime, Date endtime,String instancename){
        Map data = new HashMap();
        try {
            data.put("timeZone", System.getProperty("user.timezone"));
            data.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
            // For rendering Hardware sensor graph
            if (ishardware) {
                Properties hwProps = new Properties();
                hwProps.put("moName", devicename);
                hwProps.put("parameterName", parametername);
                hwProps.put("period",period);
                if("custom".equalsIgnoreCase(period)) {
                    hwProps.put("startDate", starttime);
                    hwProps.put("endDate", endtime);
                }
                data.put("hardwareData", util.getHardwareSensorDetails(hwProps, false));
                return data;
            }
            // For packet loss or response time graphs
            if (index != null && ("packetLoss".equalsIgnoreCase(index) || "responseTime".equalsIgnoreCase(index) || "urlResponseTime".equalsIgnoreCase(index))) {
                if (util.getUserName() != null && !dbUtil.isAuthorised(devicename)) {
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                    return null;
                }
                PollAPI pollApi = (PollAPI) NmsUtil.getAPI("PollAPI");
                // The poll key is "stat", the lowercased and trimmed device name, and the OID
                // string, separated by tabs, so " Router1 " is looked up as "stat", tab,
                // "router1", tab, then the OID.
                String pollDataKey = "stat\t" + devicename.toLowerCase().trim() + "\t2.2.1.16";
                PolledData pd = pollApi.getPolledData(pollDataKey);
                // Without polled data these indexes fall through to the later cases.
                if (pd != null) {
                    String policy = pd.getPolicyName();
                    String pdIndex = pd.getName();
                    String pollid = String.valueOf(pd.getId());
                    // ip1 plus ip2 rebuilds the same OID string used in the poll key.
                    String ip1 = "2.2.";
                    String ip2 = "1.16";
                    String ip = ip1 + ip2;
                    data = dbUtil.getGraphData(devicename, policy, pdIndex, period, pollid, index, starttime, endtime, ip, ismma);
                    return data;
                }
            }
            // Policies whose name contains this literal are served from the polled data of the
            // named managed object; index is required (5009 naming index), and an unknown device
            // answers 5009 naming name.
            if(policyname != null && policyname.indexOf("VMware-datastore")!=-1) {
                TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
                ManagedObject mObj = tApi.getByName(devicename);
                if(mObj != null) {
                    if(index !=null) {
                        if(util.getUserName() != null && !dbUtil.isAuthorised(devicename)) {
                            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                            return null;
                        }else {
                            Properties pollDataProps = dbUtil.getPollDataProps(index,devicename,null,policyname,instance);
                            data.putAll(dbUtil.getGraphData(devicename, policyname, index, period, (String)pollDataProps.get("id"),instance, starttime, endtime, (String)pollDataProps.get("oid")));
                            return data;    
                        }
                    }else {
                        params.resp.prop.put("param", "index");
                        params.resp.sendResponse(response,getResponseData(params.resp,5009));
                        return null;
                    }
                }else {
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response,getResponseData(params.resp,5009));
                    return null;
                }
            }
            OpManagerObject obj = util.getMO(devicename);
            if(obj != null) {
                if(policyname != null) {
                    String virtualType = obj.getVirtualType();
                    boolean isNewVType = Boolean.TRUE;
                    if (virtualType == null || virtualType.equals("") || virtualType.equals("OPM-DEVICE") || virtualType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE) != -1) {
                        isNewVType = Boolean.FALSE;
                    }
                    /* Old VM report: host chart data instead of the regular graph */
                    boolean checkRegularReport = Boolean.TRUE;
                    Long entityID = null;
                    String reportName = null;
                    Map oldVMRepProps = VMReportProps.getInstance().getPropMap(policyname);
                    // When VMReportProps has a chartTitle for this policy and the device maps to a
                    // positive VI entity ID, host chart data is returned instead of the regular
                    // graph.
                    if (oldVMRepProps != null && oldVMRepProps.containsKey("chartTitle")) {
                        reportName = (String)oldVMRepProps.get("chartTitle");
                    }
                    if (reportName != null && !reportName.isEmpty()) {
                        entityID = VIEntityUtil.getEntityIDFromMOID(String.valueOf((obj.getMoID())));
                    }
                    if (entityID != null && entityID > 0L) {
                        checkRegularReport = Boolean.FALSE;
                        String hostVendor = null;
                        Long vhostId = VIEntityUtil.getVHostIDFromDNSName(obj.getDnsName());
                        // The boolean argument is false when a vhost ID exists for the device's
                        // DNS name, and true otherwise.
                        if (vhostId != null && vhostId > 0L) {
                            data.putAll(dbUtil.getLast12HourHostChartData(devicename, policyname, period, starttime, endtime, false, false));
                        } else {
                            data.putAll(dbUtil.getLast12HourHostChartData(devicename, policyname, period, starttime, endtime, true , false));
                        }
                    }
                    if (!checkRegularReport) {
                        return data;
                    }
                    if (index != null) {
                        if (util.getUserName() == null || dbUtil.isAuthorised(devicename)) {
                            String id = null;
                            String oid = null;
                            // The poll data lookup uses instancename, while the graph call below
                            // uses instance.
                            Properties pollDataProps = dbUtil.getPollDataProps(index, devicename, null, policyname, instancename);
                            id = (String) pollDataProps.get("id");
                            oid = (String) pollDataProps.get("oid");
                            data.putAll(dbUtil.getGraphData(devicename, policyname, index, period, id, instance, starttime, endtime, oid, ismma));
                            return data;
                        } else {
                            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                            return null;
                        }
                    } else {
                        params.resp.prop.put("param", "index");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return null;
                    }
                }else {
                    params.resp.prop.put("param", "policyName");
                    params.resp.sendResponse(response,getResponseData(params.resp,5009));
                    return null;
                }
            }else {
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response,getResponseData(params.resp,5009));
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
        }


    
    private Map getInterfaceDataFromDB(APIRequestParams params, HttpServletResponse response, String interfacename, String graphName, String timeInterval, Date startDate, Date endDate, boolean fluidic){

        long startValue = 0, endValue = 0;
        String  bandwidthin =null;
        String  bandwidthout = null;
        String rxBandwidth = null;
        String txBandwidth = null;
        // Any exception thrown in here, including NumberFormatException from Long.parseLong in the
        // utilization branches, is printed and makes the method return null.
        try{
            // A missing name is reported with code 5003 and the parameter named "interfaceName".
            if(interfacename==null){
                params.resp.prop.put("params","interfaceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return null;
            }
            TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
            ManagedObject intfObj = null;
            try{
                intfObj = tApi.getByName(interfacename);
            }catch(Exception e){
                e.printStackTrace();
            }
            // An unknown interface name is reported with code 5009.
            if(intfObj == null){
                params.resp.prop.put("params","interfaceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return null;
            }
            // Only an SnmpInterface fills the bandwidth strings. For any other kind of object they
            // stay null, and every utilization expression below then throws on
            // Long.parseLong(null) and ends in the outer catch.
            if(intfObj instanceof SnmpInterface){
                SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                // The raw speeds are kept as decimal strings because they are spliced into SQL
                // expressions and also passed as the bandwidth arguments of
                // getIntfGraphProperties.
                bandwidthin = snmpIntf.getIfSpeedIn() + "";
                bandwidthout = snmpIntf.getIfSpeedOut() + "";
                rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
                txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
            }
            // Every exit either returns the graph data or sends an error response itself and
            // returns null, so callers must not write a second response when this returns null.
            Long intfId = new Long(intfObj.getMoID());
            // Only "custom", in any letter case, uses the supplied start and end dates. Every
            // other interval string is resolved by getTimeForGraph alone, so startDate and endDate
            // are ignored.
            if("custom".equalsIgnoreCase(timeInterval)){
            	Properties timeProps = util.getTimeForGraph(timeInterval, startDate, endDate);
                startValue = Long.parseLong(timeProps.getProperty("startTime"));
                endValue = Long.parseLong(timeProps.getProperty("endTime"));
            }else{
                Properties timeProps = util.getTimeForGraph(timeInterval);
                startValue = Long.parseLong(timeProps.getProperty("startTime"));
                endValue = Long.parseLong(timeProps.getProperty("endTime"));
            }
            // This stays null in every branch except "packets". In the catch-all branch it is
            // still null, so that branch never uses the archive tables that "packets" selects.
            Map archiveTables = null;
            
            // intfProps supplies the interface details table that the fluidic answers include.
            Properties intfProps = ScheduleReportUtil.getInstance().getInterfaceProps(interfacename);
            // The keys are localized labels, so the same interface gives different keys under a
            // different locale. Callers must not look entries up by fixed English text.
            Map displayTable = new HashMap();
            displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.getProperty("name"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.getProperty("IfName"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.getProperty("CircuitID"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.getProperty("IfIndex"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.getProperty("IfDesc"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps.getProperty("IfAlias"));
            // Only the exact lowercase value "true" turns on exact min/max. Any other value, or a
            // missing parameter, falls back to getGraphProperties.
            String EXACT_MIN_MAX = NmsUtil.getParameter("EXACT_MIN_MAX");
            boolean minMaxBasedOnExactValue=(EXACT_MIN_MAX !=null && EXACT_MIN_MAX.equals("true"));
            
            // The graph names are matched case-sensitively, unlike the time interval. An unknown
            // or null name falls to the last branch, which returns every graph.
            if("traffic".equals(graphName)){
                // The series names are in the same order as the comma-separated columns of the
                // expression, one name per column. Keep the two lists aligned when adding a
                // column.
                String [] data1 = {"Rx Traffic", "Tx Traffic"};
                Properties graphProps = null;

                if(minMaxBasedOnExactValue){
                	// Traffic is octets times 8 times 1000, divided by DELTATIME. For example,
                	// INOCTETS=1250 and DELTATIME=1000 give 1250*8*1000/1000 = 10000.00.
                	graphProps = dbUtil.getIntfGraphProperties(intfId,archiveTables, null,"round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data1, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps = dbUtil.getGraphProperties(intfId,archiveTables, null,"round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data1, startValue, endValue,false,fluidic);
                }
                // The fluidic shape wraps the rows with the interface details, axis titles, unit
                // suffix, consolidated values and series names. Without fluidic, the raw
                // Properties from dbUtil is returned unchanged.
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data1)));
                    return resp;
                 }
                return graphProps;

            }else if("packets".equals(graphName)){
                String [] data2 = {"Rx Packets", "Tx Packets"};

                // Only this branch picks archive tables, and it picks them from the resolved time
                // range.
                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startValue, endValue);

                // Two expressions are passed. exp counts multicast and broadcast from the HC
                // columns, and oldExp uses the NUCAST columns instead. Both must describe the same
                // two series in the same order.
                String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
                String oldExp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, data2, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data2)));
                    return resp;
                }
                return graphProps;

            }else if("errors".equals(graphName)){
                String [] data3 = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};

                // These four columns are passed through without rate scaling, in the same order as
                // data3.
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null,"INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", data3, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.interface.graphs.erroranddiscards"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data3)));
                    return resp;
                }
                return graphProps;

            }else if("totalPackets".equals(graphName)){

                String [] data4 = {"Rx Bytes", "Tx Bytes","Total Bytes"};

                // The third column is the per-row sum of in and out octets, matching "Total
                // Bytes".
                Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null,"INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", data4, startValue, endValue,false,fluidic);

                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.processmonitor.absmembytes"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data4)));
                    return resp;
                }
                return graphProps;

            }else if("utilization".equals(graphName)){
                String [] data5 = {"Rx Utilization", "Tx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// Utilization in percent is bits*1000*100 / (DELTATIME*(speed+0.01)). The
                	// +0.01 keeps the divisor nonzero when the speed is 0. Example:
                	// INOCTETS=125000, DELTATIME=1000, speed=10000000 gives 1e11/1.00000000001e10,
                	// which is about 10.00.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null,  "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data5, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                	graphProps = dbUtil.getGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data5, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data5)));
                    return resp;
                }
                return graphProps;

            }else if("rxutilization".equals(graphName)){
                String [] data6 = {"Rx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// The Rx-only variant still passes both bandwidth strings, but only
                	// bandwidthin is parsed into the expression.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2)", data6, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                    graphProps = dbUtil.getGraphProperties(intfId, null, null,"round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2)", data6, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data6)));
                    return resp;
                }
                return graphProps;

            }else if("txutilization".equals(graphName)){
                String [] data7 = {"Tx Utilization"};

                Properties graphProps = null;
                if(minMaxBasedOnExactValue){
                	// The Tx-only variant parses only bandwidthout, though both strings are passed
                	// along.
                	graphProps = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data7, startValue, endValue,false,bandwidthin,bandwidthout);

                }else{
                    graphProps = dbUtil.getGraphProperties(intfId, null, null,"round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data7, startValue, endValue,false,fluidic);
                }
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data7)));
                    return resp;
                }
                return graphProps;

            }
            
            else if("errorRate".equals(graphName)){

                String [] data11 = {"Total Errors"};
                // Error rate is errors as a percentage of all counted packets. The +0.001 keeps
                // the divisor nonzero, so an idle interval with all counters at 0 yields 0.00
                // instead of a division error.
                String exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
                String oldExp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";

                Properties graphProps = dbUtil.getGraphProperties(intfId, null, oldExp, exp,data11, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.errorrate"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data11)));
                    return resp;
                  }
                return graphProps;

            }else if("discardRate".equals(graphName)){
                String [] data12 = {"Total Discards"};
                // Same shape as the error rate but with discards on top. Here the guard is +0.01,
                // so for tiny packet counts the two rates are damped slightly differently.
                String exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
                String oldExp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";

                Properties graphProps = dbUtil.getGraphProperties(intfId, null, oldExp, exp, data12, startValue, endValue,false,fluidic);
                if (fluidic){
                    List graphData = (List)graphProps.get("graphData");
                    Map resp = new HashMap<>();
                    resp.put("graphData",graphData);
                    resp.put("interfaceDetails",displayTable);
                    List<String> xyTitlesList = new ArrayList<>();
                    xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                    xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.discardrate"));
                    resp.put("xyTitles",xyTitlesList);
                    resp.put("suffix", graphProps.get("unit"));
                    resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                    resp.put("seriesNames",new ArrayList<>(Arrays.asList(data12)));
                    return resp;
                }
                return graphProps;
                

            }else{
                // No specific graph requested: collect every graph set keyed by graph name
                String [] data8 = {"Rx Traffic", "Tx Traffic"};

                Properties graphProps1 = null;
                if(minMaxBasedOnExactValue){
                	// With exact min/max, this call passes null for the archive tables. The
                	// non-exact call below passes archiveTables, which is also null in this
                	// branch.
                	graphProps1 = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data8, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps1 = dbUtil.getGraphProperties(intfId,archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", data8, startValue, endValue,false,fluidic);
                }

                String [] data9 = {"Rx Packets", "Tx Packets"};
                String exp1 = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
                String  oldExp1 = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
                Properties graphProps2 = dbUtil.getGraphProperties(intfId, archiveTables, oldExp1, exp1, data9, startValue, endValue,false,fluidic);


                String [] data10 = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
                // In this combined branch, errors and byte totals pass true for the boolean
                // argument, while the single-graph branches pass false. This can give different
                // results for the same graph.
                Properties graphProps3 = dbUtil.getGraphProperties(intfId, archiveTables, null,"INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", data10, startValue, endValue,true,fluidic);


                String [] data11 = {"Rx Bytes", "Tx Bytes","Total Bytes"};
                Properties graphProps4 = dbUtil.getGraphProperties(intfId, archiveTables, null,"INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", data11, startValue, endValue,true,fluidic);

                String [] data12 = {"Rx Utilization", "Tx Utilization"};

                Properties graphProps5 = null;
                if(minMaxBasedOnExactValue){
                	graphProps5 = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data12, startValue, endValue,false,bandwidthin,bandwidthout);
                }else{
                	graphProps5 = dbUtil.getGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthin)+"+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*("+Long.parseLong(bandwidthout)+"+0.01))),2)", data12, startValue, endValue,false,fluidic);
                }



                String [] data13 = {"Total Errors"};
                String exp2 = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
                String oldExp2 = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";

                Properties graphProps6 = dbUtil.getGraphProperties(intfId, null, oldExp2, exp2,data13, startValue, endValue,false,fluidic);

                String [] data14 = {"Total Discards"};
                String exp3 = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
                String oldExp3 = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";

                Properties graphProps7 = dbUtil.getGraphProperties(intfId, null, oldExp3, exp3, data14, startValue, endValue,false,fluidic);

                // Each entry is keyed by the graph name that requests it alone. There is no
                // "rxutilization" or "txutilization" entry here, and fluidic only affects the data
                // inside each entry, never this outer shape.
                Properties graphProps = new Properties();
                graphProps.put("traffic", graphProps1);
                graphProps.put("packets", graphProps2);
                graphProps.put("errors", graphProps3);
                graphProps.put("totalPackets", graphProps4);
                graphProps.put("utilization", graphProps5);
                graphProps.put("errorRate", graphProps6);
                graphProps.put("discardRate", graphProps7);
                return graphProps;

              }

        }catch(Exception e){
            e.printStackTrace();
        }
		// Reached only when an exception was caught; no response has been sent on that path.
		return null;
	}



/**
 * Handles API requests for reports: editing, exporting and listing advanced reports,
 * and exporting the device dependency tree as PDF.
 */
    public void editAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // When the "bvRestricted" permission check returns true, the request is refused with code
        // 5050 before any parameter is read.
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        String reportID = request.getParameter("reportID");
        // A missing or whitespace-only reportID gets code 5009, with "reportID" named in the
        // response properties.
        if (reportID == null || reportID.trim().equals("")) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Map map = CustomReportUtil.getInstance().editAdvancedReport(reportID);
        // A null map from the edit call is reported as a plain FAILED JSON object, not through
        // getResponseData.
        if (map == null) {
            JSONObject obj = new JSONObject();
            obj.put("STATUS", "FAILED");
            obj.put("MESSAGE", "Internal Error Occured");
            params.resp.sendResponse(response, obj.toString());
            return;
        }
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(map));
    }

    public void exportAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        String reportID = request.getParameter("reportID");
        if (reportID == null || reportID.trim().equals("")) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // viewAs is checked only after reportID, so when both are missing the response names
        // reportID alone.
        String viewAs = request.getParameter("viewAs");
        if (viewAs == null || viewAs.trim().equals("")) {
            params.resp.prop.put("params", "viewAs");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // The export call writes straight to the response, so nothing is sent here.
        CustomReportUtil.getInstance().exportAdvancedReport(reportID, viewAs, request, response);
    }

    public void listAllAdvancedReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        params.resp.sendResponse(response, util.listToJSON(CustomReportUtil.getInstance().getAllAdvancedReports()));
    }

    /**
     * Writes a PDF of the dependency tree built from the JSON array in JSONdata. A missing or
     * blank JSONdata only logs and returns without writing a response, while unparsable JSON gets
     * error 5000.
     */
    public void exportDeviceDependencyTreePDF(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String scheduleName = request.getParameter("scheduleName");
        String data = request.getParameter("JSONdata");
        // Trimming first makes a whitespace-only JSONdata count as empty below.
        if (data != null) {
            data = data.trim();
        }
        String fileName = "DeviceDependency_TreeView";
        JSONArray jarr = null;
        if(data == null || data.equals(""))
        {
                OpManagerLogger.printLog(1, "JSONdata is empty or null. Unable to generate tree view pdf");
                return;
        }
        try
        {
                jarr = new JSONArray(data);
        }
        catch (Exception e)
        {
                OpManagerLogger.printErr(1, "Invalid JSONdata. Unable to generate tree view pdf", e);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                return;
        }

        // An empty scheduleName gives a null schedule name to the generator and the plain file
        // name. Only this check sees the untrimmed value, so a whitespace-only name takes the
        // other branch and is trimmed to empty.
        if(scheduleName == null || scheduleName.equals(""))
        { 
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, null), response, fileName);
        }
        else
        {
                scheduleName = scheduleName.trim();
                // Example: scheduleName " Nightly " becomes "DeviceDependency_TreeView_Nightly".
                fileName = fileName + "_" + scheduleName;
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, scheduleName), response, fileName);
        }
    }
}
