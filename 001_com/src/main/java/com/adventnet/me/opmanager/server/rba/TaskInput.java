package com.adventnet.me.opmanager.server.rba;

/**
 * What a workflow run is started with: how it was triggered (with the trigger's instance, such as
 * the alarm's entity), the workflow and the device it runs on.
 */
public class TaskInput {

    /** What triggered the run: the instance it was triggered for (null when none). */
    public static class Trigger {
        public String instance;
    }

    public int triggerType;
    public long rbID = -1;
    public long moID = -1;
    public Trigger trigger = new Trigger();

    public TaskInput(int triggerType) {
        this.triggerType = triggerType;
    }
}
