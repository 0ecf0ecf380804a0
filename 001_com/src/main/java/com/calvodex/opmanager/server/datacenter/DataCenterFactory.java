/*
 * Keeps one handler instance per data-center module name and routes add, update, delete and
 * full-name lookups to it. The handlers are created by reflection when the class loads, keyed
 * "Rack", "Floor" and "DataCenter".
 */
package com.calvodex.opmanager.server.datacenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DataCenterFactory {
    /**
     * Filled in that order. If creating one handler throws, the exception is printed and the
     * handlers after it are not registered.
     */
    public static final Map<String,DataCenterIntf> DATACENTERFACTORY = new HashMap();
    static {
        try {
            DATACENTERFACTORY.put("Rack",(DataCenterIntf) Class.forName("com.calvodex.opmanager.server.datacenter.RackHandler").newInstance());
            DATACENTERFACTORY.put("Floor",(DataCenterIntf) Class.forName("com.calvodex.opmanager.server.datacenter.FloorHandler").newInstance());
            DATACENTERFACTORY.put("DataCenter",(DataCenterIntf) Class.forName("com.calvodex.opmanager.server.datacenter.DataCenterHandler").newInstance());
            Collections.unmodifiableMap(DATACENTERFACTORY);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each static operation looks up the module key and throws an Exception naming it when the key
     * is absent, e.g. "Aisle" gives "Module not found for Aisle"; otherwise the handler's result
     * is returned as is.
     */
    public static String getEntityName(String module,String name) throws Exception {
        DataCenterIntf moduleObject = DATACENTERFACTORY.get(module);
        if(moduleObject == null) {
            throw new Exception("Module not found for "+module);
        }
        return moduleObject.getFullName(name);
    }
    public static int addObject(String module,Properties props) throws Exception {
        DataCenterIntf moduleObject = DATACENTERFACTORY.get(module);
        if(moduleObject == null) {
            throw new Exception("Module not found for "+module);
        }
        int code = moduleObject.addObject(props);
        return code;
    }
    
    public static int updateObject(String module,Properties props) throws Exception {
        DataCenterIntf moduleObject = DATACENTERFACTORY.get(module);
        if(moduleObject == null) {
            throw new Exception("Module not found for "+module);
        }
        int code = moduleObject.updateObject(props);
        return code;
    }
    
    public static boolean deleteObject(String module,String name) throws Exception {
        DataCenterIntf moduleObject = DATACENTERFACTORY.get(module);
        if(moduleObject == null) {
            throw new Exception("Module not found for "+module);
        }
        boolean deleted = moduleObject.deleteObject(name);
        return deleted;
    }
    /**
     * The typed getters cast the stored entry and return null if that module was not registered.
     */
    public static RackHandler getRackHandler(){
        return (RackHandler)DATACENTERFACTORY.get("Rack");
    }
    
    public static FloorHandler getFloorHandler(){
        return (FloorHandler)DATACENTERFACTORY.get("Floor");
    }
    
    public static DataCenterHandler getDataCenterHandler(){
        return (DataCenterHandler)DATACENTERFACTORY.get("DataCenter");
    }
    
}
