/*
 * Static constants shared by callers: integer codes for device, location, protocol and VM
 * categories, binary byte-size multipliers, and a virtual device type string.
 */
package com.adventnet.me.opmanager.server.util;

public class OpManagerConstants{ 
	
	public static final int WINDOWS_DEVICES = 1;
	public static final int UNIX_DEVICES = 2;
	public static final int NETWORKING_DEVICES = 3;
	public static final int ALL_DEVICES = 4;
	public static final int NON_NETWORKING_DEVICES = 5;
	public static final int LAYER2_DEVICES = 6;
	public static final int ALL_RACKS = 7;
	public static final int ALL_FLOORS = 8;
	public static final int ALL_DATACENTERS = 9;
   	public static final int VIRTUAL_DEVICES = 11;
	public static final int VMWARE_AGENTS = 12;
	public static final int SNMP_PROTOCOL = 13;
	public static final int  HYPERV_VM = 14;
	/**
	 * Powers of 1024: one, two and three times, for kilobytes, megabytes and gigabytes.
	 */
	public static final long KILOBYTES = 1024L;
	public static final long MEGABYTES = 1048576L;
	public static final long GIGABYTES = 1073741824L;
	public static final String OPM_VIRTUALTYPE="OPM-DEVICE";
}
