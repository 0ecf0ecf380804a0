/*
 * Builds a table that maps VMs to hosts, datastores and LUNs, and runs its own SQL in
 * generateReport instead of using the inherited query maps. generateReport fills the shared
 * response with localised headers and the rows of a query that may be filtered by site. It also
 * stores a second copy of the same rows under tableViewData and adds flags for the page.
 * initTableProps supplies the same four column headings for table rendering.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.vservers.reports.VMReportObject;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VMDatastoreMappingReport extends VMReportObject {

	/**
	 * Created once per report object, so each generateReport call overwrites its fields and
	 * returns this same instance.
	 */
	ReportResponse toRet = new ReportResponse();
	private String[] localisedColumnNames = { NmsUtil.GetString("webclient.vimonitor.reports.vmname"),
			NmsUtil.GetString("webclient.vimonitor.reports.hostname"),
			NmsUtil.GetString("webclient.vimonitor.reports.datastorename"),
			NmsUtil.GetString("webclient.vimonitor.reports.lunname"), };
	/**
	 * Static, so one value is shared by every instance. generateReport sets it from the request's
	 * customerId before it builds the query.
	 */
	static Long tempSiteID = null;

	/**
	 * Left empty because generateReport composes and runs its SQL directly.
	 */
	@Override
	public void initQueries() {

	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = "VM Datastore Mapping Report";
		tableObj.subTitle = timeObject.subTitle;
		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.vimonitor.reports.vmname"),
				NmsUtil.GetString("webclient.vimonitor.reports.hostname"),
				NmsUtil.GetString("webclient.vimonitor.reports.datastorename"),
				NmsUtil.GetString("webclient.vimonitor.reports.lunname"), };

	}

	@Override
	public ReportResponse generateReport(ReportParams rp) {
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;

		try {
			toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
			toRet.additionalRespData = new HashMap<>();
			tempSiteID = rp.customerId;
			String appendQuery = "";
			// A null or zero customer id means no site filter. The clause carries spaces on both
			// sides so it joins the base query and the order-by text.
			if ((tempSiteID != null) && (tempSiteID != 0)) {
				appendQuery = " WHERE ManagedObject.SITEID=? ";
			}
			String tableQuery = VMMonitorDBUtil.qryToGetVMsDatastoreLUNMapping + appendQuery
					+ "order by DATASTORE_NAME";
			stmt = ConnectionPool.getInstance().getPreparedStatement(tableQuery);
			stmt1 = ConnectionPool.getInstance().getPreparedStatement(tableQuery);
			// The parameter is bound under the same test that added the placeholder, so index 1
			// exists only when the WHERE clause was appended.
			if ((tempSiteID != null) && (tempSiteID != 0)) {
				stmt.setLong(1, tempSiteID);
				stmt1.setLong(1, tempSiteID);
			}
			// Both statements hold the identical query: one feeds reportData and the other feeds
			// the tableViewData entry.
			toRet.reportData = ReportUtil.getResult(stmt);
			toRet.additionalRespData.put("tableViewData", IPSLADBUtil.executeQueryAsPreparedStmt(stmt1));
			toRet.additionalRespData.put("moduleName", "VMware");
			// Any server role other than 1 adds the hideEditReport flag.
			if (NmsUtil.getServerRole() != 1) {
				toRet.additionalRespData.put("hideEditReport", "true");
			}
			toRet.additionalRespData.put("vmDatastoreMapping", "true");
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,
					"[vimonitor exception] :: Error while generating VMDatastoreMapping Report...", ex);
		} finally {
			// Set in finally so the page definition is present even when the query fails.
			toRet.pageDef = "vmDatastoreMapping";

		}
		return toRet;

	}

	/**
	 * Reports success without copying anything.
	 */
	@Override
	public boolean copyAs(Object copyFrom, Object copyTo, DataObject dObj) {
		return true;
	}
}
