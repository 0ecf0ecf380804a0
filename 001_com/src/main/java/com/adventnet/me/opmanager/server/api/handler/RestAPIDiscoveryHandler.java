/*
 * Handles REST API actions that add, discover and delete devices, interfaces, VLANs, layer-2 maps,
 * discovery profiles, business-view members, notification-profile links, IPMI settings and agents.
 * Many public actions hand the request to a private method that checks parameters and returns an
 * integer result code. The public method then passes that code to getResponseData, which builds
 * either a success body or an error body whose message uses values the private method left in
 * params.resp.prop. Some private methods write the reply themselves and return 3002 or 5123, so
 * their public wrappers skip those codes to avoid a second reply. The add-device paths fill a
 * Properties object with audit fields (TIME, MOID, OPERATIONID, DESCRIPTION, LEVEL), which the
 * wrapper hands to AuditUtil after replying. Per-request user data such as isCustomer,
 * isUserAuthorized, USERID and USERNAME comes from APIThreadLocal, and the shared static
 * DiscoveryUtil.ruleSets is reloaded before several discovery runs.
 */
package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.calvodex.opmanager.server.vlan.discovery.VlanDiscoveryServer;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;
import com.me.opmanager.server.discovery.intf.ReDiscoverIntfAPI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.persistence.Row;
import java.net.InetAddress;
import javax.servlet.http.HttpSession;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.OpmAddSwitchQue;
import com.adventnet.netutils.fw.util.SnmpUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixCredentialUtil;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.nutanix.NutanixRestAPIHandler;
import com.calvodex.opmanager.nutanix.NutanixStoreData;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryHandler;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.MapObjectsFetcher;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.widgets.InfrastructureView;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.netflow.api.handler.SearchApiHandler;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.Enumeration;
import java.util.Iterator;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.eventdb.TrapAPI;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.layer2.Layer2DiscoveryHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.ds.query.SelectQuery;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.me.opstor.discovery.util.SANDiscoveryUtil;
import com.me.opstor.license.SANLicenseChecker;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DisplayNameUpdater;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Holds no per-request state apart from the shared notification logger. Each public action reads
 * everything it needs from the request and from APIThreadLocal, so one instance can serve many
 * requests. Inherited helpers (util, dbUtil) do the parameter parsing, JSON conversion and device
 * lookups used throughout.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler{
    /**
     * Log channel named NOTIFLOGS. Within this class only addDeviceToNProfile writes to it: when a
     * criteria row is updated, when it is newly associated with a device or probe, when threshold
     * monitors cannot be linked, and when the association fails with an exception.
     */
    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
    /**
     * Search categories for doSearch. The type parameter passes validation if it contains any of
     * these strings as a substring. In the isFluidic grouping, result rows whose type is not in
     * this list are dropped, and NOTE rows are grouped again by subType.
     */
    public static String[] searchTypes = {"DEVICE","INTERFACE","ALERT","URL","NOTE"};

    public void addDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	Properties auditProps = new Properties();
        // The private overload returns a result code and may already have written the reply
        // itself. It also fills auditProps on every path it takes, so the audit entry written
        // below describes the outcome even when no reply is sent from here.
        int respCode = addDevice(params, request, auditProps);

        // addDeviceType is read a second time here because the UCS branch of the private method is
        // the one 5123 path that returns without writing any reply.
        String addDeviceType = request.getParameter("addDeviceType");
        boolean isUCS = false;
        if(addDeviceType != null) {
        	isUCS = addDeviceType.equalsIgnoreCase("UCS");
        }
        // 3002 means the private method already sent the success body. 5123 usually means it
        // already sent the JSON 'already exists' error, so it is not answered again, except for
        // UCS requests, whose 5123 comes with no body and is rendered here. No reply is sent from
        // here at all when the isOpUSPM parameter is present, whatever its value.
        if(respCode != 3002 && request.getParameter("isOpUSPM") == null && (respCode != 5123 || isUCS))
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    	// The audit entry is written after the reply, using whatever the private method stored.
    	// Early returns such as the HTML-content check (5007) or the edition blocks (5500, 5800)
    	// leave only TIME, MOID and OPERATIONID set, because those fields are filled before any
    	// check runs.
    	AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    public void addWLCDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Properties auditProps = new Properties();
        // The private addWLCDevice writes its own body on success (3002) and when an existing
        // device's name is known (5123). Every other code, including license-check codes, is
        // rendered here through getResponseData.
        int respCode = addWLCDevice(params, request, auditProps);
        if (respCode != 3002 && respCode != 5123) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        // Audit runs before the cache cleanup, so the entry reflects the result even if removing
        // the cache entry fails.
        AuditUtil.getInstance().auditEntry(auditProps);

        // The private method put the controller into the WLC cache just before discovery, keyed by
        // the raw deviceName parameter. It is removed here once the request is over. The removal
        // runs for every outcome, including returns that happened before the entry was added.
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null){
            WLCAPIUtil.getInstance().removeWLCFromCache(deviceName);
        }
    }

    public void addIPMIDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	Properties auditProps = new Properties();
    	// Only 3002 is suppressed. The private method's success and inventory-error paths write
    	// the device body through addDeviceResponse before returning 3002. Its 'already exists'
    	// paths return 5123 without writing anything, so unlike addDevice they get the standard
    	// message here.
    	int respCode = addIPMIDevice(params, request, auditProps);
        if(respCode != 3002)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    public void deleteDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // The private deleteDevice returns 3001 for success, 5003 for a missing name, 5050 for no
        // privilege, 5051 when no named device exists and 5111 for a failed deletion. Each code is
        // rendered here.
        int respCode = deleteDevice(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }
    
    public void deleteBusinessView(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // The private method returns 3060 on success, or 5003/5006 when bvName is missing or
        // empty. The audit entry is written inside it, not here.
        int respCode = deleteBusinessView(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void removeDeviceFromBV(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // Codes are 3061 for success, 3063 when removal fails, 5003/5006 for missing or blank
        // parameters, 5131 for an unknown view and 5009 for unknown devices.
        int respCode = removeDeviceFromBV(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void addDeviceToGMap(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        int respCode = addDeviceToGMap(params, request);
        // 3004 is the success code of the private addDeviceToGMap. The pending
        // ADD_GMAP_ZMAP_ACTION message is hidden whether or not the caller is an API client.
        if (respCode == 3004) {
            MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
            // When the session attribute isAPIClient is absent it counts as false. API clients get
            // the device's stored map details as a JSON list instead of the plain success text,
            // and the method returns early so only one reply is sent.
            boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (Boolean) request.getSession().getAttribute("isAPIClient");
            if (isApiclient) {
                Map deviceMap = dbUtil.getGMapObjects(request.getParameter("deviceName"));
                List deviceList = (List) deviceMap.get("GMapDetails");
                params.resp.sendResponse(response, util.listToJSON(deviceList));
                return;
            }
        }
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }


    public void addDeviceToNProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Codes are 3005 for success, 5003, 5051, 5052, 5151, 5152, 5153 for the validation
        // failures and 5193 when saving the association throws.
        int respCode = addDeviceToNProfile(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void getAllWanMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // getWanMetrics writes the metric list itself and returns 0. The nonzero branch is only
        // for error codes.
        int respCode = getWanMetrics(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getAllVoipMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // Same pattern as the WAN variant: the private method writes the list and returns 0, so a
        // reply is sent here only for a nonzero code.
        int respCode = getVoipMetrics(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp,respCode));
        }
    }

    public void discoverVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The lite edition refuses VLAN discovery with 5800, which getResponseData renders with
        // the lite-edition blocked-URL text.
        if(NmsUtil.isOPMLiteEdition){
            params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null && !deviceName.isEmpty()){
            // deviceName is a comma separated list. The parts are not trimmed, so in 'a, b' the
            // second name is looked up as ' b'.
            String [] deviceList = deviceName.split(",");
            // Only names that resolve to managed objects are returned. If none resolve, the whole
            // request fails with 5009 naming deviceName; otherwise unknown names are dropped and
            // discovery goes ahead with the rest.
            List moList = VlanUtil.getInstance().getManagedObjects(Arrays.asList(deviceList));
            if(moList.isEmpty()){
                params.resp.prop.put("param", "deviceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            else{
                // The limit check and the discovery call are made only for the isOPM or isOPMPLUS
                // flags. For other builds the 'initiated' message below is still sent.
                if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
                    // The existing VLAN count is compared with maxVlansCount converted to an int,
                    // where -1 means no limit. Example: with a limit of 500 and 500 VLANs stored,
                    // the request stops with a 5000 error carrying the formatted limit text. At
                    // 499 discovery starts, even if it could add many VLANs.
                    int existingVLANsCount = VlanObjectPersistence.PERSISTENCE.getAllVlansCount();
                    int maxVLANsCount = new Integer(DiscoveryUtil.getInstance().maxVlansCount);
                    if(maxVLANsCount != -1 && existingVLANsCount >= maxVLANsCount){
                        String vlanLimitMsg = MessageFormat.format(NmsUtil.GetString("webclient.vlan.discovery.limitation"),maxVLANsCount);
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, vlanLimitMsg));
                        return;
                    }
                    VlanDiscoveryServer.getInstance().startVlanDiscovery(moList,true);
                }
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.discovery.initiated")));
        }
        else{
            // Missing and empty deviceName both give 5003. The name is stored under 'params', the
            // key getResponseData reads for 5003, while 5009 above uses 'param'.
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }

    public void deleteVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String vlanName = request.getParameter("vlanName");
        if(vlanName != null && !vlanName.isEmpty()){
            // The comma split names are matched against stored VLANs, and only existing ones come
            // back. Unknown names are ignored as long as one name matches, and all matched VLANs
            // are then deleted in one call.
            List<String> vlanList = VlanObjectPersistence.PERSISTENCE.getVlanList(vlanName.split(","));
            if(vlanList.isEmpty()){
                params.resp.prop.put("param", "vlanName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            VlanObjectPersistence.PERSISTENCE.deleteObject(vlanList);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.delete.success")));
        }
        else{
            params.resp.prop.put("params", "vlanName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }

    private int getUrlDetails(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        Vector viewList = UrlDataUtils.getInstance().getMapProperties(request);
        params.resp.prop.put("alarmList", viewList);
        params.resp.allUrlResponse(params, request, response);
        return 0;
    }

	private int getWanMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The monitorType request attribute selects which monitors getAllMonitorsList returns. The
		// VoIP variant below sets 'voip' on the request in the same way before the same call.
		request.setAttribute("monitorType", "wan");
		List viewList = IPSLAUtil.getInstance().getAllMonitorsList(request);
        // The list is handed to the response object under 'wanMetric', and allWanMetricResponse
        // builds the reply from it.
        params.resp.prop.put("wanMetric", viewList);
        params.resp.allWanMetricResponse(params, request, response);
		return 0;
	}

	 private int getVoipMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        request.setAttribute("monitorType", "voip");
        List viewList = IPSLAUtil.getInstance().getAllMonitorsList(request);
        params.resp.prop.put("voipMetric", viewList);
         params.resp.allVoipMetricResponse(params, request, response);
        return 0;
    }

    public void discoverInterface(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String devicesList = request.getParameter("devicesList");
        // This check comes before the customer filter, so an absent list gets 5003 rather than the
        // no-authorization error.
        if (devicesList == null || devicesList.isEmpty()) {
            params.resp.prop.put("params", "devicesList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // APIThreadLocal holds the caller's Properties for this request. isCustomer must be
        // present, because unboxing a null Boolean throws.
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if(isCustomer){
            // Customer users are limited to the devices they may see. The filtered list lives only
            // in this local variable, so startdiscoverInterface repeats the same filter on the
            // request parameter.
            devicesList = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), devicesList);
            // If every name is filtered out, the call ends with 5050 and the infraview
            // no-authorization text instead of the generic no-privilege message.
            if(devicesList.isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
        // Returns 3013 once discovery has been started and 3014 if starting it threw.
        // getResponseData renders both as plain response bodies, with the success or failure
        // rediscovery text.
        int respCode = startdiscoverInterface(params, request, response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /**
     * Interface rediscovery for a single device.
     */
    public void reDiscoverInterfaces(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // The private method returns 5003, 3013 or 3014, so each outcome is answered here.
        int respCode = reDiscoverInterfaces(params, request);
        if(respCode != 3002)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    private int startdiscoverInterface(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try
        {
            // The three filter parameters may be null. They are passed unchanged into
            // IntfFilterObject together with the comma separated device list.
            String devicesList = request.getParameter("devicesList");
            String intftypes = request.getParameter("intftypes");
            String adminStates = request.getParameter("adminStates");
            String operStates = request.getParameter("operStates");
            if (devicesList == null || devicesList.isEmpty()) {
                params.resp.prop.put("params", "devicesList");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            }
            Properties userProps = (Properties) APIThreadLocal.get();
            boolean isCustomer = (Boolean) userProps.get("isCustomer");
            // Filtering again here keeps customer users to their own devices even when this method
            // is reached with the raw request parameter.
            if (isCustomer && devicesList != null) {
                devicesList = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), devicesList);
            }
            new InterfaceDiscovery().startIntfDiscovery(devicesList, new IntfFilterObject(intftypes, adminStates, operStates));
            return 3013;
        }
        catch(Exception x)
        {
            // Any exception while starting discovery, including a missing isCustomer value in the
            // thread-local properties, is printed and reported as 3014.
            x.printStackTrace();
            return 3014;
        }
    }

    private int reDiscoverInterfaces(APIRequestParams params,HttpServletRequest request)
    {
        String deviceName =  request.getParameter("deviceName");

        // Only a missing parameter is rejected; an empty string goes on to rediscovery.
        if(deviceName == null)
        {
            params.resp.prop.put("params", "deviceName");
            return 5003;
        }

        try
        {
            // With the leeEnabled flag, the general interface discovery is started for the device
            // with no filter object. Otherwise ReDiscoverIntfAPI reruns discovery for that single
            // device.
            if(NmsUtil.leeEnabled)
            {
                DiscoveryAPI.println("Rediscovery Interface API called for :: " + deviceName);
                new InterfaceDiscovery().startIntfDiscovery(deviceName, (IntfFilterObject)null);
            }
            else
            {
                new ReDiscoverIntfAPI(deviceName).doRediscover();
            }
            // 3013 means the rediscovery call returned without throwing; any exception gives 3014.
            return 3013;
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return 3014;
        }
    }

    public void getAllInterfacesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The lite edition cannot list interfaces and gets 5800.
        if(NmsUtil.isOPMLiteEdition) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }

        String deviceName = request.getParameter("deviceName");

        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // getDevicesDO takes the comma split names. The request fails with 5051 only when none of
        // them exist; the missing-device message formats the whole deviceName value.
        DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
        if(dataObj.isEmpty())
        {
        	params.resp.prop.put("deviceName", deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5051));
            return;
		}
        List intfList = new ArrayList();

        try
        {
            Map intfMap = new TreeMap();
            // getAllInterfacesFromDevice fills the list passed in, and that list is what is
            // converted to JSON and sent.
            intfMap = new ReDiscoverIntfAPI(deviceName).getAllInterfacesFromDevice(intfList);
            params.resp.sendResponse(response, util.listToJSON(intfList));
        }
        catch(Exception x)
        {
            // On failure the exception is only printed, and nothing is written to the response by
            // this method.
            x.printStackTrace();
        }
    }

    public void updateInterfaces(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{

        String deviceName = request.getParameter("deviceName");
        if(deviceName == null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // jsonData must be a JSON object string. A missing or malformed value makes the JSONObject
        // constructor throw, and the exception leaves this method before any reply is sent.
        String jsonData = request.getParameter("jsonData");
        Map jsonProp = util.JSONObjectToMap(new JSONObject(jsonData));

        // addIntfDetails applies the interface settings and returns true when
        // InterfaceHandlingDBUtil.MAX_INTF_COUNT was exceeded. That flag alone picks the error or
        // success reply.
        boolean isExceeded = new ReDiscoverIntfAPI(deviceName).addIntfDetails(jsonProp);
        
        if(isExceeded) {
        	// The limit text is formatted with the configured maximum, so the client sees the
        	// actual count limit.
        	String msg = MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.intf.count.exceeded"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
		}
        // Runs after either reply, so interface-related UI messages are refreshed whatever the
        // outcome.
        OpManagerUtil.getInstance().handleInterfaceMsgs();
    }

    private String getJsonDataForIdex(String deviceName, String indexList){

        try{
            Map<Long,Properties> intfProps = new ReDiscoverIntfAPI(deviceName).getAllInterfacesFromDevice();
            Map<Object,Object> returnProps = new HashMap();
            String [] indices = indexList.split(",");
            for(int i=0;i<indices.length;i++){
                try{
                    Long index = Long.parseLong(indices[i]);
                    Properties props = intfProps.get(index);
                    if(props != null){
                        returnProps.put(index,props);
                    }
                }
                catch(Exception e){e.printStackTrace();}
            }
            if(!returnProps.isEmpty()){
                return util.mapToJSON(returnProps);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }
	
	
    public void addLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // addLayer2Mapping returns 3015 for a plain add. It returns 0 only when discoverNow was
        // true and the discovered map has already been written as the reply.
        int respCode = addLayer2Mapping(params,request,response);
        // All stored layer-2 configurations are read after the add, so a size of 1 means the map
        // just added is the only one.
        List<Map> layer2Maps = Layer2DBHandler.getInstance().getAllLayer2Configuration();
		// The dashboard widget is added only in the isTOPOMAPPER build, only when the reply was
		// already sent (code 0), and only when this is the sole layer-2 map.
		if (NmsUtil.isTOPOMAPPER && respCode == 0 && layer2Maps.size() ==1) {
			APIUtil.getInstance().addLayer2WidgetInDashboard(request.getParameter("mapName"));
		}			
        if(respCode == 0){
            MessageProvider.getInstance().hideMessageForAction("ADD_LAYER2MAP_ACTION");
        }
        // Any nonzero code, including the 3015 success code and every validation error, is
        // rendered through getResponseData.
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void editLayer2Configuration(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // editLayer2Mapping returns 3017 for success and 3018 when the handler reports -1, besides
        // 5003 and 5183 for missing or unknown maps.
        int respCode = editLayer2Mapping(params,request,response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }
	
    public void deleteLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = deleteLayer2Mapping(params,request,response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void discoverLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // discoverLayer2Mapping returns 0 after getDiscoveredLayer2Mapping has written the
        // discovered map, so only error codes are sent here.
        int respCode = discoverLayer2Mapping(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getDiscoveredLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // The private method writes the map data itself and returns 0; only error codes (5003,
        // 5009, 5187, 5242) reach getResponseData.
        int respCode = getDiscoveredLayer2Mapping(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getLayer2Configuration(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // getL2Configuration writes the configuration JSON and returns 0, unless mapName is
        // missing (5003).
        int respCode = getL2Configuration(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void discoverLayer2Devices(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // discoverL2Devices returns 5800 for the lite edition, 5003 for missing parameters, and 0
        // once discovery has been requested.
        int respCode = discoverL2Devices(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }


    private int addWLCDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {

        // License gate for adding a WLC object. Any nonzero code is returned before any audit
        // field is set, so the wrapper's audit entry for it is empty apart from nothing at all.
        int lincenseResponseCode = WLCLicenseUtil.getInstance().isActionAllowed("ADD_ACTION", "WLCOBJECT");
        if (lincenseResponseCode != 0) {
            return lincenseResponseCode;
        }
        String deviceName = request.getParameter("deviceName");
        // Audit DESCRIPTION and LEVEL are set for missing parameters, but TIME, MOID and
        // OPERATIONID come later, after all three parameters have been checked.
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"deviceName"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }

        String netmask = null;
        String networkAddr = null;
        boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        if (isIPv6Addr) {
            if (networkAddr == null) {
                int index = deviceName.lastIndexOf(":");
                networkAddr = deviceName.substring(0, index) + ":0";
            }
        } else {
            netmask = "255.255.255.0";
        }

        String credName = request.getParameter("credentialName");
        if (credName == null || credName.isEmpty()) {
            params.resp.prop.put("params", "credentialName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"credentialName"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }

        String wlcModel = request.getParameter("wlcModel");
        if (wlcModel == null || wlcModel.isEmpty()) {
            params.resp.prop.put("params", "wlcModel");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new String[] {"wlcModel"}));
            auditProps.put("LEVEL",1);
            return 5003;
        }
        // The audit header is set only once deviceName, credentialName and wlcModel are all
        // present.
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");

        ///// To check whether the given wlc model is matched with the snmp device model id's /////

        CredentialTest credTest = new CredentialTest();

        Properties credProps = null;

        // Credential names are split on commas and trimmed. They are tried in request order in the
        // loop below.
        String[] credNameList = credName.split(",");
        credNameList = util.trimArray(credNameList);

        // The model name is mapped to the sysOID, or sysOID prefix, expected for that model. An
        // unknown model fails with 5129 before any SNMP query is made.
        String deviceModelIdentifier = WLCAPIUtil.getInstance().getSysOIDforWLCModelName(wlcModel);
        if (deviceModelIdentifier == null) {
            params.resp.prop.put("wlcModel", wlcModel);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), new String[] {wlcModel}));
            auditProps.put("LEVEL",1);
            return 5129;
        }
        // errorType stays CREDENTIAL_FAILED until a credential both answers and matches the model.
        // correctCredential holds the winning name as the one-element array that the discovery and
        // addDevice calls take.
        String errorType = "CREDENTIAL_FAILED";
        boolean isVendorModel = WLCAPIUtil.getInstance().isVendorModel(wlcModel);
        String[] correctCredential = new String[1];
        for(String credentialProfileName : credNameList) {
            // checkWLCModel queries the device with one credential profile and returns either its
            // SYS_OID or an ERROR property.
            credProps =  credTest.checkWLCModel(deviceName, credentialProfileName);

            String error = credProps.getProperty("ERROR");

            if(error != null) {
                // A credential that does not exist, or an exception during the check, stops the
                // whole request with 5120. Any other error only moves the loop on to the next
                // credential.
                if(error.equals("CREDENTIAL_NOT_EXIST") || error.equals("EXCEPTION")) {
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist"));
                    auditProps.put("LEVEL",1);
                    return 5120;
                }
                continue;
            }

            String sysOIDOfDevice = credProps.getProperty("SYS_OID");
            // For vendor models the device sysOID only has to start with the model identifier; for
            // other models it must equal it. Example: with identifier P, a device reporting P.4
            // passes for a vendor model but fails for an exact model.
            if(isVendorModel) {
                isVendorModel = sysOIDOfDevice.startsWith(deviceModelIdentifier);
            }
            // A model mismatch returns 5130 at once, without trying the remaining credentials.
            if (!isVendorModel && !sysOIDOfDevice.equals(deviceModelIdentifier)) {
                params.resp.prop.put("wlcModel", wlcModel);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"), new String[] {wlcModel}));
                auditProps.put("LEVEL",1);
                return 5130;
            }
            errorType = "NONE";
            correctCredential[0] = credentialProfileName;
            break;
        }

        // Reached only when every credential returned a non-fatal error, so none answered. The
        // reply is 5133, the wrong-credential text.
        if("CREDENTIAL_FAILED".equals(errorType)) {
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential"));
            auditProps.put("LEVEL",1);
            return 5133;
        }

        try {
            // Logical-group rule sets are reloaded into the shared static before discovery. A
            // failure is only printed, and discovery goes on with the rule sets already loaded.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The controller is marked in the WLC cache before discovery; the public wrapper removes
        // it after replying.
        WLCAPIUtil.getInstance().addWLCToCache(deviceName);
        Discovery disc = new Discovery();
        // Probes the single address with the verified credential. The returned map carries a
        // 'message' for known outcomes and is empty when the device did not respond.
        HashMap masterMap = disc.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, correctCredential, isIPv6Addr);

        if (masterMap != null) {
            String message = (String) masterMap.get("message");
            if (message != null) {
                // 'Device already exists' with a known managed-object name is answered here with a
                // JSON error object holding code 5123, that name and the already-exists text.
                // Without a name the stray-entries code 5135 is returned and rendered by the
                // wrapper.
                if (message.equalsIgnoreCase("Device already exists")) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new String[] {deviceName}));
                    auditProps.put("LEVEL",3);
                    try {
                        if (masterMap.get("moname") != null) {
                            Map tempMap = new HashMap();
                            Map returnMap = new HashMap();
                            tempMap.put("code", 5123);
                            tempMap.put("deviceName", masterMap.get("moname"));  //No I18N
                            tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                            returnMap.put("error", tempMap);  //No I18N
                            params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                            return 5123;
                        }
                        else {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new String[] {deviceName}));
                            auditProps.put("LEVEL",3);
                            return 5135;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 5123;
                }
            }
        }

        HttpSession session = request.getSession();

        // The session flag isAPIClient chooses the reply for an unreachable device. API clients
        // get 7000, whose message echoes the device name from prop; others get the generic
        // unreachable code 5124.
        boolean isApiclient = session.getAttribute("isAPIClient") == null ? false
            : ((Boolean) session.getAttribute("isAPIClient"))
                .booleanValue();
        // An empty discovery map means the device gave no response.
        if (masterMap.isEmpty()) {
            if (isApiclient) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new String[] {deviceName}));
                auditProps.put("LEVEL",3);
                params.resp.prop.put("deviceName", deviceName);
                return 7000;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new String[] {deviceName}));
                auditProps.put("LEVEL",3);
                return 5124;
            }
        }

        // The network ID of the range used by the discovery is passed to addDevice together with
        // the discovered data.
        long rangeID = disc.getNetworkID();

        Long moid = null;
        String moName = null;
        String ipAddress = null;

        Properties userProps = new Properties();
        // The addDeviceType user property tells addDevice the kind of node being added, here
        // WirelessLANController.
        userProps.setProperty("addDeviceType", "WirelessLANController");
        Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, correctCredential, rangeID, userProps);

        // The add result is a readable string, so outcomes below are told apart by exact text or
        // substring matches. Changing those texts where they are produced would change the codes
        // returned here.
        String resStr = respProp.get("result").toString().trim();

        // 'Node already exists in the database' is handled like the discovery-time duplicate
        // above. A known moname sends the JSON 5123 error here; without one the code is 5135.
        if (resStr.equals("Node already exists in the database")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            if (respProp.getProperty("moname") != null) {
                try {
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", 5123);
                    tempMap.put("deviceName", respProp.getProperty("moname"));  //No I18N
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));  //No I18N
                    returnMap.put("error", tempMap);  //No I18N
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 5123;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new String[] {deviceName})); //No I18N
                auditProps.put("LEVEL",3); //No I18N
                return 5135;
            }
        } else if (resStr.indexOf("not reachable") != -1) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            return 5124;
        } else if (resStr.equals("IP Address does not exist")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), new String[] {deviceName})); //No I18N
            auditProps.put("LEVEL",3); //No I18N
            return 5125;
        } else if (resStr.equals("LicenseCountExecceed")) {
            String resStrMsg = respProp.get("resultMsg").toString().trim(); //No I18N
            params.resp.prop.put("resultMsg", resStrMsg); //No I18N
            return 5274;
        } else if (resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1) {
            try {
                // The name is resolved to an address because the device row is then looked up by
                // that value. If resolving fails, the original name is used for the lookup.
                deviceName = InetAddress.getByName(deviceName).getHostAddress();//Resolve deviceName to its IP address

            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex); //No I18N
            }
            DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
            // The add reported success but no device row was found, so the request ends with 5127.
            if (deviceDO.isEmpty()) {
            	OpManagerLogger.WIRELESS_OUT.log("RestAPIDiscoveryHandler.addWLCDevice : Given DeviceName: "+ deviceName + " - Failed :: resStr :: " + resStr,1);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new String[] {deviceName})); //No I18N
                auditProps.put("LEVEL", 1); //No I18N
                return 5127;
            }
            // MOID and NAME come from the ManagedObject row; the IP address comes from the
            // TopoObject row when that row exists.
            Row row = deviceDO.getRow("ManagedObject");
            moid = (Long) row.get("MOID"); //No I18N
            moName = (String) row.get("NAME"); //No I18N
            Row topoObjRow = deviceDO.getRow("TopoObject");
            if (topoObjRow != null) {
                ipAddress = String.valueOf(topoObjRow.get("IPADDRESS")); //No I18N
            }

        }

        Map deviceMap = new HashMap();
        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));//No I18N
        deviceMap.put("moid", moid); //No I18N
        deviceMap.put("deviceName", moName);//No I18N
        deviceMap.put("deviceIP", ipAddress); //No I18N
        // addDeviceResponse writes the success body from deviceMap, which is why 3002 is returned
        // and the wrapper sends nothing more.
        params.resp.prop.put("deviceMap", deviceMap);//No I18N
        params.resp.addDeviceResponse(params, request, params.response);
        // The audit MOID is replaced with the new device's id, now that it is known.
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new String[] {deviceName})); //No I18N
        auditProps.put("LEVEL",3); //No I18N

        MessageProvider msgProvider = MessageProvider.getInstance();
        // The ADD_WLC prompt is hidden only if it is still showing, so later adds skip the hide.
        if(msgProvider.getStatusForAction("ADD_WLC")){
            msgProvider.hideMessageForAction("ADD_WLC");
        }
        return 3002;
    }

    public void discoverExternalDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // discoverExternalObjects returns 5003 when deviceNames is missing or blank, or 0 once the
        // background discovery thread has been started.
        int discoverExternalDevices = discoverExternalObjects(params, request, response);
        if (discoverExternalDevices != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, discoverExternalDevices));
        }
    }



