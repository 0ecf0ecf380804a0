/*
 * Serves administration API calls. Each public method reads its parameters from the servlet
 * request, calls the trap-parser, fail-over, URL-monitor or notification service, and writes a
 * JSON or message body through params.resp. Outcomes are turned into bodies by getResponseData,
 * which maps a numeric response code to a localized message and fills its placeholders from
 * resp.prop. Callers must therefore store those placeholder values in resp.prop before asking for
 * the code. The protected helpers (credential association, user image storage, password-error
 * classification) report their outcome in a result list, a return code or the log rather than by
 * sending a response.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

/**
 * Administration API (v1): trap parsers, fail-over details, URL monitors, testing a notification
 * profile, and the response messages of the administration operations.
 */
public class AdminApiHandler extends DefaultAPIHandler {

	/**
	 * Deletes the trap parsers of the comma separated parserID.
	 */
	public void deleteTrapParser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String parserID = request.getParameter("parserID");
		// A missing or whitespace-only value answers 5003. "parserID" is first put under "params"
		// so the message can name the parameter.
		if (parserID == null || parserID.trim().equals("")) {
			params.resp.prop.put("params", "parserID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// The value is split only on commas and not trimmed, so "3, 4" passes " 4". A single
		// boolean covers all the ids together.
		boolean isDeleted = OpManagerTrapParserInfo.getInstance().deleteTrapParserByID(parserID.split(","));
		params.resp.sendResponse(response, getResponseData(params.resp, isDeleted ? 5349 : 5350));
	}

	/**
	 * The primary and standby servers of the fail-over set up.
	 */
	public void listFailOverDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		params.resp.sendResponse(response, util.mapToJSON(util.getFailoverDetails()));
	}

