package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A probe (region) in the Central server's topology, type "Region", kept by the probe's name
 * (RegionalServerInfo: STARTID, the probe's ID; LASTUPDATETIME, when the probe last reached the
 * Central server, in milliseconds).
 */
public class RegionalServerInfo extends ManagedObject {

	protected long startID = -1;
	protected long lastUpdateTime = 0;

	public RegionalServerInfo() {
		type = "Region";
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	@Override
	public Properties getProperties() {
		Properties p = super.getProperties();
		p.setProperty("startID", String.valueOf(startID));
		p.setProperty("lastUpdateTime", String.valueOf(lastUpdateTime));
		return p;
	}

	@Override
	protected boolean setField(String key, String value) {
		switch (key) {
			case "startID": startID = Long.parseLong(value); return true;
			case "lastUpdateTime": lastUpdateTime = Long.parseLong(value); return true;
			default: return super.setField(key, value);
		}
	}
}
