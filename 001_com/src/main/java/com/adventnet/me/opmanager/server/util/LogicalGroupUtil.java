package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Logical groups (LOGICALGROUP: GROUPID, GROUPNAME, DISPLAYNAME, GROUPTYPE "device" or
 * "interface"), listed by type in display name order.
 */
public class LogicalGroupUtil {

    private static LogicalGroupUtil groupUtil = null;

    private LogicalGroupUtil() {
    }

    public static synchronized LogicalGroupUtil getInstance() {
        if (groupUtil == null) {
            groupUtil = new LogicalGroupUtil();
        }
        return groupUtil;
    }

    private List<String[]> getGroups(String groupType) {
        List<String[]> toRet = new ArrayList<String[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select GROUPID, DISPLAYNAME from LOGICALGROUP where GROUPTYPE=? order by DISPLAYNAME");
            ps.setString(1, groupType);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogicalGroupUtil: cannot read the " + groupType + " groups", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /** The IDs (as text) of the groups of the type. */
    public List getGroupIDList(String groupType) {
        List toRet = new ArrayList();
        for (String[] group : getGroups(groupType)) {
            toRet.add(group[0]);
        }
        return toRet;
    }

    /** The display names of the groups of the type, in the order of getGroupIDList. */
    public ArrayList getDisplayNamebasedTypeList(String groupType) {
        ArrayList toRet = new ArrayList();
        for (String[] group : getGroups(groupType)) {
            toRet.add(group[1]);
        }
        return toRet;
    }

    /** The groups of the type a widget can be limited to: group ID (as text) to display name. */
    public HashMap getMoidGroupNamesForWidget(String groupType, String widgetName) {
        HashMap toRet = new LinkedHashMap();
        for (String[] group : getGroups(groupType)) {
            toRet.put(group[0], group[1]);
        }
        return toRet;
    }

    /** The name of the logical group, or null. */
    public String getMoName(long groupID) {
        return OpManagerDBUtil.getInstance().executeQuery("select GROUPNAME from LOGICALGROUP where GROUPID=" + groupID);
    }
}
