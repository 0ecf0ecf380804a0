/*
 * Decides whether the current API caller may reach a requested URL. A single shared instance reads
 * URL rules once from an XML file into a map keyed by path. Each rule holds the allowed roles and,
 * optionally, a comma-separated list of request parameters whose values must be checked. Fixed URL
 * lists then change the role check for some products. checkUserAccess matches the request URI,
 * tests the caller's roles from the thread-local user properties, then checks listed parameter
 * values through database helpers. checkProbeDetails runs a similar walk on MSP central servers,
 * resolving values to cached devices and checking the caller's customer against each device's
 * site.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ITOMUAController {

	/**
	 * Lazily created by getInstance; the rules are loaded only once, when this is first built.
	 */
	private static ITOMUAController uacObject = null;
	/**
	 * Keyed by the exact "path" attribute. A later UAController with the same path replaces the
	 * earlier one, and an element without a path is stored under the empty-string key.
	 */
	private Map<String,UACObject> uacMap = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(ITOMUAController.class.getName());
	/**
	 * The rule file is resolved against the configuration directory once, when the class is
	 * loaded.
	 */
	private static String uacFile = FileConstants.CONF_ACTUALDIR + File.separator + "security-uacontroller.xml";
	/**
	 * Copied from NmsUtil during init; while false, checkProbeDetails returns false for every
	 * request.
	 */
	private static boolean isMSPCentral = false;
	/**
	 * These four URL lists are filled once by updateAPIListForSpecialCases and compared against
	 * the requested URI, after "/client" is stripped, by exact string match in checkUserAccess.
	 */
	private List firewallOperatorAPIs = new ArrayList();
	private List ncmROAdminAPIs = new ArrayList();
	private List opUtilsOperatorAPIs = new ArrayList();
	private List notifTemplateOperatorAPIs = new ArrayList();



	/**
	 * Private so that getInstance is the only way in; building the object parses the XML and fills
	 * every list before any check can run.
	 */
	private ITOMUAController()
	{
		init();
	}

	/**
	 * Synchronized, so concurrent first calls cannot build two instances or parse the file twice.
	 */
	public static synchronized ITOMUAController getInstance()

	{
		return (uacObject==null ? uacObject = new ITOMUAController() : uacObject);
	}

	/**
	 * Any exception is printed and swallowed, so a parse failure leaves the instance with whatever
	 * rules were loaded before it, possibly none. When no rule matches a URL, checkUserAccess
	 * allows the request.
	 */
	private void init() {
		try
		{
			isMSPCentral = NmsUtil.isMSPCentral;
			LOGGER.info("Security : loading User Access Controller Details");
			File config = new File(uacFile);
			DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
			Document doc = XmlUtil.parseXML(new File(uacFile));
			Element root = doc.getDocumentElement();
			if(root != null)
			{
				NodeList uaclist = null;
				// getElementsByTagName returns matching elements at any depth, in document order,
				// so nested UAController elements are loaded too.
				uaclist = root.getElementsByTagName("UAController");
				if(uaclist == null)
				{
					LOGGER.severe("Security: Failed to load User Access Controller");

				}
				int len = uaclist.getLength();
				for(int i=0 ; i < len ; i++)
				{
					Node node = uaclist.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("UAController")) 
					{
						Element elt = (Element) node;
						String path = elt.getAttribute("path");
						// Roles are split on commas but not trimmed, so "Admin, Operator" yields "
						// Operator", and that string is compared as-is against user roles.
						List<String> access = Arrays.asList(elt.getAttribute("roles").split(","));
						String param = elt.getAttribute("param");
						UACObject obj = new UACObject();
                        // The parameter list is kept only when a path is present; otherwise the
                        // rule has no URL path and no parameters.
                        if(!"".equals(path)) {
	                        obj.setUrlPath(path);
                            if(!"".equals(param))
                            {
                                obj.setParam(param);
                            }
                        }
						obj.setAPIUserRoles(access);
						uacMap.put(path,obj);
					}
				}
			}
			// Runs after the XML loop and inside the same try, so an exception during parsing also
			// skips filling the special-case URL lists.
			updateAPIListForSpecialCases();
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns true only for a non-null cached device whose site the current API user is authorised
	 * for, according to CustomerHandler.
	 */
	private boolean checkAuthorized(DeviceCache devCache){
		if(devCache == null){
			return false;
		}
		Map<String,Object> probeDetails = new HashMap<>();
		long probeId = devCache.getProbeID();
        long siteId = devCache.getSiteID();
		String regionId = devCache.getRegionID();
		// The user id comes from APIUtil's current user, not from the request, so this depends on
		// that state being set for the calling thread.
		boolean isValidCus = CustomerHandler.getInstance().isAuthorizedUser(APIUtil.getInstance().getUserId(), siteId);
		// On success, the device's probe id, site id and region id are stored in MSPUtil. Each
		// successful call overwrites them, so after a multi-parameter check they describe the last
		// authorised device.
		if(isValidCus){
            probeDetails.put("PROBEID", probeId);
            probeDetails.put("CUSTOMERID", siteId);
            // The region id is stored under the PROBENAME key.
            probeDetails.put("PROBENAME", regionId);
			MSPUtil.getInstance().setProbeDetails(probeDetails);
		}
		return isValidCus;
	}
	
	/**
	 * Returns false on non-MSP-central servers. Returns true when the URL has no rule or its rule
	 * lists no parameters. Otherwise, each listed parameter present in the request is resolved to
	 * a cached device, and the method returns false at the first one that fails.
	 */
	public boolean checkProbeDetails(HttpServletRequest request){
        if(!isMSPCentral){
            return false;
        }
        boolean authorizedProbe = false;
        // Removes every "/client" and "/apmplugin" occurrence, so "/client/api/json/device/x" is
        // looked up as "/api/json/device/x".
        String requestedURL = request.getRequestURI().replace("/client","").replace("/apmplugin","");
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isCustomer = (Boolean) userProps.get("isCustomer");
        List userRoles = (List)userProps.get("USERROLE");
        UACObject obj = uacMap.get(requestedURL);
	    if(obj == null)
	    {
			return true;
	    }
	    // An empty parameter list is treated like no list, and the request is allowed.
	    String params = obj.getParam();
	    if(params != null && !params.equals(""))
	    {
			String[] paramArr = params.split(",");
			for (String param : paramArr)
			{
				// Reset for every listed parameter. The value returned after the loop is therefore
				// the outcome for the last parameter in the list, and it is false if that
				// parameter is absent from the request.
				authorizedProbe = false;
                DeviceCache devCache = null;
				param = param.trim();
                // for "prefix_name" entries the request parameter is the part after '_'
                String actualParam = param;
                // Only the second piece is taken, so "multiple_selectedDevicesStr" reads request
                // parameter "selectedDevicesStr", and "a_b_c" would read "b".
                if(param.contains("_")){
                    String[] actualParamArr = param.split("_");
                    actualParam = actualParamArr[1];
                }
				// Parameters missing or empty in the request are skipped. The switch still matches
				// on the full configured name, not the request name.
				if(request.getParameter(actualParam) != null && !request.getParameter(actualParam).isEmpty()){
					// Cases that only set false, and any configured name with no case here, cause
					// the whole check to return false as soon as that parameter is present.
					switch (param) {
						case "entity":
							// The entity value is mapped to a device name first, and that name is
							// used for the cache lookup.
							String deviceNameForEntity = AlarmApiUtil.getInstance().getDeviceNameForEntity(request.getParameter(param));
							devCache = DeviceCacheHandler.getInstance().getDevice(deviceNameForEntity);
                            authorizedProbe = checkAuthorized(devCache);
                            break;
						case "name":
						case "deviceName":
						case "DeviceName":
						case "devicename":
						case "moName":
						case "hostMOName":
							devCache = DeviceCacheHandler.getInstance().getDevice(request.getParameter(param));
                            authorizedProbe = checkAuthorized(devCache);
                            break;
						case "deviceID":
						case "moid":
						case "moID":
							// Long.valueOf throws NumberFormatException on a non-numeric id, and
							// it propagates out of this method.
							devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(request.getParameter(param)));
                            authorizedProbe = checkAuthorized(devCache);
                            break;
						case "serviceid":
						case "serviceID":
							authorizedProbe = false;
                            break;
						case "deletemonitors":
						case "monitorId":
							authorizedProbe = false;
                            break;
						case "pollID":
							authorizedProbe = false;
                            break;
						case "entityID":
							// Resolves the managed-object name from the entityID plus the separate
							// virtualType parameter, which itself is not checked for presence
							// here.
							String vcname = VirtualizationUtil.getMONameForVirtualDevActions(Long.valueOf(request.getParameter("entityID")),request.getParameter("virtualType"));
							devCache = DeviceCacheHandler.getInstance().getDevice(vcname);
                            authorizedProbe = checkAuthorized(devCache);
                            break;
						case "multiple_selectedDevicesStr":
						case "multiple_name":
						case "multiple_deviceList":
						case "multiple_deviceName":
						case "multiple_addedList":
						case "multiple_removedList":
							authorizedProbe = false;
                            break;
						case "ip_host":
                            authorizedProbe = false;
                            break;
						case "process_ID":
							authorizedProbe = false;
                            break;
						case "virtual_name":
							// If the name matches a datastore, the name is swapped for the owning
							// vCenter's name before the device lookup; otherwise the given name is
							// used directly.
							String name = request.getParameter(actualParam);
							Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(name);
							if(moid != null) {
								name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
							}
							devCache = DeviceCacheHandler.getInstance().getDevice(name);
                            authorizedProbe = checkAuthorized(devCache);
                            break;
                        case "url_urlName":
                        case "url_name":
                            authorizedProbe = false;
                            break;
                        case "interfaceName":
                            String interfaceName = request.getParameter("interfaceName");
                            // Interfaces are mapped to their parent device, and the customer check
                            // applies to that device.
                            devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(interfaceName));
                            authorizedProbe = checkAuthorized(devCache);
                            break;
                        case "vlanName":
                            authorizedProbe = false;
                            break;

					}
					// Stops at the first failed parameter, so later parameters are never
					// evaluated.
					if(!authorizedProbe){
						return authorizedProbe;
					}
				}
			}
		}else{
		    return true;
        }
		return authorizedProbe;
	}


	/**
	 * Returns true when the URL has no rule. Otherwise it applies, in order: the NCM ROAdmin
	 * block, the NetFlow guest limit, the role match (which a product-specific exemption can
	 * bypass), and finally per-parameter value checks for customers and some non-FullAccessAdmin
	 * users. Database helper exceptions propagate to the caller.
	 */
	public  boolean checkUserAccess(HttpServletRequest request) throws Exception
	{
		// Only "/client" is stripped here, unlike checkProbeDetails, which also strips
		// "/apmplugin".
		String requestedURL = request.getRequestURI().replace("/client","");
		 UACObject obj = uacMap.get(requestedURL);
		if(obj == null)
		{
			return true;
		}
		Properties userProps = (Properties) APIThreadLocal.get();
		List userRoles = (List)userProps.get("USERROLE");
        boolean skipUserRoleCheck = false;
		// In NCM, an ROAdmin user is refused the URLs in ncmROAdminAPIs even when the rule's roles
		// include ROAdmin.
		if(NmsUtil.isNCM && userRoles.contains("ROAdmin") && obj.getAPIUserRoles().contains("ROAdmin") && ncmROAdminAPIs.contains(requestedURL)){
			return false;
		}
		// The product expression is true when NetFlow or FWA is on, or when the server role is not
		// 1, OPM or OPMPLUS is set, and the NFA or FWA module is enabled in system settings. In
		// that case a FullAccessUser bypasses the role match for notification-template URLs.
		if((!(!NmsUtil.isNetFlow && !NmsUtil.isFWA && (NmsUtil.getServerRole() == 1 ||(!NmsUtil.isOPM && !NmsUtil.isOPMPLUS) || !(String.valueOf(OpManagerServerUtil.systemSettingsProps.get("enableNFAModule")).equalsIgnoreCase("true")) && !(String.valueOf(OpManagerServerUtil.systemSettingsProps.get("enableFWAModule")).equalsIgnoreCase("true")))) && userRoles.contains("FullAccessUser")) && notifTemplateOperatorAPIs.contains(requestedURL)){
		    skipUserRoleCheck = true;
        }else if(NmsUtil.isFWA && userRoles.contains("FullAccessUser") && (firewallOperatorAPIs.contains(requestedURL))){
		    skipUserRoleCheck = true;
        }else if(NmsUtil.isOpUtils && userRoles.contains("FullAccessUser") && opUtilsOperatorAPIs.contains(requestedURL)){
		    skipUserRoleCheck = true;
        }


		// NetFlow guests may reach only URLs whose rule lists VOUser or ALL; this applies even
		// when skipUserRoleCheck is set.
		if(UserUtil.getInstance().isNetFlowGuest() && !obj.getAPIUserRoles().contains("VOUser") && !obj.getAPIUserRoles().contains("ALL"))
		{
			return false;
		}
		// A rule listing ALL admits every role. Otherwise the user needs at least one role in
		// common with the rule, unless an exemption above applies.
		if(!skipUserRoleCheck && (!obj.getAPIUserRoles().contains("ALL") && (Collections.disjoint(obj.getAPIUserRoles(), userRoles)))){

			return false;
		}
		boolean isCustomer = (Boolean) userProps.get("isCustomer");
		String params = obj.getParam();
		boolean isAuthorised = true;

		// Value checks apply to customer users, and to NCM, NCMEE, NetFlow and FWA users without
		// FullAccessAdmin. Everyone else who passed the role checks is allowed.
		if(isCustomer || ((NmsUtil.isNCM || NmsUtil.isNCMEE || NmsUtil.isNetFlow || NmsUtil.isFWA) && !userRoles.contains("FullAccessAdmin")))
		{
			// With no parameter list, isAuthorised stays true and the request is allowed.
			if(params != null)
			{
				String[] paramArr = params.split(",");
				// Starts false, so if none of the listed parameters appear in the request, the
				// result is false.
				isAuthorised = false;
				for (String param : paramArr) {

					param = param.trim();
					String actualParam = param;
					if(param.contains("_")){
						String[] actualParamArr = param.split("_");
						actualParam = actualParamArr[1];
					}
					// In those four products, the first listed parameter other than "entity" ends
					// the check with true, before later parameters are looked at. Because param is
					// never null after trim, that test always holds.
					if((NmsUtil.isNCM || NmsUtil.isNCMEE || NmsUtil.isNetFlow || NmsUtil.isFWA) && param != null && !"entity".equalsIgnoreCase(param)){
						return true;
					}
					// Absent or empty parameters are skipped. A present parameter with no matching
					// case leaves isAuthorised as it was after the previous one.
					if(request.getParameter(actualParam) == null || request.getParameter(actualParam).isEmpty()){
						continue;
					}
					switch (param) {
						case "entity":
						    if(NmsUtil.isNetFlow || NmsUtil.isFWA) {
                                // The entity check depends on the product: a user-scoped lookup
                                // for NetFlow or FWA, an alarm check for NCM, and a generic entity
                                // check otherwise.
                                isAuthorised = OpManagerDBUtil.getInstance().isEntityAuthorised(request.getParameter("entity"),userProps.getProperty("USERID"));
                            }else if(NmsUtil.isNCM || NmsUtil.isNCMEE) {
                                isAuthorised = RESTApiQueryUtil.getInstance().isAlarmAuthorised(request.getParameter("entity"));
                            }else {
                                isAuthorised = OpManagerDBUtil.getInstance().isAuthorised("entity",request.getParameter("entity"));
                            }
							break;
						case "name":
						case "Name":
						case "deviceName":
						case "devicename":
						case "DeviceName":
						case "moName":
						case "source":
							isAuthorised = APIDBUtil.getInstance().isAuthorised(request.getParameter(param));
							break;
						case "deviceID":
						case "moID":
                        case "storageID":
                        case "storageMOID":
                        case "selectedHostMOIDs":
							// All these names are treated as managed-object ids. The "moid"
							// argument selects the kind of id the helper checks.
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(param), "moid");
							break;
						case "intfID":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(param), "intfID");
							break;
						case "serviceid":
						case "serviceID":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(param), "serviceId");
							break;
						case "deletemonitors":
						case "monitorId":
						case "fileFolder_pollid":
							// For "fileFolder_pollid", the request value is read from "pollid".
							// For "deletemonitors" and "monitorId", the parameter name is used as
							// configured.
							param = param.equals("fileFolder_pollid") ? actualParam : param;
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(param), "filefolderid");
							break;
						case "pollID":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(param), "pollid");
							break;
						case "entityID":
							// Long.valueOf throws NumberFormatException on a non-numeric entityID,
							// and it propagates out of this method.
							isAuthorised = VirtualizationUtil.isUserAuthorizedForVirtualDevActions(Long.valueOf(request.getParameter("entityID")),request.getParameter("virtualType"));
							break;
						case "multiple_selectedDevicesStr":
						case "multiple_selectedDevices":
						case "multiple_name":
						case "multiple_deviceList":
						case "multiple_deviceName":
						case "multiple_addedList":
						case "multiple_removedList":
							// The whole raw value, for example a comma-separated device list, is
							// passed to the helper as one string.
							isAuthorised = APIDBUtil.getInstance().isAuthorisedDevices(request.getParameter(actualParam));
							break;
						case "ip_host":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedIPAddress(request.getParameter(actualParam));
							break;
						case "process_ID":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(request.getParameter(actualParam), "processID");
							break;
						case "url_urlName":
                        case "url_name":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedURL(request.getParameter(actualParam));
							break;
						case "service_deviceName":
							isAuthorised = APIDBUtil.getInstance().isAuthorisedService(request.getParameter(actualParam));
							break;
						case "interfaceName":
                        case "InterfaceName":
						case "interface_name":
                        case "moNames":
							// "interface_name" reads the request parameter "name". The value is
							// split on commas, so "eth0,eth1" is checked as two interfaces.
							param = param.equals("interface_name") ? actualParam : param;
							String interfaceName = request.getParameter(param);
							String[] interfaces = interfaceName.split(",");
							isAuthorised = APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
							break;
						case "vlanName":
							String vlanName = request.getParameter("vlanName");
							isAuthorised = OpManagerDBUtil.getInstance().isAuthorised("vlanName",vlanName);
							break;
                        case "bvName":
                            String bvName = request.getParameter("bvName");
                            isAuthorised = APIDBUtil.getInstance().isBVAuthorised(bvName);
                            break;
                        case "widgetID":
                            // Each id in "12,15" is mapped to its dashboard. The loop stops at the
                            // first id whose dashboard is unknown or not authorised for the user.
                            String[] widgetIDArr = request.getParameter("widgetID").split(",");

                            for (int i = 0; i < widgetIDArr.length; i++) {
                               Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetIDArr[i]));
                                // A widget with no associated dashboard counts as not authorised.
                                isAuthorised = (dashboardId != null)? UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId): false;
                                if(!isAuthorised){
                                    break;
                                }
                            }
                            break;

                        case "dashboardId":
                            isAuthorised = UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(request.getParameter("dashboardId")));
                            break;

                        case "dashboardName":
                            Long dashboardIdForName = APIDBUtil.getInstance().getDashboardId(request.getParameter("dashboardName"));
                            isAuthorised = (dashboardIdForName != null) ? UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardIdForName) : false;
                            break;

                        case "accessible_widgetID":
                            // The "accessible_" variants read the same request parameters but test
                            // dashboard accessibility instead of dashboard authorisation.
                            String[] accWidgetIDArr = request.getParameter("widgetID").split(",");

                            for (int i = 0; i < accWidgetIDArr.length; i++) {
                                Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(accWidgetIDArr[i]));
                                isAuthorised = (dashboardId != null)? UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId): false;
                                if(!isAuthorised){
                                    break;
                                }
                            }
                            break;

                        case "accessible_dashboardId":
                            isAuthorised = UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(request.getParameter("dashboardId")));
                            break;

                        case "accessible_dashboardName":
                            Long accDashboardIdForName = APIDBUtil.getInstance().getDashboardId(request.getParameter("dashboardName"));
                            isAuthorised = (accDashboardIdForName != null) ? UserApiUtil.getInstance().isDashboardAccessibleForUser(accDashboardIdForName) : false;
                            break;
                        case "hostname":
                            // The check uses the USERNAME from the thread-local properties
                            // together with the requested hostname.
                            isAuthorised = UserUtil.getInstance().checkRDPAccessForUser((String) userProps.get("USERNAME"),request.getParameter("hostname"));
                            break;
                        case "hostMOName":
                            String hostMOName = request.getParameter("hostMOName");
                            String vmMoName = request.getParameter("vmMOName");
                            // When a vmMOName is also sent, the host MO name is first replaced by
                            // the NAME from its entity details, if those details have one.
                            if(vmMoName != null){
                                Map hostMoDetails = VIEntityUtil.getMODetailsForEntity(hostMOName);
                                if(hostMoDetails.containsKey("NAME")){
                                    hostMOName = (String) hostMoDetails.get("NAME");
                                }
                            }
                            isAuthorised = APIDBUtil.getInstance().isAuthorised(hostMOName);
                            break;
                        // The value passes if it is an authorised device name, and otherwise if it
                        // is an authorised URL name.
                        case "deviceOrURL_name":
                            isAuthorised = APIDBUtil.getInstance().isAuthorised(request.getParameter(actualParam));
                            if(!isAuthorised){
                                isAuthorised = APIDBUtil.getInstance().isAuthorisedURL(request.getParameter(actualParam));
                            }
                            break;
                        case "sensorID":
                        case "multiple_sensorIDs":
                            isAuthorised = APIDBUtil.getInstance().isAuthorisedSensorID(request.getParameter(actualParam));
                            break;
					}
					// Returns false at the first failed parameter. After the loop, the result
					// reflects the last present parameter that was checked.
					if(!isAuthorised){
						return isAuthorised;
					}
				}
			}
		}
		return isAuthorised;

	}

	/**
	 * Fills the exact-match URL lists used in checkUserAccess. Some URLs appear in several lists,
	 * and each list is consulted under its own product and role condition.
	 */
	private void updateAPIListForSpecialCases() {
		try{
			// A FullAccessUser in FWA may reach these URLs without matching the rule's roles.
			firewallOperatorAPIs.add("/api/json/admin/GetMailServerSettings");
			firewallOperatorAPIs.add("/api/json/admin/getSMSGatewayConfiguration");

			// In NCM, ROAdmin users are refused all of these URLs before any role matching.
			ncmROAdminAPIs.add("/api/json/admin/GetMailServerSettings");
			ncmROAdminAPIs.add("/api/json/admin/GetRebrandDetails");
			ncmROAdminAPIs.add("/api/json/admin/rebrandOpManager");
			ncmROAdminAPIs.add("/api/json/admin/sendSIF");
			ncmROAdminAPIs.add("/api/json/admin/createSIF");
			ncmROAdminAPIs.add("/api/json/admin/viewLogs");
			ncmROAdminAPIs.add("/api/json/admin/updateJvmHeapSize");
			ncmROAdminAPIs.add("/api/json/diagnostics/getSMSettings");
			ncmROAdminAPIs.add("/api/json/diagnostics/updateSMSettings");
			ncmROAdminAPIs.add("/api/json/admin/deleteSecondaryMailServer");
			ncmROAdminAPIs.add("/api/json/v2/admin/ConfigureMailServerSettings");
			ncmROAdminAPIs.add("/api/json/v2/admin/testMail");
			ncmROAdminAPIs.add("/api/json/admin/getMailVariables");
			ncmROAdminAPIs.add("/api/json/admin/GetProxyServerSettings");
			ncmROAdminAPIs.add("/api/json/admin/ConfigureProxyServerSettings");
			ncmROAdminAPIs.add("/api/json/admin/UpdateProxyServerSettings");
			ncmROAdminAPIs.add("/api/json/admin/importSSLCertificate");
			ncmROAdminAPIs.add("/api/json/admin/getAliasesFromKeystore");
			ncmROAdminAPIs.add("/api/json/admin/importCertificateForURL");
			ncmROAdminAPIs.add("/api/json/admin/updateSSLState");
			ncmROAdminAPIs.add("/api/json/admin/getSSLCertificateData");
			ncmROAdminAPIs.add("/api/json/admin/enableSSLWithSelfSignedCerts");
			ncmROAdminAPIs.add("/api/json/admin/createCSR");
			ncmROAdminAPIs.add("/api/json/admin/importTrustedCertificates");
			ncmROAdminAPIs.add("/api/json/snapshot/getSnapshotList");
			ncmROAdminAPIs.add("/api/json/snapshot/getSnapList");
			ncmROAdminAPIs.add("/api/json/snapshot/setCustomSnapConfig");
			ncmROAdminAPIs.add("/api/json/snapshot/resetCustomSnapConfig");
			//credential management apis
			ncmROAdminAPIs.add("/api/json/admin/getCredentialDetails");
			ncmROAdminAPIs.add("/api/json/device/GetCredentialsForDevice");
			ncmROAdminAPIs.add("/api/json/admin/deleteCredential");
			//privacy manager apis
			ncmROAdminAPIs.add("/api/json/privacy/getAllPIIDetails");
			ncmROAdminAPIs.add("/api/json/privacy/searchPIIModuleList");
			ncmROAdminAPIs.add("/api/json/privacy/updatePIIValues");
			ncmROAdminAPIs.add("/api/json/privacy/getModulesAssociatedToType");
			ncmROAdminAPIs.add("/api/json/privacy/getModuleData");

			//Syslog - Security Template
			ncmROAdminAPIs.add("/api/json/admin/addSysLogForwarder");
			ncmROAdminAPIs.add("/api/json/admin/updateSysLogForwarder");
			ncmROAdminAPIs.add("/api/json/admin/deleteSysLogForwarder");
			ncmROAdminAPIs.add("/api/json/admin/startSysLogForwarder");
			ncmROAdminAPIs.add("/api/json/admin/stopSysLogForwarder");
			ncmROAdminAPIs.add("/api/json/admin/getSysLogForwarders");
			ncmROAdminAPIs.add("/api/json/admin/showViewer");
			ncmROAdminAPIs.add("/api/json/admin/removeRequestId");
			ncmROAdminAPIs.add("/api/json/admin/validateFos");
			ncmROAdminAPIs.add("/api/json/admin/getFosDetails");
			ncmROAdminAPIs.add("/api/json/admin/configureFos");
			ncmROAdminAPIs.add("/api/json/admin/updateFosDetails");

			// A FullAccessUser in OpUtils bypasses the role match for these credential URLs.
			opUtilsOperatorAPIs.add("/api/json/admin/getCredentialDetails");
			opUtilsOperatorAPIs.add("/api/json/device/GetCredentialsForDevice");

			// A FullAccessUser bypasses the role match for these URLs when the product expression
			// in checkUserAccess holds.
			notifTemplateOperatorAPIs.add("/api/json/admin/checkNProfile");
			notifTemplateOperatorAPIs.add("/api/json/admin/updateNotificationProfileStatus");
			notifTemplateOperatorAPIs.add("/api/json/admin/listWebAlarmUsers");
			notifTemplateOperatorAPIs.add("/api/json/admin/getWebAlarmSoundFiles");
			notifTemplateOperatorAPIs.add("/api/json/admin/saveWebAlarmSoundFile");
			notifTemplateOperatorAPIs.add("/api/json/admin/getMailVariables");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSlackChannels");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSlackUsers");
			notifTemplateOperatorAPIs.add("/api/json/admin/checkForAddon");
			notifTemplateOperatorAPIs.add("/api/json/admin/getServiceNowLogaTicketSubcategory");
			notifTemplateOperatorAPIs.add("/api/json/admin/getServiceNowLogaTicketTechnicians");
			notifTemplateOperatorAPIs.add("/api/json/admin/getServiceNowDefaultLogaTicketValues");
			notifTemplateOperatorAPIs.add("/api/json/admin/getDefaultLogaTicketValues");
			notifTemplateOperatorAPIs.add("/api/json/admin/getLogaTicketSubcategory");
			notifTemplateOperatorAPIs.add("/api/json/admin/getLogaTicketItems");
			notifTemplateOperatorAPIs.add("/api/json/admin/getLogaTicketTechnicians");
			notifTemplateOperatorAPIs.add("/api/json/admin/refreshSDPTicketFields");
			notifTemplateOperatorAPIs.add("/api/json/admin/GetMailServerSettings");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSMSGatewayConfiguration");
			notifTemplateOperatorAPIs.add("/api/json/admin/getInBuiltSMSGateways");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSDPOnDemandCategories");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSDPOnDemandSubCategories");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSDPOnDemandItems");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSDPOnDemandGroups");
			notifTemplateOperatorAPIs.add("/api/json/admin/getSDPOnDemandTechnicians");
			notifTemplateOperatorAPIs.add("/api/json/admin/getJiraProjects");
			notifTemplateOperatorAPIs.add("/api/json/admin/getJiraIssueTypes");
			notifTemplateOperatorAPIs.add("/api/json/admin/getJiraIssueFields");

		}

		catch (Exception ex) {
			// Errors are printed and swallowed, so entries added before a failure stay in place
			// and later ones are never added.
			ex.printStackTrace();
		}
	}

}
