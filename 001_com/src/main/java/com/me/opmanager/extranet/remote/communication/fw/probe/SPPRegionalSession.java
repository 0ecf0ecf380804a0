package com.me.opmanager.extranet.remote.communication.fw.probe;

/**
 * State of this regional server's session with its central server: isUpgradeFailed is set when the
 * upgrade pushed by the central server failed, and then changes (POST API calls) are refused.
 */
public class SPPRegionalSession {

	public static boolean isUpgradeFailed = false;

	private final String host;
	private final int port;
	private boolean failover = false;

	public SPPRegionalSession()
	{
		this(null, 0);
	}

	public SPPRegionalSession(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Whether the session switches over to the standby central server when the central server is lost. */
	public synchronized void setFailoverFlag(boolean failover)
	{
		this.failover = failover;
	}

	public synchronized boolean getFailoverFlag()
	{
		return failover;
	}
}
