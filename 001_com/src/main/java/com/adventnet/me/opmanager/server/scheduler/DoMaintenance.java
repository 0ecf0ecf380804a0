/*
 * Changes a device's maintenance state in the database. Both public methods look the device up by
 * name and only log when it is not found. They then run their statements one by one through
 * execute, each on its own, so a failed statement is logged and the rest still run.
 * setToMaintenance closes the device's down and dependent-unavailable periods and opens
 * maintenance; endMaintenance closes it and sets the state the dependency calls for.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Puts a device in and out of maintenance for a downtime schedule (MaintenanceTask MS_INSTANCEID):
 * in maintenance its ManagedObject.STATE is 5, it is listed in ElementsOnMaintenance and its
 * maintenance period is open in MaintenanceStart. When the window ends the device is clear (1)
 * until its next poll, or dependent unavailable (3) when the device it depends on is down and
 * not in the same window.
 */
public class DoMaintenance
{
	public static final int MAINTENANCE_STATE = 5;

	public void setToMaintenance(String name, Long taskID, Map dependencyDevicesMap, List devicesList)
	{
		Long moID = getMoID(name);
		if (moID == null)
		{
			OpManagerLogger.printLog(1, "DoMaintenance: no device " + name + " for the downtime schedule " + taskID);
			return;
		}
		// One timestamp is passed both to close the down periods and to open the maintenance
		// period, so the closed periods end at the instant maintenance starts.
		long time = System.currentTimeMillis();
		AvailabilityHandler.getInstance().endDownState(moID, time);
		AvailabilityHandler.getInstance().endDependentUnavailable(moID, time);
		execute("update ManagedObject set STATE = ? where MOID = ?", Integer.valueOf(MAINTENANCE_STATE), moID);
		// The conflict clauses make a repeated call harmless: the task's row is not duplicated,
		// and an existing MaintenanceStart row keeps its earlier start time.
		execute("insert into ElementsOnMaintenance (TASKID, ELEMENTID) values (?, ?) on conflict do nothing", taskID, moID);
		execute("insert into MaintenanceStart (ELEMENTID, STARTTIME) values (?, ?) on conflict (ELEMENTID) do nothing", moID, Long.valueOf(time));
		OpManagerLogger.printLog(1, "DoMaintenance: " + name + " is in maintenance (downtime schedule " + taskID + ")");
	}

	public void endMaintenance(String name, long taskID)
	{
		// The dependencies are read afresh and no device counts as sharing the window, so any
		// dependency whose device is down sets this one to dependent unavailable.
		endMaintenance(name, Long.valueOf(taskID), MaintenanceUtil.getDependencyWithSeverityMap(), new ArrayList());
	}

	public void endMaintenance(String name, Long taskID, Map dependencyDevicesMap, List devicesList)
	{
		Long moID = getMoID(name);
		if (moID == null)
		{
			OpManagerLogger.printLog(1, "DoMaintenance: no device " + name + " for the downtime schedule " + taskID);
			return;
		}
		long time = System.currentTimeMillis();
		execute("delete from ElementsOnMaintenance where TASKID = ? and ELEMENTID = ?", taskID, moID);
		AvailabilityHandler.getInstance().endMaintenance(moID, time);
		Object[] dependency = (Object[]) dependencyDevicesMap.get(name);
		// A parent counts as down at state 2 or 3, and only when it is not in devicesList. For
		// example, {A, 2} with A absent gives state 3 and a DependentUnavailableStart row, while A
		// present gives 1.
		boolean parentDown = dependency != null && !devicesList.contains(dependency[0]) && (((Integer) dependency[1]).intValue() == 2 || ((Integer) dependency[1]).intValue() == 3);
		if (parentDown)
		{
			execute("insert into DependentUnavailableStart (ELEMENTID, STARTTIME) values (?, ?) on conflict (ELEMENTID) do nothing", moID, Long.valueOf(time));
		}
		// The STATE = 5 guard leaves alone a device whose state was changed after it entered
		// maintenance.
		execute("update ManagedObject set STATE = ? where MOID = ? and STATE = " + MAINTENANCE_STATE, Integer.valueOf(parentDown ? 3 : 1), moID);
		OpManagerLogger.printLog(1, "DoMaintenance: " + name + " is out of maintenance (downtime schedule " + taskID + ")");
	}

	private Long getMoID(String name)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID from ManagedObject where NAME = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "DoMaintenance: cannot find the device " + name, e);
			return null;
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}

	private void execute(String sql, Object first, Object second)
	{
		PreparedStatement ps = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
			ps.setObject(1, first);
			ps.setObject(2, second);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "DoMaintenance: " + sql, e);
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}
}
