package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run times of the scheduled tasks, kept in TaskInput: hands out the next enabled task input
 * (TI_ADMIN_STATUS 1) whose TI_SCHEDULETIME has come and that has not run since (each run once),
 * and once it has run stores its execution times and its next run time.
 */
public class TimeMap
{
	/** The longest wait before the table is read again (task inputs added meanwhile are seen). */
	static long checkInterval = 5000;

	private static TimeMap timeMap = new TimeMap();

	/** The run time each task input was last handed out for: a run is handed out once. */
	private static Map<Long, Timestamp> handedOut = new HashMap<Long, Timestamp>();

	/** Waits until a task input is due and gives it. */
	public static TaskInputWrapper getNextTaskInput() throws Exception
	{
		while (true)
		{
			List rows = new java.util.ArrayList();
			try
			{
				rows = PersistenceUtil.constructDO("select * from TaskInput where TI_ADMIN_STATUS = 1 and TI_SCHEDULETIME is not null and (TI_EXECUTION_START_TIME is null or TI_EXECUTION_START_TIME < TI_SCHEDULETIME) order by TI_SCHEDULETIME", "TaskInput", null, null).getRows("TaskInput");
			}
			catch (Exception e)
			{
				OpManagerLogger.printErr(1, "TimeMap: cannot read the task inputs", e);
			}
			long wait = checkInterval;
			for (Object obj : rows)
			{
				Row row = (Row) obj;
				Timestamp scheduleTime = (Timestamp) row.get("TI_SCHEDULETIME");
				if (scheduleTime.equals(handedOut.get(row.getLong("TI_INSTANCEID"))))
				{
					continue;
				}
				long due = scheduleTime.getTime() - System.currentTimeMillis();
				if (due <= 0)
				{
					handedOut.put(row.getLong("TI_INSTANCEID"), scheduleTime);
					DataObject dueDO = new DataObject();
					dueDO.addRow(row);
					dueDO.updateRow(row);
					return new TaskInputWrapper(dueDO, row, timeMap);
				}
				wait = Math.min(wait, due);
				break;
			}
			Thread.sleep(wait);
		}
	}

	/** The task input has run: its times are stored and its schedule's next run time set. */
	public void notifyListener(DataObject taskInputDO)
	{
		for (Object obj : taskInputDO.getRows("TaskInput"))
		{
			Row row = (Row) obj;
			try
			{
				Timestamp started = (Timestamp) row.get("TI_EXECUTION_START_TIME");
				Long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(row.getLong("TI_SCHEDULEID"), false), Long.valueOf(started.getTime()), true);
				if (next.longValue() != -1)
				{
					row.set("TI_SCHEDULETIME", new Timestamp(next.longValue()));
				}
			}
			catch (Exception e)
			{
				OpManagerLogger.printErr(1, "TimeMap: no next run time for the task input " + row.get("TI_INSTANCEID"), e);
			}
		}
		try
		{
			PersistenceUtil.updateTaskInput(taskInputDO);
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "TimeMap: cannot store the task inputs " + taskInputDO, e);
		}
	}
}
