/*
 * Builds one Hyper-V host object and a map of VM objects from WMI rows that can arrive on several
 * threads at once. Both structures are inherited from HyperVDiscoveryPersistence. Two one-shot
 * latches set the order of work. acquireLock makes each follow-on collect data wait, for up to ten
 * minutes, until its base data is signalled by setHyperVHostObject or releaseAllLocks.
 * updateHostData and updateVmData then branch on the collect data name. Each locks the host object
 * or the VM map, so rows handled in parallel never update the same structure at the same time.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Gathers what a Hyper-V discovery reads over WMI into the host and VM objects that
 * HyperVDiscoveryPersistence stores. Each row of a collect data is put where its name says:
 * HyperV.HostSystem (the computer system) and HyperV.VirtualSystem (the VMs) make the objects;
 * HyperV.HostSystem1..7 and HyperV.VirtualSystem1..6 add to them, and so wait until those are
 * made.
 */
public class HyperVDiscoveryStoreData extends HyperVDiscoveryPersistence {

    private static final String HOST_SYSTEM = "HyperV.HostSystem";
    private static final String VIRTUAL_SYSTEM = "HyperV.VirtualSystem";
    /**
     * Upper bound for acquireLock. When it runs out, the waiter logs and goes on with whatever
     * base data exists, so a stalled base collect data delays the others but never blocks them.
     */
    private static final long LOCK_WAIT_MINUTES = 10;

    /** 1 discovery, 2 host discovery, 3 rediscovery, 4 VM discovery. */
    private final int discoveryMode;
    /**
     * Each latch opens once and stays open. A countDown at zero has no effect, so a repeated
     * release changes nothing, and later waiters pass at once.
     */
    private final CountDownLatch hostSystemDone = new CountDownLatch(1);
    private final CountDownLatch virtualSystemDone = new CountDownLatch(1);
    private boolean virtualSystemsRead = false;

