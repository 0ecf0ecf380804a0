package com.calvodex.opmanager.vservers.util;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers for adding and updating managed objects for virtual entities, and for the
 * category rules that decide which objects may stand in for virtual devices.
 */
public class VIEntityUtil {

    public static final String VM_PROPS_TABLE = "VMProperties";
    public static final String VI_ENTITY_TABLE = "VIEntityMOMap";
    public static final String VI_PD_POLICYNAME = "VMMonitor";
    public static final String UNKNOWN_TYPE = "Unknown";
    /**
     * Fetched lazily on first use in discoverDevice and kept for later calls.
     */
    private static TopoAPI topoAPI = null;

    public static final String[] UNIT_SIZE = {"Bytes", "KB", "MB", "GB", "TB"};
    public static final String[] UNIT_BIT_RATE = {"kbps", "mbps", "gbps", "tbps"};
    public static final String[] UNIT_BYTE_RATE = {"KBps", "MBps", "GBps", "TBps"};
    public static final String[] UNIT_CYCLE_RATE = {"Hz", "KHz", "MHz", "GHz", "THz"};

    public static Properties vmcomprop = null;
    /**
     * Debug logging is on only when the out logger level is 4 or higher; this is read once when
     * the class loads.
     */
    public static final boolean IS_DEBUG_LOG_MODE = (OpManagerLogger.OpManagerOutLogger.m_level >= 4) ? Boolean.TRUE : Boolean.FALSE;

    public static HashMap<String, String> hyperVHostType = new HashMap<String, String>();

    public static void initializeOnServerStart() {
        try {
            getHyperVHostType();
            // Thresholds and the event monitor task are set up on every server role except role 1;
            // the Hyper-V host types are loaded on all roles.
            if (NmsUtil.getServerRole() != 1) {
                VIThresholdUtil.loadVIThresholds();
                VIEventUtil.scheduleVIEventMonitorTask();
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception]  Problem in initializing VMware modules !!! ", ex);
        }
    }

    /**
     * Discovers the given device, or finds it when it is already present, and updates its
     * display name, category and type from updateProps.
     *
     * @param deviceName  device name, falls back to ipAddress when blank
     * @param ipAddress   device IP address
     * @param credentials credentials used for discovery
     * @param netMask     net mask, "255.255.255.0" when blank
     * @param updateProps optional settings (isVIDiscovery, devicesToDiscover, category, isInventoryMap,
     *                    entityType, parentId, displayName, type, osType)
     * @return Map(moID, message, result, alreadyExist, name, dnsname)
     */
    public static Map discoverDevice(String deviceName, String ipAddress, String[] credentials,
                                     String netMask, Map updateProps) {

        Map deviceProp = new HashMap(5);
        String moIDLabel = "moID";
        String messageLabel = "message";
        String resultLabel = "result";

        // -4 marks "no managed object"; it stays in the result unless the device passes the
        // category check further down.
        long deviceMOID = -4L;
        deviceProp.put(moIDLabel, deviceMOID);
        String resultMsg = "failed";
        boolean isDeviceDiscovered = Boolean.FALSE;

        // A blank name falls back to the IP address; when both are blank the call returns at once
        // with result false.
        if (isNullOrBlank(deviceName)) {
            if (isNullOrBlank(ipAddress)) {
                resultMsg = "Device name is blank";
                deviceProp.put(messageLabel, resultMsg);
                deviceProp.put(resultLabel, isDeviceDiscovered);
                return deviceProp;
            }
            deviceName = ipAddress;
        }

        long sTime = System.currentTimeMillis();

        Boolean isVIDiscovery = false;
        if (updateProps != null) {
            isVIDiscovery = (Boolean) updateProps.get("isVIDiscovery");
        }
        String resolvedIP = deviceName;
        // During VI discovery only names listed in devicesToDiscover are resolved. Any other name
        // is kept as it is and then has to pass the IP check below on its own.
        if (isVIDiscovery != null && isVIDiscovery) {
            List resolvedDevices = (List) updateProps.get("devicesToDiscover");
            if (resolvedDevices != null && resolvedDevices.contains(deviceName)) {
                resolvedIP = WatchUtil.getIP(deviceName);
            }
        } else {
            resolvedIP = WatchUtil.getIP(deviceName);
        }
        // If the resolved name is not a valid IP, the given ipAddress is used as both name and
        // address. Only when both fail does the call stop with the "not exist" message.
        if (!VIDiscoveryUtil.isValidIPAddress(resolvedIP, Boolean.TRUE)){
            if (!VIDiscoveryUtil.isValidIPAddress(ipAddress, Boolean.TRUE)) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: IP Address does not exist : " + ipAddress + " : device : " + deviceName, null);
                resultMsg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
                deviceProp.put(messageLabel, resultMsg);
                deviceProp.put(resultLabel, isDeviceDiscovered);
                return deviceProp;
            }
            deviceName = ipAddress;
        } else {
            ipAddress = resolvedIP;
        }

