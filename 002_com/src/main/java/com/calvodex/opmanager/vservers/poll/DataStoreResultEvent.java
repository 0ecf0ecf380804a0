/*
 * Carries the outcome of one StoreData insert or update back to its caller, plus side data that
 * the template objects record while producing rows. Next to the success flag it keeps entity IDs
 * grouped per entity type in a new map and a deleted map, a host version defaulting to "4.0.0", a
 * target-device property map, and data lists keyed by operation name. Each per-key list is created
 * on its first addition, so those maps hold only keys that were recorded.
 */
package com.calvodex.opmanager.vservers.poll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class represents the data returned by the StoreData insert and update methods
 */
public class DataStoreResultEvent {
    private boolean result = false;
    private List childEntities = null;
    private Map viNewEntitiesMap = new HashMap(10);
    private Map viOldEntitiesMap = new HashMap(10);
    private String hostVersion = "4.0.0";
    private Map targetDeviceProp = new HashMap();
    private HashMap<String, List> operationVsDataList = new HashMap<String, List>();

    public DataStoreResultEvent(boolean resultArg) {
        this.result = resultArg;
    }
    
    public void setResult(boolean arg) {
        this.result = arg;
    }
    
    public void setChildEntities(List childList) {
        this.childEntities = childList;
    }
    
    public List getChildEntities() {
        return this.childEntities ;
    }
    
    public boolean getResult() {
        return this.result;
    }
    
    /**
     * Creates the list for entityType on the first ID; duplicates are kept, so an ID added twice
     * appears twice.
     */
    public void updateNewVIObjectList(Long entityID, String entityType) {
        List entityNameList = (List) viNewEntitiesMap.get(entityType);
        if (entityNameList == null) {
            entityNameList = new ArrayList(8);
            viNewEntitiesMap.put(entityType,entityNameList);
        }
        entityNameList.add(entityID);
        
    }
    
    public void updateDeleteVIObjectList(Long entityID, String entityType) {
        List entityNameList = (List) viOldEntitiesMap.get(entityType);
        if (entityNameList == null) {
            entityNameList = new ArrayList(8);
            viOldEntitiesMap.put(entityType,entityNameList);
        }
        entityNameList.add(entityID);
        
    }

    /**
     * Returns the live map, so changes made by the caller show up in this event.
     */
    public Map getNewEntitiesMap() {
        return this.viNewEntitiesMap;
    }

    public Map getOldEntitiesMap() {
        return this.viOldEntitiesMap;
    }
    
    public void setHostVersion(String version){
    	this.hostVersion = version;
    }
    
    public String getHostVersion(){
    	return this.hostVersion;
    }

    public void setTargetDeviceProp(Map targetProp) {
        this.targetDeviceProp = targetProp;
    }

    public Map getTargetDeviceProp() {
        return targetDeviceProp;
    }

    public void setOperationVsData(String operation, Object data) {
        List dataList = operationVsDataList.get(operation);
        if (dataList == null) {
            dataList = new ArrayList(5);
            operationVsDataList.put(operation, dataList);
        }
        dataList.add(data);
    }

    /**
     * An unknown operation yields the shared immutable empty list, so callers can iterate without
     * a null check but must not add to it.
     */
    public List getOperationDataAsList(String operation) {
        List toReturn = operationVsDataList.get(operation);
        if(toReturn == null){
            toReturn = Collections.EMPTY_LIST;
        }
        return toReturn;
    }
}
