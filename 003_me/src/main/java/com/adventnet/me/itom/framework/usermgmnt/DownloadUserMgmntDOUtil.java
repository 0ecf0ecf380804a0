/*
 * Moves user-management data from a central server to a probe. On the central side,
 * getDataForProbe builds a map of user and login rows, Active Directory and RADIUS rows, profile
 * images, trusted certificates, custom roles and an optional language map. Before sending, it
 * turns local numeric IDs (roles, services, account profiles, password profiles and rules) into
 * names and adds a "_noc" suffix to names that could clash. On the probe side,
 * updateDBWithDownloadedData reads that map, turns the names back into the probe's own IDs,
 * renames users whose names already exist, adds the rows table by table, and then applies user
 * properties, images, business-view links, certificates and languages. A lazily created singleton
 * holds the one piece of shared state: a flag saying whether a central user sync has completed.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMKeystore;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DownloadUserMgmntDOUtil {

    /**
     * Created on first use by getInstance, which is synchronized, so concurrent first calls still
     * create only one instance.
     */
    private static DownloadUserMgmntDOUtil instance = null;
    /**
     * Starts from the check in the constructor, is set to true only after
     * updateDBWithDownloadedData finishes without an exception, and is read by
     * isCentralUserSyncCompleted.
     */
    private boolean isCentralUserSyncCompleted = false;

    /**
     * Treats the sync as already done when UserUtil reports the superadmin-role users as central
     * users. Any exception is logged and leaves the flag false.
     */
    private DownloadUserMgmntDOUtil() {
        try {
            List<Long> superAdminUserIds = ITOMAAAUtil.getUserIdsForRole(AuthUtil.getRoleId("superadmin"));
            isCentralUserSyncCompleted = UserUtil.getInstance().isCentralUser(superAdminUserIds.toArray(new Long[superAdminUserIds.size()]));
        } catch (Exception e) {
            OpManagerLogger.DISTERR.log("Error : Exception during user sync completed check.", 3);
            e.printStackTrace();
        }
    }

    public static synchronized DownloadUserMgmntDOUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUserMgmntDOUtil();
        }
        return instance;
    }

    /**
     * Probe side of the exchange; expects the keys written by getDataForProbe: userDO, adDo,
     * imageMap, trustedCerts, rolesDO and, optionally, langMap. Returns false on any exception.
     * Tables already added before the exception are not removed here, so a retry sees those rows.
     */
    public boolean updateDBWithDownloadedData(HashMap<String, Object> reqMap) {
        OpManagerLogger.DISTOUT.log("Processing user management data from Central at Probe", 3);

        // Filled by makeChangesInDOForProbe from USERTOBUSINESSVIEWMAPPINGS rows as central login
        // ID to central business-view IDs. It is used only after the users have been inserted.
        Map<Long, List<Long>> centralUserBvIdMap = new HashMap<>();

        // The order follows the join chain in getUserDO: user, login and account rows come before
        // their password, status, role and property rows. Each table is added in its own
        // DataAccess.add call. USERTOBUSINESSVIEWMAPPINGS is absent because its rows go through
        // centralUserBvIdMap instead.
        String[] tablesList = new String[]{
            "AaaUser",
            "AaaLogin",
            "AaaAccount",
            "AaaPassword",
            "AaaPasswordStatus",
            "AaaAccountStatus",
            "AaaAccPassword",
            "AaaAuthorizedRole",
            "AaaUserStatus",
            "AaaAccOwnerProfile",
            "AaaUserProperty",
            "User_TZone",
            "CONTACTDETAILS",
            "ActiveDirectoryInfo",
            "ADInfo",
            "AAARadiusConfig",
            "ITOMUserModules",
            "UserResourceView"
        };

        // Matches the optional APMUserRoleMapping join in getUserDO. Because the list is one
        // longer than the array, toArray allocates a new array.
        if (AppManagerAuthUtil.isAppManagerInstalled()) {
            ArrayList<String> tempList = new ArrayList<>(Arrays.asList(tablesList));
            tempList.add("APMUserRoleMapping");
            tablesList = (String[]) tempList.toArray(tablesList);
        }

        DataObject userObj = (DataObject) reqMap.get("userDO");
        DataObject adObj = (DataObject) reqMap.get("adDo");
        Map<String, Object> imageMap = (Map<String, Object>) reqMap.get("imageMap");
        Certificate[] trustedCerts = (Certificate[]) reqMap.get("trustedCerts");
        DataObject customRoleObj = (DataObject) reqMap.get("rolesDO");

        try {

            // Merging the AD and RADIUS rows into the user DataObject lets one pass of
            // makeChangesInDOForProbe and one insert loop handle every table.
            userObj.append(adObj);
            //create custom roles
            makeChangesInRolesDOAndSynch(customRoleObj, userObj);
            // Custom roles are inserted first so that the role-name lookups made here for
            // AaaAuthorizedRole can find roles that exist only because of this sync.
            makeChangesInDOForProbe(userObj, centralUserBvIdMap);

            for (String tableName : Arrays.asList(tablesList)) {
                // A fresh DataObject per table holds only that table's rows, so each add call
                // covers a single table. An empty table produces an empty add.
                DataObject userInsertObj = DataAccess.constructDataObject();
                Iterator<Row> tableRow = userObj.getRows(tableName);
                while (tableRow.hasNext()) {
                    userInsertObj.addRow(tableRow.next());
                }

                DataAccess.add(userInsertObj);

                // The RADIUS flag is raised only when rows were actually inserted.
                // makeChangesInDOForProbe drops incoming RADIUS rows when the probe already has a
                // config, and in that case this branch is skipped.
                if (tableName.equals("AAARadiusConfig") && !userInsertObj.isEmpty()) {
                    NetFlowUtil.getInstance();
                    NetFlowUtil.radiusUserEnabled = true;
                }
            }

            // Runs after the insert loop because it reads the PROBE_LOGIN_OPT rows that the loop
            // just stored and deletes them afterwards.
            addUserProperties(userObj);

            // Reloads the API cache once the new users and their API keys are in the database.
            UserCacheUtil.getInstance().reloadOpManagerAPICache();

            // the image map is null when no user has a profile image
            if (imageMap != null) {
                // Keys are user-folder names from the central USERS_DIR and values are the raw
                // bytes of each userprofile.png.
                for (String userId : imageMap.keySet()) {

                    Map<String, Object> imgMap = new HashMap<>();
                    imgMap.put("userId", userId);
                    imgMap.put("item", imageMap.get(userId));

                    UserUtil.getInstance().updateUserImageinProbes(imgMap);
                }
            }
            // Login IDs here are the IDs carried in the central rows. The central business-view
            // IDs are mapped to the probe's copies before being linked to the user.
            for (Long loginId : centralUserBvIdMap.keySet()) {
                List<Long> probeBvIds = UserScopeSyncUtil.getInstance().getCentralBVsInProbe(centralUserBvIdMap.get(loginId));
                BusinessViewUtil.getInstance().associateBVToUser(probeBvIds.toArray(new Long[probeBvIds.size()]), loginId);
            }

            // Receives an empty array rather than null when the central truststore had no eligible
            // certificates or could not be read.
            OPMCertificateManager.getInstance().addTrustedCertificates(trustedCerts);

            // langMap is present only when the central server is an OPM or MSP central, as set in
            // getDataForProbe.
            if (reqMap.containsKey("langMap")) {
                Map<Long, String> usersLang = (Map<Long, String>) reqMap.get("langMap");
                for (Long userId : usersLang.keySet()) {
                    Properties langProps = new Properties();
                    langProps.setProperty("language", usersLang.get(userId));
                    APIDBUtil.getInstance().setDefaultWebClientStateProps(userId, langProps);
                }
            }

            OpManagerLogger.DISTOUT.log("Processed user management data from Central at Probe successfully", 3);
            // Set only after every step above has succeeded. A failure leaves the earlier value
            // unchanged.
            isCentralUserSyncCompleted = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Reverses the name mapping done by getCustomRolesDO and inserts the roles. Tables are added
     * in the order AAARole, AAAImpliedRole, ITOMRole, one add call each.
     */
    private void makeChangesInRolesDOAndSynch(DataObject roleDO, DataObject userDO) throws Exception {

        String[] roleTablesList = new String[]{
            "AAARole", "AAAImpliedRole", "ITOMRole"
        };

        // IMPLIEDROLE_ID arrives holding a role name, not a number, and is resolved to this
        // server's role ID.
        Iterator itr = roleDO.getRows("AAAImpliedRole");
        while ((itr != null) && itr.hasNext()) {
            Row impliedRoleRow = (Row) itr.next();
            Long roleId = AuthUtil.getRoleId((String) impliedRoleRow.get("IMPLIEDROLE_ID"));
            impliedRoleRow.set("IMPLIEDROLE_ID", roleId);
        }

        itr = roleDO.getRows("AAARole");
        while ((itr != null) && itr.hasNext()) {
            Row roleRow = (Row) itr.next();
            // Every incoming role is bound to the local System service, whatever service it had at
            // the source.
            roleRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        }

        itr = roleDO.getRows("ITOMRole");
        while ((itr != null) && itr.hasNext()) {
            Row roleRow = (Row) itr.next();
            // Synced roles are made non-editable. CREATEDBY arrives as a user ID, which is
            // replaced with the FIRST_NAME of the matching AaaUser row in the same sync data.
            roleRow.set("EDITABLE", false);
            Long userId = (Long) roleRow.get("CREATEDBY");
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
            Row userRow = userDO.getRow("AaaUser", crit);
            roleRow.set("CREATEDBY", (String)userRow.get("FIRST_NAME"));
        }

        for (String tableName : Arrays.asList(roleTablesList)) {
            DataObject userInsertObj = DataAccess.constructDataObject();
            Iterator<Row> tableRow = roleDO.getRows(tableName);
            while (tableRow.hasNext()) {
                userInsertObj.addRow(tableRow.next());
            }
            DataAccess.add(userInsertObj);
        }
    }

    /**
     * Converts the name-based rows built by getUserDO into rows that use this server's IDs. It
     * also renames users that clash with local ones, drops RADIUS and domain rows that already
     * exist here, and collects business-view mappings.
     */
    private void makeChangesInDOForProbe(DataObject userDO, Map<Long, List<Long>> centralUserBvIdMap) throws Exception {

        //Changes for builtin roles in role name
        Iterator userRolesItr = userDO.getRows("AaaAuthorizedRole");
        // ROLE_ID holds a role name, possibly already suffixed or MSP-mapped by getUserDO, and is
        // swapped for the local ID.
        while (userRolesItr.hasNext()) {
            Row roleRow = (Row) userRolesItr.next();
            Long roleId = AuthUtil.getRoleId((String) roleRow.get("ROLE_ID"));
            roleRow.set("ROLE_ID", roleId);

        }

        //service ID changes
        SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
        // Services and account profiles are each loaded once and then searched in memory for every
        // account row.
        serviceSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject serviceDO = DataAccess.get(serviceSq);
        //account profile ID changes
        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject accProfileDO = DataAccess.get(accProfileSq);

        //Account change
        Iterator<Row> itr = userDO.getRows("AaaAccount");
        while (itr.hasNext()) {

            Row accRow = itr.next();
            // SERVICE_ID carries a service NAME. It is looked up by NAME in the local AaaService
            // rows and replaced with the local SERVICE_ID.
            accRow.set("SERVICE_ID", serviceDO.getValue("AaaService", "SERVICE_ID", new Criteria(Column.getColumn("AaaService", "NAME"), accRow.get("SERVICE_ID"), 0)));

            Long accProfileId = (Long)accProfileDO.getValue("AaaAccAdminProfile","ACCOUNTPROFILE_ID", new Criteria(Column.getColumn("AaaAccAdminProfile","NAME"), accRow.get("ACCOUNTPROFILE_ID"), 0));
            accRow.set("ACCOUNTPROFILE_ID", accProfileId);

            // The login row is the one linked to this account, and its name and domain decide
            // whether the user clashes with a local one.
            Row loginRow = userDO.getFirstRow("AaaLogin", accRow);
            String userName = (String) loginRow.get("NAME");
            String domainName = (String) loginRow.get("DOMAINNAME");
            try {
                // When a local user with the same name and domain exists, both the login NAME and
                // the user's FIRST_NAME get "_noc" (for example "guest" becomes "guest_noc"). An
                // exception from the lookup leaves the name unchanged.
                if(MickeyLiteUtil.getUserId(userName, domainName) != null) {
                    userName = userName + "_noc";
                    loginRow.set("NAME", userName);

                    Row userRow = userDO.getFirstRow("AaaUser", loginRow);
                    userRow.set("FIRST_NAME", userName);
                }
            } catch (Exception e) {
                //user not found. do nothing.
            }

        }
        // Password Profile ID change
        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        passSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passDO = DataAccess.get(passSq);

        //Password Rule ID Change
        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passRuleDO = DataAccess.get(passRuleSq);
        itr = userDO.getRows("AaaPassword");
        while (itr.hasNext()) {

            Row passRow = itr.next();
            // Password profile and password rule names are resolved to local IDs the same way as
            // services.
            Long passId = (Long)passDO.getValue("AaaPasswordProfile","PASSWDPROFILE_ID", new Criteria(Column.getColumn("AaaPasswordProfile","NAME"), passRow.get("PASSWDPROFILE_ID"), 0));
            Long passruleId = (Long)passRuleDO.getValue("AaaPasswordRule","PASSWDRULE_ID", new Criteria(Column.getColumn("AaaPasswordRule","NAME"), passRow.get("PASSWDRULE_ID"), 0));

            passRow.set("PASSWDPROFILE_ID", passId);
            passRow.set("PASSWDRULE_ID", passruleId);
        }

        //Radius config changes
        itr = userDO.getRows("AAARadiusConfig");
        // When incoming RADIUS rows exist and the probe already has a RADIUS config row, every
        // incoming RADIUS row is removed, so the probe's existing config is kept.
        if (itr.hasNext()) {
            DataObject radiusDO = DataAccess.get("AAARadiusConfig", (Criteria) null);
            Row existingRadius = radiusDO != null && !radiusDO.isEmpty() ? radiusDO.getFirstRow("AAARadiusConfig") : null;
            if (existingRadius != null) {
                userDO.deleteRows("AAARadiusConfig", (Criteria) null);
            }
        }

        //Domain config changes
        itr = userDO.getRows("ActiveDirectoryInfo");
        while (itr.hasNext()) {
            Row probeDomain = itr.next();
            // A domain the probe already knows, matched by DEFAULTDOMAIN, is dropped from both
            // ActiveDirectoryInfo and ADInfo so the local entry stays.
            if (WinDomainDiscoveryUtil.getInstance().isDomainExists((String) probeDomain.get("DEFAULTDOMAIN"))) {
                userDO.deleteRows("ActiveDirectoryInfo", probeDomain);
                userDO.deleteRows("ADInfo", probeDomain);
            }
        }

        // These rows exist only when the central server is an OPM central (see the join in
        // getUserDO). For example, rows (login 5, BV 1) and (login 5, BV 2) give {5: [1, 2]}.
        itr = userDO.getRows("USERTOBUSINESSVIEWMAPPINGS");
        while (itr.hasNext()) {
            Row bvMapRow = itr.next();
            Long loginId = (Long) bvMapRow.get("LOGIN_ID");
            Long bvId = (Long) bvMapRow.get("BV_ID");

            if (!centralUserBvIdMap.containsKey(loginId)) {
                centralUserBvIdMap.put(loginId, new ArrayList<>());
            }
            centralUserBvIdMap.get(loginId).add(bvId);
        }
    }

    /**
     * For each synced AaaUser row: creates an API key if none exists, marks the user
     * CENTRAL_USER=true, and derives LOGIN_ALLOWED from the PROBE_LOGIN_OPT property sent by the
     * central server.
     */
    private void addUserProperties(DataObject userObj) throws Exception {
        // add API key
        // add central user prop
        // add login_allowed prop
        DataObject userInsertObj = DataAccess.constructDataObject();
        Iterator<Row> itr = userObj.getRows("AaaUser");
        APIKeyGenerator api = new APIKeyGenerator();
        while(itr.hasNext()) {
            Long userId = (Long) itr.next().get("USER_ID");
            if (!api.isAPIKeyExists(userId)) {
                api.generateAPIKey(userId, -1L);
            }

            Row userProp = new Row("AaaUserProperty");
            userProp.set("USER_ID", userId);
            userProp.set("PROP_NAME", "CENTRAL_USER");
            userProp.set("PROP_VALUE", "true");
            userInsertObj.addRow(userProp);

            Row loginProp = new Row("AaaUserProperty");
            loginProp.set("USER_ID", userId);
            loginProp.set("PROP_NAME", "LOGIN_ALLOWED");

            Criteria userCrit = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, 0);
            userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "PROBE_LOGIN_OPT", 0));
            Row centralProp = userObj.getRow("AaaUserProperty", userCrit);
            // Only getUserDO on an MSP central writes PROBE_LOGIN_OPT, always as "-1". A missing
            // row counts as "0", so such a user is set to EXPIRED with LOGIN_ALLOWED false, while
            // "-1" gives LOGIN_ALLOWED true.
            String propVal = centralProp != null ? (String) centralProp.get("PROP_VALUE") : "0";
            if (!propVal.equals("-1")) {
                UserUtil.getInstance().updateUserStatus(userId, "EXPIRED");
                loginProp.set("PROP_VALUE", "false");
            } else {
                loginProp.set("PROP_VALUE", "true");
            }
            userInsertObj.addRow(loginProp);

            // PROBE_LOGIN_OPT was stored by the table loop as an ordinary AaaUserProperty row. It
            // is deleted here once it has been used.
            if (centralProp != null) {
                DataAccess.delete(centralProp);
            }
        }
        // All CENTRAL_USER and LOGIN_ALLOWED rows are added in a single call after the loop.
        DataAccess.add(userInsertObj);
    }

    /**
     * Central side of the exchange; returns null when any part fails. In MSP mode, regionID is
     * matched against probe names to choose that probe's customer.
     */
    public com.me.opmanager.extranet.remote.communication.fw.DataObject getDataForProbe(String regionID) {
        OpManagerLogger.DISTOUT.log("Processing data to be sent for Probe from Central.", 3);
        HashMap<String, Object> reqMap = new HashMap<>();
        try {
            reqMap.put("userDO", getUserDO(regionID));
            reqMap.put("adDo", getADDO());
            reqMap.put("imageMap", getProfileImgMap());
            reqMap.put("trustedCerts", getTrustedCerts());
            reqMap.put("rolesDO", getCustomRolesDO());
            if (NmsUtil.isOPMCentral || NmsUtil.isMSPCentral) {
                reqMap.put("langMap", getUserLangDetails());
            }
            OpManagerLogger.DISTOUT.log("Processied data to be sent for Probe from Central successfully.", 3);
            return DataObjectUtil.getDataObject(reqMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Gathers every login together with its account, password, status, role, property, time-zone,
     * module and contact rows. It then rewrites IDs into names so that the probe can map them to
     * its own IDs.
     */
    private DataObject getUserDO(String regionID) throws Exception {

        SelectQuery userSq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // join the account & account status to get available accounts
        userSq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        userSq.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        userSq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        userSq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        userSq.addJoin(new Join("AaaAccount", "AaaAccOwnerProfile", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));

        userSq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 2));
        userSq.addJoin(new Join("AaaPassword", "AaaPasswordStatus", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 2));

        userSq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        userSq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        userSq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        userSq.addJoin(new Join("AaaUser", "User_TZone", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        userSq.addJoin(new Join("AaaUser", "ITOMUserModules", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        userSq.addJoin(new Join("AaaUser", "CONTACTDETAILS", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));

        if(AppManagerAuthUtil.isAppManagerInstalled()) {
            userSq.addJoin(new Join("AaaLogin", "APMUserRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
        }

        if (NmsUtil.isOPMCentral) {
            userSq.addJoin(new Join("AaaUser", "UserResourceView", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            userSq.addJoin(new Join("AaaLogin", "USERTOBUSINESSVIEWMAPPINGS", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1)); //No I18N
        }

        userSq.addSelectColumn(Column.getColumn(null, "*"));

        DataObject userDO = DataAccess.get(userSq);

        // change the admin user to not conflict with a central user
        Row adminUserRow = userDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), 0, false));
        // Renaming both FIRST_NAME and login NAME keeps the pair matching on the probe, where the
        // superadmin name is also in local use.
        adminUserRow.set("FIRST_NAME", adminUserRow.get("FIRST_NAME") + "_noc");
        userDO.updateRow(adminUserRow);

        Row adminLoginRow = userDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), ITOMAAAUtil.getSuperAdminUserName(), 0, false));
        adminLoginRow.set("NAME", adminLoginRow.get("NAME") + "_noc");
        userDO.updateRow(adminLoginRow);

        //make changes in roles DO to map central and probe roles.
        Iterator<Row> roleRows = userDO.getRows("AaaAuthorizedRole");
        // All roles are loaded once so each AaaAuthorizedRole ID can be turned into a name without
        // a query per row.
        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject rolesDO = DataAccess.get(rolesSq);
        // The probe resolves these names with AuthUtil.getRoleId. Custom roles get "_noc" to match
        // the renamed roles from getCustomRolesDO, and on an MSP central every name goes through
        // getMSPProbeRoles.
        while(roleRows != null && roleRows.hasNext()) {
            Row roleRow = roleRows.next();
            Long roleId = (Long)roleRow.get("ROLE_ID");
            String roleName = (String)rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), roleId, 0)).get("NAME");
            if(ITOMAAAUtil.isCustomRole(roleName)){
                roleName = roleName + "_noc";
            }
            if(NmsUtil.isMSPCentral){
                roleName = ITOMAAAUtil.getMSPProbeRoles(roleName);
            }
            roleRow.set("ROLE_ID", roleName);
        }



        // On an MSP central, custId becomes the first customer whose probe name equals regionID.
        // It stays null when none matches.
        Map<Long, List<Long>> userCustMap = new HashMap<>();
        Long custId = null;
        if (NmsUtil.isMSPCentral) {
            MSPUtil.getInstance().loadCustomerVsProbeName();
            for(Long custKey : MSPUtil.getInstance().customerVsProbeMap.keySet()) {
                String probeName = MSPUtil.getInstance().customerVsProbeMap.get(custKey);
                if (regionID.equals(probeName)) {
                    custId = custKey;
                    break;
                }
            }
            userCustMap = MSPUtil.getInstance().getUserCustomerMap();
        }

        Iterator<Row> userRows = userDO.getRows("AaaUser");
        while (userRows != null && userRows.hasNext()) {
            Row userRow = userRows.next();
            String description = (String) userRow.get("DESCRIPTION");
            Long userId = (Long) userRow.get("USER_ID");

            // A user gets PROBE_LOGIN_OPT "-1", which means login is allowed on the probe, when
            // the user's customer list holds -1 (except the superadmin) or holds this probe's
            // customer.
            if (NmsUtil.isMSPCentral) {
                if (userCustMap.containsKey(userId)) {
                    List<Long> custList = userCustMap.get(userId);
                    if ((custList.contains(-1L) && !userId.equals(ITOMAAAUtil.getSuperAdminUserId())) || (custId != null && custList.contains(custId))) {
                        Row userProp = new Row("AaaUserProperty");
                        userProp.set("USER_ID", userId);
                        userProp.set("PROP_NAME", "PROBE_LOGIN_OPT");
                        userProp.set("PROP_VALUE", "-1");
                        userDO.addRow(userProp);
                    }
                }
                // For a non-custom description containing a space, only the second word is kept.
                // For example, "Customer Operator" becomes "Operator".
                if (!(ITOMAAAUtil.isCustomRole(description)) && description.contains(" ")) {
                    userRow.set("DESCRIPTION", description.split(" ")[1]);
                }
            }

            // Custom-role descriptions get the same "_noc" suffix as the roles themselves.
            if (ITOMAAAUtil.isCustomRole(description)) {
                description = description + "_noc";
                userRow.set("DESCRIPTION", description);
            }
        }

        //service ID changes
        SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
        serviceSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject serviceDO = DataAccess.get(serviceSq);
        //account profile ID changes
        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject accProfileDO = DataAccess.get(accProfileSq);

        //Account change
        Iterator<Row> itr = userDO.getRows("AaaAccount");
        // The reverse of the probe-side mapping: account profile and service IDs become names,
        // which makeChangesInDOForProbe looks up by NAME.
        while ((itr != null) && itr.hasNext()) {
            Row accRow = itr.next();
            Long serviceId = (Long) accRow.get("SERVICE_ID");
            String accProfileId = (String)accProfileDO.getValue("AaaAccAdminProfile","NAME", new Criteria(Column.getColumn("AaaAccAdminProfile","ACCOUNTPROFILE_ID"), accRow.get("ACCOUNTPROFILE_ID"), 0));
            accRow.set("ACCOUNTPROFILE_ID", accProfileId);

            accRow.set("SERVICE_ID", serviceDO.getValue("AaaService", "NAME", new Criteria(Column.getColumn("AaaService", "SERVICE_ID"), serviceId, 0)));
            userDO.updateRow(accRow);
        }
        // Password Profile ID change
        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        passSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passDO = DataAccess.get(passSq);

        //Password Rule ID Change
        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passRuleDO = DataAccess.get(passRuleSq);
        itr = userDO.getRows("AaaPassword");
        // Password profile and rule IDs become names in the same way.
        while ((itr != null) && itr.hasNext()) {
            Row passRow = itr.next();
            String passId = (String)passDO.getValue("AaaPasswordProfile","NAME", new Criteria(Column.getColumn("AaaPasswordProfile","PASSWDPROFILE_ID"), passRow.get("PASSWDPROFILE_ID"), 0));
            String passruleId = (String)passRuleDO.getValue("AaaPasswordRule","NAME", new Criteria(Column.getColumn("AaaPasswordRule","PASSWDRULE_ID"), passRow.get("PASSWDRULE_ID"), 0));

            passRow.set("PASSWDPROFILE_ID", passId);
            passRow.set("PASSWDRULE_ID", passruleId);
            userDO.updateRow(passRow);
        }

        return userDO;
    }

    /**
     * Collects AD domain rows and RADIUS config rows. Rows with AUTOLOGIN set are sent with it off
     * and with LOGINTYPE and ALLUSERPRIVILEGE cleared.
     */
    private DataObject getADDO() throws Exception {
        SelectQuery adSq = new SelectQueryImpl(Table.getTable("ADInfo"));
        adSq.addJoin(new Join("ADInfo", "ActiveDirectoryInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, 2));
        adSq.addSelectColumn(Column.getColumn(null, "*"));

        DataObject adDO = DataAccess.get(adSq);
        Iterator<Row> itr = adDO.getRows("ADInfo");
        while (itr.hasNext()) {
            Row adRow = itr.next();
            if ((Boolean) adRow.get("AUTOLOGIN")) {
                adRow.set("AUTOLOGIN", false);
                adRow.set("LOGINTYPE", null);
                adRow.set("ALLUSERPRIVILEGE", null);
                adDO.updateRow(adRow);
            }
        }

        SelectQuery radiusSq = new SelectQueryImpl(Table.getTable("AAARadiusConfig"));
        radiusSq.addSelectColumn(Column.getColumn(null, "*"));

        // RADIUS rows are appended to the same DataObject. The probe separates them by table name.
        adDO.append(DataAccess.get(radiusSq));

        return adDO;
    }

    /**
     * Aliases starting with "cacerts_" are skipped. A truststore error is printed and yields the
     * certificates read so far, or an empty array, never null.
     */
    private Certificate[] getTrustedCerts() {
        OPMCertificateManager certManager = OPMCertificateManager.getInstance();

        List<Certificate> certs = new ArrayList<>();
        try {
            OPMKeystore opmTruststore = new OPMKeystore(certManager.getTrustStorePath(), certManager.getTrustStorePass());
            Enumeration<String> aliases = opmTruststore.getAliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith("cacerts_")) {
                    continue;
                }
                certs.add(opmTruststore.getCertificate(alias));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs.toArray(new Certificate[0]);
    }

    /**
     * Each subdirectory of USERS_DIR is taken as a user ID, and its userprofile.png, when present,
     * is read whole into memory.
     */
    private Map<String, Object> getProfileImgMap() throws Exception {
        Map<String, Object> imageMap = new HashMap<>();
        File fileStorPath = new File(FileConstants.USERS_DIR);
        for (File fileEntry : fileStorPath.listFiles()) {
            if (fileEntry.isDirectory()) {
                String userId = fileEntry.getName();
                String folderStoragePath = FileConstants.USERS_DIR + userId;
                File imgStorPath = new File(folderStoragePath + File.separator + "userprofile.png");
                if (imgStorPath.exists()) {
                    byte[] bFile = Files.readAllBytes(imgStorPath.toPath());
                    imageMap.put(userId, bFile);
                }
            }
        }
        // Returns null rather than an empty map, and the probe checks for that null before
        // applying images.
        return imageMap.isEmpty() ? null : imageMap;
    }

    /**
     * Selects roles filtered on ITOMRole.CREATEDBY against "System", together with their implied
     * roles, and rewrites them for makeChangesInRolesDOAndSynch.
     */
    private DataObject getCustomRolesDO() throws Exception {
        SelectQuery customRoles = new SelectQueryImpl(Table.getTable("AAARole"));
        customRoles.addJoin(new Join("AAARole", "ITOMRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        customRoles.addJoin(new Join("AAARole", "AAAImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ITOMRole", "CREATEDBY"), "System", 1);
        customRoles.setCriteria(criteria);
        customRoles.addSelectColumn(Column.getColumn(null, "*"));
        DataObject customRolesDO = DataAccess.get(customRoles);
        //make changes in roles DO to map central permission id to a universal name
        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject rolesDO = DataAccess.get(rolesSq);

        // Implied role IDs become role names, which the probe resolves back with
        // AuthUtil.getRoleId.
        Iterator<Row> impliedRows = customRolesDO.getRows("AAAImpliedRole");
        while (impliedRows != null && impliedRows.hasNext()) {
            Row impliedRow = impliedRows.next();
            Long permissionId = (Long) impliedRow.get("IMPLIEDROLE_ID");
            impliedRow.set("IMPLIEDROLE_ID", rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), permissionId, 0)).get("NAME"));
            customRolesDO.updateRow(impliedRow);
        }
        Iterator<Row> roleRows = customRolesDO.getRows("AAARole");

        while (roleRows != null && roleRows.hasNext()) {
            Row roleRow = roleRows.next();
            String roleName = (String) roleRow.get("NAME");
            // Custom roles get "_noc", and CREATEDBY changes from a user name to a user ID. The
            // probe turns that ID back into a FIRST_NAME from the synced AaaUser rows.
            if (ITOMAAAUtil.isCustomRole(roleName)) {
                roleRow.set("NAME", roleName + "_noc");
                customRolesDO.updateRow(roleRow);

                Row itomRoleRow = customRolesDO.getFirstRow("ITOMRole", roleRow);
                String userName = (String) itomRoleRow.get("CREATEDBY");
                itomRoleRow.set("CREATEDBY", MickeyLiteUtil.getUserId(userName));
                customRolesDO.updateRow(itomRoleRow);
            }
        }
        return customRolesDO;
    }

    /**
     * Maps every user ID to a language. When a user has no USERWEBCLIENTSTATEPROPS row, the server
     * default is used, built as language_country (for example "en" and "US" give "en_US").
     */
    public Map<Long, String> getUserLangDetails() throws Exception {
        Map<Long, String> userLangData = new HashMap<>();
        SelectQuery langData = new SelectQueryImpl(Table.getTable("AaaUser"));
        langData.addJoin(new Join("AaaUser", "USERWEBCLIENTSTATEPROPS", new String[]{"USER_ID"}, new String[]{"USERID"}, 1)); //No I18N
        langData.addSelectColumn(Column.getColumn(null, "*"));
        DataObject langDO = DataAccess.get(langData);
        Iterator<Row> userLangRows = langDO.getRows("AaaUser");
        while (userLangRows.hasNext()) {
            Row userRow = userLangRows.next();
            long userId = (Long) userRow.get("USER_ID");
            Row langRow = langDO.getRow("USERWEBCLIENTSTATEPROPS", userRow); //No I18N
            String userLang = langRow != null ? (String) langRow.get("LANGUAGE") : NmsUtil.language + "_" + NmsUtil.country; //NoI8N
            userLangData.put(userId, userLang);
        }
        return userLangData;
    }

    /**
     * Logs a notice each time it is called while the flag is still false.
     */
    public boolean isCentralUserSyncCompleted() {
        if(!isCentralUserSyncCompleted){
            OpManagerLogger.printLog(1, "New UserMgmnt DO requests will be ignored. User's sync will be initiated after communication.");
        }
        return isCentralUserSyncCompleted;
    }
}
