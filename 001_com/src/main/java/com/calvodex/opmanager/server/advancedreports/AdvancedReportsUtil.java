/*
 * Builds tabular reports over a module's inventory tables. getModuleData describes the columns,
 * filters and monitors a module offers. generateReport turns a JSON selection into one SQL query,
 * runs it and merges performance or availability figures into each row. generateInventoryQuery
 * builds that query: it inserts SELECT columns before the base table's FROM, appends a join per
 * component, then WHERE, GROUP BY/ORDER BY and a 1000-row cap. Instance fields carry state between
 * these steps, such as filtersMap, whose values setPreparedStatementValues binds, and the column
 * aliases used to read rows back; the shown code never clears them.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance carries the state of one report build in its fields, from query assembly through
 * result reading. Calls that build a query and calls that read its rows must therefore go through
 * the same object.
 */
public class AdvancedReportsUtil {

    /**
     * Shared source of module definitions. getModuleData and generateInventoryQuery look modules
     * up here by numeric id, and populateCustomFieldsData adds a component to the module object it
     * returns.
     */
    AdvancedReportsDataStore dataStore;
    /**
     * Insertion point for SELECT columns: -1 until the first addSelectColumnsToQuery call finds
     * "FROM <basetable>". After each insert it moves forward by the inserted length, so each later
     * component's columns land after the earlier ones and still before FROM.
     */
    int indexOfFromMObj = -1;

    public AdvancedReportsUtil() {
        dataStore = AdvancedReportsDataStore.getInstance();
    }

    public Module getNewModuleObject(){
        return new Module();
    }
    public Component getNewComponentObject(){
        return new Component();
    }
    public InventoryProperties getNewInventoryPropertiesObject(){
        return new InventoryProperties();
    }
    /**
     * Report column headers. generateReport appends to this list without clearing it, so a second
     * report on the same instance starts with the first report's headers.
     */
    List headers = new ArrayList();
    /**
     * Distinct row names in first-seen order, collected while reading inventory rows. They are
     * handed to the performance and availability builders as the set of objects to fetch data for.
     */
    private Set moNamesForPerformanceData = new LinkedHashSet();
    /**
     * Maps a group-by component id to its column name. Being a map, a second group-by on the same
     * component replaces the first entry here.
     */
    private Map groupByIdVsColName = new HashMap();
    /**
     * MOID values of the rows, collected only for module 2 and used as the object list for the
     * interface performance lookup.
     */
    private Set moIdsSet = new LinkedHashSet();
    /**
     * Module definition chosen by generateInventoryQuery. getGroupByWithOrder, addIntoFiltersMap,
     * addSelectColumnsToQuery and the row-reading loop all read it, so it must be set before any
     * of them run.
     */
    private Module module;
    /**
     * Table-qualified names of every selected and grouped column. When group-by is requested this
     * set, plus the module's base columns, becomes the GROUP BY list.
     */
    private Set<String> allColumnsFormattedNames = new LinkedHashSet<String>();
    /**
     * Display names used as the SELECT aliases. The row loop reads each value back by exactly
     * these aliases with rs.getObject.
     */
    private Set<String> displayNamesForResultSet = new LinkedHashSet<String>();
    /**
     * Number of group-by columns parsed from the request. Row grouping only handles the first two,
     * reading groupByDisplayNames entries 0 and 1.
     */
    private int groupByCount = 0;
    private List groupByDisplayNames = new ArrayList();
    /**
     * True once a module default condition has written WHERE. addFilters and the module 5 time
     * block then join on with AND instead of opening a second WHERE.
     */
    private boolean defaultCond = false;
    /**
     * Keyed by filter id with the SQL fragment for that filter, plus two nested maps under
     * "values" and "types" holding each filter id's bind value and numeric flag.
     */
    protected Map filtersMap = new HashMap();
    /**
     * Parsed criteria JSON. It is reassigned only when a non-blank criteria string arrives, so
     * otherwise it keeps whatever an earlier call on this instance set, and null at first.
     */
    private JSONObject filters;
    /**
     * Display name to column properties for columns whose raw value must be mapped, through a
     * value table or a custom function, before it is shown.
     */
    private Map<String, InventoryProperties> customFunctions = new HashMap<String, InventoryProperties>();
    private AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
    /**
     * The *InQuery flags record which components are in the selected columns and the *InFilter
     * flags which are in the filters. addDefaultFilterTablesIntoQuery adds a join only for a
     * component that is filtered but not selected.
     */
    private boolean opManagerObjectPresentInQuery = false;
    private boolean nodePresentInQuery = false;
    private boolean topoObjectPresentInQuery = false;
    private boolean opManagerObjectPresentInFilter = false;
    private boolean nodePresenttInFilter = false;
    private boolean topoObjectPresentInFilter = false;
    private boolean snmpInterfacePresentInQuery = false;
    private boolean snmpInterfacePresentInFilter = false;
    /**
     * Component ids already placed into some group by addIntoGroupedData. The list spans all
     * groups, so an id seen once is skipped when later offered to an existing group.
     */
    private List<String> allComponentIds = new ArrayList<String>();
    /**
     * Interface monitor names mapped to either literal text or a translation key. Both are passed
     * through NmsUtil.GetString before display.
     */
    protected static Map<String,String> interfaceMonitorsNamevsDisplayName = new HashMap<String,String>();
    /**
     * Availability state names mapped to the labels shown for them. The keys are also the column
     * values callers send back under component 1001.
     */
    public static Map<String,String> allAvailabilityMonitorsNamevsDisplayName = new HashMap<String,String>();
    static {
        interfaceMonitorsNamevsDisplayName.put("Interface Rx Traffic", "Interface Rx Traffic");
        interfaceMonitorsNamevsDisplayName.put("Interface Tx Traffic", "Interface Tx Traffic");
        interfaceMonitorsNamevsDisplayName.put("Interface Rx Errors", "Interface Rx Errors");
        interfaceMonitorsNamevsDisplayName.put("Interface Tx Errors", "Interface Tx Errors");
        interfaceMonitorsNamevsDisplayName.put("Interface Rx Discards", "opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards");
        interfaceMonitorsNamevsDisplayName.put("Interface Tx Discards", "opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards");
        interfaceMonitorsNamevsDisplayName.put("Interface Rx Utilization", "opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization");
        interfaceMonitorsNamevsDisplayName.put("Interface Tx Utilization", "opmanagerclient.list.graphsmenu.InterfaceTxUtilization");
        interfaceMonitorsNamevsDisplayName.put("Total Utilization", "Total Utilization");
        interfaceMonitorsNamevsDisplayName.put("Total Traffic", "Total Traffic");
        allAvailabilityMonitorsNamevsDisplayName.put("ELEMENTDOWN", "Down time");
        allAvailabilityMonitorsNamevsDisplayName.put("DEPENDENTUNAVAILABLE", "Dependent Down Time");
        allAvailabilityMonitorsNamevsDisplayName.put("ONHOLD", "On Hold time");
        allAvailabilityMonitorsNamevsDisplayName.put("ONMAINTENANCE", "Maintenance Time");
        allAvailabilityMonitorsNamevsDisplayName.put("PARENTDOWN", "Parent Down Time");
        allAvailabilityMonitorsNamevsDisplayName.put("NOTMONITORED", "Not Monitored Time");
        allAvailabilityMonitorsNamevsDisplayName.put("UPTIME", "Up time");
        allAvailabilityMonitorsNamevsDisplayName.put("Availability", "webclient.availreport.chartlabel.availability");
    }
    /**
     * Returns the id and display name of every module.
     */
    public List getModuleData() {
        // The result follows the iteration order of the datastore map's key set. Each element is a
        // small map holding "ID" and the translated "displayName".
        List modules = new ArrayList();
        Map<Integer, Module> modulesData = dataStore.getModulesData();
        Set<Integer> moduleIds = modulesData.keySet();
        for (Integer id : moduleIds) {
            Map moduleIdVsName = new HashMap();
            moduleIdVsName.put("ID", id);
            moduleIdVsName.put("displayName", NmsUtil.GetString(modulesData.get(id).displayName));
            modules.add(moduleIdVsName);
        }
        return modules;
    }

