package com.adventnet.me.opmanager.server.api;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The browser push sessions (websocket session id to session) that watch the queries the server
 * runs; the push endpoint adds a session when it opens and removes it when it closes.
 */
public class QuerySniffer
{
	public static final ConcurrentHashMap CLIENTSMAP = new ConcurrentHashMap();
}
