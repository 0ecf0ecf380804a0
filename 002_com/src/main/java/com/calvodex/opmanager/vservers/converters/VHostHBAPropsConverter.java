/*
 * Turns a host's storage data (host bus adapters, SCSI disks, SCSI topology targets and multipath
 * paths) into keyed values in the inherited dataMap. Each entity's database id is resolved through
 * an id provider. getValues is the full pass: it resolves or allocates ids, queues deletes for
 * stale adapters, LUNs, targets and paths, and fills column lists. getUpdateValues only refreshes
 * status fields for entities that already have ids and skips new ones. Both passes run in a fixed
 * order, because each step reads maps built by the one before: adapter key to id and name, then
 * LUN key to id, then target info, which the multipath loop joins into
 * "hbaName:targetIndex:lunIndex" paths.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.LUNIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.LunMultipathIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.ScsiTargetIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostHBAIdProvider;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import com.vmware.vim25.ArrayOfHostHostBusAdapter;
import com.vmware.vim25.ArrayOfScsiLun;
import com.vmware.vim25.HostBlockAdapterTargetTransport;
import com.vmware.vim25.HostBlockHba;
import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostParallelScsiHba;
import com.vmware.vim25.HostParallelScsiTargetTransport;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.ScsiLun;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Raw host properties come from getDeviceProp and results go into the inherited dataMap. One
 * instance therefore collects state across the helper calls of a single pass; for example,
 * getLunProps stores lunKeyList in dataMap and getValues reads it back at the end.
 */
public class VHostHBAPropsConverter extends AbstractDataProvider {

    public VHostHBAPropsConverter(){
        // The adapter array property is also the first property that both getValues and
        // getUpdateValues read.
        this.primaryPropKey = "hostsystem.config.storageDevice.hostBusAdapter";
    }

    @Override
    public Object getInstance(String version){
        // Returns this instance unless getHostVersionAsLong(version) is 4000000000 or more, in
        // which case a new VHostHBAPropsConverterForESX4 is returned instead. A version that maps
        // to exactly 4000000000 takes the subclass branch.
        Object obj = this;
        if(VMMonitorUtil.getHostVersionAsLong(version)>= 4000000000L){
            obj = new VHostHBAPropsConverterForESX4();
        }
        return obj;
    }

