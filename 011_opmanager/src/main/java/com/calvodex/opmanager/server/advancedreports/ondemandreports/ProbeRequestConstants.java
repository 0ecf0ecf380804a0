package com.calvodex.opmanager.server.advancedreports.ondemandreports;

/**
 * Status codes of a request made to the probes; a request ID is positive, these are negative.
 */
public class ProbeRequestConstants {

	public static final long ALL_PROBES_DOWN = -1L;
	public static final long INTERNAL_ERROR = -2L;
}
