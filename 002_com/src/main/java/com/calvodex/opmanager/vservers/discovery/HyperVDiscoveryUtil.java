/*
 * Discovers and re-syncs a Hyper-V host's virtual machines, physical network adapters and storage
 * volumes by querying the host over WMI and reconciling the results with database tables. A lazily
 * created singleton holds the topology API, the WMI fetcher and an expression evaluator that all
 * calls share. reDiscoverHostProps drives the main path: it refreshes the managed object's IP,
 * lists VMs over WMI, compares them with VMProperties rows by name, clears or sets the
 * marked-for-delete flag, re-syncs datastores and schedules a collector when new VMs appear.
 * Credentials come from getCredentialProps, and getVMs calls isV2Device first because that call
 * records the host type in VIEntityUtil.hyperVHostType, which getVMs then reads.
 */
package com.calvodex.opmanager.vservers.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import com.calvodex.opmanager.vservers.dataproviders.LUNIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.PhysicalNICIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VDatastoreIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostDiskIdProvider;
import com.calvodex.opmanager.vservers.hyperv.HyperVWMIDataCollector;
import com.calvodex.opmanager.vservers.hyperv.VIWMIScheduler;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Reached only through getInstance; the private constructor looks up the topology API and the WMI
 * fetcher once for the shared instance.
 */
public class HyperVDiscoveryUtil {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static HyperVDiscoveryUtil hDiscUtil = null;
    
    /**
     * Set in the constructor and looked up again in reDiscoverHostProps if it is still null there.
     */
    private TopoAPI tApi = null;
    /**
     * Fetcher that turns a property set into a WMI query result as a DefaultTableModel; every WMI
     * read in this class goes through it.
     */
    private WMIDataFetcherInterface df;
    /**
     * Turns a polled-data expression into postfix tokens and tells operators apart from column
     * names in getVariables.
     */
    private ExpressionEvaluator ee = new ExpressionEvaluator();
    /**
     * Host table that the datastore methods read to map a DNS name to its VHOST_ID.
     */
    private static final String VI_HOST_TABLE = "VHostProps";
	
    private  HyperVDiscoveryUtil() {
    	tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    	df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
    }
    
    public static HyperVDiscoveryUtil getInstance() {
        if (hDiscUtil == null) {
            hDiscUtil = new HyperVDiscoveryUtil();
        }
        return hDiscUtil;
    }
    
