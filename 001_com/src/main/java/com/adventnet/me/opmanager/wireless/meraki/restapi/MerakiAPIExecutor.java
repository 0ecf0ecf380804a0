/*
 * Sends one GET to the URL the MerakiAPIObject builds, with the API key in a header, and returns a
 * single-entry map keyed by the API name. A 200 answer becomes a JSONArray or a JSONObject, chosen
 * by the body's first character. Any other status, or a failure during the call, becomes a
 * MerakiAPIErrorResponse.
 */
package com.adventnet.me.opmanager.wireless.meraki.restapi;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a Meraki dashboard API call with the organization's API key. The result is keyed by the
 * call's name: the JSON answer (JSONObject or JSONArray), or a MerakiAPIErrorResponse.
 */
public class MerakiAPIExecutor {

	public static Map<String, Object> executeAPI(MerakiAPIObject apiObject) {
		Map<String, Object> response = new HashMap<String, Object>();
		String apiName = apiObject.getAPIName().name();
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(apiObject.getURL()).openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("X-Cisco-Meraki-API-Key", apiObject.getAPIKey());
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			int status = con.getResponseCode();
			// Statuses from 400 up are read from the error stream, which can be null and then
			// gives an empty body.
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				if (status != 200) {
					JSONObject error = body.startsWith("{") ? new JSONObject(body) : null;
					// The message is the "errors" array joined with commas when the body is JSON
					// with that field, otherwise the raw body. For example, a 404 with the body
					// "Not found" prints as "404 Not found".
					response.put(apiName, new MerakiAPIErrorResponse(status, error != null && error.has("errors") ? error.getJSONArray("errors").join(", ") : body));
				} else {
					response.put(apiName, body.startsWith("[") ? new JSONArray(body) : new JSONObject(body));
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.log("MerakiAPIExecutor.executeAPI :: " + apiName + " failed : " + ex.getMessage(), 1);
			// Status -1 marks a call that failed without a usable HTTP answer.
			response.put(apiName, new MerakiAPIErrorResponse(-1, String.valueOf(ex.getMessage())));
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return response;
	}
}
