package com.calvodex.opmanager.server.wlan;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

/**
 * A wireless access point in the topology (APObject): a device with the place it stands at on the map.
 */
public class APObject extends OpManagerObject
{
	protected String longitude;
	protected String latitude;

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	@Override
	public Properties getProperties()
	{
		Properties p = super.getProperties();
		put(p, "longitude", longitude);
		put(p, "latitude", latitude);
		return p;
	}

	@Override
	protected boolean setField(String key, String value)
	{
		switch (key)
		{
			case "longitude": longitude = value; return true;
			case "latitude": latitude = value; return true;
			default: return super.setField(key, value);
		}
	}
}
