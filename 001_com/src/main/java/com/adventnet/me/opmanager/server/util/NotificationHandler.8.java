package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.eventdb.ChatFilter;
import com.adventnet.me.opmanager.server.eventdb.SDPODFilter;
import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.me.opmanager.server.eventdb.SendTrap;
import com.adventnet.me.opmanager.server.eventdb.SendTweet;
import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.FilterCommand;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
 * Matches alarm codes against stored criteria and dispatches an alert to the
 * action type that handles it.
 */
public class NotificationHandler {
	private final int clearSeverity;

	private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

	CriteriaUtil util;

	/**
	 * All rule checks return false when the criteria has no rows or when any step throws;
	 * exceptions are printed, never rethrown.
	 */
	private boolean checkRuleForVirtualDeviceMonitor(Long criteriaID,
			String tableName, String columnName, String entity) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			Vector<String> vec = new Vector<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				// A null column value throws here, and the catch makes the whole rule return
				// false.
				vec.add(ite.next().get(columnName).toString());
			}
			return util.checkVirtualDeviceRuleAndNotify(entity, vec);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRuleForIPSLAMonitor(Long criteriaID, String tableName,
			String columnName, String alarmCode) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}

			Long[] probeGroupIds = new Long[size];
			List<String> list = new ArrayList<String>(size);
			int i = 0;
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				// Each column value must be a Long; any other type throws, and the catch turns
				// that into false.
				probeGroupIds[i++] = (Long) ite.next().get(columnName);
			}
			Vector<Long> vec = IPSLADBUtil.getInstance().getAllProbeIds(
					probeGroupIds);
			for (Long probeId : vec) {
				list.add(probeId.toString());
			}
			// The IPSLA id sits between the first and last underscore, e.g. "IPSLA_42_RTT" gives
			// "42". With one underscore or none, the substring bounds are reversed and the
			// exception is caught, so the rule reports no match.
			String ipslaId = alarmCode.substring(alarmCode.indexOf("_") + 1,
					alarmCode.lastIndexOf("_"));
			if (list.contains(ipslaId)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator, String type) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			// Each part of the split alarm code is mapped to a rule id for the given type. Parts
			// with no id are skipped, and the first id found in the stored list ends the search.
			Vector<String> vec = util.getAlarmCodeAsVector(alarmCode, seperator);
			for(String ac : vec){
				String ruleId = util.getRuleID(ac, type);
				if(ruleId != null && list.contains(ruleId)){
					flag = true;
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule1(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			String rules[] = new String[size];
			int i = 0;
			Iterator<Row> ite = dataObj.getRows(tableName);
			Row r;
			while (ite.hasNext()) {
				r = ite.next();
				// Concatenating with "" turns a null column value into "null" instead of throwing.
				// Empty values are skipped below so they never match.
				rules[i++] = r.get(columnName) + "";
			}
			Vector vec = util.getAlarmCodeAsVector(alarmCode, seperator);
			for (String rule : rules) {
				if ((!rule.equals("")) && (vec.contains(rule))) {
					flag = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule2(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			// Everything after the first underscore is kept, e.g. "A_B_C" gives "B_C". With no
			// underscore, indexOf is -1 and the whole trimmed code is compared.
			String val = alarmCode.substring(alarmCode.indexOf("_") + 1,
					alarmCode.length()).trim();
			if (list.contains(val)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule3(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			// Only the part after the last underscore is kept, e.g. "A_B_C" gives "C".
			String val = alarmCode.substring(
					alarmCode.lastIndexOf("_") + 1, alarmCode.length()).trim();
			if (list.contains(val)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	public void notify(FilterAction action, String profileID, Alert alert) {
		// A non-numeric profileID throws NumberFormatException here, before anything is
		// dispatched.
		notify(action, profileID,
				getProfileAssociationId(Long.valueOf(profileID),
						alert.getSource()), alert);
	}

	public void notify(FilterAction action, String profileID,
			Long assocID, Alert alert) {
		// The trigger type is cleared before each dispatch.
		action.setTriggerType("");
		// Clear alerts skip the recurring-delay check so they are never held back; any other
		// severity returns here without dispatching or logging when RecurringDBUtil reports the
		// profile is still waiting.
		if (alert.getSeverity() != clearSeverity) {
			boolean timed_waiting = RecurringDBUtil.getInstance().checkCriteria(
					Long.parseLong(profileID), assocID,
					alert.getSource(), alert.getEntity());
			if(timed_waiting){
				return;
			}
		}

		notificationLog
				.log("No delay configured for the profile :" + profileID + "-"
						+ action.getProperties().getProperty("name")
						+ " proceeding for notification trigger for entity : " + alert.getEntity(), 1);

		// Only the first matching instanceof branch runs. A class that extends another type listed
		// here must be tested above it, or its own branch is never reached.
		if (action instanceof LogaTicket) {
			notificationLog.log("Log A Ticket Notification for "
					+ alert.getSource(), 1);
			LogaTicket logAction = (LogaTicket) action;
			logAction.runAction(alert);
		} else if (action instanceof SendEmail) {
				notificationLog.log("Filter action properties :" + "{subject="+action.getProperties().getProperty("subject")+ ", message="+action.getProperties().getProperty("message")+"}", 4);
				handleSendEmailAction((SendEmail) action, alert);
		} else if (action instanceof ChatFilter) {
			try {
				ChatFilter chatAction = (ChatFilter) action;
				chatAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action instanceof WebhookAction) {
			try {
				WebhookAction webhookAction = (WebhookAction) action;
				webhookAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (action instanceof SDPODFilter) {
			try {
				SDPODFilter ticketAction = (SDPODFilter) action;
				ticketAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (action instanceof SendSMS) {
			SendSMS smsAction = (SendSMS) action;
			// gatewayTypeId must be a numeric property. Otherwise parseInt throws before the SMS
			// is sent, and neither the success log nor the sent log below is written.
			String gatewayType = SMSUtility.getInstance().getGatewayTypeName(Integer.parseInt(smsAction.getProperties().getProperty("gatewayTypeId")));
			notificationLog.log("Sending SMS Notification for "
					+ alert.getSource() + " :: GatewayTypeId :: "+smsAction.getProperties().getProperty("gatewayTypeId")+" :: gatewayType :: "+gatewayType, 1);
			smsAction.runAction(alert, gatewayType, profileID);
		} else if (action instanceof SendTweet) {
			SendTweet tweetAction = (SendTweet) action;
			notificationLog.log("Sending Twitter Notification for "
					+ alert.getSource(), 1);
			tweetAction.runAction(alert);
		} else if (action instanceof FilterCommand) {
			FilterCommand runCmd = (FilterCommand) action;
			runCmd.runAction(alert);

			// Push the alert back to the fault manager after the command has run
			FaultMgr fmgr = EventMgr.getFaultMgr();
			try {
				fmgr.updateAlert(alert, "rmiuser", true, false);
			} catch (Exception ex) {
				notificationLog
						.log("Exception while handling alert FilterCommand "
								+ alert.getSource() + " : " + ex, 1);
			}
		} else if (action instanceof SendSysLog) {
			SendSysLog syslogAction = (SendSysLog) action;
			notificationLog.log("Sending SysLog Notification for "
					+ alert.getSource(), 1);
			syslogAction.runAction(alert);
		} else if (action instanceof SendTrap) {
			SendTrap trapAction = (SendTrap) action;
			notificationLog.log("Sending Trap Notification for "
					+ alert.getSource(), 1);
			trapAction.runAction(alert);
		} else {
			action.runAction(alert);
		}

			// The success entry is written only if the action did not flag an error itself.
			if(!action.isErrorLogged){
				new PersistLogs().addNotificationLog(alert.getSource(),
					new Long(profileID), LogVariables.getInstance().info, NmsUtil
							.GetString("webclient.admin.qcw.notif.type")
							+ ": "
							+ NmsUtil.GetString(action.name)
							+ " ,"
							+ NmsUtil
									.GetString("webclient.fault.alarm.severity")
							+ ": "
							+ NmsUtil.GetString("widget.status.success")
							+ " "
							+ NmsUtil
									.GetString("webclient.admin.syslogrules.eventmessage")
							+ " " + alert.getMessage(), alert.getEntity());
			}

		// The sent log is recorded for every alert that passed the delay check, whether or not the
		// action flagged an error.
		NotificationSentLogs.getInstance().addNotifSentLog(new Long(profileID),alert);
	}


	/**
	 * Runs the given action for the alert and updates its notification status.
	 * @param profileID
	 * @param action
	 * @param alert
	 */

	public void notifyNFAAlert(Long profileID, FilterAction action, Alert alert) {
		if (action instanceof LogaTicket) {
			notificationLog.log("notifyNFAAlert ::Log A Ticket Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			LogaTicket logAction = (LogaTicket) action;
			logAction.runAction(alert);
		} else if (action instanceof SendEmail) {
			notificationLog.log("notifyNFAAlert :: Filter action properties :" + "{subject="+action.getProperties().getProperty("subject")+ ", message="+action.getProperties().getProperty("message")+"}", 1);
			handleSendEmailAction((SendEmail) action, alert);
		} else if (action instanceof ChatFilter) {
			notificationLog.log("notifyNFAAlert ::ChatFilter Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			try {
				ChatFilter chatAction = (ChatFilter) action;
				chatAction.actionTrigger(alert, profileID+"");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action instanceof SDPODFilter) {
			notificationLog.log("notifyNFAAlert ::SDPODFilter Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			try {
				SDPODFilter ticketAction = (SDPODFilter) action;
				ticketAction.actionTrigger(alert, profileID+"");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else if (action instanceof SendSMS) {
			notificationLog.log("notifyNFAAlert ::SendSMS Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendSMS smsAction = (SendSMS) action;
			String gatewayType = SMSUtility.getInstance().getGatewayTypeName(Integer.parseInt(smsAction.getProperties().getProperty("gatewayTypeId")));
			notificationLog.log("Sending SMS Notification for "
					+ alert.getSource() + " :: GatewayTypeId :: "+smsAction.getProperties().getProperty("gatewayTypeId")+" :: gatewayType :: "+gatewayType, 1);
			smsAction.runAction(alert, gatewayType, profileID+"");
		} else if (action instanceof FilterCommand) {
			notificationLog.log("notifyNFAAlert ::FilterCommand Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			FilterCommand runCmd = (FilterCommand) action;
			runCmd.runAction(alert);

			// Push the alert back to the fault manager after the command has run
			FaultMgr fmgr = EventMgr.getFaultMgr();
			try {
				fmgr.updateAlert(alert, "rmiuser", true, false);
			} catch (Exception ex) {
				notificationLog
						.log("Exception while handling alert FilterCommand "
								+ alert.getSource() + " : " + ex, 1);
			}
		} else if (action instanceof SendSysLog) {
			notificationLog.log("notifyNFAAlert ::SendSysLog Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendSysLog syslogAction = (SendSysLog) action;
			syslogAction.runAction(alert);
		} else if (action instanceof SendTrap) {
			notificationLog.log("notifyNFAAlert ::SendTrap Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendTrap trapAction = (SendTrap) action;
			trapAction.runAction(alert);
		} else {
			notificationLog.log("notifyNFAAlert :: Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			action.runAction(alert);
		}

		// The alert's notification status is updated before the success log, and it is updated
		// even when the action flagged an error.
		FwaAlertUtil.getInstance().updateNotificationStatus(alert.getProperties(), action.isErrorLogged);

			if(!action.isErrorLogged){
				new PersistLogs().addNotificationTemplateLog(alert.getSource(),
					profileID, LogVariables.getInstance().info, NmsUtil
							.GetString("webclient.admin.qcw.notif.type")
							+ ": "
							+ NmsUtil.GetString(action.name)
							+ " ,"
							+ NmsUtil
									.GetString("webclient.fault.alarm.severity")
							+ ": "
							+ NmsUtil.GetString("widget.status.success")
							+ " "
							+ NmsUtil
									.GetString("webclient.admin.syslogrules.eventmessage")
							+ " " + alert.getMessage(), alert.getEntity());
			}
	}
	
	/**
	 * Returns "" when no profile row exists or the lookup throws; otherwise ACTIONNAME as stored.
	 */
	public String getProfileAction(long profileID) throws DataAccessException{
        Row smsRow;
        DataObject smsDO;
        String action ="";
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotificationProfile"));
        	sqi.addSelectColumn(new Column("NotificationProfile", "*"));
        	sqi.setCriteria(new Criteria(new Column("NotificationProfile", "PROFILEID"),
                    Long.valueOf(profileID), 0));
            smsDO = DataAccess.get(sqi);
            if (!smsDO.isEmpty()) {
                smsRow = smsDO.getRow("NotificationProfile");
                action = (String) smsRow.get("ACTIONNAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return action;
    }
	
	public String getSMSGateway(String profileID) {
        Row smsRow;
        DataObject smsDO;
        // Gateway type id 1 is the fallback when the profile has no row, the id is non-numeric, or
        // the column cannot be read as an Integer.
        int gatewayId = 1;
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ModemSMSProfile"));
        	sqi.addSelectColumn(new Column("ModemSMSProfile", "*"));
        	sqi.setCriteria(new Criteria(new Column("ModemSMSProfile", "PROFILEID"),
                    Long.valueOf(Long.parseLong(profileID)), 0));
            smsDO = DataAccess.get(sqi);
            if (!smsDO.isEmpty()) {
                smsRow = smsDO.getRow("ModemSMSProfile");
                gatewayId = (Integer) smsRow.get("GATEWAYTYPEID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getSMSGatewayType(gatewayId);
    }

	private String getSMSGatewayType(int gatewayId) {
		 Row smsRow;
	        DataObject smsDO;
	        // Returned unchanged when no SMSGatewayTypes row matches or the query fails.
	        String gatewayType = "Serial Modem";
	        try {
	        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSGatewayTypes"));
	        	sqi.addSelectColumn(new Column("SMSGatewayTypes", "*"));
	        	sqi.setCriteria(new Criteria(new Column("SMSGatewayTypes", "GATEWAYTYPEID"),
	                    Integer.valueOf(gatewayId), 0));
	            smsDO = DataAccess.get(sqi);
	            if (!smsDO.isEmpty()) {
	                smsRow = smsDO.getRow("SMSGatewayTypes");
	                gatewayType = (String) smsRow.get("GATEWAYTYPE");
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return gatewayType;
	}

}
