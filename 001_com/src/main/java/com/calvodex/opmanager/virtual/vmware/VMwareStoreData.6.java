package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMwareStoreData {
    private Object vCenterIdObj = null;
    private String targetDev = null;
    //EntityMORId VS DatabaseId
    private Map<String,Object> entityMORVsIdMap = new HashMap<String,Object>(50);
    //EntityMORId VS parentEntityMORId
    private Map<String,String> entityMORVsParentMap = new HashMap<String,String>(50);
    
    private Map<String,Object> updtLunNameIdMap = new HashMap<String,Object>(20);
    private Map<Object,ArrayList<Object>> updtExtentMap = new HashMap<Object,ArrayList<Object>>(50);

    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();
    private Timestamp lstUpdtTime;
    
    private List<PolledData> viEntityPDList = null;
    
    private TopoAPI topoAPI = null;
    private ManagedObject mgdObj = null;
    
    /**
     * Update Datastore entity object details.
     *
     * @param   datastoreObjects -All Datastore entity object from VMWare.
     * @throws  Exception - on database or managed object errors.
     */
    private void updateDatastoreEntities(Map<String,VwEntityObject> datastoreObjects)throws Exception{
        DataObject datastoreDO = null;
        List<Long> existDSList = Collections.EMPTY_LIST;
        // When the vCenter id is still a generator placeholder, the vCenter is new and nothing is
        // stored for it yet. datastoreDO then stays null and existDSList stays the immutable empty
        // list, so every datastore takes the new-entity path.
        if ( !isUniqueValueGenerator(this.vCenterIdObj) ) {
            datastoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO( (Long)this.vCenterIdObj );
            existDSList = new ArrayList<Long>(10);
            if ( datastoreDO != null && !datastoreDO.isEmpty() ) {
                // Collects every stored datastore id for this vCenter. Ids are removed as
                // datastores are seen, and whatever is left after the loop is handed to
                // addToDeleteQueryList.
                for (Iterator it = datastoreDO.getRows("VwDATASTOREPROPS"); it.hasNext();) {
                    Object id = ((Row)it.next()).get("VDATASTORE_ID");
                    existDSList.add((Long)id);
                }
            }
        }
        
        Map<String,Object> addedDS = new HashMap<String,Object>();
        for(Iterator dsObjIter = datastoreObjects.keySet().iterator();dsObjIter.hasNext();){
            ArrayList<Object> extLunsList = null;
            boolean updt = Boolean.TRUE;
            String morId = (String)dsObjIter.next();
                VwDatastoreObject dsObject = (VwDatastoreObject)datastoreObjects.get(morId);
                Object dsIdObj = null;
                String dsUuid = null;
                Map props = dsObject.getMObjectProperties();
                if ( props.containsKey("uuid") ) {
                    dsUuid = (String)props.get("uuid");
                }
                else {
                    VirtualLogger.printErr( 1 , "VMwareStoreData:: Unable to get Datastore's UUID and their Props: "+props.toString(),null );
                }
                if ( datastoreDO != null && !datastoreDO.isEmpty() ) {
                    Criteria crit = new Criteria(new Column("VwDATASTOREPROPS","DATASTORE_UUID"),dsUuid,0);
                    Iterator dsIter = datastoreDO.getRows("VwDATASTOREPROPS",crit);
                    if(dsIter.hasNext()){
                        dsIdObj = ((Row)dsIter.next()).get("VDATASTORE_ID");
                    }
                }
                boolean newEnt = Boolean.FALSE;
                // Sets newEnt only for a UUID never seen, in the vCenter's stored rows or earlier
                // in this run. A second datastore MOR with a UUID already handled this run sets
                // updt false, so it reuses the first one's id and adds no second props row. Keys
                // are lower-cased so UUIDs differing only in case count as one. If props has no
                // "uuid", dsUuid stays null and toLowerCase throws here.
                if ( dsIdObj == null && !addedDS.containsKey(dsUuid.toLowerCase()) ) {
                    newEnt = Boolean.TRUE;
                }
                else if ( dsIdObj == null && addedDS.containsKey(dsUuid.toLowerCase()) ) {//uuid already handled in this run
                    updt = Boolean.FALSE;
                }
                Long dsMappedMoid = null;
                if ( dsIdObj != null ) {
                    Criteria critE = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)dsIdObj,0);
                    Iterator iterE = datastoreDO.getRows("VwENTITYMOMAPPING",critE);
                    if(iterE.hasNext()){
                        Row erForMO = (Row)iterE.next();
                        dsMappedMoid = (Long)erForMO.get("MOID");
                    }
                }
                //-4 marks a datastore without a managed object
                if ( (dsMappedMoid == null || dsMappedMoid.equals(-4l)) && updt ) {
                    Properties propsForAdd = new Properties();
                    String moName = targetDev+"_"+morId;
                    // With server role 2 the probe key is appended to the name, giving e.g.
                    // "host1_datastore-12_<probeKey>".
                    if ( NmsUtil.getServerRole() == 2 ) {
                        moName = moName +"_"+ NmsUtil.getProbeKey();
                    }
                    propsForAdd.put("entityName", dsObject.getEntityName());
                    propsForAdd.put("name", moName);
                    propsForAdd.put("entityMOType", "VMware-Datastore");
                    
                    VirtualLogger.printLog( 1 , "VMwareStoreData::going to add new entry in managedobject table with "
                                        +"dsMappedMoid="+dsMappedMoid+" updt="+updt+" newEnt="+newEnt+" dsIdObj="+(Long)dsIdObj+" dsUuid in props="+props+" existDSList="+existDSList+" datastoreObjects keys="+datastoreObjects.keySet()+" addedDS keys="+addedDS.keySet()+" propsForAdd="+propsForAdd+" DO is "+datastoreDO);
                    
                    VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
                    // The new MOID is read back by name right after the add. Only a positive id
                    // leads to the datastore being added to the polled-data list.
                    dsMappedMoid = MODBUtil.getInstance().getMoID(moName);
                    if(dsMappedMoid > 0l){
                        if ( viEntityPDList == null ) {
                            viEntityPDList = new ArrayList<PolledData>();
                        }
                        updateVIEntityPDList("Datastore", moName);
                    }
                }
                // -4 is stored when no managed object exists, so the mapping row and the check
                // above can find this datastore again on the next run.
                if ( dsMappedMoid == null ) {
                    dsMappedMoid = -4l;
                }
                dsObject.setEntityMOID(dsMappedMoid);
                if(newEnt){
                    // Only a new datastore gets its entity-mapping row created here. Its returned
                    // id may be a unique-value-generator placeholder rather than a Long, which is
                    // why later rows test isUniqueValueGenerator before casting.
                    dsIdObj = updateEntityMOMappingTable(morId,dsObject);
                }else if ( !updt ) {
                    dsIdObj = addedDS.get(dsUuid.toLowerCase());
                }
                // Skips the rest of the loop for this datastore when no id could be found or
                // created, so no props, host, VM or extent rows are written for it.
                if ( dsIdObj == null ) {
                    continue;
                }
                
                // Records the id under the lower-cased UUID so later duplicates in this run
                // resolve to it.
                addedDS.put(dsUuid.toLowerCase(), dsIdObj);
                if(newEnt){
                    Row dsRow = new Row("VwDATASTOREPROPS");
                    dsRow.set("VDATASTORE_ID",dsIdObj);
                    if ( !isUniqueValueGenerator(vCenterIdObj) ) {
                        dsRow.set("VCENTER_ID",(Long)vCenterIdObj);
                    }else{
                        dsRow.set("VCENTER_ID",vCenterIdObj);
                    }
                    dsRow.set("DATASTORE_URL",(String)props.get("url"));
                    dsRow.set("FILESYSTEM_TYPE",(String)props.get("type"));
                    dsRow.set("DATASTORE_UUID",dsUuid);
                    dsRow.set("CAPACITY_MB",(Long)props.get("capacity"));
                    dsRow.set("FREESPACE_MB",(Long)props.get("freeSpace"));
                    dsRow.set("IS_ACCESSIBLE",(Boolean)props.get("isAccessible"));
                    dsRow.set("IS_SHARED",(Boolean)props.get("multipleHostAccess"));
                    if ( props.get("remoteHost") != null ) {
                        dsRow.set("NAS_REMOTE_HOST",(String)props.get("remoteHost"));
                        dsRow.set("NAS_REMOTE_PATH",(String)props.get("remotePath"));
                    }
                    dsRow.set("LASTUPDATEDTIME",lstUpdtTime);
                    vmwareDO.addRow( dsRow );
                }else if ( updt ) {//update datastore properties irrespective of change
                    // Removes this id from existDSList so this datastore is not passed to the
                    // delete step at the end.
                    existDSList.remove( (Long)dsIdObj );
                    Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)dsIdObj,0);
                    Iterator iter = datastoreDO.getRows("VwENTITYMOMAPPING",crit);
                    if(iter.hasNext()){
                        Row r = (Row)iter.next();
                        String entName = (String)r.get("ENTITY_NAME");
                        String entRefId = (String)r.get("ENTITY_REFID");
                        Long existMappedMoid = (Long)r.get("MOID");
                        // The mapping row is rewritten only when name, MOR id or MOID changed.
                        // When it is, the managed object's display name is also synced through a
                        // checkout, update and unlock. With a null mgdObj the update is skipped.
                        if ( !entName.equals(dsObject.getEntityName()) || !entRefId.equals(morId) || !dsMappedMoid.equals(existMappedMoid) ) {
                            UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)dsIdObj,0);
                            entUpdt.setCriteria(entCrit);
                            entUpdt.setUpdateColumn("ENTITY_NAME",dsObject.getEntityName());
                            entUpdt.setUpdateColumn("ENTITY_REFID",morId);
                            entUpdt.setUpdateColumn("MOID",dsMappedMoid);
                            // updateQueriesList starts as Collections.EMPTY_LIST, which rejects
                            // add. It must be replaced with a mutable list before this method
                            // runs.
                            this.updateQueriesList.add(entUpdt);
                            String moName = VMwareUtil.getInstance().getMONameFromMOID(dsMappedMoid);
                            if ( !moName.equals("") && topoAPI != null ) {
                                mgdObj = topoAPI.checkOut(moName, 5);
                                if( mgdObj != null ) {
                                    mgdObj.setDisplayName(dsObject.getEntityName());
                                    topoAPI.updateObject(mgdObj);
                                    topoAPI.unlock(mgdObj);
                                }
                            }
                        }
                    }

                    // Props are rewritten every run regardless of change, so capacity, free space
                    // and LASTUPDATEDTIME always reflect the latest poll.
                    UpdateQueryImpl updateQry = new UpdateQueryImpl("VwDATASTOREPROPS");
                    Criteria dCrit = new Criteria(new Column("VwDATASTOREPROPS","VDATASTORE_ID"),(Long)dsIdObj,0);
                    updateQry.setCriteria( dCrit );
                    updateQry.setUpdateColumn("DATASTORE_URL",(String)props.get("url"));
                    updateQry.setUpdateColumn("FILESYSTEM_TYPE",(String)props.get("type"));
                    updateQry.setUpdateColumn("CAPACITY_MB",(Long)props.get("capacity"));
                    updateQry.setUpdateColumn("FREESPACE_MB",(Long)props.get("freeSpace"));
                    updateQry.setUpdateColumn("IS_ACCESSIBLE",(Boolean)props.get("isAccessible"));
                    updateQry.setUpdateColumn("IS_SHARED",(Boolean)props.get("multipleHostAccess"));
                    if ( props.get("remoteHost") != null ) {
                        updateQry.setUpdateColumn("NAS_REMOTE_HOST",(String)props.get("remoteHost"));
                        updateQry.setUpdateColumn("NAS_REMOTE_PATH",(String)props.get("remotePath"));
                    }
                    updateQry.setUpdateColumn( "LASTUPDATEDTIME" , this.lstUpdtTime );
                    this.updateQueriesList.add( updateQry );
                    
                    // Only updated datastores are added to these maps. New ones are not added
                    // here.
                    this.entityMORVsParentMap.put(morId,dsObject.getParentMORId());
                    this.entityMORVsIdMap.put(morId,dsIdObj);
                }
                //sync HostSystem Mapping associated with this datastore
                List<Object> hostMapped = new ArrayList<Object>(10);
                List<Long> existHList = Collections.EMPTY_LIST;
                // Existing host links are loaded only for a stored datastore being updated.
                // Otherwise existHList stays empty and nothing is deleted.
                if ( !newEnt && updt ) {
                    existHList = new ArrayList<Long>(5);
                    Criteria hostCrit = new Criteria(new Column("VwHostDatastoreMap","VDATASTORE_ID"),(Long)dsIdObj,0);
                    Iterator hostMapIter = datastoreDO.getRows("VwHostDatastoreMap",hostCrit);
                    while (hostMapIter.hasNext()) {
                        Row hRow = (Row)hostMapIter.next();
                        Long hId = (Long)hRow.get("VHOST_ID");
                        existHList.add(hId);
                    }
                }
                Map hostMounts = dsObject.getHostSystemMountInfo();
                if(!hostMounts.isEmpty()){
                    for(Iterator mountIter = hostMounts.keySet().iterator();mountIter.hasNext();){
                        String hostMorId = (String)mountIter.next();
                        Map mountInfo = (Map)hostMounts.get(hostMorId);
                        // Host ids come from entityMORVsIdMap, so hosts must have been processed
                        // before datastores. A host MOR with no id yet is skipped.
                        Object hostId = this.entityMORVsIdMap.get(hostMorId);
                        boolean add = Boolean.TRUE;
                        if ( hostId != null && !isUniqueValueGenerator(hostId) ) {
                            Long id = (Long)hostId;
                            // A link that is already stored is updated in place and removed from
                            // existHList. Links left in the list after the loop are deleted by
                            // addToDeleteQueryList.
                            if ( existHList.contains( id ) ) {
                                existHList.remove( id );
                                add = Boolean.FALSE;

                                UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostDatastoreMap");
                                Criteria crit1 = new Criteria(new Column("VwHostDatastoreMap","VDATASTORE_ID"),(Long)dsIdObj,0);
                                Criteria crit2 = new Criteria(new Column("VwHostDatastoreMap","VHOST_ID"),id,0);
                                updateQry.setCriteria( crit1.and(crit2) );
                                updateQry.setUpdateColumn("ACCESS_MODE",(String)mountInfo.get("accessMode"));
                                updateQry.setUpdateColumn("IS_ACCESSIBLE",(Boolean)mountInfo.get("isAccessible"));
                                updateQry.setUpdateColumn("MOUNT_LOCATION",(String)mountInfo.get("path"));
                                this.updateQueriesList.add( updateQry );
                            }
                        }
                        // hostMapped stops the same host from being added twice when it shows up
                        // more than once in the mount info.
                        if ( add && hostId != null && !hostMapped.contains(hostId) ) {
                            Row dsHostMap = new Row("VwHostDatastoreMap");
                            if ( isUniqueValueGenerator(dsIdObj) ) {
                                dsHostMap.set("VDATASTORE_ID",dsIdObj);
                            }else{
                                dsHostMap.set("VDATASTORE_ID",(Long)dsIdObj);
                            }
                            if ( isUniqueValueGenerator(hostId) ) {
                                dsHostMap.set("VHOST_ID",hostId);
                            }else{
                                dsHostMap.set("VHOST_ID",(Long)hostId);
                            }
                            dsHostMap.set("ACCESS_MODE",(String)mountInfo.get("accessMode"));
                            dsHostMap.set("IS_ACCESSIBLE",(Boolean)mountInfo.get("isAccessible"));
                            dsHostMap.set("MOUNT_LOCATION",(String)mountInfo.get("path"));
                            vmwareDO.addRow(dsHostMap);
                        }
                        hostMapped.add(hostId);
                    }
                }
                addToDeleteQueryList( existHList , "VwHostDatastoreMap" , "VHOST_ID", "VDATASTORE_ID", dsIdObj );
                //sync VM Mapping associated with this datastore

                List<Object> vmMapped = new ArrayList<Object>();
                List<Long> existVMList = Collections.EMPTY_LIST;
                if ( !newEnt && updt ) {
                  existVMList = new ArrayList<Long>(10);
                  Criteria vmCrit = new Criteria(new Column("VwVMDatastoreMap","VDATASTORE_ID"),(Long)dsIdObj,0);
                  Iterator vmMapIter = datastoreDO.getRows("VwVMDatastoreMap",vmCrit);
                  while (vmMapIter.hasNext()) {
                      Object id = ((Row)vmMapIter.next()).get("VM_ID");
                      existVMList.add((Long)id);
                  }
                }
                List<String> vmMorList = dsObject.getVirtualMachineMORList();
                if(!vmMorList.isEmpty()){
                    for(Iterator vmMorIter = vmMorList.iterator();vmMorIter.hasNext();){
                        String vmMorId = (String)vmMorIter.next();
                        Object vmIdObj = this.entityMORVsIdMap.get(vmMorId);
                        boolean add = Boolean.TRUE;
                        if ( vmIdObj != null && !isUniqueValueGenerator(vmIdObj) ) {
                            Long id = (Long)vmIdObj;
                            // A stored VM link is left as it is, since this table has no other
                            // columns to update. Removing it from existVMList keeps it from being
                            // deleted.
                            if(existVMList.remove(id)){
                                add = Boolean.FALSE;
                            }
                        }
                        if ( add && vmIdObj != null && !vmMapped.contains(vmIdObj) ) {
                            Row dsVMMap = new Row("VwVMDatastoreMap");
                            if ( isUniqueValueGenerator(vmIdObj) ) {
                                dsVMMap.set("VM_ID",vmIdObj);
                            }else{
                                dsVMMap.set("VM_ID",(Long)vmIdObj);
                            }
                            if ( isUniqueValueGenerator(dsIdObj) ) {
                                dsVMMap.set("VDATASTORE_ID",dsIdObj);
                            }else{
                                dsVMMap.set("VDATASTORE_ID",(Long)dsIdObj);
                            }
                            vmwareDO.addRow(dsVMMap);
                        }
                        vmMapped.add(vmIdObj);
                    }
                }
                addToDeleteQueryList( existVMList , "VwVMDatastoreMap" , "VM_ID", "VDATASTORE_ID", dsIdObj );
                //sync LUN Extent Mapping associated with this datastore
                List<Object> lunsMapped = new ArrayList<Object>();
                List<Long> existExtList = Collections.EMPTY_LIST;
                if ( !newEnt && updt ) {
                    existExtList = new ArrayList<Long>(10);
                    Criteria extCrit = new Criteria(new Column("VwDatastoreExtents","VDATASTORE_ID"),(Long)dsIdObj,0);
                    Iterator extIter = datastoreDO.getRows("VwDatastoreExtents",extCrit);
                    while (extIter.hasNext()) {
                        Object id = ((Row)extIter.next()).get("LUN_ID");
                        existExtList.add((Long)id);
                    }
                }
                Map<String,Integer> extentInfo = dsObject.getExtentInfo();
                
                // updtExtentMap is kept across datastores sharing an id, for example duplicate
                // UUIDs. This stops the same LUN being added twice for one datastore id within a
                // run.
                if (this.updtExtentMap.containsKey(dsIdObj) ) {
                    extLunsList = this.updtExtentMap.get(dsIdObj);
                }else{
                    extLunsList = new ArrayList<Object>();
                }
                
                if(!extentInfo.isEmpty()){
                    for(Iterator extentIter = extentInfo.keySet().iterator();extentIter.hasNext();){
                        String extName = (String)extentIter.next();
                        // LUN ids are looked up by extent name in updtLunNameIdMap, so LUNs must
                        // be stored first. An extent with no known LUN is skipped.
                        Object lunId = this.updtLunNameIdMap.get(extName);
                        boolean add = Boolean.TRUE;
                        if ( lunId != null && !isUniqueValueGenerator(lunId) ) {
                            Long id = (Long)lunId;
                            if(existExtList.contains(id)){
                                existExtList.remove(id);
                                add = Boolean.FALSE;
                            }
                        }
                        if ( add && lunId != null && !lunsMapped.contains(lunId) && !extLunsList.contains(lunId) ) {
                            Row extentR = new Row("VwDatastoreExtents");
                            if ( isUniqueValueGenerator(lunId) ) {
                                extentR.set("LUN_ID",lunId);
                            }else{
                                extentR.set("LUN_ID",(Long)lunId);
                            }
                            if ( isUniqueValueGenerator(dsIdObj) ) {
                                extentR.set("VDATASTORE_ID",dsIdObj);
                            }else{
                                extentR.set("VDATASTORE_ID",(Long)dsIdObj);
                            }
                            extentR.set("PARTITION_INDEX",extentInfo.get(extName));
                            extLunsList.add(lunId);
                            vmwareDO.addRow(extentR);
                        }
                        lunsMapped.add(lunId);
                    }
                }
                this.updtExtentMap.put(dsIdObj, extLunsList);
                addToDeleteQueryList( existExtList , "VwDatastoreExtents" , "LUN_ID", "VDATASTORE_ID", dsIdObj );
        }
        // Stored datastores of this vCenter that were not seen in this poll have their
        // entity-mapping rows queued for deletion.
        addToDeleteQueryList( existDSList , "VwENTITYMOMAPPING" , "ENTITY_ID" );
    }
}
