package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

/**
 * A TaskInput that is due: its row (in taskInputDO) and the store that is told once it has run.
 */
public class TaskInputWrapper
{
	DataObject taskInputDO;

	private Row row;

	private TimeMap dataStore;

	TaskInputWrapper(DataObject taskInputDO, Row row, TimeMap dataStore)
	{
		this.taskInputDO = taskInputDO;
		this.row = row;
		this.dataStore = dataStore;
	}

	public Long getID()
	{
		return row.getLong("TI_INSTANCEID");
	}

	public Row getRow()
	{
		return row;
	}

	public TimeMap getDataStore()
	{
		return dataStore;
	}
}
