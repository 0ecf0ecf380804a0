/*
 * Builds the database rows for one datastore, once for each host that mounts it. For each mounting
 * host found in the device-property maps, getValues finds or allocates a per-host datastore ID and
 * caches it in a HOST_VS_DS map held in the datastore's own device properties. It then writes
 * capacity, free space, filesystem, mount and NAS or VMFS details through updateValMap. For VMFS
 * datastores it also finds or allocates an ID for each disk extent, and hands the already-known
 * extent IDs to deleteStaleEntries. New datastores, and non-host targets on data type 1, are
 * announced with a MONITOR_ADD operation on the result event.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DatastoreExtentsIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VDatastoreIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datastore
 *
 * Constructs and updates dataMap for VDatastore.
 */
public class VDatastoreConverter extends AbstractDataProvider {

    public VDatastoreConverter() {
        this.primaryPropKey = "datastore.summary";
    }

    @Override
    public Map getValues(String propKey) {
        ArrayOfDatastoreHostMount dsHostArrayObject = (ArrayOfDatastoreHostMount) this.getDeviceProp("datastore.host");
        DatastoreHostMount[] dsHostArray = dsHostArrayObject.getDatastoreHostMount();
        // A null mount array gives an empty map, since there is no host to build rows for.
        if(dsHostArray == null) {
            return Collections.EMPTY_MAP;
        }

        for (DatastoreHostMount dsHost : dsHostArray) {
            ManagedObjectReference hostMor = dsHost.getKey();
            // The trimmed MOR value is the key into the per-object device-property maps.
            String hostMorId = hostMor.getVal().trim();

            Map hostDeviceProp = this.getDevicePropMap(hostMorId);
            // Hosts with no device properties are skipped, so the other mounting hosts are still
            // processed.
            if (hostDeviceProp.isEmpty()) {
                continue;
            }

            Long hostId = (Long) hostDeviceProp.get("VHOST_ID");
            // A known host without VHOST_ID ends the whole call with an empty map, even when
            // earlier hosts in this loop were already handled.
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VDatastoreConverter.getValues() invalid hostId for : " + hostMorId + " : " + this.getDeviceProp(), null);
                return Collections.EMPTY_MAP;
            }

            //get datastore.id
            long datastoreId=-1;
            Map dsDeviceProp = this.getDeviceProp();
            // HOST_VS_DS maps host ID to datastore ID. It is created on first use and put into the
            // map getDeviceProp() returns, where VDatastoreStatsConverter reads it under the same
            // key.
            Map hostVsDsId = (Map) dsDeviceProp.get("HOST_VS_DS");
            if (hostVsDsId == null ) {
                hostVsDsId = new HashMap();
                dsDeviceProp.put("HOST_VS_DS", hostVsDsId);
            }
            else if (hostVsDsId.containsKey(hostId)) {
                datastoreId = (Long) hostVsDsId.get(hostId);
            }
            
            DatastoreSummary datastoreSummary = (DatastoreSummary) this.getDeviceProp("datastore.summary");
            String name = datastoreSummary.getName();
            // Stays true for a cached or looked-up ID. Only a freshly allocated ID marks the
            // datastore as new and turns its rows into inserts.
            boolean alreadyExist = true;

            if(datastoreId == -1) {
                // The lookup key is host ID plus datastore name, so a datastore mounted on two
                // hosts gets two IDs, one for each host.
                Map dsCriteriaMap = new HashMap(5);
                dsCriteriaMap.put("vhost_id", hostId+"");
                dsCriteriaMap.put("datastore_name", name);

                DefaultIdProvider datastoreIdProv = VDatastoreIdProvider.getInstance();
                datastoreId = datastoreIdProv.getIdIfExist(dsCriteriaMap);
                if(datastoreId == -1) {
                    try {
                        datastoreId = datastoreIdProv.getNewId(dsCriteriaMap);
                        alreadyExist = false;
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(1, "[vimonitor.exception] could not add new datastore -> "+name +" : host id : "+hostId);
                        return Collections.EMPTY_MAP;
                    }
                }
                // Only a resolved ID is cached, so later calls for this host skip the provider
                // lookups entirely.
                hostVsDsId.put(hostId, datastoreId);
            }

            long capacity = datastoreSummary.getCapacity();                 //in B
            // Integer division truncates, so 10,737,418,240 bytes gives 10240 MB and 1,500,000
            // bytes gives 1 MB.
            long capacityMB = capacity/(1024*1024);                         //converts B to MB
            long freespace = datastoreSummary.getFreeSpace();
            long freespaceMB = freespace/(1024*1024);
            boolean isAccessible = datastoreSummary.isAccessible();         //accessibility

            String filesystem = datastoreSummary.getType();
            if (filesystem != null) {
                // The type is lower-cased before the constants lookup, so "VMFS" and "vmfs"
                // resolve to the same filesystem constant.
                filesystem = filesystem.toLowerCase();
            }
            Integer filesystemCons = (Integer) VMWareConstantsUtil.getValue("datastore.fileSystem", filesystem);

            ArrayOfDatastoreHostMount arrOfDatastoreMount= (ArrayOfDatastoreHostMount) this.getDeviceProp("datastore.host");
            DatastoreHostMount[] datastoreMountArr=arrOfDatastoreMount.getDatastoreHostMount();
            int numHost=datastoreMountArr.length;

            String mountLocation= null;
            HostMountInfo mountInfo = dsHost.getMountInfo();
            // The mount path comes from this host's own mount entry, so it can differ between
            // hosts of the same datastore.
            mountLocation = mountInfo.getPath();

            DatastoreInfo dsInfo = (DatastoreInfo) this.getDeviceProp("datastore.info");
            String nasRemoteHost = null;
            String nasRemotePath = null;
            String uuid = null;

            Map dsExtentsCriteriaMap = new HashMap(4);
            dsExtentsCriteriaMap.put("vdatastore_id", datastoreId);
            dsExtentsCriteriaMap.put("vhost_id", hostId+"");
            DefaultIdProvider dsExtentsIdProvider =  DatastoreExtentsIdProvider.getInstance();
            
            // Only NAS and VMFS datastores set the remote host, remote path, UUID or extents. Any
            // other DatastoreInfo leaves all of them null in the rows.
            if (dsInfo instanceof NasDatastoreInfo){               
                NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsInfo;
                HostNasVolume nasVolume = nasInfo.getNas();
                nasRemoteHost = nasVolume.getRemoteHost();
        
                nasRemotePath = nasVolume.getRemotePath();
                // The NAS UUID is the last segment of the mount path, so "/vmfs/volumes/abc123"
                // gives "abc123". A path with no slash is used whole, because lastIndexOf returns
                // -1 and the substring starts at 0.
                uuid = mountLocation.substring(mountLocation.lastIndexOf("/")+1);
            }
            else if (dsInfo instanceof VmfsDatastoreInfo) {
                
                VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) dsInfo;
                HostVmfsVolume vmfsVolume = vmfsInfo.getVmfs();
                uuid = vmfsVolume.getUuid();
                HostScsiDiskPartition[] extents = vmfsVolume.getExtent();
                this.setIdProvider(dsExtentsIdProvider, datastoreId+"");

                List curLunExtentsList = new ArrayList(2);
                // The criteria map already holds the datastore and host IDs. Each pass overwrites
                // only canonical_name, so one map serves every extent.
                for (int j = 0, numExtents = extents.length; j < numExtents; j++) {
                    HostScsiDiskPartition scsiDiskPartition = extents[j];
                    String diskName = scsiDiskPartition.getDiskName();
                    int volumeIndex = scsiDiskPartition.getPartition();

                    dsExtentsCriteriaMap.put("canonical_name", diskName);
                    long lunId = dsExtentsIdProvider.getIdIfExist(dsExtentsCriteriaMap);
                    boolean lunAlreadyExist = true;
                    // Only extents that already had an ID go into curLunExtentsList. Freshly
                    // allocated ones are written as inserts but left out of that list.
                    if(lunId == -1) {
                        try {
                            lunId = dsExtentsIdProvider.getNewId(dsExtentsCriteriaMap);
                            lunAlreadyExist = false;
                        } catch (Exception e) {
                            OpManagerLogger.printErr(1, "[vimonitor.exception] New Datastore Extent added - "+diskName+" . Could not collect data till discovering it in OpManager", e);
                            // An extent whose ID cannot be allocated is logged and skipped, and
                            // the remaining extents are still processed.
                            continue;
                        }
                    }
                    else {
                        curLunExtentsList.add(new Long(lunId));
                    }

                    updateValMap("extentLunId", new Long(lunId), lunAlreadyExist);
                    updateValMap("extentDatastoreId",new Long(datastoreId), lunAlreadyExist);
                    updateValMap("extentVolumeIndex",new Integer(volumeIndex), lunAlreadyExist);
                }
                // Runs once per host after all extents. It receives the datastore ID and the IDs
                // of the extents that existed before this call.
                deleteStaleEntries("extentDatastoreId", new Long(datastoreId), "extentLunId", curLunExtentsList);
            }

