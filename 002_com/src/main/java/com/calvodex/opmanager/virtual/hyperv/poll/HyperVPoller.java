/*
 * Runs scheduled WMI data collection for Hyper-V hosts and their virtual machines, and keeps a
 * periodic record of which hosts accept their stored WMI credentials. getInstance builds the
 * singleton, whose constructor loads the static lookup tables, and starts a timer that refreshes
 * connectivityUpdate. submitPoll hands a HyperVPollParams to HyperVPollingScheduler. Its
 * HyperVPollRunnable reads the WMIPolledData and WMIClass configuration for the OID, skips hosts
 * whose last credential test failed, builds the query and fetches a table model. Rate counters are
 * sampled twice, and listed counters are diffed against the previous poll through lastValuesTable
 * before storeData passes each row to HyperVStoreData.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.vservers.util.HyperVLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

import javax.swing.table.DefaultTableModel;

public class HyperVPoller
{
	
	 /**
	  * Created by checkHyperVConnectivity. Its task first runs at once and then repeats
	  * CHECK_INTERVAL seconds apart, 15 * 60 * 1000 = 900000 ms.
	  */
	 private Timer timer = null;
    static final int CHECK_INTERVAL = 15*60;	//seconds
    /**
     * Maps a host name to the result of its last credential test. A host missing from this map has
     * not been tested yet and is allowed to poll. getInstance replaces it with an empty map inside
     * its synchronized block.
     */
    private static Map<String, Boolean> connectivityUpdate;
    private static HyperVPoller poller;
    private ExpressionEvaluator expEvaluator = new ExpressionEvaluator();
    private HyperVUtil util = HyperVUtil.getInstance();
    private HyperVStoreData storeData = new HyperVStoreData();
    private WMIDataFetcherInterface df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
    /**
     * OIDs whose WMI query is sent a second time, two seconds after the first, so that counter
     * columns become the difference between the two samples.
     */
    private static List<String> resendOids = new ArrayList<String>();
    /**
     * Counter columns whose value is replaced, in getVariableValueHashMap, by the second sample
     * minus the first. Timestamp_Sys100NS is handled separately there.
     */
    private static List<String> varColumns = new ArrayList<String>();
    /**
     * Maps an OID to the WMI class name that replaces the configured CLASSNAME when the host's
     * hyperVType is HYPERV2.
     */
    private static Map<String,String> hyperV2Classes = new HashMap<String,String>();  
    /**
     * Maps a polled data key to a map from instance string plus column name to the raw value seen
     * on the previous poll. Every poll runnable shares it through handleAndUpdateLastVal.
     */
    private static Map<String, Map<String, String>> lastValuesTable = new ConcurrentHashMap<>();
    private DataCollectionAudit audit = DataCollectionAudit.getInstance(); 
    /**
     * Maps a polled data name to the columns that are reported as the change since the previous
     * poll, rather than as the raw cumulative value.
     */
    private static Map<String,List<String>> pdLastValColumnMap = new HashMap<>();
    
    /**
     * Returns the single poller and creates it on first use. On creation the connectivity map is
     * reset and, unless NmsUtil reports server role 1, the credential-test timer is started. On
     * role 1 no host is ever tested, so proceedForDataCollection lets every host poll.
     */
    public static HyperVPoller getInstance() {
        if (poller == null) {
            synchronized(HyperVPoller.class) {
                poller = (poller == null) ? new HyperVPoller() : poller;
                connectivityUpdate = new HashMap<String, Boolean>();
                if (NmsUtil.getServerRole() != 1) {
                    poller.checkHyperVConnectivity();
                }
            }
        }
        return poller;
    }

    /**
     * Fills the static lookup tables before any poll can use them.
     */
    private HyperVPoller(){
    	loadResendOids();
    	loadLastValDiffColumnMap();
    	loadHyperV2Classes();
    }
    /**
     * Starts the repeating credential test. Each run takes the current host-name-to-IP map from
     * HyperVUtil, tests every host in turn and records the result. A failing host raises a
     * HyperV-DataCollection event and writes an error log line. An exception for one host leaves
     * that host's previous result unchanged, and the loop moves on to the next host.
     */
    private void checkHyperVConnectivity() {
        timer = new Timer();
        try {
            
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    VirtualLogger.logHyperVError(4, "WMI credential Test for all HyperV Servers in progress...", null);
                    long startTime = System.currentTimeMillis();
                    ArrayList otherParams = new ArrayList(2);
                    Map<String, String> hyperVMODetails = util.getAllHyperVHostMOMap();
                    int size = hyperVMODetails.size();
                    String hostArr[] = (String[])(String[])hyperVMODetails.keySet().toArray(new String[size]);
                    for (int k = 0; k < size; k++) {
                    	String hostName = null;
                    	String hostIpAddress = null;
                        try {

                            hostName = hostArr[k];
                            hostIpAddress = hyperVMODetails.get(hostName);
                            // The IP address is the WMI target. The host name is used only to look
                            // up the stored credentials.
                            boolean isConnectable = isHyperVHostConnectable(hostName, hyperVMODetails.get(hostName));

                            connectivityUpdate.put(hostName, isConnectable);

                            //Generate Event
                            if (!isConnectable) {
                                OpManagerServerUtil.generateEvent(hostName, 6, hostName, "HyperV-DataCollection", "WMI credential failed for HyperV Server :"+hostName, "HyperV-DataCollection", hostName, "HyperV-DataCollection-Discovery");
                                VirtualLogger.logHyperVError(1, "WMI credential failed for HyperV Server for ::::"+hostName, null);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    VirtualLogger.logHyperVError(4, "WMI credential Test for all HyperV Servers completed...", null);
                    long endTime = System.currentTimeMillis();
               }
            }, 0, CHECK_INTERVAL * 1000);

        } catch (Exception ex) {
        	ex.printStackTrace();
        }

    }
    
    /**
     * Treats a host as reachable when OS detection over WMI, using the credentials stored for that
     * host name, returns a non-empty TYPE. Missing stored details, an empty or absent TYPE, or any
     * exception all give false.
     */
    private boolean isHyperVHostConnectable(String hostName, String ipAddress){
    	HostResourceAPI api = HostResourceAPI.getInstance();
    	HRDetails hrDetails = api.getHRDetails(hostName);
    	if(hrDetails == null) return Boolean.FALSE;
        try {
        	String type;
            Properties props = new Properties();
            props.put("userName", hrDetails.getUserName());
            props.put("password", hrDetails.getPassWord());
            Properties osTypeOutput = OSFinder.getInstance().getTypeUsingWMI(ipAddress, props);
            type = osTypeOutput.getProperty("TYPE");
            if(type != null && !type.isEmpty()){
                return Boolean.TRUE;
            }
        } catch (Exception e) { 
        }
        return Boolean.FALSE;
    }

    /**
     * Returns false only for a host whose most recent credential test failed. A host that has
     * never been tested proceeds.
     */
    public boolean proceedForDataCollection(String hostName) {
        boolean status;
            if (connectivityUpdate.containsKey(hostName) && !connectivityUpdate.get(hostName)) {
                status = false;
            } else {
                status = true;
            }
        return status;
    }
    
    /**
     * Fills resendOids and varColumns. varColumns becomes a fixed-size list backed by the array,
     * so adding to it later would throw.
     */
    private void loadResendOids(){
    	resendOids.add("vhost.cpu.usage.average");
        resendOids.add("vhost.disk.deviceReadLatency.average");
        resendOids.add("vhost.disk.deviceWriteLatency.average");
        resendOids.add("vhost.net.usage.average");
        resendOids.add("vm.net.usage.average");
        resendOids.add("vhost.cpu.overall.usage");
        
        String[] variables = {"PercentProcessorTime","AvgDisksecPerRead","AvgDisksecPerWrite","BytesTotalPersec","BytesReceivedPersec","BytesSentPersec","PacketsReceivedPersec","PacketsSentPersec","PercentGuestRunTime","BytesPersec"};
		varColumns =  Arrays.asList(variables);
    }  

    /**
     * A name maps to several columns when its expression uses more than one counter. For example,
     * hostDiskUsageAverage diffs both the read and the write bytes.
     */
    private void loadLastValDiffColumnMap() {

        pdLastValColumnMap.put("HyperV-hostDiskNoReads",Arrays.asList(new String[]{"DiskReadsPersec"}));
        pdLastValColumnMap.put("HyperV-hostDiskRead",Arrays.asList(new String[]{"DiskReadBytesPersec"}));
        pdLastValColumnMap.put("HyperV-hostDiskNoWrites",Arrays.asList(new String[]{"DiskWritesPersec"}));
        pdLastValColumnMap.put("HyperV-hostDiskWrite",Arrays.asList(new String[]{"DiskWriteBytesPersec"}));
        pdLastValColumnMap.put("HyperV-hostDiskUsageAverage",Arrays.asList(new String[]{"DiskReadBytesPersec","DiskWriteBytesPersec"}));

        pdLastValColumnMap.put("HyperV-vmDiskReadKbps",Arrays.asList(new String[]{"ReadBytesPersec"}));
        pdLastValColumnMap.put("HyperV-vmDiskWriteKbps",Arrays.asList(new String[]{"WriteBytesPersec"}));

        pdLastValColumnMap.put("HyperV-hostCPUUsed",Arrays.asList(new String[]{"PercentIdleTime"}));
        pdLastValColumnMap.put("HyperV-hostCPUIdle",Arrays.asList(new String[]{"PercentIdleTime"}));

        pdLastValColumnMap.put("HyperV-vmCPUUsed",Arrays.asList(new String[]{"PercentGuestRunTime"}));
        pdLastValColumnMap.put("HyperV-vmCPUWait",Arrays.asList(new String[]{"PercentGuestRunTime"}));

        pdLastValColumnMap.put("HyperV-vmCpuReadySummation",Arrays.asList(new String[]{"PercentGuestRunTime"}));
        
        
    }




    /**
     * Only the VM disk usage OID reads a different class on HYPERV2 hosts.
     */
    private void loadHyperV2Classes(){

        hyperV2Classes.put("vm.disk.usage.average", "Win32_PerfRawData_Counters_HyperVVirtualStorageDevice");

        


    }    

    
    /**
     * Queues a poll to run at once on HyperVPollingScheduler. A scheduling failure is only logged,
     * so that poll produces no data and no audit entry.
     */
    protected void submitPoll(HyperVPollParams params) {
        try{
            HyperVPollingScheduler.getInstance().scheduleNow(new HyperVPollRunnable(params));
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "Exception while submiting task ::::",ex);
        }

    }    
    /**
     * Names each thread HyperVPoll_ followed by the Date.toString() of its creation time.
     */
    private class HyperVPollThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            return new Thread(r, "HyperVPoll_" + new Date());
        }
    }   

    /**
     * Performs one poll for one polled data entry, from the configuration lookup to storage. Both
     * early returns, and any exception, record a failure with DataCollectionAudit.
     */
    private class HyperVPollRunnable implements Runnable{
        HyperVPollParams params;
        HyperVPollRunnable(HyperVPollParams params){
            this.params =params;
        }
        public void run(){
            PolledData pd =null;
            try{
                Properties hostProps = params.getHostProps();
                pd = params.getPolledData();
                if(WMIProvider.isWMIDebug()){
                    HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+": Device Name:: "+pd.getAgent()+" :: Name :: "+pd.getName()+" :: OID :: "+pd.getOid()+" :: PolicyName :: "+pd.getPolicyName()+" :: Report Server :: "+pd.getReportingServer() + " :: Poller Starting Time   : "+WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                }
                 CollectedInfo colInfo =params.getCollectedInfo();
                    PollingInfo pinfo = params.getPollInfo();
                String oid = pd.getOid();

                // The configuration is loaded before the credential check, but the credential
                // check is reported first. A host whose test failed therefore yields Credential
                // Failure even when its configuration is missing.
                DataObject collectDataDO = getWMIPolledData(oid);
                if(!proceedForDataCollection(pd.getReportingServer())){
                        if(WMIProvider.isWMIDebug()){
                            HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: Credential Failure");
                        }

                        audit.logFailure(pd,"Credential Failure",true);
                    return;
                }

                if(collectDataDO==null || collectDataDO.isEmpty()){

                    if(WMIProvider.isWMIDebug()){
                        HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: WMIPolledData not available for oid : "+oid);
                    }
                    audit.logFailure(pd,"Configuration data missing",true);
                    return;
                }
             
                // The community field of the params carries the entity type. The value
                // VirtualMachine switches the target MO and the criteria to the VM.
                String vmType = params.getCommunity();
                // The query is sent to the machine that APIUtil names for the reporting server.
                String collectMachineName = APIUtil.getInstance().getPollUsing(pd.getReportingServer());
                String hyperVType = (String)params.getHostProps().get("hyperVType");
                String nameSpace = (String)collectDataDO.getFirstValue("WMIClass","NAMESPACE");
                // HYPERV2 hosts use the V2 virtualization namespace, so a configured
                // ROOT\VIRTUALIZATION is rewritten. Any other namespace is kept as configured.
                if(hyperVType.equalsIgnoreCase("HYPERV2") && nameSpace.equalsIgnoreCase("ROOT\\VIRTUALIZATION")){
                    nameSpace = "ROOT\\VIRTUALIZATION\\V2";
                }
                String className = (String)collectDataDO.getFirstValue("WMIClass","CLASSNAME");
                String criteria = (String)collectDataDO.getFirstValue("WMIPolledData","CRITERIA");                        
                String expression = (String)collectDataDO.getFirstValue("WMIPolledData","EXPRESSION");
                String instance = (String)collectDataDO.getFirstValue("WMIPolledData","INSTANCE");                        
                Vector expPostFix = expEvaluator.convert_toPostFix(expression);
                String hostName = (String) hostProps.get("hostName");
                Long moId = (Long) hostProps.get("moId"); //Host MO ID
                Properties credentialProps = params.getCredentialProps();

                // For a VM, the stored data belongs to the VM's MO id rather than the host's.
                // Placeholder criteria are rewritten into a concrete filter for that VM.
                if("VirtualMachine".equals(vmType)){
                    Properties vmProps = params.getVmProps();
                    Long vmId = (Long)vmProps.get("vmId");
                    moId = (Long)vmProps.get("moId");                          
                    criteria = processCriteriaForVM(criteria, vmProps, hostProps, oid);
                }
                if(hyperVType.equalsIgnoreCase("HYPERV2") && hyperV2Classes.containsKey(oid)){
                    className = hyperV2Classes.get(oid);
                }

                
                // The query columns are the variables of the postfix expression plus the
                // $-variables of the instance expression, so one result row can fill both.
                ArrayList<String> variableColumns = util.getVariables(expPostFix);
                List<String> instanceExpr = null;
                if(instance!=null){
                    instanceExpr = util.parseStringExpression(instance);
                    util.mergeVariablesAlone(variableColumns,instanceExpr);
                }

                if(WMIProvider.isWMIDebug()){
                    HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: Schedule OID Started Time   : "+WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                }
                Properties dataFetchProps = null;
                // Simulated polled data use a variant of the fetch properties that also receives
                // the policy name.
                if(!pd.isSimulatedPD()){
                    
                    dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, credentialProps, nameSpace, className, variableColumns, criteria);
                }else{                    
                    dataFetchProps = WMIDataFetcherUtil.getDataFetcherPropsCust(collectMachineName, credentialProps, nameSpace, className, variableColumns, criteria, pd.getPolicyName());
                }
                long reqSentTime = System.currentTimeMillis();
                DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
                // Request timing is recorded on the PollingInfo. An already set first-request time
                // is kept, and the process offset is updated after each request.
                if(pinfo != null) {
                           pinfo.setMinID(pd.getId());
                            if(pinfo.getReqToDevTime() == 0) {
                                    pinfo.setReqToDevTime(reqSentTime);
                            }
                           pinfo.setReqProcessOffset(reqSentTime,System.currentTimeMillis(), Boolean.TRUE);
                          colInfo.addPollingInfo(pinfo);
                }
                if(WMIProvider.isWMIDebug()){
                    HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: wmiOpTableModel :: "+wmiOpTableModel.getRowCount()+ " :: First Schedule End Time   : "+WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                }
                DefaultTableModel wmiOpTableModel1 = null;
                // counters of these OIDs are sampled a second time so that deltas can be computed
                if(resendOids.contains(oid)){
                    // The two-second pause is the sampling interval for the difference computed in
                    // getVariableValueHashMap. The same fetch properties are reused, so both
                    // tables come from the same query.
                    Thread.currentThread().sleep(2000);
                    if(WMIProvider.isWMIDebug()){
                        HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: Schedule ResendOID Started Time   : "+WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                    }
                    reqSentTime = System.currentTimeMillis();
                    wmiOpTableModel1 = df.getWMIDataAsTableModel(dataFetchProps);
                    if(pinfo != null) {
                            if(pinfo.getReqToDevTime() == 0) {
                                    pinfo.setReqToDevTime(reqSentTime);
                            }
                           pinfo.setReqProcessOffset(reqSentTime,System.currentTimeMillis(), Boolean.TRUE);
                    }
                    if(WMIProvider.isWMIDebug()){
                        HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+" :: wmiOpTableModel1 :: "+wmiOpTableModel1.getRowCount()+ " :: Schedule ResendOID End Time   : "+WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                    }
                }
            
                // wmiOpTableModel1 stays null for OIDs not in resendOids, which makes
                // getVariableValueHashMap keep the raw values.
                storeData(moId,wmiOpTableModel,wmiOpTableModel1,expPostFix,variableColumns,instanceExpr,oid,pd,colInfo);       
                if(WMIProvider.isWMIDebug()){
                    HyperVLogger.printLog(1, "POLLID :: " +pd.getId()+":"+pd.getKey()+":: Response Processed Time ::" + WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()));
                }
            }catch(Exception ex){
                    VirtualLogger.logHyperVError(1, "Exception in HyperVPollRunnable for ::::"+params.getPolledData().getKey()+":ReportingServer:"+pd.getReportingServer(),ex);
                    DataCollectionAudit.getInstance().logFailure(pd,ex.getMessage(),true);
            }

        
        }
    } 
    

    

        /**
         * Turns each row of the first result table into a variable-to-value map and applies the
         * previous-poll differences for names in pdLastValColumnMap. It then passes the row to
         * host or VM storage, depending on whether the OID contains vhost or vm. The CollectedInfo
         * is stored once, after all rows. An empty table logs a failure and stores nothing.
         */
        private void storeData(long moid, DefaultTableModel wmiOpTableModel, DefaultTableModel wmiOpTableModel1, Vector expPostFix, ArrayList<String> variableColumns, List<String> instanceExpr, String collectDataName, PolledData pd, CollectedInfo colInfo) throws Exception{
            // Column positions come from the first table and are reused to read the second sample.
            List<String> wmiCols = new ArrayList<String>();
            int totCols = wmiOpTableModel.getColumnCount();
            for(int i=0;i<totCols;i++){
                wmiCols.add(wmiOpTableModel.getColumnName(i));
            }
            
            int totRows = wmiOpTableModel.getRowCount();
            if(totRows<=0){
                audit.logFailure(pd,"Empty response received from device",true);
                return;
            }
            int sum = 0;
            for(int i=0;i<totRows;i++){
            
                HashMap valueHashMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiOpTableModel1,wmiCols);
                boolean checkForLastValue = false;
           
                List<String> pdLastValCols = pdLastValColumnMap.get(pd.getName());
            
                if(pdLastValCols!=null) {

                    // The instance key is built from raw first-sample values, without the
                    // two-sample differences, so the key does not change between polls.
                    HashMap stringValueTable = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, null,wmiCols);
                    String instance = getVariableReplacedString(instanceExpr, stringValueTable);
               
            

                    Enumeration enu = expPostFix.elements();//calculate the equation
                    while(enu.hasMoreElements()){//get each of the expression
                        String token = (String)enu.nextElement();
                    
                        // Only expression tokens that are variables listed for this name are
                        // diffed. Numbers, operators and $-prefixed tokens are skipped.
                        if(util.isNumber(token) || oper(token) || token.startsWith("$") || !pdLastValCols.contains(token)){
                            continue;
                        }
                        long diffVal = -1;
                        String val = (String)valueHashMap.get(token);
                        // Stores the current raw value and returns the value from the previous
                        // poll, keyed by instance string plus column. For example, instance C: and
                        // token DiskReadsPersec give the key C:DiskReadsPersec. A previous value
                        // of 1000 and a current value of 1600 give 600.
                        String lastVal = handleAndUpdateLastVal(pd.getKey(), String.valueOf(val), instance+token);
                        // With no previous value, as on the first poll after startup, this row is
                        // not stored and an error message is set instead. The flag is reset for
                        // each row.
                        if(lastVal==null){
                            checkForLastValue=true;
                            diffVal = 0;
                        }else{
                            diffVal = Long.parseLong(val) - Long.parseLong(lastVal);
                        }
         
                        // A current value below the previous one is logged and stored as 0 instead
                        // of a negative change.
                        if (diffVal<0) {
                            VirtualLogger.logHyperVError(1, "Data Collected Negative Value : "+diffVal+" for HyperV Entity with PD :"+pd.getKey()+":reportServer:"+pd.getReportingServer());
                            diffVal = 0;
                        }

                        valueHashMap.put(token, String.valueOf(diffVal));
                    }

                }
                if(checkForLastValue){
                    colInfo.setErrorMessage(pd, "Last polled value does not exist for this counter");
                }else if(collectDataName.indexOf("vhost")!=-1){
                    storeData.insertHostData(valueHashMap, collectDataName, pd, expPostFix, colInfo);
                }else if(collectDataName.indexOf("vm")!=-1){
                    // load percentages of all rows are averaged and stored once with the last row
                    if(collectDataName.equals("vm.cpu.usage.average") && pd.getPolicyName().equals("HyperV-vmCPUUtilization")){
                        // Worked example with three rows of 30, 50 and 70: the first two rows add
                        // up to a sum of 80 and are skipped. The last row gets (80 + 70) / 3 = 50
                        // and is the only row stored. A single row is stored unchanged.
                        if(i!=totRows-1){
                            sum = sum + Integer.parseInt((String)valueHashMap.get("LoadPercentage"));
                            continue;                                
                        }else{
                            if(i!=0){
                                valueHashMap.put("LoadPercentage", Integer.toString((int)Math.round((sum+Integer.parseInt((String)valueHashMap.get("LoadPercentage")))/totRows)));
                            }
                        }
                    }
                    if(collectDataName.equals("vm.cpu.usage.average") && pd.getPolicyName().equals("HyperV-VMCPUUtilizationPerCore")){
                        String deviceId = (String)valueHashMap.get("DeviceID");                            
                        // Keeps the part after the first backslash of DeviceID, so A\B becomes B.
                        String cpuInstance = deviceId.split("\\\\")[1];
                        valueHashMap.put("DeviceID", cpuInstance);
                    }
                    storeData.insertVmData(valueHashMap, collectDataName, pd, expPostFix, colInfo);
                }
            }

            // The time stamps are set once, after all rows, so every row of this poll shares one
            // collection time.
            colInfo.setTime(System.currentTimeMillis());
            colInfo.setStoreTime(System.currentTimeMillis());
            storeData.storeCollectedInfo(colInfo);    
            

        }    
    /**
     * Reads the WMIClass and WMIPolledData rows whose COLLECTDATANAME matches the OID. An
     * exception is logged and returns null, which run reports as missing configuration.
     */
    private DataObject getWMIPolledData (String oid) {
        try {
            List<String> tableList = new ArrayList<String>(2);
            tableList.add("WMIClass");
            tableList.add("WMIPolledData");
            DataObject wmiPolledDataDO = DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, 0));
            return wmiPolledDataDO;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while getting WMIPolledData for"+ "::::"+oid);
            return null;
        }
    } 

    /**
     * Replaces placeholder criteria with a filter naming this VM, testing the placeholders in this
     * order: $VMName, $VMGUID, $DiskPath, $VMNicName. $VMName and the CommandLine form of $VMGUID
     * replace whatever was built so far, while the other cases append to it. When no placeholder
     * produced text, the original criteria, possibly null, is returned.
     */
    private String processCriteriaForVM(String criteria, Properties vmProps,Properties hostProps,String oid) {
        String criteriaToReturn = "";
        String vmName = (String)vmProps.get("vmName");
        if(criteria!=null){
            if(criteria.indexOf("$VMName")!=-1){
                criteriaToReturn = "Name like '%"+vmName+"%'";
                // Network usage also requires the adapter name. For example, VM web01 gives Name
                // like '%web01%' and Name like '%Network Adapter%'.
                if(oid.equals("vm.net.usage.average"))
                    criteriaToReturn = "Name like '%"+vmName+"%' and Name like '%Network Adapter%'";
                

            }
            if(criteria.indexOf("$VMGUID")!=-1){

                String guid = (String)vmProps.get("uuid");
                if(criteria.indexOf("CommandLine")!=-1){
                    criteriaToReturn = "Name like 'vmwp%' and CommandLine like '%"+guid+"%'";
                }else{
                    criteriaToReturn = criteriaToReturn + "Name like "+"'%"+guid+"%'";
                }   
            }

            if(criteria.indexOf("$DiskPath")!=-1){
                String hostName = (String) hostProps.get("hostName");
                String diskPath = util.getDiskPath(vmName,hostName);
                // A VM without a known disk path adds nothing here.
                if(diskPath!=null){                    
                    criteriaToReturn =criteriaToReturn + "Name like "+"'%"+diskPath+"%'";
                }
            }
            if(criteria.indexOf("$VMNicName")!=-1){
                Long vmId = (Long)vmProps.get("vmId");
                List<String> vmNICs = util.getVMNICProps(vmId);

                // Example: NICs nicA and nicB, with nothing built yet, give " Name like '%nicA%'
                // or Name like '%nicB%' ". If text was already built, " or " joins it to the first
                // NIC.
                int len=vmNICs.size();
                for(int i=0;i<len;i++){
                    String vmnicName = vmNICs.get(i);
                    if(i==0){
                        if(!criteriaToReturn.equals("")){
                            criteriaToReturn = criteriaToReturn+ " or ";
                        }
                        criteriaToReturn = criteriaToReturn+ " Name like '%"+vmnicName+"%' ";
                    }
                    else{
                        criteriaToReturn = criteriaToReturn+ " or Name like '%"+vmnicName+"%' ";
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
     * Builds the variable-to-string map for one row, leaving out variables that have no matching
     * column. When a second table is given, rows are matched by index. varColumns get the second
     * sample minus the first, so 5000 then 5600 gives 600.
     */
    private HashMap getVariableValueHashMap(int rowNo,ArrayList variableColumns,DefaultTableModel wmiOpTableModel,DefaultTableModel wmiOpTableModel1, List<String> wmiTableColumns){
        HashMap variableValueMap = new HashMap();
        Iterator ite = variableColumns.iterator();
        while(ite.hasNext()){
            String variable = ite.next()+"";
            int variableColumnPosition = wmiTableColumns.indexOf(variable);
                                    
            if(variableColumnPosition!=-1){
                 String wmiValue = wmiOpTableModel.getValueAt(rowNo,variableColumnPosition).toString();
                 // with a second sample, counter columns hold the difference between both samples
                 if(wmiOpTableModel1!=null){
                     try{
                        String wmiValue1 = wmiOpTableModel1.getValueAt(rowNo,variableColumnPosition).toString();
                        if(varColumns.contains(variable)){            
                            long diff = Long.parseLong(wmiValue1) - Long.parseLong(wmiValue);
                            wmiValue = Long.toString(diff);
                           
                        }else if(variable.equals("Timestamp_Sys100NS")){
                        
                            wmiValue = wmiValue.substring(0,wmiValue.length()-3);
                            wmiValue1 = wmiValue1.substring(0,wmiValue1.length()-3);
                            long diff = Long.parseLong(wmiValue1) - Long.parseLong(wmiValue);
                            diff = diff * 1000;
                            wmiValue = Long.toString(diff);
                            
                        }          
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                }                 
                 if(wmiValue!=null){
                    variableValueMap.put(variable, wmiValue);
                 }
            }          
        }
        return variableValueMap;
    }

    /**
     * Concatenates the instance expression tokens, replacing each token that starts with $ by the
     * row value of the named column. For example, $Name, _, $DeviceID with Name disk1 and DeviceID
     * 0 give disk1_0. A variable missing from the map contributes the text null.
     */
    private String getVariableReplacedString(List<String> instanceExpr,HashMap stringValueTable){
        String variableReplacedString = "";
        Iterator ite = instanceExpr.iterator();
        while(ite.hasNext()){
            String varTok = ite.next()+"";
            if(varTok.charAt(0)=='$'){
                String exactVariable = varTok.substring(1, varTok.length());
                varTok = stringValueTable.get(exactVariable)+"";
            }
            variableReplacedString += varTok;
        }
        return variableReplacedString;
    }


    /**
     * True when the token occurs within the operator string. Every single-character operator
     * matches, and so does any token that is a substring of that string.
     */
    private boolean bi_oper(String token){
        String validOprTokens = "+-*/^%<>|:,";
        if( validOprTokens.indexOf(token) > -1 )
            return true;
        else
            return false;
    }
    private boolean spl_oper(String token){
        if( token.equals("max") )
            return true;
        else if( token.equals("min") )
            return true;
        else
            return false;
    }
    /**
     * Used by storeData to skip operator tokens of the postfix expression, including the max and
     * min functions.
     */
    public boolean oper(String token){
        if( bi_oper(token) )
            return true;
        else if( spl_oper(token) )
            return true;
        else
            return false;
    }

    /**
     * Returns the value previously stored for this instance under the polled data key and stores
     * the new value in its place. The inner map is a HashMap that is put back into the concurrent
     * table after each update.
     */
    private String handleAndUpdateLastVal(String key, String val, String instance) {

        Map<String, String> lastValue = null;
        lastValue = lastValuesTable.get(key);
       
        if (lastValue == null) {
            lastValue = new HashMap<>();
            
        }

        Object lastVal = lastValue.get(instance);
        lastValue.put(instance,val);
        lastValuesTable.put(key,lastValue);
        return (String) lastVal;
    }    
}
