package com.adventnet.me.opmanager.server.rba;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

/**
 * A task of a workflow as it runs: its definition (with the task's own settings in additionalProp)
 * and the device it runs on.
 */
public class RunBookTask {

    /** A task's definition (RunBookTaskDefinition): its id, name and its own settings. */
    public static class Definition {
        public long taskID = -1;
        public String name;
        public Properties additionalProp = new Properties();
    }

    public Definition definition = new Definition();
    public OpManagerObject devObj;

    public RunBookTask(Definition definition, OpManagerObject devObj) {
        this.definition = definition;
        this.devObj = devObj;
    }
}
