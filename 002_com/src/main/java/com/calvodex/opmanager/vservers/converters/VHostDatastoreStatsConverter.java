/*
 * Builds per-datastore I/O statistics for one ESX host from the collected performance counters.
 * getUpdateValues first resolves the host id. It then turns each datastore instance of the read
 * counter into a datastore id and drops any instance without one. Eight counters are fetched for
 * the remaining instances and placed in dataMap as lists that line up by index. The primary key
 * set in the constructor is the same counter whose instances drive the loop.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostDatastoreIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostDatastoreStatsConverter extends AbstractDataProvider {

    public VHostDatastoreStatsConverter() {
        // The read-average counter is the primary key, and its instances are also the datastores
        // walked in getUpdateValues.
        primaryPropKey = "datastore.read.average";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        // The host id comes from the device properties first; only when it is absent is it looked
        // up in the stored host record, using the HostSystem unique key.
        Long hostId = (Long) super.getDeviceProp("VHOST_ID");
        if (hostId == null) {
            Map hostRawProp = super.getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = super.getDeviceDBPropMap(hostKey);
            if (hostId == null) {
                if (hostDBProp.containsKey("VHOST_ID")) {
                    hostId = (Long) hostDBProp.get("VHOST_ID");
                    // The looked-up id is written back into the raw host property map returned by
                    // getDeviceProp().
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VHostDatastoreStatsConverter.getUpdateValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey, null);
                // Without a host id no datastore id can be resolved, so nothing is returned for
                // this collection.
                return Collections.EMPTY_MAP;
            }
        }

        Timestamp collectionTime = (Timestamp) super.getDeviceProp("hostsystem.collectiontime");
        //checking updation of datastore.read.average
        List<String> datastoreInstanceList = super.getDevicePropInstance("datastore.read.average");
        // No read-average instances means no datastore data in this collection, so an empty map is
        // returned and dataMap is not touched.
        if (datastoreInstanceList == null) {
            return Collections.EMPTY_MAP;
        }
        // One criteria map is reused for every instance; both keys are overwritten on each pass,
        // so no value carries over from the previous datastore.
        Map dsCriteriaMap = new HashMap(5);
        List collectiontimeList = new ArrayList(15);
        List vhostDatastoreIdList = new ArrayList(15);
        List filteredInstanceList = new ArrayList(15);
        for (String datastoreInstanceStr : datastoreInstanceList) {
            //fetching id for each kind of instance
            dsCriteriaMap.put("vhost_id", hostId + "");
            dsCriteriaMap.put("datastore_uuid", datastoreInstanceStr);

            long datastoreId = VHostDatastoreIdProvider.getInstance().getId(dsCriteriaMap);
            // A datastore with no stored id (-1) is skipped, so it gets no row until it is known.
            if (datastoreId == -1) {
                OpManagerLogger.printErr(1, "[vimonitor.error] New datastore added. could not collect data till discovering it in OpManager : datastore name : "+datastoreInstanceStr+" : host id : "+hostId, null);
                continue;
            }

            // These three lists grow together, so index i in each refers to the same datastore;
            // every row carries the same host collection time.
            collectiontimeList.add(collectionTime);
            vhostDatastoreIdList.add(new Long(datastoreId));
            filteredInstanceList.add(datastoreInstanceStr);
        }

        // Counters are read only for the filtered instances, the same list and order used to build
        // the id list.
        List dsReadList = super.getDeviceProp("datastore.read.average", filteredInstanceList);
        List dsWriteList = super.getDeviceProp("datastore.write.average", filteredInstanceList);
        List dsNumReadList = super.getDeviceProp("datastore.numberReadAveraged.average", filteredInstanceList);
        List dsNumWriteList = super.getDeviceProp("datastore.numberWriteAveraged.average", filteredInstanceList);
        List dsReadLatencyList = super.getDeviceProp("datastore.totalReadLatency.average", filteredInstanceList);
        List dsWriteLatencyList = super.getDeviceProp("datastore.totalWriteLatency.average", filteredInstanceList);
        List dsNorLatencyList = super.getDeviceProp("datastore.sizeNormalizedDatastoreLatency.average", filteredInstanceList);
        List dsIopsList = super.getDeviceProp("datastore.datastoreIops.average", filteredInstanceList);

        // Each key holds one list, and every list is built from filteredInstanceList, so they are
        // read index by index.
        dataMap.put("hostdsStatsCollectiontime", collectiontimeList);
        dataMap.put("hostdsStatsId", vhostDatastoreIdList);
        dataMap.put("hostdsStatsRead", dsReadList);
        dataMap.put("hostdsStatsWrite", dsWriteList);
        dataMap.put("hostdsStatsNumRead", dsNumReadList);
        dataMap.put("hostdsStatsNumWrite", dsNumWriteList);
        dataMap.put("hostdsStatsReadLatency", dsReadLatencyList);
        dataMap.put("hostdsStatsWriteLatency", dsWriteLatencyList);
        dataMap.put("hostdsStatsNorLatency", dsNorLatencyList);
        dataMap.put("hostdsStatsAggIoOpers", dsIopsList);

        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
       throw new UnsupportedOperationException("Not supported yet.");
    }
}
