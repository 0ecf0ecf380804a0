package com.calvodex.opmanager.vservers.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

public class VMMonitorQueryGenerator {
	
	/**
	 * Read once when the class loads, so every query built here follows the database chosen at
	 * startup.
	 */
	private static boolean isPgsql =  PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	
	/**
	 * Builds one row per NIC of the given VM. Each statistic is the MAX over the time window,
	 * taken column by column, so values in a row can come from different samples.
	 */
	public String getVMNWAdapterDetails(TimeObject timeObj,Long vmId)
{
    String vmNetStats=VMMonitorDataArchiverUtil.getCurrentTable("VMNICStats");
    Timestamp startTime=timeObj.startTime;
    Timestamp endTime=timeObj.endTime;
    String qry="";
    // PostgreSQL keeps CONNECT_STATUS as a boolean, which MAX cannot take, so this branch turns it
    // into 1 or 0 before aggregating. The other branch casts the stored value directly.
    if(isPgsql)
    {
    // The stats come in through a LEFT JOIN, so a NIC with no samples in the window still appears.
    // Its CONNECT_STATUS is then null and maps to 1, the same as a disconnected NIC.
    qry="SELECT VMNICProps.VM_ID," +
    		"VMNICProps.VMNIC_ENTITYNAME," +
    		"CASE WHEN statsTable.CONNECT_STATUS=1 THEN 5 ELSE 1 END AS CONNECT_STATUS," +
            "VMNICProps.MACADDRESS," +
            "VMNICProps.IPADDRESS as \"IPADDRESS\"," +
            "VPORTGROUP_NAME," +
            "RX_TRAFFIC_KBPS," +
            "TX_TRAFFIC_KBPS," +
            "RX_NUM_PACKETS," +
            "TX_NUM_PACKETS," +
            "COLLECTIONTIME as \"COLLECTIONTIME\"" +
            " FROM VMNICProps LEFT JOIN ((SELECT MAX(VMNICProps.VMNIC_ID) as VMNIC_ID," +
            "MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME," +
            "MAX(CAST((CASE WHEN CONNECT_STATUS=true THEN 1 ELSE 0 END) as DECIMAL)) as CONNECT_STATUS," +
            "MAX(MACADDRESS) as MACADDRESS," +
            "MAX(IPADDRESS) as IPADDRESS," +
            "MAX(VPORTGROUP_NAME) as VPORTGROUP_NAME," +
            "MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS," +
            "MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS," +
            "MAX(RX_NUM_PACKETS) as RX_NUM_PACKETS," +
            "MAX(TX_NUM_PACKETS) as TX_NUM_PACKETS," +
            "MAX(COLLECTIONTIME) AS COLLECTIONTIME" +
            " FROM VMNICProps LEFT JOIN VPortgroup ON VMNICProps.VPORTGROUP_ID=VPortgroup.VPORTGROUP_ID LEFT JOIN "+vmNetStats+" AS vmNet ON vmNet.VMNIC_ID=VMNICProps.VMNIC_ID "+
            "WHERE  COLLECTIONTIME >= '"+startTime+"' AND COLLECTIONTIME <= '"+endTime+"'" +
            " GROUP BY VMNICProps.VMNIC_ID)) AS statsTable ON statsTable.VMNIC_ID=VMNICProps.VMNIC_ID WHERE VMNICProps.VM_ID="+vmId+";";
    }
    else
    {
    qry="SELECT VMNICProps.VM_ID," +
    		"VMNICProps.VMNIC_ENTITYNAME," +
    		"CASE WHEN statsTable.CONNECT_STATUS=1 THEN 5 ELSE 1 END AS CONNECT_STATUS,"+
            "VMNICProps.MACADDRESS," +
            "VMNICProps.IPADDRESS as \"IPADDRESS\"," +
            "VPORTGROUP_NAME," +
            "RX_TRAFFIC_KBPS," +
            "TX_TRAFFIC_KBPS," +
            "RX_NUM_PACKETS," +
            "TX_NUM_PACKETS," +
            "COLLECTIONTIME as \"COLLECTIONTIME\"" +
            " FROM VMNICProps LEFT JOIN ((SELECT MAX(VMNICProps.VMNIC_ID) as VMNIC_ID," +
            "MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME," +
            "MAX(CAST(CONNECT_STATUS as DECIMAL)) as CONNECT_STATUS," +
            "MAX(MACADDRESS) as MACADDRESS," +
            "MAX(IPADDRESS) as IPADDRESS," +
            "MAX(VPORTGROUP_NAME) as VPORTGROUP_NAME," +
            "MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS," +
            "MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS," +
            "MAX(RX_NUM_PACKETS) as RX_NUM_PACKETS," +
            "MAX(TX_NUM_PACKETS) as TX_NUM_PACKETS," +
            "MAX(COLLECTIONTIME) AS COLLECTIONTIME" +
            " FROM VMNICProps LEFT JOIN VPortgroup ON VMNICProps.VPORTGROUP_ID=VPortgroup.VPORTGROUP_ID LEFT JOIN "+vmNetStats+" AS vmNet ON vmNet.VMNIC_ID=VMNICProps.VMNIC_ID "+
            "WHERE  COLLECTIONTIME >= '"+startTime+"' AND COLLECTIONTIME <= '"+endTime+"'" +
            " GROUP BY VMNICProps.VMNIC_ID)) AS statsTable ON statsTable.VMNIC_ID=VMNICProps.VMNIC_ID WHERE VMNICProps.VM_ID="+vmId+";";
    }
    return qry;
}

/**
 * Builds the alarm query with parameters already bound. It returns null if the statement cannot be
 * prepared, and a partly bound statement if a later setter fails.
 */
public PreparedStatement getVirtualInfrastructureAlarmsQry(final String vhostName, final int limit, String type, Long siteID) {
    // The ?-placeholders appear in this order: source, clear severity, site, then any limit
    // placeholder. The setters below must follow the same order.
    final String whereClause = (vhostName != null) ? "SOURCE=? and " : "";
    String typeWhereClause = "";
    String siteIDwhereclause="";
    if ("HostSystem".equals(type)) {
        typeWhereClause = "( (EVENTTYPE='HostSystem' or EVENTTYPE='Datastore' or EVENTTYPE = 'Hardware') or ManagedObject.TYPE='HyperVServer') and ";
    }
    else if ("VirtualMachine".equals(type)) {
        typeWhereClause = "( EVENTTYPE='VirtualMachine' or ( CATEGORY='VirtualDevice' and ManagedObject.TYPE!='HyperVServer' and ManagedObject.TYPE!='ESXServer' ) ) and ";
    }
    // A site ID of 0 is treated the same as null, meaning no site filter.
    if (siteID != null && siteID != 0) {
        siteIDwhereclause = "AND ManagedObject.SITEID=?";
    }
    
    String query = "SELECT " + this.getLimitPrefix(limit) + " ENTITY_ID, Alert.DISPLAYNAME AS \"DISPLAYNAME\",SOURCE,ALARMCODE as \"ALARMCODE\", ENTITY, CATEGORY, SEVERITY AS SEVERITYCODE, EVENTTYPE AS \"EVENTTYPE\", MMESSAGE AS \"MESSAGE\", MODTIME AS \"TIME\" FROM Alert join ManagedObject on  ManagedObject.NAME=Alert.SOURCE join VIEntityMOMap on ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE " + whereClause + typeWhereClause + " SEVERITY != ? " + siteIDwhereclause;
    
    // PostgreSQL needs the quoted alias "TIME" to match the quoted alias in the select list.
    if(VMMonitorQueryGenerator.isPgsql)
    {
    query += " ORDER BY \"TIME\" DESC " + this.getLimitSuffixForPrepareStmt(limit);
    }
    else
    {
    query += " ORDER BY TIME DESC " + this.getLimitSuffixForPrepareStmt(limit);
    }
    PreparedStatement ps = null;
    try {
        ps = ConnectionPool.getInstance().getPreparedStatement(query);
        int paramsIndex = 1;
        // Each bind increments paramsIndex only when its clause was added, so placeholder
        // positions move with the optional filters.
        if (vhostName != null) {
            ps.setString(paramsIndex++, vhostName);
        }
        // Alarms at the clear severity are excluded.
        ps.setInt(paramsIndex++, SeverityInfo.getInstance().getClear());
        if (siteID != null && siteID != 0) {
            ps.setLong(paramsIndex++, siteID);
        }
        // A negative limit binds no limit value.
        if (limit >= 0) {
            ps.setInt(paramsIndex++, limit);
        }
    }
    catch (final Exception ex) {
        OpManagerLogger.printErr(4, "[vimonitor.exception] Error in getting getVirtualInfrastructureAlarmsQry For VHostName : " + vhostName, ex);
    }
    return ps;
}
/**
 * Builds an IN list of report names. For example, ("a","b's") gives NAME IN ('a','b''s');
 */
public String getReportsIDQuery(String... reportsNames)
{
    String inPart="";
    int len=reportsNames.length;
    for(int i=0;i<len;i++)
    {
        // quotes are doubled so each name stays inside its SQL literal
        String reportName=String.valueOf(reportsNames[i]).replace("'","''");
        if(i==len-1)
        {
            inPart+=reportName+"');";                        
        }
        else
        {
            inPart+=reportName+"','";
        }
    }
    String qry="SELECT NAME,ID FROM ReportDefinition WHERE NAME IN ('"+inPart;
    return qry;
}

/**
 * The NAME pattern is moID_DS_datastoreId_thresholdOid%. For example, moID "12", datastore 3 and
 * OID 5 give '12_DS_3_5%'.
 */
public String getDatastoreThresholdObjects(final String moID) {
    // Only a number can reach the query text here. Input that does not parse as a long throws
    // NumberFormatException.
    final String moIdValue = toNumericId(moID);
    final String thresholdNamePrefix = moIdValue + "_DS_";
    String period = null;
    String datastoreId = "";
    // The MSSQL subclass and PostgreSQL need the datastore ID cast to text for concat, and they
    // divide PERIOD without a SIGNED cast. The remaining databases use CAST ... AS SIGNED.
    if (this instanceof VMMonitorMSSQLQueryGenerator || VMMonitorQueryGenerator.isPgsql) {
        period = "PERIOD/60 AS PERIOD_MINS";
        datastoreId = "CAST(vdp.VDATASTORE_ID AS VARCHAR)";
    }
    else {
        period = "CAST((PERIOD/60) as SIGNED) AS PERIOD_MINS";
        datastoreId = "vdp.VDATASTORE_ID";
    }
    final String qry = "SELECT DISPLAYNAME as \"DISPLAYNAME\", MOID as \"MOID\", ENTITY, vdp.DATASTORE_NAME AS DATASTORE_NAME, TYPE, PREVIOUSSEVERITY as \"PREVIOUSSEVERITY\", " + this.castBooleanColumnAsInteger("vit.THRESHOLDENABLED", "THRESHOLDENABLED") + ", tob.SEVERITY AS SEVERITY, vit.THRESHOLDOID AS THRESHOLDOID, " + period + ", UNIT, tob.THRESHOLDVALUE AS \"thresholdValue\", tob.THRESHOLDTYPE AS \"thresholdType\" from VIThresholdTemplate vitt join VIThreshold vit on vit.THRESHOLDOID = vitt.THRESHOLDOID and vit.TYPE = '" + "Datastore" + "' and MOID = " + moIdValue + " join VDatastoreProps vdp on vdp.VDATASTORE_ID = vit.ENTITY join ThresholdObjects tob on tob.OID = vitt.THRESHOLDOID and tob.SEVERITY = vitt.SEVERITY and tob.NAME like ({fn concat('" + thresholdNamePrefix + "', {fn concat(" + datastoreId + ", {fn concat( '_', {fn concat(vitt.THRESHOLDOID, '%')})})})}) order by THRESHOLDENABLED desc, ENTITY, SEVERITY";
    return qry;
}

/**
 * Trims the input and normalises it through Long, so " 007" becomes "7". Null stays null.
 */
private static String toNumericId(final String moID) {
    return (moID == null) ? null : String.valueOf(Long.parseLong(moID.trim()));
}


