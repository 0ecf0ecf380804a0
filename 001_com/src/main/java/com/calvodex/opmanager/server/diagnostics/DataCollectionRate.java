/*
 * Every collection interval, this works out how many polls each protocol should have made and how
 * many it actually made, and stores the totals in persistence tables. run() only schedules a
 * Timer. On a central server (role 1) each tick stores per-probe module counts and per-probe event
 * counts. On other servers each tick takes expected polls from PolledData, counts successful polls
 * in the stats tables for the window, caps the failure counts, and writes DataCollectionRate,
 * OpManagerPollRate, FaultRate and NCM rows, with averages sent to SystemPerformanceDetails. The
 * startTime field marks the window and moves forward one interval per tick, and isFirstTime lets
 * only the first written batch carry the "Server started." remark.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSnmpAPIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.PollDataStatsCollection;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;

/**
 * A Thread whose run() returns as soon as the Timer is scheduled, so all the periodic work happens
 * on the Timer's own thread. Only one instance is made, through getInstance().
 */
public class DataCollectionRate extends Thread{

    /**
     * Cleared by whichever of addDiagnosticStatus or addDiagnosticsRowDetails first writes rows,
     * so only that one batch gets the remark.
     */
    private boolean isFirstTime;//To give remarks when the first data collection rate table row will be added
    private DynamicTableHandler tableHandler;
    /**
     * Start of the current collection window in epoch milliseconds. It is set at construction and
     * then moved to the window's end after each tick, so windows follow one another without gaps
     * however late the timer fires.
     */
    private long startTime;
    /**
     * Static and changed to 15 minutes in run() for role 1, which also changes what
     * getTimeInterval() returns. intervalInSeconds stays 3600 either way, because expected counts
     * are per-hour rates scaled by timePeriod.
     */
    private static long interval = 1 * 60 * 60 * 1000;    //In milliseconds
    private static long intervalInSeconds = 60 * 60;    //In seconds
    /**
     * Goes up once per non-central tick; when it reaches 2 the SNMP polling properties are updated
     * and it goes back to 0, so that update runs every second tick.
     */
    private int snmpSessionCheck;
    private static DataCollectionRate instance = null;
    private NumberFormat nft;
    private DataCollectionAudit audit = DataCollectionAudit.getInstance();
    /**
     * Equals the number of entries in the protocols array of getDataCollectionRate, which writes
     * one DataCollectionRate row for each entry every tick.
     */
    private static int protocolsCount = 20;
    /**
     * A SQL fragment that refers to PolledData through the alias pd, so any query using it must
     * alias that table as pd. It is static but assigned in the constructor, so
     * getExcludeCondition() returns null until getInstance() has run once.
     */
    private static String excludeCondition ;

    private DataCollectionRate()
    {
        tableHandler = DynamicTableHandler.getInstance();
        startTime=System.currentTimeMillis();
        this.isFirstTime = true;
        excludeCondition = "pd.ACTIVE='true' and pd.NAME not in ('hrStorageAllocationUnits', 'hrStorageType', 'hrStorageAllocationUnits_RAM', 'hrStorageType_RAM', 'hrStorageUsed_RAM', 'VMware_HardwareMonitoring') and POLICYNAME != 'IPSLA'";

    }

    public static DataCollectionRate getInstance() {
        if(instance == null) {
            synchronized (DataCollectionRate.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // making an instance.
                instance = (instance == null) ? new DataCollectionRate() : instance;
            }
        }

        return instance;
    }

