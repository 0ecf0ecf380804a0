/*
 * Decides who may see, edit and create dashboards, and keeps dashboard-to-user and
 * dashboard-to-role mappings in step when users are validated, change role or are deleted. Static
 * maps cache each dashboard's owner, mapped users, mapped roles, widget associations and name; the
 * constructor fills them once from the Dashboard tables through loadDashboardUserMapping. The
 * access checks read only these maps, so every database write must be matched by the right
 * updateCache method or by the cache step inside updateDashboardUserList. Validation, role-change
 * cleanup and user-deletion cleanup query or delete table rows directly. Negative IDs stand for
 * groups: -1 all users, -2 admin, -3 operator, -4 guest.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardView;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.handler.UsersApiHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class UserApiUtil {

    /**
     * Single shared instance; it is created lazily by getInstance, and creating it loads the
     * static caches.
     */
    private static UserApiUtil userApiUtil = null;
    /**
     * Dashboard ID to the user ID in its CREATEDBY column.
     */
    private static Map<Long, Long> dashboardOwnerMap = new HashMap<>();
    /**
     * Dashboard ID to its mapped user IDs; -1 is added when the dashboard row has ALL_USER_ACCESS
     * set.
     */
    private static Map<Long, Set<Long>> dashboardsUserMap = new HashMap<>();
    /**
     * Dashboard ID to the role IDs from DashboardRoleMapping, compared against the current user's
     * role IDs in the access checks.
     */
    private static Map<Long, Set<Long>> dashboardsRoleMap = new HashMap<>();
    /**
     * Widget ASSOCIATIONID to the dashboard that holds it; this is the reverse direction, so
     * dashboard deletion has to scan its values.
     */
    private static Map<Long, Long> widgetToDashboard = new HashMap<>();
    /**
     * Dashboard name to ID; a repeated name keeps only the ID that was put last.
     */
    private static Map<String, Long> dashboardNameToId = new HashMap<>();

    /**
     * Only the first call builds the instance; the fast path skips the lock once it is set, and
     * the second null check inside the lock stops two threads from both building it.
     */
    public static UserApiUtil getInstance() {
        if (userApiUtil != null) {
            return userApiUtil;
        }

        synchronized (UserApiUtil.class) {
            if (userApiUtil == null) {
                userApiUtil = new UserApiUtil();
            }
        }
        return userApiUtil;
    }

    /**
     * A load failure is logged and swallowed, so the instance still exists, with caches holding
     * only what was read before the failure.
     */
    public UserApiUtil() {
        try {
            loadDashboardUserMapping();
        } catch (DataAccessException e) {
            OpManagerLogger.printErr(1, "Failed to load Dashboard mapping data.", e);
        }
    }

    /**
     * Lists every owner value a dashboard may carry for this user: the user's own ID, -1, then -2
     * for an authorized user, -4 for a NetFlow guest, otherwise -3, plus -4 outside NetFlow. For
     * user 5 who is neither authorized nor a guest outside NetFlow, the result is [5, -1, -3, -4].
     */
    public Object[] getDashboardUserIDs(long userID) throws DataAccessException {
    	List<Long> userIDList = new ArrayList<>();

		userIDList.add(userID);
		userIDList.add(-1L);
        if (UserUtil.getInstance().isUserAuthorized(userID)) {
        	userIDList.add(-2L);
        }
        else if(UserUtil.getInstance().isNetFlowGuest()){
        	userIDList.add(-4L);
        }
        else {
        	userIDList.add(-3L);
        	//For current guest user also add in dashboard creation
        	if(!NmsUtil.isNetFlow)	{
        		userIDList.add(-4L);
        	}
        }
		return userIDList.toArray();
    }

    /**
     * Writes two flags into prop. Admins can edit any dashboard except a default one and can
     * always configure widgets; other users get both rights only as the owner.
     */
    public void assessDashboardPermission(Map prop, boolean isDefaultDashboard, boolean isAdminPrivilegedUser, boolean isDashboardOwner) {
        if (isAdminPrivilegedUser) {
            prop.put("editDashboard", !isDefaultDashboard);
            prop.put("configureWidget", true);
        } else {
            prop.put("editDashboard", isDashboardOwner);
            prop.put("configureWidget", isDashboardOwner);
        }
    }

    /**
     * Default dashboards are never editable, and only admins may configure their widgets.
     */
    private void assesDefaultDashboardPermission(Properties prop, boolean isAdminPrivilegedUser) {
        prop.put("configureWidget", isAdminPrivilegedUser);
        prop.put("editDashboard", false);
    }

    public void assesDefaultDashboardPermission(List<Properties> defaultDashboards, boolean isAdminPrivilegedUser) {
        for (Properties defaultDashProp : defaultDashboards) {
            assesDefaultDashboardPermission(defaultDashProp, isAdminPrivilegedUser);
        }
    }

    /**
     * <p> To segregate the userId from roleId(Group)</p>
     * @param associateUserIDs List of userIds/roleIds
     */
    public Map<String, List<Long>> segregateUserIDsList(Set<Long> associateUserIDs) {
        // Any ID of -1 or below counts as a group or role, and all others, including 0, count as
        // users. For {7, -2, 0} the result is group [-2] and user [7, 0].
        List<Long> groupRoleIdList = new ArrayList<>(4);
        List<Long> userIdList = new ArrayList<>();
        for (Long userId : associateUserIDs) {
            if (userId <= -1) {
                groupRoleIdList.add(userId);
            } else {
                userIdList.add(userId);
            }
        }
        Map<String, List<Long>> listMap = new HashMap<>();
        listMap.put("group", groupRoleIdList);
        listMap.put("user", userIdList);
        return listMap;
    }

    /**
     * <p>To find the invalid groupIds/UserRoleIds: -1 (all users) and anything below -4 are invalid</p>
     * @param associateUserIDs List of roleIds
     */
    public List<Long> findInvalidGrpRoles(List<Long> associateUserIDs) {
        List<Long> invalidGrpIdList = new ArrayList<>();
        for (Long roleID : associateUserIDs) {
            // Only -2, -3 and -4 pass. For [-1, -3, -6] the result is [-1, -6].
            if ((roleID == -1 || roleID < -4)) {
                invalidGrpIdList.add(roleID);
            }
        }
        return invalidGrpIdList;
    }

    /**
     * <p>To get the unAuthorized groupRoleIds; only an authorized user may assign the admin/operator/guest roles</p>
     * @param associateUserIDs List of roleIds
     * @param apiKey
     */
    public List<Long> findUnAuthorizedGrpRoles(List<Long> associateUserIDs, String apiKey) throws DataAccessException {
        // A copy is returned, so the caller's list is left unchanged. When the key is not
        // authorized, every role passed in counts as unauthorized.
        List<Long> unAuthorizedGrpRole = new ArrayList<>(associateUserIDs);
        if (UserUtil.getInstance().isUserAuthorized(apiKey)) {
            // The L suffix makes a boxed Long, so List.remove(Object) is chosen rather than
            // remove(int index); it removes only the first match, which is enough for the
            // duplicate-free input built from a Set in validateUserIDForDash.
            unAuthorizedGrpRole.remove(-2L); /*Admin*/
            unAuthorizedGrpRole.remove(-3L); /*Operator*/
            unAuthorizedGrpRole.remove(-4L); /*GuestUser*/
        }
        return unAuthorizedGrpRole;
    }

    /**
     * <p>To find the invalid userIds and unAuthorized user(guest/operator use their userId and admin/netflow-admin all userIds) to edit the dashboard user list</p>
     * @param associateUserIDs List of userIds
     * @param loggedInUserID LoggedInuserId that does not perform any validation
     * @param apiKey
     * @throws Exception
     */
    public List<Long> findInvalidUserID(List<Long> associateUserIDs, Long loggedInUserID, String apiKey) throws Exception {
        List<Long> validUserIdList = new ArrayList<>();
        // When the key is not authorized, the valid list stays empty, so every given user ID is
        // reported as invalid.
        if (UserUtil.getInstance().isUserAuthorized(apiKey)) {
            ArrayList<Map> allUserList = UsersApiHandler.getInstance().getAllUsers(apiKey);
            for (Map userMap : allUserList) {
                // Each map returned by getAllUsers carries the user ID under the uID key.
                validUserIdList.add((Long) userMap.get("uID"));
            }
        }
        List<Long> invalidUserIdList = new ArrayList<>(associateUserIDs);
        invalidUserIdList.removeAll(validUserIdList);
        return invalidUserIdList;
    }

    /**
     * <p> To validate the userId while update/create the netflow dashboard</p>
     * @param associateUserIDs List of userIds/roleIds
     * @param loggedInUserID LoggedInuserId that does not perform any validation
     * @param apiKey
     * @return validation failure message, null if validation passed
     */
    public String validateUserIDForDash(Set<Long> associateUserIDs, Long loggedInUserID, String apiKey) throws Exception {
        // Checks run in a fixed order and stop at the first failure: group range, then group
        // authorization, then user IDs. For {-1, 9} the range check alone fails and returns the
        // invalidGroupRoleId text followed by [-1].
        Map<String, List<Long>> listMap = segregateUserIDsList(associateUserIDs);
        List<Long> groupIdList = listMap.get("group");
        List<Long> userIdList = listMap.get("user");
        if (groupIdList != null && !groupIdList.isEmpty()) {
            /**
             * To check whether the groupId/UserRoleIds are in the valid range -2 to -4
             * */
            List<Long> invalidGrpIdList = findInvalidGrpRoles(groupIdList);
            if (!invalidGrpIdList.isEmpty()) {
                return NmsUtil.GetString("opm.dashboard.invalidGroupRoleId") + " " + invalidGrpIdList;
            }
            invalidGrpIdList = findUnAuthorizedGrpRoles(groupIdList, apiKey);
            if (!invalidGrpIdList.isEmpty()) {
                return NmsUtil.GetString("opm.dashboard.unauthorizedGroupRoleId") + " " + invalidGrpIdList;
            }

        }
        if (userIdList != null && !userIdList.isEmpty()) {
            /**
             * <pre>
             * To find the invalid userIds and unAuthorized user(guest/operator use their userId and admin/netflow-admin all userIds) to edit the dashboard user list
             * <i>Here does not validate the dashboard owner.</i><i>See UserApiUtil.findInvalidUserID</i>
             * </pre>
             */
            List<Long> invalidUserIdList = findInvalidUserID(userIdList, loggedInUserID, apiKey);
            if (!invalidUserIdList.isEmpty()) {
                return NmsUtil.GetString("opm.dashboard.invalidUserId") + " " + invalidUserIdList;
            }
        }
        return null;	//To handle success message
    }

    public Long getDashbordOwnerID(long dashboardID) throws DataAccessException {
        // Reads the CREATEDBY column of the single Dashboard row whose DASHBOARDID matches.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, 0));

        DataObject dashboardDetailsDO = DataAccess.get(sq);
        Row tempRow = dashboardDetailsDO.getRow("Dashboard");
        return (Long) tempRow.get("CREATEDBY");
    }

    public List<Long> getDashboardAssociatedUserIDs(long dashboardID) throws DataAccessException {
        // Reads the USER_ID column of every mapping row for the dashboard; the result is empty
        // when none exist.
        SelectQuery sq = new SelectQueryImpl(new Table("DashboardUserMapping"));
        sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
        sq.setCriteria(new Criteria(new Column("DashboardUserMapping", "DASHBOARD_ID"), dashboardID, 0));

        DataObject dashboardDetailsDO = DataAccess.get(sq);
        Iterator<Row> iter = dashboardDetailsDO.getRows("DashboardUserMapping");
        List<Long> userList = new ArrayList<>();
        while (iter.hasNext()) {
            userList.add((Long) iter.next().get("USER_ID"));
        }
        return userList;
    }

    public List<Long> getDashboardAssociatedRoleIDs(long dashboardID) throws DataAccessException {
        // Same as the user lookup above, but reads ROLE_ID from DashboardRoleMapping.
        SelectQuery sq = new SelectQueryImpl(new Table("DashboardRoleMapping"));
        sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));
        sq.setCriteria(new Criteria(new Column("DashboardRoleMapping", "DASHBOARD_ID"), dashboardID, 0));

        DataObject dashboardDetailsDO = DataAccess.get(sq);
        Iterator<Row> iter = dashboardDetailsDO.getRows("DashboardRoleMapping");
        List<Long> userList = new ArrayList<>();
        while (iter.hasNext()) {
            userList.add((Long) iter.next().get("ROLE_ID"));
        }
        return userList;
    }

    /**
     * Replaces the dashboard's user and role mappings and can also reassign its owner. Old rows
     * are deleted from the fetched DataObjects and new rows added, then both objects are written
     * back. The dashboard must already be in the caches, because its cached user and role sets are
     * cleared and refilled in place.
     */
    public void updateDashboardUserList(long dashboardID, Set<Long> userIDList, Set<Long> roleIDList, Long dashboardOwnerID, boolean updateDashboardOwnerId) throws DataAccessException {

        List<String> tables = new ArrayList<>();
        tables.add("DashboardUserMapping");
        Criteria userCrit = new Criteria(new Column("DashboardUserMapping", "DASHBOARD_ID"), dashboardID, 0);
        Criteria dashboardCrit = null;
        // The Dashboard row is fetched with the mappings only when the owner changes, so that the
        // same DataObject can carry the CREATEDBY update.
        if (updateDashboardOwnerId) {
            tables.add("Dashboard");
            dashboardCrit = new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, 0);
        }
        Criteria tableCrit = dashboardCrit != null ? dashboardCrit.and(userCrit) : userCrit;
        DataObject dashboardMap = DataAccess.get(tables, tableCrit);
        // Existing rows are deleted before the new ones are added, so a user ID present in both
        // the old and new lists ends up as one fresh row.
        dashboardMap.deleteRows("DashboardUserMapping", userCrit);
        Row tempRow = null;

        for (Long userID : userIDList) {
            tempRow = new Row("DashboardUserMapping");
            tempRow.set("DASHBOARD_ID", dashboardID);
            tempRow.set("USER_ID", userID);
            dashboardMap.addRow(tempRow);
        }

        Criteria roleCrit = new Criteria(new Column("DashboardRoleMapping", "DASHBOARD_ID"), dashboardID, 0);

        DataObject dashboardRolesMap = DataAccess.get("DashboardRoleMapping", roleCrit);
        dashboardRolesMap.deleteRows("DashboardRoleMapping", roleCrit);
        for (Long roleId : roleIDList) {
            tempRow = new Row("DashboardRoleMapping");
            tempRow.set("DASHBOARD_ID", dashboardID);
            tempRow.set("ROLE_ID", roleId);
            dashboardRolesMap.addRow(tempRow);
        }

        // The caches change before the two DataAccess.update calls, so a failing update leaves the
        // cache holding the new lists.
        dashboardsUserMap.get(dashboardID).clear();
        dashboardsUserMap.get(dashboardID).addAll(userIDList);

        dashboardsRoleMap.get(dashboardID).clear();
        dashboardsRoleMap.get(dashboardID).addAll(roleIDList);

        if (updateDashboardOwnerId) {
            Row dashboardRow = dashboardMap.getRow("Dashboard", dashboardCrit);
            dashboardRow.set("CREATEDBY", dashboardOwnerID);
            dashboardMap.updateRow(dashboardRow);

            //update cache
            dashboardOwnerMap.put(dashboardID, dashboardOwnerID);
        }

        // User mappings and the owner change are written first, then role mappings, as two
        // separate updates.
        DataAccess.update(dashboardMap);
        DataAccess.update(dashboardRolesMap);
    }

    /**
     * Finds dashboards created by userID and splits them by their mapping rows. A dashboard is
     * kept when the presence of a mapping row for it that meets the user-ID condition equals
     * shared. Role-change cleanup asks for true, and user deletion asks for false to find the
     * user's unshared dashboards.
     */
    public List<Long> getDashboardIdListForUser(Long userID, boolean shared) throws DataAccessException {
        String dashboard = "Dashboard";
        String userDashboardMap = "DashboardUserMapping";
        SelectQuery sq = new SelectQueryImpl(new Table(dashboard));
        sq.addSelectColumn(new Column(dashboard, "*"));
        sq.addSelectColumn(new Column(userDashboardMap, "*"));
        sq.addJoin(new Join(dashboard, userDashboardMap, new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"},
                2));
        sq.setCriteria(new Criteria(new Column(dashboard, "CREATEDBY"), userID, 0));

        DataObject dObj = DataAccess.get(sq);
        List<Long> dashbordIdList = new ArrayList<>();
        Iterator dashIter = dObj.getRows(dashboard);
        while (dashIter.hasNext()) {
            Long dId = (Long) ((Row) dashIter.next()).get("DASHBOARDID");
            Criteria crit = new Criteria(new Column(userDashboardMap, "DASHBOARD_ID"), dId, 0);
            crit = crit.and(new Criteria(new Column(userDashboardMap, "USER_ID"), userID, 1));
            // The matching rows are filtered in memory from the one joined DataObject, so there is
            // no query per dashboard.
            if (dObj.getRows(userDashboardMap, crit).hasNext() == shared) {
                dashbordIdList.add(dId);
            }
        }
        return dashbordIdList;
    }

    /**
     * True as soon as any name in roleList appears in role.
     */
    private boolean isRoleExists(String[] roleList, List<String> role) {
        for (String tempRole : roleList) {
            if (role.contains(tempRole)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns role names into a group number: admin roles give -2, operator roles give -3, or -4
     * when the additional role is VOUser, and anything else gives 0. Admin roles are checked
     * first, so a user holding both admin and operator roles gets -2.
     */
    private long findRoleNum(List<String> role, String additionalRole) {
        long roleNum = 0;
        if (isRoleExists(UserUtil.ADMIN_ROLES, role)) {
            roleNum = -2;
        } else if (isRoleExists(UserUtil.OPERATOR_ROLES, role)) {
            if ("VOUser".equalsIgnoreCase(additionalRole)) {
                roleNum = -4;
            } else {
                roleNum = -3;
            }
        }
        return roleNum;
    }

    /**
     * The result is {old, new}; for example admin to guest is {-2, -4}.
     */
    public long[] findRoleChange(List<String> oldRole, String oldAdditionalRole, List<String> newRole, String newAdditionalRole) {
        return new long[]{findRoleNum(oldRole, oldAdditionalRole), findRoleNum(newRole, newAdditionalRole)};
    }

    /**
     * Called after a user drops to lower privilege, to remove other users' mappings on the
     * dashboards that user owns and shares. The caller passes a non-empty list, because an empty
     * one would leave the criteria null.
     */
    public void removeHigherPrivilegeDashboardMapping(long userID, List<Long> sharedDashboardIdList, long newRoleNum) throws DataAccessException {
        Long[] userIDArr = null;
        // In NetFlow, a user demoted to operator keeps sharing with guest users and the -4 group,
        // so those IDs join the set of mappings to keep.
        if (NmsUtil.isNetFlow && newRoleNum == -3) {
            List<Long> userIDList = UsersApiHandler.getInstance().getGuestUserIDList();
            userIDList.add(userID);
            userIDList.add(-4l);
            userIDArr = userIDList.toArray(new Long[userIDList.size()]);
        } else {
            userIDArr = new Long[]{userID};
        }
        // Mappings of the given dashboards for every user outside userIDArr are deleted
        Criteria finalCrit = null;
        for (Long dashID : sharedDashboardIdList) {
            Criteria crit = new Criteria(new Column("DashboardUserMapping", "DASHBOARD_ID"), dashID, 0);
            crit = crit.and(new Criteria(new Column("DashboardUserMapping", "USER_ID"), userIDArr, 9));
            if (finalCrit == null) {
                finalCrit = crit;
            } else {
                finalCrit = finalCrit.or(crit);
            }
        }
        // A failure to build the logged SQL only prints the stack trace; the delete below still
        // runs.
        try {
            OpManagerLogger.printLog(1, "DashboardUserMapping deleteQuery for role change:" + RelationalAPI.getInstance().getDeleteSQL("DashboardUserMapping", finalCrit));
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        }
        DataAccess.delete("DashboardUserMapping", finalCrit);
    }

    public void checkAndDeleteDashboardAssociation(long userID, List<String> oldRole, List<String> newRole, String newAdditionalRole) throws DataAccessException {
        String oldAdditionalRole = null;
        // The user's current guest status stands in for the old additional role, because only the
        // new one is passed in.
        if (UserUtil.getInstance().isGuestUser(userID)) {
            oldAdditionalRole = "VOUser";
        }
        long[] roleNumArr = findRoleChange(oldRole, oldAdditionalRole, newRole, newAdditionalRole);
        OpManagerLogger.printLog(1, "Role Num found:" + roleNumArr[0] + " " + roleNumArr[1] + " OldRole:" + oldRole + "," + oldAdditionalRole + ", NewRole:" + newRole + "," + newAdditionalRole);
        if ((roleNumArr[0] == 0) || (roleNumArr[1] == 0)) {
            OpManagerLogger.printLog(1, "Invalid role found, skipping dashboard handling");
            return;
        }
        // Higher privilege has a larger number (-2 above -3 above -4), so only a drop continues.
        // Admin to operator gives -2 > -3 and cleans up, while guest to operator gives -4 <= -3
        // and returns.
        if (roleNumArr[0] <= roleNumArr[1]) {
            OpManagerLogger.printLog(1, "User moving for higher / same privilege, skipping dashboard handling");
            return;
        }
        List<Long> sharedDashboardIdList = UserApiUtil.getInstance().getDashboardIdListForUser(userID, true);
        if (sharedDashboardIdList == null || sharedDashboardIdList.isEmpty()) {
            OpManagerLogger.printLog(1, "User don't have shared dashboard");
            return;
        }
        removeHigherPrivilegeDashboardMapping(userID, sharedDashboardIdList, roleNumArr[1]);
    }

    public void deleteUserDashboardMapping(Long[] userIDArr) throws DataAccessException {
        // Deletes the DashboardUserMapping rows selected by the user-ID array condition; it
        // touches neither the Dashboard rows nor the cache.
        Criteria crit = new Criteria(new Column("DashboardUserMapping", "USER_ID"), userIDArr, 8);

        try {
            OpManagerLogger.printLog(1, "Deleting DashboardUserMapping for user deletion:" + RelationalAPI.getInstance().getDeleteSQL("DashboardUserMapping", crit));
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        }
        DataAccess.delete("DashboardUserMapping", crit);
    }

    public void deleteUserOwnDashboard(Long userID) throws DataAccessException {
        // Only dashboards the user owns that are not shared are removed; shared ones are left
        // alone.
        List<Long> dashIDList = UserApiUtil.getInstance().getDashboardIdListForUser(userID, false);
        if (dashIDList == null || dashIDList.isEmpty()) {
            OpManagerLogger.printLog(1, "User don't have own dashboard without sharing :" + userID);
            return;
        }

        DashboardView dashView = new DashboardView();
        for (Long dashID : dashIDList) {
            OpManagerLogger.printLog(1, "Deleting dashboard for user deletion:" + dashID);
            dashView.deleteDashboard(dashID);
        }
    }

    public void deleteUserDashboard(Long[] userIDArr) throws DataAccessException {
        for (Long userID : userIDArr) {
            deleteUserOwnDashboard(userID);
        }
    }

    /**
     * Owned dashboards are handled first, because the unshared check reads DashboardUserMapping
     * rows and running the mapping delete first could change which dashboards it picks.
     */
    public void handleUserDashboardDeletion(Long[] userIDArr) throws DataAccessException {
        deleteUserDashboard(userIDArr);
        deleteUserDashboardMapping(userIDArr);
    }

    /**
     * Returns the name of the system setting to read, not its value: the guest key for a NetFlow
     * guest and the operator key otherwise.
     */
    public String getDashboardCreationProperty() {
        String allowDashCreation = "operatorDashboardCreation";
        if (UserUtil.getInstance().isNetFlowGuest()) {
            allowDashCreation = "guestDashboardCreation";
        }
        return allowDashCreation;
    }

    /**
     * Users without operatorAccess or guestAccess may always create dashboards. Others depend on
     * the system setting, and a missing setting reads as null, which gives false.
     */
    public boolean allowDashboardCreation(String apiKey) throws DataAccessException {
        Long userId = APIUtil.getInstance().getUserID(apiKey);
        if (Collections.disjoint(Arrays.asList("operatorAccess", "guestAccess"), ITOMAAAUtil.getPermissionsForUser(userId))) {
            return true;
        }
        if ("true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get(getDashboardCreationProperty()))) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as the API-key overload, with the user ID supplied directly.
     */
    public boolean allowDashboardCreation(Long userId) throws DataAccessException {
        if (Collections.disjoint(Arrays.asList("operatorAccess", "guestAccess"), ITOMAAAUtil.getPermissionsForUser(userId))) {
            return true;
        }
        if ("true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get(getDashboardCreationProperty()))) {
            return true;
        }
        return false;
    }

    /**
     * Fills all caches from one query that joins widgets, user mappings and role mappings onto
     * each dashboard, then picks each dashboard's child rows in memory. Entries are added or
     * overwritten but never cleared, so a second call keeps stale entries for dashboards that no
     * longer exist.
     */
    public void loadDashboardUserMapping() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addJoin(new Join("Dashboard", "WidgetAssociation", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, 1));
        sq.addJoin(new Join("Dashboard", "DashboardUserMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, 1));
        sq.addJoin(new Join("Dashboard", "DashboardRoleMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, 1));
        sq.addSelectColumn(new Column(null, "*"));
        DataObject dashDO = DataAccess.get(sq);
        Iterator<Row> dashRowsItr = dashDO.getRows("Dashboard");
        while (dashRowsItr.hasNext()) {
            Row dashRow = dashRowsItr.next();
            Long dashboardId = (Long) dashRow.get("DASHBOARDID");
            String dashboardName = (String) dashRow.get("DASHBOARDNAME");
            dashboardNameToId.put(dashboardName, dashboardId);
            Long dashCreatedUser = (Long) dashRow.get("CREATEDBY");
            dashboardOwnerMap.put(dashboardId, dashCreatedUser);
            Iterator<Row> widgetRowsItr = dashDO.getRows("WidgetAssociation", new Criteria(Column.getColumn("WidgetAssociation", "DASHBOARDID"), dashboardId, 0));
            while (widgetRowsItr.hasNext()) {
                Row widgetRow = widgetRowsItr.next();
                Long widgetAssociationId = (Long) widgetRow.get("ASSOCIATIONID");
                widgetToDashboard.put(widgetAssociationId, dashboardId);
            }
            Iterator<Row> userRowsItr = dashDO.getRows("DashboardUserMapping", new Criteria(Column.getColumn("DashboardUserMapping", "DASHBOARD_ID"), dashboardId, 0));
            Set<Long> users = new HashSet<>();
            while (userRowsItr.hasNext()) {
                Row userRow = userRowsItr.next();
                Long userId = (Long) userRow.get("USER_ID");
                users.add(userId);
            }
            // The all-users flag is folded into the user set as -1, which lets the access checks
            // test it with a single contains call.
            if ((Boolean) dashRow.get("ALL_USER_ACCESS")) {
                users.add(-1L);
            }
            dashboardsUserMap.put(dashboardId, users);

            Iterator<Row> roleRowsItr = dashDO.getRows("DashboardRoleMapping", new Criteria(Column.getColumn("DashboardRoleMapping", "DASHBOARD_ID"), dashboardId, 0));
            Set<Long> roles = new HashSet<>();
            while (roleRowsItr.hasNext()) {
                Row roleRow = roleRowsItr.next();
                Long roleId = (Long) roleRow.get("ROLE_ID");
                roles.add(roleId);
            }
            dashboardsRoleMap.put(dashboardId, roles);
        }
    }

    /**
     * Owner access comes first and has no permission condition. Access through the user set, the
     * -1 entry or a shared role is refused to anyone holding operatorAccess. -1 and null are
     * treated as no dashboard.
     */
    public boolean isUserAuthorizedForDashboard(Long dashboardId) throws Exception {
        if (dashboardId == null || dashboardId == -1L) {
            return false;
        }
        Set<Long> authorizedusers = dashboardsUserMap.get(dashboardId);
        Long userId = APIUtil.getInstance().getUserId();
        if (dashboardOwnerMap.get(dashboardId).equals(userId)) {
            return true;
        }
        if ((authorizedusers.contains(userId) || authorizedusers.contains(-1L)) && !(ITOMAAAUtil.checkUserPermission("operatorAccess"))) {
            return true;
        }

        // Access is granted when any of the current user's permission and role IDs appears in the
        // dashboard's role set.
        return !(Collections.disjoint(ITOMAAAUtil.getPermissionAndRoleIds(CurrentUserDetails.getCurrentUser().getUserRole()), dashboardsRoleMap.get(dashboardId))) && !(ITOMAAAUtil.checkUserPermission("operatorAccess"));
    }


    /**
     * Uses the same lookups as isUserAuthorizedForDashboard but without the operatorAccess
     * condition, so operators can view mapped dashboards. Objects.equals lets a missing owner
     * entry compare as unequal rather than being dereferenced.
     */
    public boolean isDashboardAccessibleForUser(Long dashboardId) throws Exception {
        if (dashboardId == null || dashboardId == -1L) {
            return false;
        }
        Set<Long> authorizedusers = dashboardsUserMap.get(dashboardId);
        Long userId = APIUtil.getInstance().getUserId();
        if (Objects.equals(userId, dashboardOwnerMap.get(dashboardId)) || authorizedusers.contains(userId) || authorizedusers.contains(-1L)) {
            return true;
        }
        return !(Collections.disjoint(ITOMAAAUtil.getPermissionAndRoleIds(CurrentUserDetails.getCurrentUser().getUserRole()), dashboardsRoleMap.get(dashboardId)));
    }

    /**
     * Returns null for an association that was never cached or has been removed.
     */
    public Long getAssociatedDashboardId(Long widgetAssociationId) {
        return widgetToDashboard.get(widgetAssociationId);
    }

    /**
     * Returns null when no cached dashboard has this name.
     */
    public Long getDashboardId(String dashboardName) {
        return dashboardNameToId.get(dashboardName);
    }

    /**
     * The sets are copied, so later in-place edits by updateDashboardUserList change only the
     * cache and not the caller's sets; a new dashboard starts without the -1 entry unless
     * associatedUsers contains it.
     */
    public void updateCacheForDashboardCreation(Long dashboardId, String dashboardName, Long ownerUserId, Long[] widgetIds, Set<Long> associatedUsers, Set<Long> associatedRoles) {
        dashboardNameToId.put(dashboardName, dashboardId);
        dashboardOwnerMap.put(dashboardId, ownerUserId);
        updateCacheForWidgetAssociation(dashboardId, widgetIds, null);
        dashboardsUserMap.put(dashboardId, new HashSet<>(associatedUsers));
        dashboardsRoleMap.put(dashboardId, new HashSet<>(associatedRoles));
    }

    //used to clean up cache in dashboard deletion, not needed to update individual cache.
    public void updateCacheFordashboardDelete(Long dashboardId) {
        // The name and widget maps are keyed the other way, so they are scanned and matching
        // entries removed through the iterator, which avoids a ConcurrentModificationException.
        Iterator<Map.Entry<String, Long>> dashItr = dashboardNameToId.entrySet().iterator();
        while (dashItr.hasNext()) {
            Map.Entry<String, Long> dashEntry = dashItr.next();
            if (dashEntry.getValue().equals(dashboardId)) {
                dashItr.remove();
            }
        }
        Iterator<Map.Entry<Long, Long>> widgetItr = widgetToDashboard.entrySet().iterator();
        while (widgetItr.hasNext()) {
            Map.Entry<Long, Long> widgetEntry = widgetItr.next();
            if (widgetEntry.getValue().equals(dashboardId)) {
                widgetItr.remove();
            }
        }
        dashboardOwnerMap.remove(dashboardId);
        dashboardsUserMap.remove(dashboardId);
        dashboardsRoleMap.remove(dashboardId);
    }

    /**
     * Additions run before removals, so an ID found in both arrays ends up removed. Either array
     * may be null.
     */
    public void updateCacheForWidgetAssociation(Long dashboardId, Long[] widgetAssociationIds, Long[] removeAssociationIds) {
        if (widgetAssociationIds != null) {
            for (Long id : widgetAssociationIds) {
                widgetToDashboard.put(id, dashboardId);
            }
        }
        if (removeAssociationIds != null) {
            for (Long id : removeAssociationIds) {
                widgetToDashboard.remove(id);
            }
        }

    }

    /**
     * Removes owner entries that point at each deleted user and removes the user from every cached
     * user set. Role sets are not touched, and a null argument does nothing.
     */
    public void updateDashboardCacheForUserDelete(Long... userIds) {
        if (userIds != null) {
            for (Long userId : userIds) {

                Iterator<Map.Entry<Long, Long>> dashOwnerItr = dashboardOwnerMap.entrySet().iterator();

                while (dashOwnerItr.hasNext()) {
                    Map.Entry<Long, Long> dashOwnerEntry = dashOwnerItr.next();
                    if (dashOwnerEntry.getValue().equals(userId)) {
                        dashOwnerItr.remove();
                    }
                }

                for (Map.Entry<Long, Set<Long>> dashUsersEntry : dashboardsUserMap.entrySet()) {
                    dashUsersEntry.getValue().remove(userId);
                }
            }
        }
    }
}
