package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;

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
}
