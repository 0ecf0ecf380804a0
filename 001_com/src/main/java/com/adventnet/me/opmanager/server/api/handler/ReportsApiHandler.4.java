package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handlers for the reports API. Each public method builds a Vector or Map payload, stores
 * it under "reportsDataList" in params.resp.prop, and hands off to getReportsDataResponse.
 */
public class ReportsApiHandler extends DefaultAPIHandler{

	/**
	 * Builds the report tree: one entry per ReportType, each holding a single untitled group that
	 * lists its visible reports. It then adds an optional "My Favorites" entry and a final promo
	 * map. Any exception is only printed, so on failure no response is written.
	 */
	public void getReportsList(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		boolean isFavourite = "true".equalsIgnoreCase(request.getParameter("isFavouriteNeeded"));
		String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
		boolean isUserAuthorized = UserUtil.getInstance().isUserAuthorized(Long.parseLong(userId));
		Long repDatasrcId=-1L;
		Vector toRet = new Vector();
		Map promoMap = new HashMap();
		SelectQuery sqi = new SelectQueryImpl( new Table("ReportDefinition"));
		sqi.addSelectColumn( new Column("ReportDefinition","*"));
		sqi.addSelectColumn( new Column("ReportType","*"));
		sqi.addSelectColumn( new Column("CustomReport","*"));
		sqi.addSelectColumn( new Column("MyFavouriteReports","*"));
		// Inner join on the type, so a definition whose TYPE has no ReportType row is left out.
		// The CustomReport join is a left join, so its row is only present for custom reports.
		sqi.addJoin( new Join("ReportDefinition","ReportType", new String[]{"TYPE"},new String[]{"ID"},2));
		sqi.addJoin( new Join("ReportDefinition","CustomReport", new String[]{"ID"},new String[]{"ID"},1));

		if(request.getParameter("hideintegratedReports") != null && request.getParameter("hideintegratedReports").equals("true")) {
			sqi.setCriteria(new Criteria(new Column("ReportType","NAME"),"Custom Reports",1));
		}

		// Left join that matches only this user's favourites. A report favourited by other users
		// still yields a single row with no MyFavouriteReports data.
		sqi.addJoin(new Join("ReportDefinition","MyFavouriteReports",
				new Criteria(new Column("ReportDefinition","ID"), new Column("MyFavouriteReports","ID"), 0)
				.and(new Column("MyFavouriteReports","USERID"), userId, 0),
				1));

		// Types come out in ascending ID order, and reports within a type in descending ID order,
		// so the newest come first.
		sqi.addSortColumn( new SortColumn( new Column("ReportType","ID"), true ) );
		sqi.addSortColumn( new SortColumn( new Column("ReportDefinition","ID"), false ) );
		try {
			DataObject repDO = DataAccess.get(sqi);
			Properties p = null;
			Properties grpProps = null;
			Vector groupList = null;
			Vector reportList = null;
			Vector favReports = new Vector();
			Properties favP = null;
			Properties favGrpProps = null;
			Properties repProps = null;
			Vector favGroup = null;
			Row typeRow,repDefRow;
			String displayNameStr;
			String url = "/reports/GenerateReports.do?firstTime=true&reportID=";
			Iterator it = repDO.getRows("ReportType");
			while (it.hasNext()) {
				typeRow = (Row)it.next();
				p = new Properties();
				toRet.add(p);
				displayNameStr = (String)typeRow.get("NAME");
				p.put("displayName", NmsUtil.GetString(displayNameStr));
				p.put("Name", displayNameStr);

				groupList = new Vector();
				p.put("list", groupList);

				grpProps = new Properties();
				groupList.add(grpProps);
				grpProps.setProperty("title", "");

				reportList = new Vector();
				grpProps.put("list", reportList);
				Iterator it1 = repDO.getRows("ReportDefinition",typeRow);
				while (it1.hasNext()) {
					repProps = new Properties();
					repDefRow = (Row)it1.next();
					// With hideintegratedReports set, custom-report-sourced definitions are
					// skipped unless their TYPE is the advanced report type.
					boolean hideintegratedReports = "true".equalsIgnoreCase(request.getParameter("hideintegratedReports"));
					if(hideintegratedReports)
					{
						repDatasrcId =(Long) repDefRow.get("DATASOURCE");
						if(repDatasrcId.equals(CustomReportUtil.customreportID) && !repDefRow.get("TYPE").equals(CustomReportUtil.advReportType))
							continue;
					}
					repDatasrcId =(Long) repDefRow.get("DATASOURCE");
					repProps.put("displayName", NmsUtil.GetString((String) repDefRow.get("NAME")));
					List standardEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.reports.hardwareinfo.title",
							"URLs Availability",
							"URLs by Response Time" ,
							"DCs by CPU Utilization",
							"DCs by Memory Utilization",
							"DCs by Disk Utilization",
							"DCs Availability Report"
							));
					List hideRepInCentral = new ArrayList(Arrays.asList(
							"Workflow Logs",
							"webclient.suppress.devices.reports",
							"webclient.credential.devices.report",
							"widget.name.devicesdown",
							
							"webclient.opm.reports.meraki.down"
							)); 
					List mspEditionRestrictedReports = new ArrayList(Arrays.asList(
							"URLs Availability",							
							"URLs by Response Time",
							"webclient.url.monitors.report",
							
							"webclient.opm.reports.meraki.down"
							));
                    List liteEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.opm.reports.vpnSummary"
					));
                    List freeEditionRestrictedReports = new ArrayList(Arrays.asList(
							"webclient.opm.reports.vpnSummary"
					));
					// Skips reports by name. Some are hidden when the server role is 1, "Disk
					// Forecast By Time" is always hidden, and the rest depend on the edition
					// flags. Names are compared exactly, including the resource keys.
					if((NmsUtil.getServerRole() == 1 && hideRepInCentral.contains((String) repDefRow.get("NAME"))) || ((String) repDefRow.get("NAME")).equals("Disk Forecast By Time") || ( NmsUtil.isOPMStandardEdition && standardEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isMSPEdition && mspEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isOPMLiteEdition && liteEditionRestrictedReports.contains((String) repDefRow.get("NAME"))) || ( NmsUtil.isFreeEdition && freeEditionRestrictedReports.contains((String) repDefRow.get("NAME")))){
						continue;
				    }
                    // userProps and userRoles are read but not used in the check below.
                    Properties userProps = (Properties)APIThreadLocal.get();
                    List<String> userRoles=(List)userProps.get("USERROLE");
                    // Permission gate by datasource. The && binds tighter than ||, so each
                    // datasource group is paired with its own permission check. Workflow reports
                    // are also hidden on the standard edition. Custom reports need either admin or
                    // operator access.
                    if((ReportUtil.workflowReportId!=null && repDatasrcId.equals(ReportUtil.workflowReportId) && (!ITOMAAAUtil.checkUserPermission("workflowRead") || NmsUtil.isOPMStandardEdition)) ||
                            ((ReportUtil.eventsReportId!=null && repDatasrcId.equals(ReportUtil.eventsReportId)) || (ReportUtil.alertReportId!=null && repDatasrcId.equals(ReportUtil.alertReportId)) || (ReportUtil.bgpSourceReportID!=null && repDatasrcId.equals(ReportUtil.bgpSourceReportID)) || (ReportUtil.topSourceReportID!=null && repDatasrcId.equals(ReportUtil.topSourceReportID)) || (ReportUtil.alertNotesReportId!=null && repDatasrcId.equals(ReportUtil.alertNotesReportId))) && !ITOMAAAUtil.checkUserPermission("alarmsRead") ||
                            (ReportUtil.notificationLogsReportId!=null && repDatasrcId.equals(ReportUtil.notificationLogsReportId)) && !ITOMAAAUtil.checkUserPermission("notificationProfileRead") ||
							(ReportUtil.suppressedDevicesReportID!=null && repDatasrcId.equals(ReportUtil.suppressedDevicesReportID)) && !ITOMAAAUtil.checkUserPermission("monitoringWrite") ||
                            (ReportUtil.customReportId!=null && repDatasrcId.equals(ReportUtil.customReportId)) && !ITOMAAAUtil.checkUserPermission("adminAccess")&& !ITOMAAAUtil.checkUserPermission("operatorAccess") ){
                    	continue;
                    }
					boolean hideHardware =  "true".equalsIgnoreCase(request.getParameter("hideHardwareReport"));
				if(hideHardware && repDatasrcId.equals(HardwareSensorUtil.getHardwareReptDatasourceID())){
					continue;
				}
                    repProps.put("Name", repDefRow.get("NAME"));
					repProps.put("id", repDefRow.get("ID"));
					repProps.setProperty("desc", NmsUtil.GetString((String) repDefRow.get("DESCRIPTION")));
					repProps.setProperty("url", url + repDefRow.get("ID"));
					reportList.add(repProps);
					// isCustom is "true" exactly when the left join produced a CustomReport row
					// for this definition.
					Iterator <Row> it2 = repDO.getRows("CustomReport",repDefRow);
					repProps.setProperty("isCustom",Boolean.toString(it2.hasNext()));
					if ("True".equalsIgnoreCase(repProps.getProperty("isCustom"))) {
						repProps.setProperty("customStatus", NmsUtil.GetString("webclient.reports.isfavourite.true"));
					}
					else{
						repProps.setProperty("customStatus", NmsUtil.GetString("webclient.reports.isfavourite.false"));
					}
					// Favourites share the same Properties object as the entry in the type list,
					// so any later change shows in both places.
					if (repDO.getRows("MyFavouriteReports",repDefRow).hasNext()) {
						repProps.setProperty("isFavourite", NmsUtil.GetString("webclient.reports.isfavourite.true"));
						favReports.add(repProps);
					}
				}
				// The server health entry has no url property. Both synthetic entries are added
				// only to the "System" group and never when the server role is 1.
				if (displayNameStr.equalsIgnoreCase("System") && NmsUtil.getServerRole()!= 1 ){
					Properties serverhealthRepProps = new Properties();
					serverhealthRepProps.put("displayName", NmsUtil.GetString("webclient.reports.name.dcerrfornctlogs"));
					serverhealthRepProps.put("id","ServerHealthReport");
					serverhealthRepProps.setProperty("desc", NmsUtil.GetString("webclient.reports.desc.dcerrfornctlogs"));
					reportList.add(serverhealthRepProps);
				}
				// The audit entry additionally requires isUserAuthorized for the calling user.
				if (displayNameStr.equalsIgnoreCase("System") && isUserAuthorized && NmsUtil.getServerRole()!= 1 ){
					Properties auditRepProps = new Properties();
					auditRepProps.put("displayName", NmsUtil.GetString("webclient.auditreport.header"));
					auditRepProps.put("id","Audit");
					auditRepProps.setProperty("desc",NmsUtil.GetString("webclient.auditreport.header"));
					auditRepProps.setProperty("url", "/reports/AuditReport.do");
					reportList.add(auditRepProps);
				}
			}
			// favReports is collected even when favourites are not requested, because its size
			// still feeds the promo map below.
			if (isFavourite) {
				favP = new Properties();
				toRet.add(favP);
				favP.setProperty("displayName", NmsUtil.GetString("My Favorites"));
				favP.setProperty("Name", "My Favorites");

				favGroup = new Vector();
				favP.put("list", favGroup);

				favGrpProps = new Properties();
				favGroup.add(favGrpProps);
				favGrpProps.setProperty("title", "");

				favGrpProps.put("list", favReports);
			}
			// The flag is true for any favourite count other than 8, including zero.
			promoMap.put("FavoriteReports",favReports.size()!=8);
			promoMap.put("ScheduleReports", ScheduleReportUtil.getInstance().isScheduleReportConfigured());
			promoMap.put("CustomReports", ReportUtil.getInstance().iscustomReportCreated());
			// The promo map is always the last element of toRet, after all type entries.
			toRet.add(promoMap);

		    params.resp.prop.put("reportsDataList",toRet);

		    params.resp.getReportsDataResponse(params, request, response);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a single map of defaults for the new-report form. The helpers are called in order
	 * and each one fills defMap.
	 */
	public void createNewReport(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		Vector defVec = new Vector();
		Map defMap = new HashMap();
		String defaultRepName = getDefaultRepName();
		defMap.put("defaultRepName", defaultRepName);

		addAddOnMonitors(defMap);
		setInventoryFields(defMap);
		setInventoryFieldsForInterfaces(defMap);

		loadDefaultOptions(defMap);
		defVec.add(defMap);
		params.resp.prop.put("reportsDataList",defVec);
		params.resp.getReportsDataResponse(params, request, response);

	}

	/**
	 * venID must be prefixed with "v_" (vendor) or "s_" (standard), followed by a numeric id. Any
	 * other prefix leaves graphs null, and the loop below then throws a NullPointerException. A
	 * null venID fails at startsWith.
	 */
	public void getMonitors(APIRequestParams params , HttpServletRequest request, HttpServletResponse response)  throws Exception {
		String venID = request.getParameter("venID");
		DataObject graphs = null;
		if (venID.startsWith("v_")) {
			graphs = getVendorMonitors(new Long(venID.substring(2)));
		}
		else if (venID.startsWith("s_")) {
			graphs = getStdMonitors(new Long(venID.substring(2)));
		}
		Row gRow = null, pRow = null;
		Iterator it =graphs.getRows("GRAPHDETAILS");
		Vector monVec = new Vector();
		while(it.hasNext()) {
			gRow = (Row)it.next();
			pRow = graphs.getRow("PROTOCOLDETAILS",gRow);
			Map monMap = new HashMap();
			monMap.put("id", gRow.get("GRAPHID"));
			// When the graph has a protocol, its name is appended in parentheses, for example "CPU
			// Utilization(SNMP)".
			monMap.put("name", NmsUtil.GetString(gRow.get("DISPLAYNAME").toString()) + (pRow != null ? "(" + pRow.get("PROTOCOLNAME").toString() + ")" : ""));
			monVec.add(monMap);
		}
		params.resp.prop.put("reportsDataList",monVec);
		params.resp.getReportsDataResponse(params, request, response);
	}

	public void getDefaultServices(APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The type parameter must parse as an int, or a NumberFormatException escapes before the
		// try block. Unknown types return an empty map.
		int repType = Integer.parseInt(request.getParameter("type"));
		Vector defSerVec = new Vector();
		// A LinkedHashMap keeps entries in the order the helpers insert them.
		Map servMap = new LinkedHashMap();
		try{
			switch(repType){
			case 4:
			case 24:
				// Types 4 and 24 both list every service monitor name, sorted through the TreeSet.
				setAllServiceMonitors(new TreeSet(ServicesUtil.getInstance().getServiceDetails().keySet()), servMap);
				break;
			case 31://ntservices reports
				setAllNTservices(servMap);
				break;
			case 32://mssql reports
				setAllServices(MSSQLMonitoringUtil.getAllMSSQLServiceDefinitions(), servMap);
				break;
			case 33://exchange monitors reports
				setAllServices(ConfigureExchangeMonitors.getAllExchangeServiceDefinitions(), servMap);
				break;
			case 34://ad monitors reports
				setAllServices(ConfigureExchangeMonitors.getAllADServiceDefinitions(), servMap);
				break;
			case 35://process reports
				setAllProcesses(servMap);
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		defSerVec.add(servMap);
		params.resp.prop.put("reportsDataList",defSerVec);
		params.resp.getReportsDataResponse(params, request, response);
	}

	/**
	 * Loads one report definition with its optional additional criteria and parameter rows. Both
	 * joins are left joins, so a report without them still loads.
	 */
	private DataObject getBaseDetails(Long originalID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition", "ReportAdditionalCriteria", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
		sq.addJoin(new Join("ReportDefinition","AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), originalID, 0));
		return DataAccess.get(sq);
	}

	private Object getReportType(String typeName) throws DataAccessException {
		// Throws a NullPointerException if no ReportType has this name. With duplicate names, the
		// first row returned is used.
		return DataAccess.get("ReportType", new Criteria(new Column("ReportType", "NAME"), typeName, 0)).getRow("ReportType").get("ID");
	}

	/**
	 * Adds one field per comma-separated token. LEVEL records the token's 0-based position, so
	 * "a,b" gives levels 0 and 1. A null parameter makes the StringTokenizer constructor throw.
	 */
	private void updateFieldParams(DataObject toWrite, Object id, HttpServletRequest request) throws DataAccessException{
		String selectedColumnsStr = request.getParameter("selectedColumnsStr");
		StringTokenizer st2 = new StringTokenizer(selectedColumnsStr, ",");
		int i = 0;
		while (st2.hasMoreElements()) {
			Row fieldRow = new Row("InventoryFieldProps");			
			fieldRow.set("ID", addInventoryField(toWrite, id, (String)st2.nextElement()));
			fieldRow.set("LEVEL", new Integer(i));
			toWrite.addRow(fieldRow);
			i++;
		}
	}

	private void updateSummaryField(DataObject toWrite, Object id, HttpServletRequest request, String propKey) throws DataAccessException{
		Row fieldRow = new Row("InventorySummaryField");			
		fieldRow.set("ID", addInventoryField(toWrite, id, request.getParameter(propKey)));
		toWrite.addRow(fieldRow);
	}

	/**
	 * Adds a UID row, then a field row keyed by that UID. The ID is read right after addRow,
	 * presumably a generated value assigned by the DataObject. A "c_" prefix marks a custom field,
	 * where "c_7" becomes FIELDID 7. Any other value must parse as a Long property id.
	 */
	private Object addInventoryField(DataObject toWrite, Object id, String summaryProp) throws DataAccessException{
		Row uRow = new Row("InventoryFieldUID");
		toWrite.addRow(uRow);
		Object uid = uRow.get("ID");
		if (summaryProp.startsWith("c_")) {
			Row custRow = new Row("InventoryCustomFields");
			custRow.set("ID", uid);
			custRow.set("REPORTID", id);
			custRow.set("FIELDID", Integer.valueOf(summaryProp.substring(2))); 
			toWrite.addRow(custRow);
		}
		else {
			Row moRow = new Row("InventoryMOFields");
			moRow.set("ID", uid);
			moRow.set("REPORTID", id);
			moRow.set("PROPID", Long.valueOf(summaryProp));
			toWrite.addRow(moRow);
		}
		return uid;
	}
	
	/**
	 * Picks the request parameter that holds the graph id for the performance report subtype.
	 * Every type other than 3, 4 and 5 falls back to "perfMon". Long.valueOf throws if the
	 * parameter is missing or not numeric.
	 */
	private Long getGraphID (HttpServletRequest request, int perfRepType) {		
		String fieldStr = null;
		switch (perfRepType) {
			case 4:
				fieldStr = "mssqlMon";
				break;
			case 5:
				fieldStr = "adMon";
				break;	
			case 3:
				fieldStr = "exchangeMon";
				break;	
			default:
				fieldStr = "perfMon";
		}
		return Long.valueOf(request.getParameter(fieldStr));
	}
}
