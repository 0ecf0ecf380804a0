/*
 * Decides whether the current request may act on a scoped resource, such as a widget, dashboard,
 * device, entity, interface or URL. The resource is named by the parameter value held in
 * ScopeValidationData, and each check returns true to allow or false to deny. Dashboard, widget
 * and role checks write an error response themselves before denying; the others only return the
 * verdict. On an MSP central server, for requests from MSP, many checks either deny outright or
 * resolve the resource to a cached device and let checkAuthorized test the user's customer site.
 * Otherwise users flagged as BV are checked against the database, and other users pass by default.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.api.JsonResponse;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Holds no fields: every check reads its inputs from its arguments and from singleton helpers, and
 * the public checks share one signature.
 */
public class OPMScopeHandler {
	
    
    /**
     * Every comma-separated widget id must map to a dashboard the user is authorised for; the
     * first failure sends error 5000 and returns false. A non-numeric id such as "12,abc" makes
     * Long.valueOf throw rather than deny.
     */
    public boolean isAuthorisedWidget(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isAuthorised = false;
        String param = scopeData.getParamValue ();
        String[] widgetIDArr = param.split (",");
        for(int i=0;i<widgetIDArr.length;i++) {
            Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetIDArr[i]));
            // A widget with no associated dashboard (null) is denied without asking UserApiUtil.
            isAuthorised = dashboardId!=null?UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId):false;
            if(!isAuthorised){
                APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                return isAuthorised;
                }
            }
        // Reached with false only when the split yields no elements, e.g. "," or ",,", because
        // String.split drops trailing empty strings; the loop then never runs and the error is
        // sent here.
        if(!isAuthorised){
            APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        }
        return isAuthorised;
    }
    /**
     * Same flow as isAuthorisedWidget, but each dashboard is tested with
     * isDashboardAccessibleForUser instead of the authorisation check.
     */
    public boolean isAccessibleWidget(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isAuthorised = false;
        String param = scopeData.getParamValue ();
        String[] widgetIDArr = param.split (",");
        for(int i=0;i<widgetIDArr.length;i++) {
            Long accDashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetIDArr[i]));
            isAuthorised = accDashboardId!=null?UserApiUtil.getInstance().isDashboardAccessibleForUser(accDashboardId):false;
            if(!isAuthorised){
                APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                return isAuthorised;
            }
        }
        // As above, only an id list that splits to nothing, e.g. ",", reaches this with false.
        if(!isAuthorised){
            APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        }
        return isAuthorised;
    }
    /**
     * The parameter must be a numeric dashboard id. On denial, client requests get the
     * widgets-list response built with a null argument instead of the 5000 error, so the two kinds
     * of caller see different bodies.
     */
    public boolean isAccessibleDashboard(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(scopeData.getParamValue()))){
            if (scopeData.isClientReq()) {
            		JsonResponse jsonResponse = new JsonResponse();
            		jsonResponse.getWidgetsListResponse(null, request, response);
	            }else{
	                APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
	            }
            return false;
        	}

        return true;
    }
    /**
     * Authorisation variant of the dashboard check; unlike the accessibility check it has no
     * client-request branch and always answers a denial with error 5000.
     */
    public boolean isAuthorizedDashboard(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(scopeData.getParamValue()))){
            APIError.sendResponse (request , response , 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
            return false;
        	}
        
        return true;
    }
    /**
     * Looks the dashboard up by name first. An unknown name gives null, which the short-circuit
     * treats as a denial before the null id can reach UserApiUtil.
     */
    public boolean isAccessibleDashboardName(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long accDashboardIdForName = APIDBUtil.getInstance().getDashboardId(scopeData.getParamValue());
        if(accDashboardIdForName==null || !UserApiUtil.getInstance().isDashboardAccessibleForUser(accDashboardIdForName)){
            if (scopeData.isClientReq()) {
		    	JsonResponse jsonResponse = new JsonResponse();
	    		jsonResponse.getWidgetsListResponse(null, request, response);
	        }
        	else{
	    		APIError.sendResponse (request , response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        	}
            	return false;
        	}
        
        return true;
    }
    /**
     * Name-based authorisation check; an unknown name and an unauthorised dashboard both end in
     * error 5000.
     */
    public boolean isAuthorizedDashboardName(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long dashboardIdForName = APIDBUtil.getInstance().getDashboardId(scopeData.getParamValue());
        if(dashboardIdForName==null || !UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardIdForName)){
        	APIError.sendResponse (request , response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
            return false;
        }
        
        return true;
    }

	/**
	 * Only BV users are tested against the named business view; nothing is written to the response
	 * on denial.
	 */
	public boolean isAuthorizedBV(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(scopeData.isBvUser()) {
			String bvName = scopeData.getParamValue();
			return  APIDBUtil.getInstance().isBVAuthorised(bvName);
		}
		return true;
	}

	/**
	 * The MSP branch is tested first, so a BV user whose request comes from MSP is judged by
	 * customer site, not by BV scope. The parameter is used as a device name for the cache lookup.
	 */
	public boolean isAuthorisedDevice(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
			return checkAuthorized(devCache);
		}
		else if(scopeData.isBvUser()) {
			return  APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
		}
		return true;
	}

	/**
	 * A device list cannot be resolved to one cached device, so requests from MSP on a central
	 * server are denied outright.
	 */
	public boolean isAuthorisedDevices(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if(scopeData.isBvUser()) {
			return  APIDBUtil.getInstance().isAuthorisedDevices(scopeData.getParamValue());
		}
		return true;
	}
	/**
	 * Under MSP the entity is first mapped to its device name, then checked like a device. The NCM
	 * and NetFlow/FWA branches read the "entity" request parameter directly rather than the scope
	 * parameter value, and the NetFlow/FWA branch passes the user id as a string.
	 */
	public boolean isAuthorisedEntity(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			String deviceNameForEntity = AlarmApiUtil.getInstance().getDeviceNameForEntity(scopeData.getParamValue());
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceNameForEntity);
			return checkAuthorized(devCache);
		}
		else if(scopeData.isBvUser()) {

			return OpManagerDBUtil.getInstance().isAuthorised("entity",scopeData.getParamValue());
		}
		else if(NmsUtil.isNCM || NmsUtil.isNCMEE)
        {
            return RESTApiQueryUtil.getInstance().isAlarmAuthorised(request.getParameter("entity"));
        }
		else if(NmsUtil.isNetFlow || NmsUtil.isFWA)
        {
			return OpManagerDBUtil.getInstance().isEntityAuthorised(request.getParameter("entity"),String.valueOf(scopeData.getUserId()));
        }
		return true;
	}
	/**
	 * The MO id is parsed as a Long for the id-based cache lookup, so a non-numeric value throws.
	 * BV users are checked with the id kind "moid".
	 */
	public boolean isAuthorisedMoID(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(scopeData.getParamValue()));
			return checkAuthorized(devCache);
		}
		else if(scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(),"moid");
		}
		return true;
	}

	/**
	 * No MSP branch here: interface ids are checked only for BV users, by the "intfID" id kind.
	 */
	public boolean isAuthorisedIntfId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(),"intfID");
		}
		return true;
	}

	/**
	 * This and the following id checks share a pattern: deny outright under MSP, otherwise check
	 * BV users by an id-kind string.
	 */
	public boolean isAuthorisedServiceId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if(scopeData.isBvUser()){
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(),"serviceId");
		}
		return true;
	}

	public boolean isAuthorisedFileFolderId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if (scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(),"filefolderid");
		}
		return true;
	}

	public boolean isAuthorisedPollId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if (scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "pollid");
		}
		return true;
	}

	public boolean isAuthorisedProcessId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if (scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "processID");
		}
		return  true;
	}

	/**
	 * Reads "entityID" and "virtualType" from the request, not the scope parameter. A missing or
	 * non-numeric entityID makes Long.valueOf throw NumberFormatException in either branch.
	 */
	public boolean isAuthorisedEntityId(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			// The virtual entity is resolved to a managed object name so the device cache can
			// decide the customer site.
			String vcname = VirtualizationUtil.getMONameForVirtualDevActions(Long.valueOf(request.getParameter("entityID")),request.getParameter("virtualType"));
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(vcname);
			return checkAuthorized(devCache);
		}
		else if (scopeData.isBvUser()) {
			return VirtualizationUtil.isUserAuthorizedForVirtualDevActions(Long.valueOf(request.getParameter("entityID")),request.getParameter("virtualType"));
		}
		return true;
	}

	public boolean isAuthorisedIPHost(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if (scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedIPAddress(scopeData.getParamValue());
		}
		return true;
	}
	public boolean isAuthorisedURL(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if(scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedURL(scopeData.getParamValue());
		}
		return true;
	}
	public boolean isAuthorisedService(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(scopeData.isBvUser()) {
			return APIDBUtil.getInstance().isAuthorisedService(scopeData.getParamValue());
		}
		return true;
	}
	/**
	 * Under MSP only the "interfaceName" request parameter is used and resolved to its parent
	 * device. BV users instead have the comma-separated scope value split, and all interfaces are
	 * checked in one call.
	 */
	public boolean isAuthorisedInterfaces(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			String interfaceName = request.getParameter("interfaceName");
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(interfaceName));
			return checkAuthorized(devCache);
		}
		else if(scopeData.isBvUser()) {
			String interfaceName = scopeData.getParamValue();
			String[] interfaces = interfaceName.split(",");
			return  APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
		  }
		return true;
	}
	public boolean isAuthorisedVlanName(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			return false;
		}
		else if(scopeData.isBvUser()) {
			String vlanName = scopeData.getParamValue();
			return OpManagerDBUtil.getInstance().isAuthorised("vlanName",vlanName);
		}
		return true;
	}
	/**
	 * Checks RDP access for the user name against the scope value, and only for BV users.
	 */
	public boolean isRDPAccessibleForUser(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(scopeData.isBvUser()) {
			return (UserUtil.getInstance().checkRDPAccessForUser(scopeData.getUserName(),scopeData.getParamValue()));
		}
		return true;
	}
	/**
	 * The MSP branch uses the scope value as the device name, while the BV branch reads the
	 * "hostMOName" request parameter instead.
	 */
	public boolean isAuthorisedHostMOName(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
			DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
			return checkAuthorized(devCache);
		}
		else if (scopeData.isBvUser()) {
			String hostMOName = request.getParameter("hostMOName");
			String vmMoName = request.getParameter("vmMOName");
			// When a VM name is present, the host name is swapped for the NAME found in the host's
			// entity details; without that key the original hostMOName is kept.
			if(vmMoName != null){
				Map hostMoDetails = VIEntityUtil.getMODetailsForEntity(hostMOName);
				if(hostMoDetails.containsKey("NAME"))
					hostMOName = (String)hostMoDetails.get("NAME");
			}
			return APIDBUtil.getInstance().isAuthorised(hostMOName);
		}
		return true;
	}
	/**
	 * The same "name" parameter is tried as a device first and, only if that fails, as a URL, so
	 * either match allows the request.
	 */
	public boolean isAuthorisedDeviceOrURL(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (scopeData.isBvUser()) {
			boolean isAuthorised = APIDBUtil.getInstance().isAuthorised(request.getParameter("name"));
			if(!isAuthorised) {
				isAuthorised = APIDBUtil.getInstance().isAuthorisedURL(request.getParameter("name"));
			}
			return isAuthorised;
		}
		return true;
	}
	public boolean isDashboardCreationAllowed(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		// Matches any role name containing "Operator". Such users may only create a dashboard
		// shared with no roles and with exactly themselves. Example: userId 42, selectedUserIDs
		// "[42]", selectedRoleIDs "[]" gives true; "[42,7]" or "[7]" gives false. Both parameters
		// must parse as JSON arrays.
		if (scopeData.getUserRole().contains("Operator")) {
			
			
			JSONArray selectedUserIDs=new JSONArray(request.getParameter("selectedUserIDs"));
		    JSONArray selectedRoleIDs=new JSONArray(request.getParameter("selectedRoleIDs"));
			if(selectedRoleIDs.isEmpty() && selectedUserIDs.length()==1 && scopeData.getUserId()== selectedUserIDs.getLong(0)){

				return true;

			}
		else{
			
			return false;
			}
		
		}
		
		return true;
	}

	/**
	 * Decides MSP access by the customer site that owns the cached device. A null device, e.g. one
	 * not found in the cache, is denied.
	 */
	private boolean checkAuthorized(DeviceCache devCache) {
		if(devCache == null)
			return false;
		Map<String,Object> probeDetails = new HashMap<>();
		long probeId = devCache.getProbeID();
		long siteId = devCache.getSiteID();
		String regionId = devCache.getRegionID();
		// The user id comes from APIUtil rather than the scope data, and the device's site id is
		// checked as the customer.
		boolean isValidCus = CustomerHandler.getInstance().isAuthorizedUser(APIUtil.getInstance().getUserId(),siteId);
		// Probe details are stored only on success: the probe id, the site id under CUSTOMERID and
		// the region id under PROBENAME.
		if(isValidCus) {
			probeDetails.put("PROBEID", probeId);
			probeDetails.put("CUSTOMERID", siteId);
			probeDetails.put("PROBENAME", regionId);
			MSPUtil.getInstance().setProbeDetails(probeDetails);
		}
		return isValidCus;
	}

	/**
	 * The "privilege" parameter must be a numeric role id that ITOMAAAUtil can name; a missing or
	 * non-numeric value throws.
	 */
	public boolean isValidUserRole(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception{
		Long roleId = Long.valueOf(request.getParameter("privilege"));
		if (ITOMAAAUtil.getRoleName(roleId) == null) {
			// An unknown role sends error 5009, with "privilege" formatted into the invalid-value
			// message.
			APIError.sendResponse(request, response, 5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "privilege"));
			return false;
		}
		return true;
	}
}
