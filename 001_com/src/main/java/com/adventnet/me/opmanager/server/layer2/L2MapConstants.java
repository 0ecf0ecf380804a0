package com.adventnet.me.opmanager.server.layer2;

public class L2MapConstants {

	/**
	 * Layer2 NetworkMap Parameters
	 */
	public static final int MAPHI = 590;		// map hi
	
	public static final int MAPWID = 750;		// map wid
	
	public static final String XX = "latitude";
	
	public static final String YY = "longitude";
	
	public static final String NETWORK_MAPNAME = "TopoMap.netmap"; // network map name
	
	/**
	 * Default data collection interval in hours, used when no map details exist.
	 */
	public static int pollingInterval = 24;   // in hours
	
	public static final int DRAW_SUCCESS = 1;
	
	public static final int NO_SWITCHLINK = 2;
	
	public static final int NO_MAP_DETAILS = 3;

	
}
