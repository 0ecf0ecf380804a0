package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The requests 200-299 the program sends: 235, deleting a business view.
 */
public class RequestHandler2 {

    RequestHandler2() {
    }

    Properties getResultForRequest(Properties props, int requestID) {
        Properties resProps = new Properties();
        if (requestID == 235) { // delete business view: nodeName is its map
            String mapName = props.getProperty("nodeName");
            resProps.setProperty("Result", deleteBusinessView(mapName) ? "Success" : "Failure");
            resProps.setProperty("ViewName", mapName);
        } else {
            OpManagerLogger.printLog(2, "RequestHandler2: request " + requestID + " is not handled");
        }
        return resProps;
    }

    /**
     * Deletes what a business view is made of: its map ("X_bview.netmap", with its symbols and
     * links), its group "X_bv" (taken off its member devices) and the group's symbol on
     * BusinessView.netmap. False when there was no such map.
     */
    private boolean deleteBusinessView(String mapName) {
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String label = mapName.endsWith("_bview.netmap") ? mapName.substring(0, mapName.length() - "_bview.netmap".length()) : mapName;
        String groupName = label + "_bv";
        ManagedObject group = topoAPI.getByName(groupName);
        if (group instanceof ManagedGroupObject) {
            for (String member : group.getGroupNames() == null ? new String[0] : group.getGroupNames()) {
                ManagedObject mo = topoAPI.checkOut(member);
                if (mo == null) {
                    continue;
                }
                List<String> groups = new ArrayList<String>(Arrays.asList(mo.getGroupNames() == null ? new String[0] : mo.getGroupNames()));
                groups.remove(groupName);
                mo.setGroupNames(groups.toArray(new String[0]));
                topoAPI.updateObject(mo, true, true);
            }
            topoAPI.deleteObject(group, true, true);
        }
        mapAPI.deleteSymbol("BusinessView.netmap", groupName);
        return mapAPI.deleteMap(mapName);
    }
}
