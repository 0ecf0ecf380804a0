package com.adventnet.me.opmanager.server.rba;

/**
 * What a workflow run is started with: how it was triggered, the workflow and the device it runs on.
 */
public class TaskInput {

    public int triggerType;
    public long rbID = -1;
    public long moID = -1;

    public TaskInput(int triggerType) {
        this.triggerType = triggerType;
    }
}
