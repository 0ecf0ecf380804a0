package com.adventnet.me.opmanager.wireless.discovery;

import java.util.HashMap;

/**
 * The values polled for one instance (an SSID, a client or a rogue AP), keyed by the column they
 * are stored in.
 */
public class WLCDiscoverdData extends HashMap<String, String> {

	private String instance;

	public WLCDiscoverdData(String instance) {
		this.instance = instance;
	}

	public String getInstance() {
		return instance;
	}
}
