/*
 * Discovers a Hyper-V host and its virtual machines, then writes the results to the database
 * through a HyperVDiscoveryStoreData. For each group of collect-data names, one
 * HyperVDiscoveryRunnable per name is submitted to the shared executor, and the caller blocks on a
 * CountDownLatch until that group ends. Each runnable fetches WMI rows for its class and feeds
 * each row's variable values to the store. After the WMI phase, a VB script run on the host lists
 * the virtual machines keyed by UUID. The store, the latch and the WMI fetcher are instance fields
 * shared by all runnables, so an entry point must create the store before any runnable or
 * fetchVMParameters() reads it.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVConstants;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javax.swing.table.DefaultTableModel;

/**
 * Each entry point (start, startRediscovery, startHostDiscovery, startVmDiscovery) builds its own
 * store with a different mode value and chooses which collect-data groups and names it runs.
 */
public class HyperVDiscoveryServer {
	
    private HyperVDiscoveryParams params;
    private ExecutorService executor;
    private Map<String,Object> addnlProp;
    private HyperVUtil util = HyperVUtil.getInstance();
    private WMIDataFetcherInterface df =  WMIDataFetcherUtil.getWMIDataFetcherInterface();
    private HyperVDiscoveryStoreData discoveryStoreData;
    private ExpressionEvaluator expEvaluator = new ExpressionEvaluator();
    /**
     * Monitor held around df.getWMIDataAsTableModel, so only one runnable of this instance fetches
     * WMI data at a time; parsing and storing still run in parallel.
     */
    private Integer syncObject = new Integer(0);
    /**
     * Latch for the group being collected, replaced before each group is submitted; runnables
     * count it down in their finally block, so the caller's await() returns even when a task
     * throws.
     */
    private CountDownLatch cDownLatch = null;
    

    protected HyperVDiscoveryServer(HyperVDiscoveryParams params, ExecutorService executor) {
    	this.params = params;
    	this.executor = executor;
    }
    
    /**
     * Leaves params, executor and the store unset; getHostVsVMDetails given a host, a type and
     * credentials uses none of them.
     */
    protected HyperVDiscoveryServer() {
    	
    }
    
    /**
     * Full discovery of one host; on first-time discovery the store updates are called with false
     * for their rediscovery flag, otherwise with true.
     */
    protected void start() throws Exception {
    	VirtualLogger.logHyperVOut(1, "HyperV discovery server started with option " + ((params.isFirstTimeDiscovery() == Boolean.TRUE.booleanValue())? "DISCOVERY" :"REDISCOVERY"));
    	VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::0 percentage completed "+params.getMOName());
    	this.discoveryStoreData = new HyperVDiscoveryStoreData(1);
    	List<String> collectDataPrefixList = HyperVConstants.HYPERV_COLLECTDATA_PREFIX;
    	// One Properties instance is shared by every runnable of this pass; the collect-data name
    	// reaches each runnable through its constructor instead of through props.
    	Properties props = new Properties();
    	props.setProperty("userName", this.params.getUserName());
    	props.setProperty("password", this.params.getPassword());
    	props.put("hyperVType", this.params.getHyperVType());
    	props.put("hostMoid", this.params.getHostMoid());
    	for (String collectDataPrefix : collectDataPrefixList) {
        	List<String> collectData = HyperVDiscoveryUtil.getInstance().getCollectDataNames(collectDataPrefix);
        	// The latch count equals the number of names in the group, one countDown per submitted
        	// runnable; with 3 names, await() returns after the third task ends.
        	this.cDownLatch = new CountDownLatch(collectData.size());  
        	for (String collectDataName : collectData) {
        		DataObject dObj = HyperVDiscoveryUtil.getInstance().getCollectDataDO(collectDataName);
        		HyperVDiscoveryRunnable hyperVRunnable = new HyperVDiscoveryRunnable(dObj,props,collectDataName);
        		VirtualLogger.logHyperVOut(1, "HyperV Discovery collectDataName scheduled::::"+collectDataName);
        		executor.submit(hyperVRunnable);
        	}
        	// Groups run strictly one after another; the next group is not submitted until every
        	// task of this one has counted down.
        	cDownLatch.await();
        	VirtualLogger.logHyperVOut(1, "HyperV Discovery collectDataPrefixList completed::::"+collectDataPrefixList);
    	}
    	
    	VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::25 percentage completed "+params.getMOName());
    	this.discoveryStoreData.setIsAutoVmDiscEnabled(this.params.getAutoVMDiscovery());
    	this.discoveryStoreData.setIsClient(this.params.isClient());
    	this.discoveryStoreData.setScanInterval(this.params.getScanInterval());
    	
    	// The host must be written before the VM phase; if that fails, a failure audit is raised
    	// and no VM data is fetched.
    	Boolean isDiscoverySuccess = this.discoveryStoreData.updateHyperVHostObjectToDB(! params.isFirstTimeDiscovery());
    	if (!isDiscoverySuccess) {
    		HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(), "webclient.audit.hyperv.inventory.failure", params.getAuditMap());
    		VirtualLogger.logHyperVOut(1, "HyperV Discovery failed for " + params.getMOName() + " while updating host details.");
    		return;
    	}
    	VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::50 percentage completed "+params.getMOName());
    	
