/*
 * Synchronises user-management data from a central server to a probe, with one class serving both
 * sides. On the probe, populateDOFromCS sends a download request under module 3010 and polls until
 * setRequest receives the reply and updateDBWithDownloadedData has written it into the local
 * tables. On the central side, getDataForProbe bundles user, directory, RADIUS, custom-role,
 * profile-image and certificate data into one map, replacing local numeric IDs with names. The
 * probe maps those names back to its own IDs before inserting rows. The dataPopulated flag is the
 * only state shared between the request path and the reply path.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMKeystore;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Singleton module listener. getInstance creates the instance and registers it for module 3010, so
 * any caller holding the instance is already listening for replies.
 */
public class DownloadUserMgmntDOAtStartup implements ModuleListener {

    private static DownloadUserMgmntDOAtStartup instance = null;
    /**
     * Used both to register for notifications and as the notificationType of the outgoing request,
     * so the reply is routed back to this listener.
     */
    public static final int USER_DO_MODULE = 3010; // user Management
    /**
     * Becomes true only after the user tables, user properties and API cache reload have all
     * completed. populateDOFromCS polls it once a second, so an exception before that point leaves
     * the caller waiting.
     */
    private boolean dataPopulated=false;
    
    private DownloadUserMgmntDOAtStartup() 
    {
        // Registration runs once per instance, at construction.
        registerForResponse();
    }

    /**
     * Synchronized so concurrent first callers cannot build two instances and register two
     * listeners for the same module.
     */
    public static synchronized DownloadUserMgmntDOAtStartup getInstance()
    {
        if ( instance == null ) 
        {
            instance = new DownloadUserMgmntDOAtStartup();
        }
        return instance;
    }
    
    private void registerForResponse()
    {
        // Registration errors are printed and not rethrown, so construction still completes.
        try {
        NOCServerCommAPI.getInstance().registerForNotification(USER_DO_MODULE, this);
        }   
        catch (Exception e) {
         e.printStackTrace();   
        }
    }
    @Override
    public void setRequest(DataObject dataObject) {
        DistributedLogManager.DISTOUT.log("Dump data received from Central for userManagement DO",3);
        // The payload is expected to be the HashMap built by getDataForProbe, with keys userDO,
        // adDo, imageMap, trustedCerts and rolesDO.
        HashMap<String, Object> reqMap = (HashMap) dataObject.getObjectData();
        updateDBWithDownloadedData(reqMap);
    }
    
