package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

    private int deleteBusinessView(APIRequestParams params , HttpServletRequest request) throws Exception{
         Properties userProps = (Properties) APIThreadLocal.get();
         boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
         boolean isCustomer = (Boolean) userProps.get("isCustomer");
         String bvName = request.getParameter("bvName");
         if (bvName == null) {
            params.resp.prop.put("params", "bvName");
            return 5003;
         } else if (bvName.equals("")) {
            params.resp.prop.put("params", "bvName");
            return 5006;
         } 

         String bvLabel = "";
         String[] bvNames = bvName.split(",");
         Vector<String> mapNames = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMapNames();

         for (String bv : bvNames) {
             String temp = bv + "_bview.netmap";
             Properties mapProperties = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMap(temp).getProperties();
             String tempBvLabel = mapProperties.getProperty("label");
             bvLabel += tempBvLabel + ',';
             if (mapNames.contains(temp)) {
                 Properties reqProps = new Properties();
                 reqProps.setProperty("nodeName", temp);
                 RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
                 BusinessViewUtil.businessViewVsShortcut.remove(bv + "_bv");
                 BusinessViewUtil.getInstance().updateBVStatus(bv + "_bv");
             }
         }
         if (bvLabel.length() > 0) {
            bvLabel = bvLabel.substring(0, bvLabel.length() - 1);
         }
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
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();
        if (!mapNames.contains(bvName)) {
            params.resp.prop.put("bvName", bvName);
            return 5131;
        }
        List nonMoList = MODBUtil.getInstance().getNonMoList(Arrays.asList(deviceName.split(",")));
        if (nonMoList != null && nonMoList.size() > 0) {
            OpManagerLogger.printLog(4, "removeDeviceFromBV api ::: The following devices were not present in OpManager ::: " + nonMoList);
            params.resp.prop.put("param", "deviceName");
            return 5009;
        }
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
        Properties userProps = (Properties) APIThreadLocal.get();
         boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");
         if (!isUserAuthorized){
             return 5050;
         }
        boolean fromLicensePage = Boolean.parseBoolean(request.getParameter("isLicense"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        String userId = userProps.getProperty("USERID");
        String userName = userProps.getProperty("USERNAME");
        String deviceName = request.getParameter("deviceName");
        String devicesToBeDeleted;
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");
        if (deviceName == null || deviceName.equals("")) {
            params.resp.prop.put("params", "deviceName");
            return 5003;
        }
        DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
        if(dataObj.isEmpty()){
			
			params.resp.prop.put("deviceName", deviceName);
			return 5051;
		}
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if (isCustomer) {
            deviceName = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), deviceName);
            if ("".equals(deviceName)) {
                return 5050;
            }
        }
        Long[] ncmRsidArr = null;
        ArrayList moidList = null;
        if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
            moidList = getMoidListNcmCategory(deviceName);
        }

        try{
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
            boolean isVirtualDeviceExists = true; boolean isExternalObjectExists=true;
            String[] deviceList = deviceName.split(",");
            if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
                ncmRsidArr = RESTApiQueryUtil.getInstance().getRsidArrFromMoidList(moidList);
            }
            // more than 10 devices: delete the plain ones in one bulk call
            if (deviceList.length > 10) {
                DiscoveryAPI.println("********************Bulk deletion for devices is triggered********************");
                devicesToBeDeleted=deviceName;
                List<String> list = new ArrayList<>(Arrays.asList(deviceList));
                List<String> virtualDevices = MODBUtil.getInstance().getVirtualDeviceNames(list);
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
                    if (resp != 1) {
                        OpManagerLogger.printLog(1,"Delete Device failed: deviceName: " + devicesToBeDeleted);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), devicesToBeDeleted));
                        auditProps.put("LEVEL", 1);
                        return 5111;
                    }
                    int deleteDeviceCount= deviceList.length;
                    OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), deleteDeviceCount);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"), devicesToBeDeleted));
                    auditProps.put("LEVEL", 3);
                    SPMUtil.deleteSwitchFromOpUtils(devicesToBeDeleted);
                    if (request.getParameter("diskCount") != null) {
                        int diskCount = Integer.parseInt(request.getParameter("diskCount"));
                        OpManagerUtil.getInstance().setStorageInSession(request.getSession(), diskCount);
                    }
                }
            }
            if(isVirtualDeviceExists || isExternalObjectExists) {
                DiscoveryAPI.println("Delete Device invoked for the devices: "+ deviceName);
                DiscoveryAPI.println("********************Deleting devices one by one********************");
                DiscoverySettingsApi.getHandle();
                int errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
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
       auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), deviceName));
       auditProps.put("LEVEL", 1);
       e.printStackTrace();
       return 5111;
    }finally {
		auditProps.put("USERNAME", userName);
 	 auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
        AuditUtil.getInstance().auditEntry(auditProps);
      }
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
        ManagedObject mObj = getManagedObject(deviceName);
        if (mObj == null) {
            params.resp.prop.put("deviceName", deviceName);
            return 5051;
        }
        if (BusinessViewDBUtil.getInstance().isDevExistsinGMap(deviceName)) {
            resp.prop.put("deviceName", deviceName);
            return 5141;
        }
        MapSymbol msymbol = new MapSymbol(deviceName); //identifier as objectName
        msymbol.setLatitude(new Double(latitude));
        msymbol.setLongitude(new Double(longitude));
        msymbol.setObjName(deviceName);
        msymbol.setLabel(mObj.getDisplayName());
        msymbol.setStatus(mObj.getStatus());

        MapSessionBean bean = MapFE.getMapSession();
        DataObject dO = dbUtil.getAPIKeyDOForKey(request.getParameter("apiKey"));
    	Object userObject = dO.getFirstValue("ApiKeyToUserMap", "USERID");
        Long userId = (Long)userObject;
        if (bean.addSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())) {
    		return 3004;
    	} else {
    		return 5142;
    	}
    }
}
