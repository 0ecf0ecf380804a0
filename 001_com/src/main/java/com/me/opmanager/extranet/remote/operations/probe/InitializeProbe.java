package com.me.opmanager.extranet.remote.operations.probe;

import com.adventnet.nms.extranet.comm.SPPCommClient;
import com.calvodex.server.websocket.NCInitializer;

/**
 * The probe's server role (serverRole of the interfaces list): starts this probe's side of its
 * link with the Central server, the data exchange with the Central's modules and the notification
 * client.
 */
public class InitializeProbe
{
	private static InitializeProbe instance = null;

	private InitializeProbe()
	{
		start(new SPPCommClient(), "SPPCommClient");	//No I18N
		start(() -> NCInitializer.getInstance().initializeNotificationClient(), "NotificationClient");	//No I18N
	}

	public static synchronized InitializeProbe getInstance()
	{
		if(instance == null)
		{
			instance = new InitializeProbe();
		}
		return instance;
	}

	static void start(Runnable task, String name)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}
