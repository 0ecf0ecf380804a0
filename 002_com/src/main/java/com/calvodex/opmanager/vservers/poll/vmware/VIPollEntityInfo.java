/*
 * Collects the entities of one poll and indexes them for querying: names in insertion order, name
 * to type, name to host name, and type to distinct entity and performance property paths.
 * addEntity fills all of these from a VIPollEntity, and the getters return the live collections
 * rather than copies. It also carries a poll interval and a PolledData object that callers set.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.nms.poll.PolledData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIPollEntityInfo {

    List<String> entityNameList = new ArrayList(39);//entityName List
    Map entityNameVsType = new HashMap(39);//entityName-Type of Object map
    Map entityNameVsHostName = new HashMap(39);//entityName-HostName of Entity
    Map entityTypeVsProp = new HashMap(39);//entityType-Properties Map
    Map entityTypeVsPerfProp = new HashMap(39);
    int pollInterval = 39;
    PolledData pollObj = null;

    public VIPollEntityInfo() {

    }
    
    public void setPollInterval(int pi){
    pollInterval = pi;
    }
    
    public int getPollInterval(){
    return pollInterval;
    }
    
    public void setPollData(PolledData pd){
    pollObj= pd;
    }
    
    public PolledData getPollData(){
    return pollObj;
    }
    

    public void addEntity(VIPollEntity entity) {

        String name = entity.getName();
        String type = entity.getType();
        String hostName = entity.getHostName();
        String entityPropPath = entity.getEntityPropPath();
        String perfPropPath = entity.getPerformanceProp();
        // A name seen before keeps its first type and host name; a repeated name with a different
        // type still adds its property paths under that new type.
        if (!entityNameList.contains(name)) {
            entityNameList.add(name);
            entityNameVsType.put(name, type);
            entityNameVsHostName.put(name, hostName);
        }

        //props
        addPropPath(type, perfPropPath,entityTypeVsPerfProp);
        
        addPropPath(type, entityPropPath,entityTypeVsProp);

    }

    /**
     * Appends propPath to the list kept for type in the given map, creating the list on first use
     * and ignoring null and duplicate paths; e.g. two entities of type VM with path p leave one p
     * in the VM list.
     */
    private void addPropPath(String type,String propPath,Map temp) {
        if(propPath == null)
            return;
        List propList = (List) temp.get(type);
        if(propList == null){
            propList = new ArrayList(39);
            temp.put(type, propList);
        }

        if(!propList.contains(propPath)){
            propList.add(propPath);
        }
    }

    public List getAllEntityNames() {
        return entityNameList;
    }

    public Map getEntityTypeInfo() {
        return entityNameVsType;
    }
    
    public Map getEntityHostNameInfo(){
        return entityNameVsHostName;
    }

    public Map getEntityPropsByType(){
        return entityTypeVsProp;
    }

    public Map getPerfPropsByType() {
        return entityTypeVsPerfProp;
    }

    @Override
    public String toString(){
        String str="entityNameList --> "+entityNameList+" :: proplist_to_query -->"+entityTypeVsProp + "::: perfprop_to_query -->"+entityTypeVsPerfProp;
        return str;
    }

}
