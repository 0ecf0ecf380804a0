/*
 * Defines, for a host system entity, two sets of table layouts held in inherited lists. The insert
 * set is broad: the host row, its virtual machines, uplinks, switches, port groups, storage
 * adapters, SCSI targets, LUNs, paths and hardware components. The update set is narrower: status
 * columns and periodic statistics. Each Table is named and then given column entries, each pairing
 * an upper-case column name with a camel-case key. Which sets get built depends on the
 * constructor, and each set is appended in a fixed sequence. The remaining methods return fixed
 * identifiers for this entity type.
 */
package com.calvodex.opmanager.vservers.templates;

import com.calvodex.opmanager.vservers.relational.Table;

import java.util.Map;

/**
 * Fills the parent's insertTableList and updateTableList and supplies the entity type, name key,
 * hierarchy level and group key that the parent asks for.
 */
public class HostSystemTemplate extends DefaultTemplateObject {

	 /**
	  * Static and not final, so every instance shares this one value through getHierarchyLevel,
	  * and an assignment anywhere would change the level reported by all host templates at once.
	  */
	 private static int hierarchyLevel = 3;
	 
	 /**
	  * Builds only the update set and passes no identifier or property maps to the parent, so this
	  * class adds nothing to insertTableList here.
	  */
	 public HostSystemTemplate()
	 {
	    initUpdateTableList();
	 }
	 