    /**
     * Returns the selectable columns, filters and monitors of the given module.
     */
    public Map getModuleData(String id) {
        // View mode: no columns are preselected and no edit module is filled.
        return getModuleData(id, null, null);
    }
    public Map getModuleData(String id, Map selectedComponentDataForEdit) {
        return getModuleData(id, selectedComponentDataForEdit, null);
    }
    /**
     * Returns columnsToSelect (group index to a header and a list of component entries), Filters,
     * idVsData (component type to its selectable column entries) and maxPerfCount. When
     * moduleDataForEdit is given, it is also filled with the module's components plus the
     * synthetic monitor components 1000 and 1001.
     */
    public Map getModuleData(String id, Map selectedComponentDataForEdit, Module moduleDataForEdit)
    {
        List filtersData = new ArrayList();
        Map moduleInformation = new HashMap();
        Map idVsData =new HashMap();
        List avaiableColumnsListForCommonData=new ArrayList();
        Map groupedData=new HashMap();
        // A non-numeric id makes Integer.parseInt throw before anything is built.
        Module moduleData = dataStore.getModuleData(Integer.parseInt(id));
        // Modules 1 and 2 get a custom-fields component, id 200, put into the datastore's module
        // object. Each call puts it again, replacing the previous one under the same id.
        if(moduleData.id == 1 || moduleData.id == 2)
        {
            populateCustomFieldsData(moduleData.id, moduleData);
        }
        Map <Integer,Component> componentObjects = moduleData.componentData;
        boolean isGeneralPropertiesNeeded=false;
        for (Integer componentId : componentObjects.keySet())
        {
            List selectedCols = new ArrayList();
            // Preselected columns are looked up by Integer component id, so a map keyed by String
            // ids would match nothing and every column would show as unselected.
            if(selectedComponentDataForEdit != null && selectedComponentDataForEdit.containsKey(componentId)){
                selectedCols = ((List)selectedComponentDataForEdit.get(componentId));
                }

            Component componentObject = componentObjects.get(componentId);
                String componentType = componentObject.componentType;
                // The && pairs bind tighter than ||. A custom-patch component is hidden unless
                // IGNORE_ADVREP_LIMIT is "true", and a central-only component is hidden whenever
                // the server role is 0 or 2.
                if((componentObject.isCustomPatch) && !"true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT")  )|| ((NmsUtil.getServerRole() ==0 || NmsUtil.getServerRole()==2) && componentObject.onlyCentral)){
                    continue;
                }
                // Components of type "ALL" get no group entry of their own. Their columns are
                // pooled into the shared Common_Information list below.
                if(!componentType.equals("ALL"))    
                {
                    addColsToSelectBasedOnParentComp(componentObject,groupedData,moduleData);
                }
                List availableColumnsList=new ArrayList();
                for(String columnName : componentObject.inventoryData.keySet())
                {
                    InventoryProperties inventoryProperties = componentObject.inventoryData.get(columnName);
                    boolean isSelected=false;
                    if(selectedCols.contains(columnName)){
                        isSelected=true;
                    }
                    if(!componentType.equals("ALL"))
                    {
                        Map componentData = new HashMap();
                        componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey));
                        componentData.put("componentId", componentObject.componentType);
                        addColumnsDataMapToList(availableColumnsList,inventoryProperties.displayName,columnName,componentId,componentObject.componentType,isSelected);
                        // Columns flagged ignoreFilter stay selectable but are left out of the
                        // filter list.
                        if(!inventoryProperties.ignoreFilter)
                            filtersData.add(getFiltersMap(componentId,componentObject.componentType,columnName,inventoryProperties.displayName,inventoryProperties));
                    }
                    else{
                        isGeneralPropertiesNeeded=true;
                        addColumnsDataMapToList(avaiableColumnsListForCommonData,inventoryProperties.displayName,columnName,componentId,"Common_Information",isSelected);
                        if(!inventoryProperties.ignoreFilter)
                            filtersData.add(getFiltersMap(componentId,"Common_Information",columnName,inventoryProperties.displayName,inventoryProperties));
                    }
                }
                // Several components may share a componentType string; their column lists are
                // merged under that one key.
                if(idVsData.containsKey(componentObject.componentType)){
                    List colsList = (List)idVsData.get(componentObject.componentType);
                    colsList.addAll(availableColumnsList);
                }
                else{
                    idVsData.put(componentObject.componentType, availableColumnsList);
                }
        }
        // The General header is added only when at least one "ALL" component contributed columns.
        // The Common_Information list itself is stored in every case, even when empty.
        if(isGeneralPropertiesNeeded)
        {
            Map commonInformation = new HashMap();
            commonInformation.put("componentType",NmsUtil.GetString("webclient.admin.url.genurl"));
            commonInformation.put("componentId","Common_Information");
            addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
        }
        idVsData.put("Common_Information", avaiableColumnsListForCommonData);
        // Module 1 reads its performance monitors from the database. The branches below instead
        // use the fixed monitor tables for modules 2 to 4.
        if(moduleData.id == 1){
        	setPerfData(idVsData, groupedData, selectedComponentDataForEdit, moduleDataForEdit,moduleData,avaiableColumnsListForCommonData);
        }
        else if(moduleData.id == 2)
        {
        	// For module 2, interface monitors are offered under table id 1000 and availability
        	// states under 1001, matching the keys generateReport later pulls out of the
        	// selection.
        	Component availibilityComponent = new Component();
        	List selectedCols = new ArrayList();
        	if(selectedComponentDataForEdit != null){
        		if(selectedComponentDataForEdit.containsKey(1000))
        		{
        			selectedCols =(List)selectedComponentDataForEdit.get(1000);
        		}
        		if(selectedComponentDataForEdit.containsKey(1001))
        		{
        			selectedCols.addAll((List)selectedComponentDataForEdit.get(1001));
        		}
        	}
        	
        	Map monitorsList = new HashMap();
        	monitorsList.put("isPerformanceData",true);
        	monitorsList.put("componentType",NmsUtil.GetString("webclient.map.perfmonitor.subheading"));
        	monitorsList.put("componentId","Performance_Data");
        	addIntoGroupedData("2", NmsUtil.GetString("webclient.map.perfmonitor.subheading"), monitorsList, groupedData);
        	List monitorsData = new ArrayList();
        	Component perfDataComponent = new Component();
        	for(String monitorName:interfaceMonitorsNamevsDisplayName.keySet()){
                    if(selectedCols.contains(monitorName)){
                    	addColumnsDataMapToList(monitorsData,interfaceMonitorsNamevsDisplayName.get(monitorName),monitorName,1000,"Performance_Data",true);
                    }else{
                        addColumnsDataMapToList(monitorsData,interfaceMonitorsNamevsDisplayName.get(monitorName),monitorName,1000,"Performance_Data",false);
                    }
        	}
                List availMonitorsData = new ArrayList();
                for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet()){
                    if(selectedCols.contains(monitorName)){
                    	addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",true);
                    }else{
                        addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",false);
                    }
        	}
            idVsData.put("Availability Monitors", availMonitorsData);
                
        	Map commonInformation = new HashMap();
        	commonInformation.put("componentType",NmsUtil.GetString("Availability Monitors"));
        	commonInformation.put("componentId","Availability Monitors");
        	addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
         	
        	idVsData.put("Performance_Data",monitorsData);
        	// Edit mode: the synthetic components are put first and the module's real components
        	// are copied over them, so a real component with id 1000 or 1001 would take that slot.
        	if(moduleDataForEdit != null)
        	{
                    for(Object monitorName:interfaceMonitorsNamevsDisplayName.keySet()){
                    	addIntoComponentForEdit(perfDataComponent,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get(monitorName)),monitorName.toString());
                    }
                    for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet())
                    {
                        addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
                    }
        		moduleDataForEdit.componentData.put(1000,perfDataComponent);
                        moduleDataForEdit.componentData.put(1001,availibilityComponent);
        		moduleDataForEdit.componentData.putAll(moduleData.componentData);
        	}
        }
        else if(moduleData.id == 3 || moduleData.id == 4 )
        {
            // Modules 3 and 4 offer only availability states plus ResponseTime, all under table id
            // 1001.
            List selectedCols =new ArrayList();
        	if(selectedComponentDataForEdit != null&& selectedComponentDataForEdit.containsKey(1001))
                {
        		selectedCols =(List)selectedComponentDataForEdit.get(1001);
        	}
        	Map monitorsList = new HashMap();
        	monitorsList.put("isPerformanceData",true);
        	monitorsList.put("componentType",NmsUtil.GetString("Availability Monitors"));
        	monitorsList.put("componentId","Availability Monitors");
        	addIntoGroupedData("1", NmsUtil.GetString("General"), monitorsList, groupedData);
        	List monitorsData = new ArrayList();
        	Component perfDataComponent = new Component();
                boolean isSelected=false;
        	for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet())
                {
                    if(selectedCols.contains(monitorName)){
                    	addColumnsDataMapToList(monitorsData,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName,1001,"Availability Monitors",true);
                    }else{
                        addColumnsDataMapToList(monitorsData,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName,1001,"Availability Monitors",false);
                    }
        	}
                if(selectedCols.contains("ResponseTime")){
                    isSelected=true;
                }
                // ResponseTime is appended after the availability states with its own selected
                // flag, so it always comes last in this list.
                addColumnsDataMapToList(monitorsData,"webclient.devices.details.responsetime","ResponseTime",1001,"Availability Monitors",isSelected);
                    idVsData.put("Availability Monitors", monitorsData);
        	if(moduleDataForEdit != null)
        	{
                    for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet()){
                    	addIntoComponentForEdit(perfDataComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
                    }
                    addIntoComponentForEdit(perfDataComponent,"webclient.devices.details.responsetime","ResponseTime");
                    moduleDataForEdit.componentData.put(1001,perfDataComponent);
                    moduleDataForEdit.componentData.putAll(moduleData.componentData);
        	}
        }
        else if(moduleDataForEdit != null){
        	moduleDataForEdit.componentData.putAll(moduleData.componentData);
        }
        moduleInformation.put("columnsToSelect", groupedData);
        moduleInformation.put("Filters", filtersData);
        moduleInformation.put("idVsData",idVsData);
        // ADV_PERF_COUNT overrides the default of 5 and is capped at 10. For example, "12" gives
        // 10, "7" gives 7, and "abc" is logged and leaves 5.
        int maxPerfMonitors=5;
        String maxPerfCount  = NmsUtil.getParameter("ADV_PERF_COUNT");
        if(maxPerfCount != null){
            try{
                    maxPerfMonitors = Integer.parseInt(maxPerfCount);
                    if(maxPerfMonitors > 10){
                        maxPerfMonitors = 10;
                    }
            }
            catch(Exception e){
                OpManagerLogger.printErr(4, "Exception in parsing maximum perf monitor count",e);
            }
        }
        moduleInformation.put("maxPerfCount",maxPerfMonitors);
        return moduleInformation;
    }
    /**
     * Entries are keyed by columnName, so adding the same column twice keeps only the last display
     * name.
     */
    private void addIntoComponentForEdit(Component component,String displayName, String columnName)
    {
    	 InventoryProperties inventoryProperties = new InventoryProperties();
    	 inventoryProperties.displayName=displayName;
         inventoryProperties.columnName=columnName;
    	 component.inventoryData.put(inventoryProperties.columnName, inventoryProperties);
    }
    /**
     * Builds one filter descriptor. The choice list "filterValues" is attached only when the
     * column has a value table; each entry pairs a raw value with its display text, which is not
     * translated here.
     */
    private Map getFiltersMap(Integer componentId, String componentGroupId, String columnName, String columnDisplayName, InventoryProperties inventoryProperties) {
        Map filter = new HashMap();
        filter.put("componentId", componentId);
        filter.put("componentGroupId", componentGroupId);
        filter.put("columnName", columnName);
        filter.put("columnDisplayName", NmsUtil.GetString(columnDisplayName));
        filter.put("columnType", inventoryProperties.columnType);
        List filterValuesList = new ArrayList();
        if (!inventoryProperties.filterValues.isEmpty()) {
            Set filterValues = inventoryProperties.filterValues.keySet();
            for (Object value : filterValues) {
                Map filterValuesMap = new HashMap();
                filterValuesMap.put("value", value);
                filterValuesMap.put("displayName", inventoryProperties.filterValues.get(value));
                filterValuesList.add(filterValuesMap);
            }
            filter.put("filterValues", filterValuesList);
        }
        return filter;
    }
    /**
     * Fills idVsData and groupedData with module 1's performance monitors from the database, one
     * group per protocol. It then adds the availability states plus Packet_Loss and ResponseTime,
     * and in edit mode components 1000 and 1001.
     */
    private void setPerfData(Map idVsData, Map groupedData, Map selectedComponentDataForEdit, Module moduleDataForEdit,Module moduleData,List avaiableColumnsListForCommonData)
    {
    	// Performance monitors query - will yield monitors supported for all servers with graphs.
    	List selectedCols = new ArrayList();
    	// Preselected monitor names from both 1000 and 1001 are gathered in one list, since the
    	// names are tested against both kinds below.
    	if(selectedComponentDataForEdit != null){
    		if(selectedComponentDataForEdit.containsKey(1000)){
    			selectedCols =(List)selectedComponentDataForEdit.get(1000);
			}
			if(selectedComponentDataForEdit.containsKey(1001)){
				selectedCols.addAll((List)selectedComponentDataForEdit.get(1001));
			}
    	}
    	String query = null;
    	ResultSet rs = null;
    	// The database name reported by the server picks the query text.
    	String dbType = PureServerUtils.getDatabaseName();
        APIDBUtil util = APIDBUtil.getInstance();
    	if (dbType.equals("MSSQL")) {
    		query = "select DISTINCT(POLICYNAME),DISPLAYNAME,CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
	}
	else {
		query="select DISTINCT(POLICYNAME),DISPLAYNAME, CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
		}
		try {    		
			// Each row yields a policy name, a display name, a protocol label with some protocols
			// renamed in SQL, and an axis text.
			rs=util.getResultSet(query);
			List monitorsData = new ArrayList();
        	Map groupMap = new HashMap();
                Component perfDataComponent = new Component();
                Component availibilityComponent = new Component();
                availibilityComponent.id=1001;
                perfDataComponent.id=1000;
			while(rs.next())
			{
				Map componentData = new HashMap();
				Map monitorNamevsPolicyName = new HashMap();
				String policyName = rs.getString(1);
				// The shown name joins the translated display name and the translated axis text
				// with " - ", for example "<display> - <axis>".
				String displayName = NmsUtil.GetString(rs.getString(2)) + " - " + NmsUtil.GetString(rs.getString(4));
				String protocol = rs.getString(3);
				// Every protocol in the storage set is collapsed into one "Storage Monitoring"
				// group.
				if(AdvReportsConstants.storageMonitoringProtocols.contains(protocol)){
				    protocol = "Storage Monitoring";
				}
				if(moduleDataForEdit != null)
				{
					addIntoComponentForEdit(perfDataComponent, displayName, policyName);
				}
				componentData.put("isPerformanceData",true);
				componentData.put("componentType",protocol);
				componentData.put("componentId", protocol);
				// groupMap adds each protocol's group header entry only once per call, while
				// addIntoGroupedData's own id list also blocks it across calls.
				if(!groupMap.containsKey(protocol))
				{
					addIntoGroupedData("2", NmsUtil.GetString("webclient.map.perfmonitor.subheading"), componentData, groupedData);
					groupMap.put(protocol, "added");
				}
				monitorNamevsPolicyName.put("displayName", NmsUtil.GetString(displayName));
                monitorNamevsPolicyName.put("value",policyName);
                monitorNamevsPolicyName.put("tableId", 1000);
                monitorNamevsPolicyName.put("parentId", protocol);
                if(selectedCols.contains(policyName)){
                    monitorNamevsPolicyName.put("isSelected",true);
                }else{ 
                    monitorNamevsPolicyName.put("isSelected",false);
                }
				// Monitors are listed under their protocol name in idVsData, in the same map as
				// the inventory component types. A protocol label equal to a component type would
				// therefore extend that type's list.
				if(idVsData.containsKey(protocol))
				{
					((List)idVsData.get(protocol)).add(monitorNamevsPolicyName);
				}
				else
				{
					List components = new ArrayList();
					components.add(monitorNamevsPolicyName);
					idVsData.put(protocol, components);
				}
	        }
                // After the database monitors, the fixed availability states, then Packet_Loss and
                // ResponseTime, are listed under table id 1001.
                boolean isSelected=false;
                for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet())
                {
                    if(selectedCols.contains(monitorName))
                    {
                    	addColumnsDataMapToList(monitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",true);
                    }
                    else
                    {
                        addColumnsDataMapToList(monitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",false);
                    }
            }
                isSelected = false;
                if(selectedCols.contains("Packet_Loss")){
                    isSelected=true;
                }
                addColumnsDataMapToList(monitorsData,NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage"),"Packet_Loss",1001,"Availability Monitors",isSelected);
                isSelected=false;
                if(selectedCols.contains("ResponseTime")){
                    isSelected=true;
                }
                addColumnsDataMapToList(monitorsData,NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds"),"ResponseTime",1001,"Availability Monitors",isSelected);
                    idVsData.put("Availability Monitors", monitorsData);
            Map commonInformation = new HashMap();
            commonInformation.put("componentType",NmsUtil.GetString("Availability Monitors"));
            commonInformation.put("componentId","Availability Monitors");
            addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
            
            if(moduleDataForEdit != null){
                    for(String monitorName:allAvailabilityMonitorsNamevsDisplayName.keySet()){
                            addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
                    }
            addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage"),"Packet_Loss");
            addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds"),"ResponseTime");
            moduleDataForEdit.componentData.put(1000,perfDataComponent);
            moduleDataForEdit.componentData.put(1001,availibilityComponent);
            moduleDataForEdit.componentData.putAll(moduleData.componentData);
            }
		} 
		catch (Exception e) {
			OpManagerLogger.printLog(2, "Exception occured while fetching associated monitors list for devices, Error Message :  " + e.getMessage());
            e.printStackTrace();
		}
		finally{
			// Only the result set is closed here.
			if(rs != null){
	        	try{
	        		rs.close();
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
		}
    }
    /**
     * The key is the group's order slot, "1" for General and "2" for performance. The first entry
     * for a key creates the group with its header, and later headers for that key are ignored. For
     * example, adding component X to group "1" twice stores it once, but a new group key accepts X
     * without checking.
     */
    private void addIntoGroupedData(String key, String groupHeader, Map componentData, Map groupedData){
        if(groupedData.containsKey(key)){
            if(allComponentIds.contains(componentData.get("componentId").toString()))
                return;
            ((List)((Map)groupedData.get(key)).get("groups")).add(componentData);
            allComponentIds.add(componentData.get("componentId").toString());
        }
        else{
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
     * Appends one selectable column entry. The key is translated into displayName, while value,
     * tableId and parentId are stored as given and come back from the client in later requests.
     */
    private void addColumnsDataMapToList(List list, String key, String value, Integer id, String parentId,Boolean isSelected){
        Map map = new HashMap();
        map.put("displayName", NmsUtil.GetString(key));
        map.put("value", value);
        map.put("tableId", id);
        map.put("parentId", parentId);
        map.put("isSelected", isSelected);
        list.add(map);

    }
    /**
     * A component with no entry in the module's parent sequence falls into slot "1" under
     * "General"; otherwise the sequence supplies both slot and header key.
     */
    private void addColsToSelectBasedOnParentComp(Component componentObject,Map groupedData,Module module){
            Map componentData = new HashMap();
        componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey));
        componentData.put("componentId", componentObject.componentType);
        String parentComponentName = componentObject.parentComponentName;
        String index="1";
        String parentComponentKey = "General";
        if(module.parentComponentSequence.containsKey(parentComponentName)){
        	index = module.parentComponentSequence.get(parentComponentName).toString();
        	parentComponentKey = module.parentComponentSequenceKey.get(parentComponentName).toString();
        }
        addIntoGroupedData(index, NmsUtil.GetString(parentComponentKey), componentData, groupedData);
        }
    /**
     * Interactive form: the 1000-row cap always applies because isScheduleReport is false.
     */
    public Map generateReport(String moduleId, String selectedColumns, String criteria, String groupBy, String userName, String headerSequence) throws Exception {
        return generateReport(moduleId, selectedColumns, criteria, groupBy, userName, headerSequence, false);

    }
    /**
     * Runs the saved report of cusParams and writes it through the export helper: for XLS the
     * header and each row into its sheet (a no-data line when there are none, then the
     * disclaimer), for PDF the whole table as one part. Returns null, as the output went to the helper.
     */
    public Map generateReport(CustomReportParams cusParams, String userName, AdvancedReportExportHelper helper) throws Exception {
        // The saved data must hold moduleId, selectedColumns and headerSequence, since toString is
        // called on them directly; criteria and groupBy may be absent.
        Map data = cusParams.advancedReportsData;
        Map reportData = generateReport(data.get("moduleId").toString(), data.get("selectedColumns").toString(), data.get("criteria") == null ? null : data.get("criteria").toString(),
                data.get("groupBy") == null ? null : data.get("groupBy").toString(), userName, data.get("headerSequence").toString());
        List result = reportData.containsKey("result") ? (List) reportData.get("result") : new ArrayList();
        if ("XLS".equals(helper.rllo.getViewAs())) {
            // The group-by count left on this instance by the report run tells the helper how many
            // leading columns are grouped.
            helper.setHeader(reportData.containsKey("headers") ? (List) reportData.get("headers") : new ArrayList(), groupByCount);
            for (Object row : result) {
                helper.writeRow((Map) row);
            }
            if (result.isEmpty()) {
                helper.addNoDataInXls();
            }
            helper.addDisclaimerInXls();
        } else {
            reportData.put("disclaimer", true);
            helper.writeRow(reportData);
        }
        // Output has gone to the helper, so nothing is returned.
        return null;
    }
    /**
     * Steps: work out the time range when monitor data is requested, build and check the inventory
     * query, read rows into maps keyed by translated column names, add group rowspans, merge
     * monitor values per row, then build the headers. Returns result, headers, groupByCount,
     * groupHeader and totalColumns, or a map with only "error".
     */
    public Map generateReport(String moduleId, String selectedColumns, String criteria, String groupBy, String userName, String headerSequence, boolean isScheduleReport) throws Exception {
        String timePeriod = null;
        String timeWindow = null;
        Boolean isPerfNeeded = false;
        Map indexMapForPerformanceData = new HashMap();
        // Selection JSON maps component id strings to arrays of column names. Keys "1000" and
        // "1001" hold performance and availability monitor names rather than table columns.
        JSONObject data = new JSONObject(selectedColumns);
        List inventoryList = new ArrayList();
        ReportParams params = new ReportParams();
        Map reportData = new HashMap();
        List perfMonitorsList =  new ArrayList();
        List availMonitorsList = new ArrayList();
        if(criteria !=null && !criteria.trim().isEmpty()){
        	filters = new JSONObject(criteria);
        }
        // The time range is prepared when monitors are requested and criteria exist, or always for
        // module 5. For example, module 1 with "1000" selected but no criteria skips this block
        // and merges no monitor data.
        if(!((data.has("1000") || data.has("1001")) && filters != null || moduleId.equals("5"))){
        	// no performance or availability data requested
        }else{
            params.parameterMap = new HashMap();
            // Monitor keys are removed from the selection so the inventory query treats the
            // remaining keys as table components only.
            if(data.has("1000")&& !moduleId.equals("5")){
            	perfMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)data.get("1000"));
            	data.remove("1000");
            }
            if(data.has("1001")&& !moduleId.equals("5")){
            	availMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)data.get("1001"));
            	data.remove("1001");
            }
            int maxPerfMonitors = 5;
            String maxPerfCount  = NmsUtil.getParameter("ADV_PERF_COUNT");
            if(maxPerfCount != null){
                try{
                    maxPerfMonitors = Integer.parseInt(maxPerfCount);
                    if(maxPerfMonitors > 10){
                        maxPerfMonitors = 10;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Module 5 is exempt from the monitor count limit; for others, a request over the
            // limit returns only the error map.
            if(!moduleId.equals("5") && perfMonitorsList.size() > maxPerfMonitors)
            {
	        	OpManagerLogger.printLog(1, "Monitors Count should not excced the limit : "+ maxPerfMonitors);
	        	Map toRet = new HashMap();
	        	toRet.put("error","Monitors Count should not excced 5");
	            return toRet;
            }
            isPerfNeeded = true;
            if(filters.has("timePeriod")){
            	timePeriod = filters.get("timePeriod").toString();
            }
            if(filters.has("timeWindow")){
            	timeWindow = filters.get("timeWindow").toString();
            }
            if(filters.has("businessRuleID")){
            	params.parameterMap.put("isBusinessHour", "true");
            	params.businessRuleID = filters.get("businessRuleID").toString();
            }
            if(filters.has("excludedDays")){
            	params.parameterMap.put("excludedDays",filters.get("excludedDays"));
            }
            params.initializeTimeObject();
            params.parameterMap.put("inventoryData",true);
            // A "custom" period reads startDate/startHour and endDate/endHour from the criteria.
            // Other period names are resolved by ReportUtil.getDates into StartTime and EndTime
            // values that are parsed as longs.
            if("custom".equals(timePeriod)){
            	Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("startDate").toString(), filters.get("startHour").toString());
            	Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("endDate").toString(), filters.get("endHour").toString());
    			params.time.startTime =  dt1.getTime();
    			params.time.endTime =  dt2.getTime();
            }
            else{
                Map timeMap = ReportUtil.getInstance().getDates(timePeriod);
                params.time.startTime  = new Long(timeMap.get("StartTime").toString());
                params.time.endTime  = new Long(timeMap.get("EndTime").toString());
            }
            params.initializeRange();
            // A window "h1-h2" limits each day to those hours. For example, "9-18" gives startHour
            // 9 and endHour 18, while "" and "0-24" leave whole days.
            if (timeWindow !=null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
                try{
                    Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                params.time.timeWindow = true;
                params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                params.time.endHour   = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
            }
        }
        // Building the query also fills filtersMap, displayNamesForResultSet, groupByDisplayNames
        // and the module field that the reading code below depends on.
        StringBuffer inventoryDataQuery = generateInventoryQuery(moduleId, data, filters, groupBy, userName,params, isScheduleReport);
        OpManagerLogger.printLog(1, "Devices Report Builder Inventory Query is \n"+inventoryDataQuery);
        try{   
            // The lowercased text must start with "select ", pass isValidQuery, and pass the
            // read-only check with any trailing ";" removed. Any failure, or any exception while
            // checking, returns only an error map.
            String qry = inventoryDataQuery.toString().trim().toLowerCase();
            if(!qry.startsWith("select ") || !APIDBUtil.getInstance().isValidQuery(qry) || !FilterReadOnlyQueries.isReadOnly(qry.endsWith(";")?qry.substring(0,qry.length()-1):qry)) {
                OpManagerLogger.printLog(1, "query has sql injection");
                Map toRet = new HashMap();
                toRet.put("error", "SQL Injection exists in this query");
                return toRet;
            }
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "Exception occured while validation Advanced Reports Query for SQL Injection, Message : " + e.getMessage(),e);
            Map toRet = new HashMap();
            toRet.put("error", "SQL Injection exists in this query");
            return toRet;
        }
     PreparedStatement ps = null;
     ResultSet rs = null;
        try{
        	Map groupDetails = new HashMap();
            // Filter values are not in the SQL text; setPreparedStatementValues binds them from
            // filtersMap starting at parameter 1.
            ps = NmsUtil.relapi.getPreparedStatement(inventoryDataQuery.toString());
            setPreparedStatementValues(ps, 1);
            rs = NmsUtil.relapi.executeQuery(ps);
            int index=0;
            while(rs.next()){
                    Map inventoryProperties = new LinkedHashMap();
                    // Rows are keyed by the module's name column, NAME unless the module sets
                    // moNameColumn. That value is what later monitor data is matched against.
                    String moNameColumn="NAME";
                    if(module.moNameColumn !=null && !module.moNameColumn.trim().isEmpty()){
                        moNameColumn = module.moNameColumn;
                    }
                    String deviceName = rs.getString(moNameColumn);
                    if(moduleId.equals("2")){
                        String moid = rs.getString("MOID");
                        moIdsSet.add(moid);
                    }
                    inventoryProperties.put("moName", deviceName);
                    // One name may appear on several rows, so each name maps to the list of row
                    // indexes that must receive its monitor values.
                    if(indexMapForPerformanceData.containsKey(deviceName)){
                        ((List)indexMapForPerformanceData.get(deviceName)).add(index);
                    }
                    else{
                            List indexes = new ArrayList();
                            indexes.add(index);
                            indexMapForPerformanceData.put(deviceName,indexes);
                    }
                    moNamesForPerformanceData.add(deviceName);
                    // Group rowspans: with rows valued A, A, B in the first group column, A gets
                    // startingIndex 0 and rowspan 2, and B gets startingIndex 2 and rowspan 1. The
                    // count includes every row with that value, so it relies on the ORDER BY
                    // keeping equal values together.
                    int groupCount = groupByCount;
                    if(groupByCount !=0)
                    {
                        // A null group value is grouped under "-".
                        Object firstColumnValue = rs.getObject(groupByDisplayNames.get(0).toString()) == null ? "-" : rs.getObject(groupByDisplayNames.get(0).toString());
                        if(groupDetails.containsKey(firstColumnValue)){
                            Map dataMap=(Map)groupDetails.get(firstColumnValue);
                            Integer rowspan = (Integer)dataMap.get("rowspan");
                            rowspan=rowspan+1;
                            dataMap.put("rowspan", rowspan);
                        }
                        else{
                            Map dataMap = new HashMap();
                            dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(0).toString()));
                            dataMap.put("startingIndex", index);
                            dataMap.put("rowspan", 1);
                            dataMap.put("subGroup", new HashMap());
                            groupDetails.put(firstColumnValue, dataMap);
                        }
                        // The second group level is tracked inside the first level's subGroup map,
                        // so equal second values under different first values are counted
                        // separately.
                        if(groupCount==2){
                            Object secondColumnValue = rs.getObject(groupByDisplayNames.get(1).toString()) == null ? "-" : rs.getObject(groupByDisplayNames.get(1).toString());
                            Map mapDetails = (Map)groupDetails.get(firstColumnValue);
                            if(((Map)mapDetails.get("subGroup")).containsKey(secondColumnValue)){
                                Map dataMap = (Map)((Map)mapDetails.get("subGroup")).get(secondColumnValue);
                                Integer rowspan = (Integer)dataMap.get("rowspan");
                                rowspan=rowspan+1;
                                dataMap.put("rowspan",rowspan);
                            }
                            else{
                                Map dataMap = new HashMap();
                                dataMap.put("columnAlais",NmsUtil.GetString(groupByDisplayNames.get(1).toString()));
                                dataMap.put("startingIndex",index);
                                dataMap.put("rowspan",1);
                                ((Map)mapDetails.get("subGroup")).put(secondColumnValue, dataMap);
                            }
                        }
                    }
                    // Values are stored under the translated alias. When two aliases translate to
                    // the same name, a later non-null value overwrites the earlier one and a later
                    // null leaves it.
                    for (String columnAliasName : displayNamesForResultSet) {
                        Object columnValue = rs.getObject(columnAliasName);
                        String displayName = NmsUtil.GetString(columnAliasName);
                        if (inventoryProperties.containsKey(displayName)) {
                            if (columnValue != null) {
                                inventoryProperties.put(displayName, columnValue);
                            }
                        }
                        else {
                            // Non-null values go through getDisplayableColumnValue for value
                            // tables and custom functions; null becomes "-".
                            if(columnValue!=null)
                                inventoryProperties.put(displayName, getDisplayableColumnValue(columnAliasName,columnValue));
                            else{
                                inventoryProperties.put(displayName, "-");
                            }
                        }
                    }
                    index++;
                    inventoryList.add(inventoryProperties);
            }
            // Once all rows are read, each group's rowspan is attached to its starting row under
            // "groupingData", first-level groups and then their subgroups.
            Set firstColumn = groupDetails.keySet();
            for(Object key : firstColumn){
                Map dataMap = (Map)groupDetails.get(key);
                Map subGroupMap = (Map)dataMap.get("subGroup");
                addGroupByDataIntoInventoryList(inventoryList, dataMap);
                Set secondColumn = subGroupMap.keySet();
                for(Object subGroup : secondColumn){
                    Map subGroupdataMap = (Map)subGroupMap.get(subGroup);
                    addGroupByDataIntoInventoryList(inventoryList, subGroupdataMap);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Exception occured while executing query , Message : " + e.getMessage());
            e.printStackTrace();
        }
        finally{
            if(rs != null)
            {
                try{
                    rs.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Monitor values are merged only when the time range was prepared and at least one row was
        // read.
        if (isPerfNeeded && !moNamesForPerformanceData.isEmpty()) {
                List moNamesList = new ArrayList(moNamesForPerformanceData);
                // Module 1 uses ReportBuilder's combined table, whose "result" maps each device
                // name to its monitor columns.
                if(moduleId.equals("1")){
                    ReportBuilder builder = new ReportBuilder();
                    builder.params = params;
                    Map combinedTableReport = builder.getCombinedTableReport(moNamesList,perfMonitorsList,availMonitorsList);
                    Map performanceReport = (Map)combinedTableReport.get("result");
                    Set deviceNames = performanceReport.keySet();
                    for(Object deviceName : deviceNames){
                            if(indexMapForPerformanceData.containsKey(deviceName)){
                                    List indexes = (List)indexMapForPerformanceData.get(deviceName);
                                    for(Object index : indexes){
                                            Map inventoryProperties = (Map)inventoryList.get((Integer)index);
                                            Map performanceData = (Map)performanceReport.get(deviceName);
                                            // The device name keys are dropped so they do not
                                            // become extra columns on the row.
                                            performanceData.remove("deviceName");
                                            performanceData.remove("deviceDiplayName");
                                            Set keys = performanceData.keySet();
                                            for(Object key : keys){
                                                    Object colValue = performanceData.get(key);
                                                    // Whole or decimal numeric strings become Double,
                                                    // for example "-12.5"; strings such as "1e3" or
                                                    // "12." stay as text.
                                                    if(colValue instanceof String && colValue.toString().matches("-?\\d+(\\.\\d+)?")){
                                                            colValue = Double.parseDouble(colValue.toString());
                                                    }
                                                    inventoryProperties.put(NmsUtil.GetString(key.toString()), colValue == null?"-":colValue);
                                            }
                                    }
                            }
                    }
                }
                else if (moduleId.equals("2")){ 
                        ReportBuilder builder = new ReportBuilder();
                        // Module 2 passes the inventory query, cut down to select MOIDs, and this
                        // instance itself, so the interface lookup can reuse the same rows and
                        // bound filters.
                        params.isIntf = true;
                        params.parameterMap.put("innerQueryForAdvRepInterface",getQueryToBeAddedInInterfaceQuery(inventoryDataQuery));
                        params.parameterMap.put("advRepUtilRef",this);
                        List moIdsList = new ArrayList(moIdsSet);                
                        Map interfacePerfData = monitorsUtil.getinterfaceReportData(moIdsList, perfMonitorsList, params);
                        String [] moNamesForPerformanceDataStrArr =  Arrays.copyOf(moIdsSet.toArray(),moIdsSet.toArray().length,String[].class);
                        if(availMonitorsList !=null && !availMonitorsList.isEmpty()){
                            builder.getCombinedTableReportForAvailability(moNamesForPerformanceDataStrArr,interfacePerfData,params,null,availMonitorsList);
                        }
                        Set keys = interfacePerfData.keySet();
                        for(Object moName : keys){
                            // A row is filled only when its name column value equals a key in the
                            // interface data; here numeric strings become BigDecimal instead of
                            // Double.
                            if(indexMapForPerformanceData.containsKey(moName)){
                                List indexes = (List)indexMapForPerformanceData.get(moName);
                                for(Object index : indexes){
                                        Map inventoryProperties = (Map)inventoryList.get((Integer)index);
                                        Map performanceData = (Map)interfacePerfData.get(moName);
                                        Set keySet = performanceData.keySet();
                                        for(Object colname : keySet){
                                            Object colValue = performanceData.get(colname);
                                            if(colValue instanceof String && colValue.toString().matches("-?\\d+(\\.\\d+)?")){
                                                    colValue = new BigDecimal(colValue.toString());
                                            }
                                            inventoryProperties.put(NmsUtil.GetString(colname.toString()), colValue == null?"-":colValue);
                                            }
                                    }
                            }
                        }
                }
                else if(moduleId.equals("3") || moduleId.equals("4")) {
                    // Module 3 passes "2" and module 4 passes "1" to both monitor lookups.
                    Map performanceReportData = new HashMap();
                    boolean isRespExists =false;
                    if(availMonitorsList.contains("ResponseTime")){
                        isRespExists =true;
                        if(moduleId.equals("3")){
                            monitorsUtil.getResponseTimeReportData(moNamesList, performanceReportData, params,"2");
                        }
                        else{
                            monitorsUtil.getResponseTimeReportData(moNamesList, performanceReportData, params,"1");
                        }
                    }
                   if(!availMonitorsList.isEmpty()){
                       // ResponseTime is fetched by its own call, so it is removed before the
                       // availability call and its value is written separately below.
                       if(isRespExists)
                        availMonitorsList.remove("ResponseTime");
                        if(moduleId.equals("3")){
                            monitorsUtil.getAvailabilityReportData(moNamesList, performanceReportData, params,"2",availMonitorsList);
                        }else{
                            monitorsUtil.getAvailabilityReportData(moNamesList, performanceReportData, params,"1",availMonitorsList);
                        }
                   }
                   Set serviceMonitorNames = performanceReportData.keySet();
                   for(Object serviceMonitorName : serviceMonitorNames){
                        if(indexMapForPerformanceData.containsKey(serviceMonitorName)){
                            List indexes = (List)indexMapForPerformanceData.get(serviceMonitorName);
                            for(Object index : indexes){
                                    Map inventoryProperties = (Map)inventoryList.get((Integer)index);
                                    Map performanceMap = (Map)performanceReportData.get(serviceMonitorName);
                                    // The plain associated-device column is replaced by the
                                    // display name from the monitor data. With several parent
                                    // entries, later ones overwrite the same keys, so the last
                                    // parent's values remain.
                                    inventoryProperties.remove(NmsUtil.GetString("Associated Device Name"));
                                    Set parentMoNames = performanceMap.keySet();
                                    for(Object parentMoName : parentMoNames){
                                        Map dataMap = (Map)performanceMap.get(parentMoName);
                                        Object deviceDisplayName = dataMap.get("deviceDisplayName");
                                        for(Object monitorName : availMonitorsList){
                                            Object monitorValue = dataMap.get(monitorName);
                                            inventoryProperties.put(NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorValue == null?"-":monitorValue);
                                        }
                                        if(isRespExists){
                                            Object reponseTime = dataMap.get("responseTime");
                                            inventoryProperties.put(NmsUtil.GetString("webclient.devices.details.responsetime"),reponseTime==null?"-":reponseTime);
                                        }
                                        inventoryProperties.put(NmsUtil.GetString("opm.advreports.associateddevice"),deviceDisplayName==null?"-":deviceDisplayName);
                                    }
                            }
                        }
                    }
                }
        }
        // Group-by columns come first in the headers. deviceNameIndex is set from this loop when
        // any group-by targets column DISPLAYNAME of component 1.
        int totalColumns = 0;
        int deviceNameIndex = -1;
        if(!(groupByDisplayNames == null || groupByDisplayNames.isEmpty())){
        	for(Object displayname : groupByDisplayNames){
                    totalColumns++;
                    for(Object id : groupByIdVsColName.keySet()){
                        String tableId = id.toString();
                        if(tableId.equals("1") && groupByIdVsColName.get(id).toString().equals("DISPLAYNAME")){
                            deviceNameIndex = headers.size();
                            break;
                        }
                    }
                headers.add(NmsUtil.GetString(displayname.toString()));
        	}
        }
        List groupingHeaders = new ArrayList();
        // headerSequence is a JSON array of {tableId, value} in display order. Columns already
        // shown as group-by columns are skipped, and unknown columns are only logged.
        if(headerSequence != null && !headerSequence.isEmpty()){
        	List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
                for(Object headersMap : headerSeq){
                    String tableId = ((Map)headersMap).get("tableId").toString();
                    String columnName = ((Map)headersMap).get("value").toString();
                    if(tableId.equals("1") && columnName.equals("DISPLAYNAME") && deviceNameIndex == -1){
                        deviceNameIndex = headers.size();
                    }
                    Module moduleWithPerfData  = new Module();
                    // The module is described again in edit form for each header, so components
                    // 1000 and 1001 and their monitor display names can be looked up like ordinary
                    // columns.
                    getModuleData(moduleId,null,moduleWithPerfData);
                    Map<Integer,Component> componentData = moduleWithPerfData.componentData;
                    if(componentData.containsKey(Integer.parseInt(tableId)) && componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)){
                        String displayName = componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName;
                        if(!groupByDisplayNames.contains(displayName)){
                        	totalColumns++;
                            String translatedName = NmsUtil.GetString(displayName);
                            // For modules 1 and 2, each performance monitor except Total
                            // Utilization becomes three headers, "<name> $-$Min", "$-$Max" and
                            // "$-$Avg". A grouping header spans those three columns, while
                            // totalColumns still counts the monitor once.
                            if(!(!moduleId.equals("1") && !moduleId.equals("2")) && tableId.equals("1000") && !displayName.equals("Total Utilization")){
                                        Map eachHeader = new HashMap();
                                        eachHeader.put("startColumnName",translatedName+" $-$"+"Min");
                                        eachHeader.put("numberOfColumns","3");
                                        eachHeader.put("titleText", translatedName);
                                        groupingHeaders.add(eachHeader);
                                        headers.add(translatedName+" $-$"+"Min");
                                        headers.add(translatedName+" $-$"+"Max");
                                        headers.add(translatedName+" $-$"+"Avg");
                            }
                            else{
                                headers.add(translatedName);
                            }
                        }
                    }
                    else{
        			OpManagerLogger.printLog(3, "Column Name not found in the inventory Properties Object , hence not adding in headers : ");
                    }
                }
        }
        reportData.put("result", inventoryList);
        reportData.put("headers", headers);
        reportData.put("groupByCount",groupByCount);
        // deviceNameIndex, and the moduleId that goes with it, are returned only when a
        // DISPLAYNAME column of component 1 was found.
        if(deviceNameIndex!=-1){
            reportData.put("deviceNameIndex",deviceNameIndex);
            reportData.put("moduleId",moduleId);
        }
        reportData.put("groupHeader", groupingHeaders);
        reportData.put("totalColumns", totalColumns);
        return reportData;
     }
    /**
     * A column with a value table returns the label stored for the value's string form, or null
     * when there is none. A custom-function column returns the function's result, and any other
     * column returns the raw value unchanged.
     */
    private Object getDisplayableColumnValue(String columnAlias, Object columnValue){
        if(customFunctions.containsKey(columnAlias)){
            InventoryProperties inventoryProperties = customFunctions.get(columnAlias);
            if(inventoryProperties.isCustomFunction){
                return AdvancedReportsCustomFunctions.customFunctions(inventoryProperties.functionName,columnValue);
            }
            return inventoryProperties.filterValues.get(columnValue.toString());
        }
        return columnValue;
    }
    /**
     * Turns a filter value typed by the user into the stored form. Function "1" parses it as a
     * date into milliseconds, and any other function leaves it unchanged.
     */
    public String convertToColumnValueFromCusFn(String id,String filterValueSelected)throws Exception
    {
        switch(id){
            case "1":
                return ReportUtil.getInstance().getMillisFromDate(filterValueSelected).toString();
            default:
                return filterValueSelected;
        }
    }
    /**
     * The group's first row gets groupingData mapping the translated column name to its rowspan,
     * so the table can merge those cells.
     */
    private void addGroupByDataIntoInventoryList(List inventoryList, Map dataMap){
        String columnAlias = (String)dataMap.get("columnAlais");
        Integer startingIndex = (Integer)dataMap.get("startingIndex");
        Map inventoryProperties = (Map)inventoryList.get(startingIndex);
        Map rowSpan = new HashMap();
        rowSpan.put("rowspan", dataMap.get("rowspan"));
        if(inventoryProperties.containsKey("groupingData")){
            Map groupingData = (Map)inventoryProperties.get("groupingData");
            groupingData.put(columnAlias,rowSpan);
        }
        else{
            Map groupingData = new HashMap();
            groupingData.put(columnAlias, rowSpan);
            inventoryProperties.put("groupingData", groupingData);
        }
    }
    /**
     * Assembles the SQL from the module's base query, appending and inserting in a fixed order:
     * select columns and joins per component, a user restriction, the default condition, filters,
     * tables needed only by filters, the module 5 time block, GROUP BY/ORDER BY, then the row cap.
     */
    public StringBuffer generateInventoryQuery(String moduleId, JSONObject inventoryJson, JSONObject filters,String groupBy,String userName,ReportParams params,boolean isScheduleReport)throws Exception {
        module = dataStore.getModuleData(Integer.parseInt(moduleId));
        StringBuffer inventoryDataQuery = new StringBuffer(module.baseQuery);
        Iterator sortedKeys = inventoryJson.keys();
        // Component ids are sorted as strings, so "10" comes before "2", and joins follow that
        // order.
        Set<String> keys = new TreeSet<String>();
        while (sortedKeys.hasNext()) {
            keys.add(sortedKeys.next().toString());
        }
        Map groupByColMap = new HashMap();
        // Group-by columns are added to their components' column sets so they are selected, and
        // their display names are recorded for reading rows back.
        Map groupByAndOrderBy = getGroupByWithOrder(groupBy,groupByColMap);
        JSONObject filterData = null;
        if (filters != null) {
            if(filters.has("filters")){
                filterData = (JSONObject) filters.get("filters");
            }
        }
        for (String id : keys) {            
            if(moduleId.equals("1")){
                if(id.equals(AdvReportsConstants.NODE_COMPONENTID.toString())){
                        nodePresentInQuery = true;
                }
                else if(id.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())){
                        opManagerObjectPresentInQuery = true;
                }
                 else if(id.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())){
                        topoObjectPresentInQuery = true;
                }
            }
            else if(moduleId.equals("2")){
                if(id.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())){
                        snmpInterfacePresentInQuery = true;
                }
                else if (id.equals(AdvReportsConstants.PARENTDETAILS_COMPONENT)){
                        opManagerObjectPresentInQuery = true;
                }
            }
            JSONArray columns = (JSONArray) inventoryJson.get(id);
            Integer componentId = Integer.parseInt(id);
            // Every selected id must be a component of the module; otherwise component is null and
            // the fillFinalQuery call throws.
            Component component = module.componentData.get(componentId);
            List inventoryColumns = APIUtil.getInstance().JSONArrayToList(columns);
            Set colNames =  new HashSet();
            colNames.addAll(inventoryColumns);
            if(groupByColMap.containsKey(componentId)){
                colNames.addAll((Set)groupByColMap.get(componentId));
            }
            // fillFinalQuery prepares the component's finalQuery from its columns and filters. A
            // component left with emptyColData adds neither columns nor a join.
            component.fillFinalQuery(colNames,filterData,filtersMap,moduleId,params);
            if(component.emptyColData) {
                continue;
            }
            addSelectColumnsToQuery(colNames, component,inventoryDataQuery);
            String referredName = component.referredName;
            String referenceName = component.referenceName;
            // Produces " <join> <finalQuery> ON
            // <sourceTable>.<referenceName>=<basetable>.<referredName>", with a component
            // condition in place of "=". For example, the custom-fields component joins with LEFT
            // JOIN on its DEVICENAME equal to the base table's NAME.
            if (!referredName.trim().equals("") && !referenceName.trim().equals("")) {//join
                inventoryDataQuery.append(" ");
                inventoryDataQuery.append(component.join);
                inventoryDataQuery.append(" ");
                inventoryDataQuery.append(component.finalQuery);
                inventoryDataQuery.append(" ON ");
                inventoryDataQuery.append(component.sourceTable);
                inventoryDataQuery.append(".");
                inventoryDataQuery.append(referenceName);
                if(component.condition == null || component.condition.trim().isEmpty()){
                        inventoryDataQuery.append("=");
                }
                else
                {
                        inventoryDataQuery.append(component.condition);
                }
                inventoryDataQuery.append(module.basetable);
                inventoryDataQuery.append(".");
                inventoryDataQuery.append(referredName);
            }
        }   //end of for
       // When the user has a view-based filter, rows are limited through group, view and login
       // joins. The path to the object table depends on the module, and quotes in the user name
       // are doubled inside the literal.
       if(userName !=null && !userName.trim().equals("") && !OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName).equals("")){
            //we are fetching devices associated to user only here
            if(moduleId.equals("1") && !opManagerObjectPresentInQuery){
                inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
            }
            else if(moduleId.equals("2") && !opManagerObjectPresentInQuery){
                inventoryDataQuery.append(" INNER JOIN IPADDRESS ON IPADDRESS.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME = IPADDRESS.PARENTNODE");
            }
            else if(moduleId.equals("3") || moduleId.equals("4")){
                inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.PARENTKEY");
            }
            else if(moduleId.equals("5")){
                inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = Alert.SOURCE ");
            }
            inventoryDataQuery.append(" INNER JOIN GroupTable as GT ON OpManagerObject.NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='");
            inventoryDataQuery.append(userName.replace("'", "''"));
            inventoryDataQuery.append("' ");
        }
        // A default SQL condition takes precedence over the column/value pair; either one opens
        // the WHERE.
        if ((module.defaultConditionColumn != null && !module.defaultConditionColumn.isEmpty() && module.defaultConditionValue != null && !module.defaultConditionValue.isEmpty()) || (module.defaultConditionSQL != null && !module.defaultConditionSQL.isEmpty())) {
            inventoryDataQuery.append(" WHERE ");
            if (module.defaultConditionSQL != null && !module.defaultConditionSQL.trim().equals("")) {
                inventoryDataQuery.append(" ( ");
                inventoryDataQuery.append(module.defaultConditionSQL);
                inventoryDataQuery.append(" ) ");
            } else {
                inventoryDataQuery.append(module.defaultConditionColumn);
                inventoryDataQuery.append(" = '");
                inventoryDataQuery.append(module.defaultConditionValue);
                inventoryDataQuery.append("' ");
            }
            defaultCond = true;
        }
        // filtersMap must be filled before addFilters reads its fragments.
        addIntoFiltersMap(filterData,moduleId);
        addFilters(filters,inventoryDataQuery);
        // Joins for tables used only in filters are inserted right after "FROM ManagedObject" once
        // filters are known. Each insert goes at the same offset, so a later insert appears before
        // an earlier one.
        addDefaultFilterTablesIntoQuery(inventoryDataQuery);
        // Module 5 always gets a MODTIME range, opening WHERE only when there are no filters and
        // no default condition.
        if(moduleId.equals("5")){
            String criteriaToAppend = ReportUtil.getTimeBlock(params, "MODTIME");
            if(filtersMap.isEmpty() && !defaultCond){
                inventoryDataQuery.append(" WHERE ( ");
                inventoryDataQuery.append(criteriaToAppend);
                inventoryDataQuery.append(" ) ");
            }
            else{
                inventoryDataQuery.append(" AND ( ");
                inventoryDataQuery.append(criteriaToAppend);
                inventoryDataQuery.append(" ) ");
            }
        }
        // For example, groupBy on component 1's NAME gives " GROUP BY <each column> , <base
        // columns>" with its last comma turned into a space, followed by " ORDER BY  <column>
        // asc".
        if(!groupByAndOrderBy.isEmpty()){
            for(Object baseColumn : module.baseColumns){
                allColumnsFormattedNames.add(module.basetable+"."+baseColumn);
            }
            inventoryDataQuery.append(" GROUP BY ");
                        for(String formattedColumnName:allColumnsFormattedNames){                          
                                inventoryDataQuery.append(formattedColumnName);
                                inventoryDataQuery.append(" ,");
                        }
                        inventoryDataQuery.replace(inventoryDataQuery.length()-1,inventoryDataQuery.length()," ");
                        inventoryDataQuery.append(groupByAndOrderBy.get("ORDERBY"));
        }
        String isIgnoreLimt  = NmsUtil.getParameter("IGNORE_ADVREP_LIMIT");
        // The cap of 1000 rows is dropped only when IGNORE_ADVREP_LIMIT is "true" and the report
        // is scheduled.
        if(!"true".equals(isIgnoreLimt) || !isScheduleReport){
            if(PureServerUtils.getDatabaseName().equals("MSSQL")){
                // For MSSQL, TOP is placed right after the first "SELECT " (7 characters); other
                // databases get LIMIT at the end.
                int i = inventoryDataQuery.indexOf("SELECT ");
                inventoryDataQuery.insert(i+7, " TOP 1000 ");
            }
            else{
                inventoryDataQuery.append(" LIMIT 1000");
            }
        }
        return inventoryDataQuery;
    }
    private void addDefaultFilterTablesIntoQuery(StringBuffer inventoryDataQuery){
        // The offset of 19 places each join after "FROM ManagedObject" and one further character.
        int indexoFManagedObject = inventoryDataQuery.indexOf("FROM ManagedObject");
        if(!nodePresentInQuery && nodePresenttInFilter){
            inventoryDataQuery.insert(indexoFManagedObject+19, " INNER JOIN NODE on NODE.NAME = ManagedObject.NAME ");
        }
        if(!topoObjectPresentInQuery && topoObjectPresentInFilter){
            inventoryDataQuery.insert(indexoFManagedObject+19, " INNER JOIN TopoObject on TopoObject.NAME = ManagedObject.NAME ");
        }
        if(!snmpInterfacePresentInQuery && snmpInterfacePresentInFilter){
            inventoryDataQuery.insert(indexoFManagedObject+19, " INNER JOIN SnmpInterface on SnmpInterface.NAME = ManagedObject.NAME ");
        }
    }
    /**
     * For each component and filter, records the SQL fragment under its filter id and the bind
     * value and numeric flag under "values" and "types". It also sets the *InFilter flags for
     * filtered components.
     */
    private void addIntoFiltersMap(JSONObject filters,String moduleId) throws JSONException{
        if(filters!=null){
            Iterator componentIds = filters.keys();
            while(componentIds.hasNext()){
                String componentId = componentIds.next().toString();
                if(moduleId.equals("1")){
                    if(componentId.equals(AdvReportsConstants.NODE_COMPONENTID.toString())){
                        nodePresenttInFilter = true;
                    }
                    else if(componentId.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())){
                        opManagerObjectPresentInFilter = true;
                    }
                    else if(componentId.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())){
                        topoObjectPresentInFilter = true;
                    }
                }
                else if((moduleId.equals("2")) && componentId.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())){
                    snmpInterfacePresentInFilter = true;
                }
                JSONArray filterArray = (JSONArray)filters.get(componentId);
                int length = filterArray.length();
                for(int i=0; i<length;i++){
                    JSONObject filterObject = (JSONObject)filterArray.get(i);
                    String filterId = filterObject.get("filterId").toString();
                    String value = filterObject.get("value").toString();
                    Component componentData = module.componentData.get(Integer.parseInt(componentId));
                    String columnName = filterObject.get("columnName").toString();
                    InventoryProperties inventoryProperties = componentData.inventoryData.get(columnName);
                    boolean isNumeric =false;
                    // A custom-function column converts the typed value, such as a date to
                    // milliseconds; if conversion fails, the raw value is kept.
                    if(inventoryProperties.isCustomFunction){
                        try{
                              value = convertToColumnValueFromCusFn(inventoryProperties.functionName, value);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // NUMERIC columns are later bound with setLong, so their values must parse as
                    // longs.
                    if(inventoryProperties.columnType.equals("NUMERIC"))
                    {
                        isNumeric =true;
                    }
                    filtersMap.put(filterId, getFilterQuery(componentData, filterObject).toString());
                        // Both "contains" and "notcontains" include "contains", so both get the
                        // value wrapped in % for LIKE.
                        if(filterObject.get("operator").toString().contains("contains")) {
                                value = addModifiedColumnNameIntoFiltersForLike(value);
                        }
                    if(filtersMap.containsKey("values") ){
                        ((Map)filtersMap.get("values")).put(filterId, value); 
                        ((Map)filtersMap.get("types")).put(filterId,isNumeric);
                    }else{
                        Map valuesMap = new HashMap();
                        valuesMap.put(filterId, value);
                        filtersMap.put("values",valuesMap);
                        Map typeMap = new HashMap();
                        typeMap.put(filterId,isNumeric);
                        filtersMap.put("types",typeMap);
                    }
                }
            }
        } 
    }
    /**
     * Parses the group-by JSON array of {id, columnName, orderBy}. It fills groupByCount,
     * groupByIdVsColName, groupByDisplayNames and the columns per component, and returns "ORDERBY"
     * only when groupBy is non-blank. An orderBy other than asc or desc adds no direction.
     */
    private Map getGroupByWithOrder(String groupBy,Map idVsColumns)throws Exception{
            Map groupByAndOrderByData = new HashMap();
            if(groupBy !=null && !groupBy.trim().isEmpty()){
                JSONArray groupByArray = new JSONArray(groupBy);
                StringBuffer orderByStringToAppend = new StringBuffer(" ORDER BY ");
                groupByCount = groupByArray.length();
                for(int i=0;i<groupByCount;i++){
                    JSONObject dataMap = (JSONObject)groupByArray.getJSONObject(i);
                    Integer componentId = Integer.parseInt(dataMap.get("id").toString());
                    String columnName = dataMap.get("columnName").toString();
                    groupByIdVsColName.put(componentId,columnName);
                    if(idVsColumns.containsKey(componentId)){
                        ((Set)idVsColumns.get(componentId)).add(columnName);
                    }
                    else{
                        Set columnNames = new LinkedHashSet();
                        columnNames.add(columnName);
                        idVsColumns.put(componentId, columnNames);
                    }
                    String orderBy = dataMap.get("orderBy").toString();
                    Component component = module.componentData.get(componentId);
                    groupByDisplayNames.add(component.inventoryData.get(columnName).displayName);
                    StringBuffer formattedColumnName = constructFormattedColumnNames(component, columnName);
                    allColumnsFormattedNames.add(formattedColumnName.toString());
                    orderByStringToAppend.append(" ");
                    orderByStringToAppend.append(formattedColumnName);
                    orderByStringToAppend.append(" ");
                    if(orderBy.trim().equalsIgnoreCase("asc")){
                           orderByStringToAppend.append("asc");
                    }
                    else if(orderBy.trim().equalsIgnoreCase("desc")){
                           orderByStringToAppend.append("desc");
                    }
                    orderByStringToAppend.append(" ," );
                 }
                 // The last character, the trailing comma, is replaced with a space.
                 orderByStringToAppend.replace(orderByStringToAppend.length()-1,orderByStringToAppend.length()," ");
                 groupByAndOrderByData.put("ORDERBY",orderByStringToAppend);
            }
        return groupByAndOrderByData;
    }
    /**
     * The filter pattern, such as "(1 AND 2) OR 3", may hold only digits, parentheses, spaces, AND
     * and OR. For "1 AND 2", the first pass takes "1 ", puts filter 1's fragment in place of "1"
     * and adds "AND". The second pass takes " 2" and puts in filter 2's fragment. filterCount sets
     * the number of passes.
     */
    private void addFilters(JSONObject filters,StringBuffer inventoryDataQuery)throws Exception{
        StringBuffer filtersStringToAppend;
        int oldEndPosition;
        if(filters!=null && filtersMap!=null ){
            if(!defaultCond){
            filtersStringToAppend = new StringBuffer(" WHERE ");
            }
            else{
                filtersStringToAppend = new StringBuffer(" AND ");
            }
            if(filters.has("filters")){
                    int criteriaCount = Integer.parseInt(filters.get("filterCount").toString());
                    String filtersPattern = null;
                    Matcher matchedData = null;
                    boolean isMutlipleFilters = filters.has("filtersPattern");
                    if(isMutlipleFilters)
                    {
                        filtersPattern = filters.get("filtersPattern").toString();
                        if(!filtersPattern.replaceAll("AND|OR", " ").matches("[0-9()\\s]*")){
                            throw new Exception("Invalid filters pattern : " + filtersPattern);
                        }
                        String regex = "(AND|OR)";
                        Pattern patternToMatch = Pattern.compile(regex);
                        matchedData = patternToMatch.matcher(filtersPattern);
                    }
                    int i = 1;
                    oldEndPosition=0;
                    String filterId=null;
                    // Without a pattern the loop runs once, so only filter "1" is written.
                    do{
                      String key = i+"";
                      String sdata = filtersMap.get(key).toString();
                      if(filtersPattern != null)
                      {
                          if (matchedData.find()) {
                                filterId = filtersPattern.substring(oldEndPosition, matchedData.start());
                                oldEndPosition=matchedData.end();
                                    filtersStringToAppend.append(" ");
                                    filtersStringToAppend.append(filterId.replace(key,sdata));
                                filtersStringToAppend.append(filtersPattern,matchedData.start(),matchedData.end());
                                    filtersStringToAppend.append(" ");
                          }
                          else {//For Last Filters query
                                    // After the last operator, the rest of the pattern carries the
                                    // final filter id.
                                    filterId = filtersPattern.substring(oldEndPosition);
                                    filtersStringToAppend.append(filterId.replace(key,sdata));
                          }
                      }
                      else
                      {
                          filtersStringToAppend.append(sdata);
                      }
                      filtersStringToAppend.append(" ");
                      i++;
                      criteriaCount--;
                      }while(isMutlipleFilters && criteriaCount > 0);
                    inventoryDataQuery.append(filtersStringToAppend);
            }
        }
    }
    /**
     * Each column adds ' ,<table.column> as "<display name>"' before the base table's FROM. A
     * column missing from the component is logged and left out.
     */
    private void addSelectColumnsToQuery(Collection selectedColumns,Component component, StringBuffer inventoryDataQuery) {
    	if(selectedColumns == null || selectedColumns.isEmpty()){
	        return;
    	}
        StringBuffer columnsToAdd = new StringBuffer("");
	    if(indexOfFromMObj == -1){//so that for every component query once
	    indexOfFromMObj = inventoryDataQuery.indexOf("FROM "+module.basetable);
	    }
      
        for(Object columnName : selectedColumns){
        	try{
                        InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
                        if (!inventoryProperties.filterValues.isEmpty()) {
                                 customFunctions.put(inventoryProperties.displayName, inventoryProperties);
                         }
                        else if (inventoryProperties.isCustomFunction){
                            customFunctions.put(inventoryProperties.displayName, inventoryProperties);
                         }
                        displayNamesForResultSet.add(inventoryProperties.displayName);
                        StringBuffer formattedColumnname = constructFormattedColumnNames(component,columnName.toString());
                        allColumnsFormattedNames.add(formattedColumnname.toString());
                        columnsToAdd.append(" ,");
                        columnsToAdd.append(formattedColumnname);
                        columnsToAdd.append(" as ");
                        columnsToAdd.append("\"");
                        columnsToAdd.append(inventoryProperties.displayName);
                        columnsToAdd.append("\" ");
                   }
                   catch(Exception e){
                        OpManagerLogger.printErr(3,"Column Name not found in the inventory Properties Object of the component table name : "+ component.sourceTable, e);
                   }
        }
        // The block is inserted at the current point, which then moves forward by its length so
        // the next component's columns follow it.
        inventoryDataQuery.insert(indexOfFromMObj, columnsToAdd);
        indexOfFromMObj=indexOfFromMObj+columnsToAdd.length();
        }
    /**
     * Returns " <sourceTable>.<column>", or for function columns " <sourceTable>.\"<display
     * name>\"", because such a column is reached through its alias.
     */
    protected StringBuffer constructFormattedColumnNames(Component component, String columnName){
            StringBuffer buffer = new StringBuffer("");
            try{
                InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
                buffer.append(" ");
                buffer.append(component.sourceTable);
                buffer.append(".");
                if(inventoryProperties.isFunction)
                {
                   buffer.append("\"");
                   buffer.append(inventoryProperties.displayName);
                   buffer.append("\"");
                }
                else
                {
                   buffer.append(columnName);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return buffer;
	}
    /**
     * "contains" and "notcontains" become LIKE and NOT LIKE. Other operators must be one or two of
     * the characters < > ! =, such as ">=" or "!=", and anything else throws. The value is always
     * a "?" placeholder.
     */
    protected StringBuffer getFilterQuery(Component component,JSONObject filter) throws JSONException {
    	String columnName = filter.get("columnName").toString();
        StringBuffer buffer = constructFormattedColumnNames(component,columnName);
        String operator = filter.get("operator").toString().toLowerCase();
        buffer.append(" ");
        if(operator.equals("contains"))
        {
            buffer.append(" LIKE ? ");
        }
        else if(operator.equals("notcontains"))
        {
            buffer.append(" NOT LIKE ? ");
        }
        else{
            String comparison = operator.trim();
            if(!comparison.matches("[<>!=]{1,2}")){
                throw new JSONException("Invalid filter operator : " + operator);
            }
            buffer.append(comparison);
            buffer.append(" ? ");
        }
        return buffer;
    }
    /**
     * Adds component 200 for objectType 1 or 2, left-joined on DEVICENAME to NAME, with one TEXT
     * or NUMERIC column per assigned custom field. If the fields cannot be loaded the component
     * has no columns.
     */
    protected void populateCustomFieldsData(int objectType,Module module){
        Component customFileds = getNewComponentObject();
        customFileds.id = 200;
        if(objectType == 1)
        {
            customFileds.sourceTable = "CustomFieldsForDevices";
        }
        else if(objectType == 2)
        {
            customFileds.sourceTable = "CustomFieldsForInterfaces";
        }
        customFileds.componentTypeTranslationKey = "webclient.commontext.customfields";
        customFileds.componentType = "Custom Fields";
        customFileds.join = "LEFT JOIN";
        customFileds.referredName = "NAME";
        customFileds.referenceName = "DEVICENAME";
        customFileds.parentComponentName = "General";
        customFileds.parentComponentKey = "General";
        Map customFieldsIdVsPrps = null;
        try{
            customFieldsIdVsPrps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(objectType);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(customFieldsIdVsPrps != null && !customFieldsIdVsPrps.isEmpty()){
            Set groupIds = customFieldsIdVsPrps.keySet();
            for(Object id : groupIds){
                Properties props = (Properties)customFieldsIdVsPrps.get(id);
                InventoryProperties inventoryProperties = getNewInventoryPropertiesObject();
                inventoryProperties.displayName = props.getProperty("FIELDNAME");
                inventoryProperties.columnName = props.getProperty("ALIASNAME");
                if(props.getProperty("DATATYPE").equals("Numeric")){
                    inventoryProperties.columnType="NUMERIC";
                }
                else{
                    inventoryProperties.columnType="TEXT";
                }
                customFileds.inventoryData.put(inventoryProperties.columnName, inventoryProperties);
            }
        }
        module.componentData.put(customFileds.id, customFileds);
    }
         /**
          * For example, "abc" becomes "%abc%" for a LIKE match.
          */
         protected String addModifiedColumnNameIntoFiltersForLike(String value) {
		StringBuffer modifiedFilterValue = new StringBuffer("");
		modifiedFilterValue.append("%");
		modifiedFilterValue.append(value);
		modifiedFilterValue.append("%");
		return modifiedFilterValue.toString();
    }
         /**
          * Everything before "FROM ManagedObject" is replaced with "SELECT MOID ", so the
          * interface lookup can use the report's joins, filters and cap as a subquery of MOIDs.
          */
         protected String getQueryToBeAddedInInterfaceQuery(StringBuffer inventoryQuery){
        StringBuffer subIntefaceQuery  = new StringBuffer(inventoryQuery);
        int indexOfMO = subIntefaceQuery.indexOf("FROM ManagedObject");
        subIntefaceQuery.replace(0, indexOfMO, "SELECT MOID ");
        return subIntefaceQuery.toString();
    }
        /**
         * Filter ids must run "1" to n with no gaps. For a query repeated in unionQueryCount
         * parts, part k gets parameters (k-1)*n+1 through k*n; for example, n=3 and count 2 binds
         * parameters 4 to 6 with filters 1 to 3.
         */
        public void setPreparedStatementValues(PreparedStatement ps, int unionQueryCount) throws Exception{
              if(filtersMap ==null || filtersMap.isEmpty()){
                  return;
              }
		  Map filterValues = (Map)filtersMap.get("values");
		  Map typesMap = (Map)filtersMap.get("types");
            Integer index = 1;
            int numOfFilters=filterValues.size();
            if(unionQueryCount != 1){
                index=(numOfFilters*(unionQueryCount-1))+1;
            }
            for(Integer i=1; index<=(numOfFilters*unionQueryCount); index++,i++){
                    String filterValue = filterValues.get(i.toString()).toString();
                    if((Boolean)typesMap.get(i.toString())){
                        ps.setLong(index, Long.parseLong(filterValue));
                    }
                    else{
                        ps.setString(index, filterValue);
                    }
            }
        }
}
