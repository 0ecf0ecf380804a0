/*
 * Polls WMI performance data for a batch of PolledData entries and turns the returned rows into
 * stored values. collectData splits the batch: WMI-group entries that are not multiple-node graph
 * policies are polled one by one through collectDataForWMIImproved, and the rest are grouped by
 * agent and collector name and polled together through collectAndStoreDataForDiskGraphs. Each path
 * reads the collector definition (namespace, class, criteria, expression, instance) from the
 * WMIClass and WMIPolledData tables, converts the expression to postfix and fetches a table model
 * through the data fetcher. handleCounter then turns $DELTA counters into differences against the
 * static lastValuesTable and evaluates the expression into a CollectedInfo. StoreData stores that
 * CollectedInfo, while failures go to the audit, or are stored as error values when a real-time
 * listener is attached.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollingStatsUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.math.BigInteger;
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
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WMIProvider implements ProtocolProvider
{
	/**
	 * Maps a PolledData key to a Hashtable of the last BigInteger value seen for each
	 * instance-plus-token name. It is static, so every provider instance and scheduler thread
	 * shares it, and it is read and written only in handleAndUpdateLastVal.
	 */
	static Hashtable lastValuesTable = new Hashtable();
	/**
	 * Shared evaluator that converts collector expressions to postfix, supplies the operator test
	 * used by getVariables and evaluates the postfix against the variable map.
	 */
	public static ExpressionEvaluator ee = new ExpressionEvaluator();
	private WMIDataFetcherInterface df;
	private PollAPI pollAPI;
	/**
	 * Policy names polled as grouped multiple-node graphs rather than one query per poll;
	 * collectData checks each policy against this list to pick the path.
	 */
	static List defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
	private DataCollectionAudit audit = null;
	/**
	 * Monitor names for which a zero $DELTA on a counter ending in _Base makes handleCounter store
	 * 0 instead of evaluating the expression.
	 */
	static List deltaWithBaseMonitors = new ArrayList();
	/**
	 * Set from the WMI_PD_SIMULATION property; when true, simulated polls take credentials from
	 * wmiSimHost and fetcher properties from getDataFetcherPropsCust.
	 */
	boolean isWMISimEnabled = Boolean.FALSE;
	String wmiSimHost = null;
	/**
	 * When true, request, response and processing times and latency details are written to the WMI
	 * log.
	 */
	static boolean isWMIDebug = false;
	public static SimpleDateFormat wmiDebugDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	
	public WMIProvider()
	{
		try
		{
			// Any exception in this block is swallowed, so the fields assigned after the failing
			// call stay null; modifyPollData re-fetches pollAPI for that reason.
			this.audit = DataCollectionAudit.getInstance();
			this.df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
			this.pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			this.wmiSimHost = PollingStatsUtil.getInstance().getProperty("WMI_PDSIM_HOST");
			this.isWMISimEnabled = (PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION") != null && "true".equals(PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION")));
			deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
			deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");
			// The list is static, so this check keeps the three mounted-partition policies from
			// being appended again each time another provider is constructed.
			if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB"))
			{
				defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
				defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
				defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
			}
		 }
		 catch(Exception e)
		 {
		 
		 }
	}

	@Override
	public void collectData(Vector pdatas)
	{
		long collDataStTime = -1L;
		try
		{
			// Without the native WMI library nothing can be queried, so the whole batch returns
			// without polling and without audit failures.
			if (!WMIUtil.getInstance().isWMIDatadllLoaded()) {
				if (isWMIDebug){
					OpManagerLogger.WMI_JNI.log("Returning as WMIData.dll is not loaded", 1);
				}
				return;
			}
			Vector wmiIVect = new Vector();
			PolledData pd = null;
			Map<String, Map<String, List<Object>>> multipleGraphsMap = new HashMap<String, Map<String, List<Object>>>();
			Map<String, List<Object>> pdObjMap = null;
			List<Object> pdObjects = null;

			collDataStTime = System.currentTimeMillis();
			Enumeration<PolledData> pdEnu = pdatas.elements();
			while (pdEnu.hasMoreElements())
			{
				pd = pdEnu.nextElement();
				String oid = pd.getOid();
				// In the standard edition, MSSQL, AD. and Exchange polls are deactivated through
				// modifyPollData instead of being polled.
				if ((NmsUtil.isOPMStandardEdition) && ((oid.startsWith("MSSQL")) || 
						(oid.startsWith("AD.")) || (oid.startsWith("Exchange"))))
				{
					try
					{
						modifyPollData(pd);
					}
					catch (Exception ex)
					{
						OpManagerLogger.WMI_JNI.log("WMIProvider::: Problem while modifying the PolledData::: " + oid, 3);
					}
				}
				else
				{
					String groupName = pd.getGroupName();
					// A WMI-group poll whose policy is not a multiple-node graph is queried on its
					// own; every other poll is grouped so one query serves all polls sharing agent
					// and collector.
					if (groupName
							.equalsIgnoreCase("WMI")
							&& (!defaultWMIMultipleNodeGraphs.contains(pd.getPolicyName())))
					{
						wmiIVect.addElement(pd);
					}
					else
					{
						// Builds agent -> collector oid -> list of polls, creating each level on
						// first use through the inline assignment.
						if ((pdObjMap = multipleGraphsMap.get(pd.getAgent())) == null) {
							multipleGraphsMap.put(pd.getAgent(), pdObjMap = new HashMap<String, List<Object>>());
						}
						if ((pdObjects = pdObjMap.get(pd.getOid())) == null) {
							pdObjMap.put(pd.getOid(), pdObjects = new ArrayList<Object>());
						}
						pdObjects.add(pd);
					}
				}
			}
			// The stats flag and credentials come from pd, the last entry enumerated, and are used
			// for every poll in the batch; simulated polls use the simulation host's credentials
			// when simulation is on.
			final boolean isstasEnabled = pd.isStatsEnabled();
			final HRDetails hrd = (pd.isSimulatedPD() && isWMISimEnabled)? HostResourceAPI.getInstance().getHRDetails(wmiSimHost) :  HostResourceAPI.getInstance().getHRDetails(pd.getAgent());
			if (hrd == null) {
				// With no credentials the entire batch is logged as failed and nothing is queried.
				this.audit.logFailure(pdatas, "No WMI Credentials associated to the device", true);
				return ;
			}

			// Registers the individual polls with WMIUtil before they run; each is removed through
			// removePD when its data is stored or its fetch fails.
			WMIUtil.getInstance().updatePDList(wmiIVect);
			Enumeration<PolledData> pdEnu1 = wmiIVect.elements();
			while (pdEnu1.hasMoreElements())
			{
				final PolledData polld = (PolledData)pdEnu1.nextElement();
				final long collDataInitTime = collDataStTime;
				// When the last enumerated entry asks for synchronous test data, each poll runs on
				// this thread with schedule time -1, which disables timing stats; otherwise it is
				// queued on WMIScheduler.
				if (pd.testDataInSync()) {
					collectDataForWMIImproved(polld, hrd, collDataInitTime, -1L);
				} else {
					WMIScheduler.getInstance().scheduleNow(new Runnable() {
						@Override
						public void run() {
							// The schedule time is the moment the queued task starts, so the
							// request-creation offset measures only this task's own setup before
							// the WMI call.
							long currTime = isstasEnabled ? System.currentTimeMillis() : -1;
							WMIProvider.this.collectDataForWMIImproved(polld, hrd, collDataInitTime, currTime);
						}
					});
				}

			}

			if (multipleGraphsMap != null) {
				for (Map.Entry mainMap : multipleGraphsMap.entrySet()) {
					final String agentName = (String)mainMap.getKey();
					Map<String,List> pdMap = (HashMap)mainMap.getValue();
					for (Map.Entry subMap : pdMap.entrySet()) {
						final String wmiCollectorName = (String)subMap.getKey();
						// The collector definition is loaded once per oid group and shared by all
						// polls of that group.
						final DataObject wmiDo = getWMIPolledData(wmiCollectorName);
						final List wmiPds = (ArrayList)subMap.getValue();
						final long collDataInitTime = collDataStTime;
						// The first poll of the group alone decides whether the group runs
						// synchronously or is scheduled.
						PolledData pd0 = (PolledData)wmiPds.get(0);
						if (pd0.testDataInSync()) {
							collectAndStoreDataForDiskGraphs((ArrayList)wmiPds, hrd, wmiDo, collDataInitTime, -1L);
						} else {
							WMIScheduler.getInstance().scheduleNow(new Runnable() {
								@Override
								public void run() {
									long currTime = isstasEnabled ? System.currentTimeMillis() : -1;
									WMIProvider.this.collectAndStoreDataForDiskGraphs(
											(ArrayList)wmiPds, hrd, 
											wmiDo, 
											collDataInitTime,
											currTime);
								}
								
							});
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs the grouped collection without schedule or init times, so no timing stats are recorded.
	 */
	private void collectAndStoreDataForDiskGraphs(ArrayList wmiPds, HRDetails hrd, DataObject wmiPolledDataDO)
	{
		collectAndStoreDataForDiskGraphs(wmiPds, hrd, wmiPolledDataDO, -1L, -1L);
	}
	
	/**
	 * Issues one WMI query for all polls that share a collector and agent, then gives each poll
	 * the values from the row whose column value equals the poll's name.
	 */
	private void collectAndStoreDataForDiskGraphs(ArrayList wmiPds, HRDetails hrd, DataObject wmiPolledDataDO, long initTime, long pdschTime)
	{
		String nameSpace = null;
		HashMap<String, Vector> valueHashMap = null;
		PolledData pd = (PolledData)wmiPds.get(0);
		Vector expressionPostFix = null;
		ArrayList variableColumns = null;
		PolledData multipleGraphPd = null;
		long pdReqDLLTime = 0l;
		long pdRespFromDLLTime = 0l;
		String thrDet = null;
		// Timing fields are written only when the poll has stats enabled and a real schedule time
		// was passed.
		boolean setStats = pd.isStatsEnabled() && pdschTime != -1;
		// The returned ids are the group's in-progress list; each id is removed as its poll is
		// stored, so failure handling covers only polls still pending.
		ArrayList pollingPDIDs = WMIUtil.getInstance().updatePDList(new Vector(wmiPds));
		try
		{
			// The machine that runs the query may differ from the polled agent, as resolved by
			// getPollUsing.
			String collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent());
			try {
				// A missing namespace is tolerated here and passed on as null to the fetcher
				// properties.
				nameSpace = (String)wmiPolledDataDO.getFirstValue("WMIClass", "NAMESPACE");
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			String expression = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "EXPRESSION");
			String className = (String)wmiPolledDataDO.getFirstValue("WMIClass", "CLASSNAME");
			String criteria = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "CRITERIA");
			String instance = (String)wmiPolledDataDO.getFirstValue("WMIPolledData", "INSTANCE");

			expressionPostFix = ee.convert_toPostFix(expression);
			// Variables are the postfix tokens that are not numbers, operators, sum or $-prefixed,
			// and they become the WMI properties requested.
			variableColumns = getVariables(expressionPostFix);

			//Format the Properties and instantiate the DataFetcher

			Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria,true);
			// The thread name carries the time and poll key so a blocked native call can be traced
			// to its poll.
			Thread.currentThread().setName("WMI ::  " + new Date() + " " + pd.getKey());
			thrDet = "WMI::" + Thread.currentThread().getId();
			pdReqDLLTime = System.currentTimeMillis();
			if (isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Request Sent Time       : " + getWmiDebugDateFormat().format(System.currentTimeMillis()) + " :: For DiskGraphs", 3);
			}
			this.audit.incrementRealTimeWMIPollCount();
			DefaultTableModel wmiOpTableModel = this.df.getWMIDataAsTableModel(dataFetchProps);
			pdRespFromDLLTime = System.currentTimeMillis();
			if (isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Response Received Time  : " + getWmiDebugDateFormat().format(System.currentTimeMillis()) + ":: For DiskGraphs", 3);
			}
			if (wmiOpTableModel != null) {
				// Row -1 gathers every row's value per variable into a Vector, so the same index
				// in each Vector refers to the same WMI row.
				valueHashMap = getVariableValueHashMap(-1, variableColumns, wmiOpTableModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a fetch failure every poll of the group leaves the in-progress list and is logged
			// as failed; valueHashMap stays null, so nothing is stored.
			WMIUtil.getInstance().removePDList(pollingPDIDs);
			this.audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true, 31);
		}
		if (valueHashMap != null) {
			try {
				if ((expressionPostFix != null) && 
						(!(expressionPostFix.isEmpty()))) {
					// The first postfix token is dropped once, before any poll of the group is
					// evaluated.
					expressionPostFix.removeElementAt(0);
				}
				Set<String> hashKeys = valueHashMap.keySet();
				Iterator hashKeysIte = hashKeys.iterator();
				int hashSize = hashKeys.size();
				String hashKeySetVal = null;
				for(Object pdObj : wmiPds){
					multipleGraphPd = (PolledData)pdObj;
					WMIUtil.getInstance().removePD(new Long(multipleGraphPd.getId()));
					pollingPDIDs.remove(new Long(multipleGraphPd.getId()));
					String pdName = multipleGraphPd.getName();
					int i = -1;
					Map<String,Vector> storeDataMap = new HashMap<String,Vector>();
					CollectedInfo info = new CollectedInfo();
					info.setAgent(multipleGraphPd.getAgent());
					info.setTime(System.currentTimeMillis());
					
					Vector nameVect =null;
					Vector storeDataVect = null;;
					
					// Finds the row for this poll: the index of its name in the first column
					// Vector that contains it. Example: a Name column ["C:", "D:"] and poll name
					// "D:" give i = 1.
					for(hashKeysIte=hashKeys.iterator(); hashKeysIte.hasNext(); ){
						hashKeySetVal = (String)hashKeysIte.next();
						nameVect = valueHashMap.get(hashKeySetVal);
						if(nameVect.contains(pdName)){
							i = nameVect.indexOf(pdName);
							break;
						}
					}
					
					// If no column holds the poll's name, storeDataMap stays empty and
					// handleCounter runs with no fetched values.
					if(i > -1){
						for(hashKeysIte = hashKeys.iterator(); hashKeysIte.hasNext();)
						{
							hashKeySetVal = (String)hashKeysIte.next();
							nameVect = valueHashMap.get(hashKeySetVal);
							storeDataVect = new Vector();
						    storeDataVect.add(nameVect.get(i));
						    storeDataMap.put(hashKeySetVal, storeDataVect);
						}
					}
					if(setStats){
						multipleGraphPd.setThreadProcessID(thrDet);
						multipleGraphPd.setScheduleTime(pdschTime);
						// Offsets are milliseconds cast to int; scheduled at 1000, request at 1250
						// and response at 1400 give a creation offset of 250 and a process offset
						// of 150.
						multipleGraphPd.setRequestCreationTimeOffset((int)(pdReqDLLTime-pdschTime));
						multipleGraphPd.setRequestProcessTimeOffset((int)(pdRespFromDLLTime-pdReqDLLTime));
					}
					// Every grouped poll uses instance "-1", so its $DELTA history in
					// lastValuesTable is keyed by "-1" plus the token.
					handleCounter(expressionPostFix, (HashMap)storeDataMap, "-1", multipleGraphPd, info);
					this.audit.logFailure(info);
					info.setStoreTime(System.currentTimeMillis());
					// PollMgr.isWMIPoll decides whether storage goes through the StoreData
					// constructor or an explicit storeData call on a StoreData holding the info.
					if (!(PollMgr.isWMIPoll)) {
						 new StoreData(info);
						}
						else {
							StoreData storeWMIData = new StoreData();
							storeWMIData.setColinfo(info);
							storeWMIData.storeData();
						}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Only the poll being handled when the exception occurred gets a stored error
				// value when it has a real-time listener; otherwise all polls still pending are
				// logged as failed.
				if(multipleGraphPd.rt_listener != null){
					CollectedInfo info = new CollectedInfo();
					info.setAgent(multipleGraphPd.getAgent());
					info.setTime(System.currentTimeMillis());
					info.setErrorMessage(multipleGraphPd, e.getMessage());
					info.setStoreTime(System.currentTimeMillis());
					if (!(PollMgr.isWMIPoll)) {
						 new StoreData(info);
					}
					else {
						StoreData storeWMIData = new StoreData();
						storeWMIData.setColinfo(info);
						storeWMIData.storeData();
						}
				} else {
					this.audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true, 31);
				}
				// Whatever ids remain pending are removed so later cycles can poll them again.
				WMIUtil.getInstance().removePDList(pollingPDIDs);
				}
		}
	}

	/**
	 * Loads the joined WMIClass and WMIPolledData rows whose COLLECTDATANAME equals the given
	 * collector oid.
	 */
	private DataObject getWMIPolledData(String pdOid)
	throws Exception
	{
		Vector tableList = new Vector();
		tableList.addElement("WMIClass");
		tableList.addElement("WMIPolledData");
		DataObject dobj = DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), pdOid, 0));
		return dobj;
	}
	

	public void collectDataForWMIImproved(PolledData polld, HRDetails hrd)
	{
		// Single-poll collection without init or schedule times, so no timing stats are recorded.
		collectDataForWMIImproved(polld, hrd, -1, -1);
	}
	
	/**
	 * Queries WMI for one poll, optionally gathers top-process CPU data, records timing stats and
	 * passes the table to storeData; any failure is stored as an error value or logged, and the
	 * poll leaves the in-progress list.
	 */
	public void collectDataForWMIImproved(PolledData polld, HRDetails hrd, long initTime, long pdschTime) {
		PolledData pd = polld;
		Vector tableVector1 = null;
		Vector tableVector2 = null;
		boolean containsCPU = false;
		// A poll counts as simulated only when simulation is enabled and the poll itself is marked
		// simulated.
		boolean isSimulatedPD = (isWMISimEnabled && pd.isSimulatedPD());

		try {
			Thread.currentThread().setName("WMI ::  " + new Date() + " " + pd.getKey());
			String thrDet = "WMI-" + Thread.currentThread().getId();
			String wmiColletorName = pd.getOid();
			String agent = pd.getAgent();
			String collectMachineName = APIUtil.getInstance().getPollUsing(
					pd.getAgent());

			DataObject wmiPolledDataDO = getWMIPolledData(pd.getOid());

			String nameSpace = null;
			try {
				nameSpace = (String) wmiPolledDataDO.getFirstValue("WMIClass",
						"NAMESPACE");
			} catch (Exception exp) {
				System.err
						.println("Error in getting namesapce. DataObject is "
								+ wmiPolledDataDO + " and Expression " + exp);
			}
			String className = (String) wmiPolledDataDO.getFirstValue(
					"WMIClass", "CLASSNAME");
			String criteria = (String) wmiPolledDataDO.getFirstValue(
					"WMIPolledData", "CRITERIA");
			// Criteria are rewritten for the AD database file-size collector and for
			// ${SelectQuery...} placeholders before being sent to WMI.
			criteria = processCriteriaForAD(wmiColletorName, criteria,
					agent);
			criteria = processCriteriaForSQ(criteria, agent, (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "COLLECTDATANAME"));
			String expression = (String) wmiPolledDataDO.getFirstValue(
					"WMIPolledData", "EXPRESSION");
			String instance = (String) wmiPolledDataDO.getFirstValue(
					"WMIPolledData", "INSTANCE");

			Vector expressionPostFix = ee.convert_toPostFix(expression);
			ArrayList variableColumns = getVariables(expressionPostFix);
			ArrayList instanceExpr = null;
			// The instance expression is split on '+', and its $-prefixed pieces are added to the
			// requested properties so each row's instance label can be built; "$Name+_x" adds
			// Name.
			if (instance != null) {
				instanceExpr = getStringExpressionAsArrayList(instance);
				mergeVariablesAlone(variableColumns, instanceExpr);
			}
			// Non-real-time, non-simulated CPU utilization polls with thresholds take a process
			// CPU snapshot before the main query and another after it, to compute the top three
			// processes.
			if ((pd.getPolicyName().equalsIgnoreCase("WMI-CPUUtilization"))
					&& (pd.getThreshold()) && (pd.rt_listener == null) && !isSimulatedPD) {
				containsCPU = true;
				tableVector1 = ProcessUtil.getInstance()
						.getWMICPUData4Process(hrd, collectMachineName);
			}

			// Format the Properties and instantiate the DataFetcher
			Properties dataFetchProps = (!isSimulatedPD)? WMIDataFetcherUtil.getDataFetcherProps(
					collectMachineName, hrd, nameSpace, className,
					variableColumns, criteria, true) : WMIDataFetcherUtil.getDataFetcherPropsCust(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, pd.getPolicyName());

			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Request Sent Time       : " + wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
			}
			long pdReqDLLTime = System.currentTimeMillis();
			// Real-time and regular performance polls are counted separately in the audit.
			if (pd.rt_listener != null) {
				this.audit.incrementRealTimeWMIPollCount();
			}else {
				this.audit.incrementWmiPerfMonPollCount();
			}
			DefaultTableModel wmiOpTableModel = this.df
					.getWMIDataAsTableModel(dataFetchProps);
			long pdRespFromDLLTime = System.currentTimeMillis();
			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Response Received Time  : " + wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
			}
			long reqprOffset = pdRespFromDLLTime-pdReqDLLTime;
			int reqSent = 1;

			if (wmiOpTableModel != null) {
				try {

					if (containsCPU) {
						long t1 = System.currentTimeMillis();
						int cpuCount = ProcessMonitorUtil.getInstance().getProcessorCount(collectMachineName, null, hrd, true);

						tableVector2 = ProcessUtil.getInstance()
								.getWMICPUData4Process(hrd, collectMachineName);
				
						// The second snapshot and top-three computation are added to the process
						// offset, and reqSent counts the requests: 1 for the main query, then 2
						// and 3 after the two extra steps.
						reqprOffset+= System.currentTimeMillis()-t1;
						reqSent++;
						t1 = System.currentTimeMillis();
						Monitor.getInstance()
								.setTop3ProcessInMemory(
										pd.getAgent(),
										ProcessUtil
												.getInstance()
												.getStringFromMap(
														ProcessUtil
																.getInstance()
																.getCounterTypeMap(
																		tableVector1,
																		tableVector2,
																		3,cpuCount)));
						reqSent++;
						reqprOffset+= System.currentTimeMillis()-t1;

					}
					if(pd.isStatsEnabled() && pdschTime!=-1){
						pd.setThreadProcessID(thrDet);
						pd.setScheduleTime(pdschTime);
						pd.setRequestCreationTimeOffset((int)(pdReqDLLTime-pdschTime));
						pd.setRequestProcessTimeOffset((int) reqprOffset);
						pd.setReqSent(reqSent);
					}
					storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr, null);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			} else {
				// A null table model is only printed to standard error.
				System.err.println("Problem collecting data for "
						+ collectMachineName + ", " + className + ", "
						+ variableColumns);
			}
		} catch (WMIDataException e) {
			// A real-time listener receives the failure as a stored error value; other polls are
			// logged to the audit. Either way the poll leaves the in-progress list.
			if(pd.rt_listener != null){
				CollectedInfo info = new CollectedInfo();
				info.setAgent(pd.getAgent());
				info.setTime(System.currentTimeMillis());
				info.setErrorMessage(polld, e.getMessage());
				info.setStoreTime(System.currentTimeMillis());
				if (!(PollMgr.isWMIPoll)) {
					 new StoreData(info);
				}
				else {
					StoreData storeWMIData = new StoreData();
					storeWMIData.setColinfo(info);
					storeWMIData.storeData();
					}
			} else {
				this.audit.logFailure(pd, e.getMessage(), true);
			}
			WMIUtil.getInstance().removePD(new Long(pd.getId()));
		} catch (Exception e) {
			// Same handling as for WMIDataException, with a stack trace printed as well.
			if(pd.rt_listener != null){
				CollectedInfo info = new CollectedInfo();
				info.setAgent(pd.getAgent());
				info.setTime(System.currentTimeMillis());
				info.setErrorMessage(polld, e.getMessage());
				info.setStoreTime(System.currentTimeMillis());
				if (!(PollMgr.isWMIPoll)) {
					 new StoreData(info);
				}
				else {
					StoreData storeWMIData = new StoreData();
					storeWMIData.setColinfo(info);
					storeWMIData.storeData();
					}
			} else {
				this.audit.logFailure(pd, e.getMessage(), true);
			}
			e.printStackTrace();
			WMIUtil.getInstance().removePD(new Long(pd.getId()));
		}
	}

	/**
	 * Returns the fourth dot-separated token or "DEFAULT"; "A.B.C.D.E" gives "D" and "A.B.C" gives
	 * "DEFAULT".
	 */
	private String getInstanceName(String collectDataName) {
		String instanceName = "DEFAULT";
		StringTokenizer stTo = new StringTokenizer(collectDataName, ".");
		if (stTo.hasMoreTokens()) {
			stTo.nextToken(); // instance name is the fourth dot-separated token
			if (stTo.hasMoreTokens()) {
				stTo.nextToken();
				if (stTo.hasMoreTokens()) {
					stTo.nextToken();
					if (stTo.hasMoreTokens()) {
						instanceName = stTo.nextToken();
					}
				}
			}
		}
		return instanceName;
	}

	/**
	 * Only for the AD.DB.FileSize collector with non-null criteria, the criteria are replaced
	 * entirely by Name='path', where path is the device's AD store file path with a slash
	 * appended.
	 */
	private String processCriteriaForAD(String wmiColletorName,	String criteria, String collectMachineName) {
		if ((criteria != null) && (wmiColletorName.equals("AD.DB.FileSize"))) {
			DataCollectionForDevice dci = DataCollectionForDevice.getInstance();
			String fp = DataCollectionForDevice.getADStoreFilePath(collectMachineName);
			dci = DataCollectionForDevice.getInstance();
			fp = DataCollectionForDevice.appendSlash(fp);
			criteria = "Name='" + fp + "'";
		}
		return criteria;
	}

	/**
	 * Expands one ${SelectQuery.query.column} placeholder into OR-joined copies of the criteria,
	 * one per value the stored query returns. Example: "Name='${SelectQuery.Q1.COL}'" with values
	 * v1 and v2 gives "Name='' OR Name='v1' OR Name='v2'".
	 */
	private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName) {
		
		if(criteria != null){
			int sqIndex = criteria.indexOf("${SelectQuery");
			if(sqIndex != -1){
				try {
					// skip "${SelectQuery" and the separator that follows it
					String selectQueryAndSelectColumnName = criteria.substring((sqIndex + "${SelectQuery".length() + 1), criteria.indexOf("}"));
					// Split at the first dot, so the query name has no dots and the column name
					// keeps any later ones.
					String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));
					String selectColumnName = selectQueryAndSelectColumnName.substring((selectQueryAndSelectColumnName.indexOf(".")+1), selectQueryAndSelectColumnName.length());
					HashMap criteriaReplaceProps = new HashMap();
					criteriaReplaceProps.put("DEVICENAME", deviceName);
					// Dollar signs in the instance name get a backslash before being used as a
					// template replacement value.
					criteriaReplaceProps.put("INSTANCENAME", getInstanceName(collectDataName).replace("$", "\\$"));
					SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
					// If the stored query cannot be loaded, the criteria are returned unchanged.
					if(criSQ == null){
						return criteria;
					}
					DataObject criDO = DataAccess.get(criSQ);
					List selColList = criSQ.getSelectColumns();
					Iterator selColListIte = selColList.iterator(); 
					while(selColListIte.hasNext()){
						Column selCol = (Column) selColListIte.next();
						String colName = selCol.getColumnName();
						if(colName.equals(selectColumnName)){
							String tableAlias = selCol.getTableAlias();
							String tableName = getTableName(criSQ, tableAlias);
							// When no table carries the column's alias, the alias itself is used
							// as the table name for reading values.
							if(tableName == null){
								tableName = tableAlias;
							}
							String beforeStr = criteria.substring(0, sqIndex);
							String afterStr = criteria.substring((criteria.indexOf("}")+1), criteria.length());
							String variableReplaceCriteria = beforeStr + afterStr;
							for(Iterator selectedValuesIte = criDO.get(tableName, colName); selectedValuesIte.hasNext(); ){
								String selValue = selectedValuesIte.next().toString();
								variableReplaceCriteria = variableReplaceCriteria + " OR " + beforeStr+selValue+afterStr;
							}
							// Only the first select column whose name matches is used; criteria
							// keep their original text if none matches.
							criteria = variableReplaceCriteria;
							break;
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		return criteria;
	}


	/**
	 * Looks up the stored query id by name, loads the query and replaces the DEVICENAME and
	 * INSTANCENAME templates in its criteria; any exception yields null.
	 */
	private SelectQuery getSelectQuery(String selectQueryName, HashMap criteriaReplaceProps){
		try {
			DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps",new Criteria(new Column("SelectQueryProps", "QUERYNAME"),selectQueryName, 0));
			Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(selQueryID);
			Criteria cri = sq.getCriteria(); 
			cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
			sq.setCriteria(cri);
			return sq;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Maps a table alias to its table name within the query, or null when no table uses that
	 * alias.
	 */
	private String getTableName(SelectQuery sq, String tableAlias) {
		Iterator tableListIte = sq.getTableList().iterator();
		while(tableListIte.hasNext()){
			Table selTable = (Table) tableListIte.next();
			if (selTable.getTableAlias().equals(tableAlias)){
				return selTable.getTableName();
			}
		}
		return null;
	}

	private void storeData(DefaultTableModel wmiOpTableModel, PolledData pd,Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr,Properties wmiCollProp)
			throws Exception 
			{
				// The poll leaves the in-progress list before processing, so an exception here
				// does not leave it registered.
				WMIUtil.getInstance().removePD(new Long(pd.getId()));
				CollectedInfo info = new CollectedInfo();
				info.setAgent(pd.getAgent());
				info.setTime(System.currentTimeMillis());
				
				// Without an instance expression all rows go in as Vectors through row -1 and one
				// value is stored, labelled "-1" except for the memory and disk utilization
				// policies.
				if (instanceExpr == null) {
					HashMap valueHashMap = getVariableValueHashMap(-1, variableColumns,wmiOpTableModel);
					String instance="-1";
					if(pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization")){
						instance = "PhysicalMemUtilization";
					}else if(pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization")){
						instance = "DiskUtilization";
					}
					handleCounter(expressionPostFix, valueHashMap, instance,pd, info);
				} else {
					MultiplePolledData mpd = null;
					// Per-row values need a MultiplePolledData; a plain poll is wrapped with its
					// id, properties and monitor statistics copied.
					if (pd instanceof MultiplePolledData) {
						mpd = (MultiplePolledData) pd;
					} else {
						mpd = new MultiplePolledData();
						mpd.setId(pd.getId());
						mpd.setProperties(pd.getProperties());
						mpd.setMonitorStatistics(pd);
					}
		
					int totRows = wmiOpTableModel.getRowCount();
					if(totRows == 0) {
						// An empty response is logged as a failure, but the empty info is still
						// audited and stored below.
						this.audit.logFailure(pd, "Empty response received from device",true);
					}
					for (int i = 0; i < totRows; i++) {
						HashMap stringValueTable = getVariableValueHashMap(i,variableColumns, wmiOpTableModel);
						// Each row gets its own instance label and its own $DELTA history, since
						// handleCounter keys last values by instance plus token.
						String instance = getVariableReplacedString(instanceExpr,stringValueTable);
						handleCounter(expressionPostFix, stringValueTable, instance, mpd,info);
					}
				
				
				}
				this.audit.logFailure(info);
				info.setStoreTime(System.currentTimeMillis());
				if(isWMIDebug){
					OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Response Processed Time : " + wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
				}
				if (!(PollMgr.isWMIPoll)) {
					 new StoreData(info);
				}else {
					StoreData storeWMIData = new StoreData();
					storeWMIData.setColinfo(info);
					storeWMIData.storeData();
					}
			}
	/**
	 * Fills special variables into valueHashMap, turns $DELTA counters into differences and stores
	 * the evaluated value or an error message in collinfo under the given instance.
	 */
	private void handleCounter(Vector expressionPostFix, HashMap valueHashMap,String instance, PolledData pd, CollectedInfo collinfo)
			throws Exception {
		String key = pd.getKey();
		boolean checkForLastValue = false;
		boolean checkDiffValue = false;
		Enumeration enu = expressionPostFix.elements();
		while (enu.hasMoreElements()) {
			String token = (String) enu.nextElement();
			if (!isNumber(token)) {
				if (!oper(token)) {
					if (token.equals("$DELTA_TIME")) {
						long prevTime = pd.getLastTimeValue();
						long currentTime = System.currentTimeMillis();
						// Whole seconds since the last poll; 65,400 ms gives 65.
						long deltaTime = (currentTime - prevTime) / 1000L;
						valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
					} else if (token.equals("$POLL_PERIOD")) {
						int pollPeriod = pd.getPeriod();
						valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
					} else if (token.equals("$DELTA")) {
						// $DELTA marks the next variable token as a counter whose value is
						// replaced by its difference from the previous poll.
						checkDiffValue = true;
					} else if (checkDiffValue) {
						long diffVal = -1L;
						String val = null;
						Object obj = valueHashMap.get(token);
						if (obj != null) {
							if ((obj instanceof Vector) ) {
								// Grouped and whole-table polls hold Vectors, and only the first
								// row's value is used as the counter.
								Object valObj = ((Vector)obj).elementAt(0);
								if (valObj != null) {
									val = valObj.toString();
								}
							} else {
								val = obj.toString();
							}
						}
						if (val != null) {
							// A value that is not an integer throws NumberFormatException here,
							// which propagates to the caller.
							BigInteger currentVal = new BigInteger(val);
							// Last values are keyed by instance plus token; instance "C:" with
							// token "DiskReads" uses "C:DiskReads".
							BigInteger lastVal = handleAndUpdateLastVal(key,currentVal, instance+token);
							// No previous value, or a counter that went down, gives difference 0
							// and sets checkForLastValue, so the evaluated result is later
							// replaced by an error message.
							if (lastVal == null) {
								checkForLastValue = true;
								diffVal = 0L;
								if(pd.rt_listener != null){
									collinfo.setErrorMessage(pd, "Resetting the counter");
								}
							}else {
								// Example: current 1500 and last 1200 give 300.
								diffVal = currentVal.subtract(lastVal).longValue();
								if (diffVal == 0L){
									if(deltaWithBaseMonitors.contains(pd.getName())){//only for monitors listed in deltaWithBaseMonitors
										if(token.endsWith("_Base")){//Only for _Base counters
											if (isWMIDebug){
												OpManagerLogger.WMI_JNI.log("INFO :: " + pd.getId() + ":" + pd.getKey() + " -DiffVal of _Base token $DELTA("
																+ token+ ") is 0, Hence returing as 0"
																, 3);
											}
											// A base counter that did not change would make the
											// latency divide by zero, so 0 is stored and
											// evaluation is skipped.
											collinfo.setValue(pd, 0L, instance);
											return;
										}
									}
								}
							}

							valueHashMap.put(token, String.valueOf(diffVal));
						}
						checkDiffValue = false;
					}
					continue;
				}
			}
		}
		// Average disk latency uses its own formula in milliseconds, (counter difference × 1000) /
		// frequency / base difference, summed over read, write and transfer. Example: 20000 × 1000
		// / 10,000,000 / 4 = 0.5.
		if (("WMIAvgDiskLatency".equals(pd.getName())) && (!checkForLastValue)) {
			try {
				if (isWMIDebug){
					OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " - valueHashMap "
							+ valueHashMap, 3);
				}
				
				Double frequency_PerfTime = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
				Double avgDisksecPerRead = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead"));
				Double avgDisksecPerWrite = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite"));
				Double avgDisksecPerTrans = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer"));
				Double avgDisksecPerRead_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead_Base"));
				Double avgDisksecPerWrite_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite_Base"));
				Double avgDisksecPerTrans_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer_Base"));
				
				// If any of the seven values is missing, no value or error is recorded for this
				// poll.
				if (avgDisksecPerRead == null || avgDisksecPerWrite == null || avgDisksecPerTrans == null || frequency_PerfTime == null || avgDisksecPerRead_Base == null || avgDisksecPerWrite_Base == null || avgDisksecPerTrans_Base == null) {
					if (isWMIDebug) {
						OpManagerLogger.WMI_JNI.log("Error :: " + pd.getId() + ":" + pd.getKey() + " - WMIAvgDiskLatency poll failed due to few metrics are available - "
								+ valueHashMap, 3);
					}
					return;
				}
				double readLatency = (avgDisksecPerRead_Base == 0D) ? 0D : (avgDisksecPerRead * 1000D)
						/ frequency_PerfTime / avgDisksecPerRead_Base;
				double writeLatency = (avgDisksecPerWrite_Base == 0D) ? 0D : (avgDisksecPerWrite * 1000D)
						/ frequency_PerfTime / avgDisksecPerWrite_Base;
				double transferLatency = (avgDisksecPerTrans_Base == 0D) ? 0D : (avgDisksecPerTrans * 1000D)
						/ frequency_PerfTime / avgDisksecPerTrans_Base;
				double overallLatency = readLatency + writeLatency + transferLatency;
				// Numeric type 3 stores the value as a double; other types truncate it to a long.
				if (pd.getNumericType() == 3) {
					collinfo.setValue(pd, overallLatency, instance);
				} else {
					collinfo.setValue(pd, (long) overallLatency, instance);
				}
				if (isWMIDebug){
					OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " - overall Latency - value "
							+ overallLatency, 3);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (isWMIDebug) {
					OpManagerLogger.printErr(1, "Error :: WMIAvgDiskLatency poll failed for -"+ pd.getKey()+". With exception :",ex);
				}
			}
			
			return;
		}
		
		Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
		if(evalVal == null){
			collinfo.setErrorMessage(pd, "Problem in collecting/processing data from the device");
			return;
		}
		if (checkForLastValue) {
			// The expression was evaluated but the counter had no usable previous value, so an
			// error message is stored instead of a value.
			collinfo.setErrorMessage(pd,"Counter has been reset or Last polled value does not exist for this counter");
			return;
		}
		// Non-double types are rounded here, while the latency path above truncates.
		long currentValue = Math.round(evalVal.doubleValue());
		// This ProcessorInformation CPU collector always stores under instance CPU0, whatever
		// instance was passed.
		if(pd.getPolicyName().equals("WMI-CPUUtilization") && pd.getOid().equals("CPU Utilization ProcessorInformation")){
			instance = "CPU0";
		}
		if (pd.getNumericType() == 3) {
			collinfo.setValue(pd, evalVal.doubleValue(), instance);
		} else {
			collinfo.setValue(pd, currentValue, instance);
		}
	}


	/**
	 * Any token found inside the operator set counts as an operator, so multi-character pieces
	 * such as "<>" match too.
	 */
	private boolean bi_oper(String token) {
		String validOprTokens = "+-*/^%<>|:,";
		if (validOprTokens.indexOf(token) > -1) {
			return true;
		}
		return false;
	}

	private boolean unary_oper(String token) {
		if (token.equals("sum"))
			return true;
		return false;
	}

	private boolean spl_oper(String token) {
		if (token.equals("max"))
			return true;
		if (token.equals("min"))
			return true;
		return false;
	}

	/**
	 * The unary sum is not included; getVariables checks it separately.
	 */
	public boolean oper(String token) {
		if (bi_oper(token))
			return true;
		if (spl_oper(token))
			return true;
		return false;
	}

	/**
	 * Records val as the latest value and returns the previous one, or null when there was none or
	 * when val is smaller. Example: last 900 and current 100 store 100 and return null.
	 */
	private BigInteger handleAndUpdateLastVal(String key, BigInteger val,String instance) {
		Hashtable lastValue = null;
		lastValue = (Hashtable) lastValuesTable.get(key);
		if (lastValue == null)
			lastValue = new Hashtable();
		BigInteger lastVal = (BigInteger) lastValue.get(instance);
		try {
			if ((lastVal != null) && (lastVal.compareTo(val) > 0)) {
				lastValue.put(instance, val);
				System.out.println("Resetting the counter");
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The per-key table is put back each time so a newly created table is registered.
		lastValue.put(instance, val);
		lastValuesTable.put(key, lastValue);
		return lastVal;
	}
	

	
	/**
	 * Variables with no matching column are left out. Row -1 maps each variable to a Vector of
	 * every row's value as a String; any other row maps it to that row's String, omitted when
	 * null.
	 */
	private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel) {
		HashMap variableValueMap = new HashMap();
		Iterator ite = variableColumns.iterator();
		while (ite.hasNext()) {
			String variable = ite.next() + "";
			int variableColumnPosition = getColumnPositionForVariable(wmiOpTableModel, variable);
			if (variableColumnPosition != -1) {
				if(rowNo==-1){
					int rowCnt = wmiOpTableModel.getRowCount();
					Vector wmiValues = new Vector();
					for(int i =0; i<rowCnt; i++) {
						wmiValues.addElement(wmiOpTableModel.getValueAt(i, variableColumnPosition).toString());
					}
					variableValueMap.put(variable, wmiValues);
				}else{
				String wmiValue = (String)wmiOpTableModel.getValueAt(rowNo, variableColumnPosition);
					if(wmiValue != null) {
						variableValueMap.put(variable, wmiValue);
					}
				}
			}  
		}

		return variableValueMap;
	}
		
	/**
	 * Column names match case-insensitively; the first match wins, and -1 means the column is
	 * absent.
	 */
	private int getColumnPositionForVariable(DefaultTableModel wmiOpTableModel,
			String variable) {
		int totCols = wmiOpTableModel.getColumnCount();
		for (int i = 0; i < totCols; ++i) {
			String columnName = wmiOpTableModel.getColumnName(i);
			if (columnName.equalsIgnoreCase(variable)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Concatenates the instance pieces, replacing each $-prefixed piece with that row's value.
	 * Example: ["$Name", "_", "$Id"] with Name C: and Id 3 gives "C:_3"; a missing value is
	 * appended as "null".
	 */
	private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable) 
	{
		String variableReplacedString = "";
		Iterator ite = instanceExpr.iterator();
		while (ite.hasNext()) {
			String varTok = ite.next() + "";
			if (varTok.charAt(0) == '$') {
				String exactVariable = varTok.substring(1, varTok.length());
				varTok = stringValueTable.get(exactVariable) + "";
			}
			variableReplacedString += varTok;
		}
		return variableReplacedString;
	}
	/**
	 * Also excludes $-prefixed tokens such as $DELTA and $DELTA_TIME, which handleCounter fills
	 * itself.
	 */
	private ArrayList getVariables(Vector postFixVect) {
		ArrayList variAl = new ArrayList();
		Enumeration enu = postFixVect.elements();
		while (enu.hasMoreElements()) {
			String ele = (String) enu.nextElement();
			if ((!(isNumber(ele)))
					&& (!(ee.oper(ele)) && (!(unary_oper(ele))) && (!(ele.startsWith("$")))))
				variAl.add(ele);
		}

		return variAl;
	}

	private ArrayList getStringExpressionAsArrayList(String strExpr) {
		ArrayList variAl = new ArrayList();
		// StringTokenizer drops the '+' separators and skips empty pieces.
		StringTokenizer varToks = new StringTokenizer(strExpr, "+");
		while (varToks.hasMoreTokens()) {
			String varTok = varToks.nextToken();
			variAl.add(varTok);
		}
		return variAl;
	}
	
	/**
	 * Appends the trimmed, $-stripped names of variable pieces to src without checking for
	 * duplicates.
	 */
	private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {
		Iterator ite = toBeMerged.iterator();
		while (ite.hasNext()) {
			String varTok = (ite.next() + "").trim();
			if (varTok.charAt(0) == '$') {
				src.add(varTok.substring(1, varTok.length()));
			}
		}
	}

	/**
	 * Anything Double.parseDouble accepts counts, including "1e3" and "NaN".
	 */
	private boolean isNumber(String ele) {
		try {
			Double.parseDouble(ele);
			return true;
		} catch (NumberFormatException nfe) {
		}
		return false;
	}

	/**
	 * Deactivates the poll and persists the change through PollAPI, fetching the API again if the
	 * constructor left it null; the result is always false.
	 */
	private boolean modifyPollData(PolledData pd) throws Exception {
		pd.setActive(false);
		if (this.pollAPI == null) {
			this.pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		}
		this.pollAPI.modifyPoll(pd, false);
		return false;
	}
	
	/**
	 * A Vector yields its first element as a Double, and a String yields a Double only if the
	 * evaluator accepts it as numeric; otherwise null.
	 */
	private Double getValueFromVariablesHash(Object val){
		if(val != null){
			Double value = null;
			if (val instanceof Vector) {
				value =  new Double(((Vector)val).elementAt(0)+"");
		} else if (ee.isValidNumericVal((String)val)) {
				value =  new Double(val+"");
			}
			return value;
		}
		return null;
	}

	
	
	public static boolean isWMIDebug() {
		return isWMIDebug;
	}

	/**
	 * The flag is static, so this turns debug logging on or off for every provider at once.
	 */
	public static void setWMIDebug(boolean isWMIDebug) {
		WMIProvider.isWMIDebug = isWMIDebug;
	}
	public static SimpleDateFormat getWmiDebugDateFormat() {
		return wmiDebugDateFormat;
	}
}
