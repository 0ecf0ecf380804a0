/*
 * Answers an API request relayed by the Central server by replaying it against this probe's own
 * web server on localhost and sending the result back over the NCProvider link.
 * getRequestDetailsFromCS builds the URL or the form body from the request's uri and params, reads
 * the status, content type and body, and replies under the request's requestID. Failures during
 * the exchange become a status 500 answer carrying the exception message.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.websocket.NCProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The probe's side of the service-provider relay over the notification websocket: the Central
 * server sends the details of an API request it does not answer itself (JSON: requestID, method,
 * uri, params); the probe runs it on its own web server and sends the answer back on the link
 * (requestID, status, contentType, response).
 */
public class MSPRequestProcessor {

	private static MSPRequestProcessor processor = null;
	private static final int TIMEOUT = 60000;

	private MSPRequestProcessor() {
	}

	public static synchronized MSPRequestProcessor getInstance() {
		if (processor == null) {
			processor = new MSPRequestProcessor();
		}
		return processor;
	}

	public void getRequestDetailsFromCS(String message) throws Exception {
		// A message that is not JSON throws from here, before any answer exists, so nothing is
		// sent back.
		JSONObject request = new JSONObject(message);
		JSONObject answer = new JSONObject();
		answer.put("requestID", request.opt("requestID"));
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			JSONObject params = request.optJSONObject("params");
			if (params != null) {
				for (String name : params.keySet()) {
					// Params are form-encoded in UTF-8, so {"a":"1","b":"x y"} gives a=1&b=x+y;
					// for GET they go after '?' in the URL, for other methods into the body.
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(params.getString(name), "UTF-8"));
				}
			}
			String method = request.optString("method", "GET");
			boolean isGet = "GET".equalsIgnoreCase(method);
			conn = (HttpURLConnection) new URL(NmsUtil.getProtocolName() + "://localhost:" + NmsUtil.getWebServerPort() + request.getString("uri") + (isGet && form.length() > 0 ? "?" + form : "")).openConnection();
			conn.setRequestMethod(method.toUpperCase());
			// Connecting and reading may each take up to 60 seconds.
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (!isGet) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			int status = conn.getResponseCode();
			answer.put("status", status);
			answer.put("contentType", conn.getContentType());
			// Statuses of 400 and above are read from the error stream, which may be null and then
			// gives an empty response.
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				answer.put("response", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MSPRequestProcessor:: request " + request.opt("requestID") + " failed", ex);
			answer.put("status", 500);
			answer.put("response", String.valueOf(ex.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Sent after finally, so both the success and the failure answer go out once the
		// connection is released.
		NCProvider.getInstance().sendMessage(answer.toString());
	}
}
