package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.rba.task.AbstractExecution;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs a workflow (run book) on a device as it was triggered (TaskInput): its tasks from the main task on, in their
 * order (after a task that succeeded its next task; after one that failed its abort task, or a check's failure task),
 * each through the execution class of its definition (RunBookTaskDefinition.EXECUTIONCLASS), on the task's own device
 * or else the trigger's device. The run, with the trigger's instance, and each task's log lines go to the workflow log
 * tables (RBDynamicTables) that RunBookLogs reads.
 */
public class ExecuteRunBook implements RunBookConstants {

	private final TaskInput taskInput;
	private Map wfMap;

	public ExecuteRunBook(TaskInput taskInput) {
		this.taskInput = taskInput;
	}

	/** Reads the workflow with its tasks; an unknown workflow is refused. */
	public void initialize() throws NoDataFoundException {
		wfMap = RunBookUtil.getInstance().getWorkFlowMap(Long.valueOf(taskInput.rbID));
		if (wfMap == null) {
			throw new NoDataFoundException("No workflow with the ID " + taskInput.rbID);
		}
	}

	public void execute() throws NoDataFoundException {
		OpManagerObject devObj = OpManagerDBUtil.getInstance().getOpmObj(Long.valueOf(taskInput.moID));
		if (devObj == null) {
			throw new NoDataFoundException("No device with the ID " + taskInput.moID);
		}
		try {
			long execID = addExecution();
			RBExecutionResult result = new RBExecutionResult();
			Properties task = (Properties) wfMap.get("mainTask");
			String failedTask = null;
			while (task != null) {
				RunBookTask rbTask = getRunBookTask(task, devObj);
				int logged = result.getLogs().size();
				int status = runTask(rbTask, result);
				List<TaskLog> logs = result.getLogs();
				for (TaskLog log : logs.subList(logged, logs.size())) {
					addLog(execID, rbTask.definition.name, rbTask.devObj.getMoID(), log);
				}
				if (status != 0 && failedTask == null) {
					failedTask = rbTask.definition.name;
				}
				task = (Properties) task.get(status == 0 ? "success" : "true".equals(task.getProperty("isCheck")) ? "failure" : "abort");
			}
			addLog(execID, null, null, new TaskLog(failedTask == null ? CLEAR_STATUS : ERROR_STATUS, failedTask == null
					? "Workflow " + wfMap.get("name") + " executed on " + devObj.getDisplayName()
					: "Workflow " + wfMap.get("name") + " failed at the task " + failedTask + " on " + devObj.getDisplayName()));
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}
	}

	// The task as it runs: its definition with its settings and variables, on its own device (RBTaskVsElement) or the trigger's.
	private RunBookTask getRunBookTask(Properties task, OpManagerObject devObj) {
		RunBookTask.Definition definition = new RunBookTask.Definition();
		definition.taskID = Long.parseLong(task.getProperty("taskID"));
		definition.name = task.getProperty("name");
		for (Map.Entry<Object, Object> entry : task.entrySet()) {
			if (entry.getValue() instanceof String) {
				definition.additionalProp.put(entry.getKey(), entry.getValue());
			}
		}
		OpManagerObject taskDevice = task.getProperty("moID") == null ? null : OpManagerDBUtil.getInstance().getOpmObj(Long.valueOf(task.getProperty("moID")));
		return new RunBookTask(definition, taskDevice == null ? devObj : taskDevice);
	}

	private int runTask(RunBookTask rbTask, RBExecutionResult result) {
		try {
			DataObject defDO = DataAccess.get("RunBookTaskDefinition", new Criteria(new Column("RunBookTaskDefinition", "TASKID"), Long.valueOf(rbTask.definition.taskID), QueryConstants.EQUAL));
			Object className = defDO.isEmpty() ? null : defDO.getRow("RunBookTaskDefinition").get("EXECUTIONCLASS");
			if (className == null) {
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS, "The task " + rbTask.definition.name + " cannot be run here"), 1);
			}
			AbstractExecution execution = (AbstractExecution) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
			OpManagerLogger.RBA_OUT.log("Workflow " + taskInput.rbID + ": task " + rbTask.definition.name + " on " + rbTask.devObj.getName(), 4);
			return execution.executeTask(rbTask, taskInput, result);
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, String.valueOf(ex.getMessage())), 1);
		}
	}

	private long addExecution() throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row(RBDynamicTables.rbook_exec.currentTable);
		row.set("RBID", Long.valueOf(taskInput.rbID));
		row.set("MOID", Long.valueOf(taskInput.moID));
		row.set("STARTTIME", new Timestamp(System.currentTimeMillis()));
		row.set("TRIGGERINSTANCE", taskInput.trigger.instance);
		dobj.addRow(row);
		dobj = DataAccess.add(dobj);
		return ((Number) dobj.getRow(RBDynamicTables.rbook_exec.currentTable).get("EXECUTIONID")).longValue();
	}

	// A log line (RBLogDetails) of the run (RBExecLog) or, with a task name, of a task (RBTaskLog).
	private void addLog(long execID, String taskName, Long moID, TaskLog log) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row(RBDynamicTables.log_details.currentTable);
		row.set("LOGTIME", new Timestamp(log.time));
		row.set("LOGSEVERITY", String.valueOf(log.status));
		row.set("LOGMESSAGE", log.message);
		dobj.addRow(row);
		dobj = DataAccess.add(dobj);
		Object logID = dobj.getRow(RBDynamicTables.log_details.currentTable).get("LOGID");
		dobj = DataAccess.constructDataObject();
		row = new Row(taskName == null ? RBDynamicTables.rbexec_log.currentTable : RBDynamicTables.task_log.currentTable);
		row.set("EXECUTIONID", Long.valueOf(execID));
		row.set("LOGID", logID);
		if (taskName != null) {
			row.set("TASKNAME", taskName);
			row.set("MOID", moID);
		}
		dobj.addRow(row);
		DataAccess.add(dobj);
	}
}
