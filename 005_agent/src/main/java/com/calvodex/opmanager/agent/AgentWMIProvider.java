/*
 * Turns monitor data that an agent collected for one device into stored poll results.
 * storeDataForWMIImproved finds which polled-data key the incoming map answers and looks up that
 * PolledData. It reads the monitor's expression and instance definition from the WMIPolledData
 * table, evaluates the expression for one or more collected rows through handleCounter, and hands
 * the filled CollectedInfo to StoreData. The helper methods pull variable names out of the postfix
 * expression and build per-row value maps. One lazily created instance holds the audit object,
 * while the PollAPI handle, evaluator, monitor lists and debug flag are static and shared by every
 * caller.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentWMIProvider {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AgentWMIProvider dataProcessor = null;
    /**
     * Shared evaluator that converts expressions to postfix, evaluates them, and tests tokens for
     * operators and numeric values.
     */
    private static ExpressionEvaluator ee = new ExpressionEvaluator();
    /**
     * Set by the constructor and fetched again whenever a lookup through it fails or it is found
     * null.
     */
    private static PollAPI pollAPI;
    private DataCollectionAudit audit = null;
    /**
     * Graph names from OpManagerServerUtil; the constructor appends the mounted-partition names
     * when the free-space entry is absent.
     */
    static List defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
    /**
     * Monitors for which a zero delta on a "_Base" counter makes handleCounter store 0 at once
     * instead of evaluating.
     */
    static List deltaWithBaseMonitors = new ArrayList();
    /**
     * When true, WMI_JNI debug lines are written for response timing, latency inputs and skipped
     * evaluations.
     */
    static boolean isWMIDebug = false;
    public static SimpleDateFormat wmiDebugDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    /**
     * A second null check inside the lock keeps two threads that both saw null from creating two
     * instances.
     */
    public static AgentWMIProvider getInstance() {
        if (dataProcessor == null)
        {
            synchronized (AgentWMIProvider.class) {
                //double check
                dataProcessor = dataProcessor == null ? new AgentWMIProvider() : dataProcessor;
            }
        }
        return dataProcessor;
    }

    /**
     * Any exception here is swallowed, so a failure can leave audit or pollAPI unset;
     * getMatchedPolledData fetches PollAPI again when its call fails. The contains check keeps the
     * static graph list from getting the partition names twice.
     */
    private AgentWMIProvider() {
        try {
            audit = DataCollectionAudit.getInstance();
            deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
            deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");
            if (!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")) {
                defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
                defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
            }
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        } catch (Exception ex) {
        }
    }

    /**
     * Tries the cached PollAPI first; on any exception, including a null handle, it fetches the
     * API again and retries once. Returns null and logs when the retry also fails.
     */
    public static PolledData getMatchedPolledData(String pollDataKey) {
        try {
            return pollAPI.getPolledData(pollDataKey);
        } catch (Exception ex) {
            try {
                pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                return pollAPI.getPolledData(pollDataKey);
            } catch (Exception ex1) {
                AgentLogger.printErr(4, "[StoreData-WMI] getMatchPolledData - couldn't get polleddata for " + pollDataKey + " : error : ", ex1);
            }
        }
        return null;
    }

    /**
     * Returns FALSE when no key, no PolledData or no row data is found, or when the data is
     * refused. It returns TRUE otherwise, including after an exception caught at the end. Besides
     * the key-to-row-list entries, monDataMap may carry control entries: MONITOR_NAME, ERRORMSG,
     * PROCESSLIST1/2, LOGICALPROCESSORCOUNT, isMultipleTypeNode, deltaTime and pollPeriod. When
     * graphDataResult is non-null it receives either an "ERRORCODE:" string or the info and pd.
     */
    public Boolean storeDataForWMIImproved(String deviceName, Map monDataMap, long dataCollectedTime, Vector graphDataResult) {
        Boolean dataFound = Boolean.FALSE;
        String graphPDKey = "";
        String errMSG = "";
        try {
            // Key built from policy, device and monitor name separated by tabs, e.g.
            // "WMI-CPUUtilization", tab, "srv1", tab, "CPU Utilization".
            String cpuGraphKey = "WMI-CPUUtilization\t" + deviceName + "\t"+"CPU Utilization";
            Iterator it = monDataMap.keySet().iterator();
            // If the CPU key is present it wins on the first pass. Otherwise the first key, in the
            // map's iteration order, whose value is a List is chosen.
            while (it.hasNext() && !dataFound) {
                graphPDKey = (String) it.next();
                if(monDataMap.containsKey(cpuGraphKey)){
                    graphPDKey = cpuGraphKey;
                    dataFound = Boolean.TRUE;
                }
                else if (monDataMap.get(graphPDKey) instanceof  java.util.List) {
                    dataFound = Boolean.TRUE;
                }
            }
            // With no list found the map is treated as an error report: the key comes from
            // MONITOR_NAME and the message from ERRORMSG, or "" when absent.
            if (!dataFound) {
                graphPDKey = (String) monDataMap.get("MONITOR_NAME");
                errMSG = (String) monDataMap.get("ERRORMSG") == null ? "" : (String) monDataMap.get("ERRORMSG");
            }
            // Null only when the map had no list entry and no MONITOR_NAME.
            if (graphPDKey == null) {
                AgentLogger.printLog(1, "[AgentWMIProvider::] Monitor-Data not collected for the device ::" + deviceName + "ErrCode::" + errMSG);
                return Boolean.FALSE;
            }
            PolledData pd = getMatchedPolledData(graphPDKey);
            if (pd == null) {
                AgentLogger.printLog(1, "[AgentWMIProvider::] PD not found for the Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG);
                return Boolean.FALSE;
            }
            // The thread name carries the time and key, so a thread dump shows which monitor is
            // being processed.
            Thread.currentThread().setName("WMI-AGENTBASEDMONITORING ::  " + new java.util.Date() + " " + graphPDKey);

            CollectedInfo info = new CollectedInfo();
            info.setAgent(pd.getAgent());
            info.setTime(dataCollectedTime);
            
            // In the MONITOR_NAME fallback this is normally null, which sends processing down the
            // failure path below.
            List collectedData = (List) monDataMap.get(graphPDKey);
            if (collectedData == null || collectedData.isEmpty()) {
                errMSG = "Instance Data Not Found for the Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG;
                dataFound = Boolean.FALSE;
            }
            String pdOID = null;
            DataObject wmiPolledDataDO = null;
            if(dataFound) {
            	// A monitor whose add-on license is off is deactivated by modifyPollData and
            	// refused here.
            	if(!isLicenseAllowDataCollection(pd)){
            		errMSG = "DataCollection doesnot happened hence Monitor is not included for License:: Monitor::" + graphPDKey + " for Device::" + deviceName + "::ErrCode::" + errMSG;
                    dataFound = Boolean.FALSE;
            	}
                pdOID = pd.getOid();
                wmiPolledDataDO = getWMIPolledData(pdOID);
                // The stored expression definition is required; without it nothing can be
                // evaluated.
                if (wmiPolledDataDO == null || wmiPolledDataDO.isEmpty()) {
                    errMSG = "PD Monitor Details not found In DB for the Monitor::" + graphPDKey;
                    dataFound = Boolean.FALSE;
                }
            }
            // Failure path: the error is set on the info, audited and stored like a normal result,
            // and the ERRORCODE string is returned to the caller.
            if (!dataFound) {
                AgentLogger.printLog(1, "[AgentWMIProvider::] "+errMSG);
                if(isWMIDebug) {
                    OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Response Processed Time : "+wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
                }
                info.setErrorMessage(pd, errMSG);
                info.setStoreTime(System.currentTimeMillis());
                audit.logFailure(info);
                // PollMgr.isWMIPoll decides whether StoreData gets the info through its
                // constructor or through setColinfo followed by an explicit storeData call.
                if(!PollMgr.isWMIPoll){
                    StoreData storeWMIData = new StoreData(info);
                    }
                else
                {
                    StoreData storeWMIData = new StoreData();
                    storeWMIData.setColinfo(info);
                    storeWMIData.storeData();
                }
                if (graphDataResult != null) {
                    graphDataResult.add("ERRORCODE:" + errMSG);
                }
                return Boolean.FALSE;
            }

            // Expression and optional instance template are taken from the first matching
            // WMIPolledData row.
            String expression = (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "EXPRESSION");
            String instance = (String) wmiPolledDataDO.getFirstValue("WMIPolledData", "INSTANCE");

            // getVariables keeps only plain variable names from the postfix form, so only those
            // columns are copied from each row.
            Vector expressionPostFix = ee.convert_toPostFix(expression);
            ArrayList variableColumns = this.getVariables(expressionPostFix);
            ArrayList instanceExpr = null;
            // An instance template such as "$Name+:+$DEVICEID" is split on '+', and its
            // $-variables ("Name", "DEVICEID") are added to the columns to copy.
            if (instance != null) {
                instanceExpr = getStringExpressionAsArrayList(instance);
                mergeVariablesAlone(variableColumns, instanceExpr);
            }
            // For CPU monitors without a real-time listener, two process snapshots and the logical
            // processor count (default 1) give the top 3 processes, which are cached in Monitor
            // for the agent.
            if (pd.getPolicyName().equalsIgnoreCase("WMI-CPUUtilization") && pd.rt_listener == null) {
                List procList1 = (List) monDataMap.get("PROCESSLIST1");
                List procList2 = (List) monDataMap.get("PROCESSLIST2");
                if (procList1 != null && procList2 != null) {
                    Vector tableVector1 = new Vector();
                    Vector tableVector2 = new Vector();
                    tableVector1.addAll(procList1);
                    tableVector2.addAll(procList2);
                    int cpuCount = monDataMap.get("LOGICALPROCESSORCOUNT") == null?1:Integer.parseInt((String) monDataMap.get("LOGICALPROCESSORCOUNT"));
                    Monitor.getInstance().setTop3ProcessInMemory(pd.getAgent(), ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(tableVector1, tableVector2, 3,cpuCount)));
                }
            }
            // A PolledData with a real-time listener is removed from WMIUtil by its id before its
            // value is computed.
            if (pd.rt_listener != null){
                 WMIUtil.getInstance().removePD(new Long(pd.getId()));
            }
            // Control values arrive as strings; when absent, the flag is false and the two times
            // are null, so handleCounter computes delta time and poll period locally.
            Boolean isMultipleTypeNode = monDataMap.containsKey("isMultipleTypeNode") ? Boolean.parseBoolean(((String) monDataMap.get("isMultipleTypeNode"))) : Boolean.FALSE;
            String deltaTime = monDataMap.containsKey("deltaTime") ? (String) monDataMap.get("deltaTime") : null;
            String pollPeriod = monDataMap.containsKey("pollPeriod") ? (String) monDataMap.get("pollPeriod") : null;
            
            HashMap valueHashMap = new HashMap();
            if (instanceExpr == null) {
                // Multiple-type node: the first row containing the PolledData's name as a value is
                // used. If none matches, the map stays empty. The first postfix token is dropped
                // before evaluation.
                if (isMultipleTypeNode) {
                    int instancerow = -1;
                    for (int i = 0; i < collectedData.size(); i++) {
                        if (((java.util.Map) collectedData.get(i)).containsValue(pd.getName())) {
                            valueHashMap = (java.util.HashMap) collectedData.get(i);
                            break;
                        }
                    }
                    if (expressionPostFix != null && !expressionPostFix.isEmpty()) {
                        expressionPostFix.removeElementAt(0);
                    }
                } else if (pdOID.equals("Disk Utilization") || pdOID.equals("Exchange.ISMailbox.UsedDiskSpace") || pdOID.equals("Exchange.ISPublic.UsedDiskSpace")) {
                    for (int colIndex = 0; colIndex < variableColumns.size(); colIndex++) {
                        String variable = (String) variableColumns.get(colIndex);
                        long sumVal = 0;
                        for (int rowIndex = 0; rowIndex < collectedData.size(); rowIndex++) {
                            Map instanceDataMap = (Map) collectedData.get(rowIndex);
                            if (instanceDataMap.containsKey(variable)) {
                                sumVal = sumVal + Long.parseLong(instanceDataMap.get(variable).toString());
                            }
                        }
                        valueHashMap.put(variable, String.valueOf(sumVal));
                    }
                } else {
                    // Other single-value monitors use only the first row; the list was checked
                    // non-empty above.
                    valueHashMap = (java.util.HashMap) collectedData.get(0);
                }
                // "-1" is the default instance label; memory and disk utilization get fixed labels
                // instead.
                String instanceUI = "-1";
                if (pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization")) {
                    instanceUI = "PhysicalMemUtilization";
                } else if (pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization")) {
                    instanceUI = "DiskUtilization";
                }
                // Keeps only the expression's variables, matched against row keys without regard
                // to case.
                HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);
                handleCounter(expressionPostFix, stringValueTable, instanceUI, pd, info, deltaTime, pollPeriod);
            } else {
                // Instance-based monitors store one value per row. A plain PolledData is wrapped
                // in a MultiplePolledData carrying the same id, properties and statistics.
                MultiplePolledData mpd = null;
                if (pd instanceof MultiplePolledData) {
                    mpd = (MultiplePolledData) pd;
                } else {
                    mpd = new MultiplePolledData();
                    mpd.setId(pd.getId());
                    mpd.setProperties(pd.getProperties());
                    mpd.setMonitorStatistics(pd);
                }

                for (int i = 0; i < collectedData.size(); i++) {
                    valueHashMap = (java.util.HashMap) collectedData.get(i);

                    // Each row's label is the template with its $-variables replaced by that row's
                    // values.
                    String instanceUI = getVariableReplacedString(instanceExpr, valueHashMap);
                    HashMap stringValueTable = getVariableValueHashMap(variableColumns, valueHashMap);
                    handleCounter(expressionPostFix, stringValueTable, instanceUI, mpd, info, deltaTime, pollPeriod);
                }
            }
            // The info is audited on the success path too, after all values and per-row errors are
            // set.
            audit.logFailure(info);
            info.setStoreTime(System.currentTimeMillis());
            if(isWMIDebug) {
                OpManagerLogger.WMI_JNI.log("POLLID :: "+pd.getId()+":"+pd.getKey()+" :: Response Processed Time : "+wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
            }
            if(!PollMgr.isWMIPoll){
                StoreData storeWMIData = new StoreData(info);
                }
            else
            {
                StoreData storeWMIData = new StoreData();
                storeWMIData.setColinfo(info);
                storeWMIData.storeData();
            }
            // On success the caller gets the info followed by the PolledData.
            if (graphDataResult != null) {
                graphDataResult.add(info);
                graphDataResult.add(pd);
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[AgentWMIProvider::] Error Occured on Processing the Agent WMI Data into DB", ex);
            if (graphDataResult != null) {
                graphDataResult.add("ERRORCODE:" + ex.getMessage());
            }
        }
        // Reached after the catch as well, so callers detect an exception only by the ERRORCODE
        // entry.
        return Boolean.TRUE;
    }

	/**
	 * Maps the graph's Vendor property to a license add-on. Missing graph info, a missing vendor,
	 * an unknown vendor or any exception all allow collection. A disabled add-on deactivates the
	 * poll and refuses collection.
	 */
	private boolean isLicenseAllowDataCollection(PolledData pd) {
		try {
			boolean isExchangeEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
			boolean isADEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
			boolean isMSSQLEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");
			
			Properties graphProps = CustomGraphInfoParser.getInstance().getSingleGraphInfo(pd.getName());
			if (graphProps == null) {
				return true;
			}
			String vendorName = graphProps.getProperty("Vendor");
			if (vendorName == null) {
				return true;
			}
			if (vendorName.equals("MSExchange")) {
				if (isExchangeEnabled) {
					return true;
				}
				// Modify the polldata to inactive
				return modifyPollData(pd);
			} else if (vendorName.equals("Active Directory")) {
				if (isADEnabled) {
					return true;
				}
				return modifyPollData(pd);
			} else if (vendorName.equals("MSSQL")) {
				if (isMSSQLEnabled) {
					return true;
				}
				return modifyPollData(pd);
			} else {
				return true;
			}
		} catch (Exception e) {
			 e.printStackTrace();
			return true;
		}
	}

	/**
	 * Marks the poll inactive and saves that through modifyPoll. It returns false so callers can
	 * return its result directly as the refusal.
	 */
	private boolean modifyPollData(PolledData pd) throws Exception {
		pd.setActive(false);
		if(pollAPI == null){
			pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		}
		pollAPI.modifyPoll(pd, false);
		return false;
	}

	/**
	 * Reads the WMIClass and WMIPolledData rows whose COLLECTDATANAME matches the given
	 * polled-data OID.
	 */
	private DataObject getWMIPolledData(String pdOid) throws Exception {

        Vector tableList = new Vector();
        tableList.addElement("WMIClass");
        tableList.addElement("WMIPolledData");
        return DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), pdOid, 0));
    }

    /**
     * Fills special tokens into valueHashMap in place, then computes either the disk latency or
     * the expression result. It sets either a value or an error message on collinfo for this
     * instance.
     */
    private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo, String deltaTimeAgent, String pollPeriodAgent) throws Exception {
        String key = pd.getKey();
        boolean checkForLastValue = false;

        boolean checkDeltaValue = false;

        for (java.util.Enumeration enu = expressionPostFix.elements(); enu.hasMoreElements();) {
            String token = (String) enu.nextElement();
            // Numbers and operators carry no value to fill; this uses this class's oper, not the
            // evaluator's.
            if (isNumber(token) || oper(token)) {
                continue;
            } else if (token.equals("$DELTA_TIME")) {
                if (deltaTimeAgent == null) {
                    long prevTime = pd.getLastTimeValue();
                    long currentTime = System.currentTimeMillis();
                    long deltaTime = (currentTime - prevTime) / 1000l;

                    valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
                } else {
                    valueHashMap.put("$DELTA_TIME", deltaTimeAgent);
                }
            } else if (token.equals("$POLL_PERIOD")) {
                if (pollPeriodAgent == null) {
                    int pollPeriod = pd.getPeriod();
                    valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
                } else {
                    valueHashMap.put("$POLL_PERIOD", pollPeriodAgent);
                }
            } else if (token.equals("$DELTA")) {
                checkDeltaValue = true;
                continue;
            } else if (checkDeltaValue) {
                long deltaval = -1;
                String val = (String) valueHashMap.get(token);

                // "-1" marks a reset counter. The delta becomes 0 and checkForLastValue later
                // blocks storing a value. Only real-time polls get a "Resetting the counter"
                // message here.
                if (val != null) {
                    if (val.equals("-1")) {
                        checkForLastValue = true;
                        deltaval = 0;
                        if (pd.rt_listener != null) {
                            collinfo.setErrorMessage(pd, "Resetting the counter");
                        }
                    } else {
                        // BigInteger accepts integers of any length; longValue keeps the low 64
                        // bits. Non-integer text throws to the caller's catch.
                        deltaval = new BigInteger(val).longValue();
                        // For the latency monitors a zero "_Base" delta stores 0 and returns, so
                        // the expression never divides by a zero operation count.
                        if (deltaval == 0 && deltaWithBaseMonitors.contains(pd.getName())) {
                            if (token.endsWith("_Base")) {
                                if(isWMIDebug) {
                                    OpManagerLogger.WMI_JNI.log("INFO :: " + pd.getId() + ":" + pd.getKey() +" -DiffVal of _Base token $DELTA(" + token + ") is 0, Hence returing as 0", 3);
                                }
                                collinfo.setValue(pd, 0L, instance);
                                return;
                            }
                        }
                    }
                    valueHashMap.put(token, String.valueOf(deltaval));
                }
                // Cleared even when the token had no value, which was then left unset in the map.
                checkDeltaValue = Boolean.FALSE;
            }
        }
        // Average disk latency is computed directly, not from the expression, unless a counter
        // reset was seen. In that case evaluation below reports "Null or last value received".
        if (("WMIAvgDiskLatency").equals(pd.getName()) && !checkForLastValue) {
            try {
                if (isWMIDebug) {
                    OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " - valueHashMap " + valueHashMap, 3);
                }
                // Each input may be a Vector, whose first element is used, or a numeric string;
                // anything else gives null.
                Double frequency_PerfTime = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
                Double avgDisksecPerRead = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerRead"));
                Double avgDisksecPerWrite = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerWrite"));
                Double avgDisksecPerTrans = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerTransfer"));
                Double avgDisksecPerRead_Base = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerRead_Base"));
                Double avgDisksecPerWrite_Base = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerWrite_Base"));
                Double avgDisksecPerTrans_Base = getValueFromVariablesHash( valueHashMap.get("AvgDisksecPerTransfer_Base"));
                if (avgDisksecPerRead != null && avgDisksecPerWrite != null && avgDisksecPerTrans != null
                        && frequency_PerfTime != null && avgDisksecPerRead_Base != null && avgDisksecPerWrite_Base != null && avgDisksecPerTrans_Base != null) {
                    // Ticks times 1000 over frequency gives milliseconds, divided by the operation
                    // count. E.g. 40,000 ticks at 10,000,000 per second with base 2 gives 4 ms / 2
                    // = 2 ms; a zero base gives 0.
                    double readLatency = avgDisksecPerRead_Base == 0 ? 0 : ((avgDisksecPerRead * 1000) / frequency_PerfTime) / avgDisksecPerRead_Base;
                    double writeLatency = avgDisksecPerWrite_Base == 0 ? 0 : ((avgDisksecPerWrite * 1000) / frequency_PerfTime) / avgDisksecPerWrite_Base;
                    double transferLatency = avgDisksecPerTrans_Base == 0 ? 0 : ((avgDisksecPerTrans * 1000) / frequency_PerfTime) / avgDisksecPerTrans_Base;
                    double overallLatency = readLatency + writeLatency + transferLatency;

                    // Numeric type 3 stores the double. Other types truncate it to a long here,
                    // whereas the expression path below rounds.
                    if (pd.getNumericType() == 3) {
                        collinfo.setValue(pd, overallLatency, instance);
                    } else {
                        collinfo.setValue(pd, (long) overallLatency, instance);
                    }

                    if (isWMIDebug) {
                        OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " - overall Latency - value " + overallLatency, 3);
                    }
                } else {
                    // With any input missing, nothing is set on collinfo; only the debug log
                    // records it.
                    if (isWMIDebug) {
                        OpManagerLogger.WMI_JNI.log("Error :: " + pd.getId() + ":" + pd.getKey() + " - WMIAvgDiskLatency poll failed due to only few metrics are available - " + valueHashMap, 3);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if(isWMIDebug) {
                    OpManagerLogger.printErr(1, "Error :: WMIAvgDiskLatency poll failed for -" + pd.getKey()+". With exception :", ex);
                }
            }
            return;
        }

        // A null result or an earlier reset leaves an error message instead of a value.
        Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
        if (evalVal != null && !checkForLastValue) {
            long currentValue = Math.round(evalVal.doubleValue());
            // The ProcessorInformation CPU value is always reported under instance "CPU0".
            if (pd.getPolicyName().equals("WMI-CPUUtilization") && pd.getOid().equals("CPU Utilization ProcessorInformation")) {
                instance = "CPU0";
            }
            // Numeric type 3 keeps the double; otherwise it is rounded, e.g. 42.6 becomes 43.
            if (pd.getNumericType() == 3) {
                collinfo.setValue(pd, evalVal.doubleValue(), instance);
            } else {
                collinfo.setValue(pd, currentValue, instance);
            }
        } else {
            collinfo.setErrorMessage(pd, "Null or last value received");
        }
    }

    /**
     * Concatenates the tokens, replacing each $-token with the row value of that name, with
     * $DEVICEID looked up as DeviceID. E.g. ["$Name", ":", "$DEVICEID"] with Name=C and DeviceID=0
     * gives "C:0". A missing key inserts the text "null". Tokens are not trimmed here.
     */
    private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable) {
        String variableReplacedString = "";

        java.util.Iterator ite = instanceExpr.iterator();
        while (ite.hasNext()) {
            String exactVariable = "";
            String varTok = ite.next() + "";
            if (varTok.charAt(0) == '$') {
                exactVariable = varTok.substring(1, varTok.length());
                if (exactVariable.equals("DEVICEID")) {
                    exactVariable = "DeviceID";
                }
                varTok = stringValueTable.get(exactVariable) + "";
            }
            variableReplacedString += varTok;
        }
        return variableReplacedString;
    }

    /**
     * Drops numbers, evaluator operators, "sum" and $-special tokens; everything left is a row
     * column name.
     */
    private ArrayList getVariables(Vector postFixVect) {
        ArrayList variAl = new ArrayList();
        for (java.util.Enumeration enu = postFixVect.elements(); enu.hasMoreElements();) {
            String ele = (String) enu.nextElement();
            if (isNumber(ele) || ee.oper(ele) || unary_oper(ele) || ele.startsWith("$")) {
                continue;
            } else {
                variAl.add(ele);
            }
        }
        return variAl;
    }

    /**
     * StringTokenizer drops the '+' delimiters and never returns empty tokens, so "a++b" gives
     * ["a", "b"].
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
     * Appends each trimmed $-token's name without the '$'; duplicates are harmless because the
     * names become map keys.
     */
    private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {

        java.util.Iterator ite = toBeMerged.iterator();
        while (ite.hasNext()) {
            String varTok = (ite.next() + "").trim();
            if (varTok.charAt(0) == '$') {
                src.add(varTok.substring(1, varTok.length()));
            }
        }
    }

    /**
     * True for anything Double.parseDouble accepts, which includes "NaN" and "Infinity".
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
     * Uses a substring test, so a token matches when it appears anywhere in the operator string,
     * such as "+" or "%".
     */
    private boolean bi_oper(String token) {
        String validOprTokens = "+-*/^%<>|:,";
        if (validOprTokens.indexOf(token) > -1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean unary_oper(String token) {
        if (token.equals("sum")) {
            return true;
        }
        return false;
    }

    private boolean spl_oper(String token) {

        if (token.equals("max")) {
            return true;
        } else if (token.equals("min")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binary operators plus max and min; "sum" is not included here.
     */
    public boolean oper(String token) {
        if (bi_oper(token)) {
            return true;
        }
        if (spl_oper(token)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A Vector yields its first element parsed as a Double. A String yields a Double only when the
     * evaluator considers it numeric. Other types throw a ClassCastException, caught by the
     * latency block's catch.
     */
    private Double getValueFromVariablesHash(Object val) {
        if (val != null) {
            Double value = null;
            if (val instanceof Vector) {
                value = new Double(((Vector) val).elementAt(0) + "");
            } else {
                if (ee.isValidNumericVal(((String) val))) {
                    value = new Double(val + "");
                }
            }
            return value;
        }
        return null;
    }

    /**
     * Row keys are lowercased so a variable "FreeSpace" finds a row key "FREESPACE"; the result
     * keeps the variable's own spelling. Absent variables are left out. Keys differing only in
     * case collapse to one, and a non-String value throws.
     */
    private HashMap getVariableValueHashMap(ArrayList variableColumns, HashMap stringValueTable) {
        HashMap variableValueMap = new HashMap();
        HashMap valueMapLcase = new HashMap();
        for (Object key : stringValueTable.keySet()) {
            valueMapLcase.put(((String) key).toLowerCase(), (String) stringValueTable.get(key));
        }
        
        java.util.Iterator ite = variableColumns.iterator();
        while (ite.hasNext()) {
            String variable = ite.next() + "";
            String wmiValue = (String) valueMapLcase.get(variable.toLowerCase());
            if (wmiValue != null) {
                variableValueMap.put(variable, wmiValue);
            }
        }
        return variableValueMap;
    }

    public static boolean isWMIDebug() {
        return isWMIDebug;
    }

    /**
     * The flag is static, so this switches debug logging for every caller at once.
     */
    public static void setWMIDebug(boolean isWMIDebug) {
        AgentWMIProvider.isWMIDebug = isWMIDebug;
    }

    public static SimpleDateFormat getWmiDebugDateFormat() {
        return wmiDebugDateFormat;
    }
}
