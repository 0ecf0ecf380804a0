package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.nms.netwatch.DiscoveryAPI;

/**
 * Runs the automatic discovery of the local network on a thread of its own: prepares the state
 * directory and the device type patterns, then the Windows or the Linux scan of the server's host.
 */
public class AutoDiscoveryScheduler extends Thread
{
	private AutoDiscovery autoDiscovery = null;

	public AutoDiscoveryScheduler(AutoDiscovery autoDiscovery)
	{
		super("AutoDiscoveryScheduler");
		this.autoDiscovery = autoDiscovery;
	}

	public void run()
	{
		try
		{
			autoDiscovery.makeDirectory();
			autoDiscovery.parseDeviceTypeXMLfile();
			if(System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
			{
				autoDiscovery.performAutoDiscoveryForWindows();
			}
			else
			{
				autoDiscovery.performAutoDiscoveryForLinux();
			}
		}
		catch(Exception e)
		{
			DiscoveryAPI.println(1, "Automatic Discovery--> failed: " + e);
			e.printStackTrace();
		}
	}
}
