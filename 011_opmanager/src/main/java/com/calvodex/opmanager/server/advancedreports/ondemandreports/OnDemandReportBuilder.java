package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import java.io.Serializable;

/**
 * An on-demand report request sent by the Central server to its probes (module 28).
 */
public class OnDemandReportBuilder implements Serializable {

	private static final long serialVersionUID = 1L;
}
