/*
 * Discovers a Hyper-V host and its virtual machines over WMI and writes them into the
 * virtualization inventory tables. collectDataUsingWMI expands each polled-data name prefix from
 * the login properties into the stored names that start with it, and reads each name's WMI
 * namespace, class, criteria and expression. It fetches the matching WMI rows as a table model,
 * and storeData and updateDatabase fold every row into two instance fields: vhostProps for the
 * host and vmList for the guests. addToDB then persists the host if it is not yet stored, runs a
 * script on the host for guest OS details, and adds or reconciles every collected VM. Progress and
 * outcome go to the shared DiscoveryStatusHolder under the device name. Because both maps are
 * filled across separate queries, the order of names matters: host rows must set VHOST_NAME before
 * rows that compare against it, and VirtualSystem rows must create vmList entries before the other
 * VM rows can attach to them.
 */
package com.calvodex.opmanager.vservers.hyperv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.GuestNicIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.LUNIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.PhysicalNICIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VDatastoreIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostCpuIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostDiskIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMCpuIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMDiskIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VResShareIdProvider;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;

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
 * Each instance serves one device name and one set of login properties; run and
 * collectDataUsingWMI reset and refill the shared instance maps, so one instance should not run on
 * two threads at once.
 */
public class HyperVWMIDataCollector implements Runnable {

	
	/**
	 * Obtained once in the constructor and used both for the polled-data queries and for the
	 * domain controller check in isDomainController.
	 */
	private WMIDataFetcherInterface wmiDataFetcher;
	
	/**
	 * Turns each stored expression into a postfix token vector, and its oper method decides which
	 * tokens getVariables treats as operators.
	 */
	public ExpressionEvaluator ee = new ExpressionEvaluator();
	
	private String deviceName = null;
	/**
	 * Also carries CDataNames, VHOST_NAME, userName, password, type and CredentialID;
	 * collectDataUsingWMI writes collectDataName into this same object for every query, so the
	 * caller's Properties are changed.
	 */
	private Properties props = null; //login props from UI
	private static final String VI_HOST_TABLE = "VHostProps";
	private static final String VI_GUEST_TABLE = "VMProperties";	
	
	/**
	 * Stays -1 until addToDB sets it, either from an existing VHostProps row or from a new id; it
	 * becomes the parent id of every VM row and the key for the LUN and datastore lookups.
	 */
	private long vhostID = -1;
	/**
	 * Resolved once in addToDB when empty; an existing host row then overwrites it with the DNS
	 * name already stored.
	 */
	private String vhostDNSName = "";
	
	/**
	 * Host attributes keyed by VHostProps column names, plus Vector values under CPU_NAME, DISKS,
	 * DATASTORES and NETS that addToDB turns into child rows.
	 */
	private Properties vhostProps = new Properties();
	/**
	 * Maps the WMI Name of each virtual system, stored as its UUID, to a Properties object of VM
	 * columns and Vector values under CPUS, DISKS and NETS.
	 */
	private Properties vmList = new Properties();
	/**
	 * Shared discovery status holder; every status, message and child counter here is keyed by
	 * deviceName.
	 */
	DiscoveryStatusHolder ddsh = DiscoveryStatusHolder.getInstance();
	
	public HyperVWMIDataCollector(String deviceName, Properties props) {
		wmiDataFetcher = WMIDataFetcherUtil.getWMIDataFetcherInterface();
		this.deviceName = deviceName;
		this.props = props;
	}

