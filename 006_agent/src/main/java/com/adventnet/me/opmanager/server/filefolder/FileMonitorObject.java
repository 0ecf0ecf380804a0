/*
 * Mutable holder for one file monitor; FileMonitorDBUtil.getAllFileMonitorsForDevice fills every
 * field except lastPolledTime and keys its map by getFileMonitorID.
 */
package com.adventnet.me.opmanager.server.filefolder;

/**
 * A file monitor of a device: the file watched, how often, and when it was last polled.
 */
public class FileMonitorObject {

	private long fileMonitorID;
	private String monitorName;
	private String filePath;
	/**
	 * Set from the queried device rather than a column, so a monitor shared by devices yields one
	 * object per device.
	 */
	private long deviceID;
	private int pollInterval;
	/**
	 * Stays zero until a caller sets it; the database read never fills it.
	 */
	private long lastPolledTime;

	public long getFileMonitorID() {
		return fileMonitorID;
	}

	public void setFileMonitorID(long fileMonitorID) {
		this.fileMonitorID = fileMonitorID;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	/**
	 * Minutes between polls.
	 */
	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public long getLastPolledTime() {
		return lastPolledTime;
	}

	public void setLastPolledTime(long lastPolledTime) {
		this.lastPolledTime = lastPolledTime;
	}
}
