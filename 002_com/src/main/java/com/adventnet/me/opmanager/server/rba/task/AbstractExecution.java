package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;

/**
 * A kind of workflow task: runs the task on its device, writes its log lines into the result and
 * gives back the result (0 done, other: failed).
 */
public abstract class AbstractExecution implements RunBookConstants {

    public abstract int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result);
}
