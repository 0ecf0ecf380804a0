package com.me.opmanager.extranet.remote.operations.server.noc;

import com.calvodex.server.websocket.NSInitializer;

/**
 * The Central server's role (serverRole of the interfaces list): starts its side of the link with
 * its probes, the session of this server with its notification server. The probes' data comes in
 * through SPPNOCHandler.
 */
public class InitializeCentral
{
	private static InitializeCentral instance = null;

	private InitializeCentral()
	{
		Thread thread = new Thread(() -> NSInitializer.getInstance().initializeNotificationServer(), "NotificationServerSession");	//No I18N
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized InitializeCentral getInstance()
	{
		if(instance == null)
		{
			instance = new InitializeCentral();
		}
		return instance;
	}
}
