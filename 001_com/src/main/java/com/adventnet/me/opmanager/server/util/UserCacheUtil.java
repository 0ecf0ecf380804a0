/*
 * Builds in-memory lookup caches used to resolve API keys to users and to track per-user status.
 * loadOpManagerAPICache reads each API key with its login, account, time zone and service rows,
 * and merges in per-user maps built from auth-method properties, role rows and central-user
 * properties. It stores one OpManagerAPICache per key in the "apicache" region, and per user in
 * "userIdcache". It then fills a customer-to-regional-server-name cache. The singleton's
 * constructor fills two static maps: AppManager password-sync status, and, on server roles 1 or 2,
 * the probe communication keys, which the role-2 branch of the API load reads.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeCacheHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.ehcache.Ehcache;

/**
 * Holds one shared instance, whose construction triggers the static map loads in init.
 */
public class UserCacheUtil {

    /**
     * Created lazily by getInstance. It is never reset, so init runs at most once per class load.
     */
    private static UserCacheUtil userCacheUtil = null;
    /**
     * Maps the first column of CommunicationKeys to the second. It stays null until
     * loadProbeKeyCache runs. loadOpManagerAPICache looks it up by the region ID when the server
     * role is 2.
     */
    public static Map              probeApiKeys    = null;


    private UserCacheUtil() {
        init();
    }


    /**
     * Loads only the static maps. The API key cache is not built here and needs a separate call to
     * loadOpManagerAPICache.
     */
    private void init() {
        if (AppManagerAuthUtil.isAppManagerInstalled()) {
            loadApmUserStatusCache();
        }
        if (NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2) {
            loadProbeKeyCache();
        }

    }


    /**
     * Synchronized so that concurrent first callers create one instance and run init only once.
     */
    public synchronized static UserCacheUtil getInstance() {
        if (userCacheUtil == null) {
            userCacheUtil = new UserCacheUtil();
        }
        return userCacheUtil;
    }


