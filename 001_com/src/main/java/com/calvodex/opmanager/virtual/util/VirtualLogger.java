/*
 * Looks up four named log users once, when the class loads, and routes messages through them:
 * printLog and printErr write to VMOUT and VMERR, the Hyper-V methods to HYPERVOUT and HYPERVERR.
 * Error methods log the message and then the exception, when one is given.
 */
package com.calvodex.opmanager.virtual.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Loggers of the virtualization module: VMware/Xen messages go to VMOUT/VMERR and
 * Hyper-V messages to HYPERVOUT/HYPERVERR.
 */
public class VirtualLogger {

    public static LogUser vmOutLogger = null;
    public static LogUser vmErrLogger = null;
    public static LogUser hyperVOutLogger = null;
    public static LogUser hyperVErrLogger = null;

    static {
        vmOutLogger = getLogUser("VMOUT");
        vmErrLogger = getLogUser("VMERR");
        hyperVOutLogger = getLogUser("HYPERVOUT");
        hyperVErrLogger = getLogUser("HYPERVERR");
    }

    /**
     * Falls back to a DefaultLogUser when LogMgr has none under that name, so the static fields
     * are never null and the log calls below need no null checks.
     */
    private static LogUser getLogUser(String name) {
        LogUser user = LogMgr.getLogUser(name);
        if (user == null) {
            user = new DefaultLogUser(null, 3, null);
        }
        return user;
    }

    public static void printLog(int logLevel, Object message) {
        vmOutLogger.log(String.valueOf(message), logLevel);
    }

    public static void printErr(int logLevel, Object message, Throwable exception) {
        vmErrLogger.log(String.valueOf(message), logLevel);
        if (exception != null) {
            vmErrLogger.logException(exception, logLevel);
        }
    }

    public static void logHyperVOut(int logLevel, Object message) {
        hyperVOutLogger.log(String.valueOf(message), logLevel);
    }

    public static void logHyperVError(int logLevel, Object message) {
        // Passes a null exception, so only the message is written.
        logHyperVError(logLevel, message, null);
    }

    public static void logHyperVError(int logLevel, Object message, Throwable exception) {
        hyperVErrLogger.log(String.valueOf(message), logLevel);
        if (exception != null) {
            hyperVErrLogger.logException(exception, logLevel);
        }
    }
}
