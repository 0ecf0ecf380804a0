package com.calvodex.opmanager.vservers.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.postgresql.util.PGobject;

public class VIEntityUtil {

	public static final String[] UNIT_SIZE 		= new String[]{"Bytes", "KB", "MB", "GB", "TB"};
	public static final String[] UNIT_BIT_RATE 	= new String[]{"kbps", "mbps", "gbps", "tbps"};
	public static final String[] UNIT_BYTE_RATE	= new String[]{"KBps", "MBps", "GBps", "TBps"};
	public static final String[] UNIT_CYCLE_RATE	= new String[]{"Hz", "KHz", "MHz", "GHz", "THz"};

	/**
	 * Converts val between two units of the same family and formats the result. The family is
	 * chosen by toUnit, so fromUnit must be in that same array. Otherwise, or when either unit is
	 * null or both are equal, val comes back unformatted as its plain string.
	 */
	public static String convertToUnit(Double val, String fromUnit, String toUnit, int digitsToShown)
	{
		String value	= val+"";
		if(fromUnit == null || toUnit == null)
		{
			return value;
		}
	
		String[] unitArray = findUnitArray(toUnit);

		if(unitArray != null)
		{
			Boolean isBitRate	= false;
			int fromIndex	= -1;
			int toIndex	= -1;
			for(int index=0; index<unitArray.length; index++) {
				String unit = unitArray[index];
				if(fromUnit.equals(unit)) {
					fromIndex = index;
				}
				if(toUnit.equals(unit)) {
					toIndex = index;
				}
			}
			// Each step between neighbouring units is 1024, or 1000 for Hz. For example, 2048 KB
			// to MB is 2048 / 1024^1 = 2, and 3 GHz to MHz is 3 * 1000^1 = 3000.
			if(fromIndex!=-1 && toIndex!=-1 && fromIndex!=toIndex) {																			
				int convertfactor = 1024;
				if(toUnit.endsWith("Hz"))
				{
					convertfactor = 1000;
				}
				if(fromIndex < toIndex) {
					val = val / Math.pow(convertfactor,(toIndex-fromIndex));
				}
				else {
					val = val * Math.pow(convertfactor,(fromIndex-toIndex));
				}
				value	= getFormatedDecimal(val, digitsToShown);
			}
		}
		return value;
	}
    
    /**
     * Maps a unit name to its family array, or returns null if it belongs to none. A null unit
     * throws here.
     */
    private static String[] findUnitArray(String unit){
        String[] unitArray	= null;
        // The all-caps rate spellings go to the byte-rate family before the lowercase "bps" test.
        if(unit.equals("KBPS") || unit.equals("MBPS") || unit.equals("GBPS") || unit.equals("TBPS") || unit.equals("KBps") || unit.equals("MBps") || unit.equals("GBps") || unit.equals("TBps"))
		{
			unitArray	= UNIT_BYTE_RATE;
		}
		else if(unit.endsWith("bps"))
		{
			unitArray	= UNIT_BIT_RATE;
		}
		else if(unit.equals("Bytes") || unit.equals("KB") || unit.equals("MB") || unit.equals("GB") || unit.equals("TB"))
		{	
			unitArray	= UNIT_SIZE;
		}
		else if(unit.equals("Hz") || unit.equals("KHz") || unit.equals("MHz") || unit.equals("GHz") || unit.equals("THz"))
		{
			unitArray	= UNIT_CYCLE_RATE;
		}
        return unitArray;
    }
    