    @Override
    public Map getUpdateValues(String propKey) {

        // The host id comes first from the raw device properties. If it is missing, it is looked
        // up in the stored properties under the entity's unique key and then written into the raw
        // map from getDeviceProp(), so the plain lookup finds it on later calls.
        Long hostId = (Long)this.getDeviceProp("VHOST_ID");
        if(hostId==null){
            Map hostRawProp = this.getDeviceProp();
            String hostKey =VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = this.getDeviceDBPropMap(hostKey);
            if(hostId==null ){
                if(hostDBProp.containsKey("VHOST_ID")){
                    hostId = (Long)hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }

            // Every adapter and LUN criteria map needs vhost_id, so without a host id nothing is
            // recorded and an empty map is returned.
            if(hostId == null){
                OpManagerLogger.printErr(1,"[vimonitor.exception] VHostHBAPropsConverter.getUpdateValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey,null);
                return Collections.EMPTY_MAP;
            }
        }

        String hostName = (String)this.getDeviceProp("hostsystem.name");
        
        ArrayOfHostHostBusAdapter arrOfHba = (ArrayOfHostHostBusAdapter)this.getDeviceProp("hostsystem.config.storageDevice.hostBusAdapter");
        // With no adapter array, the LUN, target and multipath steps are skipped as well, since
        // they all depend on the adapter maps.
        if(arrOfHba==null){
            return Collections.EMPTY_MAP;
        }
        HostHostBusAdapter[] hbaArr = arrOfHba.getHostHostBusAdapter();

        int numHba = hbaArr.length;
        
        // Both maps are keyed by the adapter key, not the device name, because the topology and
        // multipath data refer to adapters by key. Ids are stored as strings; for example, key
        // "k1" maps to id "12" and to name "hbaA".
        Map<String,String> hbaKeyVsIdMap = new HashMap<String,String>(10);
        Map<String,String> hbaKeyVsNameMap = new HashMap<String,String>(10);

        
        Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime");
        
        //For each hba get the associated details
        
        DefaultIdProvider hbaIdProvider = VHostHBAIdProvider.getInstance();
        // One criteria map is reused for every adapter. vhost_id stays fixed and vhosthba_name is
        // overwritten on each pass, so each lookup matches on host id plus device name.
        Map hbaCriteria = new HashMap(3);
        hbaCriteria.put("vhost_id", hostId+"");
        
        final List curHBAList = new ArrayList(8);

        for (int i = 0; i < numHba; i++) {
            HostHostBusAdapter adapter = hbaArr[i];
            String name = adapter.getDevice();
            String model = adapter.getModel();
            String key = adapter.getKey();
            String status = adapter.getStatus();
            hbaCriteria.put("vhosthba_name", name);
            long hbaId = hbaIdProvider.getIdIfExist(hbaCriteria);
            // getIdIfExist returns -1 for an adapter it does not know, and this pass never
            // allocates ids. A new adapter is only logged and left out of both key maps, which
            // later drops its targets and paths too.
            if(hbaId==-1){
                OpManagerLogger.printLog(1,"[vimonitor.info] Found new hostBusAdapter -> Host Name : "+hostName+" : Host ID : "+hostId+" : HBA Name : "+name);
                continue;
            }
            hbaKeyVsIdMap.put(key, hbaId+"");
            hbaKeyVsNameMap.put(key, name);
            // The status string is mapped through the "hostbusadapter.status" constant table to an
            // Integer. Id, status and collection time are then recorded together for each known
            // adapter.
            Integer hbaOperationStatus = (Integer)VMWareConstantsUtil.getValue("hostbusadapter.status", status);
            this.updateValMap("hbaId",new Long(hbaId));
            this.updateValMap("hbaStatus",hbaOperationStatus);
            this.updateValMap("hbaStatusLastUpdatedTime",collectionTime);
        }

        
        //For each lun get the details

        Map lunKeyIdMap = getLunUpdateProps(hostId);
        
        //For data in scsi targets
        Map targetInfoMap = getScsiTargetUpdateProps(hbaKeyVsIdMap);

        // This must run last: it joins the LUN key map, both adapter maps and the target map built
        // above.
        getMultipathLunUpdateProps(lunKeyIdMap, hbaKeyVsIdMap, hbaKeyVsNameMap, targetInfoMap);

        // The returned dataMap holds whatever the updateValMap calls wrote, plus the multipath
        // lists when multipath info exists.
        return this.dataMap;
    }

    /**
     * Records the id, parent host, operational state and time of every HostScsiDisk whose id
     * already exists for this host and canonical name, and returns a map from LUN key to Long id.
     * LUNs that are not disks and disks without ids stay out of the map, so the multipath step
     * later skips their paths. Returns an empty map when the host has no scsiLun array.
     */
    private Map getLunUpdateProps(Long vhostId){

        ArrayOfScsiLun arrayOfScsiLun = (ArrayOfScsiLun)this.getDeviceProp("hostsystem.config.storageDevice.scsiLun");
        if(arrayOfScsiLun==null){
            return Collections.EMPTY_MAP;
        }
        ScsiLun[] scsiLunArr = arrayOfScsiLun.getScsiLun();

        int numLuns = scsiLunArr.length;
        
        
        Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime");
        
        DefaultIdProvider lunIdProv = LUNIdProvider.getInstance();

        Map lunKeyIdMap = new HashMap();
        Map lunCriteriaMap = new HashMap();
        lunCriteriaMap.put("vhost_id", vhostId+"");
        
        
        for (int i = 0; i < numLuns; i++) {
            ScsiLun scsiLun = scsiLunArr[i];
            String lunKey = scsiLun.getKey();
            
            if(scsiLun instanceof HostScsiDisk){
                HostScsiDisk scsiDisk = (HostScsiDisk)scsiLun;
                String canonicalName = scsiDisk.getCanonicalName();
                lunCriteriaMap.put("canonical_name", canonicalName);
                long lunId_int = lunIdProv.getIdIfExist(lunCriteriaMap);
                boolean lunAlreadyExist = true;
                // A known id falls through to recording the disk; an unknown disk is logged and
                // skipped, because the update pass never creates LUN ids.
                if(lunId_int != -1){
                }else{
                    String hostName = (String)getDeviceProp("hostsystem.name");
                    OpManagerLogger.printLog(1,"[vimonitor.info] Found new Lun(Host HBA) -> Host Name : "+hostName+" : Canonical Name : "+canonicalName);
                    continue;
                }
                Long lunId = new Long(lunId_int);
                
                String[] lunStatusArr = scsiDisk.getOperationalState();
                // Only the first entry of the operational state array is used. It goes through the
                // "scsiLun.operationalState" table, which yields a Long here, whereas the adapter
                // status table yields an Integer.
                String lunStatus = lunStatusArr[0];
                Long lunStatusCons = (Long)VMWareConstantsUtil.getValue("scsiLun.operationalState", lunStatus);
                lunKeyIdMap.put(lunKey, lunId);
                this.updateValMap("lunId", lunId);
                this.updateValMap("lunParentHostId", vhostId);
                this.updateValMap("lunOperationalState", lunStatusCons);
                this.updateValMap("lunStatusLastUpdatedTime", collectionTime);
            }
        }

        return lunKeyIdMap;
    }

    /**
     * Builds adapter id string, then target identifier, then a target info map holding targetIndex
     * (Integer), targetId (Long) and lunIndexMap (LUN key to LUN number string). For example,
     * adapter "k1" with id "12" and a fibre channel target at index 0 with node name 32, port name
     * 33 and LUN key "L1" at lun 3 gives {"12": {"20:21": {targetIndex 0, targetId ...,
     * lunIndexMap {"L1": "3"}}}}.
     */
    private Map getScsiTargetUpdateProps(Map hbaKeyVsIdMap){

        Map hbaVsTargetMap = new HashMap(10);
        HostScsiTopology scsiTopology = (HostScsiTopology)this.getDeviceProp("hostsystem.config.storageDevice.scsiTopology");
        // A host without topology data returns an empty target map.
        if(scsiTopology==null){
            return Collections.EMPTY_MAP;
        }
        HostScsiTopologyInterface[] adapterInterface = scsiTopology.getAdapter();

        List scsiTargetIdList = new ArrayList(10);

        int numAdapters = adapterInterface.length;
        DefaultIdProvider scsiTargetIdProv = ScsiTargetIdProvider.getInstance();
        Map targetCriteria = new HashMap(3);
        for(int i=0;i<numAdapters;i++){
            String adapterKey = adapterInterface[i].getAdapter();
            String hbaId =(String) hbaKeyVsIdMap.get(adapterKey);
            // Adapters absent from hbaKeyVsIdMap, whether new or without an id, contribute no
            // targets.
            if(hbaId==null){
                String hostName = (String)getDeviceProp("hostsystem.name");
                OpManagerLogger.printLog(1,"[vimonitor.info] Found new scsiTopology adapter -> Host Name : "+hostName+" : HBA Name : "+adapterKey);
                continue;
            }
            
            // The target array is null for an adapter with no targets, and such an adapter adds no
            // entry.
            HostScsiTopologyTarget[] topologyTargetArr = adapterInterface[i].target;
            if(topologyTargetArr!=null){
                int numTarget = topologyTargetArr.length;
                for(int j=0;j<numTarget;j++){
                    int targetIndex = topologyTargetArr[j].target;
                    Map existingTargetInfoMap = (Map) hbaVsTargetMap.get(hbaId);
                    Object existingTargetInfoObj;
                    // The duplicate check looks up the target index as a string, while inner
                    // entries are keyed by target identifier. In this class's
                    // getSCSITargetIdentifier the two are equal for every transport except fibre
                    // channel.
                    if(existingTargetInfoMap!=null && ((existingTargetInfoObj = existingTargetInfoMap.get(targetIndex+""))!=null)){
                        OpManagerLogger.printLog(1,"[vimonitor.exception] Problem in adding a SCSI target. Duplicate target identifier found.");
                    }else{
                        targetCriteria.put("vhosthba_id", hbaId);
                        targetCriteria.put("target_index", targetIndex+"");
                        // getId is keyed by adapter id and target index. Unlike the adapter and
                        // LUN lookups, no -1 check follows it.
                        long scsiTargetId = scsiTargetIdProv.getId(targetCriteria);
                        
                        HostTargetTransport targetTransport = topologyTargetArr[j].getTransport();
                        Map scsiTargetProps = getSCSITargetTransportProps(targetTransport,targetIndex);
                        String targetIdentifier = (String)scsiTargetProps.get("targetIdentifier");
                        Long scsiTargetIdL = new Long(scsiTargetId);
                        scsiTargetIdList.add(scsiTargetIdL);
                        
                        // The key matches the string that the multipath step builds with
                        // multipathHbaId+"".
                        String hbaIdStr = hbaId+"";
                        Map targetInfoMap = (Map)hbaVsTargetMap.get(hbaIdStr);
                        if(targetInfoMap==null){
                            targetInfoMap= new HashMap(10);
                            hbaVsTargetMap.put(hbaIdStr, targetInfoMap);
                        }
                        Map scsiTargetInfoMap = new HashMap(3);
                        scsiTargetInfoMap.put("targetIndex", targetIndex);
                        scsiTargetInfoMap.put("targetId", scsiTargetIdL);
                        
                        // LUN numbers are keyed by the scsiLun key, the same key that
                        // ScsiLun.getKey and the multipath LUN entries use. That shared key is how
                        // a path finds its LUN number; a repeated key keeps the last number.
                        HostScsiTopologyLun[] scsiTopoLun = topologyTargetArr[j].lun ;
                        Map lunKeyVsIndexMap = new HashMap();
                        if(scsiTopoLun!=null){
                            int numLun = scsiTopoLun.length;
                            for(int k=0;k<numLun;k++){
                                String lunKey = scsiTopoLun[k].getScsiLun();
                                String lunIndex = scsiTopoLun[k].getLun()+"";
                                lunKeyVsIndexMap.put(lunKey, lunIndex);
                            }
                        }
                        scsiTargetInfoMap.put("lunIndexMap", lunKeyVsIndexMap);
                        // A second target with the same identifier under one adapter replaces the
                        // first.
                        targetInfoMap.put(targetIdentifier, scsiTargetInfoMap);
                    }
                }
            }
        }
        return hbaVsTargetMap;
    }

        /**
         * For each multipath LUN with a known id, and each of its paths through a known adapter,
         * resolves the target and LUN number into the canonical path
         * "hbaName:targetIndex:lunIndex". The LUN id, path, mapped path state and collection time
         * go into four lists that are stored in dataMap. All four lists grow together, one entry
         * per accepted path, so index i in each describes the same path.
         */
        public void getMultipathLunUpdateProps(Map lunKeyIdMap,Map hbaKeyVsIdMap, Map hbaKeyVsNameMap,Map targetInfoMap) {
            HostMultipathInfo multipathInfo = (HostMultipathInfo)this.getDeviceProp("hostsystem.config.storageDevice.multipathInfo");
            String hostName = (String)this.getDeviceProp("hostsystem.name");

            // With no multipath info the method returns before storing any multipath lists, so
            // dataMap has no multipath keys for this pass.
            if(multipathInfo==null){
                OpManagerLogger.printLog(1,"[vimonitor.exception] VHost Multipath info is null for host : "+hostName);
                return;
            }
            HostMultipathInfoLogicalUnit[] multiPathLunArr = multipathInfo.getLun();

            Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime"); 
            
            List multipathLunIdList = new ArrayList(10);
            List canonicalPathList = new ArrayList(10);
            List pathStateList = new ArrayList(10);
            List pathStateUpdatedTimeList = new ArrayList(10);
            
            int numLun = 0;
            // A null LUN array counts as zero LUNs; the four lists are still stored, empty.
            if(multiPathLunArr!=null){
                numLun =multiPathLunArr.length;
            }

            for(int l=0;l<numLun;l++){
                HostMultipathInfoLogicalUnit multiPathLun = multiPathLunArr[l];
                String lunKey = multiPathLun.getLun();
                Long lunId = (Long)lunKeyIdMap.get(lunKey);
                // The LUN is absent when it is not a disk, has no id yet, or the host had no
                // scsiLun array; all its paths are skipped.
                if(lunId==null){
                    OpManagerLogger.printLog(1,"[vimonitor.exception] Multipath arraycontroller Lun =>"+lunKey+" not added for host : "+hostName);
                    continue;
                }
                HostMultipathInfoPath[] multipathArr = multiPathLun.getPath();
                int numPath = multipathArr.length;

                for(int m=0;m<numPath;m++){
                    HostMultipathInfoPath lunPath = multipathArr[m];
                    String hbaKey = lunPath.getAdapter();
                    String multipathHbaIdStr = (String)hbaKeyVsIdMap.get(hbaKey);
                    // Ids were stored as strings, so they are converted back here. A missing
                    // adapter gives null and skips the path.
                    Long multipathHbaId = multipathHbaIdStr == null ? null : new Long(multipathHbaIdStr);
                    if(multipathHbaId==null || multipathHbaId==-1){
                        OpManagerLogger.printLog(1,"[vimonitor.info] Found new hostBusAdapter -> Host Name : "+hostName+" : HBA Name : "+hbaKey);
                        continue;
                    }

                    String multipathHbaName = (String)hbaKeyVsNameMap.get(hbaKey);
                    HostTargetTransport targetTransport = lunPath.getTransport();
                    String multipathName = lunPath.getName();

                    // The identifier is the "targetIndex" entry that
                    // VMMonitorUtil.getHBAdapterInfo parses from the path name, and it may be
                    // null. It must equal a key built by getSCSITargetIdentifier for the lookup to
                    // succeed.
                    String scsiTargetIdentifier = getMultipathTargetIdentifier(targetTransport,multipathName);
                    Map targetIdVsProps = (Map)targetInfoMap.get(multipathHbaId+"");
                    Map targetProps = null;
                    if(scsiTargetIdentifier==null){
                        OpManagerLogger.printLog(1,"[vimonitor.exception] scsiTargetIdentifier is null for multipath name : "+multipathName+"for host : "+hostName);
                        // When the transport is block and no identifier was found, an adapter with
                        // exactly one target uses that target. More than one is ambiguous and the
                        // path is skipped. With none, targetProps stays null and the LUN-number
                        // check below skips the path. Other transports with no identifier also
                        // leave targetProps null.
                        if(targetTransport instanceof HostBlockAdapterTargetTransport){ //in case of partition device dont know wich path the lun name has since it comes with partition index info also
                            int size = targetIdVsProps.size();
                            if(size>0){
                                targetProps = (Map)targetIdVsProps.values().iterator().next();
                                if(size>1){
                                    OpManagerLogger.printLog(1,"[vimonitor.exception] For the HBA "+hbaKey+" of type block has more targets on host : "+hostName);
                                    continue;
                                }
                            }
                        }
                    }else{
                        targetProps = (Map)targetIdVsProps.get(scsiTargetIdentifier);
                    }

                    // These defaults never reach the lists: when targetProps is null,
                    // multipathLunIndex stays null and the path is skipped.
                    Integer multipathTargetIndex = 0;
                    Long multipathTargetId = 0L;
                    Map lunIndexMap =  new HashMap();
                    String multipathLunIndex = null;
                    if(targetProps!=null){
                        multipathTargetIndex = (Integer)targetProps.get("targetIndex");
                        multipathTargetId = (Long)targetProps.get("targetId");
                        lunIndexMap = (Map)targetProps.get("lunIndexMap");
                        multipathLunIndex = (String)lunIndexMap.get(lunKey);
                    }
                    if(multipathLunIndex==null){
                        OpManagerLogger.printLog(1,"[vimonitor.exception] Multipathlun props not updated for lunkey -> "+lunKey+" : scsitargetIdentifier targetIdVsProps -> "+scsiTargetIdentifier+" :: "+targetIdVsProps);
                        continue;
                    }
                    // Example: adapter name "hbaA", target index 0 and LUN number "3" give
                    // "hbaA:0:3".
                    String canonicalPath = multipathHbaName+":"+multipathTargetIndex+":"+multipathLunIndex;

                    String pathState = lunPath.getPathState();
                    // The path state string is mapped through the "scsiLun.multipathSate" table,
                    // spelled as the table key expects.
                    Integer lunPathState = (Integer)VMWareConstantsUtil.getValue("scsiLun.multipathSate", pathState);
                    
                    // indexOf returns the first matching position, or -1;
                    // isLunMultipathAlreadyExist compares the two positions.
                    int existingLunIdIndex = multipathLunIdList.indexOf(lunId);
                    int existingCanonicalPathIndex = canonicalPathList.indexOf(canonicalPath);

                     // A path is rejected only when the first match of the LUN id and of the path
                     // sit at the same position. With lists [5] and ["a:0:1"], the candidate (5,
                     // "a:0:1") gives 0 and 0 and is rejected; (5, "a:1:1") gives 0 and -1 and is
                     // kept.
                     if(isLunMultipathAlreadyExist(existingLunIdIndex, existingCanonicalPathIndex)){
                        OpManagerLogger.printErr(1,"[vimonitor.exception] duplicate lun multipath found :: lunId, canonicalpath "+lunId+",  "+canonicalPath,null);
                        continue;
                    }else{
                        multipathLunIdList.add(lunId);
                        canonicalPathList.add(canonicalPath);
                        pathStateList.add(lunPathState);
                        pathStateUpdatedTimeList.add(collectionTime);
                    }

                }
            }
            // The four lists have the same length and order, so consumers can read them as columns
            // of one row per path.
            this.dataMap.put("multipathLunId", multipathLunIdList);
            this.dataMap.put("multipathCanonicalName", canonicalPathList);
            this.dataMap.put("multipathState", pathStateList);
            this.dataMap.put("multipathStateLastUpdatedTime", pathStateUpdatedTimeList);
        }

    /**
     * Full pass. It resolves or allocates adapter ids and records every adapter field, then
     * deletes stale adapters. It does the same for LUNs through getLunProps, and rebuilds all
     * targets through getScsiTargetProps after deleting the old ones. It deletes every stored
     * multipath row for the host and re-records each accepted path with its adapter, target, LUN
     * identifier and preferred flag. Finally it records each LUN's multipath policy.
     */
    @Override
    public Map getValues(String propKey) {

        // Same host id resolution as getUpdateValues: raw property first, then stored properties,
        // caching the result back into the raw map.
        Long hostId = (Long)this.getDeviceProp("VHOST_ID");
        if(hostId==null){
            Map hostRawProp = this.getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = this.getDeviceDBPropMap(hostKey);
            if(hostId==null ){
                if(hostDBProp.containsKey("VHOST_ID")){
                    hostId = (Long)hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }

            if(hostId == null){
                OpManagerLogger.printErr(1,"[vimonitor.exception] VHostHBAPropsConverter.getValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey,null);
                return Collections.EMPTY_MAP;
            }
        }
        

        ArrayOfHostHostBusAdapter arrOfHba = (ArrayOfHostHostBusAdapter)this.getDeviceProp("hostsystem.config.storageDevice.hostBusAdapter");
        HostHostBusAdapter[] hbaArr = arrOfHba.getHostHostBusAdapter();

        int numHba = hbaArr.length;
        
        Map<String,String> hbaKeyVsIdMap = new HashMap<String,String>(10);
        Map<String,String> hbaKeyVsNameMap = new HashMap<String,String>(10);

        String hostName = (String)this.getDeviceProp("hostsystem.name");
        
        Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime");
        
        //For each hba get the associated details
        
        DefaultIdProvider hbaIdProvider = VHostHBAIdProvider.getInstance();
        Map hbaCriteria = new HashMap(3);
        hbaCriteria.put("vhost_id", hostId+"");
        // Registers the adapter id provider with the base class for this host before the loop and
        // before deleteStaleEntries("hbaId", ...) runs.
        this.setIdProvider(hbaIdProvider,hostId+"");
        // Holds only ids that existed before this pass and were seen again. Newly allocated ids
        // are not added.
        final List curHBAList = new ArrayList(8);

        for (int i = 0; i < numHba; i++) {
            HostHostBusAdapter adapter = hbaArr[i];
            String name = adapter.getDevice();
            String model = adapter.getModel();
            String key = adapter.getKey();
            String status = adapter.getStatus();
            hbaCriteria.put("vhosthba_name", name);
            long hbaId = hbaIdProvider.getIdIfExist(hbaCriteria);
            // Stays true for an id found by getIdIfExist; it turns false only when getNewId
            // allocates one. If allocation throws, the adapter is logged and left out of the key
            // maps.
            boolean hbaAlreadyExist = true;
            if(hbaId!=-1){
                curHBAList.add(new Long(hbaId));
            }else{
                try{
                    hbaId = hbaIdProvider.getNewId(hbaCriteria);
                    hbaAlreadyExist = false;
                }catch(Exception ex){
                    OpManagerLogger.printLog(1,"[vimonitor.exception] could not create new hbaId for ->"+name +" : host Name : "+hostName);
                    continue;
                }
            }
            // The type starts at block (0), with -1 for both world wide names and null for the
            // iSCSI name. These values stay for adapter kinds that lack those fields.
            int type = 0;//HostHostBusAdapterType.block;
            long hbaPWWN = -1 ;
            String iqnAddress = null ;
            long wwnn = -1;
            if(adapter instanceof HostBlockHba){
                type = 0;//HostHostBusAdapterType.block;
            }else if(adapter instanceof HostFibreChannelHba){
                type = 1;//HostHostBusAdapterType.fibre_channel;
                HostFibreChannelHba fcHba = (HostFibreChannelHba)adapter;
                // Node and port world wide names are kept as longs and are set only for fibre
                // channel adapters.
                wwnn = fcHba.getNodeWorldWideName();
                hbaPWWN =fcHba.getPortWorldWideName();
            }else if(adapter instanceof HostInternetScsiHba){
                type = 2;//HostHostBusAdapterType.iscsi;
                HostInternetScsiHba iscsiHba = (HostInternetScsiHba)adapter;
                iqnAddress = iscsiHba.getIScsiName();
            }else if(adapter instanceof HostParallelScsiHba){
                type = 3;//HostHostBusAdapterType.parallel_scsi;
            }
            hbaKeyVsIdMap.put(key, hbaId+"");
            hbaKeyVsNameMap.put(key, name);
            
            Integer hbaOperationStatus = (Integer)VMWareConstantsUtil.getValue("hostbusadapter.status",status);
            
            // Every field passes hbaAlreadyExist, so a freshly allocated adapter is flagged as new
            // on all ten fields alike.
            this.updateValMap("hbaId",new Long(hbaId),hbaAlreadyExist);
            this.updateValMap("hbaStatus",hbaOperationStatus,hbaAlreadyExist);
            this.updateValMap("hbaStatusLastUpdatedTime",collectionTime,hbaAlreadyExist);
            this.updateValMap("hbaParentId",hostId,hbaAlreadyExist);
            this.updateValMap("hbaName",name,hbaAlreadyExist);
            this.updateValMap("hbaModel",model,hbaAlreadyExist);
            this.updateValMap("hbaNWWN",new Long(wwnn),hbaAlreadyExist);
            this.updateValMap("hbaPWWN",new Long(hbaPWWN),hbaAlreadyExist);
            this.updateValMap("hbaIqnAddress",iqnAddress,hbaAlreadyExist);
            this.updateValMap("hbaType",new Integer(type),hbaAlreadyExist);
        }

        // Only ids that existed before and were seen now count as current when stale adapters are
        // deleted.
        deleteStaleEntries("hbaId", curHBAList);


        //For each lun get the details

        Map lunKeyIdMap = getLunProps(hostId);
        // getLunProps returns LUN key to id plus two extra entries. The canonical name map is
        // removed, while currentLunIdList is read but stays in the map. Lookups by real LUN keys
        // below are unaffected by either.
        Map lunKeyVsCanonicalNameMap = (Map)lunKeyIdMap.remove("lunCanonicalNameMap");
        List currentLunIdList = (List)lunKeyIdMap.get("currentLunIdList");
        
        //For data in scsi targets
        Map targetInfoMap = getScsiTargetProps(hbaKeyVsIdMap);
        
        // The multipath loop below dereferences multipathInfo without a null guard, unlike the
        // update pass.
        HostMultipathInfo multipathInfo = (HostMultipathInfo)this.getDeviceProp("hostsystem.config.storageDevice.multipathInfo");
        HostMultipathInfoLogicalUnit[] multiPathLunArr = multipathInfo.getLun();
        Map lunKeyVsMultipathPolicy = new HashMap(10);
        List multipathLunIdList = new ArrayList(10);
        List multipathHbaIdList = new ArrayList(10);
        List multipathScsiTargetIdList = new ArrayList(10);
        List multipathLunIdentifierList = new ArrayList(10);
        List canonicalPathList = new ArrayList(10);
        List pathStateList = new ArrayList(10);
        List preferredStatusList = new ArrayList(10);
        List pathStateUpdatedTimeList = new ArrayList(10);
        
        DefaultIdProvider lunMultipathIdProv = LunMultipathIdProvider.getInstance();
        // The index map is keyed by host id string, and each inner map holds numeric LUN ids as
        // values, as deleteAllLunMultipath reads it.
        Map lunMultipathIndexMap = lunMultipathIdProv.getIndexMap();
        // Runs before the loop, so every multipath row recorded last time for this host is deleted
        // and only paths accepted now are recorded again.
        deleteAllLunMultipath(hostId+"", lunMultipathIndexMap);
        
        int numLun = 0;
        if(multiPathLunArr!=null){
            numLun =multiPathLunArr.length;
        }
        for(int l=0;l<numLun;l++){
            HostMultipathInfoLogicalUnit multiPathLun = multiPathLunArr[l];
            String lunKey = multiPathLun.getLun();
            Long lunId = (Long)lunKeyIdMap.get(lunKey);
            // Skipped like in the update pass; the log also gives the number of paths dropped,
            // counting a null path array as zero.
            if(lunId==null){
                HostMultipathInfoPath[] multipathArr = multiPathLun.getPath();
                
                int numPath = 0;
                if(multipathArr!=null){
                    numPath = multipathArr.length;
                }
                OpManagerLogger.printLog(1,"[vimonitor.exception] Multippath arraycontroller Lun ->"+lunKey+" not added. and available paths : "+numPath+" : Host Name : "+hostName);
                continue;
            }
            HostMultipathInfoLogicalUnitPolicy multiPathPolicy = multiPathLun.getPolicy();
            // Only a fixed policy names a preferred path. For every other policy this stays empty.
            String preferedPath = "";
            String policyStr = multiPathPolicy.getPolicy();
            
            if(multiPathPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy){
                preferedPath = ((HostMultipathInfoFixedLogicalUnitPolicy)multiPathPolicy).getPrefer();
            }
            // The policy string is mapped through the "scsiLun.multipathPolicy" table and kept per
            // LUN key for the policy loop at the end.
            Integer multiPathPolicyCons =(Integer) VMWareConstantsUtil.getValue("scsiLun.multipathPolicy", policyStr);
            lunKeyVsMultipathPolicy.put(lunKey, multiPathPolicyCons);
            HostMultipathInfoPath[] multipathArr = multiPathLun.getPath();
            int numPath = multipathArr.length;
            for(int m=0;m<numPath;m++){
                
                HostMultipathInfoPath lunPath = multipathArr[m];
                String hbaKey = lunPath.getAdapter();
                Long multipathHbaId = new Long((String)hbaKeyVsIdMap.get(hbaKey));
                String multipathHbaName = (String)hbaKeyVsNameMap.get(hbaKey);
                HostTargetTransport targetTransport = lunPath.getTransport();
                String multipathName = lunPath.getName();
                
                String scsiTargetIdentifier = getMultipathTargetIdentifier(targetTransport,multipathName);
                Map targetIdVsProps = (Map)targetInfoMap.get(multipathHbaId+"");
                Map targetProps = null;
                // Unlike the update pass, the single-target fallback applies to every transport
                // when no identifier is parsed, not only to block transports.
                if(scsiTargetIdentifier==null){ //in case of partition device dont know wich path the lun name has since it comes with partition index info also
                    OpManagerLogger.printLog(1,"[vimonitor.exception] scsiTargetIdentifier is null : multipath : "+multipathName+" : Host Name : "+hostName);
                    int size = targetIdVsProps.size();
                    if(size>0){
                        targetProps = (Map)targetIdVsProps.values().iterator().next();
                        if(size>1){
                            OpManagerLogger.printLog(1,"[vimonitor.exception] For the HBA "+hbaKey+" of type block has more targets : Host Name : "+hostName);
                            continue;
                        }
                    }
                }else{
                    targetProps = (Map)targetIdVsProps.get(scsiTargetIdentifier);
                }
                
                Integer multipathTargetIndex = 0;
                Long multipathTargetId = 0L;
                Map lunIndexMap =  new HashMap();
                String multipathLunIndex = null;
                if(targetProps!=null){
                    multipathTargetIndex = (Integer)targetProps.get("targetIndex");
                    multipathTargetId = (Long)targetProps.get("targetId");
                    lunIndexMap = (Map)targetProps.get("lunIndexMap");
                    multipathLunIndex = (String)lunIndexMap.get(lunKey);
                }
                if(multipathLunIndex==null){
                    OpManagerLogger.printLog(1,"[vimonitor.exception] Multipathlun props not stored for -> "+lunKey+" scsitargetIdentifier :: targetIdVsProps "+scsiTargetIdentifier+" :: "+targetIdVsProps+" : Host Name : "+hostName);
                    continue;
                }
                // Same "adapterName:targetIndex:lunNumber" form as in the update pass, and the
                // same duplicate test follows.
                String canonicalPath = multipathHbaName+":"+multipathTargetIndex+":"+multipathLunIndex;
                
                int existingLunIdIndex = multipathLunIdList.indexOf(lunId);
                int existingCanonicalPathIndex = canonicalPathList.indexOf(canonicalPath);
                
                if(isLunMultipathAlreadyExist(existingLunIdIndex,existingCanonicalPathIndex)){
                    OpManagerLogger.printErr(1,"[vimonitor.exception] duplicate lun multipath found :: lunId, canonicalpath "+lunId+",  "+canonicalPath,null);
                    continue;
                }
                // In this class the LUN identifier is the path name itself; subclasses may
                // override getMultipathLunIdentifier.
                String multipathLunIdentifier = getMultipathLunIdentifier(targetTransport,multipathName);
                String pathState = lunPath.getPathState();

                boolean preferred = false;
                // A path is preferred only when its name equals the fixed policy's preferred path.
                if(multipathName.equals(preferedPath)){
                    preferred = true;
                }

                Map updateLunMultiPathMap = new HashMap(4);
                updateLunMultiPathMap.put("vhost_id", hostId+"");
                String lunCanonName = (String)lunKeyVsCanonicalNameMap.get(lunKey);
                updateLunMultiPathMap.put("canonical_name", canonicalPath);
                updateLunMultiPathMap.put("lun_id", lunId+"");
                // Registers this path under the LUN id with host, canonical path and LUN id.
                // deleteAllLunMultipath reads the same index map by host id on the next full pass.
                lunMultipathIdProv.updateIndexMap(lunId,updateLunMultiPathMap);
                
                Integer lunPathState = (Integer)VMWareConstantsUtil.getValue("scsiLun.multipathSate",pathState);
                
                // All eight lists are appended together, so they stay aligned as one row per
                // accepted path.
                multipathLunIdList.add(lunId);
                multipathHbaIdList.add(multipathHbaId);
                multipathScsiTargetIdList.add(multipathTargetId);
                multipathLunIdentifierList.add(multipathLunIdentifier);
                canonicalPathList.add(canonicalPath);
                pathStateList.add(lunPathState);
                preferredStatusList.add(preferred);
                pathStateUpdatedTimeList.add(collectionTime);
            }
        }
        this.dataMap.put("multipathLunId", multipathLunIdList);
        this.dataMap.put("multipathHbaId", multipathHbaIdList);
        this.dataMap.put("multipathScsiTargetId", multipathScsiTargetIdList);
        this.dataMap.put("multipathLunIdentifier", multipathLunIdentifierList);
        this.dataMap.put("multipathCanonicalName", canonicalPathList);
        this.dataMap.put("multipathState", pathStateList);
        this.dataMap.put("multipathStateLastUpdatedTime", pathStateUpdatedTimeList);
        this.dataMap.put("multipathPreferredStatus", preferredStatusList);
        // lunKeyList holds the key of every disk LUN from getLunProps. Each one gets a policy id,
        // which is null for a disk with no multipath entry.
        List lunKeyList = (List)this.dataMap.get("lunKeyList");
        int keySize = lunKeyList.size();
        List lnPolicyList = new ArrayList(10);
        for(int l=0;l<keySize;l++){
            String lunKey = (String)lunKeyList.get(l);
            // Unboxed to long; contains then autoboxes it to Long, which matches the Long elements
            // of currentLunIdList.
            long lun_id = (Long)lunKeyIdMap.get(lunKey);
            Integer policyId = (Integer) lunKeyVsMultipathPolicy.get(lunKey);
            boolean alreadyExist = false;
            // A LUN counts as existing only if its id was found, not allocated, in getLunProps.
            if(currentLunIdList.contains(lun_id)){
                alreadyExist = true;
            }
            this.updateValMap("lunMultipathPolicyId",policyId,alreadyExist);
        }

        return this.dataMap;
    }


    /**
     * Verifies for duplication in the input parametters
     * @param existingLunIdIndex: index of the <code>lun id</code> in the existing list, -1 -> value no in list
     * @param existingCanonicalPath: index of the <code>canonical path</code> in the existing list, -1 -> value no in list
     * @return true if the values of <code> existingLunIdIndex </code> and <code> existingCanonicalPath </code> are means same lun multipath
     */
    private boolean isLunMultipathAlreadyExist(int existingLunIdIndex, int existingCanonicalPath) {
        // Example: positions 2 and 2 return true; 2 and -1, or -1 and -1, return false. Because
        // both positions come from indexOf, only first matches are compared.
        boolean alreadyExist = false;//it is already there - and also existing canonical path is also same. so it rejects adding it twice
        //also make sure both lunid and canonicalpath belong to same index
        if(existingLunIdIndex!=-1 && existingLunIdIndex==existingCanonicalPath){
            alreadyExist = true;
        }
        return alreadyExist;
    }

    /**
     * Looks up this host's entry in the LUN multipath index map and queues a "multipathLunId"
     * delete for every stored LUN id. A host with no entry queues nothing.
     */
    private void deleteAllLunMultipath(String vhostId, Map hostVsLunIdMap) {
        Map lunIdMap = (Map)hostVsLunIdMap.get(vhostId);
        if(lunIdMap!=null){
            Collection<Integer> lunIdList = lunIdMap.values();
            for(Iterator iterator = lunIdList.iterator();iterator.hasNext();){
                // Values are read as Number and widened to Long, so Integer or Long entries both
                // work.
                Number oldEntryIdObj =  (Number)iterator.next();
                Long lunId= new Long(oldEntryIdObj.longValue());
                this.deleteValMap("multipathLunId", lunId);
            }
        }
    }


    /**
     * Full target pass. All targets of the current adapters are deleted first, then every topology
     * target is rebuilt into seven aligned column lists in dataMap. The nested adapter, identifier
     * and target info map it returns has the same shape as getScsiTargetUpdateProps builds.
     */
    private Map getScsiTargetProps(Map hbaKeyVsIdMap) {
        // Targets are deleted only for adapters in hbaKeyVsIdMap, meaning those resolved or
        // allocated in this pass.
        deleteAllScsiTargets(hbaKeyVsIdMap);
        Map hbaVsTargetMap = new HashMap(10);
        List lunKeyList = (List)this.dataMap.get("lunKeyList");
        HostScsiTopology scsiTopology = (HostScsiTopology)this.getDeviceProp("hostsystem.config.storageDevice.scsiTopology");
        HostScsiTopologyInterface[] adapterInterface = scsiTopology.getAdapter();

        List scsiTargetIdList = new ArrayList(10);
        List targetParenHbaIdList = new ArrayList(10);
        List scsiTargetIndexList = new ArrayList(10);
        List scsiTargetTypeList = new ArrayList(10);
        List scsiTargetNWWNList = new ArrayList(10);
        List scsiTargetPWWNList = new ArrayList(10);
        List scsiTargetIdentifierList = new ArrayList(10);
        
        int numAdapters = adapterInterface.length;
        DefaultIdProvider scsiTargetIdProv = ScsiTargetIdProvider.getInstance();
        Map targetCriteria = new HashMap(3);
        for(int i=0;i<numAdapters;i++){
            String adapterKey = adapterInterface[i].getAdapter();
            String hbaId =(String) hbaKeyVsIdMap.get(adapterKey);
            
            HostScsiTopologyTarget[] topologyTargetArr = adapterInterface[i].target;
            if(topologyTargetArr!=null){
                
                int numTarget = topologyTargetArr.length;
                for(int j=0;j<numTarget;j++){
                    HostScsiTopologyTarget scsiTopologyTarget = topologyTargetArr[j];
                    int targetIndex = topologyTargetArr[j].target;
                    Map existingTargetInfoMap = (Map) hbaVsTargetMap.get(hbaId);
                    Object existingTargetInfoObj;
                    // Same duplicate test as the update pass: the target index string is checked
                    // against keys that are target identifiers.
                    if(existingTargetInfoMap!=null && ((existingTargetInfoObj = existingTargetInfoMap.get(targetIndex+""))!=null)){
                        OpManagerLogger.printLog(1,"[vimonitor.exception] Problem in adding a SCSI target. Duplicate target identifier found.");
                    }else{
                        targetCriteria.put("vhosthba_id", hbaId);
                        targetCriteria.put("target_index", targetIndex+"");
                        long scsiTargetId = scsiTargetIdProv.getId(targetCriteria);
                        HostTargetTransport targetTransport = topologyTargetArr[j].getTransport();
                        int targetType = 0; //HostTargetTransportType.HostBlockAdapterTargetTransport
                        long targetWWN = -1 ;
                        String targetPWWN = null;
                        Map scsiTargetProps = getSCSITargetTransportProps(targetTransport, targetIndex);
                        // From the helper: targetNWWN is -1 except for fibre channel. targetPWWN
                        // holds the fibre channel port name as a decimal string, or the iSCSI
                        // name, or null.
                        targetType = (Integer)scsiTargetProps.get("targetType");
                        targetWWN = (Long)scsiTargetProps.get("targetNWWN");
                        targetPWWN =(String) scsiTargetProps.get("targetPWWN");
                        String targetIdentifier = (String)scsiTargetProps.get("targetIdentifier");
                        Long scsiTargetIdL = new Long(scsiTargetId);
                        scsiTargetIdList.add(scsiTargetIdL);
                        scsiTargetIndexList.add(new Integer(targetIndex));
                        // The string adapter id is parsed back to Long for the parent adapter
                        // column.
                        targetParenHbaIdList.add(new Long(hbaId));

                        // The type is widened to Long in this column, although the helper returns
                        // it as an Integer.
                        scsiTargetTypeList.add(new Long(targetType));
                        scsiTargetNWWNList.add(new Long(targetWWN));
                        scsiTargetPWWNList.add(targetPWWN);
                        scsiTargetIdentifierList.add(targetIdentifier);
                        
                        // Keyed by the adapter id string, as in the update pass, so the multipath
                        // loop's multipathHbaId+"" lookup finds it.
                        Map targetInfoMap = (Map)hbaVsTargetMap.get(hbaId);
                        if(targetInfoMap==null){
                            targetInfoMap= new HashMap(10);
                            hbaVsTargetMap.put(hbaId, targetInfoMap);
                        }
                        Map scsiTargetInfoMap = new HashMap(3);
                        scsiTargetInfoMap.put("targetIndex", targetIndex);
                        scsiTargetInfoMap.put("targetId", scsiTargetIdL);
                        
                        HostScsiTopologyLun[] scsiTopoLun = topologyTargetArr[j].lun ;
                        Map lunKeyVsIndexMap = new HashMap();
                        if(scsiTopoLun!=null){
                            int numLun = scsiTopoLun.length;
                            for(int k=0;k<numLun;k++){
                                String lunKey = scsiTopoLun[k].getScsiLun();
                                String lunIndex = scsiTopoLun[k].getLun()+"";
                                lunKeyVsIndexMap.put(lunKey, lunIndex);
                            }
                        }
                        scsiTargetInfoMap.put("lunIndexMap", lunKeyVsIndexMap);
                        targetInfoMap.put(targetIdentifier, scsiTargetInfoMap);
                    }
                }
            }
        }

        this.dataMap.put("scsiTargetId", scsiTargetIdList);
        this.dataMap.put("scsiTargetHba", targetParenHbaIdList);
        this.dataMap.put("scsiTargetIndex", scsiTargetIndexList);
        this.dataMap.put("scsiTargetType", scsiTargetTypeList);
        this.dataMap.put("scsiTargetNWWN", scsiTargetNWWNList);
        this.dataMap.put("scsiTargetPWWN", scsiTargetPWWNList);
        this.dataMap.put("scsiTargetIdentifier", scsiTargetIdentifierList);
        return hbaVsTargetMap;
    }

    /**
     * Queues one "scsiTargetHbaDelete" per adapter id, parsing each stored string back to Long.
     */
    private void deleteAllScsiTargets(Map hbaKeyVsIdMap) {
        Collection<String> hbaIdList = hbaKeyVsIdMap.values();
        for(String hbaId:hbaIdList){
            deleteValMap("scsiTargetHbaDelete", new Long(hbaId));
        }
    }

    /**
     * Full LUN pass. For each HostScsiDisk it finds or allocates an id by host and canonical name,
     * records twelve fields flagged as existing or new, and deletes stale LUN ids. It returns LUN
     * key to id plus "lunCanonicalNameMap" and "currentLunIdList" entries. LUNs that are not disks
     * are logged and skipped.
     */
    private Map getLunProps(Long vhostId) {
        ArrayOfScsiLun arrayOfScsiLun = (ArrayOfScsiLun)this.getDeviceProp("hostsystem.config.storageDevice.scsiLun");
        ScsiLun[] scsiLunArr = arrayOfScsiLun.getScsiLun();

        int numLuns = scsiLunArr.length;
        
        Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime");
        
        DefaultIdProvider lunIdProv = LUNIdProvider.getInstance();
        // Registers the LUN id provider for this host with the base class before
        // deleteStaleEntries("lunId", ...) runs.
        this.setIdProvider(lunIdProv,vhostId+"");
        List lunKeyList = new ArrayList(10);

        Map lunKeyIdMap = new HashMap();
        Map lunKeyVsCanonicalName = new HashMap(10);
        List currentLunIdList = new ArrayList(19);
        
        List lunParentHostIdList = new ArrayList(10);
        List lunIdList = new ArrayList(10);
        List lunUUIDList = new ArrayList(10);
        List lunCanonicalNameList = new ArrayList(10);
        List operationalStateList = new ArrayList(10);
        List lunSerialNumberList = new ArrayList(10);
        List scsiLevelList = new ArrayList(10);
        List lunVendorList= new ArrayList(10);
        List lunModelList= new ArrayList(10);
        List lunCapacityList= new ArrayList(10);
        
            Map lunCriteriaMap = new HashMap();
            lunCriteriaMap.put("vhost_id", vhostId+"");
            String hostName = (String)this.getDeviceProp("hostsystem.name"); 
        for (int i = 0; i < numLuns; i++) {
            ScsiLun scsiLun = scsiLunArr[i];
            String lunKey = scsiLun.getKey();
            if(scsiLun instanceof HostScsiDisk){
                HostScsiDisk scsiDisk = (HostScsiDisk)scsiLun;
                String uuid = scsiDisk.getUuid();
                // The serial number is the seven characters at positions 17 through 23 of the
                // UUID, so the UUID must be at least 24 characters long.
                String serialNumber = uuid.substring(17, 24);
                String canonicalName = scsiDisk.getCanonicalName();
                String vendor = scsiDisk.getVendor();
                String displayName = scsiDisk.getDisplayName();
                String lunType = scsiDisk.getLunType(); //disk
                
                // A missing or empty display name becomes the vendor, a space and the upper-cased
                // LUN type; for example, vendor "ACME" with type "disk" gives "ACME DISK".
                if(displayName==null || displayName.equals("")){
                    displayName = vendor+" "+lunType.toUpperCase();
                }
                
                lunCriteriaMap.put("canonical_name", canonicalName);
                long lunId_int = lunIdProv.getIdIfExist(lunCriteriaMap);
                boolean lunAlreadyExist = true;
                if(lunId_int != -1){
                    currentLunIdList.add(new Long(lunId_int));
                }else{
                    // If allocation throws, the error is logged with the exception and processing
                    // of this disk continues.
                    try{
                        lunId_int = lunIdProv.getNewId(lunCriteriaMap);
                    }catch (Exception ex){
                        OpManagerLogger.printErr(1,"[vimonitor.exception] could not add new Lun id for canonical name : "+canonicalName+" : Host Name : "+hostName,ex);
                    }
                    // Set after the try, so any disk not found by getIdIfExist is flagged as new.
                    lunAlreadyExist = false;
                }
                Long lunId = new Long(lunId_int);
                
                String key = scsiDisk.getKey();
                String model = scsiDisk.getModel();
                String[] lunStatusArr = scsiDisk.getOperationalState();
                String lunStatus = lunStatusArr[0];
                Long lunStatusCons = (Long)VMWareConstantsUtil.getValue("scsiLun.operationalState", lunStatus);
                Integer scsiLevel = scsiDisk.getScsiLevel();
                int lunIdentifierLength = canonicalName.length();
                HostDiskDimensionsLba capacity = scsiDisk.getCapacity();
                // Bytes are blocks times block size, and megabytes come from integer division by
                // 1048576, which rounds down. Example: 2097152 blocks of 512 bytes are 1073741824
                // bytes, giving 1024 MB.
                long capacityByte = capacity.getBlock()*capacity.getBlockSize();
                long capacityMB = capacityByte/(1024*1024);
                lunKeyIdMap.put(lunKey, lunId);
                lunKeyVsCanonicalName.put(lunKey, canonicalName);
                // scsiDisk.getKey() is the same key as lunKey, so getValues can look each entry up
                // in lunKeyIdMap.
                lunKeyList.add(key);

                lunIdList.add(lunId);
                lunUUIDList.add(uuid);
                lunParentHostIdList.add(vhostId);
                lunCanonicalNameList.add(canonicalName);
                operationalStateList.add(lunStatusCons);
                lunSerialNumberList.add(serialNumber);
                scsiLevelList.add(scsiLevel);
                lunVendorList.add(vendor);
                lunModelList.add(model);
                lunCapacityList.add(new Long(capacityMB));
                
                
                this.updateValMap("lunId", lunId,lunAlreadyExist);
                this.updateValMap("lunParentHostId", vhostId,lunAlreadyExist);
                this.updateValMap("lunUUID", uuid,lunAlreadyExist);
                this.updateValMap("lunCanonicalName", canonicalName,lunAlreadyExist);
                this.updateValMap("lunDisplayName", displayName,lunAlreadyExist);
                this.updateValMap("lunOperationalState", lunStatusCons,lunAlreadyExist);
                this.updateValMap("lunStatusLastUpdatedTime", collectionTime,lunAlreadyExist);
                this.updateValMap("lunSerialNumber", serialNumber,lunAlreadyExist);
                this.updateValMap("lunScsiLevel", scsiLevel,lunAlreadyExist);
                this.updateValMap("lunModel", model,lunAlreadyExist);
                this.updateValMap("lunVendor", vendor,lunAlreadyExist);
                this.updateValMap("lunCapacityMB", new Long(capacityMB),lunAlreadyExist);
            }else{
                OpManagerLogger.printLog(1,"[vimonitor.exception] VHOST LUN in getLunProps is skipped of being not disk type : lunKey : "+lunKey+" : lunType "+scsiLun.lunType+" : Host Name : "+hostName);
            }
        }

        // As with adapters, only ids that existed before this pass and were seen again count as
        // current.
        deleteStaleEntries("lunId", currentLunIdList);
        
        // Stored in dataMap for getValues' policy loop.
        this.dataMap.put("lunKeyList",lunKeyList);
        // These two fixed keys share the map with LUN keys; getValues removes or reads them by
        // name.
        lunKeyIdMap.put("lunCanonicalNameMap",lunKeyVsCanonicalName);
        lunKeyIdMap.put("currentLunIdList",currentLunIdList);
        return lunKeyIdMap;
    }
    
    /**
     * Returns targetType (0 block, 1 fibre channel, 2 iSCSI, 3 parallel), targetIdentifier,
     * targetNWWN and targetPWWN. An unrecognized transport keeps type 0, the index-string
     * identifier, -1 and null.
     */
    private Map getSCSITargetTransportProps(HostTargetTransport targetTransport,int targetIndex){
        Map result =  new HashMap(7);
        int targetType = 0;
        long targetWWN = -1;
        String targetPWWN = null;

        String scsiTargetIdentifier = targetIndex+"";

        if(targetTransport instanceof HostBlockAdapterTargetTransport){

            targetType = 0;
            scsiTargetIdentifier = getSCSITargetIdentifier(targetType,targetTransport,targetIndex);

        }else if(targetTransport instanceof HostFibreChannelTargetTransport){
            HostFibreChannelTargetTransport fcTarget = (HostFibreChannelTargetTransport)targetTransport;
            targetType = 1;
            targetWWN = fcTarget.getNodeWorldWideName();
            // The port name is kept as a decimal string here, while the identifier uses hex; for
            // example, port name 33 gives "33" here but "21" in the identifier.
            targetPWWN = fcTarget.getPortWorldWideName()+"";
            scsiTargetIdentifier = getSCSITargetIdentifier(targetType,targetTransport,targetIndex);

        }else if(targetTransport instanceof HostInternetScsiTargetTransport){
            HostInternetScsiTargetTransport iscsiTarget = (HostInternetScsiTargetTransport)targetTransport;
            targetType = 2;
            // For iSCSI targets the PWWN slot carries the iSCSI name.
            targetPWWN =(String)iscsiTarget.getIScsiName();
            scsiTargetIdentifier = getSCSITargetIdentifier(targetType,targetTransport,targetIndex);

        }else if(targetTransport instanceof HostParallelScsiTargetTransport){
            targetType = 3;
            scsiTargetIdentifier = getSCSITargetIdentifier(targetType,targetTransport,targetIndex);
        }

        result.put("targetType", targetType);
        result.put("targetIdentifier", scsiTargetIdentifier);
        result.put("targetNWWN", targetWWN);
        result.put("targetPWWN", targetPWWN);
        return result;
    }

    /**
     * Returns the target index as a string, except for type 1 (fibre channel), where it returns
     * the hex node name, a colon and the hex port name. Long.toHexString writes lowercase digits
     * with no leading zeros and treats negatives as unsigned, so node 32 and port 33 give "20:21".
     * The method is protected, so subclasses can change how targets are matched.
     */
    protected String getSCSITargetIdentifier(int scsiTargetType,HostTargetTransport targetTransport,int targetIndex){
        String scsiTargetIdentifier = targetIndex+"";

        // fibre channel targets are identified by node and port world wide names
        if(scsiTargetType==1){
            HostFibreChannelTargetTransport fcTarget = (HostFibreChannelTargetTransport)targetTransport;
            String targetNWWNHex = Long.toHexString(fcTarget.getNodeWorldWideName());
            String targetPWWNHex = Long.toHexString(fcTarget.getPortWorldWideName());
            scsiTargetIdentifier = targetNWWNHex+":"+targetPWWNHex;
        }

        return scsiTargetIdentifier;
    }

    /**
     * The transport argument is not used here. The result is the "targetIndex" entry that
     * VMMonitorUtil.getHBAdapterInfo parses from the path name, or null when that entry is absent.
     */
    protected String getMultipathTargetIdentifier(HostTargetTransport targetTransport,String multipathName){
        Map pathInfo  = VMMonitorUtil.getHBAdapterInfo(multipathName);
        return (String)pathInfo.get("targetIndex");
    }
    /**
     * Returns the path name unchanged; the transport argument is ignored.
     */
    protected String getMultipathLunIdentifier(HostTargetTransport targetTransport,String multipathName){
        return multipathName;
    }

    @Override
    public String[] getSupportedPropKeys() {
        // Throws on every call.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
