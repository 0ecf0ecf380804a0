/*
 * Holds one shared, file-backed logger for the smart update. getLogger builds it on first use,
 * closeLogger releases its files, and createNewLogger closes it, deletes the old smartupdate
 * files, then builds it again. All three methods lock the class, so files are never deleted while
 * a handler has them open.
 */
package com.me.opmanager.itomee.fw.sum;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The log of the smart update process (logs/smartupdate/smartupdate*.txt).
 */
public class SmartUpdateLogger {

    private static final String LOGGER_NAME = "opmanager.ee.smartupdate";
    private static Logger logger = null;

    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(LOGGER_NAME);
            // Records go only to the smart-update files, not to the parent handlers such as the
            // console.
            logger.setUseParentHandlers(false);
            try {
                // FileHandler cannot create its files in a missing folder.
                new File(SUMConstants.SMT_UPD_LOGS_DIR).mkdirs();
                // Rotates across at most 5 files of about 5,000,000 bytes each, with %g as
                // generation 0 to 4; append true keeps earlier content.
                FileHandler handler = new FileHandler(SUMConstants.SMT_UPD_LOGS_DIR + File.separator + "smartupdate%g.txt", 5000000, 5, true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
            } catch (Exception e) {
                // The logger is still kept, without a file handler, and is not rebuilt later
                // because it is no longer null.
                e.printStackTrace();
            }
        }
        return logger;
    }

    public static synchronized void closeLogger() {
        if (logger != null) {
            for (Handler handler : logger.getHandlers()) {
                // Closing before removing releases the files so createNewLogger can delete them.
                handler.close();
                logger.removeHandler(handler);
            }
            // Reset so the next getLogger builds a new handler.
            logger = null;
        }
    }

    /**
     * Drops the logs of earlier updates and starts a fresh log.
     */
    public static synchronized void createNewLogger() {
        closeLogger();
        File[] oldLogs = new File(SUMConstants.SMT_UPD_LOGS_DIR).listFiles();
        if (oldLogs != null) {
            for (File oldLog : oldLogs) {
                if (oldLog.getName().startsWith("smartupdate")) {
                    oldLog.delete();
                }
            }
        }
        getLogger();
    }
}
