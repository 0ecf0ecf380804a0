/*
 * Polls virtualization hosts and their virtual machines over WMI and stores the readings as
 * statistics rows. collectDataUsingWMI walks each entity of the VIPollEntityInfo and resolves its
 * host, MOID and credentials. It builds zero-filled stat records from the database, then, for each
 * configured collect name, reads a WMIPolledData row and fetches WMI rows; storeData and
 * updateDatabase fill the records from those rows. Records left with addToDB "true" are written by
 * the addToDB overloads, which also run checkAgainstThresholds. The static lastValuesTable keeps
 * counter readings between polls, and the static pdToStats maps stat keys to polled data names.
 */
package com.calvodex.opmanager.vservers.poll.hyperv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntityInfo;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Each instance carries one VIPollEntityInfo and does the whole poll on whatever thread calls run;
 * the static maps below are shared by every instance.
 */
public class VIWMIDataCollector implements Runnable {
	
	private WMIDataFetcherInterface df;
	public ExpressionEvaluator  ee = new ExpressionEvaluator();
	/**
	 * Replaced by the constructor argument, so this default object is only seen if the constructor
	 * is bypassed.
	 */
	private VIPollEntityInfo entityInfo = new VIPollEntityInfo();
	/**
	 * Maps polled data names to PolledData objects; checkAgainstThresholds expects an entry for
	 * every name that pdToStats yields.
	 */
	private Properties pdThreshList = new Properties();
	/**
	 * Stat key (prefixed HOST_ or VM_) to polled data name, filled once by the static block and
	 * read by checkAgainstThresholds.
	 */
	private static Properties pdToStats = new Properties();
	/**
	 * MOID string to a Hashtable of instance+variable keys and the raw value seen on the previous
	 * poll, used by storeData to turn summation counters into deltas.
	 */
	private static Hashtable lastValuesTable = new Hashtable();
	/**
	 * Host name to a map holding VHOST_ID and VHOST_DNS_NAME; consulted before
	 * VIEntityUtil.getVHostPropsFromMOName.
	 */
	private static Map hostInfo = new HashMap();
	/**
	 * When true, a WMIClass namespace of root\virtualization is rewritten to
	 * root\virtualization\v2 before fetching.
	 */
	private boolean isV2;
	
	static{
		try{
			// Any load failure is swallowed and leaves pdToStats empty, in which case
			// checkAgainstThresholds finds no polled data name and checks nothing.
			pdToStats.load(new FileInputStream(FileConstants.CONF_DIR + "HyperV_GraphToStats.properties"));
		}catch(Exception e){}
	}
	
	/**
	 * The threshold map is kept by reference, not copied, so later changes by the caller are seen
	 * here.
	 */
	public VIWMIDataCollector(VIPollEntityInfo entityInfo, Properties pdThresholdList, boolean isV2) {
		df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
		this.entityInfo = entityInfo;
		this.pdThreshList = pdThresholdList;
		this.isV2 = isV2;
	}
	

	public void run(){
		collectDataUsingWMI();
	}
	