    /**
     * Scales val up through its unit family while it stays above 999 and returns {formatted value,
     * unit}. Bit units are first turned into bytes. For example, 16000 Kb becomes 2000 KB and then
     * about 1.95 MB. A val that does not parse as a number throws before the try block.
     */
    public static String[] convertToBestUnit(String val, String unit, int digitsToShown)
    {
		int minLimitForUnits = 999;
		String[] toReturn 	= new String[2];
		double value	 	= Double.parseDouble(val);
		double convertfactor= 1024;
		String[] unitArray	= null;
		try {
			// Dividing by 8 turns bits into bytes. Upper-casing gives KB/MB/GB/TB so the size
			// family is found.
			if(unit.equals("Kb") || unit.equals("Mb") || unit.equals("Gb") || unit.equals("Tb")) {
				value /= 8;
				unit = unit.toUpperCase();
			}
			else if(unit.equals("kb") || unit.equals("mb") || unit.equals("gb") || unit.equals("tb")) {
				value /= 8;
				unit = unit.toUpperCase();
			}
			else if(unit.equals("b") || unit.equalsIgnoreCase("Bits")) {
				value /= 8;
				unit = "Bytes";
			}
	        
	        unitArray	= findUnitArray(unit);
	
			if(unitArray!= null)
			{
				// Bit-rate names such as "Mbps" are lowercased to match UNIT_BIT_RATE, which is
				// all lowercase.
				if(unit.endsWith("bps")){
					unit = unit.toLowerCase();
				}else if(unit.endsWith("Hz")){
					minLimitForUnits	= 999;
					convertfactor		= 1000;
				}
				// The loop relies on unit being updated in place, so the next index matches the
				// new unit and the value keeps climbing. For example, 2048000 KB goes to 2000 MB
				// and then to 1.95 GB. It stops at the last unit or once the value is 999 or less.
				for(int i=0; i<unitArray.length-1 && value > minLimitForUnits; i++)
				{
					if(unitArray[i].equals(unit))
					{
						unit	= unitArray[i+1];
						value	= value/convertfactor;
					}
				}
			}
		} catch (Exception e) {
			// If an exception occurs, whatever value and unit were reached so far are still
			// returned.
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while converting to best unit for val : "+val+" : unit : "+unit+" : digits : "+digitsToShown,e);
		}
		// When digitsToShown is zero or less, the value is rounded to a whole number instead of
		// formatted.
		if(digitsToShown<=0) {
			toReturn[0]=Math.round(value)+"";
		}else {
			toReturn[0]=getFormatedDecimal(value, digitsToShown)+"";
		}
		toReturn[1] = unit;
		return toReturn;
    }
  
    /**
     * Formats using the default locale's decimal separator, without grouping, and with at most
     * digitsToShown fraction digits, so trailing zeros are dropped. For example, 1.50 with 2
     * digits gives "1.5". Negative digit counts are treated as 0.
     */
    public static String getFormatedDecimal(Double toFormat, int digitsToShown)
    {
        NumberFormat numberFormat = NumberFormat.getInstance();
        if(digitsToShown<0) {
        	digitsToShown=0;
        }
        numberFormat.setGroupingUsed(Boolean.FALSE);
        numberFormat.setMaximumFractionDigits(digitsToShown);
        String toReturn = numberFormat.format(toFormat);
        return toReturn;
    }
    
    /**
     * Returns the first VResSharingRules row for the VM as Properties, or null if there is none or
     * an error occurs. vmID must parse as a long.
     */
    public static Properties getVMResourceAllocationInfo(String vmID) {
    	Properties props 	= null;
    	try {
    		String qry="SELECT * FROM VResSharingRules WHERE ENTITY_ID=?;";
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setLong(1, Long.parseLong(vmID));
    		List eIdList = IPSLADBUtil.executeVIQuery(ps);
			if(eIdList!=null && eIdList.size()>0) {
				props 	= (Properties)eIdList.get(0);
			}
    	}catch(Exception ex) {
    		OpManagerLogger.printErr(4,"[vimonitor.exception] Error in getting VMResourceAllocationInfo For VMId : "+vmID,null);
    	}
    	return props;
    }
    
