package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;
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

    /**
     * Each group's properties for the group cache: groupID (as text), groupName, displayName,
     * groupType and selectedMembers (the names of its member devices and interfaces).
     */
    public ArrayList getAllLogicalGroupsForCache() {
        ArrayList toRet = new ArrayList();
        java.util.Map<String, Properties> byID = new java.util.HashMap<String, Properties>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select GROUPID, GROUPNAME, DISPLAYNAME, GROUPTYPE from LOGICALGROUP order by GROUPID");
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties groupProp = new Properties();
                groupProp.put("groupID", rs.getString(1));
                groupProp.put("groupName", rs.getString(2));
                groupProp.put("displayName", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
                groupProp.put("groupType", rs.getString(4));
                toRet.add(groupProp);
                byID.put(rs.getString(1), groupProp);
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select m.GROUPID, mo.NAME from LOGICALGROUPTODEVICE m join ManagedObject mo on mo.MOID=m.MOID"
                    + " union all select m.GROUPID, mo.NAME from LOGICALGROUPTOINTERFACE m join ManagedObject mo on mo.MOID=m.MOID");
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties groupProp = byID.get(rs.getString(1));
                if (groupProp != null) {
                    ArrayList members = (ArrayList) groupProp.get("selectedMembers");
                    if (members == null) {
                        members = new ArrayList();
                        groupProp.put("selectedMembers", members);
                    }
                    members.add(rs.getString(2));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogicalGroupUtil: cannot read the groups", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /** The type (GROUPTYPE) of the logical group with this ID, or of this name; null when there is none. */
    public String getGroupType(String group) {
        if (group == null) {
            return null;
        }
        boolean isID = group.trim().matches("\\d+");
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select GROUPTYPE from LOGICALGROUP where " + (isID ? "GROUPID=?" : "GROUPNAME=?"))) {
            if (isID) {
                ps.setLong(1, Long.parseLong(group.trim()));
            } else {
                ps.setString(1, group);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "LogicalGroupUtil: cannot read the type of group " + group, e);
            return null;
        }
    }

    /** The discovery rule sets (rule engine) applied to the devices a discovery adds; empty when they cannot be read. */
    public List getRuleSets() {
        try {
            return com.calvodex.opmanager.server.re.rules.RuleAPI.getDiscoveryRuleSetsList();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "LogicalGroupUtil: cannot read the discovery rule sets", e);
            return new ArrayList();
        }
    }

    /**
     * The logical groups a widget shows (its selected groups, or all of the type), group ID (as
     * text) to its groupID, groupName, displayName, groupType and memberCount, in display name order.
     */
    public HashMap<String, Properties> getLogicalGroupsAvail(com.adventnet.me.opmanager.server.reports.ReportParams params, boolean isInterfaceGroup) {
        HashMap<String, Properties> toRet = new LinkedHashMap<String, Properties>();
        String members = isInterfaceGroup ? "LOGICALGROUPTOINTERFACE" : "LOGICALGROUPTODEVICE";
        List<Long> selected = getSelectedGroupIDs(params);
        String query = "select lg.GROUPID, lg.GROUPNAME, lg.DISPLAYNAME, lg.GROUPTYPE, (select count(*) from " + members + " m where m.GROUPID=lg.GROUPID) from LOGICALGROUP lg where "
                + (selected.isEmpty() ? "lg.GROUPTYPE=?" : "lg.GROUPID = ANY (?)") + " order by lg.DISPLAYNAME";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            if (selected.isEmpty()) {
                ps.setString(1, isInterfaceGroup ? "interface" : "device");
            } else {
                ps.setArray(1, ps.getConnection().createArrayOf("bigint", selected.toArray()));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties groupProp = new Properties();
                groupProp.setProperty("groupID", rs.getString(1));
                groupProp.setProperty("groupName", rs.getString(2));
                groupProp.setProperty("displayName", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
                groupProp.setProperty("groupType", String.valueOf(rs.getString(4)));
                groupProp.setProperty("memberCount", rs.getString(5));
                toRet.put(rs.getString(1), groupProp);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogicalGroupUtil: cannot read the widget's groups", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * The availability (percent up time) of each of the widget's device groups over the time
     * window: the mean of its member devices' up time, of those with availability recorded in the
     * window. Groups with no recorded member are left out.
     */
    public LinkedHashMap<String, Float> getAvailabilityForGroups(com.adventnet.me.opmanager.server.availability.TimeObject timeObj, com.adventnet.me.opmanager.server.reports.ReportParams params) {
        LinkedHashMap<String, Float> toRet = new LinkedHashMap<String, Float>();
        for (String groupID : getLogicalGroupsAvail(params, false).keySet()) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID from LOGICALGROUPTODEVICE where GROUPID=?");
                ps.setLong(1, Long.parseLong(groupID));
                rs = ps.executeQuery();
                double sum = 0;
                int recorded = 0;
                while (rs.next()) {
                    Properties avail = com.adventnet.me.opmanager.server.availability.AvailRepGenerator.getInstance().getAvailData(rs.getLong(1), timeObj);
                    if (!avail.isEmpty()) {
                        sum += Double.parseDouble(avail.getProperty("Up time", "0"));
                        recorded++;
                    }
                }
                if (recorded > 0) {
                    toRet.put(groupID, (float) (Math.round(sum * 100 / recorded) / 100d));
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "LogicalGroupUtil: cannot read the availability of group " + groupID, e);
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        return toRet;
    }

    /**
     * The logical groups as ManagedObject rows (MOID the group ID, NAME, DISPLAYNAME): the group of
     * this name, or every group when the name is empty (all types, or device groups only).
     */
    public com.adventnet.persistence.DataObject getGroupDO(String groupName, boolean allTypes) {
        com.adventnet.persistence.DataObject toRet = new com.adventnet.persistence.WritableDataObject();
        boolean byName = groupName != null && !groupName.equals("");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select GROUPID, GROUPNAME, DISPLAYNAME from LOGICALGROUP"
                    + (byName ? " where GROUPNAME=?" : allTypes ? "" : " where GROUPTYPE='device'") + " order by DISPLAYNAME");
            if (byName) {
                ps.setString(1, groupName);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ManagedObject");
                row.set("MOID", rs.getLong(1));
                row.set("NAME", rs.getString(2));
                row.set("DISPLAYNAME", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
                toRet.addRow(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogicalGroupUtil: cannot read the groups", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    private List<Long> getSelectedGroupIDs(com.adventnet.me.opmanager.server.reports.ReportParams params) {
        List<Long> toRet = new ArrayList<Long>();
        if (params != null && params.selectedGroupIds != null) {
            for (String id : params.selectedGroupIds.split(",")) {
                if (id.trim().matches("\\d+")) {
                    toRet.add(Long.valueOf(id.trim()));
                }
            }
        }
        return toRet;
    }

    /** The ID of the logical group with this ID (as text) or name; -1 when there is none. */
    public long getGroupId(String group) {
        boolean isID = group.trim().matches("\\d+");
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select GROUPID from LOGICALGROUP where " + (isID ? "GROUPID=?" : "GROUPNAME=?"))) {
            if (isID) {
                ps.setLong(1, Long.parseLong(group.trim()));
            } else {
                ps.setString(1, group);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "LogicalGroupUtil: cannot read the group " + group, e);
            return -1;
        }
    }

    /** The display name of the logical group (its name when it has none), or null. */
    public String getDisplayName(long groupID) {
        return OpManagerDBUtil.getInstance().executeQuery("select coalesce(DISPLAYNAME, GROUPNAME) from LOGICALGROUP where GROUPID=" + groupID);
    }

    /** All logical groups: group ID (as text) to display name, in display name order. */
    public HashMap getMoidGroupNames() {
        HashMap toRet = new LinkedHashMap();
        for (String type : new String[]{"device", "interface", "group"}) {
            for (String[] group : getGroups(type)) {
                toRet.put(group[0], group[1]);
            }
        }
        return toRet;
    }

    /** The device groups a report of the group covers, IDs comma separated: the group, or the device groups a group of groups holds. */
    public String getLogicalGroupChildGroups(long groupID) {
        return getChildGroups(groupID, "device");
    }

    /** The interface groups a report of the group covers, IDs comma separated: the group, or the interface groups a group of groups holds. */
    public String getInterfaceLogicalGroupChildGroups(long groupID) {
        return getChildGroups(groupID, "interface");
    }

    private String getChildGroups(long groupID, String childType) {
        if (!"group".equals(getGroupType(String.valueOf(groupID)))) {
            return String.valueOf(groupID);
        }
        StringBuilder ids = new StringBuilder();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select g.GROUPID from LOGICALGROUPTOGROUP m join LOGICALGROUP g on g.GROUPID=m.CHILDGROUPID where m.GROUPID=? and g.GROUPTYPE=?")) {
            ps.setLong(1, groupID);
            ps.setString(2, childType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.append(ids.length() > 0 ? "," : "").append(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "LogicalGroupUtil: cannot read the groups of group " + groupID, e);
        }
        return ids.length() > 0 ? ids.toString() : String.valueOf(groupID);
    }

    /** The type (GROUPTYPE) of the logical group with this ID; null when there is none. */
    public String getGroupType(long groupID) {
        return getGroupType(String.valueOf(groupID));
    }
}
