package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.script.ExecuteScriptHandler;
import com.adventnet.me.opmanager.server.script.ScriptObject;
import com.adventnet.me.opmanager.server.script.ScriptResult;

import java.util.Properties;

/**
 * The workflow task that runs a script on this server for the task's device: the task's settings give the command
 * line (cmdLine, with ${FileName}, ${DeviceName}, ${IPAddress}, ${DisplayName}, ${SNMPRead} taken from the device),
 * the script (scriptBody), its working folder (workingDir) and timeout in seconds (timeout). The script's output is
 * the task's log line; a non-zero exit fails the task.
 */
public class ScriptTask extends AbstractExecution {

	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		Properties props = rbTask.definition.additionalProp;
		ScriptObject script = new ScriptObject();
		script.setScriptID(taskInput.rbID);
		script.setMonitorName(rbTask.definition.name);
		script.setOpManagerObject(rbTask.devObj);
		script.setCmdLine(props.getProperty("cmdLine"));
		script.setScriptBody(props.getProperty("scriptBody", ""));
		script.setWorkingDir(props.getProperty("workingDir", "${TempDir}"));
		script.setTimeout(Integer.parseInt(props.getProperty("timeout", "30")));
		ScriptResult scriptResult = new ExecuteScriptHandler().executeScript(script);
		int failed = scriptResult.getExitCode() == 0 ? 0 : 1;
		return result.addLog(rbTask, new TaskLog(failed == 0 ? CLEAR_STATUS : ERROR_STATUS, scriptResult.getMessage()), failed);
	}
}