    public void loadOpManagerAPICache() {
        // These stay -1 unless some API key belongs to the super admin. The role-2 System entry
        // below copies them.
        long adminuserid = -1;
        long adminloginid = -1;
        try {
            // All per-user maps are built once before the key loop, so each key costs only map
            // lookups rather than queries. userRoleDO is shared by three of the builders.
            Map<Long, String> userAuthTypeMap = getUserAuthMethodTypeMap();
            DataObject userRoleDO = getUserRoleDO();
            Map<Long, Boolean> userAuthorizationMap = getUserAuthorizationMap(userRoleDO);
            Map<Long, List<String>> userRoleMap = getUserRoleMap(userRoleDO);
            Map<Long, Boolean> userScopeMap = getUserScopeMap(userRoleDO);
            OpManagerLogger.printLog(2, "APICache userAuthorizationMap is " + userAuthorizationMap);
            Map<Long, Map<String, Boolean>> centralUserProps = getCentralUserMap();
            OpManagerCache opmcache = OpManagerCache.getInstance();
            SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
            sq.addSelectColumn(new Column("ApiKey", "*"));
            sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
            sq.addSelectColumn(new Column("AaaLogin", "*"));
            sq.addSelectColumn(new Column("User_TZone", "*"));
            sq.addSelectColumn(new Column("AaaAccount", "*"));
            sq.addSelectColumn(new Column("AaaService", "*"));
            sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
            sq.addJoin(new Join("ApiKeyToUserMap", "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
            sq.addJoin(new Join("AaaLogin", "User_TZone", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" }, 1));
            sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
            sq.addJoin(new Join("AaaAccount", "AaaService", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, 1));
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                // Rows are iterated per API key, so a user with several keys gets one cache object
                // per key.
                Iterator itr = obj.getRows("ApiKey");
                while (itr.hasNext()) {
                    Row apiRow = (Row) itr.next();
                    String apiKey = (String) apiRow.get("APIKEY");
                    OpManagerAPICache apicache = new OpManagerAPICache();
                    // getRow follows the joined relation from the given parent row. The login row
                    // is reached through the key-to-user mapping row, and may be null.
                    Row apiUserRow = obj.getRow("ApiKeyToUserMap", apiRow);
                    Row userRow = obj.getRow("AaaLogin", apiUserRow);
                    Row tzoneRow = obj.getRow("User_TZone", userRow);
                    apicache.setAPIKey(apiKey);
                    if (userRow != null) {
                        String userName = (String) userRow.get("NAME");
                        String domainName = (String) userRow.get("DOMAINNAME");
                        // A domain stored as "-" is cached as null.
                        if ("-".equals(domainName)) {
                            domainName = (String) null;
                        }
                        long userId = (Long) userRow.get("USER_ID");
                        long loginId = (Long) userRow.get("LOGIN_ID");
                        long userCreatedTime = 0;
                        if (ITOMAAAUtil.getSuperAdminUserId().equals(userId)) {
                        	adminuserid =userId;
                        	adminloginid =loginId;
                        }
                        // Each map value is applied only when the user has an entry. Otherwise the
                        // cache object keeps its own default.
                        if(userScopeMap.get(userId)!=null) {
                        	apicache.setIsCustomer(userScopeMap.get(userId));
                        }
                        if((UserUtil.getInstance().getMSPUserType(userId)!=null) && UserUtil.getInstance().getMSPUserType(userId).equals("Customer")) {
                        	apicache.setIsMSPCustomer(true);
                        }
                        if(userAuthTypeMap.get(userId)!=null) {
                        	apicache.setAuthMethod(userAuthTypeMap.get(userId));
                        }
                        if(userAuthorizationMap.get(userId)!=null) {
                        	apicache.setIsUserAuthorized(userAuthorizationMap.get(userId));
                        }                       
                        if(userRoleMap.get(userId)!=null) {
                        	List<String> roles = new ArrayList(userRoleMap.get(userId));
                			roles.retainAll(ITOMAAAUtil.getRoleNamesList());
                			apicache.setUserRole(roles);
                        }
                        apicache.setDomainName(domainName);
                        Row accountRow = obj.getRow("AaaAccount", userRow);
                        if (accountRow != null) {
                            // Created time remains 0 when the login has no account row.
                            userCreatedTime = (Long) accountRow.get("CREATEDTIME");
                            Row serviceRow = obj.getRow("AaaService", accountRow);
                            if (serviceRow != null && serviceRow.get("NAME") != null) {
                                apicache.setServiceName((String) serviceRow.get("NAME"));
                            }
                        }
                        Map<String, Boolean> userModuleMap = UserUtil.getInstance().getUserModuleMap(userId);
                        Map<String, Boolean> visibleModuleMap = UserUtil.getInstance().getUserVisibleModuleMap(userId);
						apicache.setUserModuleMap(userModuleMap);
                        // MSP central and NetFlow compute the flag from the user's modules. Other
                        // non-OPM editions mark all modules enabled. OPM otherwise leaves the
                        // default unset.
                        if (NmsUtil.isMSPCentral || NmsUtil.isNetFlow) {
                        	boolean isAllModulesEnabled =(isAllModulesEnabled(apicache.getUserModuleMap()));
                        	apicache.setIsAllModulesEnabled(isAllModulesEnabled);
                        }
                        else if(!NmsUtil.isOPM) {
                        	apicache.setIsAllModulesEnabled(true);
                        }
                        apicache.setVisibleModuleMap(visibleModuleMap);
                        apicache.setUserName(userName);
                        apicache.setUserId(userId);
                        apicache.setLoginId(loginId);
                        apicache.setCreatedTime(userCreatedTime);
                    }
                    // A missing or empty time zone falls back to the server JVM's default zone ID.
                    if (tzoneRow != null && tzoneRow.get("ZONE_ID") != null) {
                        String timeZone = (String) tzoneRow.get("ZONE_ID");
                        apicache.setTimeZone(timeZone);
                    }
                    else {
                        apicache.setTimeZone(TimeZone.getDefault().getID());
                    }
                    // This is the same product and context test that makes getCentralUserMap
                    // return a map rather than null, so centralUserProps is non-null inside this
                    // branch.
                    if ((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 2) && FrameworkUtil.getProductContext() == 2) {
                        Long userId = apicache.getUserId();
                        if (centralUserProps.containsKey(userId)) {
                            if (centralUserProps.get(userId).containsKey("CENTRAL_USER")) {
                                apicache.setCentralUser(centralUserProps.get(userId).get("CENTRAL_USER"));
                            }
                            if (centralUserProps.get(userId).containsKey("LOGIN_ALLOWED")) {
                                apicache.setLoginAllowed(centralUserProps.get(userId).get("LOGIN_ALLOWED"));
                            }
                        }
                    }
                    Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(userRoleMap.get(apicache.getUserId()));
                    apicache.setPermissions(permissions);
                    // The same object goes into both regions. A user with several keys ends up in
                    // userIdcache with whichever key was processed last.
                    opmcache.put("apicache", apiKey, apicache, true);
                if (userRow != null) {
                	opmcache.put("userIdcache", apicache.getUserId(), apicache, true);
                }
             }
            }
            // On role 2, a synthetic "System" administrator entry is keyed by this region's probe
            // key, and it reuses the super admin IDs captured in the loop.
            if (NmsUtil.getServerRole() == 2) {
                String apiKey = (String) probeApiKeys.get(NOCServerCommAPI.getInstance().getRegionID());
                if (apiKey != null) {
                    OpManagerAPICache apicache = new OpManagerAPICache();
                    apicache.setAPIKey(apiKey);
                    apicache.setDomainName("NULL");
                    apicache.setUserName("System");
                    apicache.setUserId(adminuserid);
                    apicache.setLoginId(adminloginid);
                    apicache.setIsCustomer(false);
					apicache.setIsUserAuthorized(true);
                    apicache.setUserRole(Collections.singletonList("Administrator"));
                    String timeZone = TimeZone.getDefault().getID();
                    apicache.setTimeZone(timeZone);
                    opmcache.put("apicache", apiKey, apicache, true);
                }
            }

            /***
             * Load ProbeCache
             ***/

            OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
            // Fills probeCache with customer ID to regional server name, joined on the server's
            // STARTID.
            String q = "select crs.CUSTOMERID,rsi.NAME from RegionalServerInfo rsi INNER JOIN CustomerToRegionalServerMap crs ON rsi.STARTID=crs.REGIONALSERVERID";
            // The statement is borrowed from a pool by its ID and must be handed back, which the
            // finally block does even when the query fails.
            int count = NmsUtil.relapi.getPreparedStatementID(q);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(count);
            ResultSet rs = null;
            try {
                PreparedStatement prepareStmt = (PreparedStatement) ps.getPreparedStatement();
                rs = NmsUtil.relapi.executeQuery(prepareStmt);
                while (rs.next()) {
                    probeCache.put(rs.getLong(1), rs.getString(2));
                }
            }
            catch (Exception e) {
                // A failure here is only printed, so the success message below is still logged.
                e.printStackTrace();
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (Exception e) {
                    }
                }
                NmsUtil.relapi.returnPreparedStatement(ps);
            }

            OpManagerLogger.printLog(2, "APICache added successfully");
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while adding APICache", ex);
        }
    }


    /**
     * Only "apicache" is cleared. "userIdcache" entries are overwritten only for users who still
     * have keys. The finally block reloads even if clearing throws.
     */
    public void reloadOpManagerAPICache() {
        try {
            Ehcache ehcache = OpManagerCache.getInstance().getEhcache("apicache");
            ehcache.removeAll();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            loadOpManagerAPICache();
        }
    }

    
	/**
	 * In MSP editions, every user listed in UsertoCustomerMap is marked false, and other users get
	 * no entry. Elsewhere, each login in the shared role DataObject maps to true when its roles
	 * grant "bvRestricted".
	 */
	private Map<Long, Boolean> getUserScopeMap(DataObject dataObj) {
		Map<Long, Boolean> scopeMap = new HashMap();
		try {
			if(NmsUtil.isMSPEdition) {
		 	 SelectQuery sq = new SelectQueryImpl(new Table("UsertoCustomerMap"));
      	     sq.addSelectColumn(new Column("UsertoCustomerMap","*"));

                DataObject obj1 = DataAccess.get(sq);
                if (!obj1.isEmpty()) {
                    Iterator<Row> itr = obj1.getRows("UsertoCustomerMap");
                    while (itr.hasNext()) {
                        Row r = itr.next();
                        long userId =(Long) r.get("USERID");
                        long customerId=(Long) r.get("CUSTOMERID");
                        scopeMap.put(userId, false);
                    }
                }
			}
			else {
			Iterator<Row> itr = dataObj.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                long userId = (Long) row.get("USER_ID");
                // Only the first account row of the login is used to collect roles.
                Row accRow = dataObj.getFirstRow("AaaAccount",row);
                List<String> rolesList = new ArrayList<>();
                Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole", accRow);
                while (iter.hasNext()){
					Row authRow = iter.next();
					Row roleRow = dataObj.getRow("AaaRole", authRow);
					String role = roleRow.get("NAME").toString();
					rolesList.add(role);
				}
                Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(rolesList);
                boolean isBvUser = permissions.contains("bvRestricted");
                scopeMap.put(userId, isBvUser);
            }
			}}
		catch (Exception e) {
			// After an exception, the map keeps only the users processed before it.
			OpManagerLogger.printErr(2, "Exception while getting getUserScopeMap ", e);
		}

		return scopeMap;
	}
	
	/**
	 * Maps user ID to the AUTH_METHOD value from AaaUserProperty. A user with no such property
	 * gets no entry, and loadOpManagerAPICache then leaves the auth method unset.
	 */
	private Map<Long, String> getUserAuthMethodTypeMap() {
		Map<Long, String> authTypeMap = new HashMap();
		try {
			Criteria crit = new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "AUTH_METHOD", 0);
			DataObject obj = DataAccess.get("AaaUserProperty", crit);
			if (!obj.isEmpty()) {
				Iterator<Row> itr = obj.getRows("AaaUserProperty");
				while (itr.hasNext()) {
					Row r = itr.next();
					long userId = (Long) r.get("USER_ID");
					String authType =(String) r.get("PROP_VALUE");
					authTypeMap.put(userId,authType);
				}
			}
		}
		catch (Exception e) {
			OpManagerLogger.printErr(2, "Exception while getting getUserScopeMap ", e);
		}

		return authTypeMap;
	}


