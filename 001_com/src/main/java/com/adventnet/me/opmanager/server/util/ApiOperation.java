/*
 * Holds one REST API operation's identity, its handler and its flags. APIContainer creates it with
 * the five fixed fields, then calls the setters and fills the maps returned by the getters while
 * parsing the flags. The servlet later reads it back.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.handler.DefaultAPIHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One operation of the REST API as declared in conf/api-operations.conf: the module path and name
 * it is called by, its HTTP method, the handler that runs it and the flags the servlet checks.
 */
public class ApiOperation {

	private String version;
	private String modulePath;
	private String name;
	private String method;
	/**
	 * Defaults: module GENERAL, supported, not internal and without MSP priority, unless a flag
	 * changes them.
	 */
	private String module = "GENERAL";
	private DefaultAPIHandler handler;
	private boolean internalAPI = false;
	private boolean supported = true;
	private String mspRequestFlow = null;
	private boolean mspRequestPriority = false;
	/**
	 * Flags that APIContainer.setFlag does not recognize, kept as text.
	 */
	private Properties props = new Properties();
	/**
	 * Product id to permission names, filled from PERMISSION flags; accessRestrictPermissions is
	 * filled the same way from RESTRICT flags.
	 */
	private Map<Integer, Set<String>> permissions = new HashMap<Integer, Set<String>>();
	private Map<Integer, Set<String>> accessRestrictPermissions = new HashMap<Integer, Set<String>>();
	/**
	 * Request parameter to scope handler name, filled from SCOPE flags.
	 */
	private Map<String, String> scopeParams = new HashMap<String, String>();

	public ApiOperation(String version, String modulePath, String name, String method, DefaultAPIHandler handler) {
		this.version = version;
		this.modulePath = modulePath;
		this.name = name;
		this.method = method;
		this.handler = handler;
	}

	public String getVersion() {
		return version;
	}

	public String getModulePath() {
		return modulePath;
	}

	public String getName() {
		return name;
	}

	public String getMethod() {
		return method;
	}

	public DefaultAPIHandler getHandler() {
		return handler;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public boolean getInternalAPI() {
		return internalAPI;
	}

	public void setInternalAPI(boolean internalAPI) {
		this.internalAPI = internalAPI;
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public String getMSPRequestFlow() {
		return mspRequestFlow;
	}

	public void setMSPRequestFlow(String mspRequestFlow) {
		this.mspRequestFlow = mspRequestFlow;
	}

	public boolean getMSPRequestPriority() {
		return mspRequestPriority;
	}

	public void setMSPRequestPriority(boolean mspRequestPriority) {
		this.mspRequestPriority = mspRequestPriority;
	}

	public boolean getBooleanProp(String key) {
		// An absent key reads as false, as does any value other than true with case ignored.
		return Boolean.valueOf(props.getProperty(key, "false"));
	}

	public void setProp(String key, String value) {
		props.setProperty(key, value);
	}

	public Map<Integer, Set<String>> getPermissions() {
		// The map itself is returned, so APIContainer.setFlag adds entries straight through this
		// getter.
		return permissions;
	}

	public Map<Integer, Set<String>> getAccessRestrictPermissions() {
		return accessRestrictPermissions;
	}

	public Map<String, String> getScopeParams() {
		return scopeParams;
	}
}
