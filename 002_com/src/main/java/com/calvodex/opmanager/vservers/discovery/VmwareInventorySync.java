/*
 * Discovers or re-discovers a VMware host or vCenter and brings the stored inventory, polled data
 * and thresholds into line with what the device reports. inventorySync fetches entity data through
 * VMWareRequestServer and hands it to persistDeviceData. persistDeviceData inserts that data under
 * a process-wide fair lock, then applies each operation list in the store result in a fixed order.
 * Progress and outcome are published per device name through the shared DiscoveryStatusHolder
 * singleton. New entities reach polling through registerForPolling, which builds PolledData and
 * threshold objects via createPollObjects and addThresholdObject and persists them in bulk. When
 * re-discovery finds a version change, checkAndAddPolledData and addNewPolledData add polls
 * directly instead.
 */
package com.calvodex.opmanager.vservers.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.poll.ThresholdUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.events.VIEventObserverManager;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.events.VMotionEventObserver;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.DataStoreResultEvent;
import com.calvodex.opmanager.vservers.poll.StoreData;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.util.VirtualDeviceLicense;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.calvodex.opmanager.vservers.vmware.VIPollInfo;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.vmware.vim25.AboutInfo;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("boxing")
public class VmwareInventorySync {

    String deviceName = null;
    /**
     * Set by the constructor to "vCenter" or "HostSystem", and compared case-insensitively in
     * inventorySync to choose which stored version to read.
     */
    String deviceType = null;
    boolean vCenter = Boolean.FALSE;
    /**
     * 1 selects first-time discovery and 2 selects re-discovery; the default of 2 applies only to
     * the private constructor, because the public one always overwrites it.
     */
    int syncType = 2;
    /**
     * Static and fair, so every instance in the JVM persists device data one at a time, in arrival
     * order.
     */
    private static final ReentrantLock DISCOVERDS_LOCK = new ReentrantLock(Boolean.TRUE);
    /**
     * Prefix for every log line of this run; it stays null for any syncType other than 1 or 2.
     */
    private String operationLabel = null;
    /**
     * Used at the end of a first discovery for its credential ID; when it was not set beforehand,
     * isVMAutoDiscoveryEnabled loads it from VICredentialUtil.
     */
    private VMwareHostCredInfo apiCredential = null;
    private static String logErrPrefix = "[vimonitor.exception]";

    private VmwareInventorySync() {
    }

    /**
     * Call this before inventorySync to supply the credential explicitly and skip the later lookup
     * by device name.
     */
    public void setApiCredential(VMwareHostCredInfo apiCredential) {
        this.apiCredential = apiCredential;
    }

    /**
     * Resolves whether the device is a vCenter through VMWareAPIUtil; that call and the
     * service-content fetch may throw, so construction can fail before any sync starts.
     */
    public VmwareInventorySync(String deviceName, int syncType) throws Exception {
        this.deviceName = deviceName;
        this.syncType = syncType;

        if (VMWareAPIUtil.isVirtualCenter(deviceName)) {
            vCenter = Boolean.TRUE;
            deviceType = "vCenter";
        } else {
            deviceType = "HostSystem";
        }

        // Only a first discovery reads the device's AboutInfo, to log product line, version and
        // instance UUID alongside the label.
        if (syncType == 1) {
            operationLabel = " #Discover: " + deviceType + " : device : " + deviceName;
            AboutInfo ab = VMWareSessionHandler.getInstance().getServiceContent(deviceName).about;
            String deviceInfo = " : " + deviceName + " : " + ab.productLineId + " : " + ab.version + " : " + ab.instanceUuid;
            OpManagerLogger.printLog(1, ("[vimonitor.info]" + operationLabel + deviceInfo));
        } else if (syncType == 2) {
            operationLabel = " #Re-discover: " + deviceType + " : Device : " + deviceName;
        }
    }

