/*
 * Holds the per-device attributes of a monitored node on top of SnmpNode and converts them to and
 * from string properties. getProperties writes each attribute under a key named like its field.
 * setField reads the same keys back, parsing numbers and booleans, and hands any other key to the
 * superclass. ipaddrs is the one field neither method handles. Subclasses such as DCObject add
 * their own keys the same way and fall back to this class.
 */
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

import java.util.Properties;
import java.util.Vector;

/**
 * A device monitored by OpManager: the SNMP node of the topology with the device's category, vendor,
 * virtualization and agent details, its hardware size and how it is polled.
 */
public class OpManagerObject extends SnmpNode
{
	protected String category;
	protected String agentType = "";
	protected int debounceCount = 1;
	/**
	 * Name of the device this one depends on; DependencyCheck treats null, blank or the device's
	 * own name as no dependency.
	 */
	protected String dependent = "";
	protected String encoding;
	protected int hardDiskSize;
	protected int ramSize;
	/**
	 * Kept only in memory: neither getProperties nor setField carries it.
	 */
	protected Vector ipaddrs = new Vector();
	protected String OS;
	/**
	 * A string, not a boolean, so setField stores any text verbatim and getProperties writes it
	 * back unchanged.
	 */
	protected String pollUsingIPAddress = "false";
	protected int portNumber;
	/**
	 * vendorID and exchangeVersion are boxed, so they stay null until set; setField parses them
	 * with Long.valueOf and Integer.valueOf.
	 */
	protected Long vendorID;
	protected String virtualType = "";
	protected Integer exchangeVersion;
	protected String uClass;
	protected boolean upDependency;
	protected String domainName;
	protected boolean isIpv6;

	/**
	 * Indexed by status value; indexes 0, 6 and 7 all read Unknown.
	 */
	private static final String[] STATUS_NAMES = {"Unknown", "Critical", "Trouble", "Attention", "Service Down", "Clear", "Unknown", "Unknown"};	//No I18N

	public OpManagerObject()
	{
		// type is inherited from the superclass and starts as Unknown here.
		type = "Unknown";	//No I18N
	}

	/** The name shown for a status (severity) value. */
	public static String getStatusColor(int status)
	{
		// Anything outside 1 to 7 falls back to index 0: status 5 gives Clear, while 0, -1 and 8
		// give Unknown.
		return (status > 0 && status < STATUS_NAMES.length) ? STATUS_NAMES[status] : STATUS_NAMES[0];
	}

	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getAgentType() { return agentType; }
	public void setAgentType(String agentType) { this.agentType = agentType; }
	public int getDebounceCount() { return debounceCount; }
	public void setDebounceCount(int debounceCount) { this.debounceCount = debounceCount; }
	public String getDependent() { return dependent; }
	public void setDependent(String dependent) { this.dependent = dependent; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
	public int getHardDiskSize() { return hardDiskSize; }
	public void setHardDiskSize(int hardDiskSize) { this.hardDiskSize = hardDiskSize; }
	public int getRamSize() { return ramSize; }
	public void setRamSize(int ramSize) { this.ramSize = ramSize; }
	public Vector getIpaddrs() { return ipaddrs; }
	public void setIpaddrs(Vector ipaddrs) { this.ipaddrs = ipaddrs; }
	public String getOS() { return OS; }
	public void setOS(String OS) { this.OS = OS; }
	public String getPollUsingIPAddress() { return pollUsingIPAddress; }
	public void setPollUsingIPAddress(String pollUsingIPAddress) { this.pollUsingIPAddress = pollUsingIPAddress; }
	public int getPortNumber() { return portNumber; }
	public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
	public Long getVendorID() { return vendorID; }
	public void setVendorID(Long vendorID) { this.vendorID = vendorID; }
	public String getVirtualType() { return virtualType; }
	public void setVirtualType(String virtualType) { this.virtualType = virtualType; }
	public Integer getExchangeVersion() { return exchangeVersion; }
	public void setExchangeVersion(Integer exchangeVersion) { this.exchangeVersion = exchangeVersion; }
	public String getUClass() { return uClass; }
	public void setUClass(String uClass) { this.uClass = uClass; }
	public boolean getUpDependency() { return upDependency; }
	public void setUpDependency(boolean upDependency) { this.upDependency = upDependency; }
	public String getDomainName() { return domainName; }
	public void setDomainName(String domainName) { this.domainName = domainName; }
	public boolean getIsIpv6() { return isIpv6; }
	public void setIsIpv6(boolean isIpv6) { this.isIpv6 = isIpv6; }

	@Override
	public Properties getProperties()
	{
		// Object fields go through the put helper and primitives through setProperty with
		// String.valueOf, so the primitive keys are always present; a default debounceCount of 1
		// is written as the string 1.
		Properties p = super.getProperties();
		put(p, "category", category);
		put(p, "agentType", agentType);
		p.setProperty("debounceCount", String.valueOf(debounceCount));
		put(p, "dependent", dependent);
		put(p, "encoding", encoding);
		p.setProperty("hardDiskSize", String.valueOf(hardDiskSize));
		p.setProperty("ramSize", String.valueOf(ramSize));
		put(p, "OS", OS);
		put(p, "pollUsingIPAddress", pollUsingIPAddress);
		p.setProperty("portNumber", String.valueOf(portNumber));
		put(p, "vendorID", vendorID);
		put(p, "virtualType", virtualType);
		put(p, "exchangeVersion", exchangeVersion);
		put(p, "uClass", uClass);
		p.setProperty("upDependency", String.valueOf(upDependency));
		put(p, "domainName", domainName);
		p.setProperty("isIpv6", String.valueOf(isIpv6));
		return p;
	}

	@Override
	protected boolean setField(String key, String value)
	{
		// Returns true when the key belongs to this class. Numeric keys throw
		// NumberFormatException on null or non-numeric text, and the boolean keys turn anything
		// but true, in any case, into false.
		switch (key)
		{
			case "category": category = value; return true;
			case "agentType": agentType = value; return true;
			case "debounceCount": debounceCount = Integer.parseInt(value); return true;
			case "dependent": dependent = value; return true;
			case "encoding": encoding = value; return true;
			case "hardDiskSize": hardDiskSize = Integer.parseInt(value); return true;
			case "ramSize": ramSize = Integer.parseInt(value); return true;
			case "OS": OS = value; return true;
			case "pollUsingIPAddress": pollUsingIPAddress = value; return true;
			case "portNumber": portNumber = Integer.parseInt(value); return true;
			case "vendorID": vendorID = Long.valueOf(value); return true;
			case "virtualType": virtualType = value; return true;
			case "exchangeVersion": exchangeVersion = Integer.valueOf(value); return true;
			case "uClass": uClass = value; return true;
			case "upDependency": upDependency = Boolean.parseBoolean(value); return true;
			case "domainName": domainName = value; return true;
			case "isIpv6": isIpv6 = Boolean.parseBoolean(value); return true;
			// Unknown keys go up the hierarchy, so a subclass's switch ends here and then in
			// SnmpNode.
			default: return super.setField(key, value);
		}
	}
}
