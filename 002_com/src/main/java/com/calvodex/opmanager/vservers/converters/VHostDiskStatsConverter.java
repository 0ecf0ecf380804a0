/*
 * Collects per-disk statistics for one ESX host. getUpdateValues resolves the host id, then
 * handles each instance of the disk read-count counter in turn. For each one it finds the LUN id,
 * uses that to obtain the host disk id, and keeps the instance only when both lookups succeed. Ten
 * disk counters are then read for the kept instances. They are stored in dataMap with the ids,
 * collection times and instance names as parallel lists.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.LUNIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostDiskIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostDiskStatsConverter extends AbstractDataProvider {

    public VHostDiskStatsConverter() {
        // The read-count counter is the primary key; its instance names, used as LUN canonical
        // names, drive the loop.
        primaryPropKey = "disk.numberRead.summation";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        // Host id resolution matches the other host converters: the device property first,
        // otherwise the stored host record found by the HostSystem unique key.
        Long hostId = (Long) super.getDeviceProp("VHOST_ID");
        if (hostId == null) {
            Map hostRawProp = super.getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = super.getDeviceDBPropMap(hostKey);
            if (hostId == null) {
                if (hostDBProp.containsKey("VHOST_ID")) {
                    hostId = (Long) hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }
            if (hostId == null) {
                // An empty map is returned when no id is found, since both id lookups below are
                // keyed by the host id.
                OpManagerLogger.printErr(1, "[vimonitor.exception] VHostDiskStatsConverter.getUpdateValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey, null);
                return Collections.EMPTY_MAP;
            }
        }

        //checking updation of disk.numberRead.summation
        List<String> diskInstanceList = super.getDevicePropInstance("disk.numberRead.summation");
        // No instances of the primary counter means no disk data in this collection.
        if (diskInstanceList == null) {
            return Collections.EMPTY_MAP;
        }

        DefaultIdProvider vhostDiskIdProv = VHostDiskIdProvider.getInstance();
        DefaultIdProvider lunIdProv = LUNIdProvider.getInstance();

        Map hbaCriteriaMap = new HashMap(5);
        Map lunCriteriaMap = new HashMap(5);
        hbaCriteriaMap.put("vhost_id", hostId + "");

        List collectiontimeList = new ArrayList(15);
        List vhostDiskIdList = new ArrayList(15);
        List filteredInstanceList = new ArrayList(15);
        Timestamp collectionTime  = (Timestamp) super.getDeviceProp("hostsystem.collectiontime");

        // canonicalNameList receives the same names as filteredInstanceList and is stored under
        // its own key as the disk instance names.
        List canonicalNameList = new ArrayList();
        for (String diskInstanceStr : diskInstanceList) {
            // lunCriteriaMap is reused across passes; its two keys are overwritten each time.
            lunCriteriaMap.put("vhost_id", hostId+"");
            lunCriteriaMap.put("canonical_name", diskInstanceStr);
            // getIdIfExist looks up the LUN. A result of -1 marks a LUN that is not yet stored,
            // and that disk is logged and skipped.
            long lunId = lunIdProv.getIdIfExist(lunCriteriaMap);
            if (lunId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] New lun added. could not collect data till discovering it in OpManager : lun name : "+diskInstanceStr+" : host id : "+hostId);
                continue;
            }
            // A fresh criteria map is built for each disk. It carries the host id, the LUN id
            // found above and the name, all as strings, into the disk id lookup.
            Map criteriaMap = new HashMap(5);
            criteriaMap.put("vhost_id", hostId+"");
            criteriaMap.put("lun_id", lunId+"");
            criteriaMap.put("canonical_name", diskInstanceStr);
            // getId is called with true here; a -1 result skips the disk in the same way a missing
            // LUN does.
            long vmdiskId = vhostDiskIdProv.getId(criteriaMap, true);
            if (vmdiskId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] vmdiskId could not be found. diskcriteriaMap :: "+criteriaMap);
                continue;
            }
            // The four lists are appended together so that each index names one disk, and all rows
            // share the host collection time.
            collectiontimeList.add(collectionTime);
            vhostDiskIdList.add(new Long(vmdiskId));
            filteredInstanceList.add(diskInstanceStr);
            canonicalNameList.add(diskInstanceStr);
        }

        // Counters are fetched only for the kept names, in the same order as the id list.
        List devReadLatencyList = super.getDeviceProp("disk.deviceReadLatency.average", filteredInstanceList);
        List devWriteLatencyList = super.getDeviceProp("disk.deviceWriteLatency.average", filteredInstanceList);
        List diskReadRateList = super.getDeviceProp("disk.read.average", filteredInstanceList);
        List diskWriteRateList = super.getDeviceProp("disk.write.average", filteredInstanceList);
        List numReadList = super.getDeviceProp("disk.numberRead.summation", filteredInstanceList);
        List numWriteList = super.getDeviceProp("disk.numberWrite.summation", filteredInstanceList);
        List numBusResetList = super.getDeviceProp("disk.busResets.summation", filteredInstanceList);
        List numCmdAbortedList = super.getDeviceProp("disk.commandsAborted.summation", filteredInstanceList);
        List totalReadLatencyList = super.getDeviceProp("disk.totalReadLatency.average", filteredInstanceList);
        List totalWriteLatencyList = super.getDeviceProp("disk.totalWriteLatency.average", filteredInstanceList);

        dataMap.put("vhostDiskStatsCollectiontime", collectiontimeList);
        dataMap.put("vhostDiskStatsId", vhostDiskIdList);
        dataMap.put("vhostDiskReadLatency", devReadLatencyList);
        dataMap.put("vhostDiskWriteLatency", devWriteLatencyList);
        dataMap.put("vhostDiskReadTraffic", diskReadRateList);
        dataMap.put("vhostDiskWriteTraffic", diskWriteRateList);
        dataMap.put("vhostDiskNumRead", numReadList);
        dataMap.put("vhostDiskNumWrite", numWriteList);
        dataMap.put("vhostDiskNumBusReset", numBusResetList);
        dataMap.put("vhostDiskNumAbort", numCmdAbortedList);
        dataMap.put("vhostDiskTotalReadLatency", totalReadLatencyList);
        dataMap.put("vhostDiskTotalWriteLatency", totalWriteLatencyList);

        // Instance names go under a separate key alongside the statistics lists.
        dataMap.put("diskInstanceName", canonicalNameList);

        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }
}
