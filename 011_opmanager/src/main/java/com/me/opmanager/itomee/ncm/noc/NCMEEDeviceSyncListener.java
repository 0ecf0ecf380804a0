/*
 * Reconciles device and configuration records between a Central server (server role 1) and each
 * probe (role 2) through messages on module 2610 that carry operation type 4, trading ID lists and
 * row sets back and forth over several rounds. When a message reaches Central with neither a
 * resource nor a configuration payload, Central collects, table by table, the IDs it holds for
 * that probe and sends them down. The probe answers with the IDs Central should delete plus data
 * objects built from those lists, and Central deletes and adds, then sends its version and
 * config-file IDs. The probe replies with NCMVersion rows in batches of at most 1000 and the
 * remaining config rows, which Central adds. Every round enters through setRequest and
 * handleSyncDevice, and the syncDisable field carries across the probe's two replies to decide the
 * schedule status it stores.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single listener object serves both roles: the communication layer calls setRequest for each
 * module 2610 message, getModuleID reports the same module number used for registration and sends,
 * and shutDown unregisters it.
 */
public class NCMEEDeviceSyncListener implements ModuleListener
{
    private static final Logger LOGGER = Logger.getLogger(NCMEEDeviceSyncListener.class.getName());

    /**
     * Keys of the message map that both sides read and write: OperationType picks the handler,
     * ResourceObject marks the probe's delete-and-add reply, and AdditionalParameters holds
     * Central's per-table ID lists or the probe's extra delete parameters.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    public static final String DEVICE_SYNC_SCHEDULE_UPDATE_STRING = "UPDATE_NCMEE_SYNC_DEVICE_SCHEDULE";
    /**
     * Used as the SystemProperties key under which the probe stores "true" or "false" after the
     * config round, the negation of syncDisable.
     */
    public static final String DEVICE_SYNC_SCHEDULE_STATUS_STRING = "DEVICE_SYNC_SCHEDULE_STATUS_STRING";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String CONFIG_FILE_OBJECT = "ConfigDataObject";
    public static final String CONFIG_RESOURCE_OBJECT = "ConfigResourceDataObject";

    /**
     * Keys for the groups of data objects the probe sends up; Central reads each one back under
     * the same key and adds the groups in a fixed order.
     */
    private static final String PRIMARY_RESOURCE_OBJECT = "PrimaryResourceObject";
    private static final String SECONDARY_RESOURCE_OBJECT = "SecResourceObject";
    private static final String TERITIARY_RESOURCE_OBJECT = "TerResourceObject";
    private static final String TETRA_RESOURCE_OBJECT = "TetraResourceObject";
    private static final String CONNECTIONSPEC_RESOURCE_OBJECT = "ConnectionSpecObject";
    /**
     * Its presence marks a probe config reply rather than a resource reply; the value is a
     * Boolean, and Central adds the config objects only when it is true.
     */
    private static final String CONFIGURATION_PARAMS_STRING = "ConfigurationParamsString";
    private static final String PRIMARY_CONFIG_OBJECT = "PrimaryConfigObject";
    private static final String SECONDARY_CONFIG_OBJECT = "SecondaryConfigObject";
    private static final String EOLEOS_RESOURCE_OBJECT = "EOLEOSResourceObject";
    private static final String FIRMWARE_RES_OBJECT = "FirmwareResObj";

    /**
     * Starts true, is reset to true at the start of each probe resource round, and turns false as
     * soon as any outgoing data object or delete list is non-empty; the config round keeps the
     * value left by the resource round, so the stored schedule status reflects both rounds.
     */
    private boolean syncDisable = true;

    /**
     * The only operation setRequest acts on; messages with any other OperationType value are
     * dropped without a reply.
     */
    public static final int OPERATION_SYNC_DEVICES = 4;

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built listener that another
     * thread published.
     */
    private static volatile NCMEEDeviceSyncListener instance = null;

    /**
     * Lazily creates the listener with double-checked locking; building it also registers it for
     * module 2610 messages.
     */
    public static NCMEEDeviceSyncListener getInstance()
    {
        if (instance == null)
        {
            synchronized (NCMEEDeviceSyncListener.class)
            {
                // Checks again under the class lock so two threads that both saw null do not each
                // build a listener and register twice.
                instance = instance == null ? new NCMEEDeviceSyncListener() : instance;
            }
        }
        return instance;
    }

    private NCMEEDeviceSyncListener()
    {
        // Registration happens in the constructor, so simply obtaining the instance through
        // getInstance is what starts message delivery.
        registerForResponse();
    }

