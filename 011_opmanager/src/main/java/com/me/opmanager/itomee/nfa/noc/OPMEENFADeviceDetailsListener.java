/*
 * Receives device-detail notifications for module 3101 from the SPP NOC handler and routes each
 * one by its OperationType integer to a handler. The region ID on the incoming DataObject is
 * copied into the payload map, so handlers read it next to the ResourceObject and
 * AdditionalParameters entries. New-device details go to CentralDeviceReceiver, and then the
 * NetFlow cache is repopulated. Runtime config details go to CentralDeviceReceiver without the
 * region. The two status and version operations store a single value as a regional property
 * through CentralUtil.
 */
package com.me.opmanager.itomee.nfa.noc;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.opmeenfa.service.central.CentralDeviceReceiver;
import com.adventnet.opmeenfa.service.central.CentralUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an implementation of the ModuleListener that acts as a listener for
 * the DeviceDetails related Request
 */
public class OPMEENFADeviceDetailsListener implements ModuleListener {

    /**
     * Created lazily by getInstance and reset to null by shutDown, so a later getInstance builds
     * and registers a fresh listener.
     */
    private static OPMEENFADeviceDetailsListener instance = null;

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";

    public static final int OPERATION_10MIN_NEW_DEVICE_DETAILS = 1;

    public static final int OPERATION_1MIN_DEVICE_CONFIG_DETAILS = 2;

    public static final int OPERATION_PROBE_126275MIGRATION_STATUS = 51;

    public static final int OPERATION_HIGHPERF_CSTORE_VERSION = 52;

    /**
     * Constructing the instance is what subscribes it to module 3101, so the first getInstance
     * call also registers the listener.
     */
    private OPMEENFADeviceDetailsListener() {
        this.registerForResponse();
    }

    /**
     * The fast path returns an existing instance without locking. Otherwise the class lock is
     * taken and the value is checked again, so concurrent first callers create and register only
     * one listener.
     */
    public static OPMEENFADeviceDetailsListener getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (OPMEENFADeviceDetailsListener.class) {
            if (instance == null) {
                instance = new OPMEENFADeviceDetailsListener();
            }
        }
        return instance;
    }

    private void registerForResponse() {

        try {
            OPMEENFALOGGER.info("Registering OPMEENFADeviceDetailsListener from OPMEE NFA Addon");
            // The ID matches getModuleID. A registration failure is only printed, and the instance
            // still exists but receives nothing.
            SPPNOCHandler.getInstance().registerForNotification(3101, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return 3101;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(3101);
        // Clearing the field after deregistering lets getInstance create a new, registered
        // listener later.
        instance = null;
    }

    @Override
    public void setRequest(DataObject dataObject) {
        // The payload must be a HashMap. It is changed in place, because the regionId entry added
        // below is how the handlers get the region.
        final HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        String regionId = (String) dataObject.getRegionID();
        // The key is put only for a non-null region, so handlers then read null for regionId.
        if (regionId != null) {
            notifyMap.put("regionId", regionId);
        }
        // Unboxing throws NullPointerException if OperationType is absent, and this is outside any
        // try. Values matching no case are ignored.
        int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
            case OPERATION_10MIN_NEW_DEVICE_DETAILS:
                handleAddRouter(notifyMap);
                break;
            case OPERATION_1MIN_DEVICE_CONFIG_DETAILS:
                handleConfigDetails(notifyMap);
                break;
            case OPERATION_PROBE_126275MIGRATION_STATUS:
                handle126275MigrationStatus(notifyMap);
                break;
            case OPERATION_HIGHPERF_CSTORE_VERSION:
                handleHighPerfCStoreVersion(notifyMap);
                break;
        }
    }

    private void handleAddRouter(HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId");
        // The ResourceObject for this operation is expected to be a LinkedHashMap of device
        // details.
        LinkedHashMap<String, Object> deviceDetailsMap = ((LinkedHashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING));
        HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        OPMEENFALOGGER.log(Level.INFO, "Going to handle add Device");
        try {
            CentralDeviceReceiver.getInstance().updateDeviceDetails(regionId, deviceDetailsMap, additionalParams);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the NetFlow cache is repopulated even when updateDeviceDetails
            // throws.
            NetFlowUtil.getInstance().populateCache(); // Update the Netflow Manager Cache
        }

    }

    /**
     * Unlike handleAddRouter, this handler reads no regionId, and only the details and extra
     * parameters reach CentralDeviceReceiver.
     */
    private void handleConfigDetails(final HashMap<String, Object> notifyMap) {
        LinkedHashMap<String, Object> deviceDetailsMap = ((LinkedHashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING));
        HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        OPMEENFALOGGER.log(Level.INFO, "Going to handle runtime config details");
        try {
            CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(deviceDetailsMap, additionalParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle126275MigrationStatus(final HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId");
        // A null Integer becomes the string "null" through String.valueOf(Object), and that string
        // is stored as the property value.
        Integer currentStatus = ((Integer) notifyMap.get(RESOURCE_OBJECT_STRING));
        try {
            CentralUtil.getInstance().updateRegionalProperties(regionId, "PROBE_126275MIGRATION_STATUS", String.valueOf(currentStatus));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleHighPerfCStoreVersion(final HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId");
        // The version string is stored unchanged under the regional property key, null included.
        String version = ((String) notifyMap.get(RESOURCE_OBJECT_STRING));
        try {
            CentralUtil.getInstance().updateRegionalProperties(regionId, "PROBE_HIGHPERF_CSTORE_VERSION", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
