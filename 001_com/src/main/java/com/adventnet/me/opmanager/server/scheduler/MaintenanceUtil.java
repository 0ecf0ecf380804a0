package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Downtime (maintenance) schedules: the devices' dependencies (OpManagerObject.DEPENDENT, the
 * device a device is reached through) and the report of a schedule's run.
 */
public class MaintenanceUtil
{
	private static MaintenanceUtil util = null;

	public static synchronized MaintenanceUtil getInstance()
	{
		if (util == null)
		{
			util = new MaintenanceUtil();
		}
		return util;
	}

	/**
	 * Each device that depends on another: device name -> {the device it depends on, that
	 * device's state (ManagedObject.STATE)}.
	 */
	public static Map getDependencyWithSeverityMap()
	{
		Map<String, Object[]> dependencyMap = new HashMap<String, Object[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select opm.NAME, opm.DEPENDENT, mo.STATE from OpManagerObject opm left join ManagedObject mo on mo.NAME = opm.DEPENDENT where opm.DEPENDENT is not null and opm.DEPENDENT != ''");
			rs = ps.executeQuery();
			while (rs.next())
			{
				dependencyMap.put(rs.getString(1), new Object[]{rs.getString(2), Integer.valueOf(rs.getInt(3))});
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "MaintenanceUtil: cannot read the device dependencies", e);
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return dependencyMap;
	}

	/** The devices of the list whose chain of dependencies leads back to themselves. */
	public static List getDevicesInLoop(Vector devices)
	{
		Map dependencyMap = getDependencyWithSeverityMap();
		List<String> devicesInLoop = new ArrayList<String>();
		for (Object device : devices)
		{
			List<String> seen = new ArrayList<String>();
			Object[] dependency = (Object[]) dependencyMap.get(device);
			while (dependency != null && !seen.contains(dependency[0]))
			{
				seen.add((String) dependency[0]);
				dependency = (Object[]) dependencyMap.get(dependency[0]);
			}
			if (seen.contains(device))
			{
				devicesInLoop.add((String) device);
			}
		}
		return devicesInLoop;
	}

	/** The report of a schedule's run: the message is logged with the schedule's name. */
	public void getMaintenaceReport(String scheduleName, String message) throws Exception
	{
		OpManagerLogger.printLog(1, "MaintenanceUtil: " + scheduleName + ": " + message);
	}
}
