package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;

/**
 * Adaptive threshold settings and the upkeep of the learnt data.
 */
public class AdaptiveThresholdUtil {

    /** The SystemSettings entry that turns adaptive thresholds on ("true") or off. */
    public static final String is_ADAPTIVETHRESHOLDS_ENABLED = "IS_ADAPTIVETHRESHOLDS_ENABLED";

    private static AdaptiveThresholdUtil atUtil = null;

    private AdaptiveThresholdUtil() {
    }

    public static synchronized AdaptiveThresholdUtil getInstance() {
        if (atUtil == null) {
            atUtil = new AdaptiveThresholdUtil();
        }
        return atUtil;
    }

    /** Drops the learnt data of the polls of a removed device. */
    public void clearATDataForRemovedPDs(String moName) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM ATDetails WHERE MONAME = ?");
            ps.setString(1, moName);
            int removed = ps.executeUpdate();
            OpManagerLogger.printLog(4, "AdaptiveThresholdUtil: " + removed + " polls of " + moName + " removed from ATDetails");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AdaptiveThresholdUtil: cannot clear the polls of " + moName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
