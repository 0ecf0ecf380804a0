package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryHdlr;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareStoreData {

    private Object vCenterIdObj = null;
    private String targetDev = null;
    private boolean discServerESX = Boolean.FALSE;

    private Map<String, Object> entityMORVsIdMap = new HashMap(50);
    private Map<String, String> entityMORVsParentMap = new HashMap(50);
    private List<String> vCenterDefFolders = new ArrayList(10);
    private Map<String, Object> updtLunNameIdMap = new HashMap(20);
    private Map<Object, ArrayList<Object>> updtExtentMap = new HashMap(50);
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();
    private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
    private Map<String, List<String>> applyMOTypeList = new HashMap(2);
    private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap();
    private List<PolledData> hostHardwarePDs = new ArrayList();
    private Timestamp lstUpdtTime;
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    private boolean stopDiscovery = Boolean.FALSE;

    private List vmReferencesList = null;
    private List<PolledData> viEntityPDList = null;
    private Map<Long, String> dupHostVCIdDelList = null;
    private List<String> delDSMOList = null;
    private List<String> unManagedList = new ArrayList();
    private TopoAPI topoAPI = null;
    private ManagedObject mgdObj = null;
    private AlertAPI alertAPI = null;
    private boolean raiseEntityAlerts = Boolean.FALSE;

    /**
     * The API handles are looked up once per instance and reused by later steps.
     */
    public VMwareStoreData() {
        if (this.topoAPI == null) {
            this.topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
        if (this.alertAPI == null) {
            this.alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
    }

    public boolean updateDataIntoDB(Map serverInfo, Map<String, Map<String, VwEntityObject>> entityObjects) throws Exception {
        String alertMessage = "";
        if (entityObjects != null && !entityObjects.isEmpty()) {
            this.targetDev = (String) serverInfo.get("dnsName");
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(this.targetDev);
            // Without a parent MOID registered for this dnsName the server is not tracked, so
            // nothing is stored.
            if (serverMoid == null) {
                return Boolean.FALSE;
            }
            this.lstUpdtTime = new Timestamp(System.currentTimeMillis());
            this.updateVCenterDetails(serverInfo);
            try {
                // Failures in bulk MO discovery are only printed, so the inventory update below
                // still runs.
                this.initiateBulkVMwareMODiscovery(entityObjects, this.targetDev);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // A duplicate host uuid found during bulk discovery aborts the whole update before any
            // entity is written.
            if (stopDiscovery) {
                return Boolean.FALSE;
            }
            if (entityObjects.containsKey("Datacenter")) {
                Map<String, VwEntityObject> dcEntities = entityObjects.get("Datacenter");
                if (!dcEntities.isEmpty()) {
                    this.updateDatacenterEntities(dcEntities);
                }
            }
            if (entityObjects.containsKey("Folder")) {
                Map<String, VwEntityObject> folderEntities = entityObjects.get("Folder");
                if (!folderEntities.isEmpty()) {
                    this.updateFolderEntities(folderEntities);
                }
            }
            // Standalone compute resources and clusters share one update; on a key clash the
            // cluster entry replaces the compute resource entry.
            if (entityObjects.containsKey("ComputeResource") || entityObjects.containsKey("ClusterComputeResource")) {
                Map<String, VwEntityObject> updateEntities = new HashMap<>();
                if (entityObjects.containsKey("ComputeResource")) {
                    updateEntities.putAll(entityObjects.get("ComputeResource"));
                }
                if (entityObjects.containsKey("ClusterComputeResource")) {
                    updateEntities.putAll(entityObjects.get("ClusterComputeResource"));
                }
                if (!updateEntities.isEmpty()) {
                    this.updateClusterEntities(updateEntities);
                }
            }
            if (entityObjects.containsKey("ResourcePool")) {
                Map<String, VwEntityObject> poolEntities = entityObjects.get("ResourcePool");
                if (!poolEntities.isEmpty()) {
                    this.updateResourcePoolEntities(poolEntities);
                }
            }
            if (entityObjects.containsKey("VirtualApp")) {
                Map<String, VwEntityObject> vAppEntities = entityObjects.get("VirtualApp");
                if (!vAppEntities.isEmpty()) {
                    this.updateVirtualAppProperties(vAppEntities);
                }
            }
            if (entityObjects.containsKey("HostSystem")) {
                Map<String, VwEntityObject> hostEntities = entityObjects.get("HostSystem");
                if (!hostEntities.isEmpty()) {
                    this.updateHostSystemEntities(hostEntities);
                }
            }
            if (entityObjects.containsKey("VirtualMachine")) {
                Map<String, VwEntityObject> vmEntities = entityObjects.get("VirtualMachine");
                if (!vmEntities.isEmpty()) {
                    // An empty VM set on an inventory update (type 2) still calls the VM update
                    // with an empty map when VMs are stored for this vCenter, so stored VMs are
                    // processed even though none came in.
                    this.updateVirtualMachineEntities(vmEntities);
                } else {
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2) {
                        DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long) this.vCenterIdObj);
                        if (vmDO != null && !vmDO.isEmpty()) {
                            this.updateVirtualMachineEntities(new HashMap<>());
                        }
                    }
                }
            }
            if (entityObjects.containsKey("Datastore")) {
                Map<String, VwEntityObject> dsEntities = entityObjects.get("Datastore");
                if (!dsEntities.isEmpty()) {
                    this.updateDatastoreEntities(dsEntities);
                }
            }
            if (entityObjects.containsKey("Network")) {
                Map<String, VwEntityObject> netEntities = entityObjects.get("Network");
                if (!netEntities.isEmpty()) {
                    this.updateNetworkEntities(netEntities);
                }
            }
            if (entityObjects.containsKey("VmwareDistributedVirtualSwitch")) {
                Map<String, VwEntityObject> dvSwitchEntities = entityObjects.get("VmwareDistributedVirtualSwitch");
                if (!dvSwitchEntities.isEmpty()) {
                    this.updateDVSwitchEntities(dvSwitchEntities);
                }
            }
            if (entityObjects.containsKey("DistributedVirtualPortgroup")) {
                Map<String, VwEntityObject> dvPGroupEntities = entityObjects.get("DistributedVirtualPortgroup");
                if (!dvPGroupEntities.isEmpty()) {
                    this.updateDVPortGroupEntities(dvPGroupEntities);
                }
            }
            // Parent links are resolved only after every entity type has been processed above, so
            // each child's parent is already known.
            this.updateEntityParentMapping();
            String message = "vCenter server " + this.targetDev + " discovery completed....";
            if (this.discServerESX) {
                message = "ESX server " + this.targetDev + " discovery completed...";
            }
            try {
                // All stored data is written first; hardware data, MO types, polls and interface
                // discovery after it act on that stored result.
                this.updateDBData();
                VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
                VMwareUtil.getInstance().updateHardwareMonitoringData(this.allHardwareInfoMap);
                this.applyMOTypes(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev));
                VMwareUtil.getInstance().addHardwarePolls(this.hostHardwarePDs);

                // Default event mappings are created only on initial discovery (type 1), so
                // inventory updates do not add them again.
                if (VMDiscoveryStatus.getInstance().getDiscoveryType(this.targetDev) == 1) {
                    this.associateServerWithDefaultEvents();
                }
                this.addVirtualEntityPolls();
                if (VMDiscoveryStatus.getInstance().getIsInterfaceDiscoveryEnabled(this.targetDev)) {
                    this.startInterfaceDiscoveryforNewVMs();
                }
                if (this.raiseEntityAlerts) {
                    this.checkForEntityAlerts();
                }
            } catch (Exception e) {
                alertMessage = e.getClass().getSimpleName();
                message = "vCenter discovery failed.Contact OpManager support for further details.(" + alertMessage + ")";
                if (this.discServerESX) {
                    message = "ESX discovery failed.Contact OpManager support for further details.(" + alertMessage + ")";
                }
                VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
                OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev), 1, this.targetDev + "_" + serverMoid, "VMware-Discovery", message, "VCENTER_DISCOVERY", this.targetDev, "VMware-Discovery", System.currentTimeMillis());
                VirtualLogger.printErr(1, "Exception in updating the collected data into DB:" + this.vmwareDO, null);
                throw e;
            }

            // The completion event is raised only on initial discovery; inventory updates finish
            // without one.
            if (VMDiscoveryStatus.getInstance().getDiscoveryType(this.targetDev) == 1) {
                OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev), 6, this.targetDev + "_" + serverMoid, "VMware-Discovery", message, "VCENTER_DISCOVERY", this.targetDev, "VMware-Discovery", System.currentTimeMillis());
            }
            return Boolean.TRUE;
        }
        // A null or empty entity map is a no-op and reports false.
        return Boolean.FALSE;
    }

    /**
     * Copies each default event template into VwEventMapping for this vCenter, keeping the
     * template's event id and severity.
     */
    private void associateServerWithDefaultEvents() {
        DataObject eventsMapDO = new WritableDataObject();
        String vcMOName = VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev);
        Long vcId = VMwareUtil.getvCenterId(vcMOName);
        // No vCenter id means no mapping rows can be keyed, so nothing is added.
        if (vcId == null) {
            return;
        }
        try {
            DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
            if (!defEventsDO.isEmpty()) {
                Iterator defEventsIter = defEventsDO.getRows("VwEventTemplate");
                while (defEventsIter.hasNext()) {
                    Row defRow = (Row) defEventsIter.next();
                    Row mapRow = new Row("VwEventMapping");
                    mapRow.set("EVENT_ID", (Long) defRow.get("EVENT_ID"));
                    mapRow.set("VCENTER_ID", vcId);
                    mapRow.set("SEVERITY", (String) defRow.get("SEVERITY"));
                    eventsMapDO.addRow(mapRow);
                }
            }
            // Runs even when there are no default templates, adding an empty DataObject; errors
            // are printed, not thrown.
            MickeyLiteUtil.getPersistence().add(eventsMapDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one list of hosts and VMs that need new managed objects and passes it to the
     * discovery handler in a single call.
     */
    private void initiateBulkVMwareMODiscovery(Map<String, Map<String, VwEntityObject>> entObjects, String targetDev) throws Exception {
        List<Map> discoverDevices = new ArrayList<>(10);

        Map<String, VwEntityObject> hostSystems = entObjects.get("HostSystem");
        List<String> chkHostUuids = new ArrayList<>();
        if (hostSystems != null && !hostSystems.isEmpty()) {
            DataObject existHostDO = null;
            // Stored hosts are read only when isUniqueValueGenerator is false for vCenterIdObj;
            // otherwise existHostDO stays null and every host is treated as new.
            if (!this.isUniqueValueGenerator(this.vCenterIdObj)) {
                existHostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) this.vCenterIdObj);
            }

            Iterator hostIter = hostSystems.values().iterator();
            while (hostIter.hasNext()) {
                VwHostSystemObject hostObj = (VwHostSystemObject) hostIter.next();
                // A host uuid seen twice stops the whole discovery
                if (!stopDiscovery && chkHostUuids.contains(hostObj.getHostUuid())) {
                    String serverType = "vCenter";
                    if (this.discServerESX) {
                        serverType = "ESX";
                    }
                    VirtualLogger.printErr(1, serverType + " " + targetDev + " inventory discovery discarded due to duplicate Host Uuid " + hostObj.getHostUuid() + " for more than one Hosts..", null);
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
                        OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1, targetDev + "_" + VMDiscoveryStatus.getInstance().getParentMOID(targetDev), "VMware-Discovery", "VMware " + serverType + " discovery discarded due to duplication of Uuid for more than one Host", "VMware-Discovery", targetDev, "VMware-Discovery", System.currentTimeMillis());
                    } else {
                        OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1, targetDev + "_" + VMDiscoveryStatus.getInstance().getParentMOID(targetDev), "VMware-Discovery", "VMware " + serverType + " Inventory update discarded due to duplication of Uuid for more than one Host", "VMware-Discovery", targetDev, "VMware-Discovery", System.currentTimeMillis());
                    }
                    stopDiscovery = Boolean.TRUE;
                } else {
                    // Once stopDiscovery is set, every remaining host is skipped, so the lookup
                    // below only runs for hosts reached before the duplicate.
                    if (stopDiscovery) {
                        continue;
                    }
                    chkHostUuids.add(hostObj.getHostUuid());
                }
                // The match against stored hosts uses the "uuid" property, while the duplicate
                // check above uses getHostUuid(); the two are read separately.
                String uuid = (String) hostObj.getMObjectProperties().get("uuid");
                Long moidVal = null;
                if (existHostDO != null && !existHostDO.isEmpty()) {
                    Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
                    Iterator exitHostIter = existHostDO.getRows("VwHOSTPROPS", uuidCrit);
                    if (exitHostIter.hasNext()) {
                        Row eHostRow = existHostDO.getRow("VwENTITYMOMAPPING", (Row) exitHostIter.next());
                        moidVal = (Long) eHostRow.get("MOID");
                    }
                }

                // A host is queued for discovery when it has no stored mapping or its mapped MOID
                // is -4; any other MOID counts as already discovered.
                if (moidVal == null || moidVal == -4) {
                    Map discParams = new HashMap<>(3);
                    discParams.put("dnsname", hostObj.getDNSName());
                    discParams.put("entityname", hostObj.getEntityName());
                    discParams.put("entitytype", "HostSystem");
                    discoverDevices.add(discParams);
                }
            }
        }
        String selVMsForDisc = VMDiscoveryStatus.getInstance().getSelectedVMRefs(targetDev);
        if (selVMsForDisc != null) {
            // Selected VM references arrive as one comma separated string, for example "vm-1,
            // vm-2", and are trimmed into a list.
            String[] vmReferences = APIUtil.getInstance().trimArray(selVMsForDisc.split(","));
            this.vmReferencesList = Arrays.asList(vmReferences);
        }
        // With no selected VM references, an initial discovery (type 1) queues no VMs unless the
        // server is migrating to the new model; hosts queued above are still sent below.
        if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1 && (this.vmReferencesList == null || this.vmReferencesList.isEmpty()) && !VMDiscoveryStatus.getInstance().isMigrateToNewModel(targetDev)) {
            VirtualLogger.printLog(1, "No VM's are selected for discovery from the received VM's list for discovery of server " + targetDev);
        } else {
            if (!stopDiscovery) {
                Map<String, VwEntityObject> virtualMachines = entObjects.get("VirtualMachine");
                if (virtualMachines != null && !virtualMachines.isEmpty()) {
                    DataObject existVMDO = null;
                    if (!this.isUniqueValueGenerator(this.vCenterIdObj)) {
                        existVMDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long) this.vCenterIdObj);
                    }

                    Iterator vmIter = virtualMachines.values().iterator();
                    while (vmIter.hasNext()) {
                        VwVMObject vmObj = (VwVMObject) vmIter.next();
                        Map props = vmObj.getMObjectProperties();
                        // A VM lacking either "uuid" or "instanceUuid" is skipped entirely,
                        // because stored VMs are matched on both values together.
                        if (props.containsKey("uuid") && props.containsKey("instanceUuid")) {
                            String uuid = (String) props.get("uuid");
                            String iUuid = (String) props.get("instanceUuid");
                            Long moidVal = null;
                            if (existVMDO != null && !existVMDO.isEmpty()) {
                                Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, 0);
                                Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, 0);

                                Iterator existVMIter = existVMDO.getRows("VwVMProps", uuidCrit.and(iUuidCrit));
                                if (existVMIter.hasNext()) {
                                    Row eVMRow = existVMDO.getRow("VwENTITYMOMAPPING", (Row) existVMIter.next());
                                    moidVal = (Long) eVMRow.get("MOID");
                                }
                            }

                            boolean discVM = Boolean.FALSE;
                            // An explicit selection list wins: only VMs whose MOR id is listed are
                            // queued, whether or not they already have a MOID.
                            if (this.vmReferencesList != null && !this.vmReferencesList.isEmpty()) {
                                if (this.vmReferencesList.contains(vmObj.getEntityMORId())) {
                                    discVM = Boolean.TRUE;
                                }
                            } else {
                                // Without a selection, a VM is queued only when auto VM discovery
                                // is enabled for the server and the VM has no MOID or MOID -4; for
                                // type 1 this also needs migration to the new model.
                                if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2) {
                                    if (VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev) && (moidVal == null || moidVal == -4)) {
                                        discVM = Boolean.TRUE;
                                    }

                                } else {
                                    if (VMDiscoveryStatus.getInstance().isMigrateToNewModel(targetDev) && VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1 && VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev) && (moidVal == null || moidVal == -4)) {
                                        discVM = Boolean.TRUE;
                                    }
                                }

                            }
                            if (discVM) {
                                Map discParams = new HashMap<>(4);
                                discParams.put("dnsname", vmObj.getDNSName());
                                discParams.put("entityname", vmObj.getEntityName());
                                discParams.put("ipaddress", vmObj.getIPAddress());
                                discParams.put("entitytype", "VirtualMachine");
                                discoverDevices.add(discParams);
                            }
                        }
                    }
                }
            }
        }
        // Nothing is handed to the discovery handler once a duplicate host uuid has stopped
        // discovery, even hosts queued before it.
        if (!stopDiscovery) {
            VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(discoverDevices, targetDev);
        }
    }
}
