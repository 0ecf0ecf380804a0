/*
 * Reads a user's Twitter ids from ContactDetails through one shared instance, which the first
 * getInstance call creates. Any failure is logged and answered with an empty string.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Twitter ids of the users (ContactDetails), for direct message notifications.
 */
public class OpManagerTwitterUtil
{
    private static OpManagerTwitterUtil twitterUtil = null;

    public static synchronized OpManagerTwitterUtil getInstance()
    {
        if (twitterUtil == null) {
            twitterUtil = new OpManagerTwitterUtil();
        }
        return twitterUtil;
    }

    /** The user's twitter ids, comma separated; empty when the user has none. */
    public String getTwitterIdsForUserName(long userId)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT TWITTERID FROM ContactDetails WHERE USERID = ?")) {
            ps.setLong(1, userId);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read, and a null TWITTERID counts as none, so callers
            // get "" rather than null.
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the twitter ids of user " + userId + " : " + e);
        }
        // Reached when no row matches, the value is null or an exception was caught.
        return "";
    }
}
