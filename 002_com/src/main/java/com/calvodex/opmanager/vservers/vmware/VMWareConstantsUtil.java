/*
 * Translates vSphere property values such as status colours or power states into the integer codes
 * of VMWareConstants, and stringified codes into display names, through fixed lookup tables. Each
 * table is registered under a property key that mostly follows the lowercased-type prefix form
 * built in VMWareAPIUtil, such as hostsystem.overallStatus. getValue picks the table by that key
 * and then the code by the raw value.
 */
package com.calvodex.opmanager.vservers.vmware;

import java.util.HashMap;
import java.util.Map;

public class VMWareConstantsUtil implements VMWareConstants{

    /**
     * Maps each property key to its value table; filled only during class initialization and only
     * read afterwards by getValue.
     */
    private static Map<String,Map> dataMap = new HashMap<String,Map>(40);

    static{

        // Keys are compared exactly and case-sensitively, so green maps to VHOST_OK, which is 0,
        // while Green finds nothing; the int codes are autoboxed to Integer.
        Map hostOverallStatus = new HashMap(5);
        hostOverallStatus.put("green", VHOST_OK);
        hostOverallStatus.put("yellow", VHOST_WARNING);
        hostOverallStatus.put("red", VHOST_CRITICAL);
        hostOverallStatus.put("gray",  VHOST_STATUS_UNKNOWN);

        Map hostConnectionState = new HashMap(5);
        hostConnectionState.put("connected", VHOST_CONNECTED);
        hostConnectionState.put("disconnected", VHOST_DISCONNECTED);
        hostConnectionState.put("notresponding", VHOST_NOTRESPONDING);

        Map hostPowerState = new HashMap(5);
        hostPowerState.put("poweredOn", VHOST_POWERED_ON);
        hostPowerState.put("poweredOff", VHOST_POWERED_OFF);
        hostPowerState.put("standBy", VHOST_POWERED_STANDBY);
        hostPowerState.put("unknown", VHOST_POWERED_UNKNOWN);

        Map vmConnectionState = new HashMap(5);
        vmConnectionState.put("connected", VM_CONNECTED);
        vmConnectionState.put("disconnected", VM_DISCONNECTED);
        vmConnectionState.put("inaccessible", VM_INACCESSIBLE);
        vmConnectionState.put("invalid", VM_INVALID);
        vmConnectionState.put("orphaned", VM_ORPHANED);

        Map vmPowerState = new HashMap(5);
        vmPowerState.put("poweredOff", VM_POWEREDOFF);
        vmPowerState.put("poweredOn",  VM_POWEREDON);
        vmPowerState.put("suspended", VM_SUSPENDED);

        Map vmOSType = new HashMap(5);
        vmOSType.put("other", VM_OS_OTHER);
        vmOSType.put("unknown", VM_OS_UNKNOWN);
        vmOSType.put("windows", VM_OS_WINDOWS);
        vmOSType.put("linux", VM_OS_LINUX);

        Map vResourceShare = new HashMap(4);
        vResourceShare.put("custom", VRES_SHARE_CUSTOM);
        vResourceShare.put("high", VRES_SHARE_HIGH);
        vResourceShare.put("low", VRES_SHARE_LOW);
        vResourceShare.put("normal", VRES_SHARE_NORMAL);

        // Unlike the other code tables, these values are Long because the LUN constants are
        // declared as Long; error maps to LUN_OFFLINE.
        Map lunStatus = new HashMap(4);
        lunStatus.put("ok", LUN_OK);
        lunStatus.put("degraded", LUN_DEGRADED);
        lunStatus.put("error", LUN_OFFLINE);
        lunStatus.put("lostCommunication", LUN_LOSTCOMMUNICATION);
        lunStatus.put("unknownState", LUN_UNKNOWNSTATE);

        // Short policy names and the VMW_PSP_ forms map to the same three codes, so both rr and
        // VMW_PSP_RR give MULTIPATH_ROUND_ROBIN_POLICY.
        Map multipathPolicy = new HashMap(5);
        multipathPolicy.put("fixed", MULTIPATH_FIXED_POLICY);
        multipathPolicy.put("rr", MULTIPATH_ROUND_ROBIN_POLICY);
        multipathPolicy.put("mru", MOST_RECENTLY_USED_POLICY);
        multipathPolicy.put("VMW_PSP_FIXED", MULTIPATH_FIXED_POLICY);
        multipathPolicy.put("VMW_PSP_RR", MULTIPATH_ROUND_ROBIN_POLICY);
        multipathPolicy.put("VMW_PSP_MRU", MOST_RECENTLY_USED_POLICY);

        Map multipathState = new HashMap(5);
        multipathState.put("active", LUNPATH_ACTIVE);
        multipathState.put("dead", LUNPATH_DEAD);
        multipathState.put("disabled", LUNPATH_DISABLED);
        multipathState.put("standby", LUNPATH_STANBDY);
        multipathState.put("unknown", LUNPATH_UNKNOWN);

        Map datastoreFilesystem = new HashMap(5);
        datastoreFilesystem.put("vmfs", DATASTORE_VMFS);
        datastoreFilesystem.put("nfs", DATASTORE_NFS);
        datastoreFilesystem.put("cifs", DATASTORE_CIFS);

        Map vmOverallStatus = new HashMap(5);
        vmOverallStatus.put("green", VM_OK);
        vmOverallStatus.put("yellow", VM_WARNING);
        vmOverallStatus.put("red", VM_CRITICAL);
        vmOverallStatus.put("grey",  VM_STATUS_UNKNOWN);

        Map vmRunningState = new HashMap(5);
        vmRunningState.put("running", VM_RUNNING);
        vmRunningState.put("shuttingdown", VM_SHUTTINGDOWN);
        vmRunningState.put("resetting", VM_RESETTING);
		vmRunningState.put("standby", VM_STANDBY);
        vmRunningState.put("notrunning", VM_NOTRUNNING);
        vmRunningState.put("unknown", VM_UNKNOWN);

        Map vmHeartBeatStatus = new HashMap(5);
        // Grey maps to VM_TOOLS_NOTINSTALLED, so a grey heartbeat reads as tools not installed
        // rather than as an unknown state.
        vmHeartBeatStatus.put("grey", VM_TOOLS_NOTINSTALLED);
        vmHeartBeatStatus.put("red", VM_HB_CRITICAL);
        vmHeartBeatStatus.put("yellow", VM_HB_WARNING);
        vmHeartBeatStatus.put("green", VM_HB_NORMAL);

        Map hbaOperationalStatus = new HashMap(5);
        hbaOperationalStatus.put("online", HBA_ONLINE);
        hbaOperationalStatus.put("offline", HBA_OFFLINE);
        hbaOperationalStatus.put("fault", HBA_FAULT);
        hbaOperationalStatus.put("unknown", HBA_STATUS_UNKNOWN);
        hbaOperationalStatus.put("unbound", HBA_STATUS_UNBOUND);

        // These registration keys are what callers pass to getValue; a table not registered here
        // cannot be reached.
        dataMap.put("hostsystem.overallStatus", hostOverallStatus);
        dataMap.put("hostsystem.runtime.connectionState", hostConnectionState);
        dataMap.put("hostsystem.runtime.powerState", hostPowerState);
        dataMap.put("virtualmachine.summary.runtime.connectionState", vmConnectionState);
        dataMap.put("virtualmachine.summary.runtime.powerState", vmPowerState);
        dataMap.put("virtualmachine.ostype", vmOSType);
        dataMap.put("vresShareAllocation", vResourceShare);
        dataMap.put("scsiLun.operationalState", lunStatus);
        dataMap.put("scsiLun.multipathPolicy", multipathPolicy);
        dataMap.put("scsiLun.multipathSate", multipathState);
        dataMap.put("datastore.fileSystem", datastoreFilesystem);
        dataMap.put("virtualmachine.overallStatus", vmOverallStatus);
        dataMap.put("virtualmachine.guest.guestState", vmRunningState);
        dataMap.put("virtualmachine.guestHeartbeatStatus", vmHeartBeatStatus);
        dataMap.put("hostbusadapter.status", hbaOperationalStatus);

        //HBA INTERFACE TYPES
        Map hbatypes = new HashMap(5);
        // These two tables go from a code to a display name, and their keys are Strings: a lookup
        // with "2" under hostbusadapter.types returns INTERNET_SCSI_HBA_DISPNAME, while the
        // Integer 2 finds no entry and gives null.
        hbatypes.put("0",BLOCK_HBA_DISPNAME);
        hbatypes.put("1",FIBRE_CHANNEL_HBA_DISPNAME);
        hbatypes.put("2",INTERNET_SCSI_HBA_DISPNAME);
        hbatypes.put("3",PARALLEL_SCSI_HBA_DISPNAME);
        dataMap.put("hostbusadapter.types",hbatypes);

        //HBA OPERSTATUS DISPNAMES
        Map hbaOperStatusDispnames = new HashMap(5);
        hbaOperStatusDispnames.put("0",HBA_ONLINE_DISPNAME);
        hbaOperStatusDispnames.put("1",HBA_OFFLINE_DISPNAME);
        hbaOperStatusDispnames.put("2",HBA_FAULT_DISPNAME);
        hbaOperStatusDispnames.put("3",HBA_STATUS_UNKNOWN_DISPNAME);
        hbaOperStatusDispnames.put("4",HBA_UNBOUND_DISPNAME);

        dataMap.put("hostbusadapter.status.dispnames",hbaOperStatusDispnames);
    }

    
    /**
     * Looks up the table for key, then the entry for val;
     * virtualmachine.summary.runtime.powerState with suspended gives VM_SUSPENDED, which is 2. An
     * unknown val returns null, while a key with no registered table makes valMap null and the
     * call throws NullPointerException.
     */
    public static Object getValue(String key, Object val){
        Map valMap = dataMap.get(key);
        return valMap.get(val);
    }
}
