/*
 * Holds one entity to poll: its name, type and host name, set at construction, plus optional
 * entity and performance property paths that VIPollEntityInfo.addEntity groups by type.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

public class VIPollEntity {

    String name = "";
    String type = "";
    String hostName = "";
    /**
     * Left null unless set; addEntity skips null paths, so an entity without them adds nothing to
     * the per-type lists.
     */
    String entityPropPath = null;
    String performancePropPath = null;

    public VIPollEntity(String entityName, String entityType){
        this.name = entityName;
        this.type = entityType;
    }
    public VIPollEntity(String entityName, String entityType ,String agent){
        this.name = entityName;
        this.type = entityType;
        this.hostName = agent;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getHostName() {
        return hostName;
    }

    public void setEntityPropPath(String propPath){
        this.entityPropPath = propPath;
    }

    public void setPerformanceProp(String propPath){
        this.performancePropPath = propPath;
    }

    public String getEntityPropPath(){
        return entityPropPath;
    }

    public String getPerformanceProp(){
        return performancePropPath;
    }

}
