package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn VMware inventory rows into lists of plain maps keyed by column-like
 * names, one map per datastore, host or VM.
 */
public class VMwareUtil {
	/**
	 * Filled only by getParentsVsChildVsLinkMaps and empty until it runs. Outer keys are parent
	 * types, inner maps go from child type to link table name. Calling the filler again replaces
	 * the same keys.
	 */
	private static Map<String, Map<String, String>> parentChildLinksMap=new HashMap<String, Map<String, String>>(15);
	
	/**
	 * Maps each parent type to its child types, and each child type to the name of the topo link table
	 * between that parent and child.
	 * Parent Map containing children as keys - eg., FolderChildrenMap
	 * Each children should map to the TopoLinkTable name.
	 **/
	private static void getParentsVsChildVsLinkMaps(){
		//Folder to children link table map.
		Map<String, String> folderChildMaps=new HashMap<String, String>(7);
		folderChildMaps.put("HostSystem", "FolderToHost");
		folderChildMaps.put("Folder", "FolderToFolder");
		folderChildMaps.put("Datacenter", "FolderToDC");
		folderChildMaps.put("Datastore", "FolderToDatastore");
		folderChildMaps.put("Network", "FolderToNetwork");
		folderChildMaps.put("DistributedVirtualPortgroup", "FolderToDVPort");
		folderChildMaps.put("VmwareDistributedVirtualSwitch", "FolderToDVSwitch");
		// A Folder may hold most inventory types, but not VMs, clusters or resource pools in this
		// table.
		parentChildLinksMap.put("Folder", folderChildMaps);
		
		//Datacenter
		Map<String, String> dcChildMaps=new HashMap<String, String>(7);
		dcChildMaps.put("Folder", "DCToFolder");
		// Clusters are keyed by the ComputeResource type name, and that same key holds the
		// cluster's own children further down.
		dcChildMaps.put("ComputeResource", "DCToCluster");
		dcChildMaps.put("HostSystem", "DCToHost");
		dcChildMaps.put("Datastore", "DCToDatastore");
		dcChildMaps.put("VirtualMachine", "DCToVM");
		dcChildMaps.put("Network", "DCToNetwork");
		dcChildMaps.put("VmwareDistributedVirtualSwitch", "DCToDVSwitch");
		parentChildLinksMap.put("Datacenter", dcChildMaps);

		//Cluster
		Map<String, String> clusterChildMaps=new HashMap<String, String>(3);
		clusterChildMaps.put("HostSystem", "ClusterToHost");
		clusterChildMaps.put("Datastore", "ClusterToDatastore");
		clusterChildMaps.put("ResourcePool", "ClusterToRPool");
		parentChildLinksMap.put("ComputeResource", clusterChildMaps);
		
		//Resource Pool
		Map<String, String> rpoolChildMaps=new HashMap<String, String>(3);
		rpoolChildMaps.put("ResourcePool", "RPoolToRPool");
		rpoolChildMaps.put("VirtualApp", "RPoolToVApp");
		// The value "RpoolToVM" is spelled with a lower-case p, unlike the other resource-pool
		// table names. Lookups must use it as written.
		rpoolChildMaps.put("VirtualMachine", "RpoolToVM");
		parentChildLinksMap.put("ResourcePool", rpoolChildMaps);
		
		//Virtual App
		Map<String, String> vappChildMaps=new HashMap<String, String>(3);
		vappChildMaps.put("ResourcePool", "VAppToRPool");
		vappChildMaps.put("VirtualApp", "VAppToVApp");
		vappChildMaps.put("VirtualMachine", "VAppToVM");
		parentChildLinksMap.put("VirtualApp", vappChildMaps);
		
		//Host
		Map<String, String> hostChildMaps=new HashMap<String, String>(3);
		hostChildMaps.put("Datastore", "HostToDatastore");
		hostChildMaps.put("VirtualMachine", "HostToVM");
		hostChildMaps.put("Network", "HostToNetwork");
		hostChildMaps.put("DistributedVirtualPortgroup", "HostToDVP");
		parentChildLinksMap.put("HostSystem", hostChildMaps);
		
		//VM
		Map<String, String> vmChildMaps=new HashMap<String, String>(3);
		vmChildMaps.put("Datastore", "VMToDatastore");
		vmChildMaps.put("Network", "VMToNetwork");
		vmChildMaps.put("DistributedVirtualPortgroup", "VMToDVP");
		parentChildLinksMap.put("VirtualMachine", vmChildMaps);
		
		//Virtual Distributed switch
		Map<String, String> dvsChildMaps=new HashMap<String, String>(1);
		dvsChildMaps.put("DistributedVirtualPortgroup", "DvsToDVPort");
		// A distributed switch has a single child type, its port groups.
		parentChildLinksMap.put("VmwareDistributedVirtualSwitch", dvsChildMaps);
	}

