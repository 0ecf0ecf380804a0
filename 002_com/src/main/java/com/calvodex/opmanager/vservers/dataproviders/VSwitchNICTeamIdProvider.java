/*
 * Supplies the pairs of VSwitch id and NIC team id, read from the VSwitch table in NIC team id
 * order. When a new NIC team id is needed, it takes it from VNICTeamIdProvider's getNewId rather
 * than making one itself. The single shared instance is built lazily: init runs, then fillDataMap.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

public class VSwitchNICTeamIdProvider extends DefaultIdProvider {

	private static VSwitchNICTeamIdProvider singletonInstance = null;

	@Override
	public String getQuery() {
		String query = "select VSWITCH_ID,VNICTEAM_ID from VSwitch order by VNICTEAM_ID";
		return query;
	}

	/**
	 * Because the method is synchronized, a second caller waits until init and fillDataMap have
	 * finished before it gets the instance.
	 */
	public static  synchronized DefaultIdProvider getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new VSwitchNICTeamIdProvider();
			singletonInstance.init();
			singletonInstance.fillDataMap();
		}
		return singletonInstance;
	}
	
	@Override
	protected long generateNewId(Map criteriaMap)
	{
		// Stays -1 if the delegated call throws; the failure is logged, not rethrown.
		long newId = -1;  
		try
		{ 
			newId = VNICTeamIdProvider.getInstance().getNewId(criteriaMap);
		} 
		catch (Exception ex) 
		{
			OpManagerLogger.printErr(1, "[vimonitor.error] could not create new nic team id : prop : " + criteriaMap, ex);
		}
		return newId;
	}	
	
}
