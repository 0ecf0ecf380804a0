/*
 * Produces per-uplink network statistics for one ESX host. getUpdateValues resolves the host id
 * and walks the instances of the received-traffic counter. Each non-empty uplink name is mapped to
 * a stored uplink id. For the uplinks that have an id it reads four traffic counters and a
 * connection status. Results go into dataMap as lists, together with a list of every non-empty
 * uplink name seen.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.PhysicalNICIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostNetStatsConverter extends AbstractDataProvider {

    public VHostNetStatsConverter() {
        // The received-average counter is the primary key, and its instances are the uplink names.
        primaryPropKey = "net.received.average";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        // Host id resolution mirrors the other host converters: the device property first, then
        // the stored record found by the HostSystem unique key, with the result written back to
        // the raw map.
        Long hostId = (Long) super.getDeviceProp("VHOST_ID");
        if (hostId == null) {
            Map hostRawProp = super.getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = super.getDeviceDBPropMap(hostKey);
            if (hostId == null) {
                if (hostDBProp.containsKey("VHOST_ID")) {
                    hostId = (Long) hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VHostNetStatsConverter.getUpdateValues() invalid hostId for " + hostDBProp + " : hostKey : " + hostKey, null);
                // Uplink ids are keyed by host, so nothing can be produced without a host id.
                return Collections.EMPTY_MAP;
            }
        }
        //net usage fetching
        //checking updation of net.received.average

        String hostName = (String) super.getDeviceProp("hostsystem.name");
        PhysicalNICIdProvider uplinkIdProvider = PhysicalNICIdProvider.getInstance();
        Map criteriaMap = new HashMap(2);
        // The host key is set once and only uplinkName changes per pass, so the same map serves
        // every lookup.
        criteriaMap.put("hostId", hostId + "");
        Timestamp collectionTime = (Timestamp) super.getDeviceProp("hostsystem.collectiontime");

        List<String> uplinkInstanceList = super.getDevicePropInstance("net.received.average");
        if (uplinkInstanceList == null) {
            return Collections.EMPTY_MAP;
        }

        List<Long> uplinkIdList = new ArrayList(19);
        List filteredInstanceList = new ArrayList(19);
        List collectiontimeList = new ArrayList(15);
        List uplinkConnectionStatusList = new ArrayList(15);
        List uplinkNameList = new ArrayList();
        for (int i = 0, instanceCount = uplinkInstanceList.size(); i < instanceCount; i++) {
            String uplinkName = uplinkInstanceList.get(i);
            // Empty instance names are skipped before anything is recorded for them.
            if (uplinkName.equals("")) {
                continue;
            }
            criteriaMap.put("uplinkName", uplinkName);
            // Names are added before the id check, so uplinkName_alert can list uplinks that have
            // no id and can be longer than the other lists.
            uplinkNameList.add(uplinkName);
            long uplinkId = uplinkIdProvider.getIdIfExist(criteriaMap);
            // A result of -1 means the uplink is not stored yet; it is logged for rediscovery and
            // left out of the statistics.
            if (uplinkId == -1) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] New network adapter found " + uplinkName + " for host " + hostName + " . Initiate re-discovery for the host.");
                continue;
            }

            uplinkIdList.add(new Long(uplinkId));
            collectiontimeList.add(collectionTime);
            // The status is read from a per-uplink property whose name is built by appending the
            // uplink name, so uplink nic1 gives uplinkConnectStatus_nic1.
            Integer uplinkConnectStatus = (Integer) super.getFirstVal("uplinkConnectStatus_" + uplinkName);
            uplinkConnectionStatusList.add(uplinkConnectStatus);
            // The id, time, status and filtered name lists grow together, so one index describes
            // one uplink.
            filteredInstanceList.add(uplinkName);
        }
        // Traffic counters are read only for the filtered uplinks, which keeps them aligned with
        // the id list.
        List rx_traffic_kbps = super.getDeviceProp("net.received.average", filteredInstanceList);
        List tx_traffic_kbps = super.getDeviceProp("net.transmitted.average", filteredInstanceList);
        List rx_num_packets = super.getDeviceProp("net.packetsRx.summation", filteredInstanceList);
        List tx_num_packets = super.getDeviceProp("net.packetsTx.summation", filteredInstanceList);

        dataMap.put("netStatsCollecttime", collectiontimeList);
        dataMap.put("vhostNetStatUplinkId", uplinkIdList);
        dataMap.put("netStatsUplinkConnectStatus", uplinkConnectionStatusList);
        dataMap.put("rxDataRate", rx_traffic_kbps);
        dataMap.put("txDataRate", tx_traffic_kbps);
        dataMap.put("rxNumPackets", rx_num_packets);
        dataMap.put("txNumPackets", tx_num_packets);
        dataMap.put("uplinkName_alert", uplinkNameList);

        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }
}
