/*
 * Holds one link as two endpoints (a parent and a next-hop name each) plus an interface name;
 * from, to and the next hops map onto the parent and name fields.
 */
package com.adventnet.me.opmanager.server.layer2;

public class FromToItem
{
		public String fromName;
		public String toName;
		public String fromParent;
		public String toParent;
		public String ifName;
	
		public FromToItem(String from, String fromNextHop, String to, String toNextHop, String iface) {
			fromParent = from;
			fromName = fromNextHop;
			toParent = to;
			toName = toNextHop;
			ifName = iface;
		}
}
