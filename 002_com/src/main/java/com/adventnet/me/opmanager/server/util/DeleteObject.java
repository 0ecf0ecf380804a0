/*
 * Deletes a device and its sub-elements from the topology, either on a worker thread through run
 * or inline through deleteObjects(); both entry points print and swallow any exception. Before the
 * topology delete it clears adaptive-threshold data, agent mappings, file monitors and ACI tenants
 * for the device. Afterwards it refreshes interface counts and the ACI endpoint state and can flag
 * the failed-poll cache for refresh.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;

import java.util.Arrays;
import java.util.Map;

public class DeleteObject implements Runnable {

    /**
     * Static, so all instances share it, and each run overwrites it with the handle from
     * NmsUtil.getAPI.
     */
    private static TopoAPI topoAPI = null;
    private final String device;
    private final String moid;

    public DeleteObject(String device, String moid) {
        this.device = device;
        this.moid = moid;
    }

    @Override
    public void run() {
        try {
            deleteObjects(device, moid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    public void deleteObjects() {
        try {
            deleteObjects(device, moid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteObjects(String device, String moid) throws Exception {
        ManagedObject mo = null;
        Map<String, Map> credMap = null;
        Map<String, Map> moidMap = null;

        // Compared with "true" without regard to case; the setting must be present, because a
        // missing value throws here and ends the deletion before the topology step.
        if (((String) OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")) {
            AdaptiveThresholdUtil.getInstance().clearATDataForRemovedPDs(device);
        }

        if (NmsUtil.leeEnabled) {
            APIUtil.dialsMap.remove(device);
        }
        boolean isAgentMappedDevice = AgentDetailsUtil.isAgentDevice(device); //Check the device is mapped with agent
        if (isAgentMappedDevice) { //If the device is mapped with agent
            AgentDetailsUtil.handleAgentDeletion(device, moid); //Do delete operation with agent
        }
        // A file-monitor failure, including a moid that is not a decimal long, is printed and
        // skipped; the same moid then throws at the tenant step and stops the run before anything
        // is removed from the topology.
        try {
            FileMonitorDBUtil.getInstance().removeMonitors(Long.valueOf(moid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ACIUtil.getInstance().handleTenantsDeletion(device, Long.valueOf(moid));
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // External nodes are re-added after deletion, so keep their object, credentials and mappings
        if (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(device)) {
            mo = topoAPI.getByName(device);
            credMap = CredentialsUtil.getInstance().getAssociatedCredentialMap(Long.parseLong(moid));
            moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(Arrays.asList(new String[]{device}));
        }
        // The result only gates the cache flag below; the interface-count and endpoint updates run
        // whether or not the deletion succeeded.
        boolean result = topoAPI.deleteObjectAndSubElements(device);
        if (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(device)) {
            DiscoveryUtil.getInstance().addExternalObject(topoAPI, mo, credMap, moidMap);
        }
        InterfaceHandlingDBUtil.reInitializeIntfCount();
        InterfaceHandlingDBUtil.deleteFromDevIntfCountMap(device);
        ACIDBHandler.getInstance().updateEPMO(device, false);

        if (result && FailedPDUtil.isWatchDogEnabled()) {
            FailedPDCacheHandler.refereshCache = true;
        }
    }

}
