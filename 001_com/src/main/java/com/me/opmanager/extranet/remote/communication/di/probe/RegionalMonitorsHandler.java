package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

/**
 * Sends the monitoring data of this regional server to the module of the central server that
 * takes it.
 */
public class RegionalMonitorsHandler
{
	private static RegionalMonitorsHandler handler = null;

	public static synchronized RegionalMonitorsHandler getInstance()
	{
		if(handler == null)
		{
			handler = new RegionalMonitorsHandler();
		}
		return handler;
	}

	public boolean sendData(DataObject dataObject, int moduleID, int priority)
	{
		return NOCServerCommAPI.getInstance().sendData(dataObject, moduleID, priority);
	}
}
