/*
 * Serves the version 2 admin REST API: trap parser deletion, credential association, failover and
 * URL monitor listings, notification profiles and templates, mail server testing and
 * configuration, user creation and update, password policy, debug logging, roles and APM plugin
 * installation. Each public handler reads request parameters, validates them, hands the work to
 * helper singletons and the inherited util and dbUtil helpers, and writes its reply through
 * params.resp.sendResponse. Failure codes that need placeholder values put them into
 * params.resp.prop first, so getResponseData can build the error body from them. Some handlers
 * call each other: updateNProfile may call addNProfile, which then writes the response itself. The
 * user handlers also share NFAEEThreadLocal values and the probe push through GetModuleListener.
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
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.appmanager.install.APMPluginInstallerException;
import com.adventnet.me.appmanager.install.DownloadAndInstallAPMPlugin;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.MenuTabsUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.netutils.fw.util.OpUtilsUserScopeUtil;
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
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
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
 * Extends AdminApiHandler and relies on the util, dbUtil, getResponseData, getPasswdExErrorCode,
 * updateUserImage, testNProfile and four-argument associateCredential members it inherits, since
 * none of them are declared here.
 */
public class AdminV2ApiHandler extends AdminApiHandler
{
    /**
     * Rejects callers with the bvRestricted permission before it reads any parameter. Then it
     * deletes every trap parser ID in the comma-separated parserID list and answers 5349 when
     * deleteTrapParserByID reports success, or 5350 otherwise.
     */
    @Override
    public void deleteTrapParser(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	if ( ITOMAAAUtil.checkUserPermission( "bvRestricted" )) {
    		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
    		return;
    	}
    	
    	boolean isDeleted = false;
    	String parserID = request.getParameter( "parserID" );
    	// A missing or whitespace-only parserID stops here with 5003, and the parameter name goes
    	// into the response properties.
    	if( parserID == null || parserID.trim().equals( "" ) )
    	{
    		params.resp.prop.put("params",	"parserID");
            params.resp.sendResponse(response, getResponseData( params.resp, 5003 ));
    		return;
    	}
    	// The list is split on commas without trimming, so "12,15" becomes ["12","15"] while "12,
    	// 15" passes " 15" with its leading space.
    	isDeleted = OpManagerTrapParserInfo.getInstance().deleteTrapParserByID( parserID.split(",") );
    	params.resp.sendResponse(response, getResponseData( params.resp, isDeleted ? 5349 : 5350 ));
    		
    }
    /**
     * Links or unlinks devices to the credential named by selectedKey. It builds an add list and a
     * remove list from comma-separated parameters, checks that the credential exists and has a
     * supported type, checks that the caller may use that type, drops wireless AP devices and lets
     * the inherited four-argument associateCredential fill resultList, which is returned as JSON.
     */
    public void associateCredential(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
	 String selectedKey = request.getParameter("selectedKey");
	 Vector addedList =  new Vector();
    	 Vector removedList =  new Vector();
	 String addList= request.getParameter("addedList");
	   // An absent or empty addedList leaves the add Vector empty, and the association still runs
	   // with whatever the remove list holds.
	   if(addList !=null && !"".equals(addList)){
		  String[] added = addList.split(",");
			for(int i=0; i<added.length;i++){
			      // Agent-monitored devices are filtered out of the add list only; the remove list
			      // keeps every name it was given.
			      boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(added[i]);
			      if(!isAgentDevice){
				  	addedList.add(added[i]);
			      }
		    }
	 }
	 String removeList= request.getParameter("removedList");
	   if(removeList !=null && !"".equals(removeList)){
		   String[] removed = removeList.split(",");
		    	   for(int i=0; i<removed.length;i++){
		   	    	   removedList.add(removed[i]);
		    	   }	    
	 }
	 // getType returning null means no credential matches the key, and that case is reported as an
	 // invalid selectedKey with 5009.
	 String credentialType=dbUtil.getType(selectedKey);
     if(credentialType==null) {
           params.resp.prop.put("param", "selectedKey");
           params.resp.sendResponse(response, getResponseData(params.resp,5009));
           return;
     }else if(!credentialType.equalsIgnoreCase("SNMP v1/v2") &&  !credentialType.equalsIgnoreCase("SNMP v3") && !credentialType.equalsIgnoreCase("Windows") && !credentialType.equalsIgnoreCase("Linux") && !credentialType.equalsIgnoreCase("RESTAPI")) {
        params.resp.prop.put("param", "selectedKey");
        params.resp.sendResponse(response, getResponseData(params.resp,5009));
        return;
  	}
   
     // For RESTAPI credentials the type checked against the user's rights is replaced by the
     // "model" entry from the credential details map, so the privilege test below sees the
     // underlying model rather than the literal RESTAPI.
     if(credentialType.equals("RESTAPI")){
    	 Map<String, Object> restCredMap = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(selectedKey);
  		 credentialType = (String) restCredMap.get("model");
     }

    // isValidCredType is asked with the caller's user ID; a false answer ends the request with
    // 5050 and the no-privilege message.
    if(!util.isValidCredType(credentialType,util.getUserId())){
                  params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
                 return;
    }
	// Both lists go through excludeAPDevices before the association runs, so AP devices are
	// handled the same way whether they are being added or removed.
	WLCAPIUtil.getInstance().excludeAPDevices(addedList);
	WLCAPIUtil.getInstance().excludeAPDevices(removedList);
	ArrayList resultList = new ArrayList();
	associateCredential(selectedKey,addedList,removedList,resultList);	
	params.resp.sendResponse(response, util.listToJSON(resultList));
     }
    /**
     * Builds the failover view: it fetches the failover details map, looks up the module ID whose
     * MODULENAME is "failover", gets the audit report data for that module and stores it under
     * "auditDetails" in the same map before sending it as JSON.
     */
    @Override
    public void listFailOverDetails(APIRequestParams params,
            HttpServletRequest request,
            HttpServletResponse response)
        	    throws Exception {
        Map failOverDtls = util.getFailoverDetails();
        long moduleId =DBQueryUtil.getDataAsLong("SELECT MODULEID FROM OPMModule WHERE MODULENAME='failover'");
        HashMap auditDetails = ReportUtil.getInstance().getAuditReportData(String.valueOf(moduleId),request);
        failOverDtls.put("auditDetails",auditDetails);
        params.resp.sendResponse(response, util.mapToJSON(failOverDtls));	    	
        	    
    }
    /**
     * Reads the caller's flags from the Properties held in APIThreadLocal; both entries must be
     * present Booleans, because the casts unbox them.
     */
    @Override
    public void listURLMonitors(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isUserAuthorized = (boolean) userProps.get("isUserAuthorized");
        boolean isCustomer = (boolean) userProps.get("isCustomer");
        // Unauthorized users and customer logins both get 5000 with the no-privilege text.
        // Everyone else gets the URL monitor map filtered by severity and availPercentage.
        if(!isUserAuthorized || isCustomer){
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.noprivilege")));
        }else{
            // Boolean.parseBoolean treats a missing onlyMonitorName as false, so full monitor
            // details are returned unless the flag is exactly "true" in any letter case.
            Map urlMonitors = dbUtil.listURLMonitors(request.getParameter("severity"), request.getParameter("availPercentage"), Boolean.parseBoolean(request.getParameter("onlyMonitorName")));
            params.resp.sendResponse(response, new JSONObject(urlMonitors).toString());
        }
    }
    /**
     * Checks the sound file of a Web Alarm profile and returns false only after it has already
     * sent an error response, so callers must return at once on false and send nothing more.
     * Non-Web-Alarm profiles, or requests without soundFile, pass without any check.
     */
    private boolean validateSoundFile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, boolean isUpdate)
    {
        String soundFile = request.getParameter("soundFile");
        String profileType = request.getParameter("profileType");
        if(profileType == null || !profileType.equalsIgnoreCase("Web Alarm") || soundFile == null)
        {
            return true;
        }
        try
        {
            // Each backslash in the two web alarm directory paths is doubled, so a Windows path
            // such as a\b becomes the regex a\\b and matches the literal backslash instead of
            // starting an escape.
            String soundsDir = FileConstants.DEFAULT_WEBALARMS_DIR.replace("\\", "\\\\"), webAlarmsDir = FileConstants.CUSTOM_WEBALARMS_DIR.replace("\\", "\\\\");
            // The path must start with the default or the custom web alarm directory, followed by
            // one or more letters, digits, dots, hyphens, underscores or spaces, and finish with
            // the mp3 suffix group, e.g. <default dir>alert 1.mp3.
            Matcher match = Pattern.compile("^(" + soundsDir + "|" + webAlarmsDir + "){1}[\\p{L}\\p{N}.\\-_ ]+(.mp3){1}$").matcher(soundFile);
            if (!match.matches())
            {
                params.resp.prop.put("param", "soundFile");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            String message = isUpdate ?NmsUtil.GetString("webclient.admin.notification.update.modFailure"):NmsUtil.GetString("webclient.audit.notification.add.failure");
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000, message));
            return false;
        }
        return true;
    }
    /**
     * Creates a notification profile and binds it to its targets. The sound file is validated
     * first. The targets are resolved to one named device or a device list, plus URLs and network
     * paths, and the bandwidth alarm may be switched on. The profile is stored through
     * util.addNotificationProfile and read back by name to get its ID. Criteria are saved and each
     * target list is associated. The method ends with message hiding, an audit entry and a JSON
     * reply carrying the ID and name.
     */
    public void addNProfile(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	String deviceName =request.getParameter("deviceName");
    	String selectedDevices = request.getParameter("selectedDevicesStr");
        String urls = request.getParameter("selectedURLs");
        String networkPaths = request.getParameter("selectedNetworkPaths");
        String profileType = request.getParameter("profileType");
        List devices = null;
        List<String> urlList=null;
        List <String>networkPathList = null;
        if (!validateSoundFile(params, request, response, false))
        {
            return;
        }
        // A single deviceName takes precedence over selectedDevicesStr. It must exist (see
        // isDeviceExists) or the request stops with 5051 and the name in the response properties.
        if(deviceName != null)
        {
        	if(!isDeviceExists(deviceName))
        	{
        		params.resp.prop.put("deviceName", deviceName);
                params.resp.sendResponse(response, getResponseData( params.resp, 5051 ));
            return;
        	}
        	devices = new ArrayList();
        	devices.add(deviceName);
        	
        }else if(selectedDevices != null && !"".equals(selectedDevices))
        {
        	devices = new ArrayList();
        	// Arrays.asList is copied into an ArrayList so the device list can be added to later.
        	devices.addAll(Arrays.asList(selectedDevices.split(",")));
        }
        String isBandwidthExceeded=request.getParameter("checkedBandwidthExceeded");
        // Only the exact value "true", after trimming, turns the bandwidth option on; "TRUE" or
        // "yes" leave it alone.
        if(isBandwidthExceeded!=null && !isBandwidthExceeded.trim().equals("") && isBandwidthExceeded.trim().equals("true"))
        {
            // The system settings update and the static IntfEventGenerator flag change run only
            // when checkAndSaveProp returns a non-null value other than "true"; a null return
            // skips both.
            String propVal= OpManagerServerUtil.checkAndSaveProp("raiseBandwidthExceedAlarm", "true");
            if(propVal!=null && !propVal.equalsIgnoreCase("true")) {
                Properties sysProps = new Properties();
                sysProps.setProperty("raiseBandwidthExceedAlarm", "true");
                OpManagerServerUtil opmsutil = new OpManagerServerUtil();
                opmsutil.updateSystemSettings(sysProps, false);
                IntfEventGenerator.raiseAlarmForBandwithExceed = true;
            }
        }
        
        // URLs and network paths are collected only when no single deviceName was given, so a
        // device-specific profile never picks them up.
        if(deviceName == null && urls != null && !urls.trim().equals(""))
        {
        	urlList = new ArrayList<String>();
        	urlList.addAll(Arrays.asList(urls.split(",")));
        }
        if(deviceName == null && networkPaths != null && !networkPaths.trim().equals(""))
        {
        	networkPathList = new ArrayList<String>();
        	networkPathList.addAll(Arrays.asList(networkPaths.split(",")));
        }
        // An "error" entry in the result map stops the request with 5193 and that error text,
        // before any lookup by profile name.
        Map result = util.addNotificationProfile(request);
        if(result.get("error") != null)
        {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5193, (String) result.get("error")));
            return;
        }
        String profileName = request.getParameter("name");
        // The profile is looked up by the request's name parameter to recover its stored
        // PROFILEID. No row means the profile was not stored, and the association failure message
        // is used unless the result supplied its own.
        DataObject dobj = DataAccess.get("NotificationProfile", new Criteria(new Column("NotificationProfile", "PROFILENAME"), profileName, 0));
        if(dobj.isEmpty()) {
            String message = result.get("message") == null ?NmsUtil.GetString("webclient.admin.notification.association.failure"):(String)result.get("message");
            params.resp.sendResponse(response,params.resp.getErrorResponse(5193,message));
        } else {
            Row r = dobj.getFirstRow("NotificationProfile");
            // The profile ID, and the criteria ID below, are set as request attributes before
            // saveProfileCriteria and associateNotificationProfile run, since both receive this
            // same request.
            request.setAttribute("profileID",r.get("PROFILEID"));
            String profileID = String.valueOf(r.get("PROFILEID"));
            Map savecriteria = new NotificationUtil().saveProfileCriteria(request,profileID, devices);
            request.setAttribute("criteriaID",savecriteria.get("criteriaID"));
            String criteriaID = String.valueOf(savecriteria.get("criteriaID"));
           // devices can be null here when neither device parameter was sent. URL and network path
           // lists are associated separately with the same profile and criteria IDs, each only
           // when non-empty.
           util.associateNotificationProfile(request, profileID, criteriaID, devices,"NP_ADD");
           if(urlList != null && !urlList.isEmpty())
           {
        	   util.associateNotificationProfile(request, profileID, criteriaID, urlList,"NP_ADD");
           }
           if(networkPathList != null && !networkPathList.isEmpty())
           {
        	   util.associateNotificationProfile(request, profileID, criteriaID, networkPathList,"NP_ADD");
           }
            Map resultMap = new HashMap();
            resultMap.put("message",NmsUtil.GetString("webclient.admin.notification.update.adSuccess"));
            resultMap.put("profileId",profileID + "");
            resultMap.put("profileName",r.get("PROFILENAME"));
            MessageProvider msgProvider = MessageProvider.getInstance();
            // Hides the setup prompts tied to adding a notification; ALARM_ACTION6 is hidden only
            // when the new profile is a Web Alarm.
            msgProvider.hideMessageForAction("NOTIFICATION_ADD");
            msgProvider.hideMessageForAction("NOTIFICATION_ADD1");
			if("Web Alarm".equals(profileType))
			{
				msgProvider.hideMessageForAction("ALARM_ACTION6");
			}
            NotificationUtil.addNPAuditLog(request,NmsUtil.GetString("webclient.admin.notification.update.adSuccess"),new Long(profileID),"NP_ADD");
            params.resp.sendResponse(response, util.mapToJSON(resultMap));
            
        }

    }
    /**
     * Customer logins are always treated as having the device, with no database lookup. For other
     * users the device must have a non-empty getDeviceDO result.
     */
    private boolean isDeviceExists(String deviceName) throws Exception
    {
    	if(!UserUtil.getInstance().isCustomerLogin(util.getUserId()))
    	{
    		 DataObject dataObj=dbUtil.getDeviceDO(deviceName);
		        if(dataObj.isEmpty()){
		        	return false;
		        }
    	}
    	return true;
    }
