/*
 * One shared instance holds a DiscoveryEntry per server DNS name in a concurrent map. Setters go
 * through getEntry, which creates the entry on first use; getters go through findEntry, which
 * never adds one and answers an unknown or null name with a fresh entry of defaults. Reading
 * before any setter therefore yields defaults, for example discovery type 1, mode 0 and false
 * flags. An entry stays in the map until releaseResources removes it.
 */
package com.calvodex.opmanager.virtual.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per server being discovered (its DNS name), the parameters and state of its
 * virtualization discovery (VMware vCenter/ESX or Hyper-V): the managed object that stands for
 * the server, how the discovery was asked for, its status and the credentials handed on to the
 * hosts and VMs found. The entry lives until releaseResources.
 */
public class VMDiscoveryStatus {

    /**
     * Created on the first call to getInstance and kept for the life of the class.
     */
    private static VMDiscoveryStatus discoveryStatus = null;

    /**
     * A concurrent map, so discoveries of different servers can add and remove their entries at
     * the same time.
     */
    private Map<String, DiscoveryEntry> statusMap = new ConcurrentHashMap<String, DiscoveryEntry>();

    private VMDiscoveryStatus() {
    }

    /**
     * Synchronized so two threads calling it first cannot create two instances with separate maps.
     */
    public static synchronized VMDiscoveryStatus getInstance() {
        if (discoveryStatus == null) {
            discoveryStatus = new VMDiscoveryStatus();
        }
        return discoveryStatus;
    }

    private DiscoveryEntry getEntry(String dnsName) {
        // computeIfAbsent creates and stores the entry in one step; a null dnsName makes
        // ConcurrentHashMap throw NullPointerException, so setters need a real name.
        return statusMap.computeIfAbsent(dnsName, k -> new DiscoveryEntry());
    }

    private DiscoveryEntry findEntry(String dnsName) {
        // ConcurrentHashMap.get rejects a null key, hence the check before looking up.
        DiscoveryEntry entry = dnsName == null ? null : statusMap.get(dnsName);
        // The default entry is not stored; getDiscoveryType("unknown") returns 1 and leaves the
        // map unchanged.
        return entry == null ? new DiscoveryEntry() : entry;
    }

    public void setStatus(String dnsName, String status) {
        getEntry(dnsName).status = status;
    }

    public String getStatus(String dnsName) {
        return findEntry(dnsName).status;
    }

    /**
     * 1 for a server discovered with its hosts and VMs, 2 for a single host.
     */
    public void setDiscoveryType(String dnsName, int discoveryType) {
        getEntry(dnsName).discoveryType = discoveryType;
    }

    public int getDiscoveryType(String dnsName) {
        return findEntry(dnsName).discoveryType;
    }

    public void setDiscoveryMode(String dnsName, int discoveryMode) {
        getEntry(dnsName).discoveryMode = discoveryMode;
    }

    public int getDiscoveryMode(String dnsName) {
        return findEntry(dnsName).discoveryMode;
    }

    public void setDiscoveryServerType(String dnsName, String serverType) {
        getEntry(dnsName).discoveryServerType = serverType;
    }

    public String getDiscoveryServerType(String dnsName) {
        return findEntry(dnsName).discoveryServerType;
    }

    public void setParentMOName(String dnsName, String moName) {
        getEntry(dnsName).parentMOName = moName;
    }

    public String getParentMOName(String dnsName) {
        return findEntry(dnsName).parentMOName;
    }

    public void setParentMOID(String dnsName, Long moid) {
        getEntry(dnsName).parentMOID = moid;
    }

    public Long getParentMOID(String dnsName) {
        return findEntry(dnsName).parentMOID;
    }

    public void setCredentialArray(String dnsName, String[] credentials) {
        getEntry(dnsName).credentials = credentials;
    }

    public String[] getCredentialArray(String dnsName) {
        return findEntry(dnsName).credentials;
    }

    public void setDiscoveredDevicesList(String dnsName, List devices) {
        // Keeps the list reference as given; getDiscoveredDevicesList hands back that same list.
        getEntry(dnsName).discoveredDevices = devices;
    }

    public List getDiscoveredDevicesList(String dnsName) {
        return findEntry(dnsName).discoveredDevices;
    }

    public void setSelectedVMRefs(String dnsName, String vmRefs) {
        getEntry(dnsName).selectedVMRefs = vmRefs;
    }

    public String getSelectedVMRefs(String dnsName) {
        return findEntry(dnsName).selectedVMRefs;
    }

    public void setInventoryUpdtInterval(String dnsName, Long interval) {
        getEntry(dnsName).inventoryUpdtInterval = interval;
    }

    public Long getInventoryUpdtInterval(String dnsName) {
        return findEntry(dnsName).inventoryUpdtInterval;
    }

    public void setDisplayNameAsEntityName(String dnsName, Boolean displayNameAsEntityName) {
        getEntry(dnsName).displayNameAsEntityName = displayNameAsEntityName;
    }

    public Boolean getDisplayNameAsEntityName(String dnsName) {
        return findEntry(dnsName).displayNameAsEntityName;
    }

    public void setRaiseEntityAlerts(String dnsName, boolean raiseEntityAlerts) {
        getEntry(dnsName).raiseEntityAlerts = raiseEntityAlerts;
    }

    public boolean getRaiseEntityAlerts(String dnsName) {
        return findEntry(dnsName).raiseEntityAlerts;
    }

    public void setIsInterfaceDiscoveryEnabled(String dnsName, boolean enabled) {
        getEntry(dnsName).interfaceDiscoveryEnabled = enabled;
    }

    public boolean getIsInterfaceDiscoveryEnabled(String dnsName) {
        return findEntry(dnsName).interfaceDiscoveryEnabled;
    }

    public void setAutoVMDiscoveryForHost(String dnsName, boolean autoVMDiscovery) {
        getEntry(dnsName).autoVMDiscovery = autoVMDiscovery;
    }

    public boolean isAutoVMDiscoveryEnabledForHost(String dnsName) {
        return findEntry(dnsName).autoVMDiscovery;
    }

    public void setMigrateToNewModel(String dnsName, boolean migrate) {
        getEntry(dnsName).migrateToNewModel = migrate;
    }

    public boolean isMigrateToNewModel(String dnsName) {
        return findEntry(dnsName).migrateToNewModel;
    }

    /**
     * Null is ignored; after removal every getter for that name returns the defaults again.
     */
    public void releaseResources(String dnsName) {
        if (dnsName != null) {
            statusMap.remove(dnsName);
        }
    }

    /**
     * Field initializers are the values getters return for a server with no stored setting.
     */
    private static class DiscoveryEntry {
        String status = null;
        int discoveryType = 1;
        int discoveryMode = 0;
        String discoveryServerType = null;
        String parentMOName = null;
        Long parentMOID = null;
        String[] credentials = null;
        List discoveredDevices = null;
        String selectedVMRefs = null;
        Long inventoryUpdtInterval = null;
        Boolean displayNameAsEntityName = Boolean.FALSE;
        boolean raiseEntityAlerts = false;
        boolean interfaceDiscoveryEnabled = false;
        boolean autoVMDiscovery = false;
        boolean migrateToNewModel = false;
    }
}
