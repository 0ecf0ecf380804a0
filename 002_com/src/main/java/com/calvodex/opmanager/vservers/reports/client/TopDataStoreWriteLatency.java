/*
 * Builds the top datastore write latency table in the same way as the read latency report,
 * differing only in the query method, the title key and the column keys. initQueries fills the
 * inherited tableDataQueryMap, initTableProps sets the table layout, and generateReport passes the
 * request to the inherited generateTopReport.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

/**
 * Class implementing logic to generate Top DataStore Write Latency report
 */
public class TopDataStoreWriteLatency extends VMReportObject{

	/**
	 * Query builder fetched through getInstance when the object is constructed.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance(); 

	public TopDataStoreWriteLatency(TimeObject timeObject) {
		super(timeObject);
	}

	public TopDataStoreWriteLatency(TimeObject timeObject, String vhostId) {
		super(timeObject);
		// Saved in the inherited vHostId; the write latency query below is built without it.
		this.vHostId=vhostId;
	}

	public TopDataStoreWriteLatency() {
		super();
	}

	@Override
	public void initQueries() {
		// Depends on the inherited timeObject and siteID already holding the report's time window
		// and site.
		tableDataQueryMap = queryGenerator.getTopDataStoreWriteLatency(timeObject, -1, siteID);
	}

	@Override
	public void initTableProps(IpslaReportTableObject ipslaReportTableObject) {
		ipslaReportTableObject.title 		= NmsUtil.GetString("webclient.vimonitor.reports.vhosttopdatastorewritelatency.title");
		ipslaReportTableObject.subTitle 	= timeObject.subTitle;
		ipslaReportTableObject.columnNames 	= new String [] {NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String unit = NmsUtil.GetString("ms");
		ipslaReportTableObject.columnUnits 	= new String [] {"", "", unit, unit, unit};
		// Entry i of columnNames, columnUnits and columnKeys describes the same column, so the
		// three arrays must stay the same length and order; the datastore and host columns get an
		// empty unit.
		ipslaReportTableObject.columnKeys 	= new String []{"DATASTORE_NAME","DISPLAYNAME","MIN_WRITE_LATENCY","MAX_WRITE_LATENCY","AVG_WRITE_LATENCY"};
	}
	
	@Override
	public ReportResponse generateReport(ReportParams reportParams) {
		return generateTopReport(reportParams);
	}
}
