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
        lastFailures.put(key, new Object[]{error, Long.valueOf(time), Boolean.valueOf(showError), Integer.valueOf(errorCode)});
        String what = pd != null ? pd.getName() + " of " + pd.getAgent() + " (poll " + pd.getId() + ")" : "poll " + key.substring(3);
        OpManagerLogger.printLog(1, "DataCollectionAudit: data collection failed for " + what + ": " + error + (errorCode != -1 ? " [" + errorCode + "]" : ""));
    }
}
