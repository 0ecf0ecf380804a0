package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Users limited to groups (logical groups, LOGICALGROUP, of devices or interfaces): the groups each
 * user login is given (LogicalGroupToUser).
 */
public class GroupUserUtil {

	private static GroupUserUtil groupUserUtil = null;

	public static synchronized GroupUserUtil getInstance() {
		if (groupUserUtil == null) {
			groupUserUtil = new GroupUserUtil();
		}
		return groupUserUtil;
	}

	/**
	 * Whether every group named (comma separated) is a group of that type; their names to their IDs
	 * are put in groups.
	 */
	public boolean isGroupExists(String groupNames, String groupType, Map groups) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT GROUPID FROM LOGICALGROUP WHERE GROUPNAME = ? AND GROUPTYPE = ?")) {
			for (String name : groupNames.split(",")) {
				ps.setString(1, name.trim());
				ps.setString(2, groupType);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						return false;
					}
					groups.put(name.trim(), rs.getLong(1));
				}
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "GroupUserUtil:: isGroupExists " + groupNames, ex);
			return false;
		}
	}

	/** Gives the groups named (IDs in groups) to the user's login. */
	public void associateGroupsToUser(String groupNames, Map groups, String userName, String domainName) throws Exception {
		Long loginId = null;
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT LOGIN_ID FROM AaaLogin WHERE NAME = ? AND (DOMAINNAME = ? OR (? IS NULL AND (DOMAINNAME IS NULL OR DOMAINNAME = '-')))")) {
			ps.setString(1, userName);
			ps.setString(2, domainName);
			ps.setString(3, domainName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					loginId = rs.getLong(1);
				}
			}
		}
		if (loginId != null) {
			associateGroupsToUser(new ArrayList<Long>(), groupNames, groups, loginId);
		}
	}

	/** Gives the groups named (IDs in groups) to the login; previous: the groups it had (already taken away). */
	public void associateGroupsToUser(List<Long> previous, String groupNames, Map groups, Long loginId) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO LogicalGroupToUser (LOGINID, GROUPID) VALUES (?, ?) ON CONFLICT DO NOTHING")) {
			for (String name : groupNames.split(",")) {
				Object groupId = groups.get(name.trim());
				if (groupId == null) {
					continue;
				}
				ps.setLong(1, loginId);
				ps.setLong(2, Long.parseLong(groupId.toString()));
				ps.executeUpdate();
			}
		}
	}

	/** Whether the user of this request is limited to interface groups (intfGroupRestricted). */
	public boolean isIntfGroupUser() {
		return com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission("intfGroupRestricted");
	}

	/** The login ID of this request's user when limited to interface groups; null for any other user. */
	public Long getIntfGroupUserLoginID() {
		Object props = APIThreadLocal.get();
		if (!isIntfGroupUser() || !(props instanceof java.util.Properties) || ((java.util.Properties) props).getProperty("LOGIN_ID") == null) {
			return null;
		}
		return Long.valueOf(((java.util.Properties) props).getProperty("LOGIN_ID"));
	}

	/** Takes the login's groups away (all of them when all, else those of interfaces); their IDs. */
	public List<Long> removeGroupsFromUser(Long loginId, boolean all) throws Exception {
		List<Long> removed = new ArrayList<Long>();
		String filter = all ? "" : " AND GROUPID IN (SELECT GROUPID FROM LOGICALGROUP WHERE GROUPTYPE = 'interface')";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM LogicalGroupToUser WHERE LOGINID = ?" + filter + " RETURNING GROUPID")) {
			ps.setLong(1, loginId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					removed.add(rs.getLong(1));
				}
			}
		}
		return removed;
	}
}
