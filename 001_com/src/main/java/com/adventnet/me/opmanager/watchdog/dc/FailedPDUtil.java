package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * The failed data collection watchdog: polls that keep failing are suspended (made inactive) and
 * resumed when a background action tells that the cause may be gone (credential associated or
 * updated, device up). On when the server parameter FAILED_PD_WATCHDOG is "true".
 */
public class FailedPDUtil {

    public static final SimpleDateFormat uiDateFrmt = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");

    private static FailedPDUtil failedPDUtil = null;

    private FailedPDUtil() {
    }

    public static synchronized FailedPDUtil getInstance() {
        if (failedPDUtil == null) {
            failedPDUtil = new FailedPDUtil();
        }
        return failedPDUtil;
    }

    public static boolean isWatchDogEnabled() {
        return "true".equalsIgnoreCase(NmsUtil.getParameter("FAILED_PD_WATCHDOG"));
    }

    /** Whether a device coming up resumes its suspended polls (server parameter FAILED_PD_RESUME_POLL, default true). */
    public static boolean getResumePollPreference() {
        return !"false".equalsIgnoreCase(NmsUtil.getParameter("FAILED_PD_RESUME_POLL"));
    }

    private static PollAPI getPollAPI() {
        return (PollAPI) NmsUtil.getAPI("PollAPI");
    }

    private static boolean isSuspended(PolledData pd) {
        return !pd.getActive() && pd.getFailureCount() > 0;
    }

    /** Suspends the poll that keeps failing. */
    public void suspendFailedPD(PolledData pd, String reason) {
        if (pd == null) {
            return;
        }
        pd.setActive(false);
        pd.setFailureCount(Math.max(1, pd.getFailureCount()));
        getPollAPI().modifyPoll(pd, false);
        FailedPDCacheHandler.addFailedMO(pd.getAgent());
        FailedPDLogger.printLog(1, "FailedPDUtil :: suspended " + pd.getKey() + " :: " + reason);
    }

    /** The poll of that id collected data again: when it was failing or suspended, it is active again with no failures. */
    public void resumeFailedPD(Long pollID) {
        PollAPI pollAPI = getPollAPI();
        for (Object o : pollAPI.getObjects("PolledData", null)) {
            PolledData pd = (PolledData) o;
            if (pollID != null && pd.getId() == pollID.longValue() && pd.getFailureCount() > 0) {
                pd.setActive(true);
                pd.setFailureCount(0);
                pollAPI.modifyPoll(pd, false);
                FailedPDLogger.printLog(1, "FailedPDUtil :: resumed " + pd.getKey());
            }
        }
    }

    /**
     * A hardware poll (of that name) of the device failed: its failures are counted and, with
     * suspendOnThreshold, it is suspended once they reach its failure threshold.
     */
    public void errorHandlingHWPD(String pollName, String deviceName, String error, boolean suspendOnThreshold) {
        PollAPI pollAPI = getPollAPI();
        for (Object o : pollAPI.getPollsForAgent(deviceName)) {
            PolledData pd = (PolledData) o;
            if (!pollName.equals(pd.getName()) || !pd.getActive()) {
                continue;
            }
            pd.setFailureCount(pd.getFailureCount() + 1);
            FailedPDLogger.printLog(1, "FailedPDUtil :: " + pd.getKey() + " failed " + pd.getFailureCount() + " times :: " + error);
            if (suspendOnThreshold && pd.getFailureCount() >= pd.getFailureThreshold()) {
                suspendFailedPD(pd, error);
            } else {
                pollAPI.modifyPoll(pd, false);
            }
        }
    }

    /** Resumes the suspended polls of the action's device (of its protocol; all when none), when the action asks it. */
    public void reactForBackgroundAction(FailedPDBackgroundActions action) {
        FailedPDLogger.printLog(1, "FailedPDUtil :: background action " + action);
        if (!action.isResumePoll()) {
            if (action.getActionCode() > 0 && action.getProtocol() != null) {
                for (Object o : getPollAPI().getPollsForAgent(action.getDeviceName())) {
                    PolledData pd = (PolledData) o;
                    if (pd.getActive() && action.getProtocol().isProtocolOf(pd.getProtocol())) {
                        suspendFailedPD(pd, action.getReason());
                    }
                }
            }
            return;
        }
        PollAPI pollAPI = getPollAPI();
        int resumed = 0;
        boolean stillFailed = false;
        for (Object o : pollAPI.getPollsForAgent(action.getDeviceName())) {
            PolledData pd = (PolledData) o;
            if (!isSuspended(pd)) {
                continue;
            }
            if (action.getProtocol() == null || action.getProtocol().isProtocolOf(pd.getProtocol())) {
                pd.setActive(true);
                pd.setFailureCount(0);
                pollAPI.modifyPoll(pd, false);
                resumed++;
            } else {
                stillFailed = true;
            }
        }
        if (!stillFailed) {
            FailedPDCacheHandler.removeFailedMO(action.getDeviceName());
        }
        FailedPDLogger.printLog(1, "FailedPDUtil :: " + resumed + " polls resumed for " + action.getDeviceName() + action.getReason());
    }

    private static final java.util.Map<String, String> diagnosticValues = new java.util.HashMap<String, String>();

    /** Keeps a watchdog diagnostic value (e.g. lastCredentialTestRunTime) in memory and in FailedPDDiagnostics. */
    public static void updateDiagnosticValuseInCacheAndDB(String key, String value) {
        diagnosticValues.put(key, value);
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into FailedPDDiagnostics (PROPNAME, PROPVAL) values (?, ?) on conflict (PROPNAME) do update set PROPVAL=excluded.PROPVAL")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: cannot store " + key, e);
        }
    }

    /** The devices that have suspended polls. */
    Set<String> getFailedMOs() {
        Set<String> mos = new HashSet<String>();
        for (Object o : getPollAPI().getObjects("PolledData", null)) {
            PolledData pd = (PolledData) o;
            if (isSuspended(pd)) {
                mos.add(pd.getAgent());
            }
        }
        return mos;
    }
}
