/*
 * Manages the OpManager topology side of Meraki devices and controllers. Starting advance
 * monitoring builds and saves a managed object, records the flag in MerakiDeviceDetails, applies
 * the device template, starts client or port discovery and plots the device on the Google map.
 * Stopping it deletes the object, clears the flag and removes the map symbol. Device data comes
 * from MerakiDiscoveryDBUtil and live Meraki REST calls through MerakiAPIExecutor, and every
 * instance method shares the static TopoAPI handle that the lazily built singleton sets up.
 * Controller deletion cascades to its networks, monitored devices, network rows and credential
 * profile, and rediscovery refreshes controller or device data from the API.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMSPorts;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiOrganization;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIErrorResponse;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * This class consists of util methods related to
 * TopoObject creation for Meraki Devices
 * 
 */
public class MerakiTopoUtil {

    /**
     * The single shared instance, null until the first getInstance call builds it.
     */
    private static MerakiTopoUtil merakiTopoUtil = null;
    /**
     * Static handle filled in by the private constructor, so it is set once the singleton exists;
     * instance methods use it to look up, add and delete topology objects.
     */
    private static TopoAPI topoAPI = null;

    /**
     * Synchronized so that concurrent first calls build only one instance and look up the TopoAPI
     * handle only once.
     */
    public static synchronized MerakiTopoUtil getInstance(){

        if(merakiTopoUtil == null ){
            merakiTopoUtil = new MerakiTopoUtil();
        }
        return merakiTopoUtil;
    }

