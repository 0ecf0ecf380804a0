package com.calvodex.opmanager.server.util;

import java.util.List;

/**
 * One access rule of the user access controller: the URL path, the request parameter it scopes and the
 * user roles allowed to call it.
 */
public class UACObject {

	private String urlPath;
	private String param;
	private List<String> apiUserRoles;

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getParam() {
		return param;
	}

	public void setAPIUserRoles(List<String> apiUserRoles) {
		this.apiUserRoles = apiUserRoles;
	}

	public List<String> getAPIUserRoles() {
		return apiUserRoles;
	}
}
