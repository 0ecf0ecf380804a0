/*
 * Builds the top datastore disk space usage table. initQueries takes a disk utilization query map
 * from VMMonitorQueryGenerator into the inherited tableDataQueryMap. initTableProps labels five
 * columns: datastore, host, capacity, free space and usage. generateReport passes the request to
 * the inherited generateTopReport.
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
 * Class implementing logic to generate Top DataStore Disk Space usage report
 */
public class TopDiskSpaceUsageReport extends VMReportObject{

	/**
	 * Query builder taken from getInstance at construction of each report object.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance(); 

	public TopDiskSpaceUsageReport(TimeObject timeObject) {
		super(timeObject);
	}

	public TopDiskSpaceUsageReport(TimeObject timeObject, String vhostId) {
		super(timeObject);
		// Kept in the inherited field; the disk utilization query in initQueries does not use it.
		this.vHostId=vhostId;
	}

	public TopDiskSpaceUsageReport() {
		super();
	}

	@Override
	public void initQueries() {
		// Only timeObject and siteID feed this query, so both must be populated first.
		tableDataQueryMap = queryGenerator.getTopHostsByDiskUtilizationQry(timeObject, -1, siteID);
	}

	@Override
	public void initTableProps(IpslaReportTableObject ipslaReportTableObject) {
		ipslaReportTableObject.title 		= NmsUtil.GetString("webclient.vimonitor.reports.vhosttopdisk.title");
		ipslaReportTableObject.subTitle 	= timeObject.subTitle;
		ipslaReportTableObject.columnNames 	= new String [] {NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"), NmsUtil.GetString("webclient.vimonitor.vdatastore.capacity"), NmsUtil.GetString("webclient.vimonitor.vdatastore.free"), NmsUtil.GetString("webclient.vimonitor.devices.overview.Usage")};
		String unit = NmsUtil.GetString("GB");
		ipslaReportTableObject.columnUnits 	= new String [] {"", "", unit, unit, unit};
		// Position i in each of the three arrays is one column; capacity, free space and usage all
		// use the localized GB unit, while the name columns use none.
		ipslaReportTableObject.columnKeys 	= new String []{"DATASTORE_NAME" ,"DISPLAYNAME" ,"CAPACITY_GB","FREESPACE_GB", "DISK_USAGEGB"};
	}
	
	@Override
	public ReportResponse generateReport(ReportParams reportParams) {
		return generateTopReport(reportParams);
	}
	
}
