package com.adventnet.me.opmanager.server.discovery;

import java.util.concurrent.Callable;

import com.adventnet.nms.netwatch.DiscoveryAPI;

/**
 * Reads the computers of the Active Directory domain from its domain controller into
 * AutoDiscovery.adDeviceMap; true when the lookup has run.
 */
public class ADScanner implements Callable<Object>
{
	private String domainName = null;
	private String domainController = null;

	public ADScanner(String domainName, String domainController)
	{
		this.domainName = domainName;
		this.domainController = domainController;
	}

	public Object call()
	{
		DiscoveryAPI.println("Automatic Discovery--> AD scan of " + domainName + " through " + domainController);
		new AutoDiscovery().getDevicesFromAD(domainName, domainController);
		return Boolean.TRUE;
	}
}
