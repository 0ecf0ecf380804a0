package com.adventnet.me.opmanager.wireless.meraki.restapi;

import com.adventnet.nms.util.NmsUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One Meraki dashboard API call: which call, the organization's API key and the values of the
 * path's blocks. The API's base URL is the server parameter MERAKI_API_URL.
 */
public class MerakiAPIObject {

	private MerakiAPINames apiName;
	private String apiKey;
	private Map<String, String> urlBlockParams;

	public MerakiAPIObject(MerakiAPINames apiName, String apiKey, Map<String, String> urlBlockParams) {
		this.apiName = apiName;
		this.apiKey = apiKey;
		this.urlBlockParams = urlBlockParams;
	}

	public MerakiAPINames getAPIName() {
		return apiName;
	}

	public String getAPIKey() {
		return apiKey;
	}

	public String getURL() {
		String path = apiName.getPath();
		if (urlBlockParams != null) {
			for (Map.Entry<String, String> block : urlBlockParams.entrySet()) {
				path = path.replace("{" + block.getKey() + "}", URLEncoder.encode(String.valueOf(block.getValue()), StandardCharsets.UTF_8));
			}
		}
		String baseURL = NmsUtil.getParameter("MERAKI_API_URL");
		return (baseURL != null ? baseURL : "https://api.meraki.com/api/v1") + path;
	}
}