    /**
     * Order matters here. Custom roles are inserted before makeChangesInDOForProbe looks up role
     * IDs by name. Names are then turned back into local IDs and held IDs are reassigned, all
     * before any user table is added. Properties, the cache reload and the flag come only after
     * the rows exist.
     */
    private void updateDBWithDownloadedData(HashMap<String ,Object> reqMap)
    {
        // Each table is added in its own DataAccess.add call, in this sequence. Tables that others
        // join to, such as AaaUser, AaaLogin and AaaAccount, come ahead of the tables joined to
        // them.
        String[] tablesList = {
            "AaaUser",
            "AaaLogin",
            "AaaAccount",
            "AaaPassword",
            "AaaPasswordStatus",
            "AaaAccountStatus", "AaaAccPassword", "AaaAuthorizedRole", "AaaUserStatus",
            "AaaAccOwnerProfile", "AaaUserProperty", "User_TZone", "CONTACTDETAILS",
            "ActiveDirectoryInfo", "ADInfo", "AAARadiusConfig", "ITOMUserModules",
            "ADModuleMapping"
        };
        com.adventnet.persistence.DataObject userObj = (com.adventnet.persistence.DataObject) reqMap.get("userDO");
        com.adventnet.persistence.DataObject adObj= (com.adventnet.persistence.DataObject) reqMap.get("adDo");
        Map<String,Object> imageMap = (Map)reqMap.get("imageMap");
        Certificate[] trustedCerts = (Certificate[]) reqMap.get("trustedCerts");
        com.adventnet.persistence.DataObject customRoleObj = (com.adventnet.persistence.DataObject) reqMap.get("rolesDO");
        try {
            // Directory and RADIUS rows are merged into the user data object so the single loop
            // below inserts them too. ADInfo, ActiveDirectoryInfo, ADModuleMapping and
            // AAARadiusConfig are all in the table list.
            userObj.append(adObj);
            makeChangesInRolesDOAndSynch(customRoleObj);
            makeChangesInDOForProbe(userObj);
            // Runs on the same data object the insert loop reads, after every name-to-ID swap and
            // before the first insert.
            UserUtil.getInstance().giveHeldIdsAnew(userObj);
            // Copies one table's rows into a fresh data object and adds it, one table per call, in
            // list order.
            for (String tableName : Arrays.asList(tablesList)) {

                com.adventnet.persistence.DataObject userInsertObj = DataAccess.constructDataObject();
                Iterator<Row> tableRow = userObj.getRows(tableName);
                while (tableRow.hasNext()) {
                    userInsertObj.addRow(tableRow.next());
                }
                DataAccess.add(userInsertObj);
            }
            // Must follow the AaaUser and AaaUserProperty inserts, because it adds property rows
            // keyed by USER_ID and deletes the PROBE_LOGIN_OPT rows inserted above.
            addUserProperties(userObj);
            UserCacheUtil.getInstance().reloadOpManagerAPICache();
            // Set before images and certificates are applied, so a waiting populateDOFromCS may
            // return while those are still being written.
            dataPopulated = true;
            // Central sends no image map when no user has a profile image
            if (imageMap != null) {
                // Keys are the user-folder names read on the central side. Each image is passed on
                // separately as a map holding userId and item.
                for(String userId:imageMap.keySet()){
                    Map<String, Object> imgMap = new HashMap<>();
                    imgMap.put("userId", userId);
                    imgMap.put("item", imageMap.get(userId));
                    UserUtil.getInstance().updateUserImageinProbes(imgMap);
                }
            }
            // Holds only the truststore entries whose alias lacks the cacerts_ prefix, and may be
            // an empty array if central could not read its truststore.
            OPMCertificateManager.getInstance().addTrustedCertificates(trustedCerts);
            
        } catch (Exception e) {
            // Any failure is only printed. If it happens before the flag is set, dataPopulated
            // stays false.
            e.printStackTrace();
        }
    }
    