    /**
     * Returns true only when data was fetched and fully persisted; each failure path leaves a
     * FAILED status or message in DiscoveryStatusHolder, except a null persist result, which
     * returns after persistDeviceData has already reported it.
     */
    public boolean inventorySync() {
        long startTime = System.currentTimeMillis();
        boolean discovery = Boolean.FALSE;
        boolean result = Boolean.FALSE;
        String resultString = "FAILED";
        DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
        OpManagerLogger.printLog(1, "[vimonitor.info] Vmware Bulk Discovery Started");
        // Marks the device as being synced before any check, so the status holder knows about it
        // even when the license check below fails.
        ddsH.setDiscoveryMode(deviceName, 1);
        String oldVersion = null;
        if (syncType == 1) {
            discovery = Boolean.TRUE;
            // A first discovery stops here when the license layer reports an error, and its
            // message becomes the device's status message.
            String licErrMsg = VirtualDeviceLicense.getLicenseErrorMessage();
            if (licErrMsg != null) {
                ddsH.setMessage(deviceName, licErrMsg);
                ddsH.setStatus(deviceName, resultString);
                return result;
            }
            ddsH.setMessage(deviceName, "Discovery In Progress");
        } else if (deviceType.equalsIgnoreCase("HostSystem")) {
            // On re-discovery the version stored before the sync is kept so it can be compared
            // with the version reported after persisting.
            oldVersion = VMMonitorDBUtil.getHostversion(deviceName);
        } else if (deviceType.equalsIgnoreCase("vCenter")) {
            oldVersion = VMMonitorDBUtil.getVCenterVersion(deviceName);
        }

        VMWareRequestServer reqServer = new VMWareRequestServer();
        // The agent version selects which entity properties the request asks for, so hosts and
        // vCenters of different versions fetch different property sets.
        String deviceVersion = VMWareRequestServer.getAgentVersion(deviceName);
        Map vmwareEntityProps = VMMonitorDBUtil.getEnityPropsForDiscovery(deviceVersion);
        reqServer.setTargetDevice(deviceName);
        reqServer.setObjectProps(vmwareEntityProps);

        String errMsg = null;
        List<DefaultTemplateObject> templateObjList = null;
        // Holds the cause of a failed sync request for the error log below; it stays null when the
        // request returned normally with no objects.
        Exception exception;
        try {
            // ID providers are refreshed before fetching; if this fails the sync aborts with a
            // stray-entries message and nothing is fetched.
            DefaultIdProvider.notifyIDProviders();
            exception = null;
        } catch (Exception e) {
            ddsH.setMessage(deviceName, NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"));
            ddsH.setStatus(deviceName, resultString);
            return result;
        }
        try {
            templateObjList = reqServer.sendSyncRequest();
        } catch (Exception ex) {
            exception = ex;
        }
        // A request that returned an empty list is treated the same as one that threw.
        if ((templateObjList != null) && (templateObjList.size() > 0)) {
            // This call runs before the first-discovery block below because it may load
            // apiCredential, which that block reads for its credential ID.
            ddsH.setAutoVMDiscoveryForHost(deviceName, isVMAutoDiscoveryEnabled());
            // The credential array is filled once per device and reused by later syncs of the same
            // device.
            if (ddsH.getCredentialArray(deviceName) == null) {
                String[] credArr = VIEntityUtil.getAllCredentials();
                ddsH.setCredentialArray(deviceName, credArr);
            }
            //persisting in DB
            DataStoreResultEvent storeResult = persistDeviceData(templateObjList);
            // A null result means persistDeviceData failed or threw and has already done any
            // status reporting and rollback, so the method returns false.
            if (storeResult == null) {
                return result;
            }

            // Only a first discovery registers the credential mapping and schedules event
            // monitoring; re-discovery relies on the ones already registered.
            if (discovery) {
                String deviceMOName = NetWatchUtil.getRealName(deviceName, null);
                VICredentialUtil.getInstance().addVICredentialMap(deviceMOName, apiCredential.getCredentialID());
                VIEventUtil.scheduleVIEventMonitorTask(deviceName);
                VIEventObserverManager.getInstance().addVIEventObserver(VMotionEventObserver.getInstance());
            } else {
                String newVersion = storeResult.getHostVersion();
                // Example: a stored version "A" and a reported version "B" trigger
                // checkAndAddPolledData; a null new version or an unchanged one skips it.
                if ((newVersion != null) && !newVersion.equals(oldVersion)) {
                    checkAndAddPolledData(deviceName, oldVersion, newVersion);
                }
            }
            if (vCenter) {
                resultString = "VCENTER_FINISHED";
            } else {
                resultString = "ESX_FINISHED";
            }

            ddsH.setStatus(deviceName, resultString);
            // errMsg is still null here, so a successful run clears any earlier message such as
            // "Discovery In Progress".
            ddsH.setMessage(deviceName, errMsg);

            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + " -> GOING TO SET THE RESULT AS FINISHED : time taken : " + (endTime - startTime));
            return Boolean.TRUE;
        } else {

            OpManagerLogger.printErr(1, logErrPrefix + operationLabel + " -> Couldn't fetch information from webservice", exception);
            errMsg = NmsUtil.GetString("webclient.vimonitor.discovery.err.datafetch");
            ddsH.setMessage(deviceName, errMsg);
            ddsH.setStatus(deviceName, resultString);
        }
        return result;
    }

    /**
     * Defaults to true when no credential can be found, so VMs are still auto-discovered if the
     * lookup fails.
     */
    private boolean isVMAutoDiscoveryEnabled() {
        boolean isEnable = Boolean.TRUE;
        if (apiCredential == null) {
            apiCredential = VICredentialUtil.getInstance().getVMwareHostCredential(deviceName);
        }
        if (apiCredential != null) {
            return apiCredential.getAutoVMDiscovery();
        } else {
            OpManagerLogger.printErr(1, logErrPrefix + operationLabel + " -> credential fetch failed, passing vm auto discovery true.", null);
            return isEnable;
        }
    }

