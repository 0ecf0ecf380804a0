/*
 * Holds a UPS's polled values as strings and plugs them into the property-based storage of
 * OpManagerObject. getProperties adds the eight values to the superclass's properties, and
 * setField reads them back key by key, passing any other key up to the superclass. Both methods
 * use the same key strings, so a value written by one is restored by the other.
 */
package com.adventnet.me.opmanager.topodb;

import java.util.Properties;

/**
 * A UPS in the topology: an OpManagerObject with the UPS's last polled values. A value that is
 * null is not polled (UPSPoller refreshes only the values the UPS answered at discovery).
 */
public class UPSObject extends OpManagerObject
{
	private String linkStatus;
	private String batteryStatus;
	private String batteryHealth;
	private String runtimeRemaining;
	private String lastSelfTestResult;
	private String outputVolts;
	private String outputCurrent;
	private String lastSelfTestDate;

	public String getLinkStatus() { return linkStatus; }
	public void setLinkStatus(String linkStatus) { this.linkStatus = linkStatus; }
	public String getBatteryStatus() { return batteryStatus; }
	public void setBatteryStatus(String batteryStatus) { this.batteryStatus = batteryStatus; }
	public String getBatteryHealth() { return batteryHealth; }
	public void setBatteryHealth(String batteryHealth) { this.batteryHealth = batteryHealth; }
	public String getRuntimeRemaining() { return runtimeRemaining; }
	public void setRuntimeRemaining(String runtimeRemaining) { this.runtimeRemaining = runtimeRemaining; }
	public String getLastSelfTestResult() { return lastSelfTestResult; }
	public void setLastSelfTestResult(String lastSelfTestResult) { this.lastSelfTestResult = lastSelfTestResult; }
	public String getOutputVolts() { return outputVolts; }
	public void setOutputVolts(String outputVolts) { this.outputVolts = outputVolts; }
	public String getOutputCurrent() { return outputCurrent; }
	public void setOutputCurrent(String outputCurrent) { this.outputCurrent = outputCurrent; }
	public String getLastSelfTestDate() { return lastSelfTestDate; }
	public void setLastSelfTestDate(String lastSelfTestDate) { this.lastSelfTestDate = lastSelfTestDate; }

	@Override
	public Properties getProperties()
	{
		// The superclass properties come first and the UPS values are added on top. Each value
		// goes through the same put helper, so how a null value is treated is up to that helper.
		Properties p = super.getProperties();
		put(p, "linkStatus", linkStatus);
		put(p, "batteryStatus", batteryStatus);
		put(p, "batteryHealth", batteryHealth);
		put(p, "runtimeRemaining", runtimeRemaining);
		put(p, "lastSelfTestResult", lastSelfTestResult);
		put(p, "outputVolts", outputVolts);
		put(p, "outputCurrent", outputCurrent);
		put(p, "lastSelfTestDate", lastSelfTestDate);
		return p;
	}

	@Override
	protected boolean setField(String key, String value)
	{
		// Each key here must match the one written in getProperties exactly; if "outputVolts" were
		// renamed in only one place, the value would be lost on the round trip. True means a field
		// of this class took the value.
		switch (key)
		{
			case "linkStatus": linkStatus = value; return true;
			case "batteryStatus": batteryStatus = value; return true;
			case "batteryHealth": batteryHealth = value; return true;
			case "runtimeRemaining": runtimeRemaining = value; return true;
			case "lastSelfTestResult": lastSelfTestResult = value; return true;
			case "outputVolts": outputVolts = value; return true;
			case "outputCurrent": outputCurrent = value; return true;
			case "lastSelfTestDate": lastSelfTestDate = value; return true;
			// Keys this class does not know are passed to the superclass, which decides the result
			// for its own fields.
			default: return super.setField(key, value);
		}
	}
}
