/*
 * Holds a syslog filter's port and source IP as plain strings that are set and read through
 * accessors, with no validation.
 */
package com.adventnet.me.opmanager.server.syslog;

public class SysLogFilterObj {

	String port = null;
	String sourceIp = null;
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public void setSourceIP(String sourceIp) {
		this.sourceIp = sourceIp;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getSourceIP() {
		return sourceIp;
	}
	
}
