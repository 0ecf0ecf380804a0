package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;

/**
 * Roles and permissions of the users. A role is an AaaRole row with an ITOMRole row (CREATEDBY
 * "System" for the roles the product ships, the creator's name for custom roles); a permission is an
 * AaaRole row without one. The permissions of a role are its AaaImpliedRole rows; a user holds the
 * roles of AaaAuthorizedRole for the account of the login. A restriction permission (bvRestricted,
 * ncmRestricted, ...) narrows the user to the permissions implied by the restriction itself.
 *
 * Result codes of createNewRole, updateExistingRole and deleteRole: 1 done, 2 failed, 3 role in use,
 * 4 role shipped with the product, 5 the user's own role, 6 no permissions, 7 unknown permission.
 */
public class ITOMAAAUtil
{
	public static final Set<String> RESTRICTION_PERMISSIONS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("bvRestricted", "ncmRestricted", "intfGroupRestricted", "opuRestricted")));	//No I18N

	private static final String SUPER_ADMIN_ROLE = "superadmin";	//No I18N
	private static final String SYSTEM = "System";	//No I18N

	private static Connection getConnection() throws Exception
	{
		return RelationalAPI.getInstance().getConnection();
	}

	private static List<Object> queryColumn(String sql, Object... args) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		Connection con = getConnection();
		try
		{
			PreparedStatement ps = con.prepareStatement(sql);
			for(int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				values.add(rs.getObject(1));
			}
			rs.close();
			ps.close();
		}
		finally
		{
			con.close();
		}
		return values;
	}

	private static List<String> queryNames(String sql, Object... args) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for(Object value : queryColumn(sql, args))
		{
			names.add(String.valueOf(value));
		}
		return names;
	}

	private static Long toLong(Object value)
	{
		return value == null ? null : ((Number) value).longValue();
	}

	/** The permissions of the user whose API request runs on this thread. */
	private static Collection<String> getCurrentUserPermissions() throws Exception
	{
		Object threadProps = APIThreadLocal.get();
		if(!(threadProps instanceof Properties))
		{
			return Collections.emptySet();
		}
		Properties props = (Properties) threadProps;
		Object permissions = props.get("PERMISSIONS");
		if(permissions instanceof Collection && !((Collection) permissions).isEmpty())
		{
			return (Collection<String>) permissions;
		}
		String userId = props.getProperty("USERID");
		return userId == null ? Collections.<String>emptySet() : getPermissionsForUser(Long.parseLong(userId));
	}

	public static boolean checkUserPermission(String permission)
	{
		try
		{
			return getCurrentUserPermissions().contains(permission);
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot check the permission " + permission, e);	//No I18N
			return false;
		}
	}

	public static boolean checkUserPermission(long userId, String permission)
	{
		try
		{
			return getPermissionsForUser(userId).contains(permission);
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot check the permission " + permission + " of the user " + userId, e);	//No I18N
			return false;
		}
	}

	public static boolean checkUserHasAnyPermission(Collection<String> permissions)
	{
		try
		{
			return permissions != null && !Collections.disjoint(getCurrentUserPermissions(), permissions);
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot check the permissions " + permissions, e);	//No I18N
			return false;
		}
	}

	public static List<String> getRolesForUser(long userId) throws Exception
	{
		return queryNames("SELECT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID=a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID=ar.ROLE_ID WHERE l.USER_ID=?", userId);	//No I18N
	}

	public static Set<String> getPermissionsForUser(long userId) throws com.adventnet.persistence.DataAccessException
	{
		try
		{
			return getAllPermissionsForRoles(getRolesForUser(userId));
		}
		catch(Exception e)
		{
			throw new com.adventnet.persistence.DataAccessException(e);
		}
	}

	/**
	 * The permissions the roles imply, with the roles' own names (a restriction or a permission
	 * given straight to a user counts as held).
	 */
	public static Set<String> getAllPermissionsForRoles(Collection<String> roles)
	{
		Set<String> permissions = new HashSet<String>();
		if(roles == null || roles.isEmpty())
		{
			return permissions;
		}
		try
		{
			for(String role : roles)
			{
				permissions.add(role);
				permissions.addAll(queryNames("SELECT p.NAME FROM AaaRole r JOIN AaaImpliedRole i ON i.ROLE_ID=r.ROLE_ID JOIN AaaRole p ON p.ROLE_ID=i.IMPLIEDROLE_ID WHERE r.NAME=?", role));	//No I18N
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot read the permissions of the roles " + roles, e);	//No I18N
		}
		return permissions;
	}

	/**
	 * As getAllPermissionsForRoles; when not all core modules are on, the permissions named after a
	 * module the user has switched off (userModuleMap false) are left out.
	 */
	public static Set<String> getAllPermissionsForRoles(Collection<String> roles, boolean allCoreModulesEnabled, Map<String, Boolean> userModuleMap)
	{
		Set<String> permissions = getAllPermissionsForRoles(roles);
		if(!allCoreModulesEnabled && userModuleMap != null)
		{
			for(Map.Entry<String, Boolean> module : userModuleMap.entrySet())
			{
				if(Boolean.FALSE.equals(module.getValue()))
				{
					permissions.remove(module.getKey());
				}
			}
		}
		return permissions;
	}

	/** For each restriction the user holds, the permissions that stay open under it. */
	public static Map<String, Set<String>> getRestrictedPermissions(Long userId)
	{
		Map<String, Set<String>> restricted = new HashMap<String, Set<String>>();
		if(userId == null)
		{
			return restricted;
		}
		List<String> roles;
		try
		{
			roles = getRolesForUser(userId);
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot read the roles of the user " + userId, e);	//No I18N
			return restricted;
		}
		for(String role : roles)
		{
			if(RESTRICTION_PERMISSIONS.contains(role))
			{
				Set<String> allowed = getAllPermissionsForRoles(Collections.singleton(role));
				allowed.remove(role);
				restricted.put(role, allowed);
			}
		}
		return restricted;
	}

	public static String getRoleName(Long roleId) throws Exception
	{
		List<String> names = queryNames("SELECT NAME FROM AaaRole WHERE ROLE_ID=?", roleId);	//No I18N
		return names.isEmpty() ? null : names.get(0);
	}

	public static Long getRoleId(String roleName) throws Exception
	{
		List<Object> ids = queryColumn("SELECT ROLE_ID FROM AaaRole WHERE NAME=?", roleName);	//No I18N
		return ids.isEmpty() ? null : toLong(ids.get(0));
	}

	/** Names of the roles a user can be given (the shipped and the custom roles). */
	public static List<String> getRoleNamesList() throws com.adventnet.persistence.DataAccessException
	{
		try
		{
			return queryNames("SELECT r.NAME FROM AaaRole r JOIN ITOMRole i ON i.ROLE_ID=r.ROLE_ID ORDER BY r.ROLE_ID");	//No I18N
		}
		catch(Exception e)
		{
			throw new com.adventnet.persistence.DataAccessException("Cannot read the roles", e);
		}
	}

	public static boolean checkRoleExists(String roleName) throws Exception
	{
		return !queryColumn("SELECT r.ROLE_ID FROM AaaRole r JOIN ITOMRole i ON i.ROLE_ID=r.ROLE_ID WHERE r.NAME=?", roleName).isEmpty();	//No I18N
	}

	public static boolean isCustomRole(String roleName)
	{
		try
		{
			return !queryColumn("SELECT r.ROLE_ID FROM AaaRole r JOIN ITOMRole i ON i.ROLE_ID=r.ROLE_ID WHERE r.NAME=? AND i.CREATEDBY<>?", roleName, SYSTEM).isEmpty();	//No I18N
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "ITOMAAAUtil: cannot read the role " + roleName, e);	//No I18N
			return false;
		}
	}

	/** Ids of the roles and permissions with these names. */
	public static Set<Long> getPermissionAndRoleIds(Collection<String> names) throws Exception
	{
		Set<Long> ids = new HashSet<Long>();
		if(names == null)
		{
			return ids;
		}
		for(String name : names)
		{
			for(Object id : queryColumn("SELECT ROLE_ID FROM AaaRole WHERE NAME=?", name))	//No I18N
			{
				ids.add(toLong(id));
			}
		}
		return ids;
	}

	public static List<String> getAllPermissions() throws Exception
	{
		return queryNames("SELECT r.NAME FROM AaaRole r WHERE NOT EXISTS (SELECT 1 FROM ITOMRole i WHERE i.ROLE_ID=r.ROLE_ID) AND r.NAME<>? ORDER BY r.NAME", SUPER_ADMIN_ROLE);	//No I18N
	}

	public static List<Map<String, Object>> getAllRoles() throws Exception
	{
		List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>();
		for(Object id : queryColumn("SELECT r.ROLE_ID FROM AaaRole r JOIN ITOMRole i ON i.ROLE_ID=r.ROLE_ID ORDER BY r.ROLE_ID"))	//No I18N
		{
			roles.add(getRoleDefinition(toLong(id)));
		}
		return roles;
	}

	public static Map<String, Object> getRoleDefinition(Long roleId) throws Exception
	{
		Map<String, Object> role = new LinkedHashMap<String, Object>();
		Connection con = getConnection();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT r.NAME, r.DESCRIPTION, i.CREATEDBY, i.EDITABLE FROM AaaRole r LEFT JOIN ITOMRole i ON i.ROLE_ID=r.ROLE_ID WHERE r.ROLE_ID=?");	//No I18N
			ps.setLong(1, roleId);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				role.put("roleId", roleId);
				role.put("roleName", rs.getString(1));
				role.put("description", rs.getString(2));
				role.put("createdBy", rs.getString(3));
				role.put("isCustomRole", rs.getString(3) != null && !SYSTEM.equals(rs.getString(3)));
				role.put("editable", rs.getBoolean(4));
			}
			rs.close();
			ps.close();
		}
		finally
		{
			con.close();
		}
		if(!role.isEmpty())
		{
			role.put("permissions", queryNames("SELECT p.NAME FROM AaaImpliedRole i JOIN AaaRole p ON p.ROLE_ID=i.IMPLIEDROLE_ID WHERE i.ROLE_ID=? ORDER BY p.NAME", roleId));	//No I18N
			role.put("userCount", getUserIdsForRole(roleId).size());
		}
		return role;
	}

	public static List<Long> getUserIdsForRole(Long roleId) throws Exception
	{
		List<Long> userIds = new ArrayList<Long>();
		for(Object id : queryColumn("SELECT DISTINCT l.USER_ID FROM AaaAuthorizedRole ar JOIN AaaAccount a ON a.ACCOUNT_ID=ar.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID=a.LOGIN_ID WHERE ar.ROLE_ID=?", roleId))	//No I18N
		{
			userIds.add(toLong(id));
		}
		return userIds;
	}

	public static List<String> getUsersInRole(Long roleId) throws Exception
	{
		return queryNames("SELECT DISTINCT l.NAME FROM AaaAuthorizedRole ar JOIN AaaAccount a ON a.ACCOUNT_ID=ar.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID=a.LOGIN_ID WHERE ar.ROLE_ID=? ORDER BY l.NAME", roleId);	//No I18N
	}

	public static Long getSuperAdminUserId() throws com.adventnet.persistence.DataAccessException
	{
		try
		{
			List<Object> ids = queryColumn("SELECT l.USER_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID=a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID=ar.ROLE_ID WHERE r.NAME=? ORDER BY l.USER_ID", SUPER_ADMIN_ROLE);	//No I18N
			return ids.isEmpty() ? null : toLong(ids.get(0));
		}
		catch(Exception e)
		{
			throw new com.adventnet.persistence.DataAccessException(e);
		}
	}

	public static String getSuperAdminUserName() throws Exception
	{
		List<String> names = queryNames("SELECT l.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID=a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID=ar.ROLE_ID WHERE r.NAME=? ORDER BY l.USER_ID", SUPER_ADMIN_ROLE);	//No I18N
		return names.isEmpty() ? null : names.get(0);
	}

	/** The role a Central's MSP role stands for on a probe. */
	public static String getMSPProbeRoles(String roleName)
	{
		if("MSPAdmin".equals(roleName) || "CustomerAdmin".equals(roleName))	//No I18N
		{
			return "Administrator";	//No I18N
		}
		if("MSPOperator".equals(roleName) || "CustomerOperator".equals(roleName))	//No I18N
		{
			return "Operator";	//No I18N
		}
		return roleName;
	}

	/** Puts the ids of the permissions in ids; answers 6 when none is given, 7 when one is unknown, else 0. */
	private static int getPermissionIds(JSONArray permissions, List<Long> ids) throws Exception
	{
		if(permissions == null || permissions.length() == 0)
		{
			return 6;
		}
		List<String> known = getAllPermissions();
		for(int i = 0; i < permissions.length(); i++)
		{
			String name = permissions.getString(i);
			if(!known.contains(name))
			{
				return 7;
			}
			ids.add(getRoleId(name));
		}
		return 0;
	}

	private interface RoleChange
	{
		/** Writes the change on the transaction's connection; 1 commits it, another code rolls it back. */
		int write(Connection con) throws Exception;
	}

	/** Runs the change in one transaction; a change that fails is rolled back and logged with the message (2). */
	private static int writeRole(String failure, RoleChange change) throws Exception
	{
		Connection con = getConnection();
		try
		{
			con.setAutoCommit(false);
			int result = change.write(con);
			if(result == 1)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
			return result;
		}
		catch(Exception e)
		{
			con.rollback();
			OpManagerLogger.printErr(1, failure, e);
			return 2;
		}
		finally
		{
			con.setAutoCommit(true);
			con.close();
		}
	}

	public static int createNewRole(String roleName, String description, JSONArray permissions) throws Exception
	{
		List<Long> permissionIds = new ArrayList<Long>();
		int check = getPermissionIds(permissions, permissionIds);
		if(check != 0)
		{
			return check;
		}
		int result = writeRole("ITOMAAAUtil: cannot create the role " + roleName, con -> {	//No I18N
			PreparedStatement ps = con.prepareStatement("INSERT INTO AaaRole (NAME, SERVICE_ID, DESCRIPTION) VALUES (?, (SELECT SERVICE_ID FROM AaaService WHERE NAME=?), ?) RETURNING ROLE_ID");	//No I18N
			ps.setString(1, roleName);
			ps.setString(2, SYSTEM);
			ps.setString(3, description);
			ResultSet rs = ps.executeQuery();
			rs.next();
			long roleId = rs.getLong(1);
			rs.close();
			ps.close();
			ps = con.prepareStatement("INSERT INTO ITOMRole (ROLE_ID, CREATEDBY, EDITABLE) VALUES (?, ?, ?)");	//No I18N
			ps.setLong(1, roleId);
			ps.setString(2, getCurrentUserName());
			ps.setBoolean(3, true);
			ps.executeUpdate();
			ps.close();
			addImpliedRoles(con, roleId, permissionIds);
			return 1;
		});
		if(result == 1)
		{
			OpManagerLogger.printLog(1, "ITOMAAAUtil: role " + roleName + " created with the permissions " + permissions);	//No I18N
		}
		return result;
	}

	private static void addImpliedRoles(Connection con, long roleId, List<Long> permissionIds) throws Exception
	{
		PreparedStatement ps = con.prepareStatement("INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) VALUES (?, ?)");	//No I18N
		for(Long permissionId : permissionIds)
		{
			ps.setLong(1, roleId);
			ps.setLong(2, permissionId);
			ps.executeUpdate();
		}
		ps.close();
	}

	private static String getCurrentUserName()
	{
		Object threadProps = APIThreadLocal.get();
		String name = (threadProps instanceof Properties) ? ((Properties) threadProps).getProperty("USERNAME") : null;
		return name == null ? "admin" : name;	//No I18N
	}

	private static boolean isShippedRole(Long roleId) throws Exception
	{
		return !queryColumn("SELECT ROLE_ID FROM ITOMRole WHERE ROLE_ID=? AND CREATEDBY=?", roleId, SYSTEM).isEmpty();	//No I18N
	}

	private static boolean isCurrentUserRole(Long roleId) throws Exception
	{
		Object threadProps = APIThreadLocal.get();
		String userId = (threadProps instanceof Properties) ? ((Properties) threadProps).getProperty("USERID") : null;
		return userId != null && getUserIdsForRole(roleId).contains(Long.valueOf(userId));
	}

	public static int updateExistingRole(Long roleId, String roleName, String description, JSONArray permissions) throws Exception
	{
		if(isShippedRole(roleId))
		{
			return 4;
		}
		if(isCurrentUserRole(roleId))
		{
			return 5;
		}
		List<Long> permissionIds = new ArrayList<Long>();
		int check = getPermissionIds(permissions, permissionIds);
		if(check != 0)
		{
			return check;
		}
		return writeRole("ITOMAAAUtil: cannot update the role " + roleId, con -> {	//No I18N
			PreparedStatement ps = con.prepareStatement("UPDATE AaaRole SET NAME=?, DESCRIPTION=? WHERE ROLE_ID=?");	//No I18N
			ps.setString(1, roleName);
			ps.setString(2, description);
			ps.setLong(3, roleId);
			int updated = ps.executeUpdate();
			ps.close();
			if(updated == 0)
			{
				return 2;
			}
			ps = con.prepareStatement("DELETE FROM AaaImpliedRole WHERE ROLE_ID=?");	//No I18N
			ps.setLong(1, roleId);
			ps.executeUpdate();
			ps.close();
			addImpliedRoles(con, roleId, permissionIds);
			return 1;
		});
	}

	public static int deleteRole(Long roleId) throws Exception
	{
		return deleteRole(roleId, false);
	}

	/**
	 * Deletes a custom role that no user holds; fromCentral is set when a Central asks a probe to
	 * delete a role it pushed there, which the probe holds as not editable.
	 */
	public static int deleteRole(Long roleId, boolean fromCentral) throws Exception
	{
		if(isShippedRole(roleId))
		{
			return 4;
		}
		if(!fromCentral && !queryColumn("SELECT ROLE_ID FROM ITOMRole WHERE ROLE_ID=? AND EDITABLE=?", roleId, false).isEmpty())	//No I18N
		{
			return 4;
		}
		if(!getUserIdsForRole(roleId).isEmpty())
		{
			return 3;
		}
		return writeRole("ITOMAAAUtil: cannot delete the role " + roleId, con -> {	//No I18N
			for(String sql : new String[] {"DELETE FROM AaaImpliedRole WHERE ROLE_ID=?", "DELETE FROM ITOMRole WHERE ROLE_ID=?", "DELETE FROM AaaRole WHERE ROLE_ID=?"})	//No I18N
			{
				PreparedStatement ps = con.prepareStatement(sql);
				ps.setLong(1, roleId);
				ps.executeUpdate();
				ps.close();
			}
			return 1;
		});
	}

	/** Adds (ADD) or updates (UPDATE) on this probe the role rows the central server sent. */
	public void synchNewRoleToProbe(com.adventnet.persistence.DataObject roleDO, String operation) throws Exception
	{
		if ("ADD".equals(operation)) {
			com.adventnet.persistence.DataAccess.add(roleDO);
		} else if ("UPDATE".equals(operation)) {
			com.adventnet.persistence.DataAccess.update(roleDO);
		}
	}
}
