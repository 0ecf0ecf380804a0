/*
 * Writes audit rows for server operations and builds the lookup maps and queries that read them
 * back for display. The writers (the doAudit overloads, addAuditEntry and userMgmtAuditEntry) fill
 * a Properties bag. auditEntry or addBulkAuditEntry turn that bag into rows of the audit table
 * that AuditTableHandler names as current, taking user and client address from APIThreadLocal when
 * the bag lacks them. To read, callers get one per-table select from getAuditQueryTemplate, pass
 * it to getCompleteQuery to cover every audit table in the time range and add paging, then run it
 * with getAuditData or getAuditDataCount. Module ids per product are loaded once, when the
 * singleton is built.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.dynamictables.AuditTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Shared single instance; building it queries the database three times for module ids and reads
 * the prepopulation flag, so the first getInstance call carries that cost.
 */
public class AuditUtil {
	
	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static AuditUtil auditUtil = null;

	/**
	 * Criticality levels stored in the CRITICALITYLEVEL column; INFO (3) is also the value written
	 * when an entry carries no level.
	 */
	public static final int CRITICAL = 1;
    public static final int WARNING  = 2;
    public static final int INFO     = 3;
    /**
     * Supplies the name of the audit table that new rows are written into.
     */
    private static AuditTableHandler auditHandler = null;
    
    /**
     * Built by setFilterCategories from the network categories plus further device categories.
     */
    private List<String> filterCategories = null;
    private List<String> networkCategories = null;
    
    /**
     * Module ids per product, filled by loadAuditModuleIds in ascending MODULEID order; each stays
     * null if its query finds no rows.
     */
    private String [] nfaModuleIds = null;
    private String [] ncmModuleIds = null;
    private String [] fwaModuleIds = null;
    
    private static final String AUDITGROUP = "AuditGroup";
    private static final String OPMMODULE  = "OPMModule";
    /**
     * Read once from the system property when the instance is built; while true, auditEntry and
     * addBulkAuditEntry write nothing.
     */
    private boolean isDataPrePopulationStart = false; 
    
    public static synchronized AuditUtil getInstance(){
    	if(auditUtil == null) {
    		auditUtil = new AuditUtil();
    	}
    	return auditUtil;
    }
    
    /**
     * The third load covers both the general and fwa groups, so fwaModuleIds holds the modules of
     * both.
     */
    private AuditUtil() {
    	auditHandler = AuditTableHandler.getInstance();
    	setFilterCategories();
    	List<String> nfaModules = new ArrayList();
    	nfaModules.add("nfa");
    	loadAuditModuleIds(nfaModules, null);
    	
    	List<String> ncmModules = new ArrayList();
    	ncmModules.add("ncm");
    	loadAuditModuleIds(ncmModules, null);
    	
    	List<String> fwaModules = new ArrayList();
    	fwaModules.add("general");
    	fwaModules.add("fwa");
    	loadAuditModuleIds(fwaModules, null);
    	
    	isDataPrePopulationStart = "true".equals(System.getProperty("isDataPrePopulationStart"));
    }
    
