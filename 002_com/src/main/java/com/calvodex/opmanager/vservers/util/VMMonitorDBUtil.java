/*
 * Reads and updates the stored inventory of virtual hosts, virtual machines, datastores and
 * vCenters, and holds the property paths used to discover and poll those entities. Most lookups
 * bind their input to a PreparedStatement and pass it to executeQuery, which returns rows as maps
 * keyed by column name. A few statements are registered once by id and then fetched from and
 * returned to a pool on each use. The static block registers those ids and fills vmwareEntityProp
 * as soon as the class loads. Renaming a VM updates VMProperties, then VIEntityMOMap, then the
 * display name of the mapped managed object. Query failures are mostly logged and turned into
 * empty, default or null results instead of being thrown.
 */
package com.calvodex.opmanager.vservers.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.postgresql.util.PGobject;

public class VMMonitorDBUtil
{
    /**
     * Rows flagged DISCOVER_VAR=1 give the discovery property paths. They are read through
     * prepStmtToGetDiscoveryProps only when vmwareEntityProp is empty.
     */
    private static String qryToGetDiscoveryProps = "select VAR_ID,VAR_PATH,ENTITY_TYPE from VITemplateProps where DISCOVER_VAR=1";
    /**
     * The four per-type poll queries differ only in their filter. Each returns only properties
     * with a positive POLL_INTERVAL, so a zero or negative interval keeps a property out of
     * polling.
     */
    private static String qryToGetHostPerfProps = "select VAR_ID,VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL,SUPPORTED_VERSION from VITemplateProps where ENTITY_TYPE='HostSystem' and POLL_INTERVAL > 0";
	private static String qryToGetVMPerfProps = "select VAR_ID,VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL,SUPPORTED_VERSION from VITemplateProps where ENTITY_TYPE='VirtualMachine' and POLL_INTERVAL > 0";
	private static String qryToGetDSPerfProps = "select VAR_ID,VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL,SUPPORTED_VERSION from VITemplateProps where ENTITY_TYPE='Datastore' and  POLL_INTERVAL > 0";
	private static String qryToGetCommonHostProps = "select VAR_ID,VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL,SUPPORTED_VERSION from VITemplateProps where COMMON_HOST_PROP=1 and POLL_INTERVAL > 0";
    /**
     * Both rename statements take the new name first and the entity id second, matching the
     * setString/setLong order in updateVMName and updateVIEntityMOMap.
     */
    private static String qryToUpdateVMName = "UPDATE VMProperties SET VM_NAME = ? WHERE VM_ID = ?";
    private static String qryToUpdateVIMOMap = "UPDATE VIEntityMOMap SET ENTITY_NAME = ? WHERE ENTITY_ID = ?";
    /**
     * getVHostWebServiceStatus reads this result by position, so WEBSERVICE_CONNECTSTATUS must
     * stay second and SPOLLMISSED_COUNT third in the select list. The host is reached from
     * VHostProps through VIEntityMOMap, ManagedObject and Node, and matched on Node.DNSNAME.
     */
    static String qryToGetHostWebServiceStatus = "SELECT VHOST_ID,WEBSERVICE_CONNECTSTATUS,SPOLLMISSED_COUNT,WEBSERVICE_STATUS_UPDATEDTIME FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=? ";
    private static String qryToGetDataStoreEntityName = "SELECT DATASTORE_NAME FROM VDatastoreProps WHERE VDATASTORE_ID = ?";
    /**
     * Returned unchanged by getESXHostQuery; the join keeps only managed objects of TYPE
     * 'ESXServer' that also have a VHostProps row.
     */
    private static String qryToGetEsxHost = "SELECT MOID, DISPLAYNAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON TYPE='ESXServer' AND mo.MOID = vie.MO_ID JOIN Node nod ON nod.NAME = mo.NAME JOIN VHostProps vh ON" +
    " vh.VHOST_ID=vie.ENTITY_ID";
    /**
     * Base select with no WHERE clause, so a caller can append its own filter on the mapped
     * managed objects.
     */
    public static String qryToGetHostAndVMs = "SELECT MOID, DISPLAYNAME FROM VIEntityMOMap vie JOIN ManagedObject mObj ON vie.MO_ID = mObj.MOID ";
    /**
     * Walks from a VM through VMLunMapping and VDatastoreExtents to the datastore that owns each
     * LUN, so a VM on several LUNs yields one row per LUN.
     */
    public static String qryToGetVMsDatastoreLUNMapping = "select VM_NAME, VHOST_NAME, DATASTORE_NAME, CANONICAL_NAME AS LUN_DISPLAYNAME from VMProperties vm join VIEntityMOMap on ENTITY_ID = vm.VM_ID join VHostProps vh on vh.VHOST_ID = vm.VHOST_ID join VMLunMapping vmlun on " +
			"vmlun.VM_ID = vm.VM_ID join VDatastoreExtents dse on dse.LUN_ID = vmlun.LUN_ID  join VDatastoreProps ds on ds.VDATASTORE_ID = dse.VDATASTORE_ID join ManagedObject on MO_ID = MOID ";

    /**
     * getVirtualMachineInfoDetails appends " WHERE mo.NAME =?" to this text, so it has to end
     * without a WHERE clause. The quoted alias "displayName" keeps its mixed case, because
     * PostgreSQL folds unquoted identifiers to lower case.
     */
    public static String qryToGetVirtualMachineInfoDetails="select vh.VHOST_ID AS VHOST_ID,vh.VHOST_NAME AS VHOST_NAME, VM_ID, vm.VM_NAME AS VM_NAME, DISPLAYNAME as \"displayName\", vm.UUID AS UUID, vm.LAST_SYSUPTIME AS LAST_SYSUPTIME," +
    		" OSNAME, MAXCPU_ALLOCATIONMHZ, MAXMEM_ALLOCATIONMB, vm.POWER_STATE AS POWER_STATE from VMProperties vm JOIN VHOSTPROPS vh ON vm.VHOST_ID = vh.VHOST_ID JOIN VIEntity vi ON vm.VM_ID=vi.ENTITY_ID " +
    		"JOIN VIEntityMOMap vie ON vi.ENTITY_ID=vie.ENTITY_ID JOIN ManagedObject mo ON vie.MO_ID= mo.MOID ";


    /**
     * Joining VIEntity with ENTITY_TYPE='HostSystem' keeps only host entities, even though
     * VIEntityMOMap maps entities of every type.
     */
    public static String qryToGetHostDetails = "SELECT mo.MOID as \"moID\", mo.DISPLAYNAME as \"displayName\", mo.NAME, vie.ENTITY_ID as ENTITY_ID, vie.ENTITY_NAME FROM VHostProps JOIN VIEntityMOMap vie ON VHOST_ID = vie.ENTITY_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID and" +
    		" vi.ENTITY_TYPE='HostSystem' JOIN ManagedObject mo ON mo.MOID=vie.MO_ID";
    /**
     * Same shape as qryToGetHostDetails but for VirtualMachine entities. The inner join to
     * VHostProps drops any VM whose host row is missing.
     */
    public static String qryToGetAllVirtualMachineDetails= "SELECT mo.MOID as \"moID\",mo.DISPLAYNAME as \"displayName\",mo.NAME AS NAME,vie.ENTITY_ID as ENTITY_ID,vie.ENTITY_NAME FROM VMProperties vm JOIN VIEntityMOMap vie ON vm.VM_ID = vie.ENTITY_ID JOIN VIEntity vi ON" +
    		" vi.ENTITY_ID=vie.ENTITY_ID and vi.ENTITY_TYPE='VirtualMachine'  JOIN VHostProps vh ON vh.VHOST_ID=vm.VHOST_ID JOIN ManagedObject mo ON mo.MOID=vie.MO_ID";
    /**
     * Gives one row per datastore with its owning host id. The VIEntity and VIEntityMOMap joins
     * drop datastores whose host has no mapped entity.
     */
    public static String qryToGetAllDatastoreDetails= "select VDATASTORE_ID,DATASTORE_NAME,vd.VHOST_ID as VHOST_ID from VDatastoreProps vd JOIN VHostProps vh ON vd.VHOST_ID=vh.VHOST_ID JOIN VIEntity vi ON vi.ENTITY_ID=vh.VHOST_ID JOIN " +
    		"VIEntityMOMap vie ON vi.ENTITY_ID=vie.ENTITY_ID";


	/**
	 * Ids of statements registered with NmsUtil.relapi; -1 means not yet registered. The ones not
	 * set in the static block are registered lazily on first use, as prepStmtForVMGet is in
	 * getVMPropsForHost.
	 */
	static int prepStmtToGetDiscoveryProps = -1;
	static int prepStmtToGetHostPerfProps = -1;
	static int prepStmtToGetVMPerfProps = -1;
	static int prepStmtToGetDSPerfProps = -1;
	static int prepStmtToGetCommonHostProps = -1;
	static int prepStmtForVMGet = -1;
	static int prepStmtForDatastoreGet = -1;
	static int prepStmtToGetHostName = -1;
	static int prepStmtToGetHostWebserviceStatus=-1;
	private static int prepStmtToGetDSEntityName = -1;
    private static int prepStmtToUpdateVMName = -1;
    private static int prepStmtToUpdateVIMOMap = -1;
    /**
     * Discovery property paths per entity type, shared by every caller.
     * getEnityPropsForDiscovery(String) edits the VirtualMachine list in place, so later readers
     * see that change.
     */
    static Map<String, List> vmwareEntityProp = new HashMap<String, List>(39);
    static List<Map> hostPropsToPoll = new ArrayList<Map>(59);
    static List<Map> vmPropsToPoll = new ArrayList<Map>(59);
    static List<Map> dsPropsToPoll = new ArrayList<Map>(60);
    static List<Map> hostCommonPropsToPoll = new ArrayList<Map>(59);

