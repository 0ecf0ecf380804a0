/*
 * Removes each APIREPORTS row whose CREATION_TIME, in milliseconds, is before now minus the keep
 * period; failures are only logged.
 */
package com.calvodex.opmanager.api.reports;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.TimerTask;

/**
 * Deletes the API report results (APIREPORTS) older than thirty days; run every twelve hours by
 * APIReport.
 */
public class APIReportCleaner extends TimerTask {

    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; the long literal
     * keeps the product from overflowing int.
     */
    static final long KEEP_MILLIS = 30L * 24 * 60 * 60 * 1000;

    @Override
    public void run() {
        PreparedStatement ps = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("delete from APIREPORTS where CREATION_TIME < ?");
            ps.setLong(1, System.currentTimeMillis() - KEEP_MILLIS);
            int deleted = ps.executeUpdate();
            OpManagerLogger.printLog(3, "APIReportCleaner: deleted " + deleted + " old API report rows");
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "APIReportCleaner: cannot delete the old API report rows", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(3, "APIReportCleaner: cannot close the statement", e);
            }
        }
    }
}