        DiscoveryStatusHolder.getInstance();
        String addedMOName = null;
        deviceProp.put("alreadyExist", Boolean.FALSE);
        // The device-exists lookup runs only when checkIP accepts the address. If the lookup
        // throws, the error is only logged and the code goes on to a fresh discovery.
        if (DiscoverySettingsApi.getHandle().checkIP(ipAddress)) {
            try {
                //Check whether a device with this IP address already exists
                Map<String, String> valuesMap = checkDevicePresentInOPM(ipAddress);
                addedMOName = valuesMap.get("moName");
                // A hit without a managed object name means leftover rows for this IP, so the call
                // stops rather than adding the device again.
                if (isNullOrBlank(addedMOName)) {
                    OpManagerLogger.printErr(1,
                            "[vimonitor.exception] discoverDevice: stale entries are there for the device IP : " + ipAddress + " : device : " + deviceName, null);
                    resultMsg = valuesMap.get("message");
                    // Any message from the lookup is replaced by "stray entries"; the lookup's own
                    // message is passed through only when it is null.
                    if(resultMsg != null) {
                        resultMsg = "stray entries";
                    }
                    deviceProp.put(messageLabel, resultMsg);
                    deviceProp.put(resultLabel, isDeviceDiscovered);
                    return deviceProp;
                }
                isDeviceDiscovered = Boolean.TRUE;
                deviceProp.put("alreadyExist", Boolean.TRUE);
                resultMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");

            } catch (Exception ex) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Error occured on checking device presence in DB using IP : "
                                + ipAddress + " : device : " + deviceName, ex);
            }
        }

        String newCategory = null;
        if (updateProps != null) {
            newCategory = (String) updateProps.get("category");
        }
        if (!isDeviceDiscovered) {
            try {
                // Nmap discovery runs only for non-VI calls. For a VI call that was not already
                // found, isDeviceDiscovered stays false and the call returns at the check below.
                if (isVIDiscovery == null || !isVIDiscovery) {
                    Discovery disc = new Discovery();
                    if (isNullOrBlank(netMask)) {
                        netMask = "255.255.255.0";
                    }
                    HashMap masterMap = disc.performNmapDiscoveryForADevice(deviceName, netMask, credentials);
                    if (masterMap != null && !masterMap.isEmpty()) {
            
                        long rangeID = disc.getNetworkID();
                        Properties resProp = null;
                        if (!isNullOrBlank(newCategory) && newCategory.equals("VirtualDevice")) {
                            resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credentials, rangeID, "VirtualDevice");
                        } else {
                            resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credentials, rangeID);
                        }
                        if (resProp != null && !resProp.isEmpty()) {
                            resultMsg = resProp.getProperty("result");
                            // Both "success" and "Node already exists in the database" from
                            // addDevice count as discovered; each is mapped to its own localized
                            // message.
                            if (!isNullOrBlank(resultMsg) && (resultMsg.contains("success") || resultMsg.contains("Node already exists in the database"))) {
                                if (resultMsg.contains("success")) {
                                    resultMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.newdevice");
                                } else if (resultMsg.contains("Node already exists in the database")) {
                                    resultMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
                                }
                                isDeviceDiscovered = Boolean.TRUE;
                            }
                        }
                    }
                }
            } catch (UnknownHostException uEx) {
                resultMsg = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Error occured while adding the device : " + deviceName, ex);
            }
            if (!isDeviceDiscovered) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Device add failed : " + deviceName + " : status :  " + resultMsg, null);
                deviceProp.put(messageLabel, resultMsg);
                deviceProp.put(resultLabel, isDeviceDiscovered);
                return deviceProp;
            }
        }
        String domain = NetWatchUtil.getDomainName(ipAddress);
        // addedMOName is already set when the device was found by IP; otherwise it is built from
        // the full DNS name plus the domain.
        if (addedMOName == null) {
            addedMOName = NetWatchUtil.getRealName(getFullDNSName(deviceName), domain);
        }
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }

        OpManagerObject newOpmObj = null;
        try {
            // checkOut locks the object. Every path that obtains it must reach topoAPI.unlock,
            // which is why the returns below unlock first.
            newOpmObj = (OpManagerObject) topoAPI.checkOut(addedMOName, 5);
        } catch (Exception ex) {
            //Exception while fetching MO Object
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception] discoverDevice: Exception occured to fetch MO for device : " + deviceName + " : searched MO name : " + addedMOName, ex);
        }

        if (newOpmObj == null) {
            //Couldn't find MO
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception] discoverDevice: Couldn't find MO for device : " + deviceName + " : searched MO name : " + addedMOName, null);
            // Second try: the managed object may have been named by IP address rather than by DNS
            // name.
            addedMOName = NetWatchUtil.getRealName(ipAddress, domain);
            try {
                newOpmObj = (OpManagerObject) topoAPI.checkOut(addedMOName, 5);
            } catch (Exception ex) {
                //Exception while fetching MO Object
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Exception occured to fetch MO for device : " + deviceName + " : searched MO name : " + addedMOName, ex);
            }
            if (newOpmObj == null) {
                //Couldn't find MO
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Couldn't find MO for device : " + deviceName + " : searched MO name : " + addedMOName, null);
                deviceProp.put(messageLabel, resultMsg);
                deviceProp.put(resultLabel, Boolean.FALSE);
                return deviceProp;
            }
        }

        boolean hostMapRestriction = Boolean.FALSE;
        String mappingType = null;
        if (updateProps != null) {
            mappingType = (String) updateProps.get("isInventoryMap");
            //Check whether the device may be mapped to the given parent entity
            String objType = newOpmObj.getType();
            String entityType = (String) updateProps.get("entityType");
            String parentId = (String) updateProps.get("parentId");
            if ("VMMapping".equals(mappingType) || "HostMapping".equals(mappingType)) {
                // For VM or host mapping, a missing moID in the reply means the mapping is
                // refused. The result becomes false, and the object is unlocked before returning.
                Map rsltMap = checkRestrictionForDeviceToBeMapped(newOpmObj.getMoID(), parentId, entityType, objType);
                Long moidForMap = (Long) rsltMap.get("moID");
                if (moidForMap == null) {
                    String rsltMsg = (String) rsltMap.get("message");
                    isDeviceDiscovered = Boolean.FALSE;
                    // An empty or missing refusal message is replaced by the generic mapping error
                    // text.
                    if (rsltMsg == null || "".equals(rsltMsg)) {
                        rsltMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.mapping.error");
                    }
                    deviceProp.put(messageLabel, rsltMsg);
                    deviceProp.put(resultLabel, isDeviceDiscovered);
                }
                if ("HostMapping".equals(mappingType)) {
                    hostMapRestriction = Boolean.TRUE;
                }
            }
            // Reached only after a mapping refusal, because isDeviceDiscovered is true at this
            // point on every other path.
            if (!isDeviceDiscovered) {
                try {
                    topoAPI.unlock(newOpmObj);
                } catch (Exception exp) {
                    OpManagerLogger.printErr(1,
                            "[vimonitor.exception] discoverDevice: Error occured on unlocking obj : " + newOpmObj.getName(), exp);
                    deviceProp.put(resultLabel, isDeviceDiscovered);
                    return deviceProp;
                }
                deviceProp.put(resultLabel, isDeviceDiscovered);
                return deviceProp;
            }
        }
        String osType = null;
        try {
            String category = newOpmObj.getCategory();
            String parentCategory = CategoryHandler.getInstance().getParentCategory(category).trim();
            // The host-mapping restriction applies only to domain controllers. For any other
            // parent category the restriction is dropped, so the update goes ahead.
            if (hostMapRestriction && !parentCategory.equals("DomainController")) {
                hostMapRestriction = Boolean.FALSE;
            }
            // Only objects whose parent category is Server, Desktop, DomainController or
            // VirtualDevice get an moID and updates. Anything else is reported as "Device
            // discovered as a <category>" with result false.
            if (getAllowedCategoryChanges().contains(parentCategory) && !hostMapRestriction) {
                deviceMOID = newOpmObj.getMoID();
                String moType = newOpmObj.getType();
                deviceProp.put(moIDLabel, deviceMOID);
                deviceProp.put("name", newOpmObj.getName());
                deviceProp.put("dnsname", newOpmObj.getDnsName());
                // An object still in the "Unknown" category that is being mapped is moved to
                // VirtualDevice, overriding any category passed in.
                if("Unknown".equals(category) && !isNullOrBlank(mappingType)) {
                    newCategory = "VirtualDevice";
                }
                if (updateProps != null && !updateProps.isEmpty()) {
                    String displayName = (String) updateProps.get("displayName");
                    if (!isNullOrBlank(displayName)) {
                        newOpmObj.setDisplayName(displayName);
                    }
                    // Domain controllers keep their category; only the display name and type may
                    // change for them.
                    if (!isNullOrBlank(newCategory) && !"DomainController".equals(parentCategory)) {
                        newOpmObj.setCategory(newCategory);
                    }
                    String type = (String) updateProps.get("type");
                    if (!isNullOrBlank(type)) {
                        newOpmObj.setType(type);
                        if("ESXServer".equals(type)) {
                            // ESXServer objects get the VMware vendor ID, or -1 when that vendor
                            // is not found.
                            Long vendorID = DevicePackageHandler.getInstance().getVendorID("VMware");
                            if(vendorID == null){
                                vendorID = -1L;
                            }
                            newOpmObj.setVendorID(vendorID);
                        }
                    }
                    topoAPI.updateObject(newOpmObj, Boolean.FALSE, Boolean.TRUE);
                    // osType is applied only when the type was "Unknown" before this update. It is
                    // applied after the unlock, through applyMOType.
                    if(UNKNOWN_TYPE.equalsIgnoreCase(moType)) {
                        osType = (String) updateProps.get("osType");
                    }
                }
            } else {
                resultMsg = "Device discovered as a " + parentCategory;
                deviceProp.put("name", newOpmObj.getName());
                isDeviceDiscovered = Boolean.FALSE;
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: parentcategory for the device : " + deviceName + " is : " + parentCategory, null);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception] discoverDevice: Error occured while updating the OPM obj with category as Virtual Device " + deviceName, e);
        } finally {
            try {
                // Unlocks on both the success path and the exception path. Any exception from the
                // updates is only logged, and the result keeps whatever state it had reached.
                topoAPI.unlock(newOpmObj);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Error occured on unlocking obj : " + newOpmObj.getName(), ex);
            }
        }
        if(!isNullOrBlank(osType)) {
            applyMOType(addedMOName, osType, null, newOpmObj.getCategory());
        }

        deviceProp.put(messageLabel, resultMsg);
        deviceProp.put(resultLabel, isDeviceDiscovered);
        long eTime = System.currentTimeMillis();
        OpManagerLogger.printLog(1,
                "[vimonitor.info] discoverDevice: Discover device : " + deviceName + " : MO Name : " + addedMOName + " : Status : " + isDeviceDiscovered + " : moId : " + deviceMOID + " : time taken : " + (eTime - sTime));
        return deviceProp;
    }

    /**
     * Checks whether an object of the given category may be rediscovered.
     *
     * @param objCategory category of the object
     * @return true when the parent category is one of the allowed categories
     */
    public static boolean isMOallowedForRediscovery(final String objCategory) {
        // A null category is never allowed. The parent category must be one of
        // getAllowedCategoryChanges.
        if (objCategory == null) {
            return Boolean.FALSE;
        }
        final String parentCategory = CategoryHandler.getInstance().getParentCategory(objCategory).trim();
        ArrayList<String> allowedChanges = getAllowedCategoryChanges();
        if (parentCategory != null && allowedChanges.contains(parentCategory)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return parent categories that a virtual device may have
     */
    public static ArrayList<String> getAllowedCategoryChanges() {
    	// Returns a new mutable list on every call, so callers may change it without affecting
    	// other callers.
    	return new ArrayList<String>(Arrays.asList("Server",
                                                   "Desktop",
                                                   "DomainController",
                                                   "VirtualDevice"));
    }

    /**
     * addVHostMO method to create Virtual Host managed object of type ESXServer.
     *
     * @param hostName
     * @param hostDisplayName
     * @param status
     * @return
     * @throws Exception
     */
    public static String addVHostMO(String hostName, String hostDisplayName, int status) throws Exception {
        return addVHostMO(hostName,hostDisplayName,status,"ESXServer");
    }

    /**
     * Checks whether changing the category of the given OPM object (old category) to the new category
     * should be restricted for virtual devices.
     *
     * @param objMoid
     * @param oldCategory
     * @param newCategory
     * @return
     */
    public static boolean isAnyVIRelatedCategoryChangeRestriction(final Long objMoid, final String oldCategory, final String newCategory) {
        boolean restrictChange = Boolean.FALSE;
        final ArrayList<String> allowedChanges = getAllowedCategoryChanges();
        final String opmObjParentCategory = CategoryHandler.getInstance().getParentCategory(oldCategory).trim();
        final String parentCategory = CategoryHandler.getInstance().getParentCategory(newCategory).trim();
        Long vEntityID = null;
        boolean isVD = Boolean.FALSE;
        // An object counts as a virtual device only if its current parent category is allowed and
        // its moID maps to a positive entity ID.
        if (allowedChanges.contains(opmObjParentCategory)) {
            vEntityID = getEntityIDFromMOID(objMoid.toString());
            if (vEntityID != null && vEntityID > 0L) {
                isVD = Boolean.TRUE;
            }
        }

        // A virtual device may not move to a disallowed parent category or to "Unknown".
        if (isVD && (!allowedChanges.contains(parentCategory) || UNKNOWN_TYPE.equalsIgnoreCase(newCategory))) {
            restrictChange = Boolean.TRUE;
        }
        
        // Only objects that are not virtual devices are blocked from becoming VirtualDevice. For
        // example, a Server with no entity ID moving to VirtualDevice returns true.
        if (!isVD && "VirtualDevice".equalsIgnoreCase(newCategory)) {
            restrictChange = Boolean.TRUE;
        }
        return restrictChange;
    }
}
