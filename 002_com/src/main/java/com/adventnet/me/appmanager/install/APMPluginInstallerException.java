package com.adventnet.me.appmanager.install;

/**
 * A silent plugin installation that cannot be started, with the error code sent back to the client.
 */
public class APMPluginInstallerException extends Exception
{
	private int errorCode;

	public APMPluginInstallerException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
