/*
 * Keeps the ATDetails table of polls with adaptive thresholds in step with a device's polls, and
 * counts false alarms for each poll. A single lazily made instance serves both methods. Each
 * method takes a connection from the shared pool, prepares its statements and closes them through
 * OpManagerDBUtil in finally. Errors are logged and never thrown to the caller.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The polls that adaptive thresholds are learnt for (ATDetails).
 */
public class AdaptiveThresholdDBUtil {

    private static AdaptiveThresholdDBUtil atDBUtil = null;

    private AdaptiveThresholdDBUtil() {
    }

    public static synchronized AdaptiveThresholdDBUtil getInstance() {
        if (atDBUtil == null) {
            atDBUtil = new AdaptiveThresholdDBUtil();
        }
        return atDBUtil;
    }

    /** Adds the device's polls that are not in ATDetails yet. */
    public void addNewATPDsToATDetails(String moName) {
        PreparedStatement ps = null;
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            // ON CONFLICT (POLLID) DO NOTHING makes executeUpdate return 0 for a poll already
            // listed. For example, 10 polls with 7 already present give added = 3. One prepared
            // statement is reused for every poll.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO ATDetails (POLLID, MONAME) VALUES (?, ?) ON CONFLICT (POLLID) DO NOTHING");
            int added = 0;
            for (Object o : pollAPI.getPollsForAgent(moName)) {
                PolledData pd = (PolledData) o;
                ps.setLong(1, pd.getId());
                ps.setString(2, moName);
                added += ps.executeUpdate();
            }
            OpManagerLogger.printLog(4, "AdaptiveThresholdDBUtil: " + added + " polls of " + moName + " added to ATDetails");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AdaptiveThresholdDBUtil: cannot add the polls of " + moName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /**
     * Counts one more false alarm for the poll. isAtDisabled is "true" when adaptive thresholds are off
     * or not learnt for the poll; isUpdationSuccess tells whether the count was raised.
     */
    public Properties increaseFalseAlarmCountForPD(long pollId) {
        Properties result = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            ps = con.prepareStatement("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME = ?");
            ps.setString(1, AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED);
            rs = ps.executeQuery();
            // A missing SystemSettings row counts as disabled, and so does any value other than
            // "true" in any letter case.
            boolean enabled = rs.next() && "true".equalsIgnoreCase(rs.getString(1));
            // Closes the first statement before the variables are reused. Setting them to null
            // keeps the finally block from closing them a second time.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            rs = null;
            ps = null;
            int updated = 0;
            if (enabled) {
                ps = con.prepareStatement("UPDATE ATDetails SET FALSEALARMCOUNT = FALSEALARMCOUNT + 1 WHERE POLLID = ?");
                ps.setLong(1, pollId);
                updated = ps.executeUpdate();
            }
            // updated is 0 both when the setting is off and when the poll is not in ATDetails. For
            // example, with the setting on but the poll not listed, the result is isAtDisabled
            // "true" and isUpdationSuccess "false".
            result.setProperty("isAtDisabled", String.valueOf(updated == 0));
            result.setProperty("isUpdationSuccess", String.valueOf(updated > 0));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AdaptiveThresholdDBUtil: cannot count the false alarm of poll " + pollId, e);
            // On an exception only isUpdationSuccess is set, so callers find no isAtDisabled entry
            // in the result.
            result.setProperty("isUpdationSuccess", "false");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return result;
    }
}
