/*
 * Builds the top datastore read latency table as a VMReportObject subclass. initQueries stores one
 * query map from VMMonitorQueryGenerator in the inherited tableDataQueryMap, initTableProps
 * describes a five-column table, and generateReport delegates to the inherited generateTopReport.
 * The inherited timeObject and siteID fields scope the query.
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
 * Class implementing logic to generate Top DataStore Read Latency report
 */
public class TopDataStoreReadLatency extends VMReportObject{

	/**
	 * Query builder obtained through getInstance each time an instance is created.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance(); 

	public TopDataStoreReadLatency(TimeObject timeObject) {
		super(timeObject);
	}

	public TopDataStoreReadLatency(TimeObject timeObject, String vhostId) {
		super(timeObject);
		// The host id is stored in the inherited field, but initQueries here does not read it.
		this.vHostId=vhostId;
	}


	public TopDataStoreReadLatency() {
		super();
	}

	@Override
	public void initQueries() {
		// This reads timeObject and siteID, so both inherited fields must be set before the call.
		tableDataQueryMap = queryGenerator.getTopDataStoreReadLatency(timeObject, -1, siteID);
	}

	@Override
	public void initTableProps(IpslaReportTableObject ipslaReportTableObject) {
		ipslaReportTableObject.title 		= NmsUtil.GetString("webclient.vimonitor.reports.vhosttopdatastorereadlatency.title");
		ipslaReportTableObject.subTitle 	= timeObject.subTitle;
		ipslaReportTableObject.columnNames 	= new String [] {NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String unit = NmsUtil.GetString("ms");
		ipslaReportTableObject.columnUnits 	= new String [] {"", "", unit, unit, unit};
		// Names, units and keys are parallel five-entry arrays in one column order, so adding or
		// moving a column means changing all three; only the three latency columns carry the ms
		// unit.
		ipslaReportTableObject.columnKeys 	= new String []{"DATASTORE_NAME","DISPLAYNAME","MIN_READ_LATENCY","MAX_READ_LATENCY","AVG_READ_LATENCY"};
	}
	
	@Override
	public ReportResponse generateReport(ReportParams reportParams) {
		return generateTopReport(reportParams);
	}
}
