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

    /**
     * The modules of the products (product vs the module's key in a user's module map), and the
     * core ones among them. A user's modules are kept in ITOMUserModules (MODULE "OPM", "NFA", ...):
     * IS_ENABLED under "enable" + MODULE + "Module", IS_VISIBLE under "is" + MODULE + "Visible".
     */
    private static final String[] PRODUCT_MODULES = {"OPM", "NFA", "FWA", "NCM", "IPAM", "APM"};
    public static final java.util.Set<String> ITOM_CORE_MODULES = new java.util.HashSet<String>(java.util.Arrays.asList(
            "enableOPMModule", "enableNFAModule", "enableFWAModule", "enableNCMModule", "enableIPAMModule"));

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

    /** Whether the current user (of this request) has administrator rights. */
    public boolean isUserAuthorized() {
        java.util.Properties props = (java.util.Properties) APIThreadLocal.get();
        String userId = props == null ? null : props.getProperty("USERID");
        return userId != null && isUserAuthorized(Long.valueOf(userId));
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

    /** The details (USERNAME, USERID, ...) of the user of the API key; null for an unknown key. */
    public java.util.Properties getUserDetailsForKey(String apiKey) {
        return APIUtil.getInstance().getUserDetailsForKey(apiKey);
    }

    /** The login of the user (USERID, USERNAME, DOMAINNAME); empty for an unknown user. */
    public java.util.Properties getUserDetailsForUserId(String userId) throws Exception {
        java.util.Properties props = new java.util.Properties();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select NAME, DOMAINNAME from AaaLogin where USER_ID=?");
            ps.setLong(1, Long.parseLong(userId));
            rs = ps.executeQuery();
            if (rs.next()) {
                props.setProperty("USERID", userId);
                props.setProperty("USERNAME", rs.getString(1));
                props.setProperty("DOMAINNAME", rs.getString(2) == null ? "-" : rs.getString(2));
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return props;
    }

    /** Whether the user holds the read-only administrator role (ROAdmin). */
    public boolean isROAdmin(Long userID) {
        try {
            return userID != null && ITOMAAAUtil.getRolesForUser(userID.longValue()).contains("ROAdmin");
        } catch (Exception e) {
            return false;
        }
    }

    public java.util.Map<String, String> getDefaultModuleMapForProducts() {
        java.util.Map<String, String> products = new java.util.LinkedHashMap<String, String>();
        for (String module : PRODUCT_MODULES) {
            products.put(module, "enable" + module + "Module");
        }
        return products;
    }

    /** The user's modules, enabled or not; a product module the user has no row for is not enabled. */
    public java.util.Map<String, Boolean> getUserModuleMap(long userId) {
        java.util.Map<String, Boolean> modules = new java.util.HashMap<String, Boolean>();
        for (String key : getDefaultModuleMapForProducts().values()) {
            modules.put(key, false);
        }
        readUserModules(userId, "IS_ENABLED", "enable", "Module", modules);
        return modules;
    }

    /** Whether the user may open a remote desktop to the device: it is in the user's business views. */
    public boolean checkRDPAccessForUser(String userName, String deviceName) {
        String query = "select mo.NAME from ManagedObject mo" + OpManagerDBUtil.getInstance().getQueryFilterForBV("mo.NAME", userName) + " where mo.NAME=?";
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement(query)) {
            ps.setString(1, deviceName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot check the remote desktop access of " + userName, e);
            return false;
        }
    }

    /** The user's modules, enabled or not, as getUserModuleMap gives them. */
    public java.util.Map<String, Boolean> getEnabledModules(Long userId) {
        return getUserModuleMap(userId);
    }

    /** The user's modules, shown or not. */
    public java.util.Map<String, Boolean> getUserVisibleModuleMap(long userId) {
        java.util.Map<String, Boolean> modules = new java.util.HashMap<String, Boolean>();
        readUserModules(userId, "IS_VISIBLE", "is", "Visible", modules);
        return modules;
    }

    private void readUserModules(long userId, String column, String prefix, String suffix, java.util.Map<String, Boolean> modules) {
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement("SELECT MODULE, " + column + " FROM ITOMUserModules WHERE USER_ID=?")) {
            ps.setLong(1, userId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modules.put(prefix + rs.getString(1) + suffix, rs.getBoolean(2));
                }
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot read the modules of user " + userId, e);
        }
    }

    /** Sets the user's status (ACTIVE, EXPIRED, ...) in AaaUserStatus. */
    public void updateUserStatus(Long userId, String status) {
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement("UPDATE AaaUserStatus SET STATUS=?, UPDATEDTIME=? WHERE USER_ID=?")) {
            ps.setString(1, status);
            ps.setLong(2, System.currentTimeMillis());
            ps.setLong(3, userId);
            ps.executeUpdate();
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot set the status of user " + userId, e);
        }
    }

    /**
     * Stores a user's profile image sent by the Central server ("userId", and "item": the image's
     * bytes) as users/USERID/userprofile.png.
     */
    public void updateUserImageinProbes(java.util.Map imgMap) {
        String userId = String.valueOf(imgMap.get("userId"));
        try {
            java.io.File dir = new java.io.File(com.adventnet.nms.util.FileConstants.USERS_DIR + userId);
            dir.mkdirs();
            java.nio.file.Files.write(new java.io.File(dir, "userprofile.png").toPath(), (byte[]) imgMap.get("item"));
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot store the image of user " + userId, e);
        }
    }

    /**
     * Of the comma separated device names, those in the user's business views, comma separated; ""
     * when none is.
     */
    public String getValidDeviceNames(String userName, String deviceNames) {
        StringBuilder valid = new StringBuilder();
        if (deviceNames == null) {
            return "";
        }
        String query = "SELECT mo.NAME FROM ManagedObject mo" + OpManagerDBUtil.getInstance().getQueryFilterForBV("mo.NAME", userName) + " AND mo.NAME = ?";
        for (String name : deviceNames.split(",")) {
            name = name.trim();
            try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
                ps.setString(1, name);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        valid.append(valid.length() > 0 ? "," : "").append(name);
                    }
                }
            } catch (Exception e) {
                com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot check the device " + name + " of " + userName, e);
            }
        }
        return valid.toString();
    }

    /** Adds the user the Central server created (the request's AaaUser, AaaLogin, ... rows) to this probe. */
    public void handleAddUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject request) {
        com.adventnet.persistence.DataObject userDO = (com.adventnet.persistence.DataObject) request.getObjectData();
        try {
            com.adventnet.persistence.DataAccess.add(userDO);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot add the user sent by the Central server", e);
        }
    }

    /** Applies the Central server's changes of a user (its rows) on this probe. */
    public void handleUpdateUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject request) {
        com.adventnet.persistence.DataObject userDO = (com.adventnet.persistence.DataObject) request.getObjectData();
        try {
            com.adventnet.persistence.DataAccess.update(userDO);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot update the user sent by the Central server", e);
        }
    }

    /** Removes the users (AaaUser rows of the data object) the Central server deleted. */
    public void handleDeleteUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject request) {
        com.adventnet.persistence.DataObject userDO = (com.adventnet.persistence.DataObject) request.getObjectData();
        try {
            java.util.Iterator users = userDO.getRows("AaaUser");
            while (users.hasNext()) {
                Object userId = ((com.adventnet.persistence.Row) users.next()).get("USER_ID");
                com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("AaaLogin", "USER_ID"), userId, 0));
                com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("AaaUser", "USER_ID"), userId, 0));
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot delete the user sent by the Central server", e);
        }
    }

    /** Stores the user's new password rows sent by the Central server. */
    public void updatePasswordForUser(com.adventnet.persistence.DataObject passwordDO, String userName, String domainName) {
        try {
            com.adventnet.persistence.DataAccess.update(passwordDO);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot update the password of " + userName, e);
        }
    }

    /** Stores the external (API) keys the Central server sent for its users. */
    public void populateKeyDOinProbes(com.adventnet.persistence.DataObject keyDO) {
        try {
            com.adventnet.persistence.DataAccess.update(keyDO);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot store the keys sent by the Central server", e);
        }
    }
}
