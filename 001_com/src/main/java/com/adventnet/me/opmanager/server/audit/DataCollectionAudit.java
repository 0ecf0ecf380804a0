package com.adventnet.me.opmanager.server.audit;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

/**
 * Audit of data collection: how many polls of each kind ran, and the last failure of each poll (its
 * error, error code, whether it is shown as the monitor's error, and time), also written to the log.
 */
public class DataCollectionAudit
{
    private static DataCollectionAudit audit = null;

    // Poll key, or "ID:<poll id>" when only the id is known, to {error, time, showError, errorCode}.
    private Hashtable lastFailures = new Hashtable();

    private AtomicLong wmiPollCount = new AtomicLong();
    private AtomicLong realTimeWMIPollCount = new AtomicLong();
    private AtomicLong wmiPerfMonPollCount = new AtomicLong();
    private AtomicLong hardwareSNMPPollCount = new AtomicLong();
    private AtomicLong scriptPollCount = new AtomicLong();
    private AtomicLong sPollCount = new AtomicLong();

    private DataCollectionAudit()
    {
    }

    public static synchronized DataCollectionAudit getInstance()
    {
        if (audit == null)
        {
            audit = new DataCollectionAudit();
        }
        return audit;
    }

    /** Records the failures (the polls with an error message) of a collection. */
    public void logFailure(CollectedInfo info)
    {
        Vector keys = info.getKeys();
        if (keys == null)
        {
            return;
        }
        Enumeration en = keys.elements();
        while (en.hasMoreElements())
        {
            String key = (String) en.nextElement();
            String error = info.getErrorMessage(key);
            if (error != null)
            {
                PolledData pd = info.getPolledData(key);
                record(key, pd, error, false, -1, info.getStoreTime());
            }
        }
    }

    public void logFailure(PolledData pd, String error)
    {
        logFailure(pd, error, false);
    }

    public void logFailure(PolledData pd, String error, boolean showError)
    {
        if (pd != null)
        {
            record(pd.getKey(), pd, error, showError, -1, System.currentTimeMillis());
        }
    }

    public void logFailure(PolledData pd, String error, boolean showError, int errorCode)
    {
        if (pd != null)
        {
            record(pd.getKey(), pd, error, showError, errorCode, System.currentTimeMillis());
        }
    }

    public void logFailure(Vector polledDatas, String error)
    {
        logFailure(polledDatas, error, false);
    }

    public void logFailure(Vector polledDatas, String error, boolean showError)
    {
        if (polledDatas == null)
        {
            return;
        }
        Enumeration en = polledDatas.elements();
        while (en.hasMoreElements())
        {
            logFailure((PolledData) en.nextElement(), error, showError);
        }
    }

    public void logFailureUsingPollID(long pollID, String error, boolean showError, int errorCode)
    {
        record("ID:" + pollID, null, error, showError, errorCode, System.currentTimeMillis());
    }

    public void logFailureUsingPollIDs(List pollIDs, String error, boolean showError, int errorCode)
    {
        if (pollIDs == null)
        {
            return;
        }
        Iterator it = pollIDs.iterator();
        while (it.hasNext())
        {
            logFailureUsingPollID(Long.parseLong(String.valueOf(it.next())), error, showError, errorCode);
        }
    }

    public void incrementWmiPollCount(int count) { wmiPollCount.addAndGet(count); }
    public void incrementRealTimeWMIPollCount() { realTimeWMIPollCount.incrementAndGet(); }
    public void incrementWmiPerfMonPollCount() { wmiPerfMonPollCount.incrementAndGet(); }
    public void incrementHardwareSNMPPollCount() { hardwareSNMPPollCount.incrementAndGet(); }
    public void incrementScriptPollCount() { scriptPollCount.incrementAndGet(); }
    public void incrementSPollCount() { sPollCount.incrementAndGet(); }

    private void record(String key, PolledData pd, String error, boolean showError, int errorCode, long time)
    {
        lastFailures.put(key, new Object[]{error, Long.valueOf(time), Boolean.valueOf(showError), Integer.valueOf(errorCode), pd != null ? pd.getProtocol() : null});
        if (pd != null || key.startsWith("ID:"))
        {
            logToTable(pd != null ? pd.getId() : Long.parseLong(key.substring(3)), error, errorCode, time);
        }
        String what = pd != null ? pd.getName() + " of " + pd.getAgent() + " (poll " + pd.getId() + ")" : "poll " + key.substring(3);
        OpManagerLogger.printLog(1, "DataCollectionAudit: data collection failed for " + what + ": " + error + (errorCode != -1 ? " [" + errorCode + "]" : ""));
    }