/**
 * Updates an existing profile. If deviceName is given and no device-specific criteria exist yet,
 * the update becomes an add: addNProfile creates a profile for that device, the device's global
 * association is removed, and the old criteria may be deleted. Otherwise the profile properties
 * are updated, criteria saved, old associations deleted and devices, URLs and paths re-associated.
 * profileID must parse as a long, or Long.valueOf throws out of the method.
 */
public void updateNProfile(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
   	String deviceName =request.getParameter("deviceName");
    String selectedDevices = request.getParameter("selectedDevicesStr");
    String urls = request.getParameter("selectedURLs");
    String networkPaths = request.getParameter("selectedNetworkPaths");
    String profileID = request.getParameter("profileID");
    if (!validateSoundFile(params, request, response, true))
    {
        return;
    }
    // Request parameters are copied into Properties here for util.updateProfile, which takes them
    // in that form.
    Properties reqProps = AgentUtil.getRequestParameters(request);
    long criteriaID=dbUtil.getCriteriaID(Long.valueOf(profileID));
    if(deviceName != null)
    {
    	// The profile-wide criteria ID is kept before it is replaced by the device-specific
    	// lookup, because that original ID is the one deleted below.
    	long criteriaToRemove = criteriaID;
    	if(!isDeviceExists(deviceName))
    	{
    		params.resp.prop.put("deviceName", deviceName);
            params.resp.sendResponse(response, getResponseData( params.resp, 5051 ));
        	return;
    	}
    	// Device-specific criteria are named device plus "_" plus profile ID, e.g. router1 and
    	// profile 42 give "router1_42"; -1 means none exist yet.
    	criteriaID=CriteriaDBUtil.getInstance().getCriteriaID(deviceName+"_"+profileID);
    	if(criteriaID == -1) {
            boolean removeCriteria = false;
    	    // The association count is read before addNProfile runs, so it reflects the
    	    // associations as they stood before the call; a lookup failure leaves removeCriteria
    	    // false and keeps the old criteria.
    	    try{
    	        removeCriteria = DataAccess.get("ProfileAssociation", new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID, 0)).size("ProfileAssociation") == 1;
            }catch (Exception e){
    	    }
            // addNProfile writes the response itself, so this path returns without sending another
            // one.
            addNProfile(params,request,response);
    	    dbUtil.removeGlobalAssociation(Long.valueOf(profileID), deviceName);
            if(removeCriteria){
                // The old criteria are deleted only when the profile had exactly one association
                // row before the device-specific profile was created.
                DataAccess.delete(new Criteria(new Column("ProfileCriteria","CRITERIAID"),criteriaToRemove,0));
            }
    	    return;
        }
    }
    util.updateProfile(Long.valueOf(profileID),reqProps);
    List devices=new ArrayList();
    if(deviceName!=null) {
        devices.add(deviceName);
    } else if(selectedDevices != null && !"".equals(selectedDevices)) {
        devices.addAll(Arrays.asList(selectedDevices.split(",")));
    }
    String isBandwidthExceeded=request.getParameter("checkedBandwidthExceeded");
    if(isBandwidthExceeded!=null && !isBandwidthExceeded.trim().equals("") && isBandwidthExceeded.trim().equals("true"))
    {
        String propVal= OpManagerServerUtil.checkAndSaveProp("raiseBandwidthExceedAlarm", "true");
        if(propVal!=null && !propVal.equalsIgnoreCase("true")) {
            Properties sysProps = new Properties();
            sysProps.setProperty("raiseBandwidthExceedAlarm", "true");
            OpManagerServerUtil opmsutil = new OpManagerServerUtil();
            opmsutil.updateSystemSettings(sysProps, false);
            IntfEventGenerator.raiseAlarmForBandwithExceed = true;
        }
    }

    // -1 becomes null so saveProfileCriteria gets no existing ID, and the ID it returns replaces
    // criteriaID for the association steps.
    Map output=new NotificationUtil().saveProfileCriteria(request,profileID, criteriaID==-1? null : (Long) criteriaID, devices);
    criteriaID = (Long) output.get("criteriaID");

    // URLs and network paths are added to the device list only after saveProfileCriteria has run,
    // so the criteria see devices alone while the association below gets devices, URLs and paths
    // together.
    if(deviceName == null && urls != null && !"".equals(urls))
    {
    	devices.addAll(Arrays.asList(urls.split(",")));
    }
    if(deviceName == null && networkPaths != null && !"".equals(networkPaths))
    {
        devices.addAll(Arrays.asList(networkPaths.split(",")));
    }

    OpManagerLogger.printLog(1,"NotificationProfile updateNProfile devices to be associated: "+devices);
    // Existing associations for this profile and criteria are deleted before re-associating, so
    // the new list replaces the old one instead of being merged with it.
    util.deleteExistingNPAssociationOnUpdate(profileID,criteriaID+"");
    util.associateNotificationProfile(request, profileID, criteriaID+"", devices,"NP_UPDATE");
    NotificationUtil.addNPAuditLog(request,NmsUtil.GetString("webclient.admin.notification.update.modSuccess"),new Long(profileID),"NP_UPDATE");
    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.admin.notification.update.modSuccess")));
}

/**
 * Sends a test mail using settings from a multipart request; non-multipart requests get 5003
 * listing the expected parameter names. Fields are copied into reqProps. The password is resolved
 * against the stored primary or secondary settings. util.testMail reports back through reqProps:
 * failure, success and errorCode are read from it afterwards.
 */