	/**
	 * Returns one row per threshold OID, severity and display name. Any entity type other than
	 * HostSystem is treated as VirtualMachine.
	 */
	public String getThresholdObjects(final String moID, final String entityType) {
            final String moIdValue = toNumericId(moID);
            // PREVIOUSSEVERITY is aggregated with MIN or MAX according to the severity order
            // reported by SeverityInfo.
            String alarmAggregate = "MIN";
            if (!SeverityInfo.getInstance().isDescending()) {
                alarmAggregate = "MAX";
            }
            String thresholdNamePrefix = null;
            String type = null;
            if ("HostSystem".equals(entityType)) {
                thresholdNamePrefix = moIdValue + "_HS_";
                type = "HostSystem";
            }
            else {
                thresholdNamePrefix = moIdValue + "_VM_";
                type = "VirtualMachine";
            }
            String period = null;
            // PERIOD is stored in seconds and reported in minutes. For example, 300 becomes 5.
            if (this instanceof VMMonitorMSSQLQueryGenerator || VMMonitorQueryGenerator.isPgsql) {
                period = "MAX(PERIOD)/60 AS PERIOD_MINS";
            }
            else {
                period = "CAST((MAX(PERIOD)/60) as SIGNED) AS PERIOD_MINS";
            }
            final String qry = "select MAX(DISPLAYNAME) AS \"DISPLAYNAME\", MAX(MOID) AS \"moID\", MAX(ENTITY) AS ENTITY, MAX(TYPE) AS TYPE, " + alarmAggregate + "(PREVIOUSSEVERITY) AS \"previousSeverity\", MAX(" + this.castBooleanColumnAsInteger("vit.THRESHOLDENABLED", null) + ") AS THRESHOLDENABLED, MAX(tob.SEVERITY) AS SEVERITY, MAX(vit.THRESHOLDOID) AS THRESHOLDOID, " + period + ", MAX(UNIT) AS UNIT, MAX(tob.THRESHOLDVALUE) AS \"thresholdValue\", MAX(tob.THRESHOLDTYPE) AS \"thresholdType\" FROM VIThresholdTemplate vitt JOIN VIThreshold vit on vit.MOID = " + moIdValue + " and vit.TYPE = '" + type + "' and vit.THRESHOLDOID = vitt.THRESHOLDOID join ThresholdObjects tob ON tob.NAME like '" + thresholdNamePrefix + "%' and tob.OID = vitt.THRESHOLDOID and tob.SEVERITY = vitt.SEVERITY GROUP BY vit.THRESHOLDOID, tob.SEVERITY, DISPLAYNAME ORDER by THRESHOLDENABLED DESC, DISPLAYNAME, SEVERITY";
            return qry;
        }
        