    /**
     * Fetches logins with their accounts and authorized roles, limited to the role names in
     * validRoles. The returned DataObject is walked by the scope, role and authorization builders.
     */
    private DataObject getUserRoleDO() throws DataAccessException {
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");

        // Valid names are the ITOM role names, the restriction permission names, and "superadmin".
        List<String> validRoles=new ArrayList<>();
        validRoles.addAll(ITOMAAAUtil.getRoleNamesList());
        validRoles.addAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
        validRoles.add("superadmin");
        Criteria rolecrit = new Criteria(new Column("AaaRole", "NAME"), validRoles.toArray(), 8);

        DataObject dataObj = DataAccess.get(tables, rolecrit);

        return dataObj;
    }


    /**
     * Maps each login's USER_ID to the names of all roles authorized on its first account, keeping
     * duplicates and fetch order.
     */
    private Map<Long, List<String>> getUserRoleMap(DataObject dataObj) {
        Map<Long, List<String>> userRoleMap = new HashMap();
        try {
            Iterator<Row> itr = dataObj.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row row = itr.next();
                long userId = (Long) row.get("USER_ID");
                Row accRow = dataObj.getFirstRow("AaaAccount",row);
                List<String> rolesList = new ArrayList<>();
                Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole", accRow);
                while (iter.hasNext()){
                    Row authRow = iter.next();
                    Row roleRow = dataObj.getRow("AaaRole", authRow);
                    String role = roleRow.get("NAME").toString();
                    rolesList.add(role);
                }
                userRoleMap.put(userId, rolesList);
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(2, "Exception while getting getUserRoleMap ", e);
        }
        return userRoleMap;
    }


