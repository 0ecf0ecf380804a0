/*
 * Builds and refreshes in-memory caches of user data: an API-key cache, per-user AppManager
 * password-sync flags and probe communication keys. loadOpManagerAPICache reads API keys joined to
 * login, timezone, account and service rows. It merges them with per-user maps of roles,
 * authorization, scope, auth method and central-user properties built by the private helpers. It
 * stores one OpManagerAPICache per key in the "apicache" region and per user id in "userIdcache".
 * The singleton's constructor loads sync flags and probe keys, depending on installation and
 * server role, and reloadOpManagerAPICache clears only the "apicache" region before rebuilding it.
 */
package com.adventnet.me.opmanager.server.util;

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
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;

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

public class UserCacheUtil {

	/**
	 * Lazily created single instance; getInstance is synchronized, so init runs once even when
	 * several threads ask for it at the same time.
	 */
	private static UserCacheUtil userCacheUtil = null;
	/**
	 * Probe id to API key. It stays null until loadProbeKeyCache runs, and each run replaces it
	 * with a new map.
	 */
	public static Map probeApiKeys = null;
	
	/**
	 * User id to AppManager sync flag, static and shared by every caller; the getter and updater
	 * reload it from the database whenever it is empty.
	 */
	private static Map userSyncStatus = new HashMap();

	/**
	 * Private, so loading happens only through getInstance, on first use.
	 */
	private UserCacheUtil() {
		init();
	}

	private void init() {
		if (AppManagerAuthUtil.isAppManagerInstalled()) {
			loadApmUserStatusCache();
		}
		// Probe keys are loaded only for server roles 1 and 2; the role-2 branch of
		// loadOpManagerAPICache reads them by region id.
		if (NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2) {
			loadProbeKeyCache();
		}
	}

	public static synchronized UserCacheUtil getInstance() {
		if (userCacheUtil == null) {
			userCacheUtil = new UserCacheUtil();
		}
		return userCacheUtil;
	}

	public void loadOpManagerAPICache() {
		// These stay -1 unless a super admin row with an API key is met in the loop; the System
		// entries built later copy whatever value they hold.
		long adminuserid = -1l;
		long adminloginid = -1l;
		try {
			// Per-user maps are built once before the loop, so each API-key row needs only map
			// lookups; one role DataObject feeds the authorization, role and scope maps.
			final Map<Long,String> userAuthTypeMap = getUserAuthMethodTypeMap();
			final DataObject userRoleDO = getUserRoleDO();
			Map<Long,Boolean> userAuthorizationMap = getUserAuthorizationMap(userRoleDO);
			Map<Long,List<String>> userRoleMap = getUserRoleMap(userRoleDO);
			Map<Long,Boolean> userScopeMap = getUserScopeMap(userRoleDO);
			OpManagerLogger.printLog(2, "APICache userAuthorizationMap is "+userAuthorizationMap);
			// Null outside the product and context check in getCentralUserMap; it is only
			// dereferenced under the same check further down.
			Map<Long,Map<String,Boolean>> centralUserProps = getCentralUserMap();
			final ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));

