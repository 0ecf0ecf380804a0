/*
 * Answers whether the requesting user may reach the firewall resource, report, alert profile,
 * interface, filter, device or archived file named by a request parameter. Each public method
 * receives ScopeValidationData with the servlet request and response, and returns true to allow or
 * false to deny. Most checks let users with the "adminAccess" permission through at once and, for
 * other users, delegate a lookup keyed by the user id and the parameter value. Some compare values
 * against the user's comma-separated device string from FwUtil.getUserDevice. The static logger is
 * the only shared state.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.fa.server.api.FwSettingsUtil;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.FwaApiUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.la.LaCacheManager;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FWAScopeHandler {

    private static final Logger LOGGER = Logger.getLogger(FWAScopeHandler.class.getName());


    /**
     * For a non-admin the whole parameter value is passed as a resource id to
     * isAuthorisedResource; the request and response are not read.
     */
    public boolean isAuthorisedFW(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            return FwaApiDBUtil.getInstance().isAuthorisedResource(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;      
    }

    /**
     * The parameter value is a JSON object, and "rid" is checked before "reportId". For
     * {"rid":"7"} this becomes isAuthorisedResource(user, "7"). For {"rid":"all","reportId":"5"}
     * the rid branch is skipped and isAuthorisedReport(user, "5") decides. A null value, neither
     * key, or both set to "all" passes.
     */
    public boolean isValidParam(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ITOMAAAUtil.checkUserPermission("adminAccess") && scopeData.getParamValue() != null) {
            JSONObject params = new JSONObject(scopeData.getParamValue());
             if(params.opt("rid") != null && !"all".equals(params.getString("rid"))) {
                 return FwaApiDBUtil.getInstance().isAuthorisedResource(scopeData.getUserId(), params.getString("rid"));
             } else if (params.opt("reportId") != null && !"all".equals(params.getString("reportId"))) {
                 return FwaApiDBUtil.getInstance().isAuthorisedReport(scopeData.getUserId(), params.getString("reportId"));
             }
        }
        return Boolean.TRUE;
    }
    
     /**
      * Alert profiles are looked up through FwaAlertUtil rather than FwaApiDBUtil; admins pass
      * without a lookup.
      */
     public boolean isAuthorisedAlertProfile(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
             return FwaAlertUtil.getInstance().isAuthorisedAlertProfile(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }
     
     /**
      * Same admin bypass, with the parameter value taken as a report id.
      */
     public boolean isAuthorisedReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
             return FwaApiDBUtil.getInstance().isAuthorisedReport(scopeData.getUserId(), scopeData.getParamValue());
         }
        return Boolean.TRUE;
     }
     
      /**
       * Same admin bypass, with the parameter value taken as an interface id.
       */
      public boolean isAuthorisedInterface(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            return FwaApiDBUtil.getInstance().isAuthorisedInterface(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }
     
     /**
      * There is no adminAccess bypass here, so admins are held to the same check. Access is
      * granted only when FwUtil.getRAMode, given the user id as text, returns "1". Any exception
      * is logged and turns into a denial instead of propagating.
      */
     public boolean isRuleAdminAllowedUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            Long userId = scopeData.getUserId();
            String raUser = FwUtil.getRAMode(String.valueOf(userId));
            if ("1".equalsIgnoreCase(raUser)){
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch(Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
        }
        return Boolean.FALSE;
        
    }
    
     public boolean isAuthorisedDdId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            // The permission check sits inside the try, so a failure there also ends in false
            // rather than an exception.
            if(ITOMAAAUtil.checkUserPermission("adminAccess")) {
                return Boolean.TRUE;
            }
            return FwaApiDBUtil.getInstance().isAuthorisedDdid(scopeData.getUserId(), scopeData.getParamValue());
        
        } catch(Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
        }
        return Boolean.FALSE;
    }
     
     /**
      * The parameter is a comma-separated list of device names, and every name must map to an id
      * in the user's device list. Example: for "fw1,fw2", if fw1 resolves to 3 and fw2 to 9 and
      * the list holds "3" only, the result is false. A non-admin with a null value falls through
      * to false, and exceptions are logged and give false.
      */
     public boolean isAuthorisedDeviceName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
                Long userId = scopeData.getUserId();
                List deviceIDList = FwaApiDBUtil.getInstance().getUserDeviceList(userId);
                String selectedDeviceName = scopeData.getParamValue();
                if (selectedDeviceName != null){
                    String devArr[] = selectedDeviceName.split(",");
                    for (String devName : devArr){
                       Long deviceID = (Long) LaCacheManager.getInstance().getFirewallId(devName);
                       // The list holds ids as strings, so the cached Long id is turned into text
                       // before comparing.
                       if (!deviceIDList.contains(String.valueOf(deviceID))){
                           return Boolean.FALSE;
                       }
                    }
                    return Boolean.TRUE;
                }
            } else {
                return Boolean.TRUE;
            }
        } catch(Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "### Exception in isRuleAdminAllowedUser : ", e);
        }
        return Boolean.FALSE;
    }
    
     /**
      * The "add" mode skips the filter lookup for every user, so only non-admins in other modes
      * are checked against the filter id.
      */
     public boolean isAuthorisedFilter(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isAdd = false;
        String mode = request.getParameter("mode"); 
        if ("add".equals(mode)) {
            isAdd = true;
        }
        if(!ITOMAAAUtil.checkUserPermission("adminAccess") && !isAdd) {
            return FwaApiDBUtil.getInstance().isAuthorisedFilter(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }
    
     /**
      * Availability-alert ownership is resolved by FwSettingsUtil for non-admins.
      */
     public boolean isAuthorisedFWAvailAlert(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            return FwSettingsUtil.getInstance().isAuthorisedFWAvailAlert(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }
     
     /**
      * Archived-file ownership is resolved by FwSettingsUtil for non-admins.
      */
     public boolean isAuthorisedArchivedFile(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            return FwSettingsUtil.getInstance().isAuthorisedArchivedFile(scopeData.getUserId(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }
     
     public boolean isAuthorisedProfileID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            // The profileType request parameter goes along with the id, so the same id can be
            // judged differently per type.
            return FwaAlertUtil.getInstance().isAuthorisedProfileID(scopeData.getUserId(), scopeData.getParamValue(), request.getParameter("profileType"));
        }
        return Boolean.TRUE;
    }
     /**
      * Only a non-admin request whose parameter name is "advancedFilters" (any case) is inspected;
      * others pass. Every id in the "InterfaceInfo__RID" array must appear in the user's device
      * string. Example: {"InterfaceInfo__RID":[4,8]} passes for devices "4,8,12" and fails for
      * "4,12". An empty object passes.
      */
     public boolean isAllowedId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception{
         if(!ITOMAAAUtil.checkUserPermission("adminAccess") && "advancedFilters".equalsIgnoreCase(scopeData.getParamName())) {
             JSONObject obj = new JSONObject(scopeData.getParamValue());
            if (! (obj.isEmpty()) ) {
                JSONArray arr = obj.getJSONArray("InterfaceInfo__RID");
                List<String> idList = new ArrayList();
                for (Object object : arr) {
                    // Elements are stringified because the device list holds split strings, so the
                    // number 4 must become "4" to match.
                    idList.add(object.toString());
                }
                List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));
                 if (!(deviceList.containsAll(idList))) {
                     return false;
                 }

            }
         }
        return Boolean.TRUE;
     }
     
      /**
       * Each comma-separated display name is mapped to its RESOURCEID through the DISPLAYNAME
       * column, and that id as text must be in the user's device list. A null parameter passes.
       */
      public boolean isAuthorisedDispName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            String dispNames = scopeData.getParamValue();
            List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));
            if(dispNames!=null){
            String[] dev = dispNames.split(",");
            for(String dispName: dev){
                Object redID = FwaApiUtil.getInstance().getValFromResTable("DISPLAYNAME", dispName, "RESOURCEID");
            if (!(deviceList.contains(String.valueOf(redID)))) {
                    return false;
                }
            }
            }
        }
        return Boolean.TRUE;
    }
      /**
       * Like isAuthorisedDispName, but each comma-separated value is itself an id and is matched
       * exactly, with no lookup and no trimming.
       */
      public boolean isAuthorisedDeviceList(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            String dispNames = scopeData.getParamValue();
            List deviceList = Arrays.asList(FwUtil.getUserDevice(scopeData.getUserId()).split(","));
            if(dispNames!=null){
                String[] dev = dispNames.split(",");
                for(String dispName: dev){
                    if (!(deviceList.contains(dispName))) {
                        return false;
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

}
