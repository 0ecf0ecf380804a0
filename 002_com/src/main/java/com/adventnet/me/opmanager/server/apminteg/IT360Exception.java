package com.adventnet.me.opmanager.server.apminteg;

/**
 * A device's details that could not be handed to the application-monitoring side (its category
 * change, request 401); the message names the device.
 */
public class IT360Exception extends Exception
{
	public IT360Exception(String message)
	{
		super(message);
	}
}
