package com.adventnet.me.opmanager.server;

/**
 * A server part (scheduler, poller) that cannot be set up, e.g. because one of that name already
 * exists.
 */
public class BadInitializeException extends Exception
{
	public BadInitializeException()
	{
		super();
	}

	public BadInitializeException(String message)
	{
		super(message);
	}
}