    /**
     * Returns the store result only when the insert succeeded and every follow-up step completed;
     * any exception after the insert is logged and yields null, while the lock is always released
     * in finally.
     */
    private DataStoreResultEvent persistDeviceData(List<DefaultTemplateObject> templateObjList) {
        DataStoreResultEvent toRet = null;
        boolean discovery = Boolean.FALSE;
        if (syncType == 1) {
            discovery = Boolean.TRUE;
        }

        try {
            DISCOVERDS_LOCK.lock();
            OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + " -> data store lock obtained");
            DataStoreResultEvent storeResult = null;
            StoreData dataStore = new StoreData();
            boolean success = Boolean.FALSE;
            DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
            String ddsHMessage = null;
            try {
                // The entity-to-MO map is read fresh on each persist, letting StoreData match
                // incoming entities against objects already stored.
                Map dbProp = new HashMap();
                dbProp.put("ENTITY_VS_MO", VMMonitorDBUtil.getEntityIdVsMOId());
                storeResult = dataStore.insert(templateObjList, syncType, dbProp);
                success = storeResult.getResult();
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, logErrPrefix + operationLabel + " -> Exception raised - ", ex);
                // Only a VirtualDeviceException's message is shown to the user; other exceptions
                // fall back to the generic datastore message below.
                if (ex instanceof VirtualDeviceException) {
                    ddsHMessage = ex.getLocalizedMessage();
                }
            }
            if (!success) {
                // A failed first discovery rolls back through clearDiscoveredInfo, while a failed
                // re-discovery keeps existing data and only returns null.
                if (discovery) {
                    if (ddsHMessage == null) {
                        ddsHMessage = NmsUtil.GetString("webclient.vimonitor.discovery.err.datastore");
                    }
                    ddsH.setMessage(deviceName, ddsHMessage);
                    ddsH.setStatus(deviceName, "FAILED");
                    clearDiscoveredInfo(storeResult);
                }
                return null;
            }

            //Register poll data
            List monitorAddList = storeResult.getOperationDataAsList("MONITOR_ADD");
            if (!monitorAddList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_MONITOR_ADD : " + monitorAddList);
                registerForPolling(monitorAddList, storeResult.getHostVersion());
            }

            //Database updation
            List vMotionedVMList = storeResult.getOperationDataAsList("VMOTION");
            if (!vMotionedVMList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_VMOTION : " + vMotionedVMList);
                // success is always true at this point, since the method returned above on
                // failure.
                VIDiscoveryUtil.migrateVirtualMachines(vMotionedVMList, success, Boolean.FALSE);
            }

            //Delete monitors
            List<Map> monitorDeleteList = storeResult.getOperationDataAsList("MONITOR_DELETE");
            if (!monitorDeleteList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_MONITOR_DELETE : " + monitorDeleteList);
                VIEntityUtil.removeVMwareApiMonitor(monitorDeleteList);
                // Only a vCenter discovery tears down event monitoring and the cached service of
                // each deleted host, keyed by the host's agent DNS name.
                if (discovery && vCenter) {
                    for (Map monitorDeletedProp : monitorDeleteList) {
                        String entityType = (String) monitorDeletedProp.get("ENTITY_TYPE");
                        if ("HostSystem".equals(entityType)) {
                            String agentDnsName = (String) monitorDeletedProp.get("AGENT_DNSNAME");
                            VIEventUtil.deleteVIEventMonitor(agentDnsName);
                            VICredentialUtil.clearServiceCache(agentDnsName);
                        }
                    }
                }
            }

            List deleteMarkedVMList = storeResult.getOperationDataAsList("MONITOR_DISABLE");
            //Disable monitors
            if (!deleteMarkedVMList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_MONITOR_DISABLE : " + deleteMarkedVMList);
                List<String> dnsNamesList = new ArrayList<>();
                dnsNamesList.add(deviceName);
                // The device name is passed as the only agent, so disabling is limited to polled
                // data under this device.
                VIEntityUtil.activateVIPolledData(dnsNamesList, deleteMarkedVMList, null, Boolean.FALSE);
            }

            List deleteUnMarkedVMList = storeResult.getOperationDataAsList("MONITOR_ENABLE");
            if (!deleteUnMarkedVMList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_MONITOR_ENABLE : " + deleteUnMarkedVMList);
                List<String> pdDNSNames = new ArrayList<>();
                pdDNSNames.add(deviceName);
                VIEntityUtil.activateVIPolledData(pdDNSNames, deleteUnMarkedVMList, null, Boolean.TRUE);
            }

