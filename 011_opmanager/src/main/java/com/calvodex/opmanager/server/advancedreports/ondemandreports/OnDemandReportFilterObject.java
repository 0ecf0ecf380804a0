package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import java.io.Serializable;

/**
 * A filter of an on-demand report request, sent to the probes with the request.
 */
public class OnDemandReportFilterObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