    /**
     * Runs once at class load. It registers the fixed queries so later calls only fetch them by
     * id, then seeds vmwareEntityProp so getEnityPropsForDiscovery(String) can answer without
     * reading VITemplateProps.
     */
    static
    {
        prepStmtToGetDiscoveryProps = NmsUtil.relapi.getPreparedStatementID(qryToGetDiscoveryProps);
		prepStmtToGetHostPerfProps = NmsUtil.relapi.getPreparedStatementID(qryToGetHostPerfProps);
		prepStmtToGetVMPerfProps = NmsUtil.relapi.getPreparedStatementID(qryToGetVMPerfProps);
		prepStmtToGetDSPerfProps = NmsUtil.relapi.getPreparedStatementID(qryToGetDSPerfProps);
		prepStmtToGetCommonHostProps = NmsUtil.relapi.getPreparedStatementID(qryToGetCommonHostProps);
		prepStmtToGetHostWebserviceStatus=NmsUtil.relapi.getPreparedStatementID(qryToGetHostWebServiceStatus);
        prepStmtToUpdateVMName = NmsUtil.relapi.getPreparedStatementID(qryToUpdateVMName);
        prepStmtToUpdateVIMOMap = NmsUtil.relapi.getPreparedStatementID(qryToUpdateVIMOMap);
        prepStmtToGetDSEntityName = NmsUtil.relapi.getPreparedStatementID(qryToGetDataStoreEntityName);

        // Nested property paths requested for each host object during discovery.
        List hostSystemProps = new ArrayList(15);
        hostSystemProps.add("name");
        hostSystemProps.add("config.network.dnsConfig.hostName");
        hostSystemProps.add("overallStatus");
        hostSystemProps.add("vm");
        hostSystemProps.add("datastore");
        hostSystemProps.add("summary.config.product.version");
        hostSystemProps.add("summary.config.product.build");
        hostSystemProps.add("summary.config.product.vendor");
		hostSystemProps.add("summary.hardware.vendor");
		hostSystemProps.add("summary.hardware.uuid");
		hostSystemProps.add("runtime.connectionState");
		hostSystemProps.add("runtime.powerState");
		hostSystemProps.add("runtime.inMaintenanceMode");
		hostSystemProps.add("runtime.bootTime");
		hostSystemProps.add("summary.hardware.cpuMhz");
		hostSystemProps.add("summary.hardware.numCpuCores");
		hostSystemProps.add("summary.hardware.numCpuThreads");
		hostSystemProps.add("summary.hardware.cpuMhz");
		hostSystemProps.add("summary.hardware.cpuModel");
		hostSystemProps.add("summary.hardware.memorySize");
		hostSystemProps.add("summary.hardware.numHBAs");
		hostSystemProps.add("summary.hardware.numNics");
		hostSystemProps.add("summary.managementServerIp");
    	hostSystemProps.add("config.network.vswitch");
    	hostSystemProps.add("config.network.portgroup");
    	hostSystemProps.add("config.network.pnic");
		hostSystemProps.add("config.storageDevice.hostBusAdapter");
		hostSystemProps.add("config.storageDevice.scsiLun");
		hostSystemProps.add("config.storageDevice.scsiTopology");
    	hostSystemProps.add("config.storageDevice.multipathInfo");
    	hostSystemProps.add("summary.hardware.model");
    	hostSystemProps.add("summary.config.product.osType");
    	hostSystemProps.add("runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo");

        // VM paths. summary.config.instanceUuid is not listed here;
        // getEnityPropsForDiscovery(String) adds or removes it per call, depending on the host
        // version.
        List vmachineProps = new ArrayList(20);
        vmachineProps.add("name");
        vmachineProps.add("summary.config.uuid");
        vmachineProps.add("summary.guest.hostName");
        vmachineProps.add("summary.guest.ipAddress");
        vmachineProps.add("summary.runtime.powerState");
        vmachineProps.add("summary.runtime.connectionState");
        vmachineProps.add("summary.runtime.bootTime");
        vmachineProps.add("summary.config.guestFullName");
        vmachineProps.add("guest.guestFullName");
        vmachineProps.add("summary.config.vmPathName");
        vmachineProps.add("guest.toolsVersion");
        vmachineProps.add("summary.config.numCpu");
        vmachineProps.add("config.cpuAffinity");
        vmachineProps.add("summary.config.memorySizeMB");
        vmachineProps.add("summary.config.numVirtualDisks");
        vmachineProps.add("guest.net");
        vmachineProps.add("layout.disk");
        vmachineProps.add("summary.runtime.maxCpuUsage");
        vmachineProps.add("summary.runtime.maxMemoryUsage");
        vmachineProps.add("summary.runtime.memoryOverhead");
        vmachineProps.add("config.cpuAllocation.limit");
        vmachineProps.add("config.cpuAllocation.reservation");
        vmachineProps.add("config.cpuAllocation.expandableReservation");
        vmachineProps.add("config.cpuAllocation.shares.level");
        vmachineProps.add("config.cpuAllocation.shares.shares");
        vmachineProps.add("config.memoryAllocation.limit");
        vmachineProps.add("config.memoryAllocation.reservation");
        vmachineProps.add("config.memoryAllocation.expandableReservation");
        vmachineProps.add("config.memoryAllocation.shares.level");
        vmachineProps.add("config.memoryAllocation.shares.shares");
        vmachineProps.add("summary.config.template");
		
		//Datastore Props
		List datastoreProps = new ArrayList(15);
		datastoreProps.add("info");
		datastoreProps.add("capability");
		datastoreProps.add("host");
		datastoreProps.add("summary");
        datastoreProps.add("summary.name");
        
        
        // The keys match the ENTITY_TYPE strings, because getEntityDiscoveryProps looks lists up
        // by the same type names.
        vmwareEntityProp.put("HostSystem",hostSystemProps);
        vmwareEntityProp.put("Datastore",datastoreProps);
        vmwareEntityProp.put("VirtualMachine",vmachineProps);
    }
	
