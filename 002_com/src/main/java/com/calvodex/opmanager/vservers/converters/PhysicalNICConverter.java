/*
 * Converts a host's physical NIC array, hostsystem.config.network.pnic, into uplink values keyed
 * by an uplink id that PhysicalNICIdProvider assigns per host and device name. getValues resolves
 * the host id, adds a full value set for unseen NICs and updates known ones, then deletes ids that
 * the provider's index held for this host but that are no longer reported. getUpdateValues sets
 * updateTemplate and runs the same pass, so known NICs then get only id, connect status and time.
 * The value keys come from pnicProps, which the constructor fills through getSupportedPropKeys.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.PhysicalNICIdProvider;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhysicalNICConverter extends AbstractDataProvider {

    /**
     * Once getUpdateValues sets this it is never reset in this class, so later getValues calls on
     * the same instance also take the lighter update branch.
     */
    boolean updateTemplate = false;
    /**
     * Nine value keys addressed by index; the index-to-key mapping is fixed in
     * getSupportedPropKeys and must be filled before any add or update call.
     */
    protected String pnicProps[] = new String[9];

    public PhysicalNICConverter() {
        primaryPropKey = "hostsystem.config.network.pnic";
        // Called for its side effect of filling pnicProps; the returned array is ignored.
        getSupportedPropKeys();
    }

    public Map getUpdateValues(String propKey) {
        updateTemplate = true;
        getValues(propKey);
        return dataMap;
    }

    public Map getValues(String propKey) {
        ArrayOfPhysicalNic nicArr = (ArrayOfPhysicalNic) getDeviceProp("hostsystem.config.network.pnic");//NO I18N
        Long hostId = (Long) getDeviceProp("VHOST_ID");

        // Fallback when the device properties carry no VHOST_ID: the host's unique key is used to
        // read VHOST_ID from the stored DB properties, which is then written back into the raw
        // property map.
        if (hostId == null) {
            Map hostRawProp = getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = getDeviceDBPropMap(hostKey);
            if (hostId == null) {
                if (hostDBProp.containsKey("VHOST_ID")) {
                    hostId = (Long) hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] PhysicalNICConverter.getUpdateValues() invalid hostId for " + hostDBProp + " : hostKey : " + hostKey, null);
                return Collections.emptyMap();
            }
        }

        PhysicalNICIdProvider nicIdProv = PhysicalNICIdProvider.getInstance();
        Map criteriaMap = new HashMap(3);
        criteriaMap.put("hostId", hostId);
        new HashMap(10);
        // The provider's index maps a host id, as a string, to that host's map of uplink ids.
        Map hostVsUplinkIdMap = nicIdProv.getIndexMap();
        //hostId -> uplinkId Map
        Map uplinkIdMap = (Map) hostVsUplinkIdMap.get(hostId + "");
        // The old ids are taken from a copy of the host's map; when the host has no entry,
        // oldUplinkIdList stays empty and nothing is deleted.
        Map copyUplinkIdMap = VMMonitorUtil.cloneMap(uplinkIdMap);
        Collection oldUplinkIdList = new ArrayList();
        List curUplinkList = new ArrayList(10);
        if (uplinkIdMap != null) {
            oldUplinkIdList = copyUplinkIdMap.values();
        }
        int physicalNicArrLen = nicArr.getPhysicalNic().length;
        for (PhysicalNic pnic : nicArr.getPhysicalNic()) {
            String nicName = pnic.getDevice();
            criteriaMap.put("uplinkName", nicName);
            // -1 means the NIC is unseen: it gets a new id and is added with updateIfExist false.
            // A known NIC is updated and recorded as current; new ids are not in the old list, so
            // they are never deleted.
            long nicId = nicIdProv.getIdIfExist(criteriaMap);
            if (nicId == -1) {
                nicId = nicIdProv.getNewId(criteriaMap);
                addNewPhysicalNic(pnic, nicId, hostId);
            } else {
                updatePhysicalNic(pnic, nicId, hostId);
                curUplinkList.add(new Long(nicId));
            }
        }

        // uplinks known before but not reported any more are deleted
        if (!oldUplinkIdList.isEmpty()) {
            List deleteUplinkList = new ArrayList(10);
            for (Iterator itr = oldUplinkIdList.iterator(); itr.hasNext();) {
                Long oldUplinkEntry = (Long) itr.next();
                if (!curUplinkList.contains(oldUplinkEntry)) {
                    deleteUplinkList.add(oldUplinkEntry);
                }
            }
            deletePhysicalNic(deleteUplinkList);
        }
        return dataMap;
    }

    private void deletePhysicalNic(Collection uplinkIdList) {
        for (Iterator itr = uplinkIdList.iterator(); itr.hasNext();) {
            Long uplinkId = (Long) itr.next();
            deleteValMap("uplinkId", uplinkId);
        }
    }

    /**
     * In update mode only connect status, which is 1 when link speed info is present and 0
     * otherwise, plus id and collection time are refreshed. Otherwise the full value set is
     * written again with updateIfExist true.
     */
    protected void updatePhysicalNic(PhysicalNic pnic, long nicId, Long hostId) {
        if (updateTemplate) {
            String nicName = pnic.getDevice();
            int connectStatus = 0;
            PhysicalNicLinkInfo linkInfo = pnic.getLinkSpeed();
            if (linkInfo != null) {
                connectStatus = 1;
            }

            // Also stores the status under a per-NIC key, e.g. uplinkConnectStatus_vmnic0, without
            // the updateIfExist flag.
            updateValMap(pnicProps[2] + "_" + nicName, new Integer(connectStatus));
            boolean updateIfExist = true;
            Timestamp collectionTime = (Timestamp) getDeviceProp("hostsystem.collectiontime");

            updateValMap(pnicProps[1], new Long(nicId), updateIfExist);
            updateValMap(pnicProps[2], new Integer(connectStatus), updateIfExist);
            updateValMap(pnicProps[8], collectionTime, updateIfExist);
        } else {
            addPhysicalNic(pnic, nicId, hostId, true);
        }
    }

    protected void addNewPhysicalNic(PhysicalNic pnic, long nicId, Long hostId) {
        addPhysicalNic(pnic, nicId, hostId, false);
    }

    protected void addPhysicalNic(PhysicalNic pnic, long nicId, Long hostId, boolean updateIfExist) {
        Timestamp collectionTime = (Timestamp) getDeviceProp("hostsystem.collectiontime");

        String nicName = pnic.getDevice();
        String driverName = pnic.getDriver();
        String macAddress = pnic.getMac();
        int connectStatus = 0;
        // Defaults describe a disconnected NIC: status 0, speed -1, duplex "false". A link at 1000
        // Mb full duplex gives 1, 1000 and "true".
        int speedMb = -1;
        String isDuplex = "false";

        // no link info means the nic is disconnected
        PhysicalNicLinkInfo linkInfo = pnic.getLinkSpeed();
        if (linkInfo != null) {
            connectStatus = 1;
            speedMb = linkInfo.getSpeedMb();
            isDuplex = linkInfo.isDuplex() + "";
        }

        updateValMap(pnicProps[4], macAddress, updateIfExist);
        updateValMap(pnicProps[0], hostId, updateIfExist);
        updateValMap(pnicProps[1], new Long(nicId), updateIfExist);
        updateValMap(pnicProps[3], nicName, updateIfExist);

        updateValMap(pnicProps[2], new Integer(connectStatus), updateIfExist);

        updateValMap(pnicProps[2] + "_" + nicName, new Integer(connectStatus));
        updateValMap(pnicProps[5], Integer.valueOf(speedMb), updateIfExist);
        // The duplex flag was kept as the text "true" or "false" and is turned back into a Boolean
        // here.
        updateValMap(pnicProps[6], Boolean.valueOf(isDuplex), updateIfExist);
        updateValMap(pnicProps[7], driverName, updateIfExist);
        updateValMap(pnicProps[8], collectionTime, updateIfExist);
    }

    public String[] getSupportedPropKeys() {
        pnicProps[0] = "uplinkParentId"; //NO I18N
        pnicProps[1] = "uplinkId"; //NO I18N
        pnicProps[2] = "uplinkConnectStatus"; //NO I18N
        pnicProps[3] = "uplinkName"; //NO I18N
        pnicProps[4] = "uplinkMACAddress"; //NO I18N
        pnicProps[5] = "uplinkSpeed"; //NO I18N
        pnicProps[6] = "uplinkFullDuplex"; //NO I18N
        pnicProps[7] = "uplinkDriver"; //NO I18N
        pnicProps[8] = "uplinkStatusUpdatedTime"; //NO I18N

        return pnicProps;
    }
}
