/*
 * Static helpers that link virtual-infrastructure entities (hosts, virtual machines, datastores
 * and management servers, kept in tables such as VIEntity, VIEntityMOMap, VHostProps, VMProperties
 * and VCenterProps) to managed objects in the topology store, and keep the two in step. Discovery
 * and mapping run from discoverDevice or addVHostMO into topology objects; mapWithNewMO and the
 * register helpers then pass entity lists to VmwareInventorySync for polling. Deletion runs from
 * checkAndDeleteVIDeviceInfo through deleteVHostDetails, removeVMwareApiMonitor and
 * removePolledDatas. Topology edits check an object out, change it and unlock it, sharing one
 * lazily fetched TopoAPI held in a static field. The other methods are read-only queries and
 * display formatters that turn rows into maps of strings, unit-scaled values and icon paths; many
 * log and swallow exceptions, returning null, false, an empty collection or a default value.
 */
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
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Vector;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.text.NumberFormat;
import org.postgresql.util.PGobject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.Iterator;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.vservers.discovery.VmwareInventorySync;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import java.text.MessageFormat;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.nms.poll.PolledData;
import java.sql.Statement;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorReportsUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import java.util.Calendar;

/**
 * Has no instance state: every member is static, and the only shared mutable state is the topoAPI
 * handle and the hyperVHostType map.
 */
public class VIEntityUtil {

    public static final String VM_PROPS_TABLE = "VMProperties";
    public static final String VI_ENTITY_TABLE = "VIEntityMOMap";
    public static final String VI_PD_POLICYNAME = "VMMonitor";
    /**
     * Compared case-insensitively, both against an object's type in discoverDevice (to decide
     * whether osType is applied) and against the requested new category in
     * isAnyVIRelatedCategoryChangeRestriction.
     */
    public static final String UNKNOWN_TYPE = "Unknown";
    /**
     * Starts null and is filled from NmsUtil.getAPI("TopoAPI") by the first method that finds it
     * null; every later call in this class reuses the same handle.
     */
    private static TopoAPI topoAPI = null;

    /**
     * Each array is an ordered unit ladder: convertToUnit and convertToBestUnit use the difference
     * between two indexes as the power of the conversion factor. Going from "KB" (index 1) to "GB"
     * (index 3) divides by 1024 squared, so the order of the entries must not change.
     */
    public static final String[] UNIT_SIZE = {"Bytes", "KB", "MB", "GB", "TB"};
    public static final String[] UNIT_BIT_RATE = {"kbps", "mbps", "gbps", "tbps"};
    public static final String[] UNIT_BYTE_RATE = {"KBps", "MBps", "GBps", "TBps"};
    /**
     * Cycle-rate units are the only ladder scaled by 1000 rather than 1024; both converters detect
     * them by the "Hz" suffix.
     */
    public static final String[] UNIT_CYCLE_RATE = {"Hz", "KHz", "MHz", "GHz", "THz"};

    public static Properties vmcomprop = null;
    /**
     * Computed once, when the class loads, from the logger level (4 or higher gives true), so
     * changing the log level at run time does not change this flag.
     */
    public static final boolean IS_DEBUG_LOG_MODE = (OpManagerLogger.OpManagerOutLogger.m_level >= 4) ? Boolean.TRUE : Boolean.FALSE;

    /**
     * Holds host IP address to VHOST_TYPE for every mapped object of type HyperVServer.
     * getHyperVHostType clears and refills it, and initializeOnServerStart calls that at startup;
     * the map is public, so other code reads it directly.
     */
    public static HashMap<String, String> hyperVHostType = new HashMap<String, String>();

    /**
     * Loads the host-type map on every server, but loads thresholds and schedules the event
     * monitor task only when the server role is not 1. Any exception is logged and startup
     * continues, so a failed threshold load leaves the module running without thresholds.
     */
    public static void initializeOnServerStart() {
        try {
            getHyperVHostType();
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

        // The result map always carries moID, starting at the -4 placeholder; message and result
        // are added on each exit path. Callers read these keys, together with alreadyExist, name
        // and dnsname, which are filled only on some paths.
        Map deviceProp = new HashMap(5);
        String moIDLabel = "moID";
        String messageLabel = "message";
        String resultLabel = "result";

        long deviceMOID = -4L;
        deviceProp.put(moIDLabel, deviceMOID);
        String resultMsg = "failed";
        boolean isDeviceDiscovered = Boolean.FALSE;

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

        // With isVIDiscovery true, the name is resolved only when it appears in devicesToDiscover
        // and is otherwise kept as given; without the flag it is always resolved through
        // WatchUtil.getIP.
        Boolean isVIDiscovery = false;
        if (updateProps != null) {
            isVIDiscovery = (Boolean) updateProps.get("isVIDiscovery");
        }
        String resolvedIP = deviceName;
        if (isVIDiscovery != null && isVIDiscovery) {
            List resolvedDevices = (List) updateProps.get("devicesToDiscover");
            if (resolvedDevices != null && resolvedDevices.contains(deviceName)) {
                resolvedIP = WatchUtil.getIP(deviceName);
            }
        } else {
            resolvedIP = WatchUtil.getIP(deviceName);
        }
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
        // Set false before the lookup, so the key is present even when checkIP rejects the address
        // or the lookup throws.
        deviceProp.put("alreadyExist", Boolean.FALSE);
        if (DiscoverySettingsApi.getHandle().checkIP(ipAddress)) {
            try {
                //Check whether a device with this IP address already exists
                Map<String, String> valuesMap = checkDevicePresentInOPM(ipAddress);
                addedMOName = valuesMap.get("moName");
                if (isNullOrBlank(addedMOName)) {
                    OpManagerLogger.printErr(1,
                            "[vimonitor.exception] discoverDevice: stale entries are there for the device IP : " + ipAddress + " : device : " + deviceName, null);
                    resultMsg = valuesMap.get("message");
                    if(resultMsg != null) {
                        resultMsg = "stray entries";
                    }
                    deviceProp.put(messageLabel, resultMsg);
                    deviceProp.put(resultLabel, isDeviceDiscovered);
                    return deviceProp;
                }
                // Marking the device as discovered here skips the fresh-discovery block below and
                // goes straight to fetching and updating the existing object.
                isDeviceDiscovered = Boolean.TRUE;
                deviceProp.put("alreadyExist", Boolean.TRUE);
                resultMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");

            } catch (Exception ex) {
                // A failed presence check is only logged: isDeviceDiscovered stays false, so the
                // code falls through and tries a fresh discovery of the same address.
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Error occured on checking device presence in DB using IP : "
                                + ipAddress + " : device : " + deviceName, ex);
            }
        }

        String newCategory = null;
        if (updateProps != null) {
            newCategory = (String) updateProps.get("category");
        }
        // A fresh add is attempted only for non-VI discovery. For VI discovery, a device not
        // already present leaves isDeviceDiscovered false and the method returns at the failure
        // check below without adding anything.
        if (!isDeviceDiscovered) {
            try {
                if (isVIDiscovery == null || !isVIDiscovery) {
                    Discovery disc = new Discovery();
                    if (isNullOrBlank(netMask)) {
                        netMask = "255.255.255.0";
                    }
                    // An empty or null map from the discovery probe leaves the device
                    // undiscovered, and the method ends with the default "failed" message.
                    HashMap masterMap = disc.performNmapDiscoveryForADevice(deviceName, netMask, credentials);
                    if (masterMap != null && !masterMap.isEmpty()) {
            
                        long rangeID = disc.getNetworkID();
                        Properties resProp = null;
                        // Only the exact category "VirtualDevice" selects the addDevice overload
                        // that takes a category; any other value uses the plain overload, and the
                        // category is applied later through setCategory.
                        if (!isNullOrBlank(newCategory) && newCategory.equals("VirtualDevice")) {
                            resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credentials, rangeID, "VirtualDevice");
                        } else {
                            resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credentials, rangeID);
                        }
                        if (resProp != null && !resProp.isEmpty()) {
                            resultMsg = resProp.getProperty("result");
                            // Both a success result and the "Node already exists in the database"
                            // text count as discovered and are turned into localized messages. Any
                            // other result text is kept as resultMsg and returned with result
                            // false.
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
                // An unresolvable host gives the localized "not reachable" message instead of the
                // raw discovery result.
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
        // The object name is built from the canonical DNS name of the device plus the domain of
        // the IP, unless an existing object name was already found by the presence check.
        String domain = NetWatchUtil.getDomainName(ipAddress);
        if (addedMOName == null) {
            addedMOName = NetWatchUtil.getRealName(getFullDNSName(deviceName), domain);
        }
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }

        OpManagerObject newOpmObj = null;
        try {
            // checkOut locks the object, so every path that gets a non-null object below must call
            // unlock; the failure return after the mapping check and the finally block do this.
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
            // The second attempt builds the name from the IP address instead of the DNS name, for
            // devices that were stored under their address.
            addedMOName = NetWatchUtil.getRealName(ipAddress, domain);
            try {
                newOpmObj = (OpManagerObject) topoAPI.checkOut(addedMOName, 5);
            } catch (Exception ex) {
                //Exception while fetching MO Object
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Exception occured to fetch MO for device : " + deviceName + " : searched MO name : " + addedMOName, ex);
            }
            // When neither name finds an object, the method returns result false even if the
            // discovery above added the device.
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
            // Only VMMapping and HostMapping requests are checked.
            // checkRestrictionForDeviceToBeMapped puts moID into its map only when mapping is
            // allowed, so a missing moID marks the request as rejected and carries its message.
            if ("VMMapping".equals(mappingType) || "HostMapping".equals(mappingType)) {
                Map rsltMap = checkRestrictionForDeviceToBeMapped(newOpmObj.getMoID(), parentId, entityType, objType);
                Long moidForMap = (Long) rsltMap.get("moID");
                if (moidForMap == null) {
                    String rsltMsg = (String) rsltMap.get("message");
                    isDeviceDiscovered = Boolean.FALSE;
                    if (rsltMsg == null || "".equals(rsltMsg)) {
                        rsltMsg = NmsUtil.GetString("webclient.vimonitor.devices.vm.mapping.error");
                    }
                    deviceProp.put(messageLabel, rsltMsg);
                    deviceProp.put(resultLabel, isDeviceDiscovered);
                }
                // The host-mapping flag is set here whether or not the restriction check passed;
                // it is cleared again below unless the device's parent category is
                // DomainController.
                if ("HostMapping".equals(mappingType)) {
                    hostMapRestriction = Boolean.TRUE;
                }
            }
            // A rejected mapping unlocks the checked-out object before returning; both the normal
            // and the failing unlock return the same map with result false.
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
            // Example: a HostMapping request for a device whose parent category is "Server" clears
            // the restriction and is updated normally; one under "DomainController" keeps it and
            // falls into the else branch, which reports "Device discovered as a DomainController".
            if (hostMapRestriction && !parentCategory.equals("DomainController")) {
                hostMapRestriction = Boolean.FALSE;
            }
            // Only devices whose parent category is in the allowed list are updated and get their
            // moID, name and dnsname returned; all others keep moID -4 and get result false.
            if (getAllowedCategoryChanges().contains(parentCategory) && !hostMapRestriction) {
                deviceMOID = newOpmObj.getMoID();
                String moType = newOpmObj.getType();
                deviceProp.put(moIDLabel, deviceMOID);
                deviceProp.put("name", newOpmObj.getName());
                deviceProp.put("dnsname", newOpmObj.getDnsName());
                // An object still in category "Unknown" that is being mapped is moved to
                // "VirtualDevice", overriding any category passed in updateProps.
                if("Unknown".equals(category) && !isNullOrBlank(mappingType)) {
                    newCategory = "VirtualDevice";
                }
                if (updateProps != null && !updateProps.isEmpty()) {
                    String displayName = (String) updateProps.get("displayName");
                    if (!isNullOrBlank(displayName)) {
                        newOpmObj.setDisplayName(displayName);
                    }
                    // Devices under a DomainController parent keep their category, even when a new
                    // one was requested.
                    if (!isNullOrBlank(newCategory) && !"DomainController".equals(parentCategory)) {
                        newOpmObj.setCategory(newCategory);
                    }
                    String type = (String) updateProps.get("type");
                    if (!isNullOrBlank(type)) {
                        newOpmObj.setType(type);
                        // Setting type "ESXServer" also sets the vendor id looked up by name, or
                        // -1 when the lookup finds nothing.
                        if("ESXServer".equals(type)) {
                            Long vendorID = DevicePackageHandler.getInstance().getVendorID("VMware");
                            if(vendorID == null){
                                vendorID = -1L;
                            }
                            newOpmObj.setVendorID(vendorID);
                        }
                    }
                    topoAPI.updateObject(newOpmObj, Boolean.FALSE, Boolean.TRUE);
                    // moType was read before setType ran, so osType is picked up only when the
                    // object's type was "Unknown" before this update.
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
                // Runs on every path that reached this point, so the object checked out above is
                // always unlocked, including after an update exception.
                topoAPI.unlock(newOpmObj);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] discoverDevice: Error occured on unlocking obj : " + newOpmObj.getName(), ex);
            }
        }
        // The device type is applied by name after the unlock, because applyMOType works on the
        // stored object rather than the checked-out instance.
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
        // A null category returns false without consulting CategoryHandler; otherwise the answer
        // depends only on whether the parent category is in getAllowedCategoryChanges.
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
    	// A new list is built on every call, so callers may add or remove entries without
    	// affecting anyone else.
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
        // Shortcut that fixes the host type to "ESXServer".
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
        // Restricts a change in two cases. An object counts as a virtual device only when its old
        // parent category is allowed and VIEntityMOMap maps its MOID to a positive entity id. Such
        // a device may not move to a category whose parent is outside the allowed list, or to
        // "Unknown". A device that is not virtual may not move to "VirtualDevice". Example: MO
        // 1201 in "Server", mapped to entity 55, moving to a category whose parent is outside the
        // list gives true.
        boolean restrictChange = Boolean.FALSE;
        final ArrayList<String> allowedChanges = getAllowedCategoryChanges();
        final String opmObjParentCategory = CategoryHandler.getInstance().getParentCategory(oldCategory).trim();
        final String parentCategory = CategoryHandler.getInstance().getParentCategory(newCategory).trim();
        Long vEntityID = null;
        boolean isVD = Boolean.FALSE;
        if (allowedChanges.contains(opmObjParentCategory)) {
            vEntityID = getEntityIDFromMOID(objMoid.toString());
            if (vEntityID != null && vEntityID > 0L) {
                isVD = Boolean.TRUE;
            }
        }

        if (isVD && (!allowedChanges.contains(parentCategory) || UNKNOWN_TYPE.equalsIgnoreCase(newCategory))) {
            restrictChange = Boolean.TRUE;
        }
        
        if (!isVD && "VirtualDevice".equalsIgnoreCase(newCategory)) {
            restrictChange = Boolean.TRUE;
        }
        return restrictChange;
    }


    /**
     * Creates or converts a topology object for a virtual host. An existing object in category
     * "Unknown" is rewritten in place as a VirtualDevice container with status polling off and
     * clear status. Any other case, including an existing object in another category, builds a new
     * object and calls addObject. The outcome is reported only through the returned text, never by
     * an exception, although the signature declares one.
     */
    public static String addVHostMO(String hostName, String hostDisplayName, int status, String hostType) throws Exception {
        String hostAdded = null;
        OpManagerObject opmObj = null; 
        try {
            if (topoAPI == null) {
                topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            // A name that does not resolve leaves ipAddr null, so no IP address is set on the
            // object and NetWatchUtil gets a null when looking up the domain.
            String ipAddr = getIPAddressFromName(hostName); // Resolve DNS for IP Address
            if (hostDisplayName == null || hostDisplayName.trim().equals("")) {
                // The display name comes from reverse lookup only when the host name given was
                // itself the IP address; otherwise the host name as given is used.
                if (ipAddr != null && hostName.equals(ipAddr)) {
                    hostDisplayName = getDisplayName(ipAddr);
                } else {
                    hostDisplayName = hostName;
                }
            }
            // Lower-casing happens after the display name is chosen, so the display name keeps its
            // original case while the MO name and DNS name are lower case.
            hostName = hostName.toLowerCase();
            hostType = hostType == null ? "ESXServer" : hostType;

            String domain = NetWatchUtil.getDomainName(ipAddr);

            String hostMOName = NetWatchUtil.getRealName(hostName, domain);
            Long vendorID = DevicePackageHandler.getInstance().getVendorID("VMware");
            vendorID = vendorID == null ? -1 : vendorID;

            MODBUtil.getInstance().getIdForMOName(hostMOName);
            // Checks the object out under the built name; the finally block unlocks it when one
            // was returned, and a null result leads to the new-object branch.
            opmObj = (OpManagerObject) topoAPI.checkOut(hostMOName, 5);
            if (opmObj != null && opmObj.getCategory().equalsIgnoreCase("Unknown")) { //NO I18N
                opmObj.setName(hostMOName);
                opmObj.setDisplayName(hostDisplayName);
                if (ipAddr != null) {
                    opmObj.setIpAddress(ipAddr);
                }
                opmObj.setCategory("VirtualDevice"); //NO I18N
                opmObj.setVendorID(vendorID);
                opmObj.setType(hostType);
                opmObj.setIsContainer(true);
                opmObj.setTester("usertest"); //NO I18N
                opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"); //NO I18N
                opmObj.setStatusPollEnabled(Boolean.FALSE);
                opmObj.setStatus(SeverityInfo.getInstance().getClear());
                opmObj.setDnsName(hostName);
                opmObj.setIsSNMP(false); // Assigning false initially
                if (domain != null && !domain.equalsIgnoreCase("")) {
                    opmObj.setDomainName(domain);
                }
                // Only the boolean result of updateObject is recorded, as the returned message;
                // the object is not re-read to confirm the change.
                boolean updResult = topoAPI.updateObject(opmObj, false, true);
                if (updResult) {
                    hostAdded = "Unknown Device has been updated as VHost Successfully"; // No I18N
                    OpManagerLogger.printLog(1, "[vimonitor.info]  Unknown Type discovered and updated as Host successfully, so "+hostName+" will not be available as Unknown Type"); // No I18N
                } else {
                    hostAdded = "Unknown Device as VHost updation of MO failed"; // No I18N
                }
            } else {
                // Creates a new topology object
                OpManagerObject hostMO = new OpManagerObject();
                // Mirrors the field settings of the conversion branch and also sets the class
                // name, because this object is new rather than loaded from the store.
                hostMO.setName(hostMOName);
                hostMO.setDisplayName(hostDisplayName);
                if (ipAddr != null) {
                    hostMO.setIpAddress(ipAddr);
                }
                hostMO.setCategory("VirtualDevice"); //NO I18N
                hostMO.setVendorID(vendorID);
                hostMO.setType(hostType);
                hostMO.setIsContainer(true);
                hostMO.setTester("usertest"); //NO I18N
                hostMO.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller"); //NO I18N
                hostMO.setStatusPollEnabled(Boolean.FALSE);
                hostMO.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
                hostMO.setStatus(SeverityInfo.getInstance().getClear());
                hostMO.setDnsName(hostName);
                hostMO.setIsSNMP(false); // Assigning false initially
                if (domain != null && !domain.equalsIgnoreCase("")) {
                    hostMO.setDomainName(domain);
                }
                boolean result = topoAPI.addObject(hostMO);
                if (result) {
                    hostAdded = "VHost has been added Successfully"; // No I18N
                } else {
                    hostAdded = "VHost addition as MO failed"; // No I18N
                }
            }
        } catch (Exception ex) {
            hostAdded = "Exception occured while adding the device"; // No I18N
            OpManagerLogger.printErr(1, "[vimonitor.exception] "+hostAdded, ex); // No I18N
        } finally {
            // Only the checked-out object is unlocked; the newly built hostMO was never checked
            // out.
            if (opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] addVHostMO: Error occured on unlocking obj : " + opmObj.getName(), ex); // No I18N
                }
            }
        }
        return hostAdded;
    }

    /**
     * Returns the textual address from InetAddress, or null when the name cannot be resolved or
     * lookup fails. Given an IP string, InetAddress returns the same address.
     */
    public static String getIPAddressFromName(String devName) {
        String ipAddr = null;
        try {
            ipAddr = InetAddress.getByName(devName).getHostAddress();
        } catch(UnknownHostException uex) {  // If the host is not resolvable, return IP Address as null
            OpManagerLogger.printErr(4, "[vimonitor.exception] UnknownHostException occured while trying to get IP Address from devName : "+devName,uex); // No I18N
        }catch(Exception ex) {  // If the host is not resolvable, return IP Address as null
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured while getting the full DNS name for device : "+devName,ex); // No I18N
        } 
        return ipAddr;
    }

    /**
     * Returns the lower-case canonical host name, or the input unchanged when the name is
     * unresolvable. When reverse lookup finds no name, getCanonicalHostName returns the textual
     * IP, so the result can be an address.
     */
    public static String getFullDNSName(String devName) {
        if (devName == null) {
            return null;
        }
        try {
            devName = InetAddress.getByName(devName).getCanonicalHostName().toLowerCase();
        } catch (UnknownHostException uex) { // If the host is not resolvable, returns the input as it is
        }catch(Exception ex) {  // On other errors, returns the input as it is
           OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while getting the full DNS name for device : "+devName,ex); // No I18N
        }
        return devName;
    }

    public static String getDisplayName(String ipAddress) {
        try {
            String displayName = "";
            String hostName =  InetAddress.getByName(ipAddress.trim()).getCanonicalHostName();
            String[] temp = hostName.split("\\.");
            for(int i = 0; i < temp.length; i++){
                String tempName = temp[i];
                displayName += tempName;
                try{
                    String tempIPAddr = InetAddress.getByName(displayName.trim()).getHostAddress();
                    // The forward lookup is compared with the caller's exact string, so an address
                    // passed with surrounding spaces never matches here and the full canonical
                    // name is returned.
                    if (tempIPAddr.equals(ipAddress)) {         
                        displayName = getModifiedFormat(displayName.trim());
                        return displayName;
                    }else{
                        return hostName;
                    }
                }catch(Exception ex){
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Error on getting display name from ipAddress = " + ipAddress, ex); // No I18N
                    if(ex.getMessage().indexOf(displayName) > 0){
                        displayName += ".";
                    }
                    continue;
                }
            }
            return ipAddress;
        } catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on getting display name from ipAddress = " + ipAddress, ex); // No I18N
        }
        return ipAddress;
    }

