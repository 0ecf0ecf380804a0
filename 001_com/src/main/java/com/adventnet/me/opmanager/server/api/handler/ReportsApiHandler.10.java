package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.vservers.reports.VMReportProps;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {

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
        if (data == null) {
            if ((repTime == null) || (repTime.equals(""))) {
                repTime = timeKey;
            }
            dataMap = getJsonDataForPdf(params, response, devicename, index, repName, repTime, policyName, inventorysnapType, timeKey, parametername, starttime, endtime, instance, ishardware, fluidic, instancename);
        }
        if (dataMap != null && !(dataMap.isEmpty())) {
            CustomReportParams cs = new CustomReportParams();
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

    public Map getJsonDataForPdf(APIRequestParams params, HttpServletResponse response, String devicename, String index, String repName, String reptime, String policyname, String inventorysnaptype, String period, String parametername, String starttime, String endtime, String instance, String ishardware, String fluidic,String instancename) {
        Map data = null;
        String interfacename = null;
        String graphname = null;    // interface graph name
        String instanceName = instance;
        String getdatafor = "device";   // or  interface
        boolean ismma = true;
        try {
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
    private Map getDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, 
            String index, String inventorysnaptype, String getdatafor, String instance,
            String interfacename, String graphname, String ismma, String ishardware, String parametername, 
            String period, String reptime, String fluidic, String instancename){    
        return getDataFromDB(params, response, devicename, policyname, index, inventorysnaptype, getdatafor, instance, interfacename, 
                graphname, ismma, ishardware, parametername, period, reptime, null, null, fluidic, instancename);
    }    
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
                if(starttime.matches("\\d{4}/\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}")) {
                    formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                }
                startdate = formatter.parse(starttime);
                enddate = formatter.parse(endtime);
            }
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
                String pollDataKey = "stat\t" + devicename.toLowerCase().trim() + "\t2.2.1.16";
                PolledData pd = pollApi.getPolledData(pollDataKey);
                if (pd != null) {
                    String policy = pd.getPolicyName();
                    String pdIndex = pd.getName();
                    String pollid = String.valueOf(pd.getId());
                    String ip1 = "2.2.";
                    String ip2 = "1.16";
                    String ip = ip1 + ip2;
                    data = dbUtil.getGraphData(devicename, policy, pdIndex, period, pollid, index, starttime, endtime, ip, ismma);
                    return data;
                }
            }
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

}
