package com.me.opmanager.server.cache;

/**
 * An alarm as the Central server knows it: its ID, entity, source device and the probe the device
 * belongs to.
 */
public class AlarmCache {

	private final long alarmID;
	private final String entity;
	private final String source;
	private final long probeID;

	public AlarmCache(long alarmID, String entity, String source, long probeID) {
		this.alarmID = alarmID;
		this.entity = entity;
		this.source = source;
		this.probeID = probeID;
	}

	public long getAlarmID() {
		return alarmID;
	}

	public String getEntity() {
		return entity;
	}

	public String getSource() {
		return source;
	}

	public long getProbeID() {
		return probeID;
	}
}