    /**
     * Collects credential names of the types snmp, windows and linux, in that order, into one
     * array; returns null when there are none or when any step throws.
     */
    public static String[] getAllCredentials() {
        try{
            FillCredentialDetails filCred = new FillCredentialDetails();
            java.util.HashMap allCreds = filCred.getCredentialsByType();
            Vector mainVec = new Vector();
            Vector credTmpVec = null;
            String[] credTypes = new String[] {"snmp", "windows", "linux"}; //No I18N
            for(String cType : credTypes){
                credTmpVec = (Vector)allCreds.get(cType);
                if(!credTmpVec.isEmpty()){
                    mainVec.addAll(credTmpVec);
                }
            }
            if(mainVec.isEmpty()){
                return null;
            }
            String[] credArr = (String[])mainVec.toArray(new String[mainVec.size()]);
            return credArr;
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while getting all the credential names", ex); // No I18N
            return null;
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest. Example: "eSX01" gives "Esx01".
     */
    public static String getModifiedFormat(String displayName){
        String deviceName = displayName;
        deviceName = deviceName.substring(0,1).toUpperCase() + deviceName.substring(1,deviceName.length()).toLowerCase();
        return deviceName;
    }
         /**
          * Returns -1 on any error, 0 when the query yields no row, and otherwise the first
          * column, read as text and parsed.
          */
         public static Integer getVMCount(Long siteID) {
        Integer totalVM = -1;

        ResultSet resultSet = null;
        try {
            resultSet = NmsUtil.relapi.executeQuery(VMMonitorDBUtil.getVMCountQuery(siteID));
            totalVM = Integer.valueOf(resultSet!= null && resultSet.next() ? resultSet.getString(1) : "0");
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured while getting the count of total VM ", null);
        } finally {
            VMMonitorDBUtil.closeResultSetAndStatement(resultSet, null);
        }
        return totalVM;
    }

    /**
     * Follows the same rules as getVMCount: -1 on error and 0 when there is no row.
     */
    public static Integer getVHostsCount(Long siteID) {
        Integer totalVH = -1;

        ResultSet resultSet = null;
        try {
            resultSet = NmsUtil.relapi.executeQuery(VMMonitorDBUtil.getVHostsCountQuery(siteID));
            totalVH = Integer.valueOf(resultSet!= null && resultSet.next() ? resultSet.getString(1) : "0");
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Exception occured while getting the count of total VM ", null);
        } finally {
            VMMonitorDBUtil.closeResultSetAndStatement(resultSet, null);
        }
        return totalVH;
    }

    /**
     * Builds one display map per host row for the dashboard table, returning null, not an empty
     * vector, when anything throws, so callers can tell a failure from an empty page. The rows
     * come from a query built for the current dashboard time window, with paging, site and sort
     * arguments.
     */
    public static Vector getVHostsAsList(int startHInd, int viewLen, int totalVHs, Long siteID, String isAsc, String orderByColumn) {
        Vector<Map> allVHs = new Vector<Map>();

        ResultSet rs = null;
        TimeObject timeObj = VIEntityUtil.getTimeObjectForVIDashboard();
        String sortOrder = "ASC";
        // Only the text "false", in any case, sorts descending; any other value, including "no",
        // sorts ascending. A null isAsc throws before the try block.
        if (isAsc.equalsIgnoreCase("false")) {
            sortOrder = "DESC";
        } else {
            sortOrder = "ASC";
        }
        String vhListQry = VMMonitorQueryGenerator.getInstance().getVHostStatsInfoQuery(timeObj, startHInd, viewLen, totalVHs, siteID, sortOrder, orderByColumn);
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(vhListQry));
            String notAvail = "--"; //No I18N
            String tempStr = "0.0"; //No I18N
            int tempPercVal = 0;
            String[] valNUnit = null;
            while (rs.next()) {
                HashMap hm = new HashMap();
                String vHostId = rs.getString("VHOST_ID");
                String vhDNSName = rs.getString("VHOST_DNS_NAME");
                String vhVendor = rs.getString("VENDOR_NAME");
                String vhMOType = rs.getString("TYPE");
                String osName = notAvail;
                // The OS label is chosen by vendor first and MO type second; a host matching
                // neither shows "--".
                if (vhVendor != null && vhVendor.contains("VMware")) {
                    osName = "VMware ESX Server"; //No I18N
                } else if (vhMOType != null && vhMOType.equals("HyperVServer")) {
                    osName = "Microsoft HyperV Server"; //No I18N
                }

                String vHostName = rs.getString("VHOST_NAME"); //No I18N
                int vhMOStatus = rs.getInt("STATUS");
                String vhMOName = rs.getString("MONAME");
                String vhMODisName = rs.getString("MODISNAME");
                String vhMOId = rs.getString("MOID");
                String statusChngTime = rs.getString("STATUSCHANGETIME");
                String statusUpdTime = rs.getString("STATUSUPDATETIME");
                String vhConnState = rs.getString("CONNECTION_STATUS");
                String vhPSState = rs.getString("VM_POWERSTATE");
                String stateColTime = rs.getString("STATE_COL_TIME");
                // getDouble returns 0 for an SQL NULL, and the value is boxed, so a host with no
                // usage data gets 0.0 rather than "--" in the usage keys below.
                Double vhCPUUsg = rs.getDouble("LAST_HR_CPU_USG");
                Double vhMemUsg = rs.getDouble("LAST_HR_MEM_USG");
                Double vhNWUsg = rs.getDouble("LAST_HR_NW_USG");
                Double vhDiskUsg = rs.getDouble("LAST_HR_DISK_USG");

                String vHostmoDispName = "";
                String vhIPFromTObj = rs.getString("TOBJ_IP");

                hm.put("veId", vHostId);
                hm.put("vHostId", vHostId);
                hm.put("veName", vHostName);
                hm.put("veDisplayName", VIEntityUtil.getFormattedDisplayName(vHostName, 16));
                vhDNSName = (vhDNSName != null) ? vhDNSName : vHostName;
                hm.put("veDNSName", vhDNSName);
                if (vhIPFromTObj != null && !"0.0.0.0".equals(vhIPFromTObj)) {
                    hm.put("IpAddress", vhIPFromTObj); //No I18N
                    hm.put("IpAddressTP", vhIPFromTObj);
                } else {
                    hm.put("IpAddress", notAvail); //No I18N
                    hm.put("IpAddressTP", vHostName);
                }
                hm.put("osName", osName);

                String osIcon = "/webclient/common/images/vmware/vm_host.png";
                if (vhMOType != null && vhMOType.equals("HyperVServer")) {
                    osIcon = "/webclient/common/images/hyperv/hypervhost.png";
                }
                hm.put("osIcon", osIcon);
                hm.put("vHostName", vHostName);
                hm.put("vHostMOName", vhMOName);
                hm.put("vHostmoDispName", vHostmoDispName);
                hm.put("vHostmoDispNametrim", VIEntityUtil.getFormattedDisplayName(vHostmoDispName, 16));
                hm.put("vHostDisplayName", VIEntityUtil.getFormattedDisplayName(vHostName, 16));
                hm.put("status", SeverityInfo.getInstance().getName(vhMOStatus));
                hm.put("severityimgsrc", "/webclient/devices/images/status" + vhMOStatus + ".gif");
                vhMOName = (vhMOName != null) ? vhMOName : vHostName;
                hm.put("veMOName", vhMOName); //No I18N
                hm.put("veMODisName", VIEntityUtil.getFormattedDisplayName(vhMODisName, 22));
                hm.put("veMODisNameTP", vhMODisName);
                hm.put("veMOId", vhMOId); //No I18N

                // Status times are stored as epoch milliseconds in text form, so they are trimmed
                // and parsed before formatting; blank or null values show "--".
                if (statusChngTime != null && !statusChngTime.trim().equals("")) {
                    String stChngTS = ReportUtil.getInstance().formatDefaultTime(Long.parseLong(statusChngTime.trim()));
                    hm.put("veMOStatusChangeTime", stChngTS);
                } else {
                    hm.put("veMOStatusChangeTime", notAvail); //No I18N
                }
                if (statusUpdTime != null && !statusUpdTime.trim().equals("")) {
                    String stUpdTS = ReportUtil.getInstance().formatDefaultTime(Long.parseLong(statusUpdTime.trim()));
                    hm.put("veMOStatusUpdateTime", stUpdTS);
                } else {
                    hm.put("veMOStatusUpdateTime", notAvail); //No I18N
                }

                // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...], so
                // this column must come back in that text form; a null leaves veStatsCollectedAt
                // unset.
                if (stateColTime != null) {
                    Timestamp ts = Timestamp.valueOf(stateColTime);
                    String statsColTime = ReportUtil.getInstance().formatDefaultTime(ts.getTime());
                    hm.put("veStatsCollectedAt", statsColTime);
                }
                hm.put("statsColTime", stateColTime);

                vhConnState = (vhConnState != null) ? vhConnState : notAvail;
                vhPSState = (vhPSState != null) ? vhPSState : notAvail;
                hm.put("veCState", vhConnState); //No I18N
                hm.put("vePState", vhPSState); //No I18N
                hm.put("vePSImg", VIEntityUtil.getPowerStateImage(vhPSState)); //No I18N

                if (vhCPUUsg != null) {
                    tempStr = vhCPUUsg.toString();
                    tempPercVal = vhCPUUsg.intValue();
                }
                hm.put("veCPUUsg", tempStr); //No I18N
                hm.put("veCPUUsgPerc", tempPercVal); //No I18N

                if (vhMemUsg != null) {
                    tempStr = vhMemUsg.toString();
                    tempPercVal = vhMemUsg.intValue();
                } else {
                    tempStr = notAvail;
                    tempPercVal = -1;
                }
                hm.put("veMemUsg", tempStr); //No I18N
                hm.put("veMemUsgPerc", tempPercVal); //No I18N

                if (vhNWUsg != null) {
                    tempStr = vhNWUsg.toString();
                    // Network rates arrive in KBps and are scaled to the best unit with two
                    // decimals. Example: 2048.0 KBps becomes value "2" with unit "MBps".
                    valNUnit = VIEntityUtil.convertToBestUnit(tempStr, "KBps", 2);
                    hm.put("veNWUsg", valNUnit[0]); //No I18N
                    hm.put("veNWUsgUnit", valNUnit[1]); //No I18N
                } else {
                    hm.put("veNWUsg", notAvail); //No I18N
                }

                if (vhDiskUsg != null) {
                    tempStr = vhDiskUsg.toString();
                    valNUnit = VIEntityUtil.convertToBestUnit(tempStr, "KBps", 2);
                    hm.put("veDiskUsg", valNUnit[0]); //No I18N
                    hm.put("veDiskUsgUnit", valNUnit[1]); //No I18N
                } else {
                    hm.put("veDiskUsg", notAvail); //No I18N
                }

                allVHs.add(hm);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[vimonitor.exception] Exception occured while getting information from db", null);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return allVHs;
    }

    /**
     * Returns null for null or empty input, the text unchanged when it fits, and otherwise the
     * first length characters followed by "...". Example: "datacenter-host-001" with length 16
     * gives "datacenter-host-...".
     */
    public static String getFormattedDisplayName(String displayName, int length) {
        if (displayName == null || displayName.length() == 0) {
            return null;
        }
        return (displayName.length() > length) ? displayName.substring(0, length) + "..." : displayName;
    }

    /**
     * Maps the two codes handled here, 2 and 3, to OS names; every other code gives null.
     */
    public static String getOSType(int osTypeInt) {
        String osType = null;
        switch (osTypeInt) {
            case 2:
                osType = "Windows";
                break;
            case 3:
                osType = "Linux";
                break;
            default:
                break;
        }
        return osType;
    }

    /**
     * Codes 2 and 3 get their own icons; 1 and every unknown code share the "others" icon. The
     * result is a full image path.
     */
    public static String hyperVGetOsIcon(int osType) {
        String hypOsIcon = null;
        switch (osType) {
            case 1:
                hypOsIcon = "hyperv_others.png";
                break;
            case 2:
                hypOsIcon = "hyperv_windows.png";
                break;
            case 3:
                hypOsIcon = "hyperv_linux.png";
                break;
            default:
                hypOsIcon = "hyperv_others.png";
        }
        return "/webclient/common/images/hyperv/" + hypOsIcon;
    }

    /**
     * Like hyperVGetOsIcon but with an image folder of its own; code 0 has an icon distinct from
     * the unknown one, which covers 1 and all codes outside 0 to 3.
     */
    public static String getOSIcon(int osType) {
        String osIcon = null;
        switch (osType) {
            case 0:
                osIcon = "vm_other.png";
                break;
            case 1:
                osIcon = "vm_unknown.png";
                break;
            case 2:
                osIcon = "vm_windows.png";
                break;
            case 3:
                osIcon = "vm_linux.png";
                break;
            default:
                osIcon = "vm_unknown.png";
        }
        return "/webclient/common/images/vmware/" + osIcon;
    }

    public static String getVMLatestStatusImg(int tempInt) {
        return null;
    }

    public static String getVMLatestRSImg(int tempInt) {
        return null;
    }

    public static String getVMLatestHBImg(int tempInt) {
        return null;
    }

    /**
     * Matches four state strings case-insensitively and returns a full image path; any other text,
     * including the "--" placeholder, returns null rather than a path.
     */
    private static String getPowerStateImage(String state) {
        String img = null;
        if (state.equalsIgnoreCase("Powered On")) {
            img = "vm-poweron.png";
        } else if (state.equalsIgnoreCase("Powered Off")) {
            img = "vm-poweroff.png";
        } else if (state.equalsIgnoreCase("Suspended")) {
            img = "vm-suspend.png";
        } else if ( state.equalsIgnoreCase("StandBy") ) {
            img = "vm-hostStandBy.png";
        } else {
            return img;
        }
        return "/webclient/common/images/vmware/" + img;
    }

    /**
     * Codes 0, 1 and 2 map to the off, on and suspended images, the same codes used by
     * getPowerStateProps.
     */
    public static String getVMLatestPSImg(int tempInt) {
        String img = null;
        switch (tempInt) {
            case 0:
                img = "vm-poweroff.png";
                break;
            case 1:
                img = "vm-poweron.png";
                break;
            case 2: //suspend
                img = "vm-suspend.png";
                break;
            default:
                break;
        }
        return "/webclient/common/images/vmware/" + img;
    }

    /**
     * Returns a Properties with the display text under POWER_STATE_STR and the image path under
     * POWER_STATE_IMG; codes other than 0 to 2 get the text "N/A".
     */
    private static Properties getPowerStateProps(int psState) {
        String vmLatestPowerState = "N/A";
        String img = null;
        switch (psState) {
            case 0: //poweroff
                vmLatestPowerState = "Powered Off";
                img = "vm-poweroff.png";
                break;
            case 1: //poweron
                vmLatestPowerState = "Powered On";
                img = "vm-poweron.png";
                break;
            case 2: //suspend
                vmLatestPowerState = "Suspended";
                img = "vm-suspend.png";
                break;
            default:
                break;
        }
        Properties prop = new Properties();
        prop.put("POWER_STATE_STR", vmLatestPowerState);
        prop.put("POWER_STATE_IMG", "/webclient/common/images/vmware/" + img);
        return prop;
    }


	/**
	 * The ladder is chosen from toUnit only, so fromUnit must be in the same ladder; otherwise its
	 * index stays -1 and the value comes back as Double.toString output. Example: 2048 from "KB"
	 * to "MB" finds indexes 1 and 2 and divides by 1024 once, giving "2"; 2500 from "MHz" to "GHz"
	 * divides by 1000, giving "2.5".
	 */
	public static String convertToUnit(Double val, String fromUnit, String toUnit, int digitsToShown)
	{
		String value	= val+"";
		if(fromUnit == null || toUnit == null)
		{
			return value;
		}
	
		String[] unitArray = findUnitArray(toUnit);

		if(unitArray != null)
		{
			Boolean isBitRate	= false;
			int fromIndex	= -1;
			int toIndex	= -1;
			for(int index=0; index<unitArray.length; index++) {
				String unit = unitArray[index];
				if(fromUnit.equals(unit)) {
					fromIndex = index;
				}
				if(toUnit.equals(unit)) {
					toIndex = index;
				}
			}
			// Equal units, or units not found, skip formatting, so the result then keeps
			// Double.toString form such as "2048.0" rather than the locale format.
			if(fromIndex!=-1 && toIndex!=-1 && fromIndex!=toIndex) {																			
				int convertfactor = 1024;
				if(toUnit.endsWith("Hz"))
				{
					convertfactor = 1000;
				}
				// Moving up the ladder divides and moving down multiplies, by the factor raised to
				// the index distance.
				if(fromIndex < toIndex) {
					val = val / Math.pow(convertfactor,(toIndex-fromIndex));
				}
				else {
					val = val * Math.pow(convertfactor,(fromIndex-toIndex));
				}
				value	= getFormatedDecimal(val, digitsToShown);
			}
		}
		return value;
	}
    
    /**
     * Exact byte-rate names, in both "KBPS" and "KBps" spellings, are tested before the generic
     * "bps" suffix, so only the remaining "bps" names fall into the bit-rate ladder. Unknown units
     * give null.
     */
    private static String[] findUnitArray(String unit){
        String[] unitArray	= null;
        if(unit.equals("KBPS") || unit.equals("MBPS") || unit.equals("GBPS") || unit.equals("TBPS") || unit.equals("KBps") || unit.equals("MBps") || unit.equals("GBps") || unit.equals("TBps"))
		{
			unitArray	= UNIT_BYTE_RATE;
		}
		else if(unit.endsWith("bps"))
		{
			unitArray	= UNIT_BIT_RATE;
		}
		else if(unit.equals("Bytes") || unit.equals("KB") || unit.equals("MB") || unit.equals("GB") || unit.equals("TB"))
		{	
			unitArray	= UNIT_SIZE;
		}
		else if(unit.equals("Hz") || unit.equals("KHz") || unit.equals("MHz") || unit.equals("GHz") || unit.equals("THz"))
		{
			unitArray	= UNIT_CYCLE_RATE;
		}
        return unitArray;
    }
    
    /**
     * Scales a value up its unit ladder while it is above 999 and returns {formatted value, unit}.
     * The 999 limit means values from 1000 to 1023 still step up. Example: 1000 "KB" becomes
     * 1000/1024 = 0.9765625, shown with two digits as "0.98" "MB".
     */
    public static String[] convertToBestUnit(String val, String unit, int digitsToShown)
    {
		int minLimitForUnits = 999;
		String[] toReturn 	= new String[2];
		// Parsing happens before the try block, so non-numeric or null input throws
		// NumberFormatException or NullPointerException to the caller instead of being logged.
		double value	 	= Double.parseDouble(val);
		double convertfactor= 1024;
		String[] unitArray	= null;
		try {
			// Bit sizes are turned into bytes before the ladder lookup: "Mb" 80 becomes "MB" 10.
			// Bare "b" or "Bits" becomes "Bytes".
			if(unit.equals("Kb") || unit.equals("Mb") || unit.equals("Gb") || unit.equals("Tb")) {
				value /= 8;
				unit = unit.toUpperCase();
			}
			else if(unit.equals("kb") || unit.equals("mb") || unit.equals("gb") || unit.equals("tb")) {
				value /= 8;
				unit = unit.toUpperCase();
			}
			else if(unit.equals("b") || unit.equalsIgnoreCase("Bits")) {
				value /= 8;
				unit = "Bytes";
			}
	        
	        unitArray	= findUnitArray(unit);
	
			if(unitArray!= null)
			{
				// Mixed-case bit-rate names are lower-cased so they match the UNIT_BIT_RATE
				// entries; for example "Mbps" becomes "mbps".
				if(unit.endsWith("bps")){
					unit = unit.toLowerCase();
				}else if(unit.endsWith("Hz")){
					minLimitForUnits	= 999;
					convertfactor		= 1000;
				}
				// Each pass moves up at most one step and only when the current unit matches entry
				// i. Because i also advances, a value can climb several units in one run, stopping
				// at the top unit or once the value drops to 999 or below.
				for(int i=0; i<unitArray.length-1 && value > minLimitForUnits; i++)
				{
					if(unitArray[i].equals(unit))
					{
						unit	= unitArray[i+1];
						value	= value/convertfactor;
					}
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while converting to best unit for val : "+val+" : unit : "+unit+" : digits : "+digitsToShown,e);
		}
		// Zero or negative digits give a rounded whole number with no fraction.
		if(digitsToShown<=0) {
			toReturn[0]=Math.round(value)+"";
		}else {
			toReturn[0]=getFormatedDecimal(value, digitsToShown)+"";
		}
		toReturn[1] = unit;
		return toReturn;
    }
  
    /**
     * NumberFormat.getInstance uses the default locale, so the decimal separator may be a comma,
     * for example "2,5". Grouping is turned off so large values never contain separators.
     */
    public static String getFormatedDecimal(Double toFormat, int digitsToShown)
    {
        NumberFormat numberFormat = NumberFormat.getInstance();
        if(digitsToShown<0) {
        	digitsToShown=0;
        }
        numberFormat.setGroupingUsed(Boolean.FALSE);
        numberFormat.setMaximumFractionDigits(digitsToShown);
        String toReturn = numberFormat.format(toFormat);
        return toReturn;
    }
    
    /**
     * Returns the first VResSharingRules row for the entity, or null when there is none or when
     * vmID is not numeric.
     */
    public static Properties getVMResourceAllocationInfo(String vmID) {
    	Properties props 	= null;
    	try {
    		String qry="SELECT * FROM VResSharingRules WHERE ENTITY_ID=?;";
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setLong(1, Long.parseLong(vmID));
    		List eIdList = IPSLADBUtil.executeVIQuery(ps);
			if(eIdList!=null && eIdList.size()>0) {
				props 	= (Properties)eIdList.get(0);
			}
    	}catch(Exception ex) {
    		OpManagerLogger.printErr(4,"[vimonitor.exception] Error in getting VMResourceAllocationInfo For VMId : "+vmID,null);
    	}
    	return props;
    }
    
	/**
	 * Looks up the single ENTITY_ID mapped to the MOID; returns null when there is no row or on
	 * error. The dataset and the connection are closed in finally, each close error ignored
	 * separately.
	 */
	public static Long getEntityIDFromMOID(String moId) {
		Long entityId	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting EntityID from MOID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column moIdColumn = new Column(tableName,"MO_ID");
			Criteria criteria = new Criteria(moIdColumn,moId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "ENTITY_ID"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				entityId	= (Long)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(4, "[vimonitor.exception] Error in getting EntityID From MOID : "+moId, null );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return entityId;
	}
	
	/**
	 * Reverse of getEntityIDFromMOID on the same table; null when no mapping exists.
	 */
	public static Long getMOIDFromEntityID(String entityId) {
		Long moId	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting MOID from EntityID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column vHIdColumn = new Column(tableName,"ENTITY_ID");
			Criteria criteria = new Criteria(vHIdColumn,entityId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "MO_ID"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				moId	= (Long)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error in getting MOID From EntityID : "+entityId, e );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return moId;
	}

	/**
	 * Builds one placeholder per element for an IN clause: three entries give "?,?,?". A null or
	 * empty list gives "".
	 */
	public static String getINClassFromArrayListForPreparedStmt(ArrayList<String> arrayListObj)
	{
		String toRet="";
		if(arrayListObj==null || arrayListObj.size()==0)
		{
		   }
		else
		{
			for(int j=0;j<arrayListObj.size();j++)
			{
				if(j==0)
				{
					toRet += "?";
				}
				else
				{
					toRet += ",";
					toRet += "?";
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Returns the ENTITY_NAME column despite the variable name; null when the entity id has no
	 * mapping.
	 */
	public static String getEnityNameFromID(String entityId) {
		String moName	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting entity name from EntityID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column vHIdColumn = new Column(tableName,"ENTITY_ID");
			Criteria criteria = new Criteria(vHIdColumn,entityId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "ENTITY_NAME"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				moName	= (String)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error in getting entity name from entityId : "+entityId, e );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return moName;
	}

	/**
	 * Returns the entity id of the first row joining the object name to its mapping, or null when
	 * no row matches. Errors are only printed to standard error.
	 */
	public static Long getEntityIDFromMOName(String moName){
		PreparedStatement ps  = null;
		Long entityId	 = null;
    	try {
    		String qry="SELECT NAME,MOID,ENTITY_NAME,ENTITY_ID FROM ManagedObject,VIEntityMOMap WHERE ManagedObject.MOID=VIEntityMOMap.MO_ID AND ManagedObject.NAME=?";
    		ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, moName);
    		List eIdList = executeVIQueryAsPreparedStmt(ps);
			Properties props	= null;
			if(eIdList!=null && eIdList.size()>0) {
				props 				= (Properties)eIdList.get(0);
				entityId			= (Long)props.get("ENTITY_ID");
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return entityId;
	}
	
	/**
	 * Turns each result row into a Properties keyed by column alias; returns the rows collected so
	 * far even when a later step fails. The statement is executed here, so callers must bind every
	 * parameter first.
	 */
	public static List executeVIQueryAsPreparedStmt(PreparedStatement ps){	
		List list = new ArrayList(2);
		ResultSet rs = null;
		Properties props	 = new Properties();
		try
		{
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numColumns = rsmd.getColumnCount();
			if(numColumns>0) {
				while(rs.next()){
					props = new Properties();
					for (int i=1; i<numColumns+1; i++){
						String columnName = rsmd.getColumnName(i);
						Object value = null;
						columnName = RelationalUtil.getAlias(columnName);
						// PostgreSQL PGobject values, such as JSON or other custom types, are
						// stored as their text form so the Properties holds plain values.
						if(rs.getObject(i) instanceof PGobject){
							value = rs.getObject(i).toString();
						}
						else{
							value = rs.getObject(i);
						}
						value = OpManagerLicenseUtil.getInstance().formatValue(value);
						// Properties extends Hashtable, which rejects null values, so NULL columns
						// are left out of the row rather than stored. A row whose columns are all
						// NULL produces no entry at all.
						if (value != null){
							props.put(columnName, value);
						}
					}
					if(props !=null && !props.isEmpty()) {
						list.add(props);
					}
				}
			}
		}catch (Exception e){
			OpManagerLogger.printErr(4,"OpManagerLicenseUtil :: Error occured while executing old VI Specific Query ",null);	
		}
		finally {
			try {
				if(rs != null) {
					rs.close();
				}
			}catch (Exception ex) {}
		}
		return list;
	}
	
	/**
	 * Returns the ENTITY_TYPE of the entity mapped to the named object; null when the object has
	 * no mapping.
	 */
	public static String getEntityTypeFromMOName(String moName) {
		String entityType	= null;
		try {
			String qry="SELECT ENTITY_TYPE FROM VIEntity JOIN (SELECT ENTITY_ID,NAME FROM VIEntityMOMap JOIN ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID) AS subtbl on subtbl.ENTITY_ID=VIEntity.ENTITY_ID where NAME =?;";
			PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1, moName);
			List eIdList = IPSLADBUtil.executeVIQuery(ps);
			Properties props	= null;
			if(eIdList!=null && eIdList.size()>0) {
				props 				= (Properties)eIdList.get(0);
				entityType			= (String)props.get("ENTITY_TYPE");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return entityType;
	}
	
	/**
	 * Finds a host entity through its object's Node DNS name. checkAndDeleteVIDeviceInfo treats
	 * any positive result as a host deletion.
	 */
	public static Long getVHostIDFromDNSName(String hostName) {
		PreparedStatement ps  = null;
		Long vhostID = null;
		try {
			String qry="SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=?";
			ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1, hostName);
			List vHostList = executeVIQueryAsPreparedStmt(ps);
			Properties props	= null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				vhostID			= (Long)props.get("VHOST_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return vhostID;
	}
	
	/**
	 * Returns VM_ID for the escaped VM name; the first matching row wins when several hosts have a
	 * VM of that name.
	 */
	public static Long getEntityIDFromVMName(String vmName) {
		Long vhostID = null;
		try {
			String qry="SELECT VM_ID FROM VMProperties WHERE VMProperties.VM_NAME =?;";
			PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(vmName));
			List vHostList = IPSLADBUtil.executeVIQuery(ps);
			Properties props	= null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				vhostID				= (Long)props.get("VM_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return vhostID;
	}
	/**
	 * Returns host rows keyed by VHOST_NAME, or null when nothing matches. Left joins keep hosts
	 * that have no mapped object, whose VHOST_DNS_NAME is then null. When two rows share a name,
	 * the later one replaces the earlier.
	 */
	public static HashMap getVHostPropsFromVHostNameList(ArrayList vHostList) {
		String qry="SELECT VHOST_ID, VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, VHOST_VERSION FROM VHostProps " +
		"LEFT JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID " +
		"LEFT JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID " +
		"LEFT JOIN Node ON Node.NAME=ManagedObject.NAME " +
		"WHERE VHostProps.VHOST_NAME IN ("+VIEntityUtil.getINClassFromArrayListForPreparedStmt(vHostList)+")";

		PreparedStatement ps  = null;
		try {
			ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			// Binds each escaped name in list order, matching the placeholders built from the same
			// list.
			for(int i=0;i<vHostList.size();i++)
			{
				ps.setString(i+1,VMMonitorDBUtil.escapeSpecialCharacters(vHostList.get(i).toString()));
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
    	
		List vhostProps				= VMMonitorDBUtil.executeQuery(ps);
		
		if(vhostProps == null || vhostProps.size() == 0){
			return null;
		}
		HashMap hostPropsMap	= new HashMap();
		for (int j = 0; j < vhostProps.size(); j++){
			HashMap hostMap = (HashMap)vhostProps.get(j);
			String hName = (String)hostMap.get("VHOST_NAME");
			hostPropsMap.put(hName, hostMap);
		}
	   	return hostPropsMap;
	}
	/**
	 * Finds one VM by its escaped entity name under a host name and returns the first row as a map
	 * with the NAME, MOID, ENTITY_ID and host columns; null when none match.
	 */
	public static HashMap getVMPropsForVM(String entityName,String hostName){
		String qry="SELECT NAME,MOID,ENTITY_NAME,ENTITY_ID,VHOST_NAME,VHOST_DNS_NAME FROM VIEntityMOMap JOIN ManagedObject ON "+
		"ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN VMProperties ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID JOIN VHostProps ON"+
		" VHostProps.VHOST_ID=VMProperties.VHOST_ID WHERE VIEntityMOMap.ENTITY_NAME=? AND VHostProps.VHOST_NAME=?;";
		HashMap map	= null;
    	try {
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(entityName));
    		ps.setString(2, hostName);
    		List eIdList = VMMonitorDBUtil.executeQuery(ps);
			if(eIdList!=null && eIdList.size()>0) {
				map	= (HashMap)eIdList.get(0);
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
		return map;
	}
	
	/**
	 * Resolves a host id to the DNS name of its mapped object's Node; null when the host has no
	 * mapped object.
	 */
	public static String getVHostDNSNameFromHostID(Long vHostID){
		String hostDNSName = null;
    	try {
    		String qry="SELECT Node.DNSNAME AS \"DNSNAME\" FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHOST_ID=?";
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setLong(1, vHostID);
    		List vHostList= IPSLADBUtil.executeVIQuery(ps);
    		Properties props = null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				hostDNSName			= (String)props.get("DNSNAME");
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return hostDNSName;
	}
	
	/**
	 * The instance UUID condition and its parameter are added only when instanceUuid is not null,
	 * so the placeholders and bindings stay aligned.
	 */
	public static HashMap getVMPropsUsingUUID(String uuid,String instanceUuid){
		String qry="SELECT vm.VM_ID, vm.VHOST_ID, vm.UUID, vm.INSTANCE_UUID, vh.VHOST_NAME FROM VMProperties AS vm JOIN VHostProps AS vh ON vm.VHOST_ID=vh.VHOST_ID WHERE vm.UUID=?";
		if(instanceUuid!=null) {qry+=" and vm.INSTANCE_UUID = ?";}
		HashMap map	= null;
    	try {	
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, uuid);
    		if(instanceUuid!=null) {ps.setString(2, instanceUuid);}
    		List vmPropsList = VMMonitorDBUtil.executeQuery(ps);
			if(vmPropsList!=null && vmPropsList.size()>0) {
				map	= (HashMap)vmPropsList.get(0);
				
				// Each match costs a second query to attach the host's DNS name; the key is added
				// only when that lookup returns a value.
				Long vhostId = (Long) map.get("VHOST_ID");
				String vhostDNSName = VIEntityUtil.getVHostDNSNameFromHostID(vhostId);
				if(vhostDNSName != null) {
					map.put("VHOST_DNS_NAME", vhostDNSName);
				}
			}
    	}catch(Exception ex) {
			OpManagerLogger.printErr(4,"[vimonitor.exception] Error in getting getVMPropsUsingUUID for instanceUuid : "+instanceUuid,null);
    	}
		return map;
	}

	/**
	 * Another name for getVMPropsForVM with the same argument order.
	 */
	public static HashMap getVMPropsForVHost(String vmName,String vHostName){
		return	getVMPropsForVM(vmName,vHostName);
	}

	
	/**
	 * Returns VHOST_NAME, the DNS name, ENTITY_NAME and the object NAME for a host id; a
	 * non-numeric id is logged and gives null.
	 */
	public static HashMap getVHostPropsForEntityId(String entityId) {
		
		HashMap map = null;

    	String qry = "SELECT VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, ENTITY_NAME, ManagedObject.NAME FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHostProps.VHOST_ID = ?";
    	PreparedStatement ps;
		try{
			ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setLong(1, Long.parseLong(entityId));
			List result = VMMonitorDBUtil.executeQuery(ps);
			if ( ( result != null ) && ( result.size() > 0 ) ) {
				map = (HashMap)result.get(0);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to getVHostPropsForEntityId for VHost id : " + entityId,ex);
		}
		return map;
	}
	
	/**
	 * Deletes the VM objects from discovery for the given list of vmMOs with respected 
	 * parent host id.
	 *
	 * @param  vmMoDetails List of Map containing the VM MO name.
	 * @return boolean on success update.
	 */
    public static boolean deleteVMsFromDiscovery(List<Map> vmMoDetails) {
    	// Removes each VM's entity rows first and then its topology object. The returned status
    	// reflects only the last VM that had a NAME, and one VM's exception does not stop the
    	// loop.
    	boolean deleteStatus = false;

    	OpManagerLogger.printLog(4,"[vimonitor.info]  deleteVMsFromDiscovery : " + vmMoDetails);
    	for ( Map moDetails : vmMoDetails ) {
    		try{
    			deleteVIEntityInfo((Long)moDetails.get("ENTITY_ID"));
    			String vmMOName = (String)moDetails.get("NAME");
    			if ( vmMOName != null ) {
	    			BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
	    			deleteStatus = bouInst.deleteObject(vmMOName);
    			}
    			OpManagerLogger.printLog(1,"[vimonitor.info]  Delete status of VM : " + vmMOName + " : " + deleteStatus);
    		}catch(Exception ex){
    			OpManagerLogger.printErr(4,"[vimonitor.exception] Error occured on deleting VMs from discovery : " + vmMoDetails, ex);
    		}
    	}
    	return deleteStatus;
    }
    
    /**
	 * Deletes the VM objects from discovery for the given vmName with respected 
	 * parent host id.
	 *
	 * @param  vmName Name of the VM.
	 * @param  hostName Name of the Virtual host.
	 * @return boolean on success update.
	 */
    public static boolean deleteVM(String vmName, String hostName) {
    	// Looks the VM up by name under the host; when no row is found, nothing is deleted and
    	// false is returned.
    	HashMap vmMap = getVMPropsForVHost(vmName, hostName);
    	boolean deleteStatus = false;

    	OpManagerLogger.printLog(4,"[vimonitor.info]  deleteVM : "
				+ vmName + " : hostName : " + hostName + " : Map :" + vmMap);
    	if(vmMap != null && !vmMap.isEmpty()){
    		try{
				deleteVIEntityInfo((Long)vmMap.get("ENTITY_ID"));
				String vmMOName = (String)vmMap.get("NAME");
				if ( vmMOName != null ) {
					BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
					deleteStatus = bouInst.deleteObject(vmMOName);
				}
				OpManagerLogger.printLog(1,"[vimonitor.info]  Delete status of VM : " + vmMOName + " : " + deleteStatus);
			}catch(Exception ex){
				OpManagerLogger.printErr(4,"[vimonitor.exception] Error occured on deleting VMs from discovery : " + vmMap, ex);
			}
    	}
    	else{
    		OpManagerLogger.printLog(1,"[vimonitor.info]  No VM is available under this host with the given vm name : "
					+ vmName);
    	}

    	return deleteStatus;
    }

    /**
     * Returns the object details only when exactly one object maps to the entity name; zero or
     * several matches give null and a log line.
     */
    public static HashMap getMODetailsForEntity(String entityName) {
		
		if (isNullOrBlank(entityName))
        {
            return null;
        }
    	String query = "SELECT ManagedObject.NAME, DISPLAYNAME AS \"DISPLAYNAME\", CATEGORY FROM ManagedObject JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME JOIN VIEntityMOMap ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE VIEntityMOMap.ENTITY_NAME=?;";
		PreparedStatement ps = null;
    	try {
    		ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(entityName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	ArrayList<HashMap> rowList = (ArrayList) VMMonitorDBUtil.executeQuery(ps);
    	HashMap moDetails = null;
    	// A statement that failed to prepare is still passed to executeQuery; the size check then
    	// decides the result from whatever list comes back.
    	if (rowList.size()==1) {
    		moDetails = rowList.get(0);
        }
    	else {
    		OpManagerLogger.printLog(1,"[vimonitor.exception] Problem with getting MODetails for entityName : " + entityName + " : moDetails : " + rowList);
    	}
		return moDetails;
    }

    /**
     * Same exactly-one-row rule as getMODetailsForEntity, looked up by object name.
     */
    public static HashMap getMoDetailsForMO(String moName) {
        
        if (isNullOrBlank(moName))
        {
            return null;
        }
        String query = "SELECT ManagedObject.DISPLAYNAME AS \"DISPLAYNAME\", CATEGORY FROM ManagedObject JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME WHERE ManagedObject.NAME=?;";
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(moName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ArrayList<HashMap> rowList = (ArrayList) VMMonitorDBUtil.executeQuery(ps);
        HashMap moDetails = null;
        if (rowList.size()==1) {
            moDetails = rowList.get(0);
        }
        else {
            OpManagerLogger.printLog(1,"[vimonitor.exception] Problem with getting MODetails for MO : " + moName + " : moDetails : " + rowList);
        }
        return moDetails;
    }

	/**
	 * Deletes the VIEntity rows for the id through DataAccess and lets any failure reach the
	 * caller.
	 */
	public static void deleteVIEntityInfo(Long entityId)
    throws Exception {
        DataAccess.delete(new Criteria(new Column("VIEntity", "ENTITY_ID"), entityId,QueryConstants.EQUAL));
  }

    private static void deleteVCenterInfo(Long vcenterID)
    throws Exception {
        DataAccess.delete(new Criteria(new Column("VCenterProps", "VCENTER_ID"), vcenterID,QueryConstants.EQUAL));
    }
    
    private static void deleteVDatastoreInfo(Long vdatastoreid)
    throws Exception
    {
        DataAccess.delete(new Criteria(new Column("VDatastoreProps", "VDATASTORE_ID"), vdatastoreid,QueryConstants.EQUAL));
    }

    /**
     * Reads the VMProperties row only to confirm it exists, then writes the new VHOST_ID through
     * ExtendedDataObject. Returns true only when the row existed and nothing threw.
     */
    public static boolean changeVMParent(Long vmId, String vmMOName, Long newVHostId, String newVHostDNSName, String oldHostMOName){
		boolean status=false;

		try{
			Criteria criteria = new Criteria(new Column("VMProperties", "VM_ID"), vmId, QueryConstants.EQUAL);
			DataObject dataObject=null;

			dataObject = DataAccess.get("VMProperties", criteria);

			if ( dataObject != null ) {
				Iterator iter = dataObject.getRows("VMProperties");
				Row updateRow=null;

				if(iter.hasNext()){
					OpManagerLogger.printLog(1, "[vimonitor.info] RESETTING VM PARENT: Going to update the vhost Id with the new one "+ newVHostId);

					updateRow =  (Row)iter.next();
					if(updateRow != null){
						ExtendedDataObject exDataObject = new ExtendedDataObject();
		                UpdateQueryImpl updateQry = new UpdateQueryImpl("VMProperties");
		                updateQry.setCriteria(criteria);
		                updateQry.setUpdateColumn("VHOST_ID", newVHostId);
		                exDataObject.updateRow(updateQry);
		                exDataObject.add();

		                // When an object name is known, polled data under the old host agent for
		                // that VM and the virtual-machine community is removed so polling does not
		                // continue under the previous parent.
		                if(vmMOName != null)
		                {
		                	Properties match = new Properties();
		                	match.setProperty("agent",oldHostMOName);
		                	match.setProperty("parentObj", vmMOName);
		                	match.setProperty("community", VirtualizationUtil.vmcomprop.getProperty("VirtualMachine"));
		                	VIEntityUtil.removePolledDatas(match);
		                }
						status = true;
					}
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"[vimonitor.exception] VHOST ID: Update Failed ", ex); //NO I18N
			status = false;
		}

		return status;
	}

    public static boolean updateVIEntityMOMap(Long vmId, Long newMOId) {
        return updateVIEntityMOMap(vmId, newMOId, null);
    }
    
    /**
     * Updates the mapping row locally first, then sends the same change as an update query through
     * MonitorNotifier.sendUpdateQuery. ENTITY_NAME changes only when moName is given; true means
     * the row existed and both steps completed.
     */
    public static boolean updateVIEntityMOMap(Long vmId, Long newMOId, String moName){
		boolean status=false;

		try{
			Criteria criteria = new Criteria(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
			DataObject dataObject=null;

			dataObject = DataAccess.get("VIEntityMOMap", criteria);

			if ( dataObject != null ) {
				Iterator iter = dataObject.getRows("VIEntityMOMap");
				Row updateRow=null;

				if(iter.hasNext()){
					updateRow =  (Row)iter.next();
					if(updateRow != null){
						updateRow.set("MO_ID", newMOId);
                                                if(moName != null){
                                                    updateRow.set("ENTITY_NAME", moName);
                                                }
						dataObject.updateRow(updateRow);
						DataAccess.update(dataObject);

		                UpdateQueryImpl updateQry = new UpdateQueryImpl("VIEntityMOMap");
		                updateQry.setCriteria(criteria);
		                updateQry.setUpdateColumn("MO_ID", newMOId);
                                if(moName != null){
                                    updateQry.setUpdateColumn("ENTITY_NAME", moName);
                                }
		                MonitorNotifier.sendUpdateQuery(updateQry,339);
						status = true;
					}
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"[vimonitor.exception] NEW MO ID: Update Failed "+vmId, ex); //NO I18N
			status = false;
		}

		return status;
	}

    /**
     * A null or empty list returns true at once, since nothing needs changing.
     */
    public static boolean updateVIEntityMOMap(ArrayList<Long> vmIdList, Long newMOId) {
        if(vmIdList == null || vmIdList.isEmpty()) {
            return Boolean.TRUE;
        }
        boolean status = false;
        try{
            Criteria criteria = null;
            // Joins the ids with OR into one criteria; for ids [10, 11] it reads ENTITY_ID=10 OR
            // ENTITY_ID=11.
            for(int k=0; k<vmIdList.size(); k++){
                Long vmId = vmIdList.get(k);
                if(k==0){
                    criteria = new Criteria(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
                }
                else{
                    criteria = criteria.or(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
                }
            }
            DataObject dataObject=null;

            dataObject = DataAccess.get("VIEntityMOMap", criteria);

            if ( dataObject != null ) {
                Iterator iter = dataObject.getRows("VIEntityMOMap");
                Row updateRow=null;

                while(iter.hasNext()){
                    updateRow =  (Row)iter.next();
                    if(updateRow != null){
                        updateRow.set("MO_ID", newMOId);
                        dataObject.updateRow(updateRow);
                    }
                }
                // All matched rows are written in one update, and one notification carries the
                // same criteria.
                DataAccess.update(dataObject);

                UpdateQueryImpl updateQry = new UpdateQueryImpl("VIEntityMOMap");
                updateQry.setCriteria(criteria);
                updateQry.setUpdateColumn("MO_ID", newMOId);
                MonitorNotifier.sendUpdateQuery(updateQry,339);
                status = true;
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Bulk NEW MO ID: Update Failed "+vmIdList, ex); //NO I18N
            status = false;
        }
        return status;
    }

	/**
	 * Checks the object out, sets the display name and writes it back; on an exception the object
	 * is unlocked and the error logged. A null object is skipped without an update.
	 */
	public static void updateMODisplayName( String moName,String displayName) throws Exception
	{
            OpManagerObject opmObj = null;
            try
            {
                if(topoAPI == null)
                    topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                opmObj = 
                (OpManagerObject)topoAPI.checkOut( moName,5 );
                if(	opmObj != null )
                {
                    opmObj.setDisplayName(displayName);		
                    topoAPI.updateObject( opmObj,false,true );
                }
            }
            catch (Exception exp)
            {
                    topoAPI.unlock(opmObj);
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updating vm DisplayName : Error occured for : "+moName, exp);
            }
	}

        /**
         * Returns the first host row for the object name, with id, name, DNS name, MOID and
         * vendor, or null when the object is not a mapped host or the query fails.
         */
        public static Map getVHostPropsFromMOName(final String moName) {
        	PreparedStatement ps = null;
            try {
                final String qry = "SELECT VHOST_ID, VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, MOID AS \"MOID\", VENDOR_NAME FROM VHostProps vh JOIN VIEntityMOMap vimo ON vh.VHOST_ID=vimo.ENTITY_ID JOIN ManagedObject mo ON vimo.MO_ID=mo.MOID JOIN Node ON Node.NAME=mo.NAME WHERE mo.NAME=?";
                ps = ConnectionPool.getInstance().getPreparedStatement(qry);
                ps.setString(1, moName);
                final List eIdList = VMMonitorDBUtil.executeQueryAsPreparedStatement(ps);
                return (eIdList != null && !eIdList.isEmpty()) ? (HashMap) eIdList.get(0) : null;
            }
            catch (final Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        
        /**
         * Decides what a deleted topology object was and cleans up accordingly: a host (found by
         * DNS name), a management server (found by object name, checked only when it is not a
         * host), or otherwise a virtual machine. An object without a name is ignored.
         */
        public static void checkAndDeleteVIDeviceInfo(final OpManagerObject opmObj) {
            HashMap deleteEntityMap = new HashMap();
            final String moName = opmObj.getName();
            if (moName == null) {
            	return;
            }
            try {
                final String moDNSName = opmObj.getDnsName();
                final String moDeviceType = opmObj.getType();
                boolean isHostDeletion = Boolean.FALSE;
                final Long vhostId = getVHostIDFromDNSName(moDNSName);
                
                if (vhostId != null && vhostId > 0L) {
                    isHostDeletion = Boolean.TRUE;
                }
                
                Long vcenterId = null;
                if (!isHostDeletion) {
                	vcenterId = getVCenterIDFromMOName(moName);
                }
                
                List entityDetails = null;
                // For a management server, the event monitor is removed by DNS name and every
                // entity monitored through it is listed. Hosts without their own object are
                // deleted, and entities flagged as monitored from the management server are
                // gathered so they can be re-registered under their own agents after the server's
                // polls are deleted.
                if (vcenterId != null && vcenterId > 0L) {
                    VIEventUtil.deleteVIEventMonitor(moDNSName);
                	OpManagerLogger.printLog(1, "[vimonitor.exception] Delete/Update Vcenter entity Details : " + moName);
                	final String qryToGetEntityDetails = VMMonitorQueryGenerator.getInstance().getVirtualDevicesMonitoredUnderAgent(moName, "vCenter");
                	int availableEntities = 0;
                    if (!VIEntityUtil.isNullOrBlank(qryToGetEntityDetails)) {
                        entityDetails = VMMonitorDBUtil.executeQuery(qryToGetEntityDetails);
                    }
                    final HashMap unMapHostDetails = new HashMap();
                    if (entityDetails != null && entityDetails.size() != 0) {
                    	availableEntities = entityDetails.size();
                    }
                	for (int i = 0; i < availableEntities; ++i) {
                		HashMap entityDetail = (HashMap) entityDetails.get(i);
                		final String entityType = (String) entityDetail.get("ENTITY_TYPE");
                		final Long entityId = (Long) entityDetail.get("ENTITY_ID");
                		final Integer mgmtFromAgt = (Integer) entityDetail.get("MONITORED_FROM_MGMT_SERVER");
                		boolean independentHost = Boolean.TRUE;
                		if (mgmtFromAgt != null && mgmtFromAgt == 1) {
                			independentHost = Boolean.FALSE;
                		}
                		if ("HostSystem".equals(entityType)) {
                			final String hostMO = (String)entityDetail.get("MONAME");
                			if (VIEntityUtil.isNullOrBlank(hostMO) && entityId != null) {
                				VIEntityUtil.deleteVIEntityInfo(entityId);
                			}
                		}
                		if (!independentHost) {
                			entityDetail.put("ENTITY_TYPE", entityType);
                			unMapHostDetails.put(entityId, entityDetail);
                		}
                        VIEntityUtil.deleteVCenterInfo(vcenterId);
                		OpManagerLogger.printLog(1, "[vimonitor.exception] Deleted/Updated The Virtual Entities Details Monitored From VCenter : " + moDNSName);
                    }
                	try {
                        final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                        pollAPI.deletePoll(moName);
                    }
                	catch (Exception exp) {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with unmapping Virtual Entities Details monitored under Vcenter Agent : " + moDNSName, exp);
                    }
                    VIEntityUtil.unMapHostMonitorFromVCenter(unMapHostDetails);
                    VIEntityUtil.clearAllCache(moDNSName);
                }
                else {
                	// For a host, each entity row is tagged with the agent that polls it. The
                	// agent defaults to the host object, while an ESXServer host monitored through
                	// a management server uses the "vCenter" agent resolved from its agent DNS
                	// name. Once any row reports MONITORED_FROM_MGMT_SERVER = 1, independentHost
                	// stays false for the rest of the loop.
                	if (isHostDeletion) {
                		OpManagerLogger.printLog(1, "[vimonitor.exception] Deleting Virtual Host " + moDeviceType + " entity Details : " + moName);
                		String qryToGetEntityDetails = VMMonitorQueryGenerator.getInstance().getVirtualDevicesMonitoredUnderAgent(moName, "HostSystem");
                		int availableEntities = 0;
                		if (!VIEntityUtil.isNullOrBlank(qryToGetEntityDetails)) {
                            entityDetails = VMMonitorDBUtil.executeQuery(qryToGetEntityDetails);
                        }
                        if (entityDetails != null && entityDetails.size() != 0) {
                        	availableEntities = entityDetails.size();
                        }
                        String agtMOName = moName;
                        String agtType = "HostSystem";
                        boolean independentHost = Boolean.TRUE;
                        for (int i = 0; i < availableEntities; ++i) {
                        	HashMap entityDetail = (HashMap) entityDetails.get(i);
                    		final Integer monitoredFrmAgt = (Integer) entityDetail.get("MONITORED_FROM_MGMT_SERVER");
                    		if (monitoredFrmAgt != null && monitoredFrmAgt == 1) {
                    			independentHost = Boolean.FALSE;
                    		}
                    		final String entityType = (String) entityDetail.get("ENTITY_TYPE");
                    		if (entityType.equals("HostSystem") && !independentHost && moDeviceType.equals("ESXServer")) {
                        		String agtDNSName = VICredentialUtil.getVHostAgentDNSName(moName);
                        		agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
                        		agtType = "vCenter";
                        	}
                    		entityDetail.put("AGENT_MONAME", agtMOName);
                    		entityDetail.put("AGENT_TYPE", agtType);
                    		entityDetail.put("OBJ_TYPE", moDeviceType);
                    		entityDetail.put("DELETE_THRESHOLD", Boolean.TRUE);
                    		final Long entityId = (Long) entityDetail.get("ENTITY_ID");
                    		deleteEntityMap.put(entityId, entityDetail);
                        }
                        
                        // Hosts of types other than ESXServer have their polls deleted directly by
                        // object name; ESXServer polled data is removed entry by entry in
                        // deleteVHostDetails through removeVMwareApiMonitor.
                        if (!moDeviceType.equals("ESXServer")) {
                            final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
                            pollAPI.deletePoll(moName);
                        }
                        
                        if (availableEntities > 0) {
                        	VIEntityUtil.deleteVHostDetails(deleteEntityMap);
                        	OpManagerLogger.printLog(1, "[vimonitor.exception] Deleted/Updated " + moDeviceType + " entity Details : " + moName);
                        	// The host's event monitor is removed only when no entity reported
                        	// being monitored from a management server.
                        	if (independentHost) {
                        		VIEventUtil.deleteVIEventMonitor(moDNSName);
                        	}
                        	VIEntityUtil.clearAllCache(moDNSName);
                        	entityDetails = null;
                        }
                	}
                	else {
                		// A VM with no VMProperties row needs no cleanup. A vendor name lacking
                		// the literal tested below marks the VM as isHyperVM, which skips the
                		// agent lookup and monitor removal.
                		final Map vmMap = VMMonitorDBUtil.getVMProps(moName);
                		if (vmMap.isEmpty()) {
                			return;
                		}
                		final Long vmId = (Long) vmMap.get("VM_ID");
                		boolean isHyperVM = Boolean.FALSE;
                		final String hostVendor = (String) vmMap.get("VENDOR_NAME");
                		if (hostVendor != null && hostVendor.indexOf("VMware") == -1) {
                			isHyperVM = Boolean.TRUE;
                		}
                		OpManagerLogger.printLog(1,"[vimonitor.exception] Deleting Virtual Machine Entity Details : " + moName + " of host vendor :" + hostVendor);
                		int markedForDelete = 0;
                		if (vmMap.containsKey("MARKED_FOR_DELETE")) {
                			markedForDelete = (Integer) vmMap.get("MARKED_FOR_DELETE");
                		}
                		String agtDNSName = null;
                		if (!isHyperVM) {
                			agtDNSName = VICredentialUtil.getVMachineAgentDNSName(moName);
                		}
                		// A VM already marked for delete loses its entity rows. Any other VM keeps
                		// its entity, with its mapping MO_ID set to -5, so it can be mapped again.
                		if (markedForDelete == 1) {
                			VIEntityUtil.deleteVIEntityInfo(vmId);
                		}
                		else {
                			VIEntityUtil.updateVIEntityMOMap(vmId, Long.valueOf(-5L));
                		}
                		// Only VMs that are not isHyperVM and have an agent get their monitors and
                		// thresholds removed; ID providers are notified in both cases.
                		if (!isHyperVM && agtDNSName != null) {
                			String agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
                			final HashMap monitorDeletedProp = new HashMap();
                			final Long moid = (Long) vmMap.get("MOID");
                			monitorDeletedProp.put("MO_ID", moid);
                			monitorDeletedProp.put("ENTITY_ID", vmId);
                			monitorDeletedProp.put("ENTITY_TYPE", "VirtualMachine");
                			monitorDeletedProp.put("DELETE_THRESHOLD", Boolean.TRUE);
                			monitorDeletedProp.put("AGENT_NAME", agtMOName);
                			final List monitorDeleteList = new ArrayList();
                			monitorDeleteList.add(monitorDeletedProp);
                			OpManagerLogger.printLog(1,"[vimonitor.exception] Delete Virtual Machine Threshold Details : " + moName);
                			VIEntityUtil.removeVMwareApiMonitor(monitorDeleteList);
                			DefaultIdProvider.notifyIDProviders();
                		}
                		else {
                			DefaultIdProvider.notifyIDProviders();
                		}
                	}
                }
            }
            catch (Exception exp) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Exception : On deleting Virtual Device Details: " + moName, exp);
            }
            finally {
            	deleteEntityMap.clear();
            	deleteEntityMap = null;
            }
        }


    /**
     * Re-homes entities that were polled through a deleted management server. A host becomes its
     * own agent, is re-registered for polling with its datastores and gets its VHostProps row
     * reset. A VM is re-registered under its host agent. Entries with no object name are skipped.
     */
    private static void unMapHostMonitorFromVCenter(HashMap unMapHostDetails) {
        ArrayList unMapHosts = new ArrayList();

        Iterator unMapHostProps = unMapHostDetails.keySet().iterator();
        Long entityId = null;
        HashMap hostDetails = null;
        String moName = null, entityType = null;

        Properties updProps = new Properties();
        // The same Properties serves every host. VCENTER_ID is never put into it, so
        // updateHostSelfMonitoredStatus writes null into that column for each host.
        updProps.put("MOR_ID", "ha-host");
        updProps.put("MONITORED_FROM_MGMT_SERVER", Boolean.FALSE);
        ArrayList hostIdDnsName = new ArrayList();
        ArrayList vmIdDnsName = new ArrayList();

        while(unMapHostProps.hasNext()) {
            entityId = (Long)unMapHostProps.next();
            hostDetails = (HashMap)unMapHostDetails.get(entityId);
            moName = (String)hostDetails.get("MONAME");
            entityType = (String)hostDetails.get("ENTITY_TYPE");
            if(moName != null) {
                try {
                        if("HostSystem".equals(entityType)) {
                            hostDetails.put("AGENT_MONAME", moName);
                            String hostDNSName = (String)hostDetails.get("DNSNAME");
                            hostDetails.put("AGENT_DNSNAME", hostDNSName);
                            OpManagerLogger.printLog(1, "[vimonitor.exception] Re-Registering the ESX Host For Polling with self Monitoring MO");
                            registerVMHostForPolling(hostDetails);
                            updateHostSelfMonitoredStatus(entityId, updProps);
                            VIEventUtil.scheduleVIEventMonitorTask(hostDNSName);
                        }
                        else if("VirtualMachine".equals(entityType)) {
                            OpManagerLogger.printLog(1, "[vimonitor.exception] Re-Registering the Virtual Machine For Polling with host agent with self Monitoring "+" :"+moName);
                            registerVMForPolling(moName);
                        }
                }
                catch(Exception eee) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with unmapping Virtual Entities Details monitored under Vcenter Agent : "+moName, eee);
                }
            }
            
        }
       
    }

    /**
     * Processes the entities collected for a host deletion in a fixed order: build the monitor
     * entries for ESXServer objects and sort entities into deletes and remaps, then remove
     * monitors, delete host entities, update mappings and change VM categories.
     */
    private static void deleteVHostDetails(HashMap deleteHostDetails) {
        List monitorDeleteList = new ArrayList();
        Iterator deleteHostProps = deleteHostDetails.keySet().iterator();
        Long entityId = null;
        HashMap hostDetails = null, monitorMap = null;
        String moName = null, hostObjType = null;
        String agentType = null,entityType = null;
        String agtMOName = null;
        Boolean deleteThreshold = Boolean.FALSE;
        ArrayList deleteHosts = new ArrayList();
        ArrayList<Long> updHostsMoid = new ArrayList<Long>();
        ArrayList<Long> updVMMoid = new ArrayList<Long>();

        Properties updateProps = null;
        String entityCategory = null;
        HashMap updtVMMOProps = new HashMap();

        while(deleteHostProps.hasNext()){
            entityId = (Long)deleteHostProps.next();
            hostDetails = (HashMap)deleteHostDetails.get(entityId);
             monitorMap = new HashMap();
            moName = (String)hostDetails.get("MONAME");
            hostObjType = (String)hostDetails.get("OBJ_TYPE");
            agentType = (String)hostDetails.get("AGENT_TYPE");
            entityType = (String)hostDetails.get("ENTITY_TYPE");
            Long moid = (Long)hostDetails.get("MAPPED_MOID");
            // Monitor entries are built only for ESXServer objects that have a name; other host
            // types had their polls deleted by the caller.
            if(moName != null && ("ESXServer".equals(hostObjType))) {
                monitorMap.put("MO_ID", moid);
                monitorMap.put("ENTITY_ID", entityId);
                monitorMap.put("ENTITY_TYPE", entityType);
                monitorMap.put("AGENT_TYPE", agentType);
                
                agtMOName = (String)hostDetails.get("AGENT_MONAME");
                monitorMap.put("AGENT_NAME", agtMOName);
                deleteThreshold = (Boolean)hostDetails.get("DELETE_THRESHOLD");
                monitorMap.put("DELETE_THRESHOLD", deleteThreshold);
                monitorMap.put("NAME", moName);
                monitorDeleteList.add(monitorMap);
            }
            String isVCDelete = (String)hostDetails.get("isVCDelete"); 
            // A host polled by itself, or one flagged isVCDelete "YES", is deleted outright; a
            // host polled through a "vCenter" agent keeps its entity and is later remapped to
            // MO_ID -5.
            if("HostSystem".equals(entityType)) {
                if("HostSystem".equals(agentType) || "YES".equals(isVCDelete))
                {
                    deleteHosts.add(entityId);
                }
                else if("vCenter".equals(agentType)) {
                    updHostsMoid.add(entityId);
                }

            }
            else if("VirtualMachine".equals(entityType)) {
                
                if("vCenter".equals(agentType))
                { 
                    // VMs already at MO_ID -5 are left alone; other VMs under a "vCenter" agent
                    // are later remapped to MO_ID -4.
                    if(moid != null && moid.longValue() != -5L)
                        updVMMoid.add(entityId);
                }
            }
            // a virtual machine that is disassociated from its host gets the
            // server category in OpManager
           
            if("VirtualMachine".equals(entityType)) {
                if(!(moName != null))
                    continue;
                
                updateProps = new Properties();
                
                entityCategory = (String)hostDetails.get("CATEGORY");
                // Only VMs still in category VirtualDevice are queued to become "Server"; VMs in
                // any other category keep theirs.
                if("VirtualDevice".equals(entityCategory)) {
                    updateProps.put("CATEGORY", "Server");
                    
                }

                if(updateProps.size() > 0) {
                    updtVMMOProps.put(moName , updateProps);
                    
                }
            }
            
        }

        //unregister the API monitors, then delete the hosts
       removeVMwareApiMonitor(monitorDeleteList);
       Long eId = (long)-1;
       try{
        // All deletions share one try block, so the first failure stops the rest, and eId names
        // the id that failed in the log.
        for(int j = 0; j < deleteHosts.size(); j++) {
            eId = (Long)deleteHosts.get(j);
            deleteVIEntityInfo(eId);
        }
       }
       catch(Exception dexp) {
           OpManagerLogger.printErr(1, "[vimonitor.exception] Exception while Delete VIEntity HostId  : "+eId, dexp);
       }
       updateVIEntityMOMap(updHostsMoid, Long.valueOf(-5L));
       updateVIEntityMOMap(updVMMoid, Long.valueOf(-4L));
        //change the categories of the entities
        Iterator updateVMMO = updtVMMOProps.keySet().iterator();
        String updtMO = null;
       while(updateVMMO.hasNext()) {
            updtMO = (String)updateVMMO.next();
            updateProps = (Properties)updtVMMOProps.get(updtMO);
            updateVirtualDeviceMOProps(updtMO, updateProps);
        }
        
    }


    /**
     * Removes the entity mapping of a VM, then its threshold objects and threshold rules. When the
     * map has no MARKED_FOR_DELETE key the default here is 1, so the entity rows are deleted.
     */
    public static void deleteVMDetails(String moName, Long moID) {
        try {
            Map vmMap = VMMonitorDBUtil.getVMProps(moName);
            OpManagerLogger.printLog(4, "[vimonitor.info] VMWARE : DELETION OF VM : name :  "+moName+" and Map : "+vmMap);
            // if no record is found for this VM
            if(vmMap.isEmpty())
                return;
            String vmName = (String)vmMap.get("VM_NAME");
            int markedForDelete = 1;
            if(vmMap.containsKey("MARKED_FOR_DELETE"))
                markedForDelete = (Integer)vmMap.get("MARKED_FOR_DELETE");
            //take care of unmonitoring entities that are monitored under hyperv devices
            boolean isHyperVM = Boolean.FALSE;
            String hostVendor = (String)vmMap.get("VENDOR_NAME");
            if(hostVendor != null && !(hostVendor.indexOf("VMware") != -1))
                isHyperVM = Boolean.TRUE;

            String agtDNSName = "";
            if(!isHyperVM)
                agtDNSName = VICredentialUtil.getVMachineAgentDNSName(moName);
        
            Long vmId = (Long)vmMap.get("VM_ID");
            try {
                if(markedForDelete == 1)
                    VIEntityUtil.deleteVIEntityInfo(vmId);
                else
                    VIEntityUtil.updateVIEntityMOMap(vmId, Long.valueOf(-5L));
                // For isHyperVM the method ends after the database step, leaving threshold cleanup
                // to other code.
                if(isHyperVM)
                    return;
            } catch (Exception exp) {
            
                OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with deleting Virtual Machine ID: "+vmId, exp);
            }
            //delete the threshold objects related to this VM
            VIThresholdUtil.removeThresholdObjects(agtDNSName, moName);
        
            //delete the threshold rules of this VM
            ArrayList<Long> vMoidList = new ArrayList<Long>();
            // The threshold rule removal takes a list, so the single moID is wrapped in one.
            vMoidList.add(moID);
            VIThresholdUtil.removeVIThreshold(vMoidList, "VirtualMachine", null);
            vMoidList.clear();
            vMoidList = null;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while deleting vm details : ",ex);
        }
    }

    /**
     * Applies the CATEGORY, TYPE and PARENTKEY values from updateProps. Category changes only when
     * the object is still VirtualDevice; type and parent key change only when they differ. The
     * object is written back only if something changed and is always unlocked.
     */
    private static void updateVirtualDeviceMOProps(String vdMoName, Properties updateProps) {
        OpManagerObject opmObj = null;
        try {
            if(topoAPI == null){
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            opmObj = (OpManagerObject)topoAPI.checkOut(vdMoName, (byte)5);
            if(opmObj == null){
                OpManagerLogger.printLog(1, "[vimonitor.exception] update VirtualDevice MOProps : mo null for "+vdMoName);
                return;
            }
            else {
                boolean updObj = Boolean.FALSE;
                String oldCategory = opmObj.getCategory();
         
                String newCategory = (String)updateProps.get("CATEGORY");
                
                if("VirtualDevice".equals(oldCategory) && newCategory != null) {

                    opmObj.setCategory(newCategory);
                    updObj = Boolean.TRUE;
                }
            
                String objType = (String)updateProps.get("TYPE");
                String oldObjType = opmObj.getType();
                if(objType != null && !objType.equals(oldObjType)) {
                    opmObj.setType(objType);
                    updObj = Boolean.TRUE;
                }

                String objParentKey = (String)updateProps.get("PARENTKEY");
                String oldObjParentKey = opmObj.getParentKey();
                if(objParentKey != null && !objParentKey.equals(oldObjParentKey)) {
                    opmObj.setParentKey(objParentKey);
                    updObj = Boolean.TRUE;
                }

                if(updObj)
                    topoAPI.updateObject(opmObj, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
            }
        }
        catch (Exception exp) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on updating new properties for virtualdevice : name : "+vdMoName, exp);
        }
        finally {
            if(opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                }
                catch(Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updateVirtualDeviceMOProps: Error occured on unlocking obj : "+opmObj.getName() , ex);
                }
            }
        }
    }
    

    /**
     * Moves the category to the one given only while the object is VirtualDevice, and sets the
     * parent key when it is null or differs. Callers pass "" to clear it. An object whose IP
     * address is not valid is then deleted from the topology.
     */
    private static void updateVMCategoryAndParent(String moName, String parentName, String category) {
        OpManagerObject opmObj = null;
        try {
            if(topoAPI == null){
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            }
            opmObj = (OpManagerObject)topoAPI.checkOut(moName, (byte)5);
            if(opmObj == null){
                OpManagerLogger.printLog(1, "[vimonitor.exception] UPDATE VM Category and Parent : mo null for "+moName);
                return;
            }
            else {
                String oldCategory = opmObj.getCategory();
                boolean updObj = Boolean.FALSE;

                if("VirtualDevice".equals(oldCategory)) {
                    opmObj.setCategory(category);
                    updObj = Boolean.TRUE;
                }
            
                String oldParentKey = opmObj.getParentKey();
                if(oldParentKey == null )
                    oldParentKey = "";
           
                // A null oldParentKey has already become "", so passing "" to an object with no
                // parent makes no change, while a null parentName always counts as a change.
                if(parentName == null || !oldParentKey.equals(parentName)) {
                    opmObj.setParentKey(parentName);
                    updObj = Boolean.TRUE;
                }
           
                if(updObj)
                    topoAPI.updateObject(opmObj, false, true);

                String ipAddress = opmObj.getIpAddress();
                if(!VIDiscoveryUtil.isValidIPAddress(ipAddress)) {
                    BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
                    boolean deleteStatus = bouInst.deleteObject(moName);
                    OpManagerLogger.printLog(1, "[vimonitor.info] updateVMCategoryAndParent:Delete status of dummy VM : "+moName+" : "+deleteStatus);
                }
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured to change vm category and parent : name : "+moName, ex);
        }
        finally {
            if(opmObj != null) {
                try {
                    topoAPI.unlock(opmObj);
                }
                catch(Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updateVMCategoryAndParent: Error occured on unlocking obj : "+opmObj.getName() , ex);
                }
            }
        }
        
    }

    /**
     * Clears the credential service cache for the name and notifies ID providers; errors are only
     * logged.
     */
    public static void clearAllCache(String entityMOName) {
        try {
            VICredentialUtil.clearServiceCache(entityMOName);
            DefaultIdProvider.notifyIDProviders();
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while clearing the cache....",ex);
        }
    }

    /**
     * Returns true when applyDeviceType completed without throwing; the result of the device-type
     * change itself is not checked.
     */
    public static boolean applyMOType(String moName, String type, String pdParentObj, String category) {
        boolean result = Boolean.FALSE;
        try {
            ApplyDeviceType adt = new ApplyDeviceType();
            adt.applyDeviceType(moName, type, pdParentObj, category);
            result = Boolean.TRUE;
        }
        catch(Exception epx) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] CHANGE VM TYPE : Error occured while changing device type for vm : "+moName, epx);
        }
        return result;
    }
   

    /**
     * Only resolves the name to an address; no packet is sent, so true means the name resolves.
     */
    private static boolean isPingable(String devName) {
        boolean pingable = Boolean.FALSE;
        try {
            String ipAddr = InetAddress.getByName(devName).getHostAddress();
            if(ipAddr != null)
                pingable = Boolean.TRUE;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while ip and dns name check : " + devName, ex);
        }
        return pingable;
    }

    /**
     * Moves an entity's mapping from oldDevName to the object in mapObjProps. When the names
     * match, nothing changes and the "nochange" message is returned with result false. Otherwise
     * the mapping is updated, polling under the old object is removed, the old object becomes a
     * "Server" with no parent, and polling is registered under the new object. Result and message
     * are returned as strings.
     */
    public static Map<String, String> mapWithNewMO(String oldDevName, HashMap mapObjProps) {
        String entityType = (String)mapObjProps.get("entityType");
        String parentId = (String)mapObjProps.get("parentId");
        String entityId = (String)mapObjProps.get("entityId");
        String objMOName = (String)mapObjProps.get("moName");
        Long objMOID = (Long)mapObjProps.get("moid");
        String agentDNSName = (String)mapObjProps.get("agtDNSName");
        String agentMOName = (String)mapObjProps.get("agtMOName");
        // ishyperVServer is unboxed directly, so callers must always supply it as a Boolean.
        boolean isHyperVHost = (Boolean)mapObjProps.get("ishyperVServer");
        String mappingErr = NmsUtil.GetString("webclient.vimonitor.devices.host.mapping.error");

        Map<String, String> resultMap = new HashMap<String, String>();
        boolean resultBool = Boolean.FALSE;
        resultMap.put("result", resultBool+"");
        String returnString = "";

        try {
        
            if("VirtualMachine".equals(entityType))
                mappingErr = NmsUtil.GetString("webclient.vimonitor.devices.vm.mapping.error");

            if(!objMOName.equals(oldDevName)) {
                VIEntityUtil.updateVIEntityMOMap(new Long(entityId), objMOID);
                //unregister the polling from the earlier MO
                if(oldDevName != null && !oldDevName.trim().equals("")) {
                    // The two branches remove old polling differently: HyperVServer hosts remove
                    // polled data by device name through HyperVDiscoveryUtil; others remove
                    // thresholds for the old MOID and the entity's polled data through
                    // VmwareInventorySync.
                    if(isHyperVHost) {
                        List list = new ArrayList();
                        list.add(oldDevName);
                        HyperVDiscoveryUtil.getInstance().removeHyperVPolledData(agentDNSName, list);
                    }
                    else {
                        Long oldMOID = MODBUtil.getInstance().getIdForMOName(oldDevName);
                        VIThresholdUtil.removeVIThreshold(oldMOID, entityType, agentMOName, null, new Long(entityId));
                        List<Long> nameList = new ArrayList<Long>();
                        nameList.add(new Long(entityId));
                        Map vmTypeMap = new HashMap(2);
                        vmTypeMap.put(entityType, nameList);
                        VmwareInventorySync.removePolledData(vmTypeMap, agentDNSName);
                    }
                    VIEntityUtil.updateVMCategoryAndParent(oldDevName, "", "Server");
                }

                //register the entity for polling with this MO
                if(isHyperVHost) {
                    // For HyperVServer hosts, polling is set up by applying the
                    // "HyperV-VirtualMachine" device type to the agent object, with the new object
                    // name as the polled-data parent.
                    VIEntityUtil.applyMOType(NetWatchUtil.getRealName(agentDNSName, null), "HyperV-VirtualMachine", objMOName, null);
                }
                else {
                    Map discoveredProps = new HashMap();
                    discoveredProps.put("entityType", entityType);
                    discoveredProps.put("entityID", new Long(entityId));
                    discoveredProps.put("agentDnsName", agentDNSName);
                    discoveredProps.put("agentMoName", agentMOName);
                    discoveredProps.put("moID", objMOID);
                    discoveredProps.put("name", objMOName);
                    List deviceList = new ArrayList(2);
                    deviceList.add(discoveredProps);
                    // Version "4.0.0" is used unless a lookup runs. VMs take their parent host's
                    // version; hosts take their own and also register each datastore under the
                    // same object and agent.
                    String hostVersion = "4.0.0";
                    if(entityType.equals("VirtualMachine")) {
                        hostVersion = VIEntityUtil.getHostversion(new Long(parentId));
                    }
                    else if(entityType.equals("HostSystem")) {
                        hostVersion = VIEntityUtil.getHostversion(new Long(entityId));
                        Map<String, Map> hostDSMap = VMMonitorDBUtil.getDatastoreIndexMap(new Long(entityId));
                        Map dsProps = null;
                        HashMap dsDetail = null;
                        for(Object key : hostDSMap.keySet()) {
                            dsDetail = (HashMap)hostDSMap.get(key);
                            Long datastoreId = (Long)dsDetail.get("VDATASTORE_ID");
                            dsProps = new HashMap();
                            dsProps.put("entityType",  "Datastore");
                            dsProps.put("entityName", (String)dsDetail.get("DATASTORE_NAME"));
                            dsProps.put("entityID",  datastoreId);
                            dsProps.put("agentDnsName", agentDNSName);
                            dsProps.put("agentMoName", agentMOName);
                            dsProps.put("moID", objMOID);
                            dsProps.put("name", objMOName);
                            deviceList.add(dsProps);
                        }
                    }
                    VmwareInventorySync.registerForPolling(deviceList, hostVersion);
                }
                resultBool = Boolean.TRUE;
                //add the ESX server as a hardware component
                String type = (String)mapObjProps.get("type");
                // Only an ESXServer type that is not on a HyperVServer host is added or updated as
                // a monitored hardware component, named by displayName.
                if(!isHyperVHost && "ESXServer".equals(type)) {
                    String displayName = (String) mapObjProps.get("displayName");
                    HashMap<String, Object> componentMap = new HashMap<String, Object>();
                    componentMap.put("componentMOID", objMOID);
                    componentMap.put("ComponentType", "ESXServer");
                    componentMap.put("ComponentName",displayName);
                    componentMap.put("IsAlarmSuppressed","false");
                    componentMap.put("IsMonitored","true");
                    HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
                }
            }
            else {
                OpManagerLogger.printLog(1, "[vimonitor.exception] mapWithNewMO: both the objs are same.. vmMO New : "+objMOName+" vmMO Old : " + oldDevName);
                returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.nochange");
            }
        }
        catch(Exception ex) 
        {
            OpManagerLogger.printErr(1,"[vimonitor.exception] mapWithNewMO: Error occured while changing MO for: virtualDevice Id:"+entityId+":type:"+entityType,ex);
                returnString = mappingErr;
        }
        resultMap.put("message", returnString);
        resultMap.put("result", resultBool+"");
        return resultMap;
    }


	/**
	 * Registers one VM for polling from its stored properties. It skips VMs whose vendor does not
	 * start with the vendor literal tested here and VMs marked for delete. The agent comes from
	 * the VM's credential mapping, and the host version from VHOST_VERSION.
	 */
	public static void registerVMForPolling(String devMOName)
	{
		try {
			Map vmMap = VMMonitorDBUtil.getVMProps(devMOName);

			if(vmMap.size() == 0) return;

			String fromVendor = (String) vmMap.get("VENDOR_NAME");

			if(fromVendor == null || !fromVendor.startsWith("VMware")) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] VM not registered for Polling :: Hyper-V VM:"+devMOName);
				return;
			}

			int markedForDelete = 0;

			if(vmMap.containsKey("MARKED_FOR_DELETE")) markedForDelete = (Integer)vmMap.get("MARKED_FOR_DELETE");

			if(markedForDelete == 1) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] VM not registered for Polling :: Orphaned VM:"+devMOName);
				return;
			}

			Map vmProps = new HashMap();
			vmProps.put("entityType", "VirtualMachine");
			vmProps.put("entityName", (String)vmMap.get("VM_NAME"));
			vmProps.put("entityID", (Long)vmMap.get("ENTITY_ID"));
			String hostDNSName = (String)vmMap.get("VHOST_DNS_NAME");
			String agtDNSName = VICredentialUtil.getVMachineAgentDNSName(devMOName);
			String agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
			vmProps.put("agentDnsName", agtDNSName);
			vmProps.put("agentMoName", agtMOName);
			vmProps.put("moID", (Long)vmMap.get("MOID"));
			vmProps.put("name", devMOName);

			List deviceList = new ArrayList(2);
			deviceList.add(vmProps);

			String hostVersion = (String)vmMap.get("VHOST_VERSION");
			VmwareInventorySync.registerForPolling(deviceList, hostVersion);
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] registerVMForPolling -> exception while register VM For Polling "+devMOName, e);
		}
	}

	/**
	 * Registers a host and each of its datastores in one call; every datastore entry reuses the
	 * host's object id, name and agent, so datastore polls hang under the host object.
	 */
	private static void registerVMHostForPolling(HashMap hostMap)
	{
		try {
			if(hostMap.size() == 0) return;

			List deviceList = new ArrayList(2);
			String devMOName = (String)hostMap.get("MONAME");
			Long hostMoid = (Long)hostMap.get("MAPPED_MOID");
			Long hostId = (Long)hostMap.get("ENTITY_ID");
			String hostVersion = (String)hostMap.get("VHOST_VERSION");
			String agtDNSName = (String)hostMap.get("AGENT_DNSNAME");
			String agtMOName = (String)hostMap.get("AGENT_MONAME");

			Map hostProps = new HashMap();
			hostProps.put("entityType", "HostSystem");
			hostProps.put("entityName", (String)hostMap.get("ENTITY_NAME"));
			hostProps.put("entityID", hostId);
			hostProps.put("agentDnsName", agtDNSName);
			hostProps.put("agentMoName", agtMOName);
			hostProps.put("moID", hostMoid);
			hostProps.put("name", devMOName);

			deviceList.add(hostProps);

			Map dsProps = null;
			Map<String, Map> hostDSMap = VMMonitorDBUtil.getDatastoreIndexMap(hostId);
			HashMap dsDetail = null;
			Long datastoreId = null;

			for(Object key : hostDSMap.keySet()) {
				dsDetail = (HashMap)hostDSMap.get(key);

				datastoreId = (Long)dsDetail.get("VDATASTORE_ID");
				dsProps = new HashMap();
				dsProps.put("entityType", "Datastore");
				dsProps.put("entityName", (String)dsDetail.get("DATASTORE_NAME"));
				dsProps.put("entityID", datastoreId);
				dsProps.put("agentDnsName", agtDNSName);
				dsProps.put("agentMoName", agtMOName);
				dsProps.put("moID", hostMoid);
				dsProps.put("name", devMOName);

				deviceList.add(dsProps);
			}
			VmwareInventorySync.registerForPolling(deviceList, hostVersion);
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] registerVMHostForPolling -> exception while register VM Host For Polling "+hostMap, e);
		}
	}

	/**
	 * Returns a map whose "result" is "true" or "false" and which holds "moID" only when mapping
	 * may proceed. discoverDevice checks only the presence of moID. Objects already typed
	 * ESXServer or HyperVServer are always refused.
	 */
	private static Map checkRestrictionForDeviceToBeMapped(Long moId, String parentId, String entityType, String moType)
	{
		boolean result = Boolean.TRUE;

		Map rsltMap = new HashMap();
		try {
			if("ESXServer".equals(moType) || "HyperVServer".equals(moType)) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] discoverDevice : The given MOID  : "+moId+" was found as : "+entityType);
				Object[] var = {moType};

				String message = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.host.mapexist"), var);
				rsltMap.put("message", message);
				rsltMap.put("result", Boolean.FALSE+"");
				return rsltMap;
			}

			HashMap entityDetail = getEntityDetailsForVirtualDevice(moId, entityType);

			boolean emptyDetail = Boolean.FALSE;

			if(entityDetail == null || entityDetail.size()<0) emptyDetail = Boolean.TRUE;

			// A VM mapping is refused when the object already belongs to a VM with a positive
			// VHOST_ID. Example: parentId "42" against a stored VHOST_ID of 42 gives the
			// "sameparent" message, while stored 17 gives "diffparent" naming that host.
			if("VirtualMachine".equals(entityType) && !emptyDetail) {
				Long oldVHostId = (Long)entityDetail.get("VHOST_ID");
				String vhostName = (String)entityDetail.get("VHOST_NAME");

				if(oldVHostId != null && oldVHostId.longValue() > 0) {
					// A non-numeric parentId throws here and ends in the catch, which returns the
					// generic relation error with result false.
					Long newVHostId = Long.parseLong(parentId);
					if(oldVHostId.equals(newVHostId)) {
						OpManagerLogger.printLog(4, "[vimonitor.info] New VM Disc: The given MOID : "+moId+" is assigned to another VM under the same parent : "+vhostName);
						rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.sameparent"));
					}
					else {
						OpManagerLogger.printLog(4, "[vimonitor.info] New VM Disc: The given MOID : "+moId+" is assigned to another VM under different parent : "+vhostName);
						Object[] args = {vhostName};
						
						String tmpStr = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.diffparent"), args);
						rsltMap.put("message", tmpStr);
					}

					result = Boolean.FALSE;
				}		
			}
			else if("HostSystem".equals(entityType) && !emptyDetail) {
				// A host mapping is refused when the object already maps to any positive entity
				// id.
				Long entityId = (Long)entityDetail.get("ENTITY_ID");

				if(entityId != null && entityId.longValue() > 0) {
					OpManagerLogger.printLog(1, "[vimonitor.exception] discoverDevice : The given MOID  : "+moId+" was found as : VirtualMachine");
					rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.device.vm.mapexist"));
					rsltMap.put("result", Boolean.FALSE+"");
					return rsltMap;
				}		
			}

			if(!result) {
				rsltMap.put("result", Boolean.FALSE+"");
				return rsltMap;
			}

			rsltMap.put("moID", moId);
		}
		catch (Exception ex) {
			result = Boolean.FALSE;
			rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.devices.unknown.vm.relation.error")); 
			OpManagerLogger.printErr(1, "[vimonitor.exception] MOIDForVirtualDeviceToBeMapped : Error occured for MOID : "+moId, ex);
		}

		rsltMap.put("result", result+"");
		return rsltMap;		
	}

		/**
		 * Returns "4.0.0" when the host has no mapped row or the query fails; a row with a NULL
		 * version returns null instead.
		 */
		public static String getHostversion(Long vHostId)
		{
			String result = "4.0.0";
			String qry = "SELECT VHOST_VERSION FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE VHOST_ID=?";
			
			try {
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				ps.setLong(1, vHostId);
				List pollInfoList = VMMonitorDBUtil.executeQuery(ps);
				if(pollInfoList.size() > 0) {
					Map map = (Map)pollInfoList.get(0);
					result = (String)map.get("VHOST_VERSION");
				}		
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to getHostversion for Host vHostId : "+vHostId, ex);
			}
			return result;
		}

		/**
		 * Writes MONITORED_FROM_MGMT_SERVER, VCENTER_ID and MOR_ID from updtProps. A key missing
		 * from updtProps writes null into its column, and nothing happens when no VHostProps row
		 * exists.
		 */
		private static void updateHostSelfMonitoredStatus(Long hostId, Properties updtProps)
		{
			try {
				Criteria criteria = new Criteria(new Column("VHostProps", "VHOST_ID"), hostId, 0);
				DataObject dataObject = DataAccess.get("VHostProps", criteria);

				if(dataObject != null) {
					Long vcId = (Long)updtProps.get("VCENTER_ID");
					String morid = (String)updtProps.get("MOR_ID");
					Boolean monitoredFromAgt = (Boolean)updtProps.get("MONITORED_FROM_MGMT_SERVER");
					Iterator iter = dataObject.getRows("VHostProps");
					Row updateRow = null;

					if(iter.hasNext()) {
						updateRow = (Row) iter.next();

						if(updateRow != null) {
							ExtendedDataObject exDataObject = new ExtendedDataObject();
							UpdateQueryImpl updateQry = new UpdateQueryImpl("VHostProps");
							updateQry.setCriteria(criteria);
							updateQry.setUpdateColumn("MONITORED_FROM_MGMT_SERVER", monitoredFromAgt);
							updateQry.setUpdateColumn("VCENTER_ID", vcId);
							updateQry.setUpdateColumn("MOR_ID", morid);

							exDataObject.updateRow(updateQry);
							exDataObject.add();
						}
					}
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Updating MONITORED_FROM_MGMT_SERVER Status : "+updtProps+" for vhostid : "+hostId, ex);
			}
		}

		/**
		 * Removes every record of a datastore that belongs to the given agent: thresholds, polled
		 * data and the VDatastoreProps row. A non-null vHName limits it to that host. Example:
		 * datastore "ds1" shared by hosts A and B, with vHName "A", is removed only under A.
		 */
		public static void removeDatastoreDetails(String removedDSName, String vHName, String agentDNSName)
		{
			if(isNullOrBlank(removedDSName)) return;

			try {
				Vector dsDetails = getDatastoreSupportedHostMODetails(removedDSName);
				if(dsDetails == null || dsDetails.size() == 0) return;
				OpManagerLogger.printLog(1, "[vimonitor.exception] Deleting the datastore details for datastore::"+removedDSName+" under agent::"+agentDNSName);
				HashMap dsPollAgtMap = new HashMap();

				for (int k = 0; k < dsDetails.size(); k++) {
				   	Properties dsDetailProp = (Properties)dsDetails.get(k);
				   	String hostName = (String)dsDetailProp.get("VHOST_NAME");
				   	Long moID = (Long)dsDetailProp.get("MOID");
				   	Long dsID = (Long)dsDetailProp.get("VDATASTORE_ID");
				   	String morId = (String)dsDetailProp.get("MOR_ID");
				   	String hostMO = (String)dsDetailProp.get("NAME");
				   	
					// Remembers the agent per object id only when it matches the agent passed in,
					// so rows of hosts polled by other agents get a null agent and are skipped
					// below.
					if(!dsPollAgtMap.containsKey(moID)) {
						String agtDNS = VICredentialUtil.getVHostAgentDNSName(hostMO);
						
						if(agtDNS.equals(agentDNSName))
							dsPollAgtMap.put(moID, agtDNS);
					}

					String agtDNSName = (String)dsPollAgtMap.get(moID);
					String agentMOName = NetWatchUtil.getRealName(agtDNSName, null);

					if(vHName != null && !hostName.equals(vHName)) continue; // To handle same datastore exist in the different hosts.

					if(agtDNSName == null) continue; // To handle the datastore which is discovered through different host. Skip the one, whose moId does not matches with the host MO
					
					OpManagerLogger.printErr(1, "[vimonitor.exception] Deleting the datastore details for datastore::"+removedDSName+" under host:"+hostMO, null);
					
					VIThresholdUtil.removeVIThreshold(moID, "Datastore", agentMOName, null, dsID);

		    		Map deletedObjects = new HashMap();
					List dsIDList = new ArrayList();
					dsIDList.add(dsID);
					deletedObjects.put("Datastore", dsIDList);

		    		// Polled data is removed before the VDatastoreProps row, because
		    		// removePolledData is keyed by the datastore id.
		    		VmwareInventorySync.removePolledData(deletedObjects, agtDNSName);

					// Delete from VDatastoreProps.
					deleteVDatastoreInfo(dsID);
				}
			}
			catch (Exception exp) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in removing Datastore detail for::"+removedDSName, null);
			}
		}
		
		/**
		 * Returns the rows as a Vector of Properties; a failure gives an empty Vector, so callers
		 * treat an error as "nothing to delete".
		 */
		private static Vector getDatastoreSupportedHostMODetails(String datastoreName)
		{
			Vector toReturn = new Vector();

			try {
				String qry = "SELECT VDATASTORE_ID AS \"VDATASTORE_ID\", VDatastoreProps.VHOST_ID AS \"VHOST_ID\", ManagedObject.NAME AS \"NAME\", Node.DNSNAME AS \"DNSNAME\", MOID AS \"MOID\", VHOST_NAME AS \"VHOST_NAME\", VDatastoreProps.MOR_ID AS \"MOR_ID\" FROM VDatastoreProps JOIN VHostProps ON VDatastoreProps.VHOST_ID=VHostProps.VHOST_ID JOIN VIEntityMOMap ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID=ManagedObject.MOID JOIN Node ON ManagedObject.NAME=Node.NAME WHERE DATASTORE_NAME = ?";
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(datastoreName));
				List<Properties> resultList = IPSLADBUtil.executeVIQuery(ps);
				
				for(Properties prop : resultList) {
					toReturn.add(prop);
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in getting getDatastoreSupportedHostMODetails for datastore::"+datastoreName, ex);
			}

			return toReturn;
		}
		
		/**
		 * Picks a VM or host query by entity type; any other type leaves the query empty,
		 * preparing it fails, and the logged failure returns null.
		 */
		private static HashMap getEntityDetailsForVirtualDevice(Long moId, String entityType)
		{
			if(moId == null) return null;
			
			String qry = "";
			
			if("VirtualMachine".equals(entityType)) {
				qry = "SELECT VM_ID AS ENTITY_ID, VHostProps.VHOST_ID, VHOST_NAME, VHOST_VERSION, ENTITY_NAME, VCENTER_ID FROM VIEntityMOMap LEFT JOIN VMProperties ON VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID LEFT JOIN VHostProps ON VMProperties.VHOST_ID=VHostProps.VHOST_ID WHERE VIEntityMOMap.MO_ID=?";
			}
			else if("HostSystem".equals(entityType)) {
				qry = "SELECT ENTITY_ID, VHOST_ID, VHOST_NAME, VHOST_VERSION, ENTITY_NAME, MANAGEMENT_SERVER AS VCENTER_NAME, VCENTER_ID FROM VIEntityMOMap LEFT JOIN VHostProps ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE VIEntityMOMap.MO_ID=?";
			}
			
			HashMap entityMap = null;
			
			try {
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				ps.setLong(1, moId);
				List entDetails = VMMonitorDBUtil.executeQuery(ps);
				if(entDetails != null && entDetails.size() > 0) {
					entityMap = (HashMap)entDetails.get(0);
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in getting getEntityDetailsForVirtualDevice for Moid::"+moId, ex);
			}

			return entityMap;
		}

	/**
	 * Classifies an address. When exactly one object holds it, an interface gives an "interface
	 * exists" or "stray entries" message with no moName, while a node object gives its name. When
	 * zero or several hold it, getNodeNameByIP decides. Topology errors are thrown to the caller.
	 */
	public static Map<String, String> checkDevicePresentInOPM(String ipAddress) throws Exception
	{
		String returnString = null;
		Map<String, String> resultMap = new HashMap<String, String>();

		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		
		Properties criteria = new Properties();
		criteria.put("ipAddress", ipAddress);
		Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
		int size = devicesInDB.size();
		String moName = null;
		
		if (size == 1) {
			String objectName = (String) devicesInDB.elementAt(0);
			ManagedObject mObj = topoAPI.getByName(objectName);
			if (mObj instanceof IpAddress) {
				String parent = ((IpAddress) mObj).getParentNode();
				ManagedObject parentNode = topoAPI.getByName(parent);
				if (parentNode != null) {
					if(parentNode instanceof OpManagerObject) {	
						Object[] args = { parentNode.getDisplayName() };
						returnString = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.iface.exists"), args);
					} else {
						returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
					}
				} else {
					returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
				}
				resultMap.put("message", returnString);
				return resultMap;
			} else {
				if (mObj instanceof OpManagerObject) {
					OpManagerLogger.printLog(4, "[vimonitor.info] checkDevicePresentInOPM: OBJECT IN OPM OBJ : "+objectName);
					moName = objectName;
					returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
				}
			}
		} else {
			moName = topoAPI.getNodeNameByIP(ipAddress);
			if (moName == null) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] Couldn't get the name of the MO using the IP Address for : " + ipAddress);
				returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
			}
			else {
				returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
			}
		}
		
		if(moName != null) 		resultMap.put("moName", moName);
		if(returnString != null) 	resultMap.put("message", returnString);
		
		return resultMap;
	}

	/**
	 * Detaches a VM from its object. When a name is known it removes thresholds, rules and polled
	 * data and resets the old object to "Server" with no parent. The mapping is set to MO_ID -5 in
	 * every case, and result and status come back as strings.
	 */
	public static Map<String, String> unMapVMMO(Long vmId, String vmName, String vmMOName)
	{
		boolean result = Boolean.TRUE;
		Map<String, String> rsltMap = new HashMap<String, String>();
		try {
			List<Long> nameList = new ArrayList<Long>();
			nameList.add(vmId);

			Map vmTypeMap = new HashMap(2);
			vmTypeMap.put("VirtualMachine", nameList);

			if(vmMOName != null && !vmMOName.trim().equals("")) {
				String agtDNSName = VICredentialUtil.getVMachineAgentDNSName(vmMOName);
				Long oldMOID = MODBUtil.getInstance().getIdForMOName(vmMOName);

				VIThresholdUtil.removeThresholdObjects(agtDNSName, vmMOName);

				ArrayList<Long> vMoidList = new ArrayList<Long>();
				vMoidList.add(oldMOID);
				VIThresholdUtil.removeVIThreshold(vMoidList, "VirtualMachine", null);
				vMoidList.clear();
				vMoidList = null;

				VmwareInventorySync.removePolledData(vmTypeMap, agtDNSName); 

				updateVMCategoryAndParent(vmMOName, "", "Server");
			}

			updateVIEntityMOMap(vmId, -5l);

			rsltMap.put("status", NmsUtil.GetString("webclient.vimonitor.devices.vm.unmap.success"));
			OpManagerLogger.printLog(1, "[vimonitor.info] unMapVMMO : VM : "+vmName+" has been unmapped from "+vmMOName);
		}
		catch (Exception ex) {
			result = Boolean.FALSE;
			rsltMap.put("status", NmsUtil.GetString("webclient.vimonitor.devices.vm.unmap.failed"));
			OpManagerLogger.printErr(1, "[vimonitor.exception] unMapVMMO : Exception occured for : "+vmMOName, ex);
			ex.printStackTrace();
		}

		rsltMap.put("result", result+"");
		return rsltMap;
	}
	
	public static Integer getRowsCount(String tableName)
	{
		return MODBUtil.getInstance().getRowsCount(tableName);
	}
	
	/**
	 * Applies the status to every VI polled data through the four-argument call with null filters,
	 * then again for the "VIWMI" protocol.
	 */
	public static void activateVIPolledData(boolean status)
	{
		activateVIPolledData(null , null, null, status);
		OpManagerLicenseUtil.getInstance().activateVIPolledData(null , null,"VIWMI", null,null, status);
	}

	public static void activateVIPolledData(List dnsNames,List parentObjs,String protocol,boolean status)
		{
			OpManagerLicenseUtil.getInstance().activateVIPolledData(dnsNames , parentObjs,protocol, status);
		}

	/**
	 * Returns false when the check throws, so an unreachable server is treated as not a management
	 * server.
	 */
	public static boolean isVirtualCenter(String deviceName){
		boolean isVC = Boolean.FALSE;
		try{
			isVC = VMWareAPIUtil.isVirtualCenter(deviceName);
		}catch(Exception exp){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Checking is VirtualCenter : Exception Thrown : "+deviceName, exp);
		}	
		return isVC;
	}

  
  /**
   * Describes three entity kinds, each with its property table, id column and name column.
   */
  public enum Entity{
    VHOST_PROPS("VHostProps","VHOST_ID","VHOST_NAME"),VM_PROPS("VMProperties","VM_ID","VM_NAME"),VDATA_PROPS("VDatastoreProps","VDATASTORE_ID","DATASTORE_NAME");
    private final String specificTable,entityID,entityName;
    /**
     * Filled once in the static block, keyed by each constant's name().
     */
    private static Map<String,Entity> entityMap=new ConcurrentHashMap<String,Entity>(10);
    static{
      for(Entity en:values()){
        entityMap.put(en.name(),en);
      }
    }
    Entity(String tableName,String entityID,String entityName){
      this.specificTable=tableName;
      this.entityID = entityID;
      this.entityName = entityName;
    } 
    public String getTableName(){
      return specificTable;
    }
    public String getEntityID() {
      return entityID;
    }

    public String getEntityName() {
      return entityName;
    }
    
  }

  /**
   * Finds a management server's VCENTER_ID by matching its Node DNS name; null for blank input, no
   * match or error.
   */
  public static Long getVCenterIDFromDNSName(String vcDNSName) {
      if (isNullOrBlank(vcDNSName) || isNullOrBlank(vcDNSName)) {
          return null;
      }
      Long vcId=null;
      try {
          String qry = "SELECT VCENTER_ID FROM ManagedObject JOIN VCenterProps ON ManagedObject.MOID = VCenterProps.MOID JOIN Node ON ManagedObject.NAME=Node.NAME WHERE Node.DNSNAME = ?";
          PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
          ps.setString(1, vcDNSName);

          List vcList = IPSLADBUtil.executeVIQuery(ps);
          if (vcList != null && vcList.size() > 0) {
              Properties vcProp = (Properties) vcList.get(0);
              vcId = (Long) vcProp.get("VCENTER_ID");
          }
      } catch(Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to get VcenterID for vcDNSName:" + vcDNSName, ex);
      }
      return vcId;
  }

  /**
   * Same lookup as getVCenterIDFromDNSName, matched on the object name instead of DNS.
   */
  public static Long getVCenterIDFromMOName(String vcMOName) {
    if(isNullOrBlank(vcMOName) || isNullOrBlank(vcMOName)) {
      return null;
    }
    PreparedStatement ps = null;
    try {
      String qry = "SELECT VCENTER_ID FROM ManagedObject JOIN VCenterProps ON ManagedObject.MOID = VCenterProps.MOID WHERE ManagedObject.NAME =?";
      ps = ConnectionPool.getInstance().getPreparedStatement(qry);
      ps.setString(1,vcMOName);

      List vcList = VMMonitorDBUtil.executeQueryAsPreparedStatement(ps);
      Long vcId=null;
      if(vcList != null && vcList.size() > 0) {
        Properties vcProp = (Properties) vcList.get(0);
        vcId = (Long) vcProp.get("VCENTER_ID");
      }
      return vcId;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
 /**
  * Returns VM_ID for a VM name under a host name; the VM name is escaped but the host name is
  * bound as given.
  */
 public static Long getVmIdForVM(String vmName,String hostName) {
      if(isNullOrBlank(vmName) || isNullOrBlank(hostName)) {
          return null;
      }
      Long vmID=null;
      try {
          String qry="SELECT vm.VM_ID FROM VMProperties AS vm JOIN VHostProps ON vm.VHOST_ID=VHostProps.VHOST_ID WHERE VHostProps.VHOST_NAME=? AND vm.VM_NAME=?";
          PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
          ps.setString(1, hostName);
          ps.setString(2,VMMonitorDBUtil.escapeSpecialCharacters(vmName));
          List vmList = IPSLADBUtil.executeVIQuery(ps);

          if (vmList != null && vmList.size() > 0) {
              Properties vmProp = (Properties) vmList.get(0);
              vmID = (Long) vmProp.get("VM_ID");
          }
      } catch(Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to get vmID for vmName:" + vmName, ex);
      }
      return vmID;
  }

 /**
  * Handles migration events keyed by agent DNS name, each with Properties VM_NAME, SRC_HOST and
  * DEST_HOST. VMs found under their source host are either given the new host id
  * (management-server agents) or returned with destination details (other agents). Requested VMs
  * not found are treated as removed through deleteVirtualMachine.
  */
 public static java.util.List <Map> constructMigratedVMDetails(HashMap migratedVMProps) {
     if(migratedVMProps==null || migratedVMProps.size()==0) {
        return null;
     }
     String vmDetailsQry = VMMonitorQueryGenerator.getInstance().qryForAllVMDetails();
     Iterator migratedVMProp =null;
     String existAgtDNS=null;
     migratedVMProp = migratedVMProps.keySet().iterator();

     vmDetailsQry = vmDetailsQry+" WHERE ";

     ArrayList destHostList=new ArrayList();
     List<String> qryParams = new ArrayList<String>();
     List <Map> toReturn=new ArrayList();
     try{
         while(migratedVMProp.hasNext()) {
             existAgtDNS = (String) migratedVMProp.next();
             ArrayList vmPropsList = (ArrayList)migratedVMProps.get(existAgtDNS);
             if(vmPropsList==null) continue;
             boolean qryInitiated = Boolean.FALSE;
             for(int k=0;k<vmPropsList.size();k++) {

                 // Each pair is added as an OR'd "(vh.VHOST_NAME = ? AND vm.VM_NAME = ?)" group,
                 // with source host and VM name added to qryParams in the same order, so bindings
                 // follow the placeholders.
                 if(qryInitiated) {
                     vmDetailsQry = vmDetailsQry+" OR ";
                 }
                 Properties vmProp = (Properties)vmPropsList.get(k);
                 String vmName = vmProp.getProperty("VM_NAME");
                 String srcHost = vmProp.getProperty("SRC_HOST");
                 String destHost = vmProp.getProperty("DEST_HOST");
                 destHostList.add(destHost);
                 vmDetailsQry = vmDetailsQry+" (vh.VHOST_NAME = ?";
                 vmDetailsQry = vmDetailsQry+" AND vm.VM_NAME = ?)";
                 qryParams.add(srcHost);
                 qryParams.add(vmName);
                 qryInitiated = Boolean.TRUE;
             }
             PreparedStatement vmDetailsStmt = ConnectionPool.getInstance().getPreparedStatement(vmDetailsQry);
             for(int p=0;p<qryParams.size();p++) {
                 vmDetailsStmt.setString(p+1, qryParams.get(p));
             }
             List vmRows = IPSLADBUtil.executeVIQuery(vmDetailsStmt);
             List<Map> vmsList = new ArrayList<Map>();
             if(vmRows != null) {
                 for(Object vmRow : vmRows) {
                     // Rows are copied into HashMaps so the destination keys can be added to them
                     // later.
                     vmsList.add(new HashMap((Map)vmRow));
                 }
             }
             boolean isAgentVC = isVirtualCenter(existAgtDNS);
             String vmName = null;
             HashMap<Long,Long> updateVHostID = new HashMap<Long,Long>();
             HashMap destHostProps=null;
             // Properties of all destination hosts fetched in one call
             destHostProps = getVHostPropsFromVHostNameList((ArrayList)destHostList);

             for(Map vmDetailsInDB : vmsList) {
                 vmName = (String)vmDetailsInDB.get("VM_NAME");
                 for(int k=0;k<vmPropsList.size();k++) {
                     Properties vProp = (Properties)vmPropsList.get(k);
                     String evtVMName = vProp.getProperty("VM_NAME");
                     String dHost= vProp.getProperty("DEST_HOST");
                     HashMap dProps=null;
                     Long dHostId=null;
                     if(destHostProps!=null) {
                         dProps = (HashMap)destHostProps.get(dHost);
                         dHostId = dProps != null ? (Long)dProps.get("VHOST_ID") : null;
                     }
                     // A VM is matched only when its destination host is known in the database;
                     // otherwise it stays in vmPropsList and is deleted below as missing.
                     if(evtVMName.equals(vmName) && dProps != null) {
                         // For a vCenter agent only the VM's host id is updated;
                         // otherwise the destination host details are added to the result
                        if(isAgentVC) {
                             Long vmId = (Long)vmDetailsInDB.get("VM_ID");
                             updateVHostID.put(vmId, dHostId);
                        } else {
                             vmDetailsInDB.put("DEST_HOST_ENTITY_NAME",dHost);
                             String vhDNSName = (String)dProps.get("VHOST_DNS_NAME");
                             vmDetailsInDB.put("DEST_HOST_DNS_NAME",vhDNSName);
                             vmDetailsInDB.put("AGENT_DNS_NAME",vhDNSName);
                             vmDetailsInDB.put("DEST_HOST_ENTITY_ID",dHostId+"");
                             String dHostVersion = (String)dProps.get("VHOST_VERSION");
                             vmDetailsInDB.put("DEST_HOST_VERSION",dHostVersion);
                             toReturn.add(vmDetailsInDB);
                        }
                         // Removing the matched entry and breaking at once keeps the index loop
                         // valid and stops one event from matching two database rows.
                         vmPropsList.remove(vProp);
                         break;
                     }
                 }
             }
             // All host id changes for this agent go out in one pass after matching.
             if(updateVHostID!=null && updateVHostID.size()>0) {
                updateNewHostIDForVMs(updateVHostID);
             }
             // Entries still left here were never matched, so they are marked orphaned or removed
             // under their source host.
             for(int j=0;j<vmPropsList.size();j++) {
                  Properties orpVMProps = (Properties)vmPropsList.get(j);
                  String orpVMName = orpVMProps.getProperty("VM_NAME");
                  String prevHostName = orpVMProps.getProperty("SRC_HOST");
                  deleteVirtualMachine(orpVMName, prevHostName, existAgtDNS, isAgentVC);
              }
         }
     }
     catch(Exception exp){
          OpManagerLogger.printLog(1,"[vimonitor.info] constructMigratedVMDetails Failed For Migration Related Events ::: Better Rediscover The Hosts available in this map :"+migratedVMProps);
     }
     return toReturn;
 }

    /**
     * Writes each VM's new host id one row at a time, then logs the whole map.
     */
    private static void updateNewHostIDForVMs(HashMap<Long, Long> updateVHostID) {
        Iterator item = updateVHostID.keySet().iterator();
        while (item.hasNext()) {
            Long vmId = (Long) item.next();
            Long destVHostId = updateVHostID.get(vmId);
            VMMonitorDBUtil.updateVHostIDForVM(vmId,destVHostId);
        }
        OpManagerLogger.printLog(1,"[vimonitor.info] Updated New VHostID's for The VM's: "+updateVHostID);
    }

    /**
     * Deletes the topology object when it exists and then the entity rows; a null or negative vmId
     * does nothing.
     */
    public static void deleteRemovedVMMO(String vmMOName,Long vmId){
        if(vmId==null || vmId < 0){
            return;
        }
        OpManagerLogger.printLog(1,"[vimonitor.info] deleteRemovedVMFromInventory "+vmMOName);
        OpManagerObject opmObj = null;
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
        try{
            opmObj = (OpManagerObject) topoAPI.getByName(vmMOName);
            if(opmObj!=null){
                topoAPI.deleteObject(opmObj, Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
            }
            VIEntityUtil.deleteVIEntityInfo(vmId);
        }
        catch(Exception ex){
               OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while deleting the VM MO with vmid : "+vmId,ex);
        }
    }

    /**
     * A blank agent name does nothing. Otherwise it learns whether the agent is a management
     * server and deletes or orphans the VM.
     */
    public static void checkAndUpdateVMInventoryProp (String vmName, String vHostName, String existingAgtDNS) {

        if(isNullOrBlank(existingAgtDNS)) {
            return ;
        }
        boolean isAgentVC = isVirtualCenter(existingAgtDNS);

        deleteVirtualMachine(vmName, vHostName, existingAgtDNS, isAgentVC);

    }

    /**
     * Finds the VM by name under the named host. A VM with no mapped object loses its entity rows;
     * one with an object is marked orphaned and its polling deactivated. Blank names do nothing.
     */
    private static void deleteVirtualMachine(String vmName, String vHostName, String agentDNSName, boolean isAgentVC) {
        if(isNullOrBlank(vHostName) || isNullOrBlank(vmName) ) {
            return;
        }
        String qry="SELECT ManagedObject.NAME, VMProperties.VM_ID FROM VMProperties LEFT JOIN VIEntityMOMap ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID LEFT JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE VM_NAME = ? AND VHOST_ID IN (SELECT VHOST_ID FROM VHostProps WHERE VHOST_NAME = ?)";
       if(isAgentVC){
           OpManagerLogger.printLog(1,"[vimonitor.info] "+vmName+" is monitored using vCenter and it will be updated as Orphaned/Removed from VIEntity..."); 
       }
        
        PreparedStatement stmt = null;
        try {
           stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
           stmt.setString(1, vmName);
           stmt.setString(2, vHostName);
           List vmList = IPSLADBUtil.executeVIQuery(stmt);
           Long vmID=null;
           if(vmList!=null && vmList.size()>0) {
              Properties vmProp = (Properties)vmList.get(0);
              vmID = (Long)vmProp.get("VM_ID");
              String vmMOName = (String)vmProp.get("NAME");
              if(vmMOName==null){
                  OpManagerLogger.printLog(1,"[vimonitor.info] "+vmName+" don't have MO hence going to remove from VIEntity table...");
                  deleteVIEntityInfo(vmID);
              }
              else  {
                   updateVMAsOrphaned(vmID, vmMOName, agentDNSName);
              }
           }
        } catch(Exception exp) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while deleting virtual machine : "+vmName,exp);
        } 
    }
    
    /**
     * Sets MARKED_FOR_DELETE on the VM, then deactivates its "VIWebService" polled data under the
     * agent. The deactivation sits outside the try, so it runs even when the update failed.
     */
    private static void updateVMAsOrphaned( Long vmId, String vmMOName, String agentDNSName) {
        try {
            Criteria criteria = new Criteria(new Column("VMProperties", "VM_ID"), vmId, 0);
            DataObject dataObject = DataAccess.get("VMProperties", criteria);
            if (dataObject != null) {
                Iterator iter = dataObject.getRows("VMProperties");
                Row updateRow = null;
                if (iter.hasNext()) {
                    updateRow = (Row) iter.next();
                    if (updateRow != null) {
                        ExtendedDataObject exDataObject = new ExtendedDataObject();
                        UpdateQueryImpl updateQry = new UpdateQueryImpl("VMProperties");
                        updateQry.setCriteria(criteria);
                        updateQry.setUpdateColumn("MARKED_FOR_DELETE", Boolean.TRUE);
                        exDataObject.updateRow(updateQry);
                        exDataObject.add();
                    }
                }
            }
        }catch(Exception ex) {
             OpManagerLogger.printErr(1, "[vimonitor.exception] MARKING ORPHANED FAILED For VM_ID: " + vmId, ex);
        }
        List dnsNameList = new ArrayList();
        dnsNameList.add(agentDNSName);
        List parentObjList = new ArrayList();
        parentObjList.add(vmMOName);
        // Deactivate the polled data of the orphaned VM
        activateVIPolledData(dnsNameList,parentObjList,"VIWebService",Boolean.FALSE.booleanValue());
    }

 /**
  * Returns the names of objects among a comma-separated list that map to entities of the given
  * type; types other than "VirtualMachine" or "HostSystem" give an empty vector.
  */
 public static Vector getVMwareMOFromList(String entityType, String moNameList) throws Exception {
     Vector toRet = new Vector();
     if(entityType == null || !(entityType.equals("VirtualMachine") || entityType.equals("HostSystem"))) {
         return toRet;
     }
     String[] list = null;
     if(moNameList != null && !"".equals(moNameList)) {
         list = moNameList.split(",");
     }
     StringBuffer qry = new StringBuffer();
     qry.append("select OpManagerObject.NAME from VIEntityMOMap join VIEntity on VIEntity.ENTITY_ID = VIEntityMOMap.ENTITY_ID join ManagedObject on VIEntityMOMap.MO_ID = ManagedObject.MOID join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME where VIEntity.ENTITY_TYPE =?");
     qry.append(" AND ManagedObject.NAME in (");
     // Adds one placeholder per name: "a,b,c" gives "in (?,?,?)". Parameter 1 is the entity type,
     // so names bind from index 2.
     if(list != null && list.length > 0) {
         qry.append("?");
         for(int i = 1; i < list.length; i++) {
              qry.append(",?");
         }
     }
     qry.append(")");
     PreparedStatement stmt = null;
     stmt = ConnectionPool.getInstance().getPreparedStatement(qry.toString());
     stmt.setString(1, entityType);
     int index = 2;
     for(String deviceName : list) {
         stmt.setString(index++, deviceName);
     }
     List<Properties> propList = IPSLADBUtil.executeVIQuery(stmt);
     for(Properties prop : propList) {
         toRet.add(prop);
     }
     return toRet;
 }

    /**
     * Quotes each comma-separated token: "a,b" gives "'a','b'". StringTokenizer drops empty
     * tokens, so "a,,b" also gives "'a','b'".
     */
    private static String getINclass(String args) {
        StringTokenizer strToken = new StringTokenizer(args, ",");
        StringBuffer toReturn = new StringBuffer();
        if(strToken.hasMoreTokens()) {
            toReturn.append("'").append(strToken.nextElement()).append("'");
        }
        while(strToken.hasMoreTokens()) {
            toReturn.append(",").append("'").append(strToken.nextElement()).append("'");
        }
        return toReturn.toString();
    }

    /**
     * A blank id becomes -1, which matches no entity, giving false; the type check ignores case.
     */
    public static boolean isHyperVServer( String hostId ) {
        boolean isHyperV = false;
        hostId = ( hostId == null || hostId.trim().equals("") ) ? "-1" : hostId;
        try {
            String qry = "SELECT TYPE FROM VIEntityMOMap JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE ENTITY_ID=?";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setLong(1, Long.parseLong(hostId));
            List list = IPSLADBUtil.executeVIQuery(ps);
            String type = "";
            if(list.size() > 0){
                Properties prop = (Properties)list.get(0);
                type = (String)prop.get("TYPE");
            }
            isHyperV = type != null && type.equalsIgnoreCase( "HyperVServer" );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isHyperV;
    }
    
    /**
     * Lists VM names of a host matched on VHostProps.VHOST_DNS_NAME; errors give whatever was
     * collected.
     */
    public static List getAllVMs(String hostName){
        List vmsList=new ArrayList();
        ResultSet rs=null;
        try{
              String vmListQry="select VM_NAME from VMProperties, VHostProps where VHostProps.VHOST_ID=VMProperties.VHOST_ID and VHostProps.VHOST_DNS_NAME=?";
              PreparedStatement ps=NmsUtil.relapi.getPreparedStatement(vmListQry);
              ps.setString(1, hostName);
              rs=NmsUtil.relapi.executeQuery(ps);
              while(rs.next()){
                vmsList.add(rs.getString("VM_NAME"));
              }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return vmsList;
    }

    /**
     * Reads the VM names stored for a host in MSCluster.
     */
    public static List getAllVMsInCluster(String hostName){
        List vmsList=new ArrayList();
        ResultSet rs=null;
        try{
              String vmListQry="select VM_NAME from MSCluster where VHOST_NAME=?";
              PreparedStatement ps=NmsUtil.relapi.getPreparedStatement(vmListQry);
              ps.setString(1, hostName);
              rs=NmsUtil.relapi.executeQuery(ps);
              while(rs.next()){
                vmsList.add(rs.getString("VM_NAME"));
              }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return vmsList;
    }
    
    /**
     * Inserts one (host, VM) row per name in a single batch; the positional "values(?,?)" relies
     * on MSCluster listing the host column first. The statement wrapper goes back to the pool in
     * finally.
     */
    public static boolean addVmsListClusterTable(String hostName,List vmsList){
        boolean added = false;
        String insertQuery = new String("insert into MSCluster values(?,?)");
        int insertQueryId = NmsUtil.relapi.getPreparedStatementID(insertQuery);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(insertQueryId);
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            Iterator itr = vmsList.iterator();
            while(itr.hasNext()){
                String vmName = (String)itr.next();
                preparedStmt.setString(1, hostName);
                preparedStmt.setString(2, vmName);
                preparedStmt.addBatch();
            }
            preparedStmt.executeBatch();
            added = true;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return added;
    }
    /**
     * Deletes the given VM rows for a host in one batch; returns false if any step throws.
     */
    public static boolean deleteVmsListFromClusterTable(String hostName,List vmsList){
        boolean deleted = false;
        String deleteQry = "delete from MSCluster where VHOST_NAME=? and VM_NAME=?";
        int deleteQryID = NmsUtil.relapi.getPreparedStatementID(deleteQry);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(deleteQryID);
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            Iterator itr = vmsList.iterator();
            while(itr.hasNext()){
                String vmName = (String)itr.next();
                preparedStmt.setString(1, hostName);
                preparedStmt.setString(2, vmName);
                preparedStmt.addBatch();
            }
            preparedStmt.executeBatch();
            deleted = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return deleted;
    }
    /**
     * Clears and refills hyperVHostType with one entry per HyperVServer host: key TopoObject IP
     * address, value VHOST_TYPE. A query failure leaves the map empty, and only a failing close
     * throws.
     */
    private static Map getHyperVHostType() throws SQLException {
      String query = "";
      ResultSet rs = null;
      hyperVHostType.clear();
      try {
          query = "SELECT tobj.IPAddress, VHOST_TYPE FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID = vie.MO_ID JOIN VHostProps ON ENTITY_ID = VHOST_ID JOIN TopoObject tobj ON mo.NAME = tobj.NAME WHERE TYPE ='HyperVServer'";
          rs =NmsUtil.relapi.query(query);
          while(rs.next()){
            hyperVHostType.put(rs.getString(1), rs.getString(2));
          }
      } catch (Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while retrieving the host type for Hyper-V Host \n Query being executed is :: "+query, null);
      } finally{
          if(rs != null){
             rs.close();
          }
      }
      return hyperVHostType;
    }


    /**
     * Returns the time range for the VI dashboard: the last two hours when the
     * server role is 1, otherwise the last hour.
     */
    public static TimeObject getTimeObjectForVIDashboard() {
        TimeObject to = null;
        if (NmsUtil.getServerRole() == 1) {
            long currTimeMillis = System.currentTimeMillis();
            long lastTwoHrMillis = currTimeMillis - 7200000L;
            to = IPSLAUtil.getTimeObject(lastTwoHrMillis, currTimeMillis);
        } else {
            to = IPSLAUtil.getLastOneHour();
        }
        return to;
    }

    /**
     * Counts whitespace-only text as blank.
     */
    public static boolean isNullOrBlank(String validateString) {
        return validateString == null || validateString.trim().equals("");
    }

    public static String getNumberOfESXHostVMs() throws SQLException {
        int numberOfVMs = 0;
        ResultSet rs = null;
        // Counts VMs mapped to an object whose host is a HostSystem entity mapped to an ESXServer
        // object; the result is returned as text, "0" on error.
        String qry = "SELECT count(*) FROM VMProperties JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VMProperties.VM_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID WHERE VHOST_ID IN (SELECT vie.ENTITY_ID FROM VIEntity ve JOIN VIEntityMOMap vie ON ve.ENTITY_ID = vie.ENTITY_ID AND ENTITY_TYPE ='HostSystem' JOIN ManagedObject mo1 ON MOID = MO_ID AND TYPE='ESXServer' )";
        try {
            rs = NmsUtil.relapi.query(qry);
            if (rs != null && rs.next()) {
                numberOfVMs = rs.getInt(1);
            }
            return String.valueOf(numberOfVMs);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on retreiving the count of the VMs : ", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return String.valueOf(numberOfVMs);
    }

    /**
     * Counts mapped entities whose object is typed ESXServer and also has a node record, returned
     * as text.
     */
    public static String getNumberOfESXHost() throws SQLException {
        int numberOfESXHost = 0;
        ResultSet rs = null;
        String qry = "select count(*) from  VIEntityMOMap vem join VIEntity ve on ve.ENTITY_ID = vem.ENTITY_ID  join ManagedObject mo on mo.MOID = MO_ID and mo.TYPE='ESXServer' join OpManagerObject oo on oo.NAME = mo.NAME ";
        try {
            rs = NmsUtil.relapi.query(qry);
            if (rs != null && rs.next()) {
                numberOfESXHost = rs.getInt(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on retreiving the count of the ESX Hosts", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return String.valueOf(numberOfESXHost);
    }

    /**
     * Returns the VCenterProps rows for the MOID instead of a boolean: an empty list means no
     * management-server record, and an error returns the empty list too.
     */
    public static List isVcenter(long moID) {
        List resultList = new ArrayList<>();
        try {
            String qry = "SELECT  * FROM VCenterProps JOIN ManagedObject on ManagedObject.MOID=VCenterProps.MOID WHERE ManagedObject.MOID = ?";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setLong(1, moID);
            resultList = VMMonitorDBUtil.executeQuery(ps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    /**
     * Removes polling, and by default thresholds, for each entry. Entries are matched by agent and
     * the "VMMonitor" policy. Datastores and VMs add community and entity id; other types use id
     * -1, and those under a "vCenter" agent match on parent object instead of agent.
     */
    public static void removeVMwareApiMonitor(List<Map> monitorDeleteList) {
        if (monitorDeleteList != null && !monitorDeleteList.isEmpty()) {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (Map monitorDeletedProp : monitorDeleteList) {
                Long moID = (Long) monitorDeletedProp.get("MO_ID");
                Long entityID = (Long) monitorDeletedProp.get("ENTITY_ID");
                String entityType = (String) monitorDeletedProp.get("ENTITY_TYPE");
                String monitorAgentMoName = (String) monitorDeletedProp.get("AGENT_NAME");
                String monitorAgentType = (String) monitorDeletedProp.get("AGENT_TYPE");
                String parentObjName = null;
                Boolean deleteThreshold = Boolean.TRUE;
                if (monitorDeletedProp.containsKey("DELETE_THRESHOLD")) {
                    deleteThreshold = (Boolean) monitorDeletedProp.get("DELETE_THRESHOLD");
                }
                Properties match = new Properties();
                match.setProperty("agent", monitorAgentMoName);
                match.setProperty("policyName", "VMMonitor");
                if (!"Datastore".equals(entityType) && !"VirtualMachine".equals(entityType)) {
                    // vCenter monitors are matched by their parent object instead of the agent
                    if ("vCenter".equals(monitorAgentType)) {
                        parentObjName = (String) monitorDeletedProp.get("NAME");
                        match.setProperty("parentObj", parentObjName);
                        match.remove("agent");
                    }
                    entityID = -1L;
                } else {
                    match.setProperty("community", VirtualizationUtil.vmcomprop.getProperty(entityType));
                    match.setProperty("name", entityID.toString());
                }
                // Thresholds are kept only when DELETE_THRESHOLD is present and false.
                if (deleteThreshold != null && deleteThreshold == Boolean.TRUE) {
                    VIThresholdUtil.removeVIThreshold(moID, entityType, monitorAgentMoName, parentObjName, entityID);
                }
                removePolledDatas(match);
            }
            return;
        }
    }

    /**
     * Fetches every PolledData matching the properties and removes each by key; one failed removal
     * is logged and the loop goes on.
     */
    public static void removePolledDatas(Properties match) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        try {
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if (pdKeys != null) {
                for (PolledData pd : pdKeys) {
                    try {
                        pollAPI.removePoll(pd.getKey());
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1,
                                "[vimonitor.exception] removeVMwareApiMonitor - couldn't d polleddata for "
                                + pd.getKey() + " : error : ", ex);
                    }
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception] removeVMwareApiMonitor - couldn't get polleddata for " + match
                    + " : error : ", ex);
        }
    }

    /**
     * Returns the VMs of the hosts for the given vCenter, one map per VM.
     */
    public static List getHostVMsDetails(TimeObject timeObj,Long vCenterID){

        Statement statement=null;
        ResultSet rs=null;
        List listInfo=new ArrayList();
        String qry = VMMonitorQueryGenerator.getInstance().getHostVMsDetails(timeObj, vCenterID);
        try{
            statement=ConnectionPool.getInstance().getConnection().createStatement();
            rs=statement.executeQuery(qry);
            while (rs.next()) {
                HashMap hashMap=new HashMap();
                hashMap.put("VM_ID",rs.getString("VM_ID"));
                hashMap.put("VM_NAME",rs.getString("VM_NAME"));
                if(rs.getString("DISPLAYNAME")!=null){
                    hashMap.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                }else{
                    hashMap.put("DISPLAYNAME",rs.getString("VM_NAME"));
                }
                String  displayName=(String)hashMap.get("DISPLAYNAME");
                hashMap.put("DISPLAYNAME_TOOLTIP",displayName);
                // Names longer than 17 characters are cut to 16 plus "..."; a 17-character name is
                // kept whole, and the full name stays in DISPLAYNAME_TOOLTIP.
                if(displayName.length()>17){
                    displayName=displayName.substring(0,16);
                    displayName=displayName+"...";
                    hashMap.put("DISPLAYNAME",displayName);
                }
                hashMap.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                hashMap.put("VHOST_DNS_NAME",rs.getString("VHOST_DNS_NAME"));
                hashMap.put("VHOST_ID",rs.getString("VHOST_ID"));
                hashMap.put("VM_IPADDRESS",rs.getString("TOBJ_IP"));
                hashMap.put("IPADDRESS",rs.getString("TOBJ_IP"));
                hashMap.put("VM_DNS_NAME",rs.getString("NAME"));
                hashMap.put("MO_STATUS",rs.getString("MOSTATUS"));
                hashMap.put("NAME",rs.getString("NAME"));
                hashMap.put("OS_IMAGE",getOSIcon(rs.getInt("OSTYPE")));
                // The power-state keys are added only when VM_POWERSTATE is not NULL.
                if(rs.getString("VM_POWERSTATE")!=null){
                    Properties p = getPowerStateProps(rs.getInt("VM_POWERSTATE"));
                    hashMap.put("POWER_STATE_STR",p.get("POWER_STATE_STR"));
                    hashMap.put("POWER_STATE_IMG",p.get("POWER_STATE_IMG"));
                }
                hashMap.put("CPU_USAGEMHZ",rs.getInt("CPU_USAGEMHZ"));
                hashMap.put("MEM_USAGEPERC",rs.getInt("MEM_USAGEPERC"));
                hashMap.put("HOSTMEM_MB",rs.getInt("HOSTMEM_MB"));
                if(rs.getString("MARKED_FOR_DELETE")!=null){
                    hashMap.put("MARKED_FOR_DELETE",rs.getInt("MARKED_FOR_DELETE"));
                }
                listInfo.add(hashMap);
            }
        }catch (Exception ex) {
            OpManagerLogger.printErr(4,"[vimonitor.exception] getHostVMsDetails - failed for vCenter :"+vCenterID,null);
        }finally{
            try{
                if(statement != null) {
                    statement.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) {}
        }
        return listInfo;
    }

    /**
     * Returns the hosts for the given vCenter, one map per host.
     */
    public static List getHostDetails(TimeObject timeObj, Long vCenterID){
        Statement statement=null;
        ResultSet rs=null;
        List listInfo=new ArrayList();
        String qry = VMMonitorQueryGenerator.getInstance().getHostDetails(timeObj, vCenterID);
        try{
            statement=ConnectionPool.getInstance().getConnection().createStatement();
            rs=statement.executeQuery(qry);
            while (rs.next()) {
                HashMap hashMap=new HashMap();
                hashMap.put("HOST_IPADDRESS",rs.getString("HOST_IPADDRESS"));
                hashMap.put("NAME",rs.getString("NAME"));
                hashMap.put("TYPE",rs.getString("TYPE"));
                hashMap.put("MANAGED",rs.getString("MANAGED"));
                hashMap.put("MOID",rs.getString("MOID"));
                hashMap.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                hashMap.put("STATUS",rs.getString("STATUS"));
                hashMap.put("NUM_LOGICAL_PROCESSORS",rs.getString("NUM_LOGICAL_PROCESSORS"));
                hashMap.put("VHOST_VERSION",rs.getString("VHOST_VERSION"));
                hashMap.put("HARDWARE_VENDOR",rs.getString("HARDWARE_VENDOR"));
                hashMap.put("TOTAL_NUM_VM",rs.getString("TOTAL_NUM_VM"));
                hashMap.put("COLLECTIONTIME",rs.getString("COLLECTIONTIME"));
                hashMap.put("VHOST_ID",rs.getString("VHOST_ID"));
                hashMap.put("VHOST_DNS_NAME",rs.getString("VHOST_DNS_NAME"));
                hashMap.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                hashMap.put("CPU_MODEL",rs.getString("CPU_MODEL"));
                hashMap.put("NUM_PHYCPU_CORES",rs.getString("NUM_PHYCPU_CORES"));
                hashMap.put("CONNECTION_STATUS",rs.getString("CONNECTION_STATUS"));
                hashMap.put("POWER_STATE",rs.getString("POWER_STATE"));
                hashMap.put("VHOST_STATUS",rs.getString("VHOST_STATUS"));
                hashMap.put("AVG_CPUSPEED_MHZ",rs.getString("AVG_CPUSPEED_MHZ"));
                hashMap.put("AVG_CPUUSAGE_MHZ",rs.getString("AVG_CPUUSAGE_MHZ"));
                hashMap.put("NUM_HBA",rs.getString("NUM_HBA"));
                hashMap.put("NUM_NIC",rs.getString("NUM_NIC"));
                hashMap.put("VENDOR_NAME",rs.getString("VENDOR_NAME"));
                hashMap.put("MEM_USEDMB",rs.getString("MEM_USEDMB"));
                // Memory capacity is scaled from MB with two decimals: "16384" becomes "16" with
                // unit "GB".
                if(rs.getString("TOTAL_MEM_CAPACITYMB")!=null){
                    String[] memValue=convertToBestUnit(rs.getString("TOTAL_MEM_CAPACITYMB"),"MB",2);
                    hashMap.put("TOTAL_MEM_CAPACITYMB",memValue[0]);
                    hashMap.put("TOTAL_MEM_CAPACITY_UNITS",memValue[1]);
                }
                hashMap.put("OFF_COUNT",rs.getString("OFF_COUNT"));
                hashMap.put("ON_COUNT",rs.getString("ON_COUNT"));
                hashMap.put("SUSPEND_COUNT",rs.getString("SUSPEND_COUNT"));
                hashMap.put("UNKNOWN_COUNT",rs.getString("UNKNOWN_COUNT"));
                // VCENTER_ID is filled from the argument and set only on rows that have a
                // management-server object name.
                if(rs.getString("VCENTER_MO_NAME")!=null){
                    hashMap.put("VCENTER_MO_NAME",rs.getString("VCENTER_MO_NAME"));
                    hashMap.put("VCENTER_ID",vCenterID+"");
                }
                listInfo.add(hashMap);
            }
        }catch (Exception ex) {
            OpManagerLogger.printErr(4,"[vimonitor.exception] getHostDetails - failed for vCenter "+vCenterID,null);
        }finally{
            try{
                if(statement != null) {
                    statement.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) {}
        }
        return listInfo;
    }



    public static List<HashMap> getVirtualMachinesDetails(String vHostId,TimeObject timeObj){
        Statement st = null;
        ResultSet rs = null;
        List<HashMap> toRet = new ArrayList<HashMap>();
        // A non-numeric vHostId throws here, before the try, so it reaches the caller.
        String qry =VMMonitorQueryGenerator.getInstance().getVirtualMachinesDetails(timeObj, Long.parseLong(vHostId));
        try {
            st = ConnectionPool.getInstance().getConnection().createStatement();
            rs = st.executeQuery(qry);
            while(rs.next()) {
                HashMap prop = new HashMap();
                prop.put("VHOST_ID",vHostId);
                prop.put("VM_ID",rs.getString("VM_ID"));
                prop.put("VM_NAME",rs.getString("VM_NAME"));
                prop.put("NAME", rs.getString("NAME") );
                prop.put("VMPROP_IP", rs.getString("VMPROP_IP"));
                prop.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                prop.put("IPADDRESS",rs.getString("TOBJ_IP"));
                prop.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                prop.put("VHOST_DNS_NAME", rs.getString("VHOST_DNS_NAME"));
                String type=rs.getString("TYPE");
                // VMs on HyperVServer hosts use the second icon set; any other type, or none, uses
                // getOSIcon.
                if(type!=null&&type.equals("HyperVServer")){
                    prop.put("OS_IMAGE",hyperVGetOsIcon(rs.getInt("OSTYPE")));

                }else{
                    prop.put("OS_IMAGE",getOSIcon(rs.getInt("OSTYPE")));
                }
                if(rs.getString("VM_POWERSTATE")!=null) {
                    Properties p = getPowerStateProps(rs.getInt("VM_POWERSTATE"));       
                    prop.put("POWER_STATE_STR",p.get("POWER_STATE_STR"));
                    prop.put("POWER_STATE_IMG",p.get("POWER_STATE_IMG"));
                }
                prop.put("VMSTATUS",rs.getInt("VMSTATUS"));
                prop.put("MOSTATUS",rs.getInt("MOSTATUS")); //MANAGED VM STATUS!
                prop.put("LAST_UPDATED_TIME",ReportUtil.getInstance().formatDefaultTime(rs.getLong("STATUSCHANGETIME")));
                prop.put("CPU_USAGEMHZ", rs.getInt("CPU_USAGEMHZ"));
                if(rs.getString("VMTOOLS_VERSION") != null){
                    prop.put("VMTOOLS_VERSION", rs.getString("VMTOOLS_VERSION"));
                }
                if(rs.getTimestamp("COLLECTIONTIME") != null) {
                     prop.put("COLLECTIONTIME", rs.getTimestamp("COLLECTIONTIME"));
                }
                prop.put("MEM_USAGEPERC", rs.getInt("MEM_USAGEPERC"));
                prop.put("HOSTMEM_MB", rs.getInt("HOSTMEM_MB"));
                // getBoolean reads NULL as false, so MARKED_FOR_DELETE is always 0 or 1.
                boolean markedForDelete=rs.getBoolean("MARKED_FOR_DELETE");
                if(markedForDelete){
                    prop.put("MARKED_FOR_DELETE",new Integer(1));
                }else{
                  prop.put("MARKED_FOR_DELETE",new Integer(0));  
                }
                toRet.add(prop);
            }
        } catch(Exception ex) {
            OpManagerLogger.printErr(4,"[vimonitor.exception] getVirtualMachinesDetails - "
                    + "Failed : for vHostId "+vHostId,null);
        } finally {
            try {
                if(st != null) {
                    st.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) { }
        }
        return toRet;
    }

    /**
     * Returns empty Properties when no statement is built or no row comes back.
     */
    public static Properties getVMStatusSummaryDetails(Long vHostId) {
        Properties prop = new Properties();
        PreparedStatement ps = VMMonitorQueryGenerator.getInstance().getVMStatusSummaryQry(vHostId);
        if (ps == null) {
            return prop;
        }
        List totallist = IPSLADBUtil.executeVIQuery(ps);
        if (totallist.size() > 0) {
            prop = (Properties) totallist.get(0);
        }
        return prop;
    }

    /**
     * Lists each VM's reservations and limits. A limit of -1 shows as "Unlimited". For
     * non-HyperVServer hosts each VM also gets its share as a percentage of the host total,
     * truncated: 1000 CPU shares of 4000 gives 25. When the share totals cannot be read, an empty
     * list is returned.
     */
    public static List getResourceAllocationDetails(TimeObject timeObj, Long vHostId, boolean isHyperVServer)
    {
        List toRet = new ArrayList();

        double totalCPUShares = -1,totalMEMShares = -1;
        // HyperVServer hosts skip the share totals, so their rows carry no percentage keys.
        if(!isHyperVServer)
        {

            List totallist = null;
            try
            {
                String totalqry = "select SUM(CPU_SHARE_VALUE) as TOTAL_CPU_SHARE,SUM(MEM_SHARE_VALUE) as TOTAL_MEM_SHARE "
                    + " from VResSharingRules join VMProperties on VResSharingRules.ENTITY_ID=VMProperties.VM_ID where VHOST_ID=?";
                PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(totalqry);
                ps.setLong(1,vHostId.longValue());
                totallist = IPSLADBUtil.executeVIQuery(ps);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (totallist == null || totallist.size() <= 0)
            {
                return toRet;
            }
            Properties prop = (Properties) totallist.get(0);
            totalCPUShares = Number.class.cast(prop.get("TOTAL_CPU_SHARE")).doubleValue();
            totalMEMShares = Number.class.cast(prop.get("TOTAL_MEM_SHARE")).doubleValue(); 
        }
        String qry = VMMonitorQueryGenerator.getInstance().getResourceAllocationDetails();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try
        {
            statement = ConnectionPool.getInstance().getPreparedStatement(qry);
            statement.setLong(1, vHostId.longValue());
            rs = statement.executeQuery();
            while (rs.next())
            {
                HashMap prop = new HashMap();
                prop.put("VM_ID", rs.getString("VM_ID"));
                prop.put("VM_NAME", rs.getString("VM_NAME"));
                prop.put("NAME", rs.getString("NAME"));
                prop.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                prop.put("CPU_RESERVATIONMHZ", rs.getInt("CPU_RESERVATIONMHZ"));

                String type = rs.getString("TYPE");

                if(rs.getInt("CPU_LIMITMHZ") == -1)
                {
                    prop.put("CPU_LIMITMHZ", "Unlimited");
                }
                else
                {
                    prop.put("CPU_LIMITMHZ", rs.getInt("CPU_LIMITMHZ"));
                }
                prop.put("MEM_RESERVATIONMB", rs.getInt("MEM_RESERVATIONMB"));
                if(rs.getInt("MEM_LIMITMB") == -1)
                {
                    prop.put("MEM_LIMITMB", "Unlimited");
                }
                else
                {
                    prop.put("MEM_LIMITMB", rs.getInt("MEM_LIMITMB"));

                }
                Properties p = getPowerStateProps(rs.getInt("POWER_STATE"));
                prop.put("POWER_STATE_STR", p.get("POWER_STATE_STR"));
                prop.put("POWER_STATE_IMG", p.get("POWER_STATE_IMG"));
                
                if(type!=null && type.equals("HyperVServer")){
                    prop.put("OS_IMAGE",hyperVGetOsIcon(rs.getInt("OSTYPE")));
                }else{
                prop.put("OS_IMAGE", getOSIcon(rs.getInt("OSTYPE")));
                }
                // The totals stay -1 only when skipped, so the percentages are added only when the
                // totals were read.
                if(totalCPUShares!=-1){
                prop.put("CPU_PERC_SHARES", new Double((rs.getDouble("CPU_SHARE_VALUE") / totalCPUShares) * 100).intValue());
                }
                if(totalMEMShares!= -1){
                prop.put("MEM_PERC_SHARES", new Double((rs.getDouble("MEM_SHARE_VALUE") / totalMEMShares) * 100).intValue());
                }
                toRet.add(prop);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(4, "[vimonitor.exception] getResourceAllocationDetails - Failed : for vHostId " + vHostId, null);
        }
        finally
        {
            try
            {
            if(statement != null)
            {
                    statement.close();
            }
            if(rs != null)
            {
                    rs.close();
            }
            }
            catch(Exception eoe){}
        }
        return toRet;
    }

    /**
     * Uplink names over 20 characters are cut to 20 plus "..."; the full name stays in
     * UPLINK_NAME_TOOLTIP.
     */
    public static List getNetworkAdapterDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getNetworkAdapterDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        int len = list.size();
        for(int i=0; i<len; i++)
        {
            Properties prop = (Properties) list.get(i);

            String uplinkName = prop.getProperty("UPLINK_NAME");
            prop.setProperty("UPLINK_NAME_TOOLTIP", uplinkName);
            int uplinkNameLength = uplinkName.length();
            if(uplinkNameLength > 20)
            {
                uplinkName = uplinkName.substring(0, 20);
                uplinkName = uplinkName + "...";
                prop.setProperty("UPLINK_NAME", uplinkName);
            }
        }
        return list;
    }

    public static List getStorageAdapterDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getStorageAdapterDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        List toRet = new ArrayList();
        for(int i=0;i<list.size();i++)
        {
            Properties prop = (Properties)list.get(i);
            // Concatenating with "" turns a missing value into the text "null" before the
            // emptiness test.
            String hbatype =  prop.get("VHOSTHBA_TYPE")+"";
            String hbastatus = prop.get("VHOSTHBA_STATUS")+"";
            // A blank status falls back to code "3" before mapping to a display name; the adapter
            // type goes through the same table lookup, and a blank result becomes "".
            if(VMMonitorDBUtil.isEmptyOrNull(hbastatus)){
                hbastatus = "3";
            }
            prop.put("VHOSTHBA_STATUS",VMWareConstantsUtil.getValue("hostbusadapter.status.dispnames",hbastatus));
            hbatype = VMWareConstantsUtil.getValue("hostbusadapter.types",hbatype) + "";
            if(VMMonitorDBUtil.isEmptyOrNull(hbatype)){
                hbatype = "";
            }
            prop.put("VHOSTHBA_TYPE",hbatype);
            toRet.add(prop);
        }
        return toRet;
    }

    /**
     * Returns the datastore rows for the host and window unchanged.
     */
    public static List getDataStoreDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getDataStoreDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        return list;
    }
    
    /**
     * Summarizes a VM's threshold monitors. It counts those not at clear severity and keeps the
     * smallest severity value seen, starting from clear. The message is "not available" when none
     * are enabled or the list is empty, else "all error", "some error" or "no error", formatted
     * with the monitor count and violation count. Example: 4 monitors, 1 violating, gives the
     * "some error" message with "4" and "1".
     */
    public static Map getThresholdObjects(Long moId, String entityType){
        Map result = new HashMap(8);
        List<Properties> thresholdMonitorsList = VIThresholdUtil.getThresholdObjects(moId, entityType);
        OpManagerUtil opmSeverityInfo = OpManagerUtil.getInstance();
        int noOfViolation = 0, clearSeverity = opmSeverityInfo.getClearSeverity(), currentStatus = clearSeverity;
        boolean allMonitorsDisabled = true;
        for(Properties thresholdMonitorProp : thresholdMonitorsList){
            Integer severity = (Integer)thresholdMonitorProp.get("PREVIOUSSEVERITY");
            Integer thresholdEnabled = (Integer)thresholdMonitorProp.get("THRESHOLDENABLED");
                
            if(severity != clearSeverity){
                noOfViolation++;
            }
            if(thresholdEnabled == 1){
                allMonitorsDisabled = false;
            }
                
            if(currentStatus > severity){
                currentStatus = severity;
            }
        }
        result.put("VM_THRESHOLDMONITORS", thresholdMonitorsList);
        result.put("VM_THRESHOLDMONITORS_STATUS", currentStatus);
        String vithresholdMonitorStatusMsg = "";
        int monitorSize = thresholdMonitorsList.size();
        if(allMonitorsDisabled){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.notavailable");
        } else if(noOfViolation == monitorSize){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsgAllError");
        } else if(noOfViolation > 0){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsg");
        } else if(noOfViolation == 0){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsgNoError");
        }
        vithresholdMonitorStatusMsg = MessageFormat.format(vithresholdMonitorStatusMsg, (monitorSize +""), (noOfViolation +""));
        result.put("VM_THRESHOLDMONITORS_STATUSMSG", vithresholdMonitorStatusMsg);
        return result;
    }
    
    /**
     * Returns null when the MOID has no entity or the VM has no details; otherwise a map with
     * DEVProps, optional RAProps and up to five latest alarms. An exception returns whatever was
     * added so far.
     */
    public static Map getVMSnapshotInfo(String moName, long moId)
    {
        Map vmSSInfo = new HashMap();
        
        try{
        Long vmIdTemp = getEntityIDFromMOID(moId+"");
        if(vmIdTemp == null){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Fetching VM snapshot - No VM entry associated for the moID : "+moId + " : moName : "+moName, null);
            return null;
        }
        String vmId = vmIdTemp.toString();
        //VM props
        String vmName = null;

        Properties prop = VMMonitorReportsUtil.getVMDetails(vmId);
        if(prop != null && !prop.isEmpty()){
                        vmName = (String)prop.get("VM_NAME");    
            prop.put("ENTITYNAME", vmName);
            vmSSInfo.put("DEVProps", prop);
                }else{
                    return null;
                }
        
        //Resource Allocation info
        Properties resProp = getVMResourceAllocationInfo(vmId);
        if(resProp != null && !resProp.isEmpty()){
            vmSSInfo.put("RAProps", resProp);
        }
        
        //5 latest alarms
        if(vmName != null){
            List<HashMap<String,String>> latestAlarms =  VIEventUtil.getVirtualInfrastructureAlarms(moName, 5);
                    if(latestAlarms != null){
                        vmSSInfo.put("latestAlarms", latestAlarms);
                    }
        }    
        }catch(Exception ex){
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured on fetching VM info for snapshot page.",null);
        }
        return vmSSInfo;
    }
    
    /**
     * A null end time means now. The start is the end minus intervalInMins, and both are formatted
     * as "start to end". Example: 60 minutes ending at 10:00 gives a period starting at 09:00.
     */
    public static String getTimePeriodToShow(Long endTime, int intervalInMins){
        Calendar calendar = Calendar.getInstance();
        Long toTime = endTime;
        if(toTime == null){
            toTime = calendar.getTimeInMillis();
        } 
        // the period ends at toTime
        calendar.setTimeInMillis(toTime);
        calendar.add(Calendar.MINUTE, (-intervalInMins));
        long startTime = calendar.getTimeInMillis();
        String timePeriod = ReportUtil.getInstance().formatDefaultTime(startTime)+ " "+ NmsUtil.GetString("to")+" "+ReportUtil.getInstance().formatDefaultTime(toTime);
        return timePeriod;
    }

    /**
     * Replaces each COLLECTIONTIME Timestamp with formatted text in the returned maps.
     */
    public static List getVMNWAdapterDetails(TimeObject timeObj, Long vmId){
        String qry = VMMonitorQueryGenerator.getInstance().getVMNWAdapterDetails(timeObj, vmId);
        List<HashMap> list = VMMonitorDBUtil.executeQuery(qry);
        for(HashMap map : list){
            if(map.get("COLLECTIONTIME") != null){
                Timestamp colTime = (Timestamp) map.get("COLLECTIONTIME");
                map.put("COLLECTIONTIME", ReportUtil.getInstance().formatDefaultTime(colTime.getTime()));
            }
        }
        return list;
    }
    /**
     * Same conversion as getVMNWAdapterDetails, applied to LAST_UPDATED_TIME.
     */
    public static List getVMDataStoreDetails(TimeObject timeObj, Long vmId){
        String qry = VMMonitorQueryGenerator.getInstance().getVMDataStoreDetails(timeObj, vmId);
        List<HashMap> list = VMMonitorDBUtil.executeQuery(qry);
        for(HashMap map : list){
            if(map.get("LAST_UPDATED_TIME") != null){
                Timestamp colTime = (Timestamp) map.get("LAST_UPDATED_TIME");
                map.put("LAST_UPDATED_TIME", ReportUtil.getInstance().formatDefaultTime(colTime.getTime()));
            }
        }
        return list;
    }

    /**
     * Maps the time-period keys used by the pages to the period codes passed on to reports.
     */
    public static Map getTimePeriodMap(){
        Map toReturn = new HashMap();
        try{
            toReturn.put("twfourhours", "3");
            toReturn.put("twelvehours", "16");
            toReturn.put("Today", "6");
            toReturn.put("Yesterday", "7");
            toReturn.put("thismonth", "10");
            toReturn.put("thisweek", "8");
            toReturn.put("lastweek", "9");
            toReturn.put("Last_7_Days", "4");
            toReturn.put("Last_30_Days", "5");
            toReturn.put("Last_Month", "11");
        }catch(Exception e){
            e.printStackTrace();
        }
        return toReturn;
    }
    /**
     * Counts entities that have a mapping row; returns 0 on error.
     */
    public static int getVICount(){
        String qry = "SELECT count(*) AS \"count\" FROM VIEntity INNER JOIN VIEntityMOMap ON VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID";
        ResultSet rs = null;
        int count = 0;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if(rs.next()){
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(rs != null){
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            }
        }
        return count;
    }
}