    private MerakiTopoUtil()
    {
        // The handle is fetched by name from the NmsUtil API registry and cast to TopoAPI.
        topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Enables ("start") or disables ("stop") advance
     * monitoring for a Meraki Device in OpManager
     *
     * @throws Exception
     */
    public boolean updateDeviceAdvanceMonitoring(String deviceName, String action, Long userId) throws Exception {

        // Any action other than "start" or "stop" falls through to false. A null action throws
        // inside the try and is caught, so it also returns false, as does any exception from the
        // two helpers.
        try
        {
            if (action.equals("start"))
            {
                return addOpmObjectForDevice(deviceName, userId);
            }
            else if (action.equals("stop"))
            {
                return deleteOpmObjectForDevice(deviceName, userId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method deletes the OpManagerObject of a Meraki device
     * and removes the device from the Google Map.
     */
    public boolean deleteOpmObjectForDevice(String deviceName, Long userId)
    {
        // Stays false if TopoAPI refuses the removal or throws before reporting.
        boolean objDeleted = false;

        try
        {
            // The device object and its sub-elements are removed by name before anything else, so
            // the flag and map are touched only once the object is gone.
            objDeleted = topoAPI.deleteObjectAndSubElements(deviceName);
            if(objDeleted){
				// updateDeviceMonitoring throws a RuntimeException when no MerakiDeviceDetails row
				// exists; that is caught below, so the method returns false even though the
				// topology object was already deleted.
				updateDeviceMonitoring(deviceName, false);
				//remove the meraki device from the map
				MapSessionBean bean = MapFE.getMapSession();
				// The symbol is removed from the per-user "Google_Map.netmap" map; the result is
				// only logged and does not change the return value. A null userId throws here and
				// leads to false.
				if(bean.deleteSymbol(userId.toString(), "Google_Map.netmap", deviceName)){
					OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.deleteOpmObjectForDevice :: Device : "+deviceName+" removed from Google Map",4);
				}else{
					OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.deleteOpmObjectForDevice :: Device : "+deviceName+" failed to remove from Google Map",4);
				}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // True only when TopoAPI deleted the object and no later step threw.
        if (!objDeleted)
        {
            return false;
        }
        return true;
    }

    /**
     * This method creates a managed object for Meraki devices
     * and returns the same.
     */
    public ManagedObject createAndSaveOpmObject(String deviceName, Properties props, String templateName)
    {
        boolean objAdded = false;
        // Built outside the try so the catch block can still log the object's name.
        OpManagerObject opmObj = new OpManagerObject();
        try
        {
            opmObj.setName(deviceName);
            opmObj.setDisplayName(props.getProperty("displayName"));
            // The caller's props is mutated: type is "MerakiDevice" while the object is configured
            // and is replaced by the template name at the end, so the caller sees the template
            // name afterwards. addOpmObjectForDevice passes a copy for this reason.
            props.setProperty("type", "MerakiDevice");
            Properties moProps = new Properties();
            // Base properties are set first and the caller's device properties are applied after
            // them.
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            opmObj.setProperties(moProps);
            opmObj.setProperties(props);
            opmObj.setType(templateName);
            opmObj.setIsContainer(false);
            opmObj.setIsRouter(false);
            opmObj.setIsSNMP(false);
            // Category comes from the MODEL prefix; a model with no known prefix gives a null
            // category, and a missing MODEL throws, which the catch turns into null.
            opmObj.setCategory(getDeviceCategory(props.getProperty("MODEL")));
            opmObj.setSysOID(templateName);
            opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            opmObj.setClassname("OpManagerObject");
            opmObj.setDnsName(opmObj.getIpAddress());
            props.setProperty("type", templateName);

            // Managed object details are persisted first to obtain the moID; a null ID aborts
            // before the topology add, so the object is never added to TopoAPI without one.
            Long moID = MODBUtil.getInstance().addMODetails(opmObj);

            if(moID == null){
            	OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.createAndSaveOpmObject :: MOID is null for device - "+deviceName,1);
            	return null;
            }
            opmObj.setMoID(moID);
            //copy the controller's credentials to the device object
            try{
            	// Credentials are copied from the controller object named by CONTROLLERMONAME. Any
            	// failure here, such as a missing controller or a failed cast, is only printed,
            	// and the device is still added without them.
            	TopoObject ctrlrTopoObject = (TopoObject)topoAPI.getByName(props.getProperty("CONTROLLERMONAME"));
            	opmObj.setCommunity(ctrlrTopoObject.getCommunity());
            	opmObj.setUserName(ctrlrTopoObject.getUserName());
            	opmObj.setContextName(ctrlrTopoObject.getContextName());
            	opmObj.setVersion(ctrlrTopoObject.getVersion());
            }catch(Exception e){
            	e.printStackTrace();
            }

            // A false result is logged and null is returned; the details saved by addMODetails are
            // not removed here.
            objAdded = topoAPI.addObject(opmObj);
            
            if(!objAdded)
            {
            	OpManagerLogger.WIRELESS_OUT.fail("MerakiTopoUtil.createAndSaveOpmObject :: Device MO not saved : "+opmObj.getName(), new RuntimeException("Device ManagedObject not saved"));
            	return null;
            }
            else
            {
            	OpManagerDBUtil.getInstance().addDefaultInterface(deviceName, opmObj.getIpAddress(), "255.255.255.0");
            }
        }
        catch (Exception e)
        {
        	// Every exception is turned into null, and callers treat null as "not created".
        	OpManagerLogger.WIRELESS_ERR.fail("MerakiTopoUtil.createAndSaveOpmObject :: Exception while saving Meraki Device managedobject for  "+opmObj.getName(), e);
            e.printStackTrace();
            return null;
        }
        return opmObj;
    }

    private void updateDeviceMonitoring(String deviceName, boolean enabled) throws DataAccessException {

        // Reads the MerakiDeviceDetails rows whose DEVICEMONAME matches deviceName; getRow then
        // takes the first such row.
        Criteria deviceCri = new Criteria(new Column("MerakiDeviceDetails", "DEVICEMONAME"), deviceName, 0);
        DataObject dObj = DataAccess.get((String) "MerakiDeviceDetails", (Criteria) deviceCri);
        Row dRow = dObj.getRow("MerakiDeviceDetails");
        if (dRow != null)
        {
            // The flag is written through updateDataObject, which swallows write failures, so this
            // method returns normally even if the update fails.
            dRow.set("ADVANCEMONITORING", enabled);
            dObj.updateRow(dRow);
            updateDataObject(dObj);
        }
        else
        {
        	OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.enableDeviceMonitoring :: Device not available",1);
            // A missing row is raised as an unchecked exception, so callers such as
            // handleMODeletion see it unless they catch it.
            throw new RuntimeException("No Meraki Device object found");
        }
    }

    /**
     * This method will return the template name for the device model
     */
    public String getTemplateName(String model)
    {
        // Matches on the two-letter model prefix, case-sensitively. For example, "MS220-8P" gives
        // "Meraki MS Series", while "ms220" or "Z3" give null, which addOpmObjectForDevice treats
        // as an unsupported device. model must not be null.
        if (model.startsWith("MX"))
        {
            return "Meraki MX Series";
        }
        else if (model.startsWith("MS"))
        {
            return "Meraki MS Series";
        }
        else if (model.startsWith("MV"))
        {
            return "Meraki MV Series";
        }
        else if (model.startsWith("MG"))
        {
            return "Meraki MG Series";
        }
        else if (model.startsWith("MR"))
        {
            return "Meraki MR Series";
        }
        return null;
    }

    public String getDeviceCategory(String model)
    {
        // Uses the same prefixes as getTemplateName; for example, "MX64" gives "MerakiSecurity".
        // handleMODeletion checks these same category strings to recognise device objects, so the
        // two lists must stay in step.
        if (model.startsWith("MX"))
        {
            return "MerakiSecurity";
        }
        else if (model.startsWith("MS"))
        {
            return "MerakiSwitch";
        }
        else if(model.startsWith("MV"))
        {
            return "MerakiVision";
        }
        else if(model.startsWith("MG"))
        {
            return "MerakiCellularGateway";
        }
        else if(model.startsWith("MR"))
        {
            return "MerakiRadio";
        }
        return null;
    }

    private void applyDeviceTemplate(String deviceName, String deviceTemplateName)
    {
        ApplyDeviceType adt = null;
        long typeid = 0;
        Element elem = null;
        try
        {
            adt = new ApplyDeviceType();
            // Resolves the template ID by name, loads that template's package content as an XML
            // element, and applies it to the device. Failures are only printed, so a template
            // problem never fails the caller.
            typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
            elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
            adt.applyDeviceType(deviceName, elem);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateDataObject(DataObject dObj)
    {
        try
        {
            // A clone goes to DataAccess.update, while the original DataObject is what
            // MonitorNotifier forwards when the server role is 2. Exceptions are printed, not
            // rethrown.
            DataAccess.update((DataObject) dObj.clone());
            if (NmsUtil.getServerRole() == 2)
            {
                MonitorNotifier.sendData((DataObject) dObj, 318, 1, 2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void handleMODeletion(ManagedObject mo) throws Exception
    {
        // Objects that are not OpManagerObject instances are ignored, and so are categories that
        // are neither a controller nor a Meraki device.
        if (mo instanceof OpManagerObject)
        {
            String moName = mo.getName();
            String category = ((OpManagerObject) mo).getCategory();
            if (category.equals("MerakiController"))
            {
                // Names are collected before anything is deleted, because the list is built from
                // the controller's network list and its monitored-device rows. The order is
                // managed objects, then network rows, then the credential profile.
                String[] moToDelete = getMerakiNwAndDevices(moName);
                // The credential profile name comes from the display name; for example, display
                // name "Branch" gives "MerakiAPI-Branch".
                String credProfileName = "MerakiAPI-"+mo.getDisplayName();

                new DeleteDevices().delete(moToDelete);
                deleteBasedOnCriteria(new Criteria(new Column("MerakiCtrlrNetworkDetails", "CONTROLLERMONAME"), moName, 0));
                // Deleted directly through DataAccess, without forwarding through MonitorNotifier;
                // any exception propagates to the caller.
                DataAccess.delete(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credProfileName, 0));
                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.handleMODeletion :: Meraki Dependent Tables deleted successfully",1);
            }
            else if (category.equals("MerakiRadio") || category.equals("MerakiSwitch") || category.equals("MerakiVision") || category.equals("MerakiSecurity") || category.equals("MerakiCellularGateway"))
            {
                // For device objects only the advance monitoring flag is cleared; a missing
                // details row makes updateDeviceMonitoring throw out of this method.
                updateDeviceMonitoring(moName, false);
                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.handleMODeletion :: Adavnce Monitoring updated for Meraki Device - "+moName,4);
            }
        }
    }

    private void deleteBasedOnCriteria(Criteria criteria)
    {
        try
        {
            // Deletes locally, then forwards the same criteria when the server role is 2; errors
            // are printed, not rethrown.
            DataAccess.delete((Criteria) criteria);
            if (NmsUtil.getServerRole() == 2)
            {
                MonitorNotifier.sendDeleteCriteria((Criteria) criteria, 318, 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * This method is used to add the Meraki Device to the Google Map and
     * the device will be plotted based on the coordinates
     * fetched from Meraki.
     *
     * @throws Exception
     */
    public void addMerakiDeviceToGMap(String deviceName, Properties devProps, ManagedObject mObj, Long userId) throws Exception
    {
        // Coordinates are fetched live from the API by controller and serial number; when the API
        // returns an error, this method returns quietly and the device is not plotted.
        MerakiDevice dev = getMerakiDeviceDetails(devProps.getProperty("CONTROLLERMONAME"), devProps.getProperty("SERIALNUMBER"));
        if(dev == null)
        {
            return;
        }
        // The symbol is keyed by the device name, labelled with the object's display name, and
        // carries the object's current status.
        MapSymbol msymbol = new MapSymbol(deviceName);
        msymbol.setLatitude(dev.getLattitude());
        msymbol.setLongitude(dev.getLongitude());
        msymbol.setObjName(deviceName);
        msymbol.setLabel(mObj.getDisplayName());
        msymbol.setStatus(mObj.getStatus());
        MapSessionBean bean = MapFE.getMapSession();
        // The addSymbol result is only logged; userId must not be null.
        if(bean.addSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())){
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.addMerakiDeviceToGMap :: Device : "+deviceName+" added to Google Map",4);
        }else{
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.addMerakiDeviceToGMap :: Device : "+deviceName+" failed to add in Google Map",4);
        }
    }
    
    public String[] getMerakiNwAndDevices(String controllerName) throws Exception{
    	List<String> moList = new ArrayList<String>();
    	// Network names are the keys of the controller's network map; a null or empty map adds
    	// nothing.
    	Map nwMap = MerakiAPIUtil.getInstance().getMerakiNetworkList(controllerName, null, null);
        if(nwMap != null && !nwMap.isEmpty()){
            moList.addAll(new ArrayList(nwMap.keySet()));
        }
        // Only devices with advance monitoring on are included. For example, 2 networks and 3
        // monitored devices give an array of 5 with the networks first; duplicates are not
        // removed.
        List devices = getMonitoredMerakiDevice(controllerName);
        if(devices != null && !devices.isEmpty()){
        	moList.addAll(devices);
        }
        // Presized array so toArray fills it in place.
        String[] toDelete = new String[moList.size()];
        toDelete = moList.toArray(toDelete);
        return toDelete;
    }
    
    /**
     * This method fetches the port details of a Meraki MS device
     * and stores them.
     * 
     * @throws Exception
     */
    public void startPortDiscovery(String controllerName, String deviceName, String serialNumber) throws Exception
    {
    	Map<String, String> urlBlockParams = new HashMap<String, String>();
    	// The serial number fills the URL placeholder, and the API key is looked up for the
    	// controller.
    	urlBlockParams.put("serialNumber", serialNumber);
		MerakiAPIObject devicePortsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_MS_PORTS, MerakiDiscoveryDBUtil.getInstance().getControllerAPIKey(controllerName), urlBlockParams);
		Map<String, Object> response  = MerakiAPIExecutor.executeAPI(devicePortsAPI);
		// The parsed port list is stored under the device's managed object name.
		List<MerakiMSPorts> portsList = MerakiMSPorts.parseResonse(response);
		MerakiDiscoveryDBUtil.getInstance().addPortDetails(deviceName, portsList);
    }
    
    /**
     * This method fetches the details of a Meraki Device.
     * 
     * @throws Exception
     */
    public MerakiDevice getMerakiDeviceDetails(String controllerName, String serialNumber) throws Exception
    {
    	Map<String, String> urlBlockParams = new HashMap<String, String>();
    	urlBlockParams.put("serialNumber", serialNumber);
		MerakiAPIObject deviceAPI = new MerakiAPIObject(MerakiAPINames.FETCH_DEVICE_DETAILS, MerakiDiscoveryDBUtil.getInstance().getControllerAPIKey(controllerName), urlBlockParams);
		Map<String, Object> response  = MerakiAPIExecutor.executeAPI(deviceAPI);
		
		// The executor returns a map keyed by the API's enum name; an error object under that key
		// is logged and turned into null, which callers treat as "no details".
		if(response.get(MerakiAPINames.FETCH_DEVICE_DETAILS.name()) instanceof MerakiAPIErrorResponse){
			MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse) response.get(MerakiAPINames.FETCH_DEVICE_DETAILS.name());
			OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.getMerakiDeviceDetails :: Unable to fetch Meraki Device Coordinates - "+errorResponse.getErrorMessage(),4);
			return null;
		}
		
		// Only the first parsed device is returned.
		return (MerakiDevice) MerakiDevice.parseResonse(response).get(0);
    }
    
    
	public List<String> getMonitoredMerakiDevice(String controllerName) throws DataAccessException{
		
		List<String> devices = new ArrayList<String>();
		// Two criteria are combined with and: the controller name, and ADVANCEMONITORING matched
		// against "true". The result is an empty list when nothing matches, never null.
		DataObject dObj = DataAccess.get((String) "MerakiDeviceDetails", (Criteria)new Criteria(new Column("MerakiDeviceDetails", "CONTROLLERMONAME"), controllerName, 0).and(new Criteria(new Column("MerakiDeviceDetails", "ADVANCEMONITORING"), "true", 0)));
        Iterator<Row> itr = dObj.getRows("MerakiDeviceDetails");
        while(itr.hasNext()){
        	Row row = itr.next();
        	devices.add((String)row.get("DEVICEMONAME"));
        }
		return devices;
	}
	
	public boolean rediscoverMerakiController(OpManagerObject obj) throws Exception{
		
		String moName = obj.getName();
        // Controller details and the API key come back in one DataObject; a null result, a missing
        // controller row or a missing key row each return false.
        DataObject ctrlrDO = MerakiDiscoveryDBUtil.getInstance().getControllerDetailsWithAPIKey(moName);
        if(ctrlrDO == null)
        {
            return false;
        }
        Row ctrlrRow = ctrlrDO.getRow("MerakiControllerDetails");
        if(ctrlrRow == null)
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: Meraki Controller details not available for device - "+moName,1);
            return false;
        }
        Row apiKeyRow = ctrlrDO.getRow("RESTAPIKEYAUTH");
        if(apiKeyRow == null)
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: RESTAPI Key not available for controller - "+moName,1);
            return false;
        }
        
        //Fetch controller information from Meraki
        Map<String, String> urlBlockParams = new HashMap<String, String>();
        // The stored organisation ID is the only URL parameter for the organisation fetch.
        urlBlockParams.put("orgId", (String)ctrlrRow.get("CONTROLLERORGID"));
        String apiKey = (String) apiKeyRow.get("APIKEY");
        // The stored API key is encrypted; it is decrypted with the module-specific key for
        // CREDENTIAL_RESTAPIKEYAUTH before it is used.
        String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
		apiKey = ITOMSecurityUtil.getInstance().decryptWithKey(key, apiKey);
        MerakiAPIObject fetchOrgsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_ORGANIZATION, apiKey, urlBlockParams);
        Map<String, Object> response  = MerakiAPIExecutor.executeAPI(fetchOrgsAPI);
        
        // An error response stops rediscovery before the topology object is changed.
        if(response.get(MerakiAPINames.FETCH_ORGANIZATION.name()) instanceof MerakiAPIErrorResponse){
    		MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse) response.get(MerakiAPINames.FETCH_ORGANIZATION.name());
    		OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.rediscoverMerakiController :: Fetch organization failed for device - "+moName+". Error: "+errorResponse,1);
    		return false;
        }
        
        // The first parsed organisation supplies the host name, name, ID and dashboard URL.
        MerakiOrganization merakiOrg = (MerakiOrganization) MerakiOrganization.parseResonse(response).get(0);
        if (merakiOrg == null)
        {
            OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.rediscoverMerakiController : "+moName+"- No Meraki organizations available for the given API key", 1);
            return false;
        }
        
        //Updating the Topo Object
        MerakiController ctrlrObj = (MerakiController) obj;
        ctrlrObj.setDnsName(merakiOrg.getHostName());
        ctrlrObj.setDisplayName(merakiOrg.getOrgName());
        ctrlrObj.setControllerOrgID(merakiOrg.getOrgID());
        ctrlrObj.setDashboardUrl(merakiOrg.getOrgDashBoardUrl());
        // This local handle shadows the static field and is fetched the same way.
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (topoAPI.updateObject(ctrlrObj))
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: Managedobject updated successfully for device - "+moName, 4);
        	// Network discovery starts only after the topology update succeeds; a failed update
        	// returns false without discovery.
        	MerakiNetworkDiscoveryThread.initDiscovery(moName);
            return true;
        }
        return false;
	}
	
	public boolean rediscoverMerakiDevice(OpManagerObject obj) throws Exception{
		
		String deviceMOName = obj.getName();
		MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
        // Device properties come from the database; CONTROLLERMONAME selects both the API key and
        // the controller used for the API call.
        Properties deviceProps = dbUtil.getDeviceDetails(deviceMOName);
        String merakiAPIKey = dbUtil.getControllerAPIKey(deviceProps.getProperty("CONTROLLERMONAME"));
        // This checks that the controller has a key before any API call is made;
        // getMerakiDeviceDetails looks the key up again itself.
        if(merakiAPIKey == null)
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiDevice :: RESTAPI Key not available for device - "+deviceMOName,1);
            return false;
        }
        
        MerakiDevice merakiDevice = getMerakiDeviceDetails(deviceProps.getProperty("CONTROLLERMONAME"), deviceProps.getProperty("SERIALNUMBER"));
        if(merakiDevice == null)
        {
            return false;
        }
        
        // The database is updated from the fresh API data before any follow-up discovery runs.
        dbUtil.updateDeviceDetails(deviceMOName, merakiDevice, null);
        // MR models get client discovery and MS models get port discovery; every other model gets
        // neither.
        if (merakiDevice.getModel().startsWith("MR")){
        	scheduleClientDiscovery(deviceProps.getProperty("CONTROLLERMONAME"), deviceProps);
    	}else if (merakiDevice.getModel().startsWith("MS")){
    		startPortDiscovery(deviceProps.getProperty("CONTROLLERMONAME"), deviceMOName, merakiDevice.getSerialNumber());
    	}
        
        // The map is updated for the current API user; the updateSymbol result is only logged, and
        // the method returns true either way.
        Long userId = APIUtil.getInstance().getUserId();
        MapSymbol msymbol = new MapSymbol(deviceMOName);
        msymbol.setLatitude(merakiDevice.getLattitude());
        msymbol.setLongitude(merakiDevice.getLongitude());
        msymbol.setObjName(deviceMOName);
        msymbol.setLabel(obj.getDisplayName());
        msymbol.setStatus(obj.getStatus());
        MapSessionBean bean = MapFE.getMapSession();
        if(bean.updateSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())){
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.rediscoverMerakiDevice :: Device : "+deviceMOName+" details updated in Google Map",4);
        }else{
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.rediscoverMerakiDevice :: Device : "+deviceMOName+" failed to update in Google Map",4);
        }
		return true;
	}
	
	/**
     * This method will be used to add OpManagerObject for the Meraki Device.
     */
    public boolean addOpmObjectForDevice(String deviceName, Long userId)
    {
        Properties devDetails = MerakiDiscoveryDBUtil.getInstance().getDeviceDetails(deviceName);
        if (devDetails == null)
        {
            OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Unable to fetch Meraki Device Details "+deviceName, 1);
            return false;
        }
        
        String model = devDetails.getProperty("MODEL");
        // License checks depend on the model: MX and MS count against the discovery license count,
        // while MV, MG and MR use the module count check with code 16, which the log names as the
        // access point count. Other prefixes skip both checks and later fail at template lookup.
        if (model.startsWith("MX") || model.startsWith("MS"))
        {
            DiscoverySettingsApi discApi = DiscoverySettingsApi.getHandle();
            if (!discApi.checkLicenseCnt())
            {
                Properties prop = discApi.getLicenseExceedErrorMsg();
                OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : License Count exceeded : "+prop.getProperty("resultMsg"), 1);
                return false;
            }
        }
        else if (model.startsWith("MV") || model.startsWith("MG") || model.startsWith("MR")) {
            if (LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
                OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : [Wireless Monitoring] NumberOfAccessPoints count exceeded.", 1);
                return false;
            }
        }
        String ipAddress = devDetails.getProperty("ipAddress");
        // An existing topology object with the same IP stops the add.
        boolean isTopoObjPresent = DiscoverySettingsApi.getHandle().checkIP(ipAddress);
        if (isTopoObjPresent)
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : "+ipAddress +" is already added as OpmanagerObject", 1);
        	return false;
        }
        // Devices already flagged are rejected, so repeated "start" calls do not create duplicate
        // objects.
        if(Boolean.valueOf(devDetails.getProperty("ADVANCEMONITORING")))
        {
        	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Advance Monitoring is already enabled for "+ipAddress, 1);
        	return false;
        }
        
        // A copy is passed on, because createAndSaveOpmObject rewrites "type" in it, while
        // devDetails is still read afterwards.
        Properties props = new Properties();
        props.putAll(devDetails);

        String templateName = getTemplateName(devDetails.getProperty("MODEL"));
        
        if (templateName == null)
        {
            OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Unable to fetch template for device "+deviceName, 1);
            return false;
        }

        try
        {
            // DiscoveryUtil's static rule sets are refreshed from LogicalGroupUtil before the
            // object is created.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
            
            ManagedObject moObj = createAndSaveOpmObject(deviceName, props, templateName);
            
            if(moObj != null){
            	// After a successful create the order is: flag, template, type-specific discovery,
            	// map. A null moObj skips all of these steps.
            	updateDeviceMonitoring(deviceName, true);
            	
            	applyDeviceTemplate(deviceName, templateName);
            	
            	// MR devices get client discovery scheduled and MS devices get their ports fetched
            	// immediately; an exception from either step ends in false from the catch below.
            	if (devDetails.getProperty("MODEL").startsWith("MR")){
                	scheduleClientDiscovery(devDetails.getProperty("CONTROLLERMONAME"), devDetails);
    	    	}else if (devDetails.getProperty("MODEL").startsWith("MS")){
    	    		startPortDiscovery(devDetails.getProperty("CONTROLLERMONAME"), deviceName, devDetails.getProperty("SERIALNUMBER"));
    	    	}
            	
            	addMerakiDeviceToGMap(deviceName, devDetails, moObj, userId);
            }
            
            return true;
            
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            return false;
        }
    }
    
    private void scheduleClientDiscovery(String controllerMOName, Properties deviceProps)
    {
    	try
        {
            // A one-device list is handed to a new client discovery thread and scheduled to run
            // now. A BadInitializeException is only printed; other exceptions propagate to the
            // caller.
            MerakiDiscoveryScheduler discoveryScheduler = MerakiDiscoveryScheduler.getInstance();
            List<Properties> deviceList = new ArrayList<Properties>();
            deviceList.add(deviceProps);
            MerakiClientDiscoveryThread discoveryThread = new MerakiClientDiscoveryThread(controllerMOName, deviceList);
            discoveryScheduler.scheduleNow(discoveryThread);
        }
        catch (BadInitializeException e) {
            e.printStackTrace();
        }
    }
}
