package com.adventnet.me.opmanager.server.discovery;

import java.io.File;
import java.util.concurrent.Callable;

import com.adventnet.nms.netwatch.DiscoveryAPI;

/**
 * Runs the nmap scan of the local /24 network around the address; true when nmap wrote its XML
 * output (AutoDiscovery.nmapXmlPath), which the caller parses next.
 */
public class NmapScanner implements Callable<Object>
{
	private String ipAddress = null;

	public NmapScanner(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public Object call()
	{
		AutoDiscovery autoDiscovery = new AutoDiscovery();
		File xmlFile = new File(autoDiscovery.nmapXmlPath);
		xmlFile.getParentFile().mkdirs();
		if(xmlFile.exists())
		{
			xmlFile.delete();
		}
		autoDiscovery.performNMapForLocalNetwork(ipAddress);
		DiscoveryAPI.println("Automatic Discovery--> NMap scan of " + ipAddress + " done, output present: " + xmlFile.exists());
		return Boolean.valueOf(xmlFile.exists());
	}
}
