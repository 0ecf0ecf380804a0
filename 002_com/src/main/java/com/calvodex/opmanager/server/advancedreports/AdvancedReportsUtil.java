/*
 * Builds the column catalogue that the advanced-report designer shows, and turns a saved report
 * definition into SQL, runs it and shapes the rows for display or export. getModuleData reads
 * modules from the shared data store and groups their columns, filters and synthetic performance
 * and availability monitor entries. generateReport sends filters, group-by settings and selected
 * columns through generateInventoryQuery, which writes the select list, joins, role restriction,
 * availability subquery, WHERE clause and GROUP BY. It then requires a read-only SELECT, wraps it
 * with performance subqueries through AdvancedReportQueryHelper, adds ORDER BY and paging, binds
 * filter values and converts each row into a map with group rowspans. Instance fields gather state
 * across these calls and nothing resets them, so later calls on one instance depend on what
 * earlier calls left behind.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jtds.jdbc.ClobImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the state of a single report build: the module being queried, filter
 * fragments, selected column names, group-by details and headers.
 */
public class AdvancedReportsUtil {

	/**
	 * Shared data store that supplies Module and Component definitions by id.
	 */
	AdvancedReportsDataStore dataStore;
	/**
	 * Offset in the query buffer where select columns are inserted, just before "FROM
	 * <basetable>"; -1 means not yet located. It moves forward after each insert, so each
	 * component's columns land after the previous component's.
	 */
	int indexOfFromMObj=-1;
	/**
	 * When true, the query is rewritten to a count and each row yields "records" and "total"
	 * instead of report data.
	 */
	private boolean getOnlyModelData=false;
	/**
	 * Paging settings read as "page", "rows", "totalrows" and "records"; null means no paging.
	 */
	private Properties paginationProps=null;
	/**
	 * Preview runs cap the non-export statement at 1000 rows.
	 */
	private boolean isPreviewReport =false;
	
	/**
	 * Uses the shared data store with no paging and full row data.
	 */
	public AdvancedReportsUtil(){
		this.dataStore = AdvancedReportsDataStore.getInstance();
	}
	
	/**
	 * getOnlyColumnData switches the report into count mode; props supplies the paging keys used
	 * by addLimitToInventoryQuery and the final paging summary.
	 */
	public AdvancedReportsUtil(Properties props,boolean getOnlyColumnData){
		this.dataStore = AdvancedReportsDataStore.getInstance();
		this.paginationProps=props;
		this.getOnlyModelData=getOnlyColumnData;
	}
	
	/**
	 * Factory methods for the model objects; populateCustomFieldsData builds its custom-field
	 * component through them.
	 */
	public Module getNewModuleObject() {
		return new Module();
	}

	public Component getNewComponentObject() {
		return new Component();
	}

	public InventoryProperties getNewInventoryPropertiesObject() {
		return new InventoryProperties();
	}
	
	/**
	 * Display headers that initHeader appends to each time it runs; generateReport returns them
	 * and XLS export writes them first.
	 */
	List headers=new ArrayList();
	private Set moNamesForPerformanceData = new LinkedHashSet();
	/**
	 * Group-by component id to column name, filled by getGroupByWithOrder; a second group-by on
	 * the same component replaces the first entry. initHeader checks it for component 1
	 * DISPLAYNAME.
	 */
	private Map groupByIdVsColName = new HashMap();
	private Set moIdsSet = new LinkedHashSet();
	/**
	 * Set by generateInventoryQuery, and read afterwards by the group-by, filter, select-column,
	 * count and ordering code, so that method must run before them.
	 */
	private Module module;
	/**
	 * Every "table.column" reference put into the select list or the group-by; the linked set
	 * drops duplicates, keeps insertion order and later supplies the GROUP BY list.
	 */
	private Set<String> allColumnsFormattedNames = new LinkedHashSet<>();
	private Set<String> displayNamesForResultSet = new LinkedHashSet<>();
	/**
	 * Number of group-by levels from the criteria; row grouping in generateReport reads at most
	 * the first two.
	 */
	private int groupByCount=0;
	/**
	 * Display names of the group-by columns in order; they double as result-set column labels when
	 * rows are grouped.
	 */
	private List groupByDisplayNames = new ArrayList();
	/**
	 * Set once the module's default WHERE clause is written, so addFilters and the alert time
	 * block start with AND instead of WHERE.
	 */
	private boolean defaultCond=false;
	/**
	 * Mixed map: each filter id maps to an SQL fragment ending in a "?" placeholder, and the keys
	 * "values" and "types" hold maps from filter id to bind value and to a numeric flag.
	 */
	protected Map filtersMap = new HashMap();
	private JSONObject filters;
	private boolean hasAvailabilityfilters;	
	/**
	 * Display name to column properties for columns whose raw values must be mapped, either
	 * through filterValues or a custom function; looked up by result-set column label.
	 */
	private Map<String,InventoryProperties> customFunctions = new HashMap<String,InventoryProperties>();
	private AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
	/**
	 * Flags for tables already joined by the select columns and for tables that only the filters
	 * use; addDefaultFilterTablesIntoQuery joins a table when a filter needs it and the select did
	 * not join it.
	 */
	private boolean opManagerObjectPresentInQuery=false,nodePresentInQuery=false,topoObjectPresentInQuery=false;
	private boolean opManagerObjectPresentInFilter=false,nodePresenttInFilter=false,topoObjectPresentInFilter=false;
	private boolean snmpInterfacePresentInQuery = false,snmpInterfacePresentInFilter = false;
	/**
	 * Component ids already placed in a designer group; never cleared, so a component appears only
	 * once per instance even across calls.
	 */
	private List<String> allComponentIds = new ArrayList<String>();
	/**
	 * Interface monitor names mapped to translation keys; used for module 2 performance columns
	 * and for the computed total columns.
	 */
	public static Map<String,String> interfaceMonitorsNamevsDisplayName = new HashMap<>();

