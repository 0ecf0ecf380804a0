package com.calvodex.opmanager.server.layer2;

/**
 * A device the layer-2 discovery polls: its address, the SNMP credential that answered, the level
 * of the walk it was found at and what it turned out to be (17 router, 18 switch, 19 other).
 */
public class Layer2SnmpDevice {

	private long mapId;
	private String targetHost;
	private int version;
	private String community;
	private int port = 161;
	private int timeout = 5;
	private int retries = 0;
	private String sysName;
	private String error;
	private int type = -1;
	private int pollingLevel;

	public Layer2SnmpDevice(long mapId, String targetHost) {
		this.mapId = mapId;
		this.targetHost = targetHost;
	}

	public long getMapId() { return mapId; }
	public String getTargetHost() { return targetHost; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public String getCommunity() { return community; }
	public void setCommunity(String community) { this.community = community; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getRetries() { return retries; }
	public void setRetries(int retries) { this.retries = retries; }
	public String getSysName() { return sysName; }
	public void setSysName(String sysName) { this.sysName = sysName; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getPollingLevel() { return pollingLevel; }
	public void setPollingLevel(int pollingLevel) { this.pollingLevel = pollingLevel; }
}