    /**
     * Returns one map per datastore of the given vCenter. If none exist or any error occurs, the
     * list is empty or partial.
     */
    public static List<Map> getDataStoreDetailsForVcenter(long vcenterID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
        	DataObject dataStoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO(vcenterID);
            // An empty DataObject yields an empty list without reading any table.
            if(!dataStoreDO.isEmpty()) {
                Iterator dsItr = dataStoreDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()) {
                    Row dsRow = (Row) dsItr.next();
                    Map dsMap = new HashMap();
                    // Unboxing throws if VDATASTORE_ID is null, and that aborts the remaining
                    // datastores.
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    // IS_ACCESSIBLE must be non-null here, or the unboxing throws and ends the
                    // listing.
                    boolean access = (boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access) {
                        // Accessibility is passed on as a string code rather than a boolean: "5"
                        // when the datastore is accessible, "1" otherwise.
                        isAccessible = "5";
                    } else {
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE", isAccessible);
                    
                    long capacity = (Long)dsRow.get("CAPACITY_MB");
                    // The stored value is in whole units of 1024 MB, truncated, even though the
                    // key still says MB; for example 2560 becomes 2 and 1023 becomes 0. Zero or
                    // negative capacity is stored as 0.
                    capacity = capacity > 0 ? (capacity / 1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity); 
                    
                    long freeSpace = (Long)dsRow.get("FREESPACE_MB");
                    // Same conversion as capacity: 5000 free MB is stored as 4. A non-positive
                    // value becomes 0.
                    freeSpace = freeSpace > 0 ? (freeSpace / 1024) : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    
                    // The datastore's display name comes from its entity mapping row. This row is
                    // assumed present.
                    Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dsRow);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));

