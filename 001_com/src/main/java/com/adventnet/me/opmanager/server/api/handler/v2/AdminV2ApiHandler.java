/*
 * Serves the version-2 admin API endpoints by extending AdminApiHandler. It covers trap parsers,
 * credential association, failover and URL-monitor listings, notification profiles and templates,
 * mail-server testing and setup, user creation and update, password policy and password
 * assignment, debug logging and custom roles. Each public endpoint reads request parameters,
 * validates them, delegates the work to the inherited util and dbUtil helpers or to static utility
 * singletons, and answers through params.resp.sendResponse. Error replies come from
 * getResponseData with a numeric code, after placeholder values are put into params.resp.prop.
 * User, password and role changes are also pushed on: probes are sent data through
 * GetModuleListener, and NFAEEThreadLocal flags are set on a reporting server.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.MenuTabsUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiClientUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.IntfEventGenerator;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields of its own. It relies on members inherited from AdminApiHandler: util,
 * dbUtil, getResponseData, testNProfile, associateCredential(String, Vector, Vector, ArrayList),
 * getPasswdExErrorCode, getPasswordDOForProbes and updateUserImage.
 */
public class AdminV2ApiHandler extends AdminApiHandler {

    /**
     * Deletes Trap Parser(s) based on Parser ID's from DB
     */
    @Override
    public void deleteTrapParser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A caller holding the bvRestricted permission is refused before any parameter is read, so
        // such a user gets the refusal even when a valid parserID is sent.
        if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        String parserID = request.getParameter("parserID");
        // An absent or whitespace-only parserID is answered with 5003, and the parameter name goes
        // into "params" for the message placeholder.
        if(parserID == null || parserID.trim().equals("")) {
            params.resp.prop.put("params", "parserID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The value is split on commas, so "3,7" asks for parsers 3 and 7 in one call, and "3,,7"
        // passes an empty middle item through. The single boolean result picks one of two reply
        // codes for the whole batch. No status is given for each ID.
        boolean isDeleted = OpManagerTrapParserInfo.getInstance().deleteTrapParserByID(parserID.split(","));
        params.resp.sendResponse(response, isDeleted ? getResponseData(params.resp, 5349) : getResponseData(params.resp, 5350));
    }

    /**
     * Builds two device lists from the comma-separated addedList and removedList parameters. It
     * then calls the inherited four-argument associateCredential for the credential named by
     * selectedKey. That overload appends its outcome to resultList, which is returned as JSON.
     */
    public void associateCredential(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String selectedKey = request.getParameter("selectedKey");
        Vector addedList = new Vector();
        Vector removedList = new Vector();

        String addList = request.getParameter("addedList");
        if(addList!=null && !"".equals(addList)){
            String[] added = addList.split(",");
            for(int i=0;i<added.length;i++){
                // Each added name is checked on its own, and agent-monitored devices are left out
                // of the add list. The remove list gets no such filter, so an agent device can
                // still be removed.
                boolean isAgentDevice= APIUtil.getInstance().isAgentMonitoredDevice(added[i]);
                if(!isAgentDevice){
                    addedList.add(added[i]);
                }
            }
        }
        String removeList = request.getParameter("removedList");
        if(removeList!=null && !"".equals(removeList)){
            String[] removed = removeList.split(",");
            for(int i=0;i<removed.length;i++){
                removedList.add(removed[i]);
            }
        }

        // The same Vector objects are passed on to the association step below. Any entries
        // excludeAPDevices takes out of them therefore never reach associateCredential.
        WLCAPIUtil.getInstance().excludeAPDevices(addedList);
        WLCAPIUtil.getInstance().excludeAPDevices(removedList);

        ArrayList resultList = new ArrayList();
        associateCredential(selectedKey, addedList, removedList, resultList);
        params.resp.sendResponse(response, util.listToJSON(resultList));
    }

    /**
     * Returns the failover details map with one extra "auditDetails" entry holding the audit
     * report for the failover module.
     */
    @Override
    public void listFailOverDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map failOverDtls = util.getFailoverDetails();
        // The module ID is looked up by name with SQL on every call, and its string form is what
        // getAuditReportData receives. The map from getFailoverDetails is changed in place, so it
        // has to be mutable.
        long moduleId = DBQueryUtil.getDataAsLong("SELECT MODULEID FROM OPMModule WHERE MODULENAME='failover'");
        HashMap auditDetails =ReportUtil.getInstance().getAuditReportData(String.valueOf(moduleId), request);
        failOverDtls.put("auditDetails", auditDetails);
        params.resp.sendResponse(response, util.mapToJSON(failOverDtls));
    }

