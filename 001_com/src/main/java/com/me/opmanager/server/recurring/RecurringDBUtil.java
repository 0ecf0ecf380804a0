package com.me.opmanager.server.recurring;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * The recurring (and delayed) notification runs pending for an alarm entity, per notification
 * profile association; they are cancelled when the alarm goes away.
 */
public class RecurringDBUtil {

    private static RecurringDBUtil recurUtil = null;

    /** entity -> (profile association ID -> the pending run). */
    private Hashtable<String, Map<Long, ScheduledFuture>> runnableCache = new Hashtable<String, Map<Long, ScheduledFuture>>();

    private RecurringDBUtil() {
    }

    public static synchronized RecurringDBUtil getInstance() {
        if (recurUtil == null) {
            recurUtil = new RecurringDBUtil();
        }
        return recurUtil;
    }

    /**
     * Cancels every pending run of the entity, whatever its profile association.
     */
    public void removeFromRunnable(String entity) {
        if (entity == null) {
            return;
        }
        Map<Long, ScheduledFuture> runs = runnableCache.remove(entity);
        if (runs == null) {
            return;
        }
        for (Iterator<Map.Entry<Long, ScheduledFuture>> it = runs.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, ScheduledFuture> entry = it.next();
            if (entry.getValue() != null) {
                entry.getValue().cancel(false);
            }
            OpManagerLogger.printLog(4, "RecurringDBUtil: recurring run of association " + entry.getKey() + " removed for " + entity);
        }
    }

    /** Profile associations that have a time window. */
    private java.util.Set<Long> timeWindowAssocs = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());

    /** Cancels the pending run of the association for the entity. */
    public void removeFromRunnable(Long assocID, String entity) {
        Map<Long, ScheduledFuture> runs = entity == null ? null : runnableCache.get(entity);
        if (runs == null) {
            return;
        }
        ScheduledFuture run = runs.remove(assocID);
        if (run != null) {
            run.cancel(false);
            OpManagerLogger.printLog(4, "RecurringDBUtil: recurring run of association " + assocID + " removed for " + entity);
        }
    }

    /** Cancels the pending runs of the association (removed from the device) for every entity. */
    public void removeFromRunnableCache_qcw(Long assocID, String deviceName) {
        for (String entity : new java.util.ArrayList<String>(runnableCache.keySet())) {
            removeFromRunnable(assocID, entity);
        }
    }

    /** True while a run of the association is pending (delayed) for the entity: the alarm waits for it. */
    public boolean checkCriteria(long profileID, Long assocID, String source, String entity) {
        return isDelayConfigured(assocID == null ? -1 : assocID.longValue(), entity);
    }

    /** True when a delayed run of the association is pending for the entity. */
    public boolean isDelayConfigured(long assocID, String entity) {
        Map<Long, ScheduledFuture> runs = entity == null ? null : runnableCache.get(entity);
        ScheduledFuture run = runs == null ? null : runs.get(assocID);
        return run != null && !run.isDone();
    }

    /** Records whether the association has a time window. */
    public void updateTimeWindow(Long assocID, boolean hasTimeWindow) {
        if (hasTimeWindow) {
            timeWindowAssocs.add(assocID);
        } else {
            timeWindowAssocs.remove(assocID);
        }
    }
}
