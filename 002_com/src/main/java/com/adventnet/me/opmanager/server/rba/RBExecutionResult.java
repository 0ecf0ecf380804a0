package com.adventnet.me.opmanager.server.rba;

import java.util.ArrayList;
import java.util.List;

/**
 * The logs of a workflow run, in order, each with the task that wrote it.
 */
public class RBExecutionResult {

    private final List<Object[]> logs = new ArrayList<Object[]>();

    /** Adds the task's log line; the task's result is 0 (done). */
    public int addLog(RunBookTask task, TaskLog log) {
        return addLog(task, log, 0);
    }

    /** Adds the task's log line and gives back the task's result (0 done, other: failed). */
    public synchronized int addLog(RunBookTask task, TaskLog log, int result) {
        logs.add(new Object[] {task, log, result});
        return result;
    }

    /** The log lines, in order. */
    public synchronized List<TaskLog> getLogs() {
        List<TaskLog> toRet = new ArrayList<TaskLog>();
        for (Object[] entry : logs) {
            toRet.add((TaskLog) entry[1]);
        }
        return toRet;
    }
}
