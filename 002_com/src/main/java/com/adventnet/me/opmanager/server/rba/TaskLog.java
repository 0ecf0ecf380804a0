package com.adventnet.me.opmanager.server.rba;

/**
 * One log line of a workflow task: its status (RunBookConstants) and message, with its time.
 */
public class TaskLog {

    public final int status;
    public final String message;
    public final long time;

    public TaskLog(int status, String message) {
        this.status = status;
        this.message = message;
        this.time = System.currentTimeMillis();
    }

    public String toString() {
        return status + ": " + message;
    }
}
