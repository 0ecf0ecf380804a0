/*
 * Holds one user's login and API context (identity, domain, API key, time zone, roles,
 * authorization flags and module permission maps) in mutable fields that start from fixed
 * defaults. Callers fill it through individual setters, or in bulk through setProperties, which
 * copies only the keys present. getProperties returns the fields as a Properties object.
 * setUserModuleMap also derives isAllModulesEnabled from the map it receives, asking the license
 * API about the DPI module. That flag therefore tracks the map only when the map is set through
 * that setter.
 */
package com.adventnet.me.opmanager.server.util;

import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OpManagerAPICache {

	private String userName = "";
	private String domainName = "";
	private String apiKey = "";
	private String timeZone = "";
	private long userId;
	private long loginId;
	private boolean isCustomer=false;
	private boolean isMSPCustomer = false;
	private boolean isUserAuthorized = false;
	/**
	 * Default service name, kept until a setter or a SERVICENAME property replaces it;
	 * getProperties always writes it.
	 */
	private String serviceName = "System";
	private List<String> userRole;
	private String userAuthMehod = "";
	private long createdTime = 0;
	private boolean isCentralUser = false;
	private boolean isLoginAllowed = false;
	private Map<String, Boolean> userModuleMap = null; //user permissions 
	private Map<String, Boolean> visibleModuleMap = null; //tabs to be displayed in toolbar 
	/**
	 * Starts true, so a cache whose module map was never set reports every module enabled;
	 * setUserModuleMap recomputes it and setProperties may overwrite it from its own key.
	 */
	private boolean isAllModulesEnabled = true;
	private boolean isAllCoreModulesEnabled = true;
	/**
	 * Set only through setPermissions, since setProperties does not read a permissions key.
	 */
	private Set<String> permissions = null;

	public void setUserName(String userName){
		this.userName = userName;
	}

	public String getUserName(){
		return this.userName;
	}

	public void setDomainName(String domainName){
		this.domainName = domainName;
	}

	public String getDomainName(){
		return this.domainName;
	}

	public void setAPIKey(String apiKey){
		this.apiKey = apiKey;
	}

	public String getAPIKey(){
		return this.apiKey;
	}

	public void setUserId(long UserId){
		this.userId = UserId;
	}

	public long getUserId(){
		return this.userId;
	}

	public void setLoginId(long LoginId){
		this.loginId = LoginId;
	}

	public long getLoginId(){
		return this.loginId;
	}

	public void setIsCustomer(boolean isCustomer){
		this.isCustomer=isCustomer;
	}

	public boolean isCustomer(){
		return this.isCustomer;
	}

	public void setIsMSPCustomer(boolean IsMSPCustomer){
		this.isMSPCustomer=IsMSPCustomer;
	}

	public boolean isMSPCustomer(){
		return this.isMSPCustomer;
	}

	public void setAuthMethod(String authMehod){
		this.userAuthMehod = authMehod;
	}

	public String getAuthMethod(){
		return this.userAuthMehod;
	}

	public void setIsUserAuthorized(boolean isAuthorized){
		this.isUserAuthorized = isAuthorized;
	}

	public boolean isUserAuthorized(){
		return this.isUserAuthorized;
	}

	public void setTimeZone(String timeZone){
		this.timeZone = timeZone;
	}

	public String getTimeZone(){
		return this.timeZone;
	}

	public void setServiceName(String serviceName){
		this.serviceName = serviceName;
	}

	public String getServiceName(){
		return this.serviceName;
	}

	public void setUserRole(List<String> userRole){
		this.userRole = userRole;
	}

	public List<String> getUserRole(){
		return this.userRole;
	}
	
	public long getCreatedTime() {

		return createdTime;
	}
	
public void setCreatedTime(long createdTime) {
		
		this.createdTime = createdTime;
	}
	
	public boolean isCentralUser() {
		return isCentralUser;
	}
	
	public void setCentralUser(boolean isCentralUser) {
		this.isCentralUser = isCentralUser;
	}

    public final boolean isLoginAllowed() {
        return isLoginAllowed;
    }

    public final void setLoginAllowed(boolean isLoginAllowed) {
        this.isLoginAllowed = isLoginAllowed;
    }

	public Map<String, Boolean> getUserModuleMap() {
		return this.userModuleMap;
	}
	
	/**
	 * Stores the map, then looks for a false value. The first one found clears isAllModulesEnabled
	 * and ends the scan; a full pass without one sets it true. The map and every value must be
	 * non-null, because keySet is iterated and each Boolean is unboxed for the comparison.
	 * Example: {enableDPIModule=false, x=true} yields true when the license has no DPI module and
	 * false when it has one.
	 */
	public void setUserModuleMap(Map<String, Boolean> userModuleMap) {
		this.userModuleMap = userModuleMap;
		for(String key : userModuleMap.keySet()) {
			if(userModuleMap.get(key) == false) {
				// A disabled DPI module is ignored when DPI is not licensed
				if(key.equals("enableDPIModule") && !LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")) {
					continue;
				}
				isAllModulesEnabled = false;
				return;
			}
		}
		isAllModulesEnabled = true;
	}
	
	public Map<String, Boolean> getVisibleModuleMap() {
		return this.visibleModuleMap;
	}

	public void setVisibleModuleMap(Map<String, Boolean> visibleModuleMap) {
		this.visibleModuleMap = visibleModuleMap;
	}
	
	public boolean isAllModulesEnabled() {
		return isAllModulesEnabled;
	}
	
	public void setIsAllModulesEnabled(boolean isAllModulesEnabled) {
		
		this.isAllModulesEnabled = isAllModulesEnabled;
	}

	public boolean isAllCoreModulesEnabled() {
		return isAllCoreModulesEnabled;
	}

	public void setAllCoreModulesEnabled(boolean isAllCoreModulesEnabled) {
		this.isAllCoreModulesEnabled = isAllCoreModulesEnabled;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Copies each recognised key that is present onto its field and leaves the fields of absent
	 * keys unchanged; a null argument changes nothing. Keys read with getProperty must hold String
	 * values, since getProperty returns null for anything else. USERID through USERROLE are cast
	 * directly, so a value of another type throws ClassCastException. The later keys are checked
	 * with instanceof and skipped on a mismatch.
	 */
	public void setProperties(Properties prop){
		
		if(prop == null) {
			return;
		}
		if(prop.getProperty("USERNAME") != null){
			this.userName = prop.getProperty("USERNAME");
		}

		if(prop.getProperty("DOMAINNAME") != null){
			this.domainName = prop.getProperty("DOMAINNAME");
		}

		if(prop.getProperty("apiKey") != null){
			this.apiKey = prop.getProperty("apiKey");
		}

		if(prop.getProperty("timeZone") != null){
			this.timeZone = prop.getProperty("timeZone");
		}

		if(prop.get("USERID") != null){
			this.userId =  (Long)prop.get("USERID");
		}
		if(prop.get("LOGIN_ID") != null){
			this.loginId =  (Long)prop.get("LOGIN_ID");
		}

		if(prop.get("isCustomer") != null){
			this.isCustomer =  (Boolean)prop.get("isCustomer");
		}

		if(prop.get("userAuthMehod") != null){
			this.userAuthMehod = (String)prop.get("userAuthMehod");
		}
		
		if(prop.get("isUserAuthorized") != null){
			this.isUserAuthorized = (Boolean)prop.get("isUserAuthorized");
		}
		
		if(prop.get("SERVICENAME") != null){
			this.serviceName = prop.getProperty("SERVICENAME");
		}
		
		if(prop.get("USERROLE") != null){
			this.userRole = (List<String>)prop.get("USERROLE");
		}
		
		if(prop.get("createdTime") instanceof Long) {
        	this.createdTime = (Long)prop.get("createdTime");
        }
        
        if(prop.get("CENTRAL_USER") instanceof Boolean) {
        	this.isCentralUser = (Boolean)prop.get("CENTRAL_USER");
        }
        // Assigning the module map here does not recompute isAllModulesEnabled; that flag comes
        // only from its own key below.
        if(prop.get("userModuleMap") instanceof Map) {
        	this.userModuleMap = (Map<String,Boolean>)prop.get("userModuleMap");
        }
        if(prop.get("visibleModuleMap") instanceof Map) {
        	this.visibleModuleMap = (Map<String,Boolean>)prop.get("visibleModuleMap");
        }
        if(prop.get("isAllModulesEnabled") instanceof Boolean) {
        	this.isAllModulesEnabled = (Boolean)prop.get("isAllModulesEnabled");
        }
		
	}

	/**
	 * Builds a fresh Properties object. Identity, login and flag entries are written only when
	 * userName is non-empty, and the module maps only when userModuleMap is also set. Domain and
	 * API key are written only when non-empty. IDs go in as decimal strings, while flags,
	 * createdTime and maps go in as objects through put.
	 */
	public Properties getProperties(){
		
		Properties prop = new Properties();

		if(userName!= null && !"".equals(userName)){
			prop.setProperty("USERNAME", userName);
			prop.setProperty("USERID", String.valueOf(this.userId));
			prop.setProperty("LOGIN_ID", String.valueOf(this.loginId));
			prop.put("isCustomer", this.isCustomer);
			prop.put("isUserAuthorized", this.isUserAuthorized);
			prop.put("userAuthMehod", this.userAuthMehod);
			prop.put("createdTime", this.createdTime);
			prop.put("CENTRAL_USER", this.isCentralUser);
			prop.put("LOGIN_ALLOWED", this.isLoginAllowed);
			if(this.userModuleMap != null) {
				prop.put("userModuleMap", this.userModuleMap);
				prop.put("visibleModuleMap", this.visibleModuleMap);
				prop.put("isAllModulesEnabled", this.isAllModulesEnabled);
			}
		}
		
		if(domainName != null && !"".equals(domainName)){
			prop.setProperty("DOMAINNAME", domainName);
		}
		
		if(apiKey != null && !"".equals(apiKey)){
			prop.setProperty("apiKey", apiKey);
		}
		
		prop.setProperty("timeZone", timeZone);
		prop.setProperty("SERVICENAME", serviceName);
		prop.put("USERROLE", userRole);
		// Properties is a Hashtable and rejects null values, so a missing permission set is
		// written as an empty list.
		prop.put("PERMISSIONS", permissions == null ? Collections.emptyList() : permissions);
		

		return prop;
	}
	
}
