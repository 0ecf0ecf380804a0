/*
 * Turns the guest network adapter list that a VMware virtual machine reports under
 * virtualmachine.guest.net into per-adapter values keyed by a guest NIC id, which
 * GuestNicIdProvider assigns from the VM id plus the adapter's device config id. getValues is the
 * discovery path: it needs both VM_ID and VHOST_ID, creates ids for unseen adapters, resolves a
 * port group id per host and records MAC, first IP and connection state, then passes the ids of
 * adapters still reported to deleteStaleEntries. getUpdateValues is the lighter path: it can
 * recover the VM id from stored DB properties and refreshes only connection state and time for
 * adapters that already have an id. Both fill and return the inherited dataMap, or an empty map
 * when the ids or the NIC data are missing.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.GuestNicIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VPortgroupIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.GuestNicInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestNicInfoConverter extends AbstractDataProvider {

    public GuestNicInfoConverter() {
        primaryPropKey = "virtualmachine.summary.config.uuid";
    }

    /**
     * Refreshes connection status only; unlike getValues it never creates ids, so an adapter first
     * seen here is logged and skipped until a discovery pass gives it an id.
     */
    public Map getUpdateValues(String propKey) {
        Long vmId = (Long) getDeviceProp("VM_ID");

        // Fallback when the device properties carry no VM_ID: the VM's unique key is built from
        // the template property map and looked up in the stored DB properties, and a found
        // ENTITY_ID is written back into that raw map as VM_ID.
        if (vmId == null) {
            Map vmRawProp = getDevicePropMap(templateKey);
            String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
            Map vmtDBProp = getDeviceDBPropMap(vmKey);

            if (vmtDBProp.containsKey("ENTITY_ID")) {
                vmId = (Long) vmtDBProp.get("ENTITY_ID");
                vmRawProp.put("VM_ID", vmId);
            }
            // No stored ENTITY_ID either, so nothing can be keyed and the shared immutable empty
            // map is returned.
            if (vmId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] GuestNicInfoConverter update invalid vmId for key : " + vmKey + " : " + vmtDBProp, null);
                return Collections.EMPTY_MAP;
            }
        }

        ArrayOfGuestNicInfo guestNicArrObj = (ArrayOfGuestNicInfo) getDeviceProp("virtualmachine.guest.net");
        // Two separate checks are needed: the wrapper object may be absent, or present with a null
        // inner array.
        if (guestNicArrObj == null) {

            OpManagerLogger.printLog(1, "[vimonitor.exception] could not update guest nic for " + getDeviceProp("virtualmachine.name"));
            return Collections.EMPTY_MAP;
        }
        GuestNicInfo guestNicArr[] = guestNicArrObj.getGuestNicInfo();

        if (guestNicArr == null) {
            OpManagerLogger.printLog(1, "[vimonitor.exception] could not update guest nic for " + getDeviceProp("virtualmachine.name"));
            return Collections.EMPTY_MAP;
        }

        Timestamp collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        
        GuestNicIdProvider nicIdProvider = (GuestNicIdProvider) GuestNicIdProvider.getInstance();
        // One criteria map is reused across the loop; vm_id stays fixed while vmnic_entityname is
        // overwritten per adapter, so each lookup is the pair (VM, device config id).
        Map nicIdCriteria = new HashMap(5);
        nicIdCriteria.put("vm_id", vmId);
        int numNic = guestNicArr.length;
        for (int i = 0; i < numNic; i++) {
            GuestNicInfo guestNic = (GuestNicInfo) guestNicArr[i];
            boolean connectStatus = guestNic.isConnected();
            // The device config id is turned into a string by concatenation, e.g. 4000 becomes
            // "4000", to match the entity name used as the lookup key.
            String entityName = guestNic.getDeviceConfigId() + "";
            nicIdCriteria.put("vmnic_entityname", entityName);
            // -1 from getIdIfExist means no id has been assigned to this adapter of this VM.
            long guestNicId = nicIdProvider.getIdIfExist(nicIdCriteria);
            if (guestNicId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] new guest nic found in datacollection, couldn't create guestNicId ==>" + entityName);
            } else {
                // only known nics are updated here
                updateValMap("vmNicId", new Long(guestNicId));

                updateValMap("vmNicConnectStatus", Boolean.valueOf(connectStatus));
                updateValMap("vmNicStatusUpdatedTime", collectionTime);
            }
        }
        return dataMap;
    }

    public Map getValues(String propKey) {
        Timestamp collectionTime = null;
        Long vmId = (Long) getDeviceProp("VM_ID");
        Long hostId = (Long) getDeviceProp("VHOST_ID");

        // Both ids are required here: the VM id keys the NIC ids and the host id scopes the port
        // group lookup.
        if (vmId == null || hostId == null) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] GuestNicInfoConverter.getValues invalid vmId or vhostId for : " + getDeviceProp(), null);
            return Collections.emptyMap();
        }

        collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        ArrayOfGuestNicInfo guestNicArrObj = (ArrayOfGuestNicInfo) getDeviceProp("virtualmachine.guest.net");//NO I18N
        if (guestNicArrObj == null) {
            OpManagerLogger.printLog(1, "[vimonitor.exception]  could not discover guest nic for " + getDeviceProp("virtualmachine.name"));
            return Collections.emptyMap();
        }
        GuestNicInfo guestNicArr[] = guestNicArrObj.getGuestNicInfo();

        if (guestNicArr == null) {
            OpManagerLogger.printLog(1, "[vimonitor.exception] could not discover guest nic for " + getDeviceProp("virtualmachine.name"));
            return Collections.emptyMap();
        }

        Map portgroupIdCriteria = new HashMap(3);
        portgroupIdCriteria.put("vhost_id", hostId);
        VPortgroupIdProvider portgroupIdProv = (VPortgroupIdProvider) VPortgroupIdProvider.getInstance();

        Map nicIdCriteria = new HashMap(5);
        nicIdCriteria.put("vm_id", vmId);
        GuestNicIdProvider nicIdProvider = (GuestNicIdProvider) GuestNicIdProvider.getInstance();
        // The NIC id provider is registered with the VM id as a string before any id lookups run.
        setIdProvider(nicIdProvider, vmId + "");
        // Holds only ids that existed before this pass; ids created in the loop are not added, so
        // the list given to deleteStaleEntries is the set of known adapters still being reported.
        List curGuestNicList = new ArrayList(2);
        int numNic = guestNicArr.length;
        for (int i = 0; i < numNic; i++) {
            GuestNicInfo guestNic = (GuestNicInfo) guestNicArr[i];
            boolean connectStatus = guestNic.isConnected();
            String entityName = guestNic.getDeviceConfigId() + "";
            String ipAddressArr[] = guestNic.getIpAddress();
            String primaryIpAddress = null;
            if (ipAddressArr != null && ipAddressArr.length > 0) {
                primaryIpAddress = ipAddressArr[0];
            }

            String macAddress = guestNic.getMacAddress();
            String portgroupName = guestNic.getNetwork();
            nicIdCriteria.put("vmnic_entityname", entityName);
            boolean alreadyExist = false;
            long guestNicId = nicIdProvider.getIdIfExist(nicIdCriteria);
            if (guestNicId == -1) {
                try {
                    // If id creation throws, the adapter is skipped entirely and no values are
                    // recorded for it.
                    guestNicId = nicIdProvider.getNewId(nicIdCriteria);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(1, "[vimonitor.exception] could not create guestNicId for ==>" + entityName);
                    continue;
                }
            } else {
                curGuestNicList.add(new Long(guestNicId));
                alreadyExist = true;
            }

            // Port groups are looked up by network name within this host, using getId rather than
            // getIdIfExist.
            portgroupIdCriteria.put("vportgroup_name", portgroupName);
            long portgroupId = portgroupIdProv.getId(portgroupIdCriteria);


            // alreadyExist is passed with every value so each adapter's values are marked as
            // belonging to either an existing or a new row.
            updateValMap("vmNicId", new Long(guestNicId), alreadyExist);
            updateValMap("vmNicParentId", new Long(vmId), alreadyExist);
            updateValMap("vmNicEntityName", entityName, alreadyExist);
            updateValMap("vmNicConnectStatus", Boolean.valueOf(connectStatus), alreadyExist);
            updateValMap("vmNicStatusUpdatedTime", collectionTime, alreadyExist);
            updateValMap("vmNicMacAddress", macAddress, alreadyExist);
            updateValMap("vmNicIpAddress", primaryIpAddress, alreadyExist);
            updateValMap("vmNicPortGroupId", new Long(portgroupId), alreadyExist);
        }
        // remove nics that are no longer reported
        deleteStaleEntries("vmNicId", curGuestNicList);
        return dataMap;
    }

    public String[] getSupportedPropKeys() {
        String guestNicProps[] = {"vmNICId", "vNicParentId", "vmPortGroupId", "vmNicMacAddress", "vmNicIpAddress", "vmNicType"};
        return guestNicProps;
    }
}
