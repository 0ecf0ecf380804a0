/*
 * Builds a dashboard widget and three fixed reports from virtual-device performance statistics.
 * For the widget, generateWidget returns a cached response when one exists for the report ID.
 * Otherwise getData builds one SQL statement: an inner min/max/average per device for the chosen
 * graph, repeated for every statistics table in the time range and joined with UNION ALL, inside
 * an outer query that aggregates again and applies a database-specific order and limit. The widget
 * settings live as key/value rows in AddnlReportParams. saveEdit writes these rows from the
 * request, showEdit copies them back into the request, and getAddnlReportValues reads them into
 * the response. generateReport serves one of three fixed mapping reports chosen by report name.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Acts both as a widget source (generateWidget, showEdit, saveEdit, copyAs) and as a report source
 * (generateReport); the two paths share no state beyond the field values.
 */
public class  VirtualDeviceWidget extends DefaultWidgetDataSource implements ReportDataSource {
	// For Widget forwarding
	protected String pageDef = "deviceList";
	/**
	 * Assigned to the response's forward at the end of generateWidget, so it selects the page that
	 * renders the widget.
	 */
	protected String widgetForward = "VirtualDeviceWidget";

	// Localized column names
	protected String[] localisedColumnNames = new String[] { com.adventnet.nms.util.NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
			 com.adventnet.nms.util.NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),
			 com.adventnet.nms.util.NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"),
	};

	// generateWidget gets called during the load of dashboard.
	// The WidgetParams are passed, and the WidgetResponse is expected by this
	// method
	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws com.adventnet.me.opmanager.server.reports.DataNotFoundException {
		// On this edition the widget gets an empty response, with no headers, data or forward.
		if(NmsUtil.isOPMStandardEdition)
		{
			return new WidgetResponse();
		}
		OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		// Cache lookups use the report ID; a hit is returned as is, skipping both getData and
		// getAddnlReportValues.
		WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
		if (cachedRep != null) {
			OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + params.reportID + "::cache response is "
					+ cachedRep.reportData);
			return (cachedRep);
		}

		// Create the response object
		WidgetResponse toRet = new WidgetResponse();
		// Set the headers of the Widget
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		// Any DataNotFoundException from getData (range too long, missing parameters, no tables)
		// propagates to the caller, so no partial response is returned.
		toRet.reportData = getData(params, toRet);

		// Must run after the response exists; it sets additionalRespData and params.loadType from
		// the stored graphUnit value, which setGraphNameAndTypeInDO writes.
		getAddnlReportValues(params, toRet);

		// Set the forward, the page that should be shown for this report
		toRet.forward = widgetForward;

		return toRet; // return the response
	}

	// Actual data method.
	private List getData(final ReportParams params, final ReportResponse resp) throws DataNotFoundException {
		// get the startTime and endTime in variables
		long startTime = params.time.startTime, endTime = params.time.endTime;
		// The length limit applies only to time-window requests. The long literal keeps the
		// arithmetic in long: 45*24 = 1080 and 1080*3,600,000 = 3,888,000,000 ms, which would
		// overflow int.
		if (params.time.timeWindow) {
			if ((endTime - startTime) > 45 * 24 * 3600_000L) // If more then 45 days
			{
				// The message is stored on the request before throwing, so the page can show why
				// no data came back.
				params.request.setAttribute("errorMessage",
						com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.tags.changePeriod"));
				throw new com.adventnet.me.opmanager.server.reports.DataNotFoundException();
			}
		}
		String graphName = "", virtualType = null;
		// A missing key makes get return null, and toString then throws; the NullPointerException
		// is turned into a DataNotFoundException that names the parameter.
		try {
			graphName = params.addnlParams.get("graphName").toString();
		} catch (NullPointerException e) {
			throw new com.adventnet.me.opmanager.server.reports.DataNotFoundException("Parameter graphName is missing");
		}

		try {
			virtualType = params.addnlParams.get("virtualType").toString();
		} catch (NullPointerException e) {
			throw new com.adventnet.me.opmanager.server.reports.DataNotFoundException("Parameter virtualType is missing");
		}

		// Returns the statistics tables that cover the range; only the first one decides the table
		// kind below.
		List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);
		if (tableList.isEmpty()) {
			throw new DataNotFoundException();
		}
		Iterator it = tableList.iterator();
		String tableName = (String) it.next();
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		// A first table that is neither daily nor hourly is treated as the current raw table,
		// which triggers the MINVALUE/MAXVALUE rewrite further down.
		boolean isTodaysTable = !(isDailyTable || tableName.startsWith("STATSDATA_HOURLY"));

		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		String dbType = PureServerUtils.getDatabaseName();

		String selPrefix = ""; // select prefix could be of form select top 10 col1, col2 from or select displayname,
		                          // mindata, maxData from
		boolean isIncludeOrderBy = false;

		String timeBlock = ReportUtil.getTimeBlock(params);
		StringBuffer selQueryBuf = new StringBuffer();

		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
		} else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// On MSSQL with a top/bottom range, each inner select is capped at ten times the
			// requested count and ordered by val. Example: showOnly 5 gives "Top 50" per table,
			// and the outer TOP 5 then picks from the merged result.
			if (params.range.type != 0 && params.range.showOnly > 0) {
				topStr = "Top " + (params.range.showOnly * 10); // inner query fetches ten times the requested rows
				isIncludeOrderBy = true;
			}
			selPrefix = "select " + topStr + " DISPLAYNAME,PolledData.PARENTOBJ,min(";
		}

		// graphName is embedded in a quoted SQL literal, so quotes are doubled
		// (and backslashes too on MySQL, where they act as escape characters)
		String safeGraphName = graphName;
		if (dbType.equals("MYSQL")) {
			safeGraphName = safeGraphName.replace("\\", "\\\\");
		}
		// Example: a graph name a'b becomes a''b inside the literal.
		safeGraphName = safeGraphName.replace("'", "''");
		// $tableName is a placeholder replaced once per table below. The aliases min, max and val
		// are the columns the outer query aggregates again.
		selQueryBuf.append("("+selPrefix + "MINVALUE)" + " as min" + ",max(MAXVALUE)" + " as max" + ",ROUND(avg(VAL),2)"+" as val" + ", NUMERICTYPE" + " from $tableName as statsD");
		// if virtualType equal to 'All'
		if (virtualType.equals("All")) {
			// With "All" the match is LIKE '%name', so any POLICYNAME ending in the graph name is
			// included. Otherwise the POLICYNAME must equal it exactly.
			selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID and PolledData.POLICYNAME like '%"+ safeGraphName+"' INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
		} else {
			selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID and PolledData.POLICYNAME='"+ safeGraphName+ "'"+ " INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
		}
		// The site condition goes into the ManagedObject join condition, so rows from other sites
		// are dropped by the join.
		if (params.customerId != null) {
			selQueryBuf.append(" and mo.SITEID = "+ params.customerId);
		}
		// This text is appended before WHERE, so whatever filter comes back for the user has to be
		// valid as part of the join condition.
		selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",
				params.userName));
		selQueryBuf.append(" WHERE "+timeBlock);

		// One inner row per device, parent object and numeric type for each table; the outer query
		// merges these across tables.
		selQueryBuf.append(" group by DISPLAYNAME,PARENTOBJ,NUMERICTYPE");

		if (isIncludeOrderBy) {
			selQueryBuf.append(ReportUtil.getOrderBy(params, 10, dbType, "val")); // pick results from the query with
			                                                                         // limit 10* showOnly
		}
		selQueryBuf.append(")"); // this is to make union all query valid

		// Each table gets its own copy of the parenthesised inner select. Example: three tables
		// give three selects joined by two UNION ALLs.
		StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),
				"\\$tableName", tableName)); // complete union query result will be stored here

		while (it.hasNext()) {
			unionSelQuery.append(" UNION ALL ");
			unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
		}

		String qryPrefix = "";
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			// For lastpolled, min and max are taken over the per-table averages (val), not over
			// the inner min/max columns, and the MySQL/PostgreSQL average is rounded to a whole
			// number.
			if (params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")) {
				qryPrefix = "select DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, ROUND(avg(VAL)) as val, NUMERICTYPE ";
			} else {
				qryPrefix = "select DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";
			}
		}

		else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// The MSSQL limit is TOP in the select list; on MySQL and PostgreSQL it comes from
			// getOrderBy's LIMIT clause instead.
			if (params.range.type != 0 && params.range.showOnly > 0) {
				topStr = "Top " + params.range.showOnly;
			}

			if (params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")) {
				qryPrefix = "select " + topStr
						+ " DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, avg(VAL) as val, NUMERICTYPE ";
			} else {
				qryPrefix = "select " + topStr
						+ " DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";
			}
		}

		// The union is a derived table named temp and is grouped again, so a device that appears
		// in several tables ends up in one row.
		String selQuery = qryPrefix + "from ( " + unionSelQuery.toString()
				+ " ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE " + getOrderBy(params, dbType);
		// The rewrite runs over the whole statement, so every table in the union, not only the
		// first, reads VAL in place of MINVALUE and MAXVALUE.
		if (isTodaysTable) {
			selQuery = OpManagerUtil.getInstance().findAndReplaceAll(selQuery, "MINVALUE", "VAL");
			selQuery = OpManagerUtil.getInstance().findAndReplaceAll(selQuery, "MAXVALUE", "VAL");
		}
		OpManagerLogger.printLog(4, "WidgetID/ReportID : " + params.reportID + " : " + params.name
				+ " Widget/Report Query : \n" + selQuery);
		List data = ReportUtil.getResultWithNumericType(selQuery);
		// If daily tables return no rows, the same inner template and outer prefix are rerun over
		// the hourly tables for the range. As in the hourly case above, no MINVALUE/MAXVALUE
		// rewrite is applied here.
		if (data.isEmpty() && isDailyTable) {
			tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
			// An empty hourly table list ends the request with DataNotFoundException; an empty
			// result from the second query is returned as an empty list.
			if (tableList.isEmpty()) {
				throw new DataNotFoundException();
			}
			it = tableList.iterator();
			tableName = (String) it.next();
			unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName",
					tableName)); // complete union query result will be stored here
			while (it.hasNext()) {
				unionSelQuery.append(" UNION ALL ");
				unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName",
						(String) it.next()));
			}
			selQuery = qryPrefix + "from ( " + unionSelQuery.toString()
					+ " ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE " + getOrderBy(params, dbType);
			OpManagerLogger.printLog(4, "WidgetID/ReportID : " + params.reportID + " : " + params.name
					+ " Widget/Report Query : \n" + selQuery);
			data = ReportUtil.getResultWithNumericType(selQuery);
		}
		// For API v2, each row vector becomes a map by position: 0 display name, 1 parent object,
		// 2 min, 3 max, 4 value. Anything from index 5 on, such as the numeric type, is not
		// copied.
		if("v2".equals(params.apiVersion)){
			Iterator itr= data.iterator();
			List newDataList = new ArrayList();
			while(itr.hasNext()){
				Vector rowVec = (Vector) itr.next();
				HashMap rowMap = new HashMap();
				rowMap.put("displayName",rowVec.get(0));
				rowMap.put("name",rowVec.get(1));
				rowMap.put("min",rowVec.get(2));
				rowMap.put("max",rowVec.get(3));
				rowMap.put("value",rowVec.get(4));
				newDataList.add(rowMap);
			}
			data=newDataList;
		}
		return data;
	}

	/**
	 * Builds the outer ORDER BY. Range type 1 sorts by val descending (top N), type 2 ascending
	 * (bottom N), and any other type sorts by display name with no limit. Example: MySQL, type 1,
	 * showOnly 10 gives " order by VAL DESC,DISPLAYNAME LIMIT 0, 10".
	 */
	private String getOrderBy(ReportParams params, String dbType) {
		if (dbType.equals("MYSQL")) {
			switch (params.range.type) {
				case 1:
					return " order by VAL DESC,DISPLAYNAME LIMIT 0, " + params.range.showOnly;
				case 2:
					return " order by VAL,DISPLAYNAME LIMIT 0, " + params.range.showOnly;
				default:
					return " order by DISPLAYNAME";
			}
		} else if (dbType.equals("MSSQL")) {
			// There is no LIMIT for MSSQL; the row cap comes from the TOP added to the outer
			// select.
			switch (params.range.type) {
				case 1:
					return " order by VAL DESC, DISPLAYNAME";
				case 2:
					return " order by VAL, DISPLAYNAME";
				default:
					return " order by DISPLAYNAME";
			}
		} else if (dbType.equals("POSTGRESQL")) {
			switch (params.range.type) {
				case 1:
					return " order by VAL DESC,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
				case 2:
					return " order by VAL,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
				default:
					return " order by DISPLAYNAME";
			}
		}

		// For any other database type the query carries no ORDER BY at all.
		return "";
	}

	// In this method you populate the data needed for
	// the editing of the Widget. The data that you bring gets stored in the
	// request. Once everything is fine, the page returned by this method gets
	// forwarded to in the browser
	@Override
	public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response)
			throws WidgetException {
		// Fills request attributes for the edit page from the stored widget rows. Each setter
		// copies only a value that is present, so absent keys leave their attribute unset.
		try {
			// Get the Widget configuration stored in DB
			DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDo, request);
			setVirtualTypeListInRequest(request);
			setVirtualTypeInRequest(widgetDo, request);
			setEntityTypeInRequest(widgetDo, request);
			setReportTypeInRequest(widgetDo, request);
			setGraphNameInRequest(widgetDo, request);

			Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "reportType", 0));
			// Coloring values are loaded only when a reportType row exists and is not "table";
			// with no reportType row they are skipped as well.
			if (typeItr.hasNext()) {
				Row typeValRow = (Row) typeItr.next();
				String repType = typeValRow.get("VALUECOLUMN").toString();
				if (repType != null && repType.equalsIgnoreCase("table")) {
					// table reports have no coloring values
				} else {
					WidgetUtil.setColoringValuesInRequest(widgetDo, request);
				}
			}

			// The returned name is the page the caller forwards to after filling the request.
			return "editVirtual";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	// If the values of the parameters stored at editTime needs to be
	// changed, then you can do that here
	@Override
	public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response)
			throws WidgetException {
		// All setters change the same DataObject in memory, and the single update writes every
		// change together. A DataAccessException from the read or the write is rethrown as
		// WidgetException.
		try {
			// Get the Widget configuration stored in DB
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			WidgetUtil.setColoringValuesInDO(toUpdate, request);
			setVirtualTypeInDO(toUpdate, request);
			setEntityTypeInDO(toUpdate, request);
			setGraphNameAndTypeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	// Type of virtual device
	private void setVirtualTypeListInRequest(final HttpServletRequest request) {
		List<String> typeList = new ArrayList<>();
		typeList.add("All");
		typeList.add("VMware");

		// HyperV is offered only when the server's os.name contains "win", case-insensitively; the
		// other four types are always listed.
		if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1)
		{
			typeList.add("HyperV");
		}
		typeList.add("Xen");
		typeList.add("Nutanix");
		request.setAttribute("virtualTypeList", typeList);
	}

	/**
	 * Only the first virtualType row is used, if several exist.
	 */
	private void setVirtualTypeInRequest(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
				"AddnlReportParams","KEYCOLUMN"), "virtualType", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedVirtualType", typeValRow.get("VALUECOLUMN").toString());
		}
	}

	// Specific to virtual
	private void setEntityTypeInRequest(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",
				new Criteria(new Column("AddnlReportParams",  "KEYCOLUMN"), "entityType",
						0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedEntityType", typeValRow.get("VALUECOLUMN").toString());
		}

	}

	// GraphName in Edit widget
	private void setGraphNameInRequest(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
				"AddnlReportParams", "KEYCOLUMN"), "graphName", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedGraphName", typeValRow.get("VALUECOLUMN").toString());
		}
	}

	// ReportType in report edit
	private void setReportTypeInRequest(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
				"AddnlReportParams",  "KEYCOLUMN"), "reportType",
				0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("selectedReportType", typeValRow.get("VALUECOLUMN").toString());
		}
	}

	/**
	 * Stores the virtual type only when it is one of the known values. Nutanix must match case
	 * exactly, while the others ignore case. A missing or unknown value leaves any stored row
	 * untouched.
	 */
	private void setVirtualTypeInDO(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		String type = request.getParameter("virtualType");
		if (type != null && !"".equals(type) && (type.equalsIgnoreCase("VMWare") || type.equalsIgnoreCase("HyperV")
				|| type.equalsIgnoreCase("Xen") || type.equals("Nutanix")|| type.equalsIgnoreCase("All"))) {
			Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
					"AddnlReportParams","KEYCOLUMN"), "virtualType",
					0));
			if (typeItr.hasNext()) {

				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", type);
				widgetDo.updateRow(typeRow);
			} else {

				Row typeRow = new Row("AddnlReportParams");
				// A new row takes its ID from the widgetID request parameter; Long.valueOf throws
				// NumberFormatException if that is absent or not numeric.
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "virtualType");
				typeRow.set("VALUECOLUMN", type);
				widgetDo.addRow(typeRow);

			}
		}
	}

	// In edit report mode, store type of entity - host, VM, cluster
	private void setEntityTypeInDO(final DataObject widgetDo, final HttpServletRequest request) throws DataAccessException {
		String eType = request.getParameter("entityType");
		// Only host, vm and cluster, in any case, are stored; any other value keeps the previous
		// entity type.
		if (eType != null && !"".equals(eType) && (eType.equalsIgnoreCase("host") || eType.equalsIgnoreCase("vm")||eType.equalsIgnoreCase("cluster"))) {

			Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
					"AddnlReportParams","KEYCOLUMN"), "entityType",
					0));
			if (typeItr.hasNext()) {

				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", eType);
				widgetDo.updateRow(typeRow);
			} else {

				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "entityType");
				typeRow.set("VALUECOLUMN", eType);
				widgetDo.addRow(typeRow);

			}
		}
	}

	/**
	 * Upserts graphName, then derives reportType and graphUnit from the graph's Y-axis text. A
	 * missing or empty graph name instead removes the stored graphName row.
	 */
	private void setGraphNameAndTypeInDO(final DataObject widgetDo, final HttpServletRequest request)
			throws DataAccessException {
		String graphName = request.getParameter("graphName");
		if (graphName != null && !"".equals(graphName)) {

			Iterator graphNameItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column(
					"AddnlReportParams","KEYCOLUMN"), "graphName", 0));
			if (graphNameItr.hasNext()) {

				Row typeRow = (Row) graphNameItr.next();
				typeRow.set("VALUECOLUMN", graphName);
				widgetDo.updateRow(typeRow);
			} else {

				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "graphName");
				typeRow.set("VALUECOLUMN", graphName);
				widgetDo.addRow(typeRow);

			}

			SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
			sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
			// The virtualType request parameter is read directly here, so "All" uses a different
			// match on GRAPHNAME than a specific type does.
			if ("All".equalsIgnoreCase(request.getParameter("virtualType"))) {
				sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName,11));
			} else {
				sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName,0));
			}
			DataObject graphDO = DataAccess.get(sqi);
			if (!graphDO.isEmpty()) {
				// If several graph rows match, the first is used; if none match, reportType and
				// graphUnit keep their previous values.
				Row graphRow = graphDO.getRow("GRAPHDETAILS");

				String unit = graphRow.get("YAXISTEXT").toString();
				String reportType = "";
				// Example: "%" gives reportType graph and unit normalised to "Percentage"; "MB"
				// gives reportType table and unit "MB". showEdit uses "table" to skip coloring
				// values, and getAddnlReportValues uses the unit to choose the load type.
				if (unit.equalsIgnoreCase("Percentage") || unit.equals("%")) {
					reportType = "graph";
					unit = "Percentage";
				} else {
					reportType = "table";
				}

				Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
						"AddnlReportParams","KEYCOLUMN"), "reportType",
						0));
				if (typeItr.hasNext()) {

					Row typeRow = (Row) typeItr.next();
					typeRow.set("VALUECOLUMN", reportType);
					widgetDo.updateRow(typeRow);
				} else {

					Row typeRow = new Row("AddnlReportParams");
					typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
					typeRow.set("KEYCOLUMN", "reportType");
					typeRow.set("VALUECOLUMN", reportType);
					widgetDo.addRow(typeRow);

				}

				Iterator unitItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column(
						"AddnlReportParams","KEYCOLUMN"), "graphUnit", 0));
				if (unitItr.hasNext()) {

					Row typeRow = (Row) unitItr.next();
					typeRow.set("VALUECOLUMN", unit);
					widgetDo.updateRow(typeRow);
				} else {

					Row typeRow = new Row("AddnlReportParams");
					typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
					typeRow.set("KEYCOLUMN", "graphUnit");
					typeRow.set("VALUECOLUMN", unit);
					widgetDo.addRow(typeRow);

				}
			}
		} else {

			// Only the first graphName row is deleted; any stored reportType and graphUnit rows
			// remain.
			Iterator checkGraphIter = widgetDo.getRows("AddnlReportParams",new Criteria( new Column(
					"AddnlReportParams","KEYCOLUMN"), "graphName", 0));
			if (checkGraphIter.hasNext()) {
				Row graphDelRow = (Row) checkGraphIter.next();
				widgetDo.deleteRow(graphDelRow);
			}
		}
	}

	// Add additional report data
	private void getAddnlReportValues(final WidgetParams params, final WidgetResponse resp) throws DataNotFoundException {
		// Reads every AddnlReportParams row stored under the report ID, the same ID that saveEdit
		// uses as widgetID, into a key-to-value map that is exposed whole as additionalRespData.
		SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
		sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
		sqi.setCriteria(new Criteria(new Column("AddnlReportParams","ID"), params.reportID,0));
		try {
			DataObject addnlDO = DataAccess.get(sqi);
			Iterator addnlItr = addnlDO.getRows("AddnlReportParams");
			Map graphMap = new HashMap();
			while (addnlItr.hasNext()) {
				Row addnlRow = (Row) addnlItr.next();
				graphMap.put(addnlRow.get("KEYCOLUMN"), addnlRow.get("VALUECOLUMN"));
			}
			resp.additionalRespData = graphMap;
			// A percentage unit gives the TopN load type; any other unit gives Grid.
			if (graphMap.get("graphUnit").equals("Percentage") || graphMap.get("graphUnit").equals("%")) {
				params.loadType = "TopN";
			} else {
				params.loadType = "Grid";
			}
		} catch (DataAccessException dae) {
			// Database failures surface as DataNotFoundException, matching the rest of the widget
			// path.
			throw new DataNotFoundException(dae);
		}
	}

	// Any special changes required when you copy your Widget. For example, copying
	// the data stored in another table
	@Override
	public boolean copyAs(final Object originalID, final Object toCopyID, final DataObject toWrite) {
		// No extra data is copied for this widget; the copy is always reported as successful.
		return true;
	}

	/*
	 * VirtualDevice report
	 */
	@Override
	public ReportResponse generateReport(ReportParams params) {
		// Picks one of three fixed mapping reports by name. Each sets pageDef, the localised
		// headers, additional data whose subTableKeys name the fields of the nested rows, and the
		// data for the customer.
		ReportResponse toRet = new ReportResponse();

		List reptData = null;
		try {
			String reportName = params.name;

			Map additionalData = new HashMap();
			// The name may arrive either as its localised text or as the raw resource key, so both
			// are accepted.
			if (reportName.equals(com.adventnet.nms.util.NmsUtil.GetString("webclient.virtual.vmware.datastorevm.report"))|| reportName.equals("webclient.virtual.vmware.datastorevm.report")) {
				toRet.pageDef = "DatastoreToVMMap";
				additionalData.put("VirtualReportType", "DefaultVirtualReports");
				additionalData.put("VirtualReportName", "DatastoreToVMMap");
				additionalData.put("subTableKeys", new String[] { "DISPLAYNAME", "POWER STATE", "MEMORY_MB" });
				toRet.additionalRespData = additionalData;
				toRet.headers = new ArrayList(Arrays.asList(new String[] {
						com.adventnet.nms.util.NmsUtil.GetString("webclient.vmware.vmname"), 
						com.adventnet.nms.util.NmsUtil.GetString("webclient.ucs.powerstatus"), 
						com.adventnet.nms.util.NmsUtil.GetString("webclient.vmware.memorymb") 
				}));

				reptData = VMwareUtil.getInstance().getAllDatastoreVMMapping(params.customerId);
			} else if (reportName.equals(com.adventnet.nms.util.NmsUtil.GetString("webclient.virtual.vmware.datastorehost.report")) || reportName.equals("webclient.virtual.vmware.datastorehost.report")) {
				toRet.pageDef = "DatastoreToHostMap";
				additionalData.put("VirtualReportType", "DefaultVirtualReports");
				additionalData.put("VirtualReportName", "DatastoreToHostMap");
				additionalData.put("subTableKeys", new String[] { "DISPLAYNAME", "MEM_CAPACITY_MB" });
				toRet.additionalRespData = additionalData;
				toRet.headers = new ArrayList(Arrays.asList(new String[] {
						com.adventnet.nms.util.NmsUtil.GetString("webclient.vimonitor.reports.hostname"), 
						com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.capacitymb") 
				}));
				reptData = VMwareUtil.getInstance().getAllDatastoreHostMapping(params.customerId);
			} else if ( reportName.equals( com.adventnet.nms.util.NmsUtil.GetString("webclient.virtual.hyperv.hostdisk.report")) || reportName.equals( "webclient.virtual.hyperv.hostdisk.report"))  {
				toRet.pageDef = "HyperVHostToDiskMap";
				additionalData.put("VirtualReportType", "DefaultVirtualReports");
				additionalData.put("VirtualReportName", "HyperVHostToDiskMap");
				additionalData.put("subTableKeys", new String[] { "DISKNAME", "CAPACITY_MB", "FREESPACE_MB" });
				toRet.additionalRespData = additionalData;
				toRet.headers = new ArrayList(Arrays.asList(new String[] {
						com.adventnet.nms.util.NmsUtil.GetString("webclient.hyperv.diskname"), 
						com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.capacitymb"), 
						com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.freespacemb") 
				}));
				reptData = HyperVUtil.getInstance().getAllHostsDiskMapping(params.customerId);
			}

			// A name matching none of the three reports, or a null result from the data call,
			// leaves reportData unset.
			if (reptData != null) {
				toRet.reportData = reptData;
			}
		} catch (Exception e) {
			// Any failure is only printed. The response is still returned, possibly with headers
			// and additional data already set but no report data.
			e.printStackTrace();
		}
		return toRet;
	}
}