        public String getVIThresholdTemplate() {
            final String qry = "SELECT VAR_ID as \"VAR_ID\", THRESHOLDNAME, THRESHOLDOID, OIDTYPE as \"OIDTYPE\", DISPLAYNAME as \"DISPLAYNAME\", " + this.castBooleanColumnAsInteger("THRESHOLDENABLED", "THRESHOLDENABLED") + ", KIND, SEVERITY, THRESHOLDTYPE as \"THRESHOLDTYPE\", THRESHOLDVALUE as \"THRESHOLDVALUE\", REARMVALUE as \"REARMVALUE\", ALARMMESSAGE FROM VIThresholdTemplate";
            return qry;
        }
        
	public List getAllVIThreshold() {
            final String query = "SELECT THRESHOLDOID, ENTITY, INSTANCE_ID, MOID as \"moID\", TYPE, PERIOD, " + this.castBooleanColumnAsInteger("THRESHOLDENABLED", "THRESHOLDENABLED") + ", PREVIOUSSEVERITY as \"previousSeverity\", FAILURECOUNT as \"failureCount\" FROM VIThreshold";
            return VMMonitorDBUtil.executeQuery(query);
        }
	/**
	 * Only PostgreSQL wraps the column in a CASE that maps true to 1 and other values to 0. The
	 * alias is added on every database when it is non-empty.
	 */
	public String castBooleanColumnAsInteger(String column_name, String columAlias) {
		if(isPgsql)
		 column_name = "CASE WHEN " + column_name +"=true THEN 1 ELSE 0 END";
		 if(columAlias!=null && !"".equals(columAlias)){
			 column_name = column_name +" AS "+columAlias;
		 }
		return column_name;
	 }
	
