/*
 * Holds one discovered Hyper-V host. The constructor fixes the entity type to "HyperV-Host", and
 * the setters for host id, host name and UUID also write the matching fields of
 * HyperVEntityObject, so code that handles the object as a plain entity reads the same id, name
 * and UUID. CPU names, disks and network adapters are collected through the add methods into
 * collections created with the object, and print renders the whole host as one line of text.
 */
package com.calvodex.opmanager.virtual.hyperv.etypes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A discovered Hyper-V host: its identity, hardware and state as stored in HyperVHostProps,
 * its CPUs, disks and network adapters, and how it is to be rediscovered.
 */
public class HyperVHostObject extends HyperVEntityObject {

    /**
     * Mirrors the parent's entityId; setHostId writes both, so setting the parent field directly
     * would leave the two apart.
     */
    private Long hostId;
    /**
     * Starts at -1 until a managed object is known; setHostMoid changes only this field, not the
     * moId held by HyperVEntityObject, so getHostMoid and getMOId are set separately.
     */
    private Long hostMoid = -1L;
    private String hostName;
    private String dnsName;
    private String uuid;
    private String hostType;
    private String vendorName;
    private String version;
    private String buildNumber;
    private String hardwareVendor;
    private Integer powerState;
    private String cpuModel;
    private Integer numOfCPU;
    private Integer numOfLogicalProcessors;
    private Integer cpuSpeed;
    private Long memCapacityInMB;
    private Integer numOfNICs;
    private Timestamp lastSysUpTime;
    private Timestamp lastUpdatedTime;
    private Integer scanInterval;
    private boolean autoVMDiscEnabled = false;
    private boolean isClient = false;
    /**
     * CPU names in the order they were added; being a list, a name added twice appears twice.
     */
    private List<String> cpuProps = new ArrayList<String>();
    /**
     * Keyed by disk name, so adding a disk whose name is already present replaces the earlier
     * entry.
     */
    private Map<String, Object> diskProps = new HashMap<String, Object>();
    private Map<String, Object> nicProps = new HashMap<String, Object>();

    public HyperVHostObject() {
        // Runs before any setter, so every host reports its type even if nothing else has been
        // filled in.
        super.setEntityType("HyperV-Host");
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
        // Keeps getEntityId equal to getHostId for callers that only know the parent type.
        super.setEntityId(hostId);
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostMoid(Long hostMoid) {
        this.hostMoid = hostMoid;
    }

    public Long getHostMoid() {
        return hostMoid;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
        // Also sets the parent's entity name, so getEntityName returns the host name.
        super.setEntityName(hostName);
    }

    public String getHostName() {
        return hostName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
        // Copies the UUID into the parent's entityUUID, keeping getUUID and getEntityUUID equal.
        super.setEntityUUID(uuid);
    }

    public String getUUID() {
        return uuid;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public String getHostType() {
        return hostType;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setHardwareVendor(String hardwareVendor) {
        this.hardwareVendor = hardwareVendor;
    }

    public String getHardwareVendor() {
        return hardwareVendor;
    }

    public void setPowerState(Integer powerState) {
        this.powerState = powerState;
    }

    public Integer getPowerState() {
        return powerState;
    }

    public void setCPUModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public String getCPUModel() {
        return cpuModel;
    }

    public void setNumOfCPU(Integer numOfCPU) {
        this.numOfCPU = numOfCPU;
    }

    public Integer getNumOfCPU() {
        return numOfCPU;
    }

    /**
     * Takes the count of logical processors; the getter's name is plural,
     * getNumOfLogicalProcessors.
     */
    public void setNumOfLogicalProcessor(Integer numOfLogicalProcessors) {
        this.numOfLogicalProcessors = numOfLogicalProcessors;
    }

    public Integer getNumOfLogicalProcessors() {
        return numOfLogicalProcessors;
    }

    public void setCPUSpeed(Integer cpuSpeed) {
        this.cpuSpeed = cpuSpeed;
    }

    public Integer getCPUSpeed() {
        return cpuSpeed;
    }

    /**
     * The value is stored as megabytes and read back with getMemCapacityInMb.
     */
    public void setMemCapacity(Long memCapacityInMB) {
        this.memCapacityInMB = memCapacityInMB;
    }

    public Long getMemCapacityInMb() {
        return memCapacityInMB;
    }

    public void setNumOfNICs(Integer numOfNICs) {
        this.numOfNICs = numOfNICs;
    }

    public Integer getNumOfNICs() {
        return numOfNICs;
    }

    public void setLastSysUpTime(Timestamp lastSysUpTime) {
        this.lastSysUpTime = lastSysUpTime;
    }

    public Timestamp getLastSysUpTime() {
        return lastSysUpTime;
    }

    public void setLastUpdatedTime(Timestamp lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Timestamp getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setScanInterval(Integer scanInterval) {
        this.scanInterval = scanInterval;
    }

    public Integer getScanInterval() {
        return scanInterval;
    }

    public void setAutoVMDiscEnabled(boolean autoVMDiscEnabled) {
        this.autoVMDiscEnabled = autoVMDiscEnabled;
    }

    public boolean isAutoVMDiscEnabled() {
        return autoVMDiscEnabled;
    }

    public void setIsClient(boolean isClient) {
        this.isClient = isClient;
    }

    public boolean isClient() {
        return isClient;
    }

    public void addCPUProp(String cpuName) {
        // Appends to the list returned by getCPUProps, so each call adds one more CPU entry.
        cpuProps.add(cpuName);
    }

    public List<String> getCPUProps() {
        // Returns the list itself, so a caller that changes it changes this host's CPUs.
        return cpuProps;
    }

    /**
     * A disk (diskName, capacityInMB, freeSpaceInMB) by its name.
     */
    public void addDiskProps(String name, Map<String, Object> disk) {
        diskProps.put(name, disk);
    }

    public Map<String, Object> getDiskProps() {
        // Returns the live map; each value is the property map given to addDiskProps.
        return diskProps;
    }

    /**
     * A network adapter (nicName, vendorDesc, macAddress, driverName) by its name.
     */
    public void addNicProp(String name, Map<String, Object> nic) {
        // A second adapter with the same name overwrites the first.
        nicProps.put(name, nic);
    }

    public Map<String, Object> getNicProps() {
        return nicProps;
    }

    /**
     * Builds a one-line description by string concatenation, so unset fields appear as "null"; for
     * disks and adapters only the names (the map keys) are printed, not their property maps.
     */
    public String print() {
        return "hostName=" + hostName + ", dnsName=" + dnsName + ", hostId=" + hostId + ", uuid=" + uuid + ", hostType=" + hostType
                + ", version=" + version + ", buildNumber=" + buildNumber + ", powerState=" + powerState + ", cpuModel=" + cpuModel
                + ", cores=" + numOfCPU + ", logicalProcessors=" + numOfLogicalProcessors + ", cpuSpeed=" + cpuSpeed
                + ", memoryMB=" + memCapacityInMB + ", nics=" + numOfNICs + ", cpus=" + cpuProps + ", disks=" + diskProps.keySet()
                + ", nicNames=" + nicProps.keySet();
    }
}
