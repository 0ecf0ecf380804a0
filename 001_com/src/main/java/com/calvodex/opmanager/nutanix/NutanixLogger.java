package com.calvodex.opmanager.nutanix;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * The log of the Nutanix monitoring: its messages go to the server log, marked as Nutanix's.
 */
public class NutanixLogger {

    public static void printErr(int logLevel, String message, Throwable exception) {
        OpManagerLogger.printErr(logLevel, "Nutanix: " + message, exception);
    }
}