	/**
	 * Looks up ENTITY_ID in VIEntityMOMap for the given MO_ID and takes the first row only.
	 * Returns null if there is no match or on error. The data set and connection are always closed
	 * in finally.
	 */
	public static Long getEntityIDFromMOID(String moId) {
		Long entityId	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting EntityID from MOID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column moIdColumn = new Column(tableName,"MO_ID");
			// The third argument is the comparator code used by the query API.
			Criteria criteria = new Criteria(moIdColumn,moId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "ENTITY_ID"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				entityId	= (Long)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(4, "[vimonitor.exception] Error in getting EntityID From MOID : "+moId, null );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return entityId;
	}
	
	/**
	 * The reverse lookup of the method above: it returns the first MO_ID for the entity, or null.
	 */
	public static Long getMOIDFromEntityID(String entityId) {
		Long moId	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting MOID from EntityID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column vHIdColumn = new Column(tableName,"ENTITY_ID");
			Criteria criteria = new Criteria(vHIdColumn,entityId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "MO_ID"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				moId	= (Long)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error in getting MOID From EntityID : "+entityId, e );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return moId;
	}

	/**
	 * Builds the placeholder list for a SQL IN clause, one "?" per element separated by commas.
	 * For example, 3 elements give "?,?,?". A null or empty list gives an empty string.
	 */
	public static String getINClassFromArrayListForPreparedStmt(ArrayList<String> arrayListObj)
	{
		String toRet="";
		if(arrayListObj==null || arrayListObj.size()==0)
		{
		   }
		else
		{
			for(int j=0;j<arrayListObj.size();j++)
			{
				if(j==0)
				{
					toRet += "?";
				}
				else
				{
					toRet += ",";
					toRet += "?";
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Returns ENTITY_NAME from VIEntityMOMap for the entity, or null.
	 */
	public static String getEnityNameFromID(String entityId) {
		String moName	= null;
		DataSet ds = null;
		Connection conn = null;
		String tableName ="";
		try {
			//Getting entity name from EntityID
			tableName = "VIEntityMOMap";
			Table table 	= new Table(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			Column vHIdColumn = new Column(tableName,"ENTITY_ID");
			Criteria criteria = new Criteria(vHIdColumn,entityId,0);
			selectQuery.setCriteria(criteria);
		
			selectQuery.addSelectColumn(new Column(tableName, "ENTITY_NAME"));

			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(selectQuery, conn);
			if(ds.next()) {
				moName	= (String)ds.getValue(1);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error in getting entity name from entityId : "+entityId, e );
		}finally{
			if(ds!= null) {
				try{ds.close();}catch(Exception ex){}
			}
			if(conn != null) {
				try { conn.close(); }catch(Exception ex) {}
			}
		}
		return moName;
	}

	/**
	 * Joins ManagedObject to VIEntityMOMap by MO id and returns ENTITY_ID of the first row
	 * matching the managed object name, or null.
	 */
	public static Long getEntityIDFromMOName(String moName){
		PreparedStatement ps  = null;
		Long entityId	 = null;
    	try {
    		String qry="SELECT NAME,MOID,ENTITY_NAME,ENTITY_ID FROM ManagedObject,VIEntityMOMap WHERE ManagedObject.MOID=VIEntityMOMap.MO_ID AND ManagedObject.NAME=?";
    		ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, moName);
    		List eIdList = executeVIQueryAsPreparedStmt(ps);
			Properties props	= null;
			if(eIdList!=null && eIdList.size()>0) {
				props 				= (Properties)eIdList.get(0);
				entityId			= (Long)props.get("ENTITY_ID");
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return entityId;
	}
	
	/**
	 * Runs the statement and turns each row into a Properties object keyed by column alias. Null
	 * column values are left out, and rows with nothing left are skipped. On an error the rows
	 * gathered so far are returned, never null. Only the result set is closed here.
	 */
	public static List executeVIQueryAsPreparedStmt(PreparedStatement ps){	
		List list = new ArrayList(2);
		ResultSet rs = null;
		Properties props	 = new Properties();
		try
		{
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numColumns = rsmd.getColumnCount();
			if(numColumns>0) {
				while(rs.next()){
					props = new Properties();
					for (int i=1; i<numColumns+1; i++){
						String columnName = rsmd.getColumnName(i);
						Object value = null;
						columnName = RelationalUtil.getAlias(columnName);
						// PGobject values are stored as their string form.
						if(rs.getObject(i) instanceof PGobject){
							value = rs.getObject(i).toString();
						}
						else{
							value = rs.getObject(i);
						}
						// Every value passes through the license util's formatValue before it is
						// stored, and a null result drops the column.
						value = OpManagerLicenseUtil.getInstance().formatValue(value);
						if (value != null){
							props.put(columnName, value);
						}
					}
					if(props !=null && !props.isEmpty()) {
						list.add(props);
					}
				}
			}
		}catch (Exception e){
			OpManagerLogger.printErr(4,"OpManagerLicenseUtil :: Error occured while executing old VI Specific Query ",null);	
		}
		finally {
			try {
				if(rs != null) {
					rs.close();
				}
			}catch (Exception ex) {}
		}
		return list;
	}
	
	/**
	 * Returns ENTITY_TYPE from VIEntity for the managed object name, taking the first row only.
	 */
	public static String getEntityTypeFromMOName(String moName) {
		String entityType	= null;
		try {
			String qry="SELECT ENTITY_TYPE FROM VIEntity JOIN (SELECT ENTITY_ID,NAME FROM VIEntityMOMap JOIN ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID) AS subtbl on subtbl.ENTITY_ID=VIEntity.ENTITY_ID where NAME =?;";
			PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1, moName);
			List eIdList = IPSLADBUtil.executeVIQuery(ps);
			Properties props	= null;
			if(eIdList!=null && eIdList.size()>0) {
				props 				= (Properties)eIdList.get(0);
				entityType			= (String)props.get("ENTITY_TYPE");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return entityType;
	}
	
	/**
	 * Resolves a host's DNS name through Node and ManagedObject to its VHOST_ID, or returns null.
	 */
	public static Long getVHostIDFromDNSName(String hostName) {
		PreparedStatement ps  = null;
		Long vhostID = null;
		try {
			String qry="SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=?";
			ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1, hostName);
			List vHostList = executeVIQueryAsPreparedStmt(ps);
			Properties props	= null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				vhostID			= (Long)props.get("VHOST_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return vhostID;
	}
	
	public static Long getEntityIDFromVMName(String vmName) {
		Long vhostID = null;
		try {
			String qry="SELECT VM_ID FROM VMProperties WHERE VMProperties.VM_NAME =?;";
			PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			// The name is escaped before binding, so it must match the stored escaped form.
			ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(vmName));
			List vHostList = IPSLADBUtil.executeVIQuery(ps);
			Properties props	= null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				vhostID				= (Long)props.get("VM_ID");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return vhostID;
	}
	/**
	 * Returns a map from VHOST_NAME to that host's row, with the DNS name aliased as
	 * VHOST_DNS_NAME. Returns null when no rows are found. If a name appears twice, the last row
	 * wins. The LEFT JOINs keep hosts that have no Node match.
	 */
	public static HashMap getVHostPropsFromVHostNameList(ArrayList vHostList) {
		String qry="SELECT VHOST_ID, VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, VHOST_VERSION FROM VHostProps " +
		"LEFT JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID " +
		"LEFT JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID " +
		"LEFT JOIN Node ON Node.NAME=ManagedObject.NAME " +
		"WHERE VHostProps.VHOST_NAME IN ("+VIEntityUtil.getINClassFromArrayListForPreparedStmt(vHostList)+")";

		PreparedStatement ps  = null;
		try {
			ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
			// Placeholders are numbered from 1 in list order, matching the IN clause built above.
			for(int i=0;i<vHostList.size();i++)
			{
				ps.setString(i+1,VMMonitorDBUtil.escapeSpecialCharacters(vHostList.get(i).toString()));
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
    	
		// This runs even if binding failed in the try block above.
		List vhostProps				= VMMonitorDBUtil.executeQuery(ps);
		
		if(vhostProps == null || vhostProps.size() == 0){
			return null;
		}
		HashMap hostPropsMap	= new HashMap();
		for (int j = 0; j < vhostProps.size(); j++){
			HashMap hostMap = (HashMap)vhostProps.get(j);
			String hName = (String)hostMap.get("VHOST_NAME");
			hostPropsMap.put(hName, hostMap);
		}
	   	return hostPropsMap;
	}
	/**
	 * Returns the first row matching both the escaped entity name and the host name, which is
	 * bound unescaped, or null.
	 */
	public static HashMap getVMPropsForVM(String entityName,String hostName){
		String qry="SELECT NAME,MOID,ENTITY_NAME,ENTITY_ID,VHOST_NAME,VHOST_DNS_NAME FROM VIEntityMOMap JOIN ManagedObject ON "+
		"ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN VMProperties ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID JOIN VHostProps ON"+
		" VHostProps.VHOST_ID=VMProperties.VHOST_ID WHERE VIEntityMOMap.ENTITY_NAME=? AND VHostProps.VHOST_NAME=?;";
		HashMap map	= null;
    	try {
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(entityName));
    		ps.setString(2, hostName);
    		List eIdList = VMMonitorDBUtil.executeQuery(ps);
			if(eIdList!=null && eIdList.size()>0) {
				map	= (HashMap)eIdList.get(0);
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
		return map;
	}
	
	/**
	 * Returns the DNS name of the Node linked to the host, or null.
	 */
	public static String getVHostDNSNameFromHostID(Long vHostID){
		String hostDNSName = null;
    	try {
    		String qry="SELECT Node.DNSNAME AS \"DNSNAME\" FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHOST_ID=?";
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setLong(1, vHostID);
    		List vHostList= IPSLADBUtil.executeVIQuery(ps);
    		Properties props = null;
			if(vHostList!=null && vHostList.size()>0) {
				props 				= (Properties)vHostList.get(0);
				hostDNSName			= (String)props.get("DNSNAME");
			}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return hostDNSName;
	}
	
	public static HashMap getVMPropsUsingUUID(String uuid,String instanceUuid){
		String qry="SELECT vm.VM_ID, vm.VHOST_ID, vm.UUID, vm.INSTANCE_UUID, vh.VHOST_NAME FROM VMProperties AS vm JOIN VHostProps AS vh ON vm.VHOST_ID=vh.VHOST_ID WHERE vm.UUID=?";
		// The INSTANCE_UUID condition, and its second parameter, are added only when instanceUuid
		// is given.
		if(instanceUuid!=null) {qry+=" and vm.INSTANCE_UUID = ?";}
		HashMap map	= null;
    	try {	
    		PreparedStatement ps  = ConnectionPool.getInstance().getPreparedStatement(qry);
    		ps.setString(1, uuid);
    		if(instanceUuid!=null) {ps.setString(2, instanceUuid);}
    		List vmPropsList = VMMonitorDBUtil.executeQuery(ps);
			if(vmPropsList!=null && vmPropsList.size()>0) {
				map	= (HashMap)vmPropsList.get(0);
				
				Long vhostId = (Long) map.get("VHOST_ID");
				// VHOST_DNS_NAME is added to the map only when a DNS name is found.
				String vhostDNSName = VIEntityUtil.getVHostDNSNameFromHostID(vhostId);
				if(vhostDNSName != null) {
					map.put("VHOST_DNS_NAME", vhostDNSName);
				}
			}
    	}catch(Exception ex) {
			OpManagerLogger.printErr(4,"[vimonitor.exception] Error in getting getVMPropsUsingUUID for instanceUuid : "+instanceUuid,null);
    	}
		return map;
	}

	/**
	 * This is the same lookup as getVMPropsForVM.
	 */
	public static HashMap getVMPropsForVHost(String vmName,String vHostName){
		return	getVMPropsForVM(vmName,vHostName);
	}

}
