package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Interface rediscovery of one device through the API: the device's interfaces (monitored or not) by index, and
 * the choice of which of them are monitored.
 */
public class ReDiscoverIntfAPI {

    private final String deviceName;

    public ReDiscoverIntfAPI(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Discovers the device's interfaces again; every interface of it is monitored. */
    public void doRediscover() {
        new InterfaceDiscovery().startIntfDiscovery(deviceName, (IntfFilterObject) null);
    }

    /** The device's interfaces by index: name, displayName, ifIndex, ifDescr, ifName, type, ifSpeed, adminStatus, operStatus, managed of each. */
    public Map<Long, Properties> getAllInterfacesFromDevice() throws Exception {
        Map<Long, Properties> intfMap = new TreeMap<Long, Properties>();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object name : topoAPI.getInterfacesOfNode(deviceName)) {
            ManagedObject mo = topoAPI.getByName(String.valueOf(name));
            if (mo instanceof SnmpInterface) {
                SnmpInterface intf = (SnmpInterface) mo;
                Properties props = new Properties();
                props.setProperty("name", intf.getName());
                props.setProperty("displayName", intf.getDisplayName());
                props.setProperty("ifIndex", String.valueOf(intf.getIfIndex()));
                props.setProperty("ifDescr", String.valueOf(intf.getIfDescr()));
                props.setProperty("ifName", String.valueOf(intf.getIfName()));
                props.setProperty("type", String.valueOf(com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil.intfTypeMap.get((long) intf.getPhysMedia())));
                props.setProperty("ifSpeed", String.valueOf(intf.getIfSpeed()));
                props.setProperty("adminStatus", String.valueOf(intf.getIfAdminStatus()));
                props.setProperty("operStatus", String.valueOf(intf.getIfOperStatus()));
                props.setProperty("managed", String.valueOf(intf.getManaged()));
                intfMap.put((long) intf.getIfIndex(), props);
            }
        }
        return intfMap;
    }

    /** As getAllInterfacesFromDevice(), each interface's properties also added to intfList. */
    public Map getAllInterfacesFromDevice(List intfList) throws Exception {
        Map<Long, Properties> intfMap = getAllInterfacesFromDevice();
        intfList.addAll(intfMap.values());
        return intfMap;
    }

    /**
     * Monitors the device's interfaces whose index is a key of intfDetails (a display name given with one renames
     * it); true when the interface limit stopped it before all were monitored.
     */
    public boolean addIntfDetails(Map intfDetails) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Map<Long, Properties> intfMap = getAllInterfacesFromDevice();
        for (Object key : intfDetails.keySet()) {
            Properties props = intfMap.get(Long.valueOf(String.valueOf(key)));
            if (props == null) {
                continue;
            }
            ManagedObject intf = topoAPI.getByName(props.getProperty("name"));
            Object details = intfDetails.get(key);
            if (details instanceof Map && ((Map) details).get("displayName") != null) {
                intf.setDisplayName(String.valueOf(((Map) details).get("displayName")));
                topoAPI.updateObject(intf);
            }
            if (!intf.getManaged()) {
                if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
                    OpManagerLogger.printLog(1, "ReDiscoverIntfAPI: interface limit reached, " + intf.getName() + " not monitored");
                    return true;
                }
                topoAPI.setManaged(intf.getName(), true);
                InterfaceHandlingDBUtil.reInitializeIntfCount();
            }
        }
        return false;
    }
}