	/**
	 * Processes entities one after another; for each one it gathers collect names, fetches WMI
	 * data per name into in-memory records, and only after all names are done writes the records,
	 * so every row of one entity shares the collection times set when the records were built.
	 */
	public void collectDataUsingWMI(){
		try{
			Long vHostID = null;
			String hostDnsName = null;
			List entityNames = entityInfo.getAllEntityNames();
			int pollInterval = entityInfo.getPollInterval();
			HyperVLogger.printLog(4, "entityNames = "+entityNames);
			HyperVLogger.printLog(4, "in collectdataUsingWMI : pollInterval = "+pollInterval);
			Iterator itt = entityNames.iterator();
			while(itt.hasNext()){
				String entName = (String) itt.next();
				String type = (String)entityInfo.getEntityTypeInfo().get(entName);
				String hostName =(String)entityInfo.getEntityHostNameInfo().get(entName);
				HyperVLogger.printLog(4, "type = "+type+" for entity = "+entName+" and hostname = "+hostName);
				// A VM with no recorded host name gets one from getVHostName, which returns ""
				// when no row matches, and "" then normally yields no host details.
				if(type.equals("VirtualMachine") && (hostName == null || hostName.equals(""))){
					hostName = getVHostName(entName);
				}
				// hostInfo is checked first; on a miss the details come from VIEntityUtil, and the
				// result is not put back into hostInfo.
				Map hostDetails = (Map)hostInfo.get(hostName);
				if(hostDetails == null){
				hostDetails = VIEntityUtil.getVHostPropsFromMOName(hostName);
				}
				if(hostDetails != null){
					vHostID = (Long)hostDetails.get("VHOST_ID");
					hostDnsName = (String)hostDetails.get("VHOST_DNS_NAME");
					// An entity with a blank name takes the host DNS name, so host entities can be
					// listed without a name.
					if(entName == null || entName.trim().equals("")){
                        entName = (String)hostDetails.get("VHOST_DNS_NAME");
					}
				}
				else{
					// Without host details the raw host name is used as the WMI target.
					hostDnsName = hostName;
				}
				// Entities without a host ID are skipped entirely; nothing is fetched or stored
				// for them.
				if(vHostID == null){
					HyperVLogger.printLog(4, "Unable to get host id for the host = "+hostName);
					continue;
				}
				// Configuration and performance properties for the entity type are merged into one
				// list of collect names, either list may be absent.
				List propList = (List)entityInfo.getEntityPropsByType().get(type);
				List perfPropList = (List)entityInfo.getPerfPropsByType().get(type);
				List oidList = new ArrayList();
				List newoidList = new ArrayList();
				if(propList != null){
				   oidList.addAll(propList);
				}
				if(perfPropList != null){
				   oidList.addAll(perfPropList);
				}
				HyperVLogger.printLog(4, "oidList = "+oidList);
				Iterator it = oidList.iterator();
				while(it.hasNext()){
					String oid = (String)it.next();
					// Names are given the type prefix when missing, e.g. "cpu.usage.average" on a
					// HostSystem becomes "vhost.cpu.usage.average", matching the COLLECTDATANAME
					// values and the updateDatabase branches.
					if( type.equals("HostSystem") && !oid.startsWith("vhost.")){
						oid = "vhost."+oid;
					}
					else if(type.equals("VirtualMachine") &&!oid.startsWith("vm.")){
						oid = "vm."+oid;
					}
					newoidList.add(oid);
				}
				// The VM power-state collection is added for hosts only on a 300-second poll
				// interval, so VM power state is refreshed once per host at that rate.
				if(type.equals("HostSystem") && pollInterval == 300){   //No I18N
					HyperVLogger.printLog(4, "Going to add powerstate for host = "+hostName);
					String oid = "vm.runtime.powerState";   //No I18N
					newoidList.add(oid);
				}
				HyperVLogger.printLog(4, "newoidList = "+newoidList);
				// For a VM the host's MOID is used instead, so credentials and the lastValuesTable
				// key both come from the host.
				long moid = getMOID(entName);
				if(type.equals("VirtualMachine")){
					moid = getMOID(hostDnsName);
				}
				String userName = "";   //No I18N
				String password = "";   //No I18N
				Properties prop = new Properties();
				// An HRDetails row for the host supplies credentials; otherwise the
				// WMICredentialMap and CommonCredential tables are used, and if neither has a row
				// both stay "".
				Properties pp = getHRDetails(hostName);
				if(pp != null && !pp.isEmpty()){
					 userName = pp.getProperty("USERNAME");   //No I18N
			         password = pp.getProperty("PASSWORD");   //No I18N
				}
				else{
					// getCredentialID returns -1 when the MOID has no mapping, and the
					// CommonCredential query then is expected to return no rows.
					long credentiaID= getCredentialID(moid);
                    DataObject commonCredentialDO = getcommonCredentialDO(credentiaID);
                    Row commonCredentialRow=null;
                    // If several CommonCredential rows came back, the last one read would win.
                    Iterator ite = commonCredentialDO.getRows("CommonCredential");   //No I18N
                    while(ite.hasNext())
                    {
                           commonCredentialRow=(Row)ite.next();
                           userName=commonCredentialRow.getOriginalValue("USERNAME").toString();   //No I18N
                           password=commonCredentialRow.getOriginalValue("PASSWORD").toString();   //No I18N
                    }
				}
				prop.setProperty("userName", userName);   //No I18N
				prop.setProperty("password", password);   //No I18N
				// All records are built before any WMI fetch; updateDatabase only edits these
				// objects, so a CPU, disk, datastore, uplink or NIC missing from the database is
				// never stored even if WMI reports it.
				Properties vStatProps = getDefaultStatProps(entName,type,vHostID);
				Vector vHostCPUs = getDefaultVHostCPUStats(vHostID);
				Vector vHostDisks = getDefaultVHostDiskStats(vHostID);
				Vector vDatastores = getDefaultVDatastoreStats(vHostID);
				Vector vHostNets = getDefaultVHostNetStats(vHostID);
				// Looked up by entity name, so for a host entity this is -1 unless a VM shares the
				// name, and the VM record vectors then come from a VM_ID of -1.
				Long vmID = getVMID(entName);
				Vector vmCPUs = getDefaultVMCPUStats(vmID);
				Vector vmDisks = getDefaultVMDiskStats(vmID);
				Vector vmNets = getDefaultVMNetStats(vmID);
				// Starts false and is set to "true" by updateDatabase only when some value is
				// filled, so an entity with no usable data writes no stats row.
				vStatProps.setProperty("addToDB", "false"); // No I18N
				Iterator iter = newoidList.iterator();
				while(iter.hasNext()){
					String oid = (String)iter.next();
					HyperVLogger.printLog(4, "oid = "+oid);
					// The power-state pseudo name is replaced by the collect name that has a
					// WMIPolledData row; updateDatabase recognises the same name.
					if(oid.equals("vm.runtime.powerState")){//No I18N
					oid = "HyperV.VirtualSystem";//No I18N
					}
					Vector tableList = new Vector();
					tableList.addElement("WMIClass");   //No I18N
					tableList.addElement("WMIPolledData");   //No I18N
					// Loads the WMIPolledData row whose COLLECTDATANAME equals the oid together
					// with its WMIClass row; the namespace and class name come from the WMIClass
					// row.
					DataObject wmiPolledDataDO = DataAccess.get(tableList,new Criteria(new Column("WMIPolledData","COLLECTDATANAME"),oid,0));   //No I18N
					HyperVLogger.printLog(4, "wmiPolledDataDO "+wmiPolledDataDO);
					// A collect name without configuration is skipped silently, leaving its
					// records at their defaults.
					if(!wmiPolledDataDO.isEmpty()){
					String nameSpace = (String)wmiPolledDataDO.getFirstValue("WMIClass", "NAMESPACE");   //No I18N
					if(isV2) {
						if(nameSpace.equalsIgnoreCase("root\\virtualization")) {//No I18N
						nameSpace = "root\\virtualization\\v2";//No I18N
						}
					}
					String className = (String)wmiPolledDataDO.getFirstValue("WMIClass", "CLASSNAME");   //No I18N
					String criteria = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "CRITERIA");   //No I18N
					HyperVLogger.printLog(4, "criteria before Processing = "+criteria);
					// Placeholders in the stored criteria are replaced with this entity's name,
					// GUID, disk path or NIC names; see processCriteriaForVM.
					criteria = processCriteriaForVM(criteria,entName,oid,vmNets);
					HyperVLogger.printLog(4, "criteria after Processing = "+criteria);
					String expression = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "EXPRESSION");   //No I18N
					String instance = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "INSTANCE");   //No I18N
					// The expression is converted to postfix once; its non-numeric, non-operator,
					// non-$ tokens become the WMI columns to fetch.
					Vector expressionPostFix = ee.convert_toPostFix(expression);
					ArrayList variableColumns = getVariables(expressionPostFix);
					ArrayList instanceExpr = null;
					// The instance template is split on '+' and its $-names are added to the
					// column list, so the columns it names are fetched even when the expression
					// does not use them.
					if(instance != null){
						instanceExpr = getStringExpressionAsArrayList(instance);
						mergeVariablesAlone(variableColumns,instanceExpr);
					}
					entityInfo.getPollData();
					Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(hostDnsName, prop, nameSpace,className,variableColumns,criteria);
					HyperVLogger.printLog(4, "dataFetchProps = "+dataFetchProps);
					DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
				    DefaultTableModel wmiOpTableModel1 = null;
				    // For these rate-style collect names a second sample is taken 2000 ms later;
				    // getVariableValueHashMap then subtracts the first sample's counter values
				    // from the second's, row by row.
				    if(oid.equals("vhost.cpu.usage.average")||oid.equals("vhost.disk.read.average")||oid.equals("vhost.disk.deviceReadLatency.average")||
						 oid.equals("vhost.disk.deviceWriteLatency.average")||oid.equals("vhost.net.usage.average")||oid.equals("vm.disk.usage.average")||
						 oid.equals("vm.net.usage.average")||oid.equals("vhost.cpu.overall.usage")){//No I18N
					  Thread.sleep(2000);
					  wmiOpTableModel1 = df.getWMIDataAsTableModel(dataFetchProps);
				    }
					// A null result means nothing is stored for this collect name; an exception in
					// storeData is printed and the loop moves on to the next name.
					if (wmiOpTableModel != null) {
					  try{
						storeData(moid, wmiOpTableModel, wmiOpTableModel1,expressionPostFix, variableColumns, instanceExpr, oid, vStatProps, vHostCPUs, vHostDisks, vDatastores, vHostNets, vmCPUs, vmDisks, vmNets);
					  }
					  catch(Exception exp){
						  exp.printStackTrace();
					  }
					}
				 }
				}
				HyperVLogger.printLog(4, "VStatsProps = "+vStatProps);
				// Each record set is written only if something was filled; the vector overload of
				// addToDB further filters element by element.
				if(vStatProps.getProperty("addToDB").equals("true")){//No I18N
				   addToDB(vStatProps,type);
				}
				if(!vHostCPUs.isEmpty()){
				   addToDB(vHostCPUs,"VHOST_CPU");//No I18N
				}
				if(!vHostDisks.isEmpty()){
				   addToDB(vHostDisks,"VHOST_DISK");//No I18N
				}
				if(!vDatastores.isEmpty()){
				   addToDB(vDatastores,"VHOST_DATASTORE");//No I18N
				}
				if(!vHostNets.isEmpty()){
				   addToDB(vHostNets,"VHOST_NET");//No I18N
				}
				if(!vmCPUs.isEmpty()){
				   addToDB(vmCPUs,"VM_CPU");//No I18N
				}
				if(!vmDisks.isEmpty()){
				   addToDB(vmDisks,"VM_DISK");//No I18N
				}
				if(!vmNets.isEmpty()){
				   addToDB(vmNets,"VM_NET");//No I18N
				}
			}
		}catch(Exception e){
			// One exception outside the per-oid catch, such as an unknown entity type, ends the
			// whole poll, and entities after it are not processed.
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Returns the managed-object name of the host that owns the named VM, by joining the VM's
	 * VHOST_ID through ViEntityMoMap to ManagedObject; returns "" when nothing matches or the
	 * query fails.
	 */
	private String getVHostName(String vmname){
		String vhostName = "";
		String sql = "select mo.NAME from VMProperties vm, ViEntityMoMap vmm, ManagedObject mo where vm.VHOST_ID=vmm.ENTITY_ID and vmm.MO_ID=mo.MOID and vm.VM_NAME = '"+VMMonitorDBUtil.escapeSpecialCharacters(vmname)+"'";
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				vhostName = rs.getString(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vhostName;
	}
	
	/**
	 * Returns USERNAME and PASSWORD from the first HRDetails row whose AGENTNAME equals the name,
	 * or null when there is no row or the query fails; the caller treats null and empty alike.
	 */
	private Properties getHRDetails(String name){
		Properties toRet = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
			selectQuery.addSelectColumn(new Column("HRDetails","*"));
			selectQuery.setCriteria(new Criteria(new Column("HRDetails","AGENTNAME"),name,0));
			DataObject dataObj=DataAccess.get(selectQuery);
			Row row=null;
			Iterator itr=dataObj.getRows("HRDetails");
			if(itr.hasNext())
			{
			   row=(Row)itr.next();   
			   toRet = new Properties();
			   toRet.setProperty("USERNAME", (String)row.get("USERNAME"));
			   toRet.setProperty("PASSWORD", (String)row.get("PASSWORD"));
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * Looks up the MOID by NAME and, only when that finds nothing, by DISPLAYNAME; returns -1 when
	 * neither matches or a query fails.
	 */
	private long getMOID(String name){
		long id = -1;
		String query = "select MOID from ManagedObject where NAME = ?";//No I18N
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rs = null;
		try{
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(name));
			rs = stmt.executeQuery();
			if(rs.next()){
				id = rs.getLong(1);
			}else{
				query = "select MOID from ManagedObject where DISPLAYNAME = ?";//No I18N
				stmt1 = ConnectionPool.getInstance().getPreparedStatement(query);
				stmt1.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(name));
				// rs is reassigned here, so the first result set is not closed in the finally
				// block, which only sees the second one.
				rs = stmt1.executeQuery();
				if(rs.next()){
					id = rs.getLong(1);
				}
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
				if(stmt!=null){
					stmt.close();
				}
				if(stmt1!=null){
					stmt1.close();
				}
			}catch(Exception e){
				
			}
		}
		HyperVLogger.printLog(4, "moid  = "+id);
		return id;
	}
	
	/**
	 * Returns the CREDENTIALID mapped to the MOID in WMICredentialMap, or -1 when there is no
	 * mapping or the query fails.
	 */
	private long getCredentialID(long moid){
		long id = -1;
		String query = "select CREDENTIALID from WMICredentialMap where MOID = "+moid;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(query);
			if(rs.next()){
				id = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		HyperVLogger.printLog(4, "moid  = "+moid+"  and credentialid = "+id);
		return id;
	}
	
	/**
	 * Returns every CommonCredential row for the ID; query failures are thrown to
	 * collectDataUsingWMI's outer catch.
	 */
	private DataObject getcommonCredentialDO(long credentialID)  throws DataAccessException
    {
                SelectQuery commonCredentialquery = new SelectQueryImpl(new Table("CommonCredential"));   //No I18N
		        commonCredentialquery.addSelectColumn(new Column("CommonCredential","*"));   //No I18N
		        Criteria commonCredentialCriteria = new Criteria(new Column("CommonCredential","CREDENTIALID"),new Long(credentialID),0);   //No I18N
		        commonCredentialquery.setCriteria(commonCredentialCriteria);
                return DataAccess.get(commonCredentialquery);
    }
	
	/**
	 * Builds the WMI criteria from placeholder markers rather than substituting text: "$VMName"
	 * with vmname "web01" gives "Name like '%web01%'", and "$VMNicName" with NICs a and b gives "
	 * Name like '%a%'  or Name like '%b%' ". When no marker produces anything, the stored criteria
	 * are returned unchanged, including null.
	 */
	private String processCriteriaForVM(String criteria,String vmname,String oid,Vector vmNets){
		String criteriaToReturn = "";
		if(criteria != null){
			if(criteria.indexOf("$VMName") != -1){//No I18N
				criteriaToReturn = "Name like '%"+vmname+"%'";//No I18N
				// Network usage for a VM is limited to the adapters whose Name also contains
				// "Legacy Network Adapter".
				if(oid.equals("vm.net.usage.average")){//No I18N
				criteriaToReturn = "Name like '%"+vmname+"%' and Name like '%Legacy Network Adapter%'";//No I18N
				}
			}
			if(criteria.indexOf("$VMGUID") != -1){//No I18N
				String guid = getGUID(vmname);
				// A criteria that mentions CommandLine replaces anything built so far with a match
				// on vmwp processes whose command line holds the VM GUID.
				if(criteria.indexOf("CommandLine") != -1){//No I18N
				   criteriaToReturn = "Name like 'vmwp%' and CommandLine like '%"+guid+"%'";//No I18N
				}
				else{
				   // Appended with no connector, so any earlier text runs directly into this
				   // clause.
				   criteriaToReturn += "Name like '%"+guid+"%'";//No I18N
				}
			}
			if(criteria.indexOf("$DiskPath") != -1){//No I18N
				String diskPath = getDiskPath(vmname);
				criteriaToReturn += "Name like '%"+diskPath+"%'";//No I18N
			}
			if(criteria.indexOf("$VMNicName") != -1){//No I18N
				// With an empty NIC vector nothing is added, and the result falls back to whatever
				// was built or to the raw criteria.
				for(int i = 0; i < vmNets.size(); i++){
					Properties props = (Properties)vmNets.get(i);
					HyperVLogger.printLog(4, "props in processCriteriaForVM = "+props);
					String vmnicName = (String)props.get("VMNIC_NAME");
					if(i == 0){
						if(!criteriaToReturn.equals("")){
							criteriaToReturn += " or ";//No I18N
						}
						criteriaToReturn += " Name like '%"+vmnicName+"%' ";//No I18N
					}
					else{
						criteriaToReturn += " or Name like '%"+vmnicName+"%' ";//No I18N
					}
				}
			}
		}
		if(criteriaToReturn.equals("")){
			criteriaToReturn = criteria;
		}
		return criteriaToReturn;
	}
	
	/**
	 * Keeps only postfix tokens that are column names; e.g. the postfix of "A*100/B" keeps A and
	 * B, while operators, integers and $-tokens are dropped.
	 */
	private ArrayList getVariables(Vector postFixVect){
		ArrayList variAl = new ArrayList();
		Enumeration enu = postFixVect.elements();
		while(enu.hasMoreElements()){
			String ele = (String)enu.nextElement();
			if(!isNumber(ele) && !ee.oper(ele) && !ele.startsWith("$")){//No I18N
				//Checking for isNumber to avoid numbers
				//Checking for isOperator to avoid operators
				variAl.add(ele);
			}
		}
		return variAl;
	}
	
	 /**
     * Checks whether the given String is a number
     *
     * @param ele the given String
     * @return a boolean stating yes or no
     */
    private boolean isNumber(String ele)
 	{
	     try
	     {
	        // Only integers pass, so a decimal token such as "1.5" is not a number here and would
	        // be kept as a column name.
	        Long.parseLong(ele);
	        return true;
	     }catch(NumberFormatException nfe)
	     {
	        return false;
	     }
	}
	
	/**
	 * Splits the instance template on '+' with no trimming, e.g. "$Name+_+$Id" gives ["$Name",
	 * "_", "$Id"]; StringTokenizer drops empty tokens between adjacent '+'.
	 */
	private ArrayList getStringExpressionAsArrayList(String strExpr)
	{
		ArrayList variAl = new ArrayList();
		StringTokenizer varToks=new StringTokenizer(strExpr,"+");//No I18N
		while(varToks.hasMoreTokens())
		{
			String varTok = varToks.nextToken();
			variAl.add(varTok);
		}
		return variAl;
	}
	
	/**
	 * Appends the $-prefixed tokens of the template to src without the $, e.g. "$Name" adds
	 * "Name"; duplicates already in src are added again.
	 */
	private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged)
	{
		String varTok = null;
		Iterator ite = toBeMerged.iterator();
		while(ite.hasNext())
		{
			varTok = (ite.next()+"").trim();//No I18N
			// Tokens are trimmed first, so " $Name" still counts; a token that is only spaces
			// trims to "" and charAt(0) throws.
			if(varTok.charAt(0)=='$')
			{
				src.add(varTok.substring(1,varTok.length()));
			}
		}
	}
	
	/**
	 * For each row of the first WMI sample, builds a column-to-value map, turns summation counters
	 * into deltas against the previous poll when needed, and passes the map to updateDatabase; the
	 * records passed in are edited in place.
	 */
	private void storeData(long moid,DefaultTableModel wmiOpTableModel,DefaultTableModel wmiOpTableModel1,Vector expressionPostFix,ArrayList variableColumns,ArrayList instanceExpr,String collectDataName,Properties vStatProps ,Vector vHostCPUs,Vector vHostDisks,Vector vDatastores,Vector vHostNets,Vector vmCPUs,Vector vmDisks,Vector vmNets) throws Exception
	{
		ArrayList wmiTableColumns = new ArrayList();
		// Column names are taken from the first sample; the second sample is read with the same
		// positions, so both fetches must return columns in the same order.
		int totCols = wmiOpTableModel.getColumnCount();
		for(int i=0;i<totCols;i++){
			wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
		}
		int totRows = wmiOpTableModel.getRowCount();
		for(int i=0;i<totRows;i++){
			HashMap valueHashMap = getVariableValueHashMap(i,variableColumns,wmiOpTableModel,wmiOpTableModel1,wmiTableColumns);
			boolean checkForLastValue = false;
			// These two collect names report cumulative counters, so their values are differenced
			// across polls instead of within one poll.
			if(collectDataName.equals("vhost.cpu.idle.summation") || collectDataName.equals("vm.cpu.ready.summation")){
			// Uses the first sample only, so the instance key comes from the raw column values,
			// not from differences.
			HashMap stringValueTable = getVariableValueHashMap(i,variableColumns,wmiOpTableModel,null,wmiTableColumns);
			// The instance text plus the variable name keys the stored reading, keeping each CPU's
			// counter apart under the same MOID.
			String instance = getVariableReplacedString(instanceExpr,stringValueTable);
			Enumeration enu = expressionPostFix.elements();
		    while(enu.hasMoreElements())
		    {
			  String token=(String)enu.nextElement();
			  if(!isNumber(token) && !oper(token) && !token.startsWith("$"))
			  {
				long diffVal = -1;
				String val = (String)valueHashMap.get(token);
                // Stores the current reading and returns the one from the previous poll, e.g.
                // previous 5000 and current 8000 give a delta of 3000.
                String lastVal = handleAndUpdateLastVal(String.valueOf(moid),String.valueOf(val),instance+token);
                // The first poll for an instance has no previous reading, so the delta is 0 and
                // the row is not stored.
                if(lastVal == null){
                   checkForLastValue = true;
                   diffVal = 0;
				}
				else{
                   diffVal = Long.parseLong(val) - Long.parseLong(lastVal);
				}
				valueHashMap.put(token,String.valueOf(diffVal));
			  }
		    }
		    }
			// On a first reading the first CPU record is forced back to addToDB "false" and
			// updateDatabase is skipped for this row.
			if(checkForLastValue){
				if(collectDataName.equals("vhost.cpu.idle.summation") && !vHostCPUs.isEmpty()){
					((Properties)vHostCPUs.firstElement()).setProperty("addToDB", "false");
				}
				else if(collectDataName.equals("vm.cpu.ready.summation") && !vmCPUs.isEmpty()){
					((Properties)vmCPUs.firstElement()).setProperty("addToDB", "false");
				}
			}
			else{
			// An update failure for one row is logged and the loop goes on with the next row.
			try{
			updateDatabase(valueHashMap,collectDataName,expressionPostFix,vStatProps,vHostCPUs,vHostDisks,vDatastores,vHostNets,vmCPUs,vmDisks,vmNets);
			}
			catch(Exception e){
				HyperVLogger.printLog(4, " Exception while updating collected data : MoID - "+moid+" : OID - "+collectDataName);
				e.printStackTrace();
			}
			}
		}
	}
    
    /**
     * Matches any substring of the operator list, so "<>" or "+-" also count as operators, and so
     * does the empty string.
     */
    private boolean bi_oper(String token)
  	{
  		String validOprTokens="+-*/^%<>|:,";//No I18N
  		if(validOprTokens.indexOf(token)>-1)
  			return true;
  		else
  			return false;
  	}

  /**
   * Treats the names max and min as operators so getVariables does not take them as column names.
   */
  private boolean spl_oper(String token)
  {
  	if(token.equals("max"))//No I18N
  		return true;
  	if(token.equals("min"))//No I18N
  		return true;
  	return false;
  }

  /**
   * Public and local to this class; getVariables uses the evaluator's own oper instead, while
   * storeData uses this one.
   */
  public boolean oper(String token)
  	{
  		if(bi_oper(token))
  			return true;
  		if(spl_oper(token))
  			return true;
  		return false;

  	}
  	
  	/**
  	 * Concatenates template tokens, replacing each $-name with its value, e.g. ["$Name", "_",
  	 * "$Id"] with Name=0 and Id=7 gives "0_7"; a missing value becomes the text "null".
  	 */
  	private String getVariableReplacedString(ArrayList instanceExpr,HashMap stringValueTable)
  	{
  		String variableReplacedString="";
  		String varTok=null;
  		Iterator ite=instanceExpr.iterator();
  		while(ite.hasNext())
  		{
  			varTok=ite.next()+"";
  			if(varTok.charAt(0)=='$')
  			{
  				String exactVariable = varTok.substring(1,varTok.length());
  				varTok = stringValueTable.get(exactVariable)+"";
  			}
  			variableReplacedString=variableReplacedString+varTok;
  		}
  		return variableReplacedString;
  	}
    
    /**
     * Keyed first by MOID then by instance; the inner table is put back even when it already
     * existed, so a new MOID gets its table on first use.
     */
    private String handleAndUpdateLastVal(String key,String val,String instance){
	  Hashtable lastValue = null;
	  lastValue = (Hashtable)lastValuesTable.get(key);
				if(lastValue == null){
				   lastValue = new Hashtable();
				}
				Object lastVal = lastValue.get(instance);
				lastValue.put(instance,val);
				lastValuesTable.put(key,lastValue);
				return (String)lastVal;
  }
	
	/**
	 * Returns values only for variables that are actual WMI columns; a variable missing from the
	 * result is left out, and the evaluator then sees no value for it.
	 */
	private HashMap getVariableValueHashMap(int rowNo,ArrayList variableColumns, DefaultTableModel wmiOpTableModel,DefaultTableModel wmiOpTableModel1,ArrayList wmiTableColumns){
		HashMap variableValueMap = new HashMap();
		Iterator ite = variableColumns.iterator();
		while(ite.hasNext()){
			String variable = (String)(ite.next() + "");
			int variableColumnPosition = wmiTableColumns.indexOf(variable);
			if(variableColumnPosition != -1){
				// toString on a null cell throws NullPointerException, which ends storeData for
				// this collect name.
				String wmiValue = wmiOpTableModel.getValueAt(rowNo, variableColumnPosition).toString();
				// The second sample is present only for the rate-style collect names chosen in
				// collectDataUsingWMI.
				if(wmiOpTableModel1 != null){
					try{
						String wmiValue1 = wmiOpTableModel1.getValueAt(rowNo, variableColumnPosition).toString();
						// For these counter columns the stored value becomes second sample minus
						// first, e.g. 1000 then 5096 gives 4096 over the 2000 ms gap.
						if(variable.equals("PercentProcessorTime") || variable.equals("DiskReadBytesPersec") || variable.equals("DiskWriteBytesPersec") || 
						variable.equals("DiskReadsPersec") || variable.equals("DiskWritesPersec") || variable.equals("AvgDisksecPerRead") ||variable.equals("AvgDisksecPerWrite") || 
						variable.equals("BytesTotalPersec") || variable.equals("BytesReceivedPersec") || variable.equals("BytesSentPersec") || variable.equals("PacketsReceivedPersec") || 
						variable.equals("PacketsSentPersec") || variable.equals("PercentGuestRunTime") || variable.equals("ReadBytesPersec") || variable.equals("WriteBytesPersec") || 
						variable.equals("ReadCount") || variable.equals("WriteCount") || variable.equals("BytesPersec")){//No I18N
						long diff = Long.parseLong(wmiValue1) - Long.parseLong(wmiValue);
						wmiValue = Long.toString(diff);
						}
						else if(variable.equals("Timestamp_Sys100NS")){
						   wmiValue = wmiValue.substring(0,wmiValue.length()-3);
						   wmiValue1 = wmiValue1.substring(0,wmiValue1.length()-3);
						   long diff = Long.parseLong(wmiValue1) - Long.parseLong(wmiValue);
						   diff = diff * 1000; 
						   wmiValue = Long.toString(diff);
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}
				}
				if(wmiValue != null){
					variableValueMap.put(variable, wmiValue);
				}
			}
		}
		return variableValueMap;
	}
	
	
	
	/**
	 * Either updates the VMProperties row for the power-state collection, or evaluates the postfix
	 * expression and copies the result (and some raw columns) into the matching record, marking it
	 * addToDB "true"; the branch is chosen by collect name.
	 */
	private void updateDatabase(HashMap valueMap,String collectDataName,Vector expressionPostFix,Properties vStatProps,Vector vHostCPUs,Vector vHostDisks,Vector vDatastores,Vector vHostNets,Vector vmCPUs,Vector vmDisks,Vector vmNets) throws Exception
	{
		HyperVLogger.printLog(4, "collectDataName = "+collectDataName);
		if(collectDataName.equals("HyperV.VirtualSystem")){//No I18N
		   try{
			   String name = (String)valueMap.get("Name");//No I18N
			   String vmname = (String)valueMap.get("ElementName");//No I18N
			   // The EnabledState number is mapped by getPowerState; an unparsable or missing
			   // value throws and the branch is abandoned.
			   long powerstate = getPowerState(Integer.parseInt((String)valueMap.get("EnabledState")));//No I18N
			   Timestamp lastupdatetime = convert((String)valueMap.get("TimeOfLastConfigurationChange"));//No I18N
			   // Last boot time is the current time minus OnTimeInMilliseconds.
			   Timestamp uptime = new Timestamp(System.currentTimeMillis()-Long.parseLong((String)valueMap.get("OnTimeInMilliseconds")));;//No I18N
			   HyperVLogger.printLog(4, "vmname.powerstate:: = "+vmname+"  "+powerstate);//No I18N
			   // Matches on ElementName, so the WMI display name must equal VM_NAME; if no row
			   // matches, getRow returns nothing, the following call throws, and the empty catch
			   // drops the failure unlogged.
			   Criteria vmp = new Criteria(new Column("VMProperties","VM_NAME"),vmname,0);//No I18N
			   DataObject d = DataAccess.get("VMProperties",vmp);//No I18N
		       Row rw=d.getRow("VMProperties");//No I18N
		       rw.set("POWER_STATE",powerstate);//No I18N
		       rw.set("LAST_UPDATED_TIME",lastupdatetime);//No I18N
		       rw.set("LAST_SYSUPTIME", uptime);//No I18N
		       d.updateRow(rw);
		       DataAccess.update(d);
		   }catch(Exception e){
			   
		   }
		}
		else if(!collectDataName.equals("HyperV.VirtualSystem")){
		 // Evaluation uses the deltas or raw values placed in valueMap; the result may be null,
		 // which most branches below check.
		 Double evalVal = (Double)this.ee.evaluateExpr(expressionPostFix,valueMap);
		 HyperVLogger.printLog(4, "evalVal = "+evalVal);
		 if(collectDataName.equals("vhost.cpu.usagemhz.average")){   //No I18N
			 if(evalVal != null && evalVal >= 0)
			 {
			 	// Negative results are ignored; e.g. 2400.6 rounds to 2401 and is stored as an
			 	// int.
			 	long currentValue = Math.round(evalVal);
			 	int intValue = new Long(currentValue).intValue();
			 	vStatProps.put("AVG_CPUUSAGE_MHZ", intValue);   //No I18N
			 	vStatProps.setProperty("addToDB", "true");   //No I18N
			 } 
		 }
		 else if(collectDataName.equals("vhost.cpu.usage.average")){   //No I18N
			 int pollInterval = entityInfo.getPollInterval();
			 HyperVLogger.printLog(4, "pollInterval in vhost cpu usage per core = "+pollInterval);
			 if(evalVal != null){
				double currentValue = (double)evalVal;
				// Negative percentages are clamped to 0.
				currentValue = (currentValue < 0) ? 0 : currentValue;
                String name = (String)valueMap.get("Name");//No I18N
                // WMI processor names are compared as "CPU" + Name, e.g. Name "0" matches the
                // record whose CPU_NAME is "CPU0".
                name = "CPU"+name;
                Enumeration en = vHostCPUs.elements();
                while(en.hasMoreElements()){
					Properties pp = (Properties)en.nextElement();
					if(((String)pp.get("CPU_NAME")).equals(name)){
						pp.put("AVG_CPUUSAGE_PERC", currentValue);   //No I18N
						pp.setProperty("addToDB", "true");   //No I18N
					}
				}
				HyperVLogger.printLog(4, "vHostCPUs = "+vHostCPUs);
			 }
		 }
		 else if(collectDataName.equals("vhost.cpu.overall.usage")){   //No I18N
			 int pollInterval = entityInfo.getPollInterval();
			 HyperVLogger.printLog(4, "pollInterval in vhost cpu usage = "+pollInterval);
			 if(evalVal != null){
				double currentValue = (double)evalVal;
				currentValue = (currentValue < 0) ? 0 : currentValue;
                String name = (String)valueMap.get("Name");//No I18N
				vStatProps.put("AVG_CPUUSAGE_PERC", currentValue);   //No I18N
				vStatProps.setProperty("addToDB", "true");   //No I18N
			 }
		 }
		 else if(collectDataName.equals("vhost.cpu.idle.summation")){   //No I18N
			 if(evalVal != null){
                long currentValue = (long)Math.round(evalVal);
                HyperVLogger.printLog(4, "vhost cpu idle value = "+currentValue);
                HyperVLogger.printLog(4, "valueMap = "+valueMap);
			    String name = (String)valueMap.get("Name");//No I18N
			    name = "CPU"+name;
			    Enumeration en = vHostCPUs.elements();
			    while(en.hasMoreElements()){
					Properties pp = (Properties)en.nextElement();
					if(((String)pp.get("CPU_NAME")).equals(name)){
						int pollInterval = entityInfo.getPollInterval();
						// Used time is the poll interval minus idle time, e.g. a 300 s interval is
						// 300000 ms; a delta of 1000000000 gives 100000 ms idle and 200000 ms
						// used, and a negative result is clamped to 0.
						long piMillis = pollInterval * 1000;
						long idleTimeMillis = currentValue/10000;
						long usedTimeMillis = piMillis - idleTimeMillis;
						usedTimeMillis = (usedTimeMillis < 0) ? 0 : usedTimeMillis;
						pp.put("CPU_IDLE_MILLISEC", idleTimeMillis);   //No I18N
						pp.put("CPU_USED_MILLISEC", usedTimeMillis);   //No I18N
						pp.setProperty("addToDB", "true");   //No I18N
					}
				}
				HyperVLogger.printLog(4, "vHostCPUs = "+vHostCPUs);
			 }
		 }
		 else if(collectDataName.equals("vhost.mem.usage.average")){   //No I18N
			 // Memory columns are read directly and must be present; a missing one throws and the
			 // row is not stored.
			 long totalMemory = Long.parseLong((String)valueMap.get("TotalVisibleMemorySize"));   //No I18N
		     long freeMemory = Long.parseLong((String)valueMap.get("FreePhysicalMemory"));   //No I18N
		     long usedMemory = totalMemory-freeMemory;
		     // Divided once by 1024, e.g. 8388608 becomes 8192, and that is what MEM_CAPACITYMB
		     // receives.
		     long totalMemInKB = totalMemory/1024;
		     if(evalVal != null){
				double currentValue = (double)evalVal;
				HyperVLogger.printLog(4, "currentValue = "+currentValue);
				vStatProps.put("MEM_UTILPERC", currentValue);   //No I18N
				vStatProps.put("MEM_USEDKB",usedMemory);   //No I18N
				vStatProps.put("MEM_CAPACITYMB",totalMemInKB);   //No I18N
				vStatProps.setProperty("addToDB", "true");   //No I18N
			 }
		 }
		 else if(collectDataName.equals("vhost.mem.active.average")){   //No I18N
			 if(evalVal != null){
                long currentValue = (long)Math.round(evalVal);
                HyperVLogger.printLog(4, "currentValue = "+currentValue);
				vStatProps.put("MEM_ACTIVEKB", currentValue);   //No I18N
				vStatProps.setProperty("addToDB", "true");   //No I18N
			 }
		 }
		 else if(collectDataName.equals("vhost.disk.usage.average")){   //No I18N
			 // Sizes arrive in bytes and are divided by 1024 step by step with integer division,
			 // so each unit rounds down.
			 String datastoreName = (String)valueMap.get("Name");   //No I18N
			 long sizeInBytes = Long.parseLong((String)valueMap.get("Size"));   //No I18N
			 long sizeInKB = sizeInBytes/1024;
			 long sizeInMB = sizeInKB/1024;
			 long sizeInGB = sizeInMB/1024;
			 long freeSpaceInBytes = Long.parseLong((String)valueMap.get("FreeSpace"));   //No I18N
			 long freeSpaceInKB = freeSpaceInBytes/1024;
			 long freeSpaceInMB = freeSpaceInKB/1024;
			 long freeSpaceInGB = freeSpaceInMB/1024;
			 long usageInKB = sizeInKB - freeSpaceInKB;
			 long previousValue = 0;
			 if(vStatProps.containsKey("DISK_USAGE_KBPS")){//No I18N
			 previousValue = (Long)vStatProps.get("DISK_USAGE_KBPS");//No I18N
			 }
			 long newValue = previousValue+usageInKB;
			 Enumeration en = vDatastores.elements();
			 while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				// Only the datastore record whose DATASTORE_NAME equals the WMI Name is updated.
				if(((String)pp.get("DATASTORE_NAME")).equals(datastoreName)){
					long usageInGB = sizeInGB - freeSpaceInGB;
					// E.g. 100 GB with 30 GB free gives 70 GB used and 70 percent; a volume under
					// 1 GB has sizeInGB 0 and the division throws, which storeData logs.
					long usagePerc=(usageInGB*100/sizeInGB);
					pp.put("DISK_CAPACITYGB", sizeInGB);   //No I18N
					pp.put("DISK_FREEGB", freeSpaceInGB);   //No I18N
					pp.put("DISK_USAGEGB",usageInGB);   //No I18N
					pp.put("DISK_USAGEPERC", usagePerc);   //No I18N
					pp.put("CAPACITY_MB",sizeInMB);   //No I18N
					pp.put("FREESPACE_MB",freeSpaceInMB);   //No I18N
					// Copies the record's own collection time so that addToDB can write it to
					// VDatastoreProps.LAST_UPDATED_TIME.
					pp.put("LAST_UPDATED_TIME",pp.get("COLLECTIONTIME"));   //No I18N
					pp.setProperty("addToDB","true");   //No I18N
				}
			 }
		 }
		 else if(collectDataName.equals("vhost.disk.read.average")){   //No I18N
			 String diskName = (String)valueMap.get("Name");   //No I18N
			 // These values are already second-minus-first deltas from the two samples, not
			 // per-second rates.
			 long drbps= Long.parseLong((String)valueMap.get("DiskReadBytesPersec"));   //No I18N
			 long drps= Long.parseLong((String)valueMap.get("DiskReadsPersec"));   //No I18N
			 long dwbps= Long.parseLong((String)valueMap.get("DiskWriteBytesPersec"));   //No I18N
			 long dwps= Long.parseLong((String)valueMap.get("DiskWritesPersec"));   //No I18N
		     Enumeration en = vHostDisks.elements();
		     while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in Disks = "+pp);
				if(((String)pp.get("DISKNAME")).equals(diskName)){
					// Byte deltas become KB with integer division, e.g. 5120 bytes gives 5.
					long readTraffic = (long)drbps/1024;
					long writeTraffic = (long)dwbps/1024;
					pp.put("READ_TRAFFIC_KBPS",readTraffic);   //No I18N
					pp.put("WRITE_TRAFFIC_KBPS",writeTraffic);   //No I18N
					pp.put("NO_OF_READS",drps);   //No I18N
					pp.put("NO_OF_WRITES",dwps);   //No I18N
					// Each matching disk overwrites the host DISK_USAGE_KBPS with its own read
					// plus write count, so with several matches the last one stays.
					long diskIO = drps+dwps;
					vStatProps.put("DISK_USAGE_KBPS",diskIO);   //No I18N
					vStatProps.setProperty("addToDB", "true");   //No I18N
				}
				HyperVLogger.printLog(4, "pp after = "+pp);
		     }
		 }
         else if(collectDataName.equals("vhost.disk.deviceReadLatency.average")){   //No I18N
        	 String diskName = (String)valueMap.get("Name");   //No I18N
			 Enumeration en = vHostDisks.elements();
			 while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in Disks read latency = "+pp);
				// Device and total latency both receive the same rounded evaluation result.
				if(((String)pp.get("DISKNAME")).equals(diskName)){
					  if(evalVal != null){
					     long currentValue = (long)Math.round(evalVal);
					     HyperVLogger.printLog(4, "currentValue = "+currentValue);
					     pp.put("DEVICE_READ_LATENCY",currentValue);   //No I18N
					     pp.put("TOTAL_READ_LATENCY", currentValue);   //No I18N
					     pp.setProperty("addToDB", "true");   //No I18N
					  }
				}
				HyperVLogger.printLog(4, "pp after in device read latency = "+pp);
			 }
         }
		 else if(collectDataName.equals("vhost.disk.deviceWriteLatency.average")){   //No I18N
			 String diskName = (String)valueMap.get("Name");   //No I18N
			 Enumeration en = vHostDisks.elements();
			 while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in Disks write latency = "+pp);
				if(((String)pp.get("DISKNAME")).equals(diskName)){
					  if(evalVal != null){
					     long currentValue = (long)Math.round(evalVal);
					     HyperVLogger.printLog(4, "currentValue = "+currentValue);
					     pp.put("DEVICE_WRITE_LATENCY",currentValue);   //No I18N
					     pp.put("TOTAL_WRITE_LATENCY", currentValue);   //No I18N
					     pp.setProperty("addToDB", "true");   //No I18N
					  }
				}
				HyperVLogger.printLog(4, "pp after in device write latency = "+pp);
			 }
		 }
		 else if(collectDataName.equals("vhost.net.usage.average")){   //No I18N
			 String netName = (String)valueMap.get("Name");   //No I18N
			 // Both names are reduced with toCanonicalName before comparing, so punctuation and
			 // spacing differences do not prevent a match.
			 String netName1 = toCanonicalName(netName);
			 Enumeration en = vHostNets.elements();
			 while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in net usage = "+pp);
				String uplinkName = (String)pp.get("UPLINK_NAME");   //No I18N
				String uplinkName1 = toCanonicalName(uplinkName);
				// Also matches a teamed adapter whose canonical name starts with TEAM and ends
				// with the uplink's canonical name.
				if(uplinkName1.equals(netName1) || (netName1.startsWith("TEAM") && netName1.endsWith(uplinkName1))){// Checking both name and short name  // No I18N
					long totalInBytes = Long.parseLong((String)valueMap.get("BytesTotalPersec"));   //No I18N
					long totalInKB = totalInBytes/1024;
					long receivedInBytes = Long.parseLong((String)valueMap.get("BytesReceivedPersec"));   //No I18N
					long receivedInKB = receivedInBytes/1024;
					long sentInBytes = Long.parseLong((String)valueMap.get("BytesSentPersec"));   //No I18N
					long sentInKB = sentInBytes/1024;
					long receivedInPackets = Long.parseLong((String)valueMap.get("PacketsReceivedPersec"));   //No I18N
					long sentInPackets = Long.parseLong((String)valueMap.get("PacketsSentPersec"));   //No I18N
					long previousValue = 0;
					// The host default is a Long 0, which this cast relies on; each matched
					// adapter adds its KB to the running total.
					if(vStatProps.containsKey("NET_USAGE_KBPS")){//No I18N
					previousValue = (Long)vStatProps.get("NET_USAGE_KBPS");//No I18N
					}
					HyperVLogger.printLog(4, "previousValue netusage = "+previousValue);
					long newValue = previousValue+totalInKB;
					HyperVLogger.printLog(4, "newValue netusage = "+newValue);
					vStatProps.put("NET_USAGE_KBPS",newValue);   //No I18N
					vStatProps.setProperty("addToDB", "true");   //No I18N
					pp.put("RX_TRAFFIC_KBPS",receivedInKB);   //No I18N
					pp.put("TX_TRAFFIC_KBPS",sentInKB);   //No I18N
					pp.put("RX_NUM_PACKETS",receivedInPackets);   //No I18N
					pp.put("TX_NUM_PACKETS",sentInPackets);   //No I18N
					pp.setProperty("addToDB", "true");   //No I18N
				}
				HyperVLogger.printLog(4, "pp after in netusage = "+pp);
			 }
		 }
		 else if(collectDataName.equals("vm.cpu.usage.average")){   //No I18N
		 if(evalVal != null){
			double currentValue = (double)evalVal;
			HyperVLogger.printLog(4, "currentValue cpuusage = "+currentValue);
			vStatProps.put("CPU_USAGEPERC", currentValue);   //No I18N
			vStatProps.setProperty("addToDB", "true");   //No I18N
		 }
		 }
		 else if(collectDataName.equals("vm.cpu.ready.summation")){   //No I18N
			 if(evalVal != null){
				double currentValue = (double)evalVal;
				String name = (String)valueMap.get("Name");   //No I18N
				HyperVLogger.printLog(4, "name in cpuusage = "+name);
				// Only the last character of Name forms the CPU name, e.g. "... 1" gives "CPU1",
				// and "... 12" gives "CPU2".
				String cpuName = "CPU" + name.substring(name.length()-1);
				HyperVLogger.printLog(4, "vm cpuname = "+cpuName);
			    Enumeration en = vmCPUs.elements();
			    while(en.hasMoreElements()){
					Properties pp = (Properties)en.nextElement();
					HyperVLogger.printLog(4, "pp = "+pp);
					if(((String)pp.get("CPU_NAME")).equals(cpuName)){
						int pollInterval = entityInfo.getPollInterval();
						// E.g. a 300 s interval and a delta of 500000000 give 50000 ms used and
						// 250000 ms wait; ready and used receive the same value.
						long piMillis = pollInterval * 1000;
						long usedTimeMillis = ((long)currentValue / 10000);
						long waitTimeMillis = piMillis - usedTimeMillis;
						waitTimeMillis = (waitTimeMillis < 0) ? 0 : waitTimeMillis;
						pp.put("CPU_READY_MILLISEC", usedTimeMillis);  //No I18N
						pp.put("CPU_USED_MILLISEC", usedTimeMillis);   //No I18N
						pp.put("CPU_WAIT_MILLISEC", waitTimeMillis);   //No I18N
						pp.setProperty("addToDB", "true");   //No I18N
					}
					HyperVLogger.printLog(4, "pp after = "+pp);
				}
			}
		 }
		 else if(collectDataName.equals("vm.mem.usage.average")){   //No I18N
			 if(evalVal != null){
				double currentValue = (double)evalVal;
				HyperVLogger.printLog(4, "currentValue = "+currentValue);
				vStatProps.put("MEM_USAGEINMB", currentValue);   //No I18N
				vStatProps.setProperty("addToDB", "true");   //No I18N
			 }
		 }
		 else if(collectDataName.equals("vm.disk.usage.average")){   //No I18N
			 String diskName = (String)valueMap.get("Name");   //No I18N
			 long rbps= Long.parseLong((String)valueMap.get("ReadBytesPersec"));   //No I18N
			 long rc= Long.parseLong((String)valueMap.get("ReadCount"));   //No I18N
			 long wbps= Long.parseLong((String)valueMap.get("WriteBytesPersec"));   //No I18N
			 long wc= Long.parseLong((String)valueMap.get("WriteCount"));   //No I18N
			 // Read and write byte deltas are summed and divided by 1024, then stored as an int;
			 // this branch overwrites DISK_USAGE_KBPS rather than adding.
			 long dubps = rbps + wbps;
			 long dukbps = dubps/1024;
			 int currentValue = new Long(dukbps).intValue();
			 HyperVLogger.printLog(4, "currentValue diskusage = "+currentValue);
			 vStatProps.put("DISK_USAGE_KBPS", currentValue);   //No I18N
			 vStatProps.setProperty("addToDB", "true");   //No I18N
		     Enumeration en = vmDisks.elements();
		     while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in Disks = "+pp);
				String dname = (String)pp.get("DISKNAME");
			// A disk record matches when the WMI Name starts with its DISKNAME, so one WMI row can
			// update several records sharing a prefix.
			if(diskName.startsWith(dname)){
				long readTraffic = (long)rbps/1024;
				long writeTraffic = (long)wbps/1024;
				pp.put("READ_KBPS",readTraffic);   //No I18N
				pp.put("WRITE_KBPS",writeTraffic);   //No I18N
				pp.put("NUM_READ",rc);   //No I18N
				pp.put("NUM_WRITE",wc);   //No I18N
				pp.setProperty("addToDB", "true");   //No I18N
			}
			HyperVLogger.printLog(4, "pp after = "+pp);
		     }
		 }
		 else if(collectDataName.equals("vm.net.usage.average")){   //No I18N
			 String netName = (String)valueMap.get("Name");   //No I18N
			 // The last character of the WMI name is compared with the last character of each NIC
			 // name.
			 String netIndex = netName.substring(netName.length()-1);
			 Enumeration en = vmNets.elements();
			 while(en.hasMoreElements()){
				Properties pp = (Properties)en.nextElement();
				HyperVLogger.printLog(4, "pp in net usage = "+pp);
				String vmnicName = (String)pp.get("VMNIC_NAME");   //No I18N
				// The NIC name minus its last character must appear in the WMI name for the index
				// match.
				String vmName = vmnicName.substring(0,vmnicName.length()-1);
				String nicIndex = vmnicName.substring(vmnicName.length()-1);
				if((netName.indexOf(vmName) != -1 && netIndex.equals(nicIndex)) || netName.equals(vmnicName) || 
                netName.startsWith(vmnicName+"_")){      // In some cases wmi returns network entity name as "VMNAME_NICNAME_<.>" // No I18N
					long totalInBytes = Long.parseLong((String)valueMap.get("BytesPersec"));   //No I18N
					long totalInKB = totalInBytes/1024;
					long receivedInBytes = Long.parseLong((String)valueMap.get("BytesReceivedPersec"));   //No I18N
					long receivedInKB = receivedInBytes/1024;
					long sentInBytes = Long.parseLong((String)valueMap.get("BytesSentPersec"));   //No I18N
					long sentInKB = sentInBytes/1024;
					long receivedInPackets = Long.parseLong((String)valueMap.get("PacketsReceivedPersec"));   //No I18N
					long sentInPackets = Long.parseLong((String)valueMap.get("PacketsSentPersec"));   //No I18N
					// The VM default is an Integer 0, matching this cast; totals from matched NICs
					// accumulate as ints.
					int previousValue = 0;
					if(vStatProps.containsKey("NETWORK_USAGE_KBPS")){//No I18N
					previousValue = (Integer)vStatProps.get("NETWORK_USAGE_KBPS");//No I18N
					}
					HyperVLogger.printLog(4, "previousValue netusage = "+previousValue);
					int newValue = previousValue+new Long(totalInKB).intValue();
					HyperVLogger.printLog(4, "newValue netusage = "+newValue);
					vStatProps.put("NETWORK_USAGE_KBPS",newValue);   //No I18N
					vStatProps.setProperty("addToDB", "true");   //No I18N
					pp.put("RX_TRAFFIC_KBPS",receivedInKB);   //No I18N
					pp.put("TX_TRAFFIC_KBPS",sentInKB);   //No I18N
					pp.put("RX_NUM_PACKETS",receivedInPackets);   //No I18N
					pp.put("TX_NUM_PACKETS",sentInPackets);   //No I18N
					pp.setProperty("addToDB", "true");   //No I18N
				}
				HyperVLogger.printLog(4, "pp after in netusage = "+pp);
			 }
		 }
		}
	}
	/**
	 * Parses the first 14 characters as yyyyMMddHHmmss in the server's default time zone; anything
	 * after them is ignored, and a shorter string throws.
	 */
	private Timestamp convert(String wmidate) throws Exception
	{
		String time = wmidate.substring(0,14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//No I18N
		Date dd = sdf.parse(time);
		return new Timestamp(dd.getTime());
	}
	/**
	 * Maps 2 to 1, 32768 to 2, and 3 or any other value to 0.
	 */
	private long getPowerState(int pState)
	{
		HyperVLogger.printLog(4, "powerstate calling::");//No I18N
		long toRet = 0;
		if(pState==2)
		{
			toRet = 1;
		}
		else if(pState==3)
		{
			toRet=0;
		}
		else if(pState==32768){
			toRet=2;
		}
		HyperVLogger.printLog(4, "powerstate retutn::"+toRet);//No I18N
		return toRet;
	}

	/**
	 * Replaces spaces, hyphens, brackets, '#', '&' and slashes with '_' and then removes every
	 * '_', e.g. "Intel(R) Ethernet #2" becomes "IntelREthernet2".
	 */
	private String toCanonicalName(String name){
		HyperVLogger.printLog(4, "tocanonicalname = "+name);
		String toRet = name;
		toRet = toRet.replace(' ','_');
		toRet = toRet.replace('-','_');
		toRet = toRet.replace('(','_');
		toRet = toRet.replace(')','_');
		toRet = toRet.replace('[','_');
		toRet = toRet.replace(']','_');
		toRet = toRet.replace('#','_');
		toRet = toRet.replace('&','_');
		toRet = toRet.replace('\\','_');
		toRet = toRet.replace('/','_');
		toRet = toRet.replaceAll("_","");
		HyperVLogger.printLog(4, "toRet = "+toRet);
		return toRet;
	}
	
	/**
	 * Builds the zero-filled stats record for a host or VM; for any other type an empty Properties
	 * is returned, and collectDataUsingWMI then adds the addToDB flag only.
	 */
	private Properties getDefaultStatProps(String hostName,String type,Long vhostID){
		Properties prop = new Properties();
		if(type.equals("HostSystem")){
		  HyperVLogger.printLog(4, "vhostid for hostname "+hostName+" is "+vhostID);
		  long collTime = System.currentTimeMillis();
		  // Counts VMs currently recorded under this host; the count is stored with every host
		  // stats row.
		  long numberOfVM = getVMCount(vhostID);
		  prop.put("VHOST_ID",vhostID);
		  prop.put("COLLECTIONTIME",new Timestamp(collTime));
		  prop.put("CPU_RESERVED_CAPACITY",0);   //No I18N
		  prop.put("AVG_CPUUSAGE_MHZ",0);   //No I18N
		  prop.put("AVG_CPUUSAGE_PERC",0.0);   //No I18N
		  prop.put("MEM_UTILPERC",0.0);   //No I18N
		  prop.put("MEM_USEDKB",0);   //No I18N
		  prop.put("MEM_CAPACITYMB",0);   //No I18N
		  prop.put("MEM_ACTIVEKB",0);   //No I18N
		  prop.put("MEM_OVERHEADKB",0);   //No I18N
		  prop.put("MEM_RESERVED_CAPACITY",0);   //No I18N
		  prop.put("MEM_SHAREDKB",0);   //No I18N
		  prop.put("MEM_SHARED_COMMONKB",0);   //No I18N
		  prop.put("MEM_SWAPIN",0);   //No I18N
		  prop.put("MEM_SWAPOUT",0);   //No I18N
		  prop.put("MEM_SWAPUSEDKB",0);   //No I18N
		  prop.put("TOTAL_NUM_VM",numberOfVM);   //No I18N
		  // Long zeros here are required by the (Long) casts in updateDatabase's network and disk
		  // branches.
		  prop.put("NET_USAGE_KBPS",0l);   //No I18N
		  prop.put("DISK_USAGE_KBPS",0l);   //No I18N
		  prop.put("VHOST_STATUS",0);   //No I18N
		  prop.put("POWER_STATE",0);   //No I18N
		  prop.put("CONNECTION_STATUS",0);   //No I18N
		}
		else if(type.equals("VirtualMachine")){
			// The VM ID is looked up again by name; -1 is stored when no VM matches.
			long vmID = getVMID(hostName);
			HyperVLogger.printLog(4, "vmid for hostname "+hostName+" is "+vmID);
			long collTime = System.currentTimeMillis();
			prop.put("VM_ID",vmID);
			prop.put("COLLECTIONTIME",new Timestamp(collTime));
			prop.put("VMSTATUS",0);   //No I18N
			prop.put("VM_RUNNINGSTATE",0);   //No I18N
			prop.put("VM_HEARTBEAT_STATUS",0);   //No I18N
			prop.put("VM_POWERSTATE",0);   //No I18N
			prop.put("CONNECTION_STATE",0);   //No I18N
			prop.put("CPU_USAGEPERC",0.0);   //No I18N
			prop.put("MEM_USAGEPERC",0.0);   //No I18N
			prop.put("CPU_USAGEMHZ",0);   //No I18N
			prop.put("CPU_READYPERC",0);   //No I18N
			prop.put("CPU_WAITPERC",0);   //No I18N
			prop.put("CPU_USED_MSEC",0);   //No I18N
			// Integer zero here is required by the (Integer) cast in the vm.net.usage.average
			// branch.
			prop.put("NETWORK_USAGE_KBPS",0);   //No I18N
			prop.put("DISK_USAGE_KBPS",0);   //No I18N
		}
		return prop;
	}
	
	//Data from DB
	private Vector getDefaultVHostCPUStats(Long vhostID){
		// One record per VHostCPUInstance row of the host, all with the same collection and server
		// time; a query failure returns whatever was read so far.
		Vector vHostCPUs = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select CPU_ID, CPU_NAME from VHostCPUInstance where VHOST_ID = "+vhostID;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long cpuid = rs.getLong(1);
				String cpuname = rs.getString(2);
				Properties prop = new Properties();
				prop.put("CPU_ID",cpuid);
				prop.put("CPU_NAME",cpuname);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("SERVER_TIME",new Timestamp(collTime));
				prop.put("AVG_CPUUSAGE_PERC",0);   //No I18N
				prop.put("MIN_CPUUSAGE_PERC",0);   //No I18N
				prop.put("MAX_CPUUSAGE_PERC",0);   //No I18N
				prop.put("CPU_USED_MILLISEC",0);   //No I18N
				prop.put("CPU_IDLE_MILLISEC",0);   //No I18N
				// addToDB stays "false" until updateDatabase fills the record, so CPUs without WMI
				// data are not written.
				prop.setProperty("addToDB", "false");   //No I18N
				vHostCPUs.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vHostCPUs;
	}
	
	private Vector getDefaultVHostDiskStats(Long vhostID){
		// One record per VHostLunMapping row; CANONICAL_NAME is the name matched against the WMI
		// disk Name.
		Vector vHostDisks = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select VHOSTDISK_ID, CANONICAL_NAME from VHostLunMapping where VHOST_ID = "+vhostID;//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long vhostDiskID = rs.getLong(1);
				String diskName = rs.getString(2);
				Properties prop = new Properties();
				prop.put("VHOSTDISK_ID",vhostDiskID);
				prop.put("DISKNAME",diskName);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("DEVICE_READ_LATENCY",0);   //No I18N
				prop.put("DEVICE_WRITE_LATENCY",0);   //No I18N
				prop.put("READ_TRAFFIC_KBPS",0);   //No I18N
				prop.put("WRITE_TRAFFIC_KBPS",0);   //No I18N
				prop.put("NO_OF_READS",0);   //No I18N
				prop.put("NO_OF_WRITES",0);   //No I18N
                prop.put("NO_OF_BUSRESET",0);   //No I18N
                prop.put("NO_OF_ABORTS",0);   //No I18N
                prop.put("TOTAL_READ_LATENCY",0l);   //No I18N
                prop.put("TOTAL_WRITE_LATENCY",0l);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vHostDisks.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vHostDisks;
	}
	
	private Vector getDefaultVDatastoreStats(Long vhostID){
		// One record per datastore of the host; DISK_ACCESSIBLE is always true here since nothing
		// below changes it.
		Vector vDatastores = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select VDATASTORE_ID, DATASTORE_NAME from VDatastoreProps where VHOST_ID = "+vhostID;   //No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long vDatastoreID = rs.getLong(1);
				String datastoreName = rs.getString(2);
				Properties prop = new Properties();
				prop.put("VDATASTORE_ID",vDatastoreID);
				prop.put("DATASTORE_NAME",datastoreName);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("DISK_ACCESSIBLE",Boolean.TRUE);   //No I18N
				prop.put("DISK_CAPACITYGB",0);   //No I18N
				prop.put("DISK_FREEGB",0);   //No I18N
				prop.put("DISK_USAGEGB",0);   //No I18N
				prop.put("DISK_USAGEPERC",0);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vDatastores.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vDatastores;
	}
	
	private Vector getDefaultVHostNetStats(Long vhostID){
		// One record per uplink adapter; UPLINK_STATUS comes from the database and is stored
		// unchanged.
		Vector vHostNets = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select UPLINK_ID, UPLINK_NAME, UPLINK_STATUS from UplinkAdapterProps where VHOST_ID = "+vhostID;   //No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long vhostNetID = rs.getLong(1);
				String netName = rs.getString(2);
				int uplinkStatus = rs.getInt(3);
				Properties prop = new Properties();
				prop.put("VHOST_UPLINKID",vhostNetID);
				prop.put("UPLINK_NAME",netName);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("UPLINK_STATUS",uplinkStatus);   //No I18N
				prop.put("RX_TRAFFIC_KBPS",0l);   //No I18N
				prop.put("TX_TRAFFIC_KBPS",0l);   //No I18N
				prop.put("RX_NUM_PACKETS",0);   //No I18N
				prop.put("TX_NUM_PACKETS",0);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vHostNets.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vHostNets;
	}
	
	private Vector getDefaultVMCPUStats(Long vmID){
		// One record per VMCPUInstance row; an ID of -1 normally yields no rows.
		Vector vmCPUs = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select CPU_ID, CPU_NAME from VMCPUInstance where VM_ID = "+vmID;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long cpuid = rs.getLong(1);
				String cpuname = rs.getString(2);
				Properties prop = new Properties();
				prop.put("CPU_ID",cpuid);
				prop.put("CPU_NAME",cpuname);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("AVG_CPUUSAGE_MHZ",0);   //No I18N
				prop.put("CPU_USED_MILLISEC",0);   //No I18N
				prop.put("CPU_READY_MILLISEC",0);   //No I18N
				prop.put("CPU_WAIT_MILLISEC",0);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vmCPUs.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vmCPUs;
	}
	
	private Vector getDefaultVMDiskStats(Long vmID){
		// One record per VMLunMapping row; DISKNAME is compared as a prefix of the WMI disk name.
		Vector vmDisks = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select VMDISK_ID, CANONICAL_NAME from VMLunMapping where VM_ID = "+vmID;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long vmDiskID = rs.getLong(1);
				String diskName = rs.getString(2);
				Properties prop = new Properties();
				prop.put("VMDISK_ID",vmDiskID);
				prop.put("DISKNAME",diskName);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("READ_KBPS",0);   //No I18N
				prop.put("WRITE_KBPS",0);   //No I18N
				prop.put("NUM_READ",0);   //No I18N
				prop.put("NUM_WRITE",0);   //No I18N
				prop.put("NUM_BUSRESET",0);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vmDisks.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vmDisks;
	}
	
	private Vector getDefaultVMNetStats(Long vmID){
		// VMNIC_ENTITYNAME becomes VMNIC_NAME, used both in processCriteriaForVM and in the vm.net
		// matching.
		Vector vmNets = new Vector();
		long collTime = System.currentTimeMillis();
		String sql = "select VMNIC_ID, VMNIC_ENTITYNAME from VMNICProps where VM_ID = "+vmID;   //No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			while(rs.next()){
				long vmNicID = rs.getLong(1);
				String nicName = rs.getString(2);
				Properties prop = new Properties();
				prop.put("VMNIC_ID",vmNicID);
				prop.put("VMNIC_NAME",nicName);
				prop.put("COLLECTIONTIME",new Timestamp(collTime));
				prop.put("RX_TRAFFIC_KBPS",0l);   //No I18N
				prop.put("TX_TRAFFIC_KBPS",0l);   //No I18N
				prop.put("RX_NUM_PACKETS",0);   //No I18N
				prop.put("TX_NUM_PACKETS",0);   //No I18N
				prop.setProperty("addToDB", "false");   //No I18N
				vmNets.add(prop);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vmNets;
	}
	
	/**
	 * Returns the VHOST_ID whose VHOST_DNS_NAME equals the name, or -1 when none matches or the
	 * query fails.
	 */
	private long getVHostID(String hostName){
		long vhostID = -1;
		String sql = "select VHOST_ID from VHostProps where VHOST_DNS_NAME = '"+VMMonitorDBUtil.escapeSpecialCharacters(hostName)+"'";//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				vhostID = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vhostID;
	}
	
	/**
	 * Returns the VM_ID for the VM name, or -1 when none matches or the query fails.
	 */
	private long getVMID(String hostName){
		long vmID = -1;
		String sql = "select VM_ID from VMProperties where VM_NAME = '"+VMMonitorDBUtil.escapeSpecialCharacters(hostName)+"'";//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				vmID = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vmID;
	}
	
	/**
	 * Returns the number of VMProperties rows for the host, or 0 when the query fails.
	 */
	private long getVMCount(long vhostID){
		long vmCount = 0;
		String sql = "select count(*) from VMProperties where VHOST_ID = '"+vhostID+"'";//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				vmCount = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return vmCount;
	}
	
	/**
	 * Returns the VM's UUID, or "" when none is found; "" makes the GUID criteria match any name.
	 */
	private String getGUID(String hostName){
		String guid = "";
		String sql = "select UUID from VMProperties where VM_NAME = '"+VMMonitorDBUtil.escapeSpecialCharacters(hostName)+"'";//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				guid = rs.getString(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return guid;
	}
	
	/**
	 * Returns the first disk path found for the VM, or ""; with several datastore mappings the
	 * first row returned wins.
	 */
	private String getDiskPath(String vmName){
		String diskPath = "";
		String sql = "select VMDISK_PATH from VMProperties, VMDatastoreMap where VMProperties.VM_ID=VMDatastoreMap.VM_ID and VMProperties.VM_NAME = '"+VMMonitorDBUtil.escapeSpecialCharacters(vmName)+"'";//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				diskPath = rs.getString(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return diskPath;
	}
	
	/**
	 * Returns MAXMEM_ALLOCATIONMB for the VM, or -1 when there is no row, which makes addToDB skip
	 * the memory figures.
	 */
	private long getAllocatedMemory(long vmID){
		long maxMem = -1;
		String sql = "select MAXMEM_ALLOCATIONMB from VMProperties where VM_ID = "+vmID;//No I18N
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				maxMem = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return maxMem;
	}
	
	/**
	 * Returns MEM_LIMITMB for the entity, or -1 when none is found; addToDB divides by this value.
	 */
	private long getHostRAMSize(long vmID){
		long ramSize = -1;
		String sql = "select  MEM_LIMITMB from VResSharingRules where ENTITY_ID="+vmID;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(sql);
			if(rs.next()){
				ramSize = rs.getLong(1);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{ 
				if(rs!=null){ 
					rs.close();
				} 
			}catch(Exception e){
				
			}
		}
		return ramSize;
	}
	
	/**
	 * Writes one stats row for a host or VM into the table that
	 * VMMonitorDataArchiverUtil.getCurrentTable names, then checks thresholds on the same record;
	 * any failure is printed and nothing further happens.
	 */
	private void addToDB(Properties prop, String type){
		HyperVLogger.printLog(4, "in addtodb props = "+prop);
		HyperVLogger.printLog(4, "in addtodb type = "+type);
		try{
		ExtendedDataObject dobj = new ExtendedDataObject();
		if(type.equals("HostSystem")){
		   // The target table name is resolved on each call, so rows go to whichever table is
		   // current at write time.
		   String vHostStats = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
		   HyperVLogger.printLog(4,vHostStats);   
		   Row rr = new Row(vHostStats);
		   rr.set("VHOST_ID",prop.get("VHOST_ID"));   //No I18N
		   rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
		   rr.set("CPU_RESERVED_CAPACITY",prop.get("CPU_RESERVED_CAPACITY"));   //No I18N
		   rr.set("AVG_CPUUSAGE_MHZ",prop.get("AVG_CPUUSAGE_MHZ"));   //No I18N
		   rr.set("AVG_CPUUSAGE_PERC",prop.get("AVG_CPUUSAGE_PERC"));   //No I18N
		   rr.set("MEM_UTILPERC",prop.get("MEM_UTILPERC"));   //No I18N
		   rr.set("MEM_USEDKB",prop.get("MEM_USEDKB"));   //No I18N
		   rr.set("MEM_CAPACITYMB",prop.get("MEM_CAPACITYMB"));   //No I18N
		   rr.set("MEM_ACTIVEKB",prop.get("MEM_ACTIVEKB"));   //No I18N
		   rr.set("MEM_OVERHEADKB",prop.get("MEM_OVERHEADKB"));   //No I18N
		   rr.set("MEM_RESERVED_CAPACITY",prop.get("MEM_RESERVED_CAPACITY"));   //No I18N
		   rr.set("MEM_SHAREDKB",prop.get("MEM_SHAREDKB"));   //No I18N
		   rr.set("MEM_SHARED_COMMONKB",prop.get("MEM_SHARED_COMMONKB"));   //No I18N
		   rr.set("MEM_SWAPIN",prop.get("MEM_SWAPIN"));   //No I18N
		   rr.set("MEM_SWAPOUT",prop.get("MEM_SWAPOUT"));   //No I18N
		   rr.set("MEM_SWAPUSEDKB",prop.get("MEM_SWAPUSEDKB"));   //No I18N
		   rr.set("TOTAL_NUM_VM",prop.get("TOTAL_NUM_VM"));   //No I18N
		   rr.set("NET_USAGE_KBPS",prop.get("NET_USAGE_KBPS"));   //No I18N
		   rr.set("DISK_USAGE_KBPS",prop.get("DISK_USAGE_KBPS"));   //No I18N
		   rr.set("VHOST_STATUS",prop.get("VHOST_STATUS"));   //No I18N
		   rr.set("POWER_STATE",prop.get("POWER_STATE"));   //No I18N
		   rr.set("CONNECTION_STATUS",prop.get("CONNECTION_STATUS"));   //No I18N
		   dobj.addRow(rr);
		}
		else if(type.equals("VirtualMachine")){
			String vmStats = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
			HyperVLogger.printLog(4, "vmtablename = "+vmStats);
			Row rr = new Row(vmStats);
			rr.set("VM_ID",prop.get("VM_ID"));   //No I18N
			rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
			rr.set("VMSTATUS",prop.get("VMSTATUS"));   //No I18N
			rr.set("VM_RUNNINGSTATE",prop.get("VM_RUNNINGSTATE"));   //No I18N
			rr.set("VM_HEARTBEAT_STATUS",prop.get("VM_HEARTBEAT_STATUS"));   //No I18N
			rr.set("VM_POWERSTATE",prop.get("VM_POWERSTATE"));   //No I18N
			rr.set("CONNECTION_STATE",prop.get("CONNECTION_STATE"));   //No I18N
			rr.set("CPU_USAGEPERC",prop.get("CPU_USAGEPERC"));   //No I18N
			long consumedKB = -1;
			double usedPercent = 0;
			long overHeadKB = 0;
			// Memory figures exist only when the vm.mem.usage.average branch ran and stored a
			// Double.
			if(prop.get("MEM_USAGEINMB") != null){
				long vmID = (Long)prop.get("VM_ID");
				long allocatedInMB = getAllocatedMemory(vmID);
				if(allocatedInMB != -1){
				   double usageInMB = (Double)prop.get("MEM_USAGEINMB");
				   long totalRAMSizeInMB = getHostRAMSize(vmID);
				   HyperVLogger.printLog(4, " Total RAM Size in MB = "+totalRAMSizeInMB);
				   // Double division, e.g. 2048 MB used against a 4096 MB limit gives 50 percent;
				   // a limit of -1 gives a negative percent and 0 gives infinity.
				   usedPercent = (usageInMB/totalRAMSizeInMB)*100;
				   rr.set("MEM_USAGEPERC", usedPercent);   //No I18N
				   overHeadKB = (long)(usageInMB - allocatedInMB)*1024;  // MEM_USAGE in MB can be higher than total allocated memory, if the VM has allocated unlimited memory. Hence negative number is possible // No I18N
                   // E.g. 2048 MB used with 1024 MB allocated gives 1048576 KB of overhead.
                   overHeadKB = (overHeadKB < 0) ? 0 : overHeadKB;
				   // E.g. 2048.0 MB gives 2097152 KB; this value also signals that a VMMemStats
				   // row should be written.
				   consumedKB = (long)(usageInMB*1024);
			    }
			}
			rr.set("CPU_USAGEMHZ",prop.get("CPU_USAGEMHZ"));   //No I18N
			rr.set("CPU_READYPERC",prop.get("CPU_READYPERC"));   //No I18N
			rr.set("CPU_WAITPERC",prop.get("CPU_WAITPERC"));   //No I18N
			rr.set("CPU_USED_MSEC",prop.get("CPU_USED_MSEC"));   //No I18N
			rr.set("NETWORK_USAGE_KBPS",prop.get("NETWORK_USAGE_KBPS"));   //No I18N
			rr.set("DISK_USAGE_KBPS",prop.get("DISK_USAGE_KBPS"));   //No I18N
			dobj.addRow(rr);
			if(consumedKB != -1){
				String vmMemStats = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
				HyperVLogger.printLog(4, "vm mem tablename = "+vmMemStats);
				Row r2 = new Row(vmMemStats);
				long vmID = (Long)prop.get("VM_ID");
				r2.set("VM_ID", vmID);   //No I18N
				r2.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				r2.set("MEM_USAGEPERC", usedPercent);   //No I18N
				r2.set("MEM_ACTIVEKB", 0);   //No I18N
				r2.set("MEM_CTRLKB", 0);   //No I18N
				r2.set("MEM_OVERHEADKB", overHeadKB);   //No I18N
				r2.set("MEM_CONSUMEDKB", consumedKB);   //No I18N
				r2.set("MEM_GRANTEDKB", 0);   //No I18N
				r2.set("MEM_SHAREDKB", 0);   //No I18N
				r2.set("MEM_SWAPPEDKB", 0);   //No I18N
				dobj.addRow(r2);
				// Derived memory values are put back into the record so checkAgainstThresholds
				// sees them.
				prop.put("MEM_USAGEPERC", usedPercent);   //No I18N
				prop.put("MEM_CONSUMEDKB", consumedKB);   //No I18N
                prop.put("MEM_OVERHEADKB", overHeadKB);   //No I18N
			}
		}
	   // All rows are added in one call; thresholds are checked only if that add succeeds.
	   dobj.add();
	   checkAgainstThresholds(prop,type);
	   }catch(Exception ee){
		   ee.printStackTrace();
	   }
	}
	
	/**
	 * Collects one row per record marked addToDB "true" and adds them together; records still
	 * "false" are skipped without a threshold check.
	 */
	private void addToDB(Vector vhostParams,String type){
		HyperVLogger.printLog(4, "vhostParams in addtodb = " +vhostParams);
		try{
		boolean needToAdd = false;
	    ExtendedDataObject dobj= new ExtendedDataObject();
	    Enumeration en = vhostParams.elements();
	    while(en.hasMoreElements()){
			Properties prop = (Properties)en.nextElement();
	    if(prop.getProperty("addToDB","").equals("true")){
	    	// Thresholds are checked before the row is built, so a failure building the row does
	    	// not undo an applied threshold.
	    	checkAgainstThresholds(prop, type);
	    	if(type.equals("VHOST_CPU")){
				String vHostCPU = VMMonitorDataArchiverUtil.getCurrentTable("VHostCPUStats");
				HyperVLogger.printLog(4, "vhostCPU table name = " +vHostCPU);
				Row rr = new Row(vHostCPU);
				rr.set("CPU_ID",prop.get("CPU_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("SERVER_TIME",prop.get("SERVER_TIME"));   //No I18N
				rr.set("AVG_CPUUSAGE_PERC",prop.get("AVG_CPUUSAGE_PERC"));   //No I18N
				rr.set("MIN_CPUUSAGE_PERC",prop.get("MIN_CPUUSAGE_PERC"));   //No I18N
				rr.set("MAX_CPUUSAGE_PERC",prop.get("MAX_CPUUSAGE_PERC"));   //No I18N
				rr.set("CPU_USED_MILLISEC",prop.get("CPU_USED_MILLISEC"));   //No I18N
				rr.set("CPU_IDLE_MILLISEC",prop.get("CPU_IDLE_MILLISEC"));   //No I18N
				dobj.addRow(rr);
	    	}
	    	else if(type.equals("VHOST_DISK")){
				String vHostDisk = VMMonitorDataArchiverUtil.getCurrentTable("VHostDiskStats");
				HyperVLogger.printLog(4, "vhostDisk table name = " +vHostDisk);
				Row rr = new Row(vHostDisk);
				rr.set("VHOSTDISK_ID",prop.get("VHOSTDISK_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("DEVICE_READ_LATENCY",prop.get("DEVICE_READ_LATENCY"));   //No I18N
				rr.set("DEVICE_WRITE_LATENCY",prop.get("DEVICE_WRITE_LATENCY"));   //No I18N
				rr.set("READ_TRAFFIC_KBPS",prop.get("READ_TRAFFIC_KBPS"));   //No I18N
				rr.set("WRITE_TRAFFIC_KBPS",prop.get("WRITE_TRAFFIC_KBPS"));   //No I18N
				rr.set("NO_OF_READS",prop.get("NO_OF_READS"));   //No I18N
				rr.set("NO_OF_WRITES",prop.get("NO_OF_WRITES"));   //No I18N
				rr.set("NO_OF_BUSRESET",prop.get("NO_OF_BUSRESET"));   //No I18N
				rr.set("NO_OF_ABORTS",prop.get("NO_OF_ABORTS"));   //No I18N
				rr.set("TOTAL_READ_LATENCY",prop.get("TOTAL_READ_LATENCY"));   //No I18N
				rr.set("TOTAL_WRITE_LATENCY",prop.get("TOTAL_WRITE_LATENCY"));   //No I18N
				dobj.addRow(rr);
	    	}
	    	else if(type.equals("VHOST_DATASTORE")){
				String vDatastore = VMMonitorDataArchiverUtil.getCurrentTable("VDatastoreStats");
				HyperVLogger.printLog(4, "vdatastore table name = " +vDatastore);
				Row rr = new Row(vDatastore);
				rr.set("VDATASTORE_ID",prop.get("VDATASTORE_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("DISK_ACCESSIBLE",prop.get("DISK_ACCESSIBLE"));   //No I18N
				rr.set("DISK_CAPACITYGB",prop.get("DISK_CAPACITYGB"));   //No I18N
				rr.set("DISK_FREEGB",prop.get("DISK_FREEGB"));   //No I18N
				rr.set("DISK_USAGEGB",prop.get("DISK_USAGEGB"));   //No I18N
				rr.set("DISK_USAGEPERC",prop.get("DISK_USAGEPERC"));   //No I18N
				dobj.addRow(rr);
				// Besides the stats row, the datastore's VDatastoreProps row gets its capacity,
				// free space and last-updated time set from the same record.
				String vDataStoreTable = "VDatastoreProps";//No I18N
                UpdateQueryImpl updateQry = new UpdateQueryImpl(vDataStoreTable);
                Criteria criteria = new Criteria(new Column(vDataStoreTable,"VDATASTORE_ID"),prop.get("VDATASTORE_ID"),0);
                updateQry.setCriteria(criteria);
                updateQry.setUpdateColumn("LAST_UPDATED_TIME",prop.get("LAST_UPDATED_TIME"));//No I18N
                updateQry.setUpdateColumn("CAPACITY_MB",prop.get("CAPACITY_MB"));//No I18N
                updateQry.setUpdateColumn("FREESPACE_MB",prop.get("FREESPACE_MB"));//No I18N
                dobj.updateRow(updateQry);
	    	}
	    	else if(type.equals("VHOST_NET")){
				String vHostNet = VMMonitorDataArchiverUtil.getCurrentTable("VHostNetStats");
				HyperVLogger.printLog(4, "vhostNet table name = " +vHostNet);
				Row rr = new Row(vHostNet);
				rr.set("VHOST_UPLINKID",prop.get("VHOST_UPLINKID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("UPLINK_STATUS",prop.get("UPLINK_STATUS"));   //No I18N
				rr.set("RX_TRAFFIC_KBPS",prop.get("RX_TRAFFIC_KBPS"));   //No I18N
				rr.set("TX_TRAFFIC_KBPS",prop.get("TX_TRAFFIC_KBPS"));   //No I18N
				rr.set("RX_NUM_PACKETS",prop.get("RX_NUM_PACKETS"));   //No I18N
				rr.set("TX_NUM_PACKETS",prop.get("TX_NUM_PACKETS"));   //No I18N
				dobj.addRow(rr);
	    	}
	    	else if(type.equals("VM_CPU")){
				String vmCPU = VMMonitorDataArchiverUtil.getCurrentTable("VMCPUStats");
				HyperVLogger.printLog(4, "vmCPU table name = " +vmCPU);
				Row rr = new Row(vmCPU);
				rr.set("CPU_ID",prop.get("CPU_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("AVG_CPUUSAGE_MHZ",prop.get("AVG_CPUUSAGE_MHZ"));   //No I18N
				rr.set("CPU_USED_MILLISEC",prop.get("CPU_USED_MILLISEC"));   //No I18N
				rr.set("CPU_READY_MILLISEC",prop.get("CPU_READY_MILLISEC"));   //No I18N
				rr.set("CPU_WAIT_MILLISEC",prop.get("CPU_WAIT_MILLISEC"));   //No I18N
				dobj.addRow(rr);
	    	}
	    	else if(type.equals("VM_DISK")){
				String vmDisk = VMMonitorDataArchiverUtil.getCurrentTable("VMDiskStats");
				HyperVLogger.printLog(4, "vmDisk table name = " +vmDisk);
				Row rr = new Row(vmDisk);
				rr.set("VMDISK_ID",prop.get("VMDISK_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("READ_KBPS",prop.get("READ_KBPS"));   //No I18N
				rr.set("WRITE_KBPS", prop.get("WRITE_KBPS"));   //No I18N
				rr.set("NUM_READ",prop.get("NUM_READ"));   //No I18N
				rr.set("NUM_WRITE", prop.get("NUM_WRITE"));   //No I18N
				rr.set("NUM_BUSRESET", prop.get("NUM_BUSRESET"));   //No I18N
				dobj.addRow(rr);
	    	}
	    	else if(type.equals("VM_NET")){
				String vmNet = VMMonitorDataArchiverUtil.getCurrentTable("VMNICStats");
				HyperVLogger.printLog(4, "vmNet table name = " +vmNet);
				Row rr = new Row(vmNet);
				rr.set("VMNIC_ID",prop.get("VMNIC_ID"));   //No I18N
				rr.set("COLLECTIONTIME",prop.get("COLLECTIONTIME"));   //No I18N
				rr.set("RX_TRAFFIC_KBPS",prop.get("RX_TRAFFIC_KBPS"));   //No I18N
				rr.set("TX_TRAFFIC_KBPS",prop.get("TX_TRAFFIC_KBPS"));   //No I18N
				rr.set("RX_NUM_PACKETS",prop.get("RX_NUM_PACKETS"));   //No I18N
				rr.set("TX_NUM_PACKETS",prop.get("TX_NUM_PACKETS"));   //No I18N
				dobj.addRow(rr);
	    	}
			// Set for any flagged record, even of an unknown type that adds no row.
			needToAdd = true;
	    }
		}
		if(needToAdd){
	    dobj.add();
	   }
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	/**
	 * Prefixes each key with HOST_ for host and VHOST_* types and VM_ otherwise, e.g.
	 * AVG_CPUUSAGE_PERC under VHOST_CPU becomes HOST_AVG_CPUUSAGE_PERC, maps it through pdToStats
	 * and applies the numeric value to that polled data's thresholds.
	 */
	private void checkAgainstThresholds(Properties prop,String type){
		String logSuffix = null;
        try{
            Enumeration en = prop.keys();
            while(en.hasMoreElements()){
                    String key = (String)en.nextElement();
                    Object value = prop.get(key);
                    if( type.equals("HostSystem") || type.startsWith("VHOST")){
                    	key = "HOST_"+key;
                    }
                    else{
                    	key = "VM_"+key;
                    }
                    logSuffix = key;
                    // Keys with no mapping are skipped; that includes the addToDB flag and any key
                    // absent from the properties file.
                    String pdName = pdToStats.getProperty(key);
                    if(pdName != null){
	                    // A mapped name missing from pdThreshList makes getKey throw, and the
	                    // outer catch then ends checking for the remaining keys of this record.
	                    PolledData pd = (PolledData)pdThreshList.get(pdName);
	                    String pdKey = pd.getKey();
	                    PollAPI api = (PollAPI)NmsUtil.getAPI("PollAPI");     
	                    // The polled data is checked out fresh by key and must be unlocked
	                    // afterwards, which the finally block does even when applying the
	                    // threshold throws.
	                    pd = api.checkOut(pdKey);
	                    try
	                    {
	                            if(pd != null && pd.getThreshold())
	                            {
	                                    logSuffix = pd.getParentObj()+":"+logSuffix+":"+value;   //No I18N
	                                    int severity=pd.getPreviousSeverity();
	                                    // Only numeric values are applied, truncated to long, e.g.
	                                    // 73.9 percent becomes 73; timestamps and strings are
	                                    // skipped.
	                                    if(value instanceof Number) 
	                                    {
	                                            pd.setNumeric(1);           
	                                            Collector.pollmgr.applyThresholds(((Number)value).longValue(),null,null,pd);
	                                    }
	                                    
	                                    // The polled data is saved only when its severity changed
	                                    // or its failure count sits above 0 but not at the
	                                    // threshold.
	                                    if(severity!= pd.getPreviousSeverity() || (pd.getFailureCount() >0 && pd.getFailureCount() != pd.getFailureThreshold() )) 
	                                    {
	                                    	api.modifyPoll(pd);
	                                    }
	                            }           
	                    }finally
	                    {
	                            if(pd!=null)
	                            {
	                            	api.unlock(pd);
	                            }
	                    }
                }
            }
        }
        catch(Exception ee){
            // Logs the last key reached, enriched with parent object and value once threshold
            // checking had started for it.
            HyperVLogger.printErr(1, "Error Occured on Threshold Check : "+logSuffix,ee);
        }           
	}
	
	
}
