package com.adventnet.me.opmanager.wireless.meraki.jsonbeans;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Meraki organization as the dashboard API gives it: id, name and its dashboard URL.
 */
public class MerakiOrganization {

	private String orgID;
	private String orgName;
	private String orgDashBoardUrl;

	/** The organizations of an API answer (one or a list). */
	public static List parseResonse(Map<String, Object> response) {
		List orgs = new ArrayList();
		for (Object value : response.values()) {
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : value instanceof JSONObject ? new JSONArray().put(value) : new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MerakiOrganization org = new MerakiOrganization();
				org.orgID = json.optString("id", null);
				org.orgName = json.optString("name", null);
				org.orgDashBoardUrl = json.optString("url", null);
				orgs.add(org);
			}
		}
		return orgs;
	}

	public String getOrgID() { return orgID; }
	public String getOrgName() { return orgName; }
	public String getOrgDashBoardUrl() { return orgDashBoardUrl; }

	/** The host of the organization's dashboard. */
	public String getHostName() {
		try {
			return URI.create(orgDashBoardUrl).getHost();
		} catch (Exception e) {
			return null;
		}
	}
}