public void testMail(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
{
	Map mailServerDetails = NmsUtil.mailServerDetailsHash;
	boolean isSecondary = false;
	boolean checkPassword = false;
	Properties reqProps = new Properties();
	Properties mailServerProps = new Properties();
	boolean isMultipart = ServletFileUpload.isMultipartContent(request);
    String secureMode="";
	String mailPassword = null , keyPwd = "";;
	String[] parameter = {"servername","serverport","requiresauth","mailusername", "emailid","timeout"};
	SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(request);
	if(isMultipart){
    	List missingerrList=new ArrayList();
    	List invaliderrList=new ArrayList();
    	Enumeration<String> reqparams = secRequest.getParameterNames(); 
        while(reqparams.hasMoreElements()){
                String fieldName=(String) reqparams.nextElement();               
                String fieldValue = secRequest.getParameter(fieldName);
               // mailpassword is held apart from reqProps and is added only after the
               // stored-password decision below.
               if(fieldName.equalsIgnoreCase("mailpassword"))
               {
            	   mailPassword = fieldValue;
               }
               else if(fieldName.equalsIgnoreCase("securemode")){
            	   secureMode = fieldValue;
            	   reqProps.setProperty("securemode", secureMode);
               }
               else if(fieldName.equalsIgnoreCase("checkPassword")){
                   String chkPass = fieldValue;
                   // checkPassword changes only for "true" or "false" in any letter case; other
                   // values leave it false.
                   if( chkPass!=null && (chkPass.equalsIgnoreCase("true") || chkPass.equalsIgnoreCase("false")))
                   checkPassword = Boolean.valueOf(chkPass);
               }
               else if(fieldName.equalsIgnoreCase("isSecondary"))
               {
            	   isSecondary = Boolean.valueOf(fieldValue);
            	   reqProps.setProperty("isSecondary", fieldValue);
               }
               else
               {
            	   reqProps.setProperty(fieldName, fieldValue);
               }
        }
        // isSecondary picks entry 2 of the shared mail server map, otherwise entry 1, as the
        // source of a stored password.
        if(isSecondary)
        {
        	mailServerProps = (Properties) mailServerDetails.get(2);
        }
        else
        {
        	mailServerProps = (Properties) mailServerDetails.get(1);
        }
        // When authentication is "on", mailusername must be present, or the request stops with
        // 5003 naming it.
        if(reqProps.getProperty("requiresauth").equals("on")){
  			if(reqProps.getProperty("mailusername") == null){
  				params.resp.prop.put("params","mailusername");
  		        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
  				return;
  			}	
  		}
		// With checkPassword true the stored password is reused, so a client can test without
		// resending it. Otherwise the submitted one is used. When neither exists an empty password
		// is set.
		if((mailPassword!=null && !mailPassword.isEmpty()) || (mailServerProps!=null && mailServerProps.getProperty("mailpassword")!=null)) {
			if(checkPassword) {
				String pass = mailServerProps.getProperty("mailpassword");
				reqProps.setProperty("mailpassword",pass);
			}
			else
			{
				reqProps.setProperty("mailpassword",mailPassword);
			}
		}
		else
		{
			reqProps.setProperty("mailpassword", "");
		}
		util.testMail(reqProps);
		// A failure goes through getErrorCodeAndRes, which may retry. A returned code of 200 means
		// a retry succeeded and is sent as a normal reply; any other code becomes an error reply.
		if(reqProps.getProperty("failure")!=null) {
			Map<String,String> resultMap = getErrorCodeAndRes(reqProps);
			int responseCode = Integer.parseInt(resultMap.get("responseCode"));
			if(responseCode == 200)
			{
				 params.resp.sendResponse(response, params.resp.generateResponse(resultMap.get("responseMessage")));
			}
			 else
			 {
				 params.resp.sendResponse(response, params.resp.getErrorResponse(responseCode,resultMap.get("responseMessage")));
			 }
		}
		else {
			 params.resp.sendResponse(response, params.resp.generateResponse(reqProps.getProperty("success",NmsUtil.GetString("webclient.admin.mailsentsuccess"))));
		}
		return;
	}
	else{
		params.resp.prop.put("params",util.getListAsString(Arrays.asList(parameter)));
        	params.resp.sendResponse(response, getResponseData( params.resp, 5003 ));
		return;
        }
}

/**
 * Turns a failed test into a response code and message, retrying once for known cases. The default
 * code is 5000. errorCode is removed first so a code reported by the retry can be told apart from
 * the original one. 5452 retries after importing the server certificate. 5451 or 5447 retry with
 * TLS on, unless SSL or TLS was already on. The mailserver.retry.once system property allows one
 * plain retry.
 */
private Map<String, String> getErrorCodeAndRes(Properties reqProps) 
{
	Map<String,String> returnMap = new HashMap<String, String>();
	int errorcode = 5000;
	if(reqProps.getProperty("errorCode") != null)
	{
		errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
		reqProps.remove("errorCode");
	}
	if(errorcode == 5452)
	{
		// The certificate is imported for the given server name and port; only a successful import
		// leads to the retry, and a retry that reports success returns 200.
		if (util.importCertificate(reqProps.getProperty("servername"), reqProps.getProperty("serverport"))) {
			OpManagerLogger.printLog(1, "MailserverSettings TestMail - Retrying after Certificate import");
			util.testMail(reqProps);
			if (reqProps.getProperty("success") != null) 
			{
				returnMap.put("responseCode", "200");
				returnMap.put("responseMessage",reqProps.getProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess")));
				return returnMap;
			}
		}
	}
	else if((errorcode == 5451 || "5447".equals(reqProps.getProperty("errorCodeAddtnl", ""))) || errorcode == 5447)
	{
		String tlsMode = reqProps.getProperty("tlsMode");
		String securemode = reqProps.getProperty("securemode");
		// If TLS or SSL was already on, no retry is made and 5453 is returned with the mode name:
		// TLS when tlsMode is on, otherwise SSL.
		if(tlsMode.equals("on") || securemode.equals("on"))
		{
			returnMap.put("responseCode", "5453");
			returnMap.put("responseMessage",MessageFormat.format(NmsUtil.GetString("webclient.mailserver.securemode.failed"),tlsMode.equals("on") ? "TLS" : "SSL"));
			return returnMap;
		}
		reqProps.setProperty("tlsMode","on");
		// The retry timeout is capped at 10, e.g. "30" becomes "10" while "5" stays "5".
		int timeout = Integer.parseInt(reqProps.getProperty("timeout"));
		if(timeout <= 10)
		{
			reqProps.setProperty("timeout",timeout+"");
		}
		else
		{
			reqProps.setProperty("timeout","10");
		}
		OpManagerLogger.printLog(1, "MailserverSettings TestMail - Retrying after secure connection auto changes");
		// failure is cleared before the retry so a success leaves no stale failure text behind.
		reqProps.remove("failure");
		util.testMail(reqProps);
		// errorcode is reset to 5000, so a failed retry that sets no errorCode reports 5000.
		errorcode = 5000;
		if (reqProps.getProperty("success") != null) 
		{
			// A retry that works with TLS still returns 5000, with the tlsrequired message, so the
			// caller sends it as an error telling the user to enable TLS.
			returnMap.put("responseCode", "5000");
			returnMap.put("responseMessage",NmsUtil.GetString("webclient.mailserver.tlsrequired"));
			return returnMap;
		}
		else if(reqProps.getProperty("errorCode") != null)
		{
			errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
		}
	}
	else if("true".equals(System.getProperty("mailserver.retry.once")))
	{
		OpManagerLogger.printLog(1, "MailserverSettings TestMail - Retrying as mailserver.retry.once property is true");
		util.testMail(reqProps);
		errorcode = 5000;
		if (reqProps.getProperty("success") != null) 
		{
			returnMap.put("responseCode", "200");
			returnMap.put("responseMessage",reqProps.getProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess")));
			return returnMap;
		}
		else if(reqProps.getProperty("errorCode") != null)
		{
			errorcode = Integer.parseInt(reqProps.getProperty("errorCode"));
		}
	}
	returnMap.put("responseCode", errorcode+"");
	returnMap.put("responseMessage", reqProps.getProperty("failure"));
	return returnMap;
}
/**
 * Marks the request as a template through the isTemplate attribute, then reuses the inherited
 * testNProfile.
 */
public void testNotificationTemplate(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
	request.setAttribute("isTemplate", "true");
    testNProfile(params ,request, response);
}
/**
 * Stores a template through the same addNotificationProfile path with isTemplate set. The result
 * map, error entry included, is returned as JSON with no separate error check.
 */
public void addNotificationTemplate(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
	request.setAttribute("isTemplate", "true");
    Map resultMap = util.addNotificationProfile(request);
    params.resp.sendResponse(response, util.mapToJSON(resultMap));
}
/**
 * On an NFA collector the acting user is the central user taken from the request, not the local
 * API user, and isNotificationTemplateValid must accept that user for the template or 5050 is
 * sent.
 */
public void getNotificationTemplate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
{
    Long templateId = Long.parseLong(request.getParameter("profileID"));
    Long userID = APIUtil.getInstance().getUserId();
    if(NFAEEUtil.getInstance().isCollectorServer()) {
        userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
    }
    if(!NotificationUtil.isNotificationTemplateValid(templateId, userID))
    {
        params.resp.sendResponse(response, getResponseData( params.resp, 5050));
        return;
    }
    Map resultMap = util.getNotificationTemplate(templateId);
    params.resp.sendResponse(response, util.mapToJSON(resultMap));
}
/**
 * Applies the same ownership check as the getter, then two type-specific rules before
 * util.updateNotificationTemplate runs.
 */
public void updateNotificationTemplate(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
    Long templateId = Long.parseLong(request.getParameter("profileID"));
    Long userID = APIUtil.getInstance().getUserId();
    if(NFAEEUtil.getInstance().isCollectorServer()) {
        userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
    }
    if(!NotificationUtil.isNotificationTemplateValid(templateId, userID))
    {
        params.resp.sendResponse(response, getResponseData( params.resp, 5050));
        return;
    }
    //Run Program templates may only be changed when the user has admin access
    Long templateUserID = NotificationUtil.getNotificationTemplateUserID(templateId);
    if(("Run Program").equalsIgnoreCase((request.getParameter("profileType"))) && !ITOMAAAUtil.checkUserPermission(userID,"adminAccess"))
    {
        params.resp.sendResponse(response, getResponseData( params.resp, 5050));
        return;
    }
    // Role-targeted Web Alarm templates need admin access from the caller or the owner. A
    // non-admin editing a non-admin's template with selectedRoleIds "[5]" gets 5050, while "[]" is
    // allowed.
    if(("Web Alarm").equalsIgnoreCase((request.getParameter("profileType"))) && !ITOMAAAUtil.checkUserPermission(userID,"adminAccess") && !ITOMAAAUtil.checkUserPermission(templateUserID,"adminAccess") && !request.getParameter("selectedRoleIds").equals("[]"))
    {
        params.resp.sendResponse(response, getResponseData( params.resp, 5050));
        return;
    }
    Map resultMap = util.updateNotificationTemplate(request);
    params.resp.sendResponse(response, util.mapToJSON(resultMap));
}
/**
 * Lists templates of the requested profileType visible to the resolved user, using the same
 * collector substitution as the other template handlers.
 */
public void listNotificationTemplates(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
    String templateActionType = request.getParameter("profileType");
    Long userID = APIUtil.getInstance().getUserId();
    if(NFAEEUtil.getInstance().isCollectorServer()) {
        userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
    }
    List resultMap = util.getNotificationTemplateList(templateActionType, userID);
    params.resp.sendResponse(response, util.listToJSON(resultMap));
}
/**
 * Deletes one template after the ownership check; the user name passed along comes from
 * getUserNameForNFACollectorReq so collector requests are recorded under the central user.
 */
public void deleteNotificationTemplate(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
    Long templateId = Long.parseLong(request.getParameter("profileID"));
    Long userID = APIUtil.getInstance().getUserId();
    if(NFAEEUtil.getInstance().isCollectorServer()) {
        userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
    }
    if(!NotificationUtil.isNotificationTemplateValid(templateId, userID))
    {
        params.resp.sendResponse(response, getResponseData( params.resp, 5050));
        return;
    }
    Map resultMap = util.deleteNotificationTemplate(templateId,util.getUserNameForNFACollectorReq(request));
    params.resp.sendResponse(response, util.mapToJSON(resultMap));
}
/**
 * Splits profileIDs on commas and hands all of them, with the resolved user ID, to
 * deleteBulkNotificationTemplates; no per-template check is made in this method.
 */
public void deleteBulkNotificationTemplates(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
    String profileIDs = request.getParameter("profileIDs");
    Long userID = APIUtil.getInstance().getUserId();
    if(NFAEEUtil.getInstance().isCollectorServer()) {
        userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
    }
    Map resultMap = util.deleteBulkNotificationTemplates(profileIDs.split(","),userID,util.getUserNameForNFACollectorReq(request));
    params.resp.sendResponse(response, util.mapToJSON(resultMap));
}

/**
 * Saves primary or secondary mail server settings from a multipart request. Fields are parsed and
 * validated into props. Missing fields are reported with 5003 before invalid ones with 5009.
 * settingsId and the password are resolved, and the settings are written through
 * RelationalMailServer. A successful write reloads the in-memory copies, pushes them to plugins
 * and APM, updates the rebrand sender for the primary server and tests secure connections. It
 * replies 3012, or 5182 when the write fails.
 */
public void ConfigureMailServerSettings(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
{
	boolean isMultipart = ServletFileUpload.isMultipartContent(request);
	boolean checkPassword = false;
	boolean isSecondary = false;
	Properties props = new Properties();
    String secureMode="";
	String keyPwd = "";
	String mailPassword = null;
    String fromEmailId = null;
	String[] parameter = {"mailservername","mailserverport","emailid","timeout"};
	SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(request);
	if(isMultipart){
    	List missingerrList=new ArrayList();
    	List invaliderrList=new ArrayList();
    	Enumeration<String> reqparams = secRequest.getParameterNames(); 
        while(reqparams.hasMoreElements()){
                String fieldName=(String) reqparams.nextElement();     	
                String fieldValue = secRequest.getParameter(fieldName);
                 if(fieldName.equalsIgnoreCase("mailpassword"))
                 {
            	   // A null password becomes "" so the emptiness test below treats it like an
            	   // absent password.
            	   mailPassword = (fieldValue == null ? "" : fieldValue);
                 }
                 else if(fieldName.equalsIgnoreCase("securemode")){
                	   secureMode = fieldValue;
                	   props.setProperty("securemode", secureMode);
                 }
                 else if(fieldName.equalsIgnoreCase("checkPassword")){
                     if(fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false"))
                        checkPassword = Boolean.valueOf(fieldValue);
                 }
                 else if(fieldName.equalsIgnoreCase("isSecondary"))
                 {
                	 isSecondary = Boolean.valueOf(fieldValue);
                 }
                 else if(fieldName.equalsIgnoreCase("emailid")) {
                     String toEmailId = fieldValue;
                     // Every comma-separated address is validated after trimming; one bad address
                     // adds "emailid" to the invalid list, and an all-blank value counts as
                     // missing instead.
                     if (!toEmailId.trim().equals("")) {
                         String emailIds[] = toEmailId.split(",");
                         for (String eId : emailIds) {
                             if (!this.util.validateEmail(eId.trim())) {
                                 invaliderrList.add("emailid");
                             }
                         }
                     }else
                         missingerrList.add("emailid");
                     props.setProperty(fieldName, fieldValue.trim());
                 }
                 else {
                     // Only these three names are checked for empty values; other fields may be
                     // stored empty.
                     if (fieldName.matches("mailservername|mailserverport|timeout")) {
                         if (fieldValue.equals("")) {
                             missingerrList.add(fieldName);
                         }
                     }
                     else if (fieldName.equals("tlsMode")) {
                         // Any tlsMode other than "on" is stored as "off".
                         fieldValue = fieldValue.equals("on") ? "on" : "off";
                     }else if(fieldName.equals("fromemailid")){
                         // A blank sender address falls back to the rebrand notificationMailId and
                         // is validated like a supplied one.
                         if(fieldValue.trim().equals("")){
                             Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
                             fieldValue =  rebrandProps.getProperty("notificationMailId");
                         }
                         fromEmailId = fieldValue;
                         if (!this.util.validateEmail(fromEmailId.trim())) {
                             invaliderrList.add(fieldName);
                         }
                     }
                     props.setProperty(fieldName, fieldValue.trim());
                 }
        }
        // The loop only sees fields that were sent; this pass adds any required field that never
        // arrived, e.g. a request without timeout reports "timeout" as missing.
        for(String p : parameter){
        	if(props.getProperty(p)==null){
        		missingerrList.add(p);
        	}
        }
        if (!missingerrList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(missingerrList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!invaliderrList.isEmpty()){
            params.resp.prop.put("param",util.getListAsString(invaliderrList));
            params.resp.sendResponse(response, getResponseData( params.resp, 5009 ));
            return;
        }
    	// NmsUtil.mailServerDetailsHash is shared static state keyed 1 for primary and 2 for
    	// secondary; settingsId tells the writer which entry to replace.
    	Map mailServerDetails = NmsUtil.mailServerDetailsHash;
    	Properties mailServerProps = new Properties();
    	if(isSecondary)
    	{
    		mailServerProps = (Properties) mailServerDetails.get(2);
    		props.setProperty("settingsId", "2");
    	}
    	else
    	{
    		mailServerProps = (Properties) mailServerDetails.get(1);
    		props.setProperty("settingsId", "1");
    	}	
		if((mailPassword!=null && !mailPassword.isEmpty()) || (mailServerProps!=null && mailServerProps.getProperty("mailpassword")!=null)) {
			if(checkPassword) {
				String pass = mailServerProps.getProperty("mailpassword");
				props.setProperty("mailpassword",pass);
			}
			else
			{
				props.setProperty("mailpassword",mailPassword);
			}
		}
		else
		{
			props.setProperty("mailpassword", "");
		}
		if(RelationalMailServer.getInstance().updateMailServerSettings(props)){
            // The settings are reloaded into NmsUtil and the startup handler only after the write
            // succeeded, so the in-memory copies match the stored ones.
            NmsUtil.loadMailServerSettings();
            StartupHandlerUtil.getInstance().updateMailServerSettings();
            try {
                // A plugin SMTP update failure is only printed and does not change the success
                // reply.
                new PluginUtil().updateSMTPSettings();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            try{
                if(CommonUtil.isAppManagerInstalled()){
                    OpManagerLogger.printLog(1,"Proceeding to start a thread to push Mail server configuration to APM Plugin");
                    // The APM push runs on its own thread so the API reply is not held up by it;
                    // errors starting it are only printed.
                    Thread pluginPushMailServerThread = new Thread(()->AppManagerRequestUtil.pushMailServerConfigurations(false)); 
                    pluginPushMailServerThread.start();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // Only the primary server's sender address is written to the rebrand file as
            // notificationMailId.
            if(!isSecondary){
                Properties brandPropsToWrite = new Properties();
                brandPropsToWrite.setProperty("notificationMailId", fromEmailId);
                RebrandingUtil.getInstance().updateRebrandFile(brandPropsToWrite);
            }
            // With SSL or TLS on, a connection test is run through util.testMailServerConnection
            // before the reply is sent.
            if(secureMode.equals("on") || "on".equals(props.getProperty("tlsMode"))) {
                this.util.testMailServerConnection(isSecondary);
            }
	        params.resp.sendResponse(response, getResponseData( params.resp, 3012 ));
	    }
		else{
			params.resp.sendResponse(response, getResponseData( params.resp, 5182));
		}
	}
	else{
		params.resp.prop.put("params",util.getListAsString(Arrays.asList(parameter)));
        params.resp.sendResponse(response, getResponseData( params.resp, 5003 ));
		return;
	}    
	
}
 /**
  * Admits admin users, or privileged API keys on NetFlow editions; read-only admins are refused
  * even then. Adding itself is done by the private overload, whose code becomes the reply.
  */
 public void addUser(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
	String apiKey = request.getParameter("apiKey");
     if (((NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && UserUtil.getInstance().isUserPrivileged(apiKey)) || UserUtil.getInstance().isAdminUser()) {
    	 if (UserUtil.getInstance().isROAdmin(util.getUserId())) {
    		 params.resp.sendResponse(response, getResponseData(params.resp, 5050));
    	 } else {
	      int respCode = addUser(params, request);
	      params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    	 } 
	} else {
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));	
	} 
}
 /**
  * Creates a user and returns a response code rather than writing a response, with 3006 on
  * success. The method first validates parameters, roles, password policy, modules, edition
  * limits, duplicates, interface groups, business views and licensing. It then builds userProps
  * and the user DataObject, creates the account and adds NCM, NFA, group, view, APM, contact,
  * image, two-factor, audit and probe data. Any exception writes a failure audit entry and returns
  * 5161.
  */
 private int addUser(APIRequestParams params,HttpServletRequest request) {
     String[] customers = null;
     List cusList = null;
     String MSPRole = null;
	 String userName = request.getParameter("userName");
     String privilegeId = request.getParameter("privilege");
     try	{
         String password = request.getParameter("password");
         String domainName = request.getParameter("domainName");
         String emailId = request.getParameter("emailId");
         String authMethod = request.getParameter("authentication");
         String timeZone = request.getParameter("tZone");
         // A missing authentication parameter means local authentication, the only method that
         // needs a password.
         if(authMethod == null) {
        	 	authMethod = "local";
         }
         Vector errList = new Vector();
         // Absent parameters are collected together, e.g. a request without userName and tZone
         // lists both with 5003, before empty values are checked.
         if(userName == null) {
        	 errList.add("userName");
         }
         if(emailId == null) {
        	 errList.add("emailId");
         }
         if(authMethod.equals("local") && password == null) {
        	 errList.add("password");
         }
         if(privilegeId == null) {
             errList.add("privilege");
         }
         if(timeZone == null) {
             errList.add("tZone");
         }
         if(!errList.isEmpty()){
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
         }
         // The list is empty again here, since the previous check returned otherwise; blank values
         // for userName, emailId and a local password give 5006.
         if(userName.equals("")) {
        	 errList.add("userName");
         }
         if(emailId.equals("")) {
        	 errList.add("emailId");
         }
         if(authMethod.equals("local") && password.equals("")) {
        	 errList.add("password");
         }
         if(!errList.isEmpty()){
        	 params.resp.prop.put("params", util.getListAsString(errList));
        	 return 5006;
         }
         // A supplied domain must already be known under its upper-case name, or the add stops
         // with 5166.
         if(domainName!=null && !WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName.toUpperCase())){
        	 return 5166;
         }
         List<String> restrictionPrivileges = new ArrayList<>();
    	 Long privilege = Long.parseLong(privilegeId);
         String roleName = ITOMAAAUtil.getRoleName(privilege);
         Long currentUserId = util.getUserId();
         // Custom roles may be assigned only by callers whose cached entry has all core modules
         // enabled; a missing cache entry lets the request through.
         if(ITOMAAAUtil.isCustomRole(roleName)){
        	 OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", currentUserId);
        	 if(apicache!=null && !apicache.isAllCoreModulesEnabled()) {
    			return 5050;
    		}
         }
         // Passwords are policy-checked only when given; -1 means valid. For 5433 the policy's
         // minimum and maximum lengths are added as placeholders.
         if(password!=null && !"".equals(password)){
	        int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(userName, password);
	        if(isPasswordValidCode != -1){
		    	 if(isPasswordValidCode == 5433) {
					Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
					int minLength = (int) policyDetails.get("minLength");
					int maxLength = (int) policyDetails.get("maxLength");
		         	params.resp.prop.put("param", minLength);
				    params.resp.prop.put("param1", maxLength);
			    }
			    return isPasswordValidCode;
		    }
         }
         // Local users get the literal domain "NULL", and later lookups by user name and domain
         // use that same value.
         domainName = ((domainName == null ? "NULL" : domainName.toUpperCase()));
         if(authMethod.equals("domain")) {	 //If the user has created an account via ADAuth set a random key as password
        	 	password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
         } else if (authMethod.equals ("radius")) {
        	 password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        	 domainName = "RADIUS";
         }
         request.setAttribute("domainName", domainName);
         Map moduleMap = null;
         String modules = request.getParameter("modulesAllowed");
         JSONObject modulesAllowed = null;
         if(modules != null && !modules.isEmpty())
         {
        	 modulesAllowed = new JSONObject(modules);
         }
         // getModuleMap is called even when modulesAllowed is absent, so moduleMap is built in
         // either case.
         moduleMap = UserUtil.getInstance().getModuleMap(modulesAllowed);
 		 // On these editions the caller must be allowed to grant the requested modules (5050
 		 // otherwise), and at least one module must be "true" (5604 otherwise).
 		 if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNetFlow){
 			 if(!UserUtil.getInstance().isAllowedToAdd(util.getUserId(), moduleMap)){
 				 return 5050;	 
 			 }
 			 if(!moduleMap.containsValue("true"))
 			 {
 				 return 5604;
 			 }
 		 }
        Properties userProps = new Properties();
        // On the MSP central server customerList is required. Administrator and Operator become
        // MSP users, non-custom roles whose name starts with "Customer" become Customer users, and
        // all others stay MSP.
        if (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) {
            customers = request.getParameter("customerList").split(",");
            cusList = Arrays.asList(customers);
            MSPRole = ITOMAAAUtil.getRoleName(privilege);
            String userType = "MSP";
            if ((!MSPRole.equals("Administrator") && !MSPRole.equals("Operator"))) {
                if (MSPRole.startsWith("Customer") && !ITOMAAAUtil.isCustomRole(MSPRole)) {
                    userType = "Customer";
                }
            }
            userProps.setProperty("userType",userType);
        }
		
        // An existing user with the same name and normalized domain gives 5164 with the name in
        // the response properties.
        if(MickeyLiteUtil.getUserId(userName, domainName)!=null){
                 params.resp.prop.put("userName", userName);
                 return 5164;
        }
        boolean isIntfGroupUser = false;
        Map allIntfGroupsMap = null;
     	String selectedIntfGroups = request.getParameter("intfGroups");
     	// Interface-group users are refused on MSP, RMM and Lite editions and for roles other than
     	// Administrator or Operator. isGroupExists fills allIntfGroupsMap, which the group
     	// association uses later. All modules but OPM are then switched off.
     	if(selectedIntfGroups!=null && !selectedIntfGroups.isEmpty()) {
     		if (NmsUtil.isMSPEdition || NmsUtil.isRMMEdition || NmsUtil.isOPMLiteEdition) {
     			return 5050;
     		}
     		if(!"Administrator".equals(roleName) && !"Operator".equals(roleName)){
     			return 5050;
     		} 
     		isIntfGroupUser = true;
     		restrictionPrivileges.add("intfGroupRestricted");
     		allIntfGroupsMap = new HashMap();
     		boolean grpsExist = GroupUserUtil.getInstance().isGroupExists(selectedIntfGroups, "interface", allIntfGroupsMap);
     		if(!grpsExist) {
     			return 7508;
     		}
			for(String module : ITOMConstants.MODULE_STATUS_KEY_MAP.keySet()){
				String key = ITOMConstants.MODULE_STATUS_KEY_MAP.get(module);
				moduleMap.put(key, "false");
			}
			moduleMap.put("enableOPMModule", "true");
     	}
     	Vector group = new Vector();
        String bViews = request.getParameter("bvName");
        String bvNames = "";
        // Each view name gets "iew.netmap" appended and is kept only if MapAPI lists it.
        // "Lab,Edge" with only Lab known leaves bvNames "Labiew.netmap,", and no match at all
        // gives 5165.
        if(!isIntfGroupUser && bViews != null) {
        	 String[] arr = bViews.split(",");
             Vector<String> mapNames = (Vector<String>)((MapAPI)NmsUtil.getAPI("MapAPI")).getMapNames();
             for(String mapName : arr) {
                 mapName+="iew.netmap";
                 if(mapNames.contains(mapName)) {
                     group.addElement(mapName);
                     bvNames+= mapName + ",";
                 }
             }
             if(group.isEmpty()) {
            	 params.resp.prop.put("bvName", bViews);
                 return 5165; 
             }
        }
        if(!bvNames.isEmpty()) {
        	restrictionPrivileges.add("bvRestricted");
        }
        // A false answer from LicenseFrameWorkAPI.isAllowed(19) stops the add with 5162 after all
        // other validation has passed.
        if(!LicenseFrameWorkAPI.getInstance().isAllowed(19))
        {
            return 5162;
        }
		String ncmDevices = request.getParameter("ncmdevices");
		String ncmtags = request.getParameter("ncmtags");
		String ncmDeviceGroups = request.getParameter("ncmdevicegroups");
		String ncmallDevices = request.getParameter("ncmallDevices");
				
		// NCM privileges default to Administrator. Any NCM scoping parameter, or an ncmallDevices
		// value other than "true", replaces it: administrators get ncmRestricted, also added to
		// the restriction list, and other roles get their own role name.
		ArrayList ncmPrivileges = new ArrayList();
		ncmPrivileges.add("Administrator");
		if(!isIntfGroupUser && ((ncmallDevices != null && !"".equals(ncmallDevices) && !"true".equalsIgnoreCase(ncmallDevices)) || (ncmDevices != null && !"".equals(ncmDevices)) || (ncmDeviceGroups != null && !"".equals(ncmDeviceGroups)) || (ncmtags != null && !"".equals(ncmtags)))) {
			ncmPrivileges.remove("Administrator");
			if(roleName!=null && roleName.equals("Administrator")) {
				restrictionPrivileges.add("ncmRestricted");
				ncmPrivileges.add("ncmRestricted");
			} else {
				ncmPrivileges.add(roleName);
			}
		}

        userProps.setProperty("userName", userName);
        userProps.setProperty("password", password);
        // The domain is stored in userProps only for domain and RADIUS users; local users have no
        // domain entry there.
        if(authMethod.equals("domain") || authMethod.equals ("radius")){
            userProps.setProperty("domain", domainName);
        }
        userProps.setProperty("authMeth",authMethod);
        userProps.put("group",privilege);
        // The same restrictionPrivileges list object is stored, and it is put again below after
        // opuRestricted is added.
        userProps.put("restrictionPrivileges", restrictionPrivileges);
        // Without firewall resources, or for interface-group users, the filter is "1=1". On the
        // admin server a missing fwaCollId defaults to "-1".
        if(!isIntfGroupUser && (request.getParameter("fwaresources")!=null && !"".equals(request.getParameter("fwaresources")))){
        		userProps.setProperty("fwaResources",request.getParameter("fwaresources"));
        		if(StartUPUtil.getInstance().isAdminServer()){
        			String fwaCollId = request.getParameter("fwaCollId");
        			if(fwaCollId == null){
                		fwaCollId = "-1";
                	}
                	userProps.setProperty("fwaCollId", fwaCollId);
        		}
        }
        else{
        		userProps.setProperty("fwaResources", "1=1");
        }
        userProps.setProperty("raMode", request.getParameter("raMode")!=null ? request.getParameter("raMode"):"0");
        String ipamscopeoption = request.getParameter("ipamstnoptions");
        // The ""+ concatenation stores a missing spmstnoptions as the text "null".
        if(ipamscopeoption != null)
        {
        	userProps.put("ipamstnoptions", ""+request.getParameter("ipamstnoptions"));
        	userProps.put("spmstnoptions", ""+request.getParameter("spmstnoptions"));
        	String ipamgroups = request.getParameter("ipamscopegroups");
        	String spmgroups = request.getParameter("spmscopegroups");
        	if(!isIntfGroupUser && ipamgroups!=null) {
        		userProps.put("ipamgroups", ipamgroups); 
        	}
        	if(!isIntfGroupUser && spmgroups!=null) {
        		userProps.put("spmgroups", spmgroups);
        	}
        	if(!isIntfGroupUser && (spmgroups!=null || ipamgroups!=null)){
        		restrictionPrivileges.add("opuRestricted");
                userProps.put("restrictionPrivileges", restrictionPrivileges);	
        	}
        }
        // When constructAddUserDO returns null the block below is skipped, and userId and apiKey
        // stay null for the steps after it.
        DataObject obj = MickeyLiteUtil.constructAddUserDO(userProps);  
                Long userId = null;
                String apiKey = null;
        if (obj != null) {
            String tZone = request.getParameter("tZone");
            // The time zone row is linked through the USER_ID assigned in the AaaUser row of the
            // same DataObject, so it is created together with the account.
            Row userTZoneRow = new Row("User_TZone");
            userTZoneRow.set("ZONE_ID", tZone);
            userTZoneRow.set("USER_ID", obj.getFirstValue("AaaUser", "USER_ID"));
            obj.addRow(userTZoneRow);
        	if(moduleMap != null)
        	{
				// enableAPMModule copies enableOPMModule for Administrator or Operator on OPM and
				// OPMPLUS, provided the user is not an interface-group user; everyone else gets
				// "false".
				if(!isIntfGroupUser && ((roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) && ( NmsUtil.isOPM || NmsUtil.isOPMPLUS)))
				{
        			moduleMap.put("enableAPMModule", moduleMap.get("enableOPMModule"));
        		}
				else
				{
        			moduleMap.put("enableAPMModule","false");                
        		}
        		obj.append(UserUtil.getInstance().updateUserModuleMap(obj.getFirstValue("AaaUser", "USER_ID"),moduleMap));
        	}
        	try{
                // A PasswordException during creation is turned into a response code by the
                // inherited getPasswdExErrorCode, and the method returns that code.
                AuthUtil.createUserAccount(obj);
            }
            catch(PasswordException pe) {
            	OpManagerLogger.printErr(1, "OpManager API:: Password Exception occured while Creating User Account : ",pe);
        		int errorCode = getPasswdExErrorCode(pe.getMessage());
                return errorCode;
            }
            Row  loginRow = obj.getFirstRow("AaaLogin");
            userId = (Long)loginRow.get("USER_ID");
            if (NmsUtil.isMSPCentral) {
                updateCustomerForUser(userId, cusList);
            }
            APIKeyGenerator keyGen = new APIKeyGenerator();
            // The API key is generated for the user ID found by name and normalized domain.
            apiKey = keyGen.checkAndGenerateApiKey(OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(userName,domainName),-1L);
	        try{
                Long loginId = (Long) loginRow.get("LOGIN_ID");
                String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
                // updatedBy is the user name behind the caller's API key, or a single space when
                // no details are found.
                Properties prop = util.getUserDetailsForKey(request.getParameter("apiKey"));
                String updatedBy = prop!=null ? prop.getProperty("USERNAME") : " ";
                // NCM scoping uses the first one present: devices, then device groups, then tags;
                // with none, the user is stored with no device list and the chosen privileges.
                if(ncmDevices!=null &&  !"".equals(ncmDevices)) {
        	        RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, ncmDevices, ncmPrivileges, updatedBy,ipAddress);
                } else if(ncmDeviceGroups!=null && !"".equals(ncmDeviceGroups)) {
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, true, ncmDeviceGroups, null, ncmPrivileges, updatedBy,ipAddress);
                } else if(ncmtags!=null && !"".equals(ncmtags)) {
                    RESTApiQueryUtil.getInstance().addTagtoUser(loginId,ncmtags);
                }
                else{
                	RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, null, ncmPrivileges, updatedBy,ipAddress);
                }
                // Approval admin IDs are parsed as longs. A non-numeric ID throws inside this try,
                // is printed, and skips the approval update without failing the add.
                String approvalAdmins=request.getParameter("approvalAdminList");
    		    if(approvalAdmins!=null && !"".equals(approvalAdmins)){
    			String[] admins=approvalAdmins.split(",");
    			Long[] authorityUsers=new Long[admins.length];
    			int i=0;
    			for(String str:admins){
    				authorityUsers[i]=Long.valueOf(str);
    				i++;
    			}
    			RESTApiQueryUtil.getInstance().updateApprovalUser(loginId,authorityUsers);
    			}
            }catch (Exception e) {
				e.printStackTrace();
			}
    		Map userMap = new HashMap();
    		// setNFADeviceIds both tests for NFA group parameters and fills userMap, so NFA
    		// properties are added only when some group parameter was sent.
    		if(!isIntfGroupUser && setNFADeviceIds(userMap,request)) {
    			userMap.put("userId", userId);
    			userMap.put("group", privilege);
    			userMap.put("operation", "add");
    			userMap.put("userName", userName);
    			userMap.put("tZone",tZone);
    			UserUtil.getInstance().addNFAUserProperties(obj,userMap);
    		}
        } 
    	if(isIntfGroupUser) {
    		GroupUserUtil.getInstance().associateGroupsToUser(selectedIntfGroups, allIntfGroupsMap, userName, domainName);
    	}
    	// When bvName was sent the matched views are associated. For interface-group users bvNames
    	// is empty, since the view loop was skipped. Without views, an Administrator or Operator
    	// is added to APM when it is installed.
    	if(bViews != null) {
    		    BusinessViewUtil.getInstance().associateBVToUser(bvNames, userName, domainName);
	    } else if(AppManagerAuthUtil.isAppManagerInstalled() && (roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator"))){
			Properties prop = new Properties();
			prop.setProperty("role", roleName.equalsIgnoreCase("Operator") ? "USERS":"ADMIN");
			prop.setProperty("username", OpManagerUtil.getInstance().getUserNameWithDomainName(userName, domainName));
			prop.setProperty("mailid", emailId);
			AppManagerRequestUtil.addModifyUserDetails(prop);
		}
        WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();		
        ReportUtil.addFavReportsToNewUser(userName,domainName);
        LicenseQueryUtil.pushLicenceModuleCountToNOC();
        util.addUserContactInfo(request);
        // Contact details are written for the new login with empty strings in place of a missing
        // landline or mobile number; SMS and Twitter IDs always start empty.
        String eId =  request.getParameter("emailId");
        String phoneNo = request.getParameter("landLine");
        String mobileNo = request.getParameter("mobileNo");
        Properties contactProps = new Properties();
        contactProps.setProperty("emailId",eId);
        if(phoneNo!=null) {
            contactProps.setProperty("landLine",phoneNo);
        } else {
            contactProps.setProperty("landLine", "");
        }
        if(mobileNo!=null) {
            contactProps.setProperty("mobileNo", mobileNo);
        }else {
        	contactProps.setProperty("mobileNo", "");
        }
        contactProps.setProperty("smsId", "");
        contactProps.setProperty("twitterId", "");
        UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
        uciUtil.modifyLoginDetails(userName,domainName,contactProps);
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if(isMultipart){
			updateUserImage(String.valueOf(userId),request);
		}
        TFAUtil.handleNewUser(userId);
        request.getSession().setAttribute("ISUSER_COUNT_EXCEEDED", "false");
				
					// On a reporting server the new user's role list and the sendConf and
					// ApplyConfTo values are placed in NFAEEThreadLocal for the rest of this
					// request's thread.
					if(NFAEEUtil.getInstance().isReportingServer()) {
						NFAEEThreadLocal.setVal("NFADECSRoleNamesList", UserUtil.getInstance().getRoleListForUser(userId));
						NFAEEThreadLocal.setVal("sendConf", "true");
						NFAEEThreadLocal.setVal("ApplyConfTo", "userMgmt");
					}

		AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.success"), userName, privilege), 3, "webclient.audit.adduser");
		if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
			MessageProvider.getInstance().hideMessageForAction("NFA_Devices_Configure_User_Management_users");
		}  
    	// The password synced to APM is the one resolved above, which for domain and RADIUS users
    	// is the generated random key.
    	if(AppManagerAuthUtil.isAppManagerInstalled()) {
			AppManagerRequestUtil.syncAPMUser(userId, userName, password, domainName);
		}
	    // && binds tighter than ||, so this runs for product 4 in context 1, or for MSP edition
	    // with server role 1.
	    if (FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1 || NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) {
	        DataObject userDO = UserUtil.getInstance().getUserDOForProbes(obj,userId);
	        com.me.opmanager.extranet.remote.communication.fw.DataObject eeDO = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
	        Map<String, Object> dataMap = new HashMap<>();
	        dataMap.put("userDO",userDO);
	        dataMap.put("privilege",privilege);
	        dataMap.put("restrictionPrivileges",restrictionPrivileges);
	        dataMap.put("approvalAdminList", request.getParameter("approvalAdminList"));
	        dataMap.put("contactProps",contactProps);
	        List<String> selectedProbes = new ArrayList<>();
	        // MSP users get probe login option -1 when their role starts with "MSP", otherwise 1,
	        // and their probe list comes from CustomerHandler.
	        if (NmsUtil.isMSPEdition){
	        	userProps.put("probeLoginOpt", MSPRole.startsWith("MSP")? -1 : 1);
	        	dataMap.put("customerList", cusList);
				String probes = CustomerHandler.getInstance().getProbeListForUser(userId);
				if(probes!=null && !probes.isEmpty()){
					selectedProbes = Arrays.asList(probes.split(","));
				}
			}
			else{
				// probeLoginOpt defaults to "0". selectedProbes is a JSON array of IDs, e.g.
				// ["101","102"] adds LoginSelectedProbe rows with PROBE_ID 101 and 102 next to the
				// PROBE_LOGIN_OPT property row.
				String probeLoginOpt = request.getParameter("probeLoginOpt");
				probeLoginOpt = probeLoginOpt == null ? "0" : probeLoginOpt;

				userProps.put("probeLoginOpt", Integer.parseInt(probeLoginOpt));
				String selectedProbesValue = request.getParameter("selectedProbes");
				JSONArray selectedProbesArray = new JSONArray();
				if (selectedProbesValue != null && !selectedProbesValue.isEmpty()) {
					selectedProbesArray = new JSONArray(selectedProbesValue);
				}
                selectedProbes = new ArrayList<>();
	            DataObject probeConfDO = DataAccess.constructDataObject();
	            Row probeLoginOptRow = new Row("AaaUserProperty");
	            probeLoginOptRow.set("USER_ID",userId);
	            probeLoginOptRow.set("PROP_NAME","PROBE_LOGIN_OPT");
	            probeLoginOptRow.set("PROP_VALUE",probeLoginOpt);
	            probeConfDO.addRow(probeLoginOptRow);
	            for(int i=0;i<selectedProbesArray.length();i++)
	            {
	            		selectedProbes.add(selectedProbesArray.getString(i));
		            Row probeRow = new Row("LoginSelectedProbe");
		            probeRow.set("USER_ID",userId);
		            probeRow.set("PROBE_ID",Long.valueOf(selectedProbesArray.getString(i)));
		            probeConfDO.addRow(probeRow);
	            }
	            DataAccess.add(probeConfDO);
			}
			userProps.put("selectedProbes", selectedProbes);
	        dataMap.put("userProps",userProps);
			dataMap.put("userImage", UserUtil.getInstance().getUserImageMap(userId.toString()));
			if((ncmDeviceGroups!=null && !"".equals(ncmDeviceGroups))) {
				dataMap.put("ncmDeviceGroups",ncmDeviceGroups);
	        }
	        eeDO.setObjectData(userDO);
	        OpManagerLogger.printLog(4, "Sending add request to probes for the user ::::" + userName);
	        GetModuleListener.getInstance().sendData("ADD",dataMap,400,null,1);
	    }
        return 3006;
    }
    catch(Exception ex) {  
    	OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ",ex);
	    AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.failure"), userName, privilegeId), 1, "webclient.audit.adduser");
        return 5161;
    } 
		
}

/**
 * Replaces a user's customer mappings: every UserToCustomerMap row for the user is deleted, then
 * one row per customer ID is added, so an empty list leaves none. A DataAccessException is only
 * printed, so callers are not told the replacement failed.
 */
public void updateCustomerForUser(long userId,List<String> cusList){
	try{
	    DataObject obj = DataAccess.constructDataObject();
	    Criteria condition = new Criteria(new Column("UserToCustomerMap", "USERID"), userId, 0);
	    DataAccess.delete(condition);
	    for(String customer:cusList){
	    	long cusId = Long.valueOf(customer);
	        Row mapEntry = new Row("UserToCustomerMap");
	        mapEntry.set("CUSTOMERID",Long.valueOf(cusId));
	        mapEntry.set("USERID",Long.valueOf(userId));
	        obj.addRow(mapEntry);
	    }
	    DataAccess.add(obj);
	}catch(DataAccessException e){
		e.printStackTrace();
	}
}

/**
 * Copies NFA group selections into userMap and returns false only when all ten group parameters
 * are null or empty. If any ID parameter is present, only the ID keys are copied and the name
 * lists are ignored. DevGroupId "3,4" plus DevGroup "Core" yields only DevGrpIdList "3,4".
 */
public boolean setNFADeviceIds(Map userMap, HttpServletRequest request) {
	
	String devGrpListId = request.getParameter("DevGroupId");
	String IPGrpListId = request.getParameter("IPGroupId");
	String InfGrpListId = request.getParameter("InterfaceGroupId");
    String APGrpListId = request.getParameter("accessPointGroupId");
	String SSIDGrpListId = request.getParameter("SSIDGroupId");
	
	if(StringUtils.isEmpty(devGrpListId) && StringUtils.isEmpty(IPGrpListId) && StringUtils.isEmpty(InfGrpListId) 
            && StringUtils.isEmpty(APGrpListId) && StringUtils.isEmpty(SSIDGrpListId)) {
		
		String devGrpList = request.getParameter("DevGroup");
		String IPGrpList = request.getParameter("IPGroup");
		String InfGrpList = request.getParameter("InterfaceGroup");
		String APGrpList = request.getParameter("accessPointGroup");
		String SSIDGrpList = request.getParameter("SSIDGroup");
			
		if(StringUtils.isEmpty(devGrpList) && StringUtils.isEmpty(IPGrpList) && StringUtils.isEmpty(InfGrpList) && StringUtils.isEmpty(APGrpList) && StringUtils.isEmpty(SSIDGrpList)) {
			return false;
		}
			
        // Empty branches mean only non-empty name lists are copied. The AP list goes in under the
        // lower-case key apGrpList.
        if(devGrpList == null || devGrpList.equals("")) {
        }else{
            userMap.put("devGrpList", devGrpList);
            }
                
        if(IPGrpList == null || IPGrpList.equals("")) {
           }
           else {
               userMap.put("IPGrpList", IPGrpList);
           }

           if(InfGrpList == null || InfGrpList.equals("")) {
           }
           else {
               userMap.put("InfGrpList", InfGrpList);
           }
           
           if(APGrpList == null || APGrpList.equals("")) {
			}
			else {
				userMap.put("apGrpList", APGrpList);
		   }
           
		   if(SSIDGrpList == null || SSIDGrpList.equals("")) {
			}
			else {
				userMap.put("SSIDGrpList", SSIDGrpList);
		   }

           return true;
	}
	else
	{
		if(!StringUtils.isEmpty(devGrpListId)) {
			userMap.put("DevGrpIdList", devGrpListId);
		}
		if(!StringUtils.isEmpty(IPGrpListId)) {
			userMap.put("IPGrpIdList", IPGrpListId);
		}
		if(!StringUtils.isEmpty(InfGrpListId)) {
			userMap.put("InfGrpIdList", InfGrpListId);
		}
		if(!StringUtils.isEmpty(APGrpListId)) {
			userMap.put("apGrpIdList", APGrpListId);
		}
		if(!StringUtils.isEmpty(SSIDGrpListId)) {
			userMap.put("SSIDGrpIdList", SSIDGrpListId);
		}
		
		return true;
	}
}
 /**
  * Updates another user's role, restrictions, password, scopes, views, groups, contacts, probes
  * and modules. The target is found by user name and domain, or by userId. Updating yourself gives
  * 5050. Central users on product 4 or 1 in context 2 cannot be edited here. Probes and NFA
  * receive the change in userMap, and the method ends with an audit entry and a success reply.
  */
 public void updateUserConfiguration(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
 {
	 String apiKey = request.getParameter("apiKey");
	 Long userID = util.getUserId();
	 if(!UserUtil.getInstance().isUserPrivileged(apiKey) || UserUtil.getInstance().isCustomerLogin(userID.longValue()) || UserUtil.getInstance().isROAdmin(userID)) //Only Administrator is allowed to update user
	 {
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		return;
	 }
	 String[] customers = null;
     List cusList = null;
     String username = request.getParameter("userName");
     String domainName = request.getParameter("domainName");
     String isallDevs =  request.getParameter("allDevices");    
     String privilegeId = request.getParameter("privilege");
     String userId = request.getParameter("userId");
     List errList=new ArrayList();
	// Either userName or userId identifies the target; with both missing "userName" is reported,
	// and privilege is always required.
	if(username == null && userId == null)
	{
		errList.add("userName");
	}
	if(privilegeId == null)
	{
		errList.add("privilege");
	}

	if(!errList.isEmpty()){
	params.resp.prop.put("params", util.getListAsString(errList));
	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	return;
	}

	// An empty userName is rejected with 5009 even when userId is also sent.
	if("".equals(username)) 
	{
		params.resp.prop.put("param", "userName");
		params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		return;
	}
	// Both a missing domain and the text "null" become the literal "NULL" used for local users.
	if(domainName==null ||  domainName.equals("null")) {
		domainName = "NULL";
	}
	String[] updatedViews = null;
    Long privilege = Long.parseLong(privilegeId);
    String roleName = ITOMAAAUtil.getRoleName(privilege);
    // The custom-role check uses the caller's cached entry, as in addUser.
    if(ITOMAAAUtil.isCustomRole(roleName)){
    	OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userID);
    	if(apicache!=null && !apicache.isAllCoreModulesEnabled()) {
    		params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
			return;
    	}
    }
    List<String> restrictionPrivileges = new ArrayList<>(4);
	boolean isIntfGroupUser = false;
	Map allIntfGroupsMap = null;
	String selectedIntfGroups = request.getParameter("intfGroups");
	if(selectedIntfGroups!=null && !selectedIntfGroups.isEmpty()) {
		if (NmsUtil.isMSPEdition || NmsUtil.isRMMEdition || NmsUtil.isOPMLiteEdition) {
    		params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
			return;
    	}
		if(!"Administrator".equals(roleName) && !"Operator".equals(roleName)){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		} 
		isIntfGroupUser = true;
		restrictionPrivileges.add("intfGroupRestricted");
		allIntfGroupsMap = new HashMap();
		boolean grpsExist = GroupUserUtil.getInstance().isGroupExists(selectedIntfGroups, "interface", allIntfGroupsMap);
		if(!grpsExist) {
			params.resp.sendResponse(response,params.resp.getErrorResponse(7508,NmsUtil.GetString("webclient.logicalgroup.group.invalid")));
			return;
		}
	}
     // Interface-group users get no business views. Each name gets "iew.netmap," appended, e.g.
     // "Lab" gives "Labiew.netmap,"; unlike addUser, the names are not checked against MapAPI.
     if(!isIntfGroupUser && request.getParameter("bvName")!=null)
 	{
 		updatedViews = request.getParameter("bvName").split(",");
 	}
 	if(updatedViews == null)
 	{
 		updatedViews = new String[0];
 	}
 	String bvs = "";
 	for(String bview : updatedViews)
 	{
 		bvs = bvs + bview + "iew.netmap,";
 	}
	Long user = null;
	Long loginId = null;
    	if(userId == null)// Only username is specified
    	{
		// Name lookup supplies the user ID, login ID and userId string; an unknown name gives
		// 5166.
		user = MickeyLiteUtil.getUserId(username,domainName);
		if (user==null)
		{
			params.resp.sendResponse(response,params.resp.getErrorResponse(5166,NmsUtil.GetString("webclient.login.forgotpass.nouser")));
			return;
		}
		loginId = MickeyLiteUtil.getLoginId(username, domainName);
		userId = String.valueOf(user);
    	}
	else //User Id is specified
    	{
		user = Long.valueOf(userId);
		// With userId given, the stored name, domain and login ID replace whatever userName and
		// domainName the request carried.
		Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(userId);
		username = userProps.getProperty("USERNAME");
		domainName = userProps.getProperty("DOMAINNAME");
		loginId = Long.valueOf(userProps.getProperty("LOGIN_ID"));
    	}
    	// Comparing with the caller's ID stops users from changing their own role or restrictions.
    	if(user.equals(userID)){
    		params.resp.sendResponse(response, getResponseData(params.resp,5050));
    		return;
    	}
    	Map userMap = new HashMap();
        String MSPRole = null;
        String userType = null;
        // The MSP user type row is written at this point, so it stays changed even if a later
        // check rejects the request.
        if (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) {
            customers = request.getParameter("customerList").split(",");
            cusList = Arrays.asList(customers);
            MSPRole = ITOMAAAUtil.getRoleName(privilege);
            userType = "MSP";
            if (!MSPRole.equals("Administrator") && !MSPRole.equals("Operator")) {
                if (MSPRole.startsWith("Customer") && !ITOMAAAUtil.isCustomRole(MSPRole)) {
                    userType = "Customer";
                }
            } else {
				userType = "MSP";
			}
            UserUtil.getInstance().updateMSPUserTypeRow(Long.valueOf(userId), userType);
			userMap.put("userType", userType);
        }
        // The update runs unless all three hold: product 4 or 1, context 2, and a central target
        // user. Product 1 in context 2 with a central user goes to the error branch at the end.
        if(FrameworkUtil.getProductId() != 4 && FrameworkUtil.getProductId() != 1 ||
                FrameworkUtil.getProductContext() != 2 || !UserUtil.getInstance().isCentralUser(user)){
    	Map moduleMap = null;
    	String modules = request.getParameter("modulesAllowed");
    	 if(modules != null && !modules.isEmpty())
     	{
         	JSONObject modulesAllowed = new JSONObject(modules);
         	moduleMap = UserUtil.getInstance().getModuleMap(modulesAllowed);
     	}
		if (NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNetFlow) {
			OpManagerAPICache currentUser = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userID);
			OpManagerAPICache updatedUser = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", user);
			// A caller without all modules may neither send modulesAllowed nor edit an already
			// authorized user; a map with no "true" value gives 5604.
			if (!currentUser.isAllModulesEnabled() && (modules != null || updatedUser.isUserAuthorized())) {
	       	 params.resp.sendResponse(response, getResponseData(params.resp, 5050));
	     	 return;
			} else if (moduleMap != null && !moduleMap.containsValue("true")) {
	       	 params.resp.sendResponse(response, getResponseData(params.resp, 5604));
				return;
		 } 
		}
	 if(!isIntfGroupUser && !bvs.isEmpty()) {
		 restrictionPrivileges.add("bvRestricted");
	 }

        String password = request.getParameter("password");
            if(password == null) {
                password = request.getParameter("password");
            }
    	if(password!=null && !"".equals(password)){ //Password is specified...Update it
    	
    			// The new password must pass the policy check before MickeyLiteUtil.changePassword
    			// runs; 5433 adds the length placeholders as in addUser.
    			int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(username, password);
        	if(isPasswordValidCode != -1){
		    	 if(isPasswordValidCode == 5433) {
					Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
					int minLength = (int) policyDetails.get("minLength");
					int maxLength = (int) policyDetails.get("maxLength");
		         	params.resp.prop.put("param", minLength);
				    params.resp.prop.put("param1", maxLength);
			    }
                params.resp.sendResponse(response, getResponseData(params.resp, isPasswordValidCode));
                return;
		    }
			else
			{
				try{
					boolean status  = MickeyLiteUtil.changePassword( username ,domainName,password);
				           	if(status) {
                    // After a successful change the probe-side password DataObject is kept in
                    // userMap for the probe push below.
                    userMap.put("passwordUpdateDO",UserUtil.getInstance().getPasswordDOForProbes(username,domainName));
			    //Log out the sessions of the user whose password was changed
			    UserUtil.getInstance().logoutPassChangedUser(request,userId);
			}
				}
				catch(PasswordException pe) {
         			OpManagerLogger.printErr(1, "OpManager API:: Password Exception occured while changing password : ",pe);
        				int errorCode = getPasswdExErrorCode(pe.getMessage());
                        params.resp.sendResponse(response, getResponseData(params.resp, errorCode));
                        return;
         		}
		}
            // The POLICY_CHANGE_ALERT property is removed whenever a valid password was supplied
            // without a PasswordException, even if changePassword returned false.
            UserUtil.getInstance().removeUserProperty(user,"POLICY_CHANGE_ALERT");
		}
    
		String tZone = request.getParameter("tZone");
		userMap.put("operation", "modify");
		userMap.put("userName", username);
		userMap.put("userId", user);
		userMap.put("tZone", tZone);
		userMap.put("group",privilege);
		String ncmDevices = request.getParameter("ncmdevices");
		String ncmDeviceGroups = request.getParameter("ncmdevicegroups");
		String ncmtags = request.getParameter("ncmtags");
		String ncmallDevices = request.getParameter("ncmallDevices");
		
		ArrayList ncmPrivileges = new ArrayList();
		ncmPrivileges.add("Administrator");
		if(!isIntfGroupUser && ((ncmallDevices != null && !"".equals(ncmallDevices) && !"true".equalsIgnoreCase(ncmallDevices)) || (ncmDevices != null && !"".equals(ncmDevices)) || (ncmDeviceGroups != null && !"".equals(ncmDeviceGroups)) || (ncmtags != null && !"".equals(ncmtags)))) {
				ncmPrivileges.remove("Administrator");
			if(roleName!=null && roleName.equals("Administrator")) {
				restrictionPrivileges.add("ncmRestricted");
				ncmPrivileges.add("ncmRestricted");
			} else {
				ncmPrivileges.add(roleName);
			}
		}
		// Unlike addUser, IPAM and SPM groups are stored even for interface-group users; only the
		// opuRestricted flag depends on that. updateUserScope runs even when opuprop is empty.
		Properties opuprop = new Properties();
        String ipamscopeoption = request.getParameter("ipamstnoptions");
        if(ipamscopeoption != null)
        {
        	opuprop.put("ipamstnoptions", ""+request.getParameter("ipamstnoptions"));
        	opuprop.put("spmstnoptions", ""+request.getParameter("spmstnoptions"));
        	String ipamgroups = request.getParameter("ipamscopegroups");
        	String spmgroups = request.getParameter("spmscopegroups");
        	if(ipamgroups!=null){
        		opuprop.put("ipamgroups", ipamgroups);
        	}
        	if(spmgroups!=null) {
        		opuprop.put("spmgroups", spmgroups);
        	}
        	if(!isIntfGroupUser && (ipamgroups!=null || spmgroups!=null)) {
        		restrictionPrivileges.add("opuRestricted");
        		userMap.put("restrictionPrivileges", restrictionPrivileges);
        	}
        }
        OpUtilsUserScopeUtil opuScopeUtil = new OpUtilsUserScopeUtil();
        opuScopeUtil.updateUserScope(opuprop, user);
        List roleIds = UserUtil.getInstance().getRoleListForUser(user);
        if (NmsUtil.isMSPCentral) {
            updateCustomerForUser(Long.valueOf(userId), cusList);
        }
        // The role and restrictions are written together; userType is null outside the MSP central
        // server.
        UserUtil.getInstance().updateUserRole(user, privilege, restrictionPrivileges, userType);
        userMap.put("newRole",ITOMAAAUtil.getRoleName(privilege));
        userMap.put("restrictionPrivileges", restrictionPrivileges);
	    try{
            String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
            // updatedBy comes from the request principal. Any failure in this block, a missing
            // principal included, is only printed and does not stop the update.
            String updatedBy = request.getUserPrincipal().getName();
	    	if(ncmDevices!=null &&  !"".equals(ncmDevices)) {
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, ncmDevices, ncmPrivileges, updatedBy,ipAddress);
	    	} else if(ncmDeviceGroups!=null && !"".equals(ncmDeviceGroups)) {
	            RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, true, ncmDeviceGroups, null, ncmPrivileges, updatedBy,ipAddress);
	    	} else if(ncmtags!=null && !"".equals(ncmtags)) {
	            RESTApiQueryUtil.getInstance().addTagtoUser(loginId,ncmtags);
	    	}
	    	else{
	    		RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, null, ncmPrivileges, updatedBy,ipAddress);
	    	}    	  
	    }catch (Exception e) {
			e.printStackTrace();
		}
		String fwaResources = request.getParameter("fwaresources");
		// The return value is ignored; userMap gets whichever group keys the request carried
		// before addNFAUserProperties writes them.
		setNFADeviceIds(userMap,request);
		// On the admin server only the collector ID is updated; elsewhere the resource filter is.
		// Interface-group users and requests without resources are reset to "1=1".
		if(!isIntfGroupUser && fwaResources!=null && !"".equals(fwaResources)){
    		if(StartUPUtil.getInstance().isAdminServer())
    			UserUtil.getInstance().updateFwaColIdForUser(request.getParameter("fwaCollId"), user);
    		else
    			UserUtil.getInstance().updateFirewallResourcesForUser(fwaResources,user);
    	}
    	else{
    		UserUtil.getInstance().updateFirewallResourcesForUser("1=1",user);
    	}
    	if(request.getParameter("raMode")!=null && !"".equals(request.getParameter("raMode")))
    	{
    		UserUtil.getInstance().updateFwaRAMode(request.getParameter("raMode"),user);
    	}
		DataObject obj = DataAccess.constructDataObject();
		UserUtil.getInstance().addNFAUserProperties(obj,userMap);
		DataAccess.update(obj);
    	// All views are removed first, so an empty bvName list leaves the user with none. Users
    	// with views are deleted from APM; users without views are deleted from APM unless they
    	// are Operator or Administrator, who are added or modified there.
    	BusinessViewUtil.getInstance().removeBVFromUser(null, loginId);
    	if(updatedViews.length > 0) {
    		BusinessViewUtil.getInstance().associateBVToUser(bvs, loginId);
    		
			if (AppManagerAuthUtil.isAppManagerInstalled()) {
				AppManagerRequestUtil.deleteUser(OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
			}
        } else if(AppManagerAuthUtil.isAppManagerInstalled()){
			if(!roleName.equalsIgnoreCase("Operator") && !roleName.equalsIgnoreCase("Administrator")) {
				AppManagerRequestUtil.deleteUser(OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
			} else {
				Properties prop = new Properties();
				prop.setProperty("role", roleName.equalsIgnoreCase("Operator") ? "USERS":"ADMIN");
				prop.setProperty("username", OpManagerUtil.getInstance().getUserNameWithDomainName(username, domainName));
				prop.setProperty("mailid", request.getParameter("emailId"));
				AppManagerRequestUtil.addModifyUserDetails(prop);
			}
		}
	    if(isIntfGroupUser) {
		    // Existing group links are removed and their IDs passed on, so associateGroupsToUser
		    // can work from the previous set. Non-group users have all interface groups removed.
		    List<Long> associatedGroupIDs = GroupUserUtil.getInstance().removeGroupsFromUser(loginId, false);
		    GroupUserUtil.getInstance().associateGroupsToUser(associatedGroupIDs, selectedIntfGroups, allIntfGroupsMap, loginId);
				for(String module : ITOMConstants.MODULE_STATUS_KEY_MAP.keySet()){
					String key = ITOMConstants.MODULE_STATUS_KEY_MAP.get(module);
					moduleMap.put(key, "false");
				}
				moduleMap.put("enableOPMModule", "true");
	     } 
	     else {
		    GroupUserUtil.getInstance().removeGroupsFromUser(loginId, true);
	     }
		// Unlike addUser, the contact properties carry the target's userId next to the email and
		// phone fields.
		String emailId =  request.getParameter("emailId");
                String phoneNo = request.getParameter("landLine");
                String mobileNo = request.getParameter("mobileNo");
                Properties contactProps = new Properties();
                contactProps.setProperty("emailId",emailId);
                contactProps.setProperty("userId",String.valueOf(user));
                if(phoneNo!=null) {
                    contactProps.setProperty("landLine",phoneNo);
                } else {
                        contactProps.setProperty("landLine", "");
                }
                if(mobileNo!=null) {
                    contactProps.setProperty("mobileNo", mobileNo);
                }else {
                    contactProps.setProperty("mobileNo", "");
                }
                contactProps.setProperty("smsId", "");
                contactProps.setProperty("twitterId", "");
		UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
		uciUtil.modifyLoginDetails(username,domainName,contactProps);
		WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();		
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if(isMultipart){
					updateUserImage(userId,request);
			}
		if(FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1 || NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1){
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("contactProps",contactProps);
			dataMap.put("userImage", UserUtil.getInstance().getUserImageMap(userId.toString()));
			userMap.put("userName",username);
			dataMap.put("userMap",userMap);
			List<String> selectedProbes = null;
			if(ncmDeviceGroups!=null && !"".equals(ncmDeviceGroups)) {
				dataMap.put("ncmDeviceGroups",ncmDeviceGroups);
			}
			// MSP targets get probe login -1 or 1 by role prefix, and their role name is mapped
			// through getMSPProbeRoles before it is sent to probes.
			if (NmsUtil.isMSPEdition){
				userMap.put("probeLoginOpt", MSPRole.startsWith("MSP")? -1 : 1);
				String probes = CustomerHandler.getInstance().getProbeListForUser(Long.valueOf(userId));
				if(probes!=null && !probes.isEmpty()){
					selectedProbes = Arrays.asList(probes.split(","));
				}
                String newRole = (String)userMap.get("newRole");
                userMap.put("newRole",ITOMAAAUtil.getMSPProbeRoles(newRole));
			}
			else{
				String probeLoginOpt = request.getParameter("probeLoginOpt");
				probeLoginOpt = probeLoginOpt == null ? "0" : probeLoginOpt;

				userMap.put("probeLoginOpt", Integer.valueOf(probeLoginOpt));
				String selectedProbesValue = request.getParameter("selectedProbes");
				JSONArray selectedProbesArray = new JSONArray();
				if (selectedProbesValue != null && !selectedProbesValue.isEmpty()) {
					selectedProbesArray = new JSONArray(selectedProbesValue);
				}
                selectedProbes = new ArrayList<>();
				// The PROBE_LOGIN_OPT row is written with updateBlindly, and all
				// LoginSelectedProbe rows are deleted before the new ones are stored, so the
				// selection replaces the old one instead of adding to it.
				DataObject probeConfDO = DataAccess.constructDataObject();
				Row probeLoginOptRow = new Row("AaaUserProperty");
				probeLoginOptRow.set("USER_ID", userId);
				probeLoginOptRow.set("PROP_NAME", "PROBE_LOGIN_OPT");
				probeLoginOptRow.set("PROP_VALUE", probeLoginOpt);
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
			GetModuleListener.getInstance().sendData("UPDATE",dataMap,400, null, 1);
		}
		if(NFAEEUtil.getInstance().isReportingServer()) {
			NFAEEThreadLocal.setVal("NFADECSRoleNamesList", UserUtil.getInstance().getRoleListForUser(user));
			NFAEEThreadLocal.setVal("sendConf", "true");
			NFAEEThreadLocal.setVal("ApplyConfTo", "userMgmt");
		}
		MenuTabsUtil.getInstance().userUpdated(Long.parseLong(userId));
		// The module map is saved only when modulesAllowed was sent. enableAPMModule follows the
		// same Operator or Administrator rule as in addUser.
		if(moduleMap != null)
     	{
			if(!isIntfGroupUser && ((roleName.equalsIgnoreCase("Operator") || roleName.equalsIgnoreCase("Administrator")) && ( NmsUtil.isOPM || NmsUtil.isOPMPLUS)))
			{
     			moduleMap.put("enableAPMModule", moduleMap.get("enableOPMModule"));
     		}
			else
			{
     			moduleMap.put("enableAPMModule","false");            
     		}
     		MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(Long.parseLong(userId),moduleMap));
     	}
		AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.modifyuserprofile.succes"), username, privilege), 3, "webclient.audit.modifyuser");
		if(AppManagerAuthUtil.isAppManagerInstalled()) {
			AppManagerRequestUtil.updateAPMUserSyncStatus(userID, username, password, domainName);
		}
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
	    	return;
    }
    else{
    	params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
		return;
    }
}
/**
 * Returns, as JSON, the notification profiles that NotificationHandler reports for deviceName.
 */
public void getProfileList(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {

		params.resp.sendResponse(response,util.mapToJSON(NotificationHandler.getInstance().getProfileListForReport(request.getParameter("deviceName"))));

}
/**
 * Validates and stores the password policy. Missing fields give 5003 and non-numeric ones give
 * 5009. badAttempt and lockPeriod are required only when loginRestriction parses as true. Success
 * and failure are both audited, and turning forgotten-password support off clears its token cache.
 */
public void addOrUpdatePasswordPolicy(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
{
    String length = request.getParameter("minLength");
    String preventReuseFor = request.getParameter("preventReuseFor");
    String isComplexPwd = request.getParameter("isComplexPwd");
    String loginRestriction = request.getParameter("loginRestriction");
    String badAttempt = request.getParameter("badAttempt");
    String lockPeriod = request.getParameter("lockPeriod");
    String loginName_indepndt = request.getParameter("loginName_indepndt");
    String showForgotPassword = request.getParameter("showForgotPassword");
    // isComplexPwd is forced to "true" regardless of the request, so the stored policy always
    // requires complex passwords.
    isComplexPwd = "true";
    ArrayList errList = new ArrayList();
    if(length == null) {
        errList.add("minLength");
    }
    if(preventReuseFor == null) {
        errList.add("preventReuseFor");
    }
    if(isComplexPwd == null) {
        errList.add("isComplexPwd");
    }
    if(loginRestriction == null) {
        errList.add("loginRestriction");
    }
    if(Boolean.parseBoolean(loginRestriction) ) {
    	if(badAttempt == null) {
    		errList.add("badAttempt");
    	}
    	if(lockPeriod == null) {
    		errList.add("lockPeriod");
    	}
    }
    if(loginName_indepndt == null) {
        errList.add("loginName_indepndt");
    }
    if(!errList.isEmpty()){
        params.resp.prop.put("params", util.getListAsString(errList));
        params.resp.sendResponse(response, getResponseData( params.resp, 5003 ));
    	return;
    }
    
    // StringUtils.isNumeric accepts digits only, so "-1", "8.5" and "" are rejected. A digit
    // string too long for an int still fails later in Integer.parseInt.
    if(!StringUtils.isNumeric(length)) {
    	errList.add("minLength");
    }
    if(!StringUtils.isNumeric(preventReuseFor)) {
    	errList.add("preventReuseFor");
    }
    
    if(Boolean.parseBoolean(loginRestriction) ) {
    	if(!StringUtils.isNumeric(badAttempt)) {
    		errList.add("badAttempt");
    	}
    	if(!StringUtils.isNumeric(lockPeriod)) {
    		errList.add("lockPeriod");
    	}
    }
    if(!errList.isEmpty()){
		params.resp.prop.put("param", util.getListAsString(errList));
		params.resp.sendResponse(response,getResponseData( params.resp, 5009 ));
		return;
	}
    Map auditOperations = OpManagerServerUtil.auditOperations;
    Boolean isUpdated = PasswordPolicyUtil.getInstance().addOrUpdatePasswordPolicy(Integer.parseInt(length), Integer.parseInt(preventReuseFor), Boolean.parseBoolean(isComplexPwd), Boolean.parseBoolean(loginRestriction), badAttempt, lockPeriod, Boolean.parseBoolean(loginName_indepndt), Boolean.parseBoolean(showForgotPassword));
    // Only the exact value "false", in any letter case, clears forgotPasswordTokenCache, so tokens
    // already issued stop working.
    if(showForgotPassword.equalsIgnoreCase("false")){
    	ITOMCacheUtil.getInstance().removeAll("forgotPasswordTokenCache");
    }
    if( isUpdated == false){
		AuditUtil.getInstance().doAudit(Long.valueOf((long)auditOperations.get("webclient.audit.passwordpolicy.settings")), NmsUtil.GetString("webclient.settings.passwordpolicy.failed"), 1, null);
		params.resp.sendResponse(response,params.resp.getErrorResponse(10012, NmsUtil.GetString("webclient.settings.passwordpolicy.failed")));
	} else {
		AuditUtil.getInstance().doAudit(Long.valueOf((long)auditOperations.get("webclient.audit.passwordpolicy.settings")), NmsUtil.GetString("webclient.settings.passwordpolicy.success"), 3, null);
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.settings.passwordpolicy.success")));
	}
  }

  /**
   * The policy map is copied so the removals below cannot affect the map returned by
   * getPasswordPolicy; non-admins do not see the reuse, lockout and login restriction settings.
   */
  public void getPasswordPolicy(APIRequestParams params ,HttpServletRequest request, HttpServletResponse response) throws Exception {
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
   * Updates the debug logging rows named in loggingAPIParams from JSON parameters such as
   * {"status":"true","enableDuration":"2"}. Both values must be JSON strings because of the casts.
   * Any exception gives an error reply. The finally block writes the audit entry whether the
   * update succeeded or failed.
   */
  public void updateDebugLoggingSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
  {
  	Properties auditProps = new Properties();
  	String auditDesc = "";
  	try{
  		auditProps.put("OPERATIONID", ( OpManagerServerUtil.auditOperations.get("webclient.audit.updatesyssettings") + "" ));
  		auditProps.put("TIME", ( System.currentTimeMillis() ) + "");
  		auditProps.put("MOID", -1);
  			
  		DataObject dObj = DataAccess.get("DebugLoggingSettings", (Criteria) null);	  	
  		// Only logs whose name appears as a request parameter are changed; the others keep their
  		// stored rows.
  		for(String logName : SystemSettingsUtil.getInstance().loggingAPIParams)
  		{
  			if(request.getParameter(logName)!=null)
  			{
  				JSONObject logDetails = new JSONObject(request.getParameter(logName));
  				String status = (String)logDetails.get("status");
  				Row logRow = dObj.getRow("DebugLoggingSettings", new Criteria(new Column("DebugLoggingSettings", "LOG_NAME"), logName, 0));
  				String previousStatus = (String)logRow.get("STATUS");
  				Long previousDays = (Long)logRow.get("ENABLE_DURATION");
  				long days = Long.parseLong((String)logDetails.get("enableDuration"));
  	  						
  				logRow.set("STATUS", status);
  				// The duration and disable time are reset only when a log is newly enabled or its
  				// duration changed. Two days gives now plus 2*24*60*60*1000 = 172,800,000 ms,
  				// while re-sending the same enabled status keeps the old deadline.
  				if("true".equals(status)&& ( !"true".equals(previousStatus) || previousDays.longValue() != days) )
  				{
  					logRow.set("ENABLE_DURATION", Long.valueOf(days));
  					logRow.set("DISABLE_TIME", Long.valueOf(System.currentTimeMillis()+days*24*60*60*1000));
  				}
  				dObj.updateRow(logRow);
  				// systemSettingsProps is updated as well, so the in-memory settings match the row
  				// before updateDebugLoggingToLoggers runs.
  				OpManagerServerUtil.systemSettingsProps.put(logName,status);
  				auditDesc = auditDesc + logDetails.toString() + ";";
  			}
  		}
  		DataAccess.update(dObj);
  		new OpManagerServerUtil().updateDebugLoggingToLoggers();
  		auditProps.put("DESCRIPTION", ( NmsUtil.GetString("webclient.audit.systemsettings") + " :: " + auditDesc + NmsUtil.GetString("UpdatedSuccessFully") ));
  		auditProps.put("LEVEL", 3);
  			
  		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
  	}
  	catch(Exception ex)
  	{
  		ex.printStackTrace();
  		auditProps.put("DESCRIPTION", "Exception while changing debug logging settings");
  		auditProps.put("LEVEL", 1);
  		params.resp.sendResponse(response,params.resp.getErrorResponse(1,NmsUtil.GetString("snap.error.message")));
  	}
  	finally
  	{
  		AuditUtil.getInstance().auditEntry(auditProps);
  	}
  }
/**
 * Lets an administrator set another user's password. The caller comes from the API key, with
 * USERID defaulting to -1. Callers who are not privileged, customer logins, read-only admins, and
 * attempts on the super admin or on oneself (outside RMM) are refused. NetFlow operators may reset
 * guest users only. Central users are protected on product 4 or 1 in context 2. The new password
 * must pass policy before AuthUtil.changePassword runs.
 */
public void assignNewPassword(APIRequestParams params ,HttpServletRequest request, HttpServletResponse response) throws Exception {
	String apiKey = request.getParameter("apiKey");
	Properties userprops = util.getUserDetailsForKey(apiKey);
	Long userID = Long.valueOf(userprops.getProperty("USERID", "-1"));
	
	String userName = request.getParameter("userName");
	String newPwd = request.getParameter("newPwd");
	if(!UserUtil.getInstance().isUserPrivileged(apiKey) || UserUtil.getInstance().isCustomerLogin(userID.longValue()) || ITOMAAAUtil.getSuperAdminUserName().equals(userName) || UserUtil.getInstance().isROAdmin(userID)){//only administrator is allowed to modify the password
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		return;
	}
	Long assignToUser = null;
	try{
	  // A DataAccessException from the user lookup is taken as an unknown user and answered with
	  // 5442.
	  assignToUser = AuthUtil.getUserId(userName);
	}catch(DataAccessException dae){
		  	params.resp.sendResponse(response, getResponseData(params.resp, 5442));
			return;
	}
	// The first central-user check applies to the target user; the one below applies to the
	// calling user.
	if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1) && FrameworkUtil.getProductContext() == 2 && UserUtil.getInstance().isCentralUser(assignToUser)) {
		params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
		return;
	}
	ArrayList errList=new ArrayList();
	if(userName == null ) {
		errList.add("userName");
	}
	if(newPwd == null ) {
			errList.add("newPwd");
	}
	if(!errList.isEmpty()){
		params.resp.prop.put("params", util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
		return;
	}
	if("".equals(userName)) {
		errList.add("userName");
    }
	if("".equals(newPwd))
	{
		errList.add("newPwd");
	}
	if(!errList.isEmpty()) {
		params.resp.prop.put("param", util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData( params.resp,5009));
		return;
	}
	// Users cannot reset their own password through this call except on the RMM edition.
	if(userprops.getProperty("USERNAME").equals(userName) && !NmsUtil.isRMMEdition) {
		params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		return;
	}
	
	if(UserUtil.getInstance().isNetFlowOperator() && !UserUtil.getInstance().isGuestUser(MickeyLiteUtil.getUserId(userName))) {
	    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
	    return;
	}
	Long userId = AuthUtil.getUserId(userprops.getProperty("USERNAME"));
	if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1) && FrameworkUtil.getProductContext() == 2 && UserUtil.getInstance().isCentralUser(userId)) {
		params.resp.sendResponse(response,params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.usermanagement.probe.centraluseredit")));
		return;
	}
	int isPasswordValidCode = PasswordPolicyUtil.getInstance().isPasswordValid(userName, newPwd);
	if(isPasswordValidCode != -1){
		if(isPasswordValidCode == 5433) {
			Map policyDetails = PasswordPolicyUtil.getInstance().getPasswordPolicy();
			int minLength = (int) policyDetails.get("minLength");
			int maxLength = (int) policyDetails.get("maxLength");
			params.resp.prop.put("param", minLength);
			params.resp.prop.put("param1", maxLength);
		}
		params.resp.sendResponse(response, getResponseData(params.resp, isPasswordValidCode));
		return;
	}
	try{
		// The change is made with "System" as the old-password argument, and
		// changePasswordPostHandle runs right after it for the caller and target.
		AuthUtil.changePassword(userName,"System",newPwd);
		UserUtil.getInstance().changePasswordPostHandle(request,userID,userName,newPwd,"NULL");
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.password.update.success")));
		// The policy-change alert is removed after the success reply is sent, so a failure there
		// does not change what the client was told.
		UserUtil.getInstance().removeUserProperty(assignToUser,"POLICY_CHANGE_ALERT");
	}
	catch(PasswordException pe) {
		pe.printStackTrace();
		int errorCode = getPasswdExErrorCode(pe.getMessage());
		params.resp.sendResponse(response, getResponseData(params.resp, errorCode));
        return;
	} catch (Exception e) {
    	e.printStackTrace();
		OpManagerLogger.printErr(1, "OpManager API:: Password Exception occured while assigning new password to User Account : ",e);
		params.resp.sendResponse(response, getResponseData(params.resp, 5442));
	}
}
/**
 * Sends all roles as a JSON list; any exception becomes 5000 with the unknown-error message.
 */
public void listRoles(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		params.resp.sendResponse(response, util.listToJSON(ITOMAAAUtil.getAllRoles()));
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting roles: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}
public void listPermissions(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		params.resp.sendResponse(response, util.listToJSON(ITOMAAAUtil.getAllPermissions()));
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting roles: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}

/**
 * Creates a custom role from roleName, description and a JSON permissions array. A name already
 * used by a role, or one matching an existing permission or role internal name, gives 5265.
 * createNewRole returns 1 on success, while 2, 6 and 7 are mapped to 5000 with their own messages.
 * A duplicate-entry database error is also reported as 5265.
 */
public void createRole(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
		String roleName = req.getParameter("roleName");
		String description= req.getParameter("description");
		JSONArray permissions = new JSONArray(req.getParameter("permissions"));
		if(ITOMAAAUtil.checkRoleExists(roleName)){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.alreadyexists")));
			return;
		}
		if(!ITOMAAAUtil.getPermissionAndRoleIds(Collections.singleton(roleName)).isEmpty()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.internalname")));
			return;
		}
		int code = ITOMAAAUtil.createNewRole(roleName,description,permissions);
		switch(code){
			case 1:
			                           // On a reporting server the Add operation is flagged in
			                           // NFAEEThreadLocal for this request's thread.
			                           if(NFAEEUtil.getInstance().isReportingServer()) {
                                            NFAEEThreadLocal.setVal("NFADECSRoleOperation", "Add");
                                            NFAEEThreadLocal.setVal("sendConf", "true");
                                            NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
                                       } 
					APIDBUtil.getInstance().updateMETrackFeatureDetails("UM_Custom_Role");
					params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.createrole.success")));
					break;
			case 2:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
					break;			
			case 6:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.usermanagement.role.permissions.empty")));
					break;
			case 7:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"),"permissions")));
					break;
		}
	} catch (Exception e) {
		if(e instanceof DataAccessException){
			String errorCode=((DataAccessException)e).getErrorString();
			if("ER_DUP_ENTRY".equals(errorCode)){
				params.resp.sendResponse(response,params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.internalname")));
				return;
			}
		}
		OpManagerLogger.printErr(1,"Exception occured while creating role: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}

/**
 * Renames or re-permissions a role. A name clash is reported only when the name belongs to a
 * different role, so keeping the current name is allowed. Result codes 4 and 5 mark roles that may
 * not be edited, the default roles and the caller's own role.
 */
public void updateRole(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
		Long roleId = req.getLongParameter("roleId");
		String roleName = req.getParameter("roleName");
		String description= req.getParameter("description");
		JSONArray permissions = new JSONArray(req.getParameter("permissions"));
		if(ITOMAAAUtil.checkRoleExists(roleName) && !roleName.equals(ITOMAAAUtil.getRoleName(roleId))){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5265, NmsUtil.GetString("webclient.usermanagement.createrole.alreadyexists")));
			return;
		}
		int code;
		String oldRoleName=null ;
		if(NFAEEUtil.getInstance().isReportingServer()) {
			// The old name is read before updateExistingRole runs, so the reporting server can be
			// told which name was replaced.
			oldRoleName = ITOMAAAUtil.getRoleName(roleId);
		}
		code = ITOMAAAUtil.updateExistingRole(roleId,roleName,description,permissions);
		switch(code){
			case 1:
			                if(NFAEEUtil.getInstance().isReportingServer()) {
                                                NFAEEThreadLocal.setVal("NFADECSRoleOperation", "Update");
                                                NFAEEThreadLocal.setVal("NFADECSRoleOldName", oldRoleName);
                                                NFAEEThreadLocal.setVal("sendConf", "true");
                                                NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
                                       }
					params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.updaterole.success")));
					break;
			case 2:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
					break;	
			case 4:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.defaultrole.edit.notallowed")));
					break;	
			case 5:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.usermanagement.selfrole.edit.notallowed")));
					break;
			case 6:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.usermanagement.role.permissions.empty")));
					break;
			case 7:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"),"permissions")));
					break;
		}
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting roles: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}

public void deleteRole(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
		Long roleId = req.getLongParameter("roleId");
		int code;
		String roleName=null;
		// The role name is read before deleteRole runs, while the role still exists; codes 3 and 8
		// mean the role is still in use.
		if(NFAEEUtil.getInstance().isReportingServer()) {
			roleName=ITOMAAAUtil.getRoleName(roleId);
		}
		code = ITOMAAAUtil.deleteRole(roleId);
		switch(code){
			case 1:
			         if(NFAEEUtil.getInstance().isReportingServer()) {
					NFAEEThreadLocal.setVal("NFADECSRoleOperation", "Delete");
					NFAEEThreadLocal.setVal("NFADECSRoleDeletedName", roleName);
					NFAEEThreadLocal.setVal("sendConf", "true");
					NFAEEThreadLocal.setVal("ApplyConfTo", "roleMgmt");
				 }
					params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.usermanagement.deleterole.success")));
					break;
			case 2:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
					break;	
			case 3:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.usermanagement.deleterole.roleinuse")));
					break;	
			case 4:
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.usermanagement.defaultrole.edit.notallowed")));
					break;
			case 8:				
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.usermanagement.deleterole.roleinusebyadauth")));
					break;
		}
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting roles: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}	
}

/**
 * Returns the users holding roleId as a JSON list; a bad roleId or lookup failure becomes 5000.
 */
public void getUsersInRole(APIRequestParams params, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	try {
		SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
		Long roleId = req.getLongParameter("roleId");
		params.resp.sendResponse(response, util.listToJSON(ITOMAAAUtil.getUsersInRole(roleId)));
			} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting roles: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}	
}

public void getRoleDefinition(APIRequestParams params,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
	try {
		SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
		Long roleId = req.getLongParameter("roleId");
		params.resp.sendResponse(response, util.mapToJSON((Map)ITOMAAAUtil.getRoleDefinition(roleId)));
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while getting role definition: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}

/**
 * Starts the silent APM plugin install, recording the remote user and address for auditing. An
 * APMPluginInstallerException passes its own code and message to the client; any other failure is
 * 5000.
 */
public void installAPMPlugin(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
	try {
		JSONObject auditData = new JSONObject();
		auditData.put("USERNAME", request.getRemoteUser());
		auditData.put("HOSTADDRESS", request.getRemoteAddr());
		DownloadAndInstallAPMPlugin.getInstance().initiate(auditData);
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("apm.silent.process.started")));
	} catch(APMPluginInstallerException apmException) {
		OpManagerLogger.printErr(1, "APM Plugin silent installation has failed due to ", apmException);
		params.resp.sendResponse(response, params.resp.getErrorResponse(apmException.getErrorCode(), apmException.getMessage()));
	} catch (Exception e) {
		OpManagerLogger.printErr(1,"Exception occured while trying to silently install APM Plugin: ",e);
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
	}
}

/**
 * Reports the installer state with its numeric STATUS_ID from statusMap. IDs of 20 and above also
 * carry the installer's error code and message, and ID 24 adds a help link.
 */
public void getAPMPluginInstallationStatus(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
	APMPluginConstants.STATUS currentStatus = DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus();
	JSONObject status = new JSONObject();
	status.put("STATUS_ID", APMPluginConstants.statusMap.get(currentStatus));
	status.put("STATUS", currentStatus.toString());
	if(APMPluginConstants.statusMap.get(currentStatus).intValue()>= 20) {
		status.put("ERROR_CODE", DownloadAndInstallAPMPlugin.getInstance().getErrorCode());
		status.put("ERROR_MESSAGE", DownloadAndInstallAPMPlugin.getInstance().getErrorMessage());
		if(APMPluginConstants.statusMap.get(currentStatus).intValue() == 24) {
			status.put("link", "https://support.example/kb/articles/plugin-silent-install-crash");
		}
	}
	params.resp.sendResponse(response, status.toString());
}
}