        // VMs reported by the script but absent from the selected list become non-selected,
        // matched by equals against the UUID keys; keys A, B, C with selected [B] give
        // non-selected [A, C].
        Map<String,Object> vmInfo = this.fetchVMParameters();
        List totalVMs = new ArrayList(vmInfo.keySet());
        List selectedVMs = this.params.getSelectedVMs();
        totalVMs.removeAll(selectedVMs);
        List nonSelectedVMs = totalVMs;
        this.discoveryStoreData.setNonSelectedVMs(nonSelectedVMs);
        VirtualLogger.logHyperVOut(1, "HyperV Discovery vmInfo::::"+vmInfo);
        VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::75 percentage completed "+params.getMOName());
        
        isDiscoverySuccess = this.discoveryStoreData.HyperVVMObjectToDB(vmInfo, ! params.isFirstTimeDiscovery() , params.getDNSName());
        
        VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::90 percentage completed "+params.getMOName());
        // The result of the VM write decides whether a success or a failure audit is recorded for
        // the device.
        if (isDiscoverySuccess == Boolean.TRUE) {
        	HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(), "webclient.audit.hyperv.inventory.success", params.getAuditMap());
        } else {
        	HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(), "webclient.audit.hyperv.inventory.failure", params.getAuditMap());
        }
        
        VirtualLogger.logHyperVOut(1, "HyperV Discovery vmInfo:::: updated into DB..."+params.getMOName());
    }
    
    /**
     * Collects one WMI class for one collect-data name and passes its rows to storeData; it shares
     * params, df, util and the latch with the outer instance.
     */
    private class HyperVDiscoveryRunnable implements Runnable {
		
    	private DataObject collectDataDO ;
    	private Properties props;
    	private String collectDataName;
    	
    	/**
    	 * Used by the per-name passes; run() then takes the collect-data name from the
    	 * "collectDataName" entry of props.
    	 */
    	HyperVDiscoveryRunnable(DataObject collectDataDO ,Properties props){
    		this.collectDataDO = collectDataDO;
			this.props = props;
			this.collectDataName = null;
    	}
    	
    	HyperVDiscoveryRunnable(DataObject collectDataDO ,Properties props,String collectDataName){
    		this.collectDataDO = collectDataDO;
			this.props = props;
			this.collectDataName = collectDataName;
    	}
    	/**
    	 * Any exception is logged and swallowed, and the latch is counted down regardless, so one
    	 * failing class never stalls the waiting entry point.
    	 */
    	public void run() {
    		try
    		{
    			if (this.collectDataName == null && props.containsKey("collectDataName") == true) {
    				this.collectDataName = (String) props.get("collectDataName");
    			}
    			
    			String collectMachineName = params.getCollectMachineName();
    			String nameSpace = (String) collectDataDO.getFirstValue("WMIClass","NAMESPACE");
    			String className = (String) collectDataDO.getFirstValue("WMIClass","CLASSNAME");
    			String criteria = (String) collectDataDO.getFirstValue("WMIPolledData","CRITERIA");
    			String expression =(String) collectDataDO.getFirstValue("WMIPolledData","EXPRESSION");
    			String instance =(String) collectDataDO.getFirstValue("WMIPolledData","INSTANCE");
    			// The expression is turned into postfix form once; its variables, plus those named
    			// in the instance expression, are the WMI columns requested.
    			Vector expPostFix = expEvaluator.convert_toPostFix(expression);

    			//Obtain the list of variables used in Expression
    			ArrayList<String> variableColumns = util.getVariables(expPostFix);

    			//Obtain the list of variables used in Instance
    			List<String> instanceExpr = null;
    			if(instance!=null) {
    				instanceExpr = util.parseStringExpression(instance);
    				util.mergeVariablesAlone(variableColumns, instanceExpr);
    			}
    			// For the HYPERV2 host type every namespace other than ROOT\CIMV2 is replaced by
    			// the version-2 virtualization namespace, whatever the collect data stored.
    			if (params.getHyperVType().equals("HYPERV2") && nameSpace.equals("ROOT\\CIMV2") == false) {
    				nameSpace = "ROOT\\VIRTUALIZATION\\V2";
    				VirtualLogger.logHyperVOut(1, "HyperV Discovery nameSpace for  "+ this.collectDataName + " " + nameSpace);
    			}
    			Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, this.props,nameSpace,className,variableColumns,criteria);
    			VirtualLogger.logHyperVOut(4, "HyperV Discovery dataFetchProps for  "+ collectMachineName);
				DefaultTableModel wmiOpTableModel;
				synchronized (syncObject) {
					wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
				}

    			try {
    				// A null table means nothing was fetched, so nothing is stored; errors while
    				// storing are logged separately from fetch errors.
    				if (wmiOpTableModel != null) {
    					storeData(wmiOpTableModel, expPostFix, variableColumns, instanceExpr, props, this.collectDataName);
    				}
    			} catch (Exception ex) {
    				VirtualLogger.logHyperVError(1, "Exception in HyperVDiscoveryRunnable storeData.", ex);  
    			}		
    		}
    		catch(Exception ex)
    		{
    			VirtualLogger.logHyperVError(1, "Exception in HyperVDiscoveryRunnable.", ex);
    		} finally {
				// Without this countDown the entry point's await() would block for good on any
				// failed task.
				cDownLatch.countDown();
			}
    	}
	}

    /**
     * Rediscovery of a known host; the store is created before the parameter check, and each
     * runnable gets its own props carrying its collect-data name.
     */
    protected void startRediscovery() throws Exception {
    	this.discoveryStoreData = new HyperVDiscoveryStoreData(3);
    	VirtualLogger.logHyperVOut(1, "HyperV discovery server started with option REDISCOVERY");
    	if (this.params.isInitiliazed() == false) {
    		VirtualLogger.logHyperVError(1, "Discovery Params not initialized...");
    		throw new Exception("Parameters not initialized properly");
    	}
    	List<String> collectDataPrefixList = this.params.getCollectData();
    	for (String collectDataPrefix : collectDataPrefixList) {
        	List<String> collectData = HyperVDiscoveryUtil.getInstance().getCollectDataNames(collectDataPrefix);
        	this.cDownLatch = new CountDownLatch(collectData.size());
        	for (String collectDataName : collectData) {
        		Properties props = new Properties();
            	props.setProperty("userName", this.params.getUserName());
            	props.setProperty("password", this.params.getPassword());
            	props.put("collectDataName", collectDataName);
            	props.put("hyperVType", this.params.getHyperVType());
        		DataObject dObj = HyperVDiscoveryUtil.getInstance().getCollectDataDO(collectDataName);
        		HyperVDiscoveryRunnable hyperVRunnable = new HyperVDiscoveryRunnable(dObj,props);
        		VirtualLogger.logHyperVOut(4, "Discovery collectDataName scheduled::::"+collectDataName);
        		executor.submit(hyperVRunnable);
        	}
        	this.cDownLatch.await();
        	VirtualLogger.logHyperVOut(4, "Discovery collectDataPrefixList completed::::"+collectDataPrefixList);
    	}
    	
    	// Host data is written as an update, and its success result is not checked before the VM
    	// phase.
    	this.discoveryStoreData.updateHyperVHostObjectToDB(true);
    	Map<String,Object> vmInfo = this.fetchVMParameters();
        List totalVMs = new ArrayList(vmInfo.keySet());
        List selectedVMs = this.params.getSelectedVMs();
        totalVMs.removeAll(selectedVMs);
        List nonSelectedVMs = totalVMs;
        this.discoveryStoreData.setNonSelectedVMs(nonSelectedVMs);
        // Unlike start(), this two-argument VM write passes no DNS name and its result raises no
        // audit.
        this.discoveryStoreData.HyperVVMObjectToDB(vmInfo,true);
        VirtualLogger.logHyperVOut(1, "HyperV Re-Discovery vmInfo:::: updated into DB..."+params.getHostName());
    }
    
    /**
     * Host-only pass: VM classes are left out and no VM script is run, so only host data is
     * written.
     */
    protected void startHostDiscovery() throws Exception {
    	this.discoveryStoreData = new HyperVDiscoveryStoreData(2);
    	if (this.params.isInitiliazed() == false) {
    		throw new Exception("Parameters not initialized properly");
    	}
    	List<String> collectDataPrefixList = this.params.getCollectData();
    	for (String collectDataPrefix : collectDataPrefixList) {
        	List<String> collectData = HyperVDiscoveryUtil.getInstance().getCollectDataNames(collectDataPrefix);
        	this.cDownLatch = new CountDownLatch(collectData.size());
        	for (String collectDataName : collectData) {
        		if (collectDataName.indexOf("HyperV.VirtualSystem") != -1) {
        			// skipped entries are counted down here, since no runnable will do it
        			this.cDownLatch.countDown();
        			continue;
        		}
        		Properties props = new Properties();
            	props.setProperty("userName", this.params.getUserName());
            	props.setProperty("password", this.params.getPassword());
            	props.put("collectDataName", collectDataName);
            	props.put("hyperVType", this.params.getHyperVType());
        		DataObject dObj = HyperVDiscoveryUtil.getInstance().getCollectDataDO(collectDataName);
        		HyperVDiscoveryRunnable hyperVRunnable = new HyperVDiscoveryRunnable(dObj,props);
        		executor.submit(hyperVRunnable);
        	}
        	this.cDownLatch.await();
    	}
    	
    	this.discoveryStoreData.updateHyperVHostObjectToDB(true);
    }
    
    /**
     * VM-only pass; the existing host object is needed first because fetchVMParameters() takes the
     * DNS name and host type from it.
     */
    protected void startVmDiscovery() throws Exception {
    	this.discoveryStoreData = new HyperVDiscoveryStoreData(4);
    	HyperVHostObject hostObj = HyperVUtil.getInstance().getHyperVHostObject(this.params.getHostName());
    	if (hostObj == null) {
    		throw new Exception("Unable to get hostObj for the given hostname ::::" +this.params.getHostName());
    	}
    	this.discoveryStoreData.setHyperVHostObject(hostObj);
    	if (this.params.isInitiliazed() == false) {
    		throw new Exception("Parameters not initialized properly");
    	}
    	List<String> collectDataPrefixList = this.params.getCollectData();
    	for (String collectDataPrefix : collectDataPrefixList) {
        	List<String> collectData = HyperVDiscoveryUtil.getInstance().getCollectDataNames(collectDataPrefix);
        	this.cDownLatch = new CountDownLatch(collectData.size());
        	for (String collectDataName : collectData) {
        		// Host-system classes are skipped here, the mirror of the filter in
        		// startHostDiscovery.
        		if (collectDataName.indexOf("HyperV.HostSystem") != -1) {
        			// skipped entries are counted down here, since no runnable will do it
        			this.cDownLatch.countDown();
        			continue;
        		}
        		Properties props = new Properties();
            	props.setProperty("userName", this.params.getUserName());
            	props.setProperty("password", this.params.getPassword());
            	props.put("collectDataName", collectDataName);
            	props.put("hyperVType", this.params.getHyperVType());
        		DataObject dObj = HyperVDiscoveryUtil.getInstance().getCollectDataDO(collectDataName);
        		HyperVDiscoveryRunnable hyperVRunnable = new HyperVDiscoveryRunnable(dObj,props);
        		executor.submit(hyperVRunnable);
        	}
        	this.cDownLatch.await();
    	}
    	
	    Map<String,Object> vmInfo = this.fetchVMParameters();
	    this.discoveryStoreData.HyperVVMObjectToDB(vmInfo, true);
    }
    
	/**
	 * Reads host and type from the store's host object and credentials from params, so the store
	 * must already hold a host object.
	 */
	private Map<String,Object> fetchVMParameters(){
    	return fetchVMParameters(null, null, null);
    }
    
    /**
     * Lets callers list VMs of any host; hyperVNamespace is used as the host type and compared
     * with "HYPERV2".
     */
    public Map getHostVsVMDetails(String hyperVHostDNSName, String hyperVNamespace, Properties credentialProps) {
    	return fetchVMParameters(hyperVHostDNSName, hyperVNamespace, credentialProps);
    }
    
    private Map<String,Object> fetchVMParameters(String hyperVHostDNSName, String hyperVNamespace, Properties credentialProps){
    	String dnsName;
		String hyperVType;
		String userName;
		String password;
    	// Only when all three arguments are null are the store and params used; otherwise
    	// credentialProps must be non-null.
    	if (hyperVHostDNSName == null && hyperVNamespace == null && credentialProps == null) {
    		HyperVHostObject hostObj = this.discoveryStoreData.getHyperVHostObject();
    		dnsName = hostObj.getDnsName();
    		hyperVType = hostObj.getHostType();
    		userName = this.params.getUserName();
    		password = this.params.getPassword();
    	} else {
    		dnsName = hyperVHostDNSName;
    		hyperVType = hyperVNamespace;
    		userName = credentialProps.getProperty("userName");
    		password = credentialProps.getProperty("password");
    	}
        Hashtable commandHash = new Hashtable();
    	String scriptFileName = null;
    	// Picks the script by host type: "HYPERV2" selects the version-2 script, any other type
    	// the older one.
    	if (hyperVType.equals("HYPERV2")) {
    		scriptFileName = "HyperV2-VirtualSystemsInfo.vbs";
    	} else {
    		scriptFileName = "HyperV-VirtualSystemsInfo.vbs";
    	}
    	commandHash.put(scriptFileName, new Vector());
        Hashtable vmsSystemInfo = null;
        WindowsScriptExecuter wse = new WindowsScriptExecuter();
        // For the local host the script runs with empty user name and password instead of the
        // given credentials.
        if (wse.isResourceLocalHost(dnsName)) {
        	vmsSystemInfo = wse.executeCommands(dnsName, "", "", commandHash, new Vector());
        } else {
        	vmsSystemInfo = wse.executeCommands(dnsName, userName, password, commandHash, new Vector());
        }
        
        VirtualLogger.logHyperVOut(4, "vmsSystemInfo info for the vm's under HyperV "+ dnsName +" server on execution of the vb script " + scriptFileName );
        Map<String,Object> vmInfo = new LinkedHashMap<String,Object>();
        // A script error yields an empty map; the message is read but not logged.
        if(vmsSystemInfo.containsKey("ErrorMsg")){
            String errMsg = (String)vmsSystemInfo.get("ErrorMsg");
        }else{
            ProcessOutput outputObj = (ProcessOutput) vmsSystemInfo.get(scriptFileName);// retrieve output from response Hash 
                
            // Output that was not collected returns the empty map at once, without the later
            // empty-result log.
            if (!outputObj.getCollectedStatus() ){
            	VirtualLogger.logHyperVError(1, "Could not process script output of ip details for any of the vm's under HyperV "+ dnsName +" server ", null);
                return vmInfo;
            }
            
            Vector v = outputObj.getOutputData();
        	Iterator itr = v.iterator();
        	while( itr.hasNext()){
        		String str = (String)itr.next();
        		String[] temp = str.split("\t");
        		String vmName= null;
        		String uuid= null;   
        		Properties prop = new Properties();
                for (int i = 0; i < temp.length; i++) {
                  String vmDetails[] = temp[i].split("=");
                  // Pairs with no value or a blank value are dropped; only the text between the
                  // first and second '=' is kept as the value.
                  if (vmDetails.length >= 2 && vmDetails[1] != null && !vmDetails[1].trim().equals(""))
                  {
                	  String key = vmDetails[0];
                	  String value = vmDetails[1];
                	  vmName = (key.equals("vmName"))? value:vmName;
                	  uuid = (key.equals("UUID"))? value:uuid;
                	  if(key.equals("ipAddress")){
                		  // Only the address after the last ';' is stored, so a multi-address list
                		  // keeps its final entry.
                		  int index = value.lastIndexOf(";");
                		  if(index !=-1){
                			  value = value.substring(index+1);
                		  }
                	  }
                	  prop.setProperty(key, value);
                  }
                }
                // Lines without a UUID are discarded; a repeated UUID replaces the earlier
                // properties but keeps its first position in the LinkedHashMap.
                if(uuid != null){
                	vmInfo.put(uuid, prop);
                }
        	}
        }
        if (vmInfo.isEmpty()) {
        	VirtualLogger.logHyperVError(1, "Could not fetch network ip details for any of the vm's under HyperV "+ dnsName +" server ", null);
        }
        return vmInfo;
	}
        
	/**
	 * Writes each WMI row through the store as host or VM data, chosen by whether the collect-data
	 * name contains the host-system or virtual-system marker.
	 */
	private void storeData(DefaultTableModel wmiOpTableModel, Vector expPostFix, ArrayList<String> variableColumns, List<String> instanceExpr, Properties props, String collectDataName){
		List<String> wmiCols = new ArrayList<String>();
		int totCols = wmiOpTableModel.getColumnCount();
		for(int i = 0; i<totCols; i++){
			wmiCols.add(wmiOpTableModel.getColumnName(i));
		}
		
		int totRows = wmiOpTableModel.getRowCount();
		VirtualLogger.logHyperVOut(1, "HyperV storeData wmiOpTableModel for " + collectDataName + " " + wmiOpTableModel );
		VirtualLogger.logHyperVOut(1, "HyperV storeData row count for " + collectDataName + " " + totRows );
		VirtualLogger.logHyperVOut(1, "HyperV storeData column count for " + collectDataName + " " + totCols );
		int virtualType = 0;
		// An empty result returns before any lock is taken, so nothing is left to release.
		if(totRows<=0){
			return;
		}
		// Names matching neither marker keep virtualType 0; their rows are mapped and logged but
		// not stored.
		if (collectDataName.indexOf("HyperV.HostSystem") != -1) {
			this.discoveryStoreData.acquireLock(collectDataName, true);
			virtualType = 1;
		} else if (collectDataName.indexOf("HyperV.VirtualSystem") != -1) {
			this.discoveryStoreData.acquireLock(collectDataName, false);
			virtualType = 2;
		}
		for (int i = 0; i < totRows; i++) {
			HashMap<String, String> valueHashMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiCols);
			VirtualLogger.logHyperVOut(1, "HyperV valueHashMap for " + collectDataName + " ::::" + valueHashMap);
			switch (virtualType) {
				case 1:
					this.discoveryStoreData.updateHostData(valueHashMap, collectDataName, props);
					break;
				case 2:
					this.discoveryStoreData.updateVmData(valueHashMap, collectDataName);
					break;
			}
		}
	 
		// Locks are released, and VM collection marked done, only for the exact base names, not
		// for names that merely contain them.
		if (collectDataName.equals("HyperV.HostSystem")) {
			VirtualLogger.logHyperVOut(1, "HyperVDiscoveryRunnable storeData host lock released");
			this.discoveryStoreData.releaseAllLocks(true);
		}
		else if (collectDataName.equals("HyperV.VirtualSystem")) {
			VirtualLogger.logHyperVOut(1, "HyperVDiscoveryRunnable storeData vm lock released");
			this.discoveryStoreData.releaseAllLocks(false);
			this.discoveryStoreData.virtualSystemDone(true);
		}
	}
        
	/**
	 * Maps each variable to the text of its column in the given row; variables with no matching
	 * column are omitted, so variables [Name, State] over columns [Name, ElementName] give only
	 * Name.
	 */
	public HashMap<String, String> getVariableValueHashMap(int rowNo, List<String> variableColumns, DefaultTableModel wmiOpTableModel, List<String> wmiCols) {
		HashMap<String, String> variableValueMap = new HashMap<String, String>();
		Iterator<String> itr = variableColumns.iterator();
		while (itr.hasNext()){
			String variable = itr.next();
			int variableColumnPosition = wmiCols.indexOf(variable);
			if (variableColumnPosition != -1){
				String wmiValue = wmiOpTableModel.getValueAt(rowNo, variableColumnPosition).toString();
				variableValueMap.put(variable, wmiValue);
			}
		}
		return variableValueMap;
	}
}
