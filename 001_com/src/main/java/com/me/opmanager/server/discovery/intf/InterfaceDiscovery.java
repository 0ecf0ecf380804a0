package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

/**
 * Interface discovery of devices: on a thread of its own, the interfaces of each SNMP device (as the
 * topology holds them) that pass the filter are managed, the others unmanaged; devices without
 * SNMP are skipped.
 */
public class InterfaceDiscovery {

    public InterfaceDiscovery() {
    }

    /** Starts the discovery of the devices (names, comma separated); a null filter keeps every interface. */
    public void startIntfDiscovery(final String devices, final IntfFilterObject filter) {
        if (devices == null || devices.trim().isEmpty()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (String device : devices.split(",")) {
                    discoverInterfaces(device.trim(), filter);
                }
            }
        }, "InterfaceDiscovery");
        thread.setDaemon(true);
        thread.start();
    }

    private void discoverInterfaces(String device, IntfFilterObject filter) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topoAPI.getByName(device);
            if (!(mo instanceof TopoObject) || !((TopoObject) mo).getIsSNMP()) {
                OpManagerLogger.printLog(4, "InterfaceDiscovery: " + device + " is not an SNMP device; no interfaces to discover");
                return;
            }
            int managed = 0;
            for (Object name : topoAPI.getInterfacesOfNode(device)) {
                ManagedObject intf = topoAPI.getByName(String.valueOf(name));
                if (intf instanceof SnmpInterface) {
                    boolean keep = filter == null || filter.doFilter((SnmpInterface) intf);
                    topoAPI.setManaged(intf.getName(), keep);
                    managed += keep ? 1 : 0;
                }
            }
            OpManagerLogger.printLog(4, "InterfaceDiscovery: " + managed + " interfaces of " + device + " managed");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "InterfaceDiscovery: interface discovery of " + device + " failed", e);
        }
    }
}
