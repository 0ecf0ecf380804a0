package com.calvodex.opmanager.virtual.vmware;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds VMware entity polls and raises or clears NIC and HBA alerts for one discovery target,
 * named by targetDev.
 */
public class VMwareStoreData {

    private String targetDev = null;

    private List<PolledData> viEntityPDList = null;

    private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);

    /**
     * When true, updateVIEntityPDList keeps only the two datastore free-space graphs and skips
     * every other graph of the entity.
     */
    private boolean discServerESX = Boolean.FALSE;

    private TopoAPI topoAPI = null;

    private ManagedObject mgdObj = null;
    
    private AlertAPI alertAPI = null;

    //vi entities
    private List<PolledData> updateVIEntityPDList(final String entType, final String entMOName) {
        VMwareUtil.getInstance();
        List<Map<String, Object>> graphLists = VMwareUtil.getGraphNamesForVMwareEntity(entType);
        if (graphLists == null) {
            return null;
        }
        List<String> esxBasedDefPDList = new ArrayList<String>();
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");
        if (viEntityPDList == null) {
            viEntityPDList = new ArrayList<PolledData>();
        }
        for (final Map<String, Object> graphDetails : graphLists) {
            try {
                final String graphName = (String) graphDetails.get("GRAPHNAME");
                // Free-space graphs are the only ones kept for an ESX server target; checking
                // graphName here saves building a poll that would be dropped.
                if (discServerESX && !esxBasedDefPDList.contains(graphName)) {
                    continue;
                }
                final PolledData pd = new PolledData();
                pd.setParentObj(entMOName);
                pd.setName((String) graphDetails.get("GRAPHNAME"));
                pd.setGraphID(graphDetails.get("GRAPHID").toString());
                pd.setPolicyName((String) graphDetails.get("GRAPHNAME"));
                pd.setAgent(entMOName);
                pd.setDnsName(entMOName);
                // All polls report to the parent device of the target, not to the entity being
                // polled.
                pd.setReportingServer(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
                pd.setOid((String) graphDetails.get("OID"));
                pd.setActive(true);
                pd.setProtocol("VIWebService");
                // TIMEINTERVAL must be a Long; any other type or a missing value throws here, and
                // only this graph is skipped.
                final Long timeInterval = (Long) graphDetails.get("TIMEINTERVAL");
                final int period = timeInterval.intValue();
                pd.setPeriod(period);
                pd.setCommunity(entType);
                // The entity type travels in the community field, which the VIWebService protocol
                // does not otherwise use.
                viEntityPDList.add(pd);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return viEntityPDList;
    }

    //vi entities
    private void addVirtualEntityPolls() {
        if (viEntityPDList == null) {
            return;
        }
        try {
            final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (final PolledData pdToAdd : viEntityPDList) {
                try {
                    pollAPI.addPoll(pdToAdd);
                } catch (final Exception ex) {
                    VirtualLogger.printErr(1, pdToAdd.getOid() + "Error occured on adding polleddata : " + pdToAdd.getKey() + " : error : " + ex.getMessage(), null);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts interface discovery once for all VMs recorded under the "VirtualMachine" key, as one
     * comma-joined list of names, e.g. "vm1,vm2".
     */
    private void startInterfaceDiscoveryforNewVMs() {
        if (applyMOTypeList.isEmpty()) {
            return;
        }
        List<String> vmAddedList = applyMOTypeList.get("VirtualMachine");
        if (vmAddedList != null && !vmAddedList.isEmpty()) {
            IntfFilterObject filterObject = new IntfFilterObject(null, null, null);
            new InterfaceDiscovery().startIntfDiscovery(String.join(",", vmAddedList), filterObject);
        }
    }
    
    /**
     * Renames the managed object so its display name matches the entity name, only when the cached
     * name differs. Null or empty inputs, or a missing topoAPI, leave it unchanged.
     */
    private void checkAndUpdateDisplaynameAsEntityName(String moName, String newEntityName) {
        String displayName = "";
        try {
            if (moName != null && topoAPI != null && newEntityName != null && !newEntityName.equals("") && !moName.equals("")) {
                displayName = DeviceCacheHandler.getInstance().getDevice(moName).getDisplayName();
                if (displayName != null && !displayName.equals(newEntityName)) {
                    // The object is checked out, so it stays locked until unlock; on any failure
                    // the catch below unlocks mgdObj before logging.
                    mgdObj = topoAPI.checkOut(moName, 5);
                    if (mgdObj != null) {
                        mgdObj.setDisplayName(newEntityName);
                        topoAPI.updateObject(mgdObj);
                        topoAPI.unlock(mgdObj);
                        VirtualLogger.printLog(4, "updated displayname of " + moName + " from " + displayName + " to " + newEntityName);
                    }
                }
            }
        } catch (Exception ex) {
            try {
                topoAPI.unlock(mgdObj);
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Exception while unlocking " + moName + " updating displayname of " + moName + " from " + displayName + " to " + newEntityName, e);
            }
            VirtualLogger.printErr(1, "Exception in updating displayname of " + moName + " from " + displayName + " to " + newEntityName, ex);
        }
    }

    /**
     * Picks the name used to reach a VM. With pollUsingIPAddress the reported IP comes first, then
     * the DNS-resolved address, then the entity name; without it, DNS resolution comes first, then
     * IP, then entity name. Returns "" when every source is blank.
     */
    private String getCollectMachineNameforVM(String vmIP, String vmDNS, String vmEntityName, Boolean pollUsingIPAddress) {
        String collectMachineName = "";
        try {
            // pollUsingIPAddress is a Boolean and is unboxed here, so a null value throws and
            // falls to the catch, which uses vmIP when it has one.
            if (pollUsingIPAddress) {
                if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else {
                    String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                    if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                        collectMachineName = ipAddress;
                    } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                        collectMachineName = vmEntityName;
                    }
                }
            } else {
                String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                    collectMachineName = ipAddress;
                } else if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                    collectMachineName = vmEntityName;
                }
            }
        } catch (Exception ex) {
            if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                collectMachineName = vmIP;
            }
            VirtualLogger.printErr(1, "Exception while setting collectMachineName for " + vmEntityName, ex);
        }
        return collectMachineName;
    }

    /**
     * Resolves vmDNS, or vmEntityName when vmDNS is blank, to an address string. If resolution
     * fails it returns vmDNS unchanged, which may be a host name rather than an IP, or blank.
     */
    private String checkAndGetIPAdressFromDNS(String vmDNS, String vmEntityName) {
        String ipAddress = vmDNS;

        try {
            if (VirtualizationUtil.isNullOrBlank(vmDNS)) {
                vmDNS = vmEntityName;
            }
            InetAddress inAddr = InetAddress.getByName(vmDNS);
            ipAddress = inAddr.getHostAddress();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while resolving dns to ip for " + vmDNS, ex);
        }
        return ipAddress;
    }
    
    /**
     * Entity alerts are checked only while the parent device is managed and its alarms are not
     * suppressed.
     */
    private void checkForEntityAlerts() {
        try {
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(parentMOName);
            if (VirtualizationUtil.isDeviceInManagedState(parentMOName) && !isAlarmSuppressed) {
                checkNICStatusForAlert();
                checkHBAStatusForAlert();
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while checking Entity Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Deletes the NIC or HBA alert of each listed entity ID. The alert entity key is a type prefix
     * plus the ID, e.g. "VMware_NIC_42".
     */
    private void deleteEntityAlert(List<Long> entityIDList, String entityType) {
        try {
            String toAppend = null;
            // For any other entity type toAppend stays null, so the keys begin with "null" and
            // match no alert.
            if (entityType.equalsIgnoreCase("HostBusAdapter")) {
                toAppend = "VMware_HBA_";
            } else if (entityType.equalsIgnoreCase("PhysicalNic")) {
                toAppend = "VMware_NIC_";
            }
            for (Long entityID : entityIDList) {
                String alertEntity = toAppend + entityID;
                deleteAlert(alertEntity);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while deleting Alerts for device " + targetDev + " for entity type " + entityType, e);
        }
    }
    
    /**
     * Clears the NIC and HBA alerts of a host that has been removed, using the rows the host
     * network and HBA tables hold for hostID.
     */
    private void deleteEntityAlertForRemovedHost(Long hostID) {
        try {
            DataObject hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO(hostID);
            if (hostNetDO != null && !hostNetDO.isEmpty()) {
                Iterator nicItr = hostNetDO.getRows("VwPhysicalNicProps");
                while (nicItr.hasNext()) {
                    Long nicId = (Long) ((Row) nicItr.next()).get("UPLINK_ID");
                    String alertNICEntity = "VMware_NIC_" + nicId;
                    deleteAlert(alertNICEntity);
                }
            }
            DataObject hostHbaDO = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO(hostID);
            if (hostHbaDO != null && !hostHbaDO.isEmpty()) {
                Iterator hbaItr = hostHbaDO.getRows("VwHostBusAdapters");
                while (hbaItr.hasNext()) {
                    Long hbaId = (Long) ((Row) hbaItr.next()).get("VHOSTHBA_ID");
                    String alertHBAEntity = "VMware_HBA_" + hbaId;
                    deleteAlert(alertHBAEntity);
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while deleting Alerts for removed host device hostID " + hostID + " for parent device "  + targetDev, e);
        }
    }
    
    /**
     * Clears the NIC and HBA alerts of a duplicate host, found through the same vCenter lookups
     * used when raising them.
     */
    private void deleteEntityAlertForDupHost(Long hostMoid) {
        try {
            DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(hostMoid);
            if (allNICDO != null && !allNICDO.isEmpty()) {
                Iterator it = allNICDO.getRows("VwPhysicalNicProps");
                while (it.hasNext()) {
                    Row nicRow = (Row) it.next();
                    Long nicId = (Long) nicRow.get("UPLINK_ID");
                    String alertNICEntity = "VMware_NIC_" + nicId;
                    deleteAlert(alertNICEntity);
                }
            }
            DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(hostMoid);
            if(allHBADO !=null && !allHBADO.isEmpty()){
                Iterator itr = allHBADO.getRows("VwHostBusAdapters");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    Long hbaid = (Long) row.get("VHOSTHBA_ID");
                    String alertHBAEntity = "VMware_HBA_" + hbaid;
                    deleteAlert(alertHBAEntity);
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1,  "Exception while deleting Alerts for duplicate host device MOID " + hostMoid, e);
        }
    }
    
    /**
     * Raises a Critical event for each disconnected physical NIC, and a clear event once it
     * reconnects.
     */
    private void checkNICStatusForAlert() {
        try {
            Boolean raiseAlert;
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
            DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(serverMoid);
            int clearSeverity = SeverityInfo.getInstance().getClear();
            int criticalSeverity = SeverityInfo.getInstance().getValue("Critical");
            if (allNICDO != null && !allNICDO.isEmpty()) {
                Iterator it = allNICDO.getRows("VwPhysicalNicProps");
                DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                while (it.hasNext()) {
                    // Reset on every row so a decision made for one NIC does not carry over to the
                    // next.
                    raiseAlert = Boolean.FALSE;
                    Row nicRow = (Row) it.next();
                    String nicName = (String) nicRow.get("UPLINK_NAME");
                    // CONNECT_STATUS is unboxed; a null value throws and ends the check for all
                    // the remaining NICs.
                    boolean status = (Boolean) nicRow.get("CONNECT_STATUS");
                    Long nicId = (Long) nicRow.get("UPLINK_ID");
                    int severity = clearSeverity;
                    if (!status) {
                        severity = criticalSeverity;
                    }
                    String eventEntity = "VMware_NIC_" + nicId;
                    String eventMsg = "Physical NIC " + nicName + " connected";
                    // With discovery type 1, only disconnected NICs raise an event and the
                    // previous alert is not looked up. Otherwise an event fires only when the
                    // severity changes between clear and not clear, or on a first disconnect with
                    // no alert yet.
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
                        if (severity != clearSeverity) {
                            eventMsg = "Physical NIC " + nicName + " disconnected";
                            raiseAlert = Boolean.TRUE;
                        }
                    } else {
                        Alert alert = getAlert(eventEntity);
                        if (alert != null) {
                            int prevSeverity = alert.getSeverity();
                            if (severity == clearSeverity && prevSeverity != clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " connected";
                                raiseAlert = Boolean.TRUE;
                            } else if (severity != clearSeverity && prevSeverity == clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " disconnected";
                                raiseAlert = Boolean.TRUE;
                            }
                        } else {
                            if (severity != clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " disconnected";
                                raiseAlert = Boolean.TRUE;
                            }
                        }
                    }
                    if (raiseAlert) {
                        VirtualLogger.printLog(4, "Physical NIC Alert : " + nicName + " with severity : " + severity + " for " + targetDev);
                        // mo comes from the device cache; if the parent is not cached this throws
                        // and the loop stops.
                        OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity, mo.getCategory(), eventMsg, "VMware-Discovery", mo.getDisplayName(), "VMware-Discovery");
                    }
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while checking NIC Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Maps HBA status to severity: Online is clear, Unbound or Offline is Attention, Fault is
     * Trouble. Any other status is skipped and raises no event.
     */
    private void checkHBAStatusForAlert() {
        try {
            Boolean raiseAlert;
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
            DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(serverMoid);
            int clearSev = SeverityInfo.getInstance().getClear();
            int attentionSev = SeverityInfo.getInstance().getValue("Attention");
            int troubleSev = SeverityInfo.getInstance().getValue("Trouble");
            if (allHBADO != null && !allHBADO.isEmpty()) {
                Iterator it = allHBADO.getRows("VwHostBusAdapters");
                DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                while (it.hasNext()) {
                    raiseAlert = Boolean.FALSE;
                    Row hbaRow = (Row) it.next();
                    Map<String, Object> details = new HashMap<>();
                    String hbaDevice = (String) (String) hbaRow.get("HBA_DEVICE");
                    String hbaStatus = (String) (String) hbaRow.get("HBA_STATUS");
                    Long hbaid = (Long) (Long) hbaRow.get("VHOSTHBA_ID");
                    int severity = clearSev;
                    // A null HBA_STATUS throws here and ends the check for all the remaining
                    // adapters.
                    if (hbaStatus.equalsIgnoreCase("Online")) {
                        severity = clearSev;
                    } else if (hbaStatus.equalsIgnoreCase("Unbound") || hbaStatus.equalsIgnoreCase("Offline")) {
                        severity = attentionSev;
                    } else if (hbaStatus.equalsIgnoreCase("Fault")) {
                        severity = troubleSev;
                    } else {
                        continue;
                    }

                    String eventEntity = "VMware_HBA_" + hbaid;
                    String eventMsg = "Host Bus Adapter " + hbaDevice + " status changed to " + hbaStatus;
                    // The raise rules match the NIC check: with discovery type 1 only non-clear
                    // states fire; otherwise only a change between clear and non-clear fires. A
                    // move between Attention and Trouble is not a change and raises nothing.
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
                        if (severity != clearSev) {
                            raiseAlert = Boolean.TRUE;
                        }
                    } else {
                        Alert alert = getAlert(eventEntity);
                        if (alert != null) {
                            int prevSeverity = alert.getSeverity();
                            if (severity == clearSev) {
                                if (prevSeverity != clearSev) {
                                    raiseAlert = Boolean.TRUE;
                                }
                            } else if (severity != clearSev && prevSeverity == clearSev) {
                                raiseAlert = Boolean.TRUE;
                            }
                        } else {
                            if (severity != clearSev) {
                                raiseAlert = Boolean.TRUE;
                            }
                        }
                    }
                    if (raiseAlert) {
                        VirtualLogger.printLog(4, "Storage Adapter Alert : " + hbaDevice + " with severity : " + severity + " for " + targetDev);
                        OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity, mo.getCategory(), eventMsg, "VMware-Discovery", mo.getDisplayName(), "VMware-Discovery");
                    }
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1,  "Exception while checking HBA Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Returns the current alert for the entity, or null when none exists or AlertAPI cannot be
     * reached or queried. AlertAPI is looked up once and then cached.
     */
    private Alert getAlert(String entity) {
        if (alertAPI == null) {
            try {
                alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            } catch (Exception e1) {
                return null;
            }
        }
        Alert alert = null;
        try {
            alert = alertAPI.getAlert(entity);
        } catch (Exception e2) {
            VirtualLogger.printErr(1, "Exception while getting previous NIC/HBA Alerts for device " + targetDev, e2);
            return null;
        }
        return alert;
    }
    
    /**
     * Deletes the alert for the entity if it exists and sends notification type 38 for it. An
     * alert that was checked out is always unlocked in the finally block, even when the delete
     * fails.
     */
    private void deleteAlert(String entity) {
        Alert alert = null;
        if (alertAPI == null) {
            try {
                alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            } catch (Exception e1) {
                return;
            }
        }
        try {
            alert = alertAPI.checkOutIfAvailable(entity);
            if (alert != null) {
                alertAPI.deleteAlert(alert, true);
                OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser",null);
            }
        } catch (Exception e2) {
            VirtualLogger.printErr(1, "Exception while deleting NIC/HBA Alerts for device " + targetDev + " Alert Entity : " + entity, e2);
        } finally {
            if (alert != null) {
                try {
                    alertAPI.unlock(alert);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Exception: unlock Alert Object", ex);
                }
            }
        }
    }
}
