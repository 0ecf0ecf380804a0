package com.adventnet.me.opmanager.wireless.meraki.restapi;

/**
 * The Meraki dashboard API calls (GET), by the path under the API's base URL; {name} blocks are
 * filled from the call's URL block parameters.
 */
public enum MerakiAPINames {

	FETCH_ORGANIZATION("/organizations/{orgId}"),
	FETCH_ORG_NETWORKS("/organizations/{orgId}/networks"),
	FETCH_ORG_DEVICES("/organizations/{orgId}/devices"),
	FETCH_DEVICE_DETAILS("/devices/{serialNumber}"),
	FETCH_MS_PORTS("/devices/{serialNumber}/switch/ports"),
	FETCH_DEVICE_CLIENTS("/devices/{serialNumber}/clients");

	private final String path;

	MerakiAPINames(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
