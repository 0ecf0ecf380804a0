/*
 * Builds and edits a dashboard widget that shows the latest polled value of monitors.
 * generateWidget reads an isMultiDevices flag from AddnlReportParams to choose a path. When the
 * flag is "true", it runs a query from getQuery that averages the current samples of one graph
 * across devices and returns one entry per device and monitor. Otherwise it reads the single
 * configured monitor and instance from WidgetMonitorDetails and returns one value. saveEdit stores
 * either a graph in MonitorReport or a monitor and instance in WidgetMonitorDetails, and sets the
 * flag to match, which decides which table generateWidget reads. showEdit and
 * setDefaultValuesForMultiDevices put the stored selections and option lists into request
 * attributes for the edit view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpecificMonitorsPolledValues extends MonitorsPolledValues {
	/**
	 * Join fragments that limit device rows by category, logical group or business view. Each one
	 * holds a $ placeholder that must be replaced before the fragment can be used as SQL.
	 */
	static final String CATEGORYBLOCK = " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'";
	static final String LOGICALGROUPBLOCK = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )";
	static final String BVBLOCK = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'";
	
	/**
	 * Returns a list of per-device property sets in multi-device mode, or one property set for a
	 * single monitor. Every failure on either path reaches the caller as DataNotFoundException.
	 */
	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		Long widgetAssocID = params.reportID;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String isMultiDevices = null;
		try {
			// If loading the widget rows fails, the error is wrapped. If there is no flag row,
			// isMultiDevices stays null and the single-monitor branch runs.
			DataObject widgetDO = getWidgetDO(widgetAssocID);
			Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "isMultiDevices", 0));
			if (multiDevItr.hasNext()) {
				Row multiDevRow = (Row) multiDevItr.next();
				isMultiDevices = multiDevRow.get("VALUECOLUMN").toString();
			}
		} catch (Exception ex) {
			throw new DataNotFoundException(ex);
		}
		if (isMultiDevices != null && isMultiDevices.equals("true")) {
			try {
				ArrayList stmtValues = new ArrayList();
				ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
				// getQuery fills stmtValues and stmtTypes in the same order as the ? placeholders
				// it writes. Through getGraphNameBlock it also sets response.additionalRespData
				// with monitorDispName and units, which the loop below reads, so it must run
				// first.
				String query = this.getQuery(params, response, stmtValues, stmtTypes);
				stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
				ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
				rs = stmt.executeQuery();
				List dataList = new ArrayList();
				Properties prop = null;
				while (rs.next()) {
					prop = new Properties();
					prop.put("deviceDispName", rs.getString(1));
					prop.put("deviceName", rs.getString(2));
					// Columns follow getQuery's select list: 1 display name, 2 device, 3
					// PolledData.NAME, 4 averaged val, 5 NUMERICTYPE, 6 policy name. If the
					// polled-data name equals the policy name, only the graph's display name is
					// shown. Otherwise the polled-data name is appended, e.g. "Disk - C:".
					if (rs.getString(3).equals(rs.getString(6))) {
						prop.put("monitorName", response.additionalRespData.get("monitorDispName"));
					} else {
						prop.put("monitorName", response.additionalRespData.get("monitorDispName") + " - " + rs.getString(3));
					}
					// A NUMERICTYPE of 3 keeps the average as a formatted double. Any other type
					// is read with getLong, which drops the fraction. For example, an average of
					// 42.7 with units "%" becomes "42 %".
					if (rs.getInt(5) == 3) {
						prop.put("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(4)) + " " + response.additionalRespData.get("units"));
					} else {
						prop.put("value", rs.getLong(4) + " " + response.additionalRespData.get("units"));
					}
					dataList.add(prop);
				}
				response.reportData = dataList;
			} catch (Exception ex) {
				throw new DataNotFoundException(ex);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			try {
				// The numeric flag picks both the raw table name and the value column: VAL for
				// numeric polls, VALUE otherwise.
				boolean isNumeric = this.isNumericPoll(widgetAssocID);
				Object instanceValue = this.getInstanceValue(widgetAssocID);
				// The instance filter is added only when an instance is stored. Its value then
				// takes the first ? placeholder.
				String instanceBlock = instanceValue != null ? " and " + ReportUtil.getInstance().getTodayRawTableName(isNumeric) + ".INSTANCE=?" : "";
				// The select columns are 1 value, 2 graph display name, 3 device, 4 device display
				// name, 5 instance, 6 graph name, 7 y-axis text, 8 polled-data name, 9
				// NUMERICTYPE. The getMonitor fragment is appended right after "where" with no
				// space between them. TTIME>=LASTTIMEVALUE keeps only samples from the latest
				// poll.
				String query = "select " + (isNumeric?"VAL":"VALUE") + ",GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,GRAPHDETAILS.YAXISTEXT,PolledData.NAME,PolledData.NUMERICTYPE from " + ReportUtil.getInstance()
						.getTodayRawTableName(isNumeric) + ",PolledData,WidgetMonitorDetails,ManagedObject,GRAPHDETAILS where" + (Object) this.getMonitor(widgetAssocID) + instanceBlock
						+ " and GRAPHDETAILS.GRAPHNAME=PolledData.POLICYNAME and ManagedObject.NAME=PolledData.PARENTOBJ and ID=POLLID and TTIME>=LASTTIMEVALUE and ASSOCIATIONID=?";
				OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
				stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
				// Binding order matches the SQL: the instance first if present, then ASSOCIATIONID
				// last.
				int paramIndex = 1;
				if (instanceValue != null) {
					stmt.setString(paramIndex++, instanceValue.toString());
				}
				stmt.setLong(paramIndex, widgetAssocID.longValue());
				rs = stmt.executeQuery();
				// Only the first matching row is read. The exception thrown here is caught below
				// and wrapped once more.
				if (!rs.next()) {
					throw new DataNotFoundException("Empty result set");
				}
				Properties prop = new Properties();
				// The y-axis text (column 7) serves as the unit. A non-numeric poll shows its raw
				// VALUE text with no formatting.
				if (isNumeric) {
					if(rs.getInt(9) == 3){
							prop.setProperty("value",ReportUtil.getGraphDecimalFormat(rs.getDouble(1)) + " " + rs.getObject(7).toString());
					} else {
							prop.setProperty("value", rs.getLong(1) + " " + rs.getObject(7).toString());
					}	
				} else {
						prop.setProperty("value", rs.getObject(1).toString() + " " + rs.getObject(7).toString());
				}
				String source = rs.getObject(3).toString();
				// In the SP edition, a device outside the selected customer site is reported as if
				// no data existed.
				if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(source)) {
					throw new DataNotFoundException("Empty result set");
				}
				prop.setProperty("deviceName", rs.getObject(3).toString());
				prop.setProperty("deviceDispName", rs.getObject(4).toString());
				String graphName = rs.getObject(6).toString();
				String polledDataName = rs.getObject(8).toString();
				Object instance = rs.getObject(5);
				// A new map replaces any earlier response data and carries the device name and
				// display name, plus the monitor name set below.
				response.additionalRespData = new HashMap();
				response.additionalRespData.put("name", rs.getObject(3).toString());
				response.additionalRespData.put("displayName", rs.getObject(4).toString());
				// The monitor name is built the same way for the property set and the response
				// data. If the polled-data name differs from the graph name, it becomes "Disp-
				// name". Otherwise, a stored instance gives "Disp (C:)", and with no instance it
				// is the plain display name.
				if (!polledDataName.equals(graphName)) {
					prop.setProperty("monitorName", rs.getObject(2).toString() + "- " + polledDataName);
					response.additionalRespData.put("monitorName", rs.getObject(2).toString() + "- " + polledDataName);
				} else if (instance != null) {
					prop.setProperty("monitorName", rs.getObject(2).toString() + " (" + instance + ")");
					response.additionalRespData.put("monitorName", rs.getObject(2).toString() + " (" + instance + ")");
				} else {
					prop.setProperty("monitorName", rs.getObject(2).toString());
					response.additionalRespData.put("monitorName", rs.getObject(2).toString());
				}
				// The view reads the same property set from the request attribute monitorProp.
				params.request.setAttribute("monitorProp", prop);
				// API version "v2" expects a collection, so the single property set is wrapped in
				// a one-element Vector.
				if ("v2".equals(params.apiVersion)) {
					Vector toRet = new Vector();
					toRet.add(prop);
					response.reportData = toRet;
				} else {
					response.reportData = prop;
				}
			} catch (Exception e) {
				throw new DataNotFoundException(e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.closeStatement(stmt);
			}
		}
		// Both branches forward to the same view name.
		response.forward = "SpecificMonPollVal";
		return response;
	}
	
	/**
	 * Fills request attributes for the edit form and returns the view name. Any failure is wrapped
	 * in WidgetException.
	 */
	@Override
	public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
		final Statement stmt = null;
		final ResultSet rs = null;
		try {
			// A customer user gets only the devices returned for their user name. Other users get
			// the full device list.
			final String userName = WidgetUtil.getUserNameIfCustomer(request);
			if (userName != null) {
				request.setAttribute("devices", (Object)OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			}
			else {
				request.setAttribute("devices", (Object)OpManagerDBUtil.getInstance().getAllDevicesAndID());
			}
			final SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table("WidgetMonitorDetails"));
			sq.addSelectColumn(new Column("WidgetMonitorDetails", "*"));
			// For real-time widgets, RealTimeWidgetDetails is joined on ASSOCIATIONID so that its
			// columns are loaded too.
			if (request.getAttribute("isRealTime") != null) {
				sq.addSelectColumn(new Column("RealTimeWidgetDetails", "*"));
				sq.addJoin(new Join("WidgetMonitorDetails", "RealTimeWidgetDetails", new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" }, 1));
			}
			sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), (Object)widgetAssocID, 0));
			final DataObject monitorDO = DataAccess.get(sq);
			// The stored monitor selection is exposed only to non-customer users, or to customers
			// who pass checkUserAccess.
			if (userName == null || this.checkUserAccess(widgetAssocID, userName)) {
				final Row monRow = monitorDO.getRow("WidgetMonitorDetails");
				if (monRow != null) {
					final String monitorID = monRow.get("MONITORID").toString();
					request.setAttribute("selMon", (Object)monitorID);
					request.setAttribute("selInst", monRow.get("INSTANCE"));
					request.setAttribute("selCat", (Object)WidgetUtil.getDisplayCategoryID(monitorID));
                                        // The device owning the selected monitor is found by
                                        // joining ManagedObject.NAME to PolledData.PARENTOBJ. A
                                        // failure here is only printed, so the form still renders
                                        // without selDev.
                                        try{
                                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedObject"));
                                            selectQuery.addJoin(new Join(Table.getTable("ManagedObject"),Table.getTable("PolledData"),new String[] { "NAME" }, new String[] { "PARENTOBJ" }, 2));
                                            selectQuery.addSelectColumn(Column.getColumn("ManagedObject", "MOID"));
                                            selectQuery.setCriteria(new Criteria(Column.getColumn("PolledData", "ID"), monitorID, 0));
                                            DataObject dObj=DataAccess.get(selectQuery);
                                            if (!dObj.isEmpty()) {
                                               request.setAttribute("selDev",(String)dObj.getFirstValue("ManagedObject","MOID"));
                                            } 
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
				}                                
			}
			// Real-time widgets get poll-interval and time-window settings. All others get the
			// multi-device option lists and selections.
			if (request.getAttribute("isRealTime") != null) {
				WidgetUtil.setPollIntervalTimeWindow(monitorDO, request);
			}
			else {
				this.setDefaultValuesForMultiDevices(widgetAssocID, request, response);
			}
			return "editSpecificMonPolVal";
		}
		catch (Exception e) {
			throw new WidgetException((Throwable)e);
		}
	}
	
	/**
	 * Persists the edited widget, either as a multi-device graph choice or as a single monitor and
	 * instance. Database errors become WidgetException.
	 */
	@Override
	public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
		final String isMultiDevices = request.getParameter("isMultiDevices");
		if (isMultiDevices != null && isMultiDevices.equals("true")) {
			// The graph id comes from a parameter whose name ends with typeID, e.g. typeID 4 reads
			// repTypeSel4. A missing or non-numeric value throws NumberFormatException here,
			// before anything is saved.
			final Long graphID = Long.valueOf(request.getParameter("repTypeSel" + request.getParameter("typeID")));
			try {
				final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
				WidgetUtil.setValuesinDO(widgetDO, request);
				// Updates the widget's MonitorReport row with the new graph, or creates one keyed
				// by REPORTID = widgetAssocID.
				Row monRepRow = widgetDO.getRow("MonitorReport");
				if (monRepRow != null) {
					monRepRow.set("GRAPHID", (Object)graphID);
					widgetDO.updateRow(monRepRow);
				}
				else {
					monRepRow = new Row("MonitorReport");
					monRepRow.set("REPORTID", (Object)widgetAssocID);
					monRepRow.set("GRAPHID", (Object)graphID);
					widgetDO.addRow(monRepRow);
				}
				// The flag row is updated or created in the same widgetDO, so the single
				// DataAccess.update below writes the graph and the flag together.
				final Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"isMultiDevices", 0));
				if (multiDevItr.hasNext()) {
					final Row multiDevRow = (Row) multiDevItr.next();
					multiDevRow.set("VALUECOLUMN", (Object)"true");
					widgetDO.updateRow(multiDevRow);
				}
				else {
					final Row multiDevRow = new Row("AddnlReportParams");
					multiDevRow.set("ID", (Object)widgetAssocID);
					multiDevRow.set("KEYCOLUMN", (Object)"isMultiDevices");
					multiDevRow.set("VALUECOLUMN", (Object)"true");
					widgetDO.addRow(multiDevRow);
				}
				DataAccess.update(widgetDO);
			}
			catch (DataAccessException dae) {
				throw new WidgetException((Throwable)dae);
			}
		}
		else {
			// monID must parse as a Long. instID is stored as given, so a missing parameter stores
			// a null instance and removes the instance filter.
			final Long monitorID = Long.valueOf(request.getParameter("monID"));
			final String instance = request.getParameter("instID");
			try {
				final DataObject monitorDO = this.getMonitorDO(widgetAssocID);
				Row monitorRow = monitorDO.getRow("WidgetMonitorDetails");
				if (monitorRow != null) {
					monitorRow.set("MONITORID", (Object)monitorID);
					monitorRow.set("INSTANCE", (Object)instance);
					monitorDO.updateRow(monitorRow);
				}
				else {
					monitorRow = new Row("WidgetMonitorDetails");
					monitorRow.set("ASSOCIATIONID", (Object)widgetAssocID);
					monitorRow.set("MONITORID", (Object)monitorID);
					monitorRow.set("INSTANCE", (Object)instance);
					monitorDO.addRow(monitorRow);
				}
				DataAccess.update(monitorDO);
				// The monitor row and the flag are written in two separate updates. If this second
				// part fails, the new monitor row is already stored.
				final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
				final Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"isMultiDevices", 0));
				if (multiDevItr.hasNext()) {
					final Row multiDevRow = (Row) multiDevItr.next();
					multiDevRow.set("VALUECOLUMN", (Object)"false");
					widgetDO.updateRow(multiDevRow);
				}
				else {
					final Row multiDevRow = new Row("AddnlReportParams");
					multiDevRow.set("ID", (Object)widgetAssocID);
					multiDevRow.set("KEYCOLUMN", (Object)"isMultiDevices");
					multiDevRow.set("VALUECOLUMN", (Object)"false");
					widgetDO.addRow(multiDevRow);
				}
				DataAccess.update(widgetDO);
			}
			catch (DataAccessException dae2) {
				throw new WidgetException((Throwable)dae2);
			}
		}
	}
	
	/**
	 * Returns an SQL fragment filtering the raw table by the stored instance, e.g. " and
	 * <rawtable>.INSTANCE='C:'". If there is no monitor row or no instance, it returns "" so
	 * callers can append the result without checking.
	 */
	@Override
	protected String getMonitorInstance(final Long widgetAssocID) throws DataAccessException {
		String toRet = "";
		final DataObject monDO = this.getMonitorDO(widgetAssocID);
		final Row monRow = monDO.getRow("WidgetMonitorDetails");
		Object temp = null;
		if (monRow != null && (temp = monRow.get("INSTANCE")) != null) {
			// the instance is user-supplied, so quotes are doubled inside the SQL literal
			toRet = " and " + ReportUtil.getInstance().getTodayRawTableName(this.isNumericPoll(widgetAssocID)) + ".INSTANCE='" + temp.toString().replace("'", "''") + "'";
		}
		return toRet;
	}
	
	/**
	 * Returns the raw INSTANCE value, or null when the widget has no WidgetMonitorDetails row or
	 * the instance is null.
	 */
	private Object getInstanceValue(final Long widgetAssocID) throws DataAccessException {
		final Row monRow = this.getMonitorDO(widgetAssocID).getRow("WidgetMonitorDetails");
		return monRow != null ? monRow.get("INSTANCE") : null;
	}
	
	/**
	 * Delegates to WidgetUtil using the widget's monitor id. The result chooses between numeric
	 * and text raw tables.
	 */
	private boolean isNumericPoll(final Long widgetAssocID) throws DataAccessException {
		return WidgetUtil.isNumericPoll(this.getMonitorID(widgetAssocID));
	}
	
	/**
	 * Loads the option lists for the multi-device editor into the request: module display names,
	 * graph info, script templates, standards and vendors. It then restores the stored flag and
	 * graph selection.
	 */
	private void setDefaultValuesForMultiDevices(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		request.setAttribute("ExchangeModuleDisplayNames", (Object)XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());
		request.setAttribute("MSSQLModuleDisplayNames", (Object)MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
		request.setAttribute("ADModuleDisplayNames", (Object)ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
		request.setAttribute("ExchangeGraphInfo", (Object)CustomGraphInfoParser.getInstance().getAllGraphForExchange());
		request.setAttribute("MSSQLGraphInfo", (Object)CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
		request.setAttribute("ADGraphInfo", (Object)CustomGraphInfoParser.getInstance().getAllGraphForAD());
		request.setAttribute("ScriptGraphInfo", (Object)ScriptUtil.getInstance().getAllScriptTemplatesForWidget());
		request.setAttribute("Standards", (Object)GraphInfoDBUtil.getInstance().getAllStandardDetails());
		request.setAttribute("Vendors", (Object)GraphInfoDBUtil.getInstance().getAllVendorDetailsWithID());
		final DataObject widgetDO = this.getWidgetDO(widgetAssocID);
		final Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"isMultiDevices", 0));
		String isMultiDevices = null;
		if (multiDevItr.hasNext()) {
			final Row multiDevRow = (Row) multiDevItr.next();
			isMultiDevices = multiDevRow.get("VALUECOLUMN").toString();
		}
		// Any stored value other than "true", including a missing row, shows the form in
		// single-device mode.
		if (isMultiDevices != null && isMultiDevices.equals("true")) {
			request.setAttribute("isMultiDevices", (Object)"true");
		}
		else {
			request.setAttribute("isMultiDevices", (Object)"false");
		}
		WidgetUtil.setValuesInRequest(widgetDO, request);
		// When a graph is stored, its id and display category are restored. Only category "4" also
		// needs the vendor or standard id.
		final Row monRepRow = widgetDO.getRow("MonitorReport");
		if (monRepRow != null) {
			final String graphID = monRepRow.get("GRAPHID").toString();
			request.setAttribute("selGraphID", (Object)graphID);
			final String catID = SpecificTopNValues.getDisplayCategoryID(graphID);
			if (catID.equals("4")) {
				request.setAttribute("selVenStdID", (Object)this.getVendorStandardID(graphID));
			}
			request.setAttribute("selTypeID", (Object)catID);
		}
	}
	
	/**
	 * Returns "s_" plus the standard id or "v_" plus the vendor id linked to the graph, e.g.
	 * "s_12". Errors are printed and not thrown.
	 */
	private String getVendorStandardID(final String graphID) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String query = "select sg.STANDARDID,vg.VENDORID from GRAPHDETAILS gd left join VENDORGRAPHDETAILS vg on gd.GRAPHID=vg.GRAPHID left join STANDARDGRAPHDETAILS sg on gd.GRAPHID=sg.GRAPHID where gd.GRAPHID=?";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setLong(1, Long.parseLong(graphID));
			rs = stmt.executeQuery();
			// Left joins return a row even when the graph has neither link. Only the first row is
			// read, and a standard id is preferred over a vendor id.
			if (rs.next()) {
				Object temp;
				if ((temp = rs.getObject(1)) != null) {
					return "s_" + temp.toString();
				}
				if ((temp = rs.getObject(2)) != null) {
					return "v_" + temp.toString();
				}
			}
		}
		catch (Exception e3) {
			e3.printStackTrace();
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reached when no row matches, both ids are null, or an error occurred.
		return "";
	}
	
	/**
	 * Loads the widget rows together with its MonitorReport row, matched by REPORTID =
	 * ASSOCIATIONID. Both generateWidget and saveEdit use this data object.
	 */
	private DataObject getWidgetDO(final Long widgetAssocID) throws DataAccessException {
		final SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
		sq.addSelectColumn(new Column("MonitorReport", "*"));
		sq.addJoin(new Join("WidgetAssociation", "MonitorReport", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
		return DataAccess.get(sq);
	}

	/**
	 * Builds the multi-device query that averages each device's current samples for the widget's
	 * graph. Filter values are added to stmtValues and stmtTypes in the same order as their ?
	 * placeholders appear.
	 */
	private String getQuery(final ReportParams params, final ReportResponse resp, final ArrayList stmtValues, final ArrayList<Integer> stmtTypes) throws Exception {
		final String dbType = PureServerUtils.getDatabaseName();
		final StringBuffer queryBuf = new StringBuffer();
		String selPrefix = "";
		if (dbType.equals("POSTGRESQL")) {
			selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,PolledData.NAME,";
		}
		else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// MSSQL limits rows with TOP in the select clause. For example, range type 1 with
			// showOnly 10 gives "select Top 10 DISPLAYNAME,...".
			if (params.range.type != 0 && params.range.showOnly > 0) {
				topStr = "Top " + params.range.showOnly;
			}
			selPrefix = "select " + topStr + " DISPLAYNAME,PolledData.PARENTOBJ,PolledData.NAME,";
		}
		final StringBuffer graphNameBlock = this.getGraphNameBlock(params, resp);
		queryBuf.append(selPrefix);
		queryBuf.append("avg(VAL) as val,NUMERICTYPE, PolledData.POLICYNAME as policyname from ");
		queryBuf.append(ReportUtil.getInstance().getTodayRawTableName());
		queryBuf.append(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID");
		// The graph join comes first and has no placeholder, so parameter order starts with the
		// filters below: category, then group ids, then business view or user filter.
		queryBuf.append(graphNameBlock);
		queryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME ");
		// The quoted placeholder, quotes included, is replaced by ? and the category is bound as a
		// string.
		if (params.category != null) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'", "'\\$CATEGORY'", "?"));
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);
		}
		// A logicalGroupId of 0 means no group filter. inQueryFormation writes the IN list and
		// adds its values to the parameter lists.
		if (params.logicalGroupId != 0L) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )", "\\$LOGICALGROUP", ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes)));
		}
		// A business view and the per-user filter exclude each other; the business view wins when
		// both are set.
		if (params.bview != null) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'", "'\\$BVIEW'", "?"));
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);
		}
                else if(params.userName != null){
                    queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName,stmtValues,stmtTypes));
                }
		// Only samples at or after the latest poll time are averaged, grouped per device,
		// polled-data name and policy.
		queryBuf.append(" WHERE statsD.TTIME>=PolledData.LASTTIMEVALUE group by PARENTOBJ,PolledData.NAME,DISPLAYNAME,NUMERICTYPE,PolledData.POLICYNAME");
		queryBuf.append(this.getOrderBy(params, dbType));
		final String query = queryBuf.toString();
		OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
		return query;
	}
	
	/**
	 * Adds the join that restricts polled data to the widget's stored graph and sets
	 * resp.additionalRespData with the graph's name, display name and units. A widget without a
	 * MonitorReport row ends in DataNotFoundException.
	 */
	private StringBuffer getGraphNameBlock(final ReportParams params, final ReportResponse resp) throws DataNotFoundException {
		final StringBuffer sb = new StringBuffer();
		sb.append(" INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=");
		final SelectQuery sqi = (SelectQuery) new SelectQueryImpl(new Table("MonitorReport"));
		sqi.addSelectColumn(new Column("MonitorReport", "*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
		sqi.addJoin(new Join("MonitorReport", "GRAPHDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
		sqi.setCriteria(new Criteria(new Column("MonitorReport", "REPORTID"), (Object)params.reportID, 0));
		try {
			final DataObject monDO = DataAccess.get(sqi);
			final Row monRow = monDO.getRow("MonitorReport");
			// The graph id is a value read from the database and is appended directly into the
			// SQL, not bound as a parameter.
			sb.append(monRow.get("GRAPHID"));
			final Map graphMap = new HashMap();
			final String yAxisText = monDO.getRow("GRAPHDETAILS", monRow).get("YAXISTEXT").toString();
			graphMap.put("source", monDO.getRow("GRAPHDETAILS").get("GRAPHNAME"));
			// For example, display name "Memory" with y-axis text "%" gives "Memory (%)".
			// monitorDispName keeps the bare display name.
			graphMap.put("displayName", monDO.getRow("GRAPHDETAILS").get("DISPLAYNAME") + " (" + yAxisText + ")");
			graphMap.put("monitorDispName", monDO.getRow("GRAPHDETAILS").get("DISPLAYNAME"));
			graphMap.put("units", yAxisText);
			resp.additionalRespData = graphMap;
			return sb;
		}
		catch (Exception dae) {
			throw new DataNotFoundException(dae);
		}
	}
	
	/**
	 * Range type 1 sorts by value descending and type 2 ascending. Any other type sorts by device
	 * display name.
	 */
	private String getOrderBy(final ReportParams params, final String dbType) {
		if (dbType.equals("MSSQL")) {
			switch (params.range.type) {
			case 1: {
				return " order by val DESC";
			}
			case 2: {
				return " order by val";
			}
			default: {
				return " order by DISPLAYNAME";
			}
			}
		}
		else {
			// PostgreSQL limits rows here instead of in the select clause. For example, type 1
			// with showOnly 10 gives " order by val DESC LIMIT 10 OFFSET 0".
			if (dbType.equals("POSTGRESQL")) {
				switch (params.range.type) {
				case 1: {
					return " order by val DESC LIMIT " + params.range.showOnly + " OFFSET 0";
				}
				case 2: {
					return " order by val LIMIT " + params.range.showOnly + " OFFSET 0";
				}
				default: {
					return " order by DISPLAYNAME";
				}
				}
			}
			// For database types other than MSSQL and PostgreSQL, no ordering is added.
			return "";
		}
	}
}
