/*
 * Queues alert properties from any caller and has one background thread push each alert as a JSON
 * message to the open websocket sessions known to PNSProvider. addLiveAlertToQueue puts an alert
 * on liveQueue, and the worker started by the singleton's constructor takes alerts in arrival
 * order and hands each to liveUpdateAlarmInUIInstantly. That method converts the alert to JSON.
 * When MonitorView.monViewMap is non-empty, it also works out a monitor element id and status from
 * the alarm code and entity, often through a one-row database lookup via executeQueryReturnVal. It
 * then filters sessions by user type, by role-assigned sources for alarm codes starting with
 * "NFA", and by a per-session source list before sending.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.MonitorView;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.credential.NFACredentialBean;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class RealtimeAlertNofitication {

	/**
	 * Lazily created singleton; getInstance is synchronized, so only one instance, and therefore
	 * one worker thread, is ever built.
	 */
	private static RealtimeAlertNofitication handle = null;
	RealtimeNotificationThread realtimeThread = null;
	/**
	 * Unbounded queue shared by callers of addLiveAlertToQueue and the single worker; put never
	 * waits for capacity, and alerts are handled one at a time in arrival order.
	 */
	BlockingQueue<Properties> liveQueue = new LinkedBlockingQueue<Properties>();

	private RealtimeAlertNofitication() {

		// The worker starts as soon as the singleton is built, so the first getInstance call
		// begins consuming the queue; the thread object is not kept in a field.
		new Thread(new RealtimeNotificationThread()).start();
	}

	public static synchronized RealtimeAlertNofitication getInstance() {
		if (handle == null) {
			handle = new RealtimeAlertNofitication();
		}
		return handle;
	}

	/**
	 * Sends the alert to sessions as JSON under key "liveUpdateAlarmInUIInstantlyJS"; every alert
	 * property goes in, and monDivId and monDivStatus are added only when both could be derived. A
	 * failure during the lookups is printed, and the alert is still sent without those two fields.
	 * A failure while sending stops the loop, so the remaining sessions miss this alert.
	 */
	private void liveUpdateAlarmInUIInstantly(Properties alert) {
		Properties prop = alert;
		try {
			JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
			// One statement variable serves whichever branch runs, since each branch prepares at
			// most one statement here; the finally block closes it. getPollDataNameFromPollID
			// closes its own statement.
			PreparedStatement ps = null;
			try {
				// Lookups run only when some monitor views are registered; otherwise the alert is
				// sent without an element id.
				if (MonitorView.monViewMap != null && MonitorView.monViewMap.size() > 0) {
					String monDivId = null;
					String monDivStatus = null;
					String alarmCode = (String) prop.get("ALARMCODE");
					String entity = (String) prop.get("entity");
					String source = (String) prop.get("source");
					String severity = (String) prop.get("severity");
					String displayName = (String) prop.get("displayName");
					OpManagerLogger.printLog(4,
							"liveUpdateAlarmInUIInstantly::prop:" + prop + "\nMonitorView.monViewMap::" + MonitorView.monViewMap);
					// Branches are tested in order and the first match wins, so the exact URL
					// threshold codes must come before the general "THRESHOLD-" prefix, which
					// would also match them.
					if (alarmCode != null && entity != null) {
						if (alarmCode.equals("THRESHOLD-UP_Url") || alarmCode.equals("THRESHOLD-DOWN_Url")) {
							if (entity.indexOf("_Url") > -1) {
								// Example: entity "1234_Url" gives pollId "1234"; an agent named
								// "a.b.c" then gives "urlMonitors_a_b_c". A non-numeric pollId
								// makes parseLong throw, and the catch below skips the element id.
								String pollId = entity.substring(0, entity.indexOf("_Url"));

								String query = "select AGENT from PolledData where ID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								String agentName = executeQueryReturnVal(ps);
								monDivId = "urlMonitors_" + agentName.replace('.', '_');
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("THRESHOLD-")) {
							if (entity.indexOf("_") > -1) {
								// Poll id is the text before the first underscore, e.g. entity
								// "5678_CPU" gives "5678".
								String pollId = entity.substring(0, entity.indexOf("_"));
								String attrName = getPollDataNameFromPollID(Long.parseLong(pollId));
								// Poll data named "stat" maps to a server monitor, found by type
								// and parent; any other poll data is shown as a performance
								// monitor keyed by poll id.
								if (attrName.equals("stat")) {
									if (alarmCode.indexOf("_") > -1) {
										// Type is the text after the last underscore of the alarm
										// code, e.g. "THRESHOLD-DOWN_HTTP" gives "HTTP".
										String type = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
										String query = "select MOID from ManagedObject where TYPE=? and PARENTKEY=?";
										NmsUtil.relapi.getConnectionPool();
										ps = ConnectionPool.getInstance().getRestAPIConnection()
												.prepareStatement(query);
										ps.setString(1, type);
										ps.setString(2, source);
										String moid = executeQueryReturnVal(ps);
										monDivId = "serverMonitors_" + moid;
										monDivStatus = severity;
									}
								} else {
									// Status is the smallest SEVERITY among the alerts for this
									// poll id, read as text; with no such alerts min yields SQL
									// NULL, getString returns null, and no element fields are
									// added.
									String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
									NmsUtil.relapi.getConnectionPool();
									ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
									ps.setLong(1, Long.parseLong(pollId));
									monDivId = "performanceMonitors_" + pollId;
									monDivStatus = executeQueryReturnVal(ps);
								}
							} else {
								// An entity without an underscore is used whole as the id, and the
								// alert's own severity becomes the status.
								monDivId = "performanceMonitors_" + entity;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("WINNT-SERVICE")) {
							if (entity.lastIndexOf("_") > -1) {
								// The id is the text after the last underscore, e.g. entity
								// "svc_42" gives "42"; an entity ending in "_" gives an empty id.
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								monDivId = "ntServiceMonitors_" + moid;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("AD_SERVICE")) {
							if (entity.lastIndexOf("_") > -1) {
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								monDivId = "adServices_" + moid;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("Exchange_SERVICE")) {
							if (entity.lastIndexOf("_") > -1) {
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								monDivId = "exchangeServices_" + moid;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("MSSQL_SERVICE")) {
							if (entity.lastIndexOf("_") > -1) {
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								monDivId = "mssqlServices_" + moid;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("ProcessMonitor_")) {
							if (entity.lastIndexOf("_") > -1) {
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								monDivId = "processMonitors_" + moid;
								// Process monitor status comes from the ProcessStatus row, not
								// from the alert, so the id after the last underscore must be
								// numeric.
								String query = "select STATUS from ProcessStatus where id=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(moid));
								monDivStatus = executeQueryReturnVal(ps);
							}
						} else if (alarmCode.startsWith("URL-") && source.indexOf("_URL") == -1) {
							// Example: entity "site.org_URL_Poll" trims to "site.org_URL", giving
							// id "urlMonitors_site_org_url" after lowercasing and dot replacement.
							// The ManagedObject lookup uses the name in its original case.
							if (entity.lastIndexOf("_URL_Poll") > -1) {
								String urlName = entity.substring(0, entity.lastIndexOf("_Poll"));
								monDivId = "urlMonitors_" + urlName.toLowerCase().replace('.', '_');
								String query = "select STATUS from ManagedObject where NAME=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setString(1, urlName);
								monDivStatus = executeQueryReturnVal(ps);
							}
						} else if (alarmCode.startsWith("AD_THRESHOLD")) {
							if (entity.indexOf("_") > -1) {
								// AD, Exchange and MSSQL threshold branches follow the generic
								// threshold pattern, each with its own id prefix: minimum alert
								// severity for the leading poll id, or the whole entity with the
								// alert severity.
								String pollId = entity.substring(0, entity.indexOf("_"));
								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "adMonitors_" + pollId;
								monDivStatus = executeQueryReturnVal(ps);
							} else {
								monDivId = "adMonitors_" + entity;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("EXCHANGE_THRESHOLD")) {
							if (entity.indexOf("_") > -1) {
								String pollId = entity.substring(0, entity.indexOf("_"));
								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "exchangeMonitors_" + pollId;
								monDivStatus = executeQueryReturnVal(ps);
							} else {
								monDivId = "exchangeMonitors_" + entity;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("MSSQL_THRESHOLD")) {
							if (entity.indexOf("_") > -1) {
								String pollId = entity.substring(0, entity.indexOf("_"));
								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "mssqlMonitors_" + pollId;
								monDivStatus = executeQueryReturnVal(ps);
							} else {
								monDivId = "mssqlMonitors_" + entity;
								monDivStatus = severity;
							}
						} else if (alarmCode.startsWith("FileMonitor_")) {
							if (entity.indexOf("_") > -1) {
								// File and folder ids are taken after the last underscore, though
								// the check only needs an underscore anywhere; status is the
								// smallest status in filemonitorstatus for that id.
								String fileId = entity.substring(entity.lastIndexOf("_") + 1);
								String query = "Select min(status) as severity from filemonitorstatus where filemonitorid=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(fileId));
								monDivId = "fileMonitors_" + fileId;
								monDivStatus = executeQueryReturnVal(ps);
							}
						} else if (alarmCode.startsWith("FolderMonitor_")) {
							if (entity.indexOf("_") > -1) {
								String folderId = entity.substring(entity.lastIndexOf("_") + 1);
								String query = "Select min(status) as severity from filemonitorstatus where filemonitorid=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(folderId));
								monDivId = "folderMonitors_" + folderId;
								monDivStatus = executeQueryReturnVal(ps);
							}
						} else if (alarmCode.startsWith("SCRIPT_")) {
							if (alarmCode.indexOf("SCRIPT_THRESHOLD") > -1) {
								// For script alarms the poll id comes from the alarm code, not the
								// entity, e.g. "SCRIPT_THRESHOLD_77" gives "77".
								String pollId = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "scriptMonitors_" + pollId;
								monDivStatus = executeQueryReturnVal(ps);
							} else if (alarmCode.startsWith("SCRIPT_DOWN") || alarmCode.startsWith("SCRIPT_UP")) {
								String pollId = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
								String query = "Select min(SEVERITY) as severity from Alert where POLLID=?";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setLong(1, Long.parseLong(pollId));
								monDivId = "scriptMonitors_" + pollId;
								monDivStatus = executeQueryReturnVal(ps);
								// A null query result or the value "5" is replaced by the alert's
								// own severity.
								if (monDivStatus == null || ((monDivStatus != null) && (monDivStatus.equals("5")))) {
									monDivStatus = severity;
								}
							}
						} else if (alarmCode.startsWith("SERVICE-")) {
							if (alarmCode.indexOf("_") > -1) {
								String type = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
								String moid = entity.substring(entity.lastIndexOf("_") + 1);
								// The subquery builds the alert entity from the "stat" poll id of
								// the agent equal to the alert source, an underscore and the type
								// taken from the alarm code.
								String query = "select SEVERITY from Alert where Entity=(select concat(ID,'_',?) from PolledData where NAME='stat' and agent=?)";
								NmsUtil.relapi.getConnectionPool();
								ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
								ps.setString(1, type);
								ps.setString(2, source);
								monDivId = "serverMonitors_" + moid;
								monDivStatus = executeQueryReturnVal(ps);
								if (monDivStatus == null || ((monDivStatus != null) && (monDivStatus.equals("5")))) {
									monDivStatus = severity;
								}
							}
						}
						// The two element fields are only added together, so clients never see an
						// id without a status.
						if (dataObj != null && monDivId != null && monDivStatus != null) {
							dataObj.put("monDivId", monDivId);
							dataObj.put("monDivStatus", monDivStatus);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The popup flag is read at send time, so a change to it applies from the next alert
			// on.
			if (OpManagerUtil.isAlertPopupEnabled) {
				dataObj.put("isAlertPopupEnabled", "true");
			} else {
				dataObj.put("isAlertPopupEnabled", "false");
			}
			JSONObject notifObj = new JSONObject();
			// The same serialized message goes to every session that passes the filters below.
			notifObj.put("liveUpdateAlarmInUIInstantlyJS", dataObj);
			for (Object session : PNSProvider.getAllSessions().values()) {
				// Each websocket session must carry its HTTP session under the user property
				// "httpSession".
				HttpSession httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
				if (httpSession.getAttribute("userType") != null
						&& httpSession.getAttribute("userType").equals("Customer")) {
					// Customer sessions get no live alarm updates
				} else {
					// For alarm codes starting with "NFA", a non-admin user gets the alert only if
					// the source occurs in one of six id strings of their role. contains is a
					// substring test, so source "12" also matches within "112".
					if (prop.getProperty("ALARMCODE").startsWith("NFA")) {
						// The session attribute userId must be a numeric string, or parseLong
						// throws and stops sending to the remaining sessions.
						long userID = Long.parseLong((String) httpSession.getAttribute("userId"));
						if (!ApiDBUtil.getInstance().isAdmin(userID)) {
							NFACredentialHandler cHandler = NFACredentialHandler.getInstance();
							NFACredentialBean nfaCredBean = cHandler.getUserGroupRole(userID);
							String sourceStr = prop.getProperty("source");
							if (!(nfaCredBean.getAssociatedInterfaceIdStr().contains(sourceStr)
									|| nfaCredBean.getAssociatedAccessPointIdStr().contains(sourceStr)
									|| nfaCredBean.getAssociatedIntfGrpIdStr().contains(sourceStr)
									|| nfaCredBean.getAssociatedIpGrpIdStr().contains(sourceStr)
									|| nfaCredBean.getAssociatedApGrpIdStr().contains(sourceStr)
									|| nfaCredBean.getAssociatedSSIDGrpIdStr().contains(sourceStr))) {
								continue;
							}
						}
					}
					// Sessions flagged isCustomer see only alerts whose source is in their
					// bvSourceVec.
					if (httpSession.getAttribute("isCustomer") != null
							&& "true".equals(httpSession.getAttribute("isCustomer"))) {
						Vector bvSourceVec = (Vector) httpSession.getAttribute("bvSourceVec");
						if (!bvSourceVec.contains(prop.getProperty("source"))) {
							// Do not update this entity
							continue;
						}
					}
					PNSProvider.sendToSession((Session) session, notifObj.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the NAME of the PolledData row with this id, or null when no row matches or the
	 * query fails; it closes its own statement.
	 */
	private String getPollDataNameFromPollID(long pollId) {
		PreparedStatement ps = null;
		String query = "select NAME from PolledData where ID=?";
		try {
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setLong(1, pollId);
			return executeQueryReturnVal(ps);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first column of the first row as a string, or null for no rows or on error. It
	 * closes the result set but not the statement, which stays the caller's to close.
	 */
	private String executeQueryReturnVal(PreparedStatement psQuery) {
		ResultSet rs = null;
		try {
			rs = psQuery.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Null alerts are ignored. If put is interrupted, the alert is logged and dropped.
	 */
	public void addLiveAlertToQueue(Properties alert) {
		try {
			if (alert != null) {
				liveQueue.put(alert);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(4,
					"Unable to add to live update alarm Notification Queue " + alert, ex);
			ex.printStackTrace();
		}
	}

	/**
	 * take blocks until an alert arrives. liveUpdateAlarmInUIInstantly catches its own exceptions,
	 * so the loop ends only on an exception from take, such as interruption, after which queued
	 * alerts are no longer sent.
	 */
	class RealtimeNotificationThread implements Runnable {

		@Override
		public void run() {
			try {
				while (true) {
					Properties alertProp = liveQueue.take();
					liveUpdateAlarmInUIInstantly(alertProp);
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(4,
						"Exception occurred while sending live update alarm Notification ", e);
				e.printStackTrace();
			}

		}

	}

}