    /** Writes the failure to DataCollectionLog (POLLID, POLLTIME, ERRORCODE, FAILUREREASON), read by the diagnostics. */
    private void logToTable(long pollID, String error, int errorCode, long time)
    {
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO DataCollectionLog (POLLID, POLLTIME, ERRORCODE, FAILUREREASON) VALUES (?, ?, ?, ?)"))
        {
            ps.setLong(1, pollID);
            ps.setTimestamp(2, new java.sql.Timestamp(time));
            ps.setInt(3, errorCode);
            ps.setString(4, error);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "DataCollectionAudit: cannot log the failure of poll " + pollID, e);
        }
    }

    private long countStart = System.currentTimeMillis();
    private java.util.Map<String, java.util.Map<String, Integer>> probeVsModules = new java.util.HashMap<String, java.util.Map<String, Integer>>();
    private java.util.Map<String, java.util.Map<String, Long>> probeVsEvents = new java.util.HashMap<String, java.util.Map<String, Long>>();
    private java.util.Map<String, Integer> ncmSchedule = new java.util.HashMap<String, Integer>();

    /** The polls made per protocol since the last call (WMI, RealTimeGraph_WMI, WMI_PERFMON, HWMON_SNMP, SCRIPT, SPOLL); the counts start again. */
    public synchronized java.util.Map<String, Integer> clearAndGetActualPolls()
    {
        java.util.Map<String, Integer> polls = new java.util.HashMap<String, Integer>();
        polls.put("WMI", (int) wmiPollCount.getAndSet(0));
        polls.put("RealTimeGraph_WMI", (int) realTimeWMIPollCount.getAndSet(0));
        polls.put("WMI_PERFMON", (int) wmiPerfMonPollCount.getAndSet(0));
        polls.put("HWMON_SNMP", (int) hardwareSNMPPollCount.getAndSet(0));
        polls.put("SCRIPT", (int) scriptPollCount.getAndSet(0));
        polls.put("SPOLL", (int) sPollCount.getAndSet(0));
        countStart = System.currentTimeMillis();
        return polls;
    }

    /** The polls per second of each protocol over the time the counts covered (at least a second). */
    public synchronized java.util.HashMap<String, Long> getPollRate(java.util.Map<String, Integer> actualPolls)
    {
        java.util.HashMap<String, Long> rate = new java.util.HashMap<String, Long>();
        long seconds = Math.max(1, (System.currentTimeMillis() - countStart) / 1000);
        for (java.util.Map.Entry<String, Integer> e : actualPolls.entrySet())
        {
            rate.put(e.getKey(), e.getValue() / seconds);
        }
        return rate;
    }

    /** The polls made per second since the counts last started again. */
    public long getActualPollsPerSec()
    {
        long seconds = Math.max(1, (System.currentTimeMillis() - countStart) / 1000);
        return (wmiPollCount.get() + realTimeWMIPollCount.get() + wmiPerfMonPollCount.get() + hardwareSNMPPollCount.get() + scriptPollCount.get() + sPollCount.get()) / seconds;
    }

    /**
     * The failures recorded between the two times, per protocol: "failedCount" and "deviceDown"
     * (failures with error code 2, the device being down).
     */
    public synchronized java.util.Map<String, java.util.Map<String, Integer>> getFailedCount(java.sql.Timestamp start, java.sql.Timestamp end)
    {
        java.util.Map<String, java.util.Map<String, Integer>> failed = new java.util.HashMap<String, java.util.Map<String, Integer>>();
        for (Object o : lastFailures.values())
        {
            Object[] failure = (Object[]) o;
            long time = (Long) failure[1];
            if (failure[4] == null || time < start.getTime() || time >= end.getTime())
            {
                continue;
            }
            java.util.Map<String, Integer> counts = failed.computeIfAbsent((String) failure[4], k -> new java.util.HashMap<String, Integer>());
            counts.merge("failedCount", 1, Integer::sum);
            if ((Integer) failure[3] == 2)
            {
                counts.merge("deviceDown", 1, Integer::sum);
            }
        }
        return failed;
    }

    /**
     * The tables of the log (DataCollectionLog, IntfDataCollectionLog) holding the period: its dated
     * archives and the current table (period names the archives' span, e.g. "onehour").
     */
    public List<String> getTableList(String lookupTable, String period, long startTime, long endTime)
    {
        return com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables(lookupTable, startTime, endTime);
    }

    /** The monitors (poll IDs) with values for several instances, by the count of instances, most first. */
    public java.util.LinkedHashMap<Long, Integer> getMonitorVsInstanceCount()
    {
        java.util.LinkedHashMap<Long, Integer> counts = new java.util.LinkedHashMap<Long, Integer>();
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement("SELECT POLLID, COUNT(DISTINCT INSTANCE) FROM STATSDATA GROUP BY POLLID HAVING COUNT(DISTINCT INSTANCE) > 1 ORDER BY 2 DESC");
                java.sql.ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                counts.put(rs.getLong(1), rs.getInt(2));
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "DataCollectionAudit: cannot count the instances of the monitors", e);
        }
        return counts;
    }

    /** On the central server: one more piece of module data received from the probe (time: taken to handle it, in ms). */
    public synchronized void increamentModuleDataCount(String probeName, String module, long time)
    {
        java.util.Map<String, Integer> modules = probeVsModules.computeIfAbsent(probeName, k -> new java.util.HashMap<String, Integer>());
        modules.merge(module, 1, Integer::sum);
    }

    /** On the central server: the module data counts received from each probe since the last call. */
    public synchronized java.util.Map<String, java.util.Map<String, Integer>> clearAndGetProbeVsModulesMap()
    {
        java.util.Map<String, java.util.Map<String, Integer>> map = probeVsModules;
        probeVsModules = new java.util.HashMap<String, java.util.Map<String, Integer>>();
        return map;
    }

    /** On the central server: the events received from each probe, per event type, since the last call. */
    public synchronized java.util.Map<String, java.util.Map<String, Long>> getAndClearEventCount()
    {
        java.util.Map<String, java.util.Map<String, Long>> map = probeVsEvents;
        probeVsEvents = new java.util.HashMap<String, java.util.Map<String, Long>>();
        return map;
    }

    /** The configuration backups of the window: expectedCount, successCount, failedCount, notPolledCount (empty when none ran). */
    public synchronized java.util.Map<String, Integer> getNCMScheduleStatus()
    {
        return new java.util.HashMap<String, Integer>(ncmSchedule);
    }

    public synchronized void resetNCMCounterValues()
    {
        ncmSchedule.clear();
    }
}
