package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Probe side of the user scope sync: business views reach the probe through the Central data sync
 * with their Central IDs, so a user's Central business views are the ones among those IDs that the
 * probe holds.
 */
public class UserScopeSyncUtil {

    private static UserScopeSyncUtil userScopeSyncUtil = null;

    private UserScopeSyncUtil() {
    }

    public static synchronized UserScopeSyncUtil getInstance() {
        if (userScopeSyncUtil == null) {
            userScopeSyncUtil = new UserScopeSyncUtil();
        }
        return userScopeSyncUtil;
    }

    /**
     * Returns the IDs of the given Central business views that exist in this probe; views the
     * probe has not received yet are left out.
     */
    public List<Long> getCentralBVsInProbe(List<Long> centralBvIds) {
        List<Long> probeBvIds = new ArrayList<Long>();
        if (centralBvIds == null || centralBvIds.isEmpty()) {
            return probeBvIds;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = NmsUtil.relapi.getConnection().prepareStatement("select ID from BusinessViewDetails where ID = ?");
            for (Long bvId : centralBvIds) {
                stmt.setLong(1, bvId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    probeBvIds.add(rs.getLong(1));
                }
                rs.close();
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to find the Central business views in Probe", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return probeBvIds;
    }
}
