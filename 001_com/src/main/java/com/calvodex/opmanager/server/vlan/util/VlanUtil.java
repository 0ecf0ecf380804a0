package com.calvodex.opmanager.server.vlan.util;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;

/**
 * Look-ups of the managed devices that VLAN ports and addresses belong to.
 */
public class VlanUtil {

	private static VlanUtil vlanUtil = null;

	public static synchronized VlanUtil getInstance() {
		if (vlanUtil == null) {
			vlanUtil = new VlanUtil();
		}
		return vlanUtil;
	}

	/** The name of the managed device with this IP address (or name), or null. */
	public String getMOName(String ipAddress) {
		return DiscoveryUtil.getMOName(ipAddress);
	}
}
