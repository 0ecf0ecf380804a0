/*
 * Converts one virtual machine's per-disk samples into parallel column lists for storage.
 * getUpdateValues resolves the VM and host ids, with a database fallback keyed by the VM's unique
 * key. It then treats each disk instance of disk.numberRead.summation as a canonical name, which
 * must match a LUN already known for the host. Only then is a VM-disk id obtained for the VM, LUN
 * and name. Five disk metrics are fetched for the accepted instances only and stored in dataMap
 * beside the ids and a repeated collection timestamp.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.LUNIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMDiskIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMDiskStatsConverter extends AbstractDataProvider {

    public VMDiskStatsConverter() {
        this.primaryPropKey = "disk.numberRead.summation";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        Long vmId = (Long) getDeviceProp("VM_ID");
        Long vhostId = (Long) getDeviceProp("VHOST_ID");
        // Both ids are required: vhostId scopes the LUN lookup and vmId keys the VM-disk id. Each
        // missing one is filled separately from the database row.
        if(vmId == null || vhostId == null){
            Map vmRawProp = getDeviceProp();
            String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
            Map vmtDBProp = getDeviceDBPropMap(vmKey);
            if(vmId == null && vmtDBProp.containsKey("ENTITY_ID")){
                vmId = (Long) vmtDBProp.get("ENTITY_ID");
                vmRawProp.put("VM_ID", vmId);
            }
            if(vhostId == null && vmtDBProp.containsKey("VHOST_ID")){
                vhostId = (Long) vmtDBProp.get("VHOST_ID");
                vmRawProp.put("VHOST_ID", vhostId);
            }
            if(vmId == null || vhostId == null) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] VMDiskStatsConverter.getUpdateValues invalid vmId or vhostId for key : " + vmKey +" : " + vmtDBProp);
                return Collections.EMPTY_MAP;
            }
        }
        List<String> diskInstanceList =  getDevicePropInstance("disk.numberRead.summation");
        // With no instance list for the read counter there are no disks to report, so an immutable
        // empty map is returned.
        if(diskInstanceList == null) {
            return Collections.EMPTY_MAP;
        }
        DefaultIdProvider vmdiskIdProv = VMDiskIdProvider.getInstance();
        DefaultIdProvider lunIdProv = LUNIdProvider.getInstance();
        List collectiontimeList = new ArrayList(15);
        List vmdiskIdList = new ArrayList(15);
        Timestamp collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        List filteredInstanceList = new ArrayList(10);
        Map vmCriteriaMap = new HashMap(2);
        Map lunCriteriaMap = new HashMap(5);
        for(String diskInstanceStr: diskInstanceList) {
            lunCriteriaMap.put("vhost_id", vhostId + "");
            lunCriteriaMap.put("canonical_name", diskInstanceStr);
            // getIdIfExist does not create a LUN. A result of -1 means the host has not discovered
            // it yet, so this disk is logged and skipped.
            long lunId = lunIdProv.getIdIfExist(lunCriteriaMap);
            if(lunId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] New lun found. could not collect data till host rediscovery in OpManager : Prop : " + lunCriteriaMap);
                continue;
            }
            // Both criteria maps are reused each iteration, and every key is overwritten, so no
            // value carries over from the previous disk.
            vmCriteriaMap.put("vm_id", vmId + "");
            vmCriteriaMap.put("lun_id", lunId + "");
            vmCriteriaMap.put("canonical_name", diskInstanceStr);
            long vmdiskId  = vmdiskIdProv.getId(vmCriteriaMap, true);
            // The three lists grow together, so index i in each refers to the same accepted disk.
            collectiontimeList.add(collectionTime);
            vmdiskIdList.add(new Long(vmdiskId));
            filteredInstanceList.add(diskInstanceStr);
        }
        // Metrics are requested for filteredInstanceList rather than diskInstanceList. A disk
        // skipped for an unknown LUN therefore contributes no values, and the lists stay aligned
        // with vmdiskIdList.
        List diskReadRateList = getDeviceProp("disk.read.average" , filteredInstanceList);
        List diskWriteRateList = getDeviceProp("disk.write.average" , filteredInstanceList);
        List numReadList =  getDeviceProp("disk.numberRead.summation" , filteredInstanceList);
        List numWriteList =  getDeviceProp("disk.numberWrite.summation" , filteredInstanceList);
        List busResetList =  getDeviceProp("disk.busResets.summation" , filteredInstanceList);
        dataMap.put("vmDiskCollectiontime", collectiontimeList);
        dataMap.put("vmDiskStatsId", vmdiskIdList);
        dataMap.put("vmDiskReadRate", diskReadRateList);
        dataMap.put("vmDiskWriteRate", diskWriteRateList);
        dataMap.put("vmDiskNumRead", numReadList);
        dataMap.put("vmDiskNumWrite", numWriteList);
        dataMap.put("vmDiskNumBusReset", busResetList);
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }

}