			sq.addSelectColumn(new Column("ApiKey", "*"));
			sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
			sq.addSelectColumn(new Column("AaaLogin", "*"));
			sq.addSelectColumn(new Column("User_TZone", "*"));
			sq.addSelectColumn(new Column("AaaAccount", "*"));
			sq.addSelectColumn(new Column("AaaService", "*"));
			// The first two joins use type 2 and the last three type 1; the loop still checks the
			// login, timezone, account and service rows for null before reading them.
			sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
			sq.addJoin(new Join("ApiKeyToUserMap", "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
			sq.addJoin(new Join("AaaLogin", "User_TZone", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			sq.addJoin(new Join("AaaAccount", "AaaService", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, 1));
			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				Iterator itr = obj.getRows("ApiKey");
				while (itr.hasNext()) {
					Row apiRow = (Row) itr.next();
					String apiKeyFromDB = (String) apiRow.get("APIKEY");

					// The stored key is decrypted first, and the plain key becomes the "apicache"
					// lookup key.
					final String apiKey = new APIKeyGenerator().decryptAPIKey(apiKeyFromDB);

					final OpManagerAPICache apicache = new OpManagerAPICache();
					final Row apiUserRow = obj.getRow("ApiKeyToUserMap", apiRow);
					Row userRow = obj.getRow("AaaLogin", apiUserRow);
					Row tzoneRow = obj.getRow("User_TZone", userRow);

					apicache.setAPIKey(apiKey);
					Map<String,Boolean> userModuleMap = new HashMap<>();
					if(userRow != null) {
						final String userName = (String) userRow.get("NAME");
						String domainName = (String) userRow.get("DOMAINNAME");
						// A domain of "-" is cached as null.
						if("-".equals(domainName))
						{
							domainName = (String) null;
						}
						final long userId = (Long) userRow.get("USER_ID");
						final long loginId = (Long) userRow.get("LOGIN_ID");
						long userCreatedTime=0;
						// Remembers the super admin's ids for the System entries made for role-2
						// servers after the loop.
						if(ITOMAAAUtil.getSuperAdminUserId().equals(userId)) {
							adminuserid = userId;
							adminloginid = loginId;
						}
						// In the MSP edition this is false for each user in UsertoCustomerMap;
						// otherwise it is true when the user's permissions contain "bvRestricted".
						if(userScopeMap.get(userId) != null){
							apicache.setIsCustomer(userScopeMap.get(userId));
						}

						if(UserUtil.getInstance().getMSPUserType(userId) != null && UserUtil.getInstance().getMSPUserType(userId).equals("Customer"))

						{
							apicache.setIsMSPCustomer(true);
						}

						if(userAuthTypeMap.get(userId) != null) {
							apicache.setAuthMethod(userAuthTypeMap.get(userId));
						}

						if(userAuthorizationMap.get(userId) !=null)
						{
							apicache.setIsUserAuthorized(userAuthorizationMap.get(userId));
						}

						if(userRoleMap.get(userId) != null){

							// Copied because retainAll changes the list in place; names outside
							// getRoleNamesList, such as restriction entries or "superadmin"
							// matched by getUserRoleDO, are dropped from the cached roles unless
							// that list also holds them.
							List<String> roles = new ArrayList<String>(userRoleMap.get(userId));
							roles.retainAll(ITOMAAAUtil.getRoleNamesList());
							apicache.setUserRole(roles);
						}

						apicache.setDomainName(domainName);
						final Row accountRow = obj.getRow("AaaAccount", userRow);
						
						if(accountRow !=null) {
							// Stays 0 when the login has no account row.
							userCreatedTime = (Long) accountRow.get("CREATEDTIME");
							final Row serviceRow = obj.getRow("AaaService",accountRow);
							if(serviceRow !=null && serviceRow.get("NAME")!=null)
							{
								apicache.setServiceName((String)serviceRow.get("NAME"));
							}
						}
						// Replaces the empty map made above; for a key row without a login row the
						// empty map is what reaches getAllPermissionsForRoles below.
						userModuleMap = UserUtil.getInstance().getUserModuleMap(userId);
						Map<String,Boolean> visibleModuleMap = UserUtil.getInstance().getUserVisibleModuleMap(userId);
						apicache.setUserModuleMap(userModuleMap);
						// MSP, NetFlow and Lite editions compute both flags from the module map;
						// editions that are neither OPM nor OPMPLUS get both set to true; OPM and
						// OPMPLUS outside those three leave them at their OpManagerAPICache
						// defaults.
						if(NmsUtil.isMSPEdition || NmsUtil.isNetFlow ||  NmsUtil.isOPMLiteEdition) {
							boolean isAllModulesEnabled = isAllModulesEnabled(apicache.getUserModuleMap());
							apicache.setIsAllModulesEnabled(isAllModulesEnabled);
							apicache.setAllCoreModulesEnabled(isAllCoreModulesEnabled(userModuleMap));
						} 
						else if (!NmsUtil.isOPM && !NmsUtil.isOPMPLUS) {
							apicache.setIsAllModulesEnabled(true);
							apicache.setAllCoreModulesEnabled(true);
						}
						apicache.setVisibleModuleMap(visibleModuleMap);
						apicache.setUserName(userName);
						apicache.setUserId(userId);
						apicache.setLoginId(loginId);
						apicache.setCreatedTime(userCreatedTime);
					}
					// Falls back to the JVM default zone when the user has no zone row or no
					// ZONE_ID.
					if(tzoneRow !=null && tzoneRow.get("ZONE_ID") !=null){

						final String timeZone = (String) tzoneRow.get("ZONE_ID");
						apicache.setTimeZone(timeZone);
					} else {
						apicache.setTimeZone(TimeZone.getDefault().getID());
					}
					if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 2) && FrameworkUtil.getProductContext() == 2) {
						Long userId = apicache.getUserId();
						if(centralUserProps.containsKey(userId)) {
							if(centralUserProps.get(userId).containsKey("CENTRAL_USER")) {
								apicache.setCentralUser((Boolean) centralUserProps.get(userId).get("CENTRAL_USER"));
							}
							if(centralUserProps.get(userId).containsKey("LOGIN_ALLOWED")) {
								apicache.setLoginAllowed((Boolean) centralUserProps.get(userId).get("LOGIN_ALLOWED"));
							}
						}
					}
					// Uses the unfiltered role list from userRoleMap, so roles removed by
					// retainAll above still count toward permissions.
					final Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(userRoleMap.get(apicache.getUserId()),apicache.isAllCoreModulesEnabled(),userModuleMap);
					apicache.setPermissions(permissions);
					
					// Every key goes into "apicache"; only keys with a login row are also cached
					// by user id.
					cacheUtil.put("apicache", apiKey, apicache);
					if(userRow !=null) {
						cacheUtil.put("userIdcache", apicache.getUserId(), apicache);
					}
				}
			}
			// Role 2 registers System entries with the super admin's ids and the Administrator
			// role: one for this server's region key from probeApiKeys if present, and always one
			// for the DistributedProbeUtil auth key.
			if((NmsUtil.getServerRole() == 2)) {
				String apiKey = (String) probeApiKeys.get(NOCServerCommAPI.getInstance().getRegionID());
				if(apiKey != null)
				{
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
					cacheUtil.put("apicache", apiKey, apicache);
				}
				String authKey = DistributedProbeUtil.getAuthKey();
				OpManagerAPICache apicache = new OpManagerAPICache();
				apicache.setAPIKey(authKey);
				apicache.setDomainName("NULL");
				apicache.setUserName("System");
				apicache.setUserId(adminuserid);
				apicache.setLoginId(adminloginid);
				apicache.setIsCustomer(false);
				apicache.setIsUserAuthorized(true); 
				apicache.setUserRole(Collections.singletonList("Administrator"));
				String timeZone = TimeZone.getDefault().getID();
				apicache.setTimeZone(timeZone);
				cacheUtil.put("apicache", authKey, apicache);
			}
			// Fills a start id to region name cache from RegionalServerInfo. Errors here are
			// printed and do not stop the rest of the load.
			OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
			String q = "select STARTID,NAME from RegionalServerInfo";
			int count = NmsUtil.relapi.getPreparedStatementID(q);
			PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(count);
			ResultSet rs = null;
			try {
				PreparedStatement prepareStmt = ps.getPreparedStatement();
				rs = NmsUtil.relapi.executeQuery(prepareStmt);
				while(rs.next()) {
					probeCache.put(rs.getLong(1),rs.getString(2));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				if(rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				// The pooled statement is handed back in finally, so a failed query does not keep
				// it.
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			// Only on MSP central servers, each ReportSettings row maps its CUSTOMERID to its ID
			// through MSPUtil.
			if(NmsUtil.isMSPCentral) {
				try {
					final SelectQuery query = new SelectQueryImpl(new Table("ReportSettings"));
					query.addSelectColumn(new Column("ReportSettings","*"));
					DataObject widgetDo = DataAccess.get(query);
					Iterator itr = widgetDo.getRows("ReportSettings");
					while (itr.hasNext()) {
						final Row widgetRow = (Row) itr.next();
						MSPUtil.getInstance().setCustomerIDVsWidgetIDMap(((Long)widgetRow.get("CUSTOMERID")), (Long)widgetRow.get("ID"));
					} 

				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			OpManagerLogger.printLog(2, "APICache added successfully");
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(2, "Exception while adding APICache", ex);
		}
	}
	
	/**
	 * Clearing sits in try with loading in finally, so the rebuild runs even if removeAll fails.
	 * "userIdcache" is not cleared, and its entries are overwritten only for users that still have
	 * keys.
	 */
	public void reloadOpManagerAPICache() {
		try {
			ITOMCacheUtil.getInstance().removeAll("apicache");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			loadOpManagerAPICache();
		}
	}

	

	/**
	 * Non-MSP editions walk the role DataObject and map each login to whether its roles grant
	 * "bvRestricted". The MSP edition ignores dataObj and marks every mapped user false. On error
	 * the partly filled map is returned.
	 */
	private Map<Long,Boolean> getUserScopeMap(DataObject dataObj){
		 Map<Long,Boolean> scopeMap = new HashMap();
		try {

			 if(NmsUtil.isMSPEdition) {
				final  SelectQuery sq = new SelectQueryImpl(new Table("UsertoCustomerMap")); 
				sq.addSelectColumn(new Column("UsertoCustomerMap","*"));
				final DataObject obj = DataAccess.get(sq);
				
				if(!obj.isEmpty()) {
					Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
					
				while(itr.hasNext()) {
				
					Row r = itr.next();
					final long userId = (Long) r.get("USERID");
					final long customerId = (Long) r.get("CUSTOMERID");
					scopeMap.put(userId,false);
					}
				}
				
			 }else {
				Iterator<Row> itr = dataObj.getRows("AaaLogin");
				while(itr.hasNext()){
				
				Row row = itr.next();
				final long userId = (Long)row.get("USER_ID");
				final Row accRow = dataObj.getFirstRow("AaaAccount",row);
				List<String> rolesList = new ArrayList<String>();
				Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole",accRow);
				while(iter.hasNext())
				{
					final Row authRow = iter.next();
					final Row roleRow = dataObj.getRow("AaaRole",authRow);
					final String role = roleRow.get("NAME").toString();
					rolesList.add(role);
				}
				
				
				Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(rolesList);
				// Example: roles whose permission set is {"bvRestricted", "guestAccess"} give
				// true; {"adminAccess"} gives false.
				boolean isBvUser = (permissions.contains("bvRestricted")) ? true : false;
				scopeMap.put(userId, isBvUser);
				
				}
			}
			
		}catch (Exception e) {
			OpManagerLogger.printErr(2, "Exception while getting getUserScopeMap ", e);
		}
		
		return scopeMap;
	}

	/**
	 * Maps user id to the PROP_VALUE of the AUTH_METHOD user property; if a user has several such
	 * rows, the last one read wins. On error the partial map is returned.
	 */
	private Map<Long,String> getUserAuthMethodTypeMap() {
		Map<Long,String> authTypeMap = new HashMap();
		try {
			Criteria crit = new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "AUTH_METHOD", 0 );
			DataObject obj = DataAccess.get("AaaUserProperty", crit);
			if(!obj.isEmpty()) {
				Iterator<Row> itr = obj.getRows("AaaUserProperty");
				while(itr.hasNext()) {
					Row r = itr.next();
					final long userId = (Long) r.get("USER_ID");
					final String authType = (String) r.get("PROP_VALUE");
					authTypeMap.put(userId, authType);
				}
			}
		}catch (Exception e) {
			OpManagerLogger.printErr(2, "Exception while getting getUserScopeMap ", e);
		}
		
		return authTypeMap;
	}

	/**
	 * Fetches the five AAA tables limited to role rows whose NAME is in validRoles, so users
	 * holding only other roles are absent from every map built from it. A DataAccessException
	 * propagates and aborts loadOpManagerAPICache.
	 */
	private DataObject getUserRoleDO() throws DataAccessException {
		
		// Tables to be used for fetching user roles
		List tables = new ArrayList();
		tables.add("AaaLogin");
		tables.add("AaaUser");
		tables.add("AaaAccount");
		tables.add("AaaAuthorizedRole");
		tables.add("AaaRole");
		
		// Valid Roles 
		List<String> validRoles = new ArrayList<>();
		validRoles.addAll(ITOMAAAUtil.getRoleNamesList());
		validRoles.addAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
		validRoles.add("superadmin");
		
		// Matches AaaRole.NAME against the whole validRoles list in one criterion.
		Criteria rolecrit = new Criteria(new Column("AaaRole", "NAME"),validRoles.toArray(), 8);
		
		DataObject dataObj = DataAccess.get(tables, rolecrit);
		
		return dataObj;			
	}
	
	/**
	 * Maps each login's user id to the role names reached through its first account row; roles
	 * here are not filtered by getRoleNamesList.
	 */
	private Map<Long,List<String>> getUserRoleMap(DataObject dataObj){
		 Map<Long,List<String>> userRoleMap = new HashMap();
		try {
				
				Iterator<Row> itr = dataObj.getRows("AaaLogin");
				while(itr.hasNext()){
				
				Row row = itr.next();
				final long userId = (Long)row.get("USER_ID");
				final Row accRow = dataObj.getFirstRow("AaaAccount",row);
				List<String> rolesList = new ArrayList<String>();
				Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole",accRow);
				while(iter.hasNext())
				{
					final Row authRow = iter.next();
					final Row roleRow = dataObj.getRow("AaaRole",authRow);
					final String role = roleRow.get("NAME").toString();
					rolesList.add(role);
				}
				userRoleMap.put(userId, rolesList);
				}
			
		}catch (Exception e) {
			OpManagerLogger.printErr(2, "Exception while getting getUserRoleMap ", e);
		}
		
		return userRoleMap;
	}

	/**
	 * A user is authorized when the permissions include "adminAccess", or include neither
	 * "operatorAccess" nor "guestAccess". Example: {"operatorAccess"} gives false,
	 * {"adminAccess","operatorAccess"} gives true, and an empty set gives true.
	 */
	private Map<Long,Boolean> getUserAuthorizationMap(DataObject dObj){
		Map<Long,Boolean> authorizationMap = new HashMap();

		try {
			Iterator<Row> itr = dObj.getRows("AaaLogin");
			while (itr.hasNext()) {
				final Row r = itr.next();
				final long userId = (Long) r.get("USER_ID");
				boolean authorized = false;
				final Row accRow = dObj.getRow("AaaAccount",r);
				List<String> rolesList = new ArrayList<String>();
				Iterator<Row> authRows = dObj.getRows("AaaAuthorizedRole",accRow);
				
				while (authRows.hasNext()) {						
					final Row authRow = authRows.next();
					final Row roleRow = dObj.getRow("AaaRole",authRow);
					rolesList.add((String) roleRow.get("NAME"));
				}
				
				Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(rolesList);
				if(permissions.contains("adminAccess") || (!permissions.contains("operatorAccess") && !permissions.contains("guestAccess"))) {
					authorized = true;
				}
				authorizationMap.put(userId, authorized);
			}
		}catch (Exception e) {
			OpManagerLogger.printErr(2, "Exception while getting getUserAuthorizationMap ", e);
		}

		return authorizationMap;
	}

	/**
	 * Fills userSyncStatus from APMUSERSYNC rows filtered on USER_ID against -1. If none exist, it
	 * seeds one row per AaaUser under the same filter with only USER_ID set, stores those rows,
	 * and records false for each. Errors are logged and leave whatever was already loaded.
	 */
	public void loadApmUserStatusCache() {
		try {
			Criteria criteria = new Criteria(new Column("APMUSERSYNC","USER_ID"), -1, 1);
			DataObject dataObject = DataAccess.get("APMUSERSYNC", criteria);
			// Taken before seeding, so it walks only rows that existed; seeded users get their
			// false flag inside the seeding loop instead.
			Iterator itr = dataObject.getRows("APMUSERSYNC");
			if(dataObject.isEmpty()) {
				Criteria cri = new Criteria(new Column("AaaUser","USER_ID"), -1, 1);
				DataObject d = DataAccess.get("AaaUser",cri);
				Iterator iterator = d.getRows("AaaUser");
				DataObject db = DataAccess.constructDataObject();
				while(iterator.hasNext()) {
					Row r = (Row) iterator.next();
					Row row = new Row("APMUSERSYNC");
					row.set("USER_ID", r.get("USER_ID"));
					db.addRow(row);
					userSyncStatus.put(row.get("USER_ID"), false);
				}
				DataAccess.add(db);
			}
			Row row;
			while (itr.hasNext()) {
				row = (Row) itr.next();
				userSyncStatus.put(row.get("USER_ID"), (Boolean)row.get("SYNC_STATUS"));
			}
			OpManagerLogger.printLog(1, "AppManager Password Sync Status Added Successfully");
		}catch (Exception e) {
			OpManagerLogger.printErr(1,"Exception while adding AppManager Password Sync Status ",e);
		}
		OpManagerLogger.printLog(1,"APM_PLUGIN : loadApmUserStatusCache : userSyncStatus : "+ userSyncStatus);
	}

	/**
	 * Reloads when the map is empty; a user with no entry reads as false.
	 */
	public Boolean getUserSyncStatus(Long userId) {
		if(userSyncStatus.isEmpty()) {
			loadApmUserStatusCache();
		}
		if(userSyncStatus.get(userId) != null) {
			return (Boolean) userSyncStatus.get(userId);
		}
		return false;
	}

	/**
	 * Changes only the in-memory flag and leaves the APMUSERSYNC table as it is. A user absent
	 * from the map is left out and the failure is logged.
	 */
	public void updateAPMUserSyncStatus(Long userId, Boolean syncStatus) {
		if(userSyncStatus.isEmpty()) {
			loadApmUserStatusCache();
		}
		Object status = userSyncStatus.get(userId);
		if(status != null) {
			userSyncStatus.put(userId, syncStatus);
			OpManagerLogger.printLog(1, "AppManager Password Sync Status Updated Successfully");
		}  else {
			OpManagerLogger.printLog(1, "AppManager Password Sync Status Update Failed. User Does not Exist.");
		}
	}
	
	/**
	 * The map is replaced before the query runs, so after a failure it is empty rather than
	 * holding earlier keys. A repeated PROBEID keeps the last key read.
	 */
	public static void loadProbeKeyCache()
	{
		probeApiKeys = new HashMap();
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CommunicationKeys"));
		    sq.addSelectColumn(new Column("CommunicationKeys", "*"));
		    
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty())
			{
				Iterator it = dObj.getRows("CommunicationKeys");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					probeApiKeys.put((String) row.get("PROBEID"),(String) row.get("APIKEY"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null unless the product id is 4 or 2 and the context is 2. Otherwise it maps user id
	 * to its CENTRAL_USER and LOGIN_ALLOWED values, parsed with Boolean.valueOf, so any value
	 * other than "true" in any case becomes false.
	 */
	public Map<Long, Map<String, Boolean>> getCentralUserMap() throws DataAccessException {
		if (!(FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 2) || FrameworkUtil.getProductContext() != 2) {
	        return null;
	    }
		Map<Long, Map<String, Boolean>> map = new HashMap<Long, Map<String, Boolean>>();
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), new String[] {"CENTRAL_USER", "LOGIN_ALLOWED"}, 8));
        sq.addSelectColumn(Column.getColumn((String)null, "*"));
        final DataObject dataObject = DataAccess.get(sq);
        final Iterator<Row> rows = dataObject.getRows("AaaUserProperty");
        while (rows.hasNext()) {
        	Row propRow = rows.next();
        	Long userId = (Long) propRow.get("USER_ID");
        	if (!map.containsKey(userId)) {
        		map.put(userId, new HashMap<String, Boolean>(2));
        	}
        	map.get(userId).put((String) propRow.get("PROP_NAME"), Boolean.valueOf((String) propRow.get("PROP_VALUE")));
        }
        return map;
	}
	
	/**
	 * False for an empty map; otherwise true only when every module named in the product default
	 * map is true for the user. Example: defaults {"A","B"} with {A:true, B:false} give false.
	 */
	public boolean isAllModulesEnabled(Map<String, Boolean> userModuleMap) {
		if(userModuleMap.isEmpty()) {
			return false;
		}
		Map<String, String> productsModuleMap = UserUtil.getInstance().getDefaultModuleMapForProducts();
		for(String moduleName : productsModuleMap.values()) {
			if(userModuleMap.get(moduleName) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like isAllModulesEnabled, but a disabled module fails the check only when it is in
	 * ITOM_CORE_MODULES. Example: {A:false} with A not a core module gives true.
	 */
	public boolean isAllCoreModulesEnabled(Map<String, Boolean> userModuleMap) {
		if(userModuleMap.isEmpty()) {
			return false;
		}
		Map<String, String> productsModuleMap = UserUtil.getInstance().getDefaultModuleMapForProducts();
		for(String moduleName : productsModuleMap.values()) {
			if(userModuleMap.get(moduleName) == false && UserUtil.ITOM_CORE_MODULES.contains(moduleName)) {
				return false;
			}
		}
		return true;
	}

}