    private void registerForResponse()
    {
        try
        {
            // Central (role 1) registers with SPPNOCHandler and a probe (role 2) with
            // NOCServerCommAPI; for an invalid installation or any other role nothing registers
            // and no messages arrive. An exception is only printed, so the instance is still
            // created unregistered.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
            {
                SPPNOCHandler.getInstance().registerForNotification(2610, this);
            }
            else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
            {
                NOCServerCommAPI.getInstance().registerForNotification(2610, this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setRequest(final DataObject dataObject)
    {
        // The cast assumes the payload is a HashMap; the map is changed in place by adding the
        // region ID before it is handed on.
        final HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();

        /*
         * The region ID identifies the sending probe; it is absent on messages
         * from the Central server.
         */
        String regionId = dataObject.getRegionID();
        if (regionId != null)
        {
            // On Central this is the sending probe's name: handleSyncDevice reads it back as
            // probeName, both to scope its queries and as the peer to reply to.
            notifyMap.put("regionId", regionId);
        }

        // A missing or non-Integer OperationType entry throws here, before any dispatch happens.
        final int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);

        switch (operationType)
        {
            case OPERATION_SYNC_DEVICES:
                handleSyncDevice(notifyMap);
                break;

            default:
                break;
        }
    }

    /**
     * Chooses one of four rounds from the server role and the payload keys: Central with no
     * payload starts a sync, Central with ConfigurationParamsString adds config rows, Central with
     * ResourceObject deletes and adds devices, and a probe answers either the resource or the
     * config round. Any exception is logged and the round ends with no reply.
     */
    private void handleSyncDevice(final HashMap<String, Object> notifyMap)
    {
        // Each list is queried by its own key column: RESOURCEID for resourceIdTableList,
        // primaryResList, eolList and firmwareTables, NETWORKELEMENTID for networkIdTableList,
        // ADDRESSID for addressIdTableList and VERSION_ID for versionTableList. The same lists
        // drive both Central's ID collection and the probe's replies, so a table added to a list
        // takes part on both sides.
        final String resourceIdTableList[] = { "ManagedStateHolder", "AlarmStateHolder", "NCMCredentialValidity", "NCMBaseRunningConflict", "NCMResourcesConfConflict",
                "NCMResourceStateHolder", "NCMSyslogTrackingState", "NCMBackupStateHolder", "DEVICERESTCREDSTATUS", "NCMOperationStateHolder", "NCMPCIReviewStateHolder",
                "NCMResourceCompStatus", "NCMDeviceSysoidMapping", "NCMResourceCustomColumn", "NCMTagResource", "NEDetails", "NEComponent", "ResourceContainer", "ResourceContainee",
                "NENetwork", "NEInterface", "Network", "IPNetwork", "IPInterface", "IPInterfaceNetwork" };
        final String networkIdTableList[] = { "NEContext" };
        final String addressIdTableList[] = { "Address", "IPv4Address" };
        final String primaryResList[] = { "NCMDevices", "ManagedResource", "NCMResource", "NetworkElement", "NCMResourcesinfo" };
        final String connectionSpecTable[] = { "RESOURCECONNECTION" };
        final String versionTableList[] = { "NCMConfigFileBaselineVersion", "NCMConfigFileVersion", "NCMConfigFileVersionLabel" };
        final String eolList[] = { "NCMDeviceEOL", "NCMDeviceNotEOL" };
        final String firmwareTables[] = { "VULNERABLEDEVICES", "NCMFirmVulDeviceSeverityHolder" };
        String probeName = null;

        try
        {
            // Role 1 runs the Central branches; every other role falls through to the probe
            // branch.
            if (NmsUtil.getServerRole() == 1)
            {
                probeName = (String) notifyMap.get("regionId");
                // Neither key present means Central is starting the sync; the probe's replies
                // always carry one of the two keys.
                if (!notifyMap.containsKey(RESOURCE_OBJECT_STRING) && !notifyMap.containsKey(CONFIGURATION_PARAMS_STRING))
                { // In Central server
                    final Map resourcesMap = new HashMap();
                    for (final String tableName : resourceIdTableList)
                    {
                        // IDs are scoped to this probe, so the probe receives only the rows
                        // Central already attributes to it, keyed by table name.
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    // Firmware vulnerability tables
                    for (final String tableName : firmwareTables)
                    {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    // EOL/EOS tables
                    for (final String tableName : eolList)
                    {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    for (final String tableName : primaryResList)
                    {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    for (final String tableName : networkIdTableList)
                    {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "NETWORKELEMENTID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    for (final String tableName : addressIdTableList)
                    {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "ADDRESSID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    for (final String tableName : connectionSpecTable)
                    {
                        // RESOURCECONNECTION is the one entry stored as a nested map, holding a
                        // RESOURCEID list and a CONNECTIONSPECID list; the probe passes this whole
                        // map to getDataObjectForConnectionspec.
                        final HashMap temp = new HashMap();
                        List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        temp.put("RESOURCEID", resourceIds);
                        // This call and the two below go through RESTApiQueryUtil without the
                        // probe name, unlike the getObjectsForProbe queries above.
                        resourceIds = RESTApiQueryUtil.getInstance().getResourceIds(tableName, "CONNECTIONSPECID");
                        temp.put("CONNECTIONSPECID", resourceIds);
                        resourcesMap.put(tableName, temp);
                    }
                    resourcesMap.put("ConnectionSpec", RESTApiQueryUtil.getInstance().getResourceIds("ConnectionSpec", "ConnectionID"));
                    resourcesMap.put("ManagedObject", RESTApiQueryUtil.getInstance().getResourceIds("ManagedObject", "NAME"));
                    LOGGER.log(Level.FINER, "!!!! Calculated ResourceList for the Probe :: " + probeName + " is ::::: " + resourcesMap);
                    final HashMap<String, Object> distributeData = new HashMap<String, Object>();
                    distributeData.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
                    distributeData.put(ADDITIONAL_PARAMETERS_STRING, resourcesMap);
                    final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
                    // Sent back to the probe that triggered this round, on the same module number
                    // the probe registered with.
                    SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObj, 2610);
                }
                else
                {
                    if (notifyMap.containsKey(CONFIGURATION_PARAMS_STRING))
                    {
                        // The Boolean is unboxed; the probe's code here always sends true, both
                        // with the batched version rows and with the final config reply.
                        final boolean configFileUpdate = (Boolean) notifyMap.get(CONFIGURATION_PARAMS_STRING);
                        if (configFileUpdate)
                        {
                            LOGGER.log(Level.SEVERE, "!!!!! Going To  ADD The Missing Configurations From Probe to Central !!!!! ");
                            final com.adventnet.persistence.DataObject primaryConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(PRIMARY_CONFIG_OBJECT);
                            final com.adventnet.persistence.DataObject secConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(SECONDARY_CONFIG_OBJECT);

                            LOGGER.log(Level.FINER, "!!!!! Primary Config Dobj: " + primaryConfigObj);
                            LOGGER.log(Level.FINER, "!!!!! Secondary Config Dobj: " + secConfigObj);

                            if (primaryConfigObj != null && !primaryConfigObj.isEmpty())
                            {
                                // The primary config object is added before the secondary one, and
                                // an exception in either add falls through to the outer catch,
                                // which skips the rest of this round.
                                DataAccess.add(primaryConfigObj);
                            }
                            if (secConfigObj != null && !secConfigObj.isEmpty())
                            {
                                DataAccess.add(secConfigObj);
                            }
                            LOGGER.log(Level.SEVERE, "!!!! Missing Configuration , if found are added to the Central For the Probe :: " + probeName);
                        }
                    }
                    else
                    { // Resource data sent by the probe
                        LOGGER.log(Level.SEVERE, "!!!!! Going To Delete OR ADD The Missing Devices From Central !!!!! ");
                        // All payloads are read out of notifyMap before anything is deleted, so
                        // the delete step below cannot affect what gets added.
                        final com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
                        final com.adventnet.persistence.DataObject firmwareDObj = (com.adventnet.persistence.DataObject) notifyMap.get(FIRMWARE_RES_OBJECT);
                        final com.adventnet.persistence.DataObject eolEosResObj = (com.adventnet.persistence.DataObject) notifyMap.get(EOLEOS_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject primaryResObj = (com.adventnet.persistence.DataObject) notifyMap.get(PRIMARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject secResObj = (com.adventnet.persistence.DataObject) notifyMap.get(SECONDARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject terResObj = (com.adventnet.persistence.DataObject) notifyMap.get(TERITIARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject tetraResObj = (com.adventnet.persistence.DataObject) notifyMap.get(TETRA_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject connectionSpecObject = (com.adventnet.persistence.DataObject) notifyMap.get(CONNECTIONSPEC_RESOURCE_OBJECT);

                        // Deletion runs first so the devices the probe no longer has are gone
                        // before the probe's rows are added; it catches and logs its own errors,
                        // so the adds run even if deletion fails.
                        handleDeleteDevice(notifyMap);
                        probeName = (String) notifyMap.get("regionId");
                        LOGGER.log(Level.SEVERE, "!!!! Devices from the probe: " + probeName + " are deleted from Central");
                        try
                        {
                            // These four adds and the dObj add share one try block, so the first
                            // failure skips every later add in it, including the connection-spec,
                            // EOL and firmware steps. Those three sit in their own inner try
                            // blocks so that a failure in one of them does not stop the others.
                            if (primaryResObj != null && !primaryResObj.isEmpty())
                            {
                                DataAccess.add(primaryResObj);
                            }
                            if (secResObj != null && !secResObj.isEmpty())
                            {
                                DataAccess.add(secResObj);
                            }
                            if (terResObj != null && !terResObj.isEmpty())
                            {
                                DataAccess.add(terResObj);
                            }
                            if (tetraResObj != null && !tetraResObj.isEmpty())
                            {
                                DataAccess.add(tetraResObj);
                            }
                            LOGGER.log(Level.FINER, "!!! connectionSpecObject diff to be updated in Central: " + connectionSpecObject);
                            if (dObj != null && !dObj.isEmpty())
                            {
                                DataAccess.add(dObj);
                            }
                            try
                            {
                                if (connectionSpecObject != null && !connectionSpecObject.isEmpty())
                                {
                                    DataAccess.add(connectionSpecObject);
                                }
                            }
                            catch (Exception ex)
                            {
                                LOGGER.log(Level.SEVERE, "Exception in updating ConnectionSpec details", ex);
                            }
                            try
                            {
                                if (eolEosResObj != null && !eolEosResObj.isEmpty())
                                {
                                    DataAccess.add(eolEosResObj);
                                }
                            }
                            catch (Exception e)
                            { // DataObj Already contains the EOL details, so need to call update operation
                                LOGGER.log(Level.SEVERE, "@@@ Exception in adding EOL/EOS details for missing resource to Central", e);
                                // This update is not inside a try of its own, so if it also fails
                                // the outer catch logs the error and the firmware add that follows
                                // is skipped.
                                DataAccess.update(eolEosResObj);
                            }
                            try
                            {
                                if (firmwareDObj != null && !firmwareDObj.isEmpty())
                                {
                                    DataAccess.add(firmwareDObj);
                                }
                            }
                            catch (Exception e)
                            {
                                LOGGER.log(Level.SEVERE, "@@@ Exception in adding Firmware Vulnerability details for missing resource to Central", e);
                            }
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "@@@ Exception in adding missing resource to Central", e);
                        }
                        LOGGER.log(Level.SEVERE, "!!!! Missing Devices, if found are, added in Central For the Probe :: " + probeName);
                        // The probe always sends the tertiary object, because it starts as an
                        // empty WritableDataObject and is only ever replaced by a non-null result.
                        // Each NCMResource row it carries is mapped to this probe by its
                        // RESOURCEID.
                        if (terResObj.containsTable("NCMResource"))
                        {
                            final Iterator ncmRows = terResObj.getRows("NCMResource");
                            while (ncmRows.hasNext())
                            {
                                final Row ncmRow = (Row) ncmRows.next();
                                final long resourceId = (Long) ncmRow.get("RESOURCEID");
                                NCMEEUtil.getInstance().addDeviceToProbeMap(String.valueOf(resourceId), probeName);
                            }
                        }

                        // Starts the config round: collects the version and config-file IDs
                        // Central holds for this probe, so the probe can work out which ones to
                        // send.
                        final Map configMap = new HashMap();
                        for (final String tableName : versionTableList)
                        {
                            final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "VERSION_ID");
                            configMap.put(tableName, resourceIds);
                        }

                        List versionIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMVersion", "VERSION_ID");
                        configMap.put("NCMVersion", versionIds);

                        List fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMConfigFile", "FILE_ID");
                        configMap.put("NCMConfigFile", fileIds);

                        fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMConfigFileMaxVersion", "FILE_ID");
                        configMap.put("NCMConfigFileMaxVersion", fileIds);

                        fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMResourceConfigFile", "FILE_ID");
                        configMap.put("NCMResourceConfigFile", fileIds);
                        // The string "true" here is what the probe tests to tell this config round
                        // apart from the earlier resource round.
                        configMap.put("CONFIG_FILE_UPDATE", "true");

                        LOGGER.log(Level.FINER, "!!! Calculated configMap for the Probe :: " + probeName + " is ::::: " + configMap);
                        final HashMap<String, Object> distributeData = new HashMap<String, Object>();
                        distributeData.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
                        distributeData.put(ADDITIONAL_PARAMETERS_STRING, configMap);
                        final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
                        // Central's work for this round ends after this send; any further change
                        // comes from the probe's config reply.
                        SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObj, 2610);
                        LOGGER.log(Level.SEVERE, "!!!! Data Is Being Sent From CENTRAL TO PROBE !!!!");
                    }
                }
            }
            else
            { // Probe Server
                LOGGER.log(Level.SEVERE, "!!!! Resource Details Received From Central Server !!!! ");
                // Filled only in the resource round with IDs that Central holds for this probe but
                // the probe itself no longer has.
                final List<Long> toDeleteResourceIds = new ArrayList<Long>();

                final Map resourceDetailsFromCentral = (Map) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
                // Central adds CONFIG_FILE_UPDATE only to its config-round message, so its absence
                // means this is Central's first, resource-level ID list.
                if (resourceDetailsFromCentral.containsKey("CONFIG_FILE_UPDATE"))
                {
                    final String configFileUpdate = (String) resourceDetailsFromCentral.get("CONFIG_FILE_UPDATE");
                    if (configFileUpdate.equals("true"))
                    {
                        com.adventnet.persistence.DataObject primaryConfigObject = new WritableDataObject();
                        com.adventnet.persistence.DataObject secConfigObject = new WritableDataObject();

                        List<Long> versionList;
                        versionList = (List<Long>) resourceDetailsFromCentral.get("NCMVersion");
                        // Starts from every NCMVersion ID on the probe and removes those Central
                        // already listed, leaving only the versions Central lacks.
                        final List<Object> toAddVersionId = RESTApiQueryUtil.getInstance().getResourceIds("NCMVersion", "VERSION_ID");
                        if (versionList != null)
                        {
                            for (final long versionId : versionList)
                            {
                                // versionId is boxed to Long for both contains and remove(Object).
                                // For example, probe IDs [10, 11, 12] and Central IDs [11] leave
                                // [10, 12] to transfer.
                                if (toAddVersionId.contains(versionId))
                                {
                                    toAddVersionId.remove(versionId);
                                }
                            }
                        }
                        if (syncDisable && !versionList.isEmpty())
                        {
                            syncDisable = true;
                        }
                        // NCMVersion rows go up in their own messages, in batches, before the
                        // other config rows are collected and sent in the reply below.
                        transferNCMVersionDetails(toAddVersionId);
                        // NCMConfigFile rows become the primary config object, and the
                        // version-keyed tables, NCMConfigFileMaxVersion and NCMResourceConfigFile
                        // are merged into the secondary one; Central adds primary before
                        // secondary.
                        com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFile", "FILE_ID",
                                (List<?>) resourceDetailsFromCentral.get("NCMConfigFile"));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            // The first non-empty result replaces the empty placeholder; later
                            // non-empty results are merged into it.
                            if (primaryConfigObject.isEmpty())
                            {
                                primaryConfigObject = tempObj;
                            }
                            else
                            {
                                primaryConfigObject.merge(tempObj);
                            }
                        }
                        for (final String tableName : versionTableList)
                        {
                            tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "VERSION_ID", (List<?>) resourceDetailsFromCentral.get(tableName));
                            if (tempObj != null && !tempObj.isEmpty())
                            {
                                if (secConfigObject.isEmpty())
                                {
                                    secConfigObject = tempObj;
                                }
                                else
                                {
                                    secConfigObject.merge(tempObj);
                                }
                            }
                        }
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFileMaxVersion", "FILE_ID",
                                (List<?>) resourceDetailsFromCentral.get("NCMConfigFileMaxVersion"));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            if (secConfigObject.isEmpty())
                            {
                                secConfigObject = tempObj;
                            }
                            else
                            {
                                secConfigObject.merge(tempObj);
                            }
                        }
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourceConfigFile", "FILE_ID",
                                (List<?>) resourceDetailsFromCentral.get("NCMResourceConfigFile"));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            if (secConfigObject.isEmpty())
                            {
                                secConfigObject = tempObj;
                            }
                            else
                            {
                                secConfigObject.merge(tempObj);
                            }
                        }

                        final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                        sendToCentralMap.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);

                        // Any non-empty config object clears syncDisable, so the round counts as
                        // having had a mismatch.
                        if (primaryConfigObject != null)
                        {
                            if (syncDisable && !primaryConfigObject.isEmpty())
                            {
                                syncDisable = false;
                            }
                            sendToCentralMap.put(PRIMARY_CONFIG_OBJECT, primaryConfigObject);
                        }
                        if (secConfigObject != null)
                        {
                            if (syncDisable && !secConfigObject.isEmpty())
                            {
                                syncDisable = false;
                            }
                            sendToCentralMap.put(SECONDARY_CONFIG_OBJECT, secConfigObject);
                        }
                        // With no mismatch in either round, the current ncmee_sync_issue_nos count
                        // is copied into ncmee_sync_sch_dis_iss_nos; otherwise the issue count is
                        // incremented by one.
                        if (syncDisable)
                        {
                            UserStatisticsTracker.getInstance().updateNCMClientStatistics("ncmee_sync_sch_dis_iss_nos",
                                    UserStatisticsTracker.getInstance().getNCMClientStatistics("ncmee_sync_issue_nos"));
                            LOGGER.log(Level.SEVERE, "### Device Sync schedule disabled after there is no mismatch");
                        }
                        else
                        {
                            UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("ncmee_sync_issue_nos");
                        }
                        // Stored as "true" when this round or the resource round found something
                        // to send, and "false" when neither did.
                        SystemProperties.getInstance().put(DEVICE_SYNC_SCHEDULE_STATUS_STRING, String.valueOf(!syncDisable));
                        // Set to true whether or not any config object is non-empty, so Central
                        // always enters its config-add branch, which skips empty objects.
                        sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
                        final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                        // The probe stamps its own region ID so that Central's setRequest records
                        // it under "regionId" and uses it as the probe name.
                        dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                        LOGGER.log(Level.FINER, "!!!! Going to send Config Data to be added in Central :: " + dObj);
                        LOGGER.log(Level.SEVERE, "!!!! Sync Schedule Disabled :: " + syncDisable);
                        // The config reply uses 2 as the last argument, the same as the batched
                        // version messages, while the resource reply uses 1.
                        NOCServerCommAPI.getInstance().sendData(dObj, 2610, 2);
                    }
                }
                else
                {
                    // Each resource round begins from "no mismatch"; any delete or any non-empty
                    // object below clears it again.
                    syncDisable = true;
                    final List<Long> resourceIdsFromProbe = RESTApiQueryUtil.getInstance().getResourceIds("NCMResource", "RESOURCEID");
                    // toAddResourceIds is the same list object as resourceIdsFromProbe, so each
                    // remove below shrinks both lists.
                    List<Long> toAddResourceIds = resourceIdsFromProbe;
                    final List<Long> resourceIdsFromCentral = (List<Long>) resourceDetailsFromCentral.get("NCMResource");
                    if (resourceIdsFromCentral != null)
                    {
                        // Example: probe [1, 2, 3] and Central [2, 4] give toDeleteResourceIds [4]
                        // and leave toAddResourceIds as [1, 3], the probe devices Central does not
                        // hold.
                        for (final long resourceId : resourceIdsFromCentral)
                        {
                            if (!resourceIdsFromProbe.contains(resourceId))
                            {
                                toDeleteResourceIds.add(resourceId);
                            }
                            else
                            {
                                toAddResourceIds.remove(resourceId);
                            }
                        }
                    }

                    LOGGER.log(Level.SEVERE, "!!!! Resource Id's To be deleted in Central is :: " + toDeleteResourceIds);
                    if (syncDisable && !toDeleteResourceIds.isEmpty())
                    {
                        syncDisable = false;
                    }

                    final HashMap map = new HashMap();
                    // Copied into a Long[] because Central's handleDeleteDevice casts DEVICE_IDS
                    // to Long[] before removing the devices from the probe map.
                    final Long[] resourceIdArr = new Long[toDeleteResourceIds.size()];
                    for (int i = 0; i < toDeleteResourceIds.size(); i++)
                    {
                        resourceIdArr[i] = toDeleteResourceIds.get(i);
                    }
                    // On Central this whole map goes to RESTApiQueryUtil.removeDevice, with fixed
                    // login and user values rather than ones taken from the message.
                    map.put("DEVICE_IDS", resourceIdArr);
                    map.put("IpAddr", "");
                    map.put("LoginName", "admin");
                    map.put("userId", -1);

                    final Map additionalParams = new HashMap();
                    // additionalParams carries only USERID and no BUILDER entry, so on Central
                    // handleDeleteDevice finds no builder, skips deleteDevice and goes straight to
                    // removeDevice.
                    additionalParams.put("USERID", -1);
                    final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                    sendToCentralMap.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
                    sendToCentralMap.put(RESOURCE_OBJECT_STRING, map);
                    sendToCentralMap.put(ADDITIONAL_PARAMETERS_STRING, additionalParams);

                    LOGGER.log(Level.FINER, "!!!!! Delete Data To be Sent to Central :::: " + sendToCentralMap);
                    final List resourceIds = new ArrayList();
                    // Each group starts as an empty WritableDataObject, so its key is sent even
                    // when it holds nothing; the tetra object is the exception, because it is
                    // assigned straight from a query result.
                    com.adventnet.persistence.DataObject dObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject primaryResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject secResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject terResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject tetraResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject connectionSpecObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject eolResourceObj = new WritableDataObject();
                    com.adventnet.persistence.DataObject firmwareObj = new WritableDataObject();

                    com.adventnet.persistence.DataObject tempObj;
                    // Each group pairs a resource-keyed table with an address- or element-keyed
                    // one, matching how Central adds them in order: primary, secondary, tertiary,
                    // then tetra.
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMDevices", "RESOURCEID", (List<?>) resourceDetailsFromCentral.get("NCMDevices"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        primaryResourceObject = tempObj;
                    }
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("Address", "ADDRESSID", (List<?>) resourceDetailsFromCentral.get("Address"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        // When NCMDevices returned nothing this merges into the empty placeholder,
                        // so Address rows are still sent under the primary key.
                        primaryResourceObject.merge(tempObj);
                    }

                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("ManagedResource", "RESOURCEID", (List<?>) resourceDetailsFromCentral.get("ManagedResource"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        secResourceObject = tempObj;
                    }
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("IPv4Address", "ADDRESSID", (List<?>) resourceDetailsFromCentral.get("IPv4Address"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        secResourceObject.merge(tempObj);
                    }

                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResource", "RESOURCEID", (List<?>) resourceDetailsFromCentral.get("NCMResource"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        terResourceObject = tempObj;
                    }
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NetworkElement", "RESOURCEID", (List<?>) resourceDetailsFromCentral.get("NetworkElement"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        terResourceObject.merge(tempObj);
                    }

                    // Assigned without a null or empty check; if the query returns null the
                    // TetraResourceObject key is left out and Central reads null for it.
                    tetraResourceObject = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourcesinfo", "RESOURCEID",
                            (List<?>) resourceDetailsFromCentral.get("NCMResourcesinfo"));

                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("ConnectionSpec", "ConnectionID", (List<?>) resourceDetailsFromCentral.get("ConnectionSpec"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        connectionSpecObject = tempObj;
                    }
                    // Takes the nested RESOURCEID and CONNECTIONSPECID map Central built for
                    // RESOURCECONNECTION and merges its result into the ConnectionSpec rows.
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForConnectionspec("RESOURCECONNECTION", "RESOURCEID", "CONNECTIONSPECID",
                            (HashMap) resourceDetailsFromCentral.get("RESOURCECONNECTION"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        connectionSpecObject.merge(tempObj);
                    }

                    // Each check from here on clears syncDisable when its object has rows; once it
                    // is false it stays false for the rest of this round and into the config
                    // round.
                    if (primaryResourceObject != null)
                    {
                        if (syncDisable && !primaryResourceObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(PRIMARY_RESOURCE_OBJECT, primaryResourceObject);
                    }
                    if (secResourceObject != null)
                    {
                        if (syncDisable && !secResourceObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(SECONDARY_RESOURCE_OBJECT, secResourceObject);
                    }
                    if (terResourceObject != null)
                    {
                        if (syncDisable && !terResourceObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(TERITIARY_RESOURCE_OBJECT, terResourceObject);
                    }
                    if (tetraResourceObject != null)
                    {
                        if (syncDisable && !tetraResourceObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(TETRA_RESOURCE_OBJECT, tetraResourceObject);
                    }
                    if (connectionSpecObject != null)
                    {
                        if (syncDisable && !connectionSpecObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(CONNECTIONSPEC_RESOURCE_OBJECT, connectionSpecObject);
                    }

                    LOGGER.log(Level.FINER, "!!! Primary DataObject  :: " + primaryResourceObject);
                    LOGGER.log(Level.FINER, "!!! Secondary DataObject :: " + secResourceObject);
                    LOGGER.log(Level.FINER, "!!! Teritiary DataObject :: " + terResourceObject);
                    LOGGER.log(Level.FINER, "!!! Tetra DataObject :: " + tetraResourceObject);
                    LOGGER.log(Level.FINER, "!!! ConnectionSpec DataObject :: " + connectionSpecObject);

                    // EOL/EOS details
                    for (final String tableName : eolList)
                    {
                        // The EOL and not-EOL tables are merged into one object that Central adds
                        // in its own step, falling back to an update if the add fails.
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List<?>) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            if (eolResourceObj.isEmpty())
                            {
                                eolResourceObj = tempObj;
                            }
                            else
                            {
                                eolResourceObj.merge(tempObj);
                            }
                        }
                    }
                    if (eolResourceObj != null)
                    {
                        if (syncDisable && !eolResourceObj.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(EOLEOS_RESOURCE_OBJECT, eolResourceObj);
                    }

                    // Everything without its own key is merged into dObject: the resource-state
                    // tables here, then NEContext, the personality rows and ManagedObject below.
                    for (final String tableName : resourceIdTableList)
                    {
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List<?>) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            if (dObject.isEmpty())
                            {
                                dObject = tempObj;
                            }
                            else
                            {
                                dObject.merge(tempObj);
                            }
                        }
                    }

                    for (final String tableName : firmwareTables)
                    { //Firmware Vulnerability Details added here
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List<?>) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty())
                        {
                            if (firmwareObj.isEmpty())
                            {
                                firmwareObj = tempObj;
                            }
                            else
                            {
                                firmwareObj.merge(tempObj);
                            }
                        }
                    }

                    if (firmwareObj != null)
                    { // Firmware Vulnerability Details made into resource object
                        if (syncDisable && !firmwareObj.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(FIRMWARE_RES_OBJECT, firmwareObj);
                    }

                    LOGGER.log(Level.FINER, "!!! Firmware DataObject :: "+firmwareObj);

                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NEContext", "NETWORKELEMENTID", (List<?>) resourceDetailsFromCentral.get("NEContext"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        if (dObject.isEmpty())
                        {
                            dObject = tempObj;
                        }
                        else
                        {
                            dObject.merge(tempObj);
                        }
                    }
                    // Built from the probe devices Central lacks (toAddResourceIds) together with
                    // Central's NCMResource list.
                    tempObj = RESTApiQueryUtil.getInstance().getPersonalityObjectForResourceIds(toAddResourceIds, (List<?>) (resourceDetailsFromCentral.get("NCMResource")));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        if (dObject.isEmpty())
                        {
                            dObject = tempObj;
                        }
                        else
                        {
                            dObject.merge(tempObj);
                        }
                    }
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("ManagedObject", "NAME", (List<?>) resourceDetailsFromCentral.get("ManagedObject"));
                    if (tempObj != null && !tempObj.isEmpty())
                    {
                        if (dObject.isEmpty())
                        {
                            dObject = tempObj;
                        }
                        else
                        {
                            dObject.merge(tempObj);
                        }
                    }

                    if (dObject != null)
                    { // Other data objects made into resource object
                        if (syncDisable && !dObject.isEmpty())
                        {
                            syncDisable = false;
                        }
                        sendToCentralMap.put(DATA_OBJECT_STRING, dObject);
                    }

                    LOGGER.log(Level.FINER, "!!! Other DataObjects :: " + dObject);
                    final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                    dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                    LOGGER.log(Level.FINER, "!!!! Going to send Data to deleted Or Added in Central :: " + dObj);
                    // After this resource reply, Central deletes and adds the devices and then
                    // starts the config round with its version and config-file IDs.
                    NOCServerCommAPI.getInstance().sendData(dObj, 2610, 1);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "### Exception in Handling sync devices", e);
        }
    }

    /**
     * Removes the devices the probe reported as gone. The local removal and the probe-map cleanup
     * run only when result is 3001 or 5051; it is 3001 unless a non-empty BUILDER string triggers
     * deleteDevice first. Exceptions are logged and not rethrown, so the caller goes on to its
     * adds.
     */
    private void handleDeleteDevice(final HashMap<String, Object> notifyMap)
    {
        final HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
        LOGGER.log(Level.FINER, "!!! Resource Map to be deleted from Central: " + map);
        final HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        final StringBuilder builder = (StringBuilder) additionalParams.get("BUILDER");
        final long userId = 1L;
        try
        {
            // This default stands when there is no builder, when none of the three flags is set,
            // or when deleteDevice throws, so those cases all lead to removal.
            int result = 3001;
            if (builder != null && builder.length() > 0)
            {
                // deleteDevice is attempted only in NCM, NetFlow or NetFlowDE modes, using the
                // fixed userId 1.
                if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
                {
                    try
                    {
                        result = RESTApiQueryUtil.getInstance().deleteDevice(userId, builder.toString());
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Any other result from deleteDevice leaves both the device records and the probe map
            // untouched.
            if (3001 == result || 5051 == result)
            {
                RESTApiQueryUtil.getInstance().removeDevice(map);
                // The same Long[] the probe built from toDeleteResourceIds, so these device IDs
                // are no longer mapped to the probe.
                NCMEEUtil.getInstance().removeDevicesFromProbeMap((Long[]) map.get("DEVICE_IDS"));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@ Exception in Deleting device from Central in Sync Schedule", e);
        }
    }

    /**
     * Splits the list in half until each piece has at most 1000 IDs and sends one message per
     * piece. For example, 2500 IDs split into 1250 and 1250 and then into four batches of 625,
     * while 1001 IDs split into 500 and 501. An empty list sends nothing.
     */
    private void transferNCMVersionDetails(final List<Object> versionList) throws Exception
    {
        if (versionList.size() > 1000)
        {
            transferNCMVersionDetails(versionList.subList(0, versionList.size() / 2));
            transferNCMVersionDetails(versionList.subList((versionList.size() / 2), versionList.size()));
        }
        else
        {
            // Each batch of NCMVersion rows is fetched with the extra true argument, unlike the
            // other lookups in this class.
            final com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMVersion", "VERSION_ID", versionList, true);
            if (tempObj != null && !tempObj.isEmpty())
            {
                final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                sendToCentralMap.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
                sendToCentralMap.put(PRIMARY_CONFIG_OBJECT, tempObj);
                // Sent with ConfigurationParamsString true and only a primary config object, so
                // Central adds these rows through its config branch and skips the absent secondary
                // object.
                sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
                final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                LOGGER.log(Level.FINER, "!!!! Going to send NCMVERSION TABLE Data to be added in Central :: " + dObj);
                NOCServerCommAPI.getInstance().sendData(dObj, 2610, 2);
            }
        }
    }

    @Override
    public int getModuleID()
    {
        // Must match the 2610 used for registration and every send, so that replies come back to
        // this listener.
        return 2610;
    }

    @Override
    public void shutDown()
    {
        // Unregisters module 2610 from SPPNOCHandler and clears the singleton, so a later
        // getInstance builds a new listener that registers again.
        SPPNOCHandler.getInstance().deRegister(2610);
        instance = null;
    }
}
