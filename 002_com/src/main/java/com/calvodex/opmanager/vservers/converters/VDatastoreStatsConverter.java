/*
 * Produces the periodic statistics rows for a datastore from its summary properties, once for each
 * mounting host. getUpdateValues takes the host ID from the device-property maps and the datastore
 * ID from the HOST_VS_DS map that VDatastoreConverter.getValues stores. That converter must
 * therefore have run for the host first, or the call returns an empty map. Capacity and free space
 * are converted from bytes to GB and used to derive usage and usage percentage.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.util.MathUtil;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.ManagedObjectReference;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;

public class VDatastoreStatsConverter extends AbstractDataProvider {
    
    public VDatastoreStatsConverter() {
        this.primaryPropKey = "datastore.summary.name";
    }
    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        ArrayOfDatastoreHostMount dsHostArrayObject = (ArrayOfDatastoreHostMount) this.getDeviceProp("datastore.host");
        DatastoreHostMount[] dsHostArray = dsHostArrayObject.getDatastoreHostMount();
        if(dsHostArray == null) {
            return Collections.EMPTY_MAP;
        }

        for (DatastoreHostMount dsHost : dsHostArray) {
            ManagedObjectReference hostMor = dsHost.getKey();
            String hostMorId = hostMor.getVal().trim();

            // Hosts without device properties are skipped, as VDatastoreConverter does.
            Map hostDeviceProp = this.getDevicePropMap(hostMorId);
            if (hostDeviceProp.isEmpty()) {
                continue;
            }

            Long hostId = (Long) hostDeviceProp.get("VHOST_ID");
            // A missing VHOST_ID, or later a missing HOST_VS_DS entry, ends the whole call with an
            // empty map rather than skipping just that host.
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VDatastoreStatsConverter.getUpdateValues() invalid hostId for " + this.getDeviceProp(), null);
                return Collections.EMPTY_MAP;
            }

            Long datastoreId = null;
            Map hostVsDsId = (Map) this.getDeviceProp("HOST_VS_DS");
            if (hostVsDsId != null && hostVsDsId.containsKey(hostId)) {
                datastoreId = (Long) hostVsDsId.get(hostId);
            }

            if(datastoreId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VDatastoreStatsConverter.getUpdateValues() invalid datastoreId for "+this.getDeviceProp(), null);
                return Collections.EMPTY_MAP;
            }

            //datastore stats
            Timestamp collectionTime = (Timestamp) this.getDeviceProp("datastore.collectiontime");
            long capacity = (Long) this.getDeviceProp("datastore.summary.capacity");           //in B
            // 1.073741824E09 is 1024 cubed, so 10,737,418,240 bytes gives 10.0 GB.
            double diskCapacityGB = MathUtil.divide(capacity, 1.073741824E09);
            
            long freespace = (Long) this.getDeviceProp("datastore.summary.freeSpace");
            double diskFreespaceGB = MathUtil.divide(freespace, 1.073741824E09);

            // Usage is derived rather than read: 100 GB capacity with 25 GB free gives 75 GB used
            // and, below, 75 percent.
            double diskUsageGB = diskCapacityGB - diskFreespaceGB;
            double diskUsagePerc = MathUtil.divide(diskUsageGB*100, diskCapacityGB);
            boolean isAccessible = (Boolean) this.getDeviceProp("datastore.summary.accessible");                //accessibility

            // These rows carry no update flag, unlike VDatastoreConverter's. They refresh both the
            // datastore properties and its stats under the same datastore ID.
            updateValMap("vdatastoreId", new Long(datastoreId));
            updateValMap("dsPropsConnectStatus", isAccessible);
            updateValMap("dsPropsUpdateTime", collectionTime);
            updateValMap("dsMorId", templateKey);

            updateValMap("dsStatsId", new Long(datastoreId));
            updateValMap("dsStatsCollectiontime", collectionTime);
            updateValMap("dsStatsAccessible", isAccessible);
            updateValMap("dsStatsCapacity", diskCapacityGB);
            updateValMap("dsStatsFreespace", diskFreespaceGB);
            updateValMap("dsStatsUsageGB", diskUsageGB);
            updateValMap("dsStatsUsagePerc", diskUsagePerc);
        }
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
