/*
 * A static logging front for the watchdog: every method writes to the LogUser named "FailedPDOut",
 * falling back to a DefaultLogUser when the log manager has none by that name. printErr logs the
 * message and then, if there is one, the stack trace at the same level.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * The failed data collection watchdog's log ("FailedPDOut"); the additional lines only when
 * FailedPDConstants.isAdditionalLog is on.
 */
public class FailedPDLogger {

    private static LogUser out = LogMgr.getLogUser("FailedPDOut");

    static {
        // Runs once when the class loads, so out is set before any of the methods below are
        // called.
        if (out == null) {
            out = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int level, Object message) {
        out.log(String.valueOf(message), level);
    }

    public static void printAdditionalLog(int level, Object message) {
        // The flag is checked on every call and is read once from a system property when
        // FailedPDConstants loads.
        if (FailedPDConstants.isAdditionalLog) {
            out.log(String.valueOf(message), level);
        }
    }

    public static void printErr(int level, Object message, Throwable exception) {
        out.log(String.valueOf(message), level);
        // With a null exception, only the message is logged.
        if (exception != null) {
            out.logException(exception, level);
        }
    }
}
