/*
 * Public-field holder for a principal, its roles, a ticket string, an IP address and properties;
 * toString prints every field.
 */
package com.adventnet.me.eventlog;

import java.util.Properties;

public class Ticket {

	public String principal = null;
	public String roles = "";
	public String ticket;
	public String ipaddress;
	public Properties properties;

	public String toString() {
		return "Principal = " + principal + "\n" +
			   "\tRoles = " + roles + "\n" + "\tticket = " + ticket + "IPaddress:" + ipaddress + " Properties : " + properties;
	}
}
