package com.calvodex.opmanager.virtual.vmware;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Calls to a vCenter/ESX server through the session kept for it (by the server's managed object
 * name): its web service, version and event types, and the hardware and guest disks of its
 * hosts and VMs.
 */
public class VMwareAPIUtil {

    public static VimPortType getVimServicePortType(String moName) throws Exception {
        return VMwareSessionHandler.getInstance().getVimService(moName);
    }

    /**
     * The version of the server's product, or null when there is no session.
     */
    public static String getAgentVersion(String moName) {
        ServiceContent content = VMwareSessionHandler.getInstance().getServiceContent(moName);
        return content == null ? null : content.getAbout().getVersion();
    }

    private static ServerConnection getServerConnection(String moName) throws Exception {
        if (VMwareSessionHandler.getInstance().getVimService(moName) == null) {
            return null;
        }
        return VMwareSessionHandler.getInstance().getServerConnection(moName);
    }

    /**
     * The event types the server raises, each with its category (info, warning, error, user).
     */
    public static Map<String, String> getServerAvailableEvents(String moName) {
        Map<String, String> events = new HashMap<String, String>();
        try {
            ServerConnection sc = getServerConnection(moName);
            if (sc == null) {
                return events;
            }
            EventManager eventManager = sc.getServiceInstance().getEventManager();
            EventDescriptionEventDetail[] details = eventManager.getDescription().getEventInfo();
            if (details != null) {
                for (EventDescriptionEventDetail detail : details) {
                    events.put(detail.getKey(), detail.getCategory());
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the event types of " + moName, ex);
        }
        return events;
    }

    /**
     * The hardware of the host named hostName (as the server names it), found through the
     * server serverName: HW_MANUFACTURER, HW_MODEL, HW_ARCHITECTURE, HW_UUID, HW_OS and
     * HW_OSVERSION; null when the host is not found.
     */
    public static HashMap<String, Object> getHostHardwareData(String serverName, String hostName) {
        try {
            ServerConnection sc = getServerConnection(serverName);
            if (sc == null) {
                return null;
            }
            ManagedEntity entity = new InventoryNavigator(sc.getServiceInstance().getRootFolder()).searchManagedEntity("HostSystem", hostName);
            if (entity == null) {
                return null;
            }
            HostListSummary summary = ((HostSystem) entity).getSummary();
            HashMap<String, Object> hardware = new HashMap<String, Object>(6);
            hardware.put("HW_MANUFACTURER", summary.getHardware().getVendor());
            hardware.put("HW_MODEL", summary.getHardware().getModel());
            hardware.put("HW_ARCHITECTURE", summary.getHardware().getCpuModel());
            hardware.put("HW_UUID", summary.getHardware().getUuid());
            hardware.put("HW_OS", summary.getConfig().getProduct().getOsType());
            hardware.put("HW_OSVERSION", summary.getConfig().getProduct().getVersion());
            return hardware;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the hardware of " + hostName + " from " + serverName, ex);
        }
        return null;
    }

    /**
     * For the VMs of the server whose partitions are monitored (uuidVsEntityName, keyed by UUID
     * and instance UUID together), the guest disks the server reports that are not yet monitored
     * (diskDetailsFromDB holds the monitored ones per VM): one row (disk path, disk path) each.
     */
    public static Map<String, Vector<Vector<String>>> getDiskDetailsFromEnvironmentForParent(String parentMOName, Map<String, Object> diskDetailsFromDB, Map<String, Object> uuidVsEntityName) {
        Map<String, Vector<Vector<String>>> newDisks = new HashMap<String, Vector<Vector<String>>>();
        if (uuidVsEntityName == null || uuidVsEntityName.isEmpty()) {
            return newDisks;
        }
        try {
            ServerConnection sc = getServerConnection(parentMOName);
            if (sc == null) {
                return newDisks;
            }
            ManagedEntity[] vms = new InventoryNavigator(sc.getServiceInstance().getRootFolder()).searchManagedEntities("VirtualMachine");
            for (int i = 0; vms != null && i < vms.length; i++) {
                VirtualMachine vm = (VirtualMachine) vms[i];
                if (vm.getConfig() == null || vm.getGuest() == null || vm.getGuest().getDisk() == null) {
                    continue;
                }
                String vmKey = vm.getConfig().getUuid() + vm.getConfig().getInstanceUuid();
                if (!uuidVsEntityName.containsKey(vmKey)) {
                    continue;
                }
                List monitored = diskDetailsFromDB == null ? null : (List) diskDetailsFromDB.get(vmKey);
                Vector<Vector<String>> rows = new Vector<Vector<String>>();
                for (GuestDiskInfo disk : vm.getGuest().getDisk()) {
                    if (monitored == null || !monitored.contains(disk.getDiskPath())) {
                        Vector<String> row = new Vector<String>(2);
                        row.add(disk.getDiskPath());
                        row.add(disk.getDiskPath());
                        rows.add(row);
                    }
                }
                if (!rows.isEmpty()) {
                    newDisks.put(vmKey, rows);
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the guest disks of the VMs of " + parentMOName, ex);
        }
        return newDisks;
    }
}