    /**
     * Builds one query over VITemplateProps with a filter for each non-null argument. oldVersion
     * drops properties supported at or below the old version, and newVersion keeps those supported
     * up to the new one. With both set, only properties introduced after the old version and up to
     * the new one are returned.
     */
    public static List getPropsToPoll(String entityType,String newVersion,String oldVersion)
    {
        String qry = "select VAR_ID,VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL,SUPPORTED_VERSION from VITemplateProps where POLL_INTERVAL > 0 ";
		if(oldVersion != null)
		{
			qry += " and SUPPORTED_VERSION > ?";
		}
        if(newVersion != null)
		{
			qry += " and SUPPORTED_VERSION <= ?";
		}
		if(entityType !=null)
		{
        	qry += " and ENTITY_TYPE=?";
		}
		List pollProps = new ArrayList();
        try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			// Parameters are bound in the same order the clauses were appended, and paramsIndex
			// tracks the placeholder position. With oldVersion, newVersion and entityType all set
			// they fill positions 1, 2 and 3; with only entityType set it fills position 1.
			int paramsIndex = 1;
			if(oldVersion != null)
			{
				// VMMonitorUtil.getHostVersionAsLong turns the version string into a long, so
				// SUPPORTED_VERSION is compared numerically, not as text.
				long currVersion = VMMonitorUtil.getHostVersionAsLong(oldVersion);
				ps.setLong(paramsIndex++,currVersion);
			}
			if(newVersion != null)
			{
				long currVersion = VMMonitorUtil.getHostVersionAsLong(newVersion);
				if(oldVersion == null)
				{
					ps.setLong(paramsIndex++,currVersion);
				}
				else
				{
					ps.setLong(paramsIndex++,currVersion);
				}
			}
			if(entityType != null)
			{
				ps.setString(paramsIndex++, entityType);
			}
            pollProps = VMMonitorDBUtil.executeQuery(ps);
        }
        catch(Exception ex)
        {
			// On any failure the empty list created above is returned, so a caller cannot tell an
			// error from having no matching properties.
			ex.printStackTrace();
        }
		return pollProps;
    }

    /**
     * Returns the host whose Node.DNSNAME equals hostName. The aliases HOST_ENTITY_NAME,
     * ENTITY_NAME and ENTITY_ID give host rows the same keys as the VM rows from getVMInfoToAddPD,
     * so one piece of code can read both lists.
     */
    public static List getHostInfoToAddPD(String hostName)
    {
		String qry = "SELECT VHOST_NAME as HOST_ENTITY_NAME, ManagedObject.NAME AS NAME, VHOST_NAME as ENTITY_NAME,VHOST_ID as ENTITY_ID,Node.DNSNAME AS VHOST_DNS_NAME,MO_ID,ENTITY_TYPE FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN VIEntity ON VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=?";
        List pollInfoList = new ArrayList();
		try{
    	    PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
	    	ps.setString(1,hostName);
            pollInfoList = VMMonitorDBUtil.executeQuery(ps);
        }catch(Exception ex){
			ex.printStackTrace();
        }
		return pollInfoList;
    }

	/**
	 * Returns every VM on the host with that DNS name. The subquery resolves the name to VHOST_ID
	 * through the same join chain used for the host itself, so an unknown name gives an empty
	 * list.
	 */
	public static List getVMInfoToAddPD(String hostName)
    {
		String qry = "select VHOST_NAME as HOST_ENTITY_NAME,ManagedObject.NAME AS NAME, VM_NAME as ENTITY_NAME,VM_ID as ENTITY_ID,MO_ID,ENTITY_TYPE from VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join VIEntity on VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE VMProperties.VHOST_ID IN (SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=?)";
        List pollInfoList= new ArrayList();
		try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setString(1,hostName);
            pollInfoList = VMMonitorDBUtil.executeQuery(ps);
        }catch(Exception ex){
			ex.printStackTrace();
        }
		return pollInfoList;
    }
	
	/**
	 * Lists every host with its version and managed object TYPE, using the same key names as
	 * getHostInfoToAddPD. Returns an empty list on error.
	 */
	public static List getAllHostInfo()
	{
		String qry = "SELECT VHOST_NAME AS HOST_ENTITY_NAME,ManagedObject.NAME AS NAME, VHOST_ID AS ENTITY_ID,VHOST_VERSION,VHOST_NAME AS ENTITY_NAME,Node.DNSNAME AS VHOST_DNS_NAME,MO_ID,ENTITY_TYPE, ManagedObject.TYPE FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN VIEntity ON VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME ";
        List result =new ArrayList();
		try{
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			result = VMMonitorDBUtil.executeQuery(ps);
        }catch(Exception ex){
			ex.printStackTrace();
        }
		return result;
	}

	/**
	 * Finds the host whose managed object has this MOID and returns MOR_ID and DATASTORE_NAME for
	 * each of its datastores.
	 */
	public static List getDatastoreDetails(long moID)
	{
		String qry = "SELECT MOR_ID, DATASTORE_NAME FROM VDatastoreProps JOIN ( SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject" +
                " ON ManagedObject.MOID=VIEntityMOMap.MO_ID AND ManagedObject.MOID="+moID+") AS vhostdetails ON VDatastoreProps.VHOST_ID=vhostdetails.VHOST_ID";
		return MODBUtil.getInstance().executeQuery(qry);

	}

	/**
	 * Returns every column of the properties still flagged IS_NEW_PROP='true' for one entity type
	 * whose SUPPORTED_VERSION is at or below the given version, after the same numeric conversion
	 * used in getPropsToPoll.
	 */
	public static List getNewPropsToPoll(String version,String entityType)
	{
		String qry = "select * from VITemplateProps where IS_NEW_PROP='true' and SUPPORTED_VERSION<= ? and ENTITY_TYPE=?";
		List result = new ArrayList();
		try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
		    long currVersion = VMMonitorUtil.getHostVersionAsLong(version);
            
			ps.setLong(1,currVersion);
			ps.setString(2,entityType);
			result = VMMonitorDBUtil.executeQuery(ps);

        }catch(Exception ex){
			OpManagerLogger.printErr(4,"[vimonitor.exception] Error in getting getNewPropsToPoll For entityType : "+entityType+" Version: "+version,ex);
        }
		return result;
	}
	
	/**
	 * Returns all properties still flagged as new, whatever their type or version.
	 */
	public static List getNewTemplateProps()
    {
		String qry = "select * from VITemplateProps where IS_NEW_PROP='true'";
		List result = new ArrayList();
		try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			result = VMMonitorDBUtil.executeQuery(ps);
        }catch(Exception ex){
			ex.printStackTrace();
        }
		return result;
	}
	
	/**
	 * Clears the new flag on every template property. Once it has run, getNewTemplateProps and
	 * getNewPropsToPoll return nothing until rows are flagged again.
	 */
	public static void updateNewTemplateProps()
	{
		String query = "UPDATE VITemplateProps SET IS_NEW_PROP='false' where IS_NEW_PROP='true'";
		Statement stmt = null;
		try{
			// Runs as a plain statement on a pool connection; only the statement is closed in
			// finally.
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
			stmt.execute(query);
		}catch(Exception e){
			OpManagerLogger.printErr(1,"[vimonitor.exception] exception while deleting  NewVITemplateProps",e);
		}finally{
			VMMonitorDBUtil.closeResultSetAndStatement(null, stmt);
		}
	}
	
	/**
	 * Method that executes a select query
	 * @param query the query to be executed
	 * @return List containing the instanceIDs keyed by "OID" from the resultset
	 */
	private static List executePollDataQry(String query)
	{
		Statement stmt=null;
		ResultSet rs =null;
		List<String> result = new ArrayList<String>();
		try
		{
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			// A row with a null OID adds a null entry. On an error the OIDs read before the
			// failure are still returned.
			while (rs.next())
			{
				String oid = rs.getString("OID");
				result.add(oid);
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting AddedPolledDataInfo ",e);
		}
		finally
		{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, stmt);
		}
		
		return result;
	}
	
    /**
     * Falls back to the literal "4.0.0" when no host matches hostName or the query fails.
     * Otherwise it returns whatever the first row holds under VHOST_VERSION.
     */
    public static String getHostversion(String hostName){
			String result = "4.0.0";
			String qry = "SELECT VHOST_VERSION FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE Node.DNSNAME=?";
			try{
			    PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			    ps.setString(1,hostName);
				List pollInfoList = VMMonitorDBUtil.executeQuery(ps);
				// Only the first row is read if several hosts share the DNS name.
				if(pollInfoList.size()>0){
						Map map = (Map)pollInfoList.get(0);
						result = (String)map.get("VHOST_VERSION");	
				}
			}catch(Exception ex){
				OpManagerLogger.printErr(1,"[vimonitor.exception] Unable to getHostversion for Host : "+hostName,ex);
			}
			return result;
    }
	
	/**
	 * Same fallback rule as getHostversion. The alias is quoted so the key keeps the upper-case
	 * spelling VCENTER_VERSION that is used to read it back.
	 */
	public static String getVCenterVersion(String vcDnsName){
		String result = "4.0.0";
		String qry = "SELECT VCENTER_VERSION AS \"VCENTER_VERSION\" FROM VCenterProps JOIN ManagedObject ON VCenterProps.MOID=ManagedObject.MOID JOIN Node ON ManagedObject.NAME=Node.NAME WHERE Node.DNSNAME=?";
		try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1,vcDnsName);
			List vcInfoList = VMMonitorDBUtil.executeQuery(ps);
			if(vcInfoList.size()>0){
					Map map = (Map)vcInfoList.get(0);
					result = (String)map.get("VCENTER_VERSION");	
            }
        }catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Unable to getVCenterVersion for Vcenter : "+vcDnsName,ex);
        }
		return result;
	}

	/**
	 * Returns the shared vmwareEntityProp map. When the map has entries, the VirtualMachine list
	 * is edited in place: summary.config.instanceUuid is appended when the converted host version
	 * is at least 4000000000, and one occurrence is removed otherwise. The edit is visible to
	 * every later reader, including getEntityDiscoveryProps. Only an empty map makes it load paths
	 * from VITemplateProps through the registered discovery statement and replace the map.
	 */
	public static Map getEnityPropsForDiscovery(String version)
    {
        if(!vmwareEntityProp.isEmpty())
        {
			if(VMMonitorUtil.getHostVersionAsLong(version) >= 4000000000L)
			{				
				vmwareEntityProp.get("VirtualMachine").add("summary.config.instanceUuid");
			}
			else  
			{	
				vmwareEntityProp.get("VirtualMachine").remove("summary.config.instanceUuid");		
			}

            return vmwareEntityProp;
        }
        PreparedStatementWrapper ps = null;
        // The pooled wrapper is handed to the two-argument overload, which returns it to the pool
        // in its finally block.
        ps = NmsUtil.relapi.fetchPreparedStatement(prepStmtToGetDiscoveryProps);
        PreparedStatement preparedStmt = (PreparedStatement)ps.getPreparedStatement();
        vmwareEntityProp = getEnityPropsForDiscovery(preparedStmt,ps);
        return vmwareEntityProp;
    }
	
	 public static String getESXHostQuery()
	 {
		 return qryToGetEsxHost;
	 }

    /**
     * Groups each row's VAR_PATH under its ENTITY_TYPE, creating a list the first time a type is
     * seen. Rows (HostSystem,name), (HostSystem,vm), (Datastore,info) give HostSystem=[name, vm]
     * and Datastore=[info]. The result set is closed and the wrapper returned in finally, so the
     * caller must not return it again. On an error, whatever was grouped so far is returned.
     */
    public static Map getEnityPropsForDiscovery(PreparedStatement preparedStmt,PreparedStatementWrapper ps)
    {
        Map resultMap = new HashMap();
        ResultSet rs = null;
        try{
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if(rs!=null)
            {
                while(rs.next())
                {
					String entityName = rs.getString("ENTITY_TYPE");
					String entityProp = rs.getString("VAR_PATH");
					List propList = (List)resultMap.get(entityName);
					if (propList == null) {
						propList = new ArrayList(15);
						resultMap.put(entityName, propList);
					}
					propList.add(entityProp);
                }
			}
		}catch(Exception e){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting entity props for discovery (getEnityPropsForDiscovery): ",e);
		}finally{
			try{
				if(rs != null)
				{
                    rs.close();
				}
			}catch(Exception ex){}
            NmsUtil.relapi.returnPreparedStatement(ps);
		}
        return resultMap;
    }

	/**
	 * Builds a fresh array on each call, separate from vmwareEntityProp.
	 * summary.config.instanceUuid is appended last only when the converted version is at least
	 * 4000000000, which gives 8 paths instead of 7.
	 */
	public static String[] getVMDiscoveryProps(String version)
	{
		List vmDiscoveryProps = new ArrayList();
		vmDiscoveryProps.add("name");
		vmDiscoveryProps.add("summary.config.uuid");
		vmDiscoveryProps.add("summary.guest.hostName");
		vmDiscoveryProps.add("summary.guest.ipAddress");
		vmDiscoveryProps.add("summary.runtime.connectionState");
		vmDiscoveryProps.add("summary.config.guestFullName");
		vmDiscoveryProps.add("guest.toolsVersion");
		if(VMMonitorUtil.getHostVersionAsLong(version) >= 4000000000L)
		{				
			vmDiscoveryProps.add("summary.config.instanceUuid");	
		}
		return (String[])vmDiscoveryProps.toArray(new String[vmDiscoveryProps.size()]);
	}
	
	/**
	 * type must be a key of vmwareEntityProp. For any other type get returns null and toArray
	 * throws NullPointerException to the caller. The array also reflects any in-place edits made
	 * by getEnityPropsForDiscovery(String).
	 */
	public static String[] getEntityDiscoveryProps( String type )
    {
        List propList = (List)vmwareEntityProp.get(type);
        String[] props = (String[])propList.toArray(new String[propList.size()]);
        return props;
    }

	/**
	 * Returns SQL text only; when run, rows come ordered by host name, descending.
	 */
	public static String getVMGeneralPropsQuery()
	{
		String vmQry = "SELECT VMProperties.VM_ID,VMProperties.VHOST_ID,VMProperties.VM_NAME,VMProperties.VM_DNSNAME,VMProperties.IPADDRESS,VMProperties.OSNAME,VMProperties.OSTYPE,VHostProps.VHOST_NAME,ManagedObject.STATUS,ManagedObject.NAME,ManagedObject.MOID,ManagedObject.STATUSCHANGETIME,ManagedObject.STATUSUPDATETIME FROM VMProperties INNER JOIN VHostProps ON VHostProps.VHOST_ID=VMProperties.VHOST_ID INNER JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID INNER JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID ORDER BY VHOST_NAME DESC";
		return vmQry;
	}

    public static String getVIDevicesCountQuery()
    {
        // Gives a single row with HOST_COUNT and VM_COUNT, each counted over its whole table.
        String qry = "SELECT (SELECT COUNT(*) FROM VHostProps) AS HOST_COUNT, (SELECT COUNT(*) FROM VMProperties) AS VM_COUNT";
        return qry;
    }
	
	/**
	 * Counts VMs that have a mapped managed object. A null or zero siteID means all sites; any
	 * other id is appended as a filter, e.g. siteID 7 gives " WHERE ManagedObject.SITEID=7".
	 * Returns null if preparing the statement fails.
	 */
	public static PreparedStatement getVMCountQuery(Long siteID)
	{
		try{
			String siteIDwhereclause="";
			if(siteID != null && siteID != 0){
				siteIDwhereclause=" WHERE ManagedObject.SITEID="+siteID;
			}
			String query = "select count(*) from VMProperties join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+ siteIDwhereclause+";";
			return NmsUtil.relapi.getPreparedStatement(query);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same site rule as getVMCountQuery, applied to hosts.
	 */
	public static PreparedStatement getVHostsCountQuery(Long siteID){
		try{
			String siteIDwhereclause="";
			if(siteID != null && siteID != 0){
				siteIDwhereclause=" WHERE ManagedObject.SITEID="+siteID;
			}
			String query = "select count(*) from VHostProps join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+ siteIDwhereclause+";";
			return NmsUtil.relapi.getPreparedStatement(query);
		}catch(Exception e){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting VM count query : ",e);
		}
		return null;
	}
	/**
	 * The LEFT JOINs keep the VIEntityMOMap row even when no ManagedObject or OpManagerObject
	 * matches, so NAME and CATEGORY may come back null. The moid is concatenated into the text.
	 */
	public static PreparedStatement getCategoryForVMOIDQuery(Long moid){
		try{
			String query = "Select VIEntityMOMap.ENTITY_ID, ManagedObject.NAME, OpManagerObject.CATEGORY from VIEntityMOMap LEFT JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID "+
				"LEFT JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME where VIEntityMOMap.MO_ID = "+moid;
			return NmsUtil.relapi.getPreparedStatement(query);
		}catch(Exception e){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting VM count query : ",e);
		}
		return null;
	}

	/**
	 * Registers the query on the first call and reuses the id afterwards. The host's VM rows are
	 * indexed by IPSLADBUtil.formIndexMap.
	 */
	public static Map getVMPropsForHost(Long hostId)
	{
		if(prepStmtForVMGet == -1)
		{
			String qry = "select VM_ID,VM_NAME, MO_ID FROM VMProperties join VIEntityMOMap on VM_ID = ENTITY_ID where VHOST_ID=?";
			prepStmtForVMGet = NmsUtil.relapi.getPreparedStatementID(qry);
		}
		List criteria = new ArrayList(2);
		criteria.add(hostId);
		Map indexMap = IPSLADBUtil.formIndexMap(prepStmtForVMGet,criteria);
		return indexMap;
	}

	/**
	 * The id is concatenated into the SQL, and the entry is read back by its string form: vmId 42
	 * is looked up as "42". An unknown id returns null. The row also carries the owning host's
	 * managed object name as HOST_MO_NAME.
	 */
	public static Map getVMProps(Long vmId)
	{
		String qry = "select VM_ID,VM_NAME,VHostProps.VHOST_ID,VHOST_NAME,VENDOR_NAME,NAME AS \"HOST_MO_NAME\" FROM VMProperties join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID join VIEntityMOMap on VHostProps.VHOST_ID = VIEntityMOMap.ENTITY_ID join ManagedObject on ManagedObject.MOID = VIEntityMOMap.MO_ID WHERE VM_ID="+vmId;
		Map indexMap = IPSLADBUtil.formIndexMap(qry);
		Map vmProps = (Map)indexMap.get(vmId+"");
		return vmProps;
	}
	
	/**
	 * Appends a name filter to the query from VMMonitorQueryGenerator, whose text has to alias
	 * ManagedObject as mo. Returns Collections.EMPTY_MAP when nothing matches, the first row
	 * otherwise, and null if an exception is thrown.
	 */
	public static Map getVMProps(String moName){
		Map toReturn = null;
		PreparedStatement ps = null;
		try {
			String qry  = VMMonitorQueryGenerator.getInstance().qryForAllVMDetails();
			qry = qry + " WHERE mo.NAME=?";
			ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setString(1,moName);
			List devList = VMMonitorDBUtil.executeQueryAsPreparedStatement(ps);
			if(devList.isEmpty()) {return Collections.EMPTY_MAP; }
			toReturn = (Map) devList.get(0);
		} catch (Exception ex) { ex.printStackTrace();}
		return toReturn;
	}

	   /**
	    * Turns each row into a map from column alias to value and leaves out null columns, so a
	    * missing key means SQL NULL. On failure it logs without the exception and returns the rows
	    * read so far. It closes the result set; the statement stays the caller's to close.
	    */
	   public static List executeQueryAsPreparedStatement(PreparedStatement ps)
	    {
	        List resultList = new ArrayList();
	        ResultSet rs = null;
	        try
	        {
	            rs = ps.executeQuery();
	            ResultSetMetaData metaData = rs.getMetaData();
	            int columnCount = metaData.getColumnCount();
	            while (rs.next())
	            {
	                HashMap colVsVal = new HashMap();
	                for (int i = 1; i <= columnCount; i++)
	                {
	                	// RelationalUtil.getAlias maps the raw column name to the key stored in
	                	// the row map.
	                	String columnName = RelationalUtil.getAlias(metaData.getColumnName(i));
	                	//Postgres values returned as PGobject are stored in their string form.
	                    Object value;
	                    if ((rs.getObject(i)) instanceof PGobject)
	                    {
	                        value =  ((PGobject) (rs.getObject(i))).toString();
	                    }
	                    else
	                    {
	                        value = rs.getObject(i);
	                    }
	                    if (value != null)
	                    {
	                        colVsVal.put(columnName, value);
	                    }
	                }
	                // With at least one column, every row is added, even one whose values were all
	                // null and whose map is therefore empty.
	                if (columnCount > 0)
	                {
	                    resultList.add(colVsVal);
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            OpManagerLogger.printErr(4, "VMMonitorDBUtil :: Error occured while executing old VI Specific Query ", null);
	        }
	        finally
	        {
	            try
	            {
	                if (rs != null)
	                {
	                    rs.close();
	                }
	            }
	            catch (Exception e)
	            {
	            }
	        }
	        return resultList;
	    }
	   
	/**
	 * Registers the host lookup on first use, indexes the result with IPSLADBUtil.formIndexMap and
	 * returns the entry stored under the id's string form.
	 */
	public static Map getVHostProps(Long hostId){
		if(prepStmtToGetHostName == -1){
			String qry = "SELECT VHOST_ID,VHOST_NAME,Node.DNSNAME AS VHOST_DNS_NAME FROM VHostProps JOIN VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON " +
			"Node.NAME=ManagedObject.NAME WHERE VHOST_ID=?";
			prepStmtToGetHostName = NmsUtil.relapi.getPreparedStatementID(qry);
		}
		List criteria = new ArrayList(2);
		criteria.add(hostId);
		Map indexMap = IPSLADBUtil.formIndexMap(prepStmtToGetHostName,criteria);
		Map hostProps= (Map)indexMap.get(hostId+"");
		return hostProps;
	}
	
	public static String getVHostName(Long hostId)
	{	
		Map indexMap = getVHostProps(hostId);
		Map hostProps= (Map)indexMap.get(hostId+"");
		String vhostEntityName =(String)hostProps.get("VHOST_NAME");
		return vhostEntityName;
	}

	public static String getVMName(Long vmId)
	{	
		Map indexMap = getVMProps(vmId);
		Map vmProps= (Map)indexMap.get(vmId+"");
		String vmEntityName =(String)vmProps.get("VM_NAME");
		return vmEntityName;
	}

	/**
	 * Lists one host's datastores with a MO_ID column. The join is on VHOST_ID = ENTITY_ID, so
	 * MO_ID belongs to the host's managed object, not the datastore's.
	 */
	public static Map getDatastoreIndexMap(Long hostId)
	{
		if(prepStmtForDatastoreGet == -1)
		{
			String qry = "select VDATASTORE_ID,DATASTORE_NAME, MO_ID FROM VDatastoreProps JOIN VIEntityMOMap ON VHOST_ID = ENTITY_ID where VHOST_ID=?";
			prepStmtForDatastoreGet = NmsUtil.relapi.getPreparedStatementID(qry);
		}
		List criteria = new ArrayList(2);
		criteria.add(hostId);
		Map indexMap = IPSLADBUtil.formIndexMap(prepStmtForDatastoreGet,criteria);
		return indexMap;
	}
    
    /**
     * Uses the statement registered in the static block. The wrapper is returned in finally on
     * every path, including the early return with the name. Returns null when no datastore has
     * that id or the lookup fails.
     */
    public static String getDataStoreName(Long dataStoreID)
    {
        PreparedStatementWrapper psWrapper = NmsUtil.relapi.fetchPreparedStatement(prepStmtToGetDSEntityName);
        PreparedStatement preparedStmt = (PreparedStatement)psWrapper.getPreparedStatement();
        ResultSet rs = null;
        try
        {
            preparedStmt.setLong(1,dataStoreID);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            // Only the first row is read.
            if(rs.next())
            {
                String dataStoreName = rs.getString("DATASTORE_NAME");
                return dataStoreName;
            }
        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting DataStore EntityName : "+dataStoreID,e);
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
                NmsUtil.relapi.returnPreparedStatement(psWrapper);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
	
	 /**
	  * Returns -1 for the connect status and 0 for missed polls when no host matches or the query
	  * fails. The values are read by column position from qryToGetHostWebServiceStatus and stored
	  * as Integer under the column names.
	  */
	 public static Map getVHostWebServiceStatus(String hostDNSName) 
		{
			
			Map resultMap = new HashMap();
			int connectStatus=-1;
			int spollMissedCount=0;
			
			PreparedStatementWrapper psWrapper = NmsUtil.relapi.fetchPreparedStatement(prepStmtToGetHostWebserviceStatus);
	        PreparedStatement preparedStmt = (PreparedStatement)psWrapper.getPreparedStatement();
	        ResultSet rs = null;
	        try
	        {
	            preparedStmt.setObject(1,hostDNSName);
	            rs = NmsUtil.relapi.executeQuery(preparedStmt);
	            // Only the first matching host row is read; the update time column is selected but
	            // not read here.
	            if(rs.next())
	            {
	                connectStatus = rs.getInt(2);
	                spollMissedCount = rs.getInt(3);
	                OpManagerLogger.printLog(4,"[vimonitor.exception] vistatuspollprovider. print connectStatus >> "+connectStatus);
	            }
	        }catch(Exception e){
	            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting vhost web service status : "+hostDNSName,e);
	        }
	        finally
	        {
	            try
	            {
	                if(rs != null)
	                {
	                    rs.close();
	                }
	                NmsUtil.relapi.returnPreparedStatement(psWrapper);
	            }catch(Exception e)
	            {
	               
	            }
	        }
	        
	        resultMap.put("WEBSERVICE_CONNECTSTATUS", connectStatus);
	        resultMap.put("SPOLLMISSED_COUNT", spollMissedCount);
	        return resultMap;
		}

	/**
	 * Both overloads delegate to MODBUtil. Code in this class reads their rows as maps keyed by
	 * column name, as the VHOST_VERSION and VCENTER_VERSION lookups do.
	 */
	public static List executeQuery(String query)
    {
		return MODBUtil.getInstance().executeVIQuery(query);
    }
	
	public static List executeQuery(PreparedStatement stmt){
		return MODBUtil.getInstance().executeVIQueryAsPreparedStmt(stmt);
	}
	
	/**
	 * Closes the result set before the statement. Either argument may be null, and any exception
	 * while closing is swallowed.
	 */
	public static void closeResultSetAndStatement(ResultSet rs, Statement stmt)
	{
		try
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * Builds a map from one column to another over all rows; when a key repeats, the later row's
	 * value wins. The SQL runs exactly as given, so any value inside it must already be escaped,
	 * for instance with escapeSpecialCharacters.
	 */
	public static Map executeQuery(String query, String keyColName, String valColName)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		Statement stmt=null;
		ResultSet rs =null;
		try
		{
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next())
			{
				String keyCol = rs.getString(keyColName);
				String valCol = rs.getString(valColName);
				resultMap.put(keyCol, valCol);
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on executing query : "+query,e);
		}
		finally
		{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, stmt);
		}
		
		return resultMap;
	}
	
	
	/**
	 * Works like executeQueryAsPreparedStatement but stores every value as a string, keys by the
	 * raw column name instead of its alias, and returns a Vector so rows keep result order. Null
	 * columns are left out of each row map.
	 */
	public static java.util.Vector executeOrderedQuery(String query)
	{
		Vector<Map<String, String>> resultVector = new Vector<Map<String, String>>(2);
		Statement stmt=null;
		ResultSet rs =null;
		try
		{
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			
				ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                
	                while (rs.next()){
	                    HashMap<String, String> colVsVal = new HashMap<String, String>();
	                    for (int i = 1 ; i <= columnCount; i++) 
	                    {
	                    	String columnName = metaData.getColumnName(i);
	                    	
	                    	//Postgres values returned as PGobject are stored in their string form.
	                        Object value;
	                        if ((rs.getObject(i)) instanceof PGobject)
	                        {
	                            value =  ((PGobject) (rs.getObject(i))).toString();
	                        }
	                        else
	                        {
	                            value = rs.getObject(i);
	                        }
	                    	if (value != null)
	                    		{
	                    			colVsVal.put(columnName, value.toString());
	                    		}
	                    }
	                    if (colVsVal != null && columnCount > 0)
	                    {
	                        resultVector.add(colVsVal);
	                    }
	                }
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on executing ordered query : "+query,e);
		}
		finally
		{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, stmt);
		}
		
		return resultVector;
	}
	
	/**
	 * Escapes special characters like "'" where it should not present in database.
	 */
	public static String escapeSpecialCharacters(String valueStr)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
		// becomes it''s. valueStr must not be null.
		valueStr = valueStr.replaceAll("'", "''");	
		return valueStr;
	}
	
	public static boolean isEmptyOrNull(String field)
	{
		// True for null, an empty or blank string, and the word null in any case after trimming,
		// so " NULL " counts as empty.
		if( (field == null) || (field.trim().equals("")) || (field.trim().equalsIgnoreCase("null")) )
        {
            return Boolean.TRUE;
        }
		return Boolean.FALSE;
	}
	
	public static String getCommaSeperatedString(java.util.List stringList)
	{
		return OpmCommonUtil.getCommaSeperatedString(stringList);
	}
	
	/**
	 * tableName is placed into the SQL as written. Returns null if preparing the statement fails.
	 */
	public static PreparedStatement getCountQuery(String tableName)
	{
		try{
			String query = "select count(*) from " + tableName;
			return NmsUtil.relapi.getPreparedStatement(query);
		}catch(Exception e){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting count query : ",e);
		}
			return null;
	}
	
	/**
	 * Maps the entity type to its VIEntityUtil.Entity, which supplies the table, id column and
	 * name column, then reads through DataAccess the name of the row whose id equals entID. Any
	 * type other than the three handled leaves entity null, so getTableName throws and the method
	 * logs and returns null. It also returns null when no row matches.
	 */
	public static String getEntityName( String entityType, String entID )
	{
		try {
			VIEntityUtil.Entity entity = null;
			String tableName = null;
			String entityID = null;
			String entityName = null;
			Row entityRow = null;
			
			if( entityType.equals("HostSystem") )
			{
				entity = VIEntityUtil.Entity.VHOST_PROPS;
			}
			else if( entityType.equals("Datastore"))
			{
				entity = VIEntityUtil.Entity.VDATA_PROPS;
			}
			else if ( entityType.equals("VirtualMachine") )
			{
				entity = VIEntityUtil.Entity.VM_PROPS;
			}
			
			// The assignments inside these constructor calls capture the table and column names
			// that the criteria and the final row lookup reuse.
			SelectQuery selQuery = new SelectQueryImpl(new Table(tableName=entity.getTableName()) );
			
			selQuery.addSelectColumn(new Column(tableName, entityID=entity.getEntityID()) );
            selQuery.addSelectColumn(new Column(tableName, entityName=entity.getEntityName() ) );
			
			selQuery.setCriteria( new Criteria(new Column(tableName, entityID), entID, 0) );
			
			entityRow = DataAccess.get(selQuery).getRow(tableName);
			
			if( entityRow == null ) return null;
			
            return (String)entityRow.get(entityName);
		} 
		catch (Exception ex) {
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting entityName : ",ex);
		}
		
		return null;
	}
	
	/**
	 * Does nothing if any name is empty. The VMProperties update runs first, then VIEntityMOMap,
	 * then the managed object's display name. If the first update throws, the later two steps are
	 * skipped. The pooled statement is returned in finally.
	 */
	public static void updateVMName( String hostName, String oldName, String newName )
    {
		if( isEmptyOrNull(hostName) || isEmptyOrNull(newName) || isEmptyOrNull(oldName) ) return;	
		
		// The VM is found by its old name on the given host; no match ends the call without
		// changes.
		Long vmID = VIEntityUtil.getVmIdForVM(oldName,hostName);
		
		if( vmID == null ) return;

        PreparedStatementWrapper ps = null;
        ps = NmsUtil.relapi.fetchPreparedStatement(prepStmtToUpdateVMName);
        
        try 
		{
            PreparedStatement preparedStmt = (PreparedStatement)ps.getPreparedStatement();
            preparedStmt.setString(1, newName );
            preparedStmt.setLong(2, vmID);
            NmsUtil.relapi.executeUpdate(preparedStmt);
			
			/* Update VIEntityMOMap Table */
			VMMonitorDBUtil.updateVIEntityMOMap(vmID,newName);
			
			/* Update the display name of the managed object mapped to the VM */
			VMMonitorDBUtil.checkAndUpdateMODisplayName(vmID,newName);
        } 
		catch (Exception ex) 
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on update/rename VMName - VMProperties : VMId:"+vmID,ex);
			return;
        }
        finally 
		{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }
    
    /* Renames the datastores matching the old name under the given host or vCenter */
	public static boolean updateDatastoreName( String oldDSName, String newDSName, String agtDNSName )
	{
		// A DNS name that VIEntityUtil reports as a vCenter matches datastores on any host under
		// it; otherwise the name is looked up as a host. Every datastore with the old name is
		// renamed in a single UPDATE. Returns false for empty names, no matching datastore, or a
		// failed update.
		String updtQry = null;
		if( isEmptyOrNull(oldDSName) || isEmptyOrNull(newDSName) )
			return false;
		
		List dsIdList = new ArrayList();
		Long agtId = null;
		String agtType ="HostSystem";
		if(VIEntityUtil.isVirtualCenter(agtDNSName))
		{
			agtId = VIEntityUtil.getVCenterIDFromDNSName(agtDNSName);
			agtType ="vCenter";
		}
		else
		{
			agtId = VIEntityUtil.getVHostIDFromDNSName( agtDNSName  );
		}
		dsIdList = getDatastoreIdForDatastore(oldDSName, agtId, agtType);
		
		if( dsIdList == null || dsIdList.size() < 1 ) return false;
			
		boolean updSuccess = Boolean.TRUE;
		
		/* Updating all the datatstore with new name*/
		String inCondition = "";
		// Joins the ids with commas for the IN list: ids 12 and 15 give "12,15", and the first id
		// gets no leading comma.
		for(int j=0;j < dsIdList.size(); j++ )
		{
			if( j != 0  )
			{
				inCondition += ",";
			}
			inCondition += (Long)dsIdList.get(j);
		}
		
		OpManagerLogger.printLog(1,"[vimonitor.exception] Updating Datastore name:"+oldDSName+" with new name: "+newDSName+" :: datastoreid updates : "+inCondition);
		
		PreparedStatement stmt=null;
		try {
            // The new name is bound as a parameter, while the ids, all Long values from the
            // lookup, are written directly into the IN list.
            updtQry = "UPDATE VDatastoreProps SET DATASTORE_NAME = ? WHERE VDATASTORE_ID IN (" + inCondition + ")";
            stmt = (PreparedStatement)NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(updtQry);
            stmt.setString(1, newDSName);
            stmt.execute();
		} 
		catch (Exception e)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Exception while updating datastore name:"+oldDSName+" with new name:"+newDSName,e);
			updSuccess = Boolean.FALSE;
			return updSuccess;
		}
        finally {
			VMMonitorDBUtil.closeResultSetAndStatement(null, stmt);
        }
		return updSuccess;
	}
	
	/* Updates the ENTITY_NAME in VIEntityMOMap for the given VM */
	public static void updateVIEntityMOMap( Long vmID, String newName )
    {
        // Skipped when vmID is null or the name is empty. Errors are logged here and not thrown,
        // so updateVMName goes on to the display-name step.
        if( (vmID == null) || isEmptyOrNull(newName) ) return;

        PreparedStatementWrapper ps = null;
        ps = NmsUtil.relapi.fetchPreparedStatement(prepStmtToUpdateVIMOMap);
        
        try 
		{
            PreparedStatement preparedStmt = (PreparedStatement)ps.getPreparedStatement();
            preparedStmt.setString(1, newName );
            preparedStmt.setLong(2, vmID);
            NmsUtil.relapi.executeUpdate(preparedStmt);
        } 
		catch (Exception ex) 
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on update/rename VMName - VIEntityMOMap : Entity_ID"+vmID,ex);
			return;
        }
        finally 
		{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }
	
	public static void checkAndUpdateMODisplayName(Long vmID, String newName)
	{
		// Finds the managed object mapped to the VM and passes its NAME to
		// VIEntityUtil.updateMODisplayName. With no mapping nothing changes.
		if(vmID == null || isEmptyOrNull(newName)) return;
		
		String query = "SELECT NAME FROM VIEntityMOMap JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID WHERE VIEntityMOMap.ENTITY_ID = ?";
		
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		try
		{
			preparedStmt = NmsUtil.relapi.getPreparedStatement(query);
			preparedStmt.setLong(1, vmID);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if(rs.next()){
				String moName = rs.getString("NAME");	
				VIEntityUtil.updateMODisplayName(moName, newName);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on updating MO DisplayName for Renamed VM - ManagedObject : VM_ID"+vmID,ex);
			return;
		}finally{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, preparedStmt);
		}
	}
	
	public static void updateVHostIDForVM( Long vmId, Long newHostID )
	{
		String updtQry = null;
		// Returns early for null or negative ids. Both Long values are concatenated into the
		// UPDATE.
		if( vmId == null || vmId < 0 || newHostID == null || newHostID < 0 ) return;
		
		updtQry = "UPDATE VMProperties SET VHOST_ID = " + newHostID +" WHERE VM_ID = " + vmId;
		Statement stmt=null;
		try {
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            stmt.execute(updtQry);
		} 
		catch(Exception e)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] Exception while updateing  New Host ID for VM with vmid:"+vmId,e);
			return;
		}
        finally {
        	VMMonitorDBUtil.closeResultSetAndStatement(null, stmt);
        }
	}
	
	/**
	 * The SQL comes from VMMonitorQueryGenerator and runs through executeQuery(String).
	 */
	public static List getPropsForEntityID(String entityType, String entityID){
		return VMMonitorDBUtil.executeQuery(VMMonitorQueryGenerator.getInstance().qryToGetPropsForEntityID(entityType, entityID));
	}
	
	/**
	 * Only "HostSystem" and "vCenter" can yield true. Hosts are counted by DNS name through the
	 * Node join, and vCenters pass when VIEntityUtil returns an id above zero. Any other type, or
	 * a failed lookup, gives false.
	 */
	public static boolean isDeviceExist(String dnsName,String entityType)
	{
		boolean status = Boolean.FALSE;
		String qry = null;
		if("HostSystem".equals(entityType))
		{
			qry = "select count(*) as \"DEVICE_COUNT\" from VHostProps join VIEntityMOMap on ENTITY_ID = VHOST_ID join ManagedObject ON MOID = MO_ID JOIN Node ON Node.NAME = ManagedObject.NAME where DNSNAME = ?";
		}
		
		if("vCenter".equals(entityType))
		{
			Long vcId = VIEntityUtil.getVCenterIDFromDNSName(dnsName);
			if(vcId != null && vcId > 0){status = Boolean.TRUE;}
		}
		
		if(qry != null)
		{
			ResultSet rs = null;
			PreparedStatement ps = null;
			try
			{
				ps = NmsUtil.relapi.getPreparedStatement(qry);
				ps.setString(1, dnsName);
				rs = NmsUtil.relapi.executeQuery(ps);
				if(rs != null && rs.next())
				{
					int deviceCount = rs.getInt(1);
					if(deviceCount > 0){status = Boolean.TRUE;}
				}
			}catch(Exception ex){
				OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while checking device existence for :"+dnsName,ex);
			}finally{
				VMMonitorDBUtil.closeResultSetAndStatement(rs, ps);
			}
		}
		
		return status;
	}
	
	public static String getVMQuery(String parentType){
		// parentType is escaped and put inside quotes. A null parentType is concatenated as the
		// text null, so the filter becomes TYPE='null'.
		return "SELECT MOID, DISPLAYNAME FROM VMProperties JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VMProperties.VM_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID WHERE VHOST_ID IN (SELECT vie.ENTITY_ID FROM VIEntity ve JOIN VIEntityMOMap vie ON ve.ENTITY_ID = vie.ENTITY_ID AND ENTITY_TYPE = 'HostSystem' JOIN ManagedObject mo1 ON MOID = MO_ID AND TYPE='"+(parentType == null ? null : escapeSpecialCharacters(parentType))+"')";
	}
	
	/**
	 * Keys are ENTITY_ID and values MO_ID, both Long. If an entity id repeats, the last row read
	 * wins. An error keeps the entries read so far.
	 */
	public static Map getEntityIdVsMOId(){
		Map moVsEntity = new HashMap();
		String query = "SELECT ENTITY_ID, MO_ID FROM VIEntityMOMap";
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(query);
			while(rs.next()){
				moVsEntity.put(rs.getLong("ENTITY_ID"),rs.getLong("MO_ID"));
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error on constructing EntityId Vs MoId",ex);
		}finally{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, null);
		}
		return moVsEntity;
	}

	/**
	 * Same host lookup as getDatastoreDetails, but returns only the datastore names as strings.
	 */
	public static List getDatastoreNames(long moID)
	{
		String qry = "SELECT  DATASTORE_NAME FROM VDatastoreProps JOIN ( SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject " +
                "ON ManagedObject.MOID=VIEntityMOMap.MO_ID AND ManagedObject.MOID="+moID+") AS vhostdetails ON VDatastoreProps.VHOST_ID=vhostdetails.VHOST_ID";
		List datastoreList = new ArrayList();
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.query(qry);
			while(rs.next()){
				datastoreList.add(rs.getString("DATASTORE_NAME"));
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on getting datastorenames for moid :"+moID,ex);
		}finally{
			VMMonitorDBUtil.closeResultSetAndStatement(rs, null);
		}
		
		return datastoreList;
	}