	/**
	 * Same as the two-argument form, except that for aggregate queries the alias is left off so
	 * the caller can wrap the result in an aggregate and alias it there.
	 */
	public String castBooleanColumnAsInteger(String column_name, String columAlias,boolean isAggQry) {
		if(isPgsql)
		 column_name = "CASE WHEN " + column_name +"=true THEN 1 ELSE 0 END";
		 if(columAlias!=null && !"".equals(columAlias)&& !isAggQry){
			 column_name = column_name +" AS "+columAlias;
		 }
		return column_name;
	 }
	
	public String qryForAllVMDetails(){
		String qry = "SELECT mo.MOID as \"moID\", mo.NAME, vm.UUID, vm.VM_ID, vm.VM_NAME, "+ castBooleanColumnAsInteger("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") +", vm.VHOST_ID, vh.VHOST_NAME, vh.VHOST_DNS_NAME, vi.ENTITY_ID,"
        + "vh.VHOST_VERSION, vm.INSTANCE_UUID, vh.VENDOR_NAME, vm.MOR_ID, vm.IPADDRESS as \"IPADDRESS\", vi.MO_ID as \"MAPPED_MOID\" FROM VMProperties vm LEFT JOIN VIEntityMOMap vi ON vm.VM_ID = vi.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vm.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID = vi.MO_ID ";
		return qry;
	}
	