            //Add events for update or add
            Timestamp collectionTime = (Timestamp) this.getDeviceProp("datastore.collectiontime");

            updateValMap("vdatastoreId", new Long(datastoreId), alreadyExist);
            updateValMap("vdatastoreParentId", new Long(hostId), alreadyExist);
            updateValMap("vdatastoreName", name, alreadyExist);
            updateValMap("dsConnectStatus", isAccessible, alreadyExist);
            updateValMap("dsPropsUpdateTime", collectionTime, alreadyExist);
            updateValMap("dsFilesystem", filesystemCons, alreadyExist);
            updateValMap("dsCapacityMB", new Long(capacityMB), alreadyExist);
            updateValMap("dsFreespaceMB", new Long(freespaceMB), alreadyExist);
            updateValMap("dsNASHostName",nasRemoteHost, alreadyExist);
            updateValMap("dsNASRemotePath",nasRemotePath, alreadyExist);
            updateValMap("dsMountLocation",mountLocation, alreadyExist);
            updateValMap("dsUUID",uuid, alreadyExist);
            // The converter's templateKey is stored as the datastore's MOR ID.
            updateValMap("dsMorId", this.templateKey, alreadyExist);

            boolean isHostSystem = Boolean.FALSE;
            if ("HostSystem".equals(this.getTargetDeviceType())) {
                isHostSystem = Boolean.TRUE;
            }

                // Runs for a new datastore. It also runs on each data-type-1 pass when the target
                // is not a HostSystem, even for existing datastores. The agent and host details
                // come from the mounting host's device properties.
                if (!alreadyExist || (!isHostSystem && this.dataType == 1)) {
                    Map discoveredProps = new HashMap();
                    discoveredProps.put("entityType", "Datastore");
                    discoveredProps.put("entityName", name);
                    discoveredProps.put("entityID", datastoreId);
                    discoveredProps.put("agentDnsName", hostDeviceProp.get("AGENT_DNSNAME"));
                    discoveredProps.put("agentMoName", hostDeviceProp.get("AGENT_NAME"));
                    discoveredProps.put("moID", hostDeviceProp.get("MOID"));
                    discoveredProps.put("name", hostDeviceProp.get("NAME"));
                    this.resultEvent.setOperationVsData("MONITOR_ADD", discoveredProps);

                }
        }
        return getValMap();
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }

}
