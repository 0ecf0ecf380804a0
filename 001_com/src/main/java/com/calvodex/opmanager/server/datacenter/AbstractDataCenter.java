/*
 * Base for data-center topology handlers: it creates, updates, reads and deletes managed objects
 * through the TopoAPI, then lets subclasses link related objects through associateObjects and
 * updateAssociation. Object names go through getFullName before any topology lookup, so callers
 * pass the short name. Add and update strip the list-style change keys from a copy of the
 * properties before touching the topology, then merge the stored object's properties back into the
 * caller's Properties before delegating. Two helpers query the ManagedObject table to map names to
 * MOIDs and back.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractDataCenter implements DataCenterIntf {
    /**
     * Loaded once by the constructor and left null if the lookup fails; every topology call below
     * goes through it.
     */
    TopoAPI topoAPI=null;
    DataCenterUtil dcUtil = DataCenterUtil.getInstance();
    
    AbstractDataCenter() {
        initTopoAPI();
    }
        
    private void initTopoAPI() {
        try
        {
            this.topoAPI     = (TopoAPI) NmsUtil.getAPI("TopoAPI");  
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1,"AbstractDataCenter: Error Occurred while loading topo api  : ",ex);
        }
    }
    
    @Override
    public String getFullName(String name) {
        // The probe key is appended only for server role 2, e.g. "Rack1" with key "P7" becomes
        // "Rack1.P7"; for other roles the name is returned unchanged.
        if(NmsUtil.getServerRole() == 2) {
            return name+"."+NmsUtil.getProbeKey();
        }
        return name;
    }
    
    /**
     * Mutates props: displayName defaults to the short name, and name is replaced by the full
     * name. Returns 5262 if the object is not added or cannot be read back; otherwise returns the
     * subclass's association code.
     */
    @Override
    public int addObject(Properties props) {
        String name = props.getProperty("name");
        if(props.getProperty("displayName") == null) {
            props.setProperty("displayName", name);
        }
        props.setProperty("name",getFullName(name));
        Properties moProps = (Properties)props.clone();
        boolean isMoAdded = addManagedObject(getMoAdditionProps(moProps));
        if(isMoAdded) {
            // The short name is passed because fetchObject applies getFullName itself.
            Properties mProps = fetchObject(name);
            if((mProps == null) || (mProps.isEmpty())) {
                return 5262;
            }
            // Stored properties are merged over the request values before association.
            props.putAll(mProps);
            int code = associateObjects(props);
            return code;
        }
        return 5262;
    }
    
    /**
     * Returns 5266 if the object does not exist, the update fails, or it cannot be read back, and
     * 1 if an exception is thrown; otherwise returns the result of updateAssociation.
     */
    @Override
    public int updateObject(Properties props) {
        String name = props.getProperty("name");
        String fullName=getFullName(name);
        try {
            ManagedObject mObj = topoAPI.getByName(fullName);
            if(mObj == null){ return 5266;}
            props.setProperty("name",fullName);
            Properties moProps = (Properties)props.clone();
            boolean isMoUpdated = updateManagedObject(getMoAdditionProps(moProps));
            if(!isMoUpdated) {
                return 5266;
            }
            Properties mProps = fetchObject(name);
            if((mProps == null) || (mProps.isEmpty())) {
                return 5266;
            }
            props.putAll(mProps);
            int code = updateAssociation(props);
            return code;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1,"AbstractDataCenter: Error Occurred while updating topo object for   : "+name,ex);
        }
        return 1;

    }
    
    /**
     * Expects a short name. Returns the object's properties, or null when the object is not found
     * or the lookup throws.
     */
    public Properties fetchObject(String name) {
        try {
            name = getFullName(name);
            ManagedObject mObj = topoAPI.getByName(name);
            if(mObj == null){
                return null;
            }
            return (Properties)mObj.getProperties();
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1,"AbstractDataCenter: Error Occurred while fetching topo object fpr   : "+name,ex);
        }
        return null;
    }
    
    /**
     * Returns false only when an exception is thrown; the two flags are passed unchanged to
     * TopoAPI.deleteObject.
     */
    @Override
    public boolean deleteObject(String name) {
        try {
            name = getFullName(name);
            ManagedObject mObj = topoAPI.getByName(name);
            topoAPI.deleteObject(mObj, true, false);
            return true;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1,"AbstractDataCenter: Error Occurred while deleting topo object for  : "+name,ex);
        }
        return false;
    }
    
    /**
     * Removes the fourteen added/deleted list keys from the given Properties in place; callers
     * pass a clone, so their own copy keeps them.
     */
    private Properties getMoAdditionProps(Properties moProps) {
        String toBeRemoved[] = new String[]{"addedDevices","deletedDevices","addedRacks","deletedRacks","addedFloors","deletedFloors","addedPaths","deletedPaths","addedAisles","deletedAisles","addedHwalls","deletedHwalls","addedVwalls","deletedVwalls"};
        for(String removeProp : toBeRemoved)
        {
            moProps.remove(removeProp);
        }
        return moProps;
    }
    
    /**
     * Each entry contributes deviceName, or rackName if that is empty, or else floorName, so an
     * entry with none of them adds an empty string. Rows are keyed by NAME with their MOID as the
     * value, and names with no matching row are absent from the result.
     */
    protected Map<String,Long> getMONameVSIDMap(JSONArray moArray)throws Exception {
        int len = moArray.length();
        String moNames[] = new String[len];
        for (int i = 0; i < len; i++) {
            JSONObject obj = moArray.getJSONObject(i);
            String moName = obj.optString("deviceName");
            moName = moName.isEmpty() ? obj.optString("rackName") : moName;
            moName = moName.isEmpty() ? obj.optString("floorName") : moName;
            moNames[i] = moName;
        }
        Map<String,Long> moMap = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject","*"));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"),moNames,8));
        DataObject dObj = DataAccess.get(sq);
        Iterator<Row> ite = dObj.getRows("ManagedObject");
        while(ite.hasNext()) {
            Row moRow = ite.next();
            moMap.put((String)moRow.get("NAME"),(Long)moRow.get("MOID"));
        }                
        return moMap;
    }
    
    /**
     * Array elements are read as strings and matched against the NAME column; the result maps each
     * found MOID to its NAME.
     */
    protected Map<Long,String> getIDVSMONameMap(JSONArray moArray)throws Exception {
        int len = moArray.length();
        String moIds[] = new String[len];
        for (int i = 0; i < len; i++) {
            moIds[i] = moArray.getString(i);
        }
        Map<Long,String> moMap = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject","*"));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"),moIds,8));
        DataObject dObj = DataAccess.get(sq);
        Iterator<Row> ite = dObj.getRows("ManagedObject");
        while(ite.hasNext()) {
            Row moRow = ite.next();
            moMap.put((Long)moRow.get("MOID"), (String)moRow.get("NAME"));
        }                
        return moMap;
    }
    
    public abstract int associateObjects(Properties m);
    public abstract int updateAssociation(Properties m);
    
    /**
     * Stored properties are merged in only for server role 1, overwriting same-named keys in
     * props; for other roles props is returned untouched.
     */
    protected Properties updateProperties(Properties props) {
        if(NmsUtil.getServerRole() == 1) {
            String name = props.getProperty("name");
            Properties mProps = fetchObject(name);
            if(mProps != null) {
                props.putAll(mProps);
            }
        }
        return props;
    }
    
    protected void sendToCentralServer(String operation,Properties props,int notificationType) {
    }
    
    /**
     * Null objects are skipped, and unlock failures are printed rather than thrown.
     */
    protected void unlockTopo(ManagedObject mObj) {
        try {
            if(mObj != null) {
                this.topoAPI.unlock(mObj);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies each key, cast to String, with its getProperty value into a new HashMap.
     */
    public static Map<String, String>  propertiesToMap(Properties props) {
        HashMap hashMap = new HashMap();
        Enumeration e = props.keys();
        while(e.hasMoreElements()) {
            String s = (String)e.nextElement();
            hashMap.put(s, props.getProperty(s));
        }
      return hashMap;
    }

    @Override
    public Properties getProperties(String name) {
        return fetchObject(name);
    }
}