	/**
	 * The same site filter applies to both the VM count and the host count. A site ID of null or 0
	 * counts every site.
	 */
	public static String getVIDevicesCountQuery(Long siteID){
        String siteIDwhereclause="";
        if (siteID != null && siteID != 0) {
            siteIDwhereclause = "WHERE ManagedObject.SITEID="+siteID;
        }
        String qry = "SELECT (SELECT COUNT(*) FROM VMProperties join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+siteIDwhereclause+" ) AS VM_COUNT, (SELECT COUNT(*) FROM VHostProps join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+siteIDwhereclause+") AS HOST_COUNT";
        return qry;
    }
	/*
	 * Returns the given number of hosts with the highest VHOST_ID
	 */
	public String getLatestVHosts(int noOfVHosts)
    {
        String qry = "SELECT "+getLimitPrefix(noOfVHosts)+" VHOST_ID,VHOST_DNS_NAME FROM VHostProps ORDER BY VHOST_ID DESC "+getLimitSuffix(noOfVHosts);
        return qry;
    }
	/**
	 * The result text is 'Enabled' or 'Not Enabled'. PostgreSQL compares the boolean directly,
	 * while the other databases compare the integer form with 1.
	 */
	public PreparedStatement qryToGetVMWareWebserviceMonitors(String entityType)
    {
        String qry = "";
        if(isPgsql)
        {
        	qry ="select VITemplateProps.VAR_ID AS GRAPHID, THRESHOLDNAME, THRESHOLDOID AS \"oidThreshold\", DISPLAYNAME as \"DISPLAYNAME\", VITemplateProps.ENTITY_TYPE AS \"OIDTYPE\" , CASE WHEN THRESHOLDENABLED = true THEN 'Enabled' ELSE 'Not Enabled' END AS THRESHOLDENABLED, KIND, SEVERITY, THRESHOLDTYPE as \"THRESHOLDTYPE\", THRESHOLDVALUE as \"THRESHOLDVALUE\", REARMVALUE as \"rearmValue\", ALARMMESSAGE, CONSECUTIVETIMES, OIDTYPE AS \"ALARMCODE\", "+ nullReplacementFunction("UNIT","-","YAXISTEXT") +", POLL_INTERVAL from VITemplateProps join VIThresholdTemplate on VIThresholdTemplate.VAR_ID = VITemplateProps.VAR_ID ";
        }
        else
        {
        qry = "select VITemplateProps.VAR_ID AS GRAPHID, THRESHOLDNAME, THRESHOLDOID AS oidThreshold, DISPLAYNAME, VITemplateProps.ENTITY_TYPE AS OIDTYPE , CASE WHEN "+ castBooleanColumnAsInteger("THRESHOLDENABLED", null)+" = 1 THEN 'Enabled' ELSE 'Not Enabled' END AS THRESHOLDENABLED, KIND, SEVERITY, THRESHOLDTYPE, THRESHOLDVALUE, REARMVALUE, ALARMMESSAGE, CONSECUTIVETIMES, OIDTYPE AS ALARMCODE, "+ nullReplacementFunction("UNIT","-","YAXISTEXT") +", POLL_INTERVAL from VITemplateProps join VIThresholdTemplate on VIThresholdTemplate.VAR_ID = VITemplateProps.VAR_ID ";
        }
        // HostSystem also lists Datastore templates. Only the entity type itself is bound as a
        // parameter.
        if (entityType != null) {
            if("HostSystem".equals(entityType)){
                qry += " where ENTITY_TYPE = ? OR ENTITY_TYPE = '"+"Datastore"+"'";
            }else if("VirtualMachine".equals(entityType)){
                qry += " where ENTITY_TYPE = ?";
            }
        }
        // THRESHOLDENABLED here is the text label, so ASC puts 'Enabled' before 'Not Enabled'.
        qry += " ORDER BY THRESHOLDENABLED ASC, DISPLAYNAME ";
        PreparedStatement stmt = null;
        try {
            // If preparing or binding fails, the trace is printed and null or the partly bound
            // statement is returned.
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            if (entityType != null) {
            	stmt.setString(1, entityType);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return stmt;
    }
	
	/**
	 * Returns COALESCE(column, 'replacement'), plus an alias when one is given. For example,
	 * ("UNIT","-","YAXISTEXT") yields COALESCE(UNIT, '-') AS YAXISTEXT.
	 */
	public String nullReplacementFunction(String columnField,String replacement,String columnAlias){
    	String func = " COALESCE("+columnField+", '"+replacement+"')";
    	if(columnAlias != null && !columnAlias.trim().equals("")){
    		// On PostgreSQL the alias is quoted so that its mixed case is kept and does not fold
    		// to lower case.
    		if(isPgsql){
    			columnAlias = "\""+columnAlias+"\"";
    		}
    		func += " AS "+columnAlias+" ";
    	}
		return func;
    }

    
}