    public HyperVDiscoveryStoreData(int discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    public HyperVHostObject getHyperVHostObject() {
        return hostObj;
    }

    public void setHyperVHostObject(HyperVHostObject hostObj) {
        this.hostObj = hostObj;
        // the host is read already: the VM collect data need not wait for it
        hostSystemDone.countDown();
    }

    public String getDnsName() {
        return hostObj.getDnsName();
    }

    public String getHostType() {
        return hostObj.getHostType();
    }

    /**
     * These setters write straight into the current host object, so they need it to be set first.
     */
    public void setIsAutoVmDiscEnabled(boolean autoVMDiscovery) {
        hostObj.setAutoVMDiscEnabled(autoVMDiscovery);
    }

    public void setIsClient(boolean isClient) {
        hostObj.setIsClient(isClient);
    }

    public void setScanInterval(int scanInterval) {
        hostObj.setScanInterval(scanInterval);
    }

    public void setNonSelectedVMs(List nonSelectedVMs) {
        // Replaces rather than appends: because the list is cleared first, a second call leaves
        // only the latest list.
        notSelectedVMList.clear();
        notSelectedVMList.addAll(nonSelectedVMs);
    }

    public Boolean updateHyperVHostObjectToDB(boolean isUpdate, String hostDnsName) {
        // A DNS name read from WMI wins. The given name fills in only when the host reported none
        // or an empty one, and it is set before the stored update runs.
        if (hostObj.getDnsName() == null || hostObj.getDnsName().equals("")) {
            hostObj.setDnsName(hostDnsName);
        }
        return updateHyperVHostObjectToDB(isUpdate);
    }

    /**
     * HyperV.HostSystem and HyperV.VirtualSystem go ahead; the collect data that add to them wait
     * until they are done (releaseAllLocks).
     */
    public void acquireLock(String collectDataName, boolean isHost) {
        if (collectDataName.equals(HOST_SYSTEM) || collectDataName.equals(VIRTUAL_SYSTEM)) {
            return;
        }
        try {
            // isHost picks which base data to wait for. Host collect data wait for
            // HyperV.HostSystem, and VM collect data wait for HyperV.VirtualSystem.
            CountDownLatch done = isHost ? hostSystemDone : virtualSystemDone;
            if (!done.await(LOCK_WAIT_MINUTES, TimeUnit.MINUTES)) {
                VirtualLogger.logHyperVError(1, collectDataName + " stopped waiting for " + (isHost ? HOST_SYSTEM : VIRTUAL_SYSTEM));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller's thread still sees the interrupt. The
            // method then returns without knowing whether the base data is done.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens the latch, so every waiter of that kind proceeds at once. The host latch is also
     * opened by setHyperVHostObject.
     */
    public void releaseAllLocks(boolean isHost) {
        (isHost ? hostSystemDone : virtualSystemDone).countDown();
    }

    public void virtualSystemDone(boolean done) {
        this.virtualSystemsRead = done;
    }

    /**
     * A row of a host collect data (values by WMI property name); props hold the discovery's
     * hyperVType and hostMoid.
     */
    public void updateHostData(HashMap<String, String> values, String collectDataName, Properties props) {
        // Locks the host object so that rows of different host collect data don't update it at the
        // same moment, for example two NIC rows both recounting the NICs.
        synchronized (hostObj) {
            if (collectDataName.equals(HOST_SYSTEM)) {
                hostObj.setHostName(values.get("Name"));
                hostObj.setDnsName(values.get("DNSHostName"));
                hostObj.setHardwareVendor(values.get("Manufacturer"));
                hostObj.setPowerState(toInteger(values.get("PowerState")));
                hostObj.setNumOfCPU(toInteger(values.get("NumberOfProcessors")));
                hostObj.setNumOfLogicalProcessor(toInteger(values.get("NumberOfLogicalProcessors")));
                Long memory = toLong(values.get("TotalPhysicalMemory"));
                // The memory value is scaled down by 1024*1024; for example, 17179869184 becomes
                // 16384. Missing or unparsable text leaves null.
                hostObj.setMemCapacity(memory == null ? null : memory / (1024L * 1024L));
                hostObj.setHostType(props.getProperty("hyperVType", (String) props.get("hyperVType")));
                Object hostMoid = props.get("hostMoid");
                // hostMoid is taken only when it is stored as a Long; any other type leaves the
                // host's id unchanged.
                if (hostMoid instanceof Long) {
                    hostObj.setHostMoid((Long) hostMoid);
                }
            } else if (collectDataName.equals(HOST_SYSTEM + "1")) {
                hostObj.setVendorName(values.get("Manufacturer"));
                hostObj.setBuildNumber(values.get("BuildNumber"));
                hostObj.setVersion(values.get("Version"));
                hostObj.setLastSysUpTime(toTimestamp(values.get("LastBootUpTime")));
                // Stamped with the server's clock when this row is handled, not with a value read
                // from WMI.
                hostObj.setLastUpdatedTime(new Timestamp(System.currentTimeMillis()));
            } else if (collectDataName.equals(HOST_SYSTEM + "2")) {
                hostObj.setCPUModel(values.get("Name"));
                hostObj.setCPUSpeed(toInteger(values.get("MaxClockSpeed")));
            } else if (collectDataName.equals(HOST_SYSTEM + "4")) {
                hostObj.addCPUProp(values.get("Name"));
            } else if (collectDataName.equals(HOST_SYSTEM + "5")) {
                Map<String, Object> disk = new HashMap<String, Object>(3);
                disk.put("diskName", values.get("Name"));
                Long size = toLong(values.get("Size"));
                Long free = toLong(values.get("FreeSpace"));
                // Disk size and free space use the same 1024*1024 scaling, and each is null when
                // its text doesn't parse.
                disk.put("capacityInMB", size == null ? null : size / (1024L * 1024L));
                disk.put("freeSpaceInMB", free == null ? null : free / (1024L * 1024L));
                hostObj.addDiskProps(values.get("Name"), disk);
            } else if (collectDataName.equals(HOST_SYSTEM + "6")) {
                Map<String, Object> nic = new HashMap<String, Object>(4);
                nic.put("nicName", values.get("Name"));
                nic.put("macAddress", values.get("MACAddress"));
                nic.put("vendorDesc", values.get("Manufacturer"));
                nic.put("driverName", values.get("ServiceName"));
                hostObj.addNicProp(values.get("Name"), nic);
                // The NIC count is recomputed from the stored NIC entries after every row, so it
                // follows what has been added so far.
                hostObj.setNumOfNICs(hostObj.getNicProps().size());
            } else if (collectDataName.equals(HOST_SYSTEM + "7")) {
                hostObj.setUUID(values.get("UUID"));
            }
        }
    }

    /**
     * A row of a VM collect data; VMs are kept by their UUID (the Name of Msvm_ComputerSystem).
     */
    public void updateVmData(HashMap<String, String> values, String collectDataName) {
        // Locks the VM map so that follow-on rows, which look VMs up or iterate over all of them,
        // never run while a base row is adding to it.
        synchronized (vmObjMap) {
            if (collectDataName.equals(VIRTUAL_SYSTEM)) {
                String uuid = values.get("Name");
                String elementName = values.get("ElementName");
                // the hosting computer system is listed with the VMs, under the host's own name
                if (uuid == null || elementName == null || elementName.equalsIgnoreCase(hostObj.getHostName()) || uuid.equalsIgnoreCase(elementName)) {
                    // A row that lacks Name or ElementName is skipped as well. So is a row whose
                    // Name equals its ElementName, ignoring case.
                    return;
                }
                HyperVVMObject vmObj = new HyperVVMObject();
                vmObj.setVmName(elementName);
                vmObj.setUUID(uuid);
                vmObj.setHostId(hostObj.getHostId());
                vmObj.setPowerState(getPowerState(toInteger(values.get("EnabledState"))));
                Long onTime = toLong(values.get("OnTimeInMilliseconds"));
                if (onTime != null) {
                    // OnTimeInMilliseconds is an uptime, so the start time is now minus that
                    // value. For example, 3600000 gives one hour before this row was handled.
                    vmObj.setLastSysUpTime(new Timestamp(System.currentTimeMillis() - onTime));
                }
                vmObj.setLastUpdatedTime(toTimestamp(values.get("TimeOfLastConfigurationChange")));
                vmObjMap.put(uuid, vmObj);
                return;
            }
            if (collectDataName.equals(VIRTUAL_SYSTEM + "1")) {
                // Follow-on rows find their VM by the UUID they carry: SystemName here, Name in
                // the memory branch. Rows of VMs that were skipped, or not yet added, are dropped.
                HyperVVMObject vmObj = vmObjMap.get(values.get("SystemName"));
                if (vmObj != null) {
                    vmObj.setMaxCPUAllocation(toLong(values.get("ExternalBusClockSpeed")));
                    String deviceId = values.get("DeviceID");
                    if (deviceId != null && deviceId.length() > 0) {
                        // Only the last character of DeviceID is kept as the CPU key; for example,
                        // an id ending in "3" adds "3". The CPU count is then recomputed from the
                        // stored entries.
                        vmObj.addCPUProp(deviceId.substring(deviceId.length() - 1));
                        vmObj.setNumOfCPU(vmObj.getCPUProps().size());
                    }
                }
            } else if (collectDataName.equals(VIRTUAL_SYSTEM + "2")) {
                HyperVVMObject vmObj = vmObjMap.get(values.get("Name"));
                Long blocks = toLong(values.get("NumberOfBlocks"));
                Long blockSize = toLong(values.get("BlockSize"));
                if (vmObj != null && blocks != null && blockSize != null) {
                    // Memory in MB is the number of blocks times the block size, divided by
                    // 1024*1024. For example, 2097152 blocks of size 512 give 1024, and both the
                    // maximum allocation and the capacity get that value.
                    long memoryMB = (blocks * blockSize) / (1024L * 1024L);
                    vmObj.setMaxMemAllocation(memoryMB);
                    vmObj.setMemCapacity(memoryMB);
                }
            } else if (collectDataName.equals(VIRTUAL_SYSTEM + "3") || collectDataName.equals(VIRTUAL_SYSTEM + "4")) {
                String name = values.get("Name");
                for (HyperVVMObject vmObj : vmObjMap.values()) {
                    // Disk and NIC rows carry no UUID, so a row goes to every VM whose name
                    // appears anywhere inside the row's Name. A VM named "web" therefore also
                    // takes the rows of "web2".
                    if (name != null && name.indexOf(vmObj.getVmName()) != -1) {
                        if (collectDataName.endsWith("3")) {
                            vmObj.addDiskProps(name, name);
                            vmObj.setNumOfDisks(vmObj.getDiskProps().size());
                        } else {
                            vmObj.addNicProp(name, name);
                        }
                    }
                }
            } else if (collectDataName.equals(VIRTUAL_SYSTEM + "5") || collectDataName.equals(VIRTUAL_SYSTEM + "6")) {
                String instanceId = values.get("InstanceID");
                for (Map.Entry<String, HyperVVMObject> entry : vmObjMap.entrySet()) {
                    // A row belongs to each VM whose UUID key appears inside its InstanceID. Limit
                    // and Reservation go to the CPU settings for the 5 rows and to the memory
                    // settings for the 6 rows; unparsable values become null.
                    if (instanceId != null && instanceId.indexOf(entry.getKey()) != -1) {
                        Long limit = toLong(values.get("Limit"));
                        Long reservation = toLong(values.get("Reservation"));
                        if (collectDataName.endsWith("5")) {
                            entry.getValue().setCPULimit(limit);
                            entry.getValue().setCPUReservation(reservation);
                        } else {
                            entry.getValue().setMemLimit(limit);
                            entry.getValue().setMemReservation(reservation);
                        }
                    }
                }
            }
        }
    }

    /**
     * The name of a Msvm EnabledState (2 running, 3 off, 32768 paused, 32769 saved ...).
     */
    private String getPowerState(Integer enabledState) {
        // A missing or unparsable EnabledState gives Unknown, as does any code not listed below.
        if (enabledState == null) {
            return "Unknown";
        }
        switch (enabledState) {
            case 2:
                return "Running";
            case 3:
                return "Off";
            case 32768:
                return "Paused";
            case 32769:
                return "Saved";
            case 32770:
                return "Starting";
            case 32773:
                return "Saving";
            case 32774:
                return "Stopping";
            case 32776:
                return "Pausing";
            case 32777:
                return "Resuming";
            default:
                return "Unknown";
        }
    }

    private static Integer toInteger(String value) {
        Long l = toLong(value);
        // intValue keeps only the low 32 bits of a larger long; for example, 4294967297 becomes 1.
        return l == null ? null : l.intValue();
    }

    private static Long toLong(String value) {
        try {
            // Surrounding spaces are trimmed. Null and text that isn't a whole number, such as
            // "12.5" or "abc", give null instead of throwing.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * A WMI datetime (yyyyMMddHHmmss.ffffff+zzz) as a Timestamp, or null.
     */
    private static Timestamp toTimestamp(String wmiDate) {
        // Text shorter than the 14 date and time digits gives null. Only those 14 digits are
        // parsed, so the fraction and the UTC offset are dropped, and the time is read in the
        // server's default zone.
        if (wmiDate == null || wmiDate.length() < 14) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as a month of 13
            // roll over into the next unit instead of failing.
            return new Timestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(wmiDate.substring(0, 14)).getTime());
        } catch (Exception ex) {
            // Any parse failure gives null rather than stopping the row's other updates.
            return null;
        }
    }
}
