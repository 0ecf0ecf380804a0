/*
 * Builds data for three Nutanix dashboard widgets by running SQL over the Nutanix inventory
 * tables, and picks the query from the widget's name. The standard edition gets an empty response.
 * The edit hooks act only on the disk free-space widget: showEdit puts its stored time range in
 * the request, and saveEdit writes the range back and then drops that widget's cached output.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NutanixWidget extends DefaultWidgetDataSource {
	/**
	 * Forward name set on every response that generateWidget builds past the edition check.
	 */
	protected String widgetForward = "NutanixInventoryWidget";
	/**
	 * Localisation keys used as column headers, in the order name, IP address, host count, VM
	 * count.
	 */
	private String[] clusterInvent_LocalisedColumnNames = { "webclient.nutanix.clustername",
			"webclient.topo.actions.deviceinfo.ipaddress", "widget.nutanix.hostcount", "widget.nutanix.vmcount" };

	private String[] vmStateBased_LocalisedColumnNames = { "webclient.ucs.powerstatus,widget.nutanix.vmcount" };

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		// The standard edition returns a bare response with no headers, data or forward set.
		if (NmsUtil.isOPMStandardEdition)
			return new WidgetResponse();

		WidgetResponse toRet = new WidgetResponse();
		List headerData = new ArrayList();
		String widgetName = params.widgetName;
		// The widget name selects the data source. An unmatched name still returns the forward and
		// an empty header list, but reportData is never assigned.
		if (widgetName.equals("widget.name.cluster.hostandvmcount")) {
			headerData.addAll(Arrays.asList(clusterInvent_LocalisedColumnNames));
			toRet.reportData = getClusterVsHostAndVMs(params);
		} else if (widgetName.equals("widget.name.nutanix.vmstatesummary")) {
			headerData.addAll(Arrays.asList(vmStateBased_LocalisedColumnNames));
			toRet.reportData = getVMsCountByPowerStatus();
		} else if (widgetName.equals("widget.name.nutanix.diskfreespacetopn")) {
			// No headers are added for the disk widget.
			toRet.reportData = getDisksByFreeSpacePercent(params);
		}


		toRet.headers = headerData;
		toRet.forward = widgetForward;

		return toRet;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			String name = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");
			// Only the disk free-space widget carries a time range to show, but every Nutanix
			// widget opens the same edit view.
			if (name.equals("widget.name.nutanix.diskfreespacetopn")) {
				WidgetUtil.setTimeRangeInRequest(widgetDO, request);
			}
			return "nutanixWidget";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			String name = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");
			// The other widgets save nothing here. The cache entry is removed after the update so
			// the next render rebuilds from the stored settings.
			if (name.equals("widget.name.nutanix.diskfreespacetopn")) {
				WidgetUtil.setTimeRangeInDO(widgetDO, request);
				DataAccess.update(widgetDO);
				OpManagerCache.getInstance().removeWidgetCache(widgetAssocID);

			}
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	/**
	 * The query returns one row per cluster and entity type with a count. These are folded into
	 * one Properties per managed-object name. For example, rows (c1, mo1, ip, VM, 5) and (c1, mo1,
	 * ip, HOST, 2) give one entry holding DISPLAYNAME, NAME and IPADDRESS plus the VM and HOST
	 * constants as keys, with "5" and "2" as string values.
	 */
	private List getClusterVsHostAndVMs(WidgetParams params) { // NO I18N

		List toRet = new ArrayList();
		Map clusterDet = new HashMap();
		StringBuffer query = new StringBuffer();
		query.append(
				"Select DISPLAYNAME,mo.NAME,IPADDRESS,ENTITY_TYPE,count(ENTITY_ID) from NXENTITYPROPS Inner Join NXCLUSTERPROPS on NXENTITYPROPS.PARENT_ID = NXCLUSTERPROPS.CLUSTER_ID Inner Join NXClustertoMoMap on NXCLUSTERTOMOMAP.CLUSTER_ID = NXCLUSTERPROPS.CLUSTER_ID Inner Join ManagedObject as mo on mo.MOID = NXCLUSTERTOMOMAP.MOID Inner Join TopoObject on TopoObject.NAME = mo.NAME" );
		// The user filter is appended between the joins and the WHERE clause, so its text must be
		// valid at that position.
		query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName)); // NO I18N
		query.append(" where ENTITY_TYPE IN ('" + NutanixConstants.nutanix_VM + "','" + NutanixConstants.nutanix_HOST
				+ "')  group by IPADDRESS,ENTITY_TYPE,DISPLAYNAME,mo.NAME");
		ResultSet rs = null;
		try {

			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query.toString()));
			;
			while (rs.next()) {
				// The first row seen for a name sets the identity fields. Later rows only add a
				// count keyed by entity type.
				if (clusterDet.get(rs.getString(2)) == null) {
					Properties prop = new Properties();
					prop.put("DISPLAYNAME", rs.getString(1)); // NO I18N
					prop.put("NAME", rs.getString(2)); // NO I18N
					prop.put("IPADDRESS", rs.getString(3)); // NO I18N
					prop.put(rs.getString(4), rs.getString(5)); // NO I18N

					clusterDet.put(rs.getString(2), prop);
				} else {
					Properties prop = (Properties) clusterDet.get(rs.getString(2));
					prop.put(rs.getString(4), rs.getString(5)); // NO I18N
				}
			}

			// Result order follows HashMap iteration, not query order.
			toRet = (List) clusterDet.values().stream().collect(Collectors.toList());

		} catch (NmsStorageException | UserTransactionException | SQLException ex) {
			// On error the empty list is returned, because toRet is only replaced after the loop
			// finishes.
			NutanixLogger.printErr(1, "Exception while getting  " + "getClusterVsHostAndVMs" + "widget Data", ex); // NO
																													// I18N
		} finally {
			try {
				if (rs != null) {

					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return toRet;
	}
	/**
	 * Each power state becomes one entry with the uppercased state as title, its count as a
	 * string, and a 1-based position as status. For example, rows ON 12 and OFF 3 give status 1
	 * and 2. Because the query has no ORDER BY, the numbering follows whatever order the database
	 * returns.
	 */
	private List getVMsCountByPowerStatus() { // NO I18N

		List toRet = new ArrayList();
		String query = "SELECT POWERSTATE, count(*) as Count FROM NXVMPROPS GROUP BY POWERSTATE";
		ResultSet rs = null;
		try {
			DecimalFormat df = new DecimalFormat("###.##");

			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			;
			int i = 1;
			while (rs.next()) {
				Properties prop = new Properties();
				prop.put("title", rs.getString(1).toUpperCase()); // NO I18N
				prop.put("value", rs.getString(2)); // NO I18N
				prop.put("status", i); // NO I18N
				toRet.add(prop);
				i++;
			}
		} catch (NmsStorageException | UserTransactionException | SQLException ex) {
			NutanixLogger.printErr(1, "Exception while getting  " + "getVMsCountByPowerStatus" + " Data", ex); // NO
																												// I18N
		} finally {
			try {
				if (rs != null) {

					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return toRet;
	}

	/**
	 * Free percent is (CAPACITY-USAGE)*100/CAPACITY and free amount is (CAPACITY-USAGE)/1024. For
	 * example, capacity 2000 with usage 500 gives 75 and about 1.46.
	 */
	private List getDisksByFreeSpacePercent(WidgetParams params) { // NO I18N

		List toRet = new ArrayList();
		String dbType = PureServerUtils.getDatabaseName();
		StringBuffer query = new StringBuffer();
		String selectQuery = "Select";
		String rangeQuery = "";
		StringBuffer detailsQuery = new StringBuffer();
		detailsQuery.append(" SERIALNUMBER,MOUNTPATH, (CAPACITY-USAGE)*100.0/CAPACITY as FreePercentage,(CAPACITY-USAGE)/1024.0 as FreeGB from NXDISKPROPS inner join NXDISKTOCLUSTERMAP on NXDISKPROPS .DISK_ID=NXDISKTOCLUSTERMAP.DISK_ID inner join NXCLUSTERTOMOMAP on NXDISKTOCLUSTERMAP.CLUSTER_ID=NXCLUSTERTOMOMAP.CLUSTER_ID inner join ManagedObject on NXCLUSTERTOMOMAP.MOID=ManagedObject.MOID");

		detailsQuery.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName)); // NO
																															// I18N

		if (dbType.equals("POSTGRESQL")) {
			// Range type 0 means no row limit. PostgreSQL takes LIMIT after ORDER BY, while MSSQL
			// needs TOP straight after SELECT, so the parts are joined in a different order for
			// each.
			if ((params.range.type != 0)) {
				rangeQuery = " LIMIT " + (params.range.showOnly); // No I18N
			}
			query.append(selectQuery);
			query.append(detailsQuery);
			query.append(getOrderBy(params));
			query.append(rangeQuery);
		} else if (dbType.equals("MSSQL")) {
			if ((params.range.type != 0)) {
				rangeQuery = " TOP " + (params.range.showOnly) + " "; // No I18N
			}
			query.append(selectQuery);
			query.append(rangeQuery);
			query.append(detailsQuery);
			query.append(getOrderBy(params));
		}

		ResultSet rs = null;
		try {
			// "###.##" keeps at most two decimals, so 1.46484375 is shown as "1.46".
			DecimalFormat df = new DecimalFormat("###.##");

			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query.toString()));
			;
			while (rs.next()) {
				Properties prop = new Properties();
				prop.put("SERIALNUMBER", rs.getString(1).toUpperCase()); // NO I18N
				prop.put("MOUNTPATH", rs.getString(2)); // NO I18N
				Double percent = Double.parseDouble(rs.getString(3));
				prop.put("PERCENTAGE", df.format(percent)); // NO I18N
				Double gb = Double.parseDouble(rs.getString(4));
				prop.put("FREEGB", df.format(gb)); // NO I18N
				toRet.add(prop);
			}
		} catch (NmsStorageException | UserTransactionException | SQLException ex) {
			NutanixLogger.printErr(1, "Exception while getting  " + "getDisksByFreeSpacePercent" + " Data", ex); // NO
																												// I18N
		} finally {
			try {
				if (rs != null) {

					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return toRet;
	}
	/**
	 * Type 2 sorts least free space first. Type 1, and any other value including 0, sorts most
	 * free space first.
	 */
	private String getOrderBy(WidgetParams params) {
		switch (params.range.type) {
			case 1:
				return " order by FreePercentage desc";
			case 2:
				return " order by FreePercentage asc";
			default:
				return " order by FreePercentage desc";
		}
	}

}
