/*
 * Describes a virtual machine as two lists of Table definitions, plus fixed strings for its entity
 * type, name key and parent key. The insert list gets six tables and the update list gets eight;
 * each table pairs upper-case names with camel-case keys. Both lists are inherited fields, filled
 * by adding to them from the init methods. Which constructor runs decides whether the insert list
 * is filled here. The update list's six statistics tables are registered for archiving, while its
 * VMProperties and VMNICProps tables are not.
 */
package com.calvodex.opmanager.vservers.templates;

import com.calvodex.opmanager.vservers.relational.Table;

import java.util.Map;

public class VMTemplate extends DefaultTemplateObject {

	/**
	 * Returned unchanged by getHierarchyLevel; nothing in this class reassigns it.
	 */
	private int hierarchyLevel = 7;
	
	/**
	 * Fills only the update table list, so the insert table list gets no tables from this class.
	 */
	public VMTemplate() {
		super();
		initUpdateTableList();
	}
	
	/**
	 * Runs the superclass constructor first and then fills both lists, insert before update.
	 */
	public VMTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps) {
		super(morId, morIdVsProp, convertorParsedProps);
		initInsertTableList();
		initUpdateTableList();
	}

	/**
	 * Choosing this overload fills only the update table list, like the no-argument constructor,
	 * although the superclass still receives the morId and both maps.
	 */
	public VMTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps, boolean update) {
		super(morId, morIdVsProp, convertorParsedProps);
		initUpdateTableList();
	}
	
	/**
	 * Builds six tables and appends them to insertTableList in a fixed order, with VMProperties
	 * first and VMDatastoreMap last; calling it twice would add every table a second time.
	 */
	@Override
	protected void initInsertTableList() {
		// This VMProperties table has twenty columns, while the update version has seven; only the
		// update version carries MOR_ID.
		Table vmachineTable = new Table("VMProperties", "VMProperties", true);
		vmachineTable.addColumn("VM_ID", "vmId");
		vmachineTable.addColumn("VM_NAME", "vmName");
		vmachineTable.addColumn("VM_DNSNAME", "vmDnsName");
		vmachineTable.addColumn("IPADDRESS", "vmIpAddress");
		vmachineTable.addColumn("POWER_STATE", "vmPowerState");
		vmachineTable.addColumn("CONNECTION_STATE", "vmConnectionState");
		vmachineTable.addColumn("LAST_SYSUPTIME", "vmLastSysUptime");
		vmachineTable.addColumn("LAST_UPDATED_TIME", "vmLastUpdatedTime");
		vmachineTable.addColumn("OSTYPE", "vmOSType");
		vmachineTable.addColumn("OSNAME", "vmOSName");
		vmachineTable.addColumn("VMDK_FILEPATH", "vmdkFilePath");
		vmachineTable.addColumn("VMTOOLS_VERSION", "vmToolsVersion");
		vmachineTable.addColumn("NUM_VCPU", "vmVCPUCount");
		vmachineTable.addColumn("CPU_AFFINITY", "vmCPUAffinity");
		vmachineTable.addColumn("MAXCPU_ALLOCATIONMHZ", "vmMaxCPUAllocation");
		vmachineTable.addColumn("MAXMEM_ALLOCATIONMB", "vmMaxMemAllocation");
		vmachineTable.addColumn("MEM_OVERHEADMB", "vmMemOverheadMB");
		vmachineTable.addColumn("MEM_CAPACITYMB", "vmMemCapacityMB");
		vmachineTable.addColumn("MARKED_FOR_DELETE", "vmMarkedForDelete");
		vmachineTable.addColumn("INSTANCE_UUID", "vmInstanceUUID");

		// VIEntity and VIEntityMOMap both have an ENTITY_ID column, but they map it to different
		// keys, viEntityId and viEntityMapId.
		Table viEntityTable = new Table("VIEntity");
		viEntityTable.addColumn("ENTITY_ID", "viEntityId");
		viEntityTable.addColumn("ENTITY_TYPE", "viEntityType");

		Table viEntityMOMapTable = new Table("VIEntityMOMap");
		viEntityMOMapTable.addColumn("MO_ID", "viEntityMOID");
		viEntityMOMapTable.addColumn("ENTITY_ID", "viEntityMapId");
		viEntityMOMapTable.addColumn("ENTITY_NAME", "viEntityName");

		// The CPU and memory halves mirror each other column for column: reservation, limit, share
		// level, share value and expandable flag.
		Table vresShareTable = new Table("VResSharingRules", "VResSharingRules");
		vresShareTable.addColumn("VRESSHARE_RULEID", "vresShareId");
		vresShareTable.addColumn("ENTITY_ID", "entityId");
		vresShareTable.addColumn("CPU_RESERVATIONMHZ", "cpuReservationMHz");
		vresShareTable.addColumn("CPU_LIMITMHZ", "cpuAllocationLimit");
		vresShareTable.addColumn("CPU_SHARE_LEVEL", "cpuAllocatedSharesLevel");
		vresShareTable.addColumn("CPU_SHARE_VALUE", "cpuAllocatedShares");
		vresShareTable.addColumn("CPU_RES_EXPANDABLE", "cpuReservationExpandable");
		vresShareTable.addColumn("MEM_RESERVATIONMB", "memoryReservationMB");
		vresShareTable.addColumn("MEM_LIMITMB", "memoryAllocationLimit");
		vresShareTable.addColumn("MEM_SHARE_LEVEL", "memAllocatedSharesLevel");
		vresShareTable.addColumn("MEM_SHARE_VALUE", "memAllocatedShares");
		vresShareTable.addColumn("MEM_RES_EXPANDABLE", "memReservationExpandable");
		
		// VMNICProps reuses the column names IPADDRESS and LAST_UPDATED_TIME from VMProperties,
		// but maps them to its own vmNic keys, so the two tables stay separate.
		Table vmnicTable = new Table("VMNICProps");
		vmnicTable.addColumn("VMNIC_ID", "vmNicId");
		vmnicTable.addColumn("VM_ID", "vmNicParentId");
		vmnicTable.addColumn("VMNIC_ENTITYNAME", "vmNicEntityName");
		vmnicTable.addColumn("CONNECT_STATUS", "vmNicConnectStatus");
		vmnicTable.addColumn("LAST_UPDATED_TIME", "vmNicStatusUpdatedTime");
		vmnicTable.addColumn("MACADDRESS", "vmNicMacAddress");
		vmnicTable.addColumn("IPADDRESS", "vmNicIpAddress");
		vmnicTable.addColumn("VPORTGROUP_ID", "vmNicPortGroupId");

		// Holds three columns, combining a VM id, a datastore id and a disk path per entry.
		Table vmDatastoreTable = new Table("VMDatastoreMap");
		vmDatastoreTable.addColumn("VM_ID", "datastoreMapVMId");
		vmDatastoreTable.addColumn("VDATASTORE_ID", "datastoreMapDSId");
		vmDatastoreTable.addColumn("VMDISK_PATH", "datastoreMapDiskPath");

		insertTableList.add(vmachineTable);
		insertTableList.add(viEntityTable);
		insertTableList.add(viEntityMOMapTable);
		insertTableList.add(vresShareTable);
		insertTableList.add(vmnicTable);
		insertTableList.add(vmDatastoreTable);
	}

	/**
	 * Builds eight tables and appends them to updateTableList. The six statistics tables call
	 * registerForArchiving before their columns are added; VMProperties and VMNICProps do not.
	 */
	@Override
	protected void initUpdateTableList() {
		// Both CPU and memory figures are kept here as summary columns, beside the separate
		// VMMemStats and VMCPUStats tables.
		Table vmStatsTbl = new Table("VMStats");
		vmStatsTbl.registerForArchiving();
		vmStatsTbl.addColumn("VM_ID", "vmStatsId");
		vmStatsTbl.addColumn("COLLECTIONTIME", "vmStatsCollectiontime");
		vmStatsTbl.addColumn("VMSTATUS", "vmStatsOverallStatus");
		vmStatsTbl.addColumn("VM_RUNNINGSTATE", "vmStatsRunningState");
		vmStatsTbl.addColumn("VM_HEARTBEAT_STATUS", "vmStatsHBeatStatus");
		vmStatsTbl.addColumn("VM_POWERSTATE", "vmStatsPowerState");
		vmStatsTbl.addColumn("CONNECTION_STATE", "vmStatsConnectionState");
		vmStatsTbl.addColumn("CPU_USAGEPERC", "vmStatsCpuUsagePerc");
		vmStatsTbl.addColumn("CPU_USAGEMHZ", "vmStatsCpuUsageMhz");
		vmStatsTbl.addColumn("CPU_READYPERC", "vmStatsCpuReadyPerc");
		vmStatsTbl.addColumn("CPU_WAITPERC", "vmStatsCpuWaitPerc");
		vmStatsTbl.addColumn("CPU_USED_MSEC", "vmStatsCpuUsed");
		vmStatsTbl.addColumn("MEM_USAGEPERC", "vmStatsMemPerc");
		vmStatsTbl.addColumn("NETWORK_USAGE_KBPS", "vmStatsNetworkUsage");
		vmStatsTbl.addColumn("DISK_USAGE_KBPS", "vmStatsDiskUsage");

		// Keeps only the identity, state, uptime and timestamp columns, plus MOR_ID. Fields such
		// as name, OS and capacity appear only in the insert version.
		Table vmachineTable = new Table("VMProperties", "VMProperties", true);
		vmachineTable.addColumn("VM_ID", 			"vmId");
		vmachineTable.addColumn("POWER_STATE", 		"vmPowerState");
		vmachineTable.addColumn("CONNECTION_STATE", "vmConnectionState");
		vmachineTable.addColumn("LAST_SYSUPTIME", 	"vmLastSysUptime");
		vmachineTable.addColumn("LAST_UPDATED_TIME","vmLastUpdatedTime");
		vmachineTable.addColumn("INSTANCE_UUID",	"vmInstanceUUID");
		// The insert VMProperties table has no MOR_ID column; it is mapped only here.
		vmachineTable.addColumn("MOR_ID",	 		"vmMorId");

		// Memory values here are in kilobytes, while the insert tables use megabyte columns such
		// as MEM_CAPACITYMB.
		Table vmMemStatsTbl = new Table("VMMemStats");
		vmMemStatsTbl.registerForArchiving();
		vmMemStatsTbl.addColumn("VM_ID", 				"vmMemStatsId");
		vmMemStatsTbl.addColumn("COLLECTIONTIME", 		"vmMemStatsCollectiontime");
		vmMemStatsTbl.addColumn("MEM_USAGEPERC", 		"vmMemStatsMemUsagePerc");
		vmMemStatsTbl.addColumn("MEM_ACTIVEKB", 		"vmMemStatsMemActiveKB");
		vmMemStatsTbl.addColumn("MEM_CTRLKB", 			"vmMemStatsMemCtrlKB");
		vmMemStatsTbl.addColumn("MEM_OVERHEADKB", 		"vmMemStatsOverHeadKB");
		vmMemStatsTbl.addColumn("MEM_CONSUMEDKB", 		"vmMemStatsConsumedKB");
		vmMemStatsTbl.addColumn("MEM_GRANTEDKB", 		"vmMemStatsGrantedKB");
		vmMemStatsTbl.addColumn("MEM_SHAREDKB", 		"vmMemStatsSharedKB");
		vmMemStatsTbl.addColumn("MEM_SWAPPEDKB", 		"vmMemStatsSwappedKB");

		// Keyed by VMNIC_ID rather than VM_ID, so its rows follow the NIC ids from VMNICProps.
		Table vmNicStatsTbl = new Table("VMNICStats");
		vmNicStatsTbl.registerForArchiving();
		vmNicStatsTbl.addColumn("VMNIC_ID", 			"vmNicStatsId");
		vmNicStatsTbl.addColumn("COLLECTIONTIME", 		"vmNicCollectiontime");
		vmNicStatsTbl.addColumn("RX_TRAFFIC_KBPS", 		"vmNicRxTrafficRate");
		vmNicStatsTbl.addColumn("TX_TRAFFIC_KBPS", 		"vmNicTxTrafficRate");
		vmNicStatsTbl.addColumn("RX_NUM_PACKETS", 		"vmNicNumRxPackets");
		vmNicStatsTbl.addColumn("TX_NUM_PACKETS", 		"vmNicNumTxPackets");

		// Uses the two-argument Table constructor, unlike the one-argument VMNICProps table in the
		// insert list. It maps only the id, connect status and timestamp.
		Table vmnicTable = new Table("VMNICProps", true);
		vmnicTable.addColumn("VMNIC_ID", 			     "vmNicId");
		vmnicTable.addColumn("CONNECT_STATUS", 		     "vmNicConnectStatus");
		vmnicTable.addColumn("LAST_UPDATED_TIME", 		 "vmNicStatusUpdatedTime");

		// Keyed by VMDISK_ID; none of the insert tables defines a VMDISK_ID column.
		Table vmDiskStatsTbl = new Table("VMDiskStats");
		vmDiskStatsTbl.registerForArchiving();
		vmDiskStatsTbl.addColumn("VMDISK_ID", 			 "vmDiskStatsId");	
		vmDiskStatsTbl.addColumn("COLLECTIONTIME", 		 "vmDiskCollectiontime");
		vmDiskStatsTbl.addColumn("READ_KBPS", 			 "vmDiskReadRate");
		vmDiskStatsTbl.addColumn("WRITE_KBPS", 			 "vmDiskWriteRate");
		vmDiskStatsTbl.addColumn("NUM_READ", 			 "vmDiskNumRead");
		vmDiskStatsTbl.addColumn("NUM_WRITE", 			 "vmDiskNumWrite");
		vmDiskStatsTbl.addColumn("NUM_BUSRESET", 		 "vmDiskNumBusReset");
		
		// Keyed by CPU_ID, and its times are in milliseconds, matching the CPU_USED_MSEC column in
		// VMStats.
		Table vmCpuStatsTbl = new Table("VMCPUStats");
		vmCpuStatsTbl.registerForArchiving();
		vmCpuStatsTbl.addColumn("CPU_ID", 				 "vmCpuStatsId");	
		vmCpuStatsTbl.addColumn("COLLECTIONTIME", 		 "vmCpuStatsCollectiontime");
		vmCpuStatsTbl.addColumn("AVG_CPUUSAGE_MHZ", 	 "vmCpuStatsUsageMhz");
		vmCpuStatsTbl.addColumn("CPU_USED_MILLISEC", 	 "vmCpuStatsUsedMSec");
		vmCpuStatsTbl.addColumn("CPU_READY_MILLISEC", 	 "vmCpuStatsReadyMSec");
		vmCpuStatsTbl.addColumn("CPU_WAIT_MILLISEC", 	 "vmCpuStatsWaitMSec");
		
		Table vmDatastoreStats = new Table("VMDatastoreStats");
		vmDatastoreStats.registerForArchiving();
		// This table uses the same key for VM_ID as VMProperties, which is vmId. The stats VM ids
		// on other tables each get their own key.
		vmDatastoreStats.addColumn("VDATASTORE_ID", 	 "vmdsStatsId");			
		vmDatastoreStats.addColumn("VM_ID",   			 "vmId");			
		vmDatastoreStats.addColumn("COLLECTIONTIME", 	 "vmdsStatsCollectiontime");
		vmDatastoreStats.addColumn("READ_KBPS", 		 "vmdsStatsRead");
		vmDatastoreStats.addColumn("WRITE_KBPS", 	     "vmdsStatsWrite");
		vmDatastoreStats.addColumn("NUM_READ", 	         "vmdsStatsNumRead");
		vmDatastoreStats.addColumn("NUM_WRITE", 	     "vmdsStatsNumWrite");
		vmDatastoreStats.addColumn("READ_LATENCY", 	     "vmdsStatsReadLatency");
		vmDatastoreStats.addColumn("WRITE_LATENCY", 	 "vmdsStatsWriteLatency");
		

		// Appended in the order built, so the list holds eight tables with VMStats first and
		// VMDatastoreStats last.
		updateTableList.add(vmStatsTbl);
		updateTableList.add(vmachineTable);
		updateTableList.add(vmMemStatsTbl);
		updateTableList.add(vmNicStatsTbl);
		updateTableList.add(vmnicTable);
		updateTableList.add(vmDiskStatsTbl);
		updateTableList.add(vmCpuStatsTbl);
		updateTableList.add(vmDatastoreStats);
	}

	@Override
	public int getHierarchyLevel() {
		return hierarchyLevel;
	}

	@Override
	public String getEntityType() {
		return "VirtualMachine";
	}
	
	@Override
	protected String getEntityNameKey() {
		return "virtualmachine.name";
	}
	
	/**
	 * Returns the same string as getParentKeyName, so the group key and the parent key cannot
	 * differ for this template.
	 */
	@Override
	public String getGroupKeyName() {
		return getParentKeyName();
	}
	
	/**
	 * Being static, it can be read without an instance, and getGroupKeyName uses it as its own
	 * value.
	 */
	public static String getParentKeyName() {
		return "virtualmachine.runtime.host";
	}
}
