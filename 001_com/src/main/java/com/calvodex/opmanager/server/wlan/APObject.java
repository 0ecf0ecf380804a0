/*
 * Holds an access point's map position and hardware details on top of OpManagerObject, and
 * converts them to and from a Properties form. getProperties adds each field under its own key to
 * the parent's properties. setField takes those same thirteen keys back into the fields and hands
 * any other key to the parent. A key added to one of the two methods needs the same spelling in
 * the other, or the value will not survive the round trip.
 */
package com.calvodex.opmanager.server.wlan;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

/**
 * A wireless access point in the topology (APObject): a device with the place it stands at on the map.
 */
public class APObject extends OpManagerObject
{
	/**
	 * Longitude, latitude and altitude are kept as text and passed through as given, with no
	 * parsing in setField.
	 */
	protected String longitude;
	protected String latitude;
	protected Long parentMoID;
	protected String macAddress;
	protected String groupName;
	protected String model;
	protected String serialNumber;
	protected String location;
	protected Integer building;
	protected Integer floor;
	protected Integer apLoc;
	protected Integer numberOfRadios;
	protected String altitude;

	/** The controller the access point belongs to. */
	public void setParentMoID(Long parentMoID) { this.parentMoID = parentMoID; }
	public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public void setModel(String model) { this.model = model; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public void setLocation(String location) { this.location = location; }
	public void setbuilding(Integer building) { this.building = building; }
	public void setFloor(Integer floor) { this.floor = floor; }
	public void setAPLoc(Integer apLoc) { this.apLoc = apLoc; }
	public void setNumberOfRadios(Integer numberOfRadios) { this.numberOfRadios = numberOfRadios; }
	public void setAltitude(String altitude) { this.altitude = altitude; }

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
		// Starts from the parent's properties, so the access point's keys are added alongside the
		// common ones in one object.
		Properties p = super.getProperties();
		put(p, "longitude", longitude);
		put(p, "latitude", latitude);
		put(p, "parentMoID", parentMoID);
		put(p, "macAddress", macAddress);
		put(p, "groupName", groupName);
		put(p, "model", model);
		put(p, "serialNumber", serialNumber);
		put(p, "location", location);
		put(p, "building", building);
		put(p, "floor", floor);
		put(p, "apLoc", apLoc);
		put(p, "numberOfRadios", numberOfRadios);
		put(p, "altitude", altitude);
		return p;
	}

	/**
	 * Returns true as soon as the key matches one of this class's fields; otherwise the parent's
	 * answer is returned.
	 */
	@Override
	protected boolean setField(String key, String value)
	{
		switch (key)
		{
			case "longitude": longitude = value; return true;
			case "latitude": latitude = value; return true;
			// parentMoID, building, floor, apLoc and numberOfRadios are parsed from text. A value
			// such as "12a", or null, throws NumberFormatException out of setField instead of
			// returning false.
			case "parentMoID": parentMoID = Long.valueOf(value); return true;
			case "macAddress": macAddress = value; return true;
			case "groupName": groupName = value; return true;
			case "model": model = value; return true;
			case "serialNumber": serialNumber = value; return true;
			case "location": location = value; return true;
			case "building": building = Integer.valueOf(value); return true;
			case "floor": floor = Integer.valueOf(value); return true;
			case "apLoc": apLoc = Integer.valueOf(value); return true;
			case "numberOfRadios": numberOfRadios = Integer.valueOf(value); return true;
			case "altitude": altitude = value; return true;
			// Keys this class doesn't know fall through to the parent, whose result tells the
			// caller whether any field took the value.
			default: return super.setField(key, value);
		}
	}
}
