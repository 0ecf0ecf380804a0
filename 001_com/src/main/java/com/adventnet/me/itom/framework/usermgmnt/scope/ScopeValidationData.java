/*
 * Carries to a scope handler one request parameter with its value, and the requesting user's id,
 * name, roles, permissions and request flags, all fixed at construction and read through getters.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What a scope handler checks: one request parameter and its value, and the user making the request.
 */
public class ScopeValidationData {

	private String paramName;
	private String paramValue;
	/**
	 * -1 when the request carried no user id.
	 */
	private long userId;
	private String userName;
	private List<String> userRole;
	private Set<String> permissions;
	/**
	 * Result of the bvRestricted permission check that ScopeFWUtil makes for the current user.
	 */
	private boolean bvUser;
	private boolean authReqFromMSP;
	private boolean clientReq;

	public ScopeValidationData(String paramName, String paramValue, long userId, String userName, List<String> userRole,
			Set<String> permissions, boolean bvUser, boolean authReqFromMSP, boolean clientReq) {
		this.paramName = paramName;
		this.paramValue = paramValue;
		this.userId = userId;
		this.userName = userName;
		// Null roles or permissions become empty collections, so handlers can test membership
		// without a null check; a non-null list or set is kept as passed, not copied.
		this.userRole = userRole == null ? Collections.<String>emptyList() : userRole;
		this.permissions = permissions == null ? Collections.<String>emptySet() : permissions;
		this.bvUser = bvUser;
		this.authReqFromMSP = authReqFromMSP;
		this.clientReq = clientReq;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getUserRole() {
		return userRole;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public boolean isBvUser() {
		return bvUser;
	}

	public boolean isAuthReqFromMSP() {
		return authReqFromMSP;
	}

	public boolean isClientReq() {
		return clientReq;
	}
}
