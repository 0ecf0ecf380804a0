package com.adventnet.me.opmanager.server.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The devices the status poll found down, and those shown unavailable because a device they depend
 * on is down; a device leaves the set when it is found up again.
 */
public class DownDevices
{
	private static DownDevices downDevices = null;
	private Set<String> down = Collections.synchronizedSet(new HashSet<String>());
	private Set<String> dependentUnavailable = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized DownDevices getInstance()
	{
		if(downDevices == null)
		{
			downDevices = new DownDevices();
		}
		return downDevices;
	}

	public void addDown(String deviceName)
	{
		if(deviceName != null)
		{
			down.add(deviceName);
		}
	}

	public void removeDown(String deviceName)
	{
		down.remove(deviceName);
	}

	public boolean isDown(String deviceName)
	{
		return deviceName != null && down.contains(deviceName);
	}

	public void removeDependentUnavailable(String deviceName)
	{
		dependentUnavailable.remove(deviceName);
	}
}
