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
}