	@Override
	public void run() {
		// The thread entry point only delegates, so failures are reported through the status
		// holder rather than thrown.
		collectDataUsingWMI();
	}

	
	/**
	 * Runs every query, then persists once through addToDB; an exception anywhere outside the
	 * per-query storeData guard marks the device as FAILED with a fixed message.
	 */
	public void collectDataUsingWMI() {
		try {
			// Fresh maps let a reused instance start clean instead of merging rows from a previous
			// run.
			vhostProps = new Properties();
			vmList = new Properties();		
			
			// Seeding VHOST_NAME lets the HyperV.HostSystem branch of updateDatabase tell the
			// requested host apart from other rows of the same class.
			if (props.getProperty("VHOST_NAME") != null && !props.getProperty("VHOST_NAME").equals("")) {
				vhostProps.setProperty("VHOST_NAME",props.getProperty("VHOST_NAME"));
			}
			
			// CDataNames must be a Vector of String prefixes; if it is absent, the call to
			// elements throws and the outer catch marks the discovery as failed.
			Vector cDatas = (Vector) props.get("CDataNames");
			
			Enumeration enn = cDatas.elements();
			while(enn.hasMoreElements()) {
			
				String cName = (String)enn.nextElement();
				// A prefix matches by LIKE, so "HyperV.VirtualSystem" returns that name and also
				// every longer name that starts with it; rows come back in whatever order the
				// query yields.
				Vector collectDataNames = getAllCollectDataNames(cName);
				HyperVLogger.printLog(4,"collectDataNames = "+collectDataNames);
				Enumeration en = collectDataNames.elements();
				
				while (en.hasMoreElements()) {
				
					String cDataName = (String) en.nextElement();
					
					String collectMachineName = deviceName;
					
					// The name is written into props and read straight back, so collectDataName
					// always equals cDataName here.
					props.setProperty("collectDataName", cDataName);
					String collectDataName = (String) props.getProperty("collectDataName");
		
					Vector tableList = new Vector();
					tableList.addElement("WMIClass");
					tableList.addElement("WMIPolledData");
					
					// Loads the WMIClass and WMIPolledData rows for this exact name; the
					// namespace, class, criteria, expression and instance fields are taken from
					// the first row of each.
					DataObject wmiPolledDataDO = DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataName, 0));
					
					HyperVLogger.printLog(4,"wmiPolledDataDO "+wmiPolledDataDO);
					
					String nameSpace = (String) wmiPolledDataDO.getFirstValue("WMIClass", "NAMESPACE");
					String className = (String) wmiPolledDataDO.getFirstValue("WMIClass", "CLASSNAME");
					String criteria = (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "CRITERIA");
					
					String expression = (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "EXPRESSION");
					
					String instance = (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "INSTANCE");
					// Only the variables matter downstream: if the postfix form is [Size,
					// FreeSpace, -], getVariables keeps Size and FreeSpace as the WMI columns to
					// request.
					Vector expressionPostFix = ee.convert_toPostFix(expression);
					ArrayList variableColumns = getVariables(expressionPostFix);
					ArrayList instanceExpr = null;
					// An instance string such as "$Name+$DeviceID" adds Name and DeviceID to the
					// requested columns, so the key properties are fetched even when the
					// expression does not use them.
					if (instance != null) {
						instanceExpr = getStringExpressionAsArrayList(instance);
						mergeVariablesAlone(variableColumns, instanceExpr);
					}
				
					// A host recorded as HYPERV_V2 in hyperVHostType is queried in the V2
					// namespace; this relies on the device's IP already having an entry in that
					// map.
					if (nameSpace.equalsIgnoreCase("ROOT\\VIRTUALIZATION")) {
		
						String ipAddress = VIEntityUtil.getIPAddressFromName(deviceName);
						String hyperVVersion = "";
						hyperVVersion = (String)VIEntityUtil.hyperVHostType.get(ipAddress);
						if (hyperVVersion.equals("HYPERV_V2")) {
							nameSpace = "ROOT\\VIRTUALIZATION\\V2";
						}
					}
		
					// Combines the target machine, credentials, namespace, class, column list and
					// criteria into the properties the fetcher expects.
					Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, props, nameSpace, className, variableColumns, criteria);
		
					HyperVLogger.printLog(4,"dataFetchProps = "+dataFetchProps);
		
					DefaultTableModel wmiOpTableModel = wmiDataFetcher.getWMIDataAsTableModel(dataFetchProps);
				
					// A null table skips the name; a failure while storing one name is printed and
					// the loop moves on to the next name.
					if (wmiOpTableModel != null) {
						try {
							storeData(wmiOpTableModel, expressionPostFix, variableColumns, instanceExpr, collectDataName);
						}
						catch (Exception exp) {
							exp.printStackTrace();
						}
					}
				}
				
			}
			// Persisting happens once, after every query has filled vhostProps and vmList.
			addToDB();
		} catch (Exception e) {
			e.printStackTrace();
			ddsh.setStatus(deviceName,"FAILED");
			ddsh.setMessage(deviceName,"Couldn't fetch the information related to VMs..");		
		}
	}

	/**
	 * Returns every stored collect-data name that begins with cname; a query error is printed and
	 * leaves the vector empty or partly filled.
	 */
	private Vector getAllCollectDataNames(String cname) {
	
		Vector toRet = new Vector();
		// quotes are doubled so the name cannot break out of the SQL literal
		String sql  = "select COLLECTDATANAME from WMIPolledData where COLLECTDATANAME like '"+String.valueOf(cname).replace("'", "''")+"%'";
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql);
			while (rs.next()) {
				toRet.addElement(rs.getString(1));
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception ee) {}
		}
		return toRet;
	}

	
	/**
	 * Copies the column names into a list once so that indexOf can map each variable to its
	 * column, then turns every row into a variable-to-value map and applies it through
	 * updateDatabase.
	 */
	private void storeData(DefaultTableModel wmiOpTableModel, Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr, String collectDataName) throws Exception {
		ArrayList wmiTableColumns = new ArrayList();

		int totCols = wmiOpTableModel.getColumnCount();
		
		for (int i=0; i < totCols; i++) {
			wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
		}

		int totRows = wmiOpTableModel.getRowCount();
		
		HyperVLogger.printLog(4,"totRows = "+totRows);
		
		for (int i=0; i < totRows; i++) {
			HashMap valueHashMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns);
			HyperVLogger.printLog(1,"ValueHashMap = "+valueHashMap);
			updateDatabase(valueHashMap, collectDataName);
		}
	}

	/**
	 * Appends to src each token that starts with '$', with the '$' removed; tokens are trimmed
	 * first, and a token that trims to empty makes charAt throw StringIndexOutOfBoundsException.
	 */
	private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {
		Iterator ite = toBeMerged.iterator();
		while (ite.hasNext()) {
			String varTok = ((ite.next()+"").trim()); //NO I18N
			if (varTok.charAt(0)=='$') {
				src.add(varTok.substring(1,varTok.length()));
			}
		}
	}
	

	/**
	 * StringTokenizer drops empty pieces and keeps spaces, so "$A + $B" yields "$A " and " $B";
	 * mergeVariablesAlone trims them later.
	 */
	private ArrayList getStringExpressionAsArrayList(String strExpr) {
		ArrayList variAl = new ArrayList();
		StringTokenizer varToks = new StringTokenizer(strExpr,"+"); //NO I18N
		while (varToks.hasMoreTokens()) {
			String varTok = (varToks.nextToken());
			variAl.add(varTok);
		}
		return variAl;
	}

	/**
	 * Accepts only integers that fit in a long, so "1.5" or "1e3" count as non-numbers and would
	 * pass getVariables' number filter.
	 */
	private boolean isNumber(String ele) {
		try {
			Long.parseLong(ele); //No I18n
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Uses a substring test on the operator string, so any token contained in it counts, including
	 * multi-character runs such as "+-" and the empty string.
	 */
	private boolean bi_oper(String token) {


		String validOprTokens = "+-*/^%<>|:,"; //NO I18N
		if (validOprTokens.indexOf(token) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Exact, case-sensitive match on the two function names.
	 */
	private boolean spl_oper(String token) {
		if (token.equals("max")) { //NO I18N
			return true;
		}
		if (token.equals("min")) { //NO I18N
			return true;
		}
		return false;
	}

	/**
	 * True when the token is either a single-character operator from bi_oper or one of the named
	 * functions from spl_oper.
	 */
	public boolean oper(String token) {

		if (bi_oper(token)) {
			return true;
		}

		if (spl_oper(token)) {
			return true;
		}

		return false;
	}

	/**
	 * Variables with no matching column are left out of the map, so updateDatabase reads null for
	 * them; every value found is stored as its toString form, and a null cell would throw here.
	 */
	private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel, ArrayList wmiTableColumns) {
		HashMap variableValueMap = new HashMap();
		Iterator ite = variableColumns.iterator();
		while (ite.hasNext()) {
			String variable = (ite.next()+"");
			int variableColumnPosition = wmiTableColumns.indexOf(variable);
			if (variableColumnPosition != -1) {
			String wmiValue = wmiOpTableModel.getValueAt(rowNo, variableColumnPosition).toString();
			variableValueMap.put(variable, wmiValue);
			}
		}
		return variableValueMap;
	}




	/**
	 * Keeps each token that is neither a long literal, an operator according to ee.oper, nor a
	 * '$'-prefixed name; duplicates are kept in their order.
	 */
	private ArrayList getVariables(Vector postFixVect) {
		ArrayList variAl = new ArrayList();
		Enumeration enu = postFixVect.elements();
		while((enu != null) && (enu.hasMoreElements())) {
			String ele = (String) enu.nextElement();
			if ((!isNumber(ele)) && (!ee.oper(ele)) && (!(ele.startsWith("$")))) { //NO I18N
				variAl.add(ele);
			}
		}
		return variAl;
	}
	
	
	/**
	 * Dispatches on the exact collect-data name, and each branch reads fixed WMI property names
	 * from the row map; host branches write into vhostProps, VM branches into vmList.
	 */
	private void updateDatabase(HashMap valueMap,String collectDataName) throws Exception {
		
		
		// When the seeded VHOST_NAME equals the row's Name, the row's values are stored; otherwise
		// the row replaces VHOST_NAME itself, so with several rows and no match the last row wins.
		if (collectDataName.equals("HyperV.HostSystem")) {
			String name = (String)valueMap.get("Name");
			if (vhostProps.containsKey("VHOST_NAME") && ((String)vhostProps.get("VHOST_NAME")).equals(name)) {
				
				vhostProps.put("VHOST_NAME",valueMap.get("Name"));
				vhostProps.put("VHOST_DNS_NAME",valueMap.get("DNSHostName"));
				vhostProps.put("HARDWARE_VENDOR",valueMap.get("Manufacturer"));			
				vhostProps.put("POWER_STATE",valueMap.get("PowerState"));				
				vhostProps.put("NUM_PHYCPU_CORES",valueMap.get("NumberOfProcessors"));				
				vhostProps.put("NUM_LOGICAL_PROCESSORS",valueMap.get("NumberOfLogicalProcessors"));				
				// Bytes are floored to whole megabytes, so 17179869184 bytes gives 16 × 1024 =
				// 16384 MB.
				vhostProps.put("TOTAL_MEM_CAPACITYMB",convertToMB((String)valueMap.get("TotalPhysicalMemory")));				
				
				// The matched-name path copies any recorded host type, whereas the path below
				// keeps only HYPERV_V2; both fall back to HYPERV_V1.
				String ipAppdress = VIEntityUtil.getIPAddressFromName((String)valueMap.get("DNSHostName"));
				if ((String)VIEntityUtil.hyperVHostType.get(ipAppdress) != null) {
					vhostProps.put("VHOST_TYPE",(String)VIEntityUtil.hyperVHostType.get(ipAppdress));			
				}
				else {
					vhostProps.put("VHOST_TYPE","HYPERV_V1");			
				}
			}
			else {
				vhostProps.put("VHOST_NAME",name);
				vhostProps.put("VHOST_DNS_NAME",valueMap.get("DNSHostName"));
				vhostProps.put("HARDWARE_VENDOR",valueMap.get("Manufacturer"));			
				vhostProps.put("POWER_STATE",valueMap.get("PowerState"));				
				vhostProps.put("NUM_PHYCPU_CORES",valueMap.get("NumberOfProcessors"));				
				vhostProps.put("NUM_LOGICAL_PROCESSORS",valueMap.get("NumberOfLogicalProcessors"));				
				vhostProps.put("TOTAL_MEM_CAPACITYMB",convertToMB((String)valueMap.get("TotalPhysicalMemory")));				
				
				String ipAppdress = VIEntityUtil.getIPAddressFromName((String)valueMap.get("DNSHostName"));
				if ("HYPERV_V2".equals((String)VIEntityUtil.hyperVHostType.get(ipAppdress))) {
					vhostProps.put("VHOST_TYPE",(String)VIEntityUtil.hyperVHostType.get(ipAppdress));			
				}
				else {
					vhostProps.put("VHOST_TYPE","HYPERV_V1");			
				}
			}
		}
		
		else if (collectDataName.equals("HyperV.HostSystem1")) {
			// Matches on CSName, and VHOST_NAME must already be set by a HostSystem row, otherwise
			// the equals call throws.
			String name = (String)valueMap.get("CSName");
			if (((String)vhostProps.get("VHOST_NAME")).equals(name)) {
				vhostProps.put("VENDOR_NAME",valueMap.get("Manufacturer"));			
				vhostProps.put("VHOST_BUILDNUMBER",valueMap.get("BuildNumber"));			
				vhostProps.put("VHOST_VERSION",valueMap.get("Version"));
				// convert keeps only the first 14 characters of each WMI datetime string.
				vhostProps.put("LAST_SYSUPTIME",convert((String)valueMap.get("InstallDate")));				
				vhostProps.put("LAST_UPDATED_TIME",convert((String)valueMap.get("LastBootUpTime")));				
			}
		}		
		
		else if (collectDataName.equals("HyperV.HostSystem2")) {
			// Matched on SystemName, so only processors belonging to the recorded host name are
			// applied.
			String name = (String)valueMap.get("SystemName");
			if (((String)vhostProps.get("VHOST_NAME")).equals(name)) {
				vhostProps.put("CPU_MODEL",valueMap.get("Name"));	
				vhostProps.put("AVG_CPUSPEED_MHZ",valueMap.get("MaxClockSpeed"));						
			}
		}		
		
		else if (collectDataName.equals("HyperV.HostSystem3")) {
			String s = (String)valueMap.get("Name");
		}	
		
		else if (collectDataName.equals("HyperV.HostSystem4")) {
			// Collects one name per row into a shared Vector; addToDB later prefixes each with
			// "CPU" when creating VHostCPUInstance rows.
			String cpuName = (String)valueMap.get("Name");
			Vector hostCPUs = new Vector();
			if (vhostProps.get("CPU_NAME") != null) {
				hostCPUs = (Vector)vhostProps.get("CPU_NAME");
				hostCPUs.add(cpuName);
			}
			else {
				hostCPUs.add(cpuName);
			}
			HyperVLogger.printLog(4,"hostCPUs = "+hostCPUs);
			vhostProps.put("CPU_NAME",hostCPUs);
		}
		
		else if (collectDataName.equals("HyperV.HostSystem5")) {
			// Each logical disk becomes both a LUN entry and a datastore entry, both keyed by its
			// Name, so addToDB can later link the two through the same canonical name.
			Properties diskProps = new Properties();
			diskProps.put("CANONICAL_NAME",(String)valueMap.get("Name"));
			diskProps.put("LUN_UUID",(String)valueMap.get("Description"));
			diskProps.put("LUN_DISPLAYNAME",(String)valueMap.get("Description"));
			diskProps.put("LUN_SERIALNUMBER",(String)valueMap.get("VolumeSerialNumber"));
			diskProps.put("LUN_MODEL",(String)valueMap.get("FileSystem"));
			// Sizes are floored to megabytes: 107374182400 bytes gives 102400 MB; a missing Size
			// or FreeSpace makes parseLong throw, which stops storeData for this name.
			long sizeInBytes =  Long.parseLong((String)valueMap.get("Size"));
			long sizeInMB = sizeInBytes/1024/1024;
			diskProps.put("CAPACITY_MB",sizeInMB);
			
			Properties datastoreProps = new Properties();
			datastoreProps.put("DATASTORE_NAME",(String)valueMap.get("Name"));
			datastoreProps.put("CAPACITY_MB",sizeInMB);
			long freeSpaceInBytes =  Long.parseLong((String)valueMap.get("FreeSpace"));
			long freeSpaceInMB = freeSpaceInBytes/1024/1024;
			datastoreProps.put("FREESPACE_MB", freeSpaceInMB);
			
			Vector hostDisks = new Vector();				
			if (vhostProps.get("DISKS") != null) {
				hostDisks = (Vector)vhostProps.get("DISKS");											
			}
			hostDisks.add(diskProps);
			HyperVLogger.printLog(4,"hostDisks = "+hostDisks);					
			vhostProps.put("DISKS",hostDisks);
			
			Vector dataStores = new Vector();			
			if (vhostProps.get("DATASTORES") != null) {
				dataStores = (Vector)vhostProps.get("DATASTORES");									
			}
			dataStores.add(datastoreProps);
			HyperVLogger.printLog(4,"dataStores = "+dataStores);		
			vhostProps.put("DATASTORES",dataStores);
		}
		
		else if (collectDataName.equals("HyperV.HostSystem6")) {
			// Each adapter row is appended to NETS; addToDB later gives repeated adapter names a
			// numeric suffix.
			Properties netProps = new Properties();
			netProps.put("UPLINK_NAME",(String)valueMap.get("Name"));
			netProps.put("UPLINK_MAC",(String)valueMap.get("MACAddress"));
			netProps.put("VENDOR_DESC",(String)valueMap.get("Manufacturer"));
			netProps.put("UPLINK_DRIVER",(String)valueMap.get("ServiceName"));
			Vector hostNets = new Vector();
			if (vhostProps.get("NETS") != null) {
				hostNets = (Vector)vhostProps.get("NETS");											
			}
			hostNets.add(netProps);
			HyperVLogger.printLog(4,"hostNets = "+hostNets);					
			vhostProps.put("NETS",hostNets);
		}
		
		else if (collectDataName.equals("HyperV.HostSystem7")) {
			// Feeds the uuid criterion that VHostIdProvider uses when addToDB assigns the host id.
			vhostProps.put("UUID",valueMap.get("UUID"));
		}
		
		else if (collectDataName.equals("HyperV.VirtualSystem")) {
			// VM entries are keyed by the WMI Name, which is stored as the UUID and later matched
			// inside InstanceID strings by VirtualSystem5 and VirtualSystem6.
			String name = (String)valueMap.get("Name");
			
			if (vmList.containsKey(name)) {
				String s = "";
			}
			else {
				String elementName = (String)valueMap.get("ElementName");
				// Rows whose ElementName equals the host name, or equals the row's own Name, are
				// not added as VMs.
				if (elementName!= null && (elementName.equalsIgnoreCase((String)vhostProps.get("VHOST_NAME")) || name.equalsIgnoreCase(elementName))) {
					return;
				}
				
				
				Properties vmProps = new Properties();
				vmProps.put("VM_NAME",(String)valueMap.get("ElementName"));
				vmProps.put("UUID",name);
				// EnabledState 2 maps to 1, 3 to 0, 32768 to 2, and any other value to 0; a
				// missing value makes parseInt throw.
				vmProps.put("POWER_STATE",getPowerState(Integer.parseInt((String)valueMap.get("EnabledState"))));
				// On-time is subtracted from the current clock to get the start instant: now
				// 10,000,000 ms minus 4,000,000 ms on-time stores 6,000,000 ms.
				long uptime = System.currentTimeMillis() - Long.parseLong((String)valueMap.get("OnTimeInMilliseconds"));
				vmProps.put("LAST_SYSUPTIME",new Timestamp(uptime));
				vmProps.put("LAST_UPDATED_TIME",convert((String)valueMap.get("TimeOfLastConfigurationChange")));		
				vmList.put(name,vmProps);
			}				
		}
		
		else if(collectDataName.equals("HyperV.VirtualSystem1")) {
			// Processor rows are joined to VMs by SystemName, which must equal the key set by the
			// VirtualSystem branch.
			String name = (String)valueMap.get("SystemName");
			if (vmList.containsKey(name)) {
				Properties vmProps = (Properties)vmList.get(name);
				vmProps.put("MAXCPU_ALLOCATIONMHZ",valueMap.get("ExternalBusClockSpeed"));
				String deviceID = (String)valueMap.get("DeviceID");
				// Only the last character of DeviceID is kept, so a DeviceID ending in "3" gives
				// CPU name "3" (later "CPU3"), and one ending in "12" gives "2".
				String cpuName = deviceID.substring(deviceID.length()-1);
				Vector vmCPUs = new Vector();				
				if (vmProps.get("CPUS") != null) {
					vmCPUs = (Vector)vmProps.get("CPUS");											
				}
				vmCPUs.add(cpuName);
				HyperVLogger.printLog(4,"vmCPUs = "+vmCPUs);					
				vmProps.put("CPUS",vmCPUs);
			}
		}
		
		else if(collectDataName.equals("HyperV.VirtualSystem2")) {
			String name = (String)valueMap.get("Name");
			if (vmList.containsKey(name)) {
				Properties vmProps = (Properties)vmList.get(name);
				long numBlocks = Long.parseLong(((String)valueMap.get("NumberOfBlocks")));
				long blockSize = Long.parseLong(((String)valueMap.get("BlockSize")));
				// Memory is block count times block size in long arithmetic, floored to megabytes:
				// 2048 blocks of 1048576 bytes gives 2048 MB.
				long memInMB =(numBlocks*blockSize)/1024/1024;				
				vmProps.put("MAXMEM_ALLOCATIONMB",memInMB);
				vmProps.put("MEM_CAPACITYMB",memInMB);
			}
			
		}
		
		else if(collectDataName.equals("HyperV.VirtualSystem3")) {
			// A disk name belongs to every VM whose display name appears anywhere in it, so a disk
			// of VM "web2" is also listed under VM "web".
			String name = (String)valueMap.get("Name");
			Enumeration en = vmList.keys();
			
			while(en.hasMoreElements()) {
				String vmUUID = (String)en.nextElement();
				Properties vmProps = (Properties)vmList.get(vmUUID);
				String vmName = (String)vmProps.get("VM_NAME");
				if (name.indexOf(vmName) != -1) {
					Vector vmDisks = new Vector();				
					if (vmProps.get("DISKS") != null) {
						vmDisks = (Vector)vmProps.get("DISKS");											
					}
					vmDisks.add(name);
					HyperVLogger.printLog(4,"vmDisks = "+vmDisks);					
					vmProps.put("DISKS",vmDisks);
				}
			}
		}
		
		else if(collectDataName.equals("HyperV.VirtualSystem4")) {
			// Same substring rule as the disk branch above, applied to network adapter names and
			// the NETS list.
			String name = (String)valueMap.get("Name");
			Enumeration en = vmList.keys();
			
			while(en.hasMoreElements()) {
				String vmUUID = (String)en.nextElement();
				Properties vmProps = (Properties)vmList.get(vmUUID);
				String vmName = (String)vmProps.get("VM_NAME");
				if (name.indexOf(vmName) != -1) {
					Vector vmNets = new Vector();				
					if (vmProps.get("NETS") != null) {
						vmNets = (Vector)vmProps.get("NETS");											
					}
					vmNets.add(name);
					HyperVLogger.printLog(4,"vmNets = "+vmNets);					
					vmProps.put("NETS",vmNets);
				}
			}
		}
		else if(collectDataName.equals("HyperV.VirtualSystem5")) {
			// Only the first VM whose UUID appears inside InstanceID is updated, then the loop
			// stops.
			String instanceID = (String)valueMap.get("InstanceID");
			Enumeration en = vmList.keys();
			
			while(en.hasMoreElements()) {
				String vmUUID = (String)en.nextElement();
				if (instanceID.indexOf(vmUUID) != -1) {
					Properties vmProps = (Properties)vmList.get(vmUUID);				
						long cpuLimit = 0;
						long cpuReservation = 0;
						// If Limit parses but Reservation does not, Limit keeps its value and
						// Reservation stays 0; if Limit fails, both stay 0.
						try {
							cpuLimit = Long.parseLong(((String)valueMap.get("Limit")));
							cpuReservation = Long.parseLong(((String)valueMap.get("Reservation")));
						}
						catch (Exception e) {}
						
						vmProps.put("CPU_LIMITMHZ",cpuLimit);
						vmProps.put("CPU_RESERVATIONMHZ",cpuReservation);
					break;
				}
			}
		}
		else if(collectDataName.equals("HyperV.VirtualSystem6")) {
			// The same first-match rule as VirtualSystem5, writing into the MEM_LIMITMB and
			// MEM_RESERVATIONMB keys.
			String instanceID = (String)valueMap.get("InstanceID");
			Enumeration en = vmList.keys();
			
			while(en.hasMoreElements()) {
				String vmUUID = (String)en.nextElement();
				if (instanceID.indexOf(vmUUID) != -1) {
					Properties vmProps = (Properties)vmList.get(vmUUID);				
						long cpuLimit = 0;
						long cpuReservation = 0;
						try {
							cpuLimit = Long.parseLong(((String)valueMap.get("Limit")));
							cpuReservation = Long.parseLong(((String)valueMap.get("Reservation")));
						}
						catch (Exception e) {}
						
						vmProps.put("MEM_LIMITMB",cpuLimit);
						vmProps.put("MEM_RESERVATIONMB",cpuReservation);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Parses the leading yyyyMMddHHmmss part of a WMI datetime string in the JVM's default time
	 * zone, discarding the rest; a string shorter than 14 characters throws.
	 */
	private Timestamp convert(String wmidate) throws Exception {
		String time = wmidate.substring(0,14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//NO I18N
		Date dd = sdf.parse(time);
		return new Timestamp(dd.getTime());
	}
	
	
	/**
	 * Floors bytes to megabytes through two divisions and then narrows to int, as the VHostProps
	 * row expects.
	 */
	private Integer convertToMB(String bytes) throws Exception {
		long bb = Long.parseLong(bytes);
		long kb = bb/1024;
		long mb = kb/1024;
		return (new Integer((int)mb));
	}
	
	
	/**
	 * Maps 2 to 1, 3 to 0 and 32768 to 2; every other input returns 0.
	 */
	private long getPowerState(int pState) {
		long toRet = 0;
		if (pState == 2) {
			toRet = 1;
		}
		else if (pState == 3) {
			toRet = 0;
		}
		else if (pState == 32768) {
			toRet = 2;
		}
		return toRet;
	}
	
	
	/**
	 * Persists the host only when no VHostProps row matches it, then runs the guest info script
	 * and adds or reconciles every VM in vmList; a host-side failure is printed and the VM phase
	 * still runs with whatever vhostID was last set.
	 */
	private void addToDB() {
		
		HyperVLogger.printLog(1,"VhostProps = "+vhostProps);	
		HyperVLogger.printLog(4,"vmlist = "+vmList);	
		
		String vHostName = (String)vhostProps.get("VHOST_NAME");
		long vHostMOID = -1;
		String hostMOName = "";
		try {
			
			// If DNS resolution fails, the device name itself serves as the DNS name.
			if (vhostDNSName == null || vhostDNSName.equals("")) {
				try {
					vhostDNSName = VIEntityUtil.getFullDNSName(deviceName);
				}
				catch (Exception e) {
					vhostDNSName = deviceName;
				}
			}
			
			HyperVLogger.printLog(4,"vhostDNSName = "+vhostDNSName);
			
			// The existing-host check compares the VHOST_DNS_NAME column with VHOST_NAME gathered
			// from WMI, not with the resolved vhostDNSName.
			Criteria criteria = new Criteria(new Column(VI_HOST_TABLE,"VHOST_DNS_NAME"), vHostName,0);
			DataObject dataObject = DataAccess.get(VI_HOST_TABLE, criteria);        
			Iterator iter = dataObject.getRows(VI_HOST_TABLE);
			Row rr = null;
			
			
			// Finds the managed object whose node DNS name equals the resolved name; an empty
			// result leaves hostMOName as "".
			Properties moProps = getMOProps(vhostDNSName);						
			if (moProps != null) {
				hostMOName = moProps.getProperty("moName");
			}

			// An existing host keeps its stored id and DNS name, and no host rows are written
			// again.
			if (iter.hasNext()) {
				rr = (Row)iter.next();
				vhostID = (Long)rr.get("VHOST_ID");
				vhostDNSName =(String) rr.get("VHOST_DNS_NAME");
				HyperVLogger.printLog(4,"Host "+vhostDNSName+" is already available in DB..");
				hostMOName = VIEntityUtil.getEnityNameFromID(String.valueOf(vhostID));
			}
			else {			

				// All new host rows go into this one ExtendedDataObject and are added together by
				// the single add call at the end of this branch.
				ExtendedDataObject exDataObject = new ExtendedDataObject();
				TopoAPI tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI"); //NO I18N
				// A checked-out object that is not yet a HyperVServer is retyped as a virtual
				// device with status polling off, and is unlocked in finally whatever the update
				// outcome.
				OpManagerObject opmObj = (OpManagerObject)tapi.checkOut(hostMOName,5);
				
				if (opmObj != null) {
					if (!opmObj.getType().equals("HyperVServer")) {
						HyperVLogger.printLog(4,"opmObj props = "+opmObj.getProperties());
						hostMOName = opmObj.getName();
						vHostMOID = opmObj.getMoID();
						opmObj.setDisplayName(vHostName);					
						opmObj.setCategory("VirtualDevice"); //No i18n
						opmObj.setType("HyperVServer");
						opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
						opmObj.setStatusPollEnabled(Boolean.FALSE);
						try { 
							tapi.updateObject(opmObj, false, true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (opmObj != null) {
								tapi.unlock(opmObj);
							}
						}	
					}
				}
				else {
					// When no managed object exists, one is created and then re-read by DNS name
					// to get its moID and moName.
					VIEntityUtil.addVHostMO(vhostDNSName, vHostName, 0, "HyperVServer");
					
					Properties hostMOProps	= getMOProps(vhostDNSName);
					vHostMOID = (Long)hostMOProps.get("moID");
					hostMOName = (String)hostMOProps.getProperty("moName");
		
					// The type defaults to "Windows", so the host-resource registration always
					// runs; its failures are swallowed.
					String type = props.getProperty("type", "Windows");
		
					if (type != null) {
						try {
							Properties hostProps = new Properties();
							hostProps.setProperty("agentName", hostMOName);
		
							hostProps.setProperty("userName", props.getProperty("userName"));
							hostProps.setProperty("passWord", props.getProperty("password"));
		
							hostProps.setProperty("type", type);//No i18n
		
							HostResourceAPI.getInstance().addObject(hostProps, type);
						} catch(Exception e) {
		
						}
					}
		
					// For a domain controller, the object is checked out again and rewritten as a
					// DCObject with category DomainController; the extra WMI query for DC
					// properties runs only when the server's own OS name contains "windows".
					if (isDomainController(vhostDNSName, props)) {
		                opmObj = (OpManagerObject)tapi.checkOut(hostMOName,5);
						Properties objProp = opmObj.getProperties();
						objProp.setProperty("category","DomainController"); //No I18N
						DCObject dcObj = new DCObject();
		
						dcObj.setName(hostMOName);
						dcObj.setProperties(objProp);
						dcObj.setClassname("com.adventnet.me.opmanager.topodb.DCObject"); //No I18N
		
						DCUtil dcUtil = new DCUtil();
						String osName = System.getProperty("os.name");
			
						if(osName.toLowerCase().indexOf("windows") != -1) {
							dcUtil.queryAndSetPropertiesForDC(dcObj);
						}
						
						try { 
							tapi.updateObject(dcObj, false, true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (opmObj != null) {
								tapi.unlock(opmObj);
							}
						}
						dcUtil.addADServices(hostMOName);
					}
		
		
		
					// CredentialID must be a Long; it is mapped to the new moID only when its
					// credential type is windows.
					if (props.get("CredentialID") != null) {
						long credentialID = ((Long)props.get("CredentialID")).longValue();
						addToWMICredentialMap(vHostMOID, credentialID);
					}
					
				}
				
				// Event monitoring is scheduled for every host stored here, whether its managed
				// object was retyped or newly created.
				VIEventUtil.scheduleHyperVEventMonitorTask(vHostName, hostMOName);
				ddsh.setMessage(deviceName,NmsUtil.GetString("webclient.vmware.vhost.addsucess"));
				// The host id is looked up or assigned by the provider using uuid, mo_id and DNS
				// name together.
				Map criteriaMap = new HashMap(2);
				criteriaMap.put("uuid",vhostProps.get("UUID"));
				criteriaMap.put("mo_id",vHostMOID+"");
				criteriaMap.put("dnsname",vhostDNSName);
				
				long id = VHostIdProvider.getInstance().getId(criteriaMap);
				HyperVLogger.printLog(4,"vhostid = "+id);
				
				Row r = new Row("VIEntity");
				r.set("ENTITY_ID",id);
				r.set("ENTITY_TYPE","HostSystem");
				exDataObject.addRow(r);
				vhostID = id;
				
				Row r1 = new Row("VIEntityMOMap");
				r1.set("ENTITY_ID",id);
				r1.set("MO_ID",vHostMOID);
				r1.set("ENTITY_NAME",hostMOName);
				exDataObject.addRow(r1);
				
				rr = new Row("VHostProps");
				rr.set("VHOST_ID",vhostID);
				rr.set("VHOST_NAME",vhostProps.get("VHOST_NAME"));
				rr.set("VHOST_DNS_NAME",vhostDNSName);
				rr.set("UUID",vhostProps.get("UUID"));
				// Numeric fields are parsed from their string form, so a property that was never
				// collected becomes "null", parseInt throws, and the whole host insert is skipped.
				rr.set("POWER_STATE",Integer.parseInt(vhostProps.get("POWER_STATE")+""));
				rr.set("NUM_PHYCPU_CORES",Integer.parseInt(vhostProps.get("NUM_LOGICAL_PROCESSORS")+""));
				rr.set("NUM_LOGICAL_PROCESSORS",Integer.parseInt(vhostProps.get("NUM_LOGICAL_PROCESSORS")+""));
				
				rr.set("TOTAL_MEM_CAPACITYMB",Integer.parseInt(vhostProps.get("TOTAL_MEM_CAPACITYMB")+""));
				
				rr.set("VENDOR_NAME",vhostProps.get("VENDOR_NAME"));
				rr.set("HARDWARE_VENDOR",vhostProps.get("HARDWARE_VENDOR"));
				rr.set("VHOST_VERSION",vhostProps.get("VHOST_VERSION"));
				rr.set("VHOST_BUILDNUMBER",vhostProps.get("VHOST_BUILDNUMBER"));
				rr.set("CPU_MODEL",vhostProps.get("CPU_MODEL"));
				rr.set("AVG_CPUSPEED_MHZ",Integer.parseInt(vhostProps.get("AVG_CPUSPEED_MHZ")+""));
				rr.set("LAST_SYSUPTIME",vhostProps.get("LAST_SYSUPTIME"));
				rr.set("LAST_UPDATED_TIME",vhostProps.get("LAST_UPDATED_TIME"));				
				rr.set("VHOST_TYPE",vhostProps.get("VHOST_TYPE"));
				// NUM_NIC is set only when at least one adapter was collected.
				Vector net = (Vector)vhostProps.get("NETS");
				if (net != null && !net.isEmpty()) {
					rr.set("NUM_NIC",net.size());				
				}
				exDataObject.addRow(rr);
				
				// Each collected CPU name becomes "CPU" plus that name, and gets an id keyed by
				// vhost_id and cpu_name.
				if (vhostProps.get("CPU_NAME") != null) {
					Map hostCPUcriteriaMap = new HashMap(2);
					hostCPUcriteriaMap.put("vhost_id",vhostID);
					Vector hostCpu = (Vector)vhostProps.get("CPU_NAME");
					if (!hostCpu.isEmpty()) {
						Enumeration enu = hostCpu.elements();
						while(enu.hasMoreElements()) {
							String cpuname = (String)enu.nextElement();
							HyperVLogger.printLog(4,"cpuname = "+cpuname);
							cpuname = "CPU"+ cpuname;
							hostCPUcriteriaMap.put("cpu_name",cpuname);
							long cpuid = VHostCpuIdProvider.getInstance().getId(hostCPUcriteriaMap);
							Row ro = new Row("VHostCPUInstance");
							ro.set("CPU_ID",cpuid);
							ro.set("VHOST_ID",vhostID);
							ro.set("CPU_NAME",cpuname);
							exDataObject.addRow(ro);
						}
					}
				}
				
				// Each disk gets a LUN id keyed by host and canonical name, plus a VHostLunMapping
				// row whose disk id is keyed by the same values.
				if (vhostProps.get("DISKS") != null) {
						
					Map lunCriteriaMap = new HashMap(5);
					lunCriteriaMap.put("vhost_id",vhostID+"");
					Map hostDiskCriteriaMap = new HashMap(5);
					hostDiskCriteriaMap.put("vhost_id",vhostID+"");
					Vector disks = (Vector)vhostProps.get("DISKS");
					if (!disks.isEmpty()) {
						Enumeration enu = disks.elements();
						while(enu.hasMoreElements()) {
							Properties lunProps = (Properties)enu.nextElement();
							HyperVLogger.printLog(4,"lunProps = "+lunProps);
							lunCriteriaMap.put("canonical_name",lunProps.get("CANONICAL_NAME"));
							long lunid = LUNIdProvider.getInstance().getId(lunCriteriaMap);
							Row ro = new Row("LUNProps");
							ro.set("LUN_ID",lunid);
							ro.set("VHOST_ID",vhostID);
							ro.set("LUN_UUID",lunProps.get("LUN_UUID"));
							ro.set("LUN_DISPLAYNAME",lunProps.get("LUN_DISPLAYNAME"));
							ro.set("CANONICAL_NAME",lunProps.get("CANONICAL_NAME"));
							ro.set("LAST_UPDATED_TIME",new Timestamp(System.currentTimeMillis()));
							ro.set("LUN_SERIALNUMBER",lunProps.get("LUN_SERIALNUMBER"));
							ro.set("LUN_MODEL",lunProps.get("LUN_MODEL"));
							ro.set("CAPACITY_MB",lunProps.get("CAPACITY_MB"));
							exDataObject.addRow(ro);
							
							hostDiskCriteriaMap.put("lun_id",lunid+"");
							hostDiskCriteriaMap.put("canonical_name",lunProps.get("CANONICAL_NAME"));
							long vHostDiskID = VHostDiskIdProvider.getInstance().getId(hostDiskCriteriaMap);
							
							Row r2 = new Row("VHostLunMapping");
							r2.set("VHOSTDISK_ID",vHostDiskID);
							r2.set("VHOST_ID",vhostID);
							r2.set("LUN_ID",lunid);
							r2.set("CANONICAL_NAME",(String)lunProps.get("CANONICAL_NAME"));
							exDataObject.addRow(r2);
						}
					}
				}
				
				// Each datastore's LUN id is requested with the datastore name as canonical name;
				// HostSystem5 stored the same Name for both, so it resolves to the disk's LUN,
				// linked through one extent with partition index 1.
				if (vhostProps.get("DATASTORES") != null) {
					
					Map dsCriteriaMap = new HashMap(5);
					dsCriteriaMap.put("vhost_id",vhostID+"");
					Vector datastores = (Vector)vhostProps.get("DATASTORES");
					if (!datastores.isEmpty()) {				
						Enumeration enu = datastores.elements();
						while(enu.hasMoreElements()) {
							Properties dataStoreProps = (Properties)enu.nextElement();
							HyperVLogger.printLog(4,"dataStoreProps = "+dataStoreProps);
							dsCriteriaMap.put("datastore_name",dataStoreProps.get("DATASTORE_NAME"));
							long dataStoreID = VDatastoreIdProvider.getInstance().getId(dsCriteriaMap);										
							
							Row ro = new Row("VDatastoreProps");
							ro.set("VDATASTORE_ID",dataStoreID);
							ro.set("VHOST_ID",vhostID);
							ro.set("DATASTORE_UUID",dataStoreProps.get("DATASTORE_NAME"));
							ro.set("DATASTORE_NAME",dataStoreProps.get("DATASTORE_NAME"));
							ro.set("LAST_UPDATED_TIME",new Timestamp(System.currentTimeMillis()));
							ro.set("CONNECTION_STATUS",true);
							ro.set("CAPACITY_MB",dataStoreProps.get("CAPACITY_MB"));
							ro.set("FREESPACE_MB",dataStoreProps.get("FREESPACE_MB"));
							
							exDataObject.addRow(ro);	
							Map lunCriteriaMap = new HashMap(5);
							lunCriteriaMap.put("vhost_id",vhostID+"");
							lunCriteriaMap.put("canonical_name",dataStoreProps.get("DATASTORE_NAME"));
							long lunid = LUNIdProvider.getInstance().getId(lunCriteriaMap);			
							Row r2 = new Row("VDatastoreExtents");
							r2.set("VDATASTORE_ID",dataStoreID);
							r2.set("LUN_ID",lunid);
							r2.set("PARTITION_INDEX",1);
							exDataObject.addRow(r2);
						}
					}
				}
				// Repeated adapter names get numbered suffixes: three adapters named "Ethernet"
				// become "Ethernet", "Ethernet_2" and "Ethernet_3", and a name that already has an
				// id gets no new row.
				if (vhostProps.get("NETS") != null) {
					Map netcriteriaMap = new HashMap(2);
					netcriteriaMap.put("hostId",vhostID);
					
					Vector nets = (Vector)vhostProps.get("NETS");
					if (!nets.isEmpty()) {
						
						Vector uplinkNames = new Vector();
						
						Enumeration enu = nets.elements();
						while(enu.hasMoreElements()) {
							Properties netProps = (Properties)enu.nextElement();
							HyperVLogger.printLog(4,"netProps = "+netProps);							
							String uplinkName = (String)netProps.get("UPLINK_NAME");
							int index = 2;
							String adapterName = new String(uplinkName);
							while (uplinkNames.contains(adapterName)) {
								adapterName = uplinkName+"_"+index;
								index++;
							}
							uplinkNames.add(adapterName);
							
							netcriteriaMap.put("uplinkName",adapterName);
							long vHostNetID = PhysicalNICIdProvider.getInstance().getIdIfExist(netcriteriaMap);							
							if (vHostNetID == -1) {
								vHostNetID = PhysicalNICIdProvider.getInstance().getNewId(netcriteriaMap);
								Row ro = new Row("UplinkAdapterProps");
								ro.set("UPLINK_ID",vHostNetID);
								ro.set("VHOST_ID",vhostID);
								ro.set("UPLINK_STATUS",1);
								ro.set("LAST_UPDATED_TIME",new Timestamp(System.currentTimeMillis()));
								ro.set("UPLINK_NAME",adapterName);
								ro.set("UPLINK_MAC",netProps.get("UPLINK_MAC"));
								ro.set("VENDOR_DESC",netProps.get("VENDOR_DESC"));
								ro.set("UPLINK_DRIVER",netProps.get("UPLINK_DRIVER"));									
								exDataObject.addRow(ro);
							}
							else {
								HyperVLogger.printLog(4,"Network adapater "+uplinkName+" already exists for the host id : "+vhostID);
							}
						}
					}
				}
				// Every host, CPU, disk, datastore and NIC row is added in one call.
				exDataObject.add();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}		

		
		
		// The script name follows the host type recorded for the host's IP; this assumes that IP
		// has an entry in hyperVHostType.
		String hostIpAddress = VIEntityUtil.getIPAddressFromName(vhostDNSName);	

		Hashtable commandHash = new Hashtable();;
		if (((String)VIEntityUtil.hyperVHostType.get(hostIpAddress)).equals("HYPERV_V2")) {
			commandHash.put("HyperV2-VirtualSystemsInfo.vbs",new Vector());
		}
		else {
			commandHash.put("HyperV-VirtualSystemsInfo.vbs",new Vector());
		}
		
		Hashtable vmsSystemInfo = null;
		ProcessOutput outputObj = null; 
		WindowsScriptExecuter wse = new WindowsScriptExecuter();
		// A local host runs the script with empty credentials; a remote one uses the login user
		// name and password.
		if(wse.isResourceLocalHost(vhostDNSName)) {
			vmsSystemInfo = wse.executeCommands(vhostDNSName, "", "", commandHash, new Vector());
		}
		else {
			String password = props.getProperty("password");
			vmsSystemInfo = wse.executeCommands(vhostDNSName, props.getProperty("userName"), password, commandHash, new Vector());
		}

		// Guest details are keyed by VM name so that the VM loop can find them through VM_NAME.
		Properties vmInfo = new Properties();
		if(vmsSystemInfo.containsKey("ErrorMsg")) {
			String s = (String)vmsSystemInfo.get("ErrorMsg");
		}
		else {	
			if (((String)VIEntityUtil.hyperVHostType.get(hostIpAddress)).equals("HYPERV_V2")) {
				outputObj = (ProcessOutput)vmsSystemInfo.get("HyperV2-VirtualSystemsInfo.vbs");
			}
			else {
				outputObj = (ProcessOutput)vmsSystemInfo.get("HyperV-VirtualSystemsInfo.vbs");
			}
			if(outputObj.getCollectedStatus()) {
				
				// Each output line holds tab-separated key=value pairs; pairs with empty values
				// are dropped, only the part after the last ';' of ipAddress is kept ("a;b" gives
				// "b"), and lines without vmName are ignored.
				Vector v = outputObj.getOutputData();
				Iterator it = v.iterator();
				while(it.hasNext()) {
					String str = (String)it.next();
					String[] temp = str.split("\t");
					String vmName = null;
					Properties prop = new Properties();
					for(int i =0;i<temp.length;i++) {
						HyperVLogger.printLog(4,"vmProps in parsing = "+temp[i]);
						// Splitting on every '=' keeps only the text up to the next '=' as the
						// value, so a value that itself contains '=' is cut short.
						String[] vmDetails =  temp[i].split("="); 
						String key = vmDetails[0];
						if(vmDetails.length >= 2 &&  vmDetails[1] != null && !vmDetails[1].trim().equals("")) {
							String value = vmDetails[1];
							if (key.equals("vmName")) {
								vmName = value;
							}
							if (key.equals("ipAddress")) {
								int index = value.lastIndexOf(";");
								if (index != -1) {
									value = value.substring(index+1);
								}
							}
							prop.setProperty(key,value);
						}
					}
					if (vmName != null) {
						vmInfo.put(vmName,prop);
					}
				}
			}
		}
		
		// The child count is the number of collected VMs, including ones already in the database.
		ddsh.setNoOfChildren(deviceName,vmList.size());	
		
		// Each VM is handled in its own try block, so one failing VM does not stop the others.
		Enumeration en = vmList.keys();
		while(en.hasMoreElements()) {
			
			String vmUUID = (String)en.nextElement();
			Properties vmProps = (Properties)vmList.get(vmUUID);
			HyperVLogger.printLog(4,"vmProps in addVM = "+vmProps);
			String vmName = (String)vmProps.get("VM_NAME");
			String vmDnsName = null;
			
			try {
				// An existing VM is found by VM_NAME only, across all hosts, which is what lets a
				// moved VM be detected below.
				Criteria criteria1 = new Criteria(new Column(VI_GUEST_TABLE,"VM_NAME"), vmName,0);
				DataObject dataObject1 = DataAccess.get(VI_GUEST_TABLE, criteria1);        
				Iterator iter1 = dataObject1.getRows(VI_GUEST_TABLE);
				Row rr1 = null;

				if (iter1.hasNext()) {
					HyperVLogger.printLog(4,"VM ALREADY EXISTS IN DB : "+vmName);
					Row row = (Row)iter1.next();
					Long hostID = (Long) row.get("VHOST_ID");
					boolean updateNeeded = false;

					// A VM marked for deletion is unmarked and its polled data for this host is
					// activated again.
					Boolean markedForDelete = (Boolean)row.get("MARKED_FOR_DELETE");
					 if(markedForDelete != null && markedForDelete){
						 row.set("MARKED_FOR_DELETE", Boolean.FALSE);
						 dataObject1.updateRow(row);
						 DataAccess.update(dataObject1);

						List<String> dnsNamesList = new ArrayList<String>();
						dnsNamesList.add(vhostDNSName);//host dnsname for this vm

						List<String> parentsList = new ArrayList<String>();
						parentsList.add(vmName); //vm name

						OpManagerLicenseUtil.getInstance().activateVIPolledData(dnsNamesList, parentsList, "VIWMI", null, "VirtualMachine", true);
					 }

					 // A stored VHOST_ID different from the current vhostID means the VM moved;
					 // its entity is reparented and retyped under this host.
					 Map vmMap = VMMonitorDBUtil.getVMProps((Long) row.get("VM_ID"));
					 if (!vmMap.isEmpty() && !hostID.equals(vhostID)) {

						 String hostName = (String) vmMap.get("VHOST_NAME");
						 HyperVLogger.printLog(2, "VM - " + vmName + " has been migrated from host " + hostName + " to " + vHostName);

						 String vmEntityName = VIEntityUtil.getEnityNameFromID(row.get("VM_ID")+"");
						 HyperVLogger.printLog(1,"VmEntityName = "+vmEntityName);
						 // hostName is reassigned to HOST_MO_NAME inside the argument list, so the
						 // log above shows VHOST_NAME while changeVMParent receives the managed
						 // object name.
						 VIEntityUtil.changeVMParent((Long) row.get("VM_ID"), vmEntityName, vhostID, vhostDNSName, hostName =  (String) vmMap.get("HOST_MO_NAME"));
						 VIEntityUtil.applyMOType(hostMOName, "HyperV-VirtualMachine",vmEntityName, null);
					 }
					 ddsh.setChildDiscoveryStatus(deviceName, (Long)row.get("VM_ID"), "VirtualMachine",Boolean.TRUE); //No I18N
					 ddsh.updateChildrenStatusCounter(deviceName,Boolean.TRUE);
				}
				else {
					ExtendedDataObject exDataObject = new ExtendedDataObject();
					// This local props shadows the login properties field for the rest of the
					// block and holds the script details for this VM, or null when the script did
					// not report it.
					Properties props = (Properties)vmInfo.get(vmName);
					
					int osType = 0;
					String ipAddress = null;
					String osName = null;
					
					if (props != null) {
						// osType is 2 when the OS name contains "Windows", 3 when it contains
						// "Linux", else 0; the DNS name falls back to the VM name.
						vmDnsName = props.getProperty("dnsName",vmName);
						osName = props.getProperty("osName");
						if (osName != null && osName.indexOf("Windows") != -1) {
							osType = 2;
						}
						else if (osName != null && osName.indexOf("Linux") != -1) {
							osType = 3;
						}
						ipAddress = props.getProperty("ipAddress");
					}
					else {
						vmDnsName = vmName;
					}

					Map updateProps = new HashMap(5);
					
					updateProps.put("category","VirtualDevice"); //No I18N
					updateProps.put("displayName",vmName);
					updateProps.put("osType",VIEntityUtil.getOSType(osType));
					String netMask = ddsh.getNetmask(vhostDNSName);
					boolean existingObj = Boolean.FALSE;
					
					// Discovery uses the host's credentials and netmask; the result carries a
					// success flag, a moID and a name.
					Map discoveredProps = VIEntityUtil.discoverDevice(vmDnsName, ipAddress, ddsh.getCredentialArray(vhostDNSName), netMask, updateProps);
					
					Boolean discoveryStatus = (Boolean)discoveredProps.get("result");
					long vmMOID = (Long)discoveredProps.get("moID");	
					String vmMOName = vmDnsName;
					// The code uses -4L as the value for no associated managed object; an moID
					// already mapped to another entity is reset to -4L and counted as a failed
					// discovery.
					if(vmMOID != -4L)
					{
						Long moMappedID = VIEntityUtil.getEntityIDFromMOID(vmMOID+"");
						
						if(moMappedID != null && moMappedID>0)
						{
							String log = "HyperV : MO ID mapped for other device id : "+moMappedID+" : discarding associating for VM Name : "+vmName+" : props : "+discoveredProps;
							OpManagerLogger.printErr(1, "[vimonitor.exception] VM discovery : "+log ,null);
							vmMOID = -4L;
							discoveryStatus = Boolean.FALSE;
						}
						else
						{
							vmMOName = (String)discoveredProps.get("name");
							existingObj = Boolean.TRUE;
							VIEntityUtil.applyMOType(hostMOName, "HyperV-VirtualMachine",vmMOName, null);
						}
					}
					
					
					// New Hyper-V VMs get "-1" as both instance UUID and vcenter id in the id
					// criteria.
					String vmInstanceUuid = "-1";

					/*If new vm', create a new ID for that Vm */
					Map vmCriteriaMap = new HashMap(10);
					vmCriteriaMap.put("uuid",vmUUID);
					vmCriteriaMap.put("instance_uuid",vmInstanceUuid);
					vmCriteriaMap.put("vcenter_id",vmInstanceUuid);
					// getNewId is used here, so a VM not found by name always receives a fresh id.
					long id = VMIdProvider.getInstance().getNewId(vmCriteriaMap);

					ddsh.updateChildrenStatusCounter(deviceName,discoveryStatus);
					ddsh.setChildDiscoveryStatus(deviceName, id, "VirtualMachine",existingObj); //No I18N

					HyperVLogger.printLog(4, "vmid = " + id);
					Row r = new Row("VIEntity");
					r.set("ENTITY_ID",id);
					r.set("ENTITY_TYPE","VirtualMachine");
					exDataObject.addRow(r);
					Row r1 = new Row("VIEntityMOMap");
					r1.set("ENTITY_ID",id);
					r1.set("MO_ID",vmMOID);
					r1.set("ENTITY_NAME",vmMOName);
					exDataObject.addRow(r1);

					rr1 = new Row(VI_GUEST_TABLE);
					rr1.set("VM_ID",id);
					rr1.set("VHOST_ID",vhostID);
					rr1.set("VM_NAME",vmName);
					rr1.set("UUID",vmProps.get("UUID"));
					rr1.set("INSTANCE_UUID", vmInstanceUuid);
					rr1.set("POWER_STATE",Integer.parseInt(vmProps.get("POWER_STATE")+""));
					rr1.set("LAST_SYSUPTIME",vmProps.get("LAST_SYSUPTIME"));

					rr1.set("LAST_UPDATED_TIME", vmProps.get("LAST_UPDATED_TIME"));

					if (vmProps.get("MAXCPU_ALLOCATIONMHZ") != null) {
						rr1.set("MAXCPU_ALLOCATIONMHZ",Long.valueOf(vmProps.get("MAXCPU_ALLOCATIONMHZ") + ""));
					}

					rr1.set("MAXMEM_ALLOCATIONMB",vmProps.get("MAXMEM_ALLOCATIONMB"));
					if (vmProps.get("MEM_CAPACITYMB") != null) {
						rr1.set("MEM_CAPACITYMB",Integer.parseInt(vmProps.get("MEM_CAPACITYMB")+""));
					}
					rr1.set("OSTYPE",osType);

					if (osName != null) {
						rr1.set("OSNAME",osName);
					}

					Vector cpus = (Vector)vmProps.get("CPUS");				
					if (cpus != null && !cpus.isEmpty()) {
						rr1.set("NUM_VCPU",cpus.size());
					}

					Vector disks = (Vector)vmProps.get("DISKS");	

					// The first comma-separated path is kept, backslashes become '-', and the
					// first "--" is removed: "\\\\h\\s\\a.vhd" gives "--h-s-a.vhd", then
					// "h-s-a.vhd"; it also becomes the only disk when WMI reported none.
					if (props != null && props.getProperty("vmDiskPath") != null) {
						String vmDiskPath = props.getProperty("vmDiskPath");
						int index = vmDiskPath.indexOf(",");
						if (index != -1) {
							vmDiskPath = vmDiskPath.substring(0,index);
						}
						vmDiskPath = vmDiskPath.replace('\\','-');
						vmDiskPath = vmDiskPath.replaceFirst("--","");
						rr1.set("VMDK_FILEPATH",vmDiskPath);
						if (disks == null) {
							disks = new Vector();
							disks.add(vmDiskPath);
							vmProps.put("DISKS",disks); //No I18N
						}
					}

					if (disks != null && !disks.isEmpty()) {
						rr1.set("NUM_VDISK",disks.size());
					}

					exDataObject.addRow(rr1);

					// Each comma-separated NIC name from the script becomes a VMNICProps row keyed
					// by VM id and entity name.
					if(props != null && props.getProperty("nicName") != null) {

						Map vmNicCriteriaMap = new HashMap(2);
						vmNicCriteriaMap.put("vm_id",id+"");

						String nicNames =  props.getProperty("nicName");
						String[] nicNamesArray = nicNames.split(","); //No I18N
						for(int i = 0;i<nicNamesArray.length;i++) {

							String nicName = nicNamesArray[i];
							HyperVLogger.printLog(4,"nicName = "+nicName);
							vmNicCriteriaMap.put("vmnic_entityname",(String)nicName);
							long netid = GuestNicIdProvider.getInstance().getId(vmNicCriteriaMap);
							Row ro = new Row("VMNICProps");
							ro.set("VMNIC_ID",netid);
							ro.set("VMNIC_ENTITYNAME",nicName);
							ro.set("VM_ID",id);
							ro.set("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
							exDataObject.addRow(ro);
						}
					}

					// Resource-share rows are written only when VirtualSystem5 matched this VM; an
					// existing rule id is reused, and if creating one fails the id stays -1.
					if (vmProps.get("CPU_LIMITMHZ") != null) {
						Row row = new Row("VResSharingRules");
						Map criteriaMap = new HashMap(10);
						criteriaMap.put("entity_id",new Long(id));

						DefaultIdProvider resShareIdProvider = VResShareIdProvider.getInstance();
						long vresShareId = resShareIdProvider.getIdIfExist(criteriaMap);

						if(vresShareId == -1L){

							try {
								vresShareId = resShareIdProvider.getNewId(criteriaMap);
							} catch (Exception ex) {
								HyperVLogger.printErr(1, "[vimonitor.exception] could not create new id for vm ResourceShare -> "+criteriaMap, ex); // No I18N
							}
						}

						row.set("VRESSHARE_RULEID",vresShareId);
						row.set("ENTITY_ID",id);
						row.set("CPU_RESERVATIONMHZ",vmProps.get("CPU_RESERVATIONMHZ"));
						row.set("CPU_LIMITMHZ",vmProps.get("CPU_LIMITMHZ"));
						row.set("MEM_RESERVATIONMB",vmProps.get("MEM_RESERVATIONMB"));
						row.set("MEM_LIMITMB",vmProps.get("MEM_LIMITMB"));
						exDataObject.addRow(row);
					}

					// VM CPU names are prefixed with "CPU" just like host CPUs, with ids keyed by
					// vm_id and cpu_name.
					if (vmProps.get("CPUS") != null) {
						Map vmCPUcriteriaMap = new HashMap(2);
						vmCPUcriteriaMap.put("vm_id",id+"");
						Vector vmCpu = (Vector)vmProps.get("CPUS");
						if (!vmCpu.isEmpty()) {


							Enumeration enu = vmCpu.elements();
							while(enu.hasMoreElements()) {
								String cpuname = (String)enu.nextElement();
								HyperVLogger.printLog(4,"cpuname = "+cpuname);
								cpuname = "CPU"+ cpuname;
								vmCPUcriteriaMap.put("cpu_name",(String)cpuname);
								long cpuid = VMCpuIdProvider.getInstance().getId(vmCPUcriteriaMap);
								Row ro = new Row("VMCPUInstance");
								ro.set("CPU_ID",cpuid);
								ro.set("VM_ID",id);
								ro.set("CPU_NAME",cpuname);									
								exDataObject.addRow(ro);
							}
						}
					}

					// Each disk is tied to the first host LUN whose canonical name prefixes its
					// path, defaulting to LUN -1 and an empty name, and to a datastore through
					// getDataStoreID.
					if (vmProps.get("DISKS") != null) {

						Map vmDiskCriteriaMap = new HashMap(2);
						vmDiskCriteriaMap.put("vm_id",id+"");
						Vector vmDisk = (Vector)vmProps.get("DISKS");
						if (!vmDisk.isEmpty()) {
							Enumeration enu = vmDisk.elements();
							while(enu.hasMoreElements()) {
								String diskname = (String)enu.nextElement();
								HyperVLogger.printLog(4,"diskname = "+diskname);
								Properties pp = getLUNDetails(vhostID, diskname);	
								vmDiskCriteriaMap.put("lun_id",pp.getProperty("LUN_ID","-1"));
								vmDiskCriteriaMap.put("canonical_name",pp.getProperty("CANONICAL_NAME",""));									
								long diskid = VMDiskIdProvider.getInstance().getId(vmDiskCriteriaMap);
								Row ro = new Row("VMLunMapping");
								ro.set("VMDISK_ID",diskid);
								ro.set("VM_ID",id);
								ro.set("LUN_ID",Long.valueOf(pp.getProperty("LUN_ID","-1")));
								ro.set("CANONICAL_NAME",pp.getProperty("CANONICAL_NAME",""));
								exDataObject.addRow(ro);

								long datastoreID = getDataStoreID(vhostID, diskname);
								Row r2 = new Row("VMDatastoreMap");
								r2.set("VM_ID",id);
								r2.set("VDATASTORE_ID",datastoreID);
								r2.set("VMDISK_PATH",diskname);
								exDataObject.addRow(r2);
							}									
						}
					}

					// NIC entity names are the VM name plus the last character of the WMI adapter
					// name: VM "web" with a name ending in "1" gives "web1".
					if (vmProps.get("NETS") != null) {

						Map vmNicCriteriaMap = new HashMap(2);
						vmNicCriteriaMap.put("vm_id",id+"");

						Vector vmNet = (Vector)vmProps.get("NETS");
						if (!vmNet.isEmpty()) {

							Enumeration enu = vmNet.elements();
							while(enu.hasMoreElements()) {
								String netname = (String)enu.nextElement();
								HyperVLogger.printLog(4,"netname = "+netname);
								String nicName = vmName+netname.substring(netname.length() - 1);
								HyperVLogger.printLog(4,"nicName = "+nicName);							
								vmNicCriteriaMap.put("vmnic_entityname",(String)nicName);
								long netid = GuestNicIdProvider.getInstance().getId(vmNicCriteriaMap);
								Row ro = new Row("VMNICProps");
								ro.set("VMNIC_ID",netid);
								ro.set("VMNIC_ENTITYNAME",nicName);
								ro.set("VM_ID",id);
								ro.set("LAST_UPDATED_TIME",new Timestamp(System.currentTimeMillis()));
								exDataObject.addRow(ro);
							}								
						}
					}

					exDataObject.add();
				}
		
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		
		// The finished status is set even when single VMs failed inside their own try blocks.
		ddsh.setMessage(deviceName,NmsUtil.GetString("webclient.hyperv.add.success"));
		ddsh.setStatus(deviceName,"HYPERV_DISCOVERY_FINISHED");
	}
	
	
	
	/**
	 * Returns true only if the Active Directory namespace yields at least one row with a
	 * CommonName; an empty result throws on getValueAt and, like any query error, gives false.
	 */
	public boolean isDomainController(String ipAddress, Properties props) {
		boolean isDC = false;
		ArrayList variableColumns = new ArrayList();;
		variableColumns.add("CommonName");
		String className = "MSAD_DomainController";
		
		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(ipAddress, props, className, variableColumns);		
		dataFetchProps.setProperty("NAME_SPACE","ROOT\\MicrosoftActiveDirectory");
		HyperVLogger.printLog(4, "datafetchprops = "+dataFetchProps);
		
		DefaultTableModel wmiOpTableModel;
		try {
			wmiOpTableModel = wmiDataFetcher.getWMIDataAsTableModel(dataFetchProps);
			HyperVLogger.printLog(4, "wmiOpTableModel vector = "+wmiOpTableModel.getDataVector());
		
			String dcName = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("CommonName")).toString();
			HyperVLogger.printLog(4, "Domain Controller Name = "+ dcName);		
			isDC = true;
		}
		catch (WMIDataException wde) {
			HyperVLogger.printErr(4, "NamespaceException", wde);
		}
		catch (Exception e) {
			HyperVLogger.printErr(4, "Exception",e);
		}
		return isDC;
	}
	
	
	/**
	 * Returns the first managed object whose node DNS name equals the argument, with moName as a
	 * String and moID as a Long; no match or an error yields empty Properties.
	 */
	private Properties getMOProps(String name) {
		Properties toReturn = new Properties();
		String query = "select ManagedObject.NAME,ManagedObject.MOID from ManagedObject, Node where ManagedObject.NAME=Node.NAME and Node.DNSNAME= ?"; //NO I18N
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1,name);
			rs = stmt.executeQuery(); 
			if (rs.next()) {
				toReturn.setProperty("moName",rs.getString("NAME"));
				toReturn.put("moID",rs.getLong("MOID"));
			}			
		} 
		catch(Exception ee) {
			ee.printStackTrace();
		} 
		finally	{
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
		   } catch (Exception e) {
				
		   }
		}
		
		HyperVLogger.printLog(4,"toReturn = "+toReturn);
		return toReturn;
	}
	
	
	/**
	 * Returns the first LUN of the host whose canonical name is a prefix of diskName, as LUN_ID
	 * and CANONICAL_NAME strings, or empty Properties when none is found or the query fails.
	 */
	private Properties getLUNDetails(long vHostID, String diskName) {
		Properties toRet = new Properties();
		String sql  = "select LUN_ID, CANONICAL_NAME from LUNProps where VHOST_ID="+vHostID;
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql);
			while (rs.next()) {
				long id =  rs.getLong(1);
				String canName = rs.getString(2);
				if (diskName.startsWith(canName)) {
					toRet.setProperty("LUN_ID",String.valueOf(id));
					toRet.setProperty("CANONICAL_NAME",canName);
					break;
				}
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception ee) {}			
		}
		HyperVLogger.printLog(4,"toRet = "+toRet);
		return toRet;
	}


	/**
	 * Scans the host's datastores and stops at the first whose name is a prefix of diskName,
	 * returning its id.
	 */
	private long getDataStoreID(long vHostID, String diskName) {
		long id = -1;
		String sql  = "select VDATASTORE_ID, DATASTORE_NAME from VDatastoreProps where VHOST_ID="+vHostID;
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql);
			while (rs.next()) {
				id =  rs.getLong(1);
				String dsName = rs.getString(2);
				if (diskName.startsWith(dsName)) {
					break;
				}
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception ee) {}			
		}
		return id;
	}

	
	/**
	 * Maps the managed object to the credential only when that credential's type is windows, case
	 * ignored; any failure, including a missing credential row, returns false.
	 */
	private boolean addToWMICredentialMap(long moID, long credentialID){
		try {
	
			if (!getType(credentialID).equalsIgnoreCase("windows")) {
				return false;
			}
			DataObject wmiCredentialMapDO = DataAccess.constructDataObject();
			Row wmiCredentialRow = new Row("WMICredentialMap");
			wmiCredentialRow.set("MOID", new Long(moID));
			wmiCredentialRow.set("CREDENTIALID", new Long(credentialID));
			wmiCredentialMapDO.addRow(wmiCredentialRow);
	
			if (wmiCredentialMapDO.isEmpty()) {
				return false;
			}
	
			DataAccess.add(wmiCredentialMapDO);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Reads TYPE from the first CredentialManager row with this id; with no row, getFirstValue
	 * yields nothing to call toString on, and the caller catches the resulting exception.
	 */
	private String getType(long credentialID) throws DataAccessException {
		SelectQuery credTypeQuery = new SelectQueryImpl(new Table("CredentialManager"));
		credTypeQuery.addSelectColumn(new Column("CredentialManager", "*"));
		Criteria credTypecriteria = new Criteria(new Column("CredentialManager", "CREDENTIALID"), new Long(credentialID), 0);
		credTypeQuery.setCriteria(credTypecriteria);
		DataObject typeDO = DataAccess.get(credTypeQuery);
		String type = typeDO.getFirstValue("CredentialManager", "TYPE").toString();
		return type;
	}
	
}
