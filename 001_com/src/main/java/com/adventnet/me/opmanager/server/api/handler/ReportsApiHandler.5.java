package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ReportsApiHandler extends DefaultAPIHandler
{
	private String getGraphType(Object graphID) throws DataAccessException
	{
		SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTYPE"));
		sqi.addSelectColumn(new Column("GRAPHTYPE","*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));
		sqi.addJoin(new Join("GRAPHTYPE","GRAPHDETAILS",new Criteria(new Column("GRAPHTYPE","GRAPHTYPEID"),new Column("GRAPHDETAILS","GRAPHTYPEID"),QueryConstants.EQUAL).and(new Column("GRAPHDETAILS","GRAPHID"),graphID,QueryConstants.EQUAL),Join.INNER_JOIN));
		// The first GRAPHTYPE row of the join supplies the type name for the given graph ID.
		return DataAccess.get(sqi).getRow("GRAPHTYPE").get("GRAPHTYPENAME").toString();
	}

	private Object getDataSource(String dataSrcName) throws DataAccessException
	{
		// Returns the ID of the first data source row whose NAME matches exactly.
		return DataAccess.get("ReportDataSource",new Criteria(new Column("ReportDataSource","NAME"),dataSrcName,QueryConstants.EQUAL)).getRow("ReportDataSource").get("ID");
	}
	private Long getReportWidgetID() throws DataAccessException
	{
		DataObject repWidgetDo = new WritableDataObject();
		Row reportWidgetRow = new Row("ReportWidgetID");
		repWidgetDo.addRow(reportWidgetRow); 
		// The row is inserted empty so the database assigns ID. The generated value is read back
		// from the returned object, not from the row built here.
		repWidgetDo = DataAccess.add(repWidgetDo);
		reportWidgetRow = repWidgetDo.getFirstRow("ReportWidgetID");
		return (Long)reportWidgetRow.get("ID");
	}
	
	
	private void setAllServiceMonitors(TreeSet services,Map servMap)
	{
		// Key "0" stands for the "all services" choice. A service literally named "0" would
		// replace this entry.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		Iterator itr = services.iterator();
		while(itr.hasNext())
		{
			String service=(String)itr.next();
			servMap.put(service,service);
		}
	}
	private void setAllServices(DataObject serviceDO,Map servMap) throws Exception
	{
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		Iterator itr = serviceDO.getRows("ServicesDefinition");
		while(itr.hasNext())
		{
			Row serviceRow = (Row)itr.next();
			servMap.put(serviceRow.get("SERVICENAME").toString(),serviceRow.get("DISPLAYNAME").toString());
		}
	}
	private void setAllProcesses(Map servMap) throws Exception
	{
		Map procMap = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
		Iterator itr = procMap.keySet().iterator();
		// Same "0" convention as the service lists; process display names serve as both key and
		// label.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allprocesses"));
		while(itr.hasNext())
		{
			String dispName = (String) itr.next();
			servMap.put(dispName,dispName);
		}
	}
	
	private void setAllNTservices(Map servMap) throws Exception{
		Map allServIDVSDistinctDispName = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
		Iterator iterator = allServIDVSDistinctDispName.keySet().iterator();
		// Keys here are service IDs, not names, so the reserved "0" entry must not clash with a
		// real ID.
		servMap.put("0",NmsUtil.GetString("webclient.reports.createreport.allservices"));
		while(iterator.hasNext()){
			String serviceID = (String)iterator.next();
			String displayName = (String)allServIDVSDistinctDispName.get(serviceID);
			servMap.put(serviceID, displayName);
		}
	}
	private DataObject getVendorMonitors(Long vendorID) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE","GRAPHID"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE","ISNUMERIC"));
		sq.addSelectColumn(new Column("VENDORGRAPHDETAILS","*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
		sq.addJoin(new Join("GRAPHDETAILS","VENDORGRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","POLLDATATEMPLATE",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
		Criteria crit = new Criteria(new Column("VENDORGRAPHDETAILS","VENDORID"),vendorID,QueryConstants.EQUAL);
		// Only templates flagged numeric are listed, so every returned monitor can be graphed as a
		// value.
		crit = crit.and(new Criteria(new Column("POLLDATATEMPLATE","ISNUMERIC"),Boolean.TRUE,QueryConstants.EQUAL));
		sq.setCriteria(crit);
		// Rows come back sorted by display name ascending, so callers can list them directly.
		sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
		return DataAccess.get(sq);
	}

	private DataObject getStdMonitors(Long stdID) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
		sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
		sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS","*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
		sq.addJoin(new Join("GRAPHDETAILS","STANDARDGRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("STANDARDGRAPHDETAILS","STANDARDID"),stdID,QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
		return DataAccess.get(sq);
	}

	private void addAddOnMonitors(Map defMap)
	{		
		// The four flags are stored as strings before any lookup, so they are present even if a
		// later step throws.
		boolean isWinServer = OpManagerUtil.getInstance().isWinServer();
		boolean isExchangeAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
		boolean isMSSQLAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");
		boolean isADAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
		
		defMap.put("isWinServer", String.valueOf(isWinServer));
		defMap.put("isExchangeAddOnEnabled", String.valueOf(isExchangeAddOnEnabled));
		defMap.put("isMSSQLAddOnEnabled", String.valueOf(isMSSQLAddOnEnabled));
		defMap.put("isADAddOnEnabled", String.valueOf(isADAddOnEnabled));

		try
		{
			// Add-on module and graph details are added only on a Windows server and only for
			// licensed add-ons; callers must treat those keys as possibly absent.
			if (isWinServer)
			{
				if (isExchangeAddOnEnabled)
				{
					defMap.put("ExchangeModuleDisplayNames",XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());
					defMap.put("ExchangeGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForExchange());
				}
				if (isMSSQLAddOnEnabled)
				{
					defMap.put("MSSQLModuleDisplayNames",MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
					defMap.put("MSSQLGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
				}
				if (isADAddOnEnabled)
				{
					defMap.put("ADModuleDisplayNames",ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
					defMap.put("ADGraphInfo",CustomGraphInfoParser.getInstance().getAllGraphForAD());
				}
			}
			defMap.put("Standards",GraphInfoDBUtil.getInstance().getAllStandardDetails());
			DataObject td = GraphInfoDBUtil.getInstance().getAllVendors();
			ArrayList venList = new ArrayList();
			Iterator itr = td.getRows("VENDORDETAILS");
			while(itr.hasNext())
			{
				Row venRow = (Row)itr.next();
				String vendorid = venRow.get("VENDORID").toString();
				String name = (String)venRow.get("NAME");
				HashMap typeProps = new HashMap();
				typeProps.put("vendorid",vendorid);
				typeProps.put("name",name);
				venList.add(typeProps);
			}
			defMap.put("Vendors",venList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void setInventoryFields(Map defMap)
	{
		Map toSet = new TreeMap();
		SelectQuery sqi = null;

		sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
		sqi.addSelectColumn(new Column("CustomFieldType","*"));
		sqi.addSelectColumn(new Column("RelationshipTable","*"));
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType",new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),new Column("CustomFieldType","TYPEID"),QueryConstants.EQUAL).and(new Column("CustomFieldType","FIELDTYPE"),"Device",QueryConstants.EQUAL),Join.INNER_JOIN));
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable",new String[]{"CUSTOMFIELDID"},new String[]{"CUSTOMFIELDID"},Join.INNER_JOIN));

		try
		{
			Row fieldRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext())
			{
				fieldRow = (Row) it.next();
				// Custom field IDs get a "c_" prefix so they can be told apart from the plain
				// MOPropsForReport IDs stored in the same map.
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport"));
			sqi.addSelectColumn(new Column("MOPropsForReport","*"));
			// FIELDTYPE 1 selects the device properties; the interface variant below uses 2.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"),1,QueryConstants.EQUAL));
		
			Iterator it1 = DataAccess.get(sqi).getRows("MOPropsForReport");
			while(it1.hasNext())
			{
				fieldRow = (Row) it1.next();
				// A display name equal to a custom field name replaces that field's entry, because
				// both share the same TreeMap key space.
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID"));
			}
		}
		catch(DataAccessException dae)
			{
				dae.printStackTrace();
			}
		// The TreeMap keeps entries sorted by name, so the values and keySet views published next
		// stay in matching order, and column i lines up with display name i. They are live views
		// of this map.
		defMap.put("inventoryFields",toSet);
		defMap.put("availableColumns",toSet.values());
		defMap.put("availableDisplay",toSet.keySet());
	}
	private void setInventoryFieldsForInterfaces(Map defMap)
	{
		Map toSet = new TreeMap();
		SelectQuery sqi = null;

		sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
		sqi.addSelectColumn(new Column("CustomFieldType","*"));
		sqi.addSelectColumn(new Column("RelationshipTable","*"));
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType",new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),new Column("CustomFieldType","TYPEID"),QueryConstants.EQUAL).and(new Column("CustomFieldType","FIELDTYPE"),"Interface",QueryConstants.EQUAL),Join.INNER_JOIN));
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable",new String[]{"CUSTOMFIELDID"},new String[]{"CUSTOMFIELDID"},Join.INNER_JOIN));

		try
		{
			Row fieldRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext())
			{
				fieldRow = (Row) it.next();
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport"));
			sqi.addSelectColumn(new Column("MOPropsForReport","*"));
			// Same as the device variant, but with FIELDTYPE 2 and the "Interface" custom field
			// type; the results go under the ...ForInterfaces keys.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"),2,QueryConstants.EQUAL));
		
			Iterator it1 = DataAccess.get(sqi).getRows("MOPropsForReport");
			while(it1.hasNext())
			{
				fieldRow = (Row) it1.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID"));
			}
		}
		catch(DataAccessException dae)
		{
			dae.printStackTrace();
		}
		defMap.put("inventoryFieldsForInterfaces",toSet);
		defMap.put("availableColumnsForInterfaces",toSet.values());
		defMap.put("availableDisplayForInterfaces",toSet.keySet());
	}
	
	private void loadDefaultOptions(Map defMap)
	{

		// A LinkedHashMap keeps categories in query order.
		Map cateMap = new LinkedHashMap();
		try{
			SelectQuery sqi = new SelectQueryImpl(new Table("CategoryDefinition"));
			sqi.addSelectColumn(new Column("CategoryDefinition","CATEGORYID"));
			sqi.addSelectColumn(new Column("CategoryDefinition","MAPDISPLAY"));
		
			Row cateRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");
			while(it.hasNext())
			{
				cateRow = (Row) it.next();
				cateMap.put(cateRow.get("CATEGORYID"),NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// On a database error the categories entry is still set, just empty.
		defMap.put("categories",cateMap);

		loadBVs(defMap);
		loadLogicalGroups(defMap);
		// Sites are added only when the server role is 1; otherwise the key is absent.
		if(NmsUtil.getServerRole()==1)
		{
			defMap.put("sites",OpmeeHandler.getInstance().getCustomerMap());
		}
		defMap.put("topList",ReportUtil.topList);
		defMap.put("timeList",ReportUtil.timeList);
		defMap.put("timeListValue",ReportUtil.timeListValue);
		defMap.put("timeWindows",ReportUtil.timeWindows);
		defMap.put("BusinessRuleNames",ReportUtil.businessRule);
		defMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
	}
	
	private void loadLogicalGroups(Map defMap) {
		defMap.put("logicalGroup", LogicalGroupUtil.getInstance().getMoidGroupNames());
	}
	
	private void loadBVs(Map defMap){
		// Insertion order follows the query, which sorts by display name only in the no-user
		// branch.
		Map bvMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String userName = APIUtil.getInstance().getUserName();
			// With no user name every grouped object is listed; with one, only business views
			// mapped to that login.
			if(userName == null){
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME order by DISPLAYNAME");
			}
			else{
				// quotes in the user name are doubled so they stay inside the SQL literal
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from managedobject mo inner join businessviewdetails bvd on mo.name = bvd.groupname inner join usertobusinessviewmappings ub on bvd.id = ub.bv_id inner join AaaLogin on AaaLogin.LOGIN_ID=ub.LOGIN_ID and AaaLogin.NAME='"+userName.replace("'","''")+"'");				
			}
			while(rs.next()){
				bvMap.put(rs.getObject(1),rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}finally{
			// Errors on close are ignored so they cannot hide the result already collected.
			if(rs != null){
				try{rs.close();}catch(Exception e){}
			}
		}
		// bvMap is published even when the query fails, holding whatever rows were read before the
		// error.
		defMap.put("bvMap", bvMap);
	}

	public static String getDefaultRepName()
	{
		int count = 0;
		ResultSet rs = null;
		String untitledRep = NmsUtil.GetString("webclient.reports.untitled");
		try {
			// The count covers every name starting with the untitled label, numbered or not, so it
			// only seeds the first numbered guess.
			rs = NmsUtil.relapi.query("select count(ID) from ReportDefinition where NAME like '"+untitledRep+"%'");
			if(rs.next()){
				count = rs.getInt(1);
			}
		}catch(Exception e) {
			e.printStackTrace();			
		}finally{
			if(rs != null){try{rs.close();}catch(Exception e){}}
		}

		// An unused base name is returned as is; otherwise count becomes the existing count plus
		// one and numbered names are tried. With 3 untitled reports, "Untitled4" is tried first.
		if(count++ == 0)	
			return untitledRep;
		// probe a limited number of numbered names for one not in use yet
		int i = 0;
		// The presence check runs before i++ < 7, so at most eight names are probed. Each miss
		// moves count to count * 2 + 1, e.g. 4, 9, 19, 39, which spreads probes over a widening
		// range instead of stepping by one.
		while(isReportPresent(untitledRep+count) && i++ < 7)   	
	    {
	    	count = count * 2 + 1;
	    }	
		
		return untitledRep+count;
		
	}	
	
	public static boolean isReportPresent(String reportName)
	{
		
		try{
				// The fourth Criteria argument is false, so this match is made with that flag off
				// rather than the default. Any non-empty result counts as present.
				return !((DataAccess.get("ReportDefinition",new Criteria(new Column("ReportDefinition","NAME"),reportName,QueryConstants.EQUAL,false)).isEmpty()));
			}
			catch(DataAccessException dae)
			{
				dae.printStackTrace();
			}
		// A lookup failure reports the name as absent, so callers go ahead with it.
		return false;
	}
	
}
