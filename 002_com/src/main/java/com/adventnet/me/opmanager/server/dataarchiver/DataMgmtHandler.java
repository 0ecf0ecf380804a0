package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

/**
 * Data retention of the collected statistics: how long the tables of each type keep their data.
 * Type 1 is the raw (detailed) data, 2 the hourly and 3 the daily summaries; each period is a
 * number of days from the server settings (RAW_, HOURLY_, DAILY_DATA_RETENTION_DAYS), 7, 30 and
 * 365 days when not set.
 */
public class DataMgmtHandler {

    private static DataMgmtHandler handler = null;
    private static final String[] RETENTION_PARAMS = {"RAW_DATA_RETENTION_DAYS", "HOURLY_DATA_RETENTION_DAYS", "DAILY_DATA_RETENTION_DAYS"};
    private static final int[] DEFAULT_RETENTION_DAYS = {7, 30, 365};

    private DataMgmtHandler() {
    }

    public static synchronized DataMgmtHandler getInstance() {
        if (handler == null) {
            handler = new DataMgmtHandler();
        }
        return handler;
    }

    /** The retention period (ms) of the table type; an unknown type has the raw data's period. */
    public long getCleanupInterval(int tableType) {
        int index = (tableType >= 1 && tableType <= 3) ? tableType - 1 : 0;
        int days = DEFAULT_RETENTION_DAYS[index];
        String value = NmsUtil.getParameter(RETENTION_PARAMS[index]);
        if (value != null) {
            try {
                days = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                OpManagerLogger.printLog(2, "DataMgmtHandler: " + RETENTION_PARAMS[index] + " is not a number: " + value);
            }
        }
        return days * 24L * 60 * 60 * 1000;
    }
}