    /**
     * Methods returns a list of URL monitors
     */
    @Override
    public void listURLMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reads the per-request user Properties held in APIThreadLocal. Both flags are unboxed
        // straight to boolean, so they must already be stored as Booleans before this handler
        // runs.
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        // Only authorized users who are not customers get the list. The severity and
        // availPercentage filters may be null and are passed to listURLMonitors as given.
        if (isUserAuthorized && !isCustomer) {
            String severity = request.getParameter("severity");
            String percentage = request.getParameter("availPercentage");
            Map urlMonitors = dbUtil.listURLMonitors(severity, percentage);
            params.resp.sendResponse(response, new JSONObject(urlMonitors).toString());
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.noprivilege")));
        }
    }

    /**
     * Method to validate the sound file to protect from injections
     */
    private boolean validateSoundFile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, boolean isUpdate) {
        // Returns true at once unless profileType is Web Alarm (case-insensitive) and a soundFile
        // is sent. When it returns false it has already written the error reply, so every caller
        // must return at once without sending anything else.
        String soundFile = request.getParameter("soundFile");
        String profileType = request.getParameter("profileType");
        if (profileType != null && profileType.equalsIgnoreCase("Web Alarm") && soundFile != null) {
            try {
                // Backslashes in both directory constants are doubled so that a Windows path still
                // matches itself inside the regex. For example, C:\sounds becomes C:\\sounds,
                // which the pattern reads as a literal backslash.
                String soundsDir = FileConstants.DEFAULT_WEBALARMS_DIR.replace("\\", "\\\\");
                String webAlarmsDir = FileConstants.CUSTOM_WEBALARMS_DIR.replace("\\", "\\\\");
                // The path must begin with one of the two directories. After that comes a name
                // made of letters, digits, dots, hyphens, underscores or spaces, ending in mp3. No
                // slash or backslash is allowed after the prefix, so a file inside a subfolder of
                // either directory is rejected.
                Matcher match = Pattern.compile("^(" + soundsDir + "|" + webAlarmsDir + "){1}[\\p{L}\\p{N}.\\-_ ]+(.mp3){1}$").matcher(soundFile);
                if (!match.matches()) {
                    params.resp.prop.put("param", "soundFile");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = isUpdate ? NmsUtil.GetString("webclient.admin.notification.update.modFailure") : NmsUtil.GetString("webclient.audit.notification.add.failure");
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, message));
                return false;
            }
        }
        return true;
    }

    /**
     * Method for adding a notification profile
     */
    public void addNProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Customer logins are screened first, using the three raw target parameters, before any
        // other work or validation takes place.
        String deviceName = request.getParameter("deviceName");
        String selectedDevices = request.getParameter("selectedDevicesStr");
        String urls = request.getParameter("selectedURLs");
        if(isUnAuthorizedOperationForProfile(deviceName, selectedDevices, urls)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }

        String deviceCategory = request.getParameter("deviceCategory");
        String bvName = request.getParameter("selectedBView");
        String logicalGroup = request.getParameter("selectedLogicalGroup");

        String profileType = request.getParameter("profileType");//added for webalarm type and also validating the soundfile
        List<String> devices = null, urlList = null;

        if (!validateSoundFile(params, request, response, false)) {
            return;
        }
        // Only one source of target devices is used, in this order: deviceCategory, deviceName,
        // selectedBView, selectedLogicalGroup, selectedDevicesStr. When none is given, devices
        // stays null.
        if (deviceCategory != null && !deviceCategory.equals("")) {
            devices = new ArrayList<String>();
            // associatedDeviceList is never filled, so getRemainingDevices always receives an
            // empty map as its second argument.
            Map associatedDeviceList = new HashMap();
            Map deviceList;
            // The category "all" is replaced by the filter value 4 before the lookup. Any other
            // category is passed as given. Only the keys of the resulting map are kept, as device
            // names.
            if ("all".equals(deviceCategory)) {
                deviceList = util.getFilteredDevices(String.valueOf(4));
            } else {
                deviceList = util.getFilteredDevices(deviceCategory);
            }
            deviceList = util.getRemainingDevices(deviceList, associatedDeviceList);
            Iterator itr = deviceList.keySet().iterator();
            while (itr.hasNext()) {
                devices.add((String) itr.next());
            }
            // An empty device list is an error only when the selectedURLs parameter is absent. If
            // URLs were sent, even as an empty string, the profile is still created.
            if (devices.isEmpty() && urls == null) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5379, NmsUtil.GetString("webclient.iphone.category.nodevice")));
                return;
            }
        }else if(deviceName != null){
            // For a customer login isDeviceExists returns true without a lookup, so the
            // unknown-device reply 5051 only reaches other users.
            if(!isDeviceExists(deviceName)) {
                params.resp.prop.put("deviceName", deviceName);
                params.resp.sendResponse(response, getResponseData(params.resp, 5051));
                return;
            }
            devices = new ArrayList<>();
            devices.add(deviceName);
        }else if(bvName != null){
            // The business view's devices are fetched without racks and floors. As with a
            // category, an empty result is refused only when no selectedURLs parameter was sent.
            devices = APIDBUtil.getInstance().getDevicesInBVExcludingRacksAndFloors(bvName);
            if (devices.isEmpty() && urls == null) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5379, NmsUtil.GetString("webclient.iphone.category.nodevice")));
                return;
            }
        }else if(logicalGroup != null){
            // The logical group is first expanded to include its child groups, and devices are
            // then gathered from that whole set of group IDs.
            String groupIds =  LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(logicalGroup);
            devices = LogicalGroupUtil.getInstance().getDeviceListFromMultipleGroups(groupIds);
        }else if(selectedDevices != null && !"".equals(selectedDevices)){
            devices = new ArrayList<>();
            // Plain comma split with no trimming, so "r1, r2" yields "r1" and " r2".
            devices.addAll(Arrays.asList(selectedDevices.split(",")));
        }

        String isBandwidthExceeded = request.getParameter("checkedBandwidthExceeded");

        // Only the text true, after trimming, turns on the bandwidth-exceeded alarm. Any other
        // value leaves the setting as it is.
        if (isBandwidthExceeded != null && !isBandwidthExceeded.trim().equals("") && isBandwidthExceeded.trim().equals("true")) {

            // When checkAndSaveProp returns a non-null value other than true, the setting is saved
            // through updateSystemSettings. The static flag in IntfEventGenerator is also set in
            // memory. A null return skips both steps.
            String propVal=OpManagerServerUtil.checkAndSaveProp("raiseBandwidthExceedAlarm","true");

            if(propVal!=null && !propVal.equalsIgnoreCase("true")){
                    Properties sysProps=new Properties();
                    sysProps.setProperty("raiseBandwidthExceedAlarm", "true");
                    OpManagerServerUtil opmsutil = new OpManagerServerUtil();
                    opmsutil.updateSystemSettings(sysProps, false);
                    IntfEventGenerator.raiseAlarmForBandwithExceed=true;
                }
        }

        // URLs are kept apart from devices because they are associated in a separate call after
        // the criteria are saved.
        if (urls != null && !urls.trim().equals("")) {
            urlList = new ArrayList<>();
            urlList.addAll(Arrays.asList(urls.split(",")));
        }
        // ccAddress is checked only when toAddress is present, so a cc list sent alone is not
        // checked here. Each bad field is answered with 5009, with the field name in "param".
        if (request.getParameter("toAddress") != null) {
            List invalidEmailList = util.getInvalidEmailAddressesAsList(request.getParameter("toAddress"));
            if (!invalidEmailList.isEmpty()) {
                params.resp.prop.put("param", "toAddress");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (request.getParameter("ccAddress") != null) {
                invalidEmailList = util.getInvalidEmailAddressesAsList(request.getParameter("ccAddress"));
                if (!invalidEmailList.isEmpty()) {
                    params.resp.prop.put("param", "ccAddress");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
        // The profile row is written by addNotificationProfile from the raw request. An "error"
        // entry in its result stops the flow before any criteria or association is saved.
        Map result = util.addNotificationProfile(request);
        if (result.get("error") != null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5193, (String) result.get("error")));
            return;
        }
        String profileName = request.getParameter("name");
        // The new profile is found again by PROFILENAME instead of being read from the result map.
        // Its ID is therefore correct only while profile names are unique, since getFirstRow takes
        // whichever matching row comes first.
        DataObject dobj = DataAccess.get("NotificationProfile", new Criteria(new Column("NotificationProfile", "PROFILENAME"), profileName, 0));
        if (dobj.isEmpty()) {
            // When the lookup finds nothing, the helper's "message" is used if it has one;
            // otherwise the generic association-failure text is sent.
            String message = result.get("message") == null ? NmsUtil.GetString("webclient.admin.notification.association.failure") : (String) result.get("message");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5193, message));
            return;
        }
        Row r = dobj.getFirstRow("NotificationProfile");
        // profileID and, below, criteriaID are also set as request attributes so that helpers
        // receiving the request can read them.
        request.setAttribute("profileID", r.get("PROFILEID"));

        String profileID=String.valueOf(r.get("PROFILEID"));
        // Criteria are saved for the resolved devices. The map must hold a Long under criteriaID
        // because of the cast.
        Map savecriteria = new NotificationUtil().saveProfileCriteria(request, profileID, devices);
        request.setAttribute("criteriaID", savecriteria.get("criteriaID"));
        String criteriaID=String.valueOf((Long)savecriteria.get("criteriaID"));

        // Devices and URLs are linked to the same profile and criteria in two calls, both tagged
        // NP_ADD. The URL call happens only when at least one URL was given.
        util.associateNotificationProfile(request, profileID, criteriaID, devices, "NP_ADD");

        if (urlList != null && !urlList.isEmpty()) {
            util.associateNotificationProfile(request, profileID, criteriaID, urlList, "NP_ADD");
        }
        Map resultMap = new HashMap();
        resultMap.put("message", NmsUtil.GetString("webclient.admin.notification.update.adSuccess"));
        resultMap.put("profileId", profileID + "");
        resultMap.put("profileName", r.get("PROFILENAME"));
        MessageProvider msgProvider = MessageProvider.getInstance();
        // Once a profile exists, the help messages tied to adding notifications are hidden. The
        // web-alarm tip is hidden only for Web Alarm profiles.
        msgProvider.hideMessageForAction("NOTIFICATION_ADD");
        msgProvider.hideMessageForAction("NOTIFICATION_ADD1");

        //Hiding help tip message for web alarm profiles
        if ("Web Alarm".equals(profileType)) {
            msgProvider.hideMessageForAction("ALARM_ACTION6");
        }

        // The audit entry uses the success text and the numeric profile ID, and is written after
        // all association steps.
        NotificationUtil.addNPAuditLog(request, NmsUtil.GetString("webclient.admin.notification.update.adSuccess"), new Long(profileID), "NP_ADD");
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * Returns false for every non-customer login. A customer login is blocked unless deviceName is
     * given, the customer is authorised for that device, and neither selectedDevicesStr nor
     * selectedURLs is sent. For example, an authorised deviceName r1 alone passes, but adding
     * selectedURLs blocks it.
     */
    private boolean isUnAuthorizedOperationForProfile(String deviceName, String selectedDevices, String urls) throws Exception {
        return UserUtil.getInstance().isCustomerLogin(util.getUserId()) && (deviceName == null || (!dbUtil.isAuthorised(deviceName) || selectedDevices != null || urls != null));
    }

    /**
     * Customer logins skip the lookup and always get true. For other users the device must have a
     * DataObject from getDeviceDO that is not empty.
     */
    private boolean isDeviceExists(String deviceName) throws Exception{
        if(!UserUtil.getInstance().isCustomerLogin(util.getUserId())) {
            DataObject dataObj = dbUtil.getDeviceDO(deviceName);
            if(dataObj.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method for update a notification profile
     */
    public void updateNProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Uses the same customer screen as addNProfile before profileID is even read.
        String deviceName = request.getParameter("deviceName");
        String selectedDevices = request.getParameter("selectedDevicesStr");
        String urls = request.getParameter("selectedURLs");
        if(isUnAuthorizedOperationForProfile(deviceName, selectedDevices, urls)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }

        String profileID = request.getParameter("profileID");
        // A missing profileID is answered with 5003. An empty or non-numeric one is answered with
        // 5009, so the two cases can be told apart by the caller.
        if (profileID == null) {
            params.resp.prop.put("params", "profileID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if("".equals(profileID) || !util.isNumber(profileID)) {
            params.resp.prop.put("param", "profileID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        if (!validateSoundFile(params, request, response, true)) {
            return;
        }

        // All request parameters are copied into reqProps up front for updateProfile. criteriaID
        // starts as the profile's current criteria.
        Properties reqProps = AgentUtil.getRequestParameters(request);
        long criteriaID = dbUtil.getCriteriaID(Long.valueOf(profileID));

        // When a single device is named, the criteria are looked up under the key
        // deviceName_profileID. For example, device r1 with profile 12 gives "r1_12".
        if (deviceName != null) {
            long criteriaToRemove = criteriaID;
            if(!isDeviceExists(deviceName)) {
                params.resp.prop.put("deviceName", deviceName);
                params.resp.sendResponse(response, getResponseData(params.resp, 5051));
                return;
            }
            criteriaID = CriteriaDBUtil.getInstance().getCriteriaID(deviceName + "_" + profileID);
            // -1 means no criteria exist yet for this device and profile. The whole request is
            // then handed to addNProfile, which writes the reply, and the device's global
            // association with the profile is removed afterwards.
            if (criteriaID == -1L) {
                //for updating profile without associated device
                boolean removeCriteria = false;
                // Decided before addNProfile runs: if the profile has exactly one
                // ProfileAssociation row, the old criteria row is deleted afterwards. A lookup
                // failure leaves removeCriteria false, so nothing is deleted.
                try {
                    removeCriteria = DataAccess.get("ProfileAssociation", new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID, 0)).size("ProfileAssociation") == 1;
                } catch (Exception ignore) {
                }
                addNProfile(params, request, response);
                dbUtil.removeGlobalAssociation(Long.valueOf(profileID), deviceName);
                if (removeCriteria) {
                    DataAccess.delete(new Criteria(new Column("ProfileCriteria", "CRITERIAID"), criteriaToRemove, 0));
                }
                return;
            }
        }
        // Same e-mail checks as in addNProfile. They run before updateProfile, so invalid
        // addresses stop the update before anything is written.
        if (request.getParameter("toAddress") != null) {
            List invalidEmailList = util.getInvalidEmailAddressesAsList(request.getParameter("toAddress"));
            if (!invalidEmailList.isEmpty()) {
                params.resp.prop.put("param", "toAddress");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (request.getParameter("ccAddress") != null) {
                invalidEmailList = util.getInvalidEmailAddressesAsList(request.getParameter("ccAddress"));
                if (!invalidEmailList.isEmpty()) {
                    params.resp.prop.put("param", "ccAddress");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }


        // The profile's own settings are written from reqProps here, before the target device list
        // is rebuilt and the associations are replaced.
        util.updateProfile(Long.valueOf(profileID), reqProps);

        String deviceCategory = request.getParameter("deviceCategory");
        List devices = new ArrayList();

        // On update, "all" matches in any case and maps to the filter value 4. Any other category
        // filters by its own value; otherwise deviceName, then selectedDevicesStr, is used.
        // Business views and logical groups are not read here, so devices may stay empty.
        if ("all".equalsIgnoreCase(deviceCategory)) {
            Map deviceList = util.getFilteredDevices(String.valueOf(4));
            Iterator itr = deviceList.keySet().iterator();
            while (itr.hasNext()) {
                devices.add((String) itr.next());
            }
        } else {
            if (deviceCategory != null) {
                Map deviceList = util.getFilteredDevices(deviceCategory);
                Iterator itr = deviceList.keySet().iterator();
                while (itr.hasNext()) {
                    devices.add((String) itr.next());
                }
            } else if(deviceName != null){
                devices.add(deviceName);
            }else if(selectedDevices != null && !"".equals(selectedDevices)) {
                devices.addAll(Arrays.asList(selectedDevices.split(",")));
            }
        }

        String isBandwidthExceeded = request.getParameter("checkedBandwidthExceeded");

        if (isBandwidthExceeded != null && !isBandwidthExceeded.trim().equals("") && isBandwidthExceeded.trim().equals("true")) {

            String propVal=OpManagerServerUtil.checkAndSaveProp("raiseBandwidthExceedAlarm","true");

            if(propVal!=null && !propVal.equalsIgnoreCase("true")){
                Properties sysProps=new Properties();
                sysProps.setProperty("raiseBandwidthExceedAlarm", "true");
                OpManagerServerUtil opmsutil = new OpManagerServerUtil();
                opmsutil.updateSystemSettings(sysProps, false);
                IntfEventGenerator.raiseAlarmForBandwithExceed=true;
            }
        }

        // A criteriaID of -1 is passed as null instead of an ID. The ID returned in the output map
        // replaces the local value for the association steps below.
        Map output = new NotificationUtil().saveProfileCriteria(request, profileID, criteriaID == -1 ? null : Long.valueOf(criteriaID), devices);
        criteriaID = ((Long) output.get("criteriaID")).longValue();
        // URLs are appended only after the criteria are saved. They are associated with the
        // profile but are not part of the device list stored in the criteria.
        if (urls != null && !"".equals(urls)) {
            devices.addAll(Arrays.asList(urls.split(",")));
        }
        OpManagerLogger.printLog(1, "NotificationProfile updateNProfile devices to be associated: " + devices);
        // Existing associations for this profile and criteria are deleted first, so the new list
        // replaces the old one instead of adding to it.
        util.deleteExistingNPAssociationOnUpdate(profileID, criteriaID + "");
        util.associateNotificationProfile(request, profileID, criteriaID + "", devices, "NP_UPDATE");
        NotificationUtil.addNPAuditLog(request, NmsUtil.GetString("webclient.admin.notification.update.modSuccess"), new Long(profileID), "NP_UPDATE");
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.admin.notification.update.modSuccess")));
    }

    /**
     * Method for sending test mail
     * @param params Admin Api Params
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void testMail(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The saved primary and secondary settings are read from the static map under the keys 1
        // and 2. They supply the stored password when checkPassword is true.
        Map mailServerDetails= NmsUtil.mailServerDetailsHash;  //Mailsettings details hashtable in nmsutil
        boolean isSecondary=false;
        boolean checkPassword = false;
        Properties reqProps = new Properties();
        Properties mailServerProps = new Properties();
        // Only multipart requests are handled. Any other request is answered with 5003, listing
        // every name in parameter.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        String secureMode="",mailPassword=null;
        String keyPwd="";
        String [] parameter = {"servername", "serverport", "requiresauth", "mailusername", "emailid", "timeout"};
        SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(request);
        if(isMultipart){
            List missingerrList = new ArrayList();
            List invaliderrList = new ArrayList();
            // Fields are read through SecurityRequestWrapper. mailpassword, securemode,
            // checkPassword and isSecondary are handled on their own, and every other field is
            // copied into reqProps unchanged. requiresauth is read without a null check below, so
            // it must be among the fields.
            for (Enumeration<String> reqparams = secRequest.getParameterNames(); reqparams.hasMoreElements();) {
                String fieldName = reqparams.nextElement();
                String fieldValue = secRequest.getParameter(fieldName);
                if(fieldName.equalsIgnoreCase("mailpassword")){
                    mailPassword=fieldValue;

                }else if(fieldName.equalsIgnoreCase("securemode")){
                    secureMode=fieldValue;
                    reqProps.setProperty("securemode", secureMode);

                }else if(fieldName.equalsIgnoreCase("checkPassword")){
                    String chkPass = fieldValue;
                    // Only true or false, in any case, are accepted; any other value leaves
                    // checkPassword false.
                    if(chkPass!=null && (chkPass.equalsIgnoreCase("true") || chkPass.equalsIgnoreCase("false"))){
                        checkPassword=Boolean.valueOf(chkPass);
                    }
                }else if(fieldName.equalsIgnoreCase("isSecondary")){
                    isSecondary = Boolean.valueOf(fieldValue);
                    reqProps.setProperty("isSecondary", fieldValue);
                }else{
                    reqProps.setProperty(fieldName, fieldValue);
                }
            }
            // isSecondary chooses the stored settings of slot 2 rather than slot 1.
            if(isSecondary){
                mailServerProps = (Properties)mailServerDetails.get(2);
            }else{
                mailServerProps = (Properties)mailServerDetails.get(1);
            }
            // requiresauth=on without a mailusername field is answered with 5003, naming
            // mailusername.
            if(reqProps.getProperty("requiresauth").equals("on") && reqProps.getProperty("mailusername")==null){
                params.resp.prop.put("params", "mailusername");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            // When no password is sent and none is stored, an empty password is used. Otherwise
            // checkPassword decides: true takes the stored password, false takes the one sent. For
            // example, an empty password sent, a stored one present and checkPassword false gives
            // an empty password.
            if((mailPassword == null || mailPassword.isEmpty()) && (mailServerProps == null || mailServerProps.getProperty("mailpassword") == null)){
                    reqProps.setProperty("mailpassword", "");
            }else{
                if(checkPassword){
                    String pass = mailServerProps.getProperty("mailpassword");
                    reqProps.setProperty("mailpassword", pass);
                }else{
                    reqProps.setProperty("mailpassword", mailPassword);
                }
            }

            // testMail reports back through reqProps itself: a "failure" key marks failure and
            // "success" may hold the success text. The same Properties object is therefore read
            // after the call.
            util.testMail(reqProps);
            if(reqProps.getProperty("failure")!=null){
                // getErrorCodeAndRes may retry the test. A responseCode of 200 means a retry
                // succeeded, and that is sent as a success, not as an error.
                Map<String, String> resultMap = getErrorCodeAndRes(reqProps); //To check the mailsettings according to the given credentials
                int responseCode = Integer.parseInt(resultMap.get("responseCode"));
                if(responseCode == 200){
                    params.resp.sendResponse(response, params.resp.generateResponse(resultMap.get("responseMessage")));
                }
                else{
                    params.resp.sendResponse(response, params.resp.getErrorResponse(responseCode, resultMap.get("responseMessage")));
                }
            }else{
                params.resp.sendResponse(response, params.resp.generateResponse(reqProps.getProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess"))));
            }
        }else{
            params.resp.prop.put("params", util.getListAsString(Arrays.asList(parameter)));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    /**
     * Turns a failed test into a response code and message, retrying at most once. The errorCode
     * left in reqProps, defaulting to 5000, picks the path: 5452 retries after importing the
     * server certificate; 5451 or 5447, including 5447 in errorCodeAddtnl, retries with TLS forced
     * on; otherwise a retry happens only when the mailserver.retry.once system property is true.
     */
    private Map<String, String> getErrorCodeAndRes(Properties reqProps) {
        Map<String, String> returnMap = new HashMap<String, String>();
        int errorcode = 5000;
        if (reqProps.getProperty("errorCode") != null) {
            errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
            // errorCode is removed so that a retry's own code, if any, can be read on its own
            // afterwards.
            reqProps.remove("errorCode");
        }
        if (errorcode == 5452) {
            // If the certificate import fails, or the retry still has no "success", control falls
            // through to the end and returns 5452 with the current failure text.
            if (util.importCertificate(reqProps.getProperty("servername"), reqProps.getProperty("serverport"))) {
                OpManagerLogger.printLog(1,"MailserverSettings TestMail - Retrying after Certificate import");
                util.testMail(reqProps);
                if (reqProps.getProperty("success") != null) {
                    returnMap.put("responseCode", "200");
                    returnMap.put("responseMessage", reqProps.getProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess")));
                    return returnMap;
                }
            }
        } else if (errorcode == 5451 || "5447".equals(reqProps.getProperty("errorCodeAddtnl", "")) || errorcode == 5447) {
            String tlsMode = reqProps.getProperty("tlsMode");
            String securemode = reqProps.getProperty("securemode");
            // If TLS or SSL was already on, no retry is made and 5453 is returned. The message
            // names TLS when tlsMode is on and SSL otherwise. Both properties are compared
            // directly, so both must be present.
            if (tlsMode.equals("on") || securemode.equals("on")) {
                returnMap.put("responseCode", "5453");
                returnMap.put("responseMessage", MessageFormat.format(NmsUtil.GetString("webclient.mailserver.securemode.failed"), (tlsMode.equals("on") ? "TLS" : "SSL")));
                return returnMap;
            }
            // TLS is forced on and the timeout is capped at 10, so 30 becomes 10 while 5 stays 5.
            // The timeout must parse as an integer.
            reqProps.setProperty("tlsMode", "on");
            int timeout = Integer.parseInt(reqProps.getProperty("timeout"));
            if (timeout <= 10) {
                reqProps.setProperty("timeout", timeout + "");
            } else {
                reqProps.setProperty("timeout", "10");
            }
            OpManagerLogger.printLog(1,"MailserverSettings TestMail - Retrying after secure connection auto changes");
            // The old failure is cleared before the retry, so only the retry's outcome is read
            // afterwards.
            reqProps.remove("failure");
            util.testMail(reqProps);
            errorcode = 5000;
            // A success after forcing TLS is still answered with code 5000 and the tlsrequired
            // text, not as a plain success. The caller sends it as an error response.
            if (reqProps.getProperty("success") != null) {
                returnMap.put("responseCode", "5000");
                returnMap.put("responseMessage", NmsUtil.GetString("webclient.mailserver.tlsrequired"));
                return returnMap;
            } else if (reqProps.getProperty("errorCode") != null) {
                errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
            }
        } else if ("true".equals(System.getProperty("mailserver.retry.once"))) {
            OpManagerLogger.printLog(1,"MailserverSettings TestMail - Retrying as mailserver.retry.once property is true");
            util.testMail(reqProps);
            errorcode = 5000;
            if (reqProps.getProperty("success") != null) {
                returnMap.put("responseCode", "200");
                returnMap.put("responseMessage", reqProps.getProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess")));
                return returnMap;
            } else if (reqProps.getProperty("errorCode") != null) {
                errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
            }
        }
        // Reached whenever no retry succeeded. It returns the latest error code with whatever
        // failure text reqProps holds at that point.
        returnMap.put("responseCode", errorcode + "");
        returnMap.put("responseMessage", reqProps.getProperty("failure"));
        return returnMap;
    }

    /**
     * Sets the request attribute isTemplate to true and then runs the inherited testNProfile with
     * that attribute in place.
     */
    public void testNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("isTemplate", "true");
        testNProfile(params, request, response);
    }

    /**
     * Creates a template through the same addNotificationProfile helper used for profiles. The
     * isTemplate attribute must be set before the call. The helper's result map is returned as
     * JSON whatever it contains, errors included.
     */
    public void addNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("isTemplate", "true");
        Map resultMap = util.addNotificationProfile(request);
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * profileID is parsed with Long.parseLong, so it must be present and numeric. On a collector
     * server, the central user ID taken from the request replaces the local one for the ownership
     * check in isNotificationTemplateValid.
     */
    public void getNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long templateId = Long.parseLong(request.getParameter("profileID"));
        Long userID = APIUtil.getInstance().getUserId();
        if(NFAEEUtil.getInstance().isCollectorServer())  {
            userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
        }

        if(!NotificationUtil.isNotificationTemplateValid(templateId, userID)){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return ;
        }
        Map resultMap = util.getNotificationTemplate(templateId);
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * Same ownership check as getNotificationTemplate. After it, Run Program and Web Alarm
     * templates need an extra admin check before updateNotificationTemplate runs.
     */
    public void updateNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long templateId = Long.parseLong(request.getParameter("profileID"));
        Long userID = APIUtil.getInstance().getUserId();
        if(NFAEEUtil.getInstance().isCollectorServer())  {
            userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
        }
        if(!NotificationUtil.isNotificationTemplateValid(templateId, userID)){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return ;
        }
        Long templateUserID = NotificationUtil.getNotificationTemplateUserID(templateId);
        // Run Program templates are refused only when neither the caller nor the template's owner
        // holds adminAccess. Either one holding it is enough.
        if("Run Program".equalsIgnoreCase(request.getParameter("profileType")) && ((!ITOMAAAUtil.checkUserPermission(userID, "adminAccess") && (!ITOMAAAUtil.checkUserPermission(templateUserID, "adminAccess"))))){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return ;
        }
        // Web Alarm templates are refused under the same no-admin condition, but only when
        // selectedRoleIds differs from the literal text []. selectedRoleIds is compared directly,
        // so it must be sent.
        if("Web Alarm".equalsIgnoreCase(request.getParameter("profileType")) && ((!ITOMAAAUtil.checkUserPermission(userID, "adminAccess") && (!ITOMAAAUtil.checkUserPermission(templateUserID, "adminAccess")))) && !request.getParameter("selectedRoleIds").equals("[]")){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return ;
        }
        Map resultMap = util.updateNotificationTemplate(request);
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * The list is fetched for the profileType value and the effective user ID. On a collector
     * server that ID is the central user ID.
     */
    public void listNotificationTemplates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String templateActionType = request.getParameter("profileType");
        Long userID = APIUtil.getInstance().getUserId();
        if(NFAEEUtil.getInstance().isCollectorServer())  {
            userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
        }
        List resultMap = util.getNotificationTemplateList(templateActionType, userID);
        params.resp.sendResponse(response, util.listToJSON(resultMap));
    }

    /**
     * Same ownership check as getNotificationTemplate. The user name passed to the delete comes
     * from getUserNameForNFACollectorReq for this request.
     */
    public void deleteNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long templateId = Long.parseLong(request.getParameter("profileID"));
        Long userID = APIUtil.getInstance().getUserId();
        if(NFAEEUtil.getInstance().isCollectorServer())  {
            userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
        }
        if(!NotificationUtil.isNotificationTemplateValid(templateId, userID)){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return ;
        }
        Map resultMap = util.deleteNotificationTemplate(templateId, util.getUserNameForNFACollectorReq(request));
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * IDs are split on commas with no ownership check here. The effective user ID is passed to
     * deleteBulkNotificationTemplates instead. profileIDs must be sent.
     */
    public void deleteBulkNotificationTemplates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String profileIDs = request.getParameter("profileIDs");
        Long userID = APIUtil.getInstance().getUserId();
        if(NFAEEUtil.getInstance().isCollectorServer())  {
            userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
        }
        Map resultMap = util.deleteBulkNotificationTemplates(profileIDs.split(","), userID, util.getUserNameForNFACollectorReq(request));
        params.resp.sendResponse(response, util.mapToJSON(resultMap));
    }

    /**
     * Method for updaing the mailserver settings
     */
    public void ConfigureMailServerSettings(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{

        // Only multipart requests are handled. Others are answered with 5003, listing all four
        // names in parameter.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        boolean checkPassword = false;
        boolean isSecondary = false;
        Properties props=new Properties();
        String secureMode="";
        String keyPwd="";
        String mailPassword=null,fromEmailId=null;
        String [] parameter = {"mailservername", "mailserverport", "emailid", "timeout"};
        SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(request);
        if(isMultipart){
            List missingerrList = new ArrayList();
            List invaliderrList = new ArrayList();
            // Each field is checked as it is copied into props. Empty values go to missingerrList
            // and bad addresses go to invaliderrList. Both lists are reported only after the loop,
            // so one reply can name every bad field.
            for (Enumeration<String> reqparams = secRequest.getParameterNames(); reqparams.hasMoreElements();) {
                String fieldName = reqparams.nextElement();
                String fieldValue = secRequest.getParameter(fieldName);
                if(fieldName.equalsIgnoreCase("mailpassword")){
                    // The password is held back, not copied into props, until the stored settings
                    // for the chosen slot have been looked at below.
                    mailPassword=fieldValue==null?"":fieldValue;

                }else if(fieldName.equalsIgnoreCase("securemode")){
                    secureMode=fieldValue;
                    props.setProperty("securemode", secureMode);

                }else if(fieldName.equalsIgnoreCase("checkPassword")){

                    // Only true or false, in any case, are accepted; any other value leaves
                    // checkPassword false.
                    if(fieldValue.equalsIgnoreCase("true") ||  fieldValue.equalsIgnoreCase("false")){

                        checkPassword=Boolean.valueOf(fieldValue);
                    }
                }else if(fieldName.equalsIgnoreCase("isSecondary")){
                    // isSecondary selects slot 2 below. It is not copied into props itself.
                    isSecondary = Boolean.valueOf(fieldValue);
                }else if(fieldName.equalsIgnoreCase("emailid")){
                    String toEmailId = fieldValue;
                    if(!toEmailId.trim().equals("")){
                        String[] toIds = toEmailId.split(",");
                        for(String eId : toIds){
                            if(!util.validateEmail(eId.trim())){
                                invaliderrList.add("emailid");
                            }
                        }
                    }else{
                        missingerrList.add("emailid");
                    }
                    props.setProperty(fieldName, fieldValue.trim());
                }else{
                   //To check for blank values for Mail Settings
                   if(fieldName.matches("mailservername|mailserverport|timeout")){
                        // Server name, port and timeout must not be empty. An empty value is
                        // reported as missing but is still put into props.
                        if(fieldValue.equals("")){
                            missingerrList.add(fieldName);
                        }
                   }else if(fieldName.equals("tlsMode")){
                       // tlsMode is normalised so that any value other than on becomes off.
                       fieldValue = (fieldValue.equals("on")) ? "on" : "off";
                   }else if(fieldName.equals("fromemailid")){
                       // A blank fromemailid falls back to notificationMailId from the rebranding
                       // properties, and the result must still pass validateEmail.
                       if(fieldValue.trim().equals("")){
                           Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
                           fieldValue = rebrandProps.getProperty("notificationMailId");
                       }
                       fromEmailId = fieldValue;
                       if(!util.validateEmail(fromEmailId.trim())){
                            invaliderrList.add("fromemailid");
                       }
                   }
                   props.setProperty(fieldName, fieldValue.trim());
                }
            }
            // Required names that never appeared in the request are added to the missing list
            // here. An absent field and an empty field therefore both lead to 5003.
            for(String p:parameter ){
                if(props.getProperty(p)==null){
                        missingerrList.add(p);
                    }
                }
            if(!missingerrList.isEmpty()){
                params.resp.prop.put("params",util.getListAsString(missingerrList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            // Invalid addresses are reported only after missing fields, so a request with both
            // kinds of fault gets the 5003 reply.
            if(!invaliderrList.isEmpty()){
                params.resp.prop.put("param",util.getListAsString(invaliderrList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            /*Needed mailpassword when updating primary(or) secondary without updating password
             *so we used hashtable mailsettings details. */
            Map mailServerDetails= NmsUtil.mailServerDetailsHash;  //Mailsettings details hashtable in nmsutil
            Properties mailServerProps = new Properties();
            // settingsId 1 or 2 tells updateMailServerSettings which slot to write. The same
            // slot's stored properties supply the existing password.
            if(isSecondary){
                   mailServerProps = (Properties)mailServerDetails.get(2);
                   props.setProperty("settingsId", "2");
               }else{
                   mailServerProps = (Properties)mailServerDetails.get(1);
                   props.setProperty("settingsId", "1");
            }

            /*if:  no mail password is given and the stored settings have none
             *then:  add password empty
             *else: add the stored password when checkPassword is set, otherwise the one from the request
            */
            if((mailPassword == null || mailPassword.isEmpty()) && (mailServerProps == null || mailServerProps.getProperty("mailpassword") == null)){
                props.setProperty("mailpassword", "");
            }else{
                if(checkPassword){
                    String pass = mailServerProps.getProperty("mailpassword");
                    props.setProperty("mailpassword", pass);
               }else{
                    props.setProperty("mailpassword", mailPassword);
               }
            }
            // A false result stops here with 5182, before any in-memory copy or plugin setting is
            // refreshed.
            if(!RelationalMailServer.getInstance().updateMailServerSettings(props)){
                  params.resp.sendResponse(response, getResponseData(params.resp, 5182));
                  return;
            }
            // After saving, the settings are reloaded into NmsUtil, then into the startup handler,
            // then into the plugin SMTP settings. A plugin failure is only printed and does not
            // change the reply.
            NmsUtil.loadMailServerSettings();
            StartupHandlerUtil.getInstance().updateMailServerSettings();
            try{
                PluginUtil ptUtil = new PluginUtil();
                ptUtil.updateSMTPSettings();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // Only the primary slot writes fromEmailId into the rebranding file as
            // notificationMailId. Saving the secondary slot leaves that file unchanged.
            if(isSecondary == false) {
                Properties brandPropsToWrite = new Properties();
                brandPropsToWrite.setProperty("notificationMailId", fromEmailId);
                RebrandingUtil.getInstance().updateRebrandFile(brandPropsToWrite);
            }
            //Test the connection when a secure mode is enabled
            if(secureMode.equals("on") || "on".equals(props.getProperty("tlsMode"))) {
                util.testMailServerConnection(isSecondary);
            }
            params.resp.sendResponse(response, getResponseData(params.resp, 3012));
        }else{
            params.resp.prop.put("params",util.getListAsString(Arrays.asList(parameter)));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }

    /**
     * This methods adds a OpManager user
     */
    public void addUser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Two ways to pass: when either NmsUtil.isNetFlow flag is set, a privileged API key is
        // enough; otherwise the caller must be an admin user. A caller for whom isROAdmin is true
        // is refused even then.
        String apiKey = request.getParameter("apiKey");
        if(((NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && UserUtil.getInstance().isUserPrivileged(apiKey)) || UserUtil.getInstance().isAdminUser()) {
            if(UserUtil.getInstance().isROAdmin(util.getUserId())){
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            // The private overload returns a code instead of writing a reply. It may first put
            // placeholder values into params.resp.prop, which getResponseData then uses.
            int respCode = addUser(params, request);
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        } else {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        }
    }

    /**
     * Validates the request, creates the account, then carries the new user into business views,
     * device rights, user properties, contact details, probes and the audit log. Returns 3006 on
     * success or an error code. Any exception is logged, audited as a failure and mapped to 5161,
     * so steps completed before it stay done.
     */
    private int addUser(APIRequestParams params, HttpServletRequest request) {
            String[] customers = null;
            List cusList = null;
            String MSPRole = null;
            String userName = request.getParameter("userName");
            String privilegeId = request.getParameter("privilege");
        try {

            String password = request.getParameter("password");
            String domainName = request.getParameter("domainName");
            String emailId = request.getParameter("emailId");
            String authMethod = request.getParameter("authentication");
            String timeZone = request.getParameter("tZone");

            // Authentication defaults to local, which is the only method that requires a password
            // parameter.
            if(authMethod == null) {
                authMethod = "local";
            }

            // Missing parameters are collected first and answered with 5003. Only after that are
            // empty values checked and answered with 5006, so one reply never mixes the two kinds.
            Vector errList = new Vector();
            if(userName==null) {
                errList.add("userName");
            }
            if(emailId==null) {
                errList.add("emailId");
            }
            if(authMethod.equals("local") && password==null){
                errList.add("password");
            }
            if(privilegeId==null) {
                errList.add("privilege");
            }
            if(timeZone==null) {
                errList.add("tZone");
            }
            if(!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                return 5003;
            }

            if(userName.equals("")){
                errList.add("userName");
            }

            if(emailId.equals("")) {
                errList.add("emailId");
            }
            if(authMethod.equals("local") && password.equals("")) {
                errList.add("password");
            }
            if(!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                return 5006;
            }
            // userName may have at most 50 characters. param1 and param2 carry the field name and
            // the limit for the message.
            if(userName.length() > 50) {
                params.resp.prop.put("param1", "userName");
                params.resp.prop.put("param2", "50");
                return 5008;
            }
            // userName must start with a letter, digit, $ or _, and may then also contain - + .
            // and @. For example, "ops.admin@x" passes, while "-ops" is refused with 5444.
            if(!Pattern.compile("^[a-zA-Z0-9$_]([a-zA-Z0-9$_\\-+.@]*)$").matcher(userName).matches()) {
                return 5444;
            }
            // An address without @ gets 5009 before the fuller validateEmail check. That check
            // gets 5007, with a character list in param1 and the field name in param2.
            if(emailId.indexOf("@") == -1) {
                params.resp.prop.put("param", "emailId");
                return 5009;
            }
            if(!util.validateEmail(emailId)){
                params.resp.prop.put("param1", "\\/:*?\"<>|%#&");
                params.resp.prop.put("param2", "emailId");
                return 5007;
            }
            // A given domainName must match a known domain, compared in upper case; otherwise 5166
            // is returned.
            if(domainName != null && !WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName.toUpperCase())) {
                return 5166;
            }
            List<String> restrictionPrivileges = new ArrayList<>();
            Long privilege  =  Long.parseLong(privilegeId);
            // The password policy is checked only when a password was sent. -1 means valid, and
            // any other value is returned as the error code. For 5433 the policy's minimum and
            // maximum lengths are attached as placeholders.
            if (password != null && !"".equals(password)) {
                int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(userName, password);
                if (isPasswordValidCode != -1) {
                    if(isPasswordValidCode == 5433){
                        Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
                        int minLength = (Integer) policyDetails.get("minLength");
                        int maxLength = (Integer) policyDetails.get("maxLength");
                        params.resp.prop.put("param", minLength);
                        params.resp.prop.put("param1", maxLength);
                    }
                    return isPasswordValidCode;
                }
            }
            // The domain defaults to the literal NULL. Domain and RADIUS users get a random
            // password from getSecureRandomKey, which replaces any password sent, after the policy
            // check above. RADIUS users also get the domain RADIUS.
            domainName = domainName == null ? "NULL" : domainName.toUpperCase();
            if(authMethod.equals("domain")){
                password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            }
            else if(authMethod.equals("radius")){
                password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
                domainName = "RADIUS";
            }
            request.setAttribute("domainName", domainName);
            Map moduleMap = null;
            String modules = request.getParameter("modulesAllowed");
            JSONObject modulesAllowed = null;
            // modulesAllowed is optional JSON. getModuleMap receives null when it is absent or
            // empty.
            if(modules != null && !modules.isEmpty()) {
            	modulesAllowed = new JSONObject(modules);
            }
            moduleMap = UserUtil.getInstance().getModuleMap(modulesAllowed);

            // The caller's user ID and the requested module map decide through isAllowedToAdd
            // whether this caller may add such a user.
            if (!UserUtil.getInstance().isAllowedToAdd(util.getUserId(), moduleMap)) {
                return 5050;
            }
            Properties userProps = new Properties();
            // When NmsUtil.isMSPEdition is set and the server role is 1, customerList must be
            // sent. userType becomes Customer for non-custom roles whose names start with
            // Customer, and MSP for all others.
            if (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) {
                customers = request.getParameter("customerList").split(",");
                cusList = Arrays.asList(customers);
                MSPRole = ITOMAAAUtil.getRoleName(privilege);
                String userType = "MSP";
                if(MSPRole.startsWith("Customer") && !ITOMAAAUtil.isCustomRole(MSPRole)){
                    userType = "Customer";
                }
                userProps.setProperty("userType", userType);
            }
            // A user with the same name in the same domain already exists, so 5164 is returned
            // with the name as a placeholder.
            if (MickeyLiteUtil.getUserId(userName,domainName)!=null){
                params.resp.prop.put("userName", userName);
                return 5164;
            }
            Vector group = new Vector();
            String bViews = request.getParameter("bvName");
            String bvNames = "";
            // Each comma-separated view name gets "iew.netmap" appended and is kept only if that
            // map name exists. For example, "Core_bv" becomes "Core_bview.netmap". When none
            // survive, 5165 is returned. Surviving names are joined with trailing commas and make
            // the user bvRestricted.
            if (bViews != null) {
                String arr[] = bViews.split(",");
                Vector<String> mapNames = ((MapAPI) NmsUtil.getAPI("MapAPI")).getMapNames();
                for (String mapName : arr) {
                    mapName = mapName + "iew.netmap";
                    if (mapNames.contains(mapName)) {
                        group.addElement(mapName);
                        bvNames = bvNames + mapName + ",";
                    }
                }
                if (group.isEmpty()) {
                    params.resp.prop.put("bvName", bViews);
                    return 5165;
                }
            }
            if (!bvNames.isEmpty()) {
                restrictionPrivileges.add("bvRestricted");
            }

            // The license check with 19 runs after all validation but before anything is written,
            // so a refusal leaves no partial user.
            if (!LicenseFrameWorkAPI.getInstance().isAllowed(19)) {
                return 5162;
            }

            String ncmDevices = request.getParameter("ncmdevices");
            String ncmtags = request.getParameter("ncmtags");
            String ncmDeviceGroups = request.getParameter("ncmdevicegroups");
            String ncmallDevices = request.getParameter("ncmallDevices");
            ArrayList ncmPrivileges = new ArrayList();
            ncmPrivileges.add("Administrator");

            // Device-rights privileges start as Administrator. If any narrower scope is sent
            // (ncmallDevices other than true, or devices, groups or tags), Administrator is
            // dropped and the role name is used instead. An Administrator role becomes
            // ncmRestricted, which is also added to restrictionPrivileges.
            if (!((ncmallDevices == null || "".equals(ncmallDevices) || "true".equalsIgnoreCase(ncmallDevices)) && (ncmDevices == null || "".equals(ncmDevices)) && (ncmDeviceGroups == null || "".equals(ncmDeviceGroups)) && (ncmtags == null || "".equals(ncmtags)))) {
                ncmPrivileges.remove("Administrator");
                String roleName = ITOMAAAUtil.getRoleName(privilege);
                if (roleName != null && roleName.equals("Administrator")) {
                    restrictionPrivileges.add("ncmRestricted");
                    ncmPrivileges.add("ncmRestricted");
                } else {
                    ncmPrivileges.add(roleName);
                }
            }

            // userProps gathers what constructAddUserDO needs. group holds the privilege ID, and
            // restrictionPrivileges holds the list built above.
            userProps.setProperty("userName", userName);
            userProps.setProperty("password", password);
            if (authMethod.equals("domain") || authMethod.equals("radius")) {
                userProps.setProperty("domain", domainName);
            }
            userProps.setProperty("authMeth", authMethod);
            userProps.put("group",privilege);
            userProps.put("restrictionPrivileges", restrictionPrivileges);
            // Without fwaresources the resource filter defaults to the text 1=1, and fwaCollId is
            // read only on an admin server. raMode defaults to 0.
            if(request.getParameter("fwaresources")!=null && !"".equals(request.getParameter("fwaresources"))) {
            	userProps.setProperty("fwaResources",request.getParameter("fwaresources"));
                if(StartUPUtil.getInstance().isAdminServer()) userProps.setProperty("fwaCollId",request.getParameter("fwaCollId"));
            }else{
                userProps.setProperty("fwaResources","1=1");
            }
            userProps.setProperty("raMode",request.getParameter("raMode") != null ? request.getParameter("raMode"):"0");
            DataObject obj = MickeyLiteUtil.constructAddUserDO(userProps);
            Long userId = null;
            String apiKey = null;
            // The time-zone row and the module rows are appended to the same DataObject before
            // createUserAccount, so they are written together with the user.
            if (obj != null) {
                String tZone = request.getParameter("tZone");
                Row userTZoneRow = new Row("User_TZone");
                userTZoneRow.set("ZONE_ID", tZone);
                userTZoneRow.set("USER_ID", obj.getFirstValue("AaaUser", "USER_ID"));
                obj.addRow(userTZoneRow);
                if(moduleMap != null) {
                    String roleName = ITOMAAAUtil.getRoleName(privilege);
                    // Operator and Administrator roles get enableAPMModule true and all other
                    // roles false. This replaces any value that came from modulesAllowed.
                    if (roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) {
                        moduleMap.put("enableAPMModule", "true");
                    } else {
                        moduleMap.put("enableAPMModule", "false");
                    }
                    obj.append(UserUtil.getInstance().updateUserModuleMap(obj.getFirstValue("AaaUser", "USER_ID"), moduleMap));
                }
                try{
                    // A PasswordException is turned into a response code by getPasswdExErrorCode
                    // and ends the method before any later step.
                    AuthUtil.createUserAccount(obj);
                } catch(PasswordException pe){
                    OpManagerLogger.printErr(1,"OpManager API:: Password Exception occured while Creating User Account : ",pe);
                    int errorCode = getPasswdExErrorCode(pe.getMessage());
                    return errorCode;
                }
                Row loginRow = obj.getFirstRow("AaaLogin");
                // The new user ID is read back from the AaaLogin row that account creation filled
                // in.
                userId = (Long) loginRow.get("USER_ID");
                // Customer mappings are written only when NmsUtil.isMSPCentral is set, using the
                // list parsed from customerList.
                if(NmsUtil.isMSPCentral){
                    updateCustomerForUser(userId,cusList);
                }
                // An API key is requested for the user ID found in the user-password table by name
                // and domain.
                apiKey = new APIKeyGenerator().checkAndGenerateApiKey(OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(userName,domainName), -1L);
                try {
                    Long loginId = (Long) loginRow.get("LOGIN_ID");
                    String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
                    Properties prop = util.getUserDetailsForKey(request.getParameter("apiKey"));
                    // updatedBy is the USERNAME of the API-key owner, or a single space when the
                    // key lookup returns null.
                    String updatedBy = (prop != null) ? prop.getProperty("USERNAME") : " ";

                    // Only one device-rights call is made, in this order of priority: explicit
                    // devices, device groups, tags, or none of them. Errors in this try block are
                    // only printed and do not fail the user creation.
                    if (ncmDevices != null && !"".equals(ncmDevices)) {
                        RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, ncmDevices, ncmPrivileges, updatedBy, ipAddress);
                    } else if(ncmDeviceGroups != null && !"".equals(ncmDeviceGroups))
                    {
                        RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, true, ncmDeviceGroups, null, ncmPrivileges, updatedBy, ipAddress);
                    }
                    else if (ncmtags != null && !"".equals(ncmtags)) {
                        RESTApiQueryUtil.getInstance().addTagtoUser(loginId, ncmtags);
                    } else {
                        RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, null, ncmPrivileges, updatedBy, ipAddress);
                    }
                    String approvalAdmins = request.getParameter("approvalAdminList");
                    // approvalAdminList is a comma list of numeric user IDs. A non-numeric entry
                    // throws inside this try block and is only printed.
                    if (approvalAdmins != null && !"".equals(approvalAdmins)) {
                        String[] admins = approvalAdmins.split(",");
                        Long[] authorityUsers = new Long[admins.length];
                        int i = 0;
                        for (String str : admins) {
                            authorityUsers[i] = Long.valueOf(str);
                            i++;
                        }
                        RESTApiQueryUtil.getInstance().updateApprovalUser(loginId, authorityUsers);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map userMap = new HashMap<>();
                // User properties from addNFAUserProperties are added only when setNFADeviceIds
                // found at least one group parameter.
                if (setNFADeviceIds(userMap, request)) {
                    userMap.put("userId", userId);
                    userMap.put("group", privilege);
                    userMap.put("operation", "add");
                    userMap.put("userName", userName);
                    userMap.put("tZone",tZone);
                    UserUtil.getInstance().addNFAUserProperties(obj, userMap);
                }
            }


            // Business views are linked when bvName was sent. Otherwise, when AppManagerAuthUtil
            // reports its module installed, Operator and Administrator users are registered
            // through AppManagerRequestUtil with role USERS or ADMIN.
            if (bViews != null) {
                BusinessViewUtil.getInstance().associateBVToUser(bvNames, userName, domainName);
            } else if (AppManagerAuthUtil.isAppManagerInstalled()) {
                String roleName = ITOMAAAUtil.getRoleName(privilege);
                if (roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) {
                    Properties prop = new Properties();
                    prop.setProperty("role", roleName.equalsIgnoreCase("Operator") ? "USERS" : "ADMIN");
                    prop.setProperty("username", OpManagerUtil.getInstance().getUserNameWithDomainName(userName, domainName));
                    prop.setProperty("mailid", emailId);
                    AppManagerRequestUtil.addModifyUserDetails(prop);
                }
            }
            // The in-memory user details are refreshed before reports, license counts and contact
            // info are handled for the new user.
            WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
            //favourite reports - for new users
            ReportUtil.addFavReportsToNewUser(userName,domainName);
            LicenseQueryUtil.pushLicenceModuleCountToNOC();
            util.addUserContactInfo(request);

            // Prepares the user's background-image folder under the /apiclient/ember/ path.
            String apiclientFolderPath = "/apiclient/ember/";
            ApiClientUtil.checkAndCreateBgImageFolder(userName, apiclientFolderPath);
            String eId = request.getParameter("emailId");
            String phoneNo = request.getParameter("landLine");
            String mobileNo = request.getParameter("mobileNo");

            // Missing phone numbers become empty strings. smsId and twitterId are always stored
            // empty for a new user.
            Properties contactProps = new Properties();
            contactProps.setProperty("emailId", eId);
            if(phoneNo != null) {
                contactProps.setProperty("landLine", phoneNo);
            }else {
                contactProps.setProperty("landLine", "");
            }
            if(mobileNo != null) {
                contactProps.setProperty("mobileNo", mobileNo);
            }else {
                contactProps.setProperty("mobileNo", "");
            }
            contactProps.setProperty("smsId", "");
            contactProps.setProperty("twitterId", "");

            UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
            uciUtil.modifyLoginDetails(userName, domainName, contactProps);
            // A user image is saved only when the request is multipart.
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if(isMultipart) {
                updateUserImage(String.valueOf(userId), request);
            }
            // Resets the session flag ISUSER_COUNT_EXCEEDED to false after a user has been added.
            request.getSession().setAttribute("ISUSER_COUNT_EXCEEDED", "false");

            // On a reporting server, sendConf and ApplyConfTo=userMgmt are set in the thread-local
            // together with the new user's role list, for code that reads NFAEEThreadLocal later
            // in the request.
            if(NFAEEUtil.getInstance().isReportingServer()) {
                NFAEEThreadLocal.setVal("NFADECSRoleNamesList",UserUtil.getInstance().getRoleListForUser(userId));
                NFAEEThreadLocal.setVal("sendConf","true");
                NFAEEThreadLocal.setVal("ApplyConfTo", "userMgmt");
            }
            // Success is audited with the user name and privilege ID, and the NetFlow
            // user-management hint is hidden when either NmsUtil.isNetFlow flag is set.
            AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.success"), userName, privilege), 3, "webclient.audit.adduser");
            if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
                MessageProvider.getInstance().hideMessageForAction("NFA_Devices_Configure_User_Management_users");
            }
            if (AppManagerAuthUtil.isAppManagerInstalled()) {
                AppManagerRequestUtil.syncAPMUser(userId, userName, password, domainName);
            }
            // For product 4 in context 1, or MSP edition with server role 1, the new user is
            // pushed to probes. dataMap carries the user DataObject, privileges, approval admins,
            // contact details, probe selection and image, and is sent as ADD.
            if ((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1)) {
                DataObject userDO = UserUtil.getInstance().getUserDOForProbes(obj, userId);
                com.me.opmanager.extranet.remote.communication.fw.DataObject eeDO = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                Map<String, Object> dataMap = new HashMap();
                dataMap.put("userDO", userDO);
                dataMap.put("privilege", privilege);
                dataMap.put("restrictionPrivileges", restrictionPrivileges);
                dataMap.put("approvalAdminList", request.getParameter("approvalAdminList"));
                dataMap.put("contactProps", contactProps);
                List<String>  selectedProbes = new ArrayList<>();
	            if (NmsUtil.isMSPEdition) {
	               // On the MSP edition, roles starting with MSP get probeLoginOpt -1 and all
	               // others get 1. The probe list comes from the customer mapping.
	               userProps.put("probeLoginOpt", MSPRole.startsWith("MSP") ? -1 : 1);
	               dataMap.put("customerList", cusList);
	               String probes = CustomerHandler.getInstance().getProbeListForUser(userId);
                   if(probes != null && !probes.isEmpty()) {
                       selectedProbes = Arrays.asList(probes.split(","));
                   }
	            }else{
	            	// Elsewhere probeLoginOpt defaults to 0, and selectedProbes is a JSON array of
	            	// numeric probe IDs given as strings. The option row and one
	            	// LoginSelectedProbe row per probe are written in a single add.
	            	String probeLoginOpt = request.getParameter("probeLoginOpt");
	            	probeLoginOpt = probeLoginOpt == null ? "0" : probeLoginOpt;
	            	userProps.put("probeLoginOpt",Integer.parseInt(probeLoginOpt));
                    String selectedProbesValue = request.getParameter("selectedProbes");
	            	JSONArray selectedProbesArray = new JSONArray();
	            	if(selectedProbesValue != null && !selectedProbesValue.isEmpty()){
		                selectedProbesArray = new JSONArray(selectedProbesValue);
		            }
			        selectedProbes = new ArrayList<>();
			        DataObject probeConfDO = DataAccess.constructDataObject();
			        Row probeLoginOptRow = new Row("AaaUserProperty");
			        probeLoginOptRow.set("USER_ID", userId);
			        probeLoginOptRow.set("PROP_NAME", "PROBE_LOGIN_OPT");
			        probeLoginOptRow.set("PROP_VALUE", probeLoginOpt);
			        probeConfDO.addRow(probeLoginOptRow);
		            for(int i=0; i<selectedProbesArray.length(); i++){
		                selectedProbes.add(selectedProbesArray.getString(i)); 
		                Row probeRow = new Row("LoginSelectedProbe");
		                probeRow.set("USER_ID", userId);
		                probeRow.set("PROBE_ID", Long.valueOf(selectedProbesArray.getString(i)));
		                probeConfDO.addRow(probeRow);
		            }
		            DataAccess.add(probeConfDO);
	            }
	            userProps.put("selectedProbes", selectedProbes);
                dataMap.put("userProps", userProps);
                dataMap.put("userImage", UserUtil.getInstance().getUserImageMap(userId.toString()));

                if (ncmDeviceGroups != null && !"".equals(ncmDeviceGroups)) {
                    dataMap.put("ncmDeviceGroups", ncmDeviceGroups);
                }
                eeDO.setObjectData(userDO);
                OpManagerLogger.printLog(4, "Sending add request to probes for the user ::::" + userName);
                GetModuleListener.getInstance().sendData("ADD", dataMap, 400, null, 1);
            }
            return 3006;
        }catch (Exception ex) {
            OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
            AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.failure"), userName, privilegeId), 1, "webclient.audit.adduser");
            return 5161;
        }
    }

    /**
     * Replaces a user's customer mappings: every UserToCustomerMap row for the user is deleted,
     * then one row per customer is added in a single add. Entries must be numeric strings, so
     * ["3","8"] gives two rows. A DataAccessException is only printed.
     */
    public void updateCustomerForUser(long userId,List<String> cusList){
        try{
             DataObject obj = DataAccess.constructDataObject();
            Criteria condition = new Criteria(new Column("UserToCustomerMap", "USERID"), Long.valueOf(userId), 0);
                DataAccess.delete(condition);
                for (String customer : cusList) {
                long cusId = Long.valueOf(customer);
                 Row mapEntry = new Row("UserToCustomerMap");
                    mapEntry.set("CUSTOMERID", Long.valueOf(cusId));
                    mapEntry.set("USERID", Long.valueOf(userId));
                    obj.addRow(mapEntry);
                }
                DataAccess.add(obj);
        }catch(DataAccessException e){
                e.printStackTrace();
            }
        }
    /**
     * This methode is used to set group List for User based on ids to NFA Users
     */
    public boolean setNFADeviceIds(Map userMap, HttpServletRequest request) {
        // Copies the user's group selections into userMap and reports whether any were found. ID
        // parameters win: if any ID list is non-empty, only the non-empty ones are copied under
        // the *IdList keys and true is returned. For example, DevGroupId=5 with IPGroup=core
        // stores only DevGrpIdList=5. Otherwise name lists are copied, and the result is true only
        // if at least one is non-empty.
        boolean deviceDetails = false;
        String devGrpListId = request.getParameter("DevGroupId");
        String IPGrpListId = request.getParameter("IPGroupId");
        String InfGrpListId = request.getParameter("InterfaceGroupId");
        String APGrpListId = request.getParameter("accessPointGroupId");
        String SSIDGrpListId = request.getParameter("SSIDGroupId");
        if (StringUtils.isEmpty(devGrpListId) && StringUtils.isEmpty(IPGrpListId) && StringUtils.isEmpty(InfGrpListId) && StringUtils.isEmpty(APGrpListId) && StringUtils.isEmpty(SSIDGrpListId)) {
            String devGrpList = request.getParameter("DevGroup");
            String IPGrpList = request.getParameter("IPGroup");
            String InfGrpList = request.getParameter("InterfaceGroup");
            String APGrpList = request.getParameter("accessPointGroup");
            String SSIDGrpList = request.getParameter("SSIDGroup");
            if ((devGrpList == null || devGrpList.equals("")) && (IPGrpList == null || IPGrpList.equals("")) && (InfGrpList == null || InfGrpList.equals("")) && (APGrpList == null || APGrpList.equals("")) && (SSIDGrpList == null || SSIDGrpList.equals("")))
                return false;
            if (devGrpList != null && !devGrpList.equals("")) {
                userMap.put("devGrpList", devGrpList);
                deviceDetails = true;
            }
            if (IPGrpList != null && !IPGrpList.equals("")) {
                userMap.put("IPGrpList", IPGrpList);
                deviceDetails = true;
            }

            if (InfGrpList != null && !InfGrpList.equals("")) {
                userMap.put("InfGrpList", InfGrpList);
                deviceDetails = true;
            }
            if (APGrpList != null && !APGrpList.equals("")) {
                userMap.put("apGrpList", APGrpList);
                deviceDetails = true;
            }
            if (SSIDGrpList != null && !SSIDGrpList.equals("")) {
                userMap.put("SSIDGrpList", SSIDGrpList);
                deviceDetails = true;
            }
            return deviceDetails;
        }
        if(!StringUtils.isEmpty(devGrpListId))
            userMap.put("DevGrpIdList", devGrpListId);
        if(!StringUtils.isEmpty(IPGrpListId))
            userMap.put("IPGrpIdList", IPGrpListId);
        if(!StringUtils.isEmpty(InfGrpListId))
            userMap.put("InfGrpIdList", InfGrpListId);
        if(!StringUtils.isEmpty(APGrpListId))
            userMap.put("apGrpIdList", APGrpListId);
        if(!StringUtils.isEmpty(SSIDGrpListId))
            userMap.put("SSIDGrpIdList", SSIDGrpListId);
        return true;

    }

    /**
     * This methods update existing OpManager user configuration
     */
    public void updateUserConfiguration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Only a privileged API key gets past this test. Customer logins and callers for whom
        // isROAdmin is true are then refused. Keys that are not privileged fall through to the
        // 5050 reply at the end.
        String apiKey = request.getParameter("apiKey");
        Long userID = util.getUserId();
        if(UserUtil.getInstance().isUserPrivileged(apiKey))
        {
            if(UserUtil.getInstance().isCustomerLogin(userID.longValue())){
            params.resp.sendResponse(response, getResponseData(params.resp,5050));
                return;
            }
            if(UserUtil.getInstance().isROAdmin(userID)){
                params.resp.sendResponse(response, getResponseData(params.resp,5050));
                return;
            }
            String[] customers = null;
            List cusList = null;
            String username = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String allDevices = request.getParameter("allDevices");
            String privilegeId = request.getParameter("privilege");
            String userId = request.getParameter("userId");
            List errList = new ArrayList();
            // The target may be named by userName or by userId. userName is reported missing only
            // when both are absent.
            if (username == null && userId == null) {
                errList.add("userName");
            }
            if (privilegeId == null) {
                errList.add("privilege");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            // An explicitly empty userName is refused with 5009. The name must then match the same
            // pattern used by addUser.
            if("".equals(username)){
                params.resp.prop.put("param", "userName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (!Pattern.compile("^[a-zA-Z0-9$_]([a-zA-Z0-9$_\\-+.@]*)$").matcher(username).matches()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5444));
                return;
            }
            // A domainName that is absent, or the text null, is mapped to the stored literal NULL.
            if (domainName == null || domainName.equals("null")) {
                domainName = "NULL";
            }
            String [] updatedViews = null;
            Long privilege  =  Long.parseLong(privilegeId);
            // bvName is split into view names, each with "iew.netmap" appended and joined with
            // trailing commas. Unlike in addUser, the names are not checked against existing maps
            // here.
            if (request.getParameter("bvName") != null) {
                updatedViews = request.getParameter("bvName").split(",");
            }
            if(updatedViews == null) {
                updatedViews = new String[0];
            }
            String bvs = "";
            for (String bview : updatedViews) {
                bvs = bvs + bview + "iew.netmap,";
            }
            Long user = null;
            Long loginId = null;
            // Without userId, the user and login IDs are looked up by name and domain. With
            // userId, the name, domain and login ID are loaded from the stored user and replace
            // the request values.
            if (userId == null) {
                user = MickeyLiteUtil.getUserId(username, domainName);
                if (user == null) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5166, NmsUtil.GetString("webclient.login.forgotpass.nouser")));
                    return;
                }
                loginId = MickeyLiteUtil.getLoginId(username, domainName);
                userId = String.valueOf(user);
            }
            else {
                user = Long.valueOf(userId);
                Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(userId);
                username = userProps.getProperty("USERNAME");
                domainName = userProps.getProperty("DOMAINNAME");
                loginId = Long.valueOf(userProps.getProperty("LOGIN_ID"));
            }

            List<String> restrictionPrivileges = new ArrayList<>(2);
	    Map userMap = new HashMap<>();
            String MSPRole = null;
            String userType = null;
			// On the MSP edition with server role 1, customerList must be sent. The user type is
			// rewritten at once and recorded in userMap for the probe push.
			if (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) {
                customers = request.getParameter("customerList").split(",");
                cusList=Arrays.asList(customers);
	            MSPRole = ITOMAAAUtil.getRoleName(privilege);
	            userType = "MSP";
                if(MSPRole.equals("Administrator") || MSPRole.equals("Operator")){
                    userType = "MSP";
                }else if(MSPRole.startsWith("Customer") && !ITOMAAAUtil.isCustomRole(MSPRole)){
                    userType = "Customer";
                }
	            UserUtil.getInstance().updateMSPUserTypeRow(Long.valueOf(userId), userType);
	            userMap.put("userType",userType);
			}
	// For product 4 or 1 in context 2, a central user cannot be edited here, and the reply carries
	// the centraluseredit text.
	if ((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1) && FrameworkUtil.getProductContext() == 2 && UserUtil.getInstance().isCentralUser(user)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
                return;
            }else{
	            String modules = request.getParameter("modulesAllowed");
                // Both entries come from userIdcache. A caller without all modules enabled may
                // neither send modulesAllowed nor edit a user for whom isUserAuthorized is true.
                OpManagerAPICache currentUser = (OpManagerAPICache) OpManagerCache.getInstance().get("userIdcache", userID,true);
                OpManagerAPICache updatedUser = (OpManagerAPICache) OpManagerCache.getInstance().get("userIdcache", user, true);
                if (!currentUser.isAllModulesEnabled()) {
                    if (modules != null || updatedUser.isUserAuthorized()) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                if (!bvs.isEmpty()) {
                    restrictionPrivileges.add("bvRestricted");
                }
                String password = request.getParameter("password");
                if (password == null) {
                    password = request.getParameter("password");
                }
                // A new password is first checked against the policy. When changePassword
                // succeeds, the password DataObject is stored in userMap for probes and the user's
                // sessions are logged out. A PasswordException ends the request with its mapped
                // code. POLICY_CHANGE_ALERT is removed once the change has been tried.
                if (password != null && !"".equals(password)) {
                int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(username, password);
                if (isPasswordValidCode != -1) {
                    if (isPasswordValidCode == 5433) {
                        Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
                        int minLength = (Integer) policyDetails.get("minLength");
                        int maxLength = (Integer) policyDetails.get("maxLength");
                        params.resp.prop.put("param", minLength);
                        params.resp.prop.put("param1", maxLength);
                    }
                    params.resp.sendResponse(response, getResponseData(params.resp, isPasswordValidCode));
                    return;
                }
                    try {
                        boolean status = MickeyLiteUtil.changePassword(username, domainName, password);
                        if (status) {
                            userMap.put("passwordUpdateDO", getPasswordDOForProbes(username, domainName));
                            UserUtil.getInstance().logoutPassChangedUser(request, userId);
                        }
                    } catch (PasswordException pe) {
                        OpManagerLogger.printErr(1, "OpManager API:: Password Exception occured while changing password : ", pe);
                        int errorCode = getPasswdExErrorCode(pe.getMessage());
                        params.resp.sendResponse(response, getResponseData(params.resp, errorCode));
                        return;
                    }
                UserUtil.getInstance().removeUserProperty(user, "POLICY_CHANGE_ALERT");
            }
                    // userMap collects what the user-property writer and the probe push need. The
                    // operation is modify, and the target's ID is used, not the caller's.
                    String tZone = request.getParameter("tZone");

		    userMap.put("operation", "modify");
	            userMap.put("userName", username);
                    userMap.put("userId", user);
                    userMap.put("tZone",tZone);
                    userMap.put("group",privilege);


                    String ncmDevices = request.getParameter("ncmdevices");
                    String ncmDeviceGroups = request.getParameter("ncmdevicegroups");
                    String ncmtags = request.getParameter("ncmtags");
                    String ncmallDevices = request.getParameter("ncmallDevices");
                    ArrayList ncmPrivileges = new ArrayList();
                    ncmPrivileges.add("Administrator");

                    // Same scope rules as in addUser. Any narrower scope replaces Administrator
                    // with the role name, and an Administrator role turns into ncmRestricted.
                    if(!( (ncmallDevices ==null || "".equals(ncmallDevices) || "true".equalsIgnoreCase(ncmallDevices)) && (ncmDevices == null || "".equals(ncmDevices)) && (ncmDeviceGroups == null || "".equals(ncmDeviceGroups)) && (ncmtags==null||"".equals(ncmtags))) )
                    {
                        ncmPrivileges.remove("Administrator");
                        String roleName=ITOMAAAUtil.getRoleName(privilege);
                        if(roleName!=null && roleName.equals("Administrator"))
                        {
                            restrictionPrivileges.add("ncmRestricted");
                            ncmPrivileges.add("ncmRestricted");
                        }
                        else
                        {
                            ncmPrivileges.add(roleName);
                        }
                    }

                    UserUtil.getInstance().getRoleListForUser(user);
                    // updateUserRole writes the new privilege with the restriction list rebuilt in
                    // this request. Restrictions are only bvRestricted and ncmRestricted, as
                    // computed here.
                    UserUtil.getInstance().updateUserRole(user.longValue(), privilege, restrictionPrivileges, userType);
		    userMap.put("newRole", ITOMAAAUtil.getRoleName(privilege));
		    userMap.put("restrictionPrivileges", restrictionPrivileges);
                    try{
                        String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
                        // updatedBy comes from the request principal here, whereas addUser takes
                        // it from the API-key owner.
                        String updatedBy = request.getUserPrincipal().getName();

                        if (ncmDevices != null && !"".equals(ncmDevices)) {
                            RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, ncmDevices, ncmPrivileges, updatedBy, ipAddress);
                        } else if(ncmDeviceGroups != null && !"".equals(ncmDeviceGroups))
                        {
                            RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, true, ncmDeviceGroups, null, ncmPrivileges, updatedBy, ipAddress);
                        }
                        else if (ncmtags != null && !"".equals(ncmtags)) {
                            RESTApiQueryUtil.getInstance().addTagtoUser(loginId, ncmtags);
                        } else {
                            RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, null, ncmPrivileges, updatedBy, ipAddress);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
	           //Mapper Related Updates
	           String fwaResources = request.getParameter("fwaresources");
	           // Fills userMap with the group lists. Unlike in addUser, its boolean result is not
	           // checked before the user properties are written below.
	           setNFADeviceIds(userMap, request);
	            // On an admin server only the collector ID is updated; elsewhere the firewall
	            // resources are updated. Without fwaresources the resources reset to 1=1.
	            if(fwaResources!=null && !"".equals(fwaResources))
                    {
	        	if(StartUPUtil.getInstance().isAdminServer()) {
                    UserUtil.getInstance().updateFwaColIdForUser(request.getParameter("fwaCollId"), user);
                }else{
                    UserUtil.getInstance().updateFirewallResourcesForUser(fwaResources, user);
                }
	            }
	            else{
                    UserUtil.getInstance().updateFirewallResourcesForUser("1=1", user);
                }

                    if(request.getParameter("raMode")!=null && !"".equals(request.getParameter("raMode"))){
                        UserUtil.getInstance().updateFwaRAMode(request.getParameter("raMode"), user);
                    }
                    // A fresh DataObject is filled from userMap by addNFAUserProperties and then
                    // written with DataAccess.update.
                    DataObject obj=DataAccess.constructDataObject();
	            UserUtil.getInstance().addNFAUserProperties(obj, userMap);
                    DataAccess.update(obj);
                    // allDevices=true writes false to the BV-user row, and any other value writes
                    // true.
                    if (allDevices != null && allDevices.equals("true")) {
                        UserUtil.getInstance().setBVUserRow(user, "false");
                    } else {
                        UserUtil.getInstance().setBVUserRow(user, "true");
                    }

                    // Every business view is removed from the login first, then the requested ones
                    // are linked. With views, the user is deleted through AppManagerRequestUtil.
                    // Without views, Operator and Administrator users are added or modified there,
                    // and other roles are deleted.
                    BusinessViewUtil.getInstance().removeBVFromUser(null, loginId);
                    if (updatedViews.length > 0) {
                        BusinessViewUtil.getInstance().associateBVToUser(bvs, loginId);
                        if (AppManagerAuthUtil.isAppManagerInstalled()) {
                            AppManagerRequestUtil.deleteUser(OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
                        }
                    }
                    else if (AppManagerAuthUtil.isAppManagerInstalled()) {
                        String roleName = ITOMAAAUtil.getRoleName(privilege);
                        if (roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) {
                            Properties prop = new Properties();
                            prop.setProperty("role", roleName.equalsIgnoreCase("Operator") ? "USERS" : "ADMIN");
                            prop.setProperty("username", OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
                            prop.setProperty("mailid", request.getParameter("emailId"));
                            AppManagerRequestUtil.addModifyUserDetails(prop);
                        } else  {
                            AppManagerRequestUtil.deleteUser(OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
                        }
                    }

                    String emailId = request.getParameter("emailId");
                    String phoneNo = request.getParameter("landLine");
                    String mobileNo = request.getParameter("mobileNo");

                    // Unlike in addUser, the contact properties also carry the numeric userId.
                    Properties contactProps = new Properties();
                    contactProps.setProperty("emailId", emailId);
                    contactProps.setProperty("userId", String.valueOf(user));
                    if (phoneNo != null) {
                        contactProps.setProperty("landLine", phoneNo);
                    } else {
                        contactProps.setProperty("landLine", "");
                    }
                    if (mobileNo != null) {
                        contactProps.setProperty("mobileNo", mobileNo);
                    } else {
                        contactProps.setProperty("mobileNo", "");
                    }
                    contactProps.setProperty("smsId", "");
                    contactProps.setProperty("twitterId", "");
                    UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
                    uciUtil.modifyLoginDetails(username, domainName, contactProps);
                    WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
                    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                    if (isMultipart) {
                        updateUserImage(userId, request);
                    }
                    // Same probe-push condition as in addUser, sent as UPDATE. userMap travels
                    // inside dataMap, and it holds any password DataObject stored above.
                    if ((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1)) {
                        Map<String, Object> dataMap = new HashMap();
                        dataMap.put("contactProps", contactProps);
                        dataMap.put("userImage", UserUtil.getInstance().getUserImageMap(userId.toString()));
                        userMap.put("userName", username);
                        dataMap.put("userMap", userMap);
                        List<String> selectedProbes = null;
                        if (ncmDeviceGroups != null && !"".equals(ncmDeviceGroups)) {
                            dataMap.put("ncmDeviceGroups", ncmDeviceGroups);
                        }
                        if (NmsUtil.isMSPEdition) {
                            userMap.put("probeLoginOpt", MSPRole.startsWith("MSP") ? -1 : 1);
                            String probes = CustomerHandler.getInstance().getProbeListForUser(Long.valueOf(userId));
                            if(probes != null && !probes.isEmpty()) {
                                selectedProbes = Arrays.asList(probes.split(","));
                            }
                        } else {
                            String probeLoginOpt = request.getParameter("probeLoginOpt");
                            probeLoginOpt = probeLoginOpt == null ? "0" : probeLoginOpt;
                            userMap.put("probeLoginOpt", Integer.valueOf(probeLoginOpt));
                            String selectedProbesValue = request.getParameter("selectedProbes");
                            JSONArray selectedProbesArray = new JSONArray();
                            if (selectedProbesValue != null && !selectedProbesValue.isEmpty()) {
                                selectedProbesArray = new JSONArray(selectedProbesValue);
                            }
                            selectedProbes = new ArrayList<>();
                            DataObject probeConfDO = DataAccess.constructDataObject();
                            Row probeLoginOptRow = new Row("AaaUserProperty");
                            probeLoginOptRow.set("USER_ID", userId);
                            probeLoginOptRow.set("PROP_NAME", "PROBE_LOGIN_OPT");
                            probeLoginOptRow.set("PROP_VALUE", probeLoginOpt);
                            // The probe login option row is written with updateBlindly. Old
                            // LoginSelectedProbe rows are deleted before the new ones are written
                            // in the same update.
                            probeConfDO.updateBlindly(probeLoginOptRow);
                            for (int i = 0; i < selectedProbesArray.length(); i++) {
                                selectedProbes.add(selectedProbesArray.getString(i));
                                Row probeRow = new Row("LoginSelectedProbe");
                                probeRow.set("USER_ID", userId);
                                probeRow.set("PROBE_ID", Long.valueOf(selectedProbesArray.getString(i)));
                                probeConfDO.addRow(probeRow);
                            }
                            DataAccess.delete(new Criteria(Column.getColumn("LoginSelectedProbe", "USER_ID"), userId, 0));
                            DataAccess.update(probeConfDO);
                        }
                        userMap.put("selectedProbes", selectedProbes);
                        OpManagerLogger.printLog(4, "Sending update request to probes for the user ::::" + username);
                        GetModuleListener.getInstance().sendData("UPDATE", dataMap, 400, null, 1);
                    }
                 if(NFAEEUtil.getInstance().isReportingServer())
                 {
                    NFAEEThreadLocal.setVal("NFADECSRoleNamesList",UserUtil.getInstance().getRoleListForUser(user));
                    NFAEEThreadLocal.setVal("sendConf","true");
                    NFAEEThreadLocal.setVal("ApplyConfTo", "userMgmt");
                 }
                // MenuTabsUtil is told about the change. Modules are rewritten only when
                // modulesAllowed was sent, with enableAPMModule set by role as in addUser.
                MenuTabsUtil.getInstance().userUpdated(Long.parseLong(userId));
                Map moduleMap = null;
                JSONObject modulesAllowed = null;
                if(modules != null && !modules.isEmpty()) {
                    modulesAllowed = new JSONObject(modules);
                    moduleMap = UserUtil.getInstance().getModuleMap(modulesAllowed);
                    String roleName = ITOMAAAUtil.getRoleName(privilege);
                    if (roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) {
                        moduleMap.put("enableAPMModule", "true");
                    } else {
                        moduleMap.put("enableAPMModule", "false");
                    }
                    MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(Long.valueOf(Long.parseLong(userId)), moduleMap));
                }
                 AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.modifyuserprofile.succes"), username, privilege), 3, "webclient.audit.modifyuser");
                 if(AppManagerAuthUtil.isAppManagerInstalled()){
                     // password here is null when no new password was sent in this request.
                     AppManagerRequestUtil.updateAPMUserSyncStatus(userID, username, password, domainName);
                }
                 params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
                 return;
            }
        }
        // Reached only when the API key is not privileged; every other path has already replied
        // and returned.
        params.resp.sendResponse(response, getResponseData(params.resp,5050));
    }

    /**
     * To List the profile which are associated with the given device.
     * @throws java.lang.Exception
     */
    public void getProfileList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // deviceName is passed through as given, and the map built by getProfileListForReport is
        // returned as JSON.
        params.resp.sendResponse(response, util.mapToJSON(NotificationHandler.getInstance().getProfileListForReport(request.getParameter("deviceName"))));
    }

    /**
     * This methods creates or updates password policy
     */
    public void addOrUpdatePasswordPolicy(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String length = request.getParameter("minLength");
        String preventReuseFor = request.getParameter("preventReuseFor");
        String isComplexPwd = request.getParameter("isComplexPwd");

        String loginRestriction = request.getParameter("loginRestriction");
        String badAttempt = request.getParameter("badAttempt");
        String lockPeriod = request.getParameter("lockPeriod");

        String loginName_indepndt = request.getParameter("loginName_indepndt");
        // The isComplexPwd value sent is overwritten with true, so the policy is always saved with
        // complexity turned on.
        isComplexPwd = "true";
        ArrayList errList = new ArrayList();
        if(length == null){
            errList.add("minLength");
        }
        if(preventReuseFor == null){
            errList.add("preventReuseFor");
        }
        if(isComplexPwd == null){
            errList.add("isComplexPwd");
        }
        if(loginRestriction == null){
            errList.add("loginRestriction");
        }
        // badAttempt and lockPeriod are required only when loginRestriction parses as true. Any
        // other text counts as false.
        if(Boolean.parseBoolean(loginRestriction)) {
            if (badAttempt == null) {
                errList.add("badAttempt");
            }
            if (lockPeriod == null) {
                errList.add("lockPeriod");
            }
        }
        if(loginName_indepndt == null){
            errList.add("loginName_indepndt");
        }
        if(!errList.isEmpty()){
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // StringUtils.isNumeric accepts only digits and refuses an empty string. Negative or
        // decimal values therefore fail with 5009.
        if(!StringUtils.isNumeric(length)){
            errList.add("minLength");
        }
        if(!StringUtils.isNumeric(preventReuseFor)){
            errList.add("preventReuseFor");
        }
        if(Boolean.parseBoolean(loginRestriction)){
            if(!StringUtils.isNumeric(badAttempt)){
                errList.add("badAttempt");
            }
            if(!StringUtils.isNumeric(lockPeriod)){
                errList.add("lockPeriod");
            }
        }
        if(!errList.isEmpty()){
            params.resp.prop.put("param", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // badAttempt and lockPeriod are passed as strings and may be null when loginRestriction is
        // off.
        Boolean isUpdated = PasswordPolicyUtil.getInstance().addOrUpdatePasswordPolicy(Integer.parseInt(length), Integer.parseInt(preventReuseFor), Boolean.parseBoolean(isComplexPwd), Boolean.parseBoolean(loginRestriction), badAttempt, lockPeriod, Boolean.parseBoolean(loginName_indepndt));

        // Both outcomes are audited and both reply through generateResponse, so success and
        // failure differ only in the message text.
        if(!isUpdated){
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.passwordpolicy.settings")).longValue()), NmsUtil.GetString("webclient.settings.passwordpolicy.failed"), 1, null);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.settings.passwordpolicy.failed")));
        }
        else{
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.passwordpolicy.settings")).longValue()), NmsUtil.GetString("webclient.settings.passwordpolicy.success"), 3, null);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.settings.passwordpolicy.success")));
        }

    }
    /**
     * This methods gets password policy
     */
    public void getPasswordPolicy(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The policy map is copied so that the removals below do not change the map returned by
        // getPasswordPolicy.
        Map passwordPolicyDetails = new HashMap(PasswordPolicyUtil.getInstance().getPasswordPolicy());
        if(!UserUtil.getInstance().isAdminUser()){
            passwordPolicyDetails.remove("preventReuseFor");
            passwordPolicyDetails.remove("lockPeriod");
            passwordPolicyDetails.remove("badAttempt");
            passwordPolicyDetails.remove("loginRestriction");
        }
        params.resp.sendResponse(response, util.mapToJSON(passwordPolicyDetails));
    }

    /**
     * This methods updates Debug Logging settings
     */
    public void updateDebugLoggingSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only admin users may change debug logging. This refusal returns before the try block, so
        // it writes no audit entry.
        if(!UserUtil.getInstance().isAdminUser()){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        Properties auditProps = new Properties();

        String auditDesc = "";
        try {
            // auditProps is written in the finally block, so both success and failure paths inside
            // the try are audited.
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.updatesyssettings") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);

            // Every DebugLoggingSettings row is loaded once. Only the six listed log names are
            // looked at, each only if its parameter is sent as JSON with status and
            // enableDuration.
            DataObject dObj = DataAccess.get("DebugLoggingSettings", (Criteria) null);
            String[] logNames = {"SNMPLOG", "SNMPV3LOG", "WMILOG", "CLILOG", "DEBUGPRINTS", "HTTPClientLOG"};
            for (String logName : logNames) {
                if (request.getParameter(logName) != null) {
                    JSONObject logDetails = new JSONObject(request.getParameter(logName));
                    String status = (String) logDetails.get(("status"));
                    // Each log name sent must already have a row, since the row is used without a
                    // null check.
                    Row logRow = dObj.getRow("DebugLoggingSettings", new Criteria(new Column("DebugLoggingSettings", "LOG_NAME"), logName, 0));
                    String previousStatus = (String) logRow.get("STATUS");
                    Long previousDays = (Long) logRow.get("ENABLE_DURATION");
                    long days = Long.parseLong((String) logDetails.get("enableDuration"));
                    logRow.set("STATUS", status);
                    // The disable time is reset only when logging is being turned on or its
                    // duration changes. For example, 2 days at time T gives DISABLE_TIME T +
                    // 2×86,400,000 = T + 172,800,000 ms.
                    if ("true".equals(status) && (!"true".equals(previousStatus) || previousDays != days)) {
                        logRow.set("ENABLE_DURATION", days);
                        logRow.set("DISABLE_TIME", System.currentTimeMillis() + days * 24 * 60 * 60 * 1000);
                    }
                    dObj.updateRow(logRow);
                    // The in-memory systemSettingsProps copy is updated for each log before the
                    // database write.
                    OpManagerServerUtil.systemSettingsProps.put(logName, status);
                    auditDesc += logDetails.toString() + ";";
                }
            }
            // One update writes all changed rows. updateDebugLoggingToLoggers then applies the
            // settings to the loggers.
            DataAccess.update(dObj);
            new OpManagerServerUtil();
            OpManagerServerUtil.updateDebugLoggingToLoggers();
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.systemsettings") + " :: " + auditDesc + NmsUtil.GetString("UpdatedSuccessFully"));
            auditProps.put("LEVEL", 3);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
        } catch (Exception ex) {
            ex.printStackTrace();
            auditProps.put("DESCRIPTION", "Exception while changing debug logging settings");
            auditProps.put("LEVEL", 1);
            params.resp.sendResponse(response, params.resp.getErrorResponse(1, NmsUtil.GetString("snap.error.message")));
            return;
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /**
     * This method assigns new password to a desired user other than current user
     */
    public void assignNewPassword(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    // The caller is looked up from apiKey, and the returned properties must exist since USERID and
    // USERNAME are read from them. A missing USERID becomes -1.
    String apiKey = request.getParameter("apiKey");
    Properties userprops = util.getUserDetailsForKey(apiKey);
    Long userID = Long.valueOf(userprops.getProperty("USERID","-1"));
    String  userName = request.getParameter("userName");
    String newPwd =request.getParameter("newPwd");

        // Allowed only for a privileged key held by a caller who is neither a customer nor
        // read-only by isROAdmin. The super admin's user name can never be the target.
        if(UserUtil.getInstance().isUserPrivileged(apiKey) && !UserUtil.getInstance().isCustomerLogin(userID.longValue()) && !ITOMAAAUtil.getSuperAdminUserName().equals(userName) && !UserUtil.getInstance().isROAdmin(userID)){
            Long assignToUser = null;
            try{
                // The target is resolved before parameters are validated, and a lookup failure is
                // answered with 5442.
                assignToUser = AuthUtil.getUserId(userName);
            }catch(DataAccessException dae){
                params.resp.sendResponse(response, getResponseData(params.resp, 5442));
                return;
            }
            // For product 4 or 1 in context 2, a central target user cannot be changed here.
            if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1) && FrameworkUtil.getProductContext() == 2 && UserUtil.getInstance().isCentralUser(assignToUser)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
                return;
            }
            ArrayList errList = new ArrayList();
            if(userName == null) {
                errList.add("userName");
            }
            if(newPwd == null) {
                errList.add("newPwd");
            }
            if(!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if("".equals(userName)){
                errList.add("userName");
            }
            if("".equals(newPwd)){
                errList.add("newPwd");
            }
            if(!errList.isEmpty()) {
                params.resp.prop.put("param", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // Callers cannot use this endpoint to change their own password.
            if (userprops.getProperty("USERNAME").equals(userName)) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }

            // When isNetFlowOperator is true, the target must be a guest user; otherwise 5050 is
            // returned.
            if (UserUtil.getInstance().isNetFlowOperator() && !UserUtil.getInstance().isGuestUser(MickeyLiteUtil.getUserId(userName))) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            } else
            {
                // The caller is checked as well: a central caller under the same product condition
                // is refused.
                Long userId = AuthUtil.getUserId(userprops.getProperty("USERNAME"));
                if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1) && FrameworkUtil.getProductContext() == 2 && UserUtil.getInstance().isCentralUser(userId)){
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
                    return;
                }else{
                    // Same policy check as in addUser. For 5433 the policy's minimum and maximum
                    // lengths are attached.
                    int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(userName, newPwd);
                    if (isPasswordValidCode != -1) {
                        if (isPasswordValidCode == 5433) {
                            Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
                            int minLength = (Integer) policyDetails.get("minLength");
                            int maxLength = (Integer) policyDetails.get("maxLength");
                            params.resp.prop.put("param", minLength);
                            params.resp.prop.put("param1", maxLength);
                        }
                        params.resp.sendResponse(response, getResponseData(params.resp, isPasswordValidCode));
                        return;
                    }
                    try {
                        // The change is recorded as made by System. Then come the add-on sync and
                        // the probe push with domain NULL, then the reply, and only after the
                        // reply the target's sessions are logged out and POLICY_CHANGE_ALERT is
                        // removed.
                        AuthUtil.changePassword(userName, "System", newPwd);
                        if (AppManagerAuthUtil.isAppManagerInstalled()) {
                            AppManagerRequestUtil.updateAPMUserSyncStatus(userID, userName, newPwd, null);
                        }
                        if((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1)) {
                           Map passMap =new HashMap();
                           passMap.put("passwordUpdateDO", getPasswordDOForProbes(userName, "NULL"));
                           passMap.put("username", userName);
                           passMap.put("domainName", "NULL");
                           GetModuleListener.getInstance().sendData("Update", passMap, 404, null, 1);
                     }
                        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.password.update.success")));
                        UserUtil.getInstance().logoutPassChangedUser(request,Long.toString(MickeyLiteUtil.getUserId(userName).longValue()));
                        UserUtil.getInstance().removeUserProperty(assignToUser, "POLICY_CHANGE_ALERT");
                    } catch (PasswordException pe) {
                        pe.printStackTrace();
                        int errorCode = getPasswdExErrorCode(pe.getMessage());
                        params.resp.sendResponse(response, getResponseData(params.resp, errorCode));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        OpManagerLogger.printErr(1, "OpManager API:: Password Exception occured while assigning new password to User Account : ", e);
                        params.resp.sendResponse(response, getResponseData(params.resp, 5442));
                    }

                }
            }
        }else{
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        }
    }


    /**
     * Exceptions are logged and answered with 5000 and the generic error text, so none leaves the
     * handler.
     */
    public void listRoles(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception{
        try {
            params.resp.sendResponse(response,util.listToJSON(ITOMAAAUtil.getAllRoles()));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting roles: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }

    /**
     * Same error handling as listRoles, applied to the list of permissions.
     */
    public void listPermissions(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception{
        try {
            params.resp.sendResponse(response,util.listToJSON(ITOMAAAUtil.getAllPermissions()));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting roles: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }

    /**
     * permissions must be a JSON array string. A name already used by a role, or one that matches
     * an internal permission or role ID from getPermissionAndRoleIds, is answered with 5265.
     */
    public void createRole(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {
        try {
            SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
            String roleName = req.getParameter("roleName");
            String description = req.getParameter("description");
            JSONArray permissions = new JSONArray(req.getParameter("permissions"));
            if (ITOMAAAUtil.checkRoleExists(roleName)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.alreadyexists")));
                return;
            }
            if(!ITOMAAAUtil.getPermissionAndRoleIds(Collections.singleton(roleName)).isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.internalname")));
                return;
            }
            // createNewRole returns a status: 1 is success, while 2, 6 and 7 are sent as 5000 with
            // their own texts.
            int code = ITOMAAAUtil.createNewRole(roleName, description, permissions);
            switch (code) {
                case 1:
                    // On a reporting server, the thread-local values record an Add role operation
                    // to be sent with ApplyConfTo=roleMgmt.
                    if(NFAEEUtil.getInstance().isReportingServer()) {
                        NFAEEThreadLocal.setVal("NFADECSRoleOperation","Add");
                        NFAEEThreadLocal.setVal("sendConf","true");
                        NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
                    }
                    APIDBUtil.getInstance().updateMETrackFeatureDetails("UM_Custom_Role");
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.createrole.success")));
                    break;
                case 2:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                    break;
                case 6:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.role.permissions.empty")));
                    break;
                case 7:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"), "permissions")));
                    break;
            }
        } catch (Exception e) {
            // A database duplicate-key error, ER_DUP_ENTRY, is answered like the internal-name
            // clash instead of the generic error.
            if(e instanceof DataAccessException && "ER_DUP_ENTRY".equals(((DataAccessException)e).getErrorString())){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.internalname")));
                return;
            }
            OpManagerLogger.printErr(1, "Exception occured while creating role: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }

    /**
     * updateExistingRole returns a status: 1 is success, and 2, 4, 5, 6 and 7 are sent as 5000
     * with their own texts.
     */
    public void updateRole(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {
        try {
            SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
            Long roleId = req.getLongParameter("roleId");
            String roleName = req.getParameter("roleName");
            String description = req.getParameter("description");
            JSONArray permissions = new JSONArray(req.getParameter("permissions"));
            String oldRoleName = null;
            // The old name is read before the update, and only on a reporting server, so that
            // NFADECSRoleOldName holds the name from before any rename.
            if(NFAEEUtil.getInstance().isReportingServer()) {
                oldRoleName = ITOMAAAUtil.getRoleName(roleId);
            }
            int code = ITOMAAAUtil.updateExistingRole(roleId, roleName, description, permissions);
            switch (code) {
                case 1:
                    if(NFAEEUtil.getInstance().isReportingServer()) {
                        NFAEEThreadLocal.setVal("NFADECSRoleOperation", "Update");
                        NFAEEThreadLocal.setVal("NFADECSRoleOldName", oldRoleName);
                        NFAEEThreadLocal.setVal("sendConf","true");
                        NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
                    }
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.updaterole.success")));
                    break;
                case 2:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                    break;
                case 4:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.defaultrole.edit.notallowed")));
                    break;
                case 5:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.selfrole.edit.notallowed")));
                    break;
                case 6:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.role.permissions.empty")));
                    break;
                case 7:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"), "permissions")));
                    break;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting roles: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }
    /**
     * deleteRole returns a status: 1 is success, and 2, 3, 4 and 8 are sent as 5000 with the texts
     * keyed unknownerror, roleinuse, defaultrole.edit.notallowed and roleinusebyadauth.
     */
    public void deleteRole(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {
        try {
            SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
            Long roleId = req.getLongParameter("roleId");
            String roleName = null;
            // The role name is captured before deleteRole runs, so the thread-local can still
            // report which role was deleted.
            if(NFAEEUtil.getInstance().isReportingServer()) {
                roleName = ITOMAAAUtil.getRoleName(roleId);
            }
            int code  = ITOMAAAUtil.deleteRole(roleId);
            switch (code){
                case 1:
                    if(NFAEEUtil.getInstance().isReportingServer()) {
                        NFAEEThreadLocal.setVal("NFADECSRoleOperation", "Delete");
                        NFAEEThreadLocal.setVal("NFADECSRoleDeletedName", roleName);
                        NFAEEThreadLocal.setVal("sendConf","true");
                        NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
                    }
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.deleterole.success")));
                    break;
                case 2:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                    break;
                case 3:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.deleterole.roleinuse")));
                    break;
                case 4:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.defaultrole.edit.notallowed")));
                    break;
                case 8:
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.deleterole.roleinusebyadauth")));
                    break;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting roles: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }
    /**
     * roleId is read with getLongParameter from the wrapped request, and any failure becomes the
     * generic 5000 reply.
     */
    public void getUsersInRole(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {
        try {
            SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
            Long roleId = req.getLongParameter("roleId");
            params.resp.sendResponse(response, util.listToJSON(ITOMAAAUtil.getUsersInRole(roleId)));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting roles: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }

    /**
     * The role definition is cast to Map for mapToJSON, and any failure becomes the generic 5000
     * reply.
     */
    public void getRoleDefinition(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {
        try {
            SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
            Long roleId = req.getLongParameter("roleId");
            params.resp.sendResponse(response, util.mapToJSON((Map) ITOMAAAUtil.getRoleDefinition(roleId)));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting role definition: ", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
        }
    }
}
