/*
 * Synchronizes device templates from a remote source in three ways: a repeating auto-sync driven
 * by a Timer, an on-demand sync now limited to about 500 records, and a sync all that keeps
 * fetching pages until the fetch stops reporting more. A single shared instance holds running
 * flags, and each path polls those flags so it does not overlap the others. Each fetch runs on a
 * single-thread executor while the caller polls a completion flag. Connectivity results go into a
 * three-slot ring, and three failed checks in a row stop auto-sync. New and modified counts
 * gathered during a run are stored in SyncDeviceTemplateUtil.dataFetchInfoMap under the scheduled
 * time. Fetch statuses become error codes that getErrorResponseMsg turns into message keys.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncDeviceTemplateTask {
    /**
     * Timer that drives auto-sync; every startNormalAutoSyncProcess call creates a new one and
     * stores it here, and stopAutoSyncprocess cancels whichever one is stored.
     */
    private static Timer timer = null;
    /**
     * Held while executeAutoSyncProcess runs, so a timer tick that cannot get it is skipped
     * instead of overlapping another run.
     */
    private static ReentrantLock autoSynclock = new ReentrantLock();
    /**
     * Shared by both sync now (action 1) and sync all (action 2) in syncAndUpdateDeviceTemplates,
     * so a request of either kind is refused while one of them holds it.
     */
    private static ReentrantLock syncNowlock = new ReentrantLock();
    private boolean isAutoSyncschedulerEnabled = Boolean.FALSE;
    private boolean isSyncNowRunning = Boolean.FALSE;
    private boolean isSyncAllRunning = Boolean.FALSE;
    private boolean isAutoSyncRunning = Boolean.FALSE;
    /**
     * Completion flags that the caller polls; the worker thread sets them to true when it
     * finishes, when the URL is null or when a fetch returns a status other than 1.
     */
    private boolean syncNowExecutionStatus = Boolean.FALSE;
    private boolean syncAllExecutionStatus = Boolean.FALSE;
    private List<Boolean> autoSyncConnCheckList = new ArrayList<Boolean>();
    /**
     * Action codes; syncAndUpdateDeviceTemplates compares against the literals 1 and 2, and the
     * fetch calls pass 0, 1 or 2 as the mode.
     */
    public static final int DT_SYNC_AUTO = 0;
    public static final int DT_SYNC_NOW = 1;
    public static final int DT_SYNC_ALL = 2;
    public static final int DT_SYNC_REDISCOVER = 3;
    public static final long ONE_MINUTE_IN_MILLIS = 60000;
    /**
     * Indexes into DT_ERRORCODE_INFO, where 0 means no specific error was recorded;
     * getSyncErrorCode produces 1 to 4.
     */
    private static int syncNowErrorCode = 0;
    private static int syncAllErrorCode = 0;
    /**
     * Ring of the last three connectivity results; the slot is connCount % 3, so with connCount at
     * 4 the write goes to slot 1 and connCount becomes 5.
     */
    private static Boolean[] connStatus = null;
    private static long connCount = 0;
    /**
     * Per-run counters raised through the increment methods and zeroed in the finally blocks of
     * the sync-now and sync-all methods.
     */
    Integer newDtCount = 0;
    Integer modDtCount = 0;
    /**
     * Index 0 is never read as a message, because getErrorResponseMsg returns the generic failure
     * key when the code is 0.
     */
    private static final String[] DT_ERRORCODE_INFO = {"", "webclient.admin.devicetype.share.errmsg", "webclient.api.xml.urlincorrect", "webclient.sync.upload.check.failure", "webclient.opmdtsync.upload.key.failure"};
    private static Logger dtSynclogger = Logger.getLogger("DT_SYNC_OUT");
    private static SyncDeviceTemplateTask handle = null;

    /**
     * Creates the instance on first use under the class lock. The connectivity ring starts all
     * true, so isConsecutiveFailureOccured stays false until three failures have been written.
     */
    public static synchronized SyncDeviceTemplateTask getInstance() {
        if (SyncDeviceTemplateTask.handle == null) {
            SyncDeviceTemplateTask.handle = new SyncDeviceTemplateTask();
            SyncDeviceTemplateTask.connStatus = new Boolean[3];
            Arrays.fill(SyncDeviceTemplateTask.connStatus, Boolean.TRUE);
            SyncDeviceTemplateTask.connCount = 0L;
        }
        return SyncDeviceTemplateTask.handle;
    }

    public boolean isSchedulerEnabled() {
        return isAutoSyncschedulerEnabled;
    }

    public boolean isSyncNowProcessRunning() {
        return isSyncNowRunning;
    }

    public boolean isSyncAllProcessRunning() {
        return isSyncAllRunning;
    }

    public boolean isAutoSyncProcessRunning() {
        return isAutoSyncRunning;
    }

    public void enableDisableScheduler(boolean status) {
        isAutoSyncschedulerEnabled = status;
    }

    public void setSyncNowState(boolean state) {
        isSyncNowRunning = state;
    }

    public void setSyncAllState(boolean state) {
        isSyncAllRunning = state;
    }

    public void setAutoSyncState(boolean state) {
        isAutoSyncRunning = state;
    }

    /**
     * True only when all three slots are false; any success writes true into the next slot, so
     * this means the last three recorded checks failed.
     */
    private Boolean isConsecutiveFailureOccured() {
        return !connStatus[0] && !connStatus[1] && !connStatus[2];
    }

    /**
     * getHoldCount counts holds by the calling thread, so the unlock runs only when the caller
     * holds autoSynclock. One such caller is executeAutoSyncProcess, which calls this from inside
     * the locked timer task after three failures. The timer is then cancelled whether or not the
     * lock was held.
     */
    public void stopAutoSyncprocess() {
        if (isSchedulerEnabled() && SyncDeviceTemplateTask.autoSynclock.isLocked() && SyncDeviceTemplateTask.autoSynclock.getHoldCount() != 0) {
            this.enableDisableScheduler(Boolean.FALSE);
            SyncDeviceTemplateTask.autoSynclock.unlock();
        }
        if (SyncDeviceTemplateTask.timer != null) {
            SyncDeviceTemplateTask.timer.cancel();
            SyncDeviceTemplateTask.timer.purge();
        }
    }

    /**
     * Returns at once when the server role is 2. The scheduler flag is set before the checks and
     * cleared again if SyncDeviceTemplateUtil is not initialised or there is no external auth key.
     * A fresh start or empty sync data goes through bulk sync first; otherwise the timer starts
     * directly.
     */
    public void startAutoSyncprocess() {
        if (NmsUtil.getServerRole() == 2) {
            return;
        }
        this.enableDisableScheduler(Boolean.TRUE);
        final String key = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "sharedDT");
        if (!SyncDeviceTemplateUtil.getInstance().isInit() || key == null) {
            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "skipping Auto Sync Process due to Initialization failed");
            this.enableDisableScheduler(Boolean.FALSE);
            return;
        }
        if (NmsUtil.isFreshStart() || SyncDeviceTemplateUtil.getInstance().getSyncDataObj().isEmpty()) {
            this.startBulkSyncProcess();
        }
        else {
            this.startNormalAutoSyncProcess();
        }
    }

    /**
     * On a successful connectivity check, records true in the ring and schedules one bulk run 10
     * minutes later on a one-thread executor. If the check fails, records false and still starts
     * the normal timer when the scheduler is enabled. Bulk sync is skipped entirely if the AMS
     * module has expired.
     */
    private void startBulkSyncProcess() {
        if (LicenseUtil.getInstance().isModuleExpired("AMS")) {
            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Skipping Bulk upload Process. AMS Expired");
            return;
        }
        if (SyncDeviceTemplateUtil.getInstance().checkInternetConnectivity()) {
            SyncDeviceTemplateTask.connStatus[(int)(SyncDeviceTemplateTask.connCount++ % 3L)] = true;
            final ScheduledThreadPoolExecutor bulkUploadExecutor = new ScheduledThreadPoolExecutor(1);
            bulkUploadExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Bulk upload Process is Going to Start");
                        // Waits in 20 s steps until no sync now or sync all is running, so the
                        // bulk run does not fetch pages at the same time as one of them.
                        while (SyncDeviceTemplateTask.this.isSyncNowProcessRunning() || SyncDeviceTemplateTask.this.isSyncAllProcessRunning()) {
                            Thread.sleep(20000L);
                        }
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Bulk upload Process is Started");
                        SyncDeviceTemplateTask.this.setSyncAllState(Boolean.TRUE);
                        SyncDeviceTemplateTask.this.syncAllExecutionStatus = false;
                        SyncDeviceTemplateTask.syncAllErrorCode = 0;
                        // Uses a 10 000 ms pause between pages, compared with the 300 ms used for
                        // a user-requested sync all.
                        SyncDeviceTemplateTask.this.executeSyncAllProcess(System.currentTimeMillis(), 10000L);
                        // executeSyncAllProcess returns after a bounded wait, so this loop keeps
                        // waiting, in 2 s steps, until the worker sets the flag.
                        while (!SyncDeviceTemplateTask.this.syncAllExecutionStatus) {
                            Thread.sleep(2000L);
                        }
                        SyncDeviceTemplateTask.this.setSyncAllState(Boolean.FALSE);
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Bulk upload Process is Ended successfully");
                        // The normal timer is chained only when the scheduler is still enabled, so
                        // a stop issued during the bulk run prevents auto-sync from starting.
                        if (SyncDeviceTemplateTask.this.syncAllExecutionStatus && SyncDeviceTemplateTask.this.isSchedulerEnabled()) {
                            SyncDeviceTemplateTask.this.startNormalAutoSyncProcess();
                        }
                        else {
                            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Auto Sync Process has been skipped");
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        // Shutting down lets the executor's thread end once this single scheduled
                        // task has finished.
                        if (bulkUploadExecutor != null) {
                            bulkUploadExecutor.shutdown();
                        }
                    }
                }
            }, 10L, TimeUnit.MINUTES);
        }
        else {
            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "skipping Bulk upload Process, due to network Connectivity failure");
            SyncDeviceTemplateTask.connStatus[(int)(SyncDeviceTemplateTask.connCount++ % 3L)] = false;
            if (this.isSchedulerEnabled()) {
                this.startNormalAutoSyncProcess();
            }
        }
    }

    /**
     * Schedules a repeating task whose first run is at getAutoSyncStartTime and whose period is
     * SyncDeviceTemplateUtil.interval. java.util.Timer runs a first time that is already past at
     * once. Each tick waits in 5 s steps while sync now or sync all runs, then runs one auto-sync
     * under autoSynclock.
     */
    public void startNormalAutoSyncProcess() {
        SyncDeviceTemplateTask.timer = new Timer();
        SyncDeviceTemplateTask.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                while (SyncDeviceTemplateTask.this.isSyncNowProcessRunning() || SyncDeviceTemplateTask.this.isSyncAllProcessRunning()) {
                    try {
                        Thread.sleep(5000L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // tryLock makes the tick return immediately when another thread holds the lock,
                // instead of queuing behind it.
                if (!SyncDeviceTemplateTask.this.isSyncNowProcessRunning() && !SyncDeviceTemplateTask.this.isSyncAllProcessRunning() && SyncDeviceTemplateTask.autoSynclock.tryLock()) {
                    try {
                        SyncDeviceTemplateTask.autoSynclock.lock();
                        SyncDeviceTemplateTask.this.executeAutoSyncProcess();
                    }
                    finally {
                        SyncDeviceTemplateTask.autoSynclock.unlock();
                    }
                }
            }
        }, this.getAutoSyncStartTime(SyncDeviceTemplateUtil.getInstance().getScheduleTimeHour()), SyncDeviceTemplateUtil.interval);
    }

    /**
     * Checks the AMS licence and connectivity first. A connectivity failure writes false into the
     * ring and, after three failures in a row, stops auto-sync. Otherwise it fetches one page of
     * autosyncDtPerReq templates in mode 0 on a worker, waits up to 5 s for it, and clears the
     * running flag.
     */
    private void executeAutoSyncProcess() {
        try {
            if (LicenseUtil.getInstance().isModuleExpired("AMS")) {
                SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Skipping AUto Sync Process. AMS Expired");
                return;
            }
            if (!SyncDeviceTemplateUtil.getInstance().checkInternetConnectivity()) {
                SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "skipping Auto Sync Process failed due to network Connectivity failure");
                SyncDeviceTemplateTask.connStatus[(int)(SyncDeviceTemplateTask.connCount++ % 3L)] = false;
                if (this.isConsecutiveFailureOccured()) {
                    SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Auto Sync process has been stopped due to continuous network Connectivity Failed... If need to continue Re-start the Service");
                    this.stopAutoSyncprocess();
                }
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ExecutorService autoSyncExecutor = null;
        try {
            autoSyncExecutor = Executors.newSingleThreadExecutor();
            autoSyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SyncDeviceTemplateTask.this.setAutoSyncState(Boolean.TRUE);
                    final String url = SyncDeviceTemplateUtil.getInstance().getFormURL(SyncDeviceTemplateUtil.recordID, null, SyncDeviceTemplateUtil.autosyncDtPerReq);
                    if (url != null) {
                        final int status = SyncDeviceTemplateUtil.getInstance().fetchAndUpdateDeviceTemplates(url.trim(), System.currentTimeMillis(), 0);
                        // Statuses 0, 1 and 4 clear the running flag inside the worker; any other
                        // status leaves the clearing to the finally block below.
                        if (status == 0 || status == 1 || status == 4) {
                            SyncDeviceTemplateTask.this.setAutoSyncState(Boolean.FALSE);
                        }
                    }
                    // A success is recorded even when the URL was null, which resets the
                    // consecutive-failure count.
                    SyncDeviceTemplateTask.connStatus[(int)(SyncDeviceTemplateTask.connCount++ % 3L)] = true;
                }
            });
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        finally {
            if (autoSyncExecutor != null) {
                autoSyncExecutor.shutdown();
                try {
                    autoSyncExecutor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException ex3) {
                    ex3.printStackTrace();
                }
            }
            // Runs after the bounded wait, so the flag can be false while the worker is still
            // fetching.
            this.setAutoSyncState(Boolean.FALSE);
        }
    }

    /**
     * An hour of -1 gives now plus 600 000 ms, which is 10 minutes. Any other hour gives today at
     * that hour with zero minutes, seconds and milliseconds, using Calendar fields 11 to 14
     * (HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND). For example, hour 2 requested at 15:30 gives
     * today at 02:00, a time already past.
     */
    private Date getAutoSyncStartTime(final int hour) {
        if (hour == -1) {
            final Calendar today = Calendar.getInstance();
            final long currTime = today.getTimeInMillis();
            final Date afterAddingTenMins = new Date(currTime + 600000L);
            return afterAddingTenMins;
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(11, hour);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        return cal.getTime();
    }

    /**
     * Runs sync now (action 1) or sync all (action 2) and blocks the caller, polling every 500 ms
     * until the worker finishes. It returns the response message only when no error code was
     * recorded. It returns null when the lock is already held, when an error code was set, when
     * the action is any other value or when an exception occurs; getErrorResponseMsg with the same
     * action gives the failure key.
     */
    public String syncAndUpdateDeviceTemplates(final int action, final long scheduledTime) {
        String finalStatus = null;
        try {
            if (action == 1) {
                // isLocked is true when any thread holds syncNowlock, so a second request returns
                // null instead of waiting for the lock.
                if (!SyncDeviceTemplateTask.syncNowlock.isLocked()) {
                    try {
                        SyncDeviceTemplateTask.syncNowlock.lock();
                        this.setSyncNowState(Boolean.TRUE);
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process going to execute");
                        // Resetting the flag and error code before starting makes the poll loop
                        // wait for this run, not a finished earlier one.
                        this.syncNowExecutionStatus = false;
                        SyncDeviceTemplateTask.syncNowErrorCode = 0;
                        this.executeSyncNowProcess(scheduledTime);
                        while (!this.syncNowExecutionStatus) {
                            Thread.sleep(500L);
                        }
                        finalStatus = (SyncDeviceTemplateTask.syncNowErrorCode == 0) ? SyncDeviceTemplateUtil.getInstance().getSyncResponseMessage(this.syncNowExecutionStatus, scheduledTime) : null;
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process going to exit");
                    }
                    finally {
                        this.setSyncNowState(Boolean.FALSE);
                        SyncDeviceTemplateTask.syncNowlock.unlock();
                    }
                }
            }
            else if (action == 2 && !SyncDeviceTemplateTask.syncNowlock.isLocked()) {
                try {
                    SyncDeviceTemplateTask.syncNowlock.lock();
                    this.setSyncAllState(Boolean.TRUE);
                    SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process going to execute");
                    this.syncAllExecutionStatus = false;
                    SyncDeviceTemplateTask.syncAllErrorCode = 0;
                    // Uses a 300 ms pause between pages here; the bulk path uses 10 000 ms.
                    this.executeSyncAllProcess(scheduledTime, 300L);
                    while (!this.syncAllExecutionStatus) {
                        Thread.sleep(500L);
                    }
                    finalStatus = (SyncDeviceTemplateTask.syncAllErrorCode == 0) ? SyncDeviceTemplateUtil.getInstance().getSyncResponseMessage(this.syncAllExecutionStatus, scheduledTime) : null;
                    SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process going to exit");
                }
                finally {
                    this.setSyncAllState(Boolean.FALSE);
                    SyncDeviceTemplateTask.syncNowlock.unlock();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return finalStatus;
    }

    /**
     * Fetches at most ceil(500 / syncNowDtperReq) pages in mode 1. With syncNowDtperReq at 120,
     * 500 % 120 is 20, so there are 500 / 120 + 1 = 5 pages. The finally block shuts down the
     * executor, zeroes the counters and waits up to 10 s; completion is signalled only by
     * syncNowExecutionStatus.
     */
    private void executeSyncNowProcess(final long scheduledTime) {
        ExecutorService syncNowExecutor = null;
        final int totRecord = 500;
        final int iterationCount = (500 % SyncDeviceTemplateUtil.syncNowDtperReq != 0) ? (500 / SyncDeviceTemplateUtil.syncNowDtperReq + 1) : (500 / SyncDeviceTemplateUtil.syncNowDtperReq);
        try {
            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process scheduledTime :::: " + scheduledTime);
            syncNowExecutor = Executors.newSingleThreadExecutor();
            syncNowExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Map<Integer, Integer> statusUpdateMap = new HashMap<Integer, Integer>();
                    int i = 1;
                    // i advances only on status 1, the "more to fetch" result, with 100 ms between
                    // pages; any other status ends the run after its error code is mapped.
                    while (i <= iterationCount) {
                        final String url = SyncDeviceTemplateUtil.getInstance().getFormURL(SyncDeviceTemplateUtil.recordID, null, SyncDeviceTemplateUtil.syncNowDtperReq);
                        if (url == null) {
                            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process :: URL is NULL");
                            SyncDeviceTemplateTask.this.syncNowExecutionStatus = true;
                            break;
                        }
                        final int status = SyncDeviceTemplateUtil.getInstance().fetchAndUpdateDeviceTemplates(url.trim(), scheduledTime, 1);
                        if (status == 1) {
                            try {
                                Thread.sleep(100L);
                            }
                            catch (Exception ex) {}
                            ++i;
                        }
                        else {
                            final int errorcode = SyncDeviceTemplateTask.this.getSyncErrorCode(status);
                            if (errorcode != 0) {
                                SyncDeviceTemplateTask.syncNowErrorCode = errorcode;
                            }
                            SyncDeviceTemplateTask.this.syncNowExecutionStatus = true;
                            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process completed");
                            break;
                        }
                    }
                    // The map gets key 1 for new and key 2 for modified templates only when
                    // something changed. Otherwise an empty map is still stored, so
                    // dataFetchInfoMap gets an entry for scheduledTime either way.
                    if (SyncDeviceTemplateTask.this.newDtCount > 0 || SyncDeviceTemplateTask.this.modDtCount > 0) {
                        statusUpdateMap.put(1, SyncDeviceTemplateTask.this.newDtCount);
                        statusUpdateMap.put(2, SyncDeviceTemplateTask.this.modDtCount);
                    }
                    SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process Status :: scheduledTime :: " + scheduledTime + "  ;;  newDT ::" + SyncDeviceTemplateTask.this.newDtCount + " ;; MonDT :: " + SyncDeviceTemplateTask.this.modDtCount);
                    SyncDeviceTemplateUtil.dataFetchInfoMap.put(scheduledTime, statusUpdateMap);
                    // Set on every exit from the loop, including after all pages succeed, so the
                    // caller's poll always ends.
                    SyncDeviceTemplateTask.this.syncNowExecutionStatus = true;
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            syncNowExecutor.shutdown();
            this.newDtCount = 0;
            this.modDtCount = 0;
            try {
                syncNowExecutor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Has no page cap: it loops until the URL is null or a fetch returns a status other than 1,
     * pausing sleepTime between pages. It uses syncNowDtperReq as the page size and passes mode 2.
     * The finally block works the same as in executeSyncNowProcess.
     */
    private void executeSyncAllProcess(final long scheduledTime, final long sleepTime) {
        ExecutorService syncAllExecutor = null;
        try {
            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process scheduledTime :::: " + scheduledTime);
            syncAllExecutor = Executors.newSingleThreadExecutor();
            syncAllExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Map<Integer, Integer> statusUpdateMap = new HashMap<Integer, Integer>();
                    // The loop condition is the completion flag, so an earlier exit that already
                    // set it also stops further pages.
                    while (!SyncDeviceTemplateTask.this.syncAllExecutionStatus) {
                        final String url = SyncDeviceTemplateUtil.getInstance().getFormURL(SyncDeviceTemplateUtil.recordID, null, SyncDeviceTemplateUtil.syncNowDtperReq);
                        if (url == null) {
                            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process :::  URL is null ");
                            SyncDeviceTemplateTask.this.syncAllExecutionStatus = true;
                            break;
                        }
                        final int status = SyncDeviceTemplateUtil.getInstance().fetchAndUpdateDeviceTemplates(url.trim(), scheduledTime, 2);
                        if (status == 1) {
                            try {
                                Thread.sleep(sleepTime);
                            }
                            catch (Exception ex) {}
                        }
                        else {
                            final int errorcode = SyncDeviceTemplateTask.this.getSyncErrorCode(status);
                            if (errorcode != 0) {
                                SyncDeviceTemplateTask.syncAllErrorCode = errorcode;
                            }
                            SyncDeviceTemplateTask.this.syncAllExecutionStatus = true;
                            SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process completed");
                            break;
                        }
                    }
                    // Unlike sync now, the status line is logged only when some template was added
                    // or modified.
                    if (SyncDeviceTemplateTask.this.newDtCount > 0 || SyncDeviceTemplateTask.this.modDtCount > 0) {
                        statusUpdateMap.put(1, SyncDeviceTemplateTask.this.newDtCount);
                        statusUpdateMap.put(2, SyncDeviceTemplateTask.this.modDtCount);
                        SyncDeviceTemplateTask.dtSynclogger.log(Level.WARNING, "Sync Device Template process Status :: scheduledTime :: " + scheduledTime + "  ;;  newDT ::" + SyncDeviceTemplateTask.this.newDtCount + " ;; MonDT :: " + SyncDeviceTemplateTask.this.modDtCount);
                    }
                    SyncDeviceTemplateUtil.dataFetchInfoMap.put(scheduledTime, statusUpdateMap);
                    SyncDeviceTemplateTask.this.syncAllExecutionStatus = true;
                }
            });
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        finally {
            syncAllExecutor.shutdown();
            this.newDtCount = 0;
            this.modDtCount = 0;
            try {
                syncAllExecutor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    /**
     * Maps fetch statuses 2, 3, 4 and 5 to error codes 1 to 4, and any other status to 0. For
     * example, status 3 gives 2, which selects DT_ERRORCODE_INFO[2].
     */
    private int getSyncErrorCode(final int status) {
        if (status == 2) {
            return 1;
        }
        if (status == 3) {
            return 2;
        }
        if (status == 4) {
            return 3;
        }
        if (status == 5) {
            return 4;
        }
        return 0;
    }

    /**
     * An oprType of 1 reads the sync-now error code and 2 reads the sync-all code. A code of 0, or
     * any other oprType, gives the generic failed-status key.
     */
    public String getErrorResponseMsg(final int oprType) {
        if (oprType == 1) {
            return (SyncDeviceTemplateTask.syncNowErrorCode == 0) ? "webclient.topo.devicetemplate.SyncStatus.Failed" : SyncDeviceTemplateTask.DT_ERRORCODE_INFO[SyncDeviceTemplateTask.syncNowErrorCode];
        }
        if (oprType == 2) {
            return (SyncDeviceTemplateTask.syncAllErrorCode == 0) ? "webclient.topo.devicetemplate.SyncStatus.Failed" : SyncDeviceTemplateTask.DT_ERRORCODE_INFO[SyncDeviceTemplateTask.syncAllErrorCode];
        }
        return "webclient.topo.devicetemplate.SyncStatus.Failed";
    }

    /**
     * Raised once for each new template during a run; the worker copies this count into
     * dataFetchInfoMap under key 1.
     */
    public void incrementNewDtCounter() {
        ++this.newDtCount;
    }

    /**
     * Raised once for each modified template during a run; it is stored under key 2 next to the
     * new-template count.
     */
    public void incrementModDtCounter() {
        ++this.modDtCount;
    }
}
