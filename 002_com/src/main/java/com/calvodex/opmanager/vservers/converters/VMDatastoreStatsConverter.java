/*
 * Converts one virtual machine's per-datastore I/O samples into parallel column lists.
 * getUpdateValues first secures the VM and host ids, falling back to the database record for the
 * VM's unique key. It then maps each datastore instance of datastore.read.average to an existing
 * stats id; instances without one are logged and skipped. Six read/write metrics are fetched only
 * for the kept instances. As a result, every list in dataMap has one entry per kept datastore,
 * alongside the repeated VM id and collection time.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMDatastoreStatsIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMDatastoreStatsConverter extends AbstractDataProvider {

    public VMDatastoreStatsConverter() {
        this.primaryPropKey = "datastore.read.average";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        Long vmId = (Long) getDeviceProp("VM_ID");
        Long vhostId = (Long) getDeviceProp("VHOST_ID");
        // Each missing id is filled independently from the database row and written back into the
        // raw properties. If either id is still missing, the whole call yields an immutable empty
        // map.
        if(vmId == null || vhostId == null){
            Map vmRawProp =  getDeviceProp();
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
                OpManagerLogger.printErr(1, "[vimonitor.exception] VMDatastoreStatsConverter.getUpdateValues invalid vmId or vhostId for key : " + vmKey +" : " + vmtDBProp, null);
                return Collections.EMPTY_MAP;
            }
        }
        List<String> datastoreInstanceList =  getDevicePropInstance("datastore.read.average");
        // A host id of -1 is treated the same as having no instances: nothing is collected.
        if(datastoreInstanceList == null || vhostId == -1) {
            return Collections.EMPTY_MAP;
        }
        Map dsCriteriaMap = new HashMap(5);
        List collectiontimeList = new ArrayList(15);
        List vmIDList = new ArrayList(15);
        List vmDatastoreIdList = new ArrayList(15);
        Timestamp collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        List filteredInstanceList = new ArrayList(10);
        for(String datastoreInstanceStr: datastoreInstanceList){
            dsCriteriaMap.put("vm_id", vmId+"");
            dsCriteriaMap.put("datastore_uuid", datastoreInstanceStr);
            // The instance string serves as the datastore_uuid criterion. A result of -1 means the
            // datastore is not known yet, so its samples are dropped until it is discovered.
            long datastoreId = VMDatastoreStatsIdProvider.getInstance().getId(dsCriteriaMap);
            if(datastoreId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.error] New datastore added. could not collect data till discovering it in OpManager : datastore name : " + datastoreInstanceStr + " : host id : " + vhostId);
                continue;
            }
            // These four lists grow together, so index i in each refers to the same accepted
            // datastore.
            vmIDList.add(vmId);
            collectiontimeList.add(collectionTime);
            vmDatastoreIdList.add(new Long(datastoreId));
            filteredInstanceList.add(datastoreInstanceStr);
        }
        // Passing filteredInstanceList keeps every metric list aligned with vmDatastoreIdList. An
        // instance skipped above is absent from all of them.
        List dsReadList = getDeviceProp("datastore.read.average" , filteredInstanceList);
        List dsWriteList = getDeviceProp("datastore.write.average" , filteredInstanceList);
        List dsNumReadList = getDeviceProp("datastore.numberReadAveraged.average" , filteredInstanceList);
        List dsNumWriteList = getDeviceProp("datastore.numberWriteAveraged.average" , filteredInstanceList);
        List dsReadLatencyList = getDeviceProp("datastore.totalReadLatency.average" , filteredInstanceList);
        List dsWriteLatencyList = getDeviceProp("datastore.totalWriteLatency.average" , filteredInstanceList);
        dataMap.put("vmdsStatsCollectiontime", collectiontimeList);
        dataMap.put("vmId",vmIDList);
        dataMap.put("vmdsStatsId", vmDatastoreIdList);
        dataMap.put("vmdsStatsRead", dsReadList);
        dataMap.put("vmdsStatsWrite", dsWriteList);
        dataMap.put("vmdsStatsNumRead", dsNumReadList);
        dataMap.put("vmdsStatsNumWrite", dsNumWriteList);
        dataMap.put("vmdsStatsReadLatency", dsReadLatencyList);
        dataMap.put("vmdsStatsWriteLatency", dsWriteLatencyList);
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
