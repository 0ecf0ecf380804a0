package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.nms.poll.PolledData;

/**
 * One VMware entity to be polled in a performance request: its managed object name, entity
 * name, the unique key of its stored record and the polled data that asked for it.
 */
public class VIPollEntity {

    private String entityMOName = null;
    private String entityName = null;
    private String entityUniqueKey = null;
    private PolledData pollData = null;

    public VIPollEntity(String entityMOName, String entityName) {
        this.entityMOName = entityMOName;
        this.entityName = entityName;
    }

    public String getEntityMOName() {
        return entityMOName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setUniqueKey(String uniqueKey) {
        this.entityUniqueKey = uniqueKey;
    }

    public String getEntityUniqueKey() {
        return entityUniqueKey;
    }

    public void setPolledData(PolledData pd) {
        this.pollData = pd;
    }

    public PolledData getPollData() {
        return pollData;
    }
}
