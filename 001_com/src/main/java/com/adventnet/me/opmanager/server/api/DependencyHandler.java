/*
 * Builds a map of device dependencies from the DEPENDENCYMAPPING table, either for every type or
 * for one type. getDependencyMapping first reads the matching rows into DependencyMapObject
 * holders and collects each distinct MOID. It then resolves all those MOIDs to device names in a
 * single call. Each pair goes to getDependencyDetails, which groups device names per device under
 * a type key. For unfiltered or layer-2 requests it also reads LAYER2_NOTMONITOREDDEVICES and
 * groups IP addresses through putLayer2NotMonitoredDevices.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DependencyHandler {

    /**
     * Created on the first getInstance call and then shared; the handler keeps no per-call state,
     * because each call builds its own result map.
     */
    private static DependencyHandler handler = null;

    public static DependencyHandler getInstance() {
        if(handler == null) {
            handler = new DependencyHandler();
        }
        return handler;
    }

    /**
     * Returns the dependency-mapping as Mapping
     * @param dependency dependency type name; all types are read when it is null or unknown
     * @param isParentChildMap if false, the mapping is also added from child to parent
     * @return map of device MOID to its dependency details
     */
    public Map getDependencyMapping(String dependency, boolean isParentChildMap) {
        // Keyed by device MOID (Long) for dependency entries, plus the String key
        // Layer2_NotMonitoredDevices; on any exception the partly filled map is still returned.
        Map devMap = new HashMap();
        try {
            int typeId = -1;
            if(dependency != null) {
                // Case-insensitive match, so "layer2dependency" gives 2; any other string leaves
                // -1, and then no TYPEID filter is applied below.
                typeId = (dependency.equalsIgnoreCase("UplinkDependency")) ? 1 : (dependency.equalsIgnoreCase("Layer2Dependency")) ? 2 : (dependency.equalsIgnoreCase("VirtualDevicesDependency")) ? 3 : -1;
            }
            List mapping= new ArrayList();
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYMAPPING"));
            selQuery.addSelectColumn(new Column("DEPENDENCYMAPPING","*"));
            if(typeId != -1) {
                selQuery.setCriteria(new Criteria(new Column("DEPENDENCYMAPPING","TYPEID"),typeId,0));
            }
            DataObject dataObj=DataAccess.get(selQuery);
            Iterator itr = dataObj.getRows("DEPENDENCYMAPPING");
            List<DependencyMapObject> list = new ArrayList<DependencyMapObject>();
            // Holds distinct MOIDs in first-seen order, so each device is sent to the name lookup
            // only once even when it appears in many rows.
            List moidList = new ArrayList();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                Long parentMOID = (Long)row.get("PARENTMOID");
                Long childMOID = (Long)row.get("CHILDMOID");
                int type = (Integer)row.get("TYPEID");
                list.add(new DependencyMapObject(parentMOID, childMOID, type));
                if(!moidList.contains(parentMOID)) {
                    moidList.add(parentMOID);
                }
                if(!moidList.contains(childMOID)) {
                    moidList.add(childMOID);
                }
            }
            // The name lookup is skipped when no mapping rows were read; the result can then hold
            // only the not-monitored section.
            if(!moidList.isEmpty()) {
                Map moidMap = OpManagerDBUtil.getInstance().getDeviceNamesForMOIDs(moidList);
                for(DependencyMapObject dObj : list) {
                    long parentMOID = dObj.parentMOID;
                    long childMOID = dObj.childMOID;
                    int typeID = dObj.typeID;
                    // A MOID missing from the returned name map gives a null name, which is stored
                    // as it is.
                    String parentName = (String)moidMap.get(parentMOID);
                    String childName = (String)moidMap.get(childMOID);
                    getDependencyDetails(parentMOID, childMOID, parentName, childName, typeID,devMap);
                    // Example: row (10, 20, type 2) with isParentChildMap false gives 10 -> {name
                    // of 10, Layer2Dependency: [name of 20]} and 20 -> {name of 20,
                    // Layer2Dependency: [name of 10]}; with true only the entry for 10 is made.
                    if(!isParentChildMap){
                        getDependencyDetails(childMOID, parentMOID, childName, parentName, typeID,devMap);
                    }
                }
            }
            // These links are read only with no filter or the layer-2 filter, and they are keyed
            // by IP string rather than by MOID.
            if(typeId == -1 || typeId == 2) {
                SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("LAYER2_NOTMONITOREDDEVICES"));
                selectQuery.addSelectColumn(new Column("LAYER2_NOTMONITOREDDEVICES","*"));
                DataObject dataObject = DataAccess.get(selectQuery);
                Iterator iter = dataObject.getRows("LAYER2_NOTMONITOREDDEVICES");
                HashMap notMonitoredDevicesInMap = new HashMap();
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    String parentIP = (String)row.get("PARENTIP");
                    String childIP = (String)row.get("CHILDIP");
                    putLayer2NotMonitoredDevices(parentIP,childIP,notMonitoredDevicesInMap);
                    if(!isParentChildMap){
                        putLayer2NotMonitoredDevices(childIP,parentIP,notMonitoredDevicesInMap);
                    }
                }
                // The key is added only when at least one row exists, so callers must treat its
                // absence as "no such links".
                if(!notMonitoredDevicesInMap.isEmpty()){
                    devMap.put("Layer2_NotMonitoredDevices", notMonitoredDevicesInMap);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return devMap;
    }

    //Return Uplink,Layer2 and virtual Devices dependency Details
    private Map getDependencyDetails(Long moid1, Long moid2, String devName1, String devName2, int type, Map devMap){
        // Type codes outside 1 to 3 fall back to the UpLinkDependency key.
        String key = "UpLinkDependency";
        switch(type){
            case 1:
                key="UpLinkDependency";
                break;
            case 2:
                key="Layer2Dependency";
                break;
            case 3:
                key="VirtualDevicesDependency";
                break;
        }
        Map dependentmap = new HashMap();
        List devicesList = new ArrayList();
        // An existing device entry keeps the name from its first insertion; only the list for this
        // key is extended, and names already in it are skipped.
        if(devMap.get(moid1)!= null){
            dependentmap=(HashMap) devMap.get(moid1);
            if(dependentmap.get(key) != null) {
                devicesList = (ArrayList)dependentmap.get(key);
                if(!devicesList.contains(devName2)) {
                    devicesList.add(devName2);
                }
            }else{
                devicesList.add(devName2);
            }
            dependentmap.put(key, devicesList);
        }else{
            devicesList.add(devName2);
            dependentmap.put(key, devicesList);
            dependentmap.put("name", devName1);
        }
        // devMap is updated in place; the returned reference is the same map.
        devMap.put(moid1, dependentmap);
        return devMap;
    }

    //Return Layer2 Not Monitored Devices Details
    private Map putLayer2NotMonitoredDevices(String ipAddress1, String ipAddress2,Map notMonitoredDevicesInMap){
        // ipAddress1 becomes the key, so calling again with the arguments swapped records the
        // reverse direction; IPs already listed are skipped.
        ArrayList devicesList = new ArrayList();
        if(notMonitoredDevicesInMap.get(ipAddress1) != null) {
                devicesList = (ArrayList)notMonitoredDevicesInMap.get(ipAddress1);
                if(!devicesList.contains(ipAddress2)) {
                    devicesList.add(ipAddress2);
                }
            }else{
                devicesList.add(ipAddress2);
            }
            notMonitoredDevicesInMap.put(ipAddress1, devicesList);
            return notMonitoredDevicesInMap;
    }

    /**
     * Carries one mapping row from the query pass to the name-resolution pass; the Long MOIDs from
     * the row are unboxed into these primitive fields.
     */
    class DependencyMapObject {

        long parentMOID;
        long childMOID;
        int typeID;

        public DependencyMapObject(long parentMOID, long childMOID, int typeID) {
            this.parentMOID = parentMOID;
            this.childMOID = childMOID;
            this.typeID = typeID;
        }
    }
}
