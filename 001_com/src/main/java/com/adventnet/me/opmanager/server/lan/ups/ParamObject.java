package com.adventnet.me.opmanager.server.lan.ups;

import java.util.HashMap;

/**
 * One UPS monitor of a device type (ups_monitors.xml): its OID and, for monitors with states, each
 * raw value the device answers with mapped to its display text and severity.
 */
public class ParamObject
{
	private String name;
	private String oid;
	/** Raw value -> {"displayName", "severity"}. */
	private HashMap monitorProps = new HashMap();

	public ParamObject(String name, String oid)
	{
		this.name = name;
		this.oid = oid;
	}

	public String getName() { return name; }
	public String getOID() { return oid; }
	public HashMap getMonitorProps() { return monitorProps; }
}
