/*
 * Runs Hyper-V inventory discovery for one host and also offers a standalone VM listing. start
 * walks the collect-data prefixes in order; for each prefix it submits one runnable per
 * collect-data definition to the executor and blocks on a latch until all of them finish. Each
 * runnable queries WMI and passes the rows into the shared HyperVDiscoveryStoreData as host or VM
 * data. Afterwards start saves the host object, runs a VB script on the host that lists VMs keyed
 * by UUID, saves the VMs and audits the result. WMI fetches from all runnables are serialized on
 * one shared monitor.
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

public class HyperVDiscoveryServer {
	private HyperVDiscoveryParams params = null;
	private ExecutorService executor= null;
	private HyperVUtil util = HyperVUtil.getInstance();
	private WMIDataFetcherInterface df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
	private HyperVDiscoveryStoreData discoveryStoreData = null;
	private ExpressionEvaluator expEvaluator = new ExpressionEvaluator();
	/**
	 * Single monitor shared by every runnable of this instance, so only one getWMIDataAsTableModel
	 * call runs at a time even though the executor runs tasks in parallel.
	 */
	private Integer syncObject = new Integer(0);
	/**
	 * Replaced for each prefix in start; every runnable counts it down in its finally block, so
	 * await returns even when a fetch or store throws.
	 */
	private CountDownLatch cDownLatch = null;
	/**
	 * start needs both params and executor; the no-argument form suits getHostVsVMDetails, which
	 * reads neither when given non-null arguments.
	 */
	protected HyperVDiscoveryServer(HyperVDiscoveryParams params,ExecutorService executor)
	{
		this.params = params;
		this.executor = executor;
	}
	protected HyperVDiscoveryServer()
	{

	}
	/**
	 * Fixed order: WMI collection for all prefixes, then the host row to DB (abort with a failure
	 * audit if that fails), then the VM script, then the VM rows to DB and the final audit.
	 */
	protected void start() throws Exception
	{


		VirtualLogger.logHyperVOut(1, "HyperV discovery server started with option "+(params.isFirstTimeDiscovery() == true ? "DISCOVERY" : "REDISCOVERY"));
		VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::0 percentage completed "+ params.getMOName());
		// A fresh store per run; the runnables and the later DB updates all work on this one
		// instance.
		discoveryStoreData = new HyperVDiscoveryStoreData(1);

		List   collectDataPrefixList = HyperVConstants.HYPERV_COLLECTDATA_PREFIX;

		Properties props = new Properties();
		
		// Credentials are added only for a remote host; for the local host the runnables pass
		// empty Properties to WMI anyway, so these props then carry only hyperVType and hostMoid
		// to the host-data update.
		if(!params.isHyperVLocalHost()){
			props.setProperty("userName",params.getUserName());
			props.setProperty("password" ,params.getPassword());
		}
		props.put("hyperVType", params.getHyperVType());
		props.put("hostMoid", params.getHostMoid());

		Iterator itr1 = collectDataPrefixList.iterator();
		
		while(itr1.hasNext())
		{
			String collectDataPrefix = (String) itr1.next();
			List collectData =  HyperVDiscoveryUtil.getInstance().getCollectDataNames(collectDataPrefix);

			// Sized to the number of definitions under this prefix; an empty list gives a zero
			// count and await returns at once.
			cDownLatch = new CountDownLatch(collectData.size());
			Iterator itr2 = collectData.iterator();
			while(itr2.hasNext())
			{
				String collectDataName = (String) itr2.next();
				DataObject dObj = HyperVDiscoveryUtil.getInstance().getCollectDataDO(collectDataName);
				HyperVDiscoveryRunnable hyperVRunnable = new HyperVDiscoveryRunnable(dObj, props, collectDataName);
				VirtualLogger.logHyperVOut(1, "HyperV Discovery collectDataName scheduled::::"+collectDataName);
				executor.submit(hyperVRunnable);

			}
			// Prefixes run one after another: no task of the next prefix is submitted until every
			// task of this one has counted down.
			cDownLatch.await();
			VirtualLogger.logHyperVOut(1, "HyperV Discovery collectDataPrefixList completed::::"+collectDataPrefixList);
		}
		VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::25 percentage completed "+ params.getMOName());

		discoveryStoreData.setIsAutoVmDiscEnabled(params.getAutoVMDiscovery());
		discoveryStoreData.setIsClient(params.isClient());
		discoveryStoreData.setScanInterval(params.getScanInterval());
		// The flag is negated, so true means this is a rediscovery and existing rows are updated.
		Boolean isDiscoverySuccess = discoveryStoreData.updateHyperVHostObjectToDB(!params.isFirstTimeDiscovery(), params.getDNSName());
		
		if(!isDiscoverySuccess){
			HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(),"webclient.audit.hyperv.inventory.failure",params.getAuditMap());
			VirtualLogger.logHyperVOut(1, "HyperV Discovery failed for " + params.getMOName() + " while updating host details." );
			return;
		}
		VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::50 percentage completed "+ params.getMOName());
		// Passing all three arguments as null makes fetchVMParameters read the DNS name and type
		// from the host object stored above and the credentials from params.
		Map vmInfo = fetchVMParameters(null,null,null,params.isHyperVLocalHost());
		List totalVMs = new ArrayList(vmInfo.keySet());
		List selectedVMs = params.getSelectedVMs();
		// Keys are VM UUIDs, so only selected entries equal to a UUID are removed; e.g. keys
		// {u1,u2,u3} with selected {u2} leave {u1,u3} as non-selected.
		totalVMs.removeAll(selectedVMs);
		List nonSelectedVMs = totalVMs;
		discoveryStoreData.setNonSelectedVMs(nonSelectedVMs);
		VirtualLogger.logHyperVOut(1, "HyperV Discovery vmInfo::::"+vmInfo);
		VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::75 percentage completed "+ params.getMOName());
		isDiscoverySuccess = discoveryStoreData.HyperVVMObjectToDB(vmInfo, !params.isFirstTimeDiscovery(), params.getDNSName());
		VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]::::90 percentage completed "+ params.getMOName());
		if(isDiscoverySuccess == Boolean.TRUE){
			HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(),"webclient.audit.hyperv.inventory.success",params.getAuditMap());
		}else{
			HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(),"webclient.audit.hyperv.inventory.failure",params.getAuditMap());
		}
		VirtualLogger.logHyperVOut(1, "HyperV Discovery vmInfo:::: updated into DB..."+ params.getMOName());
	}


