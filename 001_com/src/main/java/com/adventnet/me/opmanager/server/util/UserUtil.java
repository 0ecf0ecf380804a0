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

    /** Whether the current user (of this request) holds the role. */
    public boolean isCurrentUserInRole(String roleName) {
        try {
            java.util.Properties props = (java.util.Properties) APIThreadLocal.get();
            String userId = props == null ? null : props.getProperty("USERID");
            return userId != null && ITOMAAAUtil.getRolesForUser(Long.parseLong(userId)).contains(roleName);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the current user is a guest (read-only operator). */
    public boolean isNetFlowGuest() {
        return ITOMAAAUtil.checkUserPermission("guestAccess");
    }

    public boolean isGuestUser(Long userID) {
        return userID != null && ITOMAAAUtil.checkUserPermission(userID.longValue(), "guestAccess");
    }

    /** Whether the current user is a user of an MSP customer. */
    public boolean isCustomerLogin() {
        return ITOMAAAUtil.checkUserPermission("customerAdminAccess") || ITOMAAAUtil.checkUserPermission("customerOperator");
    }

    /** Whether the user (USER_ID) is a user of an MSP customer. */
    public boolean isCustomerLogin(long userID) {
        return ITOMAAAUtil.checkUserPermission(userID, "customerAdminAccess") || ITOMAAAUtil.checkUserPermission(userID, "customerOperator");
    }

    /** Whether the user with this login name is a user of an MSP customer. */
    public boolean isCustomerLogin(String userName) {
        return isCustomerLogin(userName, null);
    }

    /** Whether the user with this login name (in this domain, when given) is a user of an MSP customer. */
    public boolean isCustomerLogin(String userName, String domainName) {
        String query = "select USER_ID from AaaLogin where NAME='" + String.valueOf(userName).replace("'", "''") + "'" + (domainName == null ? "" : " and DOMAINNAME='" + domainName.replace("'", "''") + "'");
        String userID = OpManagerDBUtil.getInstance().executeQuery(query);
        return userID != null && !userID.equals("") && isCustomerLogin(Long.parseLong(userID));
    }
}