	 /**
	  * Hands the identifier and both property maps to the parent first, then builds the insert set
	  * before the update set; this is the only constructor here that fills both lists.
	  */
	 public HostSystemTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps)
	 {
		super(morId, morIdVsProp, convertorParsedProps);
	    initInsertTableList();
	    initUpdateTableList();
	 }
	 
	 /**
	  * Makes the same parent call as the three-argument form but builds only the update set, so
	  * insertTableList gets no host tables from this class.
	  */
	 public HostSystemTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps, boolean update)
	 {
		super(morId, morIdVsProp, convertorParsedProps);
	    initUpdateTableList();
	 }
	    
    /**
     * Creates eighteen tables and appends all eighteen to insertTableList. The append sequence is
     * not the construction sequence: the two VMProperties tables are built second but appended
     * after the port group tables, and HardwareComponent is appended after VICredentialMap.
     * Nothing here clears the list first, so a second call would append another copy of every
     * table.
     */
    protected void initInsertTableList()
    {
    	// The widest table, with twenty-five columns; the update set builds a second VHostProps
    	// that keeps only five of them with the same keys, hostIdentifier, hostStatus,
    	// hostSysUpTime, hostLastUpdatedTime and hostMorId.
    	Table vhostPropsTabl = new Table("VHostProps");
	    vhostPropsTabl.addColumn("VHOST_ID","hostIdentifier");
	    vhostPropsTabl.addColumn("VCENTER_ID","vCenterId");
	    vhostPropsTabl.addColumn("VHOST_NAME", "hostName");
	    vhostPropsTabl.addColumn("VHOST_DNS_NAME", "hostDNSName");
	    vhostPropsTabl.addColumn("VHOST_STATUS", "hostStatus");
	    vhostPropsTabl.addColumn("VHOST_VERSION", "hostVersion");
	    vhostPropsTabl.addColumn("VHOST_BUILDNUMBER","hostBuildNumber");
	    vhostPropsTabl.addColumn("VENDOR_NAME","hostVendorName");
	    vhostPropsTabl.addColumn("HARDWARE_VENDOR","hostHWVendor");
	    vhostPropsTabl.addColumn("UUID", "hostUUID");
	    vhostPropsTabl.addColumn("CONNECTION_STATUS", "hostConnectStatus");
	    vhostPropsTabl.addColumn("POWER_STATE", "hostPowerStatus");
	    vhostPropsTabl.addColumn("MAINTENANCE_MODE_ON","hostInMaintenanceMode");
	    vhostPropsTabl.addColumn("LAST_SYSUPTIME","hostSysUpTime");
	    vhostPropsTabl.addColumn("LAST_UPDATED_TIME","hostLastUpdatedTime");
	    vhostPropsTabl.addColumn("AVG_CPUSPEED_MHZ", "hostCPUAvgSpeedMhz");
	    vhostPropsTabl.addColumn("NUM_PHYCPU_CORES", "hostNumCPUCores");
	    vhostPropsTabl.addColumn("NUM_LOGICAL_PROCESSORS", "hostNumLogicalCPU");
	    vhostPropsTabl.addColumn("CPU_MODEL","hostCpuModel");
	    vhostPropsTabl.addColumn("TOTAL_MEM_CAPACITYMB", "hostMemCapacityMB");
	    vhostPropsTabl.addColumn("NUM_HBA", "hostNumHBA");
	    vhostPropsTabl.addColumn("NUM_NIC", "hostNumNIC");
	    vhostPropsTabl.addColumn("MANAGEMENT_SERVER","hostManagementServer");
	    vhostPropsTabl.addColumn("MONITORED_FROM_MGMT_SERVER","hostMonitoredFromMgmtServer");
	    vhostPropsTabl.addColumn("MOR_ID", "hostMorId");
	    
	    // Here the second string repeats the table name, while the next VMProperties table uses a
	    // different second string. That lets the same table sit twice in this list, each entry
	    // reading its own keys, for example vmId here and vmIdMarkDelete there for VM_ID.
	    Table vmachineTable = new Table("VMProperties","VMProperties");
	    vmachineTable.addColumn("VHOST_ID","vmParentId");
	    vmachineTable.addColumn("VM_ID","vmId");
	    vmachineTable.addColumn("VM_NAME", "vmName");
	    vmachineTable.addColumn("UUID", "vmUUID");
	    vmachineTable.addColumn("VM_DNSNAME", "vmDnsName");
	    vmachineTable.addColumn("IPADDRESS", "vmIpAddress");
	    vmachineTable.addColumn("CONNECTION_STATE", "vmConnectionState");
	    vmachineTable.addColumn("MARKED_FOR_DELETE", "vmMarkedForDelete");
	    vmachineTable.addColumn("INSTANCE_UUID", "vmInstanceUUID");
	    vmachineTable.addColumn("MOR_ID", "vmMorId");
	    
	    // Covers only the parent host, the VM identifier and MARKED_FOR_DELETE, drawn from keys
	    // ending in MarkDelete, so it can set the delete mark without touching the other VM
	    // columns.
	    Table vmachineMarkDeleteTable = new Table("VMProperties","VMProperties_toMarkDelete");
	    vmachineMarkDeleteTable.addColumn("VHOST_ID","vmParentIdMarkDelete");
	    vmachineMarkDeleteTable.addColumn("VM_ID","vmIdMarkDelete");
	    vmachineMarkDeleteTable.addColumn("MARKED_FOR_DELETE","vmMarkDelete");
	    
	    // ENTITY_ID is read from viEntityId here but from viEntityMapId in VIEntityMOMap below, so
	    // the two tables can receive different values for the same column name.
	    Table viEntityTable = new Table("VIEntity");
	    viEntityTable.addColumn("ENTITY_ID","viEntityId");
	    viEntityTable.addColumn("ENTITY_TYPE","viEntityType");
	    
	    Table viEntityMOMapTable = new Table("VIEntityMOMap");
	    viEntityMOMapTable.addColumn("MO_ID","viEntityMOID");
	    viEntityMOMapTable.addColumn("ENTITY_ID","viEntityMapId");
	    viEntityMOMapTable.addColumn("ENTITY_NAME","viEntityName");
	    
	 
    	
    	// verifyStaleEntries is called before any column is added; the update set repeats this
    	// table with the same call and the same nine columns and keys, so UplinkAdapterProps is in
    	// both lists.
    	Table uplinkPropsTable = new Table("UplinkAdapterProps");	     
        uplinkPropsTable.verifyStaleEntries();
        uplinkPropsTable.addColumn("UPLINK_ID","uplinkId");
        uplinkPropsTable.addColumn("VHOST_ID","uplinkParentId");
        uplinkPropsTable.addColumn("UPLINK_STATUS","uplinkConnectStatus");
        uplinkPropsTable.addColumn("LAST_UPDATED_TIME","uplinkStatusUpdatedTime");
        uplinkPropsTable.addColumn("UPLINK_NAME","uplinkName");
        uplinkPropsTable.addColumn("UPLINK_MAC","uplinkMACAddress");
        uplinkPropsTable.addColumn("UPLINK_SPEED","uplinkSpeed");
        uplinkPropsTable.addColumn("FULL_DUPLEX","uplinkFullDuplex");
        uplinkPropsTable.addColumn("UPLINK_DRIVER","uplinkDriver");
        
        // VNICTEAM_ID here comes from vswitchNicTeamId, while the team table below reads
        // VNICTEAM_ID from nicTeamId; both keys have to carry the same value for switch rows to
        // line up with their team rows.
        Table vswitchTable = new Table("VSwitch");        	    
        vswitchTable.addColumn("VSWITCH_ID","vswitchId");
        vswitchTable.addColumn("VHOST_ID","vswitchParentId");
        vswitchTable.addColumn("VSWITCH_NAME","vswitchName");
        vswitchTable.addColumn("VNICTEAM_ID","vswitchNicTeamId");
        
        // Built under the name VNICTeam with the second string VSwitchNICTeam, whereas the port
        // group team table below uses only the name VPortgroupNICTeam and pg-prefixed keys for the
        // same four columns.
        Table vswitchNicTeamTbl = new Table("VNICTeam", "VSwitchNICTeam");        	    
        vswitchNicTeamTbl.addColumn("VNICTEAM_ID","nicTeamId");
        vswitchNicTeamTbl.addColumn("UPLINK_ID","nicTeamUplinkId");
        vswitchNicTeamTbl.addColumn("NICTEAM_UPLINKSTATE","nicTeamUplinkState");
        vswitchNicTeamTbl.addColumn("UPLINK_INDEX","nicTeamUplinkIndex");
        
        // Links each port group to both its host through vportgroupVHostId and its switch through
        // vportgroupVSwitchId, and to a team through vportgroupNicTeamId.
        Table vportgroupTable = new Table("VPortgroup");        	    
        vportgroupTable.addColumn("VPORTGROUP_ID","vportgroupId");
        vportgroupTable.addColumn("VHOST_ID","vportgroupVHostId");
        vportgroupTable.addColumn("VSWITCH_ID","vportgroupVSwitchId");
        vportgroupTable.addColumn("VPORTGROUP_NAME","vportgroupName");
        vportgroupTable.addColumn("VNICTEAM_ID","vportgroupNicTeamId");
        vportgroupTable.addColumn("VLAN_ID","vportgroupVLAN");
    
        Table vportgroupNicTeamTbl = new Table("VPortgroupNICTeam");        	    
        vportgroupNicTeamTbl.addColumn("VNICTEAM_ID","pgnicTeamId");
        vportgroupNicTeamTbl.addColumn("UPLINK_ID","pgnicTeamUplinkId");
        vportgroupNicTeamTbl.addColumn("NICTEAM_UPLINKSTATE","pgnicTeamUplinkState");
        vportgroupNicTeamTbl.addColumn("UPLINK_INDEX","pgnicTeamUplinkIndex");
      
        // Holds only the datastore and host identifiers, and both keys end in _delete, unlike the
        // plain keys used by the other tables.
        Table datastorePropsTbl = new Table("VDatastoreProps");        	    
        datastorePropsTbl.addColumn("VDATASTORE_ID","vdatastoreId_delete");
        datastorePropsTbl.addColumn("VHOST_ID","vdatastoreParentId_delete");

        // Ten adapter columns; the update set rebuilds this table with just the identifier, status
        // and last-updated time under the same keys.
        Table vhostHBATbl = new Table("VHostHBAdapterProps");        	    
        vhostHBATbl.addColumn("VHOSTHBA_ID","hbaId");
        vhostHBATbl.addColumn("VHOST_ID","hbaParentId");
        vhostHBATbl.addColumn("LAST_UPDATED_TIME","hbaStatusLastUpdatedTime");
        vhostHBATbl.addColumn("VHOSTHBA_STATUS","hbaStatus");
        vhostHBATbl.addColumn("VHOSTHBA_NAME","hbaName");
        vhostHBATbl.addColumn("VHOSTHBA_MODEL","hbaModel");
        vhostHBATbl.addColumn("VHOSTHBA_NWWN","hbaNWWN");
        vhostHBATbl.addColumn("VHOSTHBA_PWWN","hbaPWWN");
        vhostHBATbl.addColumn("IQN_ADDRESS","hbaIqnAddress");
        vhostHBATbl.addColumn("VHOSTHBA_TYPE","hbaType");

        // Rows are tied to an adapter by VHOSTHBA_ID from scsiTargetHba; TARGET_INDEX and the two
        // WWN columns come from scsiTarget-prefixed keys.
        Table scsiTargetTbl = new Table("SCSITargetProps");        	    
        scsiTargetTbl.addColumn("SCSI_TARGETID","scsiTargetId");
        scsiTargetTbl.addColumn("VHOSTHBA_ID","scsiTargetHba");
        scsiTargetTbl.addColumn("TARGET_INDEX","scsiTargetIndex");
        scsiTargetTbl.addColumn("TARGET_TYPE","scsiTargetType");
        scsiTargetTbl.addColumn("TARGET_NWWN","scsiTargetNWWN");
        scsiTargetTbl.addColumn("TARGET_PWWN","scsiTargetPWWN");
        scsiTargetTbl.addColumn("SCSI_IDENTIFIER","scsiTargetIdentifier");

        // A second SCSITargetProps entry under the label SCSITargetPropsDelete with a single
        // column, VHOSTHBA_ID from scsiTargetHbaDelete.
        Table deleteScsiTargetTbl = new Table("SCSITargetProps","SCSITargetPropsDelete");        	    
        deleteScsiTargetTbl.addColumn("VHOSTHBA_ID","scsiTargetHbaDelete");
        
        // Fourteen LUN columns; the update set keeps four of them, lunId, lunParentHostId,
        // lunOperationalState and lunStatusLastUpdatedTime, with unchanged keys.
        Table lunPropsTbl = new Table("LUNProps");        	    
        lunPropsTbl.addColumn("LUN_ID","lunId");
        lunPropsTbl.addColumn("VHOST_ID","lunParentHostId");
        lunPropsTbl.addColumn("LUN_UUID","lunUUID");
        lunPropsTbl.addColumn("CANONICAL_NAME","lunCanonicalName");
        lunPropsTbl.addColumn("LUN_DISPLAYNAME","lunDisplayName");
        lunPropsTbl.addColumn("LAST_UPDATED_TIME","lunStatusLastUpdatedTime");
        lunPropsTbl.addColumn("OPERATIONAL_STATE","lunOperationalState");
        lunPropsTbl.addColumn("LUN_INDEX","lunIndex");
        lunPropsTbl.addColumn("LUN_SERIALNUMBER","lunSerialNumber");
        lunPropsTbl.addColumn("SCSI_LEVEL","lunScsiLevel");
        lunPropsTbl.addColumn("LUN_MODEL","lunModel");
        lunPropsTbl.addColumn("LUN_VENDOR","lunVendor");
        lunPropsTbl.addColumn("CAPACITY_MB","lunCapacityMB");
        lunPropsTbl.addColumn("LUN_MULTIPATH_POLICYID","lunMultipathPolicyId");

        // Each path row ties a LUN, an adapter and a SCSI target together through multipathLunId,
        // multipathHbaId and multipathScsiTargetId; the update variant keeps only the LUN,
        // canonical name, state and time.
        Table lunMultipathTbl = new Table("LUNMultiPath");        	    
        lunMultipathTbl.addColumn("LUN_ID","multipathLunId");
        lunMultipathTbl.addColumn("HBA_ID","multipathHbaId");
        lunMultipathTbl.addColumn("SCSI_TARGETID","multipathScsiTargetId");
        lunMultipathTbl.addColumn("LUN_IDENTIFIER","multipathLunIdentifier");
        lunMultipathTbl.addColumn("CANONICAL_NAME","multipathCanonicalName");
        lunMultipathTbl.addColumn("LAST_UPDATED_TIME","multipathStateLastUpdatedTime");
        lunMultipathTbl.addColumn("PATH_STATUS","multipathState");
        lunMultipathTbl.addColumn("PREFERRED_PATH","multipathPreferredStatus");
        
        // COMPONENTID uses sensorComponentID, the same key HardwareSensor in the update set uses,
        // so a component and its sensors read one shared value.
        Table hardwareComponent = new Table("HardwareComponent");        	    
        hardwareComponent.addColumn("COMPONENTID","sensorComponentID");
        hardwareComponent.addColumn("COMPONENTTYPE","sensorComponentType");
        hardwareComponent.addColumn("COMPONENTNAME","sensorComponentName");
        hardwareComponent.addColumn("MOID","sensorMOID");
        
        // Only one column, MOID from vicAgentMoID.
        Table viCredentialMapTbl = new Table("VICredentialMap");        	    
        viCredentialMapTbl.addColumn("MOID","vicAgentMoID");
	    
        insertTableList.add(vhostPropsTabl);
        insertTableList.add(viEntityTable);
        insertTableList.add(viEntityMOMapTable);
        insertTableList.add(uplinkPropsTable);
        insertTableList.add(vswitchTable);
        insertTableList.add(vswitchNicTeamTbl);
        insertTableList.add(vportgroupTable);
        insertTableList.add(vportgroupNicTeamTbl);
        insertTableList.add(vmachineTable);
        insertTableList.add(vmachineMarkDeleteTable);
        insertTableList.add(datastorePropsTbl);
        insertTableList.add(vhostHBATbl);
        insertTableList.add(scsiTargetTbl);      
        insertTableList.add(deleteScsiTargetTbl);      
        insertTableList.add(lunPropsTbl);      
        insertTableList.add(lunMultipathTbl);      
        insertTableList.add(viCredentialMapTbl);
        insertTableList.add(hardwareComponent);
	 }        
     /**
      * Creates thirteen tables and appends all thirteen to updateTableList. The four built with
      * true as the second argument, VHostProps, VHostHBAdapterProps, LUNProps and LUNMultiPath,
      * are reduced forms of insert-set tables with the same keys. The six statistics tables call
      * registerForArchiving before their columns. As with the insert set, nothing clears the list
      * first.
      */
     protected void initUpdateTableList()
    {
    	Table vhostPropsTabl = new Table("VHostProps",true);	     
	    vhostPropsTabl.addColumn("VHOST_ID", "hostIdentifier");
	    vhostPropsTabl.addColumn("VHOST_STATUS", "hostStatus");
	    vhostPropsTabl.addColumn("LAST_SYSUPTIME","hostSysUpTime");
	    vhostPropsTabl.addColumn("LAST_UPDATED_TIME","hostLastUpdatedTime");
	    vhostPropsTabl.addColumn("MOR_ID", "hostMorId");
	    
	    // One row per CPU, keyed by vhostCpuId, with average, minimum and maximum usage
	    // percentages plus used and idle milliseconds; SERVER_TIME comes from hostServerCurrtime,
	    // separate from the collection time key.
	    Table vhostCpuStats = new Table("VHostCPUStats");        
	    vhostCpuStats.registerForArchiving();
	    vhostCpuStats.addColumn("COLLECTIONTIME","cpuStatsCollecttime");
	    vhostCpuStats.addColumn("SERVER_TIME","hostServerCurrtime");
	    vhostCpuStats.addColumn("CPU_ID","vhostCpuId");
	    vhostCpuStats.addColumn("AVG_CPUUSAGE_PERC","cpuUsageAvgPerc");
	    vhostCpuStats.addColumn("MIN_CPUUSAGE_PERC","cpuUsageMinPerc");
	    vhostCpuStats.addColumn("MAX_CPUUSAGE_PERC","cpuUsageMaxPerc");
	    vhostCpuStats.addColumn("CPU_USED_MILLISEC","cpuUsedMillisec");
	    vhostCpuStats.addColumn("CPU_IDLE_MILLISEC","cpuIdleMillisec");
	    
	    Table uplinkPropsTable = new Table("UplinkAdapterProps");	     
        uplinkPropsTable.verifyStaleEntries();
        uplinkPropsTable.addColumn("UPLINK_ID","uplinkId");
        uplinkPropsTable.addColumn("VHOST_ID","uplinkParentId");
        uplinkPropsTable.addColumn("UPLINK_STATUS","uplinkConnectStatus");
        uplinkPropsTable.addColumn("LAST_UPDATED_TIME","uplinkStatusUpdatedTime");
        uplinkPropsTable.addColumn("UPLINK_NAME","uplinkName");
        uplinkPropsTable.addColumn("UPLINK_MAC","uplinkMACAddress");
        uplinkPropsTable.addColumn("UPLINK_SPEED","uplinkSpeed");
        uplinkPropsTable.addColumn("FULL_DUPLEX","uplinkFullDuplex");
        uplinkPropsTable.addColumn("UPLINK_DRIVER","uplinkDriver");
	     
        // Identifies the uplink through vhostNetStatUplinkId rather than the uplinkId key used by
        // UplinkAdapterProps, and repeats the uplink status under its own key,
        // netStatsUplinkConnectStatus.
        Table vhostNetStats = new Table("VHostNetStats");        	    
        vhostNetStats.registerForArchiving();
        vhostNetStats.addColumn("VHOST_UPLINKID","vhostNetStatUplinkId");
        vhostNetStats.addColumn("COLLECTIONTIME","netStatsCollecttime");
        vhostNetStats.addColumn("UPLINK_STATUS","netStatsUplinkConnectStatus");
        vhostNetStats.addColumn("RX_TRAFFIC_KBPS","rxDataRate");
        vhostNetStats.addColumn("TX_TRAFFIC_KBPS","txDataRate");
        vhostNetStats.addColumn("LINK_SPEED","netStatLinkSpeed");
        vhostNetStats.addColumn("RX_NUM_PACKETS","rxNumPackets");
        vhostNetStats.addColumn("TX_NUM_PACKETS","txNumPackets");
        
	    // Twenty-two columns, all read from hostStat-prefixed keys, including status, power state
	    // and connection state. These are kept apart from hostStatus and the other VHostProps
	    // keys, so the two tables can take different values for the same property.
	    Table vhostStatsTabl = new Table("VHostStats");        
	    vhostStatsTabl.registerForArchiving();
	    vhostStatsTabl.addColumn("VHOST_ID","hostStatVHostId");
	    vhostStatsTabl.addColumn("COLLECTIONTIME","hostStatCollectiontime");
	    vhostStatsTabl.addColumn("CPU_RESERVED_CAPACITY","hostStatCpuCapacity");
	    vhostStatsTabl.addColumn("AVG_CPUUSAGE_MHZ","hostStatAvgCpuUsageMhz");
	    vhostStatsTabl.addColumn("AVG_CPUUSAGE_PERC","hostStatCpuUsagePerc");
	    vhostStatsTabl.addColumn("MEM_UTILPERC","hostStatMemUtilPerc");
	    vhostStatsTabl.addColumn("MEM_USEDKB","hostStatMemUsedKB");
	    vhostStatsTabl.addColumn("MEM_CAPACITYMB","hostStatMemCapacityMB");
	    vhostStatsTabl.addColumn("MEM_ACTIVEKB","hostStatMemActiveKB");
	    vhostStatsTabl.addColumn("MEM_OVERHEADKB","hostStatMemOverhead");
	    vhostStatsTabl.addColumn("MEM_RESERVED_CAPACITY","hostStatMemReserved");
	    vhostStatsTabl.addColumn("MEM_SHAREDKB","hostStatMemShared");
	    vhostStatsTabl.addColumn("MEM_SHARED_COMMONKB","hostStatMemSharedCommon");
	    vhostStatsTabl.addColumn("MEM_SWAPIN","hostStatMemSwapin");
	    vhostStatsTabl.addColumn("MEM_SWAPOUT","hostStatMemSwapout");
	    vhostStatsTabl.addColumn("MEM_SWAPUSEDKB","hostStatMemSwapUsed");
	    vhostStatsTabl.addColumn("TOTAL_NUM_VM","hostStatTotalNumVM");
	    vhostStatsTabl.addColumn("NET_USAGE_KBPS","hostStatNetUsage");
	    vhostStatsTabl.addColumn("DISK_USAGE_KBPS","hostStatDiskUsage");
	    vhostStatsTabl.addColumn("VHOST_STATUS", "hostStatStatus");
	    vhostStatsTabl.addColumn("POWER_STATE", "hostStatPowerState");
	    vhostStatsTabl.addColumn("CONNECTION_STATUS","hostStatConnectionState");
	    
	    
	    Table vhostHBATbl = new Table("VHostHBAdapterProps",true);        	    
        vhostHBATbl.addColumn("VHOSTHBA_ID","hbaId");
        vhostHBATbl.addColumn("LAST_UPDATED_TIME","hbaStatusLastUpdatedTime");
        vhostHBATbl.addColumn("VHOSTHBA_STATUS","hbaStatus");

        Table lunPropsTbl = new Table("LUNProps",true);        	    
        lunPropsTbl.addColumn("LUN_ID","lunId");
        lunPropsTbl.addColumn("VHOST_ID","lunParentHostId");
        lunPropsTbl.addColumn("OPERATIONAL_STATE","lunOperationalState");
        lunPropsTbl.addColumn("LAST_UPDATED_TIME","lunStatusLastUpdatedTime");

        Table lunMultipathTbl = new Table("LUNMultiPath",true);        	    
        lunMultipathTbl.addColumn("LUN_ID","multipathLunId");
        lunMultipathTbl.addColumn("CANONICAL_NAME","multipathCanonicalName");
        lunMultipathTbl.addColumn("PATH_STATUS","multipathState");
        lunMultipathTbl.addColumn("LAST_UPDATED_TIME","multipathStateLastUpdatedTime");
        
        // Keyed by vhostDiskStatsId and holds both per-interval latency and traffic figures and
        // cumulative counts of reads, writes, bus resets and aborts.
        Table vhostDiskStatsTabl = new Table("VHostDiskStats");        
	    vhostDiskStatsTabl.registerForArchiving();
	    vhostDiskStatsTabl.addColumn("VHOSTDISK_ID","vhostDiskStatsId");
	    vhostDiskStatsTabl.addColumn("COLLECTIONTIME","vhostDiskStatsCollectiontime");
	    vhostDiskStatsTabl.addColumn("DEVICE_READ_LATENCY","vhostDiskReadLatency");
	    vhostDiskStatsTabl.addColumn("DEVICE_WRITE_LATENCY","vhostDiskWriteLatency");
	    vhostDiskStatsTabl.addColumn("READ_TRAFFIC_KBPS","vhostDiskReadTraffic");
	    vhostDiskStatsTabl.addColumn("WRITE_TRAFFIC_KBPS","vhostDiskWriteTraffic");
	    vhostDiskStatsTabl.addColumn("NO_OF_READS","vhostDiskNumRead");
	    vhostDiskStatsTabl.addColumn("NO_OF_WRITES","vhostDiskNumWrite");
	    vhostDiskStatsTabl.addColumn("NO_OF_BUSRESET","vhostDiskNumBusReset");
	    vhostDiskStatsTabl.addColumn("NO_OF_ABORTS","vhostDiskNumAbort");
	    vhostDiskStatsTabl.addColumn("TOTAL_READ_LATENCY","vhostDiskTotalReadLatency");
	    vhostDiskStatsTabl.addColumn("TOTAL_WRITE_LATENCY","vhostDiskTotalWriteLatency");
	    
	    // VDATASTORE_ID comes from hostdsStatsId, not from the _delete key the insert-set
	    // VDatastoreProps uses.
	    Table hostDatastoreStats = new Table("VHostDatastoreStats");        	    
        hostDatastoreStats.registerForArchiving();
        hostDatastoreStats.addColumn("VDATASTORE_ID","hostdsStatsId");
        hostDatastoreStats.addColumn("COLLECTIONTIME","hostdsStatsCollectiontime");
        hostDatastoreStats.addColumn("READ_KBPS","hostdsStatsRead");
        hostDatastoreStats.addColumn("WRITE_KBPS","hostdsStatsWrite");
        hostDatastoreStats.addColumn("NUM_READ","hostdsStatsNumRead");
        hostDatastoreStats.addColumn("NUM_WRITE","hostdsStatsNumWrite");
        hostDatastoreStats.addColumn("READ_LATENCY","hostdsStatsReadLatency");
        hostDatastoreStats.addColumn("WRITE_LATENCY","hostdsStatsWriteLatency");
        hostDatastoreStats.addColumn("NORMALIZED_LATENCY","hostdsStatsNorLatency");
        hostDatastoreStats.addColumn("AGG_IO_OPERS","hostdsStatsAggIoOpers");
        
        // Unlike the statistics tables, this table and HardwareParameter are not registered for
        // archiving; CATEGORYID shares the sensorCategoryID key with HardwareParameter.
        Table hardwareSensor = new Table("HardwareSensor");        	    
        hardwareSensor.addColumn("COMPONENTID","sensorComponentID");
        hardwareSensor.addColumn("CATEGORYID","sensorCategoryID");
        hardwareSensor.addColumn("SENSORNAME","sensorName");
        hardwareSensor.addColumn("SENSORSTATUS","sensorStatus");
        
        // Built after HardwareSensor but appended before it, so HardwareParameter precedes
        // HardwareSensor in updateTableList.
        Table hardwareParameter = new Table("HardwareParameter");        	    
        hardwareParameter.addColumn("CATEGORYID","sensorCategoryID");
        hardwareParameter.addColumn("PARAMETERNAME","sensorParameterName");
        hardwareParameter.addColumn("UNITS","sensorUnits");
        
        // One value per sensor, parameter and collection time, with the time taken from
        // sensorTimeStamp.
        Table hardwareSensorStatistics = new Table("HardwareSensorStatistics");        	    
        hardwareSensorStatistics.registerForArchiving();
        hardwareSensorStatistics.addColumn("SENSORID","sensorID");
        hardwareSensorStatistics.addColumn("PARAMETERID","sensorParameterID");
        hardwareSensorStatistics.addColumn("COLLECTIONTIME","sensorTimeStamp");
        hardwareSensorStatistics.addColumn("VALUE","sensorValue");
	    
        updateTableList.add(vhostPropsTabl);
        updateTableList.add(vhostCpuStats);          
        updateTableList.add(uplinkPropsTable);
        updateTableList.add(vhostNetStats);
        updateTableList.add(vhostStatsTabl);
        updateTableList.add(vhostHBATbl);
        updateTableList.add(lunPropsTbl);
        updateTableList.add(lunMultipathTbl);
	    updateTableList.add(vhostDiskStatsTabl);
	    updateTableList.add(hostDatastoreStats);
	    updateTableList.add(hardwareParameter);
        updateTableList.add(hardwareSensor);
	    updateTableList.add(hardwareSensorStatistics);
	 
	 }
    
 	/**
 	 * Returns the same literal for every instance regardless of the constructor used.
 	 */
 	public String getEntityType()
    {
		return "HostSystem";
    }

  	/**
  	 * A fixed key string naming the entry where this entity's name is looked up.
  	 */
  	protected String getEntityNameKey()
    {
    	return "hostsystem.name";
    }
  	
	/**
	 * Reads the static field, so every instance returns 3 unless that field is reassigned.
	 */
	public int getHierarchyLevel()
    {
		return hierarchyLevel;
    }
	
	/**
	 * Returns null for every instance, so any caller using the group key must handle null.
	 */
	public String getGroupKeyName()
    {
		return null;
    }
    
	
}