/**
 * Only "vCenter" and "HostSystem" pick a match column. Any other agent type, a null id or a null
 * name returns an empty list without querying. For a vCenter, VCENTER_ID in VHostProps lets the
 * subquery pick every host under it. agentId is concatenated; the name is bound.
 */
private static List getDatastoreIdForDatastore(String datastoreName, Long agentId, String agentType)
	{
		String qry =null; 
		String matchCol= null;
		List datastoreList = new ArrayList();
		if("vCenter".equals(agentType)){matchCol="VCENTER_ID";}
		else if("HostSystem".equals(agentType)){matchCol="VHOST_ID";}
		if(matchCol != null && agentId != null && datastoreName != null)
		{
			qry ="SELECT VDATASTORE_ID FROM VDatastoreProps JOIN (SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE "+matchCol+" = "+agentId+
			") AS vHostDetails ON VDatastoreProps.VHOST_ID=vHostDetails.VHOST_ID WHERE DATASTORE_NAME=?";
			ResultSet rs = null;
			PreparedStatement ps = null;
			try
			{
				ps = NmsUtil.relapi.getPreparedStatement(qry);
				ps.setString(1, datastoreName);
				rs = NmsUtil.relapi.executeQuery(ps);
				while(rs.next()){
					datastoreList.add(rs.getLong("VDATASTORE_ID"));
				}
			}catch(Exception ex){
				OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on getting datastorenames for "+agentType+" with entityid :"+agentId,ex);
			}finally{
				VMMonitorDBUtil.closeResultSetAndStatement(rs, ps);
			}
		}
		return datastoreList;
	}
	
    /**
     * The same string is bound to both placeholders, so it matches either the DNS name or the IP
     * address. Returns an empty list on failure.
     */
    public static List getVHostManagerDetails(String dnsOrIp){
        String query = "select mo.NAME, vcp.MOID, vcp.VCENTER_ID from ManagedObject mo join TopoObject topo on topo.name = mo.NAME join Node node on node.name = topo.name join VCenterProps vcp on vcp.MOID = mo.MOID where " +
                "DNSNAME = ? or IPADDRESS = ?";
        try{
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, dnsOrIp);
            ps.setString(2, dnsOrIp);
            return VMMonitorDBUtil.executeQuery(ps);
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on getting vhost manager details for :"+dnsOrIp,ex);
        }
        return new ArrayList();
    }
		
	/**
	 * Appends a name filter to qryToGetVirtualMachineInfoDetails. The no-argument overload below
	 * runs the base query for every VM.
	 */
	public static List getVirtualMachineInfoDetails(String moName)
	{
		String query = qryToGetVirtualMachineInfoDetails+" WHERE mo.NAME =?";
		try{
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, moName);
			return VMMonitorDBUtil.executeQuery(ps);
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on getting virtual machine details for :"+moName,ex);
		}
		return new ArrayList();
	}

	public static List getVirtualMachineInfoDetails()
	{
		return MODBUtil.getInstance().executeQuery(qryToGetVirtualMachineInfoDetails);
	}

	/**
	 * hostID is concatenated into the query. Returns the MOID rows for that host's managed object.
	 */
	public static List getMOIDByHostID(Long hostID)
	{
		String query = "SELECT MOID FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID=vi.ENTITY_ID WHERE VHOST_ID="+hostID;
		return MODBUtil.getInstance().executeQuery(query);
	}
	/**
	 * Reads the entity type mapped to the managed object first, then picks a query that returns
	 * the related tree as rows with ENTITY_ID, ENTITY_TYPE and PARENT_ID. A host yields its
	 * vCenter, itself, its VMs and its datastores. A VM yields its vCenter, its host, itself and
	 * the datastores mapped to it. No entity type means the name may be a vCenter, which is
	 * checked by count. Each of the three queries has four placeholders, all bound to moName.
	 */
	public static List getVirtualDeviceDetails(String moName) throws SQLException
	{
		ResultSet rs = null;
		String entityType="";
		PreparedStatement stmt = null;
		try
		{
			String qry = "SELECT ENTITY_TYPE FROM VIEntity vi JOIN VIEntityMOMap vie ON vi.ENTITY_ID = vie.ENTITY_ID JOIN ManagedObject mo ON mo.MOID=vie.MO_ID WHERE mo.NAME=?";
			stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
			stmt.setString(1,moName);
			rs = stmt.executeQuery();
			// Only the first row's type is used. With no row entityType stays empty, which leads
			// to the vCenter check below.
			if(rs.next())
			{
				entityType = rs.getString(1);		
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "[vimonitor exception] Error while getting the entity type", ex);
		}finally{
			// Closing here can throw SQLException, which the method declares.
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
		}
		String query = "";
		if(entityType.equals("HostSystem"))
		{
			// Datastore rows have no managed object. They carry null NAME and STATUS, the literal
			// '-1' in the MOID column, and the host id as PARENT_ID.
			query  = "SELECT VCENTER_ID AS ENTITY_ID, mo.NAME as NAME , mo.DISPLAYNAME as \"displayName\", mo.TYPE as TYPE, mo.MOID as \"moID\",  'vCenter' as ENTITY_TYPE ,null as PARENT_ID, mo.STATUS as STATUS FROM VCenterProps vc Join ManagedObject mo on vc.MOID=mo.MOID  where VCENTER_ID IN " +
					"(SELECT VCENTER_ID FROM VHostProps WHERE VHOST_ID in (SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME=? )) " +
					"UNION ALL " +
					"SELECT vie.ENTITY_ID AS ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,mo.MOID as \"moID\", ENTITY_TYPE,vC.VCENTER_ID as PARENT_ID,mo.STATUS as STATUS FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vie.ENTITY_ID " +
					"LEFT JOIN VCenterProps vc ON vc.VCENTER_ID = vh.VCENTER_ID WHERE vie.MO_ID in(SELECT MOID FROM ManagedObject WHERE NAME=?) and ENTITY_TYPE='HostSystem' " +
					"UNION ALL " +
					"SELECT vie.ENTITY_ID AS ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,MOID,ENTITY_TYPE,vm.VHOST_ID as PARENT_ID, mo.STATUS as STATUS FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID " +
					" JOIN VMProperties vm ON vm.VM_ID = vie.ENTITY_ID WHERE vm.VHOST_ID in(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME=?) and ENTITY_TYPE='VirtualMachine' UNION ALL " +
					"SELECT VDATASTORE_ID AS ENTITY_ID,null as NAME,DATASTORE_NAME as \"displayName\",'Datastore' as TYPE,'-1' as MOID ,'Datastore' as ENTITY_TYPE,vd.VHOST_ID as PARENT_ID, null as STATUS FROM VDatastoreProps vd JOIN VHostProps vh ON vd.VHost_ID = vh.VHOST_ID  WHERE vd.VHOST_ID in(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME=?) ";
		}
		else if(entityType.equals("VirtualMachine")){
			query = "SELECT VCENTER_ID AS ENTITY_ID, mo.NAME as NAME , mo.DISPLAYNAME as \"displayName\", mo.TYPE as TYPE, mo.MOID as \"moID\",  'vCenter' as ENTITY_TYPE,null as PARENT_ID, mo.STATUS FROM VCenterProps vc Join ManagedObject mo on vc.MOID=mo.MOID  where VCENTER_ID IN " +
                    "(SELECT VCENTER_ID FROM VHostProps WHERE VHOST_ID in (SELECT vm.VHOST_ID FROM VMProperties vm JOIN VHostProps vh ON  vm.VHOST_ID=vh.VHOST_ID JOIN VIEntityMOMap vie ON vie.ENTITY_ID=vm.VM_ID JOIN ManagedObject mo ON mo.MOID=vie.MO_ID WHERE mo.NAME=?)) UNION ALL " +
                    "SELECT vie.ENTITY_ID AS ENTITY_ID,NAME as NAME,DISPLAYNAME as \"displayName\",TYPE,mo.MOID as \"moID\",ENTITY_TYPE,vC.VCENTER_ID as PARENT_ID, mo.STATUS as STATUS FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vie.ENTITY_ID LEFT JOIN VCenterProps vc ON vc.VCENTER_ID = vh.VCENTER_ID WHERE " +
                    "vie.MO_ID in(SELECT MOID FROM ManagedObject WHERE NAME in (SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID and ENTITY_TYPE='HostSystem' JOIN VHostProps vh ON vh.VHOST_ID = vi.ENTITY_ID " +
                    "LEFT JOIN VCenterProps vc ON vc.VCENTER_ID=vh.VCENTER_ID WHERE mo.NAME in (SELECT NAME FROM ManagedObject WHERE MOID in (SELECT MO_ID FROM VIEntityMOMap WHERE ENTITY_ID in(SELECT vm.VHOST_ID FROM VMProperties vm JOIN VHostProps vh ON  " +
                    "vm.VHOST_ID=vh.VHOST_ID JOIN VIEntityMOMap vie ON vie.ENTITY_ID=vm.VM_ID JOIN ManagedObject mo ON mo.MOID=vie.MO_ID WHERE mo.NAME=?))))) and ENTITY_TYPE='HostSystem' UNION ALL " +
                    "SELECT vie.ENTITY_ID AS ENTITY_ID,mo.NAME as NAME,DISPLAYNAME as \"displayName\", TYPE, MOID as \"moID\",ENTITY_TYPE,vm.VHOST_ID as PARENT_ID, mo.STATUS as STATUS FROM VMProperties vm JOIN VIEntityMOMap vie ON vm.VM_ID=vie.ENTITY_ID JOIN VIEntity vi ON vi.ENTITY_ID = vie.ENTITY_ID " +
                    "JOIN ManagedObject mo ON mo.MOID=vie.MO_ID WHERE mo.NAME=? UNION ALL " +
                    "SELECT VDATASTORE_ID AS ENTITY_ID, null as NAME, DATASTORE_NAME as \"displayName\",'Datastore' as TYPE, null as \"moID\",'Datastore' as ENTITY_TYPE,VHOST_ID as PARENT_ID, null as STATUS FROM VDatastoreProps WHERE VDATASTORE_ID in(select VDATASTORE_ID from VMDatastoreMap vmd JOIN VMProperties vm ON vmd.VM_ID=vm.VM_ID JOIN VIEntityMOMap vie ON vm.VM_ID=vie.ENTITY_ID JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE mo.NAME=?)";

		}
		else if(entityType.equals("")){
			// An empty entity type means the name has no virtual entity mapping. Counting
			// VCenterProps rows for that name decides whether to build the vCenter tree.
			String vCenterQuery  = "SELECT count(*) FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=?";
			ResultSet resSet = null;
			PreparedStatement ps = null;
			try {
				ps = ConnectionPool.getInstance().getPreparedStatement(vCenterQuery);
				ps.setString(1, moName);
				resSet = ps.executeQuery();
				if ( resSet.next() )
				{
					int count = resSet.getInt(1);
					// count>=1 means at least one vCenter row maps to a managed object with this
					// name.
					if(count>=1){
						query = "SELECT vc.VCENTER_ID as ENTITY_ID, NAME, DISPLAYNAME as \"displayName\", TYPE, mo.MOID as \"moID\", 'vCenter' as ENTITY_TYPE, null as PARENT_ID, mo.STATUS as STATUS FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=? " +
								"Union All " +
								"SELECT vie.ENTITY_ID as ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,mo.MOID as \"moID\",ENTITY_TYPE,vC.VCENTER_ID as PARENT_ID, mo.STATUS as STATUS FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vie.ENTITY_ID LEFT JOIN VCenterProps vc ON vc.VCENTER_ID = vh.VCENTER_ID WHERE " +
								"vie.MO_ID in(SELECT MOID FROM ManagedObject WHERE NAME in (SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID " +
								"WHERE mo.NAME=?))) and ENTITY_TYPE='HostSystem' " +
								"Union All " +
								"SELECT vie.ENTITY_ID as ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,MOID as \"moID\",ENTITY_TYPE,vm.VHOST_ID as PARENT_ID, mo.STATUS as STATUS FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID  JOIN VMProperties vm ON vm.VM_ID = vie.ENTITY_ID WHERE vm.VHOST_ID in(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME in (SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap " +
								"vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=?))) and ENTITY_TYPE='VirtualMachine' " +
								"Union All " +
								"SELECT VDATASTORE_ID as ENTITY_ID,null as NAME,DATASTORE_NAME as \"displayName\",'Datastore' as TYPE,'-1' as \"moID\" ,'Datastore' as ENTITY_TYPE,vd.VHOST_ID as PARENT_ID, null as STATUS FROM VDatastoreProps vd JOIN VHostProps vh ON vd.VHost_ID = vh.VHOST_ID  WHERE vd.VHOST_ID in" +
								"(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME in(SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID " +
								"in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=?)))";
					}
				}
			}catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor exception] Error while executing the query", ex);
			}finally{
				if(resSet!=null) resSet.close();
				if(ps!=null) ps.close();
			}
		}
		// Reached with an empty query when the type is none of the handled ones or the name is not
		// a vCenter.
		if(query.equals("")){
			OpManagerLogger.printLog(1, "[vimonitor exception] Error while executing the API call for Virtual device list :: Query String is empty");
			return new ArrayList();
		}

		PreparedStatement stmt1 = null;
		try
		{
			// All four placeholders take moName, in query order.
			stmt1 = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt1.setString(1,moName);
			stmt1.setString(2,moName);
			stmt1.setString(3,moName);
			stmt1.setString(4,moName);

		}catch(Exception e){
			e.printStackTrace();
		}
		return IPSLADBUtil.executeQueryAsPreparedStmt(stmt1);

	}
	
	/**
	 * Each of these three runs its public base query unfiltered through MODBUtil.
	 */
	public static List getHostDetails(){
		return MODBUtil.getInstance().executeQuery(qryToGetHostDetails);
	}
	
	public static List getAllVirtualMachineDetails(){
		return MODBUtil.getInstance().executeQuery(qryToGetAllVirtualMachineDetails);
	}
	
	public static List getAllDatastoreDetails(){
		return MODBUtil.getInstance().executeQuery(qryToGetAllDatastoreDetails);
	}
	
	/**
	 * Builds the same vCenter tree as the vCenter branch of getVirtualDeviceDetails, but without
	 * the STATUS column. All four placeholders take the vCenter's managed object name. Returns an
	 * empty list on failure.
	 */
	public static List getAssociatedVirtualDeviceByVCenter(String moName){
		PreparedStatement stmt = null;
		try
		{
			String query = "SELECT vc.VCENTER_ID as ENTITY_ID, NAME, DISPLAYNAME as \"displayName\", TYPE, mo.MOID as \"moID\", 'vCenter' as ENTITY_TYPE, null as PARENT_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=? " +
							"Union All " +
							"SELECT vie.ENTITY_ID as ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,mo.MOID as \"moID\",ENTITY_TYPE,vC.VCENTER_ID as PARENT_ID FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vie.ENTITY_ID LEFT JOIN VCenterProps vc ON vc.VCENTER_ID = vh.VCENTER_ID WHERE " +
							"vie.MO_ID in(SELECT MOID FROM ManagedObject WHERE NAME in (SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID " +
							"WHERE mo.NAME=?))) and ENTITY_TYPE='HostSystem' " +
							"Union All " +
							"SELECT vie.ENTITY_ID as ENTITY_ID,NAME,DISPLAYNAME as \"displayName\",TYPE,MOID as \"moID\",ENTITY_TYPE,vm.VHOST_ID as PARENT_ID FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID  JOIN VMProperties vm ON vm.VM_ID = vie.ENTITY_ID WHERE vm.VHOST_ID in(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME in (SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=?))) and ENTITY_TYPE='VirtualMachine' " +
							"Union All " +
							"SELECT VDATASTORE_ID as ENTITY_ID,null as NAME,DATASTORE_NAME as \"displayName\",'Datastore' as TYPE,'-1' as \"moID\" ,'Datastore' as ENTITY_TYPE,vd.VHOST_ID as PARENT_ID FROM VDatastoreProps vd JOIN VHostProps vh ON vd.VHost_ID = vh.VHOST_ID  WHERE vd.VHOST_ID in(SELECT vie.ENTITY_ID FROM VIEntityMOMap vie " +
							"JOIN ManagedObject mo ON vie.MO_ID=mo.MOID WHERE NAME in(SELECT mo.NAME FROM ManagedObject mo JOIN VIEntityMOMap vie ON vie.MO_ID=mo.MOID JOIN VHostProps vh ON vh.VHOST_id=vie.ENTITY_ID WHERE vh.VCENTER_ID in(SELECT VCENTER_ID FROM VCenterProps vc JOIN ManagedObject mo ON vc.MOID=mo.MOID WHERE mo.NAME=?)))";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1,moName);
			stmt.setString(2,moName);
			stmt.setString(3,moName);
			stmt.setString(4,moName);
			return IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
		}catch(Exception e){
			e.printStackTrace();
		}
		return new ArrayList();
	}    
	
	/**
	 * True only when exactly one virtual entity is mapped to the name; zero or several mappings
	 * give false.
	 */
	public static boolean isVirtualDeviceWithMO(String moName) throws SQLException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean isVirtualDevice =false;
		try
		{
			String query = "SELECT count(*) FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID=vie.MO_ID JOIN VIEntity vi ON vi.ENTITY_ID=vie.ENTITY_ID WHERE mo.NAME=?";
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, moName);
			rs = NmsUtil.relapi.executeQuery(ps);
			if(rs.next())
			{
				int count= rs.getInt(1);
				if(count==1){
					isVirtualDevice=Boolean.TRUE;
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while checking isVirtualDevice for the device:"+moName, ex);		
		}finally{
			if(rs!=null) rs.close();
			if(ps!=null) ps.close();
		}
		return isVirtualDevice;
	}
	
	
	/**
	 * Returns the datastores linked to the named VM through VMDatastoreMap, with their host id and
	 * UUID. Returns an empty list on failure.
	 */
	public static List getDatastoreDetailsByVMName(String moName) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{

			String qryToGetDatastoreByVMs = "SELECT VDATASTORE_ID,VHOST_ID,DATASTORE_NAME,DATASTORE_UUID FROM VDatastoreProps " +
						"WHERE VDATASTORE_ID in(select VDATASTORE_ID from VMDatastoreMap vmd JOIN VMProperties vm ON vmd.VM_ID=vm.VM_ID JOIN VIEntityMOMap vie ON vm.VM_ID=vie.ENTITY_ID JOIN ManagedObject mo ON vie.MO_ID=mo.MOID ";
			qryToGetDatastoreByVMs += "WHERE mo.NAME=?)";
			stmt = ConnectionPool.getInstance().getPreparedStatement(qryToGetDatastoreByVMs);
			stmt.setString(1,moName);
			return IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return new ArrayList();	
	}


		/**
		 * Reads every matching row and keeps the last IPADDRESS, so with several Node rows for one
		 * DNS name the result depends on row order. Returns an empty string when none match.
		 */
		public static String getIPAddress(String dnsName) throws SQLException
	{
		String ipAddress="";
		String query="";
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			query = "SELECT IPADDRESS FROM TopoObject tobj JOIN Node no ON tobj.NAME = no.NAME WHERE DNSNAME =?";
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, dnsName);
			rs = NmsUtil.relapi.executeQuery(ps);
			while(rs.next())
			{
				ipAddress = rs.getString(1);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while executing the query : "+query, ex);		
		}finally{
			if(rs!=null) rs.close();
			if(ps!=null) ps.close();
		}
		return ipAddress;

	}

	 /**
	  * Skipped while the system property isDataPrePopulationStart is "true" and whenever
	  * VirtualizationUtil.vmcomprop already has entries. Otherwise, for each of VirtualMachine,
	  * HostSystem and Datastore, it encrypts the type name with the module key for
	  * TOPOLOGY_COMMUNITY, inserts the pair into VMEARKEYS and stores the same pair in vmcomprop.
	  * A failure part way leaves the earlier rows inserted and cached.
	  */
	 public static void setVMCommunity()
     {
       	if("true".equals(System.getProperty("isDataPrePopulationStart")))
       	{
       		return;
       	}
       	if(VirtualizationUtil.vmcomprop.isEmpty())
       	{
			ArrayList<String> vmcom = new ArrayList<String>(Arrays.asList("VirtualMachine","HostSystem","Datastore"));
			ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
			String vminquery = "INSERT INTO VMEARKEYS (NAME,AUTHKEY) VALUES (?,?);";
			PreparedStatement invmsmt = null;		
			try {
				String key = itomSecUtil.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
				invmsmt = (PreparedStatement)NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(vminquery);
				OpManagerLogger.printLog(1, "Going to insert values into VMEARKeys.");
				for(String vm:vmcom){
					// The encrypted value is computed once and used for both the table row and the
					// property, so the two always hold the same value.
					String encomm = itomSecUtil.encryptWithKey(key, vm);
					invmsmt.setString(1, vm);
					invmsmt.setString(2,encomm);
					invmsmt.executeUpdate();
					OpManagerLogger.printLog(1, vm+" is inserted into VMEARKeys.");
					VirtualizationUtil.vmcomprop.setProperty(vm, encomm);
					OpManagerLogger.printLog(1, vm+" is inserted into VMCommunity Properties.");
				}
			}catch(Exception e){
				e.printStackTrace();
				
			} finally{
	        	try{
	        		if(invmsmt != null){invmsmt.close();}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
		}
	   }
	 
	 /**
	  * Loads vmcomprop from VMEARKEYS when the properties are empty and pre-population is not
	  * running. Rows are copied as stored, with no decryption.
	  */
	 public static void setVMCommunityProp()
	 {
         if ("true".equals(System.getProperty("isDataPrePopulationStart")))
         {
             return;
         }
         if (VirtualizationUtil.vmcomprop.isEmpty())
         {
             String vmselquery = "SELECT NAME,AUTHKEY FROM VMEARKEYS;";

             PreparedStatement selvmsmt = null;
             boolean hasRows = false;
             ResultSet rs = null;
             try
             {
                 selvmsmt = (PreparedStatement) NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(vmselquery);
                 OpManagerLogger.printLog(1, "Going to insert values into VMCommunity Properties.");
                 rs = selvmsmt.executeQuery();
                 while (rs.next())
                 {
                     String name = rs.getString(1);
                     String key = rs.getString(2);
                     VirtualizationUtil.vmcomprop.setProperty(name, key);
                     hasRows = true;
                     OpManagerLogger.printLog(1, name + " is inserted into VMCommunity Properties.");
                 }
                 // hasRows stays false only when the select returned nothing. vmcomprop is then
                 // still empty, so setVMCommunity passes its own emptiness check and creates and
                 // caches the entries.
                 if (!hasRows)
                 {
                     OpManagerLogger.printLog(1, "VMEARKeys table is empty ::: Going to insert values into VMEARKeys from setVMCommunityProp().");
                     setVMCommunity();
                     OpManagerLogger.printLog(1, "VMEARKeys table was empty ::: Now inserted values into VMEARKeys from setVMCommunityProp().");
                 }
             }
             catch (Exception e)
             {
                 e.printStackTrace();
             }
             finally
             {
                 try
                 {
                     if (rs != null)
                     { rs.close(); }
                     if (selvmsmt != null)
                     { selvmsmt.close(); }
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                 }
             }
         }

     }
	 }
