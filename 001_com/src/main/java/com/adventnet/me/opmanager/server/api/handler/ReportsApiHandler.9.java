package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {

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

            String intfNames="";
            if("Interface".equals(cusparams.reportCategory)){
                if(cusparams.devicelist !=null){
                    for(String nameOfTheMO : cusparams.devicelist.split(",")){
                        nameOfTheMO = OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO);
                        intfNames += nameOfTheMO +",";
                    }
                }
            }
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
                    if(!"graph".equals(cs.view))cs.tabletypetoView = cs.tableType;
                    List devicesList = Arrays.asList(cs.devicelist.split(","));
                    List monitorList = Arrays.asList(cs.monitorList.split(","));
                    List monitorsList = new ArrayList(monitorList);
                    List availList = new ArrayList();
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

                    if ("xls".equals(exportType)) {
                        if ("graph".equals(cs.view)) {
                            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                            return;
                        }
                        ReportBuilder rb = new ReportBuilder();
                        rb.generateXLS(cs.reportName, map, request, response,false,timpPeriodFilterProps,toolTipmap);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), cs.monitorList, intfNames), 3, null);
                    } else {
                        CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cs), response);
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cs.monitorList, cusparams.devicelist), 3, null);
                    }
                }
            } else {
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
}
