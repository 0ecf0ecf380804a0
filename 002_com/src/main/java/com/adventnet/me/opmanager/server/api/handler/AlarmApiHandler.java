/*
 * Serves alarm, event, push-notification and root-cause-analysis API calls. Most public methods
 * read servlet request parameters, check them, call the alarm, fault, database or RCA helper
 * singletons, and write a JSON or templated reply through params.resp. Many methods first turn a
 * comma-separated alarmId list into entity names through the shared fmgr field. Check failures
 * travel as integer response codes: private workers return them, and the public wrappers turn them
 * into error text with getResponseData, which reads the parameter name stored earlier in
 * params.resp.prop. A worker that returns 0 has already sent its own reply. Acknowledge, clear,
 * delete and note operations may also call handleNFAAlarm, which either stages the change in
 * NFAEEThreadLocal on a reporting server or sends it to the server from a collector.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.rba.ExecuteRunBook;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.RunBookLogs;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.GenericUtility;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.rca.RCADBUtil;
import com.calvodex.opmanager.server.rca.RCANotesUtil;
import com.calvodex.opmanager.server.rca.RCAUtil;
import com.calvodex.server.pns.PNSManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.devices.exceptions.InvalidDeviceTokenFormatException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The util and dbUtil helpers used throughout are not declared here, so they come from
 * DefaultAPIHandler; every handler method writes its reply through the APIResponse held in
 * params.resp.
 */
public class AlarmApiHandler extends DefaultAPIHandler {

    /**
     * Fetched once for each handler instance. getEntityForAlarm takes an array of alarm ids and
     * returns one string that callers split on commas, so a request with alarmId=7,9 ends up
     * acting on the entities of both alarms.
     */
    FaultMgr fmgr = EventMgr.getFaultMgr();
    
    /**
     * Checks in two passes. All null parameters are gathered first and reported together as 5003,
     * and only when none is null are empty values reported as 5006. For example, a missing
     * deviceToken with isAndroid="" yields just 5003 naming deviceToken, because the empty check
     * is never reached.
     */
    public void pnsRegisterDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceToken = request.getParameter("deviceToken");
        String isAndroid = request.getParameter("isAndroid");
        List errList = new ArrayList();
        if (deviceToken == null) {
            errList.add("deviceToken");
        }
        if (isAndroid == null) {
            errList.add("isAndroid");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(deviceToken)) {
                errList.add("deviceToken");
            }
            if ("".equals(isAndroid)) {
                errList.add("isAndroid");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        // The device is stored against the USERID of the account behind the apiKey, not against
        // any login value the client sends.
        Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        Properties prop = new Properties();
        prop.setProperty("deviceToken",deviceToken);
        prop.setProperty("loginID",(String)userProp.getProperty("USERID"));
        prop.setProperty("isAndroid",isAndroid);
        boolean success=false;
        // Only InvalidDeviceTokenFormatException is turned into the 5000 failure reply; any other
        // exception from addDevice leaves the method through its throws clause with no reply
        // written here.
        try{
        PNSManager.getInstance().addDevice(prop);
        success = true;
        }catch(InvalidDeviceTokenFormatException idtf){
            success = false;
        }
        if(success){
                             params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess")));
                         } else {
                             params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
                         }
    }

    /**
     * Same null-then-empty check as device registration, applied to severity and selectedDevices.
     * notificationEnabled is not checked, and Properties does not accept null values, so callers
     * need to send it.
     */
    public void pnsUpdateNotificationSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String severity = request.getParameter("severity");
        String selectedDevices = request.getParameter("selectedDevices");
        String isNotificationEnabled = request.getParameter("notificationEnabled");
        List errList = new ArrayList();
        if (severity == null) {
            errList.add("severity");
        }
        if (selectedDevices == null) {
            errList.add("selectedDevices");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(severity)) {
                errList.add("severity");
            }
            if ("".equals(selectedDevices)) {
                errList.add("selectedDevices");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        // Settings are keyed by the caller's USERID, so one user's update cannot target another
        // account's settings through this call.
        Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        String loginID = (String)userProp.getProperty("USERID");
        Properties settingsProp = new Properties();
        settingsProp.setProperty("loginID",loginID);
        settingsProp.setProperty("severity",severity);
        settingsProp.setProperty("devices",selectedDevices);
        settingsProp.setProperty("notificationEnabled",isNotificationEnabled);
        boolean success = PNSManager.getInstance().updateNotificationSettings(settingsProp);
        if(success){
                             params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.edituser.sucess")));
                         } else {
                             params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
                         }
    }

    /**
     * The only input is the user behind the apiKey. A null USERID gets 5003 and an empty one gets
     * 5006, each naming loginID.
     */
    public void pnsGetNotificationSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        String loginID = (String)userProp.getProperty("USERID");
        if (loginID == null) {
            params.resp.prop.put("params", "loginID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(loginID)) {
                params.resp.prop.put("params", "loginID");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        params.resp.sendResponse(response, util.mapToJSON(PNSManager.getInstance().getNotificationSettingsForUser(loginID)));
        }

    /**
     * The alarmId list is split before any check, so the parameter has to be present. The resolved
     * entity is what gets checked for null or empty, not the raw alarm id.
     */
    public void pnsReadNotifySilently(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceToken = request.getParameter("deviceToken");
        String alarmid = request.getParameter("alarmId");
        String entityID = null;
        entityID=fmgr.getEntityForAlarm(alarmid.split(","));
        List errList = new ArrayList();
        if (deviceToken == null) {
            errList.add("deviceToken");
        }
        if (entityID == null) {
            errList.add("entityID");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(deviceToken)) {
                errList.add("deviceToken");
            }
            if ("".equals(entityID)) {
                errList.add("entityID");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        // Passes the caller's login, the current device token and the alarm's entity to PNSManager
        // so the other registered devices of that user can be handled for this entity without a
        // visible notification.
        Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        String loginID = (String)userProp.getProperty("USERID");
        Properties deviceProp = new Properties();
        deviceProp.setProperty("loginID",loginID);
        deviceProp.setProperty("deviceToken",deviceToken);
        deviceProp.setProperty("entityID",entityID);
        PNSManager.getInstance().removeOtherDevicesSilently(deviceProp);
    }

    /**
     * Needs only deviceToken, using the same two-pass null then empty check.
     */
    public void pnsDeRegisterDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceToken = request.getParameter("deviceToken");
        List errList = new ArrayList();
        if (deviceToken == null) {
            errList.add("deviceToken");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(deviceToken)) {
                errList.add("deviceToken");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        String loginID = (String)userProp.getProperty("USERID");
        // Removal is keyed by both the caller's login and the token, so a token registered under
        // another user is not matched by this pair.
        boolean success = PNSManager.getInstance().removeDeviceDetails(loginID,deviceToken);
        if(success){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("DeRegisterd App Device Successfully")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
        }
    }

    /**
     * Only profileID is checked; alarmId is split right after the checks, so it has to be present
     * too.
     */
    public void triggerNotificationProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String profileId = request.getParameter("profileID");
        String alarmid = request.getParameter("alarmId");
        List errList = new ArrayList();
        if (profileId == null) {
            errList.add("profileID");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if ("".equals(profileId)) {
                errList.add("profileID");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        // The alert is looked up through the AlertAPI obtained by name from NmsUtil, using the
        // entity resolved from the alarm ids.
        String entity = fmgr.getEntityForAlarm(alarmid.split(","));
        NotificationHandler notifHandler = NotificationHandler.getInstance();
        AlertAPI alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        try {
            Alert alt = alertAPI.getAlert(entity);
            if (alt != null) {
                String deviceName = alt.getSource();
                // Grouping matters here: the reply is 5050 when a customer login may not see the
                // device, or, for any user, when the profile is not among those associated with
                // the alert's source device. For example, an administrator asking for profile 4 on
                // a device whose profiles are 3 and 5 is still refused by the second test alone.
                if ((UserUtil.getInstance().isCustomerLogin(util.getUserId())) && (!dbUtil.isAuthorised(deviceName)) || (!notifHandler.getAssociatedProfileIds(deviceName).contains(profileId))) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                // The profile's filter action and the live Alert object are passed together, so
                // the notification uses the alarm's current data.
                notifHandler.notify(NotificationFilter.getInstance().getFilterAction(profileId),profileId, alt);
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.testaction.successmsg")));
            } else {
                OpManagerLogger.printLog(1, "Alert object is not present for the entity :"+ entity + "to trigger notification profile");
                params.resp.sendResponse(response, getResponseData(params.resp, 5195));
            }
        } catch (RemoteException e) {
          OpManagerLogger.printErr(1, "Exception Occurred while processing the request trigger notification profile", e);
          params.resp.sendResponse(response, getResponseData(params.resp, 5195));
        }
    }

    /**
     * wfID must be present (5003) and a non-empty number (5009); it is later parsed with
     * Long.parseLong as the run-book id.
     */
    public void triggerWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] moIDArr = null;
        String wfID = request.getParameter("wfID");
        if (wfID == null) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if ("".equals(wfID) || !util.isNumber(wfID)) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        // With no triggerType, or an empty one, the value 1 is used as the TaskInput trigger type.
        String triggerType = request.getParameter("triggerType");
        if (triggerType == null || "".equals(triggerType)) {
            triggerType = "1";
        }
        // When entity is given it wins over any moID parameters and is mapped to a single
        // managed-object id. An entity with no such id gets 5194 before any task is built.
        String entity = request.getParameter("entity");
        if (entity != null) {
            OpManagerDBUtil opDBUtil = OpManagerDBUtil.getInstance();
            Long deviceID = opDBUtil.getMoIDForEntity(entity);
            if (deviceID == null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5194));
                return;
            } else {
                moIDArr = new String[]{deviceID.toString()};
            }
        } else {
            moIDArr = request.getParameterValues("moID");
        }

