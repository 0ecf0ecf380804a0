package com.adventnet.me.opmanager.server.wineventlog;

/**
 * A buffer of collected Windows event-log entries: entries are stored as they arrive and read back
 * in order once reading is started.
 */
public interface EventLogBuffer
{
	void storeEvent(String event);

	void initiateReading();

	boolean hasMoreEvents();

	String nextEvent();
}