                    Row moRow = dataStoreDO.getRow("ManagedObject", entityRow);
                    // The deviceName key is added only when a ManagedObject row exists, so it may
                    // be absent from the map.
                    if(moRow != null) {
                        dsMap.put("deviceName", moRow.get("NAME").toString());
                    }
                    // The host count is looked up separately for each datastore, one call per row.
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount", hostCount);
                    dsList.add(dsMap);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing row or a null cast while unboxing, stops the loop.
            // The rows gathered so far are returned, so a caller may get a partial list with no
            // error.
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Returns one map per host of the given vCenter, whether or not the host has a ManagedObject
     * row.
     */
    public static List<Map> getHostDetailsForVcenter(long vcenterID) {
        List<Map> hostList = new ArrayList<Map>();
        try {
        	DataObject hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO(vcenterID);
            // No hosts means an empty list is returned.
            if(!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
                    Row moRow = hostDO.getRow("ManagedObject", entityRow);
                    // Hosts with a ManagedObject row also get status, name and type from it.
                    if(moRow != null) {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        // Known power states are shortened for display. Any other value is kept
                        // exactly as read. A null POWER_STATE throws on toString, which ends the
                        // whole listing through the catch below.
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if(powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                        int status = (Integer) moRow.get("STATUS");
                        hostMap.put("STATUS", status + "");
                        hostMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                        hostMap.put("NAME", moRow.get("NAME"));
                        hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                        hostMap.put("OS", moRow.get("TYPE"));
                        hostList.add(hostMap);
                    } else {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if(powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                        hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        hostList.add(hostMap);
                    }
                }
            }
        } catch (Exception e) {
            // Failures return whatever hosts were collected before the error.
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * With isAllVM true, every VM row is returned, with fallbacks for missing ManagedObject rows.
     * Otherwise only managed VMs are returned, with an HTML status.
     */
    public static List<Map> getVMDetailsForVcenter(long vcenterID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO(vcenterID);
            // The flag decides which of two loops runs, so both loops must be kept in step when
            // fields are added.
            if(!vmDO.isEmpty()) {
                Iterator vmItr = vmDO.getRows("VwVMProps");
                if(isAllVM) {
                    while(vmItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row vmRow = (Row) vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING",vmRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        // VIRTUAL_TYPE is set only in the all-VM listing.
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID", entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        // Unrecognised VM power states pass through unchanged. Only these three
                        // are renamed.
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("suspended")) {
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        // With isAllVM, VMs lacking a ManagedObject row are still listed. They
                        // have no NAME, STATUS or IPADDRESS, and DISPLAYNAME falls back to the
                        // entity name.
                        if(moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            vmMap.put("STATUS", status + "");
                            vmMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                            // The TopoObject row is assumed to exist whenever the ManagedObject
                            // row does. Its absence would throw and end the listing.
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        } else {
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID", vmRow.get("VM_ID"));
                        // Orphaned status is returned as the string "true" or "false", not as a
                        // boolean.
                        boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph) {
                            vmMap.put("IS_ORPHANED", "true");
                        } else {
                            vmMap.put("IS_ORPHANED", "false");
                        }
                        vmList.add(vmMap);
                    }
                } else {
                    while(vmItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row vmRow = (Row) vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING",vmRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        // Without isAllVM, a VM is listed only if it has a ManagedObject row. VMs
                        // known only through the entity mapping are silently left out.
                        if(moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID", entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")) {
                                powerState = "On";
                            } else if(powerState.equalsIgnoreCase("poweredOff")) {
                                powerState = "Off";
                            } else if(powerState.equalsIgnoreCase("suspended")) {
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            // In this branch STATUS carries ready-made HTML, an image tag for the
                            // status number followed by its colour text. In the all-VM branch it
                            // is the plain number as a string. Callers must know which branch
                            // produced the map.
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS",statusStr);
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph) {
                                vmMap.put("IS_ORPHANED", "true");
                            } else {
                                vmMap.put("IS_ORPHANED", "false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures return whatever VMs were collected before the error, never null.
            e.printStackTrace();
        }
        return vmList;
    }

    /**
     * Returns the VMs mapped to the given host, with the same isAllVM rules as the vCenter
     * listing.
     */
    public static List<Map> getVMDetailsForHost(long hostID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getVHostMappedVirtualMachineDO(hostID);
            if(!vmDO.isEmpty()) {
                // This walks entity mapping rows and looks up VM properties from each, the reverse
                // of the vCenter method, which walks property rows. A mapping row with no
                // VwVMProps row would throw when its fields are read.
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                if(isAllVM) {
                    while(entityItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row entityRow = (Row) entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID", entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("suspended")) {
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        // Same fallback as the vCenter listing: without a ManagedObject row only
                        // the entity name is available for display.
                        if(moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            // Unlike the vCenter listing, STATUS is stored here as an Integer, not
                            // a String, so callers reading it should not assume one type across
                            // methods.
                            vmMap.put("STATUS", status);
                            vmMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        } else {
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID", vmRow.get("VM_ID"));
                        boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph) {
                            vmMap.put("IS_ORPHANED", "true");
                        } else {
                            vmMap.put("IS_ORPHANED", "false");
                        }
                        vmList.add(vmMap);
                    }
                } else {
                    while(entityItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row entityRow = (Row) entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        // Only VMs with a ManagedObject row are returned when isAllVM is false.
                        if(moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID", entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")) {
                                powerState = "On";
                            } else if(powerState.equalsIgnoreCase("poweredOff")) {
                                powerState = "Off";
                            } else if(powerState.equalsIgnoreCase("suspended")) {
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            // Same HTML STATUS value as in the vCenter listing. The all-VM branch
                            // of this method stores a plain Integer instead.
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS",statusStr);
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph) {
                                vmMap.put("IS_ORPHANED", "true");
                            } else {
                                vmMap.put("IS_ORPHANED", "false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // As in the vCenter method, an exception yields a possibly partial list.
            e.printStackTrace();
        }
        return vmList;
    }

}
