package com.calvodex.opmanager.vservers.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * <p> This class is to provide the user specified and its respective logger. </p>
 * @see com.adventnet.management.log.LogMgr
 *
 */
public class HyperVLogger {

    /**
     * Logger for general information for System.out.
     */
    public static LogUser hyperVOutLogger = null;

    /**
     * Logger for error information for System.err.
     *
     * @see com.adventnet.management.log.LogMgr
     */
    public static LogUser hyperVErrLogger = null;

    static {

        // Evaluating logger for System.out
        hyperVOutLogger = LogMgr.getLogUser("HYPERVOUT");
        // Without a configured HYPERVOUT logger a default one is used, so printLog never meets a
        // null logger.
        if(hyperVOutLogger == null) {
            hyperVOutLogger = new DefaultLogUser(null, 3, null);
        }

        // Evaluating error logger for System.err
        hyperVErrLogger = LogMgr.getLogUser("HYPERVERR");
        // Same fallback for HYPERVERR so printErr always has a logger.
        if(hyperVErrLogger == null) {
            hyperVErrLogger = new DefaultLogUser(null, 3, null);
        }

    }



    /**
     * This method will print the specified message on logging level configured.
     *
     * @param logLevel Log level of the message to be printed
     * @param message Message Object to be printed
     *
     */
    public static void printLog (int logLevel, Object message) {
        // A null message throws NullPointerException.
        hyperVOutLogger.log(message.toString(), logLevel);
    }


    /**
     * This method will print the specified error message and exception.
     *
     * @param logLevel Log level of the message to be printed
     * @param message Message Object to be printed
     * @param exception Exception object to be printed
     *
     */
    public static void printErr (int logLevel, Object message, Throwable exception) {
        hyperVErrLogger.log(message.toString(), logLevel);
        // A null exception logs only the message.
        if(exception != null) {
            hyperVErrLogger.logException(exception, logLevel);
        }
    }

}