    /**
     * Authorization looks at only one role per user, the first reached through getRow. The user is
     * authorized if that role grants adminAccess, or grants neither operatorAccess nor
     * guestAccess. For example, operatorAccess alone gives false, while adminAccess plus
     * operatorAccess gives true.
     */
    private Map<Long, Boolean> getUserAuthorizationMap(DataObject dObj) {
    		Map<Long, Boolean> authorizationMap=new HashMap();
        try {
            Iterator<Row> itr = dObj.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row r = itr.next();
                long userId = (Long) r.get("USER_ID");
                Row accRow = dObj.getRow("AaaAccount", r);
                Row authRow = dObj.getRow("AaaAuthorizedRole", accRow);
                Row roleRow = dObj.getRow("AaaRole", authRow);
                Set<String> permissions =ITOMAAAUtil.getAllPermissionsForRoles(Collections.singleton((String) roleRow.get("NAME")));
                boolean authorized = false;
                if((permissions.contains("adminAccess"))||((!permissions.contains("operatorAccess"))&& !(permissions.contains("guestAccess")))) {
                    authorized = true;
                }
                authorizationMap.put(userId, authorized);
           }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(2, "Exception while getting getUserAuthorizationMap ", e);
        }

      return authorizationMap;
    }

    
    
    /**
     * When the APMUSERSYNC query returns nothing, it seeds one row per matching AaaUser with
     * status false, both in the database and in userSyncStatus. Otherwise it copies each stored
     * SYNC_STATUS into the map.
     */
    public void loadApmUserStatusCache() {
        try {
        	Criteria criteria = new Criteria(new Column("APMUSERSYNC", "USER_ID"), Integer.valueOf(-1), 1);
            DataObject dataObject = DataAccess.get("APMUSERSYNC", criteria);
            Iterator itr = dataObject.getRows("APMUSERSYNC");
            if(dataObject.isEmpty()) {
      	      Criteria cri = new Criteria(new Column("AaaUser", "USER_ID"), Integer.valueOf(-1), 1);
      	      DataObject d = DataAccess.get("AaaUser", cri); 
      		   Iterator iterator = d.getRows("AaaUser");
      		   DataObject db = DataAccess.constructDataObject();
      		   while(iterator.hasNext()) {
      		    	Row r = (Row) iterator.next();
      		    	Row row = new Row("APMUSERSYNC");
                    row.set("USER_ID", r.get("USER_ID"));
                    db.addRow(row);
                    userSyncStatus.put(row.get("USER_ID"), Boolean.valueOf(false));
      		    }
      		    DataAccess.add(db);
            }
      		    while(itr.hasNext())
                {
      		      Row row = (Row) itr.next();
                  userSyncStatus.put(row.get("USER_ID"), (Boolean)row.get("SYNC_STATUS"));
                }
      		    OpManagerLogger.printLog(1, "AppManager Password Sync Status Added Successfully");
      	   }
        catch (Exception e) {
               OpManagerLogger.printErr(1, "Exception while adding AppManager Password Sync Status ", e);
          }
        OpManagerLogger.printLog(1,"APM_PLUGIN : loadApmUserStatusCache : userSyncStatus : " + userSyncStatus);
    }
    
    /**
     * An empty map triggers a reload first. Unknown users, or users whose status is null, read as
     * false.
     */
    public Boolean getUserSyncStatus(Long userId)
    {
      if (userSyncStatus.isEmpty()) {
        loadApmUserStatusCache();
      }
      if (userSyncStatus.get(userId) != null) {
        return (Boolean)userSyncStatus.get(userId);
      }
      return Boolean.valueOf(false);
    }
    
    /**
     * Only users already in the map are updated, and only in memory. This method does not write
     * the APMUSERSYNC table.
     */
    public void updateAPMUserSyncStatus(Long userId, Boolean syncStatus)
    {
      if (userSyncStatus.isEmpty()) {
        loadApmUserStatusCache();
      }
      Object status = userSyncStatus.get(userId);
      if (status != null)
      {
        userSyncStatus.put(userId, syncStatus);
        OpManagerLogger.printLog(1, "AppManager Password Sync Status Updated Successfully");
      }
      else
      {
        OpManagerLogger.printLog(1, "AppManager Password Sync Status Update Failed. User Does not Exist.");
      }
    }

    

    /**
     * Static, so the sync status is shared by every caller. Keys are the USER_ID objects taken
     * from rows, and values are Boolean statuses.
     */
    private static Map             userSyncStatus  = new HashMap();

	/**
	 * Load all the ApiKeys and store them in a HashMap
	 */
    public static void loadProbeKeyCache() {
        // The map is replaced on each call, so a failed query leaves it empty rather than null.
        probeApiKeys = new HashMap();
        String query = "select * from CommunicationKeys";
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement st = null;
        try {
            // Uses its own connection instead of the pooled statement API, and closes statement,
            // result set and connection in finally.
            con = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
            st = con.prepareStatement(query);
            rs = st.executeQuery();
            while (rs.next()) {
                // If a key appears twice, the later row's value wins.
                probeApiKeys.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null unless the product ID is 4 or 2 and the context is 2. Otherwise it maps user ID
     * to property name to a flag, for CENTRAL_USER and LOGIN_ALLOWED. Boolean.valueOf yields true
     * only for "true" in any letter case, so any other value or null gives false.
     */
    public Map<Long, Map<String, Boolean>> getCentralUserMap() throws DataAccessException {
    	if ((FrameworkUtil.getProductId() != 4 && FrameworkUtil.getProductId() != 2) || FrameworkUtil.getProductContext() != 2) {
			return null;
		}
    	Map<Long, Map<String, Boolean>> map = new HashMap<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), new String[]{"CENTRAL_USER","LOGIN_ALLOWED"}, 8));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = DataAccess.get(sq);
		Iterator<Row> rows = dataObject.getRows("AaaUserProperty");
		while(rows.hasNext()) {
			final Row propRow = rows.next();
			final Long userId = (Long) propRow.get("USER_ID");
			// Each user's inner map is created on the first property row seen for that user.
			if (!map.containsKey(userId)) {
				map.put(userId, new HashMap<>(2));
			}
			map.get(userId).put((String) propRow.get("PROP_NAME"), Boolean.valueOf((String) propRow.get("PROP_VALUE")));
		}
    	return map;
	}

	/**
	 * An empty map gives false. Otherwise the result is true only when every module name among the
	 * product default map's values is mapped to true in userModuleMap.
	 */
	public boolean isAllModulesEnabled(Map<String, Boolean> userModuleMap) {
		if (userModuleMap.isEmpty())
			return false;
		else {
			final Map<String, String> productsModuleMap = UserUtil.getInstance().getDefaultModuleMapForProducts();
			for (String moduleName : productsModuleMap.values()) {
				if (!(userModuleMap.get(moduleName))) {
					return false;
				}
			}
			return true;
		}
	}
}