	/**
	 * The URL monitors, of a severity and availability when given.
	 */
	public void listURLMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Absent severity or availPercentage parameters reach dbUtil as null. onlyMonitorName is
		// false unless the parameter is "true" in any case.
		Map urlMonitors = dbUtil.listURLMonitors(request.getParameter("severity"), request.getParameter("availPercentage"), Boolean.parseBoolean(request.getParameter("onlyMonitorName")));
		params.resp.sendResponse(response, new JSONObject(urlMonitors).toString());
	}

	/**
	 * Sends a sample alarm through the notification profile the request describes (its parameters
	 * are the profile's properties, profileType and name among them).
	 */
	public void testNProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only profileType is required; a missing name gets a default below.
		if (request.getParameter("profileType") == null) {
			params.resp.prop.put("params", "profileType");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Properties profileProps = new Properties();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Every parameter except apiKey becomes a profile property, so the key is not passed
			// to the notification code. For a multi-valued parameter only the first value is kept.
			if (!name.equals("apiKey")) {
				profileProps.setProperty(name, request.getParameter(name));
			}
		}
		if (profileProps.getProperty("name") == null) {
			// For example, profileType "email" with no name gives the profile name "test_email".
			profileProps.setProperty("name", "test_" + profileProps.getProperty("profileType"));
		}
		String status = NotificationHandler.getInstance().testProfile(profileProps);
		// Any status other than "success" is used as the message of error 5000.
		if ("success".equals(status)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.admin.notification.test.success")));
		} else {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, status));
		}
	}

	/**
	 * Associates the credential with the added devices and removes it from the removed ones, in the
	 * credential map of its type (SNMPCredentialMap for SNMP, WMICredentialMap for Windows,
	 * CLICredentialMap for the others; a device has one mapping in each). resultList gets the outcome
	 * of each device.
	 */
	protected void associateCredential(String credentialName, Vector addedList, Vector removedList, ArrayList resultList) throws Exception {
		Long credentialID = new FillCredentialDetails().getCredentialID(credentialName);
		String type = dbUtil.getType(credentialName);
		// The type is matched without regard to case. "SNMPv3" gives SNMPCredentialMap, "windows"
		// gives WMICredentialMap, and any other type, such as "SSH", gives CLICredentialMap.
		String mapTable = type.toUpperCase().startsWith("SNMP") ? "SNMPCredentialMap" : type.equalsIgnoreCase("Windows") ? "WMICredentialMap" : "CLICredentialMap";
		for (Object device : addedList) {
			// An unknown device changes nothing in the database and is reported as a failure.
			OpManagerObject mo = util.getMO((String) device);
			boolean success = false;
			if (mo != null) {
				// The device's existing row in that table is deleted before the insert, so the
				// device ends up with only this credential there. Success requires the insert to
				// affect exactly one row.
				try (PreparedStatement del = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM " + mapTable + " WHERE MOID = ?");
						PreparedStatement add = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO " + mapTable + " (MOID, CREDENTIALID) VALUES (?, ?)")) {
					del.setLong(1, mo.getMoID());
					del.executeUpdate();
					add.setLong(1, mo.getMoID());
					add.setLong(2, credentialID);
					success = add.executeUpdate() == 1;
				}
			}
			resultList.add(credentialResult((String) device, success, "added"));
		}
		for (Object device : removedList) {
			OpManagerObject mo = util.getMO((String) device);
			boolean success = false;
			if (mo != null) {
				// Only a mapping to this very credential is deleted. A device mapped to a
				// different credential is left as it is and reported as a failure.
				try (PreparedStatement del = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM " + mapTable + " WHERE MOID = ? AND CREDENTIALID = ?")) {
					del.setLong(1, mo.getMoID());
					del.setLong(2, credentialID);
					success = del.executeUpdate() > 0;
				}
			}
			resultList.add(credentialResult((String) device, success, "removed"));
		}
	}

	/**
	 * For example, ("router1", false, "removed") gives {deviceName: router1, operation: removed,
	 * status: failure}.
	 */
	private Map credentialResult(String device, boolean success, String operation) {
		Map result = new HashMap();
		result.put("deviceName", device);
		result.put("operation", operation);
		result.put("status", success ? "success" : "failure");
		return result;
	}

	/**
	 * Keeps the image uploaded with a user's add or update request as that user's image
	 * (users/images/USERID.IMAGETYPE under the server folder).
	 */
	protected void updateUserImage(String userId, HttpServletRequest request) {
		try {
			// A request that is not multipart makes parseRequest throw; the exception is logged
			// below and no image is kept.
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {
				// Form fields and empty uploads are skipped. The method returns after the first
				// real file, so any later files are ignored.
				if (item.isFormField() || item.getSize() == 0) {
					continue;
				}
				String fileName = item.getName();
				// The type is the lower-cased text after the last dot. A name with no dot, or
				// whose only dot is at index 0, gets "png": "Me.JPG" gives "jpg" and ".png" gives
				// "png".
				String type = fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "png";
				// An upload of another type is logged and the user's current image is left in
				// place.
				if (!type.matches("png|jpg|jpeg|gif")) {
					OpManagerLogger.printLog(1, "AdminApiHandler:: user image of type " + type + " not kept");
					return;
				}
				File dir = new File(PureUtils.rootDir, "users" + File.separator + "images");
				dir.mkdirs();
				// Images of every allowed type are deleted first, so a change from png to jpg does
				// not leave two images for the user.
				for (String oldType : new String[] { "png", "jpg", "jpeg", "gif" }) {
					new File(dir, userId + "." + oldType).delete();
				}
				item.write(new File(dir, userId + "." + type));
				return;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "AdminApiHandler:: updateUserImage ", ex);
		}
	}

	/**
	 * The response code of a password the authentication framework refused, from its message.
	 */
	protected int getPasswdExErrorCode(String message) {
		// A null message gets the generic change-failed code.
		if (message == null) {
			return 5441;
		}
		String msg = message.toLowerCase();
		// The checks run in order and the first match wins, so "length and complexity" gives 5433
		// and not 5440.
		if (msg.contains("length")) {
			return 5433;
		} else if (msg.contains("login") || msg.contains("name")) {
			return 5437;
		} else if (msg.contains("history") || msg.contains("previous") || msg.contains("recent")) {
			return 5438;
		} else if (msg.contains("complex") || msg.contains("character")) {
			return 5440;
		}
		return 5441;
	}

	/**
	 * The response body of an administration operation's code: a result message for the success
	 * codes (3xxx), else an error with its message. The message values come from resp.prop.
	 */
	protected String getResponseData(APIResponse resp, int respCode) {
		String msg = null;
		switch (respCode) {
			// Only 3006, 3012 and 5349 return a result message; every other code ends in an error
			// response.
			case 3006:
				return resp.generateResponse(NmsUtil.GetString("webclient.admin.useradded.success"));
			case 3012:
				return resp.generateResponse(NmsUtil.GetString("webclient.admin.mailsentsuccess"));
			case 5349:
				return resp.generateResponse(NmsUtil.GetString("webclient.admin.trapparser.delete.success"));
			case 5003:
				// The placeholder keys differ by code: 5003 and 5006 read "params"; 5009 reads
				// "param"; 5007 reads "param1" and "param2"; 5433 reads "param" and "param1".
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
				break;
			case 5006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
				break;
			case 5009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
				break;
			case 5007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.invalidcharacters"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5050:
				msg = NmsUtil.GetString("webclient.general.noprivilege");
				break;
			case 5051:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
				break;
			case 5161:
				msg = NmsUtil.GetString("webclient.admin.adduser.failure");
				break;
			case 5162:
				msg = NmsUtil.GetString("webclient.admin.adduser.licenselimit");
				break;
			case 5164:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.admin.adduser.alreadyexists"), resp.prop.get("userName"));
				break;
			case 5165:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.admin.adduser.bvnotexist"), resp.prop.get("bvName"));
				break;
			case 5166:
				msg = NmsUtil.GetString("webclient.admin.domain.notexist");
				break;
			case 5182:
				msg = NmsUtil.GetString("webclient.admin.mailsentfailure");
				break;
			case 5350:
				msg = NmsUtil.GetString("webclient.admin.trapparser.delete.failure");
				break;
			case 5433:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.admin.password.length"), resp.prop.get("param"), resp.prop.get("param1"));
				break;
			case 5437:
				msg = NmsUtil.GetString("webclient.admin.password.samelogin");
				break;
			case 5438:
				msg = NmsUtil.GetString("webclient.admin.password.recentlyused");
				break;
			case 5440:
				msg = NmsUtil.GetString("webclient.admin.password.complexity");
				break;
			case 5441:
				msg = NmsUtil.GetString("webclient.admin.password.changefailed");
				break;
			case 5442:
				msg = NmsUtil.GetString("webclient.admin.password.currentwrong");
				break;
			case 5604:
				msg = NmsUtil.GetString("webclient.admin.user.nomodule");
				break;
			case 7508:
				msg = NmsUtil.GetString("webclient.logicalgroup.group.invalid");
				break;
			default:
				// An unlisted code keeps its own number but gets the unknown-error text.
				msg = NmsUtil.GetString("webclient.general.unknownerror");
				break;
		}
		return resp.getErrorResponse(respCode, msg);
	}
}