    /**
     * Returns true only if a Msvm_ComputerSystem query in the Hyper-V namespace returns a first
     * row with a Description column. Any failure, including an empty result that makes
     * getValueAt(0, ...) throw, is logged and yields false. The namespace is chosen by isV2Device,
     * which also records the host type for this address as a side effect.
     */
    public boolean isHyperVMachine(String ipAddress, Properties props) {
    	boolean toRet = false;
		ArrayList variableColumns = new ArrayList();
		variableColumns.add("Description");
		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(ipAddress, props, "Msvm_ComputerSystem", variableColumns);
		DefaultTableModel wmiOpTableModel = null;
    	try {
    		boolean isV2 = isV2Device(ipAddress, props);
	    	if(isV2){
	    		HyperVLogger.printLog(1, "The device which we are trying to add is Hyper-V version 2...");
	    		// The V2 namespace is chosen only when the OS caption matched one of the
	    		// substrings that isV2Device checks.
	    		dataFetchProps.setProperty("NAME_SPACE", "ROOT\\VIRTUALIZATION\\V2");
	    	}
	    	else{
	    		HyperVLogger.printLog(1, "The device which we are trying to add is Hyper-V version 1...");
	    		dataFetchProps.setProperty("NAME_SPACE", "ROOT\\VIRTUALIZATION");
	    	}
	    	wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
	    	// This read is the actual check: with no row or no Description column it throws, and
	    	// toRet stays false.
	    	String description = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("Description")).toString();
			toRet = true;
		} catch (Exception wde) {
			HyperVLogger.printErr(1, "NamespaceException", wde);
		}
    	return toRet;
    }
    
    /**
     * Re-syncs one host in a fixed order: refresh the managed object's IP from DNS, list VMs over
     * WMI, compare them by name with VMProperties rows, clear the delete flag on VMs seen again,
     * flag missing VMs for delete, re-sync datastores, then schedule collection if any VM is new.
     * It returns true in every case; failures are printed, not thrown.
     */
    public boolean reDiscoverHostProps(String dnsName, String moName) {
    	Boolean result = Boolean.FALSE;
    	try {
    		if (tApi == null) {
    			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    		}
    		ManagedObject mo = null;
    		Properties moProps = null;
    		try {
    			// The object is checked out here and must be unlocked in the finally block below,
    			// even when the IP update fails.
    			mo = tApi.checkOut(moName, 5);
    			moProps = mo.getProperties();
    			HardwareSensorUtil.populateHardwareInfo(mo, "Property Update");
    			HyperVLogger.printLog(4, "moProps = " + moProps);
    			String oldIP = (String)moProps.get("ipAddress");
    			// The DNS name is resolved on every rediscovery; when the result differs from the
    			// stored ipAddress, both the topology object and the PolledData rows that carry
    			// the old agent address are repointed.
    			String newIP = InetAddress.getByName(dnsName).getHostAddress();
    			HyperVLogger.printLog(4, "newIP = " + newIP);
    			if (!oldIP.equals(newIP)) {
    				TopoObject to = (TopoObject)mo;
    				to.setIpAddress(newIP);
    				tApi.updateObject(mo,false, true);
    				// Runs after updateObject so that polled data follows the object's new
    				// address.
    				updatePDAgent(newIP, oldIP);
    			}
    		}
    		catch(Exception ex) {
    			HyperVLogger.printErr(4, "Problem for updating TopoObject at the time of rediscover hostprops", ex);
    		}
    		finally {
    			if(mo != null) {
    				tApi.unlock(mo);
    			}
    		}
    		// getVMs rethrows its failures, so a WMI error here skips all of the reconciliation
    		// below and lands in the outer catch.
    		Vector vms = getVMs(moName, dnsName);
    		HyperVLogger.printLog(4, "vms from device = " + vms);
    		// Two database views are used: every VM name stored for the host, and a name-to-VM_ID
    		// map that holds only the VMs flagged MARKED_FOR_DELETE.
    		Vector vmsInDB = getVMsFromDB(dnsName);
    		HashMap vmsInDBMap = (HashMap) getVMsFromDBMap(dnsName);
    		HyperVLogger.printLog(1, "vms from db = " + vmsInDB);
    		List noChangeList = new ArrayList();
    		List toAddList = new ArrayList();
    		List toDeleteList = new ArrayList();
    		// Holding the marked for delete VM list
    		ArrayList markedForDeleteList = new ArrayList();
    		Enumeration en = vms.elements();
    		while (en.hasMoreElements()) {
    			HashMap vmdetails = (HashMap)en.nextElement();
    			// Matching against the database uses ElementName alone.
    			String vmName = (String)vmdetails.get("ElementName");
    			String vmUUID = (String)vmdetails.get("Name");
    			boolean vmPresent = isVMInDB(vmName, vmsInDB);
    			try {
    				// A VM that the device still reports but that is flagged for delete has come
    				// back, so its name is queued to have the flag cleared.
    				boolean vmMarkedDeletePresent = vmsInDBMap.containsKey(vmName);
    				// Add to the Mark for Delete list
    				if(vmMarkedDeletePresent) {
    		    		markedForDeleteList.add(vmName);
    				}
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace(); 
	    		}
    			// A name the device reports twice lands in the same list twice; deletion only asks
    			// whether a database name is in noChangeList, so the duplicate has no effect
    			// there.
    			if (vmPresent) {
    				noChangeList.add(vmName);
    			}
    			else {
    				toAddList.add(vmName);
    			}
    		}
    		// Update Marked For Delete as False
	    	if(markedForDeleteList.size()>0) {
	    		// Every name queued here is already in noChangeList, so getVMsToDelete never flags
	    		// it again in the same pass.
	    		updateMarkFoDelete(markedForDeleteList, vmsInDBMap);
	    	}
    		// Yields the database names that the device no longer reports. For example, a database
    		// holding {a, b, c} and a device reporting {a, c, d} give a delete list of {b} and an
    		// add list of {d}.
    		toDeleteList = getVMsToDelete(vmsInDB, noChangeList);
    		HyperVLogger.printLog(4, "NoChangeList = " + noChangeList);
    		HyperVLogger.printLog(4, "toAddList = " + toAddList);
    		HyperVLogger.printLog(4, "toDeleteList = " + toDeleteList);
    		if (!toDeleteList.isEmpty()) {
    			deleteVM(toDeleteList, moName, dnsName);
    		}
    		//Update datastore names after Re-discovery
    		updateDatastoreNames(moProps);
    		
    		// addVM does not receive toAddList; one collection run is scheduled for the whole
    		// host, however many names are new.
    		if (!toAddList.isEmpty()) {
    			// There might be one or more vms to be added
    			addVM(dnsName, moName);
    		}
    	} catch (Exception ee) {
    		ee.printStackTrace();
    	}
    	return true;
    }
    
    /**
     * Collects physical adapters through the HyperV.HostSystem6 polled-data definition and adds
     * UplinkAdapterProps rows for adapters that PhysicalNICIdProvider does not know yet. Returns
     * false if no data came back or if any step throws, and true otherwise.
     */
    public boolean reDiscoverNetworkAdapters(String vHostID){
    	boolean result = Boolean.FALSE;
    	try {
    		Map vHostProps = VIEntityUtil.getVHostPropsForEntityId(vHostID);
    		String moName = (String)vHostProps.get("ENTITY_NAME");
    		String vHostName = (String) vHostProps.get("VHOST_DNS_NAME");
    		Properties props = getCredentialProps(moName, vHostName);
    		String collectDataName = new String("HyperV.HostSystem6");
    		props.setProperty("collectDataName", collectDataName);
    		Vector data = collectDataUsingWMI(vHostName, props);
    		if(data == null || data.isEmpty()) {
    			return result;
    		}
    		Vector adapterLists = new Vector();
    		DataObject dObj = DataAccess.constructDataObject();
    		Map netcriteriaMap = new HashMap(2);
    		netcriteriaMap.put("hostId", vHostID);
    		for(int i=0; i<data.size(); i++) {
    			Map valueMap = (Map) data.get(i);
    			String uplinkName = (String) valueMap.get("Name");
    			// Repeated adapter names get a numeric suffix so that each name is unique within
    			// this run; three adapters named eth become eth, eth_2 and eth_3, in the order WMI
    			// returned them.
    			int index = 2;
    			String adapterName = new String(uplinkName);
    			while(adapterLists.contains(adapterName)) {
    				adapterName = uplinkName+'_'+index;
    				index++;
    			}
    			adapterLists.add(adapterName);
    			netcriteriaMap.put("uplinkName", adapterName);
    			// Returns -1 when no ID exists for this host and adapter name; only then is a new
    			// ID allocated and a row built.
    			long vHostNetID = PhysicalNICIdProvider.getInstance().getIdIfExist(netcriteriaMap);
    			if(vHostNetID == -1) {
    				vHostNetID = PhysicalNICIdProvider.getInstance().getNewId(netcriteriaMap);
    				Row ro = new Row("UplinkAdapterProps");
    				ro.set("UPLINK_ID", vHostNetID);
    				ro.set("VHOST_ID", vHostID);
    				ro.set("UPLINK_STATUS",1);
    				ro.set("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
    				ro.set("UPLINK_NAME", adapterName);
    				ro.set("UPLINK_MAC", valueMap.get("MACAddress"));
    				ro.set("VENDOR_DESC", valueMap.get("Manufacturer"));
    				ro.set("UPLINK_DRIVER", valueMap.get("ServiceName"));
    				dObj.addRow(ro);
    			}
    			else{
    				HyperVLogger.printLog(4, "Network adapater "+uplinkName+ " already exists for the host id : "+vHostID);
    			}
    			HyperVLogger.printLog(4, "DataObject to be added after rediscovery = "+dObj);
    			// Called once per adapter with the same DataObject, which keeps the rows added
    			// across the whole loop.
    			DataAccess.add(dObj);
    		}
    		result = Boolean.TRUE;
    	}catch(Exception ee){
    		ee.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Loads the WMIClass and WMIPolledData definition named by the collectDataName property and
     * works out which WMI columns its expression and instance need. It then queries the host and
     * returns one map per result row, keyed by those column names. An empty result gives an empty
     * Vector, while a failure before row processing gives null, which callers must check for.
     */
    public Vector collectDataUsingWMI(String vHostName, Properties props) {
    	Vector toRet = new Vector();
    	try {
    		String collectDataName = props.getProperty("collectDataName");
    		Vector tableList = new Vector();
    		tableList.addElement("WMIClass");
    		tableList.addElement("WMIPolledData");
    		DataObject wmiPolledDataDO = DataAccess.get(tableList,
    				new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataName,
    						0));
    		HyperVLogger.printLog(4, "wmiPolledDataDO " + wmiPolledDataDO);
    		String nameSpace = (String) wmiPolledDataDO.getFirstValue("WMIClass", "NAMESPACE");
    		String className = (String) wmiPolledDataDO.getFirstValue("WMIClass", "CLASSNAME");
    		String criteria = (String) wmiPolledDataDO.getFirstValue("WMIPolledData",
    				"CRITERIA");
    		String expression = (String) wmiPolledDataDO.getFirstValue("WMIPolledData",
    				"EXPRESSION");
    		String instance = (String) wmiPolledDataDO.getFirstValue("WMIPolledData",
    				"INSTANCE");
    		// The postfix tokens feed getVariables, which keeps only the bare column names.
    		Vector expressionPostFix = ee.convert_toPostFix(expression);
    		ArrayList variableColumns = getVariables(expressionPostFix);
    		ArrayList instanceExpr = null;
    		// The instance string is split on '+', and only its $-prefixed parts are added as
    		// columns, without the $; for example, "$Name+Drive" adds Name.
    		if (instance != null) {
    			instanceExpr = getStringExpressionAsArrayList(instance);
    			mergeVariablesAlone(variableColumns, instanceExpr);
    		}
    		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(vHostName, props, nameSpace,
    				className, variableColumns, criteria);
    		HyperVLogger.printLog(4, "dataFetchProps = " + dataFetchProps);
    		DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
    		if (wmiOpTableModel != null) {
    			// A failure while reading rows leaves toRet holding the rows gathered so far, and
    			// that partial list is returned.
    			try {
    				ArrayList wmiTableColumns = new ArrayList();
    				int totCols = wmiOpTableModel.getColumnCount();
    				for (int i = 0; i < totCols; i++) {
    					HyperVLogger.printLog(4, "wmicolumnname = " + wmiOpTableModel.getColumnName(i));
    					wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
    				}
    				int totRows = wmiOpTableModel.getRowCount();
    				HyperVLogger.printLog(4, "totRows = " + totRows);
    				// Unlike getVMs, this loop keeps every row, including the first.
    				int startRow = 0;
    				if (totRows > 0) {
    					for (int i = startRow; i < totRows; i++) {
    						HashMap valueMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel,
    								wmiTableColumns);
    						toRet.add(valueMap);
    					}
    				}
    			} catch (Exception ee) {
    				ee.printStackTrace();
    			}
    		}
    		return toRet;
    	} catch (Exception ee) {
    		ee.printStackTrace();
    		return null;
    	}
    }
    
    
    /**
     * Appends each $-prefixed token of toBeMerged to src without its $; for example, ["$Name", "
     * Size"] adds Name only, and all other tokens are dropped. A token that is blank after
     * trimming throws from charAt(0), which the caller's outer catch turns into a null result.
     */
    private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {
    	Iterator ite = toBeMerged.iterator();
    	while (ite.hasNext()) {
    		String varTok = ite.next() + "";
    		varTok = varTok.trim();
    		if (varTok.charAt(0) == '$') {
    			src.add(varTok.substring(1, varTok.length()));
    		}
    	}
    }
    
    /**
     * Keeps, in their original order and with duplicates, the postfix tokens that are not whole
     * integers, not operators as ee.oper judges them and not $-prefixed; these are the WMI column
     * names to fetch.
     */
    private ArrayList getVariables(Vector postFixVect) {
    	ArrayList variAl = new ArrayList();
    	String ele = null;
    	Enumeration enu = postFixVect.elements();
    	while (enu.hasMoreElements()) {
    		ele = (String) enu.nextElement();
    		if (!(isNumber(ele)) && !(ee.oper(ele)) && !(ele.startsWith("$"))) {
    			variAl.add(ele);
    		}
    	}
    	return variAl;
    }
    
    /**
     * Only integer tokens count as numbers; a decimal such as 1.5 fails Long.parseLong, so
     * getVariables treats it as a column name.
     */
    private boolean isNumber(String ele) {
    	try {
    		Long.parseLong(ele);
    		return true;
    	} catch (NumberFormatException nfe) {
    		return false;
    	}
    }
    
    /**
     * Splits on '+' without trimming, and StringTokenizer skips empty tokens, so "$A++B" yields
     * [$A, B].
     */
    private ArrayList getStringExpressionAsArrayList(String strExpr) {
    	ArrayList variAl = new ArrayList();
    	StringTokenizer varToks = new StringTokenizer(strExpr, "+");
    	while (varToks.hasMoreTokens()) {
    		String varTok = varToks.nextToken();
    		variAl.add(varTok);
    	}
    	return variAl;
    }
    /**
     * Rewrites the AGENT column of every PolledData row from the old address to the new one;
     * errors are printed and do not stop rediscovery.
     */
    private void updatePDAgent(String newIP, String oldIP) {
    	String sql = "update PolledData set AGENT='"+newIP+"' where AGENT = '"+oldIP+"'";
    	try {
    		NmsUtil.relapi.executeTheStatement(sql);
    	}
    	catch(Exception ee) {
    		ee.printStackTrace();
    	}
    }
    
    /**
     * Lists the VMs on a host over WMI as maps holding Name and ElementName. It first runs
     * isV2Device, which fills VIEntityUtil.hyperVHostType for the resolved address, then stores
     * that type on the host's VHostProps row and picks the matching namespace. Any exception
     * outside the row loop is logged and rethrown to reDiscoverHostProps.
     */
    private Vector getVMs(String moName, String dnsName) throws Exception{
    	Vector vms = new Vector();
    	try {
    		String collectMachineName = dnsName;
    		Properties prop = getCredentialProps(moName, dnsName);
    		String ipAddress = VIEntityUtil.getIPAddressFromName(dnsName);
    		boolean isV2 = isV2Device(ipAddress, prop);
    		String query = "";
    		try {
	            // Quotes in moName are doubled; the type string comes from the map entry that
	            // isV2Device has just written.
	            query = "UPDATE VHostProps SET VHOST_TYPE='"+VIEntityUtil.hyperVHostType.get(ipAddress)+"' WHERE VHOST_ID in(SELECT ENTITY_ID FROM VIEntityMOMap JOIN ManagedObject ON MO_ID = MOID WHERE NAME='"+moName.replace("'", "''")+"')";
	    		NmsUtil.relapi.execute(query);
    		} catch (Exception exc) {
    			HyperVLogger.printLog(1,"Error While Updating the VHost Type for the HyperV device:  "+moName+" Exception is : "+exc);
    		}
    		String nameSpace = "ROOT\\VIRTUALIZATION";
			// If the map holds no type for this address, get returns null and this call throws,
			// which is logged and rethrown.
			if(VIEntityUtil.hyperVHostType.get(ipAddress).equals("HYPERV_V2")) {
				nameSpace = "ROOT\\VIRTUALIZATION\\V2";
			}
    		String className = "Msvm_ComputerSystem";
    		ArrayList variableColumns = new ArrayList();
    		variableColumns.add("Name");
    		variableColumns.add("ElementName");
    		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, prop, nameSpace, className, variableColumns, null);
    		HyperVLogger.printLog(4, "dataFetchProps = " + dataFetchProps);
    		DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
    		if(wmiOpTableModel!=null) {
    			try {
    				ArrayList wmiTableColumns = new ArrayList();
    				int totCols = wmiOpTableModel.getColumnCount();
    				for (int i = 0; i < totCols; i++) {
    					HyperVLogger.printLog(4, "wmicolumnname = "+ wmiOpTableModel.getColumnName(i));
    					wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
    				}
    				int totRows = wmiOpTableModel.getRowCount();
    				HyperVLogger.printLog(4, "totRows = " + totRows);
    				// Starting at row 1 means that a result with one row yields an empty Vector.
    				int startRow = 1;//The first row is for host mostly
    				for(int i=startRow; i<totRows; i++) {
    					HashMap valueHashMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns);
    					HyperVLogger.printLog(4, "ValueHashMap = "+valueHashMap);
    					vms.add(valueHashMap);
    				}
    			}catch (Exception exp) {
    				exp.printStackTrace();
    			}
    		}
    	}catch (Exception ee) {
    		HyperVLogger.printErr(1, "Exception while getting VMs list for the host - "+moName, ee);
    		throw ee;
    	}
    	return vms;
    }
    
    /**
     * Resolves the WMI user name and password for a host in three tiers. Empty strings are used
     * when the host resolves to this server's own address; otherwise the HRDetails row whose
     * AGENTNAME equals moName is used; failing that, the CommonCredential row linked through
     * WMICredentialMap by the object's MOID. A dnsName that cannot be resolved throws to the
     * caller.
     */
    public Properties getCredentialProps(String moName, String dnsName) throws Exception {
    	String userName = "";
    	String password = "";
    	long credentiaID;
    	Properties prop = new Properties();
    	String hostIpAddress = InetAddress.getByName(dnsName).getHostAddress();
    	String localIPAddress = InetAddress.getLocalHost().getHostAddress();
    	if (hostIpAddress.equals(localIPAddress)) {
    		prop.setProperty("userName", userName); //No I18N
    		prop.setProperty("password", password); //No I18N
    		return prop;
    	}
    	// getHRDetails returns null both when no row matches and when the query fails, so either
    	// case falls through to the credential-map lookup.
    	Properties pp = getHRDetails(moName);
    	if ((pp != null) && (!pp.isEmpty())) {
    		userName = pp.getProperty("USERNAME");
    		password = pp.getProperty("PASSWORD");
    	}
    	else {
    		// getMOID and getCredentialID return -1 when nothing matches; the -1 ID is still
    		// queried, and if it matches no rows the empty strings remain.
    		long moid = getMOID(moName);
    		credentiaID = getCredentialID(moid);
    		DataObject commonCredentialDO = getcommonCredentialDO(credentiaID);
    		Iterator ite = commonCredentialDO.getRows("CommonCredential");
    		// If several rows match, the last one read wins.
    		while (ite.hasNext()) {
    			Row commonCredentialRow = (Row) ite.next();
    			userName = commonCredentialRow.getOriginalValue("USERNAME").toString();
    			password = commonCredentialRow.getOriginalValue("PASSWORD").toString();
    		}
    	}
    	prop.setProperty("userName", userName);
    	prop.setProperty("password", password);
    	return prop;
    }
    
    /**
     * Reads the first HRDetails row for the agent name; a null result covers both no match and a
     * query failure.
     */
    private Properties getHRDetails(String name) {
    	Properties toRet = null;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
    		selectQuery.addSelectColumn(new Column("HRDetails", "*"));
    		selectQuery.setCriteria(new Criteria(new Column("HRDetails", "AGENTNAME"), name, 0));
    		DataObject dataObj = DataAccess.get(selectQuery);
    		Iterator itr = dataObj.getRows("HRDetails");
    		if (itr.hasNext()) {
    			Row row = (Row) itr.next();
    			toRet = new Properties();
    			toRet.setProperty("USERNAME", (String) row.get("USERNAME"));
    			toRet.setProperty("PASSWORD", (String) row.get("PASSWORD"));
    		}
    	} catch (Exception ee) {
    		ee.printStackTrace();
    	}
    	return toRet;
    }
    
    /**
     * Looks up MOID by NAME first and by DISPLAYNAME only when that finds nothing; returns -1 when
     * neither matches or the query fails.
     */
    private long getMOID(String name) {
    	ResultSet rs = null;
    	long id = -1;
    	String escapedName = name.replace("'", "''");
    	String query = "select MOID from ManagedObject where NAME = '" + escapedName + "'";
    	try {
    		rs = NmsUtil.relapi.query(query);
    		if (rs.next()) {
    			id = rs.getLong(1);
    		} else {
    			query = "select MOID from ManagedObject where DISPLAYNAME = '" + escapedName + "'";
    			rs = NmsUtil.relapi.query(query);
    			if (rs.next()) {
    				id = rs.getLong(1);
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
    			catch (Exception e) {
    			}
    	}
    	HyperVLogger.printLog(4, "moid  = " + id);
    	return id;
    }
    
    /**
     * Returns the first CREDENTIALID mapped to the MOID, or -1 when there is none or the query
     * fails.
     */
    private long getCredentialID(long moid) {
    	long id = -1;
    	String query = "select CREDENTIALID from WMICredentialMap where MOID = " + moid;
    	ResultSet rs = null;
    	try {
    		rs = NmsUtil.relapi.query(query);
    		if (rs.next()) {
    			id = rs.getLong(1);
    		}
    	}
    	catch(Exception ee) {
    		ee.printStackTrace();
    	}
    	finally {
    		try {
    			if (rs != null) {
    				rs.close();
    			}
    		}
    		catch(Exception e) {
    		}
    	}
    	HyperVLogger.printLog(4, "moid  = " + moid + "  and credentialid = " + id);
    	return id;
    }
    
    /**
     * Fetches every CommonCredential column for the given credential ID; DataAccess errors
     * propagate to getCredentialProps.
     */
    private DataObject getcommonCredentialDO(long credentialID) throws DataAccessException {
    	SelectQuery commonCredentialquery = new SelectQueryImpl(new Table("CommonCredential"));
    	commonCredentialquery.addSelectColumn(new Column("CommonCredential", "*"));
    	Criteria commonCredentialCriteria = new Criteria(new Column("CommonCredential", "CREDENTIALID"), new Long(credentialID),
    			0);
    	commonCredentialquery.setCriteria(commonCredentialCriteria);
    	return DataAccess.get(commonCredentialquery);
    }
    
    /**
     * Builds one row's map from column name to string value for the requested variables that exist
     * among the table's column names. Requested names with no matching column are left out, so
     * asking for [Name, Size] when only Name came back gives {Name=...}. A null cell throws from
     * toString.
     */
    private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel, ArrayList wmiTableColumns) {
    	HashMap variableValueMap = new HashMap();
    	Iterator ite = variableColumns.iterator();
    	while (ite.hasNext()) {
    		String variable = ite.next() + "";
    		int variableColumnPosition = wmiTableColumns.indexOf(variable);
    		if (variableColumnPosition != -1) {
    			String wmiValue = wmiOpTableModel.getValueAt(rowNo, variableColumnPosition).toString();
    			variableValueMap.put(variable, wmiValue);
    		}
    	}
    	return variableValueMap;
    }
    
    /**
     * Collects every VM name stored under the host with this DNS name, including VMs flagged for
     * delete; on an error it returns whatever was read so far.
     */
    private Vector getVMsFromDB(String hostName) {
    	Vector toRet = new Vector();
    	String query = "select VM_NAME from VMProperties, VHostProps where VHostProps.VHOST_ID=VMProperties.VHOST_ID and VHostProps.VHOST_DNS_NAME = '"
    			+ hostName.replace("'", "''") + "'";
    	ResultSet rs = null;
    	try {
    		rs = NmsUtil.relapi.query(query);
    		while (rs.next()) {
    			String vmname = rs.getString(1);
    			toRet.addElement(vmname);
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
    		catch (Exception e) {
    		}
    	}
    	HyperVLogger.printLog(4, "toRet  = " + toRet);
    	return toRet;
    }
    
    /**
     * Performs a linear, exact, case-sensitive match by name.
     */
    private boolean isVMInDB(String vmName, Vector vmsInDB) {
    	Enumeration en1 = vmsInDB.elements();
    	while (en1.hasMoreElements()) {
    		String vmName1 = (String) en1.nextElement();
    		if (vmName.equals(vmName1)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Keeps database order and duplicates; the result is the set of database names not seen on the
     * device.
     */
    private List getVMsToDelete(Vector vmsInDB, List noChangeList) {
    	List toDelList = new ArrayList();
    	Enumeration en1 = vmsInDB.elements();
    	while (en1.hasMoreElements()) {
    		String vmName1 = (String) en1.nextElement();
    		if (!noChangeList.contains(vmName1)) {
    			toDelList.add(vmName1);
    		}
    	}
    	HyperVLogger.printLog(4, "toDelList = " + toDelList);
    	return toDelList;
    }
    
    /**
     * Schedules an immediate HyperVWMIDataCollector run for the host, with only the
     * HyperV.VirtualSystem definition in CDataNames; the host name is also stored under
     * VHOST_NAME.
     */
    private void addVM(String hostName, String moName) {
    	try {
    		Properties props = getCredentialProps(moName, hostName);
    		props.setProperty("VHOST_NAME",hostName);
    		Vector vv = new Vector();
    		vv.addElement("HyperV.VirtualSystem");
    		props.put("CDataNames", vv);
    		VIWMIScheduler.getInstance().scheduleNow(new HyperVWMIDataCollector(hostName, props));
    	}
    	catch(Exception ee) {
    		ee.printStackTrace();
    	}
    }
    
    /**
     * VMs are not removed here. Matching VMProperties rows get MARKED_FOR_DELETE set to true,
     * their polled data for this agent is deleted, and the license helper is called for them with
     * a final argument of false. getVMsFromDBMap later reads the flag so that a VM which returns
     * can have it cleared.
     */
    private void deleteVM(List vmList, String moName, String dnsName) {
    	try{
    		String[] vmNames = new String[vmList.size()];
    		for (int i = 0; i < vmList.size(); i++) {
    			vmNames[i] = (String) vmList.get(i);
    		}
    		Criteria criteria = new Criteria(new Column("VMProperties", "VM_NAME"), vmNames, 8);
    		DataObject dataObject = DataAccess.get("VMProperties", criteria);
    		if (dataObject != null) {
    			Iterator iterator = dataObject.getRows("VMProperties");
    			while (iterator.hasNext()) {
    				Row updateRow = (Row) iterator.next();
    				if (updateRow != null) {
    					updateRow.set("MARKED_FOR_DELETE", true);
    					dataObject.updateRow(updateRow);
    				}
    			}
    			DataAccess.update(dataObject);
    			List<String> dnsNamesList= new ArrayList<String>();
    			dnsNamesList.add(dnsName);
    			// moName serves as the PolledData agent here, while the license call receives the
    			// DNS name.
    			removeHyperVPolledData(moName,vmList);
    			OpManagerLicenseUtil.getInstance().activateVIPolledData(dnsNamesList, vmList, "VIWMI", null, "VirtualMachine",false);//No I18N
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Deletes the PolledData rows for one agent whose PARENTOBJ matches any of the given names.
     * The agent is bound at index 1 and the names at indexes 2 through size+1, so the helper's
     * string must contain exactly one placeholder per entry; for two VMs that is IN (?,?).
     */
    public void removeHyperVPolledData(String agentName, List parentObjs){
    	try {
    		String parentObjInCndn = OpmCommonUtil.getCommaSeperatedStringForPreparedStmt(parentObjs);
    		String pdDeleteQry = "DELETE FROM PolledData WHERE agent=? AND PARENTOBJ IN ("+parentObjInCndn+")";
    		PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(pdDeleteQry);
    		ps.setString(1, agentName);
    		for (int i = 0; i < parentObjs.size(); i++) {
    			ps.setString(i + 2, parentObjs.get(i).toString());
    		}
    		MODBUtil.getInstance().executeUpdateAsPreparedStmt(ps);
    	}catch (Exception e) {
    		HyperVLogger.printErr(1, "Failed to delete PD's for the virtual devices : "+parentObjs, e);
    	}
    }

    // fetch datastore names every rediscovery
    public void updateDatastoreNames(Properties moProps) {
    	// Reconciles the host volumes reported by HyperV.HostSystem5 with the stored datastores by
    	// name: database names the device no longer reports are deleted, and reported names
    	// missing from the database are added with their LUN and datastore rows. moProps must
    	// carry name, dnsName and moID.
    	long moID = -1;
    	try{
    		Vector datastores = getDatastoreValues(moProps);
        	HyperVLogger.printLog(4, "datastore names from device = " + datastores);
        	// moID is stored as a string; a missing value throws and aborts the sync.
        	moID = Long.valueOf((String)moProps.get("moID"));
        	List dataStoreList = VMMonitorDBUtil.getDatastoreDetails(moID);
        	HyperVLogger.printLog(4, "datastore names from DB = " + dataStoreList);
        	List datastoresInDB = new ArrayList();
        	for(int i=0;i<dataStoreList.size();i++){
        		HashMap dsInfo = (HashMap) dataStoreList.get(i);
        		if(!dsInfo.isEmpty()){
        			datastoresInDB.add(dsInfo.get("DATASTORE_NAME"));
        		}
        	}
        	List noChangeList = new ArrayList();
    		List toAddList = new ArrayList();
    		List toDeleteList = new ArrayList();
    		Enumeration en = datastores.elements();
    		while (en.hasMoreElements()) {
    			HashMap datastoreDtls = (HashMap)en.nextElement();
    			String datastoreName = (String)datastoreDtls.get("Name");
    			// Matching compares the WMI Name value with DATASTORE_NAME.
    			boolean isPresent = datastoresInDB.contains(datastoreName)?true:false ;
    			if (isPresent) {
    				noChangeList.add(datastoreName);
    			}
    			else {
    				toAddList.add(datastoreDtls);
    			}
    		}
    		// Remove datastores that the device no longer reports
    		if (!noChangeList.containsAll(datastoresInDB)) {
    			// removeAll leaves only the stale names; a database holding [C:, D:, E:] and a
    			// device reporting [C:, E:, F:] leave [D:] to delete and [F:] to add.
    			datastoresInDB.removeAll(noChangeList);
    			deleteDatastoreNames(datastoresInDB,moProps);
    		}
    		if (!toAddList.isEmpty()) {
    			addNewDatastoreNames(toAddList,moProps);
    		}
    	}catch(Exception ex){
        	ex.printStackTrace();
        }
    }

	/**
	 * Returns the HyperV.HostSystem5 rows for the host, or null if the credential lookup or the
	 * collection fails. A null return makes updateDatastoreNames throw at its loop and skip the
	 * sync.
	 */
	public Vector getDatastoreValues(Properties moProps) {
    	String moName = null;
    	String dnsName = null;
    	try{
    		moName = (String) moProps.get("name");
    		dnsName = (String) moProps.get("dnsName");
    		Properties props = getCredentialProps(moName, dnsName);
    		String collectDataName = new String("HyperV.HostSystem5");
    		props.setProperty("collectDataName", collectDataName);
    		Vector data = collectDataUsingWMI(dnsName, props);
    		return data;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return null;
    }
	
	/**
	 * Finds the host's VHOST_ID by DNS name, then, for each stale name that has a LUNProps row,
	 * deletes its VHostLunMapping row, its LUNProps row and the matching VDatastoreProps rows.
	 * Names without a LUNProps row are left in place.
	 */
	public void deleteDatastoreNames(List datastoresInDB,Properties moProps) {
    	String dnsName = null;
    	long vhostID = -1;
    	long lunID = -1;
    	try{
    		dnsName = (String) moProps.get("dnsName");
    		Criteria criteria = new Criteria(new Column(VI_HOST_TABLE, "VHOST_DNS_NAME"), dnsName, 0);
        	DataObject dataObject = DataAccess.get(VI_HOST_TABLE, criteria);
        	Iterator iter = dataObject.getRows(VI_HOST_TABLE);
        	Row row = null;
        	if(iter.hasNext()){
        		row = (Row)iter.next();
        		vhostID = (Long)row.get("VHOST_ID");
        	}

        	for(Object datastoreName:datastoresInDB){
        		Criteria luncr = new Criteria(new Column("LUNProps", "VHOST_ID"), vhostID, 0)
        																		  .and(new Criteria(new Column("LUNProps", "CANONICAL_NAME"),(String)datastoreName,
        																				                0));
        		dataObject = DataAccess.get("LUNProps", luncr);
        		iter = dataObject.getRows("LUNProps");
        		if(iter.hasNext()){
        			row = (Row)iter.next();
        			lunID = (Long)row.get("LUN_ID");
        			Criteria lunmapcri = new Criteria(new Column("VHostLunMapping", "VHOST_ID"), vhostID, 0)
        										.and(new Criteria(new Column("VHostLunMapping","CANONICAL_NAME"),datastoreName, 0))
        										.and(new Criteria(new Column("VHostLunMapping", "LUN_ID"), lunID, 0));
    				// This criteria covers every stale name at once, so the same datastore delete
    				// is repeated for each name that has a LUN row.
    				Criteria datapropscri = new Criteria(new Column("VDatastoreProps", "VHOST_ID"), vhostID, 0)
    				                                 .and(new Criteria(new Column("VDatastoreProps", "DATASTORE_NAME"),datastoresInDB.toArray(), 8));
    				// The mapping that references LUN_ID is deleted first, then the LUN row, then
    				// the datastore rows.
    				DataAccess.delete(lunmapcri);
    				DataAccess.delete(luncr);
    				DataAccess.delete(datapropscri);
        		}
        	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Adds LUNProps, VHostLunMapping, VDatastoreProps and VDatastoreExtents rows for each new
	 * volume in a single DataAccess.add. Nothing is written when no VHostProps row matches the DNS
	 * name or when data is empty.
	 */
	public void addNewDatastoreNames(List<HashMap> data,Properties moProps) {
		String dnsName = null;
    	long vhostID = -1;
    	try{
        	dnsName = (String) moProps.get("dnsName");
        	Criteria criteria = new Criteria(new Column(VI_HOST_TABLE, "VHOST_DNS_NAME"), dnsName, 0);
        	DataObject dataObject = DataAccess.get(VI_HOST_TABLE, criteria);
        	Iterator iter = dataObject.getRows(VI_HOST_TABLE);
        	Row row = null;
        	if(iter.hasNext()){
        		row = (Row)iter.next();
        		vhostID = (Long)row.get("VHOST_ID");
        		if (data == null || data.isEmpty()) {
        			return;
        		}
        		Vector adapterLists = new Vector();
        		DataObject dObj = DataAccess.constructDataObject();
        		Map criteriaMap = new HashMap(2);
        		criteriaMap.put("hostId", vhostID);

        		for (HashMap valueMap : data) {
        			// Add the Rows to LUNProps and VDatastoreProps
        			insertLUNPropsTable(valueMap,dObj, vhostID);
        			insertDatastorePropsTable(valueMap,dObj, vhostID);
        		}
        		DataAccess.add(dObj);
        	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * LUN_ID comes from LUNIdProvider, keyed by host ID and canonical name;
	 * insertDatastorePropsTable asks with the same two keys when it builds the extent row.
	 */
	private void insertLUNPropsTable(Map valueMap,DataObject dObj, long vhostID) {
		String canonical_name = null;
		try {
			Map lunCriteriaMap = new HashMap(5);
			lunCriteriaMap.put("vhost_id", vhostID+"");
			lunCriteriaMap.put("canonical_name", canonical_name = (String) valueMap.get("Name"));
			long lunid = LUNIdProvider.getInstance().getId(lunCriteriaMap);

			Row ro = new Row("LUNProps");
			ro.set("LUN_ID", lunid);
			ro.set("VHOST_ID", vhostID);
			ro.set("LUN_UUID", valueMap.get("Description"));
			ro.set("LUN_DISPLAYNAME", valueMap.get("Description"));
			ro.set("CANONICAL_NAME", canonical_name);
			ro.set("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
			ro.set("LUN_SERIALNUMBER", valueMap.get("VolumeSerialNumber"));
			ro.set("LUN_MODEL", valueMap.get("FileSystem"));
			long sizeInBytes = Long.parseLong((String) valueMap.get("Size"));
			// Converts bytes to whole MiB with truncation, so 10737418240 bytes give 10240.
			long sizeInMB = sizeInBytes / 1024 / 1024;
			ro.set("CAPACITY_MB",sizeInMB);
			dObj.addRow(ro);

			Map hostDiskCriteriaMap = new HashMap(5);
			hostDiskCriteriaMap.put("vhost_id", vhostID+"");
			hostDiskCriteriaMap.put("lun_id", lunid+"");
			hostDiskCriteriaMap.put("canonical_name", canonical_name);
			long vHostDiskID = VHostDiskIdProvider.getInstance().getId(hostDiskCriteriaMap);
			Row r2 = new Row("VHostLunMapping");
			r2.set("VHOSTDISK_ID", vHostDiskID);
			r2.set("VHOST_ID", vhostID);
			r2.set("LUN_ID", lunid);
			r2.set("CANONICAL_NAME", canonical_name);
			dObj.addRow(r2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The WMI Name serves as datastore name, UUID and LUN key; the extent row ties this datastore
	 * to that LUN with partition index 1.
	 */
	private void insertDatastorePropsTable(Map valueMap,DataObject dObj, long vhostID) {
		String datastore_name = null;
		try {
			Map dsCriteriaMap = new HashMap(5);
			dsCriteriaMap.put("vhost_id", vhostID+"");
			dsCriteriaMap.put("datastore_name", datastore_name = (String) valueMap.get("Name"));
			long dataStoreID = VDatastoreIdProvider.getInstance().getId(dsCriteriaMap);

			Row ro = new Row("VDatastoreProps");
			ro.set("VDATASTORE_ID", dataStoreID);
			ro.set("VHOST_ID", vhostID);
			ro.set("DATASTORE_UUID", datastore_name);
			ro.set("DATASTORE_NAME", datastore_name);
			ro.set("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
			ro.set("CONNECTION_STATUS", true);
			long sizeInBytes = Long.parseLong((String) valueMap.get("Size"));
			long sizeInMB = sizeInBytes / 1024 / 1024;
			ro.set("CAPACITY_MB",sizeInMB);
			long freeSpaceInBytes = Long.parseLong((String) valueMap.get("FreeSpace"));
			// Free space is truncated to MiB the same way, so 1572864 bytes give 1.
			long freeSpaceInMB = freeSpaceInBytes / 1024 / 1024;
			ro.set("FREESPACE_MB",freeSpaceInMB);
			dObj.addRow(ro);

			Map lunCriteriaMap = new HashMap(5);
			lunCriteriaMap.put("vhost_id", vhostID+"");
			lunCriteriaMap.put("canonical_name", datastore_name);
			long lunid = LUNIdProvider.getInstance().getId(lunCriteriaMap);
			Row r2 = new Row("VDatastoreExtents");
			r2.set("VDATASTORE_ID", dataStoreID);
			r2.set("LUN_ID", lunid);
			r2.set("PARTITION_INDEX", 1);
			dObj.addRow(r2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps VM_NAME to VM_ID for the host's VMs whose MARKED_FOR_DELETE is true. Duplicate names
	 * keep the last ID read, and a failure returns what was gathered so far.
	 */
	private Map getVMsFromDBMap(String hostName) {
	   	Map toRet = new HashMap();
	   	try {
	   		SelectQuery sq = new SelectQueryImpl(new Table("VMProperties"));
	   		sq.addSelectColumn(new Column("VMProperties", "*"));
	   		sq.addJoin(new Join("VMProperties", "VHostProps", new String[] {"VHOST_ID"}, new String[] {"VHOST_ID"}, 2));    
	   		sq.setCriteria(new Criteria(new Column("VHostProps", "VHOST_DNS_NAME"), hostName, 0)
	   				.and(new Criteria(new Column("VMProperties", "MARKED_FOR_DELETE"), true, 0)));  
	   		DataObject vmsInfoDO = DataAccess.get(sq);
	   		Iterator<Row> iterator = vmsInfoDO.getRows("VMProperties");
	   		while (iterator.hasNext()) {
	   			Row vmRow = (Row) iterator.next();
	   			String vmName = (String) vmRow.get("VM_NAME");
	   			Long vmID = (Long) vmRow.get("VM_ID");
	   			toRet.put(vmName, vmID);       
	   		}
	   	} 
	   	catch (Exception exc) {
	 	   exc.printStackTrace();
	    }
	   	return toRet;
	}
	
	/**
	 * Clears MARKED_FOR_DELETE for the named VMs. It loads VMProperties rows by name, then, for
	 * each name, finds the row in that loaded set with the VM_ID taken from vmsInDBMap and sets
	 * the flag to false. The write happens once, and only if at least one row changed.
	 */
	public void updateMarkFoDelete(List markedForDeleteList, HashMap vmsInDBMap) {
																			
		try {
			// Get the List of VMs from MarkedForDeleteList & VMsInDB
			Object[] vmObject = markedForDeleteList.toArray();
			// Copies into a String[] because the name criteria takes an array; a non-String entry
			// would throw ArrayStoreException.
			String[] vmArray = Arrays.copyOf(vmObject, vmObject.length, String[].class);

			SelectQuery sq = new SelectQueryImpl(new Table("VMProperties"));
			sq.setCriteria(new Criteria(new Column("VMProperties", "VM_NAME"), vmArray,
					8));
			sq.addSelectColumn(new Column("VMProperties", "*"));
			DataObject vmDO = DataAccess.get(sq);
			boolean isAnyUpdate = Boolean.FALSE;
			for (int i = 0; i < markedForDeleteList.size(); i++) {
				Long vm_ID = (Long) vmsInDBMap.get(markedForDeleteList.get(i));
				Criteria vmCriteria = new Criteria(new Column("VMProperties", "VM_ID"), vm_ID,0);
				// Filters vmDO, the rows loaded above by name, so only those rows can match the
				// ID.
				Iterator<Row> iterator = vmDO.getRows("VMProperties", vmCriteria);
				if(iterator.hasNext()) {
					Row vmRow = (Row) iterator.next();
					vmRow.set("MARKED_FOR_DELETE",false);
					vmDO.updateRow(vmRow);
					isAnyUpdate = true;
				}
		    }
			if(isAnyUpdate) {
				HyperVLogger.printLog(2,"Updating Marked For Delete as False for the VMs: "+markedForDeleteList);
				DataAccess.update(vmDO);
			}
		}
		catch(Exception ex) {
			HyperVLogger.printErr(1, "Error while updating marked for delete for the VMs : "+markedForDeleteList, ex);
		}												   
	}
		
	/**
	 * Reads the Win32_OperatingSystem Caption from ROOT\CIMV2, lowercases it and checks it against
	 * a fixed list of substrings; any match means V2. The outcome is also stored in
	 * VIEntityUtil.hyperVHostType under the converted address, as HYPERV_V2 or HYPERV_V1, and
	 * getVMs reads it from there. On any failure the method returns false and stores nothing.
	 */
	public boolean isV2Device(String ipAddress, Properties props) {
		boolean isV2 = Boolean.FALSE;
		try {
			ArrayList variableColumns = new ArrayList();
			variableColumns.add("Caption");
			Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(ipAddress, props, "Win32_OperatingSystem", variableColumns);
			
			dataFetchProps.setProperty("NAME_SPACE", "ROOT\\CIMV2");
			DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			String description = wmiOpTableModel.getValueAt(0,
					wmiOpTableModel.findColumn("Caption")).toString().toLowerCase();
			
			HyperVLogger.printLog(1, "HyperV Server Caption is :: "+ description);
			List v2DescriptionList = new ArrayList();
			v2DescriptionList.add("windows server 2012 r2");
			v2DescriptionList.add("windows 8");
			v2DescriptionList.add("microsoft hyper-v server 2012 r2");
			
			for(int i=0; i<v2DescriptionList.size(); i++) {
				if (description.contains((String) v2DescriptionList.get(i))) {
					isV2 = Boolean.TRUE;
					break;
				}
				else {
					isV2 = Boolean.FALSE;
				}
			}
			// getVMs reads the map after applying the same conversion to its DNS name, so both
			// sides look up the same key.
			ipAddress = VIEntityUtil.getIPAddressFromName(ipAddress);
			if(isV2) {
				VIEntityUtil.hyperVHostType.put(ipAddress, "HYPERV_V2");
			}
			else {
				VIEntityUtil.hyperVHostType.put(ipAddress, "HYPERV_V1");
			}
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		return isV2;
	}

}