    /**
     * @param moID Pass null if there is no moID involved in that particular opeation.
     */
    public void doAudit(String operationId, String description, int level, String moID) {
        // Records the entry as user System with the local host's canonical name as client address,
        // so it needs no request details in APIThreadLocal; any failure, host lookup included, is
        // printed and the entry dropped.
        Properties auditProps = null;
        try {
            auditProps = new Properties();
            auditProps.put("OPERATIONID", operationId);
            auditProps.put("DESCRIPTION", description);
            // LEVEL is kept as an Integer object, not text; auditEntryAddRow reads it with get and
            // casts it back.
            auditProps.put("LEVEL", level);
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            if(moID!=null) {
            	auditProps.put("MOID", moID);
            }

            auditEntry(auditProps);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void doAudit(Long operationId, String description, int level, String moID) {
    	// A null user name makes the five-argument overload take the name from the request details
    	// in APIThreadLocal.
    	doAudit(operationId, description, level, moID, null);
    }

    /**
     * Audits the message under the operation of that name (OpManagerServerUtil.auditOperations), by
     * the user of the running request.
     */
    public void addAuditEntry(String operationName, String message) {
    	// Looks up the operation id by name and audits at INFO level with no managed object, under
    	// the current request's user.
    	doAudit((Long) com.adventnet.me.opmanager.server.util.OpManagerServerUtil.auditOperations.get(operationName), message, INFO, null);
    }
    
    /**
     * For work run off the request's thread: audits as the request whose details (APIThreadLocal)
     * were taken when the work was queued.
     */
    public void doAudit(Long operationId, String description, int level, String moID, String userName, Object apiThreadLocal) {
        // Keeps this thread's own value so the finally block can restore it; without the restore,
        // a pooled thread would carry the queued request's identity into its next task.
        Object current = APIThreadLocal.get();
        APIThreadLocal.set(apiThreadLocal);
        try {
            doAudit(operationId, description, level, moID, userName);
        } finally {
            APIThreadLocal.set(current);
        }
    }

    public void doAudit(Long operationId, String description, int level, String moID, String userName) {
        Properties auditProps = null; 
        try {
        	// When APIThreadLocal holds no request details the whole body is skipped and nothing
        	// is written.
        	Properties auditMap = (Properties)APIThreadLocal.get();
            if(auditMap != null){
            auditProps = new Properties();
            // The id is stored as text and parsed back to a long when the row is built.
            auditProps.put("OPERATIONID", ""+operationId);
            auditProps.put("DESCRIPTION", description);
            auditProps.put("LEVEL", level);
            auditProps.put("TIME", System.currentTimeMillis()+"");
            // An explicit user name wins; otherwise the request's user is used.
            if(userName == null){
                userName = (String) auditMap.get("USERNAME");
            }
            auditProps.put("USERNAME", userName);
            // The client address always comes from the request details under the key
            // clientAddress.
            auditProps.put("CLIENTADDRESS", auditMap.get("clientAddress"));
            if(moID!=null) {
            	auditProps.put("MOID", moID);
            }

            auditEntry(auditProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void auditEntry(Properties auditProps) {
    	if(this.isDataPrePopulationStart) { //Skip auditing while data prepopulation is running.
    		return;
    	}
    	DataObject dObj = new WritableDataObject();
    	// The table name is fetched on each call, so the row lands in whichever table is current
    	// at that moment.
    	String currentAuditTable = this.auditHandler.getCurrentAuditTable();
    	try {
    		// Row building catches its own errors; if it fails, dObj holds no row.
    		auditEntryAddRow(dObj, auditProps, currentAuditTable); 
	        DataAccess.add(dObj);
	    } catch(Exception exc) {
			exc.printStackTrace();
		}
    }

    /**
     * Maps one Properties bag to a row of the named table and adds it to dObj. Any parse or cast
     * failure is printed and only that entry is skipped, which lets addBulkAuditEntry keep the
     * other entries.
     */
    private void auditEntryAddRow(DataObject dObj,Properties auditProps,String currentAuditTable){
    	try{
    		Row adRow = new Row(currentAuditTable);
	        // OPERATIONID and TIME must be numeric strings; getProperty returns null for a
	        // non-string value, and parsing null throws.
	        adRow.set("OPERATIONID", Long.parseLong(auditProps.getProperty("OPERATIONID")));
	        adRow.set("TIME", Long.parseLong(auditProps.getProperty("TIME")));
	        String username = auditProps.getProperty("USERNAME");
	        String clientAddress=auditProps.getProperty("CLIENTADDRESS");
	        // A missing user or address is filled from the request details; if those are absent
	        // too, the entry is logged and dropped instead of being written with empty fields.
	        if(username == null || clientAddress == null){
	        	Properties threadLocalProps=(Properties)APIThreadLocal.get();
	        	if(threadLocalProps == null){
	        		OpManagerLogger.printLog(3,"Audit log failed as threadLocal props is null. Audit props: "+auditProps);
	        		return;
	        	}
		        if(username == null)
		        {
		        	username = threadLocalProps.getProperty("USERNAME");
		        }
		        if(clientAddress==null){
		        	clientAddress=threadLocalProps.getProperty("clientAddress");
		        }
	        }
	        adRow.set("USERNAME", username);
	        adRow.set("HOSTADDRESS", clientAddress);
	        if(auditProps.get("DESCRIPTION") == null) {
	        	adRow.set("DESCRIPTION", "--NA--");
	        }else {
	        	adRow.set("DESCRIPTION", auditProps.get("DESCRIPTION"));
	        }
	        if(auditProps.get("LEVEL") == null) {
	        	// The default level 3 equals the INFO constant.
	        	adRow.set("CRITICALITYLEVEL", new Integer(3));
	        }else {
	        	adRow.set("CRITICALITYLEVEL", (Integer) auditProps.get("LEVEL"));
	        }
	        // getProperty gives null for a non-string value, so an Integer MOID such as
	        // userMgmtAuditEntry's -1 reaches the else branch and is stored as -1; the text "null"
	        // is treated the same way.
	        String moID = auditProps.getProperty("MOID");
	        if(moID != null && !moID.equalsIgnoreCase("null")) {
	        	adRow.set("MOID", Long.parseLong(moID));
	        }else {
	        	adRow.set("MOID", -1);
	        }
	
	        dObj.addRow(adRow);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

    /**
     * Every row for the list goes into one DataObject and one DataAccess.add call, all in the
     * table that was current at the start.
     */
    public void addBulkAuditEntry(List<Properties> auditPropsList) {
    	try {
    		if(this.isDataPrePopulationStart) { //Skip auditing while data prepopulation is running.
    			return;
    		}
    		DataObject dObj = new WritableDataObject(); 
    		String currentAuditTable=this.auditHandler.getCurrentAuditTable();
    		for(Properties auditProps : auditPropsList){
	        	auditEntryAddRow(dObj, auditProps, currentAuditTable);
    		}
	        DataAccess.add(dObj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Turns a comma-separated MOID list into a map of MOID to display name, kept in display-name
     * order by the LinkedHashMap. Null or empty input gives an empty map; a non-numeric id throws
     * inside the try, so an empty map comes back.
     */
    public Map getSelectedDevices(String devicesStr) {
    	ResultSet rs = null;
    	Map map = new LinkedHashMap();
    	try{
    		if(devicesStr == null || devicesStr.equals(""))
    			return map;
	        // The ids pass through toIdList, so only parsed long values reach the SQL text.
	        rs =  NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject mo, OpManagerObject oo where mo.NAME=oo.NAME and MOID in ("+toIdList(devicesStr)+") order by DISPLAYNAME");
	        while(rs.next()) {
	            map.put(rs.getString(1), rs.getString(2));
	        }
    	}catch(Exception e) {
    		e.printStackTrace();
    	}finally {
    		if(rs != null) {
    			try {
    				rs.close();
    			}catch(Exception se) {
    				se.printStackTrace();
    			}
    		}
    	}
        return map;
    }

    /**
     * Example: " 12, 7" gives "12,7". Each part is parsed as a long, so a non-numeric part throws
     * NumberFormatException; split drops trailing commas, but an empty string yields one empty
     * part and throws.
     */
    private static String toIdList(String idsStr) {
    	StringBuilder ids = new StringBuilder();
    	for(String id : idsStr.split(",")) {
    		if(ids.length() > 0) {
    			ids.append(",");
    		}
    		ids.append(Long.parseLong(id.trim()));
    	}
    	return ids.toString();
    }

    /**
     * Keys are the first column and values the third column passed through NmsUtil.GetString, in
     * the order the query returns rows.
     */
    public Map getModulesListAndValues(){
        Map modulesHash = new LinkedHashMap();
        ResultSet rs =null;
        try {
	        rs =  NmsUtil.relapi.query("select * from OPMModule");
	        while(rs.next()) {
	            modulesHash.put(rs.getString(1), NmsUtil.GetString(rs.getString(3)));
	        }
     	}catch(Exception e) {
    		e.printStackTrace();
    	}finally {
    		if(rs != null) {
    			try {
    				rs.close();
    			}catch(Exception se) {
    				se.printStackTrace();
    			}
    		}
    	}
        return modulesHash;
    }
    
    /**
     * Load AuditModuleIds
     * */
    private void loadAuditModuleIds(List<String> productFilters, List<String> moduleFilters) {
    	// The list's contents pick the field: nfa is tested first, then ncm, then fwa, so a list
    	// holding several of these fills only the first match. With no rows, the field keeps its
    	// previous value.
    	try {
    		DataObject auditGroupVsOPMModuleDO = getAuditGroupVsOPMModuleDO(productFilters, moduleFilters);
    		if(!auditGroupVsOPMModuleDO.isEmpty()) {
    			// The array is sized by the OPMModule row count, so every joined module row gets a
    			// slot.
    			int size = auditGroupVsOPMModuleDO.size(OPMMODULE);
    			String [] moduleIdArray = new String[size];
    			int position = 0;
    			Iterator opmModuleRows = auditGroupVsOPMModuleDO.getRows(AuditUtil.OPMMODULE);
    			while(opmModuleRows.hasNext()) {
    				Row opmModuleRow = (Row)opmModuleRows.next();
    				moduleIdArray[position] = String.valueOf(opmModuleRow.get("MODULEID"));
    				position++;
    			}
    			if(productFilters.contains("nfa")) {
    				nfaModuleIds = new String[moduleIdArray.length];
    				nfaModuleIds = moduleIdArray;
    			}else if(productFilters.contains("ncm")) {
    				ncmModuleIds = new String[moduleIdArray.length];
    				ncmModuleIds = moduleIdArray;
    			}else if(productFilters.contains("fwa")) {
    				fwaModuleIds = new String[moduleIdArray.length];
    				fwaModuleIds = moduleIdArray;
    			}
    		}
    	}catch(DataAccessException e) {
    		e.printStackTrace();
    	}
	}
    
    public String[] getNFAModuleIds() {
    	return nfaModuleIds;
    }
    public String[] getNCMModuleIds() {
    	return ncmModuleIds;
    }
    public String[] getFWAModuleIds() {
    	return fwaModuleIds;
    }
    
    /**
     * Returns group display name mapped to a map of MODULEID to module display name. Groups follow
     * GROUPID order; the inner HashMap has no order; groups sharing a display name overwrite one
     * another.
     */
    public Map getModulesGroupsAndValues(List<String> productFilters, List<String> moduleFilters){
        Map auditGropVsOPMModule = new LinkedHashMap();
        try {
            DataObject auditGroupVsOPMModuleDO = getAuditGroupVsOPMModuleDO(productFilters, moduleFilters);
            if(!auditGroupVsOPMModuleDO.isEmpty()) {
                Iterator auditGroupRows = auditGroupVsOPMModuleDO.getRows(AuditUtil.AUDITGROUP);
                while(auditGroupRows.hasNext()) {
                    Row auditGroupRow = (Row)auditGroupRows.next();
                    // Passing the group row returns only the module rows joined to that group.
                    Iterator opmModuleRows = auditGroupVsOPMModuleDO.getRows(AuditUtil.OPMMODULE, auditGroupRow);
                    Map opmModuleMap = new HashMap();
                    while(opmModuleRows.hasNext()) {
                        Row opmModuleRow = (Row)opmModuleRows.next();
                        opmModuleMap.put(opmModuleRow.get("MODULEID"),NmsUtil.GetString((String)opmModuleRow.get("DISPLAYNAME")));
                    }
                    auditGropVsOPMModule.put(NmsUtil.GetString((String)auditGroupRow.get("DISPLAYNAME")), opmModuleMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return auditGropVsOPMModule;
    }
    
    /**
     * Joins AuditGroup to OPMModule on GROUPID, sorted by GROUPID then MODULEID, and ANDs up to
     * three filters: module names, group names from productFilters, and a module-name test against
     * "probe" when the server role is not 1.
     */
    private DataObject getAuditGroupVsOPMModuleDO(List<String> productFilters, List<String> moduleFilters) 
    		throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl(new Table(AuditUtil.AUDITGROUP));
        sq.addSelectColumn(new Column(AuditUtil.AUDITGROUP, "*"));
        sq.addSelectColumn(new Column(AuditUtil.OPMMODULE, "*"));
        sq.addJoin(new Join(AuditUtil.AUDITGROUP,AuditUtil.OPMMODULE,new String[]{"GROUPID"},new String[]{"GROUPID"},2));
        sq.addSortColumn(new SortColumn(AuditUtil.AUDITGROUP, "GROUPID", true));
        sq.addSortColumn(new SortColumn(AuditUtil.OPMMODULE, "MODULEID", true));
        Criteria criteria = null;
        if(moduleFilters != null && !moduleFilters.isEmpty()) {
        	// The comparator used for the module-name filter depends on the server role.
        	if(NmsUtil.getServerRole() == 1) {
        		criteria = new Criteria(new Column(AuditUtil.OPMMODULE, "MODULENAME"), moduleFilters.toArray(), 9);
        	}else {
        		criteria = new Criteria(new Column(AuditUtil.OPMMODULE, "MODULENAME"), moduleFilters.toArray(), 8);
        	}
        }
        if(productFilters != null && !productFilters.isEmpty()) {
        	Criteria agCriteria = new Criteria(new Column(AuditUtil.AUDITGROUP, "GROUPNAME"), productFilters.toArray(), 8);
        	criteria = criteria != null? criteria.and(agCriteria) : agCriteria;
        }
        if(NmsUtil.getServerRole() != 1) {
        	Criteria agCriteria = new Criteria(new Column(AuditUtil.OPMMODULE, "MODULENAME"), new String[] {"probe"}, 9);
        	criteria = criteria != null? criteria.and(agCriteria) : agCriteria;
        }
        // With no filter at all, every group and module is returned.
        if(criteria != null) {
        	sq.setCriteria(criteria);
        }
        return DataAccess.get(sq);
    }

    /**
     * Hours 0 to 23 as string keys mapped to display labels, in insertion order.
     */
    public Map getTimeListValues() {
        Map timeListHash = new LinkedHashMap();
        timeListHash.put("0" , "0.00 AM");
        timeListHash.put("1" , "1.00 AM");
        timeListHash.put("2" , "2.00 AM");
        timeListHash.put("3" , "3.00 AM");
        timeListHash.put("4" , "4.00 AM");
        timeListHash.put("5" , "5.00 AM");
        timeListHash.put("6" , "6.00 AM");
        timeListHash.put("7" , "7.00 AM");
        timeListHash.put("8" , "8.00 AM");
        timeListHash.put("9" , "9.00 AM");
        timeListHash.put("10" , "10.00 AM");
        timeListHash.put("11" , "11.00 AM");
        timeListHash.put("12" , "12.00 PM");
        timeListHash.put("13" , "13.00 PM");
        timeListHash.put("14" , "14.00 PM");
        timeListHash.put("15" , "15.00 PM");
        timeListHash.put("16" , "16.00 PM");
        timeListHash.put("17" , "17.00 PM");
        timeListHash.put("18" , "18.00 PM");
        timeListHash.put("19" , "19.00 PM");
        timeListHash.put("20" , "20.00 PM");
        timeListHash.put("21" , "21.00 PM");
        timeListHash.put("22" , "22.00 PM");
        timeListHash.put("23" , "23.00 PM");
        return timeListHash;
    }
    
    /**
     * Builds one parenthesized select over the placeholder %AUDIT_TABLE_NAME%, which
     * getCompleteQuery replaces with each real audit table. The column order is fixed because
     * getAuditData reads values by position.
     */
    public String getAuditQueryTemplate(long startTime, long endTime, String[] moduleArr, String devicesStr, String startIndex, String endIndex, String viewLength, boolean isMSSql) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("(select au.USERNAME, mo.DISPLAYNAME, au.DESCRIPTION, au.HOSTADDRESS, au.TIME, modu.MODULEID, modu.DISPLAYNAME as MODULENAME, mo.NAME, au.CRITICALITYLEVEL");
    	if(isMSSql) {
    		// MSSQL gets a RowNum column numbered newest first; getCompleteQuery pages on it
    		// because that path uses no limit and offset.
    		sb.append(", row_number() over(order by au.TIME desc) RowNum");
    	}
    	sb.append(" from %AUDIT_TABLE_NAME% au inner join Operation op on au.OPERATIONID=op.OPERATIONID inner join OPMModule modu on op.MODULEID=modu.MODULEID");
        // Both time bounds are exclusive.
        sb.append(" left join ManagedObject mo on au.MOID=mo.MOID where au.TIME > "+startTime+" and au.TIME < "+endTime);
        // Users in the BVAdmin role see only rows with their own user name, read from the request
        // details.
        if(UserUtil.getInstance().isCurrentUserInRole("BVAdmin")){
        	//Quotes in the user name are doubled so they stay inside the SQL literal.
        	sb.append(" and au.USERNAME='" +String.valueOf(((Properties)APIThreadLocal.get()).getProperty("USERNAME")).replace("'", "''")+ "'");
        }
        // Example: {"3", " 5"} gives " and modu.MODULEID in (3,5)"; each id is parsed as a long.
        int moduleArrLen = moduleArr!=null? moduleArr.length:0;
        if(moduleArrLen > 0) {
            sb.append(" and modu.MODULEID in (");
            for(int count = 0; count < moduleArrLen; count++) {
                sb.append(Long.parseLong(moduleArr[count].trim()));
                if(count != moduleArrLen-1)
                    sb.append(",");
            }
            sb.append(")");
        }
        // The device filter reuses toIdList and is skipped for a blank string.
        if(devicesStr != null && !devicesStr.trim().equals("")) {
            sb.append(" and au.MOID in (").append(toIdList(devicesStr)).append(")");
        }
        sb.append(")");
        return sb.toString();
    }
    
    public String getCompleteQuery(String query, long startTime, long endTime, String startIndex, String endIndex, String viewLength, boolean isMSSql, boolean selectAll) {
    	return getCompleteQuery(query, startTime, endTime, startIndex, endIndex, viewLength, isMSSql, selectAll,null);
    }
    
    /**
     * Fills the template once for each OPMAudit table overlapping the time range and joins the
     * results with union all. Returns null when no table exists, so callers must check before
     * running it. selectAll wraps the union in count(*) and skips paging and ordering.
     */
    public String getCompleteQuery(String query, long startTime, long endTime, String startIndex, String endIndex, String viewLength, boolean isMSSql, boolean selectAll, String userName) {
    	List ls = DynamicTableHandler.getInstance().getTables("OPMAudit", startTime, endTime);
    	int listSize = ls.size();
    	if(listSize == 0) return null;
    	StringBuffer sb = new StringBuffer();
    	if(selectAll) {
    		sb.append("select count(*) from ( ");
    	}else {
    		sb.append("select * from ( ");
    	}
    	String qryString;
    	for(int i = 0; i < listSize; i++){
    		qryString = query;
    		// Every occurrence of the placeholder is replaced.
    		qryString = qryString.replace("%AUDIT_TABLE_NAME%", ls.get(i).toString());
    		sb.append(qryString);
    		if(i != listSize-1)
    			sb.append(" union all ");
    	}
    	if(isMSSql) {
    		    sb.append(") AuditTableResult");
    		    if(userName != null){
    		    	// With a user name, a filter on the managed object name column (mo.NAME in the
    		    	// template) is appended.
    		    	sb.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AuditTableResult.NAME", userName));
    		    }
    			// between is inclusive: start 21 and end 40 give rows 21 through 40.
    			if(!selectAll && startIndex != null && endIndex != null) {
    				sb.append(" where RowNum between "+ Long.parseLong(startIndex.trim())+ " and " + Long.parseLong(endIndex.trim()));
    			}
    	}else {
    		sb.append(") AuditTableResult ");
    		if(userName != null){
		    	sb.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AuditTableResult.NAME", userName));
		    }
    		// startIndex is 1-based: startIndex "21" with viewLength "20" gives limit 20 offset
    		// 20. endIndex is only checked for null here.
    		if(!selectAll && startIndex != null && endIndex != null) {
    			sb.append("ORDER BY TIME DESC limit "+Long.parseLong(viewLength.trim())+" offset "+(Integer.parseInt(startIndex)-1));
    		}else if(!selectAll) {
    			// Without paging, rows are still ordered newest first.
    			sb.append("ORDER BY TIME DESC"); //No I18N
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Reads each row of a getCompleteQuery result into a map by column position, matching the
     * template: 1 user, 2 device display name, 3 description, 4 client address, 5 time, 6 module
     * id, 7 module display name, 9 level. On failure it returns the rows read so far.
     */
    public List getAuditData(String finalQry) {
    	ResultSet rs = null;
    	List ls = new ArrayList();
    	try{
            rs = NmsUtil.relapi.query(finalQry);
            HashMap hm;
            while(rs.next()){
                hm = new LinkedHashMap();
                hm.put("TIME",ReportUtil.getInstance().formatDefaultTime(rs.getLong(5)));
                hm.put("LONGTIME", new Long(rs.getLong(5)));
                hm.put("DESCRIPTION",rs.getString(3));
                hm.put("USERNAME",rs.getString(1));
                String displayNameStr = rs.getString(2);
                // A null display name means the left join found no managed object, as for rows
                // stored with MOID -1, and is shown as "-".
                if(displayNameStr!=null){
                    hm.put("ACTIONNAME",displayNameStr);
                }else{ 
                	hm.put("ACTIONNAME","-");
                }
                String clientAddr = rs.getString(4);
                hm.put("CLIENTADDRESS",clientAddr);
                // Addresses longer than 18 characters are cut to 15 plus "...", so a 20-character
                // address becomes 18 characters; the full value stays under CLIENTADDRESS.
                if(clientAddr!=null && clientAddr.length()>18){
                    clientAddr = clientAddr.substring(0,15)+"...";
                }
                hm.put("CLIENTADDRESSSHORT", clientAddr);
                hm.put("MODULEID", new Long(rs.getLong(6)));
                hm.put("MODULENAME", NmsUtil.GetString(rs.getString(7)));
                hm.put("LEVEL", new Integer(rs.getInt(9)));
                ls.add(hm);
            }
    	}catch(Exception e) {
    		e.printStackTrace();
    	}finally {
    		if(rs != null) {
    			try {
    				rs.close();
    			}catch(Exception se) {
    				se.printStackTrace();
    			}
    		}
    	}
    	return ls;
    }
    
    /**
     * Expects the count(*) query that getCompleteQuery builds with selectAll, and keeps the first
     * column of the last row; returns 0 when there are no rows or the query fails.
     */
    public int getAuditDataCount(String finalQry) {
    	ResultSet rs = null;
    	int auditDataCnt = 0;
    	List ls = new ArrayList();
    	try{
           rs = NmsUtil.relapi.query(finalQry);
           while(rs.next()){
        	   auditDataCnt = rs.getInt(1);
           }	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}finally {
    		if(rs != null) {
    			try {
    				rs.close();
    			}catch(Exception se) {
    				se.printStackTrace();
    			}
    		}
    	}
    	return auditDataCnt;
    }
    
    /**
     * When request details exist, user and address are left out so that auditEntryAddRow takes
     * them from APIThreadLocal; otherwise System and Central are stored.
     */
    public void userMgmtAuditEntry(String message, int auditLevel, String operation) {
    	HashMap auditOperations = OpManagerServerUtil.auditOperations;
    	Properties auditProps = new Properties();
    	auditProps.put("OPERATIONID", auditOperations.get(operation) + "");
    	auditProps.put("DESCRIPTION", message);
    	auditProps.put("LEVEL", auditLevel);
    	auditProps.put("TIME", System.currentTimeMillis() + "");
    	auditProps.put("MOID", -1);
    	if(APIThreadLocal.get()==null) {
    		auditProps.put("USERNAME", "System");
    		auditProps.put("CLIENTADDRESS", "Central");
    	}
    	auditEntry(auditProps);
    }
    
    /**
     * Network categories come first, giving Router, Switch, Printer, Wireless, UCS, UPS, Firewall;
     * the null checks keep the existing lists on repeat calls.
     */
    private void setFilterCategories() {
    	if(filterCategories == null) {
    		setNetworkCategories();
    		this.filterCategories = new ArrayList();
    		this.filterCategories.addAll(getNetworkCategories());
    		this.filterCategories.add("Printer");
    		this.filterCategories.add("Wireless");
    		this.filterCategories.add("UCS");
    		this.filterCategories.add("UPS");
    		this.filterCategories.add("Firewall");
    	}
    }
    
    private void setNetworkCategories() {
    	if(networkCategories == null) {
    		this.networkCategories = new ArrayList();
    		this.networkCategories.add("Router");
    		this.networkCategories.add("Switch");
    	}
    }
    
    /**
     * Returns the field's list itself, so a caller's changes show up in later calls.
     */
    public List<String> getFilterCategories() {
    	return this.filterCategories;
    }
    
    public List<String> getNetworkCategories() {
    	return this.networkCategories;
    }
    
    /**
     * Searches every OPMAudit table from time 0 to now for the add-device operation on this MOID
     * and formats the time of the first returned row; returns "-1" when no row matches or the
     * query fails.
     */
    public String getDeviceAddedTime(long moid) {
    	List ls = DynamicTableHandler.getInstance().getTables("OPMAudit", 0l, System.currentTimeMillis());
    	StringBuffer sb = new StringBuffer();
    	sb.append("select TIME from ");
    	// With several tables, the per-table selects are joined with UNION ALL inside a derived
    	// table; a single table is queried directly.
    	if(ls.size()>1){
    		sb.append("(");
    		for(int i=0;i<ls.size();i++){
    			if(i!=0){
    				sb.append(" UNION ALL ");
    			}
    			sb.append("(select TIME from ");
    			sb.append(ls.get(i));
    			sb.append(" LEFT JOIN OPERATION on ");
    			sb.append(ls.get(i));
    			sb.append(".OPERATIONID=OPERATION.OPERATIONID where OPERATION.OPERATIONNAME='webclient.audit.nfa.addDevice' and ");
    			sb.append(ls.get(i));
    			sb.append(".MOID=");
    			sb.append(moid);
    			sb.append(")");
    		}
    		sb.append(") AuditTableResult");
    	}else{
    		sb.append(ls.get(0));
    		sb.append(" LEFT JOIN OPERATION on ");
    		sb.append(ls.get(0));
    		sb.append(".OPERATIONID=OPERATION.OPERATIONID where OPERATION.OPERATIONNAME='webclient.audit.nfa.addDevice' and ");
    		sb.append(ls.get(0));
    		sb.append(".MOID=");
    		sb.append(moid);
    	}
    	String time = "-1";
    	ResultSet rs = null;
    	try{
    		rs = NmsUtil.relapi.query(sb.toString());
    		if(rs.next()) {
    			time = ReportUtil.getInstance().formatDefaultTime(rs.getLong(1));
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(rs != null) {
    			try {
    				rs.close();
    			}catch(Exception se) {
    				se.printStackTrace();
    			}
    		}
    	}
    	return time;
    }
}
