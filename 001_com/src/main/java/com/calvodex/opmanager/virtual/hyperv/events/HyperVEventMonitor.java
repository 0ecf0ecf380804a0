/*
 * Keeps one monitor per managed Hyper-V host in a static map keyed by managed object name. A
 * monitor is created only after the host's credentials, discovery parameters and Hyper-V check
 * succeed, and stays until deleteEventMonitorTask drops it. As a Runnable, each monitor reruns
 * Hyper-V discovery for its host. checkOutLatestEvents compares the VM names WMI reports with
 * those already stored to build add and delete lists. Observers registered on a monitor receive
 * event maps through notifyObservers, with the shared HyperVEventObserverImpl always first in the
 * list.
 */
package com.calvodex.opmanager.virtual.hyperv.events;

import com.adventnet.me.opmanager.wmi.WMIDataFetcherFS;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryHandler;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryParams;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class HyperVEventMonitor implements Runnable {

    /**
     * Static cache shared across threads; getInstance reads and writes it under the class lock,
     * and a host missing from it gets a fresh monitor on the next successful getInstance call.
     */
    private static HashMap<String, HyperVEventMonitor> eventMonitorHandleMap = new HashMap<String, HyperVEventMonitor>();
    private HyperVEventObserver eventObserverImpl = HyperVEventObserverImpl.getInstance();
    private HyperVDiscoveryParams params;
    private String moName;
    /**
     * Seeded with the shared observer in the constructor, so it is notified before any observer
     * added through registerObserver.
     */
    private List<HyperVEventObserver> observerList = new ArrayList<HyperVEventObserver>();

    private HyperVEventMonitor(HyperVDiscoveryParams params, String moName) {
        this.params = params;
        this.moName = moName;
        observerList.add(eventObserverImpl);
    }

    /**
     * Returns the cached monitor for moName or builds one. The result is null when the host has no
     * HR details, its discovery params fail to initialize, the machine is not Hyper-V, or any step
     * throws. Null results are not cached, so a later call repeats the whole lookup.
     */
    public static synchronized HyperVEventMonitor getInstance(String moName) {
        HyperVEventMonitor eventMonitorHandle = null;
        try {
            if (eventMonitorHandleMap.containsKey(moName)) {
                eventMonitorHandle = eventMonitorHandleMap.get(moName);
                return eventMonitorHandle;
            }
            com.adventnet.me.opmanager.server.hostresource.HRDetails hrDetails = com.adventnet.me.opmanager.server.hostresource.HostResourceAPI.getInstance().getHRDetails(moName);
            if (hrDetails == null) {
                return eventMonitorHandle;
            }
            // Credentials go under the keys the discovery utilities read; the Hyper-V type
            // detected here is stored on the params and later picks the WMI namespace in
            // checkOutLatestEvents.
            Properties credentialProps = new Properties();
            credentialProps.put("userName", hrDetails.getUserName());
            credentialProps.put("password", hrDetails.getPassWord());
            HyperVDiscoveryParams discoveryParams = new HyperVDiscoveryParams(moName);
            discoveryParams.initialize();
            if (!discoveryParams.isInitiliazed()) {
                return eventMonitorHandle;
            }
            String collectMachineName = discoveryParams.getCollectMachineName();
            //To check HyperV Type
            String type = HyperVDiscoveryUtil.getInstance().getHyperVType(collectMachineName, credentialProps);
            discoveryParams.setHyperVType(type);
            boolean isHyperV = com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil.getInstance().isHyperVMachine(collectMachineName, credentialProps);
            if (isHyperV) {
                eventMonitorHandle = new HyperVEventMonitor(discoveryParams, moName);
                eventMonitorHandleMap.put(moName, eventMonitorHandle);
                return eventMonitorHandle;
            }
            return eventMonitorHandle;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while getting instance for " + moName, ex);
            return eventMonitorHandle;
        }
    }

    public static void deleteEventMonitorTask(String hostName) {
        eventMonitorHandleMap.remove(hostName);
    }

    public void registerObserver(HyperVEventObserver observer) {
        observerList.add(observer);
    }

    private void notifyObservers(Map<String, Object> eventMap) {
        for (HyperVEventObserver eventMonitor : observerList) {
            eventMonitor.update(eventMap);
        }
    }
    
    @Override
    public void run() {
        // Standard and Lite editions, and devices in scheduled downtime, skip the run entirely
        // without starting discovery.
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition || VirtualizationUtil.isDeviceInDownTime(moName)) {
            VirtualLogger.logHyperVOut(1, "Skipping this rediscovery schedule for this hyperv server " + moName);
            return;
        }
        String collectMachineName = "";
        String dnsName = "";
        try {
            dnsName = DeviceCacheHandler.getInstance().getDevice(moName).getDnsName();
            // Host properties supply the host id used to find already discovered VM UUIDs, plus
            // the scan interval and auto VM discovery flag passed to discovery; the casts assume
            // those value types.
            Properties hostProps = HyperVUtil.getInstance().getHyperVHostProps(moName);
            List selectedVMs = HyperVUtil.getInstance().getAlreadyDiscoveredVMUUIDForHost((Long) hostProps.get("HOSTID"));
            String[] credArray = (String[]) VirtualizationUtil.get_SNMP_WMI_CLI_CredentialsAlone();
            //To call HyperV discover
            Map<String, Object> statusMap = HyperVDiscoveryHandler.getInstance().invokeHyperVDiscovery(moName, dnsName, selectedVMs, false, (Integer) hostProps.get("SCAN_INTERVAL"), credArray, (Boolean) hostProps.get("AUTOVM_DISCOVERY"), false);
            // Only the literal status SUCCESS is logged as success; any other value is logged as a
            // rescheduling failure, and exceptions are logged, not rethrown.
            if (statusMap.get("status").equals("SUCCESS")) {
                VirtualLogger.logHyperVOut(4, "rescheduling success for " + moName);
            } else {
                VirtualLogger.logHyperVOut(4, "rescheduling failure for " + moName);
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in Runnable of " + moName, ex);
        }
    }

    /**
     * Builds vmsToAdd and vmsToDelete from a WMI query of Msvm_ComputerSystem element names on
     * dnsName. If anything throws, the error is logged and the map is returned with whatever keys
     * were already set, possibly none.
     */
    public Map<String, Object> checkOutLatestEvents(String hostName, String dnsName) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        try {
            Properties dataFetchProps = new Properties();
            dataFetchProps.setProperty("USER_NAME", params.getUserName());
            dataFetchProps.setProperty("PASSWORD", params.getPassword());
            dataFetchProps.setProperty("REMOTE_MACHINE_NAME", dnsName);
            dataFetchProps.setProperty("TABLE_NAME", "Msvm_ComputerSystem");
            String hyperVType = params.getHyperVType();
            // HYPERV2 hosts use the V2 virtualization namespace; any other type value falls back
            // to ROOT\VIRTUALIZATION.
            String nameSpace = hyperVType.equals("HYPERV2") ? "ROOT\\VIRTUALIZATION\\V2" : "ROOT\\VIRTUALIZATION";
            dataFetchProps.setProperty("NAME_SPACE", nameSpace);

            ArrayList al = new ArrayList();
            al.add("ElementName ");

            dataFetchProps.put("COLUMNS", al);
            WMIDataFetcherFS dfs = new WMIDataFetcherFS();
            DefaultTableModel dataTable = dfs.getWMIDataAsTableModel(dataFetchProps);
            dataTable.getDataVector();
            List<String> vmsList = new ArrayList<String>(), copyVmList = new ArrayList<String>();
            int rowCnt = dataTable.getRowCount();
            // Rows are read from index 1 onward, and each name comes from column 1 of the returned
            // table model.
            for (int i = 1; i < rowCnt; i++) {
                String vmName = (String) dataTable.getValueAt(i, 1);
                vmsList.add(vmName);
                copyVmList.add(vmName);
            }
            // Both loops walk the unmodified copy, so removing entries from vmsList and
            // existingVms never disturbs iteration. Example: WMI returns A and B, and the stored
            // VMs are B and C; B is removed from both lists, giving vmsToAdd [A] and vmsToDelete
            // [C].
            List<String> existingVms = HyperVUtil.getVMsForHyperVHost(hostName);
            for (String vmName : copyVmList) {
                if (existingVms.contains(vmName)) {
                    vmsList.remove(vmName);
                }
            }
            for (String vmName : copyVmList) {
                if (existingVms.contains(vmName)) {
                    existingVms.remove(vmName);
                }
            }
            eventMap.put("vmsToAdd", vmsList);
            eventMap.put("vmsToDelete", existingVms);
            VirtualLogger.logHyperVOut(1, "Event Map :::: " + eventMap);
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while checkOutEvents " + moName, ex);
        }
        return eventMap;
    }
}