    /**
     * Schedules the first tick at interval plus two minutes and then one tick every interval.
     * Exceptions are caught inside the task because an exception escaping a java.util.Timer task
     * would cancel the Timer and end all later ticks.
     */
    public void run(){
        try{     
			Timer timer = new Timer("DataCollectionRate_Timer");
			long timeDelay = 2*(60*1000); // 2 mins

            // Server role 1 is the central server
            if(NmsUtil.getServerRole() == 1) {
                // This must come before timer.schedule, which reads interval once for both the
                // first delay and the period.
                interval = 15 * 60 *1000;//15mins
            }
			
			timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
                        try {
                            // The role is checked again on each tick, and it decides which of the
                            // two collection paths runs.
                            if(NmsUtil.getServerRole() == 1) {
                                getDataCollectionRateForCentral();
                            }
                            else {
                                getDataCollectionRate();
                                PollDataStatsCollection  pollDataobj = new PollDataStatsCollection();
				   			    pollDataobj.run();
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
				   }
				},(interval + timeDelay),interval);
		}
		catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
    }

    /**
     * Builds one map per protocol with expectedCount, successCount, failedCount, notPolledCount
     * and actualPollCount, then works out overall percentages and stores every result. The window
     * runs from startTime to startTime + interval, whatever the wall-clock time is.
     */
    private void getDataCollectionRate() {
        // endTime is worked out from startTime and not read from the clock, so each stored window
        // is exactly one interval long.
        long endTime = startTime + interval;
        try{
            snmpSessionCheck++;
            NumberFormat nft = NumberFormat.getInstance();
            nft.setMaximumFractionDigits(2);
            nft.setGroupingUsed(false);

            // The same map of actual polls feeds the per-protocol rows, the average polls per
            // second, the pollRate rows and the SNMP properties update.
            Map<String, Integer> actualPollingMap = this.audit.clearAndGetActualPolls();
            // Each protocol entry can hold "failedCount" and "deviceDown", both read from the same
            // window as the success counts.
            Map<String, Map<String, Integer>> failedMap = audit.getFailedCount(new OpManagerTimeStamp(startTime), new OpManagerTimeStamp(endTime));
            HashMap<String, Long> pollRate =  this.audit.getPollRate(actualPollingMap);
            // The window length in seconds: 3600 on the non-central path. It is used to scale the
            // expected counts and the NCM rate.
            int timePeriod = (Long.valueOf((endTime - startTime) / 1000)).intValue();
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: timePeriod: " + timePeriod, 3);
            Map<String, Integer> expectedPollingMap = getExpectedPollingCount(timePeriod);
            Map<String,Integer> successPollingMap = getSuccessPollingCount(expectedPollingMap, startTime, endTime);
            Map<String, Map> map = new HashMap<>();
            Map<String, Integer> pollingDetails = null;
            Integer overallExpectedCount = 0; Integer overallSuccessCount = 0; Integer overallFailedCount = 0;
            // For these protocols actualPollCount is still stored when there is no expected count,
            // so their activity shows even though PolledData gives them no expected polls.
            ArrayList expProtocols = new ArrayList(Arrays.asList("FILE_FOLDER", "Service", "RealTimeGraph_WMI", "RealTimeGraph_CLI", "RealTimeGraph_SNMP", "HWMON_SNMP","HWMON_VMWARE","IPMI"));
            int totalActualPollCount = 0;
            // A row is stored for every protocol here, even one with zero counts, so each tick
            // writes the same number of rows.
            String[] protocols = new String[] {"SNMP", "SNMP_BULK", "WMI", "SPOLL", "CLI", "INTF", "XenService", "VIWMI", "VIWebService", "PrismAPI", "SCRIPT", "URL", "FILE_FOLDER", "HWMON_SNMP","HWMON_VMWARE", "Service", "RealTimeGraph_WMI", "RealTimeGraph_CLI", "RealTimeGraph_SNMP","IPMI"};
            for(String protocol : protocols){
                pollingDetails = new HashMap<>();
                map.put(protocol, pollingDetails);
                Integer expectedCount = expectedPollingMap.get(protocol);
                Integer failedCount = null;                
                // Polls that fall due on devices that are down are taken out of the expected
                // count. For example, expected 120 with deviceDown 12 gives 108. This only happens
                // when there is an expected count.
                if(expectedCount != null) {
                    Map<String, Integer> temp = failedMap.get(protocol);
                    if(temp!=null){
                        failedCount = temp.get("failedCount");
                        Integer deviceDown = temp.get("deviceDown");
                        if(deviceDown!=null && deviceDown!=0){
                            expectedCount = expectedCount - deviceDown;
                        }
                    }
                }
                // After the device-down subtraction the count can be zero or less, and such a
                // protocol takes the all-zero branch.
                if(expectedCount != null && expectedCount > 0) {
                    Integer successCount;
                    successCount = successPollingMap.get(protocol);
                    successCount = (successCount == null) ? 0 : successCount;
                    // The success count can come out above the expected count, because it is
                    // counted from stats rows and not from the configured rates; it is capped so
                    // the percentages stay at or below 100.
                    if(successCount > expectedCount) {
                        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: success polling "+successCount+" is greater than expected polling "+expectedCount+" for "+protocol,3);
                        successCount = expectedCount;
                    }
                    failedCount = (failedCount == null) ? 0 : failedCount;
                    int temp = expectedCount - successCount;
                    // Failures are capped at what is left after successes, so notPolledCount never
                    // goes negative. For example, expected 108, success 100 and failed 15 gives
                    // temp 8, so failed becomes 8 and notPolled becomes 0.
                    failedCount = (failedCount > temp) ? temp : failedCount;
                    Integer actualPollCount = actualPollingMap.get(protocol);
                    if(actualPollCount != null) {
                        // Only protocols with a positive expected count add to the total that
                        // avgPollsPerSec is based on.
                        totalActualPollCount += actualPollCount;
                    }
                    pollingDetails.put("expectedCount", expectedCount);
                    pollingDetails.put("successCount", successCount);
                    pollingDetails.put("failedCount", failedCount);
                    pollingDetails.put("notPolledCount", expectedCount - (successCount + failedCount));
                    pollingDetails.put("actualPollCount", ((actualPollCount == null) ? 0 : actualPollCount));
                    overallExpectedCount += expectedCount;
                    overallSuccessCount += successCount;
                    overallFailedCount += failedCount;
                } else {
                    pollingDetails.put("expectedCount", 0);
                    pollingDetails.put("successCount", 0);
                    pollingDetails.put("failedCount", 0);
                    pollingDetails.put("notPolledCount", 0);
                    if(expProtocols.contains(protocol)) {
                        Integer actualPollCount = actualPollingMap.get(protocol);
                        pollingDetails.put("actualPollCount",((actualPollCount == null) ? 0 : actualPollCount));
                    } else {
                        pollingDetails.put("actualPollCount", 0);
                    }
                    float overallPollPercent = (float) 0;
                    float overallSuccessPercent = (float) 0;
                }
            }

            // The SNMP polling properties are refreshed on every second tick, using the actual
            // polls of the current window.
            if(this.snmpSessionCheck == 2){
                OPMSnmpAPIUtil.getInstance().updateSnmpPollingProps(actualPollingMap);
                this.snmpSessionCheck = 0;
            }

            // Integer division of total actual polls by the window in seconds. For example, 720000
            // polls in 3600 seconds gives 200.
            long avgPollsPerSec = totalActualPollCount/((endTime - startTime) / 1000);
            // The polled percentage counts both successes and failures as polled. For example,
            // success 100 and failed 8 out of 108 expected gives 100.0, while the success
            // percentage is 92.59.
            double pollPercentage = (double)((overallSuccessCount + overallFailedCount) * 100) / overallExpectedCount;
            float overallPollPercent = Float.parseFloat(nft.format(pollPercentage));
            // nft keeps at most two fraction digits and no grouping, so the formatted text can be
            // parsed back into a float.
            double pollSuccessPercentage = (double) (overallSuccessCount * 100) / overallExpectedCount;
            float overallSuccessPercent = Float.parseFloat(nft.format(pollSuccessPercentage));
            Map data  = new HashMap();
            data.put("avgPollsPerSec",avgPollsPerSec);
            data.put("overAllPollPercentage", overallPollPercent);
            data.put("overAllSuccessPercentage", overallSuccessPercent);
            SystemPerformanceDetails.getInstance().updateValuesInCache("DataCollection", data, System.currentTimeMillis());
            OpManagerLogger.DAIO_ERR.log("OpManager average polls per second : " + avgPollsPerSec+" Sucess Poll Percentage : "+overallSuccessPercent,3);

            Cache cache = (Cache) OpManagerCache.getInstance().getEhcache("DeviceCache");
            // The DeviceCache size figures are logged only when leeEnabled is false.
            if(!NmsUtil.leeEnabled) {
                OpManagerLogger.DAIO_ERR.log("CacheName="+cache.getName()+", ElementCount="+cache.getSize()+", OffHeapSize="+(cache.calculateOffHeapSize()*1024L)+"KB, OffHeapStoreSize="+cache.getOffHeapStoreSize(),3);
            }
            // The order matters for the remark: getNCMBackupCollectionRate calls
            // addDiagnosticStatus before the main map is stored, so that call takes the
            // isFirstTime remark on the first tick.
            addEventsCountStatus();
            // Each of these helpers can throw, and any exception jumps to the catch below, so
            // later writes in the sequence are skipped for that tick.
            getNCMBackupCollectionRate(timePeriod);
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: map :"+map,3);
            Timestamp currTime = new Timestamp(endTime);
            addDiagnosticStatus(map, currTime);
            addPollRate(pollRate, currTime);
            // When overall success is below 30 percent, GenerateThreadDump runs on a separate
            // thread so the timer thread does not wait for it.
            if(overallSuccessPercent<30){
                Thread td = new Thread(new Runnable(){
                    public void run(){
                        GenerateThreadDump.getInstance().generate(2, 20, 1);
                    }
                });
                td.start();
            }
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        // Placed outside the try block, so the window moves forward even when this tick failed,
        // and a failed window is skipped rather than tried again.
        startTime = endTime;
    }

    /**
     * On the central path no expected or success counts are worked out; only per-probe module
     * counts and event counts are stored, and the window moves forward only if both calls finish
     * without throwing.
     */
    private void getDataCollectionRateForCentral() throws Exception {
        long endTime = startTime + interval;
        int timePeriod = (Long.valueOf((endTime - startTime) / 1000)).intValue();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: timePeriod: " + timePeriod, 3);
        addDiagnosticsRowDetails();
        addEventsCountStatusForCentral();
        startTime = endTime;
    }

    /**
     * Writes one DataCollectionStatistics row for each probe and module pair, with TYPE 1 and the
     * module id turned into its name through modulesMap. A module key that is not numeric throws
     * NumberFormatException, which the TimerTask catch handles.
     */
    private void addDiagnosticsRowDetails() throws DataAccessException
    {
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        Map<String, Map<String, Integer>> probeVsModuleMap = DataCollectionAudit.getInstance().clearAndGetProbeVsModulesMap();
        Map<Integer, String> modulesMap = DiagnosticsApiUtil.getInstance().getModulesMap();
        String remarks="";
        // Returning here, before isFirstTime is checked, keeps the "Server started." remark for
        // the first batch that is not empty.
        if(probeVsModuleMap.isEmpty()){
            return;
        }
        if(this.isFirstTime) {
            remarks = "Server started.";
            this.isFirstTime = false;
        }
        for(Map.Entry<String, Map<String, Integer>> entry : probeVsModuleMap.entrySet())
        {
            String probeName = entry.getKey();
            // Entries with a null probe name are skipped, so their module counts are not stored.
            if(probeName == null)
            {
                continue;
            }
            for(Map.Entry<String, Integer> moduleEntry : entry.getValue().entrySet())
            {
                Row row = new Row("DataCollectionStatistics");
                row.set("MODULE", modulesMap.get(Integer.parseInt(moduleEntry.getKey())));
                row.set("COLLECTIONTIME", currTime);
                row.set("PROBENAME", probeName);
                row.set("TYPE",1);
                row.set("COUNT",moduleEntry.getValue());
                row.set("REMARKS", remarks);
                dataObj.addRow(row);
            }
        }
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate addDiagnosticsRowDetails :: dataObj :"+dataObj, 3);
        DataAccess.add(dataObj);
    }
    
    /**
     * Stores one NCM row from the audit's backup schedule counts and sends a per-hour backup
     * success rate to SystemPerformanceDetails.
     */
    private void getNCMBackupCollectionRate(int timePeriod) {
        // The window becomes whole hours with a floor of 1, so a 900-second window counts as 1
        // hour rather than 0 and the division below never divides by zero.
        timePeriod = Math.max(timePeriod/3600, 1);
        Map<String, Map> map = new HashMap<>();
        Map<String, Integer> pollingDetails = new HashMap<>();
        try {
            Map<String, Integer> scheduledMap = this.audit.getNCMScheduleStatus();
            // Counters are reset straight after they are read, so the next window starts from zero
            // even if storing this one fails.
            this.audit.resetNCMCounterValues();
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getNCMBackupCollectionRate: scheduledMap : "+scheduledMap, 3);
            // When scheduledMap is empty, only actualPollCount is set, so get() returns null for
            // the other four columns of the NCM row.
            pollingDetails.put("actualPollCount", 0);
            if(!scheduledMap.isEmpty()){
                int successCount = scheduledMap.get("successCount");
                // A non-zero success count below the hour count gives 1 instead of 0 after integer
                // division. For example, 5 successes over 1 hour gives 5.
                int successPerSecond = (successCount!= 0 && successCount<timePeriod) ? 1 : successCount/timePeriod;
                SystemPerformanceDetails.getInstance().updateCache("NCMBackupRate",successPerSecond, System.currentTimeMillis());
                pollingDetails.put("expectedCount", scheduledMap.get("expectedCount"));
                pollingDetails.put("successCount", successCount);
                pollingDetails.put("failedCount", scheduledMap.get("failedCount"));
                pollingDetails.put("notPolledCount", scheduledMap.get("notPolledCount"));
            }
            map.put("NCM", pollingDetails);
            // startTime has not moved yet at this point, so this equals the endTime used for the
            // protocol rows, and all rows share one COLLECTIONTIME.
            Timestamp currTime = new Timestamp(startTime + interval);
            addDiagnosticStatus(map, currTime);
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }
    
    /**
     * Writes one DataCollectionRate row for each map entry, with values read by the keys set in
     * getDataCollectionRate and getNCMBackupCollectionRate. All rows are added in a single
     * DataAccess.add call.
     */
    private void addDiagnosticStatus(Map<String, Map> map, Timestamp currTime)throws DataAccessException
    {
        DataObject dataObj = DataAccess.constructDataObject();
        String remarks="";
        // The first call clears the flag, so only the rows of that call carry the remark.
        if(this.isFirstTime) {
            remarks = "Server started.";
            this.isFirstTime = false;
        }
        for(Map.Entry<String, Map> entry: map.entrySet()) {
            String protocol = entry.getKey();
            Map<String, Integer> protocolDetails = entry.getValue();
            Row row = new Row("DataCollectionRate");
            row.set("PROTOCOL", protocol);
            row.set("COLLECTIONTIME", currTime);
            row.set("EXPECTEDPOLLS", protocolDetails.get("expectedCount"));
            row.set("SUCCESSCOUNT", protocolDetails.get("successCount"));
            row.set("FAILURECOUNT", protocolDetails.get("failedCount"));
            row.set("NOTPOLLEDCOUNT", protocolDetails.get("notPolledCount"));
            row.set("ACTUALPOLLS", protocolDetails.get("actualPollCount"));
            row.set("REMARKS", remarks);
            dataObj.addRow(row);
        }
        DataAccess.add(dataObj);
    }
    /**
     * Stores one FaultRate row for each event type reported by EventMgr, stamped with the current
     * clock time rather than the window end.
     */
    private void addEventsCountStatus() throws DataAccessException
    {
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        Map<String, Long> eventsCount =  EventMgr.emgr.getAndClearEventCount();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getFaultRate :"+eventsCount, 3);
        // An empty map returns without any database write.
        if(eventsCount.size()==0) {
            return;
        }
        for(Map.Entry<String, Long> entry : eventsCount.entrySet()) {
            Row row = new Row("FaultRate");
            row.set("Time", currTime);
            row.set("EventType", entry.getKey());
            row.set("Count", entry.getValue());
            dataObj.addRow(row);
        }
        DataAccess.add(dataObj);
    }

    /**
     * The same as addEventsCountStatus, but the counts are grouped by probe and each row also
     * records ProbeName.
     */
    private void addEventsCountStatusForCentral() throws DataAccessException
    {
        DataObject dataObj = DataAccess.constructDataObject();
        Timestamp currTime = new Timestamp(System.currentTimeMillis());

        Map<String, Map<String, Long>> eventsCount = DataCollectionAudit.getInstance().getAndClearEventCount();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: addEventsCountStatusForCentral :" + eventsCount, 3);
        if (eventsCount.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, Long>> probeEntry : eventsCount.entrySet()) {
            String probe = probeEntry.getKey();
            for (Map.Entry<String, Long> entry : probeEntry.getValue().entrySet()) {
                Row row = new Row("FaultRate");
                row.set("Time", currTime);
                row.set("EventType", entry.getKey());
                row.set("Count", entry.getValue());
                row.set("ProbeName", probe);
                dataObj.addRow(row);
            }
        }
        DataAccess.add(dataObj);
    }

    /**
     * Most protocols are counted from the STATSDATA and STRINGDATA tables. INTF is counted from
     * the interface raw tables instead, and only when its expected count is non-zero, overwriting
     * any INTF entry.
     */
    private Map<String,Integer> getSuccessPollingCount(Map<String,Integer> expectedPollingMap, long startTime, long endTime) {
        Map successPollingMap = getPollingCountFromStatsTable(expectedPollingMap, startTime, endTime);
        Integer intfExpectCount = expectedPollingMap.get("INTF");
        if(intfExpectCount!=null && intfExpectCount!=0) {
            successPollingMap.put("INTF", getPollingCountFromIntfStatsTable(startTime, endTime));
        }
        return successPollingMap;
    }

    /**
     * Returns a map from protocol to the number of distinct poll instances in the window, asking
     * only about protocols that have a non-zero expected count.
     */
    private Map<String,Integer> getPollingCountFromStatsTable(Map<String,Integer> expectedPollingMap, long startTime, long endTime) {
        Map successPollingMap = new HashMap();
        String[] protocols = new String[] {"SNMP", "SNMP_BULK", "WMI", "SPOLL", "CLI", "XenService", "VIWMI", "VIWebService", "PrismAPI", "SCRIPT", "URL", "HWMON","IPMI"};
        StringBuilder protocolBuf = new StringBuilder();
        for(String protocol : protocols) {
            Integer expectedCount = expectedPollingMap.get(protocol);
            if(expectedCount != null && expectedCount!=0) {
                protocolBuf.append("'").append(protocol).append("',");
            }
        }
        // If no protocol expects polls, no query is run and an empty map comes back, so every
        // success count falls back to 0.
        if(protocolBuf.length() <= 0) {
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate::getSuccessPollingCount:Expected polling count is zero for all the protocols.", 3);
            return successPollingMap;
        }
        // Removes the last comma so the IN list reads like 'SNMP','WMI'.
        protocolBuf.deleteCharAt(protocolBuf.lastIndexOf(","));
        // Both lists hold the tables that cover the window; they are joined so one UNION ALL query
        // counts numeric and string samples together.
        List<String> tableList = StatsDataDBUtil.getInstance().getTables("STATSDATA", startTime, endTime);
        List<String> list = StatsDataDBUtil.getInstance().getTables("STRINGDATA", startTime, endTime);
        tableList.addAll(list);
        StringBuilder sb = new StringBuilder();
        sb.append("select count(id), PROTOCOL from (");
        for(String tableName : tableList) {
            // Grouping by POLLID, TTIME and PROTOCOL counts each poll instance once, however many
            // rows it wrote. TTIME is compared with the raw epoch-millisecond values.
            sb.append("select POLLID as id, PROTOCOL from PolledData pd inner join ").append(tableName).append(" sd on pd.ID=sd.POLLID where pd.PROTOCOL in ("+protocolBuf.toString()
                    +") and sd.TTIME >= ").append(startTime).append(" and sd.TTIME < ").append(endTime).append(" group by POLLID,TTIME,PROTOCOL").append(" union all ");
        }
        // Removes the last " union all " before the subquery is closed and the outer count per
        // protocol is added.
        int index = sb.lastIndexOf("union all");
        sb.delete(index, index+"union all".length()).append(") as temp group by PROTOCOL");
        String qry = sb.toString();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getSuccessPollingCount: qry : "+qry, 3);
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(qry);
            while(rs.next()) {
                // Column 1 is the count and column 2 the protocol, so the map key is the protocol.
                successPollingMap.put(rs.getString(2), rs.getInt(1));
            }
        }catch(Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
          OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return successPollingMap;
    }

    /**
     * Counts every row in the window across the IfHCRaw tables and adds the counts up. Unlike the
     * stats query, it compares COLLECTIONTIME with timestamp text, and it returns 0 when there are
     * no tables or the query fails.
     */
    private Integer getPollingCountFromIntfStatsTable(long st, long et) {
        // The handler gives back table name suffixes, so the prefix is added below.
        List<String> tableList = tableHandler.getTables("IfHCRaw", st, et);
        if(tableList.isEmpty()) {
            return 0;
        }
        Timestamp startTime = new OpManagerTimeStamp(st);
        Timestamp endTime = new OpManagerTimeStamp(et);
        StringBuilder sb = new StringBuilder();
        sb.append("select sum(countValue) from (");
        for(String suffix :  tableList) {
            // Each suffix becomes a full table name such as IFHCRAW_ followed by the suffix.
            String tableName = "IFHCRAW_"+suffix;
            sb.append("select count(*) as countValue").append(" from ").append(tableName).append(" where COLLECTIONTIME >= '")
                    .append(startTime).append("' and COLLECTIONTIME < '").append(endTime).append("' union all ");
        }
        // Removes the last " union all " before the outer sum is closed.
        int index = sb.lastIndexOf("union all");
        sb.delete(index, index+"union all".length()).append(") as temp");
        String qry = sb.toString();
        OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: getIntfSuccessPollingCount: qry : "+qry, 3);
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(qry);
            if(rs.next()) {
                return rs.getInt(1);
            }
        }catch(Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
          OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return 0;
    }

    /**
     * Works out expected polls per protocol for timePeriod seconds. SUM(3600/PERIOD) gives polls
     * per hour for the active polls left after excludeCondition, and this is then scaled to the
     * window.
     */
    private Map<String,Integer> getExpectedPollingCount(int timePeriod) {
        Map<String,Integer> pollingCount = new HashMap<>();
        ResultSet rs = null;
        try {
            // INTF expectations come from PolledData only when leeEnabled is false; otherwise they
            // come from the interface table below.
            String intfProtocol = (NmsUtil.leeEnabled) ? "" : ",'INTF'";
            String qry = "select PROTOCOL, SUM("+intervalInSeconds+"/PERIOD) from PolledData pd " +
                    "where PROTOCOL IN ('SNMP','SNMP_BULK','WMI','CLI','XenService','VIWebService','VIWMI', 'PrismAPI', 'SCRIPT', 'URL', 'HWMON', 'SPOLL','IPMI'"+intfProtocol+") "
                    + "and "+excludeCondition+" group by PROTOCOL";
            
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Expected polling count query : "+qry, 3);
            rs = NmsUtil.relapi.query(qry);
            while(rs.next()) {
                // Multiplying before dividing keeps the value: a rate of 12 per hour over 900
                // seconds gives 12*900/3600 = 3, while 900/3600 worked out first would give 0.
                pollingCount.put(rs.getString(1), rs.getInt(2)*timePeriod/(int)intervalInSeconds);
            }
            // With leeEnabled on, this puts the interface-based INTF count into the map; if the
            // query above threw, this line is skipped.
            if(NmsUtil.leeEnabled) {
                pollingCount.put("INTF", getIntfExpectedPollingCount(timePeriod));
            }
        }catch(Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
          OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return pollingCount;
    }

    /**
     * Adds up the per-hour poll rate of managed interfaces that are not sub-interfaces, based on
     * each interface's POLLINTERVAL, and scales it to timePeriod the same way as the PolledData
     * counts.
     */
    private Integer getIntfExpectedPollingCount(int timePeriod) {
        ResultSet rs = null;
        try {
            // The join matches on NAME, so an interface is counted only when its ManagedObject has
            // MANAGED set to 'true'.
            String qry = "select SUM("+intervalInSeconds+"/POLLINTERVAL) from ManagedObject mo inner join SnmpInterface si"
                    + " on mo.NAME=si.NAME where si.ISSUBINTERFACE != 'true' and mo.MANAGED = 'true'";
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Interface expected count query : "+qry, 3);
            rs = NmsUtil.relapi.query(qry);
            if(rs.next()) {
                return rs.getInt(1)*timePeriod/(int)intervalInSeconds;
            }
        }catch(Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        } finally {
          OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return 0;
    }

    /**
     * Returns the current window length in milliseconds: 15 minutes on role 1 once run() has
     * started, otherwise one hour.
     */
    public static long getTimeInterval() {
        return interval;
    }

    /**
     * Writes one OpManagerPollRate row for each protocol in pollRate, all with the window-end
     * timestamp.
     */
    private void addPollRate(HashMap<String, Long> pollRate,Timestamp currTime){

        DataObject dataObj = null;
        try{
            dataObj     = DataAccess.constructDataObject();
            for(Map.Entry entry : pollRate.entrySet()){
                Row row = new Row("OpManagerPollRate");
                row.set("PROTOCOL", entry.getKey());
                row.set("COLLECTIONTIME",currTime);
                row.set("ACTUALPOLLS", entry.getValue());
                dataObj.addRow(row);
            }
            DataAccess.add(dataObj);
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: PollRate Updated ",3);
        }catch(DataAccessException e){
            // A DataAccessException is only logged, so a failed poll-rate write does not reach the
            // caller's catch.
            OpManagerLogger.DAIO_ERR.log("DataCollectionRate:: Exception occurred while updating PollRate :: "+e,3);
        }
    }

    /**
     * Returns the static count of protocols stored each tick.
     */
    public static int getProtocolsCount() {
        return protocolsCount;
    }

    /**
     * Returns the SQL filter on the pd alias, for other queries over PolledData that must apply
     * the same exclusions.
     */
    public static String getExcludeCondition() {
        return excludeCondition;
    }

}
