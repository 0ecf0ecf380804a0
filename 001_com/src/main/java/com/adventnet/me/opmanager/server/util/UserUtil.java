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
     * when none is. A user not limited to business views (or none) sees them all.
     */
    public String getValidDeviceNames(String userName, String deviceNames) {
        if (deviceNames == null) {
            return "";
        }
        if (userName == null || OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName).equals("")) {
            return deviceNames;
        }
        return namesFound("SELECT mo.NAME FROM ManagedObject mo" + OpManagerDBUtil.getInstance().getQueryFilterForBV("mo.NAME", userName) + " AND mo.NAME = ?", deviceNames, "device", userName);
    }

    /**
     * Adds the user the Central server created (the AaaUser, AaaLogin, ... rows under "userDO" of the map sent) to this probe,
     * with the Central's ids; an id this probe has given to a row of its own is given anew, in each of the user's rows. As at
     * the start-up download, the user is a Central user, allowed to sign in here only when the "userProps" sent allow it on
     * this probe ("probeLoginOpt" -1: every probe; 1: the probes of "selectedProbes"), else expired.
     */
    public void handleAddUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject request) {
        try {
            java.util.Map dataMap = (java.util.Map) request.getObjectData();
            com.adventnet.persistence.DataObject userDO = (com.adventnet.persistence.DataObject) dataMap.get("userDO");
            giveHeldIdsAnew(userDO);
            java.util.Map userProps = dataMap.get("userProps") == null ? new java.util.HashMap() : (java.util.Map) dataMap.get("userProps");
            String loginOpt = String.valueOf(userProps.get("probeLoginOpt"));
            java.util.List selectedProbes = userProps.get("selectedProbes") == null ? new java.util.ArrayList() : (java.util.List) userProps.get("selectedProbes");
            if (loginOpt.equals("-1") || loginOpt.equals("1") && selectedProbes.contains(String.valueOf(com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI.getInstance().getProbeID()))) {
                // the Central's decision in the form the start-up download reads it
                com.adventnet.persistence.Row loginOptRow = new com.adventnet.persistence.Row("AaaUserProperty");
                loginOptRow.set("USER_ID", userDO.getFirstValue("AaaUser", "USER_ID"));
                loginOptRow.set("PROP_NAME", "PROBE_LOGIN_OPT");
                loginOptRow.set("PROP_VALUE", "-1");
                userDO.addRow(loginOptRow);
            }
            com.adventnet.persistence.DataAccess.add(userDO);
            com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup.getInstance().addUserProperties(userDO);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot add the user sent by the Central server", e);
        }
    }

    /**
     * In the users' rows sent by the Central server: an id this probe has given to a row of its own is given anew (one that
     * neither this probe nor the rows sent hold), in each of the rows.
     */
    public void giveHeldIdsAnew(com.adventnet.persistence.DataObject userDO) throws Exception {
        for (String[] key : new String[][]{{"AaaUser", "USER_ID"}, {"AaaLogin", "LOGIN_ID"}, {"AaaAccount", "ACCOUNT_ID"}, {"AaaPassword", "PASSWORD_ID"}}) {
            for (java.util.Iterator it = userDO.getRows(key[0]); it.hasNext();) {
                Object id = ((com.adventnet.persistence.Row) it.next()).get(key[1]);
                if (isIdHeld(key[0], key[1], id)) {
                    Object newId;
                    do {
                        newId = new com.adventnet.persistence.Row(key[0]).get(key[1]);
                    } while (isIdHeld(key[0], key[1], newId) || userDO.getRow(key[0], new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(key[0], key[1]), newId, com.adventnet.ds.query.QueryConstants.EQUAL)) != null);
                    for (Object table : userDO.getTableNames()) {
                        for (java.util.Iterator rows = userDO.getRows(String.valueOf(table)); rows.hasNext();) {
                            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
                            if (id.equals(row.get(key[1]))) {
                                row.set(key[1], newId);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isIdHeld(String table, String column, Object id) throws Exception {
        try (java.sql.PreparedStatement ps = con().prepareStatement("SELECT 1 FROM " + table + " WHERE " + column + " = ?")) {
            ps.setObject(1, id);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Applies the Central server's changes of a user on this probe, from the map sent: "userMap" (userId, group,
     * restrictionPrivileges, userType, passwordUpdateDO when the password changed, userName) and "contactProps".
     */
    public void handleUpdateUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject request) {
        try {
            java.util.Map dataMap = (java.util.Map) request.getObjectData();
            java.util.Map userMap = (java.util.Map) dataMap.get("userMap");
            // this probe's id of the user (the Central's, unless it was given anew here)
            updateUserRole(com.adventnet.authentication.util.AuthUtil.getUserId((String) userMap.get("userName")), (Long) userMap.get("group"), (java.util.List<String>) userMap.get("restrictionPrivileges"), (String) userMap.get("userType"));
            if (userMap.get("passwordUpdateDO") != null) {
                com.adventnet.persistence.DataAccess.update((com.adventnet.persistence.DataObject) userMap.get("passwordUpdateDO"));
            }
            UserContactInfoUtil.getInstance().modifyLoginDetails((String) userMap.get("userName"), null, (java.util.Properties) dataMap.get("contactProps"));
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

    /** Whether the user may see a report of the business view: a user of every device may; a business view user only of one of theirs. */
    public boolean isValidBVForReport(String userName, String bview) {
        String query = "SELECT count(*) FROM BusinessViewDetails BVD INNER JOIN USERTOBUSINESSVIEWMAPPINGS UBV ON BVD.ID=UBV.BV_ID INNER JOIN AaaLogin BVAL ON BVAL.LOGIN_ID=UBV.LOGIN_ID AND BVAL.NAME=?";
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query + " AND BVD.GROUPNAME=?");
             java.sql.PreparedStatement all = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
            all.setString(1, userName);
            try (java.sql.ResultSet rs = all.executeQuery()) {
                if (!rs.next() || rs.getLong(1) == 0) {
                    return true;
                }
            }
            ps.setString(1, userName);
            ps.setString(2, bview);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot check the business view " + bview + " of " + userName, e);
            return false;
        }
    }

    /** Of the comma separated interface names, those whose device is in the current user's business views (all for a user of every device). */
    public String getValidInterfaceNames(String interfaceNames) {
        java.util.Properties props = (java.util.Properties) APIThreadLocal.get();
        String userName = props == null ? null : props.getProperty("USERNAME");
        if (interfaceNames == null || userName == null || OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE", userName).equals("")) {
            return interfaceNames;
        }
        return namesFound("SELECT ipa.NAME FROM IpAddress ipa" + OpManagerDBUtil.getInstance().getQueryFilterForBV("ipa.PARENTNODE", userName) + " AND ipa.NAME = ?", interfaceNames, "interface", userName);
    }

    /** Of the comma separated names, those the query (one name parameter) finds, comma separated. */
    private String namesFound(String query, String names, String kind, String userName) {
        StringBuilder valid = new StringBuilder();
        for (String name : names.split(",")) {
            name = name.trim();
            try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
                ps.setString(1, name);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        valid.append(valid.length() > 0 ? "," : "").append(name);
                    }
                }
            } catch (Exception e) {
                com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot check the " + kind + " " + name + " of " + userName, e);
            }
        }
        return valid.toString();
    }

    private static java.sql.Connection con() {
        return com.adventnet.nms.util.NmsUtil.relapi.getConnection();
    }

    /** Whether the user of the API key is an administrator. */
    public boolean isUserPrivileged(String apiKey) {
        return isUserAuthorized(apiKey);
    }

    /**
     * The modules a user is given ({"OPM": true, ...} or their status keys), as status key to "true"/"false";
     * with none given, the default product modules, each enabled.
     */
    public java.util.Map<String, String> getModuleMap(org.json.JSONObject modules) {
        java.util.Map<String, String> moduleMap = new java.util.HashMap<String, String>();
        if (modules == null) {
            for (String key : getDefaultModuleMapForProducts().values()) {
                moduleMap.put(key, "true");
            }
            return moduleMap;
        }
        for (String key : modules.keySet()) {
            moduleMap.put(key.startsWith("enable") ? key : "enable" + key + "Module", String.valueOf(modules.get(key)));
        }
        return moduleMap;
    }

    /** Whether the user may give the enabled modules of the map: those the user has (a user with no module rows has all). */
    public boolean isAllowedToAdd(Long userId, java.util.Map moduleMap) {
        java.util.Map<String, Boolean> own = new java.util.HashMap<String, Boolean>();
        readUserModules(userId, "IS_ENABLED", "enable", "Module", own);
        if (own.isEmpty()) {
            return true;
        }
        for (Object o : moduleMap.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            if ("true".equalsIgnoreCase(String.valueOf(e.getValue())) && !Boolean.TRUE.equals(own.get(String.valueOf(e.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /** The user's ITOMUserModules rows set from the module map (status key to "true"/"false"), to be written by the caller. */
    public com.adventnet.persistence.DataObject updateUserModuleMap(Object userId, java.util.Map moduleMap) throws Exception {
        long id = Long.parseLong(String.valueOf(userId));
        com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.get("ITOMUserModules", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("ITOMUserModules", "USER_ID"), id, com.adventnet.ds.query.QueryConstants.EQUAL));
        for (Object o : moduleMap.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            String key = String.valueOf(e.getKey());
            String module = key.replaceFirst("^enable", "").replaceFirst("Module$", "");
            boolean enabled = "true".equalsIgnoreCase(String.valueOf(e.getValue()));
            com.adventnet.persistence.Row row = dobj.getRow("ITOMUserModules", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("ITOMUserModules", "MODULE"), module, com.adventnet.ds.query.QueryConstants.EQUAL));
            if (row == null) {
                row = new com.adventnet.persistence.Row("ITOMUserModules");
                row.set("USER_ID", id);
                row.set("MODULE", module);
                row.set("IS_ENABLED", enabled);
                row.set("IS_VISIBLE", true);
                dobj.addRow(row);
            } else {
                row.set("IS_ENABLED", enabled);
                dobj.updateRow(row);
            }
        }
        return dobj;
    }

    public com.adventnet.persistence.DataObject updateUserModuleMap(long userId, java.util.Map moduleMap) throws Exception {
        return updateUserModuleMap((Object) Long.valueOf(userId), moduleMap);
    }

    /** The names of the user's roles. */
    public java.util.List<String> getRoleListForUser(Long userId) throws Exception {
        return ITOMAAAUtil.getRolesForUser(userId);
    }

    /**
     * Gives the user the role (ID) and the restriction roles named (e.g. bvRestricted), in place of
     * the roles it had; on an MSP server the user type ("MSP" / "Customer") is kept too.
     */
    public void updateUserRole(Long userId, Long roleId, java.util.List<String> restrictions, String userType) throws Exception {
        try (java.sql.PreparedStatement del = con().prepareStatement("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID IN (SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?)");
             java.sql.PreparedStatement add = con().prepareStatement("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, ? FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ? ON CONFLICT DO NOTHING")) {
            del.setLong(1, userId);
            del.executeUpdate();
            java.util.List<Long> roles = new java.util.ArrayList<Long>();
            roles.add(roleId);
            for (String restriction : restrictions == null ? new java.util.ArrayList<String>() : restrictions) {
                roles.add(ITOMAAAUtil.getRoleId(restriction));
            }
            for (Long role : roles) {
                add.setLong(1, role);
                add.setLong(2, userId);
                add.executeUpdate();
            }
        }
        if (userType != null) {
            updateMSPUserTypeRow(userId, userType);
        }
    }

    private void setUserProperty(Long userId, String name, String value) throws Exception {
        try (java.sql.PreparedStatement ps = con().prepareStatement("INSERT INTO AaaUserProperty (USER_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?) ON CONFLICT (USER_ID, PROP_NAME) DO UPDATE SET PROP_VALUE = EXCLUDED.PROP_VALUE")) {
            ps.setLong(1, userId);
            ps.setString(2, name);
            ps.setString(3, value);
            ps.executeUpdate();
        }
    }

    private String getUserProperty(Long userId, String name) {
        try (java.sql.PreparedStatement ps = con().prepareStatement("SELECT PROP_VALUE FROM AaaUserProperty WHERE USER_ID = ? AND PROP_NAME = ?")) {
            ps.setLong(1, userId);
            ps.setString(2, name);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "UserUtil: cannot read the property " + name + " of user " + userId, e);
            return null;
        }
    }

    public void removeUserProperty(Long userId, String name) throws Exception {
        try (java.sql.PreparedStatement ps = con().prepareStatement("DELETE FROM AaaUserProperty WHERE USER_ID = ? AND PROP_NAME = ?")) {
            ps.setLong(1, userId);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    /** Keeps whether an MSP user is of the MSP or of a customer (user property MSP_USER_TYPE). */
    public void updateMSPUserTypeRow(Long userId, String userType) throws Exception {
        setUserProperty(userId, "MSP_USER_TYPE", userType);
    }

    /** On a Central server, whether the user was made there (and is sent to the probes): not a user of a probe (PROBE_USER property). */
    public boolean isCentralUser(Long userId) {
        return userId != null && getUserProperty(userId, "PROBE_USER") == null;
    }

    /** On a probe, whether any of the users came from the Central server (user property CENTRAL_USER, set when the Central's users are downloaded). */
    public boolean isCentralUser(Long[] userIds) {
        for (Long userId : userIds) {
            if (userId != null && "true".equals(getUserProperty(userId, "CENTRAL_USER"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the current user is an operator of the flow analyzer. */
    public boolean isNetFlowOperator() {
        return (com.adventnet.nms.util.NmsUtil.isNetFlow || com.adventnet.nms.util.NmsUtil.isNetFlowDE) && isOPMOperatorUser();
    }

    /** The firewall resources the user may see (a condition, "1=1" for all): user property FWA_RESOURCES. */
    public void updateFirewallResourcesForUser(String resources, Long userId) throws Exception {
        setUserProperty(userId, "FWA_RESOURCES", resources);
    }

    public void updateFwaColIdForUser(String collectorId, Long userId) throws Exception {
        setUserProperty(userId, "FWA_COLLECTOR_ID", collectorId);
    }

    public void updateFwaRAMode(String mode, Long userId) throws Exception {
        setUserProperty(userId, "FWA_RA_MODE", mode);
    }

    /**
     * Adds to dobj the flow analyzer groups the user is limited to (the devGrpList, IPGrpList,
     * InfGrpList, apGrpList, SSIDGrpList names or their ID lists of the map), as AaaUserProperty rows.
     */
    public void addNFAUserProperties(com.adventnet.persistence.DataObject dobj, java.util.Map userMap) throws Exception {
        Object userId = userMap.get("userId");
        if (userId == null) {
            return;
        }
        for (String key : new String[]{"devGrpList", "IPGrpList", "InfGrpList", "apGrpList", "SSIDGrpList", "DevGrpIdList", "IPGrpIdList", "InfGrpIdList", "apGrpIdList", "SSIDGrpIdList"}) {
            if (userMap.get(key) != null) {
                removeUserProperty(Long.valueOf(String.valueOf(userId)), "NFA_" + key);
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("AaaUserProperty");
                row.set("USER_ID", Long.valueOf(String.valueOf(userId)));
                row.set("PROP_NAME", "NFA_" + key);
                row.set("PROP_VALUE", String.valueOf(userMap.get(key)));
                dobj.addRow(row);
            }
        }
    }

    /** The user's picture (user property USER_IMAGE) as "userId" and "image"; no image when none was set. */
    public java.util.Map getUserImageMap(String userId) {
        java.util.Map image = new java.util.HashMap();
        image.put("userId", userId);
        String value = getUserProperty(Long.valueOf(userId), "USER_IMAGE");
        if (value != null) {
            image.put("image", value);
        }
        return image;
    }

    /** The new user's rows to send to the probes: the user's rows of the added user DO, its password as stored (hashed, with its salt) among them. */
    public com.adventnet.persistence.DataObject getUserDOForProbes(com.adventnet.persistence.DataObject userDO, Long userId) throws Exception {
        com.adventnet.persistence.DataObject probeDO = com.adventnet.persistence.DataAccess.constructDataObject();
        for (Object table : userDO.getTableNames()) {
            // each as a new row, to be added on the probes (the rows given are stored here already)
            for (java.util.Iterator it = userDO.getRows(String.valueOf(table)); it.hasNext();) {
                com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) it.next();
                com.adventnet.persistence.Row copy = new com.adventnet.persistence.Row(row.getTableName());
                for (Object column : row.getColumns()) {
                    copy.set((String) column, row.get((String) column));
                }
                probeDO.addRow(copy);
            }
        }
        return probeDO;
    }

    /** The user's password rows (AaaPassword of the user's account), to send a changed password to the probes. */
    public com.adventnet.persistence.DataObject getPasswordDOForProbes(String userName, String domainName) throws Exception {
        com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.constructDataObject();
        try (java.sql.PreparedStatement ps = con().prepareStatement("SELECT p.PASSWORD_ID, p.PASSWORD, p.SALT, p.ALGORITHM, p.CREATEDTIME FROM AaaPassword p JOIN AaaAccPassword ap ON ap.PASSWORD_ID = p.PASSWORD_ID"
                + " JOIN AaaAccount a ON a.ACCOUNT_ID = ap.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ? AND COALESCE(l.DOMAINNAME, '-') = COALESCE(?, '-')")) {
            ps.setString(1, userName);
            ps.setString(2, domainName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("AaaPassword");
                    row.set("PASSWORD_ID", rs.getLong(1));
                    row.set("PASSWORD", rs.getString(2));
                    row.set("SALT", rs.getString(3));
                    row.set("ALGORITHM", rs.getString(4));
                    row.set("CREATEDTIME", rs.getLong(5));
                    dobj.addRow(row);
                }
            }
        }
        return dobj;
    }

    /** The user's password was changed: logged (the host's session manager ends the user's sessions). */
    public void logoutPassChangedUser(javax.servlet.http.HttpServletRequest request, String userId) {
        com.adventnet.me.opmanager.utils.OpManagerLogger.printLog(3, "UserUtil: password of user " + userId + " changed by " + request.getRemoteAddr());
    }

    /** After a password change: the user's web sessions end and the change is audited. */
    public void changePasswordPostHandle(javax.servlet.http.HttpServletRequest request, Long userId, String userName, String password, String domainName) {
        logoutPassChangedUser(request, String.valueOf(userId));
        com.adventnet.me.opmanager.server.audit.AuditUtil.getInstance().userMgmtAuditEntry(java.text.MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.audit.changepassword.success"), userName), 3, "webclient.audit.changepassword");
    }
}
