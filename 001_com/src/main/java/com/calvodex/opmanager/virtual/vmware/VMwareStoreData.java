/*
 * Stores one inventory snapshot from a vCenter or standalone ESX server into the VMware entity
 * tables, then sets up polling and alerts for what changed. updateDataIntoDB first writes the
 * server row and requests MO discovery of hosts and VMs. It then reconciles each entity type, in a
 * fixed order, against the rows already stored for that vCenter id. Each step queues new rows in
 * the shared vmwareDO, update queries in updateQueriesList and delete criteria in deleteQueryList,
 * and publishes ids through entityMORVsIdMap for the steps after it. updateDBData applies the
 * queues before polls, MO types and alerts run.
 */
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
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.LinkedList;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import java.util.Properties;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import java.util.ListIterator;
import java.util.Vector;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.IntfFilterObject;
import java.net.InetAddress;

/**
 * All working state for one updateDataIntoDB call lives in these instance fields and grows as the
 * call runs. The two synchronized methods lock only on this instance, so two separate instances do
 * not serialize their database writes against each other.
 */
public class VMwareStoreData {

    /**
     * Either the Long VCENTER_ID of the stored server row, or the value read back from a freshly
     * inserted row. Every child row copies it into VCENTER_ID. It is cast to Long only when
     * isUniqueValueGenerator is false, and most stored-row lookups are skipped when it is a
     * UniqueValueHolder.
     */
    private Object vCenterIdObj = null;
    /**
     * The server's dnsName from serverInfo. Every VMDiscoveryStatus lookup (parent MO name and
     * MOID, discovery type and mode, selected VMs, credentials) is keyed by it, so
     * updateDataIntoDB sets it before calling any helper.
     */
    private String targetDev = null;
    /**
     * Set by updateVCenterDetails when the discovery server type is HostSystem. It changes the log
     * and event texts, makes the host step reuse the parent MO instead of discovering one, marks
     * missing VMs orphaned instead of deleting them, and limits datastore graphs to the two
     * free-space ones.
     */
    private boolean discServerESX = Boolean.FALSE;

    /**
     * Managed object reference id to entity id, holding a Long or a UniqueValueHolder. New
     * entities are added by updateEntityMOMappingTable and stored ones by each update step. Later
     * steps look up host, VM, switch and parent ids here, which is why the entity types are
     * processed in a fixed order.
     */
    private Map<String, Object> entityMORVsIdMap = new HashMap(50);
    /**
     * Managed object reference id to parent reference id. An entity without a parent is mapped to
     * itself. Only updateEntityParentMapping reads it, after every entity type has been processed.
     */
    private Map<String, String> entityMORVsParentMap = new HashMap(50);
    /**
     * Default folder reference ids gathered from every datacenter. It must be filled before
     * folders are processed: updateEntityMOMappingTable types these as DefaultFolder and
     * updateFolderEntities marks them DEFAULT, so datacenters run first.
     */
    private List<String> vCenterDefFolders = new ArrayList(10);
    /**
     * LUN canonical name, truncated as in the host step, mapped to LUN id. The host step fills it
     * and the datastore step reads it to resolve extent names to LUN ids.
     */
    private Map<String, Object> updtLunNameIdMap = new HashMap(20);
    /**
     * Datastore id to the LUN ids already given a VwDatastoreExtents row in this run. When two
     * datastore objects resolve to the same id, the second one does not insert the same extent
     * again.
     */
    private Map<Object, ArrayList<Object>> updtExtentMap = new HashMap(50);
    /**
     * Starts as the immutable empty list. updateVCenterDetails replaces it with a LinkedList only
     * when the server row already exists, so update queries may only be queued on paths that found
     * stored rows.
     */
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    /**
     * Same lifecycle as updateQueriesList: immutable empty until updateVCenterDetails finds a
     * stored server row. It holds every delete criterion, which updateDBData runs before the bulk
     * add.
     */
    private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
    /**
     * Collects every new row of the run across all entity types. updateDBData writes it in one add
     * call. Rows refer to one another through the id objects returned by Row.get, which is why
     * entity ids are passed around as Object.
     */
    DataObject vmwareDO = new WritableDataObject();
    /**
     * Criteria that remove another server's VwVCENTERPROPS and VICredentialMap rows once a host
     * turns out to be that server. updateDBData runs them after the bulk add and before the update
     * queries.
     */
    private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
    /**
     * Keys HostSystem and VirtualMachine map to the MO names newly tied to entities in this run.
     * applyMOTypes reads both lists and startInterfaceDiscoveryforNewVMs reads the VM list.
     */
    private Map<String, List<String>> applyMOTypeList = new HashMap(2);
    /**
     * Host MOID to a map of hardware details (vendor, model, CPU model, uuid, OS, version, time,
     * entity name). It is filled for every host with a positive MOID and passed whole to
     * updateHardwareMonitoringData.
     */
    private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap();
    /**
     * Hardware polled data built only for hosts whose MO was newly mapped in this run. After the
     * store it is handed to addHardwarePolls.
     */
    private List<PolledData> hostHardwarePDs = new ArrayList();
    /**
     * One timestamp for the whole run, taken before updateVCenterDetails. The server row, host, VM
     * and datastore LASTUPDATEDTIME columns and the hardware map all share this value.
     */
    private Timestamp lstUpdtTime;
    /**
     * Read from VMDiscoveryStatus in updateVCenterDetails and stored on the server row. When true,
     * the host and VM steps rename each mapped MO's display name to the current entity name.
     */
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    /**
     * Set only by initiateBulkVMwareMODiscovery when two hosts report the same host uuid.
     * updateDataIntoDB then returns false before any entity row is written.
     */
    private boolean stopDiscovery = Boolean.FALSE;

    /**
     * Reference ids of the VMs selected for discovery, parsed from a comma-separated setting. It
     * stays null when there is no setting. Both the discovery request and the VM step test it
     * before the auto-discovery rules.
     */
    private List vmReferencesList = null;
    /**
     * Polled data for datastore MOs created in this run, built by updateVIEntityPDList.
     * addVirtualEntityPolls adds it after the store and does nothing while it is null.
     */
    private List<PolledData> viEntityPDList = null;
    /**
     * Other servers' VCENTER_ID mapped to their MO name, for rows removed because a host is the
     * same device. The VM step uses it to let those servers' VMs be remapped, and applyMOTypes
     * uses it to delete their tasks.
     */
    private Map<Long, String> dupHostVCIdDelList = null;
    /**
     * MO names of datastores mapped under servers being removed as duplicate hosts. applyMOTypes
     * deletes these virtual MOs, ignoring failures.
     */
    private List<String> delDSMOList = null;
    /**
     * MO names that device discovery reported as not managed. applyMOTypes reassigns their polled
     * data but does not set it active.
     */
    private List<String> unManagedList = new ArrayList();
    private TopoAPI topoAPI = null;
    /**
     * Holds the last MO checked out through topoAPI. It is shared by the datastore rename and
     * checkAndUpdateDisplaynameAsEntityName, whose catch block unlocks whatever it holds.
     */
    private ManagedObject mgdObj = null;
    private AlertAPI alertAPI = null;
    /**
     * Read from VMDiscoveryStatus in updateVCenterDetails and stored on the server row. When true,
     * updateDataIntoDB runs the NIC and HBA alert checks after a successful store.
     */
    private boolean raiseEntityAlerts = Boolean.FALSE;