            //Delete unwanted moID, entity mapping
            List<String> deletedMOList = storeResult.getOperationDataAsList("DELETE");
            if (!deletedMOList.isEmpty()) {
                OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_DELETE : " + deletedMOList);
                // BulkOperationsUtil takes a Vector, so the list of deleted MO names is copied
                // into one.
                Vector deletedMOVector = new Vector(deletedMOList);
                BulkOperationsUtil.getInstance().deleteObjects(deletedMOVector);

            }

            // Only vCenter re-discovery reconciles hosts, removing stored host entities whose IDs
            // are not in the freshly reported host list.
            if (vCenter && (syncType == 2)) {
                List hostList = storeResult.getOperationDataAsList("HOST_LIST");
                if (!hostList.isEmpty()) {
                    OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": OPERATION_HOST_LIST : " + hostList);
                    // Selects host IDs whose entity map row has a negative MO_ID and whose vCenter
                    // node has this DNS name.
                    String qry = "select VHOST_ID from VHostProps vhp join VIEntityMOMap on "
                            + "ENTITY_ID = VHOST_ID and "
                            + "MO_ID < 0 join VCenterProps vcp on vcp.VCENTER_ID = vhp.VCENTER_ID "
                            + "join ManagedObject mobj on mobj.MOID = vcp.MOID join Node node on node.NAME = mobj.NAME "
                            + "where DNSNAME = ?";
                    PreparedStatement ps = null;
                    try {
                        ps = ConnectionPool.getInstance().getPreparedStatement(qry);
                        ps.setString(1, deviceName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    List<Map> dbHostList = VMMonitorDBUtil.executeQuery(ps);
                    Criteria criteria = null;
                    // Builds one criterion per stale host ID and joins them with or, so a single
                    // delete removes them all; it stays null when every stored host was reported.
                    for (Map hostMap : dbHostList) {
                        Long hostId = (Long) hostMap.get("VHOST_ID");
                        if (!hostList.contains(hostId)) {
                            if (criteria == null) {
                                criteria = new Criteria(new Column("VIEntity", "ENTITY_ID"), hostId, 0);
                            } else {
                                criteria = criteria.or(new Criteria(new Column("VIEntity", "ENTITY_ID"), hostId, 0));
                            }
                        }
                    }
                    if (criteria != null) {
                        DataAccess.delete(criteria);
                        OpManagerLogger.printLog(1, "[vimonitor.info]" + operationLabel + ": Deleting non-existing Host entry : " + criteria);
                        // ID providers are notified again after the delete so that the removed
                        // entity IDs are reflected.
                        DefaultIdProvider.notifyIDProviders();
                    }
                }
            }//Host List sync
            toRet = storeResult;
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, logErrPrefix + operationLabel + " -> Error occured - ", e);
        } finally {
            DISCOVERDS_LOCK.unlock();
            OpManagerLogger.printLog(1, "[vimonitor.info] " + operationLabel + " -> data store lock released");
        }
        return toRet;
    }

    /**
     * Each map needs entityType, moID, entityID, name and agentDnsName; hosts and datastores also
     * need entityName. Entries with a null or negative moID are logged and skipped.
     */
    public static void registerForPolling(List<Map> newDevicePropsList, String deviceVersion) {
        long currentTimeInMillis = System.currentTimeMillis();
        // Example: with now at 1,000,000 ms, hosts and datastores get 1,005,000 and VMs 1,007,000;
        // createPollObjects then adds each poll interval on top of these times.
        long hostAndDSPollTime = currentTimeInMillis + 5 * 1000L;
        long vmPollTime = currentTimeInMillis + 7 * 1000L;
        Map<String, List> propsToPoll = new HashMap<>(5);
        Map<String, List> viThresholdTemplate = null;
        Vector discoveredMonitorsVec = new Vector();
        for (Map newObjectProps : newDevicePropsList) {
            String entityType = (String) newObjectProps.get("entityType");
            Long moID = (Long) newObjectProps.get("moID");
            if ((moID != null) && (moID >= 0)) {
                VIPollInfo pollInfo = new VIPollInfo();

                pollInfo.agentName = (String) newObjectProps.get("agentDnsName");
                pollInfo.entityType = entityType;
                pollInfo.moID = moID;
                pollInfo.entityID = (Long) newObjectProps.get("entityID");
                pollInfo.moName = (String) newObjectProps.get("name");
                // The properties to poll depend on both entity type and version, so they are
                // fetched once per pair and reused for every entity of that pair in this call.
                String pollPropsKey = entityType + deviceVersion;
                if (!propsToPoll.containsKey(pollPropsKey)) {
                    propsToPoll.put(pollPropsKey, VMMonitorDBUtil.getPropsToPoll(entityType, deviceVersion, null));
                }
                pollInfo.pollProps = propsToPoll.get(pollPropsKey);
                if (entityType.equals("Datastore") || entityType.equals("HostSystem")) {
                    pollInfo.pollTime = hostAndDSPollTime;
                    pollInfo.entityName = (String) newObjectProps.get("entityName");
                } else {
                    pollInfo.pollTime = vmPollTime;
                }
                // The threshold template is loaded lazily, and only if at least one entity has a
                // valid moID.
                if (viThresholdTemplate == null) {
                    viThresholdTemplate = VIThresholdUtil.getVIThresholdTemplate();
                }
                createPollObjects(pollInfo, viThresholdTemplate, discoveredMonitorsVec, false);
            } else {
                OpManagerLogger.printErr(1, "[vimonitor.exception] PollData NOT added : MOID is not valid : " + newObjectProps, null);
            }
        }
        // Every entity's polled data is written in one bulk call at the end, not per entity.
        if (!discoveredMonitorsVec.isEmpty()) {
            DiscoveryUtil.getInstance().persistMonitorsInBulk(discoveredMonitorsVec, true);
        }
    }

    /**
     * Builds one PolledData per poll property of the entity. With isRediscovery false the list for
     * the entity is appended as a single Vector to discoveredMonitorsVec for bulk persisting; with
     * true each item goes straight to PollAPI.
     */
    private static void createPollObjects(VIPollInfo viPollInfo, Map<String, List> viThresholdTemplate, Vector discoveredMonitorsVec, boolean isRediscovery) {
        List<Map> pollPropsList = viPollInfo.pollProps;
        if ((pollPropsList == null) || pollPropsList.isEmpty()) {
            return;
        }
        long pollTime = viPollInfo.pollTime;
        Long entityID = viPollInfo.entityID;
        String entityType = viPollInfo.entityType;
        String moName = viPollInfo.moName;
        // Without an MO name the polled data would have no parent object, so the entity is skipped
        // and logged.
        if (moName == null) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] moName null, skipping poll object creation : " + viPollInfo.toString(), null);
            return;
        }
        String agentDnsName = viPollInfo.agentName;
        String agentMoName = NetWatchUtil.getRealName(agentDnsName, null);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        String varID = null;
        Vector monitorsVec = new Vector();
        try {
            for (Map entityPollProp : pollPropsList) {
                varID = entityPollProp.get("VAR_ID").toString();
                String entityVarPath = (String) entityPollProp.get("VAR_PATH");
                String srcEntity = (String) entityPollProp.get("SRC_ENTITY");
                int pollInterval = (Integer) entityPollProp.get("POLL_INTERVAL");
                // Example: pollTime 1,005,000 and POLL_INTERVAL 300 give a first poll at 1,305,000
                // ms.
                long timeVal = pollTime + (pollInterval * 1000L);
                PolledData pd = new PolledData();
                // The polled data name is the entity ID, and the agent's real MO name plus the OID
                // complete its key; removePolledData rebuilds that key in the same form.
                String pdName = entityID.toString();
                pd.setParentObj(moName);
                pd.setName(pdName);
                pd.setAgent(agentMoName);
                pd.setDnsName(agentDnsName);
                pd.setOid(entityVarPath);
                pd.setTimeVal(timeVal);
                pd.setPolicyName("VMMonitor");
                // statusPoll uses the VI_SPOLL protocol and every other path uses VIWebService; a
                // failure checking the agent type skips only this property.
                if (entityVarPath.equals("statusPoll")) {
                    try {
                        // status poll data is not created for vCenter agents
                        if (VMWareAPIUtil.isVirtualCenter(agentDnsName)) {
                            continue;
                        }
                        pd.setProtocol("VI_SPOLL");
                    } catch (Exception exp) {
                        OpManagerLogger.printErr(4, "[vimonitor.exception] Error on checking if vCenter or HostSystem pd : statusPoll : ", exp);
                        continue;
                    }
                } else {
                    pd.setProtocol("VIWebService");
                }
                pd.setPeriod(pollInterval);
                pd.setIsMultiplePolledData(true);
                pd.setSaveAbsolutes(true);
                // The community field carries the entity type, and the SNMP version field carries
                // SRC_ENTITY when present.
                pd.setCommunity(entityType);
                if (srcEntity != null) {
                    pd.setSnmpVersion(srcEntity);
                }
                //Threshold Object
                if (viThresholdTemplate.containsKey(varID)) {
                    List<Map> thresholdTemplateList = viThresholdTemplate.get(varID);
                    Vector thresholdVec = addThresholdObject(thresholdTemplateList, viPollInfo, pollInterval, pollAPI);
                    pd.setThresholdNames(thresholdVec);
                }
                try {
                    if (!isRediscovery) {
                        monitorsVec.addElement(pd);
                    } else {
                        pollAPI.addPoll(pd);
                    }
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on adding polleddata : " + pd.getKey() + " : error : " + ex.getMessage(), null);
                }
            }
            if (!monitorsVec.isEmpty()) {
                discoveredMonitorsVec.addElement(monitorsVec);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on creating poll data : var_id : " + varID + " : " + viPollInfo.toString(), ex);
        }
    }

    /**
     * Returns the prefixed threshold names to attach to the polled data. It creates
     * ThresholdObjects only for names missing from ThresholdUtil.threshHash, then adds them and
     * their VIThreshold rows in two passes after the loop.
     */
    private static Vector addThresholdObject(List<Map> thresholdTemplateList, VIPollInfo viPollInfo, int pollInterval, PollAPI pollAPI) {
        Vector thresholdVec = new Vector();
        HashMap viThresholdMap = new HashMap();
        List<ThresholdObject> toList = new ArrayList<>();
        String entityName = viPollInfo.entityName;
        String entityType = viPollInfo.entityType;
        for (Map threshTempDetails : thresholdTemplateList) {
            try {
                String threshName = (String) threshTempDetails.get("THRESHOLDNAME");
                String thresholdOID = (String) threshTempDetails.get("THRESHOLDOID");
                String oidType = (String) threshTempDetails.get("OIDTYPE");
                int thresholdEnabled = (Integer) threshTempDetails.get("THRESHOLDENABLED");
                String kind = (String) threshTempDetails.get("KIND");
                int severity = (Integer) threshTempDetails.get("SEVERITY");
                String message = (String) threshTempDetails.get("ALARMMESSAGE");
                String keyPrefix = null;
                // The prefix makes names unique per object: moID 42 with template name "cpu" gives
                // "42_HS_cpu" for a host, "42_VM_cpu" for a VM and "42_DS_7_cpu" for datastore
                // entity 7.
                if (entityType.equals("HostSystem")) {
                    keyPrefix = viPollInfo.moID + "_HS_";
                } else if (entityType.equals("Datastore")) {
                    keyPrefix = viPollInfo.moID + "_DS_" + viPollInfo.entityID + "_";
                } else if (entityType.equals("VirtualMachine")) {
                    keyPrefix = viPollInfo.moID + "_VM_";
                }
                threshName = keyPrefix + threshName;
                //Adding thresholds for VM_MONITOR_POLICY
                thresholdVec.add(threshName);
                ThresholdObject to = (ThresholdObject) ThresholdUtil.threshHash.get(threshName);

                // An existing object with a non-empty name is reused as is, so a second discovery
                // of the same entity creates no duplicate thresholds.
                if ((to == null) || (to.getName() == null) || "".equals(to.getName())) {
                    String thresholdOperator = (String) threshTempDetails.get("THRESHOLDTYPE");
                    if ((thresholdOperator == null) || thresholdOperator.equals("")) {
                        thresholdOperator = "equal";
                    }
                    String thresholdValue = (String) threshTempDetails.get("THRESHOLDVALUE");
                    String rearmValue = (String) threshTempDetails.get("REARMVALUE");
                    to = new ThresholdObject(threshName);
                    to.setCategory("VirtualDevice");
                    to.setKind(kind);
                    to.setMessage(message);
                    to.setClrMessage(message);
                    to.setSendClearStatus(Boolean.TRUE);
                    to.setOidValue(thresholdOID);
                    to.setOidType(oidType);
                    to.setThresholdType(thresholdOperator);
                    // Kind "long" parses the threshold and rearm values as numbers; any other kind
                    // treats them as disallowed and allowed values and sets a trigger severity.
                    if (kind.equals("long")) {
                        to.setThresholdValue(Long.valueOf(thresholdValue));
                        to.setRearmValue(Long.valueOf(rearmValue));
                        to.setSeverity(severity);
                    } else {
                        to.setDisAllowedValues(thresholdValue);
                        to.setAllowedValues(rearmValue);
                        to.setTriggerSeverity(severity);
                    } 
                    toList.add(to);
                    // Rows are keyed by prefix plus OID, so several template names that share an
                    // OID on the same object give one VIThreshold row.
                    String key = keyPrefix + thresholdOID;
                    if (!viThresholdMap.containsKey(key)) {
                        HashMap viThresoldRow = new HashMap();
                        viThresoldRow.put("THRESHOLDOID", thresholdOID);
                        viThresoldRow.put("MOID", viPollInfo.moID);
                        viThresoldRow.put("ENTITY", viPollInfo.entityID);
                        // Each new row starts with instance ID -1, clear severity as the previous
                        // severity, and a failure count of 0.
                        viThresoldRow.put("INSTANCE_ID", new Long(-1L));
                        viThresoldRow.put("TYPE", entityType);
                        viThresoldRow.put("THRESHOLDENABLED", thresholdEnabled);
                        viThresoldRow.put("PERIOD", new Integer(pollInterval));
                        viThresoldRow.put("PREVIOUSSEVERITY", OpManagerUtil.getInstance().getClearSeverity());
                        viThresoldRow.put("FAILURECOUNT", new Integer(0));
                        viThresholdMap.put(key, viThresoldRow);
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] discover VI Device -> Error occured on creating threshold object : " + viThresholdMap, ex);
            }
        }
        // Each object is added on its own, so one failure does not stop the rest; the VIThreshold
        // rows are added afterwards in one call.
        for (ThresholdObject to : toList) {
            try {
                pollAPI.addThresholdObject(to);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] discover VI Device -> Error " + ex + " occured on adding threshold object : " + to.getProperties(), ex);
            }
        }
        try {
            VIThresholdUtil.addVIThreshold(viThresholdMap);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] discover VI Device -> Error " + ex + " occured on adding VIThreshold : " + viThresholdMap, ex);
        }
        return thresholdVec;
    }

    /**
     * Maps each entity type to its entity IDs and removes each polled data of every matching poll
     * property for those entities under the given agent.
     */
    public static void removePolledData(Map<String, List> entityTypeVsObject, String agentDnsName) {
        String agentMoName = NetWatchUtil.getRealName(agentDnsName, null);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        for (String entityType : entityTypeVsObject.keySet()) {
            List<Map> propsToPoll = Collections.EMPTY_LIST;
            if ("HostSystem".equals(entityType)) {
                propsToPoll = VMMonitorDBUtil.getPropsToPoll(null, null, null);
            } else {
                propsToPoll = VMMonitorDBUtil.getPropsToPoll(entityType, null, null);
            }
            List<Long> objectList = entityTypeVsObject.get(entityType);
            for (Long entityId : objectList) {
                for (Map entityPollProp : propsToPoll) {
                    String oid = (String) entityPollProp.get("VAR_PATH");
                    // Rebuilds the key that createPollObjects produces: for example entity 17 with
                    // agent MO name " Host01 " and OID "cpu" gives "17\thost01\tcpu".
                    String pollDataName = entityId + "\t" + agentMoName.toLowerCase().trim() + "\t" + oid;
                    try {
                        pollAPI.removePoll(pollDataName);
                    } catch (Exception e) {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] problem in deleting polleddata for " + pollDataName + " : error : " + e.getMessage(), null);
                    }
                }
            }
        }
    }

    /**
     * Entries use the uppercase keys NAME, ENTITY_NAME, ENTITY_TYPE, ENTITY_ID and MO_ID. Poll
     * time is now with no offset, so the first poll comes one interval later, and polls are added
     * directly through the rediscovery path.
     */
    private static void addNewPolledData(List deviceList, List propsToPoll, Map viThresholdTemplate, String agentAddress) {
        long hostPollTime = System.currentTimeMillis();
        for (int i = 0; i < deviceList.size(); i++) {
            Map pollInfoMap = (Map) deviceList.get(i);
            VIPollInfo pollInfo = new VIPollInfo();
            pollInfo.agentName = agentAddress.toLowerCase();
            pollInfo.moName = (String) pollInfoMap.get("NAME");
            pollInfo.entityName = (String) pollInfoMap.get("ENTITY_NAME");
            pollInfo.entityType = (String) pollInfoMap.get("ENTITY_TYPE");
            pollInfo.pollTime = hostPollTime;
            pollInfo.entityID = (Long) pollInfoMap.get("ENTITY_ID");
            Long moID = (Long) pollInfoMap.get("MO_ID");
            if ((moID != null) && (moID >= 0)) {
                pollInfo.moID = moID;
                try {
                    pollInfo.pollProps = propsToPoll;
                    // The fresh Vector is required by the signature but unused, because
                    // rediscovery mode adds each poll directly.
                    createPollObjects(pollInfo, viThresholdTemplate, new Vector(), true);
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] discover VI Device -> exception while creating poll objects for " + agentAddress, e);
                }
            } else {
                OpManagerLogger.printLog(1, "[vimonitor.exception] PollData NOT added : MOID is not valid : " + moID + " : entity : " + pollInfo.entityName + " : Agent : " + agentAddress);
            }
        }
    }

    @SuppressWarnings({"StringEquality"})
    public static void checkAndAddPolledData(String agentAddress, String oldDeviceVersion, String newDeviceVersion) {
        // Returns when both versions are null or equal, so only a real version change adds polled
        // data.
        if ((newDeviceVersion == oldDeviceVersion) || ((newDeviceVersion != null) && newDeviceVersion.equals(oldDeviceVersion))) {
            return;
        }
        // Poll properties are fetched with both the new and old version, for hosts and for VMs,
        // and only those lists are added.
        List<Map> hostPropsToPoll = VMMonitorDBUtil.getPropsToPoll("HostSystem", newDeviceVersion, oldDeviceVersion);
        List<Map> vmPropsToPoll = VMMonitorDBUtil.getPropsToPoll("VirtualMachine", newDeviceVersion, oldDeviceVersion);
        Map viThresholdTemplate = VIThresholdUtil.getVIThresholdTemplate();
        // A vCenter is handled through the devices monitored under it; a standalone host reads its
        // own host and VM rows instead.
        if (VIEntityUtil.isVirtualCenter(agentAddress)) {
            String agentMO = NetWatchUtil.getRealName(agentAddress, null);
            String vDevicesQry = VMMonitorQueryGenerator.getInstance().getVirtualDevicesMonitoredUnderAgent(agentMO, "vCenter");
            List vDevicesList = VMMonitorDBUtil.executeQuery(vDevicesQry);
            if ((vDevicesList == null) || (vDevicesList.size() == 0)) {
                return;
            }
            List entityPollInfo = null;
            HashMap entityDetail = null;
            for (int i = 0; i < vDevicesList.size(); i++) {
                Map vDeviceInfo = (Map) vDevicesList.get(i);
                // Rows without MONAME are skipped, and only HostSystem and VirtualMachine rows get
                // polled data; other entity types pass through unchanged.
                if (vDeviceInfo.containsKey("MONAME")) {
                    entityDetail = new HashMap();
                    String entityMOName = (String) vDeviceInfo.get("MONAME");
                    entityDetail.put("NAME", entityMOName);
                    String entityName = (String) vDeviceInfo.get("ENTITY_NAME");
                    entityDetail.put("ENTITY_NAME", entityName);
                    Long entityID = (Long) vDeviceInfo.get("ENTITY_ID");
                    entityDetail.put("ENTITY_ID", entityID);
                    Long vMoid = (Long) vDeviceInfo.get("MAPPED_MOID");
                    entityDetail.put("MO_ID", vMoid);
                    String entityType = (String) vDeviceInfo.get("ENTITY_TYPE");
                    entityDetail.put("ENTITY_TYPE", entityType);
                    entityPollInfo = new ArrayList();
                    entityPollInfo.add(entityDetail);
                    if ("HostSystem".equals(entityType)) {
                        addNewPolledData(entityPollInfo, hostPropsToPoll, viThresholdTemplate, agentAddress);
                    } else if ("VirtualMachine".equals(entityType)) {
                        addNewPolledData(entityPollInfo, vmPropsToPoll, viThresholdTemplate, agentAddress);
                    }
                }
            }
        } else {
            List hostPollInfo = VMMonitorDBUtil.getHostInfoToAddPD(agentAddress);
            List vmPollInfo = VMMonitorDBUtil.getVMInfoToAddPD(agentAddress);
            addNewPolledData(hostPollInfo, hostPropsToPoll, viThresholdTemplate, agentAddress);
            addNewPolledData(vmPollInfo, vmPropsToPoll, viThresholdTemplate, agentAddress);
        }
    }

    /**
     * Runs only after a failed first discovery. A vCenter that already existed keeps its topology
     * object but loses its vCenter row and host links; any other device's topology object is
     * deleted outright.
     */
    private void clearDiscoveredInfo(DataStoreResultEvent storeResult) {
        Map targetProp = storeResult.getTargetDeviceProp();
        // A missing alreadyExist flag counts as a new device, so its topology object is deleted.
        Boolean preExistDevice = (Boolean) targetProp.get("alreadyExist");
        if (preExistDevice == null) {
            preExistDevice = Boolean.FALSE;
        }
        String dnsName = (String) targetProp.get("dnsname");
        String moName = (String) targetProp.get("name");
        OpManagerLogger.printLog(1, "[vimonitor.info] clearDiscoveredInfo " + deviceName);
        try {
            VICredentialUtil.getInstance().cleanVICredential(moName);
            VIEntityUtil.clearAllCache(dnsName);
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject opmObj = (OpManagerObject) topoAPI.getByName(moName);
            if (opmObj != null) {
                if (vCenter && preExistDevice) {
                    if (vCenter) {
                        Long moID = (Long) targetProp.get("moID");
                        Long vcenterID = (Long) targetProp.get("vCenterID");
                        String vCenterTable = "VCenterProps";
                        String vHostTable = "VHostProps";
                        String columnVCenterID = "VCENTER_ID";
                        String columnMOID = "MOID";
                        // Hosts are detached from the vCenter before its VCenterProps row is
                        // deleted, and both changes are also passed to MonitorNotifier.
                        UpdateQueryImpl updateQry = new UpdateQueryImpl(vHostTable);
                        updateQry.setUpdateColumn(columnVCenterID, (Object) null);
                        Criteria updateCriteria = new Criteria(new Column(vHostTable, columnVCenterID),vcenterID, 0);
                        updateQry.setCriteria(updateCriteria);
                        DataAccess.update(updateQry);
                        MonitorNotifier.sendUpdateQuery(updateQry,339);
                        Criteria deleteCriteria = new Criteria(new Column (vCenterTable,columnMOID),moID, 0);
                        DataAccess.delete(deleteCriteria);
                        MonitorNotifier.sendDeleteCriteria(deleteCriteria,339);
                    }
                } else {
                    topoAPI.deleteObject(opmObj, Boolean.TRUE, Boolean.FALSE);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured with clearDiscoveredInfo : " + moName, ex);
        }
    }
}
