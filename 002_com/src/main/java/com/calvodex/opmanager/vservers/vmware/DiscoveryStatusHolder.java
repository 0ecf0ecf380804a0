/*
 * Tracks the discovery state of each virtual server, by device name, in a concurrent map of
 * per-device records held by one lazily created shared instance. Setters create the record on
 * first use. Getters never create one and return null, 0 or false for an unknown device. Simple
 * fields are overwritten without locking. The children list and counters are changed under the
 * record's own lock, so concurrent reports for one device lose no updates.
 */
package com.calvodex.opmanager.vservers.vmware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per vCenter/ESX/Hyper-V server being discovered, the state of its discovery: status,
 * message, discovery mode, the credentials and devices handed on to network discovery, and the
 * progress of its children (hosts and VMs). The entry lives until releaseResources.
 */
public class DiscoveryStatusHolder {

    private static DiscoveryStatusHolder statusHolder = null;

    /**
     * Keyed by device name; a record stays until releaseResources removes it.
     */
    private Map<String, DiscoveryStatus> statusMap = new ConcurrentHashMap<String, DiscoveryStatus>();

    private DiscoveryStatusHolder() {
    }

    public static synchronized DiscoveryStatusHolder getInstance() {
        if (statusHolder == null) {
            statusHolder = new DiscoveryStatusHolder();
        }
        return statusHolder;
    }

    private DiscoveryStatus getDiscoveryStatus(String deviceName) {
        // computeIfAbsent creates the record atomically, so two threads setting the first value
        // for a device end up on the same record.
        return statusMap.computeIfAbsent(deviceName, k -> new DiscoveryStatus());
    }

    public void setStatus(String deviceName, String status) {
        getDiscoveryStatus(deviceName).status = status;
    }

    public String getStatus(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        return ds == null ? null : ds.status;
    }

    public boolean isDiscoveryInProgress(String deviceName) {
        // True only while the stored status is exactly INPROGRESS; an unknown device counts as not
        // in progress.
        return "INPROGRESS".equals(getStatus(deviceName));
    }

    public void setMessage(String deviceName, String message) {
        getDiscoveryStatus(deviceName).message = message;
    }

    public void setDiscoveryMode(String deviceName, int mode) {
        getDiscoveryStatus(deviceName).discoveryMode = mode;
    }

    public int getDiscoveryMode(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        // 0 is both the default mode and the answer for a device with no record.
        return ds == null ? 0 : ds.discoveryMode;
    }

    public void setAutoVMDiscoveryForHost(String deviceName, boolean autoVMDiscovery) {
        getDiscoveryStatus(deviceName).autoVMDiscovery = autoVMDiscovery;
    }

    public boolean isAutoVMDiscoveryEnabledForHost(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        return ds != null && ds.autoVMDiscovery;
    }

    public void setCredentialArray(String deviceName, String[] credentials) {
        getDiscoveryStatus(deviceName).credentials = credentials;
    }

    public String[] getCredentialArray(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        return ds == null ? null : ds.credentials;
    }

    public String getNetmask(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        return ds == null ? null : ds.netmask;
    }

    public void setDeviceToBeDiscover(String deviceName, List devices) {
        getDiscoveryStatus(deviceName).devicesToDiscover = devices;
    }

    public List getDeviceToBeDiscover(String deviceName) {
        DiscoveryStatus ds = statusMap.get(deviceName);
        return ds == null ? null : ds.devicesToDiscover;
    }

    public void setNoOfChildren(String deviceName, int noOfChildren) {
        getDiscoveryStatus(deviceName).noOfChildren = noOfChildren;
    }

    /**
     * Records whether the child (a host or VM of the given type) was already known before this
     * discovery.
     */
    public void setChildDiscoveryStatus(String deviceName, Long childId, String childType, boolean alreadyExist) {
        DiscoveryStatus ds = getDiscoveryStatus(deviceName);
        // Each child becomes a map with the three keys ID, TYPE and ALREADY_EXIST, appended to the
        // record's list. A child reported twice appears twice.
        Map<String, Object> child = new HashMap<String, Object>(3);
        child.put("ID", childId);
        child.put("TYPE", childType);
        child.put("ALREADY_EXIST", alreadyExist);
        // ArrayList is not thread-safe, hence the lock on the record.
        synchronized (ds) {
            ds.children.add(child);
        }
    }

    /**
     * Counts a child as discovered or failed.
     */
    public void updateChildrenStatusCounter(String deviceName, boolean discovered) {
        DiscoveryStatus ds = getDiscoveryStatus(deviceName);
        // The increments are not atomic by themselves, so they take the same record lock.
        synchronized (ds) {
            if (discovered) {
                ds.discoveredChildren++;
            } else {
                ds.failedChildren++;
            }
        }
    }

    public void releaseResources(String deviceName) {
        // After removal, a later setter for the same name starts a fresh record with default
        // values.
        statusMap.remove(deviceName);
    }

    /**
     * The per-device record; the holder reads and writes its fields directly.
     */
    private static class DiscoveryStatus {
        String status = null;
        String message = null;
        int discoveryMode = 0;
        boolean autoVMDiscovery = false;
        String[] credentials = null;
        String netmask = null;
        List devicesToDiscover = null;
        int noOfChildren = 0;
        int discoveredChildren = 0;
        int failedChildren = 0;
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
    }
}