    /**
     * Fetches the TopoAPI and AlertAPI handles from NmsUtil. getAlert and deleteAlert fetch
     * AlertAPI again if this lookup left it null.
     */
    public VMwareStoreData() {
        if (this.topoAPI == null) {
            this.topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
        if (this.alertAPI == null) {
            this.alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
    }

    /**
     * Returns false when entityObjects is null or empty, when the server has no parent MOID, or
     * when a duplicate host uuid stops discovery. It returns true after a full store. Failures in
     * the discovery request are printed and ignored. Failures while writing raise a failure event
     * and are rethrown.
     */
    public boolean updateDataIntoDB(Map serverInfo, Map<String, Map<String, VwEntityObject>> entityObjects) throws Exception {
        String alertMessage = "";
        if (entityObjects != null && !entityObjects.isEmpty()) {
            // Must come first, since every helper reads targetDev.
            this.targetDev = (String) serverInfo.get("dnsName");
            // Without a parent MOID nothing is written, not even the server row.
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(this.targetDev);
            if (serverMoid == null) {
                return Boolean.FALSE;
            }
            // Taken before updateVCenterDetails because the server row stores it as
            // LAST_UPDATED_TIME.
            this.lstUpdtTime = new Timestamp(System.currentTimeMillis());
            // Must run before any entity step. It sets vCenterIdObj, discServerESX and the two
            // flags, and creates the update and delete lists when the server row exists.
            this.updateVCenterDetails(serverInfo);
            try {
                // Requests discovery of hosts and VMs that still lack an MO. An exception here is
                // only printed, so entities are still stored, but a duplicate host uuid found here
                // sets stopDiscovery.
                this.initiateBulkVMwareMODiscovery(entityObjects, this.targetDev);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if (stopDiscovery) {
                return Boolean.FALSE;
            }
            // Datacenters come first because they fill vCenterDefFolders, which the folder step
            // and updateEntityMOMappingTable read.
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
            // Both compute resource kinds share one reconciliation. If a reference id appears
            // under both keys, the ClusterComputeResource object wins because it is put second.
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
            // Hosts must run before VMs, datastores, networks and port groups. Those steps find
            // host ids in entityMORVsIdMap, and the datastore step finds LUN ids in
            // updtLunNameIdMap filled here.
            if (entityObjects.containsKey("HostSystem")) {
                Map<String, VwEntityObject> hostEntities = entityObjects.get("HostSystem");
                if (!hostEntities.isEmpty()) {
                    this.updateHostSystemEntities(hostEntities);
                }
            }
            if (entityObjects.containsKey("VirtualMachine")) {
                Map<String, VwEntityObject> vmEntities = entityObjects.get("VirtualMachine");
                if (!vmEntities.isEmpty()) {
                    // With an empty VM map and discovery type 2, the VM step still runs when VMs
                    // are stored. Every stored VM then stays in its existing list and is deleted,
                    // or marked orphaned for ESX.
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
            // Datastores follow hosts and VMs because their mount and VM mapping rows need those
            // ids.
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
            // Port groups follow switches because a port group whose switch id is not in
            // entityMORVsIdMap is skipped.
            if (entityObjects.containsKey("DistributedVirtualPortgroup")) {
                Map<String, VwEntityObject> dvPGroupEntities = entityObjects.get("DistributedVirtualPortgroup");
                if (!dvPGroupEntities.isEmpty()) {
                    this.updateDVPortGroupEntities(dvPGroupEntities);
                }
            }
            // Runs after every entity type so that both shared maps are complete when parent ids
            // are resolved.
            this.updateEntityParentMapping();
            String message = "vCenter server " + this.targetDev + " discovery completed....";
            if (this.discServerESX) {
                message = "ESX server " + this.targetDev + " discovery completed...";
            }
            try {
                // Writes all queued deletes, inserts and updates. The steps that follow read the
                // stored data or the MO lists built during reconciliation.
                this.updateDBData();
                // Called with the same arguments on both the success and the failure path.
                VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
                VMwareUtil.getInstance().updateHardwareMonitoringData(this.allHardwareInfoMap);
                this.applyMOTypes(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev));
                VMwareUtil.getInstance().addHardwarePolls(this.hostHardwarePDs);

                // Default event mappings are created only for discovery type 1, after the server
                // row is stored.
                if (VMDiscoveryStatus.getInstance().getDiscoveryType(this.targetDev) == 1) {
                    this.associateServerWithDefaultEvents();
                }
                this.addVirtualEntityPolls();
                if (VMDiscoveryStatus.getInstance().getIsInterfaceDiscoveryEnabled(this.targetDev)) {
                    this.startInterfaceDiscoveryforNewVMs();
                }
                // NIC and HBA alerts are raised only when the server row's RAISE_ENTITY_ALERTS
                // flag, read in updateVCenterDetails, is true.
                if (this.raiseEntityAlerts) {
                    this.checkForEntityAlerts();
                }
            } catch (Exception e) {
                // The failure text carries only the exception's simple class name, for example
                // "(NullPointerException)". The event is sent with severity argument 1 before the
                // exception is rethrown to the caller.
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

            // The completion event with severity argument 6 is sent only for discovery type 1.
            // Other types finish silently and still return true.
            if (VMDiscoveryStatus.getInstance().getDiscoveryType(this.targetDev) == 1) {
                OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev), 6, this.targetDev + "_" + serverMoid, "VMware-Discovery", message, "VCENTER_DISCOVERY", this.targetDev, "VMware-Discovery", System.currentTimeMillis());
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Copies each default event template into VwEventMapping for this server, keeping its EVENT_ID
     * and SEVERITY. It runs only after updateVCenterDetails has stored the server row. Any
     * exception is printed and the discovery continues.
     */
    private void associateServerWithDefaultEvents() {
        DataObject eventsMapDO = new WritableDataObject();
        String vcMOName = VMDiscoveryStatus.getInstance().getParentMOName(this.targetDev);
        // The id is looked up again by MO name rather than taken from vCenterIdObj. A null id
        // means no mapping is written.
        Long vcId = VMwareUtil.getvCenterId(vcMOName);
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
            // Runs even when there are no default templates, in which case the data object passed
            // to add is empty.
            MickeyLiteUtil.getPersistence().add(eventsMapDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one parameter map per host or VM that needs an MO and sends them all in a single
     * discoverHostAndVms call. A host qualifies when no stored host row for this server matches
     * its uuid property, or when the matched MOID is -4. Nothing is sent once stopDiscovery is
     * set.
     */
    private void initiateBulkVMwareMODiscovery(Map<String, Map<String, VwEntityObject>> entObjects, String targetDev) throws Exception {
        List<Map> discoverDevices = new ArrayList<>(10);

        Map<String, VwEntityObject> hostSystems = entObjects.get("HostSystem");
        List<String> chkHostUuids = new ArrayList<>();
        if (hostSystems != null && !hostSystems.isEmpty()) {
            DataObject existHostDO = null;
            // Stored host rows are read only when vCenterIdObj is a Long. For a server row created
            // in this run every host counts as unmatched.
            if (!this.isUniqueValueGenerator(this.vCenterIdObj)) {
                existHostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) this.vCenterIdObj);
            }

            Iterator hostIter = hostSystems.values().iterator();
            while (hostIter.hasNext()) {
                VwHostSystemObject hostObj = (VwHostSystemObject) hostIter.next();
                // A host uuid seen twice stops the whole discovery
                if (!stopDiscovery && chkHostUuids.contains(hostObj.getHostUuid())) {
                    // Once a duplicate is seen, the event text depends on discovery type 1 versus
                    // others. Entries gathered after this point are never sent, because the final
                    // discovery call is skipped.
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
                    // After the stop flag is set, later hosts are skipped outright. Only the host
                    // that triggered it falls through to the lookup below.
                    if (stopDiscovery) {
                        continue;
                    }
                    chkHostUuids.add(hostObj.getHostUuid());
                }
                // The stored-row match uses the uuid MObject property, while the duplicate check
                // above uses getHostUuid.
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

                // Example: no stored row gives a null moidVal, and a stored mapping with MOID -4
                // also qualifies. A stored MOID of 1501 means the host is already an MO and is not
                // sent.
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
            // The setting is split on commas and trimmed, so "vm-1, vm-2" yields the reference ids
            // vm-1 and vm-2.
            String[] vmReferences = APIUtil.getInstance().trimArray(selVMsForDisc.split(","));
            this.vmReferencesList = Arrays.asList(vmReferences);
        }
        // For discovery type 1 with no selection and no migration, VMs are not sent at all. Hosts
        // collected above are still sent.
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
                        // VMs lacking either uuid or instanceUuid are never sent for discovery.
                        if (props.containsKey("uuid") && props.containsKey("instanceUuid")) {
                            String uuid = (String) props.get("uuid");
                            String iUuid = (String) props.get("instanceUuid");
                            Long moidVal = null;
                            if (existVMDO != null && !existVMDO.isEmpty()) {
                                Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, 0);
                                Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, 0);

                                // A stored VM matches only when both UUID and INSTANCE_UUID agree.
                                Iterator existVMIter = existVMDO.getRows("VwVMProps", uuidCrit.and(iUuidCrit));
                                if (existVMIter.hasNext()) {
                                    Row eVMRow = existVMDO.getRow("VwENTITYMOMAPPING", (Row) existVMIter.next());
                                    moidVal = (Long) eVMRow.get("MOID");
                                }
                            }

                            // An explicit selection decides alone: only listed reference ids are
                            // sent. Without one, type 2 sends VMs with no MO when auto discovery
                            // is on. Type 1 sends them only when it is also migrating to the new
                            // model.
                            boolean discVM = Boolean.FALSE;
                            if (this.vmReferencesList != null && !this.vmReferencesList.isEmpty()) {
                                if (this.vmReferencesList.contains(vmObj.getEntityMORId())) {
                                    discVM = Boolean.TRUE;
                                }
                            } else {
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
        if (!stopDiscovery) {
            // One call carries every qualifying host and VM for this server.
            VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(discoverDevices, targetDev);
        }
    }


  
  /**
  * Updates vCenter/VCHost Server Properties
  *
  * @param serverAboutInfo Map
  * @exception Exception
  */
  private void updateVCenterDetails(Map serverAboutInfo) throws Exception
  {
    // Taking moid as FID of vcenter
    Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID((String) serverAboutInfo.get("dnsName"));
    // For ESX discovery this value is replaced below by the parent MO name, and that name is what
    // gets stored as INSTANCE_UUID.
    String instUuid = (String) serverAboutInfo.get("instanceUuid");

    Long vcId = null;

    // The server row is found by the parent MOID, and only the first row's VCENTER_ID is used.
    DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(serverMoid);
    if (vcDO != null && !vcDO.isEmpty()) {
      Iterator vcDOIter = vcDO.getRows("VwVCENTERPROPS");
      if(vcDOIter.hasNext()) {
        Row vCenterRow = (Row)vcDOIter.next();
        vcId = (Long) vCenterRow.get("VCENTER_ID");
      }
    }

    // A type other than vCenter or HostSystem leaves discServerESX at its current value, which
    // starts as false.
    String discServerType =  VMDiscoveryStatus.getInstance().getDiscoveryServerType(targetDev);
    // if discovery server is vCenter
    if(discServerType.equals("vCenter")) {
      discServerESX = Boolean.FALSE;
    }
    // if discovery server is ESX Host
    else if(discServerType.equals("HostSystem")) {
      discServerESX = Boolean.TRUE;
      instUuid = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
    }

    // A new server row is added at once through its own persistence call, not through vmwareDO. It
    // is therefore stored even when the entity steps later fail.
    if (vcId == null) {
      Row vCenterProps = new Row("VwVCENTERPROPS");
      vCenterProps.set("INSTANCE_UUID", instUuid);
      vCenterProps.set("MOID", serverMoid);
      vCenterProps.set("VCENTER_OS", (String)serverAboutInfo.get("osType"));
      vCenterProps.set("VCENTER_BUILD_NUMBER", (String)serverAboutInfo.get("build"));
      vCenterProps.set("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
      vCenterProps.set("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
      vCenterProps.set("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
      vCenterProps.set("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
      vCenterProps.set("PRODUCT_TYPE", (String)serverAboutInfo.get("productLineId"));
      vCenterProps.set("SCAN_INTERVAL", VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
      vCenterProps.set("LAST_UPDATED_TIME",lstUpdtTime);//To store the time at which Inventory ran
      // display name as entity name
      displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
      vCenterProps.set("DISPLAYNAME_AS_ENTITYNAME", displayNameAsEntityName);
      // raise entity alerts
      raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
      vCenterProps.set("RAISE_ENTITY_ALERTS", Boolean.valueOf(raiseEntityAlerts));
      DataObject vCenterDO = new WritableDataObject();
	  vCenterDO.addRow(vCenterProps);
      MickeyLiteUtil.getPersistence().add(vCenterDO);

      // With server role 2 the new row is also forwarded through MonitorNotifier with code 318.
      // Every other write in this class does the same.
      if (NmsUtil.getServerRole() == 2) {
        MonitorNotifier.sendData(vCenterDO, 318);
      }
      // The id is read back from the row after add. Downstream code accepts both a Long and a
      // UniqueValueHolder here.
      vCenterIdObj = vCenterProps.get("VCENTER_ID");
    }
    else {
      // For a known server the changes are queued, not executed, and run later in updateDBData
      // with the other updates.
      UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVCENTERPROPS");
      Criteria serverCrit = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, 0);
      updateQry.setCriteria(serverCrit);

      updateQry.setUpdateColumn("INSTANCE_UUID", instUuid);
      updateQry.setUpdateColumn("VCENTER_OS", (String)serverAboutInfo.get("osType"));
      updateQry.setUpdateColumn("VCENTER_BUILD_NUMBER", (String)serverAboutInfo.get("build"));
      updateQry.setUpdateColumn("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
      updateQry.setUpdateColumn("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
      updateQry.setUpdateColumn("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
      updateQry.setUpdateColumn("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
      updateQry.setUpdateColumn("PRODUCT_TYPE", (String)serverAboutInfo.get("productLineId"));
      updateQry.setUpdateColumn("SCAN_INTERVAL", VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
      updateQry.setUpdateColumn("LAST_UPDATED_TIME", lstUpdtTime);
      // display name as entity name
      displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
      updateQry.setUpdateColumn("DISPLAYNAME_AS_ENTITYNAME", displayNameAsEntityName);
      // raise entity alerts
      raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
      updateQry.setUpdateColumn("RAISE_ENTITY_ALERTS", raiseEntityAlerts);
      vCenterIdObj = vcId;

      // These are the only places the update and delete lists become mutable. This query is the
      // first element of the new update list.
      updateQueriesList = new LinkedList<>();
      deleteQueryList = new LinkedList<>();
      updateQueriesList.add(updateQry);
    }
  }


  /**
  * Stores Datacenter Object details to DB
  *
  * @param dcObjects Map
  * @exception Exception
  */
  private void updateDatacenterEntities(Map<String, VwEntityObject> dcObjects) throws Exception
  {
    // Every stored datacenter id starts in existDCList, and each one still reported is removed.
    // The ids left at the end get delete criteria on VwENTITYMOMAPPING. When vCenterIdObj is not a
    // Long, the list stays immutable empty and every datacenter is inserted as new.
    DataObject datacenterDO = null;
    List<Long> existDCList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      datacenterDO = VMwareDBUtil.getInstance().getVCenterDatacenterPropsDO((Long)vCenterIdObj);
      existDCList = new ArrayList<>(5);
      if (datacenterDO != null && !datacenterDO.isEmpty()) {
        Iterator it = datacenterDO.getRows("VwDATACENTERPROPS");
        while(it.hasNext()) {
          Object id = ((Row)it.next()).get("DATACENTER_ID");
          existDCList.add((Long)id);
        }
      }
    }
    
    Iterator dcObjIterator = dcObjects.keySet().iterator();
    while (dcObjIterator.hasNext()) {

      String morId = (String) dcObjIterator.next();

      VwDatacenterObject dcObject = (VwDatacenterObject) dcObjects.get(morId);

      String dcStatus = dcObject.getEntityStatus();
      Object dcIdObj = null;
      String dcName = null;
      if (datacenterDO != null && !datacenterDO.isEmpty()) {
        // Matched by ENTITY_REFID. If several mapping rows share the reference id, the last one
        // read wins.
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = datacenterDO.getRows("VwENTITYMOMAPPING",morCrit);
        while(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          dcIdObj = entRow.get("ENTITY_ID");
          dcName = (String) entRow.get("ENTITY_NAME");
        }
      }

      // Counts are list sizes. For example, three network reference ids and no datastores store 3
      // and 0.
      int noOfNets = 0;
      int noOfDatastores = 0;

      if (!dcObject.getNetworkMORList().isEmpty()) {
        noOfNets = dcObject.getNetworkMORList().size();
      }
      if (!dcObject.getDatastoreMORList().isEmpty()) {
        noOfDatastores = dcObject.getDatastoreMORList().size();
      }

      // A null id from updateEntityMOMappingTable means the mapping row could not be built, so no
      // props row is added either.
      if (dcIdObj == null) {
        dcIdObj = updateEntityMOMappingTable(morId, dcObject);
        if (dcIdObj == null) {
          continue;
        }

        Row dcProps = new Row("VwDATACENTERPROPS");

        dcProps.set("DATACENTER_ID", dcIdObj);
        dcProps.set("NO_OF_NETWORKS", noOfNets);
        dcProps.set("NO_OF_DATASTORES", noOfDatastores);
        dcProps.set("STATUS", dcStatus);

        vmwareDO.addRow(dcProps);

      }
      else {
        // To remove dcid
        existDCList.remove((Long)dcIdObj);
        // The name is rewritten only when it changed or the stored name is null.
        if (dcName == null || !dcName.equals(dcObject.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dcIdObj,0);
          entUpdt.setCriteria(dcCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",dcObject.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        UpdateQueryImpl dcUpdt = new UpdateQueryImpl("VwDATACENTERPROPS");

        Criteria dcCrit = new Criteria(new Column("VwDATACENTERPROPS", "DATACENTER_ID"), (Long)dcIdObj,0);
        dcUpdt.setCriteria(dcCrit);

        dcUpdt.setUpdateColumn("NO_OF_NETWORKS", noOfNets);
        dcUpdt.setUpdateColumn("NO_OF_DATASTORES", noOfDatastores);
        dcUpdt.setUpdateColumn("STATUS", dcStatus);

        updateQueriesList.add(dcUpdt);

        // Stored entities register in the shared maps here. New ones were registered inside
        // updateEntityMOMappingTable.
        entityMORVsParentMap.put(morId, dcObject.getParentMORId());
        entityMORVsIdMap.put(morId, dcIdObj);
      }

      // Default Folder List
      List<String> defaultFolders = dcObject.getDefaultFolderMORList();
      // Gathered from every reported datacenter, new or stored, before folders are processed.
      vCenterDefFolders.addAll(defaultFolders);
    }

    // Removing unwanted dc from entity mo mapping
    addToDeleteQueryList(existDCList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


  /**
  * Stores Folder Object details to DB
  *
  * @param folderObjects Map
  * @exception Exception
  */
  private void updateFolderEntities(Map<String, VwEntityObject> folderObjects) throws Exception
  {
    // Reconciles folders the same way as datacenters, with stored ids in existFolderList and
    // leftovers deleted from VwENTITYMOMAPPING. The difference is FOLDER_TYPE, which is decided
    // from the default folder list and the parent reference.
    DataObject folderDO = null;
    List<Long> existFolderList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      folderDO = VMwareDBUtil.getInstance().getVCenterFolderPropsDO((Long)vCenterIdObj);
      existFolderList = new ArrayList<>(10);
      if (folderDO != null && !folderDO.isEmpty()) {
        Iterator it = folderDO.getRows("VwFOLDERPROPS");
        while(it.hasNext()) {
          Object id = ((Row)it.next()).get("FOLDER_ID");
          existFolderList.add((Long)id);
        }
      }
    }
    
    Iterator folderObjIter = folderObjects.keySet().iterator();
    while (folderObjIter.hasNext()) {

      String morId = (String) folderObjIter.next();

      VwFolderObject folderObject = (VwFolderObject) folderObjects.get(morId);

      String folderStatus = folderObject.getEntityStatus();
      Object folderIdObj = null;
      String folderName = null;
      // A folder without a name is neither inserted nor updated, and only a log line records it.
      if (folderObject != null && folderObject.getEntityName() == null) {
        if (existFolderList.contains((Long)folderIdObj)) {
          existFolderList.remove((Long)folderIdObj);
        }
        VirtualLogger.printLog(1,"Folder Name is null for " + morId + " under " + targetDev + ".... so skipping this entry");
        continue;
      }

      if (folderDO != null && !folderDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = folderDO.getRows("VwENTITYMOMAPPING",morCrit);
       // Only the first mapping row with this reference id is used.
       if(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          folderIdObj = entRow.get("ENTITY_ID");
          folderName = (String) entRow.get("ENTITY_NAME");
        }
      }
      if (folderIdObj == null) {
        folderIdObj = updateEntityMOMappingTable(morId, folderObject);
        if (folderIdObj == null) {
          continue;
        }

        Row folderProps = new Row("VwFOLDERPROPS");

        folderProps.set("FOLDER_ID", folderIdObj);
        // Check for default folders
        if (!vCenterDefFolders.contains(morId)
          && folderObject.getParentMORId() != null) {
          folderProps.set("FOLDER_TYPE", "USER_CREATED");
        }
        else{
          folderProps.set("FOLDER_TYPE", "DEFAULT");
        }
        folderProps.set("STATUS", folderStatus);

        vmwareDO.addRow(folderProps);
      }
      else {
        // To remove folderid
        existFolderList.remove((Long)folderIdObj);
        if (folderName == null || !folderName.equals(folderObject.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria fCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)folderIdObj,0);
          entUpdt.setCriteria(fCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",folderObject.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        // A folder without a parent is mapped to itself, so updateEntityParentMapping resolves its
        // parent id to its own id.
        if (folderObject.getParentMORId() != null) {
          entityMORVsParentMap.put(morId, folderObject.getParentMORId());
        }
        else {
          entityMORVsParentMap.put(morId, morId); // to maintain hierarchy (for vm folder entity) without root folder
        }

        entityMORVsIdMap.put(morId, folderIdObj);
      }
    }

    // Removing unwanted folders from entity mo mapping
    addToDeleteQueryList(existFolderList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


  /**
  * Stores Cluster Object details to DB
  *
  * @param clusterObjects Map
  * @exception Exception
  */
  private void updateClusterEntities(Map<String, VwEntityObject> clusterObjects) throws Exception
  {
    // Reconciles ComputeResource and ClusterComputeResource objects into VwCLUSTERPROPS. Counts
    // come from the network, datastore and host lists. CPU, memory, DRS and DAS values are copied
    // from MObject properties with casts to Integer, Long and Boolean, so those properties must
    // carry those types or be absent.
    DataObject clusterDO = null;
    List<Long> existClusterList = Collections.EMPTY_LIST;
    // if vCenter Id value does not generate proper unique value, skip its query.
    if(!isUniqueValueGenerator(vCenterIdObj)){
      clusterDO = VMwareDBUtil.getInstance().getVCenterClusterPropsDO((Long)vCenterIdObj);
      existClusterList = new ArrayList<>(10);
      if(clusterDO != null && !clusterDO.isEmpty()) {
        Iterator it = clusterDO.getRows("VwCLUSTERPROPS");
        while(it.hasNext()) {
          Long id = (Long)((Row)it.next()).get("CLUSTER_ID");
          existClusterList.add(id);
        }
      }
    }

    Iterator clusterObjIter = clusterObjects.keySet().iterator();
    while (clusterObjIter.hasNext()) {

      String morId = (String) clusterObjIter.next();
      VwClusterObject clusterObj = (VwClusterObject) clusterObjects.get(morId);

      clusterObj.getEntityStatus();
      Object clusterIdObj = null;
      String clusterName = null;
      // Every mapping row with this reference id is scanned and the last one wins.
      if (clusterDO != null && !clusterDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
        Iterator dcIter = clusterDO.getRows("VwENTITYMOMAPPING",morCrit);
        while(dcIter.hasNext()) {
          Row entRow = (Row)dcIter.next();
          clusterIdObj = entRow.get("ENTITY_ID");
          clusterName = (String) entRow.get("ENTITY_NAME");
        }
      }

      int noOfNets = 0;
      int noOfDatastores = 0;
      int noOfHosts = 0;

      if (!clusterObj.getNetworkMORList().isEmpty()) {
        noOfNets = clusterObj.getNetworkMORList().size();
      }
      if (!clusterObj.getDatastoreMORList().isEmpty()) {
        noOfDatastores = clusterObj.getDatastoreMORList().size();
      }
      if (!clusterObj.getHostSystemMORList().isEmpty()) {
        noOfHosts = clusterObj.getHostSystemMORList().size();
      }

      Map props = clusterObj.getMObjectProperties();
      
      // New clusters get a mapping row first. If that fails, the cluster is skipped without a
      // props row.
      if (clusterIdObj == null) {
        clusterIdObj = updateEntityMOMappingTable(morId, clusterObj);
        if (clusterIdObj == null) {
          continue;
        }

        Row clusterProps = new Row("VwCLUSTERPROPS");

        clusterProps.set("CLUSTER_ID", clusterIdObj);

        clusterProps.set("NO_OF_NETWORKS", noOfNets);
        clusterProps.set("NO_OF_DATASTORES", noOfDatastores);
        clusterProps.set("NO_OF_HOSTS", noOfHosts);

        clusterProps.set("TOTAL_CPU_GHZ", (Integer)props.get("totalCpu"));
        clusterProps.set("TOTAL_MEMORY_GB", (Long)props.get("totalMemory"));
        clusterProps.set("EFFECTIVE_CPU", (Integer)props.get("effectiveCpu"));
        clusterProps.set("EFFECTIVE_MEMORY", (Long)props.get("effectiveMemory"));
        clusterProps.set("DRS_ENABLED", (Boolean)props.get("drsEnabled"));
        clusterProps.set("DAS_ENABLED", (Boolean)props.get("dasEnabled"));
        clusterProps.set("STATUS", clusterObj.getEntityStatus());

        vmwareDO.addRow(clusterProps);
      }
      else {
        // For stored clusters the name is queued for update only when it differs, while the props
        // row is rewritten on every run.
        if (clusterName == null || !clusterName.equals(clusterObj.getEntityName()) ) {
          UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");

          Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)clusterIdObj,0);
          entUpdt.setCriteria(dcCrit);

          entUpdt.setUpdateColumn("ENTITY_NAME",clusterObj.getEntityName());
          updateQueriesList.add(entUpdt);
        }

        // To remove clusterid
        existClusterList.remove((Long)clusterIdObj);
        UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwCLUSTERPROPS");

        Criteria entCrit = new Criteria(new Column("VwCLUSTERPROPS", "CLUSTER_ID"), (Long)clusterIdObj,0);
        entUpdt.setCriteria(entCrit);

        entUpdt.setUpdateColumn("NO_OF_NETWORKS", noOfNets);
        entUpdt.setUpdateColumn("NO_OF_DATASTORES", noOfDatastores);
        entUpdt.setUpdateColumn("NO_OF_HOSTS", noOfHosts);

        entUpdt.setUpdateColumn("TOTAL_CPU_GHZ", (Integer)props.get("totalCpu"));
        entUpdt.setUpdateColumn("TOTAL_MEMORY_GB", (Long)props.get("totalMemory"));
        entUpdt.setUpdateColumn("EFFECTIVE_CPU", (Integer)props.get("effectiveCpu"));
        entUpdt.setUpdateColumn("EFFECTIVE_MEMORY", (Long)props.get("effectiveMemory"));
        entUpdt.setUpdateColumn("DRS_ENABLED", (Boolean)props.get("drsEnabled"));
        entUpdt.setUpdateColumn("DAS_ENABLED", (Boolean)props.get("dasEnabled"));
        entUpdt.setUpdateColumn("STATUS", clusterObj.getEntityStatus());

        updateQueriesList.add(entUpdt);

        entityMORVsParentMap.put(morId, clusterObj.getParentMORId());
        entityMORVsIdMap.put(morId, clusterIdObj);
      }
    }

    // Removing unwanted clusters from entity mo mapping
    addToDeleteQueryList(existClusterList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


    /**
     * Reconciles resource pools into VwRESOURCEPOOLPROPS. A new row sets NO_OF_VMS and
     * NO_OF_SUBPOOLS only when the lists are non-empty, while an update always writes the counts,
     * so empty lists store 0. Stored ids still reported are removed from existPoolList and the
     * rest are deleted.
     */
    private void updateResourcePoolEntities(Map<String,VwEntityObject> poolObjects) throws  Exception {
        DataObject poolDO=null;
        List<Long> existPoolList = Collections.EMPTY_LIST;

        if (!isUniqueValueGenerator(vCenterIdObj)) {
            poolDO = VMwareDBUtil.getInstance().getVCenterPoolPropsDO((Long) vCenterIdObj);
            existPoolList = new ArrayList<Long>(10);
            if (poolDO != null && !poolDO.isEmpty()) {
                Iterator it = poolDO.getRows("VwRESOURCEPOOLPROPS");
                while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("POOL_ID");
                    existPoolList.add((Long) id);
                }
            }
        }
        for(Iterator poolObjIter=poolObjects.keySet().iterator();poolObjIter.hasNext();)    {
            final String morId=(String)poolObjIter.next();
            VwResourcePoolObject poolObj=(VwResourcePoolObject)poolObjects.get(morId);
            poolObj.getEntityStatus();
            Object poolIdObj=null; String poolName=null;
            if (poolDO != null && !poolDO.isEmpty()) {
                Criteria morCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_REFID"),morId,0);
                Iterator poolIter=poolDO.getRows("VwENTITYMOMAPPING",morCrit);
                // Only the first mapping row with this reference id is used.
                if(poolIter.hasNext()) {
                    Row entRow=(Row)poolIter.next();
                    poolIdObj=entRow.get("ENTITY_ID");
                    poolName=(String)entRow.get("ENTITY_NAME");
                }
            }
            int noOfSubpools=0,noOfVMs=0;
            if(!poolObj.getResourcePoolMORList().isEmpty())
                noOfSubpools=poolObj.getResourcePoolMORList().size();
            if(!poolObj.getVirtualMachineMORList().isEmpty())
                noOfVMs=poolObj.getVirtualMachineMORList().size();
            Map props=poolObj.getMObjectProperties();
            if(poolIdObj==null)   {
                poolIdObj=updateEntityMOMappingTable(morId,poolObj);
                // A failed mapping row skips the pool entirely.
                if(poolIdObj==null) continue;
                Row poolProps=new Row("VwRESOURCEPOOLPROPS");
                poolProps.set("POOL_ID",poolIdObj);
                if(!poolObj.getVirtualMachineMORList().isEmpty())
                    poolProps.set("NO_OF_VMS",poolObj.getVirtualMachineMORList().size());
                if(!poolObj.getResourcePoolMORList().isEmpty())
                    poolProps.set("NO_OF_SUBPOOLS",poolObj.getResourcePoolMORList().size());
                poolProps.set("CPU_RESERVED",(Long)props.get("cpuReservation"));
                poolProps.set("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                poolProps.set("CPU_LIMIT",(Long)props.get("cpuLimit"));
                poolProps.set("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                poolProps.set("MEM_RESERVED",(Long)props.get("memReservation"));
                poolProps.set("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                poolProps.set("MEM_LIMIT",(Long)props.get("memLimit"));
                poolProps.set("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                poolProps.set("STATUS",poolObj.getEntityStatus());
                vmwareDO.addRow(poolProps);
                // The continue skips the shared-map puts below. New pools were already registered
                // by updateEntityMOMappingTable.
                continue;
            }
            else {
                if(poolName==null || !poolName.equals(poolObj.getEntityName())) {
                    UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)poolIdObj,0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME",poolObj.getEntityName());

                    updateQueriesList.add(entUpdt);
                }
                // The Long cast selects List.remove(Object), so the stored id is removed and the
                // pool is not deleted.
                existPoolList.remove((Long) poolIdObj);
                UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwRESOURCEPOOLPROPS");
                Criteria entCrit=new Criteria(new Column("VwRESOURCEPOOLPROPS","POOL_ID"),(Long)poolIdObj,0);
                entUpdt.setCriteria(entCrit);

                entUpdt.setUpdateColumn("NO_OF_VMS",noOfVMs);
                entUpdt.setUpdateColumn("NO_OF_SUBPOOLS",noOfSubpools);
                entUpdt.setUpdateColumn("CPU_RESERVED",(Long)props.get("cpuReservation"));
                entUpdt.setUpdateColumn("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                entUpdt.setUpdateColumn("CPU_LIMIT",(Long)props.get("cpuLimit"));
                entUpdt.setUpdateColumn("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                entUpdt.setUpdateColumn("MEM_RESERVED",(Long)props.get("memReservation"));
                entUpdt.setUpdateColumn("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                entUpdt.setUpdateColumn("MEM_LIMIT",(Long)props.get("memLimit"));
                entUpdt.setUpdateColumn("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                entUpdt.setUpdateColumn("STATUS",poolObj.getEntityStatus());
                updateQueriesList.add(entUpdt);
            }
            // Reached only for stored pools, since the new-pool branch ends with continue.
            entityMORVsParentMap.put(morId,poolObj.getParentMORId());
            entityMORVsIdMap.put(morId,poolIdObj);
        }
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    /**
     * Reconciles virtual apps into VwVirtualAppProps, following the resource pool pattern with the
     * same continue after inserts. It also stores the vApp state, suspended flag and instance
     * uuid. The local names reuse "pool" but refer to vApps.
     */
    private void updateVirtualAppProperties(Map<String,VwEntityObject> vAppObjects) throws Exception {
        DataObject poolDO = null;
        List<Long> existPoolList = Collections.EMPTY_LIST;

        if (!isUniqueValueGenerator(vCenterIdObj)) {
            poolDO = VMwareDBUtil.getInstance().getVCenterVAppPropsDO((Long) vCenterIdObj);
            existPoolList = new ArrayList<Long>(10);
            if (poolDO != null && !poolDO.isEmpty()) {
                Iterator it = poolDO.getRows("VwVirtualAppProps");
                while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("VAPP_ID");
                    existPoolList.add((Long) id);
                }
            }
        }

        for(Iterator poolObjIter=vAppObjects.keySet().iterator();poolObjIter.hasNext();)    {
            final String morId=(String)poolObjIter.next();
            VwVAppObject poolObj=(VwVAppObject)vAppObjects.get(morId);
            poolObj.getEntityStatus();
            Object poolIdObj=null; String poolName=null;
            if (poolDO != null && !poolDO.isEmpty()) {
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
                Iterator poolIter = poolDO.getRows("VwENTITYMOMAPPING", morCrit);
                // Only the first mapping row with this reference id is used.
                if (poolIter.hasNext()) {
                    Row entRow = (Row) poolIter.next();
                    poolIdObj = entRow.get("ENTITY_ID");
                    poolName = (String) entRow.get("ENTITY_NAME");
                }
            }
            Map props=poolObj.getMObjectProperties();
            if(poolIdObj==null)   {
                poolIdObj=updateEntityMOMappingTable(morId,poolObj);
                if(poolIdObj==null) continue;
                Row poolProps=new Row("VwVirtualAppProps");
                poolProps.set("VAPP_ID",poolIdObj);
                poolProps.set("VAPP_STATE",(String)props.get("vAppState"));
                poolProps.set("SUSPENDED",(Boolean)props.get("suspended"));
                poolProps.set("INSTANCE_UUID",(String)props.get("instanceUuid"));
                poolProps.set("CPU_RESERVED",(Long)props.get("cpuReservation"));
                poolProps.set("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                poolProps.set("CPU_LIMIT",(Long)props.get("cpuLimit"));
                poolProps.set("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                poolProps.set("MEM_RESERVED",(Long)props.get("memReservation"));
                poolProps.set("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                poolProps.set("MEM_LIMIT",(Long)props.get("memLimit"));
                poolProps.set("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                poolProps.set("STATUS",poolObj.getEntityStatus());
                vmwareDO.addRow(poolProps);
                continue;
            }
            else {
                if (poolName == null || !poolName.equals(poolObj.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) poolIdObj, 0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", poolObj.getEntityName());

                    updateQueriesList.add(entUpdt);
                }
                // Removing the id keeps this vApp out of the deletions queued at the end.
                existPoolList.remove((Long) poolIdObj);
                UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwVirtualAppProps");
                Criteria entCrit=new Criteria(new Column("VwVirtualAppProps","VAPP_ID"),(Long)poolIdObj,0);
                entUpdt.setCriteria(entCrit);

                entUpdt.setUpdateColumn("VAPP_STATE",(String)props.get("vAppState"));
                entUpdt.setUpdateColumn("SUSPENDED",(Boolean)props.get("suspended"));
                entUpdt.setUpdateColumn("INSTANCE_UUID",(String)props.get("instanceUuid"));
                entUpdt.setUpdateColumn("CPU_RESERVED",(Long)props.get("cpuReservation"));
                entUpdt.setUpdateColumn("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                entUpdt.setUpdateColumn("CPU_LIMIT",(Long)props.get("cpuLimit"));
                entUpdt.setUpdateColumn("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                entUpdt.setUpdateColumn("MEM_RESERVED",(Long)props.get("memReservation"));
                entUpdt.setUpdateColumn("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                entUpdt.setUpdateColumn("MEM_LIMIT",(Long)props.get("memLimit"));
                entUpdt.setUpdateColumn("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                entUpdt.setUpdateColumn("STATUS",poolObj.getEntityStatus());
                updateQueriesList.add(entUpdt);
            }
            entityMORVsParentMap.put(morId,poolObj.getParentMORId());
            entityMORVsIdMap.put(morId,poolIdObj);
        }
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
 // MO names of unmanaged hosts


  /*
   * Syncs VMware host system entities with the database: matches hosts to existing mappings,
   * queues inserts and updates for hardware, CPU, NIC, switch, port group, bus adapter, LUN
   * and path records, then removes stale entries.
   */
  private void updateHostSystemEntities(final Map<String, VwEntityObject> hostObjects) throws Exception {
    // Host ids and MOIDs gathered here decide whether each reported host reuses a stored row,
    // needs a new MO, or takes over a duplicate server. After the per-host loop, stale hosts and
    // LUNs are removed.
    DataObject hostDO = null;
    List<Long> existHostList = Collections.EMPTY_LIST;

    // 1_1. Get MOIDs of all hosts already mapped
    DataObject allVwHostsDO = VMwareDBUtil.getInstance().getVmHostListDO();
    List<Long> allVwHostLists = new ArrayList<Long>();
    if (allVwHostsDO != null && !allVwHostsDO.isEmpty()) {
      Iterator<Row> allRows = allVwHostsDO.getRows("VwENTITYMOMAPPING");
      while (allRows.hasNext()) {
        Row r = allRows.next();
        Long rMoid = (Long) r.get("MOID");
        // Only positive MOIDs are kept, so the list answers whether an MO is already tied to a
        // host under any server.
        if (rMoid > 0) {
          allVwHostLists.add(rMoid);
        }
      }
    }

    // 1_2. Get mappings of existing HostSystems on current vCenter/server
    Map<Object, Long> idVsMOMap = new HashMap<Object, Long>(5);
    if (!isUniqueValueGenerator(vCenterIdObj)) {
      hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) vCenterIdObj);
      existHostList = new ArrayList<Long>(10);
      if (hostDO != null && !hostDO.isEmpty()) {
        Iterator it = hostDO.getRows("VwENTITYMOMAPPING");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long id = (Long) r.get("ENTITY_ID");
          Long moid = (Long) r.get("MOID");
          idVsMOMap.put(id, moid);
          existHostList.add(id);
        }
      }
    }
    Map<Long, String> dupHostCheckMap = null;
    DataObject existingAllvcDO = null;
    // Skipped for ESX discovery. For a vCenter, it maps every other server row's MOID to its
    // INSTANCE_UUID. ESX rows store their MO name there, so a host whose MOID and name match such
    // a row is that same device added earlier as a standalone ESX server.
    if (!discServerESX) {
      existingAllvcDO = VMwareDBUtil.getInstance().getVCenterListDO();
      Long currentTMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
      if (existingAllvcDO != null && !existingAllvcDO.isEmpty()) {
        // other vCenters, used to detect duplicate hosts already inserted
        dupHostCheckMap = new HashMap<Long, String>();
        Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS");
        while (allVCRows.hasNext()) {
          Row vcR = allVCRows.next();
          Long vcRmoid = (Long) vcR.get("MOID");
          if (!currentTMoid.equals(vcRmoid)) {
            dupHostCheckMap.put((Long) vcR.get("MOID"), (String) vcR.get("INSTANCE_UUID"));
          }
        }
      }
    }

    // 2. Cache common device properties
    Map updateProps = new HashMap();
    updateProps.put("devCategory", "Server");
    updateProps.put("virtualType", "VMware-Host");
    // Discovery mode 1 passes the list of devices to discover along with the request.
    boolean isBulkDisc = (VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1);
    updateProps.put("isVIDiscovery", isBulkDisc);
    if (isBulkDisc) {
      updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
    }

    // LUNS/Disks Props
    Map<String, Object> updtLunDisksKey = new HashMap<String, Object>(20);  // <key: (String) diskKey, value: (Long) lunId>
    Map<String, Object> uKeyUpdtMap = new HashMap<String, Object>();
    List<Long> existLunIds = Collections.EMPTY_LIST;
    DataObject vcLunsDO = null;
    if (!isUniqueValueGenerator(vCenterIdObj)) {
      vcLunsDO = VMwareDBUtil.getInstance().getvCenterLunPropsDO((Long) vCenterIdObj);
      if (vcLunsDO != null && !vcLunsDO.isEmpty()) {
        Iterator lunIter = vcLunsDO.getRows("VwLUNProps");
        // Every stored LUN id for the server starts here. Ids reported by any host are removed,
        // and the rest are deleted after the loop.
        if (existLunIds.isEmpty()) {
          existLunIds = new ArrayList<Long>(20);
        }
        while (lunIter.hasNext()) {
          Long id = (Long) ((Row) lunIter.next()).get("LUN_ID");
          if (!existLunIds.contains(id)) {
            existLunIds.add(id);
          }
        }
      }
    }
    String vCenterMO = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
    Iterator hostObjIter = hostObjects.keySet().iterator();
    List<String> hostMOAddedList = Collections.EMPTY_LIST;
    while (hostObjIter.hasNext()) {
      String morId = (String) hostObjIter.next();
      VwHostSystemObject hostObj = (VwHostSystemObject) hostObjects.get(morId);
      // check if already exist using uuid
      Object hostIdObj = null;
      String existMoName = null;
      String existDnsName = null;
      Map props = hostObj.getMObjectProperties();
      String uuid = (String) props.get("uuid");
      if (hostDO != null && !hostDO.isEmpty()) {
        // Selection is based on only uuid
        Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
        // When the matched mapping has a positive MOID, the stored MO name and DNS name are read
        // through the ManagedObject and Node rows.
        Iterator hostIter = hostDO.getRows("VwHOSTPROPS", uuidCrit);
        if (hostIter.hasNext()) {
          Row vwHP = (Row) hostIter.next();
          Row vwEMP = hostDO.getRow("VwENTITYMOMAPPING", vwHP);
          if ((Long) vwEMP.get("MOID") > 0) {
            Row mObj = hostDO.getRow("ManagedObject", vwEMP);
            existMoName = (String) mObj.get("NAME");
            existDnsName = (String) (hostDO.getRow("Node", mObj)).get("DNSNAME");
          }
          hostIdObj = vwHP.get("VHOST_ID");
        }
      }
      // Without a stored MO, the reported DNS name is used for the hardware poll check.
      if (existDnsName == null) {
        existDnsName = hostObj.getDNSName();
      }

      // Stays -4 for hosts without a stored row. A stored host takes its mapped MOID, and only a
      // -4 there triggers discovery. Example: stored MOID 1501 skips discovery, while no row
      // triggers it.
      Long hostMoid = -4l;
      String moName = null;
      String hostDNS = null;
      if (hostIdObj != null) {
        hostMoid = idVsMOMap.get(hostIdObj);
      }
      if (hostMoid == -4l) {
        // 3. Update(Discover) Devices
        updateProps.put("displayName", hostObj.getEntityName());
        updateProps.put("osType", "ESXServer");
        // An ESX server is itself the only host, so the parent MO, name and target DNS are reused
        // instead of discovering a device.
        if (discServerESX) {
          hostMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
          moName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
          hostDNS = targetDev;
        } else {
          Map discoveryResult = VirtualizationUtil.discoverDevice(hostObj.getDNSName(), null, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
          hostMoid = (Long) discoveryResult.get("moID");
          moName = (String) discoveryResult.get("name");
          hostDNS = (String) discoveryResult.get("dnsname");
          // add unmanaged server to exception list (moname)
          if (discoveryResult.get("isManaged") != null && !(Boolean) discoveryResult.get("isManaged")) {
            unManagedList.add(moName);
          }
        }
      }
      // Only logged. The host is still stored, with a -4 or null MOID.
      if (hostMoid == null || hostMoid == -4l) {
        VirtualLogger.printLog(1, "HostSystem " + hostObj.getEntityName() + " not discovered with dnsName:" + hostObj.getDNSName() + ". Verify if hostsystem dnsName is set properly in MOB/vSphere");
      }
      boolean newEnt = false;
      boolean alreadyMappedMO = true;
      if (hostIdObj == null) {
        newEnt = true;
        boolean deleteDupHost = false;
        // A duplicate needs a positive MOID that belongs to another server row whose stored
        // INSTANCE_UUID equals this MO name, ignoring case.
        if (hostMoid > 0 && dupHostCheckMap != null && dupHostCheckMap.containsKey(hostMoid) && dupHostCheckMap.get(hostMoid).equalsIgnoreCase(moName)) {
          deleteDupHost = true;
        }
        // The MO is tied to the new entity only when it is positive, not already used by this
        // server, and either unused by any server or a duplicate being taken over. Otherwise
        // setEntityMOID is not called here.
        if (hostMoid > 0 && !idVsMOMap.containsValue(hostMoid) && (!allVwHostLists.contains(hostMoid) || deleteDupHost)) {
          hostObj.setEntityMOID(hostMoid);
          if (hostMOAddedList.isEmpty()) {
            hostMOAddedList = new ArrayList<String>(5);
          }
          alreadyMappedMO = false;
          hostMOAddedList.add(moName);
          // Taking over a duplicate records the old server's id and name and its datastore MO
          // names. It queues deletion of its server and credential rows, clears its sessions and
          // drops its NIC and HBA alerts. The queued deletes run after the bulk add.
          if (deleteDupHost) {
            if (dupHostBasedDelete.isEmpty()) {
              dupHostBasedDelete = new LinkedList<Criteria>();
            }
            Criteria delVCCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0);
            Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS", delVCCrit);
            if (allVCRows.hasNext()) {
              Row delVCCRow = allVCRows.next();
              if (dupHostVCIdDelList == null) {
                dupHostVCIdDelList = new HashMap<Long, String>();
              }
              Row delVCMRow = existingAllvcDO.getRow("ManagedObject", delVCCRow);
              dupHostVCIdDelList.put((Long) delVCCRow.get("VCENTER_ID"), (String) delVCMRow.get("NAME"));
              DataObject moDSEntityDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail((Long) delVCCRow.get("VCENTER_ID"), new ArrayList<String>(Arrays.asList(new String[]{"Datastore"})));
              if (moDSEntityDO != null && !moDSEntityDO.isEmpty()) {
                Iterator<Row> alldelRowsIter = moDSEntityDO.getRows("VwENTITYMOMAPPING");
                while (alldelRowsIter.hasNext()) {
                  Row delERow = alldelRowsIter.next();
                  Row delMRow = moDSEntityDO.getRow("ManagedObject", delERow);
                  if (delMRow != null) {
                    if (delDSMOList == null) {
                      delDSMOList = new ArrayList<String>();
                    }
                    delDSMOList.add((String) delMRow.get("NAME"));
                  }
                }
              }
            }
            dupHostBasedDelete.add(new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0));
            dupHostBasedDelete.add(new Criteria(new Column("VICredentialMap", "MOID"), hostMoid, 0));
            if (moName != null) {
              VMwareSessionHandler.getInstance().clearServerSessions(moName);
            }
            deleteEntityAlertForDupHost(hostMoid);
          } // if duplicate host
        }
        // The new entity id, or null on failure, is paired with the MOID so later hosts see this
        // MO as used.
        hostIdObj = updateEntityMOMappingTable(morId, hostObj);
        idVsMOMap.put(hostIdObj, hostMoid);
      }
      // skip hosts that got no entity id
      if (hostIdObj == null) {
        continue;
      }
      // 3.1. get hardware polling
      if (hostMoid > 0) {
        // save hardware info
        HashMap<String, Object> hardwareInfoMap = new HashMap<String, Object>(9);
        hardwareInfoMap.put("MOID", hostMoid);
        hardwareInfoMap.put("HW_MANUFACTURER", (String) props.get("hwVendor"));
        hardwareInfoMap.put("HW_MODEL", (String) props.get("hwModel"));
        hardwareInfoMap.put("HW_ARCHITECTURE", (String) props.get("cpuModel"));
        hardwareInfoMap.put("HW_UUID", (String) props.get("uuid"));
        hardwareInfoMap.put("HW_OS", (String) props.get("osType"));
        hardwareInfoMap.put("HW_OSVERSION", (String) props.get("productVersion"));
        hardwareInfoMap.put("LAST_UPDATED_TIME", lstUpdtTime);
        hardwareInfoMap.put("ENTITY_NAME", hostObj.getEntityName());
        allHardwareInfoMap.put(hostMoid, hardwareInfoMap);
        if (!alreadyMappedMO) {
          hostHardwarePDs.add(VMwareUtil.getInstance().getHardwarePoll(moName, hostDNS, vCenterMO));
        }
      }
      // New hosts store every property. Mapping rows and props rows are inserted together through
      // vmwareDO.
      if (newEnt) {
        Row hostProps = new Row("VwHOSTPROPS");
        hostProps.set("VHOST_ID", hostIdObj);
        hostProps.set("UUID", (String) props.get("uuid"));
        if (!isUniqueValueGenerator(vCenterIdObj)) {
          hostProps.set("VCENTER_ID", (Long) vCenterIdObj);
        } else {
          hostProps.set("VCENTER_ID", vCenterIdObj);
        }
        hostProps.set("HARDWARE_MODEL", (String) props.get("hwModel"));
        hostProps.set("CPU_MODEL", (String) props.get("cpuModel"));
        hostProps.set("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));
        hostProps.set("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));
        hostProps.set("CPU_THREADS", (Integer) props.get("cpuThreads"));
        hostProps.set("CPU_CORES", (Integer) props.get("cpuCores"));
        hostProps.set("NUM_PNIC", (Integer) props.get("numNics"));
        hostProps.set("NUM_HBA", (Integer) props.get("numHBAs"));
        hostProps.set("MEM_CAPACITY_MB", (Long) props.get("memorySize"));
        hostProps.set("BUILD_INFO", (String) props.get("buildInfo"));
        hostProps.set("OS_TYPE", (String) props.get("osType"));
        hostProps.set("VENDOR_NAME", (String) props.get("vendor"));
        hostProps.set("HARDWARE_VENDOR", (String) props.get("hwVendor"));
        hostProps.set("SYSUPTIME", (Timestamp) props.get("bootTime"));
        hostProps.set("POWER_STATE", (String) props.get("powerState"));
        hostProps.set("CONNECTION_STATUS", (String) props.get("connectionState"));
        hostProps.set("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
        hostProps.set("LASTUPDATEDTIME", lstUpdtTime);
        vmwareDO.addRow(hostProps);
        if (displayNameAsEntityName && hostMoid > 0) {
          this.checkAndUpdateDisplaynameAsEntityName((moName == null ? existMoName : moName), hostObj.getEntityName());
        }
      } else {
        // updateMO is set when the stored mapping MOID is -4 and discovery has now produced a
        // positive one. Example: stored -4 and discovered 2301 rewrites MOID to 2301 and queues
        // the MO for type assignment.
        boolean updateMO = false;
        if (idVsMOMap.containsKey(hostIdObj) && hostMoid > 0) {
          Long mappedMoid = idVsMOMap.get(hostIdObj);
          if (mappedMoid == -4l && !mappedMoid.equals(hostMoid)) {
            updateMO = true;
            if (hostMOAddedList.isEmpty()) {
              hostMOAddedList = new ArrayList<String>(5);
            }
            hostMOAddedList.add(moName);
          } // mapped device found
        }

        // The Long cast selects List.remove(Object), keeping this host out of the stale list.
        existHostList.remove((Long) hostIdObj);
        // Stored hosts with an MO only get their hardware poll checked. They are not added to
        // hostHardwarePDs.
        if (existMoName != null && hostMoid > 0) {
          // check hardware polling configured
          VMwareUtil.getInstance().checkAndAddHardwarePolldata(existMoName, existDnsName, vCenterMO);
        }
        // update ENTITY_NAME and ENTITY_REFID if changed
        Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, 0);
        Iterator iter = hostDO.getRows("VwENTITYMOMAPPING", crit);
        if (iter.hasNext()) {
          Row r = (Row) iter.next();
          String entName = (String) r.get("ENTITY_NAME");
          String entRefId = (String) r.get("ENTITY_REFID");
          // Besides name and reference id, the mapping MOID is rewritten when updateMO is true.
          if (!entName.equals(hostObj.getEntityName()) || !entRefId.equals(morId) || updateMO) {
            UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, 0);
            entUpdt.setCriteria(entCrit);
            entUpdt.setUpdateColumn("ENTITY_NAME", hostObj.getEntityName());
            entUpdt.setUpdateColumn("ENTITY_REFID", morId);
            if (updateMO) {
              entUpdt.setUpdateColumn("MOID", hostMoid);
            } // update mappedmo for already discovered mo properly
            updateQueriesList.add(entUpdt);
          }
          if (displayNameAsEntityName && hostMoid > 0) {
            this.checkAndUpdateDisplaynameAsEntityName((moName == null ? existMoName : moName), hostObj.getEntityName());
          }
        }
        // update HostProps
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHOSTPROPS");
        Criteria hostCrit = new Criteria(new Column("VwHOSTPROPS", "VHOST_ID"), (Long) hostIdObj, 0);
        updateQry.setCriteria(hostCrit);
        updateQry.setUpdateColumn("HARDWARE_MODEL", (String) props.get("hwModel"));
        updateQry.setUpdateColumn("CPU_MODEL", (String) props.get("cpuModel"));
        updateQry.setUpdateColumn("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));
        updateQry.setUpdateColumn("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));
        updateQry.setUpdateColumn("CPU_THREADS", (Integer) props.get("cpuThreads"));
        updateQry.setUpdateColumn("CPU_CORES", (Integer) props.get("cpuCores"));
        updateQry.setUpdateColumn("NUM_PNIC", (Integer) props.get("numNics"));
        updateQry.setUpdateColumn("NUM_HBA", (Integer) props.get("numHBAs"));
        updateQry.setUpdateColumn("MEM_CAPACITY_MB", (Long) props.get("memorySize"));
        updateQry.setUpdateColumn("BUILD_INFO", (String) props.get("buildInfo"));
        updateQry.setUpdateColumn("OS_TYPE", (String) props.get("osType"));
        updateQry.setUpdateColumn("VENDOR_NAME", (String) props.get("vendor"));
        updateQry.setUpdateColumn("HARDWARE_VENDOR", (String) props.get("hwVendor"));
        updateQry.setUpdateColumn("SYSUPTIME", (Timestamp) props.get("bootTime"));
        updateQry.setUpdateColumn("POWER_STATE", (String) props.get("powerState"));
        updateQry.setUpdateColumn("CONNECTION_STATUS", (String) props.get("connectionState"));
        updateQry.setUpdateColumn("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
        updateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);
        updateQueriesList.add(updateQry);
        entityMORVsParentMap.put(morId, hostObj.getParentMORId());
        entityMORVsIdMap.put(morId, hostIdObj);
      }
      // HostCPU Package Processing
      DataObject hostCPUDO = null;
      if (!newEnt) {
        hostCPUDO = VMwareDBUtil.getInstance().getHostSystemCPUDO((Long) hostIdObj);
      }
      List<Long> existCPUList = Collections.EMPTY_LIST;
      if (hostCPUDO != null && !hostCPUDO.isEmpty()) {
        existCPUList = new ArrayList<Long>(5);
        Iterator cpuIter = hostCPUDO.getRows("VwHostCPUProps");
        while (cpuIter.hasNext()) {
          Row r = (Row) cpuIter.next();
          existCPUList.add((Long) r.get("PACKAGE_ID"));
        }
      }
      List cpuPkgDataList = hostObj.getCPUPackageData();
      if (!cpuPkgDataList.isEmpty()) {
        for (int k = 0; k < cpuPkgDataList.size(); k++) {
          Map pkgData = (Map) cpuPkgDataList.get(k);
          Integer pkgIndex = (Integer) pkgData.get("index");
          Long pkgId = null;

          if (hostCPUDO != null && !hostCPUDO.isEmpty()) {
            // CPU packages are matched by their index within the host.
            Criteria chkCrit = new Criteria(new Column("VwHostCPUProps", "CPU_PKG_INDEX"), pkgIndex, 0);
            Iterator it = hostCPUDO.getRows("VwHostCPUProps", chkCrit);
            if (it.hasNext()) {
              pkgId = (Long) ((Row) it.next()).get("PACKAGE_ID");
              existCPUList.remove(pkgId);
            }
          }
          if (pkgId != null) {
            existCPUList.remove(pkgId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostCPUProps");
            Criteria nicCrit = new Criteria(new Column("VwHostCPUProps", "PACKAGE_ID"), pkgId, 0);
            updateQry.setCriteria(nicCrit);
            updateQry.setUpdateColumn("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
            updateQry.setUpdateColumn("VENDOR", (String) pkgData.get("vendor"));
            updateQry.setUpdateColumn("DESCRIPTION", (String) pkgData.get("description"));
            updateQry.setUpdateColumn("SPEED", (Long) pkgData.get("cpuSpeed"));
            updateQry.setUpdateColumn("BUS_SPEED", (Long) pkgData.get("busSpeed"));
            updateQueriesList.add(updateQry);
          } else {
            Row cpuRow = new Row("VwHostCPUProps");
            // A child row takes the host id cast to Long for stored hosts, and the object as is
            // when it is a UniqueValueHolder.
            if (!isUniqueValueGenerator(hostIdObj)) {
              cpuRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              cpuRow.set("VHOST_ID", hostIdObj);
            }
            cpuRow.set("CPU_PKG_INDEX", pkgIndex);
            cpuRow.set("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
            cpuRow.set("VENDOR", (String) pkgData.get("vendor"));
            cpuRow.set("DESCRIPTION", (String) pkgData.get("description"));
            cpuRow.set("SPEED", (Long) pkgData.get("cpuSpeed"));
            cpuRow.set("BUS_SPEED", (Long) pkgData.get("busSpeed"));
            vmwareDO.addRow(cpuRow);
          }
        }
      }
      // Packages no longer reported are deleted by PACKAGE_ID alone.
      addToDeleteQueryList(existCPUList, "VwHostCPUProps", "PACKAGE_ID");
      // HostPhysicalNics Processing
      DataObject hostNetDO = null;
      if (!newEnt) {
        hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO((Long) hostIdObj);
      }
      List<Long> existPnicList = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existPnicList = new ArrayList<Long>(5);
        Iterator pnicIter = hostNetDO.getRows("VwPhysicalNicProps");
        while (pnicIter.hasNext()) {
          Row r = (Row) pnicIter.next();
          existPnicList.add((Long) r.get("UPLINK_ID"));
        }
      }
      Map pnicsData = hostObj.getPNicsInfo();
      if (!pnicsData.isEmpty()) {
        Iterator pnicsIter = pnicsData.keySet().iterator();
        while (pnicsIter.hasNext()) {
          String nicName = (String) pnicsIter.next();
          Map nicData = (Map) pnicsData.get(nicName);
          String nicMac = (String) nicData.get("mac");
          Long uplinkId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            // A physical NIC matches only when both MAC and name agree. A changed MAC inserts a
            // new row and deletes the old one.
            Criteria chkCrit1 = new Criteria(new Column("VwPhysicalNicProps", "MAC_ADDRESS"), nicMac, 0);
            Criteria chkCrit2 = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_NAME"), nicName, 0);
            Iterator it = hostNetDO.getRows("VwPhysicalNicProps", chkCrit1.and(chkCrit2));
            if (it.hasNext()) {
              uplinkId = (Long) ((Row) it.next()).get("UPLINK_ID");
            }
          }
          if (uplinkId != null) {
            existPnicList.remove(uplinkId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwPhysicalNicProps");
            Criteria pnicCrit = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_ID"), uplinkId, 0);
            updateQry.setCriteria(pnicCrit);
            updateQry.setUpdateColumn("UPLINK_DRIVER", (String) nicData.get("driver"));
            updateQry.setUpdateColumn("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
            updateQry.setUpdateColumn("NIC_SUBNET", (String) nicData.get("subnetMask"));
            updateQry.setUpdateColumn("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
            updateQry.setUpdateColumn("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
            updateQry.setUpdateColumn("LINK_SPEED", (Integer) nicData.get("linkSpeed"));
            updateQueriesList.add(updateQry);
          } else {
            Row nicRow = new Row("VwPhysicalNicProps");
            if (!isUniqueValueGenerator(hostIdObj)) {
              nicRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              nicRow.set("VHOST_ID", hostIdObj);
            }
            nicRow.set("UPLINK_NAME", nicName);
            nicRow.set("MAC_ADDRESS", nicMac);
            nicRow.set("UPLINK_DRIVER", (String) nicData.get("driver"));
            nicRow.set("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
            nicRow.set("NIC_SUBNET", (String) nicData.get("subnetMask"));
            nicRow.set("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
            nicRow.set("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
            nicRow.set("LINK_SPEED", (Integer) nicData.get("linkSpeed"));

            vmwareDO.addRow(nicRow);
          }
        }
      }
      // Alerts for removed NICs, keyed "VMware_NIC_" plus the uplink id, are deleted before the
      // rows are.
      if (existPnicList != null && !existPnicList.isEmpty()) {
        deleteEntityAlert(existPnicList, "PhysicalNic");
      }
      addToDeleteQueryList(existPnicList, "VwPhysicalNicProps", "UPLINK_ID");
      // HostSwitch Processing
      List<Long> existVSwitch = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existVSwitch = new ArrayList<Long>(5);
        Iterator swIter = hostNetDO.getRows("VwHostSwitchProps");
        while (swIter.hasNext()) {
          Row r = (Row) swIter.next();
          existVSwitch.add((Long) r.get("VSWITCH_ID"));
        }
      }
      Map switchesData = hostObj.getVSwitchInfo();
      if (!switchesData.isEmpty()) {
        Iterator switchIter = switchesData.keySet().iterator();
        while (switchIter.hasNext()) {
          String switchName = (String) switchIter.next();
          Map sData = (Map) switchesData.get(switchName);
          Long swId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            // Virtual switches are matched by name within this host's data.
            Criteria chkCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_NAME"), switchName, 0);
            Iterator it = hostNetDO.getRows("VwHostSwitchProps", chkCrit);
            if (it.hasNext()) {
              swId = (Long) ((Row) it.next()).get("VSWITCH_ID");
            }
          }
          if (swId != null) {
            existVSwitch.remove(swId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostSwitchProps");
            Criteria swCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_ID"), swId, 0);
            updateQry.setCriteria(swCrit);
            updateQry.setUpdateColumn("VSWITCH_MTU", (Integer) sData.get("mtu"));
            updateQry.setUpdateColumn("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
            updateQry.setUpdateColumn("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
            updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) sData.get("numPorts"));
            updateQry.setUpdateColumn("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
            updateQueriesList.add(updateQry);
          } else {
            Row sRow = new Row("VwHostSwitchProps");
            sRow.set("VSWITCH_NAME", switchName);
            sRow.set("VSWITCH_MTU", (Integer) sData.get("mtu"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              sRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              sRow.set("VHOST_ID", hostIdObj);
            }
            sRow.set("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
            sRow.set("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
            sRow.set("NO_OF_PORTS", (Integer) sData.get("numPorts"));
            sRow.set("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
            vmwareDO.addRow(sRow);
          }
        }
      }
      addToDeleteQueryList(existVSwitch, "VwHostSwitchProps", "VSWITCH_ID");
      // HostPortGroup Processing
      List<Long> existPGroup = Collections.EMPTY_LIST;
      if (hostNetDO != null && !hostNetDO.isEmpty()) {
        existPGroup = new ArrayList<Long>(5);
        Iterator pgIter = hostNetDO.getRows("VwHostPortGroup");
        while (pgIter.hasNext()) {
          Row r = (Row) pgIter.next();
          existPGroup.add((Long) r.get("VPORTGROUP_ID"));
        }
      }
      Map portGroupsData = hostObj.getPortGroupsInfo();
      if (!portGroupsData.isEmpty()) {
        Iterator pgIterator = portGroupsData.keySet().iterator();
        while (pgIterator.hasNext()) {
          String pgName = (String) pgIterator.next();
          Map pgData = (Map) portGroupsData.get(pgName);
          String vswitchName = (String) pgData.get("vswitchName");
          Long pId = null;

          if (hostNetDO != null && !hostNetDO.isEmpty()) {
            // Port groups are matched by name within this host's data.
            Criteria chkCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_NAME"), pgName, 0);
            Iterator it = hostNetDO.getRows("VwHostPortGroup", chkCrit);
            if (it.hasNext()) {
              Row eR = (Row) it.next();
              pId = (Long) eR.get("VPORTGROUP_ID");
            }
          }
          if (pId != null) {
            existPGroup.remove(pId);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostPortGroup");
            Criteria pCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_ID"), pId, 0);
            updateQry.setCriteria(pCrit);
            updateQry.setUpdateColumn("VLAN_ID", (Integer) pgData.get("vlanId"));
            updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
            updateQry.setUpdateColumn("VSWITCH_NAME", vswitchName);
            updateQueriesList.add(updateQry);
          } else {
            Row pgRow = new Row("VwHostPortGroup");
            pgRow.set("VPORTGROUP_NAME", pgName);
            pgRow.set("VLAN_ID", (Integer) pgData.get("vlanId"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              pgRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              pgRow.set("VHOST_ID", hostIdObj);
            }
            pgRow.set("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
            pgRow.set("VSWITCH_NAME", vswitchName);

            vmwareDO.addRow(pgRow);
          }
        }
      }
      addToDeleteQueryList(existPGroup, "VwHostPortGroup", "VPORTGROUP_ID");
      // HostBusAdapters Processing
      List<Long> existHBAs = Collections.EMPTY_LIST;
      DataObject hbaDObj = null;
      if (!newEnt) {
        existHBAs = new ArrayList<Long>(5);
        hbaDObj = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO((Long) hostIdObj);
        Iterator hbaIt = hbaDObj.getRows("VwHostBusAdapters");
        while (hbaIt.hasNext()) {
          existHBAs.add((Long) ((Row) hbaIt.next()).get("VHOSTHBA_ID"));
        }
      }
      //Output - Map of HostBusAdapter key Vs Id to use while inserting scsi targets and multipaths
      Map adapterKeyVsIdMap = Collections.EMPTY_MAP;
      Map busAdaptersData = hostObj.getHostBusAdapterInfo();
      if (!busAdaptersData.isEmpty()) {
        adapterKeyVsIdMap = new HashMap<String, Long>(busAdaptersData.size());
        Iterator hbaIterator = busAdaptersData.keySet().iterator();
        while (hbaIterator.hasNext()) {
          String hbaKey = (String) hbaIterator.next();
          Map hbaData = (Map) busAdaptersData.get(hbaKey);
          String hbaDevice = (String) hbaData.get("device");
          Long hbaid = null;
          if (hbaDObj != null && !hbaDObj.isEmpty()) {
            // HBAs are matched by device name.
            Criteria chkCrit = new Criteria(new Column("VwHostBusAdapters", "HBA_DEVICE"), hbaDevice, 0);
            Iterator it = hbaDObj.getRows("VwHostBusAdapters", chkCrit);
            if (it.hasNext()) {
              hbaid = (Long) ((Row) it.next()).get("VHOSTHBA_ID");
            }
          }
          if (hbaid != null) {
            existHBAs.remove(hbaid);
            adapterKeyVsIdMap.put(hbaKey, hbaid);
            UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHostBusAdapters");
            Criteria cri = new Criteria(new Column("VwHostBusAdapters", "VHOSTHBA_ID"), hbaid, 0);
            updateQry.setCriteria(cri);
            updateQry.setUpdateColumn("HBA_MODEL", (String) hbaData.get("model"));
            updateQry.setUpdateColumn("HBA_DRIVER", (String) hbaData.get("driver"));
            updateQry.setUpdateColumn("HBA_STATUS", (String) hbaData.get("status"));
            updateQry.setUpdateColumn("BUS_NUMBER", (Integer) hbaData.get("bus"));
            updateQry.setUpdateColumn("HBA_TYPE", (String) hbaData.get("type"));
            updateQueriesList.add(updateQry);
          } else {
            Row hbaRow = new Row("VwHostBusAdapters");
            hbaRow.set("HBA_DEVICE", (String) hbaData.get("device"));
            hbaRow.set("HBA_MODEL", (String) hbaData.get("model"));
            if (!isUniqueValueGenerator(hostIdObj)) {
              hbaRow.set("VHOST_ID", (Long) hostIdObj);
            } else {
              hbaRow.set("VHOST_ID", hostIdObj);
            }
            hbaRow.set("HBA_DRIVER", (String) hbaData.get("driver"));
            hbaRow.set("HBA_STATUS", (String) hbaData.get("status"));
            hbaRow.set("BUS_NUMBER", (Integer) hbaData.get("bus"));
            hbaRow.set("HBA_TYPE", (String) hbaData.get("type"));
            vmwareDO.addRow(hbaRow);
            // map cache for scsi targets
            adapterKeyVsIdMap.put(hbaKey, hbaRow.get("VHOSTHBA_ID"));
          }
        }
      }
      // Alerts keyed "VMware_HBA_" plus the id are deleted for adapters no longer reported.
      if (existHBAs != null && !existHBAs.isEmpty()) {
        deleteEntityAlert(existHBAs, "HostBusAdapter");
      }
      addToDeleteQueryList(existHBAs, "VwHostBusAdapters", "VHOSTHBA_ID");
      // ScsiLun/LunDisks Processing
      DataObject hostLunDObj = null;
      if (!newEnt) {
        existHBAs = new ArrayList<Long>(5);
        hostLunDObj = VMwareDBUtil.getInstance().getHostSystemLunsDO((Long) hostIdObj);
      }
      Map scsiLunData = hostObj.getScsiLunInfo();
      List<Long> existHostLuns = Collections.EMPTY_LIST;
      if (hostLunDObj != null && !hostLunDObj.isEmpty()) {
        existHostLuns = new ArrayList<Long>(15);
        // Only this host's LUN mappings are loaded into existHostLuns.
        Criteria hLunCrit = new Criteria(new Column("VwHostLunMapping", "VHOST_ID"), (Long) hostIdObj, 0);
        Iterator hLunIter = hostLunDObj.getRows("VwHostLunMapping", hLunCrit);
        while (hLunIter.hasNext()) {
          Row r = (Row) hLunIter.next();
          existHostLuns.add((Long) r.get("LUN_ID"));
        }
      }
      if (!scsiLunData.isEmpty()) {
        Iterator scsiLunIter = scsiLunData.keySet().iterator();
        while (scsiLunIter.hasNext()) {
          String lunKey = (String) scsiLunIter.next();
          Map lunData = (Map) scsiLunData.get(lunKey);
          String canname = (String) lunData.get("canonicalName");
          // canonical names of 100 or more characters are truncated
          canname = canname.length() >= 100 ? (canname.substring(0, 97) + "--") : canname;
          // Example: a 120-character canonical name is cut to its first 97 characters plus "--",
          // which is 99 characters. Each LUN key is handled once per run, so a second host sharing
          // it goes straight to its own mapping.
          if (!updtLunDisksKey.containsKey(lunKey)) {
            Long lunId = null;
            Long oldCapacity = null;
            String lunUuid = (String) lunData.get("uuid");
            // Combines uuid and canonical name, for example "u1::naa.6000", to detect the same LUN
            // reported under a different key.
            String uKey = lunUuid + "::" + canname;
            if (vcLunsDO != null && !vcLunsDO.isEmpty()) {
              Criteria chkCrit = new Criteria(new Column("VwLUNProps", "CANONICAL_NAME"), canname, 0);
              Criteria uuidCrit = new Criteria(new Column("VwLUNProps", "LUN_UUID"), lunUuid, 0);
              Iterator it = vcLunsDO.getRows("VwLUNProps", chkCrit.and(uuidCrit));
              if (it.hasNext()) {
                Row eR = (Row) it.next();
                lunId = (Long) eR.get("LUN_ID");
                oldCapacity = (Long) eR.get("CAPACITY_MB");
              }
            }
            // same uuid and canonical name already processed for another key
            if (uKeyUpdtMap != null && uKeyUpdtMap.containsKey(uKey)) {
              // Reuses the id found for the same uuid and canonical name, so only one VwLUNProps
              // row exists for both keys.
              updtLunDisksKey.put(lunKey, uKeyUpdtMap.get(uKey));
              updtLunNameIdMap.put(canname, uKeyUpdtMap.get(uKey));
            } // existing
            else if (lunId != null) {
              existLunIds.remove(lunId);
              updtLunDisksKey.put(lunKey, lunId);
              updtLunNameIdMap.put(canname, lunId);
              uKeyUpdtMap.put(uKey, lunId);
              // don't update capacity if null
              if (lunData.get("capacityMB") != null) {
                Long capacity = (Long) lunData.get("capacityMB");
                // The display name and capacity are rewritten only when the capacity changed or
                // none was stored.
                if (oldCapacity == null || !capacity.equals(oldCapacity)) {
                  UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNProps");
                  Criteria cri = new Criteria(new Column("VwLUNProps", "LUN_ID"), lunId, 0);
                  updateQry.setCriteria(cri);
                  updateQry.setUpdateColumn("LUN_DISPLAYNAME", (String) lunData.get("displayName"));
                  updateQry.setUpdateColumn("CAPACITY_MB", (Long) lunData.get("capacityMB"));
                  updateQueriesList.add(updateQry);
                }
              }
            } // new
            else {
              // A new LUN row belongs to the server, not the host. The host link is made through
              // VwHostLunMapping below.
              Row lunRow = new Row("VwLUNProps");
              if (!isUniqueValueGenerator(vCenterIdObj)) {
                lunRow.set("VCENTER_ID", (Long) vCenterIdObj);
              } else {
                lunRow.set("VCENTER_ID", vCenterIdObj);
              }
              lunRow.set("LUN_UUID", (String) lunData.get("uuid"));
              lunRow.set("LUN_VENDOR", (String) lunData.get("vendor"));
              lunRow.set("LUN_MODEL", (String) lunData.get("model"));
              lunRow.set("CANONICAL_NAME", canname);
              lunRow.set("LUN_SERIAL", (String) lunData.get("serialNumber"));
              lunRow.set("LUN_DISPLAYNAME", (String) lunData.get("displayName"));
              lunRow.set("LUN_TYPE", (String) lunData.get("lunType"));
              if (lunData.get("capacityMB") != null) {
                lunRow.set("CAPACITY_MB", (Long) lunData.get("capacityMB"));
              }
              vmwareDO.addRow(lunRow);
              // cache lun id for lookup by key and by canonical name
              updtLunDisksKey.put(lunKey, lunRow.get("LUN_ID"));
              updtLunNameIdMap.put(canname, lunRow.get("LUN_ID"));
            }
          }
          // A stored Long id already mapped to this host is kept. Any other id, including one
          // created this run, gets a new mapping row.
          Object lunId = updtLunDisksKey.get(lunKey);
          // Keep existing host's lun mapping or add a new one
          if (!isUniqueValueGenerator(lunId) && existHostLuns.contains((Long) lunId)) {
            existHostLuns.remove((Long) lunId);
          } else {
            Row hostLun = new Row("VwHostLunMapping");
            if (isUniqueValueGenerator(lunId)) {
              hostLun.set("LUN_ID", lunId);
            } else {
              hostLun.set("LUN_ID", (Long) lunId);
            }
            if (isUniqueValueGenerator(hostIdObj)) {
              hostLun.set("VHOST_ID", hostIdObj);
            } else {
              hostLun.set("VHOST_ID", (Long) hostIdObj);
            }
            vmwareDO.addRow(hostLun);
          }
        }
      }
      // Deletes are scoped to this host through the five-argument overload, which does nothing
      // when the host id is a UniqueValueHolder.
      addToDeleteQueryList(existHostLuns, "VwHostLunMapping", "LUN_ID", "VHOST_ID", hostIdObj);
      // ScsiTargets Processing
      Map hbaVsIndexVsIdMap = Collections.EMPTY_MAP;
      List<Long> existTargets = Collections.EMPTY_LIST;
      if (hbaDObj != null && !hbaDObj.isEmpty()) {
        existTargets = new ArrayList<Long>(15);
        Iterator tIter = hbaDObj.getRows("VwSCSITargetProps");
        while (tIter.hasNext()) {
          Row r = (Row) tIter.next();
          existTargets.add((Long) r.get("SCSI_TARGETID"));
        }
      }

      List scsiTargetInfo = hostObj.getScsiTargetInfo();
      if (!scsiTargetInfo.isEmpty()) {
        hbaVsIndexVsIdMap = new HashMap<Object, Map>(10);
        for (int k = 0; k < scsiTargetInfo.size(); k++) {
          Map targetData = (Map) scsiTargetInfo.get(k);
          String hbaKey = (String) targetData.get("hbaKey");
          Object hbaId = adapterKeyVsIdMap.get(hbaKey);
          // Targets on an HBA key not seen above are skipped.
          if (hbaId != null) {
            Integer tIndex = (Integer) targetData.get("targetIndex");
            boolean add = true;
            Map indexVsIdMap = Collections.EMPTY_MAP;
            if (hbaVsIndexVsIdMap.containsKey(hbaId)) {
              indexVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
            } else {
              indexVsIdMap = new HashMap<Integer, Object>(5);
            }
            // Stored targets are searched only for a Long HBA id, since an HBA created now has
            // none.
            if (!isUniqueValueGenerator(hbaId)) {
              Criteria chkCrit1 = new Criteria(new Column("VwSCSITargetProps", "VHOSTHBA_ID"), (Long) hbaId, 0);
              Criteria chkCrit2 = new Criteria(new Column("VwSCSITargetProps", "TARGET_INDEX"), tIndex, 0);
              Iterator it = hbaDObj.getRows("VwSCSITargetProps", chkCrit1.and(chkCrit2));
              if (it.hasNext()) {
                Object scsiTId = ((Row) it.next()).get("SCSI_TARGETID");
                add = false;
                existTargets.remove((Long) scsiTId);
                indexVsIdMap.put(tIndex, scsiTId);
              }
            }
            // A second target with the same index on the same HBA in this run is not inserted
            // again.
            if (indexVsIdMap.containsKey(tIndex)) {
              add = false;
            }
            if (add) {
              Row scsiRow = new Row("VwSCSITargetProps");
              if (isUniqueValueGenerator(hbaId)) {
                scsiRow.set("VHOSTHBA_ID", hbaId);
              } else {
                scsiRow.set("VHOSTHBA_ID", (Long) hbaId);
              }
              scsiRow.set("TARGET_INDEX", tIndex);
              scsiRow.set("TARGET_TYPE", (String) targetData.get("targetType"));
              scsiRow.set("ISCSI_NAME", (String) targetData.get("iScsiName"));
              scsiRow.set("TARGET_IDENTIFIER", (String) targetData.get("targetIdentifier"));
              scsiRow.set("TARGET_NWWN", (Long) targetData.get("targetNWWN"));
              scsiRow.set("TARGET_PWWN", (Long) targetData.get("targetPWWN"));
              vmwareDO.addRow(scsiRow);
              indexVsIdMap.put(tIndex, scsiRow.get("SCSI_TARGETID"));
            }
            hbaVsIndexVsIdMap.put(hbaId, indexVsIdMap);
          }
        }
      }
      // Targets no longer reported are deleted by SCSI_TARGETID alone.
      addToDeleteQueryList(existTargets, "VwSCSITargetProps", "SCSI_TARGETID");
      // LunMultiPaths Processing
      Map<String, Map<String, Long>> existPaths = Collections.EMPTY_MAP;
      ArrayList<String> existPathIds = new ArrayList<String>(1);
      DataObject hostPathsDObj = null;
      if (!newEnt) {
        hostPathsDObj = VMwareDBUtil.getInstance().getHostSystemHBALunPathsDO((Long) hostIdObj);
        if (hostPathsDObj != null && !hostPathsDObj.isEmpty()) {
          existPaths = new HashMap<String, Map<String, Long>>(50);
          existPathIds = new ArrayList<String>(50);
          Iterator pathIter = hostPathsDObj.getRows("VwLUNMultiPath");
          while (pathIter.hasNext()) {
            Row r = (Row) pathIter.next();
            Map<String, Long> detail = new HashMap<String, Long>(3);
            detail.put("HBA", (Long) r.get("VHOSTHBA_ID"));
            detail.put("LUN", (Long) r.get("LUN_ID"));
            detail.put("TARGET", (Long) r.get("SCSI_TARGETID"));
            existPathIds.add(r.get("LUN_ID") + "_" + r.get("SCSI_TARGETID"));
            existPaths.put((String) r.get("CANONICAL_NAME"), detail);
          }
        }
      }
      List multiPathsInfo = hostObj.getMultiPathInfo(); 
      if (!multiPathsInfo.isEmpty()) {
        // Each LUN-target pair is handled once per run, even when several path entries report it.
        List<String> updtPaths = new ArrayList<String>(multiPathsInfo.size());
        for (int k = 0; k < multiPathsInfo.size(); k++) {
          Map pathData = (Map) multiPathsInfo.get(k);
          String hbaKey = (String) pathData.get("adapterKey");
          Object hbaId = adapterKeyVsIdMap.get(hbaKey);
          String lunKey = (String) pathData.get("lunKey");
          Object lunId = updtLunDisksKey.get(lunKey);
          Integer tIndex = (Integer) pathData.get("targetIndex");
          Object scsiId = null;
          if (hbaVsIndexVsIdMap.containsKey(hbaId)) {
            Map indVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
            scsiId = indVsIdMap.get(tIndex);
          }
          String pathName = (String) pathData.get("pathCanName");
          // A path is stored only when its HBA, LUN and target ids are all known.
          if (hbaId != null && lunId != null && scsiId != null) {
            String pathID = lunId + "_" + scsiId;
            // A stored pair is updated by canonical name and target, and removed from the stale
            // map under the reported name.
            if (existPathIds.contains(pathID) && !updtPaths.contains(pathID) && !isUniqueValueGenerator(scsiId)) {
              existPathIds.remove(pathID);
              existPaths.remove(pathName);
              UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNMultiPath");
              Criteria cri1 = new Criteria(new Column("VwLUNMultiPath", "CANONICAL_NAME"), pathName, 0);
              Criteria cri2 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), (Long) scsiId, 0);
              updateQry.setCriteria(cri1.and(cri2));
              updateQry.setUpdateColumn("PATH_STATE", (String) pathData.get("pathState"));
              updateQry.setUpdateColumn("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
              updateQry.setUpdateColumn("CANONICAL_NAME", (String) pathData.get("pathCanName"));
              updateQueriesList.add(updateQry);
            } else if (!updtPaths.contains(pathID)) {
              Row pathRow = new Row("VwLUNMultiPath");
              if (isUniqueValueGenerator(lunId)) {
                pathRow.set("LUN_ID", lunId);
              } else {
                pathRow.set("LUN_ID", (Long) lunId);
              }
              if (isUniqueValueGenerator(hbaId)) {
                pathRow.set("VHOSTHBA_ID", hbaId);
              } else {
                pathRow.set("VHOSTHBA_ID", (Long) hbaId);
              }
              if (isUniqueValueGenerator(scsiId)) {
                pathRow.set("SCSI_TARGETID", scsiId);
              } else {
                pathRow.set("SCSI_TARGETID", (Long) scsiId);
              }
              pathRow.set("CANONICAL_NAME", pathName);
              pathRow.set("PATH_STATE", (String) pathData.get("pathState"));
              pathRow.set("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
              vmwareDO.addRow(pathRow);
            }
            updtPaths.add(pathID);
          } //paths validation
        }
      }
      // Stored paths whose canonical names were not reported are deleted by LUN, HBA and target
      // together.
      if (!existPaths.isEmpty()) {
        Iterator existPathIter = existPaths.keySet().iterator();
        while (existPathIter.hasNext()) {
          String pName = (String) existPathIter.next();
          Map<String, Long> pathDetail = (Map<String, Long>) existPaths.get(pName);
          Criteria delC1 = new Criteria(new Column("VwLUNMultiPath", "LUN_ID"), pathDetail.get("LUN"), 0);
          Criteria delC2 = new Criteria(new Column("VwLUNMultiPath", "VHOSTHBA_ID"), pathDetail.get("HBA"), 0);
          Criteria delC3 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), pathDetail.get("TARGET"), 0);
          deleteQueryList.add(delC1.and(delC2.and(delC3)));
        }
      }
    } // host iterator
    // Holds the MO names newly tied to hosts. It may be the immutable empty list when none were.
    applyMOTypeList.put("HostSystem", hostMOAddedList);
    // Add list of stale entity ids to be deleted
    addToDeleteQueryList(existLunIds, "VwLUNProps", "LUN_ID");
    // Each stale host whose MOID is mapped somewhere has its MO mappings cleared, and every stale
    // host loses its NIC and HBA alerts. This runs before updateDBData, so its child rows are
    // still there to read.
    for (Long delId : existHostList) {
      Long delMoid = idVsMOMap.get(delId);
      if (allVwHostLists.contains(delMoid)) {
        VMwareUtil.clearMOMappings(delId, false, true);
      }
      deleteEntityAlertForRemovedHost(delId);
    }
    addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
  }


     /**
      * Reconciles VMs by uuid and instance uuid, and decides for each VM whether to discover an
      * MO, reuse or take over one, or leave it unmapped. Mappings under other servers are deleted
      * at once when a VM has moved. VMs no longer reported are deleted, or marked orphaned for
      * ESX.
      */
     private void updateVirtualMachineEntities(Map<String, VwEntityObject> processedVMs) throws Exception{

                DataObject vmDO = null;
                List<Long> existVMList = Collections.EMPTY_LIST;
                // All VM mappings on every server. Positive MOIDs fill allVwVMMOList. VMs of
                // servers being removed as duplicate hosts are noted by MO name so they can be
                // remapped.
                DataObject allVwVMsDO = VMwareDBUtil.getInstance().getVmListDO();
                List<Long> allVwVMMOList = new ArrayList<Long>();
               Map<String, Long> delVCvmList=new HashMap<String, Long>();
                        if(allVwVMsDO!=null && !allVwVMsDO.isEmpty()){
                            Iterator<Row> allRows = allVwVMsDO.getRows("VwENTITYMOMAPPING");
                            while(allRows.hasNext()){
                                Row r=allRows.next();
                                Long rMoid=(Long) r.get("MOID");
                                if(rMoid>0L){
                                allVwVMMOList.add(rMoid);
                                }
                                if(dupHostVCIdDelList !=null && dupHostVCIdDelList.containsKey((Long)r.get("VCENTER_ID"))){
                                    Row mR=allVwVMsDO.getRow("ManagedObject",r);
                                     if(mR!=null){
                                        delVCvmList.put((String)mR.get("NAME"),rMoid);
                                    }
                                }
                            }
                        }

                // Entity id to MOID for this server's stored VMs. New VMs are added as they are
                // created.
                Map<Object,Long> idVsMOMap = new HashMap<Object, Long>(40);
                if(!isUniqueValueGenerator(vCenterIdObj)){
                    vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long)vCenterIdObj);
                    existVMList = new ArrayList<Long>(10);

                    if(vmDO!= null && !vmDO.isEmpty()){
                       Iterator it2 = vmDO.getRows("VwENTITYMOMAPPING");
                       while(it2.hasNext()){
                           Row r = (Row)it2.next();
                           Long id = (Long)r.get("ENTITY_ID");
                           Long moid = (Long)r.get("MOID");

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

                // Read once, and consulted for migration, type 2 and the reuse of a VM found under
                // another server.
                boolean autoVMDisc = Boolean.TRUE;
                if(!VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev)){
                    autoVMDisc = Boolean.FALSE;
                }
                List<String> vmMOAddedList = Collections.EMPTY_LIST;

                // Two iterators over the same key set: the first counts uuid keys and the second
                // does the real processing.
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
                    if (props.containsKey("uuid")  && props.containsKey("instanceUuid")){
                        uuids.add((String) props.get("uuid"));
                        instance_uuids.add((String) props.get("instanceUuid"));
                        // The key is uuid followed by instance uuid, for example "abc" and "def"
                        // give "abcdef". A count above 1 marks clones sharing both uuids.
                        String uuid = ((String) props.get("uuid")).concat((String) props.get("instanceUuid"));
                        if (uuidVsVMCount.get(uuid) != null) {
                            uuidVsVMCount.put(uuid, uuidVsVMCount.get(uuid) + 1);
                        }
                        else {
                            uuidVsVMCount.put(uuid, 1);
                        }

                    }
                }
                // Defaults to IP-based polling. It is turned off only when the parent device's
                // cache says "false".
                Boolean pollUsingIPAddress = true;
                String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
                DeviceCache deviceMO = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                if(deviceMO != null && deviceMO.getPollUsingIPAddress().equals("false")) {
                    pollUsingIPAddress = false;
                }
                List<Long> toDeleteEntityIds = null;
                // Stored entity ids for these uuids, used below when discovery reports an MO that
                // already exists.
                toDeleteEntityIds = VMwareUtil.getInstance().getExistingEntityIdsForUUIDs(uuids, instance_uuids,(Long)vCenterIdObj);
                while(vmObjIter.hasNext()){
                    vmCountUpdt++;

                    // Logs progress on every fifth VM.
                    if (vmCountUpdt % 5 == 0)
                        VirtualLogger.printLog(1, "VMware Discovery: "+vmCountUpdt + " Virtual Machines MO are updated out of total "+ totalVMs +" Virtual Machines");

                    String morId = (String)vmObjIter.next();
                    VwVMObject vmObj = (VwVMObject)processedVMs.get(morId);

                    String vmEntityName = vmObj.getEntityName();
                    updateProps.put("displayName", vmEntityName);

                    // Get DNS name of the VM

                    String discDev = vmObj.getDNSName();

                    // A VM without a DNS name is discovered by its entity name.
                    if(discDev == null){
                        discDev = vmEntityName;
                    }

                    Map props = vmObj.getMObjectProperties();
                    // VMs without both uuids are skipped, so their stored rows stay in existVMList
                    // and are treated as stale.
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
                        // The host id comes from the host step. It is null when the host is
                        // unknown, in which case VHOST_ID is not written.
                        Object vmHostId = entityMORVsIdMap.get(vmHost);
                        String uniqueKey = uuid.concat(iUuid);

                        int vmUuidCount = 0;


                        vmUuidCount = uuidVsVMCount.get(uniqueKey);
                        String moName=null;
                        Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), (String)uuid, 0);
                        Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), (String)iUuid, 0);

                        // Stored VMs are searched only when the host id is not a
                        // UniqueValueHolder, so a VM on a host created this run is treated as new.
                        if(vmDO != null && !vmDO.isEmpty() && !isUniqueValueGenerator(vmHostId)){
                            Iterator vmIter = vmDO.getRows("VwVMProps",uuidCrit.and(iUuidCrit));
                            if(vmIter.hasNext()){
                                Row vwVM = (Row) vmIter.next();
                                Row vwEMP=vmDO.getRow("VwENTITYMOMAPPING",vwVM);
                                if((Long)vwEMP.get("MOID")>0){
                                     moName=(String)vmDO.getRow("ManagedObject",vwEMP).get("NAME");
                                }
                                isOrphanedVM =(Boolean)vwVM.get("IS_ORPHANED");
                                // When several VMs share the key, only the one whose stored entity
                                // name equals the reported name claims the stored row.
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
                        // Example: key count 2 and the first VM's name does not match, so the
                        // count drops to 1 and that VM is skipped. The next VM with this key
                        // claims the row or is handled as unique.
                        if (vmIdObj == null && vmUuidCount > 1){
                            uuidVsVMCount.put(uniqueKey, uuidVsVMCount.get(uniqueKey) - 1);
                            VirtualLogger.printLog(1, "VMware ReDiscovery: VM " + vmEntityName + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");
                            continue;
                        }


                        // Only the first VM with a given key is processed, and later ones are
                        // logged and skipped.
                        if(vmsUniqueKeys.contains(uniqueKey)){



                            VirtualLogger.printLog(1, "VMware Discovery: VM " + vmObj.getEntityName() +" is found with same Uuid and InstanceUuid among existing vms in vCenter.");
                            continue;
                        }

                        vmsUniqueKeys.add(uniqueKey);

                        // A stored VM with a positive MOID is not discovered again.
                        boolean discoverVM = true;
                        Long vmMoid = -4L;

                        Long existMoid = -4L;
                        if(vmIdObj != null && idVsMOMap.containsKey(vmIdObj)){
                            existMoid = idVsMOMap.get(vmIdObj);
                            vmMoid = existMoid;
                            if(existMoid > 0){
                                discoverVM = false;
                            }
                        }
                        boolean devMigrate =false;
                        // For type 1 migration, auto discovery off disables discovery. Otherwise
                        // devMigrate skips the selection rules below.
                        if(VMDiscoveryStatus.getInstance().isMigrateToNewModel(targetDev) && VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
                            if(!autoVMDisc){
                                    discoverVM = false;
                            }
                            else {
                                  devMigrate=true;
                            }
                        }

                        // A listed VM gets -4 and is discovered, while an unlisted one gets -3 and
                        // is not. Without a list, type 2 skips stored -3, -5 or auto-off VMs, and
                        // other types set -3 without discovery.
                        if(discoverVM && !devMigrate){
                            if(vmReferencesList != null && !vmReferencesList.isEmpty()){
                                if(vmReferencesList.contains(vmObj.getEntityMORId())){
                                    vmMoid = -4L;
                                }else{
                                    vmMoid = -3L;
                                    discoverVM = false;
                                }
                            }else if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2){
                                if (existMoid == -3L || existMoid == -5L || !autoVMDisc){
                                    discoverVM = false;
                                }
                            } else {
                                vmMoid = -3L;
                                discoverVM = false;
                            }
                        }

                        if(discoverVM){

                            String vmIP = vmObj.getIPAddress();
                            String vmDNS = vmObj.getDNSName();
                            // Chooses the address discovery should collect from, by IP or DNS
                            // order depending on pollUsingIPAddress.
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
                            // If discovery found an existing MO mapped to a VM row with the same
                            // uuids, that row's mapping is deleted at once, not queued. This lets
                            // the MO move to this entity.
                            if(discoveryResult.get("alreadyExist") != null && (boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType") != null && vmMoid > 0 && allVwVMMOList.contains(vmMoid)){

                                        Criteria vmCri=new Criteria(new Column("VwENTITYMOMAPPING","MOID"),vmMoid,0);
                                        Long chkedVMId=(Long)allVwVMsDO.getRow("VwENTITYMOMAPPING",vmCri).get("ENTITY_ID");
                                        Criteria idCri=new Criteria(new Column("VwVMProps","VM_ID"),chkedVMId, 0);
                                        Iterator vmIter = allVwVMsDO.getRows("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
                                        if(vmIter.hasNext()){
                                                VirtualLogger.printLog(4,"vMotion has Occured for this VM: "+moName+" hence removing it from old Mapped Host");
                                                allVwVMMOList.remove(vmMoid);
                                                MickeyLiteUtil.getPersistence().delete(vmCri);
                                                if(NmsUtil.getServerRole() == 2){
                                                    MonitorNotifier.sendDeleteCriteria(vmCri, 318);
                                                }
                                        }

                            }else if(vmMoid < 0){
                                // A negative MOID deletes the mapping of a stored VM with the same
                                // uuids, selected with a VCENTER_ID criterion using comparator 1.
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

                            // The MO is tied to the new entity only when positive, unused by this
                            // server, and either unused elsewhere or owned by a server being
                            // removed as a duplicate host.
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

                            // Negative codes such as -3 are stored on the mapping so later runs
                            // see the recorded decision.
                            if(vmMoid < 0){
                                vmObj.setEntityMOID(vmMoid);
                            }

                            vmIdObj = updateEntityMOMappingTable(morId, vmObj);

                            // If the MO was not tied to the entity, the map records -4 so the MO
                            // counts as unused by this server.
                            if(vmObj.getEntityMOID() < 1 && vmMoid > 0){
                                vmMoid = -4L;
                            }

                            idVsMOMap.put(vmIdObj, vmMoid);
                        }

                        if(vmIdObj == null){
                            continue;
                        }

                        // OS_NAME is written only together with a tools version, and VHOST_ID only
                        // when the host id is known.
                        if(newEnt){
                            Row vmPropsRow = new Row("VwVMProps");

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
                            // The Long cast selects List.remove(Object), keeping this VM out of
                            // the stale list.
                            existVMList.remove((Long)vmIdObj);
                            boolean updateMO = false;

                            if(idVsMOMap.containsKey(vmIdObj)){
                                Long mappedMoid = idVsMOMap.get(vmIdObj);
                                // Example: stored -3, discovered 812 and 812 not mapped elsewhere,
                                // so the MOID is rewritten and the MO is queued for type
                                // assignment.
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
                            // vmDO is non-null here, because a stored VM id can only come from it.
                            Criteria crit= new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)vmIdObj, 0);
                            Iterator iter = vmDO.getRows("VwENTITYMOMAPPING", crit);
                            if(iter.hasNext())
                            {
                                Row r = (Row)iter.next();
                                String entName = (String)r.get("ENTITY_NAME");
                                String entRefId = (String)r.get("ENTITY_REFID");                                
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
                            // VM properties are rewritten on every run whether or not they
                            // changed.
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

                            // A VM reported again is no longer orphaned, and its MO is queued once
                            // more for type assignment.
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

                        // VM NICs are matched by their Integer key stored in VMNIC_ENTITYNAME
                        // within this VM.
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
                                if(vmDO != null && !vmDO.isEmpty()){
                                    Criteria chkCrit1 = new Criteria(new Column("VwVMNicProps", "VMNIC_ENTITYNAME"), vmNicName, 0);
                                    Criteria chkCrit2 = new Criteria(new Column("VwVMNicProps", "VM_ID"), vmIdObj, 0);

                                    Iterator it = vmDO.getRows("VwVMNicProps", chkCrit1.and(chkCrit2));
                                    if(it.hasNext()){
                                        nicId = (Long)((Row)it.next()).get("VMNIC_ID");
                                    }
                                }

                                if(nicId != null){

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
                        // NICs of this VM that were not reported are deleted by VMNIC_ID.
                        addToDeleteQueryList(existNicList, "VwVMNicProps","VMNIC_ID");
                    }
                }
                applyMOTypeList.put("VirtualMachine", vmMOAddedList);
                // Stale VMs whose MOID is mapped somewhere have their MO mappings cleared before
                // they are deleted or orphaned.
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
                    // For ESX discovery, all stale VMs are flagged in one update whose criterion
                    // uses comparator 8 with the id array.
                    UpdateQueryImpl orphUpdtQuery = new UpdateQueryImpl("VwVMProps");
                    Criteria orphCrit= new Criteria(new Column("VwVMProps","VM_ID"),existVMList.toArray(), 8);
                    orphUpdtQuery.setCriteria(orphCrit);
                    orphUpdtQuery.setUpdateColumn("IS_ORPHANED", true);
                    updateQueriesList.add(orphUpdtQuery);
                }

        }

    
    /**
     * Update Datastore entity object details.
     *
     * @param   datastoreObjects -All Datastore entity object from VMWare.
     * @throws  Exception - on database or managed object errors.
     */
    private void updateDatastoreEntities(Map<String,VwEntityObject> datastoreObjects)throws Exception{
        // Stored datastore ids start in existDSList and those still reported are removed. The rest
        // are deleted from VwENTITYMOMAPPING at the end.
        DataObject datastoreDO = null;
        List<Long> existDSList = Collections.EMPTY_LIST;
        if ( !isUniqueValueGenerator(this.vCenterIdObj) ) {
            datastoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO( (Long)this.vCenterIdObj );
            existDSList = new ArrayList<Long>(10);
            if ( datastoreDO != null && !datastoreDO.isEmpty() ) {
                for (Iterator it = datastoreDO.getRows("VwDATASTOREPROPS"); it.hasNext();) {
                    Object id = ((Row)it.next()).get("VDATASTORE_ID");
                    existDSList.add((Long)id);
                }
            }
        }
        
        // Lower-cased uuid to datastore id for this run, so two objects with uuids "AB" and "ab"
        // share one row.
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
                    // Only logged. dsUuid stays null for the lookups below.
                    VirtualLogger.printErr( 1 , "VMwareStoreData:: Unable to get Datastore's UUID and their Props: "+props.toString(),null );
                }
                if ( datastoreDO != null && !datastoreDO.isEmpty() ) {
                    // Stored datastores are matched by DATASTORE_UUID.
                    Criteria crit = new Criteria(new Column("VwDATASTOREPROPS","DATASTORE_UUID"),dsUuid,0);
                    Iterator dsIter = datastoreDO.getRows("VwDATASTOREPROPS",crit);
                    if(dsIter.hasNext()){
                        dsIdObj = ((Row)dsIter.next()).get("VDATASTORE_ID");
                    }
                }
                // There are three cases: a stored row (update), an unseen uuid (insert), or a uuid
                // already handled in this run (updt false, reuse its id).
                boolean newEnt = Boolean.FALSE;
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
                    // Creates a virtual MO named targetDev plus "_" plus the reference id, for
                    // example "host1_datastore-12", with the probe key appended under server role
                    // 2. A positive MOID read back queues graph polls for it.
                    Properties propsForAdd = new Properties();
                    String moName = targetDev+"_"+morId;
                    if ( NmsUtil.getServerRole() == 2 ) {
                        moName = moName +"_"+ NmsUtil.getProbeKey();
                    }
                    propsForAdd.put("entityName", dsObject.getEntityName());
                    propsForAdd.put("name", moName);
                    propsForAdd.put("entityMOType", "VMware-Datastore");
                    
                    VirtualLogger.printLog( 1 , "VMwareStoreData::going to add new entry in managedobject table with "
                                        +"dsMappedMoid="+dsMappedMoid+" updt="+updt+" newEnt="+newEnt+" dsIdObj="+(Long)dsIdObj+" dsUuid in props="+props+" existDSList="+existDSList+" datastoreObjects keys="+datastoreObjects.keySet()+" addedDS keys="+addedDS.keySet()+" propsForAdd="+propsForAdd+" DO is "+datastoreDO);
                    
                    VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
                    dsMappedMoid = MODBUtil.getInstance().getMoID(moName);
                    if(dsMappedMoid > 0l){
                        if ( viEntityPDList == null ) {
                            viEntityPDList = new ArrayList<PolledData>();
                        }
                        updateVIEntityPDList("Datastore", moName);
                    }
                }
                // A datastore without an MO is stored with MOID -4.
                if ( dsMappedMoid == null ) {
                    dsMappedMoid = -4l;
                }
                dsObject.setEntityMOID(dsMappedMoid);
                if(newEnt){
                    dsIdObj = updateEntityMOMappingTable(morId,dsObject);
                }else if ( !updt ) {
                    // A repeated uuid reuses the id from addedDS and skips both insert and update.
                    dsIdObj = addedDS.get(dsUuid.toLowerCase());
                }
                if ( dsIdObj == null ) {
                    continue;
                }
                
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
                    existDSList.remove( (Long)dsIdObj );
                    Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)dsIdObj,0);
                    Iterator iter = datastoreDO.getRows("VwENTITYMOMAPPING",crit);
                    if(iter.hasNext()){
                        Row r = (Row)iter.next();
                        String entName = (String)r.get("ENTITY_NAME");
                        String entRefId = (String)r.get("ENTITY_REFID");
                        Long existMappedMoid = (Long)r.get("MOID");
                        // When the name, reference id or MOID differs, the mapping row is
                        // rewritten and the MO display name is set to the entity name through
                        // checkOut, updateObject and unlock.
                        if ( !entName.equals(dsObject.getEntityName()) || !entRefId.equals(morId) || !dsMappedMoid.equals(existMappedMoid) ) {
                            UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                            Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)dsIdObj,0);
                            entUpdt.setCriteria(entCrit);
                            entUpdt.setUpdateColumn("ENTITY_NAME",dsObject.getEntityName());
                            entUpdt.setUpdateColumn("ENTITY_REFID",morId);
                            entUpdt.setUpdateColumn("MOID",dsMappedMoid);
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

                    // Datastore properties are rewritten on every run. The NAS host and path are
                    // written only when a remote host is reported.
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
                    
                    this.entityMORVsParentMap.put(morId,dsObject.getParentMORId());
                    this.entityMORVsIdMap.put(morId,dsIdObj);
                }
                //sync HostSystem Mapping associated with this datastore
                List<Object> hostMapped = new ArrayList<Object>(10);
                List<Long> existHList = Collections.EMPTY_LIST;
                // Host mount rows are read only for a stored datastore seen for the first time
                // this run.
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
                        // Hosts missing from entityMORVsIdMap get no mount row. hostMapped
                        // prevents two rows for the same host on this datastore.
                        Object hostId = this.entityMORVsIdMap.get(hostMorId);
                        boolean add = Boolean.TRUE;
                        if ( hostId != null && !isUniqueValueGenerator(hostId) ) {
                            Long id = (Long)hostId;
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
                // Mount rows of hosts no longer reported are deleted for this datastore only.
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
                            // List.remove returns true when the VM was already mapped, so no new
                            // row is added.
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
                
                // The LUN list persists across datastores sharing this id, so a repeated uuid
                // never adds an extent twice.
                if (this.updtExtentMap.containsKey(dsIdObj) ) {
                    extLunsList = this.updtExtentMap.get(dsIdObj);
                }else{
                    extLunsList = new ArrayList<Object>();
                }
                
                if(!extentInfo.isEmpty()){
                    for(Iterator extentIter = extentInfo.keySet().iterator();extentIter.hasNext();){
                        String extName = (String)extentIter.next();
                        // Extent names are looked up as reported in the canonical-name map filled
                        // by the host step.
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
        // Datastores left in the list were not reported and lose their mapping rows.
        addToDeleteQueryList( existDSList , "VwENTITYMOMAPPING" , "ENTITY_ID" );
    }

	 
	/**
	 * Reconciles networks into VwNETWORKPROPS, matched by reference id, and then syncs their host
	 * and VM mapping rows. Mappings are read only for stored networks. Networks not reported are
	 * deleted from VwENTITYMOMAPPING.
	 */
	private void updateNetworkEntities(Map<String, VwEntityObject> netObjects) throws Exception {
		DataObject networkDO = null;
		List<Long> existNetworkList = Collections.EMPTY_LIST;
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			networkDO = VMwareDBUtil.getInstance().getVCenterNetworkPropsDO((Long) vCenterIdObj);
			existNetworkList = new ArrayList<>(10);
			if(networkDO != null && !networkDO.isEmpty()) {
				Iterator it = networkDO.getRows("VwNETWORKPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("NETWORK_ID");
					existNetworkList.add((Long)id);
				}
			}
		}
		Iterator netObjectIter = netObjects.keySet().iterator();
		while(netObjectIter.hasNext()) {
			String morId = (String) netObjectIter.next();
			VwNetworkObject netObject = (VwNetworkObject) netObjects.get(morId);
			Object netIdObj = null;
			String netName = null;
			if(networkDO != null && !networkDO.isEmpty()) {
				Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,0);
				Iterator netIter = networkDO.getRows("VwENTITYMOMAPPING", morCrit);
				// Only the first mapping row with this reference id is used.
				if(netIter.hasNext()) {
					Row entRow = (Row) netIter.next();
					netIdObj = entRow.get("ENTITY_ID");
					netName = (String) entRow.get("ENTITY_NAME");
				}
			}
			boolean newEnt = Boolean.FALSE;
			Map props = netObject.getMObjectProperties();
			List<String> hostMorList = netObject.getHostSystemMORList();
			List<String> vmMorList = netObject.getVirtualMachineMORList();
			if(netIdObj == null) {
				newEnt = Boolean.TRUE;
				netIdObj = updateEntityMOMappingTable(morId, netObject);
				// A failed mapping row skips the network and all its mappings.
				if(netIdObj == null) {
					continue;
				}
				Row netRow = new Row("VwNETWORKPROPS");
				netRow.set("NETWORK_ID", netIdObj);
				netRow.set("IP_POOL", (String)props.get("ipPoolName"));
				netRow.set("ACCESSIBLE", (Boolean)props.get("accessible"));
				vmwareDO.addRow(netRow);
			}
			else {
				existNetworkList.remove((Long) netIdObj);
				 if(netName == null || !netName.equals(netObject.getEntityName())){
					  UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					  Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)netIdObj, 0);
					  entUpdt.setCriteria(entCrit);
					  entUpdt.setUpdateColumn("ENTITY_NAME", netObject.getEntityName());
					  updateQueriesList.add(entUpdt);
				  }
				
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwNETWORKPROPS");
				Criteria netCrit = new Criteria(new Column("VwNETWORKPROPS", "NETWORK_ID"),(Long)netIdObj,0);
				updateQry.setCriteria(netCrit);
				updateQry.setUpdateColumn("IP_POOL", (String)props.get("ipPoolName"));
				updateQry.setUpdateColumn("ACCESSIBLE", (Boolean)props.get("accessible"));
				updateQueriesList.add(updateQry);
				entityMORVsParentMap.put(morId, netObject.getParentMORId());
				entityMORVsIdMap.put(morId, netIdObj);
			}
			
			List<Long> existHMorList = Collections.EMPTY_LIST;
			// networkDO is non-null here, since a stored network id came from it.
			if(!newEnt) {
				existHMorList = new ArrayList<>(10);
				Criteria netHostCrit = new Criteria(new Column("VwHostNetworkMap", "NETWORK_ID"), (Long) netIdObj,0);
				Iterator hostMapIter = networkDO.getRows("VwHostNetworkMap", netHostCrit);
				while(hostMapIter.hasNext()) {
					Object hId = ((Row) hostMapIter.next()).get("VHOST_ID");
					existHMorList.add((Long) hId);
				}
			}
			if(!hostMorList.isEmpty()) {
				for(String hostMorId : hostMorList) {
					Object hId = entityMORVsIdMap.get(hostMorId);
					boolean add = Boolean.TRUE;
					if(hId != null && !isUniqueValueGenerator(hId)) {
						Long id = (Long) hId;
						// List.remove returns true when the host is already mapped, so only new
						// pairs are inserted.
						if(existHMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					// Hosts without a known id get no row.
					if(add && hId != null) {
						Row hMap = new Row("VwHostNetworkMap");
						if(isUniqueValueGenerator(hId)) {
							hMap.set("VHOST_ID", hId);
						}
						else {
							hMap.set("VHOST_ID", (Long) hId);
						}
						if(isUniqueValueGenerator(netIdObj)) {
							hMap.set("NETWORK_ID", netIdObj);
						}
						else {
							hMap.set("NETWORK_ID", (Long) netIdObj);
						}
						vmwareDO.addRow(hMap);
					}
				}
			}
			// Mappings to hosts no longer listed are deleted for this network only.
			addToDeleteQueryList(existHMorList, "VwHostNetworkMap", "VHOST_ID", "NETWORK_ID", netIdObj);
			List<Long> existVMMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existVMMorList = new ArrayList<>(10);
				Criteria netVMCrit = new Criteria(new Column("VwVMNetworkMap", "NETWORK_ID"), (Long) netIdObj,0);
				Iterator vmMapIter = networkDO.getRows("VwVMNetworkMap", netVMCrit);
				while(vmMapIter.hasNext()) {
					Object vId = ((Row) vmMapIter.next()).get("VM_ID");
					existVMMorList.add((Long) vId);
				}
			}
			if(!vmMorList.isEmpty()) {
				for(String vmMorId : vmMorList) {
					Object vmId = entityMORVsIdMap.get(vmMorId);
					boolean add = Boolean.TRUE;
					if(vmId != null && !isUniqueValueGenerator(vmId)) {
						Long id = (Long) vmId;
						if(existVMMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					if(add && vmId != null) {
						Row vmMap = new Row("VwVMNetworkMap");
						if(isUniqueValueGenerator(vmId)) {
							vmMap.set("VM_ID", vmId);
						}
						else {
							vmMap.set("VM_ID", (Long) vmId);
						}
						if(isUniqueValueGenerator(netIdObj)) {
							vmMap.set("NETWORK_ID", netIdObj);
						}
						else {
							vmMap.set("NETWORK_ID", (Long) netIdObj);
						}
						vmwareDO.addRow(vmMap);
					}
				}
			}
			// Mappings to VMs no longer listed are deleted for this network only.
			addToDeleteQueryList(existVMMorList, "VwVMNetworkMap", "VM_ID", "NETWORK_ID", netIdObj);
		}
		addToDeleteQueryList(existNetworkList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}
	
	/**
	 * Distributed switches are matched by UUID and VCENTER_ID, and count as stored only when a
	 * mapping row with that id exists. Otherwise they are inserted as new. Leftover stored ids are
	 * deleted at the end.
	 */
	private void updateDVSwitchEntities(Map<String, VwEntityObject> dvSwitchObjects) throws Exception {
		DataObject dvSwitchDO = null;
		List<Long> existDVSList = Collections.EMPTY_LIST;
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			dvSwitchDO = VMwareDBUtil.getInstance().getVCenterDVSwitchPropsDO((Long) vCenterIdObj);
			existDVSList = new ArrayList<>(10);
			if(dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
				Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("DVSWITCH_ID");
					existDVSList.add((Long)id);
				}
			}
		}
		Iterator dvsObjIter = dvSwitchObjects.keySet().iterator();
		while(dvsObjIter.hasNext()) {
			String morId = (String) dvsObjIter.next();
			VwDVSwitchObject dvsObject = (VwDVSwitchObject) dvSwitchObjects.get(morId);
			Map props = dvsObject.getMObjectProperties();
			String dvsUuid = (String) props.get("uuid");
			Object dvsIdObj = null;
			String dvsName = null;
			if(dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
				Long dvId = null;
				Criteria uuidCrit = new Criteria(new Column("VwDVSWITCHPROPS", "UUID"),dvsUuid,0);
				Criteria vcCrit = new Criteria(new Column("VwDVSWITCHPROPS", "VCENTER_ID"),(Long) vCenterIdObj,0);
				Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS", uuidCrit.and(vcCrit));
				if(it.hasNext()) {
					dvId = (Long) ((Row) it.next()).get("DVSWITCH_ID");
				}
				// A props row without its mapping row leads to a fresh insert.
				if(dvId != null) {
					Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), dvId,0);
					it = dvSwitchDO.getRows("VwENTITYMOMAPPING",entCrit);
					if(it.hasNext()) {
						dvsIdObj = dvId;
						dvsName = (String) ((Row) it.next()).get("ENTITY_NAME");
					}
				}
			}
			if(dvsIdObj == null) {
				dvsIdObj = updateEntityMOMappingTable(morId, dvsObject);
				if(dvsIdObj == null) {
					continue;
				}
				Row dvsRow = new Row("VwDVSWITCHPROPS");
				dvsRow.set("DVSWITCH_ID", dvsIdObj);
				if(!isUniqueValueGenerator(vCenterIdObj)) {
					dvsRow.set("VCENTER_ID", (Long) vCenterIdObj);
				}
				else {
					dvsRow.set("VCENTER_ID", vCenterIdObj);
				}
				dvsRow.set("VENDOR_NAME", (String) props.get("vendor"));
				dvsRow.set("UUID", (String) props.get("uuid"));
				dvsRow.set("NO_OF_PORTS", (Integer) props.get("numPorts"));
				dvsRow.set("IPADDRESS", (String) props.get("switchIpAddress"));
				dvsRow.set("MAX_PORTS", (Integer) props.get("maxPorts"));
				vmwareDO.addRow(dvsRow);
			}
			else {
				existDVSList.remove((Long) dvsIdObj);
				// The name is queued for update only when it differs, while the switch properties
				// are rewritten on every run.
				if(dvsName == null || !dvsName.equals(dvsObject.getEntityName())){
					  UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					  Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dvsIdObj, 0);
					  entUpdt.setCriteria(entCrit);
					  entUpdt.setUpdateColumn("ENTITY_NAME", dvsObject.getEntityName());
					  updateQueriesList.add(entUpdt);
				  }
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwDVSWITCHPROPS");
				Criteria dvsCrit = new Criteria(new Column("VwDVSWITCHPROPS", "DVSWITCH_ID"),(Long)dvsIdObj,0);
				updateQry.setCriteria(dvsCrit);
				updateQry.setUpdateColumn("VENDOR_NAME", (String) props.get("vendor"));
				updateQry.setUpdateColumn("NO_OF_PORTS",(Integer) props.get("numPorts"));
				updateQry.setUpdateColumn("IPADDRESS",(String) props.get("switchIpAddress"));
				updateQry.setUpdateColumn("MAX_PORTS",(Integer) props.get("maxPorts"));
				updateQueriesList.add(updateQry);
				entityMORVsParentMap.put(morId, dvsObject.getParentMORId());
				entityMORVsIdMap.put(morId, dvsIdObj);
			}
		}
		addToDeleteQueryList(existDVSList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}

	/**
	 * Port groups are matched by reference id. Each one is linked to its switch through
	 * entityMORVsIdMap, and its host and VM mapping rows are synced.
	 */
	private void updateDVPortGroupEntities(Map<String, VwEntityObject> dvPortObjects) throws Exception {
		DataObject dvPortGroupDO = null;
		List<Long> existDVPList = Collections.EMPTY_LIST;
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			dvPortGroupDO = VMwareDBUtil.getInstance().getVCenterDVPortGroupPropsDO((Long)vCenterIdObj);
		
			existDVPList = new ArrayList<Long>(10);
			if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
				Iterator it = dvPortGroupDO.getRows("VwDVPORTGROUPPROPS");
				while(it.hasNext()) {
					Object id = ((Row) it.next()).get("DVPORTGROUP_ID");
					existDVPList.add((Long)id);
				}
			}
		}
		Iterator dvpIterator = dvPortObjects.keySet().iterator();
		while(dvpIterator.hasNext()) {
			String morId = (String) dvpIterator.next();
			VwDVPortGroupObject dvPortObj = (VwDVPortGroupObject) dvPortObjects.get(morId);
			String dvSwitchMor = dvPortObj.getDVSwitchMorId();
			Object dvsIdObj = entityMORVsIdMap.get(dvSwitchMor);
			// A port group whose switch was not processed in this run is skipped, and its stored
			// id stays in the delete list.
			if(dvsIdObj == null) {
				continue;
			}
			Object dvpIdObj = null;
			String dvpName = null;
			if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
				Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
				Iterator dvpIter = dvPortGroupDO.getRows("VwENTITYMOMAPPING", morCrit);
				if(dvpIter.hasNext()) {
					Row entRow = (Row)dvpIter.next();
					dvpIdObj = entRow.get("ENTITY_ID");
					dvpName = (String)entRow.get("ENTITY_NAME");
				}
			}
			boolean newEnt = Boolean.FALSE;
			Map props = dvPortObj.getMObjectProperties();
			List<String> hostMorList = dvPortObj.getHostSystemMORList();
			List<String> vmMorList = dvPortObj.getVirtualMachineMORList();
			if(dvpIdObj == null) {
				newEnt = Boolean.TRUE;
				dvpIdObj = updateEntityMOMappingTable(morId, dvPortObj);
				if(dvpIdObj == null) {
					continue;
				}
				Row dvpRow = new Row("VwDVPORTGROUPPROPS");
				dvpRow.set("DVPORTGROUP_ID", dvpIdObj);
				dvpRow.set("IP_POOL", (String) props.get("ipPoolName"));
				dvpRow.set("ACCESSIBLE", (Boolean) props.get("accessible"));
				dvpRow.set("PORTGROUP_TYPE", (String) props.get("type"));
				dvpRow.set("NO_OF_PORTS", (Integer) props.get("numPorts"));
				// The switch id is written uncast when the switch was created this run.
				if(!isUniqueValueGenerator(dvsIdObj)) {
					dvpRow.set("DVSWITCH_ID", (Long)dvsIdObj);
				}
				else {
					dvpRow.set("DVSWITCH_ID", dvsIdObj);
				}
				vmwareDO.addRow(dvpRow);
			}
			else {
				existDVPList.remove((Long) dvpIdObj);
				if(dvpName == null || !dvpName.equals(dvPortObj.getEntityName())) {
					UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
					Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) dvpIdObj, 0);
					entUpdt.setCriteria(entCrit);
					entUpdt.setUpdateColumn("ENTITY_NAME", dvPortObj.getEntityName());
					updateQueriesList.add(entUpdt);
				}
				UpdateQueryImpl updateQry = new UpdateQueryImpl("VwDVPORTGROUPPROPS");
				Criteria dvpCrit = new Criteria(new Column("VwDVPORTGROUPPROPS", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				updateQry.setCriteria(dvpCrit);
				updateQry.setUpdateColumn("IP_POOL", (String) props.get("ipPoolName"));
				updateQry.setUpdateColumn("ACCESSIBLE", (Boolean) props.get("accessible"));
				updateQry.setUpdateColumn("PORTGROUP_TYPE", (String) props.get("type"));
				updateQry.setUpdateColumn("NO_OF_PORTS", (Integer) props.get("numPorts"));
				if(!isUniqueValueGenerator(dvsIdObj)) {
					updateQry.setUpdateColumn("DVSWITCH_ID", (Long)dvsIdObj);
				}
				else {
					updateQry.setUpdateColumn("DVSWITCH_ID", dvsIdObj);
				}
				updateQueriesList.add(updateQry);
				entityMORVsParentMap.put(morId, dvPortObj.getParentMORId());
				entityMORVsIdMap.put(morId, dvpIdObj);
			}
			List<Long> existHMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existHMorList = new ArrayList<Long>(10);
				Criteria netHostCrit = new Criteria(new Column("VwHostDVPortGroupMap", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				Iterator hostMapIter = dvPortGroupDO.getRows("VwHostDVPortGroupMap", netHostCrit);
				while(hostMapIter.hasNext()) {
					Object hId = ((Row) hostMapIter.next()).get("VHOST_ID");
					existHMorList.add((Long)hId);
				}
			}
			if(!hostMorList.isEmpty()) {
				List<String> updtdHostList = new ArrayList<String>(hostMorList.size());
				Iterator hostIter = hostMorList.iterator();
				while(hostIter.hasNext()) {
					String hostMorId = (String) hostIter.next();
					Object hId = entityMORVsIdMap.get(hostMorId);
					boolean add = Boolean.TRUE;
					if(hId != null && !isUniqueValueGenerator(hId)) {
						Long id = (Long) hId;
						if(existHMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					// updtdHostList stops a host reference id listed twice from getting two rows.
					if(add && updtdHostList.contains(hostMorId)) {
					    add = Boolean.FALSE;
					}
					if(add && hId != null) {
						Row hMap = new Row("VwHostDVPortGroupMap");
						if(isUniqueValueGenerator(hId)) {
							hMap.set("VHOST_ID", hId);
						}
						else {
							hMap.set("VHOST_ID", (Long)hId);
						}
						if(isUniqueValueGenerator(dvpIdObj)) {
							hMap.set("DVPORTGROUP_ID", dvpIdObj);
						}
						else {
							hMap.set("DVPORTGROUP_ID", (Long) dvpIdObj);
						}
						vmwareDO.addRow(hMap);
					}
					updtdHostList.add(hostMorId);
				}
			}
			// Mappings to hosts no longer listed are deleted for this port group only.
			addToDeleteQueryList(existHMorList, "VwHostDVPortGroupMap", "VHOST_ID", "DVPORTGROUP_ID", dvpIdObj);
			List<Long> existVMMorList = Collections.EMPTY_LIST;
			if(!newEnt) {
				existVMMorList = new ArrayList<Long>(10);
				Criteria netVMCrit = new Criteria(new Column("VwVMDVPortGroupMap", "DVPORTGROUP_ID"), (Long) dvpIdObj, 0);
				Iterator vmMapIter = dvPortGroupDO.getRows("VwVMDVPortGroupMap", netVMCrit);
				while(vmMapIter.hasNext()) {
					Object vId = ((Row) vmMapIter.next()).get("VM_ID");
					existVMMorList.add((Long)vId);
				}
			}
			if(!vmMorList.isEmpty()) {
				List<String> updtdVMList = new ArrayList<String>(vmMorList.size());
				Iterator vmIter = vmMorList.iterator();
				while(vmIter.hasNext()) {
					String vmMorId = (String) vmIter.next();
					Object vmId = entityMORVsIdMap.get(vmMorId);
					boolean add = Boolean.TRUE;
					if(vmId != null && !isUniqueValueGenerator(vmId)) {
						Long id = (Long) vmId;
						if(existVMMorList.remove(id)) {
							add = Boolean.FALSE;
						}
					}
					// updtdVMList stops a VM reference id listed twice from getting two rows.
					if(add && updtdVMList.contains(vmMorId)) {
					    add = Boolean.FALSE;
					}
					if(add && vmId != null) {
						Row vmMap = new Row("VwVMDVPortGroupMap");
						if(isUniqueValueGenerator(vmId)) {
							vmMap.set("VM_ID", vmId);
						}
						else {
							vmMap.set("VM_ID", (Long)vmId);
						}
						if(isUniqueValueGenerator(dvpIdObj)) {
							vmMap.set("DVPORTGROUP_ID", dvpIdObj);
						}
						else {
							vmMap.set("DVPORTGROUP_ID", (Long) dvpIdObj);
						}
						vmwareDO.addRow(vmMap);
					}
					updtdVMList.add(vmMorId);
				}
			}
			addToDeleteQueryList(existVMMorList, "VwVMDVPortGroupMap", "VM_ID", "DVPORTGROUP_ID", dvpIdObj);
		}
		addToDeleteQueryList(existDVPList, "VwENTITYMOMAPPING", "ENTITY_ID");
	}
	/**
	 * Queues one VwENTITYMOMAPPING row, registers its parent and id in the shared maps, and
	 * returns the ENTITY_ID value read from the row. Any exception is printed and null is
	 * returned, and every caller then skips the entity.
	 */
	private Object updateEntityMOMappingTable(String morId, VwEntityObject entObject) throws Exception {
		try {
			Row entityMapping = new Row("VwENTITYMOMAPPING");
			// Default folders from the datacenter step are typed DefaultFolder regardless of their
			// own entity type.
			if(vCenterDefFolders.contains(morId)) {
			    entityMapping.set("ENTITY_TYPE", "DefaultFolder");
			}
			else {
				entityMapping.set("ENTITY_TYPE", entObject.getEntityType());
			}
			entityMapping.set("ENTITY_NAME", entObject.getEntityName());
			entityMapping.set("ENTITY_REFID", morId);
			// The MOID is whatever the entity object carries. Host, VM and datastore steps set it
			// before calling.
			entityMapping.set("MOID", entObject.getEntityMOID());
			if(!isUniqueValueGenerator(vCenterIdObj)) {
			    entityMapping.set("VCENTER_ID", (Long)vCenterIdObj);
			}
			else {
			    entityMapping.set("VCENTER_ID", vCenterIdObj);
			}
			vmwareDO.addRow(entityMapping);
			// A missing parent maps to itself.
			if((entObject.getParentMORId()) == null) {
				entityMORVsParentMap.put(morId, morId);
			}
			else {
				entityMORVsParentMap.put(morId, entObject.getParentMORId());
			}
			entityMORVsIdMap.put(morId, entityMapping.get("ENTITY_ID"));
			return entityMapping.get("ENTITY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * For each entity id, compares the parent found now with the stored VwENTITYPARENTMAPPING row.
	 * An unchanged parent adds nothing. A changed one queues the old pair for deletion and adds
	 * the new pair.
	 */
	private void updateEntityParentMapping() throws Exception {
	    DataObject oldDO = null;
	    if(!isUniqueValueGenerator(vCenterIdObj)) {
	        oldDO = VMwareDBUtil.getInstance().getEntityVsParentDO((Long)vCenterIdObj);
	    }
		List chkedList = new ArrayList();
		Iterator entityMorIter = entityMORVsIdMap.keySet().iterator();
		while(entityMorIter.hasNext()) {
			boolean add = Boolean.TRUE;
			String morId = (String) entityMorIter.next();
			String parentMorId = entityMORVsParentMap.get(morId);
			Object entityId = entityMORVsIdMap.get(morId);
			Object parentId = entityMORVsIdMap.get(parentMorId);
			// Without both ids no new row is added. A stored pair is still removed, because the
			// new parent is null and differs.
			if(entityId == null || parentId == null) {
				add = Boolean.FALSE;
			}
			// Several reference ids can map to one entity id, and only the first is handled.
			if(chkedList.contains(entityId)) {
				continue;
			}
			chkedList.add(entityId);
			Long oldParentId = null;
			// Stored parents are read only for Long entity ids. A new entity has no stored pair.
			if(!isUniqueValueGenerator(entityId)) {
			    Criteria entCrit = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			    Iterator entIter = oldDO.getRows("VwENTITYPARENTMAPPING", entCrit);
			    if(entIter.hasNext()) {
			        oldParentId = (Long) ((Row) entIter.next()).get("PARENT_ID");
			    }
			}
			if(oldParentId != null && !isUniqueValueGenerator(parentId)) {
			    Long newParentId = (Long) parentId;
			    if(!oldParentId.equals(newParentId)) {
			        Criteria delC1 = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			        Criteria delC2 = new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"), oldParentId, 0);
			        deleteQueryList.add(delC1.and(delC2));
			    }
			    else {
			        add = Boolean.FALSE;
			    }
			}
			else if(oldParentId != null && isUniqueValueGenerator(parentId)) {
			    Criteria cr1 = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long) entityId, 0);
			    Criteria cr2 = new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"), oldParentId, 0);
			    deleteQueryList.add(cr1.and(cr2));
			}
			if(add) {
				Row parentMapping = new Row("VwENTITYPARENTMAPPING");
				if(!isUniqueValueGenerator(entityId)) {
				    parentMapping.set("ENTITY_ID", (Long)entityId);
				}
				else {
				    parentMapping.set("ENTITY_ID", entityId);
				}
				if(!isUniqueValueGenerator(parentId)) {
				    parentMapping.set("PARENT_ID", (Long)parentId);
				}
				else {
				    parentMapping.set("PARENT_ID", parentId);
				}
				vmwareDO.addRow(parentMapping);
			}
		}
		chkedList.clear();
		chkedList = null;
	}
	/**
	 * Queues one criterion per id on a single column. An empty list, including the immutable one,
	 * adds nothing.
	 */
	private void addToDeleteQueryList(List<Long> idList, String tblName, String columnName) {
		if(!idList.isEmpty() && idList.size() > 0) {
			Iterator delIter = idList.iterator();
			while(delIter.hasNext()) {
				Long delId = (Long) delIter.next();
				deleteQueryList.add(new Criteria(new Column(tblName, columnName), delId, 0));
			}
		}
	}
	/**
	 * Each criterion also pins mainCol to mainColVal, so only rows under that owner are deleted. A
	 * UniqueValueHolder owner is new, so nothing is queued.
	 */
	private void addToDeleteQueryList(List<Long> idList, String tblName, String columnName, String mainCol, Object mainColVal) {
		if(isUniqueValueGenerator(mainColVal)) {
			return;
		}
		Criteria delC1 = new Criteria(new Column(tblName, mainCol), (Long) mainColVal, 0);
		if(!idList.isEmpty() && idList.size() > 0) {
			Iterator delIter = idList.iterator();
			while(delIter.hasNext()) {
				Long delId = (Long) delIter.next();
				Criteria delC2 = new Criteria(new Column(tblName, columnName), delId, 0);
				deleteQueryList.add(delC1.and(delC2));
			}
		}
	}
	/**
	 * True only for UniqueValueHolder instances. Null and Long return false.
	 */
	private boolean isUniqueValueGenerator(Object idObj) {
	    if(idObj instanceof UniqueValueHolder) {
	        return Boolean.TRUE;
	    }
	    return Boolean.FALSE;
	}
	/**
	 * Applies in order the queued deletes, the bulk add, the duplicate-host deletes and the
	 * updates. Each delete and update has its own try, so one failure is printed and the rest
	 * continue. A failed add is thrown to updateDataIntoDB.
	 */
	private synchronized void updateDBData() throws Exception {
		ListIterator<Criteria> delIter = deleteQueryList.listIterator();
		while(delIter.hasNext()) {
			try {
				Criteria delCri = delIter.next();
				MickeyLiteUtil.getPersistence().delete(delCri);
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendDeleteCriteria(delCri, 318);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Rows replaced in this run, such as a NIC whose MAC changed, were already deleted above
		// before this add.
		if(!vmwareDO.isEmpty()) {
			MickeyLiteUtil.getPersistence().add(vmwareDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareDO, 318);
			}
		}
		if(dupHostBasedDelete != null && !dupHostBasedDelete.isEmpty()) {
			ListIterator<Criteria> dupIter = dupHostBasedDelete.listIterator();
			while(dupIter.hasNext()) {
				try {
					Criteria dCri = dupIter.next();
					MickeyLiteUtil.getPersistence().delete(dCri);
					if(NmsUtil.getServerRole() == 2) {
						MonitorNotifier.sendDeleteCriteria(dCri, 318);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		ListIterator<UpdateQueryImpl> updtIter = updateQueriesList.listIterator();
		while(updtIter.hasNext()) {
			try {
				UpdateQueryImpl impl = updtIter.next();
				DataAccess.update(impl);
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendUpdateQuery(impl, 318);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * First deletes datastore MOs of servers removed as duplicate hosts. Then, for each newly
     * mapped host and VM MO, it drops VMMonitor polls and assigns the MO type or reassigns
     * existing VIWebService polls to this server.
     */
    private synchronized void applyMOTypes(String vCenterMO) {
        if (this.delDSMOList != null) {
            for (String dsMO : this.delDSMOList) {
                try {
                    VirtualizationUtil.deleteVirtualManagedObject(dsMO);
                }
                catch (Exception ex) {}
            }
        }
        if (this.applyMOTypeList.isEmpty()) {
            return;
        }
        VirtualLogger.printLog(1, "Going to Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:" + vCenterMO);
        // One Properties object is reused. policyName is removed after the removal call, so the
        // lookup that follows matches protocol and parentObj only.
        final Properties match = new Properties();
        match.setProperty("protocol", "VIWebService");
        final Iterator typeIter = this.applyMOTypeList.keySet().iterator();
        final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        while (typeIter.hasNext()) {
            String moType = null;
            final String eType = (String) typeIter.next();
            // HostSystem maps to ESXServer and VirtualMachine to VMwareVirtualMachine. Any other
            // key is skipped.
            if (eType.equals("HostSystem")) {
                moType = "ESXServer";
            }
            else {
                if (!eType.equals("VirtualMachine")) {
                    continue;
                }
                moType = "VMwareVirtualMachine";
            }
            final List<String> moNameList = this.applyMOTypeList.get(eType);
            if (moNameList != null) {
                for (int k = 0; k < moNameList.size(); ++k) {
                    final String moName = moNameList.get(k);
                    if (moName == null) {
                        VirtualLogger.printErr(4, "Debug :: applyMOTypes :: moName found as null:" + eType, null);
                    }
                    else {
                        match.setProperty("policyName", "VMMonitor");
                        match.setProperty("parentObj", moName);
                        VIEntityUtil.removePolledDatas(match);
                        match.remove("policyName");
                        final Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                        // Without existing polls the MO type is applied fresh.
                        if (existPDs == null || existPDs.size() == 0) {
                            VirtualizationUtil.applyMOType(moName, moType, vCenterMO, "VirtualDevice");
                        }
                        else {
                            // The first poll's reporting server decides for all of them.
                            // Reassignment clears the owner and sets this server, and activates
                            // the polls unless the MO is unmanaged.
                            final PolledData testPD = existPDs.get(0);
                            final String checkRServer = testPD.getReportingServer();
                            // Reassign the polled data only when it reports to a different server
                            if (checkRServer == null || "".equals(checkRServer) || !vCenterMO.equals(checkRServer)) {
                                for (final PolledData pd : existPDs) {
                                    pd.setOwnerName(null);
                                    pd.setReportingServer(vCenterMO);
                                    if (!this.unManagedList.contains(moName)) {
                                        pd.setActive(true);
                                    }
                                    try {
                                        pollAPI.modifyPoll(pd);
                                    }
                                    catch (final Exception ex) {
                                        VirtualLogger.printErr(1, "[vimonitor.exception] removeVMwareApiMonitor - couldn't d polleddata for " + pd.getKey() + " : error : ", ex);
                                    }
                                }
                                if (moType.equals("ESXServer")) {
                                    VirtualizationUtil.updateVirtualType(moName, "VMware-Host");
                                }
                                else if (moType.equals("VMwareVirtualMachine")) {
                                    VirtualizationUtil.updateVirtualType(moName, "VMware-VM");
                                }
                            }
                        }
                        // For a host that replaced a removed server, that server's rediscovery and
                        // event monitor tasks are deleted.
                        if (this.dupHostVCIdDelList != null && this.dupHostVCIdDelList.containsValue(moName) && eType.equals("HostSystem")) {
                            VMwareServerObject.getInstance(moName).deleteServerRediscoveryTask();
                            VMwareEventUtil.deleteEventMonitorTask(moName);
                        }
                    }
                }
            }
        }
        VirtualLogger.printLog(1, "Finished Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:" + vCenterMO);
    }


    //vi entities
    private List<PolledData> updateVIEntityPDList(final String entType, final String entMOName) {
        // Builds one polled data per graph for the entity type. ESX discovery keeps only the two
        // datastore free-space graphs. Agent and DNS name are the MO name, the period comes from
        // TIMEINTERVAL, and the community is the entity type. It returns the shared list, or null
        // when there are no graphs.
        VMwareUtil.getInstance();
        List<Map<String, Object>> graphLists = VMwareUtil.getGraphNamesForVMwareEntity(entType);
        if (graphLists == null) {
            return null;
        }
        List<String> esxBasedDefPDList = new ArrayList<String>();
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");
        if (viEntityPDList == null) {
            viEntityPDList = new ArrayList<PolledData>();
        }
        for (final Map<String, Object> graphDetails : graphLists) {
            try {
                final String graphName = (String) graphDetails.get("GRAPHNAME");
                if (discServerESX && !esxBasedDefPDList.contains(graphName)) {
                    continue;
                }
                final PolledData pd = new PolledData();
                pd.setParentObj(entMOName);
                pd.setName((String) graphDetails.get("GRAPHNAME"));
                pd.setGraphID(graphDetails.get("GRAPHID").toString());
                pd.setPolicyName((String) graphDetails.get("GRAPHNAME"));
                pd.setAgent(entMOName);
                pd.setDnsName(entMOName);
                pd.setReportingServer(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
                pd.setOid((String) graphDetails.get("OID"));
                pd.setActive(true);
                pd.setProtocol("VIWebService");
                // A missing TIMEINTERVAL throws inside the try, so that graph is skipped and
                // printed.
                final Long timeInterval = (Long) graphDetails.get("TIMEINTERVAL");
                final int period = timeInterval.intValue();
                pd.setPeriod(period);
                pd.setCommunity(entType);
                viEntityPDList.add(pd);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return viEntityPDList;
    }

    //vi entities
    private void addVirtualEntityPolls() {
        // Adds each queued entity poll separately, so one failure is logged and the rest are still
        // added.
        if (viEntityPDList == null) {
            return;
        }
        try {
            final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (final PolledData pdToAdd : viEntityPDList) {
                try {
                    pollAPI.addPoll(pdToAdd);
                } catch (final Exception ex) {
                    VirtualLogger.printErr(1, pdToAdd.getOid() + "Error occured on adding polleddata : " + pdToAdd.getKey() + " : error : " + ex.getMessage(), null);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one interface discovery for all newly mapped VM MOs joined with commas, with an empty
     * filter.
     */
    private void startInterfaceDiscoveryforNewVMs() {
        if (applyMOTypeList.isEmpty()) {
            return;
        }
        List<String> vmAddedList = applyMOTypeList.get("VirtualMachine");
        if (vmAddedList != null && !vmAddedList.isEmpty()) {
            IntfFilterObject filterObject = new IntfFilterObject(null, null, null);
            new InterfaceDiscovery().startIntfDiscovery(String.join(",", vmAddedList), filterObject);
        }
    }
    
    /**
     * Renames an MO only when both names are non-empty and the cached display name differs. On
     * failure it tries to unlock whatever mgdObj holds and logs both errors.
     */
    private void checkAndUpdateDisplaynameAsEntityName(String moName, String newEntityName) {
        String displayName = "";
        try {
            if (moName != null && topoAPI != null && newEntityName != null && !newEntityName.equals("") && !moName.equals("")) {
                displayName = DeviceCacheHandler.getInstance().getDevice(moName).getDisplayName();
                if (displayName != null && !displayName.equals(newEntityName)) {
                    mgdObj = topoAPI.checkOut(moName, 5);
                    if (mgdObj != null) {
                        mgdObj.setDisplayName(newEntityName);
                        topoAPI.updateObject(mgdObj);
                        topoAPI.unlock(mgdObj);
                        VirtualLogger.printLog(4, "updated displayname of " + moName + " from " + displayName + " to " + newEntityName);
                    }
                }
            }
        } catch (Exception ex) {
            try {
                topoAPI.unlock(mgdObj);
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Exception while unlocking " + moName + " updating displayname of " + moName + " from " + displayName + " to " + newEntityName, e);
            }
            VirtualLogger.printErr(1, "Exception in updating displayname of " + moName + " from " + displayName + " to " + newEntityName, ex);
        }
    }

    private String getCollectMachineNameforVM(String vmIP, String vmDNS, String vmEntityName, Boolean pollUsingIPAddress) {
        String collectMachineName = "";
        try {
            if (pollUsingIPAddress) {
                if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else {
                    String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                    if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                        collectMachineName = ipAddress;
                    } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                        collectMachineName = vmEntityName;
                    }
                }
            } else {
                String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                    collectMachineName = ipAddress;
                } else if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                    collectMachineName = vmEntityName;
                }
            }
        } catch (Exception ex) {
            if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                collectMachineName = vmIP;
            }
            VirtualLogger.printErr(1, "Exception while setting collectMachineName for " + vmEntityName, ex);
        }
        return collectMachineName;
    }

    /**
     * Resolves the DNS name, or the entity name when the DNS name is blank. On failure it returns
     * the original DNS value, which may be null.
     */
    private String checkAndGetIPAdressFromDNS(String vmDNS, String vmEntityName) {
        String ipAddress = vmDNS;

        try {
            if (VirtualizationUtil.isNullOrBlank(vmDNS)) {
                vmDNS = vmEntityName;
            }
            InetAddress inAddr = InetAddress.getByName(vmDNS);
            ipAddress = inAddr.getHostAddress();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while resolving dns to ip for " + vmDNS, ex);
        }
        return ipAddress;
    }
    
    /**
     * Alerts are checked only while the parent device is managed and not in alarm suppression.
     */
    private void checkForEntityAlerts() {
        try {
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(parentMOName);
            if (VirtualizationUtil.isDeviceInManagedState(parentMOName) && !isAlarmSuppressed) {
                checkNICStatusForAlert();
                checkHBAStatusForAlert();
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while checking Entity Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Callers pass PhysicalNic or HostBusAdapter, and the alert entity is the matching prefix plus
     * the id, for example "VMware_NIC_42".
     */
    private void deleteEntityAlert(List<Long> entityIDList, String entityType) {
        try {
            String toAppend = null;
            if (entityType.equalsIgnoreCase("HostBusAdapter")) {
                toAppend = "VMware_HBA_";
            } else if (entityType.equalsIgnoreCase("PhysicalNic")) {
                toAppend = "VMware_NIC_";
            }
            for (Long entityID : entityIDList) {
                String alertEntity = toAppend + entityID;
                deleteAlert(alertEntity);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while deleting Alerts for device " + targetDev + " for entity type " + entityType, e);
        }
    }
    
    /**
     * Reads the host's still stored NIC and HBA rows and deletes each one's alert.
     */
    private void deleteEntityAlertForRemovedHost(Long hostID) {
        try {
            DataObject hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO(hostID);
            if (hostNetDO != null && !hostNetDO.isEmpty()) {
                Iterator nicItr = hostNetDO.getRows("VwPhysicalNicProps");
                while (nicItr.hasNext()) {
                    Long nicId = (Long) ((Row) nicItr.next()).get("UPLINK_ID");
                    String alertNICEntity = "VMware_NIC_" + nicId;
                    deleteAlert(alertNICEntity);
                }
            }
            DataObject hostHbaDO = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO(hostID);
            if (hostHbaDO != null && !hostHbaDO.isEmpty()) {
                Iterator hbaItr = hostHbaDO.getRows("VwHostBusAdapters");
                while (hbaItr.hasNext()) {
                    Long hbaId = (Long) ((Row) hbaItr.next()).get("VHOSTHBA_ID");
                    String alertHBAEntity = "VMware_HBA_" + hbaId;
                    deleteAlert(alertHBAEntity);
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while deleting Alerts for removed host device hostID " + hostID + " for parent device "  + targetDev, e);
        }
    }
    
    /**
     * Reads NICs and HBAs by the duplicate host's MOID and deletes their alerts.
     */
    private void deleteEntityAlertForDupHost(Long hostMoid) {
        try {
            DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(hostMoid);
            if (allNICDO != null && !allNICDO.isEmpty()) {
                Iterator it = allNICDO.getRows("VwPhysicalNicProps");
                while (it.hasNext()) {
                    Row nicRow = (Row) it.next();
                    Long nicId = (Long) nicRow.get("UPLINK_ID");
                    String alertNICEntity = "VMware_NIC_" + nicId;
                    deleteAlert(alertNICEntity);
                }
            }
            DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(hostMoid);
            if(allHBADO !=null && !allHBADO.isEmpty()){
                Iterator itr = allHBADO.getRows("VwHostBusAdapters");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    Long hbaid = (Long) row.get("VHOSTHBA_ID");
                    String alertHBAEntity = "VMware_HBA_" + hbaid;
                    deleteAlert(alertHBAEntity);
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1,  "Exception while deleting Alerts for duplicate host device MOID " + hostMoid, e);
        }
    }
    
    /**
     * A disconnected NIC is Critical and a connected one is Clear. Type 1 raises only
     * disconnections. Other types raise on any change from the existing alert, or on a
     * disconnection when no alert exists. Example: previous Critical and now connected raises a
     * Clear event.
     */
    private void checkNICStatusForAlert() {
        try {
            Boolean raiseAlert;
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
            DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(serverMoid);
            int clearSeverity = SeverityInfo.getInstance().getClear();
            int criticalSeverity = SeverityInfo.getInstance().getValue("Critical");
            if (allNICDO != null && !allNICDO.isEmpty()) {
                Iterator it = allNICDO.getRows("VwPhysicalNicProps");
                DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                while (it.hasNext()) {
                    raiseAlert = Boolean.FALSE;
                    Row nicRow = (Row) it.next();
                    String nicName = (String) nicRow.get("UPLINK_NAME");
                    boolean status = (Boolean) nicRow.get("CONNECT_STATUS");
                    Long nicId = (Long) nicRow.get("UPLINK_ID");
                    int severity = clearSeverity;
                    if (!status) {
                        severity = criticalSeverity;
                    }
                    String eventEntity = "VMware_NIC_" + nicId;
                    String eventMsg = "Physical NIC " + nicName + " connected";
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
                        if (severity != clearSeverity) {
                            eventMsg = "Physical NIC " + nicName + " disconnected";
                            raiseAlert = Boolean.TRUE;
                        }
                    } else {
                        Alert alert = getAlert(eventEntity);
                        if (alert != null) {
                            int prevSeverity = alert.getSeverity();
                            if (severity == clearSeverity && prevSeverity != clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " connected";
                                raiseAlert = Boolean.TRUE;
                            } else if (severity != clearSeverity && prevSeverity == clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " disconnected";
                                raiseAlert = Boolean.TRUE;
                            }
                        } else {
                            if (severity != clearSeverity) {
                                eventMsg = "Physical NIC " + nicName + " disconnected";
                                raiseAlert = Boolean.TRUE;
                            }
                        }
                    }
                    if (raiseAlert) {
                        VirtualLogger.printLog(4, "Physical NIC Alert : " + nicName + " with severity : " + severity + " for " + targetDev);
                        OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity, mo.getCategory(), eventMsg, "VMware-Discovery", mo.getDisplayName(), "VMware-Discovery");
                    }
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while checking NIC Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Online maps to Clear, Unbound or Offline to Attention, and Fault to Trouble, while any other
     * status is ignored. Events follow the same change rules as NICs.
     */
    private void checkHBAStatusForAlert() {
        try {
            Boolean raiseAlert;
            String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
            Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
            DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(serverMoid);
            int clearSev = SeverityInfo.getInstance().getClear();
            int attentionSev = SeverityInfo.getInstance().getValue("Attention");
            int troubleSev = SeverityInfo.getInstance().getValue("Trouble");
            if (allHBADO != null && !allHBADO.isEmpty()) {
                Iterator it = allHBADO.getRows("VwHostBusAdapters");
                DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
                while (it.hasNext()) {
                    raiseAlert = Boolean.FALSE;
                    Row hbaRow = (Row) it.next();
                    Map<String, Object> details = new HashMap<>();
                    String hbaDevice = (String) (String) hbaRow.get("HBA_DEVICE");
                    String hbaStatus = (String) (String) hbaRow.get("HBA_STATUS");
                    Long hbaid = (Long) (Long) hbaRow.get("VHOSTHBA_ID");
                    int severity = clearSev;
                    if (hbaStatus.equalsIgnoreCase("Online")) {
                        severity = clearSev;
                    } else if (hbaStatus.equalsIgnoreCase("Unbound") || hbaStatus.equalsIgnoreCase("Offline")) {
                        severity = attentionSev;
                    } else if (hbaStatus.equalsIgnoreCase("Fault")) {
                        severity = troubleSev;
                    } else {
                        continue;
                    }

                    String eventEntity = "VMware_HBA_" + hbaid;
                    String eventMsg = "Host Bus Adapter " + hbaDevice + " status changed to " + hbaStatus;
                    if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
                        if (severity != clearSev) {
                            raiseAlert = Boolean.TRUE;
                        }
                    } else {
                        Alert alert = getAlert(eventEntity);
                        if (alert != null) {
                            int prevSeverity = alert.getSeverity();
                            if (severity == clearSev) {
                                if (prevSeverity != clearSev) {
                                    raiseAlert = Boolean.TRUE;
                                }
                            } else if (severity != clearSev && prevSeverity == clearSev) {
                                raiseAlert = Boolean.TRUE;
                            }
                        } else {
                            if (severity != clearSev) {
                                raiseAlert = Boolean.TRUE;
                            }
                        }
                    }
                    if (raiseAlert) {
                        VirtualLogger.printLog(4, "Storage Adapter Alert : " + hbaDevice + " with severity : " + severity + " for " + targetDev);
                        OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity, mo.getCategory(), eventMsg, "VMware-Discovery", mo.getDisplayName(), "VMware-Discovery");
                    }
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1,  "Exception while checking HBA Alerts for device " + targetDev, e);
        }
    }
    
    /**
     * Returns null when AlertAPI cannot be obtained or the lookup fails, and callers treat that as
     * no prior alert.
     */
    private Alert getAlert(String entity) {
        if (alertAPI == null) {
            try {
                alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            } catch (Exception e1) {
                return null;
            }
        }
        Alert alert = null;
        try {
            alert = alertAPI.getAlert(entity);
        } catch (Exception e2) {
            VirtualLogger.printErr(1, "Exception while getting previous NIC/HBA Alerts for device " + targetDev, e2);
            return null;
        }
        return alert;
    }
    
    /**
     * Checks out the alert if present, deletes it and sends notification 38. The finally block
     * unlocks it even when deletion fails.
     */
    private void deleteAlert(String entity) {
        Alert alert = null;
        if (alertAPI == null) {
            try {
                alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            } catch (Exception e1) {
                return;
            }
        }
        try {
            alert = alertAPI.checkOutIfAvailable(entity);
            if (alert != null) {
                alertAPI.deleteAlert(alert, true);
                OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser",null);
            }
        } catch (Exception e2) {
            VirtualLogger.printErr(1, "Exception while deleting NIC/HBA Alerts for device " + targetDev + " Alert Entity : " + entity, e2);
        } finally {
            if (alert != null) {
                try {
                    alertAPI.unlock(alert);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Exception: unlock Alert Object", ex);
                }
            }
        }
    }
}
