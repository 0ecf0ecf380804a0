package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds VMware inventory rows for one vCenter or ESX target; new rows collect in vmwareDO,
 * changes in updateQueriesList, and managed-object ids to apply types to in applyMOTypeList.
 */
public class VMwareStoreData {

    private Object vCenterIdObj = null;
    private String targetDev = null;

    private boolean discServerESX = Boolean.FALSE;
    private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
    private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
    /**
     * Starts as the shared immutable empty list, so add() throws until another list is assigned to
     * this field.
     */
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();
    private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);

    private Timestamp lstUpdtTime = null;
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    private List vmReferencesList = null;
    private Map<Long, String> dupHostVCIdDelList = null;
    private List<String> unManagedList = new ArrayList<String>();

     /**
      * Reconciles the VMs just read from the target with the stored VM entities: new VMs get
      * entity and props rows, known ones get update queries, and stored VMs no longer reported are
      * deleted or marked orphaned.
      */
     private void updateVirtualMachineEntities(Map<String, VwEntityObject> processedVMs) throws Exception{

                DataObject vmDO = null;
                // Stays the immutable empty list when vCenterIdObj is still a unique value
                // generator, so the removal near the end and the final loop only run for an
                // already stored vCenter.
                List<Long> existVMList = Collections.EMPTY_LIST;
                DataObject allVwVMsDO = VMwareDBUtil.getInstance().getVmListDO();
                List<Long> allVwVMMOList = new ArrayList<Long>();
               Map<String, Long> delVCvmList=new HashMap<String, Long>();
                        // Collects every positive MOID already mapped to any VMware VM across all
                        // vCenters; later checks use it to tell whether a discovered MO already
                        // belongs to another entity.
                        if(allVwVMsDO!=null && !allVwVMsDO.isEmpty()){
                            Iterator<Row> allRows = allVwVMsDO.getRows("VwENTITYMOMAPPING");
                            while(allRows.hasNext()){
                                Row r=allRows.next();
                                Long rMoid=(Long) r.get("MOID");
                                // Zero and negative MOIDs are markers for "not monitored" rather
                                // than real managed objects, so they are not collected.
                                if(rMoid>0L){
                                allVwVMMOList.add(rMoid);
                                }
                                // For vCenters listed in dupHostVCIdDelList, remembers the MO name
                                // of each VM so that MO can be mapped again to the new entity even
                                // though its MOID is already in allVwVMMOList.
                                if(dupHostVCIdDelList !=null && dupHostVCIdDelList.containsKey((Long)r.get("VCENTER_ID"))){
                                    Row mR=allVwVMsDO.getRow("ManagedObject",r);
                                     if(mR!=null){
                                        delVCvmList.put((String)mR.get("NAME"),rMoid);
                                    }
                                }
                            }
                        }

                Map<Object,Long> idVsMOMap = new HashMap<Object, Long>(40);
                // A vCenter that has no stored id yet has no stored VMs, so the existing-VM lookup
                // is skipped.
                if(!isUniqueValueGenerator(vCenterIdObj)){
                    vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long)vCenterIdObj);
                    existVMList = new ArrayList<Long>(10);

                    if(vmDO!= null && !vmDO.isEmpty()){
                       Iterator it2 = vmDO.getRows("VwENTITYMOMAPPING");
                       while(it2.hasNext()){
                           Row r = (Row)it2.next();
                           Long id = (Long)r.get("ENTITY_ID");
                           Long moid = (Long)r.get("MOID");

                           // Entity id to MOID for this vCenter's stored VMs; new entities are
                           // added to it during the loop.
                           idVsMOMap.put(id, moid);

                           existVMList.add(id);
                       }
                    }
                }

                Map updateProps = new HashMap();
                updateProps.put("devCategory", "Server");
                updateProps.put("virtualType", "VMware-VM");

                /** Bulk Discovery Use. Discover only the specified devices */

                boolean  isBulkDisc = (VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1) ? true : false;
                updateProps.put("isVIDiscovery", isBulkDisc);

                if (isBulkDisc) {
                    updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
                }

                boolean autoVMDisc = Boolean.TRUE;
                if(!VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev)){
                    autoVMDisc = Boolean.FALSE;
                }
                List<String> vmMOAddedList = Collections.EMPTY_LIST;

                // Two iterators over the same keys: the first pass counts uuid+instanceUuid pairs,
                // the second does the work.
                Iterator vmObjIter = processedVMs.keySet().iterator();
                Iterator vmIterator = processedVMs.keySet().iterator();
                List<String> vmsUniqueKeys = new ArrayList<String>();
                Map<String, Integer> uuidVsVMCount = new HashMap<String, Integer>();
                List<String> uuids = new ArrayList<String>();
                List<String> instance_uuids = new ArrayList<String>();
                int vmCountUpdt = 0;
                int totalVMs = 0;
                if(processedVMs != null) {
                    totalVMs = processedVMs.size();
                }
                while (vmIterator.hasNext()){
                    String morID = (String) vmIterator.next();
                    VwVMObject vmObj = (VwVMObject)processedVMs.get(morID);
                    Map props = vmObj.getMObjectProperties();
                    // VMs missing either uuid are neither counted here nor handled in the second
                    // pass.
                    if (props.containsKey("uuid")  && props.containsKey("instanceUuid")){
                        uuids.add((String) props.get("uuid"));
                        instance_uuids.add((String) props.get("instanceUuid"));
                        // The key is the plain concatenation, e.g. "abc" + "123" gives "abc123";
                        // it is used both as the count key and as the duplicate check key.
                        String uuid = ((String) props.get("uuid")).concat((String) props.get("instanceUuid"));
                        if (uuidVsVMCount.get(uuid) != null) {
                            uuidVsVMCount.put(uuid, uuidVsVMCount.get(uuid) + 1);
                        }
                        else {
                            uuidVsVMCount.put(uuid, 1);
                        }

                    }
                }
                Boolean pollUsingIPAddress = true;
                String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
                DeviceCache deviceMO = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                // When the parent device is set not to poll by IP, VM MOs are added using the DNS
                // or entity name.
                if(deviceMO != null && deviceMO.getPollUsingIPAddress().equals("false")) {
                    pollUsingIPAddress = false;
                }
                List<Long> toDeleteEntityIds = null;
                // Entity ids in other vCenters that hold the same uuid pairs; used below to drop
                // stale mappings after a VM moved.
                toDeleteEntityIds = VMwareUtil.getInstance().getExistingEntityIdsForUUIDs(uuids, instance_uuids,(Long)vCenterIdObj);
                while(vmObjIter.hasNext()){
                    vmCountUpdt++;

                    // Logs progress once every five VMs.
                    if (vmCountUpdt % 5 == 0)
                        VirtualLogger.printLog(1, "VMware Discovery: "+vmCountUpdt + " Virtual Machines MO are updated out of total "+ totalVMs +" Virtual Machines");

                    String morId = (String)vmObjIter.next();
                    VwVMObject vmObj = (VwVMObject)processedVMs.get(morId);

                    String vmEntityName = vmObj.getEntityName();
                    updateProps.put("displayName", vmEntityName);

                    // Get DNS name of the VM

                    String discDev = vmObj.getDNSName();

                    // The VM's entity name is used as the discovery name when there is no DNS
                    // name.
                    if(discDev == null){
                        discDev = vmEntityName;
                    }

                    Map props = vmObj.getMObjectProperties();
                    if (props.containsKey("uuid")  && props.containsKey("instanceUuid")){
                        if(props.get("guestFullName") != null){
                            updateProps.put("osType", (String)props.get("guestFullName"));
                        }else{
                            updateProps.put("osType", "");
                        }

                        Object vmIdObj = null;
                        boolean isOrphanedVM =false;

                        String uuid = (String) props.get("uuid");
                        String iUuid = (String) props.get("instanceUuid");
                        String vmHost = (String)props.get("hostMorId");
                        Object vmHostId = entityMORVsIdMap.get(vmHost);
                        String uniqueKey = uuid.concat(iUuid);

                        int vmUuidCount = 0;


                        // Cannot be null here: the first pass stored a count for every VM that has
                        // both uuids.
                        vmUuidCount = uuidVsVMCount.get(uniqueKey);
                        String moName=null;
                        Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), (String)uuid, 0);
                        Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), (String)iUuid, 0);

                        // Matches a stored VM by both uuids, but only when the VM's host already
                        // has a real id.
                        if(vmDO != null && !vmDO.isEmpty() && !isUniqueValueGenerator(vmHostId)){
                            Iterator vmIter = vmDO.getRows("VwVMProps",uuidCrit.and(iUuidCrit));
                            if(vmIter.hasNext()){
                                Row vwVM = (Row) vmIter.next();
                                Row vwEMP=vmDO.getRow("VwENTITYMOMAPPING",vwVM);
                                if((Long)vwEMP.get("MOID")>0){
                                     moName=(String)vmDO.getRow("ManagedObject",vwEMP).get("NAME");
                                }
                                isOrphanedVM =(Boolean)vwVM.get("IS_ORPHANED");
                                // When several reported VMs share the same uuid pair, a stored row
                                // is only claimed by the VM with the same entity name.
                                if(vmUuidCount > 1)
                                {
                                    String vmNameInDB = (String)vwEMP.get("ENTITY_NAME");
                                    if(vmNameInDB.equals(vmEntityName)){
                                        vmIdObj = vwVM.get("VM_ID");
                                    }
                                }
                                else
                                {
                                    vmIdObj = vwVM.get("VM_ID");
                                }
                            }
                        }
                        // A duplicate that matched no stored row is skipped, and the count is
                        // lowered so the last remaining duplicate (count 1) claims the row without
                        // the name check.
                        if (vmIdObj == null && vmUuidCount > 1){
                            uuidVsVMCount.put(uniqueKey, uuidVsVMCount.get(uniqueKey) - 1);
                            VirtualLogger.printLog(1, "VMware ReDiscovery: VM " + vmEntityName + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");
                            continue;
                        }


                        // Only the first VM with a given uuid pair is processed; later ones are
                        // skipped.
                        if(vmsUniqueKeys.contains(uniqueKey)){



                            VirtualLogger.printLog(1, "VMware Discovery: VM " + vmObj.getEntityName() +" is found with same Uuid and InstanceUuid among existing vms in vCenter.");
                            continue;
                        }

                        vmsUniqueKeys.add(uniqueKey);

                        boolean discoverVM = true;
                        // -4 marks a VM not yet linked to an MO; -3 marks one excluded from
                        // discovery; positive values are real MOIDs.
                        Long vmMoid = -4L;

                        Long existMoid = -4L;
                        if(vmIdObj != null && idVsMOMap.containsKey(vmIdObj)){
                            existMoid = idVsMOMap.get(vmIdObj);
                            vmMoid = existMoid;
                            // A stored VM that already has a positive MOID is not discovered
                            // again.
                            if(existMoid > 0){
                                discoverVM = false;
                            }
                        }
                        boolean devMigrate =false;
                        // During migration to the new model with discovery type 1, no VM is added
                        // when auto VM discovery is off; otherwise the VM is discovered and the
                        // exclusion rules below are skipped.
                        if(VMDiscoveryStatus.getInstance().isMigrateToNewModel(targetDev) && VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
                            if(!autoVMDisc){
                                    discoverVM = false;
                            }
                            else {
                                  devMigrate=true;
                            }
                        }

                        if(discoverVM && !devMigrate){
                            // With an explicit VM reference list, only listed VMs are discovered;
                            // the rest are marked -3.
                            if(vmReferencesList != null && !vmReferencesList.isEmpty()){
                                if(vmReferencesList.contains(vmObj.getEntityMORId())){
                                    vmMoid = -4L;
                                }else{
                                    vmMoid = -3L;
                                    discoverVM = false;
                                }
                            }else if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2){
                                // With discovery type 2, VMs stored as -3 or -5 stay undiscovered,
                                // and so do all when auto discovery is off.
                                if (existMoid == -3L || existMoid == -5L || !autoVMDisc){
                                    discoverVM = false;
                                }
                            } else {
                                // Any other discovery type discovers no VMs and marks them -3.
                                vmMoid = -3L;
                                discoverVM = false;
                            }
                        }

                        if(discoverVM){

                            String vmIP = vmObj.getIPAddress();
                            String vmDNS = vmObj.getDNSName();
                            String collectMachineName = getCollectMachineNameforVM(vmIP, vmDNS, vmEntityName, pollUsingIPAddress);

                            VirtualLogger.printLog(4, "Going for VM MO Addition with vmdnsName "+discDev+" with collectMachineName :: "+collectMachineName+" for VM entityname :: "+vmObj.getEntityName());

                            Map discoveryResult = VirtualizationUtil.discoverDevice(discDev, collectMachineName,
                                                    VMDiscoveryStatus.getInstance().getCredentialArray(targetDev),
                                                    "255.255.255.0", updateProps);


                            vmMoid = (Long)discoveryResult.get("moID");
                            moName = (String)discoveryResult.get("name");
                            if(discoveryResult.get("isManaged") != null && !(boolean)discoveryResult.get("isManaged")){
                                unManagedList.add(moName);
                            }
                            // The MO already existed and is mapped to a stored VM with the same
                            // uuids: the VM moved between hosts, so the old mapping is deleted to
                            // let it be mapped again here.
                            if(discoveryResult.get("alreadyExist") != null && (boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType") != null && vmMoid > 0 && allVwVMMOList.contains(vmMoid)){

                                        Criteria vmCri=new Criteria(new Column("VwENTITYMOMAPPING","MOID"),vmMoid,0);
                                        Long chkedVMId=(Long)allVwVMsDO.getRow("VwENTITYMOMAPPING",vmCri).get("ENTITY_ID");
                                        Criteria idCri=new Criteria(new Column("VwVMProps","VM_ID"),chkedVMId, 0);
                                        Iterator vmIter = allVwVMsDO.getRows("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
                                        if(vmIter.hasNext()){
                                                VirtualLogger.printLog(4,"vMotion has Occured for this VM: "+moName+" hence removing it from old Mapped Host");
                                                allVwVMMOList.remove(vmMoid);
                                                MickeyLiteUtil.getPersistence().delete(vmCri);
                                                // Server role 2 also sends the delete criteria to
                                                // the remote side so both stores stay in step.
                                                if(NmsUtil.getServerRole() == 2){
                                                    MonitorNotifier.sendDeleteCriteria(vmCri, 318);
                                                }
                                        }

                            }else if(vmMoid < 0){
                                // Comparator 1 matches VCENTER_ID not equal to this vCenter.
                                Criteria idCri=new Criteria(new Column("VwVMProps","VCENTER_ID"),(Long)vCenterIdObj, 1);
                                DataObject vmCriDo=MickeyLiteUtil.getPersistence().get("VwVMProps", idCri.and(uuidCrit.and(iUuidCrit)));
                                Iterator vmIter = vmCriDo.getRows("VwVMProps");
                                if(vmIter.hasNext()){
                                       Row vmdel=(Row)vmIter.next();
                                       Criteria vmCri=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)vmdel.get("VM_ID"), 0);
                                       VirtualLogger.printLog(4,"vMotion has Occured for this VM: "+vmEntityName+" hence removing it from old Mapped Host");
                                       MickeyLiteUtil.getPersistence().delete(vmCri);
                                       if(NmsUtil.getServerRole() == 2){
                                            MonitorNotifier.sendDeleteCriteria(vmCri, 318);
                                       }
                                }
                            }else if(discoveryResult.get("alreadyExist") != null && (boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType") != null && vmMoid > 0 && toDeleteEntityIds != null && toDeleteEntityIds.size() > 0){
                                // Comparator 8 is an IN match on all the entity ids found earlier
                                // for the same uuids.
                                Criteria idCri=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),toDeleteEntityIds.toArray(), 8);
                                MickeyLiteUtil.getPersistence().delete(idCri);
                                
                                VirtualLogger.printLog(4,"vMotion has Occured for this VM: "+vmEntityName+" with MoName: " + moName+ " hence removing it from old Mapped Hosts");
                                if(allVwVMMOList.contains(vmMoid))
                                {
                                    allVwVMMOList.remove(vmMoid);
                                }                               
                                
                                if(NmsUtil.getServerRole() == 2){
                                      MonitorNotifier.sendDeleteCriteria(idCri, 318);
                                }
                            }
                        }else if(vmIdObj == null && !autoVMDisc){
                                Criteria vcidCri=new Criteria(new Column("VwVMProps","VCENTER_ID"),(Long)vCenterIdObj, 1);
                                Iterator vmCheckIter = allVwVMsDO.getRows("VwVMProps",vcidCri.and(uuidCrit.and(iUuidCrit)));
                                if(vmCheckIter.hasNext()){
                                       Row vmRow=(Row)vmCheckIter.next();
                                       Row vmMoidRow=allVwVMsDO.getRow("VwENTITYMOMAPPING",vmRow);
                                       Long tempMoid=(Long) vmMoidRow.get("MOID");
                                       if(tempMoid>0){
                                                vmMoid=tempMoid;
                                                moName=(String)allVwVMsDO.getRow("ManagedObject",vmMoidRow).get("NAME");
                                                Criteria vmDelCri=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)vmMoidRow.get("ENTITY_ID"), 0);
                                                VirtualLogger.printLog(4,"vMotion has Occured for the VM: "+vmEntityName+" monitored with MO name "+moName+" Hence removing it from old Mapped Host");
                                                allVwVMMOList.remove(vmMoid);
                                                MickeyLiteUtil.getPersistence().delete(vmDelCri);
                                                if(NmsUtil.getServerRole() == 2){
                                                    MonitorNotifier.sendDeleteCriteria(vmDelCri, 318);
                                                }
                                       }
                                }

                        }
                        boolean newEnt = false;

                        if(vmIdObj == null){
                            newEnt = true;

                            // The MO is linked to the new entity only when no other entity holds
                            // it, unless it came from a vCenter listed for duplicate-host
                            // deletion.
                            if(vmMoid > 0 && !idVsMOMap.containsValue(vmMoid) && (!allVwVMMOList.contains(vmMoid)||delVCvmList.containsKey(moName))){
                                vmObj.setEntityMOID(vmMoid);
                                if(vmMOAddedList.isEmpty()){
                                    vmMOAddedList = new ArrayList<String>(5);
                                }
                                vmMOAddedList.add(moName);

                            }else if(discServerESX && vmMoid > 0 && allVwVMMOList.contains(vmMoid)){
                                     Criteria chkMOCrit=new Criteria(new Column("VwENTITYMOMAPPING","MOID"),vmMoid, 0);
                                     Iterator chkedIter = allVwVMsDO.getRows("VwENTITYMOMAPPING",chkMOCrit);
                                     Long chkedId=null;
                                     if(chkedIter.hasNext()){
                                        chkedId=(Long)((Row)chkedIter.next()).get( "ENTITY_ID");
                                     }
                                     Criteria idCri=new Criteria(new Column("VwVMProps","VM_ID"),chkedId, 0);
                                     Criteria orphanCri=new Criteria(new Column("VwVMProps","IS_ORPHANED"),true, 0);
                                     Iterator orphIter = allVwVMsDO.getRows("VwVMProps",idCri.and(orphanCri));
                                     if(orphIter.hasNext()){
                                            vmObj.setEntityMOID(vmMoid);
                                            if(vmMOAddedList.isEmpty()){
                                                vmMOAddedList = new ArrayList<String>(5);
                                            }
                                            vmMOAddedList.add(moName);
                                     }
                            }

                            // Negative markers such as -3 are stored on the entity as they are.
                            if(vmMoid < 0){
                                vmObj.setEntityMOID(vmMoid);
                            }

                            // Creates the entity mapping row and returns its id, which may still
                            // be a unique value generator until the data object is saved.
                            vmIdObj = updateEntityMOMappingTable(morId, vmObj);

                            // A positive MOID that was not linked to the entity is recorded as -4
                            // so it is not treated as mapped.
                            if(vmObj.getEntityMOID() < 1 && vmMoid > 0){
                                vmMoid = -4L;
                            }

                            idVsMOMap.put(vmIdObj, vmMoid);
                        }

                        // No entity id could be obtained, so no props or NIC rows are written for
                        // this VM.
                        if(vmIdObj == null){
                            continue;
                        }

                        if(newEnt){
                            Row vmPropsRow = new Row("VwVMProps");

                           // A real id is stored as Long; a generator placeholder is set as is so
                           // the saved row gets the generated value.
                           if(!isUniqueValueGenerator(vmIdObj)){
                                vmPropsRow.set("VM_ID", (Long) vmIdObj);
                            }else{
                                vmPropsRow.set("VM_ID", vmIdObj);
                            }

                            if(!isUniqueValueGenerator(vCenterIdObj)){
                                vmPropsRow.set("VCENTER_ID", (Long)vCenterIdObj);
                            }else{
                                vmPropsRow.set("VCENTER_ID", vCenterIdObj);
                            }

                            vmPropsRow.set("UUID", (String) props.get("uuid"));
                            vmPropsRow.set("INSTANCE_UUID", (String) props.get("instanceUuid"));
                            vmPropsRow.set("PATH_NAME", (String) props.get("vmPathName"));
                            vmPropsRow.set("NUM_VCPU", (Integer)props.get("numCpu"));
                            vmPropsRow.set("NUM_VDISK", (Integer) props.get("numVirtualDisks"));
                            vmPropsRow.set("NUM_ETHERNET", (Integer) props.get("numEthernetCards"));
                            vmPropsRow.set("MEMORY_MB", (Integer) props.get("memorySizeMB"));
                            vmPropsRow.set("MEM_OVERHEAD_MB", (Long) props.get("memoryOverhead"));
                            vmPropsRow.set("MAX_CPU_MHZ", (Integer) props.get("maxCpuUsage"));
                            vmPropsRow.set("MAX_MEMORY_MB", (Integer) props.get("maxMemoryUsage"));
                            vmPropsRow.set("VM_CONNECTIONSTATE", (String) props.get("connectionState"));
                            vmPropsRow.set("VM_POWERSTATE", (String) props.get("powerState"));
                            if (props.get("bootTime") != null)
                            {
                                vmPropsRow.set("VM_BOOTUPTIME", (Timestamp) props.get("bootTime"));
                            }
                            if(props.get("toolsVersion")!= null){
                                vmPropsRow.set("TOOLS_VERSION", (String)props.get("toolsVersion"));
                                vmPropsRow.set("OS_NAME", (String)props.get("guestFullName"));
                             }

                            if(isUniqueValueGenerator(vmHostId)){
                                vmPropsRow.set("VHOST_ID", vmHostId);
                            }else if(vmHostId != null){
                                vmPropsRow.set("VHOST_ID", (Long) vmHostId);
                            }
                            vmPropsRow.set("LASTUPDATEDTIME", lstUpdtTime);

                            vmwareDO.addRow(vmPropsRow);

                            if(displayNameAsEntityName && vmMoid>0){
                                checkAndUpdateDisplaynameAsEntityName(moName,vmObj.getEntityName());
                            }
                        }else{
                            // Whatever stays in existVMList after the loop was not reported this
                            // time.
                            existVMList.remove((Long)vmIdObj);
                            boolean updateMO = false;

                            if(idVsMOMap.containsKey(vmIdObj)){
                                Long mappedMoid = idVsMOMap.get(vmIdObj);
                                // The MOID is only changed when the stored one was a negative
                                // marker, differs, and the new one is not taken by another entity.
                                if(mappedMoid < 0 && !mappedMoid.equals(vmMoid) && (!allVwVMMOList.contains(vmMoid))){
                                    updateMO = true;

                                    if(vmMoid > 0){
                                        if(vmMOAddedList.isEmpty()){
                                            vmMOAddedList = new ArrayList<String>(5);
                                        }
                                        vmMOAddedList.add(moName);
                                    }
                                }
                            }
                            Criteria crit= new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)vmIdObj, 0);
                            Iterator iter = vmDO.getRows("VwENTITYMOMAPPING", crit);
                            if(iter.hasNext())
                            {
                                Row r = (Row)iter.next();
                                String entName = (String)r.get("ENTITY_NAME");
                                String entRefId = (String)r.get("ENTITY_REFID");                                
                                // The mapping row is only updated when the name, the managed
                                // object reference or the MOID changed.
                                if(!entName.equals(vmObj.getEntityName()) || !entRefId.equals(morId) || updateMO){                                    
                                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                                    Criteria entCrit= new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)vmIdObj, 0);
                                    entUpdt.setCriteria(entCrit);
                                    entUpdt.setUpdateColumn("ENTITY_NAME", vmObj.getEntityName());
                                    entUpdt.setUpdateColumn("ENTITY_REFID", morId);
                                    if(updateMO){
                                        entUpdt.setUpdateColumn("MOID", vmMoid);
                                    }
                                    updateQueriesList.add(entUpdt);
                                }
                                if(displayNameAsEntityName && vmMoid>0){
                                    checkAndUpdateDisplaynameAsEntityName(moName,vmObj.getEntityName());
                                }
                            }
                            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVMProps");
                            Criteria vmCrit= new Criteria(new Column("VwVMProps","VM_ID"),(Long)vmIdObj, 0);
                            updateQry.setCriteria(vmCrit);

                            // Properties vmPathName, numCpu, memorySizeMB, maxCpuUsage, maxMemoryUsage...

                            updateQry.setUpdateColumn("PATH_NAME", (String) props.get("vmPathName"));
                            updateQry.setUpdateColumn("NUM_VCPU", (Integer)props.get("numCpu"));
                            updateQry.setUpdateColumn("NUM_VDISK", (Integer) props.get("numVirtualDisks"));
                            updateQry.setUpdateColumn("NUM_ETHERNET", (Integer) props.get("numEthernetCards"));
                            updateQry.setUpdateColumn("MEMORY_MB", (Integer) props.get("memorySizeMB"));
                            updateQry.setUpdateColumn("MEM_OVERHEAD_MB", (Long)props.get("memoryOverhead"));
                            updateQry.setUpdateColumn("MAX_CPU_MHZ", (Integer) props.get("maxCpuUsage"));
                            updateQry.setUpdateColumn("MAX_MEMORY_MB", (Integer) props.get("maxMemoryUsage"));
                            updateQry.setUpdateColumn("VM_CONNECTIONSTATE", (String) props.get("connectionState"));
                            updateQry.setUpdateColumn("VM_POWERSTATE", (String) props.get("powerState"));
                            if (props.get("bootTime") != null)
                            {
                                updateQry.setUpdateColumn("VM_BOOTUPTIME", (Timestamp) props.get("bootTime"));
                            }
                            if(props.get("toolsVersion")!= null){
                                updateQry.setUpdateColumn("TOOLS_VERSION", (String)props.get("toolsVersion"));
                                updateQry.setUpdateColumn("OS_NAME", (String)props.get("guestFullName"));
                            }

                            if(isUniqueValueGenerator(vmHostId)){
                                updateQry.setUpdateColumn("VHOST_ID", vmHostId);
                            }else if(vmHostId != null){
                                updateQry.setUpdateColumn("VHOST_ID", (Long)vmHostId);
                            }
                            updateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);

                            // A VM reported again is no longer orphaned, and its MO is queued for
                            // type apply once.
                            if(isOrphanedVM){
                                updateQry.setUpdateColumn("IS_ORPHANED", false);

                                if(vmMoid > 0){
                                    if(vmMOAddedList.isEmpty()){
                                        vmMOAddedList = new ArrayList<String>(5);
                                    }
                                    if(!vmMOAddedList.contains(moName)){
                                        vmMOAddedList.add(moName);
                                    }
                                }
                            }
                            updateQueriesList.add(updateQry);

                            entityMORVsParentMap.put(morId, vmObj.getParentMORId());
                            entityMORVsIdMap.put(morId, vmIdObj);

                        }

                        // For a new entity this stays the immutable empty list; nothing is removed
                        // from it because vmDO holds no NICs for a new id.
                        List<Long> existNicList = Collections.EMPTY_LIST;
                        if(!newEnt){
                                existNicList = new ArrayList(5);
                                Criteria vmCrit= new Criteria(new Column("VwVMNicProps","VM_ID"),(Long)vmIdObj, 0);
                                Iterator vmMapIter = vmDO.getRows("VwVMNicProps" ,vmCrit);
                                while(vmMapIter.hasNext()){
                                    Row r = (Row)vmMapIter.next();
                                    existNicList.add((Long)r.get("VMNIC_ID"));
                                }
                            }

                        Map vmNicData = vmObj.getGuestNICInfos();
                        if(!vmNicData.isEmpty()){
                            Iterator vmNicIter = vmNicData.keySet().iterator();
                            while(vmNicIter.hasNext()){
                                Integer vmNicName = (Integer) vmNicIter.next();
                                Map nicData = (Map)vmNicData.get(vmNicName);
                                Long nicId = null;
                                // NICs are matched by their key and the VM id; a matched NIC is
                                // updated, any other is added as a new row.
                                if(vmDO != null && !vmDO.isEmpty()){
                                    Criteria chkCrit1 = new Criteria(new Column("VwVMNicProps", "VMNIC_ENTITYNAME"), vmNicName, 0);
                                    Criteria chkCrit2 = new Criteria(new Column("VwVMNicProps", "VM_ID"), vmIdObj, 0);

                                    Iterator it = vmDO.getRows("VwVMNicProps", chkCrit1.and(chkCrit2));
                                    if(it.hasNext()){
                                        nicId = (Long)((Row)it.next()).get("VMNIC_ID");
                                    }
                                }

                                if(nicId != null){

                                    // NICs left in existNicList were not reported and are deleted
                                    // after the loop.
                                    existNicList.remove(nicId);

                                    UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVMNicProps");
                                    Criteria nicCrit= new Criteria(new Column("VwVMNicProps","VMNIC_ID"),nicId, 0);
                                    updateQry.setCriteria(nicCrit);

                                    updateQry.setUpdateColumn("VMNIC_MAC", (String) nicData.get("macAddress"));
                                    updateQry.setUpdateColumn("CONNECT_STATUS", (Boolean) nicData.get("isConnected"));
                                    updateQry.setUpdateColumn("NETWORK_NAME", (String) nicData.get("networkName"));
                                    updateQry.setUpdateColumn("IPADDRESSES", (String) nicData.get("nicIPs"));

                                    updateQueriesList.add(updateQry);

                                }else{
                                    Row nicRow = new Row("VwVMNicProps");

                                    if(!isUniqueValueGenerator(vmIdObj)){
                                            nicRow.set("VM_ID", (Long)vmIdObj);
                                    }else{
                                            nicRow.set("VM_ID", vmIdObj);
                                    }

                                    nicRow.set("VMNIC_ENTITYNAME", vmNicName);
                                    nicRow.set("VMNIC_MAC", (String) nicData.get("macAddress"));
                                    nicRow.set("CONNECT_STATUS", (Boolean) nicData.get("isConnected"));
                                    nicRow.set("NETWORK_NAME", (String) nicData.get("networkName"));
                                    nicRow.set("IPADDRESSES", (String) nicData.get("nicIPs"));

                                    vmwareDO.addRow(nicRow);
                                }
                            }
                        }
                        addToDeleteQueryList(existNicList, "VwVMNicProps","VMNIC_ID");
                    }
                }
                // MOs linked or changed in this pass get the VirtualMachine type applied.
                applyMOTypeList.put("VirtualMachine", vmMOAddedList);
                // Clears MO mappings of stored VMs that were not reported, but only when their
                // MOID is still mapped to a VMware VM.
                for (Long delId : existVMList) {
                    Long delMoid = idVsMOMap.get(delId);
                      if(allVwVMMOList.contains(delMoid)){
                        VMwareUtil.clearMOMappings(delId,Boolean.FALSE,Boolean.TRUE);
                    }
                }

                // VMs no longer reported are deleted; when discovering an ESX server they are marked orphaned instead
               if(!discServerESX){
                   addToDeleteQueryList(existVMList,"VwENTITYMOMAPPING","ENTITY_ID");
               }else if(!existVMList.isEmpty() && existVMList.size()>0){
                    UpdateQueryImpl orphUpdtQuery = new UpdateQueryImpl("VwVMProps");
                    Criteria orphCrit= new Criteria(new Column("VwVMProps","VM_ID"),existVMList.toArray(), 8);
                    orphUpdtQuery.setCriteria(orphCrit);
                    orphUpdtQuery.setUpdateColumn("IS_ORPHANED", true);
                    updateQueriesList.add(orphUpdtQuery);
                }

        }

}
