package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Data collection of the interfaces: with UNMANAGE_IDLE_INTERFACE set, the idle interfaces (admin
 * status up, operational status down: nothing connected) stop being monitored.
 */
public class IntfDataPollHandler
{
	private static IntfDataPollHandler handler = null;

	public static synchronized IntfDataPollHandler getInstance()
	{
		if (handler == null)
		{
			handler = new IntfDataPollHandler();
		}
		return handler;
	}

	public void unManagedIdleInterfaces()
	{
		try
		{
			int count = ConnectionPool.getInstance().getConnection().createStatement().executeUpdate("update ManagedObject set MANAGED=false where MANAGED=true and NAME in (select NAME from SnmpInterface where IFADMINSTATUS=1 and IFOPERSTATUS=2)");
			OpManagerLogger.printLog(1, "IntfDataPollHandler: " + count + " idle interfaces unmanaged");
		}
		catch (Exception e)
		{
			OpManagerLogger.printErr(1, "IntfDataPollHandler: cannot unmanage the idle interfaces", e);
		}
	}
}
