package com.adventnet.me.opmanager.server.util;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertFilterAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NotificationHandler {

	private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

	private AlertFilterAPI alertFilterAPI = null;

	private Properties profileTableProp = null;

	Map auditOperations = OpManagerServerUtil.auditOperations;

	public Properties getConfiguredNotifications(Properties reqProps) {
		Properties resProps = new Properties();
		try {
			FilterObject[] filterList = null;
			if (alertFilterAPI != null) {
				try {
					filterList = alertFilterAPI.getCompleteList();
				} catch (Exception e) {
					notificationLog.log(
							"Exception while getting FilterObject list  : " + e,
							1);
				}
				Properties filterActions = new Properties();
				Properties actionType = new Properties(); // Map for action types
				Properties alarmCode = new Properties(); // Map for alarm code
				int filterlength = filterList.length;
				for (int count = 0; count < filterlength; count++) {
					Properties filterCriteria = filterList[count].criteria;
					// Only filters whose "enable" criterion is the string "false" are listed. Each
					// is keyed by the name of its first action only.
					if (((String) filterCriteria.get("enable")).equals("false")) {
						FilterAction[] action = filterList[count].actions;
						filterActions.put(action[0].name, action[0].getProperties());
						actionType.put(action[0].name,
								(String) filterCriteria.get("ACTION")); // ACTIONTYPE
						alarmCode.put(action[0].name,
								(String) filterCriteria.get("ALARM_CODE")); // Alarm Code Critearia
					}
				}
				resProps.put("actions", filterActions);
				resProps.put("actionType", actionType);
				resProps.put("alarmCode", alarmCode);
				resProps.put("SUPPORTED_SERVICES", getSupportedServices());
				// MAILSERVER_PROPS is always an empty Hashtable.
				resProps.put("MAILSERVER_PROPS", new Hashtable());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resProps;
	}

	public Properties getProfileListForReport(String deviceName) {
		Properties returnProps = new Properties();
		PreparedStatement preparedStmt = null;
		ResultSet rs = null;
		try {
			String stmtToGetProfileListForDevice = null;
			// A null or empty device name lists profiles for all devices. Otherwise the device is
			// bound as the single parameter.
			if(deviceName != null && !deviceName.equals("")) {
				stmtToGetProfileListForDevice = "SELECT NotificationProfile.PROFILEID,PROFILENAME FROM NotificationProfile INNER JOIN ProfileAssociation on NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ProfileAssociation.AGENT", APIUtil.getInstance().getUserName()) + "WHERE ACTIONNAME!='Run Book' AND AGENT=?";
				preparedStmt = ConnectionPool.getInstance().getPreparedStatement(stmtToGetProfileListForDevice);
				preparedStmt.setString(1, deviceName);
			} else {
				stmtToGetProfileListForDevice = "SELECT NotificationProfile.PROFILEID,PROFILENAME FROM NotificationProfile INNER JOIN ProfileAssociation on NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ProfileAssociation.AGENT", APIUtil.getInstance().getUserName()) + "WHERE ACTIONNAME!='Run Book'";
				preparedStmt = ConnectionPool.getInstance().getPreparedStatement(stmtToGetProfileListForDevice);
			}
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				// Keys are profile IDs as strings. A profile joined to several associations ends
				// up as one entry.
				returnProps.setProperty(rs.getLong("PROFILEID") + "", rs.getString("PROFILENAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();}} catch (Exception ex) {}
			try {if (preparedStmt != null) {preparedStmt.close();}} catch (Exception ex) {}
		}
		return returnProps;
	}

	public Properties getSupportedServices() {
		return ServicesUtil.getInstance().getSupportedServices();
	}

	public void updateServicesList() {
		// After seeding the options, updateRules is called so profiles pick up the new criteria.
		if (checkAndInsertServices("SERVICES")) {
	    		Properties p = getSupportedServices();
			insertServicesList(p);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	public void updateNTServicesList() {
		if (checkAndInsertServices("NTSERVICES")) {
			Vector v = new Vector();
			v = NTServicesDBUtil.getInstance().getAllServices();
			insertNTServicesList(v);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	public void updateEventLogRules() {
		if (checkAndInsertServices("EVENTLOG")) {
			Vector p = EventLogDBUtil.getInstance().getAllEventLogRuleNameList();
			insertEventLogRules(p);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	private boolean checkAndInsertServices(String str) {
		boolean flag = true;
		try {
			// Returns true only when the task has no rules yet, so each criteria list is seeded
			// once. An exception while checking also yields true.
			if (CriteriaUtil.getInstance().getRulesList(str) != null && CriteriaUtil.getInstance().getRulesList(str).size() > 0) {
				flag = false;
			}
		} catch (Exception e) {
			notificationLog.log("Exception while inserting rule " + str + " : " + e, 1);
		}
		return flag;
	}

	public void insertServicesList(Properties supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			Enumeration e = supportedServices.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Row row = new Row("CriteriaOptions"); // No I18N
				row.set("TASK", "SERVICES"); // No I18N
				row.set("ALARMCODE", key); // No I18N
				data.addRow(row);
			}
			DataAccess.add(data);
		} catch (Exception e) {
			notificationLog.log("Exception while inserting Service List : " + e, 1);
		}
	}

	public void insertNTServicesList(Vector supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			List existingCriterias = APIDBUtil.getInstance().getAlarmCodeForNTServices();
			OpManagerLogger.printLog(4, "insertNTServicesList"+" - ExistingCriteria(s) in DB->"+ existingCriterias +", EntriesToBeAdded->"+ supportedServices);
			boolean isNewCriteria = false;
			Enumeration e = supportedServices.elements();
			while (e.hasMoreElements()) {
				String newCriteria = (String) e.nextElement();
				// Only names not already stored as NT service alarm codes are added, so repeated
				// runs do not insert duplicate options.
				if(!existingCriterias.contains(newCriteria)) {
					isNewCriteria = true;
					Row row = new Row("CriteriaOptions"); // No I18N
					row.set("TASK", "NTSERVICES"); // No I18N
					row.set("ALARMCODE", newCriteria); // No I18N
					data.addRow(row);
				}
			}
			// The add is skipped when nothing new was found.
			if(isNewCriteria) {
				DataAccess.add(data);
			}
		} catch (Exception e) {
			notificationLog.log("Exception while inserting NT Service rule  : " + e, 1);
		}
	}

	public void insertEventLogRules(Vector supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			Enumeration e = supportedServices.elements();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Row row = new Row("CriteriaOptions"); // No I18N
				row.set("TASK", "EVENTLOG"); // No I18N
				row.set("ALARMCODE", key); // No I18N
				data.addRow(row);
			}
			DataAccess.add(data);
		} catch (Exception e) {
			notificationLog.log("Exception while inserting Event Log rule  : " + e, 1);
		}
	}
	
	/**
	 * @param profileId
	 * @param criteriaId
	 * @param deviceNameList
	 * @return ProfileAssociationID mapped to the device name<assocId, devicename>
	 */
	public Map<Long, String> bulkAssociateProfileToDevices(final long profileId, final String profileName, long criteriaId,
			List<String> deviceNameList, String operation) {
		Map<Long, String> assocIdDevMap = new HashMap<>();
		final Map<String, String> auditDeviceList = new HashMap<>();
		String username = null;
		String clientAddress = null;
		try {
			DataObject dataObj = DataAccess.constructDataObject();
			// A failing device is logged and audited as FAILED, and the loop moves on, so one bad
			// device does not stop the others.
			for (String deviceName : deviceNameList) {
				try {
					Row row = new Row("ProfileAssociation"); // No I18N
					row.set("PROFILEID", new Long(profileId)); // No I18N
					row.set("CRITERIAID", new Long(criteriaId)); // No I18N
					row.set("AGENT", deviceName); // No I18N
					DataAccess.generateValues(row);
					dataObj.addRow(row);
					// The ID key is only present because generateValues filled it in before the
					// bulk add. This lets the caller map each association ID to its device before
					// anything is written.
					assocIdDevMap.put((Long) row.get("ID"), deviceName);
					// Entry values take the form "SUCCESS_<millis>" or "FAILED_<millis>".
					// addProfileAssocAudit splits on "_" and uses part 1 as TIME, so "FAILED_1234"
					// gives TIME "1234". It also picks success or failure with
					// contains("SUCCESS"), so the prefixes must keep these spellings.
					auditDeviceList.put(deviceName, "SUCCESS_" + System.currentTimeMillis());
				} catch (Exception ex) {
					notificationLog.log("Exception while associating profile to device " + deviceName + "  : " + ex,
							1);
					auditDeviceList.put(deviceName, "FAILED_" + System.currentTimeMillis());
					ex.printStackTrace();
				}
			}
			// When every row failed, the empty DataObject is not written.
			if (!dataObj.isEmpty()) {
				DataAccess.add(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs in finally, so devices already recorded get audited even when the bulk add
			// throws.
			if (!auditDeviceList.isEmpty()) {
				try {
					// User name and client address are read here on the calling thread and
					// captured by the Runnable. The audit thread only sees these captured values.
					Properties threadLocalProps = (Properties) APIThreadLocal.get();
					if(threadLocalProps != null) {
						// Auditing runs on its own thread, so the caller gets the association map
						// back without waiting. Audit errors there never reach the caller.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								addProfileAssocAudit(auditDeviceList, profileName, profileId, threadLocalProps .getProperty("USERNAME"), threadLocalProps.getProperty("clientAddress"), getDescriptionForNPAudit(profileName, operation));
							}
						});
						thread.start(); 
					} 
					else {
						notificationLog.log("Audit log failed as threadLocal props is null. Failed to update audit for Notification Profile, profileID" + profileId, 1);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return assocIdDevMap;
	}

	private Map<String, String> getDescriptionForNPAudit(String profileName, String operation) {
		Map<String, String> toRet = new HashMap<>();
		switch(operation) {
			case "NP_ADD":
				// Each description is the profile name, a space, then the localized message.
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notification.update.adSuccess"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.audit.notification.add.failure"));
			break;
			case "NP_UPDATE":
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notification.update.modSuccess"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.credential.profile.edit.failed")); //No I18N
			break;
			default:
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.credential.profile.edit.failed")); //No I18N
		}
		return toRet;
	}

	private void addProfileAssocAudit(Map<String, String> auditDeviceList, String profileName, long profileId, String username, String clientAddress, Map<String, String> descriptionMap) {
		try {
			List<Properties> auditPropsList = new ArrayList<>();
			String operationId = auditOperations.get("webclient.audit.associatenotification")+"";
			Map<String, Long> returnMap = APIDBUtil.getInstance().getMoIDDeviceMapForProfile(profileId);
			for (Map.Entry<String, String> auditDevices : auditDeviceList.entrySet()) {
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID", operationId);
				if (username != null) {
					auditProps.put("USERNAME", username);
				}
				if (clientAddress != null) {
					auditProps.put("CLIENTADDRESS", clientAddress);
				}
				String value = auditDevices.getValue();
				auditProps.put("TIME", value.split("_")[1]);
				String deviceName = auditDevices.getKey();
				// The MOID comes from the profile's device mapping first. A device missing from
				// that mapping, such as one whose association failed, is looked up by name
				// instead.
				Long moID = returnMap.get(deviceName);
				if(moID != null) {
					auditProps.put("MOID", moID+"");
				}
				else {
					auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
				}
				if (value.contains("SUCCESS")) {
					auditProps.put("DESCRIPTION", descriptionMap.get("SUCCESS"));
					// LEVEL 3 marks a success and 1 a failure, the same levels
					// associateProfileToDevice uses.
					auditProps.put("LEVEL", 3);
				}
				else {
					auditProps.put("DESCRIPTION", descriptionMap.get("FAILURE"));
					auditProps.put("LEVEL", 1);
				}
				auditPropsList.add(auditProps);
			}
			AuditUtil.getInstance().addBulkAuditEntry(auditPropsList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long associateProfileToDevice(long profileId, long criteriaId,
			String deviceName, String operation) {
		// OPERATIONID, TIME and MOID are set before the try, so the audit entry written in finally
		// always has them, even on failure.
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.associatenotification") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
		try {
			DataObject data = DataAccess.constructDataObject();
			Row row = new Row("ProfileAssociation"); // No I18N
			row.set("PROFILEID", new Long(profileId)); // No I18N
			row.set("CRITERIAID", new Long(criteriaId)); // No I18N
			row.set("AGENT", deviceName); // No I18N
			data.addRow(row);
			String description = getProfileName(profileId) + " - ";
			switch(operation) {
				case "NP_ADD": description += NmsUtil.GetString("webclient.admin.notification.update.adSuccess"); break;
				case "NP_UPDATE": description += NmsUtil.GetString("webclient.admin.notification.update.modSuccess"); break;
				default: description +=  NmsUtil.GetString("webclient.admin.notifprofiles.add.success");
			}
			auditProps.put("DESCRIPTION", description);
			auditProps.put("LEVEL", 3);
			// Returns the generated association ID. The 0 below is returned only when the add
			// failed.
			return ((Long) DataAccess.add(data).getFirstValue("ProfileAssociation", "ID")).longValue(); // No I18N
		} catch (Exception e) {
			notificationLog.log("Exception while associating profile to device " + deviceName + "  : " + e, 1);
			// On failure the success description set earlier is replaced, and the profile name is
			// left out.
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.notification.add.failure"));
			auditProps.put("LEVEL", 1);
			e.printStackTrace();
		} finally {
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return 0;
	}

	public boolean updateAssociatedProfileToDevice(long profileId,
			long criteriaId, String deviceName) {
		boolean flag = false;
		try {
			// Returns false, without writing, when the profile has no association row for this
			// device.
			DataObject data = getAssociatedProfileDO(profileId, deviceName);
			Row row = data.getRow("ProfileAssociation"); // No I18N
			if (row != null) {
				row.set("PROFILEID", new Long(profileId)); // No I18N
				row.set("CRITERIAID", new Long(criteriaId)); // No I18N
				row.set("AGENT", deviceName); // No I18N
				data.updateRow(row);
				DataAccess.update(data);
				flag = true;
			}
		} catch (Exception e) {
			notificationLog.log("Exception while updating profile to device " + deviceName + "  : " + e, 1);
		}
		return flag;
	}

	public long updateProfileCriteriaToDevice(long profileId, long criteriaId,
			String deviceName) {
		try {
			DataObject data = getAssociatedProfileDO(profileId, deviceName);
			Row row = data.getRow("ProfileAssociation"); // No I18N
			// A missing association row makes this throw, so the method returns 0. It returns 0 on
			// any other failure too.
			row.set("CRITERIAID", new Long(criteriaId)); // No I18N
			data.updateRow(row);
			return ((Long) DataAccess.update(data).getFirstValue(
					"ProfileAssociation", "ID")).longValue(); // No I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private String getProfileTableName(String actionName) {
		return profileTableProp.getProperty(actionName);
	}

	/**
	 * Returns the mapping of notification action names to their profile
	 * table names.
	 * 
	 * @return Properties profileTableMapping
	 */
	private Properties getProfileTableMapping() {
		Properties p = new Properties();
		p.setProperty("Send Email", "EMailProfile"); // No I18N
		p.setProperty("Send SMS", "SMSProfile"); // No I18N
		p.setProperty("Send Modem SMS", "ModemSMSProfile"); // No I18N
		p.setProperty("Run Program", "RunProgramProfile"); // No I18N
		p.setProperty("Run System Command", "RunCommandProfile"); // No I18N
		p.setProperty("Log a Ticket", "LogTicket"); // No I18N
		p.setProperty("Web Alarm", "WebAlarmProfile"); // No I18N
		p.setProperty("Send Tweet", "TwitterProfile"); // No I18N
		p.setProperty("Run Book", "RunBookNotification");
		p.setProperty("Send SysLog", "SYSLOGPROFILE"); // No I18N
		p.setProperty("Send Trap", "TRAPPROFILE"); // No I18N
		p.setProperty("Chat", "ChatIntegration");
		p.setProperty("SDPOnDemand", "SDPOnDemandTickets");
		p.setProperty("Webhook", "NPWebHookMapping");
		p.setProperty("LogaTicketDynamicFields", "LogaTicketDynamicFields");
		return p;
	}
}
