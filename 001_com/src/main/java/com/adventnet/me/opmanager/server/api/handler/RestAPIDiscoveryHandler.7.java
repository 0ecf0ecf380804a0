package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapAPI;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;
import com.calvodex.opmanager.server.layer2.Layer2DiscoveryHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler{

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
        // The map name must not exist yet. An existing name returns 5184 and echoes the name back
        // to the client.
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        if (mapId != -1) {
            params.resp.prop.put("mapName", mapName);
            return 5184;
        }
        // Only the literal value "on" sets a flag, as a checkbox would send it. Any other value,
        // or an absent parameter, means false.
        boolean autoDependencyFlag = "on".equals(autoDependency);
        boolean autoDiscoveryFlag = "on".equals(autoDiscovery);
        // The interval defaults to "5" when absent. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException out of this method.
        scheduleInterval = scheduleInterval != null ? scheduleInterval : "5";
        String[] defaultSubnetMaskArray = {"255", "255", "255", "0"};
        String subnetMask = defaultSubnetMaskArray[0] + "." + defaultSubnetMaskArray[1] + "." + defaultSubnetMaskArray[2] + "." + defaultSubnetMaskArray[3];

        // The set removes duplicate credential names. The split does not trim the parts, so "a, b"
        // yields "a" and " b".
        Set<String> credSet = new HashSet<>();
        String[] credArr = credNameArr.split(",");
        List<String> credList = Arrays.asList(credArr);
        credSet.addAll(credList);

        int resp = Layer2DiscoveryHandler.getInstance().addLayer2Map(mapName.trim(), seedDevice.trim(), Integer.parseInt(scheduleInterval), startAddr, endAddr, subnetMask, discoveryProtocols, credSet, autoDependencyFlag, autoDiscoveryFlag);
        if (resp == -1) {
            return 5188;
        }
        // With discoverNow=true, the result code of the discovery chain is returned instead of
        // 3015.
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
        // Existence is checked before the seed device, so an unknown map reports 5183 even when
        // seedDevice is missing too.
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
        // When no credentials are given, an empty set is passed on. Start address, end address,
        // mask, protocols and interval are passed through unchecked and may be null.
        if (credNameArr != null && !credNameArr.trim().isEmpty()) {
            String[] credArr = credNameArr.split(",");
            List<String> credList = Arrays.asList(credArr);
            credSet.addAll(credList);
        }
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
            // mapName may hold several comma separated names. Every name is resolved before
            // anything is deleted. If any name is unknown, nothing is deleted and 5183 is
            // returned.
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
                // This drops the trailing comma. Unknown maps "a" and "b" are reported as "a,b".
                notExist = notExist.substring(0,notExist.length()-1);
                params.resp.prop.put("mapName", notExist);
                return 5183;
            }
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
        Layer2DiscoveryHandler.getInstance().discoverLayer2Map(mapName);
        return getDiscoveredLayer2Mapping(params, request, response);
    }

    private int getDiscoveredLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mapName = request.getParameter("mapName");
        String seedDevice = request.getParameter("seedDevice");
        // Only the exact string "true" enables these options. Anything else, including "TRUE",
        // leaves them false.
        boolean isUpdate = "true".equals(request.getParameter("isUpdate")) ? Boolean.TRUE : Boolean.FALSE;
        boolean updateProps = "true".equals(request.getParameter("updateLayoutProps")) ? Boolean.TRUE : Boolean.FALSE;
        if (seedDevice == null) {
            long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
            seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);
        }
        if (mapName == null || mapName.trim().equals("")){
            params.resp.prop.put("params", "mapName");
            return 5003;
        }
        String layOut = request.getParameter("layOut");
        // A missing layout is accepted and passed on as null. Any value outside the three named
        // layouts returns 5009.
        if (layOut == null || layOut.equals("RadialTree") || layOut.equals("BalloonTree") || layOut.equals("NodeLink")) {
            Map respMap = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapName, layOut, false, isUpdate, updateProps);
            if(respMap == null || respMap.isEmpty()) {
                // An empty result for a map whose seed equals Layer2DiscoveryHandler.credFail is
                // reported as a credential failure (5242). Any other empty result returns 5187.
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
        Map l2Config = Layer2Util.getInstance().getCompleteL2Configuration(mapName);
        params.resp.sendResponse(response, util.mapToJSON(l2Config));
        return 0;
    }

    private int discoverL2Devices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // The Lite edition refuses this call with 5800 before any parameter is read.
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
        // Device names are split on commas without trimming. The fixed-size list from
        // Arrays.asList is handed on as is.
        String[] deviceNameArr = deviceNames.split(",");
        List<String> deviceNameList = Arrays.asList(deviceNameArr);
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
        discoverExternalObjects(deviceNameList);
        return 0;
    }

    public void discoverExternalObjects(final List<String> deviceList) throws Exception{
        // Discovery runs on its own thread, so the API call returns 0 as soon as the thread
        // starts, not when discovery ends. Any failure inside is only logged and never reaches the
        // client.
        Thread externalNodeDiscoveryThread = new Thread() {
            @Override
            public void run() {
                startExternalNodeDiscovery(deviceList);
            }
        };
        externalNodeDiscoveryThread.start();
    }

    private void startExternalNodeDiscovery(List<String> deviceList) {
        // The same mask is passed for both mask arguments of startDiscovery.
        String netMask = "255.255.255.0";
        Map externalInterfaces = new HashMap();
        try {
            // Credentials, MOID mappings and IP addresses are all collected while the devices
            // still exist, because the next steps delete their managed objects.
            String credArray[] = CredentialsUtil.getInstance().getAssociatedCredentials(deviceList);
            Map<String, Map> moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(deviceList);
            OpManagerDBUtil.getInstance();
            List devIPList = OpManagerDBUtil.getIPAddressListForDevices(deviceList);
            DiscoveryUtil.getInstance().deleteExternalObjectMO(deviceList);
            // The external MOID mappings are read before the managed objects are deleted and
            // written back after discovery, so they survive the rediscovery of the same devices.
            // Moving the fetch after the delete would lose them.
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
        boolean visioExport = Layer2Util.getInstance().exportToVisio(mapName,response,request);
        // A false result from the export is reported as code 5000 with the "mapping not exist"
        // message.
        if (!visioExport) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.layer2.mapping.notexist")));
        }
    }

    public void insertLayer2SampleData(APIRequestParams params,HttpServletRequest request, HttpServletResponse response)
                                                                                                throws Exception {
        String mapName = request.getParameter("mapName");
        String numberOfLevels = request.getParameter("numberOfLevels");
        String numberOfNodesPerParent = request.getParameter("numberOfNodesPerParent");

        // Unlike the other handlers, the name is not trimmed here, so a blank name passes this
        // check.
        if ((mapName == null) || (mapName.isEmpty())) {
            params.resp.prop.put("params", "mapName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));

            return;
        }

        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);

        // Sample data may only go into a new map name. An existing name returns 5184.
        if (mapId != -1) {
            params.resp.prop.put("mapName", mapName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5184));

            return;
        }

        // isNumber is checked before Integer.parseInt, so parseInt is only reached with values
        // that APIUtil accepts as numbers.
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

        // Levels are capped at 7 and nodes per parent at 5, which bounds how much data
        // simulateAndInsert generates.
        if (levels > 7) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfLevels should be less than or equal to 7")));
            return;
        }

        int nodesPerParent = Integer.parseInt(numberOfNodesPerParent);

        if (nodesPerParent > 5) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfNodesPerParent should be less than or equal to 5")));
            return;
        }

        boolean isDone = Layer2Util.getInstance().simulateAndInsert(mapName, levels, nodesPerParent);

        if (isDone) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("Data successfully simulated for ::::" + mapName)));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("Error while simulating data for ::::" + mapName)));
        }
    }

    public void deleteInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties userProps = (Properties) APIThreadLocal.get();
        // The authorization flag is read from the thread-local user properties and unboxed. It is
        // checked before any parameter.
        boolean isUserAuthorized=(Boolean) userProps.get("isUserAuthorized");
        if(!isUserAuthorized){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5050));
            return;
        }

        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String interfaceName = request.getParameter("name");
        Properties criteria = null;
        // An absent name returns 5003 and an empty name returns 5006.
        if (interfaceName == null){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        } else if("".equals(interfaceName)){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response,getResponseData(params.resp,5006));
            return;
        }
        String [] interfaces = interfaceName.split(",");
        // Every interface in the comma separated list must pass the authorization check, or 5050
        // is returned and nothing is deleted.
        if(!APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces)){
            params.resp.sendResponse(response, getResponseData(params.resp,5050));
            return;
        }
        try {
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            // Operator 8 matches the NAME column against the whole array. The request goes ahead
            // when at least one name matches.
            sqi.setCriteria(new Criteria(new Column("ManagedObject","NAME"),interfaces,8));
            DataObject dobj=DataAccess.get(sqi);
            if(dobj.isEmpty()){
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response,getResponseData(params.resp,5009));
                return;
            }

            criteria = new Properties();

            // In this mode the whole comma separated string is handed to deleteObjects as one
            // "name" criterion. Otherwise each interface is deleted one by one.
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
                boolean isManaged = interfaceToDelete.getManaged();
                String parentNode = ((SnmpInterface) interfaceToDelete).getParentNode();
                // The interface counts are decremented only for managed interfaces. The parent
                // node is read before deleteObject, while the object is still present.
                if (isManaged) {
                    InterfaceHandlingDBUtil.decrementIntfCount();
                    InterfaceHandlingDBUtil.decrementDevIntfCount(parentNode);
                }
                topoAPI.deleteObject(interfaceToDelete, false, false);
                SnmpInterface interfaceToBeDeleted = (SnmpInterface) interfaceToDelete;

                // Each deletion is recorded in the deleted interfaces table with the reason
                // "RemovedByUser", together with the interface's index, parent, description, speed
                // and address.
                InterfaceHandlingDBUtil.getInstance().addToDeletedInterfacesTable(interfaceToBeDeleted.getIfIndex(), interfaceName, interfaceToBeDeleted.getParentNode(), interfaceToDelete.getDisplayName(),
                        interfaceToBeDeleted.getIfDescr(), interfaceToBeDeleted.getIfSpeed(), interfaceToBeDeleted.getIpAddress(), interfaceToBeDeleted.getIsSubInterface(), "RemovedByUser");
                DiscoveryAPI.println("Interface Deleted: Interface Name: " + interfaceToDelete.getName() + ", Display Name: " + interfaceToDelete.getDisplayName());
                TrapAPI tApi = (TrapAPI) NmsUtil.getAPI("TrapAPI");
                // Traps are then enabled for the removed interface name.
                tApi.enableTrapsForNodes(new String[]{interfaceName });
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void getIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("deviceName");
        // An absent deviceName returns 5003 and an empty one returns 5006.
        if(nameOfTheMO == null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp,5003));
            return;
        } else if("".equals(nameOfTheMO)){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp,5006));
            return;
        }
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
        // Operator 0 matches rows whose MOID equals the device's MOID.
        DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), 0));
        // With no IPMI row, ipmiIP is sent as an empty string. Otherwise only the first row's
        // IPADDRESS is used.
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
        params.resp.sendResponse(response, util.propertiesToJson(prop));
    }

}
