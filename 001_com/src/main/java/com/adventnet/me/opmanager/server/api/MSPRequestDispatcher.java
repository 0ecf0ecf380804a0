/*
 * Relays an API call to the probe that holds the data and copies the probe's answer back to the
 * client. processRequest gets the probe's base address from getProbeURL and re-encodes every
 * request parameter as UTF-8 form data. It sends that data in the query string for GET and as the
 * body for any other method, then copies the probe's status, content type and body into the
 * servlet response. Connect, resolve and timeout failures become a probe-not-reachable error, and
 * any other failure becomes a probe-request-failed error. The connection is disconnected on every
 * path, and getInstance hands out one shared instance.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards an API request that the central server of a service-provider set up does not answer
 * itself to the probe that holds the data, at the probe's address (RegionalServerInfo NATPROTOCOL,
 * NATNAME, NATPORT), and writes the probe's answer back to the client. A high-priority request
 * waits longer for the probe.
 */
public class MSPRequestDispatcher {

	/**
	 * Created lazily by getInstance; because that method is synchronized, concurrent first calls
	 * still produce a single instance.
	 */
	private static MSPRequestDispatcher dispatcher = null;
	/**
	 * Milliseconds (60 s). Used as the connect timeout for every request and as the read timeout
	 * for ordinary ones.
	 */
	private static final int TIMEOUT = 60000;
	/**
	 * Read timeout of 180 s for priority requests; their connect timeout is still TIMEOUT.
	 */
	private static final int PRIORITY_TIMEOUT = 180000;

	private MSPRequestDispatcher() {
	}

	public static synchronized MSPRequestDispatcher getInstance() {
		if (dispatcher == null) {
			dispatcher = new MSPRequestDispatcher();
		}
		return dispatcher;
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response, String probeName, boolean priority) {
		// Null covers both an unknown probe and a failed lookup; in either case the client gets
		// probe-not-reachable and no connection is tried.
		String probeURL = getProbeURL(probeName);
		if (probeURL == null) {
			APIError.probeNotReachable(request, response);
			return;
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			Enumeration names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				for (String value : request.getParameterValues(name)) {
					// Each value of a multi-valued parameter becomes its own pair, and "&" is
					// added only once the form has content. For example, a=1, a=2 and b="x y" give
					// "a=1&a=2&b=x+y", since URLEncoder turns a space into "+".
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			boolean isGet = "GET".equalsIgnoreCase(request.getMethod());
			conn = (HttpURLConnection) new URL(probeURL + request.getRequestURI() + (isGet && form.length() > 0 ? "?" + form : "")).openConnection();
			conn.setRequestMethod(request.getMethod());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(priority ? PRIORITY_TIMEOUT : TIMEOUT);
			if (!isGet) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body must be written before getResponseCode, because reading the response
				// sends the request and closes the output side.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			// getResponseCode does not throw for 4xx or 5xx statuses, so those statuses are passed
			// through to the client unchanged.
			int status = conn.getResponseCode();
			response.setStatus(status);
			if (conn.getContentType() != null) {
				response.setContentType(conn.getContentType());
			}
			// From status 400 up, HttpURLConnection.getInputStream throws, so the error stream is
			// read instead. That stream can be null when there is no body, hence the null check.
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				if (in != null) {
					in.transferTo(response.getOutputStream());
				}
			}
		} catch (java.net.ConnectException | java.net.UnknownHostException | java.net.SocketTimeoutException ex) {
			OpManagerLogger.printErr(1, "MSPRequestDispatcher:: probe " + probeName + " not reachable at " + probeURL, ex);
			APIError.probeNotReachable(request, response);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MSPRequestDispatcher:: request to probe " + probeName + " failed", ex);
			APIError.probeRequestFailed(request, response);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * protocol://host:port of the probe, or null when the probe is not known.
	 */
	private String getProbeURL(String probeName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NATPROTOCOL, NATNAME, NATPORT FROM RegionalServerInfo WHERE NAME = ?")) {
			ps.setString(1, probeName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(2) != null) {
					return (rs.getString(1) == null ? "https" : rs.getString(1)) + "://" + rs.getString(2) + ":" + rs.getInt(3);
				}
			}
		} catch (Exception ex) {
			// Any database error is logged and falls through to null, which the caller treats as
			// an unreachable probe.
			OpManagerLogger.printErr(1, "MSPRequestDispatcher:: probe " + probeName, ex);
		}
		return null;
	}
}
