// Stand-in for the host framework's GenericUtility: whether a user may run an operation (e.g. "TestActions",
// "ExecuteWorkflow", "ManageUnManage"): administrators may run every operation, other users those their roles
// grant under the operation's own name.
package com.adventnet.nms.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;

import java.util.Set;

public class GenericUtility
{
    public static boolean isAuthorized(String userName, String domainName, String operation)
    {
        try {
            Long userId = MickeyLiteUtil.getUserId(userName, "NULL".equals(domainName) ? null : domainName);
            if (userId == null) {
                return false;
            }
            Set<String> permissions = ITOMAAAUtil.getPermissionsForUser(userId);
            return permissions.contains("adminAccess") || permissions.contains(operation);
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the permissions of " + userName, e);
            return false;
        }
    }
}
