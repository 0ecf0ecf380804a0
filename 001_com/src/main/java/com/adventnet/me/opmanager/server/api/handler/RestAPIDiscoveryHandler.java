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

public class RestAPIDiscoveryHandler extends DefaultAPIHandler{
    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
    public static String[] searchTypes = {"DEVICE","INTERFACE","ALERT","URL","NOTE"};

    public void addDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	Properties auditProps = new Properties();
        int respCode = addDevice(params, request, auditProps);

        String addDeviceType = request.getParameter("addDeviceType");
        boolean isUCS = false;
        if(addDeviceType != null) {
        	isUCS = addDeviceType.equalsIgnoreCase("UCS");
        }
        if(respCode != 3002 && request.getParameter("isOpUSPM") == null && (respCode != 5123 || isUCS))
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    	AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    public void addWLCDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Properties auditProps = new Properties();
        int respCode = addWLCDevice(params, request, auditProps);
        if (respCode != 3002 && respCode != 5123) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        AuditUtil.getInstance().auditEntry(auditProps);

        String deviceName = request.getParameter("deviceName");
        if(deviceName != null){
            WLCAPIUtil.getInstance().removeWLCFromCache(deviceName);
        }
    }

    public void addIPMIDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	Properties auditProps = new Properties();
    	int respCode = addIPMIDevice(params, request, auditProps);
        if(respCode != 3002)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    public void deleteDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        int respCode = deleteDevice(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }
    
    public void deleteBusinessView(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        int respCode = deleteBusinessView(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void removeDeviceFromBV(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        int respCode = removeDeviceFromBV(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void addDeviceToGMap(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        int respCode = addDeviceToGMap(params, request);
        if (respCode == 3004) {
            MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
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
        int respCode = addDeviceToNProfile(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void getAllWanMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = getWanMetrics(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getAllVoipMetrics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = getVoipMetrics(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp,respCode));
        }
    }

    public void discoverVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if(NmsUtil.isOPMLiteEdition){
            params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null && !deviceName.isEmpty()){
            String [] deviceList = deviceName.split(",");
            List moList = VlanUtil.getInstance().getManagedObjects(Arrays.asList(deviceList));
            if(moList.isEmpty()){
                params.resp.prop.put("param", "deviceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            else{
                if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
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
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }

    public void deleteVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String vlanName = request.getParameter("vlanName");
        if(vlanName != null && !vlanName.isEmpty()){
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
		request.setAttribute("monitorType", "wan");
		List viewList = IPSLAUtil.getInstance().getAllMonitorsList(request);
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
        if (devicesList == null || devicesList.isEmpty()) {
            params.resp.prop.put("params", "devicesList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if(isCustomer){
            devicesList = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), devicesList);
            if(devicesList.isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
        int respCode = startdiscoverInterface(params, request, response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /**
     * Interface rediscovery for a single device.
     */
    public void reDiscoverInterfaces(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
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
            if (isCustomer && devicesList != null) {
                devicesList = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), devicesList);
            }
            new InterfaceDiscovery().startIntfDiscovery(devicesList, new IntfFilterObject(intftypes, adminStates, operStates));
            return 3013;
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return 3014;
        }
    }

    private int reDiscoverInterfaces(APIRequestParams params,HttpServletRequest request)
    {
        String deviceName =  request.getParameter("deviceName");

        if(deviceName == null)
        {
            params.resp.prop.put("params", "deviceName");
            return 5003;
        }

        try
        {
            if(NmsUtil.leeEnabled)
            {
                DiscoveryAPI.println("Rediscovery Interface API called for :: " + deviceName);
                new InterfaceDiscovery().startIntfDiscovery(deviceName, (IntfFilterObject)null);
            }
            else
            {
                new ReDiscoverIntfAPI(deviceName).doRediscover();
            }
            return 3013;
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return 3014;
        }
    }

    public void getAllInterfacesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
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
            intfMap = new ReDiscoverIntfAPI(deviceName).getAllInterfacesFromDevice(intfList);
            params.resp.sendResponse(response, util.listToJSON(intfList));
        }
        catch(Exception x)
        {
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

        String jsonData = request.getParameter("jsonData");
        Map jsonProp = util.JSONObjectToMap(new JSONObject(jsonData));

        boolean isExceeded = new ReDiscoverIntfAPI(deviceName).addIntfDetails(jsonProp);
        
        if(isExceeded) {
        	String msg = MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.intf.count.exceeded"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
		}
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
        int respCode = addLayer2Mapping(params,request,response);
        List<Map> layer2Maps = Layer2DBHandler.getInstance().getAllLayer2Configuration();
		if (NmsUtil.isTOPOMAPPER && respCode == 0 && layer2Maps.size() ==1) {
			APIUtil.getInstance().addLayer2WidgetInDashboard(request.getParameter("mapName"));
		}			
        if(respCode == 0){
            MessageProvider.getInstance().hideMessageForAction("ADD_LAYER2MAP_ACTION");
        }
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void editLayer2Configuration(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = editLayer2Mapping(params,request,response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }
	
    public void deleteLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = deleteLayer2Mapping(params,request,response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void discoverLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = discoverLayer2Mapping(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getDiscoveredLayer2Map(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = getDiscoveredLayer2Mapping(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getLayer2Configuration(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = getL2Configuration(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void discoverLayer2Devices(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
        int respCode = discoverL2Devices(params,request,response);
        if(respCode != 0)
        {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }
}
