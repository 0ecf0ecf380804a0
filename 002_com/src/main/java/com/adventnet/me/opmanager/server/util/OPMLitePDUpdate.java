package com.adventnet.me.opmanager.server.util;

/**
 * Data-poll thread settings of the Lite edition: the scheduler whose thread count (set in the server
 * parameters) sizes the database connections, and the count used when none is set.
 */
public class OPMLitePDUpdate
{
	public static final String lite_dataPoll = "lite_dataPoll";	//No I18N
	public static final int default_lite_dataPoll = 40;
}
