/*
 * Collects per-adapter network counters for a virtual machine. getUpdateValues resolves the VM id,
 * either from the device properties or by looking up ENTITY_ID in stored DB properties. It maps
 * each named instance of net.received.average to a guest NIC id through GuestNicIdProvider, then
 * fetches four counters for exactly those instances and puts parallel lists into dataMap. Only the
 * update path works: getValues throws and getSupportedPropKeys returns null.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.GuestNicIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestNicStatsConverter extends AbstractDataProvider {

    @Override
    public Map getValues(String propKey) {
        // Discovery is not implemented for this converter, so callers must use getUpdateValues.
        throw new UnsupportedOperationException("Not supported yet."); //NO I18N
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }

    public GuestNicStatsConverter() {
        primaryPropKey = "virtualmachine.summary.config.uuid";
    }

    @Override
    public Map getUpdateValues(String propKey) {
        Long vmId = (Long) getDeviceProp("VM_ID");

        // Same fallback as in the guest NIC info converter: the VM id comes from the stored
        // ENTITY_ID and is written back into the raw map as VM_ID.
        if (vmId == null) {
            Map vmRawProp = getDevicePropMap(templateKey);
            String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
            Map vmtDBProp = getDeviceDBPropMap(vmKey);

            if (vmtDBProp.containsKey("ENTITY_ID")) {
                vmId = (Long) vmtDBProp.get("ENTITY_ID");
                vmRawProp.put("VM_ID", vmId);
            }
            if (vmId == null) {
                OpManagerLogger.printErr(1,
                        "[vimonitor.exception] GuestNicStatsConverter.getUpdateValues invalid vmId for key : "+ vmKey + " : " + vmtDBProp, null);
                return Collections.emptyMap();
            }
        }
        DefaultIdProvider nicIdProvider = (DefaultIdProvider) GuestNicIdProvider.getInstance();
        // The instances reported for the received-traffic counter decide which adapters are
        // processed; with no instance list there is nothing to report.
        List<String> nicInstanceList = getDevicePropInstance("net.received.average");
        if (nicInstanceList == null) {
            return Collections.emptyMap();
        }

        List collectiontimeList = new ArrayList(15);
        List nicIdList = new ArrayList(15);
        List filteredInstanceList = new ArrayList(10);
        List<String> vmNicEntityNameList = new ArrayList<String>();
        Timestamp collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        Map criteriaMap = new HashMap(4);
        // The VM id is put into the criteria as a string here.
        criteriaMap.put("vm_id", vmId + "");
        // Builds parallel lists in which index i of nicIdList, collectiontimeList and
        // filteredInstanceList refers to the same adapter, e.g. instances ["", "4000", "4001"]
        // give two ids, two timestamps and the names ["4000", "4001"].
        for (String nicInstanceName : nicInstanceList) {
            // skip the aggregate (unnamed) instance
            if (nicInstanceName == null || nicInstanceName.length() == 0) {
                continue;
            }
            criteriaMap.put("vmnic_entityname", nicInstanceName);
            vmNicEntityNameList.add(nicInstanceName);
            // The id is used as returned; there is no -1 check on this path.
            long nic_instance_id = nicIdProvider.getId(criteriaMap, true);
            Long nicIdL = Long.valueOf(nic_instance_id);
            collectiontimeList.add(collectionTime);
            nicIdList.add(nicIdL);
            filteredInstanceList.add(nicInstanceName);
        }

        // Counters are fetched for the filtered names, so the unnamed aggregate is excluded and
        // their order matches nicIdList.
        List rxTrafficAvg = getDeviceProp("net.received.average", filteredInstanceList);
        List txTrafficAvg = getDeviceProp("net.transmitted.average", filteredInstanceList);
        List numRxPackets = getDeviceProp("net.packetsRx.summation", filteredInstanceList);
        List numTxPackets = getDeviceProp("net.packetsTx.summation", filteredInstanceList);
        dataMap.put("vmNicStatsId", nicIdList);
        dataMap.put("vmNicCollectiontime", collectiontimeList);
        dataMap.put("vmNicRxTrafficRate", rxTrafficAvg);
        dataMap.put("vmNicTxTrafficRate", txTrafficAvg);
        dataMap.put("vmNicNumRxPackets", numRxPackets);
        dataMap.put("vmNicNumTxPackets", numTxPackets);
        // The same adapter names are also published under a separate alert key.
        dataMap.put("vmNicEntityName_alert", vmNicEntityNameList);
        return dataMap;
    }
}
