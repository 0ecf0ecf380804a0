/*
 * Turns a script object into a run on a cached CLI executor. execute copies the host's credential
 * properties, fills in dnsName and a default agentName, then looks up or opens the executor for
 * the dnsName-userName key and hands it the script. The executors and locks maps are read and
 * written only under the handler's monitor, while opening a session runs outside it.
 * removeExecutor drops a cached session, so the next run for that key opens a new one.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs scripts on remote hosts over their CLI (Telnet/SSH) credential. One executor (one CLI session)
 * is kept per host and user ("dnsName-userName"); its runs are serialised by the lock of that key.
 */
public class CLIScriptExecutionHandler {

    private static CLIScriptExecutionHandler handler = null;
    private final Map<String, CLIScriptExecutor> executors = new HashMap<String, CLIScriptExecutor>();
    private final Map<String, ReentrantLock> locks = new HashMap<String, ReentrantLock>();

    private CLIScriptExecutionHandler() {
    }

    public static synchronized CLIScriptExecutionHandler getInstance() {
        if (handler == null) {
            handler = new CLIScriptExecutionHandler();
        }
        return handler;
    }

    public ScriptResult execute(ScriptObject scriptObject) {
        HRDetails hrDet = scriptObject.getHRDetails();
        Properties hostProps = new Properties();
        hostProps.putAll(hrDet.getProperties());
        hostProps.setProperty("dnsName", scriptObject.getDNSName());
        if (hostProps.getProperty("agentName") == null) {
            hostProps.setProperty("agentName", scriptObject.getDNSName());
        }
        // The key joins DNS name and user, e.g. dnsName "host1" with userName "admin" gives
        // "host1-admin"; with no userName property the key becomes "host1-null".
        String key = scriptObject.getDNSName() + "-" + hostProps.getProperty("userName");
        CLIScriptExecutor executor;
        synchronized (this) {
            executor = executors.get(key);
        }
        if (executor == null) {
            executor = new CLIScriptExecutor();
            try {
                // initialize runs without holding the handler's monitor, so opening a slow session
                // does not hold up lookups for other hosts.
                executor.initialize(hostProps, false);
            } catch (ScriptExecutionException ex) {
                OpManagerLogger.printErr(1, scriptObject.logString() + "cannot open the CLI session", ex);
                ScriptResult result = new ScriptResult();
                result.setScriptID(scriptObject.getScriptID());
                result.setDataType(scriptObject.getDataType());
                // When the session cannot be opened, no executor is cached and the caller gets
                // exit code 4 with the monitor name before the error; the next call for this key
                // tries to open a session again.
                result.setExitCode(4);
                result.setMessage(scriptObject.getMonitorName() + ":" + ex.getMessage());
                result.setErrMessage(ex.getMessage());
                if (FailedPDUtil.isWatchDogEnabled()) {
                    result.setStopDataColl(true);
                }
                return result;
            }
            synchronized (this) {
                executors.put(key, executor);
            }
        }
        return executor.executeScript(scriptObject);
    }

    public synchronized ReentrantLock getLock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock == null) {
            // A fair lock, so runs waiting on one key get it in arrival order; each key's lock is
            // created once and stays in the map.
            lock = new ReentrantLock(true);
            locks.put(key, lock);
        }
        return lock;
    }

    public synchronized void removeExecutor(String key) {
        executors.remove(key);
    }
}
