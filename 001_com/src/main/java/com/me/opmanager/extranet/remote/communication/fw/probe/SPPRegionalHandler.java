package com.me.opmanager.extranet.remote.communication.fw.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * The sessions of this regional server with its central servers, one per central server host and
 * port.
 */
public class SPPRegionalHandler
{
	private static SPPRegionalHandler handler = null;

	private final Map<String, SPPRegionalSession> sessions = new HashMap<String, SPPRegionalSession>();

	public static synchronized SPPRegionalHandler getInstance()
	{
		if(handler == null)
		{
			handler = new SPPRegionalHandler();
		}
		return handler;
	}

	/** The session with the central server (made on first use). */
	public synchronized SPPRegionalSession getSession(String host, int port)
	{
		String key = host + ":" + port;
		SPPRegionalSession session = sessions.get(key);
		if(session == null)
		{
			session = new SPPRegionalSession(host, port);
			sessions.put(key, session);
		}
		return session;
	}
}
