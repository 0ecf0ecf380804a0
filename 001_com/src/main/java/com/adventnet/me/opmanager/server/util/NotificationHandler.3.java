package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler {

	public Properties getAllProfileList() {
		try {
			Properties resProp = new Properties();
			DataObject data = DataAccess.get("NotificationProfile", (Criteria) null);
			Iterator itr = data.getRows("NotificationProfile");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// Keys are profile IDs as strings and values are action names. A null action name
				// throws, and the whole list is then returned as null.
				resProp.setProperty(row.get("PROFILEID") + "", (String) row.get("ACTIONNAME"));
			}
			return resProp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getActionClassName(String type) {
		try {
			String resStr = null;
			Criteria idCriteria = new Criteria(new Column("ProfileTask", "ACTIONNAME"), type, 0);
			DataObject data = DataAccess.get("ProfileTask", idCriteria);
			Iterator itr = data.getRows("ProfileTask");
			// Only the first matching row is used. null means no task has this action name, or the
			// lookup failed.
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				resStr = (String) row.get("CLASSNAME");
			}
			return resStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public DataObject getProfileDO(long profileID) {
		try {
			// The profile ID is compared as a string value.
			Criteria idCriteria = new Criteria(new Column("NotificationProfile", "PROFILEID"), profileID + "", 0);
			return (DataAccess.getForPersonality("Profile", idCriteria));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static int psToGetProfileName;
	public String getProfileName(long profileId)
	{
		// The statement comes from a shared pool by its index and must always be given back, which
		// the finally block does.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetProfileName);
		ResultSet rs = null;
		String profileName = null;
		try
		{
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, profileId);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);

			// If several rows match, the last one wins. If none match, null is returned.
			while (rs.next())
			{
				profileName = rs.getString(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The finally block still runs after this return, so the result set is closed and the
			// statement is released.
			return profileName;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{

				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return profileName;
	}

	public Properties getProfile(long profileID) {
		try {
			DataObject data = getProfileDO(profileID);
			// Both a failed lookup (getProfileDO returned null) and an unknown profile ID (empty
			// DataObject) give null.
			if (data == null || (data != null && data.isEmpty()))
				return null;

			// Properties is a Hashtable, so setProperty and put throw on a null value. An
			// unguarded null column below ends up in the catch, and the whole method returns null.
			Properties notifProp = new Properties();
			notifProp.setProperty("profileID", profileID + "");
			Row row = data.getRow("NotificationProfile");
			String actionName = (String) row.get("ACTIONNAME");
			String profileName = (String) row.get("PROFILENAME");
			notifProp.setProperty("name", profileName);
			// The stored action name SDPOnDemand is reported with the type "Log a Ticket", but the
			// switch below still uses the raw name, so these profiles take case 13, not case 5.
			if(actionName.equals("SDPOnDemand")){
				notifProp.setProperty("type", "Log a Ticket");
			}else{
			notifProp.setProperty("type", actionName);
			}
			notifProp.setProperty("isTemplate",NotificationUtil.isNotificationTemplate(profileID)+"");
			Row childRow = data.getRow(getProfileTableName(actionName), row);
			// An action name matching none of the known types yields 0. The default branch then
			// returns only profileID, name, type and isTemplate.
			int intCase = getProfileTypeID(actionName);
			switch (intCase) {
			case 1:
				notifProp.setProperty("toAddress", (String) childRow.get("TOADDRESS"));
				notifProp.setProperty("fromAddress", (String) childRow.get("FROMADDRESS"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("MAILFORMAT", "EMAIL_SMS");
				break;

			case 2:
				notifProp.setProperty("toAddress", (String) childRow.get("TOADDRESS"));
				notifProp.setProperty("fromAddress", (String) childRow.get("FROMADDRESS"));
				// The CC address is copied only when it is present and non-empty, so callers must
				// allow for a missing ccAddress.
				if (childRow.get("CCADDRESS") != null && !((String) childRow.get("CCADDRESS")).equals("")) {
					notifProp.setProperty("ccAddress", (String) childRow.get("CCADDRESS"));
				}
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("MAILFORMAT", (String) childRow.get("MAILFORMAT"));
				break;

			case 3:
				notifProp.setProperty("append", (String) childRow.get("APPEND"));
				notifProp.setProperty("errappend", (String) childRow.get("ERRAPPEND"));
				notifProp.setProperty("sysprogram", (String) childRow.get("COMMAND"));
				notifProp.setProperty("sysarguments", (String) childRow.get("ARGS"));
				// The program and its arguments are joined with one space, so "run.sh" and "-v"
				// give "run.sh -v". A null ARGS becomes the text "null".
				notifProp.setProperty("command",
						(String) childRow.get("COMMAND") + " " + (String) childRow.get("ARGS"));
				notifProp.setProperty("timeout", childRow.get("TIMEOUT") + "");

				break;

			case 4:
				notifProp.setProperty("append", (String) childRow.get("APPEND"));
				notifProp.setProperty("errappend", (String) childRow.get("ERRAPPEND"));
				notifProp.setProperty("command", (String) childRow.get("COMMAND"));
				notifProp.setProperty("timeout", childRow.get("TIMEOUT") + "");
				break;
			case 5:
				if (childRow.get("PRODUCTNAME") != null) {
					notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				}
				// A JIRA profile carries its dynamic fields plus message and subject, and breaks
				// out before any of the ticket fields below are read.
				if("JIRA".equals(notifProp.getProperty("productName"))) {
				    Iterator<Row> rows =JiraTPIHandler.getInstance().getDFFields(notifProp.getProperty("profileID"));
				    while (rows.hasNext()) {
				        Row rowJira = (Row) rows.next();
				        String key = (String) rowJira.get("KEY");
				        JSONObject valueObject = new JSONObject();
				        valueObject.put("type", rowJira.get("TYPE"));
				        valueObject.put("value", rowJira.get("VALUE"));
                        // Each JIRA field is stored under its own KEY as a JSON string, for
                        // example {"type":...,"value":...}.
                        notifProp.setProperty(key, valueObject.toString());
                    }
                    notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
                    notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				    break;
				}
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("ticketCategory", (String) childRow.get("TICKETCATEGORY"));
				notifProp.setProperty("ticketSubCategory", (String) childRow.get("TICKETSUBCATEGORY"));
				notifProp.setProperty("ticketItem", (String) childRow.get("TICKETITEM"));
				notifProp.setProperty("itemName", "");
				notifProp.setProperty("ticketGrpTech",(String) childRow.get("TICKETGROUP"));
				notifProp.setProperty("ticketTechnician",(String) childRow.get("TICKETTECHNICIAN"));
				notifProp.setProperty("ticketPriority",(String) childRow.get("TICKETPRIORITY"));
				// A null close note is skipped here. Passing it to setProperty would abort the
				// whole profile.
				if (childRow.get("TICKETCLOSENOTES") != null) {
					notifProp.setProperty("ticketCloseNotes", (String) childRow.get("TICKETCLOSENOTES"));
				}
				if (childRow.get("PRODUCTNAME") != null) {
					notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				}
				// Customer and probe mapping is added only for SDPMSPRESTAPI on an MSP central
				// server. If no mapping is found, these keys are left unset.
				if ((childRow.get("PRODUCTNAME") != null) && (childRow.get("PRODUCTNAME").equals("SDPMSPRESTAPI")) && (NmsUtil.isMSPCentral)) {
					Properties properties = SDPTPIHandler.getInstance().getMappedCustomerForProfile(profileID);
					if((properties != null) && (!properties.isEmpty())) {
						notifProp.setProperty("customerId", String.valueOf(properties.getProperty("customerId")));
						notifProp.setProperty("probeId", String.valueOf(properties.getProperty("probeId")));
						notifProp.setProperty("openStatusName", properties.getProperty("openStatusName"));
						notifProp.setProperty("closeStatusName", properties.getProperty("closeStatusName"));
					}
				}
				break;
			case 6:
				notifProp.setProperty("toNumber", (String) childRow.get("MOBILENO"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("gatewayTypeId",childRow.get("GATEWAYTYPEID")+"");
				break;
			case 7:
				notifProp.setProperty("soundFile", (String) childRow.get("SOUNDFILE"));
				Iterator usersItr = data.getRows("WebAlarmProfileUserMapping", row);
				List<Long> selectedUserIds = new ArrayList<Long>();
				while (usersItr.hasNext()) {
					Row user = (Row) usersItr.next();
					long userId = (Long) user.get("USER_ID");
					selectedUserIds.add(userId);
				}
				Iterator rolesItr = data.getRows("WebAlarmProfileRoleMapping", row);
				List<Long> selectedRoleIds = new ArrayList<Long>();
				while (rolesItr.hasNext()) {
					Row role = (Row) rolesItr.next();
					long roleId = (Long) role.get("ROLE_ID");
					selectedRoleIds.add(roleId);
				}
				// These two values are Long arrays stored with put, so getProperty returns null
				// for them. Callers must use get and cast the result.
				notifProp.put("selUserIds", selectedUserIds.toArray(new Long[0]));
				notifProp.put("selRoleIds", selectedRoleIds.toArray(new Long[0]));
				break;
			case 8:
				notifProp.setProperty("user", (String) childRow.get("USERNAME"));
				// USERID is read as a Long. A null becomes "null" and is passed on to the user
				// lookup.
				String userId = ((Long) childRow.get("USERID")) + "";

				UserConfigAPI userConfigAPI1 = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
				Properties userProps = userConfigAPI1.getUserDetailsForUserId(userId); 
				String domainName = userProps.getProperty("DOMAINNAME");
				// The user details hold the literal text "NULL" when there is no domain. Otherwise
				// the name is shown as user\domain, for example "user1\DOM".
				if (domainName.equals("NULL")) {
					notifProp.setProperty("user", userProps.getProperty("USERNAME"));
				} else {
					notifProp.setProperty("user", userProps.getProperty("USERNAME") + "\\" + domainName);
				}

				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				break;
			case 9:
				// The run book ID is stored as the raw column object, not as a String.
				notifProp.put("rbID", data.getRow("RunBookNotification", row).get("RBID"));
				break;
			case 10:
				notifProp.put("sysLogHost", (String) childRow.get("DESTINATIONHOST"));
				// Appending "" makes a null column the text "null", which a plain cast would not
				// do.
				notifProp.put("sysLogPort", childRow.get("DESTINATIONPORT") + "");
				notifProp.put("facility", childRow.get("FACILITY")+"");
				notifProp.put("severity", childRow.get("SEVERITY")+"");
				notifProp.put("variables", childRow.get("VARIABLES")+"");
				break;
			case 11:
				notifProp.put("peername", (String) childRow.get("DESTINATIONHOST"));
				notifProp.put("trap_port", childRow.get("DESTINATIONPORT")+"");
				notifProp.put("version", childRow.get("VERSION")+"");
				notifProp.put("community", (String) childRow.get("COMMUNITY"));
				notifProp.put("varbind", (String) childRow.get("VARBIND"));
				notifProp.setProperty("credentialId", childRow.get("CREDENTIALID")+"");
				break;
			case 12:
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("receiverid", (String) childRow.get("RECEIVERID"));
				notifProp.setProperty("receivertype", (String) childRow.get("RECEIVERTYPE"));
				notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				break;
			case 13:
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("ticketCategory", (String) childRow.get("TICKETCATEGORY"));
				notifProp.setProperty("ticketSubCategory", (String) childRow.get("TICKETSUBCATEGORY"));
				notifProp.setProperty("ticketItem", (String) childRow.get("TICKETITEM"));
				notifProp.setProperty("ticketGroup",(String) childRow.get("TICKETGROUP"));
				notifProp.setProperty("ticketSite",(String) childRow.get("TICKETSITE"));
				notifProp.setProperty("ticketTechnician",(String) childRow.get("TICKETTECHNICIAN"));
				notifProp.setProperty("ticketPriority",(String) childRow.get("TICKETPRIORITY"));
				notifProp.setProperty("ticketUrgency",(String) childRow.get("TICKETURGENCY"));
				notifProp.setProperty("ticketImpact",(String) childRow.get("TICKETIMPACT"));
				notifProp.setProperty("ticketCloseNotes", (String) childRow.get("TICKETCLOSENOTES"));
				notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				break;
			case 14:
				// WEBHOOKID must be non-null, or toString throws and the method returns null.
				notifProp.setProperty("Webhookid", childRow.get("WEBHOOKID").toString());
				Webhook webhookData = WebhookTPIHandler.getInstance().getWebhook((Long) childRow.get("WEBHOOKID"));
				notifProp.setProperty("Webhookurl", webhookData.getUrl());
				notifProp.setProperty("Webhookmethodtype", webhookData.getMethodType());
				notifProp.setProperty("Webhooktimeout", String.valueOf(webhookData.getTimeOut()));
				notifProp.setProperty("Webhoookuseragent", webhookData.getUserAgent());
				JSONArray headerList = new JSONArray();
				JSONArray customList = new JSONArray();
				// Props of type "header" go to the headers list as key/value pairs. Every other
				// type goes to the custom list, which also keeps the type.
				for(WebhookProps prop : webhookData.getWebhookProps()) {
					if(prop.getType().equals("header")) {
						JSONObject headerObj = new JSONObject();
						headerObj.put("key", prop.getKey());
						headerObj.put("value", prop.getValue());
						headerList.put(headerObj);
					} else {
						JSONObject customObj = new JSONObject();
						customObj.put("type", prop.getType());
						customObj.put("key", prop.getKey());
						customObj.put("value", prop.getValue());
						customList.put(customObj);
					}
				}
				notifProp.setProperty("Webhookheaders", headerList.toString());
				notifProp.setProperty("Webhookcustom", customList.toString());
				break;
			default:
				break;
			}
			return notifProp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first eleven names are matched case-sensitively and the last three ignore case. Anything
	 * else maps to 0.
	 */
	private int getProfileTypeID(String profiletype) {
		int intCase = 0;
		if (profiletype.equals("Send SMS")) {
			intCase = 1;
		} else if (profiletype.equals("Send Email")) {
			intCase = 2;
		} else if (profiletype.equals("Run Program")) {
			intCase = 3;
		} else if (profiletype.equals("Run System Command")) {
			intCase = 4;
		} else if (profiletype.equals("Log a Ticket")) {
			intCase = 5;
		} else if (profiletype.equals("Send Modem SMS")) {
			intCase = 6;
		} else if (profiletype.equals("Web Alarm")) {
			intCase = 7;
		} else if (profiletype.equals("Send Tweet")) {
			intCase = 8;
		} else if (profiletype.equals("Run Book")) {
			intCase = 9;
		} else if (profiletype.equals("Send SysLog")) {
			intCase = 10;
		} else if (profiletype.equals("Send Trap")) {
			intCase = 11;
		} else if (profiletype.equalsIgnoreCase("Chat")) {
			intCase = 12;
		} else if (profiletype.equalsIgnoreCase("SDPOnDemand")) {
			intCase = 13;
		} else if(profiletype.equalsIgnoreCase("Webhook")) {
			intCase = 14;
		}
		return intCase;
	}

	public boolean addURLProfile(String profileIDs[], String deviceName) {
		boolean flag = false;
		try {
			Properties criteriaProp = new Properties();
			criteriaProp.setProperty("STATUSPOLL", "no");
			criteriaProp.setProperty("criteriaName", "GLOBAL");
			criteriaProp.setProperty("devicemissespolls", "no");
			criteriaProp.setProperty("SERVICE", "no");
			criteriaProp.setProperty("WINSERVICE", "no");
			criteriaProp.setProperty("THRESHOLD", "all");
			criteriaProp.setProperty("INTF", "no");
			criteriaProp.setProperty("PROCESSMONITOR", "no");
			criteriaProp.setProperty("TRAP", "no");
			criteriaProp.setProperty("ADMONITOR", "no");
			criteriaProp.setProperty("ADSERVICE", "no");
			criteriaProp.setProperty("EXCHANGEMONITOR", "no");
			criteriaProp.setProperty("EXCHANGESERVICE", "no");
			criteriaProp.setProperty("EVENTLOG", "no");
			criteriaProp.setProperty("SYSLOG", "no");
			criteriaProp.setProperty("CLEAR", "yes");
			criteriaProp.setProperty("URL", "all");
			criteriaProp.setProperty("FILEMONITOR", "no");
			criteriaProp.setProperty("FOLDERMONITOR", "no");
			criteriaProp.setProperty("VIRTUALDEVICEMONITOR", "no");
			criteriaProp.setProperty("PRINTERMONITOR", "no");
			criteriaProp.setProperty("UPSMONITOR", "no");
			criteriaProp.setProperty("SCRIPTMONITOR", "no");
			criteriaProp.setProperty("PROBEDOWN", "no");
			criteriaProp.setProperty("AGENTDOWN", "no");
			criteriaProp.setProperty("HARDWAREMONITOR", "no");
			criteriaProp.setProperty("UCSFAULT", "no");
			criteriaProp.setProperty("STORAGEALARM","no");
			long critId = CriteriaDBUtil.getInstance().addURLCriteria(criteriaProp);

			// If the criteria could not be added (-1), nothing is associated and false is
			// returned.
			if (critId != -1) {
				for (int i = 0; i < profileIDs.length; i++) {
					String profileID = profileIDs[i].trim();
					// Blank entries, including ones that are only whitespace, are skipped without
					// failing the call.
					if (profileID.isEmpty() || profileID.length() <= 0) {
						continue;
					}
					// A non-numeric ID throws here. The catch then returns false, even if some
					// profiles were already associated.
					if (associateProfileToDevice(Long.parseLong(profileID), critId, deviceName,
							"NP_ASSOCIATE") != 0) {
						// The result is true if at least one association returned a non-zero
						// result.
						flag = true;
					}
				}
			}
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

}
