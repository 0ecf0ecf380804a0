package com.adventnet.me.opmanager.server.wineventlog;

/**
 * A device whose Windows event logs are polled: its name and DNS name, the credentials, the poll
 * period (seconds) and the time it was last polled.
 */
public class DeviceDetails
{
	private String deviceName;
	private String dnsName;
	private String userName;
	private String password;
	private Integer period;
	private Long lastPolledTime;

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDNSName() { return dnsName; }
	public void setDNSName(String dnsName) { this.dnsName = dnsName; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public Integer getPeriod() { return period; }
	public void setPeriod(Integer period) { this.period = period; }
	public Long getLastPolledTime() { return lastPolledTime; }
	public void setLastPolledTime(Long lastPolledTime) { this.lastPolledTime = lastPolledTime; }
}