	/**
	 * Availability monitor names mapped to display text or translation keys; generateReport also
	 * matches upper-cased result column names against these keys to format durations.
	 */
	public static Map<String,String> allAvailabilityMonitorsNamevsDisplayName = new HashMap<>();
	/**
	 * Created fresh for each generateReport call and shares the builder's params.
	 */
	private AdvancedReportQueryHelper arqh = null;
	static {
		// Both maps are filled once when the class loads; as HashMaps their iteration order is not
		// insertion order, and that order decides the order of the monitor entries built from
		// them.
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Traffic", "opmanager.advancedreports.InterfaceRxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Traffic", "opmanager.advancedreports.InterfaceTxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Errors", "opmanager.advancedreports.InterfaceRxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Errors", "opmanager.advancedreports.InterfaceTxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Discards", "opmanager.advancedreports.InterfaceRxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Discards", "opmanager.advancedreports.InterfaceTxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Utilization", "opmanager.advancedreports.InterfaceRxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Utilization", "opmanager.advancedreports.InterfaceTxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Total Utilization", "webclient.ataglance.totalutil");
		interfaceMonitorsNamevsDisplayName.put("Total Traffic", "opmanager.advancedreports.TotalTraffic");
		
		// Keys here are also the column names of the availability subquery.
		allAvailabilityMonitorsNamevsDisplayName.put("ELEMENTDOWN","Down time");
		allAvailabilityMonitorsNamevsDisplayName.put("DEPENDENTUNAVAILABLE","Dependent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("ONHOLD","On Hold time");
		allAvailabilityMonitorsNamevsDisplayName.put("ONMAINTENANCE","Maintenance Time");
		allAvailabilityMonitorsNamevsDisplayName.put("PARENTDOWN","Parent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("NOTMONITORED","Not Monitored Time");
		allAvailabilityMonitorsNamevsDisplayName.put("UPTIME","Up time");
		allAvailabilityMonitorsNamevsDisplayName.put("Availability","webclient.availreport.chartlabel.availability");

	}

	/**
	 * Lists each module as a map with "ID" and translated "displayName". On a central distributed
	 * console the service and URL modules are left out.
	 */
	public List getModuleData(){
		List modules = new ArrayList();
		Map<Integer,Module> modulesData = dataStore.getModulesData();
		Map moduleIdVsName;
		for(Integer id : modulesData.keySet()){
			if(NmsUtil.isOPMCentral && OpManagerServerUtil.distributed_Console && (id == AdvReportsConstants.SERVICE_MODULE_ID || id == AdvReportsConstants.URL_MODULE_ID)){
				continue;
			}
			moduleIdVsName = new HashMap();
			moduleIdVsName.put("ID", id);
			moduleIdVsName.put("displayName", NmsUtil.GetString(modulesData.get(id).displayName));
			modules.add(moduleIdVsName);
		}
		return modules;
	}

	public boolean isPreviewReport() {
		return this.isPreviewReport;
	}

	public void setIsPreviewReport(boolean isPreviewReport) {
		this.isPreviewReport = isPreviewReport;
	}
	
	/**
	 * Catalogue for one module with no selections and no edit target.
	 */
	public Map getModuleData(String id){
		return getModuleData(id, null,null);
	}
	
	/**
	 * selectedComponentDataForEdit maps component id to a list of column names that should come
	 * back marked isSelected.
	 */
	public Map getModuleData(String id, Map selectedComponentDataForEdit){
		return getModuleData(id, selectedComponentDataForEdit,null);
	}
	
	/**
	 * Returns a map with "columnsToSelect" (group key "1" General or "2" performance, each with
	 * groupHeader and groups), "Filters", "idVsData" (component type to column entry maps) and
	 * "maxPerfCount". When moduleDataForEdit is given, it receives every component, including
	 * synthetic 1000 performance and 1001 availability components, so callers such as initHeader
	 * can resolve display names.
	 */
	public Map getModuleData(String id, Map selectedComponentDataForEdit,Module moduleDataForEdit){
		List filtersData = new ArrayList();
		Map moduleInformation = new HashMap();
		Map idVsData = new HashMap();
		List avaiableColumnsListForCommonData = new ArrayList();
		Map groupedData = new HashMap();
		// The id must parse as an integer. Device and interface modules (1 and 2) get a
		// custom-fields component put into the module object returned by the store, under id 200,
		// replacing any earlier one.
		Module moduleData = dataStore.getModuleData(Integer.parseInt(id));
		if(moduleData.id == 1 || moduleData.id == 2 ){
			populateCustomFieldsData(moduleData.id,moduleData);
		}
		Map<Integer,Component> componentObjects = moduleData.componentData;
		boolean isGeneralPropertiesNeeded = false;
		componentsLoop:
		for(Integer componentId : componentObjects.keySet()){
			// Starts empty, so a component without saved selections has every column unselected.
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null && selectedComponentDataForEdit.containsKey(componentId)){
				selectedCols = (List) selectedComponentDataForEdit.get(componentId);
			}
			Component componentObject = componentObjects.get(componentId);
			String componentType = componentObject.componentType ;
			// Custom-patch components are hidden unless the IGNORE_ADVREP_LIMIT parameter is
			// "true", and central-only components are hidden when the server role is 0 or 2.
			if((componentObject.isCustomPatch && !"true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT"))) || ((NmsUtil.getServerRole()==0 || NmsUtil.getServerRole()==2) && componentObject.onlyCentral)){
				continue componentsLoop;
			}
			// Components of type "ALL" have no designer group of their own; their columns go into
			// Common_Information instead.
			if(!componentType.equals("ALL")){
				addColsToSelectBasedOnParentComp(componentObject, groupedData, moduleData );
			}
			List availableColumnsList = new ArrayList();
			for(String columnName : componentObject.inventoryData.keySet()){
				InventoryProperties inventoryProperties = componentObject.inventoryData.get(columnName);
				boolean isSelected = false;
				if(selectedCols.contains(columnName)){
					isSelected = true;
				}
				if(!componentType.equals("ALL")) {
					Map componentData = new HashMap();
					componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey));
					componentData.put("componentId", componentObject.componentType);
					// Column entries use table id = component id and parentId = component type,
					// which the designer uses to send selections back per component.
					addColumnsDataMapToList(availableColumnsList, inventoryProperties.displayName, columnName, componentId, componentObject.componentType, isSelected,inventoryProperties.columnID);
					// Columns flagged ignoreFilter can still be selected but are not offered as
					// filters.
					if (!inventoryProperties.ignoreFilter) {
						filtersData.add(getFiltersMap(componentId, componentObject.componentType, columnName, inventoryProperties.displayName,inventoryProperties));
					}
				}else {
					isGeneralPropertiesNeeded = true;
					addColumnsDataMapToList(avaiableColumnsListForCommonData, inventoryProperties.displayName, columnName, componentId, "Common_Information", isSelected,inventoryProperties.columnID);
					if (!inventoryProperties.ignoreFilter) {
						filtersData.add(getFiltersMap(componentId, "Common_Information", columnName, inventoryProperties.displayName,inventoryProperties));
					}
				}
			}
			// Components that share a componentType merge their column lists under one idVsData
			// key.
			if (idVsData.containsKey(componentObject.componentType)) {
				List colsList = (List) idVsData.get(componentObject.componentType);
				colsList.addAll(availableColumnsList);
			}else {
				idVsData.put(componentObject.componentType, availableColumnsList);
			}
		}
		// The General group entry for Common_Information is added only when at least one "ALL"
		// component contributed columns.
		if(isGeneralPropertiesNeeded) {
			Map commonInformation = new HashMap();
			commonInformation.put("componentType", NmsUtil.GetString("webclient.admin.url.genurl"));
			commonInformation.put("componentId", "Common_Information");
			addIntoGroupedData("1",NmsUtil.GetString("General"), commonInformation, groupedData);
		}
		// Put unconditionally, so the key exists even when its list is empty.
		idVsData.put("Common_Information", avaiableColumnsListForCommonData);
		// Device module: performance monitors come from the database through setPerfData, except
		// on a central distributed console.
		if(moduleData.id.intValue() == 1) {
			if(!NmsUtil.isOPMCentral || !OpManagerServerUtil.distributed_Console) {
				setPerfData(idVsData, groupedData, selectedComponentDataForEdit, moduleDataForEdit, moduleData,avaiableColumnsListForCommonData);
			}
			if(moduleDataForEdit != null) {
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}else if(moduleData.id.intValue() == 2) {
			// Interface module: performance columns are the fixed interface monitors (table 1000)
			// plus the availability monitors (table 1001).
			if(!NmsUtil.isOPMCentral || !OpManagerServerUtil.distributed_Console) {
				Component availibilityComponent = new Component();
				List selectedCols = new ArrayList();
				// The 1001 selections are appended to the list object taken from the map for 1000,
				// so that list is changed in place.
				if(selectedComponentDataForEdit != null ){
					if(selectedComponentDataForEdit.containsKey(1000)){
						selectedCols = (List) selectedComponentDataForEdit.get(1000);	
					}
					if(selectedComponentDataForEdit.containsKey(1001)){
						selectedCols.addAll((List) selectedComponentDataForEdit.get(1001));	
					}
				}
				Map monitorsList = new HashMap();
				monitorsList.put("isPerformanceData", true);
				monitorsList.put("componentType", NmsUtil.GetString("webclient.map.perfmonitor.subheading"));
				monitorsList.put("componentId", "Performance_Data");	
				addIntoGroupedData("2", NmsUtil.GetString("webclient.map.perfmonitor.subheading"), monitorsList, groupedData);
				List monitorsData = new ArrayList();
				Component perfDataComponent = new Component();
				// Each interface monitor becomes one entry whose value and columnId are the
				// monitor name.
				for(String monitorName : interfaceMonitorsNamevsDisplayName.keySet()) {
					if(selectedCols.contains(monitorName)) {
						addColumnsDataMapToList(monitorsData, interfaceMonitorsNamevsDisplayName.get(monitorName), monitorName, 1000, "Performance_Data", true,monitorName);
					}else {
						addColumnsDataMapToList(monitorsData, interfaceMonitorsNamevsDisplayName.get(monitorName), monitorName, 1000, "Performance_Data", false,monitorName);
					}
				}
				
				List availMonitorsData = new ArrayList();
				// Availability entries are grouped under "Availability Monitors" with table id
				// 1001.
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					if(selectedCols.contains(monitorName)) {
						addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", true,monitorName);
					}else {
						addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", false,monitorName);

					}
				}
				
				//Adding availability monitor in common_information
				
				idVsData.put("Availability Monitors", availMonitorsData);
				Map commonInformation = new HashMap();
				commonInformation.put("componentType", NmsUtil.GetString("Availability Monitors"));
				commonInformation.put("componentId", "Availability Monitors");
				addIntoGroupedData("1",NmsUtil.GetString("General"), commonInformation, groupedData);
				idVsData.put("Performance_Data", monitorsData);
				// Edit targets get the translated display names so initHeader can match header
				// entries by table id and column name.
				if(moduleDataForEdit != null) {
					for(Object monitorName : interfaceMonitorsNamevsDisplayName.keySet()) {
						addIntoComponentForEdit(perfDataComponent, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get(monitorName)), monitorName.toString());
					}
					for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
						addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
					}
					moduleDataForEdit.componentData.put(1000, perfDataComponent);
					moduleDataForEdit.componentData.put(1001, availibilityComponent);
				}
			}
			// Real components are copied after the synthetic ones; putAll would replace 1000 or
			// 1001 if the module defined components with those ids.
			if(moduleDataForEdit != null) {
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}else if(moduleData.id.intValue() == 3 || moduleData.id.intValue() == 4) {
			// Modules 3 and 4 have no performance monitors; only the availability monitors plus
			// ResponseTime are offered, all under table 1001.
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null )
				if(selectedComponentDataForEdit.containsKey(1001)){
					selectedCols = (List) selectedComponentDataForEdit.get(1001);	
				}
			Map monitorsList = new HashMap();
			monitorsList.put("isPerformanceData", true);
			monitorsList.put("componentType", NmsUtil.GetString("Availability Monitors"));
			monitorsList.put("componentId", "Availability Monitors");
			addIntoGroupedData("1",NmsUtil.GetString("General"), monitorsList, groupedData);
			List monitorsData = new ArrayList();
			Component perfDataComponent = new Component();
			boolean isSelected=false;
			for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName)) {
					addColumnsDataMapToList(monitorsData, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName, 1001, "Availability Monitors", true,monitorName);
				}else {
					addColumnsDataMapToList(monitorsData, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName, 1001, "Availability Monitors", false,monitorName);
				}
			}
			
			if(selectedCols.contains("ResponseTime")) {
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData, "webclient.devices.details.responsetime", "ResponseTime", 1001, "Availability Monitors", isSelected,"ResponseTime");
			idVsData.put("Availability Monitors", monitorsData);
			if(moduleDataForEdit != null) {
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(perfDataComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
				}
				addIntoComponentForEdit(perfDataComponent, "webclient.devices.details.responsetime", "ResponseTime");
				moduleDataForEdit.componentData.put(1001, perfDataComponent);
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}else{
			if(moduleDataForEdit != null) {
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}
		// Modules below id 5 get an availability filter; getFiltersMap with null properties makes
		// it NUMERIC with columnId "Availability".
		if(moduleData.id < 5) {
			filtersData.add(getFiltersMap(1001, "Availability", "Availability",allAvailabilityMonitorsNamevsDisplayName.get("Availability"),null));
		}
		moduleInformation.put("columnsToSelect", groupedData);
		moduleInformation.put("Filters", filtersData);
		moduleInformation.put("idVsData", idVsData);
		// Performance monitor limit from ADV_PERF_COUNT: default 5, capped at 10, and a parse
		// failure keeps 5. For example "12" gives 10 and "abc" gives 5.
		int maxPerfMonitors =5;
		String maxPerfCount =NmsUtil.getParameter("ADV_PERF_COUNT");
		if(maxPerfCount!=null) {
			try {
				maxPerfMonitors =Integer.parseInt(maxPerfCount);
				if(maxPerfMonitors > 10) {
					maxPerfMonitors =10;
				}
			}catch (Exception e) {
				OpManagerLogger.printErr(4,"Exception in parsing maximum perf monitor count",e);
			}
			
		}
		moduleInformation.put("maxPerfCount", maxPerfMonitors);
		return moduleInformation;
	}
	
	
	/**
	 * Adds a minimal column whose name is both its map key and its column id; only display name
	 * and column name are set.
	 */
	private void addIntoComponentForEdit(Component component, String displayName, String columnName) {
		InventoryProperties inventoryProperties = new InventoryProperties();
		inventoryProperties.displayName = displayName;
		inventoryProperties.columnName = columnName;
		inventoryProperties.columnID = columnName;
		component.inventoryData.put(inventoryProperties.columnName, inventoryProperties);
	}

	/**
	 * Builds a filter descriptor for the designer. Null properties mean the synthetic availability
	 * filter: type NUMERIC and column id "1001", changed to "Availability" when the column is
	 * Availability. filterValues, when present, become value/displayName pairs for a drop-down.
	 */
	private Map getFiltersMap(Integer componentId, String componentGroupId, String columnName, String columnDisplayName,InventoryProperties inventoryProperties) {
		Map filter= new HashMap();
		filter.put("componentId", componentId);
		filter.put("componentGroupId", componentGroupId);
		filter.put("columnName", columnName);
		filter.put("columnDisplayName", NmsUtil.GetString(columnDisplayName));
		String columnType = inventoryProperties == null ? "NUMERIC":inventoryProperties.columnType;
		String columnId = inventoryProperties == null ? "1001":inventoryProperties.columnID;
		if("Availability".equals(columnName)) {
			columnId = columnName;
		}
		filter.put("columnId", columnId);
		filter.put("columnType", columnType);
		List filterValuesList = new ArrayList();
		if(inventoryProperties != null && (!inventoryProperties.filterValues.isEmpty())){
			for(Object value:inventoryProperties.filterValues.keySet()){
				Map filterValuesMap = new HashMap();
				filterValuesMap.put("value", value);
				filterValuesMap.put("displayName", NmsUtil.GetString(inventoryProperties.filterValues.get(value).toString()));
				filterValuesList.add(filterValuesMap);
			}
			filter.put("filterValues", filterValuesList);
		}
		return filter;
	}
	
	/**
	 * Reads the distinct polled monitors from the graph and poll tables and groups them by
	 * protocol for the device module. Each protocol becomes one group under key "2", its monitors
	 * go into idVsData under that protocol, and the availability list gets Packet_Loss and
	 * ResponseTime as well. Any failure is logged and leaves whatever was collected so far.
	 */
	private void setPerfData(Map idVsData, Map groupedData, Map selectedComponentDataForEdit, Module moduleDataForEdit,
			Module moduleData, List avaiableColumnsListForCommonData) {
		// Same merge of the 1000 and 1001 selection lists as in the interface module, again
		// appending into the list taken from the map.
		List selectedCols = new ArrayList();
		if(selectedComponentDataForEdit != null ){
			if(selectedComponentDataForEdit.containsKey(1000)){
				selectedCols = (List) selectedComponentDataForEdit.get(1000);	
			}
			if(selectedComponentDataForEdit.containsKey(1001)){
				selectedCols.addAll((List) selectedComponentDataForEdit.get(1001));	
			}
		}
		ResultSet rs = null;
		String query;
		// The database name selects which query text is run.
		String dbType = PureServerUtils.getDatabaseName();
		APIDBUtil util = APIDBUtil.getInstance();
		if (dbType.equals("MSSQL")) {
			query = "select DISTINCT(POLICYNAME),DISPLAYNAME,CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
		}
		else {
			query="select DISTINCT(POLICYNAME),DISPLAYNAME, CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
		}
		try {	
			rs=util.getResultSet(query);
			List monitorsData = new ArrayList();
			Map groupMap = new HashMap();
			Component perfDataComponent = new Component();
			Component availibilityComponent = new Component();
			// Synthetic component ids: 1000 holds the performance monitors and 1001 the
			// availability monitors, matching the table ids sent by the designer.
			availibilityComponent.id=1001;

			perfDataComponent.id = 1000;
			while(rs.next()) {
				Map componentData = new HashMap();
				Map monitorNamevsPolicyName = new HashMap();
				String policyName = rs.getString(1);
				// Entry label is the translated display name, " - ", then the translated y-axis
				// text, e.g. "CPU Utilization - Percentage".
				String displayName =  NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString(4));
				String protocol = rs.getString(3);
				// All storage protocols are merged under the single group "Storage Monitoring".
				if(AdvReportsConstants.storageMonitoringProtocols.contains(protocol)) {
					protocol ="Storage Monitoring";
				}
				if(moduleDataForEdit != null) {
					addIntoComponentForEdit(perfDataComponent,displayName ,policyName );
				}
				componentData.put("isPerformanceData", true);
				componentData.put("componentType", protocol);
				componentData.put("componentId", protocol);
				// groupMap keeps one group entry per protocol within this call; addIntoGroupedData
				// also skips ids it has already seen.
				if(!groupMap.containsKey(protocol)) {
					addIntoGroupedData("2", NmsUtil.GetString("webclient.map.perfmonitor.subheading"), componentData, groupedData);
					groupMap.put(protocol,"added");
				}
				monitorNamevsPolicyName.put("displayName", NmsUtil.GetString(displayName));
				// The policy name is the value and column id, and it is what selections and
				// generated queries refer to.
				monitorNamevsPolicyName.put("value", policyName);
				monitorNamevsPolicyName.put("columnId", policyName);

				monitorNamevsPolicyName.put("tableId", 1000);
				monitorNamevsPolicyName.put("parentId", protocol);
				
				if(selectedCols.contains(policyName)) {
					monitorNamevsPolicyName.put("isSelected", true);
				}else {
					monitorNamevsPolicyName.put("isSelected", false);
				}
				
				if(idVsData.containsKey(protocol)) {
					((List)idVsData.get(protocol)).add(monitorNamevsPolicyName);
				}else {
					List components = new ArrayList();
					components.add(monitorNamevsPolicyName);
					idVsData.put(protocol, components);
				}
			}
			for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName)) {
					addColumnsDataMapToList(monitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", true,monitorName);
				}else {
					addColumnsDataMapToList(monitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", false,monitorName);

				}
			}
			boolean isSelected=false;
			if(selectedCols.contains("Packet_Loss")) {
				isSelected = true;
			}
			// Packet loss and response time are fixed extra availability columns with labels built
			// from translated unit names.
			addColumnsDataMapToList(monitorsData, NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage"), "Packet_Loss", 1001, "Availability Monitors", isSelected,"Packet_Loss");
			isSelected=false;
			if(selectedCols.contains("ResponseTime")) {
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData, NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds"), "ResponseTime", 1001, "Availability Monitors", isSelected,"ResponseTime");
			
			// Replaces any "Availability Monitors" list already in idVsData.
			idVsData.put("Availability Monitors", monitorsData);
			Map commonInformation = new HashMap();
			commonInformation.put("componentType", NmsUtil.GetString("Availability Monitors"));
			commonInformation.put("componentId", "Availability Monitors");
			addIntoGroupedData("1",NmsUtil.GetString("General"), commonInformation, groupedData);
			if(moduleDataForEdit != null) {
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
				}
				addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage"), "Packet_Loss");
				addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds"), "ResponseTime");
				moduleDataForEdit.componentData.put(1000, perfDataComponent);
				moduleDataForEdit.componentData.put(1001, availibilityComponent);
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(2, "Exception occured while fetching associated monitors list for devices, Error Message :  "+e.getMessage());
			e.printStackTrace();
		}finally {
			// Closes only the result set; the connection handling stays with APIDBUtil.
			if(rs != null) {
				try {
					rs.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * groupedData maps a key to {groupHeader, groups}. The first entry for a key creates the group
	 * with its header, and later headers for that key are ignored. Duplicate component ids are
	 * skipped only when the key already exists, so the same id can still open a different key.
	 */
	private void addIntoGroupedData(String key, String groupHeader, Map componentData, Map groupedData) {
		if(groupedData.containsKey(key)){
			if(allComponentIds.contains(componentData.get("componentId").toString())) {
				return;
			}
			((List)((Map) groupedData.get(key)).get("groups")).add(componentData);
			allComponentIds.add(componentData.get("componentId").toString());
		}else{
			Map groupData = new HashMap();
			groupData.put("groupHeader", groupHeader);
			List groups = new ArrayList();
			groups.add(componentData);
			groupData.put("groups", groups);
			groupedData.put(key, groupData);
			allComponentIds.add(componentData.get("componentId").toString());
		}
	}
	

	/**
	 * key is a translation key, stored translated as displayName; value is the column name sent
	 * back when selected.
	 */
	private void addColumnsDataMapToList(List list, String key, String value, Integer id,String parentId, Boolean isSelected,String columnId){
		Map map = new HashMap();
		map.put("displayName", NmsUtil.GetString(key));
		map.put("value", value);
		map.put("tableId", id);
		map.put("parentId", parentId);
		map.put("isSelected",isSelected);
		map.put("columnId",columnId);
		list.add(map);
	}

	/**
	 * A parent component listed in the module's sequence maps take its index and header; any other
	 * component falls back to index "1" under "General".
	 */
	private void addColsToSelectBasedOnParentComp(Component componentObject, Map groupedData, Module module) {
		Map componentData = new HashMap();
		componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey));
		componentData.put("componentId", componentObject.componentType);
		String parentComponentName = componentObject.parentComponentName;
		String index = "1";
		String parentComponentKey= "General";
		if(module.parentComponentSequence.containsKey(parentComponentName)){
			 index = module.parentComponentSequence.get(parentComponentName).toString();
			 parentComponentKey = module.parentComponentSequenceKey.get(parentComponentName).toString();
		}
		addIntoGroupedData(index,NmsUtil.GetString(parentComponentKey), componentData, groupedData);
	}
	
	/**
	 * Copies the saved report definition into a builder. moduleId, selectedColumns and
	 * headerSequence must be present, while groupBy and criteria are optional.
	 */
	public Map generateReport(CustomReportParams cusParams,String userName,AdvancedReportExportHelper helper) throws Exception{
		AdvancedReportBuilder builder = new AdvancedReportBuilder();
		if(cusParams.advancedReportsData.get("groupBy")!=null) {
			builder.groupBy=cusParams.advancedReportsData.get("groupBy").toString();
		}
		if(cusParams.advancedReportsData.get("criteria")!=null) {
			builder.criteria=cusParams.advancedReportsData.get("criteria").toString();
		}
		builder.repName=cusParams.reportName;
		builder.repID=cusParams.reportID;
		builder.moduleId=cusParams.advancedReportsData.get("moduleId").toString();
		builder.setSelectedColumnsData(cusParams.advancedReportsData.get("selectedColumns").toString());
		builder.userName=userName;
		builder.headerSequence=cusParams.advancedReportsData.get("headerSequence").toString();
		return generateReport(builder, helper);
	}
	
	
	/**
	 * Runs one report. It parses criteria, builds and checks the inventory query, adds performance
	 * subqueries, ordering and paging, executes the query and converts the rows. It returns a map
	 * with headers and result, a paging summary, an error map, or null once an export helper has
	 * written the output.
	 */
	public Map generateReport(AdvancedReportBuilder builder,AdvancedReportExportHelper helper)throws Exception {
		Map reportData=new HashMap();
		// filters keeps its earlier value when the criteria are empty; on a new instance that is
		// null.
		if(builder.criteria!=null && !builder.criteria.trim().isEmpty()) {
			filters = new JSONObject(builder.criteria);
		}
		
		// Performance processing runs when monitor columns (1000 or 1001) are selected and filters
		// exist, or always for the alert module 5.
		if((builder.selectedColumnData.has("1000")|| builder.selectedColumnData.has("1001")) && (filters!=null) || builder.moduleId.equals("5") ){
			builder.processPerformanceData(filters);
			int maxPerfMonitors =5;
			String maxPerfCount =NmsUtil.getParameter("ADV_PERF_COUNT");
			if(maxPerfCount!=null) {
				try {
					maxPerfMonitors =Integer.parseInt(maxPerfCount);
					if(maxPerfMonitors > 10) {
						maxPerfMonitors =10;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			// More selected performance monitors than the limit ends the run with an error map and
			// no query; module 5 is exempt.
			if(!(builder.moduleId.equals("5")) && (builder.perfMonitorsList.size()>maxPerfMonitors)) {
				OpManagerLogger.printLog(1,"Monitors Count should not excced the limit : "+maxPerfMonitors);
				Map toRet=new HashMap();
				toRet.put("error","Monitors Count should not excced 5");
				return toRet;
			}
		}
		arqh =new AdvancedReportQueryHelper();
		arqh.params=builder.params;
		builder.loadResponseMonitorsList();
		// The query is built first and then, in count mode, its select list is replaced with a
		// count.
		generateInventoryQuery(filters, builder);  
		builder.inventoryDataQuery = getCountForQueryForPagination(builder.inventoryDataQuery);	
		OpManagerLogger.printLog(1,"Advanced Report Inventory Query before SQL injection check is \n"+builder.inventoryDataQuery);

		try {
			// Lower-cased, trimmed text must start with "select ", pass isValidQuery, and pass the
			// read-only check with one trailing semicolon removed; otherwise, or on any exception,
			// an error map is returned and nothing runs.
			String qry = builder.inventoryDataQuery.toString().trim().toLowerCase();
			if (!qry.startsWith("select ") || !APIDBUtil.getInstance().isValidQuery(qry) ||
					!FilterReadOnlyQueries
							.isReadOnly(qry.endsWith(";") ? qry.substring(0, qry.length() - 1) : qry)) {

				OpManagerLogger.printLog(1, "query has sql injection");
				Map errorMap = new HashMap();
				errorMap.put("error", "SQL Injection exists in this query");
				return errorMap;
			}

		} catch (Exception e) {

			OpManagerLogger.printErr(1,
					"Exception occured while validation Advanced Reports Query for SQL Injection, Message : "+e.getMessage(), e);
			Map errorMap = new HashMap();
			errorMap.put("error", "SQL Injection exists in this query");
			return errorMap;
		}



		// Number of times the filter placeholders repeat in the final SQL;
		// setPreparedStatementValues binds the filter values once per repeat.
		int unionQueryCount=1;
		if(!(getOnlyModelData) && builder.isPerfNeeded){
				// Criteria subquery for the performance helper: everything before the first "FROM"
				// becomes "SELECT ManagedObject.MOID", and any ORDER BY is dropped because it is
				// used as a subquery.
				arqh.inventoryQueryCriteria = builder.inventoryDataQuery.toString();
				arqh.inventoryQueryCriteria =arqh.inventoryQueryCriteria.replace(arqh.inventoryQueryCriteria.substring(0, arqh.inventoryQueryCriteria.indexOf("FROM")), "SELECT ManagedObject.MOID ");
				if(arqh.inventoryQueryCriteria.contains("ORDER BY")) {
					arqh.inventoryQueryCriteria = arqh.inventoryQueryCriteria.substring(0, arqh.inventoryQueryCriteria.indexOf("ORDER BY"));
				}
				// With moidAsCriteria the matching MOIDs are fetched ahead of time into
				// builder.criteriaMoid.
				if(builder.moidAsCriteria) {
					getMoidForCriteria(builder,arqh.inventoryQueryCriteria,1);
				}
				// Except for alerts, the inventory query becomes a derived table named
				// inventoryQuery that the module helper joins to performance data; the outer
				// SELECT then lists builder.headerList. For example headers [a, b] give "SELECT a,
				// b FROM ...".
				if(!"5".equals(builder.moduleId)) {
					arqh.getHeaderFromQuery(builder.headerList, "inventoryQuery", builder.inventoryDataQuery.toString(),"SELECT");
					builder.inventoryDataQuery = new StringBuffer(arqh.getOrderByFromQuery(builder.orderByList, "inventoryQuery", builder.inventoryDataQuery.toString()));
					builder.inventoryDataQuery = new StringBuffer("("+builder.inventoryDataQuery+") as inventoryQuery ");
					switch (builder.moduleId) {
					case "1":
						arqh.getDeviceModuleQuery(builder);
						break;
					case "2":	
						builder.params.isIntf = true;
						arqh.getInterfaceModuleQuery(builder);
						break;
					case "3":
						arqh.getServiceAndUrlMonitorQuery(builder,"2");
						break;
					case "4":
						arqh.getServiceAndUrlMonitorQuery(builder,"1");
						break;

					default:
						break;
					}
					String headerStr ="";
					for(String key:builder.headerList) {
						headerStr += key +", ";
					}
					// Only a query that still ends with the alias needs no extra parentheses; a
					// query the helper has extended is wrapped again.
					if(builder.inventoryDataQuery.toString().trim().endsWith("as inventoryQuery")) {
					builder.inventoryDataQuery = new StringBuffer("SELECT " + headerStr.substring(0, headerStr.length() - 2) + " FROM " + builder.inventoryDataQuery);
					}else {
						builder.inventoryDataQuery = new StringBuffer("SELECT " + headerStr.substring(0, headerStr.length() - 2) + " FROM ("+builder.inventoryDataQuery+")");

					}
				}
				unionQueryCount=arqh.unionQueryCount;
			}
				
		// Explicit ordering comes from builder.orderByList, joined with ", " and trimmed of the
		// last separator.
		String orderByStr= "";
		for(String key:builder.orderByList) {
			orderByStr += key +", ";
		}	
		
		// Interactive full-data runs with no ordering and no grouping sort by the first header, or
		// by the base table's first base column when there are no headers.
		if(helper == null && !getOnlyModelData && (orderByStr.isEmpty()) && groupByCount == 0){	
			if(!builder.headerList.isEmpty()) {
				orderByStr = builder.headerList.get(0) + ", ";
			}else {
				orderByStr = module.basetable + "."+ module.baseColumns.get(0) + ", ";
			}
		}
		if(orderByStr.length() >0){
			builder.inventoryDataQuery.append( " ORDER BY ");
			builder.inventoryDataQuery.append( orderByStr.substring(0, orderByStr.length() - 2) );
		}
		
		// Paging is added last, after ORDER BY, as the OFFSET and LIMIT forms expect.
		builder.inventoryDataQuery = addLimitToInventoryQuery(builder.inventoryDataQuery);
		int index=0,currIndex=0;
		Map headerKeyVsTypeMap = null;
		// initHeader fills the headers before any row is read, since the PDF flushes and the XLS
		// header both use them.
		Map headerMap = initHeader(builder.moduleId,builder.headerSequence);
		// Each pass runs the finished query on its own connection and releases it in finally.
		while(true){
			String finalQuery = builder.inventoryDataQuery.toString();
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection conn = null;
			if(helper != null && "XLS".equals(helper.rllo.getViewAs())){
				//Adding header for xls response at initial stage of generation
				helper.setHeader(headers,groupByCount);
			}
			// The builder may rewrite the query text before it runs.
			finalQuery = builder.setSubQueryMoid(finalQuery);
			try{
				// PostgreSQL uses a read-only pooled connection that must go back through
				// closeROConnection; other databases use RelationalAPI.
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
					conn = ConnectionPool.getInstance().createROConnection();
				}else {
					conn = RelationalAPI.getInstance().getConnection();
				}
				
				Map groupDetails = new HashMap();
				if(helper != null) {
					// The PostgreSQL JDBC driver honours fetch size only with auto-commit off, so
					// exports switch it off to stream rows; finally commits and restores it.
					if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
						conn.setAutoCommit(false);
					}
					//			para 3 is resultSetType: TYPE_FORWARD_ONLY - This the default type and the cursor type used by most result sets.
					//      	para 4 is concurrency: CONCUR_READ_ONLY - The default concurrency and the only concurrency permitted for a TYPE_FORWARD_ONLY result set.
					ps = conn.prepareStatement(finalQuery,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					// Exports read in batches of ReportLazyLoading.fetchsize, up to
					// ReportLazyLoading.maxFetchRows rows.
					ps.setFetchSize(ReportLazyLoading.fetchsize);
					ps.setMaxRows(ReportLazyLoading.maxFetchRows);
				}else {
					// Non-export runs use the shared prepared-statement factory; a preview is
					// limited to 1000 rows.
					ps = NmsUtil.relapi.getPreparedStatement(finalQuery);
					if(isPreviewReport()) {
						ps.setMaxRows(1000);
					}
				}
				// Placeholders are bound in filter-id order, repeated for each union part.
				setPreparedStatementValues(ps,unionQueryCount);
				OpManagerLogger.printLog(1,"Advanced final query :::  "+finalQuery);
				OpManagerLogger.printLog(1,"Advanced report query :::  "+ps.toString());
				rs = ps.executeQuery();
				while (rs.next()) {
					if(!(getOnlyModelData)){
						// Column types are gathered only on page "1"; on other pages the map stays
						// null and addToHeaderKeyVsTypeMap ignores it.
						if(paginationProps!=null && ("1").equals(paginationProps.get("page"))) {
							headerKeyVsTypeMap = new HashMap();
						}else if(helper!=null && "PDF".equals(helper.rllo.getViewAs()) && (index > 0 && index % ReportLazyLoading.tempPDFMaxRowCount == 0 )) {
							// PDF exports flush every tempPDFMaxRowCount rows: group rowspans are
							// attached, the batch is written, and the list, groups and currIndex
							// reset so startingIndex counts within the new batch. With a count of
							// 500, rows 0 to 499 are written when index reaches 500.
							for(Object key:groupDetails.keySet()) {
								Map dataMap = (Map)groupDetails.get(key);
								Map subGroupMap = (Map) dataMap.get("subGroup");
								addGroupByDataIntoInventoryList(builder.inventoryList,dataMap);
								for(Object subGroup:subGroupMap.keySet()) {
									addGroupByDataIntoInventoryList(builder.inventoryList, (Map)subGroupMap.get(subGroup));
								}
							}
							reportData.put("headers", headers);
							reportData.put("groupByCount", groupByCount);
							reportData.put("groupHeader", headerMap.get("groupHeader"));
							reportData.put("totalColumns", headerMap.get("totalColumns"));
							int deviceNameIndex = (int)headerMap.getOrDefault("deviceNameIndex", -1);
							if(deviceNameIndex!=-1) {
								reportData.put("deviceNameIndex", deviceNameIndex);
								reportData.put("moduleId", builder.moduleId);
							}
							reportData.put("result", builder.inventoryList);
							helper.writeRow(reportData);
							builder.inventoryList = new ArrayList<>();
							groupDetails = new HashMap();
							currIndex=0;
						}
						Map inventoryProperties = new LinkedHashMap();
						// The row's device or object name comes from NAME unless the module names
						// a different column.
						String moNameColumn = "NAME";
						if(module.moNameColumn!=null && !module.moNameColumn.trim().isEmpty()) {
							moNameColumn = module.moNameColumn;
						}
						String deviceName = rs.getString(moNameColumn);
						inventoryProperties.put("moName", deviceName);
						int groupCount =groupByCount;
						// Group values (null shown as "-") are counted across all rows. The first
						// row with a value sets startingIndex to currIndex and rowspan to 1, and
						// later rows add one. Values A, A, B give A {start 0, span 2} and B {start
						// 2, span 1}; this is correct only when the ORDER BY keeps equal values
						// adjacent.
						if(groupByCount!=0) {
							Object firstColumnValue = (rs.getObject(groupByDisplayNames.get(0).toString())==null?"-":rs.getObject(groupByDisplayNames.get(0).toString()));
							if(groupDetails.containsKey(firstColumnValue)) {
								Map dataMap = (Map)groupDetails.get(firstColumnValue);
								Integer rowspan = (Integer)dataMap.get("rowspan");
								rowspan = rowspan+1;
								dataMap.put("rowspan", rowspan);
							}else {
								Map dataMap=new HashMap();
								dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(0).toString()));
								dataMap.put("startingIndex", currIndex);
								dataMap.put("rowspan", 1);
								dataMap.put("subGroup",new HashMap());
								groupDetails.put(firstColumnValue,dataMap);
							}
							
							// A second grouping level is counted inside the current first-level
							// group's subGroup map in the same way.
							if(groupCount==2) {
								
								Object secondColumnValue = (rs.getObject(groupByDisplayNames.get(1).toString())==null?"-":rs.getObject(groupByDisplayNames.get(1).toString()));
								Map mapDetails = (Map)groupDetails.get(firstColumnValue);
								if(((Map)mapDetails.get("subGroup")).containsKey(secondColumnValue)) {
									Map dataMap = (Map)((Map)mapDetails.get("subGroup")).get(secondColumnValue);
									Integer rowspan = (Integer)dataMap.get("rowspan");
									rowspan = rowspan+1;
									dataMap.put("rowspan", rowspan);
								}else {
									Map dataMap=new HashMap();
									dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(1).toString()));
									dataMap.put("startingIndex", currIndex);
									dataMap.put("rowspan", 1);
									((Map)mapDetails.get("subGroup")).put(secondColumnValue,dataMap);
								}
							}
							
						}
						
						// Interface module: total utilization and total traffic are computed from
						// the rx and tx columns rather than read directly.
						if("2".equals(builder.moduleId) ) {
							// Utilization per direction is average traffic times 100 divided by
							// interface speed, rounded to two decimals HALF_EVEN, and 0 when the
							// speed is 0 or null. With rx 5,000,000 and in-speed 100,000,000 that
							// gives 5.00; with tx 2,000,000 on the same speed, 2.00; the total is
							// 7.00.
							if(builder.perfMonitorsList.contains("Total Utilization")) {
								String ifspeedIn= rs.getString("IFSPEEDIN");
								ifspeedIn = ifspeedIn==null?"0":ifspeedIn;
								String ifspeedOut = rs.getString("IFSPEEDOUT");
								ifspeedOut = ifspeedOut==null?"0":ifspeedOut;
								BigDecimal inspeed = new BigDecimal(ifspeedIn);
								BigDecimal outspeed = new BigDecimal(ifspeedOut);
								String rx_traffic_avg = rs.getString("Interface Rx Traffic_AVG");
								String tx_traffic_avg = rs.getString("Interface Tx Traffic_AVG");
								BigDecimal interface_rx_traffic = new BigDecimal(rx_traffic_avg == null ?"0":rx_traffic_avg);
								BigDecimal interface_tx_traffic = new BigDecimal(tx_traffic_avg == null ?"0":tx_traffic_avg);

								BigDecimal p1 = interface_rx_traffic .multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
								if(inspeed.compareTo(BigDecimal.ZERO)!=0) {
									p1=p1.divide(inspeed,2,RoundingMode.HALF_EVEN);
								}else {
									p1=BigDecimal.ZERO;
								}
								BigDecimal p2 = interface_tx_traffic.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
								if(outspeed.compareTo(BigDecimal.ZERO)!=0) {
									p2=p2.divide(outspeed,2,RoundingMode.HALF_EVEN); 
								}else {
									p2=BigDecimal.ZERO;
								}
								BigDecimal totalUtil= p1.add(p2);
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")), totalUtil );
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")), Types.DECIMAL);
							}

							if(builder.perfMonitorsList.contains("Total Traffic")) {
								// getDouble returns 0 for SQL NULL, so a missing direction adds
								// nothing; avg, min and max are each summed and formatted, and
								// stored under "<name> $-$Avg/Min/Max" to match the headers built
								// by initHeader.
								String totalTraffic_avg = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_AVG")+rs.getDouble("Interface Tx Traffic_AVG"));

								String totalTraffic_min = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MIN")+rs.getDouble("Interface Tx Traffic_MIN"));
								String totalTraffic_max = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MAX")+rs.getDouble("Interface Tx Traffic_MAX"));
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Avg", totalTraffic_avg);
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) +" $-$Min", totalTraffic_min);
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) +" $-$Max", totalTraffic_max);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Avg", Types.DECIMAL);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Min", Types.DECIMAL);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Max", Types.DECIMAL);
							}
							// Rx or tx columns that were fetched only for the totals are removed
							// from monitorColumnHeaders, so they are no longer labelled as monitor
							// columns.
							if(!builder.perfMonitorsList.contains("Interface Rx Traffic")) {
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_AVG");
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_MIN");
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_MAX");
							}
							if(!builder.perfMonitorsList.contains("Interface Tx Traffic")) {
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_AVG");
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_MIN");
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_MAX");
							}

						}
						// Each result column is labelled and converted. Monitor columns take the
						// translated monitor header, and all other columns take their translated
						// column name.
						ResultSetMetaData rsMetaData = rs.getMetaData();
						int count = rsMetaData.getColumnCount();
						for (int i = 1; i <= count; i++) {
							Object columnValue = rs.getObject(i);
							String columnName = rsMetaData.getColumnName(i);
							int columnType = rsMetaData.getColumnType(i);
							String key;
							if (builder.monitorColumnHeaders.containsKey(columnName)) {
								key=NmsUtil.GetString(builder.monitorColumnHeaders.get(columnName));
								// Monitor values: null becomes "-"; availability columns (matched
								// by upper-cased name) hold seconds and become readable durations;
								// other numbers are formatted. The -1 marker means the type was
								// not recognised, and the raw value is kept.
								if (columnValue == null) {
									columnValue = "-";
								} else {
									if (allAvailabilityMonitorsNamevsDisplayName.containsKey(columnName.toUpperCase())) {
										if (columnType == Types.BIGINT) {
											columnValue = AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat((Long)columnValue);
										} else if (columnType == Types.NUMERIC || columnType == Types.DECIMAL) {
											long value = -1l;
											if (columnValue instanceof BigDecimal) {
												value = ((BigDecimal) columnValue).longValue();
											}
											columnValue = value != -1l ? AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(value) : columnValue;

										}
									} else {
										double value = -1.0;
										if (columnType == Types.NUMERIC || columnType == Types.DECIMAL) {
											if (columnValue instanceof BigDecimal) {
												value = ((BigDecimal) columnValue).doubleValue();
											}
										} else if (columnType == Types.FLOAT || columnType == Types.DOUBLE) {
											value = (Double) columnValue;	

										}else if (columnType == Types.BIGINT) {
											value = ((Long) columnValue).doubleValue();

										} else if ((columnType == Types.TINYINT || columnType == Types.INTEGER
												|| columnType == Types.SMALLINT) && (columnValue instanceof Integer)) {
											value = ((Integer) columnValue).doubleValue();
										}
										columnValue = value != -1.0 ? ReportUtil.getGraphDecimalFormat(value) : columnValue;
									}
								}
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, key, columnType);
							} else {
								// A key already set by a computed total keeps its value when this
								// column is null; a non-null value replaces it.
								key=NmsUtil.GetString(columnName);
								if (inventoryProperties.containsKey(key)) {
									if (columnValue == null) {
										continue;
									}
								} else {
									// Null or blank becomes "-"; numeric strings are reformatted,
									// and a string that fails to parse keeps its text.
									if (columnValue == null || columnValue.toString().trim().isEmpty()) {
										columnValue = "-";
									} else {
										if(columnValue instanceof String && columnValue.toString().matches("-?\\d+(\\.\\d+)?")) {
											try {
												columnValue = ReportUtil.getGraphDecimalFormat(Double.parseDouble((String) columnValue));
											}catch (Exception e) {
											}
										} else {
											// jTDS CLOB values are read again as strings before
											// any custom mapping.
											if(columnValue instanceof ClobImpl) {
												columnValue = rs.getString(i);
											}
											// Mapped or custom-function columns are turned into
											// display text by their result-column label.
											columnValue = getDisplayableColumnValue(rsMetaData.getColumnName(i), columnValue);
										}

									}
								}
								// Plain columns are typed by their raw column name, while monitor
								// columns above are typed by their display key.
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, columnName, columnType);
							}
							inventoryProperties.put(key, columnValue);
						}
						// index counts every row read; currIndex counts rows in the current output
						// batch and is what group startingIndex refers to.
						index++;
						currIndex++;			
						builder.inventoryList.add(inventoryProperties);
						// XLS rows are streamed as they are read, and builder.inventoryList still
						// keeps them.
						if (helper != null && "XLS".equals(helper.rllo.getViewAs())) {
							helper.writeRow(inventoryProperties);
						}
						continue;
					}else {
						// Count mode: the single column is the record count, and the page total
						// assumes 50 rows per page, so 120 records give 3 pages.
						int records = rs.getInt(1);
						reportData.put("records",records );
						reportData.put("total", records%50==0?(records/50):(records/50)+1);
					}
				}
				// Rowspans are written onto the first row of each group; second-level spans go on
				// the first row of their own subgroup.
				for(Object key:groupDetails.keySet()) {
					Map dataMap = (Map)groupDetails.get(key);
					Map subGroupMap = (Map) dataMap.get("subGroup");
					addGroupByDataIntoInventoryList(builder.inventoryList,dataMap);
					for(Object subGroup:subGroupMap.keySet()) {
						addGroupByDataIntoInventoryList(builder.inventoryList, (Map)subGroupMap.get(subGroup));
					}
				}
				// XLS output always ends with a disclaimer, preceded by a no-data note when no row
				// was read.
				if ( helper != null && "XLS".equals(helper.rllo.getViewAs())) {
					if (index == 0) {
						helper.addNoDataInXls();
					}
					helper.addDisclaimerInXls();
				}
			}
			catch (Exception e) {
				// A failed query is logged and not rethrown, so the caller gets whatever rows were
				// read before the failure.
				OpManagerLogger.printErr(1, "Exception occured while executing query , Message : "+e.getMessage(), e);
			}
			finally{
				if(rs != null){
					try {
					rs.close();
					}catch (Exception e) {
						OpManagerLogger.printErr(1, "Exception occured while closing result set , Message : "+e.getMessage(), e);
					}
				}
				if(ps != null){
					ps.close();
				}
				// On PostgreSQL an export commits and turns auto-commit back on before the
				// connection goes back to the read-only pool.
				if(conn != null){
					if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
						if(helper != null) {
							conn.commit();
							conn.setAutoCommit(true);
						}
						ConnectionPool.getInstance().closeROConnection(conn);
					}else {
						conn.close();
					}
				}
			}
			if(builder.moidAsCriteria && builder.criteriaMoid!=null && !builder.criteriaMoid.isEmpty()) {
				
			}else {
				break;
			}
		}	
		try {
			// Audits the run only when it returns data and names a saved report; an audit failure
			// does not affect the result.
			if(!(getOnlyModelData) && builder.repID != null && builder.repName!= null ) {
				Map auditOperations = OpManagerServerUtil.auditOperations;
				AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.advreports.queryExecuted"),MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.queryExecuted"), new Object[]{builder.repName,builder.repID}),3, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Paged result: page count from "records" and "rows" (default 50), with the data under
		// "rows". For example 101 records at 25 rows give 5 pages.
		if(paginationProps!=null) {
			int rows = Integer.parseInt(paginationProps.getOrDefault("rows", "50")+"");
			int records = Integer.parseInt(paginationProps.get("records")+"");
			int total = records%rows==0?(records/rows):(records/rows)+1;
			reportData.put("page", paginationProps.get("page"));
			reportData.put("total",total);
			reportData.put("records", records);
			reportData.put("rows", builder.inventoryList);
			if(headerKeyVsTypeMap!=null) {
				reportData.put("headerKeyVsTypeMap", headerKeyVsTypeMap);
			}
		}else {
			// Unpaged result keeps grouping metadata; deviceNameIndex and moduleId are added only
			// when a device-name column was found.
			reportData.put("headers", headers);
			reportData.put("groupByCount", groupByCount);
			reportData.put("groupHeader", headerMap.get("groupHeader"));
			reportData.put("totalColumns", headerMap.get("totalColumns"));
			int deviceNameIndex = (int)headerMap.getOrDefault("deviceNameIndex", -1);
			if(deviceNameIndex!=-1) {
				reportData.put("deviceNameIndex", deviceNameIndex);
				reportData.put("moduleId", builder.moduleId);
			}
			if(!(getOnlyModelData)) {
				reportData.put("result", builder.inventoryList);
			}
			// Export helpers receive the data directly: PDF gets one final write carrying the
			// disclaimer flag, and any export returns null.
			if(helper != null){
				if("PDF".equals(helper.rllo.getViewAs())) {
					reportData.put("disclaimer", true);
					helper.writeRow(reportData);
				}
				return null;
			}
		}
		return reportData;
	
	}
	
	/**
	 * columnAlias is the result-set label, which is the column's display name. A custom function
	 * transforms the value; otherwise the value's string form is looked up in filterValues and
	 * translated. Columns not in customFunctions pass through unchanged.
	 */
	private Object getDisplayableColumnValue(String columnAlias,Object columnValue){
		if(customFunctions.containsKey(columnAlias)){
			InventoryProperties inventoryProperties = customFunctions.get(columnAlias);
			if(inventoryProperties.isCustomFunction){
					return AdvancedReportsCustomFunctions.customFunctions(inventoryProperties.functionName, columnValue);
			}else{
				return NmsUtil.GetString(inventoryProperties.filterValues.get(columnValue.toString()).toString());
			}
		}
		return columnValue;
	}
	
	/**
	 * Filter values for custom function "1" are dates converted to epoch milliseconds through
	 * ReportUtil; other ids keep the value as entered.
	 */
	public String convertToColumnValueFromCusFn(String id,String filterValueSelected)throws Exception{
		switch(id){	
		case "1" : return  ReportUtil.getInstance().getMillisFromDate(filterValueSelected).toString();
		default  : return filterValueSelected;	
		}
	}
	
	/**
	 * Stores {columnAlias: {rowspan: n}} under "groupingData" on the row at startingIndex; both
	 * grouping levels can share that row's map.
	 */
	private  void addGroupByDataIntoInventoryList(List inventoryList,Map dataMap){
		String columnAlias = (String)dataMap.get("columnAlais");
		Integer startingIndex = (Integer)dataMap.get("startingIndex");
		Map inventoryProperties = (Map)inventoryList.get(startingIndex);
		Map rowSpan = new HashMap();
		rowSpan.put("rowspan", dataMap.get("rowspan"));
		if(inventoryProperties.containsKey("groupingData")){
			Map groupingData = (Map)inventoryProperties.get("groupingData");
			groupingData.put(columnAlias, rowSpan);
		}else{
			Map groupingData = new HashMap();
			groupingData.put(columnAlias, rowSpan);
			inventoryProperties.put("groupingData",groupingData);
		}
	}
	
	/**
	 * Builds the inventory SELECT from the module's base query in this order: select columns and
	 * joins per component, role joins, availability columns, default condition, filters, joins
	 * needed only by filters, alert time window, and GROUP BY with its ORDER BY. filters may be
	 * null.
	 */
	public void generateInventoryQuery(JSONObject filters, AdvancedReportBuilder builder) throws Exception{
		// The module field is set here first, because getGroupByWithOrder and the helpers below
		// read it.
		module = dataStore.getModuleData(Integer.parseInt(builder.moduleId));
		builder.inventoryDataQuery = new StringBuffer(module.baseQuery);
		Iterator sortedKeys = builder.selectedColumnData.keys();
		// Component ids are visited in string order, so "10" comes before "2"; this order sets the
		// order of select columns and joins.
		Set<String> keys = new TreeSet();
		while(sortedKeys.hasNext()){
			keys.add(sortedKeys.next().toString());
		}
		Map groupByColMap = new HashMap();
		// Group-by columns are added to their component's column set so they are selected even
		// when the user did not choose them.
		Map groupByAndOrderBy = getGroupByWithOrder(builder.groupBy,groupByColMap);		
		JSONObject filterData = null;
		if(filters != null && filters.has("filters")){
			filterData = (JSONObject) filters.get("filters") ;
		}
		// Records which base tables the select already joins, so addDefaultFilterTablesIntoQuery
		// does not join them a second time.
		for (String id : keys) {
			if(builder.moduleId.equals("1")) {
				
				if(id.equals(AdvReportsConstants.NODE_COMPONENTID.toString())) {
					nodePresentInQuery = true;
				}
				else if(id.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())) {
					opManagerObjectPresentInQuery = true;
				}
				else if(id.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())) {
					topoObjectPresentInQuery = true;
				}
			}else if(builder.moduleId.equals("2"))
			{
				if(id.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())) {
					snmpInterfacePresentInQuery = true;
				}
				else if(id.equals(AdvReportsConstants.PARENTDETAILS_COMPONENT)) {
					opManagerObjectPresentInQuery = true;
				}
			}
			JSONArray columns = (JSONArray)builder.selectedColumnData.get(id);
			Integer componentId = Integer.parseInt(id);
			Component component = module.componentData.get(componentId);
			List inventoryColumns = APIUtil.getInstance().JSONArrayToList(columns);
			Set colNames = new HashSet();
			colNames.addAll(inventoryColumns);
			if(groupByColMap.containsKey(componentId)){
				colNames.addAll((Set)groupByColMap.get(componentId));
			}
			// The component builds its own join source from the chosen columns, the filter data
			// and the params; emptyColData means it contributes nothing.
			component.fillFinalQuery(colNames, filterData, filtersMap, builder.moduleId,builder.params);
			if(component.emptyColData) {
				continue;
			}
			addSelectColumnsToQuery(colNames,component ,builder.inventoryDataQuery);
			String  referredName = component.referredName;
			String  referenceName =  component.referenceName;
			// Join clause: "<join> <finalQuery> ON <sourceTable>.<referenceName>" followed by the
			// component's condition or "=", then "<basetable>.<referredName>". For the
			// custom-fields component that ends in "ON
			// CustomFieldsForDevices.DEVICENAME=ManagedObject.NAME" when the base table is
			// ManagedObject.
			if (!(referredName.trim().equals("")) && !(referenceName.trim().equals(""))) {
				builder.inventoryDataQuery.append(" ");
				builder.inventoryDataQuery.append(component.join);
				builder.inventoryDataQuery.append(" ");
				builder.inventoryDataQuery.append(component.finalQuery);
				builder.inventoryDataQuery.append(" ON ");
				builder.inventoryDataQuery.append(component.sourceTable);
				builder.inventoryDataQuery.append(".");
				builder.inventoryDataQuery.append(referenceName);
				if(component.condition!=null && !component.condition.trim().isEmpty()) {
					builder.inventoryDataQuery.append(component.condition);
				}else {
					builder.inventoryDataQuery.append("=");
				}
				builder.inventoryDataQuery.append(module.basetable);
				builder.inventoryDataQuery.append(".");
				builder.inventoryDataQuery.append(referredName);
			}
		}
		
		//@@ROLE
		if(builder.userName!=null && !builder.userName.trim().equals("")) {
			// With a user name, rows are limited to objects in that user's business views. Each
			// module first joins OpManagerObject in its own way, unless the select already did,
			// and then the group-to-user chain is joined. A name like a'b is written as a''b.
			if(builder.moduleId.equals("1") && !opManagerObjectPresentInQuery) {
					opManagerObjectPresentInQuery=true;
					builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
				
			}
			else if(builder.moduleId.equals("2") && !opManagerObjectPresentInQuery) {
				opManagerObjectPresentInQuery = true;
				builder.inventoryDataQuery.append(" INNER JOIN IPADDRESS ON IPADDRESS.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME = IPADDRESS.PARENTNODE");
			}
			else if(builder.moduleId.equals("3") || builder.moduleId.equals("4")) {
				builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.PARENTKEY");
			}else if(builder.moduleId.equals("5")){
				builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = Alert.SOURCE ");
			}
			builder.inventoryDataQuery.append(" INNER JOIN GroupTable as GT ON OpManagerObject.NAME=GT.MEMBERNAME inner join "
					+ "BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on "
					+ "BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID="
					+ "USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='");
			// escape quotes so the user name stays a string literal
			builder.inventoryDataQuery.append(builder.userName.replace("'", "''"));
			builder.inventoryDataQuery.append("' ");
		}
		//@@ROLE - END		
		
	
		if(builder.availMonitorsList != null && !builder.availMonitorsList.isEmpty() && Integer.parseInt(builder.moduleId) < 5 ){
			// Availability columns are spliced in just before " FROM <basetable>" as
			// availabilityQuery.<monitor>, added to the GROUP BY list, and the module helper then
			// adds the availability subquery.
			String toReplace = " FROM " + module.basetable;
			int indexOfMObj = builder.inventoryDataQuery.indexOf(toReplace);
			toReplace = builder.inventoryDataQuery.substring(indexOfMObj);
			builder.inventoryDataQuery = new StringBuffer(builder.inventoryDataQuery.substring(0, indexOfMObj));
			for(Object monitorName : builder.availMonitorsList) {
				builder.inventoryDataQuery.append(" ,"+"availabilityQuery."+monitorName.toString());
				allColumnsFormattedNames.add(" availabilityQuery."+monitorName.toString());
			}
			builder.inventoryDataQuery.append(toReplace);
			switch (builder.moduleId) {
			case "1":
				arqh.getAvailabilityQueryForInventory(builder);
				break;
			case "2":	
				builder.params.isIntf = true;
				arqh.getAvailabilityQueryForInventory(builder);
				break;
			case "3":
				arqh.getAvailabilityForURL(builder,"2");
				break;
			case "4":
				arqh.getAvailabilityForURL(builder,"1");
				break;
			default:
				break;
			}
		}
		
		
		// The default condition SQL, wrapped in parentheses, takes precedence over column =
		// 'value'; either one sets defaultCond.
		if((module.defaultConditionColumn != null && !module.defaultConditionColumn.isEmpty() && module.defaultConditionValue != null && !module.defaultConditionValue.isEmpty() )||
				(module.defaultConditionSQL != null && !module.defaultConditionSQL.isEmpty())){
			builder.inventoryDataQuery.append(" WHERE ");
			if(module.defaultConditionSQL != null && !module.defaultConditionSQL.trim().equals("")){
				builder.inventoryDataQuery.append(" ( ");
				builder.inventoryDataQuery.append(module.defaultConditionSQL);
				builder.inventoryDataQuery.append(" ) ");
			}else{
				builder.inventoryDataQuery.append(module.defaultConditionColumn);
				builder.inventoryDataQuery.append(" = '");
				builder.inventoryDataQuery.append(module.defaultConditionValue);
				builder.inventoryDataQuery.append("' ");
			}
			defaultCond = true;
		}
		// Filter fragments and bind values are built first, then written as the WHERE or AND
		// clause, then the filter-only tables are joined.
		addIntoFiltersMap(filterData,builder.moduleId);
		addFilters(filters, builder.inventoryDataQuery);
		addDefaultFilterTablesIntoQuery(builder.inventoryDataQuery);
		// Alert module rows are limited to the report time window on ALERT.MODTIME, starting a
		// WHERE clause only when no filter or default condition has begun one.
		if(builder.moduleId.equals("5")){
			String criteriaToAppend = ReportUtil.getTimeBlock(builder.params, "ALERT.MODTIME");
			if(filtersMap.isEmpty() && !defaultCond){
				builder.inventoryDataQuery.append(" WHERE ( ");
				builder.inventoryDataQuery.append(criteriaToAppend);
				builder.inventoryDataQuery.append(" ) ");
			}else{
				builder.inventoryDataQuery.append( " AND ( ");
				builder.inventoryDataQuery.append(criteriaToAppend);
				builder.inventoryDataQuery.append(" ) ");
			}
		}
		
		// Grouped reports group by every selected column reference plus the base columns. The
		// trailing "," is replaced with a space, and the group-by ORDER BY follows.
		if(!(getOnlyModelData) && !groupByAndOrderBy.isEmpty()) {
			for(Object baseColumn:module.baseColumns) {
				allColumnsFormattedNames.add(module.basetable+"."+baseColumn);
			}
			builder.inventoryDataQuery.append(" GROUP BY ");
			for(String formattedColumnName : allColumnsFormattedNames ){
				builder.inventoryDataQuery.append(formattedColumnName);
				builder.inventoryDataQuery.append(" ," );
			}
			builder.inventoryDataQuery.replace(builder.inventoryDataQuery.length()-1,builder.inventoryDataQuery.length(), " ");
			builder.inventoryDataQuery.append(groupByAndOrderBy.get("ORDERBY"));
		}
	}

	/***
	 * Joins default tables to get results with filters , this is needed when the table is not there in column query to fetch data but in filter query
	 */
	private void addDefaultFilterTablesIntoQuery(StringBuffer inventoryDataQuery) {
		// 19 is the length of "FROM ManagedObject" plus the following space, so joins go in right
		// after the base table; each insert at the same point lands before the previous one.
		int indexoFManagedObject = inventoryDataQuery.indexOf("FROM ManagedObject");
		if(!opManagerObjectPresentInQuery && opManagerObjectPresentInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject+19," INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
		}if(!nodePresentInQuery && nodePresenttInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject+19," INNER JOIN NODE on NODE.NAME = ManagedObject.NAME ");
		}if(!topoObjectPresentInQuery && topoObjectPresentInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject+19," INNER JOIN TopoObject on TopoObject.NAME = ManagedObject.NAME ");
		}if(!snmpInterfacePresentInQuery && snmpInterfacePresentInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject+19," INNER JOIN SnmpInterface on SnmpInterface.NAME = ManagedObject.NAME ");
		}
		
	}

	/**
	 * Turns each filter in the criteria into an SQL fragment and a bind value. Component 1001 uses
	 * the synthetic availability component, and other ids use the module's component; the column
	 * must exist in that component. Values from custom-function columns are converted first, e.g.
	 * a date becomes milliseconds.
	 */
	private void addIntoFiltersMap(JSONObject filters, String moduleId) throws JSONException {
		if(filters!=null) {
			Iterator componentIds = filters.keys();
			while(componentIds.hasNext()) {
				String componentId = componentIds.next().toString();
				if(moduleId.equals("1")) {
					if(componentId.equals(AdvReportsConstants.NODE_COMPONENTID.toString())) {
						nodePresenttInFilter = true;
					}
					else if(componentId.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())) {
						opManagerObjectPresentInFilter = true;
					}
					else if(componentId.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())){
						topoObjectPresentInFilter=true;
					}
				}else if(moduleId.equals("2"))
				{ 
					if(componentId.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())){
						snmpInterfacePresentInFilter = true;
					}
				}
				JSONArray filterArray = (JSONArray) filters.get(componentId);
				int length = filterArray.length();
				for(int i =0; i<length; i++){
					JSONObject filterObject =  (JSONObject) filterArray.get(i);
					String filterId = filterObject.get("filterId").toString(); 
					String value =  filterObject.get("value").toString();
					Component componentData = componentId.equals("1001")?getAvailabilityComponent():module.componentData.get(Integer.valueOf(Integer.parseInt(componentId)));
					String columnName =  filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties = componentData.inventoryData.get(columnName);
					boolean isNumeric = false;
						if(inventoryProperties.isCustomFunction) {
							try {
								value = convertToColumnValueFromCusFn(inventoryProperties.functionName, value);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					// Only NUMERIC columns are bound as long values, and every other type is bound
					// as a string.
					if ((inventoryProperties.columnType).equals("NUMERIC")) {
						isNumeric  = true;							
					}
					filtersMap.put(filterId, getFilterQuery(componentData, filterObject).toString());
					// Matches both "contains" and "notcontains", so both get the value wrapped in
					// % for LIKE.
					if(filterObject.get("operator").toString().contains("contains")) {
						value = addModifiedColumnNameIntoFiltersForLike(value);
					}
					// values and types are created together on the first filter and stay keyed by
					// the same filter ids as the fragments.
					if(filtersMap.containsKey("values")){
						((Map)filtersMap.get("values")).put(filterId, value);
						((Map)filtersMap.get("types")).put(filterId, isNumeric);
					}else{
						Map valuesMap = new HashMap();
						valuesMap.put(filterId, value);
						filtersMap.put("values", valuesMap);
						Map typeMap = new HashMap();
						typeMap.put(filterId, isNumeric);
						filtersMap.put("types", typeMap);
					}
				}
			}
		}
		
	}

	/**
	 * Reads a JSON array of {id, columnName, orderBy} and adds each column to idVsColumns under
	 * its component. It returns "ORDERBY" built from those columns, e.g. " ORDER BY  T.a asc , T.b
	 * desc  ". An orderBy other than asc or desc adds no direction. The result is empty when
	 * groupBy is blank.
	 */
	private Map getGroupByWithOrder(String groupBy, Map idVsColumns) throws Exception {
		Map groupByAndOrderByData = new HashMap();
		if(groupBy != null && !groupBy.trim().isEmpty()){
			JSONArray groupByArray =  new JSONArray(groupBy);
			
			StringBuffer orderByStringToAppend = new StringBuffer(" ORDER BY ") ;
			groupByCount = groupByArray.length();
			for(int i=0;i<groupByCount;i++){
				JSONObject dataMap = groupByArray.getJSONObject(i);
				Integer componentId = Integer.parseInt(dataMap.get("id").toString());
				String columnName =  dataMap.get("columnName").toString();
				groupByIdVsColName.put(componentId, columnName);
				if(idVsColumns.containsKey(componentId)){
					((Set)idVsColumns.get(componentId)).add(columnName);
				}else{
					Set columnNames = new LinkedHashSet();
					columnNames.add(columnName);
					idVsColumns.put(componentId, columnNames);
				}
				String orderBy =  dataMap.get("orderBy").toString();
				Component component = module.componentData.get(componentId);
				groupByDisplayNames.add(component.inventoryData.get(columnName).displayName);
				StringBuffer formattedColumnName = constructFormattedColumnNames(component, columnName);
				allColumnsFormattedNames.add(formattedColumnName.toString());
				orderByStringToAppend.append(" ");
				orderByStringToAppend.append(formattedColumnName);
				orderByStringToAppend.append(" ");
				if(orderBy.trim().equalsIgnoreCase("asc")){
					orderByStringToAppend.append("asc");
				}else if(orderBy.trim().equalsIgnoreCase("desc")){
					orderByStringToAppend.append("desc");
				}
				orderByStringToAppend.append(" ," );
			}
			orderByStringToAppend.replace(orderByStringToAppend.length()-1,orderByStringToAppend.length(), " ");
			groupByAndOrderByData.put("ORDERBY", orderByStringToAppend);
		}
		return groupByAndOrderByData;
	}
	
	/**
	 * Writes the WHERE or AND clause from filtersMap. Fragments are keyed "1" to "n"; without
	 * filtersPattern only filter "1" is used. A pattern like "(1 AND 2) OR 3" may contain only
	 * digits, spaces, parentheses, AND and OR.
	 */
	private void addFilters(JSONObject filters, StringBuffer inventoryDataQuery) throws Exception{
		if(filters != null && filtersMap != null ){
			StringBuffer filtersStringToAppend ;
			if(!defaultCond){
				filtersStringToAppend = new StringBuffer(" WHERE ");
			}else{
				filtersStringToAppend = new StringBuffer(" AND ");
			}
			if(filters.has("filters")){
				int criteriaCount = Integer.parseInt(filters.get("filterCount").toString());
				String filtersPattern =null;
				Matcher matchedData = null;
				boolean isMutlipleFilters = filters.has("filtersPattern");
				if(isMutlipleFilters){
					filtersPattern = filters.get("filtersPattern").toString();
					if(!filtersPattern.replaceAll("AND|OR", " ").matches("[\\d\\s()]*")) {
						throw new Exception("Invalid filters pattern : " + filtersPattern);
					}
					String regex = "(AND|OR)";
					Pattern patternToMatch = Pattern.compile(regex);
					matchedData = patternToMatch.matcher(filtersPattern);
				}
				int i=1, oldEndPosition = 0;
				String filterId = null;
				// Each pass takes the pattern text up to the next AND or OR and puts fragment i in
				// place of the number i. "(1 AND 2)" becomes "(<frag1> AND" and then "<frag2>)",
				// so the numbers must appear in order 1, 2, 3.
				do{
					filterId = null;
					String key =  i+"";
					String sdata =  filtersMap.get(key).toString();
					if(filtersPattern != null){
						if(matchedData.find()){
							filterId = filtersPattern.substring(oldEndPosition, matchedData.start());
							oldEndPosition = matchedData.end();
							filtersStringToAppend.append(" ");
							filtersStringToAppend.append(filterId.replace(key, sdata));
							filtersStringToAppend.append(filtersPattern,matchedData.start(),matchedData.end());
							filtersStringToAppend.append(" ");
						}else{
							filterId = filtersPattern.substring(oldEndPosition);
							filtersStringToAppend.append(filterId.replace(key, sdata));
						}
					}else{
						filtersStringToAppend.append(sdata);
					}
					filtersStringToAppend.append(" ");
					i++;			
					criteriaCount--;
				}while(isMutlipleFilters && criteriaCount>0);
				inventoryDataQuery.append(filtersStringToAppend);
			}
		}
	}
	
	/**
	 * Inserts ", <table.column> as \"<displayName>\"" for each column just before the base FROM,
	 * so result labels are display names. Columns with filter values or a custom function are
	 * registered in customFunctions for later value mapping; a column missing from the component
	 * is logged and skipped.
	 */
	private void addSelectColumnsToQuery(Collection selectedColumns, Component component, StringBuffer inventoryDataQuery) {
		if(selectedColumns != null && !selectedColumns.isEmpty()){
			StringBuffer columnsToAdd = new StringBuffer("");
			if(indexOfFromMObj==-1) {
				indexOfFromMObj = inventoryDataQuery.indexOf("FROM " + module.basetable);
			}
			for(Object columnName : selectedColumns){
				try{
					InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
				    if(!inventoryProperties.filterValues.isEmpty()){
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					}else if(inventoryProperties.isCustomFunction){
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					}
					displayNamesForResultSet.add(inventoryProperties.displayName);
					StringBuffer formattedColumnname = constructFormattedColumnNames(component, columnName.toString());
					allColumnsFormattedNames.add(formattedColumnname.toString());
					columnsToAdd.append(" ,");
					columnsToAdd.append(formattedColumnname);
					columnsToAdd.append(" as ");
					columnsToAdd.append("\"");
					columnsToAdd.append(inventoryProperties.displayName);
					columnsToAdd.append("\" ");
				}catch(Exception e){
					OpManagerLogger.printErr(3, "Column Name not found in the inventory Properties Object of the component table name : "+component.sourceTable, e);
				}
			}
			inventoryDataQuery.insert(indexOfFromMObj, columnsToAdd);
			indexOfFromMObj+=columnsToAdd.length();
		}
	}

	/**
	 * Returns " <sourceTable>.<column>" with a leading space. A function column is referenced by
	 * its quoted display name, because that name is its alias inside the component's join source.
	 */
	protected StringBuffer constructFormattedColumnNames(Component component, String columnName) {
		StringBuffer buffer = new StringBuffer("");
		try{
			InventoryProperties inventoryProperties = component.inventoryData.get(columnName);	
			buffer.append(" ");
			buffer.append(component.sourceTable);
			buffer.append("."); 
			if(inventoryProperties.isFunction){
				buffer.append("\"");
				buffer.append(inventoryProperties.displayName);
				buffer.append("\"");
			}else{
				buffer.append(columnName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return buffer;
	}
	
	/**
	 * Operators: "contains" becomes LIKE ?, "notcontains" becomes NOT LIKE ?, and one or two of <
	 * > = ! are used as written (">=" works, "between" throws JSONException). The value itself is
	 * always a bind placeholder.
	 */
	protected StringBuffer getFilterQuery(Component component, JSONObject filter) throws JSONException {
		String columnName = filter.get("columnName").toString();
		StringBuffer buffer = constructFormattedColumnNames(component, columnName); 
		String operator = filter.get("operator").toString().toLowerCase();
		buffer.append(" ");
		if(operator.equals("contains")){
			buffer.append(" LIKE ? ");
		}else if(operator.equals("notcontains")){
			buffer.append(" NOT LIKE ? ");
		}
		else if(operator.matches("[<>=!]{1,2}")){
			buffer.append(operator);
			buffer.append(" ? ");
		}else{
			throw new JSONException("Invalid filter operator : " + operator);
		}
		return buffer;
	}

	/**
	 * Builds component 200 from the custom fields assigned to devices (type 1) or interfaces (type
	 * 2), joined LEFT on DEVICENAME = base NAME. DATATYPE "Numeric" maps to NUMERIC and everything
	 * else to TEXT. When the fetch fails the component is still added with no columns.
	 */
	protected void populateCustomFieldsData(int objectType,Module module) {
		Component customFileds = getNewComponentObject();
		customFileds.id = 200;
		if(objectType == 1){
			customFileds.sourceTable = "CustomFieldsForDevices";
		}else if(objectType == 2){
			customFileds.sourceTable = "CustomFieldsForInterfaces";
		}
		customFileds.componentTypeTranslationKey = "webclient.commontext.customfields";
		customFileds.componentType = "Custom Fields";
		customFileds.join="LEFT JOIN";
		customFileds.referredName = "NAME";
		customFileds.referenceName = "DEVICENAME";
		customFileds.parentComponentName = "General";
		customFileds.parentComponentKey="General";
		Map customFieldsIdVsPrps = null;
		try {
			customFieldsIdVsPrps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(objectType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 if(customFieldsIdVsPrps != null && !customFieldsIdVsPrps.isEmpty()){
			 for(Object id : customFieldsIdVsPrps.keySet()){
					Properties props = (Properties) customFieldsIdVsPrps.get(id);
					InventoryProperties inventoryProperties = getNewInventoryPropertiesObject();
					inventoryProperties.displayName = props.getProperty("FIELDNAME");
					inventoryProperties.columnName = props.getProperty("ALIASNAME");
					inventoryProperties.columnID = props.getProperty("ALIASNAME");
					if ((props.getProperty("DATATYPE")).equals("Numeric")) {
						inventoryProperties.columnType = "NUMERIC";
					}else{
						inventoryProperties.columnType = "TEXT";
					}
					customFileds.inventoryData.put(inventoryProperties.columnName, inventoryProperties);
			}
		}
		module.componentData.put(customFileds.id,customFileds );
	}
	

	/**
	 * Wraps the value in % on both sides so LIKE matches it anywhere in the text.
	 */
	protected String addModifiedColumnNameIntoFiltersForLike( String value) {
		StringBuffer modifiedFilterValue = new StringBuffer("");
		modifiedFilterValue.append("%");
		modifiedFilterValue.append(value);
		modifiedFilterValue.append("%");
		return modifiedFilterValue.toString();
	}
	
	/**
	 * Replaces everything before "FROM ManagedObject" with "SELECT MOID", leaving the caller's
	 * buffer unchanged.
	 */
	protected String getQueryToBeAddedInInterfaceQuery(StringBuffer inventoryQuery) {
		StringBuffer subIntefaceQuery = new StringBuffer(inventoryQuery);
		int indexOfMO = subIntefaceQuery.indexOf("FROM ManagedObject");
		subIntefaceQuery.replace(0, indexOfMO,"SELECT MOID ");
		return subIntefaceQuery.toString();
	}

	/**
	 * Count mode swaps the select list for count(<basetable>.<first base column>); it does nothing
	 * when the module has no base columns.
	 */
	private StringBuffer getCountForQueryForPagination(StringBuffer query) {
		if(getOnlyModelData && !module.baseColumns.isEmpty() ){
			int indexOfMO = query.indexOf("FROM " + module.basetable);
			query = query.replace(0, indexOfMO,"SELECT count("+ (module.basetable + "." +module.baseColumns.get(0)+")") + " ");
		}
		return query;
	}

	/**
	 * Binds filter values in id order "1" to "n" and repeats the sequence for each union part, so
	 * 2 filters and 3 parts fill indexes 1 to 6. Numeric flags bind with Long.parseLong, so such
	 * values must be whole numbers.
	 */
	public void setPreparedStatementValues(PreparedStatement ps,int unionQueryCount) throws Exception{
		if(filtersMap != null && !filtersMap.isEmpty()){	
			Map filterValues = (Map) filtersMap.get("values");
			Map typesMap = (Map) filtersMap.get("types");
			Integer i = 1 ;
			Integer index = 1;
			int numOfFilters =filterValues.size();
			for(int j=0;j<unionQueryCount;j++) {
				i = 1 ;
				while(i<=numOfFilters){
					String filterValue = filterValues.get(i.toString()).toString();
					if((Boolean) typesMap.get(i.toString())){
						ps.setLong(index, Long.parseLong(filterValue));
					}else{
						ps.setString(index, filterValue);
					}
					i++;
					index++;
				}
			}
			
		}
	}
	
	/**
	 * Offset is (page - 1) times totalrows, so page 3 of 50 starts at 100. MSSQL gets OFFSET/FETCH
	 * NEXT; other databases get LIMIT/OFFSET. Count mode and unpaged runs are left unchanged.
	 */
	private StringBuffer addLimitToInventoryQuery(StringBuffer inventoryDataQuery) {
		if(paginationProps!=null && !getOnlyModelData) {
			int page = Integer.parseInt(paginationProps.getOrDefault("page", "1")+"");
			int rows = Integer.parseInt(paginationProps.get("totalrows")+"");
			int offset = (page-1)*rows;
			if(PureServerUtils.getDatabaseName().equals("MSSQL")) {
				inventoryDataQuery.append(" OFFSET ");
				inventoryDataQuery.append(offset);
				inventoryDataQuery.append(" ROWS FETCH NEXT ");
				inventoryDataQuery.append(rows);
				inventoryDataQuery.append(" ROWS ONLY ");
			}else {
				inventoryDataQuery.append(" LIMIT ");
				inventoryDataQuery.append(rows);
				inventoryDataQuery.append(" OFFSET ");
				inventoryDataQuery.append(offset);
			}
		}
		return inventoryDataQuery;
	}
	
	/**
	 * Appends the group-by headers first, then each headerSequence entry whose display name is not
	 * already a group-by column. Modules 1 and 2 expand performance columns (table 1000, except
	 * Total Utilization) into Min, Max and Avg headers plus a spanning group header. totalColumns
	 * counts each logical column once.
	 */
	public Map initHeader(String moduleId, String headerSequence){	
		Map toRet = new HashMap();
		try{
			int totalColumns = 0;
			int deviceNameIndex= -1;
			if(groupByDisplayNames != null && !groupByDisplayNames.isEmpty() ){
				for(Object displayname : groupByDisplayNames){
					totalColumns = totalColumns + 1;
					for(Object id : groupByIdVsColName.keySet()) {
						// deviceNameIndex marks the device display-name column so callers can find
						// it; grouping on component 1 DISPLAYNAME sets it here.
						if(id.toString().equals("1") && groupByIdVsColName.get(id).toString().equals("DISPLAYNAME")) {
							deviceNameIndex = headers.size();
							break;
						}
					}
					headers.add(NmsUtil.GetString(displayname.toString()));
				}
			}
			List groupingHeaders=new ArrayList();
			if(headerSequence != null && !headerSequence.isEmpty()){
				List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
				for(Object headersMap : headerSeq){
					String tableId = ((Map)headersMap).get("tableId").toString() ;	
					String columnName = ((Map)headersMap).get("value").toString() ;	
					if(tableId.equals("1") && columnName.equals("DISPLAYNAME") && deviceNameIndex == -1 ) {
						deviceNameIndex = headers.size();
					}
					// The module catalogue, including synthetic monitor components, is rebuilt for
					// each entry so display names can be looked up by table id and column name.
					Module moduleWithPerfData = new Module();
					getModuleData(moduleId, null, moduleWithPerfData);
					Map<Integer,Component> componentData = moduleWithPerfData.componentData;
					if( componentData.containsKey(Integer.parseInt(tableId)) && componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName) ){
						String displayName = componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName;
						if( ! groupByDisplayNames.contains(displayName) ) {
							totalColumns = totalColumns + 1;
							String translatedName=NmsUtil.GetString(displayName);
							if((moduleId.equals("1") || moduleId.equals("2")) && tableId.equals("1000") && (!displayName.equals("Total Utilization(%)")) )
							{
								Map eachHeader= new HashMap();
								eachHeader.put("startColumnName", translatedName + " $-$Min");
								eachHeader.put("numberOfColumns", "3");
								eachHeader.put("titleText", translatedName);
								groupingHeaders.add(eachHeader);
								headers.add(translatedName + " $-$Min");
								headers.add(translatedName +" $-$Max");
								headers.add(translatedName + " $-$Avg");
							}else{
							headers.add(translatedName);
							}
						}
					}else{
						OpManagerLogger.printLog(3, "Column Name not found in the inventory Properties Object , hence not adding in headers : ");
					}
				}
			}
			toRet.put("groupHeader", groupingHeaders);
			toRet.put("totalColumns", totalColumns);
			toRet.put("deviceNameIndex", deviceNameIndex);
		}catch(Exception ex){
			OpManagerLogger.printErr(4, "Exception in init Header", ex);
		}
		return toRet;
	}
	
	/**
	 * Headers collected so far; empty until initHeader runs.
	 */
	public List getHeaders() {
		return headers;
	}
	
	/**
	 * Records the first type seen for each translated header key; later columns with the same key
	 * keep it. Custom functions TIMESTAMP, MAPPOSITION and READABLETIMEFORMAT, and the status-like
	 * keys in getType, are reported as NVARCHAR because their values are returned as text.
	 */
	private void addToHeaderKeyVsTypeMap(Map headerKeyVsTypeMap,String key,int type) {
		
			if(headerKeyVsTypeMap!= null && !headerKeyVsTypeMap.containsKey(NmsUtil.GetString(key))) {
				if(customFunctions.containsKey(key)){
					InventoryProperties inventoryProperties = customFunctions.get(key);
					if (inventoryProperties.isCustomFunction) {
						switch (inventoryProperties.functionName) {
						case "TIMESTAMP":
						case "MAPPOSITION":
						case "READABLETIMEFORMAT":
							type = Types.NVARCHAR;
							break;
						default:
							break;
						}
					}else{
						type = getType(key,type);
					}
				}else{
					type = getType(key,type);
				}
				headerKeyVsTypeMap.put(NmsUtil.GetString(key), type);
			}
		
	}

	/**
	 * Status, state, role and severity columns are forced to NVARCHAR and NBARTimeOut to INTEGER;
	 * any other key keeps the type passed in.
	 */
	private int getType(String key,int type) {
		switch (key) {
		case "webclient.topo.actions.deviceinfo.status":
		case "webclient.report.intf.state":
		case "opm.advrep.switchstatus":
		case "opm.advrep.switchstate":
		case "opm.advrep.switchrole":
		case "webclient.map.view.adminstat":
		case "opstor.inventory.operationalstatus":
		case "opm.advreports.pdStatus":	
		case "opm.advreports.pdState":		
		case "webclient.admin.url.form":	
		case "webclient.alarm.severity":
		case "opm.advreports.deviceStatus":
		case "opm.advreports.deviceState":
		case "opm.advreports.state":
			type = Types.NVARCHAR;
			break;
		case "NBARTimeOut" :
			type = Types.INTEGER;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Synthetic component 1001 over the availabilityQuery subquery with one NUMERIC "Availability"
	 * column, used only for resolving availability filters.
	 */
	private Component getAvailabilityComponent() {
		Component availibilityComponent = new Component();
		availibilityComponent.id = Integer.parseInt("1001") ;
		availibilityComponent.componentType = "Availability";
		availibilityComponent.sourceTable = "availabilityQuery";
		InventoryProperties inventoryPropertiesObject = getNewInventoryPropertiesObject();
		inventoryPropertiesObject.columnName = "Availability";
		inventoryPropertiesObject.displayName = allAvailabilityMonitorsNamevsDisplayName.get(inventoryPropertiesObject.columnName);
		inventoryPropertiesObject.columnType = "NUMERIC";
		inventoryPropertiesObject.isFunction = false;
		inventoryPropertiesObject.ignoreFilter = false;
		inventoryPropertiesObject.isCustomFunction = false;
		inventoryPropertiesObject.tableName = "availabilityQuery";
		availibilityComponent.inventoryData.put(inventoryPropertiesObject.columnName, inventoryPropertiesObject);
		return  availibilityComponent;
	}
	
	/**
	 * Runs the MOID query with the current filter values and stores the ids comma-separated in
	 * builder.criteriaMoid; interface and alert modules leave it unchanged. On failure the error
	 * is logged, and the ids read so far are stored, or an empty string if none.
	 */
	public void getMoidForCriteria(AdvancedReportBuilder builder,String query,int unionQueryCount) throws Exception {
		if("2".equals(builder.moduleId) || "5".equals(builder.moduleId)) {
			//Either Alert filter or intf
		}else {
		StringJoiner toRet= new StringJoiner(",");
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		try{
			if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
				conn = ConnectionPool.getInstance().createROConnection();
			}else {
				conn = RelationalAPI.getInstance().getConnection();
			}
			
			ps = NmsUtil.relapi.getPreparedStatement(query);
			if(isPreviewReport()) {
				ps.setMaxRows(1000);
			}
			setPreparedStatementValues(ps,unionQueryCount);
			rs = ps.executeQuery();
			while(rs.next()) {
				toRet.add(rs.getString(1));
			}}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occured while executing query , Message : "+e.getMessage(), e);
		}
		finally{
			if(rs != null){
				try {
					rs.close();
					}catch (Exception e) {
						OpManagerLogger.printErr(1, "Exception occured while closing result set , Message : "+e.getMessage(), e);
					}
			}
			if(ps != null){
				ps.close();
			}
			if(conn != null){
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
					ConnectionPool.getInstance().closeROConnection(conn);
				}else {
					conn.close();
				}
			}
		}
		builder.criteriaMoid=toRet.toString();
		}
		
	}

}