//*****inner class starts***************
	private class HyperVDiscoveryRunnable implements Runnable
	{    
		private DataObject collectDataDO = null;
		private Properties props = null;
		private String collectDataName = null;

		HyperVDiscoveryRunnable(DataObject collectDataDO, Properties props, String collectDataName)
		{
			this.collectDataDO = collectDataDO;        
			this.props = props;
			this.collectDataName = collectDataName;

		}

		/**
		 * Reads the WMI class and polled-data settings from its DataObject, fetches the matching
		 * WMI table and hands it to storeData.
		 */
		public void run() 
		{     
			try{

				// Falls back to a collectDataName property only when none was given to the
				// constructor.
				if(collectDataName == null)
				{
					if(props.containsKey("collectDataName")){
						collectDataName = (String)props.get("collectDataName");
					}
				}

				String collectMachineName = params.getCollectMachineName();
				String nameSpace = (String) collectDataDO.getFirstValue("WMIClass","NAMESPACE");

				String className = (String) collectDataDO.getFirstValue("WMIClass","CLASSNAME");
				String criteria = (String) collectDataDO.getFirstValue("WMIPolledData","CRITERIA");
				String expression= (String) collectDataDO.getFirstValue("WMIPolledData","EXPRESSION");
				String instance= (String) collectDataDO.getFirstValue("WMIPolledData","INSTANCE");


				// The columns requested from WMI are the variables of the postfix expression, plus
				// any variables of the instance expression merged in.
				Vector expPostFix = expEvaluator.convert_toPostFix(expression);
				ArrayList<String> variableColumns = util.getVariables(expPostFix);
				List<String> instanceExpr = null;
				if(instance != null)
				{
					instanceExpr = util.parseStringExpression(instance);
					util.mergeVariablesAlone(variableColumns,instanceExpr);
				}	

				// For HYPERV2 hosts every namespace other than ROOT\CIMV2 is redirected to the v2
				// virtualization namespace.
				if(params.getHyperVType().equals("HYPERV2") && !nameSpace.equals("ROOT\\CIMV2")){
					nameSpace = "ROOT\\VIRTUALIZATION\\V2";
					VirtualLogger.logHyperVOut(1, "HyperV Discovery nameSpace for  " +collectDataName +" " +nameSpace);
				}
				Properties dataFetchProps = null;
				if(params.isHyperVLocalHost()){
					 dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName,new Properties(),nameSpace,className,variableColumns,criteria);
				}else{
					 dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName,props,nameSpace,className,variableColumns,criteria);
				}
				VirtualLogger.logHyperVOut(4, "HyperV Discovery dataFetchProps for  " +collectMachineName);
				DefaultTableModel wmiOpTableModel = null;
				// Holds the shared monitor only for the fetch, so storeData of different tasks can
				// still overlap.
				synchronized (syncObject){
					wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
				}
				// The inner catch logs storeData failures separately from fetch failures; both
				// still reach the finally block.
				try {
					if(wmiOpTableModel != null)
					{
						storeData(wmiOpTableModel,variableColumns,props,collectDataName);
					}
				}
				catch(Exception ex) {
					VirtualLogger.logHyperVError(1,"Exception in HyperVDiscoveryRunnable storeData.",ex);
				}
			}
			catch(Exception ex)
			{
				VirtualLogger.logHyperVError(1,"Exception in HyperVDiscoveryRunnable.",ex);
			}
			finally
			{
				cDownLatch.countDown();
			}
		}

	}
	//*****inner class ends***************
	//*****public method starts***************
	public Map getHostVsVMDetails(String hyperVHostDNSName, String hyperVNamespace, Properties credentialProps, boolean isHyperVLocalHost)
	{
		return fetchVMParameters(hyperVHostDNSName, hyperVNamespace, credentialProps, isHyperVLocalHost);
	}
	//*****public method ends***************

	private Map<String,Object> fetchVMParameters(String hyperVHostDNSName, String hyperVNamespace, Properties credentialProps, boolean isHyperVLocalHost)
	{
		String dnsName;
		String hyperVType;
		String userName;
		String password;

		// Only the all-null case uses the stored host object and params; otherwise credentialProps
		// must be non-null.
		if(hyperVHostDNSName == null && hyperVNamespace == null && credentialProps ==null) {
			HyperVHostObject hostObj = discoveryStoreData.getHyperVHostObject();
			dnsName = hostObj.getDnsName();
			hyperVType = hostObj.getHostType();
			userName = params.getUserName();
			password = params.getPassword();
		} 

		else {
			dnsName = hyperVHostDNSName;
			hyperVType = hyperVNamespace;
			userName = credentialProps.getProperty("userName");
			password = credentialProps.getProperty("password");
		}

		java.util.Hashtable commandHash = new java.util.Hashtable();
		// HYPERV2 hosts use the V2 script; every other type uses the older script.
		String scriptFileName = hyperVType.equals("HYPERV2") ? "HyperV2-VirtualSystemsInfo.vbs" : "HyperV-VirtualSystemsInfo.vbs";
		commandHash.put(scriptFileName, new java.util.Vector());
		java.util.Hashtable vmsSystemInfo = null;
		WindowsScriptExecuter wse = new WindowsScriptExecuter();
		if (isHyperVLocalHost){
			vmsSystemInfo = wse.executeCommands(dnsName,"","",commandHash,new java.util.Vector());

		}
		else{
			vmsSystemInfo = wse.executeCommands(dnsName,userName,password,commandHash,new java.util.Vector());

		}

		VirtualLogger.logHyperVOut(4, "vmsSystemInfo info for the vm's under HyperV " + dnsName + " server on execution of the vb script "+ scriptFileName);

		Map<String,Object> vmInfo = new LinkedHashMap<String,Object>();
		// A script error leaves the map empty, which is then logged below.
		if(vmsSystemInfo.containsKey("ErrorMsg")) {
			String s = (String) vmsSystemInfo.get("ErrorMsg");
		}
		else {
			ProcessOutput outputObj = (ProcessOutput)vmsSystemInfo.get(scriptFileName);
			// When the output was not collected, the empty map is returned at once, skipping the
			// empty-map log.
			if(!outputObj.getCollectedStatus()) {
				VirtualLogger.logHyperVError(1,"Could not process script output of ip details for any of the vm's under HyperV " + dnsName + " server ",null);
				return vmInfo;
			}

			java.util.Vector v = outputObj.getOutputData();
			java.util.Iterator itr = v.iterator();
			while(itr.hasNext()) {
				String str = (String)itr.next();
				String temp[] = str.split("\t");
				String vmName = null,uuid = null;
				Properties prop = new Properties();
				for(int i=0;i<temp.length;i++) {

					String vmDetails[] = temp[i].split("=");
					if(vmDetails.length >=2 && vmDetails[1] != null && ! vmDetails[1].trim().equals("") ) {
						String key = vmDetails[0];
						String value = vmDetails[1];
						vmName = key.equals("vmName")? value:vmName;
						uuid = key.equals("UUID")? value:uuid;
						if(key.equals("ipAddress")) {
							// For several addresses separated by ';' only the one after the last
							// ';' is kept.
							int index = value.lastIndexOf(";");
							if(index != -1) {
								value = value.substring(index+1);
							}
						}
						prop.setProperty(key,value);
					}
				}
				// Lines without a UUID are dropped; a repeated UUID replaces the earlier entry.
				if(uuid!=null) {
					vmInfo.put(uuid,prop);
				}

			}
		}
		if(vmInfo.isEmpty()) {
			VirtualLogger.logHyperVError(1,"Could not fetch network ip details for any of the vm's under HyperV " + dnsName + " server ",null);
		}
		return vmInfo;
	}

	/**
	 * Routes each WMI row to host or VM storage according to the collect-data name, taking the
	 * store's lock around the writes.
	 */
	private void storeData(DefaultTableModel wmiOpTableModel, ArrayList<String> variableColumns, Properties props, String collectDataName) {
		List wmiCols = new ArrayList();
		int totCols = wmiOpTableModel.getColumnCount();
		for(int i = 0; i < totCols ; i++)
		{
			wmiCols.add(wmiOpTableModel.getColumnName(i));
		}
		int totRows = wmiOpTableModel.getRowCount();
		VirtualLogger.logHyperVOut(1, "HyperV storeData wmiOpTableModel for " + collectDataName + " "+wmiOpTableModel);
		VirtualLogger.logHyperVOut(1, "HyperV storeData row count for " + collectDataName + " "+ totRows);
		VirtualLogger.logHyperVOut(1, "HyperV storeData column count for " + collectDataName + " "+ totCols);
		
		int virtualType = 0; //0-none , 1-host, 2-vm
		
		// An empty table returns before any lock is taken, so no release is needed.
		if(totRows <= 0)
		{
			return;
		}
		// Substring matching picks the kind; a name matching neither still has its rows read, but
		// nothing is stored.
		if(collectDataName.indexOf("HyperV.HostSystem") != -1)
		{
			discoveryStoreData.acquireLock(collectDataName, true);
			virtualType = 1;
		}
		else if(collectDataName.indexOf("HyperV.VirtualSystem") != -1)
		{
			discoveryStoreData.acquireLock(collectDataName, false);
			virtualType = 2;
		}

		for(int i = 0; i< totRows; i++)
		{
			HashMap<String, String> valueHashMap = getVariableValueHashMap(i, variableColumns,wmiOpTableModel, wmiCols);
			VirtualLogger.logHyperVOut(1, "HyperV valueHashMap for " + collectDataName + " ::::"+valueHashMap );
			switch(virtualType){
			case 1:
				discoveryStoreData.updateHostData(valueHashMap,collectDataName,props);
				break;
			case 2:
				discoveryStoreData.updateVmData(valueHashMap,collectDataName);
				break;
			default:
			}
		}
		// Locks are released, and the virtual-system phase is marked done, only for these exact
		// names, not for names that merely contain them.
		if(collectDataName.equals("HyperV.HostSystem"))
		{
			VirtualLogger.logHyperVOut(1, "HyperVDiscoveryRunnable storeData host lock released");
			discoveryStoreData.releaseAllLocks(true);
		}
		else if(collectDataName.equals("HyperV.VirtualSystem"))
		{
			VirtualLogger.logHyperVOut(1, "HyperVDiscoveryRunnable storeData vm lock released");
			discoveryStoreData.releaseAllLocks(false);
			discoveryStoreData.virtualSystemDone(true);
		}
	}

	/**
	 * Maps each requested variable to the row's cell text in the column of the same name;
	 * variables with no such column are left out, e.g. variables [Name, State] with columns [Name,
	 * ElementName] give only Name.
	 */
	public HashMap<String,String> getVariableValueHashMap(int rowNo,List<String>variableColumns,DefaultTableModel wmiOpTableModel, List<String> wmiCols)
	{		HashMap<String,String> variableValueMap = new HashMap<String,String>();

	Iterator<String> itr = variableColumns.iterator();
	while(itr.hasNext())
	{
		String variable = itr.next();
		int variableColumnPosition = wmiCols.indexOf(variable);  
		if(variableColumnPosition != -1)
		{
			String wmiValue = wmiOpTableModel.getValueAt(rowNo,variableColumnPosition).toString();
			variableValueMap.put(variable,wmiValue);
		}
	}
	return variableValueMap;
	}

}