        // Tasks run on a pool of 7 threads created for this request. For each moID a TaskInput
        // carries the run-book id, the managed-object id and, when known, the entity as trigger
        // instance. initialize() runs on the request thread and only execute() runs on the pool.
        int i = 0;
        int MAX_POOL_SIZE = 7;
        ExecutorService executor = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        for (final String moID : moIDArr) {
            final TaskInput tInput = new TaskInput(Integer
                    .parseInt(triggerType));
            tInput.rbID = Long.parseLong(wfID);
            if (entity != null) {
                tInput.trigger.instance = entity;
            }
            tInput.moID = Long.parseLong(moID);
            ExecuteRunBook execRB = new ExecuteRunBook(tInput);
            execRB.initialize();
            executor.execute(new Runnable() {
                @Override
                    public void run() {
                    // NoDataFoundException from a run is only logged; it cannot reach the caller,
                    // because the reply has usually been sent by then.
                    try {
                        execRB.execute();
                    } catch (NoDataFoundException nde) {
                        OpManagerLogger.RBA_ERR.logException(nde, 1);
                    }
                }
            });
        }
        // shutdown lets queued runs finish but does not wait for them, so the success reply means
        // the runs were queued, not that they completed.
        executor.shutdown();
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.workflow.triggersuccess")));
    }

    /**
     * Builds the action panel for one alarm. Three permission flags are taken from the user's name
     * and domain (domain defaults to the text NULL), then the alarm properties are customised for
     * that user and enriched according to the shape of the entity name.
     */
    public void getAlarmActions(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String alarmid = request.getParameter("alarmId");
        String entity = null;
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        String apiKey = request.getParameter("apiKey");
        Properties userDetails = util.getUserDetailsForKey(apiKey);
        String userName = userDetails.getProperty("USERNAME");
        String domainName = userDetails.getProperty("DOMAINNAME","NULL");
        Map toRet =new HashMap();
        toRet.put("showTestActions",GenericUtility.isAuthorized(userName, domainName, "TestActions"));
        toRet.put("showExecuteWorkflow",GenericUtility.isAuthorized(userName, domainName, "ExecuteWorkflow"));
        toRet.put("showManageUnManage", GenericUtility.isAuthorized(userName, domainName, "ManageUnManage"));
        Properties alarmProps = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
        Properties customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName,alarmProps);
        // Entities carrying either of the two change-management or operation-failure labels
        // instead put flags and the device IP address into request attributes; an error there is
        // printed and the reply still goes out.
        if (entity.contains("DeviceExpert Change Management")||entity.contains("DeviceExpert Operation Failure")) {
            try {
                request.setAttribute("DeviceExpert", "true");
                request.setAttribute("ipAddress", OpManagerDBUtil.getIPAddress((customizedValue.getProperty("source"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Entities ending in _URL_Poll take parentObj straight from the alarm source, and are
            // marked as Url only when that source ends in _URL.
            if (entity.endsWith("_URL_Poll"))
            {
               String sourceStr = customizedValue.getProperty("source");
               customizedValue.put("parentObj", sourceStr);
               if(sourceStr.endsWith("_URL"))
               {
                   customizedValue.put("entType", "Url");
               }
            }
            else if (entity.endsWith("_Url")) {
                ResultSet rs = null;
                PreparedStatement ps = null;
                int length = entity.length();
                long pollId = Long.parseLong(entity.substring(0, length - 4));
                try{
                    String query = "select PARENTOBJ from PolledData where ID=?";
                    ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                    ps.setLong(1, pollId);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        customizedValue.put("parentObj", rs.getString(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (ps != null) {
                        try {
                        ps.close();
                        } catch (Exception ex) {
                        }
                    }
               }
                customizedValue.put("entType", "Url");
            }
        }
        // The returned instance is not used; getMoIDForEntity is then called statically.
        // isDeviceAvailable is true when the entity maps to a managed object.
        OpManagerDBUtil.getInstance();
        customizedValue.put("isDeviceAvailable", (OpManagerDBUtil.getMoIDForEntity(entity) != null));
        if (entity.contains("NCM")) {
            String ipAddress = OpManagerDBUtil.getIPAddressForEntity(entity);
            if (ipAddress != null) {
              customizedValue.put("NCM_IP_ADDRESS", ipAddress);
            }
        }
        // isDatastore is set only for the exact type string compared here, and is false for every
        // other type.
        String typeOfEntity = OpManagerDBUtil.getTypeForEntity(entity);
        boolean isDatastore = false;
        if (typeOfEntity.equals("VMware-Datastore")) {
            isDatastore = true;
        }
        customizedValue.put("isDatastore", isDatastore);
        // The message is customised before setAlarmActions runs, so the action list is built from
        // the final property set.
        AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
        AlarmApiUtil.getInstance().setAlarmActions(customizedValue);
        params.resp.sendResponse(response,util.propertiesToJson(customizedValue));           
    }

    /**
     * Each filter is copied into props only when the parameter is present, so an absent parameter
     * means no filtering on that field rather than an empty match.
     */
    public void listEvents(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties props   = new Properties();
        String deviceName  = request.getParameter("deviceName");
        if(deviceName!=null)
            props.setProperty("deviceName", deviceName);
        String entity      = request.getParameter("entity");
        
        if(entity!=null)
            props.setProperty("entity", entity);
        String period      = request.getParameter("period");
        if(period!=null)
            props.setProperty("period", period);
        String severity    = request.getParameter("severity");
        if(severity!=null)
            props.setProperty("severity", severity);
        String category    = request.getParameter("category");
        if(category!=null)
            props.setProperty("category", category);
        
        // eventCount is capped at 10000. A value of 25000 becomes 10000, 50 is kept, and a missing
        // value means 10000. A non-numeric value throws NumberFormatException from parseInt.
        String eventCount     = request.getParameter("eventCount");
        String eventCountMax  = "10000";
        if(eventCount == null) {
            eventCount = eventCountMax;
        } else {
            int eventCountVal      = Integer.parseInt(eventCount);
            int eventCountMaxVal   = Integer.parseInt(eventCountMax);
            if(eventCountVal > eventCountMaxVal) {
                eventCount = eventCountMax;
            }
        }
        String statusNum    = request.getParameter("statusNum");
        if(statusNum!=null)
            props.setProperty("statusNum", statusNum);
        
        String eventType = request.getParameter("eventType");
        if(eventType!=null){
           props.setProperty("eventType",eventType);
        }
        // These flags restrict results for users without admin rights in the matching product
        // mode; the event query reads them from props.
        if((NmsUtil.isNCM || NmsUtil.isNCMEE) && !NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getLoginId())){
           props.put("isNCMUnAuthorisedUser","true");
        }
        if((NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && !UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"))){
           props.setProperty("isAdmin","false");
        }
        // On a reporting server, collOpt -1 leaves out the collector filter; any other value is
        // passed on as nfaCollID.
        if(NFAEEUtil.getInstance().isReportingServer()) {
         if(!"-1".equals(request.getParameter("collOpt"))) {
            props.setProperty("nfaCollID", request.getParameter("collOpt"));
         }
        }
        // Without adminAccess, the query is limited to the USERID held in APIThreadLocal for this
        // request.
        if(NmsUtil.isFWA && !ITOMAAAUtil.checkUserPermission("adminAccess")) {
            props.setProperty("fwaOpr", ((Properties)APIThreadLocal.get()).getProperty("USERID"));
        }
        String selCustomerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        // In MSP central mode, -1 means all customers or regions; a value that is not numeric is
        // ignored rather than rejected.
        if(NmsUtil.isMSPCentral){
            if(!"-1".equals(selCustomerID)&& APIUtil.getInstance().isNumber(selCustomerID)){
                props.setProperty("selCustomerID", selCustomerID);
            }
            if(!"-1".equals(regionID)&& APIUtil.getInstance().isNumber(regionID)){
                props.setProperty("regionID", regionID);
            }
        }
        props.setProperty("eventCount", eventCount);
        String withCount = request.getParameter("isCountNeeded");
        String sortingType = request.getParameter("sortByCategory");
        // Only the exact text true turns category sorting on; any other value, or none, gives
        // false.
        boolean sorByCategory = sortingType != null ? sortingType.equals("true") : false;
        props.setProperty("sortByCategory", "" + sorByCategory);
        // The mere presence of isCountNeeded, with any value, switches to the count form. That
        // form fills three out-parameters beside the event list: counts per key, per severity and
        // per category.
        if (withCount != null) {
            Map map = new LinkedHashMap();
            Properties countProp     = new Properties();
            Properties catCountProp  = new Properties();
            Properties sevCountProp  = new Properties();
            map.put("List", AlarmApiUtil.getInstance().getAllEvents(props, countProp, sevCountProp, catCountProp));
            // Each countProp entry maps a key to a Properties of severity name to count, and is
            // reshaped into a list of label/status/value rows. For example, key K with Critical=3
            // becomes K: [{label: Critical, status: the numeric value SeverityInfo gives for
            // Critical, value: 3}].
            Iterator keys = countProp.keySet().iterator();
            LinkedHashMap detailsMap = new LinkedHashMap();
            while(keys.hasNext()){
                String peoperty = (String)keys.next();
                Properties tempProp = (Properties)countProp.get(peoperty);
                Iterator tempPropKeys = tempProp.keySet().iterator();
                ArrayList al = new ArrayList();
                while(tempPropKeys.hasNext()){
                    String severityTemp = (String)tempPropKeys.next();
                    Properties tProp = new Properties();
                    tProp.put("label", severityTemp);
                    tProp.put("status", SeverityInfo.getInstance().getValue(severityTemp));
                    tProp.put("value", tempProp.get(severityTemp));
                    al.add(tProp);
                }
                detailsMap.put(peoperty, al);
            }
            // The reply carries the severity totals or the category totals, chosen by the
            // sortByCategory flag, never both.
            if(!sorByCategory){
                map.put("severityVsCount", sevCountProp);
            }else{
                map.put("categoryVsCount", catCountProp);
            }
            map.put("Details", detailsMap);
            params.resp.sendResponse(response,(new JSONObject(map)).toString());
        } else {
            List eventList = AlarmApiUtil.getInstance().getAllEvents(props);
            params.resp.sendResponse(response,util.listToJSON(eventList));
        }
    }

    /**
     * Everything runs inside a catch-all that prints the stack trace. A non-empty alarmId replaces
     * any entity parameter with the entity resolved from it.
     */
    public void alarmProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String alarmid = request.getParameter("alarmId");
            String entity = request.getParameter("entity");
            
            if(alarmid!=null && !"".equals(alarmid)) { 
                entity = null;
                entity = fmgr.getEntityForAlarm(alarmid.split(","));
            }
            
            String apiKey = request.getParameter("apiKey");
            // Existence is checked for the single entity. The not-found message echoes the alarmId
            // when one was given, otherwise the entity.
            boolean isAlarmExists = AlarmApiUtil.getInstance().checkAlarmExists(new String[] {entity});
            if (!isAlarmExists) {
                if(alarmid!=null && !"".equals(alarmid)) {
                    params.resp.prop.put("entity", alarmid);
                }
                else {
                    params.resp.prop.put("entity", entity);
                }
                params.resp.sendResponse(response, getResponseData(params.resp, 5139));
                return;
            }
            Properties userDetailsForKey = APIUtil.getInstance().getUserDetailsForKey(apiKey);
            Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userDetailsForKey.getProperty("USERNAME"),entity);
            // In MSP editions, element 0 of the device properties becomes customerID, and on the
            // central server element 1 becomes regionID.
            if(NmsUtil.isMSPEdition)
            {
                String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(returnProp.getProperty("source"));
                if(deviceProps != null)
                {
                    returnProp.put("customerID",deviceProps[0]);
                    if(NmsUtil.isMSPCentral){
                        returnProp.put("regionID",deviceProps[1]);
                    }
                }
            }
            if(returnProp!=null){
                String message = (String)returnProp.get("message");
                // For messages that start with the instance prefix and contain "] - ", the text
                // between the first [ and "] - " becomes instanceName. For example, "... [Sales] -
                // Down" gives Sales, and the name Default is stored as DEFAULT.
                if(message!= null && message.startsWith("MSSQL Instance [") && message.contains("] - ")){
                    String instanceName = message.substring(message.indexOf("[")+1, message.indexOf("] - "));
                    if(instanceName.equals("Default")) {
                        instanceName = instanceName.toUpperCase();
                    }
                    returnProp.setProperty("instanceName", instanceName);
                }
            }
            
            // Order matters: statusNum and statusStr are copied from the raw values before
            // severity is overwritten with an image path. Severity 1 becomes statusNum 1 and
            // severity /images/devices/status1.gif.
            returnProp.setProperty("statusNum",returnProp.getProperty("severity"));
            returnProp.setProperty("statusStr",returnProp.getProperty("stringseverity"));
            returnProp.setProperty("severity","/images/devices/status"+returnProp.getProperty("statusNum")+".gif");
            // The raw category is kept in a local variable, because the stored value becomes a
            // localised string and the LogicalGroup and NetworkPath checks below need the raw key.
            String category = returnProp.getProperty("category");
            returnProp.setProperty("category",NmsUtil.GetString(category));
            String severityString = returnProp.getProperty("stringseverity");
            returnProp.setProperty("stringseverity",NmsUtil.GetString(severityString));
            
            // Notes and events default to empty lists, so the reply always carries arrays for
            // both.
            Vector eventVec = AlarmApiUtil.getInstance().getData("Events",userDetailsForKey.getProperty("USERNAME"),entity);
            Vector notes = AlarmApiUtil.getInstance().getAnnotation(userDetailsForKey.getProperty("USERNAME"),entity);
            if(notes != null){
                returnProp.put("notes",notes);
            }
            else{
                returnProp.put("notes",new ArrayList());
            }
            if(eventVec!=null) {
                returnProp.put("events",eventVec);
            }
            else{
                returnProp.put("events",new ArrayList());
            }
            // For logical-group alarms, the group type is looked up from the source of the first
            // event row.
            if(category.equals("LogicalGroup"))
            {
                if(eventVec!=null)
                {
                    Properties prop=((Properties)eventVec.get(0));
                    returnProp.setProperty("groupType",LogicalGroupUtil.getInstance().getGroupType((String)prop.getProperty("source")));
                }
            }
            if(category.equals("NetworkPath"))
          {
              returnProp.setProperty("moID",MODBUtil.getInstance().getMoID(returnProp.getProperty("source"))+"");
          }
            
            // Workflow logs are gathered only with workflowWrite permission and module id 1
            // enabled. alarmSpecific=false together with a deviceID picks the device-wide log
            // call; otherwise the alarm's own logs are used. DataNotFoundException is ignored so
            // the reply still goes out.
            Set<Integer> enabledModules = OpManagerServerUtil.getEnabledModuleIds();
            boolean isOPMEnabled = enabledModules.contains(1);
            if(ITOMAAAUtil.checkUserPermission("workflowWrite") && isOPMEnabled){
                RunBookLogs rbLogs = new RunBookLogs();
                try {
                    if("false".equals(request.getParameter("alarmSpecific")) && request.getParameter("deviceID") != null) {
                            rbLogs.getAlarmLogs(request,response);
                    }
                    else {
                        rbLogs.initAlarmLogs(request, response);
                    }
                }catch(DataNotFoundException e) {}
            }
            // The logs are read back from the logData request attribute. As a TreeMap keyed by
            // Long, it gives the workflow entries in ascending key order.
            if(request.getAttribute("logData")!=null && !(request.getAttribute("logData").equals("")))
            {
                java.util.TreeMap<Long, Map> logData = (java.util.TreeMap)request.getAttribute("logData");
                java.util.List rblogs=new ArrayList();
                java.util.Iterator itr=logData.keySet().iterator();
                while(itr.hasNext())
                {
                        Map temp=(Map)(logData.get((Long)itr.next()));
                        rblogs.add(temp);
                }
                returnProp.put("workflows",rblogs);
            } else {
                 returnProp.put("workflows",new ArrayList());
            }
            if(!NmsUtil.isNetFlow && !NmsUtil.isFWA) {
                try{
                    Long moid = OpManagerDBUtil.getMoIDForEntity(entity);
                    returnProp.put("deviceID", moid);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // For utilisation, error, discard and bandwidth interface alarm codes, the regex takes
            // the digits just before _Poll or the end of the entity. For example, 2001_Poll gives
            // 2001, which is passed to getMoDetailsForID for the interface names.
            String alarmCode = (String)returnProp.getProperty("ALARMCODE");
            if(alarmCode.startsWith("IF_UTIL_DOWN") || alarmCode.startsWith("IF_ERROR_DOWN") || alarmCode.startsWith("IF_DISCARD_DOWN") || alarmCode.startsWith("IF_UTIL_UP") || alarmCode.startsWith("IF_ERROR_UP") || alarmCode.startsWith("IF_DISCARD_UP")
                    || alarmCode.startsWith("IF_BANDWIDTH_EXCEEDED")){
                java.util.regex.Pattern pattern ;  
                 java.util.regex.Matcher matcher ;   
                pattern = java.util.regex.Pattern.compile("\\d*(?=_Poll|$)");  
                matcher = pattern.matcher(entity);  
                if(matcher.find()) {
                    java.util.Map intfDetails = MODBUtil.getInstance().getMoDetailsForID(Long.parseLong(matcher.group(0)));
                    returnProp.put("Interfacedisplayname",intfDetails.get("displayname"));
                    returnProp.put("InterfaceName",intfDetails.get("name"));
                }
            }else if(alarmCode.startsWith("IF-DOWN") || alarmCode.startsWith("IF-UP")){
                String interfaceName=entity.split("_Poll")[0];
                String dispName=OpManagerDBUtil.getInstance().getDisplayName(interfaceName);
                returnProp.put("Interfacedisplayname",dispName);
                returnProp.put("InterfaceName",interfaceName);
            }
            if (entity.contains("NCM")) {
               String ipAddress = OpManagerDBUtil.getIPAddressForEntity(entity);
               if (ipAddress != null) {
                 returnProp.put("NCM_IP_ADDRESS", ipAddress);
               }
            }
            params.resp.prop.put("alarmList",returnProp);
            params.resp.alarmPropertiesResponse(params, request, response);
        }catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Users with the bvRestricted permission get 5050 before any check. Otherwise the private
     * worker's code, whether 3000 for success or an error, is turned into the reply.
     */
    public void addEvent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode = addEvent(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /**
     * eventType must be present (5003) and not blank after trimming (5009). In MSP central mode,
     * customer and region ids other than -1 become siteID and probeID filters for the top-count
     * query.
     */
    public void getTopDevicesByAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String eventType = request.getParameter("eventType");
        String selCustomerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        if(eventType == null){
            params.resp.prop.put("param","eventType");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        }
        if("".equals(eventType.trim())){
            params.resp.prop.put("param","eventType");
            params.resp.sendResponse(response,getResponseData(params.resp,5009));
            return;
        }
        Map filters = new HashMap();
        if(NmsUtil.isMSPCentral){
            if(selCustomerID != null && !"-1".equals(selCustomerID)){
                filters.put("siteID",selCustomerID);
            }
            if(regionID != null && !"-1".equals(regionID)){
                filters.put("probeID",regionID);
            } 
        }
        List alarmsList = dbUtil.getTopAlarmsCount(eventType, filters);
        params.resp.sendResponse(response, util.listToJSON(alarmsList));
    }
    
    /**
     * Same checks and MSP filters as the alarm version, but the counts come from the events query.
     */
    public void getTopDevicesByEvents(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String eventType = request.getParameter("eventType");
        String selCustomerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        if(eventType == null){
            params.resp.prop.put("param","eventType");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        }
        if("".equals(eventType.trim())){
            params.resp.prop.put("param","eventType");
            params.resp.sendResponse(response,getResponseData(params.resp,5009));
            return;
        }
        Map filters = new HashMap();
        if(NmsUtil.isMSPCentral){
            if(selCustomerID != null && !"-1".equals(selCustomerID)){
                filters.put("siteID",selCustomerID);
            }
            if(regionID != null && !"-1".equals(regionID)){
                filters.put("probeID",regionID);
            } 
        }
        List alarmsList = dbUtil.getTopEventsCount(eventType, filters);
        params.resp.sendResponse(response, util.listToJSON(alarmsList));
    }
    
    /**
     * source, severity, message, alarmCode and entity are required, and eventType is optional.
     * Only message and entity are checked for emptiness, and the literal text null counts as an
     * empty entity.
     */
    private int addEvent(APIRequestParams params, HttpServletRequest request) throws Exception {
        String source       = (String) (request.getParameter("source"));
        String severity     = (String) (request.getParameter("severity"));
        String message      = (String) (request.getParameter("message"));
        String alarmCode    = (String) (request.getParameter("alarmCode"));
        String entity       = (String) (request.getParameter("entity"));
        String eventType    = (String) (request.getParameter("eventType"));
        Vector errList      = new Vector();
        if (source == null) {
            errList.add("source");
        }
        if (severity == null) {
            errList.add("severity");
        }
        if (message == null) {
            errList.add("message");
        }
        if (alarmCode == null) {
            errList.add("alarmCode");
        }
        if (entity == null) {
            errList.add("entity");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        } else {
            if (message.equals("")) {
                errList.add("message");
            }
            if (entity.equals("") || entity.equals("null")) {
                errList.add("entity");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                return 5006;
            }
        }
        // The source is resolved against managed objects, optionally within probeName. No rows
        // gives 5051 and more than one Node row gives 5052. Severity is checked only after this,
        // so an unknown device is reported before a bad severity.
        DataObject dataObj = dbUtil.getMoValuesDO(new String[] { source },request.getParameter("probeName"));
        if (dataObj.isEmpty()) {
            params.resp.prop.put("deviceName", source);
            return 5051;
        } else if (dataObj.size("Node") > 1) {
            params.resp.prop.put("deviceName", source);
            return 5052;
        }
        if (!util.isValidSeverity(severity)) {
            params.resp.prop.put("param", "severity");
            return 5009;
        }
        String deviceName = null;
        // With more than one ManagedObject row, the Node row's NAME is used; otherwise the single
        // ManagedObject NAME.
        if (dataObj.size("ManagedObject") > 1) {
            deviceName = (String) dataObj.getRow("Node").get("NAME").toString();
        } else {
            deviceName = (String) dataObj.getRow("ManagedObject").get("NAME").toString();
        }
        
        // A blank or absent eventTime means the current time; otherwise it is parsed as epoch
        // milliseconds.
        String eventTimeStr = request.getParameter("eventTime");
        long eventTime = -1L;
        if(eventTimeStr != null && !eventTimeStr.trim().equals(""))
        {
            eventTime = Long.parseLong(eventTimeStr);
        }
        else
        {
            eventTime = System.currentTimeMillis();
        }
        OpManagerLogger.printLog(4, "DefaultAPIHandler:: processRequest:: deviceName : "+ deviceName);
        // If the topology has no object of that name, the event is raised with the device name as
        // its display name and the category No Detail; otherwise the object's own name, category
        // and display name are used.
        OpManagerObject opmObj = (OpManagerObject) NmsWrapperUtil.getTopoAPI().getByName(deviceName);
        if (opmObj == null) {
             OpManagerServerUtil.generateEvent(deviceName, Integer.parseInt(severity), entity, "No Detail",message, alarmCode, deviceName, eventType, eventTime);
        }
        else {
            OpManagerServerUtil.generateEvent(opmObj.getName(), Integer.parseInt(severity), entity, opmObj.getCategory(),message, alarmCode, opmObj.getDisplayName(), eventType, eventTime);
        }
        return 3000;
    }

    /**
     * A zero code means getAlarms has already written the reply; any other code is an error still
     * to be sent.
     */
    public void listAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getAlarms(params, request, response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        } 
    }

    /**
     * Collects every listing filter into one map for AlarmApiUtil. Later puts overwrite earlier
     * ones, so the order of the blocks below decides which parameter wins.
     */
    private int getAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName  = request.getParameter("deviceName");
        String severity    = request.getParameter("severity");
        String category    = request.getParameter("category");
        String period      = request.getParameter("period");
        String entity      = request.getParameter("entity");
        String alarmCode   = request.getParameter("alarmCode");
        String eventType   = request.getParameter("eventType");
        String alertType = request.getParameter("alertType");
        String fromTime = request.getParameter("fromTime");
        String toTime = request.getParameter("toTime");
        String isFromIPSLA = request.getParameter("isFromIPSLA");
        String monitorType = request.getParameter("monitorType");
        String selCustomerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        String ipslaProbeID = null;
        // The IPSLA probe id is read only when isFromIPSLA is true and monitorType starts with
        // IPSLA.
        if("true".equals(isFromIPSLA) && (monitorType != null && monitorType.startsWith("IPSLA"))){
            ipslaProbeID = request.getParameter("probeId");
        }
        String limit = request.getParameter("limit");
        String pageNumber = request.getParameter("pageNumber");
        String isAcknowledge = request.getParameter("isAcknowledge");
        String sortingType = request.getParameter("sortByCategory");
        //Fluidic Parameters
        String page=request.getParameter("page");
        String rows=request.getParameter("rows");
        String isNotes=request.getParameter("isNotes");
        
        // alertType is checked with String.matches against the view-name pattern; a value that
        // fails gets 5009 naming alertType.
        if ((alertType != null) && (!alertType.matches("ActiveAlarms||EventLogAlarms||SyslogAlarms||TrapAlarms||NCMAlarms||NFAAlarms||WebAlarms||FWAAlarms||StorageAlarms"))) {
            params.resp.prop.put("param", "alertType");
            return 5009;
        }
        Map filters = new HashMap();
        if(NmsUtil.isMSPCentral && selCustomerID != null && !"-1".equals(selCustomerID)){
            filters.put("selCustomerID", selCustomerID);
        }
        // A device name with no stored properties is refused with 5051, unless the category is URL
        // or the request is flagged as NFA, FWA or a virtual entity; in those cases the name is
        // used as a plain filter. showHWAlarms adds an eventType of Hardware, which a later
        // eventType parameter overwrites.
        if (deviceName != null) {
            String[] deviceProp = OpManagerDBUtil.getInstance().getDeviceProps(deviceName);
            if(deviceProp==null && !"URL".equalsIgnoreCase(category) && !("true".equals(request.getParameter("fromNFA"))) && !("true".equals(request.getParameter("fromFWA"))) && !("true".equals(request.getParameter("isVirtualEntity")))){
                params.resp.prop.put("deviceName",deviceName);
                return 5051;
            } else if(deviceProp==null && ("URL".equalsIgnoreCase(category) || ("true".equals(request.getParameter("fromNFA"))) || "true".equals(request.getParameter("fromFWA")) || ("true".equals(request.getParameter("isVirtualEntity"))))){
                filters.put("deviceName",deviceName);
            } else if ("true".equals(request.getParameter("showHWAlarms"))) {
                filters.put("deviceName", deviceName);
                filters.put("eventType", "Hardware");
            } else {
                filters.put("deviceName",deviceName);
            }
        }
        JSONArray rulesList = new JSONArray();
        // Only the first filters value is parsed, and its rules array is used. A malformed JSON
        // string is printed and ignored, which leaves the rule list empty so no rule filter is
        // added.
        String[] reqParamsVal = request.getParameterValues("filters");
        if (reqParamsVal != null) {
            try {
                JSONObject obj = new JSONObject(reqParamsVal[0]);
                rulesList = obj.getJSONArray("rules");
                
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        if( rulesList != null && rulesList.length() != 0){
            filters.put("rulesList", rulesList);
        }
        // period takes priority; explicit times are used only when both fromTime and toTime are
        // given and period is absent. An unparsable time gets 5009 naming it, and toTime earlier
        // than fromTime gets 5136 (equal times pass).
        if (period != null) {
            Properties timeprop = util.getTimeForGraph(period);
            String startTime = timeprop.getProperty("startTime");
            String endTime = timeprop.getProperty("endTime");
            filters.put("fromTime",startTime);
            filters.put("toTime",endTime);
        } else if (fromTime != null && toTime != null){
            Date fromDate = util.getDate(fromTime);
            if(fromDate == null){
                params.resp.prop.put("param","fromTime");
                return 5009;
            }
            Date toDate = util.getDate(toTime);
            if(toDate == null){
                params.resp.prop.put("param","toTime");
                return 5009;
            }
            if(toDate.before(fromDate)){
                return 5136;
            }
            filters.put("toTime", Long.toString(toDate.getTime()));
            filters.put("fromTime", Long.toString(fromDate.getTime()));
        }
        if (isAcknowledge != null) {
       filters.put("isAcknowledge", isAcknowledge);
        }
        if (severity != null) {
            filters.put("severity", severity);
        }
        if (category != null) {
            filters.put("category", category);
        }
        if (entity != null) {
            filters.put("entity", entity);
        }
        if (alarmCode != null) {
            filters.put("alarmCode", alarmCode);
        }
        if(eventType != null) {
            filters.put("eventType",eventType);
        }
        if (sortingType != null) {
            filters.put("sortByCategory", "true");
        }
        if(alertType != null){
            filters.put("viewId",alertType);
        }
        // Paging values that do not parse as int are dropped. rows and page are applied after
        // limit and pageNumber, so limit=50 with rows=20 leaves limit at 20.
        if(limit != null && isValidInteger(limit)){
            filters.put("limit",limit);
        }
        if(pageNumber != null && isValidInteger(pageNumber)){
            filters.put("pageNumber",pageNumber);
        }
        //for Fluidic
        if(rows != null && isValidInteger(rows)){
            filters.put("limit",rows);
        }
        if(page != null && isValidInteger(page)){
            filters.put("pageNumber",page);
        }
        String sortByColumn = request.getParameter("sortByColumn");
        if(sortByColumn != null){
            filters.put("sortByColumn",sortByColumn);
        }
        String sortByType = request.getParameter("sortByType");
        if(sortByType != null){
            filters.put("sortByType",sortByType);
        }
        if(isNotes != null) {
            filters.put("isNotes", "true");
        }
        //for MSP PROBES
        if(NmsUtil.getServerRole() == 1) {
            String probeName = request.getParameter("probeName");
            List probeNames = OpmeeHandler.getInstance().getAllProbeNames();
            if(probeName != null && probeNames.contains(probeName)){
                filters.put("probeName",probeName);
            } 
        }
        // In MSP central mode, a region other than -1 is mapped to its probe name, which replaces
        // any probeName set above.
        if(NmsUtil.isMSPCentral && !"-1".equals(regionID)){
            String probeName = OpmeeHandler.getInstance().getProbeName(regionID);
            if(probeName!= null){
                filters.put("probeName",probeName);
            }
        }
        // Web alarms are per user, so the USERID behind the apiKey is added as a filter.
        if(alertType!=null && alertType.equals("WebAlarms")) {
            String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
            filters.put("userID", userId);
      }
        if(NFAEEUtil.getInstance().isReportingServer()) {
            if(!"-1".equals(request.getParameter("collOpt"))) {
                filters.put("nfaCollID", request.getParameter("collOpt"));
            }
        }
        // The criteria string holds a ? placeholder; monitorType and ipslaProbeID travel beside it
        // for the query to bind.
        if(ipslaProbeID != null && !("".equals(ipslaProbeID))){
                filters.put("customIPSLACriteria"," ENTITY like ? ");
                filters.put("monitorType",monitorType);
                filters.put("ipslaProbeID",ipslaProbeID);
        }
        
        String sdpRequest = request.getParameter("sdpRequest");
        if(sdpRequest!= null && sdpRequest.equalsIgnoreCase("true")) {
            filters.put("sdpRequest",sdpRequest);
        }
        // The isFluidic form returns the detail map as JSON, renaming rows to List unless
        // isWebclient is present. Otherwise the alarm list goes through the templated listing
        // reply.
        if(request.getParameter("isFluidic")!=null){	
            Map toRet =AlarmApiUtil.getInstance().getAlertDetails(filters);
            if(request.getParameter("isWebclient")==null) {
                toRet.put("List", toRet.remove("rows"));
            }
            params.resp.sendResponse(response,util.mapToJSON(toRet));          
        } else {
            params.resp.prop.put("alarmList", AlarmApiUtil.getInstance().getAlarms(filters));
            params.resp.listAlarmsResponse(params, request, response);
        }
        return 0;
    }
    
    /**
     * true only when Integer.parseInt succeeds. null, an empty string and values past the int
     * range, such as 3000000000, all return false.
     */
    private boolean isValidInteger(String str){
        try{
            Integer.parseInt(str);
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    /**
     * alarmId is required because it is split at once. Every resolved entity must exist, or the
     * reply is 5139 echoing the alarm ids.
     */
    public void exportAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alarmid = request.getParameter("alarmId");
        String entity = null;
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        boolean isAlarmExists = AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","));
        if (!isAlarmExists) {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
            }
            else {
                params.resp.prop.put("entity", entity);
            }
            params.resp.sendResponse(response, getResponseData(params.resp, 5139));
            return;
        }
        // Without a non-blank retType the reply is 5003 naming retType. With one, the alarm data
        // for the entity filter is exported, and a result of 0 counts as success. EMAIL uses
        // mail-sent texts and every other type uses export texts.
        String retType = request.getParameter("retType");
        if (retType != null && !"".equals(retType.trim())) {
            Map<String,String> filters = new HashMap<String,String>();
            filters.put("entity", entity);
            int success = AlarmApiUtil.getInstance().exportAlarms(AlarmApiUtil.getInstance().getAlarmData(filters), retType, response, request);
            if (retType.equalsIgnoreCase("EMAIL")) {
                if(success==0){
                   params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.general.mailsentsucc")));
                }else{
                   params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.mail.failure")));
                }
            } else {
                if(success==0){
                    params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.alarms.exportsuccess")));
                } else{
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.alarms.exportfail")));
                }
            }
            return;
        } else {
            params.resp.prop.put("params", "retType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
    }
    
    /**
     * Same lookup and export as exportAlarms, but only an EMAIL retType gets a follow-up success
     * or failure message; other types just run the export.
     */
    public void emailAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alarmid = request.getParameter("alarmId");
        String entity = null;
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        boolean isAlarmExists = AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","));
        if (!isAlarmExists) {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
            }
            else {
                params.resp.prop.put("entity", entity);
            }
            params.resp.sendResponse(response, getResponseData(params.resp, 5139));
            return;
        }
        String retType = request.getParameter("retType");
        if (retType != null && !"".equals(retType.trim())) {
            Map<String,String> filters = new HashMap<String,String>();
            filters.put("entity", entity);
            int success = AlarmApiUtil.getInstance().exportAlarms(AlarmApiUtil.getInstance().getAlarmData(filters), retType, response, request);
            if (retType.equalsIgnoreCase("EMAIL")) {
                if(success==0){
                   params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.general.mailsentsucc")));
                }else{
                   params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.mail.failure")));
                }
            } 
            return;
        } else {
            params.resp.prop.put("params", "retType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
    }
    

    /**
     * A zero code means getUrlAlarms has already sent the listing.
     */
    public void listUrlAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getUrlAlarms(params, request, response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * urlName is required and gets 5006 when missing or empty. When deviceName is absent, empty or
     * the text NULL, the URL name itself is used as the device filter.
     */
    private int getUrlAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String urlName = request.getParameter("urlName");
        if (urlName == null || urlName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            return 5006;
        } else {
            Map<String, String> filters = new HashMap<String, String>();
            if (deviceName == null || deviceName.isEmpty() || deviceName.equals("NULL")) {
                filters.put("deviceName", urlName);
            } else { 
                // The poll-data key is built from stat, the trimmed lower-case URL name and a
                // fixed suffix, separated by tabs. For example, " Site " gives stat, site and the
                // suffix. When that poll data exists, a two-placeholder criteria matches either
                // its poll id or the URL name; otherwise only the URL name is matched.
                PollAPI pollApi = (PollAPI)NmsUtil.getAPI("PollAPI");
                String pollDataKey = "stat\t" + urlName.toLowerCase().trim()+ "\t2.2.1.16"; 
                PolledData pd = pollApi.getPolledData(pollDataKey); 
                if(pd != null){ 
                    String pollid = String.valueOf(pd.getId()); 
                    filters.put("customCriteria"," ENTITY = ?  or ENTITY = ? " ); 
                    filters.put("isPdNull", "false"); 
                    filters.put("pollID", pollid); 
                    filters.put("urlName", urlName); 
                } else {
                    filters.put("customCriteria"," ENTITY = ? ");
                    filters.put("urlName", urlName);
                }
            }
            // On server role 1, the probe name filter is accepted only for a known probe.
            if(NmsUtil.getServerRole() == 1) {
                String probeName = request.getParameter("probeName");
                List probeNames = OpmeeHandler.getInstance().getAllProbeNames();
                if(probeName != null && probeNames.contains(probeName)){
                    filters.put("probeName",probeName);
                } 
            }
            params.resp.prop.put("alarmList", AlarmApiUtil.getInstance().getAlarms(filters));
            params.resp.listAlarmsResponse(params, request, response);
            return 0;
        }
    }

    /**
     * On a collector server, a request carrying sendConf is handed to cstocollUpdater instead of
     * being acknowledged locally; otherwise the shared ack/unack worker runs with the operation
     * Ack.
     */
    public void acknowledgeAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINER, "From cs accessing acknowledgeAlarm");
            AlarmApiUtil.getInstance().cstocollUpdater(params, request, response);
        }
        else{
            int respCode = ackAndUnAckAlarm("Ack",params,request,response);
            if(respCode != 0){
                params.resp.sendResponse(response, getResponseData(params.resp, respCode));
            }
        }   
    }
    
    /**
     * Same routing as acknowledgeAlarm, with the operation UnAck.
     */
    public void unAcknowledgeAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing unAcknowledgeAlarm");
            AlarmApiUtil.getInstance().cstocollUpdater(params,request,response);
        }
        else{
        int respCode = ackAndUnAckAlarm("UnAck",params,request,response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        }
    }
    
    /**
     * A non-empty alarmId replaces entity. Every comma-separated entity must exist, or the reply
     * is 5139 echoing the alarm ids when given, otherwise the entity. type=Multi is sent to the
     * batch worker only after this existence check.
     */
    private int ackAndUnAckAlarm(String operation,APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String entity = request.getParameter("entity");
        String alarmid = request.getParameter("alarmId");
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        boolean isAlarmExists = AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","));
        if (!isAlarmExists) {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
                return 5139;
            }
            
            params.resp.prop.put("entity", entity);
            return 5139;
        }
        String type = request.getParameter("type");
        if(type != null && type.equals("Multi")){
            return ackAndUnAckAlarms(operation, params, request, response);
        }
        // An empty or missing property set for the entity is treated as not found and gets 5139,
        // the same as a missing alarm.
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
        if(returnProp != null && returnProp.size() != 0){
            Properties customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName,returnProp);
            AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
            // In the isFluidic form, performOperation returns the text true on success. Failure
            // gives 5255 for Ack and 5252 for UnAck. Only after success is an NFA alarm passed on
            // to handleNFAAlarm as a single entity.
            if(request.getParameter("isFluidic")!=null){
                String status = AlarmApiUtil.getInstance().performOperation(entity, operation,userName,customizedValue,"true");
                if(operation.equalsIgnoreCase("Ack")) {
                    if(!status.equalsIgnoreCase("true")){
                        return 5255;
                    }
                    if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null) {//NetFlow Ack
						handleNFAAlarm(request,entity,null,userName,null,39,"ALS_PICKUP_ALERT");
					 }
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success")));
                }
                else{
                    if(!status.equalsIgnoreCase("true")){
                        return 5252;
                    }
                    if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null) {//NetFlow Unack
                        handleNFAAlarm(request,entity,null,userName,null,40,"ALS_UNPICK_ALERT");
                    }
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success")));
                }
            } else {
                // In the templated form, the properties are read again after the operation so the
                // reply shows the new state. ALARMCODE and EVENTTYPE are copied to camel-case keys
                // before the upper-case keys and display-only fields are removed.
                String message = AlarmApiUtil.getInstance().performOperation(entity, operation,userName,customizedValue,null);
                returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
                customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName,returnProp);
                AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
                params.resp.prop.put("operationStatus",message);
                returnProp.remove("strCreateTime");
                returnProp.remove("groupName");
                returnProp.remove("stringpreviousseverity");
                returnProp.remove("strModTime");
                returnProp.setProperty("alarmCode", returnProp.getProperty("ALARMCODE"));
                returnProp.setProperty("eventType",returnProp.getProperty("EVENTTYPE"));
                returnProp.remove("owner");
                returnProp.remove("ALARMCODE");
                returnProp.remove("EVENTTYPE");
                params.resp.prop.put("alarmProp",returnProp);
                params.resp.alarmOperationsResponse(params, request, response);
            }
            return 0;
        } else {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
                return 5139;
            }
            
            params.resp.prop.put("entity", entity);
            return 5139;
        }
    }
    
    /**
     * Collector requests with sendConf go to cstocollUpdater; otherwise the clear/delete worker
     * runs with Clear.
     */
    public void clearAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing clearAlarm");
            AlarmApiUtil.getInstance().cstocollUpdater(params,request,response);
        }
        else{
        int respCode = clearDeleteAlarm("Clear",params,request,response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        }
    }
    
    /**
     * Beyond the collector routing, deletion needs the isUserAuthorized flag stored in
     * APIThreadLocal for this request; without it the reply is 5050.
     */
    public void deleteAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing deleteAlarm");
            AlarmApiUtil.getInstance().cstocollUpdater(params,request,response);
        }
        else{
            Properties userProps = (Properties)APIThreadLocal.get();
            boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
            if(!isUserAuthorized) {
                params.resp.prop.put("params", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        int respCode = clearDeleteAlarm("Delete",params,request,response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }
    }
    
    /**
     * The entity is URL-decoded before it is split, so an encoded comma becomes a separator. For
     * example, a%2Cb is checked as the two entities a and b, and + turns into a space.
     */
    private int clearDeleteAlarm(String operation,APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        entity = URLDecoder.decode(entity, "UTF-8");
        boolean isAlarmExists = AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","));
        if (!isAlarmExists) {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
                return 5139;
            }
            
            params.resp.prop.put("entity", entity);
            return 5139;
        }
        String type = request.getParameter("type");
        if(type != null && type.equals("Multi")){
            return clearDeleteAlarms(operation, params, request, response);
        }
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
        // isDeviceAvailable is set before the message is customised, and the alarm properties are
        // passed to performOperation.
        if(alarmProp != null && alarmProp.size() != 0){
            AlarmApiUtil.getInstance().customizeTheProperties(userName,alarmProp);
            OpManagerDBUtil.getInstance();
            alarmProp.put("isDeviceAvailable", (OpManagerDBUtil.getMoIDForEntity(entity) != null));
            AlarmApiUtil.getInstance().customizeAlarmMessage(alarmProp);
            // In the isFluidic form, a status other than true gives 5253 for Clear and 5254 for
            // Delete. NFA alarms are passed on only after success.
            if(request.getParameter("isFluidic")!=null){
                String status = AlarmApiUtil.getInstance().performOperation(entity, operation, userName, alarmProp, "true");
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "entity :" +entity+"  operation:"+operation+" status:"+status);
                if(operation.equalsIgnoreCase("Clear")) {
                    if(!status.equalsIgnoreCase("true")){
                        return 5253;
                    }
                    if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null) {//NetFlow Clear
                        handleNFAAlarm(request,entity,null,userName,null,37,"ALS_CLEAR_ALERT");
                    }
						  
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.clear.status.success")));
                }
                else{
                    if(!status.equalsIgnoreCase("true")){
                        return 5254;
                    }
                    if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null) {//NetFlow Delete
                        handleNFAAlarm(request,entity,null,userName,null,38,"ALS_DELETE_ALERT");
                    }
						  
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.delete.status.success")));
                }
            } else {
                    
            // A deleted alarm is not read again. After a clear, the fresh properties get a numeric
            // status derived from stringseverity.
            String message = AlarmApiUtil.getInstance().performOperation(entity, operation,userName,alarmProp,null);
            if(!operation.equals("Delete")){
            alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
            if(alarmProp!=null && alarmProp.size()>0){
                AlarmApiUtil.getInstance().customizeTheProperties(userName, alarmProp);
                int status = SeverityInfo.getInstance().getValue(alarmProp.getProperty("stringseverity"));
                alarmProp.setProperty("status", String.valueOf(status));
            }
            }
            params.resp.prop.put("operationStatus",message);
            // A Clear reply carries the cleaned alarm properties, with upper-case codes renamed
            // the same way as for acknowledge. A Delete reply carries only operationStatus.
            if(operation.equals("Clear")) {
              params.resp.prop.put("operationStatus",message);
              alarmProp.remove("strCreateTime");
              alarmProp.remove("groupName");
              alarmProp.remove("stringpreviousseverity");
              alarmProp.remove("strModTime");
              alarmProp.setProperty("alarmCode", alarmProp.getProperty("ALARMCODE"));
              if(alarmProp.getProperty("EVENTTYPE") != null)
              {
                  alarmProp.setProperty("eventType",alarmProp.getProperty("EVENTTYPE"));
              }
              alarmProp.remove("owner");
              alarmProp.remove("ALARMCODE");
              alarmProp.remove("EVENTTYPE");
              params.resp.prop.put("alarmProp",alarmProp);
              params.resp.alarmOperationsResponse(params, request, response);
            }
            if(operation.equals("Delete")) {
              params.resp.alarmOperationsResponse(params, request, response);
            }
            }
            return 0;
        } else {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
                return 5139;
            }
            
            params.resp.prop.put("entity", entity);
            return 5139;
        }
    }

    /**
     * Collector requests with sendConf go to cstocollUpdater; otherwise the notes worker runs.
     */
    public void addNotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing addNotes");
            AlarmApiUtil.getInstance().cstocollUpdater(params,request,response);
        }
        else{
        int respCode = addNotesLatest(params, request, response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
       }
    }
    
    /**
     * notes must be present, though an empty value is accepted. A non-empty alarmId replaces
     * entity, and type=Multi goes to the batch notes worker.
     */
    private int addNotesLatest(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String notes = request.getParameter("notes");
        Vector errList = new Vector();
        String entity = request.getParameter("entity");
        String alarmid = request.getParameter("alarmId");
        if (notes == null) {
            errList.add("notes");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        String type = request.getParameter("type");
        if(type != null && type.equals("Multi")){
            return addNoteTOAlarms(params,request,response);
        }
        String userName = "";
        // Requests with an APM_AUTHTOKEN header are recorded under the user name System and skip
        // the apiKey lookup.
        String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
        if(apmAuthToken != null){
            userName = "System";
        } else {
            userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        }
        Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
        // The alarm must have properties, or the reply is 5139. The note is then saved, and in the
        // isFluidic form a saved note on an NFA alarm is also passed on through handleNFAAlarm.
        if(returnProp != null && !returnProp.isEmpty()){
            boolean isSuccess = OpManagerServerUtil.updateNotes(userName, entity, notes);
            if(request.getParameter("isFluidic")!=null){
                if(isSuccess){
                    if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null) {//NetFlow AddNotes
                        handleNFAAlarm(request,entity,null,userName,notes,42,"ALS_UPDATE_NOTES");
                    }
                }
                if(isSuccess) {
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.notes.success")));
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.fault.alarm.notes.failure")));
                }
            } else {
                String message;
                if(isSuccess){
                    message = NmsUtil.GetString("webclient.fault.alarm.notes.success");
                } else {
                    message = NmsUtil.GetString("webclient.fault.alarm.notes.failure");
                }
                params.resp.prop.setProperty("operationStatus",message);
                params.resp.addNotesResponse(params, request, response);
            }
            return 0;
        } else {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
                return 5139;
            }
            
            params.resp.prop.put("entity", entity);
            return 5139;
        }
    }
    
    /**
     * A non-empty alarmId replaces entity. An unknown alarm gets 5139. The who field is removed
     * from each note, and notesList is set only when at least one note exists.
     */
    public void getAnnotation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entity);
        if(returnProp != null && !returnProp.isEmpty()){
            Vector<Properties> v = AlarmApiUtil.getInstance().getAnnotation(userName, entity);
            if(v != null && v.size() > 0){
                for(Properties prop:v){
                    prop.remove("who");
                }
                params.resp.prop.put("notesList",v);
            }
            params.resp.getAnnotationResponse(params,request,response);
        } else {
            if(alarmid!=null && !"".equals(alarmid)) {
                params.resp.prop.put("entity", alarmid);
            }
            else {
               params.resp.prop.put("entity", entity);
            }
            params.resp.sendResponse(response, getResponseData(params.resp, 5139));
        }
    }
    
    /**
     * Entities are split, trimmed and each URL-decoded before use. The local util here is an
     * OpManagerServerUtil and hides the inherited util. The NFA check runs on the whole comma
     * list, and its result is what gets passed on as a Multi entity.
     */
    private int clearDeleteAlarms(String operation,APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        String[] entitystr = APIUtil.getInstance().trimArray(entity.split(","));
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        OpManagerServerUtil util = new OpManagerServerUtil();
        String nfaAlarmDetails=AlarmApiUtil.getInstance().isNfaAlarm(entity);
        // In the isFluidic form, each entity is cleared or deleted through
        // actionForClearOrDeleteAlarm with its alarm source. The code pair is the same as for
        // single alarms: 5253 for Clear and 5254 for Delete.
        if(request.getParameter("isFluidic")!=null){
          boolean status=false;
          ArrayList list=new ArrayList();
          for(String entityvalue:entitystr){
              entityvalue = URLDecoder.decode(entityvalue, "UTF-8");
              Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entityvalue);
              String source = alarmProp.getProperty("source");
            if(alarmProp != null &&  util.actionForClearOrDeleteAlarm(alarmProp.getProperty("source"), entityvalue, operation, userName)){
                   status=true;
             }else{
                   status=false;
              } 
           }
          if(operation.equalsIgnoreCase("Clear")) {
              if(!status){
                  return 5253;
              }
              if(nfaAlarmDetails!=null) {//NetFlow Delete/Clear
                  handleNFAAlarm(request, nfaAlarmDetails, "Multi", userName, null, 37, "ALS_CLEAR_ALERT");
              }
              params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.clear.status.success")));
          }
          else{
                  if(!status){
                      return 5254;
                  }
                  if(nfaAlarmDetails!=null) {//NetFlow Delete/Clear
                      handleNFAAlarm(request, nfaAlarmDetails, "Multi", userName, null, 38, "ALS_DELETE_ALERT");
                  }
                  params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.delete.status.success")));
          }
        } else {
            // In the templated form, each entity adds one row with its source, operation, entity
            // and a success or failure result, so partial success shows up entity by entity.
            ArrayList list = new ArrayList();
            for(String entityvalue:entitystr){
               entityvalue = URLDecoder.decode(entityvalue, "UTF-8");
               Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName,entityvalue);
               String source = alarmProp.getProperty("source"); 
                if(alarmProp != null && util.actionForClearOrDeleteAlarm(alarmProp.getProperty("source"), entityvalue, operation, userName)){
                   Properties prop = new Properties();
                   prop.setProperty("source",source);
                   prop.setProperty("operation",operation);
                   prop.setProperty("entity",entityvalue);
                   prop.setProperty("result","success");
                   list.add(prop);
                } else{
                   Properties prop = new Properties();
                   prop.setProperty("source",source);  
                   prop.setProperty("operation",operation);
                   prop.setProperty("entity",entityvalue);
                   prop.setProperty("result","failure");
                   list.add(prop);
                }
            }
            params.resp.prop.put("operationList",list);
            params.resp.alarmModuleOperation(params, request, response);  
        }
        return 0;
    }
    
    /**
     * The whole entity string goes to handleAckUnAck in a single call, with action true for Ack
     * and false otherwise. The templated form therefore reports one result row for the batch,
     * owned by the caller.
     */
    private int ackAndUnAckAlarms(String operation,APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        if(alarmid!=null && !"".equals(alarmid)) {
            entity = null;
            entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }

        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        OpManagerServerUtil util = new OpManagerServerUtil();
        ArrayList list = new ArrayList();
        String action = operation.equals("Ack")?"true":"false";
        Properties prop = new Properties();
        String nfaAlarmDetails=AlarmApiUtil.getInstance().isNfaAlarm(entity);
        if(request.getParameter("isFluidic")!=null){
            boolean status=AlarmApiUtil.getInstance().handleAckUnAck(entity, action, userName);
            if(operation.equalsIgnoreCase("Ack")) {
                if(!status){
                    return 5255;
                }
                if(nfaAlarmDetails!=null) {//NetFlow ACK/UNACK
                    handleNFAAlarm(request, nfaAlarmDetails , "Multi", userName, null, 39, "ALS_PICKUP_ALERT");
                }
                params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success")));
            }
            else{
                    if(!status){
                        return 5252;
                    }
                    if(nfaAlarmDetails!=null) {//NetFlow ACK/UNACK
                        handleNFAAlarm(request, nfaAlarmDetails, "Multi", userName, null, 40, "ALS_UNPICK_ALERT");
                    }
                    params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success")));
                }
        } else {           
            if(AlarmApiUtil.getInstance().handleAckUnAck(entity, action, userName)){
                prop.setProperty("Operation",operation);
                prop.setProperty("result","success");               
                prop.setProperty("owner",userName);
            } else {
                prop.setProperty("Operation",operation);
                prop.setProperty("result","failure");               
                prop.setProperty("owner",userName);
            }
            list.add(prop);
            params.resp.prop.put("operationList",list);
            params.resp.alarmModuleOperation(params, request, response);
        }
        return 0;
    }
    
    /**
     * Each trimmed entity gets the note and its own result row. Entities whose note was saved and
     * that are NFA alarms are gathered into one comma list, and the trailing comma is dropped, so
     * e1,e2, becomes e1,e2 and is passed on once as Multi.
     */
    private int addNoteTOAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String notes = request.getParameter("notes");
        Vector errList = new Vector();
        String entities = request.getParameter("entity");
        String alarmid = request.getParameter("alarmId");
        if (notes == null) {
            errList.add("notes");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        if(alarmid!=null && !"".equals(alarmid)) {
            entities = "";
            entities = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        String[] entitystr = APIUtil.getInstance().trimArray(entities.split(","));
        ArrayList list = new ArrayList();
        StringBuilder entityDetails = new StringBuilder();
        for (String entityvalue : entitystr) {
            if (OpManagerServerUtil.updateNotes(userName, entityvalue, notes)) {
                Properties prop = new Properties();
                prop.setProperty("AddNotes", notes);
                prop.setProperty("result", "success");
                prop.setProperty("Entity",entityvalue);
                list.add(prop);
                if(AlarmApiUtil.getInstance().isNfaAlarm(entityvalue)!=null) {//NetFlow AddNotes
                    entityDetails.append(entityvalue).append(",");
                }
            } else {
                Properties prop = new Properties();
                prop.setProperty("AddNotes", notes);
                prop.setProperty("result", "Failure");
                prop.setProperty("Entity",entityvalue);
                list.add(prop);
            }
        }
        if(!"".equals(entityDetails.toString())) {
            handleNFAAlarm(request,entityDetails.substring(0,entityDetails.length()-1),"Multi",userName,notes,42,"ALS_UPDATE_NOTES");
        }
        params.resp.prop.put("operationList",list);
        params.resp.alarmModuleOperation(params, request, response);
        return 0;
    }
    
    /**
     * A zero code means the worker has already written the counts.
     */
    public void getPluginEventCount(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getPluginEventCountLatest(params, request, response);
        if (respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * A zero code means the worker has already written the event list.
     */
    public void listPluginEvents(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getPluginEventList(params, request, response);
        if (respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * On server role 0 without the RootCauseAnalysis add-on, the reply is 5174. The value All for
     * eventTime or pluginName becomes null, which means no filter.
     */
    private int getPluginEventList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.getServerRole() == 0 && !LicenseUtil.getInstance().isAddonEnabled("RootCauseAnalysis")) {
            return 5174;
        }
        String eventTime = request.getParameter("eventTime");
        String pluginName = request.getParameter("pluginName");
        if ("All".equals(eventTime)) {
            eventTime = null;
        }
        if ("All".equals(pluginName)) {
            pluginName = null;
        }
        params.resp.prop.put("pluginEventsVect", APIUtil.getInstance().getPluginEventList(eventTime, pluginName));
        params.resp.pluginEvtListViewResp(params, request, response);
        return 0;
    }

    /**
     * Same add-on check. toTime without fromTime gets 5003 naming fromTime, while fromTime alone
     * is allowed and has no upper bound. A given severity must pass isValidSeverity or the reply
     * is 5009.
     */
    private int getPluginEventCountLatest(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.getServerRole() == 0 && !LicenseUtil.getInstance().isAddonEnabled("RootCauseAnalysis")) {
            return 5174;
        }
        String deviceName = request.getParameter("deviceName");
        String severity = request.getParameter("severity");
        String category = request.getParameter("category");
        String fromTime = request.getParameter("fromTime");
        String toTime = request.getParameter("toTime");
        String entity = request.getParameter("entity");
        String alarmCode = request.getParameter("alarmCode");
        String eventType = request.getParameter("eventType");
        
        List errList = new ArrayList();
        
        
        if(toTime!=null && fromTime == null) {
            errList.add("fromTime");
        }
        
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        
        if (severity != null && !util.isValidSeverity(severity)) {
            params.resp.prop.put("param", "severity");
            return 5009;
        }
        
         Map<String, String> filters = new HashMap();
        // A given deviceName must match managed objects, or the reply is 5051. The filter then
        // uses the first ManagedObject NAME rather than the raw input.
        if (deviceName != null) {
            DataObject dataObj = dbUtil.getMoValuesDO(new String[]{deviceName}, request.getParameter("probeName"));
            if (dataObj.isEmpty()) {
                params.resp.prop.put("deviceName", deviceName);
                return 5051;
            }
            filters.put("deviceName", dataObj.getFirstValue("ManagedObject", "NAME").toString());
        }
        
        // Times are parsed by util.getDate and stored as epoch milliseconds. toTime earlier than
        // fromTime gets 5136.
        if (fromTime != null) {
            Date fromDate = util.getDate(fromTime);
            if (fromDate == null) {
                params.resp.prop.put("param", "fromTime");
                return 5009;
            }
            if (toTime != null) {
                Date toDate = util.getDate(toTime);
                if (toDate == null) {
                    params.resp.prop.put("param", "toTime");
                    return 5009;
                }
                if(toDate.before(fromDate)) {
                    return 5136;
                }
                filters.put("toTime", Long.toString(toDate.getTime()));
            }
            filters.put("fromTime", Long.toString(fromDate.getTime()));
        }
        if (severity != null) {
            filters.put("severity", severity);
        }
        if (category != null) {
            filters.put("category", category);
        }
        if (entity != null) {
            filters.put("entity", entity);
        }
        if (alarmCode != null) {
            filters.put("alarmCode", alarmCode);
        }
        if (eventType != null) {
            filters.put("eventType", eventType);
        }
         
        params.resp.prop.put("pluginEventMap", AlarmApiUtil.getInstance().getPluginEventCount(filters));
        params.resp.listPluginEventResponse(params, request, response);
        return 0;
    }

    /**
     * Maps a response code to its message. The placeholder comes from params.resp.prop: params for
     * 5003 and 5006, param for 5009, deviceName for 5051 and 5052, entity for 5139. Code 3000
     * returns a success response, and codes not listed here reach getErrorResponse with a null
     * message.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg = null;
        switch (respCode) {
            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5006:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
                break;
            case 3000:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.event.successmsg"));
            case 5051:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
                break;
            case 5052:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"), resp.prop.get("deviceName"));
                break;
            case 5139:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), resp.prop.get("entity"));
                break;
            case 5136:
                msg = NmsUtil.GetString("webclient.api.listalarms.invalidtime");
                break;
            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;
            case 5174:
                msg = NmsUtil.GetString("webclient.api.rca.addon.notenabled");
                break;
            case 5194:
                msg = NmsUtil.GetString("webclient.fault.alarm.nodeviceassoc");
                break;
            case 5195:
                msg = NmsUtil.GetString("webclient.fault.testaction.errormsg");
                break;
            case 5252 :
                msg = NmsUtil.GetString("webclient.alarm.unacknowledge.status.failure");
                break;
            case 5253  :
                msg = NmsUtil.GetString("webclient.fault.alarm.clear.status.failure");
                break;
            case 5254  :
                msg = NmsUtil.GetString("webclient.fault.alarm.delete.status.failure");
                break;
            case 5255:
                msg = NmsUtil.GetString("webclient.alarm.acknowledge.status.failure");
                break;
        }
        return resp.getErrorResponse(respCode, msg);
    }

    /**
     * The user id comes from the HTTP session, not from the apiKey. Each entity's web alarm for
     * that user gets MUTE set to true, one update at a time. The first exception stops the loop
     * with a generic error, and the updates already done stay.
     */
    public void muteWebAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alarmid = request.getParameter("alarmId");
        String entities = "";
        entities = fmgr.getEntityForAlarm(alarmid.split(","));
        String[] entityNames = entities.split(",");
        String userId = (String)request.getSession().getAttribute("userId");
        try {
            for(int i=0; i<entityNames.length; i++) {
                Criteria cr = new Criteria(new Column("WebAlarms","ENTITY"), entityNames[i], 0);
                cr = cr.and(new Column("WebAlarms","USERID"), userId, 0);
                UpdateQueryImpl muteWebAlarm = new UpdateQueryImpl("WebAlarms");
                muteWebAlarm.setUpdateColumn("MUTE", true);
                muteWebAlarm.setCriteria(cr);
                DataAccess.update(muteWebAlarm);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.mute.webalarms")));
        } catch(Exception ex) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the web-alarm rows matching each entity and the session user, one criteria at a
     * time. A failure stops the loop, and earlier deletions remain.
     */
    public void deleteWebAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alarmid = request.getParameter("alarmId");
        String entities = "";
        entities = fmgr.getEntityForAlarm(alarmid.split(","));
        String[] entityNames = entities.split(",");
        String userId = (String)request.getSession().getAttribute("userId");
        try {
            for(int i=0; i<entityNames.length; i++) {
                Criteria cr = new Criteria(new Column("WebAlarms","ENTITY"), entityNames[i], 0);
                cr = cr.and(new Column("WebAlarms","USERID"), userId, 0);
                DataAccess.delete(cr);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dismis.webalarm")));
        }catch(Exception ex) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            ex.printStackTrace();
        }
    }

    /**
     * Takes the text after the last underscore of each entity that passes the local isNfaAlarm
     * test. For example, x_Traffic_42 gives 42.
     */
    private ArrayList<String> getNFAEventIds(String[] entitystr){
        ArrayList<String> eventIds=new ArrayList<String>();
        for(String entity:entitystr){
            if(isNfaAlarm(entity)){
                eventIds.add(entity.substring(entity.lastIndexOf("_")+1));
            }
        }
        return eventIds;
    }
    
    /**
     * A plain substring test. This differs from AlarmApiUtil.isNfaAlarm, which the operation
     * methods call and which returns a String or null.
     */
    private boolean isNfaAlarm(String entity){
        return entity.contains("_Traffic_");
    }

    /**
     * deviceName is required (5003). The rule is looked up by the trimmed name. The message starts
     * empty and is then chosen by the rule's times, checked in order.
     */
    public void isDeviceInSuppressionState(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String deviceName = request.getParameter("deviceName");
        if (deviceName != null && !deviceName.equals("")) {
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName);
            String message = "";
            if (isAlarmSuppressed) {
                HashMap rulemap = (java.util.HashMap)SuppressAlarmDBUtil.suppressAlarmMap.get(deviceName.trim());
                if(rulemap!=null && !rulemap.isEmpty()){
                    Long endtime = (Long)rulemap.get("ENDTIME");
                    Long starttime = (Long)rulemap.get("STARTTIME");
                    long diff ;
                    // An ENDTIME of -1 gives the forever message, and the future-time test below
                    // cannot replace it because -1 is below any current time. A future end time
                    // gives the time message with the formatted end time. A past end time equal to
                    // its start, such as start 1000 and end 1000, gives diff 0 and the never
                    // message.
                    if(endtime==-1){
                        diff = -1L;
                        message =NmsUtil.GetString("webclient.action.suppressalarm.forever");
                    }else{
                        diff = (endtime-starttime);
                    }
                    if(endtime > System.currentTimeMillis()){
                        message = NmsUtil.GetString("webclient.action.suppressalarm.time")+" "+ ReportUtil.getInstance().formatDefaultTime(new Date(endtime));
                    }else if(diff == 0){
                        message = NmsUtil.GetString("webclient.action.suppressalarm.never");
                    }
                }
            }
            params.resp.sendResponse(response,new JSONObject().put("isAlarmSuppressed", isAlarmSuppressed).put("message", message).toString());
        } else {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    
    /**
     * Does nothing unless the server is a reporting server or a collector. On a reporting server
     * the change is staged in NFAEEThreadLocal for later processing. On a collector it is sent at
     * once to the server under the data_Reg key. collOpt must parse as an int on the reporting
     * side.
     */
    private void handleNFAAlarm(HttpServletRequest request,String entity,String type,String userName,String notes,int operation,String data_Reg){
        if(NFAEEUtil.getInstance().isReportingServer()){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing data_Reg :"+entity);
            NFAEEThreadLocal.setVal("entity", entity);
            // For batches, collOpt -1 means the change applies to the alarm itself. A single alarm
            // always applies to a collector, and with -1 the collector id is found from the
            // entity.
            if(type!=null && "Multi".equalsIgnoreCase(type)) {
               NFAEEThreadLocal.setVal("ApplyConfTo",Integer.parseInt(request.getParameter("collOpt"))==-1?"alarm":"collOpt");
               NFAEEThreadLocal.setVal("collOpt", request.getParameter("collOpt"));
            }else{
               NFAEEThreadLocal.setVal("ApplyConfTo", "collOpt");
               NFAEEThreadLocal.setVal("collOpt", Integer.parseInt(request.getParameter("collOpt"))==-1?AlarmApiUtil.getInstance().getNfaCollectorID(entity):request.getParameter("collOpt"));
            }
            NFAEEThreadLocal.setVal("sendConf", "true");
            // Operation 40 records who as Unacknowledge instead of the user name. Operation 38
            // stamps the current time as modTime, while every other operation reuses the alarm's
            // stored modification time.
            NFAEEThreadLocal.setVal("who", 40==operation?"Unacknowledge":userName);
            if(notes!=null)
                NFAEEThreadLocal.setVal("notes", notes);
            NFAEEThreadLocal.setVal("userName", userName);
              if(38==operation){
                NFAEEThreadLocal.setVal("modTime", String.valueOf(System.currentTimeMillis()));
              }else{
                NFAEEThreadLocal.setVal("modTime", AlarmApiUtil.getInstance().getModTime(entity));
              }
            NFAEEThreadLocal.setVal("operation",operation);
            NFAEEThreadLocal.setVal("NOC_CLIENTADDRESS", "NOC\\"+request.getRemoteAddr());
        }else if(NFAEEUtil.getInstance().isCollectorServer()){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From collector accessing data_Reg :"+entity);
            // The collector row mirrors the staged values, adds alertUpdate, the client address
            // and the collector name, and includes type only for batches.
            HashMap row=new HashMap();
            if(type!=null && "Multi".equalsIgnoreCase(type))
               row.put("type", type);
            row.put("entity",entity);
            row.put("who",40==operation?"Unacknowledge":userName);
            row.put("userName", userName);
            row.put("operation", operation);
            if(notes!=null)
                row.put("notes", notes);
              row.put("alertUpdate", "true");
              if(38==operation){
                row.put("modTime", String.valueOf(System.currentTimeMillis()));
              }else{
                row.put("modTime", AlarmApiUtil.getInstance().getModTime(entity));
              }
            row.put("clientAddress", request.getRemoteAddr());
            row.put("collectorName",NFAEEConstants.collDetails.getCollectorName());
            CriticalDataSender.getInstance().informServer(row,data_Reg,false);
        }
    }
    
    /**
     * pollID is required and parsed as a long. isAtDisabled is checked first, so a disabled result
     * always wins over a reported success; any other outcome is a failure reply.
     */
    public void markFalseAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pollID = request.getParameter("pollID");
        if (pollID == null) {
            params.resp.prop.put("params", "pollID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
         
        Properties result = AdaptiveThresholdDBUtil.getInstance().increaseFalseAlarmCountForPD(Long.parseLong(pollID));
        String isAtDisabled = result.getProperty("isAtDisabled"), isUpdationSuccess = result.getProperty("isUpdationSuccess");

        if (isAtDisabled != null && isAtDisabled.equals("true")) {
            String errorMsg = "webclient.atthreshold.falsealarm.disabled";
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(errorMsg)));
        } else if (isUpdationSuccess != null && isUpdationSuccess.equals("true")) {
            String successMsg = "webclient.atthreshold.falsealarm.success";
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(successMsg)));
        } else {
            String errorMsg = "webclient.atthreshold.falsealarm.failure";
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(errorMsg)));
        }
    }

    /**
     * Free editions get a plain text notice in place of JSON; every RCA method below opens with
     * the same check. Flag values other than true, ignoring case, parse as false, and a null
     * monitor list produces no reply body.
     */
    public void fetchMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " fetchMonitors API is not supported in this Edition of OpManager");
            return;
        }
        String deviceNames = request.getParameter("deviceNames");
        boolean isInterfaceSelected = Boolean.parseBoolean(request.getParameter("isInterfaceSelected"));
        boolean isUrlsSelected = Boolean.parseBoolean(request.getParameter("isUrlsSelected"));
 
        List monitorsList = new RCAUtil().fetchMonitors(deviceNames, isInterfaceSelected, isUrlsSelected);
        if (monitorsList != null) {
            params.resp.sendResponse(response, util.listToJSON(monitorsList));
        }
    }

    /**
     * The RCA helper reads its inputs directly from the request. A null graph produces no reply
     * body.
     */
    public void generateRCAGraph(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " generateRCAGraph API is not supported in this Edition of OpManager");
            return;
        }
        Map rcaGraph = new RCAUtil().generateRCAGraphForMultiSeries(request);
        if (rcaGraph != null) {
            params.resp.sendResponse(response, util.mapToJSON(rcaGraph));
        }
    }

    /**
     * The usage record for the feature is written after the reply is sent, so an error there comes
     * after the client already has its result.
     */
    public void saveRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " saveRCA API is not supported in this Edition of OpManager");
            return;
        }
        Map reponseMap = new RCAUtil().saveRCA(request.getParameter("rcaData"));
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(reponseMap));
        APIDBUtil.getInstance().updateMETrackFeatureDetails("Root Cause Analysis");
    }

    /**
     * The RCA helper reads its inputs from the request, and a null result sends nothing.
     */
    public void getRCAData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getRCAData API is not supported in this Edition of OpManager");
            return;
        }
        Map rcaData = new RCAUtil().getRCAData(request);
        if (rcaData != null) {
            params.resp.sendResponse(response, util.mapToJSON(rcaData));
        }
    }

    /**
     * Lists the RCA profiles for the current user, with selCustomerID passed through unchanged.
     */
    public void listRCAProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " listRCAProfiles API is not supported in this Edition of OpManager");
            return;
        }
        List rcaDetails = new RCADBUtil().listAllRCA(util.getUserId(), request.getParameter("selCustomerID"));
        params.resp.sendResponse(response, util.listToJSON(rcaDetails));
    }

    /**
     * rcaId must be present and non-empty (5003). It is parsed as a long and marked as a favourite
     * for the current user id.
     */
    public void markAsFavoriteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " markAsFavoriteRCA API is not supported in this Edition of OpManager");
            return;
        }
        String rcaId = request.getParameter("rcaId");
        if ((rcaId == null) || (rcaId.equals(""))) {
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            long userId = APIUtil.getInstance().getUserId();
            Map markedAsFav = new RCADBUtil().markRCAAsFav(Long.parseLong(rcaId), userId);
            params.resp.sendResponse(response, util.mapToJSON(markedAsFav));
        }
    }

    /**
     * Same check and parsing as marking, but the favourite mark is removed for the current user.
     */
    public void unMarkAsFavoriteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " unMarkAsFavoriteRCA API is not supported in this Edition of OpManager");
            return;
        }
        String rcaId = request.getParameter("rcaId");
        if ((rcaId == null) || (rcaId.equals(""))) {
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            long userId = APIUtil.getInstance().getUserId();
            Map unMarkedAsFav = new RCADBUtil().unMarkRCAAsFav(Long.parseLong(rcaId), userId);
            params.resp.sendResponse(response, util.mapToJSON(unMarkedAsFav));
        }
    }

    /**
     * rcaId is required, and the edit details for that id are returned as JSON.
     */
    public void getRCAEditDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getRCAEditDetails API is not supported in this Edition of OpManager");
            return;
        }
        String rcaId = request.getParameter("rcaId");
        if ((rcaId == null) || (rcaId.equals(""))) {
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            Map editDetailsForRCA = new RCAUtil().getEditDetailsForRCA(Long.parseLong(rcaId));
            params.resp.sendResponse(response, util.mapToJSON(editDetailsForRCA));
        }
    }

    /**
     * policyName, entityMoName and timePeriod are checked in that order, and the first missing one
     * is reported alone. The start and end date and hour values are optional and passed on as raw
     * text.
     */
    public void getMonitorInstances(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getMonitorInstances API is not supported in this Edition of OpManager");
            return;
        }
        String policyName = request.getParameter("policyName");
        if ((policyName == null) || (policyName.equals(""))) {
            params.resp.prop.put("params", "policyName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            String entityMoName = request.getParameter("entityMoName");
            if ((entityMoName == null) || (entityMoName.equals(""))) {
                params.resp.prop.put("params", "entityMoName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            } else {
                String timePeriod = request.getParameter("timePeriod");
                if ((timePeriod == null) || (timePeriod.equals(""))) {
                    params.resp.prop.put("params", "timePeriod");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                } else {
                    String startDate = request.getParameter("startDate");
                    String startHour = request.getParameter("startHour");
                    String endDate = request.getParameter("endDate");
                    String endHour = request.getParameter("endHour");

                    List monitorInstances = new RCAUtil().getMonitorInstances(policyName, entityMoName, timePeriod, startDate, startHour, endDate, endHour);
                    params.resp.sendResponse(response, util.listToJSON(monitorInstances));
                }
            }
        }
    }

    /**
     * deviceNames is required and split on commas. A null result from the helper sends nothing.
     */
    public void getDeviceAncestorAndChildDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getDeviceAncestorAndChildDetails API is not supported in this Edition of OpManager");
            return;
        }
        String deviceNames = request.getParameter("deviceNames");
        if ((deviceNames == null) || (deviceNames.equals(""))) {
            params.resp.prop.put("params", "deviceNames");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            List parentAndChildDevices = new RCAUtil().getParentAndChildDevices(deviceNames.split(","));
            if (parentAndChildDevices != null) {
                params.resp.sendResponse(response, util.listToJSON(parentAndChildDevices));
            }
        }
    }

    /**
     * rcaId is required and parsed as a long; the helper's result map is sent as the reply.
     */
    public void deleteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " deleteRCA API is not supported in this Edition of OpManager");
            return;
        }
        String rcaId = request.getParameter("rcaId");
        if ((rcaId == null) || (rcaId.equals(""))) {
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            Map responseMap = new RCADBUtil().deleteRCA(Long.parseLong(rcaId));
            params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
        }
    }
    
    /**
     * rcaId and then rcaName must be present. The copy gets the new name and the description
     * exactly as sent.
     */
    public void copyRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
      if (NmsUtil.isFreeEdition) {
          params.resp.sendResponse(response, " copyRCA API is not supported in this Edition of OpManager");
          return;
      }
      String rcaId = request.getParameter("rcaId");
      if ((rcaId == null) || (rcaId.equals(""))) {
          params.resp.prop.put("params", "rcaId");
          params.resp.sendResponse(response, getResponseData(params.resp, 5003));
      } else {
          String rcaName = request.getParameter("rcaName");
          if ((rcaName == null) || (rcaName.equals(""))) {
              params.resp.prop.put("params", "rcaName");
              params.resp.sendResponse(response, getResponseData(params.resp, 5003));
          } else {
              String rcaDescription = request.getParameter("rcaDescription");
              if ((rcaName == null) || (rcaName.equals(""))) {
                  params.resp.prop.put("params", "rcaDescription");
                  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
              } else {
                  Map responseMap = new RCAUtil().copyExistingRCA(Long.parseLong(rcaId), rcaName, rcaDescription);
                  params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
              }
          }
      }
    }
    
    /**
     * The rcaData text goes to the helper unchecked, and its event map is sent as JSON.
     */
    public void getEventsForRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getEventsForRCA API is not supported in this Edition of OpManager");
            return;
        }
        String rcaData = request.getParameter("rcaData");
        Map rcaEvents = new RCAUtil().getRCAEvents(rcaData);
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(rcaEvents));
    }

    /**
     * groupId is parsed as a long with no presence check. The local dbUtil here hides the
     * inherited field.
     */
    public void getGroupAssociatedRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getGroupAssociatedRCA API is not supported in this Edition of OpManager");
            return;
        }
        String groupId = request.getParameter("groupId");
        RCADBUtil dbUtil = new RCADBUtil();
         List groupAssociatedRCA = dbUtil.getGroupAssociatedRCA(Long.parseLong(groupId));
         params.resp.sendResponse(response, APIUtil.getInstance().listToJSON(groupAssociatedRCA));
    }

    /**
     * The message is Qualified whenever the alarm qualifies. The associated RCA details are added
     * only when some exist, and a non-qualifying alarm gets Not Qualified.
     */
    public void getRCADetailsForEvent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getRCADetailsForEvent API is not supported in this Edition of OpManager");
            return;
        }
        String entity = request.getParameter("entity");
        Map responseMap = new HashMap();
        RCAUtil util = new RCAUtil();
        boolean isQualified = util.checkIfAlarmIsQualifiedForRCA(entity);
        if (isQualified) {
            RCADBUtil dbUtil = new RCADBUtil();
            Map associatedRCADetails = dbUtil.getAlarmAssociatedRCA(entity);
            if (associatedRCADetails == null) {
                responseMap.put("Message", "Qualified");
            } else {
                responseMap.put("Message", "Qualified");
                responseMap.put("associatedRCADetails", associatedRCADetails);
            }
        } else {
            responseMap.put("Message", "Not Qualified");
        }
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * The export helper writes to the response itself; no JSON reply is sent here.
     */
    public void exportRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " exportRCA API is not supported in this Edition of OpManager");
            return;
        }
        RCAUtil util = new RCAUtil();
        util.exportRCA(request.getParameter("rcaData"), response);
    }

    /**
     * rcaId is parsed as a long, and isEdit is true only for the text true, ignoring case. The
     * notesId is passed as text.
     */
    public void addRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " addRCANotes API is not supported in this Edition of OpManager");
            return;
        }
        RCANotesUtil util = new RCANotesUtil();
        boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
        Map responseMap = util.addOrUpdateRCANotes(Long.parseLong(request.getParameter("rcaId")),
                request.getParameter("notes"), request.getParameter("notesId"), isEdit);
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * Both notesId and rcaId are parsed as longs, so either one missing throws
     * NumberFormatException.
     */
    public void deleteRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " deleteRCANotes API is not supported in this Edition of OpManager");
            return;
        }
        RCADBUtil util = new RCADBUtil();
        Map responseMap = util.deleteRCANotes(Long.parseLong(request.getParameter("notesId")), Long.parseLong(request.getParameter("rcaId")));
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * rcaId is parsed as a long, and the notes list is returned as JSON.
     */
    public void getRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getRCANotes API is not supported in this Edition of OpManager");
            return;
        }
        RCADBUtil util = new RCADBUtil();
        List rcaNotes = util.getNotes(Long.parseLong(request.getParameter("rcaId")));
        params.resp.sendResponse(response, APIUtil.getInstance().listToJSON(rcaNotes));
    }

    /**
     * The status text is passed unchanged together with the parsed rcaId.
     */
    public void changeRCAStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " changeRCAStatus API is not supported in this Edition of OpManager");
            return;
        }
        RCADBUtil util = new RCADBUtil();
        Map responseMap = util.changeRCAStatus(Long.parseLong(request.getParameter("rcaId")), request.getParameter("status"));
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * Without notesId the annotation id is -1. collectedTime is parsed as a long and
     * collectedValue as a double before both go to the annotation helper with the graph data.
     */
    public void addGraphAnnotationFromRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " addGraphAnnotationFromRCA API is not supported in this Edition of OpManager");
            return;
        }
        boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
        RCANotesUtil util = new RCANotesUtil();
        String notesId = request.getParameter("notesId");
        long updateNotesId = -1;
        if (notesId != null) {
            updateNotesId = Long.parseLong(notesId);
        }
        Map responseMap = util.addOrUpdateMonitorAnnotation(request.getParameter("graphData"), request.getParameter("notes"),
                Long.parseLong(request.getParameter("collectedTime")), Double.parseDouble(request.getParameter("collectedValue")), isEdit, updateNotesId);
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * notesId is parsed as a long, and monitorType is passed along as the second argument of the
     * delete.
     */
    public void deleteGraphAnnotation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " deleteGraphAnnotation API is not supported in this Edition of OpManager");
            return;
        }
        String notesId = request.getParameter("notesId");
        RCANotesUtil util = new RCANotesUtil();
        Map responseMap = util.deleteGraphAnnotation(Long.parseLong(notesId), request.getParameter("monitorType"));
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(responseMap));
    }

    /**
     * Takes no parameters and returns the RCA property map as JSON.
     */
    public void getRCAProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response, " getRCAProperties API is not supported in this Edition of OpManager");
            return;
        }
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(new RCAUtil().getRCAProperties()));
    }
}
