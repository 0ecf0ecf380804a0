package com.calvodex.opmanager.virtual.hyperv.etypes;

/**
 * What a discovered Hyper-V host and virtual machine have in common: the entity's type
 * (HyperV-Host or HyperV-VM), id, name and UUID, and the managed object that stands for it.
 */
public class HyperVEntityObject {

    private String entityType = null;
    private Long entityId = null;
    private String entityName = null;
    private String entityUUID = null;
    private Long moId = -1L;

    public HyperVEntityObject() {
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityUUID(String entityUUID) {
        this.entityUUID = entityUUID;
    }

    public String getEntityUUID() {
        return entityUUID;
    }

    public void setMOId(Long moId) {
        this.moId = moId;
    }

    public Long getMOId() {
        return moId;
    }
}