/**
 * REST handler for adding devices. addDevice returns a numeric result code and fills params.resp
 * and auditProps; codes starting with 3 or 7 mark success or work started, codes starting with 5
 * mark errors.
 */
	// Adds a single device (or starts discovery for a comma separated list) and fills the response and audit properties
	private int addDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception
	{
		// Raw parameters. Everything except deviceName may be null; deviceName is checked just
		// below.
		String deviceName = request.getParameter( "deviceName" );
		String netmask = request.getParameter( "netmask" );
		String credName = request.getParameter( "credentialName" );
		String deviceType =request.getParameter("type");
		String displayName=request.getParameter("displayName");
		String networkAddr = request.getParameter("networkAddress");
		String isOpUSPM=request.getParameter("isOpUSPM");
		// The extra-module flags are true when requested in the request or when the build itself
		// has the isNCM or isOpUtils flag. They are kept as the strings 'true' or 'false' because
		// addDevicesToOtherModules takes them in that form.
		String addDeviceToNCM = "true".equalsIgnoreCase(request.getParameter("addDeviceToNCM")) || NmsUtil.isNCM ? "true" : "false";
		String addDeviceToOpU =  "true".equalsIgnoreCase(request.getParameter("addDeviceToIPAM")) ||NmsUtil.isOpUtils ? "true":"false";
		// The audit header is set before any check, so every later return produces an audit entry
		// with at least TIME, MOID and OPERATIONID.
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
		
		if(deviceName == null)
		{
			params.resp.prop.put ("params", "deviceName");
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
			auditProps.put("LEVEL", 1);
			return 5003;
		}
		
		//Deny devicename with HTML content
		if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			// 5007 is rendered with the unsupported-characters text, formatted from param1 and
			// param2.
			params.resp.prop.put ("param1", "<>");
			params.resp.prop.put ("param2", "deviceName");
			return 5007;
		}
		MessageProvider msgProvider = MessageProvider.getInstance();
		String addVirtualType = request.getParameter("addType");
		String addDeviceType =request.getParameter("addDeviceType");
		// Standard and lite editions may not add virtualization types or UCS devices. Standard
		// returns 5500 and lite returns 5800, each rendered with that edition's blocked-URL text.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
                       
            if(addVirtualType !=null && (addVirtualType.equals("addVMwareVC") || addVirtualType.equals("addVMwareESX") || addVirtualType.equals("addXen") || addVirtualType.equalsIgnoreCase("addHyperV") || addVirtualType.equalsIgnoreCase("addNutanix"))){
				if(NmsUtil.isOPMStandardEdition)
				{
					return 5500;
				}
				else if(NmsUtil.isOPMLiteEdition)
				{
					return 5800;
				}
			}
			if(addDeviceType !=null && !addDeviceType.equals("") && addDeviceType.equals("UCS")){
				if(NmsUtil.isOPMStandardEdition)
				{
					return 5500;
				}
				else if(NmsUtil.isOPMLiteEdition)
				{
					return 5800;
				}

			}
		}
		try {
			LogicalGroupUtil  loganalsis =LogicalGroupUtil.getInstance(); 
			// Rule sets are reloaded for the new device. When external-node discovery is on,
			// external-object records for these names are deleted before the add; a failure there
			// is only printed.
			DiscoveryUtil.ruleSets = loganalsis.getRuleSets();
			if(DiscoveryUtil.discoverExternalNode){
				DiscoveryUtil.getInstance().deleteExternalObjectMO(Arrays.asList(deviceName.split(",")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isNonSNMP = false;
		// Boolean.valueOf of an absent parameter is false, so only an explicit true value selects
		// the non-SNMP path.
		isNonSNMP = Boolean.valueOf(request.getParameter("isNonSNMP")); 
		if(isNonSNMP){
			// Non-SNMP devices skip discovery entirely. The user name, the address and the
			// descriptive fields from the request go straight to RESTApiQueryUtil.addDevice, with
			// true passed as its second argument.
			HashMap map = new HashMap();
			map.put("UserName",APIUtil.getInstance().getUserName());
			map.put("IPADDRESS",deviceName);
			map.put("DEVICE_BEHAVIOUR", params.request.getParameter("DEVICE_BEHAVIOUR"));
			map.put("SERIES", params.request.getParameter("SERIES"));
			map.put("MODEL", params.request.getParameter("MODEL"));
			map.put("COLUMNNAME1", params.request.getParameter("COLUMNNAME1"));
			map.put("COLUMNNAME2", params.request.getParameter("COLUMNNAME2"));
						
			HashMap resultMap = (HashMap) RESTApiQueryUtil.getInstance().addDevice(map,true);
			// isSuccess must be present in the result, because unboxing a null Boolean throws.
			boolean flag = ((Boolean)resultMap.get("isSuccess"));
			if(flag){
				// On success the result map itself becomes the reply's deviceMap, and
				// addDeviceResponse writes it before 3002 is returned.
				params.resp.prop.put ("deviceMap", resultMap);
				params.resp.addDeviceResponse(params, request,params.response);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
				auditProps.put("LEVEL", 3);
				return 3002;
			}
			else{
				
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
				auditProps.put("LEVEL", 1);
				return 5127;  		
			}
					
		}
		// For IPv6 without networkAddress, the network is derived by replacing the last colon
		// group with 0. Example: 2001:db8::10 gives 2001:db8::0.
		boolean isIPv6Addr= IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
		if(isIPv6Addr)
		{
			if(networkAddr == null )
			{
				int index = deviceName.lastIndexOf(":");
				networkAddr = deviceName.substring(0, index) + ":0";
			}
			if(networkAddr == null)
			{
				params.resp.prop.put ("params", "networkAddress");
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "networkAddress"));
				auditProps.put("LEVEL", 1);
				return 5003;
			}
			// The IPv6 netmask is computed from the device address and the network address, given
			// or derived.
			netmask = IPv6UtilManager.getIpv6Util().getNetMask(deviceName, networkAddr);
			// The network address, given or derived, must itself parse as IPv6, otherwise 5009
			// names networkAddress.
			if(!IPv6UtilManager.getIpv6Util().isIpv6Address(networkAddr)){
			  params.resp.prop.put ("params", "networkAddress");
			  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "networkAddress"));
			  auditProps.put("LEVEL", 1);
			  return 5009;
			}
		}
		else
		{
			if(netmask != null)
			{
				// Only the shape of an IPv4 netmask is checked: four dot-separated groups of one
				// to three digits each. The group values themselves are not range-checked.
				if(!netmask.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
					params.resp.prop.put ("param", "netmask");
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "netmask"));
					auditProps.put("LEVEL", 1);
					return 5009;
				}
			}
			else
			{
				netmask = "255.255.255.0";
			} 
		}
		netmask = netmask == null ? "255.255.255.0" : netmask;
		String credNames[] = null;
		StringBuilder sb = new StringBuilder();
		FillCredentialDetails credDetails = new FillCredentialDetails();
		HashMap selCredTypeMap = null;
		// Only names found among all stored credentials are kept, in request order; unknown names
		// are dropped. If none remain, the request fails with 5126 and the message names the whole
		// credentialName value.
		if(credName != null){
			List credList = Arrays.asList(credDetails.getAllCredentials());
			String[] credArray = util.trimArray(credName.split(","));
			for(String credentialName : credArray){
				if(credList.contains(credentialName)){
					sb.append(credentialName).append(",");
				}
			}
			if(sb.toString().equals("")){
				params.resp.prop.put("credName",credName);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"),credName)); 
				auditProps.put("LEVEL", 1);
				return 5126;
			}
			
		}
		// With no credentialName, credNames stays null and is passed as null to
		// getCredentialsListByType and to the later discovery calls.
		if(!sb.toString().isEmpty()){
			credNames = util.trimArray(sb.toString().split(","));
		}
		// selCredTypeMap groups the chosen credentials by type. Its keys (vmware, nutanix, citrix,
		// windows) select the extra credential tests and the inventory steps below.
		selCredTypeMap = credDetails.getCredentialsListByType(credNames);
		// The optional type parameter must match a device package, otherwise 5128. Its stored
		// DEVICETYPE then replaces the request value, so discovery gets the stored spelling.
		DataObject dataObj = dbUtil.getDeviceTypeDO(deviceType);
		if(deviceType != null)
		{
			if(dataObj.isEmpty() )
			{   
				params.resp.prop.put("deviceType", deviceType); 
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"),deviceType)); 
				auditProps.put("LEVEL", 1);
				return 5128;
			}
			deviceType=dataObj.getFirstRow("DevicePackage").get("DEVICETYPE").toString();
		}
		
		//UCS Discovery
		if(addDeviceType !=null && !addDeviceType.equals("") && addDeviceType.equals("UCS")){
		          
			// The UCS path resolves the calling user's USERID from the apiKey and hands the
			// address, netmask and credentials to UCSDiscovery, which reports its outcome as a
			// fixed result string.
			Properties userProp = util.getUserDetailsForKey(request.getParameter("apiKey"));
		String userID = userProp.getProperty("USERID");
    		UCSDiscovery ucsdis = new UCSDiscovery();
    		String resultStr = ucsdis.discover(deviceName, netmask, credNames, userID);
    		// On success the device row is read back by name, and the reply carries its MOID, NAME
    		// and, when present, the TopoObject address.
    		if(resultStr.equals("Device added successfully")){
    			DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
    			Map deviceMap = new LinkedHashMap();
    			Row row = deviceDO.getRow("ManagedObject");
    			deviceMap.put ("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
    			deviceMap.put ("moid", row.get("MOID"));
    			deviceMap.put ("deviceName", row.get("NAME"));
    			Row topoObjRow = deviceDO.getRow("TopoObject");
    			if(topoObjRow != null){
    				deviceMap.put ("deviceIp", topoObjRow.get("IPADDRESS"));
    			}
    			params.resp.prop.put ("deviceMap", deviceMap);
    			params.resp.addDeviceResponse(params, request,params.response);
    			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
    			auditProps.put("LEVEL", 3);
    			return 3002;
    		}
    		else{
    			// Each known failure text maps to its own code; an unknown text gets the same
    			// generic 5127 as 'Unable to get device details'.
    			if(resultStr.equals("No UCS Credential present in OpManager")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.discovery.nocredential.error"),addDeviceType));
    				auditProps.put("LEVEL", 1);
    				return 5203;
    			}
    			else if(resultStr.equals("Node already exists in the database")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
    				auditProps.put("LEVEL", 3);
    				// This 5123 is returned without writing a reply, which is why the public
    				// addDevice answers 5123 for UCS requests.
    				return 5123;
    			}
    			else if(resultStr.equals("Unable to get device details")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
    				auditProps.put("LEVEL", 1);
    				return 5127;
    			}
    			else{
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
    				auditProps.put("LEVEL", 1);
    				return 5127;
    			}
    		}
    	}
		else
		{
			String ipAddress="";
			// for multiple device discovery with comma seperated
			if(deviceName.indexOf(",") != -1)
			{			
				// A comma list starts network discovery for all names and returns 7008 at once.
				// None of the single-device checks below (address validity, network address,
				// virtual credentials) are applied to it.
				List devicesList = Arrays.asList(deviceName.split(","));
				NetworkDiscovery.getInstance().startDiscovery(null, null, devicesList, credNames, netmask, networkAddr, false, 0,false);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.discoverdevice.initiated"),deviceName));
				auditProps.put("LEVEL", 3);
				return 7008;
			}
			else if(!OpmCommonUtil.getInstance().isIPValid(deviceName))
			{
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"),deviceName));
				auditProps.put("LEVEL", 1);
				return 5121;
			}
			else
			{
				 ipAddress = WatchUtil.getIP(deviceName);
				/* IPAM INTEGRATION*/
				String networkIP = WatchUtil.getNetAddr(ipAddress, netmask);
				if(networkIP.equals(ipAddress)){
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkipnotallowed"),networkIP));
					auditProps.put("LEVEL", 1);
					return 5122;
				}
				// IPAM switch parameters are registered before discovery; failures there are only
				// logged inside addOpUtilsParamstoMap.
				if("true".equalsIgnoreCase(addDeviceToOpU)){
					addOpUtilsParamstoMap( ipAddress ,request );
				}
				if(selCredTypeMap.containsKey("vmware") && addVirtualType !=null && addVirtualType.indexOf("addVMware") != -1) {
					//If vmware credentials alone are choosen from api
					//Already verfied the credential type in selCredTypeMap
					//Here we are validating the credetials before add the device
					String vcResult = "FAILED";
					// Each matching credential is tested against the device in turn. SUCCESS or
					// VM-103 both count as usable and stop the loop; any other result from the
					// last credential tried gives 5276.
					List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(credNames);
	                    for(VMwareCredInfo credInfo : credList){
	                    	VMwareCredentialUtil.getInstance();
	                    	vcResult = VMwareCredentialUtil.checkWebService(deviceName,credInfo,false,true);
	                    	if(vcResult.equals("SUCCESS") || vcResult.equals("VM-103")) {
	    						break;
	    					}
	                    }
	                   
	                    if(!vcResult.equals("SUCCESS") && !vcResult.equals("VM-103")) {
	                    	return 5276;
	                  }
				}else if(selCredTypeMap.containsKey("nutanix") && addVirtualType !=null && addVirtualType.indexOf("addNutanix") != -1) {
					Map<String, String> result = new HashMap<>();
					// The loop stops at the first credential whose test reports Success as 'true',
					// so the last result tested decides. A proxy-enabled error message gives 5284
					// and any other failure gives 5282.
					List<NutanixCredential> credList = NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames);
	                for(NutanixCredential credInfo : credList){
	                   NutanixDiscoveryUtil utilObj = new NutanixDiscoveryUtil();
	    			   result = utilObj.testCredential(deviceName,credInfo,NutanixConstants.nutanix_CLUSTER,false);
	    			   if(result.get("Success").equals("true")){
	    				   break;
	    			   }
	                }
	                if(result.get("Success").equals("false")){
	                	if(result.get("ErrorMsg") != null && result.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
	                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.proxy"),deviceName));
		    				auditProps.put("LEVEL", 1);
		    				return 5284;
		    			}
	                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.credential"),deviceName));
	    				auditProps.put("LEVEL", 1);
	    				return 5282;
		    		}
	                
				}
				Map hyperVCredential = null;
                // The Hyper-V case matches addType containing 'addHyperv', case-sensitively. It
                // needs a windows credential (5281) and a successful connection test (5280).
                if (addVirtualType != null && addVirtualType.indexOf("addHyperv") != -1) 
                {
                    if(!selCredTypeMap.containsKey("windows")) {
						return 5281;
					} 					
    					// The map returned by the connection test is kept in hyperVCredential and
    					// is reused for the inventory step after the device has been added.
    					hyperVCredential = HyperVDiscoveryUtil.getInstance().isHyperVConnectable(deviceName, credNames);
    					if (hyperVCredential.get("result").equals("false")) 
    					{
    						return 5280;
    					}
                }
                
				  
                Discovery discovery = new Discovery();
                // Probes the device with the chosen credentials, display name and normalized
                // device type; the trailing true is passed through as is.
                HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, credNames, isIPv6Addr, displayName, deviceType, true);				
				
                if(masterMap != null)
                {
                	String message = (String)masterMap.get("message");
                	if(message!=null)
                	{
                		
                		OpManagerLogger.printLog(1,"Add device - deviceName : "+deviceName+" - message : "+message);
                		// A duplicate with a known managed-object name is answered here with the
                		// JSON 5123 error, so the wrapper does not answer again. Without a name
                		// the code is 5135. An exception while sending also ends in 5123.
                		if(message.equalsIgnoreCase("Device already exists"))
                		{
                			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
                			auditProps.put("LEVEL", 3);		
                			try {
	                			if(masterMap.get("moname")!=null)
	                			{
	                				Map tempMap = new HashMap();
	                				Map returnMap=new HashMap();
	                				tempMap.put("code", 5123);
	                				tempMap.put("deviceName", masterMap.get("moname"));
	                				tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
	                				returnMap.put("error", tempMap);
	    							params.resp.sendResponse(params.response,util.mapToJSON(returnMap));
	    							return 5123;
	                				
	                				
	                			
	                			}
	                			else
	                			{
	                				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
	                				auditProps.put("LEVEL", 3);
	                				return 5135;
	                			}
                			}
                			catch (Exception e) {
                				e.printStackTrace();
                				return 5123;
                                
							}
                			
                		}
                		else if ("IPAddress_As_Subnet".equals(message))
            			{
            				
            				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkip"),deviceName));
            				auditProps.put("LEVEL", 3);					
            				return 7006;
            			}

                	}
                }
                
                // A missing isAPIClient session attribute counts as false. The flag is used both
                // for an empty discovery result and for a 'not reachable' add result.
                boolean isApiclient= ( request.getSession().getAttribute("isAPIClient") == null)?false:(Boolean)request.getSession().getAttribute("isAPIClient");
	            	// An empty discovery map means the device did not respond.
	            	if(masterMap.isEmpty()) {
	            		if(isApiclient){
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
							auditProps.put("LEVEL", 3);
							params.resp.prop.put("deviceName", deviceName);
            				return 7000;
            			}
            			else
            			{
            				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
            				auditProps.put("LEVEL", 3);
            				return 5124;					
	            		}
	            	}
                long rangeID = discovery.getNetworkID();
                // addDevice stores the discovered device. Its result string decides every branch
                // below.
                Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credNames, rangeID);
                String resStr = respProp.get("result").toString().trim();
                // isTimeOut_AddDev defaults to false. It later separates 7007 (timeout) from 5127
                // when the add reports success but no row can be found.
                boolean isTimeOut_AddDev =  Boolean.parseBoolean(respProp.getProperty("isTimeOut_AddDev", "false"));
                // These hold the stored device's identity once its row is found. newDevAdded gates
                // the reply section further down.
                boolean newDevAdded = Boolean.FALSE;
                Long newMoid = null;
                String newMOName = null;
                String newDeviceIp = null;
                String newDNSName = null;
                OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+" - Output: "+resStr);
                // A successful add removes the device from the shallow-discovery unapproved or
                // ignored lists, matching either the resolved address or the given name, and
                // records an ADD report. The unapproved list is checked first, so a device listed
                // in both is handled only as unapproved.
                if(resStr.contains("Device added successfully.")){
               	  List<String> unapprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
                  List<String> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                  ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
                  List deviceList = new ArrayList();
                  deviceList.add(ipAddress);
                  deviceList.add(deviceName);
                  if(unapprovedDevices.contains(ipAddress) || unapprovedDevices.contains(deviceName)){
                	  shallowUtil.removeFromUnApprovedDevices(deviceList);
                      ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully", deviceList);
               	}
                  else if(ignoredDevices.contains(ipAddress) || ignoredDevices.contains(deviceName)){
               	   shallowUtil.removeFromIgnoredDevices(deviceList);
               	   ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully", deviceList,true);
                  }
               }
                // For a node that already exists, isOpUSPM=true registers the existing device as a
                // switch instead of failing.
                if(resStr.equals("Node already exists in the database"))
        		{
        			  if(isOpUSPM!=null && isOpUSPM.equalsIgnoreCase("true"))
        			  {
        					  OpManagerLogger.printLog(1, deviceName+" || ManagedObject is present");
	        				  // The device row is looked up by the given name, then by the
	        				  // resolved host name, then by the resolved address, stopping at the
	        				  // first that finds a ManagedObject row.
	        				  DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
	        				  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	        				  {
	            			  String tempDeviceName = InetAddress.getByName(deviceName).getHostName();
	            			  OpManagerLogger.printLog(1,"Add device - deviceName: "+tempDeviceName+" || Going to get by name");
	            			  deviceDO = dbUtil.getDeviceDO(tempDeviceName);
	            			  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	            			  {
	                				  tempDeviceName = InetAddress.getByName(deviceName).getHostAddress();
	                				  OpManagerLogger.printLog(1,"Add device - deviceName: "+tempDeviceName+" || Going to get by address");
	                				  deviceDO = dbUtil.getDeviceDO(tempDeviceName);
	            			  }
	           				  		         				
	            			  
	        				  }
							  
	        				  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	        				  { OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+ " in OpUtils failed");
	        					  
	        				  }
	        				  else
	        				  {
	        					  OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+" || Got ManagedObject :: Going to add device in OpUtils"); 
	        					  Row moRow = deviceDO.getRow("ManagedObject");
		        				  Long moId = (Long)moRow.get("MOID");
		        				  // deviceName now holds the stored NAME, and the switch checks
		        				  // and the queued entry use it.
		        				  deviceName = (String)moRow.get("NAME");
		        				  Row topoObjRow = deviceDO.getRow("TopoObject");
		        				  String deviceipAddress = null;
		        				  if(topoObjRow != null)
		        				  {
		        					  deviceipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
		        				  }
		        				// A full switch-port license stops the add with 5127. The license
		        				// text, built from the port counts and the sales address, is sent
		        				// directly.
		        				if( OpUtilsLicenseManager.isSPMLicenceExceeded()) {
		        					String result = I18nUtil.getMsg("opu.spm.LINCESE_LIMIT_EXCEED", new Object[]{SPMUtil.getNoOfPorts(), SPMUtil.addedPortCount(), I18nUtil.getGenPropI18nValue("oputils_sales_email")});
		        					OpManagerLogger.printLog(1, "Error While adding device :: "+result);
		                            params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127,result));
		                            return  5127;
		        				}
		        				  // A switch already known by address or name is answered with the
		        				  // already-exists text, and 5127 is returned.
		        				  if(SPMUtil.isExist(deviceipAddress, deviceName))
		        				  {
		        				  
		        					  OpManagerLogger.printLog(1,"Error While adding device :: "+getResponseData(params.resp, 5123));
		                              params.resp.sendResponse(params.response,getResponseData(params.resp, 5123));
		                              return  5127;
		        					  		        					  
		        				  }
		        				  // First pass: a quick SNMP check with each credential, keeping
		        				  // the first that answers 'true'.
		        				  String deviceCredential = null;
		        				  for(String credentialNameTemp : credNames)
		        				  {  
		        					  CredentialTest credentialTest = new CredentialTest();
		        					  String result = credentialTest.checkSnmp(deviceName, credentialNameTemp);
		        		    		  if(result != null && result.equalsIgnoreCase("true"))
		        		    		  {
		        		    			  deviceCredential =  credentialNameTemp;
		        		    			  OpManagerLogger.printLog(1,"Device Credential ("+deviceCredential+") success for the device "+deviceName);
		        		    			  break;
		        		    		  }
		        				  }
		        				  
		        				  
		        				  // Second pass, only when none answered: the same credentials are
		        				  // tried again using the configured SNMP retries.
		        				  if(deviceCredential == null )
		        				  { 
		        					  OpManagerLogger.printLog(1,"Going to Test Credential with configured Configured Retries, Since Selected SNMP Credentials not passed for the device "+deviceName);  
		        					
		        					  for(String credentialNameTemp : credNames)
		        					  {
		        						  CredentialTest credentialTest = new CredentialTest();
			        					  String result = credentialTest.checkSnmpWithRetries(deviceName, credentialNameTemp).getProperty("result");
			        		    		  if(result != null && result.equalsIgnoreCase("true"))
			        		    		  {
			        		    			  deviceCredential =  credentialNameTemp;
			        		    			  OpManagerLogger.printLog(1,"WITH SNMP RETRIES ::: Device Credential ("+deviceCredential+") success for the device "+deviceName);
			        		    			  break;
			        		    		  }
		        					  }
		        				  }
		        				  
		        				  
		        				  OpManagerLogger.printLog(1,"Add device ("+deviceName+") in SPM Module :::  "+(NmsUtil.isOpUtils?"<== OpUtils Standalone Installation ==>":" <== OpManager Installation ==>"));
		        				  OpManagerLogger.printLog(1,"SELECTED CREDENTIALS ::: "+( (deviceCredential == null ) ? " SNMP validation FAILED for selected credentials for this device": "Device Credential after SNMP Validation(OPM CredentialTest) :: "+deviceCredential));
				        		// No working credential. In the isOpUtils build the device's
				        		// managed object is deleted (errCode 2 counts as success there).
				        		// In every build the reply is 5127 with the no-SNMP-response text.
				        		if(deviceCredential == null)
				        		{
				        			  if(NmsUtil.isOpUtils) 
				        			  {
				        				  Properties userProps=(Properties) APIThreadLocal.get();
				         				  String userId=userProps.getProperty("USERID");
				         				  int errCode = DiscoverySettingsApi.getHandle().deleteObject(userId,deviceName);
				         				  if(errCode == 2)
				         				  {
				         					  OpManagerLogger.printLog(1,"Success :: Going to delete entry in ManagedObject, Since device is not added in OpUtils");  
				         					  
				         				  }
				         				  else
				         				  {
				         					  OpManagerLogger.printLog(1,"Oops!! Failure :: Unable to delete entry in ManagedObject");  
				         				  }
				        				  	
				        			  }
				        			// fail to validate credential                  
		        		              params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.ql.NO_RESPONSE_SNMP"))); 		
		        		              return 5127; 
				        			  
				        		}
		        				  
		        				  Row snmpRow;
		        				  HashMap opuCredMap = new HashMap();
		        				  // The credential's stored rows decide the SNMP version. A v3
		        				  // details row is checked first, then the community row used for
		        				  // v1 and v2c.
		        				  DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredentialDO(deviceCredential);
		        				  if(!snmpCredDO.isEmpty())
		        				  {
		        					  if( (snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null)	        	    			
		        	    			  {
		        	    				opuCredMap.put("snmpVersion", "v3");	        	    			
		        	    				opuCredMap.put("username", (String)snmpRow.get("USERNAME"));
		        	    				
		        	    				opuCredMap.put("coname", (String)snmpRow.get("CONTEXTNAME"));
		        	    				
		        	    				opuCredMap.put("authID", (String)snmpRow.get("AUTHPROTOCOL"));
		        	    				
		        	    				opuCredMap.put("authPassID", (String)snmpRow.get("AUTHPASSWORD"));
		        	    				
		        	    				opuCredMap.put("privID", (String)snmpRow.get("PRIVPROTOCOL"));
		        	    				
		        	    				opuCredMap.put("privPassID", (String)snmpRow.get("PRIVPASSWORD"));
		        	    					        	    				
		        	    			 // Validation for SWITCH. :: START :::
		        	    				SPMCsvModifyAction spmCsv = new SPMCsvModifyAction();
		        	    			    // For v3, the switch test uses the v3 settings built from
		        	    			    // these fields, the stored port, and the numbers 3 and 5
		        	    			    // in that order. Failing it gives 5127 with the
		        	    			    // not-a-switch text.
		        	    			    Hashtable snmpV3Credentials = spmCsv.getSnmpV3Settings(opuCredMap,deviceName);
		        	    			     if(!SnmpUtil.getIsSwitch(		        	    			            	 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 3, 
		        		        	    			            	 5,
		        		        	    			            	 snmpV3Credentials
		        		        	    			            	 ))
		        		        	   { OpManagerLogger.printLog(1,"Trying to add v3 device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
	        		                    return 5127; 
		        		        	   }
		        	    			 // Validation for SWITCH. :: END :::
		        	    			  }
		        	    			 	else if( (snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null)
		        	    		  	   {
		        	    			 // Community credentials are recorded as snmpVersion v1 with
		        	    			 // the read and write communities.
		        	    			 opuCredMap.put("snmpVersion", "v1");
		        	    			 opuCredMap.put("readCommunity", (String)snmpRow.get("READCOMMUNITY"));
		        	    			 opuCredMap.put("writeCommunity", (String)snmpRow.get("WRITECOMMUNITY"));
		        	    			 // Validation for SWITCH. :: START :::
		        	    			  if(!SnmpUtil.getIsSwitch(deviceName,
		        		        	    			            	 opuCredMap.get("readCommunity")+"", 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 5, // timeout 
		        		        	    			            	 3, // retries
		        		        	    			            	 2 // version
		        		        	    			            	 ))
		        		        	           { OpManagerLogger.printLog(1,"Trying to add v2c device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    		params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
		        		        	    		return 5127; 
		        		        	    	  }
	        		        	    		if(!SnmpUtil.getIsSwitch(deviceName,
		        		        	    			            	 opuCredMap.get("readCommunity")+"", 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 5, // timeout
		        		        	    			            	 3, // retries
		        		        	    			            	 1 // version
		        		        	    			            	 ))
		        		        	           { OpManagerLogger.printLog(1,"Trying to add v1 device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    		params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
	        		                    		return 5127; 
		        		        	    	  }
		        		        
		        	    			     // Validation for SWITCH. :: END :::
		        	    			  }
		        				  		        	    			
		        				  }
		        				  
		        				  // The collected credential and identity fields are queued for
		        				  // switch addition. The reply below only says the add is in
		        				  // progress.
		        				  opuCredMap.put("switchName", deviceName);
		        				  opuCredMap.put("ipAddress", deviceipAddress);
		        				  opuCredMap.put("isOpUSPM", isOpUSPM);
		        				  opuCredMap.put("moId", moId);
		        				  
		        				  OpmAddSwitchQue.getInstance().addSwitchInQue(opuCredMap);
		        				  HashMap map = new HashMap();
		        				  Row row = deviceDO.getRow("ManagedObject");
		        				  map.put ("message", I18nUtil.getMsg("opu.api.ADD_SWITCH_IN_PROGRESS"));
		        				  map.put ("deviceName", deviceName);
		        				  map.put ("moid", row.get("MOID"));
		        				  map.put ("deviceIp", deviceipAddress);
		        				 
		        				  params.resp.prop.put("deviceMap", map);
		        				  params.resp.addDeviceResponse(params, request,params.response);
		        				  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
		      					  auditProps.put("LEVEL", 3);
		        	              return 3002;
		        		  

	        				  }
        			  }
        			 
        			  // An existing node without isOpUSPM is handled as in the WLC path: a JSON
        			  // 5123 error when moname is known, otherwise 5135.
        			  if(isOpUSPM == null || !isOpUSPM.equalsIgnoreCase("true"))
	        		  {
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
    					auditProps.put("LEVEL", 3);
    					if(respProp.getProperty("moname")!=null)
    					{
    						try {
    							Map returnMap=new HashMap();
    							Map tempMap = new HashMap();
                				tempMap.put("deviceName", respProp.getProperty("moname"));
                				tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                				tempMap.put("code", 5123);
                				returnMap.put("error", tempMap);
    							params.resp.sendResponse(params.response,util.mapToJSON(returnMap));
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    						return 5123;
    						
    					}
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
    					auditProps.put("LEVEL", 3);
    					return 5135;
	        		  }
                		
        		}
                else if(resStr.indexOf("not reachable")!=-1){
                	if(isApiclient){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
						auditProps.put("LEVEL", 3);
						params.resp.prop.put("deviceName", deviceName);
                		return 7000;
                	}else{
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                		auditProps.put("LEVEL", 3);
        		        return 5124;
                	}
                }
                else if(resStr.equals("IP Address does not exist"))
                {
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"),deviceName));
    				auditProps.put("LEVEL", 3);		
                    return 5125;		 
                }
                else if(resStr.equals("LicenseCountExecceed"))
                {
                	// The 5274 message text is the resultMsg stored here.
                	String resStrMsg = respProp.get("resultMsg").toString().trim();
                	params.resp.prop.put("resultMsg", resStrMsg);
                	return 5274;
                }
                else if(resStr.indexOf("successfully")!=-1 && resStr.indexOf("added")!=-1)
                { 
	                try
	                {
	                	// The name is resolved to an address before the row lookup; if resolving
	                	// fails, the lookup uses the name as given.
	                	deviceName = InetAddress.getByName(deviceName).getHostAddress();
	                }
	                catch(Exception ex)
	                {
	        			OpManagerLogger.printErr(1,"REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
	                }
	                
	                DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
				       if(deviceDO.isEmpty())
			    	   {
				    	    
				    	   // The add reported success but no row exists: a timeout flag gives
				    	   // 7007, otherwise 5127.
				    	   if(isTimeOut_AddDev)
				    	   {
				    		   OpManagerLogger.printErr(1,"Add device - deviceName : "+deviceName+" >>> Timeout Occured >>> resStr : "+resStr, null);
				    		   auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.timeout"), deviceName));
		            		   auditProps.put("LEVEL", 1); 
				    		   return 7007;
				    	   }
				    	   else
				    	   {
				    		   OpManagerLogger.printErr(1,"Add device - deviceName: "+deviceName+" - Failed :: resStr"+resStr, null);
				    		   auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
		            		   auditProps.put("LEVEL", 1); 
				    		   return 5127;
				    	   }
				       } 
			    	   else
			    	   {
			    		   
			    		   Row row = deviceDO.getRow("ManagedObject"); 
	                	   
			    		   newDevAdded = Boolean.TRUE;
	                	   newMoid = (Long)row.get("MOID");
	                	   newMOName = (String)row.get("NAME");
	                	   // The Node row linked to the ManagedObject row supplies DNSNAME, which
	                	   // the virtualization inventory calls below use.
	                	   Row nodeRow = deviceDO.getRow("Node", row);
		                   if (nodeRow != null)
		                   {
		                       newDNSName = (String) nodeRow.get("DNSNAME");
		                   }
		                   Row topoObjRow = deviceDO.getRow("TopoObject");
		                   if (topoObjRow != null){
		                       newDeviceIp = String.valueOf(topoObjRow.get("IPADDRESS"));
		                   }
			    	   }
                }
                // The reply section runs only when a new device row was found. Any other result
                // string goes to the final 5127.
                if(newDevAdded && !newDNSName.isEmpty())
	            {  
	            	// viDeviceMap carries the reply. Its message is overwritten as each
	            	// virtualization branch is tried, so the last branch that sets it decides the
	            	// text.
	            	Map viDeviceMap = new LinkedHashMap();
	            	if(selCredTypeMap.containsKey("vmware") && addVirtualType != null && addVirtualType.indexOf("addVMware") != -1) {
	            		DiscoveryApiUtil discUtil=new DiscoveryApiUtil();
	            		String discoveryVType = null;
	            		// The two addType values map to the discovery types passed to the
	            		// inventory lookup; any other addVMware value passes null.
	            		if(addVirtualType.equals("addVMwareVC")){
	            			discoveryVType = "VMware-vCenter";
	            		}
	            		else if(addVirtualType.equals("addVMwareESX")){
	            			discoveryVType = "VMware-Host";
	            		}
	            		Map inventoryDetails =discUtil.getVMwareInventoryDevices(newDNSName,newMOName,credNames,discoveryVType);
	            		// With inventory details, the reply lists clusters and the first cluster
	            		// and host nodes. With an error, the reply carries the error text. Both
	            		// paths write the body and return 3002, and both hide the same
	            		// virtualization prompts.
	            		if(inventoryDetails != null && inventoryDetails.get("ErrorMessage") ==null){
	            			viDeviceMap.put("clusters",inventoryDetails.get("entitydetails"));
							viDeviceMap.put("cluster_first_node",inventoryDetails.get("cluster_first_node"));
							viDeviceMap.put("host_first_node", inventoryDetails.get("host_first_node"));
							viDeviceMap.put ("moid", newMoid);
							viDeviceMap.put ("deviceName", newMOName);
							params.resp.prop.put ("deviceMap", viDeviceMap);
							params.resp.addDeviceResponse(params, request,params.response);
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.add.progress"),deviceName));
							auditProps.put("LEVEL", 3);
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
							msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}else{
							viDeviceMap.put ("message", inventoryDetails.get("ErrorMessage"));
							viDeviceMap.put ("moid",  newMoid);
							viDeviceMap.put ("deviceName", newMOName);
							auditProps.put("DESCRIPTION", inventoryDetails.get("ErrorMessage"));
							auditProps.put("LEVEL", 1);
							params.resp.prop.put ("deviceMap", viDeviceMap);
							params.resp.addDeviceResponse(params, request,params.response);
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
							msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}
	            	} 
	            	else if(selCredTypeMap.containsKey("nutanix") && addVirtualType != null && addVirtualType.contains("addNutanix")){
	            		String clusterName=newMOName;
		            	NutanixDiscoveryUtil utilObj=new NutanixDiscoveryUtil();
		            	// Lists the cluster's discoverable entities using the chosen credentials;
		            	// false is passed as the last argument.
		            	Map discoverDetails = utilObj.getDiscoverableEntities(clusterName,NutanixConstants.nutanix_CLUSTER,credNames,false);
		            	HashMap nxInventory = new HashMap();
		            	// Success needs no ErrorMessage and an entityProps map. The reply lists
		            	// clusters, first nodes and whether powered-off VMs exist.
		            	if(discoverDetails != null && discoverDetails.get("ErrorMessage")==null && discoverDetails.get("entityProps")!=null){
		            			Map inventoryDetails = (Map) discoverDetails.get("entityProps");
		            			nxInventory.put("clusters",inventoryDetails.get("clusters"));
		        				nxInventory.put("host_first_node", inventoryDetails.get("host_first_node"));
		        				nxInventory.put("cluster_first_node",inventoryDetails.get("cluster_first_node"));
		        				nxInventory.put("containsPoweredOffVms",inventoryDetails.get("containsPoweredOffVms"));
		        				nxInventory.put ("deviceName", newMOName);
		        				nxInventory.put ("moid", newMoid);
		        				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.progress"),deviceName));
		        				auditProps.put("LEVEL", 1);
		        				params.resp.prop.put ("deviceMap", nxInventory);
		        				params.resp.addDeviceResponse(params, request,params.response);
		        				
		        				// The cluster's first property set is stamped with the current
		        				// time, an update interval of 2, the new MOID and name, and the
		        				// credential stored under the key 'credentail', then saved through
		        				// NutanixStoreData.
		        				Properties clusterProps = (Properties) NutanixRestAPIHandler.getInstance().getClusterProps(clusterName).get(0);
	        					clusterProps.put("lastUpdatedTime",new Timestamp(System.currentTimeMillis()));
	        					clusterProps.put("updateInterval",2);
	        					clusterProps.put("moid",newMoid);
	        					clusterProps.put("moName",clusterName);
	        					clusterProps.put("nxCredential",(NutanixCredential)discoverDetails.get("credentail"));
	        					new NutanixStoreData().storeClusterData(clusterProps);	
		        				msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
								msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
		        				return 3002;
	            		}
	            		else{
	            			// On failure the reply still names the new device and returns 3002,
	            			// with the lookup's error text as the message.
	            			nxInventory.put ("message", discoverDetails.get("ErrorMessage"));
		        			nxInventory.put ("moid",  newMoid);
		        			nxInventory.put ("deviceName", newMOName);
		        			auditProps.put("DESCRIPTION", discoverDetails.get("ErrorMessage"));
		        			auditProps.put("LEVEL", 1);
		        			params.resp.prop.put ("deviceMap", nxInventory);
		        			params.resp.addDeviceResponse(params, request,params.response);
		        			msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}
	            	}
	            	// Default text for a missing Xen credential. It is sent only by the addXen
	            	// branch below, unless the citrix check replaces it.
	            	viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.nocred"));
	            	if(selCredTypeMap.containsKey("citrix"))
	            	{
            			// With a citrix credential, Xen discovery is checked for the new device.
            			// 'true' replies that inventory discovery started; otherwise the message
            			// becomes the failure text and the method goes on.
            			Properties xenStatusProp = VMManagerDiscoveryUtil.checkForXenDiscovery(newMOName,newDNSName,credNames,1);
	        			String xenStatus = xenStatusProp.getProperty("success");
            		if(xenStatus != null && xenStatus.equals("true")) {
	            		viDeviceMap.put ("moid", newMoid);
	            		viDeviceMap.put ("deviceName", newMOName);
	            		viDeviceMap.put("message",MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), deviceName));
	            		params.resp.prop.put ("deviceMap", viDeviceMap);
	            		params.resp.addDeviceResponse(params, request,params.response);
	      			  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), deviceName));
	      			  auditProps.put("LEVEL", 3);
	      			msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_XEN");
					msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
	            		return 3002;
	            		}
	            		else
	            		{
	            			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.virtual.xen.discovery.failed"), deviceName));
	            			auditProps.put("LEVEL", 1);
	            			viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.xen.discovery.failed"));
	            		}
	            	}// check for xen credential ends here
	            	// addXen always replies with 3002 here, carrying whichever Xen message was set
	            	// above.
	            	if(addVirtualType !=null && addVirtualType.equals("addXen"))
	            	{
	            		viDeviceMap.put ("moid",  newMoid);
	        			viDeviceMap.put ("deviceName", newMOName);
	        			params.resp.prop.put ("deviceMap", viDeviceMap);
	        			params.resp.addDeviceResponse(params, request,params.response);
	            		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	      			  	auditProps.put("LEVEL", 3);
	      			  return 3002;
	            	}
                    // The message is reset to the Hyper-V no-credential text, so a Xen failure
                    // text does not reach the Hyper-V replies.
                    viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.hyperv.nocred"));
                    // Hyper-V inventory needs a windows credential, addType exactly 'addHyperv',
                    // and an edition other than standard or lite.
                    if (selCredTypeMap.containsKey("windows") && (addVirtualType !=null && addVirtualType.equals("addHyperv")) && (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition)) 
                    {
                        // hyperVCredential was set by the connection test earlier in this method,
                        // because the same addType matched there.
                        Map inventoryMap = HyperVDiscoveryUtil.getInstance().getHyperVInventoryDetails(newDNSName, newMOName, hyperVCredential);
                        if (inventoryMap != null) 
                        {
                            if (inventoryMap.get("ErrorMessage") == null) 
                            {
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                viDeviceMap.put("hostName", inventoryMap.get("hostName"));
                                viDeviceMap.put("vmList", inventoryMap.get("vmList"));
                                viDeviceMap.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
                                viDeviceMap.put("scanInterval", inventoryMap.get("scanInterval"));
                                viDeviceMap.put("autoVMDiscovery", inventoryMap.get("autoVMDiscovery"));
                                // The no-credential text is removed, so the success reply holds
                                // only inventory fields.
                                viDeviceMap.remove("message");
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.add.progress"), deviceName));
                                auditProps.put("LEVEL", 3);
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_HYPERV");
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                return 3002;
                            } 
                            else 
                            {
                                viDeviceMap.put("message", inventoryMap.get("ErrorMessage"));
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                auditProps.put("DESCRIPTION", inventoryMap.get("ErrorMessage"));
                                auditProps.put("LEVEL", 1);
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                return 3002;
                            }
                        }
                    }
                    // addHyperv without a successful inventory still replies 3002 with the current
                    // message and the device's id and name.
                    if(addVirtualType !=null  && addVirtualType.equals("addHyperv"))
					{
						viDeviceMap.put ("moid",  newMoid);
	        			viDeviceMap.put ("deviceName", newMOName);
	        			params.resp.prop.put ("deviceMap", viDeviceMap);
	        			params.resp.addDeviceResponse(params, request,params.response);
	            		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	      			  	auditProps.put("LEVEL", 3);
	      			  return 3002;
					}
					// In the isVMManagerPlus build, a device that got no virtualization inventory
					// replies with the discovery-failed text.
					if(NmsUtil.isVMManagerPlus)
	            	{
	            		viDeviceMap.put("moid",newMoid);
	            		viDeviceMap.put ("deviceName", newMOName);
	            		viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.discovery.failed"));
                        params.resp.addDeviceResponse(params, request,params.response);
	          			params.resp.prop.put ("deviceMap", viDeviceMap);
	          			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	        			auditProps.put("LEVEL", 3);
	        			return 3002;
	            	}
	            	// Plain device: the reply has the success text, the id, the name and the
	            	// TopoObject address.
	            	viDeviceMap.put("message",NmsUtil.GetString("webclient.admin.addnode.success.added"));
	            	viDeviceMap.put("moid",newMoid);
	            	viDeviceMap.put ("deviceName", newMOName);
		            viDeviceMap.put ("deviceIp", newDeviceIp);
		            params.resp.prop.put ("deviceMap", viDeviceMap);
		            params.resp.addDeviceResponse(params, request,params.response);
	        		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
		       	    auditProps.put("LEVEL", 3);
		       	    
		       	    // Also add the new device to NCM and OpUtils as requested
		       	    TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		       	    // Without a TopoAPI the extra-module step is skipped, and 3002 is still
		       	    // returned.
		       	    if(api != null){
		       	        ManagedObject mo = api.getByName(newMOName);
		       	        OpManagerLogger.printErr(1,"Add device : " + newMOName +
		       	                                                      " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: "+addDeviceToOpU,null);
		       	        // addDevicesToOtherModules receives the 'true'/'false' strings computed at
		       	        // the start of the method.
		       	        OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mo,addDeviceToNCM,addDeviceToOpU);
		       	    }
	               return 3002;
                
	    		}
                else
                {
                	// Any result string not matched above ends here with 5127.
                	OpManagerLogger.printErr(1,"Add device - deviceName: "+deviceName+" - Failed ", null);
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
        			auditProps.put("LEVEL", 1);
                	return 5127;
                }
			}
		}
	}		
	


	
	/*
	 * Adds an IPMI device: validates the request, tests the given credentials
	 * over the vendor REST API and SNMP, runs discovery and stores the IPMI details.
	 */
	private int addIPMIDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if(deviceName == null) {
			params.resp.prop.put("params", "deviceName" );
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
			auditProps.put("LEVEL",1);
			return 5003;
		}
		// The name passes only when neither check flags it; otherwise the method ends with 5007 at
		// the bottom.
		if(!util.isHTMLContentPresent(deviceName) && !util.isValidDeviceName(deviceName)) {
			String netmask = null;
        		String networkAddr = null;
        		boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        		if (isIPv6Addr) {
            			if (networkAddr == null) {
               				int index = deviceName.lastIndexOf(":");
               				networkAddr = deviceName.substring(0, index) + ":0";
            			}
        		} else {
            			netmask = "255.255.255.0";
				}
				String credName = request.getParameter("credentialName");
				if(credName!=null && !credName.isEmpty()) {
					String vendorName = request.getParameter("vendor");
					if(vendorName == null) {
						params.resp.prop.put("params", "vendorName" );
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "vendorName"));
						auditProps.put("LEVEL",1);
						return 5003;
					}
					try {
						// Rule sets are reloaded and, with external-node discovery on,
						// external-object records for these names are deleted first; failures are
						// only printed.
						DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                		if(DiscoveryUtil.discoverExternalNode) {
                    	    DiscoveryUtil.getInstance().deleteExternalObjectMO(Arrays.asList(deviceName.split(",")));
                		}
					}catch(Exception e) {
						e.printStackTrace();
					}
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("MOID", -1);
					auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
					MessageProvider msgProvider = MessageProvider.getInstance();
					// ipmiCredential holds the credential used for discovery and addDevice, and
					// apiCredential the one that passed the REST test. isRestAPI and isSNMP record
					// which protocol worked.
					String credNames[] = util.trimArray(credName.split(","));
					String ipmiCredential[] = new String[1];
					String apiCredential = null;
            		Properties userProps = new Properties();
            		String type = "";
            		String ipmiVirtualType = "";
            		String dellAPIVirtualType = "";
					String uniqueType = "";
					String oid = "";
					boolean isRestAPI = Boolean.FALSE;
					boolean isSNMP = Boolean.FALSE;
					// Each supported vendor sets the IPMI type, the SNMP OID to probe, the virtual
					// type passed to addDevice and a unique-value type. The HP case sets no OID
					// and is not tested over SNMP below. Any other vendor gives 5603.
					switch(vendorName){						
						case "Dell":
							type = IPMIConstants.dell_IDRAC_TYPE;
							oid= ".1.3.6.1.4.1.674.10892.5.1.1.1.0";
							// For this vendor the lower-version virtual type is the default; a
							// passing REST test switches it to the higher-version type.
							ipmiVirtualType = IPMIConstants.dell_LOWER_VERSION_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							dellAPIVirtualType = IPMIConstants.dell_HIGHER_VERSION_VTYPE;
							uniqueType = IPMIConstants.dell_UNIQUE_TYPE;
							break;
						case "HP":
							type = IPMIConstants.hp_ILO_TYPE;
							ipmiVirtualType = IPMIConstants.hp_ILO_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							uniqueType = IPMIConstants.hp_UNIQUE_TYPE;
							break;
						case "IBM":
							type = IPMIConstants.ibm_IMM_TYPE;
							oid=".1.3.6.1.4.1.2.3.51.3.1.5.1.1.2.1";
							ipmiVirtualType = IPMIConstants.ibm_IMM_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							uniqueType = IPMIConstants.ibm_UNIQUE_TYPE;
							break;
						default:
							params.resp.prop.put("vendor", vendorName);
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), deviceName));
							auditProps.put("LEVEL",1);
							return 5603;
					}
					CredentialTest credentialTest = new CredentialTest();
					Map<String, Object> ipmiProps = new HashMap<>();
					// 200 is only a starting value. A REST details error replaces it with the
					// error number returned, and an 'unsupported' test result sets 404.
					int errorcode = 200;
					// Every credential is tested over REST with no early exit, so the last passing
					// credential wins and its details are kept.
					for(String credentialName : credNames){
						String testAPIResult = credentialTest.testIPMIAPICredential(deviceName,credentialName,vendorName);
						if("success".equals(testAPIResult)){
							apiCredential = credentialName;
							ipmiCredential[0] = credentialName;
							if("Dell".equalsIgnoreCase(vendorName)) {
                			   	ipmiVirtualType = dellAPIVirtualType;
                		  	 	userProps.setProperty("addDeviceType", ipmiVirtualType);
                			}
							ipmiProps = IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI(deviceName,apiCredential,vendorName);
							if(ipmiProps.get("error")!=null){
								errorcode = Integer.valueOf((String)ipmiProps.get("error"));
							}
							else{
								isRestAPI = Boolean.TRUE;
							}
						}
						else if("unsupported".equals(testAPIResult)) {
							errorcode = 404;              //credential could be any one of them. be it unsupported or unsuccessful.
						}
					}
					Properties testResult = null;
					// SNMP pass for vendors other than HP: each credential is probed with the
					// vendor OID until one answers true.
					for(String credentialName : credNames){
						if(!"HP".equals(vendorName)){
							testResult = credentialTest.checkSnmpWithErrorMsg(deviceName,credentialName,oid);
							// When REST already worked, SNMP can only switch the discovery
							// credential, and failures move on to the next credential. A null SNMP
							// result with no REST success gives 5600.
							if(isRestAPI || testResult != null){
								if(testResult != null && "true".equalsIgnoreCase(testResult.getProperty("result"))){
									ipmiCredential[0] = credentialName;
									isSNMP = Boolean.TRUE;
									break;
								}
								else if(!isRestAPI && "false".equalsIgnoreCase(testResult.getProperty("result"))){
									String errorMsg = testResult.getProperty("errMsg");
									if (errorcode == 404 || (errorMsg!= null && errorMsg.indexOf("There is no such variable name in this mib")!=-1))
									{
										params.resp.prop.put("vendor",vendorName);
										auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
										auditProps.put("LEVEL", 1);
										return 5602;
									}
									else {
										auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
										auditProps.put("LEVEL", 1);
										return 5601;
									}
								}
							}
							else{
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.nocredential"));
								auditProps.put("LEVEL", 1);
								return 5600;//NoCredential case
							}
						}
						else{
							// HP has no SNMP test. A 404 means vendor mismatch; otherwise no REST
							// success means a wrong credential.
							if(errorcode==404){
								params.resp.prop.put("vendor",vendorName);
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
								auditProps.put("LEVEL", 1);
								return 5602;
							}
							else if(!isRestAPI){
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
								auditProps.put("LEVEL", 1);
								return 5601;
							}
						}
					}
					// A 404 left by any credential's REST test gives 5602 unless SNMP succeeded,
					// even when another credential passed REST.
					if(errorcode==404 && !isSNMP){
						params.resp.prop.put("vendor",vendorName);
						auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
						auditProps.put("LEVEL", 1);
						return 5602;
					}
					// Neither protocol worked, so the credentials are wrong.
					if(!isRestAPI && !isSNMP){
							auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
							auditProps.put("LEVEL", 1);
							return 5601;
					}
					Discovery discovery = new Discovery();
					// Discovery uses ipmiCredential, which ends up as the passing SNMP credential
					// when there is one, and otherwise as the last passing REST credential.
					HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName,netmask,networkAddr,ipmiCredential,isIPv6Addr);
					if(masterMap != null) {
						String message = (String)masterMap.get("message");
						if(message != null) {
							if(message.equalsIgnoreCase("Device already exists")) {
								auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName ));
								auditProps.put("LEVEL",3);
								return 5123;
							}
						}
					}
					// A missing isAPIClient session attribute counts as false.
					boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (boolean) request.getSession().getAttribute("isAPIClient");
					if(masterMap == null || masterMap.isEmpty()){
						if(isApiclient) {
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
							auditProps.put("LEVEL",3);
							params.resp.prop.put("deviceName", deviceName);
							return 7000;
						}
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), deviceName));
						auditProps.put("LEVEL",3);
						return 5124;
					}
					long rangeID = discovery.getNetworkID();
					Long moid = null;
					String moName = null;
					String ipAddress = null;
					// userProps carries the vendor's virtual type as addDeviceType.
					Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, ipmiCredential, rangeID, userProps);
					String resStr = respProp.get("result").toString().trim();
					// In this path duplicates return 5123 with no body written, so the public
					// wrapper renders the standard already-exists message.
					if(resStr.equals("Node already exists in the database")){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5123;
					}
					if(resStr.indexOf("not reachable") != -1 ){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5124;
					}
					if(resStr.equals("IP Address does not exist")){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5125;
					}
					if(resStr.equals("LicenseCountExecceed")){
						String resStrMsg = respProp.get("resultMsg").toString().trim();
						params.resp.prop.put("resultMsg",resStrMsg);
						return 5274;
					}
					if(resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1){
						try{
							// The name is resolved to an address before the row lookup, as in the
							// other add paths.
							deviceName = InetAddress.getByName(deviceName).getHostAddress();
						}catch(Exception e){
							OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", e);
						}
						DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
						if (deviceDO.isEmpty()) {
							OpManagerLogger.printLog(1, "RestAPIDiscoveryHandler.addIPMIDevice : Given DeviceName: "+deviceName+" - Failed :: resStr :: "+resStr);
							auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
							auditProps.put("LEVEL",1);
							return 5127;
						}
						Row row = deviceDO.getRow("ManagedObject");
						moid = (Long)row.get("MOID");
						moName = (String)row.get("NAME");
						Row topoObjRow = deviceDO.getRow("TopoObject");
						if(topoObjRow != null) {
							ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
						}
					}
					Map<String,String> paramsMap = new HashMap<>();
					paramsMap.put("moName",moName);
					paramsMap.put("vendor",vendorName);
					paramsMap.put("type",type);
					paramsMap.put("category",IPMIConstants.ipmi_CATEGORY);
					paramsMap.put("ipmiVType",ipmiVirtualType);
					paramsMap.put("uniqueValueType",uniqueType);
					paramsMap.put("credentialName",apiCredential);
					Map deviceMap = new HashMap();
					// addIPMIDetails gets the device id, the vendor fields, the details map from
					// the last REST call (an empty map when none passed), and the isRestAPI flag;
					// false is passed as its last argument.
					Map ipmiMap = new IPMIDiscoveryUtil().addIPMIDetails(moid,paramsMap,ipmiProps,isRestAPI,false);
					if(ipmiMap != null){
						if(ipmiMap.get("ErrorMessage") == null){
							deviceMap.put("message",NmsUtil.GetString("webclient.admin.addnode.success.added"));
							deviceMap.put("moid",moid);
							deviceMap.put("deviceName",moName);
							deviceMap.put("deviceIP",ipAddress);
							params.resp.prop.put("deviceMap",deviceMap);
							params.resp.addDeviceResponse(params, request, params.response);
							auditProps.put("MOID",String.valueOf(moid));
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName ));
							auditProps.put("LEVEL", 3);
							msgProvider.hideMessageForAction("ADD_IPMI");
							// Records use of the IPMI feature category after a successful add.
							APIDBUtil.getInstance().updateMETrackFeatureDetails(IPMIConstants.ipmi_CATEGORY);
							return 3002;
						}
						else{
							// When the IPMI details could not be stored, the device is still
							// reported with the error text, and 3002 is returned because the body
							// has already been written.
							deviceMap.put("message",ipmiMap.get("ErrorMessage"));
							deviceMap.put("moid",moid);
							deviceMap.put("deviceName",moName);
							deviceMap.put("deviceIP",ipAddress);
							auditProps.put("DESCRIPTION",ipmiMap.get("ErrorMessage"));
							auditProps.put("LEVEL",1);
							params.resp.prop.put("deviceMap",deviceMap);
							params.resp.addDeviceResponse(params, request, params.response);
							return 3002;
						}
					}
					else{
						return 3002;
					}
				}
				else{
					params.resp.prop.put("params", "credentialName" );
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "credentialName"));
					auditProps.put("LEVEL",1);
					return 5003;
				}
		}else{
			params.resp.prop.put("param1", "<>");
			params.resp.prop.put("param2", "deviceName");
			return 5007;
		}
	}


    private int deleteBusinessView(APIRequestParams params , HttpServletRequest request) throws Exception{
         Properties userProps = (Properties) APIThreadLocal.get();
         boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
         boolean isCustomer = (Boolean) userProps.get("isCustomer");
         String bvName = request.getParameter("bvName");
         // A missing bvName gives 5003 and an empty one 5006; both messages name bvName.
         if (bvName == null) {
            params.resp.prop.put("params", "bvName");
            return 5003;
         } else if (bvName.equals("")) {
            params.resp.prop.put("params", "bvName");
            return 5006;
         } 

         String bvLabel = "";
         // Each name maps to a map called name + '_bview.netmap', and its label is appended for
         // the audit text. Example: 'core,edge' reads core_bview.netmap and edge_bview.netmap, and
         // the labels are joined with commas.
         String[] bvNames = bvName.split(",");
         Vector<String> mapNames = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMapNames();

         for (String bv : bvNames) {
             String temp = bv + "_bview.netmap";
             Properties mapProperties = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMap(temp).getProperties();
             String tempBvLabel = mapProperties.getProperty("label");
             bvLabel += tempBvLabel + ',';
             // Only maps that exist are deleted. Request 235 is dispatched with the map name as
             // nodeName, then the shortcut entry and status for name + '_bv' are updated.
             if (mapNames.contains(temp)) {
                 Properties reqProps = new Properties();
                 reqProps.setProperty("nodeName", temp);
                 RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
                 BusinessViewUtil.businessViewVsShortcut.remove(bv + "_bv");
                 BusinessViewUtil.getInstance().updateBVStatus(bv + "_bv");
             }
         }
         // The trailing comma is cut, so labels L1 and L2 give 'L1,L2'.
         if (bvLabel.length() > 0) {
            bvLabel = bvLabel.substring(0, bvLabel.length() - 1);
         }
         // The audit entry is written here, not by the wrapper, with the joined labels and the
         // delete-success text.
         Properties auditProps = new Properties();
         Map auditOperations = OpManagerServerUtil.auditOperations;
         auditProps.put("OPERATIONID", auditOperations.get("webclient.businessview.delete.success") + "");
         auditProps.put("TIME", System.currentTimeMillis() + "");
         auditProps.put("MOID", -1);
         auditProps.put("DESCRIPTION", bvLabel+" "+NmsUtil.GetString("webclient.businessview.delete.success"));
         auditProps.put("LEVEL", 3);
         AuditUtil.getInstance().auditEntry(auditProps);
         BusinessViewUtil.businessViewNames.remove(bvName+"_bv");
         return 3060;
     }

    private int removeDeviceFromBV(APIRequestParams params , HttpServletRequest request) throws Exception{
        String deviceName = request.getParameter("deviceName");
	String bvName = request.getParameter("bvName");
        // Both parameters are checked before returning, so a request missing both names both in
        // one 5003 message.
        Vector errList = new Vector();
        if (deviceName == null) {
            errList.add("deviceName");
        }
        if (bvName == null) {
            errList.add("bvName");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        // Blank values (after trimming) are collected the same way and reported together with
        // 5006.
        if (deviceName.trim().equals("")) {
            errList.add("deviceName");
        }
        if (bvName.trim().equals("")) {
            errList.add("bvName");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5006;
        }
        // bvName must match a map name exactly as MapAPI lists it, otherwise 5131.
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();
        if (!mapNames.contains(bvName)) {
            params.resp.prop.put("bvName", bvName);
            return 5131;
        }
        // Every device in the comma list must exist. Any unknown name rejects the whole request
        // with 5009 and is logged.
        List nonMoList = MODBUtil.getInstance().getNonMoList(Arrays.asList(deviceName.split(",")));
        if (nonMoList != null && nonMoList.size() > 0) {
            OpManagerLogger.printLog(4, "removeDeviceFromBV api ::: The following devices were not present in OpManager ::: " + nonMoList);
            params.resp.prop.put("param", "deviceName");
            return 5009;
        }
        // removeBVElements gets the whole comma list; true gives 3061 and false 3063.
        boolean success = BusinessViewUtil.getInstance().removeBVElements(bvName, deviceName);
	if(success){
	    return 3061;
	}
	else{
	    return 3063;
	}
    }

    // Used for NCM license ,moid NCM category list.
    private ArrayList getMoidListNcmCategory(String deviceName){
        // Names with no managed object, or whose category is not allowed by isNcmAllowedCategory,
        // are skipped. An exception stops the scan and returns the MOIDs gathered so far.
        ArrayList moidList = new ArrayList();

        try{
            String[] deviceNames = deviceName.split(",");
            for (String name : deviceNames) {
		OpManagerObject obj = util.getMO(name);
		if( obj != null){
                    String category = obj.getCategory();
                    if(RESTApiQueryUtil.getInstance().isNcmAllowedCategory(category)){
                        moidList.add(Long.valueOf(obj.getMoID()));
		    }
		}
            }
	}
        catch(Exception e){
            e.printStackTrace();
        }
        return moidList;
    }

    private int deleteDevice(APIRequestParams params , HttpServletRequest request) throws Exception{
        // Unauthorized callers get 5050 before any audit data is built, so no audit entry is
        // written for them.
        Properties userProps = (Properties) APIThreadLocal.get();
         boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
         if (!isUserAuthorized){
             return 5050;
         }
        // isLicense=true marks a call from the license page, which records storage devices before
        // they are deleted.
        boolean fromLicensePage = Boolean.parseBoolean(request.getParameter("isLicense"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        String userId = userProps.getProperty("USERID");
        String userName = userProps.getProperty("USERNAME");
        String deviceName = request.getParameter("deviceName");
        String devicesToBeDeleted;
        // The MOID is looked up from the raw parameter, before it is validated or filtered, and is
        // kept in the audit entry.
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");
        // This return and the two below happen before the try block, so they write no audit entry
        // either.
        if (deviceName == null || deviceName.equals("")) {
            params.resp.prop.put("params", "deviceName");
            return 5003;
        }
        // getDevicesDO takes the comma split names; only when none exist is 5051 returned.
        DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
        if(dataObj.isEmpty()){
			
			params.resp.prop.put("deviceName", deviceName);
			return 5051;
		}
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        // Customers may delete only their own devices. The list is narrowed, and if nothing
        // remains the code is 5050.
        if (isCustomer) {
            deviceName = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), deviceName);
            if ("".equals(deviceName)) {
                return 5050;
            }
        }
        Long[] ncmRsidArr = null;
        ArrayList moidList = null;
        // With element-based licensing, the MOIDs of devices in categories allowed by
        // isNcmAllowedCategory are collected now, while the devices still exist, because their
        // resources are released after the delete.
        if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
            moidList = getMoidListNcmCategory(deviceName);
        }

        try{
            // Storage-type devices are handed to SANUtil, keyed by name, before they are deleted.
            if (fromLicensePage) {
                Map<String, OpManagerObject> storageMoNames = new HashMap<>();
                String[] deviceNames = deviceName.split(",");
                for (String name : deviceNames) {
                    OpManagerObject obj = util.getMO(name);
                    if (obj != null) {
                        String category=obj.getCategory().toLowerCase();
                        if(SANUtil.storageTypes.contains(category)) {
                            storageMoNames.put(obj.getName(), obj);
                        }
                    }
                }
                if(!storageMoNames.isEmpty()) {
                    SANUtil.addIntoUMDStorageData(storageMoNames);
                }
            }
            // Both flags start true, so lists of ten or fewer names always take the one-by-one
            // path below.
            boolean isVirtualDeviceExists = true; boolean isExternalObjectExists=true;
            String[] deviceList = deviceName.split(",");
            if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
                // Resource IDs are looked up from the collected MOIDs before the delete.
                ncmRsidArr = RESTApiQueryUtil.getInstance().getRsidArrFromMoidList(moidList);
            }
            // more than 10 devices: delete the plain ones in one bulk call
            if (deviceList.length > 10) {
                DiscoveryAPI.println("********************Bulk deletion for devices is triggered********************");
                // Bulk path: the names left after removing external objects and virtual devices
                // are deleted in one call. Example: 12 names, 2 of them virtual, external
                // discovery off: 10 are bulk-deleted and deviceName becomes the 2 virtual names
                // for the one-by-one call.
                devicesToBeDeleted=deviceName;
                List<String> list = new ArrayList<>(Arrays.asList(deviceList));
                List<String> virtualDevices = MODBUtil.getInstance().getVirtualDeviceNames(list);
                // With external discovery on, external objects are split off. When some exist and
                // plain names remain, deviceName becomes the names held in
                // DiscoveryUtil.externalDevices, for the one-by-one call below.
                if (DiscoveryUtil.discoverExternalNode) {
                    list = MODBUtil.getInstance().getNonExternalObjects(list);
                    if(deviceList.length == list.size()) {
                        isExternalObjectExists = false;
                    } else {
                        isExternalObjectExists = true;
                        if (!list.isEmpty()) {
                            deviceList = list.toArray(new String[0]);
                            deviceName = String.join(",", new ArrayList(DiscoveryUtil.externalDevices.keySet())); //No I18N
                            devicesToBeDeleted = String.join(",", deviceList); //No I18N
                        }
                    }
                }
                // Virtual devices are taken out of the bulk list. When plain names remain,
                // deviceName becomes the virtual names, which the one-by-one call below deletes.
                if (!virtualDevices.isEmpty()) {
                    isVirtualDeviceExists = true;
                    list.removeAll(virtualDevices);
                    if (!list.isEmpty()) {
                        deviceList = list.toArray(new String[0]);
                        deviceName = String.join(",", virtualDevices); //No I18N
                        devicesToBeDeleted = String.join(",", deviceList); //No I18N
                    }
                } else {
                    isVirtualDeviceExists=false;
                }
                if (!list.isEmpty()) {
                    int resp = new DeleteDevices().delete(userId, deviceList);
                    // Any bulk result other than 1 fails the request with 5111.
                    if (resp != 1) {
                        OpManagerLogger.printLog(1,"Delete Device failed: deviceName: " + devicesToBeDeleted);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), devicesToBeDeleted));
                        auditProps.put("LEVEL", 1);
                        return 5111;
                    }
                    // The session license usage is reduced by the number of bulk-deleted devices.
                    int deleteDeviceCount= deviceList.length;
                    OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), deleteDeviceCount);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"), devicesToBeDeleted));
                    auditProps.put("LEVEL", 3);
                    SPMUtil.deleteSwitchFromOpUtils(devicesToBeDeleted);
                    // diskCount, when given, must parse as an int; it updates the storage count in
                    // the session.
                    if (request.getParameter("diskCount") != null) {
                        int diskCount = Integer.parseInt(request.getParameter("diskCount"));
                        OpManagerUtil.getInstance().setStorageInSession(request.getSession(), diskCount);
                    }
                }
            }
            // When external-node discovery is off, isExternalObjectExists keeps its starting value
            // true, so this one-by-one call also runs after a bulk delete.
            if(isVirtualDeviceExists || isExternalObjectExists) {
                DiscoveryAPI.println("Delete Device invoked for the devices: "+ deviceName);
                DiscoveryAPI.println("********************Deleting devices one by one********************");
                DiscoverySettingsApi.getHandle();
                // Deletes whatever deviceName holds now: the original list for ten or fewer names,
                // or the names set in the split above.
                int errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
                // errCode 2 means success; any other code is logged and returned as 5111.
                if (errCode == 2) {
                    int deleteDeviceCount= deviceName.split(",").length;
                    OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), deleteDeviceCount);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"), deviceName));
                    auditProps.put("LEVEL", 3);
                    SPMUtil.deleteSwitchFromOpUtils(deviceName);
                    if (request.getParameter("diskCount") != null) {
                        int diskCount = Integer.parseInt(request.getParameter("diskCount"));
                        OpManagerUtil.getInstance().setStorageInSession(request.getSession(), diskCount);
                    }
                    // Resources are released and external-object records for the collected MOIDs
                    // removed; failures are only printed.
                    if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && ncmRsidArr!=null){
                        try{
                            RESTApiQueryUtil.getInstance().removeResources(ncmRsidArr, userName, deviceName);
                            DiscoveryUtil.getInstance().deleteExternalObject(moidList);
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    return 3001;
                }
                OpManagerLogger.printLog(1,"Delete Device failed: deviceName: " + deviceName + " - Error Code: " + errCode);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), deviceName + " - Error Code: " + errCode));
                auditProps.put("LEVEL", 1);
                return 5111;
            }
    }
    catch (Exception e) {
       // Any exception is audited as a failed deletion and returned as 5111.
       auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), deviceName));
       auditProps.put("LEVEL", 1);
       e.printStackTrace();
       return 5111;
    }finally {
		// finally runs on every return inside the try, so each outcome from here on is audited
		// with the caller's name and client address.
		auditProps.put("USERNAME", userName);
 	 auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
        AuditUtil.getInstance().auditEntry(auditProps);
      }
      // Reached only when neither flag is set after a bulk delete. The same license cleanup then
      // runs, and 3001 is returned.
      if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && ncmRsidArr!=null){
        try{
            RESTApiQueryUtil.getInstance().removeResources(ncmRsidArr, userName, deviceName);
            DiscoveryUtil.getInstance().deleteExternalObject(moidList);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    return 3001;
    }

    private int addDeviceToGMap(APIRequestParams params , HttpServletRequest request) throws Exception{
    	APIResponse resp=params.resp;
    	String deviceName = request.getParameter("deviceName");
    	String latitude = request.getParameter("latitude");
    	String longitude = request.getParameter("longitude");
    	// All three parameters are checked first, and the missing ones are named together in one
    	// 5003 message.
    	Vector errList = new Vector();
        if (deviceName == null) {
            errList.add("deviceName");
        }
        if (latitude == null) {
            errList.add("latitude");
        }
        if (longitude == null) {
            errList.add("longitude");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        // The device must exist in the topology. getManagedObject returns null for an unknown name
        // and on any failure.
        ManagedObject mObj = getManagedObject(deviceName);
        if (mObj == null) {
            params.resp.prop.put("deviceName", deviceName);
            return 5051;
        }
        // A device already placed on the geographic map gives 5141.
        if (BusinessViewDBUtil.getInstance().isDevExistsinGMap(deviceName)) {
            resp.prop.put("deviceName", deviceName);
            return 5141;
        }
        // The map symbol is keyed by the device name, placed at the given coordinates, and takes
        // the device's display name and status. Latitude and longitude must parse as doubles, or
        // NumberFormatException leaves this method.
        MapSymbol msymbol = new MapSymbol(deviceName); //identifier as objectName
        msymbol.setLatitude(new Double(latitude));
        msymbol.setLongitude(new Double(longitude));
        msymbol.setObjName(deviceName);
        msymbol.setLabel(mObj.getDisplayName());
        msymbol.setStatus(mObj.getStatus());

        MapSessionBean bean = MapFE.getMapSession();
        // The symbol is added for the user that owns the apiKey, into Google_Map.netmap. true from
        // addSymbol gives 3004 and false gives 5142.
        DataObject dO = dbUtil.getAPIKeyDOForKey(request.getParameter("apiKey"));
    	Object userObject = dO.getFirstValue("ApiKeyToUserMap", "USERID");
        Long userId = (Long)userObject;
        if (bean.addSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())) {
    		return 3004;
    	} else {
    		return 5142;
    	}
    }


        private int addDeviceToNProfile(APIRequestParams params, HttpServletRequest request) throws Exception {
                String deviceName = request.getParameter("deviceName");
                String profileName = request.getParameter("profileName");
                String criteria = request.getParameter("criteria");
                String severity = request.getParameter("selectedseverities");
                Vector errList = new Vector();
                // deviceName, profileName and criteria are required and named together in one 5003
                // message; selectedseverities is optional.
                if (deviceName == null) {
                        errList.add("deviceName");
                }
                if (profileName == null) {
                        errList.add("profileName");
                }
                if (criteria == null) {
                        errList.add("criteria");
                }
                if (!errList.isEmpty()) {
                        params.resp.prop.put("params", util.getListAsString(errList));
                        return 5003;
                }
                // probeName is optional and narrows the lookup. More than one matching
                // ManagedObject row gives 5052.
                DataObject dataObj = dbUtil.opmObjectDO(new String[]{deviceName},request.getParameter("probeName"));
                if (dataObj.isEmpty()) {
                        params.resp.prop.put("deviceName", deviceName);
                        return 5051;
                }
                if (dataObj.size("ManagedObject") > 1) {
                        params.resp.prop.put("deviceName", deviceName);
                        return 5052;
                }
                // dName is the stored NAME and is used as the AGENT of the association and in the
                // criteria name.
                String dName = dataObj.getRow("ManagedObject").get("NAME").toString();
                DataObject profileDO = dbUtil.getProfileDO(profileName);
                if (profileDO.isEmpty()) {
                        params.resp.prop.put("profileName", profileName);
                        return 5151;
                }
                // criteria is a 32-character flag string: status poll level first, one flag per criterion, clear flag last
                if (!(criteria.matches("[0135a][01]{31}")) || criteria.matches("00000000000000000000000000000001")) {
                        params.resp.prop.put("criteria", criteria);
                        return 5152;
                }
                // All zeros means no criteria was selected and gives 5153.
                if (criteria.matches("0{32}")) {
                        params.resp.prop.put("criteria", criteria);
                        return 5153;
                }
                char[] critArr = criteria.toCharArray();
                // Names for flag positions 1 to 30. Index 0 is skipped by the loop below, because
                // status poll has its own mapping, and criteria position 31 is the clear flag.
                String[] criterias = {"STATUSPOLL", "TRAP", "INTF", "SERVICE", "WINSERVICE", "EVENTLOG", "SYSLOG", "ADMONITOR", "EXCHANGEMONITOR", "MSSQLMONITOR", "ADSERVICE", "EXCHANGESERVICE", "MSSQLSERVICE", "THRESHOLD", "PROCESSMONITOR", "IPSLAMONITOR", "FILEMONITOR", "FOLDERMONITOR", "PRINTERMONITOR", "UPSMONITOR", "URL", "VIRTUALDEVICEMONITOR", "SCRIPTMONITOR", "PROBEDOWN", "AGENTDOWN", "HARDWAREMONITOR", "NCMBACKUP", "NCMCONFIGCHANGES", "NFAALARM", "UCSFAULT" , "STORAGEALARM"};
                // Without selectedseverities, all four severities 1 to 4 are used.
                String[] selectedSeverities = severity != null ? severity.split(",") : new String[]{"1", "2", "3", "4"};
                Iterator<Row> ite = null;
                // isEmptyCriteriaProfile is true when the profile has no criteria rows. critRow is
                // the device's own row, matched by ProfileAssociation.AGENT, and criteriaID is 0
                // when there is none.
                Boolean isEmptyCriteriaProfile = profileDO.getRow("ProfileCriteria") == null;
                Criteria crit = new Criteria(new Column("ProfileAssociation", "AGENT"), dName, 0);
                Row critRow = profileDO.getRow("ProfileCriteria", crit);
                HashMap<String, String> map = new HashMap<String, String>();
                Long profileID = (Long) profileDO.getFirstValue("NotificationProfile", "PROFILEID");
                Long criteriaID = (critRow == null) ? 0L : (Long) critRow.get("CRITERIAID");
                map.put("CRITERIANAME", dName + "_" + profileID.toString());
                char stausPolls = critArr[0];
                // The first flag maps as: '0' to 'no', 'a' to '1,2,3', '1' to '1', '3' to '2' and
                // '5' to '3'.
                map.put("STATUSPOLL", (stausPolls == '0') ? "no" : (stausPolls == 'a') ? "1,2,3" : (stausPolls == '1') ? "1" : (stausPolls == '3') ? "2" : "3");
                map.put("CLEAR", (critArr[31] == '1') ? "yes" : "no");
                // Each other flag becomes 'all' or 'no'. Example: '1', then '1', then 29 zeros,
                // then '1' gives STATUSPOLL '1', TRAP 'all', every other monitor 'no', and CLEAR
                // 'yes'.
                for (int i = 1; i < criterias.length; i++) {
                        map.put(criterias[i], ((critArr[i] == '1') ? "all" : "no"));
                }
                // The hardware and UCS fault flags use 'true' instead of 'all'.
                map.put("HARDWAREMONITOR", ((critArr[25] == '1') ? "true" : "no"));
                map.put("UCSFAULT", ((critArr[29] == '1') ? "true" : "no"));
                Boolean isUpdateCriteria = false;

                try {
                        // A profile with no criteria at all: the new row is named GLOBAL and
                        // attached to the profile itself.
                        if (isEmptyCriteriaProfile) {
                                map.put("CRITERIANAME", "GLOBAL");
                                critRow = new Row("ProfileCriteria");
                        } else if (critRow == null || critRow.get("CRITERIANAME").toString().equals("GLOBAL")) {
                                String newProfName = new NotificationUtil().getNewProfileName(profileName + "_" + dName);
                                Properties profileDetails = NotificationHandler.getInstance().getProfile(profileID);
                                profileDetails.setProperty("profileType", profileDetails.getProperty("type"));
                                profileDetails.setProperty("name", newProfName);
                                NotificationHandler.getInstance().addProfile(profileDetails);
                                profileID = Long.parseLong(profileDetails.getProperty("profileID"));
                                map.put("CRITERIANAME", deviceName + "_" + profileID + "");
                                critRow = new Row("ProfileCriteria");
                        } else {
                                DataAccess.delete(new Criteria(new Column("NotificationSeverity", "CRITERIAID"), criteriaID, 0));
                                isUpdateCriteria = true;
                                notificationLog.log("addDeviceToNProfile API ::updating give criteria :" + map + " to device :" + dName + " for profile :" + profileName, 1);
                        }
                        critRow.setAll(map);
                        // Only the values 1, 2, 3 and 4 become severity rows; other values are
                        // skipped. Each row takes whatever CRITERIAID critRow holds.
                        for (int i = 0; i < selectedSeverities.length; i++) {
                                String sev = selectedSeverities[i];
                                if (sev.matches("1|2|3|4")) {
                                        Row sevrow = new Row("NotificationSeverity");
                                        sevrow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                        sevrow.set("SEVERITY", sev);
                                        profileDO.addRow(sevrow);
                                }
                        }
                        Map auditOperations = OpManagerServerUtil.auditOperations;
                        // A new row is added with an association to the device, and an audit entry
                        // is written at once.
                        if (!isUpdateCriteria) {
                                profileDO.addRow(critRow);
                                Row assorow = new Row("ProfileAssociation");
                                assorow.set("PROFILEID", new Long(profileID));
                                assorow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                assorow.set("AGENT", dName);
                                profileDO.addRow(assorow);
                                AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.associatenotification")).longValue()), profileName + " - " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"), 3, MODBUtil.getInstance().getMoID(dName) + "");
                                notificationLog.log("addDeviceToNProfile API :: Associating the given criteria :" + map + " to :" + deviceName + " for profile :" + profileName, 1);
                        } else {
                                profileDO.updateRow(critRow);
                        }
                        // When PROBEDOWN is selected, every probe is also associated with the
                        // criteria, each with its own audit entry and log line.
                        boolean probeDownCheck = !map.get("PROBEDOWN").equals("no");
                        if (probeDownCheck) {
                                List<String> probeList = new ArrayList<>();
                                probeList.addAll(OpmeeHandler.getInstance().getAllProbeNames());
                        for (String probe : probeList) {
                                        Row assocrow = new Row("ProfileAssociation");
                                        assocrow.set("PROFILEID", new Long(profileID));
                                        assocrow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                        assocrow.set("AGENT", probe);
                                        profileDO.addRow(assocrow);
                                        AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.associatenotification")).longValue()), profileName + " - " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"), 3, MODBUtil.getInstance().getMoID(probe) + "");
                                        notificationLog.log("addDeviceToNProfile API :: probeDownCheck is selected : Associating the given criteria :" + map + " to probe :" + probe + " for profile :" + profileName, 1);
                                }
                        }
                        String performanceMonitors = request.getParameter("performanceMonitors");
                        // Threshold monitors are linked only when THRESHOLD (flag 13) is set and
                        // performanceMonitors is given.
                        if ((performanceMonitors != null) && critArr[13] == '1') {
                                String[] monitorArr = util.trimArray(performanceMonitors.split(","));
                                Properties props = CriteriaDBUtil.getInstance().getAssociatedMonitor(dName);
                                List<String> monitors = new ArrayList<String>();
                                List<String> notAdded = new ArrayList<String>();
                                // Each requested name is compared, ignoring case, with every
                                // monitor that has thresholds on the device. Matches are kept
                                // under their stored spelling; notAdded gathers names for the log.
                                for (String monitor : monitorArr) {
                                        for (Enumeration enu = props.keys(); enu.hasMoreElements();) {
                                                String monitorName = enu.nextElement().toString();
                                                if (monitorName.equalsIgnoreCase(monitor)) {
                                                        monitors.add(monitorName);
                                                } else {
                                                       notAdded.add(monitor);
                                               }
                                        }
                                }

                                if (!monitors.isEmpty()) {
                                        List<String> monitorsInDB = new ArrayList<String>();
                                        // When an existing row is updated, the monitors already
                                        // linked to it are read, so they are not linked a second
                                        // time.
                                        if (isUpdateCriteria && criteriaID != 0) {
                                                crit = new Criteria(new Column("ThresholdRuleList", "CRITERIAID"), criteriaID, 0);
                                                DataObject thrshDO = DataAccess.get("ThresholdRuleList", crit);
                                                if (!thrshDO.isEmpty()) {
                                                        Iterator<Row> ite1 = thrshDO.getRows("ThresholdRuleList");
                                                        while (ite1.hasNext()) {
                                                               monitorsInDB.add(ite1.next().get("POLLEDDATA").toString());
                                                        }
                                                }
                                        }
                                   for (String monitorName : monitors) {
                                                if (!monitorsInDB.contains(monitorName)) {
                                                        Row threshRuleListRow = new Row("ThresholdRuleList");
                                                        threshRuleListRow.set("CRITERIAID", critRow.get("CRITERIAID"));
                                                        threshRuleListRow.set("POLLEDDATA", monitorName);
                                                        profileDO.addRow(threshRuleListRow);
                                               }
                                        }
                                        // The THRESHOLD field is set to 'yes' once any monitor is
                                        // linked.
                                        critRow.set("THRESHOLD", "yes");
                                        profileDO.updateRow(critRow);
                                }
                                if(props.isEmpty()){
                                notificationLog.log("addDeviceToNProfile API ::Threshold not enabled for the monitors: " + Arrays.toString(monitorArr) + " of " + deviceName, 1);
                                }
                                if(!notAdded.isEmpty()){
                                 notificationLog.log("addDeviceToNProfile API ::Threshold not enabled for the monitors: " + notAdded + " of " + deviceName, 1);
                                }
                        }
                        // All rows collected on profileDO are written in one update. Any exception
                        // before this point is logged and gives 5193.
                        DataAccess.update(profileDO);
                } catch (Exception e) {
                        notificationLog.log("addDeviceToNProfile API :: Exception while associating criteria to profile :" + profileName + " for device : " + deviceName + "  : " + e, 1);
                        e.printStackTrace();
                        return 5193;
                }
                return 3005;

        }


        public void doSearch(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String searchString = request.getParameter("searchString");
                String customerID = request.getParameter("selCustomerID");
                // A missing searchString gives 5003; a blank one gives 5009.
                if (searchString == null) {
                        params.resp.prop.put("params", "searchString");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                }
                if ("".equals(searchString.trim())) {
                        params.resp.prop.put("params", "searchString");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                        return;
                }
                String type = request.getParameter("type");
                if (type == null) {
                        type = "DEVICE";
                }
                // type is accepted if it contains any search type as a case-sensitive substring,
                // so 'DEVICE,URL' passes and 'device' fails.
                boolean hasValidSearchType = false;
                for(String searchType: searchTypes){
                  if(!hasValidSearchType){
                     hasValidSearchType = type.contains(searchType);
                   }
                }
                if (hasValidSearchType) {
                        // customerID comes from selCustomerID and may be null.
                        List result = dbUtil.getDevicesForSearchString(searchString, type, customerID);
                        // With the isNetFlow flag, the NFA search result is sent instead of the
                        // database result, and an empty one gives the not-found text.
                        if(NmsUtil.isNetFlow){
                            HashMap resultMap = SearchApiHandler.getInstance().doNFASearch(searchString, type, request.getParameter("apiKey"));
                            if (resultMap.size() != 0) {
                                params.resp.prop.put("data", resultMap);
                                params.resp.getMapResponse(params, request, response);
                            } else {
                                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.searchdevices.notfound")));
                            }
                        }
                        else if (result.size() != 0) {
                         // With isFluidic, results are grouped by type instead of sent as one flat
                         // list.
                         if (request.getParameter("isFluidic")!=null) {
                           Map resultMap = new LinkedHashMap();
                            Iterator<Properties> itr = result.iterator();
                           List<String> searchTypesList = Arrays.asList(searchTypes);
                            HashMap allNotes = new HashMap();
                            while(itr.hasNext()){
                                ArrayList<Properties> typeList = new ArrayList<Properties>();
                                Properties prop = itr.next();
                               String searchType = prop.getProperty("type");
                                if(!searchTypesList.contains(searchType)){
                                    continue;
                                }
                                // Results are grouped by their type, and NOTE rows are grouped
                                // again by subType. Example: two DEVICE rows and one NOTE with
                                // subType X give {DEVICE:[d1,d2], NOTE:{X:[n1]}}.
                                if(resultMap.containsKey(searchType)){
                                  typeList = (ArrayList)resultMap.get(searchType);
                               }
                               if (searchType.equals("NOTE")) {
                                    String subType = prop.getProperty("subType");
                                    if (allNotes.get(subType) == null) {
                                        allNotes.put(subType, new ArrayList());
                                    }
                                    ((ArrayList)allNotes.get(subType)).add(prop);
                                } else{
                                  typeList.add(prop);
                                  resultMap.put(searchType, typeList);
                             }
                            }
                            if(!allNotes.isEmpty()){
                               resultMap.put("NOTE", allNotes);
                            }
                            params.resp.sendResponse(response, new JSONObject(resultMap).toString());
                        } else {
                           params.resp.sendResponse(response, util.listToJSON(result));
                        }
                        } else {
                                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.searchdevices.notfound")));
                        }
                } else {
                        params.resp.prop.put("params", "type");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                }
        }

        public void getDownDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                // The user is taken from the apiKey. Each row's icon name is reported as its type,
                // and the icon key is removed.
                String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
                List<Properties> viewList = OpManagerDBUtil.getInstance().getDownDeviceList(userName, "false");
                for (Properties prop : viewList) {
                        prop.setProperty("type", prop.getProperty("iphoneSmallIconName"));
                        prop.remove("iphoneSmallIconName");
                }
                params.resp.prop.put("getDownDevices", viewList);
                params.resp.getDownDevicesResponse(params, request, response);
        }

        public void getInfrastructureDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                int respCode = listInfraDetailsView(params, request, response);
                if (respCode != 0) {
                        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
                }
        }

        private int listInfraDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                String categoryName = request.getParameter("categoryName");
                String viewSize = request.getParameter("viewLength");
                String startLen = request.getParameter("startPoint");
                if (categoryName == null) {
                        params.resp.prop.put("params", "categoryName");
                        return 5003;
                }
                // startPoint and viewLength are optional, but when present they must be integers,
                // else 5009.
                if ((startLen != null) && (!OpmCommonUtil.getInstance().isInteger(startLen))) {
                        params.resp.prop.put("param", "startPoint");
                        return 5009;
                }
                if ((viewSize != null) && (!OpmCommonUtil.getInstance().isInteger(viewSize))) {
                        params.resp.prop.put("param", "viewLength");
                        return 5009;
                }
                // The category is matched ignoring case and replaced by its stored spelling; an
                // unknown category gives 5011.
                List<String> list = CategoryHandler.getInstance().getAllCategories();
                boolean isExists = false;
                for (String category : list) {
                        if (category.equalsIgnoreCase(categoryName)) {
                                categoryName = category;
                                isExists = true;
                                break;
                        }
                }
                if (!isExists) {
                        params.resp.prop.put("categoryName", categoryName);
                        return 5011;
                }
                // Defaults: start at row 1 and return 250 rows.
                startLen = (startLen != null) ? startLen : "1";
                viewSize = (viewSize != null) ? viewSize : "250";
                Map deviceProps = null;
                int totRecords = 0;
                // The isIphoneRequest path first fetches page 1 only to learn TotalRecords, then
                // fetches the requested page. A start beyond the total restarts at 1. Example:
                // start 300 with 120 records reads from row 1.
                if (request.getParameter("isIphoneRequest") != null) {
                        categoryName = new DiscoveryApiUtil().getMapName(categoryName);
                        deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForView(categoryName, "1", "250");
                        totRecords = ((Long) deviceProps.get("TotalRecords")).intValue();
                        deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForView(categoryName, (Integer.parseInt(startLen) > totRecords) ? "1" : startLen, viewSize);
                } else {
                         // Other clients get the count and the page from MapObjectsFetcher, with
                         // the same restart rule.
                         Properties inputs = new Properties();
                        MapObjectsFetcher mapObjectsFetcher = MapObjectsFetcher.getInstance();
                        inputs.setProperty("category", categoryName);
                        totRecords = mapObjectsFetcher.getDevicesCountForListView(inputs);
                        inputs.setProperty("startIndex", (Integer.parseInt(startLen) > totRecords) ? "1" : startLen);
                        inputs.setProperty("viewLength", viewSize);
                        deviceProps = mapObjectsFetcher.getListViewDevices(inputs);
                }
                List<Properties> viewList = (List) deviceProps.get("DeviceVector");
                // Image-related keys are removed before rows are returned.
                for (Properties prop : viewList) {
                        prop.remove("iphoneSmallIconName");
                        prop.remove("severityimgsrc");
                        prop.remove("smallIconName");
                }
                params.resp.prop.put("getInfraDetailsView", viewList);
                params.resp.prop.put("totalRecords", String.valueOf(totRecords));
                params.resp.getInfraDetailsResponse(params, request, response);
                return 0;
        }

        public void getInfrastructureView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
                List<Properties> viewList = OpManagerDBUtil.getInstance().getViewList("infraView", "mobile");
                // Appends summary rows for URL, WAN RTT and VoIP monitors, then removes link and
                // tooltip keys from every row.
                updateOtherCatergory(viewList);
                for (Properties prop : viewList) {
                        prop.remove("alarmUrl");
                        prop.remove("url");
                        prop.remove("tipDisplay");
                }
                params.resp.prop.put("getInfraView", viewList);
                params.resp.getInfraResponse(params, request, response);
        }

        private void updateOtherCatergory(List viewList) {
        // Each summary row is built with default widget parameters.
        InfrastructureView ifview = new InfrastructureView();
        viewList.add(ifview.fetchURLMonitorData(new WidgetParams()));
        viewList.add(ifview.fetchIPSLAMonitorData("WAN RTT Monitor", new WidgetParams())); 
        viewList.add(ifview.fetchIPSLAMonitorData("VoIP Monitor", new WidgetParams()));       
        }


    private int addLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        String seedDevice = request.getParameter("seedDevice");
        String startAddr = request.getParameter("startAddr");
        String endAddr = request.getParameter("endAddr");
        String credNameArr = request.getParameter("credentialName");
        String discoveryProtocols = request.getParameter("discProtocols");
        String scheduleInterval = request.getParameter("scheduleInterval");
        String autoDependency = request.getParameter("autoDependency");
        String autoDiscovery = request.getParameter("autoDiscovery");
        String discoverNow = request.getParameter("discoverNow");
        // All six parameters are required and rejected with 5003 when missing or blank, in the
        // order listed.
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        if (seedDevice == null || seedDevice.trim().equals("")) {
            params.resp.prop.put("params", "seedDevice");
            return 5003;
        }
        if (startAddr == null || startAddr.trim().equals("")) {
            params.resp.prop.put("params", "startAddr");
            return 5003;
        }
        if (endAddr == null || endAddr.trim().equals("")) {
            params.resp.prop.put("params", "endAddr");
            return 5003;
        }
        if (credNameArr == null || credNameArr.trim().equals("")) {
            params.resp.prop.put("params", "credentialName");
            return 5003;
        }
        if (discoveryProtocols == null || discoveryProtocols.trim().equals("")) {
            params.resp.prop.put("params", "discProtocols");
            return 5003;
        }
        // getMapId returns -1 for an unknown name; an existing name gives 5184.
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        if (mapId != -1) {
            params.resp.prop.put("mapName", mapName);
            return 5184;
        }
        // Only the checkbox value 'on' enables these flags.
        boolean autoDependencyFlag = "on".equals(autoDependency);
        boolean autoDiscoveryFlag = "on".equals(autoDiscovery);
        // scheduleInterval defaults to 5; a non-integer value throws from parseInt below.
        scheduleInterval = scheduleInterval != null ? scheduleInterval : "5";
        String[] defaultSubnetMaskArray = {"255", "255", "255", "0"};
        String subnetMask = defaultSubnetMaskArray[0] + "." + defaultSubnetMaskArray[1] + "." + defaultSubnetMaskArray[2] + "." + defaultSubnetMaskArray[3];

        // Credential names go into a set, so duplicates collapse; the names are not trimmed.
        Set<String> credSet = new HashSet<>();
        String[] credArr = credNameArr.split(",");
        List<String> credList = Arrays.asList(credArr);
        credSet.addAll(credList);

        // Names are trimmed but addresses are passed raw. -1 means the handler did not add the
        // map, giving 5188.
        int resp = Layer2DiscoveryHandler.getInstance().addLayer2Map(mapName.trim(), seedDevice.trim(), Integer.parseInt(scheduleInterval), startAddr, endAddr, subnetMask, discoveryProtocols, credSet, autoDependencyFlag, autoDiscoveryFlag);
        if (resp == -1) {
            return 5188;
        }
        // discoverNow=true runs discovery at once and returns its result, which is 0 after the
        // discovered map has been written.
        if (discoverNow != null && discoverNow.equals("true")) {
            return discoverLayer2Mapping(params, request, response);
        }
        return 3015;
    }

    private int editLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        String seedDevice = request.getParameter("seedDevice");
        String startAddr = request.getParameter("startAddr");
        String endAddr = request.getParameter("endAddr");
        String subnetMask = request.getParameter("subnetMask");
        String credNameArr = request.getParameter("credentialName");
        String discoveryProtocols = request.getParameter("discProtocols");
        String scheduleInterval = request.getParameter("scheduleInterval");
        String autoDependency = request.getParameter("autoDependency");
        String autoDiscovery = request.getParameter("autoDiscovery");

        if (mapName == null || mapName.trim().isEmpty()){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        // Unlike adding, editing needs the map to exist already (5183).
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        if (mapId == -1) {
            params.resp.prop.put("mapName", mapName);
            return 5183;
        }
        if (seedDevice == null || seedDevice.trim().isEmpty()) {
            params.resp.prop.put("params", "seedDevice");
            return 5003;
        }

        boolean autoDiscoveryFlag = "on".equals(autoDiscovery);
        boolean autoDependencyFlag = "on".equals(autoDependency);
        Set<String> credSet = new HashSet<>();
        // When credentialName is absent, an empty set is passed.
        if (credNameArr != null && !credNameArr.trim().isEmpty()) {
            String[] credArr = credNameArr.split(",");
            List<String> credList = Arrays.asList(credArr);
            credSet.addAll(credList);
        }
        // Other fields may be null and are passed unchanged. -1 gives 3018, which getResponseData
        // renders as an error body.
        int resp = Layer2DiscoveryHandler.getInstance().editLayer2Map(mapName.trim(), seedDevice.trim(), scheduleInterval, startAddr, endAddr, subnetMask, discoveryProtocols, credSet, autoDependencyFlag, autoDiscoveryFlag);
        return resp == -1 ? 3018 : 3017;
    }

    private int deleteLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        else {
            String notExist = "";
            // Every name must exist. Unknown names are joined into one comma list for 5183.
            // Example: 'a,b,c' with b unknown reports 'b'.
            String[] mapNameArr = mapName.split(",");
            Long[] mapArr = new Long[mapNameArr.length];
            int i=0;
            for(String map : mapNameArr) {
                long mapId = Layer2DBHandler.getInstance().getMapId(map);
                if (mapId == -1) {
                    notExist += ( map + ",");
                } else {
                    mapArr[i] =  mapId;
                }
                i++;
            }
            if(notExist.length() > 0){
                notExist = notExist.substring(0,notExist.length()-1);
                params.resp.prop.put("mapName", notExist);
                return 5183;
            }
            // The handler receives the IDs in request order; true gives 3016 and false 5185.
            boolean resp = Layer2DiscoveryHandler.getInstance().deleteLayer2Map(mapArr);
            return resp ? 3016 : 5185;
        }
    }

    private int discoverLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        if (mapId == -1) {
            params.resp.prop.put("mapName", mapName);
            return 5183;
        }
        // Discovery runs for the map, then the discovered layout is returned through
        // getDiscoveredLayer2Mapping, which writes the reply and returns 0 when data exists.
        Layer2DiscoveryHandler.getInstance().discoverLayer2Map(mapName);
        return getDiscoveredLayer2Mapping(params, request, response);
    }

    private int getDiscoveredLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        String seedDevice = request.getParameter("seedDevice");
        boolean isUpdate = "true".equals(request.getParameter("isUpdate")) ? Boolean.TRUE : Boolean.FALSE;
        boolean updateProps = "true".equals(request.getParameter("updateLayoutProps")) ? Boolean.TRUE : Boolean.FALSE;
        // Without seedDevice, the map's stored seed device is looked up; this happens before
        // mapName is validated.
        if (seedDevice == null) {
            long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
            seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);
        }
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        String layOut = request.getParameter("layOut");
        // layOut may be absent or one of the three tree layouts; anything else gives 5009.
        if (layOut == null || layOut.equals("RadialTree") || layOut.equals("BalloonTree") || layOut.equals("NodeLink")) {
            Map respMap = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapName, layOut, false, isUpdate, updateProps);
            if(respMap == null || respMap.isEmpty()) {
                // With no data, a seed equal to Layer2DiscoveryHandler.credFail gives the
                // seed-credential failure (5242); otherwise the mapping is reported as not
                // existing (5187).
                return seedDevice.equals(Layer2DiscoveryHandler.credFail) ? 5242 : 5187;
            }
            params.resp.prop.put("reportsDataMap",respMap);
            params.resp.getReportsDataResponse(params, request, response);
            return 0;

        } else {
            params.resp.prop.put("param", "layOut");
            return 5009;
        }
    }

    private int getL2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");

        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        // The complete configuration map for mapName is sent as JSON.
        Map l2Config = Layer2Util.getInstance().getCompleteL2Configuration(mapName);
        params.resp.sendResponse(response, util.mapToJSON(l2Config));
        return 0;
    }

    private int discoverL2Devices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if (NmsUtil.isOPMLiteEdition) {
            return 5800;
        }

        String mapName = request.getParameter("mapName");
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }

        String deviceNames = request.getParameter("deviceNames");
        if (deviceNames == null || deviceNames.trim().equals("")){
            params.resp.prop.put("params", "deviceNames");
            return 5003;
        }
        String[] deviceNameArr = deviceNames.split(",");
        List<String> deviceNameList = Arrays.asList(deviceNameArr);
        // The named devices are discovered into the map by the handler; this method replies with
        // nothing and returns 0.
        Layer2DiscoveryHandler.getInstance().discoverL2Devices(deviceNameList, mapName);
        return 0;
    }

    private int discoverExternalObjects(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String deviceNames = request.getParameter("deviceNames");
        if (deviceNames == null || deviceNames.trim().equals("")){
            params.resp.prop.put("params", "deviceNames");
            return 5003;
        }
        String[] deviceNameArr = deviceNames.split(",");
        List<String> deviceNameList = Arrays.asList(deviceNameArr);
        // The discovery runs on its own thread, so 0 comes back at once and failures are only
        // logged.
        discoverExternalObjects(deviceNameList);
        return 0;
    }

    public void discoverExternalObjects(final List<String> deviceList) throws Exception{
        // A new thread per call runs startExternalNodeDiscovery with the given list.
        Thread externalNodeDiscoveryThread = new Thread() {
            @Override
            public void run() {
                startExternalNodeDiscovery(deviceList);
            }
        };
        externalNodeDiscoveryThread.start();
    }

    private void startExternalNodeDiscovery(List<String> deviceList) {
        String netMask = "255.255.255.0";
        Map externalInterfaces = new HashMap();
        try {
            // Credentials, external MOID mappings and IP addresses are read while the external
            // objects still exist. The objects are then deleted, the addresses rediscovered, and
            // the saved mappings reinserted.
            String credArray[] = CredentialsUtil.getInstance().getAssociatedCredentials(deviceList);
            Map<String, Map> moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(deviceList);
            OpManagerDBUtil.getInstance();
            List devIPList = OpManagerDBUtil.getIPAddressListForDevices(deviceList);
            DiscoveryUtil.getInstance().deleteExternalObjectMO(deviceList);
            String discoveryResult = NetworkDiscovery.getInstance().startDiscovery(null, null, devIPList, credArray, netMask, netMask, false, -1, false);
            DiscoveryUtil.getInstance().insertIntoExternalMoidMappings(moidMap);
            DiscoveryAPI.println(1, "ExternalNodeDiscovery :: Devices to discover :: " + devIPList + ", result : " + discoveryResult);
        }catch(Exception ex){
            DiscoveryAPI.println(1, "ExternalNodeDiscovery :: Error Occurred while discoveringExternalObjects :: " + deviceList);
            OpManagerLogger.printErr(1, "Error Occurred while discoveringExternalObjects..", ex);
        }
    }

    public void exportToVisio(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
        String mapName = request.getParameter("mapName");
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        }
        // exportToVisio writes the export itself; false means the map does not exist.
        boolean visioExport = Layer2Util.getInstance().exportToVisio(mapName,response,request);
        if (!visioExport) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.layer2.mapping.notexist")));
        }
    }

    public void insertLayer2SampleData(APIRequestParams params,HttpServletRequest request, HttpServletResponse response)
                                                                                                throws Exception {
        String mapName = request.getParameter("mapName");
        String numberOfLevels = request.getParameter("numberOfLevels");
        String numberOfNodesPerParent = request.getParameter("numberOfNodesPerParent");

        if ((mapName == null) || (mapName.isEmpty())) {
            params.resp.prop.put("params", "mapName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));

            return;
        }

        // The simulated data goes into a new map, so an existing name gives 5184.
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);

        if (mapId != -1) {
            params.resp.prop.put("mapName", mapName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5184));

            return;
        }

        if (!APIUtil.getInstance().isNumber(numberOfLevels)) {
            params.resp.prop.put("param", "numberOfLevels");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        if (!APIUtil.getInstance().isNumber(numberOfNodesPerParent)) {
            params.resp.prop.put("param", "numberOfNodesPerParent");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        int levels = Integer.parseInt(numberOfLevels);

        // Limits keep the simulated tree small: at most 7 levels and 5 children per node, so the
        // deepest level has at most 5 to the 7th, 78125, nodes.
        if (levels > 7) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfLevels should be less than or equal to 7")));
            return;
        }

        int nodesPerParent = Integer.parseInt(numberOfNodesPerParent);

        if (nodesPerParent > 5) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfNodesPerParent should be less than or equal to 5")));
            return;
        }

        // simulateAndInsert builds and stores the simulated tree; true gives a success body and
        // false a 5000 error.
        boolean isDone = Layer2Util.getInstance().simulateAndInsert(mapName, levels, nodesPerParent);

        if (isDone) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("Data successfully simulated for ::::" + mapName)));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("Error while simulating data for ::::" + mapName)));
        }
    }

    public void deleteInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Unauthorized callers get 5050 before the name is read.
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isUserAuthorized=(Boolean) userProps.get("isUserAuthorized");
        if(!isUserAuthorized){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5050));
            return;
        }

        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String interfaceName = request.getParameter("name");
        Properties criteria = null;
        if (interfaceName == null){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        } else if("".equals(interfaceName)){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5006));
            return;
        }
        // The comma list must pass isAuthorisedInterfaces before anything else is read.
        String [] interfaces = interfaceName.split(",");
        if(!APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces)){
            params.resp.sendResponse(response, getResponseData(params.resp,5050));
            return;
        }
        try {
            // The names are matched against ManagedObject.NAME with the name array as the criteria
            // value; if no rows match, 5009.
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            sqi.setCriteria(new Criteria(new Column("ManagedObject","NAME"),interfaces,8));
            DataObject dobj=DataAccess.get(sqi);
            if(dobj.isEmpty()){
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response,getResponseData(params.resp,5009));
                return;
            }

            criteria = new Properties();

            // With leeEnabled, one deleteObjects call removes SnmpInterface objects using the
            // whole comma string as the name criterion. Otherwise each interface is deleted one at
            // a time.
            if (NmsUtil.leeEnabled) {
                criteria.setProperty("name", interfaceName);
                topoAPI.deleteObjects("com.adventnet.nms.topodb.SnmpInterface", criteria);
            }
            else {
                DiscoveryAPI.println("Delete interface action triggered.");
                for(String intf : interfaces) {
                    deleteInterface(intf,topoAPI);
                }
            }

            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.interface.delete.success")));
        } catch(Exception e) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5009));
        }
    }

    private void deleteInterface( String interfaceName,TopoAPI topoAPI) {
        try {
            ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
            if (interfaceToDelete != null) {
                // Managed interfaces decrement the global and per-device interface counts before
                // deletion.
                boolean isManaged = interfaceToDelete.getManaged();
                String parentNode = ((SnmpInterface) interfaceToDelete).getParentNode();
                if (isManaged) {
                    InterfaceHandlingDBUtil.decrementIntfCount();
                    InterfaceHandlingDBUtil.decrementDevIntfCount(parentNode);
                }
                topoAPI.deleteObject(interfaceToDelete, false, false);
                SnmpInterface interfaceToBeDeleted = (SnmpInterface) interfaceToDelete;

                // The deleted interface's index, names, speed, address and sub-interface flag are
                // recorded with reason RemovedByUser, after which traps are enabled for the
                // interface name.
                InterfaceHandlingDBUtil.getInstance().addToDeletedInterfacesTable(interfaceToBeDeleted.getIfIndex(), interfaceName, interfaceToBeDeleted.getParentNode(), interfaceToDelete.getDisplayName(),
                        interfaceToBeDeleted.getIfDescr(), interfaceToBeDeleted.getIfSpeed(), interfaceToBeDeleted.getIpAddress(), interfaceToBeDeleted.getIsSubInterface(), "RemovedByUser");
                DiscoveryAPI.println("Interface Deleted: Interface Name: " + interfaceToDelete.getName() + ", Display Name: " + interfaceToDelete.getDisplayName());
                TrapAPI tApi = (TrapAPI) NmsUtil.getAPI("TrapAPI");
                tApi.enableTrapsForNodes(new String[]{interfaceName });
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void getIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("deviceName");
        if(nameOfTheMO == null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        } else if("".equals(nameOfTheMO)){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp,5006));
            return;
        }
        // The device must exist, otherwise 5009.
        OpManagerObject obj = util.getMO(nameOfTheMO);
        if(obj == null){
            params.resp.prop.put("param", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp,5009));
            return;
        }

        Properties moProp = obj.getProperties();

        String ipAddress = moProp.getProperty("ipAddress");
        long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
        Properties prop = new Properties();
        prop.setProperty("ipAddress",ipAddress);
        String ipmiIP = null;
        // ipmiIP is empty when the device's MOID has no CONFIGIPMI row; otherwise the first row's
        // IPADDRESS is used.
        DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), 0));
        if (dataObject.isEmpty()) {
            prop.setProperty("ipmiIP", "");
        }else {
            Iterator iterator = dataObject.getRows("CONFIGIPMI");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                ipmiIP = row.get("IPADDRESS").toString();
            }
            prop.setProperty("ipmiIP", ipmiIP);
        }
        prop.setProperty("nameOfTheMO", nameOfTheMO);
        // The reply carries the device address, the IPMI address and the device name.
        params.resp.sendResponse(response, util.propertiesToJson(prop));
    }


    
    // Reads the first comma separated column of every line of the uploaded files
    private List getDevicesList(HttpServletRequest request)
    {
        List toRet=new ArrayList();
        try
        {
            BufferedReader buff = null;
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            List list = upload.parseRequest(request);

            Iterator iter = list.iterator();
            while(iter.hasNext())
            {
              FileItem item = (FileItem)iter.next();
              if(!item.isFormField())
              {
                buff = new BufferedReader(new InputStreamReader(item.getInputStream()));
                String line = "";
                while((line = buff.readLine()) != null)
                {
                    toRet.add(line.split(",")[0]);
                }
              }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(toRet.isEmpty())   return  null;
        return toRet;
    }
    
    
    
            
        public void updateIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("deviceName");
        String ipmiIpAddress=request.getParameter("ipmiIP");
        if(nameOfTheMO == null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }else if("".equals(nameOfTheMO)){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        OpManagerObject obj = util.getMO(nameOfTheMO);
        if(obj == null){
           params.resp.prop.put("param", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // ipmiIP is required and must not be empty.
        if(ipmiIpAddress == null){
            params.resp.prop.put("params", "ipmiIP");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } 
        else if("".equals(ipmiIpAddress)){
            params.resp.prop.put("params", "ipmiIP");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        Properties moProp = obj.getProperties();
        moProp.getProperty("ipAddress");
        long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
        // Inserts a row when the device has none, or overwrites the address of the first existing
        // row.
        DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), moid, 0));
        if(dataObject.isEmpty()){
            Row row = new Row("CONFIGIPMI");
            row.set("MOID", moid);
            row.set("IPADDRESS", ipmiIpAddress);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.save")));
        }
        else{
            Row row = dataObject.getRow("CONFIGIPMI");
            row.set("IPADDRESS", ipmiIpAddress);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.update")));
        }
     }
        
    protected String getResponseData(APIResponse resp, int respCode) {
       String msg = null;
       // Codes that return here become success bodies; the rest set msg and fall through to
       // getErrorResponse. An unknown code produces an error body with a null message.
       switch(respCode) {
            case 3001:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deletedevice.success"));
            case 5111:                
                msg = NmsUtil.GetString("webclient.api.deletedevice.failed");
                break;
            case 3003:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.adddevice.success"));
            case 3004:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.gm.adddevice.success"));
            case 5141:
                // The message is formatted with the deviceName value the caller left in prop.
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.gm.adddevice.alreadyexists"), resp.prop.get("deviceName"));
                break;
            case 5142:
                msg = NmsUtil.GetString("webclient.api.gm.adddevice.failed");
                break;
            case 3005:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.np.adddevice.success"));
            case 5151:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.profilenotexist"), resp.prop.get("profileName"));
                break;
            case 5152:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.invalidcriteria"), resp.prop.get("criteria"));
                break;
            case 5153:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.nocriteriagiven"), resp.prop.get("criteria"));
                break;
            case 3007:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.addbv.addsuccess"));
            case 5157:
                msg = NmsUtil.GetString("webclient.api.bv.addbv.addfailed");
                break;
            case 5156:
                msg = NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist");
                break;
            //InValid IPAddress 
            case 5121:
                msg = NmsUtil.GetString("webclient.api.adddevice.invalidip");
                break;
            //credential does not exist
            case 5126:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), resp.prop.get("credName"));
                break;
            case 5128:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), resp.prop.get("deviceType"));
                break;
            case 5123:
                msg = NmsUtil.GetString("webclient.api.adddevice.alreadyexist");
                break;
            case 5124:
                msg = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
                break;
            case 5125:
                msg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
                break;
            case 5127:
                msg = NmsUtil.GetString("webclient.api.adddevice.failed");
                break;
            case 5122:
                msg = NmsUtil.GetString("webclient.api.adddevice.networkipnotallowed");
                break;
            case 5051:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"),resp.prop.get("deviceName"));
                break;
            
             case 5052:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"),resp.prop.get("deviceName"));
                break;
                 
            //Rediscovery Msgs
            case 3013:
                return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.succmessage"));
            case 3014:
                return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.failmessage"));

            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;

            // 5003 and 5006 read the 'params' key, while 5009 reads 'param', so callers must use
            // the matching key.
            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5006:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
                break;
            case 5008:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), resp.prop.get("param1"), resp.prop.get("param2"));
                break;
            case 5007:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
                break;
            case 5011:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametervaluenotexists"), resp.prop.get("categoryName"));
                break;
            case 5184:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapalreadyexists"), resp.prop.get("mapName"));
                break;
            case 3015:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
            case 3016:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.deletemapsuccess"));
            case 3017:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.editmapsuccess"));
            case 5185:
                msg = NmsUtil.GetString("webclient.api.layer2.deletemapfailed");
                break;
            // 3018 renders as an error body even though it is not in the 5xxx range.
            case 3018:
                msg = NmsUtil.GetString("webclient.api.layer2.editmapfailed");
                break;
            case 5183:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapnotexists"),resp.prop.get("mapName"));
                break;
            case 5187:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"),resp.prop.get("mapName"));
                break;
            case 5242:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"),resp.prop.get("mapName"));
                break;
                
            case 5186:
                msg = NmsUtil.GetString("webclient.api.layer2.notarouter");
                break;

            // 7000 echoes the deviceName stored by the add paths for API clients.
            case 7000:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), resp.prop.get("deviceName"));
                break;

            //Business values's API

           case 5131:
               msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), resp.prop.get("bvName"));
               break;
            case 5132:
               msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.alreadyexists"), resp.prop.get("deviceName"));
               break;

            case 3060:
               return resp.generateResponse(NmsUtil.GetString("webclient.api.deletebv.success"));

            case 3061:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.removedevice.success"));
            case 3063:
                msg = NmsUtil.GetString("webclient.bv.rmdevice.failed");
                break;
            case 5120:
               msg = NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist");
               break;
            case 5129:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"),resp.prop.get("wlcModel")); 
                break;
            case 5130:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"),resp.prop.get("wlcModel"));
                break;
            case 5133:
                msg = NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential");
                break;
            // 5200 returns a success body even though it is in the 5xxx range.
            case 5200:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.discovernetwork.success"));

            //Edition blocked api
            case 5800:
                msg = NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
                break;

            case 5500:
                msg = NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
                break;

            //stray entry during add topo node 
            case 5135:
                msg = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                break;
            
            // 5274 uses the resultMsg the caller stored as the message.
            case 5274:
                msg = (String) resp.prop.get("resultMsg");
                break;

            case 8104:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deploy.agent.success"));
            case 8105:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
                break;
            case 8106:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.configupdate");
                break;
            case 8107: // Device already exist
                msg = NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist");
                break;
            case 8108: // different agent already deployed 
                msg = NmsUtil.GetString("webclient.api.deploy.agent.needupgrade");
                break;
            case 8109: // Agent is deployed in different server
                msg = NmsUtil.GetString("webclient.api.deploy.agent.diffserver");
                break;
            case 8110:
                msg  = NmsUtil.GetString("webclient.api.deploy.agent.failure");
                break;
            case 8102:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failstale");
                break;
            case 8103:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost");
                break;
            case 8112:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"));
            case 60005:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath");
                break;
            case 60006:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.credential");
                break;
            case 60007:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider");
                break;
            case 60008:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.storage");
                break;
            case 60009:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.access");
                break;

            //Checking checksum
            case 8113:
                msg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
                break;

            //FREE Edition API BLOCK
            case 5900:
                msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
                break;
                
            case 8101:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.intfexist");
                break;
                
            // 7008 renders as an error body with the discovery-initiated text.
            case 7008:
                msg = NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated");
                break;
                
            case 7007:
                msg = NmsUtil.GetString("webclient.api.adddevice.timeout");
                break;
                
            case 5203:
                msg = NmsUtil.GetString("webclient.discovery.nocredential.error");
                break;

            case 5374:
                msg = NmsUtil.GetString("webclient.api.admin.csvdiscovery.notallowedmsg");
                break;
                

            // 5376 returns the discovery-in-progress text as a success body.
            case 5376:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.networkdiscovery.progress"));
                
            case 5375:
                msg = NmsUtil.GetString("webclient.api.admin.intfdiscovery.notallowedmsg");
                break;
            case 7006:
                msg = NmsUtil.GetString("webclient.audit.adddevice.networkip");
                break;
            case 5284:
                msg = NmsUtil.GetString("webclient.nutanix.discovery.err.proxy");
                break;
            case 5276:
                msg = NmsUtil.GetString("webclient.vimonitor.topo.err.credential");
                break;
            case 5280:
                msg = NmsUtil.GetString("webclient.virtual.hyperv.credential.failed");
                break;    
          case 5281:
            msg = NmsUtil.GetString("webclient.virtual.hyperv.nocred");
            break;
           case 5282:
            msg = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
            break;
                
            case 5380:
                msg = NmsUtil.GetString("webclient.api.discovery.csv.invalid");
                break;

            case 5600 :
                msg = NmsUtil.GetString("webclient.api.ipmi.nocredential");
                break;
            case 5601:
                msg = NmsUtil.GetString("webclient.api.ipmi.wrongcredential");
                break;
            case 5602:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendormismatch"), resp.prop.get("vendor"));
                break;
            case 5603:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), resp.prop.get("vendor"));
                break;

            case 5412:
                msg = NmsUtil.GetString("webclient.map.storage.disk.length.exceeds");
                break;

            default:
                break;
       }
       return resp.getErrorResponse(respCode, msg);
    }
    
    public void rediscoverUCS(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UCSDiscovery ucsdis = new UCSDiscovery();
        String deviceName = request.getParameter("deviceName");
        String rediscoveryType = request.getParameter("rediscoveryType");
        // A blank or absent type means ALL.
        if(rediscoveryType == null || rediscoveryType.equals("")) {
            rediscoveryType = "ALL";
        }
        if(ucsdis.rediscover(deviceName, rediscoveryType)){
            params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString("webclient.general.rediscoversucc")).toString());
        }
        else{
            params.resp.sendResponse(response, new JSONObject().put("error", NmsUtil.GetString("webclient.general.rediscoverfailed")).toString());
        }
    }
     
    public boolean addDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        // getDiscoveryProps has already sent an error reply when it returns false.
        boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if(!proceed) return false;
        ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);        
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.addprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",request.getParameter("profileName")+" "+NmsUtil.GetString("webclient.discoveryprofile.add.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.toString());
        // The add-profile prompt is hidden once at least one profile exists.
        int discProfilesCount = ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
        if (discProfilesCount > 0) {
            MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
        }
        return true;
    }
    
    
    public void editDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{        
        Properties reqProps = new Properties();
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params", "profileId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }        
        // The id is added first, so editProfile sees it with the other request fields.
        reqProps.put("profileId",profileId);
        boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if(!proceed) return;
        ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);        
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.editprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",request.getParameter("profileName")+" "+NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.toString());
    } 
    
    public void deleteDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params", "profileId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        
        // The name is read before deletion for the audit text; an unknown id leaves it empty.
        // profileId must parse as a long, or the call throws.
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        sq.setCriteria(new Criteria(new Column("DiscoveryProfile",
                "PROFILEID"), Long.parseLong(profileId), 0));
        DataObject dataObj = DataAccess.get(sq);
        String profileName = "";
        if(!dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("DiscoveryProfile");
            profileName = (String) row.get("PROFILENAME");
        }
        
        
        ScheduleDiscoveryUtil.getInstance().deleteProfile(request.getParameter("profileId"));          
        JSONObject json = new JSONObject();
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",profileName+" "+NmsUtil.GetString("webclient.discoveryprofile.delete.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.put("message",NmsUtil.GetString("webclient.discoveryprofile.delete.success")).toString());
    } 

    
    


    
    
    public void getDiscoveryProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileType = request.getParameter("profileType");
        // profileType may be null and is passed through unchanged.
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(null, profileType)));
        
        
    }
    
    
    public void getDiscoveryReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileID = request.getParameter("profileId");
        String time = request.getParameter("time");
        
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getReports(profileID, time)));
        
        
    }
    
    public void getDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String profileId=request.getParameter("profileId");
        
        if(profileId == null){
           params.resp.prop.put("params", "profileId");
           params.resp.sendResponse(response, getResponseData(params.resp,5003));
           return;
       }
        
        // The profileId is parsed again from the request; a non-numeric value throws
        // NumberFormatException.
        params.resp.sendResponse(response, util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(Long.valueOf(Long.parseLong(request.getParameter("profileId"))))));
        
        
    }
    
     private boolean getDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) throws Exception {
        
        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        
        // Every parameter read through the security wrapper with a non-null value is copied into
        // reqProps.
        Enumeration<String> paramsList = securityRequest.getParameterNames();   
        while (paramsList.hasMoreElements()) {
            String paramName = paramsList.nextElement();
            if (securityRequest.getParameter(paramName) != null) {
                reqProps.put(paramName,securityRequest.getParameter(paramName));
            }
        }
        
        
        String discParams[] = ScheduleDiscoveryUtil.getInstance().getDiscoveryParameters();
            
         // Each parameter listed by getDiscoveryParameters must be present, or the reply is 5003
         // naming it.
         for(String paramName : discParams) {
         
             List tempList = new ArrayList(reqProps.keySet());
             
             if(!tempList.contains(paramName)){
                 params.resp.prop.put("params", paramName);
                 params.resp.sendResponse(response, getResponseData(params.resp,5003));
                 return false;
             }
             
            String value = (String) reqProps.get(paramName);
             
            if(value == null){
                params.resp.prop.put("params", paramName);
                params.resp.sendResponse(response, getResponseData(params.resp,5006));
                return false;
            }
        }
        
        // The client address and the user owning the apiKey are added for the profile record.
        String clientAddress = request.getRemoteHost();
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        reqProps.put("clientAddress", clientAddress);
        reqProps.put("userName", userName);
                
        String sheduleDiscovery = request.getParameter("sheduleDiscovery");
        
        // Scheduling applies only outside the standard edition and when sheduleDiscovery is
        // 'true', ignoring case.
        if(!NmsUtil.isOPMStandardEdition && sheduleDiscovery != null && sheduleDiscovery.equalsIgnoreCase("true")){
            
            Map schedMap = new HashMap();

            boolean proceed = getScheduleMap(params, request, response, schedMap);
            
            if(!proceed){ return false; } 
            else{

                reqProps.put("schedMap", schedMap);
            }

        }
        
        String discoveryType=reqProps.getProperty("discoveryType");
        
        // singledevice replaces rangeDetails with just the from-address; csv builds rangeDetails
        // from the uploaded file.
        if(discoveryType.equalsIgnoreCase("singledevice")){
        	reqProps.put("rangeDetails",getSingleDeviceIP( request));
        }
        
        if(discoveryType.equalsIgnoreCase("csv")){
        	return getDevices(params, securityRequest, response, reqProps);
        }
        
        
        return true;
        
    }
         
     public boolean getScheduleMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Map schedMap) throws Exception {
        
        int schedType = -1;
        boolean toRet  = false;
        
        try{

            // A missing or non-integer schedType sends a plain message body and returns false.
            schedType = Integer.parseInt(request.getParameter("schedType"));

        }catch(Exception x){
            
            JSONObject json = new JSONObject();
            json.put("message", "schedType must be an integer");
            params.resp.sendResponse(response, json.toString());
            return toRet;
            
        }
        
        schedMap.put("schedType", String.valueOf(schedType));

        /**Once**/
        if (schedType == 1) {

            String onceDate = request.getParameter("onceDate");
            String onceHour = request.getParameter("onceHour");
            String onceMin = request.getParameter("onceMin");
            
            
           if (onceDate == null){
               params.resp.prop.put("params", "onceDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (onceHour == null){
               params.resp.prop.put("params", "onceHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (onceMin == null){
               params.resp.prop.put("params", "onceMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
                          
            schedMap.put("onceDate", onceDate);
            schedMap.put("onceHour", onceHour);
            schedMap.put("onceMin", onceMin);

        } /**Once per day**/ 
              else if (schedType == 2) {
            
            String dailyStartDate = request.getParameter("dailyStartDate");
            String dailyHour = request.getParameter("dailyHour");
            String dailyMin = request.getParameter("dailyMin");
            
           if (dailyStartDate == null){
               params.resp.prop.put("params", "dailyStartDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (dailyHour == null){
               params.resp.prop.put("params", "dailyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (dailyMin == null){
               params.resp.prop.put("params", "dailyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
            schedMap.put("dailyStartDate", dailyStartDate);
            schedMap.put("dailyHour", dailyHour);
            schedMap.put("dailyMin", dailyMin);

        } /**Once per week**/ 
              else if (schedType == 3) {
            
            String weeklyHour = request.getParameter("weeklyHour");
            String weeklyMin = request.getParameter("weeklyMin");
            String weeklyDay = request.getParameter("weeklyDay");
            
           if (weeklyHour == null){
               params.resp.prop.put("params", "weeklyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (weeklyMin == null){
               params.resp.prop.put("params", "weeklyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (weeklyDay == null){
               params.resp.prop.put("params", "weeklyDay");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
            schedMap.put("weeklyHour", weeklyHour);
           schedMap.put("weeklyMin", weeklyMin);
           // weeklyDay is stored as an array of its comma parts, as are monthlyDay and yearlyMonth
           // below.
           schedMap.put("weeklyDay", weeklyDay.split(","));
            
            
           

        } /**Once per month by date**/
              else if (schedType == 4) {
            
            
            String monthlyHour = request.getParameter("monthlyHour");
            String monthlyMin = request.getParameter("monthlyMin");
            String monthlyDate = request.getParameter("monthlyDate");
            
           if (monthlyHour == null){
               params.resp.prop.put("params", "monthlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }            
            
           if (monthlyMin == null){
               params.resp.prop.put("params", "monthlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyDate == null){
               params.resp.prop.put("params", "monthlyDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("monthlyHour", monthlyHour);
           schedMap.put("monthlyMin", monthlyMin);
           schedMap.put("monthlyDate", monthlyDate);
            
                                    

        } /**Once per month by weekday and week number**/
              else if (schedType == 5) {
            
            
            
            String monthlyHour = request.getParameter("monthlyHour");
            String monthlyMin = request.getParameter("monthlyMin");
            String monthlyDay = request.getParameter("monthlyDay");
            String monthlyWeekNum = request.getParameter("monthlyWeekNum");
            
           // Type 5 checks the week number first, then hour, minute and day.
           if (monthlyWeekNum == null){
               params.resp.prop.put("params", "monthlyWeekNum");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyHour == null){
               params.resp.prop.put("params", "monthlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyMin == null){
               params.resp.prop.put("params", "monthlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (monthlyDay == null){
               params.resp.prop.put("params", "monthlyDay");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("monthlyHour", monthlyHour);
           schedMap.put("monthlyMin", monthlyMin);
           schedMap.put("monthlyDay", monthlyDay.split(","));
           schedMap.put("monthlyWeekNum", monthlyWeekNum);

        } /**Once per year**/
              else if (schedType == 6) {
            
            String yearlyHour = request.getParameter("yearlyHour");
            String yearlyMin = request.getParameter("yearlyMin");
            String yearlyDate = request.getParameter("yearlyDate");
            String yearlyMonth = request.getParameter("yearlyMonth");
            
           if (yearlyHour == null){
               params.resp.prop.put("params", "yearlyHour");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyMin == null){
               params.resp.prop.put("params", "yearlyMin");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyDate == null){
               params.resp.prop.put("params", "yearlyDate");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }
            
           if (yearlyMonth == null){
               params.resp.prop.put("params", "yearlyMonth");
               params.resp.sendResponse(response, getResponseData(params.resp,5003));
               return toRet;
           }           
            
            schedMap.put("yearlyHour", yearlyHour);
           schedMap.put("yearlyMin", yearlyMin);
           schedMap.put("yearlyDate", yearlyDate);
           schedMap.put("yearlyMonth", yearlyMonth.split(","));

        }
        
        return true;
        
    }
     
     private boolean getDevices(APIRequestParams params, SecurityRequestWrapper request, HttpServletResponse response, Properties reqProps){
         JSONArray resultObj = new JSONArray();
         try{
              BufferedReader buff=null; 
              UploadedFileItem uploadedFileItem = request.getMultipartParameter("file");
              InputStream is = null;
              File f = null;

              if (uploadedFileItem != null) {
                  String uploadedFileName = uploadedFileItem.getFileName();

                  String fileExt = FilenameUtils.getExtension(uploadedFileName); 
                  // Only a .csv extension is accepted; a file with HTML content is refused.
                  if(!fileExt.equalsIgnoreCase("csv")){
                          params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
                          return false;
                  }
                  f = uploadedFileItem.getUploadedFile();

                  is = new FileInputStream(f);

                  if (is == null) {
                      params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.import.fileerror")));
                      return false;
                  }
                  
                  if(util.isHTMLContentPresent(new FileInputStream(f)))
                  {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
                    return false;
                  }
              }
              
              // Column indexes default to 0 for the address, 1 for the display name and 2 for the
              // type.
              int ipIndex=(String)reqProps.get("ipIndex")==null?0:Integer.parseInt((String)reqProps.get("ipIndex"));
              int displayIndex=(String)reqProps.get("displayIndex")==null?1:Integer.parseInt((String)reqProps.get("displayIndex"));
              int typeIndex=(String)reqProps.get("typeIndex")==null?2:Integer.parseInt((String)reqProps.get("typeIndex"));
              
              int index= 0;
              // With language 'ja' the configured CHAR_ENCODING is used; every other language
              // reads UTF-8.
              if(NmsUtil.language.equals("ja")) 
            	  buff = new BufferedReader(new InputStreamReader(is,NmsUtil.getParameter("CHAR_ENCODING"))); 
              else buff = new BufferedReader(new InputStreamReader(is,Charset.forName("UTF-8")));
              
              String line = "" ;
              // skip the header row
              buff.readLine();
              while ((line = buff.readLine()) != null)   
              {
            	  Map detailsMap =new HashMap(3);
            	  String[] csvArry=line.split(",");
            	  String ipAddress="",displayName="",deviceType="";
            	  
            	  // One column: it is the address. The display name repeats the address only when
            	  // displayIndex is 0, and the type is 'Unknown' only when typeIndex is 0.
            	  if(csvArry.length==1){
            		  ipAddress =csvArry[0] ;
            		  displayName = displayIndex==0?ipAddress:"";
            		  deviceType = typeIndex==0?"Unknown":"";
            	  }
            	  else if(csvArry.length==2){
            		  // Two columns: rows are skipped when the address index is 2 or more, and an
            		  // index above 1 leaves that field empty.
            		  if(ipIndex>=2)
            			  continue;
            		  ipAddress = csvArry[ipIndex];
            		  displayName = displayIndex<=1?csvArry[displayIndex]:"";
            		  deviceType = typeIndex<=1?csvArry[typeIndex]:"";
            	  }
            	  else{
            		  // Three or more columns read all three indexes directly; an index past the
            		  // row length throws and ends the whole read.
            		  ipAddress = csvArry[ipIndex];
            		  displayName = csvArry[displayIndex];
            		  deviceType = csvArry[typeIndex];
            	  }
            	  
            	  
            	  
            	  detailsMap.put("ipAddress", ipAddress);
            	  detailsMap.put("displayName", displayName);
            	  detailsMap.put("deviceType", deviceType);
            	  
            	  // Rows are stored at indexes 0, 1, 2 and so on, in file order.
            	  resultObj.put(index++, detailsMap);
              }
         }catch(Exception e){
        	 e.printStackTrace();
         }
         // Rows read before an error are still stored, and true is returned in that case too.
         reqProps.put("rangeDetails",resultObj.toString());
    	
    	return true;
    }
    
    private String getSingleDeviceIP(HttpServletRequest request){
    	String resultStr=request.getParameter("rangeDetails");
    	try{
    		String rangeDetails =request.getParameter("rangeDetails");
    		String[] rangeArr = rangeDetails.split(",");
    		
    		String fromIP =rangeArr[0].replaceAll("FromIP=", "");
    		// a value without a second part fails here and the raw value is returned
    		rangeArr[1].replaceAll("ToIP=", "");
    		
    		resultStr= fromIP ;
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	
    	return resultStr;
    	
    }

  private void addOpUtilsParamstoMap(String ipAddress,HttpServletRequest request){
    try{
      String deviceName = request.getParameter("deviceName");
      String groupName = request.getParameter("newgroupname");
      String selectedGroupName = request.getParameter("addGroupNameID"); 
      String snmpPingSweepEnable = request.getParameter("snmpPingSweepEnable");
      String sysDetails = request.getParameter("sysDetails");  
      String arpDetails = request.getParameter("arpDetails");
      String parentID = request.getParameter("parentID");
      HashMap paramsMap = new HashMap();
      // With ping sweep on, address and mask parameter names from constructParamList are sorted
      // separately and paired by position. Pairs with a blank side are skipped.
      if(snmpPingSweepEnable != null && Boolean.valueOf(snmpPingSweepEnable)){
          Vector subAdd = new Vector();
          Vector subMask = new Vector();

          SPMCsvModifyAction.constructParamList(subAdd,subMask,request);
          Object[] addressObject = subAdd.toArray();
          Object[] maskObject = subMask.toArray();
          Arrays.sort (maskObject);
          Arrays.sort (addressObject);
          HashMap pingSweepMap = new HashMap();
          for(int i=0;i<addressObject.length;i++){
              String givenIP = request.getParameter(addressObject[i].toString()).trim();
              String givenMask= request.getParameter(maskObject[i].toString()).trim();
              if(givenIP.length() > 0 && givenMask.length() > 0 ){
                  pingSweepMap.put(givenIP,givenMask);
              }
          }
          paramsMap.put("pingSweepMap",pingSweepMap);
      }
      paramsMap.put("selectedGroupName",selectedGroupName);
      // A new group name is sent only when no existing group was selected.
      if(selectedGroupName == null)
          paramsMap.put("newgroupname",groupName);
      paramsMap.put("snmpPingSweepEnable",snmpPingSweepEnable);
      paramsMap.put("deviceName",deviceName);
      paramsMap.put("sysDetails",sysDetails);
      paramsMap.put("arpDetails",arpDetails);
      paramsMap.put("parentID",parentID);
      // The parameters are registered for the switch address; any exception is logged and ignored.
      PluginUtil.addSwitchParams(ipAddress,paramsMap);
    }catch(Exception ex){
      OpManagerLogger.printLog(1,"Exception occurred in processRequestAndAddOpUtilsParams in RestAPIDiscoveryHandler.java ");
      ex.printStackTrace();
    }
  }

  public ManagedObject getManagedObject(String objName) {
    ManagedObject obj = null;
    TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    try {
      // Returns null when TopoAPI is unavailable, when the name is unknown, and when the lookup
      // throws.
      if (tApi != null) {
        obj = tApi.getByName(objName);
        if (obj == null) {
          return null;
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return obj;
  }
  
    public void addStorageDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition){
            params.resp.sendResponse(response, params.resp.getErrorResponse(5127, NmsUtil.GetString("webclient.opstor.manageDisable")));
            return;
        }
        String missingParams = "";
        // Missing names are concatenated without separators, e.g. 'ipAddressprovider'.
        ArrayList<String> parametersRequired = new ArrayList(Arrays.asList(new String[]{"ipAddress","deviceTemplateSelected","provider"}));
        for (int i = 0; i < parametersRequired.size(); i++) {
            if (request.getParameter(parametersRequired.get(i)) == null || request.getParameter(parametersRequired.get(i)).trim().equals("")) {
                missingParams += parametersRequired.get(i);
            }
        }
        if (missingParams.length() > 0) {
            params.resp.prop.put("params", missingParams);
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        Properties auditProps=new Properties();
        Properties userProps  = (Properties) APIThreadLocal.get();
        SANLicenseChecker license = SANLicenseChecker.getInstance();
        // enable the storage add-on when it is off and no storage module count is licensed
        if(!NmsUtil.isOPMPLUS && !license.isAddonEnabled() && LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15)==0) {
            license.enableStorageAddOn(request);
        }
        // SANDiscoveryUtil writes its own reply for 3002; other codes are rendered here, and
        // success hides the ALARM_ACTION5 prompt.
        int respCode = new SANDiscoveryUtil().addStorageDevice(params,request, auditProps);
        if(respCode!=3002){
            params.resp.sendResponse(response, getResponseData(params.resp,respCode));
        } else {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("ALARM_ACTION5");
        }
        // The audit entry gets the caller's name and address from the thread-local user data.
        auditProps.put("USERNAME",((Properties) userProps).getProperty("USERNAME"));
        auditProps.put("CLIENTADDRESS",((Properties) userProps).getProperty("clientAddress"));
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    
    private Map getDeviceDiscoveryDetails(String moName,String credentials){
        Map toRet = new HashMap();
        OpManagerObject opmObj = new OpManagerObject();
        try{
            opmObj = util.getMO(moName);
            String vendorName = OIDDataUtil.getInstance().getVendorName(moName);
            Map associatedCredential = util.getAssociatedCredentials(moName);
            toRet.put("credential", associatedCredential);
            toRet.put("vendorName", vendorName == null ? "Unknown":vendorName);
            toRet.put("moType", opmObj.getType());
            toRet.put("category", opmObj.getCategory());
            String sysOID = opmObj.getSysOID();
            toRet.put("sysOID", sysOID ==null ? "":sysOID);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return toRet;
    }

    
    


	
	public void updateDeviceDisplayName(APIRequestParams req, HttpServletRequest request,HttpServletResponse response) throws Exception {

		Properties userProps = (Properties) APIThreadLocal.get();

		String MOName = null;
		String selectedDevices = "";
		String type = "";
		String ipAddress = "";
		String displayName = "";
		Map<String, String> csvDevices = null;
		String devicesArray[] = null;
		type = request.getParameter("type");
		// type is required; a non-CSV request takes a comma list of at most 250 names.
		if (!type.equalsIgnoreCase("csv")) {
			selectedDevices = request.getParameter("selectedDevices");
			devicesArray = selectedDevices.split(",");
			if (devicesArray.length > 250) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.devicescountexceeds")));
				return;
			}
		}

		if (type.equalsIgnoreCase("csv")) {
			BufferedReader buff = null;
			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
			ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
			UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("file");
			InputStream istream = null;
			csvDevices = new HashMap<String, String>();

			File file = null;
			if (uploadedFileItem != null) {
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt = FilenameUtils.getExtension(uploadedFileName);

				if (!fileExt.equalsIgnoreCase("csv"))
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
					return ;					
				}
				file = uploadedFileItem.getUploadedFile();
			
				Path path = Paths.get(file.getPath());
				long lineCount = Files.lines(path).count();
				// The file may have at most 251 lines: one header plus 250 devices.
				if (lineCount > 251)
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.devicescountexceeds")));
					return;
				}		

				istream = new FileInputStream(file);

				if (istream == null) 
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
					return;
				}	

				if (util.isHTMLContentPresent(new FileInputStream(file)))
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
					return;		
				}
			}	

			// Fixed columns: address first, display name second.
			int ipIndex = 0, displayIndex = 1;

			if (NmsUtil.language.equals("ja")) {
				buff = new BufferedReader( new InputStreamReader(istream, NmsUtil.getParameter("CHAR_ENCODING")));
			} else {
				buff = new BufferedReader( new InputStreamReader(istream, Charset.forName("UTF-8")));
			}
			String line = "";
			buff.readLine();  // SKIP 1st LINE .. 
			while ((line = buff.readLine()) != null) 
			{
				String csvArry[] = line.split(",");
				// Only rows with exactly two columns are used; others are skipped.
				if (csvArry.length == 2 && ipIndex < 2) {
					ipAddress = csvArry[ipIndex].trim();
					displayName = (displayIndex <= 1) ? csvArry[displayIndex].trim(): "";
					if ( !(ipAddress == null || ipAddress.equals("")) && !(displayName == null || displayName.equals("")) )
					{
						// A row with HTML or script-event content in either field rejects the
						// whole upload with 5007.
						if (util.isHTMLContentPresent(displayName) || util.isJSEventExist(displayName) || util.isHTMLContentPresent(ipAddress) || util.isJSEventExist(ipAddress))
						{
							req.resp.prop.put("param1", "\\/:*?\"<>|%#&");
							req.resp.prop.put("param2", "ipAddress/displayName");	
							req.resp.sendResponse( response, getResponseData(req.resp, 5007));
							return ;
						}
						// A later row with the same address replaces an earlier one.
						csvDevices.put(ipAddress,displayName);
					}
					else 
					{
						OpManagerLogger.printLog(1, "UpdateDeviceDisplayName:: " + "IpAddress/DisplayName is null or empty : IpAddress: "+ipAddress+" ,DisplayName: "+displayName);
					}
				}
			}   
		}


		try { 

			// The update runs on its own thread; the reply only says it is in progress.
			DisplayNameUpdater displayNameUpdater = new DisplayNameUpdater(devicesArray, csvDevices, type);
			new Thread(displayNameUpdater).start(); 

		}catch(Exception e)
		{
			OpManagerLogger.printErr(1, "UpdateDeviceDisplayName:: " + "Error occured while trying to update display name for devices.",e );
		}

		req.resp.sendResponse( response, req.resp.generateResponse(NmsUtil.GetString("webclient.module.updateDeviceName.inProgress")));
	} 
	
	public void getInterfaceDiscoveryRuleProps(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map criteriaMap =  InterfaceDiscoveryUtil.getInstance().getIntfDiscCriteriaProps();
		req.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}
	
	
	public void startInterfaceDiscovery(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The intfRuleProps JSON becomes the rule properties. The shallow discovery entry is added
		// before discovery starts, and startIntfDiscovery writes the reply.
		Properties props = util.JSONObjectToMap(new JSONObject(request.getParameter("intfRuleProps")));
		
		InterfaceDiscoveryUtil.getInstance().addEntryForShallowIntfDiscovery();
		
		String customerID = request.getParameter("selCustomerID"); 
		
		if (customerID != null)
			props.put("customerID", customerID);
		
		InterfaceDiscoveryUtil.getInstance().startIntfDiscovery(props, req, response);
	}
	
	
	public void importInterfaces(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// MSP central and probe builds get 5050.
		if (! (NmsUtil.isMSPCentral || NmsUtil.isMSPProbe)) {
			String intfNames = request.getParameter("interfaceNames");
			DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
			ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
			// Invalid names end with a plain message body, existing interfaces with a 5000 error.
			boolean valid = shallowIntf.checkValidInterfaces(intfNames);
			if (valid == false) {
				req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.invalid")));
				return;
			} 
			List existIntf = shallowIntf.checkIfInterfaceExist(intfNames);
			if (existIntf.isEmpty() == false) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interface.exists")));
				return ;
			}

			// The count limit is checked before the import, and again after a failed one, to pick
			// the error text.
			if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
				return ;
			}
			boolean isImported = shallowIntf.addInterfaces(intfNames);

			if (isImported) {
				// Imported interfaces are removed from the shallow list.
				shallowIntf.removeFromShalloInterfaces(intfNames);
				req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.added")));
				return ;

			} else {
				if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
					return ;
				}  	
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interface.failed")));

				return ;
			}

		}
		req.resp.sendResponse(response,getResponseData(req.resp, 5050));
	}
	
	public void stopInterfaceDiscovery(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
		shallowIntf.stopShallowInterface();
		req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.stopped")));
		return;	
	}
	
	public void searchInterfacesDuringShallow(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String searchText = request.getParameter("searchTerm");
		// A missing search term gets a message body; isNumeric defaults to false.
		if (searchText == null) {
			req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.search.notempty")));
			return;
		} else {
			ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
			boolean isNumeric = Boolean.parseBoolean(request.getParameter("isNumeric"));
			req.resp.sendResponse(response, util.listToJSON(shallowIntf.searchInterfaces(searchText, isNumeric)));
			return;
		} 
	}
	
	
	public void deployAgent(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties auditProps = new Properties();
		// deployAgent's code is always rendered here, then the audit entry is written.
		int respCode = deployAgent(req, request, auditProps);
		req.resp.sendResponse(response, getResponseData(req.resp, respCode));
		AuditUtil.getInstance().auditEntry(auditProps);
	}
	
	private int deployAgent(APIRequestParams req , HttpServletRequest request, Properties auditProps) throws Exception
	{
		
		// LEVEL is set to 1 here and not changed anywhere else in this method.
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")+"");
		auditProps.put("LEVEL", 1);
		
		if (NmsUtil.isOPMStandardEdition) {
			return 5500;
		}
		
		if(NmsUtil.isOPMLiteEdition) {
			return 5800;
		}
		
		String deviceName = null;
		String userName = null;
		String passWord = null;
		deviceName = request.getParameter("deviceName");
		String proceedDeploy = request.getParameter("proceedDeploy");
		if ( !util.checkParameter( deviceName ) )
		{
			req.resp.prop.put( "params","deviceName");
			auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName") );
			return 5003;
		}
		else if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			req.resp.prop.put("param1", "<>");
			req.resp.prop.put("param2", "deviceName");
			return 5007;
		}
		else
		{		

			String credName= request.getParameter("credentialName");
			// Without a credential name, both username and password must be given.
			if(!util.checkParameter(credName)){
				userName=request.getParameter("username");
				passWord=request.getParameter("password");
				if(!util.checkParameter(userName)||!util.checkParameter(passWord)){
					req.resp.prop.put( "params","Credential");
					auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "Credential") );
					return 5003;
				}
			}
			deviceName = deviceName.trim();
			if (!OpmCommonUtil.getInstance().isIPValid(deviceName)) {
				auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), deviceName) );
				return 5121;
			}
			
			String dnsName = null;
			String displayName = null;
			String netmask = "255.255.255.0";
			String ipAddress = null;
			
			// proceedDeploy=true skips the stored-device lookup and just resolves the name.
			// Otherwise the stored address, DNS name and display name are used, each falling back
			// to the value before it.
			if (proceedDeploy != null && proceedDeploy.equalsIgnoreCase("true")) {
				
				try { 
					ipAddress = java.net.InetAddress.getByName(deviceName).getHostAddress();
				} catch(UnknownHostException uHE) {
					ipAddress = deviceName;	
				}
				
			} else {
				
				Properties deviceProps = (Properties)DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, deviceName);
				
				ipAddress = deviceProps.getProperty("ipAddress", deviceName);
				dnsName = deviceProps.getProperty("DeviceName", ipAddress);
				displayName = deviceProps.getProperty("DisplayName", dnsName);
				
			}

			// A network address is refused with 5122, as in addDevice.
			String networkIP = WatchUtil.getNetAddr(ipAddress, netmask);
			if(networkIP.equals(ipAddress))
			{
				auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkipnotallowed"), networkIP) );
				return 5122;
			}
			
			boolean isLocalHostDevice = new WindowsScriptExecuter().isResourceLocalHost(ipAddress);
			int resultCode = 0;
			// The pre-check runs only on a first attempt. 5051 leads to a license count check;
			// 8101, 8103, and 8102 for non-local hosts stop with that code.
			if(proceedDeploy == null) {
				resultCode = DiscoverySettingsApi.getHandle().deployAgentPreCheck(dnsName, ipAddress, displayName);
				if (resultCode == 5051) {
					if (!DiscoverySettingsApi.getHandle().checkLicenseCnt()) {
						Properties resultProp = DiscoverySettingsApi.getHandle().getLicenseExceedErrorMsg();
						String resStrMsg = resultProp.get("resultMsg").toString().trim();
						auditProps.put( "DESCRIPTION" , resStrMsg );
						req.resp.prop.put("resultMsg", resStrMsg);
						return 5274;
					}
				} else if (resultCode == 8101 || (!isLocalHostDevice && resultCode == 8102) || resultCode == 8103) {
					auditProps.put( "DESCRIPTION" , com.calvodex.opmanager.agent.AgentRemInstaller.getErrorMsgForErrorCode(resultCode) );
					return resultCode;
				} 
			}
			
			// A stored credential replaces any username and password from the request.
			if(credName!=null){
				DataObject credDO = new CredentialTest().getWmiCredentialDetails(credName);
				if(credDO!=null){
					userName=(String)credDO.getFirstValue("CommonCredential","USERNAME");
					passWord=(String)credDO.getFirstValue("CommonCredential","PASSWORD");	
				}
			}
			
			if (isLocalHostDevice) {
				ipAddress = "localhost";
			}
			
			int retCode=AgentUtil.getInstance().initDeployAgent(ipAddress, userName.trim(), passWord);
			// 8104 becomes 8112 when the pre-check gave 8112 or the host is local, and
			// getResponseData sends 8112 as a success body.
			if ((resultCode == 8112 || isLocalHostDevice) && retCode == 8104) {
				retCode = 8112;
			}
			auditProps.put( "DESCRIPTION" , com.calvodex.opmanager.agent.AgentRemInstaller.getErrorMsgForErrorCode(retCode) );
			return retCode;
		}
	}
	
	public void addSDNDevice(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String deviceName = "";
		String credName = "";
		String childCredentialName = "";
		
		Properties auditProps = new Properties();
		// These audit fields are written only on success.
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
		
		deviceName = request.getParameter("deviceName");

		if (!util.checkParameter(deviceName)) 
		{
			req.resp.prop.put("params", "deviceName");


			req.resp.sendResponse(response,getResponseData(req.resp, 5003));
		
		}  else if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			req.resp.prop.put("param1", "<>");
			req.resp.prop.put("param2", "deviceName");

			req.resp.sendResponse(response,getResponseData(req.resp, 5007));
		
		} else {
			credName = request.getParameter("credentialName");
			childCredentialName = request.getParameter("childCredentialName");
			if ( ! util.checkParameter(credName)) 
			{ 
				req.resp.prop.put("params", "credentialName");
				req.resp.sendResponse(response,getResponseData(req.resp, 5003));
				
			} else if (util.isHTMLContentPresent(credName) || util.isValidDeviceName(credName)) {
				req.resp.prop.put("param1", "<>");
				req.resp.prop.put("param2", "credentialName");

				req.resp.sendResponse(response,getResponseData(req.resp, 5007));
				

			} else if (util.isHTMLContentPresent(childCredentialName) || util.isValidDeviceName(childCredentialName)){
				req.resp.prop.put("param1", "<>");
				req.resp.prop.put("param2", "childCredentialName");

				req.resp.sendResponse(response,getResponseData(req.resp, 5007));
				
			} else {
				Properties discProps = new Properties();
				Properties respProps = null;
				discProps.setProperty("discoveryType", "discovery");
				// ACI discovery is run for the device with both credentials.
				respProps = (Properties)ACIDiscoveryHandler.getInstance().discoverACI(deviceName, credName, childCredentialName, discProps);
				if(respProps != null) {
					String message = respProps.getProperty("message");
					// On success, the audit entry is written, the ADD_CISCO_ACI prompt is hidden
					// if it is showing, and the device map is sent.
					if ("success".equals(message)) 
					{
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
						auditProps.put("LEVEL", 3);
						AuditUtil.getInstance().auditEntry(auditProps);
						MessageProvider msgProvider = MessageProvider.getInstance();
						if(msgProvider.getStatusForAction("ADD_CISCO_ACI")) {
							msgProvider.hideMessageForAction("ADD_CISCO_ACI");
						}
						APIDBUtil.getInstance().updateMETrackFeatureDetails("ACI");
						req.resp.prop.put("deviceMap", respProps.get("deviceMap"));			
						req.resp.addDeviceResponse(req, request, req.response);


					} else 
					{
						String errorMsg = (String) respProps.get("error");
						// errorCode must be present as an Integer on failure.
						int errorCode = (Integer)respProps.get("errorCode");
						OpManagerLogger.printLog(1, "ADD SDN : Failed with Error message : " + errorMsg + " >>> and Error Code ::: " + errorCode + " for the device ::: " + deviceName);
						// A duplicate is reported as a JSON error with the handler's code and the
						// existing ACI name.
						if ("device_already_exists".equals(errorMsg)) 
						{
							Map tempMap = new HashMap();
							Map returnMap = new HashMap();
							tempMap.put("code",  errorCode);
							tempMap.put("deviceName",  respProps.get("aciMOName"));
							tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
							returnMap.put("error", tempMap);
							req.resp.sendResponse(req.response,util.mapToJSON(returnMap));

						} else {
							// Other failures use the handler's code with getResponseData.
							req.resp.prop.put("deviceName", deviceName);
							req.resp.sendResponse(response,getResponseData(req.resp, errorCode));
							
						}
					}
				}
			}
		}
	}
	
	
	
}