    /**
     * Puts the central custom roles into local form and inserts them. Implied-role names become
     * local role IDs, every role is placed under the local System service, and every ITOMRole row
     * is marked not editable. The argument is the rolesDO from getCustomRolesDO, whose
     * IMPLIEDROLE_ID column carries role names rather than IDs.
     */
    public void makeChangesInRolesDOAndSynch(com.adventnet.persistence.DataObject userDO) throws Exception
    {
        String[] roleTablesList = {
            "AAARole",
            "AAAImpliedRole",
            "ITOMRole"
        };
        Iterator<Row> itr = userDO.getRows("AAAImpliedRole");
        while (itr != null && itr.hasNext()) {
            Row impliedRoleRow = itr.next();
            // The name arrives from getCustomRolesDO. A custom name there already carries the
            // "_noc" suffix, so it resolves only to a role renamed the same way.
            Long roleId = AuthUtil.getRoleId((String) impliedRoleRow.get("IMPLIEDROLE_ID"));
            impliedRoleRow.set("IMPLIEDROLE_ID", roleId);
        }
        itr = userDO.getRows("AAARole");
        while (itr != null && itr.hasNext()) {
            Row roleRow = itr.next();
            // Whatever SERVICE_ID central sent is overwritten with the local System service ID.
            roleRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        }
        itr = userDO.getRows("ITOMRole");
        while (itr != null && itr.hasNext()) {
            Row roleRow = itr.next();
            roleRow.set("EDITABLE",false);
        }
        // AAARole is added first, because AAAImpliedRole and ITOMRole join to it on ROLE_ID.
        for (String tableName : Arrays.asList(roleTablesList)) {

            com.adventnet.persistence.DataObject userInsertObj = DataAccess.constructDataObject();
            Iterator<Row> tableRow = userDO.getRows(tableName);
            while (tableRow.hasNext()) {
                userInsertObj.addRow(tableRow.next());
            }
            DataAccess.add(userInsertObj);
        }
    }
    /**
     * Reverses the name substitutions made by getUserDO. ROLE_ID, SERVICE_ID, ACCOUNTPROFILE_ID,
     * PASSWDPROFILE_ID and PASSWDRULE_ID arrive as names and are replaced with the probe's own
     * IDs. For example, an AaaAccount row whose SERVICE_ID holds "System" gets the SERVICE_ID of
     * the local AaaService row named System.
     */
    public void makeChangesInDOForProbe(com.adventnet.persistence.DataObject userDO) throws Exception
    {
        Iterator<Row> userRolesItr = userDO.getRows("AaaAuthorizedRole");
        while(userRolesItr.hasNext())
        {
            Row roleRow = userRolesItr.next();
            // Authorized-role names from central may carry "_noc" or be mapped by
            // getMSPProbeRoles, and they are resolved against local role names here.
            Long roleId = AuthUtil.getRoleId((String)roleRow.get("ROLE_ID"));
            roleRow.set("ROLE_ID",roleId);
        }
        
        // Each lookup table is loaded whole, once, and matched in memory for every account row,
        // rather than queried per row.
        SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
        serviceSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject serviceDO = DataAccess.get(serviceSq);
        
        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject accProfileDO = DataAccess.get(accProfileSq);
        
        Iterator<Row> itr = userDO.getRows("AaaAccount");
        while (itr.hasNext()) {
            Row accRow = itr.next();         
            accRow.set("SERVICE_ID", serviceDO.getValue("AaaService", "SERVICE_ID", new Criteria(Column.getColumn("AaaService", "NAME"), accRow.get("SERVICE_ID"), QueryConstants.EQUAL)));
            Long accProfileId = (Long) accProfileDO.getValue("AaaAccAdminProfile", "ACCOUNTPROFILE_ID", new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), accRow.get("ACCOUNTPROFILE_ID"), QueryConstants.EQUAL));
            accRow.set("ACCOUNTPROFILE_ID",accProfileId);
        }
        // Password profiles and rules follow the same pattern: read the whole table once, then
        // match by NAME.
        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        passSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject passDO = DataAccess.get(passSq);

        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject passRuleDO = DataAccess.get(passRuleSq);

        itr = userDO.getRows("AaaPassword");
        while (itr.hasNext()) {
            Row passRow = itr.next();
            Long passId = (Long) passDO.getValue("AaaPasswordProfile", "PASSWDPROFILE_ID", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), passRow.get("PASSWDPROFILE_ID"), QueryConstants.EQUAL));
            Long passruleId = (Long) passRuleDO.getValue("AaaPasswordRule", "PASSWDRULE_ID", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), passRow.get("PASSWDRULE_ID"), QueryConstants.EQUAL));
            passRow.set("PASSWDPROFILE_ID", passId);
            passRow.set("PASSWDRULE_ID", passruleId);
        }
    }
    /**
     * For each received user, makes sure an API key exists, then adds CENTRAL_USER set to true and
     * a LOGIN_ALLOWED property derived from the PROBE_LOGIN_OPT marker. All new property rows are
     * collected and added in one call at the end.
     */
    public void addUserProperties(com.adventnet.persistence.DataObject userObj) throws Exception
    {
        com.adventnet.persistence.DataObject userInsertObj = DataAccess.constructDataObject();
        Iterator<Row> itr = userObj.getRows("AaaUser");
        APIKeyGenerator api = new APIKeyGenerator();
        while (itr.hasNext()) {
            Long userId = (Long) itr.next().get("USER_ID");
            // A key is generated only for users that have none, so a repeated download leaves
            // existing keys unchanged.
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
            
            Criteria userCrit = new Criteria(Column.getColumn("AaaUserProperty","USER_ID"),userId,QueryConstants.EQUAL);
            userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUserProperty","PROP_NAME"),"PROBE_LOGIN_OPT",QueryConstants.EQUAL));
            // The marker is looked up in the received data, not in the database. getUserDO adds
            // it, with value -1, only in MSP central mode and only for users tied to this probe's
            // customer or to -1.
            Row centralProp = userObj.getRow("AaaUserProperty", userCrit);
            // A missing marker defaults to "0", which the check below treats the same as any value
            // other than "-1".
            String propVal = centralProp!=null?(String) centralProp.get("PROP_VALUE"):"0";
            // Example: a marker of "-1" gives LOGIN_ALLOWED true and leaves the user status as is.
            // No marker gives "0", so the user is set to EXPIRED and LOGIN_ALLOWED becomes false.
            if(!propVal.equals("-1")){
                UserUtil.getInstance().updateUserStatus(userId, "EXPIRED");
                loginProp.set("PROP_VALUE", "false");
            }
            else{
                loginProp.set("PROP_VALUE", "true");
            }
            userInsertObj.addRow(loginProp);
            if(centralProp!=null){
                // The insert loop in updateDBWithDownloadedData has already stored this marker row
                // with the other AaaUserProperty rows. Once turned into LOGIN_ALLOWED, it is
                // removed from the database.
                DataAccess.delete(centralProp);
            }
        }
        DataAccess.add(userInsertObj);
    }
    
    /**
     * Probe-side startup call. It sends the download request and does not return until setRequest
     * has stored the reply.
     */
    public void populateDOFromCS()
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("UserDODownloadRequest");
        // Central reads this region ID to build the user data for this probe, passing it to
        // getDataForProbe and getUserDO.
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute("UserDODownloadRequest", "true");
        request.setAttribute("warmstart", String.valueOf("false"));
        // Carries module 3010 as the notification type, the same ID this listener registered
        // under.
        request.setAttribute("notificationType", String.valueOf(DownloadUserMgmntDOAtStartup.USER_DO_MODULE));

        root.appendChild(request);

        DataObject dataObject = DataObjectUtil.getDataObject(root);
        boolean sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, DownloadUserMgmntDOAtStartup.USER_DO_MODULE, 0);

        // The send is tried with a last argument of 0. Only if that returns false is it sent once
        // more with 1; the second result is not checked further.
        if (!sendStatus) {
            sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, DownloadUserMgmntDOAtStartup.USER_DO_MODULE, 1);
        }
        // Polls with no timeout, and interrupts are swallowed, so only a completed reply ends the
        // wait.
        while (!dataPopulated) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
    //Sending Probe based User DO from Central here
    public static DataObject getDataForProbe(String regionID) 
    {
        // These keys must match the ones read in updateDBWithDownloadedData. If any getter throws,
        // null is returned rather than a partial payload.
        HashMap<String, Object> reqMap = new HashMap<>();
        try {
            reqMap.put("userDO",getUserDO(regionID));
            reqMap.put("adDo",getADDO());
            // Null when no user has a profile image, and the probe side checks for that.
            reqMap.put("imageMap", getProfileImgMap());
            reqMap.put("trustedCerts", getTrustedCerts());
            reqMap.put("rolesDO", getCustomRolesDO());
            DataObject dataObject = DataObjectUtil.getDataObject(reqMap);
            return dataObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one probe's user data. Apart from CONTACTDETAILS, which is left-joined, every join is
     * inner, so a user is sent only if it has rows in all the other joined tables, AaaUserProperty
     * and ITOMUserModules included. Role, service, account-profile and password-profile IDs are
     * then replaced by names. Custom names get "_noc", and in MSP central mode a PROBE_LOGIN_OPT
     * marker is added for users tied to this probe.
     */
    public static com.adventnet.persistence.DataObject getUserDO(String regionID) throws Exception
    {
            SelectQuery userSq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            userSq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaAccount", "AaaAccOwnerProfile", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaPassword", "AaaPasswordStatus", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUser", "User_TZone", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUser", "ITOMUserModules", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUser", "CONTACTDETAILS", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            // For product IDs 6 and 1 only, rows whose authorized role is bvRestricted are
            // filtered out.
            if (FrameworkUtil.getProductId() == 6 || FrameworkUtil.getProductId() == 1) {
                Long[] bvRoles = {AuthUtil.getRoleId("bvRestricted")};			//No I18N
                Criteria criteria=new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),bvRoles,QueryConstants.NOT_IN);
                userSq.setCriteria(criteria);
            }
            userSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject userDO = DataAccess.get(userSq);
            //handling superadmin user 
            Row adminUserRow = userDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),ITOMAAAUtil.getSuperAdminUserName(),QueryConstants.EQUAL,false));
            adminUserRow.set("FIRST_NAME", adminUserRow.get("FIRST_NAME")+"_noc");
            userDO.updateRow(adminUserRow);
            
            Row adminLoginRow = userDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin","NAME"),ITOMAAAUtil.getSuperAdminUserName(),QueryConstants.EQUAL,false));
            adminLoginRow.set("NAME", adminLoginRow.get("NAME")+"_noc");
            userDO.updateRow(adminLoginRow);
            
            Iterator<Row> roleRows = userDO.getRows("AaaAuthorizedRole");
            SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
            rolesSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject rolesDO = DataAccess.get(rolesSq);
            
            // Each authorized-role ID becomes its name, taken from the full AAARole table. Custom
            // roles get "_noc" to match the renamed roles in rolesDO. In MSP central mode the
            // name, suffix included, is then passed through getMSPProbeRoles.
            while(roleRows != null && roleRows.hasNext()){
                Row roleRow = roleRows.next();
                Long roleId = (Long) roleRow.get("ROLE_ID");
                String roleName = (String)rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole","ROLE_ID"),roleId,QueryConstants.EQUAL)).get("NAME");
                if(ITOMAAAUtil.isCustomRole(roleName)){
                    roleName+="_noc";
                }

                if (NmsUtil.isMSPCentral) {
                    roleName = ITOMAAAUtil.getMSPProbeRoles(roleName);
                }
                roleRow.set("ROLE_ID",roleName);
            }
  
            //Sending this customer based account to the probe with which the account is associated with.
            Map<Long,List<Long>> userCustMap = new HashMap<>();
            Long custId = null;
            // Finds the customer whose probe entry equals this region ID. The first match wins,
            // and custId stays null when nothing matches.
            if(NmsUtil.isMSPCentral){
                MSPUtil.getInstance().loadCustomerVsProbeName();
                for(Long custKey : MSPUtil.getInstance().customerVsProbeMap.keySet()){ //No I18N
                    if(regionID.equals(MSPUtil.getInstance().customerVsProbeMap.get(custKey))){
                        custId = custKey;
                        break;
                    }
                }
                userCustMap = MSPUtil.getInstance().getUserCustomerMap();
            }
            
            Iterator<Row> userRows = userDO.getRows("AaaUser");
            while(userRows != null && userRows.hasNext()){
                Row userRow = userRows.next();
                String description =(String)userRow.get("DESCRIPTION");
                Long userId = (Long)userRow.get("USER_ID");
                if(NmsUtil.isMSPCentral){
                    if(userCustMap.containsKey(userId)){
                        List<Long> custList = userCustMap.get(userId);
                        // A user whose customer list contains -1 gets the marker on every probe.
                        // Any other user gets it only when the list contains this probe's
                        // customer.
                        if(custList.contains(-1l) || (custId != null && custList.contains(custId))){
                            Row userProp = new Row("AaaUserProperty");
                            userProp.set("USER_ID", userId);
                            userProp.set("PROP_NAME", "PROBE_LOGIN_OPT");
                            userProp.set("PROP_VALUE", "-1");
                            userDO.addRow(userProp);
                        }
                    }
                    // For a non-custom description containing a space, only the second word is
                    // kept. For example, "Customer Admin" becomes "Admin".
                    if(!ITOMAAAUtil.isCustomRole(description) && description.contains(" ")){
                        userRow.set("DESCRIPTION",description.split(" ")[1]);
                    }
                }
                // Tests the description as read from the row, before any split above. Custom
                // descriptions are never split, because the split excludes them.
                if(ITOMAAAUtil.isCustomRole(description)){
                    description+="_noc";
                    userRow.set("DESCRIPTION",description);
                }
            }
            
            SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
            serviceSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject serviceDO = DataAccess.get(serviceSq);
            
            SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
            accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject accProfileDO = DataAccess.get(accProfileSq);
            
            // Mirror of makeChangesInDOForProbe. Each account's SERVICE_ID and ACCOUNTPROFILE_ID
            // are replaced with the matching NAME values, so the probe can look them up by name.
            Iterator<Row> itr = userDO.getRows("AaaAccount");
            while (itr != null && itr.hasNext()) {
                Row accRow = itr.next();
                Long serviceId = (Long)accRow.get("SERVICE_ID");
                String accProfileId = (String) accProfileDO.getValue("AaaAccAdminProfile", "NAME", new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), accRow.get("ACCOUNTPROFILE_ID"), QueryConstants.EQUAL));
                accRow.set("ACCOUNTPROFILE_ID",accProfileId);
                accRow.set("SERVICE_ID", serviceDO.getValue("AaaService", "NAME", new Criteria(Column.getColumn("AaaService", "SERVICE_ID"), serviceId, QueryConstants.EQUAL)));
                userDO.updateRow(accRow);
            }
            
            SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
            passSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject passDO = DataAccess.get(passSq);
            
            SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
            com.adventnet.persistence.DataObject passRuleDO = DataAccess.get(passRuleSq);
            
            // Password profile and rule IDs are likewise replaced with their NAME values.
            itr = userDO.getRows("AaaPassword");
            while (itr != null && itr.hasNext()) {
                Row passRow = itr.next();
                String passId = (String) passDO.getValue("AaaPasswordProfile", "NAME", new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"), passRow.get("PASSWDPROFILE_ID"), QueryConstants.EQUAL));
                String passruleId = (String) passRuleDO.getValue("AaaPasswordRule", "NAME", new Criteria(Column.getColumn("AaaPasswordRule", "PASSWDRULE_ID"), passRow.get("PASSWDRULE_ID"), QueryConstants.EQUAL));
                passRow.set("PASSWDPROFILE_ID",passId);
                passRow.set("PASSWDRULE_ID", passruleId);
                userDO.updateRow(passRow);
            }
        return userDO;
    }
    
    /**
     * Collects the ADInfo rows that have matching ActiveDirectoryInfo and ADModuleMapping rows,
     * then appends every AAARadiusConfig row, all in one data object.
     */
    public static com.adventnet.persistence.DataObject getADDO() throws Exception
    {
        SelectQuery adSq = new SelectQueryImpl(Table.getTable("ADInfo"));
        adSq.addJoin(new Join("ADInfo", "ActiveDirectoryInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.INNER_JOIN));
        adSq.addJoin(new Join("ADInfo", "ADModuleMapping", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.INNER_JOIN));
        adSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject adDO = DataAccess.get(adSq);
        Iterator<Row> itr = adDO.getRows("ADInfo");
        
        //Turn off auto login and clear login type and all-user privilege for the synced AD entries.
        while (itr.hasNext()) {
            Row adRow = itr.next();
            // Only rows with AUTOLOGIN true are changed. All other rows are sent as stored.
            if((Boolean)adRow.get("AUTOLOGIN")){
                adRow.set("AUTOLOGIN",false);        
                adRow.set("LOGINTYPE",null);        
                adRow.set("ALLUSERPRIVILEGE",null);     
                adDO.updateRow(adRow);
            }
        }
        
        SelectQuery radiusSq = new SelectQueryImpl(Table.getTable("AAARadiusConfig"));
        radiusSq.addSelectColumn(Column.getColumn(null, "*"));
        // Appended here so the RADIUS rows travel inside adDo and are inserted through the
        // AAARadiusConfig entry of the probe's table list.
        adDO.append(DataAccess.get(radiusSq));
        return adDO;
    }
    
    /**
     * Failures while opening or reading the truststore are printed, and whatever was gathered so
     * far is returned. The result is an array, possibly empty, and is never null.
     */
    public static Certificate[] getTrustedCerts()
    {
        OPMCertificateManager certManager = OPMCertificateManager.getInstance();
        List<Certificate> certs = new ArrayList<>();
        try {
            OPMKeystore opmTruststore = new OPMKeystore(certManager.getTrustStorePath(), certManager.getTrustStorePass());
            Enumeration<String> aliases = opmTruststore.getAliases();
            while(aliases.hasMoreElements()) { //To sync only user Certificates and not any default certificates from cacerts.
                String alias = aliases.nextElement();
                if(!alias.startsWith("cacerts_")) //No I18N
                certs.add(opmTruststore.getCertificate(alias));   
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs.toArray(new Certificate[0]);
    }
    
    /**
     * Treats each subfolder of USERS_DIR as a user ID and reads that folder's userprofile.png,
     * when present, whole into the map. Returns null instead of an empty map.
     */
    public static Map<String,Object> getProfileImgMap() throws Exception
    {
        Map<String,Object> imageMap = new HashMap<>();
        File fileStorPath = new File(FileConstants.USERS_DIR);
        for (final File fileEntry : fileStorPath.listFiles()) {
            if (fileEntry.isDirectory()) {
                String userId = fileEntry.getName();
                String folderStoragePath = FileConstants.USERS_DIR + userId;
                File imgStorPath = new File(folderStoragePath + File.separator + "userprofile.png");
                
                if(imgStorPath.exists()){
                    // Read file into a byte array
                    byte[] bFile = Files.readAllBytes(imgStorPath.toPath());
                    imageMap.put(userId, bFile);
                }
            }
        }
        return imageMap.isEmpty()?null:imageMap;
    }
    
    /**
     * Selects roles whose ITOMRole CREATEDBY is not System and that have implied-role rows.
     * Implied-role IDs become role names, and custom role names get "_noc" appended.
     * makeChangesInRolesDOAndSynch on the probe turns the implied-role names back into local IDs.
     */
    public static com.adventnet.persistence.DataObject getCustomRolesDO() throws Exception
    {
        SelectQuery customRoles = new SelectQueryImpl(Table.getTable("AAARole"));
        customRoles.addJoin(new Join("AAARole", "ITOMRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        customRoles.addJoin(new Join("AAARole", "AAAImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ITOMRole","CREATEDBY"),"System",QueryConstants.NOT_EQUAL); //No I18N
        customRoles.setCriteria(criteria);
        customRoles.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject customRolesDO = DataAccess.get(customRoles);
        
        // The full role table is loaded because implied roles may point at roles outside the
        // selected custom set.
        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
        com.adventnet.persistence.DataObject rolesDO = DataAccess.get(rolesSq);
        Iterator<Row> impliedRows = customRolesDO.getRows("AAAImpliedRole");
        while(impliedRows != null && impliedRows.hasNext()){
            Row impliedRow = impliedRows.next();
            Long permissionId = (Long)impliedRow.get("IMPLIEDROLE_ID");
            impliedRow.set("IMPLIEDROLE_ID", rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole","ROLE_ID"),permissionId,QueryConstants.EQUAL)).get("NAME")); //No I18N
            customRolesDO.updateRow(impliedRow);
        }
        
        // Renamed after the implied-role step, so implied-role names are the stored names without
        // any "_noc" suffix.
        Iterator<Row> roleRows = customRolesDO.getRows("AAARole");
        while(roleRows != null && roleRows.hasNext()){
            Row roleRow = roleRows.next();
            String roleName = (String)roleRow.get("NAME");
            if(ITOMAAAUtil.isCustomRole(roleName)){
                roleRow.set("NAME",roleName+"_noc");
                customRolesDO.updateRow(roleRow);
            }
        }
        return customRolesDO;
    }
    @Override
    public int getModuleID() {
        return USER_DO_MODULE;
    }
    
    @Override
    public void shutDown(){
        // Also clears the singleton, so a later getInstance builds and registers a new listener.
        NOCServerCommAPI.getInstance().deRegister(USER_DO_MODULE);
        instance = null;
    } 
}
