package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;

/**
 * What the current (or a given) user may do, from its roles' permissions.
 */
public class UserUtil {

    /** Role names of administrators and of operators. */
    public static final String[] ADMIN_ROLES = {"superadmin", "Administrator"};
    public static final String[] OPERATOR_ROLES = {"Operator"};

    private static UserUtil userUtil = null;

    private UserUtil() {
    }

    public static synchronized UserUtil getInstance() {
        if (userUtil == null) {
            userUtil = new UserUtil();
        }
        return userUtil;
    }

    public boolean isAdminUser() {
        return ITOMAAAUtil.checkUserPermission("adminAccess");
    }

    public boolean isOPMOperatorUser() {
        return ITOMAAAUtil.checkUserPermission("operatorAccess");
    }

    /** "Customer" for a user of an MSP customer (customer admin or operator), else "MSP". */
    public String getMSPUserType(Long userId) {
        if (userId != null && (ITOMAAAUtil.checkUserPermission(userId.longValue(), "customerAdminAccess") || ITOMAAAUtil.checkUserPermission(userId.longValue(), "customerOperator"))) {
            return "Customer";
        }
        return "MSP";
    }

    /** Whether the user has administrator rights. */
    public boolean isUserAuthorized(Long userID) {
        return userID != null && ITOMAAAUtil.checkUserPermission(userID.longValue(), "adminAccess");
    }

    /** Whether the user of the API key has administrator rights. */
    public boolean isUserAuthorized(String apiKey) {
        return isUserAuthorized(Long.valueOf(APIUtil.getInstance().getUserID(apiKey)));
    }

    /** Whether the current user is a guest (read-only operator). */
    public boolean isNetFlowGuest() {
        return ITOMAAAUtil.checkUserPermission("guestAccess");
    }

    public boolean isGuestUser(Long userID) {
        return userID != null && ITOMAAAUtil.checkUserPermission(userID.longValue(), "guestAccess");
    }
}
